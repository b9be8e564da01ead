/*
 * Fragment that holds an optional Timer and, in each of onPause, onStop and onDestroy, purges and
 * cancels it when it is non-null.
 */
package com.welderex.custom;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.Timer;

public class TimerFragment extends Fragment implements View.OnClickListener {
	private Timer timer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Timer.cancel may be called more than once, so the repeated cleanup across lifecycle
		// callbacks is harmless.
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onStop() {
		super.onStop();
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (timer != null) {
			timer.purge();
			timer.cancel();
		}
	}

}
