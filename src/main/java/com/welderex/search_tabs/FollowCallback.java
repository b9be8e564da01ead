/*
 * Handles the reply to a follow toggle started from a search result row. FollowClickListener
 * creates one per click, and ProfileApi2 then calls showLoading, then onDataLoaded or onError. The
 * callback reaches the row views and the owning fragment through the listener's holder and adapter
 * fields. It shows the row's progress bar when the request starts and hides it on either outcome.
 * On success it relabels the row's follow button and toasts a localized message.
 */
package com.welderex.search_tabs;

import android.view.View;

import app.api.response.ApiResponse;

import com.welderex.api.ProfileApi2;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

class FollowCallback extends ProfileApi2 {

    /**
     * Source of the row holder, adapter and display name that the reply handlers update.
     */
    final FollowClickListener listener;

    FollowCallback(FollowClickListener listener, String tag) {
        super(tag);
        this.listener = listener;
    }

    /*************************************************************
     *
     * ProfileApi2 Implementation
     *
     *************************************************************/
    @Override
    protected void showLoading() {
        listener.holder.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideLoading() {
        // Nothing to do
    }

    @Override
    public void onDataLoaded(Object data) {

        listener.holder.progressBar.setVisibility(View.GONE);

        String msg = "";

        ApiResponse resp = (ApiResponse) data;
        if (resp != null) {
            if (resp.getSuccess()) {
                // The flag is raised before the detach check, so it is set even when no label or
                // toast can follow.
                AppUtils.userFollowsChanged = true;

                // The label and toast need the fragment's activity, so they are skipped once the fragment is detached.
                if (!listener.adapter.getOuterFragment().isAdded()) {
                    return;
                }

                msg = resp.getMsg();
                // The label is chosen from the server text, not from a status field. A message
                // starting "You are following" means the user is now followed, and one starting
                // "You unfollowed" means the reverse. Any other success text leaves the label
                // unchanged and shows no toast.
                if (msg.startsWith("You are following")) {
                    // Set text on follow button
                    listener.holder.followButton.setText(listener.adapter.getOuterFragment().getActivity().getResources().getString(R.string.following));
                    msg = listener.adapter.getOuterFragment().getResources().getString(R.string.following) + " " + listener.userName;
                } else if (msg.startsWith("You unfollowed")) {
                    // Set text on follow button
                    listener.holder.followButton.setText(listener.adapter.getOuterFragment().getActivity().getResources().getString(R.string.follow));
                    msg = listener.adapter.getOuterFragment().getResources().getString(R.string.unfollowed) + " " + listener.userName;
                } else {
                    return;
                }
            } else if (listener.adapter.getOuterFragment().isAdded()) {
                msg = listener.adapter.getOuterFragment().getActivity().getResources().getString(R.string.failed_to_follow_user);
            } else {
                return;
            }

            AppUtils.showLongToast(msg, listener.adapter.getOuterFragment().getActivity());
        }
    }

    @Override
    public void onError() {

        listener.holder.progressBar.setVisibility(View.GONE);

        // A detached fragment has no activity to toast on, so only the progress bar is reset.
        if (listener.adapter.getOuterFragment().isAdded()) {
            AppUtils.showLongToast(listener.adapter.getOuterFragment().activity.getResources().getString(R.string.failed_to_follow_user), listener.adapter.getOuterFragment().activity);
        }
    }
}
