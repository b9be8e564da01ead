/*
 * Base for camera workers. run publishes a CameraHandler under lock and loops until the handler
 * quits it, and getHandler blocks until that publication, so the thread must be started before
 * getHandler can return. Subclasses supply the operations the handler dispatches. chooseProfile
 * picks the recording profile they size frames from, and the one-permit cameraLock keeps opening
 * and closing apart.
 */
package com.welderex.camera.main;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.CamcorderProfile;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

/**
 * A thread with its own Looper. Requests go through the CameraHandler from getHandler, so camera
 * calls run on this thread.
 */
public abstract class CameraThread extends Thread {
	
	protected final WeakReference<CameraGLView> viewRef;
	/**
	 * volatile because CameraHandler.requestClose reads it without taking lock.
	 */
	public  volatile boolean ready = false;
	protected CameraHandler handler;
	protected final Object lock = new Object();
	/**
	 * One permit: openCamera takes it and the device callback gives it back, while closeCamera
	 * takes it and returns it.
	 */
	protected Semaphore cameraLock = new Semaphore(1);
	protected static  String cameraId = "0";
	protected int previewWidth = 0;
	protected int previewHeight = 0;
	protected int frameWidth = 0;
	protected int frameHeight = 0;
	protected CamcorderProfile profile = null;
	
	protected boolean frontFacing;
	
	
	public CameraThread(final CameraGLView parent) {
		super("Camera thread");
		viewRef = new WeakReference<CameraGLView>(parent);
	}
	
	// waits for run() to signal that the handler has been created
	public CameraHandler getHandler() {
		synchronized (lock) {
			try {
				// An interrupt ends the wait and returns handler as it stands, which is null if
				// run has not published it yet.
				while (!ready) {
					lock.wait();
				}
			} catch (final InterruptedException e) {
			}
		}
		return handler;
	}
	
	protected abstract void setZoom(double zoom);
	
	protected abstract void setDisplayRotation(int rotation);

	protected abstract void openCamera(int width, int height, Object[] args);

	protected abstract void focusOn(Rect rect);
	
	protected abstract void setEnabled(boolean enabled);

	protected abstract void configure(boolean enabled, int arg1, int arg2);
	
	protected abstract void reportZoom();
	
	protected abstract void smoothZoom(int level);
	
	protected abstract void setMonoEffect(boolean mono);
	
	protected abstract void stopSmoothZoom();
	
	/**
	 * Picks a CamcorderProfile from one display side: the matrix width in portrait, the matrix
	 * height otherwise. A side of 1080 or 1440 gives QUALITY_1080P, 600 gives QUALITY_480P, and
	 * anything below 480 gives QUALITY_HIGH. Any exception or null result falls back to
	 * QUALITY_HIGH.
	 */
	protected void chooseProfile(int index) {
		try {
			int displaySize;
			if (viewRef.get().getScreenOrienation() == Configuration.ORIENTATION_PORTRAIT) {
				displaySize = viewRef.get().getDisplayMatrixWidth();
			} else {
				displaySize = viewRef.get().getDisplayMatrixHeight();
			}
			this.profile = displaySize >= 2160 ? CamcorderProfile.get(CamcorderProfile.QUALITY_2160P)
					: displaySize >= 1080 ? CamcorderProfile.get(CamcorderProfile.QUALITY_1080P)
					: displaySize >= 720 ? CamcorderProfile.get(CamcorderProfile.QUALITY_720P)
					: displaySize >= 480 ? CamcorderProfile.get(CamcorderProfile.QUALITY_480P)
					: CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		} catch (Exception e) {
			this.profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		}
		if(this.profile == null) {
			this.profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		}
	}
	
	protected abstract void releaseResources();

	protected abstract void setOrientation(int orientation);

	protected abstract void closeCamera();

	protected abstract void stopPreview();
	
	@Override
	public void run() {
		// Looper.prepare must come first so the CameraHandler created next binds to this thread.
		Looper.prepare();
		synchronized (lock) {
			handler = new CameraHandler(this);
			ready = true;
			lock.notify();
		}
		Looper.loop();
		// After the loop quits, handler and ready are reset so later getHandler callers wait
		// again.
		synchronized (lock) {
			handler = null;
			ready = false;
		}
	}
	
	
}
