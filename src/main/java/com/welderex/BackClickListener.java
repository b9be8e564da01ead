/*
 * Sends a tap on the back button to returnToCreator on the owning activity, which reopens the
 * creator and closes this screen.
 */
package com.welderex;

import android.view.View;

class BackClickListener implements View.OnClickListener {

    final CreatorTemplateSelectActivity activity;

    BackClickListener(CreatorTemplateSelectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.returnToCreator();
    }
}
