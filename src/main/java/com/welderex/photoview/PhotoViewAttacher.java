/*
 * Keeps three matrices: baseMatrix fits the drawable inside the view, suppMatrix holds the user's
 * zoom and pan, and drawMatrix is their product applied to the view. Touch events go to a pinch
 * detector, a gesture detector for double taps and a drag handler; each change passes through
 * applyMatrix, which pulls the photo back onto the screen before setting the view's matrix. Layout
 * passes and new images recompute the base fit. After cleanup, imageView is null and touch,
 * scaling and matrix updates return early.
 */
package com.welderex.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Makes an ImageView zoomable: pinch to scale between the minimum and maximum scale, drag to pan
 * a zoomed image, double tap to step through minimum, medium and maximum scale
 * ({@link PhotoGestureListener}). The image is fitted to the view at scale 1. Created on an
 * ImageView, it attaches itself at once; {@link #cleanup()} lets the view go again.
 */
public class PhotoViewAttacher implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    /** Called when the user taps on the photo, with the tap position as a fraction of the photo. */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    /** Called when the user taps anywhere on the view, with the tap position in pixels. */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    private ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    /**
     * Scale 1 in this matrix means the plain fitted image.
     */
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();

    /**
     * The setters below do not check that minimum stays under maximum.
     */
    private float minScale = 1.0f;
    private float mediumScale = 1.75f;
    private float maxScale = 3.0f;
    private boolean zoomable = true;

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    private OnPhotoTapListener photoTapListener;
    private OnViewTapListener viewTapListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        if (!(imageView instanceof PhotoView)) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        // Single taps and flings do nothing here; double taps go to PhotoGestureListener.
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener());
        gestureDetector.setOnDoubleTapListener(new PhotoGestureListener(this));
        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        float scale = getScale();
                        // Skips the step only when already at a bound and pinching further past
                        // it: at scale 3 with maxScale 3, factor 1.1 is ignored but factor 0.9
                        // shrinks.
                        if ((scale < maxScale || factor < 1f) && (scale > minScale || factor > 1f)) {
                            // Clamps the result: at 2.9 with factor 1.1, 3.19 becomes 3, so the
                            // matrix is scaled by 3 / 2.9, about 1.034.
                            float target = Math.max(minScale, Math.min(maxScale, scale * factor));
                            suppMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                            applyMatrix();
                        }
                        return true;
                    }
                });
        // Before the first layout the view has no size and this returns early; onGlobalLayout
        // computes the fit later.
        updateBaseMatrix();
    }

    public ImageView getImageView() {
        return imageView;
    }

    /** Detaches from the view: no more touch handling or layout callbacks. */
    public void cleanup() {
        if (imageView == null) {
            return;
        }
        imageView.setOnTouchListener(null);
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        imageView = null;
    }

    public float getMinScale() {
        return minScale;
    }

    public float getMediumScale() {
        return mediumScale;
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMinimumScale(float scale) {
        minScale = scale;
    }

    public void setMaximumScale(float scale) {
        maxScale = scale;
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        // Turning zoom off drops any zoom and pan, back to the fitted image.
        if (!zoomable) {
            suppMatrix.reset();
            applyMatrix();
        }
    }

    public OnPhotoTapListener getOnPhotoTapListener() {
        return photoTapListener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public OnViewTapListener getOnViewTapListener() {
        return viewTapListener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        viewTapListener = listener;
    }

    public float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // Length of the first matrix column, so the scale is right even if the matrix also
        // rotates.
        return (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X]
                + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
    }

    /** Scales around the point (focalX, focalY) of the view; animate is accepted but the change is immediate. */
    public void setScale(float scale, float focalX, float focalY, boolean animate) {
        if (imageView == null) {
            return;
        }
        float target = Math.max(minScale, Math.min(maxScale, scale));
        // setScale replaces the whole matrix, dropping any pan, and applyMatrix then recentres or
        // clamps.
        suppMatrix.setScale(target, target, focalX, focalY);
        applyMatrix();
    }

    /** The photo's bounds in view coordinates, or null without a drawable. */
    public RectF getDisplayRect() {
        if (imageView == null) {
            return null;
        }
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        // The drawable's intrinsic size is mapped through base and user matrices into view
        // coordinates; the same RectF is reused on each call.
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(displayRect);
        return displayRect;
    }

    /** Called when the image drawable changed, so the base fit is computed again. */
    public void update() {
        if (imageView != null) {
            updateBaseMatrix();
        }
    }

    @Override
    public void onGlobalLayout() {
        update();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (imageView == null || !zoomable || imageView.getDrawable() == null) {
            // Returning false leaves the touch to the view's normal handling.
            return false;
        }
        // Both detectors see every event before the drag handling below.
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                if (v.getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture while the photo is
                    // touched.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Drags pan only with one finger and not during a pinch.
                if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1) {
                    suppMatrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
                    applyMatrix();
                }
                // The last position is updated on every move so a pan after a pinch does not jump.
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getScale() < minScale) {
                    // If the user zoom has fallen below minScale, it snaps back around the view's
                    // centre on release.
                    setScale(minScale, v.getWidth() / 2f, v.getHeight() / 2f, true);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        // Base first, then the user matrix, so zoom and pan act in view coordinates.
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    /** Keeps the photo on screen (centred when smaller than the view) and applies the matrix. */
    private void applyMatrix() {
        if (imageView == null) {
            return;
        }
        RectF rect = getDisplayRect();
        if (rect != null) {
            float viewWidth = imageView.getWidth(), viewHeight = imageView.getHeight();
            float dx = 0, dy = 0;
            // A photo narrower than the view is centred: view 1080, photo 800 wide at left 100
            // gives dx = 140 - 100 = 40. A wider one has a gap at either edge closed instead.
            if (rect.width() <= viewWidth) {
                dx = (viewWidth - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < viewWidth) {
                dx = viewWidth - rect.right;
            }
            if (rect.height() <= viewHeight) {
                dy = (viewHeight - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < viewHeight) {
                dy = viewHeight - rect.bottom;
            }
            // The correction goes into suppMatrix, so it persists into later gestures.
            suppMatrix.postTranslate(dx, dy);
        }
        imageView.setImageMatrix(getDrawMatrix());
    }

    private void updateBaseMatrix() {
        Drawable d = imageView.getDrawable();
        int viewWidth = imageView.getWidth(), viewHeight = imageView.getHeight();
        // Skips when the view is not laid out yet or the drawable has no intrinsic size, as
        // drawables without one report -1.
        if (d == null || viewWidth == 0 || viewHeight == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // CENTER scales uniformly to fit inside and centres: a 2000x1000 image in a 1000x1000 view
        // becomes 1000x500 with top at 250.
        baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        // suppMatrix is not reset here, so an existing zoom and pan stay on top of the new fit.
        applyMatrix();
    }
}
