package com.welderex.media.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Records one segment file, TEMP/&lt;folder&gt;/&lt;prefix&gt;_&lt;index&gt;&lt;ext&gt; (such as
 * TEMP/session/rc_seg_1.mp4), from the tracks built on it (a VideoEncoder and an AudioEncoder).
 * The MediaMuxer starts once every track has its output format and stops once every track has
 * stopped.
 */
public class SegmentRecorder {

    private static final String TAG = "SegmentRecorder";

    private final String outputPath;
    private MediaMuxer muxer;
    private final List<MediaTrack> tracks = new ArrayList<>();
    private int formatCount;
    private int stoppedCount;
    private boolean started;

    public SegmentRecorder(Context context, String folder, String prefix, String ext, int index) throws IOException {
        outputPath = WelderexHelper.getFile(context, "TEMP/" + folder, prefix + "_" + index + ext).getAbsolutePath();
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return outputPath;
    }

    /** Configures the codec of each track. */
    public void prepare() throws IOException {
        for (MediaTrack track : tracks()) {
            track.prepare();
        }
    }

    public void startRecording() {
        for (MediaTrack track : tracks()) {
            track.startRecording();
        }
    }

    /** Ends each track; the file is complete once the last one reports onStopped. */
    public void stopRecording() {
        for (MediaTrack track : tracks()) {
            track.stopRecording();
        }
    }

    private synchronized List<MediaTrack> tracks() {
        return new ArrayList<>(tracks);
    }

    synchronized void addTrack(MediaTrack track) {
        if (started) {
            throw new IllegalStateException("muxer already started");
        }
        tracks.add(track);
    }

    /** Adds a track's output format to the muxer and starts it once all formats are in. */
    synchronized int addFormat(MediaFormat format) {
        int index = muxer.addTrack(format);
        formatCount++;
        if (formatCount == tracks.size()) {
            muxer.start();
            started = true;
            notifyAll();
        }
        return index;
    }

    /** Blocks a track's drain thread until the muxer runs, or until the track stops. */
    synchronized void awaitStart(MediaTrack track) {
        while (!started && track.isActive()) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    synchronized boolean isStarted() {
        return started;
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started && muxer != null) {
            muxer.writeSampleData(trackIndex, data, info);
        }
    }

    /** The last track to stop closes the file. */
    synchronized void trackStopped(MediaTrack track) {
        stoppedCount++;
        if (stoppedCount < tracks.size() || muxer == null) {
            return;
        }
        try {
            if (started) {
                muxer.stop();
            }
        } catch (IllegalStateException e) {
            AppLog.warning(TAG, "stop: " + e);
        }
        muxer.release();
        muxer = null;
        started = false;
    }
}
