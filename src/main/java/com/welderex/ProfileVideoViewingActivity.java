/*
 * Plays a single video in a loop, without controls and stretched to fill the view, from a path
 * passed in the starting intent. The path is read only when the intent carries either profile tag
 * extra; a missing or empty path shows an error toast instead. A spinner stays up until the player
 * reports that it is ready or has failed. Playback resumes in onStart and pauses in onStop, and
 * the player is released on back, on the back button, or in onDestroy.
 */
package com.welderex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class ProfileVideoViewingActivity extends MyFeedsReplyActivity implements View.OnClickListener {

    TextView backButton;
    MyFeedsReplyActivity hostActivity;
    /**
     * Created only in onCreate on first launch; every lifecycle method checks it for null.
     */
    SimpleExoPlayer player;
    SimpleExoPlayerView playerView;
    private static final String logTag = ProfileVideoViewingActivity.class.getName();
    ProgressBar loadingBar;

    /**
     * Releases the player before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (player != null) {
            player.release();
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                if (player != null) {
                    player.release();
                }
                finish();
                return;
            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_video_viewing);

        hostActivity = this;
        loadingBar=(ProgressBar)findViewById(R.id.pbar_video_loading);

        // Builds the player only on first creation; on a restored instance player stays null, so
        // the lifecycle methods skip it.
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {

                String videoPath=null;

                loadingBar.setVisibility(View.VISIBLE);

                // Either tag extra admits the PROFILE_VIDEO_PATH value; without one, videoPath
                // stays null and the error toast is shown.
                if (intent.hasExtra("TAG_FROM_ANOTHER_USER_PROFILE") || intent.hasExtra("TAG_FROM_OWN_USER_PROFILE")) {
                    videoPath = bundle.getString("PROFILE_VIDEO_PATH", null);
                }

                if(videoPath!=null && !videoPath.equals("")) {

                    playerView = (SimpleExoPlayerView) findViewById(R.id.profile_video_exoplyr_view);
                    DefaultBandwidthMeter bandwidth = new DefaultBandwidthMeter();
                    // The data source factory reports to the bandwidth meter and sends a user
                    // agent built from the class name.
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), Util.getUserAgent(getApplicationContext(), logTag), bandwidth);


                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

                    // This is the MediaSource representing the media to be played.
                    ExtractorMediaSource videoSource = new ExtractorMediaSource(Uri.parse(videoPath),
                            dataSourceFactory, extractorsFactory, null, null);
                    // Wraps the source so it repeats endlessly; REPEAT_MODE_ALL below also
                    // repeats.
                    LoopingMediaSource loopingMediaSource = new LoopingMediaSource(videoSource);
                    // Create a player instance.
                    DefaultLoadControl loadControl = new DefaultLoadControl();

                    player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), new DefaultRenderersFactory(hostActivity), new DefaultTrackSelector(), loadControl);
                    playerView.setUseController(false);
                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                    player.setRepeatMode(Player.REPEAT_MODE_ALL);
                    playerView.setPlayer(player);
                    // Playback starts as soon as prepare has buffered enough.
                    player.setPlayWhenReady(true);

                    player.prepare(loopingMediaSource);


                    player.addListener(new Player.EventListener() {


                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                            // 3: the player is ready to play
                            if (playbackState == Player.STATE_READY) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            // On any playback error the spinner is hidden and the incorrect-URL
                            // message is shown.
                            loadingBar.setVisibility(View.GONE);
                            AppUtils.showLongToast(getResources().getString(R.string.something_went_wrong_video_url_incorrect),hostActivity);
                        }

                        @Override
                        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                        }
                    });
                }else{
                    AppUtils.showLongToast(getResources().getString(R.string.something_went_wrong_video_url_incorrect),hostActivity);
                }

            }
        }
        backButton=(TextView)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resumes playback when the activity becomes visible again.
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onStop() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

}
