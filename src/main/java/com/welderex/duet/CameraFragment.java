/*
 * Hosts a CameraGLView preview and records it, with audio, to numbered MP4 segment files. Setters
 * store capture settings that startCapture reads later. Each start builds a SegmentRecorder in the
 * static outputDir, ties a VideoEncoder and an AudioEncoder to it, and returns the segment path,
 * and stopCapture ends it. trackListener hands the video encoder to the GL view once it is
 * prepared and clears it when it stops. The camera view exists only after onCreateView, so methods
 * that touch it need that call first, and onPause ends any running segment.
 */
package com.welderex.duet;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welderex.media.encoder.AudioEncoder;
import com.welderex.media.encoder.MediaTrack;
import com.welderex.media.encoder.SegmentRecorder;
import com.welderex.media.encoder.VideoEncoder;
import com.welderex.camera.CameraRendererListener;
import com.welderex.camera.main.CameraGLView;
import com.welderex.camera.main.CameraSupport;
import com.welderex.utils.AppLog;
import com.live.hootout.R;

import java.io.IOException;

public class CameraFragment extends Fragment {

    /**
     * Static, so one directory is shared by every instance; it must be set before startCapture,
     * which passes it to each SegmentRecorder.
     */
    public static  String outputDir;
    private CameraGLView cameraView;
    private CameraRendererListener renderCallbacks;
    private SegmentRecorder recorder;
    /**
     * Incremented before each recorder is built, so the first segment gets index 1 and every later
     * start in this instance gets a new one.
     */
    private int segmentIndex=0;
    private int[] encoderSize; //samplerate and bitrate

    private boolean fullScreen=false;
    public int mobileWidth=0;
    public int mobileHeight=0;

    private int frameRate=30;
    public static void setOutputDir(String dir){
        outputDir=dir;
    }

    int[] videoSize=null;

    int[]recordSizes=null;
    /**
     * Both flags are changed only by trackListener callbacks; they start with video idle and audio
     * not idle.
     */
    private boolean videoEncoderIdle=true;;
    private boolean audioEncoderIdle=false;
    /**
     * Callbacks from the encoders created in startCapture; a VideoEncoder is told apart by its
     * type and any other track is treated as audio.
     */
    private final MediaTrack.Listener trackListener = new MediaTrack.Listener() {
        @Override
        public void onStateChanged(int status) {}

        @Override
        public void onStopped(MediaTrack track) {
            if (track instanceof VideoEncoder) {
                // Clears the encoder reference the view was given in onPrepared.
                cameraView.setVideoEncoder(null);
                videoEncoderIdle = true;
            }else{
                audioEncoderIdle=true;
            }
            if(audioEncoderIdle&&videoEncoderIdle){
            }
        }

        @Override
        public void onPrepared(MediaTrack track) {
            if (track instanceof VideoEncoder) {
                // The view receives the encoder only once it is prepared, not when startCapture
                // constructs it.
                cameraView.setVideoEncoder((VideoEncoder)track);
                videoEncoderIdle = false;
            }else{
                audioEncoderIdle=false;
            }
        }

    };


    public void setFrameRate(int r){
        frameRate=r;
    }



    public CameraFragment(){}

    public void setRendererListener(CameraRendererListener callbacks){
        renderCallbacks=callbacks;
    }

    public void setFullScreen(boolean full){
        fullScreen=full;
    }

    public void setEncoderSize(int[]s){
        encoderSize=s;
    }

    /**
     * Needs onCreateView to have run, since cameraView is null before that.
     */
    public void setPaused(boolean paused){
        cameraView.onPauseCamera(paused);
    }

    public void setVideoSize(int[]size){
        videoSize=size;
    }

    /**
     * True from the point startCapture builds a recorder until stopCapture clears it.
     */
    public boolean isRecording(){
        return (recorder!=null);
    }



    /**
     * Returns the new segment's path, or null when no video size was set or an IOException was
     * thrown; the path is read before prepare() and startRecording().
     */
    public String startCapture(){
        String path=null;

        try {
            if(videoSize!=null) {
                segmentIndex++;
                recorder= new SegmentRecorder(cameraView.getContext(),outputDir,"rc_seg", ".mp4",segmentIndex);
                // encoders are tied to the recorder through their constructors
                new VideoEncoder(recorder,trackListener,videoSize[0],videoSize[1],frameRate,VideoEncoder.DEFAULT_MODE);

                // Without encoderSize the two-argument AudioEncoder constructor is used.
                if(encoderSize==null){
                     new AudioEncoder(recorder,trackListener);
                }else{

                    new AudioEncoder(recorder,trackListener,encoderSize[0],encoderSize[1]);

                }

                path=recorder.getOutputPath();
                recorder.prepare();
                recorder.startRecording();

            }
        }catch(IOException e){
            AppLog.debugWithThrowable("CameraFragment","startCapture:",e);
        }
        return path;
    }

