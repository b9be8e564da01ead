/*
 * Drives microphone recording on top of the video editor and handles the result of a camera
 * recording. startRecording prepares an AAC recorder and, 10 ms later, puts the shared video
 * player into recording mode and starts it. A later toggle stops it and turns the file into a
 * music widget registered with PageManager. onRecordFinished places the recorded clip at index 1
 * of the host's file list, then either moves it and hands it to the template manager or starts
 * editing it. It also sizes the restrict bars to a 16:9 area and forwards flash and camera
 * questions to the host fragment and to the static CreatorMediaFragment.videoPlayer and
 * CreatorActivity.cameraController.
 */
package com.welderex.ui;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welderex.CreatorActivity;
import com.welderex.creator.PageManager;
import com.welderex.element2.MusicWidget;
import com.welderex.search_tabs.NonSwipableViewPager;
import com.welderex.player.AndroidPlayer;
import com.welderex.player.PlayerOverlays;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import app.profile.model.FormSetDto;
import app.profile.model.SoundInfo;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class VideoRecorderController
{
    /**
     * Nearly every method forwards to this fragment; only isHostAttached checks it for null.
     */
    CreatorMediaFragment host;
    /**
     * Set only inside the delayed start task and cleared by stopRecorder. toggleRecording, onTouch
     * and isBusy read it to choose between starting and stopping.
     */
    boolean recording = false;
    CameraRecordFragment recorderListener;

    private PlayerOverlays overlay;
    private NonSwipableViewPager viewPager;
    private RelativeLayout controlsLayout;
    /**
     * Non-null from startRecording until stopRecorder runs or prepare fails.
     */
    MediaRecorder recorder;
    /**
     * Set by prepareRecorder and read when recording stops, as the sound's URL and the music
     * widget's source.
     */
    String outputPath = null;
    ProgressDialog progressDialog;
    /**
     * Set by onRecordSizesChanged and passed to startEditing as height, then width.
     */
    public int videoHeight = 0;
    public int videoWidth = 0;
    private boolean locked;
    RelativeLayout bottomRestrictBar;
    RelativeLayout topRestrictBar;

    public VideoRecorderController(CreatorMediaFragment host){
        this.host = host;
    }

    /**
     * Setter order follows MediaRecorder's state machine: audio source, output format, output file
     * and encoder, then prepare. Each recording targets a file named Record.aac under Assets.
     * false tells startRecording to release the recorder.
     */
    private boolean prepareRecorder(MediaRecorder recorder) {

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);

        File audioFile = WelderexHelper.createImageFile("Record.aac","Assets",host.getActivity().getApplicationContext());
        outputPath = audioFile.getAbsolutePath();
        recorder.setOutputFile(outputPath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            recorder.prepare();
            return true;
        } catch (IOException e) {
            AppLog.debug(VideoRecorderController.class.getName(), "prepare() failed");
            return false;
        }
    }
    /**
     * Found once in host.rootView and then cached, so the host's view must be inflated before the
     * first call.
     */
    private RelativeLayout getBottomRestrictBar(){
        if (bottomRestrictBar==null){
            bottomRestrictBar=(RelativeLayout)host.rootView.findViewById(R.id.bottom_restrict_bar_video);
        }

        return bottomRestrictBar;
    }
    private RelativeLayout getTopRestrictBar(){
        if (topRestrictBar==null){
            topRestrictBar=(RelativeLayout)host.rootView.findViewById(R.id.top_restrict_bar_video);
        }

        return topRestrictBar;
    }



    /**
     * new Handler() binds to the calling thread's looper. The player switch, recorder.start and
     * the recording flag all happen 10 ms later in that task, so recording stays false until then.
     */
    private void startRecording(){
        recorder = new MediaRecorder();
        if(prepareRecorder(recorder)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    CreatorMediaFragment.videoPlayer.setRecordingMode(true);
                    CreatorActivity.cameraController.getCameraManager().setSelectedView(null);

                    CreatorMediaFragment.videoPlayer.setControlsLocked(true);
                    CreatorMediaFragment.videoPlayer.prepareForRecording();
                    recorder.start();
                    recording = true;
                    AppUtils.showLongToast("record start", CreatorActivity.cameraController.loadEvents());
                    host.setAudioRecordVisible(true);
                }
            }, 10);
        } else {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Example: fileList [a] becomes [a, a]. Later steps always work on index 1. A failure here,
     * such as an empty list, is only logged.
     */
    public void onRecordFinished(){
        int h = videoHeight;
        int w = videoWidth;
        try{

            String vid1Path =  host.fileList.get(0);
            host.fileList.add(1,vid1Path);
        }
        catch(Throwable e){

            AppLog.debugWithThrowable("test", "vk run exception.", e);
        }
        if(progressDialog != null)
            progressDialog.dismiss();
        // Swiping is unlocked again, so attach must have supplied the pager before this runs.
        getViewPager().setSwipeLocked(false);

        CreatorActivity.cameraController.hideBanner();

        if(host.isEventAppliedMode())
        {
            String vid1Path =  host.fileList.get(1);
            // Example: "/sdcard/app/v.mp4" splits into ["", "sdcard", "app", "v.mp4"]; joining all
            // but the last element gives "/sdcard/app".
            String[] dires = vid1Path.split(File.separator);
            String newDir = "";
            // rebuild the parent directory of the recorded file
            for (int i=0;i<dires.length-1;i++){
                if (i==0){
                    newDir = dires[i];
                }
                else {
                    newDir = newDir + File.separator + dires[i];
                }
            }
            // The new name comes from a random id seeded with the current time and the user
            // prefix. After the move, index 1 is replaced with the new path, which the template
            // manager receives and marks as ready.
            newDir = newDir + File.separator + WelderexHelper.buildVideoFileName(WelderexHelper.generateRandomId(new Date().getTime()+"_"+ AppUtils.userPrefix));
            WelderexHelper.moveFile(vid1Path,newDir);
            host.fileList.remove(1);
            host.fileList.add(1,newDir);
            CreatorActivity.cameraController.loadEvents().getTemplateManager().setMediaPath(host.fileList.get(1));
            CreatorActivity.cameraController.loadEvents().getTemplateManager().setMediaReady(true);



        }
        else {
            host.startEditing(host.fileList.get(1), h, w);
        }
    }

    public void setFlashIcon(Resources res, boolean flashOn){
        host.setFlashIcon(res,flashOn);
    }

    /**
     * Recording is requested by raising the camera manager's capture flag, not started here.
     */
    public void onRecordButtonClick(Button record_button){

        CreatorActivity.cameraController.getCameraManager().setCaptureRequested(true);
    }

    /**
     * Must run before onRecordFinished or removeOverlays, which use the pager and the controls.
     * layoutRestrictBars also needs the host's root view at this point.
     */
    public void attach(RelativeLayout overlayLayout,RelativeLayout controls, NonSwipableViewPager pager){
        this.viewPager = pager;
        this.controlsLayout = controls;
        this.overlay = new PlayerOverlays(controls);
        layoutRestrictBars();
        overlayLayout.bringToFront();
    }

    public void setRecorderListener(CameraRecordFragment recorderListener) {
        this.recorderListener = recorderListener;
    }

    public void setFlashOn(boolean visible){
        host.setFlashOn(visible);
    }


    /**
     * doNotOverride false always starts a new recording. true stops the current recording and
     * converts it. true with nothing recording does nothing. onTouch and handleRecord pass the
     * recording flag, so repeated calls alternate.
     */
    public void toggleRecording(boolean doNotOverride,View view){
        if (!doNotOverride) {
            startRecording();
        }
        else{
            if(recording){
                CreatorActivity creatorActivity = CreatorActivity.cameraController.loadEvents();


                stopRecorder();
                AppUtils.showLongToast("record stop", CreatorActivity.cameraController.loadEvents());
                MusicWidget musicWidget = new MusicWidget(creatorActivity);

                try {
                    String path = outputPath;

                    // The recorded file path becomes the sound's URL, tagged with the "FILE_ID"
                    // and "ELM_" keys.
                    SoundInfo soundInfo = new SoundInfo();
                    soundInfo.setUrl(path);
                    soundInfo.set("FILE_ID", "Record");
                    soundInfo.set("ELM_", "FILE_ID");

                    // The widget is placed at the origin with "sf" and "st" set to 0. It is
                    // registered as a widget, as an item and as page 0, and the first page's form
                    // set gets the sound and is put at the head. An exception skips the remaining
                    // steps and is only printed.
                    musicWidget.savePosition(0.0F, 0.0F);
                    musicWidget.putProperty("sf",0);
                    musicWidget.putProperty("st",0);
                    musicWidget.loadMusic( outputPath, 1, false);
                    musicWidget.getItem().getDisplay().setSoundDTO(soundInfo);

                    host.setDeleteButtonVisible(true);
                    PageManager.addWidget(0, musicWidget);
                    PageManager.addItem(musicWidget.getItem());
                    PageManager.addPage(0, musicWidget,false);
                    host.setAudioRecordVisible(false);
                    FormSetDto formSetDto = PageManager.getFirstPage().getFormSetDTO();
                    formSetDto.setSoundDTO(soundInfo);
                    PageManager.addToHead(formSetDto);

                } catch (Exception e) {
                    e.printStackTrace();
                }




            }
        }

    }

    /**
     * sizes[0] is stored as height and sizes[1] as width; originalDim reads width first. Example:
     * {1920, 1080} gives "1080x1920".
     */
    public void onRecordSizesChanged(final int[] sizes)
    {
        this.videoHeight = sizes[0];
        this.videoWidth = sizes[1];
        CreatorMediaFragment.originalDim = videoWidth + "x" + videoHeight;
        AppLog.verbose("ogDim", "CreatorCanvasMediaVideo.java - onRecordSizesChanged()" + CreatorMediaFragment.originalDim);
    }

    /**
     * Both paths leave recording false on return: stopping clears it, and starting sets it only in
     * the delayed task.
     */
    public boolean onTouch(View view, com.google.gson.JsonObject event)
    {

        toggleRecording(recording, view);
        return recording;
    }

    public void removeOverlays(){
        if(getControlsLayout() != null)
            controlsLayout.removeAllViews();
    }

    public void setLocked(boolean locked){
        this.locked = locked;
    }

    public void onResume() {
    }

    /**
     * Bars are always hidden when the camera controller's capture-button flag is false, whatever
     * visible says.
     */
    public void updateRestrictBars(boolean visible){
        if (!CreatorActivity.cameraController.getCaptureButton()){
            visible=false;
        }
        if (visible){
            getTopRestrictBar().setVisibility(View.VISIBLE);
            getBottomRestrictBar().setVisibility(View.VISIBLE);
        }
        else{
            getTopRestrictBar().setVisibility(View.GONE);
            getBottomRestrictBar().setVisibility(View.GONE);
        }

    }
    public CameraRecordFragment getRecorderListener() {
        return recorderListener;
    }

    public PlayerOverlays getOverlay() {
        return overlay;
    }

    public NonSwipableViewPager getViewPager() {
        return viewPager;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public RelativeLayout getControlsLayout() {
        return controlsLayout;
    }

    public boolean isFrontCamera(){
        return host.isFrontCamera();
    }


    public boolean isFlashOn(){
        return host.isFlashOn();
    }

    public boolean isLocked() {
        return locked;

    }

    /**
     * Camera recording state comes from the listener; without one this reports false.
     * isCameraPaused works the same way.
     */
    public boolean isCameraRecording(){
        if(recorderListener != null)
            return recorderListener.isRecording();

        return false;
    }

    public boolean isCameraPaused(){
        if(recorderListener != null)
            return recorderListener.isPaused();

        return false;
    }

    public boolean isHostAttached()
    {
        return host != null && host.isVideoEditing();
    }

    /**
     * PageManager.reset clears the static page state that the music widgets were added to, not
     * just this controller's overlays.
     */
    public void release() {
        removeOverlays();

        if(overlay != null)
            overlay.clearAll();


        PageManager.reset();
    }

    public void toggleFlash() {
        host.toggleFlash();
    }

    /**
     * Integer math multiplies before dividing, so the 16:9 height stays whole. Example:
     * dimensions[1]=2400 and dimensions[3]=1080 give 1080*16/9=1920 and (2400-1920)/2=240 px per
     * bar.
     */
    public void layoutRestrictBars(){
        RelativeLayout topBar=getTopRestrictBar();
        RelativeLayout bottomBar=getBottomRestrictBar();
        int [] dimensions=CreatorActivity.cameraController.getScreenDimensions();
        // bars cover the space outside a 16:9 area
        int restrictHeight=((dimensions[1]-(dimensions[3]*16/9))/2);
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)topBar.getLayoutParams();
        params.height=restrictHeight;
        topBar.setLayoutParams(params);
        params=(RelativeLayout.LayoutParams)bottomBar.getLayoutParams();
        params.height=restrictHeight;
        bottomBar.setLayoutParams(params);

    }

    /**
     * Acts only after a start has taken effect. The finally block releases the recorder and clears
     * the state even when stop() throws, as MediaRecorder does when little or no audio was
     * captured; the exception still propagates.
     */
    public void stopRecorder() {
        if (recorder!=null &&  recording) {
            try {
                recorder.stop();
            } finally {
                recorder.release();
                recorder = null;
                recording = false;
            }
        }
    }

    public void resetHost() {
        host.pausePreview(false);
    }

    /**
     * Changed only through their setters; isAttached and isRecordingOrPlaying read them.
     */
    private boolean attached = false;
    private boolean recordingMode = false;
    private boolean playbackActive = false;

    public boolean isAttached() {
        return attached;
    }

    public void setAttached(boolean value) {
        attached = value;
    }

    public void setTool(CameraRecordFragment tool) {
        setRecorderListener(tool);
    }

    /** The layer the video's elements are placed on. */
    public RelativeLayout getElementLayout() {
        return getControlsLayout();
    }

    /** The player of the recorded or picked video; null before one is loaded. */
    public AndroidPlayer getPlayer() {
        return CreatorMediaFragment.videoPlayer;
    }

    /** The editor's playback: its player and the position played. */
    public VideoRecorderController getPlayback() {
        // Copies the static player into the public field player. getPosition reads that field and
        // returns 0 until this has run with a loaded player.
        player = CreatorMediaFragment.videoPlayer;
        return this;
    }

    public AndroidPlayer player;

    public int getPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    /** A widget's record button: starts the microphone recording, or stops it when running. */
    public void handleRecord(View view, com.google.gson.JsonObject widget) {
        // Like onTouch, this alternates between starting and stopping the microphone recording.
        toggleRecording(recording, view);
    }

    /** Busy while the microphone records or the camera records a segment. */
    public boolean isBusy() {
        return recording || isCameraRecording();
    }

    /** Whether touches on elements are left to the recorder (while recording or playing). */
    public boolean isRecordingOrPlaying() {
        return recordingMode || playbackActive;
    }

    public void setRecordingMode(boolean value) {
        recordingMode = value;
    }

    public void setPlaybackState(boolean playing, View source) {
        playbackActive = playing;
    }

    /** Elements are laid out on the camera's layer unless a video is being edited. */
    public boolean usesCameraLayout() {
        return !host.isVideoEditing();
    }

    /**
     * Stops any running recording before dismissing the progress dialog, if one exists.
     */
    public void closeRecorder() {
        stopRecorder();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
