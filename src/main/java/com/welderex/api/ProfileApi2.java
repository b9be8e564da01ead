/*
 * Sends the profile requests of the profile API: follower and following lists, follow toggling,
 * login and password reset, user info and description, and profile image and video path changes.
 * Each method builds a URL and, for POST calls, a form parameter map. It wraps them in a
 * GsonRequest bound to a response model and queues it through Application.addRequestWithTag.
 * Success goes to onDataLoaded and failure to onError, both supplied by a subclass. Only
 * loadFollowersFollowing uses the paging state of PagedRequestBase. All methods but
 * loadRelativeUser call hideLoading straight after queuing, so the hooks bracket the queuing
 * rather than the network round trip.
 */
package com.welderex.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.model.UsersDTO;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.GsonRequest;

import app.api.response.ApiResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class ProfileApi2 extends PagedRequestBase {

	/**
	 * Read only by the one-argument constructor, so changing it affects only instances built
	 * afterwards.
	 */
	public static int defaultPageSize = 10;

	public ProfileApi2(String requestTag)
	{
		super(requestTag);
		// pageCursor keeps the base field's initial value of 20 until updatePaging runs with a
		// mode other than 1. Example with size 10: mode 0 sets sId 0 and cursor 10, then mode 1
		// gives sId 10 and cursor 20.
		pageSize = defaultPageSize;
	}

	/**
	 * The pageCursor note on the other constructor applies here as well.
	 */
	public ProfileApi2(String requestTag, int pageSize) {
		super(requestTag);
		this.pageSize = pageSize;
	}

	/**
	 * Percent-encodes a value in UTF-8 for a query string; String.valueOf turns null into the text
	 * null first. Java platforms must support UTF-8, so the fallback that returns the raw text is
	 * not expected to run.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return String.valueOf(value);
		}
	}

	/**
	 * loadMode follows updatePaging: 1 loads the next page and any other value loads the first.
	 * uID goes into the URL unencoded while tag is encoded, and both flags are sent as true or
	 * false.
	 */
	public void loadFollowersFollowing(final int loadMode, String uID,
			String tag, boolean forHashTag, boolean isToGetFollowing)
	{
		// Paging is updated before the URL reads startId; only sId and inc are sent, not eId.
		updatePaging(loadMode);
		showLoading();
		String url = "https://app.example/api/profileapi/getFollowersFollowingUserList?"+"client=android";

		url += "&uId=" + uID;
		url += "&tag=" + encodeParam(tag);
		url += "&sId=" + startId;
		url += "&inc=" + pageSize;
		url += "&forHashtag=" + forHashTag;
		url += "&isToGetFollowing=" + isToGetFollowing;

		GsonRequest<ThumbnailResponse> req = new GsonRequest<ThumbnailResponse>(url, Request.Method.GET, null, ThumbnailResponse.class, null,
				new Response.Listener<ThumbnailResponse>() {

					@Override
					public void onResponse(ThumbnailResponse response) {
						onDataLoaded(response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						onError();
					}
				});

		// Queued under the IxnoRixClient class name, so this request does not carry this
		// instance's requestTag.
		Application.addRequestWithTag(req, IxnoRixClient.class.getName());
		hideLoading();
	}
	
	/**
	 * The same three values go both in the query string and as POST form parameters. The form
	 * sends client as Android, while the query uses android.
	 */
	public void toggleFollow(String anotherUID)
	{
		showLoading();
		Map<String, String> params = new HashMap<String, String>();
		String url = "https://app.example/api/profileapi/followunfollowuser?client=android&uId=" + AppUtils.userPrefix+"&anotherUid="+anotherUID;
		params.put("client", "Android");
		params.put("uId", AppUtils.userPrefix);
		params.put("anotherUid", anotherUID);
		
		GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, Request.Method.POST, params, ApiResponse.class, null, new Response.Listener<ApiResponse>() {
			@Override
			public void onResponse(ApiResponse response) {
				onDataLoaded(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onError();
			}
		});

		Application.addRequestWithTag(req, requestTag);
		hideLoading();
	}
	
	/**
	 * The email is encoded into the query and also sent as given in the form parameters, together
	 * with regMode.
	 */
	public void requestPasswordReset(String email, String regMode) {
		showLoading();
		String url = null;
	       try {
	           url = "https://app.example/api/profileapi/forgotpasswordnew" + "?"+"client=Android"+"&email="+URLEncoder.encode(email, "UTF-8")+"&regMode="+regMode;
	        } catch (UnsupportedEncodingException e) {
	           e.printStackTrace();
	        }
	     Map<String, String> params = new HashMap<String, String>();
			 params.put("client", "Android");
			 params.put("email",email);
			 params.put("regMode", regMode);
		GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, Request.Method.POST, params, ApiResponse.class, null, new Response.Listener<ApiResponse>() {
			@Override
			public void onResponse(ApiResponse response) {
				onDataLoaded(response);

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onError();
			}
		});

		// Queued under the ProfileApi2 class name rather than requestTag. login,
		// setUserDescription, loadRelativeUser, deleteProfileImage and loadUserDescription do the
		// same.
		Application.addRequestWithTag(req, ProfileApi2.class.getName());
		hideLoading();
	}
	
	/**
	 * email and regMode are encoded into the query, while the password travels only in the POST
	 * form parameters.
	 */
	public void login(String email, String password, String regMode) {
		showLoading();
		String url = null;
	    try {
	           url = "https://app.example/api/profileapi/loginnew" + "?"+"client=Android"+"&email="+URLEncoder.encode(email, "UTF-8")+"&regMode="+URLEncoder.encode(regMode, "UTF-8");
	        } catch (UnsupportedEncodingException e) {
	           e.printStackTrace();
	        }
	        Map<String, String> params = new HashMap<String, String>();
			params.put("client", "Android");
			params.put("email",email);
			params.put("password",password);
			params.put("regMode", regMode);
			GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, Request.Method.POST, params, ApiResponse.class, null, new Response.Listener<ApiResponse>() {
			@Override
			public void onResponse(ApiResponse response) {
				onDataLoaded(response);
				// Runs after onDataLoaded for any parsed response, whatever its content.
				// loadFollowerNotifications in NotificationBase then sends this flag as
				// isFirstCall.
				AppUtils.autoRefresh=true;
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onError();
			}
		});

		Application.addRequestWithTag(req, ProfileApi2.class.getName());
		hideLoading();
	}
	
	/**
	 * anotherUid is an int here, while toggleFollow takes it as a String.
	 */
	public void loadUserFollowership(int anotherUid)
	{
		showLoading();
		String url = "https://app.example/api/profileapi/getuserfollowership?client=android&uId="+AppUtils.userPrefix+"&anotherUid="+anotherUid;
		
		GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, Request.Method.GET, null, ApiResponse.class, null, new Response.Listener<ApiResponse>() {
			@Override
			public void onResponse(ApiResponse response) {
				onDataLoaded(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onError();
			}
		});

		Application.addRequestWithTag(req, requestTag);
		hideLoading();
	}
	
	/**
	 * uId carries userID and pId carries AppUtils.userPrefix.
	 */
	public void loadUserInfo(String userID)
	{
		showLoading();
		String url = "https://app.example/api/profileapi/getuserinfo?client=Android&uId=" + userID + "&pId=" + AppUtils.userPrefix;
		
		GsonRequest<UsersDTO> req = new GsonRequest<UsersDTO>(url, UsersDTO.class, null, new Response.Listener<UsersDTO>() {

			@Override
			public void onResponse(UsersDTO response) {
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
	
	public void setUserDescription(String userID,String userDescription)
	{
		showLoading();
		// A null userID falls back to AppUtils.userPrefix, both in the query and in the form
		// parameters.
		String url = "https://app.example/api/profileapi/setuserdescription?client=Android&userDesc=" +userDescription + "&uId="+((userID!=null)?userID:AppUtils.userPrefix);
		Map<String, String> params = new HashMap<String, String>();
		params.put("client", "Android");
		params.put("userDesc", userDescription);
		params.put("uId", userID!=null?userID:AppUtils.userPrefix);
		GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, Request.Method.POST, params, ApiResponse.class, null, new Response.Listener<ApiResponse>() {
			@Override
			public void onResponse(ApiResponse response) {
				onDataLoaded(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onError();
			}
		});

		Application.addRequestWithTag(req, ProfileApi2.class.getName());
		hideLoading();
	}
	
	/**
	 * Swaps the roles used by loadUserInfo: uId carries AppUtils.userPrefix and pId the given
	 * userID. It calls neither loading hook and prints the failure's stack trace before onError.
	 */
	public void loadRelativeUser(String userID)
	{
		  String url = "https://app.example/api/profileapi/getRelativeUser?client=Android&uId=" + AppUtils.userPrefix +"&pId="+userID;
		    GsonRequest<UsersDTO> req = new GsonRequest<UsersDTO>(url, UsersDTO.class, null, new Response.Listener<UsersDTO>() {
				@Override
				public void onResponse(UsersDTO response) {
					onDataLoaded(response);
				}
				}, new Response.ErrorListener() {
					public void onErrorResponse(com.android.volley.VolleyError error) {
						error.printStackTrace();
						onError();
					};
				}, false);

			Application.addRequestWithTag(req, ProfileApi2.class.getName());
	}
	
	/**
	 * Every value travels as a POST form parameter, and the URL has no query string.
	 */
	public void loadUserBasicInfo(String infoUserID)
	{
		showLoading();
		Map<String, String> params = new HashMap<String, String>();
		String url = "https://app.example/api/profileapi/getuserbasicinfo";
		params.put("client", "Android");
		params.put("uId", AppUtils.userPrefix);
		params.put("infoUserId", infoUserID);
		
		GsonRequest<UsersDTO> req = new GsonRequest<UsersDTO>(url, Request.Method.POST, params, UsersDTO.class, null, new Response.Listener<UsersDTO>() {
			@Override
			public void onResponse(UsersDTO response) {
				onDataLoaded(response);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onError();
			}
		});

		Application.addRequestWithTag(req, requestTag);
		hideLoading();
	}
	
	/**
	 * Sent as GET with only client and uId in the query; the reply is parsed as ApiResponse.
	 */
	public void deleteProfileImage()
	{
		showLoading();
		String url = "https://app.example/api/profileapi/deleteprofileimage?client=Android&uId=" + AppUtils.userPrefix;
		
		GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, Request.Method.GET, null, ApiResponse.class, null, new Response.Listener<ApiResponse>() {

			@Override
			public void onResponse(ApiResponse response) {					
				onDataLoaded(response);
			}			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onError();
			}			
		});
		
		Application.addRequestWithTag(req, ProfileApi2.class.getName());
		hideLoading();
	}
	
	public void loadUserDescription(String userID)
	{	
		showLoading();
		String url =null;
		// A null userID reads the description stored under AppUtils.userPrefix instead.
		if(userID != null)
		{
			url = "https://app.example/api/profileapi/getuserdescription?client=Android&uId=" + userID;

		}else
		{
			url = "https://app.example/api/profileapi/getuserdescription?client=Android&uId=" + AppUtils.userPrefix;
		}
		GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, Request.Method.GET, null, ApiResponse.class, null,	new Response.Listener<ApiResponse>() {

			@Override
			public void onResponse(ApiResponse response) {					
				onDataLoaded(response);
			}			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onError();
			}			
		});
		
		Application.addRequestWithTag(req, ProfileApi2.class.getName());
		hideLoading();
	}
	
	public void deleteVideoPath()
	{
		showLoading();
		// Only client and uId are sent; the reply goes to onDataLoaded as ApiResponse.
		String url = "https://app.example/api/profileapi/deletevideopath?client=Android&uId=" + AppUtils.userPrefix;
		
		GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, Request.Method.GET, null, ApiResponse.class, null, new Response.Listener<ApiResponse>() {

			@Override
			public void onResponse(ApiResponse response) {					
				onDataLoaded(response);
			}			
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onError();
			}			
		});
		
		Application.addRequestWithTag(req, requestTag);
		hideLoading();
	}
	
	public void updateVideoPath(String videourl)
	{
		showLoading();
		
		// The video URL is encoded so that its own slashes, question marks and ampersands do not
		// split this query.
		String url = "https://app.example/api/profileapi/updatevideopath?client=Android&uId=" + AppUtils.userPrefix + "&videoPath=" + encodeParam(videourl);
		
		GsonRequest<ApiResponse> req = new GsonRequest<ApiResponse>(url, ApiResponse.class, null, new Response.Listener<ApiResponse>() {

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
	 * Calls the same endpoint as loadUserInfo but sets only uId to AppUtils.userPrefix and sends
	 * no pId.
	 */
	public void loadOwnUserInfo()
	{
		showLoading();
		String url = "https://app.example/api/profileapi/getuserinfo?client=Android&uId=" + AppUtils.userPrefix;
		
		GsonRequest<UsersDTO> req = new GsonRequest<UsersDTO>(url, UsersDTO.class, null, new Response.Listener<UsersDTO>() {

			@Override
			public void onResponse(UsersDTO response) {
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
