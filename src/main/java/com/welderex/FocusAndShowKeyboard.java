/*
 * Runnable, posted shortly after a dialog shows, that focuses the listener's edit text and then
 * shows the keyboard for it.
 */
package com.welderex;

import com.welderex.utils.WelderexHelper;

class FocusAndShowKeyboard implements Runnable {
    /**
     * Only its editText field is read.
     */
    final KeyboardOnShowListener listener;

    FocusAndShowKeyboard(KeyboardOnShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // See notes in @KeyboardOnShowListener
        this.listener.editText.requestFocus();
        WelderexHelper.showKeyboard(this.listener.editText);
    }
}
