/*
 * Supplies one still bitmap as the only frame of an element that ElementRenderer positions and
 * overlays on the video.
 */
package app.video.element;

import android.graphics.Bitmap;

/**
 * A still picture drawn over the video.
 */
public class BitmapElement extends ElementRenderer {
    private final Bitmap bitmap;

    public BitmapElement(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected int getFrameCount() {
        // A null or recycled bitmap gives no frames, so the placeholder is drawn instead, or
        // nothing if none is set.
        return bitmap != null && !bitmap.isRecycled() ? 1 : 0;
    }

    @Override
    protected Bitmap getFrame(int index) {
        return bitmap;
    }
}
