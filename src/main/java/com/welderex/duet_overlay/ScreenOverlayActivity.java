/*
 * Runs a duet recording screen: a user video fragment plays while an expert recording fragment
 * records camera segments, and the record button switches between full-screen playback and a
 * recording view with the user video collapsed into a corner. When recording ends, startMerge
 * pauses both fragments and shows progress, and a background task picks the output path.
 * mergeDuetVideos then builds an FFmpeg filter graph that cuts the user video at its pause
 * positions and interleaves those pieces with the recorded segments. The command either runs
 * locally and opens the result in a preview screen, or goes to VideoProcessor for posting or
 * upload. processStage and isPaused let onResume restore or finish a merge after the screen was
 * left, and camera and microphone permissions are checked at creation through a dialog, a blocking
 * overlay and a settings round trip.
 */
package com.welderex.duet_overlay;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welderex.PreviewVideoActivity;
import com.welderex.custom.bubble.BubbleDrawable;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.VidProcessDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.VideoProcessor;
import com.welderex.videotrimmer.utils.DelayedTaskRunner;
import com.live.hootout.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles clicks for its buttons and listens to the user video fragment's playback, so
 * onPlaybackFinished arrives here when that video ends.
 */
public class ScreenOverlayActivity extends AppCompatActivity implements View.OnClickListener, UserVideoFragment.PlaybackListener {
    /**
     * Key for the delayed merge task and also the name passed when loading FFmpeg.
     */
    private static final String EXPERT_FRAGMENT_TAG = ExpertRecordingFragment.class.getName();
    private Button recordButton;
    /**
     * After mergeDuetVideos this is the summed length of all recorded segments plus the user video
     * in milliseconds; executeFfmpeg divides it by 1000 in place before handing it to
     * VideoProcessor.
     */
    private float videoDuration;
    private FragmentManager fragmentManager;
    private UserVideoFragment userVideoFragment;
    /**
     * Read from the launching intent in onCreate and forwarded to the preview screen;
     * eventAppliedMode also chooses between posting with event details and direct upload.
     */
    private boolean replyToAll, replyMode, eventAppliedMode;
    private ExpertRecordingFragment expertRecordingFragment;
    private Button processButton;
    private Button backButton;
    /**
     * Set by onPlaybackFinished; once true, the record button allows one more toggle and then
     * turns into Done.
     */
    private boolean hasConclusion;


    /**
     * True while the user video is collapsed and the expert fragment records; onClick and onPause
     * flip it.
     */
    private boolean isReviewing;
    private long animDuration;
    /**
     * Scale of the user video while collapsed; 0.2 shrinks it to one fifth of its size.
     */
    private float collapsedScale;
    /**
     * Pixel offsets of the collapsed video; animateView negates the y value, so reviewOffsetY
     * lifts the video upward.
     */
    private int reviewOffsetX;
    private int reviewOffsetY;


    /**
     * User video path from the SOURCEFILEPATH extra; it becomes the last FFmpeg input.
     */
    private String ogVideoPath;
    private boolean isPublic;
    /**
     * Output file chosen by OutputPathTask; onResume reuses it to reopen the preview when
     * processStage is 3.
     */
    private String sourceFilePath;
    private String channels;
    private int inputMode = 1, parentId = -1;
    /**
     * Strong reference to this activity set in onCreate and passed to helpers and to
     * OutputPathTask.
     */
    private ScreenOverlayActivity selfActivity;
    /**
     * OutputPathTask takes its context from this weak reference when creating the output file.
     */
    final WeakReference<ScreenOverlayActivity> selfRef = new WeakReference<ScreenOverlayActivity>(this);

    private ProgressDialog progressDialog;
    /**
     * Merge progress: 1 once startMerge runs, 2 inside mergeDuetVideos, 3 when the result is ready
     * for preview, 0 after the preview starts and -1 on failure; onResume reads it to dismiss or
     * reshow the progress dialog.
     */
    private long processStage;
    /**
     * Only startMerge sets it, to true; it stops onPause and onPlaybackFinished from changing the
     * button and the video layout during a merge.
     */
    private boolean isProcessing;

    /**
     * Becomes true on the first press after hasConclusion is set; the press after that goes on to
     * Done and the merge.
     */
    private boolean reviewStarted;
    private TextView recordingIndicatorText, recordingIndicatorBorderText;
    private FrameLayout recordingIndicatorLayout;
    private TextView infoText;
    /**
     * False until the first press of the record button, which starts the user video timer instead
     * of toggling the view.
     */
    private boolean hasRecorded;
    private EventsDataDTO eventDetails;

    /**
     * Opens the user's own posts with a flag marking a new post, reusing an existing instance
     * through REORDER_TO_FRONT, then hides progress and finishes this screen.
     */
    private void openMyPosts() {
        Intent mFeedIntent = new Intent(getApplicationContext(), MyPostActivity.class);
        mFeedIntent.putExtra("uId", AppUtils.userPrefix);
        mFeedIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mFeedIntent.putExtra("NEW_POST_POSTED", true);
        startActivity(mFeedIntent);
        hideProgressDialog();
        finish();
    }

    /**
     * Pauses both fragments and ends the open segment before the merge starts; the progress dialog
     * is only built while the activity is in the foreground.
     */
    private void startMerge() {
        isProcessing = true;
        if (userVideoFragment != null) {
            // isProcessing is already true here, so both fragments are marked as held by the
            // merge.
            userVideoFragment.setPausedByUser(isProcessing);
            userVideoFragment.pausePlayback();
        }
        if (expertRecordingFragment != null) {
            expertRecordingFragment.stopSegment();
            expertRecordingFragment.setSuspended(isProcessing);
            expertRecordingFragment.pausePreview();
        }
        if (!isPaused) {

            progressDialog = new ProgressDialog(this, R.style.MyTransperantDialog);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getResources().getString(R.string.merging_videos));
            progressDialog.setProgress(1);
            progressDialog.setMax(100);
            // A null number format hides the numeric counter and leaves only the bar;
            // executeFfmpeg later replaces the max with the total length in milliseconds.
            progressDialog.setProgressNumberFormat(null);
            progressDialog.show();
            setProcessingState(false);
        }

