/*
 * Records video in segments by embedding a CameraFragment in this fragment's camera holder.
 * onCreateView divides the screen size by four and passes the results to startRecorder.
 * startRecorder creates a random session id, requests final.mp4 under TEMP/<sessionId>, scales the
 * holder back up and adds the camera fragment. With the 4:3 flag it also sets the frame rate,
 * video size and encoder values from a camcorder profile. resumeRecording and pauseRecording start
 * and stop capture and collect each returned segment path. The fragment's own onPause and onResume
 * keep a recording going across those lifecycle calls.
 */
package com.welderex.template;

import android.app.Fragment;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welderex.camera.CameraRendererListener;
import com.welderex.duet.CameraFragment;
import com.welderex.utils.AppHelper;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRecordingFragment extends Fragment {

    /**
     * Tracks whether capture is active. onPause sets it back to true after stopping, so onResume
     * knows to restart capture.
     */
    private boolean recording = false;
    private View rootView = null;

    private CamcorderProfile profile = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int frameHeight = 0;
    private int frameWidth = 0;
    /**
     * Static, so the current session id is visible across instances. Each startRecorder call
     * overwrites it.
     */
    public static String sessionId = null;
    /**
     * Holds one file path per resumeRecording call whose capture returned a path. It is recreated
     * empty in startRecorder.
     */
    private ArrayList<String> segmentPaths = null;
    private CameraFragment duetRecorder;
    final WeakReference<VideoRecordingFragment> weakSelf = new WeakReference<VideoRecordingFragment>(this);
    private int cameraRotation;

    /**
     * Picks the largest standard quality the width reaches: 2160, 1080, 720 or 480, otherwise
     * QUALITY_HIGH. For example, 1100 gives 1080P and 270 gives QUALITY_HIGH. A lookup that throws
     * or returns null also falls back to QUALITY_HIGH.
     */
    private void chooseProfile(int mobileWidth) {
        // use the camcorder profile to determine
        // the frame size

        try {
            if (mobileWidth >= 2160) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
            } else if (mobileWidth >= 1080) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            } else if (mobileWidth >= 720) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            } else if (mobileWidth >= 480) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } else {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
        } catch (Exception e) {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        }

        if (profile == null) {
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }

    }

    /**
     * Of the renderer callbacks, only setRotation does anything; it records the counter-clockwise
     * rotation in cameraRotation.
     */
    private CameraRendererListener recorderListener = new CameraRendererListener() {

        @Override
        public void onPreviewFrameAvailable() {

        }

        @Override
        public void onZoomIndexChanged(int zoomIndex) {

        }

        @Override
        public void onOutputSizeSelected(final Camera.Size size1,
                      final Camera.Size size2, Camera.Size size3) {
        }

        @Override
        public void onOutputSizeSelected(final Size size, final Size size2, Size size3)
        {
        }

        @Override
        public void onResultReceived(Object surface) {

        }

        @Override
        public void onDrawFrame(GL10 arg0) {

        }

        @Override
        public void onSurfaceCreated(GL10 arg0, EGLConfig arg1) {

        }

        @Override
        public void onTexturesCreated(int[] textures) {

        }

        @Override
        public void setRotation(int ccwRotation) {

            VideoRecordingFragment.this.cameraRotation = ccwRotation;

        }

        @Override
        public void setDisplayOrientation(int mergeStarted) {

        }

    };

    private void startRecorder(int mobileHeight, int mobileWidth, boolean is43Ratio) {

        // The session id is created before the camera output directory is set, so every segment
        // lands under that session.
        sessionId = AppHelper.createRandomTempName(weakSelf.get().getActivity());
        segmentPaths = new ArrayList<String>();

        AppHelper.createVideoFile(weakSelf.get().getActivity(), "TEMP/" + sessionId, "final.mp4").getAbsolutePath();

        Bundle arguments = new Bundle();
        arguments.putInt("MOBILE_HEIGHT", mobileHeight);


        arguments.putInt("MOBILE_WIDTH", mobileWidth);

        duetRecorder = new CameraFragment();
        CameraFragment.setOutputDir(sessionId);
        duetRecorder.setArguments(arguments);
        duetRecorder.setRendererListener(this.recorderListener);

        RelativeLayout parentLayout = (RelativeLayout) rootView.findViewById(R.id.template_video_camera_holder);
        // Receives the first argument, which onCreateView fills with the quarter screen width. A
        // 1080-pixel-wide screen gives 270, which selects QUALITY_HIGH.
        chooseProfile(mobileHeight);

        RelativeLayout.LayoutParams parentParams = (RelativeLayout.LayoutParams) parentLayout.getLayoutParams();
        // Multiplying by 4 undoes the quarter scaling, less the remainder lost to integer
        // division. For example, 1081/4 = 270 and 270*4 = 1080.
        parentParams.width = mobileHeight *4;
        parentParams.height = mobileWidth * 4 ;
        parentLayout.setLayoutParams(parentParams);

        // The transaction commits asynchronously. The frame and encoder settings below go to the
        // CameraFragment object before it has created its view.
        getFragmentManager().beginTransaction().add(R.id.template_video_camera, duetRecorder).commit();


        if (is43Ratio) {

            // The profile's frame dimensions are divided by AppUtils.columnCount and passed as
            // [height, width]. Sample rate and bit rate are halved and passed to setEncoderSize.
            frameHeight = profile.videoFrameHeight / AppUtils.columnCount;
            frameWidth = profile.videoFrameWidth / AppUtils.columnCount;
            duetRecorder.setFrameRate(15);
            duetRecorder.setVideoSize(new int[]{frameHeight,
                    frameWidth});
            duetRecorder
                    .setEncoderSize(new int[]{
                            profile.audioSampleRate / 2,
                            profile.audioBitRate / 2});

        }

    }

    /**
     * Adds the segment path only when startCapture returns one, but marks recording as active
     * either way.
     */
    public void resumeRecording(){

        if(duetRecorder != null) {

            String segmentPath = duetRecorder.startCapture();
            if (segmentPath != null) {
                segmentPaths.add(segmentPath);
            }
            recording = true;
        }
    }

    public void pauseRecording(){

        if(duetRecorder != null) {

            duetRecorder.stopCapture();
            recording = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Element 0 of the navigation bar size array is added to the screen height before both
        // dimensions are divided by four.
        int statusBarHeight = AppHelper.getNavigationBarSize(
                getActivity())[0];
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

        this.screenWidth = displaymetrics.widthPixels/4;
        this.screenHeight = (displaymetrics.heightPixels + statusBarHeight)/4;

        rootView = inflater.inflate(R.layout.fragment_template_video_recording, container, false);
        startRecorder(screenWidth, screenHeight, true);

        return rootView;
    }

    /**
     * pauseRecording clears the flag, so it is set back to true and onResume restarts capture.
     */
    @Override
    public void onPause() {
        super.onPause();

        if(recording){
            pauseRecording();
            recording = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(recording){
            resumeRecording();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


    }
}
