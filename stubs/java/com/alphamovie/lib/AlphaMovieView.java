// Stand-in for AlphaMovieView (com.alphamovie.lib, not served here): a TextureView that plays a video
// with a MediaPlayer, without the library's chroma-key shader (the accuracy is kept but not applied).
// setVideoFromUri loads the video and starts it once prepared; the started listener hears each start.
package com.alphamovie.lib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * The player and its surface can arrive in either order: setVideoFromUri attaches the surface if
 * the texture already exists, otherwise onSurfaceTextureAvailable attaches it later. After release
 * the player is null, so start, pause and isPlaying do nothing until setVideoFromUri makes a new
 * one.
 */
public class AlphaMovieView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "AlphaMovieView";

    public interface OnVideoStartedListener {
        void onVideoStarted();
    }

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private OnVideoStartedListener onVideoStartedListener;
    private float accuracy;
    private int viewWidth;
    private int viewHeight;
    private int videoWidth;
    private int videoHeight;

    public AlphaMovieView(Context context) {
        this(context, null);
    }

    public AlphaMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOpaque(false);
        setSurfaceTextureListener(this);
        mediaPlayer = new MediaPlayer();
    }

    public void setVideoFromUri(Context context, Uri uri) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, uri);
            if (surface != null) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.setLooping(true);
            mediaPlayer.setOnPreparedListener(mp -> start());
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot play " + uri, e);
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void start() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            if (onVideoStartedListener != null) {
                onVideoStartedListener.onVideoStarted();
            }
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setOnVideoStartedListener(OnVideoStartedListener listener) {
        this.onVideoStartedListener = listener;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    /** The size the view is laid out at, once set. */
    public void setViewWidth(int width) {
        this.viewWidth = width;
        requestLayout();
    }

    public void setViewHeight(int height) {
        this.viewHeight = height;
        requestLayout();
    }

    public void setVideoWidth(int width) {
        this.videoWidth = width;
    }

    public void setVideoHeight(int height) {
        this.videoHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both setViewWidth and setViewHeight must have set a positive size before it takes
        // effect; with either still zero, the parent's measure specs decide.
        if (viewWidth > 0 && viewHeight > 0) {
            setMeasuredDimension(viewWidth, viewHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
