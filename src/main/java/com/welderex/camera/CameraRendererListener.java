package com.welderex.camera;

import android.hardware.Camera;
import android.util.Size;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Callbacks an implementer receives from the camera and its GL surface.
 */
public interface CameraRendererListener {
    void onPreviewFrameAvailable();

    /**
     * Passes the current zoom index.
     */
    void onZoomIndexChanged(int zoomIndex);

    /**
     * Passes the preview, picture and video output sizes selected for the camera.
     */

    void onOutputSizeSelected(Camera.Size previewOutputSize, Camera.Size pictureOutputSize, Camera.Size videoOutputSize);

    /**
     * Implementers must provide both overloads. A call passing three null literals does not
     * compile, because it matches both.
     */
    void onOutputSizeSelected(Size previewOutputSize, Size pictureOutputSize, Size videoOutputSize);

    /**
     * Passes the data received from the camera.
     */
    void onResultReceived(Object result);

    /**
     * Called for each frame drawn on the GL surface.
     */

    void onDrawFrame(GL10 gl10);

    /**
     * Called when the GL surface is created.
     */
    void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig);

    /**
     * Passes the ids of the created textures.
     */
    void onTexturesCreated(int[] texId);

    void setRotation(int rotation);

    void setDisplayOrientation(int defaultOrientation);
}
