package com.welderex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Animatable;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.welderex.convert.CdnAssetLoader;
import com.welderex.custom.BlurPostprocessor;
import com.welderex.custom.FfmpegCommandBuilder;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.loader.MediaDescriptor;
import com.welderex.custom.media.MediaSourceFactory;
import com.welderex.database.AppDatabase;
import com.welderex.database.entities.DeviceSession;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.upload.VideoJobFactory;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.jackandphantom.circularprogressbar.CircleProgressbar;
import com.live.hootout.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerPresenter implements Player.EventListener, VideoListener {
    /**
     * Retry timer made by VideoConvertTask when another FFmpeg command holds the same tag;
     * stopTimer and any later conversion cancel it.
     */
    Timer convertTimer;
    /**
     * True from a download or convert task's onPreExecute until its onPostExecute.
     */
    boolean loading;
    private ProgressBar loadingBar = null;
    private View rootView = null;
    /**
     * Stored autoplay wish, kept across player rebuilds. play, pause, togglePlayback and
     * cancelTasks change it; playUrl, applyLayoutParams and requestPlay read it.
     */
    private boolean playWhenReady = true;
    /**
     * Set once a non-video image controller delivers its final image; showThumbnailPreview's
     * posted check reads it to decide whether to report loading.
     */
    private boolean imageLoaded = false;
    /**
     * Item id, null until setItem or a Bundle sets it. The Bundle paths keep a value that is
     * already set. It names local files, is compared with the UNIQUEID extra of broadcasts, and
     * keys the player's data sources.
     */
    private Integer eventId = null;
    /**
     * Starts with "video" for video items. The text after its first "=" is the key that
     * loadPlaybackSource and playFallbackSource append to cdn_url.
     */
    private String contentType = null;
    private String contentVersion = null;
    /**
     * In content-version mode this is the thumbnail URL; when there is no event id it is read as a
     * local image path.
     */
    private String playerInfo = null;
    private String extraInfo = null;
    private SimpleDraweeView thumbnailView = null;
    private TextureView textureView = null;
    private Resources resources = null;
    private DetailListener detailListener = null;
    private AudioFocusRequest focusRequest = null;
    private SimpleExoPlayer player = null;
    private MyFeedsReplyActivity hostActivity = null;
    private AsyncTask<Context, Void, Object[]> thumbnailTask = null;
    /**
     * Holds the latest CachedVideoLookupTask so that cancelTasks can cancel it.
     */
    private AsyncTask lookupTask = null;
    private AsyncTask<String, Void, Void> imageDownloadTask = null;
    /**
     * True while a conversion waits for another FFmpeg command under the same tag; runFfmpeg's
     * finish and destroy clear it.
     */
    private boolean convertPending = false;
    /**
     * Content-version mode: keys the data sources by contentVersion, adds .mp4 to remote URLs and
     * takes playerInfo as the thumbnail URL.
     */
    boolean useContentVersion = false;
    Context context;
    private AppDatabase database;
    /**
     * Set by destroy, detach, cancelTasks and stopTimer. While it is set, receivers, task results,
     * image callbacks and the retry timer skip their work.
     */
    boolean destroyed = false;
    private boolean isVideo = false;
    /**
     * Receives, through setTitle, the path or URL of the media currently shown: the played URL,
     * the _dw local path, or the saved image path.
     */
    private MediaDescriptor mediaDescriptor = null;
    /**
     * Found inside downloadLayout by attachView, so it stays null unless a layout was set before
     * that call. Most progress methods do nothing while it is null.
     */
    private CircleProgressbar downloadProgress = null;
    // Receives progress and result broadcasts of the background video conversion
    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast names its step in the "action" extra and carries the raw and final
            // file paths that a local retry needs.
            String action = intent.getStringExtra("action");
            String id = intent.getStringExtra("UNIQUEID");
            String rawPath = intent.getStringExtra("RAW_VID_PATH");
            String finalPath = intent.getStringExtra("FINAL_VID_PATH");

            // Only broadcasts whose UNIQUEID equals the event id as text are handled: eventId 42
            // matches "42", and a null eventId is compared as "null".
            if (id != null && id.equals("" + String.valueOf(eventId))) {
                if ("VIDEOCOMPLETE".equals(action)) {
                    // The bar is hidden and the receiver removed even after destroy, so a finished
                    // job leaves no registration behind; only the callback is skipped.
                    hideDownloadProgress();
                    unregisterReceiver();
                    if (destroyed) {
                        return;
                    }
                    completionCallback.handleMessage(new Message());
                } else if ("VIDEOPROGRESS".equals(action)) {
                    if (!destroyed) {
                        float perc = intent.getFloatExtra("ffmpegPercentCounts", 0);
                        // Job progress on a 0–100 scale maps onto the second half of the bar: 40
                        // becomes 50 + 40 / 2 = 70.
                        perc = 50.0f + (perc / 2);
                        updateProgress(perc);
                        AppLog.verbose("FFMPEGERROR", "progress " + perc);
                    } else {
                        return;
                    }
                } else if ("VIDEOCONVFAILED".equals(action)) {
                    // A failed job is retried here with FFmpeg through processVideo. If that
                    // throws, the raw file is copied to the final path, any copy error is ignored,
                    // and the callback is still called unless destroyed.
                    try {
                        processVideo(rawPath, finalPath);
                    } catch (Exception ex) {
                        AppLog.verbose("FFMPEGERROR", "Error");
                        File inputFile;
                        File outFile;
                        inputFile = new File(rawPath);
                        outFile = new File(finalPath);
                        try {
                            WelderexHelper.copyFileChannel(inputFile, outFile);
                        } catch (Exception exx) {
                        }
                        if (destroyed) {
                            return;
                        }
                        hideDownloadProgress();
                        completionCallback.handleMessage(new Message());
                    }
                }
            }
        }
    };
    /**
     * Overlay holding the circular bar and its percentView label; setDownloadLayout and
     * setDownloadLayoutParent both set it.
     */
    private RelativeLayout downloadLayout;
    public LocalBroadcastManager broadcastManager = null;
    private SurfaceView surfaceView;
    private MediaSource mediaSource = null;
    private boolean playbackEnded = false;
    private boolean playRequested = false;
    private boolean videoLayoutReady = false;
    /**
     * Caller's completion hook, installed by VideoDownloadTask.onPreExecute and called by the
     * receiver and by processVideo.
     */
    private Handler.Callback completionCallback;
    /**
     * Built lazily on the first playUrl call and reused for every later source.
     */
    private MediaSourceFactory mediaSourceFactory = null;
    /**
     * Keeps onPlayerError from starting a second rebuild before the rebuilt player reaches READY.
     */
    private boolean recreating = false;
    /**
     * Decides which ready callback the listener receives: onPlaybackReady the first time,
     * onContentReady after that. cancelTasks resets it.
     */
    private boolean readyNotified = false;

    public VideoPlayerPresenter() {
    }

    public VideoPlayerPresenter(DetailListener detailListener) {
        this.detailListener = detailListener;
    }

    /**
     * Called after a video view is raised, so the spinner stays drawn on top of it.
     */
    private void bringLoadingToFront() {
        if (loadingBar != null) {
            loadingBar.bringToFront();
        }
    }

    /**
     * Builds a fresh center-crop hierarchy on each call; thumbnailView must already be bound by
     * attachView.
     */
    private GenericDraweeHierarchy createHierarchy() {
        GenericDraweeHierarchyBuilder hb2 = new GenericDraweeHierarchyBuilder(thumbnailView.getResources());
        hb2.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        return hb2.build();
    }

    /**
     * Does nothing while a player exists. onPlayerError sets player to null before calling this
     * again to rebuild it. The player uses getContext(), the context from attachContext, and the
     * renderers use the host activity.
     */
    public void initPlayer() {
        if (player == null) {
            // No trimming on reset, 100 * 1024 = 102400-byte segments, and 10 of them allocated up
            // front.
            DefaultAllocator allocator = new DefaultAllocator(false, 100 * 1024, 10);
            DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
            builder.setAllocator(allocator);

            // No data is kept behind the playhead, so seeking backwards loads the data again.
            builder.setBackBuffer(0, false);
            int minBufferMs = 3000;
            int maxBufferMs = 10000;
            // Playback starts once 2999 ms are buffered, just under the 3000 ms minimum. The
            // fourth argument below applies the same 2999 ms after a rebuffer.
            int bufferForPlaybackMs = 2999;

            // start play back when enough data has been buffered
            builder.setBufferDurationsMs(minBufferMs, maxBufferMs, bufferForPlaybackMs, 2999);
            // With time put before size and the byte target left unset (-1), loading follows the
            // 3–10 s durations rather than a byte cap.
            builder.setPrioritizeTimeOverSizeThresholds(true);
            builder.setTargetBufferBytes(-1);
            DefaultLoadControl loadControl = builder.createDefaultLoadControl();
            player = ExoPlayerFactory.newSimpleInstance(getContext(), new DefaultRenderersFactory(hostActivity), new DefaultTrackSelector(), loadControl);
            // The item loops, and the presenter is added as both state and video-size listener.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.removeVideoListener(this);
            player.addVideoListener(this);
            player.addListener(this);
            // Starts muted if AppUtils.isRefreshing is set.
            applyVolume();
        }
    }

    /**
     * Normally loads the contentVersion PNG at size 480 from a fixed host; in content-version mode
     * playerInfo is the URL. In either case the image goes through the blur path.
     */
    private void loadThumbnail() {
        thumbnailView.setVisibility(View.VISIBLE);
        String ev = "https://cdnobject.example/";
        String url = ev + contentVersion + "." + "png" + "?s=" + 480;
        if (useContentVersion) {
            url = playerInfo;
        }

        loadBlurredThumbnail(thumbnailView.getContext(), Uri.parse(url));
    }

    /**
     * Used by destroy after the player is released. With resources null, onVideoSizeChanged
     * returns early and no resize runs.
     */
    private void clearPlayerRefs() {
        resources = null;
        player = null;
    }

    /**
     * Hides the spinner before dropping it, so no spinner is left showing on a view the presenter
     * no longer tracks.
     */
    private void clearViewRefs() {
        thumbnailView = null;
        textureView = null;
        surfaceView = null;
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            loadingBar = null;
        }
        downloadProgress = null;
        rootView = null;
    }

    /**
     * Cancels a waiting conversion retry and marks the presenter destroyed, so receivers and
     * callbacks that check the flag stop.
     */
    private void stopTimer() {
        if (convertTimer != null) {
            convertTimer.purge();
            convertTimer.cancel();
        }
        destroyed = true;
    }

    /**
     * Builds a Fresco controller that first shows a low-resolution PNG (size 10 for video items,
     * 480 otherwise) while the full request for uri renders progressively, keeping the last image
     * on failure. The video argument decides whether the final image ends the spinner and reports
     * onContentReady; the isVideo field decides the low-res size and whether the final image is
     * also saved through loadThumbnailFile.
     */
    private DraweeController createImageController(Uri uri, SimpleDraweeView view, boolean video) {
        String ev = "https://cdnobject.example/";
        String url = ev + contentVersion + "." + "png" + "?s=" + (isVideo ? 10 : 480);
        showLoading();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        builder.setProgressiveRenderingEnabled(true);
        ImageRequest request = builder.build();

        ControllerListener<ImageInfo> dv = new ControllerListener<ImageInfo>() {
            @Override
            public void onRelease(String id) {

            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                // Each intermediate frame puts center crop back and keeps the spinner up until the
                // final image arrives.
                if (thumbnailView != null) {
                    if (!destroyed) {
                        GenericDraweeHierarchy hierarchy = (GenericDraweeHierarchy) thumbnailView.getController().getHierarchy();
                        hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                        showLoading();
                    }
                }
            }

            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                if (thumbnailView != null) {
                    GenericDraweeHierarchy hierarchy = (GenericDraweeHierarchy) thumbnailView.getController().getHierarchy();
                    hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
                    // For image items the final image is also saved locally through
                    // loadThumbnailFile, unless the presenter was destroyed.
                    if (!isVideo) {
                        if (!destroyed) {
                            loadThumbnailFile(uri, view.getContext());
                        }
                    }
                }

                // Only controllers built with video false end the spinner and report readiness
                // here; for video, showVideoView hides the spinner when the player reaches READY.
                if (!video) {
                    hideLoading();
                    imageLoaded = true;
                    if (detailListener != null) {
                        detailListener.onContentReady();
                    }
                }

            }

            @Override
            public void onFailure(String id, Throwable throwable) {

            }

            @Override
            public void onSubmit(String id, Object callerContext) {

            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {

            }

        };

        AbstractDraweeControllerBuilder builder1 = Fresco.newDraweeControllerBuilder();
        // setOldController lets Fresco reuse the view's current controller instead of allocating a
        // new one.
        DraweeController controller = builder1.setLowResImageRequest(ImageRequest.fromUri(url))
                .setRetainImageOnFailure(true)
                .setImageRequest(request)
                .setOldController(view.getController())
                .setControllerListener(dv)
                .build();
        return controller;
    }

    /**
     * Posts to the UI thread because callers include the download task's background thread. Values
     * at or below 1 are ignored, and the label shows the integer part: 72.6 shows "72". Does
     * nothing without a host activity or a bar.
     */
    private void updateProgress(final float progress) {
        if (getHostActivity() != null) {
            getHostActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (progress > 1 && downloadProgress != null) {
                        downloadProgress.setProgress(progress);
                        TextView percentView = (TextView) downloadLayout.findViewById(R.id.percentView);
                        percentView.setText("" + (int) progress);
                    }
                }
            });

        }
    }

    private void loadBlurredThumbnail(Context context, final Uri uri) {
        if (thumbnailView != null) {
            try {
                // The aspect ratio is screenWidthPx / (screenHeightPx + navigationBarHeightPx), with a negative
                // navigationBarHeightPx counted as 0: 1080 / (1920 + 0) = 0.5625.
                int mDim = AppUtils.navigationBarHeightPx < 0 ? 0 : AppUtils.navigationBarHeightPx;
                float ratio = AppUtils.screenWidthPx / (float) (AppUtils.screenHeightPx + mDim);
                thumbnailView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                thumbnailView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                thumbnailView.setAspectRatio(ratio);

                // The postprocessor is applied by Fresco to the decoded bitmap before display, so
                // only the blurred version is shown.
                BlurPostprocessor postprocessor = new BlurPostprocessor(context, 7, 15);
                ImageRequestBuilder builder2 = ImageRequestBuilder.newBuilderWithSource(uri);
                builder2.setPostprocessor(postprocessor);

                ImageRequest request = builder2.build();

                // Once the blurred image is final, the scale type switches to FIT_CENTER, so the
                // whole frame fits inside the screen-ratio view.
                ControllerListener<ImageInfo> scaleListener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim) {
                        super.onFinalImageSet(id, imageInfo, anim);
                        if (thumbnailView != null) {
                            GenericDraweeHierarchy hierarchy = (GenericDraweeHierarchy) thumbnailView.getController().getHierarchy();
                            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                        }
                    }
                };
                AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
                builder.setImageRequest(request);
                builder.setControllerListener(scaleListener);
                AbstractDraweeController controller = builder.setOldController(thumbnailView.getController()).build();
                thumbnailView.setController(controller);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Runs cmds on the given ffmpeg instance and maps its progress onto the second half of the
     * bar. callback is called once the run finishes, whether it succeeded or not, unless the
     * presenter was destroyed. If ff.execute throws the library exception here, it is only logged and
     * callback is not called.
     */
    final void runFfmpeg(final Context context, FFmpeg ff, final File inputFile, final String[] cmds, final String outFile, final float durationSec, final Handler.Callback callback) {
        try {
            ff.execute(cmds, null, new com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler() {
                // Starts at 50, the value the bar holds when conversion begins.
                float size = 50.0f;
                boolean hasError = false;

                @Override
                public void onSuccess(String message) {

                    AppLog.error("FFMPEG_SUCCESS", message);

                }

                @Override
                public void onProgress(String message) {
                    // The parser receives twice the duration. Whatever percent it returns is moved
                    // up by 50, so 30 gives 80. A result of 0 gives 50, which fails the > 50 test
                    // and leaves the bar as it is.
                    int perc = WelderexHelper.parseEncodingProgress(message, durationSec * 2);
                    AppLog.error("FFMPEG_Progress", "PERCENT " + message);
                    if (!destroyed && downloadProgress != null) {
                        int prog = perc + 50;
                        size = prog;

                        if (size > 50 && downloadProgress != null) {
                            updateProgress(size);
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // hasError is set in onFailure(message) before this completion runs. On error the
                    // unconverted input is copied to the output path so the caller still finds a
                    // file. On success the file named by cmds[3] is deleted.
                    if (hasError) {
                        AppLog.verbose("FFMPEGERROR", "Error");
                        File inF = new File(inputFile.getAbsolutePath());
                        File outF = new File(outFile);

                        try {
                            WelderexHelper.copyFileChannel(inF, outF);
                        } catch (Exception exx) {
                        }
                    } else {
                        try {
                            WelderexHelper.deleteFileOrDir(context, cmds[3]);
                        } catch (Exception ex) {
                        }
                    }
                    if (!destroyed) {
                        if (!hasError)
                            callback.handleMessage(new Message());
                        else
                            callback.handleMessage(new Message());

                    }

                    // Clears the wait flag set when this command had to queue behind another one
                    // with the same tag.
                    if (convertPending) {
                        convertPending = false;
                    }
                }

                @Override
                public void onFailure(String message) {
                    AppLog.error("FFMPEG_ISSUE", message);
                    hasError = true;
                }
            });
        } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Saves the shown image as <eventId>.png. The serial executor runs these saves one at a time.
     * Without an id nothing is saved.
     */
    private void loadThumbnailFile(Uri uri, Context context) {
        if (eventId != null) {
            ImageDownloadTask downloadTask = new ImageDownloadTask(this, uri);
            downloadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, eventId + "." + "png");
        }
    }

    private void showThumbnail(File file) {
        // With a real id the image comes from cdn_url/<eventId>. With none (null or 0), playerInfo
        // is treated as a local file path.
        if (eventId != null && eventId != 0) {
            GenericDraweeHierarchy hierarchy = createHierarchy();
            thumbnailView.setHierarchy(hierarchy);
            String ev = resources.getString(R.string.cdn_url) + "/" + eventId;
            // No local copy: MediaUtils fetches the remote image and the controller is set in its
            // callback. The early return skips hideLoading, so the spinner stays until
            // createImageController's final-image callback hides it.
            if (file == null) {
                MediaUtils mediaUtils = new MediaUtils() {
                    @Override
                    public void onImageLoaded(boolean success, Uri outputFileUri, int id) {
                        final DraweeController controller = createImageController(outputFileUri, thumbnailView, false);
                        thumbnailView.setController(controller);
                        GenericDraweeHierarchy hierarchy = createHierarchy();
                        thumbnailView.setHierarchy(hierarchy);
                    }
                };
                mediaUtils.loadImage(ev, rootView.getContext());
                return;
            } else {
                // A local copy exists: the remote URI is evicted from Fresco's cache and the local
                // file is shown instead.
                Fresco.getImagePipeline().evictFromCache(Uri.parse(ev));
                Uri uri = Uri.fromFile(file);
                thumbnailView.setController(createImageController(uri, thumbnailView, false));
                thumbnailView.setHierarchy(hierarchy);
            }
        } else {
            GenericDraweeHierarchy hierarchy = createHierarchy();
            String path = playerInfo;
            Uri uri = Uri.fromFile(new File(path));
            thumbnailView.setController(createImageController(uri, thumbnailView, false));
            thumbnailView.setHierarchy(hierarchy);
        }

        hideLoading();
    }


    /**
     * Retries a failed watermark job on this device: builds overlay arguments for the raw file and
     * the watermark image, then runs them with FFmpeg toward outputUrl. If the input file is
     * missing, nothing runs and no callback is called.
     */
    private void processVideo(String inputUrl, String outputUrl) {
        File finalOutputFile = new File(outputUrl);
        File inputFile = new File(inputUrl);
        File watermark = WelderexHelper.createImageFile("madewith.webp", "Assets", context);
        final String finalFile = finalOutputFile.getAbsolutePath();


        if (inputFile.exists()) {
            Object[] tuple = null;
            try {
                tuple = FfmpegCommandBuilder.buildOverlayArgs(inputFile, finalOutputFile.getAbsolutePath(), watermark);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // buildOverlayArgs must return {String[] command, Float duration}. Any other shape, or
            // a thrown exception that leaves tuple null, falls back to copying the raw file and
            // completing.
            if (tuple == null || tuple.length != 2) {
                File inF = new File(inputFile.getAbsolutePath());
                File outFile = new File(finalFile);
                try {
                    WelderexHelper.copyFileChannel(inF, outFile);
                } catch (Exception ex) {
                }
                completionCallback.handleMessage(new Message());
                return;
            }

            FFmpeg ffmpeg = Application.loadFfmpeg(context, "TemplatePlayerHandler");
            String[] cmds = (String[]) tuple[0];
            updateProgress(50);
            // tuple[1] is divided by 1000: 15000 becomes 15.0, the duration runFfmpeg's progress
            // parsing uses. The bar is set to 50 first.
            float durationSec = ((Float) tuple[1] / (float) 1000);
            runFfmpeg(context, ffmpeg, inputFile, cmds, finalFile, durationSec, completionCallback);
        }
    }

    private void playUrl(String url, boolean playWhenReady) {
        if (mediaSourceFactory == null) {
            mediaSourceFactory = new MediaSourceFactory();
        }


        // Without a video view (image items, or after releaseViews) nothing is prepared.
        if (textureView == null && surfaceView == null) {
            return;
        }

        // The old surface is detached and playback stopped before the new source is prepared.
        player.clearVideoSurface();

        player.stop();

        if (textureView != null) {
            textureView.requestFocus();
        }
        if (surfaceView != null) {
            surfaceView.requestFocus();
        }
        // In content-version mode a remote URL ending in "abc" becomes "abc.mp4"; local paths are
        // left as they are.
        if (url.startsWith("http")) {
            if (useContentVersion) {
                if (!url.endsWith(".mp4")) {
                    url = url + ".mp4";
                }
            }
        }

        // The descriptor gets the remote URL, or for a local path its _dw form: ".../42.mp4"
        // becomes ".../42_dw.mp4". replace changes every ".mp4" in the path.
        if (mediaDescriptor != null) {
            if (url.startsWith("http")) {
                mediaDescriptor.setTitle(url);
            } else {
                String localUrl = url;
                if (!localUrl.endsWith("_dw.mp4")) {
                    localUrl = localUrl.replace(".mp4", "_dw.mp4");
                }
                mediaDescriptor.setTitle(localUrl);
            }
        }

        Uri uri = Uri.parse(url);
        DataSource.Factory datasourceFactory = null;
        // Remote and local sources get data source factories with both flags true or both false.
        // Either one is keyed by contentVersion in content-version mode and by the event id text
        // otherwise.
        if (url.startsWith("http")) {
            datasourceFactory = mediaSourceFactory.createDataSourceFactory(true, true, context, useContentVersion ? contentVersion : ("" + eventId));
        } else {
            datasourceFactory = mediaSourceFactory.createDataSourceFactory(false, false, context, useContentVersion ? contentVersion : ("" + eventId));
        }

        // Only a ".m3u8" ending selects the HLS extension; everything else is treated as mp4.
        String extension = "mp4";
        if (url.endsWith(".m3u8")) {
            extension = "m3u8";
        }

        mediaSource = mediaSourceFactory.createMediaSource(uri, extension, context, datasourceFactory, null, useContentVersion ? contentVersion : ("" + eventId));

        try {
            // prepare with both reset flags true starts the new source from its beginning with
            // fresh state. The surface is attached right after.
            player.prepare(mediaSource, true, true);

            if (textureView != null) {
                player.setVideoTextureView(textureView);
            } else if (surfaceView != null) {
                player.setVideoSurfaceView(surfaceView);
            }
            if (!destroyed) {
                // Autoplay follows the stored playWhenReady field. When it is false the player's
                // current setting is left untouched.
                if (this.playWhenReady) {
                    player.setPlayWhenReady(this.playWhenReady);
                }

            }
            AppLog.verbose("HOOTEXOPLAYER", "PLAYED");
        } catch (Exception ex) {
            AppLog.debugWithThrowable("TemplatePlayerHandler", "error: " + ex.getMessage(), ex);
            if (player != null) {
                player.stop();
                mediaSource = mediaSourceFactory.createMediaSource(uri, "mp4", context, datasourceFactory, null, useContentVersion ? contentVersion : ("" + eventId));
                player.prepare(mediaSource, true, true);
                player.setPlayWhenReady(this.playWhenReady);
            }
        }
    }

    /**
     * Shows the video view only after both applyLayoutParams (videoLayoutReady) and requestPlay
     * (playRequested) have run, whichever is last. The spinner is raised above it and is hidden
     * only when called from the READY state with playWhenReady true; other callers pass ready
     * false.
     */
    private void showVideoView(boolean playWhenReady, boolean ready) {
        if (!videoLayoutReady || !playRequested) {
            return;
        }
        if (textureView == null && surfaceView == null) {
            return;
        }
        if (textureView != null) {
            textureView.setVisibility(View.VISIBLE);
            textureView.bringToFront();
            bringLoadingToFront();
            if (ready && playWhenReady) {
                hideLoading();
            }
        } else if (surfaceView != null) {
            surfaceView.setVisibility(View.VISIBLE);
            surfaceView.bringToFront();
            bringLoadingToFront();
            if (ready && playWhenReady) {
                hideLoading();
            }
        }


    }

    /**
     * Fits the video into bounds built from AppUtils.screenWidthPx, screenHeightPx and navigationBarHeightPx. A
     * square video becomes a square of the larger bound: 1080 against 1920 + 0 gives 1920 x 1920.
     * In portrait the bounds are screenWidthPx wide by screenHeightPx + navigationBarHeightPx high. Otherwise
     * navigationBarHeightPx moves to the width, giving screenWidthPx + navigationBarHeightPx by screenHeightPx. Horizontal
     * videos pass true to computeFillDimensions and vertical ones false. A video already matching
     * the bounds keeps its size.
     */
    private void updateVideoSize(int width, int height) {
        boolean isHorizontalVideo = height < width;
        if (width == height) {
            height = AppUtils.screenWidthPx;
            width = AppUtils.screenHeightPx + AppUtils.navigationBarHeightPx;

            if (height > width) {
                width = height;
            } else {
                height = width;
            }
        } else if (isHorizontalVideo) {
            // Orientation comes from the resources passed to attachResources; onVideoSizeChanged
            // returns early if they are missing.
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int maxW = AppUtils.screenWidthPx;
                int maxH = AppUtils.screenHeightPx + AppUtils.navigationBarHeightPx;

                if (width != maxW || height != maxH) {

                    int[] pair = WelderexHelper.computeFillDimensions(width, height, maxW, maxH, true);
                    width = pair[0];
                    height = pair[1];
                }

            } else {
                int maxW = AppUtils.screenWidthPx + AppUtils.navigationBarHeightPx;
                int maxH = AppUtils.screenHeightPx;

                if (width != maxW || height != maxH) {
                    int[] pair = WelderexHelper.computeFillDimensions(width, height, maxW, maxH, true);
                    width = pair[0];
                    height = pair[1];
                }
            }
        } else {
            if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                int maxW = AppUtils.screenWidthPx;
                int maxH = AppUtils.screenHeightPx + AppUtils.navigationBarHeightPx;

                if (width != maxW || height != maxH) {
                    int[] pair = WelderexHelper.computeFillDimensions(width, height, maxW, maxH, false);
                    width = pair[0];
                    height = pair[1];
                }

            } else {
                int maxW = AppUtils.screenWidthPx + AppUtils.navigationBarHeightPx;
                int maxH = AppUtils.screenHeightPx;

                if (width != maxW || height != maxH) {
                    int[] pair = WelderexHelper.computeFillDimensions(width, height, maxW, maxH, false);
                    width = pair[0];
                    height = pair[1];
                }
            }
        }
        // Height goes first in applyLayoutParams' argument order.
        applyLayoutParams(height, width);
    }

    /**
     * Nothing happens without a context. On API 26 and above the request object is kept so that
     * release abandons the same request. setWillPauseWhenDucked(true) makes the system send a
     * can-duck loss to focusListener instead of ducking on its own, and the listener lowers the
     * volume itself.
     */
    private void setAudioFocus(boolean acquire) {
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (acquire) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setOnAudioFocusChangeListener(focusListener)
                            .setWillPauseWhenDucked(true)
                            .build();

                    audioManager.requestAudioFocus(focusRequest);
                } else {
                    audioManager.requestAudioFocus(focusListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (focusRequest != null) {
                        audioManager.abandonAudioFocusRequest(focusRequest);
                    }
                    // Cleared so a later release without a new request does not abandon the old
                    // one.
                    focusRequest = null;
                } else {
                    audioManager.abandonAudioFocus(focusListener);
                }
            }
        }
    }

    /**
     * Sets the volume to 0 or 1 directly; applyVolume or a duck callback can change it again
     * later.
     */
    public void setMuted(boolean muted) {
        if (player != null) {
            player.setVolume(muted ? 0f : 1f);
        }
    }

    public void registerReceiver() {
        // The manager is fetched lazily from the context set by attachContext.
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(context);
        }

        IntentFilter iff = new IntentFilter("VIDEODOWNLOADINTENT");
        // The page registers on resume and the download again: one record, or each broadcast
        // (a failed conversion's retry and its completion) would be handled twice.
        broadcastManager.unregisterReceiver(videoReceiver);
        broadcastManager.registerReceiver(videoReceiver, iff);
    }

    /**
     * Muted while AppUtils.isRefreshing is set and at full volume otherwise; initPlayer calls it
     * for each new player.
     */
    public void applyVolume() {
        if (player != null) {
            if (AppUtils.isRefreshing) {
                player.setVolume(0.f);
            } else {
                player.setVolume(1f);
            }
        }
    }

    /**
     * For video items the spinner stays hidden once playback has ended, until attachView clears
     * playbackEnded. Image items always show it.
     */
    public void showLoading() {
        if (loadingBar != null) {
            if (isVideo) {
                if (!playbackEnded) {
                    loadingBar.setVisibility(View.VISIBLE);
                }

            } else {
                loadingBar.setVisibility(View.VISIBLE);
            }
            loadingBar.bringToFront();
        }
    }

    /**
     * Does nothing until registerReceiver has created the manager.
     */
    public void unregisterReceiver() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(videoReceiver);
        }
    }

    public void setDownloadLayout(RelativeLayout layout) {
        this.downloadLayout = layout;
    }

    /**
     * Only acts when a player exists; stop leaves the player in the idle state, and the thumbnail
     * shows again over it.
     */
    public void stopAndShowThumbnail() {
        if (player != null) {
            stop();
            if (thumbnailView != null) {
                thumbnailView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs both the layout and the bar found by attachView. The bar starts at 2 of 100 with the
     * label "2", above the values at or below 1 that updateProgress ignores.
     */
    public void showDownloadProgress() {
        if (downloadLayout != null && downloadProgress != null) {
            downloadLayout.setVisibility(View.VISIBLE);
            downloadLayout.bringToFront();
            downloadProgress.setMaxProgress(100);
            downloadProgress.setProgress(2f);
            TextView percentView = (TextView) downloadLayout.findViewById(R.id.percentView);
            percentView.setText("2");
        }
    }

    /**
     * Resets the bar to 0 as well, so the next showDownloadProgress starts from its own 2.
     */
    public void hideDownloadProgress() {
        if (downloadLayout != null && downloadProgress != null) {
            downloadLayout.setVisibility(View.GONE);
            downloadProgress.setProgress(0);
        }
    }

    /**
     * Binds the page's views once: while rootView is set, later calls just return it. The video
     * view choice reads isVideo as left by initFromArguments, since isVideo is only recomputed
     * from contentType further down.
     */
    public View attachView(View view, Bundle b) {
        playbackEnded = false;
        if (rootView == null) {
            rootView = view;
            if (b != null) {
                if (eventId == null) {
                    eventId = b.getInt("eId", 0);
                    contentType = b.getString("conType");
                    contentVersion = b.getString("cV");
                    playerInfo = b.getString("pI");
                }

            }

            loadingBar = (ProgressBar) rootView.findViewById(R.id.dummy_progressBar);
            loadingBar.getIndeterminateDrawable().setColorFilter(loadingBar.getResources().getColor(R.color.white_two), PorterDuff.Mode.SRC_IN);
            loadingBar.setIndeterminate(true);
            // downloadProgress is found only if setDownloadLayout or setDownloadLayoutParent ran
            // before this call.
            if (downloadLayout != null)
                downloadProgress = downloadLayout.findViewById(R.id.downloadVideoProgress);
            if (isVideo) {
                // Below API 21 the SurfaceView is used, otherwise the TextureView. The other one
                // is hidden and its field set to null, so later code uses whichever field is
                // non-null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    textureView = (TextureView) rootView.findViewById(R.id.video_texture_view);
                    textureView.setVisibility(View.GONE);
                    surfaceView = (SurfaceView) rootView.findViewById(R.id.video_surface_view);
                    surfaceView.setVisibility(View.VISIBLE);
                    textureView = null;
                } else {
                    surfaceView = (SurfaceView) rootView.findViewById(R.id.video_surface_view);
                    surfaceView.setVisibility(View.GONE);
                    textureView = (TextureView) rootView.findViewById(R.id.video_texture_view);
                    textureView.setVisibility(View.VISIBLE);
                    surfaceView = null;
                }
            } else {
                // Image items hide and drop both video views, so playUrl, showVideoView and
                // applyLayoutParams return early for them.
                textureView = (TextureView) rootView.findViewById(R.id.video_texture_view);
                textureView.setVisibility(View.GONE);
                textureView = null;
                surfaceView = (SurfaceView) rootView.findViewById(R.id.video_surface_view);
                surfaceView.setVisibility(View.GONE);
                surfaceView = null;
            }
            thumbnailView = rootView.findViewById(R.id.dummy_imgView);
            // The thumbnail starts screenWidthPx wide and screenHeightPx + navigationBarHeightPx high, the same
            // sums updateVideoSize uses as portrait bounds.
            thumbnailView.getLayoutParams().height = AppUtils.screenHeightPx + AppUtils.navigationBarHeightPx;
            thumbnailView.getLayoutParams().width = AppUtils.screenWidthPx;
            GenericDraweeHierarchy hierarchy = createHierarchy();


            thumbnailView.setHierarchy(hierarchy);

            isVideo = contentType != null && contentType.startsWith("video");
            File localFile = null;
            if (!isVideo) {
                // Image items look for a saved HootImages/<eventId>.png and pass it, or null, to
                // showThumbnail.
                localFile = WelderexHelper.getExternalFileIfExists(rootView.getContext(), "HootImages/" + eventId + "." + "png");
            }

            AppLog.verbose("EXOHANDLER_DATA", eventId + "");
            showLoading();
            if (isVideo) {
                // Video items get a half-transparent blurred thumbnail behind the player; images
                // show at full opacity.
                thumbnailView.setAlpha(0.5f);
                loadThumbnail();
            } else {
                thumbnailView.setAlpha(1f);
                showThumbnail(localFile);
            }

        }

        return rootView;
    }

    public void seekTo(long pos) {
        if (player != null) {
            player.seekTo(pos);
        }
    }

    public void attachContext(Context context) {
        this.context = context;
    }

    public void attachResources(Resources resources) {
        this.resources = resources;
    }

    /**
     * Prepares the presenter for a page. It keeps the screen on, resets the layout and play flags
     * and destroyed, and reads the Bundle only while no event id is set. Video items get their
     * player here, and loadPlaybackSource plays through that player.
     */
    public void initFromArguments(Bundle b) {
        if (hostActivity != null) {
            hostActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        videoLayoutReady = false;
        playRequested = false;
        destroyed = false;
        if (eventId == null) {
            if (b != null) {
                eventId = b.getInt("eId", 0);
                contentType = b.getString("conType");
                contentVersion = b.getString("cV");
                playerInfo = b.getString("pI");
                b.getBoolean("hls", false);
            }
        }

        isVideo = contentType != null && contentType.startsWith("video");
        if (isVideo) {
            initPlayer();
        }
    }

    public void setDownloadLayoutParent(RelativeLayout layout) {
        this.downloadLayout = layout;
    }

    public void attachActivity(MyFeedsReplyActivity activity) {
        this.hostActivity = activity;
    }

    public void setMediaDescriptor(MediaDescriptor mediaDescriptor) {
        this.mediaDescriptor = mediaDescriptor;
    }

    public void setDatabase(AppDatabase database) {
        this.database = database;
    }

    public void setDetailListener(DetailListener detailListener) {
        this.detailListener = detailListener;
    }

    /**
     * Overwrites the item fields every time, unlike the Bundle paths that keep an existing event
     * id. isVideo changes only when initFromArguments or attachView runs next.
     */
    public void setItem(ThumbnailItem item) {
        eventId = item.getEid();
        contentType = item.getContentType();
        contentVersion = item.getContentVersion();
        playerInfo = item.getPlayerInfo();
        item.isHls();
        extraInfo = item.getExtraInfo();
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    /**
     * Each time the player starts loading, the thumbnail is made visible; nothing here hides it
     * again.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        if (isLoading) {
            if (thumbnailView != null) {
                thumbnailView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // States: 1 idle, 2 buffering, 3 ready, 4 ended; the cases fall through on purpose
        switch (playbackState) {
            // Because of the fall-through, ended and buffering states also log under the READY
            // tag. The state checks keep the buffering and ready work limited to their own state.
            case Player.STATE_ENDED:
                AppLog.verbose("onPlayerSTATE_ENDED", playWhenReady + "____" + playbackState);
                playbackEnded = true;
                if (detailListener != null) {
                    detailListener.onPlaybackEnded();
                }
            case Player.STATE_BUFFERING:
                AppLog.verbose("onPlayerSTATE_BUFFERING", playWhenReady + "____" + playbackState);
                if (playbackState == Player.STATE_BUFFERING) {
                    showLoading();
                    if (detailListener != null) {
                        detailListener.onContentLoading();
                    }
                }
            case Player.STATE_IDLE:
                if (playbackState == Player.STATE_IDLE) {
                    AppLog.verbose("onPlayerSTATE_IDLE", playWhenReady + "____" + playbackState);
                }
            case Player.STATE_READY:
                AppLog.verbose("onPlayerSTATE_READY", playWhenReady + "____" + playbackState);
                if (playbackState == Player.STATE_READY) {
                    // Reaching READY ends an error recovery, so onPlayerError can act on a later
                    // error.
                    recreating = false;
                    showVideoView(playWhenReady, true);
                    if (detailListener != null && !destroyed) {
                        // The first ready state after construction or cancelTasks reports
                        // onPlaybackReady, later ones onContentReady.
                        if (!readyNotified) {
                            readyNotified = true;
                            detailListener.onPlaybackReady();
                        } else {
                            detailListener.onContentReady();
                        }

                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Try to recover by recreating the player
        if (player == null || recreating || destroyed) {
            return;
        }
        // Errors that arrive before the rebuilt player reaches READY are ignored.
        recreating = true;
        player.stop();
        player.release();
        // Skip recovery if destroyed during the release above
        if (destroyed) {
            return;
        }
        player = null;
        // A fresh player is built and the source is looked up again; the listener is told the item
        // is loading.
        initPlayer();
        loadPlaybackSource(true, null);
        if (detailListener != null) {
            detailListener.onContentLoading();
        }
    }

    /**
     * The stored flag becomes false as well, so a later prepare in playUrl does not start
     * playback.
     */
    public void pause() {
        if (player != null) {
            playWhenReady = false;
            player.setPlayWhenReady(playWhenReady);
            AppLog.verbose("HOOTEXOPLAYER", "PAUSED");
        }
    }

    /**
     * pause runs first so the stored flag is false too. Each step's exception is only printed, so
     * the other step still runs.
     */
    public void stop() {
        if (player != null) {
            try {
                pause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                player.stop();
                AppLog.verbose("HOOTEXOPLAYER", "STOPPED");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stores true so a rebuilt or re-prepared player also starts.
     */
    public void play() {
        if (player != null) {
            playWhenReady = true;
            player.setPlayWhenReady(playWhenReady);
        }
    }

    public void showThumbnailPreview() {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
            if (detailListener != null) {
                detailListener.onPlaybackReady();
                // onPlaybackReady goes out at once. The loading report is posted, so an image already
                // loaded by the time it runs does not report loading.
                thumbnailView.post(() -> {
                    if (detailListener != null && !imageLoaded) {
                        detailListener.onContentLoading();
                    }
                });
            }
        }
    }

    /**
     * Flips the player's own flag rather than the stored one, and gains or gives up audio focus to
     * match.
     */
    public void togglePlayback() {
        if (player != null) {
            boolean play = !player.getPlayWhenReady();
            playWhenReady = play;
            setAudioFocus(play);
            player.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Only the TextureView branch centres the view and raises its parent. With no video view it
     * returns before marking the layout ready.
     */
    public void applyLayoutParams(int height, int width) {
        if (textureView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = height;
                layoutParams.gravity = Gravity.CENTER;
                textureView.setLayoutParams(layoutParams);
                ((View) textureView.getParent()).bringToFront();
                bringLoadingToFront();
            }

        } else if (surfaceView != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = width;
                layoutParams.height = height;
                surfaceView.setLayoutParams(layoutParams);
            }
        } else {
            return;
        }

        videoLayoutReady = true;
        showVideoView(playWhenReady, false);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Ignored after destroy and before attachResources, since updateVideoSize reads the
        // orientation from resources.
        if (resources == null || destroyed) {
            return;
        }

        updateVideoSize(width, height);
    }

    @Override
    public void onRenderedFirstFrame() {
        // The first rendered frame is the play request that showVideoView waits for.
        requestPlay();
    }

    /**
     * HLS URLs go to VideoConvertTask and others to VideoDownloadTask. The raw file is
     * HootVideosDownload/<eventId>.mp4, and the output is HootVideos/<eventId>_trimdw.mp4 for
     * previews or HootVideos/<eventId>_dw.mp4 otherwise, the file PostDetailView reads.
     */
    public void downloadVideo(String url, Long position, Handler.Callback callback, String uniqueId, boolean preview) {
        File rawFile = WelderexHelper.createVideoFile(this.context, "HootVideosDownload", eventId + ".mp4");
        // The bar is shown at 2 before either task starts.
        showDownloadProgress();
        File outputFile = WelderexHelper.createVideoFile(this.context, "HootVideos", preview ? (eventId + "_trimdw.mp4") : (eventId + "_dw.mp4"));
        if (url.endsWith(".m3u8")) {
            new VideoConvertTask(this, url, rawFile, callback, outputFile, uniqueId)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
        } else {
            new VideoDownloadTask(this, url, rawFile, callback, outputFile, uniqueId, preview)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
        }
    }

    /**
     * Looks for a finished local download on a pool thread and plays it, or streams otherwise.
     * Needs resources and a contentType containing "=": "video=abc" gives cdn_url + "/abc" as the
     * key.
     */
    public void loadPlaybackSource(boolean playWhenReady, SimpleExoPlayer thumbPlayer) {
        // Runs only with a non-zero event id or in content-version mode.
        if ((eventId != null && eventId != 0) || useContentVersion) {
            try {
                String[] parts = contentType.split("=");
                String evKey = resources.getString(R.string.cdn_url) + "/" + parts[1];
                CachedVideoLookupTask lookupTask = new CachedVideoLookupTask(this, playWhenReady, thumbPlayer);
                this.lookupTask = lookupTask;
                lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, evKey);
            } catch (Exception ex) {
                WelderexHelper.deleteFileOrDir(context, context.getExternalFilesDir("HootVideos").getAbsolutePath() + "/" + eventId + ".mp4");
                if (!destroyed) {
                    playFallbackSource(playWhenReady, thumbPlayer);
                }
            }
        }
    }


    public void setUseContentVersion(boolean useContentVersion) {
        this.useContentVersion = useContentVersion;
    }


    public void requestPlay() {
        // Marks the first frame as seen and passes the stored autoplay wish to showVideoView,
        // which still waits for the layout.
        playRequested = true;
        showVideoView(playWhenReady, false);
    }

    public Context getContext() {
        return context;
    }


    /**
     * Streams the address built from the text after "=" in contentType, the same key
     * loadPlaybackSource looks up.
     */
    public void playFallbackSource(boolean playWhenReady, SimpleExoPlayer thumbPlayer) {
        String[] parts = contentType.split("=");
        String evKey = resources.getString(R.string.cdn_url) + "/" + parts[1];
        playUrl(evKey, playWhenReady);
    }

    public long getPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }

        return 0;
    }

    public long getDuration() {
        if (player != null) {
            return player.getDuration();
        }

        return 0;
    }

    /**
     * Returns the path that createVideoFile gives for HootVideos/<eventId>.mp4, or "" when it
     * returns null.
     */
    public String getLocalVideoPath() {
        File file = WelderexHelper.createVideoFile(getContext(), "HootVideos", eventId + ".mp4");
        if (file != null) {
            return file.getAbsolutePath();
        }
        return "";
    }

    public MyFeedsReplyActivity getHostActivity() {
        return hostActivity;
    }

    public void hideLoading() {
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
        }

    }

    /**
     * Reports the play-when-ready flag, so it is also true while buffering.
     */
    public boolean isPlaying() {
        if (player != null) {
            return player.getPlayWhenReady();
        }

        return false;
    }


    /**
     * Idle means there is no layout or the layout is not VISIBLE. When a download is showing,
     * destroyed is cleared as a side effect, so the receiver and task callbacks that check it act
     * again.
     */
    public boolean isDownloadIdle() {
        boolean idle = downloadLayout == null || downloadLayout.getVisibility() != View.VISIBLE;
        if (!idle) {
            destroyed = false;
        }

        return idle;
    }


    public void destroy() {
        // Hides the download overlay and resets its label to 0.
        if (downloadProgress != null) {
            downloadLayout.setVisibility(View.GONE);
            TextView percentView = (TextView) downloadLayout.findViewById(R.id.percentView);
            percentView.setText("0");
        }

        unregisterReceiver();
        if (player != null) {
            // Listeners are removed before the stop and release, so those calls trigger no state,
            // error or size callbacks on this presenter.
            player.removeListener(this);
            player.removeVideoListener(this);
            player.stop(true);
            player.release();
            AppLog.verbose("DESTROYING", "ALL");
        }
        // stopTimer also cancels a waiting conversion retry.
        stopTimer();
        if (convertPending) {
            convertPending = false;
        }

        destroyed = true;
        // With player null afterwards, the public playback methods do nothing until
        // initFromArguments builds a new one.
        clearPlayerRefs();
    }

    /**
     * Frees view-side resources: the thumbnail's drawing cache, the TextureView's bitmap and
     * SurfaceTexture, or the SurfaceView's surface. It then drops the view references except
     * downloadLayout.
     */
    public void releaseViews() {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.GONE);
            thumbnailView.destroyDrawingCache();
        }

        if (textureView != null) {
            textureView.setVisibility(View.INVISIBLE);
            if (textureView.getBitmap() != null) {
                textureView.getBitmap().recycle();
            }

            if (textureView.getSurfaceTexture() != null) {
                textureView.getSurfaceTexture().release();
            }
        }

        if (surfaceView != null) {
            surfaceView.setZOrderOnTop(true);
            surfaceView.setVisibility(View.INVISIBLE);
            if (surfaceView.getHolder().getSurface() != null) {
                surfaceView.getHolder().getSurface().release();
                surfaceView.destroyDrawingCache();
            }
        }

        clearViewRefs();
    }

    /**
     * Puts the thumbnail above the video and the spinner above it, marks destroyed, and stops
     * playback without releasing the player.
     */
    public void detach() {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
            thumbnailView.bringToFront();
            bringLoadingToFront();
        }
        destroyed = true;
        stop();
    }

    /**
     * Gets a page ready to be left. It resets readyNotified so the next READY reports
     * onPlaybackReady again, gives up audio focus, marks destroyed, stops playback with autoplay
     * off, tells the listener the item is loading, and cancels with interrupt any stored task that
     * is still pending or running.
     */
    public void cancelTasks() {
        hideDownloadProgress();
        readyNotified = false;
        setAudioFocus(false);
        destroyed = true;
        if (player != null) {
            playWhenReady = false;
            player.setPlayWhenReady(this.playWhenReady);
            player.stop();
        }

        if (detailListener != null) {
            detailListener.onContentLoading();
        }

        if (thumbnailTask != null && (thumbnailTask.getStatus().equals(AsyncTask.Status.PENDING) || thumbnailTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            thumbnailTask.cancel(true);
        }

        if (imageDownloadTask != null && (imageDownloadTask.getStatus().equals(AsyncTask.Status.PENDING) || imageDownloadTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            imageDownloadTask.cancel(true);
        }

        if (lookupTask != null && (lookupTask.getStatus().equals(AsyncTask.Status.PENDING) || lookupTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            lookupTask.cancel(true);
        }
    }


    /**
     * Clears destroyed and, for video items, asks for audio focus.
     */
    public void onStart() {
        destroyed = false;
        if (isVideo) {
            setAudioFocus(true);
        }
    }

    /**
     * For image items, clears the descriptor title, then ThumbnailLoadTask sets it again to the
     * saved HootImages/<eventId>.png path if that file exists.
     */
    public void loadThumbnailAsync() {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
        }

        if (!isVideo) {
            if (mediaDescriptor != null) {
                mediaDescriptor.setTitle(null);
            }
            ThumbnailLoadTask thumbnailLoadTask = new ThumbnailLoadTask(this);
            thumbnailLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContext());
        }
    }

    /**
     * Only the can-duck loss is handled, lowering the volume to 0.2; other focus changes leave
     * volume and playback alone here.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Lower the volume
                if (player != null)
                    player.setVolume(0.2f);
            }
        }
    };

    @Override
    public String toString() {
        // The event id as text, or "null" when unset.
        return eventId != null ? "" + eventId : "null";
    }

    public void resetDestroyed() {
        // Lets callbacks act again without going through onStart.
        destroyed = false;
    }

    /**
     * Checks the database on a pool thread for a completed download of the source, then plays the
     * local file or streams on the UI thread. It holds the presenter weakly and does nothing once
     * the presenter is gone, destroyed or the task cancelled.
     */
    private static class CachedVideoLookupTask extends AsyncTask<String, Void, Object[]> {
        private WeakReference<VideoPlayerPresenter> presenterRef;
        private boolean playing;
        private SimpleExoPlayer source;

        CachedVideoLookupTask(VideoPlayerPresenter presenter, boolean p, SimpleExoPlayer currentPlayer) {
            super();
            this.presenterRef = new WeakReference<>(presenter);
            this.playing = p;
            this.source = currentPlayer;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return;
            if (!presenter.destroyed && !isCancelled() && result != null) {
                // result[0] true means result[1] is an existing local path.
                if ((boolean) result[0]) {
                    presenter.playUrl((String) result[1], playing);
                } else {
                    presenter.playFallbackSource(playing, source);
                }
            }
        }

        @Override
        protected Object[] doInBackground(String... parts) {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return null;
            if (!isCancelled()) {
                // The key is normalised the same way playUrl normalises remote URLs before the
                // session lookup.
                if (parts[0].startsWith("http")) {
                    if (presenter.useContentVersion) {
                        if (!parts[0].endsWith(".mp4")) {
                            parts[0] = parts[0] + ".mp4";
                        }
                    }
                }

                DeviceSession deviceSession = presenter.database.deviceSessionDao().findBySource(parts[0]);

                // Only a completed session whose file still exists counts; a missing file returns
                // {false, null} just like having no session.
                if (deviceSession != null && deviceSession.isCompleted()) {
                    String filePath = deviceSession.getFilePath();

                    File file = new File(filePath);
                    if (file.exists()) {
                        return new Object[]{true, filePath};
                    } else {
                        return new Object[]{false, null};
                    }
                }

                return new Object[]{false, null};
            }
            return null;
        }
    }

    /**
     * Looks up the saved image on a pool thread and, if the file exists and the presenter is alive
     * and not destroyed, sets its path as the descriptor title.
     */
    private static class ThumbnailLoadTask extends AsyncTask<Context, Void, Object[]> {

        private WeakReference<VideoPlayerPresenter> presenterRef;

        ThumbnailLoadTask(VideoPlayerPresenter presenter) {
            this.presenterRef = new WeakReference<>(presenter);

        }

        @Override
        protected void onPostExecute(Object[] result) {

            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return;
            Context context = (Context) result[0];
            File file = (File) result[1];
            if (context == null || file == null || presenter.destroyed) {
                return;
            }

            if (presenter.mediaDescriptor != null) {
                presenter.mediaDescriptor.setTitle(file.getAbsolutePath());
            }
        }

        @Override
        protected Object[] doInBackground(Context... context) {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return null;
            File localFile = WelderexHelper.getExternalFileIfExists(context[0], "HootImages/" + String.valueOf(presenter.eventId) + "." + "png");
            return new Object[]{context[0], localFile};
        }

    }

    /**
     * Started by loadThumbnailFile. resolveShareFile gets a local file for uri under the given
     * name (<eventId>.png), and that file's path becomes the descriptor title.
     */
    private static class ImageDownloadTask extends AsyncTask<String, Void, Void> {
        private WeakReference<VideoPlayerPresenter> presenterRef;
        private Uri uri;

        ImageDownloadTask(VideoPlayerPresenter presenter, Uri uri) {
            this.presenterRef = new WeakReference<>(presenter);
            this.uri = uri;
        }

        @Override
        protected Void doInBackground(String... paths) {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return null;
            File file = WelderexHelper.resolveShareFile(uri, paths[0], presenter.context);
            if (presenter.mediaDescriptor != null) {
                presenter.mediaDescriptor.setTitle(file.getAbsolutePath());
            }
            return null;
        }
    }

    /**
     * Downloads a non-HLS video into rawFile, showing progress on the first half of the bar, then
     * schedules a background watermark job. The job's outcome comes back through the presenter's
     * broadcast receiver.
     */
    private static class VideoDownloadTask extends AsyncTask<Long, String, String> {

        // Weak reference to guard against leak if detached during download
        private WeakReference<VideoPlayerPresenter> presenterRef;
        private String url;
        private File rawFile;
        private Handler.Callback callback;
        private String uniqueId;
        /**
         * Preview flag; picks the _trimdw output name and goes to the job as ISPREVIEW_SAHRED.
         */
        private boolean trimmed;

        VideoDownloadTask(VideoPlayerPresenter presenter, String url, File rawFile,
                          Handler.Callback callback, File downloadedOutputFile, String uniqueId, boolean isPreview) {
            this.presenterRef = new WeakReference<>(presenter);
            this.url = url;
            this.rawFile = rawFile;
            this.callback = callback;
            this.uniqueId = uniqueId;
            this.trimmed = isPreview;
        }

        /**
         * On failure the caller's callback is still called, the same as on completion; this
         * happens only while the presenter is not destroyed.
         */
        private void onDownloadFailed() {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return;
            if (!presenter.destroyed) {
                presenter.hideDownloadProgress();
                callback.handleMessage(new Message());
            }
        }

        @Override
        protected String doInBackground(Long... pointer) {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return null;
            boolean success = false;
            if (!url.endsWith("m3u8")) {
                FileDownloader fileDownloader = new FileDownloader(presenter.database) {
                    private int size = 0;

                    @Override
                    public void onProgress(int write) {
                        // write and size are byte counts: 2500000 of 10000000 gives 0.25 * 50 =
                        // 12.5, shown as "12".
                        float progress = (float) write / size;
                        float prog = progress * 50;
                        presenter.updateProgress(prog);
                    }

                    @Override
                    public void onTotalLength(int size) {
                        this.size = size;
                    }
                };
                success = fileDownloader.download(url, rawFile);
                // If the first try fails, the download is repeated into HootVideos/<eventId>.mp4,
                // and on success that file becomes rawFile for the job.
                if (!success) {
                    File rawCache = WelderexHelper.createVideoFile(presenter.context, "HootVideos", String.valueOf(presenter.eventId) + "." + "mp4");
                    success = fileDownloader.download(url, rawCache);
                    if (success) {
                        rawFile = rawCache;
                    }
                }
            }

            // "true" marks success and null failure; onPostExecute only tests for null.
            return success ? "true" : null;
        }

        @Override
        protected void onPostExecute(String result) {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return;
            presenter.loading = false;
            super.onPostExecute(result);
            if (result != null && !presenter.destroyed) {
                if (presenter.downloadProgress != null) {
                    presenter.downloadProgress.setProgress(50);
                }

                if (!TextUtils.isEmpty(presenter.extraInfo)) {
                    WelderexHelper.parseJsonObject(presenter.extraInfo).has("attachmentUrl");
                }

                // The final path is rebuilt here with the same names downloadVideo used:
                // <eventId>_trimdw.mp4 for previews and <eventId>_dw.mp4 otherwise.
                File finalOutputFile = WelderexHelper.createVideoFile(presenter.context, "HootVideos", trimmed ? (presenter.eventId + "_trimdw" + ".mp4") : (presenter.eventId + "_dw" + ".mp4"));
                File watermarkFile = WelderexHelper.createImageFile("madewith.webp", "Assets", presenter.context);

                presenter.updateProgress(50);

                // The job receives the raw, final and watermark paths plus the preview flag and
                // unique id under these keys. The receiver reads RAW_VID_PATH and FINAL_VID_PATH
                // back from the job's broadcasts.
                com.evernote.android.job.util.support.PersistableBundleCompat bi = new com.evernote.android.job.util.support.PersistableBundleCompat();
                bi.putString("RAW_VID_PATH", rawFile.getAbsolutePath());
                bi.putBoolean("ISPREVIEW_SAHRED", trimmed);
                bi.putString("WATERMARK_IMAGE", watermarkFile.getAbsolutePath());
                bi.putString("FINAL_VID_PATH", finalOutputFile.getAbsolutePath());
                bi.putString("UNIQUEID", uniqueId);
                VideoJobFactory.scheduleVideoWatermarkJob(bi);

            } else {
                onDownloadFailed();
            }
        }

        @Override
        protected void onPreExecute() {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return;
            super.onPreExecute();
            // The receiver is registered and this task's callback installed as completionCallback
            // before the download starts, so the job's broadcasts and a local retry reach this
            // caller.
            presenter.registerReceiver();
            presenter.completionCallback = callback;
            presenter.loading = true;
        }
    }


    /**
     * Handles HLS sources: downloads them through CdnAssetLoader on a pool thread, then trims and
     * watermarks with FFmpeg on the UI thread, waiting on a timer while another command holds the
     * same FFmpeg tag. Unlike VideoDownloadTask it registers no receiver and sets no
     * completionCallback; its own callback goes straight to runFfmpeg.
     */
    static class VideoConvertTask extends AsyncTask<Long, String, Object[]> {
        private WeakReference<VideoPlayerPresenter> presenterRef;
        private String inputUrl;
        File rawFile;
        Handler.Callback callback;
        private File finalFile;
        private String uniqueId;
        FFmpeg ffmpeg = null;


        VideoConvertTask(VideoPlayerPresenter presenter, String inputUrl, File rawFile,
                         Handler.Callback callback, File downloadedOutputFile, String uniqueId) {
            this.presenterRef = new WeakReference<>(presenter);
            this.inputUrl = inputUrl;
            this.rawFile = rawFile;
            this.callback = callback;
            this.finalFile = downloadedOutputFile;
            this.uniqueId = uniqueId;

        }

        private void onConvertFailed() {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return;
            if (!presenter.destroyed) {
                presenter.hideDownloadProgress();
                callback.handleMessage(new Message());
            }
        }

        @Override
        protected Object[] doInBackground(Long... pointer) {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return null;
            Object[] response = null;
            // Only m3u8 inputs are downloaded; any other URL gives null, which onPostExecute
            // treats as failure.
            if (inputUrl.endsWith("m3u8")) {
                response = CdnAssetLoader.downloadBlocking(inputUrl, uniqueId, presenter.context, null);
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object[] result) {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return;
            presenter.loading = false;
            super.onPostExecute(result);
            // downloadBlocking's result must hold a path string and a Long; if the result or
            // either element is null, or the presenter is destroyed, the failure path runs.
            if (result != null && result[0] != null && result[1] != null && !presenter.destroyed) {
                if (presenter.downloadProgress != null) {
                    presenter.downloadProgress.setProgress(50);
                }

                File watermarkFile = WelderexHelper.createImageFile("madewith.webp", "Assets", presenter.context);
                File finalOutputFile = finalFile;
                if (presenter.downloadProgress != null) {
                    // The bar moves from 50 to 55 while the trim arguments are built.
                    presenter.downloadProgress.setProgress(55);
                }
                Object[] output = null;
                try {
                    // buildTrimArgs must return at least {String[] command, Float}. A thrown
                    // exception leaves output null, and then rawFile is copied to finalFile and
                    // the callback is called.
                    output = FfmpegCommandBuilder.buildTrimArgs((String) (result[0]), finalOutputFile.getAbsolutePath(), watermarkFile, (Long) result[1]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (output == null || output.length < 2) {
                    AppLog.verbose("EXOPLAYER", "1397");
                    File inF = new File(rawFile.getAbsolutePath());
                    File outFile = new File(finalFile.getAbsolutePath());
                    try {
                        WelderexHelper.copyFileChannel(inF, outFile);
                    } catch (Exception ex) {
                    }
                    callback.handleMessage(new Message());
                    return;
                }

                if (output[0] != null) {
                    ffmpeg = Application.loadFfmpeg(presenter.context, "TemplatePlayerHandler");
                    String[] cmds = (String[]) output[0];
                    String path = finalFile.getAbsolutePath();
                    // output[1] goes to runFfmpeg's duration argument unchanged.
                    float millies = (Float) output[1];
                    // If a command already runs under the tag, this one waits, and its output
                    // file, the last command argument, is deleted first.
                    if (ffmpeg.isRunning("TemplatePlayerHandler")) {
                        presenter.convertPending = true;
                        String outFilePath = cmds[cmds.length - 1];
                        WelderexHelper.deleteFileOrDir(presenter.context, outFilePath);
                    }

                    // Any earlier retry timer is cancelled, so only one conversion waits at a
                    // time.
                    if (presenter.convertTimer != null) {
                        presenter.convertTimer.purge();
                        presenter.convertTimer.cancel();
                    }

                    if (presenter.convertPending) {
                        // Another command is running: retry until it is gone, then convert
                        presenter.convertTimer = new Timer();
                        // First check after 2000 ms, then every 5000 ms. While the old command
                        // runs, each tick kills it on the UI thread, clears and reloads the
                        // instance, deletes the output again and returns to wait for the next
                        // tick. Once nothing is running, the output is deleted, runFfmpeg is
                        // posted to the UI thread and the timer cancels itself. It also cancels
                        // itself if the presenter is destroyed.
                        presenter.convertTimer.scheduleAtFixedRate(new TimerTask() {
                            @Override
                            public void run() {
                                if (!presenter.destroyed) {
                                    if (ffmpeg == null) {
                                        ffmpeg = Application.loadFfmpeg(presenter.context, "TemplatePlayerHandler");
                                    }

                                    if (ffmpeg.isRunning("TemplatePlayerHandler")) {
                                        presenter.getHostActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Application.checkFfmpeg(ffmpeg, "TemplatePlayerHandler");
                                                ffmpeg.kill();
                                                FFmpeg.clearInstance("TemplatePlayerHandler");

                                                ffmpeg = Application.loadFfmpeg(presenter.context, "TemplatePlayerHandler");
                                                String outFilePath = cmds[cmds.length - 1];
                                                WelderexHelper.deleteFileOrDir(presenter.context, outFilePath);
                                            }
                                        });
                                        return;
                                    }

                                    String outFilePath = cmds[cmds.length - 1];
                                    WelderexHelper.deleteFileOrDir(presenter.context, outFilePath);
                                    presenter.getHostActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            presenter.runFfmpeg(presenter.context, ffmpeg, rawFile, cmds, path, millies, callback);
                                        }
                                    });
                                }

                                presenter.convertTimer.purge();
                                presenter.convertTimer.cancel();
                            }


                        }, 2000, 5000);
                    } else {
                        // Nothing else is running, so the conversion starts at once.
                        presenter.runFfmpeg(presenter.context, ffmpeg, rawFile, cmds, path, millies, callback);
                    }

                } else {
                    // No command was built: the raw file is copied to the final path and the
                    // caller is told the work is done.
                    AppLog.verbose("EXOPLAYER", "1397");
                    File inF = new File(rawFile.getAbsolutePath());
                    File outFile = new File(finalFile.getAbsolutePath());
                    try {
                        WelderexHelper.copyFileChannel(inF, outFile);
                    } catch (Exception ex) {
                    }
                    callback.handleMessage(new Message());
                }

            } else {
                // A failed or empty download hides the bar and still calls the callback, unless
                // destroyed.
                onConvertFailed();
            }
        }

        @Override
        protected void onPreExecute() {
            VideoPlayerPresenter presenter = presenterRef.get();
            if (presenter == null) return;
            super.onPreExecute();
            // Marks a conversion as in progress until onPostExecute clears it.
            presenter.loading = true;
        }
    }

}
