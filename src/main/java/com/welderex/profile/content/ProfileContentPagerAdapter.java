/*
 * Supplies a ViewPager with two fixed pages, another user's content and their liked content. Both
 * fragments receive the same session bundle as their arguments, which replace the bundles set by
 * newInstance.
 */
package com.welderex.profile.content;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ProfileContentPagerAdapter extends FragmentPagerAdapter {
    /**
     * Both fragments are built once per adapter, and getItem returns these same instances.
     */
    Fragment[] pages = new Fragment[] { AnotherUserContentFragment.newInstance("Fragment All Content"), AnotherUserLikedContentFragment.newInstance("Fragment Liked Content")};
    private int currentPosition = -1;

    public ProfileContentPagerAdapter(FragmentManager fm, Bundle sessionBundle) {
        super(fm);

        // The same Bundle object goes to both pages; AnotherUserLikedContentFragment reads the
        // profile id from it in onCreate.
        pages[0].setArguments(sessionBundle);
        pages[1].setArguments(sessionBundle);
    }

    @Override
    public int getCount() {
        return pages.length;
    }


    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // The position is recorded only once the fragment has a view, so a page selected before
        // its view exists is checked again on the next call.
        if (position != currentPosition) {
            Fragment fragment = (Fragment) object;
            ViewPager radialPager = (ViewPager) container;
            if (fragment != null && fragment.getView() != null) {
                currentPosition = position;
            }
        }
    }

    @Override
    public Fragment getItem(int i) {
        // Valid indices are 0 and 1; any other index throws ArrayIndexOutOfBoundsException.
        return pages[i];
    }
}
