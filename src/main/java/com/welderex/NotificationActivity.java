/*
 * Shows the notification screen: a two-tab pager ("following" and "you") whose tabs each have a
 * custom view with a title and a dot, plus a NotificationFragment placed in a separate settings
 * container. onCreate attaches that fragment, starts a background task that writes zero under
 * notification counter keys in the "notification" shared preferences, and builds the pager. When
 * no user prefix is known, onCreate also starts a task that checks login and clears the launcher
 * badge count. Each onResume registers the screen with BottomBarManager again, asks
 * NotificationBase for notification status and refreshes the tab titles. onNotificationReceived
 * hides tab dots by status code, and back navigation closes an open participant holder before
 * leaving.
 */
package com.welderex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welderex.api.NotificationBase;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.home_page.MyPostActivity;
import com.welderex.ui.NotificationFragment;
import com.welderex.ui.common.BottomBarManager;
import com.welderex.ui.notification.NotificationListener;
import com.welderex.ui.notification.NotificationPagerAdapter;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.CommonHelper;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.lang.ref.WeakReference;

/**
 * the notification panel
 */
@SuppressWarnings("deprecation")
public class NotificationActivity extends MyFeedsReplyActivity implements NotificationListener {

	/**
	 * Class name of NotificationFragment, used as the key handed to NotificationBase in
	 * loadSettingsData.
	 */
	private static final String settingsFragmentName = NotificationFragment.class.getName();

	private NotificationFragment settingsFragment = null;
	/**
	 * Self-reference set in onCreate; BottomBarManager calls and SyncNotificationsTask read it, so
	 * it is null before onCreate runs.
	 */
	private NotificationActivity activity = null;
	private TabLayout tabLayout;
	private ViewPager viewPager;
	private NotificationPagerAdapter pagerAdapter;

	/**
	 * Array order sets tab order: index 0 is "following", index 1 is "you". setCurrentItem(1) and
	 * the status codes in onNotificationReceived rely on this order.
	 */
	private int []tabTitles = new int[] {R.string.following, R.string.you};

