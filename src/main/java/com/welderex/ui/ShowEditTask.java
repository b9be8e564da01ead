/*
 * Runnable posted by ModeChangeListener when an element view is attached: it passes the view to
 * the camera controller's removeOverlayLayout, then hides the controller's bars in edit mode or
 * the host's editor bars otherwise.
 */
package com.welderex.ui;

import android.view.View;

import com.welderex.CreatorActivity;

class ShowEditTask implements Runnable {

    final View view;
    final ModeChangeListener listener;

    ShowEditTask(ModeChangeListener listener, View addView) {
        this.listener = listener;
        this.view = addView;
    }

    @Override
    public void run() {
        CreatorActivity.cameraController.removeOverlayLayout(view, listener.layout, listener.outer.overlayLayout, null, listener.layout);
        if (listener.outer.isControllerActive()) {
            listener.outer.setBarsVisible(false);
        } else {
            if (listener.outer.host != null)
                listener.outer.host.setEditorBarsVisible(false);
        }
    }
}
