package com.welderex.utils;

import k.a0;
import k.d_2;
import k.q;
import k.x;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class HttpClient {

    private x client = null;

    public HttpClient(){
        // Uses the shared client from Application rather than creating its own.
        client = Application.getHttpClient();
    }

    /**
     * Returns null if the call throws.
     */
    public String get(String url, boolean flag) {

        a0.a builder;
        // flag selects d_2.n; otherwise a custom cache control is built.
        if (flag) {
            builder = new a0.a();
            builder.a(d_2.n);
        } else {
            builder = new a0.a();
            d_2.a cacheControl = new d_2.a();
            cacheControl.c(2, TimeUnit.SECONDS);
            cacheControl.a(60, TimeUnit.SECONDS);
            cacheControl.b(300, TimeUnit.SECONDS);
            builder.a(cacheControl.a());
        }

        builder.b(url);
        a0 request = builder.a();
        try {
            return client.a(request).C().a().e();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String post(String url, boolean isNoCache) {

        // Sends an empty form body.
        q formBody = new q.a()
                .a();

        a0.a builder;
        if (isNoCache) {
            builder = new a0.a();
            builder.a(d_2.n);
            builder.c(formBody);
            // The timestamp makes each URL unique. It is joined with "&", so url must already
            // carry a query string.
            builder.b(url + "&time=" + System.currentTimeMillis());
        } else {
            builder = new a0.a();
            builder.b(url);
            builder.c(formBody);
        }

        a0 postRequest = builder.a();

        // Only IOException is caught here; other exceptions reach the caller.
        try {
            return client.a(postRequest).C().a().e();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String fetch(String url, boolean checkTime) {
        a0.a builder;
        if (checkTime) {
            builder = new a0.a();
            builder.a(d_2.n);
            // Same "&" rule as post: url must already contain a query.
            url += "&time=" + System.currentTimeMillis();
        } else {
            builder = new a0.a();
        }
        builder.b(url);
        a0 request = builder.a();
        try {
            return client.a(request).C().a().e();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
