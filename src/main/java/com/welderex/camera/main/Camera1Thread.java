/*
 * Drives a device camera through the legacy android.hardware.Camera API for the CameraGLView held
 * in viewRef. openCamera picks the camera id and sets focus, scene, stabilization and the
 * recording hint. configureParameters then sizes the preview from the recording profile, and
 * applyDisplayOrientation rotates it, before the parameters are committed and the preview starts
 * on the view's SurfaceTexture. Zoom runs through several Handler-posted loops that all read and
 * write the shared zoomLevel counter and push it through setZoomLevel. closeCamera releases the
 * device and detaches the view's controller.
 */
package com.welderex.camera.main;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.WindowManager;

import com.welderex.camera.CameraRendererListener;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Camera1Thread extends CameraThread {

    private Camera camera;

    public Camera1Thread(final CameraGLView view) {
        super(view);
    }

    /**
     * After a successful autofocus, cancels the focus cycle and, if the current mode reads
     * continuous-picture, writes that same mode back. A failed focus leaves the camera untouched.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(final boolean success, final Camera camera) {
            if (success) {
                camera.cancelAutoFocus();
                Camera.Parameters params = camera.getParameters();
                String focusMode = params.getFocusMode();

                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                    camera.setParameters(params);
                }
            }
        }
    };

    /**
     * Static, so the id chosen by one openCamera call is shared by every instance and kept for
     * later reopenings. applyDisplayOrientation also uses it to look up the camera's facing and
     * sensor orientation.
     */
    private static int cameraIndex = 0;

    /**
     * Derives preview and output sizes from the profile picked by chooseProfile(0), not from the
     * camera's supported lists. It stores them in previewWidth/previewHeight and
     * frameWidth/frameHeight and notifies the renderer listener. It only edits params, so
     * openCamera must still call setParameters afterwards.
     */
    private void configureParameters(final Camera.Parameters params) {
        chooseProfile(0);
        int cameraWidth;
        int cameraHeight;
        // Only ORIENTATION_PORTRAIT keeps the display matrix width as cameraWidth; any other value swaps
        // the two dimensions.
        if (viewRef.get().getScreenOrienation() == Configuration.ORIENTATION_PORTRAIT) {
            cameraWidth = (viewRef.get().getDisplayMatrixWidth());
            cameraHeight = (viewRef.get().getDisplayMatrixHeight());
        } else {
            cameraWidth = (viewRef.get().getDisplayMatrixHeight());
            cameraHeight = (viewRef.get().getDisplayMatrixWidth());
        }

        // The listener may be null; every use below is guarded, so params still get their preview
        // size without it.
        CameraRendererListener rendererListener = viewRef.get().glSurfaceMethodHandler;
        List<Camera.Size> previewSizes = params.getSupportedVideoSizes();

        // In offline mode the supported lists and sizes are copied into AppUtils statics;
        // previewWidthPx receives cameraHeight and previewHeightPx receives cameraWidth.
        if (AppUtils.offlineMode) {
            AppUtils.supportedPreviewSizes = params.getSupportedPreviewSizes();
            AppUtils.supportedPictureSizes = previewSizes;
            AppUtils.previewWidthPx = cameraHeight;
            AppUtils.previewHeightPx = cameraWidth;
        }

        // The preview size is exactly the profile's video frame, e.g. a 1920x1080 profile yields
        // 1920x1080 whatever the view measures.
        Camera.Size size = camera.new Size(profile.videoFrameWidth, profile.videoFrameHeight);
        // heightCalculated is size.width raised to at least cameraHeight, so the value sent to
        // setDisplayOrientation is width minus cameraHeight or 0. For example, width 1920 with
        // cameraHeight 1080 gives 840, and width 720 with cameraHeight 1080 gives 0.
        int heightCalculated = size.width;
        if (heightCalculated < cameraHeight) {
            heightCalculated = cameraHeight;
        }
        if (rendererListener != null) {
            rendererListener.setDisplayOrientation(heightCalculated - cameraHeight);
        }
        AppLog.verbose("bitmapimagesize", "heightCal" + (heightCalculated - cameraHeight) + " previewWidth: " + size.width + " X previewHeight: " + size.height);
        params.setPreviewSize(size.width, size.height);
        // Reads the size back from params, so previewWidth/previewHeight hold what params reports
        // rather than the requested pair.
        Camera.Size camSz = params.getPreviewSize();
        previewWidth = camSz.width;
        previewHeight = camSz.height;
        if (AppUtils.offlineMode) {
            AppUtils.selectedPreviewSize = camSz;
        }
        // fitPreviewSize immediately overwrites previewWidth/previewHeight with the frame scaled
        // to cover cameraHeight x cameraWidth.
        fitPreviewSize(camSz.width, camSz.height, cameraHeight, cameraWidth);
        List<Camera.Size> captureSizes = params.getSupportedPictureSizes();

        if (captureSizes != null) {
            Camera.Size prevSize = params.getPreviewSize();
            Camera.Size currentPictureSize = chooseSupportedSize(captureSizes, (double) prevSize.width / prevSize.height);

            if (currentPictureSize != null) {
                // the matching picture size is looked up but not applied
                int pictureWidth = currentPictureSize.width;
                int pictureHeight = currentPictureSize.height;
            }
        }

        if (viewRef.get() != null && rendererListener != null) {
            // Index 0 holds the profile height and index 1 the width. frameWidth and frameHeight
            // read them back, so for a 1920x1080 profile frameWidth is 1920 and frameHeight 1080.
            // These are only assigned when a listener exists.
            int[] textureMeasures = new int[2];
            textureMeasures[0] = profile.videoFrameHeight;
            textureMeasures[1] = profile.videoFrameWidth;
            if (AppUtils.offlineMode) {
                AppUtils.screenSize = new Size(textureMeasures[0], textureMeasures[1]);
            }
            rendererListener.onTexturesCreated(textureMeasures);
            frameWidth = textureMeasures[1];
            frameHeight = textureMeasures[0];
            // Arguments in order: the available area as (cameraHeight, cameraWidth), the fitted
            // preview size, then the raw profile size.
            rendererListener.onOutputSizeSelected(camera.new Size(cameraHeight, cameraWidth), camera.new Size(previewWidth, previewHeight), size);
            AppLog.verbose("OPT_RECORD_SIZES", "recordWidth: " + frameHeight + "  recordHeight : " + frameWidth);
        }
        String orinetation = ORIENTATION_PORTRAIT_VALUE;
        // The orientation key is always set to portrait, whichever screen orientation was detected
        // above.
        params.set(ORIENTATION_KEY, orinetation);
    }

    private static final String ORIENTATION_KEY = "orientation";
    private static final String ORIENTATION_PORTRAIT_VALUE = "portrait";

    /**
     * Stabilization is enabled only when both supported and requested; passing false never
     * switches an enabled setting off.
     */
    private void applyVideoStabilization(Camera.Parameters params, boolean needed) {
        if (params.isVideoStabilizationSupported()) {
            if (needed) {
                params.setVideoStabilization(true);
            }
        }
    }

    private final void applyDisplayOrientation(final Camera.Parameters params) {
        final CameraGLView view = viewRef.get();
        if (view == null) {
            return;
        }
        int degrees = 0;
        final WindowManager windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Any rotation value outside the four constants leaves degrees at 0.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        // frontFacing comes from the facing of cameraIndex. It is true only while a front-facing camera
        // is configured, and it selects the mirrored formula below.
        frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int result;
        if (frontFacing) {
            // Example: a front camera with sensor orientation 270 on a display at 90 gives
            // (270+90)%360=0, then 360-0=360, then %360=0. A back camera at 90 on a display at 0
            // gives (90-0+360)%360=90.
            result = (360 - (info.orientation + degrees) % 360) % 360; // compensate the mirror
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        // This takes effect immediately on the device, unlike params, which openCamera commits
        // later.
        camera.setDisplayOrientation(result);
        view.rotation = result;
    }

    /**
     * Integer division truncates, e.g. maxZoom 60 at 25% gives 15 and maxZoom 10 at 15% gives 1.
     * Any exception, including a call with no open camera, returns 0.
     */
    private int percentToZoom(int percent) {
        int val = 0;
        try {
            int maxZoom = camera.getParameters().getMaxZoom();
            val = (maxZoom * percent) / 100;
        } catch (Exception e) {
        }
        return val;
    }

    /**
     * Treats toZoom as a zoom index clamped to the maximum, after cancelling any earlier
     * smoothZoomHandler callbacks. With hardware smooth zoom, startSmoothZoom animates there; once
     * the listener reports the target, a Runnable posted 1 ms later sets zoom 0 using the
     * parameters captured beforehand. Otherwise a Handler loop steps zoomLevel by one every 5 ms
     * toward the target.
     */
    @Override
    public void setDisplayRotation(int toZoom) {
        if (camera == null) {
            return;
        }
        if (smoothZoomHandler != null) {
            smoothZoomHandler.removeCallbacksAndMessages(null);
            smoothZoomHandler = null;
        }
        final Camera.Parameters parameters = camera.getParameters();
        if (toZoom > parameters.getMaxZoom()) {
            toZoom = parameters.getMaxZoom();
        }
        if (parameters.isSmoothZoomSupported()) { // device support smooth zoom
            camera.setZoomChangeListener(null);
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            smoothZoomHandler = new Handler();
            final int targetLevel = toZoom;
            camera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                @Override
                public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                    if (zoomValue == targetLevel) {
                        smoothZoomHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    parameters.setZoom(0);
                                    if (Camera1Thread.this.camera != null) {
                                        Camera1Thread.this.camera.setParameters(parameters);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }, 1);
                    }
                }
            });
            camera.startSmoothZoom(toZoom);
        } else { // device does not support smooth zoom
            // zoomLevel is reset to the current hardware zoom and the direction is fixed once. For
            // example, from 3 toward 8 the loop sets 4, 5, 6, 7, 8 and stops when zoomLevel is no
            // longer below the target.
            zoomLevel = 1;
            int currentLevel2 = getZoomLevel();
            int currentLevel = currentLevel2;
            boolean increase = currentLevel2 <= toZoom;
            zoomLevel = currentLevel;
            smoothZoomHandler = new Handler();
            final boolean increase2 = increase;
            final int target = toZoom;
            smoothZoomHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (increase2) {
                        zoomLevel++;
                    } else {
                        zoomLevel--;
                    }
                    try {
                        setZoomLevel(zoomLevel);
                    } catch (Exception e) {
                    }
                    if (increase2 ? zoomLevel < target : zoomLevel > target) {
                        smoothZoomHandler.postDelayed(this, 5);
                    }
                }

            }, 1);
        }
    }

    /**
     * Runs two passes. The first considers only sizes whose width/height ratio lies within 0.05 of
     * aspectRatio and keeps the one whose height is nearest the view's whole-screen height. If
     * none qualifies, the second pass repeats the search over every size. Strict comparison keeps
     * the earlier entry on ties. For a 1.777 target and screen height 1080, 1920x1080 (diff 0)
     * beats 1280x720. A null list, a cleared view or an empty list returns null.
     */
    private Camera.Size chooseSupportedSize(final List<Camera.Size> camSizes, double aspectRatio) {
        if (camSizes == null || viewRef.get() == null) {
            return null;
        }
        final double ASPECT_TOLERANCE = 0.05;
        int height = viewRef.get().getWholeScreenHeight();
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE; // Start with max value and refine as we iterate over available preview sizes. This is the minimum difference between view and camera height.

        for (Camera.Size size : camSizes) { // Try to find an size match aspect ratio and size
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - aspectRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - height) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - height);
            }
        }
        if (optimalSize == null) { // Cannot find the one match the aspect ratio, ignore the requirement
            AppLog.warning("AutofitTExtureView", "No preview size match the aspect ratio");
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : camSizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Scales currWidth x currHeight by the larger of the two available/current ratios, so the
     * result covers the whole available area and may overflow one side. For example, 1920x1080
     * into 1080x1920 gives ratios 0.5625 and 1.777 and a result of 3413x1920. When both ratios are
     * exactly 1, the available size is kept.
     */
    private void fitPreviewSize(int currWidth, int currHeight, int availableWidth, int availableHeight) {
        previewHeight = availableHeight;
        previewWidth = availableWidth;

        float sizeRatioWidth = (float) availableWidth / currWidth; // Calculate the size ratio comparing view size with camera size.
        float sizeRatioHeight = (float) availableHeight / currHeight;
        if (sizeRatioWidth == 1f && sizeRatioHeight == 1f)
            return;

        // scale by the larger ratio so the preview covers the available area
        if (sizeRatioWidth < sizeRatioHeight) {
            previewHeight = (int) ((float) (currHeight) * sizeRatioHeight);
            previewWidth = (int) ((float) currWidth * sizeRatioHeight);
        }
        if (sizeRatioHeight < sizeRatioWidth) {
            previewHeight = (int) ((float) (currHeight) * sizeRatioWidth);
            previewWidth = (int) ((float) currWidth * sizeRatioWidth);
        }
        // Equal ratios scale both sides by the same factor; the int casts truncate toward zero.
        if (sizeRatioHeight == sizeRatioWidth) {
            previewHeight = (int) ((float) (currHeight) * sizeRatioWidth);
            previewWidth = (int) ((float) currWidth * sizeRatioWidth);
        }
    }

    /**
     * Does nothing without a camera or zoom support. Levels above the maximum are clamped, e.g. 35
     * with max 30 becomes 30.
     */
    private void setZoomLevel(int newLevel) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        int maxZoomLevel = parameters.getMaxZoom();
        if (newLevel > maxZoomLevel) {
            newLevel = maxZoomLevel;
        }
        parameters.setZoom(newLevel);
        camera.setParameters(parameters);
    }

    /**
     * Returns 0 both when no camera is open and when zoom is unsupported, so callers cannot tell
     * those cases from an unzoomed camera.
     */
    private int getZoomLevel() {
        if (camera == null) {
            return 0;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported()) {
            return 0;
        }
        int currentLevel = parameters.getZoom();
        return currentLevel;
    }

    /**
     * Each handler owns one zoom loop, cancelled by removing its callbacks and nulling the field.
     * The loops all share zoomLevel, the last level pushed through setZoomLevel.
     */
    private Handler smoothZoomHandler;
    private Handler accelHandler;
    private Handler zoomStepHandler;

    private Handler zoomRampHandler;
    private int zoomLevel = 0;

    /**
     * Replaces any running ramp, then counts zoomLevel down by one every 2 ms and stops once it
     * reaches 0. For example, starting from 5 it sets 4, 3, 2, 1, 0.
     */
    private void startZoomRamp() {
        if (zoomRampHandler != null) {
            zoomRampHandler.removeCallbacksAndMessages(null);
            zoomRampHandler = null;
        }
        zoomRampHandler = new Handler();
        zoomRampHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                zoomLevel--;
                try {
                    setZoomLevel(zoomLevel);
                } catch (Exception e) {
                }
                if (0 < zoomLevel) {
                    zoomRampHandler.postDelayed(this, 2);
                }
            }

        }, 1);
    }

    /**
     * Blocks the caller until another thread sets ready and notifies lock. The loop re-checks
     * ready after each wake-up. An interrupt ends the wait and returns whatever handler currently
     * holds.
     */
    @Override
    public CameraHandler getHandler() {
        synchronized (lock) {
            try {
                while (!ready) {
                    lock.wait();
                }
            } catch (final InterruptedException e) {
            }
        }
        return handler;
    }

    /**
     * The previous scale passed to setZoom; it starts at 0, so the first positive scale counts as
     * an increase.
     */
    double lastZoomScale = 0;

    /**
     * Only the direction of change matters: each call moves the hardware zoom one step up or down
     * within 0..max, and an equal scale reapplies the current level. For example, scales 1.0, 1.2
     * and 1.1 starting at zoom 4 give 5, 6, 5.
     */
    @Override
    public void setZoom(double zoomScale) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) return;
        int maxZoom = params.getMaxZoom();
        int currentValue = params.getZoom();
        if (zoomScale > lastZoomScale) {/*mylast val less than detected dist . so incrementing*/
            if (currentValue < maxZoom) {
                currentValue++;
            }
        } else if (zoomScale < lastZoomScale) {
            if (currentValue > 0) {
                currentValue--;
            }
        }
        lastZoomScale = zoomScale;
        AppLog.verbose("zoom_value", " " + currentValue);
        params.setZoom(currentValue);
        camera.setParameters(params);
    }

    /**
     * Steps every 5 ms on the main looper until the target level is reached or stopSmoothZoom
     * clears zoomStepHandler. Any earlier loop is cancelled before the new one starts.
     */
    @Override
    public void smoothZoom(final int toZoom) {
        // targetLevel is the percent converted by percentToZoom. Each tick re-reads the hardware
        // level to choose a direction, but the counter stepped is zoomLevel, and the loop ends
        // only when getZoomLevel equals the target.
        final int targetLevel = percentToZoom(toZoom);

        if (zoomStepHandler != null) {
            zoomStepHandler.removeCallbacksAndMessages(null);
            zoomStepHandler = null;
        }
        zoomStepHandler = new Handler(Looper.getMainLooper());
        zoomStepHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                int currentLevel = getZoomLevel();
                if (currentLevel == targetLevel) {
                    return;
                }

                boolean increase = (currentLevel < targetLevel);
                if (increase) {
                    zoomLevel++;
                } else {
                    zoomLevel--;
                }
                try {
                    setZoomLevel(zoomLevel);
                } catch (Exception e) {
                }
                // Reading the field into a local means a stopSmoothZoom that already nulled it
                // ends the chain here instead of reposting.
                Handler handler = zoomStepHandler;
                if (handler != null) {
                    handler.postDelayed(this, 5);
                }
            }

        }, 1);
    }

    /**
     * Pushes the current hardware zoom index, which is 0 when no camera is open or zoom is
     * unsupported, to the renderer listener if one is set.
     */
    @Override
    public void reportZoom() {
        if (viewRef.get() != null) {
            if (viewRef.get().glSurfaceMethodHandler != null) {
                viewRef.get().glSurfaceMethodHandler.onZoomIndexChanged(getZoomLevel());
            }
        }
    }

    /**
     * Does nothing while a camera is already open. args[0] is any object whose string form parses
     * as a camera id. args[1] is unboxed as a Boolean outside the try, so a null there throws out
     * of this method. params is edited, then configureParameters and applyDisplayOrientation run,
     * and only then is it committed. An IOException or RuntimeException releases and nulls the
     * camera, so the preview is never started.
     */
    @Override
    public final void openCamera(final int width, final int height, final Object[] args) {
        final CameraGLView view = viewRef.get();
        if (view == null) {
            return;
        }
        if (camera == null) {
            // A value that does not parse as an integer leaves cameraIndex at the id used last time.
            if (args[0] != null) {
                try {
                    cameraIndex = Integer.parseInt("" + args[0]);
                } catch (NumberFormatException nfe) {
                }
            }
            boolean isPortrait = (Boolean) args[1];
            try {
                camera = Camera.open(cameraIndex);

                final Camera.Parameters params = camera.getParameters();
                List<String> focusModes = params.getSupportedFocusModes();
                if (focusModes != null) {
                    // Focus preference is continuous-video, then auto; if neither is listed, the
                    // device default stays.
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                    } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    }
                }
                List<String> sceneModes = params.getSupportedSceneModes();
                if (sceneModes != null) {
                    // Scene preference is hdr, then action, then sports, then auto; the first
                    // supported one wins.
                    if (sceneModes.contains("hdr")) {
                        params.setSceneMode("hdr");
                    } else if (sceneModes.contains("action")) {
                        params.setSceneMode("action");
                    } else if (sceneModes.contains("sports")) {
                        params.setSceneMode("sports");
                    } else if (sceneModes.contains(Camera.Parameters.SCENE_MODE_AUTO)) {
                        params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                    }
                }
                applyVideoStabilization(params, true);
                params.setRecordingHint(true);

                configureParameters(params);
                applyDisplayOrientation(params);
                camera.setParameters(params);

                Camera.Size size = camera.getParameters().getPreviewSize();
                // The size is read after setParameters, so it reflects the committed preview size.
                // view.post runs setRecordSize on the view's UI thread.
                view.post(() -> view.setRecordSize(size.width, size.height));

                final SurfaceTexture st = view.getSurfaceTexture();
                // The buffer is given as (frameHeight, frameWidth), so a 1920x1080 profile yields
                // a 1080x1920 texture buffer.
                st.setDefaultBufferSize(frameHeight, frameWidth);
                camera.setPreviewTexture(st);
            } catch (IOException e) {
                AppLog.debugWithThrowable("CameraThread", "startPreview:", e);
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
            } catch (final RuntimeException e) {
                AppLog.debugWithThrowable("CameraThread", "startPreview:", e);
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
            }
            if (camera != null) {
                camera.startPreview();
            }
        }
    }

    private int rampElapsedMs = 0;

    /**
     * Cancels any earlier acceleration loop. A true started restarts the timer and zoomLevel at 1;
     * a false one continues from the hardware zoom and keeps the old elapsed time. Every 100 ms
     * zoomLevel rises by one while rampElapsedMs is below seconds*1000-1800. The loop then hands
     * off to startZoomRamp to count back down. For example, seconds 5 gives a limit of 3200 ms,
     * about 32 steps. With seconds 1 the limit is negative, so the ramp-down starts after one
     * step.
     */
    @Override
    protected void configure(boolean started, final int incrementPercentage, final int seconds) {
        if (camera == null) {
            return;
        }
        if (accelHandler != null) {
            accelHandler.removeCallbacksAndMessages(null);
            accelHandler = null;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (percentToZoom(incrementPercentage) > parameters.getMaxZoom()) {
            parameters.getMaxZoom();
        }

        if (started) {
            rampElapsedMs = 1;
            zoomLevel = 1;
        } else {
            zoomLevel = getZoomLevel();
        }
        accelHandler = new Handler();
        accelHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                zoomLevel++;
                try {
                    // Levels of 30 and above are counted but not pushed to the camera, so the
                    // hardware stops at 29 while zoomLevel keeps rising. startZoomRamp then counts
                    // down from that higher value.
                    if (zoomLevel < 30) {
                        setZoomLevel(zoomLevel);
                    }
                } catch (Exception e) {
                }

                if (rampElapsedMs < ((seconds * 1000) - 1800)) {
                    AppLog.verbose("ACCTIME", "If " + rampElapsedMs + " > " + ((seconds * 1000) - 500));
                    accelHandler.postDelayed(this, 100);
                    rampElapsedMs += 100;
                } else {
                    AppLog.verbose("ACCTIME", "Else " + rampElapsedMs);
                    startZoomRamp();
                    if (accelHandler != null) {
                        accelHandler.removeCallbacksAndMessages(null);
                        accelHandler = null;
                    }
                }
            }

        }, 1);
    }

    /**
     * Cancels only the smoothZoom loop; the acceleration, ramp and setDisplayRotation loops keep
     * running.
     */
    @Override
    public void stopSmoothZoom() {
        if (zoomStepHandler != null) {
            zoomStepHandler.removeCallbacksAndMessages(null);
            zoomStepHandler = null;
        }
    }

    /**
     * Halts zoom animation only: hardware smooth zoom via stopSmoothZoom, otherwise the
     * smoothZoomHandler loop. The preview keeps running until closeCamera.
     */
    @Override
    public void stopPreview() {
        if (camera == null) {
            return;
        }
        Camera.Parameters cparams = camera.getParameters();
        if (cparams.isSmoothZoomSupported()) {
            camera.stopSmoothZoom();
        } else {
            if (smoothZoomHandler != null) {
                smoothZoomHandler.removeCallbacksAndMessages(null);
                smoothZoomHandler = null;
            }
        }
    }

    /**
     * Expects an open camera. Mono is applied only when the current effect is none and the device
     * lists mono. Turning it off always resets the effect to none.
     */
    @Override
    public void setMonoEffect(boolean monoValue) {
        Camera.Parameters params = camera.getParameters();
        String effect = Camera.Parameters.EFFECT_NONE;

        if (monoValue) {
            if (params.getColorEffect().equals(Camera.Parameters.EFFECT_NONE)) {
                List<String> effects = params.getSupportedColorEffects();
                effect = Camera.Parameters.EFFECT_MONO;

                if (effects.contains(effect)) {
                    params.setColorEffect(effect);
                }
            }
        } else {
            params.setColorEffect(effect);
        }
        camera.setParameters(params);
    }

    /**
     * Cancels only the acceleration loop; the camera itself is released in closeCamera.
     */
    @Override
    protected void releaseResources() {
        if (camera == null) {
            return;
        }
        if (accelHandler != null) {
            accelHandler.removeCallbacksAndMessages(null);
            accelHandler = null;
        }
    }

    @Override
    protected void setOrientation(int angle) {
        AppUtils.retryCount = angle;
    }

    /**
     * touchRect is passed to Camera.Area unchanged, so it must already be in that API's
     * -1000..1000 space; 1000 is the maximum area weight. With macro support, the area is set and
     * committed first. If auto is also supported, params, still holding those areas, switch to
     * auto and start autofocus twice: once without a callback, then with autoFocusCallback. Any
     * exception, including one with no open camera, is logged and swallowed.
     */
    @Override
    public void focusOn(Rect touchRect) {
        try {
            camera.cancelAutoFocus();
            Camera.Parameters params = camera.getParameters();
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
                if (params.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    focusAreas.add(new Camera.Area(touchRect, 1000));
                    params.setFocusAreas(focusAreas);
                }
                camera.setParameters(params);
            }
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                camera.setParameters(params);
                camera.autoFocus(null);
                // start the autofocus operation
                camera.autoFocus(autoFocusCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info("CameraThread", "Unable to autofocus");
        }
    }

    @Override
    public void closeCamera() {
        // The preview is stopped before release, and the field is nulled so openCamera can open a
        // camera again.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        final CameraGLView view = viewRef.get();
        if (view == null) {
            return;
        }
        // Drops the view's reference to this controller.
        view.cameraController = null;
    }

    @Override
    public void setEnabled(boolean end) {
    }
}
