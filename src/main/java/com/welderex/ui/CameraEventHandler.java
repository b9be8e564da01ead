/*
 * Receives camera and GL renderer events for CreatorMediaFragment and routes them to the creator
 * controller, fragment fields and static size fields. onResultReceived must run first, because it
 * supplies the context and controller weak references that the frame, texture, orientation and
 * size-saving code dereference. Both output-size callbacks store sizes with width and height
 * swapped, save them on a background task and then notify the capture mode on the UI thread.
 * onDrawFrame reads one frame buffer while the "cr_img_captured" screen is showing, then switches
 * the screen to "cr_img".
 */
package com.welderex.ui;

import android.content.Context;
import android.hardware.Camera;
import android.util.Size;

import com.welderex.CreatorActivity;
import com.welderex.camera.CameraRendererListener;
import com.welderex.camera.main.CameraGLView;
import com.welderex.creator.CreatorController;
import com.welderex.player.PlayerOverlays;
import com.welderex.videotrimmer.utils.TaskRunner;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CameraEventHandler implements CameraRendererListener {
    final CreatorMediaFragment fragment;
    /**
     * Read by the size-saving tasks and set only in onResultReceived.
     */
    WeakReference<Context> contextRef;
    private WeakReference<CreatorController> controllerRef;

    CameraEventHandler(CreatorMediaFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPreviewFrameAvailable() {
        // Overlays advance only on the "cr_vid" screen while the camera is recording and a player
        // exists.
        CreatorController c = controllerRef.get();
        if(c == null || !c.getCurrentScreen().equals("cr_vid")) return;
        VideoRecorderController vr = c.getVideoEditor();
        if(vr != null && vr.isCameraRecording() && vr.getPlayback().player != null) {
            PlayerOverlays overlays = vr.getOverlay();
            // Maps the player position to an overlay position by multiplying by 0.025, e.g. 4000
            // gives 100; the int cast truncates any fraction.
            int seek = (int) (vr.getPlayback().getPosition() * 0.025);
            overlays.setPosition(seek);
            overlays.showUpTo(overlays.getCurrentPositionValue());
        }
    }

    @Override
    public void onZoomIndexChanged(int zoomIndex) {

    }

    @Override
    public void onOutputSizeSelected(Camera.Size size, Camera.Size jpegSize, Camera.Size previewSize) {
        // Save settings to Background Thread
        String key = "SETPORTRAITSIZE";
        // Cancels any pending save under the same tag, so only the most recently selected sizes
        // are written.
        TaskRunner.cancelAll("SETPORTRAITSIZE", true);
        TaskRunner.execute(new com.welderex.ui.SaveCameraSizeTask(this, key, 0, key, size, jpegSize, previewSize));

        // Width and height are swapped when stored, e.g. a 1920x1080 size gives cameraHeight 1920
        // and cameraWidth 1080.
        CreatorMediaFragment.cameraHeight = size.width;
        CreatorMediaFragment.cameraWidth = size.height;
        CreatorMediaFragment.previewHeight = previewSize.width;
        CreatorMediaFragment.previewWidth = previewSize.height;
        // Posted after the static sizes are set, so the capture mode sees the new values.
        fragment.getActivity().runOnUiThread(new com.welderex.ui.NotifyCameraSizeReadyRunnable(this));
    }

    @Override
    public void onOutputSizeSelected(Size size, Size jpegSize, Size previewSize) {
        // Save settings to Background Thread
        String key = "SETPORTRAITSIZE";
        TaskRunner.cancelAll("SETPORTRAITSIZE", true);
        TaskRunner.execute(new com.welderex.ui.SaveAndroidSizeTask(this, key, 0, key, size, jpegSize, previewSize));

        // Same swap and same order as the Camera.Size overload.
        CreatorMediaFragment.cameraHeight = size.getWidth();
        CreatorMediaFragment.cameraWidth = size.getHeight();
        CreatorMediaFragment.previewHeight = previewSize.getWidth();
        CreatorMediaFragment.previewWidth = previewSize.getHeight();
        fragment.getActivity().runOnUiThread(new com.welderex.ui.NotifyAndroidSizeReadyRunnable(this));
    }


    @Override
    public void onResultReceived(Object  result) {
        // Expects an array with the context at index 0 and the controller at index 1; any other
        // shape throws ClassCastException.
        Object[] res = (Object[]) result;
        contextRef = new WeakReference<>((Context) res[0]);
        controllerRef = new WeakReference<>((CreatorController) res[1]);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        CreatorController c = controllerRef.get();
        if(c == null || !"cr_img_captured".equals(c.getCurrentScreen())) return;
        // The flag blocks a second read while one is in progress, and the switch to "cr_img" stops
        // later frames from repeating the capture.
        if(!fragment.playbackActive) {
            fragment.playbackActive = true;
            CameraGLView view = fragment.cameraView;
            if(view != null) view.onPauseCamera(false);
            fragment.readFrameBuffer(gl);
            c.setCurrentScreen("cr_img");
            fragment.playbackActive = false;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onTexturesCreated(int[] textures) {
        CreatorController c = controllerRef.get();
        CreatorController ctrl;
        // There are three outcomes. A controller with a video editor gets the texture sizes
        // directly, a controller without one stores them through setRecordSize, and with no
        // controller the activity's shared controller is used if it has an editor.
        if (c != null && c.getVideoEditor() != null) {
            ctrl = c;
        } else {
            if (c != null) {
                c.setRecordSize(textures);
                return;
            }
            // No live controller: fall back to the activity's shared controller
            if (CreatorActivity.cameraController.getVideoEditor() == null) return;
            ctrl = CreatorActivity.cameraController;
        }
        ctrl.getVideoEditor().onRecordSizesChanged(textures);
    }
    @Override
    public void setRotation(int angle) {
        fragment.cameraRotation = angle;
    }
    @Override
    public void setDisplayOrientation(int degrees) {
        CreatorController c = controllerRef.get();
        if(c != null && c.getVideoEditor() != null) {
            c.getCameraFragment();
        }
        // Kept statically and later added to the saved front or back camera entry.
        CreatorMediaFragment.extraOffset = degrees;
    }
}
