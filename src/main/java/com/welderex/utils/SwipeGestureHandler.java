/*
 * Touch events from a view go to a GestureDetector. Its listener accepts every down event, so the
 * rest of the gesture keeps arriving. A fling counts as a swipe only when it is mostly vertical
 * and passes both thresholds, and the sign of the y travel picks up or down.
 */
package com.welderex.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns vertical flings into onSwipeUp / onSwipeDown (with the fling
 * velocity, px/s). Subclasses override the ones they need.
 */
public class SwipeGestureHandler implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    protected final GestureDetector gestureDetector;

    public SwipeGestureHandler(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true consumes the down event, so onTouch reports it handled and the
                // view keeps sending the moves and the up from which a fling is detected.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dy = e2.getY() - e1.getY();
                float dx = e2.getX() - e1.getX();
                // Example: dy = -150, dx = 40, velocityY = -800 gives onSwipeUp(-800). A swipe of
                // 80 px fails the distance check, whatever its speed.
                if (Math.abs(dy) > Math.abs(dx) && Math.abs(dy) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                    if (dy < 0) {
                        onSwipeUp(velocityY);
                    } else {
                        onSwipeDown(velocityY);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeUp(float velocity) {
    }

    public void onSwipeDown(float velocity) {
    }
}
