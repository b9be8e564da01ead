/*
 * Downloads a feed item's media, prepares it and starts the screen for recording a reaction, with
 * a horizontal progress dialog tracking the work. startImageDownload or startVideoDownload fetch
 * the file on an AsyncTask; openReactionIfReady then picks the overlay, creator or duet screen,
 * whose launch method fills an Intent for prepareAndLaunch. Videos are checked by
 * ReactionVideoCheckTask and scaled by scaleVideo when needed, and finishWithPath starts the
 * activity. The int state, the paused flag and the pending intent and path are shared by these
 * steps, so pause and resume can hide the dialog, report a failure or repeat the launch.
 */
package com.welderex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.welderex.convert.CdnAssetLoader;
import com.welderex.convert.DownloadMarker;
import com.welderex.custom.FfmpegCommandBuilder;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.database.AppDatabase;
import com.welderex.duet.DuetActivity;
import com.welderex.duet_overlay.ScreenOverlayActivity;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.MediaHelper;
import com.welderex.utils.PostCallbacks;
import com.welderex.videotrimmer.task.DelayedTaskRunner;
import com.welderex.videotrimmer.task.TaskRunner;
import com.live.hootout.R;

import com.welderex.feed2.ThumbnailItem;

import java.io.File;
import java.lang.ref.WeakReference;

public class ReactionMediaLauncher {
    /**
     * Set by pause and cleared by resume. While it is true the dialog stays hidden, progress
     * updates are dropped and finishWithPath holds the launch back until resume.
     */
    public boolean paused;
    /**
     * Supplies resources, file folders and the UI thread, and starts the next screen; the tasks
     * and listeners reach it through the launcher.
     */
    MyFeedsReplyActivity hostActivity;
    private ThumbnailItem mediaItem;
    private EventsDataDTO eventData;
    ProgressDialog progressDialog;
    private boolean overlayMode;
    /**
     * Static so the static nested tasks can hand it to their downloaders; each constructor sets it
     * from the host activity.
     */
    private static AppDatabase database;
    /**
     * Latest download task, kept so cancelTasks can cancel it; the check task started by
     * prepareAndLaunch is not stored here.
     */
    private AsyncTask<Void, Void, Void> task;
    /**
     * Stage used by resume: 1 while a download runs, 2 while the file is prepared, 3 once a path
     * is ready to launch, -1 after a failure, -2 after an export completes; it returns to 0 once
     * the activity is started.
     */
    int state = 0;
    /**
     * Intent saved by prepareAndLaunch and path saved by prepareAndLaunch or finishWithPath;
     * resume reuses both at state 3 to repeat a launch that was held back while paused.
     */
    private Intent pendingIntent = null;
    private String pendingPath = null;

    /**
     * Updates whether to go ahead once the file is ready and which screen to use, then tries the
     * launch at once. A download that has already finished proceeds right away; otherwise the
     * dialog is shown again if proceeding was requested.
     */
    public void setReplyFlags(boolean proceed_, boolean overlay_){
        proceedWhenReady = proceed_;
        overlayMode = overlay_;
        openReactionIfReady();
    }

    private final String logTag = ReactionMediaLauncher.class.getName();

    /**
     * Builds the dialog and shows it at once; setupDialog runs last so the media item is known for
     * its message. The download itself starts only when startImageDownload or startVideoDownload
     * is called.
     */
    public ReactionMediaLauncher(MyFeedsReplyActivity activity, ThumbnailItem mediaItem_, EventsDataDTO eventsDataDTO,
                                 boolean overlayMode_, boolean downloaded_, boolean proceedWhenReady_, int mode, boolean isScoria) {
        paused = false;
        hostActivity = activity;
        mediaItem = mediaItem_;
        eventData = eventsDataDTO;
        overlayMode = overlayMode_;
        downloaded = downloaded_;
        proceedWhenReady = proceedWhenReady_;
        useOriginalSource = isScoria;
        task = null;
        database = AppDatabase.getInstance(hostActivity);
        setupDialog();
    }

