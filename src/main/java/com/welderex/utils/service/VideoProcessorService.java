package com.welderex.utils.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import app.api.response.ApiResponse;
import com.welderex.feed2.ThumbnailItem;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.google.gson.Gson;
import com.welderex.custom.FfmpegCommandBuilder;
import com.welderex.model.VidProcessDTO;
import com.welderex.utils.AppHelper;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.GsonRequest;
import com.welderex.utils.MediaUtils;
import com.welderex.utils.PostCallbacks;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.welderex.videotrimmer.task.TaskRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoProcessorService extends Service {
    public static final String TAG = VideoProcessorService.class.getName();
    /**
     * Chooses what onStartCommand returns; while false the service asks for START_NOT_STICKY.
     */
    private boolean redeliverIntent = false;
    /**
     * Cleared when the service stops itself from startNextTask or handlePendingFlags. onDestroy
     * sends its VIDSERVICESTOPPED broadcast only while this is still true, and onStartCommand sets
     * it back to true on every start.
     */
    private boolean running = true;

    /**
     * Application context, set in handleIntent; ensurePrefs, finishEncoding and both failure paths
     * of FfmpegJob pass it to AppUtils.getAppContext, so they expect handleIntent to have run
     * first.
     */
    Context context;
    /**
     * Main FFmpeg instance for the queued command and the chained closing-frame steps;
     * handleIntent, startProcessing, runStageTwo and the stage 2 branch reload it. Scaling uses a
     * separate instance loaded under TAG + NEW.
     */
    FFmpeg ffmpeg = null;
    LocalBroadcastManager broadcastManager = null;
    /**
     * Set from outside to ask handlePendingFlags to stop the service. It is cleared the first time
     * it is read, and it only takes effect when uniqueKey is set and names a different entry than
     * processingKey.
     */
    public static volatile boolean stopPending = false;
    /**
     * Asks handlePendingFlags to drop the current entry and start the next one; it takes effect
     * only when uniqueKey equals processingKey. The stop receiver also sets it.
     */
    public static volatile boolean cancelPending = false;
    /**
     * Key of the entry whose FfmpegJob command last started, copied from processingKey in
     * FfmpegJob.onStart; the stop receiver compares incoming keys against it.
     */
    public static String currentProcessKey = null;
    /**
     * Key named with a stop or cancel request. handlePendingFlags compares it with processingKey,
     * and onDestroy uses it to find the entry whose running flag may need clearing.
     */
    public static volatile String uniqueKey = null;

    /**
     * Key of the entry being worked on, set by handleIntent, startTask and startNextTask, and
     * compared with uniqueKey in handlePendingFlags.
     */
    String processingKey = null;

    /**
     * Preferences file holding the queued VidProcessDTO entries, opened on first use by
     * ensurePrefs.
     */
    SharedPreferences prefs = null;
    /**
     * Key last picked by the several-entry branch of startNextTask, which skips it so that branch
     * does not pick the same entry twice in a row.
     */
    private String lastKey = null;


    /**
     * On VIDPROCSTOPCURRENTPOSTING, the entry named by UNIQUEKEY is removed from the queue in
     * every case. Only when that key is the entry whose command last started does the receiver
     * also set cancelPending and move straight on to the next entry. It is registered in onCreate
     * and unregistered in onDestroy.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("VIDPROCSTOPCURRENTPOSTING")) {
                String key = intent.getStringExtra("UNIQUEKEY");
                ensurePrefs();
                PostManager.removeVidProcess(key, prefs);
                if (key != null && key.equals(currentProcessKey)) {
                    cancelPending = true;
                    startNextTask();
                }
            }
        }
    };

    /**
     * Marks the entry as running and saves it before its command reaches FFmpeg, so startNextTask
     * skips it and startTask takes its running branch. The returned job keeps the key and the
     * command for reruns.
     */
    private ExecuteBinaryResponseHandler createFfmpegCallback(final String key, final VidProcessDTO dto, final String[] oldCommand) {
        dto.setFFmpegRunning(true);
        PostManager.saveVidProcess(dto, prefs);
        return new FfmpegJob(this, dto, key, oldCommand);
    }

    /**
     * Callback for one queued command and every command chained from it. onSuccess hands over to
     * ConvertTask, which picks the next step from stage and passes this same handler on. All
     * chained steps therefore report back here and share retryCount, stage and progressPercent.
     */
    static class FfmpegJob extends ExecuteBinaryResponseHandler {

        final VideoProcessorService service;
        final VidProcessDTO jobDto;
        final String jobKey;
        final String[] jobCommand;

        /**
         * Step in the chain: 1 for the first command, 3 for the closing-frame loop video, 4 for
         * the concatenation, 2 for a half-size pass, and 0 or 10 around the final encode.
         */
        int stage = 1;
        /**
         * Reruns of the failed command: onPostExecute reruns while it is 0 or 1, and onFinish
         * reports a failure only while it is still 0.
         */
        int retryCount = 0;
        /**
         * Only the first Duration line has its whitespace collapsed.
         */
        boolean firstLine = true;
        /**
         * Reset in onStart and onFailure.
         */
        boolean lastCommandSucceeded = false;
        /**
         * Last progress value broadcast; an equal new value is not sent again.
         */
        int progressPercent = 0;
        /**
         * Copied from jobDto in onStart and null before the first command starts; onPostExecute
         * reads this copy.
         */
        VidProcessDTO dto = null;
        /**
         * Failure text kept from onFailure and reported by sendProfileInfo when the job gives up;
         * onStart clears it.
         */
        String errorMessage = null;

        FfmpegJob(VideoProcessorService service, VidProcessDTO dto, String key, String[] oldCommand) {
            this.service = service;
            this.jobDto = dto;
            this.jobKey = key;
            this.jobCommand = oldCommand;
        }

        /**
         * Runs after each successful command. doInBackground reloads the stored entry on the
         * thread pool and picks the next stage, running the encode itself when no FFmpeg step is
         * left. onPostExecute then starts the command for that stage on the main thread.
         */
        static class ConvertTask extends AsyncTask<String, Void, String> {
            final FfmpegJob job;
            final ExecuteBinaryResponseHandler handler;

            ConvertTask(FfmpegJob job, ExecuteBinaryResponseHandler handler) {
                this.job = job;
                this.handler = handler;
            }

            @Override
            protected String doInBackground(String... params) {
                job.service.ensurePrefs();
                // This key is FFmpeg's running key captured in onSuccess rather than jobKey.
                String key = params[0];
                // When the entry is no longer stored, stage keeps its old value. For example,
                // stage 1 after a successful first command then falls through to the last else of
                // onPostExecute and broadcasts completion.
                VidProcessDTO storedDto = PostManager.findVidProcess(job.service.prefs, key);
                if (storedDto != null) {
                    // Recording the finished cycle first makes a later startTask for this entry go
                    // to encoding instead of rerunning the stored command.
                    storedDto.setOneCycleComplete(true);
                    PostManager.saveVidProcess(storedDto, job.service.prefs);
                    String path = storedDto.getVideoFinalPath();
                    File temp = new File(path);
                    // Whole megabytes by integer division: 5,500,000 bytes gives 5, and a missing
                    // file gives 0.
                    String len = String.valueOf(temp.length() / 1024 / 1024);
                    int size = Integer.parseInt(len);

                    // downloaded videos: build the closing frame video next, then concatenate it
                    if (storedDto.isDownloded() && job.stage == 1) {
                        // Downloaded entry after its first command: the next step is the looped
                        // closing-frame video from startProcessing, and the new command starts
                        // with no reruns used.
                        job.retryCount = 0;
                        job.stage = 3;
                    } else if (storedDto.isDownloded() && job.stage == 3) {
                        // The loop video succeeded, so the concatenation in runStageTwo comes next
                        // with a fresh rerun count.
                        job.retryCount = 0;
                        job.stage = 4;
                    } else if (size > 1000 && job.stage == 1 && false) {
                        //start scaling
                        job.retryCount--;
                        job.stage = 2;
                    } else {
                        // Stage 0 marks the encode as in progress. It becomes 10 once beginEncode
                        // returns, or once a failed encode is finished without scaling, and
                        // onPostExecute treats 10 as the end of the chain.
                        job.stage = 0;
                        try {
                            // beginEncode reads the video metadata here on the pool thread and
                            // only queues the scale command, so stage becomes 10 once that command
                            // is queued, not when it ends.
                            job.service.beginEncode(storedDto, key, job.lastCommandSucceeded, job.dto.isDownloded());
                            job.stage = 10;//out of encoding loop
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            job.stage = 10;
                            // An exception in beginEncode finishes the entry as failed. For
                            // clicked or downloaded entries this puts back the path from before
                            // the last step.
                            job.service.finishEncoding(storedDto, key, false, job.dto.isDownloded());
                        }
                    }
                }
                return key;
            }

            @Override
            protected void onPostExecute(String key) {
                // Each branch runs on the main thread and starts its command with the same
                // handler, so the result comes back through onSuccess and a new ConvertTask.
                if (job.lastCommandSucceeded && job.stage == 2) {
                    job.service.handlePendingFlags();
                    // A fresh instance is loaded before the half-size command. If a command is
                    // still running, the entry is scaled as it is and reported complete.
                    job.service.ffmpeg = Application.loadFfmpeg(job.service.getApplicationContext(), VideoProcessorService.class.getName());
                    try {
                        job.service.runStageOne(job.dto, handler);
                    } catch (FFmpegCommandAlreadyRunningException ffe) {
                        ffe.printStackTrace();
                        job.service.startScaling(job.dto, key, job.lastCommandSucceeded, job.dto.isDownloded() ? 90 : 50);
                        job.service.broadcastComplete(job.dto, key);
                    }
                } else if (job.lastCommandSucceeded && job.stage == 3) {
                    job.service.handlePendingFlags();
                    // Stage 3 builds the looped closing-frame video. startProcessing itself falls
                    // back to scaling and completion when the source file or the command is
                    // missing.
                    job.service.startProcessing(job.dto, key, job.lastCommandSucceeded, handler);
                } else if (job.lastCommandSucceeded && job.stage == 4) {
                    job.service.handlePendingFlags();
                    // Stage 4 joins the original video and the closing-frame video into the _new
                    // path.
                    job.service.runStageTwo(job.dto, key, job.lastCommandSucceeded, handler);
                } else if (job.lastCommandSucceeded && job.stage == 10) {
                    //Do not do anything it is last ffmpeg command to be executed
                } else if (!job.lastCommandSucceeded) {
                    // Two reruns are allowed: at 0 and 1 the command runs again, and at 2 the job
                    // gives up. Before a rerun, the entry's final path and player path are set to
                    // the command's last argument and saved.
                    if (job.retryCount <= 1) {
                        if (job.jobCommand != null) {
                            String newPath = job.jobCommand[job.jobCommand.length - 1];
                            job.dto.setVideoFinalPath(newPath);
                            job.dto.getThumbDTO().setPlayerInfo(newPath);
                            PostManager.saveVidProcess(job.dto, job.service.prefs);
                        }
                        job.retryCount++;
                        try {
                            job.service.runFfmpeg(job.jobCommand, key, handler);
                        } catch (FFmpegCommandAlreadyRunningException e) {
                            // Only printed: no broadcast and no next task follow on this path.
                            e.printStackTrace();
                        }
                    } else {
                        // A downloaded entry that already reached a closing-frame step is not
                        // marked corrupted. It is scaled from its current path, and the frame
                        // assets named after its pre-processing path are deleted.
                        if (job.dto.isDownloded() && job.dto.getStage() > 0) {
                            job.service.startScaling(job.dto, key, job.lastCommandSucceeded, 90);
                            job.service.deleteTempFiles(job.dto.getOldFinalPath());
                        } else {
                            // Otherwise the stored entry is marked corrupted, which makes
                            // startNextTask skip it, and the matching post is saved with
                            // setUploading(true).
                            VidProcessDTO storedDto = PostManager.findVidProcess(job.service.prefs, key);
                            if (storedDto != null) {
                                storedDto.setCorrupted(true);
                                PostManager.saveVidProcess(storedDto, job.service.prefs);
                                SharedPreferences postManager = AppUtils.getAppContext(job.service.context).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
                                PostContent postContent = PostManager.findPost(postManager, key);
                                if (postContent != null) {
                                    postContent.setUploading(true);
                                    PostManager.savePost(postContent, postManager);
                                }
                            }
                            // A blank failure text is replaced so the report never goes out empty.
                            if (job.errorMessage == null || job.errorMessage.equals("")) {
                                job.errorMessage = "FFMPEG ERROR";
                            }
                            //send profile with error info
                            job.service.sendProfileInfo(job.errorMessage);
                            // Listeners hear about the failure before the queue moves on.
                            Intent intent = new Intent("VIDEOPORCESSINTENT");
                            intent.putExtra("action", "VIDEOCONVFAILED");
                            intent.putExtra("UNIQUEID", key);
                            job.service.broadcastManager.sendBroadcast(intent);
                            job.service.startNextTask();
                        }
                    }
                } else {
                    // finished: remove the temporary frame assets of downloaded videos
                    if (job.dto.isDownloded() && job.dto.getFrameVidPath() != null) {
                        // deleteTempFiles works from the frame video's base name, which is the
                        // name runStageTwo used for its .webp and .txt files.
                        String lastInput = job.dto.getFrameVidPath();
                        job.service.deleteTempFiles(lastInput);
                    }
                    job.service.broadcastComplete(job.dto, key);
                }
            }
        }

        // called when the command starts
        @Override
        public void onStart() {
            // Runs at the start of every command, reruns and chained steps included. It publishes
            // the key for the stop receiver, clears the success flag so onFinish can tell a
            // failure, and lets pending stop or cancel requests act before any output.
            VideoProcessorService.currentProcessKey = service.processingKey;
            lastCommandSucceeded = false;
            service.handlePendingFlags();
            dto = jobDto;
            errorMessage = null;
        }

        // called when the command succeeds
        @Override
        public void onSuccess(final String message) {
            // In this class lastCommandSucceeded is true once the last command succeeded. The branches in
            // ConvertTask.onPostExecute and in onFinish() read it that way.
            lastCommandSucceeded = true;
            // In the shown calls this running key and jobKey are both the entry's unique content
            // id.
            String currentKey = service.ffmpeg.getRunningKey();
            // The follow-up reads preferences and media files, so it runs on the thread pool and
            // not in the callback.
            new ConvertTask(this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{currentKey});
        }

        // called when the command has ended
        @Override
        public void onFinish() {
            // Only a failure of the first run is handled here. The entry is marked corrupted, its
            // post is saved with setUploading(true), the error is reported, VIDEOCONVFAILED is
            // broadcast and the next entry starts. After a rerun, retryCount is above 0 and this
            // block is skipped.
            if (retryCount == 0 && !lastCommandSucceeded) {
                if (errorMessage == null || errorMessage.equals("")) errorMessage = "FFMPEG ERROR";
                //send profile with error info
                service.sendProfileInfo(errorMessage);
                VidProcessDTO storedDto = PostManager.findVidProcess(service.prefs, jobKey);
                if (storedDto != null) {
                    storedDto.setCorrupted(true);
                    PostManager.saveVidProcess(storedDto, service.prefs);
                    SharedPreferences postManager = AppUtils.getAppContext(service.context).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
                    PostContent postContent = PostManager.findPost(postManager, jobKey);
                    if (postContent != null) {
                        postContent.setUploading(true);
                        PostManager.savePost(postContent, postManager);
                    }
                }
                Intent intent = new Intent("VIDEOPORCESSINTENT");
                intent.putExtra("action", "VIDEOCONVFAILED");
                intent.putExtra("UNIQUEID", jobKey);
                service.broadcastManager.sendBroadcast(intent);
                service.startNextTask();
            }
            AppLog.verbose("PROCESS_INFO", "FFmpeg on finished called");
        }

        // called for each output line of the command
        @Override
        public void onProgress(final String message) {
            // Stop and cancel requests are checked on every output line, while progress is parsed
            // only when Application.isRefreshing() is true.
            service.handlePendingFlags();
            AppLog.verbose("PROCESS_INFO", "FFmpeg Msg " + jobKey + " progress is " + progressPercent);
            if (Application.isRefreshing()) {
                VidProcessDTO storedDto = PostManager.findVidProcess(service.prefs, jobKey);
                if (storedDto == null) return;
                // For chained steps (stage above 1), a base of 40 becomes 20 with 40 added
                // afterwards, and a base of 90 becomes 10 with 90 added afterwards, so these steps
                // fill the range above the first step.
                int basePercent = storedDto.getBasePercent();
                String msg = message;
                if (msg.contains("Duration:")) {
                    if (firstLine) {
                        msg = msg.replaceAll("\\s*\\s", " ").trim();
                        firstLine = false;
                    }
                }
                if (msg.startsWith("frame=")) {
                    // Status lines look like frame=  … time=00:01:30.00 …; turning double spaces
                    // into single ones and splitting on a space isolates the time= token.
                    String[] mGarbage = msg.replaceAll("\\s\\s", " ").split(" ");
                    if (stage > 1) {
                        if (basePercent == 40) {
                            basePercent = 20;
                        } else if (basePercent == 90) {
                            basePercent = 10;
                        }
                    }
                    for (int i = 0; i < mGarbage.length; i++) {
                        String string = mGarbage[i];
                        if (string.startsWith("time=")) {
                            String[] splitRates = string.split("\\=")[1].split(":");
                            float minutes = Float.parseFloat(splitRates[1]);
                            float seconds = Float.parseFloat(splitRates[2]);
                            if (minutes > 0) {
                                seconds = seconds + (minutes * 60);
                            }
                            // Example: time=00:01:30.00 in a 180 s video is 90 s. With basePercent
                            // 40 at stage 1 this gives round(0.5 × 40) = 20, and at stage 3 it
                            // gives round(0.5 × 20) + 40 = 50.
                            int progress = Math.round((seconds / storedDto.getDurationKey()) * basePercent);

                            if (stage > 1) {
                                if (basePercent == 20) {
                                    progress += 40;
                                } else if (basePercent == 10) {
                                    progress += 90;
                                }
                            }
                            // Only a changed value is stored, and values of 0 and 1 are never
                            // broadcast.
                            if (progress != progressPercent) {
                                progressPercent = progress;
                                AppLog.verbose("PROCESS_INFO", "FFmpeg key " + jobKey + " progress is " + progressPercent);
                                if (progressPercent > 1)
                                    service.broadcastProgress(jobKey, progressPercent, "VIDEOPROGRESS");
                            }
                            // The first time= token ends the scan of the line.
                            return;
                        }
                    }
                }
            }
        }

        // called when the command fails
        @Override
        public void onFailure(final String message) {
            // Only records the failure; onFinish, which the library calls afterwards, decides what
            // to do about it.
            lastCommandSucceeded = false;
            AppLog.verbose("CREZYFFMPEG", message);
            errorMessage = message;
        }
    }

    /**
     * Starts one queue entry. The stored copy must still exist and its source files must be
     * readable; after that, the entry's state picks the action. An
     * FFmpegCommandAlreadyRunningException from execute is only printed, and the entry stays
     * marked running because createFfmpegCallback saved that flag first.
     */
    private void startTask(VidProcessDTO savedObject, int basePercent) {
        AppHelper.enableService(VideoProcessorService.class.getName());
        try {
            ensurePrefs();
            VidProcessDTO dto = PostManager.findVidProcess(prefs, savedObject.getUniqueContentId());
            if (dto != null) {
                String key = savedObject.getUniqueContentId();
                // processingKey is set before handlePendingFlags, so a pending cancel for this
                // same key is acted on here.
                processingKey = key;
                handlePendingFlags();
                AppLog.verbose("PROCESS_INFO", " Start processing UID In ffmpeg " + key);

                if (savedObject.getRawVideoPath() != null) {
                    File rawFile = new File(savedObject.getRawVideoPath());
                    // The working copy sits in the app's external TEMP folder under the entry's
                    // file name; finishEncoding clears it later.
                    File tempFile = new File(getApplicationContext().getExternalFilesDir("TEMP"), savedObject.getFileName());
                    if (!rawFile.canRead() || !tempFile.canRead()) {
                        // source files are gone, drop the queued entry
                        ensurePrefs();
                        // Returns without starting another entry.
                        PostManager.removeVidProcess(key, prefs);
                        return;
                    }
                }

                // An entry whose commands already finished only needs finishEncoding; progress is
                // set to 40 first.
                if (savedObject.isFFmpegFinished()) {
                    broadcastProgress(key, 40, "VIDEOPROGRESS");
                    new AsyncTask<String, Void, String>() {
                        @Override
                        protected String doInBackground(String... params) {
                            try {
                                // Runs on the pool because finishEncoding copies files. Any
                                // Throwable becomes null, which onPostExecute turns into
                                // startNextTask.
                                finishEncoding(dto, params[0], true, dto.isDownloded());
                            } catch (Throwable throwable) {
                                return null;
                            }
                            return params[0];
                        }

                        @Override
                        protected void onPostExecute(String destFile) {
                            // This success path does not call startNextTask itself; finishEncoding
                            // calls it when it finds the stored post.
                            if (destFile != null) {
                                Intent intent = new Intent("VIDEOPORCESSINTENT");
                                intent.putExtra("action", "VIDEOCOMPLETE");
                                intent.putExtra("videoScreenShotPath", dto.getVideoScreenShotPath());
                                intent.putExtra("videoFinalPath", dto.getVideoFinalPath());
                                intent.putExtra("UNIQUEID", dto.getUniqueContentId());
                                broadcastManager.sendBroadcast(intent);
                            } else {
                                startNextTask();
                            }
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{dto.getUniqueContentId()});
                } else {
                    String[] command = savedObject.getFfmpegCommand();
                    // a command is already running for this tag
                    if (ffmpeg.isRunning(TAG)) return;
                    // Decision order: an entry that is not running and has not completed a cycle
                    // starts its stored command. An entry that has completed a cycle goes straight
                    // to encoding. A running entry without a completed cycle only has its flag
                    // cleared, and only when its key differs from ffmpeg.getRunningKey().
                    if (!savedObject.isFFmpegRunning()) {
                        if (!savedObject.isOneCycleComplete()) {
                            // The running flag is saved before execute. If startTask reaches this
                            // entry again, it takes the running branch instead of starting a
                            // second copy of the command.
                            ExecuteBinaryResponseHandler handler = createFfmpegCallback(key, savedObject, command);
                            ffmpeg.execute(command, key, handler);
                        } else {
                            try {
                                beginEncode(savedObject, key, true, savedObject.isDownloded());
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    } else {
                        if (!savedObject.isOneCycleComplete()) {
                            if (savedObject.isFFmpegRunning() && !savedObject.isOneCycleComplete()) {
                                // A running flag left over under a key that is not FFmpeg's
                                // running key is cleared and saved. Nothing starts here, so the
                                // entry waits for a later startTask.
                                if (!key.equals(ffmpeg.getRunningKey())) {
                                    savedObject.setFFmpegRunning(false);
                                    PostManager.saveVidProcess(savedObject, prefs);
                                }
                            }
                        } else {
                            try {
                                beginEncode(savedObject, key, true, savedObject.isDownloded());
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                // The entry is gone from preferences, so the remove call only confirms that, and
                // the next entry is tried.
                PostManager.removeVidProcess(savedObject.getUniqueContentId(), prefs);
                startNextTask();
            }
        } catch (FFmpegCommandAlreadyRunningException ffme) {
            ffme.printStackTrace();
        }
    }

    /**
     * Builds the looped closing-frame video for a downloaded entry. Example: the final path
     * /d/clip.mp4 gives a watermarked frame named from clip, a loop output
     * Assets/clip_finalframe.mp4 and a new final path /d/clip_new.mp4, with stage 1 saved. When
     * the file is missing, or the builder fails or returns no command, the entry is scaled as it
     * is and completion is broadcast.
     */
    private VidProcessDTO startProcessing(VidProcessDTO dto, final String key, boolean firstStepDone, ExecuteBinaryResponseHandler handler) {
        ffmpeg = Application.loadFfmpeg(getApplicationContext(), VideoProcessorService.class.getName());
        try {
            String videoUri = dto.getVideoFinalPath();
            // String.replace changes every occurrence of .mp4 in the path, not only the one at the
            // end.
            String newUri = videoUri.replace(".mp4", "_new.mp4");
            File storagePath = new File(videoUri);
            if (storagePath.exists()) {
                String[] videoArray = videoUri.split("/");
                String fileName = videoArray[videoArray.length - 1].replace(".mp4", "");

                File snap = MediaUtils.createWatermarkedFrame(getApplicationContext(), storagePath.getAbsolutePath(), fileName);
                File assets = AppHelper.createVideoFile(getApplicationContext(), "Assets", fileName + "_finalframe.mp4");

                // Starts as an empty array, so a builder exception leads to the fallback below.
                Object[] loopParams = new Object[0];
                try {
                    loopParams = FfmpegCommandBuilder.buildLoopVideoArgs(storagePath, snap, assets.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The builder's result is used only when it has at least two elements and a
                // command in slot 0.
                if (loopParams != null && loopParams.length >= 2 && loopParams[0] != null) {
                    String[] command = (String[]) loopParams[0];
                    dto.setFrameVidPath(assets.getAbsolutePath());
                    dto.setOldFinalPath(videoUri);
                    dto.setVideoFinalPath(newUri);
                    dto.setStage(1);

                    // The stored copy gets the old path, the stage and the new final path. The
                    // frame video path is set only on the in-memory dto that the handler holds.
                    VidProcessDTO storedDto = PostManager.findVidProcess(prefs, dto.getUniqueContentId());
                    if (storedDto != null) {
                        storedDto.setOldFinalPath(videoUri);
                        storedDto.setStage(1);
                        storedDto.setVideoFinalPath(newUri);
                        PostManager.saveVidProcess(storedDto, prefs);
                    }
                    // Success brings the chain back to ConvertTask at stage 3, which moves it on
                    // to 4.
                    runFfmpeg(command, dto.getUniqueContentId(), handler);
                    return dto;
                } else {
                    startScaling(dto, key, firstStepDone, dto.isDownloded() ? 90 : 50);
                }
            } else {
                startScaling(dto, key, firstStepDone, dto.isDownloded() ? 90 : 50);
            }

            // Reached only through the fallbacks above: scaling has been queued, and completion is
            // broadcast at once without waiting for it.
            broadcastComplete(dto, key);
        } catch (Exception e) {
            // Any exception also falls back to scaling, with 50 or 90 as the base count.
            startScaling(dto, key, firstStepDone, !dto.isDownloded() ? 50 : 90);
            broadcastComplete(dto, key);
        }
        return dto;
    }


    /**
     * Half-size pass that writes /d/clip.mp4 to /d/clip_new.mp4 through the job's handler. Only
     * the new final path is saved to the stored copy; the old path stays on the in-memory dto. The
     * method throws when a command is already running, and onPostExecute turns that into scaling
     * plus completion.
     */
    private void runStageOne(VidProcessDTO dto, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        String videoUri = dto.getVideoFinalPath();
        String newUri = videoUri.replace(".mp4", "_new.mp4");
        String[] command = FfmpegCommandBuilder.buildHalfSizeArgs(videoUri, newUri);
        dto.setOldFinalPath(videoUri);
        dto.setVideoFinalPath(newUri);
        VidProcessDTO storedDto = PostManager.findVidProcess(prefs, dto.getUniqueContentId());
        if (storedDto != null) {
            storedDto.setVideoFinalPath(newUri);
            PostManager.saveVidProcess(storedDto, prefs);
        }
        ffmpeg.execute(command, dto.getUniqueContentId(), handler);
    }


    /**
     * Concatenation step: joins the original video at oldFinalPath with the closing-frame video
     * into the current final path, which is the _new file from startProcessing, and saves stage 2.
     * Both inputs must exist; otherwise the entry is scaled as it is and completion is broadcast.
     */
    private VidProcessDTO runStageTwo(VidProcessDTO dto, String key, boolean firstStepDone, ExecuteBinaryResponseHandler handler) {
        ffmpeg = Application.loadFfmpeg(getApplicationContext(), VideoProcessorService.class.getName());
        try {
            String frameVidPath = dto.getFrameVidPath();
            String oldFinalPath = dto.getOldFinalPath();
            File oldFile = new File(oldFinalPath);
            File frameFile = new File(frameVidPath);
            if (oldFile.exists() && frameFile.exists()) {
                String[] frameArray = frameVidPath.split("/");
                String fileName = frameArray[frameArray.length - 1].replace(".mp4", "");
                // A leftover .webp named after the frame video is removed before the builder runs.
                // The .txt cache file with the same base name is passed to the builder, and
                // deleteTempFiles later removes both.
                File webPFile = AppHelper.createCacheFile(getApplicationContext(), fileName + ".webp", "Assets");
                AppHelper.deleteFileOrDir(getApplicationContext(), webPFile.getAbsolutePath());
                String videoFinalPath = dto.getVideoFinalPath();
                File txtFile = AppHelper.createCacheFile(getApplicationContext(), fileName + ".txt", "Assets");

                Object[] concatParams = new Object[0];
                try {
                    concatParams = FfmpegCommandBuilder.buildConcatArgs(oldFinalPath, frameVidPath, videoFinalPath, txtFile);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (concatParams != null && concatParams.length >= 2 && concatParams[0] != null) {
                    String[] command = (String[]) concatParams[0];
                    dto.setOldFinalPath(oldFinalPath);
                    dto.setVideoFinalPath(videoFinalPath);
                    dto.setStage(2);

                    VidProcessDTO storedDto = PostManager.findVidProcess(prefs, dto.getUniqueContentId());
                    if (storedDto != null) {
                        storedDto.setOldFinalPath(oldFinalPath);
                        storedDto.setVideoFinalPath(videoFinalPath);
                        storedDto.setStage(2);
                        PostManager.saveVidProcess(storedDto, prefs);
                    }
                    // Success returns to ConvertTask at stage 4, which then runs the encode.
                    runFfmpeg(command, dto.getUniqueContentId(), handler);
                    return dto;
                } else {
                    startScaling(dto, key, firstStepDone, dto.isDownloded() ? 90 : 50);
                }
            } else {
                startScaling(dto, key, firstStepDone, dto.isDownloded() ? 90 : 50);
            }

            broadcastComplete(dto, key);
        } catch (Exception e) {
            startScaling(dto, key, firstStepDone, !dto.isDownloded() ? 50 : 90);
            broadcastComplete(dto, key);
        }
        return dto;
    }

    /**
     * Sends VIDEOCOMPLETE with the current screenshot and final path, then advances the queue. The
     * fallback paths rely on this to move on.
     */
    private void broadcastComplete(VidProcessDTO dto, String key) {
        Intent intent = new Intent("VIDEOPORCESSINTENT");
        intent.putExtra("action", "VIDEOCOMPLETE");
        intent.putExtra("videoScreenShotPath", dto.getVideoScreenShotPath());
        intent.putExtra("videoFinalPath", dto.getVideoFinalPath());
        intent.putExtra("UNIQUEID", key);
        broadcastManager.sendBroadcast(intent);
        startNextTask();
    }

    /**
     * Scales the final video on the second FFmpeg instance. Through the callback, it finishes the
     * entry with the output path on success, or as failed otherwise. computeCropSizes, given half
     * the source size as the target, decides between scaleAndCrop and scaleVideo.
     */
    private void startScaling(final VidProcessDTO dto, final String key, boolean firstStepDone, int baseCount) {

        PostCallbacks.UploadListener callback = new PostCallbacks.UploadListener() {
            @Override
            public void onUploadSuccess(String finalPath) {
                dto.setVideoFinalPath(finalPath);
                // finishEncoding keeps this new output path because the pass counts as successful.
                finishEncoding(dto, key, true, false);
            }

            @Override
            public void onUploadFailed() {
                AppLog.verbose("FAILED", "FAILED");
                // A failed scale finishes as failed, which restores oldFinalPath when one is set.
                finishEncoding(dto, key, false, false);
            }
        };
        // Example: /d/clip_new.mp4 has the extension mp4 and gives the output /d/clip_new_out.mp4;
        // a name without a dot gets _out.mp4 appended instead.
        String[] assetUriArray = dto.getVideoFinalPath().split(File.separator);
        String extension = assetUriArray[assetUriArray.length - 1];
        String[] ext = extension.split("\\.");
        if (ext != null && ext.length > 1) {
            extension = ext[ext.length - 1];
        } else {
            extension = "";
        }

        String output;
        String outFileName = dto.getVideoFinalPath();
        if (extension.length() > 0)
            output = outFileName.replace("." + extension, "_out" + ".mp4");
        else
            output = outFileName.concat("_out" + ".mp4");

        Float[] ratios = readVideoMetadata(dto.getVideoFinalPath());
        // Example: a 1080 × 1920 source gives a 540 × 960 target, and the int cast drops the half
        // pixel of odd sizes.
        float width = ratios[0] / 2f;
        float height = ratios[1] / 2f;
        Float[] measure = computeCropSizes(dto.getVideoFinalPath(), (int) width, (int) height);
        if (measure != null && measure[0] != null) {
            scaleAndCrop(dto.getVideoFinalPath(), output, measure, key, callback);
        } else {
            scaleVideo(dto.getVideoFinalPath(), output, key, callback, measure[4]);
        }
    }

    /**
     * Marks the entry as running and past its first cycle and saves it before scaling, so a later
     * startTask sends it straight to encoding. The base count is 90 for downloaded entries and
     * twice AppUtils.timeoutSeconds otherwise.
     */
    private void beginEncode(VidProcessDTO dto, final String key, boolean firstStepDone, boolean downloaded) {
        dto.setFFmpegRunning(true);
        dto.setOneCycleComplete(true);
        PostManager.saveVidProcess(dto, prefs);
        int finalCount;
        if (downloaded) {
            finalCount = 90;
        } else {
            finalCount = AppUtils.timeoutSeconds * 2;
        }
        startScaling(dto, key, firstStepDone, finalCount);
    }

    /**
     * Deletes, on the thread pool, three helper files named after the given path's base name:
     * <name>_finalframe.mp4 in the Assets video folder, and <name>.webp and <name>.txt in the
     * Assets cache folder. Each deletion has its own try block, so one failing does not stop the
     * others, and errors are ignored.
     */
    private void deleteTempFiles(String lastInput) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                String[] assetUriArray = params[0].split("/");
                String fileName = assetUriArray[assetUriArray.length - 1].replace(".mp4", "");
                try {
                    File frameVidFile = AppHelper.createVideoFile(getApplicationContext(), "Assets", fileName + "_finalframe.mp4");
                    if (frameVidFile != null && frameVidFile.exists()) {
                        //Delete frame file
                        AppHelper.deleteFileOrDir(getApplicationContext(), frameVidFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                }
                try {
                    File webPFile = AppHelper.createCacheFile(getApplicationContext(), fileName + ".webp", "Assets");
                    if (webPFile != null && webPFile.exists()) {
                        AppHelper.deleteFileOrDir(getApplicationContext(), webPFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                }
                try {
                    File txtFile = AppHelper.createCacheFile(getApplicationContext(), fileName + ".txt", "Assets");
                    if (txtFile != null && txtFile.exists()) {
                        AppHelper.deleteFileOrDir(getApplicationContext(), txtFile.getAbsolutePath());
                    }
                } catch (Exception e) {
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{lastInput});
    }

    /**
     * Broadcasts the value in ffmpegPercentCounts under the given action type with isNotification
     * set; the broadcast manager is created on first use.
     */
    private void broadcastProgress(String key, int progress, String type) {
        if (broadcastManager == null)
            broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        Intent intent = new Intent("VIDEOPORCESSINTENT");
        intent.putExtra("action", type);
        intent.putExtra("UNIQUEID", key);
        intent.putExtra("ffmpegPercentCounts", progress);
        intent.putExtra("isNotification", true);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Scales to 480 pixels wide with an even height that keeps the aspect ratio (-2), square
     * pixels, H.264 video and AAC audio at CRF 23, with faststart moving the index to the front of
     * the file. If the TAG + NEW instance is busy, the input path is reported as the result, so
     * the entry finishes with the unscaled file.
     */
    private void scaleVideo(final String inPath, final String outPath, final String key, final PostCallbacks.UploadListener callback, final Float duration) {
        try {
            String[] complexCommand = {"-y", "-i", inPath, "-filter_complex"
                    , "scale=480:-2" + ", setsar=1:1", "-c:v", "libx264", "-c:a", "aac"
                    , "-crf", "23", "-tune", "zerolatency", "-preset", "faster", "-movflags", "+faststart", outPath};

            FFmpeg ffmpegNew = Application.loadFfmpeg(this, TAG + "NEW");
            ffmpegNew.execute(complexCommand, TAG, new FFmpegExecuteResponseHandler() {
                int progress = 40;
                boolean success = false;

                // failure
                @Override
                public void onFailure(String message) {
                    AppLog.verbose("FFMPEGERROR", "" + message);
                    success = false;
                }

                // success
                @Override
                public void onSuccess(String message) {
                    success = true;
                }

                // finish
                @Override
                public void onFinish() {
                    // 70 is sent whatever the outcome, before the callback finishes the entry.
                    broadcastProgress(key, 70, "VIDEOPROGRESS");
                    if (success) {
                        AppLog.verbose("FFMPEGSUCCESSScaleND", "mOutputFile === " + outPath);
                        callback.onUploadSuccess(outPath);
                    } else {
                        callback.onUploadFailed();
                    }
                }

                // start
                @Override
                public void onStart() {
                    progress = 40;
                }

                // progress line
                @Override
                public void onProgress(String message) {
                    String msg = message;
                    if (msg.contains("Duration:")) {
                        msg = msg.replaceAll("\\s*\\s", " ").trim();
                    }
                    if (msg.startsWith("frame=")) {
                        String[] garbage = msg.replaceAll("\\s\\s", " ").split(" ");
                        for (int i = 0; i < garbage.length; i++) {
                            String string = garbage[i];
                            if (string.startsWith("time=")) {
                                String time = string.split("\\=")[1];
                                String[] rates = time.split(":");
                                float mins = Float.parseFloat(rates[1]);
                                float seconds = Float.parseFloat(rates[2]);
                                if (mins > 0) seconds = seconds + (mins * 60);
                                // Example: 30 s into a 60 s video gives round(0.5 × 30) = 15, and
                                // AppUtils.timeoutSeconds is then added before the value is
                                // broadcast.
                                int progressPer = Math.round((seconds / duration) * 30);
                                if (progressPer != progress) {
                                    progress = progressPer + AppUtils.timeoutSeconds;
                                    if (progress > 1)
                                        broadcastProgress(key, progress, "VIDEOPROGRESS");
                                }
                                return;
                            }
                        }
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException ffme) {
            callback.onUploadSuccess(inPath);
        }
    }

    /**
     * metaData comes from computeCropSizes as width, height, horizontal offset, vertical offset
     * and duration. A crop is added only when an offset is positive, and it keeps the middle. For
     * [540, 1000, 0, 20, d], the video is scaled to 540.0 wide and cropped to 540.0 × 960.0,
     * starting 20.0 pixels from the top.
     */
    private void scaleAndCrop(final String inFile, final String toFile, final Float[] metaData, final String key, final PostCallbacks.UploadListener callback) {
        String mCropArgs = "";
        if (metaData[2] > 0 || metaData[3] > 0) {
            mCropArgs = ", " + "setsar=1:1" + ", " + " crop="
                    + (metaData[0] - (metaData[2] * 2)) + ":"
                    + (metaData[1] - (metaData[3] * 2)) + ":" + metaData[2] + ":"
                    + metaData[3];
        }
        try {
            String[] complexCommand = {"-y", "-i", inFile, "-filter_complex", "scale=" + metaData[0] + ":" + "-2" + mCropArgs, "-c:v", "libx264", "-c:a", "aac"
                    , "-crf", "23", "-tune", "zerolatency", "-movflags", "+faststart", toFile};
            FFmpeg ffmpegNew = Application.loadFfmpeg(this, TAG + "NEW");
            ffmpegNew.execute(complexCommand, TAG, new FFmpegExecuteResponseHandler() {
                // Progress runs from AppUtils.timeoutSeconds up to twice that value. Values above
                // progressLimit are not sent, and onFinish always sends the limit itself.
                int progress = AppUtils.timeoutSeconds;
                final int progressLimit = (AppUtils.timeoutSeconds + AppUtils.timeoutSeconds);
                boolean success = false;

                // failure
                @Override
                public void onFailure(String message) {
                    AppLog.verbose("FFMPEGERROR", "" + message);
                    success = false;
                }

                // success
                @Override
                public void onSuccess(String message) {
                    success = true;
                }

                // finish
                @Override
                public void onFinish() {
                    broadcastProgress(key, progressLimit, "VIDEOPROGRESS");
                    if (success) {
                        AppLog.verbose("FFMPEGSUCCESS", "mOutputFile === " + toFile);
                        callback.onUploadSuccess(toFile);
                    } else {
                        AppLog.verbose("FFMPEGERROR", "mOutputFile === " + toFile);
                        callback.onUploadFailed();
                    }
                }

                // start
                @Override
                public void onStart() {
                    progress = AppUtils.timeoutSeconds;
                }

                // progress line
                @Override
                public void onProgress(String message) {
                    String msg = message;
                    if (msg.contains("Duration:")) {
                        msg = msg.replaceAll("\\s*\\s", " ").trim();
                    }
                    AppLog.verbose("PROCESS_INFOScaleNCrop", msg);

                    if (msg.startsWith("frame=")) {
                        String[] garbage = msg.replaceAll("\\s\\s", " ").split(" ");
                        for (int i = 0; i < garbage.length; i++) {
                            String string = garbage[i];
                            if (string.startsWith("time=")) {
                                String time = string.split("\\=")[1];
                                String[] rates = time.split(":");
                                float mins = Float.parseFloat(rates[1]);
                                float seconds = Float.parseFloat(rates[2]);
                                if (mins > 0) seconds = seconds + (mins * 60);
                                int progressPer = Math.round((seconds / metaData[4]) * 30);
                                if (progressPer != progress) {
                                    progress = progressPer + AppUtils.timeoutSeconds;
                                    if (progress > 1) {
                                        if (progress <= progressLimit) {
                                            broadcastProgress(key, progress, "VIDEOPROGRESS");
                                        }
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException ffme) {
            // A busy instance reports the uncropped input as the result.
            callback.onUploadSuccess(inFile);
        }
    }

    /**
     * Runs a chained command on the main instance under the entry's key; it throws if that
     * instance already has a command running.
     */
    private void runFfmpeg(String[] command, String key, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        ffmpeg.execute(command, key, handler);
    }

    /**
     * Works out a scale size and crop offsets from the source size and a target, and returns
     * [width, height, x offset, y offset, duration]. When the source already matches the target,
     * slots 0 to 3 stay null and startScaling uses scaleVideo. Example: a 720 × 720 source with a
     * 360 × 360 target is square, both sides become 360, the ratios match, and the result is [360,
     * 360, 0, 0, duration].
     */
    private Float[] computeCropSizes(String mDownload, int targetWidth, int targetHeight) {
        Float[] metaData = readVideoMetadata(mDownload);
        int orientation;
        float newHeight = 0f;
        float newWidth = 0f;
        if (metaData[1] < metaData[0]) orientation = -1;
        else if (metaData[1].floatValue() == metaData[0].floatValue()) orientation = 0;
        else orientation = 1;


        if (metaData[1].floatValue() != metaData[0].floatValue()) {
            // A source already at the target width and taller than the target height keeps its
            // full size.
            if (metaData[0] == targetWidth && (metaData[1] > targetHeight * 2 || metaData[1] > targetHeight)) {
                newWidth = metaData[0];
                newHeight = metaData[1];
            } else if (metaData[0] == targetWidth && metaData[1] == targetHeight) {
                newWidth = 0f;
                newHeight = 0f;
            } else {
                // Any other non-square source is fitted to the target by AppHelper.fitFloatSize.
                float[] scaledSize = AppHelper.fitFloatSize(metaData[0], metaData[1], targetWidth, targetHeight, false);
                newWidth = scaledSize[0];
                newHeight = scaledSize[1];
            }
        } else {
            // A square source becomes a square with the larger target side.
            newHeight = targetWidth > targetHeight ? targetWidth : targetHeight;
            newWidth = newHeight;
        }

        Float[] sizes = new Float[5];

        if (metaData[1] != targetHeight || metaData[0] != targetWidth) {
            if (newHeight != 0) metaData[1] = newHeight;
            if (newWidth != 0) metaData[0] = newWidth;

            float origRatio = metaData[1] / metaData[0];
            float filtRatio = (float) targetHeight / targetWidth;
            sizes[0] = metaData[0];
            sizes[1] = metaData[1];
            // When the ratios differ, each offset is half the gap to the target on that axis, as a
            // positive number. Example: 540 × 1000 against a 540 × 960 target gives x 0 and y 20.
            if (origRatio != filtRatio) {
                float diffW = 0;
                if (metaData[0] != targetWidth) {
                    diffW = targetWidth - metaData[0];
                    diffW = diffW / 2;
                    sizes[2] = Math.abs(diffW);
                } else {
                    sizes[2] = 0f;
                }

                float diffH = 0;
                if (metaData[1] != targetHeight) {
                    diffH = targetHeight - metaData[1];
                    diffH = diffH / 2;
                    sizes[3] = Math.abs(diffH);
                } else {
                    sizes[3] = 0f;
                }
            } else {
                sizes[0] = metaData[0];
                sizes[1] = metaData[1];
                sizes[2] = 0f;
                sizes[3] = 0f;
            }
        }
        // The duration stays in slot 4, so both scaling paths can turn time= into progress.
        sizes[4] = metaData[2];
        return sizes;
    }

    /**
     * Ends an entry. Entries whose post was clicked, or that are downloaded, have the screenshot
     * and video files copied to the image and video folders, the stored post filled, and the
     * upload scheduled. Other entries only have their post enabled with page count 50.
     * startNextTask runs only when the matching post is found, and the entry is removed from the
     * queue at the end in both cases.
     */
    private void finishEncoding(final VidProcessDTO dto, final String key, boolean pass, boolean downloaded) {
        dto.setFFmpegFinished(true);
        dto.setFFmpegRunning(false);
        if ((dto.isPostClicked() || dto.isDownloded())) {
            // A failed pass falls back to the path from before the last step.
            if (!pass && dto.getOldFinalPath() != null) {
                dto.setVideoFinalPath(dto.getOldFinalPath());
                PostManager.saveVidProcess(dto, prefs);
            }
            String screenShotPath = dto.getVideoScreenShotPath();
            File mImageFile = new File(screenShotPath);

            File dest = AppHelper.createImageFile(null, "HootImages", getApplicationContext());
            AppHelper.copyFileAndRegister(context, mImageFile, dest);
            dto.setVideoScreenShotPath(dest.getAbsolutePath());

            ThumbnailItem vdto = dto.getThumbDTO();
            String videoUri = dto.getVideoFinalPath();
            String[] videoArray = videoUri.split("/");
            // Example: /x/clip_out.m3u8 gives the copy name clip_out.mp4 and the source
            // /x/clip.mp4. Other names, such as the _out.mp4 from scaling, pass through both
            // replacements unchanged.
            String finalPath = videoArray[videoArray.length - 1].replace("m3u8", "mp4");
            String m3uFilePath = videoUri.replace("_out.m3u8", ".mp4");
            File m3uFile = new File(m3uFilePath);
            File dest2 = AppHelper.createVideoFile(context, "HootVideos", finalPath);
            AppHelper.copyFileAndRegister(context, m3uFile, dest2);
            // The player path points at the copy returned by copyHlsSegments, not at the source
            // file.
            String copiedPlayerInfo = copyHlsSegments(videoUri);
            vdto.setPlayerInfo(copiedPlayerInfo);
            dto.setThumbDTO(vdto);
            SharedPreferences postsManager = AppUtils.getAppContext(context).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
            PostContent content = PostManager.findPost(postsManager, key);
            if (content != null) {
                content.setPageCount(70);
                content.setPreview(dto.getThumbDTO());
                content.setSummary(dto.getVideoScreenShotPath());
                content.setThumbnail(dto.getChannelIds());
                content.setTitle(dto.getCaption());
                content.setReported(dto.isPublic());
                content.setZipFile(dto.getEventId());
                content.setYoutubeId(dto.getEventDetailId());
                content.setTags(dto.getHashTags());
                content.setEnabled(true);
                content.setHidden(false);
                content.setPinned(false);
                content.setPublished(dto.isDownloded());
                // When the copied player file exists, its byte length is stored through
                // setLikeCount and the unique view count is reset to 0.
                String playerInfo = dto.getThumbDTO().getPlayerInfo();
                File m3uFinalFile = new File(playerInfo);
                if (m3uFinalFile.isFile() && m3uFinalFile.exists()) {
                    content.setUniqueViewCount(0);
                    content.setLikeCount((int) m3uFinalFile.length());
                }
                PostManager.savePost(content, postsManager);
                AppLog.verbose("PROCESS_INFO", "Call Upload for " + key);
                // The upload is scheduled only after the post has been saved with the new paths.
                AppHelper.scheduleUpload(content, getApplicationContext());
                PostManager.removeVidProcess(key, prefs);
                startNextTask();
            }
            // The entry's TEMP working copy is cleared in the background.
            TaskRunner.execute(new TaskRunner.BackgroundTask(TAG, 0L, TAG) {
                @Override
                public void run() {
                    String fileName = dto.getFileName();
                    AppHelper.clearExternalFolder(context, "TEMP/" + fileName);
                }
            });
        } else {
            SharedPreferences postsManager = AppUtils.getAppContext(context).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
            PostContent pc = PostManager.findPost(postsManager, key);
            if (pc != null) {
                pc.setPageCount(50);
                pc.setEnabled(true);
                PostManager.savePost(pc, postsManager);
                PostManager.removeVidProcess(key, prefs);
                startNextTask();
            }
        }
        //Delete the saved info from the queue
        PostManager.removeVidProcess(key, prefs);
    }

    /**
     * Copies every file in the video's folder whose name starts with the video's name up to its
     * first dot and ends in ts, then copies the video itself, into the video folder, and returns
     * the copied video's path. Example: /x/clip_out.m3u8 copies clip_out0.ts, clip_out1.ts and
     * then clip_out.m3u8.
     */
    private String copyHlsSegments(String videoUri) {
        //copy the playlist and its segments to the HootVideos folder
        String[] array = videoUri.split("/");
        File videoFile = new File(videoUri);
        String[] name = videoFile.getName().split("\\.");
        String startsWith = name[0];
        File parent = videoFile.getParentFile();
        File[] files = parent.listFiles();
        for (File file : files) {
            AppLog.verbose("DIRECNAMEFILE", file.getName());
            if (file.isFile()) {
                if (file.getName().startsWith(startsWith) && file.getName().endsWith("ts")) {
                    String segname = file.getName();
                    String[] segArray = segname.split("/");
                    String segmentName = segArray[segArray.length - 1];
                    File dest = AppHelper.createVideoFile(context, "HootVideos", segmentName);
                    AppHelper.copyFileAndRegister(context, file, dest);
                }
            }
        }
        String vidName = array[array.length - 1];
        File destFile = AppHelper.createVideoFile(context, "HootVideos", vidName);
        AppHelper.copyFileAndRegister(context, videoFile, destFile);
        return destFile.getAbsolutePath();
    }

    /**
     * Picks the next entry from the stored queue or stops the service. With a single entry, it
     * starts that entry only if it is neither corrupted nor running. With several, it takes the
     * first non-corrupted entry whose key differs from lastKey. Example: with A corrupted, B equal
     * to lastKey and C clean, C starts.
     */
    final void startNextTask() {
        ensurePrefs();
        ArrayList<VidProcessDTO> list = PostManager.getVidProcesses(prefs);

        boolean isFinished = true;

        if (list != null && !list.isEmpty()) {
            if (list.size() == 1) {
                VidProcessDTO dto = list.get(0);

                if (!dto.isCorrupted()) {
                    if (!dto.isFFmpegRunning()) {
                        AppLog.verbose("UPLOADING_VIDEO", "VPS " + dto.getUniqueContentId());
                        // This path leaves lastKey unchanged; startTask sets processingKey itself.
                        startTask(dto, dto.getBasePercent());
                        isFinished = false;
                    }
                }

            } else {
                for (VidProcessDTO vidProcessDTO : list) {

                    if (!vidProcessDTO.isCorrupted()) {
                        if (!vidProcessDTO.getUniqueContentId().equals(lastKey)) {
                            AppLog.verbose("UPLOADING_VIDEO", "VPS " + vidProcessDTO.getUniqueContentId());
                            processingKey = vidProcessDTO.getUniqueContentId();
                            lastKey = processingKey;
                            AppLog.verbose("PROCESS_INFO", "goToNextTask() UniqueKey is " + processingKey + "\n Sattus" + vidProcessDTO.isCorrupted());
                            startTask(vidProcessDTO, vidProcessDTO.getBasePercent());
                            isFinished = false;
                            break;
                        }
                    }
                }
            }
        }

        // Nothing was started: debug logging goes off, the service is disabled, and running is
        // cleared so onDestroy sends no stopped broadcast; then the service stops.
        if (isFinished) {
            Application.setDebugLogging(false);
            AppHelper.disableService(VideoProcessorService.class.getName());
            running = false;
            stopSelf();
        }
    }

    /**
     * Returns [width, height, duration in seconds]; for example, 12500 ms becomes 12.5. When the
     * width or height metadata cannot be parsed, the size of a frame from getFrameAtTime is used
     * instead. The retriever is released in finally, even when parsing throws.
     */
    private Float[] readVideoMetadata(String mDownload) {
        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        try {
            mm.setDataSource(mDownload);
            Float duration = Float.parseFloat(mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            duration = duration / 1000;
            float width;
            float height;
            try {
                width = Integer.parseInt(mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = Integer.parseInt(mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception e) {
                Bitmap bitmap = mm.getFrameAtTime();
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                bitmap.recycle();
            }
            return new Float[]{width, height, duration};
        } finally {
            try {
                mm.release();
            } catch (Exception releaseError) {
            }
        }
    }

    /**
     * Opens the queue preferences on first use, through the context set in handleIntent.
     */
    final void ensurePrefs() {
        if (prefs == null)
            prefs = AppUtils.getAppContext(context).getSharedPreferences(PostManager.vidManagerKey, Context.MODE_PRIVATE);
    }

    /**
     * Consumes the stop and cancel requests. A stop applies when uniqueKey names a different entry
     * than processingKey; a cancel applies when it names the same entry. Both loop on
     * Application.checkFfmpeg while the main instance reports TAG as running, then either stop the
     * service or start the next entry.
     */
    final void handlePendingFlags() {
        if (stopPending) {
            stopPending = false;
            if (uniqueKey != null) {
                if (!uniqueKey.equals(processingKey)) {
                    AppLog.verbose("PROCESS_INFO", "ProcessingKey was " + processingKey + " and uniqueKey is " + uniqueKey);
                    Application.setDebugLogging(false);
                    if (ffmpeg != null) {
                        while (ffmpeg.isRunning(TAG)) {
                            Application.checkFfmpeg(ffmpeg, TAG);
                        }
                    }
                    running = false;
                    AppHelper.disableService(VideoProcessorService.class.getName());
                    stopSelf();
                }
            }
        }

        if (cancelPending) {
            cancelPending = false;
            if (uniqueKey != null) {
                if (uniqueKey.equals(processingKey)) {
                    if (ffmpeg != null) {
                        while (ffmpeg.isRunning(TAG)) {
                            Application.checkFfmpeg(ffmpeg, TAG);
                        }
                    }
                    startNextTask();
                    // uniqueKey is cleared only after the next entry has been started.
                    uniqueKey = null;
                }
            }
        }
    }

    /**
     * Posts the failure text, with client Android and AppUtils.userPrefix as uId, through the
     * app's Volley queue. The response is ignored, and errors are only printed.
     */
    final void sendProfileInfo(String errorMessage) {
        String url = "https://videoapp.example/api/profileapi/getinfo";
        HashMap<String, String> params = new HashMap<>();
        params.put("client", "Android");
        params.put("info", errorMessage);
        params.put("uId", AppUtils.userPrefix);

        GsonRequest myReq = new GsonRequest(
                url
                , Request.Method.POST
                , params
                , ApiResponse.class
                , null
                , new Response.Listener<ApiResponse>() {
            @Override
            public void onResponse(ApiResponse response) {

            }
        }
                , new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        Application.addRequest(myReq);
    }

    private boolean isFfmpegRunning() {
        AppLog.verbose("PROCESS_INFO", "FFmpeg state is " + ffmpeg + " and its " + (ffmpeg != null ? ffmpeg.isRunning(TAG) : "not running"));
        // Returns false while no instance has been loaded yet.
        return ffmpeg != null && ffmpeg.isRunning(TAG);
    }

    /**
     * Loads the main FFmpeg instance and the context on every start command. For PROCESS_ADD with
     * no command running under TAG, the entry JSON in post_content is decoded with Gson and
     * startTask runs on the thread pool. A PROCESS_ADD that arrives while a command is running
     * starts nothing here. An intent that is null or has no extras stops the service.
     */
    public void handleIntent(Intent intent) {
        AppHelper.enableService(VideoProcessorService.class.getName());
        ffmpeg = Application.loadFfmpeg(this, TAG);
        Application.setDebugLogging(true);
        context = getApplicationContext();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String action;
                if (broadcastManager == null)
                    broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
                action = extras.getString("ACTION");
                if (action.equalsIgnoreCase("PROCESS_ADD")) {
                    AppLog.verbose("PROCESS_INFO", "ProcessingKey is " + processingKey + " and uniqueKey is " + uniqueKey);
                    if (!isFfmpegRunning()) {
                        AppLog.verbose("PROCESS_INFO", "FFmpeg not running");
                        VidProcessDTO dto = null;
                        String savedInstance = extras.getString("post_content");
                        if (savedInstance != null) {
                            dto = new Gson().fromJson(savedInstance, VidProcessDTO.class);
                        }
                        processingKey = dto.getUniqueContentId();
                        new AsyncTask<VidProcessDTO, Void, Void>() {
                            @Override
                            protected Void doInBackground(VidProcessDTO... params) {
                                startTask(params[0], params[0].getBasePercent());
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new VidProcessDTO[]{dto});
                    }
                }
            } else {
                AppHelper.disableService(VideoProcessorService.class.getName());
                stopSelf();
            }
        } else {
            AppHelper.disableService(VideoProcessorService.class.getName());
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Unregistering first keeps a single registration of the receiver.
        if (stopReceiver != null) {
            if (broadcastManager == null)
                broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("VIDPROCSTOPCURRENTPOSTING");
            broadcastManager.unregisterReceiver(stopReceiver);
            broadcastManager.registerReceiver(stopReceiver, intentFilter);
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Application.setDebugLogging(false);
        if (broadcastManager == null)
            broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        broadcastManager.unregisterReceiver(stopReceiver);
        Intent intent = new Intent("VIDSERVICESTOPPED");
        intent.putExtra("action", "STOPPED");
        // The stopped broadcast goes out only when the service did not stop itself through
        // startNextTask or handlePendingFlags, both of which clear running.
        if (running)
            broadcastManager.sendBroadcast(intent);
        AppHelper.disableService(VideoProcessorService.class.getName());
        if (ffmpeg != null) {
            //Check last process and set its isRunning to false
            String lastKey = uniqueKey;
            // The entry named by uniqueKey loses its running flag if it matches ffmpeg.getRunningKey(), so the
            // next start does not treat it as still in flight.
            VidProcessDTO dto = PostManager.findVidProcess(prefs, lastKey);
            if (dto != null) {
                if (dto.getUniqueContentId().equals(ffmpeg.getRunningKey())) {
                    dto.setFFmpegRunning(false);
                    PostManager.saveVidProcess(dto, prefs);
                }
            }
            // Both the instance and its running processes are stopped after the running flag has
            // been saved.
            ffmpeg.kill();
            ffmpeg.killRunningProcesses();
            AppLog.verbose("FFMPEG", "FFMPEG STOPPED");
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset on every start, so onDestroy broadcasts again unless the service stops itself.
        running = true;
        AppHelper.enableService(VideoProcessorService.class.getName());
        handleIntent(intent);
        // START_NOT_STICKY unless redeliverIntent is set, so the system does not restart a killed
        // service to redeliver this intent.
        return (redeliverIntent) ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }
}
