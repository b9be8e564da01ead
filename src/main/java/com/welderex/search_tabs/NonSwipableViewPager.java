package com.welderex.search_tabs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipableViewPager extends ViewPager {
    private boolean swipeable = false;

    public NonSwipableViewPager(Context context) {
        super(context);
    }

    public NonSwipableViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Touch passes to ViewPager only while swipeable is false, its default; once set true, both
     * methods return false.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return !swipeable && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !swipeable && super.onTouchEvent(ev);
    }

    /**
     * Takes effect on the next touch event.
     */
    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }
}
