package com.welderex.utils.service;

import f.a.a.p;
import app.net.toolbox.l_2;

import java.util.Map;

public class CustomHeaderRequest extends l_2 {
    private final Map<String, String> headers;


    /**
     * Creates a new request with the given method.
     *
     * @param method        the request method to use
     * @param url           URL to fetch the string at
     * @param listener      Listener to receive the String response
     * @param errorListener Error listener
     * @param headers       headers to send instead of the default ones, or null
     */
    public CustomHeaderRequest(int method, String url, p.b<String> listener,
                         p.a errorListener, Map<String, String> headers) {
        super(method, url, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A null map falls back to the parent's headers. A non-null map, even an empty one,
        // replaces them completely.
        return headers != null ? headers : super.getHeaders();
    }

}
