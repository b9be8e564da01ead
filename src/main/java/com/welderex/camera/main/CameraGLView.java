/*
 * Shows the camera preview on a GLSurfaceView and hands the same frames to a video encoder. On
 * surface creation the renderer makes an external texture and its SurfaceTexture, marks the
 * surface ready and builds a FrameFilter. On each surface change it sets the viewport and starts a
 * camera thread, Camera2 or Camera1 depending on support, and every later camera request goes
 * through that thread's handler. Each draw latches the newest camera image if one arrived, draws
 * it through the filter and gives it to the encoder, every other frame when AppUtils.showAds is
 * set. Zoom and viewport changes are queued onto the GL thread, and destroying the surface closes
 * the camera and releases the GL objects.
 */
package com.welderex.camera.main;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.welderex.camera.CameraRendererListener;
import com.welderex.media.encoder.VideoEncoder;
import com.welderex.media.gles.FrameFilter;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.ScreenUtils;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView subclass for showing camera preview.
 */
public final class CameraGLView extends GLSurfaceView {
	/**
	 * Static, so the chosen id is shared by all instances. setCameraId writes it.
	 */
	private static String cameraId = "0";// id of camera which should be opened at first
	/**
	 * Set by setCameraIdAndMark and cleared by restartCameraIfNeeded.
	 */
	private boolean cameraIdChanged = false;
	public CameraRendererListener glSurfaceMethodHandler;
	private final CameraSurfaceRenderer renderer;
	/**
	 * Handler of the camera thread. It is null until startCamera runs and is set back to null in
	 * surfaceDestroyed, so the next start creates a new thread.
	 */
	public CameraHandler cameraController = null;
	/**
	 * Set on the GL thread in onSurfaceCreated and cleared in surfaceDestroyed.
	 * restartCameraIfNeeded does nothing while it is false.
	 */
	private boolean surfaceReady;
	private int videoWidth, // final video widht
	videoHeight; // final video heigh
	private int wholeScreenHeight = 0;
	public int rotation;
	private int[] phoneHeight = null;
	private int displayMatrixHeight = 0;
	private int displayMatrixWidth = 0;
	private int screenOrientation = 0;
	private int[] recordSizes = null;
	private boolean fullScreen;
	public Context context = null;
	private Handler holdHandler;

	private Handler zoomHandler;
	/**
	 * Counts the zoom-in steps, which stopZoomLoop then undoes one by one.
	 */
	private int zoomCount = 0;
	/**
	 * Milliseconds spent in the hold-zoom loop, advanced by 100 per step.
	 */
	private int holdElapsedMillis = 0;
	/**
	 * Subtracted from the hold length to get how long zooming in lasts.
	 */
	private int holdThresholdMs = 2400;
	public CameraGLView(final Context context) {
		this(context, null, 0);
		this.context = context;
	}

