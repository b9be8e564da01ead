/*
 * Background task that saves Camera.Size selections to the "cameraSize" preferences under front or
 * back keys, picked by isFrontCamera when the task runs. Each entry is height, then width, joined
 * by "----", using the public fields of Camera.Size. The main entry also appends
 * CreatorMediaFragment.extraOffset as it stands at run time, e.g. 720----1280----0. The context is
 * resolved from the handler's weak reference, so onResultReceived must have run first.
 */
package com.welderex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.welderex.utils.AppUtils;
import com.welderex.videotrimmer.utils.TaskRunner;

class SaveCameraSizeTask extends TaskRunner.BackgroundTask {
    final com.welderex.ui.CameraEventHandler handler;
    final Camera.Size cameraSize;
    final Camera.Size imageSize;
    final Camera.Size previewSize;

    SaveCameraSizeTask(final com.welderex.ui.CameraEventHandler handler, String name, long delay, String tag, Camera.Size size, Camera.Size jpegSize, Camera.Size previewSize) {
        super(name, delay, tag);
        this.handler = handler;
        this.cameraSize = size;
        this.imageSize = jpegSize;
        this.previewSize = previewSize;
    }

    @Override
    public void saveToPrefs() {
        SharedPreferences.Editor editor = AppUtils.resolveContext(handler.contextRef.get()).getSharedPreferences("cameraSize", Context.MODE_PRIVATE).edit();
        if (handler.fragment.isFrontCamera()) {
            editor.putString("cameraFront", this.cameraSize.height + "----" + this.cameraSize.width + "----" + CreatorMediaFragment.extraOffset);
            editor.putString("cameraFrontImage", this.imageSize.height + "----" + this.imageSize.width);
            editor.putString("cameraFrontPrev", this.previewSize.height + "----" + this.previewSize.width);
        } else {
            editor.putString("cameraBack", this.cameraSize.height + "----" + this.cameraSize.width + "----" + CreatorMediaFragment.extraOffset);
            editor.putString("cameraBackImage", this.imageSize.height + "----" + this.imageSize.width);
            editor.putString("cameraBackPrev", this.previewSize.height + "----" + this.previewSize.width);
        }
        // commit blocks until the values are written.
        editor.commit();
    }
}
