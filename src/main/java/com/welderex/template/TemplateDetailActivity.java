/*
 * Shows one template's video preview with its event thumbnail and hashtags, and lets the user
 * reply to it or open its contributor list. onCreate and onNewIntent take the video and image URLs
 * and build a ThumbnailItem whose content version is the video file name without ".mp4". They copy
 * its fields into the extras bundle, and onResume passes that bundle to initPlayer. initPlayer
 * builds the PostDetailView only while player is null and starts playback 100 ms later on every
 * resume. The reply button either opens CreatorActivity directly or goes through handleReplyMode,
 * which chooses a flow from the event's JSON reply-mode setting. A local "TEXTPOSTEDINTENT"
 * broadcast closes the screen; the receiver is registered in onResume and unregistered in
 * onDestroy.
 */
package com.welderex.template;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welderex.feed2.ThumbnailItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.CreatorActivity;
import com.welderex.ReactionMediaLauncher;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.database.AppDatabase;
import com.welderex.model.EventsDataDTO;
import com.welderex.ui.CameraRecordFragment;
import com.welderex.ui.DetailListener;
import com.welderex.ui.PostDetailView;
import com.welderex.utils.AppHelper;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.MediaUtils;
import com.welderex.videotrimmer.task.DelayedTaskRunner;
import com.live.hootout.R;

import androidx.core.view.MotionEventCompat;

import com.facebook.drawee.drawable.ScalingUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener. onClick hands each click to the superclass handler before it
 * checks the view ids.
 */
public class TemplateDetailActivity extends MyFeedsReplyActivity implements View.OnClickListener {

