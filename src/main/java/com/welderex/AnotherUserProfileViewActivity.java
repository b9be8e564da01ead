/*
 * Shows another user's profile: it reads the profile id, image and name from the intent, fills the
 * header views, and starts several asynchronous requests whose callbacks write fields and update
 * views. These requests load the profile details, the user's top content thumbnails and the
 * profile video path. A static hostActivity reference, set at the start of initViews, gives the
 * static helpers and the nested tasks their resources and context. Friend toggling runs through
 * toggleFriend and FriendToggleTask, which keep friendChannelId current, and following runs
 * through followUser, optionally preceded by checkAndFollow. The video player is built by
 * setupVideoPlayer, released in onPause and rebuilt in onResume. The followers and following lists
 * open in a fragment that handleBackPress checks before the activity finishes.
 */
package com.welderex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.welderex.api.ProfileApi2;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.HashtagUserFollowing;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.model.UsersDTO;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppHelper;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.HttpClient;
import com.welderex.utils.LoadingDialog;
import com.welderex.utils.MediaUtils;
import com.welderex.videotrimmer.util.DelayedTaskRunner;
import com.live.hootout.R;

import app.api.response.ApiResponse;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Every clickable header view is registered with setOnClickListener(this), so the superclass must
 * implement View.OnClickListener, and all taps on those views arrive in the single onClick switch
 * at the end of the class.
 */
public class AnotherUserProfileViewActivity extends MyFeedsReplyActivity {

    private static final String TAG = AnotherUserProfileViewActivity.class.getName();

    private RelativeLayout fragmentContainer;
    /**
     * Static, so it always refers to whichever instance last ran initViews; the static helpers
     * styleFriendButton and setBackgroundRes and both nested tasks resolve strings, colors and
     * drawables through it rather than through their own activity reference.
     */
    private static MyFeedsReplyActivity hostActivity;
    private SimpleDraweeView profileImage;
    private TextView nameText = null;
    private TextView usernameText = null;
    private TextView reactionCount;
    private Button followButton;
    private ProgressBar followProgress;
    private LoadingDialog loadingDialog;

    private FollowersFollowingFragment followersFragment;

    /**
     * Read from the FROM_LINK extra; when true, the back button opens MyPostActivity and finishes
     * instead of running the normal back handling.
     */
    private boolean fromLink = false;
    /**
     * Read from the TO_FOLLOW_USER extra; when true, initViews starts checkAndFollow and then
     * clears the field again.
     */
    private boolean toFollowUser = false;

    /**
     * Taken from the pId intent extra, or -1 when the extra is absent; it is sent as a string in
     * every profile, content and follow request and is part of the delayed-task tag cancelled in
     * onPause.
     */
    private Integer profileId = -1;
    /**
     * A value of -1 means not friends. Any other value is the channel id that toggleFriend
     * deletes. It is written both by FriendToggleTask and by loadUserProfile.
     */
    private Integer friendChannelId = -1;
    private TextView followersCount;
    private TextView followingCount;

    private ProgressBar followersProgress;
    private ProgressBar followingProgress;

    private Context context;

    /**
     * Opens AnotherUserProfileContentActivity; the two thumbnails beside it are filled by
     * loadTopPosts with the first two content items.
     */
    private FrameLayout browseButton;
    private SimpleDraweeView topThumbnail, bottomThumbnail;

    /**
     * ProfileVideoTask sets them from the loaded user, and until that happens they hold their
     * defaults or whatever the previous intent left.
     */
    private String profileVideoPath = null;
    private boolean hasProfileVideo = false;
    private SimpleDraweeView videoThumbnail;
    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;

    /**
     * This guard makes setupVideoPlayer run at most once per player. onNewIntent and onResume
     * clear it after onPause has released the player, so a new player and source are built.
     */
    private boolean videoInitialized = false;

    private RelativeLayout videoButtonsLayout;
    private TextView playIcon;

    /**
     * Holds the ProfileVideoTask most recently started by loadProfileVideo; each initViews run
     * replaces it with a new task.
     */
    private AsyncTask<Void, Void, Void> profileVideoTask = null;

    /**
     * Posts a create or delete URL built by toggleFriend, then reads "success" and "msg" from the
     * JSON reply. On success, msg is either "Deleted" or a numeric channel id, and that value
     * decides friendChannelId. Weak references let the activity and the button be collected while
     * the request is still running.
     */
    private static class FriendToggleTask extends AsyncTask<String, String, String> {

        private WeakReference<AnotherUserProfileViewActivity> activityRef;
        private WeakReference<View> viewRef;
        private boolean isAdding;
        ProgressDialog progressDialog;

        FriendToggleTask(AnotherUserProfileViewActivity activity, View view, boolean isAdding) {
            this.activityRef = new WeakReference<>(activity);
            this.viewRef = new WeakReference<>(view);
            this.isAdding = isAdding;
        }

        /**
         * Only builds the dialog; onPreExecute calls show() right after it. When the activity is
         * gone or finishing, it returns before creating a dialog.
         */
        private void showProgressDialog() {
            AnotherUserProfileViewActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing())  {
                return;
            }

            progressDialog = new ProgressDialog(activity, R.style.MyProgressDialog);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            // The message text comes from hostActivity's resources, not from the activity held by
            // the weak reference.
            progressDialog.setMessage(hostActivity.getResources().getString(R.string.please_wait));
        }

