/*
 * Supplies the search tab fragments to a ViewPager, each created with a title string read from
 * resources.
 */
package com.welderex.search_tabs;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.live.hootout.R;

/**
 * Four search tabs are built eagerly in the constructor. getCount() returns fragments.length and
 * getItem() indexes the array, so positions must be 0 to 3.
 */
public class SearchPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * getItem returns the instances built in the constructor rather than creating new ones on each
     * call.
     */
    Fragment[] fragments = null;

    public SearchPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        // Array order sets tab order: index 0 holds SearchHashtagFragment and index 3 holds
        // SearchEventsFragment.
        fragments = new Fragment[4];
        fragments[0] = SearchHashtagFragment.newInstance(context.getResources().getString(R.string.search_content));
        fragments[1] = SearchUsersFragment.newInstance(context.getResources().getString(R.string.search_users));
        fragments[2] = SearchThumbnailContentFragment.newInstance(context.getResources().getString(R.string.search_content_text));
        fragments[3] = SearchEventsFragment.newInstance(context.getResources().getString(R.string.search_challenges));
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

}
