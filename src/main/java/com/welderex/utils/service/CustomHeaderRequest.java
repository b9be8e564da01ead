package com.welderex.utils.service;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import app.net.toolbox.StringRequest;

import java.util.Map;

public class CustomHeaderRequest extends StringRequest {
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
    public CustomHeaderRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener, Map<String, String> headers) {
        super(method, url, listener, errorListener);
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A null map falls back to the parent's headers. A non-null map, even an empty one,
        // replaces them completely.
        return headers != null ? headers : super.getHeaders();
    }

}
