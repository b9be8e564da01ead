/*
 * Opens the parent post of a linked item once that parent has been loaded, asking
 * FeedReactionsActivity to scroll to the linked item. ContentLinkCallback creates it when the
 * loaded item's parent id differs from the link id, then calls loadSinglePost with the parent id.
 * onDataLoaded queues a media preload and launches through the splash screen's launchWithExtras,
 * reusing the referrer settings held by that ContentLinkCallback.
 */
package com.welderex;

import android.content.Intent;

import com.welderex.api.IxnoRixClient;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.home_page.MyPostActivity;
import com.welderex.videotrimmer.task.TaskRunner;
import com.live.hootout.R;

class ContentFallbackCallback extends IxnoRixClient {
    /**
     * Id from the link, sent as SCROLL_TO_REACTION_ID so the opened parent view scrolls to it.
     */
    final int targetId;
    final ContentLinkCallback link;

    ContentFallbackCallback(ContentLinkCallback callback, String TAG, int mainContentId) {
        super(TAG);
        link = callback;
        targetId = mainContentId;
    }

    @Override
    protected void hideLoading() {

    }

    @Override
    protected void showLoading() {

    }

    @Override
    public void onError() {
        // A failed parent load still leaves the splash screen, falling back to MyPostActivity, as
        // a null result does below.
        Intent intent = new Intent(link.splashScreen.getApplicationContext(), MyPostActivity.class);
        link.splashScreen.launchWithExtras(intent, link.refSetting);
    }

    @Override
    public void onDataLoaded(Object result) {
        ThumbnailItem thumbnailItem = (ThumbnailItem) result;
        if (thumbnailItem != null) {
            FallbackPreloadTask job = new FallbackPreloadTask(
                    this,
                    "LOADLINKVIDEO",
                    0,
                    "LOADLINKVIDEO",
                    thumbnailItem
            );
            TaskRunner.execute(job);
            // The transition name is the mainContentView string with the item's eid appended, so
            // eid 15 yields that string followed by 15.
            String transitonName = link.splashScreen.getResources()
                    .getString(R.string.mainContentView)
                    + thumbnailItem.getEid();

            Intent intent = new Intent(link.splashScreen, FeedReactionsActivity.class);
            intent.putExtra("notificationThumbDTO", thumbnailItem);
            intent.putExtra("imagePath", "https://cdnobject.service.example/"+thumbnailItem.getContentVersion()+".png?s=480");

            intent.putExtra(link.splashScreen.getResources().getString(R.string.transitionname),
                    transitonName);
            intent.putExtra("FROM_LINK", true);
            intent.putExtra("SCROLL_TO_REACTION_ID", targetId);
            link.splashScreen.launchWithExtras(intent, link.refSetting);
        } else {
            Intent intent = new Intent(link.splashScreen.getApplicationContext(), MyPostActivity.class);
            link.splashScreen.launchWithExtras(intent, link.refSetting);
        }
    }
}
