/*
 * Abstract base for slide elements that keeps each element's style settings as a JSON string on
 * the element object of its SlideHolderDto, and gives subclasses shared helpers for reading,
 * writing and capturing. Reads go through getProperties, which parses that string, and
 * getProperty, which unwraps one value. Writes go through putProperty, commitProperties,
 * saveLocation and the position savers, which store the string back; saveProperties then hands an
 * object to the subclass's applyProperties and refresh. Each constructor calls the subclass's
 * setupViews, then registers a local receiver that refreshes the element when an "ISEDITMODE"
 * broadcast matches its display. Static helpers apply downloaded fonts, test drag distance and
 * count template widgets as they finish loading.
 */
package com.welderex.element;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.welderex.CreatorActivity;
import com.welderex.database.AppDatabase;
import com.welderex.element2.ChromaVideoView;
import com.welderex.element2.ZoomWidget;
import com.welderex.element2.MusicWidget;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import app.profile.model.DisplayDto;
import app.profile.model.SlideElementDto;
import app.profile.model.SlideHolderDto;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the views, container layout, property application and refresh, while the base
 * holds the data item and context those methods share.
 */
public abstract class BaseElement {

    /**
     * When set, the next time onWidgetLoaded sees the count reach zero it clears this flag and
     * returns before the fades and before setPendingOrientation.
     */
    public static boolean skipFinish = false;


    /**
     * Set from load's ignoreExisting argument just before refresh, and cleared by
     * notifyBackgroundWork.
     */
    protected boolean reloading;


    /**
     * Slide data whose element carries the CSS settings string; savePosition and saveLocation
     * return early and the receiver does nothing while it is null.
     */
    protected SlideHolderDto item;
    protected Context context;

    protected boolean editMode = false;

