/*
 * Supplies a pager with two fixed pages created once in the constructor: index 0 holds this
 * package's NotificationFragment and index 1 the NotificationFragment from com.welderex.ui.
 * getItem hands back the stored instance instead of building a new fragment on each call.
 */
package com.welderex.ui.notification;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class NotificationPagerAdapter extends FragmentStatePagerAdapter {
    private Fragment[] fragments = null;

    public NotificationPagerAdapter(FragmentManager fm) {
        super(fm);

        fragments = new Fragment[2];
        fragments[0] = NotificationFragment.newInstance();
        fragments[1] = com.welderex.ui.NotificationFragment.newInstance();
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
