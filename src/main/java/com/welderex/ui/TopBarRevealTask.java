/*
 * Delayed task from ModeChangeListener.onStart that shows the activity's top bar, unless the
 * listener's topBarRevealBlocked flag is still set.
 */
package com.welderex.ui;

import android.view.View;

import com.welderex.CreatorActivity;
import com.live.hootout.R;

class TopBarRevealTask implements Runnable {

    final ModeChangeListener listener;

    TopBarRevealTask(ModeChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!listener.topBarRevealBlocked)
            CreatorActivity.cameraController.getActivity().findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
    }
}
