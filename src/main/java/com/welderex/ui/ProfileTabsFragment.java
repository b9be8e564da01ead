/*
 * Shows a profile screen: sliding tabs over a two-page ViewPager, a toolbar whose center title
 * button goes back, and a separate close control. onCreateView builds all of this once and keeps
 * rootView. It reads an optional "position" argument, places the profile fragment in a detail
 * holder, wires the tabs, moves to the requested page and then builds the toolbar. Each page is a
 * fresh RelativeLayout with a generated ID that receives a child fragment. Other code checks and
 * closes parts of the profile fragment through delegating methods, which do nothing until that
 * fragment exists.
 */
package com.welderex.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welderex.ProfileActivity;
import com.welderex.custom.SlidingTabLayout;
import com.welderex.custom.TimerFragment;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

public class ProfileTabsFragment extends TimerFragment {

	View rootView;
	ViewPager viewPager;
	ProfileActivity profileActivity;
	StubFragment settingsFragment;
	NotificationFragment notificationFragment;
	AboutFragment aboutFragment;
	/**
	 * Is created once and shared: setupProfileFragment places it in the detail holder, and page 0
	 * tries to place the same instance.
	 */
	private ProfileSettingsFragment profileFragment;
	/**
	 * Holds the page to open on, set from the "position" argument or by selectTab.
	 */
	private int currentPosition = 0;
	Button titleButton;
	SlidingTabLayout tabLayout;
	
	/**
	 * Builds each page as a plain view and fills it with a child fragment. The view that
	 * instantiateItem returns is also the page's key.
	 */
	class TabPagerAdapter extends PagerAdapter{
		FragmentManager fragmentManager;
		Resources resources;
		public TabPagerAdapter(){
			// Needs profileActivity before construction; onCreateView assigns it before setupTabs
			// builds this adapter.
			resources = profileActivity.getResources();
		}
		
		@Override
	    public boolean isViewFromObject(View view, Object o) {
	        // Compares by identity, which matches because instantiateItem returns the page layout
	        // itself as the key.
	        return view == o;
	    }

	    @Override
	    public int getCount() {
	        // Makes the pager request only pages 0 and 1.
	        return 2;
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	        // Takes titles from string resources; positions without a case get null.
	        String title = null;
	        switch (position){
	            case 0:
	                title = resources.getString(R.string.icon_profile);
	                break;
	            case 1:
	                title = resources.getString(R.string.icon_about);
	                break;
	            case 2:
	                break;
	            case 3:
	                break;
	            case 4:
	                title = "Notification";
	                break;
	        }
	        return title;
	    }

