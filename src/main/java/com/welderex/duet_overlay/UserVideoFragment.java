/*
 * Plays the video named by the host intent's SOURCEFILEPATH extra into a TextureView and shows a
 * seconds counter. onCreateView creates the MediaPlayer and a metadata retriever; the player gets
 * its file and surface only when the texture becomes available, where it is prepared, fitted to
 * the screen with VideoLayoutUtils and parked on an early frame. startPlaybackTimer plays from the
 * start and updates the counter every second. setEditing pauses playback and records the position,
 * onResume repositions the player from the editing, completed and pausedByUser flags, and
 * completion is reported to a ScreenOverlayActivity host through PlaybackListener.
 */
package com.welderex.duet_overlay;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderex.utils.AppHelper;
import com.welderex.videotrimmer.utils.DelayedTaskRunner;
import com.live.hootout.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UserVideoFragment extends Fragment {

    private MediaMetadataRetriever metadataRetriever;
    private View rootView;
    private TextView timeDisplay;
    private MediaPlayer player;
    private long duration=0;

    /**
     * One entry, in milliseconds, for each switch into editing while the video was playing, in the
     * order they happened.
     */
    ArrayList<Long>pausePositions=new ArrayList<Long>();

    public ArrayList<Long>getPausePositions(){
        return pausePositions;

    }
    private boolean playerPrepared;

    private String sourcePath=null;
    private CompletionListener completionListener=null;
    private String durationText=null;
    private PlaybackListener playbackListener;
    public interface PlaybackListener{
        void onPlaybackFinished(boolean finished);
    }
    private TextureView textureView;
    private Surface videoSurface;
    /**
     * Last position in ms saved by setEditing or onPause; onResume seeks back to it.
     */
    private long pausePosition;

    /**
     * Set by pausePlayback and cleared by startPlaybackTimer; when set, onResume parks the player
     * near the end instead of at pausePosition.
     */
    private boolean pausedByUser =false;
    private boolean completed=false;
    private int[] viewSize = new int[2];
    private boolean editing;



    private class CompletionListener implements MediaPlayer.OnCompletionListener{
        @Override
        public void onCompletion(MediaPlayer player) {
            // completed is set only when a listener exists, so without one onResume still treats
            // the video as unfinished.
            if(playbackListener!=null){
                completed=true;
                playbackListener.onPlaybackFinished(true);
            }
        }
    }

    /**
     * Returning false makes MediaPlayer go on to call its OnCompletionListener, so after an error
     * the completion listener, once set, also runs.
     */
    private class ErrorListener implements MediaPlayer.OnErrorListener{

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return false;
        }
    }

    /**
     * Any start still pending under the key is cancelled before a new one is posted 500 ms ahead.
     */
    private void startDelayedPlayback(){
        DelayedTaskRunner.cancel("UVFPLAY");
        DelayedTaskRunner.postDelayed("UVFPLAY", new Runnable() {
            @Override
            public void run() {
                player.start();
            }
        },500);
    }

    public void setEditing(boolean editing){

        // Entering editing while playing pauses and appends the position, e.g. 12345 ms, to
        // pausePositions.
        if(editing && player!=null && player.isPlaying()) {
            player.pause();
            pausePosition = player.getCurrentPosition();
            pausePositions.add(pausePosition);
        }
        if(editing){
            RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)timeDisplay.getLayoutParams();
            // RelativeLayout.TRUE turns centering on and 0 removes the rule. The editing view shows a centred 96sp
            // timer, and the normal view a 24sp one.
            params.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
            timeDisplay.setLayoutParams(params);
            timeDisplay.setTextSize(96);
        }
        // Leaving editing resumes a stopped player through the 500 ms delayed start rather than at
        // once.
        if(!editing && player!=null && !player.isPlaying()){
            startDelayedPlayback();
        }
        if (!editing) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timeDisplay.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            timeDisplay.setLayoutParams(params);
            timeDisplay.setTextSize(24);
        }
        this.editing=editing;
    }

    public TextView getTimeDisplay(){
        return timeDisplay;
    }

    public void setPausedByUser(boolean pausedByUser){
        this.pausedByUser =pausedByUser;
    }

    /**
     * getFrameAtTime takes microseconds, so this returns a frame close to 1 ms into the file, not
     * at the player's position; null when the retriever throws or finds no frame.
     */
    public Bitmap getCurrentFrame(){
        try {
            return metadataRetriever.getFrameAtTime(1000);
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }catch(RuntimeException e){
            e.printStackTrace();
        }
        return null;
    }


    public UserVideoFragment(){}

    public String getDurationMetadata(){
        return durationText;
    }

    /**
     * METADATA_KEY_DURATION gives the length in milliseconds as text. The player itself is set up
     * later, in SurfaceListener, once the texture exists.
     */
    private void initPlayer(){
        metadataRetriever=new MediaMetadataRetriever();
        metadataRetriever.setDataSource(sourcePath);
        durationText=metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        textureView=(TextureView)rootView.findViewById(R.id.userVideoTextureView);
        textureView.setSurfaceTextureListener(new SurfaceListener());


    }

    private Timer timer=null;
    /**
     * Once set, it keeps later calls from restarting playback and adding another timer.
     */
    boolean playing=false;
    public void startPlaybackTimer() {
        // Requires a player, a ready texture and no earlier start; playback restarts from 0.
        if(player!=null && !player.isPlaying() && textureView.isAvailable()&&!playing) {
            playing=true;
            setPausedByUser(false);
            player.seekTo(0);
            player.start();
            timer=new Timer();
            // Fires every 1000 ms on the Timer's thread, so the label update is posted to the UI
            // thread and skipped when the fragment has no activity.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Activity activity=getActivity();
                    if(activity!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Whole seconds, e.g. position 12345 ms of 60000 gives "12 :
                                    // 60"; failures here, such as a released player, are ignored.
                                    String time=(String.format("%s",(player.getCurrentPosition()/1000)))+" : "+(String.format("%s",(player.getDuration()/1000)));
                                    timeDisplay.setText(time);
                                }catch(Exception e){
                                }

                            }
                        });
                    }
                }
            },0,1000);
        }
    }





    /**
     * Runs the one-time player setup on the first available texture and prepares again on later
     * ones.
     */
    private class SurfaceListener implements TextureView.SurfaceTextureListener {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // This Surface is kept only if it becomes the player's surface; the finally block
            // releases it otherwise.
            Surface uSurface=new Surface(surface);
            try{
                int softKeys=AppHelper.getNavigationBarSize(getActivity())[0];
                Resources resources = getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                int screenWidth=metrics.widthPixels;
                int screenHeight=metrics.heightPixels+softKeys;
                boolean firstSetup=!playerPrepared;
                if(!playerPrepared){
                    viewSize[0] = width;
                    viewSize[1] = height;
                    File sourceFile=new File(sourcePath);
                    // A missing file leaves the player without data, so the prepare() below throws
                    // and the first setup releases the player.
                    if(sourceFile.exists()){
                        player.setDataSource(getActivity().getApplicationContext(), Uri.fromFile(sourceFile));
                        player.setSurface(uSurface);
                        videoSurface=uSurface;
                    }

                    // The fit runs again after prepare(), once the player reports real video
                    // dimensions.
                    VideoLayoutUtils.fitVideoToView(screenWidth,screenHeight,player.getVideoWidth(),player.getVideoHeight(),
                            textureView);
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            // Starting, seeking to 200 ms and pausing leaves the player paused on
                            // that frame; the completion listener and duration are set only once
                            // the file is prepared.
                            player.start();
                            player.seekTo(200);
                            player.pause();
                            player.setOnCompletionListener(completionListener);
                            duration=player.getDuration();
                        }
                    });
                    playerPrepared=true;
                }
                if(!playerPrepared || player==null){
                    return;
                }
                try {
                    // prepare() runs synchronously here. A failed first prepare releases the
                    // player, so the null checks skip it.
                    player.prepare();
                }catch(Exception e){
                    if(firstSetup){
                        e.printStackTrace();
                        DelayedTaskRunner.cancel("UVFPLAY");
                        player.release();
                        player=null;
                        return;
                    }
                }
                VideoLayoutUtils.fitVideoToView(screenWidth,screenHeight,player.getVideoWidth(),player.getVideoHeight(),
                        textureView);
            }catch(IOException e){
                e.printStackTrace();
            }catch (IllegalStateException e){
               e.printStackTrace();
            }finally{
                // Surfaces from later callbacks never become videoSurface, so they are released
                // here.
                if(uSurface!=videoSurface){
                    uSurface.release();
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        /**
         * Returning false leaves the SurfaceTexture for the app to release, which onDestroy does.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }



    /**
     * Marks the pause as the user's, so onResume parks near the end rather than going back to
     * pausePosition.
     */
    public void pausePlayback() {
        if(player!=null) {

            pausedByUser =true;
            player.pause();

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both overloads apply the same check, so the listener is set whichever one the platform
        // calls; other hosts get none and no completion reports.
        if(activity instanceof  ScreenOverlayActivity){
            try {
                playbackListener=(PlaybackListener)activity;
            }catch (ClassCastException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof  ScreenOverlayActivity){
            try {
                playbackListener=(PlaybackListener)context;
            }catch (ClassCastException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new player is built for each view, with playerPrepared reset so the next available
        // texture runs the full setup.
        Intent intent=getActivity().getIntent();
        sourcePath=intent.getStringExtra("SOURCEFILEPATH");
        rootView=inflater.inflate(R.layout.fragment_user_video,container,false);
        Context context=getActivity();
        timeDisplay=(TextView)rootView.findViewById(R.id.tvVideoTimeDisplay);
        completionListener=new CompletionListener();
        player=new MediaPlayer();
        player.setOnErrorListener(new ErrorListener());
        playerPrepared=false;
        pausePosition=0;
        editing=false;
        initPlayer();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The delayed start is cancelled before the player is released, so it cannot run against a
        // released player.
        DelayedTaskRunner.cancel("UVFPLAY");
        if(timer!=null){
            timer.cancel();
        }
        if(player!=null){
            player.setOnCompletionListener(null);
            player.stop();
            player.release();
            player=null;
        }
        if(videoSurface!=null){
            videoSurface.release();
            videoSurface=null;
        }
        if(metadataRetriever!=null){
            try {
                metadataRetriever.release();
            }catch(Exception e){

            }
            metadataRetriever=null;
        }

        timeDisplay=null;
        if(textureView!=null){
            // getSurfaceTexture() may return null, and any failure here is ignored.
            try {
                textureView.getSurfaceTexture().release();
            }catch(Exception e){

            }
            textureView=null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(player!=null) {
            if (player.isPlaying()) {
                // The position is saved only if playing, so a paused player keeps the earlier
                // pausePosition.
                pausePosition = player.getCurrentPosition();
                player.pause();
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if(player!=null) {
            // When not paused by the user: editing seeks to pausePosition and returns; not editing
            // and not completed seeks back only if startPlaybackTimer never ran, then returns;
            // completed and not editing falls through to the end frame.
            if (!pausedByUser) {
                if (editing) {
                    player.seekTo((int) pausePosition);
                    textureView.requestLayout();
                }
                if (!editing && !completed) {
                    if (!playing) {
                        player.seekTo((int) pausePosition);
                        textureView.requestLayout();
                    }
                    return;
                }
                if (editing || !completed) {
                    return;
                }
                // playback finished: show a frame just before the end
                player.seekTo((int) duration - 300);
            } else {
                // Here pausedByUser is true, so the seek goes to 300 ms before the end, e.g. 59700
                // for a 60000 ms video.
                int seek = pausedByUser ? (int) duration - 300 : (int) pausePosition;
                player.seekTo(seek);
                textureView.requestLayout();
            }
            // Reached only in the completed or user-paused cases, leaving the player paused on the
            // chosen frame.
            player.pause();
        }
    }

}
