/*
 * Drives an ExoPlayer instance for video. loadSource builds a progressive media source from a URL,
 * setSurface stores the output surface, and reload prepares that source onto the surface, paused
 * and repeating one item. The player reports its state and size changes back to this class, which
 * forwards them to the optional ready, end and size listeners. Callers must run loadSource and
 * setSurface before reload, then play. The player is created once in the constructor and is not
 * recreated after release.
 */
package com.welderex.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.welderex.utils.AppLog;
import com.welderex.utils.Application;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;

public class VideoPlayer implements Player.EventListener, VideoListener {

    private Context context;
    private Surface surface;
    private String sourceUrl;
    private MediaSource mediaSource = null;
    /**
     * Makes the ready callback fire once per prepare; reload clears it, and it is set only when a
     * ready listener received the callback.
     */
    private boolean ready = false;
    private EndListener endListener;
    private ReadyListener readyListener;
    private SeekListener seekListener;
    private SizeListener sizeListener;
    private SimpleExoPlayer player;
    // No-op caller passed when releasing the media source after a failed prepare
    private MediaSource.MediaSourceCaller emptyListener = new MediaSource.MediaSourceCaller() {
        @Override
        public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {

        }
    };

    public VideoPlayer(Context context) {
        this.context = context;
        initPlayer(context);
    }

    /**
     * Creates the player only when none exists, and registers this object for both player events
     * and video size changes.
     */
    private void initPlayer(Context context) {
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(context);
            player.addVideoListener(this);
            player.addListener(this);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {

        // 3 = ready
        if (state == Player.STATE_READY) {
            // If no ready listener is set at the first READY state, ready stays false, so a
            // listener set later is still notified on the next READY.
            if (!ready) {
                if (readyListener != null) {
                    ready = true;
                    readyListener.onReady(this);
                }
            }
        }

        // 4 = ended
        if (state == Player.STATE_ENDED) {
            // Unlike the ready callback, this fires on every ENDED state.
            if (endListener != null) {
                endListener.onEnd(this);
            }
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotation, float pixelWidthHeightRatio) {
        if (sizeListener != null) {
            sizeListener.onSizeChanged(this, width, height);
        }
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setVolume(float left, float right) {
        // Only the left value is applied, as one volume for the whole player; right is ignored.
        player.setVolume(left);
    }

    public void setEndListener(EndListener endListener) {
        this.endListener = endListener;
    }

    public int getCurrentPosition() {
        if (player != null) {
            // The position in milliseconds is narrowed from long to int.
            return (int) (player.getCurrentPosition());
        }
        return 0;
    }

    public void seekTo(int positionMs) {
        // Skips the seek while the player is missing or the application reports that it is not
        // initialized.
        if (player == null || !Application.isInitialized()) {
            return;
        }

        player.seekTo((long) positionMs);

        final VideoPlayer videoPlayer = this;
        // The seek listener is told 200 ms after the seek is issued, not when the seek completes.
        // The call runs on the looper of the calling thread, and whichever seek listener is set
        // when the delay ends is the one called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seekListener != null) {
                    seekListener.onSeek(videoPlayer);
                }
            }
        }, 200);
    }

    public int getDuration() {
        AppLog.verbose("dev_frame", "" + player.getDuration());

        return (int) (player.getDuration());
    }

    public boolean isPlaying() {
        if (player != null) {
            // Reports the play-when-ready flag, so this is also true while buffering or before the
            // first ready state, not only during actual playback.
            return player.getPlayWhenReady();
        }

        return false;
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    public void reload() {

        // Without a stored surface nothing happens, and ready keeps its value.
        if (surface == null) {
            return;
        }

        ready = false;
        player.clearVideoSurface();
        player.stop();

        try {
            // 1 = repeat one
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            // Resets position and state so the source is prepared from its start; loadSource must
            // have set mediaSource first.
            player.prepare(mediaSource, true, true);
            if (surface != null) {
                player.setVideoSurface(surface);
            }

            player.setPlayWhenReady(false);
        } catch (Exception e) {
            // On failure the source is released, rebuilt from the stored URL and prepared again,
            // still paused.
            mediaSource.releaseSource(emptyListener);
            if (player != null) {
                player.stop();
                loadSource(sourceUrl);
                player.prepare(mediaSource, true, true);
                player.setPlayWhenReady(false);
            }
        }
    }

    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
    }

    public void setSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public void setSizeListener(SizeListener listener) {
        this.sizeListener = listener;
    }

    public void loadSource(String sourceUrl) {
        this.sourceUrl = sourceUrl;

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "ExampleApp"));
        Uri mp4VideoUri = Uri.parse(sourceUrl);

        ExtractorMediaSource.Factory extractorsFactory = new ExtractorMediaSource.Factory(dataSourceFactory);
        extractorsFactory.setCustomCacheKey("");
        extractorsFactory.setExtractorsFactory(new DefaultExtractorsFactory());
        // The continue-loading check runs every 1024 * 1024 = 1,048,576 bytes.
        extractorsFactory.setContinueLoadingCheckIntervalBytes(1024 * 1024);
        mediaSource = extractorsFactory.createMediaSource(mp4VideoUri);
    }

    public void release() {
        player.release();
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    public void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    public interface ReadyListener {
        void onReady(VideoPlayer player);
    }

    public interface SeekListener {
        void onSeek(VideoPlayer player);
    }

    public interface SizeListener {
        void onSizeChanged(VideoPlayer player, int width, int height);
    }

    public interface EndListener {
        void onEnd(VideoPlayer player);
    }
}
