/*
 * Shows a GIF sticker as a draggable editor element. setContent reads the element JSON and either
 * decodes a local GIF at once or downloads a remote one on a background task, then sets the
 * decoded GifDrawable as the image view's background, stopped so it shows a still frame. Once a
 * drawable exists, refreshAnimationTiming reads its duration and storeAnimationTiming turns it
 * into timing properties that are passed to PageManager.addPage. refresh sizes the view from the
 * drawable and starts SaveFileTask, which adjusts the display css id and may report completion
 * through onLoadFinished. Playback is driven from outside through playAnimation, rewindFrame,
 * setLayer and onLayerChanged.
 */
package com.welderex.element2;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.CreatorActivity;
import com.welderex.creator.PageManager;
import com.welderex.element.BaseElement;
import com.welderex.database.AppDatabase;
import com.welderex.feed.callbacks.ViewCallbacks;
import com.welderex.template.StoryFields;
import com.welderex.utils.AppLog;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import app.profile.model.DisplayDto;
import app.profile.model.SlideHolderDto;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

/**
 * Registers itself as the GifDrawable animation listener so that the end of a run can be reported
 * back to the element listener.
 */
public class DraggableGifView extends ElementView implements AnimationListener {

    private SimpleDraweeView imageView;
    /**
     * Set only after a remote download succeeds; SaveFileTask reports a load for an http source
     * only when this is true.
     */
    private boolean downloaded = false;
    private GifDrawable gifDrawable;
    /**
     * Holds either a local path or an http URL, and later code branches on the "http" prefix to
     * decide which case applies.
     */
    private String sourcePath;
    /**
     * Total GIF length taken from GifDrawable.getDuration; while it is 0, storeAnimationTiming
     * writes nothing.
     */
    private int duration = 0;
    int seekPosition;
    /**
     * Assigned in setupViews so the anonymous Runnable in onAnimationCompleted can re-add this
     * view as listener, since inside the Runnable "this" is the Runnable.
     */
    private DraggableGifView self = null;

    public DraggableGifView(Context context, ViewCallbacks listener, boolean isBackgroundEnabled) {
        super(context, listener, isBackgroundEnabled);
    }

    public DraggableGifView(Context context, ViewCallbacks listener, boolean enableBackgroundByDefault, String src) {
        super(context, listener, enableBackgroundByDefault, src);
    }

    private void downloadAsset(final SimpleDraweeView button, final String src) {
        // Keeps the last path segment as the local file name, so a source ending in
        // "/stickers/smile.gif" is stored as "smile.gif" in the "Assets" external files folder.
        final String[] split = src.split("\\/");
        final String fileName = split[split.length - 1];

        final File tempFile = new File(hostContext.getExternalFilesDir("Assets"), fileName);
        // Runs on the thread pool executor so several downloads, for example from both background
        // and src, can proceed side by side.
        new AssetLoadTask(this, tempFile, fileName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{src});
    }

    /**
     * Background task that fetches a remote asset into local storage and,
     * once available, loads it as the GIF drawable of the owner.
     */
    private static class AssetLoadTask extends AsyncTask<String, Void, Boolean> {

        /**
         * A weak reference lets the view be collected while the download runs; each callback
         * checks it and exits if the view is gone.
         */
        private WeakReference<DraggableGifView> ownerRef;

        private File file;
        private String fileName;

