/*
 * Turns a seek bar's progress into element transparency. Progress divided by 100 becomes the alpha
 * applied to a speech bubble or to an image widget. Other element types are left unchanged, and
 * the host passed to the constructor is not kept.
 */
package com.welderex.ui;

import android.widget.SeekBar;

import com.welderex.element2.ElementView;
import com.welderex.element2.ImageWidget;
import com.welderex.element2.SpeechBubbleView;

class SliderProgressListener implements SeekBar.OnSeekBarChangeListener
{
    final ElementView control;

    SliderProgressListener(CreatorMediaFragment host, ElementView control)
    {
        this.control = control;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // The float cast comes before the division, so the fraction is kept. Example: progress 50
        // gives 0.5f, where int division would give 0.
        float alpha = (float) progress / 100;
        // Only these two element types are handled; any other control ignores the change.
        if (control instanceof SpeechBubbleView)
            ((SpeechBubbleView) control).setAlphaValue(alpha);
        else if (control instanceof ImageWidget)
            ((ImageWidget) control).setOpacity(alpha);
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

}
