/*
 * Records a profile video of up to ten seconds and returns the saved file's path as the activity
 * result. The record button toggles the fragment between recording and stopped. A ten-second
 * CountDownTimer drives the progress bar and presses the button itself when time runs out.
 * Stopping takes the newest capture path from the fragment and passes it to a background save
 * task. That task transcodes the file, moves it into app storage, stores the path in shared
 * preferences and finishes the activity with the path. Before any of this, missing camera and
 * microphone permissions are gathered into two parallel lists, which the grant dialog, the cover
 * message and the settings shortcut read and clear.
 */
package com.welderex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.ui.common.BottomBarColorResolver;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ProfileVideoRecordingActivity extends MyFeedsReplyActivity {

    /**
     * Ten-second limit timer: created in onCreate, started with each recording, and cancelled on a
     * manual stop and in onDestroy.
     */
    private CountDownTimer countDownTimer;
    Button backButton,changeCameraButton,recordButton;
    private ProgressDialog progressDialog;
    /**
     * Milliseconds elapsed in the current countdown, updated on each tick and scaled onto
     * progressBar.
     */
    private long recordedMillis=0;
    /**
     * Copied from the progress bar's maximum in onCreate, so the ticks scale to whatever maximum
     * the layout sets.
     */
    private int maxProgress=0;
    ProgressBar progressBar;
    FragmentManager fragmentManager;
    public static final String TAG = ProfileVideoRecordingActivity.class.getName();
    MyFeedsReplyActivity hostActivity;
    ProfileVideoRecordingActivity activity;
    ProfileVideoRecordingFragment recordingFragment;
    /**
     * Manifest permission strings still missing; filled by collectMissingPermissions and emptied
     * by clearPermissions.
     */
    private List<String> requiredPermissions = new ArrayList<>();
    /**
     * Display names kept in step with requiredPermissions, one per entry, used only to build the
     * message shown to the user.
     */
    private List<String> deniedPermissionNames = new ArrayList<>();
    /**
     * Holds the last dialog built by ensurePermissions so its buttons can dismiss it.
     */
    private AlertDialog permissionDialog = null;
    /**
     * Request code passed to requestPermissions when the user chooses to grant.
     */
    private int permissionRequestCode=234;

    /**
     * Returns the path of the file to save. For a non-profile video the file runs through
     * TemplateVideoProcessor and its returned path is used; for a profile video the input path
     * comes back unchanged. The listener ignores its callback, so the result comes only from the
     * return value of process. The save task calls this with false.
     */
    private String transcodeVideo(String path, boolean isProfileVideo) throws IOException {

        String convertedPath = path;
        if (!isProfileVideo) {
            com.welderex.transcoder.TranscodeListener transcodeListener = new com.welderex.transcoder.TranscodeListener() {
                @Override
                public void onTranscodeResult(String result, int duration, String thumbnailPath) {

                }

            };

            com.welderex.transcoder.TemplateVideoProcessor processor = new com.welderex.transcoder.TemplateVideoProcessor(transcodeListener, "asdsa");
            try {

                convertedPath = processor.process(new File(convertedPath));

            } finally {
                if (processor.timer != null) {
                    processor.timer.cancel();
                }
            }
        } else {
            convertedPath = path;
        }
        return convertedPath;
    }

    /**
     * Chooses between a grant dialog and the full-screen cover. The dialog appears when the system
     * says any missing permission warrants a rationale. Failing that, it appears when
     * WelderexHelper reports a stored flag under the key Camera; otherwise only the cover message
     * is shown. collectMissingPermissions must have filled the lists first, since both the request
     * and the message are built from them.
     */
    private void ensurePermissions(Context context) {
        String[] permissions = this.requiredPermissions.toArray(new String[this.requiredPermissions.size()]);


        boolean showGrantDialog = false;

        if (permissions != null && permissions.length > 0) {
            int i = 0;
            // Stops at the first permission that needs a rationale, since one is enough to show
            // the dialog.
            for (i = 0; i < permissions.length; i++) {
                showGrantDialog = ActivityCompat.shouldShowRequestPermissionRationale(hostActivity, permissions[i]);

                if (showGrantDialog) {
                    break;
                }
            }

        }

        if (!showGrantDialog) {
            showGrantDialog = WelderexHelper.getPermissionGranted(context, "Camera");
        }
        final String message = buildPermissionMessage();

        if (showGrantDialog) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyThemeDialog);
            builder.setMessage(message);
            builder.setCancelable(false);

            // Later dismisses the dialog and covers the screen with the same message, so recording
            // stays blocked.
            builder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                        showCoverMessage(false,message);
                    }
                }
            });

            builder.setPositiveButton(getResources().getString(R.string.grant_permissions), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }
                    // Copies the list before clearPermissions empties it; the copy is what gets
                    // requested.
                    String[] permissions = requiredPermissions.toArray(new String[requiredPermissions.size()]);
                    clearPermissions();
                    ActivityCompat.requestPermissions(hostActivity, permissions, permissionRequestCode);
                    // Writes false under the same Camera key that was read above to decide whether
                    // to show this dialog.
                    WelderexHelper.setPermissionGranted(permissionDialog.getContext(), "Camera", false);
                }
            });
            permissionDialog = builder.create();
            permissionDialog.show();
        } else {
            showCoverMessage(false,message);
        }
    }

    /**
     * Shows a long toast near the bottom of the screen, using a red rounded view with a white
     * border; does nothing when hostActivity has not been set in onCreate.
     */
    private void showToast(String message) {
        if (hostActivity != null) {
            BottomBarColorResolver bottomBarColorResolver = new BottomBarColorResolver();

            TextView textView = new TextView(hostActivity);
            int bgColor = bottomBarColorResolver.getColor(hostActivity, R.color.welderex_red);

            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            textView.setText(message);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setColor(bgColor);
            drawable.setStroke(2, Color.WHITE);
            drawable.setCornerRadius(20.0f);

            textView.setBackground(drawable);
            textView.setPadding(20, 20, 20, 20);
            textView.setTextColor(Color.WHITE);

            Toast customToast = new Toast(hostActivity);
            customToast.setView(textView);
            customToast.setDuration(Toast.LENGTH_LONG);
            customToast.setGravity(Gravity.BOTTOM, 0, 80);
            customToast.show();

        }
    }

    /**
     * Appends every missing permission to requiredPermissions and its display name to
     * deniedPermissionNames, then returns true only if nothing was added. Below Android M it
     * returns true at once, since permissions there are granted at install. The lists are not
     * cleared here, so a second call without clearPermissions would add duplicates.
     */
    private boolean collectMissingPermissions() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int micGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);


        if (cameraGranted != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.CAMERA);
            deniedPermissionNames.add("Camera");
        }


        if (micGranted != PackageManager.PERMISSION_GRANTED) {
            requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
            deniedPermissionNames.add("Microphone");
        }

        return requiredPermissions.isEmpty();
    }

    /**
     * Wires the cover's button to this app's page in system settings.
     */
    private void setupPermissionButton() {
        TextView btnPermissionButton = (TextView) findViewById(R.id.btn_permissionButton);
        btnPermissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
            }
        });
    }

    /**
     * Joins the denied names with " , " and places them between the strings welderex_requires and
     * permissions_to_work_properly. With Camera and Microphone missing, the middle reads "Camera ,
     * Microphone". The empty check lets the first name start the list without a leading separator.
     */
    private String buildPermissionMessage() {

        String permissionsMessage = "";
        for (int i = 0; i < deniedPermissionNames.size(); i++) {

            if ("".equals(permissionsMessage)) {
                permissionsMessage = deniedPermissionNames.get(i);
            } else {
                permissionsMessage += " , " + deniedPermissionNames.get(i);
            }
        }


        String message = getResources().getString(R.string.welderex_requires) + " " + permissionsMessage + " " + getResources().getString(R.string.permissions_to_work_properly);
        return message;
    }

    /**
     * Empties both permission lists and opens this app's details page in system settings; the
     * result arrives under request code 854.
     */
    private void openAppSettings() {
        clearPermissions();
        Intent settings = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settings.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(settings, 854);
    }

    /**
     * Reuses one dialog across stops. It cannot be cancelled, so it blocks the screen until the
     * save task dismisses it in onPostExecute.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this,R.style.MyProgressDialog);
        }
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.processing_video));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }
    /**
     * Shows the full-screen cover; with statusGranted false it also sets the cover's opacity and
     * message text. The touch listener consumes every event, so nothing beneath the cover receives
     * touches while it is visible. Does nothing if the layout has no cover view.
     */
    public void showCoverMessage(boolean statusGranted,String permissionsMessage) {
        RelativeLayout rlPermissionRequired = (RelativeLayout) findViewById(R.id.playPause_wholeScreenCover);
        if(rlPermissionRequired != null) {
            TextView btnPermissionMessage = (TextView) rlPermissionRequired.findViewById(R.id.btn_permissionmessage);
            if(!statusGranted) {
                rlPermissionRequired.setAlpha(0.95f);

                btnPermissionMessage.setText(permissionsMessage);
            }
            rlPermissionRequired.setVisibility(View.VISIBLE);
            //disable clicks by setting on touch listener
            rlPermissionRequired.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_video_recording);
        activity=this;
        progressBar=(ProgressBar)findViewById(R.id.recording_progress_bar);
        maxProgress=progressBar.getMax();
        // Runs for 10000 ms with a 1 ms interval, so ticks arrive as often as the timer can
        // deliver them.
        countDownTimer = new CountDownTimer(10000, 1) {

            public void onTick(long millisUntilFinished) {
                // Elapsed time is the total minus what remains: with 7500 ms left, recordedMillis
                // is 2500.
                recordedMillis= (int)(10000-millisUntilFinished);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Multiplies before dividing in long arithmetic, so small values are not
                        // truncated to zero: 2500 ms with a maximum of 100 gives 25.
                        progressBar.setProgress((int)(recordedMillis*maxProgress/10000));
                    }
                });
            }

            public void onFinish() {
                // Skips the automatic stop once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                progressBar.setProgress(10000);
                // The timer only runs while recording, so this click takes the stop branch and
                // saves the clip at the ten-second limit.
                recordButton.performClick();
            }
        };
        fragmentManager = this.getFragmentManager();
        // The recording fragment is declared in the layout and found through the framework
        // FragmentManager, so this lookup must follow setContentView.
        recordingFragment = (ProfileVideoRecordingFragment) fragmentManager.findFragmentById(R.id.fragmentProfileVideoRecording);
        hostActivity = this;

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext());
        backButton=(Button)findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView btnCancel = (TextView) findViewById(R.id.btn_cancel);
        TextView btnOk = (TextView) findViewById(R.id.btn_ok);
        changeCameraButton=(Button)findViewById(R.id.btn_change_camera);
        changeCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordingFragment.switchCamera();
            }
        });
        recordButton=(Button)findViewById(R.id.btn_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment's own flag decides the branch, so the same button both starts and
                // stops.
                if(!recordingFragment.isRecording())
                {
                    AppLog.verbose("DEBUG", "Recording Started");
                    recordButton.setText(getResources().getString(R.string.stop_uppercase));
                    recordingFragment.startRecording();
                    countDownTimer.start();
                }
                else
                {
                    AppLog.verbose("DEBUG", "Recording Stopped");
                    recordButton.setText(getResources().getString(R.string.record_uppercase));
                    recordingFragment.stopRecording();
                    showProgressDialog();
                    // Each resume after a pause adds another capture path, and the last one is the
                    // clip saved. An empty list here would throw, so a start must have produced a
                    // path.
                    ArrayList<String> videoList=recordingFragment.getRecordedFiles();
                    String sourcePath=videoList.get(videoList.size()-1);
                    // Cancels the timer so onFinish cannot press the button again after a manual
                    // stop.
                    if(countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    // Runs on the thread pool, so the save does not queue behind other AsyncTasks
                    // on the default serial executor.
                    new ProfileVideoSaveTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sourcePath);

                }
            }
        });

        // Raises the record button and the progress bar by AppUtils.navigationBarHeightPx pixels above 40 dp
        // and 25 dp. For example, at density 2.0 with a height of 10 the button margin is 90 px.
        // This applies only when the height is positive.
        if(AppUtils.navigationBarHeightPx > 0)
        {
            final DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if(recordButton!=null)
            {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recordButton.getLayoutParams();
                params.setMargins(0,0,0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics) + AppUtils.navigationBarHeightPx);
                recordButton.setLayoutParams(params);
            }


            if(progressBar != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
                params.setMargins(0,0,0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, metrics) + AppUtils.navigationBarHeightPx);
                progressBar.setLayoutParams(params);
            }
        }

        // Permissions are checked after the UI is wired. When any is missing, ensurePermissions
        // puts the dialog or the cover over the recorder.
        setupPermissionButton();
        if (!collectMissingPermissions()) {
            ensurePermissions(this);
        }
    }

    /**
     * Empties both lists together, keeping permission strings and display names in step.
     */
    public void clearPermissions() {
        this.requiredPermissions.clear();
        this.deniedPermissionNames.clear();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so no tick or finish runs against a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }


    /**
     * Static, and holds the activity only through a WeakReference, so a pending save does not keep
     * a finished activity in memory; each phase first checks that the activity is still alive.
     */
    private static class ProfileVideoSaveTask extends AsyncTask<String, Void, String> {

        private WeakReference<ProfileVideoRecordingActivity> activityRef;

        ProfileVideoSaveTask(ProfileVideoRecordingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected String doInBackground(String... params) {

            ProfileVideoRecordingActivity activityNew = activityRef.get();
            if (activityNew != null && !activityNew.isFinishing()) {

                String sourcePath = params[0];
                // If transcoding throws, sourcePath keeps the raw capture path and that file is
                // saved instead.
                try {
                    sourcePath = activityNew.transcodeVideo(sourcePath, false);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                File file = new File(sourcePath);

                File savedFile;
                // The target is the app-specific external files directory named Assets.
                File directory = activityNew.hostActivity.getExternalFilesDir("Assets");

                // The name is the encrypted user prefix with any "==" removed, then
                // "_profile_video_", a random number from 0 to Integer.MAX_VALUE - 1, and ".mp4".
                String finalName = (AesCipher.encrypt(AppUtils.userPrefix).replaceAll("==", "")) + "_profile_video_" + new Random().nextInt(Integer.MAX_VALUE - 0 + 0) + ".mp4";
                AppLog.verbose("DEBUG",finalName);
                savedFile = new File(directory, finalName);

                AppLog.verbose("DEBUG",savedFile.getAbsolutePath());
                // Moves rather than copies. If the rename fails, the task returns null and the
                // activity finishes with RESULT_CANCELED.
                if (!file.renameTo(savedFile)) {
                    return null;
                }

                // The path is stored in the preferences file named by TAG; commit blocks until the
                // write is done, which here happens on the background thread.
                SharedPreferences sharedPreferences = AppUtils.getAppContext(activityNew).getSharedPreferences(TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("VIDEO_PROFILE_PATH",savedFile.getAbsolutePath());
                editor.commit();

                return savedFile.getAbsolutePath();
            }


            return null;

        }


        @Override
        protected void onPostExecute(String result) {

            // Touches the activity only if it still exists and is not finishing.
            ProfileVideoRecordingActivity activityNew = activityRef.get();
            if (activityNew != null && !activityNew.isFinishing()) {


                    if (activityNew.progressDialog != null) {
                        activityNew.progressDialog.dismiss();
                    }


                Intent returnIntent = new Intent();
                returnIntent.putExtra("VIDEO_PROFILE_PATH",result);
                // A non-null path means success: RESULT_OK with VIDEO_PROFILE_PATH set. A null
                // path gives RESULT_CANCELED with a null extra.
                activityNew.setResult(result != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,returnIntent);
                if (result != null) {
                    activityNew.showToast("Video will be updated shortly.");
                }
                activityNew.finish();
            }

        }
    }
}
