package com.welderex.videotrimmer.utils;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.welderex.utils.upload.UploadListener;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Cuts a clip out of a video without re-encoding it, with the app's FFmpeg.
 */
public class VideoTrimmer {

    private VideoTrimmer() {
    }

    /**
     * Writes the part of src from startMs to endMs to dstPath + ".mp4" and returns when it is
     * written. Cuts fall on the nearest key frames. The callback, if any, hears the output path or
     * the failure; a failure is also thrown. Blocks, so it must not run on the main thread.
     */
    public static void trimVideo(File src, String dstPath, long startMs, long endMs, UploadListener callback, Context context)
            throws IOException {
        String output = dstPath + ".mp4";
        String[] command = {"-y", "-ss", seconds(startMs), "-i", src.getAbsolutePath(), "-t", seconds(endMs - startMs),
                "-map", "0", "-c", "copy", "-avoid_negative_ts", "make_zero", output};
        final CountDownLatch done = new CountDownLatch(1);
        final String[] failure = {null};
        try {
            FFmpeg.getInstance(context, "VideoTrimmer").execute(command, output, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String message) {
                    failure[0] = message;
                }

                @Override
                public void onFinish() {
                    done.countDown();
                }
            });
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            failure[0] = "interrupted";
        } catch (Exception e) {
            failure[0] = String.valueOf(e);
        }
        if (failure[0] != null) {
            if (callback != null) {
                callback.onUploadFailed();
            }
            throw new IOException("trimming " + src + " failed: " + failure[0]);
        }
        if (callback != null) {
            callback.onUploadSuccess(output);
        }
    }

    private static String seconds(long ms) {
        return String.format(Locale.US, "%.3f", ms / 1000d);
    }
}
