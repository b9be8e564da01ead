package com.welderex;

import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.upload.UploadListener;

/**
 * Tracks one processing run for owner and reports the outcome to callback.
 */
class FfmpegProgressListener implements FFmpegExecuteResponseHandler {
    final ReactionMediaLauncher owner;
    final UploadListener callback;
    final String outputPath;
    final float duration;
    final int scale;

    // Set by the FFmpeg callbacks and checked once processing finishes
    boolean succeeded;

    FfmpegProgressListener(ReactionMediaLauncher owner, UploadListener callback, String outputPath, float duration, int scale) {
        this.owner = owner;
        this.callback = callback;
        this.outputPath = outputPath;
        this.duration = duration;
        this.scale = scale;
        // Starts cleared. It is set in onSuccess and cleared again in onFailure.
        this.succeeded = false;
    }

    @Override
    public void onStart() {
        // Empty
    }

    @Override
    public void onSuccess(String s) {
        this.succeeded = true;
    }

    @Override
    public void onFinish() {
        if (succeeded) {
            this.callback.onUploadSuccess(outputPath);
        } else {
            this.callback.onUploadFailed();
        }
    }

    /**
     * For example, a parsed 30 becomes 80 and is shown, while a parsed 0 becomes 50 and is
     * dropped. Nothing is shown while the owner is paused or has no progress dialog.
     */
    @Override
    public void onProgress(String message) {
        AppLog.verbose("FFMPEGPROGRESS", this.duration + "\n" + message);
        if (!this.owner.paused){
            // Progress reported here starts above 50
            int progress =
                    WelderexHelper.parseProgress(message, this.duration * this.scale) + 50;
            if (progress > 50 && this.owner.progressDialog != null) {
                owner.updateProgress(progress);
            }
        }
    }

    /**
     * Resets owner.state to -1 and clears succeeded, so an earlier onSuccess no longer counts.
     */
    @Override
    public void onFailure(String message) {

        // Set state to waiting or doing nothing...
        this.owner.state = -1;
        this.succeeded = false;
    }
}
