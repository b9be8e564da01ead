/*
 * Progress drawable that paints a circular arc of radius 40 pixels at the canvas centre. A black
 * full-circle track is drawn on the first draw call only, and the progress arc is drawn in blue on
 * top.
 */
package com.welderex.progress;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.facebook.drawee.drawable.ProgressBarDrawable;

public class ProgressArcDrawable extends ProgressBarDrawable {

    final RectF arcBounds = new RectF();
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    int radius = 40;
    float progress;
    private boolean trackDrawn = false;
    private int maxLevel = 10000;

    public ProgressArcDrawable(){
        super();
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.STROKE);
    }

    private void drawArc(Canvas canvas, float level, int color){
        paint.setColor(color);
        // Levels run from 0 to maxLevel; for example, level 2500 gives 0.25, which is 90 degrees,
        // swept clockwise from the three o'clock position.
        float normalized = level / maxLevel;
        final float angle = normalized * 360;
        final float sweep = Math.round(angle);

        canvas.drawArc(arcBounds, 0, sweep, false, paint);
    }

    @Override
    public void draw(Canvas canvas) {

        arcBounds.set(canvas.getWidth() / 2 - radius, canvas.getHeight() / 2 - radius, canvas.getWidth() / 2 + radius, canvas.getHeight() / 2 + radius);

        if(!trackDrawn){
            drawArc(canvas, maxLevel, Color.BLACK);
            trackDrawn = true;
        }

        drawArc(canvas, progress,  Color.parseColor("#00BFFF"));
    }

    @Override
    protected boolean onLevelChange(int level) {
        // A full level of 10000 is stored as 9999, which still rounds to a 360-degree sweep
        // (359.964 rounds up).
        progress = maxLevel == level ? 9999 : level;
        invalidateSelf();
        return true;
    }
}
