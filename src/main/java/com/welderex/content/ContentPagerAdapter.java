/*
 * Gives a view pager two fixed pages, all content and then liked content, using fragments created
 * once with the adapter and returned by position.
 */
package com.welderex.content;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class ContentPagerAdapter extends FragmentStatePagerAdapter {

    Fragment[] fragments = {
            ContentFragment.newInstance("Fragment All Content"),
            LikedContentFragment.newInstance("Fragment Liked Content")
    };

    public ContentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments[i];
    }

    /**
     * Left empty, so saved pager state is not applied and the array's fragments stay in use.
     */
    @Override
    public void restoreState(Parcelable parcelable, ClassLoader classLoader) {
    }
}
