/*
 * Filters touch events on a view before passing them to handleTouch and an optional
 * GestureDetector. An ACTION_DOWN opens an 800 ms window in which events are passed on; outside
 * that window onTouch returns false. ACTION_UP also schedules hiding the keyboard, unless the
 * video editor on the video screen is busy. handleTouch returns false here; it and the protected
 * gestureDetector are the points a subclass fills in.
 */
package com.welderex.creator.touch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.welderex.CreatorActivity;
import com.welderex.utils.ViewUtils;

@SuppressLint({"ClickableViewAccessibility", "FloatMath"})
public class TouchListener implements View.OnTouchListener {

    public static int pointerState = -1;
    private boolean touchBlocked = false;
    protected GestureDetector gestureDetector = null;

    public TouchListener(Context context) {
    }

    // Returning false reports the event as not consumed; onTouch calls this for every event that
    // passes the window check.
    public boolean handleTouch(MotionEvent event) {
        return false;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A busy video editor makes ACTION_UP return false before the keyboard is hidden or
            // any handler sees the event.
            if (CreatorActivity.cameraController.getCurrentScreen().equals("cr_vid")) {
                if (CreatorActivity.cameraController.getVideoEditor().isBusy()) {
                    return false;
                }
            }
            // Posted rather than run inline, so the keyboard is hidden after the current touch
            // event has been dispatched.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Activity upper = (Activity) CreatorActivity.cameraController.getActivity();
                    ViewUtils.hideKeyboardAndClearFocus(upper);
                }
            });
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchBlocked = true;
            // Each ACTION_DOWN posts its own reset, so an earlier down's reset can clear the flag
            // less than 800 ms after a later down.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    touchBlocked = false;
                }
            }, 800);
        }

        // only touches within 800 ms of the last ACTION_DOWN are handled
        if (!touchBlocked) return false;

        if (gestureDetector == null)
            return handleTouch(event);

        // With active edits the order depends on the screen: on the video screen handleTouch runs
        // first and the detector's result is returned, on the image screen the detector runs first
        // and handleTouch's result is returned, and any other screen consumes nothing.
        if (CreatorActivity.cameraController.hasActiveEdits()) {
            if ("cr_vid".equals(CreatorActivity.cameraController.getCurrentScreen())) {
                handleTouch(event);
                return gestureDetector.onTouchEvent(event);
            } else if ("cr_img".equals(CreatorActivity.cameraController.getCurrentScreen())) {
                gestureDetector.onTouchEvent(event);
                return handleTouch(event);
            }

            return false;
        } else {
            gestureDetector.onTouchEvent(event);
            return handleTouch(event);
        }
    }

}
