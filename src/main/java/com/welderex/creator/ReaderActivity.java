/*
 * Abstract creator page that runs the superclass setup on creation and then hands the saved bundle
 * to the subclass; subclasses supply busy, loading and error display and bind to views.
 */
package com.welderex.creator;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public abstract class ReaderActivity extends CreatorCanvasPage{

	public abstract void setBusy(boolean busy);
	public abstract void setLoading(boolean resize);
	public abstract void showError(String input);

	public abstract void restoreState(Bundle input);

	/** Binds the tool to the creator's views once they exist. */
	public abstract void onViewReady(View root, Activity activity);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate; the bundle is null on a fresh start, so restoreState must
		// accept null.
		restoreState(savedInstanceState);
	}
}
