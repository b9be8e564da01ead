/*
 * Runs on the UI thread after the android.util.Size output callback and tells the capture mode, if
 * one is set, whether the front camera is active.
 */
package com.welderex.ui;

class NotifyAndroidSizeReadyRunnable implements Runnable {
    final com.welderex.ui.CameraEventHandler handler;

    NotifyAndroidSizeReadyRunnable(final com.welderex.ui.CameraEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (handler.fragment.captureMode != null) {
            handler.fragment.captureMode.onCameraReady(handler.fragment.isFrontCamera());
        }
    }
}
