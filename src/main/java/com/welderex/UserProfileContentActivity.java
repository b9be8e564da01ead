/*
 * Shows the user's own content in a tabbed pager with two labelled tabs, posts and likes, in a
 * translucent full-screen window. onCreate wires the back button and the title, attaches
 * ContentPagerAdapter, then replaces each tab's view with a custom label. After that it adds a
 * listener that recolors the selected tab's text and selects the first tab. The back button closes
 * the screen with a slide-down animation.
 */
package com.welderex;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.welderex.content.ContentPagerAdapter;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

public class UserProfileContentActivity extends MyFeedsReplyActivity implements
		View.OnClickListener {

	private MyFeedsReplyActivity activityContext;

	private TabLayout tabLayout;

	private ViewPager viewPager;

	private TextView titleText;

	private TextView backButton;

	private boolean topBarAdjusted = false;

	/**
	 * Read in parallel with contentSubtitles by tab index, so the pager adapter must give at most
	 * two tabs.
	 */
	private int[] contentTitles = { R.string.icon_all_content,
			R.string.icon_heart };

	private int[] contentSubtitles = { R.string.posts, R.string.likes };

	@Override
	public void onClick(View v) {
		// The base activity gets the click first; only the back button is handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			 overridePendingTransition(R.anim.nothing,R.anim.slide_out_down);
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile_content);

		// Replaces the window's attributes: full size, translucent, flags 256
		// (FLAG_LAYOUT_IN_SCREEN); the type 1024 is reset to an application window when it is added.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				1024,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
				PixelFormat.TRANSLUCENT);
		getWindow().setAttributes(params);

		activityContext = UserProfileContentActivity.this;

		backButton = (TextView) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.tv_user_name);

		// Extras are read only on first creation. The title is then always the fixed "my content"
		// string.
		if (savedInstanceState == null) {

			Bundle extras = getIntent().getExtras();

			if (extras != null) {

				extras.getString("TAG_USER_NAME", "");

				titleText.setText(getResources().getString(
						R.string.my_content));

			}
		}

		tabLayout = (TabLayout) findViewById(R.id.tablayout_options);

		viewPager = (ViewPager) findViewById(R.id.vp_viewpager);
		viewPager.setAdapter((new ContentPagerAdapter(
				getSupportFragmentManager())));
		// setupWithViewPager creates the tabs from the adapter, so setupTabs must come after it to
		// find them.
		tabLayout.setupWithViewPager(viewPager);
		setupTabs();
		// Added after setupTabs because every callback reads the custom view's tvIconText.
		tabLayout.addOnTabSelectedListener(new TabColorListener());
		viewPager.setCurrentItem(0);
		// Selecting tab 0 after the listener is attached colors its text red, whether it fires as
		// selected or reselected.
		selectTab(0);

	}

	/**
	 * Gives welderex_red to selected and reselected tabs and gray_divider to unselected ones.
	 */
	private class TabColorListener implements
		TabLayout.OnTabSelectedListener {

		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			((TextView) tab.getCustomView().findViewById(R.id.tvIconText))
					.setTextColor(androidx.core.content.ContextCompat.getColor(
							activityContext, R.color.welderex_red));
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
			((TextView) tab.getCustomView().findViewById(R.id.tvIconText))
					.setTextColor(androidx.core.content.ContextCompat.getColor(
							activityContext, R.color.gray_divider));
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			((TextView) tab.getCustomView().findViewById(R.id.tvIconText))
					.setTextColor(androidx.core.content.ContextCompat.getColor(
							activityContext, R.color.welderex_red));
		}

	}

	private void selectTab(int position) {
		TabLayout.Tab tab = tabLayout.getTabAt(position);
		// Marks the custom view selected as well, so drawables that depend on state match the tab.
		View tabView = tab.getCustomView();
		if (tabView != null) {
			tabView.setSelected(true);
		}
		tab.select();
	}

	private void setupTabs() {

		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			RelativeLayout tabLye = (RelativeLayout) LayoutInflater
					.from(activityContext).inflate(R.layout.custom_tab, null);

			TextView tvIcon = (TextView) tabLye.findViewById(R.id.tvIconText);


			// Each label joins the title and subtitle strings with a space, for example tab 1 as
			// the heart icon string then "likes".
			tvIcon.setText(getResources().getString(contentTitles[i]) + " " + getResources().getString(contentSubtitles[i]));

			tvIcon.setPadding(5, 0, 5, 0);

			tabLayout.getTabAt(i).setCustomView(tabLye);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs at most once per instance, and only while AppUtils.pendingCount is positive. It
		// reapplies the top bar's current margins and then sets topBarAdjusted.
		if (AppUtils.pendingCount > 0 && !topBarAdjusted) {
			final View content = findViewById(R.id.rl_topbar);
			RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) content.getLayoutParams();
			llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin,
					llp.bottomMargin);
			content.setLayoutParams(llp);
			topBarAdjusted = true;
		}
	}

}
