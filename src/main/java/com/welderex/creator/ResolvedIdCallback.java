/*
 * Handles the createOrDeleteChannel reply requested by EventLookupCallback: on success, a
 * non-empty message is taken as the channel id and passed back to the lookup's fragment through
 * prepareAndStartVideo with the lookup's helper and bundle. Failures, empty messages and errors
 * end the flow without a post.
 */
package com.welderex.creator;

import android.text.TextUtils;

import com.welderex.api.SocialApi;

import app.api.response.ApiResponse;

class ResolvedIdCallback extends SocialApi {
    final EventLookupCallback lookup;

    ResolvedIdCallback(EventLookupCallback lookup, String tag) {
        super(tag);
        this.lookup = lookup;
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
        ApiResponse apiResponse = (ApiResponse) obj;
        if (apiResponse.getSuccess()) {
            String channelIdResponse = apiResponse.getMsg();
            if (!TextUtils.isEmpty(channelIdResponse)) {
                lookup.fragment.prepareAndStartVideo(lookup.helper, lookup.bundle, channelIdResponse);
            }
        }
    }
}
