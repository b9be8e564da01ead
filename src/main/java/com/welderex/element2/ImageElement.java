/*
 * Shows one image element in the story editor and keeps its stored properties, its display cssId
 * and its files in step with what is on screen. setContent parses a JSON description and picks the
 * image source: a bundled drawable chosen by the digits in its name, a local file, a remote URL, a
 * resource id or a hex colour. It then positions and sizes the view. Remote images are fetched by
 * AssetDownloadTask into the external "Assets" directory and then shown. refresh starts a
 * ThumbnailSaveTask that works out a target file off the UI thread, reports completion through
 * onLoadFinished, and then writes a WEBP capture of the view to that file. Grayscale is switched
 * by applyFilter and toGrayscale, which keep the colour and gray bitmaps so colour can be
 * restored.
 */
package com.welderex.element2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welderex.CreatorActivity;
import com.welderex.element.BaseElement;
import com.welderex.database.AppDatabase;
import com.welderex.feed.callbacks.ViewCallbacks;
import com.welderex.template.StoryFields;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.DisplayBounds;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.UrlHasher;
import com.live.hootout.R;

import app.profile.model.SlideHolderDto;
import app.profile.model.DisplayDto;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageElement extends ElementView {
    /**
     * Path or URL of the current image. setContent sets it and refresh, fitToDisplayBounds and
     * ThumbnailSaveTask read it; refresh only saves a file when it is non-null.
     */
    private String backgroundPath;
    private boolean isVideo = false;
    /**
     * Set whenever any isVar..isVar4 key is present, even if its value matches no image variable.
     * It sends local files through fitToDisplayBounds and makes ThumbnailSaveTask copy the image
     * into the TEMP directory.
     */
    private boolean hasVariableBackground = false;
    /**
     * Set by AssetDownloadTask after a successful download; until then ThumbnailSaveTask does not
     * fetch remote paths again.
     */
    private boolean assetDownloaded = false;
    /**
     * Last colour bitmap seen, so applyFilter(…, false) can bring colour back after grayscale.
     */
    private Bitmap sourceBitmap = null;
    /**
     * Last grayscale bitmap made; applyFilter compares the shown bitmap with it so it does not
     * take a gray image as the new colour source.
     */
    private Bitmap grayBitmap = null;

    public ImageElement(Context context, ViewCallbacks viewCallbacks, boolean editor) {
        super(context, viewCallbacks, editor);
    }

    public ImageElement(Context context, ViewCallbacks viewCallbacks, boolean editor, String json) {
        super(context, viewCallbacks, editor, json);
    }

    /**
     * Scale bitmap to stored attributes if different, and persist to the same file path.
     */
    private Bitmap scaleAndSave(Bitmap bitmap, String path) {
        // Scales only when both "width" and "height" are stored; otherwise the input comes back as
        // it is.
        com.google.gson.JsonObject props = this.getProperties(null);
        if (props.has("width") && props.has("height")) {
            com.google.gson.JsonPrimitive wMeta = props.get("width").getAsJsonPrimitive();
            com.google.gson.JsonPrimitive hMeta = props.get("height").getAsJsonPrimitive();
            try {
                int sw = Integer.parseInt(wMeta.getAsString());
                int sh = Integer.parseInt(hMeta.getAsString());
                // Returns the input only when its width equals the stored width and either its
                // height equals the stored height or a stored size is not positive. For example,
                // stored 400x300 with a 400x300 bitmap returns it, while an 800x600 bitmap is
                // scaled to 400x300.
                if ((sw <= 0 || sh <= 0 || bitmap.getHeight() == sh) && bitmap.getWidth() == sw) {
                    return bitmap;
                }
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
                try {
                    // Overwrites the same file with the scaled image as WEBP at quality 100. The
                    // original is recycled only after the write works; if the write throws, the
                    // scaled bitmap is still returned and the original is left as it is.
                    WelderexHelper.writeBitmapToFile(new File(path), scaled, Bitmap.CompressFormat.WEBP, 100);
                    bitmap.recycle();
                    return scaled;
                } catch (Exception e) {
                    e.printStackTrace();
                    return scaled;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    private void fitToDisplayBounds() {
        // Runs 800 ms later on the view's queue and reads whatever drawable the ImageView holds by
        // then.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = (((ImageView) getView()).getDrawable());
                int scaledW = 0;
                int scaledH = 0;
                // Picks the limits for fitDoubleSizeToMax. When both sides exceed DisplayBounds,
                // both maxima apply; when only one side is too large, the drawable's own size
                // stands in as the other limit. When neither side is too large, both stay 0.
                if (drawable.getIntrinsicWidth() > DisplayBounds.maxWidth && drawable.getIntrinsicHeight() > DisplayBounds.maxHeight) {
                    double[] s = WelderexHelper.fitDoubleSizeToMax(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), DisplayBounds.maxWidth, DisplayBounds.maxHeight);
                    scaledW = (int) s[0];
                    scaledH = (int) s[1];
                } else if (drawable.getIntrinsicWidth() > DisplayBounds.maxWidth) {
                    double[] s = WelderexHelper.fitDoubleSizeToMax(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), DisplayBounds.maxWidth, drawable.getIntrinsicHeight());
                    scaledW = (int) s[0];
                    scaledH = (int) s[1];
                } else if (drawable.getIntrinsicHeight() > DisplayBounds.maxHeight) {
                    double[] s = WelderexHelper.fitDoubleSizeToMax(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getIntrinsicWidth(), DisplayBounds.maxHeight);
                    scaledW = (int) s[0];
                    scaledH = (int) s[1];
                }
                // A zero from the branches above means no shrinking was needed, so the intrinsic
                // size is kept.
                if (scaledW == 0) scaledW = drawable.getIntrinsicWidth();
                if (scaledH == 0) scaledH = drawable.getIntrinsicHeight();
                Object widthProp = getProperty("width");
                Object heightProp = getProperty("height");
                // Stored width and height win over the fitted size, and the view switches to
                // CENTER_CROP so the image fills that box. CENTER_CROP is only set when both
                // values parse; a parse failure keeps the fitted size.
                if (widthProp != null && heightProp != null) {
                    try {
                        scaledW = Integer.parseInt(widthProp + "");
                        scaledH = Integer.parseInt(heightProp + "");
                        ((ImageView) getView()).setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } catch (Exception ignored) {
                    }
                }
                getView().getLayoutParams().width = scaledW;
                getView().getLayoutParams().height = scaledH;
                AppLog.verbose("MEASUREDNEW", scaledW + " x " + scaledH);
                AppLog.verbose("MEASUREDNEW", drawable.getIntrinsicWidth() + " x " + drawable.getIntrinsicHeight());
                // Stores the size both as numbers ("width"/"height") and as strings
                // ("elem_width"/"elem_height").
                putProperty("width", scaledW);
                putProperty("height", scaledH);
                putProperty("elem_height", scaledH + "");
                putProperty("elem_width", scaledW + "");
                DisplayDto displayDto = item.getDisplay();
                String cssId = displayDto.getCssId();
                // Copies the image file to TEMP/<CreatorMediaFragment.fileName>/<cssId>, the same
                // target ThumbnailSaveTask uses for variable backgrounds.
                File tempDir = hostContext.getExternalFilesDir("TEMP");
                File tempFile = new File(tempDir.getPath(), CreatorMediaFragment.fileName + File.separator + cssId);
                WelderexHelper.copyFile(new File(backgroundPath), tempFile);
                displayDto.setCssId(cssId);
            }
        }, 800L);
    }

    /**
     * Returns null for null input. Keeps the input as sourceBitmap so colour can be restored.
     */
    public android.graphics.Bitmap toGrayscale(android.graphics.Bitmap bitmapRGBA) {
        // Also marks the element as black and white through "isBandW" and keeps the input as
        // sourceBitmap.
        if (bitmapRGBA == null) return null;
        this.sourceBitmap = bitmapRGBA;
        putProperty("isBandW", "true");
        // Draws the input through a ColorMatrix with saturation 0 into a new ARGB_8888 bitmap of
        // the same size, which drops all colour but keeps alpha.
        android.graphics.Bitmap grayscale = android.graphics.Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(grayscale);
        android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
        cm.setSaturation(0);
        android.graphics.Paint p = new android.graphics.Paint();
        p.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
        c.drawBitmap(bitmapRGBA, 0, 0, p);
        this.grayBitmap = grayscale;
        return grayscale;
    }

    /**
     * Stores the value as text under "opc" and applies it as view alpha, where 0 is fully
     * transparent and 1 is opaque.
     */
    public void setOpacity(float f) {
        putProperty("opc", f + "");
        view.setAlpha(f);
    }

    @Override
    public void onElementTouch(MotionEvent motionEvent) {

    }

    @Override
    public void applyProperties(com.google.gson.JsonObject properties) {
        super.applyProperties(properties);
    }

    @Override
    public void applyFilter(int iter, boolean isGrayscale) {
        // iter counts retries. Grayscale attempts whose view, drawable or bitmap is not ready yet
        // retry every 2 s while iter is below 3, which gives at most four attempts.
        boolean didApply = false;
        if (isGrayscale) {
            if (getView() != null && ((ImageView) getView()).getDrawable() != null) {
                try {
                    // If the shown bitmap is the cached gray one, the earlier colour source is
                    // kept, so applying grayscale twice still starts from the colour image.
                    Bitmap shown = ((BitmapDrawable) ((ImageView) getView()).getDrawable()).getBitmap();
                    if (shown == null || shown != grayBitmap) sourceBitmap = shown;
                } catch (ClassCastException e) {
                    // A drawable that is not a BitmapDrawable is treated as a nine-patch and drawn
                    // into a new bitmap at its intrinsic size to serve as the colour source.
                    NinePatchDrawable nineDrawable = (NinePatchDrawable) ((ImageView) getView()).getDrawable();
                    sourceBitmap = android.graphics.Bitmap.createBitmap(nineDrawable.getIntrinsicWidth(), nineDrawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas canvas = new android.graphics.Canvas(sourceBitmap);
                    nineDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    nineDrawable.draw(canvas);
                }
                if (sourceBitmap != null) {
                    putProperty("isBandW", "true");
                    android.graphics.Bitmap grayscale = android.graphics.Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                    android.graphics.Canvas c = new android.graphics.Canvas(grayscale);
                    android.graphics.ColorMatrix cm = new android.graphics.ColorMatrix();
                    cm.setSaturation(0);
                    android.graphics.Paint p = new android.graphics.Paint();
                    p.setColorFilter(new android.graphics.ColorMatrixColorFilter(cm));
                    c.drawBitmap(sourceBitmap, 0, 0, p);
                    ((ImageView) getView()).setImageBitmap(grayscale);
                    grayBitmap = grayscale;
                    didApply = true;
                } else if (iter < 3) {
                    // Retries with iter + 1 and returns at once, so refresh is not called for this
                    // attempt.
                    new Handler().postDelayed(() -> applyFilter(iter + 1, isGrayscale), 2000);
                    return;
                }
            } else if (iter < 3) {
                // The view or its drawable is missing; the same capped retry applies.
                new Handler().postDelayed(() -> applyFilter(iter + 1, isGrayscale), 2000);
                return;
            }
        } else {
            // "isBandW" becomes "false" in any case, but colour is shown again only if a source
            // bitmap was kept.
            putProperty("isBandW", "false");
            if (sourceBitmap != null) {
                ((ImageView) getView()).setImageBitmap(sourceBitmap);
                didApply = true;
            }
        }
        // refresh runs only when the image changed, which starts a new thumbnail save.
        if (didApply) {
            refresh();
        }
    }

    @Override
    protected void setupViews(Context context) {
        // hostContext is set first because the background tasks read it.
        this.hostContext = context;
        // The inflated layout must be an ImageView; it uses FIT_XY until fitToDisplayBounds may
        // switch it to CENTER_CROP.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ImageView imageView = (ImageView) layoutInflater.inflate(R.layout.custom_gifloader, null);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.view = imageView;
        // With no item yet, builds a new SlideHolderDto whose DisplayDto has a generated cssId,
        // and tags the view with this element. The refresh at the end does nothing if the view has
        // not been laid out.
        if (this.item == null) {
            super.setupViews(context);
            this.item = new SlideHolderDto();
            DisplayDto displayDto = new DisplayDto();
            displayDto.setId(Integer.valueOf(4));
            displayDto.setCssId(generateId());
            displayDto.setOverrideCss(Boolean.valueOf(false));
            this.item.setInstanceOf(Integer.valueOf(3));
            this.item.setDisplay(displayDto);
            this.view.setTag(this);
            refresh();
        }
    }

    @Override
    public boolean refresh() {
        // Until layout has given the view a non-zero size, refresh returns false and starts no
        // save.
        int width = getView().getWidth();
        int height = getView().getHeight();
        int measuredWidth = getView().getMeasuredWidth();
        int measuredHeight = getView().getMeasuredHeight();
        if (width == 0 || height == 0) {
            return false;
        }
        if (this.backgroundPath != null) {
            com.google.gson.JsonObject props = this.getProperties(null);
            if (props.has("ADD_PADDING")) {
                if (!props.get("ADD_PADDING").isJsonNull()) {
                    width += 0;
                    height += 0;
                }
            }
        }
        // The save task goes on the thread-pool executor, so tasks from several elements can run
        // in parallel and not queue one after another.
        measure(width, height);
        new ThumbnailSaveTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        return true;
    }

    @Override
    public boolean onPressStart() {
        return true;
    }

    @Override
    public void setLayer(int i) {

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
        return super.notifyDragEnd();
    }

    @Override
    public boolean matchesAction(String str) {
        return false;
    }

    @Override
    public void setContent(String content) {
        // The parent handles the content first. The layout params built here are applied at the
        // end even if parsing fails partway.
        super.setContent(content);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Starts from the current width and height; an image variable below replaces this with
        // WRAP_CONTENT.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
        AppLog.verbose("SIMENSIONS", layoutParams.width + "x" + layoutParams.height);
        ((ImageView) getView()).setPadding(0, 0, 0, 0);
        // Bundled images are looked up by the number in their name minus one. For example,
        // "sticker12" gives index 11, which is R.drawable.ic_12.
        int[] resourceId = new int[]{R.drawable.ic_1, R.drawable.ic_2, R.drawable.ic_3, R.drawable.ic_4, R.drawable.ic_5, R.drawable.ic_6, R.drawable.ic_7, R.drawable.ic_8, R.drawable.ic_9, R.drawable.ic_10, R.drawable.ic_11, R.drawable.ic_12, R.drawable.ic_13};
        try {
            com.google.gson.JsonObject node = WelderexHelper.parseJsonObject(content);
            // Opacity is parsed as a float, so a value that is not a number throws and skips every
            // later key.
            if (node.has("opc")) {
                String opc = WelderexHelper.getStringValue(node.get("opc"));
                putProperty("opc", opc);
                setOpacity(Float.parseFloat(opc));
            }
            // Each isVarN key bound to its matching $ImagePath variable replaces "background" in
            // the node with the path from StoryFields, so the background branch below loads it. If
            // several keys match, the last one wins.
            if (node.has("isVar")) {
                String variable = WelderexHelper.getStringValue(node.get("isVar"));
                if ("$ImagePath".equals(variable)) {
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    this.backgroundPath = StoryFields.getImagePath();
                    putProperty("background", this.backgroundPath);
                    node.remove("background");
                    node.addProperty("background", this.backgroundPath);
                    item.getDisplay().setOverrideCss(Boolean.valueOf(true));
                }
                hasVariableBackground = true;
            }
            if (node.has("isVar1")) {
                String variable = WelderexHelper.getStringValue(node.get("isVar1"));
                if ("$ImagePath1".equals(variable)) {
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    this.backgroundPath = StoryFields.getImagePath1();
                    putProperty("background", this.backgroundPath);
                    node.remove("background");
                    node.addProperty("background", this.backgroundPath);
                    item.getDisplay().setOverrideCss(Boolean.valueOf(true));
                }
                hasVariableBackground = true;
            }
            if (node.has("isVar2")) {
                String variable = WelderexHelper.getStringValue(node.get("isVar2"));
                if ("$ImagePath2".equals(variable)) {
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    this.backgroundPath = StoryFields.getImagePath2();
                    putProperty("background", this.backgroundPath);
                    node.remove("background");
                    node.addProperty("background", this.backgroundPath);
                    item.getDisplay().setOverrideCss(Boolean.valueOf(true));
                }
                hasVariableBackground = true;
            }
            if (node.has("isVar3")) {
                String variable = WelderexHelper.getStringValue(node.get("isVar3"));
                if ("$ImagePath3".equals(variable)) {
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    this.backgroundPath = StoryFields.getImagePath3();
                    putProperty("background", this.backgroundPath);
                    node.remove("background");
                    node.addProperty("background", this.backgroundPath);
                    item.getDisplay().setOverrideCss(Boolean.valueOf(true));
                }
                hasVariableBackground = true;
            }
            if (node.has("isVar4")) {
                String variable = WelderexHelper.getStringValue(node.get("isVar4"));
                if ("$ImagePath4".equals(variable)) {
                    lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    this.backgroundPath = StoryFields.getImagePath4();
                    putProperty("background", this.backgroundPath);
                    node.remove("background");
                    node.addProperty("background", this.backgroundPath);
                    item.getDisplay().setOverrideCss(Boolean.valueOf(true));
                }
                hasVariableBackground = true;
            }

            // Sorts the background path: neither "/storage" nor "http" means a bundled drawable,
            // "http" means a download, and anything else that starts with "/storage" is decoded as
            // a local file.
            if (node.has("background") && !node.get("background").isJsonNull()) {
                String backgroundBundlePath = WelderexHelper.getStringValue(node.get("background"));
                putProperty("background", backgroundBundlePath);
                if (!backgroundBundlePath.startsWith("/storage") && !backgroundBundlePath.startsWith("http")) {
                    android.graphics.Bitmap bitmap = null;
                    try {
                        try {
                            // Keeps only the digits of the path as the index. A path with no
                            // digits, or a number outside 1..13, throws and is caught below, so no
                            // image is set.
                            bitmap = ((BitmapDrawable) hostContext.getDrawable(resourceId[Integer.parseInt(com.google.common.base.CharMatcher.digit().retainFrom(backgroundBundlePath)) - 1])).getBitmap();
                        } catch (ClassCastException e) {
                            // Vector drawables cannot be cast to BitmapDrawable, so they are drawn
                            // into an ARGB_8888 bitmap at their intrinsic size.
                            android.graphics.drawable.VectorDrawable drawable = (android.graphics.drawable.VectorDrawable) hostContext.getDrawable(resourceId[Integer.parseInt(com.google.common.base.CharMatcher.digit().retainFrom(backgroundBundlePath)) - 1]);
                            bitmap = android.graphics.Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), android.graphics.Bitmap.Config.ARGB_8888);
                            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
                            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            drawable.draw(canvas);
                        }
                        if (bitmap != null) {
                            this.backgroundPath = backgroundBundlePath;
                            // Only the presence of the "isBandW" key counts here, not its value.
                            if (node.has("isBandW")) {
                                this.putProperty("isBandW", "true");
                                bitmap = toGrayscale(bitmap);
                            }
                            ((ImageView) getView()).setImageBitmap(bitmap);
                        }
                        this.backgroundPath = backgroundBundlePath;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (backgroundBundlePath.startsWith("http")) {
                    // The URL hash names the cache file. backgroundPath holds the URL, so
                    // ThumbnailSaveTask treats the element as remote.
                    String fileHash = UrlHasher.hashUrl(backgroundBundlePath);
                    AssetDownloadTask task = new AssetDownloadTask(this, fileHash, backgroundBundlePath,
                            node);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    this.backgroundPath = backgroundBundlePath;
                } else {
                    // decodeFile returns null for an unreadable file; toGrayscale then passes the
                    // null through and the view is left without an image.
                    android.graphics.Bitmap myBitmap = BitmapFactory.decodeFile(backgroundBundlePath);
                    if (node.has("isBandW")) {
                        this.putProperty("isBandW", "true");
                        myBitmap = this.toGrayscale(myBitmap);
                    }
                    ((ImageView) getView()).setImageBitmap(myBitmap);
                    this.backgroundPath = backgroundBundlePath;
                    // Images bound to a variable are resized to the display bounds once the 800 ms
                    // delayed pass runs.
                    if (hasVariableBackground) {
                        fitToDisplayBounds();
                    }
                }
            } else if (node.has("src")) {
                if (!node.get("src").isJsonNull()) {
                    com.google.gson.JsonPrimitive metaValue = node.get("src").getAsJsonPrimitive();
                    // A numeric src is a resource id used as the view background. With "isBandW"
                    // it becomes the image content instead, so applyFilter can read it from the
                    // drawable.
                    if (metaValue.isNumber()) {
                        int src = node.get("src").getAsInt();
                        view.setBackgroundResource(src);
                        putProperty("src", src);
                        if (node.has("isBandW")) {
                            view.setBackground(null);
                            ((ImageView) view).setImageResource(src);
                            putProperty("isBandW", "true");
                            applyFilter(0, true);
                        }
                    } else if (metaValue.isString()) {
                        String srcBundle = WelderexHelper.getStringValue(node.get("src"));
                        putProperty("src", srcBundle);
                        // Only "#RRGGBB" or "#AARRGGBB" forms become a background colour; other
                        // strings are stored, and only "http" ones are downloaded.
                        if (srcBundle.startsWith("#") && (srcBundle.length() == 7 || srcBundle.length() == 9)) {
                            view.setBackgroundColor(Color.parseColor(srcBundle));
                        } else {
                            if (srcBundle.startsWith("http")) {
                                AppLog.verbose("devlog", "found src");
                                String fileHash = UrlHasher.hashUrl(srcBundle);
                                AssetDownloadTask task = new AssetDownloadTask(this, fileHash, srcBundle,
                                        node);
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                this.backgroundPath = srcBundle;
                            }
                        }
                        AppLog.verbose("devlog", "started loading " + this.backgroundPath);
                    }
                }
            }
            // Marks the element as replaceable, with "src" as the key to replace.
            putProperty("isReplacable", true);
            putProperty("replaceWith", "src");
            // FILE_ID becomes the display cssId, which names the files that ThumbnailSaveTask and
            // fitToDisplayBounds write.
            if (node.has("FILE_ID")) {
                if (!node.get("FILE_ID").isJsonNull()) {
                    DisplayDto displayDto = item.getDisplay();
                    String cssName = WelderexHelper.getStringValue(node.get("FILE_ID"));
                    putProperty("FILE_ID", cssName);
                    displayDto.setCssId(cssName);
                }
            }
            if (node.has("ADD_PADDING")) {
                if (!node.get("ADD_PADDING").isJsonNull()) {
                    putProperty("ADD_PADDING", true);
                    getView().setPadding(0, 0, 0, 0);
                }
            }

            // getAsBoolean is stored in isVideo, but the property is always written as true.
            if (node.has("convid")) {
                if (!node.get("convid").isJsonNull()) {
                    isVideo = node.get("convid").getAsBoolean();
                    putProperty("convid", true);
                }
            }
            // A number is an absolute x. A string with "%" is first turned into a share of
            // CreatorMediaFragment.cameraWidth by percentOfString.
            if (node.has("x_cord")) {
                if (!node.get("x_cord").isJsonNull()) {
                    com.google.gson.JsonPrimitive metaValue = node.get("x_cord").getAsJsonPrimitive();
                    if (metaValue.isNumber()) {
                        getView().setX(node.get("x_cord").getAsInt());
                    } else if (metaValue.isString()) {
                        String x_cord_str = WelderexHelper.getStringValue(node.get("x_cord"));
                        if (x_cord_str.contains("%"))
                            x_cord_str = WelderexHelper.percentOfString(x_cord_str, CreatorMediaFragment.cameraWidth);
                        getView().setX(Float.parseFloat(x_cord_str));
                    }
                }
            }
            // Percent y values are taken against the camera height plus the rotation offset. Once
            // the activity is loaded, half the offset is taken away; for example, "100" with
            // offset 40 becomes 80.
            if (node.has("y_cord")) {
                if (!node.get("y_cord").isJsonNull()) {
                    com.google.gson.JsonPrimitive metaValue = node.get("y_cord").getAsJsonPrimitive();
                    if (metaValue.isNumber()) {
                        getView().setY(node.get("y_cord").getAsInt());
                    } else if (metaValue.isString()) {
                        String y_cord_str = WelderexHelper.getStringValue(node.get("y_cord"));
                        if (y_cord_str.contains("%")) {
                            y_cord_str = WelderexHelper.percentOfString(y_cord_str, CreatorMediaFragment.cameraHeight + CreatorActivity.cameraController.getActivity().getRotationOffset());
                        }
                        if (CreatorActivity.cameraController.getActivity().isLoaded()) {
                            y_cord_str = (Float.parseFloat(y_cord_str) - (CreatorActivity.cameraController.getActivity().getRotationOffset() / 2.0F)) + "";
                        }
                        getView().setY(Float.parseFloat(y_cord_str));
                    }
                }
            }
            // Only "0%" pins the view to the parent bottom; any other value is just stored.
            if (node.has("bottom")) {
                if (!node.get("bottom").isJsonNull()) {
                    String bottom_str = WelderexHelper.getStringValue(node.get("bottom"));
                    putProperty("bottom", bottom_str);
                    if (bottom_str.equals("0%")) {
                        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        getView().setLayoutParams(lp);
    }

    /**
     * Runs on the UI thread. Only the first completion, when loadCount is 0, calls
     * BaseElement.onWidgetLoaded; later reloads call notifyBackgroundWork only while reloading is
     * set.
     */
    protected void onLoadFinished() {
        AppLog.error("_AFTER", "DraggableEmoticon Informing Finish " + loadCount + " - " + backgroundPath + "\n");
        if (loadCount == 0) {
            BaseElement.onWidgetLoaded();
        }

        if (reloading) {
            notifyBackgroundWork();
        }

        loadCount++;
    }

    /**
     * Static and holding only a weak reference, so a pending task does not keep the element alive.
     * If the element is gone, it returns null and writes nothing.
     */
    private static class ThumbnailSaveTask extends AsyncTask<Void, Void, String> {
        private WeakReference<ImageElement> ownerRef;

        ThumbnailSaveTask(ImageElement owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        protected String doInBackground(Void... params) {
            ImageElement owner = ownerRef.get();
            if (owner == null) return null;

            String resultPath = null;
            // resultPath is the file that onPostExecute overwrites with a capture of the view; it
            // starts as backgroundPath.
            if (owner.backgroundPath != null) {
                final ImageElement element = owner;
                resultPath = element.backgroundPath;
                DisplayDto displayDto = owner.item.getDisplay();
                String cssId = displayDto.getCssId();
                if (!owner.backgroundPath.contains("http")) {
                    // A path with no external file, on an element without a variable background,
                    // is copied from the "Assets" folder into storage under cssId. A variable
                    // background is copied into TEMP/<fileName>/<cssId>, and that copy becomes the
                    // write target.
                    if (WelderexHelper.getExternalFileIfExists(owner.hostContext, owner.backgroundPath) == null && !owner.hasVariableBackground) {
                        WelderexHelper.copyAssetToStorage(owner.hostContext, "Assets", owner.backgroundPath, cssId);
                    } else if (owner.hasVariableBackground) {
                        File tempDir = element.hostContext.getExternalFilesDir("TEMP");
                        File tempFile = new File(tempDir.getPath(), CreatorMediaFragment.fileName + File.separator + cssId);
                        WelderexHelper.copyFile(new File(element.backgroundPath), tempFile);
                        resultPath = tempFile.getAbsolutePath();
                    }
                    displayDto.setCssId(cssId);
                    // onLoadFinished touches loading state and must run on the UI thread.
                    CreatorActivity.cameraController.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            element.onLoadFinished();
                        }
                    });
                } else if (!owner.backgroundPath.contains("http") && !owner.backgroundPath.startsWith("drawable")) {
                    resultPath = owner.backgroundPath;
                    CreatorActivity.cameraController.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            element.onLoadFinished();
                        }
                    });
                } else if (owner.assetDownloaded) {
                    // Remote images are fetched again into Assets/<url hash> only after
                    // AssetDownloadTask has set assetDownloaded.
                    String fileHash = UrlHasher.hashUrl(owner.backgroundPath);
                    File outputFile = new File(element.hostContext.getExternalFilesDir("Assets"), fileHash);
                    AppDatabase db = AppDatabase.getInstance(CreatorActivity.cameraController.getActivity());
                    FileDownloader downloader = new FileDownloader(db) {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onTotalLength(int progress) {
                        }
                    };
                    // A failed download is tried once more before giving up.
                    boolean downloadSuccess = downloader.download(element.backgroundPath, outputFile);
                    if (!downloadSuccess) {
                        downloadSuccess = downloader.download(element.backgroundPath, outputFile);
                    }
                    if (downloadSuccess) {
                        String assetFilePath = outputFile.getAbsolutePath();
                        String[] segments = assetFilePath.split("/");
                        Bitmap myBitmap = element.loadBitmap(assetFilePath);
                        if (myBitmap != null) {
                            // The decoded image is saved under the same file name in "Assets"; its
                            // absolute path becomes the write target, and the file name becomes
                            // the cssId. onLoadFinished runs only on this success path.
                            resultPath = WelderexHelper.saveBitmap(element.hostContext, myBitmap, segments[segments.length - 1], "Assets").getAbsolutePath();
                            displayDto.setCssId(segments[segments.length - 1]);
                            CreatorActivity.cameraController.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    element.onLoadFinished();
                                }
                            });
                        }
                    }
                }
                // The video flag is stored as the text "true" under "is_vid".
                if (owner.isVideo) {
                    try {
                        owner.putProperty("is_vid", owner.isVideo + "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return resultPath;
        }

        @Override
        protected void onPostExecute(String str) {
            ImageElement owner = ownerRef.get();
            if (owner == null) return;

            // Captures the view as it now looks, including grayscale or crop, and overwrites the
            // resolved file as WEBP at quality 100.
            if (str != null) {
                Bitmap bitmap = owner.captureView(owner.getView(), true);
                WelderexHelper.writeBitmapToFile(new File(str),
                        bitmap, Bitmap.CompressFormat.WEBP, 100);
            }
            // A locked element in a container is unlocked and its view removed from the container
            // 100 ms later.
            if (owner.locked && owner.container != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        owner.locked = false;
                        owner.container.removeView(owner.getView());
                    }
                }, 100);
            }
            super.onPostExecute(str);
        }
    }

    /**
     * An inner class, so it reads hostContext and updates this element's state directly when the
     * download ends.
     */
    private class AssetDownloadTask extends AsyncTask<String, Void, Boolean> {
        private String sourceUrl;
        private String cacheName;
        private com.google.gson.JsonObject elementJson;

        AssetDownloadTask(ImageElement owner, String cacheKey, String url, com.google.gson.JsonObject json) {
            new WeakReference<>(owner);
            this.sourceUrl = url;
            this.cacheName = cacheKey;
            this.elementJson = json;
        }

        @Override
        protected Boolean doInBackground(String... strs) {
            // Downloads to Assets/<cacheName>, the same file ThumbnailSaveTask's remote branch
            // uses.
            File file = new File(hostContext.getExternalFilesDir("Assets"), cacheName);
            AppDatabase db = AppDatabase.getInstance(CreatorActivity.cameraController.getActivity());
            FileDownloader downloader = new FileDownloader(db) {
                @Override
                public void onProgress(int progress) {
                }

                @Override
                public void onTotalLength(int progress) {
                }
            };
            // One retry after a failed first download.
            boolean success = downloader.download(sourceUrl, file);
            if (!success) {
                success = downloader.download(sourceUrl, file);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On the UI thread after success. assetDownloaded is set before refresh, so the save
            // task that refresh starts takes the remote branch. The image is scaled to the stored
            // size, turned gray if "isBandW" is present, shown, and then refresh runs, which does
            // nothing until the view has a size.
            if (success) {
                File file = new File(hostContext.getExternalFilesDir("Assets"), cacheName);
                assetDownloaded = true;
                String path = file.getPath();
                Bitmap bitmap = loadBitmap(path);
                if (bitmap != null) {
                    bitmap = scaleAndSave(bitmap, path);
                    if (elementJson.has("isBandW")) {
                        putProperty("isBandW", "true");
                        bitmap = toGrayscale(bitmap);
                    }
                    ((ImageView) getView()).setImageBitmap(bitmap);
                    if (getView().getParent() == null) {
                        AppLog.verbose("_AFTER", "No parent Found");
                    }
                    refresh();
                }
            }
        }
    }
}
