/*
 * Relays element lifecycle callbacks from the edit bar to the image controller. Attach and detach
 * post ShowEditTask and HideEditTask on a Handler, clicks go to the camera controller, and onStart
 * and onDestroy drive the activity's top bar. topBarRevealBlocked is shared with TopBarRevealTask:
 * it starts set, every attach sets it, and only onDestroy clears it.
 */
package com.welderex.ui;

import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.welderex.CreatorActivity;
import com.welderex.element.BaseElement;
import com.welderex.feed.callbacks.ViewCallbacks;
import com.live.hootout.R;

class ModeChangeListener extends ViewCallbacks {

    final ImagePostController outer;
    final RelativeLayout layout;
    final RelativeLayout contentLayout;
    boolean topBarRevealBlocked = true;

    ModeChangeListener(ImagePostController controller, RelativeLayout parent, RelativeLayout outerParent) {
        outer = controller;
        layout = parent;
        contentLayout = outerParent;
    }

    @Override
    public void onStart() {
        // Outside edit mode the toolbar is shown at once.
        if (!outer.isControllerActive()) {
            CreatorActivity.cameraController.getActivity().setToolbarVisible(true);
        } else {
            // In edit mode the reveal runs 10 ms later and only takes effect once onDestroy has
            // cleared the block.
            new Handler().postDelayed(new TopBarRevealTask(ModeChangeListener.this), 10);
        }
    }

    @Override
    public void onViewAttached(View addView) {
        topBarRevealBlocked = true;
        new Handler().post(new ShowEditTask(ModeChangeListener.this, addView));
    }

    @Override
    public void onItemClicked(BaseElement baseElementItem) {
        if (baseElementItem != null) {
            CreatorActivity.cameraController.notifyItemSelected(baseElementItem);
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onViewDetached(final View view) {
        new Handler().post(new HideEditTask(ModeChangeListener.this, view));
    }

    @Override
    public void onDestroy() {
        // Clearing the block lets a pending reveal show the top bar even though it is hidden here.
        topBarRevealBlocked = false;
        CreatorActivity.cameraController.getActivity().findViewById(R.id.top_bar).setVisibility(View.GONE);
    }
}
