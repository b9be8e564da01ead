package com.welderex;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.live.hootout.R;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.ui.AddFriendFragment;
import com.welderex.ui.ContactsFragment;
import com.welderex.ui.FriendListFragment;

/**
 * The friends screen, opened from the profile settings ("find friends"), from another user's
 * profile and from the friend list (request 901). Three tabs: the friends and groups list (groups
 * are created and opened from there), the user search to add a friend, and the phone contacts to
 * invite by SMS. Callers reload their friends and groups when it returns.
 */
public class AddNewFriendActivity extends MyFeedsReplyActivity {

    private static final int[] TAB_TITLES = {R.string.friends, R.string.add_friend, R.string.contacts};

    private static class FriendTabsAdapter extends FragmentPagerAdapter {

        FriendTabsAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new FriendListFragment();
                case 1:
                    return new AddFriendFragment();
                default:
                    return new ContactsFragment();
            }
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_friend);

        TextView backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        ViewPager viewPager = findViewById(R.id.vp_viewpager);
        viewPager.setAdapter(new FriendTabsAdapter(getSupportFragmentManager()));
        TabLayout tabLayout = findViewById(R.id.tablayout_options);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < TAB_TITLES.length; i++) {
            tabLayout.getTabAt(i).setText(TAB_TITLES[i]);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