        @Override
        protected String doInBackground(String... urls) {
            // Runs on the AsyncTask worker thread, so the blocking HTTP post does not stall the
            // UI; only the first URL passed to execute is used.
            HttpClient httpClient = new HttpClient();
            String response = httpClient.post(urls[0], true);
            // Starts empty so that a null response or a parse failure yields a result that
            // Boolean.parseBoolean reads as false, which sends onPostExecute to its failure
            // branch.
            String success = "";
            if(response != null) {
                try {
                    JsonObject jsonNode = AppHelper.parseJsonObject(response);
                    success = AppHelper.jsonElementToString(jsonNode.get("success"));

                    if (Boolean.parseBoolean(success)) {
                        String msg = AppHelper.jsonElementToString(jsonNode.get("msg"));
                        AnotherUserProfileViewActivity activity = activityRef.get();
                        if (activity != null) {
                            // Example: msg "4521" sets friendChannelId to 4521, so the next toggle
                            // builds a delete URL; msg "Deleted" resets it to -1, so the next
                            // toggle builds a create URL.
                            activity.friendChannelId = (!msg.equals("Deleted")) ? Integer.parseInt(msg) : -1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            AnotherUserProfileViewActivity activity = activityRef.get();
            // Stops without touching the UI when the activity or the button has been collected,
            // or, on API 17 and later where isDestroyed exists, when the activity was destroyed.
            if (activity == null || viewRef.get() == null
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) {
                return;
            }
            progressDialog.dismiss();
            // Re-enables the button that onPreExecute disabled, so the user can toggle again.
            viewRef.get().setEnabled(true);

            String toastMsg;
            // On success the button shows the new state; on failure it is restyled to the state
            // before the attempt, so a failed removal still shows a friend and a failed add still
            // shows no friend.
            if (Boolean.parseBoolean(result)) {
                if (isAdding) {
                    styleFriendButton(viewRef.get(), true);
                    toastMsg = hostActivity.getResources().getString(R.string.friend_added);
                } else {
                    styleFriendButton(viewRef.get(), false);
                    toastMsg = hostActivity.getResources().getString(R.string.friend_removed);
                }
            } else {
                if (!isAdding) {
                    styleFriendButton(viewRef.get(), true);
                    toastMsg = hostActivity.getResources().getString(R.string.please_check_network_and_try_again);
                } else {
                    styleFriendButton(viewRef.get(), false);
                    toastMsg = hostActivity.getResources().getString(R.string.please_check_network_and_try_again);
                }
            }

            AppUtils.showTimedToast(hostActivity, toastMsg, 5.0F);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disables the button before the request starts, so a second tap cannot launch a
            // second toggle while this one is in flight.
            viewRef.get().setEnabled(false);

            showProgressDialog();
            progressDialog.show();
        }
    }

    /**
     * doInBackground only sends the loadUserInfo request; the ProfileApi2 callback then stores the
     * video path, sets hasProfileVideo, loads the video thumbnail and calls setupVideoPlayer.
     * onPostExecute does nothing, so all UI work happens in that callback.
     */
    private static class ProfileVideoTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<AnotherUserProfileViewActivity> activityRef;

        ProfileVideoTask(AnotherUserProfileViewActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }

        @Override
        protected Void doInBackground(Void... voids) {

            final AnotherUserProfileViewActivity activity = activityRef.get();
            // Nothing is requested if the activity has been collected or is finishing; in that
            // case the profile video fields keep their current values.
            if (activity != null && !activity.isFinishing()) {
                ProfileApi2 profileApi2 = new ProfileApi2(TAG) {
                    @Override
                    public void onDataLoaded(Object result) {
                        //This is where profile video path get stored
                        activity.profileVideoPath = ((UsersDTO) result).getVidPath();
                        // A null or empty path counts as having no video, so setupVideoPlayer
                        // falls back to the bundled default video and the play icon stays hidden.
                        activity.hasProfileVideo = !(activity.profileVideoPath == null || activity.profileVideoPath.equals(""));
                        activity.loadProfileVideoThumbnail();
                        // The videoInitialized guard turns this into a no-op if a player was
                        // already built in the current cycle.
                        activity.setupVideoPlayer();
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    protected void hideLoading() {
                    }

                    @Override
                    protected void showLoading() {
                    }
                };
                profileApi2.loadUserInfo(activity.profileId.toString());
            }

            return null;
        }
    }

    /**
     * Builds one looping ExoPlayer for the profile video view. A remote or stored profile video is
     * prepared paused until the user taps it; otherwise the bundled raw video is played
     * automatically.
     */
    private void setupVideoPlayer() {
        if (videoInitialized) {
            return;
        }
        // Set before anything is built, so any repeated call returns early until onNewIntent or
        // onResume clears the flag.
        videoInitialized = true;

        playerView = findViewById(R.id.profile_video_exoplyr_view);

        String path;
        if (hasProfileVideo) {
            path = profileVideoPath;
            AppLog.verbose("DEBUG", "User Video Path :" + path);
        } else {
            // For the default case, the path is formed from the package name and the raw resource
            // id of default_profile_video.
            path = "android.resource://" + hostActivity.getPackageName() + "/" + R.raw.default_profile_video;
            AppLog.verbose("DEBUG", "Default Video Path :" + path);
        }

        //Create bandwidth meter
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        //Produces DataSource instances through which media data is loaded
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(getApplicationContext(),
                        Util.getUserAgent(getApplicationContext(), TAG),
                        bandwidthMeter);

        //This is the MediaSource representing the media to be played
        ExtractorMediaSource videoSource = null;
        LoopingMediaSource loopingSource = null;

        // With a profile video, the parsed path is wrapped in an extractor source and a looping
        // source, and the player is prepared with playWhenReady false, so nothing plays until the
        // touch listener starts it.
        if (hasProfileVideo) {
            //Prepare the player with the source
            //Produces Extractor instances for parsing the media data
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            videoSource = new ExtractorMediaSource(
                    Uri.parse(path),
                    dataSourceFactory, extractorsFactory, null, null);

            loopingSource = new LoopingMediaSource(videoSource);

            DefaultLoadControl loadControl = new DefaultLoadControl();
            player = ExoPlayerFactory.newSimpleInstance(this.getApplicationContext(), new DefaultRenderersFactory(hostActivity), new DefaultTrackSelector(), loadControl);
            // The built-in controller is hidden because play and pause are driven by the touch
            // listener below and the custom button layout.
            playerView.setUseController(false);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            // Repeat mode ALL together with the LoopingMediaSource keeps the clip restarting
            // without end.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            playerView.setPlayer(player);
            player.setPlayWhenReady(false);
            player.prepare(loopingSource);
        } else {
            // Create a default LoadControl
            DefaultLoadControl loadControl = new DefaultLoadControl();

            // Create the player
            player = ExoPlayerFactory.newSimpleInstance(
                    this.getApplicationContext(),
                    new DefaultRenderersFactory(hostActivity),
                    new DefaultTrackSelector(),
                    loadControl);

            try {
                // Points a DataSpec at the raw resource URI of the bundled default video; opening
                // it below can throw RawResourceDataSourceException, which the catch handles.
                DataSpec rawResourceDataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.default_profile_video));

                // The raw data source is opened before the media source is built, because its
                // getUri() value is passed where the other branch passes the parsed Uri. It is closed
                // once the Uri is read, and the factory returns this same instance for every request.
                RawResourceDataSource rawResourceDataSource = new RawResourceDataSource(this.getApplicationContext());
                rawResourceDataSource.open(rawResourceDataSpec);
                Uri rawResourceUri = rawResourceDataSource.getUri();
                rawResourceDataSource.close();
                DataSource.Factory rawResourceFactory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return rawResourceDataSource;
                    }
                };

                // Mp4Extractor.FACTORY restricts parsing to MP4, so the bundled resource must be
                // an MP4 file.
                videoSource = new ExtractorMediaSource(
                        rawResourceUri,
                        rawResourceFactory,
                        Mp4Extractor.FACTORY, null, null);
                loopingSource = new LoopingMediaSource(videoSource);

                playerView.setUseController(false);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

                player.setRepeatMode(Player.REPEAT_MODE_ALL);
                playerView.setPlayer(player);
                player.prepare(loopingSource);
                // Unlike the profile-video branch, the default video starts playing as soon as it
                // is prepared.
                player.setPlayWhenReady(true);
            } catch (RawResourceDataSource.RawResourceDataSourceException e) {
                AppLog.verbose("DEBUG", "RawResourceDataSourceException", e);
            }
        }

