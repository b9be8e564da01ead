package com.welderex.transcoder;

/**
 * Hears the result of a TemplateVideoProcessor run.
 */
public interface TranscodeListener {
    /**
     * @param result        path of the transcoded video
     * @param duration      its length in milliseconds
     * @param thumbnailPath path of a JPEG of its first frame
     */
    void onTranscodeResult(String result, int duration, String thumbnailPath);
}
