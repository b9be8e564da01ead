/*
 * Shows a template event's image and hashtags with a three-column grid of posts contributed to it,
 * fetched from the server by the event data id. onCreate reads the EventsDataDTO and ThumbnailItem
 * from the intent extras, binds the views, then calls loadThumbnail and loadContributors, which
 * need both. Tapping a contributor looks its post up in the local database and, failing that,
 * loads it from the server, then opens FeedReactionsActivity with a shared-element transition
 * keyed to the tapped cell. The use-template button goes through handleReplyMode, which depending
 * on the event's reply mode setting opens CreatorActivity or starts a ReactionMediaLauncher whose
 * tasks follow this activity's pause, resume and destroy.
 */
package com.welderex.template;

import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.CreatorActivity;
import com.welderex.FeedReactionsActivity;
import com.welderex.ReactionMediaLauncher;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.MediaUtils;
import com.live.hootout.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateContributorsActivity extends MyFeedsReplyActivity implements View.OnClickListener{
    /**
     * Static, so one helper is shared by all instances once getDatabase has filled it.
     */
    private static WelderexDatabaseHelper database;
    private static final String TAG = TemplateContributorsActivity.class.getName();

    private SimpleDraweeView thumbnail;
    private TextView hashtagView;
    private RecyclerView contributorsView;

    private ContributorsAdapter adapter;
    private GridLayoutManager layoutManager;
    private TextView useTemplateButton;

    private EventsDataDTO eventDetails;

    /**
     * path is the template image location and an empty value skips the image load; channels is
     * overwritten by openCreator before being sent.
     */
    private String path = "", eventTags, channels = null;
    /**
     * -1 marks a missing event id, in which case loadContributors sends no request.
     */
    private long eventDataId = -1;
    /**
     * Built once by getTemplateHelper and reused after that; the lifecycle callbacks forward
     * pause, resume and cancel to it.
     */
    private ReactionMediaLauncher replyHelper = null;
    /**
     * Set to this in onCreate and used as the context for intents, the database and display
     * metrics, including inside the adapter.
     */
    private MyFeedsReplyActivity mActivity;
    private ThumbnailItem thumbDTO;
    /**
     * replyToAll and useTemplateMode are reset by handleReplyMode and read only when
     * getTemplateHelper builds a new launcher.
     */
    private boolean replyToAll = false;
    private boolean useTemplateMode = false;
    /**
     * Parent post id sent to CreatorActivity, with 0 standing for no parent.
     */
    private int parentId = 0;
    private boolean isReplyMode = false;

    //get the database handle
    public static WelderexDatabaseHelper getDatabase(Context context) {
        // Fetched from Application on first use and cached in the static field for later calls.
        if (database == null) {
            database = Application.getDatabase();
        }
        return database;
    }

    private com.facebook.drawee.generic.GenericDraweeHierarchy buildHierarchy(Resources res){
        // Center-crop scaling fills the whole view and crops whatever overflows, so grid cells
        // keep their fixed size.
        com.facebook.drawee.generic.GenericDraweeHierarchyBuilder hierarchyBuilder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(res);
        hierarchyBuilder.setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP);
        return hierarchyBuilder.build();
    }

    /***
     * Load the thumbnail item and show the feed details
     * @param eid eid of the thumbnail
     */
    private void openThread(int eid, final View thumbnail, int position) {
        // An eid of 0 is ignored. Lookup order is Threads, then ThreadsContent, then
        // PublicThreads, and the first table with a match wins.
        if (eid != 0) {
            ThumbnailItem thumb;
            Bundle params;
            //show the details on an activity
            WelderexDatabaseHelper database = getDatabase(mActivity);
            String transitionName = thumbnail.getTransitionName();
            params = new Bundle();
            thumb = database.findLatestThread(eid, "Threads");
            if (thumb == null) {
                thumb = database.findLatestThread(eid, "ThreadsContent");
                if (thumb == null) {
                    thumb = database.findLatestThread(eid, "PublicThreads");
                }
            }
            if (thumb != null) {
                openFeedReactions(thumbnail, thumb, position);
            } else {
                //load the thread and open it
                loadThreadAndOpen(eid + "", thumbnail, position);
            }
        }
    }

    /***
     * Open the feed reaction view and show the post details
     * @param thumbnail thumbnail view of the post
     * @param thumbDTO  thumbnail post item to be shown
     */
    private void openFeedReactions(final View thumbnail, ThumbnailItem thumbDTO, final int position) {
        Intent intent = new Intent(mActivity, FeedReactionsActivity.class);
        intent.putExtra("notificationThumbDTO", thumbDTO);
        // The preview URL is built by appending the content version, a .png suffix and a size of
        // 480 to a fixed base, the same form the grid cells use.
        String thumbUrlI = "https://cdn.example/" + thumbDTO.getContentVersion() + ".png?s=480";
        intent.putExtra("imagePath", thumbUrlI);
        String transitionName = thumbnail.getTransitionName();
        // Scene transitions need Lollipop or later; older devices get a plain start without the
        // shared element.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //refresh the post when coming from the reaction view
            mActivity.setExitSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onSharedElementEnd(List<String> sharedElementNames,
                                               List<View> sharedElements, List<View> sharedElementSnapshots) {
                    final int pos = position;
                    // After the return transition ends, the cell at the saved position is redrawn
                    // on the view's next frame, so the grid picks up any change made in the
                    // reaction view.
                    thumbnail.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyItemChanged(pos);
                        }
                    });
                }
            });
            // The tapped thumbnail is paired with the transition name set in onBindViewHolder, so
            // the animation starts from that exact cell.
            ActivityOptionsCompat options =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(mActivity,
                            new androidx.core.util.Pair<View, String>(thumbnail,
                                    transitionName));
            ContextCompat.startActivity(mActivity, intent, options.toBundle());
        }else{
            startActivity(intent);
        }
    }

    /***
     * Open the creator with the event
     * @param eventDetailsDTO event details to open with
     * @param thumbnailItem thumbnail to open with
     */
    private void openCreator(EventsDataDTO eventDetailsDTO, ThumbnailItem thumbnailItem) {
        // Overwrites the channels and parentId fields from the thumbnail; a null parent id becomes
        // 0.
        channels = thumbnailItem.getChannelId();
        parentId = thumbnailItem.getParId() != null ? thumbnailItem.getParId() : 0;
        Intent intent = new Intent(mActivity,
                CreatorActivity.class);
        intent.putExtra("IS_EVENT_HOMEPAGE", true);
        intent.putExtra("IS_EVENTAPPLIEDMODE", true);
        intent.putExtra("eventDetailsDTO", eventDetailsDTO);
        intent.putExtra("IS_REPLYMODE", isReplyMode);
        intent.putExtra("CHANNELS", channels);
        intent.putExtra("parentId", parentId);
        intent.putExtra("BACKFROM_ACTIVITY", "SEARCH_ACTIVITY");
        // REORDER_TO_FRONT brings an existing CreatorActivity forward instead of stacking a new
        // one, and the zero transition below removes the switch animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mActivity.startActivity(intent);
        mActivity.overridePendingTransition(0, 0);
    }

    /**
     * Only major template type 2 reads replyModeSetting. Any other type opens the creator with the
     * thumbDTO field rather than thumbnailItem.
     */
    private void handleReplyMode( EventsDataDTO eventsDetailsDTO, ThumbnailItem thumbnailItem,String replyModeSetting) {
        // Both flags are reset on every call, but getTemplateHelper reuses an existing launcher,
        // so the flags and the editor choice set below take effect only when the first launcher is
        // built.
        useTemplateMode = false;
        replyToAll = false;
        String replyModeSettingText;
        if(eventsDetailsDTO.getMajorTemplateType() == 2){
            // With no setting stored, the button does nothing.
            if (replyModeSetting == null || replyModeSetting.equals("")) {
                return;
            }
            try {
                // Expects an object with replyModeText and replyModeValue; a missing key makes
                // getString throw, which is logged below, and any text other than Use Template
                // leaves the tap without effect.
                JSONObject jsonObject = new JSONObject(replyModeSetting);
                replyModeSettingText = jsonObject.getString("replyModeText");
                String replyModeSettingValue =  jsonObject.getString("replyModeValue");
                if(replyModeSettingText .equals("Use Template")){
                    // Value 1 opens the creator directly with the thumbnail's channel and parent,
                    // choosing reply or event mode from its initialized flag.
                    if (replyModeSettingValue .equals("1")) {
                        if (thumbnailItem == null)
                            return;
                        openReplyCreator(thumbnailItem.getChannelId(), thumbnailItem.getParId(), false, thumbnailItem.isInitialized(),eventsDetailsDTO);
                    } else if (replyModeSettingValue  .equals("2")) {
                        // Value 2 builds the launcher in template mode without reply-to-all, shows
                        // its dialog, then downloads the image or the video depending on the
                        // item's media type.
                        useTemplateMode = true;
                        replyToAll = false;
                        if (thumbnailItem == null)
                            return;
                        replyHelper = getTemplateHelper(eventsDetailsDTO,thumbnailItem, false);
                        replyHelper.showDialog();
                        if (!thumbnailItem.isVideo())
                            replyHelper.startImageDownload();
                        else
                            replyHelper.startVideoDownload();

                    } else if (replyModeSettingValue  .equals("3")) {
                        // Value 3 follows the same steps as value 2 but with reply-to-all set.
                        useTemplateMode = true;
                        replyToAll = true;
                        if (thumbnailItem == null)
                            return;
                        replyHelper = getTemplateHelper(eventsDetailsDTO,thumbnailItem, false);
                        replyHelper.showDialog();
                        if (!thumbnailItem.isVideo())
                            replyHelper.startImageDownload();
                        else
                            replyHelper.startVideoDownload();
                    }else if (replyModeSettingValue  .equals("4")) {
                        // Value 4 asks for the editor; only a video item starts a download here,
                        // while an image item just shows the dialog.
                        useTemplateMode = true;
                        replyToAll = false;
                        if (thumbnailItem == null)
                            return;
                        replyHelper = getTemplateHelper(eventsDetailsDTO,thumbnailItem, true);
                        replyHelper.showDialog();
                        if (thumbnailItem.isVideo())
                            replyHelper.startVideoDownload();
                    }
                }
            } catch (JSONException e) {
                AppLog.verboseWithThrowable("DEBUG", "JSONException", e);
            }
        }else{
            openCreator(eventsDetailsDTO,thumbDTO);
        }
    }

    /***
     * Load the single post and show the reaction view
     * @param threadID id of the post to load
     */
    private void loadThreadAndOpen(String threadID, final View thumbnail, int position) {

        // Final copies let the anonymous client use the view and position when the response
        // arrives.
        final View featureThumbnail = thumbnail;
        final int pos = position;
        IxnoRixClient apiClient = new IxnoRixClient(TAG) {
            @Override
            public void onError() {

            }

            @Override
            public void onDataLoaded(Object data) {
                // Retweet display is turned off on the loaded post before it opens; onError is
                // empty, so a failed load leaves the tap without effect.
                if (data != null) {
                    ThumbnailItem domEntry = (ThumbnailItem) data;
                    if (domEntry != null)
                        domEntry.setToShowReTweet(false);
                    if(domEntry != null)
                        openFeedReactions(featureThumbnail, domEntry, pos);

                }
            }

            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }
        };
        apiClient.loadSinglePostEvent(threadID);
    }

    /***
     * Build the drawee controller that shows the given image
     */
    private com.facebook.drawee.interfaces.DraweeController buildController(final Uri imageUri){
        // Builds a plain image request for the URI; the cast is needed because build on the Fresco
        // builder returns the pipeline controller type.
        com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder
                .newBuilderWithSource(imageUri)
                .build();
        com.facebook.drawee.controller.AbstractDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        com.facebook.drawee.interfaces.DraweeController controller = ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder)controllerBuilder).build();
        return  controller;
    }

    public ReactionMediaLauncher getTemplateHelper(EventsDataDTO eventsDataDTO, ThumbnailItem thumbnailItem,boolean isToShowEditor) {
        // The first call decides the launcher's settings; later calls return the same object even
        // with different arguments.
        if (replyHelper == null) {
            replyHelper = new ReactionMediaLauncher(this.mActivity,thumbnailItem
                    , eventsDataDTO, replyToAll,false, useTemplateMode, 0,isToShowEditor);
        }
        return replyHelper;
    }

    public void openReplyCreator(String channelId,Integer parentId,boolean isReplyToAll, boolean isEventApplied,EventsDataDTO eventDetailsDTO) {
        Intent intent = new Intent(mActivity, CreatorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_REPLY_ACTIVITY");
        // An event-applied call sends the event details with reply mode and reply-to-all off;
        // otherwise the creator opens as a plain reply with the caller's reply-to-all choice. A
        // null parent id is sent as 0.
        if(!isEventApplied){
            intent.putExtra("IS_REPLYMODE", true);
            intent.putExtra("IS_REPLY_TO_ALL", isReplyToAll);
        }else{
            intent.putExtra("IS_REPLYMODE", false);
            intent.putExtra("IS_REPLY_TO_ALL", false);
            intent.putExtra("eventDetailsDTO",eventDetailsDTO);
            intent.putExtra("IS_EVENTAPPLIEDMODE", isEventApplied);
        }
        intent.putExtra("CHANNELS",channelId);
        intent.putExtra("parentId", parentId!= null ? parentId : 0);
        mActivity.startActivity(intent);
    }

    /***
     * Load the thumbnail to be used as a theme
     */
    private void loadThumbnail() {
        // Hashtags are shown even when there is no image; the image goes through MediaUtils and is
        // set on the view in its callback, using the same hierarchy and controller as the grid
        // cells.
        hashtagView.setText(eventTags);
        if(path != null && !path.equals("")) {
            //load the template image
            MediaUtils themeBitmap =  new MediaUtils(){
                @Override
                public void onImageLoaded(boolean success, Uri imageUri, int reqCode) {
                    com.facebook.drawee.interfaces.DraweeController draweeController = buildController(imageUri);
                    com.facebook.drawee.generic.GenericDraweeHierarchy genericHierarchy = buildHierarchy(thumbnail.getResources());
                    thumbnail.setHierarchy(genericHierarchy);
                    thumbnail.setController(draweeController);
                }
            };
            themeBitmap.loadImage(path, thumbnail.getContext());
        }
    }

    /***
     * Load the contributors of the specified template
     */
    private void loadContributors(){
        // The 100 passed to the client and the starting index 0 are sent with the event id as a
        // string; a null or empty response leaves the grid unset.
        if(eventDataId != -1L) {
            IxnoRixClient apiClient = new IxnoRixClient(TAG, 100) {
                @Override
                public void onError() {

                }

                @Override
                public void onDataLoaded(Object data) {
                    ThumbnailResponse thumbnailResponse = (ThumbnailResponse)data;
                    if(thumbnailResponse != null && thumbnailResponse.getThumbnailContainer() != null
                            && thumbnailResponse.getThumbnailContainer().size() > 0) {
                        //load the contributors to the view
                        adapter = new ContributorsAdapter(thumbnailResponse.getThumbnailContainer());
                        // Three columns, matching the width/3 cell size set in onBindViewHolder.
                        layoutManager = new GridLayoutManager(mActivity, 3);
                        contributorsView.setLayoutManager(layoutManager);
                        contributorsView.addItemDecoration(new ItemSpacingDecoration(mActivity, R.dimen.recyclerview_grid_spacing));
                        contributorsView.setAdapter(adapter);
                    }
                }

                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }
            };
            apiClient.loadEventThreads(0, Long.toString(eventDataId));
        }
    }

    @Override
    public void onClick(View v) {
        // The parent handler runs first; the template case relies on eventDetails having been read
        // from the extras in onCreate.
        super.onClick(v);
        int id = v.getId();
        switch(id) {
            case(R.id.use_template_button):
                handleReplyMode(eventDetails, thumbDTO,eventDetails.getReplyModeSetting());
                break;
            case(R.id.btn_back):
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        com.google.gson.Gson eds;
        Bundle extras;
        super.onCreate(savedInstanceState);
        // The layout is set before any view lookup, and the extras are read before loadThumbnail
        // and loadContributors run, since both depend on the path, tags and event id.
        setContentView(R.layout.activity_template_contributors);

        mActivity = this;
        // Extras are read from the launching intent on a fresh start and after recreation alike.
        if (getIntent().hasExtra("eventDetailsDTO")) {
            extras = getIntent().getExtras();
            if (extras != null) {
               eventDetails = (EventsDataDTO) extras.getSerializable("eventDetailsDTO");
                path = eventDetails.getPath();
                eventDataId = eventDetails.getEventDataId();
                eventTags = eventDetails.getEventTags();
                eds = new com.google.gson.Gson();
                thumbDTO = (ThumbnailItem) extras.getSerializable("thumbDTO");
            }
        }

        TextView btnBack = (TextView)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        hashtagView = (TextView)findViewById(R.id.tv_template_hashtag);
        thumbnail = (SimpleDraweeView)findViewById(R.id.sdrawee_template_thumbnail);
        contributorsView = (RecyclerView)findViewById(R.id.rv_template_contributors);

        useTemplateButton = (TextView)findViewById(R.id.use_template_button);
        useTemplateButton.setOnClickListener(this);
        // The greyed-out style and the hint-only listener apply only on a fresh start; after
        // recreation the button keeps this activity as its listener and the normal style.
        if(savedInstanceState == null){
            if(getIntent().hasExtra("FROM_SEARCH_EVENTS_PAGE")){
                // getDrawable with a theme argument needs API 21 or later.
                useTemplateButton.setBackground(getResources().getDrawable(R.drawable.rounded_rectangle_button_greyed_out,null));
                useTemplateButton.setTextColor(ContextCompat.getColor(mActivity,R.color.gray_divider));
                useTemplateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.showLongToast(getResources().getString(R.string.select_a_video_and_click_on_template_icon),mActivity);
                    }
                });
            }
        }

        loadThumbnail();
        loadContributors();
    }

    @Override
    protected void onDestroy() {
        // Pending launcher work is cancelled before the activity is torn down.
        if (replyHelper != null)
            replyHelper.cancelTasks();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The launcher pauses before the parent pauses and resumes after the parent resumes,
        // mirroring the activity's own order.
        if (replyHelper != null)
            replyHelper.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (replyHelper != null)
            replyHelper.resume();
    }

    private class ContributorsAdapter extends RecyclerView.Adapter<ContributorsAdapter.ContributorViewHolder> {

        /**
         * Holds the response list by reference; item count and binding read it directly.
         */
        private List<ThumbnailItem> contributors;

        public class ContributorViewHolder extends RecyclerView.ViewHolder {

            public SimpleDraweeView thumbnail;

            public ContributorViewHolder(View itemView) {
                super(itemView);
                thumbnail = (SimpleDraweeView)itemView.findViewById(R.id.sdrawee_contributor_thumbnail);
            }
        }

        public ContributorsAdapter(List<ThumbnailItem> contributors) {
            this.contributors = contributors;
        }

        @Override
        public void onBindViewHolder(final ContributorViewHolder viewHolder, int position) {
            // Uses the holder's adapter position rather than the position argument to pick the
            // item.
            final ThumbnailItem thumb = contributors.get(viewHolder.getAdapterPosition());
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            // Each cell is a third of the display width by a quarter of its height, for example
            // 360 by 480 pixels on a 1080 by 1920 display.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width/3, height/4);
            viewHolder.thumbnail.setLayoutParams(layoutParams);
            // The name is a string resource plus the post's eid, which openFeedReactions reads
            // back from this view for the shared-element pair.
            viewHolder.thumbnail.setTransitionName(mActivity.getResources().getString(R.string.mainContentView) + thumb.getEid());

            MediaUtils themeBitmap =  new MediaUtils(){
                @Override
                public void onImageLoaded(boolean success, Uri imageUri, int reqCode) {
                    com.facebook.drawee.interfaces.DraweeController draweeController = buildController(imageUri);
                    com.facebook.drawee.generic.GenericDraweeHierarchy genericHierarchy = buildHierarchy(viewHolder.thumbnail.getResources());
                    viewHolder.thumbnail.setHierarchy(genericHierarchy);
                    viewHolder.thumbnail.setController(draweeController);
                }
            };
            String thumbUrlI = "https://cdn.example/" + thumb.getContentVersion() + ".png?s=480";
            themeBitmap.loadImage(thumbUrlI, viewHolder.thumbnail.getContext());

            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time so the later notifyItemChanged targets the
                    // current cell even if items moved.
                    openThread(thumb.getEid(), viewHolder.thumbnail, viewHolder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return contributors.size();
        }

        @Override
        public ContributorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View itemView = layoutInflater.inflate(R.layout.template_contributors_item, parent, false);
            ContributorViewHolder contributorViewHolder = new ContributorViewHolder(itemView);
            return contributorViewHolder;
        }
    }

    /***
     * Decoration to manage spaces between each grid item
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        /**
         * The same pixel offset goes on all four sides, so neighbouring cells are separated by
         * twice the spacing, for example 8 pixels giving 16 pixel gaps and 8 at the grid edges.
         */
        private int spacing;

        public ItemSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        public ItemSpacingDecoration(Context context, int itemSpacingDimen) {
            // Converts the dimension resource to whole pixels before delegating to the pixel
            // constructor.
            this(context.getResources().getDimensionPixelSize(itemSpacingDimen));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }
}
