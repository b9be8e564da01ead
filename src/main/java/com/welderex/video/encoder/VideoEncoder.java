package com.welderex.video.encoder;

/**
 * Recording speed shared with the video jobs: the speed factor a job falls back to when its
 * request names none (1 is normal speed).
 */
public class VideoEncoder {
    public static int videoSpeed = 1;

    private VideoEncoder() {
    }
}