        AssetLoadTask(DraggableGifView owner, File file, String fileName) {
            this.ownerRef = new WeakReference<>(owner);
            this.file = file;
            this.fileName = fileName;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            DraggableGifView owner = ownerRef.get();
            // Returning null here cannot reach the Boolean unboxing in onPostExecute, because a
            // cleared weak reference stays cleared and that method returns first.
            if (owner == null) return null;

            String src = strings[0];
            AppDatabase database = AppDatabase.getInstance(CreatorActivity.instance.getAppContext());
            FileDownloader downloader = new FileDownloader(database) {
                @Override
                public void onTotalLength(int count) {

                }

                @Override
                public void onProgress(int progress) {

                }
            };

            // Try the target file first, then the assets folder
            boolean result = downloader.download(src, file);
            if (!result) {
                result = downloader.download(src, new File(owner.hostContext.getExternalFilesDir("Assets"), fileName));
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            DraggableGifView owner = ownerRef.get();
            if (owner == null) return;

            if (result) {
                // From here on the view points at the downloaded file, so SaveFileTask treats it
                // as a local source.
                owner.sourcePath = file.getAbsolutePath();
                owner.downloaded = true;
                AppLog.verbose("GIFT", fileName);
                // Decodes only when no drawable exists yet, so a second finished download for the
                // same view does not replace the first.
                if (owner.gifDrawable == null) {
                    AppLog.verbose("GIFT", "true");
                    DisplayDto display = owner.item.getDisplay();
                    String cssId = display.getCssId();
                    // A css id "sticker" becomes "sticker.gif"; if decoding fails below, this
                    // suffixed value is the one left on the display.
                    if (!cssId.endsWith(".gif")) {
                        cssId += ".gif";
                    }
                    display.setCssId(cssId);
                    String path = file.getAbsolutePath();
                    try {
                        owner.gifDrawable = new GifDrawable(path);
                        // After a successful decode the css id is replaced by the plain downloaded
                        // file name.
                        display.setCssId(file.getName());

                        AppLog.verbose("GIFTPATHCSS", display.getCssId());

                        int mWidth = owner.imageView.getWidth();
                        int mHeight = owner.imageView.getWidth();
                        if (owner.gifDrawable != null) {
                            owner.imageView.setBackground(owner.gifDrawable);
                            owner.imageView.setImageDrawable(null);
                            // Stopping right after attaching leaves the GIF still until
                            // playAnimation starts it.
                            owner.gifDrawable.stop();
                        }

                        // Duration is known only now, so timing is stored and then refresh sizes
                        // the view and queues SaveFileTask.
                        owner.refreshAnimationTiming();
                        owner.refresh();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Any previous drawable is recycled first, and on an IOException the field stays null while
     * sourcePath still holds the new name.
     */
    private void loadGif(String filename) {
        if (gifDrawable != null)
            gifDrawable.recycle();
        gifDrawable = null;
        try {
            sourcePath = filename;

            // Names starting with "emo" are opened from the app's bundled assets; every other name
            // is treated as a file system path.
            if (filename.startsWith("emo")) {
                AssetManager am = hostContext.getAssets();
                gifDrawable = new GifDrawable(am, filename);

            } else {
                gifDrawable = new GifDrawable(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void storeAnimationTiming() {
        try {
            if (duration > 0) {
                // Properties are only written when a duration exists; any parse or JSON failure is
                // caught and printed, and nothing further is stored.
                JsonObject properties = getProperties(item);

                if (properties.has("st") &&
                        !properties.get("st").isJsonNull()) {

                    String endtype = properties.get("st").getAsString();
                    float endvalue = Float.parseFloat(endtype);

                    // Adds the GIF length in seconds to the start value: "st" of "2.5" and a
                    // duration of 1500 give 4.0, stored as "ht".
                    endvalue += ((float) duration / (float) 1000);
                    putProperty("ht", endvalue + "");
                    // Continuing the example, 4.0 * 1000 * 0.025 gives 100, which is stored as
                    // "hf" and passed to PageManager.
                    int hf = (int) (endvalue * 1000.0f * 0.025);

                    putProperty("hf", hf);
                    PageManager.addPage(hf, this, true);
                }

                // Stored even when "st" is missing, as long as the duration is positive.
                putProperty("is_animated", duration + "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshAnimationTiming() {
        if (gifDrawable != null) {
            duration = gifDrawable.getDuration();
        }
        storeAnimationTiming();
    }

    @Override
    public void onAnimationCompleted(int currentFrame) {
        if (gifDrawable != null) {
            gifDrawable.stop();
        }

        // The listener call and re-registration are deferred by 20 ms instead of running inside
        // the animation callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BaseElement pElement = (BaseElement) view.getTag();
                listener.onItemClicked(pElement);
                // Relies on self having been set in setupViews and on gifDrawable still being
                // non-null when the delayed task runs.
                gifDrawable.addAnimationListener(self);
            }
        }, 20);
    }

    @Override
    public void applyFilter(int filterId, boolean onPostExecute) {
    }

    @Override
    protected void setupViews(Context context) {
        hostContext = context;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The inflated SimpleDraweeView is also the element's main view, and the GIF is drawn as
        // its background, not its image.
        imageView = (SimpleDraweeView) inflater.inflate(R.layout.custom_gifloader_new, null);
        view = imageView;

        // A new element with no item gets a default display with id 3, a generated css id and
        // instanceOf 3. The storeAnimationTiming call here is a no-op because the duration is still 0.
        if (item == null) {
            super.setupViews(context);
            item = new SlideHolderDto();

            DisplayDto displayDto = new DisplayDto();
            displayDto.setId(3);
            String cssId = generateId();
            displayDto.setCssId(cssId);
            displayDto.setOverrideCss(false);
            item.setInstanceOf(3);
            item.setDisplay(displayDto);
            view.setTag(this);
            storeAnimationTiming();
        }

        // Returns an already loaded GIF to its first frame whenever the views are rebuilt.
        if (gifDrawable != null) {
            gifDrawable.reset();
        }
        self = this;

    }

    @Override
    public void onElementTouch(MotionEvent event) {

    }

    @Override
    public void applyProperties(JsonObject properties) {
        super.applyProperties(properties);
    }

    @Override
    public void setLayer(int layer) {
        // Only a running GIF is affected: it is stopped, its speed is reset to normal and the
        // saved seek position returns to 0.
        if (gifDrawable != null && gifDrawable.isRunning()) {
            gifDrawable.stop();
            gifDrawable.setSpeed(1.0f);
            seekPosition = 0;
        }
    }

    @Override
    public void onLayerChanged(int hiddenFrame) {
        super.onLayerChanged(hiddenFrame);
        // Reset returns the drawable to its first frame after the superclass handles the layer
        // change.
        if (gifDrawable != null) {
            gifDrawable.reset();
        }
    }

    public void rewindFrame(int newFrame) {
        if (gifDrawable != null) {
            gifDrawable.pause();
            // Steps the position back by two and clamps it at 0, so 10 seeks to 8 and 1 seeks to
            // 0; a position of 0 stops the GIF instead.
            int currentFrame = gifDrawable.getCurrentPosition();
            if (currentFrame > 0) {
                seekPosition = currentFrame - 2;
                if (seekPosition < 0) {
                    seekPosition = 0;
                }

                gifDrawable.seekTo(seekPosition);
            } else {
                gifDrawable.stop();
            }
        }
    }

    @Override
    public void setContent(String jsonString) {
        // The base content is applied first; a failure in any later step is caught and skips the
        // steps after it.
        super.setContent(jsonString);

        try {
            JsonObject jsonData = WelderexHelper.parseJsonObject(jsonString);

            if (jsonData.has("WIDGET_TYPE") && !jsonData.get("WIDGET_TYPE").isJsonNull()) {
                putProperty("WIDGET_TYPE", jsonData.get("WIDGET_TYPE").getAsInt());
            }

            // Marks the element as replaceable, naming src and background as the fields a
            // replacement may set.
            putProperty("isReplacable", true);
            putProperty("replaceWith", "src,background");
            // These checks run in order, so if several image variables match, the last one
            // (isVar4) decides "background", and an explicit "background" value below overrides
            // them all.
            if (jsonData.has("isVar") && "$ImagePath".equals(WelderexHelper.jsonElementToString(jsonData.get("isVar")))) {
                putProperty("background", StoryFields.getImagePath());
            }

            if (jsonData.has("isVar1") && "$ImagePath1".equals(WelderexHelper.jsonElementToString(jsonData.get("isVar1")))) {
                putProperty("background", StoryFields.getImagePath1());
            }

            if (jsonData.has("isVar2") && "$ImagePath2".equals(WelderexHelper.jsonElementToString(jsonData.get("isVar2")))) {
                putProperty("background", StoryFields.getImagePath2());
            }

            if (jsonData.has("isVar3") && "$ImagePath3".equals(WelderexHelper.jsonElementToString(jsonData.get("isVar3")))) {
                putProperty("background", StoryFields.getImagePath3());
            }

            if (jsonData.has("isVar4") && "$ImagePath4".equals(WelderexHelper.jsonElementToString(jsonData.get("isVar4")))) {
                putProperty("background", StoryFields.getImagePath4());
            }

            if (jsonData.has("background") && !jsonData.get("background").isJsonNull()) {
                String value = WelderexHelper.jsonElementToString(jsonData.get("background"));
                if (value != null) {
                    // Local files that are missing are fetched from the CDN instead
                    if (!value.startsWith("http")) {
                        // Only a local name that also has a FILE_ID is checked on disk; when the
                        // file is not in the "Assets" folder, the value becomes a remote URL
                        // ending in that file name, so it takes the download branch below.
                        if (jsonData.has("FILE_ID") && !jsonData.get("FILE_ID").isJsonNull()) {
                            final String[] split = value.split(File.separator);
                            final String fileName = split[split.length - 1];
                            if (fileName.startsWith("emo_")) {
                            }
                            File file = new File(hostContext.getExternalFilesDir("Assets"), fileName);
                            if (!file.exists()) {
                                value = "https://cdn.stickers.example/emojis/" + fileName;
                            }
                        }
                    }

                    putProperty("background", value);
                    // A local source is decoded at once and shown stopped; the duration is read
                    // 100 ms later through refreshAnimationTiming.
                    if (!value.startsWith("http")) {
                        loadGif(value);
                        imageView.setBackground(gifDrawable);
                        if (gifDrawable != null) {
                            gifDrawable.stop();
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshAnimationTiming();
                            }
                        }, 100);

                    } else {
                        // A remote source is recorded as an URL first and is only replaced by the
                        // local file path once the download finishes.
                        sourcePath = value;

                        downloadAsset(imageView, value);
                    }
                }
            }

            if (jsonData.has("src") && !jsonData.get("src").isJsonNull()) {
                String value = WelderexHelper.jsonElementToString(jsonData.get("src"));
                // Only http values are used from src, and each one starts its own download in
                // addition to any started for background.
                if (value != null && value.startsWith("http")) {
                    sourcePath = value;
                    downloadAsset(imageView, value);
                }
            }

            // When a file id is present, its last path segment becomes the cssId
            if (jsonData.has("FILE_ID") && !jsonData.get("FILE_ID").isJsonNull()) {
                // A FILE_ID of "packs/animals/cat.gif" sets the css id to "cat.gif"; a download
                // that finishes later can replace it with the downloaded file name.
                DisplayDto displayDto = item.getDisplay();
                String fileId = WelderexHelper.jsonElementToString(jsonData.get("FILE_ID"));
                putProperty("FILE_ID", fileId);
                String[] splitFileId = fileId.split("/");
                String finalCSSID = splitFileId[splitFileId.length - 1];
                displayDto.setCssId(finalCSSID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void playAnimation(int frame) {
        if (gifDrawable != null) {
            gifDrawable.start();
        }
    }

    @Override
    public boolean matchesAction(String tag) {
        return false;
    }

    @Override
    public boolean refresh() {
        AppLog.verbose("GIFT", "saveSingleFile");
        // Without a decoded drawable nothing is measured or saved and false is returned.
        if (gifDrawable != null) {
            int width = gifDrawable.getMinimumWidth();
            int height = gifDrawable.getMinimumHeight();
            int mWidth = imageView.getWidth();
            // Scales the GIF's height by the ratio of view width to GIF width: a 200x300 GIF in a
            // 100-wide view gives 50 percent, so mHeight is 300 - 150 = 150.
            double scaledValue = (double) (width - mWidth) / width * 100.0;
            int mHeight = height - (int) (scaledValue / 100.0 * height);
            this.measure(mWidth, mHeight);

            new SaveFileTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPressStart() {
        return true;
    }

    @Override
    public boolean onDragMove() {
        return true;
    }

    @Override
    public boolean onTouchBegin() {
        return false;
    }

    @Override
    public boolean onTouchEnd() {
        return false;
    }

    @Override
    protected boolean notifyDragStart() {
        return super.notifyDragStart();
    }

    @Override
    public boolean notifyDragEnd() {
        // The rewind is posted 10 ms later so it runs after the superclass has handled the drag
        // end.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rewindFrame(seekPosition);
            }
        }, 10);

        return super.notifyDragEnd();
    }

    /**
     * Runs after refresh; the background step updates display data and the main-thread step
     * reports completion and may remove a locked view.
     */
    private static class SaveFileTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<DraggableGifView> ownerRef;

        SaveFileTask(DraggableGifView owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            AppLog.verbose("GIFT", "SaveFileTask");
            DraggableGifView owner = ownerRef.get();
            if (owner == null) return null;

            // Remote sources are left alone here; only a local source has its css id given a
            // ".gif" suffix and its override flag cleared.
            if (!owner.sourcePath.startsWith("http")) {
                DisplayDto displayDto = owner.item.getDisplay();
                String cssId = displayDto.getCssId();
                AppLog.verbose("GIFT", cssId);
                if (!cssId.endsWith(".gif")) {
                    cssId += ".gif";
                }
                String sourcePath = new File(owner.sourcePath).getAbsolutePath();
                if (sourcePath != null) {
                    AppLog.verbose("GIFT", "CSS overriden false");
                    displayDto.setCssId(cssId);
                    displayDto.setOverrideCss(false);
                } else {
                    displayDto.setCssId(owner.sourcePath);
                    AppLog.verbose("GIFT", "CSS overriden null");
                    displayDto.setOverrideCss(null);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            DraggableGifView owner = ownerRef.get();
            if (owner == null) return;

            // Completion is reported for a local source, or for a remote one only after its
            // download has finished.
            if (!owner.sourcePath.startsWith("http") || (owner.sourcePath.startsWith("http") && owner.downloaded)) {
                owner.onLoadFinished();
            }

            // A locked view still attached to a container is unlocked and removed after a short
            // delay.
            if (owner.locked && owner.container != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        owner.locked = false;
                        owner.container.removeView(owner.getView());
                    }
                }, 0x64);
            }
            super.onPostExecute(aVoid);
        }
    }


    protected void onLoadFinished() {
        AppLog.error("_AFTER", "DraggableImage " + loadCount + " - " + sourcePath + "\n");
        // Only the first finished load notifies BaseElement.onWidgetLoaded; the counter grows
        // afterwards, so later refreshes skip it.
        if (loadCount == 0) {
            BaseElement.onWidgetLoaded();
        }
        // While reloading, every finished load is reported through notifyBackgroundWork.
        if (reloading) {
            notifyBackgroundWork();
        }
        loadCount++;
    }
}
