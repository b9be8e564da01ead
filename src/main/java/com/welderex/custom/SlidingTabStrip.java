/*
 * Lays out tab views in a row and draws a colored bar under the selected tab plus a full-width
 * bottom border. Callers pass the current position and a 0..1 offset toward the next tab through
 * onViewPagerPageChanged, and onDraw moves the bar's edges and blends its color between the two
 * tabs by that offset. Colors come from a custom colorizer when one is set, else from a built-in
 * one that cycles through an array; setSelectedIndicatorColors drops the custom colorizer so the
 * built-in one applies again.
 */
package com.welderex.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class SlidingTabStrip extends LinearLayout {
    /**
     * Alpha applied to the theme's foreground color to give the bottom border color.
     */
    private static final byte DEFAULT_BOTTOM_BORDER_COLOR_ALPHA = 0x26;
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;
    private static final int DEFAULT_SELECTED_INDICATOR_COLOR = 0xFF33b5e5;
    /**
     * With zero thickness the border rectangle in onDraw has no height, so no border shows unless
     * this value grows.
     */
    private static final int DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS = 0;
    private final int defaultBottomBorderColor;
    private final Paint bottomBorderPaint;
    private final Paint selectedIndicatorPaint;
    private final int bottomBorderThickness;
    private final int selectedIndicatorThickness;
    private final SimpleTabColorizer defaultTabColorizer;
    private int selectedPosition;
    private float selectionOffset;
    private SlidingTabLayout.TabColorizer customTabColorizer;
    SlidingTabStrip(Context context) {
        this(context, null);
    }
    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, so without this neither the bar nor the border
        // would be drawn.
        setWillNotDraw(false);
        final float density = getResources().getDisplayMetrics().density;
        TypedValue outValue = new TypedValue();
        // Passing true follows references, so outValue.data ends up holding the resolved
        // foreground color.
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        final int themeForegroundColor = outValue.data;
        defaultBottomBorderColor = setColorAlpha(themeForegroundColor,
                DEFAULT_BOTTOM_BORDER_COLOR_ALPHA);
        defaultTabColorizer = new SimpleTabColorizer();
        defaultTabColorizer.setIndicatorColors(DEFAULT_SELECTED_INDICATOR_COLOR);

        // Dips become pixels by multiplying by density and truncating, for example 3 dips at
        // density 2.75 give 8 px.
        bottomBorderThickness = (int) (DEFAULT_BOTTOM_BORDER_THICKNESS_DIPS * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBottomBorderColor);

        selectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * density);
        selectedIndicatorPaint = new Paint();
    }

    private static int setColorAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Mixes each channel linearly with ratio weighting color1 and returns an opaque color.
     * Example: ratio 0.25 with reds 200 and 100 gives 50 + 75 = 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    /**
     * At least one color is needed, because getIndicatorColor takes the position modulo the array
     * length.
     */
    void setSelectedIndicatorColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        final SlidingTabLayout.TabColorizer tabColorizer = customTabColorizer != null
                ? customTabColorizer
                : defaultTabColorizer;
        if (childCount > 0) {
            // getChildAt returns null for a position outside the children, in which case no bar is
            // drawn.
            View selectedTitle = getChildAt(selectedPosition);
            if(selectedTitle != null){
                int left = selectedTitle.getLeft();
                int right = selectedTitle.getRight();
                int color = tabColorizer.getIndicatorColor(selectedPosition);
                // Interpolation runs only while scrolling toward a next tab that exists; the last
                // tab keeps its own edges and color.
                if (selectionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                    int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                    if (color != nextColor) {
                        // ratio weights nextColor, so offset 0 keeps the current color and offset
                        // 1 reaches the next one.
                        color = blendColors(nextColor, color, selectionOffset);
                    }

                    View nextTitle = getChildAt(selectedPosition + 1);
                    // Example: offset 0.5, current left 100 and next left 300 put the bar's left
                    // edge at 200.
                    left = (int) (selectionOffset * nextTitle.getLeft() +
                            (1.0f - selectionOffset) * left);
                    right = (int) (selectionOffset * nextTitle.getRight() +
                            (1.0f - selectionOffset) * right);
                }

                selectedIndicatorPaint.setColor(color);

                canvas.drawRect(left, height - selectedIndicatorThickness, right,
                        height, selectedIndicatorPaint);
            }
        }
        // Drawn after the bar, so a thicker border would paint over its lower part.
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    /**
     * Maps a position to a color by cycling the array, for example position 4 with three colors
     * gives colors[1].
     */
    private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;
        @Override
        public final int getIndicatorColor(int position) {
            return colors[position % colors.length];
        }
        void setIndicatorColors(int... colors) {
            this.colors = colors;
        }
    }
}
