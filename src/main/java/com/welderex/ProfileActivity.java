/*
 * Shows the profile screen, whose content is a ProfileTabsFragment placed in the rlSetting
 * container and put on the back stack. onCreate creates that fragment and, when no user prefix is
 * known, starts a task that checks login. Every onResume registers with BottomBarManager and shows
 * tab 0, either by committing the fragment or by selecting the tab. Back presses first close the
 * fragment's inner page, sub page or panel, then a visible participant holder, and only then leave
 * through returnToMyPosts.
 */
package com.welderex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.home_page.MyPostActivity;
import com.welderex.ui.ProfileTabsFragment;
import com.welderex.ui.common.BottomBarManager;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.CommonHelper;
import com.live.hootout.R;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class ProfileActivity extends MyFeedsReplyActivity {
	private ProfileTabsFragment settingsFragment = null;

	private RelativeLayout settingsHolder;
	private ProfileActivity activity = null;


	/**
	 * On Lollipop and up, when this is the root of its task, starts MyPostActivity or brings it to
	 * front with a BACKFROM_ACTIVITY marker; in every case this activity then finishes without
	 * animation.
	 */
	private void returnToMyPosts(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (isTaskRoot()) {
				Intent intent = new Intent(getApplicationContext(), MyPostActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("BACKFROM_ACTIVITY", "PROFILE_ACTIVITY");
				startActivity(intent);
			}

		}
		finish();
		overridePendingTransition(0, 0);
	}

	private void showDefaultSettingsTab(){
		showSettingsTab(0);
	}

	/**
	 * check to see if settingsfragment has backstacks to pop or settings screen need to be closed
	 * @return if was able to handle back press
	 */
	private boolean handleBackStack(){
		// Looks up the fragment tagged with the top back stack entry's name, which for the
		// settings tab is the same string; it closes one level per press, checking the inner page
		// first, then the sub page, then the panel.
		if(getSupportFragmentManager().getBackStackEntryCount() >0){
			String currentBackStackName=getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
			Fragment fragment =getSupportFragmentManager().findFragmentByTag(currentBackStackName);
			if (fragment.isVisible()) {
				if(currentBackStackName.equals("TAG_FRAGMENT_SETTINGS_TAB")) {
					ProfileTabsFragment settingsTab = (ProfileTabsFragment) fragment;
					if (settingsTab.isInnerPageOpen()) {
						settingsTab.closeInnerPage();
						return true;
					} else if (settingsTab.isSubPageOpen()) {
						settingsTab.closeSubPage();
						return true;
					} else if (settingsTab.isPanelOpen()) {
						settingsTab.closePanel();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The first call commits the fragment with tabIndex as its "position" argument, posted to a
	 * Handler and run at once with executePendingTransactions; later calls only select the tab
	 * when tabIndex is not negative. The holder is made visible either way.
	 */
	public void showSettingsTab(int tabIndex){
		if (!settingsFragment.isAdded()) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Bundle args = new Bundle();
					args.putInt("position", tabIndex);
					settingsFragment.setArguments(args);
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.rlSetting, settingsFragment, "TAG_FRAGMENT_SETTINGS_TAB");
					ft.addToBackStack("TAG_FRAGMENT_SETTINGS_TAB");
					ft.commit();
					fm.executePendingTransactions();
				}
			});
		} else {
			if (tabIndex >= 0) {
				settingsFragment.selectTab(tabIndex);
			}
		}
		setSettingsVisible(true);

	}

	/**
	 * Hiding first deactivates whichever inner tabs are added, then hides the holder; nothing
	 * happens while settingsFragment is null.
	 */
	public void setSettingsVisible(boolean visible) {
		if (settingsFragment != null) {
			if (visible) {
				settingsHolder.setVisibility(View.VISIBLE);
			} else {
				if(settingsFragment.isAdded()){
					if(settingsFragment.getPrimaryTab()!=null && settingsFragment.getPrimaryTab().isAdded())
						settingsFragment.getPrimaryTab().setActive(getApplicationContext(), false);

					if(settingsFragment.getSecondaryTab()!=null && settingsFragment.getSecondaryTab().isAdded())
						settingsFragment.getSecondaryTab().setActive(getApplicationContext(), false);
				}

				settingsHolder.setVisibility(View.GONE);

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		if(this.handleBackStack())
			return;

		View participantHolder = findViewById(R.id.participant_holder);
		if (participantHolder != null && participantHolder.isShown()) {

			participantHolder.setVisibility(View.GONE);
		}else{
			returnToMyPosts();
			AppLog.verbose("on back pressed","back");
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		v.getId();

	}

	/**
	 * Background login check holding the activity weakly so a pending task does not keep it alive.
	 */
	private static class ProfileSyncTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<ProfileActivity> activityRef;

		ProfileSyncTask(ProfileActivity activity){
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(Void... voids) {

			ProfileActivity activity = activityRef.get();
			// Skipped when the activity is gone or already finishing.
			if (activity == null || activity.isFinishing()) return null;
			CommonHelper.ensureLoggedIn(activity.activity);

			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);

		// Set before the sync task starts, because the task reads this field.
		activity = ProfileActivity.this;

		if(AppUtils.userPrefix==null || "".equals(AppUtils.userPrefix))

		{
			new ProfileSyncTask(this).execute();
		}

		settingsHolder = findViewById(R.id.rlSetting);
		// Created here but committed only on the first onResume, through showSettingsTab.
		settingsFragment = new ProfileTabsFragment();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case -11: {

				int grantResult = grantResults[0];

			}
			break;

			case 173: {
				// The length check covers a canceled request, where Android delivers empty result
				// arrays.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					BottomBarManager.showCreatorOptions();
				}
			}
			break;


		}
	}

	@Override
	protected void onResume() {
		BottomBarManager.setActivity(activity, R.id.profile_page);
		// Runs on each resume, so coming back to the screen selects tab 0 again.
		showDefaultSettingsTab();
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Refreshes the bottom bar's notification dot each time the screen starts.
		BottomBarManager.refreshNotificationDot();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			boolean networkRequested = AppUtils.isNetworkRequested;

			// Sets up the bottom bar with the profile item each time the window gains focus.
			BottomBarManager.setupBottomBar(activity,R.id.profile_page, true);



		}
	}


}
