/*
 * Background job that downloads the media of the parent post opened by ContentFallbackCallback,
 * passing the splash screen, reached through the callback's ContentLinkCallback, as the context
 * argument of CdnAssetLoader.downloadMedia.
 */
package com.welderex;

import com.welderex.convert.CdnAssetLoader;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.videotrimmer.task.TaskRunner;

class FallbackPreloadTask extends TaskRunner.BackgroundTask {
    final ThumbnailItem thumbnailItem;
    final ContentFallbackCallback fallback;

    FallbackPreloadTask(ContentFallbackCallback callback, String id, long delay, String serial, ThumbnailItem thumbnailItem) {
        super(id, delay, serial);
        fallback = callback;
        this.thumbnailItem = thumbnailItem;
    }

    @Override
    public void run() {
        CdnAssetLoader cdnAssetLoader = new CdnAssetLoader();
        cdnAssetLoader.downloadMedia(thumbnailItem,
                fallback.link.splashScreen, null, null);
    }
}
