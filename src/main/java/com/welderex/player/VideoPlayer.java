package com.welderex.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.welderex.utils.AppLog;
import com.welderex.utils.Application;

import f.g.a.a.h1.b0;
import f.g.a.a.h1.m0;
import f.g.a.a.j1.k_2;
import f.g.a.a.k1.u;
import f.g.a.a.l0;
import f.g.a.a.l1.k0;
import f.g.a.a.m1.p;
import f.g.a.a.m1.q;
import f.g.a.a.n0;
import f.g.a.a.o0;
import f.g.a.a.w;
import f.g.a.a.w0;
import f.g.a.a.x0;
import f.g.a.a.y;

/**
 * Registers itself with its own player for state and video-size events and forwards them to the
 * listeners set here.
 */
public class VideoPlayer implements n0.b, q {

    private Context context;
    private Surface surface;
    private String sourceUrl;
    private b0 mediaSource = null;
    /**
     * Set once the ready listener has been told. Cleared by reload.
     */
    private boolean ready = false;
    private EndListener audioPlayer;
    private ReadyListener readyListener;
    private SeekListener seekListener;
    private SizeListener sizeListener;
    private w0 player;
    // No-op caller passed when releasing the media source after a failed prepare
    private b0.b emptyListener = new b0.b() {
        @Override
        public void a(b0 source, x0 timeline, Object manifest) {

        }
    };

    public VideoPlayer(Context context) {
        this.context = context;
        initPlayer(context);
    }

    /**
     * The null check keeps one player per instance, registered once for both callback types.
     */
    private void initPlayer(Context context) {
        if (player == null) {
            player = y.b(context);
            player.b((q) this);
            player.a((n0.b) this);
        }
    }

    @Override
    public void a() {
        o0.a(this);
    }

    @Override
    public void a(l0 playbackParameters) {
        o0.a(this, playbackParameters);
    }

    @Override
    public void a(w error) {

    }

    @Override
    public void a(x0 timeline, Object manifest, int reason) {
        o0.a(this, timeline, manifest, reason);
    }

    @Override
    public void a(m0 trackGroups, k_2 trackSelections) {

    }

    @Override
    public void b() {
    }

    @Override
    public void a(boolean playWhenReady, int state) {

        // 3 = ready
        if (state == 3) {
            // Fires once per load. ready is only set when a listener exists, and reload clears it,
            // so the next ready state notifies again.
            if (!ready) {
                if (readyListener != null) {
                    ready = true;
                    readyListener.onReady(this);
                }
            }
        }

        // 4 = ended
        if (state == 4) {
            if (audioPlayer != null) {
                audioPlayer.onEnd(this);
            }
        }
    }

    @Override
    public void a(boolean playWhenReady) {
        o0.a(this, playWhenReady);
    }

    @Override
    public void b(boolean shuffleModeEnabled) {
        o0.b(this, shuffleModeEnabled);
    }

    @Override
    public void a(int width, int height) {
        p.a(this, width, height);
    }

    @Override
    public void a(int width, int height, int unappliedRotation, float pixelWidthHeightRatio) {
        if (sizeListener != null) {
            sizeListener.onSizeChanged(this, width, height);
        }
    }

    @Override
    public void b(int repeatMode) {
        o0.a(this, repeatMode);
    }

    @Override
    public void a(int state) {
        o0.b(this, state);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setVolume(float left, float right) {
        // Only left is passed on. right has no effect.
        player.a(left);
    }

    public void setAudioPlayer(EndListener audioPlayer) {
        this.audioPlayer = audioPlayer;
    }

    public int getCurrentPosition() {
        if (player != null) {
            // The long position is narrowed to int. Returns 0 without a player.
            return (int) (player.getCurrentPosition());
        }
        return 0;
    }

    public void seekTo(int positionMs) {
        // Seeks are dropped until Application reports it is initialized.
        if (player == null || !Application.isInitialized()) {
            return;
        }

        player.a((long) positionMs);

        final VideoPlayer videoPlayer = this;
        // new Handler() binds to the calling thread's Looper, so seekTo must run on a looper
        // thread. The listener fires 200 ms after the request, not when the seek finishes.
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
            return player.i();
        }

        return false;
    }

    public void pause() {
        if (player != null) {
            player.a(false);
        }
    }

    /**
     * Needs loadSource first, because mediaSource is used here. Does nothing without a surface.
     * Ends in the same state pause() sets.
     */
    public void reload() {

        if (surface == null) {
            return;
        }

        ready = false;
        player.y();
        player.b();

        try {
            // 1 = repeat one
            player.c(1);
            player.a(mediaSource, true, true);
            if (surface != null) {
                player.a(surface);
            }

            player.a(false);
        } catch (Exception e) {
            // The current source gets the no-op listener, is rebuilt from sourceUrl and is handed
            // to the player again without reattaching the surface.
            mediaSource.a(emptyListener);
            if (player != null) {
                player.b();
                loadSource(sourceUrl);
                player.a(mediaSource, true, true);
                player.a(false);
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

    /**
     * Only builds the media source. The player picks it up on the next reload.
     */
    public void loadSource(String sourceUrl) {
        this.sourceUrl = sourceUrl;

        u dataSourceFactory = new u(context, k0.a(context, "ExampleApp"));
        Uri mp4VideoUri = Uri.parse(sourceUrl);

        f.g.a.a.h1.w.d_2 extractorsFactory = new f.g.a.a.h1.w.d_2(dataSourceFactory);
        extractorsFactory.a("");
        extractorsFactory.a(new f.g.a.a.d1.e_2());
        extractorsFactory.a(1024 * 1024);
        mediaSource = extractorsFactory.a(mp4VideoUri);
    }

    public void release() {
        player.A();
    }

    public void stop() {
        if (player != null) {
            player.A();
        }
    }

    public void play() {
        if (player != null) {
            player.a(true);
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
