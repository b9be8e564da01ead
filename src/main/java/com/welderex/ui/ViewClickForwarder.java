/*
 * Click listener that passes the clicked view to the fragment's onBackButton, so any view it is
 * set on acts as a back button.
 */
package com.welderex.ui;

import android.view.View;

class ViewClickForwarder implements View.OnClickListener {
    final CreatorMediaFragment owner;

    ViewClickForwarder(CreatorMediaFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View btn) {
        owner.onBackButton(btn);
    }
}
