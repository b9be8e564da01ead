/*
 * On the UI thread, sets the launcher's dialog maximum to twice the stored total length, so a
 * finished download fills half the bar.
 */
package com.welderex;

class ProgressMaxRunnable implements Runnable {

    final ImageDownloadListener listener;

    ProgressMaxRunnable(ImageDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.launcher.progressDialog != null && !this.listener.launcher.paused) {
            this.listener.launcher.progressDialog.setMax(this.listener.progressMax * 2);
        }
    }
}
