/*
 * Sets the creator activity's progress to the fragment's maxDurationMs and then calls
 * finishOnUi(false) on it, in that order.
 */
package com.welderex.ui;

import com.welderex.CreatorActivity;

class CreatorRefreshTask implements Runnable {
    final CameraRecordFragment fragment;
    final CreatorActivity activity;

    CreatorRefreshTask(CameraRecordFragment fragment, CreatorActivity creatorActivity) {
        this.fragment = fragment;
        this.activity = creatorActivity;
    }

    @Override
    public void run() {
        this.activity.setProgressValue(this.fragment.maxDurationMs);
        fragment.finishOnUi(false);
    }
}
