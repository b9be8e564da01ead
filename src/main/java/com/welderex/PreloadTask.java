/*
 * Background job that ContentLinkCallback queues on TaskRunner just before launching
 * FeedReactionsActivity, downloading the linked item's media through CdnAssetLoader with the
 * callback's splash screen as the context argument.
 */
package com.welderex;

import com.welderex.convert.CdnAssetLoader;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.videotrimmer.task.TaskRunner;

class PreloadTask extends TaskRunner.BackgroundTask {
    final ThumbnailItem thumbnailItem;
    final ContentLinkCallback link;

    PreloadTask(ContentLinkCallback callback, String id, long delay, String serial, ThumbnailItem thumbnailItem) {
        super(id, delay, serial);
        link = callback;
        this.thumbnailItem = thumbnailItem;
    }

    @Override
    public void run() {
        CdnAssetLoader cdnAssetLoader = new CdnAssetLoader();
        cdnAssetLoader.downloadMedia(thumbnailItem,
                this.link.splashScreen, null, null);
    }
}