    /**
     * Reads the size and duration of a video and works out its scaled size and crop within the given bounds.
     * The result handed back is always a fixed array of ones.
     */
    public float[] computeDimensions(String localPath, int boundW, int boundH) {
        Bitmap bmp = null;
        MediaMetadataRetriever retriever =
                new MediaMetadataRetriever();
        try {
        // Throws if the file cannot be opened; VideoDownloadTask catches this to treat the file as
        // unusable.
        retriever.setDataSource(localPath);
        String durationMs = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION);
        // Duration metadata is in milliseconds and becomes seconds here, e.g. "15300" gives 15.3;
        // a missing value makes parseFloat throw before any size is read.
        float rawSeconds = Float.parseFloat(durationMs);
        rawSeconds /= 1000;
        float width;
        float height;
        try {
            String widthStr = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);

            String heightStr = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            width = Integer.parseInt(widthStr);
            height = Integer.parseInt(heightStr);
            int rotation = Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // After a quarter turn the shown width is the stored height, so the two are swapped: a
            // 1920x1080 stream with rotation 90 is treated as 1080x1920.
            if(rotation == 90f || rotation == 270f) {
                float swap = height;
                height = width;
                width = swap;
            }
        } catch (Exception ex) {
            bmp = retriever.getFrameAtTime();
            width = bmp.getWidth();
            height = bmp.getHeight();
            bmp.recycle();
        }
        int widthVsHeight;
        if (height < width) {
            widthVsHeight = -1;
        }
        else if (height == width) {
            widthVsHeight = 0;
        }
        else {
            widthVsHeight = 1;
        }
        float newWidth = 0f;
        float newHeight = 0f;
        // A non-square video keeps its size only when its width already equals boundW and its
        // height exceeds boundH. An exact match with the bounds leaves both new values at 0, and
        // any other size is fitted by MediaHelper.fitFloatSize.
        if (height != width) {
            if (!(width == boundW && (height > boundH * 2 || height > boundH))) {
                if (!(width == boundW && height == boundH)) {
                    float[] newVals = MediaHelper.fitFloatSize(width, height, boundW, boundH, false);
                    newWidth = newVals[0];
                    newHeight = newVals[1];
                }
            }
            else {
                newWidth = width;
                newHeight = height;
            }
        }
        else {
            // A square video becomes a square whose side is the larger bound, e.g. bounds 540x1170
            // give 1170x1170.
            int bigger;
            if (boundW > boundH) {
                bigger = boundW;
            }
            else {
                bigger = boundH;
            }
            newWidth = bigger;
            newHeight = bigger;
        }
        // Offsets are worked out only when the source is not exactly the bound size; a zero new
        // width or height falls back to the source value.
        if (!(height == boundH && width == boundW)) {
            float lastWidth = width;
            float lastHeight = height;
            if (newHeight != 0f) {
                lastHeight = newHeight;
            }
            if (newWidth != 0f) {
                lastWidth = newWidth;
            }
            float ratioVideo = lastHeight/lastWidth;
            float ratioBanner = (float) boundH/boundW;

            // Layout: width, height, x offset, y offset, duration in seconds.
            float[] values = new float[5];
            values[0] = lastWidth;
            values[1] = lastHeight;
            // Each offset is half the gap between the bound and the fitted size, i.e. the margin
            // on one side: fitted 540x960 in bounds 540x1170 gives an x offset of 0 and a y offset
            // of |1170 - 960|/2 = 105.
            if (ratioVideo != ratioBanner) {
                if (lastWidth != boundW) {
                    values[2] = Math.abs((boundW - lastWidth)/2f);
                }
                else {
                    values[2] = 0f;
                }
                if (lastHeight != boundH) {
                    values[3] = Math.abs((boundH - lastHeight)/2f);
                }
                else {
                    values[3] = 0f;
                }
            }
            else {
                // No crop here
                values[2] = 0f;
                values[3] = 0f;
            }
            values[4] = rawSeconds;
        }
        return new float[]{1f,1f,1f,1f, 1f};
        } finally {
            try {
                // Runs on every path, including when parsing throws.
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Moves the video at origPath over the one at changesNeeded when it is at least as long,
     * and records the size of the new file.
     */
    private boolean replaceIfLonger(String origPath, String changesNeeded) {
        File to = new File(changesNeeded);
        File from = new File(origPath);
        // A missing or empty source file leaves the target untouched and returns false.
        if (from.exists()&&from.length() > 0) {
            MediaMetadataRetriever firstRetriever = new MediaMetadataRetriever();
            float firstSecs = 0;
            float secondSecs = 0;
            try {

                // One retriever reads both durations in turn; an unreadable file or a missing
                // duration throws out of this method after the finally has released it.
                firstRetriever.setDataSource(origPath);
                String dur =
                        firstRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                firstSecs = Float.parseFloat(dur);

                firstRetriever.setDataSource(changesNeeded);
                dur = firstRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                secondSecs = Float.parseFloat(dur);
            }
            finally {
                try {
                    firstRetriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
            // Ensures that replace happens only when safe
            AppLog.verbose("TIMES", firstSecs + "==" + secondSecs);
            // Durations are in milliseconds and a tie also counts, so an equally long source
            // replaces the target.
            if (firstSecs >= secondSecs) {
                from.renameTo(to);

                from.delete();

                // The CDN key is the second piece of the media URL split on "=", e.g. "x?id=abc"
                // gives "abc", so the URL must contain one. Event keys get ".mp4" appended when
                // missing, matching the URL built in VideoDownloadTask, and the new file size is
                // recorded under that URL.
                String[] cdnUrls = mediaItem.getMediaUrl().split("=");
                if (mediaItem.isEvent() && !cdnUrls[1].endsWith(".mp4"))
                    cdnUrls[1] = cdnUrls[1] + ".mp4";
                String mediaUrl = hostActivity.getResources().getString(R.string.cdn_url) + "/" + cdnUrls[1];
                recordDownload(mediaUrl, to);
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    /**
     * Shows the dialog at the halfway mark with the processing message, then builds an Intent for
     * ScreenOverlayActivity and hands it to prepareAndLaunch, which adds the source path before
     * the activity starts. Event items are sent in event mode with their DTO; other items are sent
     * in reply mode.
     */
    private void launchOverlay(String tags, Integer parentId, boolean replyToAll_, String bgPath, int mode, boolean eventAppliedMode,
                               EventsDataDTO eventsDataDTO, ThumbnailItem feedsDTO, boolean isPublic) {
        progressDialog.setMax(100);
        progressDialog.setProgress(50);
        progressDialog.setMessage(hostActivity.getResources().getString(R.string.processing));
        if (!paused) {
            showDialog();
        }

        Intent overlayIntent = new Intent(hostActivity.getApplicationContext(), ScreenOverlayActivity.class);
        overlayIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        overlayIntent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_REPLY_ACTIVITY");
        overlayIntent.putExtra("INPUTMODE", mode);
        if (!eventAppliedMode) {
            overlayIntent.putExtra("IS_REPLYMODE", true);
            overlayIntent.putExtra("IS_REPLY_TO_ALL", replyToAll_);
        }
        else {
            overlayIntent.putExtra("IS_REPLYMODE", false);
            overlayIntent.putExtra("IS_REPLY_TO_ALL", false);
            overlayIntent.putExtra("eventDetailsDTO", eventsDataDTO);
            overlayIntent.putExtra("IS_EVENTAPPLIEDMODE", eventAppliedMode);
        }

        // A missing parent id is sent as 0.
        int parent;
        if (parentId != null) {
            parent = parentId;
        }
        else {
            parent = 0;
        }
        overlayIntent.putExtra("parentId", parent);
        overlayIntent.putExtra("CHANNELS", tags);
        overlayIntent.putExtra("ISPUBLIC", isPublic);

        prepareAndLaunch(bgPath, overlayIntent);
    }

    /**
     * Same steps as launchOverlay, but it targets DuetActivity and starts it with
     * FLAG_ACTIVITY_NEW_TASK instead of bringing an existing instance to the front.
     */
    private void launchDuet(String tags, Integer parentId, boolean replyToAll_, String bgPath,
                            int mode, boolean eventAppliedMode, EventsDataDTO eventsDataDTO, ThumbnailItem feedsDTO,
                            boolean isPublic) {
        progressDialog.setMax(100);
        progressDialog.setProgress(50);
        progressDialog.setMessage(hostActivity.getResources().getString(R.string.processing));
        if (!paused) {
            showDialog();
        }

        Intent duetIntent = new Intent(hostActivity.getApplicationContext(), DuetActivity.class);
        duetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        duetIntent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_REPLY_ACTIVITY");
        duetIntent.putExtra("INPUTMODE", mode);
        if (!eventAppliedMode) {
            duetIntent.putExtra("IS_REPLYMODE", true);
            duetIntent.putExtra("IS_REPLY_TO_ALL", replyToAll_);
        }
        else {
            duetIntent.putExtra("IS_REPLYMODE", false);
            duetIntent.putExtra("IS_REPLY_TO_ALL", false);
            duetIntent.putExtra("eventDetailsDTO", eventsDataDTO);
            duetIntent.putExtra("IS_EVENTAPPLIEDMODE", eventAppliedMode);
        }

        int parent;
        if (parentId != null) {
            parent = parentId;
        }
        else {
            parent = 0;
        }
        duetIntent.putExtra("parentId", parent);
        duetIntent.putExtra("CHANNELS", tags);
        duetIntent.putExtra("ISPUBLIC", isPublic);
        prepareAndLaunch(bgPath, duetIntent);
    }

    /**
     * Creator counterpart of launchOverlay. In event mode the downloaded path is written into the
     * event DTO before it is added, so eventsDataDTO must then be non-null. With the
     * original-source flag the path is also sent as SOURCEFILEPATH now, and finishWithPath may set
     * it again later. The dialog is shown with show() directly, without the dim settings of
     * showDialog.
     */
    public void launchCreator(String tags, Integer parentId, boolean replyToAll, boolean eventAppliedMode,
                              EventsDataDTO eventsDataDTO, String bgPath) {
        progressDialog.setMax(100);
        progressDialog.setProgress(50);
        progressDialog.setMessage(hostActivity.getResources().getString(R.string.processing));
        if (!paused) {
            progressDialog.show();
        }

        Intent creatorIntent = new Intent(hostActivity, CreatorActivity.class);
        creatorIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        creatorIntent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_REPLY_ACTIVITY");
        if (!eventAppliedMode) {
            creatorIntent.putExtra("IS_REPLYMODE", true);
            creatorIntent.putExtra("IS_REPLY_TO_ALL", replyToAll);
        }
        else {
            creatorIntent.putExtra("IS_REPLYMODE", false);
            creatorIntent.putExtra("IS_REPLY_TO_ALL", false);
            eventsDataDTO.setDownloadedBackgroundVideoPath(bgPath);
            creatorIntent.putExtra("eventDetailsDTO", eventsDataDTO);
            creatorIntent.putExtra("IS_EVENTAPPLIEDMODE", eventAppliedMode);
        }
        creatorIntent.putExtra("CHANNELS", tags);
        int parent;
        if (parentId != null) {
            parent = parentId;
        }
        else {
            parent = 0;
        }
        creatorIntent.putExtra("parentId", parent);
        if (useOriginalSource) {
            creatorIntent.putExtra("SOURCEFILEPATH", bgPath);
        }
        prepareAndLaunch(bgPath, creatorIntent);
    }

    /**
     * Replaces the stored task, so cancelTasks only reaches the latest download.
     */
    public void startImageDownload() {
        task = new ImageDownloadTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the item's image on the thread pool. The launcher is held weakly, and each
     * callback stops when it is gone.
     */
    static class ImageDownloadTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<ReactionMediaLauncher> launcherRef;

        ImageDownloadTask(ReactionMediaLauncher launcher) {
            launcherRef = new WeakReference<>(launcher);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ReactionMediaLauncher launcher = launcherRef.get();
            if (launcher == null) {
                return null;
            }

            launcher.state = 1;
            // The image URL is the CDN base from resources plus the media id, and the file is
            // named after the id with a .png suffix in the app's external files folder.
            String mediaUrl = launcher.hostActivity.getResources().getString(R.string.cdn_url) + "/" +
                    launcher.mediaItem.getMediaId();
            String fileName = launcher.mediaItem.getMediaId().toString() + ".png";
            File file = new File(launcher.hostActivity.getExternalFilesDir("HootImages"), fileName);

            FileDownloader downloader = new ImageDownloadListener(this, database, launcher);
            launcher.downloaded = downloader.download(mediaUrl, file);

            // One retry into the same file; the result stays in downloaded for onPostExecute.
            if (!launcher.downloaded) {
               File tryFile = new File(launcher.hostActivity.getExternalFilesDir("HootImages"), fileName);
               launcher.downloaded = downloader.download(mediaUrl, tryFile);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ReactionMediaLauncher launcher = launcherRef.get();
            if (launcher == null) {
                return;
            }
            AppLog.verbose("DOWNLOADPROG", "DWSUCCESS");
            if (isCancelled()) {
                return;
            }
            // A failed download sets state -1, and resume then dismisses the dialog and shows the
            // failure toast, either now or on the next resume if paused.
            if (!launcher.downloaded) {
                launcher.state = -1;
                if (!launcher.paused) {
                    launcher.resume();
                }
                return;
            }
            // downloaded is set on the UI thread before the launch is tried, and the launch still
            // waits for proceedWhenReady.
            launcher.downloaded = true;
            launcher.openReactionIfReady();
        }
    }

    public void startVideoDownload() {
        task = new VideoDownloadTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isDone() {
        return done;
    }

    private boolean done = false;
    /**
     * After cancel(true) the AsyncTask runs onCancelled instead of onPostExecute, so no launch
     * follows; VideoDownloadTask also checks isCancelled between its retry steps.
     */
    public void cancelTasks() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Only hides the dialog: running tasks continue, and later steps check paused before showing
     * the dialog or starting an activity.
     */
    public void pause() {
        paused = true;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Picks the action from state: at 0 or below the dialog is dismissed, with a failure toast for
     * negative states. Otherwise the dialog comes back when proceeding was requested, and at state
     * 3 the held-back launch is repeated with the saved intent, path and scale result.
     */
    public void resume() {
        paused = false;
        if (progressDialog != null) {
            if (state <= 0) {
                progressDialog.dismiss();
                if (state < 0) {
                    Toast.makeText(hostActivity, "Failed to download", Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (proceedWhenReady) {
                showDialog();
            }
            if (state == 3) {
                finishWithPath(pendingIntent, pendingPath, scaleFailed);
            }
        }
    }

    /**
     * True once the media file is on disk; openReactionIfReady needs it together with
     * proceedWhenReady.
     */
    private boolean downloaded = false;
    private boolean proceedWhenReady = false;
    /**
     * Remembered by finishWithPath so that resume can repeat its call.
     */
    private boolean scaleFailed = false;
    /**
     * Set from the constructor's isScoria flag. It selects the creator screen, sends the source
     * path in launchCreator and fixes AppUtils.scaleFactor at 2 around scaling.
     */
    private boolean useOriginalSource = false;

    /**
     * Downloads the item's video. Plain files are fetched directly with progress. For a URL ending
     * in m3u8, a readable local file from before is used as it is; otherwise the stream is fetched
     * by CdnAssetLoader and converted with ffmpeg in onPostExecute. usesMpeg and convertResult
     * carry that choice and the stream data from the background thread to onPostExecute.
     */
    private static class VideoDownloadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<ReactionMediaLauncher> launcherRef;

        VideoDownloadTask(ReactionMediaLauncher launcher) {
            launcherRef = new WeakReference<>(launcher);
        }

        private boolean usesMpeg = false;
        private Object[] convertResult = null;

        @Override
        protected Void doInBackground(Void... voids) {
            ReactionMediaLauncher launcher = launcherRef.get();
            if (launcher == null) {
                return null;
            }
            launcher.state = 1;
            // The media URL must contain "=": the piece after it is the CDN key and the file name
            // for events, while other items use their media id.
            String[] cdnUrls = launcher.mediaItem.getMediaUrl().split("=");
            String fileName = (launcher.mediaItem.isEvent()) ?
                    cdnUrls[1] : launcher.mediaItem.getMediaId().toString();
            File file = MediaHelper.createVideoFile(launcher.hostActivity.getApplicationContext(),
                    "HootVideos", fileName + ".mp4");
            // Event keys without .mp4 get it appended for the URL only; the file name was taken
            // before this step.
            if (launcher.mediaItem.isEvent() && !cdnUrls[1].endsWith(".mp4"))
                cdnUrls[1] = cdnUrls[1] + ".mp4";
            String mediaUrl = launcher.hostActivity.getResources().getString(R.string.cdn_url) + "/" + cdnUrls[1];
            if (!mediaUrl.endsWith("m3u8")) {

                FileDownloader downloader = new FileDownloader(database) {

                    @Override
                    public void onProgress(int progress) {
                        launcher.updateProgress(progress);
                    }

                    // The maximum is twice the reported length, so a finished download shows half
                    // the bar; prepareAndLaunch later resets the maximum to 100 for scaling, whose
                    // progress starts at 50.
                    @Override
                    public void onTotalLength(final int progressMax) {
                        if (launcher.hostActivity == null || progressMax <= 0) {
                            return;
                        }
                        launcher.hostActivity.runOnUiThread(() -> {
                            if (launcher.progressDialog != null) {
                                launcher.progressDialog.setMax(progressMax * 2);
                            }
                        });
                    }
                };

                launcher.downloaded = downloader.download(mediaUrl, file);
                // On failure, and unless cancelled, one retry writes to a file named after the
                // media id; if that also fails, state -1 makes onPostExecute report the failure
                // through resume.
                if (!launcher.downloaded && !isCancelled()) {
                    String tempName = launcher.mediaItem.getMediaId().toString() + ".mp4";
                    File tryFile = MediaHelper.createVideoFile(launcher.hostActivity.getApplicationContext(),
                            "HootVideos", tempName);
                    launcher.downloaded = downloader.download(mediaUrl, tryFile);
                }
                if (!launcher.downloaded && !isCancelled()) {
                    launcher.state = -1;
                }
            }
            else {
                if (launcher.hostActivity != null) {
                    launcher.hostActivity.runOnUiThread(() -> {
                        if (launcher.progressDialog != null) {
                            launcher.progressDialog.setMax(200);
                        }
                    });
                }
                // A local file from an earlier run is kept when computeDimensions can read it; if
                // reading throws, the file is deleted and the stream is fetched again.
                boolean processed = false;
                if (file.exists()) {
                    try {
                        launcher.computeDimensions(file.getAbsolutePath(), AppUtils.screenWidthPx/2,
                                (AppUtils.navigationBarHeightPx + AppUtils.screenHeightPx)/2);
                        processed = true;
                    }
                    catch (Exception ex) {
                        file.delete();
                    }
                }
                if (!processed) {
                    DownloadMarker marker = new DownloadMarker() {
                    };
                    AppLog.verbose("WRONGFORMAT", "MPEG");
                    usesMpeg = true;
                    // Fetches the stream on this background thread. result[0] is the .m3u8 path
                    // that ffmpeg reads later, and result[1], a long, is divided by one million
                    // and rounded to two decimals, e.g. 12345678 becomes 12.35, then passed to
                    // runFfmpeg as the duration.
                    Object[] result = CdnAssetLoader.downloadBlocking(mediaUrl, launcher.mediaItem.getMediaId() + "",
                            launcher.hostActivity, marker);
                    result[1] = Math.round(((long) result[1]) / 1E6f * 100) / 100f;
                    // Holds the stream path, that duration and the target mp4 path for
                    // onPostExecute.
                    convertResult = new Object[3];
                    convertResult[0] = result[0];
                    convertResult[1] = result[1];
                    convertResult[2] = file.getAbsolutePath();

                    launcher.hostActivity.runOnUiThread(() -> {
                        if (launcher.progressDialog != null) {
                            launcher.progressDialog.setMax(100);
                            launcher.progressDialog.setProgress(50);
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            ReactionMediaLauncher launcher = launcherRef.get();
            if (launcher == null) {
                return;
            }
            AppLog.verbose("DOWNLOADPROG", "DWSUCCESS");
            if (isCancelled()) {
                return;
            }

            // Direct download or reused local file: a negative state is reported through resume
            // unless paused; otherwise the launch is tried.
            if (!usesMpeg) {
                AppLog.verbose("WRONGFORMAT", "NORMAL");
                if (launcher.state < 0) {
                    if (!launcher.paused) {
                        launcher.resume();
                    }
                    return;
                }
                launcher.downloaded = true;
                launcher.openReactionIfReady();
            }
            else {
                float[] crop = null;
                // The stream's first segment is measured by replacing .m3u8 with 0.ts, e.g.
                // /v/abc.m3u8 gives /v/abc0.ts. If that throws, 1.ts is tried, and if both fail
                // crop stays null, so runFfmpeg uses the default command from
                // FfmpegCommandBuilder.
                String toCheck = ((String)convertResult[0]).replace(".m3u8", "0.ts");
                try {
                    crop = launcher.computeDimensions(toCheck, AppUtils.screenWidthPx/2,
                            (AppUtils.navigationBarHeightPx + AppUtils.screenHeightPx)/2);
                }
                catch (Exception ex) {
                    toCheck = ((String)convertResult[0]).replace(".m3u8", "1.ts");
                    try {
                        crop = launcher.computeDimensions(toCheck, AppUtils.screenWidthPx/2,
                                (AppUtils.navigationBarHeightPx + AppUtils.screenHeightPx)/2);
                    }
                    catch (Exception ex2) {
                        crop = null;
                    }
                }

                AppLog.verbose("WRONGFORMAT", "M3U8");
                // When conversion succeeds the converted file counts as downloaded and the launch
                // is tried; on failure state -1 goes through resume, which shows the failure
                // toast.
                PostCallbacks.UploadListener callback = new PostCallbacks.UploadListener() {
                    @Override
                    public void onUploadSuccess(String path) {
                        launcher.downloaded = true;
                        launcher.openReactionIfReady();
                    }

                    @Override
                    public void onUploadFailed() {
                        launcher.state = -1;
                        if (!launcher.paused) {
                            launcher.resume();
                        }
                    }
                };
                launcher.runFfmpeg((String)convertResult[0], (String)convertResult[2], callback,
                        (float)convertResult[1], crop);
            }
        }
    }

    public void showDialog() {
        if (progressDialog != null) {
            // Darkens everything behind the dialog with a dim amount of 0.9 before showing it.
            progressDialog.getWindow().setDimAmount(0.9f);
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            progressDialog.show();
        }
    }

    /**
     * Runs replaceIfLonger off the UI thread to see whether a file at the transformed path is at
     * least as long as the download. If so, that file takes the download's place and the launch
     * goes ahead; otherwise the download is scaled into that path first.
     */
    public static class ReactionVideoCheckTask extends AsyncTask<Void,Void,Boolean> {

        private String inputPath;
        private String outputPath;
        private Intent intent;
        private WeakReference<ReactionMediaLauncher> launcherRef;
        private float[] dimensions;

        ReactionVideoCheckTask(ReactionMediaLauncher launcher, String input, String output, Intent intent, float[] dim) {
            launcherRef = new WeakReference<>(launcher);
            inputPath = input;
            outputPath = output;
            this.intent = intent;
            dimensions = dim;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            ReactionMediaLauncher launcher = launcherRef.get();
            if (launcher == null) {
                // A null result only happens when the launcher is gone, and then onPostExecute
                // returns before unboxing it.
                return null;
            }
            return launcher.replaceIfLonger(inputPath, outputPath);
        }

        @Override
        protected void onPostExecute(Boolean done) {
            ReactionMediaLauncher launcher = launcherRef.get();
            if (launcher == null) {
                return;
            }
            if (launcher.isDone()) {
                PostCallbacks.UploadListener callback = launcher.createCallback(intent, outputPath);
                launcher.scaleVideo(outputPath, inputPath, dimensions, callback);
                return;
            }
            if (done) {
                launcher.progressDialog.setProgress(50);
                launcher.finishWithPath(intent, outputPath, false);
            }
            else {
                // The download is passed as scaleVideo's source and the transformed path as its
                // target; the callback launches with whichever path scaleVideo reports.
                PostCallbacks.UploadListener callback = launcher.createCallback(intent, outputPath);
                launcher.scaleVideo(outputPath, inputPath, dimensions, callback);
            }
        }
    }

    /**
     * Callable from any thread: it posts to the UI thread and checks paused again there, because a
     * pause can happen before the runnable runs. Values of 0 or 1 are ignored.
     */
    void updateProgress(int progress) {
        if (hostActivity == null || paused) {
            return;
        }
        hostActivity.runOnUiThread(new Runnable () {
            @Override
            public void run() {
                if (progress > 1 && progressDialog != null && !paused) {
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    /**
     * Last step of every path. It records the path and scale result and sets state 3 so that
     * resume can repeat this call, then returns early while paused. Otherwise it clears the dialog
     * and, unless scaling failed, starts the activity through DelayedTaskRunner with the final
     * source path. A failed scale leaves state 3 and starts nothing.
     */
    private void finishWithPath(Intent intent,  String path, boolean scaleFailed_) {
        scaleFailed = scaleFailed_;
        pendingPath = path;
        state = 3;
        if (paused) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.setProgress(0);
        }

        if (!scaleFailed_) {
            DelayedTaskRunner.runDelayed("RUNREACTION", new Runnable() {
                @Override
                public void run() {
                    // Checked again because a pause between scheduling and running must still hold
                    // the launch back; state then stays 3 for resume.
                    if (paused) {
                        return;
                    }
                    intent.putExtra("SOURCEFILEPATH", path);
                    intent.putExtra("ISSCALEFAILED", scaleFailed_);

                    // An event DTO inside the intent gets the final path as its background video
                    // and is put back under the same key.
                    EventsDataDTO evDto = (EventsDataDTO) intent.getExtras().get("eventDetailsDTO");
                    if (evDto != null) {
                        evDto.setDownloadedBackgroundVideoPath(path);
                        intent.putExtra("eventDetailsDTO", evDto);
                    }
                    hostActivity.startActivity(intent);
                    state = 0;
                }
            }, 10);
        }
    }

    /**
     * Horizontal, non-cancelable bar from 0 to 100 without the numeric count. The message depends
     * on whether the item is a video, and the dialog is shown at once.
     */
    private void setupDialog() {
        progressDialog = new ProgressDialog(hostActivity, R.style.MyTransperantDialog);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setProgressNumberFormat(null);
        if (mediaItem != null) {
            if (mediaItem.isVideo()) {
                if (!paused) {
                    progressDialog.setMessage("Downloading video for reaction");
                }
            } else {
                if (!paused) {
                    progressDialog.setMessage("Downloading image for reaction");
                }
            }
        }
        showDialog();
    }

    /**
     * Launches only when proceedWhenReady and downloaded are both true. The expected file is built
     * from the event file name for events or from the media id otherwise, as .png in the image
     * folder or .mp4 in the video folder. If that file does not exist nothing happens; when not
     * ready yet, the dialog is shown again if proceeding was requested.
     */
    private void openReactionIfReady() {
        if (proceedWhenReady && downloaded) {
            File file;
            if (mediaItem.isEvent()) {
                if (!mediaItem.isVideo()) {
                    file = MediaHelper.createVideoFile(hostActivity,
                    "HootImages", mediaItem.getEventFileName() + ".png");
                }
                else {
                    file = MediaHelper.createVideoFile(hostActivity,
                            "HootVideos", mediaItem.getEventFileName() + ".mp4");
                }
            }
            else {
                if (!mediaItem.isVideo()) {
                    file = MediaHelper.createVideoFile(hostActivity, "HootImages",
                            mediaItem.getMediaId() + ".png");
                }
                else {
                    file = MediaHelper.createVideoFile(hostActivity, "HootVideos",
                            mediaItem.getMediaId() + ".mp4");
                }
            }

            if (file.exists()) {
                if (progressDialog != null) {
                    progressDialog.setProgress(50);
                }

                // Overlay mode takes priority; otherwise the original-source flag chooses the
                // creator screen over the duet screen. The mode argument is 1 for video and 0 for
                // images.
                if (overlayMode) {
                    launchOverlay(mediaItem.getChannels(),
                            mediaItem.getParentId(), false,
                            file.getAbsolutePath(),
                            (mediaItem.isVideo()) ? 1 :0,
                            (mediaItem.isEvent()),
                            eventData,
                            mediaItem,
                            mediaItem.isPublic());
                }
                else {
                    if (useOriginalSource) {
                        // Here the item's video flag is passed as the event flag, so a video item
                        // takes launchCreator's event branch and needs non-null eventData.
                        launchCreator(mediaItem.getChannels(),
                                mediaItem.getParentId(), false,
                                mediaItem.isVideo(),
                                eventData, file.getAbsolutePath());
                    } else {
                        launchDuet(mediaItem.getChannels(),
                                mediaItem.getParentId(), false,
                                file.getAbsolutePath(),
                                (mediaItem.isVideo()) ? 1 :0,
                                (mediaItem.isEvent()),
                                eventData,
                                mediaItem,
                                mediaItem.isPublic());
                    }
                }
            }
        }
        else {
            if (proceedWhenReady && progressDialog != null) {
                if (!paused) {
                    showDialog();
                }
            }
        }
    }

    /**
     * Stores the intent and path for resume, sets state 2 and shows the dialog at halfway. Videos
     * are measured against half the screen width and half the full height (screen plus navigation
     * bar); a 1080x2160 screen with a 120 px bar gives bounds of 540x1140. A
     * ReactionVideoCheckTask then decides between reusing an earlier scaled file and scaling.
     */
    private void prepareAndLaunch(String path, Intent intent) {
        pendingIntent = intent;
        pendingPath = path;
        state = 2;
        progressDialog.setMax(100);
        progressDialog.setProgress(50);
        progressDialog.setMessage(hostActivity.getResources().getString(R.string.processing));
        if (!paused) {
            progressDialog.show();
        }
        // Creates a scaled down version of the video before launching
        float[] dimensions = path.endsWith(".png") ? null : computeDimensions(path, AppUtils.screenWidthPx/2,
                (AppUtils.navigationBarHeightPx + AppUtils.screenHeightPx)/2);
        // An image (".png") or a NaN width skips scaling, and the downloaded file is launched as
        // it is.
        if (dimensions == null || Float.isNaN(dimensions[0])) {
            finishWithPath(intent, path, false);
            return;
        }
        // replaceAll takes a regex, so every ".mp4" in the path changes, e.g. /v/12.mp4 becomes
        // /v/12another.mp4.
        String transformedPath = path.replaceAll("\\.mp4", "another.mp4");
        ReactionVideoCheckTask task = new ReactionMediaLauncher.ReactionVideoCheckTask(this,
                transformedPath, path, pendingIntent, dimensions);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Runs on TaskRunner's background thread and stores outputFile's length, read when the task
     * runs, in the cached-media table under the given URL.
     */
    private void recordDownload(String destinationPath, File outputFile) {
        TaskRunner.submit(new TaskRunner.BackgroundTask(logTag, 0L, "") {

            @Override
            public void execute() {
                String path = destinationPath;
                long size = outputFile.length();
                database.cachedMediaDao().updateFileSize(size, path);
            }
        });
    }

    /**
     * Success launches with the path scaleVideo reports. Failure still calls finishWithPath, but
     * with ffmpegOutPut and the scale-failed flag, which dismisses the dialog without starting the
     * activity.
     */
    private PostCallbacks.UploadListener createCallback(Intent intent, String ffmpegOutPut) {
        return new PostCallbacks.UploadListener() {
            @Override
            public void onUploadSuccess(String path) {
                finishWithPath(intent, path, false);
            }

            @Override
            public void onUploadFailed() {
                finishWithPath(intent, ffmpegOutPut, true);
            }
        };
    }

    /**
     * Scales the video to even dimensions that keep its aspect ratio.
     */
    private void scaleVideo(String origPath, String changesNeeded, float[] crop, PostCallbacks.UploadListener callback) {
        int mVideoWidth = AppUtils.screenWidthPx;

        int mVideoHeight = AppUtils.screenHeightPx + AppUtils.navigationBarHeightPx;

        if (mVideoWidth > mVideoHeight) {
            // Make sure that dimensions are tall
            int swap = mVideoWidth;
            mVideoWidth = mVideoHeight;
            mVideoHeight = swap;
        }

        // For the original-source flow the global scale factor is fixed at 2 before the base size
        // is derived, and again after the export ends.
        if (useOriginalSource) {
            AppUtils.scaleFactor = 2.0f;
        }

        float fullWidth = mVideoWidth;
        // Base size is the portrait screen divided by the global scale factor, e.g. 1080x2340 with
        // factor 2 gives 540x1170; both are even, so no search is needed.
        int baseWidth = (int) (fullWidth / AppUtils.scaleFactor);
        int baseHeight = (int) (mVideoHeight / AppUtils.scaleFactor);

        int scaledWidth = baseWidth;
        int scaledHeight = baseHeight;
        float incr = 0f;
        boolean completed = false;

        // Picks dimensions that are ideally even
        if (baseWidth % 2 == 0 && baseHeight % 2 == 0) {
            completed = true;
        }
        // Otherwise the width grows by 1 for up to 751 steps. For each even width, the matching
        // height increase (incr/baseWidth*baseHeight) is cut to one decimal and accepted only if
        // that decimal is 0 and the new height is even. E.g. base 100x151: incr 2 gives width 102
        // and an increase of 3.02, cut to 3.0, so height 154 ends the search.
        while (!completed && incr <= 750) {
            incr = incr + 1;
            String[] strSplits;
            scaledWidth = (int) incr + baseWidth;
            if (scaledWidth % 2 == 0) {
                float diff = incr / baseWidth * baseHeight;

                float frac;
                strSplits = ("" + diff).split("\\.");
                strSplits[1] = strSplits[1].substring(0, (strSplits[1].length() >= 1) ? 1 : strSplits[1].length());
                frac = Float.parseFloat(strSplits[0] + "." + strSplits[1]);
                if (frac % 1 == 0) {
                    scaledHeight = baseHeight + (int) frac;
                    completed = scaledHeight % 2 == 0;
                }
                else {
                    completed = false;
                }
            }
            else {
                completed = false;
            }
            AppLog.verbose("PROD_TESTING_VIDEO", "width = " + scaledWidth + " height = " + scaledHeight);
        }
        // Becomes the full width over the chosen width, e.g. 1080 over 540 gives 2.0.
        AppUtils.scaleFactor = fullWidth / scaledWidth;

        // The export runs when the chosen size differs from the full portrait screen size; if they
        // match, the source is passed on unchanged as success.
        if (mVideoWidth != scaledWidth || mVideoHeight != scaledHeight) {
            app.video.encode.Exporter exporter = new app.video.encode.Exporter(origPath, changesNeeded);
            exporter.setConvertMode(app.video.ConvertMode.PRESERVE_ASPECT_CROP);
            exporter.setGallery(true);
            exporter.setLinkShared(false);
            exporter.setDeleteSource(false);
            exporter.setSize(scaledWidth, scaledHeight);
            exporter.setElements(new app.video.element.RenderElement());
            exporter.setNoMusic(false);
            exporter.setAudioEnabled(false);
            exporter.setHardwareAccel(false);
            exporter.setOverwrite(false);
            exporter.setListener(new app.video.encode.Exporter.Listener() {
                boolean completed = false;

                @Override
                public void onComplete() {
                    if (useOriginalSource) {
                        AppUtils.scaleFactor = 2.0f;
                    }
                    completed = true;
                    if (completed) {
                        // State -2 marks a finished export. The exported file replaces origPath if
                        // it is at least as long, and the callback gets origPath in that case or
                        // the export target otherwise.
                        state = -2;
                        boolean iFileExists = replaceIfLonger(changesNeeded, origPath);

                        callback.onUploadSuccess((iFileExists) ? origPath : changesNeeded);
                    }
                    else {
                        callback.onUploadFailed();
                    }
                }

                @Override
                public void onProgress(double progress) {
                    AppLog.verbose("PROGRESSTOCHECK", progress + "");
                    if (!paused) {
                        // Export progress from 0 to 1 maps onto the upper half of the bar: 0.4
                        // gives 50 + 20 = 70.
                        int progressVal = (int) (progress * 50.0);
                        progressVal = 50 + progressVal;
                        if (progressVal > 50 && progressDialog != null) {
                            updateProgress(progressVal);
                        }
                    }
                }

                @Override
                public void onError(Exception exception) {
                    if (useOriginalSource) {
                        AppUtils.scaleFactor = 2.0f;
                    }
                    exception.printStackTrace();
                    // The callback runs before state is set to -1, so state ends at -1 after the
                    // callback's finishWithPath has set it to 3.
                    callback.onUploadFailed();
                    state = -1;
                    completed = false;
                }
            });
            exporter.start();
        }
        else {
            callback.onUploadSuccess(origPath);
        }
    }

    /**
     * Converts the stream at current into an mp4 at destinationPath. With crop values it scales to
     * width crop[0], keeps the aspect ratio with an even height through -2 and, when an offset is
     * positive, also crops; without them FfmpegCommandBuilder supplies the arguments. The command
     * runs 100 ms later through a Handler on the calling thread's looper, and
     * FfmpegProgressListener reports to callback.
     */
    private void runFfmpeg(final String current, final String destinationPath, final PostCallbacks.UploadListener callback,
                           final float duration, final float[] crop) {
        String cropString = "";
        // The crop keeps the middle: width and height each lose twice their offset, e.g. 540x960
        // with offsets 0 and 105 gives crop=540.0:750.0:0.0:105.0, after setsar sets square
        // pixels.
        if (crop != null && (crop[2] > 0|| crop[3] > 0)) {
            cropString = ", setsar=1:1,  crop=" + (crop[0] - 2*crop[2]) + ":" +
                    (crop[1] - 2*crop[3]) + ":" + crop[2] + ":" + crop[3];
        }
        String[] cmd;
        if (crop != null) {
            cmd = new String[]{"-threads", "0",
                    "-hwaccel", "auto",
                    "-y",
                    "-i", current,
                    "-filter_complex",
                    // Scales to the measured width, the height follows the aspect ratio
                    "scale=" + crop[0] + ":-2" + cropString,
                    "-c:v", "libx264", "-c:a", "aac",
                    "-crf", "15",
                    "-g", "1",
                    "-preset", "ultrafast",
                    "-f", "mp4", destinationPath};
        }
        else {
            cmd = (String[]) FfmpegCommandBuilder.buildTranscodeArgs(current, destinationPath)[0];
        }

        com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpeg = Application.loadFfmpeg(hostActivity, logTag);
        new Handler().postDelayed( () -> {
            try {
                ffmpeg.execute(cmd,
                        logTag, new FfmpegProgressListener(this, callback, destinationPath, duration,2));
            }
            catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException e) {

                // A command that cannot start is logged and reported to callback as a failure.
                e.printStackTrace();
                callback.onUploadFailed();
            }
        }, 100);
    }
}
