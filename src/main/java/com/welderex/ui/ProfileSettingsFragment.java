/*
 * Runs the signed-in user's own profile and settings screen: profile picture, a looping profile
 * video, follower and reaction counts, and pickers for language, video quality, notifications and
 * account actions. onAttach stores the host activity and context that nearly every other method
 * uses. onCreate starts ProfileVideoLoader, whose server callback fills the static video fields
 * and then refreshes the thumbnail, the icon and the player. onCreateView binds views and restores
 * settings from SharedPreferences JSON, and onResume registers the network receiver and reloads
 * counts. A recorded video comes back through onActivityResult into uploadProfileVideo, whose
 * local broadcasts reach videoThumbReceiver and videoUploadReceiver, which then refresh the image
 * and rebuild the player.
 */
package com.welderex.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.Animatable2Compat;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import app.net.toolbox.StringRequest;
import app.api.response.ApiResponse;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.camera.recorder.config.RecorderSettings;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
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
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welderex.AddNewFriendActivity;
import com.welderex.ChangePasswordDialog;
import com.welderex.DeactivateAccountDialogFragment;
import com.welderex.DefaultTemplateSelectDialogFragment;
import com.welderex.FollowersFollowingFragment;
import com.welderex.ProfileEditActivity;
import com.welderex.ProfileVideoRecordingActivity;
import com.welderex.ProfileVideoViewingActivity;
import com.welderex.QuestionTemplateCreationActivity;
import com.welderex.SplashScreen;
import com.welderex.SwitchUserDialogFragment;
import com.welderex.UserProfileContentActivity;
import com.welderex.WebViewActivity;
import com.welderex.api.NotificationBase;
import com.welderex.api.ProfileApi2;
import com.welderex.api.IxnoRixClient;
import com.welderex.batch_uploading.BatchContentUploaderActivity;
import com.welderex.custom.TimerFragment;
import com.welderex.database.AppDatabase;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.SettingDTO;
import com.welderex.model.UsersDTO;
import com.welderex.usercontent.UserContentFragment;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.welderex.utils.SwipeGestureHandler;
import com.welderex.utils.service.CustomHeaderRequest;
import com.welderex.utils.service.VideoProcessorService;
import com.welderex.utils.upload.FileUploader;
import com.welderex.utils.upload.UploadListener;
import com.live.hootout.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Clicks from most views on the screen arrive in onClick, which passes each one to TimerFragment
 * first. The default-template dialog reports a new selection through onDefaultTemplateUpdated.
 */
