/*
 * Connects ProgressCountdownTimer to a CameraRecordFragment. Each tick copies the elapsed time
 * into the fragment, sets the bar and the mm:ss display, and enables the stop button once the take
 * passes 1300 ms. Finishing pauses the take, blocks further segments and posts
 * ResetRecordingRunnable.
 */
package com.welderex.ui;

import android.view.View;

import com.welderex.CreatorActivity;

class RecordCountdownTimer extends CameraRecordFragment.ProgressCountdownTimer {

    final CameraRecordFragment fragment;

    RecordCountdownTimer(final CameraRecordFragment fragment, final long totalTime, final long tickInterval) {
        // ProgressCountdownTimer is an inner class of the fragment, so its constructor needs this
        // qualified super call.
        fragment.super(totalTime, tickInterval);

        this.fragment = fragment;
    }

    @Override
    public void onTick(long elapsedMs) {
        fragment.setElapsedMs(elapsedMs);
        // True only for ticks at 10 ms elapsed or less, so every later tick clears the stop flag.
        fragment.stopRequested = (elapsedMs <= 10);

        long elapsedMs1 = fragment.getElapsedMs();

        CreatorActivity.cameraController.loadEvents().setProgressValue((int)elapsedMs1);
        if(!fragment.durationReached & elapsedMs1 > 1300) {
            fragment.durationReached = true;

            fragment.setRecordEnabled(fragment.durationReached);
        }

        fragment.timeDisplay.setVisibility(View.VISIBLE);
        fragment.updateTimeDisplay(elapsedMs);
    }

    @Override
    public void onFinish() {
        fragment.pauseRecording();

        fragment.stopRequested=true;

        CreatorActivity.cameraController.loadEvents().runOnUiThread(new ResetRecordingRunnable(this));
    }

    @Override
    public void onProgress(final long elapsedMs) {
        fragment.setElapsedMs(elapsedMs);

        if(fragment.cameraController.getOverlay() != null){
            fragment.cameraController.getOverlay().seekToPosition((int) (elapsedMs * 0.025), true);
        }
    }
}
