package app.video.encode;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

/**
 * Encoder settings shared by every export (the frame rate the device records at, which exported
 * recordings keep), and the encoding of blank template videos.
 */
public class VideoEncoder {
    /** Length of one blank segment, in seconds. */
    public static final int SEGMENT_SECONDS = 5;

    private static int frameRate;

    public static void setFrameRate(int rate) {
        frameRate = rate;
    }

    /** The frame rate set last, or 0 when none is set. */
    public static int getFrameRate() {
        return frameRate;
    }

    /**
     * Starts encoding a black portrait video (720x1280) of segments × 5 seconds to outputPath with
     * the app's FFmpeg, and returns whether it started; the file is complete shortly after.
     */
    public boolean encodeBlank(String outputPath, int segments) {
        String[] command = {"-y", "-f", "lavfi", "-i", "color=c=black:s=720x1280:r=" + (frameRate > 0 ? frameRate : 30)
                + ":d=" + (segments * SEGMENT_SECONDS), "-pix_fmt", "yuv420p", outputPath};
        final String tag = "VideoEncoder:" + outputPath;
        try {
            FFmpeg.getInstance(null, tag).execute(command, outputPath, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFinish() {
                    FFmpeg.clearInstance(tag);
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
