/*
 * Entry activity that prepares local state and then routes the user to a screen chosen from a deep
 * link or an outside notification. onCreate applies the video frame rate and locale and starts
 * background setup; each onResume waits 500 ms, reads the launch intent into installPage,
 * installPageId and outsideBundle, and calls routeAfterSetup. Logged-in users go through
 * beginNavigationOnce, which sends the stored token, runs CleanupTask and then handleDeepLink;
 * others go to language selection. launchWithExtras adds shared extras and either starts the
 * target or first checks followed hashtags, sending users without any to onboarding.
 */
package com.welderex;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.video.encode.VideoEncoder;

import com.welderex.api.EventApi;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.home_page.MyPostActivity;
import com.welderex.live.ReferrerStore;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.model2.FeedItem;
import com.welderex.model2.JsonModelParser;
import com.welderex.onboarding.OnboardingActivity;
import com.welderex.template.TemplateDetailActivity;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppHelper;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.HttpClient;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.welderex.videotrimmer.task.TaskRunner;
import com.live.hootout.R;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SplashScreen extends MyFeedsReplyActivity {
	private static final String TAG = SplashScreen.class.getName();
	/**
	 * Gate checked by handleDeepLink and launchLanguageSelect; onResume and startNavigation set
	 * it, while launchWithExtras, launchLanguageSelect and the back key clear it, so a second
	 * routing call after a launch does nothing until it is set again.
	 */
	private boolean shouldNavigate;
	private Context context;
	/**
	 * Keeps beginNavigationOnce from running twice while in the foreground. onPause clears it so a
	 * later resume can navigate again, unless the hashtag-following check is still loading.
	 */
	private boolean navigationStarted = false;
	/**
	 * True while openWithHashtagCheck waits for the server; both loader callbacks clear it, and
	 * onPause reads it.
	 */
	private boolean hashtagCheckPending = false;

	/**
	 * Page key taken from the link. The default matches no handleDeepLink branch, so it routes to
	 * MyPostActivity; launchWithExtras restores this default after forwarding the value.
	 */
	private String installPage = "MyPostActivity";
	private String installPageId = null;
	/**
	 * Extras of an OPEN_DEF_WELDEREX_ACTIVITY intent, read by handleDeepLink and forwarded whole
	 * to the next activity.
	 */
	private Bundle outsideBundle = null;

	private int permissionRequestCode = 23;
	private List<String> pendingPaths = new ArrayList<>();

	/**
	 * Sends the stored token to the server off the main thread. The activity is held weakly so a
	 * pending task does not keep a finished activity alive, and the work stops early when it is
	 * gone or finishing.
	 */
	private static class SendTokenTask extends AsyncTask<Context, Void, String> {
		private WeakReference<SplashScreen> activityRef;

		SendTokenTask(SplashScreen activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(Context... params) {
			SplashScreen activity = activityRef.get();
			if (activity == null || activity.isFinishing()) return null;
			if(AppUtils.userPrefix!=null){
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(params[0]);
				// Nothing is sent unless a token was stored under this key and the network is
				// available.
				String gcmToken = prefs.getString("sentTokenToServer", null);
				if (gcmToken != null && AppUtils.isNetworkAvailable(params[0])) {
					HttpClient client = new HttpClient();
					try {
						String url = "https://service.example/webmaths/gcmservice?uId=" + AppUtils.userPrefix + "&client=android&token="
								+ gcmToken;

						String response = client.fetch(url, true);
						// A null response leads to one more request to the same address.
						if(response==null) {
							 url = "https://service.example/webmaths/gcmservice?uId=" + AppUtils.userPrefix + "&client=android&token="
									+ gcmToken;

							 response = client.fetch(url, true);
						}
						SharedPreferences.Editor editor = prefs.edit();
						editor.apply();
						editor.commit();
						// The response, or null on an exception, is returned, but onPostExecute
						// ignores it.
						return response;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Restores pending uploads and clears temporary files before routing. onPostExecute then calls
	 * handleDeepLink on the main thread, so navigation waits for this work and is skipped when the
	 * activity is finishing.
	 */
	private static class CleanupTask extends AsyncTask<String, Void, Void> {
		private WeakReference<SplashScreen> activityRef;

		CleanupTask(SplashScreen activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(String... params) {
			SplashScreen activity = activityRef.get();
			if (activity == null || activity.isFinishing()) return null;
			activity.prepareStartup();
			boolean isDelete = true;
			long size = AppHelper.availableExternalSpaceMb();

			if (size < 50) {
				AppUtils.cameraOpened = false;
			}
			SharedPreferences postmanage = AppUtils.getAppContext(activity).getSharedPreferences(PostManager.postManagerKey,
					Context.MODE_PRIVATE);
			ArrayList<PostContent> postcontent = PostManager.getPosts(postmanage);
			if (postcontent != null) {
				// Each saved post is unscheduled, removed from the loaded-post store and queued
				// again: posts described as video go through scheduleUpload, all others through
				// queueUpload.
				for (int i = 0; i < postcontent.size(); i++) {
					PostContent content = postcontent.get(i);
					content.setScheduled(false);
					PostManager.savePost(content, postmanage);
					SharedPreferences pendingpostmanage = AppUtils.getAppContext(activity).getSharedPreferences(
							PostManager.loadedPostManagerKey, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pendingpostmanage.edit();
					editor.remove(content.getPostId());
					editor.commit();
					// Any saved post keeps the temporary files; only a missing or empty list
					// leaves isDelete true, and only then are files removed.
					isDelete = false;
					if ("video".equalsIgnoreCase(content.getDescription())) {
						AppHelper.scheduleUpload(content, activity);
					} else {
						AppHelper.queueUpload(content, activity);
					}
				}
			}
			if (isDelete) {
				AppHelper.clearExternalFolder(activity, "TEMP");
				SharedPreferences pref = activity.getSharedPreferences(AppUtils.fileListPrefsName, Context.MODE_PRIVATE);
				try {
					Set<String> arrayList = pref.getStringSet(AppUtils.fileListPrefsName, null);
					if (arrayList != null) {
						// Each file is deleted inside its own try, so one failure does not stop
						// the remaining deletions.
						for (String file : arrayList) {
							try {
								AppHelper.deleteAndUnregister(activity, new File(file));
							} catch (Exception e) {
								// ignore
							}
						}
					}
				} catch (Exception e) {
					// ignore
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			SplashScreen activity = activityRef.get();
			if (activity == null || activity.isFinishing()) return;
			// Called with null, so launches from this path carry no REF_SETTING extra.
			activity.handleDeepLink(null);
		}
	}

	private List<String> requiredPermissions = new ArrayList<>();

	private void prepareStartup() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 847 resumes navigation through the same once-only guard.
		if (requestCode == 847) {
			beginNavigationOnce();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		int saveQuality = AppHelper.getVideoFramerate(context);
		AppHelper.saveVideoQuality(context, saveQuality);
		VideoEncoder.setFrameRate(saveQuality);

		logBrandActivities(context);

		// When a launcher tap reaches a splash that is not the task root, a task is already
		// running, so this extra copy finishes instead of starting a second flow.
		if (!isTaskRoot()) {
			final Intent intent = getIntent();
			final String intentAction = intent.getAction();
			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null
					&& intentAction.equals(Intent.ACTION_MAIN)) {
				finish();
				return;
			}
		}
		RelativeLayout r = (RelativeLayout) findViewById(R.id.hashtag_fragment_holder);
		// Window features must be requested before setContentView, which is why this step comes
		// first.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.splash);
		String appLangFromPref = AppHelper.getSelectedLanguage(SplashScreen.this);
		AppHelper.setAppLocale(SplashScreen.this, appLangFromPref);
		// Runs Application.loadFfmpeg on TaskRunner under the same id and serial key that the link
		// preload tasks use.
		TaskRunner.execute(new TaskRunner.BackgroundTask("LOADLINKVIDEO", 0, "LOADLINKVIDEO") {
			@Override
			public void run() {
				Application.loadFfmpeg(SplashScreen.this.context, TAG);
			}
		});
		// Setup on a plain thread: writes 0 to several ints in the notification preferences,
		// copies a bundled asset to storage, and creates the image and video folders.
		new Thread(() -> {
			SharedPreferences settings = AppUtils.getAppContext(getApplicationContext()).getSharedPreferences(
					"notification", Context.MODE_PRIVATE);
			AppHelper.putIntSafely(settings, "WELDEREX_EMOTTTED_POST", 0);
			AppHelper.putIntSafely(settings, "WELDEREX_HASHTAG_POST", 0);
			AppHelper.putIntSafely(settings, "WELDEREX_EMOTTTED_POST", 0);
			AppHelper.putIntSafely(settings, "WELDEREX_COMMENT_POST", 0);
			AppHelper.copyAssetToStorage(SplashScreen.this, "Assets", "eventVid/madewith.webp", "madewith.webp");
			File cacheDir = SplashScreen.this.getExternalFilesDir("HootImages");
			if (cacheDir != null && !cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			// An empty .nomedia file tells the Android media scanner to skip the folder, keeping
			// cached files out of the gallery.
			File nomedia = new File(cacheDir, ".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			cacheDir = SplashScreen.this.getExternalFilesDir("HootVideos");
			if (cacheDir != null && !cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			nomedia = new File(cacheDir, ".nomedia");
			try {
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}).start();

	}

	/**
	 * Logs, for installed packages whose name contains the device brand or manufacturer, the
	 * activities whose names also contain one of them, with each one's required permission when
	 * present. Both lists are sorted by name, and a package is logged only when one of its
	 * activities matches.
	 */
	public static void logBrandActivities(Context context) {
		String brand = Build.BRAND.toLowerCase();
		String manufacturer = Build.MANUFACTURER.toLowerCase();
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
		// 1. Sort packages alphabetically for predictable logs
		Collections.sort(packageInfos, (p1, p2) -> p1.packageName.compareTo(p2.packageName));
		for (PackageInfo packageInfo : packageInfos) {
			if(packageInfo.packageName.toLowerCase().contains(brand) ||
					packageInfo.packageName.toLowerCase().contains(manufacturer)) {
				boolean hasBrandActivity = false;
				// Use StringBuilder for constructing the activity logs efficiently
				StringBuilder sb = new StringBuilder();

				ActivityInfo[] activities = packageInfo.activities;
				if (activities != null && activities.length > 0) {
					// 2. Convert to List<ActivityInfo> and sort
					List<ActivityInfo> activityList = Arrays.asList(activities);
					// Arrays.asList is backed by the array, so this sort also reorders
					// packageInfo.activities itself.
					Collections.sort(activityList, (a1, a2) -> a1.name.compareTo(a2.name));
					for (ActivityInfo activityInfo : activityList) {
						// Filter for activity names containing brand/manufacturer
						if (activityInfo.name.toLowerCase().contains(brand) ||
								activityInfo.name.toLowerCase().contains(manufacturer)) {
							hasBrandActivity = true;
							sb.append("  Activity: ").append(activityInfo.name);

							// Append the required permission string only if it exists
							String permission = activityInfo.permission;
							if (permission != null && permission.length() != 0) {
								sb.append(" - Permission: ").append(activityInfo.permission);
							}
							sb.append("\n");
						}
					}
				}

				// 3. Only log the package once if at least one brand activity was found
				if (hasBrandActivity) {
					// Log the package name
					AppLog.verbose("brand.activities", "PackageName: " + packageInfo.packageName);
					// Log the collected activity details
					AppLog.verbose("brand.activities", sb.toString());
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishing here makes CleanupTask stop at its isFinishing checks, so handleDeepLink is
		// never reached, and clearing shouldNavigate also blocks launchLanguageSelect.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			shouldNavigate = false;
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent data) {
		super.onNewIntent(data);

	}

	@Override
	protected void onPause() {
		// Lets beginNavigationOnce run again after the next resume, unless the hashtag check is
		// still loading.
		if (!hashtagCheckPending) {
			navigationStarted = false;
		}
		super.onPause();

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == permissionRequestCode) {
			boolean allGranted = checkPrerequisites();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		shouldNavigate = true;

		// The Handler is created on the main thread in onResume, so the delayed routing runs there
		// 500 ms later.
		final Handler handler = new Handler();
		handler.postDelayed(() -> {
			Intent data = getIntent();
			String action = data.getAction();
			if (data != null) {

				Uri uri = data.getData();
				if (uri != null) {
					AppLog.verbose("NAV", uri.toString());
					// A link path needs at least two segments: the first is the page and the
					// second its id, so a path of appcontent followed by an id sets installPage to
					// appcontent. Shorter paths keep the current values.
					List<String> pathsegments = uri.getPathSegments();
					if (pathsegments.size() >= 2) {
						String page = pathsegments.get(0);
						String pageId = pathsegments.get(1);
						AppLog.verbose("NAV1", page);
						AppLog.verbose("NAV2", pageId);
						installPage = page;
						installPageId = pageId;
					}
				} else if (action != null && action.equals("OPEN_DEF_WELDEREX_ACTIVITY")) {
					Bundle b = data.getExtras();

					if (b != null) {
						installPage = "OPEN_DEF_WELDEREX_ACTIVITY";
						installPageId = b.toString();
						outsideBundle = b;
					}
				}

				routeAfterSetup();
			}
		}, 500);

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Always returns true, so beginNavigationOnce always proceeds to startNavigation.
	 */
	private boolean checkPrerequisites() {
		return true;
	}

	/**
	 * Runs at most once until onPause clears navigationStarted, which it leaves set while the
	 * hashtag check loads.
	 */
	private void beginNavigationOnce() {
		if (navigationStarted) return;
		navigationStarted = true;
		boolean allowed = checkPrerequisites();
		if (allowed)
			startNavigation();
		else pendingPaths.isEmpty();
	}

	/**
	 * Both tasks run on the AsyncTask thread pool, and only CleanupTask leads on to
	 * handleDeepLink.
	 */
	private void startNavigation() {
		shouldNavigate = true;
		sendTokenToServer();
		startCleanupTask();

	}

	private void sendTokenToServer() {
		// The user id and the network are checked here as well as inside the task, so no task is
		// created when nothing could be sent.
		if (AppUtils.userPrefix == null || !AppUtils.isNetworkAvailable(this)) {
			return;
		}
		new SendTokenTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
	}

	private void startCleanupTask() {
		new CleanupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}

	/**
	 * Picks the target activity from installPage. Ids for the app* pages other than the hashtag
	 * ones are decrypted first. Numeric ids are parsed; an appuser or appuserfollow id that does
	 * not decrypt to a number goes to MyPostActivity, elsewhere such an id throws
	 * NumberFormatException. Unknown pages and the default go to MyPostActivity.
	 */
	void handleDeepLink(JsonObject referrerSettings) {

		// Copies the stored OPEN_BATTERY_SETTING flag into AppUtils.notificationsEnabled on every
		// call, even when no navigation follows.
		SharedPreferences pref1 = AppUtils.getAppContext(getApplicationContext()).getSharedPreferences(
				"OPEN_BATTERY_SETTING", Context.MODE_PRIVATE);
		if (pref1 != null) {
			AppUtils.notificationsEnabled = pref1.getBoolean("OPEN_BATTERY_SETTING", false);

		}

		if (shouldNavigate) {
			Intent intent = null;

			if ("appuser".equals(installPage)) {

				int appUserId = 0;
				boolean validUserId = true;
				try {
					appUserId = Integer.parseInt(AesCipher.decrypt(installPageId));
				} catch (NumberFormatException e) {
					validUserId = false;
				}

				// A link to the signed-in user opens ProfileActivity; any other user id opens that
				// user's profile with pId and FROM_LINK.
				if (!validUserId) {
					intent = new Intent(getApplicationContext(), MyPostActivity.class);
				} else if (appUserId != Integer.parseInt(AppUtils.userPrefix)) {
					intent = new Intent(getApplicationContext(), AnotherUserProfileViewActivity.class);
					intent.putExtra("pId", appUserId);
					intent.putExtra("FROM_LINK", true);
				} else {
					intent = new Intent(getApplicationContext(), ProfileActivity.class);
				}
			} else if ("appuserfollow".equals(installPage)) {
				int pId = 0;
				boolean validUserId = true;
				try {
					pId = Integer.parseInt(AesCipher.decrypt(installPageId));
				} catch (NumberFormatException e) {
					validUserId = false;
				}

				// A follow link for another user opens MyPostActivity with pId, FROM_LINK and
				// TO_FOLLOW_USER set.
				if (!validUserId) {
					intent = new Intent(getApplicationContext(), MyPostActivity.class);
				} else if (pId != Integer.parseInt(AppUtils.userPrefix)) {
					intent = new Intent(getApplicationContext(), MyPostActivity.class);
					intent.putExtra("pId", pId);
					intent.putExtra("FROM_LINK", true);
					intent.putExtra("TO_FOLLOW_USER", true);
				} else {
					intent = new Intent(getApplicationContext(), ProfileActivity.class);
				}
			} else if ("apptemplate".equals(installPage)) {
				// Template links load the event data and return here; the launch happens in
				// onDataLoaded, and an error or null result launches nothing.
				Long templateId = Long.parseLong(AesCipher.decrypt(installPageId));
				EventApi eventApi = new EventApi(TAG) {
					@Override
					protected void hideLoading() {

					}

					@Override
					protected void showLoading() {

					}

					@Override
					public void onError() {

					}

					@Override
					public void onDataLoaded(Object result) {
						if (result != null) {
							EventsDataDTO resultMap = (EventsDataDTO) result;
							Intent intent = null;
							if (resultMap != null) {
								// Major template type 2 opens TemplateDetailActivity with the
								// content id and path; every other type opens CreatorActivity, and
								// both then get the same event extras.
								if (resultMap.getMajorTemplateType() == 2) {
									intent = new Intent(SplashScreen.this, TemplateDetailActivity.class);
									intent.putExtra("TEMPLATEVIDURL", resultMap.getContentId());
									intent.putExtra("TEMPLATEIMGURL", resultMap.getPath());
									intent.putExtra("eventDetailsId", resultMap);
								} else {
									intent = new Intent(SplashScreen.this, CreatorActivity.class);
								}
								intent.putExtra("IS_EVENT_HOMEPAGE", true);
								intent.putExtra("IS_EVENTAPPLIEDMODE", true);
								intent.putExtra("eventDetailsDTO", resultMap);
								intent.putExtra("IS_REPLYMODE", false);
								intent.putExtra("CHANNELS", (String) null);
								intent.putExtra("parentId", 0);
								intent.putExtra("BACKFROM_ACTIVITY", "SEARCH_ACTIVITY");
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

								intent.putExtra("FROM_LINK", true);
								intent.putExtra("TEMPLATE_LINK_MODE", true);

								launchWithExtras(intent, referrerSettings);

							}
						}
					}

				};
				eventApi.getEventData(templateId);
				return;
			} else if ("appcontent".equals(installPage)) {
				// Content links also return early; ContentLinkCallback launches once the post has
				// loaded.
				int mainContentId = Integer.parseInt(AesCipher.decrypt(installPageId));
				ContentLinkCallback callback = new ContentLinkCallback(this, TAG, mainContentId, referrerSettings);
				callback.loadSinglePost(Integer.toString(mainContentId));
				return;
			} else if ("apphashtag".equals(installPage) || "apphashtagfollow".equals(installPage)) {
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				intent.putExtra("FROM_LINK", true);
				// Both hashtag pages open SearchActivity with the raw id as HASHTAG_TEXT, and only
				// apphashtagfollow adds TO_FOLLOW_HASHTAG.
				intent.putExtra("HASHTAG_TEXT", installPageId);
				intent.putExtra("FROM_LINK", true);
				if ("apphashtagfollow".equals(installPage)) {
					intent.putExtra("TO_FOLLOW_HASHTAG", true);
				}
			} else if ("appsearchquery".equals(installPage)) {
				// The query is decrypted into installPageId itself, so launchWithExtras forwards
				// the decrypted text as INSTALLPAGEID.
				installPageId = AesCipher.decrypt(installPageId);
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				intent.putExtra("FROM_LINK", true);
				intent.putExtra("HASHTAG_TEXT", installPageId);
				intent.putExtra("FROM_LINK", true);
				intent.putExtra("TO_FOLLOW_HASHTAG", true);
			} else if ("appmaintemplate".equals(installPage)) {
				// Template names open SearchActivity too, told apart by the appmaintemplate extra.
				String templateName = AesCipher.decrypt(installPageId);
				intent = new Intent(getApplicationContext(), SearchActivity.class);
				intent.putExtra("FROM_LINK", true);
				intent.putExtra("HASHTAG_TEXT", templateName);
				intent.putExtra("FROM_LINK", true);
				intent.putExtra("appmaintemplate", true);
			}
			else if ("OPEN_DEF_WELDEREX_ACTIVITY".equals(installPage)) {
				AppLog.verbose("NOTIF_DEBUG", "SplashScreen called");
				String actContentDTO = outsideBundle.getString("actJSON", null);
				String pic = outsideBundle.getString("pic", null);
				String exId = outsideBundle.getString("exId", null);
				String from = outsideBundle.getString("from", null);
				String title = outsideBundle.getString("title", null);
				String message = outsideBundle.getString("message", null);
				String parentId = outsideBundle.getString("parentId", null);
				// Clearing installPage keeps launchWithExtras from forwarding INSTALLPAGE for
				// notification launches.
				installPage = null;
				// Notification content in actJSON opens that item in FeedReactionsActivity with an
				// empty transition name; without it, NotificationActivity opens.
				if (actContentDTO != null&&!actContentDTO.trim().equals("")) {
					ThumbnailItem thOutContentDTO = null;
					JsonModelParser<FeedItem> contentModel = new JsonModelParser<>(FeedItem.class);
					FeedItem notifContentDTO = contentModel.parse(actContentDTO);
					if (notifContentDTO != null) {
						thOutContentDTO = notifContentDTO.toContentItem();
					}
					if (thOutContentDTO != null) {
						String url = "https://cdnobject.service.example/" + thOutContentDTO.getContentVersion() + ".png?s=480";
						intent =  new Intent(context, FeedReactionsActivity.class);
						intent.putExtra("notificationThumbDTO", thOutContentDTO);
						intent.putExtra("imagePath", url);
						intent.putExtra(context.getResources().getString(R.string.transitionname), "");
						intent.putExtra("FROM_OUTSIDE_NOTIFICATION", true);

					} else {
						// When the JSON yields no item, nothing launches and shouldNavigate stays
						// set.
						return;
					}
				} else {
					intent = new Intent(context, NotificationActivity.class);

				}
			} else {
				intent = new Intent(getApplicationContext(), MyPostActivity.class);
			}
			launchWithExtras(intent, referrerSettings);

		}

	}

	/**
	 * Final step for every handleDeepLink route and both content callbacks: it clears
	 * shouldNavigate first so a repeated handleDeepLink does nothing, adds shared extras, forwards
	 * and then resets the install page fields, and starts the intent.
	 */
	final void launchWithExtras(Intent intent, JsonObject referrerSetttings) {
		shouldNavigate = false;

		if (intent != null) {
			boolean canWrite = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				canWrite = Settings.System.canWrite(this);
			} else {
				int checkWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_SETTINGS);
				if (checkWritePermission == PackageManager.PERMISSION_GRANTED) {
					canWrite = true;
				}
			}
			// Without the write-settings permission the intent's action becomes
			// ACTION_MANAGE_WRITE_SETTINGS, while its explicit component still decides which
			// activity opens.
			if (!canWrite) {
				intent.setAction(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
			}

			if (referrerSetttings != null) {
				intent.putExtra("REF_SETTING", referrerSetttings.toString());
			}

			intent.putExtra("MYPOSTFILLED", AppUtils.placeholderText);

			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			if(installPage!=null) {
				intent.putExtra("INSTALLPAGE", installPage);
			}
			if(installPageId!=null) {
				intent.putExtra("INSTALLPAGEID", installPageId);
			}
			if(outsideBundle!=null)
			intent.putExtra("BUNDLE_OUTSIDE_NOTIFICATION", outsideBundle);
			// Reset after forwarding so a later resume without a link routes to MyPostActivity;
			// openOnboarding reads the values back from the intent's extras.
			installPage = "MyPostActivity";
			installPageId = null;
			// Users already recorded as following hashtags go straight in; otherwise the server
			// list is checked, which may send them to onboarding.
			if(AppUtils.userPrefix!=null&&AppUtils.isFollowingHashtag(AppUtils.userPrefix,SplashScreen.this))
			startActivityAndFinish(intent);
			else {
				openWithHashtagCheck(intent);
			}
		}
	}

	/**
	 * Asks the server for the user's followed hashtags before opening the intent. A non-empty list
	 * is recorded with followHashtag and the intent starts, while an error, null or empty result
	 * opens onboarding instead.
	 */
	private void openWithHashtagCheck(Intent intent) {
		class FollowedHashtagsLoader extends IxnoRixClient {
			FollowedHashtagsLoader(String TAG) {
				super(TAG, 100);
			}

			@Override
			protected void showLoading() {

			}

			@Override
			protected void hideLoading() {

			}

			@Override
			public void onError() {
				hashtagCheckPending = false;
				openOnboarding(intent);

			}

			@Override
			public void onDataLoaded(Object result) {
				hashtagCheckPending = false;
				if (result != null) {
					HashtagUserFollowingHolder hashtagUserFollowingHolder = (HashtagUserFollowingHolder) result;
					if (hashtagUserFollowingHolder == null || hashtagUserFollowingHolder.getThC() == null
							|| hashtagUserFollowingHolder.getThC().isEmpty()) {
						openOnboarding(intent);
					} else {
						AppUtils.followHashtag(AppUtils.userPrefix,SplashScreen.this);
						startActivityAndFinish(intent);

					}
				} else {
					openOnboarding(intent);
				}
			}
		}
		IxnoRixClient followedHashtagsLoader = new FollowedHashtagsLoader(TAG);
		// Set before the request so an onPause during the wait keeps navigationStarted set and a
		// resume cannot start routing again.
		hashtagCheckPending = true;
		followedHashtagsLoader.loadFollowingHashtags(0);
	}

	/**
	 * Builds the onboarding intent from the referrer kept by ReferrerStore and the install page
	 * extras of the target intent, and asks onboarding to show hashtag selection. With no user id
	 * nothing is started and the splash screen stays open.
	 */
	private void openOnboarding(Intent intent) {
		JsonElement referrerSetttings = ReferrerStore.getReferrer(context);
		String userId = AppUtils.userPrefix;
		String installPage = intent.getStringExtra("INSTALLPAGE");
		String installPageId = intent.getStringExtra("INSTALLPAGEID");
		if(!TextUtils.isEmpty(userId)) {
			Intent onboardingIntent = new Intent(getApplicationContext(), OnboardingActivity.class);
			onboardingIntent.putExtra("uId",userId);
			if (referrerSetttings != null) {
				onboardingIntent.putExtra("REF_SETTING", referrerSetttings.toString());
			}
			if (installPage != null) {
				onboardingIntent.putExtra("INSTALLPAGE", installPage);
			}
			if(installPageId!=null) {
				onboardingIntent.putExtra("INSTALLPAGEID", installPageId);
			}
			onboardingIntent.putExtra("SHOW_HASHTAG_SELECTION_IN_ONBOARDING", true);
			startActivity(onboardingIntent);
			finish();
			overridePendingTransition(0, 0);
		}
	}

	/**
	 * Calling overridePendingTransition right after finish removes the exit animation as well.
	 */
	private void startActivityAndFinish(Intent intent) {
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0); // no animation
	}

	/**
	 * Route for users not yet logged in: opens LanguageSelectActivity with CLEAR_TOP and the
	 * pending install page fields, left unchanged here, once per opening of shouldNavigate.
	 */
	private void launchLanguageSelect() {
		if (shouldNavigate) {
			shouldNavigate = false;

			Intent languageSelectIntent = new Intent(this, LanguageSelectActivity.class);
			languageSelectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if(installPage!=null) {
				languageSelectIntent.putExtra("INSTALLPAGE", installPage);
			}
			if(installPageId!=null) {
				languageSelectIntent.putExtra("INSTALLPAGEID", installPageId);
			}
			if(outsideBundle!=null)
				languageSelectIntent.putExtra("BUNDLE_OUTSIDE_NOTIFICATION", outsideBundle);
			startActivity(languageSelectIntent);
			finish();
		}
	}

	/**
	 * Stores the splash text view's vertical offset in AppUtils.pendingCount, then sends users
	 * that ensureLoggedIn reports as logged in to beginNavigationOnce and all others to language
	 * selection.
	 */
	public void routeAfterSetup() {
		AppUtils.pendingCount = AppHelper.getViewOffsetY((TextView) findViewById(R.id.welderexText));
		boolean isUserAlreadyIn = AppHelper.ensureLoggedIn(this);
		if (isUserAlreadyIn) {
			beginNavigationOnce();
		} else {
			launchLanguageSelect();
		}
	}

}
