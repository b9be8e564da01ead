/*
 * Turns double taps on a photo into zoom steps and single taps into listener callbacks, reading
 * scales, the display rectangle and listeners from a PhotoViewAttacher. With no attacher set, both
 * handlers return false, so the gesture detector treats the tap as unhandled. setAttacher can swap
 * or clear the attacher at any time.
 */
package com.welderex.photoview;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * {@link GestureDetector} listener that handles user double tap events on photos
 * and dispatches those events to appropriate listeners
 */
public class PhotoGestureListener implements GestureDetector.OnDoubleTapListener {

    private PhotoViewAttacher mAttacher;

    public PhotoGestureListener(PhotoViewAttacher attacher) {
        setAttacher(attacher);
    }

    public void setAttacher(PhotoViewAttacher attacher) {
        mAttacher = attacher;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        if(mAttacher == null)
            return false;

        // Steps the zoom through min, medium and max, then back to min, anchored at the tap point
        // and animated. Example with min 1, medium 1.75 and max 3: 1 goes to 1.75, 1.75 goes to 3,
        // and 3 goes to 1. A scale below 1 also goes to 1.
        try {
            float scale = mAttacher.getScale();
            float x = ev.getX();
            float y = ev.getY();
            if (scale < mAttacher.getMinScale()) {
                mAttacher.setScale(mAttacher.getMinScale(), x, y, true);
            } else if (scale >= mAttacher.getMinScale()
                    && scale < mAttacher.getMediumScale()) {
                mAttacher.setScale(mAttacher.getMediumScale(), x, y, true);
            } else if (scale < mAttacher.getMaxScale()) {
                mAttacher.setScale(mAttacher.getMaxScale(), x, y,
                        true);
            } else {
                mAttacher.setScale(mAttacher.getMinScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // Ignored; the tap is still treated as handled
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Returns false, so the events inside the double tap are not consumed here.
        return false;
    }

    /**
     * Returns true only for a tap inside the photo when a photo tap listener is set. In every
     * other case the view tap listener, if one is set, also receives the raw view coordinates.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if(mAttacher == null)
            return false;

        ImageView imageView = mAttacher.getImageView();

        if (mAttacher.getOnPhotoTapListener() != null) {
            final RectF displayRect = mAttacher.getDisplayRect();

            if (null != displayRect) {
                final float x = e.getX(), y = e.getY();

                // Check to see if the user tapped on the photo
                if (displayRect.contains(x, y)) {

                    // Coordinates are passed as fractions of the displayed photo, from 0 to 1 on
                    // each axis. Example: with left 100 and width 400, a tap at x 300 gives
                    // (300-100)/400 = 0.5.
                    float xResult = (x - displayRect.left)
                            / displayRect.width();
                    float yResult = (y - displayRect.top)
                            / displayRect.height();

                    mAttacher.getOnPhotoTapListener().onPhotoTap(imageView, xResult,
                            yResult);
                    return true;
                } else {
                    // A tap outside the photo is reported here and is then also passed on as a
                    // view tap below.
                    mAttacher.getOnPhotoTapListener().onOutsidePhotoTap();
                }
            }
        }
        if (mAttacher.getOnViewTapListener() != null) {
            mAttacher.getOnViewTapListener().onViewTap(imageView, e.getX(), e.getY());
        }

        return false;
    }
}
