package com.welderex.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Makes a request and returns a parsed object from JSON.
 *
 * @param <T> JSON type of response expected
 */
public class GsonRequest<T> extends Request<T> {


    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;

    private Map<String, String> params = null;


    /**
     * Make a request with the given method and parameters and return a parsed object from JSON.
     *
     * @param url URL of the request to make
     * @param clazz Relevant class object, for Gson's reflection
     * @param headers Map of request headers
     */
    public GsonRequest(String url, int method, Map<String, String> params, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        // errorListener may be called with null here, so handlers must accept a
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

        setRetryPolicy(new DefaultRetryPolicy(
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
                       Response.Listener<T> listener, Response.ErrorListener errorListener, boolean cache) {
        // Method 0 is used for GET here. params is never set, so getParams returns null for
        // requests built this way.
        super(Request.Method.GET, url, errorListener);

        if(super.getTrafficStatsTag() == 0){
            if(errorListener != null)
                errorListener.onErrorResponse(null);
        }

        this.clazz = clazz;
        this.headers = headers;
        this.setShouldCache(cache);
        this.listener = listener;
        this.errorListener = errorListener;

        setRetryPolicy(new DefaultRetryPolicy(
                5000,
                2,
                1.5f));
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to the base class headers.
        return headers != null ? headers : super.getHeaders();
    }


    @Override
    protected Map<String, String> getParams() {

        return params;
    }

    @Override
    public RetryPolicy getRetryPolicy() {
        return super.getRetryPolicy();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        ParseError error = null;
        try {
            // The body is always decoded as UTF-8, whatever charset the response declares.
            String json = new String(response.data, StandardCharsets.UTF_8);
            return Response.success(gson.fromJson(json, clazz),
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (JsonSyntaxException e) {
            // The error listener is notified through the returned error result.
            error = new ParseError(e);
        } catch (Exception e) {
            e.printStackTrace();
            error = new ParseError(e);
        }

        return Response.error(error);
    }
}
