/*
 * Shows one YouTube video in a player view; the video id is held in the static videoId and
 * replaced by a "videoId" extra at first creation or on a new intent. initYoutubePlayer starts
 * initialization, and the result comes back to onInitializationSuccess. On a fresh player, that
 * method sets the style, hides the fullscreen button, cues the video and starts playing once it
 * loads. Swiping down or tapping close finishes the activity, and the close button is hidden while
 * in picture-in-picture mode.
 */
package com.welderex.webviews;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.welderex.utils.AppUtils;
import com.welderex.utils.SwipeGestureHandler;
import com.live.hootout.R;

public class PipYoutubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {
    /**
     * Static, so a value set by one instance outlives it and is what later instances start from.
     */
    public static String videoId = "-m3V8w_7vhk";
    private YouTubePlayerView playerView = null;
    /**
     * A reference to this activity, used by the close and swipe handlers.
     */
    private PipYoutubeActivity activity = null;
    private TextView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pipyoutube);
        activity = this;

        // Touches outside the window do not finish the activity.
        setFinishOnTouchOutside(false);

        // Extras are read only on first creation. If extras exist but hold no "videoId", the
        // current id is kept. On recreation the static value is kept.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                videoId = extras.getString("videoId", videoId);
            }
        }

        closeButton = (TextView) findViewById(R.id.btn_close_content_webview);
        AppUtils.styleTextView(closeButton, getApplicationContext());
        closeButton.setOnClickListener(view -> activity.finish());

        RelativeLayout container = (RelativeLayout) findViewById(R.id.youtube_container);
        container.setOnTouchListener(new SwipeGestureHandler(PipYoutubeActivity.this) {

            @Override
            public void onSwipeDown(float offsetY) {
                activity.finish();
            }

        });

        // Setting a listener, even an empty one, makes the container clickable.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        initYoutubePlayer();
    }

    /**
     * The initialization result arrives through this activity's OnInitializedListener methods; an
     * IllegalStateException from initialize finishes the activity unless it is already finishing.
     */
    private void initYoutubePlayer() {
        try {
            playerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
            playerView.initialize("YOUR_YOUTUBE_API_KEY", this);
        } catch(IllegalStateException exception) {
            exception.printStackTrace();
            if(!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean restored) {
        if(player == null){
            return;
        }

        // When restored is true, the player brings back its earlier state, so the style, video and
        // listener are not set again.
        if(!restored) {
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            player.setShowFullscreenButton(false);
            // cueVideo loads the video without playing it; the onLoaded callback below then calls
            // play, so playback starts by itself.
            player.cueVideo(videoId);
            player.setPlayerStateChangeListener( new YouTubePlayer.PlayerStateChangeListener() {
                @Override
                public void onLoading() {
                }

                @Override
                public void onError(YouTubePlayer.ErrorReason error) {

                }

                @Override
                public void onLoaded(String s) {
                    player.play();
                }

                @Override
                public void onAdStarted() {

                }

                @Override
                public void onVideoStarted() {

                }

                @Override
                public void onVideoEnded() {

                }

            });
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent from now on.
        setIntent(intent);

        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                String tempId = extras.getString("videoId", null);
                // Only a present "videoId" replaces the current id; otherwise the player is
                // reinitialized with the id it already had.
                if(tempId != null) {
                    videoId = tempId;
                }
            }
        }
        initYoutubePlayer();
    }

    @Override
    public void onUserLeaveHint() {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Hides the close button inside the picture-in-picture window and shows it again on
        // leaving; the null checks skip the change when the button is not set.
        if (isInPictureInPictureMode) {
            if(closeButton == null){
                return;
            }
            closeButton.setVisibility(View.GONE);
        } else {
            if(closeButton == null){
                return;
            }
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PackageManager packageManager = getPackageManager();

        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            return;
        }
    }
}
