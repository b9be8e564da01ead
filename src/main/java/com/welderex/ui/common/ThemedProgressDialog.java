/*
 * Progress dialog that only passes a context and theme to ProgressDialog.
 */
package com.welderex.ui.common;

import android.app.ProgressDialog;
import android.content.Context;

public class ThemedProgressDialog extends ProgressDialog {

	public ThemedProgressDialog(Context context, int theme) {
		super(context, theme);
	}

}
