/*
 * Plays one video file on a TextureView's surface through a VideoPlayer and keeps the seek bar,
 * time label, play button and the PlayerOverlays widgets in step with it. One instance is shared
 * through getInstance. setPlayButton must run before attachTextureView, and the seek bar and data
 * source must be set before setupSurface starts playback. setupSurface waits through
 * pendingSurfaceStart until onSurfaceTextureAvailable, then startPlayback builds the player and
 * wires its end, size, seek and ready listeners. Positions use two units, milliseconds for the
 * player and progress steps (ms × 0.025) for the seek bar and overlays, and flags such as paused,
 * completed and pendingResume carry state across the asynchronous callbacks.
 */
package com.welderex.player;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welderex.CreatorActivity;
import com.welderex.creator.PageManager;
import com.welderex.element.BaseElement;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import lombok.SneakyThrows;

public class AndroidPlayer implements TextureView.SurfaceTextureListener, SurfaceTexture.OnFrameAvailableListener {

    /**
     * Height requested through setViewHeight; attachTextureView applies it, together with
     * viewWidth, only when both are non-zero.
     */
    private int viewHeight = 0;
    /**
     * Set by pause(), which pauses the media player. Cleared by resumePlayer() and replay().
     * Overlay widgets read it through isPaused().
     */
    private boolean paused = false;
    /**
     * Set when the surface is destroyed while a player exists, so the next setupSurface and the
     * ready listener restore the saved position instead of starting fresh; the next frame update
     * or release() clears it.
     */
    private boolean pendingResume = false;
    /**
     * True once onResume has run; while it is false setupSurface only defers itself, and
     * setupSurface clears it again when the view has no SurfaceTexture yet.
     */
    private boolean surfaceReady = false;
    /**
     * Records a setupSurface call made before the surface existed, so onResume runs it once when
     * the texture arrives.
     */
    private boolean pendingSurfaceStart = false;
    /**
     * Set by the end listener; while true pause() does nothing and getProgressMax reports
     * maxProgress.
     */
    private boolean completed = false;
    private int viewWidth = 0;
    /**
     * Player position saved on each frame update, returned by getCurrentPosition when the player
     * reports a value outside 0..durationMs.
     */
    private int lastPosition = 0;
    private int maxProgress = 0;
    /**
     * Millisecond position resumePlayer seeks to; pause() stores the player position here and
     * resumePlayer zeroes it after use.
     */
    private int pendingSeekPosition = 0;
    private boolean hasFrame = false;
    private boolean muted = false;
    /**
     * Chosen in the ready listener as the larger of the metadata duration and the player's own
     * duration.
     */
    private int durationMs;
    /**
     * Extra pixels added to one screen dimension before fitting the video; see
     * updateTextureViewSize.
     */
    private int screenOffset = 0;
    private int[] videoSize = new int[2];
    /**
     * Set by attachTextureView so only the first size report after a view is attached resizes it.
     */
    private boolean sizeNeedsUpdate = false;
    /**
     * Starts as the decoded video size and is then replaced by the size fitted to the screen.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Created by the first getInstance call; later calls ignore their parent argument.
     */
    private static AndroidPlayer instance;

    /**
     * When false updateTextureViewSize resets the texture transform; when true it calls
     * dismissCover on the activity instead.
     */
    boolean scaleMatrixMode = false;

    /**
     * Separate metadata reader on the same file, used by getDuration and getCurrentFrame;
     * startPlayback recreates it each time.
     */
    private MediaMetadataRetriever retriever;
    private SeekBar seekBar;

    private String dataSourcePath;

    TextView timeLabel;
    private PlayerOverlays overlays;
    private PlayerListener playbackCallback;

    private VideoPlayer player;

    private TextureView textureView;

    private TextView playButton;

    Resources resources;

