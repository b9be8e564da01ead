package com.welderex.webviews;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.google.android.youtube.player.c_2;
import com.google.android.youtube.player.d_2;
import com.welderex.utils.AppUtils;
import com.welderex.utils.SwipeGestureHandler;
import com.live.hootout.R;

public class PipYoutubeActivity extends com.google.android.youtube.player.b implements d_2.b {
    /**
     * videoId is static, so its value is shared by all instances and outlives each one. The
     * literal is used only when no intent ever supplied an id.
     */
    public static String videoId = "-m3V8w_7vhk";
    private YouTubePlayerView playerView = null;
    private PipYoutubeActivity activity = null;
    private TextView closeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pipyoutube);
        activity = this;

        // Touches outside the window do not finish the activity. Closing happens through the
        // button or a swipe down.
        setFinishOnTouchOutside(false);

        // Extras are read only on first creation. If extras exist but hold no "videoId", the id
        // becomes null. On recreation the static value is kept.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                videoId = extras.getString("videoId", null);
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

        // This empty listener makes the container clickable, so the swipe handler receives full
        // touch sequences.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        initYoutubePlayer();
    }

    private void initYoutubePlayer() {
        try {
            playerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
            playerView.a("YOUR_YOUTUBE_API_KEY", this);
        } catch(IllegalStateException exception) {
            exception.printStackTrace();
            // If initialization throws IllegalStateException, the activity finishes unless it is
            // already finishing.
            if(!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public void a(d_2.e_2 provider, c_2 result) {

    }

    @Override
    public void a(d_2.e_2 provider, final d_2 player, boolean restored) {
        if(player == null){
            return;
        }

        // A restored player keeps its own state. Only a fresh player is set up and given videoId.
        if(!restored) {
            player.a(d_2.d_3.DEFAULT);
            player.a(false);
            player.a(videoId);
            player.a( new d_2.c_2() {
                @Override
                public void a() {
                }

                @Override
                public void a(d_2.a error) {

                }

                @Override
                public void a(String s) {
                    player.b();
                }

                @Override
                public void b() {

                }

                @Override
                public void c() {

                }

                @Override
                public void d() {

                }
            });
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // A new intent without an id keeps the current videoId. The player is initialized again
        // either way.
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                String tempId = extras.getString("videoId", null);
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
        // The close button is hidden while in picture-in-picture mode and shown again on leaving
        // it.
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
