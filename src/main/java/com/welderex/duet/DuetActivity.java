/*
 * Records a camera reaction beside a source video or still image and joins the two halves into one
 * clip with ffmpeg. onCreate reads the intent extras, then after a short delay sizes both halves,
 * starts source playback or the image preview, and adds the camera fragment. The first rendered
 * video frame sets the recording limit and the capture controls. Taps and the timer button start
 * and stop segments, which are tracked in parallel stacks of files, player positions and progress
 * values. finishRecording joins the segments, runFfmpegMerge builds the side-by-side command, and
 * FfmpegTask or PostingHelper runs it. The paused flag and processingStatus let onResume restore
 * the merge state.
 */
package com.welderex.duet;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welderex.PreviewVideoActivity;
import com.welderex.camera.CameraRendererListener;
import com.welderex.custom.FfmpegCommandBuilder;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.media.MediaSourceFactory;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.VidProcessDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostingHelper;
import com.welderex.video.merge.VideoMerger;
import com.welderex.videotrimmer.util.DelayedTaskRunner;
import com.live.hootout.R;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ExoPlayerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DuetActivity extends MyFeedsReplyActivity implements View.OnTouchListener, View.OnClickListener, Player.EventListener, VideoListener {

    private static final String TAG = DuetActivity.class.getName();
    /**
     * Overwritten in onCreate from the INPUTMODE extra, which defaults to 1. Together with
     * recordMode it selects the branch in runFfmpegMerge that builds the command, and the
     * RESPONSEMODE that openPreview sends.
     */
    private int inputMode = 0; // 0 is image, 1 is video
    /**
     * startNewSegment and deleteLastSegment only ever set segment mode. The instant value sends
     * finishRecording to the screenshot branches, makes single taps start recording after a delay,
     * and blocks the timer button in onClick.
     */
    private int recordMode = 1;// 0 is instant, 1 is segment
    /**
     * captureFrame checks this on every GL frame. When it is true, the next frame is read back and
     * saved as the webp screenshot.
     */
    private boolean pendingScreenshot = false;
    private SimpleExoPlayer player;
    private TextureView playerView;

    private CameraFragment cameraFragment;
    /**
     * Holds the files returned by cameraFragment.startCapture, in recording order. The list is
     * created inside startCameraPreview's delayed task, so it stays null until the camera is set
     * up. deleteLastSegment pops entries from the end.
     */
    private ArrayList<String> segmentPaths = null;
    private ImageView imagePlayerView;
    /**
     * bindViews sets this to the activity itself. The record timer's onFinish installs it as the
     * capture button's touch listener, so it must be assigned before the timer can finish.
     */
    private DuetActivity clickHandler = null;

    private boolean imageShown;
    /**
     * Each call to startCameraPreview creates a new value. It names the TEMP subfolder that holds
     * the segments, the screenshot and the merged output, and it is passed to
     * CameraFragment.setOutputDir.
     */
    public static String sessionId = null;
    private boolean cameraReady;
    private String sourceFilePath = null;
    private int parentId = -1;
    private boolean isPublic = false;

    private boolean replyToAll = false;
    private boolean replyMode = false;
    private boolean eventApplied = false;
    private File screenshotFile = null;
    private ProgressBar recordingProgressBar;
    /**
     * Player positions at each segment boundary. playSourceVideo seeds the list with 0, so after a
     * segment is deleted the second-to-last entry is where playback goes back to.
     */
    ArrayList<Long> segmentPositions = new ArrayList<>();
    /**
     * Progress-bar value saved just before each segment starts. deleteLastSegment pops it to roll
     * the bar, recordedTime, capturedMillis and remainingDuration back to that point.
     */
    ArrayList<Integer> segmentProgress = new ArrayList<>();
    private String mergedPath = null;
    private String channels;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private TextView startRecordingTimerView;
    private TextView infoText;

    private long recordedTime = 0;
    private boolean cameraAdded;
    private PostingHelper manager;
    private boolean eventMode = false;
    private EventsDataDTO eventDetails = null;
    private String workDir = null;

    private Handler handler = new Handler();
    /**
     * Half of the camera output size as text, with the width at index 0 and the height at index 1.
     * runFfmpegMerge parses these values and passes the array to the scale filter builder. It is
     * filled only after the camera reports its output size.
     */
    private String[] halfSize = new String[2];
    private boolean paused = false;
    /**
     * Posted 300 ms after a single tap in instant mode. It starts a segment and hides the info
     * text.
     */
    private Runnable resumeRunnable = new Runnable() {
        @Override
        public void run() {
            startNewSegment();
            setInfoTextVisible(false);
        }
    };

    /**
     * Each onResume registers this on the local broadcast manager, and onDestroy removes it. It
     * closes the screen when a TEXTPOSTEDINTENT broadcast arrives.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("TEXTPOSTEDINTENT".equals(intent.getAction())) {
                finish();
            }
        }

    };

    boolean countingDown;
    /**
     * Length of the pre-recording countdown in ms, shared by every instance because it is static.
     * showCountdownThen skips the countdown when this is zero, and both of its exits set it back
     * to 4000.
     */
    public static int countDownDuration = 4000;
    /**
     * Set in onPause from the player position. onResume seeks here unless an end-of-playback
     * position was recorded.
     */
    private long savedPlayerPosition;

    /**
     * Static and created only once, by the first onCreate that finds it null. onResume uses it to
     * register finishReceiver and unregisterFinishReceiver uses it to remove it.
     */
    public static androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager = null;
    /**
     * Receives renderer callbacks from CameraFragment. The two onOutputSizeSelected overloads, one
     * for the old Camera size type and one for android.util.Size, record the half sizes and mark
     * the camera ready. onDrawFrame runs for each rendered frame and drives captureFrame.
     */
    private CameraRendererListener cameraListener = new CameraRendererListener() {
        @Override
        public void onResultReceived(Object response) {
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        @Override
        public void onTexturesCreated(int[] textures) {
            AppLog.verbose("SA", textures[0] + " X " + textures[1]);

        }

        @Override
        public void onPreviewFrameAvailable() {
        }

        @Override
        public void onZoomIndexChanged(int zoomIndex) {
        }

        @Override
        public void setDisplayOrientation(int displayOrientation) {
        }

        @Override
        public void setRotation(int rot) {
        }

        @Override
        public void onOutputSizeSelected(Camera.Size previewSize, Camera.Size mOutputSize, Camera.Size videoSize) {


            // Stores the halved output size as decimal text. For example, a 1280x720 output gives
            // "640.0" at index 0 and "360.0" at index 1, and runFfmpegMerge parses these back to
            // compare them with the half screen.
            halfSize[1] = "" + mOutputSize.height / 2.0;
            halfSize[0] = "" + mOutputSize.width / 2.0;

            // Integer halves of the video size. captureFrame reads back previewHeight pixels
            // across and previewWidth pixels down, and startNewSegment sends the pair to the
            // fragment in that same order.
            previewHeight = videoSize.height / 2;
            previewWidth = videoSize.width / 2;


            // The fragment may not exist yet when the renderer reports sizes, so startNewSegment
            // sends the size again before each capture.
            if (cameraFragment != null)
                cameraFragment.setVideoSize(new int[]{previewHeight, previewWidth});

            cameraReady = true;
            AppLog.verbose("SA", "SA");
        }

        @Override
        public void onOutputSizeSelected(Size mPreviewSize, Size previewSize, Size mVideoSize) {

            // Same as the overload above, except that the halved text comes from the second
            // argument and the integer halves come from the third.
            halfSize[1] = "" + previewSize.getHeight() / 2.0;
            halfSize[0] = "" + previewSize.getWidth() / 2.0;

            previewHeight = mVideoSize.getHeight() / 2;
            previewWidth = mVideoSize.getWidth() / 2;

            if (cameraFragment != null)
                cameraFragment.setVideoSize(new int[]{previewHeight, previewWidth});

            cameraReady = true;
            AppLog.verbose("SA", "SA");

        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // Called for every frame. captureFrame does nothing unless a screenshot is pending.
            captureFrame(gl);
        }
    };
    private int halfScreenWidth = 0;
    private int halfScreenHeight = 0;
    private CountDownTimer recordTimer = null;
    private Button captureButton = null;
    CountDownTimer countDownTimer;
    /**
     * The default limit is 90 s (90000 ms) or 30 s (30000 ms). It is replaced by the source length
     * when the player first reports in onRenderedFirstFrame() and after all segments are deleted.
     */
    private long maxDuration = (AppUtils.isNetworkRequested ? 90 : 30) * 1000;
    /**
     * Milliseconds still available to record. The record timer counts down from this value and
     * onTick keeps it current, so a restarted timer carries on from where the last segment
     * stopped.
     */
    private long remainingDuration = maxDuration;
    /**
     * maxDuration minus the time left. For example, a 30000 ms limit with 12000 ms left gives
     * 18000 ms captured, which is also the value shown on the progress bar.
     */
    private long capturedMillis = 0;
    private boolean timerRunning = false;
    /**
     * Player position stored when the source reaches its end. onResume seeks 300 ms before it, and
     * deleteLastSegment resets it to 0 so that the position saved in onPause is used instead.
     */
    private long lastPlaybackPosition = 0;

    private int previewHeight = 0;
    private int previewWidth = 0;
    private boolean firstPrepare = true;

    /**
     * Passed to releaseSource when the media source is dropped, either in onDestroy or after a
     * failed prepare in loadMedia. Its timeline callback does nothing.
     */
    private MediaSource.MediaSourceCaller playerEventListener = new MediaSource.MediaSourceCaller() {
        @Override
        public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {

        }
    };
    /**
     * Merge state read by onResume: 1 means merging has started, 2 means ffmpeg is running, 3
     * means the preview is due, 0 means idle or done, and -1 means failed. Values of 0 or below
     * dismiss the dialog on resume, -1 also shows the error toast, and 3 calls openPreview again.
     */
    private long processingStatus = 0;
    private ProgressDialog mergeDialog = null;
    /**
     * Parallel lists of permission strings and display names. hasCameraPermissions appends to them
     * without clearing, so the settings and request paths clear them first to keep names from
     * being listed twice.
     */
    private List<String> missingPermissions = new ArrayList<>();
    private List<String> missingPermissionNames = new ArrayList<>();
    private AlertDialog permissionDialog = null;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to requestPermissions.
     */
    private int permissionRequestCode = 23;
    private MediaSource mediaSource = null;

    /**
     * Asks for no minimum retries, no blacklisting and a zero retry delay for every data type.
     * Every media source built in loadMedia receives this policy.
     */
    private LoadErrorHandlingPolicy loadErrorPolicy = new LoadErrorHandlingPolicy() {
        @Override
        public int getMinimumLoadableRetryCount(int dataType) {
            return 0;
        }

        @Override
        public long getBlacklistDurationMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount) {
            return 0;
        }

        @Override
        public long getRetryDelayMsFor(int dataType, long loadDurationMs, IOException exception, int errorCount) {
            return 0;
        }
    };

    /**
     * Below API 23, permissions are granted at install time, so the method returns true. On newer
     * versions it appends each missing camera or microphone permission with a display name and
     * returns whether the missing list is empty. With both permissions denied, each list gains two
     * entries.
     */
    private boolean hasCameraPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int camera = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
            int microphone = androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);

            if (camera != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(android.Manifest.permission.CAMERA);
                missingPermissionNames.add("Camera");
            }

            if (microphone != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(android.Manifest.permission.RECORD_AUDIO);
                missingPermissionNames.add("Microphone");
            }

            return missingPermissions.isEmpty();

        }

        return true;
    }

    /**
     * Joins the missing display names with " , " between them, so Camera and Microphone become
     * "Camera , Microphone". The joined text is then wrapped between two string resources. It
     * relies on the lists that hasCameraPermissions filled; an empty list gives an empty join.
     */
    private String buildPermissionMessage() {
        String permissionMessage = "";
        for (int lj = 0; lj < missingPermissionNames.size(); lj++) {
            if ("".equals(permissionMessage)) {
                permissionMessage = missingPermissionNames.get(lj);
            } else {
                permissionMessage =
                        permissionMessage + " , " + missingPermissionNames.get(lj);
            }
        }

        permissionMessage = getResources().getString(R.string.welderex_requires) + " " + permissionMessage + " " + getResources().getString(R.string.permissions_to_work_properly);

        return permissionMessage;
    }

    /**
     * Clears the lists because hasCameraPermissions fills them again when the settings screen
     * returns. onActivityResult matches request code 859 and restarts the camera preview with the
     * cover hidden.
     */
    private void openAppSettings() {
        clearMissingPermissions();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 859);
    }

    /**
     * Touches on the capture button go through onTouch to the gesture detector, so single taps
     * start or pause segments until timer mode switches the button to click handling.
     */
    private void initRecordButton() {
        captureButton = (Button) findViewById(R.id.button_capture);
        captureButton.setOnTouchListener(this);

        styleCaptureButton(captureButton, 1);

        captureButton.setAlpha(1.0f);

    }


    /**
     * Waits 1 ms through DelayedTaskRunner under the activity tag before finding and styling the
     * button.
     */
    private void setupCaptureButton() {

        DelayedTaskRunner.runDelayed(TAG, new Runnable() {
            @Override
            public void run() {


                initRecordButton();

            }
        }, 1);

    }

    /**
     * Builds the player only on the first call, using a small load control: 100 KB allocation
     * units, ten allocated at start, and no back buffer. It registers this activity for video and
     * player events. The video listener is removed before it is added, which prevents a duplicate
     * registration.
     */
    private void initPlayer() {

        if (player == null) {

            DefaultAllocator allocator = new DefaultAllocator(
                    false,
                    102400, 10);

            DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();

            loadControlBuilder.setAllocator(allocator);

            loadControlBuilder.setBackBuffer(0, false);

            // Keeps at least 3 s and at most 15 s buffered. Playback starts once 3 s is buffered,
            // or 2 s after a rebuffer.
            loadControlBuilder.setBufferDurationsMs(3000, 15000, 3000, 2000);

            loadControlBuilder.setPrioritizeTimeOverSizeThresholds(true);

            // A target of -1 leaves the player to work out the byte target from the selected
            // tracks.
            loadControlBuilder.setTargetBufferBytes(-1);

            DefaultLoadControl loadControl = loadControlBuilder.createDefaultLoadControl();

            player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), new com.google.android.exoplayer2.DefaultRenderersFactory(this), new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(), loadControl);

            player.removeVideoListener(this);
            player.addVideoListener(this);
            player.addListener(this);

        }
    }

    /**
     * The bar's maximum is the recording limit in ms, so capturedMillis maps onto it directly. For
     * video input this runs from initCaptureUi after maxDuration has been set to the source
     * length.
     */
    private void setupProgressBar() {

        if (recordingProgressBar == null)
            recordingProgressBar = (ProgressBar) findViewById(R.id.recording_progress_bar);

        recordingProgressBar.setMax((int) this.maxDuration);

    }

    /**
     * Cancels any running timer and starts a new one that counts down remainingDuration, so each
     * segment continues from the time the previous one left. onTick recomputes the captured time
     * and the bar. onFinish stops the camera, locks the capture button, records the final player
     * position, and hands over to showLoadingThenMerge.
     */
    private void startRecordTimer() {
        if (recordTimer != null) {

            recordTimer.cancel();

        }

        AppLog.verbose("HTTIMES", "alteredDuration = " + remainingDuration + " capturedMilies = " + capturedMillis + " mDuration = " + maxDuration);
        // A 1 ms interval asks for ticks as often as the timer can deliver them. Each tick posts
        // the bar update to the UI thread.
        recordTimer = new CountDownTimer(remainingDuration, 1) {
            public void onFinish() {

                recordingProgressBar.setProgress((int) capturedMillis);

                if (recordTimer != null) {
                    recordTimer.cancel();
                }
                if (cameraFragment != null && cameraFragment.isRecording())
                    cameraFragment.stopCapture();

                // When the time runs out while timer mode is active, this resets that mode's
                // buttons the same way stopRecordingSegment does, before the capture button is
                // locked below.
                if (timerRunning) {
                    timerRunning = false;

                    TextView alpha = (TextView) findViewById(R.id.btn_delete_segment);
                    if (alpha != null) {
                        alpha.setAlpha(1.0f);
                    }

                    if (startRecordingTimerView != null)
                        startRecordingTimerView.setAlpha(1.0f);

                    captureButton.setText("");
                    timerRunning = false;

                    captureButton.setOnClickListener(null);
                    captureButton.setOnTouchListener(clickHandler);
                }

                if (recordingProgressBar != null) {
                    findViewById(R.id.duet_stopRecording).setAlpha(1.0f);
                    recordingProgressBar.setProgress((int) maxDuration);
                }
                // With no time left, the button is disabled and loses its touch listener.
                // deleteLastSegment turns it back on if a segment is removed.
                if (captureButton != null) {
                    captureButton.setOnTouchListener(null);
                    captureButton.setEnabled(false);
                }

                // Pushes the end position just as a manual stop would, which keeps
                // segmentPositions in step with segmentPaths for later deletes.
                if (segmentPositions != null && player != null)
                    segmentPositions.add(player.getCurrentPosition());

                recordingProgressBar.setVisibility(View.INVISIBLE);
                ProgressBar loadingIcon = findViewById(R.id.loadingIcon);
                loadingIcon.setVisibility(View.VISIBLE);

                showLoadingThenMerge();

            }

            // For example, with maxDuration at 30000 and 21500 ms left, capturedMillis and
            // recordedTime both become 8500 and the bar shows 8500 out of 30000.
            public void onTick(long millisUntilFinished) {

                //update the progress bar here
                remainingDuration = millisUntilFinished;
                capturedMillis = maxDuration - millisUntilFinished;
                recordedTime = capturedMillis;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // For image input, the stop button lights up as soon as any time has been
                        // recorded.
                        if (inputMode == 0)
                            findViewById(R.id.duet_stopRecording).setAlpha(1.0f);
                        recordingProgressBar.setProgress((int) capturedMillis);

                    }
                });
            }
        };
        recordTimer.start();

    }

    /**
     * Cancels the timer without resetting remainingDuration, which onTick has kept current, and
     * holds the source video. Callers stop the camera themselves.
     */
    private void pauseRecording() {

        if (recordTimer != null)
            recordTimer.cancel();
        if (player != null)
            player.setPlayWhenReady(false);

    }

    /**
     * Restarts the timer from remainingDuration and starts the source at the same moment, so the
     * recording stays aligned with the video.
     */
    private void resumeRecording() {
        startRecordTimer();
        if (player != null)
            player.setPlayWhenReady(true);

    }

    /**
     * Restores the full limit and clears the captured time, then cancels any timer so that stale
     * ticks cannot overwrite these values.
     */
    private void resetRecordTimer() {

        remainingDuration = maxDuration;
        AppLog.verbose("HTIMES", " RESET = " + remainingDuration);
        capturedMillis = 0;
        if (recordTimer != null)
            recordTimer.cancel();

    }

    /**
     * Used after a post has been handed to PostingHelper. It brings an existing posts screen to
     * the front if one exists, marks that a new post was made, and closes this screen.
     */
    private void openMyPostsAndFinish() {

        Intent intent = new Intent(getApplicationContext(), MyPostActivity.class);
        intent.putExtra("uId", AppUtils.userPrefix);
        intent.putExtra("NEW_POST_POSTED", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();

    }


    /**
     * Reads the launch extras, then after 100 ms measures the screen. On a fresh start it launches
     * source playback or the image preview together with the camera and binds the buttons. When
     * the activity is recreated with saved state, none of that setup runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        workDir = WelderexHelper.getBasePath();

        if (localBroadcastManager == null)
            localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);

        // Restores remainingDuration to maxDuration and zeroes capturedMillis before anything can
        // start the timer.
        resetRecordTimer();

        setContentView(R.layout.activity_duet);
        sourceFilePath = getIntent().getStringExtra("SOURCEFILEPATH");

        inputMode = getIntent().getIntExtra("INPUTMODE", 1);
        parentId = getIntent().getIntExtra("parentId", -1);
        channels = getIntent().getStringExtra("CHANNELS");
        isPublic = getIntent().getBooleanExtra("ISPUBLIC", false);

        replyToAll = getIntent().getBooleanExtra("IS_REPLY_TO_ALL", false);
        replyMode = getIntent().getBooleanExtra("IS_REPLYMODE", false);

        eventApplied = getIntent().getBooleanExtra("IS_EVENTAPPLIEDMODE", false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final DuetActivity thisActivity = this;
        // Deferred by 100 ms so that the layout exists before its views are measured and resized.
        DelayedTaskRunner.runDelayed("ONCREATE", new Runnable() {
            @Override
            public void run() {

                RelativeLayout container = (RelativeLayout) findViewById(R.id.duetscreenshot);


                int[] barHeights = WelderexHelper.getNavigationBarSize(thisActivity);
                int barHeight = barHeights[0];
                int statusBarHeight = 0;

                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                screenWidth = displayMetrics.widthPixels;

                // The height includes the navigation bar height from WelderexHelper, and
                // statusBarHeight is 0, so nothing is subtracted. For example, 1080x2160 metrics
                // with a 120 px bar give 1080x2280 and halves of 540x1140.
                screenHeight = displayMetrics.heightPixels + barHeight - statusBarHeight;
                halfScreenWidth = screenWidth / 2;
                halfScreenHeight = screenHeight / 2;


                eventDetails = (EventsDataDTO) getIntent().getExtras().get("eventDetailsDTO");

                if (savedInstanceState == null) {
                    // Video input prepares the source before adding the camera. Image input adds
                    // the camera first, and showImagePreview shows the image 10 ms later.
                    if (inputMode == 1) {
                        playSourceVideo(halfScreenWidth, halfScreenHeight, sourceFilePath);
                        startCameraPreview(halfScreenWidth, halfScreenHeight, false);
                    } else if (inputMode == 0) {
                        startCameraPreview(halfScreenWidth, halfScreenHeight, false);
                        showImagePreview(halfScreenWidth, halfScreenHeight, sourceFilePath);
                    }


                    bindViews();
                }

            }

        }, 100);


        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.duet_activity_main);

        infoText = (TextView) findViewById(R.id.info_text);
        // infoText must be assigned before this call, because setInfoTextVisible uses it directly.
        setInfoTextVisible(true);


    }

    /**
     * Releases the media source, recycles the texture view's bitmap, releases its surface texture,
     * and releases the player. Any exception is swallowed so that super.onDestroy and removal of
     * the receiver still run.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mediaSource != null)
                mediaSource.releaseSource(playerEventListener);
            if (playerView != null) {
                if (playerView.getBitmap() != null)
                    playerView.getBitmap().recycle();
                if (playerView.getSurfaceTexture() != null) {
                    playerView.getSurfaceTexture().release();
                    playerView.destroyDrawingCache();
                }
            }
            if (player != null)
                player.release();

        } catch (Exception e) {
        }

        super.onDestroy();
        unregisterFinishReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * With permissions granted, a deferred task creates a new session id, a new segment list, the
     * final.mp4 output path and the camera fragment. The first parameter becomes the container
     * width and the second its height, and the fragment is given double each value. Without
     * permissions, the permission dialog is shown instead. fromSettings hides the cover after a
     * later grant.
     */
    private void startCameraPreview(final int halfScreenHeight, final int halfScreenWidth, boolean fromSettings) {

        if (hasCameraPermissions()) {


            if (fromSettings)
                hideCover();
            DelayedTaskRunner.runDelayed(TAG, new Runnable() {
                @Override
                public void run() {

                    // Creates a new session each time, so starting again after a permission grant
                    // writes into a new TEMP folder with an empty segment list.
                    sessionId = WelderexHelper.createSessionId(getApplicationContext());

                    segmentPaths = new ArrayList<>();

                    File dir = WelderexHelper.getFile(DuetActivity.this, "TEMP" + "/" + sessionId, "final.mp4");
                    mergedPath = dir.getAbsolutePath();

                    Bundle args = new Bundle();
                    args.putInt("MOBILE_HEIGHT", halfScreenHeight * 2);
                    args.putInt("MOBILE_WIDTH", halfScreenWidth * 2);
                    cameraFragment = new CameraFragment();
                    // setOutputDir is called on the class, so the output directory is set before
                    // the fragment is added.
                    CameraFragment.setOutputDir(sessionId);
                    cameraFragment.setArguments(args);
                    cameraFragment.setRendererListener(cameraListener);
                    RelativeLayout surfaceContainer = (RelativeLayout) findViewById(R.id.container_camera_holder);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceContainer.getLayoutParams();
                    params.width = halfScreenHeight;
                    params.height = halfScreenWidth;
                    AppLog.verbose("DUETCAMERASIZESET", halfScreenWidth + " x " + halfScreenHeight);

                    surfaceContainer.setLayoutParams(params);

                    cameraFragment.setFrameRate(30);
                    getFragmentManager()
                            .beginTransaction().add(R.id.container_camera, cameraFragment)
                            .commit();

                    cameraAdded = true;

                }
            }, 1);
        } else {

            showPermissionDialog(this);

        }
    }

    /**
     * Shows the rationale dialog when the system says a rationale is due for any missing
     * permission, or when the app has not asked before; otherwise it shows only the blocking cover
     * with the message. Accepting requests the missing permissions, clears the lists, and records
     * that the app has asked.
     */
    @TargetApi(23)
    private void showPermissionDialog(Context context) {

        String[] missingPermissionsA = missingPermissions.toArray(new String[missingPermissions.size()]);

        // forever turns true when a rationale is due for any missing permission, or when
        // WelderexHelper reports that this is the first time asking.
        boolean forever = false;
        if (missingPermissionsA != null && missingPermissionsA.length > 0)
            for (String permission : missingPermissionsA) {
                if (shouldShowRequestPermissionRationale(permission)) {
                    forever = true;
                    break;
                }
            }

        if (!forever) {
            forever = WelderexHelper.isFirstTimeAsking(context, "Camera");

        }

        final String message = buildPermissionMessage();

        if (forever) {

            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyThemeDialog);
            builder.setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                            // Choosing later closes the dialog and leaves the cover up, and the
                            // cover swallows every touch.
                            if (permissionDialog != null) {
                                permissionDialog.dismiss();
                                showPermissionCover(false, message);
                            }
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.grant_permissions), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialogInterface, @SuppressWarnings("unused") final int id) {

                            if (permissionDialog != null) {
                                permissionDialog.dismiss();
                            }

                            int currentApiVersion = android.os.Build.VERSION.SDK_INT;

                            if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {

                                String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
                                // The array is built before the lists are cleared, so the request
                                // still carries the permissions while the lists start empty for
                                // the recheck in onRequestPermissionsResult.
                                clearMissingPermissions();
                                DuetActivity.this.requestPermissions(permissions, permissionRequestCode);
                                WelderexHelper.setFirstTimeAsking(permissionDialog.getContext(), "Camera", false);
                            }

                        }
                    });

            permissionDialog = builder.create();
            permissionDialog.show();

        } else {

            showPermissionCover(false, message);

        }

    }

    public void clearMissingPermissions() {
        missingPermissions.clear();
        missingPermissionNames.clear();
    }

    /**
     * Restarts the timer and the player, sends the half video size again, then starts a camera
     * capture and keeps its file path. If startCapture returns null, segmentPaths is unchanged
     * even though the timer is running.
     */
    private void startNewSegment() {

        recordMode = 1;
        resumeRecording();
        if (cameraFragment != null) {

            cameraFragment.setVideoSize(new int[]{previewHeight, previewWidth});
            String currentSegment = cameraFragment.startCapture();
            if (currentSegment != null)
                segmentPaths.add(currentSegment);

        }
    }

    /**
     * Ends a segment started from timer mode. It pushes the current player position, returns the
     * capture button to tap handling, brightens the delete and timer buttons, then pauses the
     * timer and player before stopping the camera.
     */
    private void stopRecordingSegment() {

        timerRunning = false;
        if (player != null)
            segmentPositions.add(player.getCurrentPosition());

        captureButton.setOnClickListener(null);
        captureButton.setOnTouchListener(this);

        TextView alpha = (TextView) findViewById(R.id.btn_delete_segment);
        if (alpha != null) {
            alpha.setAlpha(1.0f);
        }

        if (startRecordingTimerView != null)
            startRecordingTimerView.setAlpha(1.0f);

        captureButton.setText("");

        pauseRecording();

        if (cameraFragment != null) {
            cameraFragment.stopCapture();

        }
    }

    private void unregisterFinishReceiver() {
        if (localBroadcastManager != null && finishReceiver != null) {
            localBroadcastManager.unregisterReceiver(finishReceiver);
        }
    }

    /**
     * Seeds segmentPositions with 0 so that the first delete rewinds to the start. It sizes the
     * texture view like the camera container and prepares the source without playing; playback
     * starts with the first segment.
     */
    private void playSourceVideo(int halfScreenHeight, int halfScreenWidth, String sourceFilePath) {

        segmentPositions.add(0l);

        playerView = (TextureView) findViewById(R.id.hoot_media_player);

        RelativeLayout.LayoutParams pvrp = (RelativeLayout.LayoutParams) playerView.getLayoutParams();
        pvrp.width = halfScreenHeight;
        pvrp.height = halfScreenWidth;
        playerView.setLayoutParams(pvrp);
        playerView.setVisibility(View.VISIBLE);

        initPlayer();

        loadMedia(sourceFilePath, false);
    }

    /**
     * Runs only when a texture view exists. It stops the player, builds an mp4 source through
     * MediaSourceFactory with the zero-retry policy, and prepares it, attaching the view
     * afterwards. If preparation throws, the source is released and rebuilt once, and the player
     * is prepared again outside any try.
     */
    private void loadMedia(String sourcePath, boolean play) {

        MediaSourceFactory mFactory = new MediaSourceFactory();

        if (playerView != null) {
            player.clearVideoSurface();
            player.stop();


            if (playerView != null)
                playerView.requestFocus();

            DataSource.Factory factory = mFactory.createDataSourceFactory(false, false, getApplicationContext(), workDir);
            Uri uri = Uri.parse(sourcePath);

            mediaSource = mFactory.createMediaSource(uri, "mp4", this, factory, loadErrorPolicy, workDir);

            try {

                // The two true flags reset the position and the state, so any previous source is
                // forgotten before the new one plays.
                player.prepare(mediaSource, true, true);

                if (playerView != null)
                    player.setVideoTextureView(playerView);
                player.setPlayWhenReady(play);
            } catch (Exception e) {

                AppLog.debugWithThrowable(TAG, "error: " + e.getMessage(), e);

                mediaSource.releaseSource(playerEventListener);

                if (player != null) {
                    player.stop();

                    mediaSource = mFactory.createMediaSource(uri, "mp4", this, factory, loadErrorPolicy, workDir);

                    player.prepare(mediaSource, true, true);
                    player.setPlayWhenReady(play);
                }

            }
        }
    }

    public void hideCover() {

        RelativeLayout wholeScreenCover = (RelativeLayout) findViewById(R.id.wholeScreenCover);
        if (wholeScreenCover != null)
            wholeScreenCover.setVisibility(View.GONE);
    }

    /**
     * Shows a full-screen cover whose touch listener consumes every event, so the camera controls
     * underneath cannot be used. When isThreat is false, the cover is set to 95 % opacity and
     * shows the message.
     */
    public void showPermissionCover(boolean isThreat, String message) {

        final RelativeLayout wholeScreenCover = (RelativeLayout) findViewById(R.id.wholeScreenCover);
        TextView msg = null;

        if (wholeScreenCover != null) {

            msg = (TextView) wholeScreenCover.findViewById(R.id.btn_permissionmessage);

            if (!isThreat) {
                wholeScreenCover.setAlpha(0.95f);
                msg.setText(message);

            }
            wholeScreenCover.setVisibility(View.VISIBLE);

            wholeScreenCover.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent motionEvent) {
                    return true;
                }
            });
        }


    }

    /**
     * Runs on the renderer's thread. It reads the frame at previewHeight by previewWidth and saves
     * it as webp in the session folder, then posts the button changes to the UI thread because
     * views must be changed there.
     */
    private void captureFrame(GL10 gl) {

        int width = previewHeight;
        int height = previewWidth;


        if (pendingScreenshot) {

            // Cleared before the slow read and save, so only one frame is captured for each
            // request.
            pendingScreenshot = false;

            Bitmap bitmap = captureGlBitmap(width, height, gl);

            screenshotFile = WelderexHelper.createFile(getApplicationContext(), sessionId + "img.webp", "TEMP" + "/" + sessionId);
            screenshotFile = WelderexHelper.saveBitmap(screenshotFile, bitmap, Bitmap.CompressFormat.WEBP, 100);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.duet_stopRecording).setAlpha(1.0f);
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    captureButton.setEnabled(false);
                    startRecordingTimerView.setEnabled(false);
                }
            });

        }
    }

    /**
     * Draws a view into a bitmap. When the requested size fits inside the view, or scaling is off,
     * the bitmap takes the requested size, with the first argument as its width and the second as
     * its height. Otherwise the bitmap takes the view's own size. An EditText cursor is hidden
     * while drawing, and any exception returns null.
     */
    public Bitmap captureViewBitmap(int finalHeight, int finalWidth, View view, boolean scale) {
        try {

            if (view instanceof EditText)
                ((EditText) view).setCursorVisible(false);

            Bitmap bitmap;
            if ((finalHeight <= view.getWidth() && finalWidth <= view.getHeight()) || !scale) {
                bitmap = Bitmap.createBitmap(finalHeight, finalWidth, Bitmap.Config.ARGB_8888);

                view.getLayoutParams().height = 0;
                view.getLayoutParams().height = 1;
                view.getLayoutParams().height = finalWidth;
                view.getLayoutParams().width = finalHeight;
            } else {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            }

            Canvas c = new Canvas(bitmap);
            view.draw(c);

            if (view instanceof EditText)
                ((EditText) view).setCursorVisible(true);

            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Reads RGBA bytes from the current GL framebuffer, starting at its bottom-left corner, into
     * an int buffer, then copies them into an ARGB_8888 bitmap of the same width and height.
     */
    public Bitmap captureGlBitmap(int width, int height, GL10 gl) {

        IntBuffer r = IntBuffer.allocate(width * height);
        gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA,
                GL10.GL_UNSIGNED_BYTE, r);

        Bitmap b = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(r);


        // A horizontal mirror followed by a 180 degree rotation amounts to a vertical flip, which
        // puts glReadPixels' bottom-up rows into top-down bitmap order.
        Matrix matrix = new Matrix();
        // Mirror horizontally
        matrix.setScale(-1, 1);

        //Rotate
        matrix.preRotate(180);

        // Recreate the bitmap with the applied matrix
        b = Bitmap.createBitmap(b, 0, 0, width, height, matrix, false);

        return b;
    }

    public void styleCaptureButton(Button btn, int c) {

        btn.setBackgroundResource(R.drawable.rounded_button_red_gradient);

    }

    /**
     * Shows a countdown overlay and runs onFinished after the tick that shows 1. A zero
     * countDownDuration skips the overlay and runs it at once. Each tick sets the digit, brings
     * the holder to the front, and hides the digit again after 700 ms.
     */
    public void showCountdownThen(final Runnable onFinished) {

        if (countDownDuration == 0) {
            countDownDuration = 4000;
            onFinished.run();
            return;
        }
        final LinearLayout countDownHolder = (LinearLayout) findViewById(R.id.countDownHolder);
        countDownHolder.bringToFront();
        countDownHolder.clearAnimation();
        countDownHolder.setAlpha(1);
        final TextView countDownText = (TextView) countDownHolder.findViewById(R.id.countDownText);

        countDownHolder.setVisibility(View.VISIBLE);

        countDownTimer = new CountDownTimer(countDownDuration, 1000) {
            public void onTick(long millisUntilFinished) {
                //update the progress bar here


                int seconds = (int) millisUntilFinished / 1000;
                // The cast binds to millisUntilFinished before the division, so seconds are
                // truncated: 2999 ms left shows 2.
                countDownText.setText(String.valueOf(seconds));

                countDownText.setVisibility(View.VISIBLE);
                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setInterpolator(new DecelerateInterpolator(0.3f));
                fadeOut.setDuration(700);

                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        countDownText.setVisibility(View.GONE);

                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        countDownText.setVisibility(View.GONE);
                    }
                }, 700);

                countDownHolder.bringToFront();

                // onFinished is only triggered by the tick showing 1. It runs 705 ms later if the
                // screen is not paused, just after the 700 ms hide, and onFinish only resets state.
                if (seconds == 1) {

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            countDownHolder.setVisibility(View.INVISIBLE);
                            if (!paused)
                                onFinished.run();

                        }
                    }, 705);


                }

            }

            // Sets the length back for the next countdown and clears countingDown.
            public void onFinish() {
                countDownDuration = 4000;
                countingDown = false;
                countDownTimer.cancel();
            }
        }.start();

    }


    private void setProcessing(boolean setStatus) {
    }

    private void setInfoTextVisible(boolean visible) {
        infoText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Lets the spinner show for 1.5 s, then swaps it back for the progress bar and calls
     * finishRecording.
     */
    private void showLoadingThenMerge() {
        DelayedTaskRunner.runDelayed("STARTDIRECTLOAD", new Runnable() {
            @Override
            public void run() {

                recordingProgressBar.setVisibility(View.VISIBLE);
                ProgressBar loadingIcon = findViewById(R.id.loadingIcon);
                loadingIcon.setVisibility(View.GONE);
                finishRecording();


            }
        }, 1500);

    }


    /**
     * Runs after the first video frame renders (video input) or after the image is shown (image
     * input). For image input, maxDuration keeps its default limit.
     */
    private void initCaptureUi() {

        setupCaptureButton();
        setupProgressBar();

    }

    /**
     * Stops and pauses the camera, builds the merge dialog, and sets processingStatus to 1, then
     * picks a path. In segment mode, several segments are first joined by VideoMerger into
     * rc_seg_final.mp4, while a single segment goes straight to runFfmpegMerge. Instant mode with
     * video input merges the screenshot. Every other case composites the screenshot on screen,
     * then posts it or previews it.
     */
    private void finishRecording() {

        TextView alpha = (TextView) findViewById(R.id.btn_delete_segment);
        if (alpha != null) {
            alpha.setAlpha(1.0f);
        }

        if (cameraFragment != null) {
            cameraFragment.stopCapture();
            cameraFragment.setPaused(true);

        }

        // The merge dialog is only shown when not paused; onResume shows it again from
        // processingStatus.
        mergeDialog = new ProgressDialog(this, R.style.MyTransperantDialogFullScreen);
        mergeDialog.setIndeterminate(false);
        mergeDialog.setCancelable(false);
        mergeDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mergeDialog.setMessage(getResources().getString(R.string.merging_videos));
        mergeDialog.setProgressNumberFormat(null);
        if (!paused) {

            mergeDialog.show();
            setProcessing(false);
        }

        processingStatus = 1;

        if (recordMode == 1) {
            // Segment mode needs at least one recorded segment, because the single-segment branch
            // reads index 0.
            if (segmentPaths.size() > 1) {
                final String[] paths = new String[segmentPaths.size()];

                for (int c = 0; c < segmentPaths.size(); c++) {
                    paths[c] = segmentPaths.get(c);
                }

                DelayedTaskRunner.runDelayed(TAG, new Runnable() {
                    @Override
                    public void run() {

                        final String concatPath = WelderexHelper.getFile(captureButton.getContext(),
                                "TEMP" + "/" + sessionId,
                                "rc_seg_final.mp4").getAbsolutePath();

                        VideoMerger merge = new VideoMerger();
                        // The Handler callback is the continuation: when VideoMerger reports, the
                        // joined file is merged beside the source into final.mp4.
                        merge.merge(paths, concatPath, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                runFfmpegMerge(sourceFilePath, concatPath, mergedPath);

                                return false;
                            }
                        });
                    }
                }, 100);

            } else {
                runFfmpegMerge(sourceFilePath, segmentPaths.get(0), mergedPath);
            }
        } else if (recordMode == 0 && inputMode == 1 && screenshotFile != null) {

            DelayedTaskRunner.runDelayed(TAG, new Runnable() {
                @Override
                public void run() {

                    // mergedPath is replaced here by the rc_seg_final.mp4 name, so this branch
                    // writes its result there instead of to final.mp4.
                    mergedPath = WelderexHelper.getFile(captureButton.getContext(), "TEMP" + "/" + sessionId,
                            "rc_seg_final.mp4").getAbsolutePath();

                    runFfmpegMerge(screenshotFile.getAbsolutePath(), sourceFilePath, mergedPath);

                }
            }, 1500);

        } else {

            // Image path: the screenshot is decoded at half the screen size into
            // duetscreenShotImg. After 1.5 s, the duetscreenshot container is drawn at full screen
            // size and written over the same webp file.
            Bitmap bitmap1 = WelderexHelper.decodeBitmap(screenshotFile.getAbsolutePath(),
                    screenWidth / 2, screenHeight / 2, true, true);

            final ImageView photoImageView = (ImageView) findViewById(R.id.duetscreenShotImg);

            if (photoImageView == null)
                return;
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoImageView
                    .getLayoutParams();
            params.width = screenWidth / 2;
            params.height = screenHeight / 2;
            photoImageView.setLayoutParams(params);

            photoImageView.setVisibility(View.GONE);

            photoImageView.setImageBitmap(bitmap1);

            photoImageView.setVisibility(View.VISIBLE);


            DelayedTaskRunner.runDelayed(TAG, new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = captureViewBitmap(screenWidth, screenHeight, findViewById(R.id.duetscreenshot), true);

                    screenshotFile = WelderexHelper.saveBitmap(screenshotFile, bitmap, Bitmap.CompressFormat.WEBP, 100);

                    // In event mode the composite is posted at once as an image reply and the
                    // posts screen opens; otherwise the preview screen receives the file path.
                    if (eventMode) {
                        String mBasePath = workDir;
                        manager = new PostingHelper(mBasePath, getApplicationContext());
                        com.welderex.feed2.ThumbnailItem thumbnailItem = manager.createImageItem(screenshotFile.getAbsolutePath());
                        PostContent item = manager.createImagePost(thumbnailItem, screenshotFile.getAbsolutePath(), false, mBasePath, "i", true,
                                replyMode, 0, "", null, channels, parentId, null, null, null, null, null, null, null, false, 0);

                        Application.setAppActive(false);

                        manager.submitPost(item);
                        openMyPostsAndFinish();
                    } else {
                        openPreview(screenshotFile.getAbsolutePath());

                    }

                }
            }, 1500);
        }

    }

    /**
     * The stop button starts dimmed at 0.4. onClick ignores any view whose alpha is below 1, so
     * dimming also works as disabling.
     */
    private void bindViews() {

        clickHandler = this;
        findViewById(R.id.btn_permissionButton).setOnClickListener(clickHandler);
        findViewById(R.id.btn_delete_segment).setOnClickListener(clickHandler);
        TextView stopRecording = (TextView) findViewById(R.id.duet_stopRecording);
        stopRecording.setOnClickListener(clickHandler);
        stopRecording.setAlpha(0.4f);
        findViewById(R.id.duet_cancelRecording).setOnClickListener(clickHandler);
        findViewById(R.id.duet_button_ChangeCamera).setOnClickListener(clickHandler);
        startRecordingTimerView = (TextView) findViewById(R.id.btn_start_recording_timer);
        startRecordingTimerView.setOnClickListener(clickHandler);


    }

    /**
     * Undoes the newest segment in all three stacks. It drops the file, rewinds the player to the
     * position before that segment, and restores the counters saved when it began. For example,
     * positions [0, 8000, 15000] seek to 8000 and leave [0, 8000]. When no segments remain, the
     * limit returns to the player's duration and the stacks are reset to a single 0.
     */
    private void deleteLastSegment() {

        if (segmentPaths.size() > 0) {
            segmentPaths.remove(segmentPaths.size() - 1);
            lastPlaybackPosition = 0;
            // A disabled capture button means the time ran out. Deleting a segment frees time, so
            // tap handling comes back and the stop button dims again.
            if (captureButton != null && !captureButton.isEnabled()) {
                captureButton.setOnTouchListener(this);
                captureButton.setEnabled(true);
                ((TextView) findViewById(R.id.duet_stopRecording)).setAlpha(0.4f);

            }
        }
        //remove the player position
        if (segmentPositions.size() > 0) {

            Long playerPos = 0l;
            if (segmentPositions.size() >= 2) {
                playerPos = segmentPositions.get(segmentPositions.size() - 2);

            }

            segmentPositions.remove(segmentPositions.size() - 1);
            if (player != null) {
                player.seekTo(playerPos.longValue());
                player.setPlayWhenReady(false);
            }
        }
        if (segmentProgress.size() > 0) {
            // For example, a saved progress of 12000 with a 30000 limit leaves 18000 ms for the
            // next timer.
            Integer remainingTime = segmentProgress.get(segmentProgress.size() - 1);
            segmentProgress.remove(segmentProgress.size() - 1);
            recordingProgressBar.setProgress(remainingTime);
            recordedTime = remainingTime;

            capturedMillis = remainingTime;
            remainingDuration = maxDuration - capturedMillis;

            AppLog.verbose("HTIMES", " delete last seg = " + remainingDuration);

        }
        // With every segment removed, the recording starts over in segment mode with the whole
        // source length available.
        if (segmentPaths.size() == 0) {

            recordMode = 1;

            if (player != null)
                maxDuration = player.getDuration();
            remainingDuration = maxDuration;
            AppLog.verbose("HTIMES", " delete last seg final = " + remainingDuration);

            segmentPositions.clear();
            segmentProgress.clear();
            segmentPositions.add(0l);
        }

    }

    /**
     * Each of the first four cases returns early while its view's alpha is below 1, so the alpha
     * doubles as the enabled state for those buttons.
     */
    @Override
    public void onClick(final View v) {
        float alpha = v.getAlpha();
        switch (v.getId()) {


            case R.id.btn_delete_segment:


                if (alpha < 1)
                    return;


                deleteLastSegment();

                break;

            // Works only in segment mode. When timerRunning is false, it dims the controls, moves
            // the capture button from tap gestures to click handling, saves the progress for undo,
            // and records once the countdown ends. When timerRunning is true, it stops the segment
            // instead.
            case R.id.btn_start_recording_timer:
                if (alpha < 1 || recordMode != 1) {
                    return;
                }

                if (!timerRunning) {

                    v.setAlpha(0.4f);

                    if (captureButton != null) {

                        captureButton.setOnTouchListener(null);
                        captureButton.setOnClickListener(this);

                        captureButton.setAlpha(0.4f);
                    }

                    timerRunning = true;

                    final TextView alpha2 = (TextView) findViewById(R.id.btn_delete_segment);
                    if (alpha2 != null) {
                        alpha2.setAlpha(0.4f);
                    }

                    // Saved before the countdown, so undoing the segment restores the bar to this
                    // value.
                    segmentProgress.add(recordingProgressBar.getProgress());

                    showCountdownThen(new Runnable() {
                        @Override
                        public void run() {
                            if (captureButton != null) {

                                captureButton.setAlpha(1.0f);
                                captureButton.setText(getResources().getString(R.string.icon_pause));
                            }

                            startNewSegment();
                            setInfoTextVisible(false);


                        }
                    });
                } else {


                    stopRecordingSegment();

                }


                break;
            // Reaches here only while the capture button uses click handling, which is in timer
            // mode. The button is dimmed during the countdown, so clicks are ignored until
            // recording starts. A stop needs the source to be playing and the timer mode to be
            // active.
            case R.id.button_capture: {

                if (alpha < 1) {

                    return;
                }
                if (recordMode == 1) {
                    if (player != null && !player.getPlayWhenReady())
                        return;
                    if (!timerRunning)
                        return;
                    stopRecordingSegment();
                }

                return;
            }

            // Cancels the timer and merges everything recorded so far, without waiting for the
            // time to run out.
            case R.id.duet_stopRecording:

                if (alpha < 1)
                    return;

                if (recordTimer != null)
                    recordTimer.cancel();
                finishRecording();


                break;

            // Re-enables the capture and timer buttons before asking whether to discard.
            case R.id.duet_cancelRecording:
                captureButton.setEnabled(true);
                startRecordingTimerView.setEnabled(true);

                onBackPressed();
                break;

            case R.id.duet_button_ChangeCamera:

                if (cameraFragment != null) {
                    cameraFragment.switchCamera();
                }

                break;
            case R.id.btn_permissionButton: {

                openAppSettings();

            }
        }

    }

    /**
     * Replaces the default back handling with a confirmation dialog. Keep shooting, or cancelling
     * the dialog, only closes it; only discard finishes the activity.
     */
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyThemeDialog);
        builder.setMessage(getResources().getString(R.string.this_reaction_will_be_discarded))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.cancel();
                    }

                })
                .setPositiveButton(getResources().getString(R.string.keep_shooting),
                        new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                                @SuppressWarnings("unused") final int id) {
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.discard),
                        new DialogInterface.OnClickListener() {
                            public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                                @SuppressWarnings("unused") final int id) {
                                dialog.cancel();
                                finish();
                            }
                        });
        builder.create().show();

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    /**
     * The limit becomes the source length only while nothing has been recorded; for example, a 42
     * s source allows 42000 ms. If the callback fires after recording has started, recordedTime is
     * positive and the limit is left unchanged.
     */
    @Override
    public void onRenderedFirstFrame() {

        if (recordedTime <= 0) {

            maxDuration = player.getDuration();
            remainingDuration = maxDuration;
            AppLog.verbose("HTIMES", " First Time called = " + remainingDuration);

            initCaptureUi();
        }

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onRepeatModeChanged(int state) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    /**
     * When the source ends, its position is stored so that onResume seeks 300 ms before the end
     * instead of to the paused position.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {

        // 4: playback ended
        if (state == Player.STATE_ENDED) {
            lastPlaybackPosition = player.getCurrentPosition();
        }

    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    /**
     * getFrameAtTime takes microseconds, so 1000 asks for a frame near 1 ms into the file. A bad
     * path or an unreadable file returns null.
     */
    public Bitmap getVideoFrame(String videoUri) {
        Bitmap bitmap = null;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoUri);
            bitmap = retriever.getFrameAtTime(1000);

            return bitmap;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 859 is the one used by openAppSettings, so returning from the settings screen
        // checks permissions again and, if they are granted, starts the camera with the cover
        // hidden.
        if (requestCode == 859) {
            startCameraPreview(halfScreenWidth, halfScreenHeight, true);

        }

    }

    /**
     * Builds ffmpeg arguments that place one input on the left half and one on the right half of a
     * full-screen canvas. Arguments are used by position: the first path is the left input and the
     * second path is the right one. Audio comes from the source video for video input and from the
     * camera segment for image input.
     */
    private void runFfmpegMerge(final String videoPath, final String imagePath, String mainPath) {

        mergeDialog.setIndeterminate(false);

        // The dialog's maximum is recordedTime in ms, which matches the millisecond values that
        // FfmpegTask derives from ffmpeg's time= field.
        mergeDialog.setMax((int) recordedTime);

        String[] ffmpegCommand = null;

        float vidDur = 0;

        // In event mode, a thumbnail is taken from the second path and saved as webp next to the
        // output.
        if (eventMode) {
            vidDur = Float.parseFloat("" + recordedTime);

            Bitmap frame = getVideoFrame(imagePath);

            if (frame != null) {
                // Uses the last two path parts as folder and file name: .../TEMP/abc/final.mp4 is
                // saved as abc/final.webp under TEMP, the same path uploadProcessedVideo uses as
                // the thumbnail.
                String videoPathM = mainPath.replace(".mp4", ".webp");
                String[] s = videoPathM.split("/");
                WelderexHelper.saveBitmapToFolder(this, frame, s[s.length - 2] + "/" + s[s.length - 1], "TEMP", Bitmap.CompressFormat.WEBP);

            }

        }

        int[] screenSize = {halfScreenWidth, halfScreenHeight};

        double screenHalfWidth = Double.parseDouble("" + screenSize[0]);
        double screenHalfHeight = Double.parseDouble("" + screenSize[1]);
        double outputHalfHeight = Double.parseDouble(halfSize[1]);
        double outputHalfWidth = Double.parseDouble(halfSize[0]);

        // The default right-side filter scales to half the width. It is kept only when the screen
        // halves equal the output halves with width and height crossed; for example, screen halves
        // of 540x1140 match an output whose halves are 1140.0 wide and 540.0 high.
        String scale = "scale=" + halfScreenWidth + ":-2";


        // Camera output differs from the half screen size, so let the builder compute the scale filter
        if (!(screenHalfWidth == outputHalfHeight && screenHalfHeight == outputHalfWidth))
            scale = (FfmpegCommandBuilder.buildScaleFilter(halfSize, screenSize, "", 0));


        if (inputMode == 1 && recordMode == 1) {

            // With 1080x2280 as the screen size, the left input is scaled to 540 wide with an even
            // height and padded to 1080x2280 with its top at 570, and the right input is overlaid
            // at x 540, y 570. Every frame is a keyframe.
            ffmpegCommand = new String[]{"-y", "-i", videoPath,
                    "-i", imagePath,
                    "-filter_complex",
                    "[0:v]" + "scale=" + halfScreenWidth + ":-2 , pad=" + screenWidth + ":" + screenHeight + ":0:" + screenHeight / 4 + " [lv];" +
                            "[1:v]" + scale + " [rv]; " +
                            "[lv][rv] overlay=" + halfScreenWidth + ":" + screenHeight / 4 + "[vid]",
                    "-c:v", "libx264", "-map", "[vid]", "-map", "0:a", "-g", "1", "-preset", "faster",
                    mainPath};
        } else if (inputMode == 1 && recordMode == 0) {
            // Here -loop applies to the second input, a still screenshot repeated at 24 fps. The
            // -t value comes from maxDuration in seconds, so 30000 gives 30.0.
            ffmpegCommand = new String[]{"-y", "-i", imagePath,
                    "-loop", "1", "-framerate", "24", "-t", "" + (maxDuration / 1000f), "-i", videoPath,
                    "-filter_complex",
                    "[0:v]" + "scale=" + halfScreenWidth + ":-2 , pad=" + screenWidth + ":" + screenHeight + ":0:" + screenHeight / 4 + " [lv];" +
                            "[1:v]" + scale +
                            "  [rv]; " +
                            "[lv][rv] overlay=" + halfScreenWidth + ":" + screenHeight / 4 + "[vid]",
                    "-c:v", "libx264", "-map", "[vid]", "-map", "0:a", "-g", "1", "-profile:v", "baseline",
                    "-level:v", "4.0", "-preset", "faster", mainPath};
        } else if (inputMode == 0 && recordMode == 1) {

            // The still source image is looped for the time actually captured, so 18000 ms becomes
            // -t 18.0. Audio is taken from the camera input, which is the second one.
            ffmpegCommand = new String[]{"-y", "-loop", "1", "-framerate", "24", "-t",
                    "" + (capturedMillis / 1000f), "-i", videoPath,
                    "-i", imagePath,
                    "-filter_complex",
                    "[0:v]" + "scale=" + halfScreenWidth + ":-2 , pad=" + screenWidth + ":" + screenHeight + ":0:" + screenHeight / 4 + " [lv];" +
                            "[1:v]" + scale + "  [rv]; " +
                            "[lv][rv] overlay=" + halfScreenWidth + ":" + screenHeight / 4 + "[vid]",
                    "-c:v", "libx264", "-map", "[vid]", "-map", "1:a", "-g", "1",
                    "-profile:v", "baseline",
                    "-level:v", "4.0", "-preset", "faster", mainPath};

        }

        uploadProcessedVideo(ffmpegCommand, mainPath, vidDur);

    }

    /**
     * vidDur arrives in ms, as recordedTime in event mode or 0 otherwise, and is converted to
     * seconds. In event mode the command is not run here: it is handed to PostingHelper, either
     * through the post screen when an event was applied or as a VidProcessDTO before the posts
     * screen opens. Otherwise FfmpegTask runs it on the thread pool.
     */
    private void uploadProcessedVideo(String[] ffmpegCommand, String sourcePath, float vidDur) {


        vidDur = vidDur / 1000.0f;
        if (eventMode) {

            setProcessing(true);

            if (paused) {
                if (mergeDialog != null && mergeDialog.isShowing())
                    mergeDialog.dismiss();

            }

            // The thumbnail path matches the webp that runFfmpegMerge saved beside the output.
            String thumbPath = sourcePath.replace(".mp4", ".webp");
            manager = new PostingHelper(workDir, getApplicationContext());

            if (eventApplied) {


                Bundle bundle = manager.createPostBundle( false, 0, sourcePath, true,
                        false, parentId, null, eventDetails );
                manager.fillPostBundle( bundle, false, null, workDir, thumbPath, sourcePath, false,
                        sessionId, null, eventDetails.getEventTags(), null, false);

                bundle.putBoolean("IS_EVENTAPPLIEDMODE", true);
                bundle.putStringArray("ffmpegCommand", ffmpegCommand);
                bundle.putFloat("VID_DURATION", vidDur);
                manager.startPostActivity( this, bundle);

            } else {
                String eventTags = eventDetails.getEventTags() + " " + eventDetails.getEventName();
                VidProcessDTO vidProcessDTO = manager.createVidProcessDTO( vidDur,
                        workDir, ffmpegCommand, 30, null, null, false,
                        thumbPath, sourcePath, sourcePath, "video", false, true,
                        0, "", null, channels,
                        parentId,eventApplied?""+eventDetails.getEventId():null, eventApplied?""+eventDetails.getEventDataId():null, true, false, eventApplied?eventTags:null, null, null, null, null, false, 0);

                Application.setAppActive(false);

                manager.processVideo( vidProcessDTO, false );

                openMyPostsAndFinish();

            }


        }
        else {
            new FfmpegTask(this, sourcePath, 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ffmpegCommand);

        }

    }

    /**
     * After 10 ms, sizes the image view like the camera half, decodes the image at that size, and
     * sets up the capture controls. Because no video frame will render, this is where image input
     * gets its controls.
     */
    private void showImagePreview(int halfScreenHeight, int halfScreenWidth, String imagePath) {

        DelayedTaskRunner.runDelayed(TAG, new Runnable() {
            @Override
            public void run() {

                imagePlayerView = (ImageView) findViewById(R.id.hoot_image_player);

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imagePlayerView
                        .getLayoutParams();
                layoutParams.width = halfScreenHeight;
                layoutParams.height = halfScreenWidth;
                imagePlayerView.setLayoutParams(layoutParams);

                imagePlayerView.setVisibility(View.VISIBLE);

                Bitmap bitmap = WelderexHelper.decodeBitmap(imagePath, halfScreenHeight, halfScreenWidth, true, false);
                imagePlayerView.setImageBitmap(bitmap);

                initCaptureUi();

                imageShown = true;


            }
        }, 10);
    }

    /**
     * Called from ffmpeg progress callbacks, so the dialog update is posted to the UI thread. It
     * is skipped while paused, because onPause dismisses the dialog.
     */
    private void updateMergeProgress(final int transcodedProgress) {
        if (!paused)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mergeDialog.setProgress(transcodedProgress);
                }
            });

    }

    /**
     * After 2.5 s, sets processingStatus to 3. If the screen is visible, it opens the preview with
     * the merged path and the launch extras, resets the status to 0, and closes the dialog. If
     * paused, the status stays at 3 and onResume calls this again.
     */
    private void openPreview(String mergedPath) {

        DelayedTaskRunner.runDelayed("AFTER_CONCAT", () -> {

            processingStatus = 3;

            if (!paused) {
                Intent intent = new Intent(getApplicationContext(), PreviewVideoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_REPLY_ACTIVITY");
                intent.putExtra("IS_DUET", true);
                intent.putExtra("IS_REPLYMODE", replyMode);
                intent.putExtra("CHANNELS", channels);
                intent.putExtra("INPUTMODE", inputMode);
                intent.putExtra("parentId", parentId);
                intent.putExtra("ISPUBLIC", isPublic);
                intent.putExtra("eventDetailsDTO", eventDetails);
                intent.putExtra("IS_REPLY_TO_ALL", replyToAll);
                intent.putExtra("SOURCEFILEPATH", mergedPath);
                intent.putExtra("IS_EVENTAPPLIEDMODE", eventApplied);

                // The response mode is 0 only for image input recorded in instant mode; every
                // other combination sends 1.
                intent.putExtra("RESPONSEMODE", (inputMode == 0 && recordMode == 0) ? 0 : 1);
                intent.putExtra( "OGVIDEOPATH", sourceFilePath );
                intent.putExtra( "ACTIVITY_PATH", 485 );
                startActivity(intent);
                processingStatus = 0;
                setProcessing(true);

                if (mergeDialog != null) mergeDialog.dismiss();
            }
        }, 2500);
    }


    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        AppLog.verbose("DUETONPREPARED", (screenWidth / 2) + " x " + (screenHeight / 2));
        if (firstPrepare) {
            firstPrepare = false;
        }

    }

    /**
     * Runs one ffmpeg command while holding the activity only weakly, checking before each use
     * that it still exists and is not finishing. A failure schedules a new task with the same
     * arguments after 1 s, up to two times, so a command runs at most three times. After the last
     * failure, the status becomes -1, the dialog closes, and a toast is shown.
     */
    private static class FfmpegTask extends AsyncTask<String, Void, Void> {

        private WeakReference<DuetActivity> activityRef;
        private String sourcePath;
        private int retryCount = 0;

        FfmpegTask(DuetActivity context, String sourcePath, int retryCount) {
            this.activityRef = new WeakReference<>(context);
            this.sourcePath = sourcePath;
            this.retryCount = retryCount;
        }

        @Override
        protected Void doInBackground(final String... strings) {
            final DuetActivity activity = activityRef.get();

            if (activity != null && !activity.isFinishing()) {

                // Status 2 makes onResume show the dialog again if the user leaves and comes back
                // while ffmpeg runs.
                activity.processingStatus = 2;

                final DuetActivity duet = activity;
                com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg = Application.getFfmpeg(duet.getApplicationContext(), TAG);
                if (ffmpeg != null) {
                    try {
                        // execute starts the command and returns. The handler's callbacks then
                        // report progress, success, failure and the finish.
                        ffmpeg.execute(strings, null, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                            private boolean succeeded = false;

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(String message) {
                                succeeded = true;
                            }

                            // Opens the preview only when onSuccess was called during this run;
                            // the final failure in onFailure clears that flag.
                            @Override
                            public void onFinish() {
                                DuetActivity current = activityRef.get();
                                if (current != null && !current.isFinishing()) {
                                    if (succeeded)
                                        current.openPreview(sourcePath);

                                }
                            }

                            @Override
                            public void onProgress(String message) {
                                AppLog.verbose("FFMPEGPROGRESS", message);


                                if (!duet.paused) {
                                    if (message.contains("Duration:")) {
                                        message = message.replaceAll("\\s*\\s", " ").trim();
                                    }
                                    // Progress lines carry "time=HH:MM:SS.xx". The hours part
                                    // hms[0] is ignored. For "time=00:01:05.50", minutes is 1 and
                                    // sec is 5.5, giving 65.5. The cast binds to sec before the
                                    // multiply, so the progress becomes 65 * 1000 = 65000 ms,
                                    // matching the dialog max set from recordedTime.
                                    if (message.startsWith("frame=")) {
                                        message = message.replaceAll("\\s\\s", " ");
                                        // Doubled spaces are halved first, so split(" ") finds the
                                        // time= token. Longer runs still leave empty tokens, and
                                        // the startsWith check skips them.
                                        String times[] = message.split(" ");
                                        for (int i = 0; i < times.length; i++) {
                                            if (times[i].startsWith("time=")) {
                                                String timeField[] = times[i].split("\\=");
                                                String hms[] = timeField[1].split(":");
                                                float minutes = Float.parseFloat(hms[1]);
                                                float sec = Float.parseFloat(hms[2]);
                                                if (minutes > 0) {
                                                    sec = sec + 60 * minutes;
                                                }

                                                duet.updateMergeProgress((int) sec * 1000);

                                                break;
                                            }
                                        }
                                    }
                                }


                            }


                            @Override
                            public void onFailure(String message) {
                                AppLog.verbose("FFMPEGERROR", message);
                                final DuetActivity duet = activityRef.get();
                                if (duet != null && !duet.isFinishing()) {

                                    if (retryCount < 2) {
                                        // The retry gets the same arguments and output path, with
                                        // the count raised by one.
                                        new Handler().postDelayed(() -> new FfmpegTask(duet, sourcePath, retryCount + 1)
                                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strings), 1000);

                                    } else {

                                        duet.processingStatus = -1;
                                        succeeded = false;
                                        duet.setProcessing(true);
                                        if (duet.mergeDialog != null) duet.mergeDialog.dismiss();


                                        if (!duet.paused)
                                            Toast.makeText(duet, duet.getResources().getString(R.string.video_cannot_be_created), Toast.LENGTH_LONG).show();

                                    }
                                }
                            }

                        });
                    } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException e) {

                        // Another ffmpeg command is still running. This catch runs in
                        // doInBackground, so the failure state and toast are posted to the UI
                        // thread.
                        e.printStackTrace();
                        duet.runOnUiThread(() -> {
                            duet.processingStatus = -1;
                            duet.setProcessing(true);
                            if (duet.mergeDialog != null) duet.mergeDialog.dismiss();
                            if (!duet.paused)
                                Toast.makeText(duet, duet.getResources().getString(R.string.video_cannot_be_created), Toast.LENGTH_LONG).show();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

    }

    /**
     * Creates the tap detector on the first touch and feeds it every event. TapGestureListener's
     * onDown returns true, which lets single taps be recognised.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector == null) {
            gestureDetector = new androidx.core.view.GestureDetectorCompat(this, new TapGestureListener());
            return gestureDetector.onTouchEvent(event);
        }
        return gestureDetector.onTouchEvent(event);
    }

    private androidx.core.view.GestureDetectorCompat gestureDetector;

    /**
     * Rechecks the permissions instead of reading grantResults, which refills the missing lists
     * that were cleared before the request. Success restarts the preview with the cover hidden.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            boolean allGranted = hasCameraPermissions();
            if (!allGranted)
                showPermissionCover(false, buildPermissionMessage());
            if (allGranted) {
                startCameraPreview(halfScreenWidth, halfScreenHeight, true);
            }

        }
    }

    /**
     * Clears paused first so that callbacks can show dialogs and open screens again. It then
     * restores the merge state from processingStatus, resumes the camera, parks the player at its
     * last position without playing, and registers the finish receiver again.
     */
    @Override
    protected void onResume() {
        paused = false;
        super.onResume();

        Application.setAppActive(true);

        if (mergeDialog != null) {

            if (processingStatus <= 0) {
                setProcessing(true);
                mergeDialog.dismiss();
                if (processingStatus < 0) {
                    Toast.makeText(this, getResources().getString(R.string.video_cannot_be_created), Toast.LENGTH_LONG).show();
                }

            } else {
                setProcessing(false);
                mergeDialog.show();
                if (processingStatus == 3) {
                    openPreview(mergedPath);
                }

            }

        }

        if (cameraFragment != null) {
            cameraFragment.onResume();


        }
        if (player != null) {
            long lastPlaybackPosition = this.lastPlaybackPosition;
            // An end-of-playback position takes priority and is stepped back 300 ms; otherwise the
            // position saved in onPause is used.
            if (lastPlaybackPosition != 0)
                player.seekTo(lastPlaybackPosition - 300);
            else
                player.seekTo(savedPlayerPosition);
            player.setPlayWhenReady(false);
        }
        // Unregistering first means the receiver is never registered twice across repeated
        // resumes.
        localBroadcastManager.unregisterReceiver(finishReceiver);
        IntentFilter filter = new IntentFilter("TEXTPOSTEDINTENT");
        localBroadcastManager.registerReceiver(finishReceiver, filter);

    }

    /**
     * Stores the limit, the recorded and captured times, the remaining time, and, when a texture
     * view exists, the player position, under these keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putLong("mDuration", maxDuration);
        outState.putLong("recordedVideoTime", recordedTime);
        outState.putLong("capturedMilies", capturedMillis);
        outState.putLong("alteredDuration", remainingDuration);
        if (playerView != null)
            outState.putLong("currentPosition", player.getCurrentPosition());

        super.onSaveInstanceState(outState);
    }

    /**
     * Sets paused before anything else, so callbacks stop opening dialogs and screens. A segment
     * running in timer mode is stopped as if it had been pressed; otherwise the timer and player
     * are held and the camera is paused. The merge dialog is dismissed, and onResume shows it
     * again while processingStatus is positive.
     */
    @Override
    public void onPause() {
        paused = true;

        if (player != null) {
            savedPlayerPosition = player.getCurrentPosition();
        }
        if (timerRunning) {
            stopRecordingSegment();
        } else {
            pauseRecording();
            if (cameraFragment != null) cameraFragment.onPause();

        }


        setProcessing(true);

        // Hide progress dialog
        if (mergeDialog != null) mergeDialog.dismiss();


        super.onPause();
    }

    /**
     * Handles single taps on the capture button. In instant mode, recording starts 300 ms later.
     * Otherwise, a tap starts a segment when the camera is idle, or stops it and pushes the player
     * position when it is recording.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            pendingScreenshot = false;

            // Both start paths save the progress first, so deleteLastSegment can roll back to this
            // point.
            if (recordMode == 0) {
                segmentProgress.add(recordingProgressBar.getProgress());
                handler.postDelayed(resumeRunnable, 300);

            } else if (!cameraFragment.isRecording()) {
                //start new seg
                segmentProgress.add(recordingProgressBar.getProgress());
                startNewSegment();
                captureButton.setText(getResources().getString(R.string.icon_pause));
                setInfoTextVisible(true);
                infoText.setText(R.string.tap_to_pause);

            } else {
                //pause current seg
                if (player != null)
                    segmentPositions.add(player.getCurrentPosition());
                pauseRecording();
                if (cameraFragment != null) {
                    cameraFragment.stopCapture();

                }
                captureButton.setText("");
                setInfoTextVisible(true);
                infoText.setText(R.string.tap_to_record);
            }

            return true;
        }
    }

}
