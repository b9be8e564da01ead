/*
 * Places a tap-to-focus marker over the camera preview and hands a focus area to the camera view.
 * showFocusAt centres the marker view on the touch point and builds a 200-pixel square around it
 * with computeFocusRect. It then passes that square to the view's setTouchFocus and can run
 * playFocusAnimation. The marker view and its border drawable are looked up on first use and kept
 * in fields for later calls.
 */
package com.welderex.utils;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.welderex.camera.main.CameraGLView;
import com.welderex.ui.CreatorMediaFragment;
import com.live.hootout.R;

public class AudioLinks {

    /**
     * Found through the activity on the first showFocusAt call; while the layout lacks the view it
     * stays null, and the lookup is tried again on the next call.
     */
    private TextView focusView = null;
    /**
     * Taken from the marker's background on the first animation, so that background must be a
     * GradientDrawable.
     */
    private GradientDrawable border = null;
    private Matrix matrix = new Matrix();

    /**
     * Checks max before min, so if max is below min the result is max.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    private Rect computeFocusRect(float xc, float yc, float surfaceDrawingScale) {
        // Make desired focus rectangle.
        int halfFocusSize = 100;
        // Keeps the 200 by 200 box inside the camera frame. For example, xc 50 and yc 400 on a
        // 1080-wide frame give left = clamp(-50, 0, 880) = 0 and top = 300, so the box spans
        // 0..200 by 300..500.
        int left = clamp((int)xc - halfFocusSize, 0, CreatorMediaFragment.cameraWidth - halfFocusSize * 2);
        int top = clamp((int)yc - halfFocusSize, 0, CreatorMediaFragment.cameraHeight - halfFocusSize * 2);
        RectF focusRectF = new RectF(left, top, left + halfFocusSize * 2, top + halfFocusSize * 2);


        // Map the rectangle through the transformation matrix.
        matrix.mapRect(focusRectF);

        // Round floating point values to int values.
        return new Rect(Math.round(focusRectF.left), Math.round(focusRectF.top),
                Math.round(focusRectF.right), Math.round(focusRectF.bottom));
    }
    private void playFocusAnimation(float xc, float yc) {
        if (border == null)
        {
            border = (GradientDrawable)focusView.getBackground();
        }
        // Grows the marker from 30% to full size around its own centre over 700 ms.
        ScaleAnimation expand = new ScaleAnimation(
                0.3f, 1.0f, 0.3f, 1.0f,     // from x and y scale, to x and y scale
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f,     // pivotXType and pivotXValue
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);    // pivotYType and pivotYValue
        expand.setDuration(700);
        expand.setInterpolator(new AccelerateDecelerateInterpolator());
        expand.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                border.setStroke(2, focusView.getResources().getColor(R.color.white));
            }

            // When the animation ends, the border switches to the twitter colour and the marker is
            // hidden.
            @Override public void onAnimationEnd(Animation animation) {
                border.setStroke(2, focusView.getResources().getColor(R.color.twitter));
                focusView.setVisibility(View.INVISIBLE);
            }

            @Override public void onAnimationRepeat(Animation animation) {
            }
        });
        focusView.startAnimation(expand);

        // Five seconds after the start, the stroke is set back to white and the marker is hidden
        // again, apart from the animation listener.
        focusView.postDelayed(new Runnable() {
            @Override
            public void run() {
                border.setStroke(2, focusView.getResources().getColor(R.color.white));
                focusView.setVisibility(View.INVISIBLE);
            }
        }, 5000);
    }

    public void showFocusAt(final CameraGLView glView, Rect point, Activity activity, float xc, float yc,
                            boolean touchFocusExposure){
        if(focusView == null)
            focusView = (TextView) activity.findViewById(R.id.focusShow);

        if(focusView != null){
            // Subtracting half the view size centres the marker on the touch. For example, a
            // 150-pixel-wide view at xc 400 is placed at x 325.
            float focusViewDrawingX = xc - (focusView.getWidth()/2);
            float focusViewDrawingY = yc - (focusView.getHeight()/2);
            focusView.setX(focusViewDrawingX);
            focusView.setY(focusViewDrawingY);

            Rect focusRect = computeFocusRect(xc, yc, 1.0f);

            if(glView != null){
                glView.setTouchFocus(focusRect);
            }
            // The animation runs only when touchFocusExposure is true; otherwise only the position
            // and the focus area change.
            if(touchFocusExposure)
                playFocusAnimation(xc, yc);
        }
    }
}
