package com.welderex.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.GsonRequest;

import app.api.response.ApiResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Request helpers of the clients in this package: each call shows loading, queues a GsonRequest
 * under the client's requestTag and hides loading; the reply (or the failure, after maxRetries
 * further attempts) arrives later on the main thread through onDataLoaded (or onError).
 */
final class ApiRequests {

	private ApiRequests() {
	}

	static String encode(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	static Map<String, String> userParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("client", "Android");
		params.put("uId", AppUtils.userPrefix);
		return params;
	}

	static String pageQuery(PagedRequestBase client) {
		return "&sId=" + client.startId + "&inc=" + client.pageSize;
	}

	static <T> void get(PagedRequestBase client, String url, Class<T> type) {
		client.showLoading();
		send(client, Request.Method.GET, url, null, type, 0);
		client.hideLoading();
	}

	static void post(PagedRequestBase client, String url, Map<String, String> params) {
		client.showLoading();
		send(client, Request.Method.POST, url, params, ApiResponse.class, 0);
		client.hideLoading();
	}

	private static <T> void send(final PagedRequestBase client, final int method, final String url,
			final Map<String, String> params, final Class<T> type, final int attempt) {
		GsonRequest<T> req = new GsonRequest<T>(url, method, params, type, null, new Response.Listener<T>() {
			@Override
			public void onResponse(T response) {
				// JSON arrays are parsed as Java arrays and handed on as lists.
				client.onDataLoaded(response instanceof Object[] ? Arrays.asList((Object[]) response) : response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (attempt < client.maxRetries) {
					send(client, method, url, params, type, attempt + 1);
				} else {
					client.onError();
				}
			}
		});
		Application.addRequestWithTag(req, client.requestTag);
	}
}
