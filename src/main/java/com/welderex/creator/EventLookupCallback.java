/*
 * Handles the result of the getFriendship lookup started by CreatorCanvasFragment for a direct
 * one-to-one post. If the response holds at least one item, the first item's channel id is passed
 * to prepareAndStartVideo; if the list is null or empty, a ResolvedIdCallback asks
 * createOrDeleteChannel for this id and continues from there. A null response ends the flow
 * silently, and errors and loading states are ignored.
 */
package com.welderex.creator;

import android.os.Bundle;

import com.welderex.api.SocialApi;
import com.welderex.utils.PostingHelper;

import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import java.util.List;

class EventLookupCallback extends SocialApi {
    final CreatorCanvasFragment fragment;
    final PostingHelper helper;
    final Bundle bundle;
    final Long eventId;

    EventLookupCallback(CreatorCanvasFragment fragment, String tag, PostingHelper helper, Bundle bundle, Long eventId) {
        super(tag);
        this.fragment = fragment;
        this.helper = helper;
        this.bundle = bundle;
        this.eventId = eventId;
    }

    @Override
    public void onError() {
        // no-op
    }

    @Override
    protected void showLoading() {
        // no-op
    }

    @Override
    protected void hideLoading() {
        // no-op
    }
    @Override
    public void onDataLoaded(Object obj) {
        ThumbnailResponse response = (ThumbnailResponse) obj;
        if (response != null) {
            List<ThumbnailItem> data = response.getThumbnailContainer();
            if (data != null && data.size() > 0) {
                ThumbnailItem item = data.get(0);
                String channelId = "" + item.getChannelId();
                fragment.prepareAndStartVideo(helper, bundle, channelId);
            } else {
                ResolvedIdCallback callback = new ResolvedIdCallback(this, requestTag);
                // The same request tag is reused, and eventId is sent as a string.
                callback.createOrDeleteChannel("" + String.valueOf(eventId), null, true);
            }
        }
    }
}
