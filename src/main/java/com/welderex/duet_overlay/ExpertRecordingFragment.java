/*
 * Shows a full-screen CameraFragment and records a session as a list of segment files.
 * onCreateView measures the screen, including the navigation bar, and startCameraFragment sizes
 * the holder layout, picks a CamcorderProfile and passes video size, frame rate and halved audio
 * settings to the camera fragment. setRecording(true) starts a new segment and keeps its path, and
 * setRecording(false) stops it; while recording, onPause stops the segment and onResume starts
 * another unless setSuspended(true) was called. The static session name doubles as the camera
 * fragment's output directory.
 */
package com.welderex.duet_overlay;

import android.app.Fragment;
import android.content.res.Resources;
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
import com.welderex.utils.AppUtils;
import com.welderex.utils.AppHelper;
import com.live.hootout.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ExpertRecordingFragment extends Fragment {


    /**
     * Set by chooseProfile; its audio values feed the encoder size in startCameraFragment.
     */
    private CamcorderProfile profile=null;
    private View rootView=null;
    private int screenWidth=0;
    private int screenHeight=0;
    private int videoWidth=0;
    private int videoHeight=0;
    private CameraFragment cameraFragment;
    /**
     * Replaced with a new list on each startCameraFragment, so paths from an earlier view are
     * dropped when the view is created again.
     */
    private ArrayList<String>segmentPaths=null;
    public static String sessionName;

    final WeakReference<ExpertRecordingFragment>  selfRef=new WeakReference<ExpertRecordingFragment>(this);
    private boolean recording;

    /**
     * Index 0 holds half the picture width and index 1 half the height, as text.
     */
    private String []sizeStrings=new String[2];
    private CameraRendererListener cameraCallbacks=new CameraRendererListener() {
        @Override
        public void onResultReceived(Object result) {

        }

        @Override
        public void onOutputSizeSelected(Camera.Size previewSize, Camera.Size pictureSize, Camera.Size videoSize) {
            // Example: a 1920 by 1080 picture gives "960.0" and "540.0", since the division is
            // done in double.
            sizeStrings[1]= ""+(pictureSize.height/2.0);
            sizeStrings[0]= ""+(pictureSize.width/2.0);
        }

        @Override
        public void setRotation(int rotation) {

        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        }

        @Override
        public void onDrawFrame(GL10 gl) {

        }

        // Same halving for the android.util.Size overload.
        @Override
        public void onOutputSizeSelected(Size size, Size outputPicSize, Size outputVidSize) {
            sizeStrings[1]= ""+(outputPicSize.getHeight()/2.0);
            sizeStrings[0]= ""+(outputPicSize.getWidth()/2.0);
        }

        @Override
        public void setDisplayOrientation(int orientation) {

        }

        @Override
        public void onPreviewFrameAvailable() {

        }

        @Override
        public void onTexturesCreated(int[] texIds) {

        }

        @Override
        public void onZoomIndexChanged(int zoomIndex) {

        }
    };
    private boolean suspended=false;


    /**
     * Picks the highest of 2160p, 1080p, 720p or 480p that the value reaches, else QUALITY_HIGH;
     * e.g. 1080 gives QUALITY_1080P and 600 gives QUALITY_480P. If the chosen level throws or
     * yields null, QUALITY_HIGH is used instead.
     */
    private void chooseProfile(int mobileHeight){
        try {
            if (mobileHeight >= 2160) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
            } else if (mobileHeight >= 1080) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
            } else if (mobileHeight >= 720) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
            } else if (mobileHeight >= 480) {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
            } else {
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            }
        }catch(Exception e){
            profile=CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

        }
        if(profile==null){
            profile=CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }
    }


    public ExpertRecordingFragment(){}

    /**
     * Receives screen width and height; the bundle stores width under MOBILE_HEIGHT and height
     * under MOBILE_WIDTH, which CameraFragment reads back in onCreate.
     */
    private void startCameraFragment(int width, int height,boolean selected) {
        sessionName= AppHelper.createRandomTempName(selfRef.get().getActivity());
        segmentPaths=new ArrayList<String>();
        AppHelper.createVideoFile(selfRef.get().getActivity(),"TEMP/"+sessionName,"final"+".mp4").getAbsolutePath();

        Bundle args = new Bundle();
        args.putInt("MOBILE_HEIGHT", width);
        args.putInt("MOBILE_WIDTH", height);
        cameraFragment = new CameraFragment();
        cameraFragment.setFullScreen(true);
        // Static setter, so the session name becomes the output directory for every
        // CameraFragment.
        CameraFragment.setOutputDir(sessionName);
        cameraFragment.setArguments(args);
        cameraFragment.setRendererListener(cameraCallbacks);
        RelativeLayout ll = (RelativeLayout) rootView.findViewById(R.id.expert_camera_holder);
        // Called with the width, and before the selected block below, which reads profile.
        chooseProfile(width);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ll.getLayoutParams();
        params.width=width;
        params.height=height;
        ll.setLayoutParams(params);
        // The setters below only affect startCapture, so calling them after the commit is enough.
        getFragmentManager().beginTransaction().add(R.id.expert_camera, cameraFragment).commit();
        if(selected){
            // Example: screenWidthPx 1080 and columnCount 3 give 360; a height sum of 2277 gives
            // 759, which the step below rounds down to 758.
            videoWidth=AppUtils.screenWidthPx/AppUtils.columnCount;
            videoHeight=(AppUtils.navigationBarHeightPx+AppUtils.screenHeightPx)/AppUtils.columnCount;
            // the encoder needs even dimensions
            if(videoWidth%2!=0){
                videoWidth--;
            }
            if(videoHeight%2!=0){
                videoHeight--;
            }
            // The frame rate is taken from AppUtils.maxWordCount.
            cameraFragment.setFrameRate(AppUtils.maxWordCount);
            cameraFragment.setVideoSize(new int[]{videoWidth, videoHeight});
            // Half the profile's audio values, e.g. a 48000 Hz sample rate becomes 24000.
            cameraFragment.setEncoderSize(new int[]{profile.audioSampleRate /2, profile.audioBitRate/2});
        }

    }


    public static String getSessionName(){
        return sessionName;
    }

    /**
     * A path is kept only when startCapture returned one, so failed starts add nothing to the
     * list.
     */
    private void saveSegment(){
        if(cameraFragment!=null) {
            String vpath = cameraFragment.startCapture();
            if (vpath != null) {
                segmentPaths.add(vpath);
            }
        }
    }

    public void setRecording(boolean rec){
        if(rec){
            // Starting clears suspension so onResume will restart capture after a later pause.
            setSuspended(false);
            saveSegment();
        }
        if(!rec){
            stopSegment();
        }
        recording=rec;
    }

    /**
     * Returns the live array, which later size callbacks overwrite.
     */
    public String[] getRecordSizes(){
        return sizeStrings;
    }


    public ArrayList<String>getSegmentPaths(){
        return segmentPaths;
    }

    public void setSuspended(boolean suspended){
        this.suspended=suspended;
    }

    public void pausePreview(){
        if(cameraFragment!=null){
            cameraFragment.setPaused(true);
        }
    }

    public void stopSegment(){
        if(cameraFragment!=null) {
            cameraFragment.stopCapture();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The height adds the first value from getNavigationBarSize to the display height.
        int softKeys=AppHelper.getNavigationBarSize(getActivity())[0];
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        screenWidth=metrics.widthPixels;
        screenHeight=metrics.heightPixels+softKeys;
        rootView=inflater.inflate(R.layout.fragment_expert_recording,container,false);
        startCameraFragment(screenWidth,screenHeight,true);
        return rootView;
    }


    @Override
    public void onPause() {
        super.onPause();
        // CameraFragment.onPause also stops its own capture; this stop is issued only while
        // recording.
        if(recording) {
            stopSegment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume while recording adds a new segment, unless recording was suspended.
        if(recording&&!suspended){
            saveSegment();
        }
    }

}
