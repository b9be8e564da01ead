package com.welderex.creator;

import android.os.Bundle;

public abstract class ReaderActivity extends CreatorCanvasPage{

	public abstract void setBusy(boolean busy);
	public abstract void setLoading(boolean resize);
	public abstract void showError(String input);

	public abstract void restoreState(Bundle input);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after the base setup. savedInstanceState is null on a fresh launch.
		restoreState(savedInstanceState);
	}
}
