/*
 * Background task that saves the sizes chosen through the android.util.Size callback to the
 * "cameraSize" preferences. Whether the front or back keys are used depends on isFrontCamera at
 * the time the task runs. Each value joins height and width with "----", and the main entry also
 * appends the static extraOffset, e.g. 1080----1920----90. The context comes from the handler's
 * weak reference, which onResultReceived must already have set.
 */
package com.welderex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Size;

import com.welderex.utils.AppUtils;
import com.welderex.videotrimmer.utils.TaskRunner;

class SaveAndroidSizeTask extends TaskRunner.BackgroundTask {
    final com.welderex.ui.CameraEventHandler handler;
    final Size cameraSize;
    final Size imageSize;
    final Size previewSize;

    SaveAndroidSizeTask(final CameraEventHandler handler, final String name, long delay, final String tag, final Size size, final Size jpegSize, final Size previewSize) {
        super(name, delay, tag);
        this.handler = handler;
        this.cameraSize = size;
        this.imageSize = jpegSize;
        this.previewSize = previewSize;
    }

    @Override
    public void saveToPrefs() {
        SharedPreferences.Editor edit = AppUtils.resolveContext(handler.contextRef.get()).getSharedPreferences("cameraSize", Context.MODE_PRIVATE).edit();
        if (handler.fragment.isFrontCamera()) {
            edit.putString("cameraFront", this.cameraSize.getHeight() + "----" + this.cameraSize.getWidth() + "----" + CreatorMediaFragment.extraOffset);
            edit.putString("cameraFrontImage", this.imageSize.getHeight() + "----" + this.imageSize.getWidth());
            edit.putString("cameraFrontPrev", this.previewSize.getHeight() + "----" + this.previewSize.getWidth());
        } else {
            edit.putString("cameraBack", this.cameraSize.getHeight() + "----" + this.cameraSize.getWidth() + "----" + CreatorMediaFragment.extraOffset);
            edit.putString("cameraBackImage", this.imageSize.getHeight() + "----" + this.imageSize.getWidth());
            edit.putString("cameraBackPrev", this.previewSize.getHeight() + "----" + this.previewSize.getWidth());
        }
        // commit writes to storage synchronously before returning.
        edit.commit();
    }
}
