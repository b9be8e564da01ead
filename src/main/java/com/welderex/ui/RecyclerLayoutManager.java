package com.welderex.ui;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public class RecyclerLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public RecyclerLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * With scrollEnabled false, both a() and b() return false and the superclass is never
     * consulted.
     */
    @Override
    public boolean a() {
        return scrollEnabled && super.a();
    }

    @Override
    public boolean b() {
        return scrollEnabled && super.b();
    }
}