        // Every callback of this listener is empty, so the player's state, error and track events
        // currently cause no UI change.
        player.addListener(new Player.EventListener() {

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPositionDiscontinuity(int state) {
            }

            @Override
            public void onSeekProcessed() {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }
        });

        // Acts only on ACTION_DOWN. When offline it shows a toast; when online and a profile video
        // exists, each tap switches between playing with the buttons hidden and paused with the
        // buttons and play icon shown. Returning true consumes every touch, including those on the
        // default video, where taps do nothing.
        playerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (AppUtils.isNetworkAvailable(hostActivity)) {
                        if (hasProfileVideo) {
                            // videoButtonsLayout and playIcon must already have been found by
                            // updatePlayIcon; a layout left INVISIBLE matches neither branch, so
                            // taps would be ignored.
                            if (videoButtonsLayout.getVisibility() == View.VISIBLE) {
                                player.setPlayWhenReady(true);
                                videoButtonsLayout.setVisibility(View.GONE);
                            } else if (videoButtonsLayout.getVisibility() == View.GONE) {
                                player.setPlayWhenReady(false);
                                videoButtonsLayout.setVisibility(View.VISIBLE);
                                playIcon.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        AppUtils.showLongToast(hostActivity.getResources().getString(R.string.please_connect_to_internet), hostActivity);
                    }
                }
                return true;
            }
        });

        // Binds playIcon and videoButtonsLayout for the touch listener and shows the play icon
        // only when a profile video exists.
        updatePlayIcon();
    }

    /**
     * Requests the first page of the user's content and fills the thumbnails from its items.
     * Example: five items put item 0 in the top thumbnail, item 1 in the bottom one and "5" in
     * reactionCount; one item fills only the top thumbnail and shows "1"; a null response or an
     * empty list leaves all three views unchanged.
     */
    private void loadTopPosts() {
        IxnoRixClient ixnoRixClient = new IxnoRixClient(TAG) {

            @Override
            public void onError() {
            }

            @Override
            public void onDataLoaded(Object result) {
                ThumbnailResponse thumbnailResponse = (ThumbnailResponse) result;
                if (thumbnailResponse != null) {
                    List<ThumbnailItem> thumbnailItems = thumbnailResponse.getItems();
                    if (thumbnailItems != null && thumbnailItems.size() > 0) {

                        ThumbnailItem topItem = thumbnailItems.get(0);
                        if (topItem != null) {
                            // Each thumbnail gets its own MediaUtils instance, so each
                            // onImageLoaded callback writes only its own view; setAnimation(null)
                            // clears any loading animation on that view.
                            MediaUtils mediaUtils = new MediaUtils() {
                                @Override
                                public void onImageLoaded(boolean status, Uri resource, int imageIndex) {
                                    topThumbnail.setImageURI(resource);
                                    topThumbnail.setAnimation(null);
                                }
                            };
                            // The image URL is formed from the item's image name with a .png
                            // suffix and a small size query; the same string is logged and then
                            // loaded.
                            AppLog.verbose("ANOTHERPROFILEPIC", "https://cdn.app.example/" + topItem.getImageName() + ".png?s=50");
                            mediaUtils.loadImage("https://cdn.app.example/" + topItem.getImageName() + ".png?s=50", hostActivity);
                        }
                        if (thumbnailItems.size() > 1) {
                            ThumbnailItem bottomItem = thumbnailItems.get(1);
                            if (bottomItem != null) {
                                MediaUtils mediaUtils = new MediaUtils() {
                                    @Override
                                    public void onImageLoaded(boolean status, Uri resource, int imageIndex) {
                                        bottomThumbnail.setImageURI(resource);
                                        bottomThumbnail.setAnimation(null);
                                    }
                                };
                                AppLog.verbose("ANOTHERPROFILEPIC", "https://cdn.app.example/" + bottomItem.getImageName() + ".png?s=50");
                                mediaUtils.loadImage("https://cdn.app.example/" + bottomItem.getImageName() + ".png?s=50", hostActivity);
                            }
                        }

                        // Shows the number of items in the returned page, not a server-side total.
                        reactionCount.setText(String.format("%s", thumbnailItems.size()));
                    }
                }
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            protected void showLoading() {
            }
        };
        // Set before loadUserContent so that the request uses three retries.
        ixnoRixClient.maxRetries = 3;
        ixnoRixClient.loadUserContent(0, profileId.toString());
    }

    private void updatePlayIcon() {
        playIcon = (TextView) findViewById(R.id.tv_icon_play);
        // These lookups run on every call, so the fields always point at views in the current
        // layout.
        videoButtonsLayout = findViewById(R.id.rl_profile_video_buttons);
        playIcon.setVisibility(hasProfileVideo ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates the dialog lazily and only once; context must already be set, which onCreate does
     * before initViews. checkAndFollow and followUser call methods on loadingDialog, so this must
     * run before either of them.
     */
    private void ensureLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(getResources().getString(R.string.please_wait));
        }
    }

    private boolean isFollowersFragmentVisible() {
        // True only when the followers/following fragment exists and is visible; handleBackPress
        // uses this to remove it.
        return (followersFragment != null && followersFragment.isVisible());
    }

    private boolean isFragmentBackHandled() {
        // True only when the followers fragment reports that its hashtag view is showing;
        // handleBackPress checks this before the plain fragment case.
        return (followersFragment != null && followersFragment.isHashtagsVisible());
    }


    /**
     * Derives the thumbnail path from the video path. Example: "media/videoprofile/u1.mp4" becomes
     * "media/videoprofilethumbnail/u1_profile_vid_thumbnail.webp"; replace changes every
     * occurrence of "videoprofile". The path must contain a dot, because the substring cut at
     * lastIndexOf('.') cannot take -1.
     */
    private void loadProfileVideoThumbnail() {

        if (profileVideoPath != null && !profileVideoPath.equals("")) {

            String videoPath = profileVideoPath.replace("videoprofile",
                    "videoprofilethumbnail");
            int lastDotIndex = videoPath.lastIndexOf('.');
            String thumbnailPath = videoPath.substring(0,
                    lastDotIndex) + "_profile_vid_thumbnail.webp";

            final GenericDraweeHierarchy placeholder = createPlaceholderHierarchy(hostActivity);

            MediaUtils mediaUtils = new MediaUtils() {
                @Override
                public void onImageLoaded(boolean status, Uri resource, int imageIndex) {

                    // buildController passes the view's current controller as the old one, so
                    // Fresco reuses it when it shows the new image.
                    DraweeController controller = buildController(videoThumbnail, resource);

                    videoThumbnail.setHierarchy(placeholder);
                    videoThumbnail.setController(controller);
                }
            };

            mediaUtils.loadImage(thumbnailPath, videoThumbnail.getContext());
        } else {
            // Set a blank thumbnail
            GenericDraweeHierarchy placeholder = createPlaceholderHierarchy(hostActivity);
            videoThumbnail.setHierarchy(placeholder);
        }
    }

    /**
     * Releases rather than pauses the player, and the null it leaves behind is the signal onResume
     * uses, together with videoInitialized, to build a fresh player.
     */
    private void pausePlayer() {
        if (player == null) {
            return;
        }

        player.setPlayWhenReady(false);
        player.release();
        player = null;
    }

    /**
     * Looks at the top back-stack entry and, when its fragment is visible, first closes the
     * hashtag view inside the followers fragment, otherwise removes the followers fragment. It
     * returns false when the back stack is empty or neither case applies, and onBackPressed then
     * finishes. findFragmentByTag relies on showFollowersFragment using the same string for the
     * fragment tag and the back-stack name.
     */
    private boolean handleBackPress() {
        int fragmentCount = getSupportFragmentManager().getBackStackEntryCount();
        if (fragmentCount > 0) {
            int last = fragmentCount - 1;
            String lastTag = getSupportFragmentManager().getBackStackEntryAt(last).getName();
            boolean isVisible = getSupportFragmentManager().findFragmentByTag(lastTag).isVisible();

            if (isVisible) {
                if (isFragmentBackHandled()) {
                    closeFragment();
                    return true;
                } else if (isFollowersFragmentVisible()) {
                    hideFollowersFragment();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the profile picture look: a circle with a 6-pixel border and center-crop scaling, and
     * the bgblank3 drawable stretched as the placeholder until the image arrives.
     */
    private GenericDraweeHierarchy createHierarchy(Context context) {
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);

        roundingParams.setBorderWidth(6.0F);
        Drawable placeholder =
                androidx.core.content.ContextCompat.getDrawable(hostActivity, R.drawable.bgblank3);

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        builder.setRoundingParams(roundingParams);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(placeholder, ScalingUtils.ScaleType.FIT_XY);

        return builder.build();
    }

    /**
     * Auto-play is enabled so that animated images loaded through this controller start animating
     * on their own.
     */
    private DraweeController buildController(SimpleDraweeView simpleDraweeView, Uri path) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(path).build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(request);
        controllerBuilder.setAutoPlayAnimations(true);
        controllerBuilder.setOldController(simpleDraweeView.getController());
        return controllerBuilder.build();
    }

    @Override
    public void onBackPressed() {
        // handleBackPress consumes the press when it closed a fragment view; otherwise the
        // activity finishes directly.
        if (handleBackPress()) return;

        finish();
    }

    /**
     * Loads the viewed user's profile and fills the counts, the friend button, the follow label,
     * the names and the picture. Each onError retries with loadCount + 1 while loadCount is below
     * 2: attempts run with 0, 1 and 2, so there are three tries at most. currentProfileUrl is the
     * intent image URL already shown, so the same picture is not loaded twice.
     */
    private void loadUserProfile(final int loadCount, final String currentProfileUrl) {
        ProfileApi2 profileApi2 = new ProfileApi2(TAG) {
            @Override
            public void onDataLoaded(Object result) {
                // The spinners are hidden on both success and error, so a failed load still shows
                // the count views with their previous text.
                setFollowersLoading(false);
                setFollowingLoading(false);
                if (result != null) {
                    UsersDTO profile = (UsersDTO) result;
                    followersCount.setText("" + profile.getFollowers());
                    followingCount.setText("" + profile.getFollowing());
                    String friendId = profile.getChannelId();
                    friendChannelId =
                            (friendId != null && !friendId.equals("")) ? Integer.parseInt(friendId) : -1;
                    Button addFriendBtn = findViewById(R.id.add_friend);
                    styleFriendButton(addFriendBtn, friendChannelId != -1);
                    addFriendBtn.setAlpha(1f);
                    // Alpha is reset to fully opaque and the button is brought to the front after
                    // styling, so it is drawn above any view that overlaps it.
                    addFriendBtn.bringToFront();
                    // getApl() alone decides whether the follow button is labelled following or
                    // follow.
                    if (profile.getApl()) {
                        followButton.setText(getResources().getString(R.string.following));
                    } else {
                        followButton.setText(getResources().getString(R.string.follow));
                    }

                    nameText.setText(profile.getUniqueName());
                    String name = profile.getDisplayName();
                    if (name != null) {
                        AppHelper.identity(name);
                    }
                    usernameText.setText(name);

                    String imageUrl = profile.getImgUrl();
                    if(imageUrl != null){
                        // Keeps only the text after the last slash and rebuilds it into a full
                        // profile URL. Example: "a/b/p1.jpg" becomes "p1.jpg" before the rebuild.
                        // When the result equals currentProfileUrl, the picture loaded from the
                        // intent stays as it is.
                        imageUrl = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
                        imageUrl = com.welderex.utils.media.MediaUtils.buildProfileImageUrl(imageUrl);
                        if (!imageUrl.equals(currentProfileUrl)) {
                            // Stored so that the picture's click handler can open this URL when
                            // the intent carried no uImg extra.
                            profileImageUrl = imageUrl;
                            profileImage.invalidate();
                            final String internalImageUrl = imageUrl;
                            MediaUtils mediaUtils = new MediaUtils() {
                                @Override
                                public void onImageLoaded(boolean status, Uri resource, int imageIndex) {
                                    // The circular hierarchy is applied only when the image
                                    // arrives, just before the URI is set.
                                    profileImage.setHierarchy(createHierarchy(profileImage.getContext()));
                                    profileImage.setImageURI(resource, profileImage.getContext());
                                }
                            };
                            mediaUtils.loadImage(internalImageUrl, profileImage.getContext());
                        }
                    }
                }
            }

            @Override
            public void onError() {
                setFollowersLoading(false);
                setFollowingLoading(false);
                // Retry up to two more times
                if (loadCount < 2) {
                    loadUserProfile(loadCount + 1, currentProfileUrl);
                }
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            protected void showLoading() {
                // Both spinners replace their counts while the request runs; onDataLoaded or
                // onError turns them back.
                setFollowersLoading(true);
                setFollowingLoading(true);
            }
        };

        profileApi2.loadRelativeUser("" + profileId);
    }

    /**
     * Removes any open followers fragment first, so only one is ever attached, then adds a new one
     * for this profile and the displayed username. executePendingTransactions runs the add at
     * once, so handleBackPress can find the fragment by tag right away. The source value differs
     * between the followers and following buttons.
     */
    private void showFollowersFragment(int source, boolean isFollowers) {
        hideFollowersFragment();

        fragmentContainer.setVisibility(View.VISIBLE);
        followersFragment = FollowersFollowingFragment.newInstance(
                source, profileId, usernameText.getText().toString(), false, isFollowers);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.layout_follower_following_fragment_holder, followersFragment, "TAG_FOLLOWERS_FOLLOWING_FRAGMENT");
        transaction.addToBackStack("TAG_FOLLOWERS_FOLLOWING_FRAGMENT");
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    private void closeFragment(){
        // Delegates to the fragment, which removes its own hashtag view; nothing happens when no
        // followers fragment exists.
        if(followersFragment != null)
            followersFragment.removeHashtagsFragment();
    }

    private void hideFollowersFragment() {
        if (followersFragment != null) {
            // The remove is committed and executed immediately, then the container is hidden, so
            // the profile shows through again.
            if (followersFragment.isAdded() || followersFragment.isVisible()) {
                androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(followersFragment);
                fragmentTransaction.commit();
                getSupportFragmentManager().executePendingTransactions();
                fragmentContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * API 21 and later use Activity.getDrawable; older versions go through ContextCompat. Both use
     * hostActivity, not the view's own context.
     */
    private static void setBackgroundRes(View view, int resId) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = hostActivity.getDrawable(resId);
        } else {
            drawable = androidx.core.content.ContextCompat.getDrawable(hostActivity, resId);
        }
        view.setBackground(drawable);
    }

    /**
     * The view must be a Button, because both branches cast it. Friends get the unfriend label and
     * the pink_rounded_corners drawable; non-friends get the add-friend label and the solid
     * variant. The text is white in both cases.
     */
    private static void styleFriendButton(View view, boolean isFriend) {
        int drawableRes;
        if (isFriend) {
            Button btnView = (Button) view;
            btnView.setText(hostActivity.getResources().getString(R.string.unfriend));
            btnView.setTextColor(androidx.core.content.ContextCompat.getColor(hostActivity, R.color.white));
            drawableRes = R.drawable.pink_rounded_corners;
        } else {
            Button btnView = (Button) view;
            btnView.setText(hostActivity.getResources().getString(R.string.add_friend));
            btnView.setTextColor(androidx.core.content.ContextCompat.getColor(hostActivity, R.color.white));
            drawableRes = R.drawable.pink_rounded_corners_solid;
        }

        setBackgroundRes(view, drawableRes);
    }

    /**
     * friendChannelId decides the request: any value other than -1 builds the delete URL carrying
     * that channel id, and -1 builds the create URL. Both URLs carry the viewed profile id and
     * AppUtils.userPrefix. When offline, it only shows a toast and starts no task.
     */
    private void toggleFriend(Button friendButton) {
        if (AppUtils.isNetworkAvailable(hostActivity)) {
            String url;
            boolean isAdding;

            if (friendChannelId != -1) {
                url = "https://app.example/api/channelApi/deletechannel?client=Android&channelId=" + friendChannelId
                        + "&friendId=" + profileId
                        + "&uId=" + AppUtils.userPrefix;
                isAdding = false;
            } else {
                url = "https://app.example/api/channelApi/createchannel?client=Android&friendId=" + profileId
                        + "&uId=" + AppUtils.userPrefix;
                isAdding = true;
            }

            this.requestFriendToggle(url, friendButton, isAdding);
        } else {
            AppUtils.showLongToast(
                    getResources().getString(R.string.please_check_network_and_try_again),
                    hostActivity);
        }
    }

    private void requestFriendToggle(String url, View view, boolean isAdding) {
        // A new task is created for each toggle because an AsyncTask instance can be executed only
        // once.
        FriendToggleTask friendToggleTask = new FriendToggleTask(this, view, isAdding);
        friendToggleTask.execute(url);
    }

    /**
     * Builds the video thumbnail look: a rectangle with 5-pixel corner radius, a 10-pixel light
     * gray border, bitmap-only rounding, fit-center scaling and a blank profile rectangle as
     * placeholder.
     */
    private GenericDraweeHierarchy createPlaceholderHierarchy(Context context) {
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(false);
        roundingParams.setCornersRadius(5.0F);
        roundingParams.setBorder(context.getResources().getColor(R.color.gray_light), 10.0F);
        roundingParams.setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY);
        Drawable placeholder = context.getResources().getDrawable(R.drawable.blank_profile_picture_rect);

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        builder.setRoundingParams(roundingParams);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        builder.setPlaceholderImage(placeholder, ScalingUtils.ScaleType.FIT_XY);

        return builder.build();
    }

    /**
     * Calls toggleFollow for the profile and sets the follow button and toast from the server
     * message. Any successful reply sets AppUtils.userFollowsChanged; a failed reply or onError
     * shows the failed-to-follow toast. The loading dialog that checkAndFollow may have shown is
     * dismissed here as well.
     */
    private void followUser(final Integer profileId) {
        ProfileApi2 profileApi2 = new ProfileApi2(TAG) {
            @Override
            public void onDataLoaded(Object result) {
                followProgress.setVisibility(View.GONE);
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                ApiResponse apiResponse = (ApiResponse) result;
                if(apiResponse != null) {
                    String message = "";

                    if(apiResponse.isSuccess()){
                        AppUtils.userFollowsChanged = true;
                        String messageStr = apiResponse.getMessage();
                        // Only the message prefix decides the new label: "You are following"
                        // switches it to following and "You unfollowed" switches it back to
                        // follow.
                        if(messageStr.startsWith("You are following")) {
                            followButton.setText(getResources().getString(R.string.following));
                            message = getResources().getString(R.string.following) + " "  + usernameText.getText().toString();
                        }else if(messageStr.startsWith("You unfollowed")){
                            followButton.setText(getResources().getString(R.string.follow));
                            message = getResources().getString(R.string.unfollowed)  + " " + usernameText.getText().toString();
                        }else{
                            // A successful reply whose message matches neither prefix leaves the
                            // button unchanged and shows no toast.
                            return;
                        }
                    }else{
                        message = getResources().getString(R.string.failed_to_follow_user);
                    }

                    AppUtils.showLongToast(message, getApplicationContext());
                }
            }

            @Override
            public void onError() {
                followProgress.setVisibility(View.GONE);
                String message = getResources().getString(R.string.failed_to_follow_user);
                AppUtils.showLongToast(message, getApplicationContext());
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            }

            @Override
            protected void hideLoading() {

            }

            @Override
            protected void showLoading() {
                followProgress.setVisibility(View.VISIBLE);
            }
        };
        profileApi2.toggleFollow(profileId.toString());
    }

    /**
     * Asks for the followership with this profile; a successful reply only closes the loading
     * dialog, while a null or unsuccessful reply goes on to followUser. On that path the dialog
     * stays open until followUser's callback dismisses it.
     */
    private void checkAndFollow(final Integer profileId) {
        ProfileApi2 profileApi2 = new ProfileApi2(TAG, 100) {
            @Override
            public void onDataLoaded(Object result) {
                ApiResponse apiResponse = (ApiResponse) result;
                if(apiResponse != null && apiResponse.isSuccess()){
                    loadingDialog.dismiss();
                }else{
                    followUser(profileId);
                }
            }

            @Override
            public void onError() {
                loadingDialog.dismiss();
            }

            @Override
            protected void hideLoading() {

            }

            @Override
            protected void showLoading() {
                loadingDialog.show();
            }
        };
        // Comparing the Integer with an int unboxes profileId, so the values are compared; when
        // the viewed profile equals the signed-in user's id, no request is sent and the dialog is
        // never shown. parseInt requires userPrefix to be numeric.
        if (profileId != Integer.parseInt(AppUtils.userPrefix))
            profileApi2.loadUserFollowership(profileId);
    }

    /**
     * Created lazily by followHashtag and reused for the life of the activity; their callbacks
     * keep the hashtag from the call that created them.
     */
    private IxnoRixClient hashtagListRequest;
    private IxnoRixClient followHashtagRequest;

    /**
     * Only the value 1124 leads to a hashtag follow; every other value does nothing.
     */
    private void followHashtagIfNeeded(int notificationType){
        switch (notificationType){
            case 1124:
                String hashtag = "#startups";
                followHashtag(hashtag);
                break;
            default:
                break;
        }
    }

    /**
     * Loads page 0 of the hashtags the user follows, compares each one to this hashtag without
     * regard to case, and sends the follow request only when no match is found. An empty hashtag
     * sends no request at all.
     */
    private void followHashtag(final String hashtag){

        if(followHashtagRequest == null){
            followHashtagRequest =
                    new IxnoRixClient(TAG) {

                        @Override
                        public void onError() {
                            AppLog.verbose("HASHTAGS_FOLLOW", "No response from server. Failed to follow hashtag");
                        }

                        @Override
                        protected void hideLoading() {

                        }

                        @Override
                        protected void showLoading() {

                        }

                        @Override
                        public void onDataLoaded(Object obj) {
                            ApiResponse response = (ApiResponse) obj;
                            if(response != null && response.isSuccess()){
                                AppLog.verbose("HASHTAGS_FOLLOW", response.getMessage() + " successfully followed");
                                AppUtils.hashtagFollowsChanged = true;
                            }else{
                                AppLog.verbose("HASHTAGS_FOLLOW", "Failed to follow " + (response != null ? response.getMessage() : hashtag));
                            }
                        }
                    };
        }

        if(hashtagListRequest == null){
            hashtagListRequest =
                    new IxnoRixClient(TAG) {
                        @Override
                        public void onError() {
                            AppLog.verbose("HASHTAGS_FOLLOW", "No response from Server. Failed to follow hashtag");
                        }

                        @Override
                        protected void hideLoading() {

                        }

                        @Override
                        protected void showLoading() {

                        }

                        @Override
                        public void onDataLoaded(Object obj) {
                            boolean isPresent = false;
                            // A null result skips the search entirely, so isPresent stays false
                            // and the follow request is still sent.
                            if(obj != null){
                                HashtagUserFollowingHolder hashtagUserFollowingHolder = (HashtagUserFollowingHolder) obj;
                                if(hashtagUserFollowingHolder != null &&
                                        hashtagUserFollowingHolder.getThC() != null &&
                                        hashtagUserFollowingHolder.getThC().size() > 0){
                                    List<HashtagUserFollowing> hashtagUserFollowingList = hashtagUserFollowingHolder.getThC();
                                    for(HashtagUserFollowing hashtagUserFollowing : hashtagUserFollowingList){
                                        if(hashtagUserFollowing.getHashtag().equalsIgnoreCase(hashtag)){
                                            isPresent = true;
                                            break;
                                        }
                                    }
                                    // An early return here is the only way a non-null result
                                    // avoids the follow request.
                                    if(isPresent){
                                        //Already followed
                                        return;
                                    }
                                }else{
                                    //No hashtag being followed. We have to follow
                                    AppLog.verbose("HASHTAGS_FOLLOW", "No hashtags being followed");
                                }
                            }

                            followHashtagRequest.toggleHashtagFollow(hashtag);

                        }
                    };

        }

        // TextUtils.isEmpty treats null and "" alike, so either one stops the flow before the list
        // request.
        if(!TextUtils.isEmpty(hashtag)){
            hashtagListRequest.loadFollowingHashtags(0);
        }

    }

    /**
     * The null checks let this run safely before the views are found; a true argument swaps the
     * followers count for its spinner and false swaps them back.
     */
    private void setFollowersLoading(boolean isLoading){
        if(followersProgress != null && followersCount != null) {
            if (isLoading) {
                followersProgress.setVisibility(View.VISIBLE);
                followersCount.setVisibility(View.GONE);
            } else {
                followersProgress.setVisibility(View.GONE);
                followersCount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same swap as setFollowersLoading, applied to the following count and its spinner.
     */
    private void setFollowingLoading(boolean isLoading){
        if(followingProgress != null && followingCount != null) {
            if (isLoading) {
                followingProgress.setVisibility(View.VISIBLE);
                followingCount.setVisibility(View.GONE);
            } else {
                followingProgress.setVisibility(View.GONE);
                followingCount.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set only by loadUserProfile when the server image differs from the intent image; it stays
     * null until then.
     */
    private String profileImageUrl = null;

    private void loadProfileVideo(){
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once; the reference is kept in profileVideoTask.
        profileVideoTask = new AnotherUserProfileViewActivity.ProfileVideoTask(this);
        profileVideoTask.execute();
    }

    /**
     * Runs from onCreate and again from onNewIntent. It rebinds views and listeners, rereads the
     * intent extras, and restarts every load: the top posts, the profile, and the profile video.
     */
    private void initViews() {

        // Assigned first, so the static helpers and tasks started below already resolve resources
        // through this instance.
        hostActivity = this;
        RelativeLayout noFeedsUI = (RelativeLayout) findViewById(R.id.noFeedUI);
        nameText = (TextView) findViewById(R.id.et_profileName);
        usernameText = (TextView) findViewById(R.id.et_username);
        profileImage = (SimpleDraweeView) findViewById(R.id.iv_profile);
        followersCount = (TextView) findViewById(R.id.text_num_followers);
        followingCount = (TextView) findViewById(R.id.text_num_following);
        followersProgress = (ProgressBar) findViewById(R.id.progress_num_followers);
        followingProgress = (ProgressBar) findViewById(R.id.progress_num_following);
        // The counts show spinners from the start and are revealed by loadUserProfile's callbacks.
        setFollowersLoading(true);
        setFollowingLoading(true);
        fragmentContainer =  (RelativeLayout) findViewById(R.id.layout_follower_following_fragment_holder);

        LinearLayout followersButton = (LinearLayout) findViewById(R.id.btn_followers);
        LinearLayout followingButton = (LinearLayout) findViewById(R.id.btn_following);
        followersButton.setOnClickListener(this);
        followingButton.setOnClickListener(this);
        // Must come before checkAndFollow below, whose showLoading callback calls
        // loadingDialog.show().
        ensureLoadingDialog();

        if (getIntent() != null) {
            profileId = getIntent().getIntExtra
                    ("pId", -1);
            fromLink = getIntent().getBooleanExtra
                    ("FROM_LINK", false);
            toFollowUser = getIntent().getBooleanExtra
                    ("TO_FOLLOW_USER", false);
            if (toFollowUser) {
                checkAndFollow(profileId);
                // The profile id itself is passed as the notification type, so the hashtag follow
                // runs only when that id is 1124.
                followHashtagIfNeeded(profileId);
                // Only the field is cleared; a later initViews reads the extra again from whatever
                // intent is current at that time.
                toFollowUser = false;
            }
        }

        AppLog.verbose("PROFILEID", profileId.toString());

        browseButton = (FrameLayout) findViewById(R.id.btn_browse_content);
        browseButton.setOnClickListener(this);
        reactionCount = (TextView) findViewById(R.id.tv_reaction_count);
        topThumbnail = findViewById(R.id.top_thumbnail);
        bottomThumbnail = findViewById(R.id.bottom_thumbnail);

        followButton = (Button) findViewById(R.id.btn_follow_user);
        followButton.setOnClickListener(this);

        followProgress = (ProgressBar) findViewById(R.id.progress_follow_user);
        followProgress.setVisibility(View.GONE);

        // Placed after the intent is read because the request uses profileId.
        loadTopPosts();

        findViewById(R.id.btnSearchFriends).setOnClickListener(this);
        findViewById(R.id.btn_share_profile).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        // uImg is the image file name and uName the display name passed by the caller; either may
        // be absent.
        String imageUrl = getIntent().getStringExtra("uImg");
        String name = getIntent().getStringExtra("uName");
        if (name != null) {
            AppHelper.identity(name);
        }

        Button addFriendBtn = (Button) findViewById(R.id.add_friend);
        addFriendBtn.setOnClickListener(this);

        // A missing name shows an empty string; loadUserProfile later fills the real display name.
        usernameText.setText(name == null ? "" : name);

        if (imageUrl != null) {
            profileImage.invalidate();

            // The rebuilt URL is shown now and then passed to loadUserProfile, which skips
            // reloading when the server returns the same URL; a null imageUrl makes that
            // comparison false, so the server image is always loaded.
            imageUrl = com.welderex.utils.media.MediaUtils.buildProfileImageUrl(imageUrl);
            MediaUtils mediaUtils = new MediaUtils() {
                @Override
                public void onImageLoaded(boolean status, Uri resource, int imageIndex) {
                    profileImage.setHierarchy(createHierarchy(profileImage.getContext()));
                    profileImage.setImageURI(resource, profileImage.getContext());
                }
            };
            mediaUtils.loadImage(imageUrl, profileImage.getContext());
        }

        loadUserProfile(0, imageUrl);

        final String internalImageUrl = imageUrl;
        ((SimpleDraweeView) findViewById(R.id.iv_profile)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The extra is read again at click time, so after onNewIntent the new
                        // intent's image is used; it falls back to profileImageUrl, and with
                        // neither one the click does nothing.
                        String url = getIntent().getStringExtra("uImg");
                        if (url == null) {
                            if (profileImageUrl != null) {
                                url = profileImageUrl;
                            } else {
                                return;
                            }
                        }
                        // buildImageUrl turns the name into the full-size URL passed as "url",
                        // while the URL that was already shown goes along as "tempurl".
                        url = com.welderex.utils.media.MediaUtils.buildImageUrl(url, true);
                        AppLog.verbose("DEBUG", url);
                        Intent intent =
                                new Intent(hostActivity, ImageViewFloatingActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("tempurl", internalImageUrl);
                        startActivity(intent);
                    }
                }
        );

        Bundle args = new Bundle();
        args.putInt("TAG_ANOTHER_USER_PROFILE_ID", profileId);

        videoThumbnail = (SimpleDraweeView) findViewById(R.id.iv_video_profile);
        videoThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hasProfileVideo is read at click time, so a tap before ProfileVideoTask's
                // callback still sees the previous value and shows the no-video toast.
                if (hasProfileVideo) {
                    // Launch Video
                    Intent intent = new Intent(hostActivity, ProfileVideoViewingActivity.class);
                    intent.putExtra("TAG_FROM_ANOTHER_USER_PROFILE", true);
                    intent.putExtra("PROFILE_VIDEO_PATH", profileVideoPath);
                    startActivity(intent);
                } else {
                    // Show toast
                    AppUtils.showLongToast(
                            hostActivity.getResources().getString(R.string.no_profile_video_available),
                            hostActivity
                    );
                }
            }
        });
        // The task's callback decides hasProfileVideo, so the updatePlayIcon call right after it
        // still uses the value from before and may hide the icon until setupVideoPlayer runs.
        loadProfileVideo();
        updatePlayIcon();
    }

    /**
     * Dispatches taps from every view that registered this activity as its listener; views not
     * listed fall into the default case and are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSearchFriends:
                Intent intent = new Intent(hostActivity, AddNewFriendActivity.class);
                startActivity(intent);
                break;

            // Loads the signed-in user's own info and builds a share link from the viewed user's
            // unique name, an underscore and AesCipher.encrypt of the profile id. The send intent
            // carries only the final message, which greets with the in-app name and ends with that
            // link.
            case R.id.btn_share_profile: {
                ProfileApi2 profileApi = new ProfileApi2(TAG) {
                    @Override
                    public void onDataLoaded(Object result) {
                        String name = ((UsersDTO) result).getDisplayName();
                        String userInAppName = usernameText.getText().toString().trim();
                        String userExternalName = nameText.getText().toString().trim();

                        String shareLink = "Hi! This is " + name + " and I am sharing " + userInAppName + "'s profile (" + userExternalName + ")." + " " +
                                "Join us at https://invite.app.example/join";

                        String shareableLink = "https://app.example/user/" + userExternalName;
                        shareableLink += "_" + AesCipher.encrypt(Integer.toString(profileId));
                        shareLink = "Hi. Check " + userInAppName + "'s profile on ExampleApp.\n" + shareableLink;

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
                        sendIntent.setType("text/plain");
                        startActivity(sendIntent);
                    }

                    @Override
                    public void onError() {
                    }

                    @Override
                    protected void hideLoading() {
                    }

                    @Override
                    protected void showLoading() {
                    }
                };
                profileApi.loadOwnUserInfo();
            }
            break;

            case R.id.btn_back:
                // When the profile was opened from a link, back opens MyPostActivity and finishes
                // this activity instead of the normal back handling.
                if (!fromLink) {
                    onBackPressed();
                } else {
                    Intent profileIntent = new Intent(this, MyPostActivity.class);
                    startActivity(profileIntent);
                    finish();
                }
                break;

            case R.id.btn_followers:
                // The followers and following buttons open the same fragment with different source
                // values and the isFollowers flag set to true or false.
                showFollowersFragment(7162, true);
                break;

            case R.id.btn_following:
                showFollowersFragment(7164, false);
                break;

            case R.id.btn_browse_content:
                Intent profileListIntent = new Intent(this, AnotherUserProfileContentActivity.class);
                // Passes the profile id and the displayed username; the extra keys must match what
                // AnotherUserProfileContentActivity reads.
                profileListIntent.putExtra("TAG_ANOTHER_USER_PROFILE_ID", profileId);
                profileListIntent.putExtra("TAG_ANONTHER_USER_NAME", usernameText.getText().toString());
                startActivity(profileListIntent);
                // Slides the content screen up from the bottom while this screen uses the nothing
                // animation.
                hostActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
                break;

            case R.id.btn_follow_user:
                followUser(profileId);
                break;

            case R.id.add_friend:
                toggleFriend((Button) view);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.another_users_profile);

        // context is set before initViews because ensureLoadingDialog builds the dialog with it.
        this.context = this;

        initViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so initViews and the later image click
        // read the new extras.
        setIntent(intent);
        // Cleared so that the next ProfileVideoTask callback, started by initViews, builds a
        // player for the new profile.
        videoInitialized = false;
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilds only when a player was built earlier and onPause released it; on the first
        // resume after onCreate the flag is still false, so the video task's callback builds the
        // player instead.
        if (videoInitialized && player == null) {
            videoInitialized = false;
            setupVideoPlayer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The player is released on every pause, not just paused, so the video decoder is not held
        // while the activity is in the background.
        pausePlayer();

        // Cancels delayed tasks whose tag is TAG, then the profile id, then "IMG". Example: for
        // profile 42 the tag is TAG + "42" + "IMG".
        DelayedTaskRunner.cancelAll(TAG + profileId.toString() + "IMG");
    }
}
