/*
 * Activity that takes the result of a social sign-in screen and registers the returned account
 * with the backend before closing. onActivityResult reads the loginAccount extra and branches on
 * it. Twitter accounts and personal Facebook accounts go through a UserFetchTask callback, which
 * saves the SocialInfo on success or toasts the server's msg on failure. Facebook page logins go
 * through FetchPagesTask, which stores every page in the response. LinkedIn and YouTube simply
 * return RESULT_OK. The static jsonParser is shared by these paths and is created in onCreate, so
 * onCreate must run before any response is parsed.
 */
package com.welderex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.loader.UserCallback;
import com.welderex.model.SocialInfo;
import com.welderex.model.UsersDTO;
import com.welderex.social.SocialAccountStore;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.HttpClient;
import com.welderex.utils.UserFetchTask;
import com.live.hootout.R;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;

public class AddNewLogin extends MyFeedsReplyActivity {

	private Button googleLoginButton;
	private Toolbar toolbar;
	/**
	 * Shared by the callbacks and by the static FetchPagesTask; it is assigned in onCreate and
	 * stays null until an instance of the activity has been created.
	 */
	private static JsonParser jsonParser;

	/**
	 * Registers a personal Facebook account by sending its access token and AppUtils.userPrefix to
	 * the setup endpoint through UserFetchTask; the callback decides the outcome by whether the
	 * returned UsersDTO carries a message.
	 */
	private void setupFacebookAccount(final SocialInfo info) {
		UserCallback userCallback = new UserCallback() {
			@Override
			public void onFailure() {
				// The toast is posted through runOnUiThread, so it is shown on the main thread
				// whichever thread invokes the callback.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppUtils.showLongToast("Error", AddNewLogin.this);
					}
				});
			}

			@Override
			public void onUserLoaded(UsersDTO userDTO) {
				// A null message means success: the account is stored under the facebook key, and
				// RESULT_OK is set before finish so the caller receives it.
				if (userDTO.getMessage() == null) {
					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					SocialAccountStore.saveSocialInfo("facebook", info,
							AddNewLogin.this);
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				} else {
					try {
						// Otherwise the message is parsed as a JSON object and its msg field is
						// shown as a toast. When msg converts to null, no toast is shown, and a
						// parse error is only logged; in both cases the screen stays open.
						JsonObject jsonObject = WelderexHelper.getJsonObject(
								jsonParser, userDTO.getMessage());
						final String message = WelderexHelper
								.jsonElementToString(jsonObject.get("msg"));
						if (message != null) {
							getActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									AppUtils.showLongToast(message,
											AddNewLogin.this);
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Gives the Runnables in this callback the enclosing activity to post to.
			public Activity getActivity() {
				return AddNewLogin.this;
			}
		};
		UserFetchTask userFetchTask = new UserFetchTask(userCallback);
		userFetchTask
				.execute("https://api.example/webmaths/fblogin?pTyp=multipleSetup&client=Android&clientaction=setup&access_token="
						+ info.getAccessToken()
						+ "&uId="
						+ AppUtils.userPrefix);
	}

	/**
	 * Maps one entry of the pages data array to a SocialInfo marked as a postable Facebook page.
	 * The id becomes the profile id and is used to build a large profile-picture URL, name becomes
	 * the first name, and the page's own token becomes the access token. If a field access throws,
	 * the exception is logged and the partly filled object is still returned.
	 */
	private static SocialInfo parseFacebookInfo(JsonObject pageInfo) {
		SocialInfo socialInfo = new SocialInfo();
		try {
			String profileId = WelderexHelper.jsonElementToString(pageInfo
					.get("id"));
			socialInfo.setFirstName(WelderexHelper.jsonElementToString(pageInfo
					.get("name")));
			socialInfo
					.setProfilePic("https://graph.facebook.com/" + profileId
							+ "/picture?type=large");
			socialInfo.setAccessToken(WelderexHelper.jsonElementToString(pageInfo
					.get("token")));
			socialInfo.setProfileId(profileId);
			socialInfo.setIsPage(true);
			socialInfo.setToPost(true);
			socialInfo.setSocialAccount("facebook");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return socialInfo;
	}

	/**
	 * Fetches the user's Facebook pages in the background, stores each one, then returns
	 * RESULT_OK. It holds the activity only weakly, and both phases do nothing once the activity
	 * is gone or finishing.
	 */
	private static class FetchPagesTask extends AsyncTask<String, Void, String> {

		private WeakReference<AddNewLogin> activityRef;

		FetchPagesTask(AddNewLogin activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(String... params) {
			AddNewLogin activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				String url = params[0];
				HttpClient httpClient = new HttpClient();
				String json = httpClient.fetch(url, true);
				Gson eventsDataSerializer = new Gson();
				UsersDTO object = eventsDataSerializer.fromJson(json,
						UsersDTO.class);
				// The pages arrive as a JSON string in tokenTableDTO.pageInfo. A null response, a
				// null token table or an empty string skips the storing step, but the raw json is
				// still returned.
				String extraData = (object != null && object.getTokenTableDTO() != null)
						? object.getTokenTableDTO().getPageInfo() : null;
				if (extraData != null && !extraData.equals("")) {
					try {
						JsonObject jsonObject = WelderexHelper.getJsonObject(
								jsonParser, extraData);
						// Only a present, non-null data array is walked. For example, a pageInfo
						// of {"data":[{...},{...}]} saves two facebook entries, while
						// {"data":null} saves none.
						if (jsonObject.has("data")) {
							if (!jsonObject.get("data").isJsonNull()) {
								JsonArray array = jsonObject.getAsJsonArray("data");
								for (int i = 0; i < array.size(); i++) {
									JsonObject absoluteNode = array
											.get(i).getAsJsonObject();
									SocialInfo socialInfo = parseFacebookInfo(absoluteNode);
									SocialAccountStore.saveSocialInfo(
											"facebook", socialInfo, activity);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// onPostExecute ignores this value and checks the activity again instead, so a
				// null return from a dead activity ends there too.
				return json;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			AddNewLogin activity = activityRef.get();
			// The toast uses the application context, so it stays valid after the activity
			// finishes; it and RESULT_OK are issued whether or not any page was stored.
			if (activity != null && !activity.isFinishing()) {
				Intent intent = new Intent();
				activity.setResult(Activity.RESULT_OK, intent);
				Toast.makeText(activity.getApplication(), "Facebook page added",
						Toast.LENGTH_LONG).show();
				activity.finish();
				super.onPostExecute(s);
			}
		}
	}

	/**
	 * Builds the pages request from the Facebook token and user prefix with refresh requested. It
	 * runs on the thread-pool executor rather than queuing behind other AsyncTasks on the default
	 * serial executor.
	 */
	private void loadFacebookPages(SocialInfo info) {
		String url = "https://api.example/api/facebookApi/getpages?client=Android&refresh=true&fbToken="
				+ info.getAccessToken()
				+ "&uId="
				+ AppUtils.userPrefix;
		new FetchPagesTask(AddNewLogin.this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	private void setupToolbar() {
		// getSupportActionBar can return null; the try block logs the resulting exception instead
		// of letting it escape from onCreate.
		try {
			getSupportActionBar().setTitle("");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data Intent, a missing extra or a failed cast throws here or below; the exception
		// is caught and logged, and the screen stays open.
		try {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String loginAccount = bundle.getString("loginAccount");
				// Dispatches on the loginAccount extra. A missing or unrecognised value closes
				// nothing.
				if (loginAccount != null && loginAccount.equals("twitter")) {
					final SocialInfo twitterInfo = (SocialInfo) bundle
							.get("twitter");
					// Same success and failure handling as setupFacebookAccount, except that the
					// info is stored under the twitter key and the request goes to the Twitter
					// setup endpoint.
					UserCallback userCallback = new UserCallback() {
						@Override
						public void onFailure() {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppUtils.showLongToast("Error",
											AddNewLogin.this);
								}
							});
						}

						@Override
						public void onUserLoaded(UsersDTO userDTO) {
							if (userDTO.getMessage() == null) {
								Intent intent = new Intent();
								setResult(Activity.RESULT_OK, intent);
								SocialAccountStore.saveSocialInfo("twitter",
										twitterInfo, AddNewLogin.this);
								setResult(RESULT_OK);
								finish();
								overridePendingTransition(R.anim.slide_in_left,
										R.anim.slide_out_left);
							} else {
								try {
									JsonObject jsonObject = WelderexHelper
											.getJsonObject(jsonParser,
													userDTO.getMessage());
									final String message = WelderexHelper
											.jsonElementToString(jsonObject
													.get("msg"));
									if (message != null) {
										getActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														AppUtils.showLongToast(
																message,
																AddNewLogin.this);
													}
												});
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

						public Activity getActivity() {
							return AddNewLogin.this;
						}
					};
					UserFetchTask userFetchTask = new UserFetchTask(userCallback);
					userFetchTask
							.execute("https://api.example/webmaths/twitterServe?client=Android&clientaction=setup&access_token="
									+ twitterInfo.getAccessToken()
									+ "&uId="
									+ AppUtils.userPrefix);
				} else if (loginAccount != null
						&& loginAccount.equals("facebook")) {
					SocialInfo facebookInfo = (SocialInfo) bundle
							.get("facebook");
					// The isPage flag on the returned info chooses between importing the account's
					// pages and registering the personal account.
					if (facebookInfo.isPage()) {
						loadFacebookPages(facebookInfo);
					} else {
						setupFacebookAccount(facebookInfo);
					}
				} else if (loginAccount != null
						&& loginAccount.equals("linkedin")) {
					// LinkedIn and YouTube make no server call in this class; the screen just
					// returns RESULT_OK and slides out.
					Intent intent = new Intent();
					AddNewLogin.this.setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				} else if (loginAccount != null
						&& loginAccount.equals("youtube")) {
					Intent intent = new Intent();
					AddNewLogin.this.setResult(RESULT_OK, intent);
					finish();
					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_left);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	};

	/**
	 * Forwards every click, including the Google login button's, to MyFeedsReplyActivity.onClick;
	 * this class handles no view id itself.
	 */
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates the parser shared through the static field before any callback or task in this
		// activity can use it.
		jsonParser = new JsonParser();
		setContentView(R.layout.activity_add_new_login);
		toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);
		setupToolbar();
		googleLoginButton = (Button) findViewById(R.id.btnGoogleLogin);
		googleLoginButton.setOnClickListener(AddNewLogin.this);
		WelderexHelper.hideKeyboardAndClearFocus(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		setResult(Activity.RESULT_OK, new Intent());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The listener from getEventListener is added in onStart and removed in onStop, so
		// whatever it returns is registered only while the screen is visible.
		FirebaseAuth.getInstance().addAuthStateListener(getEventListener());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		FirebaseAuth.getInstance().removeAuthStateListener(getEventListener());
		super.onStop();
	}
	
	public FirebaseAuth.AuthStateListener getEventListener() {

		return null;
	}
}
