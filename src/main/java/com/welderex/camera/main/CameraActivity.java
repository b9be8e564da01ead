/*
 * Records video while the capture button is held and shows progress toward a time limit. The
 * activity sets its layout, then uses DelayedTaskRunner to add a CameraFragment sized to the
 * display plus the navigation bar, and to wire up the capture button and progress bar. Pressing
 * the button starts a countdown and the fragment's capture. Releasing, cancelling or dragging off
 * the button stops both. Each 10 ms tick turns the remaining time into a percentage on the bar,
 * and the remaining time sits in a static field, so the next press resumes from where the last one
 * stopped.
 */
package com.welderex.camera.main;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.welderex.duet.CameraFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.ScreenUtils;
import com.welderex.videotrimmer.utils.DelayedTaskRunner;
import com.live.hootout.R;

import java.lang.ref.WeakReference;

import androidx.core.view.GestureDetectorCompat;

public class CameraActivity extends Activity implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private static final String LOG_TAG = CameraActivity.class.getName();
	private ProgressBar progressBar;
	/******************************************************************
	 * 
	 * Gesture detection
	 *
	 ******************************************************************/
	private GestureDetectorCompat gestureDetector;
	/**
	 * Weak reference to this activity, which onTouch dereferences to start and stop the countdown.
	 */
	final WeakReference<CameraActivity> activityRef = new WeakReference<CameraActivity>(this);
	/**
	 * Limit in microseconds, 15 s by default. It is static, so it is shared by every instance, and
	 * onPrepared overwrites it.
	 */
	private static long MAX_DURATION_US = 15*1000000;
	/**
	 * Also static, so the time left carries over from one press of the button to the next and
	 * across activity instances.
	 */
	private static long remainingDurationUs = MAX_DURATION_US;
	private CameraFragment cameraFragment;
	private CountDownTimer countDownTimer = null;
	private Button captureButton = null;
	private long capturedUs = 0;

	/**
	 * getHitRect reports bounds in parent coordinates while the event is relative to the view, so
	 * the view's left and top are added first. For example, a view at left 100 touched at x 20 is
	 * tested at 120.
	 */
	private boolean isTouchInside(View view, MotionEvent e) {
		Rect r = new Rect();
		view.getHitRect(r);
		return r.contains(view.getLeft() + (int) e.getX(), view.getTop() + (int) e.getY());

	}

	@Override
	public void onClick(final View v) {
		v.getId();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Fills the bar and removes the touch listener, so further presses cannot start capturing.
		progressBar.setProgress(100);
		captureButton.setOnTouchListener(null);
		captureButton.setEnabled(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity);

		int navigationBarSize[] = ScreenUtils.getNavigationBarSize(CameraActivity.this);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int totalWidth = displayMetrics.widthPixels;
		// Adds the first value from the navigation bar size to the display height, so the camera
		// holder also covers the bar area.
		int totalHeight = displayMetrics.heightPixels + navigationBarSize[0];
		// The button and progress bar are looked up only when this delayed task runs, so both stay
		// null until then.
		initViewsDelayed();
		// On a fresh start a new fragment is added. On restore, the fragment the FragmentManager
		// recreated in the container is picked up again.
		if (savedInstanceState == null) {
			addCameraFragment(totalWidth, totalHeight);
		} else {
			cameraFragment = (CameraFragment) getFragmentManager().findFragmentById(R.id.container_camera);
		}

	}

	private void addCameraFragment(final int width, final int height) {
		// The holder's layout size is set before the transaction commits, so the fragment is
		// attached to an already sized container.
		DelayedTaskRunner.runDelayed(LOG_TAG, new Runnable() {
			public void run() {
				Bundle bundle = new Bundle();
				bundle.putInt("MOBILE_HEIGHT", width);
				bundle.putInt("MOBILE_WIDTH", height);
				cameraFragment = new CameraFragment();
				cameraFragment.setArguments(bundle);
				RelativeLayout cameraHolder = (RelativeLayout) findViewById(R.id.container_camera_holder);
				android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) cameraHolder.getLayoutParams();
				lp.width = width;
				lp.height = height;
				cameraHolder.setLayoutParams(lp);
				getFragmentManager().beginTransaction().add(R.id.container_camera, cameraFragment).commit();

			}
		}, 1);
	}

	private void initGestureDetector() {
		// The detector is created lazily on the first touch and reused afterwards.
		if (gestureDetector == null)
			gestureDetector = new GestureDetectorCompat(CameraActivity.this, new DefaultGestureListener());
	}

	private void initCaptureButton() {
		captureButton = (Button) findViewById(R.id.button_capture);
		captureButton.setOnTouchListener(this);
		setCaptureButtonState(captureButton, 1);
	}

	private void initViewsDelayed() {
		DelayedTaskRunner.runDelayed(LOG_TAG, new Runnable() {
			public void run() {
				initCaptureButton();
				initProgressBar();
			}
		}, 1);
	}

	private void initProgressBar() {
		progressBar = (ProgressBar) findViewById(R.id.recording_progress_bar);
	}

	/**
	 * onDown returns true so the detector keeps following the gesture. Flings and scrolls are
	 * reported as not consumed.
	 */
	private class DefaultGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling stops the ticks, and remainingDurationUs keeps its last value for the next
		// press.
		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// getDuration is in milliseconds, so a 10,000 ms clip gives a limit of 10,000,000 µs. The
		// remaining time is reset to match.
		MAX_DURATION_US = mp.getDuration() * 1000L;
		remainingDurationUs = MAX_DURATION_US;
	}

	/**************************************************************************
	 * 
	 * UI Events on video record
	 ***************************************************************************/

	@Override
	public boolean onTouch(View v, MotionEvent e) {

		initGestureDetector();
		// DOWN returns before the detector is fed, and returning true keeps the later events of
		// the gesture coming to this listener.
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			activityRef.get().startRecording();
			cameraFragment.startCapture();
			return true;
		} else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
			activityRef.get().stopCountdown();
			cameraFragment.stopCapture();
		}

		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			// Moving off the button is handled like a release.
			if (!isTouchInside(v, e)) {
				activityRef.get().stopCountdown();
				cameraFragment.stopCapture();
			}
		}

		// The detector's answer decides whether the events that reach this line count as consumed.
		return gestureDetector.onTouchEvent(e);
	}

	private void startCountdown() {
		// Cancels any earlier timer so that only one countdown ticks at a time.
		if (countDownTimer != null)
			countDownTimer.cancel();
		// The remaining microseconds become the timer length in milliseconds, so 15,000,000 µs
		// gives 15,000 ms, with a tick every 10 ms.
		countDownTimer = new CountDownTimer(remainingDurationUs / 1000, 10) {

			@Override
			public void onFinish() {
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// The milliseconds reported by the timer are turned back into microseconds.
				remainingDurationUs = millisUntilFinished * 1000;
				// Example: with a limit of 15,000,000 and 14,990 ms left, this gives 15,000,000 -
				// 14,990,000 = 10,000.
				capturedUs = MAX_DURATION_US - remainingDurationUs;

				updateProgress();
			}

		};
		countDownTimer.start();
	}

	private void stopCountdown() {
		if (countDownTimer != null)
			countDownTimer.cancel();
	}

	private void startRecording() {
		startCountdown();
	}

	/**
	 * Updates progress of video recording in progress.
	 */
	public void updateProgress() {

		AppLog.verbose(LOG_TAG, "mDuration = " + MAX_DURATION_US + " capturedMilies = " + capturedUs);
		// The percentage is computed only while the captured time is within the limit. For
		// example, 7,500,000 of 15,000,000 gives 50.
		if (MAX_DURATION_US >= capturedUs) {
			final long pos = (long) ((capturedUs / (float) MAX_DURATION_US) * 100);
			AppLog.verbose(LOG_TAG, "pos = " + pos);
			// The bar update is posted through runOnUiThread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressBar.setProgress((int) pos);

				}
			});
		}
	}

	public void setCaptureButtonState(Button button, int state) {
		Resources res = getResources();
		// States 1 to 3 each pick a drawable. Any other value leaves the background unchanged.
		switch (state) {
		case 1:
			button.setBackgroundDrawable(res.getDrawable(R.drawable.capture));
			break;
		case 2:
			button.setBackgroundDrawable(res.getDrawable(R.drawable.record_icon));
			break;
		case 3:
			button.setBackgroundDrawable(res.getDrawable(R.drawable.record_icon_opec_bg));
			break;
		default:
			break;
		}
	}

}
