package com.welderex.ui.gesture;

import android.view.MotionEvent;

/**
 * Shared state of the record button's gesture: the horizontal drag of the current touch, whether
 * the touch was already used, and the callback that receives the button's gestures.
 */
public class CaptureState {
    public static float dragDistance = 0;
    public static boolean gestureConsumed = false;
    /** The callback created last; the record button's touch code calls it. */
    public static GestureCallback callback;

    /**
     * Gestures of the record button. A new callback registers itself, so the one created last
     * receives them.
     */
    public abstract static class GestureCallback {
        protected GestureCallback() {
            callback = this;
        }

        public abstract void onCancel();

        public abstract boolean onRecordTouch(MotionEvent event);

        public abstract void onTouch(MotionEvent event);

        public abstract void onTap();

        public abstract void onLongPress();

        public abstract void onRelease();
    }
}
