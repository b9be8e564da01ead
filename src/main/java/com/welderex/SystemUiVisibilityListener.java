/*
 * Receives system UI visibility changes and ignores them; the handler is empty.
 */
package com.welderex;

import android.view.View;

class SystemUiVisibilityListener implements
        View.OnSystemUiVisibilityChangeListener {

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
    }

}