	public CameraGLView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
	}

	public CameraGLView(final Context context, final AttributeSet attrs, int defStyle) {
		super(context, attrs);
		this.context = context;
		renderer = new CameraSurfaceRenderer(this);
		// The GLES 2 context version has to be requested before setRenderer.
		setEGLContextClientVersion(2);
		setRenderer(renderer);

	}

	/**
	 * Synchronized because onSurfaceChanged calls it on the GL thread and onResume on the UI
	 * thread. A new thread is created only when there is no controller, and every call asks for
	 * the camera to be opened.
	 */
	private synchronized void startCamera(int width, int height, Object[] param) {
		CameraThread thread;
		if (cameraController == null) {
			if (CameraSupport.checkCamera2Support(context))
				thread = new Camera2Thread(CameraGLView.this);
			else
				thread = new Camera1Thread(CameraGLView.this);

			thread.start();

			cameraController = thread.getHandler();
		}

		cameraController.requestOpenCamera(width, height, param);
	}

	/**
	 * Cancels pending zoom posts, then every 2 ms decrements zoomCount and queues one zoomOut
	 * while the count stays above zero. After 5 zoom-ins this makes 5 zoomOut calls, and with a
	 * count of 0 it still makes one.
	 */
	private void stopZoomLoop() {
		if (zoomHandler != null) {
			zoomHandler.removeCallbacksAndMessages(null);
			zoomHandler = null;
		}
		renderer.onRendererPause();
		// The no-argument Handler uses the calling thread's Looper, so this must run on a thread
		// that has one.
		zoomHandler = new Handler();
		zoomHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				zoomCount--;
				try {
					AppLog.verbose("ZOOMERROR", "ZERROR = " + zoomCount);
					queueEvent(() -> renderer.zoomOut());
				} catch (Exception e) {
					AppLog.verbose("ZOOMERROR", "ZERROR");
					e.printStackTrace();
				}

				if (zoomCount > 0)
				{
					zoomHandler.postDelayed(this, 2);

				}

			}

		}, 1 * 2);
	}

	public void pauseCamera() {
		if (cameraController != null)
			cameraController.requestZoomReport();
	}

	public void setZoomLevel(double index) {
		if (cameraController != null)
			cameraController.requestZoom(index);
	}

	public void stopHoldHandler(int offset) {

		if (holdHandler != null) {

			holdHandler.removeCallbacksAndMessages(null);
			holdHandler = null;

		}
	}

	public void setViewSize(int screenWidth, int screenHeight) {
		cameraController.requestSmoothZoom(screenWidth, screenHeight);

	}

	public void setCameraIdAndMark(String cameraId) {
		setCameraId(cameraId);
		cameraIdChanged = true;
	}

	public void onPauseCamera(boolean stopPreview) {
		AppLog.warning("CameraGLView", "onPause:");
		if (cameraController != null)
			cameraController.requestClose(stopPreview);
	}

	/**
	 * Every 100 ms queues a zoomIn while the elapsed time is below seconds×1000−2400, then starts
	 * zooming back out. With seconds 5 and a start at 1, the steps at 1, 101 … 2501 give 26
	 * zoom-ins, and the check at 2601 stops the loop.
	 */
	public void startHoldZoom(boolean isRotated, int screenWidth, final int seconds) {

		if (holdHandler != null) {

			holdHandler.removeCallbacksAndMessages(null);
			holdHandler = null;
		}

		// A rotated start resets the elapsed time, the scale and the count. Otherwise the loop
		// continues from the earlier elapsed value.
		if (isRotated) {
			holdElapsedMillis = 1;
			queueEvent(() -> renderer.resetScale());
			zoomCount = 0;
		}

		if (cameraController != null) {
			holdHandler = new Handler();
			holdHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					AppLog.verbose("TIMEWEE", "--" + holdElapsedMillis + " < " + ((seconds) * 1000 - holdThresholdMs));
					if (holdElapsedMillis < ((seconds) * 1000 - holdThresholdMs)) {
						zoomCount++;
						queueEvent(() -> renderer.zoomIn());
						holdHandler.postDelayed(this, 100);
						holdElapsedMillis += 100;
					} else {
						stopZoomLoop();
						if (holdHandler != null) {
							holdHandler.removeCallbacksAndMessages(null);
							holdHandler = null;
						}

					}

				}

			}, 1);
		}
	}

	public void resumeCamera() {
		if (cameraController != null)
			cameraController.requestStopSmoothZoom();
	}

	public void setZoomStep(int progress) {
		if (cameraController != null)
			cameraController.requestDisplayRotation(progress);
	}

	public void setRecordSize(final int width, final int height) {
		// Rotations that are a multiple of 180 keep the given order. Otherwise width and height
		// swap, so rotation 90 with 1920×1080 gives 1080×1920.
		if ((rotation % 180) == 0) {
			videoWidth = width;
			videoHeight = height;
		} else {
			videoWidth = height;
			videoHeight = width;
		}

		// When width still exceeds height, width takes the height and height takes the previous
		// width; for example, rotation 0 with 1920×1080 becomes 1080×1920.
		if (videoWidth > videoHeight) {
			final int previousWidth = videoWidth;
			videoWidth = videoHeight;
			videoHeight = previousWidth;
		}

		// The viewport change is queued because GLES calls need the renderer's current context.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.updateViewport();
			}
		});
	}

	/**
	 * Each branch opens the camera with the stored id and fullScreen flag. The changed-id branch
	 * also clears the mark.
	 */
	public void restartCameraIfNeeded() {

		if (surfaceReady) {

			if (cameraController == null) {
				AppLog.warning("CameraGLView", "surface already exist");
				startCamera(this.getWidth(), this.getHeight(), new Object[] { "" + CameraGLView.cameraId, fullScreen });
			}

			else if (cameraIdChanged) {
				cameraIdChanged = false;
				startCamera(this.getWidth(), this.getHeight(), new Object[] { "" + CameraGLView.cameraId, fullScreen });
			}

			else {
				startCamera(this.getWidth(), this.getHeight(), new Object[] { "" + CameraGLView.cameraId, fullScreen });
			}

		}
	}

	public void setFocusMode(int size) {
		if (cameraController != null)
			cameraController.requestOrientation(size);

	}

	public void startFocus() {
		if (cameraController != null)
			cameraController.requestStopPreview();
	}

	public int getDisplayMatrixHeight() {
		return displayMatrixHeight;
	}

	public int getDisplayMatrixWidth() {
		return displayMatrixWidth;
	}

	public int[] getPhoneHeight() {
		return phoneHeight;
	}

	public int[] getRecordSizes() {
		return recordSizes;
	}

	public int getScreenOrienation() {
		return screenOrientation;
	}

	public SurfaceTexture getSurfaceTexture() {
		AppLog.warning("CameraGLView", "getSurfaceTexture:");
		// surfaceTexture exists only between onSurfaceCreated and releaseResources.
		return renderer != null ? renderer.surfaceTexture : null;
	}

	/**
	 * method to access the height of video frames after rotation.
	 * 
	 * @return int variable which is the height of video frames
	 * 
	 */
	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * method to access the width of video frames after rotation.
	 * 
	 * @return int variable which is the width of video frames
	 * 
	 */
	public int getVideoWidth() {
		return videoWidth;
	}

	public int getWholeScreenHeight() {
		return wholeScreenHeight;
	}

	@Override
	public void onPause() {
		// Closes the camera without stopping the preview before GLSurfaceView pauses its GL
		// thread.
		onPauseCamera(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		AppLog.warning("CameraGLView", "onResume:");
		super.onResume();
		// super.onResume restarts the GL thread first, then the camera is reopened if the surface
		// is still ready.
		restartCameraIfNeeded();
	}

	public void setCameraId(String cameraId) {
		CameraGLView.cameraId = cameraId;
	}

	public void setDisplayMatrixHeight(int displayMatrixHeight) {
		this.displayMatrixHeight = displayMatrixHeight;
	}

	public void setDisplayMatrixWidth(int displayMatrixWidth) {
		this.displayMatrixWidth = displayMatrixWidth;
	}

	public void setFlashMode(boolean state) {
		if (cameraController != null)
			cameraController.requestEnabled(state);
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public void setGlSurfaceMethodHandler(CameraRendererListener glSurfaceMethodHandler) {
		this.glSurfaceMethodHandler = glSurfaceMethodHandler;
	}

	public void setPhoneHeight(int[] phoneHeight) {
		this.phoneHeight = phoneHeight;
	}

	public void setRecordSizes(int[] recordSizes) {
		this.recordSizes = recordSizes;
	}

	public void setScreenOrienation(int screenOrienation) {
		this.screenOrientation = screenOrienation;
	}

	public void setTouchFocus(Rect rect) {
		if (cameraController != null) {
			cameraController.requestFocus(rect);
		}
	}

	public void setVideoEncoder(final VideoEncoder videoEncoder) {
		// Runs on the GL thread, so eglGetCurrentContext returns the renderer's context, which the
		// encoder receives together with the texture id and the sizes. Locking the renderer
		// matches onDrawFrame, so swapping the encoder never overlaps with passing a frame. A null
		// encoder only clears the field.
		queueEvent(() -> {
			synchronized (renderer) {
				if (videoEncoder != null) {

					if (VideoEncoder.getEncoderMode() == VideoEncoder.ALTERNATE_FRAME_MODE) {
						AppUtils.showAds = true;
					} else {
						AppUtils.showAds = false;
					}

					videoEncoder.setEglContext(EGL14.eglGetCurrentContext(), renderer.textureId, new int[] { videoEncoder.getVideoWidth(),
							videoEncoder.getVideoHeight() }, fullScreen, new int[] { getWidth(), getHeight() },
							new int[] { videoWidth, videoHeight });
				}
				renderer.videoEncoder = videoEncoder;
			}
		});
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Visibility changes are forwarded as attach and detach calls.
		if (visibility == GLSurfaceView.VISIBLE)
			onAttachedToWindow();
		else
			onDetachedFromWindow();
	}

	public void setWholeScreenHeight(int wholeScreenHeight) {
		this.wholeScreenHeight = wholeScreenHeight;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppLog.warning("CameraGLView", "surfaceDestroyed:");
		// Closes the camera and stops the preview, then drops the handler and the ready flag. GL
		// objects are released after super has handled the destroyed surface.
		if (cameraController != null) {
			cameraController.requestClose(true);
		}
		cameraController = null;
		surfaceReady = false;
		super.surfaceDestroyed(holder);
		renderer.releaseResources();
	}

	private static final class CameraSurfaceRenderer implements Renderer, SurfaceTexture.OnFrameAvailableListener {
		private final WeakReference<CameraGLView> viewRef;
		private SurfaceTexture surfaceTexture;
		private int textureId;
		private FrameFilter filter;
		private VideoEncoder videoEncoder;

		/**
		 * textureMatrix comes from the SurfaceTexture on each new frame. displayMatrix carries the
		 * viewport scaling and zoom and goes to both the filter and the encoder.
		 */
		private final float[] textureMatrix = new float[16];

		private final float[] displayMatrix = new float[16];

		/**
		 * Step factors that zoomIn and zoomOut change by 0.0005 per call.
		 */
		private float scaleX = 1.0f;
		private float scaleY = 1.0f;
		private float zoomOutX = 1.0f;
		private float zoomOutY = 1.0f;

		float viewWidth = 0.0f, viewHeight = 0.0f;
		/**
		 * Written in onFrameAvailable and read in onDrawFrame.
		 */
		private volatile boolean frameAvailable = false;
		/**
		 * Starts true, so in alternate mode the first frame flips it to false and is not encoded.
		 */
		private boolean flipFrame = true;

		public CameraSurfaceRenderer(final CameraGLView glSurfaceView) {
			AppLog.warning("CameraGLView", "CameraSurfaceRenderer:");
			viewRef = new WeakReference<CameraGLView>(glSurfaceView);
			Matrix.setIdentityM(displayMatrix, 0);
		}

		/**
		 * Fits the video size into the screen plus the navigation bar and shifts any overflow by
		 * half. A 1200×2400 fit on a 1080×2340 screen gives a viewport at (−60, −30).
		 */
		private void adjustViewport(final CameraGLView view) {

			final float[] actualSize = ScreenUtils.fitFloatSize(view.videoWidth, view.videoHeight, AppUtils.screenWidthPx,
					AppUtils.screenHeightPx + AppUtils.navigationBarHeightPx, true);
			final int width = (int) actualSize[0];
			final int height = (int) actualSize[1];

			int xpadding = 0;
			float px = width - (AppUtils.screenWidthPx);

			float py = height - (AppUtils.screenHeightPx + AppUtils.navigationBarHeightPx - xpadding);
			if (px > 0)
				px = (-1) * (px / 2);

			if (py > 0)
				py = (-1) * (py / 2);
			GLES20.glViewport((int) px, (int) py, width, height);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			viewWidth = actualSize[0];
			viewHeight = actualSize[1];
			if (!((viewWidth == 0) || (viewHeight == 0))) {

				Matrix.setIdentityM(displayMatrix, 0);

				// The scale divides the float fit size by its truncated int, so it is 1 or
				// slightly above.
				if (view.fullScreen)
					Matrix.scaleM(displayMatrix, 0, viewWidth / width, viewHeight / height, 1.0f);
				if (filter != null)
					filter.setMatrix(displayMatrix, 0);

			}

		}

		/**
		 * Full screen fits to the screen sizes. Otherwise the record sizes, or the video size when
		 * none are set, are fitted into the view's own bounds.
		 */
		private final void updateViewport() {
			final CameraGLView view = viewRef.get();
			if (view != null) {
				if (view.fullScreen)
					adjustViewport(view);
				else {
					int recordSizes[] = view.getRecordSizes();
					if (recordSizes == null)
						recordSizes = new int[] { view.videoWidth, view.videoHeight };

					final float[] actualSize = ScreenUtils.fitFloatSize(recordSizes[0], recordSizes[1], view.getWidth(),
							view.getHeight() - 0, true);
					final int width = (int) actualSize[0];
					final int height = (int) actualSize[1];

					float py = height - view.getHeight();
					float px = width - view.getWidth();

					if (px > 0) {
						px = (-1) * (px / 2);

					}

					if (py > 0) {
						py = (-1) * (py / 2);
					}

					GLES20.glViewport((int) px, (int) py, width, height);
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

					final double viewWidth = view.getWidth();
					final double viewHeight = view.getHeight();
					if (!((viewWidth == 0) || (viewHeight == 0))) {

						Matrix.setIdentityM(displayMatrix, 0);

						if (view.fullScreen)
							Matrix.scaleM(displayMatrix, 0, (float) (viewWidth / width), (float) (viewHeight / height), 1.0f);
						if (filter != null)
							filter.setMatrix(displayMatrix, 0);

					}
				}

			}
		}

		public void releaseResources() {
			AppLog.warning("CameraGLView", "onSurfaceDestroyed:");
			if (filter != null) {
				filter.release();
				filter = null;
			}
			if (surfaceTexture != null) {
				surfaceTexture.release();
				surfaceTexture = null;
			}
			// The texture id is deleted on every call.
			FrameFilter.deleteTexture(textureId);
		}

		/**
		 * Only the step factors return to 1. displayMatrix keeps its scaling until a viewport
		 * update resets it to identity.
		 */
		public void resetScale() {
			zoomOutY = 1.0f;
			scaleY = 1.0f;
			scaleX = scaleY;
			zoomOutX = scaleY;
		}

		public void onRendererPause() {
		}

		/**
		 * Each call multiplies the current matrix by a slightly larger factor, so the zoom
		 * compounds. Two calls give 1.0005 × 1.001.
		 */
		public void zoomIn() {
			scaleX += 0.0005F;
			scaleY += 0.0005F;
			Matrix.scaleM(displayMatrix, 0, scaleX, scaleY, 1.0f);

			if (filter != null)
				filter.setMatrix(displayMatrix, 0);
		}

		/**
		 * The same compounding as zoomIn, but with factors shrinking below 1.
		 */
		public void zoomOut() {
			zoomOutX -= 0.0005F;

			zoomOutY -= 0.0005F;

			Matrix.scaleM(displayMatrix, 0, zoomOutX, zoomOutY, 1.0f);
			if (filter != null)
				filter.setMatrix(displayMatrix, 0);

		}

		/**
		 * draws the latest camera frame and passes it on to the video encoder
		 */
		@Override
		public void onDrawFrame(final GL10 unused) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// The new image is latched only when a frame has arrived. Otherwise the previous
			// texture is drawn again with its last matrix.
			if (frameAvailable) {
				frameAvailable = false;
				surfaceTexture.updateTexImage();
				surfaceTexture.getTransformMatrix(textureMatrix);
			}

			if (filter != null) {

				filter.draw(textureId, textureMatrix);

				// only every other frame goes to the encoder while this flag is set
				if (AppUtils.showAds) {
					flipFrame = !flipFrame;

					if (flipFrame) {

						// Locks on the renderer, as setVideoEncoder does when it replaces the
						// encoder.
						synchronized (this) {
							if (videoEncoder != null) {
								videoEncoder.drawFrame(textureMatrix, displayMatrix);
							}
						}

					}
				}

				else {

					synchronized (this) {
						if (videoEncoder != null) {
							videoEncoder.drawFrame(textureMatrix, displayMatrix);
						}
					}

				}

			}

			// The view's listener is told after each draw.
			if (viewRef.get().glSurfaceMethodHandler != null)

				viewRef.get().glSurfaceMethodHandler.onDrawFrame(unused);

		}

		/**
		 * when new frame data is availble, this mehtod is cgetting called
		 */
		@Override
		public void onFrameAvailable(final SurfaceTexture st) {

			frameAvailable = true;
			if (viewRef.get().glSurfaceMethodHandler != null)
				viewRef.get().glSurfaceMethodHandler.onPreviewFrameAvailable();

		}

		/**
		 * setting viewport of OpenGL
		 */
		@Override
		public void onSurfaceChanged(final GL10 unused, final int width, final int height) {
			AppLog.warning("CameraGLView", String.format("onSurfaceChanged:(%d,%d)", width, height));
			// A zero-sized surface is skipped, so setting the viewport and opening the camera wait
			// for a real size.
			if ((width == 0) || (height == 0))
				return;
			updateViewport();
			final CameraGLView view = viewRef.get();
			if (view != null) {// starting camera here
				view.startCamera(width, height, new Object[] { "" + CameraGLView.cameraId, view.fullScreen });
			}
		}

		/**
		 * create OpenGL texture id and set camera's surface texture
		 */
		@Override
		public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
			AppLog.warning("CameraGLView", "onSurfaceCreated:");

			final String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
			// Camera frames need external textures, so the renderer fails at once when the
			// extension is absent.
			if (!extensions.contains("OES_EGL_image_external"))
				throw new RuntimeException("This system does not support OES_EGL_image_external.");

			textureId = FrameFilter.createTextureId();
			surfaceTexture = new SurfaceTexture(textureId);
			surfaceTexture.setOnFrameAvailableListener(this);
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			final CameraGLView view = viewRef.get();
			if (view != null)
				view.surfaceReady = true;
			// The filter takes viewWidth and viewHeight as they stand, which are 0 until
			// adjustViewport first runs.
			filter = new FrameFilter(viewWidth, viewHeight, true);
			filter.setMatrix(displayMatrix, 0);

			if (viewRef.get().glSurfaceMethodHandler != null)

				viewRef.get().glSurfaceMethodHandler.onSurfaceCreated(unused, config);

		}
	}

}
