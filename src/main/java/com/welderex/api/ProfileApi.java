package com.welderex.api;

import java.util.HashMap;
import java.util.Map;

import app.api.response.ApiResponse;

/**
 * Client of the account calls that ProfileApi2 lacks. Each reply is an ApiResponse.
 */
public abstract class ProfileApi extends PagedRequestBase {

	static final String BASE_URL = "https://app.example/api/profileapi/";

	public ProfileApi(String requestTag) {
		super(requestTag);
	}

	/** success true means the e-mail or mobile number (regMode 1 or 2) is not registered yet. */
	public void checkUserExists(String email, String regMode) {
		ApiRequests.get(this, BASE_URL + "checkuserexists?client=Android&email=" + ApiRequests.encode(email) + "&regMode=" + ApiRequests.encode(regMode),
				ApiResponse.class);
	}

	/** Sets a new password after the reset code was verified. */
	public void updatePassword(String email, String regMode, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("client", "Android");
		params.put("email", email);
		params.put("regMode", regMode);
		params.put("password", password);
		ApiRequests.post(this, BASE_URL + "updatepassword?client=Android&email=" + ApiRequests.encode(email) + "&regMode=" + ApiRequests.encode(regMode),
				params);
	}

	/** The logged-in user's password; a wrong current password is refused. */
	public void changePassword(String currentPassword, String newPassword) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("currentPassword", currentPassword);
		params.put("newPassword", newPassword);
		ApiRequests.post(this, BASE_URL + "changepassword", params);
	}

	/** Deactivates the logged-in user's account, which then can't log in; the password must be right. */
	public void deactivateAccount(String reason, String password) {
		Map<String, String> params = ApiRequests.userParams();
		params.put("reason", reason);
		params.put("password", password);
		ApiRequests.post(this, BASE_URL + "deactivateaccount", params);
	}

	/** msg is the versionCode of the latest release. */
	public void getAndroidVersion() {
		ApiRequests.get(this, BASE_URL + "androidversion?client=Android", ApiResponse.class);
	}
}
