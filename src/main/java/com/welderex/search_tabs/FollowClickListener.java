/*
 * Click handler for a search row's follow button. Each click builds a new FollowCallback carrying
 * this listener, whose fields give the callback the row, adapter, display name and item. It then
 * asks that callback to toggle following of the item's page id.
 */
package com.welderex.search_tabs;

import android.view.View;

import com.welderex.feed2.ThumbnailItem;

class FollowClickListener implements View.OnClickListener {

    final SearchUsersFragment.UserSearchAdapter adapter;
    final SearchUsersFragment.UserSearchAdapter.UserViewHolder holder;
    final String userName;
    final ThumbnailItem item;

    FollowClickListener(SearchUsersFragment.UserSearchAdapter adapter, SearchUsersFragment.UserSearchAdapter.UserViewHolder holder, final String userName, final ThumbnailItem item) {
        this.adapter = adapter;
        this.holder = holder;
        this.userName = userName;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        final FollowCallback followCallback = new FollowCallback(this, SearchUsersFragment.TAG);
        followCallback.toggleFollow(item.getPageId().toString());
    }
}
