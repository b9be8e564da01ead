/*
 * Resolves an opened content link to a screen once the linked post is loaded. handleDeepLink
 * builds it with the decrypted content id and the referrer settings, then calls loadSinglePost.
 * onDataLoaded either opens the item directly in FeedReactionsActivity after queuing a media
 * preload, or hands over to ContentFallbackCallback to load the parent post; a failed or null load
 * lands on MyPostActivity. The splash screen and referrer settings are kept here so PreloadTask
 * and ContentFallbackCallback can reach them.
 */
package com.welderex;

import android.content.Intent;

import com.welderex.api.IxnoRixClient;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.home_page.MyPostActivity;
import com.welderex.videotrimmer.task.TaskRunner;
import com.live.hootout.R;

import com.google.gson.JsonObject;

class ContentLinkCallback extends IxnoRixClient {
    final int targetId;
    final SplashScreen splashScreen;
    final JsonObject refSetting;

    ContentLinkCallback(SplashScreen splashScreen1, String TAG, int mainContentId, JsonObject referrerSettings) {
        super(TAG);
        splashScreen = splashScreen1;
        targetId = mainContentId;
        refSetting = referrerSettings;
    }

    @Override
    protected void hideLoading() {

    }

    @Override
    protected void showLoading() {

    }

    @Override
    public void onError() {
        Intent intent = new Intent(splashScreen.getApplicationContext(), MyPostActivity.class);
        this.splashScreen.launchWithExtras(intent, refSetting);
    }

    @Override
    public void onDataLoaded(Object result) {
        ThumbnailItem thumbnailItem = (ThumbnailItem) result;
        int parentId;
        if (thumbnailItem != null) {
            // Example: for link id 42, an item whose parent id is 42 opens as it is, while an item
            // with parent id 7 makes post 7 load instead, and that view scrolls to 42.
            if (thumbnailItem.getParId() == targetId) {
                PreloadTask job = new PreloadTask(
                        this,
                        "LOADLINKVIDEO",
                        0,
                        "LOADLINKVIDEO",
                        thumbnailItem
                );
                TaskRunner.execute(job);
                String transitonName = splashScreen.getResources().getString(R.string.mainContentView)
                        + thumbnailItem.getEid();
                Intent intent = new Intent(splashScreen, FeedReactionsActivity.class);
                intent.putExtra("notificationThumbDTO", thumbnailItem);
                intent.putExtra("imagePath", "https://cdnobject.service.example/"+thumbnailItem.getContentVersion()+".png?s=480");
                intent.putExtra(splashScreen.getResources().getString(R.string.transitionname),
                        transitonName);
                intent.putExtra("FROM_LINK", true);
                this.splashScreen.launchWithExtras(intent, refSetting);
            } else {
                parentId = thumbnailItem.getParId();

                // TAG comes from IxnoRixClient and is reused for the parent-post load, along with
                // the original link id.
                ContentFallbackCallback callback = new ContentFallbackCallback(this, TAG, targetId);
                callback.loadSinglePost(Integer.toString(parentId));
            }
            return;
        } else {
            Intent intent = new Intent(splashScreen.getApplicationContext(), MyPostActivity.class);
            this.splashScreen.launchWithExtras(intent, refSetting);
        }
    }
}
