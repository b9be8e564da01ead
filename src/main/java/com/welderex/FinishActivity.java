/*
 * Shows no screen of its own: it closes as soon as it is created and asks for garbage collection
 * when it is destroyed.
 */
package com.welderex;

import android.os.Bundle;

import com.welderex.custom.MyFeedsReplyActivity;

/**
 * Activity that finishes itself within the onCreate() function.
 */
public class FinishActivity extends MyFeedsReplyActivity {
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }
}
