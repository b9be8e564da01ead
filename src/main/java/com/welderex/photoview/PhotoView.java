/*
 * An ImageView that hands its zoom and pan to a PhotoViewAttacher it makes for itself, and asks
 * the attacher to refit whenever a new image is set.
 */
package com.welderex.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView the user can zoom and pan (pinch, drag, double tap), through its own
 * {@link PhotoViewAttacher}.
 */
public class PhotoView extends AppCompatImageView implements PhotoViewMarker {

    private PhotoViewAttacher attacher;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type lets the matrix set by the attacher decide how the image is drawn.
        setScaleType(ScaleType.MATRIX);
        // Every setter below forwards to this attacher.
        attacher = new PhotoViewAttacher(this);
    }

    public void setMinimumScale(float minimumScale) {
        attacher.setMinimumScale(minimumScale);
    }

    public void setMaximumScale(float maximumScale) {
        attacher.setMaximumScale(maximumScale);
    }

    public void setZoomable(boolean zoomable) {
        attacher.setZoomable(zoomable);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The null check is needed because the ImageView constructor can set an image from XML
        // before attacher is assigned.
        if (attacher != null) {
            attacher.update();
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if (attacher != null) {
            attacher.update();
        }
    }
}
