/*
 * Draws a white speech bubble: a rounded rectangle with a triangular pointer below it, or to its
 * right for alignment 3. onBoundsChange splits the bounds into the bubble and a strip
 * pointerHeight deep for the pointer. getPadding adds that same depth on the pointer's side, and
 * draw rebuilds the rectangle and the pointer path from the stored sizes on every call. Pointer
 * size and alignment must be set before the bounds, because the bubble size is only recomputed in
 * onBoundsChange.
 */
package com.welderex.custom.bubble;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.welderex.utils.AppLog;

public class BubbleDrawable extends Drawable {
    private int fillColor;
    private Paint paint;

    private int bubbleWidth;
    private int bubbleHeight;

    // 0 = pointer below the bubble on the left, 1 = centered, 2 = on the right,
    // 3 = pointer on the right side of the bubble
    private int pointerAlignment;

    /**
     * Starts at 0 (square corners); a larger radius also moves the left and right pointer
     * positions inward by the same amount.
     */
    private float cornerRadius;

    private Rect padding = new Rect();

    private int pointerHeight;
    private int pointerWidth;

    private RectF bubbleRect;
    private Path pointerPath;

    public BubbleDrawable(int pointerAlignment) {
        setPointerAlignment(pointerAlignment);
        initPaint();
    }

    private void initPaint() {
        paint      = new Paint();
        paint.setAntiAlias(true);

        fillColor = Color.parseColor("#ffffff");
        paint.setColor(fillColor);
        cornerRadius = 0.0f;

        setPointerWidth(30);
        setPointerHeight(15);
    }

    /**
     * Left edge of a bottom pointer. With bubbleWidth 200, pointerWidth 30 and radius 0: left
     * gives 10, right gives 200 - 30 - 10 = 160, and centered gives 100 - 15 = 85, using integer
     * division.
     */
    private float computePointerX() {
        switch(pointerAlignment) {
            case 0:
                return 10 + cornerRadius;

            case 2:
                return bubbleWidth - pointerWidth - 10 - cornerRadius;

            case 1:
                return (bubbleWidth/2) - (pointerWidth/2);

            default:
                return 0;
        }
    }

    /**
     * A bottom pointer runs along the bubble's lower edge for pointerWidth and then down to a tip
     * pointerHeight below its middle. A right pointer starts on the right edge and runs up
     * pointerWidth to a tip pointerHeight to the right, level with the bubble's centre. Both lie
     * in the strip that onBoundsChange leaves outside the bubble.
     */
    private void buildPointerPath() {
        pointerPath = new Path();

        pointerPath.setFillType(Path.FillType.EVEN_ODD);

        if(pointerAlignment == 3) {
            pointerPath.moveTo(bubbleWidth, (bubbleHeight/2) + (pointerWidth/2));
            pointerPath.rLineTo(0, -pointerWidth);
            pointerPath.rLineTo(pointerHeight, pointerWidth/2);
            pointerPath.rLineTo(-pointerHeight, pointerWidth/2);
        }
        else {
            pointerPath.moveTo(computePointerX(), bubbleHeight);
            pointerPath.rLineTo(pointerWidth, 0);
            pointerPath.rLineTo(-(pointerWidth/2), pointerHeight);
            pointerPath.rLineTo(-(pointerWidth/2), -pointerHeight);
            pointerPath.close();
        }
        pointerPath.close();
    }

    public void setCornerRadius(float value) {
        cornerRadius  = value;
    }

    public void setPointerAlignment(int pointerAlignment) {
        // A value outside 0 to 3 is logged and the previous alignment kept; a new instance then
        // stays at 0.
        if((pointerAlignment >= 0) && (pointerAlignment <= 3)) {
            this.pointerAlignment = pointerAlignment;
        } else {
            AppLog.debug("BubbleDrawable", "Invalid pointerAlignment argument");
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding.left   = left;
        padding.top    = top;
        padding.right  = right;
        padding.bottom = bottom;
    }

    public void setPointerHeight(int pointerHeight) {
        this.pointerHeight = pointerHeight;
    }

    public void setPointerWidth(int pointerWidth) {
        this.pointerWidth = pointerWidth;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // NA
    }

    @Override
    public void setAlpha(int alpha) {
        // NA
    }

    @Override
    public void draw(Canvas canvas) {
        bubbleRect = new RectF(0, 0, bubbleWidth, bubbleHeight );
        canvas.drawRoundRect(bubbleRect, cornerRadius, cornerRadius, paint);

        buildPointerPath();
        canvas.drawPath(pointerPath, paint);
    }

    /**
     * Copies the configured padding and adds pointerHeight on the pointer's side. With padding 10
     * on every side and pointerHeight 15, a bottom pointer gives bottom padding 25.
     */
    @Override
    public boolean getPadding(Rect padding) {
        padding.set(this.padding);

        if(pointerAlignment == 3) {
            padding.right += pointerHeight;
        }
        else {
            padding.bottom+= pointerHeight;
        }

        return true;
    }

    /**
     * With 200 by 100 bounds and pointerHeight 15, a bottom pointer leaves a 200 by 85 bubble and
     * a right pointer leaves a 185 by 100 bubble.
     */
    @Override
    protected void onBoundsChange(Rect bounds)
    {
        if(pointerAlignment == 3) {
            bubbleHeight = getBounds().height();
            bubbleWidth  =  bounds.width() - pointerHeight;
        }
        else {
            bubbleWidth  = bounds.width();
            bubbleHeight = getBounds().height() - pointerHeight;
        }

        super.onBoundsChange(bounds);
    }

}
