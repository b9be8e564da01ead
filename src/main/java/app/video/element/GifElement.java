package app.video.element;

import android.graphics.Bitmap;

import pl.droidsonroids.gif.GifDrawable;

/**
 * An animated GIF drawn over the video; it loops at its own average frame rate while it is shown.
 */
public class GifElement extends ElementRenderer {
    private final GifDrawable gif;

    /** gif may be null (a GIF that could not be read): the placeholder is drawn instead. */
    public GifElement(GifDrawable gif) {
        this.gif = gif;
    }

    @Override
    protected int getFrameCount() {
        return gif != null && !gif.isRecycled() ? gif.getNumberOfFrames() : 0;
    }

    @Override
    protected Bitmap getFrame(int index) {
        // The drawable reuses one buffer for every frame; each frame is written out before the next.
        return gif.seekToFrameAndGet(index);
    }

    @Override
    protected float getFrameRate() {
        int frames = gif.getNumberOfFrames();
        int duration = gif.getDuration();
        return frames > 0 && duration > 0 ? frames * 1000f / duration : super.getFrameRate();
    }
}
