package com.welderex.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class RecyclerLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public RecyclerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * With scrollEnabled false, both canScrollHorizontally() and canScrollVertically() return false and the superclass is never
     * consulted.
     */
    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }
}
