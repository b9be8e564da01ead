package com.welderex.content;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m_2;
import androidx.fragment.app.t;

/**
 * Two fixed pages: all content at index 0, liked content at index 1.
 */
public class ContentPagerAdapter extends t {

    Fragment[] fragments = {
            ContentFragment.newInstance("Fragment All Content"),
            LikedContentFragment.newInstance("Fragment Liked Content")
    };

    public ContentPagerAdapter(m_2 fm) {
        super(fm);
    }

    @Override
    public int a() {
        return fragments.length;
    }

    /**
     * An index outside 0..1 throws.
     */
    @Override
    public Fragment c(int i) {
        return fragments[i];
    }

    /**
     * Overridden with an empty body, so the inherited version never runs.
     */
    @Override
    public void a(Parcelable parcelable, ClassLoader classLoader) {
    }
}