    /**
     * The root's resources supply the play and pause icon strings used on the play button.
     */
    private AndroidPlayer(ViewGroup root) {

        overlays = new PlayerOverlays(root, this);
        resources = root.getResources();

    }

    /**
     * Passes the shared instance to cameraController.setListener on every call when a controller
     * exists.
     */
    public static AndroidPlayer getInstance(ViewGroup parent) {
        if (instance == null) instance = new AndroidPlayer(parent);

        if (CreatorActivity.cameraController != null) {
            CreatorActivity.cameraController.setListener(instance);
        }
        return instance;
    }

    private void logMessage(String msg) {
        AppLog.debug("android_player", "" + msg);
    }

    /**
     * Fitting is skipped when the video already matches the layout box exactly; otherwise the
     * fitted size is truncated to ints and stored height first, e.g. a result of {1920.0, 1080.0}
     * gives originalDim "1080.0x1920.0".
     */
    private void fitVideoSize(int layoutWidth, int layoutHeight, boolean isHorizontal) {
        if (videoWidth != layoutWidth || videoHeight != layoutHeight) {
            double[] size = WelderexHelper.fitDoubleSize(Double.parseDouble("" + videoWidth), Double.parseDouble("" + videoHeight), Double.parseDouble("" + layoutWidth), Double.parseDouble("" + layoutHeight));
            if (videoWidth != size[0] || videoHeight != size[1]) {
                videoWidth = (int) size[0];
                videoHeight = (int) size[1];
                CreatorMediaFragment.originalDim = size[1] + "x" + size[0];
            }
        }
    }


    /**
     * Takes progress steps. Overlays are redrawn up to the step, then it is turned back into ms by
     * dividing by 0.025, so step 50 seeks to 2000 ms. Clearing completed lets pause() act again,
     * and the seek listener switches the icon to pause if playback goes on.
     */
    private void seekTo(final int dragPosition) {
        completed = false;

        overlays.seekToPosition(dragPosition, this.isPaused());

        int seekValue = (int) (dragPosition / 0.025);
        if (player != null) {
            player.seekTo(seekValue);
        }
        playButton.setText(resources.getString(R.string.icon_play));
    }

    /**
     * Formats milliseconds as mm:ss, dropping partial seconds: 75 400 ms gives 01:15, 9 000 ms
     * gives 00:09, and 6 000 000 ms gives 100:00.
     */
    private void updateTimeLabel(int currentPos) {
        if (timeLabel != null) {

            int secondsVideo = currentPos / 1000;
            String minutes = "";
            String seconds = "";

            if (secondsVideo < 60) {
                seconds = secondsVideo + "";
                if (secondsVideo < 10) {
                    seconds = "0" + secondsVideo;
                }

                minutes = "00:";
            } else {
                int min = secondsVideo / 60;
                secondsVideo = secondsVideo % 60;

                minutes = min + "";
                if (min < 10) {
                    minutes = "0" + min;
                }

                seconds = secondsVideo + "";
                if (secondsVideo < 10) {
                    seconds = "0" + secondsVideo;
                }

                minutes += ":";
            }

            String text = minutes + seconds;

            timeLabel.setText(text);
        }
    }

