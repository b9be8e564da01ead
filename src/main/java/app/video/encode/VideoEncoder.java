package app.video.encode;

/**
 * Encoder settings shared by every export: the frame rate the device records at, which exported
 * recordings keep.
 */
public class VideoEncoder {
    private static int frameRate;

    private VideoEncoder() {
    }

    public static void setFrameRate(int rate) {
        frameRate = rate;
    }

    /** The frame rate set last, or 0 when none is set. */
    public static int getFrameRate() {
        return frameRate;
    }
}