public class ProfileSettingsFragment extends TimerFragment
        implements View.OnClickListener, DefaultTemplateSelectDialogFragment.DefaultTemplateUpdatedListener {

  private static final String TAG = ProfileSettingsFragment.class.getName();
  /**
   * Static, so it outlives this fragment instance and is shared by every instance. It holds the
   * remote URL from the server, or the local file path just after a recording returns.
   * hasProfileVideo mirrors it: true for a non-empty path after a load or upload, and false after
   * deletion.
   */
  private static String profileVideoPath = null;
  private static boolean hasProfileVideo = false;
  /**
   * Static upload guard read by the touch handler, onClick, onCreateView and
   * updateControlsVisibility. It is set in uploadProfileVideo, so a recreated view still shows the
   * progress bar while an earlier upload runs.
   */
  private static boolean isVideoUploading = false;
  /**
   * pauseVideo sets this to true and a tap that resumes playback sets it to false. While it is
   * true, updateControlsVisibility leaves the player and buttons alone.
   */
  private static boolean controlsHidden = false;
  private ImageView notificationCheck;
  private TextView defaultTemplateText = null;
  private TextView batchUploadButton = null;
  private TextView createQuestionsButton = null;
  private TextView switchAccountButton = null;
  private TextView changePasswordButton = null;
  private TextView deactivateAccountButton = null;
  private NotificationBase notificationPrefTask;
  /**
   * checkUsername sets this to the URL-encoded username and clears it when the server rejects the
   * name. saveSettings writes the username only while it is non-null.
   */
  private String encodedUsername = null;
  /**
   * loadSettings fills this from preferences and falls back to an empty SettingDTO when none are
   * stored. shareProfile loads it lazily if it is still null.
   */
  private SettingDTO userSettings = null;
  /**
   * Set through setProfilePicUrl each time loadProfilePicture runs. saveSettings copies it into
   * the stored settings when it is non-null.
   */
  private String profilePicUrl = null;
  private AsyncTask<Void, Void, Void> profileLoadTask = null;

  /**
   * Registered in registerReceivers for both PROFILEPICUPLOAD and NETWORK_ONLINE. The action test
   * skips NETWORK_ONLINE, so only PROFILEPICUPLOAD reaches the body. With a UNIQUEID extra it
   * loads that picture and hides the spinner. Without one it only hides the spinner.
   */
  private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("NETWORK_ONLINE") == false) {
        String uniqueId = intent.getStringExtra("UNIQUEID");

        if (uniqueId != null) {
          loadProfilePicture(uniqueId, true);
        } else {
          RelativeLayout progress = rootView.findViewById(R.id.rl_progress_profile);

          progress.setVisibility(View.INVISIBLE);
        }
      }
    }
  };

  /**
   * Registered in onCreate for PROFILE_VIDEO_THUMB_FILTER, which the thumbnail upload's success
   * listener broadcasts with the uploaded URL. The image is shown with the same rectangular
   * hierarchy as loadVideoThumbnail, so the video tile looks the same before and after an upload.
   */
  private BroadcastReceiver videoThumbReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent.hasExtra("VIDEO_THUMB_UPLOAD_PATH")) {
        String imageUrl = intent.getStringExtra("VIDEO_THUMB_UPLOAD_PATH");
        final GenericDraweeHierarchy hierarchy = createProfileImageHierarchy(hostActivity);

        MediaUtils mediaUtils = new MediaUtils() {
          @Override public void onImageLoaded(boolean success, Uri uri, int errorId) {
            DraweeController controller = buildController(videoProfileImage, uri);
            videoProfileImage.setHierarchy(hierarchy);
            videoProfileImage.setController(controller);
          }
        };
        mediaUtils.loadImage(imageUrl, videoProfileImage.getContext());
      }
    }
  };
  /**
   * Lets onResume call registerReceivers on every resume without registering networkReceiver
   * twice. unregisterReceivers clears it again.
   */
  private boolean receiversRegistered = false;
  View rootView;
  private FragmentActivity hostActivity;
  TextView videoProfileIcon;
  SimpleDraweeView videoProfileImage;
  private RelativeLayout notificationToggleLayout;
  private ProgressBar videoUploadProgress;
  private FrameLayout browseContentLayout;
  private SimpleExoPlayerView profileVideoPlayerView;
  private SimpleExoPlayer player;
  private TextView playIcon;
  private Button editProfileVideoButton;
  private RelativeLayout profileVideoButtons;
  private TextView reactionCountText;
  private SimpleDraweeView topThumbnail;
  private SimpleDraweeView bottomThumbnail;
  /**
   * One-shot guard for setupProfileVideo. videoUploadReceiver and the delete callback reset it
   * before asking for a rebuild; otherwise the new path would never reach the player.
   */
  private boolean videoLoaded = false;
  AlertDialog profileVideoDialog;
  String[] profileVideoOptions;
  private UserContentFragment userContentFragment;
  private FollowersFollowingFragment followListFragment;
  private RelativeLayout followListHolder;
  private LinearLayout followersButton, followingButton;
  private ImageView swipeUpImage;
  /**
   * Assigned only inside logout, where it is used to clear the notification tables.
   */
  private AppDatabase appDatabase;

  /**
   * TextView to show the number of followers.
   */
  private TextView followersCountText;

  /**
   * TextView to show the number of people the user is following.
   */
  private TextView followingCountText;

  /**
   * Each spinner is swapped with its count view by setFollowersLoading or setFollowingLoading, so
   * only one of the pair is visible at a time.
   */
  private ProgressBar followersProgress;

  private ProgressBar followingProgress;
  TextView editTextUserName;
  TextView proUserIcon;
  ToggleButton videoQualityToggle;
  TextView editTextprofileName;
  private SimpleDraweeView profileImage;
  private Context appContext;
  /**
   * saveProfile resets both flags. Each server check sets its own flag, and whichever check
   * finishes second sees the other flag already true and shows the success state.
   */
  private boolean displayNameSaved = false;
  private boolean userNameValid = false;
  /**
   * Both values are captured when the Edit button switches the fields into edit mode. saveProfile
   * compares against them, so an unchanged field is not sent to the server.
   */
  String originalUserName = null;
  String originalDisplayName = "";

  public ProfileSettingsFragment() {
    new SparseBooleanArray();
  }

  /**
   * The API's showLoading turns both spinners on. A non-null reply swaps the spinners for the
   * follower and following numbers. An error hides the spinners and keeps whatever text the counts
   * had. A null reply leaves the spinners showing.
   */
  private void loadFollowerCounts() {

    new ProfileApi2(TAG) {

      @Override public void onError() {
        setFollowersLoading(false);
        setFollowingLoading(false);
      }

      @Override public void onDataLoaded(Object response) {

        if (response != null) {
          setFollowersLoading(false);
          setFollowingLoading(false);
          UsersDTO loadedUser = (UsersDTO) response;
          followersCountText.setText("" + loadedUser.getFollowers());
          followingCountText.setText("" + loadedUser.getFollowing());
        }
      }

      @Override protected void showLoading() {
        setFollowersLoading(true);
        setFollowingLoading(true);
      }

      @Override protected void hideLoading() {

      }
    }.loadRelativeUser("" + AppUtils.userPrefix);
  }

  /**
   * Opens the system app-details screen for this package. Only the permission dialog calls it,
   * when the system permission prompt can no longer be shown. Request code 888 is not one that
   * onActivityResult checks, so returning from settings triggers nothing here.
   */
  private void openAppSettings() {

    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    Uri uri = Uri.fromParts("package", hostActivity.getPackageName(), null);
    intent.setData(uri);
    startActivityForResult(intent, 888);
  }

  /**
   * Static nested class holding the fragment through a WeakReference, so a running task does not
   * keep a destroyed fragment in memory. doInBackground only starts the request and returns; the
   * result arrives later in the API object's onDataLoaded callback.
   */
  private static class ProfileVideoLoader extends AsyncTask<Void, Void, Void> {

    private WeakReference<ProfileSettingsFragment> fragmentRef;

    ProfileVideoLoader(ProfileSettingsFragment fragment) {

      fragmentRef = new WeakReference<>(fragment);
    }

    @Override protected Void doInBackground(Void... aVoid) {

      final ProfileSettingsFragment fragment = fragmentRef.get();

      // If the fragment has already been garbage-collected, no request is made at all.
      if (fragment == null) {
        return null;
      }

      ProfileApi2 profileApi = new ProfileApi2(TAG) {

        @Override public void onError() {

          AppLog.verbose("DEBUG", "ERROR : No Profile Video retreived from ProfileService");
        }

        @Override public void onDataLoaded(Object response) {

          if (response != null) {
            UsersDTO user = (UsersDTO) response;

            if (user != null) {
              String videoPath = user.getVidPath();

              AppLog.verbose("DEBUG", "Successfully retreived Profile Video path");

              // The static fields are written before the three refresh calls. setupProfileVideo
              // reads hasProfileVideo to choose between the remote video and the bundled default,
              // so this order matters. A null or empty path gives hasProfileVideo false and the
              // default video.
              profileVideoPath = videoPath;
              hasProfileVideo = profileVideoPath != null && !profileVideoPath.equals("");
              fragment.loadVideoThumbnail();
              fragment.updateVideoIcon();
              fragment.setupProfileVideo();
            }
          }
        }

        @Override protected void hideLoading() {
        }

        @Override protected void showLoading() {

        }
      };
      profileApi.loadOwnUserInfo();
      return null;
    }

    @Override protected void onPostExecute(Void baseResponse) {
    }
  }

  /**
   * Builds the player once per videoLoaded cycle. There are three paths: during an upload it plays
   * the local file and returns early; with a stored video it prepares the remote file paused;
   * otherwise it autoplays the bundled raw video. The remote and default paths then attach the
   * listener and the touch handler and rebind the video buttons.
   */
  private void setupProfileVideo() {

    if (videoLoaded) {
      return;
    } else {
      videoLoaded = true;
    }

    // The previous player is released before a new one is built, so a rebuild after upload or
    // deletion never leaves two players holding decoders.
    if (player != null) {
      player.release();
      player = null;
    }

    profileVideoPlayerView = rootView.findViewById(R.id.profile_video_exoplyr_view);
    // Either the stored path or an android.resource URI for the bundled default video. Only the
    // hasProfileVideo branch below uses it.
    Uri videoUri = Uri.parse((hasProfileVideo?profileVideoPath:"android.resource://" + hostActivity.getPackageName() + "/"
        + R.raw.default_profile_video));
    DataSource.Factory dataSourceFactory =
        new DefaultDataSourceFactory(hostActivity, Util.getUserAgent(hostActivity, TAG), new DefaultBandwidthMeter());

    // During an upload the local file loops with playWhenReady true, but this player is never set
    // on profileVideoPlayerView. The early return skips the listener, the touch handler and
    // setupProfileVideoButton. If the path is empty, player stays null because it was released
    // above.
    if (isVideoUploading) {
      if (profileVideoPath != null && !profileVideoPath.equals("")) {
        MediaSource videoSource = new ExtractorMediaSource(Uri.parse(profileVideoPath),
            new DefaultDataSourceFactory(getContext().getApplicationContext(),
                Util.getUserAgent(getContext().getApplicationContext(), TAG), new DefaultBandwidthMeter()),
            new DefaultExtractorsFactory(), null, null);
        player = ExoPlayerFactory.newSimpleInstance(getContext().getApplicationContext(),
            new DefaultRenderersFactory(hostActivity), new DefaultTrackSelector(), new DefaultLoadControl());
        player.setPlayWhenReady(true);
        player.prepare(new LoopingMediaSource(videoSource));
      }
      return;
    }

    // A stored video is prepared paused, with no on-screen controller and filling its frame. The
    // first tap in the touch handler starts it. Looping comes from both LoopingMediaSource and
    // REPEAT_MODE_ALL.
    if (hasProfileVideo) {
      ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
      MediaSource videoSource = new ExtractorMediaSource(videoUri, dataSourceFactory, extractorsFactory
          , null, null);
      final LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource);
      player = ExoPlayerFactory.newSimpleInstance(hostActivity, new DefaultRenderersFactory(hostActivity),
          new DefaultTrackSelector(), new DefaultLoadControl());
      profileVideoPlayerView.setUseController(false);
      profileVideoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
      player.setRepeatMode(Player.REPEAT_MODE_ALL);
      profileVideoPlayerView.setPlayer(player);
      player.setPlayWhenReady(false);
      player.prepare(loopingSource);
    } else {
      player = ExoPlayerFactory.newSimpleInstance(hostActivity, new DefaultRenderersFactory(hostActivity),
          new DefaultTrackSelector(), new DefaultLoadControl());

      try {
        // The raw resource is opened once to read its Uri and closed again. The factory hands out
        // this same instance for every request. If opening fails, the exception is logged and the
        // player stays without a source, though the listener and touch handler are still attached
        // below.
        DataSpec dataSpec = new DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.default_profile_video));
        final RawResourceDataSource finalRawResourceDataSource;
        finalRawResourceDataSource = new RawResourceDataSource(hostActivity);
        finalRawResourceDataSource.open(dataSpec);
        Uri rawUri = finalRawResourceDataSource.getUri();
        finalRawResourceDataSource.close();
        DataSource.Factory factory = new DataSource.Factory() {
          @Override public DataSource createDataSource() {
            return finalRawResourceDataSource;
          }
        };
        MediaSource videoSource = new ExtractorMediaSource(rawUri,
            factory, com.google.android.exoplayer2.extractor.mp4.Mp4Extractor.FACTORY, null, null);
        final LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource);
        profileVideoPlayerView.setUseController(false);
        profileVideoPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        player.setRepeatMode(Player.REPEAT_MODE_ALL);
        profileVideoPlayerView.setPlayer(player);
        player.prepare(loopingSource);
        player.setPlayWhenReady(true);
      } catch (RawResourceDataSource.RawResourceDataSourceException e) {
        AppLog.verbose("DEBUG", "RawResourceDataSourceException", e);
      }
    }

    player.addListener(new Player.EventListener() {
      @Override public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
      }

      @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
      }

      @Override public void onLoadingChanged(boolean isLoading) {

      }

      @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

      }

      @Override public void onRepeatModeChanged(int repeatMode) {

      }

      @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

      }

      @Override public void onPlayerError(ExoPlaybackException error) {

      }

      @Override public void onPositionDiscontinuity(int reason) {

      }

      @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

      }

      @Override public void onSeekProcessed() {

      }
    });

    // Touch handling has two parts. Swipe detection comes from SwipeGestureHandler, and the
    // ACTION_DOWN logic below toggles between playback and the video buttons.
    profileVideoPlayerView.setOnTouchListener(new SwipeGestureHandler(getContext()) {

      @Override public void onSwipeUp(float swipeVelocity) {

        super.onSwipeUp(swipeVelocity);
        pauseVideo();

        // The added and visible check keeps a second swipe from calling show on a dialog fragment
        // that is already added, which the fragment manager rejects.
        if (userContentFragment != null) {

          if (!userContentFragment.isAdded() && !userContentFragment.isVisible()) {

            userContentFragment.show(getChildFragmentManager(), "UserContentFragment");
          }
        }
      }

      @Override public boolean onTouch(View view, MotionEvent event) {

        // Only ACTION_DOWN acts. While online and not uploading, a tap on a stored video toggles
        // between playing with the buttons hidden and paused with the play icon and buttons
        // showing. Without a stored video it only reveals the edit button.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          if (isNetworkAvailable()) {
            if (!isVideoUploading) {
              if (hasProfileVideo) {
                if (profileVideoButtons.getVisibility() == View.VISIBLE) {
                  controlsHidden = false;
                  player.setPlayWhenReady(true);
                  profileVideoButtons.setVisibility(View.GONE);
                } else if (profileVideoButtons.getVisibility() == View.GONE) {
                  player.setPlayWhenReady(false);
                  playIcon.setVisibility(View.VISIBLE);
                  profileVideoButtons.setVisibility(View.VISIBLE);
                }
              } else {
                profileVideoButtons.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.GONE);
                editProfileVideoButton.setVisibility(View.VISIBLE);
              }
            } else {
              AppUtils.showLongToast(getResources().getString(R.string.please_wait_while_video_uploads),
                  hostActivity);
            }
          } else {
            AppUtils.showLongToast(getResources().getString(R.string.please_connect_to_internet), hostActivity);
          }
        }

        // Every event still goes to gestureDetector so swipes are detected. Returning false leaves
        // the event unconsumed, so the view's other handling also runs.
        gestureDetector.onTouchEvent(event);
        return false;
      }
    });

    setupProfileVideoButton();
  }

  /**
   * Requests page 0 of the user's content. Item 0 fills the top thumbnail, item 1 (if present)
   * fills the bottom one, and the counter shows the size of the returned list. For example, 5
   * items set both images from items 0 and 1 and show "5". An empty or null list changes nothing.
   */
  private void loadReactionThumbnails() {

    IxnoRixClient ixnoRixClient = new IxnoRixClient(TAG) {

      @Override public void onError() {
      }

      @Override public void onDataLoaded(Object response) {

        ThumbnailResponse thumbnailResponse = (ThumbnailResponse) response;

        if (thumbnailResponse != null) {
          List<ThumbnailItem> thumbnails = thumbnailResponse.getThumbnailContainer();

          if (thumbnails != null && thumbnails.size() > 0) {
            ThumbnailItem thumbnailItem = thumbnails.get(0);

            if (thumbnailItem != null) {
              MediaUtils mediaUtils = new MediaUtils() {
                @Override public void onImageLoaded(boolean success, Uri uri, int errorId) {
                  topThumbnail.setImageURI(uri);
                  // Clears any view animation still set on the thumbnail once the image URI has
                  // been applied.
                  topThumbnail.setAnimation(null);
                }
              };
              // The image URL is the content version plus a .png extension and a size-50 query.
              mediaUtils.loadImage("https://cdn.social.example/" + thumbnailItem.getContentVersion() + ".png?s=50",
                  hostActivity);
            }

            if (thumbnails.size() > 1) {
              ThumbnailItem bottomThumbnailItem = thumbnails.get(1);
              if (bottomThumbnailItem != null) {
                MediaUtils mediaUtils = new MediaUtils() {
                  @Override public void onImageLoaded(boolean success, Uri uri, int errorId) {
                    bottomThumbnail.setImageURI(uri);
                    bottomThumbnail.setAnimation(null);
                  }
                };
                mediaUtils.loadImage(
                    "https://cdn.social.example/" + bottomThumbnailItem.getContentVersion() + ".png?s=50",
                    hostActivity);
              }
            }
            reactionCountText.setText(String.format("%s", thumbnails.size()));
          }
        }
      }

      @Override protected void hideLoading() {
      }

      @Override protected void showLoading() {
      }
    };

    ixnoRixClient.loadUserContent(0, AppUtils.userPrefix);
  }

  /**
   * Builds the notification task only once. Its success path reads getExtras()[0] as a Boolean new
   * state and applies it through toggleNotifications, so whatever runs the task must supply that
   * extra. An unsuccessful reply only shows a toast.
   */
  private void initNotificationPref() {

    if (notificationPrefTask == null) {
      notificationPrefTask = new NotificationBase(TAG) {
        @Override protected void showLoading() {
        }

        @Override protected void hideLoading() {
        }

        @Override public void onError() {
          AppUtils.showLongToast("Failed to updated Notification Preference", appContext);
        }

        @Override public void onDataLoaded(Object response) {

          ApiResponse baseResponse = (ApiResponse) response;

          if (baseResponse != null && baseResponse.getSuccess()) {
            boolean isOn = (Boolean) getExtras()[0];
            toggleNotifications(isOn);
          } else {
            AppUtils.showLongToast("Failed to updated Notification Preference", appContext);

          }
        }
      };
    }
  }

  /**
   * The stored flag is kept per user prefix, so switching accounts shows that account's own
   * setting.
   */
  private void loadNotificationState() {

    boolean notificationsOff = WelderexHelper.getNotificationsOff(appContext, AppUtils.userPrefix);
    setNotificationIcon(notificationsOff);
  }

  /**
   * Called from onCreateView and again at the end of setupProfileVideo, so the play icon matches
   * hasProfileVideo after every player rebuild. The edit button is always left visible.
   */
  private void setupProfileVideoButton() {

    playIcon = rootView.findViewById(R.id.tv_icon_play);
    editProfileVideoButton = rootView.findViewById(R.id.btn_edit_profile_video);
    profileVideoButtons = rootView.findViewById(R.id.rl_profile_video_buttons);
    SpannableString text = new SpannableString(hostActivity.getResources().getString(R.string.video_profile));
    editProfileVideoButton.setText(text);
    editProfileVideoButton.setOnClickListener(this);
    if (hasProfileVideo) {
      playIcon.setVisibility(View.VISIBLE);
    } else {
      playIcon.setVisibility(View.GONE);
    }
    editProfileVideoButton.setVisibility(View.VISIBLE);
  }

  /**
   * True only when there is an active network that reports itself connected. It uses hostActivity,
   * so it needs onAttach to have run.
   */
  private boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) hostActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /**
   * The receiver is registered on the application context's LocalBroadcastManager. The flag makes
   * repeated onResume calls harmless, and Application is told each time a registration actually
   * happens.
   */
  private void registerReceivers() {

    if (receiversRegistered == false) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("PROFILEPICUPLOAD");
      filter.addAction("NETWORK_ONLINE");
      LocalBroadcastManager.getInstance(hostActivity.getApplicationContext()).registerReceiver(networkReceiver, filter);
      receiversRegistered = true;
      Application.onReceiversRegistered();
    }
  }

  private void setupProfileImageClick() {
    profileImage.setOnClickListener(this);
  }

  /**
   * The camera icon shows when a video path exists and the plus icon when it is null or empty. The
   * text size is set to 12 each time.
   */
  private void updateVideoIcon() {
    if (profileVideoPath != null && !profileVideoPath.equals("")) {
      videoProfileIcon.setText(R.string.icon_videocapture);
    } else {
      videoProfileIcon.setText(R.string.icon_plus_2);
    }
    videoProfileIcon.setTextSize(12);
  }

  /**
   * Derives the thumbnail URL from the video URL. "videoprofile" becomes "videoprofilethumbnail",
   * and the part from the last '.' onward becomes "_profile_vid_thumbnail.webp". For example,
   * ".../videoprofile/clip.mp4" becomes
   * ".../videoprofilethumbnail/clip_profile_vid_thumbnail.webp", the folder and name that
   * uploadProfileVideo uses. Without a path, only the placeholder hierarchy is applied.
   */
  private void loadVideoThumbnail() {
    if (profileVideoPath != null && !profileVideoPath.equals("")) {
      String thumbnailUrl = profileVideoPath.replace("videoprofile", "videoprofilethumbnail");
      String imageUrl = thumbnailUrl.substring(0, thumbnailUrl.lastIndexOf('.')) + "_profile_vid_thumbnail.webp";
      AppLog.verbose("DEBUG", imageUrl);
      final GenericDraweeHierarchy hierarchy = createProfileImageHierarchy(hostActivity);

      MediaUtils mediaUtils = new MediaUtils() {
        @Override public void onImageLoaded(boolean success, Uri uri, int errorId) {
          DraweeController controller = buildController(videoProfileImage, uri);
          videoProfileImage.setHierarchy(hierarchy);
          videoProfileImage.setController(controller);
        }
      };
      mediaUtils.loadImage(imageUrl, videoProfileImage.getContext());
    } else {
      final GenericDraweeHierarchy hierarchy = createProfileImageHierarchy(hostActivity);
      videoProfileImage.setHierarchy(hierarchy);
    }
  }

  /**
   * The swipe-up hint uses an animated vector that is restarted by the callback below.
   */
  private void startSwipeAnimation() {

    final AnimatedVectorDrawableCompat drawable =
        AnimatedVectorDrawableCompat.create(getContext(), R.drawable.ic_animated_swipe_up);
    swipeUpImage.setImageDrawable(drawable);

    final Handler handler = new Handler(Looper.getMainLooper());

    // restart the animation each time it ends so it keeps looping
    drawable.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {

      @Override public void onAnimationEnd(final Drawable drawable) {
        super.onAnimationEnd(drawable);
        // The restart is posted to the main looper rather than run inside onAnimationEnd, so it
        // starts after the end callback has returned.
        handler.post(new Runnable() {
          @Override public void run() {

            ((Animatable) drawable).start();
          }
        });
      }
    });

    drawable.start();
  }

  private void openChangePassword() {

    // Shown as a non-cancelable child dialog, so it closes only through its own buttons. The tag
    // lets the child fragment manager find it.
    DialogFragment changePasswordDialog = ChangePasswordDialog.newInstance();
    changePasswordDialog.setCancelable(false);
    changePasswordDialog.show(getChildFragmentManager(), "CHANGE_PASSWORD_FRAGMENT");
  }

  private void openDeactivateAccount() {

    // Non-cancelable child dialog, shown the same way as the password dialog.
    DialogFragment deactivateAccountDialog = DeactivateAccountDialogFragment.newInstance();
    deactivateAccountDialog.setCancelable(false);
    deactivateAccountDialog.show(getChildFragmentManager(), "DEACTIVATE_ACCOUNT_FRAGMENT");
  }

  private void openDefaultTemplate() {
    // Non-cancelable child dialog. A changed selection comes back through
    // onDefaultTemplateUpdated.
    DialogFragment defaultTemplateSelectDialogFragment = DefaultTemplateSelectDialogFragment.newInstance();
    defaultTemplateSelectDialogFragment.setCancelable(false);
    defaultTemplateSelectDialogFragment.show(getChildFragmentManager(), "DEFAULT_TEMPLATE_FRAGMENT");
  }

  /**
   * Builds one of two menus. With a stored video the options are record, view, remove and cancel
   * (positions 0 to 3). Without one they are record and cancel. Recording uses request code 9573,
   * whose result onActivityResult passes to uploadProfileVideo.
   */
  private void showProfileVideoOptions() {
    if (hasProfileVideo && profileVideoPath != null && !profileVideoPath.equals("")) {
      AppLog.verbose("DEBUG", "onClick() called : profile video clicked");
      profileVideoOptions = new String[4];
      profileVideoOptions[0] = getResources().getString(R.string.shoot_profile_video);
      profileVideoOptions[1] = getResources().getString(R.string.view_profile_video);
      profileVideoOptions[2] = getResources().getString(R.string.remove_profile_video);
      profileVideoOptions[3] = getResources().getString(R.string.update_linkedin_app_cancel);
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity).setItems(profileVideoOptions,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
              switch (position) {
                case 0:
                  // startActivityForResult throws on a fragment that is not attached, so a tap
                  // landing after detachment is ignored.
                  if(isAdded()) {
                    Intent intent = new Intent(hostActivity, ProfileVideoRecordingActivity.class);
                    startActivityForResult(intent, 9573);
                  }
                  break;
                case 1:
                  if(isAdded()) {
                    Intent intent = new Intent(hostActivity, ProfileVideoViewingActivity.class);
                    intent.putExtra("TAG_FROM_OWN_USER_PROFILE", true);
                    intent.putExtra("PROFILE_VIDEO_PATH", profileVideoPath);
                    startActivity(intent);
                  }
                  break;
                case 2:

                  // Removal runs on the server first. Only a successful reply clears the local
                  // state, and its error callback does nothing.
                  ProfileApi2 deleteProfileVideoTask = new ProfileApi2(TAG) {
                    @Override protected void showLoading() {

                    }

                    @Override protected void hideLoading() {

                    }

                    @Override public void onError() {
                    }

                    @Override public void onDataLoaded(Object response) {
                      ApiResponse baseResponse = (ApiResponse) response;

                      if (baseResponse.getSuccess()) {
                        AppUtils.showLongToast(getResources().getString(R.string.profile_video_removed),
                            hostActivity);
                        profileVideoPath = null;
                        hasProfileVideo = false;
                        // The static path and flag are cleared and videoLoaded is reset, so the
                        // loader's callback rebuilds the player with the bundled default video
                        // instead of returning early.
                        videoLoaded = false;
                        loadProfileVideo();
                      }
                    }
                  };
                  deleteProfileVideoTask.deleteVideoPath();
                  dialog.cancel();

                  break;
                default:
                  dialog.cancel();
                  break;
              }
            }
          });
      profileVideoDialog = dialogBuilder.create();
      profileVideoDialog.show();
    } else {
      AppLog.verbose("DEBUG", "Inside onClick() : No Profile Video retreived from ProfileService");
      profileVideoOptions = new String[2];
      profileVideoOptions[0] = getResources().getString(R.string.shoot_profile_video);
      profileVideoOptions[1] = getResources().getString(R.string.update_linkedin_app_cancel);
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(hostActivity).setItems(profileVideoOptions,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
              switch (position) {
                case 0:
                  // Pending fragment transactions run first, so isAdded reflects any add or remove
                  // still queued.
                  if (hostActivity.getSupportFragmentManager() != null) {
                    hostActivity.getSupportFragmentManager().executePendingTransactions();
                  }
                  if (isAdded()) {
                    Intent intent = new Intent(hostActivity, ProfileVideoRecordingActivity.class);
                    startActivityForResult(intent, 9573);
                  }
                  break;
                default:
                  dialog.cancel();
                  break;
              }
            }
          });
      profileVideoDialog = dialogBuilder.create();
      profileVideoDialog.show();
    }
  }

  /**
   * A full-screen list dialog with two entries. They map to the share actions "appuser" and
   * "appuserfollow", which shareProfile uses as the first path segment of the deep link. Any
   * exception while building the dialog is printed and the dialog does not appear.
   */
  private void showShareDialog() {

    try {

      final Dialog dialog = new Dialog(appContext, R.style.AppTheme_FullScreen_White_Dialog);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setCancelable(true);
      dialog.setContentView(R.layout.alert_dialog_list);
      CharSequence itemIds[] = new CharSequence[] {
          getResources().getString(R.string.hoot_share),
          getResources().getString(R.string.hoot_share_and_follow) };
      ListView listView = (ListView) dialog.findViewById(R.id.listView);
      listView.setAdapter(new ArrayAdapter<CharSequence>(appContext, R.layout.simple_text_view, itemIds));
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

          switch (position) {
            case 0:
              dialog.cancel();
              shareProfile("appuser");
              break;
            case 1:
              dialog.cancel();
              shareProfile("appuserfollow");
              break;
            default:
              return;
          }
          // Reached only after one of the two entries; any other position returns before this flag
          // is set.
          AppUtils.isSearching = true;
        }
      });
      dialog.show();
      WelderexHelper.showStatusBar(hostActivity);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void openSwitchAccount() {

    // Non-cancelable child dialog for changing account.
    DialogFragment switchUserDialogFragment = SwitchUserDialogFragment.newInstance();
    switchUserDialogFragment.setCancelable(false);
    switchUserDialogFragment.show(getChildFragmentManager(), "SWITCH_ACCOUNT_FRAGMENT");
  }

  private void openBatchUpload() {
    // Starts the batch uploader; initViews shows this button only for creator accounts.
    Intent batchContentUploaderIntent = new Intent(hostActivity, BatchContentUploaderActivity.class);
    startActivity(batchContentUploaderIntent);
  }

  private void openCreateQuestions() {
    Intent questionTemplateCreationIntent = new Intent(hostActivity, QuestionTemplateCreationActivity.class);
    startActivity(questionTemplateCreationIntent);
  }

  /**
   * Removes only networkReceiver. The two video receivers are registered in onCreate and removed
   * separately in onDestroy.
   */
  private void unregisterReceivers() {

    LocalBroadcastManager.getInstance(hostActivity.getApplicationContext()).unregisterReceiver(networkReceiver);
    Application.onReceiversUnregistered();
    receiversRegistered = false;
  }

  /**
   * Passing the view's current controller lets Fresco reuse it rather than build a new one.
   * Animated images start playing automatically.
   */
  private DraweeController buildController(SimpleDraweeView draweeView, Uri imageURI) {
    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageURI).build();
    return Fresco.newDraweeControllerBuilder()
        .setImageRequest(imageRequest).setAutoPlayAnimations(true).setOldController(draweeView.getController())
        .build();
  }

  private void showSaveFailed(Button saveButton) {

    showErrorAndReset(saveButton, getResources().getString(R.string.details_cannot_be_saved_now));
  }

  /**
   * Re-enables both fields and the button so the user can correct and retry. The button keeps tag
   * 1, so the next tap saves again instead of re-entering edit mode.
   */
  private void showErrorAndReset(Button saveButton, String message) {

    Toast.makeText(hostActivity, message, Toast.LENGTH_LONG).show();
    editTextUserName.setEnabled(true);
    editTextprofileName.setEnabled(true);
    saveButton.setEnabled(true);
  }

  /**
   * Nothing happens if the file is missing. The thumbnail frame comes from profileVideoPath, which
   * the recording result sets to this same file just before the call. The thumbnail and the video
   * upload in parallel; a thumbnail failure is only logged and leaves the upload flag alone.
   */
  private void uploadProfileVideo(File file) {

    if (file.exists()) {

      Bitmap bitmap = MediaUtils.extractVideoFrame(profileVideoPath);
      File thumbnailFile = null;

      if (bitmap != null) {
        // The thumbnail name is the file name up to its first '.', plus a fixed suffix, written
        // next to the video. For example, "clip_123.mp4" gives
        // "clip_123_profile_vid_thumbnail.webp", matching the name loadVideoThumbnail derives.
        String filename = file.getName().split("\\.")[0];
        filename.substring(0, filename.indexOf('_'));

        String file_path = file.getParentFile().getAbsolutePath();
        String file_name = filename + "_profile_vid_thumbnail.webp";
        thumbnailFile = MediaUtils.saveBitmapAsWebp(bitmap, file_path + "/" + file_name);

        if (thumbnailFile != null) {
          AppLog.verbose("DEBUG", "Thumbnail saved");
        }
      }
      videoUploadProgress.setVisibility(View.VISIBLE);
      // Set before either upload starts. It is cleared in onUploadFailed on failure and by
      // onVideoUploadDone through videoUploadReceiver on success.
      isVideoUploading = true;
      FileUploader uploaderThumbnail = new FileUploader();
      UploadListener uploadListenerThumbnail = new UploadListener() {
        @Override public void onUploadFailed() {

          AppLog.verbose("DEBUG", "ERROR : Failed to upload profile video thumbnail to server");
        }

        @Override public void onUploadSuccess(String url) {

          AppLog.verbose("DEBUG", "Successfully uploaded profile video thumbnail to server");
          AppLog.verbose("DEBUG", url);

          // Handled by videoThumbReceiver, which loads the uploaded thumbnail into the video tile.
          Intent i = new Intent("PROFILE_VIDEO_THUMB_FILTER");
          i.putExtra("VIDEO_THUMB_UPLOAD_PATH", url);
          LocalBroadcastManager.getInstance(hostActivity).sendBroadcast(i);
        }
      };
      // The thumbnail goes to the "videoprofilethumbnail" folder, the same folder
      // loadVideoThumbnail rewrites paths to.
      if (thumbnailFile != null) {
        uploaderThumbnail.uploadFile(thumbnailFile, thumbnailFile.getName(), "videoprofilethumbnail",
            uploadListenerThumbnail, "image/webp", false, "EVENT_CONTENT");
      } else {
        AppLog.verbose("DEBUG", "ERROR : thumbnailFile is null");
      }

      FileUploader uploader = new FileUploader();

      UploadListener uploadListener = new UploadListener() {
        // A failed video upload hides the progress bar and clears the flag, so taps on the video
        // are accepted again.
        @Override public void onUploadFailed() {
          AppLog.verbose("DEBUG", "Error! Didn't upload");
          videoUploadProgress.setVisibility(View.GONE);
          isVideoUploading = false;
        }

        @Override public void onUploadSuccess(String url) {
          AppLog.verbose("DEBUG", "Successfully uploaded video to server");
          AppLog.verbose("DEBUG", url);

          // videoUploadReceiver picks this up, ends the upload state and rebuilds the player from
          // the new remote URL.
          Intent i = new Intent("PROFILE_VIDEO_FILTER");
          i.putExtra("VIDEO_UPLOAD_PATH", url);
          LocalBroadcastManager.getInstance(hostActivity).sendBroadcast(i);

          // The new URL is also stored on the server profile, so the next ProfileVideoLoader run
          // returns it. The outcome of that call is only logged.
          ProfileApi2 updateProfileVideoPathTask = new ProfileApi2(TAG) {
            @Override
            public void onError() {
              AppLog.verbose("DEBUG", "Profile Video URL NOT updated in DB");
            }

            @Override public void onDataLoaded(Object response) {
              ApiResponse baseResponse = (ApiResponse) response;
              if (baseResponse.getSuccess()) {
                AppLog.verbose("DEBUG", "Profile Video URL updated in DB");
              } else {
                AppLog.verbose("DEBUG", "Profile Video URL NOT updated in DB");
              }
            }

            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }
          };
          updateProfileVideoPathTask.updateVideoPath(url);
        }
      };
      // The video goes to the "videoprofile" folder as video/mp4. That folder name is the segment
      // loadVideoThumbnail replaces.
      uploader.prepareAndUpload(file, file.getName(), "videoprofile",
          uploadListener, "video/mp4", false, getContext());
    }
  }

  /**
   * Circular hierarchy for the main profile picture: a light-gray border of width 6, rounding
   * applied to bitmaps only, the image fitted to centre, and the blank-profile placeholder
   * stretched to fill.
   */
  private GenericDraweeHierarchy createRoundedHierarchy(Context context) {

    RoundingParams roundingParams = new RoundingParams().setRoundAsCircle(true).setBorder(context.getResources().getColor(R.color.gray_light), 6)
        .setRoundingMethod((RoundingParams.RoundingMethod.BITMAP_ONLY));
    Drawable drawable = context.getResources().getDrawable(R.drawable.blank_profile_picture);
    GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
    GenericDraweeHierarchy hierarchy =
        builder.setRoundingParams(roundingParams).setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            .setPlaceholderImage(drawable, ScalingUtils.ScaleType.FIT_XY).build();
    return hierarchy;
  }

  /**
   * All five info links share onClick, which tells them apart by view id.
   */
  private void setupInfoLinks(View rootView) {

    rootView.findViewById(R.id.btn_about).setOnClickListener(this);

    rootView.findViewById(R.id.btn_licences).setOnClickListener(this);

    rootView.findViewById(R.id.btn_term_condition).setOnClickListener(this);

    rootView.findViewById(R.id.btn_report_bug).setOnClickListener(this);

    rootView.findViewById(R.id.btn_privacy).setOnClickListener(this);
  }

  /**
   * Returns the button to tag 0, which the edit button's listener reads as "enter edit mode" on
   * the next tap. Both fields are disabled and their edit backgrounds removed.
   */
  private void showSaveSuccess(Button saveButton) {

    Toast toast = Toast.makeText(hostActivity, getResources().getString(R.string.details_saved), Toast.LENGTH_LONG);
    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    toast.show();
    saveButton.setTag(0);
    saveButton.setText(getResources().getString(R.string.edit));
    saveButton.setEnabled(true);
    editTextUserName.setEnabled(false);
    editTextprofileName.setEnabled(false);

    editTextUserName.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.transparent));
    editTextprofileName.setBackgroundColor(ContextCompat.getColor(hostActivity, R.color.transparent));
  }

  /**
   * Rereads the stored settings, overlays the on-screen values and writes the result back as JSON
   * under the same "Settings"/"SettingDTO" key that loadSettings reads. editTextUserName feeds
   * setProfileName and is skipped when empty. editTextprofileName feeds setUserName and is written
   * only while encodedUsername is non-null, which means after a checkUsername call the server did
   * not reject.
   */
  public void saveSettings(Context context, boolean showToast) {

    SharedPreferences preferences = context.getSharedPreferences("Settings", Activity.MODE_PRIVATE);
    userSettings = WelderexHelper.getSettings(hostActivity);

    if (userSettings == null) {
      userSettings = new SettingDTO();
    }
    String profileName = editTextUserName.getText().toString();

    if ((profileName != null) && (!profileName.equals(""))) {
      userSettings.setProfileName(profileName);
    }

    if (profilePicUrl != null) {
      userSettings.setProfPicURL(profilePicUrl);
    }

    String username = editTextprofileName.getText().toString();

    if (encodedUsername != null) {
      userSettings.setUserName(username);
    }

    // AppUtils.videoQualityHD mirrors the video quality toggle, which loadSettings sets from this
    // same field.
    userSettings.setVideoQualityHD(AppUtils.videoQualityHD);

    String serializedUserSettings = new Gson().toJson(userSettings);

    WelderexHelper.putStringSafely(preferences, "SettingDTO", serializedUserSettings);
  }

  private void onEmptyAction(boolean showPremiumIcon) {
  }

  /**
   * The checked image is shown when notifications are off.
   */
  private void setNotificationIcon(boolean off) {

    if (off) {
      notificationCheck.setImageDrawable(getResources().getDrawable(R.drawable.image_checked, null));
    } else {
      notificationCheck.setImageDrawable(getResources().getDrawable(R.drawable.image_unchecked, null));
    }
  }

  /**
   * Example traces. If both fields are unchanged, both flags are set here and success shows
   * without any request. If only the username changed, displayNameSaved is already true and
   * checkUsername's reply shows success. If both changed, two requests run in parallel, and the
   * reply that lands second finds the other flag set and shows success.
   */
  private void saveProfile(Button saveButton) {

    displayNameSaved = false;
    userNameValid = false;
    String username = editTextprofileName.getText().toString();
    String displayName = editTextUserName.getText().toString();

    if (!username.equals(originalUserName)) {
      checkUsername(saveButton);
    } else {
      userNameValid = true;
    }

    if (!displayName.equals(originalDisplayName)) {
      checkDisplayName(saveButton);
    } else {
      displayNameSaved = true;
    }

    if (displayNameSaved && userNameValid) {
      showSaveSuccess(saveButton);
    }
  }

  /**
   * The null check lets this run safely before onCreateView has bound the views.
   */
  private void setFollowersLoading(boolean loading) {

    if (followersProgress != null && followersCountText != null) {
      if (loading) {
        followersProgress.setVisibility(View.VISIBLE);
        followersCountText.setVisibility(View.GONE);
      } else {
        followersProgress.setVisibility(View.GONE);
        followersCountText.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The username is form-encoded, so spaces become '+', and the save button stays disabled until a
   * reply or error arrives. A success field of true marks the name valid. False shows "not
   * available", clears encodedUsername and restores the stored username. An empty body only
   * re-enables the button. A parse failure or network error shows the save-failed toast.
   */
  private void checkUsername(final Button saveButton) {

    encodedUsername = editTextprofileName.getText().toString();

    if (encodedUsername != null) {
      encodedUsername = URLEncoder.encode(encodedUsername);
      saveButton.setEnabled(false);
      String path = "https://social.example/api/profileapi/username?client=android&uId=" + AppUtils.userPrefix
          + "&username=" + encodedUsername;

      CustomHeaderRequest stringReq = new CustomHeaderRequest(Method.GET, path, new Listener<String>() {

        @Override public void onResponse(String response) {

          saveButton.setEnabled(true);

          if (response != null && !response.equals("")) {

            try {
              JsonObject object = WelderexHelper.parseJsonObject(response);
              if (object.get("success").getAsBoolean()) {
                userNameValid = true;
                if (displayNameSaved) {
                  showSaveSuccess(saveButton);
                }
              } else {
                showErrorAndReset(saveButton, getResources().getString(R.string.username_not_available));
                encodedUsername = null;
                // Restores the last saved username into the field, so the screen no longer shows
                // the rejected value.
                String profileNameSaved = userSettings.getUserName();

                if (profileNameSaved != null) {
                  WelderexHelper.identity(profileNameSaved);
                  editTextprofileName.setText(profileNameSaved);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
              showSaveFailed(saveButton);
            }
          }
        }
      }, new ErrorListener() {

        @Override public void onErrorResponse(VolleyError error) {
          showSaveFailed(saveButton);
        }
      }, null);

      Application.addToRequestQueue(stringReq, TAG);
    }
  }

  private void setFollowingLoading(boolean loading) {

    if (followingProgress != null && followingCountText != null) {
      if (loading) {
        followingProgress.setVisibility(View.VISIBLE);
        followingCountText.setVisibility(View.GONE);
      } else {
        followingProgress.setVisibility(View.GONE);
        followingCountText.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * The button stays disabled until the request returns. Any reply counts as saved; the body is
   * not read. AppUtils.userDisplayName receives the encoded name only on this path, when the
   * username is already valid. A network error shows the save-failed toast.
   */
  private void checkDisplayName(final Button saveButton) {

    final String displayName = editTextUserName.getText().toString();

    if (displayName != null) {
      final String encodedName = URLEncoder.encode(displayName);
      saveButton.setEnabled(false);

      String url = "https://social.example/api/profileapi/displayname"
          + "?client=android&uId="
          + AppUtils.userPrefix
          + "&displayname="
          + encodedName;
      StringRequest stringReq = new StringRequest(Method.GET, url, new Listener<String>() {

        @Override public void onResponse(String response) {

          displayNameSaved = true;

          if (userNameValid) {
            AppUtils.userDisplayName = encodedName;
            showSaveSuccess(saveButton);
          }
        }
      }, new ErrorListener() {

        @Override public void onErrorResponse(VolleyError error) {

          showSaveFailed(saveButton);
          error.printStackTrace();
        }
      });
      Application.addToRequestQueue(stringReq, TAG);
    }
  }

  /**
   * Updates the icon and stores the flag locally for the current user prefix. No server call is
   * made here.
   */
  private void toggleNotifications(boolean off) {

    setNotificationIcon(off);
    WelderexHelper.setNotificationsOff(appContext, AppUtils.userPrefix, off);
  }

  /**
   * Clears the upload flag before videoUploadReceiver rebuilds the player, so setupProfileVideo
   * takes the normal remote-video path instead of the uploading path.
   */
  private void onVideoUploadDone() {

    videoUploadProgress.setVisibility(View.GONE);
    isVideoUploading = false;
    AppUtils.showLongToast(getResources().getString(R.string.video_uploaded_successfully), hostActivity);
  }

  /**
   * A custom-layout dialog with no title. OK runs logout and then closes the dialog; cancel only
   * closes it.
   */
  private void confirmLogout() {

    final Dialog dialog = new Dialog(hostActivity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.dialogbox_interface);
    TextView titleTextView = dialog.findViewById(R.id.dialog_title);
    titleTextView.setText(getResources().getString(R.string.log_out));
    Button cancel = dialog.findViewById(R.id.dialog_cancel);

    cancel.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        dialog.cancel();
      }
    });
    Button ok = dialog.findViewById(R.id.dialog_ok);

    ok.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {

        logout();
        dialog.cancel();
      }
    });
    dialog.show();
  }

  /**
   * When no default template is stored, the text keeps whatever it already shows.
   */
  private void loadEventTags() {

    EventsDataDTO eventsDataDTO = WelderexHelper.getDefaultTemplate(getContext());

    if (eventsDataDTO != null) {
      defaultTemplateText.setText(eventsDataDTO.getEventTags());
    }
  }

  /**
   * Permissions are granted at install below API 23, so true is returned at once. Otherwise both
   * lists are cleared and rebuilt, so repeated calls never add duplicates. They are filled in
   * parallel, camera, write storage, read storage, then microphone, for requestPermissionsDialog
   * to read.
   */
  private boolean checkPermissions() {

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    missingPermissions.clear();
    missingPermissionLabels.clear();

    int cameraGranted =
        ContextCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.CAMERA);
    int writeGranted = ContextCompat.checkSelfPermission(getContext().getApplicationContext(),
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    int readGranted = ContextCompat.checkSelfPermission(getContext().getApplicationContext(),
        Manifest.permission.READ_EXTERNAL_STORAGE);
    int audioGranted =
        ContextCompat.checkSelfPermission(getContext().getApplicationContext(), Manifest.permission.RECORD_AUDIO);

    if (cameraGranted != PackageManager.PERMISSION_GRANTED) {
      missingPermissions.add(Manifest.permission.CAMERA);
      missingPermissionLabels.add("Camera");
    }

    if (writeGranted != PackageManager.PERMISSION_GRANTED) {
      missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
      missingPermissionLabels.add("Write Storage");
    }

    if (readGranted != PackageManager.PERMISSION_GRANTED) {
      missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
      missingPermissionLabels.add("Read Storage");
    }

    if (audioGranted != PackageManager.PERMISSION_GRANTED) {
      missingPermissions.add(Manifest.permission.RECORD_AUDIO);
      missingPermissionLabels.add("Microphone");
    }

    return missingPermissions.isEmpty();
  }

  /**
   * Each call creates a new task, since an AsyncTask can run only once.
   */
  private void loadProfileVideo() {

    profileLoadTask = new ProfileVideoLoader(this);
    profileLoadTask.execute();
  }

  /**
   * Guarded because the dialog can report back before the views are bound.
   */
  @Override public void onDefaultTemplateUpdated(String eventTag) {

    if (defaultTemplateText != null) {
      defaultTemplateText.setText(eventTag);
    }
  }

  /**
   * Normalizes the path, then makes sure there is exactly one size-200 parameter on the app's own
   * host. Any existing "?s=200" or "&s=200" is removed, then "?s=200" is appended when there is no
   * "?t=" query, otherwise "&s=200". For example, "…/a.jpg?s=200" becomes "…/a.jpg?s=200" again,
   * and "…/a.jpg?t=5&s=200" becomes "…/a.jpg?t=5&s=200". The result is also recorded for
   * saveSettings.
   */
  public void loadProfilePicture(String profPicFilePath, boolean removeProgress) {

    String profileImageUrl = normalizeImageUrl(profPicFilePath);

    if (removeProgress) {
      RelativeLayout progress = rootView.findViewById(R.id.rl_progress_profile);

      progress.setVisibility(View.INVISIBLE);
    }

    String fbProfilePicUrl = profileImageUrl.replaceAll("\\?s\\=200", "").replaceAll("\\&s\\=200", "");

    if (fbProfilePicUrl.contains("social.example")) {

      if (fbProfilePicUrl.contains("?t=") == false) {
        fbProfilePicUrl = fbProfilePicUrl + "?s=200";
      } else {
        fbProfilePicUrl = fbProfilePicUrl + "&s=200";
      }
    }
    final GenericDraweeHierarchy hierarchy = createRoundedHierarchy(profileImage.getContext());

    MediaUtils mediaUtils = new MediaUtils() {
      @Override public void onImageLoaded(boolean success, Uri uri, int errorId) {
        DraweeController controller = buildController(profileImage, uri);
        profileImage.setHierarchy(hierarchy);
        profileImage.setController(controller);
      }
    };
    mediaUtils.loadImage(fbProfilePicUrl, profileImage.getContext());
    setProfilePicUrl(fbProfilePicUrl);
  }

  /**
   * Rectangular hierarchy for the video tile: corner radius 5, a light-gray border of width 10,
   * bitmap-only rounding, and the rectangular blank placeholder.
   */
  private GenericDraweeHierarchy createProfileImageHierarchy(Context context) {

    RoundingParams roundingParams = new RoundingParams();
    roundingParams.setRoundAsCircle(false);
    roundingParams.setCornersRadius(5f);
    roundingParams.setBorder(context.getResources().getColor(R.color.gray_light), 10);
    roundingParams.setRoundingMethod((RoundingParams.RoundingMethod.BITMAP_ONLY));
    Drawable drawable = context.getResources().getDrawable(R.drawable.blank_profile_picture_rect);
    GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
    GenericDraweeHierarchy hierarchy =
        builder.setRoundingParams(roundingParams).setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            .setPlaceholderImage(drawable, ScalingUtils.ScaleType.FIT_XY).build();
    return hierarchy;
  }

  /**
   * Returns Facebook URLs untouched. A path without "userprofileimg" is cut to its last segment
   * under the host's userprofileimg folder. When "data" occurs twice or more, the text after its
   * last occurrence replaces the path. Every "//" is then collapsed and the scheme slashes
   * restored. For example, "/sdcard/x/pic.jpg" becomes the host URL ending
   * "/userprofileimg/pic.jpg".
   */
  private static String normalizeImageUrl(String profPicFilePath) {

    String fbProfilePicUrl = profPicFilePath;

    if (fbProfilePicUrl.contains("facebook")) {
      return fbProfilePicUrl;
    } else if (fbProfilePicUrl.contains("userprofileimg") == false) {
      String[] strings = fbProfilePicUrl.split("/");
      String imageName = strings[strings.length - 1];
      fbProfilePicUrl = "https://social.example//userprofileimg/" + imageName;
    }

    String[] strings = fbProfilePicUrl.split("data");
    int index = strings.length;

    if (index > 2) {
      String last = strings[index - 1];
      fbProfilePicUrl = "/userprofileimg" + last;
    }

    fbProfilePicUrl = fbProfilePicUrl.replace("//", "/");
    fbProfilePicUrl = fbProfilePicUrl.replace("http:/", "http://");
    fbProfilePicUrl = fbProfilePicUrl.replace("https:/", "https://");

    return fbProfilePicUrl;
  }

  /**
   * Stores the choice, sets the process default locale and updates the resource configuration,
   * then restarts the host activity with its own intent and no transition. The toast is built
   * after the update, so it uses the new language's resources.
   */
  public void changeLanguage(String lang) {
    WelderexHelper.saveSelectedLanguage(hostActivity, lang);

    Locale myLocale = new Locale(lang);
    Locale.setDefault(myLocale);
    android.content.res.Configuration config = new android.content.res.Configuration();
    config.locale = myLocale;
    hostActivity.getResources().updateConfiguration(config, hostActivity.getResources().getDisplayMetrics());

    hostActivity.finish();
    hostActivity.overridePendingTransition(0, 0);
    startActivity(hostActivity.getIntent());
    hostActivity.overridePendingTransition(0, 0);

    Toast toast = Toast.makeText(getContext(), R.string.language_changed_to, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  /**
   * Reads the DATA column of the first row. null is returned only when the resolver gives no
   * cursor.
   */
  public String getRealPathFromUri(Uri contentUri) {
    String[] proj = { MediaStore.Images.Media.DATA };
    Cursor cursor = getActivity().getContentResolver().query(contentUri, proj, null, null, null);
    if (cursor != null) {
      int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
      cursor.moveToFirst();
      String path = cursor.getString(column_index);
      cursor.close();
      return path;
    }
    return null;
  }

  /**
   * Three effects happen together: the value is saved, applied to RecorderSettings, and reflected
   * in the checkmarks. setVideoQualityChecks marks only the three values onClick passes (15, 30
   * and 60).
   */
  public void setVideoQuality(int quality) {

    WelderexHelper.saveVideoQuality(hostActivity, quality);
    RecorderSettings.setVideoQuality(quality);
    setVideoQualityChecks(rootView, quality);
  }

  /**
   * Binds the editable fields, the Edit/Save button, the language, quality and account buttons,
   * and the notification toggle. Each checkmark is then set from stored preferences.
   * notificationCheck must be bound before loadNotificationState runs, which the order here
   * ensures.
   */
  private void initViews(View view) {

    // strips line breaks typed or pasted into the username
    TextWatcher newLineRemover = new TextWatcher() {
      @Override public void afterTextChanged(Editable editable) {
        // Walks from the end toward the start, so removing a newline never shifts the indices
        // still to be checked. Editing inside afterTextChanged fires the watcher again. That
        // second pass may remove the remaining newlines, so the index is kept within the text.
        for (int length = editable.length(); length > 0; length--) {
          int start = length - 1;
          if (editable.subSequence(start, length).toString().equals("\n")) {
            editable.replace(start, length, "");
            length = Math.min(length, editable.length() + 1);
          }
        }
      }

      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
      }
    };
    proUserIcon = view.findViewById(R.id.text_icon_pro_user);
    proUserIcon.setVisibility(View.GONE);
    editTextUserName = view.findViewById(R.id.et_username);
    editTextprofileName = view.findViewById(R.id.et_profileName);
    editTextprofileName.addTextChangedListener(newLineRemover);
    editTextprofileName.setOnClickListener(this);
    editTextUserName.setOnClickListener(this);
    final Button editProfileButton = view.findViewById(R.id.edit_profile);
    editProfileButton.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View clickedView) {
        // A null or zero tag means view mode, so the tap enters edit mode. Any other value means
        // edit mode, so the tap saves. showSaveSuccess puts it back to 0.
        Integer tag = (Integer) editProfileButton.getTag();
        if (tag != null && tag.intValue() != 0) {
          saveProfile(editProfileButton);
        } else {
          originalUserName = editTextprofileName.getText().toString();
          originalDisplayName = editTextUserName.getText().toString();
          editProfileButton.setTag(1);
          editProfileButton.setText(getResources().getString(R.string.save));
          editTextUserName.setEnabled(true);
          editTextprofileName.setEnabled(true);
          // getDrawable on the context needs API 21; older versions get the same drawable through
          // ContextCompat.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editTextUserName.setBackground(hostActivity.getDrawable(R.drawable.edittext_bg));
            editTextprofileName.setBackground(hostActivity.getDrawable(R.drawable.edittext_bg));
          } else {
            editTextUserName.setBackground(ContextCompat.getDrawable(hostActivity, R.drawable.edittext_bg));
            editTextprofileName.setBackground(ContextCompat.getDrawable(hostActivity, R.drawable.edittext_bg));
          }
        }
      }
    });
    videoProfileIcon = view.findViewById(R.id.tv_icon_profile_vid);
    videoProfileIcon.setTextColor(ContextCompat.getColor(hostActivity, R.color.gray_divider));
    updateVideoIcon();
    videoProfileImage = view.findViewById(R.id.iv_video_profile);
    videoProfileImage.setHierarchy(createProfileImageHierarchy(hostActivity));
    videoProfileImage.setOnClickListener(this);
    profileImage = view.findViewById(R.id.iv_profile);
    view.findViewById(R.id.ll_appConfig);
    view.findViewById(R.id.tv_hindi).setOnClickListener(this);
    view.findViewById(R.id.tv_marathi).setOnClickListener(this);
    view.findViewById(R.id.tv_english).setOnClickListener(this);
    view.findViewById(R.id.tv_gujarati).setOnClickListener(this);
    view.findViewById(R.id.tv_bengali).setOnClickListener(this);
    view.findViewById(R.id.tv_kannada).setOnClickListener(this);
    view.findViewById(R.id.tv_tamil).setOnClickListener(this);
    view.findViewById(R.id.tv_telugu).setOnClickListener(this);
    view.findViewById(R.id.tv_malayalam).setOnClickListener(this);
    view.findViewById(R.id.video_quality_low).setOnClickListener(this);
    view.findViewById(R.id.video_quality_medium).setOnClickListener(this);
    view.findViewById(R.id.video_quality_high).setOnClickListener(this);
    defaultTemplateText = view.findViewById(R.id.text_default_template);
    loadEventTags();
    view.findViewById(R.id.btn_default_template).setOnClickListener(this);
    switchAccountButton = view.findViewById(R.id.btn_switch_account);
    switchAccountButton.setOnClickListener(this);
    batchUploadButton = view.findViewById(R.id.btn_content_batch_upload);
    batchUploadButton.setOnClickListener(this);
    // Batch upload and question creation are shown only for creator accounts.
    if (AppUtils.isCreatorAccount) {
      batchUploadButton.setVisibility(View.VISIBLE);
    } else {
      batchUploadButton.setVisibility(View.GONE);
    }
    createQuestionsButton = view.findViewById(R.id.btn_create_questions);
    createQuestionsButton.setOnClickListener(this);
    if (AppUtils.isCreatorAccount) {
      createQuestionsButton.setVisibility(View.VISIBLE);
    } else {
      createQuestionsButton.setVisibility(View.GONE);
    }
    changePasswordButton = view.findViewById(R.id.btn_change_password);
    changePasswordButton.setOnClickListener(this);
    deactivateAccountButton = view.findViewById(R.id.btn_deactivate_account);
    deactivateAccountButton.setOnClickListener(this);
    view.findViewById(R.id.tv_logout).setOnClickListener(this);
    view.findViewById(R.id.btnAddFriends).setOnClickListener(this);
    view.findViewById(R.id.btn_share_profile).setOnClickListener(this);
    final LinearLayout additionOptions = view.findViewById(R.id.addition_options);
    // Closing the extra options hides the panel and lets updateControlsVisibility decide whether
    // playback resumes.
    view.findViewById(R.id.close_additional_option).setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View clickedView) {
        additionOptions.setVisibility(View.GONE);
        updateControlsVisibility();
      }
    });
    view.findViewById(R.id.open_additional_option).setOnClickListener(new View.OnClickListener() {

      // Opening the extra options pauses the video through pauseVideo and brings the panel above
      // the player.
      @Override public void onClick(View clickedView) {
        additionOptions.setVisibility(View.VISIBLE);
        additionOptions.bringToFront();
        pauseVideo();
        profileVideoButtons.setVisibility(View.VISIBLE);
      }
    });
    videoQualityToggle = view.findViewById(R.id.video_quality_switch);
    videoQualityToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      // Only the shared flag changes here; saveSettings writes it into the stored settings later.
      @Override public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        AppUtils.videoQualityHD = isChecked;
      }
    });
    initNotificationPref();
    view.findViewById(R.id.text_notification);
    notificationCheck = view.findViewById(R.id.notification_checked);
    notificationToggleLayout = view.findViewById(R.id.btn_turn_notifications_on_off);
    notificationToggleLayout.setOnClickListener(new View.OnClickListener() {

      // The new state is the inverse of the stored flag, not of the icon, so the two cannot drift
      // apart.
      @Override public void onClick(View clickedView) {
        boolean off = !WelderexHelper.getNotificationsOff(appContext, AppUtils.userPrefix);
        toggleNotifications(off);
      }
    });
    loadNotificationState();
    setVideoQualityChecks(view, WelderexHelper.getVideoQuality(appContext));
    setLanguageChecks(view, WelderexHelper.getSelectedLanguage(appContext));
  }

  /**
   * Shows exactly one of the three quality checkmarks. Any value other than 15, 30 or 60 returns
   * early and leaves the checkmarks as they were.
   */
  private void setVideoQualityChecks(View view, int quality) {

    int checkedId;

    if (quality == 15) {
      checkedId = R.id.video_quality_low_checked;
    } else if (quality == 30) {
      checkedId = R.id.video_quality_medium_checked;
    } else if (quality == 60) {
      checkedId = R.id.video_quality_high_checked;
    } else {
      return;
    }

    int[] checkIds = { R.id.video_quality_low_checked, R.id.video_quality_medium_checked,
        R.id.video_quality_high_checked };

    for (int checkId : checkIds) {
      view.findViewById(checkId).setVisibility(checkId == checkedId ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Same pattern as the quality checks for the nine supported language codes. An unknown code
   * leaves every checkmark untouched.
   */
  private void setLanguageChecks(View view, String lang) {

    int checkedId;

    if (lang.equals("en")) {
      checkedId = R.id.english_checked;
    } else if (lang.equals("hi")) {
      checkedId = R.id.hindi_checked;
    } else if (lang.equals("mr")) {
      checkedId = R.id.marathi_checked;
    } else if (lang.equals("gu")) {
      checkedId = R.id.gujarati_checked;
    } else if (lang.equals("bn")) {
      checkedId = R.id.bengali_checked;
    } else if (lang.equals("kn")) {
      checkedId = R.id.kannada_checked;
    } else if (lang.equals("ta")) {
      checkedId = R.id.tamil_checked;
    } else if (lang.equals("te")) {
      checkedId = R.id.telugu_checked;
    } else if (lang.equals("ml")) {
      checkedId = R.id.malayalam_checked;
    } else {
      return;
    }

    int[] checkIds = { R.id.english_checked, R.id.hindi_checked, R.id.marathi_checked, R.id.gujarati_checked,
        R.id.bengali_checked, R.id.kannada_checked, R.id.tamil_checked, R.id.telugu_checked,
        R.id.malayalam_checked };

    for (int checkId : checkIds) {
      view.findViewById(checkId).setVisibility(checkId == checkedId ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Removes any open list first, so there is only ever one child list. The user prefix is parsed
   * as an int, and a missing username is passed as "". The back-stack entry lets back pop the
   * list. executePendingTransactions applies the add at once, so isFollowListVisible is accurate
   * straight away.
   */
  private void showFollowList(final int followType, boolean animateUp) {

    hideFollowList();
    followListHolder.setVisibility(View.VISIBLE);
    followListFragment = FollowersFollowingFragment.newInstance(followType, Integer.parseInt(AppUtils.userPrefix),
        TextUtils.isEmpty(userSettings.getUserName()) ? "" : userSettings.getUserName(), false, animateUp);

    final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
    ft.add(R.id.layout_follower_following_fragment_holder, followListFragment, "TAG_FOLLOWERS_FOLLOWING_FRAGMENT");
    ft.addToBackStack("TAG_FOLLOWERS_FOLLOWING_FRAGMENT");
    ft.commit();
    getChildFragmentManager().executePendingTransactions();
  }

  /**
   * The shared text is the message, a blank line, then the link. For example: "Add me
   * Ann\n\n<short link>".
   */
  private void shareLink(Uri link, String message) {

    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + link.toString());
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.setType("text/plain");
    startActivity(intent);
  }

  /**
   * Builds a short dynamic link whose path is the share action followed by the encrypted user
   * prefix. The title is the add-me text plus the first word of the profile name, and the
   * description is the greeting plus the full name. The share sheet opens only after the link is
   * created asynchronously; a failure is only printed.
   */
  public void shareProfile(String shareAction) {

    if (userSettings == null) {
      userSettings = WelderexHelper.getSettings(appContext);
    }
    String userName = userSettings.getProfileName();
    userName = userName.trim();
    String description = this.hostActivity.getResources().getString(R.string.hey_there);
    WelderexHelper.identity(userName);
    description = description + " " + userName;
    String title = this.hostActivity.getResources().getString(R.string.add_me_on_welderex);

    // Splits on a single space, so "Ann Lee" gives "Ann".
    String shortName = userName.split(" ")[0];

    WelderexHelper.identity(shortName);
    title = title + " " + shortName;

    final String shareTitle = title;
    String imageUrl = normalizeImageUrl(userSettings.getProfPicURL());
    final String imageLink;

    // The size parameter is appended as "?s=200" whenever the URL does not already end in "s=200".
    if (imageUrl.endsWith("s=200") == false) {
      imageLink = imageUrl + "?s=200";
    } else {
      imageLink = imageUrl;
    }

    Uri.Builder builder = new Uri.Builder();

    builder.scheme("https").authority("social.example").appendPath(shareAction)
        .appendPath(AesCipher.encrypt(AppUtils.userPrefix));

    DynamicLink.Builder dynamicLinkBuilder = FirebaseDynamicLinks.getInstance()
        .createDynamicLink()
        .setLink(builder.build())
        .setDomainUriPrefix("https://links.social.example")
        .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(appContext.getPackageName()).setMinimumVersion(

            596).build())
        .setIosParameters(new DynamicLink.IosParameters.Builder("YOUR_IOS_BUNDLE_ID").setAppStoreId("YOUR_APP_STORE_ID")
            .build())
        .setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder().setDescription(description)
            .setImageUrl(Uri.parse(imageLink))
            .setTitle(shareTitle)
            .build());

    Task<ShortDynamicLink> task = dynamicLinkBuilder.buildShortDynamicLink();
    task.addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
      @Override public void onSuccess(ShortDynamicLink shortDynamicLink) {

        shareLink(shortDynamicLink.getShortLink(), shareTitle);
      }

    });

    task.addOnFailureListener(new OnFailureListener() {
      @Override public void onFailure(Exception e) {

        e.printStackTrace();
      }
    });
  }

  public void setProfilePicUrl(String profilePicUrl) {
    this.profilePicUrl = profilePicUrl.replace("//", "/");
  }

  /**
   * Clicks go to TimerFragment first. The id checks below are independent ifs until the video
   * branch, which returns. The remaining buttons share one else-if chain.
   */
  @Override public void onClick(View view) {
    super.onClick(view);

    if (view.getId() == R.id.btn_followers) {
      showFollowList(7162, true);
    }

    if (view.getId() == R.id.btn_following) {
      showFollowList(7164, false);
    }

    if (view.getId() == R.id.btn_default_template) {
      openDefaultTemplate();
    }

    if (view.getId() == R.id.btn_switch_account) {
      openSwitchAccount();
    }

    if (view.getId() == R.id.btn_content_batch_upload) {
      openBatchUpload();
    }

    if (view.getId() == R.id.btn_create_questions) {
      openCreateQuestions();
    }

    if (view.getId() == R.id.btn_change_password) {
      openChangePassword();
    }

    if (view.getId() == R.id.btn_deactivate_account) {
      openDeactivateAccount();
    }

    if (view.getId() == R.id.btn_browse_content) {

      Intent userContentActivityIntent = new Intent(hostActivity, UserProfileContentActivity.class);
      userContentActivityIntent.putExtra("TAG_USER_NAME", editTextUserName.getText().toString());
      startActivity(userContentActivityIntent);
      hostActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.nothing);
    }

    if (view.getId() == R.id.iv_profile || view.getId() == R.id.et_username || view.getId() == R.id.et_profileName) {
      Intent profileEditActivityIntent = new Intent(hostActivity, ProfileEditActivity.class);
      hostActivity.startActivity(profileEditActivityIntent);
    }

    // The video tile and the edit button share this path. Offline or mid-upload taps only show a
    // toast. An open options dialog is cancelled before the permission check, so two menus never
    // stack.
    if (view.getId() == R.id.iv_video_profile || view.getId() == R.id.btn_edit_profile_video) {
      if (!isNetworkAvailable()) {
        AppUtils.showLongToast(getResources().getString(R.string.please_connect_to_internet), hostActivity);
        return;
      }
      if (!isVideoUploading) {
        if (profileVideoDialog != null) {
          profileVideoDialog.cancel();
        }
        onVideoButtonClick();
      } else {
        AppUtils.showLongToast(getResources().getString(R.string.please_wait_while_video_uploads), hostActivity);
      }
      return;
    }
    if (view.getId() == R.id.tv_logout) {
      confirmLogout();
    } else if (view.getId() == R.id.btn_about) {
      Intent intent = new Intent(hostActivity, WebViewActivity.class);
      intent.putExtra("url", "https://social.example" + "/about");
      intent.putExtra("title", "About Us");
      startActivityForResult(intent, 150);
    } else if (view.getId() == R.id.btn_licences) {
      Intent intent = new Intent(hostActivity, WebViewActivity.class);
      intent.putExtra("url", "https://social.example" + "/license");
      intent.putExtra("title", "Licenses");
      startActivityForResult(intent, 150);
    } else if (view.getId() == R.id.btn_privacy) {
      Intent intent = new Intent(hostActivity, WebViewActivity.class);
      intent.putExtra("url", "https://social.example/posting/newPrivacyPoly.jsp");
      intent.putExtra("title", "Privacy Policy");
      startActivityForResult(intent, 150);
    } else if (view.getId() == R.id.btn_report_bug) {
      String subject = "Give us feedback";
      String body = " ";

      Intent mailIntent = WelderexHelper.createMailIntent(hostActivity, "contact@social.example", subject, body);
      startActivity(mailIntent);
    } else if (view.getId() == R.id.btn_term_condition) {
      Intent intent = new Intent(hostActivity, WebViewActivity.class);
      intent.putExtra("url", "https://social.example/posting/terms.html");
      intent.putExtra("title", "Terms of Service");
      startActivityForResult(intent, 150);
    } else if (view.getId() == R.id.btnAddFriends) {
      Intent addNewFriendIntent = new Intent(hostActivity, AddNewFriendActivity.class);
      startActivity(addNewFriendIntent);
    } else if (view.getId() == R.id.btn_share_profile) {

      if (AppUtils.isNetworkAvailable(appContext)) {
        showShareDialog();
      } else {
        AppUtils.showLongToast(getResources().getString(R.string.please_check_network_and_try_again), appContext);
      }
    } else if (view.getId() == R.id.tv_hindi) {
      // The shared feature flag is set before each language change.
      WelderexHelper.isFeatureEnabled = true;
      changeLanguage("hi");
    } else if (view.getId() == R.id.tv_english) {
      WelderexHelper.isFeatureEnabled = true;
      changeLanguage("en");
    } else if (view.getId() == R.id.tv_marathi) {
      WelderexHelper.isFeatureEnabled = true;
      changeLanguage("mr");
    } else if (view.getId() == R.id.tv_gujarati) {
      WelderexHelper.isFeatureEnabled = true;
      changeLanguage("gu");
    } else if (view.getId() == R.id.tv_bengali) {
      WelderexHelper.isFeatureEnabled = true;
      changeLanguage("bn");
    } else if (view.getId() == R.id.tv_kannada) {
      WelderexHelper.isFeatureEnabled = true;
      changeLanguage("kn");
    } else if (view.getId() == R.id.tv_tamil) {
      WelderexHelper.isFeatureEnabled = true;
      changeLanguage("ta");
    } else if (view.getId() == R.id.tv_telugu) {
      WelderexHelper.isFeatureEnabled = true;
      changeLanguage("te");
    } else if (view.getId() == R.id.tv_malayalam) {
      WelderexHelper.isFeatureEnabled = true;
      changeLanguage("ml");
    } else if (view.getId() == R.id.video_quality_low) {
      setVideoQuality(15);
    } else if (view.getId() == R.id.video_quality_medium) {
      setVideoQuality(30);
    } else if (view.getId() == R.id.video_quality_high) {
      setVideoQuality(60);
    }
  }

  public void hideFollowList() {

    if (followListFragment != null && (followListFragment.isAdded() || followListFragment.isVisible())) {
      FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
      transaction.remove(followListFragment);
      transaction.commit();
      getChildFragmentManager().executePendingTransactions();
      followListHolder.setVisibility(View.GONE);
    }
  }

  /**
   * Three request codes are handled. 201 shows the picture path from the "profPic" extra right
   * away. 9573 takes the recorded path into the static profileVideoPath and uploads it. 9227
   * resolves a content URI to a file path and uploads it if the file exists. Cancelled or failed
   * results return without changes.
   */
  @Override public void onActivityResult(final int requestCode, int resultCode, Intent data) {

    AppLog.verbose("DEBUG", "onActivityResult called");
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == 201) {
      if (resultCode == Activity.RESULT_CANCELED) {
        return;
      }

      if (resultCode == Activity.RESULT_OK) {
        Bundle bundle = data.getExtras();

        if (bundle != null) {
          String imageUri = bundle.getString("profPic");
          if (imageUri != null) {
            File file = new File(imageUri);
            Uri uri = Uri.fromFile(file);
            profileImage.setImageURI(uri);
          }
        }
      }
    } else if (requestCode == 9573) {
      if (resultCode != Activity.RESULT_OK) {
        return;
      } else {
        Bundle extras = data.getExtras();
        // Stored before the upload because uploadProfileVideo extracts the thumbnail frame from
        // profileVideoPath.
        profileVideoPath = extras.getString("VIDEO_PROFILE_PATH");
        AppLog.verbose("DEBUG", profileVideoPath);
        File file = new File(profileVideoPath);
        uploadProfileVideo(file);
      }
    } else if (requestCode == 9227) {
      if (resultCode != Activity.RESULT_OK) {
        return;
      } else {
        Uri uri = data.getData();
        String videoPath = getRealPathFromUri(uri);
        uri.getPath();

        File file = new File(videoPath);

        if (!file.exists()) {
          return;
        }

        uploadProfileVideo(file);
      }
    }
  }

  /**
   * appContext and hostActivity are set here, before onCreate. Almost every other method
   * dereferences hostActivity.
   */
  @Override public void onAttach(Context context) {
    super.onAttach(context);

    this.appContext = context;

    if(getActivity() != null) {
      hostActivity = getActivity();
    }
  }

  /**
   * The profile video request starts before any view exists. Both video receivers stay registered
   * for the fragment's whole life, until onDestroy. The swipe-up content dialog is created once
   * and reused.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppLog.verbose("DEBUG", "onCreate() called");

    loadProfileVideo();

    LocalBroadcastManager.getInstance(getContext()).registerReceiver(videoThumbReceiver,
        new IntentFilter("PROFILE_VIDEO_THUMB_FILTER"));
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(videoUploadReceiver,
        new IntentFilter("PROFILE_VIDEO_FILTER"));

    userContentFragment = UserContentFragment.newInstance();
  }

  /**
   * Handles the broadcast from a successful video upload. onVideoUploadDone runs first so
   * isVideoUploading is false before setupProfileVideo runs. videoLoaded is reset so the rebuild
   * is not skipped.
   */
  private BroadcastReceiver videoUploadReceiver = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      if (intent.hasExtra("VIDEO_UPLOAD_PATH")) {
        onVideoUploadDone();
        profileVideoPath = intent.getStringExtra("VIDEO_UPLOAD_PATH");
        hasProfileVideo = true;
        updateVideoIcon();
        videoLoaded = false;
        setupProfileVideo();
      }
    }
  };

  /**
   * The follower spinners start on and are replaced when onResume's loadFollowerCounts returns.
   * The upload progress bar reflects the static flag, so it survives view recreation. initViews
   * must run before loadSettings, which writes into the fields and toggle it binds. The bottom
   * padding equals the navigation bar height.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    AppLog.verbose("DEBUG", "onCreateView called");
    rootView = inflater.inflate(R.layout.setting_new, container, false);

    rootView.findViewById(R.id.grid_content_loading);
    rootView.findViewById(R.id.content_grid);
    swipeUpImage = rootView.findViewById(R.id.img_animated_swipe_up);
    startSwipeAnimation();

    followersCountText = rootView.findViewById(R.id.text_num_followers);
    followingCountText = rootView.findViewById(R.id.text_num_following);

    followersProgress = rootView.findViewById(R.id.progress_num_followers);
    followingProgress = rootView.findViewById(R.id.progress_num_following);
    setFollowersLoading(true);
    setFollowingLoading(true);

    followListHolder = rootView.findViewById(R.id.layout_follower_following_fragment_holder);

    followersButton = rootView.findViewById(R.id.btn_followers);
    followingButton = rootView.findViewById(R.id.btn_following);
    followersButton.setOnClickListener(this);
    followingButton.setOnClickListener(this);

    browseContentLayout = rootView.findViewById(R.id.btn_browse_content);
    browseContentLayout.setOnClickListener(this);

    reactionCountText = rootView.findViewById(R.id.tv_reaction_count);
    topThumbnail = rootView.findViewById(R.id.top_thumbnail);
    bottomThumbnail = rootView.findViewById(R.id.bottom_thumbnail);
    loadReactionThumbnails();

    videoUploadProgress = rootView.findViewById(R.id.pbar_video_upload);
    if (isVideoUploading) {
      videoUploadProgress.setVisibility(View.VISIBLE);
    } else {
      videoUploadProgress.setVisibility(View.GONE);
    }
    initViews(rootView);

    loadSettings();
    setupProfileImageClick();
    setupInfoLinks(rootView);
    int navigationbarSize = WelderexHelper.getNavigationBarSize(hostActivity)[0];
    rootView.setPadding(0, 0, 0, navigationbarSize);
    loadVideoThumbnail();
    setupProfileVideoButton();
    return rootView;
  }

  /**
   * Public so the host can close the extra-options panel, for example on back, with the same
   * playback handling as the close button.
   */
  public void hideAdditionOptions() {

    LinearLayout additionOptions = rootView.findViewById(R.id.addition_options);

    if (additionOptions != null && additionOptions.getVisibility() == View.VISIBLE) {
      additionOptions.setVisibility(View.GONE);
      updateControlsVisibility();
    }
  }

  /**
   * False until a list has been created and while it is not visible.
   */
  public boolean isFollowListVisible() {

    boolean followListVisible = false;

    if (followListFragment != null) {
      followListVisible = followListFragment.isVisible();
    }

    return followListVisible;
  }

  public void closeHashtags() {

    if (followListFragment != null) {
      followListFragment.removeHashtagsFragment();
    }
  }

  /**
   * Delegates to the follower list, and is false while no list has been created.
   */
  public boolean isHashtagsVisible() {

    boolean followListReady = false;

    if (followListFragment != null) {
      followListReady = followListFragment.isHashtagsVisible();
    }

    return followListReady;
  }

  /**
   * Lets the host check whether back should close the extra-options panel first.
   */
  public boolean isAdditionOptionsShown() {

    LinearLayout additionOptions = rootView.findViewById(R.id.addition_options);
    return additionOptions != null && additionOptions.getVisibility() == View.VISIBLE;
  }

  /**
   * Removes all three receivers and releases the player. The network receiver is removed only when
   * hostActivity was set.
   */
  @Override public void onDestroy() {
    super.onDestroy();

    if (hostActivity != null) {
      unregisterReceivers();
    }
    LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(videoThumbReceiver);
    LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(videoUploadReceiver);

    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override public void onPause() {
    super.onPause();

    pauseVideo();
  }

  /**
   * Resumes playback and hides the buttons only if the video was not paused by pauseVideo. During
   * an upload it keeps the player paused with the buttons visible. It does nothing before a player
   * exists.
   */
  public void updateControlsVisibility() {
    if (player != null && !controlsHidden) {
      if (!isVideoUploading) {
        player.setPlayWhenReady(true);
        profileVideoButtons.setVisibility(View.GONE);
      } else {
        player.setPlayWhenReady(false);
        profileVideoButtons.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Pauses without releasing the player and sets controlsHidden, so the next
   * updateControlsVisibility leaves it paused.
   */
  public void pauseVideo() {
    if (player != null) {
      player.setPlayWhenReady(false);
      profileVideoButtons.setVisibility(View.VISIBLE);
      controlsHidden = true;
    }
  }

  /**
   * Request code for requestPermissions, matched in onRequestPermissionsResult.
   */
  private int permissionRequestCode = 283;
  private AlertDialog permissionDialog = null;
  /**
   * Filled by checkPermissions, with labels in the same order as the permissions. The dialog's
   * grant button clears both lists.
   */
  private List<String> missingPermissions = new ArrayList<>();
  private List<String> missingPermissionLabels = new ArrayList<>();

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only the first result is checked. If that permission was granted, the video options open.
    if (requestCode == permissionRequestCode) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        showProfileVideoOptions();
      }
    }
  }

  /**
   * Decides whether the system prompt can still appear. It can if the platform asks for a
   * rationale for any missing permission, or if the stored first-time flag under "Camera" is still
   * set; otherwise only the settings button is offered. Labels are joined with " , ", so missing
   * camera and microphone read "Camera , Microphone".
   */
  @TargetApi(Build.VERSION_CODES.M)
  private void requestPermissionsDialog(Context context) {

    if (permissionDialog != null) {
      permissionDialog.dismiss();
    }

    String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
    boolean canRequestPermissions = false;

    if (permissions != null && permissions.length > 0) {
      for (int i = 0; i < permissions.length; i++) {
        if (shouldShowRequestPermissionRationale(permissions[i])) {
          canRequestPermissions = true;
          break;
        }
      }
    }

    if (!canRequestPermissions) {
      canRequestPermissions = WelderexHelper.isFirstTimeAskingPermission(context, "Camera");
    }

    String labels = "";

    for (int i = 0; i < missingPermissionLabels.size(); i++) {
      if ("".equals(labels)) {
        labels = missingPermissionLabels.get(i);
      } else {
        labels = labels + " , " + missingPermissionLabels.get(i);
      }
    }

    AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(context, R.style.MyThemeDialog);
    permissionDialogBuilder.setMessage(getResources().getString(R.string.welderex_requires) + " " + labels + " "
        + getResources().getString(R.string.permissions_to_work_properly));
    permissionDialogBuilder.setCancelable(false);
    permissionDialogBuilder.setNegativeButton(getResources().getString(R.string.exit),
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int buttonPosition) {
            if (permissionDialog != null) {
              permissionDialog.dismiss();
            }
          }
        });

    if (canRequestPermissions) {
      permissionDialogBuilder.setPositiveButton(getResources().getString(R.string.grant_permissions),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonPosition) {
              if (permissionDialog != null) {
                permissionDialog.dismiss();
              }
              // The array is copied before the lists are cleared, because requestPermissions needs
              // it and the next checkPermissions refills the lists anyway.
              String[] requested = missingPermissions.toArray(new String[missingPermissions.size()]);
              missingPermissions.clear();
              missingPermissionLabels.clear();
              requestPermissions(requested, permissionRequestCode);
              // After the first request the flag is stored as false, so a later refusal without a
              // rationale leads to the settings button instead.
              WelderexHelper.setFirstTimeAskingPermission(permissionDialog.getContext(), "Camera", false);
            }
          });
    } else {
      permissionDialogBuilder.setPositiveButton(getResources().getString(R.string.open_settings),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonPosition) {
              if (permissionDialog != null) {
                permissionDialog.dismiss();
              }
              openAppSettings();
            }
          });
    }
    permissionDialog = permissionDialogBuilder.create();
    permissionDialog.show();
  }

  /**
   * Opens the video menu when every permission is held. Otherwise it explains what is missing, and
   * a successful grant reopens the menu through onRequestPermissionsResult.
   */
  private void onVideoButtonClick() {

    if (checkPermissions()) {
      showProfileVideoOptions();
    } else {
      if (missingPermissions.isEmpty() == false) {
        requestPermissionsDialog(hostActivity);
      }
    }
  }

  /**
   * On a background thread it deletes the two local database files and empties the notification
   * tables. It then stops the video service, clears all preferences and resets userPrefix. Finally
   * it relaunches the splash screen in a fresh task with the EXIT extra and finishes the host. Any
   * exception is printed, which stops the remaining steps.
   */
  public void logout() {

    AsyncTask<Void,Void,Void> logoutTask = new AsyncTask<Void, Void, Void>() {

      @Override protected Void doInBackground(Void... voids) {

        try {
          appDatabase = AppDatabase.getInstance(hostActivity);
          hostActivity.deleteDatabase("hootoutdata.db");
          hostActivity.deleteDatabase("hootoutthread.db");
          appDatabase.notificationDao().deleteAll();
          appDatabase.followerNotificationDao().deleteAll();

          Application.stopService(hostActivity.getApplicationContext(), VideoProcessorService.class.getName());
          WelderexHelper.clearAllPreferences(hostActivity);

          Intent intent =
              new Intent(hostActivity, SplashScreen.class);
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          intent.putExtra("EXIT", true);
          AppUtils.userPrefix = null;
          startActivity(intent);
          hostActivity.finish();
        } catch (Exception e) {
          e.printStackTrace();
        }
        return null;
      }
    };

    logoutTask.execute();
  }

  /**
   * Runs every time the screen returns. The order is: register receivers, let
   * updateControlsVisibility resume the video, force the buttons visible if an upload is still
   * running, reload settings only when flagged, and refresh counts and the default template.
   */
  @Override public void onResume() {
    super.onResume();

    registerReceivers();

    updateControlsVisibility();

    if (isVideoUploading) {
      profileVideoButtons.setVisibility(View.VISIBLE);
    }

    // settingsChanged acts as a one-shot reload signal. It is cleared once the settings are
    // reloaded.
    if (AppUtils.settingsChanged) {
      loadSettings();
      AppUtils.settingsChanged = false;
    }

    loadFollowerCounts();

    loadEventTags();

    AppLog.verbose("DEBUG", "onResume called");
  }

  /**
   * Parses the stored SettingDTO JSON. The username goes into editTextprofileName and the profile
   * name into editTextUserName, the reverse of how saveSettings reads them. The picture loads only
   * for values starting with "http". The HD toggle and flag are set only after initViews has bound
   * the toggle. No stored value gives an empty SettingDTO.
   */
  public void loadSettings() {

    String serializedUserSettings =
        WelderexHelper.getPrefString("Settings", "SettingDTO", hostActivity);

    if (serializedUserSettings != null && !serializedUserSettings.equals("")) {
      userSettings = new Gson().fromJson(serializedUserSettings, SettingDTO.class);

      if (userSettings != null) {
        String profName = userSettings.getUserName();

        if (profName != null) {
          WelderexHelper.identity(profName);
          editTextprofileName.setText(profName);
        }

        String userName = userSettings.getProfileName();

        if (userName != null) {
          WelderexHelper.identity(userName);
          editTextUserName.setText(userName);
        }

        String profPicUrl = userSettings.getProfPicURL();
        if ((profPicUrl != null) && (profPicUrl.startsWith("http"))) {
          loadProfilePicture(profPicUrl, false);
        }

        onEmptyAction(userSettings.isProUser().booleanValue());

        if (videoQualityToggle != null) {
          videoQualityToggle.setChecked(userSettings.isVideoQualityHD());
          AppUtils.videoQualityHD = userSettings.isVideoQualityHD();
        }
      }
    } else {
      userSettings = new SettingDTO();
    }
  }

  @Override public void onStart() {
    super.onStart();
  }
}
