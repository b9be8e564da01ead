/*
 * Runs segmented video capture for the creator screen. Touches on the record button start, pause
 * and resume takes. Each segment goes to its own MP4 through a SegmentRecorder with a video and an
 * audio encoder, while a ProgressCountdownTimer counts down the allowed length and drives the
 * progress bar. When a take ends, finishRecording joins several segment files with mp4parser, and
 * processFilteredVideo may then run an ffmpeg command for the event's filter and copy the result
 * back over the source path. State is shared through static fields of CreatorActivity,
 * CaptureState and PageManager. A non-null segmentRecorder means recording and the paused flag
 * means paused; with neither set the fragment is idle.
 */
package com.welderex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.welderex.CreatorActivity;
import com.welderex.camera.main.CameraGLView;
import com.welderex.camera.main.CameraSupport;
import com.welderex.creator.PageManager;
import com.welderex.creator.ReaderActivity;
import com.welderex.element.BaseElement;
import com.welderex.element2.MusicWidget;
import com.welderex.home_page.MyPostActivity;
import com.welderex.media.encoder.AudioEncoder;
import com.welderex.media.encoder.MediaTrack;
import com.welderex.media.encoder.SegmentRecorder;
import com.welderex.media.encoder.VideoEncoder;
import com.welderex.model.EventsDataDTO;
import com.welderex.player.PlayerOverlays;
import com.welderex.ui.gesture.CaptureState;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.videotrimmer.tasks.DelayedTaskRunner;
import com.jackandphantom.circularprogressbar.CircleProgressbar;
import com.live.hootout.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

/**
 * The only constructor takes a VideoRecorderController argument, which the ValidFragment lint
 * check would flag, so that check is suppressed. The ReaderActivity hooks overridden here
 * (createView, onViewReady, handleClick, pauseWork, setBusy and others) are the entry points from
 * the hosting screen.
 */
@SuppressLint("ValidFragment")
public class CameraRecordFragment extends ReaderActivity {

    /**
     * Supplied by the activity's getRecordTouchHandler in bindViews. touchListener forwards
     * record-button events to onTouchEvent. When consumesTouch returns true, only the short-tap
     * pause and resume logic runs, and the template and hold-to-record paths are skipped.
     */
    public interface RecordTouchHandler {
        boolean consumesTouch();
        void onTouchEvent(MotionEvent event);
    }

    /**
     * Used as the log tag and passed to Application.loadFfmpeg when a filter runs.
     */
    public final static String TAG = CameraRecordFragment.class.getName();

    /**
     * A value of -1 means the encoder frame size has not been computed yet. Because these fields
     * are static, the size that computeOutputSize finds the first time is reused by every later
     * instance in the process.
     */
    private static int outputWidth = -1;
    private static int outputHeight = -1;
    /**
     * The percentage animation timer of animateProgress. Null means no animation is running, and a
     * new one is started only then, so progress lines that arrive during an animation are dropped.
     */
    private CountDownTimer progressTimer1;
    /**
     * Progress in hundredths of a percent, matching the circle's maximum of 10000. It is static
     * and is reset only by showProgress and hideProgress, not by animateProgress.
     */
    private static int progressCounter = 0;


    /**
     * Non-null only while a segment is being captured; isRecording is defined by it.
     * finishCaptureSegment sets it back to null.
     */
    private SegmentRecorder segmentRecorder;
    /**
     * Loaded lazily in startRecordingSession. startSegmentCapture and computeOutputSize read its
     * frame size and audio values without a null check, so a session must be started before the
     * first capture.
     */
    private CamcorderProfile camcorderProfile = null;
    VideoRecorderController cameraController = null;
    /**
     * Created empty in onViewReady. handleActivityResult deletes its first two entries when
     * request 200 comes back without RESULT_OK, and any exception from that is only printed.
     */
    ArrayList<String> recordedPaths = null;
    /**
     * Carries resumeRunnable from the hold and long-press paths. pauseRecording removes every
     * callback and message from it, so a start that is still pending is dropped when a pause comes
     * first.
     */
    Handler handler = new Handler();
    /**
     * Built by startTimer with maxDurationMs as its length. A pause cancels it and
     * startNextSegment resumes it from the last tick, so its remaining time survives across
     * segments.
     */
    public ProgressCountdownTimer recordTimer;
    /**
     * Set only by updateMaxDuration, in milliseconds. The tap paths compare it with getElapsedMs
     * to choose between pausing and ending the take.
     */
    int maxDurationMs;
    View cancelButton;
    View stopButton;
    View clearSegmentButton;
    View startTimerButton;
    View galleryButton;
    public Button recordView;
    public RecordTouchHandler touchHandler;
    TextView timeDisplay;
    public Button changeCameraButton;
    public Button flashButton;
    /**
     * Created on the first refused stop and reused after that. It is shown again only when its
     * view is not already showing, so repeated taps do not queue more toasts.
     */
    private Toast toast;

    /**
     * Looked up from the activity on the first showProgress call, so it stays null until a filter
     * runs. Every other user checks it for null first.
     */
    private RelativeLayout progressParent;

    /**
     * Checked by exitRecordMode before it tears down a session that is recording or paused.
     */
    private boolean exitAllowed = true;
    private boolean paused = false;
    /**
     * Flags for encoderListener. onPrepared clears the flag for its track and onStopped sets it.
     * finishRecording is posted only when both flags are set while the fragment is neither
     * recording nor paused.
     */
    private boolean videoStopped = true;
    private boolean audioStopped = false;

