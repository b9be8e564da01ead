/*
 * Runs on the UI thread after the Camera.Size output callback and tells the capture mode, if one
 * is set, whether the front camera is active.
 */
package com.welderex.ui;

class NotifyCameraSizeReadyRunnable implements Runnable {
    final com.welderex.ui.CameraEventHandler handler;

    NotifyCameraSizeReadyRunnable(final com.welderex.ui.CameraEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        if (handler.fragment.captureMode != null) {
            handler.fragment.captureMode.onCameraReady(handler.fragment.isFrontCamera());
        }
    }
}