        processStage = 1;

        // The output path is chosen one second later on the thread pool, and the task then calls
        // mergeDuetVideos on the main thread.
        DelayedTaskRunner.runDelayed(EXPERT_FRAGMENT_TAG, new Runnable() {
            @Override
            public void run() {
                (new OutputPathTask(selfActivity)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 1000);
    }

    /**
     * Creates the output file off the main thread and stores it in sourceFilePath; the weak
     * reference and isFinishing checks skip the work and the merge when the activity is closing.
     */
    private static class OutputPathTask extends AsyncTask<Void, Void, String[]> {
        private WeakReference<ScreenOverlayActivity> activityRef;

        OutputPathTask(ScreenOverlayActivity activity) {
            this.activityRef = new WeakReference<ScreenOverlayActivity>(activity);
        }

        @Override
        protected void onPostExecute(String[] results) {
            ScreenOverlayActivity parent = activityRef.get();
            if (parent != null && !parent.isFinishing()) {
                // Only the first path is used as the merge output, and ogVideoPath supplies the
                // user video.
                parent.mergeDuetVideos(parent.ogVideoPath, results[0]);
            }
        }

        @Override
        protected String[] doInBackground(Void... params) {
            ScreenOverlayActivity parent = activityRef.get();
            if (parent != null && !parent.isFinishing()) {
                String result, result2;
                // With VideoProcessor the file is the session name plus .mp4 in TEMP and the
                // second path strips .mp4 and appends /rc_seg_final; otherwise the file is
                // rc_seg_final.mp4 in a TEMP subfolder named after the session and the second path
                // is that file without .mp4.
                if (parent.useVideoProcessor) {
                    result = WelderexHelper.createVideoFile(parent.selfRef.get(), "TEMP", ExpertRecordingFragment.getSessionName() + ".mp4").getAbsolutePath();
                    result2 = result.replace(".mp4", "") + "/rc_seg_final";
                } else {
                    result = WelderexHelper.createVideoFile(parent.selfRef.get(), "TEMP/" + ExpertRecordingFragment.getSessionName(), "rc_seg_final.mp4").getAbsolutePath();
                    result2 = result.replace(".mp4", "");
                }
                parent.sourceFilePath = result;
                return new String[]{result, result2};
            }
            return null;
        }
    }


    /**
     * Closes this screen when a local broadcast with action TEXTPOSTEDINTENT arrives; it is
     * registered in onResume and removed in onDestroy.
     */
    private BroadcastReceiver postedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if ("TEXTPOSTEDINTENT".equals(intent.getAction())) {
                finish();
            }
        }
    };

    /**
     * Filled by checkPermissions with Android permission names and, in the same order, display
     * labels; checkPermissions only appends, so both lists are cleared before each new check.
     */
    private List<String> missingPermissions = new ArrayList<>();
    private List<String> missingPermissionLabels = new ArrayList<>();
    private AlertDialog permissionDialog = null;
    /**
     * Request code passed to requestPermissions.
     */
    private int permissionRequestCode = 234;

    /**
     * Static, so every instance shares it; the first onCreate creates it.
     */
    public static LocalBroadcastManager localBroadcastManager = null;

    private VideoProcessor videoProcessor;

    private String userToken;

    /**
     * Chooses between handing the FFmpeg command to VideoProcessor and running it locally; it
     * starts false and no code in this class assigns it.
     */
    private boolean useVideoProcessor = false;

    /**
     * True between onPause and onResume; progress updates, dialogs, toasts and the preview launch
     * all check it.
     */
    private boolean isPaused;

    private void unregisterPostedReceiver() {
        if (localBroadcastManager != null) {
            if (postedReceiver != null) {
                localBroadcastManager.unregisterReceiver(postedReceiver);
            }
        }
    }

    /**
     * Turns milliseconds into a seconds string for FFmpeg trim points, for example 2500 gives
     * "2.5" and 3000 gives "3.0".
     */
    private String formatTimestamp(long timestamp, boolean asFloat) {
        long mins = timestamp / 1000 / 60;
        return "" + timestamp / 1000.0;
    }

    /**
     * Removes the posted receiver that onResume registered before the activity goes away.
     */
    @Override
    protected void onDestroy() {

        unregisterPostedReceiver();

        super.onDestroy();
    }

