// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper): shows a bitmap with a crop
// window of a fixed aspect ratio that can be dragged over it, and cuts the window out of the bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }

    /** What a crop gave: the cropped file's Uri, or the error that stopped it. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix matrix = new Matrix();
    private final RectF imageRect = new RectF();
    /** The crop window, in bitmap pixels. */
    private final RectF window = new RectF();
    private Bitmap bitmap;
    private int aspectX;
    private int aspectY;
    private float paddingRatio;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private boolean touching;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(density);
        linePaint.setColor(0xAAFFFFFF);
        shadePaint.setColor(0x99000000);
        setBackgroundColor(Color.BLACK);
    }

    void setup(Bitmap bitmap, int aspectX, int aspectY, float paddingRatio, Guidelines guidelines) {
        this.bitmap = bitmap;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        // Out-of-range ratios are quietly clamped to 0 to 0.45 here. The library does not clamp;
        // it throws on a padding below 0, or of 0.5 and up, when the crop intent is built.
        this.paddingRatio = Math.max(0f, Math.min(paddingRatio, 0.45f));
        this.guidelines = guidelines;
        resetWindow();
        invalidate();
    }

    /** The largest window of the aspect ratio, centred, inside the image less the padding. */
    private void resetWindow() {
        float w = bitmap.getWidth() * (1 - 2 * paddingRatio);
        float h = bitmap.getHeight() * (1 - 2 * paddingRatio);
        if (aspectX > 0 && aspectY > 0) {
            float ratio = (float) aspectX / aspectY;
            if (w / h > ratio) {
                w = h * ratio;
            } else {
                h = w / ratio;
            }
        }
        float left = (bitmap.getWidth() - w) / 2;
        float top = (bitmap.getHeight() - h) / 2;
        window.set(left, top, left + w, top + h);
    }

    /** The part of the bitmap under the crop window. */
    Bitmap getCroppedImage() {
        Rect r = new Rect();
        window.round(r);
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
        canvas.drawBitmap(bitmap, matrix, null);
        imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrix.mapRect(imageRect);
        RectF frame = new RectF(window);
        matrix.mapRect(frame);
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right, frame.top, shadePaint);
        canvas.drawRect(imageRect.left, frame.bottom, imageRect.right, imageRect.bottom, shadePaint);
        canvas.drawRect(imageRect.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, imageRect.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && touching)) {
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3;
                float y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, linePaint);
                canvas.drawLine(frame.left, y, frame.right, y, linePaint);
            }
        }
    }

    /** Dragging moves the window over the image; it stays inside the image. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                lastX = event.getX();
                lastY = event.getY();
                break;
            // Each drag moves the whole window. In the library's view, dragging a corner or an
            // edge resizes the window instead; this stub has no resizing.
            case MotionEvent.ACTION_MOVE:
                float scale = matrix.mapRadius(1f);
                float dx = (event.getX() - lastX) / scale;
                float dy = (event.getY() - lastY) / scale;
                dx = Math.max(-window.left, Math.min(dx, bitmap.getWidth() - window.right));
                dy = Math.max(-window.top, Math.min(dy, bitmap.getHeight() - window.bottom));
                window.offset(dx, dy);
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                touching = false;
                break;
        }
        invalidate();
        return true;
    }
}
