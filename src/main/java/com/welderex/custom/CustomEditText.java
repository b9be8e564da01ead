/*
 * Edit text that can swallow Enter on request and clears its focus whenever Back reaches it before
 * the IME. When that Back arrives while the IME is accepting text, it also calls onStart on a
 * registered ViewCallbacks.
 */
package com.welderex.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.welderex.feed.callbacks.ViewCallbacks;
import com.welderex.utils.WelderexHelper;

public class CustomEditText extends AppCompatEditText {

    private ViewCallbacks afterEditListener;
    private boolean ignoreEnter = false;

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setRawInputType(655536);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRawInputType(655536);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While ignoreEnter is set, Enter returns true, so the default handling never runs. All
        // other keys, and Enter otherwise, go to AppCompatEditText.
        if((keyCode == KeyEvent.KEYCODE_ENTER) && ignoreEnter){
            return ignoreEnter; // consume enter while it is being ignored
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Focus is cleared only when Back is seen before the IME. Returning false passes
        // the event on.
        boolean imeBack = keyCode == KeyEvent.KEYCODE_BACK && WelderexHelper.isImeAcceptingText(this);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }
        if (imeBack) {
            // The listener is optional; without one, Back only clears focus.
            if(afterEditListener!=null) {
                afterEditListener.onStart();
            }
        }
        return false;
    }
    /**
     * Replaces any earlier listener; null turns the notification off.
     */
    public void setAfterEditNotification(ViewCallbacks listener){
        this.afterEditListener = listener;
    }

    /**
     * Controls whether onKeyDown consumes Enter.
     */
    public void setIsIgnoreEnter(boolean key){
        this.ignoreEnter = key;
    }
}