	    /**
	     * Keeps pages after they leave the screen. With two pages and the pager's default
	     * offscreen limit of one, both stay alive anyway.
	     */
	    @Override public void destroyItem(ViewGroup container, int position, Object object) {}
	    @Override
	    public Object instantiateItem(ViewGroup container, int position) {
	        // Is a page container that shadows the SlidingTabLayout field of the same name.
	        RelativeLayout tabLayout;
	        FragmentTransaction transaction;

	        if (fragmentManager == null) {
	            fragmentManager = getChildFragmentManager();
	        }
	        // Adds an empty full-size layout with a generated ID in each fragment branch and
	        // creates the fragment once. If the fragment is already attached, the branch returns
	        // without a transaction; otherwise the fragment replaces the layout's content.
	        if(position == 0){
				tabLayout = new RelativeLayout(profileActivity);
				tabLayout.setId(WelderexHelper.newViewId());
				container.addView(tabLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				if(profileFragment == null){
					profileFragment = new ProfileSettingsFragment();
				}
				// Leaves page 0 as an empty layout if setupProfileFragment has already attached
				// this instance, because one fragment cannot be added twice.
				if(profileFragment.isAdded())
					return tabLayout;
				transaction = fragmentManager.beginTransaction();
				transaction.replace(tabLayout.getId(), profileFragment);

			}else if(position == 1){
				tabLayout = new RelativeLayout(profileActivity);
				tabLayout.setId(WelderexHelper.newViewId());
				container.addView(tabLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				if(aboutFragment == null){
					aboutFragment = new AboutFragment();
				}
				if(aboutFragment.isAdded())
					return tabLayout;
				transaction = fragmentManager.beginTransaction();
				transaction.replace(tabLayout.getId(), aboutFragment);
			}else if(position == 4){
	        	tabLayout = new RelativeLayout(profileActivity);
	        	tabLayout.setId(WelderexHelper.newViewId());
	            container.addView(tabLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	            if(notificationFragment == null){
					notificationFragment = new NotificationFragment();
				}
				if(notificationFragment.isAdded())
					return tabLayout;
				transaction = fragmentManager.beginTransaction();
				transaction.replace(tabLayout.getId(), notificationFragment);
	        }else {
	        	tabLayout = new RelativeLayout(profileActivity);
	        	tabLayout.setId(WelderexHelper.newViewId());
	            container.addView(tabLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				TextView workInProgress = new TextView(profileActivity);
				workInProgress.setText(getResources().getString(R.string.work_in_progress));
				tabLayout.addView(workInProgress);
				workInProgress.setTextColor(profileActivity.getResources().getColor(R.color.blue_sky));
				workInProgress.setTextSize(60);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
						(RelativeLayout.LayoutParams.WRAP_CONTENT,
								RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				workInProgress.setLayoutParams(params);
				return tabLayout;
	        }
			// Executes pending transactions right after the commit so the fragment is attached
			// before the page is laid out. This also runs any other pending child transactions.
			transaction.commit();
			fragmentManager.executePendingTransactions();
			return tabLayout;
	        
	    }
	}

	private void setupTabs(View view)
    {
        // Keeps the title button in step with page changes through the listener on the tab layout.
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs_setting);
        tabLayout.setTAB_VIEW_TEXT_SIZE_SP(18);
        tabLayout.setDistributeEvenly(true);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new TabPagerAdapter());
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
        

        //tab indicator color
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position)
            {
                return profileActivity.getResources().getColor(R.color.blue_sky);
            }
        });
    }

    /**
     * Maps a page to a literal title. Positions without one leave the button's text empty.
     */
    private void updateTitle(int pos)
    {

        String title = "";
        switch(pos){
            case 0:
                title = "My Profile";
                break;
            case 1:
                title = "About";
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                title = "Notification";
                break;
        }

        // Needs titleButton, which setupActionBar assigns.
        titleButton.setText(title);
    }

