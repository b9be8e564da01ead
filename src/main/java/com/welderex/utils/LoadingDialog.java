package com.welderex.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog: an indeterminate spinner with a message.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
