package com.welderex.utils;

import f.a.a.d_2;
import f.a.a.j_2;
import f.a.a.l_2;
import f.a.a.n;
import f.a.a.p;
import f.a.a.r;
import app.net.toolbox.e_2;
import f.g.e.f_2;
import f.g.e.u;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Makes a request and returns a parsed object from JSON.
 *
 * @param <T> JSON type of response expected
 */
public class GsonRequest<T> extends n<T> {


    private final f_2 gson = new f_2();
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final p.b<T> listener;
    private final p.a errorListener;

    private Map<String, String> params = null;


    /**
     * Make a request with the given method and parameters and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param clazz Relevant class object, for Gson's reflection
     * @param headers Map of request headers
     */
    public GsonRequest(String url, int method, Map<String, String> params, Class<T> clazz, Map<String, String> headers,
                       p.b<T> listener, p.a errorListener) {
        super(method, url, errorListener);

        // errorListener may be called with null here and during parsing, so handlers must accept a
        // null argument.
        if(super.getTrafficStatsTag() == 0){
            if(errorListener != null)
                errorListener.onErrorResponse(null);
        }

        this.clazz = clazz;
        this.headers = headers;
        this.params = params;
        this.listener = listener;
        this.errorListener = errorListener;

        setRetryPolicy(new d_2(
                10000,
                1,
                1.0f));
    }

    /**
     * Make a GET request and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param clazz Relevant class object, for Gson's reflection
     * @param headers Map of request headers
     */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
                       p.b<T> listener, p.a errorListener, boolean cache) {
        // Method 0 is used for GET here. params is never set, so getParams returns null for
        // requests built this way.
        super(0, url, errorListener);

        if(super.getTrafficStatsTag() == 0){
            if(errorListener != null)
                errorListener.onErrorResponse(null);
        }

        this.clazz = clazz;
        this.headers = headers;
        this.setShouldCache(cache);
        this.listener = listener;
        this.errorListener = errorListener;

        setRetryPolicy(new d_2(
                5000,
                2,
                1.5f));
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        // Null headers fall back to the base class headers.
        return headers != null ? headers : super.getHeaders();
    }


    @Override
    protected Map<String, String> getParams() {

        return params;
    }

    @Override
    public r getRetryPolicy() {
        return new d_2(4000, 1, 1.0f);
    }

    @Override
    protected p<T> parseNetworkResponse(j_2 response) {
        l_2 error = null;
        try {
            // The body is always decoded as UTF-8, whatever charset the response declares.
            String json = new String(response.a, StandardCharsets.UTF_8);
            return p.a(gson.a(json, clazz),
                    e_2.a(response));

        } catch (u e) {
            // The error listener is notified directly before the error result is returned.
            errorListener.onErrorResponse(null);
            error = new l_2(e);
        } catch (Exception e) {
            e.printStackTrace();
            errorListener.onErrorResponse(null);
            error = new l_2(e);
        }

        return p.a(error);
    }
}