	/**
	 * Inflates one tab view with its title from tabTitles in upper case and its dot hidden;
	 * tabIndex must be 0 or 1, or the array access throws.
	 */
	private View createTabView(final int tabIndex) {
		View view = getLayoutInflater().inflate(R.layout.custom_tab_notification_pager, null, false);
		TextView tabHeader = (TextView) view.findViewById(R.id.text_tab_header);
		TextView notificationDot = (TextView) view.findViewById(R.id.text_notification_dot);
		tabHeader.setText(getResources().getString(tabTitles[tabIndex]).toUpperCase());
		final int tabTitleText = tabTitles[tabIndex];
		notificationDot.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Wires the pager to its adapter and the tab layout, replaces the default tab views with
	 * custom ones and opens on the second tab.
	 */
	private void setupViews() {
		tabLayout = (TabLayout) findViewById(R.id.notification_tabs);
		viewPager = (ViewPager) findViewById(R.id.notification_view_pager);
		pagerAdapter = new NotificationPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// A limit of 1 keeps the page next to the current one alive, so with two pages both
		// fragments stay created while either is shown.
		viewPager.setOffscreenPageLimit(1);
		tabLayout.setupWithViewPager(viewPager);
		// Must come after setupWithViewPager, because that call creates the tabs that
		// attachTabViews gives custom views.
		attachTabViews();
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
				// Reselecting a tab that is already selected hides its dot; selecting or leaving a
				// tab does nothing.
				View tabView = tab.getCustomView();
				if (tabView != null) {
					TextView notificationDot = tabView.findViewById(R.id.text_notification_dot);
					if (notificationDot != null) {
						notificationDot.setVisibility(View.GONE);
					}
				}
			}
		});
		// Opens on index 1, the "you" tab in tabTitles order.
		viewPager.setCurrentItem(1);
	}

	/**
	 * Replaces whatever is in rlNotificationSetting with a new NotificationFragment; called once,
	 * from onCreate.
	 */
	private void addSettingsFragment() {
		settingsFragment = new NotificationFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.rlNotificationSetting,
				settingsFragment);
		fragmentTransaction.commit();

	}

	private void attachTabViews() {
		// Custom views are set only when the tab count equals tabTitles.length (2); otherwise the
		// tabs keep their default views, and the title and dot lookups elsewhere skip them because
		// getCustomView returns null.
		if (tabLayout.getTabCount() == tabTitles.length) {
			for (int index = 0; index < tabLayout.getTabCount(); index++) {
				TabLayout.Tab tab = tabLayout.getTabAt(index);
				if (tab != null) {
					tab.setCustomView(createTabView(index));
				}
			}
		}
	}

	/**
	 * Writes each title string into the existing tab header instead of inflating new views; called
	 * from onResume, and tabs without a custom view or header are skipped.
	 */
	private void refreshTabTitles() {
		if (tabLayout.getTabCount() == tabTitles.length) {
			for (int index = 0; index < tabLayout.getTabCount(); index++) {
				TabLayout.Tab tab = tabLayout.getTabAt(index);
				if (tab != null) {
					View tabView = tab.getCustomView();
					if (tabView != null) {
						TextView tabHeader = (TextView) tabView.findViewById(R.id.text_tab_header);
						if (tabHeader != null) {
							tabHeader.setText(getResources().getString(tabTitles[index]).toUpperCase());
						}
					}
				}
			}
		}
	}

	@Override
	public void onNotificationReceived(final int statusCode) {
		if (tabLayout != null) {
			// Deferred 100 ms through the tab layout, so the loop runs on the UI thread.
			tabLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					int tabCount = tabLayout.getTabCount();
					for (int index = 0; index < tabCount; index++) {
						TabLayout.Tab tab = tabLayout.getTabAt(index);
						if (tab != null) {
							View tabView = tab.getCustomView();
							if (tabView != null) {
								TextView notificationDot = tabView.findViewById(R.id.text_notification_dot);
								if (notificationDot != null) {
									// Status 9462 hides the dot on tab 0 and 9461 hides it on tab
									// 1; any other code leaves every dot as it is.
									if (index == 0 && statusCode == 9462) {
										notificationDot.setVisibility(View.GONE);
									}
									if (index == 1 && statusCode == 9461) {
										notificationDot.setVisibility(View.GONE);
									}
								}
							}
						}
					}
				}
			}, 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {

		// A visible participant holder takes the first back press; only when it is not shown does
		// the activity leave through returnHome.
		View participantHolder = findViewById(R.id.participant_holder);
		if (participantHolder != null && participantHolder.isShown()) {

			participantHolder.setVisibility(View.GONE);
		}else{
			returnHome();
			AppLog.verbose("on back pressed","back");
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		v.getId();

	}
	
	


	/**
	 * Background task that checks login and clears the launcher badge count; the weak reference
	 * keeps a pending task from holding a destroyed activity alive.
	 */
	private static class SyncNotificationsTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<NotificationActivity> activityRef;

		SyncNotificationsTask(NotificationActivity activity){
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(Void... voids) {

			NotificationActivity activity = activityRef.get();
			if (activity == null) return null;
			// Reads the activity field, which onCreate sets before it starts this task.
			CommonHelper.ensureLoggedIn(activity.activity);
			// Any exception from clearing the badge count is swallowed, so the task ends without
			// reporting it.
			try {
				ShortcutBadger.removeCount(activity.getApplicationContext());
			} catch (Exception e) {
				return null;
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);

		// Must be set before the sync task starts, because the task reads this field.
		activity = NotificationActivity.this;
		// The login and badge task runs only when AppUtils.userPrefix is null or empty.
		if(AppUtils.userPrefix==null || "".equals(AppUtils.userPrefix))
			new SyncNotificationsTask(this).execute();

		// The settings fragment is committed and the counter reset is started before the pager is
		// built.
		addSettingsFragment();

		markNotificationsRead();
		setupViews();
		
	}

	@Override
	protected void onDestroy() {
		// Clears the shared AppUtils.autoRefresh flag when this screen is destroyed.
		AppUtils.autoRefresh = false;
		super.onDestroy();
	}
	

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Turns off the transition animation when the activity is brought back with a new intent.
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case -11: {
				
				int grantResult = grantResults[0];
				
			}break;
		
			case 173: { 
				
				// The length check covers a canceled request, where Android delivers empty result
				// arrays.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					BottomBarManager.showCreatorOptions();
				}
			}break;
			
		
			default: {
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		// Registers with BottomBarManager, reloads notification status and refreshes tab titles on
		// every resume, then calls super.
		BottomBarManager.setActivity(activity,R.id.notification_page);
		loadSettingsData();
		refreshTabTitles();
		super.onResume();
	}
	

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){

			BottomBarManager.setupBottomBar(activity,R.id.notification_page, true);


			// The settings container's bottom margin becomes the theme's action bar height in
			// pixels, for example 56dp at density 3.0 gives 168; it stays 0 when the theme does
			// not resolve the attribute.
			int marginHeight = 0;
			TypedValue tv = new TypedValue();
			if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
				marginHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			}
			RelativeLayout rlNotificationSetting=(RelativeLayout) findViewById(R.id.rlNotificationSetting);
			MediaUtils.setBottomMargin(rlNotificationSetting, marginHeight);

			LinearLayout layout_tab_content_holder=(LinearLayout) findViewById(R.id.layout_tab_content_holder);
			// The tab content holder always gets a bottom margin of 0.
			MediaUtils.setBottomMargin(layout_tab_content_holder, 0);




		}
	}

	/**
	 * On Lollipop and up, when this is the root of its task, starts MyPostActivity with new-task,
	 * clear-task and clear-top flags instead of finishing; otherwise this activity just finishes.
	 * Both paths drop the transition animation.
	 */
	public void returnHome() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isTaskRoot()) {
			Intent intent = new Intent(getApplicationContext(), MyPostActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			finish();
		}
		overridePendingTransition(0, 0);
	}
	

	/**
	 * Asks NotificationBase, keyed by the settings fragment's class name, to load notification
	 * status; the callbacks here are empty, so this class neither shows progress nor uses the
	 * result.
	 */
	public void loadSettingsData() {
		NotificationBase base = new NotificationBase(settingsFragmentName) {
			
			@Override
			public void showLoading() {
			}
			
			@Override
			public void onError() {
				
			}
			
			@Override
			public void onDataLoaded(Object object) {
				
			}
			
			@Override
			public void hideLoading() {
				
			}
		};
		base.loadNotificationStatus();
	}


	/**
	 * Starts the background task that writes zero under the notification counter keys.
	 */
	public void markNotificationsRead() {
		new ClearNotificationFlagsTask(this).execute();
	}

	/**
	 * Resets counters in the private "notification" preferences off the UI thread; the weak
	 * reference lets the activity be collected if it goes away first, and then nothing is written.
	 */
	private static class ClearNotificationFlagsTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<NotificationActivity> activityRef;
		ClearNotificationFlagsTask(NotificationActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			NotificationActivity activity = activityRef.get();
			if (activity == null) return null;
			SharedPreferences notificationPreferences = AppUtils.getAppContext(activity).getSharedPreferences("notification", Context.MODE_PRIVATE);
			int i = 0;
			// CommonHelper.putIntForKeys gets i, which is 0, for each key in the array.
			CommonHelper.putIntForKeys(notificationPreferences, new String[]{"WELDEREX_EMOTTTED_POST", "WELDEREX_EMOTTTED_POST",
					"WELDEREX_COMMENT_POST"}, i);
			return null;
		}
	}
}
