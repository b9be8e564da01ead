/*
 * Plays a background video with chroma keying as a BaseElement. setContent reads the key accuracy
 * and a background URL from JSON and turns the URL into hashed file names in the app's Assets
 * directory. If both processed files already exist it plays them straight away; otherwise
 * ChromaConvertTask downloads the video and runs two Exporter passes in order: a resize to about
 * half the screen size (…chroma.mp4), and then a chroma pass at half the recorder size
 * (…hootchroma.mp4). Along the way it updates a progress dialog owned by the view. prepareVideo
 * loads outputPath into the AlphaMovieView and, on the first start, sizes it and rotates it for
 * landscape sources, and startPlayback reports the load to BaseElement.
 */
package com.welderex.element2;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.alphamovie.lib.AlphaMovieView;
import com.welderex.CreatorActivity;
import com.welderex.database.AppDatabase;
import com.welderex.element.BaseElement;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.UrlHasher;
import com.live.hootout.R;

import app.profile.model.SlideHolderDto;
import app.profile.model.DisplayDto;
import app.video.ConvertMode;
import app.video.element.RenderElement;
import app.video.encode.Exporter;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

@SuppressLint("InflateParams")
public class ChromaVideoView extends BaseElement {
    private AlphaMovieView movieView;
    /**
     * Key accuracy passed to the movie view; 0.9 unless the content gives a pa value.
     */
    private float accuracy = 0.9f;

    /**
     * Set when the background video is wider than it is tall, in the conversion task or in
     * prepareVideo. It makes the size logic swap width and height, and prepareVideo turns the view
     * by 90 degrees.
     */
    private boolean rotated = false;
    /**
     * true after the first video-start callback, so the pause, measuring and layout in
     * prepareVideo run only once per initialize.
     */
    private boolean isStarted = false;
    private Context hostContext;
    /**
     * outputPath is the file the movie view plays; chromaPath is the chroma-keyed file, which is
     * only returned by getChromaPath.
     */
    private String outputPath;
    private String backgroundUrl;
    private String chromaPath;
    /**
     * Created by ChromaConvertTask.onPreExecute, and dismissed by prepareVideo or by a failed
     * download.
     */
    private ProgressDialog progressDialog;

    /**
     * Clears both flags and releases the player, and takes the view out of its parent so a later
     * setup can add it again.
     */
    @Override
    public void initialize() {
        isStarted = false;
        rotated = false;
        if (movieView != null) {
            movieView.release();
            if (movieView.getParent() != null) {
                ((ViewGroup) movieView.getParent()).removeView(movieView);
            }
        }
    }

    public ChromaVideoView(Context context, boolean isEditMode, String contentDto) {
        super(context, isEditMode, contentDto);
        this.hostContext = context;
    }