    private SimpleDraweeView thumbnailView;
    private TextView hashtagView;
    private TextView hashtagTextView;
    /**
     * Comes from AppDatabase.getInstance in onCreate and is only handed to the player in
     * initPlayer.
     */
    private AppDatabase database;
    /**
     * Set to this in onCreate. It serves as the Context and launcher for CreatorActivity and
     * ReactionMediaLauncher.
     */
    private MyFeedsReplyActivity activity;
    private Bundle extras = null;
    private String videoUrl = null;
    private String imageUrl = null;
    /**
     * Obtained once in onCreate from the application context, and used to register and unregister
     * textPostedReceiver.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager = null;
    private ReactionMediaLauncher replyController = null;
    RelativeLayout mediaControls;
    private SeekBar mediaSeekBar;
    /**
     * Closes the activity when a local broadcast with action "TEXTPOSTEDINTENT" arrives. Any other
     * action is only logged.
     */
    private BroadcastReceiver textPostedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.verbose("TEMPLATEDETAIL", "BRAODCASTRECEIVED");
            if ("TEXTPOSTEDINTENT".equals(intent.getAction())) {
                finish();
            }

        }

    };
    /**
     * A new Handler is created on each initPlayer call. onPause and onDestroy drop its pending
     * playback callback.
     */
    private Handler handler;
    /**
     * True when the pause task leaves media controls showing. A seek clears it and hides the
     * controls.
     */
    private boolean showControls = true;
    /**
     * Cleared at the start of handleReplyMode and set for reply modes "2", "3" and "4". It must be
     * set before createReplyController runs, because its value goes into the ReactionMediaLauncher
     * constructor.
     */
    private boolean replyModeActive = false;
    private int parentId = 0;
    private boolean replyMode = false;
    private String channels = null;
    /**
     * Stays null until initPlayer runs. onCreate and onNewIntent reset it, so the next onResume
     * builds a fresh player.
     */
    private PostDetailView player = null;
    private ThumbnailItem thumbDto = null;

    /**
     * Center-crop hierarchy for the thumbnail. The image is scaled to fill the view and the
     * overflow is cut off.
     */
    private com.facebook.drawee.generic.GenericDraweeHierarchy buildHierarchy(Resources res) {
        com.facebook.drawee.generic.GenericDraweeHierarchyBuilder builder =
                new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(res);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        return builder.build();
    }

    /**
     * Each ACTION_DOWN cancels any pending "PAUSEVIDEOTASK" and schedules a new one 500 ms later,
     * so quick repeated taps cause one pause. Other actions are ignored. The listener returns
     * true, so it consumes every touch on the view.
     */
    private void attachTouchPause(View v){


        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (player != null) {

                    final int action = MotionEventCompat.getActionMasked(event);
                    switch (action) {


                        case MotionEvent.ACTION_DOWN: {

                            if (player != null) {

                                DelayedTaskRunner.cancel("PAUSEVIDEOTASK");
                                DelayedTaskRunner.schedule("PAUSEVIDEOTASK", new Runnable() {
                                    @Override
                                    public void run() {
                                        player.pausePlayback();
                                        // After the pause, controls show for non-video content or
                                        // for a video that is not playing, which is the usual
                                        // state right after pausePlayback.
                                        showControls = !player.isVideo() || !player.isPlaying();
                                        if(player.isVideo()) {
                                            setControlsVisible(showControls);
                                            // The player's long position and duration are narrowed
                                            // to int for the seek bar.
                                            mediaSeekBar.setProgress((int)player.getPlaybackPosition());
                                            mediaSeekBar.setMax((int)player.getDuration());
                                        }

                                    }
                                }, 500);

                            }
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Stores the thumbnail's channel id and parent id in the fields; a null parent id becomes 0.
     * It then starts CreatorActivity in event-applied mode and finishes this screen with no
     * transition animation.
     */
    private void openCreator(EventsDataDTO eventDetailsDTO, ThumbnailItem thumbDto){

        channels = thumbDto.getChannelId();
        parentId = thumbDto.getParId() != null ? thumbDto.getParId() : 0;
        Intent i = new Intent(activity, CreatorActivity.class);
        i.putExtra("IS_EVENT_HOMEPAGE", true);
        i.putExtra("IS_EVENTAPPLIEDMODE", true);
        i.putExtra("eventDetailsDTO", eventDetailsDTO);
        i.putExtra("IS_REPLYMODE", this.replyMode);
        i.putExtra("CHANNELS", channels);
        i.putExtra("parentId", parentId);
        i.putExtra("BACKFROM_ACTIVITY",
                "SEARCH_ACTIVITY");
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(i);

        activity.overridePendingTransition(0, 0);
        activity.finish();
    }
    /**
     * Only major template type 2 reads the reply-mode JSON. Any other type goes straight to
     * openCreator with the thumbDto field. With a null or empty setting, or an unrecognised
     * replyModeValue, nothing opens. A parse failure is only logged.
     */
    private void handleReplyMode(EventsDataDTO eventDetailsDTO, ThumbnailItem thumbDto, String replyModeSetting) {

        replyModeActive = false;

        if (eventDetailsDTO.getMajorTemplateType() == 2) {
            if (replyModeSetting != null && !replyModeSetting.equals("")) {
                try {
                    JSONObject replyModeJSON = new JSONObject(replyModeSetting);
                    String replyModeValue = replyModeJSON
                            .getString("replyModeValue");

                    // Mode "1" opens the reply creator directly. Modes "4", "2" and "3" show a
                    // ReactionMediaLauncher dialog and then start a media download.
                    if (replyModeValue.equals("1")) {

                        openReplyCreator(thumbDto.getChannelId(), thumbDto.getParId(), false, thumbDto.isInitialized(), eventDetailsDTO);

                    } else if (replyModeValue.equals("4")) {

                        // Mode "4" builds the launcher with its editor shown and not reply-to-all.
                        replyModeActive = true;
                        if (thumbDto == null) {
                            return;
                        }
                        this.replyController = createReplyController(eventDetailsDTO, thumbDto,false,  true);
                        this.replyController.showDialog();

                        // only videos are downloaded in this mode
                        if (thumbDto.isVideo()) {
                            this.replyController.startVideoDownload();
                        }


                    }

                    else if (replyModeValue.equals("2")) {

                        // Mode "2" is not reply-to-all and has no editor. It downloads an image or
                        // a video to match the thumbnail.
                        replyModeActive = true;
                        if (thumbDto != null) {

                            this.replyController = createReplyController(eventDetailsDTO, thumbDto, false, false);
                            this.replyController.showDialog();

                            if (!thumbDto.isVideo()) {
                                replyController.startImageDownload();
                            } else {
                                replyController.startVideoDownload();
                            }

                        }

                    } else if (replyModeValue.equals("3")) {

                        // Mode "3" is like mode "2" but with reply-to-all set.
                        replyModeActive = true;



                        if (thumbDto != null) {

                            this.replyController = createReplyController(eventDetailsDTO,thumbDto, true, false);
                            this.replyController.showDialog();

                            if (!thumbDto.isVideo()) {
                                replyController.startImageDownload();
                            } else {
                                replyController.startVideoDownload();
                            }

                        }

                    }
                } catch (JSONException e) {
                    AppLog.verboseWithThrowable("DEBUG", "JSONException", e);
                }

            }
        } else {
            openCreator(eventDetailsDTO, this.thumbDto);

        }

    }

    /**
     * Builds a Fresco controller for the given URI with default request options.
     */
    private com.facebook.drawee.interfaces.DraweeController createImageController(Uri url){

        com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(url).build();
        com.facebook.drawee.controller.AbstractDraweeControllerBuilder builder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        builder.setImageRequest(request);
        return ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) builder).build();

    }

    /**
     * Uses GONE rather than INVISIBLE, so the hidden controls take up no layout space.
     */
    private void setControlsVisible(boolean visible) {

        mediaControls.setVisibility(visible ? View.VISIBLE : View.GONE);

    }

    /**
     * Only the release of the thumb has an effect. For a video it seeks to the bar's progress,
     * hides the controls and then calls the player's onCloseDetail.
     */
    private void setupSeekBar(){

        mediaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (player != null && player.isVideo()) {
                    player.seekTo((long) seekBar.getProgress());
                    showControls = false;
                    setControlsVisible(showControls);
                    player.onCloseDetail();

                }

            }
        });

    }
    /**
     * Reads eventDetailsDTO from the current extras and does nothing when it is absent. The event
     * image loads asynchronously and is set in the MediaUtils callback, while both hashtag views
     * get the same tag text at once.
     */
    private void bindEventData() {

        EventsDataDTO eventDetailsDTO = (EventsDataDTO) extras.get("eventDetailsDTO");
        if(eventDetailsDTO != null) {
            String imageUrl = eventDetailsDTO.getPath();
            String hashtags = eventDetailsDTO.getEventTags();
            new MediaUtils() {
                @Override
                public void onImageLoaded(final boolean success, final Uri url, final int requestCode) {

                    com.facebook.drawee.interfaces.DraweeController controller = createImageController(url);
                    com.facebook.drawee.generic.GenericDraweeHierarchy hie = buildHierarchy(
                            thumbnailView.getResources());
                    thumbnailView.setHierarchy(hie);
                    thumbnailView.setController(controller);
                }
            }.loadImage(imageUrl,thumbnailView.getContext());
            hashtagView.setText(hashtags);
            hashtagTextView.setText(hashtags);
        }
    }

    /**
     * Stores the new launcher in replyController as well as returning it. onPause, onResume and
     * onDestroy use that field to pause, resume and cancel it.
     */
    public ReactionMediaLauncher createReplyController(EventsDataDTO eventDetailsDTO, ThumbnailItem thumbDto, boolean replyToAll, boolean showEditor) {
        replyController = new ReactionMediaLauncher(activity, thumbDto,eventDetailsDTO,replyToAll,false, replyModeActive,0,showEditor);
        return replyController;
    }

    /**
     * Writes "exId", taken from the thumbnail's eid, and "IS_EVENTAPPLIEDMODE" into the bundle it
     * receives. Arguments, activity, database, context and resources are all attached before
     * onCreateDetail runs. The view is then attached, audio muted, and the pause and resume cycle
     * run. The delayed playSource is scheduled on every call, including resumes that reuse an
     * existing player.
     */
    public void initPlayer(Bundle arguments) {

        if(player == null) {

            player = new PostDetailView(this.playerListener);
            thumbDto = (ThumbnailItem) arguments.getSerializable("thumbDTO");
            if(thumbDto != null) {
                player.setThumbDTO(thumbDto);
                arguments.putString("exId", "" + thumbDto.getEid());
            }
            arguments.putBoolean("IS_EVENTAPPLIEDMODE", true);
            player.attachCallback(playerListener);
            player.setShowNotificationBack(true);
            player.setSavedArguments(arguments);
            player.attachActivity(this);
            player.attachDatabase(database);
            player.attachContext(this);
            player.attachResources(getResources());

            // The touch-to-pause listener goes on the parent container, and the pr_detail layout
            // is inflated into that container.
            View parentlayout = findViewById(R.id.rlProductDetail);
            attachTouchPause(parentlayout);
            View view = LayoutInflater.from(this).inflate(R.layout.pr_detail, (ViewGroup) parentlayout, true);
            RelativeLayout downloadViewProgressLayout = (RelativeLayout) findViewById(R.id.downloadVideoProgressParent);
            player.onCreateDetail(null);
            player.attachToLayout(view, downloadViewProgressLayout);
            player.muteAudio();
            player.onPauseDetail();
            player.setRecycled(false);
            player.onResumeDetail();
        }

        // Replaces any earlier Handler. The 100 ms delay lets the layout attached above settle
        // before playback starts.
        handler = new Handler();
        handler.postDelayed(() -> {
            player.playSource(true, null);
        }, 100);
    }

    /**
     * When the thumbnail is marked as initialised (event applied), the creator opens in
     * event-applied mode with reply mode and reply-to-all off. Otherwise it opens in reply mode
     * with the given reply-to-all flag. A null parId is sent as 0, and this activity finishes.
     */
    public void openReplyCreator(String channelIds, Integer parId, boolean isReplyToAll, boolean isEventApplied, EventsDataDTO eventDetailsDTO) {

        Intent i = new Intent(activity, CreatorActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_REPLY_ACTIVITY");

        if (!isEventApplied) {
            i.putExtra("IS_REPLYMODE", true);

            i.putExtra("IS_REPLY_TO_ALL", isReplyToAll);
        } else {
            i.putExtra("IS_REPLYMODE", false);
            i.putExtra("IS_REPLY_TO_ALL", false);
            i.putExtra("eventDetailsDTO", eventDetailsDTO);
            i.putExtra("IS_EVENTAPPLIEDMODE", isEventApplied);

        }
        i.putExtra("CHANNELS", channelIds);
        i.putExtra("parentId", parId != null ? parId : 0);
        activity.startActivity(i);
        activity.finish();

    }

    /**
     * Finishes with a slide-left-in, slide-right-out animation instead of calling the default back
     * handling.
     */
    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            // The contributors button and the hashtag text both open TemplateContributorsActivity
            // with the event and the current thumbnail, after ending any media action.
            case R.id.btn_gotocontributers:
            case R.id.text_template_hashtag: {

                if (player != null) {

                    player.finishMediaAction();
                }
                Intent intent = new Intent(this, TemplateContributorsActivity.class);
                EventsDataDTO eventDetailsDTO = (EventsDataDTO) extras.get("eventDetailsDTO");
                intent.putExtra("eventDetailsDTO", eventDetailsDTO);
                intent.putExtra("thumbDTO", thumbDto);
                startActivity(intent);
                break;
            }
            case R.id.btn_reply:{

                if(player != null) {

                    player.finishMediaAction();
                }
                // The FFmpeg loader is started before either reply flow runs.
                Application.loadFfmpeg(activity, CameraRecordFragment.class.getName());
                EventsDataDTO eventDetailsDTO = (EventsDataDTO) extras.get("eventDetailsDTO");
                // A raw substring match on the serialized multipleWidgets text for widget type 11
                // skips the reply-mode setting and opens the reply creator directly.
                if(eventDetailsDTO != null && eventDetailsDTO.getMultipleWidgets() != null && eventDetailsDTO.getMultipleWidgets().contains("WIDGET_TYPE\":11")) {
                    openReplyCreator(thumbDto.getChannelId(), thumbDto.getParId(), false, thumbDto.isInitialized(), eventDetailsDTO);

                } else if (eventDetailsDTO != null) {
                    handleReplyMode(eventDetailsDTO, thumbDto, eventDetailsDTO.getReplyModeSetting());
                }
                break;
            }
            case R.id.btn_back: {

                onBackPressed();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_detail);

        // Cleared so that the first onResume builds the player through initPlayer.
        player = null;

        if(broadcastManager == null) {
            broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext());
        }
        database = AppDatabase.getInstance(this);
        activity = this;
        // A global flag: autoplay is on only on devices below Lollipop.
        AppUtils.autoPlay =  Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
        AppHelper.getNavigationBarSize(activity);

        extras = getIntent().getExtras();

        // Saved-state URLs come first. The intent extras are read only when no video URL was
        // restored.
        if(savedInstanceState != null) {
            videoUrl = savedInstanceState.getString("TEMPLATEVIDURL");
            imageUrl = savedInstanceState.getString("TEMPLATEIMGURL");
        }
        if(extras != null && videoUrl == null){
            videoUrl = extras.getString("TEMPLATEVIDURL", null);
            imageUrl = extras.getString("TEMPLATEIMGURL", null);
        }

        // The content version is the last path segment without ".mp4". For example,
        // "media/tpl/clip7.mp4" gives "clip7" and conType "video=clip7".
        String[] path = videoUrl.split("\\/");

        String contentVersion = path[path.length-1].replace(".mp4","");
        thumbDto = new ThumbnailItem();
        thumbDto.setContentVersion(contentVersion);
        thumbDto.setConType("video="+contentVersion);
        thumbDto.setPlayerInfo(imageUrl);
        thumbDto.setLink(imageUrl);
        // The event id is always 0 here, so initPlayer later writes exId "0".
        thumbDto.setEid(0);
        thumbDto.setInitialized(true);

        // Copies the thumbnail's id, type, version and player info into extras under the keys the
        // player reads. The whole object is also stored as "thumbDTO", which initPlayer
        // deserializes.
        if(this.thumbDto != null) {
            extras.putInt("eId", thumbDto.getEid());
            extras.putString("conType", thumbDto.getConType());
            extras.putString("cV", thumbDto.getContentVersion());
            extras.putString("pI", thumbDto.getPlayerInfo());
            extras.putBoolean("IS_EVENTAPPLIEDMODE", true);
            extras.putSerializable("thumbDTO", thumbDto);
        }

        LinearLayout btnCreate = (LinearLayout) findViewById(R.id.btn_reply);
        btnCreate.setOnClickListener(this);
        mediaControls = (RelativeLayout)findViewById(R.id.rl_media_controls);
        TextView playIcon = (TextView)findViewById(R.id.tv_icon_play);
        mediaSeekBar = (SeekBar)findViewById(R.id.sb_media_control_seekbar);
        setupSeekBar();
        LinearLayout btnHashTag = (LinearLayout) findViewById(R.id.btn_gotocontributers);
        btnHashTag.setOnClickListener(this);

        TextView btnBack = (TextView) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        thumbnailView = (SimpleDraweeView) findViewById(R.id.sdrawee_template_thumbnail);
        hashtagView = (TextView) findViewById(R.id.tv_template_hashtag);
        hashtagTextView = (TextView) findViewById(R.id.text_template_hashtag);
        hashtagTextView.setOnClickListener(this);

        // Binding runs last, after thumbnailView and both hashtag views are looked up.
        bindEventData();

    }

    @Override
    protected void onDestroy() {

        // The pending delayed playSource is removed before the player is torn down and set to
        // null, so it cannot run against a missing player.
        if(handler != null){

            handler.removeCallbacksAndMessages(null);
        }
        if(player != null){

            player.onStopPlayer();
            player.onDestroyView();
            player.onDetachView();
            player = null;
        }
        // Pairs with the registration in onResume.
        broadcastManager.unregisterReceiver(textPostedReceiver);

        if(replyController != null) {

            // Stops any downloads started by the reply launcher.
            this.replyController.cancelTasks();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces the extras and releases the player and its layout, so the next
        // onResume rebuilds them from the new URLs.
        extras = intent.getExtras();

        if(player != null){

            player.onStopPlayer();
            player.onDestroyView();
            player.onDetachView();
            ((ViewGroup) findViewById(R.id.rlProductDetail)).removeAllViews();
        }
        // The player's views are also removed from rlProductDetail so that initPlayer can inflate
        // pr_detail into an empty container again.
        player = null;

        // With no extras on the new intent, the previous URLs are kept.
        if(extras != null ){

            videoUrl = extras.getString("TEMPLATEVIDURL", null);
            imageUrl = extras.getString("TEMPLATEIMGURL", null);
        }

        // Rebuilds the thumbnail the same way onCreate does. For example, "x/y/v2.mp4" gives
        // version "v2".
        String[] path = videoUrl.split("\\/");
        String contentVersion = path[path.length-1].replace(".mp4","");
        thumbDto = new ThumbnailItem();
        thumbDto.setContentVersion(contentVersion);
        thumbDto.setConType("video="+contentVersion);
        thumbDto.setPlayerInfo(imageUrl);
        thumbDto.setLink(imageUrl);
        thumbDto.setEid(0);
        thumbDto.setInitialized(true);

        if(this.thumbDto != null) {
            extras.putInt("eId", thumbDto.getEid());
            extras.putString("conType", thumbDto.getConType());
            extras.putString("cV", thumbDto.getContentVersion());
            extras.putString("pI", thumbDto.getPlayerInfo());
            extras.putBoolean("IS_EVENTAPPLIEDMODE", true);
            extras.putSerializable("thumbDTO", thumbDto);
        }

        bindEventData();
    }
    /**
     * Pauses the reply launcher and drops the delayed playback before ending a media action that
     * is still playing.
     */
    @Override
    protected void onPause() {
        if(this.replyController != null){
            replyController.pause();
        }
        if(handler != null){

            handler.removeCallbacksAndMessages(null);
        }

        if(player.isPlaying()){

            player.finishMediaAction();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Screen metrics are refreshed before the player is built, and initPlayer re-arms delayed
        // playback on each resume.
        super.onResume();

        AppHelper.updateScreenMetrics(this);
        initPlayer(extras);

        // Unregistering first keeps the receiver from being registered twice across repeated
        // resumes.
        broadcastManager.unregisterReceiver(textPostedReceiver);
        IntentFilter intentFilter = new IntentFilter("TEXTPOSTEDINTENT");
        broadcastManager.registerReceiver(textPostedReceiver, intentFilter);
        if(replyController != null) {
            replyController.resume();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the whole extras bundle under "extras".
        outState.putBundle("extras", this.extras);
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {

        // Ends any active media action whenever the activity leaves the foreground.
        if (player != null) {
            player.finishMediaAction();

        }
        super.onStop();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Screen metrics are refreshed each time the window regains focus, because the navigation
        // bar height can change.
        if(hasFocus) {
            AppHelper.updateScreenMetrics(activity);
            // The reply button's bottom margin, in pixels, is set to AppUtils.navigationBarHeightPx; left,
            // top and right become 0. With a height of 0 or less the margins are left alone.
            if(AppUtils.navigationBarHeightPx >0)
            {
                LinearLayout btnReply = (LinearLayout) activity.findViewById(R.id.btn_reply);
                if (btnReply != null) {

                    // The cast requires the reply button's parent to be a RelativeLayout.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) btnReply.getLayoutParams();
                    params.setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);
                    btnReply.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Of its callbacks, only onPlaybackReady acts: when the player holds a video, it calls
     * playSource again.
     */
    public DetailListener playerListener = new DetailListener() {

        @Override
        public void onDetailShown() {
        }

        @Override
        public void onDetailHidden() {

        }

        @Override
        public void onPlaybackReady() {

            if (player != null && player.isVideo()) {

                player.playSource(true, null);

            }

        }

        @Override
        public void onDetailDismissed() {
        }

    };


}
