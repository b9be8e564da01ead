/*
 * Relays image download progress to a ReactionMediaLauncher: progress values go straight to its
 * updateProgress, while the total length is stored here and pushed to the UI thread through a
 * ProgressMaxRunnable.
 */
package com.welderex;

import com.welderex.database.AppDatabase;
import com.welderex.utils.FileDownloader;

class ImageDownloadListener extends FileDownloader {

    final ReactionMediaLauncher launcher;
    int progressMax = 0;

    ImageDownloadListener(ReactionMediaLauncher.ImageDownloadTask task, AppDatabase database,
                          ReactionMediaLauncher activity) {
        super(database);
        this.launcher = activity;
    }

    @Override
    public void onProgress(int progress) {
        this.launcher.updateProgress(progress);
    }

    @Override
    public void onTotalLength(int progressMax) {
        this.progressMax = progressMax;
        // No dialog update happens without a host activity, without a positive length, or while
        // paused.
        if (this.launcher.hostActivity == null || this.progressMax <= 0 || this.launcher.paused) {
            return;
        }
        this.launcher.hostActivity.runOnUiThread( new ProgressMaxRunnable(this));
    }
}
