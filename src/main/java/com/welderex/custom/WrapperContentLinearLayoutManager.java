/*
 * A LinearLayoutManager whose layout pass catches IndexOutOfBoundsException from RecyclerView,
 * logs it and returns instead of letting it propagate and crash.
 */
package com.welderex.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welderex.utils.AppLog;

public class WrapperContentLinearLayoutManager extends LinearLayoutManager {
    public WrapperContentLinearLayoutManager(Context context) {
       super(context);
    }

    public WrapperContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
       super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try{
            // All layout work is delegated to the parent. Only the exception handling differs.
            super.onLayoutChildren(recycler, state);
        }
        catch (IndexOutOfBoundsException e){
            AppLog.verbose("probe", "meet a IOOBE in RecyclerView");
        }
    }
}
