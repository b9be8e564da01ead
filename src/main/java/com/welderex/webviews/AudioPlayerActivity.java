/*
 * Plays an audio URL taken from the "AUDIO_URL" intent extra through two separate players.
 * ExoPlayer is built by initializePlayer when the activity starts or resumes, depending on API
 * level; it is wired to the PlayerControlView and resumed from the saved window and position.
 * releaseExoPlayer saves that state and frees the player on pause or stop. A platform MediaPlayer
 * with a MediaController is built only by prepareMediaPlayer after the retry animation ends; it
 * reports back through onPrepared or onError and is driven by the controller through the
 * MediaPlayerControl methods here. Both players read audioUrl, which releaseMediaPlayer clears on
 * swipe-down and in onDestroy.
 */
package com.welderex.webviews;

import android.animation.Animator;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.utils.AppLog;
import com.welderex.utils.SwipeGestureHandler;
import com.live.hootout.R;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlayerFactory;

public class AudioPlayerActivity extends MyFeedsReplyActivity implements MediaController.MediaPlayerControl, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private static final String TAG  = AudioPlayerActivity.class.getName();
    /**
     * Holds the current controller; the hide() override made in prepareMediaPlayer compares itself
     * against this field.
     */
    private MediaController mediaController = null;
    private MediaPlayer mediaPlayer = null;
    private String audioUrl = null;
    private TextView closeButton = null;
    private RelativeLayout controllerHolder = null;
    private RelativeLayout audioContainer = null;
    private TextView retryButton = null;
    private TextView messageText = null;
    private ProgressBar progressBar = null;

    private PlayerControlView playerControlView;
    private SimpleExoPlayer exoPlayer;
    /**
     * Together with currentWindow and playbackPosition, this is captured by releaseExoPlayer and
     * applied by initializePlayer, so playback resumes where it stopped. Example: if the player is
     * released at 42000 ms in window 0, the next player seeks to window 0 at 42000 ms and keeps
     * the earlier play or pause choice.
     */
    private boolean playWhenReady = true;
    private int currentWindow = 0;
    private long playbackPosition = 0;
    /**
     * Built once and added to each new ExoPlayer; releaseExoPlayer removes it before release.
     */
    private PlayerStateListener eventListener = null;

    private void setViewVisibility(View view, boolean show) {
        // Uses GONE rather than INVISIBLE, so hidden views take no space in the layout.
        int visibility = show ? View.VISIBLE : View.GONE;
        view.setVisibility(visibility);
    }

    private MediaSource buildMediaSource(Uri uri) {
        // Builds a progressive source for a single media file read through the default data
        // sources, with "exoplayer-podcast" as the user agent.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "exoplayer-podcast");
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }

    /**
     * Toggles only the progress bar, while showLoading and showError also switch the retry button
     * and the message.
     */
    private void setLoadingVisible(boolean visible) {
        setViewVisibility(progressBar, visible);
    }

    /**
     * This also clears audioUrl, so any later step that reads it gets null. It is safe to call
     * when no MediaPlayer exists. The controller is hidden and dropped with the player.
     */
    private void releaseMediaPlayer() {
        audioUrl = null;
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = null;
        // The field is cleared before hide() is called because the overridden hide() only reaches
        // super.hide() once the controller is no longer the current one; calling hide() first
        // would leave it showing.
        MediaController controller = mediaController;
        mediaController = null;
        if(controller != null) {
            controller.hide();
        }
    }

    /*
        EXO PLAYER START
     */

    private void initializePlayer() {
        // A new ExoPlayer is built on every call. When Util.SDK_INT is 24 or more this happens in onStart;
        // otherwise it happens in onResume. The matching release runs in onStop or onPause.
        exoPlayer = ExoPlayerFactory.newSimpleInstance(this);
        playerControlView.setPlayer(exoPlayer);
        MediaSource mediaSource = buildMediaSource(Uri.parse(audioUrl));
        exoPlayer.setPlayWhenReady(playWhenReady);
        // The seek comes before prepare, so the first load starts at the saved position.
        exoPlayer.seekTo(currentWindow, playbackPosition);
        if (eventListener == null)
            eventListener = new PlayerStateListener();
        exoPlayer.addListener(eventListener);
        // prepare with resetPosition and resetState both false keeps the seek made above instead
        // of starting from the beginning.
        exoPlayer.prepare(mediaSource, false, false);
    }

    // Events other than state changes are ignored.
    private class PlayerStateListener implements Player.EventListener {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        /**
         * Idle and buffering show the progress bar, ready hides it, and ended leaves it as it was;
         * every change is logged with the padded state label.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString;
            switch (playbackState) {
                case Player.STATE_IDLE:
                    setLoadingVisible(true);
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case Player.STATE_BUFFERING:
                    setLoadingVisible(true);
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    break;
                case Player.STATE_READY:
                    setLoadingVisible(false);
                    stateString = "ExoPlayer.STATE_READY     -";
                    break;
                case Player.STATE_ENDED:
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    break;
                default:
                    setLoadingVisible(false);
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }
            AppLog.verbose(TAG, "changed state to " + stateString + " playWhenReady: " + playWhenReady);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    }

    /*
        EXO PLAYER END
     */
    @Override
    public void onClick(View view) {
        // The retry button spins one full turn over 750 ms, and the MediaPlayer is prepared only
        // when the animation ends.
        if(view.getId() == R.id.btn_retry){
            retryButton.animate()
                    .rotationBy(360)
                    .setDuration(750)
                    .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    prepareMediaPlayer();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).start();
        }
    }

    /**
     * Replaces any existing MediaPlayer and MediaController with new ones and starts asynchronous
     * preparation; the outcome arrives later in onPrepared or onError. Any exception thrown during
     * setup, such as from setDataSource, is caught and shown as the error state.
     */
    private void prepareMediaPlayer() {
        try {
            if(TextUtils.isEmpty(audioUrl)){
                Toast.makeText(AudioPlayerActivity.this, "URL Not found", Toast.LENGTH_LONG).show();
            }

            if(mediaPlayer != null) {
                // Frees the previous native player before the field is overwritten, so repeated
                // retries do not keep several players alive.
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioUrl);
            mediaPlayer.setOnBufferingUpdateListener(AudioPlayerActivity.this);
            mediaPlayer.setOnCompletionListener(AudioPlayerActivity.this);
            mediaPlayer.setOnPreparedListener(AudioPlayerActivity.this);
            mediaPlayer.setOnErrorListener(AudioPlayerActivity.this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // hide() is overridden to act only once this controller is no longer the current one,
            // so once shown the controller stays on screen instead of timing out.
            mediaController = new MediaController(AudioPlayerActivity.this){
                @Override
                public void hide() {
                    if(mediaController != this) {
                        super.hide();
                    }
                }
            };

            // The controller is shown attached to controllerHolder.
            mediaController.setAnchorView(controllerHolder);
            // prepareAsync returns at once, so the loading state stays until a callback arrives.
            mediaPlayer.prepareAsync();
            showLoading();
        } catch(Exception e) {
            e.printStackTrace();
            showError();
        }
    }

    /**
     * Position, window and play state are read before release, because a released player can no
     * longer report them. Setting the field to null lets onResume see that a new player is needed;
     * when there is no player, nothing happens.
     */
    private void releaseExoPlayer() {
        if(exoPlayer != null) {
            playWhenReady = exoPlayer.getPlayWhenReady();
            playbackPosition = exoPlayer.getCurrentPosition();
            currentWindow = exoPlayer.getCurrentWindowIndex();
            exoPlayer.removeListener(eventListener);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    private void showLoading() {
        setViewVisibility(progressBar, true);
        setViewVisibility(retryButton, false);
        setViewVisibility(messageText, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        closeButton = (TextView) findViewById(R.id.btn_close);
        // Closing goes through finish; onDestroy then releases the MediaPlayer.
        closeButton.setOnClickListener(view -> finish());

        // Null when the extra is absent; both players read this field later.
        audioUrl = getIntent().getStringExtra("AUDIO_URL");
        controllerHolder = (RelativeLayout) findViewById(R.id.audio_controller_holder);
        retryButton = (TextView) findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(this);
        messageText = (TextView) findViewById(R.id.text_message);

        audioContainer = (RelativeLayout) findViewById(R.id.audio_container);
        audioContainer.setOnTouchListener(new SwipeGestureHandler(AudioPlayerActivity.this) {

            @Override
            public void onSwipeDown(float offsetY) {
                // Releases the MediaPlayer and hides its controller before the activity finishes.
                releaseMediaPlayer();
                finish();
            }

        });

        // Setting a listener, even an empty one, makes the container clickable.
        audioContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_loading);
        playerControlView = (PlayerControlView) findViewById(R.id.audio_controller_view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the MediaPlayer is freed here; the ExoPlayer was already released in onPause or
        // onStop.
        releaseMediaPlayer();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int errorCode, int extra) {
        // Codes not listed below leave the message empty, so the toast is blank.
        String errorMessage = "";
        switch (errorCode) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
                errorMessage = "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
            }
            break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
                errorMessage = "MEDIA_ERROR_SERVER_DIED";
            }
            break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
                errorMessage = "MEDIA_ERROR_UNKNOWN";
            }
            break;
            case MediaPlayer.MEDIA_ERROR_IO: {
                errorMessage = "MEDIA_ERROR_IO";
            }
            break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED: {
                errorMessage = "MEDIA_ERROR_MALFORMED";
            }
            break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
                errorMessage = "MEDIA_ERROR_UNSUPPORTED";
            }
            break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: {
                errorMessage = "MEDIA_ERROR_TIMED_OUT";
            }
            break;
        }
        Toast.makeText(AudioPlayerActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
        AppLog.verbose("AUDIO_STREAM", "Stream ERROR : " + errorMessage);
        showError();
        // Returning false tells MediaPlayer the error was not handled, which makes it call
        // onCompletion; that method does nothing here.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When Util.SDK_INT is below 24, the ExoPlayer is released on pause. The other branch releases it
        // in onStop.
        if (Util.SDK_INT < Build.VERSION_CODES.N)
            releaseExoPlayer();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
            hideError();
            Toast.makeText(AudioPlayerActivity.this, "success", Toast.LENGTH_SHORT).show();
            // Points the controller at this activity, whose MediaPlayerControl methods forward to
            // mediaPlayer.
            mediaController.setMediaPlayer(this);

        // Handler() binds to the calling thread's looper, so enabling and showing the controller
        // run after this callback returns.
        new Handler().post(new Runnable() {
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When Util.SDK_INT is 24 or more, onStart normally creates the player already. The null check
        // only rebuilds it if none exists.
        if (Util.SDK_INT < Build.VERSION_CODES.N || exoPlayer == null) {
            initializePlayer();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            initializePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Util.SDK_INT >= Build.VERSION_CODES.N)
            releaseExoPlayer();
    }

    /*
        MEDIA PLAYER OVERRIDES START
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    /**
     * Pause and both seek directions are always reported as allowed, so the controller enables all
     * of those buttons.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Always 0 because onBufferingUpdate stores nothing, so the controller shows no buffered
     * progress.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Every getter and command here checks for a null player, so the controller can still poll
        // after releaseMediaPlayer; it then sees position 0 and not playing.
        return (mediaPlayer != null) ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return (mediaPlayer != null) ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return (mediaPlayer != null) && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if(mediaPlayer != null){
            mediaPlayer.pause();
        }
    }

    @Override
    public void seekTo(int i) {
        if(mediaPlayer != null){
            mediaPlayer.seekTo(i);
        }
    }

    @Override
    public void start() {
        if(mediaPlayer != null){
            mediaPlayer.start();
        }
    }

    /*
        MEDIA PLAYER OVERRIDES END
     */
    public void hideError(){
        // Used once preparation succeeds: hides the progress bar, retry button and message
        // together.
        setViewVisibility(progressBar, false);
        setViewVisibility(retryButton, false);
        setViewVisibility(messageText, false);
    }

    /**
     * Swaps the progress bar for the retry button and message so the user can try again.
     */
    public void showError(){
        setViewVisibility(progressBar, false);
        setViewVisibility(retryButton, true);
        setViewVisibility(messageText, true);
    }
}
