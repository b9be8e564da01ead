/*
 * Run on the UI thread when the timer finishes. It fills the bar to maxDurationMs and closes the
 * last segment through finishOnUi(false).
 */
package com.welderex.ui;

import com.welderex.CreatorActivity;

class ResetRecordingRunnable implements Runnable {

    final RecordCountdownTimer timer;

    ResetRecordingRunnable(RecordCountdownTimer timer){
        this.timer = timer;
    }

    @Override
    public void run() {
        CreatorActivity.cameraController.loadEvents().setProgressValue(timer.fragment.maxDurationMs);
        timer.fragment.finishOnUi(false);
    }
}