    /**
     * Must be called after outputPath is set. It dismisses the progress dialog, then on the UI
     * thread registers the start listener before loading the file, so the first start can be
     * caught.
     */
    private void prepareVideo() {
        if (progressDialog != null) progressDialog.dismiss();
        if (movieView != null) {
            final Uri uri = Uri.fromFile(new File(this.outputPath));

            CreatorActivity.cameraController.getActivity().runOnUiThread(()-> {
                movieView.setOnVideoStartedListener(() -> {
                    try {
                        // On the first start playback is paused while the file's own width and
                        // height are read from its metadata.
                        if (!isStarted) {
                            movieView.pause();
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(this.outputPath);
                            int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                            try {
                                retriever.release();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            int screenWidth = AppUtils.screenWidthPx;
                            int screenHeight = AppUtils.screenHeightPx + AppUtils.navigationBarHeightPx;

                            // A landscape source is turned by 90 degrees around the view's centre.
                            // On a 1080 x 2400 screen, x becomes 540 - 1200 = -660 and y becomes
                            // 1200 - 540 = 660, so the 2400 x 1080 view covers the portrait screen
                            // once rotated.
                            if (width > height) {
                                rotated = true;

                                int heightWidthDiff = (screenHeight / 2) - (screenWidth / 2);
                                movieView.setX((screenWidth / 2) - (screenHeight / 2));
                                movieView.setY(heightWidthDiff);
                                movieView.postDelayed(() -> movieView.setRotation(90f), 10);
                            }

                            int videoHeight;
                            int videoWidth;

                            // The view is given the screen size, with the sides swapped when the
                            // screen is landscape or the video has been rotated.
                            if(screenWidth > screenHeight || rotated) {
                                videoHeight = screenWidth;
                                videoWidth = screenHeight;
                            } else {
                                videoHeight = screenHeight;
                                videoWidth = screenWidth;
                            }

                            movieView.setViewHeight(videoHeight);
                            movieView.setViewWidth(videoWidth);
                            movieView.getLayoutParams().width = videoWidth;
                            movieView.getLayoutParams().height = videoHeight;

                            int recHeight;
                            int recWidth;

                            // The recorder's frame size is only set when the recorder reports a
                            // positive height; setVideoHeight receives the larger-side value that
                            // is named recWidth here.
                            if(CreatorActivity.cameraController.getRecorder()!=null&&CreatorActivity.cameraController.getRecorder().getVideoHeight()>0) {
                                if(width > height || rotated) {
                                    recWidth = width;
                                    recHeight = height;
                                } else {
                                    recWidth = height;
                                    recHeight = width;
                                }
                                movieView.setVideoHeight(recWidth);
                                movieView.setVideoWidth(recHeight);

                            }

                        }
                        isStarted = true;
                    } catch (Throwable $ex) {
                        // Rethrows any Throwable from the callback unchanged, without wrapping it
                        // or declaring it.
                        throw sneakyRethrow($ex);
                    }
                });
                movieView.setVideoFromUri(this.hostContext, uri);
            });
        }
    }

    @Override
    protected void setupViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.movieView = (AlphaMovieView) inflater.inflate(R.layout.alpha_video_video, null);
        if (this.item == null) {
            this.item = new SlideHolderDto();
            DisplayDto display = new DisplayDto();
            display.setId(Integer.valueOf(11));
            display.setCssId(generateId());
            display.setOverrideCss(Boolean.valueOf(false));
            this.item.setInstanceOf(Integer.valueOf(3));
            this.item.setDisplay(display);
        }
    }

    @Override
    public void addToContainer(ViewGroup container, int position) {
    }

    @Override
    public void addToContainerAnimated(ViewGroup container, int position, boolean animate, int duration) {
    }

