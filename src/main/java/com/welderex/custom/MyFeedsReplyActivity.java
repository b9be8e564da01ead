/*
 * Activity that, on gaining window focus, refreshes screen metrics and hides the system bars in
 * immersive mode. startReply opens CreatorActivity in reply mode, passing the channels, parent id
 * and reply-to-all flag as extras. Leaving the activity resets application counters, and the
 * toolbar home button closes it.
 */
package com.welderex.custom;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welderex.CreatorActivity;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;

public class MyFeedsReplyActivity extends AppCompatActivity implements View.OnClickListener {
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Metrics are refreshed on each focus gain before the UI flags are applied again, so
			// measurements are taken with the latest window state.
			WelderexHelper.updateScreenMetrics(this);
			this.getWindow()
					.getDecorView()
					.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_IMMERSIVE
									| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
									| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
									| View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs every time the activity stops, not only when it finishes.
		Application.resetCounters();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The toolbar home/up button closes this activity, and the event still goes on to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		return super.onOptionsItemSelected(item);
	}

	public void startReply(String channels, int parentId, boolean isReplyToAll) {

		Intent i = new Intent(this.getApplicationContext(), CreatorActivity.class);
		// An existing CreatorActivity instance is brought forward rather than a new one stacked on
		// top.
		i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		// These extra keys are what CreatorActivity receives to enter reply mode for the given
		// parent id.
		i.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_REPLY_ACTIVITY");
		i.putExtra("IS_REPLYMODE", true);
		i.putExtra("CHANNELS", channels);
		i.putExtra("parentId", parentId);
		i.putExtra("IS_REPLY_TO_ALL", isReplyToAll);
		startActivity(i);
	}

	@Override
	public void onClick(View v) {

	}
}
