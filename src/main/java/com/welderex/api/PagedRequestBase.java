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

public abstract class PagedRequestBase {
	protected String requestTag = PagedRequestBase.class.getSimpleName();
	
	
	public int pageSize = 20;
	public int startId = 0;
	public int pageCursor = pageSize;
	public int loadMode = 0;

	/** Extra attempts after a failed request before onError is called. */
	public int maxRetries = 0;
	
	private Object[] extras = null;
	
	protected abstract void hideLoading();
	protected abstract void showLoading();
	public abstract void onError();
	
	public PagedRequestBase(String requestTag)
	{
		this.requestTag = requestTag;
	}
	
	// A load mode of 1 advances to the next page; any other value restarts from the first page.
	protected void updatePaging(int loadMode)
	{
		if (loadMode == 1)
		{
			startId = pageCursor;
			pageCursor += pageSize;
		} else {
			startId = 0;
			pageCursor = pageSize;
		}
		
		this.loadMode = loadMode;
	}
	
	public abstract void onDataLoaded(Object container);

	public void setExtras(Object[] extras) {
		this.extras = extras;
	}

	public Object[] getExtras() {
		return extras;
	}

	// ---- request helpers of the clients in this package: each call shows loading, queues a
	// GsonRequest under requestTag and hides loading; the reply (or the failure) arrives later on
	// the main thread through onDataLoaded (or onError).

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

	String pageQuery() {
		return "&sId=" + startId + "&inc=" + pageSize;
	}

	<T> void get(String url, Class<T> type) {
		showLoading();
		send(Request.Method.GET, url, null, type, 0);
		hideLoading();
	}

	void post(String url, Map<String, String> params) {
		showLoading();
		send(Request.Method.POST, url, params, ApiResponse.class, 0);
		hideLoading();
	}

	private <T> void send(final int method, final String url, final Map<String, String> params,
			final Class<T> type, final int attempt) {
		GsonRequest<T> req = new GsonRequest<T>(url, method, params, type, null, new Response.Listener<T>() {
			@Override
			public void onResponse(T response) {
				// JSON arrays are parsed as Java arrays and handed on as lists.
				onDataLoaded(response instanceof Object[] ? Arrays.asList((Object[]) response) : response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (attempt < maxRetries) {
					send(method, url, params, type, attempt + 1);
				} else {
					onError();
				}
			}
		});
		Application.addRequestWithTag(req, requestTag);
	}
}
