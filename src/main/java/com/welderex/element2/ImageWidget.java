/*
 * An image element for the story editor. setContent reads a JSON description and loads the picture
 * from app assets, a URI, a local file path containing "storage", a resource id, a color or a
 * remote URL, recording each choice through putProperty. Local files are rotated by their EXIF
 * data and scaled down to the screen. Once an image is shown, refresh captures the view into a
 * bitmap and hands it to SnapshotTask, which saves it on a pool thread and then calls
 * onLoadFinished on the UI thread. applyFilter swaps the shown bitmap for a grayscale copy, keeps
 * the prior bitmap in originalBitmap so the filter can be undone, and retries on a Handler while
 * no drawable is ready.
 */
package com.welderex.element2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.profile.model.DisplayDto;
import app.profile.model.SlideHolderDto;
import com.welderex.CreatorActivity;
import com.welderex.element.BaseElement;
import com.welderex.feed.callbacks.ViewCallbacks;
import com.welderex.template.StoryFields;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import com.facebook.imagepipeline.common.Priority;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class ImageWidget extends ElementView {

    /**
     * Set in setupViews to the same object as view; setContent, applyFilter and
     * WidgetImageCallback all draw into it directly.
     */
    ImageView imageView;

    /**
     * Bitmap shown before the grayscale filter was applied. applyFilter(…, false) puts it back; it
     * stays null until a filter has been applied once.
     */
    private Bitmap originalBitmap = null;
    /**
     * Last source that was loaded; it appears only in the log line written by onLoadFinished.
     */
    private String sourcePath;

    public ImageWidget(Context context, ViewCallbacks viewCallbacks, boolean readonly) {
        super(context, viewCallbacks, readonly);
    }

    /**
     * Reads the EXIF orientation tag of the file and rotates the bitmap to match. A file that
     * cannot be read, a missing tag (read as normal) or any mirrored orientation all fall through
     * and return the input bitmap unchanged.
     */
    public Bitmap applyExifRotation(String filePath, Bitmap bitmap) {
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (ei == null) {
            return bitmap;
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            default:
                return bitmap;
        }
    }

    /**
     * Returns a new bitmap rotated clockwise by angle degrees, with bilinear filtering.
     * createBitmap shifts the rotated result so it has no empty margin, so a 90 or 270 turn swaps
     * the sides: 400x300 becomes 300x400.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * When apply is true, saves the current bitmap in originalBitmap and draws it through a
     * zero-saturation color matrix into a new ARGB_8888 bitmap, which is then shown. When apply is
     * false, originalBitmap is shown again. If the view or its drawable is missing, or the
     * drawable yields no bitmap, the method schedules itself 2 s later: attempts 0, 1 and 2 retry,
     * and attempt 3 gives up without a refresh. Any change that is shown ends in refresh, so the
     * snapshot is saved again.
     */
    @Override
    public void applyFilter(final int attempt, boolean apply) {
        boolean shouldRefresh = true;
        final boolean isApply = apply;

        if (isApply) {
            if (imageView != null && imageView.getDrawable() != null) {
                // The drawable must be a BitmapDrawable for this cast to work.
                originalBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                if (originalBitmap != null) {
                    putProperty("isBandW", "true");
                    Bitmap bitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(bitmap);
                    ColorMatrix ma = new ColorMatrix();

                    // Saturation 0 maps each pixel to its luminance, giving grayscale while
                    // keeping alpha.
                    ma.setSaturation(0);

                    Paint paint = new Paint();
                    paint.setColorFilter(new ColorMatrixColorFilter(ma));
                    canvas.drawBitmap(originalBitmap, 0, 0, paint);

                    imageView.setImageBitmap(bitmap);
                } else {
                    // Image not ready yet: retry a few times
                    if (attempt < 3) {
                        // Handler() binds to the calling thread's looper, so the retry runs on
                        // this same thread.
                        new Handler().postDelayed(() -> applyFilter(attempt + 1, isApply), 2000);

                        return;
                    }

                    // No bitmap after the last retry: nothing changed, so no snapshot is taken.
                    shouldRefresh = false;
                }
            } else {
                if (attempt < 3) {
                    new Handler().postDelayed(() -> applyFilter(attempt + 1, isApply), 2000);

                    return;
                }

                shouldRefresh = false;
            }
        } else {
            // The property is written as false even when no filter was applied before.
            putProperty("isBandW", "false");
            if (originalBitmap == null) {
                shouldRefresh = false;
            } else {
                imageView.setImageBitmap(originalBitmap);
            }
        }

        if (shouldRefresh) {
            refresh();
        }
    }

    /**
     * Scales the longer side down to its bound and the other side in proportion, rounding down
     * through integer division; 3000x2000 with maxWidth 1080 gives 1080x720. Only the longer side
     * is checked, so a square or landscape image is bounded by width and a portrait image by
     * height. Sizes already within bounds come back unchanged.
     */
    private static int[] fitDimensions(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int finalWidth = width;
        int finalHeight = height;
        if (height > width) {
            if (height > maxHeight) {
                finalHeight = maxHeight;
                finalWidth = (width * finalHeight) / height;
            }
        } else {
            if (width > maxWidth) {
                finalWidth = maxWidth;
                finalHeight = (height * finalWidth) / width;
            }
        }

        return new int[]{finalWidth, finalHeight};
    }

    @Override
    public boolean onTouchBegin() {
        return false;
    }

    /**
     * Stores the value as text under opc and sets the view's alpha, from 0 (transparent) to 1
     * (opaque).
     */
    public void setOpacity(float value) {
        putProperty("opc", value + "");
        view.setAlpha(value);
    }

    /**
     * Inflates the image layout and uses it as both imageView and view. Only when no item exists
     * yet does it also run the base setup, build a fresh SlideHolderDto with a newly generated css
     * id, and tag the view with this widget.
     */
    @Override
    protected void setupViews(Context context) {
        hostContext = context;
        imageView = (ImageView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_gifloader, null);
        view = imageView;

        if (item == null) {
            super.setupViews(context);
            this.item = new SlideHolderDto();
            DisplayDto display = new DisplayDto();
            display.setId(3);
            display.setCssId(generateId());
            display.setOverrideCss(false);
            item.setInstanceOf(3);
            item.setDisplay(display);
            view.setTag(this);
        }
    }

    @Override
    public void applyProperties(JsonObject data) {
        super.applyProperties(data);
    }

    @Override
    public void setLayer(int layer) {
    }

    /**
     * Applies the JSON content in a fixed order: opacity, widget type, replace hints, variable
     * image paths, the background image, src, and bottom alignment; the layout params are written
     * back at the end. Existing RelativeLayout params are reused. Other params have their width
     * and height copied into new RelativeLayout params, and missing params become wrap-content
     * ones, so that the size and the bottom rule can be set.
     */
    @Override
    public void setContent(String str) {
        ViewGroup.LayoutParams currentParams = this.view.getLayoutParams();
        RelativeLayout.LayoutParams params;

        if (currentParams == null) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else if (!(currentParams instanceof RelativeLayout.LayoutParams)) {
            params = new RelativeLayout.LayoutParams(currentParams.width, currentParams.height);
        } else {
            params = (RelativeLayout.LayoutParams) currentParams;
        }

        JsonObject map = WelderexHelper.parseJsonObject(str);
        // Float.parseFloat throws NumberFormatException if opc is not numeric.
        if (map.has("opc")) {
            String opacity = WelderexHelper.jsonElementToString(map.get("opc"));
            putProperty("opc", opacity);
            setOpacity(Float.parseFloat(opacity));
        }

        if (map.has("WIDGET_TYPE") && !map.get("WIDGET_TYPE").isJsonNull()) {
            putProperty("WIDGET_TYPE", map.get("WIDGET_TYPE").getAsInt());
        }

        // Every content load marks the image as replaceable through src or background.
        putProperty("isReplacable", true);
        putProperty("replaceWith", "src,background");

        // Each matching isVarN flag replaces the stored background with its StoryFields path, so
        // when several match the last one wins. An explicit background key below overrides all of
        // them.
        if (map.has("isVar") && "$ImagePath".equals(WelderexHelper.jsonElementToString((map.get("isVar"))))) {
            putProperty("background", StoryFields.getImagePath());
        }

        if (map.has("isVar1") && "$ImagePath1".equals(WelderexHelper.jsonElementToString((map.get("isVar1"))))) {
            putProperty("background", StoryFields.getImagePath1());
        }

        if (map.has("isVar2") && "$ImagePath2".equals(WelderexHelper.jsonElementToString((map.get("isVar2"))))) {
            putProperty("background", StoryFields.getImagePath2());
        }

        if (map.has("isVar3") && "$ImagePath3".equals(WelderexHelper.jsonElementToString((map.get("isVar3"))))) {
            putProperty("background", StoryFields.getImagePath3());
        }

        if (map.has("isVar4") && "$ImagePath4".equals(WelderexHelper.jsonElementToString((map.get("isVar4"))))) {
            putProperty("background", StoryFields.getImagePath4());
        }

        if (map.has("background") && !map.get("background").isJsonNull()) {
            final String background = WelderexHelper.jsonElementToString(map.get("background"));
            putProperty("background", background);

            // Values containing "storage" are treated as local files. The others are remote when
            // they start with http, and asset paths otherwise.
            if (!background.contains("storage")) {
                if (!background.startsWith("http")) {
                    try {
                        // Decodes the asset into a drawable. On an IOException only the stack
                        // trace is printed, and sourcePath keeps its old value.
                        InputStream ims = imageView.getContext().getAssets().open(background);
                        Drawable d = Drawable.createFromStream(ims, null);
                        ims.close();
                        imageView.setImageDrawable(d);

                        sourcePath = background;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    if (map.has("isBandW")) {
                        putProperty("isBandW", "true");
                        applyFilter(0, true);
                    }
                } else {
                    // For a remote background, the last path segment becomes the css id, so a URL
                    // ending in /a/b.png gives b.png; SnapshotTask later saves the snapshot under
                    // that id.
                    final DisplayDto display = item.getDisplay();
                    final String[] bgName = background.split("/");
                    display.setCssId(bgName[bgName.length - 1]);

                    imageView.setImageURI(Uri.parse(background));

                    if (map.has("isBandW")) {
                        putProperty("isBandW", "true");
                        applyFilter(0, true);
                    }
                }
            } else {
                // For a local file, the bitmap is loaded and EXIF-rotated, then rescaled with
                // fitDimensions if either side exceeds the screen.
                DisplayMetrics displaymetrics = CreatorActivity.cameraController.getActivity().getResources().getDisplayMetrics();

                int screenWidth = displaymetrics.widthPixels;
                int screenHeight = displaymetrics.heightPixels;

                Bitmap bitmap = loadBitmap(background);
                bitmap = applyExifRotation(background, bitmap);

                if (bitmap.getWidth() > screenWidth || bitmap.getHeight() > screenHeight) {
                    int dims[] = fitDimensions(bitmap, screenWidth, screenHeight);

                    Matrix matrix = new Matrix();
                    // Scale factors per axis. For example, 4000x3000 on a 1080x1920 screen fits to
                    // 1080x810, giving 0.27 on both axes.
                    matrix.preScale((float) dims[0] / bitmap.getWidth(), (float) dims[1] / bitmap.getHeight());

                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                imageView.setImageBitmap(bitmap);

                // A bitmap wider than the display is laid out at exactly the display width, with
                // its height in proportion; otherwise the view uses the bitmap's own size. For
                // example, 1200x900 on a 1080-wide display gives a ratio of 0.9 and a view of
                // 1080x810.
                Display display = CreatorActivity.cameraController.getActivity().getWindowManager().getDefaultDisplay();
                int width = display.getWidth();

                if (bitmap.getWidth() > width) {
                    double ratio = (width / (double) bitmap.getWidth());

                    params.width = (int) (ratio * bitmap.getWidth());
                    params.height = (int) (ratio * bitmap.getHeight());
                } else {
                    params.width = bitmap.getWidth();
                    params.height = bitmap.getHeight();
                }

                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                try {
                    // The local path is recorded under background, src and lfp.
                    putProperty("background", background);
                    putProperty("src", background);
                    putProperty("lfp", background);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                sourcePath = background;

                if (map.has("isBandW")) {
                    putProperty("isBandW", "true");
                    applyFilter(0, true);
                }
            }
        }

        // FIT_XY stretches the image to the view bounds, whatever the source type.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        if (map.has("src") && !map.get("src").isJsonNull()) {
            final JsonPrimitive srcPrimitive = map.get("src").getAsJsonPrimitive();

            // A numeric src is a resource id and is set as the view background. Without an isBandW
            // key, a snapshot is taken right away.
            if (srcPrimitive.isNumber()) {
                int resId = map.get("src").getAsInt();
                view.setBackgroundResource(resId);
                putProperty("src", resId);

                if (!map.has("isBandW")) {
                    refresh();
                } else {
                    putProperty("isBandW", "true");
                    applyFilter(0, true);
                }
            } else if (srcPrimitive.isString()) {
                final String sourceValue = WelderexHelper.jsonElementToString(map.get("src"));
                putProperty("src", sourceValue);

                // Values starting with # are colors for Color.parseColor, which throws
                // IllegalArgumentException on an invalid one.
                if (sourceValue.startsWith("#")) {
                    view.setBackgroundColor(Color.parseColor(sourceValue));

                    if (map.has("isBandW")) {
                        putProperty("isBandW", "true");
                        applyFilter(0, true);
                    }
                } else if (sourceValue.startsWith("http")) {
                    final WidgetImageCallback widgetImageCallback = new WidgetImageCallback(this, map, sourceValue);
                    widgetImageCallback.loadImageWithCallback(sourceValue, hostContext.getApplicationContext(), Priority.HIGH);

                    sourcePath = sourceValue;
                }
            }
        }

        if (map.has("bottom") && !map.get("bottom").isJsonNull()) {
            final String bottom = WelderexHelper.jsonElementToString(map.get("bottom"));
            putProperty("bottom", bottom);

            // Only the exact value 0% pins the view to the parent's bottom; other values are
            // stored but not applied.
            if (bottom.equals("0%")) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }

        imageView.setLayoutParams(params);
        view = imageView;
    }

    @Override
    public boolean matchesAction(String str) {
        return false;
    }

    /**
     * Returns false while the view has no width yet, meaning it is not laid out. Otherwise it
     * captures the view into a bitmap on the calling thread, measures the view, and starts
     * SnapshotTask on the shared thread pool, so only the saving runs off the UI thread.
     */
    @Override
    public boolean refresh() {
        View widgetView = getView();
        int width = widgetView.getWidth();
        int height = widgetView.getHeight();

        if (widgetView == null || width <= 0) {
            return false;
        }

        Bitmap bitmap = captureView(widgetView, true);
        measure(width, height);
        new SnapshotTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
        return true;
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
    public boolean onTouchEnd() {
        return false;
    }

    /**
     * Acts only when the camera is ready: it hides the retry control and stops media playback.
     * After a 10 ms post, it attaches the opacity control and done button to this widget and shows
     * the text tools.
     */
    @Override
    public void onElementTouch(final MotionEvent event) {
        if (CreatorActivity.cameraController.isCameraReady()) {
            CreatorActivity.cameraController.getActivity().setRetryVisible(false);
            CreatorActivity.cameraController.getActivity().setMediaPlaying(false);

            final ImageWidget self = this;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CreatorActivity.cameraController.getMediaFragment().setupOpacityControl(self);
                    CreatorActivity.cameraController.getMediaFragment().setupDoneButton(self);

                    view.requestFocus();
                    CreatorActivity.cameraController.getMediaFragment().setTextToolsVisible(true, false);

                }
            }, 10);
        }
    }

    /**
     * The text tools are hidden while dragging, before the base drag handling runs.
     */
    @Override
    protected boolean notifyDragStart() {
        CreatorActivity.cameraController.getMediaFragment().setTextToolsVisible(false, false);
        return super.notifyDragStart();
    }

    @Override
    public boolean notifyDragEnd() {
        CreatorActivity.cameraController.getMediaFragment().setTextToolsVisible(false, false);
        return super.notifyDragEnd();
    }

    /**
     * Reports to BaseElement only on the first completed load. During a reload, the
     * background-work notice is sent on every call, and loadCount grows each time.
     */
    protected void onLoadFinished() {
        AppLog.error("_AFTER", "DraggableCustom " + loadCount + " - " + sourcePath + "\n");
        if (loadCount == 0) {
            BaseElement.onWidgetLoaded();
        }

        if (reloading) {
            notifyBackgroundWork();
        }

        ++loadCount;
    }

    /**
     * Holds the widget through a WeakReference, so a pending save does not keep a discarded widget
     * alive; if the widget is gone, the task does nothing.
     */
    private static class SnapshotTask extends AsyncTask<Bitmap, Void, Void> {

        private WeakReference<ImageWidget> widgetRef;

        SnapshotTask(ImageWidget widget) {
            widgetRef = new WeakReference<>(widget);
        }

        @Override
        protected Void doInBackground(final Bitmap... params) {
            final ImageWidget widget = widgetRef.get();
            if (widget == null) {
                return null;
            }

            final Bitmap bitmap = params[0];
            final DisplayDto display = widget.item.getDisplay();
            final String cssId = display.getCssId();

            // The snapshot is saved as WEBP under TEMP/ plus the fragment's current file name,
            // keyed by the display's css id.
            final String filename = "TEMP/" + CreatorMediaFragment.fileName;

            final String currentImage = (String) widget.getProperty("background");

            if (currentImage != null && currentImage.endsWith(".png")) {
                WelderexHelper.saveBitmap(widget.hostContext, bitmap, cssId, filename, Bitmap.CompressFormat.WEBP);
            } else {
                WelderexHelper.saveBitmap(widget.hostContext, bitmap, cssId, filename, Bitmap.CompressFormat.WEBP);
            }

            // Marks the display with overrideCss set to true once the snapshot has been written.
            display.setOverrideCss(true);

            // onLoadFinished updates load counters and notifies other elements, so it is posted to
            // the UI thread.
            CreatorActivity.cameraController.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    widget.onLoadFinished();
                }
            });

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            final ImageWidget widget = widgetRef.get();
        }
    }

    /**
     * Saves a fresh snapshot, then restores the retry control and media playback and hides the
     * text tools, undoing what onElementTouch set up.
     */
    public void removeAnimation() {
        refresh();

        CreatorActivity.cameraController.getActivity().setRetryVisible(true);
        CreatorActivity.cameraController.getActivity().setMediaPlaying(true);
        CreatorActivity.cameraController.getMediaFragment().setTextToolsVisible(false, false);
    }
}
