/*
 * Turns calls from other threads into numbered messages queued on the camera thread's looper.
 * handleMessage maps each what-code back to one CameraThread method, so camera work runs on that
 * thread one message at a time, in send order. requestClose can block its caller until message 2
 * has closed the camera; the looper then quits and the camera reference is dropped.
 */
package com.welderex.camera.main;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class CameraHandler extends Handler {
	
	private CameraThread camera;
	
	/**
	 * Created in CameraThread.run after Looper.prepare, so the implicit Handler constructor binds
	 * it to the camera thread's looper.
	 */
	public CameraHandler(final CameraThread thread) { camera = thread; }
	
	public void requestZoomReport() {
		sendMessage(obtainMessage(9));
	}
	
	public void requestZoom(double zoom) {
		sendMessage(obtainMessage(5, zoom));
	}
	
	public void requestDisplayRotation(int rotation) {
		sendMessage(obtainMessage(7, rotation));
	}
	
	public void requestSmoothZoom(int level, int arg) {
		sendMessage(obtainMessage(8, level, arg));
	}
	
	public void requestOpenCamera(int width, int height, Object[] args) {
		sendMessage(obtainMessage(1, width, height, args));
	}

	public void requestFocus(Rect rect) {
		sendMessage(obtainMessage(3, rect));
	}
	

	
	public void requestEnabled(boolean enabled) {
		sendMessage(obtainMessage(4, Boolean.valueOf(enabled)));
	}
	
	public void requestStopSmoothZoom() {
		sendMessage(obtainMessage(11));
	}
	
	

	public void requestOrientation(int orientation) {
		sendMessage(obtainMessage(14, orientation));
	}
	
	/**
	 * The monitor is held while sending, so the notifyAll in case 2 cannot run before wait
	 * releases it. The caller waits only while the thread reports ready, and an interrupt ends the
	 * wait silently.
	 */
	public void requestClose(boolean waitForClose) {
		synchronized (this) {
			sendEmptyMessage(2);
			if (waitForClose && camera.ready) {
				try {
					wait();
				} catch (final InterruptedException e) {
				}
			}
		}
	}
	
	public void requestStopPreview() {
		sendMessage(obtainMessage(6));
	}
	
	@Override
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case 1:
			camera.openCamera(msg.arg1, msg.arg2, (Object[]) msg.obj);
			break;
		case 2:
			camera.closeCamera();
			synchronized (this) {
				notifyAll();
			}
			// Quitting the looper returns CameraThread.run from Looper.loop, which then clears
			// handler and ready.
			Looper.myLooper().quit();
			camera = null;
			break;
		case 3:
			camera.focusOn((Rect)msg.obj);
			break;
		case 4:
			camera.setEnabled(((Boolean) msg.obj).booleanValue());
			break;
		case 5:
			camera.setZoom((Double)msg.obj);
			break;
		case 6:
			camera.stopPreview();
			break;
		case 7:
			camera.setDisplayRotation((Integer)msg.obj);
			break;
		case 8:
			camera.smoothZoom(msg.arg1);
			break;
		case 9:
			camera.reportZoom();
			break;
		case 10:
			break;
		case 11:
			camera.stopSmoothZoom();
			break;
		case 12:
			camera.setMonoEffect(true);
			break;
		case 13:
			camera.setMonoEffect(false);
			break;
		case 14:
			// Going through a string accepts an Integer or any object whose text is a whole
			// number.
			camera.setOrientation(Integer.parseInt("" + msg.obj));
			break;
		case 16:
			camera.configure((Boolean) msg.obj, msg.arg1, msg.arg2);
			break;
		case 17:
			camera.releaseResources();
			break;
		// Code 10 is accepted and ignored, while codes such as 15 or 18 throw.
		default:
			throw new RuntimeException("unknown message:what=" + msg.what);
		}
	}
}
