/*
 * Screen that shows another user's content in two tabs, posts and likes, backed by
 * ProfileContentPagerAdapter. onCreate reads the profile id and user name from the launching
 * intent and hands the id to the adapter in a Bundle. It then links the TabLayout to the ViewPager
 * and replaces each tab's view with an inflated custom_tab, whose label TabColorListener recolors
 * on selection. Tab 0 is selected last, so its label starts in welderex_red.
 */
package com.welderex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.profile.content.ProfileContentPagerAdapter;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

public class AnotherUserProfileContentActivity extends MyFeedsReplyActivity
		implements View.OnClickListener {
	/**
	 * Stays -1 when there are no extras or when the activity is recreated from saved state, since
	 * only a first creation reads the intent; the value is passed to the adapter either way.
	 */
	Integer profileId = -1;
	private TextView userNameView;

	private TextView backButton;
	private ViewPager viewPager;
	private TabLayout tabLayout;
	/**
	 * Parallel arrays indexed by tab position. setupTabs reads index i for every tab, so each
	 * array needs at least as many entries as the adapter has pages.
	 */
	private int[] tabIcons = { R.string.icon_all_content, R.string.icon_heart };
	private int[] tabTitles = { R.string.posts, R.string.likes };
	private MyFeedsReplyActivity activityContext;

	/**
	 * Colors the label of each custom tab view. onTabSelected and onTabReselected use welderex_red, onTabUnselected uses gray_divider.
	 * Requires the tvIconText view installed by setupTabs.
	 */
	private class TabColorListener implements TabLayout.OnTabSelectedListener {

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			TextView textView = (TextView) tab.getCustomView()
					.findViewById(R.id.tvIconText);
			textView.setTextColor(androidx.core.content.ContextCompat.getColor(
					AnotherUserProfileContentActivity.this.activityContext,
					R.color.welderex_red));

		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			TextView textView = (TextView) tab.getCustomView()
					.findViewById(R.id.tvIconText);
			textView.setTextColor(androidx.core.content.ContextCompat.getColor(
					AnotherUserProfileContentActivity.this.activityContext,
					R.color.gray_divider));
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			TextView textView = (TextView) tab.getCustomView()
					.findViewById(R.id.tvIconText);
			textView.setTextColor(androidx.core.content.ContextCompat.getColor(
					AnotherUserProfileContentActivity.this.activityContext,
					R.color.welderex_red));
		}
	}

	/**
	 * Marks the custom view selected as well as selecting the tab; a tab without a custom view is
	 * only selected. The position must be a valid tab index, because getTabAt returns null
	 * otherwise.
	 */
	private void selectTab(int postion) {
		TabLayout.Tab tab = tabLayout.getTabAt(postion);
		View tabView = tab.getCustomView();
		if (tabView != null) {
			tabView.setSelected(true);
		}
		tab.select();
	}

	/**
	 * Must run after setupWithViewPager, which creates one tab per adapter page. Each label joins
	 * an icon string and a title; for example, tab 1 gets icon_heart, a space, then likes.
	 */
	private void setupTabs() {
		LayoutInflater inflater = LayoutInflater
				.from(AnotherUserProfileContentActivity.this);
		for (int i = 0; i < tabLayout.getTabCount(); i++) {

			RelativeLayout tabView = (RelativeLayout) inflater.inflate(
					R.layout.custom_tab, null);
			TextView tabIconText = (TextView) tabView
					.findViewById(R.id.tvIconText);
			tabIconText.setText(getResources().getString(tabIcons[i]) + " "
					+ getResources().getString(tabTitles[i]));
			tabLayout.getTabAt(i).setCustomView(tabView);
		}

	}

	/**
	 * The back button closes the screen with a slide-down exit animation; any other id is handled
	 * only by the base class.
	 */
	public void onClick(View view) {
		super.onClick(view);
		if (view.getId() == R.id.btn_back) {
			finish();
			activityContext.overridePendingTransition(R.anim.nothing,
					R.anim.slide_out_down);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_another_user_profile_content);
		userNameView = (TextView) findViewById(R.id.tv_user_name);
		String userName = "";
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// Bundle.getInt returns 0, not -1, when the key is missing from non-null extras.
				profileId = extras.getInt("TAG_ANOTHER_USER_PROFILE_ID");
				userName = extras.getString("TAG_ANONTHER_USER_NAME", "");
				WelderexHelper.identity(userName);
				// The heading reads the name, the apostrophe_s string, a space, then content_name;
				// it is left unset when there are no extras or on recreation.
				userNameView.setText(userName
						+ getResources().getString(R.string.apostrophe_s) + " "
						+ getResources().getString(R.string.content_name));
			} else {
				profileId = Integer.valueOf("-1");
			}
		}
		// TabColorListener needs this for ContextCompat.getColor, and onClick needs it for the
		// exit animation; it is set before any tab callback can fire.
		activityContext = this;
		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		Bundle bundle = new Bundle();
		bundle.putInt("TAG_ANOTHER_USER_PROFILE_ID", profileId);
		ProfileContentPagerAdapter adapter = new ProfileContentPagerAdapter(
				getSupportFragmentManager(), bundle);
		RelativeLayout rlTabLayout = (RelativeLayout) findViewById(R.id.rl_tablayout);
		tabLayout = (TabLayout) findViewById(R.id.tablayout_options);
		viewPager = (ViewPager) findViewById(R.id.vp_viewpager);
		viewPager.setAdapter(adapter);
		tabLayout.setupWithViewPager(viewPager);
		setupTabs();
		tabLayout.addOnTabSelectedListener(new TabColorListener());
		viewPager.setCurrentItem(0);
		selectTab(0);
	}

}