    /**
     * Does nothing when no recorder is held; clearing the field makes isRecording false and lets
     * the next startCapture build a fresh recorder.
     */
    public void stopCapture(){
        if(recorder!=null){
            recorder.stopRecording();
            recorder=null;
        }
    }

    /**
     * Returns the id of the first back-facing camera, or "-1" when none is found or the camera
     * service throws. Without Camera2 support the old Camera API is searched and the id is the
     * index as text, e.g. "0"; otherwise the Camera2 id list is used.
     */
    private String findBackCameraId(){
        String cid="-1";
        if (!CameraSupport.checkCamera2Support(cameraView.getContext())) {
            int numCameras= Camera.getNumberOfCameras();
            for(int i=0;i<numCameras;i++){
                Camera.CameraInfo cinfo=new Camera.CameraInfo();
                Camera.getCameraInfo(i,cinfo);
                if(cinfo.facing== Camera.CameraInfo.CAMERA_FACING_BACK){
                    return ""+i;
                }
            }
            return cid;
        }else{
            CameraManager manager=(CameraManager)cameraView.getContext().getSystemService(Context.CAMERA_SERVICE);
            try{
                String[]cids=manager.getCameraIdList();
                for(String id:cids){
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if(facing==CameraCharacteristics.LENS_FACING_BACK){
                       return id;
                    }
                }
                return cid;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }
        return cid;
    }

    /**
     * Same search as findBackCameraId, for the first front-facing camera.
     */
    private String findFrontCameraId(){
        String cid="-1";
        if (!CameraSupport.checkCamera2Support(cameraView.getContext())) {
            int numCameras= Camera.getNumberOfCameras();
            for(int i=0;i<numCameras;i++){
                Camera.CameraInfo cinfo=new Camera.CameraInfo();
                Camera.getCameraInfo(i,cinfo);
                if(cinfo.facing== Camera.CameraInfo.CAMERA_FACING_FRONT){
                    return ""+i;
                }
            }
            return cid;
        }else{
            CameraManager manager=(CameraManager)cameraView.getContext().getSystemService(Context.CAMERA_SERVICE);
            try{
                String[]cids=manager.getCameraIdList();
                for(String id:cids){
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if(facing==CameraCharacteristics.LENS_FACING_FRONT){
                        return id;
                    }
                }
                return cid;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

        }
        return cid;
    }

    /**
     * The view starts on the front camera, so the first switch goes to the back one and later
     * calls alternate.
     */
    private boolean backCameraNext=true;

    public void switchCamera() {
        if (cameraView == null)
            return;
        // The camera is paused before its id changes and restarted once the new id is set.
        cameraView.onPauseCamera(true);
        if(backCameraNext){
            String cid=findBackCameraId();
            try{
                cameraView.setCameraIdAndMark(cid);
            }catch(Exception e){
                e.printStackTrace();
            }

            // The flag flips even when setting the id throws, so the next call still picks the
            // other side.
            backCameraNext=false;
        }else{
            String cid=findFrontCameraId();
            try{
                cameraView.setCameraIdAndMark(cid);

            }catch(Exception e){}

            backCameraNext=true;
        }
        cameraView.restartCameraIfNeeded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null){
            // Both stay 0 when no arguments were given.
            mobileWidth=getArguments().getInt("MOBILE_WIDTH");
            mobileHeight=getArguments().getInt("MOBILE_HEIGHT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root=inflater.inflate(R.layout.camera_fragment,container,false);
        cameraView=(CameraGLView)root.findViewById(R.id.cameraView);
        cameraView.setCameraId(findFrontCameraId());
        cameraView.setFullScreen(fullScreen);
        // When rotation is a multiple of 180 the display matrix takes width and height as given;
        // otherwise they are swapped, e.g. 1080 by 2280 becomes 2280 by 1080.
        if(cameraView.rotation%180==0){
            cameraView.setDisplayMatrixWidth(mobileWidth);
            cameraView.setDisplayMatrixHeight(mobileHeight);
            cameraView.setPhoneHeight(new int[]{0,mobileHeight});
        }else{
            cameraView.setDisplayMatrixWidth(mobileHeight);
            cameraView.setDisplayMatrixHeight(mobileWidth);
            cameraView.setWholeScreenHeight(mobileWidth);
            cameraView.setPhoneHeight(new int[]{0,mobileWidth});
        }
        // Unlike the display matrix, the record size always gets height first, whatever the
        // rotation.
        cameraView.setRecordSize(mobileHeight,mobileWidth);
        cameraView.setRecordSizes(recordSizes);
        // The listener is passed on only if setRendererListener was called before the view was
        // created.
        if(renderCallbacks!=null) {
            cameraView.setGlSurfaceMethodHandler(renderCallbacks);
        }
        return root;
    }

    @Override
    public void onPause() {
        // Capture is ended first, so a paused fragment holds no active recorder.
        stopCapture();
        cameraView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.onResume();
    }


}