    /**
     * Unregisters itself on the first broadcast that arrives while item is set, whether or not the
     * display matched, so only broadcasts received while item is null leave it listening.
     */
    private BroadcastReceiver editModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (item != null) {

                DisplayDto disp = item.getDisplay();
                if (disp != null && matchesAction(disp.getClientProperty())) {

                    // Posts the refresh 100 ms later on a Handler tied to the looper of the thread
                    // delivering the broadcast.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, 100);
                }
                unregisterReceiver();
            }
        }
    };
    /**
     * Built with serializeNulls so null fields inside objects passed to putProperty are written as
     * JSON null instead of being dropped.
     */
    private static Gson jsonConverter;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        jsonConverter = builder.create();
    }



    /**
     * setupViews runs from the base constructor, before any subclass field initializers, so
     * subclass fields and item are still at their defaults when it is called.
     */
    public BaseElement(Context context) {
        this.context = context;
        setupViews(context);
        CreatorActivity.localBroadcastManager.registerReceiver(editModeReceiver, new IntentFilter(
                "ISEDITMODE"));
    }

    public BaseElement(Context context, boolean editMode) {
        this.editMode = editMode;
        this.context = context;
        setupViews(context);

        CreatorActivity.localBroadcastManager.registerReceiver(editModeReceiver, new IntentFilter(
                "ISEDITMODE"));
    }

    /**
     * saveLocation only stores the location if setupViews has already assigned item; otherwise it
     * returns at its null check.
     */
    public BaseElement(Context context, boolean isEditMode, String location) {
        editMode = isEditMode;
        this.context = context;
        setupViews(context);
        saveLocation(location);
        CreatorActivity.localBroadcastManager.registerReceiver(editModeReceiver, new IntentFilter(
                "ISEDITMODE"));
    }

    /**
     * Falls back to the measured height when the view has not been laid out yet and reports 0.
     */
    private int heightOf(View v) {
        int height = v.getHeight();
        if (height <= 0) {
            height = v.getMeasuredHeight();
        }
        return height;
    }

    /**
     * Turns any value into a Gson tree; for example a Double 12.5 becomes a number primitive and a
     * String a string primitive, which putProperty stores under its key.
     */
    private JsonElement convertToJson(final Object value) {

        JsonElement result = jsonConverter.toJsonTree(value);
        if (result.isJsonPrimitive()) {
            return result.getAsJsonPrimitive();
        } else return result;
    }

    /**
     * Resolves the font in three ways: the bundled Bree Serif asset is applied directly; otherwise
     * the last path segment, such as "Title.ttf" from "a/b/Title.ttf", names a file under the
     * external "Assets" directory that is applied at once if present; otherwise that file is
     * downloaded on the thread pool and applied when done, with the bundled font used if the
     * download fails. Nothing happens when context is null.
     */
    public static void applyFont(final View v, final Context context, String font, final boolean showProgress) {

        if (context != null) {


            // The dialog is created on every call but only shown on the download path when
            // showProgress is true.
            final ProgressDialog loading = new ProgressDialog(context);

            if (font.equals("fonts/BreeSerifRegular.ttf")) {

                AppUtils.applyTypeface(v, Typeface.createFromAsset(context.getAssets(),
                        "fonts/BreeSerifRegular.ttf"), context);
                return;
            }

            String[] strings = font.split("\\/");
            final String fontFileName = strings[strings.length - 1];
            final File fontFile = new File(context.getExternalFilesDir("Assets"),
                    fontFileName);


            if (fontFile.exists()) {

                try {
                    // createFromFile can throw a RuntimeException for an unreadable file; it is
                    // logged and the view keeps its current typeface.
                    AppUtils.applyTypeface(v, Typeface.createFromFile(fontFile.getAbsolutePath()), context);
                } catch (RuntimeException _e) {
                    AppLog.debugWithThrowable("DEBUG", "RuntimeException", _e);
                }

            } else {
                final String finalFont = AppUtils.getFontUrl(fontFileName);
                new AsyncTask<String, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        if (showProgress) {
                            loading.setCancelable(true);
                            loading.setIndeterminate(true);
                            ProgressBar progress = new ProgressBar(context);
                            Drawable drawable = progress.getIndeterminateDrawable().mutate();
                            drawable.setColorFilter(ContextCompat.getColor(context, R.color.welderex_red), PorterDuff.Mode
                                    .SRC_IN);
                            loading.setIndeterminateDrawable(drawable);

                            // The message drops the extension, so "Title.ttf" is shown as "Title".
                            SpannableString ss1 = new SpannableString("Downloading font : " + fontFileName.split("\\" +
                                    ".")[0]);
                            ss1.setSpan(new RelativeSizeSpan(1.2f), 0, ss1.length(), 0);
                            ss1.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.welderex_red)),
                                    0, ss1.length(), 0);
                            loading.setMessage(ss1);
                            loading.show();
                        }
                    }

                    @Override
                    protected Boolean doInBackground(String... params) {
                        String font = params[0];
                        boolean fontLoaded = false;

                        // The downloader needs the database opened from CreatorActivity.instance,
                        // so that instance must be set when the task runs; its progress callbacks
                        // do nothing.
                        FileDownloader fileDownloader = new FileDownloader(AppDatabase.getInstance
                                (CreatorActivity.instance.loadEvents())) {
                            @Override
                            public void onProgress(int progress) {

                            }

                            @Override
                            public void onTotalLength(int status) {

                            }
                        };
                        fontLoaded = fileDownloader.download(font, fontFile);
                        // The second attempt targets the same directory and file name as fontFile,
                        // so it acts as a single retry of the same download.
                        if (!fontLoaded) {
                            fontLoaded = fileDownloader.download(font, new File(context.getExternalFilesDir("Assets"),
                                    fontFileName));
                        }

                        return fontLoaded;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        if (showProgress) {
                            loading.dismiss();
                        }

                        Typeface tf;
                        // The result value decides the font source: a downloaded file on success,
                        // otherwise the bundled asset, which is then applied on the main thread.
                        if (success) {
                            tf = Typeface.createFromFile(fontFile.getAbsolutePath());

                        } else {
                            tf = Typeface.createFromAsset(context.getAssets(),
                                    "fonts/BreeSerifRegular.ttf");
                        }
                        AppUtils.applyTypeface(v, tf, context);

                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalFont);

            }
        }
    }

    /**
     * Each axis is tested separately against size, so from (10,10) to (25,12) with size 12 gives
     * dx 15 > 12 and returns true, while an offset exactly equal to size does not count.
     */
    public static boolean hasMovedBeyond(float xCord, float yCord, float xCurrent, float yCurrent, int size) {
        if (Math.abs(xCord - xCurrent) > size || Math.abs(yCord - yCurrent) > size) {
            return true;
        }

        return false;
    }

    private int widthOf(View v) {
        int width = v.getWidth();
        if (width <= 0) {
            width = v.getMeasuredWidth();
        }
        return width;
    }

    /**
     * Widgets still loading for the current template; 0 means no count is running, so the next
     * onWidgetLoaded seeds a new one.
     */
    public static int templateWidgetCount = 0;

    /**
     * Seeds the counter from the activity's getOrientationMode on the first call of a round, then
     * decrements once per call; with a seed of 3 the calls leave 2, 1 and 0, and the third call
     * fades out the loading view and fades in the title. A seed of 0 drops the counter to -1, and
     * since only an exact 0 reseeds, later calls keep counting down below zero.
     */
    protected static void onWidgetLoaded() {
        int templateCount = CreatorActivity.instance.loadEvents().getOrientationMode();

        if (templateWidgetCount == 0) {
            templateWidgetCount = templateCount;
            AppLog.error("_AFTER", "Template Widget Count is " + templateCount);
        }

        templateWidgetCount--;

        AppLog.error("_AFTER", "Finish Loading templateWidgetCount = " + templateWidgetCount);

        if (templateWidgetCount <= 0) {
            if (skipFinish) {
                skipFinish = false;
                return;
            }
            CreatorActivity.instance.loadEvents().fadeOutTemplateLoading();
            // Only the main-thread path waits 501 ms before fadeInTitle; on any other thread it
            // runs at once.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Current Thread is Main Thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CreatorActivity.instance.loadEvents().fadeInTitle();
                    }
                }, 501);
            } else {
                CreatorActivity.instance.loadEvents().fadeInTitle();
            }

        }
        // Reports the remaining count after each call, except on the skipFinish path, which
        // returns first.
        CreatorActivity.instance.loadEvents().setPendingOrientation(templateWidgetCount);
    }

    /**
     * Draws the view into an ARGB bitmap of its laid-out or measured size, with an EditText's
     * cursor hidden so it does not appear in the image. A view alpha below 1 is baked in by
     * redrawing through a Paint, so 0.5 gives paint alpha 127. An ImageView holding a
     * BitmapDrawable returns that drawable's bitmap instead of the drawing. Any exception,
     * including a zero width or height rejected by createBitmap, yields null.
     */
    public Bitmap captureView(View v, boolean ignoreBackground) {
        Bitmap r = null;
        try {
            if (v instanceof EditText) {
                ((EditText) v).setCursorVisible(false);
            }

            int w = widthOf(v);
            int h = heightOf(v);
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            if (ignoreBackground) {
                c.drawColor(Color.TRANSPARENT);
            }
            v.draw(c);
            if (v instanceof EditText) {
                ((EditText) v).setCursorVisible(true);
                AppLog.verbose("GOTTEXTIS", w + " x " + ((EditText) v).getText().toString());
            } else {
                AppLog.verbose("GOTTEXTIS", w + "");
            }

            float alpha = v.getAlpha();
            Bitmap output;
            if (alpha < 1f) {
                output = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas cc = new Canvas(output);
                cc.drawColor(Color.TRANSPARENT);
                Paint paint = new Paint();
                paint.setAlpha((int) (255 * alpha));
                cc.drawBitmap(b, 0, 0, paint);
            } else {
                output = b;
            }
            r = output;
            if (v instanceof ImageView) {
                Drawable drawable = ((ImageView) v).getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        r = bitmap;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = null;
        }
        return r;
    }

    public Bitmap loadBitmap(final String path) {
        return loadBitmapScaled(path, CreatorMediaFragment.cameraWidth, CreatorMediaFragment.cameraHeight);
    }

    /**
     * Reads only the image bounds first to compute inSampleSize when both requested sizes are
     * positive, then tries the Compressor library; the sampled decode runs only if compression
     * throws or returns null, so the sample size affects only that fallback.
     */
    protected Bitmap loadBitmapScaled(final String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (reqWidth > 0 && reqHeight > 0) {
            options.inSampleSize = WelderexHelper.calculateInSampleSize(options, reqWidth, reqHeight);
        }
        options.inJustDecodeBounds = false;
        Bitmap bm = null;
        File f = new File(path);

        try {
            bm = new id.zelory.compressor.Compressor(context).compressToBitmap(f);
        } catch (Exception ignored) {
        }

        return (bm == null) ? BitmapFactory.decodeFile(path, options) : bm;
    }


    /**
     * Uses the given slide, or item when it is null; returns null when the element is missing or
     * its CSS string fails to parse, and an empty object when no string is stored. Edits to the
     * returned object are kept only once written back as a string.
     */
    public synchronized JsonObject getProperties(SlideHolderDto slide) {
        SlideHolderDto s = slide != null ? slide : item;
        SlideElementDto elm = s.getElement();

        if (elm == null) return null;

        try {

            if (elm.getCssSetting() == null) {
                return new JsonObject();
            }
            return WelderexHelper.parseJsonObject(elm.getCssSetting());

        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Reparses the current settings into a separate object, adds or replaces one key and writes
     * the whole object back as a string; with settings {"x_cord":5}, putProperty("st", 2.5) stores
     * {"x_cord":5,"st":2.5}. It needs item and its element to be non-null and does not call
     * applyProperties or refresh.
     */
    public synchronized JsonObject putProperty(String param, Object value) {
        JsonObject properties = null;
        JsonElement oldProperties = getProperties(null);
        if (oldProperties == null) {
            properties = new JsonObject();
        } else {
            properties = WelderexHelper.parseJsonObject(oldProperties
                    .toString());
        }
        properties.add(param, convertToJson(value));
        item.getElement().setCssSetting(properties.toString());
        return properties;
    }


    public abstract void initialize();

    /**
     * Writes x_cord and y_cord into the settings, copies an EditText's current text into the
     * element's HTML text so the saved text matches what was typed, stores the string, reassigns
     * the element through setDto and then applies and refreshes via saveProperties. Exceptions are
     * caught and printed.
     */
    public void savePosition(float x, float y) {
        if (item == null) return;
        SlideElementDto elm = item.getElement();
        if (elm == null) return;
        try {
            JsonObject cfg = getProperties(item);
            if (cfg != null && (cfg.has("ADD_PADDING"))) {
                x = x + 0;
                y = y + 0;

            }

            cfg.addProperty("x_cord", x);
            cfg.addProperty("y_cord", y);
            AppLog.verbose("PATHEXPANDER", "" + y);
            if (getView() instanceof EditText) {
                EditText ed = (EditText) getView();
                if (ed != null) {
                    if (ed.getText().toString() != null) {
                        elm.setHtmlText(ed.getText().toString());
                    }
                }
            }

            elm.setCssSetting(cfg.toString());
            item.setDto(elm);
            saveProperties(cfg);
            AppLog.verbose("saved dragdrop location", cfg.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from every constructor before subclass fields are initialized.
     */
    protected abstract void setupViews(final Context context);

    /**
     * Set only through setContainer; addToContainer and its animated form receive their container
     * as an argument instead.
     */
    protected ViewGroup container;

    public void setContainer(ViewGroup v) {
        container = v;
    }

    public abstract void addToContainer(ViewGroup container, int parentWidth);

    public abstract void addToContainerAnimated(ViewGroup container, int parentWidth, boolean animate, int delay);

    /**
     * Works on elem, which need not be this element, writing actx_cord and acty_cord with
     * commitProperties and without applyProperties or refresh; elem's settings must parse, since a
     * null result is used directly.
     */
    public void saveActualCoordinates(BaseElement elem, float x, float y) {
        JsonObject properties = elem.getProperties(null);
        properties.addProperty("actx_cord", x);
        properties.addProperty("acty_cord", y);
        elem.commitProperties(properties);

    }

    /**
     * Moves y halfway toward dim[1] unless it already equals it, so y 100 with dim[1] 300 becomes
     * 100 + (300 - 100) / 2 = 200. In the "cr_vid" state without the capture button and with
     * template categories, and only when the camera and original video dimension strings differ, x
     * is scaled by cameraVideo[1] / currentSize[3] and y by cameraVideo[0] / currentSize[2], each
     * only when the current size is larger; x 960 with 1920 and 1280 becomes 640. A dimension
     * string that fails to split or parse throws, is caught, and nothing is saved.
     */
    public void savePositionScaled(BaseElement elem, float x, float y, int[] dim) {
        try {
            double x_cord = Double.parseDouble(x + "");
            double y_cord = Double.parseDouble(y + "");

            if (y_cord != Double.parseDouble(dim[1] + "")) {
                y_cord = y_cord + (Double.parseDouble(dim[1] + "") -
                        y_cord) / 2;
            }

            if (!CreatorActivity.instance.getCaptureButton() && "cr_vid".equals(CreatorActivity.instance.getCreatorState()) && CreatorActivity.instance.getTemplateCategories()) {
                String[] originalVideo = CreatorMediaFragment.originalVideoDim.split("x");
                String[] cameraVideo = CreatorMediaFragment.originalDim.split("x");

                if (!(Double.parseDouble(cameraVideo[1]) == Double.parseDouble(originalVideo[1]) && Double.parseDouble(cameraVideo[0]) == Double.parseDouble(originalVideo[0]))) {

                    int[] currentSize = CreatorActivity.instance.getCameraSize();

                    if (Double.parseDouble(currentSize[3] + "") > Double.parseDouble(cameraVideo[1])) {
                        x_cord = (x_cord / Double.parseDouble(currentSize[3] + "") * Double.parseDouble(cameraVideo[1]));
                    }

                    if (Double.parseDouble(currentSize[2] + "") > Double.parseDouble(cameraVideo[0])) {
                        y_cord = (y_cord / Double.parseDouble(currentSize[2] + "") * Double.parseDouble(cameraVideo[0]));
                    }


                }
            }


            JsonObject data = elem.getProperties(null);
            if (data != null && ((data.has("ADD_PADDING")) && !data.get("ADD_PADDING").isJsonNull())) {
                x_cord = x_cord + 0;
                y_cord = y_cord + 0;

            }

            // Two putProperty calls store the coordinates one key at a time, without applying them
            // or refreshing.
            elem.putProperty("x_cord", x_cord);
            elem.putProperty("y_cord", y_cord);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void applyProperties(JsonObject properties);

    public abstract void    setLayer(int layer);

    /**
     * A null object is ignored; this does not store the settings string, so callers write it first
     * as savePosition does.
     */
    public void saveProperties(JsonObject properties) {
        if (properties != null) {
            applyProperties(properties);
            refresh();
        }

    }

    protected boolean locked;

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Replaces the whole settings string with the given object without applying it or refreshing.
     */
    public synchronized JsonObject commitProperties(JsonObject properties) {
        item.getElement().setCssSetting(properties.toString());
        return properties;
    }

    /**
     * Built from the current time in milliseconds, so two ids made in the same millisecond are
     * equal.
     */
    public String generateId() {
        return "ELM_" + (new Date()).getTime();
    }

    /**
     * Replaces the entire settings string with location; a null location leaves no string, which
     * getProperties then reports as an empty object.
     */
    public void saveLocation(String location) {
        if (item == null)
            return;
        SlideElementDto elm = item.getElement();
        if (elm == null)
            return;

        elm.setCssSetting(location);
        item.setDto(elm);
        if (location != null) {
            AppLog.verbose("saved dragdrop location", location);
        }
    }


    /**
     * Each entry goes through putProperty, so every value is stored as a JSON string: "12" stays
     * the string "12" and getProperty later returns a String. An exception stops the loop, keeping
     * entries already written.
     */
    public void applyPropertyMap(HashMap<String, String> properties) {
        try {

            for (Map.Entry<String, String> entry : properties.entrySet()) {
                putProperty(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SlideHolderDto getItem() {
        return item;
    }

    public abstract void setContent(final String content);

    public abstract boolean refresh();

    /**
     * Reads "st" and parses its text, so a stored 3 gives 3.0, a string "2.5" gives 2.5 and an
     * unparsable value such as "abc" gives null.
     */
    public Double getStartTime() {

        Object value = getProperty("st");
        if (value != null) {
            try {
                return Double.parseDouble(value + "");
            } catch (Exception ignored) {

            }
        }

        return null;
    }

    /**
     * Returns a value only when the key exists and is not JSON null. Unwrapped values come
     * back as plain objects. Anything that matches none of the three cases returns null.
     */
    protected synchronized Object getProperty(String param) {
        JsonObject config = getProperties(null);
        if (config == null) return null;
        if (config.has(param) && !config.get(param).isJsonNull()) {

            if (!config.get(param).isJsonPrimitive()) {
                return config.get(param);
            } else {
                JsonPrimitive value = config.get(param).getAsJsonPrimitive();
                if (value.isBoolean()) {
                    return value.getAsBoolean();
                } else if (value.isNumber()) {
                    // A fractional value comes back as a double, a whole one as an int.
                    try {
                        if (value.getAsDouble() != value.getAsInt()) return value.getAsDouble();
                        return value.getAsInt();
                    } catch (Exception e) {
                        return value.getAsDouble();
                    }
                } else if (value.isString()) {
                    return value.getAsString();
                } else return null;

            }

        }

        return null;
    }

    /**
     * The subclass decides whether the display's client property in an "ISEDITMODE" broadcast
     * applies to this element.
     */
    public abstract boolean matchesAction(final String action);

    public abstract View getView();

    /**
     * The cast assumes a boolean; a stored string such as "true" makes it throw instead of
     * returning false.
     */
    public boolean isInstance() {
        Boolean value = (Boolean) getProperty("isInst");
        return value != null && value;
    }

    public boolean isPaused() {
        Boolean value = (Boolean) getProperty("isPause");
        return value != null && value;
    }

    /**
     * Clears reloading and broadcasts "VIDEO_BACKGROUND_WORK" with action true.
     */
    protected void notifyBackgroundWork() {
        reloading = false;
        Intent intent = new Intent("VIDEO_BACKGROUND_WORK");
        intent.putExtra("action", true);
        CreatorActivity.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A music widget without a URL, a ZoomWidget and a ChromaVideoView only broadcast. Otherwise
     * the display's HTML text names a file under TEMP/<fileName>; a music widget whose own file
     * exists and is non-empty broadcasts unless that temp file also exists, is non-empty and
     * loadCount is non-zero, and every other case records ignoreExisting in reloading and
     * refreshes. Because f is null for non-music elements, they always refresh.
     */
    public void load(final boolean ignoreExisting) {
        String fileUrl = item.getDisplay().getHtmlText();
        File f;
        if (this instanceof MusicWidget) {
            String url = ((MusicWidget) this).getMusicUrl();
            if (url == null) {
                notifyBackgroundWork();
                return;
            }
            f = new File(url);
        } else {
            if (this instanceof ZoomWidget || this instanceof ChromaVideoView) {
                notifyBackgroundWork();
                return;
            }
            f = null;
        }

        File dir = context.getExternalFilesDir(
                "TEMP" + File.separator + CreatorMediaFragment.fileName);


        File fileRef = new File(dir.getPath(), fileUrl);

        if (!(fileRef.exists() && fileRef.length() > 0 && loadCount != 0) && f != null && f.exists() && f.length() > 0) {
            notifyBackgroundWork();
        } else {
            reloading = ignoreExisting;
            refresh();
        }
    }

    /**
     * Only read in load's test; while it is 0 the temp-file check never keeps a music widget with
     * a present file off the broadcast path.
     */
    public int loadCount = 0;

    /**
     * Called by the receiver after its first handled broadcast and open to subclasses that need to
     * stop listening sooner.
     */
    public void unregisterReceiver() {
        CreatorActivity.localBroadcastManager.unregisterReceiver(editModeReceiver);
    }


    public boolean isEditMode() {
        return this.editMode;
    }

}
