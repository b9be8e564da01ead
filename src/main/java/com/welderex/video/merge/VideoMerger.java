/*
 * Joins MP4 files off the calling thread and reports the result back on the main thread. merge
 * starts a new thread that runs mergeNow, then posts the outcome to the main looper, where the
 * callback gets a Message whose what is MERGED or FAILED. mergeNow sorts each readable input's
 * tracks by handler type, wraps each kind in one AppendTrack in input order, writes the built
 * container to the output path, and finally closes every opened track.
 */
package com.welderex.video.merge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.welderex.utils.AppLog;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins MP4 files one after the other into one file: the video tracks ("vide") into one track and
 * the audio tracks ("soun") into another; other tracks are dropped and so is an input that cannot
 * be read. Runs off the calling thread and reports on the main looper.
 */
public class VideoMerger {

    private static final String TAG = "VideoMerger";
    /** Message.what of the callback's message; obj is the output path. */
    public static final int MERGED = 1;
    /**
     * Sent when nothing was written, for example when no input could be read; obj is still the
     * output path.
     */
    public static final int FAILED = 0;

    /**
     * Each call starts its own thread; callback may be null, in which case the result is dropped.
     */
    public void merge(final String[] inputs, final String output, final Handler.Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean merged = mergeNow(inputs, output);
                // Posting through a main-looper Handler makes the callback run on the main thread,
                // not the worker thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.handleMessage(Message.obtain(null, merged ? MERGED : FAILED, output));
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /** Does the join on the calling thread; true once the output is written. */
    public static boolean mergeNow(String[] inputs, String output) {
        List<Movie> movies = new ArrayList<>();
        List<Track> videoTracks = new ArrayList<>();
        List<Track> audioTracks = new ArrayList<>();
        try {
            for (String input : inputs) {
                Movie movie;
                try {
                    // The inner try lets one unreadable input be skipped without aborting the
                    // whole join.
                    movie = MovieCreator.build(input);
                } catch (Exception e) {
                    AppLog.warning(TAG, "skipped " + input + ": " + e);
                    continue;
                }
                movies.add(movie);
                for (Track track : movie.getTracks()) {
                    if ("vide".equals(track.getHandler())) {
                        videoTracks.add(track);
                    } else if ("soun".equals(track.getHandler())) {
                        audioTracks.add(track);
                    }
                }
            }
            // With an empty inputs array or only unreadable inputs, this returns false before the
            // output file is opened.
            if (videoTracks.isEmpty() && audioTracks.isEmpty()) {
                return false;
            }
            Movie result = new Movie();
            if (!videoTracks.isEmpty()) {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[0])));
            }
            if (!audioTracks.isEmpty()) {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
            }
            Container container = new DefaultMp4Builder().build(result);
            try (RandomAccessFile file = new RandomAccessFile(output, "rw")) {
                // Truncating first keeps stale bytes from an older, longer file from trailing the
                // new container.
                file.setLength(0);
                FileChannel channel = file.getChannel();
                container.writeContainer(channel);
            }
            return true;
        } catch (Exception e) {
            AppLog.error(TAG, "merge failed: " + e);
            return false;
        } finally {
            // Tracks are closed only here, after writeContainer, because the AppendTracks read
            // samples from them while writing.
            for (Movie movie : movies) {
                for (Track track : movie.getTracks()) {
                    try {
                        track.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