    /**
     * getFrameAtTime takes microseconds, so 1000 asks for a frame near the first millisecond; a
     * runtime failure is printed and null returned, which mergeDuetVideos replaces with the user
     * video's current frame.
     */
    public Bitmap getFrameBitmap(MediaMetadataRetriever r) {
        Bitmap frame = null;
        try {
            frame = r.getFrameAtTime(1000l);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        return frame;
    }

    /**
     * Shows the grant dialog when Android says a rationale should be shown for any missing
     * permission or when the helper flag for Camera is set; otherwise it goes straight to the
     * blocking overlay, whose button opens app settings.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showPermissionDialog(Context context) {
        String perms[] = missingPermissions.toArray(new String[missingPermissions.size()]);
        boolean showPermChecks = false;
        if (perms != null && perms.length > 0) {
            for (int i = 0; i < perms.length; i++) {
                if (shouldShowRequestPermissionRationale(perms[i])) {
                    showPermChecks = true;
                    break;
                }
            }
        }
        if (!showPermChecks) {
            if (WelderexHelper.getPermissionGranted(context, "Camera")) {
                showPermChecks = true;
            }
        }
        String permissionMessage = buildPermissionMessage();
        if (showPermChecks) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyThemeDialog);
            builder.setMessage(permissionMessage);
            builder.setCancelable(false);
            builder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                        // Declining leaves the screen covered by the overlay with the same
                        // message.
                        showPermissionOverlay(false, permissionMessage);
                    }
                }
            });
            builder.setPositiveButton(getResources().getString(R.string.grant_permissions), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The names are copied before the lists are cleared, so the request still
                        // carries them and the next checkPermissions starts from empty lists.
                        String perms[] = missingPermissions.toArray(new String[missingPermissions.size()]);
                        clearPermissionLists();
                        requestPermissions(perms, permissionRequestCode);
                        // Resets the helper flag, so the next dialog decision rests on the Android
                        // rationale check unless the flag is set again.
                        WelderexHelper.setPermissionGranted(permissionDialog.getContext(), "Camera", false);
                    }
                }
            });
            permissionDialog = builder.create();
            permissionDialog.show();
        } else {
            showPermissionOverlay(false, permissionMessage);
        }

    }

    /**
     * Joins the labels with " , ", so Camera and Microphone give "Camera , Microphone", and places
     * them between the two resource strings; an empty list leaves nothing between them.
     */
    private String buildPermissionMessage() {
        String prems = "";
        for (int i = 0; i < missingPermissionLabels.size(); i++) {
            if ("".equals(prems)) {
                prems = missingPermissionLabels.get(i);
            } else {
                prems = prems + " , " + missingPermissionLabels.get(i);
            }
        }
        String permissionMessage = getResources().getString(R.string.welderex_requires) + " " + prems + " " + getResources().getString(R.string.permissions_to_work_properly);
        return permissionMessage;
    }

    /**
     * Scales about the given pivot and animates x to tx and y to -ty, so a positive ty moves the
     * view up; a pivot of (0, height) keeps the bottom-left corner fixed while scaling.
     */
    private void animateView(View v, float px, float py, float scale, int tx, int ty, long animDuration) {
        v.setPivotX(px);
        v.setPivotY(py);
        v.animate().scaleX(scale).scaleY(scale).x(tx).y(-ty).setDuration(animDuration);
    }

    private void setProcessingState(boolean enabled) {

    }

    /**
     * Builds and runs the FFmpeg command that cuts the user video at its pause positions and
     * interleaves the pieces with the recorded segments; inputs 0 to n-1 are the segments and
     * input n is the user video.
     */
    private void mergeDuetVideos(String userVideoPath, String outputPath) {
        try {
            processStage = 2;

            String[] cutStartTimes, cutDurations;

            ArrayList<String> arguments = new ArrayList<String>();
            ArrayList<Long> pausePositions;

            // Pause positions are milliseconds from the start of the user video; each one marks
            // where a recorded segment is placed.
            pausePositions = userVideoFragment.getPausePositions();

            String vidDurationStr = userVideoFragment.getDurationMetadata();

            // A missing duration becomes 0, which skips the end check for the last pause below.
            long vidDurationMs = vidDurationStr != null ? Long.parseLong(vidDurationStr) : 0;

            // cutEndsList holds durations, not end times; each trim ends at its start plus the
            // matching duration.
            List<String> cutStartsList = new ArrayList<String>();
            List<String> cutEndsList = new ArrayList<String>();

            cutStartsList.add("" + 0.0);
            cutEndsList.add(pausePositions.size() > 0 ? formatTimestamp(pausePositions.get(0), true) : formatTimestamp(vidDurationMs, true));

            // With pauses 3000 and 8000 and a 12000 ms video, starts become 0.0, 3.0, 8.0 and
            // durations 3.0, 5.0, 3.999, so the last piece stops 1 ms before the end.
            for (int i = 0; i < pausePositions.size(); i++) {
                cutStartsList.add(formatTimestamp(pausePositions.get(i), true));

                if (i == pausePositions.size() - 1 && vidDurationMs > 0) {

                    // A tail of 500 ms or less after the last pause is dropped and its start
                    // removed, keeping starts and durations equal in count; a last pause at 11600
                    // in a 12000 ms video leaves only two pieces.
                    if (vidDurationMs - pausePositions.get(i) <= 500) {
                        cutStartsList.remove(cutStartsList.size() - 1);
                        continue;
                    }

                    cutEndsList.add(formatTimestamp((vidDurationMs - pausePositions.get(i)) - 1, true));
                } else {
                    cutEndsList.add(formatTimestamp(pausePositions.get(i + 1) - pausePositions.get(i), true));
                }
            }

            cutStartTimes = cutStartsList.toArray(new String[cutStartsList.size()]);
            cutDurations = cutEndsList.toArray(new String[cutEndsList.size()]);

            // -y lets FFmpeg overwrite an existing output file.
            arguments.add("-y");

            long totalExpertVideosDurationMs = 0;
            ArrayList<String> videoSegmentPaths = expertRecordingFragment.getSegmentPaths();

            for (int i = 0; i < videoSegmentPaths.size(); i++) {
                arguments.add("-i");
                arguments.add(videoSegmentPaths.get(i));
            }
            arguments.add("-i");
            arguments.add(userVideoPath);

            // the user's video is the last input, after all recorded segments
            int lastElementIndex = videoSegmentPaths.size();
            // split and asplit copy the user video and audio once per piece, naming the copies
            // vcut0, acut0 and so on.
            String splitFilterV = "[" + lastElementIndex + ":v]split = " + cutStartTimes.length;
            String splitFilterA = "[" + lastElementIndex + ":a]asplit = " + cutStartTimes.length;

            String trimFiltersV = null;
            String trimFiltersA = null;

            for (int i = 0; i < cutStartTimes.length; i++) {

                splitFilterV += "[vcut" + i + "]";
                // Each copy is trimmed to its piece and its timestamps restarted at zero, for
                // example trim=3.0:8.0 for the second piece of the example above.
                String trimFilterV = "[vcut" + i + "] trim=" + Float.parseFloat(cutStartTimes[i]) + ":" + (Float.parseFloat(cutStartTimes[i]) + Float.parseFloat(cutDurations[i])) + ",setpts=PTS-STARTPTS [duetv" + i + "]";

                if (trimFiltersV == null) {
                    trimFiltersV = "," + trimFilterV;
                } else {
                    trimFiltersV = trimFiltersV + "," + trimFilterV;
                }

                splitFilterA += "[acut" + i + "]";
                String trimFilterA = "[acut" + i + "] atrim=" + Float.parseFloat(cutStartTimes[i]) + ":" + (Float.parseFloat(cutStartTimes[i]) + Float.parseFloat(cutDurations[i])) + ",asetpts=PTS-STARTPTS[dueta" + i;

                if (trimFiltersA == null) {
                    trimFiltersA = "," + trimFilterA + "]";
                } else {
                    trimFiltersA = trimFiltersA + ", " + trimFilterA + "]";
                }
            }

            // Adds the separator before the next chain; the parts are later joined as scale, video
            // split, video trims, audio split, audio trims, concat.
            trimFiltersV += ", ";
            trimFiltersA += ", ";

            String scaleFiltersV = "", scaleFilter = null;
            // Reads each segment's duration for the total and, for the first segment only, saves a
            // preview image.
            for (int i = 0; i < videoSegmentPaths.size(); i++) {
                MediaMetadataRetriever segmentRetriever = new MediaMetadataRetriever();
                segmentRetriever.setDataSource(videoSegmentPaths.get(i));

                // Duration metadata is in milliseconds; a segment without it makes parseLong
                // throw, which the outer catch rethrows.
                long segmentDurationMs = Long.parseLong(segmentRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

                totalExpertVideosDurationMs += segmentDurationMs;

                if (i == 0) {
                    Bitmap previewFrame = getFrameBitmap(segmentRetriever);
                    if (previewFrame == null) {
                        previewFrame = userVideoFragment.getCurrentFrame();
                    }

                    if (outputPath != null) {

                        // The image takes the output file's name with .webp in place of .mp4, for
                        // example rc_seg_final.webp, and is saved under TEMP.
                        String imgFile = outputPath.replace(".mp4", ".webp");
                        String[] frParts = imgFile.split("/");

                        WelderexHelper.saveBitmap(selfActivity, previewFrame,
                                frParts[frParts.length - 1], "TEMP", Bitmap.CompressFormat.WEBP);

                    }
                }

                // Built on the first pass; when the camera size already matches the target it
                // stays null and each segment's own streams are used.
                if (scaleFilter == null) {
                    scaleFilter = buildScaleFilter();
                }
                if (scaleFilter != null) {
                    // Each segment gets its own chain from [i:v] to [screenv i].
                    scaleFiltersV += "[" + i + ":v]" + scaleFilter + "[screenv" + i + "]; ";
                }
                segmentRetriever.release();
            }

            // Total in milliseconds; a null user duration string makes Integer.parseInt throw
            // here, and the catch rethrows it.
            videoDuration = totalExpertVideosDurationMs + Integer.parseInt(vidDurationStr);

            int videoSegmentItems = 0;
            String concatFilter = "";

            // Builds the concat input list, alternating a user piece with a segment and counting
            // every video and audio pair for concat n.
            if (videoSegmentPaths.size() > cutStartTimes.length) {
                for (int i = 0; i < videoSegmentPaths.size(); i++) {
                    concatFilter += "[duetv" + i + "][dueta" + i + "]";
                    videoSegmentItems++;

                    if (i < cutStartTimes.length) {

                        concatFilter += (scaleFiltersV.equals("") ? "[" + i + ":v][" + i + ":a]" : "[screenv" + i + "][" + i + ":a]");
                        videoSegmentItems++;
                    }
                }
            } else if (videoSegmentPaths.size() >= cutStartTimes.length && videoSegmentPaths.size() != cutStartTimes.length) {


            } else {
                // With three pieces and two segments and no scaling this gives
                // [duetv0][dueta0][0:v][0:a][duetv1][dueta1][1:v][1:a][duetv2][dueta2] and n=5;
                // with scaling the segment video comes from [screenv i].
                for (int i = 0; i < cutStartTimes.length; i++) {
                    concatFilter += "[duetv" + i + "][dueta" + i + "]";
                    videoSegmentItems++;

                    if (i < videoSegmentPaths.size()) {
                        concatFilter += (scaleFiltersV.equals("") ? "[" + i + ":v][" + i + ":a]" : "[screenv" + i + "][" + i + ":a]");
                        videoSegmentItems++;
                    }
                }
            }
            // v=1:a=1 gives one video and one audio output, labelled [v] and [a] and mapped below.
            concatFilter += " concat=n=" + videoSegmentItems + ":v=1:a=1 [v] [a] ";

            // -threads 0 lets FFmpeg choose the thread count.
            arguments.add("-threads");
            arguments.add("0");

            AppLog.verbose("FLITERCOM", scaleFiltersV + splitFilterV + trimFiltersV + splitFilterA + trimFiltersA + concatFilter);

            arguments.add("-filter_complex");
            arguments.add(scaleFiltersV + splitFilterV + trimFiltersV + splitFilterA + trimFiltersA + concatFilter);

            arguments.add("-c:v");
            arguments.add("libx264");

            arguments.add("-c:a");
            arguments.add("aac");

            arguments.add("-map");
            arguments.add("[v]");

            arguments.add("-map");
            arguments.add("[a]");

            // For the local run only, -crf 23 sets the quality and -g 1 makes every frame a
            // keyframe.
            if (!useVideoProcessor) {
                arguments.add("-crf");
                arguments.add("23");

                arguments.add("-g");
                arguments.add("1");
            }

            arguments.add("-preset");
            arguments.add("ultrafast");

            // FFmpeg takes the output path as the last argument.
            arguments.add(outputPath);

            String[] ffmpeg_command = arguments.toArray(new String[arguments.size()]);
            int processAttempt = 0;
            // First attempt; onFailure retries with this counter raised by one.
            executeFfmpeg(ffmpeg_command, outputPath, processAttempt);
        } catch (Throwable throwable) {
            // Rethrows anything caught, checked or not, without wrapping; the throw keyword only
            // lets the compiler treat this branch as ending.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Either gives the command to VideoProcessor for posting or upload, or runs it with the
     * bundled FFmpeg while the progress dialog follows the encoded time.
     */
    private void executeFfmpeg(String[] ffmpeg_command, String outputPath, int processAttempt) {
        if (useVideoProcessor) {
            Application.setInitialized(false);

            String thumbFile = outputPath.replace(".mp4", ".webp");

            videoProcessor = new VideoProcessor(userToken, this);

            // Converts the total from milliseconds to seconds for VideoProcessor.
            videoDuration = videoDuration / 1000;

            // In event mode the command and duration go into a bundle passed to launchPoster;
            // otherwise the upload starts at once and the user is sent to their posts.
            if (eventAppliedMode) {
                Bundle bundle = videoProcessor.buildEventBundle(false, 0, outputPath, true, false, parentId, null, eventDetails);
                videoProcessor.fillVideoExtras(bundle, false, null, userToken, thumbFile, outputPath, false, outputPath, null, eventDetails.getEventTags(), null, false);

                bundle.putBoolean("IS_EVENTAPPLIEDMODE", true);
                bundle.putStringArray("ffmpegCommand", ffmpeg_command);
                bundle.putFloat("VID_DURATION", videoDuration);

                videoProcessor.launchPoster(this, bundle);
            } else {
                String eventDetailsStr = eventDetails.getEventTags() + " " + eventDetails.getEventName();

                VidProcessDTO vidProcessDTO = videoProcessor.createVidProcessDto(videoDuration, userToken, ffmpeg_command, 30, null, null, false, thumbFile, outputPath, outputPath, "video", false, true, 0, "", null, channels
                        , parentId, eventAppliedMode ? "" + eventDetails.getEventId() : null, eventAppliedMode ? "" + eventDetails.getEventDataId() : null, true
                        , false, eventAppliedMode ? eventDetailsStr : null, null, null, null, null, false, 0L);

                videoProcessor.startUpload(vidProcessDTO, false);

                openMyPosts();
            }
        } else {
            progressDialog.setIndeterminate(false);
            // The max is the total length in milliseconds, matching the millisecond values that
            // onProgress passes.
            progressDialog.setMax((int) videoDuration);
            // When loadFfmpeg returns null nothing is run and none of the callbacks below follow.
            com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg = Application.loadFfmpeg(getApplicationContext(), EXPERT_FRAGMENT_TAG);
            if (ffmpeg != null) {
                try {
                    ffmpeg.execute(ffmpeg_command, null, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                        private boolean succeeded = false;

                        // start
                        @Override
                        public void onStart() {
                        }

                        // success
                        @Override
                        public void onSuccess(String message) {
                            // This flag alone tells onFinish whether to open the preview.
                            succeeded = true;
                            Application.setInitialized(false);
                        }

                        // progress output
                        @Override
                        public void onProgress(String message) {
                            // Turns the time= field of FFmpeg status lines such as frame= ...
                            // time=00:01:05.30 into milliseconds for the progress bar.
                            if (!isPaused) {
                                if (message.contains("Duration:")) {
                                    message = message.replaceAll("\\s*\\s", " ").trim();
                                }
                                if (message.startsWith("frame=")) {
                                    // Double spaces are collapsed so that splitting on single
                                    // spaces yields the fields.
                                    String[] splitMessage = message.replaceAll("\\s\\s", " ").split(" ");
                                    for (int k = 0; k < splitMessage.length; k++) {
                                        if (splitMessage[k].startsWith("time=")) {
                                            String time = splitMessage[k].split("\\=")[1];
                                            String[] split = time.split(":");
                                            // Only the minutes and seconds fields are read;
                                            // 00:01:05.30 gives 65.3 seconds.
                                            float min = Float.parseFloat(split[1]);
                                            float sec = Float.parseFloat(split[2]);

                                            float totalTimeinSec = 0;
                                            if (min > 0) {
                                                totalTimeinSec = sec + (min * 60);
                                            } else {
                                                totalTimeinSec = sec;
                                            }
                                            // The cast applies before the multiplication, so 65.3
                                            // seconds becomes 65 and then 65000 ms.
                                            int progressTime = (int) totalTimeinSec * 1000;
                                            updateProgress(progressTime);
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        // failure: retry up to two more times
                        @Override
                        public void onFailure(String message) {
                            // Attempts 0 and 1 schedule another run one second later, so the
                            // command is tried three times in all before failure is reported.
                            boolean repeatExec = processAttempt < 2;
                            if (repeatExec) {
                                Handler delayExec = new Handler();
                                delayExec.postDelayed(new Runnable() {
                                    public void run() {
                                        executeFfmpeg(ffmpeg_command, outputPath, processAttempt + 1);
                                    }
                                }, 1000);
                            } else {
                                // Marks failure so onResume shows the error toast if the screen
                                // was paused meanwhile.
                                processStage = -1;
                                AppLog.verbose("FAILMESSAGE", message);
                                succeeded = false;
                                if (!isPaused) {
                                    Application.setInitialized(false);
                                    Toast.makeText(ScreenOverlayActivity.this, "Video cannot be created", Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        // finish
                        @Override
                        public void onFinish() {
                            // Opens the preview on success; otherwise only the progress dialog is
                            // closed.
                            if (succeeded) {
                                launchPreview(outputPath);
                            } else {
                                hideProgressDialog();
                            }
                        }
                    });
                } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException e) {

                    e.printStackTrace();
                    // Another FFmpeg command is already running, so this merge is reported as
                    // failed without a retry.
                    processStage = -1;
                    hideProgressDialog();
                    if (!isPaused)
                        Toast.makeText(ScreenOverlayActivity.this, "Video cannot be created", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sets stage 3 first so that, if the screen is paused now, onResume calls this again with
     * sourceFilePath; only in the foreground is the preview started and the stage set to 0.
     */
    private void launchPreview(String outputPath) {
        processStage = 3;
        if (!isPaused) {
            Intent previewIntent = new Intent(getApplicationContext(), PreviewVideoActivity.class);

            previewIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // These extras hand the merged file, the original video and the reply and event
            // settings to the preview screen.
            previewIntent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_REPLY_ACTIVITY");
            previewIntent.putExtra("IS_DUET", true);
            previewIntent.putExtra("IS_REPLYMODE", replyMode);
            previewIntent.putExtra("CHANNELS", channels);
            previewIntent.putExtra("ISPUBLIC", isPublic);
            previewIntent.putExtra("INPUTMODE", inputMode);
            previewIntent.putExtra("parentId", parentId);
            previewIntent.putExtra("IS_REPLY_TO_ALL", replyToAll);
            previewIntent.putExtra("SOURCEFILEPATH", outputPath);
            previewIntent.putExtra("RESPONSEMODE", 1);
            previewIntent.putExtra("OGVIDEOPATH", ogVideoPath);
            previewIntent.putExtra("IS_EVENTAPPLIEDMODE", eventAppliedMode);
            previewIntent.putExtra("eventDetailsDTO", eventDetails);
            previewIntent.putExtra("ACTIVITY_PATH", 486);

            processStage = 0;
            startActivity(previewIntent);

            hideProgressDialog();
        }
    }

    /**
     * Skips updates while paused and checks again on the UI thread, since the activity may pause
     * before the posted task runs.
     */
    private void updateProgress(int progressTime) {
        if (!isPaused) {
            runOnUiThread(() -> {
                if (progressDialog != null && !isPaused) {
                    progressDialog.setProgress(progressTime);
                }
            });
        }
    }

    /**
     * Called by the user video fragment; unless a merge is running, the record button invites a
     * conclusion clip.
     */
    @Override
    public void onPlaybackFinished(boolean finished) {
        this.hasConclusion = finished;
        if (!isProcessing) {
            recordButton.setText("Add\nConclusion\nvideo");
            recordButton.setTextSize(12);
        }
    }

    /**
     * Asks before leaving: Keep shooting and cancelling only close the dialog, Discard also
     * finishes the activity.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyThemeDialog);
        builder.setMessage(getResources().getString(R.string.this_reaction_will_be_discarded))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.keep_shooting), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.discard), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        builder.create().show();
    }

    /**
     * Blinks both indicator texts by fading from transparent to opaque over 500 ms and back,
     * repeating without end, or stops the blink.
     */
    private void toggleRecordingIndicator(boolean visible) {
        if (recordingIndicatorText != null && recordingIndicatorBorderText != null) {
            Animation blinkAnim = new AlphaAnimation(0.0f, 1.0f);
            blinkAnim.setDuration(500);
            blinkAnim.setStartOffset(20);
            blinkAnim.setRepeatMode(Animation.REVERSE);
            blinkAnim.setRepeatCount(Animation.INFINITE);

            if (visible) {
                recordingIndicatorText.startAnimation(blinkAnim);
                recordingIndicatorBorderText.startAnimation(blinkAnim);
            } else {
                recordingIndicatorText.clearAnimation();
                recordingIndicatorBorderText.clearAnimation();
            }
        }
    }

    /**
     * Record button steps: the first press starts the user video timer; later presses toggle
     * between full-screen playback and the collapsed recording view; once the conclusion is
     * reached and one more toggle is done, a press sets Done and starts the merge. The process
     * button merges at once, the back button asks before leaving, and other views are ignored.
     */
    @Override
    public void onClick(View buttonView) {

        if (buttonView.getId() == R.id.btnRecord) {
            if (!hasRecorded) {
                userVideoFragment.startPlaybackTimer();
                recordButton.setText(getResources().getString(R.string.review_uppercase));
                hasRecorded = true;
                setInfoTextVisible(false);
                return;
            }
            if (!hasConclusion || !reviewStarted) {
                View userVideoView = userVideoFragment.getView();
                // reviewStarted copies hasConclusion before the toggle, so the first press after
                // the video ends still toggles and the next one merges.
                reviewStarted = hasConclusion;
                float pivX = 0;
                float pivY = userVideoView.getHeight();
                float scale = 0;
                int tx = 0;
                int ty = 0;
                // Entering the recording view collapses the video to collapsedScale at the
                // offsets; leaving it clears the bottom margin when a navigation bar exists and
                // restores full size.
                if (!isReviewing) {
                    scale = collapsedScale;
                    tx = reviewOffsetX;
                    ty = reviewOffsetY;
                } else {
                    if (AppUtils.navigationBarHeightPx > 0) {
                        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) userVideoView.getLayoutParams();
                        rl.setMargins(0, 0, 0, 0);
                        userVideoView.setLayoutParams(rl);
                    }
                    scale = 1;
                    tx = 0;
                    ty = 0;
                }


                animateView(userVideoView, pivX, pivY, scale, tx, ty, animDuration);
                isReviewing = !isReviewing;
                if (isReviewing) {
                    recordButton.setText(getResources().getString(R.string.back_uppercase));
                    setRecordingIndicatorVisible(true);
                } else {
                    recordButton.setText(getResources().getString(R.string.review_uppercase));
                    setRecordingIndicatorVisible(false);
                }
                recordButton.setTextSize(16);
                // Both fragments follow the same flag, so editing of the user video and camera
                // recording start and stop together.
                userVideoFragment.setEditing(isReviewing);
                expertRecordingFragment.setRecording(isReviewing);
                return;
            }
            // Only this path and the process button reach the merge below.
            recordButton.setText(getResources().getString(R.string.done_uppercase));
        } else if (buttonView.getId() != R.id.btnProcessVideo) {
            if (buttonView.getId() == R.id.btnBack) {
                onBackPressed();//check for exit confirmation
            }
            return;
        }
        // done or process: merge the recorded segments with the user's video
        setRecordingIndicatorVisible(false);
        startMerge();
    }

    /**
     * Sets starting layout values; with a 48 px navigation bar the collapsed video sits 68 px up,
     * otherwise 20 px.
     */
    private void initDefaults() {
        isReviewing = false;
        collapsedScale = 0.2f;
        if (AppUtils.navigationBarHeightPx > 0) {
            reviewOffsetY = AppUtils.navigationBarHeightPx + 20;
        } else {
            reviewOffsetY = 20;
        }
        reviewOffsetX = 10;
        animDuration = 250;
        hasConclusion = false;

    }

    private void setInfoTextVisible(boolean b) {
        infoText.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing when the layout has no indicator view.
     */
    private void setRecordingIndicatorVisible(boolean visible) {
        if (recordingIndicatorLayout == null) {
            return;
        }
        recordingIndicatorLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        toggleRecordingIndicator(visible);
    }

    /**
     * Reads the launch extras, wires the buttons and both fragments from the layout, lifts the
     * record button above the navigation bar and checks permissions last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new upload name per screen, passed to VideoProcessor as the token.
        userToken = WelderexHelper.generateUploadFileName();
        setContentView(R.layout.activity_screenoverlay);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        selfActivity = this;

        // The static manager is created once and reused by later instances.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this);
        }

        ogVideoPath = getIntent().getStringExtra("SOURCEFILEPATH");
        inputMode = getIntent().getIntExtra("INPUTMODE", 1);
        parentId = getIntent().getIntExtra("parentId", -1);
        channels = getIntent().getStringExtra("CHANNELS");
        isPublic = getIntent().getBooleanExtra("ISPUBLIC", false);
        replyToAll = getIntent().getBooleanExtra("IS_REPLY_TO_ALL", false);
        replyMode = getIntent().getBooleanExtra("IS_REPLYMODE", false);
        eventAppliedMode = getIntent().getBooleanExtra("IS_EVENTAPPLIEDMODE", false);

        VideoLayoutUtils.hideSystemUi(this);

        initDefaults();

        RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.screen_Overlay_Main);
        recordButton = (Button) findViewById(R.id.btnRecord);
        recordButton.setTextSize(16);
        processButton = (Button) findViewById(R.id.btnProcessVideo);
        backButton = (Button) findViewById(R.id.btnBack);
        fragmentManager = getFragmentManager();
        recordButton.setOnClickListener(this);
        processButton.setOnClickListener(this);
        Bundle extras = getIntent().getExtras();
        // getExtras is read without a null check, so the launching intent must carry extras;
        // eventDetails is null when eventDetailsDTO is absent.
        eventDetails = (EventsDataDTO) extras.get("eventDetailsDTO");

        recordingIndicatorLayout = (FrameLayout) findViewById(R.id.fl_recording_indicator);
        recordingIndicatorText = (TextView) findViewById(R.id.tv_recording_indicator);
        recordingIndicatorBorderText = (TextView) findViewById(R.id.tv_recording_indicator_border);
        setRecordingIndicatorVisible(false);

        infoText = (TextView) findViewById(R.id.info_text);
        BubbleDrawable bubbleDrawable = new BubbleDrawable(1);
        bubbleDrawable.setCornerRadius(10);
        bubbleDrawable.setPadding(20, 15, 20, 15);
        infoText.setBackgroundDrawable(bubbleDrawable);
        setInfoTextVisible(true);

        int[] deviceDms = WelderexHelper.getNavigationBarSize(selfActivity);
        RelativeLayout.LayoutParams btnParams = (RelativeLayout.LayoutParams) recordButton.getLayoutParams();
        int navMargin = deviceDms[0];
        // The bottom margin is the first value from getNavigationBarSize plus the dimension
        // resource, keeping the button above the navigation bar.
        btnParams.setMargins(0, 0, 0, (int) (navMargin + getResources().getDimension(R.dimen.bottom_controller_bottom_margin)));

        backButton.setOnClickListener(this);
        userVideoFragment = (UserVideoFragment) fragmentManager.findFragmentById(R.id.fragmentUserVideo);
        expertRecordingFragment = (ExpertRecordingFragment) fragmentManager.findFragmentById(R.id.fragmentExpertRecording);

        // The overlay's settings button is wired before any permission dialog can show the
        // overlay.
        bindPermissionButton();

        if (!checkPermissions()) {
            showPermissionDialog(this);
        }
    }

    private void bindPermissionButton() {
        TextView permButton = (TextView) findViewById(R.id.btn_permissionButton);
        permButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });
    }

    /**
     * Opens this app's system settings page; onActivityResult checks again under request code 854.
     */
    private void openAppSettings() {
        clearPermissionLists();
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", this.getPackageName(), null));
        startActivityForResult(i, 854);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lists are cleared first because checkPermissions only appends; the overlay is hidden
        // only when both permissions are now granted.
        if (requestCode == 854) {
            clearPermissionLists();
            if (checkPermissions()) {
                View permissionOverlay = findViewById(R.id.playPause_wholeScreenCover);
                if (permissionOverlay != null) {
                    permissionOverlay.setVisibility(View.GONE);
                }
            }
        }
    }

    public void clearPermissionLists() {
        missingPermissions.clear();
        missingPermissionLabels.clear();
    }

    /**
     * Marks the screen paused and closes the progress dialog. After recording has begun, unless
     * the button offers the conclusion, isReviewing flips and, with no merge running, the label
     * becomes Review or Play; the user video then snaps back to full size in 1 ms. The camera
     * fragment is suspended only while a merge runs.
     */
    @Override
    protected void onPause() {
        isPaused = true;

        hideProgressDialog();

        if (userVideoFragment != null) {
            userVideoFragment.setPausedByUser(isProcessing);
        }

        if (expertRecordingFragment != null) {

            if (hasRecorded) {
                String currentText = recordButton.getText() + "";
                // A button still offering the conclusion keeps its text and isReviewing.
                if (!currentText.startsWith("Add")) {
                    if (!isProcessing) {
                        recordButton.setText(isReviewing ? getResources().getString(R.string.review_uppercase) : getResources().getString(R.string.play_uppercase));
                    }
                    isReviewing = !isReviewing;
                }
                if (userVideoFragment != null && !isProcessing) {
                    View v = userVideoFragment.getView();

                    if (AppUtils.navigationBarHeightPx > 0) {
                        RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        rl.setMargins(0, 0, 0, 0);
                        v.setLayoutParams(rl);
                    }

                    float pivX = 0;
                    float pivY = v.getHeight();
                    float scale = 1;
                    int tx = 0;
                    int ty = 0;

                    animateView(v, pivX, pivY, scale, tx, ty, 1);

                    userVideoFragment.getTimeDisplay().setTextSize(24);
                }
            }
            expertRecordingFragment.setSuspended(isProcessing);
        }
        setRecordingIndicatorVisible(false);
        Application.setInitialized(false);
        super.onPause();
    }

    /**
     * Re-registers the posted receiver and restores the merge dialog by processStage: at 0 or
     * below it is dismissed, with a toast for -1; above 0 it is shown again, and at 3 the preview
     * opens.
     */
    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
        Application.setInitialized(true);

        // Unregistering first keeps repeated resumes from registering the same receiver twice.
        localBroadcastManager.unregisterReceiver(postedReceiver);
        IntentFilter intentFilter = new IntentFilter("TEXTPOSTEDINTENT");
        localBroadcastManager.registerReceiver(postedReceiver, intentFilter);

        if (progressDialog != null) {
            if (processStage <= 0) {
                setProcessingState(true);
                progressDialog.dismiss();
                if (processStage < 0) {
                    Toast.makeText(this, getResources().getString(R.string.video_cannot_be_created), Toast.LENGTH_LONG).show();
                }
            } else {
                setProcessingState(false);
                progressDialog.show();
                if (processStage == 3) {
                    launchPreview(sourceFilePath);
                }
            }
        }
    }

    /**
     * Runs the dismissal on the UI thread and skips it while paused; onResume then decides whether
     * the dialog goes or comes back.
     */
    private void hideProgressDialog() {
        if (!isPaused) {
            runOnUiThread(() -> {
                setProcessingState(true);
                if (progressDialog != null && !isPaused) {
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Below Android 6 permissions are granted at install, so it returns true; otherwise it appends
     * each denied permission and its label, so callers clear the lists before checking again.
     */
    private boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int cameraPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int micPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (cameraPermissionState != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
            missingPermissionLabels.add("Camera");
        }

        if (micPermissionState != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
            missingPermissionLabels.add("Microphone");
        }
        return missingPermissions.isEmpty();
    }

    /**
     * Shows the full-screen cover and swallows every touch on it; when isVertical is true the
     * message and alpha are left as they are.
     */
    public void showPermissionOverlay(boolean isVertical, String pText) {
        RelativeLayout permissionOverlay = (RelativeLayout) findViewById(R.id.playPause_wholeScreenCover);
        if (permissionOverlay != null) {
            TextView tv = (TextView) permissionOverlay.findViewById(R.id.btn_permissionmessage);
            if (!isVertical) {
                permissionOverlay.setAlpha(.95f);
                tv.setText(pText);
            }
            permissionOverlay.setVisibility(View.VISIBLE);
            permissionOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Do nothing so widgets at bottom wont be clickable when a dialog box is open
                    return true;
                }
            });//just a hack to terminate touch here.
        }
    }

    /**
     * Reapplies immersive full screen each time the window regains focus, for example after a
     * dialog closes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Target is half the screen width by half of screen height plus the navigation margin. For a
     * 1080 by 2160 screen, no margin and record sizes {1280, 720}, the target is 540 by 1080 and
     * the result is scale=720:1080.0, setsar=1:1, crop=540.0:1080:90.0:0.0, a horizontally centred
     * crop; it returns null when the record size equals the target.
     */
    private String buildScaleFilter() {
        int[] deviceDms = WelderexHelper.getNavigationBarSize(selfActivity);
        int navMargin = deviceDms[0];
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        double newVideoWidth = (screenWidth / 2.0);
        double newVideoHeight = ((screenHeight + (navMargin)) / 2.0);
        int[] dims = {(int) newVideoWidth, (int) newVideoHeight};

        double actualWidth = Double.parseDouble(dims[0] + "");
        double actualHeight = Double.parseDouble(dims[1] + "");

        String[] camSizes = expertRecordingFragment.getRecordSizes();

        // Index 1 is taken as the width and index 0 as the height.
        double camWidth = Double.parseDouble(camSizes[1]);
        double camHeight = Double.parseDouble(camSizes[0]);
        if (actualWidth == camWidth && actualHeight == camHeight) {
            return null;
        } else {
            double xOffset = (camWidth / 2) - (actualWidth / 2);
            double yOffset = 0;
            return " scale=" + camSizes[1] + ":" + newVideoHeight
                    + ", setsar=1:1, crop=" + newVideoWidth + ":" + dims[1] + ":" + xOffset + ":" + yOffset;
        }
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and does nothing at run time, so the original throwable leaves as
        // it is.
        throw (T) thrown;
    }
}