    /**
     * Stores the controller only. Views are bound later in onViewReady, and the gesture callback
     * built here holds the same pause, resume and start rules as touchListener.
     */
    public CameraRecordFragment(VideoRecorderController controller){
        new CaptureState.GestureCallback() {
            // Raw X of the last ACTION_DOWN, the baseline for CaptureState.dragDistance.
            float startX = 0;

            @Override
            public void onCancel() {
                pauseRecording();
            }

            @Override
            public boolean onRecordTouch(MotionEvent motionEvent) {
                // Without event data this returns true and nothing else happens. With event data
                // only template type 2 acts, on ACTION_DOWN, and the method then returns false.
                if(hasEventData()){

                    EventsDataDTO eventData = CreatorActivity.cameraController.getEventsData();

                    int templateType = eventData.getTemplateType();

                    if(templateType == 2)
                    {

                        // ACTION_MASK strips the pointer-index bits, so the comparisons below see
                        // the bare action.
                        int action = motionEvent.getAction(); // Clear the pointer and flag bits
                        action = action & MotionEvent.ACTION_MASK;


                        if(action== MotionEvent.ACTION_DOWN)
                        {
                            if (isRecording()) {

                                // Below the length limit a tap pauses. For example, with
                                // maxDurationMs 15000 and 9000 ms elapsed, the take pauses. Once
                                // elapsed reaches the limit, stopRequested blocks further
                                // segments, the bar is forced full and finishOnUi(false) closes
                                // the segment.
                                if (maxDurationMs > (int) getElapsedMs()) {
                                    pauseRecording();
                                } else {
                                    stopRequested = true;
                                    CreatorActivity.cameraController.loadEvents().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CreatorActivity.cameraController.loadEvents().setProgressValue(maxDurationMs);
                                            finishOnUi(false);
                                        }
                                    });

                                }

                            } else if (isPaused()) {
                                //if a pause happened first
                                startNextSegment();
                            } else {
                                // The start waits 500 ms and then checks the drag, so a horizontal
                                // swipe that began with this down does not also start a take.
                                new Handler().postDelayed(() -> {
                                    if (CaptureState.dragDistance < 5 && !CaptureState.gestureConsumed) {
                                        CreatorActivity.cameraController.loadEvents().hideGallery();
                                        startRecordingSession();
                                        startRecordingCountdown();
                                        notifyRecordingState(1);
                                    }
                                }, 500);
                            }
                            // Any down clears the flag that the next-pause button set after its
                            // jump.
                            if (pendingStop) {
                                //if a stop happened first
                                pendingStop = false;
                            }
                        }

                    }

                    return false;
                }
                else{
                    return true;
                }
            }

            @Override
            public void onTouch(MotionEvent event) {
                int action = event.getAction(); // Clear the pointer and flag bits
                action = action & MotionEvent.ACTION_MASK;

                if(action == MotionEvent.ACTION_DOWN){
                    CaptureState.gestureConsumed =false;
                    CaptureState.dragDistance = 0;
                    startX = event.getRawX();

                }
                else if(action == MotionEvent.ACTION_MOVE){
                    // Absolute horizontal travel since the down. For example, startX 300 and raw X
                    // 280 give 20.
                    CaptureState.dragDistance = (event.getRawX() - (startX));

                    CaptureState.dragDistance = CaptureState.dragDistance<0 ? CaptureState.dragDistance*-1:CaptureState.dragDistance;

                    // only a horizontal drag while idle is passed on
                    if(!(CaptureState.dragDistance > 5) || isRecording() || isPaused()) {
                        // Moves of 5 px or less, and any move while recording or paused, return
                        // before touchHandler sees them. Only an idle horizontal swipe is
                        // forwarded.
                        return;
                    }

                }


                touchHandler.onTouchEvent(event);

            }

            @Override
            public void onTap() {
                // A tap pauses a running take, or ends it once the limit is reached. It resumes a
                // paused take with a new segment, and otherwise starts a fresh take behind the
                // four-second countdown of restartRecording.
                if(isRecording()) {

                    if (maxDurationMs > (int) getElapsedMs()) {
                        pauseRecording();
                    } else {
                        CreatorActivity.cameraController.loadEvents().setProgressValue(maxDurationMs);
                        finishOnUi(false);
                    }

                }else if(isPaused()) {
                    startNextSegment();
                }
                else{
                    restartRecording();
                }

            }

            @Override
            public void onLongPress() {

                    if (isPaused()) {
                        //if a pause happened first
                        startNextSegment();
                    } else if(!isRecording()){
                        // After 450 ms, and only if no drag was seen, a session is started and the
                        // countdown is posted on handler 50 ms later, so pauseRecording can still
                        // drop it.
                        new Handler().postDelayed(() -> {
                            if (CaptureState.dragDistance < 5 && !CaptureState.gestureConsumed) {
                                startRecordingSession();
                                handler.postDelayed(resumeRunnable, 50);
                            }
                        }, 450);
                    }

                    // Cleared here as on every other start path, so the next-pause button takes
                    // its normal branch next time.
                    if (pendingStop) {

                        //if a stop happened first
                        pendingStop = false;
                    }
            }

            @Override
            public void onRelease() {

            }
        };
        this.cameraController = controller;
        new WeakReference<>(this);
    }


    /**
     * Set through setStateListener. touchListener calls onPrimary after a pause or stop and
     * onSecondary after a start or resume, without a null check, so it must be set before the
     * record button is touched.
     */
    ActionCallback stateListener;

    /**
     * The first call finds the overlay and makes it swallow all touches, so controls under it
     * cannot be used while a filter runs. It sets the circle's maximum to 10000, so progress is
     * counted in hundredths of a percent. Every call resets the display to 0.
     */
    private void showProgress(){
        if(progressParent==null) {
            AppCompatActivity activity = CreatorActivity.cameraController.loadEvents();
            progressCounter = 0;
            progressParent = (RelativeLayout) activity.findViewById(R.id.ccmVideoProgressParent);
            progressParent.bringToFront();
            progressParent.setOnTouchListener((v, event) -> {
                return true;
            });

            CircleProgressbar  circle = progressParent.findViewById(R.id.ccmVideoProgress);
            circle.setMaxProgress(10000);
        }

        progressParent.setVisibility(View.VISIBLE);
        ((CircleProgressbar)progressParent.findViewById(R.id.ccmVideoProgress)).setProgress(0);
        ((TextView)progressParent.findViewById(R.id.percentView)).setText("0%");
    }

    /**
     * Acts only when the overlay is visible. It shows 100% and a full circle, hides the overlay,
     * then puts the texts back to 0 so the next showProgress starts clean.
     */
    private void hideProgress(){
        if (progressParent != null && progressParent.getVisibility() == View.VISIBLE) {
            progressCounter = 0;
            ((TextView) progressParent.findViewById(R.id.percentView)).setText("100%");
            ((CircleProgressbar) progressParent.findViewById(R.id.ccmVideoProgress)).setProgress(10000);
            progressParent.setVisibility(View.GONE);
            ((TextView) progressParent.findViewById(R.id.percentView)).setText("0%");
            ((CircleProgressbar) progressParent.findViewById(R.id.ccmVideoProgress)).setProgress(0);
        }
    }

    /**
     * The previous timer is cancelled first so that two CountDownTimers never drive the bar at
     * once. The new one runs for maxDurationMs with a tick every 100 ms.
     */
    private void startTimer(){

        if(recordTimer!=null){
            recordTimer.cancel();
        }

        recordTimer = new RecordCountdownTimer(this, updateMaxDuration(), 100);

        recordTimer.start();
    }

    /**
     * True in event (template) mode. Most touch paths branch on this.
     */
    private boolean hasEventData() {
        return CreatorActivity.cameraController.getEventsData() !=null;}


    private void onAttachUi() {
    }

    /**
     * The assignment also returns its value. For example, a maxDuration of 15 seconds gives 15000
     * ms.
     */
    private int updateMaxDuration() {
        return maxDurationMs = CreatorMediaFragment.maxDuration * 1000;
    }

    private int getSegmentCount() {
        return segmentCount;
    }

    /**
     * determine the width and height of the output video frame
     *
     */
    private void computeOutputSize() {
        // Runs only while either stored side is negative, so the first result sticks for the
        // process.
        if ((outputWidth <0)||(outputHeight < 0)) {
            final CamcorderProfile profile = camcorderProfile;
            int recHeight = profile.videoFrameHeight, recWidth = profile.videoFrameWidth;
            final int viewHeight = cameraController.getVideoHeight();
            final int viewWidth = cameraController.getVideoWidth();
            // When the profile width differs from the view width, both sides come from the view,
            // so the output follows the preview size.
            if (recWidth != viewWidth) {
                recWidth=viewWidth;
                recHeight=viewHeight;
            }

            int recBitrate = VideoEncoder.defaultBitrate;

            EventsDataDTO eventData = CreatorActivity.cameraController.getEventsData();

            if(eventData!=null) {
                //check filter
                if (eventData.isFilterApplied() && eventData.getFilterType() != 5) {
                    if (eventData.getFilterType() == 1) {
                        recBitrate = VideoEncoder.filterBitrate;
                    }
                }
            }


            // Both sides are divided by AppUtils.scaleFactor and truncated to int before the
            // even-size search.
            int adjustedWidth = (int) (recWidth / AppUtils.scaleFactor), adjustedHeight = (int) (recHeight / AppUtils.scaleFactor);

            // grow the size until both sides are even and the aspect ratio is kept
            boolean specialSize = adjustedWidth%2==0&&adjustedHeight%2==0;
            int target = adjustedWidth;
            int targetHeight = adjustedHeight;
            float targetHeightRatio = 0;
            // If both sides are even the loop is skipped. Otherwise k = 1, 2, … is added to the
            // width. For each even width, k/width*height is taken to one decimal, and a whole
            // result is added to the height; the loop stops once that height is even. For example,
            // 540x961 only matches at k=540 (540/540*961 = 961.0), which gives 1080x1922. The loop
            // ends after 751 steps even without a match.
            while(!specialSize && targetHeightRatio<=750){
                targetHeightRatio = targetHeightRatio + 1;

                target = (int) targetHeightRatio + adjustedWidth;

                if (target % 2 == 0) {
                    // The float's string form is cut to one decimal place. A result such as 3.559
                    // becomes 3.5, which fails the whole-number test below.
                    String resultStr = "" + targetHeightRatio / adjustedWidth * adjustedHeight;
                    String[] split = resultStr.split("\\.");
                    String salvation = split[1];
                    split[1] = salvation
                            .substring(0, salvation.length() >= 1 ? 1
                                    : salvation.length());

                    float finalRes = Float.parseFloat(split[0] + "." + split[1]);

                    if(finalRes%1==0){
                        targetHeight = adjustedHeight + (int) finalRes;
                        specialSize = targetHeight%2==0;
                    }
                    else{
                        specialSize=false;
                    }
                }
                else {
                    specialSize=false;
                }

                AppLog.verbose("PROD_TESTING_VIDEO", "width = "+target+" height = "+targetHeight);

            }

            // The sizes are stored in the static fields, so later captures skip the search.
            outputWidth = target;
            outputHeight = targetHeight;

        }
    }

    /**
     * The record button's listener, set in bindViews and attachTouchListener. Down and other
     * non-move events always reach touchHandler, and moves reach it only as an idle swipe. Then
     * one of three modes acts: a consuming touch handler (tap on up), event data (template type 2
     * on down), or hold-to-record (down starts or resumes, up pauses).
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        float startX = 0;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int action = motionEvent.getAction(); // Clear the pointer and flag bits
            action = action & MotionEvent.ACTION_MASK;

            if(action == MotionEvent.ACTION_DOWN){
                CaptureState.gestureConsumed =false;
                CaptureState.dragDistance = 0;
                startX = motionEvent.getRawX();

                touchHandler.onTouchEvent(motionEvent);
            }
            else if(action == MotionEvent.ACTION_MOVE){
                CaptureState.dragDistance = (motionEvent.getRawX() - (startX));

                CaptureState.dragDistance = CaptureState.dragDistance<0 ? CaptureState.dragDistance*-1:CaptureState.dragDistance;

                if(CaptureState.dragDistance > 5 && !isRecording() && !isPaused()) {
                    touchHandler.onTouchEvent(motionEvent);
                }
            }
            else{
                touchHandler.onTouchEvent(motionEvent);
            }

            // In this mode only an ACTION_UP with under 5 px of drag acts, and the listener
            // returns false before the other modes.
            if (touchHandler.consumesTouch()) {
                if (action == MotionEvent.ACTION_UP && CaptureState.dragDistance < 5) {
                    if (isRecording()) {

                        if (maxDurationMs > (int) getElapsedMs()) {
                            pauseRecording();
                        } else {
                            CreatorActivity.cameraController.loadEvents().setProgressValue(maxDurationMs);
                            finishOnUi(false);
                        }
                        // onPrimary follows a pause or end; onSecondary below follows a resume or
                        // fresh start.
                        stateListener.onPrimary();

                    } else {
                        if (isPaused()) {
                            startNextSegment();
                        } else {
                            restartRecording();
                        }
                        stateListener.onSecondary();
                    }
                }

                return false;
            }

            if (hasEventData()) {

                EventsDataDTO eventData = CreatorActivity.cameraController.getEventsData();

                // Only template type 2 reacts, and only on ACTION_DOWN; other actions fall through
                // to the return below.
                if (eventData.getTemplateType() == 2 && action == MotionEvent.ACTION_DOWN) {
                    if (isRecording()) {

                        if (maxDurationMs > (int) getElapsedMs()) {
                            pauseRecording();
                        } else {
                            stopRequested = true;
                            CreatorActivity.cameraController.loadEvents().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    CreatorActivity.cameraController.loadEvents().setProgressValue(maxDurationMs);
                                    finishOnUi(false);
                                }
                            });

                        }

                        // The listener call is skipped only when the widget list is non-null and
                        // contains both "zty" and "mxz". Otherwise onPrimary is sent as usual.
                        if(eventData.getMultipleWidgets()==null || (!eventData.getMultipleWidgets().contains("zty") || !eventData.getMultipleWidgets().contains("mxz"))) {
                            stateListener.onPrimary();
                        }

                    } else if (isPaused()) {
                        if(eventData.getMultipleWidgets()==null || (!eventData.getMultipleWidgets().contains("zty") || !eventData.getMultipleWidgets().contains("mxz"))) {
                            stateListener.onSecondary();
                        }
                        startNextSegment();
                    } else {
                        new Handler().postDelayed(() -> {
                            if (CaptureState.dragDistance < 5 && !CaptureState.gestureConsumed) {
                                if(eventData.getMultipleWidgets()==null || (!eventData.getMultipleWidgets().contains("zty") || !eventData.getMultipleWidgets().contains("mxz"))) {
                                    stateListener.onSecondary();
                                }
                                CreatorActivity.cameraController.loadEvents().hideGallery();
                                startRecordingSession();
                                startRecordingCountdown();
                                notifyRecordingState(1);
                            }
                        }, 500);
                    }

                    if (pendingStop) {
                        //if a stop happened first
                        pendingStop = false;
                    }
                }

                // Event mode always returns here, so the hold-to-record path below runs only
                // without event data.
                return false;
            }


            // Hold-to-record: lifting the finger always pauses. A pause with no active segment
            // still shows the controls and sets the recording state on the activity.
            if (action != MotionEvent.ACTION_DOWN) {
                if (action == MotionEvent.ACTION_UP) {
                    stateListener.onPrimary();
                    pauseRecording();
                }
            } else {
                // A down during a pause resumes at once with a new segment; a down while idle
                // starts through the delayed path.
                if (isPaused()) {

                    stateListener.onSecondary();
                    startNextSegment();
                } else if (!isRecording()) {
                    // The start is delayed 450 ms with the same drag check. The countdown itself
                    // is posted on handler, so pauseRecording's removeCallbacksAndMessages can
                    // still drop it.
                    new Handler().postDelayed(() -> {
                        if (CaptureState.dragDistance < 5 && !CaptureState.gestureConsumed) {
                            startRecordingSession();
                            stateListener.onSecondary();
                            handler.postDelayed(resumeRunnable, 50);
                        }
                    }, 450);
                }

                if (pendingStop) {

                    //if a stop happened first
                    pendingStop = false;
                }
            }

            // Returning false leaves the event unconsumed by this listener, so the button's own
            // touch handling still runs.
            return false;

        }
    };

    /**
     * Bound once at field creation. pauseRecording removes it from handler by this reference, so
     * it must stay the same object.
     */
    Runnable resumeRunnable = CameraRecordFragment.this::startRecordingCountdown;
    /**
     * Returns an empty RelativeLayout. The real controls live in the activity's layout and are
     * found in bindViews.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new RelativeLayout(getActivity());
    }

    /**
     * The countdown length is set to 4000 ms before showCountdown. When not paused, a new session
     * is started first, which resets the timer, segment count and elapsed time. The first runnable
     * disables the action button and hides the recording controls. The second resumes with a new
     * segment when paused, or else starts a fresh take through startRecordingCountdown.
     */
    private void restartRecording() {

        final CreatorActivity activity = CreatorActivity.cameraController.loadEvents();
        CreatorActivity.countdownMillis = 4000;
        if (!isPaused()) {
            activity.hideGallery();
            startRecordingSession();
        }
        activity.showCountdown(new Runnable() {
            @Override
            public void run() {
                activity.setActionButtonEnabled(false);
                activity.setBackButtonVisible(false);
                CreatorActivity.cameraController.loadEvents().hideStatusText();
                CreatorActivity.cameraController.setControlsVisible(false);
                CreatorActivity.cameraController.loadEvents().setRecordingState(false, false);
                setClearButtonVisible(false);
                hideStartTimer(false);
                setCancelVisible(false);
                setBlurFilterVisible(false);
                setTemplatesVisible(false);
                setGalleryVisible(false);
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (isPaused()) {
                    activity.setActionButtonEnabled(true);
                    setCancelVisible(true);
                    startNextSegment();
                } else {
                    startRecordingCountdown();
                }
            }
        });
    }

    /**
     * The count is raised before the recorder is built, so it becomes the new segment's file index
     * (1 for the first). A video and an audio encoder are attached, the recorder is prepared and
     * started, and the output path is appended to host.fileList, whose order is the join order.
     * Returns false when there is no camera view, or when an IOException is thrown before the path
     * is read.
     */
    private boolean startSegmentCapture() {
        final CameraGLView glView = cameraController.host.cameraView;
        String path = null;
        if (glView != null) {

            try {
                setSegmentCount(getSegmentCount() + 1);

                segmentRecorder = new SegmentRecorder(recordView.getContext(),
                        CreatorMediaFragment.fileName, "rc_seg", ".mp4", getSegmentCount());

                int recHeight = camcorderProfile.videoFrameHeight, recWidth = camcorderProfile.videoFrameWidth;
                int viewHeight = cameraController.getVideoHeight();
                int viewWidth = cameraController.getVideoWidth();

                // Filter type 1 records at VideoEncoder.filterBitrate and every other case at
                // defaultBitrate. Type 5 is treated as no filter here, as in processFilteredVideo.
                int recBitrate = VideoEncoder.defaultBitrate;
                EventsDataDTO eventData = CreatorActivity.cameraController.getEventsData();

                if (eventData != null) {
                    //check filter
                    if (eventData.isFilterApplied() && eventData.getFilterType() !=5){
                        if(eventData.getFilterType()==1){
                            recBitrate = VideoEncoder.filterBitrate;
                        }
                    }
                }

                computeOutputSize();
                // The encoders get segmentRecorder and encoderListener. No reference to them is
                // kept here; their state comes back through encoderListener's onPrepared and
                // onStopped.
                new VideoEncoder(segmentRecorder, encoderListener, outputHeight, outputWidth, AppUtils.maxWordCount, recBitrate);
                // The profile's audio sample rate and bit rate are both divided by
                // AppUtils.columnCount.
                new AudioEncoder(segmentRecorder, encoderListener, camcorderProfile.audioSampleRate / AppUtils.columnCount, camcorderProfile.audioBitRate / AppUtils.columnCount);

                path = segmentRecorder.getOutputPath();
                segmentRecorder.prepare();
                segmentRecorder.startRecording();
                cameraController.host.fileList.add(path);
            }
            catch (final IOException e) {
                AppLog.debugWithThrowable(TAG, "startCapture:", e);
            }
        }
        return path != null;

    }


    /**
     * The elapsed time of the current take in ms, written by RecordCountdownTimer's onTick and
     * onProgress.
     */
    public long getElapsedMs() {
        return elapsedMs;
    }

    /**
     * Must run before the first capture of a take. It loads the profile if needed, sets the bar's
     * maximum to maxDurationMs and clears the timer, the segment count and the elapsed time.
     */
    public void startRecordingSession() {
        if (camcorderProfile == null)
            camcorderProfile = CameraSupport.getProfile(0);

        CreatorActivity.cameraController.loadEvents().hideStatusText();
        updateMaxDuration();
        CreatorActivity.cameraController.loadEvents().setProgressMax(maxDurationMs);
        resetTimer();
    }

    public boolean isRecording() {
        return segmentRecorder != null;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Despite the name, this is the pause step: it pauses music and overlays, closes the open
     * segment and stops the timer. If closing throws a RuntimeException, the last segment is
     * rolled back: the count drops by one, its path is removed and the timer rewinds to that
     * segment's start. It always ends paused, with the clear button shown.
     */
    public void cancelRecording() {
        if (isRecording()) {
            try {
                notifyRecordingState(0);
                finishCaptureSegment();

                if(recordTimer!=null){
                    recordTimer.cancel();
                }

            } catch (final RuntimeException e) {
                e.printStackTrace();
                setSegmentCount(segmentCount - 1);
                ArrayList<String> fileList = cameraController.host.fileList;
                fileList.remove(fileList.size() - 1);
                recordTimer.undoLastSegment();
            }
        }
        setPaused(true);
        setClearButtonVisible(true);
        hideStartTimer(true);
        setBlurFilterVisible(true);
    }


    /**
     * Hides the controls first. With stopRequested set, no segment is captured and the state is
     * left as is. If the capture fails, the method returns with the controls hidden and the paused
     * flag unchanged. On success the music resumes, the timer continues from its last tick and
     * paused is cleared.
     */
    public void startNextSegment() {
        CreatorActivity.cameraController.loadEvents().hideStatusText();
        CreatorActivity.cameraController.setControlsVisible(false);
        CreatorActivity.cameraController.loadEvents().setRecordingState(false, false);
        setClearButtonVisible(false);
        hideStartTimer(false);
        setBlurFilterVisible(false);
        setTemplatesVisible(false);
        setGalleryVisible(false);

        if(!stopRequested) {

            if (!startSegmentCapture()) {
                return;
            }

            notifyRecordingState(1);

            recordTimer.resume();
            setPaused(false);
        }
    }

    /**
     * Shared with RecordCountdownTimer and the next-pause logic; it is 0 after resetTimer.
     */
    private long elapsedMs = 0;

    /**
     * State 0 pauses and state 1 starts every MusicWidget; any other value stops them
     * (finishRecording passes -1). The loader's zoom and the listener's video follow only 0 and 1.
     */
    private void notifyRecordingState(int state) {
        if(PageManager.getWidgets().size() > 0){
            for(int i=0;i<PageManager.getWidgets().size();i++){
                MusicWidget musicWidget = PageManager.getWidgets().get(i);

                switch (state){
                    case 0:{
                        musicWidget.pausePlayer();
                        break;
                    }
                    case 1:{
                        musicWidget.startPlayer();
                        break;
                    }
                    default:{
                        musicWidget.stopPlayer();
                        break;
                    }
                }
            }
        }

        if(PageManager.getLoader() != null){
            if(state==0){
                PageManager.getLoader().zoomOut();
            }
            else if(state == 1){
                PageManager.getLoader().zoomIn();
            }

        }
        if(PageManager.getListener()!=null){
            if(state==0){
                PageManager.getListener().pauseVideo();
            }
            else if(state == 1){
                PageManager.getListener().resumeVideo();
            }
        }
    }


    /**
     * Cancels, but does not replace, the timer, and zeroes the segment count and elapsed time so
     * the next take starts at 00:00.
     */
    private void resetTimer() {
        if(recordTimer!=null){
            recordTimer.cancel();
        }
        setSegmentCount(0);
        setElapsedMs(0);
        durationReached = false;


    }

    /**
     * Set once by RecordCountdownTimer after 1300 ms of a take, which is when the stop button
     * becomes enabled. resetTimer clears it.
     */
    public boolean durationReached = false;
    /**
     * While true, startNextSegment captures nothing. It is set when the length limit is hit or the
     * timer finishes, and every later tick of RecordCountdownTimer past 10 ms clears it.
     */
    public boolean stopRequested = false;

    /**
     * The recorder is read into a local and the field is set to null before anything else can see
     * it, so isRecording turns false as soon as the segment is stopped. The camera preview is
     * stopped too.
     */
    private void finishCaptureSegment() {
        CreatorActivity.cameraController.setControlsVisible(true);
        setClearButtonVisible(false);
        CreatorActivity.cameraController.loadEvents().setRecordingState(false, true);

        final SegmentRecorder capture = segmentRecorder;
        if (capture != null) {
            capture.stopRecording();
            segmentRecorder = null;
            cameraController.host.stopCameraPreview();
        }

    }

    @Override
    public void restoreState(final Bundle state) {
    }


    /**
     * The capture button is handled by the touch listener, not here. The camera switch is ignored
     * while a segment is recording, and the flash toggles at any time.
     */
    @Override
    public void handleClick(final View view) {
        if (view.getId() != R.id.button_capture) {
            if (view.getId() == R.id.button_ChangeCamera) {
                if (!isRecording()) {
                    cameraController.onRecordButtonClick((Button) view);
                }
            } else if(view.getId() == R.id.button_flash){
                cameraController.toggleFlash();
            }
        }
    }

    /**
     * Request 200 is the only code handled. A non-OK result removes the first two recorded paths,
     * and a short list only leads to a printed exception.
     */
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200) {
            if (resultCode != Activity.RESULT_OK) {
                try {
                    WelderexHelper.deleteFile(CreatorActivity.cameraController.loadEvents(), recordedPaths.get(0));
                    WelderexHelper.deleteFile(CreatorActivity.cameraController.loadEvents(), recordedPaths.get(1));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            AppLog.verbose("onactivity result", "" + resultCode);
        }
    }

    /**
     * Views must be bound before the flash icon is set, since setFlashIcon uses the controller's
     * current flash state.
     */
    @Override
    public void onViewReady(final View rootView, final Activity activity) {
        bindViews(rootView);

        onAttachUi();
        recordedPaths = new ArrayList<>();
        recordedPaths.clear();
        Resources resources = activity.getResources();
        cameraController.setFlashIcon(resources, cameraController.isFlashOn());
    }

    public void setStateListener(ActionCallback listener) {
        this.stateListener = listener;
    }


    /**
     * The number of segments in the current take. startSegmentCapture uses it as the file index,
     * and the clear button and the rollback in cancelRecording lower it.
     */
    private int segmentCount = 0;
    /**
     * The "processing" spinner. finishRecording replaces it for a join, processFilteredVideo
     * reuses a non-null one, and the delayed filter task dismisses it and sets it back to null.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Cancelled and purged, if set, in releaseResources and encodeVideo.
     */
    private Timer processTimer = null;

    private void setSegmentCount(int segmentCount) {
        this.segmentCount = segmentCount;
    }


    public void setElapsedMs(long elapsed) {
        this.elapsedMs = elapsed;
    }

    /**
     * The top padding is given in raw pixels. The activity's progress bar is shown at the same
     * time.
     */
    private void resetLayoutPadding() {
        recordView.setPadding(0, 20, 0, 0);

        CreatorActivity.cameraController.loadEvents().showProgressBar();
    }




    /**
     * All of handler's callbacks are cleared before anything else, so a start still waiting from a
     * hold or long press cannot begin after the pause. Controls come back either way, and an open
     * segment is closed through cancelRecording.
     */
    final void pauseRecording() {

        handler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(resumeRunnable);

        CreatorActivity.cameraController.setControlsVisible(true);
        CreatorActivity.cameraController.loadEvents().setRecordingState(false, true);
        if (isRecording())
            cancelRecording();


    }

    /**
     * Drops the timed page elements that start after the recorded length.
     */
    private void removeLateElements() {
        // The division is integer division before widening, so 6999 ms gives 6.0 seconds, and an
        // element that starts at 6.5 s is dropped.
        double recordedSeconds = getElapsedMs() / 1000L;
        ArrayList<BaseElement> elements = PageManager.getLivePages();
        if (elements != null) {
            // Late elements are collected first and removed in a second loop, so the index walk
            // over the list is not disturbed if removePage changes it.
            List<BaseElement> lateElements = new ArrayList<>();
            for (int i = 0; i < elements.size(); i++) {
                BaseElement element = elements.get(i);
                if (element.getStartTime() > recordedSeconds) {
                    lateElements.add(element);
                }
            }
            for (int i = 0; i < lateElements.size(); i++) {
                PageManager.removePage(lateElements.get(i));
            }
        }
    }

    /**
     * Every control comes from the activity's layout, not from view. The cancel button goes to
     * setBusy(true), which asks whether to discard an active take or leaves the screen when idle.
     */
    private void bindViews(View view) {
        final CreatorActivity activity = CreatorActivity.cameraController.loadEvents();
        recordView = CreatorActivity.cameraController.getRecordButton();
        touchHandler = CreatorActivity.cameraController.loadEvents().getRecordTouchHandler();
        cancelButton = activity.findViewById(R.id.cancelRecording);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBusy(true);
            }
        });
        galleryButton = activity.findViewById(R.id.open_gallery);
        startTimerButton = activity.findViewById(R.id.button_start_timer);
        startTimerButton.setOnClickListener(view1 -> restartRecording());
        clearSegmentButton = activity.findViewById(R.id.clear_recording_seg);
        // With more than one segment, the last one is dropped from fileList and the timer rewinds
        // to that segment's start. With one or none, this falls back to the same discard question
        // as cancel.
        clearSegmentButton.setOnClickListener(view1 -> {
            if (getSegmentCount() > 1) {
                setSegmentCount(segmentCount - 1);
                ArrayList<String> fileList = cameraController.host.fileList;
                fileList.remove(fileList.size() - 1);
                recordTimer.undoLastSegment();
            } else {
                setBusy(true);
            }
        });
        stopButton = activity.findViewById(R.id.stopRecording);
        // The stop button starts disabled. Its tag holds the enabled flag that the click listener
        // below reads.
        setRecordEnabled(false);
        stopButton.setOnClickListener(view1 -> {
            // A null tag counts as disabled. Stopping early only shows a toast, and an enabled
            // stop ends the take and starts the join through finishOnUi(true).
            if (stopButton.getTag() != null ? ((Boolean) stopButton.getTag()).booleanValue() : false) {
                finishOnUi(true);
            } else {
                if (toast == null) {
                    toast = Toast.makeText(activity, "Recording is too short to proceed", Toast.LENGTH_SHORT);
                }
                if (!toast.getView().isShown()) {
                    toast.show();
                }
            }
        });
        recordView.setOnTouchListener(touchListener);
        onAttachUi();
        changeCameraButton = (Button) activity.findViewById(R.id.button_ChangeCamera);
        changeCameraButton.setOnClickListener(this);
        // The button is hidden when the controller reports no next pause.
        Button nextPauseButton = (Button) activity.findViewById(R.id.seek_next_pause);
        nextPauseButton.setVisibility(!CreatorActivity.cameraController.hasNextPause() ? View.GONE : View.VISIBLE);
        nextPauseButton.setOnClickListener(view1 -> {
            // A set pendingStop means a jump already happened, so the activity handles the click.
            // Otherwise the take pauses, and the player position is turned into overlay units by
            // multiplying by 0.025 (4000 ms gives 100). The first overlay is searched from
            // position+5.
            if (pendingStop) {
                activity.onNextPauseClicked();
            } else {
                recordView.callOnClick();
                pauseRecording();
                VideoRecorderController controller = this.cameraController;
                int position = (int) (controller.getPlayer().getCurrentPosition() * 0.025);
                PlayerOverlays overlays = controller.getOverlay();
                int searchFrom = position + 5;
                overlays.stopAtFirstOverlay(searchFrom, maxDurationMs);
                int nextPause = controller.getOverlay().getCurrentPositionValue();
                // A next pause within 5 units on either side of the position ends the take through
                // CreatorRefreshTask instead of jumping.
                if (nextPause < searchFrom) {
                    position -= 5;
                    // the next pause is right here, so the recording ends
                    if (nextPause > position) {
                        pauseRecording();
                        stopRequested = true;
                        CreatorActivity.cameraController.loadEvents().runOnUiThread(new CreatorRefreshTask(this, activity));
                        return;
                    }
                }
                // Otherwise the player jumps 2 units before the next pause. For example, with 178
                // after the subtraction, 178/0.025 gives 7120 ms; with a 15000 ms limit the timer
                // resumes with 7880 ms left. A new segment starts and pendingStop marks the jump.
                nextPause -= 2;
                double seekPosition = nextPause / 0.025;
                controller.getPlayer().seekTo((long) seekPosition);
                recordTimer.setRemaining((long) (maxDurationMs - seekPosition));
                recordView.callOnClick();
                startNextSegment();
                pendingStop = true;
            }
        });
        ((Button) activity.findViewById(R.id.button_ChangeCamera)).setOnClickListener(this);
        flashButton = (Button) activity.findViewById(R.id.button_flash);
        flashButton.setOnClickListener(this);
    }

    /**
     * When idle, only the recorder is closed. Otherwise the timer and paused flag are reset, the
     * layout goes back to the gallery view, swiping is unlocked, the cancel and stop buttons are
     * hidden and the bar returns to 0. With release set, the recording flag is cleared and any
     * open segment is closed.
     */
    private void exitRecordMode(boolean release) {
        if (!isRecording() && !isPaused()) {
            cameraController.closeRecorder();
        } else if (exitAllowed) {
            timeDisplay.setVisibility(View.GONE);
            resetTimer();
            setPaused(false);
            setRecordingLayout(isRecording());
            cameraController.getViewPager().setSwipeLocked(false);
            setCancelVisible(false);
            cameraController.setRecordingMode(false);
            CreatorActivity.cameraController.loadEvents().setProgressValue(0);
            if (release) {
                CreatorActivity.cameraController.setHasRecording(false);
                finishCaptureSegment();
            }
        }
    }

    /**
     * Recording hides the gallery. Leaving it shows the gallery and sets the flash button's
     * loading state from isFrontCamera().
     */
    private void setRecordingLayout(boolean recording) {
        if (recording) {
            // The padding step also shows the activity's progress bar.
            resetLayoutPadding();
            CreatorActivity.cameraController.loadEvents().hideGallery();
        } else {
            onAttachUi();
            CreatorActivity.cameraController.loadEvents().showGallery();
            VideoRecorderController controller = this.cameraController;
            if (controller != null) {
                setLoading(controller.isFrontCamera());
            }
        }
    }

    private void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * bindViews must have run first, because the button is used without a null check.
     */
    private void setClearButtonVisible(boolean visible) {
        clearSegmentButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * cancelButton and stopButton are bound together in bindViews, so one null check covers both.
     */
    private void setCancelVisible(boolean visible) {
        if (stopButton != null) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            cancelButton.setVisibility(visibility);
            stopButton.setVisibility(visibility);
        }
    }

    /**
     * The work is posted to the UI thread, where any open segment is closed and paused is cleared.
     * Only finish=true goes on to finishRecording here. With false, finishRecording is left to
     * encoderListener, which runs it once both tracks report stopped while the fragment is neither
     * recording nor paused.
     */
    final void finishOnUi(boolean finish) {
        CreatorActivity.cameraController.loadEvents().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRecording()) {
                    finishCaptureSegment();
                }
                setPaused(false);
                if (finish) {
                    finishRecording();
                }
            }
        });
    }

    /**
     * Stops the music (state -1), restores the idle UI, cancels the timer and drops page elements
     * that start after the recorded length. After 1000 ms, several segment files are joined into
     * TEMP/<fileName>/rc_seg_final.mp4 behind a spinner, and a single file goes straight to
     * processFilteredVideo. fileList must hold at least one path by then.
     */
    private void finishRecording() {
        notifyRecordingState(-1);
        cameraController.setRecordingMode(false);
        CreatorActivity.cameraController.loadEvents().setBackButtonVisible(true);
        setCancelVisible(false);
        CreatorActivity.cameraController.loadEvents().onRecordingStopped();
        setRecordingLayout(isRecording());
        timeDisplay.setVisibility(View.GONE);
        CreatorActivity.cameraController.loadEvents().setProgressVisible(false);
        CreatorActivity.cameraController.loadEvents().setProgressValue(0);
        CreatorActivity.cameraController.loadEvents().restoreControls();
        CreatorActivity.cameraController.isInPreview();
        CreatorActivity.cameraController.refreshGalleryGif();
        CreatorActivity.cameraController.hideProgressBar();
        setClearButtonVisible(false);
        hideStartTimer(false);
        setBlurFilterVisible(false);
        setTemplatesVisible(false);
        setGalleryVisible(false);
        recordTimer.cancel();
        removeLateElements();
        new Handler().postDelayed(() -> {
            ArrayList<String> fileList = cameraController.host.fileList;
            if (fileList.size() > 1) {
                // The paths are copied into an array in recording order, which is the order
                // AppendTrack joins them.
                String[] paths = new String[fileList.size()];
                for (int i = 0; i < fileList.size(); i++) {
                    paths[i] = fileList.get(i);
                }
                // A spinner still showing is dismissed first, so two dialogs are never stacked.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = new ProgressDialog(CreatorActivity.cameraController.loadEvents(), R.style.MyProgressDialog);
                progressDialog.setIndeterminate(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(CreatorActivity.cameraController.loadEvents().getResources().getString(R.string.processing_video));
                progressDialog.show();
                String destPath = WelderexHelper.getOutputFile(CreatorActivity.cameraController.loadEvents(),
                        "TEMP/" + CreatorMediaFragment.fileName, "rc_seg_final.mp4").getAbsolutePath();
                concatVideos(paths, destPath, new OwnerMessageCallback(this, fileList, destPath));
            } else {
                processFilteredVideo(fileList.get(0));
            }
        }, 1000);
    }

    /**
     * Discarding skips the join and the filter entirely.
     */
    private void discardAndExit() {
        CreatorActivity.cameraController.loadEvents().setBackButtonVisible(true);
        CreatorActivity.cameraController.isInPreview();
        exitRecordMode(true);
        CreatorActivity.cameraController.setEditing(false);
    }

    /**
     * Tracks each encoder through the start and stop of a segment, and ends the take when both
     * tracks have stopped after the last segment.
     */
    private final MediaTrack.Listener encoderListener = new MediaTrack.Listener() {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onStopped(MediaTrack encoder) {
            // When the video encoder stops, it is detached from the camera view before the flag is
            // set.
            if (encoder instanceof VideoEncoder) {
                CameraGLView glView = cameraController.host.cameraView;
                if (glView != null) {
                    glView.setVideoEncoder(null);
                }
                videoStopped = true;
            } else {
                audioStopped = true;
            }
            // both tracks are done and no new segment was started
            if (audioStopped && videoStopped && !isRecording() && !isPaused()) {
                // Posted with runOnUiThread because finishRecording changes views.
                CreatorActivity.cameraController.loadEvents().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishRecording();
                    }
                });
            }
        }

        @Override
        public void onPrepared(MediaTrack encoder) {
            // When the video encoder is prepared, it is handed to the camera view; the audio one
            // only clears its flag.
            if (encoder instanceof VideoEncoder) {
                videoStopped = false;
                CameraGLView glView = cameraController.host.cameraView;
                if (glView != null) {
                    glView.setVideoEncoder((VideoEncoder) encoder);
                }
            } else {
                audioStopped = false;
            }
        }
    };


    /**
     * Wraps a CountDownTimer, which cannot pause. cancel keeps lastTickMs, and resume builds a new
     * CountDownTimer from it. initTimeList stacks the remaining time at the start of each run, so
     * undoLastSegment can rewind one segment. totalTime stays fixed, and elapsed is always
     * totalTime minus the remaining time.
     */
    abstract class ProgressCountdownTimer{
        /**
         * Inside the anonymous CountDownTimer, an unqualified onTick or onFinish call would
         * resolve to the CountDownTimer's own method, so this field is used to reach the abstract
         * ones.
         */
        ProgressCountdownTimer self;
        long tickInterval;
        /**
         * Remaining ms at the last tick. resume starts from it, and setRemaining and
         * undoLastSegment overwrite it. It is 0 until the first tick.
         */
        private long lastTickMs;
        long initTime ;
        private CountDownTimer countDownTimer;
        long elapsedMs = 0;
        long totalTime = 0;
        ArrayList<Long> initTimeList = new ArrayList<>();

        /**
         * scheduleTimer runs before totalTime is assigned. That works because totalTime is only
         * read inside onTick, after start.
         */
        public ProgressCountdownTimer(long totalTime, long tickInterval) {
            scheduleTimer(totalTime, tickInterval);
            this.self = this;
            this.tickInterval = tickInterval;


            this.totalTime = totalTime;

        }

        /**
         * Each call records the remaining time it starts from. For example, a 15000 ms take paused
         * at 9000 ms left, then resumed, leaves the list as [15000, 9000].
         */
        private void scheduleTimer(long millisInFuture, long countDownInterval){
            this.initTime = millisInFuture;
            this.initTimeList.add(initTime);
            AppLog.verbose("CUST_TIMER", "initTimeList.size() = " + initTimeList.size() + ", current initTime : " + initTime);

            countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    lastTickMs = millisUntilFinished;

                    elapsedMs = totalTime - millisUntilFinished;
                    // Example: totalTime 15000 with 9000 ms left gives elapsed 6000, which is also
                    // the progress value, as the bar max is in milliseconds.
                    float progress = elapsedMs;

                    // The stop button is enabled after 2000 ms here; RecordCountdownTimer already
                    // enables it after 1300 ms.
                    if(elapsedMs>2000){
                        setRecordEnabled(true);
                    }

                    // CountDownTimer may skip the last tick before onFinish, so with under 300 ms
                    // left the bar is forced full.
                    if(millisUntilFinished<300){
                        progress = maxDurationMs;
                    }


                    CreatorActivity.cameraController.loadEvents().setProgressValue((int)progress);
                    self.onTick(elapsedMs);
                }

                @Override
                public void onFinish() {
                    // The bar is set to the limit rather than from the last tick, so it ends full.
                    CreatorActivity.cameraController.loadEvents().setProgressValue(maxDurationMs);
                    self.onFinish();
                }
            };
        }




        /**
         * After an undo, initTime is the remaining time at the start of the removed segment. With
         * the list [15000, 9000], the undo pops 9000, so elapsed is 15000 - 9000 = 6000 and
         * onProgress moves the overlays there.
         */
        private void updateTime(){
            long elapsedMillis = totalTime - initTime;
            CreatorActivity.cameraController.loadEvents().setProgressValue((int)elapsedMillis);
            onProgress(elapsedMillis);

        }

        /**
         * lastTickMs is left alone, so a later resume continues from the last tick.
         */
        public void cancel(){
            countDownTimer.cancel();
        }

        public abstract void onTick(long milliseconds);

        public abstract void onFinish();

        public abstract void onProgress(long progressMillis);


        /**
         * Takes effect only at the next resume. The next-pause button uses it after seeking the
         * player.
         */
        public void setRemaining(long remaining){
            lastTickMs = remaining;
        }

        /**
         * Pops the start of the last run, sets both initTime and lastTickMs to it and reports the
         * rewound progress. The next resume then records the same value again.
         */
        public void undoLastSegment(){
            countDownTimer.cancel();
            initTime = initTimeList.get(initTimeList.size()-1);
            lastTickMs = initTime;
            initTimeList.remove(initTimeList.size()-1);
            updateTime();

        }

        public void resume() {
            scheduleTimer(lastTickMs, tickInterval);
            countDownTimer.start();
        }

        /**
         * Used only for the first run of a take; later runs go through resume.
         */
        public void start() {
            countDownTimer.start();
        }
    }

    public void setTemplatesVisible(boolean visible) {
    }

    public void setBlurFilterVisible(boolean visible) {
    }

    /**
     * bindViews must have run first, as the gallery button is used without a check.
     */
    public void setGalleryVisible(boolean shown) {
        galleryButton.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the process timer is released here.
     */
    @Override
    public void releaseResources() {

        if(processTimer != null){
            processTimer.purge();
            processTimer.cancel();
        }
    }

    /**
     * Only a running, unpaused take is torn down when work pauses; a paused take keeps its
     * segments.
     */
    @Override
    public void pauseWork() {
        if(isRecording() && !isPaused()) {

            exitRecordMode(true);
        }
    }

    public void hideStartTimer(boolean hideStartEnabled) {
        AppLog.verbose("jordan_showhide",""+hideStartEnabled);
        startTimerButton.setVisibility(View.GONE);
    }

    /**
     * The output path replaces ".mp4" with "12.mp4" in the source, so rc_seg_final.mp4 becomes
     * rc_seg_final12.mp4. Type 0 lays the recording over a background, 1 changes motion speed, 2
     * keys a background into a corner and 4 keys an overlay over the recording.
     */
    private void applyFilter(String srcFile, int filterType, EventsDataDTO eventData){
        showProgress();

        String destFile = srcFile.replace(".mp4","12.mp4");
        if(filterType==0)
            applyBackgroundOverlay(srcFile, destFile);
        else if(filterType==1)
            applyMotionSpeed(srcFile,destFile);
        else if(filterType==2)
            applyChromaKey(srcFile,destFile);

        else if(filterType==4) {
            // The key is ffmpeg colorkey's color:similarity:blend. Extra info replaces the default
            // only when it has both "colorkey" and "uck".
            applyChromaOverlay(srcFile, destFile,
                    eventData.getExtraInfo() != null && eventData.getExtraInfo().has("colorkey") && eventData.getExtraInfo().has("uck")
                            ? eventData.getExtraInfo().get("colorkey").getAsString() : "0x00FF00:0.64:0.01");
        }

    }

    /**
     * setBusy pauses the session before showing this. The positive button (keepText) resumes with a
     * new segment. The negative (recaptureText) exits record mode to record again. The neutral (discardText)
     * discards and replaces this screen with MyPostActivity.
     */
    private void showDiscardDialog(final String confirmText, final String keepText, final String recaptureText, final String discardText) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(CreatorActivity.cameraController.loadEvents(), R.style.MyThemeDialog);
        // Cancelling, by back or an outside touch, just closes the dialog and leaves the take
        // paused.
        dlgAlert.setMessage(confirmText).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface paramDialogInterface) {
                paramDialogInterface.cancel();


            }
        }).setPositiveButton(keepText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int btn) {
                // Keeping the take resumes with a new segment only in event mode; otherwise the
                // dialog just closes.
                if (hasEventData())
                    startNextSegment();
                d.cancel();
            }
        }).setNegativeButton(recaptureText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int btn) {
                CreatorActivity.cameraController.loadEvents().setBackButtonVisible(true);
                CreatorActivity.cameraController.isInPreview();
                exitRecordMode(true);
                CreatorActivity.cameraController.setEditing(false);
                // Recapture discards the segments and returns to the idle preview, ready for a new
                // take.
                stateListener.onPrimary();
            }
        }).setNeutralButton(discardText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int btn) {
                CreatorActivity.cameraController.loadEvents().setModeState(false, R.string.discarding);
                discardAndExit();
                d.cancel();

                // Discarding opens MyPostActivity and finishes the current activity.
                Intent intent = new Intent(CreatorActivity.cameraController.loadEvents(),
                        MyPostActivity.class);
                CreatorActivity.cameraController.loadEvents().startActivity(intent);
                CreatorActivity.cameraController.loadEvents().finish();
            }
        });
        final AlertDialog alert = dlgAlert.create();
        alert.show();
    }

    /**
     * Runs on the AsyncTask thread pool. Files that MovieCreator cannot read are left null and
     * skipped. Tracks are sorted by their MP4 handler type, "soun" or "vide", and each kind is
     * joined in segment order with AppendTrack. The result is written to destPath, and the channel
     * is closed in a finally block.
     */
    private void concatVideos(String[] videoPath, String destPath, final Handler.Callback callback){

        new AsyncTask<String, Integer, Void>() {
            @Override
            protected Void doInBackground(String... strings) {
                try {
                    Movie[] m = new Movie[strings.length];
                    for (int i=0;i<strings.length;i++) {
                        try{
                            m[i] = MovieCreator.build(strings[i]);
                        }
                        catch (Exception e){

                        }
                    }
                    LinkedList<Track> videoTracks = new LinkedList<Track>();
                    LinkedList<Track> audioTracks = new LinkedList<Track>();

                    for (Movie m1 : m) {
                        if(m1!=null) {
                            for (Track t : m1.getTracks()) {
                                if (t.getHandler().equals("soun")) {
                                    audioTracks.add(t);
                                }
                                if (t.getHandler().equals("vide")) {
                                    videoTracks.add(t);
                                }
                            }
                        }
                    }

                    Movie result = new Movie();

                    // The audio track is added before the video track, and a kind with no tracks
                    // is left out.
                    if (audioTracks.size() > 0) {
                        result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
                    }
                    if (videoTracks.size() > 0) {
                        result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
                    }

                    BasicContainer out = (BasicContainer) new DefaultMp4Builder().build(result);

                    FileChannel fc = new RandomAccessFile(destPath, "rw").getChannel();
                    try {
                        out.writeContainer(fc);
                    } finally {
                        fc.close();
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The callback gets an empty Message on the UI thread, whether or not the join
                // succeeded.
                callback.handleMessage(new Message());

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,videoPath);
    }
    /**
     * Width and height are passed to fitSize swapped. The fill flag is true when the video and the
     * screen have the same orientation (portrait with portrait, or landscape with landscape) and
     * false when they differ.
     */
    private int[] fitToOrientation(int videoWidth,int videoHeight,int currentWidth,int currentHeight){
        boolean videoISPortrait = (videoWidth<videoHeight);
        Resources res = CreatorActivity.cameraController.loadEvents().getResources();

        int finalWidth = 0;
        int finalHeight = 0;

        if(videoISPortrait){
            if(res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                int a[] = fitSize(videoHeight,videoWidth,currentHeight,currentWidth,true);
                finalWidth = a[0];
                finalHeight = a[1];

            }
            else{
                //handle for landscape orientation
                int a[] = fitSize(videoHeight,videoWidth,currentHeight,currentWidth,false);
                finalWidth = a[0];
                finalHeight = a[1];
            }
        }
        else{
            if(res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                //handle landscape video for portrait mode
                int a[] = fitSize(videoHeight,videoWidth,currentHeight,currentWidth,false);
                finalWidth = a[0];
                finalHeight = a[1];
            }
            else{
                //handle for landscape mode
                int a[] = fitSize(videoHeight,videoWidth,currentHeight,currentWidth,true);
                finalWidth = a[0];
                finalHeight = a[1];
            }
        }

        return new int[]{finalWidth, finalHeight};
    }
    /**
     * Returns the video size unchanged when it already matches the target. Otherwise it returns
     * what the helper's computeFillDimensions gives for the fill flag.
     */
    private int[] fitSize(int videoWidth,int videoHeight,int currentWidth,int currentHeight, boolean videoIsFill){
        int flagWidth = videoWidth;
        int flagHeight = videoHeight;

        if(videoWidth!=currentWidth || videoHeight!=currentHeight) {
            int a[] = WelderexHelper.computeFillDimensions(videoWidth,videoHeight,currentWidth, currentHeight, videoIsFill);

            if(videoWidth!= a[0] || videoHeight!=a[1]){
                flagWidth=a[0];
                flagHeight=a[1];
            }
        }
        return new int[]{flagWidth, flagHeight};
    }

    private void runFfmpeg(String[] command, final String srcFile, final String destFile, final float videoDuration){

        // Runs the command with ffmpegRunner. In the callback, onProgress drives the progress
        // circle, onSuccess starts the copy back over srcFile, and onFailure goes on with the
        // unfiltered srcFile. Start errors are only logged.
        try {
            // No environment is passed. On failure, onRecordFinished goes on with the unfiltered
            // source and the progress overlay is hidden.
            ffmpegRunner.execute(command, null, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(final String message) {
                    moveFileAsync(srcFile,destFile);
                }

                @Override
                public void onProgress(final String message) {

                    // Each output line is handed to animateProgress with the expected output
                    // length in seconds.
                    animateProgress(message,videoDuration);

                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onFailure(final String message) {

                    AppLog.verbose("SLOWMO", "onFailure: " + message);
                    cameraController.onRecordFinished();
                    hideProgress();

                }
            });
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static with a WeakReference so a running copy does not keep the fragment alive; the work
     * stops if the fragment is gone. inputPath holds the original file and outputPath the ffmpeg
     * output.
     */
    private static class FileMoveTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<CameraRecordFragment> fragmentRef;
        private String inputPath;
        private String outputPath;

        FileMoveTask(CameraRecordFragment fragment, String srcFile, String destFile) {
            fragmentRef = new WeakReference<>(fragment);
            inputPath = srcFile;
            outputPath = destFile;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A fragment that has been collected makes both steps return at once.
            CameraRecordFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            // The original is moved aside, then the output is copied to its path, so later steps
            // keep using the same file name. If the copy fails, the original is put back.
            File kept = new File(inputPath + ".orig");
            // Renaming frees the input path for the copy while the original is kept as a fallback.
            new File(inputPath).renameTo(kept);

            File f = new File(outputPath);
            File f1 = new File(inputPath);
            try {
                WelderexHelper.copyFileChannel(f,f1);
                // The original is deleted only after the copy finished without throwing.
                kept.delete();
            } catch (Exception e) {
                // If the copy throws and the original still exists, the partial file is removed
                // and the original is renamed back.
                if (kept.exists()) {
                    f1.delete();
                    kept.renameTo(f1);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            CameraRecordFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // The overlay shows 100% before it is hidden, so the last frame the user sees is full.
            if (fragment.progressParent != null) {
                ((TextView)fragment.progressParent.findViewById(R.id.percentView)).setText("100%");
                ((CircleProgressbar)fragment.progressParent.findViewById(R.id.ccmVideoProgress)).setProgress(10000);
            }

            // onRecordFinished runs whether the filtered copy or the restored original sits at the
            // input path.
            fragment.cameraController.onRecordFinished();
            fragment.hideProgress();
        }
    }






    /**
     * animate the progressbar
     */
    private void animateProgress(final String output, final float videoDuration) {
        // parseEncodingProgress's result is treated as a percent. Only values from 1 to 100 start
        // an animation, and only when no animation is running and the overlay exists. The counter
        // rises by 10 every 10 ms and stops at progressBar*100, so 40 stops at 4000 after about 4
        // s.
        final int progressBar;

        progressBar = WelderexHelper.parseEncodingProgress(output,videoDuration);
        if(progressBar > 0 && progressBar <=100 && progressParent!=null && progressTimer1==null) {

            progressTimer1 = new CountDownTimer(10000, 10) {

                public void onTick(long millisUntilFinished) {
                    CameraRecordFragment.progressCounter += 10;

                    new Handler().post(() -> {

                        CircleProgressbar circle = progressParent.findViewById(R.id.ccmVideoProgress);
                        // The text is the counter over 100, so 4000 shows "40.0%".
                        circle.setProgress(CameraRecordFragment.progressCounter);

                        ((TextView) progressParent.findViewById(R.id.percentView)).setText((CameraRecordFragment.progressCounter / 100f) + "%");
                    });

                    if(CameraRecordFragment.progressCounter>=(progressBar*100)) {

                        progressTimer1.cancel();
                        progressTimer1 = null;
                    }
                }

                // After 10000 ms the timer ends by itself, which is at most 1000 ticks, or 100%.
                public void onFinish() {
                    progressTimer1.cancel();
                    progressTimer1=null;
                }
            };

            progressTimer1.start();
        }
    }

    /***
     * Moving file to the encoding input path
     * @param inputPath
     * @param sourcePath
     */
    private void moveFileAsync(String inputPath, String sourcePath){
        FileMoveTask fileMoveTask = new FileMoveTask(this, inputPath, sourcePath);
        fileMoveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    /**
     * The tag is the flag that the stop button's click listener reads. Disabled buttons are dimmed
     * to 0.4 alpha.
     */
    public void setRecordEnabled(boolean isRecordEnabled) {
        if(stopButton!=null) {
            stopButton.setTag(isRecordEnabled);
            stopButton.setAlpha(isRecordEnabled ? 1f : 0.4f);
        }
    }

    /**
     * Splits the recording into three parts: the first second as is, the middle from 1 s to one
     * second before the end with its timestamps multiplied by fps, and the last second as is. All
     * three audio parts are muted. With a 10 s source, the 8 s middle lasts 0.96 s at 0.12 and 32
     * s at 4.
     */
    private void applyMotionSpeed(String srcFile, String destFile) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(srcFile);
        String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration metadata is in milliseconds; it is converted to seconds.
        float duration = Float.parseFloat(videoDuration);
        duration = duration / 1000;
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String command[] = null;

        double motionSpeed = CreatorActivity.cameraController.getEventsData().getMotion_speed();

        float secondPhase;
        float finalDuration;

        String fps, bf;

        String bfparam = "";

        // Exact double comparisons: only 0.25 and 2 choose the special branches.
        if (motionSpeed == 0.25){
            secondPhase = duration - 1;

            finalDuration = duration / 4;
            fps = "0.12";
            bf = ",atempo=2,atempo=2,atempo=2";

            bfparam = ",";
        }
        else if(motionSpeed == 2){
            secondPhase = duration - 1;

            // For speed 2, a 10 s source gives 5 + 3*10 = 35. finalDuration is only used as the
            // progress denominator.
            finalDuration = 5 + (2 * duration + duration);

            bfparam = ", volume=0, ";
            fps = "4";
            bf = "";
        }
        else{
            // With fps 1 the middle part keeps its speed, so finalDuration equals the source
            // length.
            secondPhase = duration - 1;
            finalDuration = duration;
            fps = "1";
            bf = ",atempo=1,atempo=1";
            bfparam = ",";
        }
        // The first part always ends at 1 s, and the middle runs from here to secondPhase.
        float NORMAL_PHASE_START_POINT = 1;

        // Speed 0.25 blends frames with minterpolate up to 120 fps and writes the output at 36
        // fps. The other branch duplicates frames to 120 fps and sets no output rate.
        if (motionSpeed == 0.25) {

            command = new String[]{
                    "-y",
                    "-i",
                    srcFile,

                    "-filter_complex",


                    "[0:v]trim=0:" + NORMAL_PHASE_START_POINT + ","
                            + "setpts=PTS-STARTPTS[v1]; "

                            + "[0:v]trim=" + NORMAL_PHASE_START_POINT + ":" + secondPhase + ","
                            + "setpts=(PTS-STARTPTS)*" + fps
                            + "[vs2]; "
                            + "[vs2]minterpolate='mi_mode=blend:fps=120'[v2]; "
                            + "[0:v]trim="
                            + "start=" + secondPhase + ","
                            + "setpts=PTS-STARTPTS"
                            + "[v3]; "

                            + "[0:a]atrim=0:" + NORMAL_PHASE_START_POINT + ","
                            + "asetpts=PTS-STARTPTS,"
                            + "volume=0.0[a1]; "

                            + "[0:a]atrim=" + NORMAL_PHASE_START_POINT + ":"
                            + "" + secondPhase + " "
                            + bfparam
                            + " asetpts=PTS-STARTPTS"
                            + bf + ","
                            + "volume=0.0[a2]; "

                            + "[0:a]atrim=start=" + secondPhase + ","
                            + "asetpts=PTS-STARTPTS,volume=0.0[a3]; "

                            + "[v1][a1]"
                            + "[v2][a2]"
                            + "[v3][a3]"
                            + "concat=n=3:v=1:a=1[vid][aud]",

                    "-map",
                    "[vid]",

                    "-map",
                    "[aud]",

                    "-r",
                    "36",

                    "-preset",
                    "ultrafast",

                    destFile
            };

        }
        else{
            command = new String[]{
                    "-y",
                    "-i",
                    srcFile,

                    "-filter_complex",


                    "[0:v]trim=0:" + NORMAL_PHASE_START_POINT + ","
                            + "setpts=PTS-STARTPTS[v1]; "

                            + "[0:v]trim=" + NORMAL_PHASE_START_POINT + ":" + secondPhase + ","
                            + "setpts=(PTS-STARTPTS)*" + fps
                            + "[vs2]; "
                            + "[vs2]minterpolate='mi_mode=dup:fps=120'[v2]; "
                            + "[0:v]trim="
                            + "start=" + secondPhase + ","
                            + "setpts=PTS-STARTPTS"
                            + "[v3]; "

                            + "[0:a]atrim=0:" + NORMAL_PHASE_START_POINT + ","
                            + "asetpts=PTS-STARTPTS,"
                            + "volume=0.0[a1]; "

                            + "[0:a]atrim=" + NORMAL_PHASE_START_POINT + ":"
                            + "" + secondPhase + " "
                            + bfparam
                            + " asetpts=PTS-STARTPTS"
                            + bf + ","
                            + "volume=0.0[a2]; "

                            + "[0:a]atrim=start=" + secondPhase + ","
                            + "asetpts=PTS-STARTPTS,volume=0.0[a3]; "

                            + "[v1][a1]"
                            + "[v2][a2]"
                            + "[v3][a3]"
                            + "concat=n=3:v=1:a=1[vid][aud]",

                    "-map",
                    "[vid]",

                    "-map",
                    "[aud]",

                    "-preset",
                    "ultrafast",

                    destFile
            };
        }

        encodeVideo(command,srcFile,destFile,finalDuration);
    }

    /**
     * The ffmpeg runner is loaded on every call, from the fragment's context or else the record
     * button's. Any process timer is cancelled and the overlay is reset to 0 before the command
     * starts.
     */
    private void encodeVideo(String[] command, String srcFile, String destFile, float videoDuration) {
        Context appContext = getContext();
        ffmpegRunner = Application.loadFfmpeg(appContext == null ? recordView.getContext() : appContext, TAG);

        if(processTimer!=null) {
            processTimer.purge();
            processTimer.cancel();
        }

        if(progressParent!=null) {
            ((TextView) progressParent.findViewById(R.id.percentView)).setText("0%");
            ((CircleProgressbar) progressParent.findViewById(R.id.ccmVideoProgress)).setProgress(0);
        }

        runFfmpeg(command, srcFile, destFile, videoDuration);

    }

    /**
     * A spinner is created only when none exists, so the one finishRecording showed for a join is
     * reused. The "APPLYFILTER" task is cancelled and then scheduled, so only the latest call runs
     * after 1500 ms. Errors from dismissing are swallowed. A filter that is applied and not type 5
     * runs; otherwise the file goes straight to onRecordFinished.
     */
    private void processFilteredVideo( String filePath) {

        if(progressDialog == null) {
            progressDialog = new ProgressDialog(CreatorActivity.cameraController.loadEvents(), R.style.MyProgressDialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(CreatorActivity.cameraController.loadEvents().getResources().getString(R.string.processing_video));
            progressDialog.show();

        }


        DelayedTaskRunner.cancel("APPLYFILTER");

        DelayedTaskRunner.schedule("APPLYFILTER", new Runnable(){
            @Override
            public void run() {
                if(progressDialog!=null && progressDialog.isShowing()) {

                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {

                    }
                    progressDialog = null;

                }

                EventsDataDTO eventData = CreatorActivity.cameraController.getEventsData();
                if(eventData!=null && eventData.isFilterApplied() && eventData.getFilterType()!=5) {
                    CreatorActivity.cameraController.loadEvents().setBottomBarVisible(false);
                    // The host is reset and the bottom bar hidden before the filter starts.
                    cameraController.resetHost();
                    applyFilter(filePath, eventData.getFilterType(), eventData);
                    return;
                }
                cameraController.onRecordFinished();
            }
        }, 1500);


    }

    private com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpegRunner = null;

    /**
     * Set after a next-pause jump and cleared on the next down, so a second next-pause click goes
     * to the activity.
     */
    private boolean pendingStop = false;
    /**
     * Marks the host media as ready and in gallery mode. The downloaded background must exist on
     * disk. If it does not, srcFile and destFile are stored in the background path field behind
     * the "fire_code_chroma:" prefix and no command runs.
     */
    private void applyChromaKey(String srcFile, String destFile) {

        cameraController.host.setMediaReady(true);
        cameraController.host.setGalleryMode(true);

        EventsDataDTO eventData = CreatorActivity.cameraController.getEventsData();
        String overlayFile = eventData.getDownloadedBackgroundVideoPath();
        if(overlayFile!=null && new File(overlayFile).exists()) {

            String command[] = null;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(srcFile);
            String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            float duration = Float.parseFloat(videoDuration) / 1000;

            int videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            int videorotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            // A rotation of 90 or 270 swaps the sides to the shown orientation, so 1280x720 at 90
            // becomes 720x1280.
            if (videorotation == 90 || videorotation == 270) {
                int temp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = temp;
            }

            boolean videoIsLandscape = (videoHeight < videoWidth);

            String fitting = "";
            String fitting1;
            // When isFrontCamera(), the recording is scaled to its own width and mirrored
            // horizontally before the overlay.
            if(cameraController.isFrontCamera()) {
                fitting = "[0:v] scale=" + videoWidth + ":-1, hflip [inp]; ";
                fitting1 = "inp";
            } else {
                fitting1 = "0:v";
            }

            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(overlayFile);
            // The background size is kept as floats for the 10% steps below; each step scales both
            // sides, so the aspect ratio holds.
            float bgW = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)).intValue();
            float bgH = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)).intValue();

            int videorotation1 = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            if (videorotation1 == 90 || videorotation1 == 270) {
                float temp2 = bgW;
                bgW = bgH;
                bgH = temp2;
            }

            boolean bgIsLandscape = (bgH < bgW);

            // shrink the background until it fits its area, else grow it by 10% steps while it still fits
            if (videoIsLandscape) {
                // Landscape on landscape: the background may use half the video height and the
                // full width. A square background grows only while it also stays under half the
                // width.
                if (bgIsLandscape) {
                    boolean shrunk = false;
                    float maxH = videoHeight / 2.0f;
                    while (bgH > maxH) {
                        bgW = bgW - bgW * 0.1f;
                        bgH = bgH - bgH * 0.1f;
                        shrunk = true;
                    }
                    float maxW = videoWidth;
                    while (bgW > maxW) {
                        bgW = bgW - bgW * 0.1f;
                        bgH = bgH - bgH * 0.1f;
                        shrunk = true;
                    }
                    if (bgH == bgW) {
                        while (!shrunk) {
                            float stepW = bgW * 0.1f;
                            if (!(bgW < maxW / 2.0f - stepW)) {
                                break;
                            }
                            float stepH = bgH * 0.1f;
                            if (!(bgH < maxH - stepH)) {
                                break;
                            }
                            bgW = bgW + stepW;
                            bgH = bgH + stepH;
                        }
                    } else {
                        while (!shrunk) {
                            float stepH = bgH * 0.1f;
                            if (!(bgH < maxH - stepH)) {
                                break;
                            }
                            bgW = bgW + bgW * 0.1f;
                            bgH = bgH + stepH;
                        }
                    }
                } else {
                    // Portrait background on a landscape video: the limit is the full height and
                    // width.
                    boolean shrunk = false;
                    float maxH = videoHeight;
                    while (bgH > maxH) {
                        bgW = bgW - bgW * 0.1f;
                        bgH = bgH - bgH * 0.1f;
                        shrunk = true;
                    }
                    float maxW = videoWidth;
                    while (bgW > maxW) {
                        bgW = bgW - bgW * 0.1f;
                        bgH = bgH - bgH * 0.1f;
                        shrunk = true;
                    }
                    if (bgH == bgW) {
                        while (!shrunk) {
                            float stepW = bgW * 0.1f;
                            if (!(bgW < maxW - stepW)) {
                                break;
                            }
                            float stepH = bgH * 0.1f;
                            if (!(bgH < maxH - stepH)) {
                                break;
                            }
                            bgW = bgW + stepW;
                            bgH = bgH + stepH;
                        }
                    } else {
                        while (!shrunk) {
                            float stepH = bgH * 0.1f;
                            if (!(bgH < maxH - stepH)) {
                                break;
                            }
                            bgW = bgW + bgW * 0.1f;
                            bgH = bgH + stepH;
                        }
                    }
                }
            } else {
                boolean shrunk = false;
                // Landscape background on a portrait video: the width limit is two thirds of the
                // video width. For example, 1920x1080 on a 720x1280 video shrinks 14 times to
                // about 439x247, and since it shrank it does not grow.
                if (bgIsLandscape) {
                    float maxW = videoWidth - videoWidth / 3.0f;
                    while (bgW > maxW) {
                        bgW = bgW - bgW * 0.1f;
                        bgH = bgH - bgH * 0.1f;
                        shrunk = true;
                    }
                    float maxH = videoHeight;
                    while (bgH > maxH) {
                        bgW = bgW - bgW * 0.1f;
                        bgH = bgH - bgH * 0.1f;
                        shrunk = true;
                    }
                    if (bgH == bgW) {
                        while (!shrunk) {
                            float stepH = bgH * 0.1f;
                            if (!(bgH < maxH / 3.0f - stepH)) {
                                break;
                            }
                            float stepW = bgW * 0.1f;
                            if (!(bgW < maxW - stepW)) {
                                break;
                            }
                            bgW = bgW + stepW;
                            bgH = bgH + stepH;
                        }
                    } else {
                        while (!shrunk) {
                            float stepW = bgW * 0.1f;
                            if (!(bgW < maxW - stepW)) {
                                break;
                            }
                            bgW = bgW + stepW;
                            bgH = bgH + bgH * 0.1f;
                        }
                    }
                } else {
                    // Portrait on portrait: half the video height and the full width. A square
                    // background also stays under half the width while growing.
                    float maxH = videoHeight / 2.0f;
                    while (bgH > maxH) {
                        bgW = bgW - bgW * 0.1f;
                        bgH = bgH - bgH * 0.1f;
                        shrunk = true;
                    }
                    float maxW = videoWidth;
                    while (bgW > maxW) {
                        bgW = bgW - bgW * 0.1f;
                        bgH = bgH - bgH * 0.1f;
                        shrunk = true;
                    }
                    if (bgH == bgW) {
                        while (!shrunk) {
                            float stepH = bgH * 0.1f;
                            if (!(bgH < maxH - stepH)) {
                                break;
                            }
                            float stepW = bgW * 0.1f;
                            if (!(bgW < maxW / 2.0f - stepW)) {
                                break;
                            }
                            bgW = bgW + stepW;
                            bgH = bgH + stepH;
                        }
                    } else {
                        while (!shrunk) {
                            float stepH = bgH * 0.1f;
                            if (!(bgH < maxH - stepH)) {
                                break;
                            }
                            bgW = bgW + bgW * 0.1f;
                            bgH = bgH + stepH;
                        }
                    }
                }
            }


            // The overlay sits in the bottom-right corner. x becomes, for example,
            // "720.0-overlay_w", which ffmpeg evaluates per frame.
            String xPos = Float.parseFloat("" + videoWidth) + "-overlay_w";
            String yPos = Float.parseFloat("" + videoHeight) + "-overlay_h";

            String scale = "scale=" + bgW + ":" + bgH + " ";

            float bgfileDuration = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The shorter of the two lengths is the progress denominator. -shortest and
            // eof_action=endall end the output with the shorter input.
            float finalDuration = duration < bgfileDuration ? duration : bgfileDuration;

            // The recording is input 0 and keeps its own audio (0:a). With the front camera it is
            // mirrored first through the [inp] chain.
            command = new String[]{
                    "-y",
                    "-i",
                    srcFile,
                    "-i",
                    overlayFile,
                    "-filter_complex",
                    fitting
                            + "[1:v]"
                            + scale
                            + "[svid];  [" + fitting1 + "][svid]overlay=x=" + xPos
                            + ":y=" + yPos
                            + ":eof_action=endall[vid]",

                    "-map",
                    "[vid]",

                    "-map",
                    "0:a",

                    "-preset",
                    "ultrafast",
                    "-shortest",

                    destFile

            };

            encodeVideo(command,srcFile,destFile,finalDuration);
        }
        else{
            eventData.setDownloadedBackgroundVideoPath("fire_code_chroma:"+srcFile+":"+destFile);
        }
    }

    /**
     * The background file is input 0 and the recording input 1. The recording's green (0x00ff00
     * with similarity 0.02 and blend 0.2) is keyed out, mirrored for the front camera, and
     * overlaid at the top, centred horizontally. The audio comes from the recording (1:a), and
     * -shortest ends the output with the shorter input.
     */
    public void applyBackgroundOverlay(String srcFile, String destFile) {

        EventsDataDTO eventData = CreatorActivity.cameraController.getEventsData();
        String overlayFile = eventData.getDownloadedBackgroundVideoPath();
        if (overlayFile != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(overlayFile);
            String overlayDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            String mirror = "";
            String backgroundInput = "[0:v]";
            String fitting;
            int[] fitted;
            // Paths containing "_sc.mp4" skip the fitting step; fitted then holds the overlay's
            // shown size.
            if (!overlayFile.contains("_sc.mp4")) {
                int overlayWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int overlayHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int overlayRotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                if (overlayRotation == 90 || overlayRotation == 270) {
                    int temp = overlayWidth;
                    overlayWidth = overlayHeight;
                    overlayHeight = temp;
                }

                // With these arguments fitSize sees matching sizes and returns {overlayWidth,
                // overlayHeight}.
                fitted = fitToOrientation(overlayHeight, overlayWidth, overlayHeight, overlayWidth);
                if (overlayWidth == fitted[0] && overlayHeight == fitted[1]) {
                    fitting = "";
                } else {
                    fitting = "[1:v]scale=" + fitted[0] + ":" + fitted[1] + "[avid]; ";
                    backgroundInput = "[avid]";
                }
            } else {
                fitting = "";
                backgroundInput = "[0:v]";
                int overlayRotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                boolean rotated = overlayRotation == 90 || overlayRotation == 270;
                fitted = new int[]{
                        Integer.valueOf(retriever.extractMetadata(rotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                        Integer.valueOf(retriever.extractMetadata(rotated ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))};
            }

            float duration = Float.parseFloat(overlayDuration) / 1000;

            retriever.setDataSource(srcFile);
            String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int videoRotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // The shown width follows the rotation. For example, a 1080-wide background and a
            // recording shown 720 wide give x = 540 - 360 = 180.
            int shownWidth = videoRotation != 90 && videoRotation != 270 ? videoWidth : videoHeight;

            // centre the recording horizontally over the background
            float xPos = Float.parseFloat("" + fitted[0]) / 2.0f - shownWidth / 2;
            float videoLength = Float.parseFloat(videoDuration) / 1000;
            // The shorter length is used for progress.
            float finalDuration = duration > videoLength ? videoLength : duration;

            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String[] command = new String[]{
                    "-y",
                    "-i",
                    overlayFile,
                    "-i",
                    srcFile,
                    "-filter_complex",
                    fitting
                            + " [1:v] "
                            + (cameraController.isFrontCamera() ? " hflip, " : mirror)
                            + "colorkey=0x00ff00:0.02:0.2[svid];  "
                            + backgroundInput
                            + "[svid]overlay=eof_action=endall:x=" + xPos
                            + ":y=" + 0.0f
                            + "[vid]",

                    "-map",
                    "[vid]",

                    "-map",
                    "1:a",

                    "-preset",
                    "ultrafast",
                    "-shortest",

                    destFile
            };

            encodeVideo(command, srcFile, destFile, finalDuration);
        } else {
            // Without a background file nothing runs, and the paths are stored behind the same
            // prefix as in applyChromaKey.
            eventData.setDownloadedBackgroundVideoPath("fire_code_chroma:" + srcFile + ":" + destFile);
        }
    }

    /**
     * The overlay path comes from eventData or, failing that, from the page listener's chroma
     * path. The overlay (input 1) is colour-keyed with colorkey and placed at 0,0 over the
     * recording, and the overlay's audio (1:a) is used.
     */
    public void applyChromaOverlay(String srcFile, String destFile, String colorkey) {

        EventsDataDTO eventData = CreatorActivity.cameraController.getEventsData();
        String overlayFile = eventData.getDownloadedBackgroundVideoPath();
        if (overlayFile == null && PageManager.getListener() != null) {
            overlayFile = PageManager.getListener().getChromaPath();
        }

        if (overlayFile != null) {
            String command[] = null;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(overlayFile);
            float duration = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

            retriever.setDataSource(srcFile);
            String videoDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            int videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int videoRotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            if (videoRotation != 90 && videoRotation != 270) {
                int temp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = temp;
            }

            retriever.setDataSource(overlayFile);

            String fitting;
            boolean padded;
            if (!overlayFile.contains("_sc.mp4")) {
                int overlayWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int overlayHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int overlayRotation = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                if (overlayRotation == 90 || overlayRotation == 270) {
                    int temp = overlayWidth;
                    overlayWidth = overlayHeight;
                    overlayHeight = temp;
                }

                // A landscape overlay takes the padded path: the recording is transposed, both
                // inputs are padded to AppUtils.padWidth x padHeight, and both are centred.
                if (overlayWidth > overlayHeight) {
                    fitting = ", pad=" + AppUtils.padWidth + ":" + AppUtils.padHeight + ":(ow-iw)/2:(oh-ih)/2";
                    padded = true;
                } else {
                    int a[] = fitToOrientation(overlayHeight,overlayWidth,videoWidth,videoHeight);

                    // The scale starts a second chain after the key. With 0x00FF00:0.64:0.01 and a
                    // 720x1280 fit it reads "[1:v]colorkey=0x00FF00:0.64:0.01[avid];
                    // [avid]scale=720:1280[svid]; ".
                    if(overlayWidth != a[0] || overlayHeight != a[1])
                        fitting="[avid]; [avid]scale="+a[0]+":"+a[1];
                    else
                        fitting = "";
                    padded = false;
                }
            } else {
                fitting = "";
                padded = false;
            }

            float videoLength = Float.parseFloat(videoDuration) / 1000;

            // The progress denominator is the shorter of the two lengths.
            if (duration > videoLength) {
                duration = videoLength;
            }

            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Both forms encode with the baseline profile, zerolatency tuning and the ultrafast
            // preset.
            command = padded ? new String[]{
                    "-y",
                    "-i",
                    srcFile,
                    "-i",
                    overlayFile,
                    "-filter_complex",
                    "[0:v]transpose=2,"
                            + " pad=" + AppUtils.padWidth + ":" + AppUtils.padHeight + ":(ow-iw)/2:(oh-ih)/2" + " [transposedVid]; "
                            + "[1:v]"
                            + "colorkey=" + colorkey + fitting + "[svid]; "

                            + "[transposedVid][svid]overlay=x=" +
                            "0" +
                            ":y=" + "0" + ":eof_action=endall[vid]",

                    "-map",
                    "[vid]",

                    "-map",
                    "1:a",


                    "-profile:v",
                    "baseline",

                    "-tune",
                    "zerolatency",

                    "-preset",
                    "ultrafast",
                    "-shortest",


                    destFile
            } : new String[]{
                    "-y",
                    "-i",
                    srcFile,
                    "-i",
                    overlayFile,
                    "-filter_complex",
                    "[1:v]"
                            + "colorkey=" + colorkey + fitting + "[svid]; "

                            + "[0:v][svid]overlay=x=" +
                            "0" +
                            ":y=" + "0" + ":eof_action=endall[vid]",

                    "-map",
                    "[vid]",

                    "-map",
                    "1:a",

                    "-profile:v",
                    "baseline",

                    "-tune",
                    "zerolatency",

                    "-preset",
                    "ultrafast",
                    "-shortest",

                    destFile
            };

            encodeVideo(command, srcFile, destFile, duration);
        } else {
            eventData.setDownloadedBackgroundVideoPath("fire_code_chroma:" + srcFile + ":" + destFile);
        }
    }

    public void setNextPauseVisible(boolean visible){
        View autoNextPauseWidget = CreatorActivity.cameraController.loadEvents().findViewById(R.id.seek_next_pause);

        if (autoNextPauseWidget != null) {
            autoNextPauseWidget.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * The text view is looked up once and kept.
     */
    public void bindTimeDisplay(View keyView) {

        if(timeDisplay==null) {
            timeDisplay = (TextView) CreatorActivity.cameraController.loadEvents().findViewById(R.id.tvTimeDisplay);


        }
    }

    /**
     * Under a minute the text is "00:ss", and from a minute on it is "mm:ss" with zero padding.
     * For example, 9500 ms gives "00:09" and 75000 ms gives "01:15". Minutes above 99 show three
     * digits.
     */
    void updateTimeDisplay(long millis) {
        int seconds = (int) (millis / 1000);
        String secsFormatted;
        String minsFormatted;

        String displayText = "";
        if (seconds < 60) {
            // seconds only: 00:ss
            secsFormatted = String.valueOf(seconds);
            if (seconds < 10) {
                secsFormatted = "0" + secsFormatted;
            }
            displayText = "00:" + secsFormatted;
        } else {
            // minutes and seconds: mm:ss
            int minutes = seconds / 60;
            seconds = seconds % 60;
            secsFormatted = String.valueOf(seconds);
            minsFormatted = String.valueOf(minutes);
            if (seconds < 10) {
                secsFormatted = "0" + secsFormatted;
            }

            if (minutes < 10) {
                minsFormatted = "0" + minsFormatted;
            }
            displayText = minsFormatted + ":" + secsFormatted;
        }
        timeDisplay.setText(displayText);
    }

    /**
     * While loading, the flash button is dimmed and its click listener removed, so it cannot
     * toggle.
     */
    @Override
    public void setLoading(boolean loading) {

        if(cameraController!=null && flashButton!=null){
            if(loading){
                flashButton.setAlpha(0.5f);
                flashButton.setOnClickListener(null);
            }
            else{
                flashButton.setAlpha(1.0f);
                flashButton.setOnClickListener(this);
            }
        }

    }

    @Override
    public void resumeWork() {
        CreatorActivity.cameraController.loadEvents().hideStatusText();
    }

    /**
     * The text goes onto the flash button when it exists.
     */
    @Override
    public void showError(String text) {
        if (flashButton != null) {
            flashButton.setText(text);
        }
    }

    /**
     * The click listener and any previous touch listener are removed, so touchListener is the only
     * handler left. The capture mode is set to preview.
     */
    public void attachTouchListener() {
        if (recordView == null) {
            recordView = CreatorActivity.cameraController.getRecordButton();
        }
        CreatorActivity.cameraController.loadEvents().setCaptureMode(CreatorActivity.previewMode);
        recordView.setOnClickListener(null);
        recordView.setOnTouchListener(null);
        recordView.setOnTouchListener(touchListener);
    }

    /**
     * fileList and the segment count are cleared, and the first segment starts at once. The UI
     * switch and the timer start wait 10 ms under the key "STARTVIDEORECORD"; it is cancelled
     * first, so a repeated call replaces it. A failed capture returns early, but the scheduled UI
     * switch still runs.
     */
    public void startRecordingCountdown() {
        CreatorActivity.cameraController.setControlsVisible(false);
        setRecordEnabled(false);
        cameraController.host.fileList.clear();
        setSegmentCount(0);
        setPaused(false);
        DelayedTaskRunner.cancel("STARTVIDEORECORD");
        DelayedTaskRunner.schedule("STARTVIDEORECORD", () -> {
            setCancelVisible(true);
            CreatorActivity.cameraController.trackEvent("cr_vid");
            CreatorActivity.cameraController.loadEvents().setBackButtonVisible(false);
            setRecordingLayout(true);
            CreatorActivity.cameraController.loadEvents().hideStatusText();
            hideStartTimer(false);
            setBlurFilterVisible(false);
            setTemplatesVisible(false);
            setGalleryVisible(false);
            VideoRecorderController controller = CreatorActivity.cameraController.getController();
            // The overlays restart from position 0 with the new take.
            controller.getOverlay().setPosition(0);
            controller.getOverlay().refreshAll();
            CreatorActivity.cameraController.loadEvents().setCaptureMode(CreatorActivity.recordingMode);
            startTimer();
        }, 10);
        if (!startSegmentCapture()) {
            return;
        }
        if (!hasEventData()) {
            recordView.setOnClickListener(null);
        }
    }

    /**
     * When idle, a paused preview is resumed. Otherwise, if busy, the template dialog opens in
     * event mode, or the screen goes back. During a take, busy pauses it and asks whether to keep,
     * recapture or discard; not busy leaves record mode and drops the segments.
     */
    @Override
    public void setBusy(boolean busy) {
        if(!isRecording() && !isPaused()) {
            if(CreatorActivity.cameraController.isPreviewPaused()){
                cameraController.onResume();
            }
            else if(busy) {
                if(CreatorActivity.cameraController.getEventsData()!=null){
                    CreatorActivity.cameraController.loadEvents().showRemoveTemplateDialog();
                }
                else{
                    CreatorActivity.cameraController.goBack();
                }

            }
        }
        else if (busy) {
            cancelRecording();

            showDiscardDialog(CreatorActivity.cameraController.loadEvents().getResources().getString(R.string.captured_video_will_be_lost),
                    CreatorActivity.cameraController.loadEvents().getResources().getString(R.string.keep_recording),
                    CreatorActivity.cameraController.loadEvents().getResources().getString(R.string.recapture),
                    CreatorActivity.cameraController.loadEvents().getResources().getString(R.string.discard));
        } else {
            CreatorActivity.cameraController.loadEvents().setBackButtonVisible(true);
            CreatorActivity.cameraController.isInPreview();
            exitRecordMode(true);
            CreatorActivity.cameraController.setEditing(false);
        }
    }

    /** Goes on with the recorded file once the segments are joined into one (see OwnerMessageCallback). */
    static void processJoinedVideo(CameraRecordFragment fragment, String path) {
        fragment.processFilteredVideo(path);
    }

    private boolean overlayShown = false;

    /** Leaves the video tool when the image screen takes over: a running take is stopped. */
    public void deactivate() {
        if (isRecording() && !isPaused()) {
            exitRecordMode(true);
        }
        if (recordView != null) {
            recordView.setOnTouchListener(null);
        }
    }

    public void onPreviewChanged(boolean visible) {
        setTemplatesVisible(visible);
    }

    public void onSurfaceChanged(boolean visible) {
        setBlurFilterVisible(visible);
    }

    public void setOverlayShown(boolean shown) {
        overlayShown = shown;
        setTemplatesVisible(!shown);
    }

    /** Whether the recorded video plays in the editor. */
    public boolean isPlaying() {
        return CreatorMediaFragment.videoPlayer != null && CreatorMediaFragment.videoPlayer.isPaused();
    }

    public void pausePlayback() {
        if (isPlaying()) {
            CreatorMediaFragment.videoPlayer.togglePlayPause();
        }
    }

    /** Position of the played video, in milliseconds. */
    public long getPosition() {
        // Returns 0 when there is no player.
        return CreatorMediaFragment.videoPlayer == null ? 0 : CreatorMediaFragment.videoPlayer.getCurrentPosition();
    }

    public void seekTo(long positionMs) {
        if (CreatorMediaFragment.videoPlayer != null) {
            CreatorMediaFragment.videoPlayer.seekTo(positionMs);
        }
    }
}
