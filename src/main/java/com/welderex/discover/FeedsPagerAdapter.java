/*
 * Pager adapter that serves a fixed pair of pages, a home feeds fragment then a discover fragment.
 * Each is built once in the constructor with a localized title and returned by position.
 */
package com.welderex.discover;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.live.hootout.R;

import java.lang.ref.WeakReference;

public class FeedsPagerAdapter extends FragmentStatePagerAdapter {
    Fragment[] fragments = null;

    public FeedsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        fragments = new Fragment[2];
        fragments[0] = HomeFeedsFragment.newInstance(context.getResources().getString(R.string.feeds));
        fragments[1] = HomepageDiscoverFragment.newInstance(context.getResources().getString(R.string.discover));
        WeakReference<Context> contextWeakReference = new WeakReference<>(context);
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