    /**
     * Sets both channels to 0 or 1. Does nothing if there is no view or no player yet, and any
     * exception from the player is only printed.
     */
    public void setMuted(boolean muted) {
        if (this.movieView != null && this.movieView.getMediaPlayer() != null) {
            try {
                if (muted) {
                    this.movieView.getMediaPlayer().setVolume(0, 0);
                } else {
                    this.movieView.getMediaPlayer().setVolume(1, 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void applyProperties(com.google.gson.JsonObject objectNode) {
    }

    /**
     * Needs setupViews to have run first, because movieView is used as soon as a pa value is
     * present.
     */
    @Override
    public void setContent(String content) {
        if (content != null) {
            com.google.gson.JsonObject objectNode = WelderexHelper.parseJsonObject(content);
            saveProperties(objectNode);
            final int w = AppUtils.pendingCount;
            com.google.gson.JsonObject chromaNode = WelderexHelper.parseJsonObject(content);

            // pa is parsed as a float string, so a value that is not a number throws
            // NumberFormatException.
            if (chromaNode.has("pa")) {
                this.accuracy = Float.parseFloat(WelderexHelper.jsonElementToString(chromaNode.get("pa")));
                this.movieView.setAccuracy(this.accuracy);
            }

            if (chromaNode.has("background")) {
                this.backgroundUrl = WelderexHelper.jsonElementToString(chromaNode.get("background"));
                // All files for one background share the hashed URL as a prefix: <hash>.mp4 for
                // the download, <hash>chroma.mp4 for the resized file and <hash>hootchroma.mp4 for
                // the chroma file.
                String hashedUrl = UrlHasher.hash(this.backgroundUrl);
                File outputFile = new File(this.hostContext.getExternalFilesDir("Assets"), hashedUrl + "chroma.mp4");
                File proccessedFile = new File(this.hostContext.getExternalFilesDir("Assets"), hashedUrl + "hootchroma.mp4");

                // Both processed files must exist to skip the work; if either one is missing, the
                // download and both conversions run again.
                if (outputFile.exists() && proccessedFile.exists()) {
                    this.outputPath = outputFile.getAbsolutePath();
                    this.chromaPath = proccessedFile.getAbsolutePath();
                    this.prepareVideo();
                    startPlayback();
                } else {
                    File backgroundFile = new File(this.hostContext.getExternalFilesDir("Assets"), hashedUrl + ".mp4");
                    // The task runs on the thread pool rather than on the serial AsyncTask
                    // executor, so it does not wait behind other tasks.
                    new ChromaConvertTask(this, backgroundFile, this.backgroundUrl)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Holds its view only through a weak reference, so a task still running does not keep the
     * element alive. A collected owner stops the work at each step.
     */
    private static class ChromaConvertTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<ChromaVideoView> ownerRef;
        private File file;
        private String backgroundUrl;


        ChromaConvertTask(ChromaVideoView owner, File backgroundVideo, String backgroundUrl) {
            this.ownerRef = new WeakReference<>(owner);
            this.file = backgroundVideo;
            this.backgroundUrl = backgroundUrl;
        }

        /**
         * Downloads the background video into the target file and tries once more if the first
         * attempt fails; the result is true only if one of them succeeded.
         */
        @Override
        protected Boolean doInBackground(String... strings) {
            final ChromaVideoView owner = this.ownerRef.get();
            if (owner == null) {
                return null;
            }
            boolean result = false;
            FileDownloader fileDownloader = new FileDownloader(AppDatabase.getInstance(CreatorActivity.cameraController.getActivity())) {
                @Override
                public void onTotalLength(int status) {

                }

                @Override
                public void onProgress(int progress) {

                }
            };
            result = fileDownloader.download(this.backgroundUrl, this.file);
            if (result == false) {
                result = fileDownloader.download(this.backgroundUrl, this.file);
            }
            return result;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            final File backgroundVideo = this.file;
            ChromaVideoView owner = this.ownerRef.get();

            if (owner == null) {
                return;
            }

            // The screen height includes the navigation bar, so the resized output matches the
            // full screen.
            final int screenWidth = AppUtils.screenWidthPx;
            final int screenHeight = AppUtils.screenHeightPx + AppUtils.navigationBarHeightPx;
            int recordedHeight = screenHeight, recordedWidth = screenWidth;

            final String inPath, outPath;
            inPath = backgroundVideo.getAbsolutePath();
            // The output path is the input path with the .mp4 match replaced by chroma.mp4, which
            // gives the <hash>chroma.mp4 name that setContent checks for.
            outPath = inPath.replaceAll(".mp4", "chroma.mp4");
            if (result) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(inPath);
                int videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // swap values for a video that is wider than tall
                if (videoWidth > videoHeight) {
                    recordedHeight = screenWidth;
                    recordedWidth = screenHeight;
                    owner.rotated = true;
                }

                int recorderWidth = -1;
                int recorderHeight;
                // When the recorder reports no positive height, both recorder values stay -1.
                if (CreatorActivity.cameraController.getRecorder() != null && CreatorActivity.cameraController.getRecorder().getVideoHeight() > 0) {
                    recorderWidth = CreatorActivity.cameraController.getRecorder().getVideoWidth();
                    recorderHeight = CreatorActivity.cameraController.getRecorder().getVideoHeight();
                } else {
                    recorderHeight = -1;
                }

                // Keeps a portrait target unless the video was found to be landscape.
                if ((recordedWidth > recordedHeight) && !owner.rotated) {
                    int swap = recordedHeight;
                    recordedHeight = recordedWidth;
                    recordedWidth = swap;
                }

                // Makes the recorder width the larger side, or swaps for rotated video. A 720 x
                // 1280 recorder becomes 1280 x 720, and passing (720, 1280) to buildConverter
                // gives a 360 x 640 chroma pass.
                if (recorderWidth <= recorderHeight || owner.rotated) {
                    int swap = recorderWidth;
                    recorderWidth = recorderHeight;
                    recorderHeight = swap;
                }

                // Grow the half size until both sides are even.
                int initWidth = recordedWidth / 2, initHeight = recordedHeight / 2;
                // Encoders need even dimensions. A 1080 x 2340 target halves to 540 x 1170, which
                // is already even, so the loop below does not run.
                boolean validGeometry = initWidth % 2 == 0 && initHeight % 2 == 0;
                float incrementStep = 0;
                int updatedWidth = initWidth, updatedHeight = initHeight;
                // For up to 750 steps the width grows by one, and the height grows by the same
                // proportion only when that proportion, cut to one decimal place, is whole. From
                // 500 x 251, step 2 gives 502 and 2 / 500 * 251 = 1.004, which is cut to 1.0, so
                // the size becomes 502 x 252. If no step works, the last computed values are used.
                while (!validGeometry && incrementStep <= 750f) {
                    incrementStep++;
                    updatedWidth = initWidth + (int) incrementStep;
                    if (updatedWidth % 2 == 0) {
                        // The product is split at the decimal point and only the first fractional
                        // digit is kept, so values such as 1.004 count as whole numbers.
                        String[] res = ("" + ((incrementStep / (initWidth) * initHeight))).split("\\.");
                        res[1] = res[1].substring(0, res[1].length() >= 1 ? 1 : res[1].length());
                        float floatVal = Float.parseFloat(res[0] + "." + res[1]);
                        if (floatVal % 1 == 0) {
                            updatedHeight = (initHeight + (int) floatVal);
                            if (updatedWidth % 2 == 0 && updatedHeight % 2 == 0) {
                                validGeometry = true;
                            } else {
                                validGeometry = false;
                            }
                        } else {
                            validGeometry = false;
                        }
                    } else {
                        validGeometry = false;
                    }
                    AppLog.verbose("PROD_TESTING_VIDEO", "width = " + updatedWidth + " height = " + updatedHeight);
                }

                // The download counts as the first half of the bar; the two exports fill 50 to 75
                // and 75 to 100.
                owner.progressDialog.setProgress(50);

                // Second conversion, started once the first one completes.
                Exporter loader = buildConverter(recorderHeight, recorderWidth, inPath, owner);

                // Listener for the first, resizing export; it only starts the chroma pass once
                // this export has finished.
                Exporter.Listener listener = new Exporter.Listener() {
                    boolean succeeded = false;
                    @Override
                    public void onComplete() {
                        succeeded = true;
                        // outputPath now points at the resized file, and the chroma pass is
                        // started on the UI thread.
                        owner.outputPath = succeeded ? outPath : inPath;
                        if (succeeded) {
                            CreatorActivity.cameraController.getActivity().runOnUiThread(() -> loader.start());
                        }
                    }

                    @Override
                    public void onProgress(double v) {
                        // Maps export progress onto 50 to 75 percent: for v = 0.5, (0.5 / 4) * 100
                        // = 12.5, which truncates to 12, giving 62. The dialog is only updated
                        // when the value goes up.
                        int percentage = (int) ((v / 4) * 100) + 50;
                        if (percentage > ownerRef.get().progressDialog.getProgress() && owner.progressDialog != null) {
                            reportProgress(percentage);
                        }
                    }

                    // If the resize fails, the downloaded file itself is played and the chroma
                    // pass is skipped.
                    @Override
                    public void onError(Exception error) {
                        error.printStackTrace();
                        succeeded = false;
                        owner.outputPath = inPath;
                        owner.prepareVideo();
                        CreatorActivity.cameraController.getActivity().runOnUiThread(() -> owner.startPlayback());
                    }
                };

                // This pass only crops and scales to the even size; audio and hardware
                // acceleration are turned off.
                Exporter exporter = new Exporter(inPath, outPath);
                exporter.setConvertMode(ConvertMode.PRESERVE_ASPECT_CROP);

                exporter.setGallery(true);
                exporter.setLinkShared(false);
                // The source is kept because the chroma pass in buildConverter reads the same
                // downloaded file.
                exporter.setDeleteSource(false);

                exporter.setSize(updatedWidth, updatedHeight);
                RenderElement renderElement = new RenderElement();
                exporter.setElements(renderElement);

                exporter.setNoMusic(false);
                exporter.setListener(listener);
                exporter.setAudioEnabled(false);
                exporter.setHardwareAccel(false);
                exporter.setOverwrite(false);
                exporter.start();
            } else if (owner.progressDialog != null) {
                owner.progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        /**
         * Builds the second pass from the downloaded file, not from the first pass's output. It
         * halves the given size and makes it even with the same search as onPostExecute, then
         * applies chroma keying and deletes the source once done.
         */
        private Exporter buildConverter(int initWidth, int initHeight, String inPath, ChromaVideoView view) {
            int updatedWidth = initWidth / 2, updatedHeight = initHeight / 2;
            boolean validGeometry = updatedWidth % 2 == 0 && updatedHeight % 2 == 0;
            float incrementStep = 0;
            while (!validGeometry && incrementStep <= 750f) {
                incrementStep++;
                updatedWidth = initWidth / 2 + (int) incrementStep;
                if (updatedWidth % 2 == 0) {
                    String[] res = ("" + ((incrementStep / (initWidth / 2) * (initHeight / 2)))).split("\\.");
                    res[1] = res[1].substring(0, res[1].length() >= 1 ? 1 : res[1].length());
                    float floatVal = Float.parseFloat(res[0] + "." + res[1]);
                    if (floatVal % 1 == 0) {
                        updatedHeight = (initHeight / 2 + (int) floatVal);
                        if (updatedWidth % 2 == 0 && updatedHeight % 2 == 0) {
                            validGeometry = true;
                        } else {
                            validGeometry = false;
                        }
                    } else {
                        validGeometry = false;
                    }
                } else {
                    validGeometry = false;
                }
                AppLog.verbose("PROD_TESTING_VIDEO", "width = " + updatedWidth + " height = " + updatedHeight);
            }
            // Produces the <hash>hootchroma.mp4 name that setContent checks for.
            final String outPath = inPath.replaceAll(".mp4", "hootchroma.mp4");
            Exporter exporter = new Exporter(inPath, outPath);
            exporter.setConvertMode(ConvertMode.PRESERVE_ASPECT_CROP);
            exporter.setGallery(true);
            exporter.setLinkShared(false);
            exporter.setDeleteSource(true);
            exporter.setChroma(true);
            exporter.setSize(updatedWidth, updatedHeight);
            RenderElement renderElement = new RenderElement();
            exporter.setElements(renderElement);
            exporter.setNoMusic(false);
            exporter.setAudioEnabled(false);
            exporter.setHardwareAccel(false);
            exporter.setOverwrite(false);
            Exporter.Listener listener1 = new Exporter.Listener() {
                boolean succeeded = false;

                @Override
                public void onComplete() {
                    succeeded = true;
                    // chromaPath gets the keyed file, while prepareVideo still plays outputPath,
                    // which is the resized file from the first pass.
                    view.chromaPath = succeeded ? outPath : inPath;
                    view.prepareVideo();
                    CreatorActivity.cameraController.getActivity().runOnUiThread(() -> view.startPlayback());
                }

                @Override
                public void onProgress(double v) {
                    // Maps progress onto 75 to 100 percent: v = 1 gives 25 + 75 = 100.
                    int percentage = (int) ((v / 4) * 100) + 75;
                    if (percentage > ownerRef.get().progressDialog.getProgress() && view.progressDialog != null) {
                        reportProgress(percentage);
                    }
                }

                @Override
                public void onError(Exception error) {
                    error.printStackTrace();
                    succeeded = false;
                    view.chromaPath = inPath;
                    view.prepareVideo();
                    CreatorActivity.cameraController.getActivity().runOnUiThread(() -> view.startPlayback());
                }
            };
            exporter.setListener(listener1);
            return exporter;
        }

        /**
         * Dialog updates are posted to the UI thread because the export callbacks may arrive on
         * other threads. Values of 1 or less are ignored.
         */
        private void reportProgress(int percentage) {
            CreatorActivity.cameraController.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (percentage > 1 && ownerRef.get().progressDialog != null)
                        ownerRef.get().progressDialog.setProgress(percentage);
                }
            });
        }

        /**
         * Builds a horizontal progress bar from 0 to 100 that cannot be cancelled and shows no
         * number text; it runs in onPreExecute, before the download starts.
         */
        private void showProgressDialog() {
            ownerRef.get().progressDialog = new ProgressDialog(ownerRef.get().hostContext, R.style.MyTransperantDialog);
            ownerRef.get().progressDialog.setCancelable(false);
            ownerRef.get().progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            ownerRef.get().progressDialog.setProgress(0);
            ownerRef.get().progressDialog.setMax(100);
            ownerRef.get().progressDialog.setProgressNumberFormat(null);
            ownerRef.get().progressDialog.setMessage("Downloading video for reaction");
            showDialog();
        }

        /**
         * The window behind the dialog is dimmed to 0.9 before the dialog is shown.
         */
        public void showDialog() {
            if (this.ownerRef != null && this.ownerRef.get().progressDialog != null) {
                this.ownerRef.get().progressDialog.getWindow().setDimAmount(0.9f);
                this.ownerRef.get().progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                this.ownerRef.get().progressDialog.show();
            }
        }
    }

    @Override
    public boolean matchesAction(String string) {
        return false;
    }

    @Override
    public View getView() {
        return this.movieView;
    }

    @Override
    public boolean refresh() {
        return true;
    }

    /**
     * loadCount is 0 only before the first call, so the widget is reported as loaded exactly once;
     * while reloading, every call also notifies background work.
     */
    protected void startPlayback() {
        if (loadCount == 0) {
            BaseElement.onWidgetLoaded();
        }

        if (reloading) {
            notifyBackgroundWork();
        }

        loadCount++;
    }

    @Override
    public void setLayer(int layer) {

    }

    public String getChromaPath() {
        return chromaPath;
    }

    /**
     * Checks isPlaying first, so pauseVideo and resumeVideo do nothing when the player is already
     * in the requested state.
     */
    public void pauseVideo() {
        if (movieView != null && movieView.isPlaying()) {
            movieView.pause();
        }
    }

    public void resumeVideo() {
        if (movieView != null && !movieView.isPlaying()) {
            movieView.start();

        }
    }

    /**
     * Erasure turns the cast to T into a no-op, so checked throwables pass through without being
     * declared; the RuntimeException return type lets callers write throw sneakyRethrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Shows or hides the overlay video. */
    public void setVisible(boolean visible) {
        if (movieView != null) {
            movieView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
