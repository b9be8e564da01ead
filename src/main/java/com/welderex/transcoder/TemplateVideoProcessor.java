package com.welderex.transcoder;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shrinks a recorded video for upload: at most 540 pixels wide, H.264 and AAC, index first, next to
 * the input as NAME_small.mp4, with a JPEG of its first frame as NAME_small.jpg. The work is one
 * ffmpeg command run through the app's FFmpeg under the given tag; process blocks until it ends,
 * so it must not run on the main thread. A run that takes longer than {@link #TIMEOUT_MS} is
 * stopped by {@link #timer}, which the caller may cancel once process returns.
 */
public class TemplateVideoProcessor {
    public static final long TIMEOUT_MS = 5 * 60 * 1000L;
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");

    private final TranscodeListener listener;
    private final String tag;
    /** Stops the running command after TIMEOUT_MS; set by process. */
    public Timer timer;

    /** listener may be null. */
    public TemplateVideoProcessor(TranscodeListener listener, String tag) {
        this.listener = listener;
        this.tag = tag;
    }

    /** Transcodes input and returns the path of the smaller video. */
    public String process(File input) throws IOException {
        String name = input.getName();
        int dot = name.lastIndexOf('.');
        String base = new File(input.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_small").getAbsolutePath();
        final String output = base + ".mp4", thumbnail = base + ".jpg";
        String[] command = {"-y", "-i", input.getAbsolutePath(),
                "-vf", "scale='min(540,iw)':-2", "-c:v", "libx264", "-preset", "veryfast", "-crf", "28",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-b:a", "96k", "-movflags", "+faststart", output,
                "-vf", "scale='min(540,iw)':-2", "-frames:v", "1", thumbnail};
        final FFmpeg ffmpeg = FFmpeg.getInstance(null, tag);
        final CountDownLatch done = new CountDownLatch(1);
        final String[] failure = {null};
        final String[] log = {""};
        timer = new Timer("TemplateVideoProcessor");
        try {
            ffmpeg.execute(command, output, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    log[0] = message;
                }

                @Override
                public void onFailure(String message) {
                    failure[0] = message;
                }

                @Override
                public void onFinish() {
                    done.countDown();
                }
            });
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A killed command reports nothing, so the wait is ended here.
                    if (ffmpeg.killRunningProcesses()) {
                        failure[0] = "timed out";
                        done.countDown();
                    }
                }
            }, TIMEOUT_MS);
            done.await();
        } catch (InterruptedException e) {
            ffmpeg.killRunningProcesses();
            Thread.currentThread().interrupt();
            throw new IOException("transcoding " + input + " interrupted", e);
        } catch (Exception e) {
            throw new IOException("cannot transcode " + input, e);
        } finally {
            timer.cancel();
        }
        if (failure[0] != null) {
            throw new IOException("transcoding " + input + " failed: " + failure[0]);
        }
        if (listener != null) {
            Matcher m = DURATION.matcher(log[0]);
            int duration = m.find() ? (int) ((Integer.parseInt(m.group(1)) * 3600d
                    + Integer.parseInt(m.group(2)) * 60d + Double.parseDouble(m.group(3))) * 1000) : 0;
            listener.onTranscodeResult(output, duration, thumbnail);
        }
        return output;
    }
}
