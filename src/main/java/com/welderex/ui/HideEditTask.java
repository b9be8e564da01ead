/*
 * Runnable that ModeChangeListener posts when an element view is detached: it hands the view to
 * the camera controller's forwardOverlayLayout, then restores the surrounding layers.
 */
package com.welderex.ui;

import android.view.View;

import com.welderex.CreatorActivity;

class HideEditTask implements Runnable {

    final View view;
    final ModeChangeListener listener;

    HideEditTask(ModeChangeListener listener, View view) {
        this.listener = listener;
        this.view = view;
    }

    @Override
    public void run() {
        CreatorActivity.cameraController.forwardOverlayLayout(view, listener.layout, listener.outer.overlayLayout, null, listener.layout);

        // A locked controller means edit mode, so the content layer is raised and the bars return;
        // otherwise the host redisplays its editor layout.
        if (listener.outer.isControllerActive()) {
            listener.contentLayout.bringToFront();
            listener.outer.setBarsVisible(true);
        } else {
            if (listener.outer.host != null)
                listener.outer.host.showEditorLayout(true, listener.contentLayout);
        }

    }
}
