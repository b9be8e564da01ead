/*
 * Sizes an image view so its height follows the drawable's proportions at the width the parent
 * offers; with no drawable, it takes both sizes straight from the measure specs.
 */
package com.welderex.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class AspectRatioImageView extends androidx.appcompat.widget.AppCompatImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        if(d!=null){
            // Height is scaled by the drawable's intrinsic height-to-width ratio. For example, a
            // 400x300 drawable given a width of 800 measures 800x600. Integer division drops any
            // remainder.
            height = d.getIntrinsicHeight() * width / d.getIntrinsicWidth();
        }
        else {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }
}
