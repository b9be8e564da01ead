package com.welderex;

import android.content.DialogInterface;
import android.widget.EditText;

class KeyboardOnShowListener implements DialogInterface.OnShowListener {
    final EditText editText;

    KeyboardOnShowListener(TextPosterFragment owner, EditText text) {
        this.editText = text;
    }

    /**
     * The 10 ms post makes focus and the keyboard request run after onShow returns, once the
     * dialog is on screen.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        // Focus the edit text and show the keyboard shortly after the dialog is shown
        new TextPosterFragment.UiHandler().postDelayed(new FocusAndShowKeyboard(this), 10L);
    }
}
