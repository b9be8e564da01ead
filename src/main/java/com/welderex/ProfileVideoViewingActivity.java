package com.welderex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import f.g.a.a.h1.w;
import f.g.a.a.h1.z;
import f.g.a.a.j1.d_2;
import f.g.a.a.j1.k_2;
import f.g.a.a.k1.s;
import f.g.a.a.k1.u;
import f.g.a.a.t;
import f.g.a.a.v;
import f.g.a.a.y;

/**
 * Plays the video from the PROFILE_VIDEO_PATH extra in a loop, with no playback controls shown.
 */
public class ProfileVideoViewingActivity extends MyFeedsReplyActivity implements View.OnClickListener {

    TextView backButton;
    MyFeedsReplyActivity hostActivity;
    f.g.a.a.w0 player;
    SimpleExoPlayerView playerView;
    private static final String logTag = ProfileVideoViewingActivity.class.getName();
    ProgressBar loadingBar;

    @Override
    public void onBackPressed() {
        if (player != null) {
            player.A();
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                if (player != null) {
                    player.A();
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

        // Runs only on first creation. After a recreation with saved state, no player is set up.
        if (savedInstanceState == null) {

            Intent intent = getIntent();
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {

                String videoPath=null;

                loadingBar.setVisibility(View.VISIBLE);

                // The path is read only when one of the two profile tags is present. Any other
                // caller gets the error toast.
                if (intent.hasExtra("TAG_FROM_ANOTHER_USER_PROFILE") || intent.hasExtra("TAG_FROM_OWN_USER_PROFILE")) {
                    videoPath = bundle.getString("PROFILE_VIDEO_PATH", null);
                }

                // A null or empty path shows the error toast and leaves the loading bar visible.
                if(videoPath!=null && !videoPath.equals("")) {

                    playerView = (SimpleExoPlayerView) findViewById(R.id.profile_video_exoplyr_view);
                    s bandwidth = new s();
                    u dataSourceFactory = new u(getApplicationContext(), f.g.a.a.l1.k0.a(getApplicationContext(), logTag), bandwidth);


                    f.g.a.a.d1.e_2 extractorsFactory = new f.g.a.a.d1.e_2();

                    // This is the MediaSource representing the media to be played.
                    w videoSource = new w(Uri.parse(videoPath),
                            dataSourceFactory, extractorsFactory, null, null);
                    z loopingMediaSource = new z(videoSource);
                    // Create a player instance.
                    t loadControl = new t();

                    player = y.a(getApplicationContext(), new v(hostActivity), new d_2(), loadControl);
                    playerView.setUseController(false);
                    playerView.setResizeMode(3);
                    player.c(2);
                    playerView.setPlayer(player);
                    player.a(true);

                    player.a(loopingMediaSource);


                    player.a(new f.g.a.a.n0.b() {


                        @Override
                        public void a(boolean playWhenReady, int playbackState) {

                            // 3: the player is ready to play
                            if (playbackState == 3) {
                                loadingBar.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void a(f.g.a.a.w error) {

                        }

                        @Override
                        public void a(f.g.a.a.h1.m0 trackGroups, k_2 trackSelections) {

                        }
                    });
                }else{
                    AppUtils.showLongToast(getResources().getString(R.string.something_went_wrong_video_url_incorrect),hostActivity);
                }

            }
        }
        // Bound outside the checks, so back still works when no video plays.
        backButton=(TextView)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        // player is null when no video was set up, which is why it is checked.
        if (player != null) {
            player.A();
        }
        super.onStop();
    }

}
