/*
 * Shows a logo image from a file in an inflated image view and keeps slide metadata for it.
 * loadLogo decodes the file and builds that metadata on first use. placeLogo sizes the view and
 * pins it to the bottom-right of the camera area. refresh captures the laid-out view into a
 * bitmap, and SaveBitmapTask writes it as WEBP on a pool thread, stores the saved path in the
 * display's cssId and records the size. It then hops back to the UI thread for onLoadFinished,
 * which reports only the first completed save globally.
 */
package com.welderex.element2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welderex.CreatorActivity;
import com.welderex.element.BaseElement;
import com.welderex.model.SettingDTO;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import app.profile.model.SlideHolderDto;
import app.profile.model.DisplayDto;

import java.io.File;
import java.lang.ref.WeakReference;

public class LogoWidget extends ElementView {

    /**
     * Same object as view once setupViews has run; loadLogo and placeLogo work through this typed
     * reference.
     */
    private ImageView logoView;

    /**
     * Set by loadLogo and read later by placeLogo, so loadLogo must come first for placement to
     * find an image.
     */
    public String logoPath = null;
    /**
     * Filled by placeLogo from the scaled bitmap; both stay 0 until a successful placement.
     */
    int originalHeightPx = 0;
    int originalWidthPx = 0;

    public LogoWidget(Context ctx) {
        super(ctx, null, false);
        this.context = ctx;
    }



    // Replaces the shown logo with a grayscale copy.
    @Override
    public void applyFilter(int imageFilter, boolean b) {
        // Precondition: the view holds a BitmapDrawable; any other drawable makes this cast throw.
        BitmapDrawable tempBitD = (BitmapDrawable)((ImageView)view).getDrawable();
        Bitmap bm = tempBitD.getBitmap();

        Bitmap grayScaleImage = Bitmap.createBitmap(bm.getWidth(),bm.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(grayScaleImage);
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps every pixel to its luminance, and the copy keeps the source's width
        // and height in ARGB_8888.
        cm.setSaturation(0f);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        c.drawBitmap(bm, 0f, 0f, paint);

        ((ImageView)view).setImageBitmap(grayScaleImage);
    }


    @Override
    protected void setupViews(Context ctx) {
        LayoutInflater layoutInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout params are absent until placeLogo supplies them.
        logoView = (ImageView)layoutInflater.inflate(R.layout.static_image, null);
        // Assigned before super.setupViews so view already refers to the image while the base
        // setup runs.
        view = logoView;
        super.setupViews(ctx);
    }



    @Override public void onElementTouch(MotionEvent e) {



    }

    @Override public void setLayer(int layer) {

    }

    /**
     * The content string is not read; it only triggers a re-capture and save of the current image.
     */
    @Override public void setContent(String content) {
        refresh();
    }

    @Override public boolean matchesAction(String action) {
        return false;
    }

    @Override public View getView() {
        return view;
    }

    public void loadLogo(String path) {
        logoPath = path;
        // decodeFile yields null for an unreadable file, which leaves the image view empty.
        Bitmap bm = BitmapFactory.decodeFile(path);
        // Clearing first makes the view drop its old bitmap even when the new one is the same
        // object.
        logoView.setImageBitmap(null);
        logoView.setImageBitmap(bm);

        // ALSO SET THE SLIDE ELEMENT METADATA
        if (item == null) {
            // Metadata is built only once; reloading another logo keeps the existing display and
            // its cssId.
            item = new SlideHolderDto();
            DisplayDto display = new DisplayDto();
            display.setId(3);
            display.setCssId(generateId());
            display.setClientProperty("logo");
            display.setOverrideCss(false);
            item.setInstanceOf(3);
            item.setDisplay(display);

            // The tag links the view back to this widget for code that only has the view.
            view.setTag(this);
        }
    }

// ================================================================================================

    @Override
    public boolean refresh() {
        // Save the new widget.
        View wv = getView();
        int width = wv.getWidth();
        int height = wv.getHeight();
        // A zero width means the view has not been laid out yet, so nothing is captured and false
        // tells the caller no save started.
        if (wv != null && width > 0) {
            Bitmap bm = WelderexHelper.captureView(wv, true);
            // The capture happens here on the calling thread; only the file write moves to the
            // pool.
            LogoWidget.SaveBitmapTask task = new LogoWidget.SaveBitmapTask(this);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bm);
            return true;
        }
        return false;
    }

    private static class SaveBitmapTask extends AsyncTask<Bitmap, Void, Void> {
        /**
         * A weak reference keeps the task from holding a discarded widget alive; if it has been
         * collected, the save is skipped.
         */
        private WeakReference<LogoWidget> widgetRef;

