/*
 * Hosts the camera preview and recording for the profile video screen. onCreateView measures the
 * screen and calls startCamera. startCamera adds a CameraFragment sized to the screen, picks a
 * CamcorderProfile and passes its frame size on. startRecording and stopRecording forward to that
 * CameraFragment and keep a recording flag and a list of capture paths. A pause stops recording
 * and the next resume starts a new capture, so the list can hold several paths, and the activity
 * saves the last one.
 */
package com.welderex;

import android.app.Fragment;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welderex.camera.CameraRendererListener;
import com.welderex.duet.CameraFragment;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

@SuppressWarnings("deprecation")
public class ProfileVideoRecordingFragment extends Fragment {

    /**
     * Set while a capture is running; toggled by startRecording and stopRecording.
     */
    private boolean recording = false;
    /**
     * Marks that onPause interrupted a capture, so onResume starts a new one.
     */
    private boolean resumeRecording = false;
    private View rootView = null;
    private CamcorderProfile camcorderProfile = null;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private int videoHeight = 0;
    private int videoWidth = 0;
    private CameraFragment cameraFragment;
    /**
     * Capture paths in the order they were started; each startCamera call replaces it with an
     * empty list.
     */
    private ArrayList<String> recordedFiles = null;
    /**
     * Static, so the current temp folder name is shared beyond this instance; it is also passed to
     * CameraFragment as its output directory.
     */
    public static String videoFolderName;
    /**
     * Last rotation reported by the CameraFragment through the listener.
     */
    private int orientation;

    /**
     * Weak self-reference used to reach the host activity in startCamera.
     */
    final WeakReference<ProfileVideoRecordingFragment> fragmentRef = new WeakReference<ProfileVideoRecordingFragment>(this);


    /**
     * Picks the highest fixed quality that the given size reaches. For example, 1080 or more gives
     * 1080P, 900 gives 720P, and anything below 480 gives QUALITY_HIGH. If the lookup throws or
     * yields null, QUALITY_HIGH is used.
     */
    private void chooseCamcorderProfile(int screenHeight) {

        try {
            this.camcorderProfile = screenHeight >= 2160 ? CamcorderProfile.get(CamcorderProfile.QUALITY_2160P) :
                    screenHeight >= 1080 ? CamcorderProfile.get(CamcorderProfile.QUALITY_1080P) :
                            screenHeight >= 720 ? CamcorderProfile.get(CamcorderProfile.QUALITY_720P) :
                                    screenHeight >= 480 ? CamcorderProfile.get(CamcorderProfile.QUALITY_480P) :
                                            CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        } catch (Exception exception) {
            this.camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }
        if (this.camcorderProfile == null) {
            this.camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }
    }

    /**
     * Sets up a new recording session: a fresh random temp folder, an empty path list and a new
     * CameraFragment whose output goes to that folder. The camera frame is resized to width by
     * height before the fragment is added. When getResolution is true, the profile's frame size
     * and a rate of 30 fps are passed to the CameraFragment. rootView must already be inflated,
     * since both holders are looked up in it.
     */
    private void startCamera(int width, int height, boolean getResolution) {

        videoFolderName = WelderexHelper.createRandomTempName(fragmentRef.get().getActivity());
        recordedFiles = new ArrayList<>();
        // Creates final.mp4 under TEMP/<folder> through WelderexHelper.
        WelderexHelper.createVideoFile(fragmentRef.get().getActivity(), "TEMP/" + videoFolderName, "final.mp4").getAbsolutePath();

        Bundle bundle = new Bundle();
        bundle.putInt("MOBILE_HEIGHT", width);
        bundle.putInt("MOBILE_WIDTH", height);

        cameraFragment = new CameraFragment();
        CameraFragment.setOutputDir(videoFolderName);
        cameraFragment.setArguments(bundle);
        cameraFragment.setRendererListener(recorderListener);


        RelativeLayout cameraHolder = (RelativeLayout) rootView.findViewById(R.id.profile_video_camera_holder);

        // Now getting Video Profile
        chooseCamcorderProfile(width);


        FrameLayout frameLayout = (FrameLayout) rootView.findViewById(R.id.profile_video_camera);
        RelativeLayout.LayoutParams cameraParams = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
        cameraParams.width = width;
        cameraParams.height = height;
        frameLayout.setLayoutParams(cameraParams);

        // commit is asynchronous, so the setters below run on the CameraFragment before its
        // transaction is carried out.
        getFragmentManager().beginTransaction().add(R.id.profile_video_camera, cameraFragment).commit();


        if (getResolution) {
            videoHeight = camcorderProfile.videoFrameHeight;
            videoWidth = camcorderProfile.videoFrameWidth;


            cameraFragment.setFrameRate(30);
            cameraFragment.setVideoSize(new int[]{videoHeight, videoWidth});
            cameraFragment.setEncoderSize(new int[]{camcorderProfile.audioSampleRate / 2, camcorderProfile.audioBitRate / 2});


        }
    }



    /**
     * Recorder listener
     **/
    private CameraRendererListener recorderListener = new CameraRendererListener() {
        @Override
        public void onTexturesCreated(int[] textureHandles) {


        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {


        }

        @Override
        public void onDrawFrame(GL10 gl10) {

        }

        @Override
        public void onResultReceived(Object imageFile) {

        }

        @Override
        public void onPreviewFrameAvailable() {

        }

        @Override
        public void onZoomIndexChanged(int zoomIndex) {

        }

        @Override
        public void setRotation(int rotation) {
            orientation = rotation;

        }

        @Override
        public void setDisplayOrientation(int rotation) {

        }

        @Override
        public void onOutputSizeSelected(Camera.Size previewSize, Camera.Size pictureSize, Camera.Size videoSize) {

        }

        @Override
        public void onOutputSizeSelected(Size previewSize, Size pictureSize, Size videoSize) {

        }


    };

    public ArrayList<String> getRecordedFiles() {
        return recordedFiles;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Starts a capture and records the returned path if it is not null; the flag becomes true even
     * when no path comes back. Does nothing before startCamera has created the CameraFragment.
     */
    public void startRecording() {
        if (cameraFragment != null) {


            String filePath = cameraFragment.startCapture();
            if (filePath != null) {
                recordedFiles.add(filePath);
            }
            recording = true;
        }
    }

    public void stopRecording() {

        if (cameraFragment != null) {
            cameraFragment.stopCapture();
            recording = false;
        }
    }

    /**
     * Refuses to switch cameras while a capture is running.
     */
    public void switchCamera() {
        if (cameraFragment != null && !isRecording()) {
            cameraFragment.switchCamera();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The first element returned by getNavigationBarSize is added to the screen height below.
        int[] navBarHeight = WelderexHelper.getNavigationBarSize(getActivity());

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels + navBarHeight[0];
        // Inflated before startCamera, which looks up its holders in rootView.
        rootView = inflater.inflate(R.layout.fragment_profile_video_recording, container, false);

        startCamera(screenWidth, screenHeight, true);

        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops an active capture on pause and sets resumeRecording so that onResume starts a new
        // one.
        if (recording) {
            stopRecording();
            resumeRecording = true;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag first, then starts a fresh capture whose path is appended to
        // recordedFiles.
        if (resumeRecording) {
            resumeRecording = false;
            startRecording();
        }
    }


}
