/*
 * Sends the notification requests of the profile API for a screen that supplies the loading,
 * result and error hooks of PagedRequestBase. Each method builds a GET URL with client=android
 * and, for most, AppUtils.userPrefix. It wraps the URL in a GsonRequest that parses the body into
 * a fixed model class and queues it under this object's requestTag. Success reaches onDataLoaded
 * as a plain Object, so the subclass must tell the result types apart, and failure reaches onError
 * without the VolleyError. The two list loads share one paging state and so move one common
 * cursor.
 */
package com.welderex.api;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welderex.database.entities.NotificationEntity;
import com.welderex.model.FollowerUserNotificationContainer;
import com.welderex.model.UserNotificationContainer;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.GsonRequest;

import app.api.response.ApiResponse;

public abstract class NotificationBase extends PagedRequestBase{

	
	/**
	 * Every request in this class is queued under this tag.
	 */
	public NotificationBase(String requestTag) {
		super(requestTag);
	}

	/**
	 * strSeenNotiIds is appended to the query without encoding, so it must already be URL-safe;
	 * isFollowNotification is sent as true or false.
	 */
	public void markNotificationsSeen(String strSeenNotiIds, boolean isFollowNotification)
	{
		showLoading();
		
		String url = "https://app.example/api/profileapi/notification/seen?client=android&ids=" + strSeenNotiIds + "&isFollowNotification=" + isFollowNotification;
		
		// hideLoading runs in both callbacks, so the indicator clears whether the call succeeds or
		// fails.
		GsonRequest<NotificationEntity> seenReq = new GsonRequest<NotificationEntity>(url, NotificationEntity.class, null,	new Response.Listener<NotificationEntity>() {

			@Override
			public void onResponse(NotificationEntity response) {					
				hideLoading();
				onDataLoaded(response);
			}			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
				onError();
			}			
		}, false);
		
		Application.addRequestWithTag(seenReq, requestTag);
	}
	
	/**
	 * loadMode follows updatePaging: 1 fetches the next page and any other value starts over from
	 * the first.
	 */
	public void loadNotifications(final int loadMode)
	{
		String notificationUrl = "https://app.example/api/profileapi/notifications?client=android&uId=" + AppUtils.userPrefix;
		
		// updatePaging must run before the URL reads startId. Example with the default size of 20:
		// mode 0 gives sId=0 and cursor 20, then mode 1 gives sId=20 and cursor 40.
		updatePaging(loadMode);
		// eId and inc are both sent as pageSize, so only sId changes from page to page.
		notificationUrl += "&sId=" + startId+ "&eId=" + pageSize + "&inc=" + pageSize;
		
		showLoading();
		GsonRequest<UserNotificationContainer> req = new GsonRequest<UserNotificationContainer>(notificationUrl, UserNotificationContainer.class, null, new Response.Listener<UserNotificationContainer>() {

			@Override
			public void onResponse(UserNotificationContainer response) {
				hideLoading();
				onDataLoaded(response);
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
				onError();
			}
		}, false);

		Application.addRequestWithTag(req, requestTag);
	}
	
	/**
	 * Pages the same way as loadNotifications and moves the same startId and pageCursor, so mixing
	 * both calls on one instance advances one shared cursor.
	 */
	public void loadFollowerNotifications(final int loadMode)
	{
		String followerNotificationUrl = "https://app.example/api/profileapi/followernotifications?client=android&uId="+AppUtils.userPrefix;
		
		updatePaging(loadMode);
		// isFirstCall carries AppUtils.autoRefresh, which login in ProfileApi2 sets to true on a
		// successful response.
		followerNotificationUrl += "&sId=" + startId+ "&eId=" + pageSize + "&inc=" + pageSize +"&isFirstCall="+AppUtils.autoRefresh;
		
		showLoading();
		GsonRequest<FollowerUserNotificationContainer> req = new GsonRequest<FollowerUserNotificationContainer>(followerNotificationUrl, FollowerUserNotificationContainer.class, null, new Response.Listener<FollowerUserNotificationContainer>() {

			@Override
			public void onResponse(FollowerUserNotificationContainer response) {
				hideLoading();
				onDataLoaded(response);
			}
			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
				onError();
			}
		}, false);

		Application.addRequestWithTag(req, requestTag);
	}
	
	/**
	 * Unlike the paged loads, this clears the loading state right after queuing rather than in the
	 * callbacks, and the callbacks only forward the result or the error.
	 */
	public void loadPendingNotifications()
	{
		showLoading();
		
		String url = "https://app.example/api/profileapi/notification/pending?client=android&uId=" + AppUtils.userPrefix;
		
		GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, ApiResponse.class, null,	new Response.Listener<ApiResponse>() {

			@Override
			public void onResponse(ApiResponse response) {					
				onDataLoaded(response);
			}			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onError();
			}			
		}, false);
		
		Application.addRequestWithTag(req, requestTag);
		hideLoading();
	}
	
	/**
	 * Follows the same queue-then-hide order as loadPendingNotifications and hands the raw
	 * ApiResponse to onDataLoaded.
	 */
	public void loadNotificationStatus()
	{
		showLoading();
		
		String url = "https://app.example/api/profileapi/notification/status?client=android&uId=" + AppUtils.userPrefix;
		
        GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, ApiResponse.class, null,   new Response.Listener<ApiResponse>() {

            @Override
            public void onResponse(ApiResponse response) {                  
                onDataLoaded(response);
            }           
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onError();
            }           
        }, false);
        
        Application.addRequestWithTag(req, requestTag);
        hideLoading();
	}
}