    /**
     * Places profileFragment in the detail holder under a tag and adds the transaction to the back
     * stack, so a back press pops it. The commit runs later, not at once.
     */
    private void setupProfileFragment(View view)
    {
        //put profileFragment into the holder, tagged "TAG_FRAGMENT_PROFILE_CONTENT"
        if(profileFragment == null){
			profileFragment = new ProfileSettingsFragment();
		}
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.profile_detail_holder, profileFragment, "TAG_FRAGMENT_PROFILE_CONTENT");
        transaction.addToBackStack("TAG_FRAGMENT_PROFILE_CONTENT");
        transaction.commit();
    }

	/**
	 * Hides the left button and keeps the right one's space with INVISIBLE. The title becomes a
	 * Close button whose clicks reach onClick. The side buttons come from the given view, the
	 * title from rootView.
	 */
	private void setupActionBar(View view)
	{
		Button leftButton = (Button) view.findViewById(R.id.action_back);
		leftButton.setVisibility(View.GONE);
		Button rightButton = (Button) view.findViewById(R.id.action_right);
		rightButton.setVisibility(View.INVISIBLE);
		//we put it right there at the center of left and right button
		titleButton = (Button) rootView.findViewById(R.id.action_title);
		titleButton.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		titleButton.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleButton.getLayoutParams();
		// Drops bottom alignment and centers the title vertically, with no translation or padding,
		// so it sits mid-bar.
		params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		titleButton.setLayoutParams(params);
		titleButton.setTranslationY(0);
		titleButton.setVisibility(View.VISIBLE);
		titleButton.setText(getResources().getString(R.string.close));
		titleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,20f);
		titleButton.setPadding(0,0,0,0);
		titleButton.setBackgroundColor(Color.TRANSPARENT);
		titleButton.setOnClickListener(this);
	}

	/**
	 * Moves the pager only if it exists and shows a different page. Before the view is built, only
	 * the field changes.
	 */
	public void selectTab(int position) {
		this.currentPosition = position;
		if(viewPager != null && viewPager.getCurrentItem()  !=  position){
			viewPager.setCurrentItem(position);
		}
		
	}
	
	/**
	 * Forwards to the profile fragment; this and the next two methods do nothing while it is null.
	 */
	public void closeSubPage(){
		if(profileFragment != null)
			profileFragment.hideFollowList();
	}
	
	public void closeInnerPage(){
		if(profileFragment != null)
			profileFragment.closeHashtags();
	}
	
	public void closePanel(){
		if(profileFragment != null)
			profileFragment.hideAdditionOptions();
	}
	
	public StubFragment getPrimaryTab() {
		return settingsFragment;
	}

	/** No second tab of this kind is hosted. */
	public StubFragment getSecondaryTab() {
		return null;
	}
	
	public ProfileSettingsFragment getProfileFragment(){
		return profileFragment;
	}
	
	/**
	 * Reports false while the profile fragment does not exist; so do the next two checks.
	 */
	public boolean isSubPageOpen(){
		return profileFragment != null ? profileFragment.isFollowListVisible() : false;
	}
	
	public boolean isInnerPageOpen(){
		return profileFragment != null ? profileFragment.isHashtagsVisible() : false;
	}
	
	public boolean isPanelOpen(){
		return profileFragment != null ? profileFragment.isAdditionOptionsShown() : false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Moves to page 2 on request code 150. The pager clamps an index past its last page, so it
		// shows page 1.
		if(150 == requestCode){
			viewPager.setCurrentItem(2);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		// Sends title, back and close clicks to the activity's back handling. The right button
		// shares an app invite, passing null as the first argument.
		super.onClick(v);
		switch (v.getId()) {
		
		case R.id.action_back:
		case R.id.action_title:
		case R.id.close_profile:
			profileActivity.onBackPressed();
			break;
		case R.id.action_right:
			WelderexHelper.shareAppInvite(null, profileActivity);
			
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates and wires the view only once; later calls return the cached rootView.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.setting_tab, container,
					false);
			profileActivity = (ProfileActivity) getActivity();
			//check if any data was sent into this fragment container.
			Bundle inputData = getArguments();
			//container fragment was asked to open on a specific tab.. update currentTab accordingly.
			if (inputData != null){
				// Gets 0 from getInt when the key is absent.
				currentPosition = inputData.getInt("position");
			}

			//place the profile content fragment, then set up the tabs
	        setupProfileFragment(rootView);
	        setupTabs(rootView);

			//check if this fragment container was opened at a specific position other than 0 : move content
			//profileFragment position : #0
			//aboutFragment position : #1
			//notificationFragment position : #4
			if (currentPosition != 0)
				viewPager.setCurrentItem(currentPosition);
			
			RelativeLayout toolBarLayout =  (RelativeLayout) rootView.findViewById(R.id.rlsetting_awesome_toolbar);
	        View awesomeToolBar = inflater.inflate(R.layout.action_bar, toolBarLayout, false);
	        toolBarLayout.addView(awesomeToolBar);
	        // Consumes every touch on the toolbar holder, so nothing beneath it reacts.
	        toolBarLayout.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
	        setupActionBar(awesomeToolBar);
			View closeProfile = rootView.findViewById(R.id.close_profile);
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) closeProfile.getLayoutParams();
			if(params == null){
				params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			// Sets the bottom margin to the first value from getNavigationBarSize plus 15 pixels;
			// for example, 48 gives 63. Layout params are created first if missing.
			params.setMargins(0, 0, 0,WelderexHelper.getNavigationBarSize(profileActivity)[0]+15);
			closeProfile.setLayoutParams(params);
			closeProfile.setOnClickListener(this);
		}
		return rootView;
	}

	/**
	 * Only calls the parent, as does onResume.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
