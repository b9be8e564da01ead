/*
 * Runs a Camera2 device behind a GL preview. openCamera reads the characteristics, takes
 * cameraLock, sizes the preview from a CamcorderProfile and opens the device. deviceCallback then
 * builds a record-template request on the view's SurfaceTexture, and sessionCallback starts it
 * repeating. Zoom and focus edit that same captureRequestBuilder and re-issue the repeating
 * request, so they act only once a session exists. setZoom, applyZoom and the smoothZoom runnable
 * share zoomIndex as the digital-zoom step, and closeCamera takes cameraLock before closing the
 * session and device.
 */
package com.welderex.camera.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import com.welderex.camera.CameraRendererListener;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class Camera2Thread extends CameraThread {
    /**
     * Keys are Surface.ROTATION_* constants (0 to 3), not degrees, and a key outside them reads as
     * 0 from SparseIntArray.get.
     */
    private static final SparseIntArray orientationMap = new SparseIntArray(4);
    /**
     * Each value is the matching orientationMap value plus 180, modulo 360: 90 becomes 270, 0
     * becomes 180, 270 becomes 90 and 180 becomes 0.
     */
    private static final SparseIntArray inverseOrientationMap;
    static {
        orientationMap.append(Surface.ROTATION_0, 90);
        orientationMap.append(Surface.ROTATION_90, 0);
        orientationMap.append(Surface.ROTATION_180, 270);
        orientationMap.append(Surface.ROTATION_270, 180);
        inverseOrientationMap = new SparseIntArray(4);
        inverseOrientationMap.append(Surface.ROTATION_0, 270);
        inverseOrientationMap.append(Surface.ROTATION_90, 180);
        inverseOrientationMap.append(Surface.ROTATION_180, 90);
        inverseOrientationMap.append(Surface.ROTATION_270, 0);
    }

    private CameraCharacteristics characteristics = null;
    private CameraManager cameraManager = null;
    private Handler zoomStepHandler;

    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    private CaptureRequest previewRequest;

    public Camera2Thread(CameraGLView parent) {
        super(parent);
        cameraManager = (CameraManager)parent.context.getSystemService(Context.CAMERA_SERVICE);
    }
    
    /**
     * The argument is used as an orientationMap key, so it must be a Surface.ROTATION_* constant.
     * For ROTATION_0 the offset 90 plus 270 cancels modulo 360, so sensor 90 gives (90 + 90 + 270)
     * % 360 = 90. For ROTATION_90 with sensor 90 it gives (0 + 90 + 270) % 360 = 0.
     */
    private int computeSensorRotation(int displayRotationDegrees, int sensorOrientationDegrees) {
        return (orientationMap.get(displayRotationDegrees) + sensorOrientationDegrees + 270) % 360;
    }

    /**
     * Returns the best variable FPS range capped at 30, or null when the key is missing or empty
     * or no range qualifies. Example with [15,30], [30,30] and [7,30]: [30,30] is skipped as fixed
     * and [15,30] becomes best. Then [7,30] has the same upper bound and a span of 23 against 15,
     * so the result is [7,30].
     */
    public static Range<Integer> chooseFpsRange(CameraCharacteristics characteristics) {
        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null && ranges.length != 0) {
            Range<Integer> best = null;

            for (Range<Integer> range : ranges) {
                int lower = range.getLower();
                int upper = range.getUpper();
                // Integer division by 1000 turns [15000,30000] into [15,30]. Only upper is tested,
                // so both bounds are rescaled together.
                if (upper > 1000) {
                    AppLog.error("CameraThread", "Device uses FPS range in a 1000 scale. Normalizing.");
                    lower /= 1000;
                    upper /= 1000;
                }
                boolean invalid;
                // Fixed ranges (lower equal to upper) and any upper bound above 30 are dropped, so
                // a device listing only [30,30] and [60,60] yields null.
                if (lower != upper && lower >= 0 && upper <= 30) {
                    invalid = false;
                } else {
                    invalid = true;
                }

                if (invalid) {
                    continue;
                }

                // prefer the highest upper bound, then the widest span
                boolean better;
                // A range replaces the current best only if its upper bound is higher, or equal
                // with a span that is not smaller. On a tie in both, the later range wins.
                if (best != null && (upper < best.getUpper() || (upper == best.getUpper() && upper - lower < best.getUpper() - best.getLower()))) {
                    better = false;
                } else {
                    better = true;
                }

                if (better) {
                    best = Range.create(lower, upper);
                }
            }

            return best;

        } else {
            AppLog.debug("CameraThread", "Failed to get FPS ranges.");
            return null;
        }
    }
    
    /**
     * Keeps choices whose width-to-height ratio is within 0.05 of aspectRatio and takes the one
     * whose height is nearest the view's whole-screen height. The strict comparison keeps the
     * first of equally near sizes. Example with aspectRatio 1.78 and screen height 1080: 1440x1080
     * is skipped, and 1920x1080 (difference 0) beats 1280x720 (difference 360). If no size passes
     * the ratio test, the nearest-height search runs over every choice; null is returned for null
     * input, an empty array or a missing view.
     */
    private Size chooseOptimalSize(Size[] choices, double aspectRatio) {
        if (choices == null || viewRef.get() == null) {
            return null;
        }

        int wholeScreenHeight = viewRef.get().getWholeScreenHeight();
        double minDiff = Double.MAX_VALUE;
        Size optimalSize = null;
        double minDiff2 = Double.MAX_VALUE;
        for (Size size : choices){
            if (Math.abs((double) size.getWidth() / size.getHeight() - aspectRatio)>0.05){
                continue;
            }
            if (Math.abs(size.getHeight() - wholeScreenHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.getHeight() - wholeScreenHeight);
            }
        }
        if (optimalSize == null) {
            AppLog.warning("AutofitTExtureView", "No preview size match the aspect ratio");
            for (Size size : choices){
                if (Math.abs(size.getHeight() - wholeScreenHeight) < minDiff2) {
                    optimalSize = size;
                    minDiff2 = Math.abs(size.getHeight() - wholeScreenHeight);
                }
            }

        }
    return optimalSize;
    }

    /**
     * Aspect-fills the source into the destination. previewWidth and previewHeight start as dst,
     * and unless both factors are 1 the source is scaled on both axes by the larger factor, so the
     * result covers dst and overflows on one axis. Example with src 1920x1080 and dst 1080x2340:
     * scaleX 0.5625 is below scaleY of about 2.1667, so the preview becomes about 4160x2340.
     * Writes to dstHeight only change the local copy.
     */
    private void adjustAspect(int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        this.previewHeight = dstHeight;
        this.previewWidth = dstWidth;
        float srcWidthF = (float)srcWidth;
        float scaleX = (float)dstWidth / srcWidthF;
        float srcHeightF = (float)srcHeight;
        float scaleY = (float)dstHeight / srcHeightF;
        if (scaleX != 1.0F || scaleY != 1.0F) {
            if (scaleX < scaleY) {
                this.previewHeight = (int)((float)srcHeight * scaleY);
                this.previewWidth = (int)(srcWidthF * scaleY);
            }

            if (scaleY < scaleX) {
                dstHeight = (int)(srcHeightF * scaleX);
                this.previewHeight = dstHeight;
                this.previewWidth = (int)(srcWidthF * scaleX);
            }

            if (scaleY == scaleX) {
                dstHeight = (int)(srcHeightF * scaleX);
                this.previewHeight = dstHeight;
                this.previewWidth = (int)(srcWidthF * scaleX);
            }

        }
    }

    /**
     * Sizes the preview from the recording profile rather than from the sizes the camera lists.
     * The profile's video frame is aspect-filled into the display by adjustAspect, which gets
     * displayHeight as its target width. The listener is then told the display, preview and frame
     * sizes, along with the texture and rotation values.
     */
    private void setupPreview(CameraCharacteristics characteristics)  {
        int width;
        int displayWidth;
        int displayHeight;
        chooseProfile(0);
        // In landscape the matrix sides are swapped, so displayWidth and displayHeight name the
        // same sides of the display whichever orientation the screen reports.
        if (viewRef.get().getScreenOrienation() == Configuration.ORIENTATION_PORTRAIT) {
             displayWidth = viewRef.get().getDisplayMatrixWidth();
             displayHeight = viewRef.get().getDisplayMatrixHeight();
        } else {
             displayHeight = viewRef.get().getDisplayMatrixWidth();
             displayWidth = viewRef.get().getDisplayMatrixHeight();
        }
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        map.getOutputSizes(SurfaceTexture.class);
        CameraRendererListener glMethodHandler = viewRef.get().glSurfaceMethodHandler;
        Size bestSize =  new Size(profile.videoFrameWidth, profile.videoFrameHeight);
        width = bestSize.getWidth();
        // width becomes the larger of the frame width and displayHeight, so setDisplayOrientation
        // never gets a negative value: frame 1920 against 2340 gives 0, and frame 3840 against
        // 2340 gives 1500.
        if (width < displayHeight) {
            width = displayHeight;
        }
        if (glMethodHandler != null) {
            glMethodHandler.setDisplayOrientation(width - displayHeight);
        }
        AppLog.verbose("bitmap image size", "prevWid"+ bestSize.getWidth()+" previewHeight: "+bestSize.getHeight());
        this.previewWidth = bestSize.getWidth();
        this.previewHeight = bestSize.getHeight();
        this.adjustAspect(bestSize.getWidth(), bestSize.getHeight(), displayHeight, displayWidth);

        Size[] jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
        if (jpegSizes != null) {
            double ratio = (double)this.previewWidth/previewHeight;
            Size jpegSize = this.chooseOptimalSize(jpegSizes, ratio);
            if (jpegSize != null) {
                jpegSize.getWidth();
                jpegSize.getHeight();
            }
        }
        if (viewRef.get() != null && glMethodHandler != null) {
            // The array carries {frame height, frame width} into onTexturesCreated, and frameWidth
            // and frameHeight are read back from it afterwards. Any change the listener writes
            // into the array therefore becomes the frame size.
            int[] bitmap_image = new int[2];
            bitmap_image[0] = profile.videoFrameHeight;
            bitmap_image[1] = profile.videoFrameWidth;
            glMethodHandler.onTexturesCreated(bitmap_image);
            frameWidth = bitmap_image[1];
            frameHeight = bitmap_image[0];
            glMethodHandler.onOutputSizeSelected(new Size(displayHeight, displayWidth), new Size(this.previewWidth, this.previewHeight), bestSize);
        }
        // The key passed is 0 (ROTATION_0), whose offset 90 plus 270 cancels, so setRotation
        // receives the sensor orientation unchanged, for example 90 for a sensor mounted at 90
        // degrees.
        int sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        glMethodHandler.setRotation(computeSensorRotation(0, sensorOrientation));
    }

    /**
     * Maps a percentage to a zoomIndex target on a scale of ten times the maximum digital zoom;
     * the cast binds to maxZoom before the multiply. Max digital zoom 4.0 gives 40, and 50 percent
     * gives 40 * 50 / 100 = 20. Results below 5, such as 4 for 10 percent, are replaced by maxZoom
     * itself. If the lookup throws, maxZoom stays 1 and the result is 1.
     */
    private int computeZoomLevel(int percent) {
        int zoomLevel = 0;
        if (characteristics != null) {
            float maxZoom = 1.0F;
            try {
                maxZoom = 10.0F * characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                zoomLevel = (int) maxZoom * percent / 100;
            } catch (Exception ex) {

            }
            if (zoomLevel < 5) {
                zoomLevel = (int) maxZoom;
            }
        }
        return zoomLevel;
    }

    /**
     * Last scale passed to setZoom, where 0 means none yet. While it is 0, setZoom only records
     * the scale and applyZoom leaves the crop region alone.
     */
    public float lastZoom = 0.0F;
    /**
     * Current digital-zoom step. setZoom keeps it between 1 and ten times the maximum digital
     * zoom, applyZoom overwrites it with its argument, and reportZoom and the smoothZoom runnable
     * read it.
     */
    public int zoomIndex = 1;
    /**
     * Counter that the smoothZoom runnable moves one step per tick and hands to applyZoom. It
     * starts at 0 and differs from zoomIndex until applyZoom copies it over.
     */
    private int zoomStep = 0;

    /**
     * Sets zoomIndex to index and, once setZoom has recorded a scale, crops the active array
     * symmetrically. Each side loses (side - side / maxZoom) / 100 * index pixels, aligned down to
     * 4. Example with a 4000-wide array and max digital zoom 4: maxZoom is 40, 4000 - 100 = 3900,
     * divided by 100 is 39, and index 20 gives 780, so the crop runs from 780 to 3220.
     */
    private void applyZoom(int index) {
        if (characteristics != null && captureSession != null) {
            try {
                captureSession.stopRepeating();
                float maxZoom = (characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
                maxZoom = (maxZoom * 10.0F);
                Rect rect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if (rect == null) {
                    return;
                }
                this.zoomIndex = index;

                if (lastZoom != 0.0F) {
                    int cropW = (int) ((rect.width()) / maxZoom);
                    int cropH = (int) ((rect.height()) / maxZoom);

                    // crop offsets are aligned down to a multiple of 4
                    int cropW2 = (rect.width()) - cropW;
                    int cropH2 = (rect.height()) - cropH;
                    cropW2 /= 100;
                    cropW2 *= index;
                    cropW = cropW2 - (cropW2 & 3);

                    int cropH3 = cropH2 /= 100;
                    cropH3 *= index;
                    cropH = cropH3 - (cropH3 & 3);

                    final Rect zoom = new Rect(cropW, cropH, rect.width() - cropW, rect.height() - cropH);
                    captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
                    if (viewRef.get() != null && viewRef.get().glSurfaceMethodHandler != null) {
                        // The zoom index is what gets passed to onZoomIndexChanged.
                        viewRef.get().glSurfaceMethodHandler.onZoomIndexChanged(this.zoomIndex);
                    }
                }
                captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, viewRef.get().getHandler());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each open attempt releases cameraLock once, which openCamera took before calling openCamera;
     * a disconnect or error after onOpened does not release it again. Without the release,
     * closeCamera's acquire would block.
     */
    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {
        @Override
        public void onDisconnected(CameraDevice device) {
            // cameraDevice equals device only after onOpened has stored it, so a mismatch means
            // the permit taken by openCamera is still held.
            if (Camera2Thread.this.cameraDevice != device) {
                Camera2Thread.this.cameraLock.release();
            }
            device.close();
            Camera2Thread.this.cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice device, int error) {
            if (Camera2Thread.this.cameraDevice != device) {
                cameraLock.release();
            }
            device.close();
            Camera2Thread.this.cameraDevice = null;
        }

        @Override
        public void onOpened(CameraDevice device) {
            Camera2Thread.this.cameraLock.release();
            Camera2Thread.this.cameraDevice = device;
            Camera2Thread.this.createPreviewSession();
        }
    };

    /**
     * Builds a TEMPLATE_RECORD request whose only target is a Surface over the view's
     * SurfaceTexture, then asks for a session over that one surface; sessionCallback finishes the
     * setup. On an access failure the error is only logged and no session is requested.
     */
    private void createPreviewSession() {
        try {
            SurfaceTexture texture = viewRef.get().getSurfaceTexture();
            // The camera sizes its stream from the texture's default buffer size, so this must be
            // set before the Surface is created and handed to the session.
            texture.setDefaultBufferSize(previewWidth, previewHeight);
            Surface surface = new Surface(texture);
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            captureRequestBuilder.addTarget(surface);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chooseFpsRange(characteristics));
            cameraDevice.createCaptureSession(Arrays.asList(surface), sessionCallback, viewRef.get().getHandler());
        } catch (CameraAccessException ex) {
            AppLog.debug("mr","createCameraPreviewSession");
        }
    }

    /**
     * When configured, stores the session and starts the repeating preview. A session configured
     * after the device is cleared or the view is gone is not stored. A configuration failure is
     * ignored, so focusOn keeps returning early while captureSession is null.
     */
    private CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigureFailed( CameraCaptureSession session) {
        }

        @Override
        public void onConfigured( CameraCaptureSession session) {
            if (cameraDevice == null || viewRef.get() == null) {
                return;
            }
            captureSession = session;
            try {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                Range<Integer> range = chooseFpsRange(characteristics);
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,range);
                int[] sceneModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
                for (int mode:sceneModes){
                    if (mode==CameraCharacteristics.CONTROL_SCENE_MODE_FACE_PRIORITY){
                        captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
                        break;
                    }
                }

                previewRequest = captureRequestBuilder.build();
                captureSession.setRepeatingRequest(previewRequest, null, viewRef.get().getHandler());
            } catch (CameraAccessException ex) {
                AppLog.debug("mr","createCaptureSession");
            }
        }
    };


    /**
     * Pinch-style zoom: each call moves zoomIndex one step in the direction the scale changed,
     * whatever the size of the change. The first call only records the scale. The crop matches
     * applyZoom's, but the division by 100 is done in float before truncating, so a 4000-wide
     * array at max zoom 4 still gives 39 * index per side.
     */
    @Override
    public void setZoom(final double zoomScale) {
        if (characteristics == null){
            return;
        }
        float scale = (float)zoomScale;
        float maxZoom = this.characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        float maxZoom2 = 10.0F * maxZoom;
        try {
            final Rect rect = this.characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (rect == null) {
                return;
            }
            if (this.lastZoom != 0.0F) {
                // With max digital zoom 4, maxZoom2 is 40, so zoomIndex stops rising at 40; going
                // down it stops at 1.
                if (scale > this.lastZoom && maxZoom2 > (float)this.zoomIndex) {
                    ++this.zoomIndex;
                } else if (scale < this.lastZoom && this.zoomIndex > 1) {
                    --this.zoomIndex;
                }
                float scaledWidth = (float) ((int) ((rect.width()) / maxZoom2));
                float scaledHeight = (float) ((int) (((rect.height()) / maxZoom2)));
                float cropW = (rect.width()) - scaledWidth;
                float cropH = (rect.height()) - scaledHeight;
                int cropW2 = (int) (cropW / 100.0F) * this.zoomIndex;
                int cropH2 = (int) (cropH / 100.0F) * this.zoomIndex;
                // crop offsets are aligned down to a multiple of 4
                cropW = cropW2 - (cropW2 & 3);
                cropH = cropH2 - (cropH2 & 3);
                final Rect zoom2 = new Rect(
                        (int) cropW,
                        (int) cropH,
                        (int) ((rect.width()) - cropW),
                        (int) ((rect.height()) - cropH));
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom2);
                if (viewRef.get() != null && viewRef.get().glSurfaceMethodHandler != null) {
                    viewRef.get().glSurfaceMethodHandler.onZoomIndexChanged(this.zoomIndex);
                }
            }
            this.lastZoom = scale;

            captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, viewRef.get().getHandler());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setDisplayRotation(int rotation) {
    }

    /**
     * paramsObj[0] must be the camera id String. The lock taken here is released by
     * deviceCallback, or here if openCamera throws. A timeout throws out of the message handler.
     * setRecordSize is posted even
     * when opening fails, with whatever preview size was set.
     */
    @Override
    @SuppressLint("MissingPermission")
    public final void openCamera(int width, int height, Object[] paramsObj) {
        final CameraGLView view = viewRef.get();
        if (view == null) {
            return;
        }
        cameraId = (String)paramsObj[0];
        try {
            // characteristics is fetched before waiting for the lock; setupPreview, chooseFpsRange
            // and the zoom methods read it afterwards.
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            // Waits up to 2.5 seconds for a previous open or close to give the permit back.
            if (!cameraLock.tryAcquire(2500L, TimeUnit.MILLISECONDS)){
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            try {
                setupPreview(characteristics);
            }catch (Exception e){}
            try {
                cameraManager.openCamera(cameraId,deviceCallback,view.cameraController);
            } catch (CameraAccessException e) {
                cameraLock.release();
                throw e;
            }
        } catch (CameraAccessException e){
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Posted to the view's own queue, so setRecordSize does not run on this camera thread.
        view.post(() -> view.setRecordSize(previewWidth,previewHeight));
    }

    /**
     * Cancels and turns off autofocus with one capture, then sends one AF start trigger and repeats
     * a request with the focus rect for both AF and AE at weight 500 (of 1000) and continuous-video AF.
     * Regions are in active-array coordinates.
     */
    @Override
    public void focusOn(final Rect focusRect) {
        try {
            if (captureSession == null) {
                return;
            }
            captureSession.stopRepeating();
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
            try {
                captureSession.capture(captureRequestBuilder.build(), null, viewRef.get().getHandler());
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            MeteringRectangle focusArea = new MeteringRectangle(focusRect,500);
            MeteringRectangle[] array = {focusArea};
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, array);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, array);
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            // The tag stays on the builder, so every later request built from it, zoom requests
            // included, carries it too.
            captureRequestBuilder.setTag("FOCUS_TAG");
            captureSession.capture(captureRequestBuilder.build(), null, viewRef.get().getHandler());
            // The trigger is reset to IDLE before the repeating request so the start trigger fires
            // once rather than on every frame.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            captureSession.setRepeatingRequest(captureRequestBuilder.build(), null, viewRef.get().getHandler());
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.info("CameraThread","Unable to autofocus");

        }
    }

    @Override
    public void setEnabled(boolean enabled) {
    }


    @Override
    protected void configure(boolean enabled, int arg1, int arg2) {
    }


    /**
     * Pushes the current zoomIndex to the listener, and does nothing when the view or the listener
     * is gone.
     */
    @Override
    public void reportZoom() {
        if (viewRef.get() == null || viewRef.get().glSurfaceMethodHandler == null) {
            return;
        }
        int index = getZoomIndex();
        viewRef.get().glSurfaceMethodHandler.onZoomIndexChanged(index);
    }


    private int getZoomIndex() {
        return zoomIndex;
    }

    /**
     * Cancels any pending run, then steps on the main looper every 5 ms, reposting itself until
     * the target index is reached or stopSmoothZoom removes the callbacks.
     */
    @Override
    public void smoothZoom(int val) {
        final int targetLevel = computeZoomLevel(val);
        if (zoomStepHandler != null) {
            zoomStepHandler.removeCallbacksAndMessages(null);
            zoomStepHandler = null;
        }
        // The handler is on the main looper, so the zoom steps run on the main thread rather than
        // on this camera thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        zoomStepHandler = handler;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // applyZoom copies zoomStep into zoomIndex each tick. Going from zoomStep 0 to a
                // target of 20 takes 20 ticks about 5 ms apart before the index matches.
                int currentIndex = getZoomIndex();
                if (currentIndex == targetLevel) {
                    return;
                }
                boolean zoomIn;
                if (currentIndex < targetLevel) {
                    zoomIn = true;
                } else {
                    zoomIn = false;
                }

                if (zoomIn) {
                    zoomStep++;
                } else {
                    zoomStep--;
                }
                try {
                    applyZoom(zoomStep);
                }catch (Exception e){}
                // A newer smoothZoom or a stopSmoothZoom replaces or clears zoomStepHandler, so an
                // older runnable stops reposting itself.
                if (zoomStepHandler == handler) {
                    handler.postDelayed(this, 5L);
                }
            }
        }, 1L);
    }

    @Override
    protected void setMonoEffect(boolean mono) {
    }

    @Override
    public void stopSmoothZoom() {
        if (zoomStepHandler != null) {
            zoomStepHandler.removeCallbacksAndMessages(null);
            zoomStepHandler = null;
        }
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    protected void setOrientation(int orientation) {
        AppUtils.retryCount = orientation;
    }

    /**
     * Taking cameraLock waits for any open still waiting on its device callback, so the session
     * and device are not closed mid-open. Clearing view.cameraController afterwards drops the
     * handler that device callbacks used.
     */
    @Override
    public void closeCamera() {
        try {
            cameraLock.acquire();
            if (captureSession != null){
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null){
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }
        final CameraGLView glView = viewRef.get();
        if (glView == null) {
            return;
        }
        glView.cameraController = null;
    }


    @Override
    public void stopPreview() {
    }
}
