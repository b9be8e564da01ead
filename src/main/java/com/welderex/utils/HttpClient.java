/*
 * Runs blocking OkHttp calls on a shared client taken from Application and returns the response
 * body as a string, or null when the call throws. get chooses between forcing the network and a
 * cache policy that accepts slightly stale answers. post and fetch can append a time parameter
 * that makes each URL distinct.
 */
package com.welderex.utils;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class HttpClient {

    private OkHttpClient client = null;

    public HttpClient(){
        client = Application.getHttpClient();
    }

    public String get(String url, boolean flag) {

        Request.Builder builder;
        // flag selects CacheControl.FORCE_NETWORK; otherwise a custom cache control is built.
        if (flag) {
            builder = new Request.Builder();
            builder.cacheControl(CacheControl.FORCE_NETWORK);
        } else {
            builder = new Request.Builder();
            CacheControl.Builder cacheControl = new CacheControl.Builder();
            // These are request directives: a cached answer must stay fresh for at least 2 more
            // seconds, may be at most 60 seconds old, and may be used up to 300 seconds past
            // expiry.
            cacheControl.minFresh(2, TimeUnit.SECONDS);
            cacheControl.maxAge(60, TimeUnit.SECONDS);
            cacheControl.maxStale(300, TimeUnit.SECONDS);
            builder.cacheControl(cacheControl.build());
        }

        builder.url(url);
        Request request = builder.build();
        try {
            // execute blocks the calling thread. The second catch turns any other exception, such
            // as one from a missing body, into a null result.
            return client.newCall(request).execute().body().string();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String post(String url, boolean isNoCache) {

        // The form has no fields, so the POST body is empty.
        FormBody formBody = new FormBody.Builder()
                .build();

        Request.Builder builder;
        if (isNoCache) {
            builder = new Request.Builder();
            builder.cacheControl(CacheControl.FORCE_NETWORK);
            builder.post(formBody);
            // The time parameter starts with &, so the URL must already carry a query string; the
            // current milliseconds make each request URL different.
            builder.url(url + "&time=" + System.currentTimeMillis());
        } else {
            builder = new Request.Builder();
            builder.url(url);
            builder.post(formBody);
        }

        Request postRequest = builder.build();

        try {
            // Only IOException is caught here, so other exceptions reach the caller.
            return client.newCall(postRequest).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String fetch(String url, boolean checkTime) {
        Request.Builder builder;
        if (checkTime) {
            builder = new Request.Builder();
            builder.cacheControl(CacheControl.FORCE_NETWORK);
            url += "&time=" + System.currentTimeMillis();
        } else {
            builder = new Request.Builder();
        }
        builder.url(url);
        Request request = builder.build();
        try {
            return client.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