    /**
     * Seeks to pendingSeekPosition, then 200 ms later calls pause(), which pauses at that point.
     * The Handler binds to the calling thread's Looper, so this must run on a Looper thread.
     */
    private void playAfterDelay() {
        resumePlayer();
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        pause();
                    }
                },
                200
        );
    }

    /**
     * Any earlier player and retriever are released first, so a second call replaces the playback
     * instead of adding one.
     */
    private void startPlayback(Surface surface) {
        releasePlayer();
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // CreatorActivity.cameraController must be set here, because its activity is the player's
        // context.
        player = new VideoPlayer(CreatorActivity.cameraController.getActivity());
        retriever = new MediaMetadataRetriever();

        VideoPlayer.EndListener playListener = new VideoPlayer.EndListener() {
            @Override
            public void onEnd(VideoPlayer mp) {
                // On completion the last frame's overlays are shown and completed is set. 100 ms
                // later replay() rewinds, and 100 ms after that pause() pauses, leaving the player
                // at the start and paused.
                overlays.startComponents();
                completed = true;
                overlays.showUpTo(maxProgress);
                overlays.setPosition(maxProgress);
                seekBar.setProgress(seekBar.getMax());


                playbackCallback.onPlay();

                playButton.setText(resources.getString(R.string.icon_play));

                CreatorActivity.cameraController.getVideoEditor().setPlaybackState(true, null);

                // With playing true, setTagProgress rewinds every GIF overlay in the container to
                // the full duration.
                overlays.setTagProgress(durationMs, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        replay();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pause();
                            }
                        }, 100);
                    }
                }, 100);
            }
        };

        player.setEndListener(playListener);
        // Only the first report after attachTextureView is applied; later reports are ignored
        // until another view is attached.
        player.setSizeListener(new VideoPlayer.SizeListener() {
            @Override
            public void onSizeChanged(VideoPlayer player1, int width, int height) {
                if (sizeNeedsUpdate) {
                    videoSize[0] = width;
                    videoSize[1] = height;
                    CreatorMediaFragment.sourceDim = height + "x" + width;
                    sizeNeedsUpdate = false;
                    videoWidth = width;
                    videoHeight = height;

                    updateTextureViewSize();
                }
            }
        });
        player.setSeekListener(new VideoPlayer.SeekListener() {
            @Override
            public void onSeek(VideoPlayer player1) {
                AppLog.verbose("seek_complete", player1.getCurrentPosition() + " = " + player1.isPlaying() + " dev = ");

                // Converts the reached ms position back to progress steps, e.g. 2000 ms gives 50.
                overlays.setPosition((int) (player1.getCurrentPosition() * 0.025));

                boolean pausedInPreviousCondition = paused;

                // The player is started after every seek. If the paused flag was set, it is
                // paused again at once and the new position is saved, so a seek never changes the
                // paused state.
                player1.play();
                if (pausedInPreviousCondition) {
                    player1.pause();
                    overlays.resumeComponents();
                    pendingSeekPosition = player1.getCurrentPosition();
                } else {
                    String txt = resources.getString(R.string.icon_pause);
                    playButton.setText(txt);
                    // The onPause callback and the widget resync run only once onResume has marked
                    // the surface ready.
                    if (surfaceReady) {
                        playbackCallback.onPause();
                        overlays.updateComponentsWithOwner();
                    }
                }
            }
        });

        player.loadSource(dataSourcePath);
        // The retriever opens the same file through its descriptor; try-with-resources closes the
        // stream once setDataSource returns, and a failure is only printed.
        try (FileInputStream inputStream = new FileInputStream(dataSourcePath)) {

            retriever.setDataSource(inputStream.getFD());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        player.setSurface(surface);

        player.reload();
        player.setReadyListener(new VideoPlayer.ReadyListener() {

            @Override
            public void onReady(VideoPlayer mp) {
                // getDuration gives seconds; times 1000 and cut at the decimal point it becomes
                // whole ms, e.g. 12.5 s gives "12500.0" and then 12500.
                long durationFLoat = Long.parseLong(("" + getDuration() * 1000.0F).split("\\.")[0]);
                if (durationFLoat > 0 && durationFLoat > mp.getDuration()) {
                    durationMs = (int) durationFLoat;
                } else {
                    durationMs = mp.getDuration();
                }
                // Set seekbar maximum value (duration in frame count)
                maxProgress = (int) (durationMs * 0.025);
                // A 10 000 ms video gives a seek bar maximum of 250.
                seekBar.setMax(maxProgress);

                // Restoring after a surface loss: a completed video resumes 500 ms before its end,
                // a saved position resumes 200 ms earlier (paused at 5000 ms resumes at 4800 ms),
                // and a zero position falls back to a short play then pause.
                if (pendingResume) {
                    overlays.pauseComponents();
                    if (completed) {
                        pendingResume = false;
                        pendingSeekPosition = mp.getDuration() - 500;
                        resumePlayer();
                        return;
                    }
                    if (pendingSeekPosition != 0) {
                        pendingSeekPosition -= 200;
                        resumePlayer();
                    } else {
                        playAfterDelay();
                    }
                } else {
                    // A fresh start seeks to pendingSeekPosition, plays, and pauses 200 ms later,
                    // so a frame is drawn but the video waits for the user.
                    playAfterDelay();
                }
            }
        });


    }

    /**
     * Only calls pause(); it never starts playback.
     */
    public void resumePlayback() {
        pause();
    }

    /**
     * Nulling the field makes every later player != null guard skip its work until a new player is
     * built.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Clears the paused flag and seeks. Playback restarts in the seek listener once the seek
     * completes. pendingSeekPosition is zeroed, so a later resume without a new pause starts at 0.
     */
    private void resumePlayer() {
        if(player != null){
            paused = false;
            overlays.setComponentPosition(pendingSeekPosition);
            player.seekTo(pendingSeekPosition);
            playButton.setText(resources.getString(R.string.icon_pause));
            overlays.setTagProgress(pendingSeekPosition, this.isPaused());
            pendingSeekPosition = 0;
        }

    }

    /**
     * While PageManager has a first widget the video is silenced whatever the arguments and the
     * page listener is made visible; otherwise muted forces silence. Does nothing before a player
     * exists.
     */
    public void setVolume(float left, float right) {
        if (player != null) {
            if (PageManager.getFirstWidget() != null) {
                player.setVolume(0f, 0f);
                if (PageManager.getListener() != null) {
                    PageManager.getListener().setVisible(true);
                }
            } else {
                if (!muted) {
                    player.setVolume(left, right);
                } else {
                    player.setVolume(0f, 0f);
                }

            }
        }

    }

    public void setScreenOffset(int offset) {
        this.screenOffset = offset;
    }

    /**
     * A negative reading or one past durationMs falls back to lastPosition; without a player the
     * result is 0.
     */
    public int getCurrentPosition() {
        if (player != null) {
            int currentPosition = player.getCurrentPosition();
            if (currentPosition < 0 || currentPosition > durationMs) {
                currentPosition = lastPosition;
            }
            return currentPosition;
        } else {
            return 0;
        }
    }

    /**
     * Copies the fitted videoWidth and videoHeight into the view's layout params; skipped when the
     * view or its params are missing.
     */
    private void applyLayoutSize() {
        if (textureView != null) {
            ViewGroup.LayoutParams viewLp = textureView.getLayoutParams();
            if (viewLp != null) {
                viewLp.width = videoWidth;
                viewLp.height = videoHeight;
                textureView.setLayoutParams(viewLp);
            }
        }
    }

    /**
     * The play button's click listener is set here, so setPlayButton must run first. When both
     * view sizes are set, the height is reduced by CreatorMediaFragment.extraOffset.
     */
    public void attachTextureView(TextureView textureView) {
        sizeNeedsUpdate = true;
        this.textureView = textureView;

        if (viewWidth != 0 && viewHeight != 0) {
            textureView.getLayoutParams().width = viewWidth;
            textureView.getLayoutParams().height = viewHeight - CreatorMediaFragment.extraOffset;
        }

        textureView.setSurfaceTextureListener(this);
        textureView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    WelderexHelper.hideKeyboard(v);
                }
            }
        });

        // With the keyboard open a tap only dismisses it; otherwise it toggles playback. In both
        // cases applyCreatorMode(false) runs afterwards.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WelderexHelper.isKeyboardVisible()) {
                    WelderexHelper.hideKeyboardAndClearFocus(CreatorActivity.cameraController.getActivity());
                } else {
                    togglePlayPause();
                }
                CreatorActivity.cameraController.getActivity().applyCreatorMode(false);
            }
        });
    }

    /**
     * A video wider than tall counts as landscape. screenOffset goes onto the screen height when
     * the device is in portrait and onto the width otherwise, whatever the video's shape; the
     * branches differ only in the flag passed on.
     */
    private void updateTextureViewSize() {
        boolean isLandscape = videoHeight < videoWidth;
        DisplayMetrics displaymetrics = resources.getDisplayMetrics();

        // Written before fitting; fitVideoSize overwrites it when the fitted size differs.
        CreatorMediaFragment.originalDim = videoHeight + "x" + videoWidth;


        if (isLandscape) {
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                fitVideoSize(displaymetrics.widthPixels, displaymetrics.heightPixels + screenOffset, true);
            } else {
                fitVideoSize(displaymetrics.widthPixels + screenOffset, displaymetrics.heightPixels, false);
            }

        } else {
            if (resources.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                fitVideoSize(displaymetrics.widthPixels + screenOffset, displaymetrics.heightPixels, true);
            } else {
                fitVideoSize(displaymetrics.widthPixels, displaymetrics.heightPixels + screenOffset, false);
            }
        }

        if (!scaleMatrixMode) {
            Matrix matrix = new Matrix();
            // A scale of 1 about the origin is the identity, removing any earlier transform on the
            // view.
            matrix.setScale(1, 1, 0, 0);
            textureView.setTransform(matrix);
        } else {
            CreatorActivity.cameraController.getActivity().dismissCover();
        }

        applyLayoutSize();

        AppLog.verbose("ogDim", "AndroidPlayer.java - updateTextureViewSize() " + CreatorMediaFragment.originalDim);
    }

    /**
     * Replaces the overlays' container and installs a WidgetDragListener on the new one.
     */
    public void attachOverlayContainer(ViewGroup overlays) {
        if (this.overlays != null) {
            this.overlays.setContainer(overlays, true);
        }
    }

    public void setPlayButton(TextView button) {
        this.playButton = button;
    }

    /**
     * progressValue changes only on user moves, so a touch without movement seeks to the previous
     * drag target (0 the first time). Touching the bar pauses through pause(), and the seek happens
     * on release.
     */
    public void attachSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressValue = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    progressValue = progress;
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The stored value is in progress steps, the unit seekTo(int) expects.
                seekTo(progressValue);
            }
        });
    }

    public void setTimeLabel(TextView bindedTextView) {
        timeLabel = bindedTextView;
    }

    /**
     * Records the element at the current overlay step, or maxProgress after completion, together
     * with the current ms time, and removes its live view. Ignored until a player exists.
     */
    public void addOverlayItem(BaseElement overlay) {
        if (overlay != null && player != null) {
            overlays.finishOverlay(overlay, this.getProgressMax(), this.getCurrentPosition());
        }

    }

    public void setPlaybackCallback(PlayerListener callback) {
        playbackCallback = callback;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    }

    /**
     * The texture becoming available is handled as a resume: the surface is marked ready and any
     * deferred setupSurface runs.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        onResume();
    }

    public void setDataSource(String path) {
        dataSourcePath = path;
    }


    /**
     * The first music widget, if any, is released and removed. The volume then follows the inverse
     * of the argument, true giving 0 and false giving 1, subject to setVolume's widget and mute
     * rules.
     */
    public void setAudioEnabled(boolean enabled) {
        overlays.releaseComponent(0);
        setMuted(false);

        float v = 0;
        if (!enabled) {
            v = 1;
        }
        setVolume(v, v);
    }

    /**
     * pendingResume records that playback must be restored, and pause() saves the position unless
     * the video had completed, in which case the ready listener restarts near the end. Returning
     * false tells TextureView not to release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (player != null) {
            pendingResume = true;
            pause();
            player.stop();
            overlays.stopComponents();
        }
        AppLog.verbose("player suface : ", "" + "destroyed");
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Runs for each new frame: the player position in progress steps moves the overlays and seek
     * bar, the label is refreshed, and overlays are drawn up to getProgressMax. The first frame
     * after a surface restore pauses again and restores full volume, which ends pendingResume.
     */
    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (player != null) {
            int progressValue = (int) (player.getCurrentPosition() * 0.025);

            overlays.setPosition(progressValue);
            this.updateTimeLabel(this.getCurrentPosition());
            seekBar.setProgress(progressValue);
            lastPosition = player.getCurrentPosition();
        }
        int progress = this.getProgressMax();

        overlays.showUpTo(progress);

        if (pendingResume) {
            pause();
            pendingResume = false;
            setVolume(1.0f, 1.0f);
            overlays.applyVolume(1, 1);
        }
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Seconds from the retriever's millisecond metadata, e.g. "12500" gives 12.5; 0 while no
     * retriever has been created.
     */
    public float getDuration() {
        if (retriever != null) {
            return Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
        }
        return 0f;
    }

    /**
     * Whole seconds, truncated: 12 999 ms gives 12.
     */
    public int getDurationSeconds() {
        if (player != null) {
            return player.getDuration() / 1000;
        }
        return 0;
    }

    /**
     * A flagged-paused player resumes through a seek, a playing one pauses and reports
     * onPlayingChanged(true), and one in neither state restarts from 0 through replay. The resume
     * and replay cases both end with onPause on the callback, which must be set.
     */
    public void togglePlayPause() {
        if (player == null) {
            logMessage("Player not initilized");
            return;
        }
        if (paused) {
            resumePlayer();

        } else if (player.isPlaying()) {
            pause();
            playbackCallback.onPlayingChanged(true);
            return;
        } else {
            replay();
        }

        playbackCallback.onPause();
    }


    /**
     * Pauses the media player, sets the paused flag and stores the position for resumePlayer.
     * Does nothing once completed or when already flagged.
     */
    public void pause() {
        if (player != null && !completed && !paused) {
            paused = true;

            player.pause();
            // resumeComponents calls pausePlayer on every music widget.
            overlays.resumeComponents();
            pendingSeekPosition = player.getCurrentPosition();


            playButton.setText(resources.getString(R.string.icon_play));
            overlays.setTagProgress(pendingSeekPosition, this.isPaused());
            CreatorActivity.cameraController.getVideoEditor().setPlaybackState(true, null);
        } else {
            AppLog.debug("android_player", "Player is not initilzed or playing is completed already");
        }
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    /**
     * Runs setupSurface when a call was deferred before the surface existed, and again when a
     * surface loss left pendingResume set.
     */
    public void onResume() {
        surfaceReady = true;
        boolean hasData = hasFrame;
        if (pendingSurfaceStart) {
            setupSurface();
            pendingSurfaceStart = false;
        }
        if (pendingResume) {
            setupSurface();
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setScaleMatrixMode(boolean scaleMatrixMode) {
        this.scaleMatrixMode = scaleMatrixMode;
    }

    /**
     * Before the surface is ready this only records pendingSurfaceStart. Otherwise it wraps the
     * view's SurfaceTexture in a Surface and calls startPlayback. A fresh start clears completed,
     * while a restore keeps it so the ready listener can choose the resume point. Without a
     * SurfaceTexture both flags are reset to wait for onResume again.
     */
    public void setupSurface() {
        if (!surfaceReady) {
            pendingSurfaceStart = true;
            return;
        }

        if (!pendingResume) {
            completed = false;
        }

        if (textureView == null || overlays == null) {
            logMessage("Surface not set");
        }

        SurfaceTexture previewSurface = null;
        try {
            previewSurface = textureView.getSurfaceTexture();
            if (previewSurface != null) {

                Surface surface = new Surface(previewSurface);
                startPlayback(surface);
                overlays.updateComponentsWithOwner();

                playButton.setText(resources.getString(R.string.icon_pause));
                updateTimeLabel(0);
                setVolume(1f, 1f);
            } else {
                surfaceReady = false;
                pendingSurfaceStart = true;
            }
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

    }

    public void clearOverlays() {
        overlays.clearComponents();
    }

    /**
     * Restarts from 0 and plays at once, after clearing overlay views, widget players and all
     * positions.
     */
    public void replay() {
        if (player != null) {
            overlays.clearAll();

            overlays.setPosition(0);
            overlays.showUpTo(0);
            // completed is kept during a surface restore, matching setupSurface.
            if (!pendingResume) {
                completed = false;
            }
            paused = false;
            pendingSeekPosition = 0;
            overlays.resetPosition();
            seekBar.setProgress(0);
            player.seekTo(0);
            player.play();

            playButton.setText(resources.getString(R.string.icon_pause));
        } else {
            logMessage("Player not initilized while replay");
        }
    }

    @SneakyThrows
    public void release() {

        paused = false;
        pendingResume = false;
        viewHeight = 0;
        viewWidth = 0;

        overlays.setPosition(0);

        maxProgress = 0;

        pendingSeekPosition = 0;
        surfaceReady = false;
        pendingSurfaceStart = false;

        completed = false;
        hasFrame = false;

        if (player != null) {
            player.seekTo(0);
            player.stop();
        }

        releasePlayer();

        overlays.clearComponents();
        if (retriever != null) {
            retriever.release();
        }
        updateTimeLabel(0);
    }

    public void pauseOverlays() {
        overlays.pauseComponents();
    }

    // Overlay widgets stay at full volume while the video track itself is silenced.
    public void muteVideoTrack() {
        overlays.applyVolume(1.0f, 1.0f);
        setVolume(0.0f, 0.0f);
        // muted is cleared after silencing, so a later setVolume with non-zero values makes the
        // track audible again.
        setMuted(false);
    }

    public void setHasFrame(boolean hasFrame) {
        this.hasFrame = hasFrame;
    }

    /**
     * getFrameAtTime takes microseconds, so this is the frame near 1 ms into the video, not at the
     * playing position. Any RuntimeException, including a missing retriever, leaves the result
     * null.
     */
    public Bitmap getCurrentFrame() {

        Bitmap bitmap = null;
        try {
            bitmap = retriever.getFrameAtTime(1000);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Head step used for new and drawn overlays: maxProgress after completion, otherwise the
     * overlays' current step.
     */
    public int getProgressMax() {
        if (completed) {
            return maxProgress;
        }
        return overlays.getCurrentPositionValue();
    }

    // ---- used by the creator's video editor ----

    /** Seeks to a position given in milliseconds. */
    public void seekTo(long positionMs) {
        seekTo((int) (positionMs * 0.025));
    }

    /** Shows the video from its start again, after its sound or overlays changed. */
    public void resetView() {
        seekTo(0);
    }

    /** An element selected for editing stops the playback. */
    public void onItemSelected(BaseElement item) {
        if (!isPaused() && player != null && player.isPlaying()) {
            togglePlayPause();
        }
    }

    /** While a voice is recorded over the video, the video's own sound is off. */
    public void setRecordingMode(boolean recording) {
        // Ending a recording only clears muted; the volume stays at 0 until setVolume is called
        // again.
        setMuted(recording);
        if (recording) {
            setVolume(0f, 0f);
        }
    }

    /**
     * The null checks allow locking before the seek bar or play button has been attached.
     */
    public void setControlsLocked(boolean locked) {
        if (seekBar != null) {
            seekBar.setEnabled(!locked);
        }
        if (playButton != null) {
            playButton.setEnabled(!locked);
        }
    }

    /** Plays the video from its start, for a recording over it. */
    public void prepareForRecording() {
        replay();
    }
}