        SaveBitmapTask(LogoWidget widget) {
            widgetRef = new WeakReference<>(widget);
        }

        @Override protected Void doInBackground(Bitmap... items) {
            LogoWidget widget = widgetRef.get();
            if (widget == null) {
                return null;
            }

            Bitmap bm = items[0];
            // Assumes loadLogo has already created item, since the display is read without a null
            // check.
            DisplayDto display = widget.item.getDisplay();
            String cssIdPath = display.getCssId();
            // Example: cssId "abc" becomes "abc.webp" before saving; an id already containing
            // ".webp" is left as is.
            if (!cssIdPath.contains(".webp")) {
                cssIdPath += ".webp";
            }
            // Without "storage" in it, the id is treated as a file name and saved under "TEMP". A
            // path containing it is overwritten in place at quality 100.
            if (!cssIdPath.contains("storage")) {
                File result = WelderexHelper.saveBitmap(
                        widget.context, bm, cssIdPath, "TEMP", Bitmap.CompressFormat.WEBP);
                if (result != null) {
                    // If the save returns null, the cssId keeps its ".webp" name instead of a
                    // path.
                    cssIdPath = result.getAbsolutePath();
                }

            } else {
                File file = new File(cssIdPath);
                WelderexHelper.writeBitmapToFile(file, bm, Bitmap.CompressFormat.WEBP, 100);
            }

            display.setCssId(cssIdPath);

            // Size comes from the captured bitmap, i.e. the view's on-screen size.
            widget.putProperty("elem_height", bm.getHeight());
            widget.putProperty("elem_width", bm.getWidth());

            // onLoadFinished touches UI-facing state, so it is posted to the UI thread rather than
            // run on the pool thread.
            CreatorActivity.cameraController.getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    widget.onLoadFinished();
                }
            });
            return null;
        }
    }

    @Override public boolean onPressStart() {
        return true;
    }




    @Override public boolean onDragMove() {
        return true;
    }



    @Override public boolean onTouchBegin() {
        return false;
    }

    @Override public boolean onTouchEnd() {
        return false;
    }

    @Override protected boolean notifyDragStart() {
        return false;
    }

    @Override public boolean notifyDragEnd() {
        return false;
    }


    /**
     * Counts completed saves; only the transition from 0 reports a loaded widget.
     */
    private int updateCount = 0;

    protected void onLoadFinished() {
        AppLog.error("_AFTER", "LogoWidget " + updateCount + " - " + logoPath + "\n");
        if (updateCount == 0) {
            // Report the first completed load.
            BaseElement.onWidgetLoaded();
        }

        // Background work is reported for every save made while reloading, not only the first.
        if (reloading) {
            notifyBackgroundWork();
        }
        updateCount++;
    }






    public void removeAnimation() {

    }

    // Places the logo in the bottom-right corner of the camera area, or clears the
    // logo setting when the image can't be loaded.
    public void placeLogo() {

        // A null result means the logo file is unusable, so the stored setting is cleared and
        // hidden rather than left pointing at it.
        Bitmap bm = WelderexHelper.loadScaledBitmap(logoPath, 200, 200, true);
        if (bm == null) {
            SettingDTO setting = WelderexHelper.getSettings(context);
            setting.setLogoPath(null);
            setting.setIsLogoVisible(false);
            WelderexHelper.saveSettings(setting, context);

        } else {
            originalHeightPx = bm.getHeight();
            originalWidthPx = bm.getWidth();

            boolean portrait = CreatorActivity.cameraController.getActivity().isPortrait();

            // Example: camera 1080×1920, logo 200×150, extraOffset 100, portrait: x = 880, y =
            // 1770 − 100 = 1670. After the padding, the view lands at (870, 1660).
            int xPos = CreatorMediaFragment.cameraWidth - originalWidthPx;
            int yPos = CreatorMediaFragment.cameraHeight - originalHeightPx;
            if (portrait) {
                // The extra offset is taken from the bottom edge in portrait and from the right
                // edge in landscape.
                yPos -= CreatorMediaFragment.extraOffset;
            } else {
                xPos -= CreatorMediaFragment.extraOffset;
            }

            int paddingFixed = 10;
            logoView.setX(xPos - paddingFixed);
            logoView.setY(yPos - paddingFixed);

            // Existing params are resized in place; otherwise new RelativeLayout params are
            // created. Either way they take effect only through setLayoutParams below.
            ViewGroup.LayoutParams layoutParams = logoView.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.width = originalWidthPx;
                layoutParams.height = originalHeightPx;
            } else {
                layoutParams = new RelativeLayout.LayoutParams(originalWidthPx, originalHeightPx);
            }

            logoView.setLayoutParams(layoutParams);
        }
    }
}
