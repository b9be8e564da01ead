/*
 * Runs a batch of automated posts for one topic. Feeds are fetched through a chain of requests (a
 * token, then collection ids, then streams), listed for selection, and handed one at a time to
 * CreatorActivity. postItems and feeds are parallel lists that share the static currentIndex.
 * startBatch narrows both lists to the selected entries, verifyAccount starts the first post, and
 * each "batch_post_sent" broadcast reaching sentReceiver moves the index on through
 * advanceToNextPost. Child feeds (those with flags) record the parent id from the broadcast in
 * parentIds so later children reuse it, and the last such child is later merged and uploaded as
 * one video. Alarm-started runs pick posts at random, click the post button themselves, and close
 * the app when the run finishes or when loading fails.
 */
package com.welderex.batch_uploading;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.welderex.CreatorActivity;
import com.welderex.VideoClipDownloader;
import com.welderex.api.EventApi;
import com.welderex.api.ProfileApi2;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.UsersDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.LoadingDialog;
import com.welderex.utils.PendingUploadHelper;
import com.welderex.utils.upload.FileUploader;
import com.welderex.utils.upload.UploadListener;
import com.live.hootout.R;

import app.api.response.ApiResponse;
import app.profile.state.ProfileState;
import com.welderex.feed2.ThumbnailItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The activity is the click listener for both the back and post buttons, and onClick passes each
 * click to MyFeedsReplyActivity before handling it here.
 */
public class BatchActivity extends MyFeedsReplyActivity {
    /**
     * Rows shown in the list, kept index for index with feeds, so entry i here describes
     * feeds.get(i). Both lists are created together in readIntentExtras, grown together by each
     * stream reply and replaced together by startBatch.
     */
    private List<PostItem> postItems = null;
    private List<ProfileState> feeds = null;

    /**
     * topic, eventId, accountId and eventName keep these defaults only when the launching intent
     * has no extras. Otherwise readIntentExtras overwrites them, with null or zero for any missing
     * key.
     */
    private String topic = "politics";
    /**
     * startPost also replaces this whenever a feed's sync time loads an event, so later posts keep
     * the last loaded event unless their own loads.
     */
    private Long eventId = 5704393160655959L;
    /**
     * Parsed from AppUtils.userPrefix when the instance is constructed, and replaced by the
     * BATCH_UPLOAD_ACCOUNT_ID extra when extras exist.
     */
    private Integer accountId = Integer.parseInt(AppUtils.userPrefix);
    private String eventName = "#YoutubeSinglePost";
    private EventsDataDTO eventsData = null;
    private String accountName = "";


    /**
     * Forwarded to CreatorActivity only when non-empty.
     */
    private String replacementHashtags = "";
    /**
     * Saved through saveAutopostLanguage as soon as it is read, and reset to
     * "LANGUAGE_CODE_NO_LANGUAGE" at the end of a batch and before an exit.
     */
    private String selectedLanguage = "";
    /**
     * True for runs started with ALARM_BASED_AUTO_BATCH_POSTING. It enables random picks, the
     * automatic click and exiting on failure, and autoClickOnLayout clears it after its one click.
     */
    private boolean alarmBasedAutoPosting = false;

    private RecyclerView recyclerView = null;
    private LinearLayoutManager layoutManager = null;
    private PostListAdapter adapter = null;
    private TextView topicView;
    private TextView eventNameView;
    private TextView accountView;
    private RelativeLayout postButton = null;
    /**
     * Set by the automatic click and checked once the last post is done, where it triggers the
     * completion broadcast and the exit.
     */
    private boolean finishAfterPost = false;
    /**
     * The number of rows picked at random on alarm runs. Fewer are picked when the list is
     * shorter.
     */
    private int randomPickCount = 3;
    /**
     * The cap on checked rows that the row click handler enforces.
     */
    private int maxSelection = 5;

    /**
     * verifyAccount starts the first post only when both this and userLoaded are true.
     */
    private boolean feedsLoaded = false;
    private boolean userLoaded = false;

    /**
     * Passed as the request tag to every API client created here.
     */
    private static final String TAG = BatchActivity.class.getName();

    private LoadingDialog loadingDialog;

    /**
     * Static, so every instance of this activity shares one position, and it outlives the instance
     * within the process. It indexes both postItems and feeds. readIntentExtras resets it to 0
     * when the intent carries extras, and startBatch resets it for each batch.
     */
    private static int currentIndex = 0;

    /**
     * Guards against registering or unregistering sentReceiver twice. While it is true, stream
     * replies are also ignored so the narrowed lists stay intact.
     */
    private boolean receiverRegistered = false;
    private TextView postingCompleteView;

    /**
     * Keyed by a child feed's flag value. It holds the parentId from the first broadcast that
     * returned a nonzero one for that key. clearParentIds creates it, so it must run before any
     * broadcast is handled.
     */
    private SparseIntArray parentIds;
    private ProfileState pendingFeed = null; // holds last successful child feed

    /* ===================== BROADCAST RECEIVER ===================== */

    private BroadcastReceiver sentReceiver = new BroadcastReceiver() {

        // Handles UPLOADINTENT broadcasts while a batch runs. "batch_post_sent" settles the parent
        // bookkeeping for the post at currentIndex, logs its video id and schedules the next post,
        // while "progress" only updates the current row's bar. Any exception, including one from a
        // missing action extra, is logged and swallowed, and in that case the batch does not
        // advance.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getStringExtra("action");

            try {
                if (action.equals("batch_post_sent")) {

                    // ======================= PARENT / CHILD LOGIC =======================

                    ProfileState currentFeed = feeds.get(currentIndex);

                    // A feed with flags is treated as a child, and its flag value keys its parent.
                    // Only the first child of a parent whose reply carries a nonzero parentId
                    // stores it and becomes pendingFeed. A zero reply stores nothing, so the next
                    // child of that parent tries again. Example: flags 7 and parentId 120 with no
                    // key 7 yet stores 7→120.
                    if (currentFeed.hasFlags()) {
                        // CHILD FEED
                        int currentParent = currentFeed.getFlags();
                        int responseParent = intent.hasExtra("parentId") ? intent.getIntExtra("parentId", 0) : 0;

                        if (parentIds.indexOfKey(currentParent) < 0) {

                            if (responseParent != 0) {
                                parentIds.put(currentParent, responseParent);
                                pendingFeed = new ProfileState(currentFeed);
                            }
                        }

                    } else {
                        // For a post without flags, the next feed's flag value is checked. If it
                        // has no stored parent, the pending child's video is merged and uploaded
                        // now and pendingFeed is cleared. On the last post nothing happens here,
                        // and the end branch of advanceToNextPost does the upload instead.
                        int nextPos = currentIndex + 1;

                        if (nextPos < feeds.size()) {
                            ProfileState nextFeed = feeds.get(nextPos);
                            int nextParent = nextFeed.getFlags();

                            if (parentIds.indexOfKey(nextParent) < 0) {
                                if (pendingFeed != null) {
                                    uploadConcatenatedVideo();
                                }
                                // uploadConcatenatedVideo reads pendingFeed's extras and parent id
                                // before it returns, so clearing it here does not change the
                                // request already sent.
                                pendingFeed = null; // reset after upload
                            }
                        }
                    }
                    // ======================= END PARENT / CHILD LOGIC =======================

                    String postedUniqueId = intent.getStringExtra("UNIQUEID");
                    AppLog.verbose("BATCH_POST_INTENT", "batch post received no. : " + currentIndex);

                    // When the reply names a video and the current feed has a "$sku" extra, one
                    // entry is appended to the log. For sku S1 and VID_ID abc the entry is "S1, "
                    // followed by the cdn_url resource and "/abc".
                    if (intent.hasExtra("VID_ID")) {
                        Map<String, String> dpoDataMap = feeds.get(currentIndex).getExtras();
                        if (dpoDataMap != null && dpoDataMap.get("$sku") != null) {
                            String idFromIntent = dpoDataMap.get("$sku");
                            String vid_id = intent.getStringExtra("VID_ID");
                            vid_id = context.getResources().getString(R.string.cdn_url) + "/" + vid_id;
                            String vidProduction = idFromIntent+", "+vid_id;
                            appendVideoLog(vidProduction, context);
                        }

                    }


                    // Advancing comes last so the parent bookkeeping above uses the index of the
                    // post that was just sent.
                    advanceToNextPost();

                } else if (action.equals("progress")) {
                    // A missing progress extra reads as 10. The value goes to the row at
                    // currentIndex, and the whole list is then redrawn.
                    int progress = intent.getIntExtra("progress", 10);
                    String uniqueId = intent.getStringExtra("UNIQUEID");
                    PostItem item = postItems.get(currentIndex);
                    item.setProgress(progress);
                    adapter.notifyDataSetChanged();
                    AppLog.verbose("BATCH_POST_INTENT", "batch post received no. : " + currentIndex);
                }
            } catch (Exception e) {
                AppLog.verbose("BATCH_POST_INTENT", "Exception catch.." + currentIndex);
                e.printStackTrace();
            }
        }
    };

    /**
     * Waits one second on a Handler bound to the calling thread's looper, then moves currentIndex
     * on. While posts remain it starts the next feed, and a child whose parent id is already known
     * first gets setVerified(true) and that id as its status. After the last post it refreshes the
     * profile, shows the completion text, uploads any pending merged video, resets the saved
     * language, unregisters sentReceiver and, on alarm runs, broadcasts completion and exits.
     */
    private void advanceToNextPost() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                currentIndex++;
                AppLog.verbose("BATCH_ACTIVITY_ISSUES",
                        "Running Index = " + currentIndex);

                if (postItems != null &&
                        currentIndex < postItems.size()) {

                    // Get next feed
                    ProfileState feed = feeds.get(currentIndex);

                    // CHILD FEED
                    if (feed.hasFlags()) {

                        // Parent for this child
                        int parentId = feed.getFlags();

                        // If parent exists already in store
                        if (parentIds.indexOfKey(parentId) >= 0) {

                            // mark the child and assign the stored parent ID
                            feed.setVerified(true);
                            // Example: a child with flags 7, started after 7→120 was stored,
                            // starts verified with status 120.
                            feed.setStatus(parentIds.get(parentId));
                        }
                    }
                    startPost(feed);

                } else {

                    // Refresh the stored user profile.
                    refreshUserProfile();

                    AppLog.verbose("BATCH_ACTIVITY_ISSUES", "account has been reset");

                    setPostingCompleteVisible(true);

                    uploadConcatenatedVideo();

                    //reset language code
                    WelderexHelper.saveAutopostLanguage(BatchActivity.this, "LANGUAGE_CODE_NO_LANGUAGE");

                    // Unregister receiver safely
                    if (receiverRegistered) {
                        // Once this runs, receiverRegistered is false, so later stream replies can
                        // append to the lists again.
                        LocalBroadcastManager.getInstance(BatchActivity.this)
                                .unregisterReceiver(sentReceiver);
                        receiverRegistered = false;
                    }

                    // Handle auto posting exit
                    if (finishAfterPost) {
                        LocalBroadcastManager.getInstance(getApplicationContext())
                                .sendBroadcast(new Intent("BATCH_UPLOAD_JOB_COMPLETE_NOTIFICATION"));

                        AppLog.verbose("AUTOBATCHPOSTDEBUG", "App exited");

                        // Cleared so a later manual batch in the same activity does not also exit.
                        finishAfterPost = false;
                        exitAppDelayed();
                    }
                }
            }

        }, 1000);
    }

    /**
     * Reloads the profile for the stored uid and saves it as JSON through loginUser. An empty uid
     * skips the request, errors are ignored, and nothing else at the batch end waits on the reply.
     */
    private void refreshUserProfile() {

        String uid = WelderexHelper.getCurrentUid(this);
        if (TextUtils.isEmpty(uid))
            return;

        ProfileApi2 api = new ProfileApi2(TAG) {
            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onDataLoaded(Object response) {
                UsersDTO dto = (UsersDTO) response;
                if (dto != null) {
                    WelderexHelper.loginUser(
                            new Gson().toJson(dto),
                            BatchActivity.this
                    );
                }
            }
        };
        api.loadUserInfo(uid);
    }

    /**
     * Saves AppUtils.userPrefix as the uid, then loads the account accountId. On success the
     * profile is stored as JSON and, if feeds have loaded, the first feed starts. On an error or a
     * null profile nothing starts and the post button stays disabled from startBatch. By this
     * point feeds holds only the selected entries, because startBatch replaced the list before
     * calling here.
     */
    private void verifyAccount() {

        WelderexHelper.saveUid(this, AppUtils.userPrefix);
        new ProfileApi2(TAG) {

            @Override
            protected void showLoading() {
                // Reset at the start of each load so a true value from an earlier batch cannot
                // count for this one.
                userLoaded = false;
            }

            @Override
            protected void hideLoading() { }

            @Override
            public void onError() {
                // loading error
                userLoaded = false;
            }

            @Override
            public void onDataLoaded(Object response) {
                UsersDTO dto = (UsersDTO) response;
                if (dto != null) {
                    userLoaded = true;
                    String jsonDTo = new Gson().toJson(dto);
                    WelderexHelper.loginFromUserJson(jsonDTo, BatchActivity.this);
                    if (feedsLoaded && userLoaded) {
                        startPost(feeds.get(0));
                    }
                }

            }
        }.loadUserInfo(accountId.toString());
    }

    /**
     * Clicks the post button on the first layout change of the list after an alarm run's random
     * picks. The flag is cleared at once so later layout passes do nothing. finishAfterPost is set
     * after the click, but the click only starts an asynchronous account load, so the flag is in
     * place before any post completes.
     */
    private void autoClickOnLayout() {
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (alarmBasedAutoPosting) {

                    // start posting automatically
                    postButton.performClick();
                    alarmBasedAutoPosting = false;

                    // close app when all posts are done
                    finishAfterPost = true;
                }
            }
        });
    }

    /**
     * Receives the loaded event, or null when it could not be loaded.
     */
    private interface EventLoadCallback {
        void onEventLoaded(EventsDataDTO event);
    }

    /**
     * Uses the event stored locally for evtId when there is one, calling back synchronously.
     * Otherwise it requests the event, stores a non-null reply locally for later calls, and calls
     * back with null on an error or a null reply.
     */
    private void loadEventData(long evtId, EventLoadCallback callback) {
        EventsDataDTO evtDto = AppUtils.loadLocalEventsDto(evtId, getApplicationContext());
        if (evtDto != null) {
            callback.onEventLoaded(evtDto);
        } else {
            EventApi req = new EventApi(TAG) {
                @Override
                protected void showLoading() {
                }

                @Override
                protected void hideLoading() {
                }

                @Override
                public void onError() {
                    callback.onEventLoaded(null);
                }

                @Override
                public void onDataLoaded(Object event) {
                    EventsDataDTO dto = (EventsDataDTO) event;
                    if (dto != null) {
                        AppUtils.saveLocalEventsDto(dto, getApplicationContext());
                        callback.onEventLoaded(dto);
                    } else {
                        callback.onEventLoaded(null);
                    }
                }
            };
            req.getEventData(Long.valueOf(evtId));
        }
    }

    /**
     * Creates the two parallel lists on first use only, so a later intent keeps the rows already
     * loaded. With extras present every batch field is overwritten, currentIndex returns to 0 and
     * the language is saved at once. Without extras the fields keep their current values.
     */
    private void readIntentExtras(final Intent intent) {
        if (postItems == null) {
            postItems = new ArrayList<PostItem>();
            feeds = new ArrayList<ProfileState>();
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            topic = extras.getString("BATCH_UPLOAD_TOPIC");
            eventId = extras.getLong("BATCH_UPLOAD_EVENT_ID");
            accountId = extras.getInt("BATCH_UPLOAD_ACCOUNT_ID");
            eventName = extras.getString("BATCH_UPLOAD_EVENT_NAME");
            eventsData = (EventsDataDTO) extras.getSerializable("BATCH_UPLOAD_EVENTS_DATA_DTO");
            accountName = extras.getString("BATCH_UPLOAD_ACCOUNT_NAME");
            // A missing key leaves this null, which launchCreator treats as no hashtags.
            replacementHashtags = extras.getString("BATCH_UPLOAD_REPLACEMENT_HASHTAGS", null);
            selectedLanguage = extras.getString("BATCH_UPLOAD_SELECTED_LANGUAGE", "LANGUAGE_CODE_NO_LANGUAGE");
            currentIndex = 0;
            alarmBasedAutoPosting = extras.getBoolean("ALARM_BASED_AUTO_BATCH_POSTING", false);

            //saving selected language code:
            WelderexHelper.saveAutopostLanguage(BatchActivity.this, selectedLanguage);

            AppLog.verbose("asdasd", "" + alarmBasedAutoPosting);

            // On alarm runs the window is flagged to show over the lock screen, turn the screen
            // on, keep it on and dismiss the keyguard.
            if (alarmBasedAutoPosting && getWindow() != null) {
                // always show on locked screen
                getWindow().addFlags(
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                );
            }

            AppLog.verbose("BATCH_POST_INTENT", "topic : " + topic);
            AppLog.verbose("BATCH_POST_INTENT", "eventId : " + eventId);
            AppLog.verbose("BATCH_POST_INTENT", "eventName : " + eventName);
            AppLog.verbose("BATCH_POST_INTENT", "accountId : " + accountId);
            AppLog.verbose("BATCH_POST_INTENT", "accountName : " + accountName);
            AppLog.verbose("BATCH_POST_INTENT", "replacementHashtags : " + replacementHashtags);
            AppLog.verbose("BATCH_POST_INTENT", "AutoPostLangCode : " + selectedLanguage);
        }
    }

    /**
     * A feed with a sync time uses it as an event id. The event loaded for it replaces eventId and
     * eventsData before CreatorActivity starts, and if it fails to load the previous event is
     * kept. Either way launchCreator runs for the feed.
     */
    private void startPost(ProfileState feed) {
        if (feed.hasSyncTime()) {
            loadEventData(feed.getSyncTime(), new EventLoadCallback() {
                @Override
                public void onEventLoaded(EventsDataDTO event) {
                    if (event != null) {
                        eventId = event.getEventDataId();
                        eventsData = event;
                    }
                    launchCreator(feed);
                }
            });
        } else {
            launchCreator(feed);
        }
    }

    /**
     * Appends to vidProduction.txt in the app's external "Assets" files directory, creating the
     * file if needed. Each call writes a line separator, the entry and another separator, so
     * consecutive entries are separated by an empty line. Write failures are logged and otherwise
     * ignored.
     */
    private void appendVideoLog(String vidProduction, Context context) {
        String path = "vidProduction" + ".txt";
        try {
            // Creates a file in the primary external storage space of the
            // current application.
            // If the file does not exists, it is created.
            File testFile = new File(context.getExternalFilesDir("Assets"), path);
            if (!testFile.exists())
                testFile.createNewFile();

            // Adds a line to the file
            FileOutputStream fos = new FileOutputStream(testFile, true);
            // Closing the writer in the finally block also closes fos.
            OutputStreamWriter osw = new OutputStreamWriter(fos);
            try {
                // Writes the string to the file
                osw.write(System.lineSeparator());
                osw.append(vidProduction);
                osw.append(System.lineSeparator());
            } finally {
                osw.close();
            }
        } catch (IOException e) {
            // Unable to create or write the file.
            AppLog.debug("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Hands one feed to CreatorActivity as an auto-post share. The intent carries the feed's name
     * as the shared text, the feed itself, its last-updated time, and the batch's event, language
     * and topic. onActivityResult matches request code 81. Gson turns a null eventsData into the
     * text null.
     */
    private void launchCreator(ProfileState feed) {
        Intent intent = new Intent(BatchActivity.this, CreatorActivity.class);
        intent.putExtra("SHARE_RECEIVED_FROM_EXTERNAL_APP", true);
        intent.putExtra("SHARE_RECEIVED_TEXT", feed.getName());
        intent.putExtra("AUTO_POST_SHARE", true);
        intent.putExtra("IS_AUTOUPLOADENABLED", false);
        intent.putExtra("AUTO_POST_SHARE_EVENT_ID", eventId);
        intent.putExtra("URL_DRIVEN_EVENTS_DATA_DTO", new Gson().toJson(eventsData));
        intent.putExtra("AUTO_POST_SHARE_PUBLISHED_DATE", feed.getLastUpdated());
        intent.putExtra("AUTO_POST_FEEDLY_DTO", feed);
        intent.putExtra("AUTO_POST_SELECTED_LANGUAGE", selectedLanguage);
        intent.putExtra("AUTO_POST_FEEDLY_TOPIC", topic);
        if (!TextUtils.isEmpty(replacementHashtags))
            intent.putExtra("AUTO_POST_SHARE_REPLACEMENT_HASHTAGS", replacementHashtags);
        startActivityForResult(intent, 81);
    }

    /**
     * Three chained calls: a token, then the collection ids for the topic, then one stream request
     * per id. A failed token step stops silently, or exits on alarm runs. Later failures disable
     * the button, show a toast and, on alarm runs, exit.
     */
    private void loadFeeds(String topic) {
        //start fetching token
        IxnoRixClient fetchTokenRequest = new IxnoRixClient(TAG) {

            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            public void onError() {
                //token error
                if (alarmBasedAutoPosting) {
                    exitAppDelayed();
                }
            }

            @Override
            public void onDataLoaded(final Object what) {
                ApiResponse response = (ApiResponse) what;
                // The token is the message of a successful response. An unsuccessful response ends
                // the chain, and the app exits only on alarm runs.
                if (response.getSuccess()) {
                    String token = response.getMsg();

                    IxnoRixClient collectionIdsRequest = new IxnoRixClient(requestTag) {
                        @Override
                        protected void showLoading() {

                        }

                        @Override
                        protected void hideLoading() {

                        }

                        @Override
                        public void onError() {
                            //error in getting the list of feeds
                            feedsLoaded = false;
                            postButton.setEnabled(false);
                            postButton.setAlpha(0.3f);
                            AppUtils.showShortToast(getResources().getString(R.string.sorry_could_not_retreive_data), BatchActivity.this);

                            if (alarmBasedAutoPosting) {
                                exitAppDelayed();
                            }

                        }

                        @Override
                        public void onDataLoaded(final Object what) {
                            List<String> ids = (List<String>) what;

                            // One streamRequest object is reused for every id, so its onDataLoaded
                            // runs once per reply. Each non-empty reply is appended to the lists,
                            // and an empty reply runs the no-feeds branch whatever earlier replies
                            // did.
                            IxnoRixClient streamRequest = new IxnoRixClient(requestTag) {
                                @Override
                                protected void showLoading() {

                                }

                                @Override
                                protected void hideLoading() {

                                }

                                @Override
                                public void onError() {
                                    // load stream error
                                    feedsLoaded = false;
                                    postButton.setEnabled(false);
                                    postButton.setAlpha(0.3f);
                                    AppUtils.showShortToast(getResources().getString(R.string.sorry_could_not_retreive_data), BatchActivity.this);
                                    if (alarmBasedAutoPosting) {
                                        exitAppDelayed();
                                    }
                                }

                                @Override
                                public void onDataLoaded(final Object what) {

                                    AppLog.verbose("asdasd", "cling " + alarmBasedAutoPosting);

                                    // Replies that arrive while a batch runs are dropped, so the
                                    // lists narrowed by startBatch stay as they are until
                                    // sentReceiver is unregistered.
                                    if (receiverRegistered) return;

                                    // load stream complete now, feed in the data.
                                    List<ProfileState> profiles = (List<ProfileState>) what;
                                    if (profiles != null && profiles.size() > 0) {
                                        // Each stream reply that arrives while no batch is running
                                        // appends to postItems and feeds in the
                                        // same order, keeping them parallel, and rebuilds the
                                        // adapter over postItems.
                                        for (int position = 0; position < profiles.size(); position++) {
                                            ProfileState feed = profiles.get(position);
                                            PostItem item = new PostItem();
                                            item.setIndex(position);
                                            item.setTitle(feed.getEmail());
                                            item.setSource(feed.getName());
                                            item.setPublishedDate(feed.getLastUpdated());
                                            postItems.add(item);
                                        }

                                        feeds.addAll(profiles);

                                        // take as loaded
                                        recyclerView.setLayoutManager(layoutManager);
                                        // A new adapter is built over the same postItems list on
                                        // each reply, and its count of checked rows starts from
                                        // the items already selected.
                                        adapter = new PostListAdapter(postItems);

                                        recyclerView.setAdapter(adapter);

                                        feedsLoaded = true;
                                        postButton.setEnabled(true);
                                        postButton.setAlpha(1f);

                                        // auto click

                                        if (alarmBasedAutoPosting) {

                                            // Picks up to randomPickCount distinct rows. Each pass
                                            // keeps drawing until it gets an index not yet chosen,
                                            // and the outer loop runs at most totalPosts times.
                                            // With 10 rows, 3 distinct rows are checked. With 2
                                            // rows, both are checked and the loop ends after two
                                            // passes.
                                            int totalPosts = postItems.size();
                                            int needed = randomPickCount;
                                            long seed = System.currentTimeMillis();
                                            Random random = new Random(seed);
                                            List<Integer> selected = new ArrayList<>();

                                            loopEnd:
                                            for (int i = 0; i < totalPosts; i++) {

                                                int pick;

                                                // pick unique index
                                                do {
                                                    pick = random.nextInt(totalPosts);
                                                } while (selected.contains(pick));

                                                selected.add(pick);

                                                // mark selected
                                                PostItem item = postItems.get(pick);
                                                item.setSelected(true);

                                                if (selected.size() == needed) break loopEnd;
                                            }

                                            autoClickOnLayout();
                                        }

                                    } else {
                                        //no feeds available in list
                                        feedsLoaded = false;
                                        postButton.setEnabled(false);
                                        postButton.setAlpha(0.3f);
                                        AppUtils.showShortToast(getResources().getString(R.string.no_feeds_available), BatchActivity.this);

                                        if (alarmBasedAutoPosting) {
                                            exitAppDelayed();
                                        }
                                    }
                                }
                            };

                            if (ids.size() > 0) {
                                for (String id : ids) {

                                    // The window passed to each stream request is 3 hours on alarm
                                    // runs and 30 days otherwise.
                                    long timeInMs = AppUtils.hoursToMillis(1);
                                    if (alarmBasedAutoPosting) {
                                        timeInMs = AppUtils.hoursToMillis(3);
                                    } else {
                                        timeInMs = AppUtils.daysToMillis(30);
                                    }
                                    streamRequest.loadFeedlyStream(id, token, timeInMs);
                                }
                            } else {
                                // no feed id available
                                feedsLoaded = false;
                                postButton.setEnabled(false);
                                postButton.setAlpha(0.3f);
                                AppUtils.showShortToast(getResources().getString(R.string.no_feeds_available), BatchActivity.this);
                                if (alarmBasedAutoPosting) {
                                    exitAppDelayed();
                                }
                            }

                        }
                    };

                    collectionIdsRequest.loadFeedlyCollectionIds(token, topic);
                } else if (alarmBasedAutoPosting) {
                    exitAppDelayed();
                }
            }
        };

        fetchTokenRequest.fetchFeedlyToken();
    }

    /**
     * Toggled at the end of a batch and hidden in onCreate.
     */
    private void setPostingCompleteVisible(boolean visible) {
        postingCompleteView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * AppUtils.navigationBarHeightPx is used as the bottom margin in pixels for the button and the list.
     * Nothing changes when it is 0 or less.
     */
    private void applyBottomMargins() {
        WelderexHelper.getCurrentUid(BatchActivity.this);
        if (AppUtils.navigationBarHeightPx > 0) {
            if (postButton != null) {
                // These casts require both views to sit directly inside a RelativeLayout.
                RelativeLayout.LayoutParams postBtnParams = (RelativeLayout.LayoutParams) postButton.getLayoutParams();
                postBtnParams.setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);
                postButton.setLayoutParams(postBtnParams);
            }
            if (recyclerView != null) {
                RelativeLayout.LayoutParams recyclerParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
                recyclerParams.setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);
                recyclerView.setLayoutParams(recyclerParams);
            }
        }
    }

    /**
     * If the new intent has no extras, these fields stay cleared instead of keeping the previous
     * batch's values. With extras present, readIntentExtras overwrites them anyway.
     * selectedLanguage and replacementHashtags are left as they are.
     */
    private void resetIntentState() {
        topic = "";
        eventId = 0L;
        accountId = 0;
        accountName = "";
        eventName = "";
        eventsData = null;
        alarmBasedAutoPosting = false;
    }

    /**
     * Creates parentIds on first use. startBatch calls this before verifyAccount starts the first
     * post, so the map exists before any broadcast arrives.
     */
    private void clearParentIds() {
        if (parentIds == null) parentIds = new SparseIntArray();
        parentIds.clear();
    }

    /**
     * Does nothing without a pending child. Otherwise it takes a HashMap copy of the child's
     * extras and loads the single post whose id is the parent stored for the child's flag value.
     * It then downloads and merges that post's clips, uploads the merged file as video/mp4 and,
     * when "$sku" is present, appends "<sku>, <videoId>" to the video log. A request error or null
     * reply is ignored, and a failed upload is only logged.
     */
    private void uploadConcatenatedVideo() {

        if (pendingFeed == null) return;

        Map<String, String> mapData = new HashMap<>(pendingFeed.getExtras());

        IxnoRixClient request = new IxnoRixClient(TAG) {
            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onDataLoaded(final Object what) {
                ThumbnailItem thumbnailItem = (ThumbnailItem) what;

                List<String> vid_full_urls = new ArrayList<>();
                if (thumbnailItem != null) {
                    VideoClipDownloader.fetchAndMerge(thumbnailItem, new VideoClipDownloader.VideoMergeListener() {
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onDownloadsFinished() {
                        }

                        @Override
                        public void onMerged(String mergedFilePath) {
                            // upload file
                            File fileToUpload = new File(mergedFilePath);
                            String fileName = fileToUpload.getName();
                            FileUploader postCallbacks = new FileUploader();
                            postCallbacks.prepareAndUpload(fileToUpload, fileName, "vid", new UploadListener() {
                                @Override
                                public void onUploadSuccess(String videoId) {
                                    AppLog.verbose("CONCAT_UPLOAD", videoId);
                                    if(mapData.get("$sku") !=null){
                                        String vidProduction = mapData.get("$sku")+", "+videoId;
                                        appendVideoLog(vidProduction, BatchActivity.this);
                                    }

                                }
                                @Override
                                public void onUploadFailed() {
                                    AppLog.verbose("CONCAT_UPLOAD", "concatenated video upload failed");
                                }
                            }, "video/mp4", false, BatchActivity.this);
                        }

                    }, BatchActivity.this);
                }
            }

        };
        // The id is looked up synchronously here, and a missing key reads as 0 from
        // SparseIntArray.get. Example: flags 7 with 7→120 stored requests "120".
        request.loadSinglePost(Integer.toString(parentIds.get(pendingFeed.getFlags())));
    }

    /**
     * Warns with a toast, resets the saved language at once, and removes the task five seconds
     * later on the calling thread's looper.
     */
    private void exitAppDelayed() {
        AppUtils.showLongToast(getResources().getString(R.string.app_will_exit_in_few_moments), BatchActivity.this);
        WelderexHelper.saveAutopostLanguage(BatchActivity.this, "LANGUAGE_CODE_NO_LANGUAGE");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishAndRemoveTask();
            }
        }, 5000);
    }

    /**
     * Shows each non-empty header value after passing it to WelderexHelper.identity.
     * TextUtils.isEmpty treats null as empty, so keys missing from the intent leave the layout's
     * own text in place.
     */
    private void showIntentTexts() {
        if (!TextUtils.isEmpty(topic)) {
            WelderexHelper.identity(topic);
            topicView.setText(topic);
        }
        if (!TextUtils.isEmpty(eventName)) {
            WelderexHelper.identity(eventName);
            eventNameView.setText(eventName);
        }
        if (!TextUtils.isEmpty(accountName)) {
            WelderexHelper.identity(accountName);
            accountView.setText(accountName);
        }
    }

    /**
     * Narrows the lists to the checked rows and starts the batch. The selected feeds are read
     * before postItems is replaced, because getSelectedFeeds maps row positions in the current
     * postItems onto feeds. Afterwards index i in both lists is the i-th selected post. With
     * nothing selected, only a toast appears.
     */
    private void startBatch() {

        List<PostItem> newPostItems = adapter.getSelectedPosts();
        List<ProfileState> newFeeds = adapter.getSelectedFeeds();

        if (newPostItems == null || newPostItems.size() == 0 || newFeeds == null || newFeeds.size() == 0) {
            AppUtils.showLongToast(getResources().getString(R.string.select_atleast_one_feed), BatchActivity.this);
            return;
        }

        postItems.clear();
        postItems.addAll(newPostItems);

        feeds.clear();
        feeds.addAll(newFeeds);

        // Disabled here so the button cannot start a second batch over the running one.
        postButton.setEnabled(false);
        postButton.setAlpha(0.3f);
        // Registered once, whether this is the first batch or a repeat.
        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("UPLOADINTENT");
            LocalBroadcastManager.getInstance(this).registerReceiver(sentReceiver, intentFilter);
            receiverRegistered = true;
        }

        currentIndex = 0;
        clearParentIds();
        verifyAccount();

    }

    /**
     * Row state for the list: title and source text, the checked flag read by startBatch, and the
     * progress value set from broadcasts.
     */
    private class PostItem {
        private String source;
        private String title;
        private boolean selected = false;
        private int progress;

        public int getProgress() {
            return progress;
        }

        public void setIndex(int position) {
        }

        public void setPublishedDate(long lastUpdated) {
        }

        public void setTitle(String name) {
            title = name;
        }

        public void setSelected(boolean b) {
            selected = b;

        }

        public String getTitle() {
            return title;
        }

        public void setProgress(int p) {
            progress = p;
        }

        public void setUniqueId(String uniqueId) {
        }

        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Reads the activity's postItems field on every call rather than keeping the constructor
     * argument. It also enforces the maxSelection cap while rows are toggled.
     */
    private class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.PostViewHolder> {

        public PostListAdapter(List<PostItem> list) {

            checkList(list);
        }

        /**
         * Field initializers run before the constructor body, so selectedCount is already 0 when
         * this adds the checked items to it.
         */
        private void checkList(List<PostItem> list) {
            int count = 0;
            if (list != null) {
                count = list.size();
                for (PostItem item : list) {
                    if (item.isSelected()) selectedCount++;
                }
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Returning the position as the view type gives every row its own type, so
            // RecyclerView does not reuse a holder from one position at another.
            return position;
        }

        @Override
        public int getItemCount() {
            return postItems.size();
        }

        @Override
        public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.batch_post_item, parent, false);
            PostViewHolder holder = new PostViewHolder(view);
            return holder;
        }

        /**
         * Raised and lowered by row clicks and compared with maxSelection before a row can be
         * checked.
         */
        private int selectedCount = 0;

        /**
         * Maps each checked row to the feed at the same position. indexOf finds the row through
         * equals, which PostItem does not override, so the match is the row itself. Example: with
         * rows 0 and 2 checked, feeds 0 and 2 are returned in that order.
         */
        private List<ProfileState> getSelectedFeeds() {
            List<Integer> positions = new ArrayList<>();
            for (PostItem item : postItems) {
                if (item.isSelected()) {
                    positions.add(postItems.indexOf(item));
                }
            }

            List<ProfileState> selectedFeeds = new ArrayList<>();

            if (positions.size() > 0) {
                for (Integer position : positions) {
                    selectedFeeds.add(feeds.get(position));
                }
            }

            return selectedFeeds;
        }

        /**
         * Returns checked rows in list order, the same order getSelectedFeeds uses, which keeps
         * the two results parallel.
         */
        private List<PostItem> getSelectedPosts() {
            List<PostItem> selectedPosts = new ArrayList<>();

            for (PostItem item : postItems) {
                if (item.isSelected()) {
                    selectedPosts.add(item);
                }
            }

            return selectedPosts;
        }


        @Override
        public void onBindViewHolder(final PostViewHolder holder, int position) {
            // The position is captured at bind time, and the click handler below uses this
            // captured value.
            final int adapterPosition = holder.getAdapterPosition();
            PostItem item = postItems.get(adapterPosition);
            holder.titleView.setText(item.getTitle());

            // Format source text
            String sourceTitle = getResources().getString(R.string.source);
            String constant = sourceTitle + " : ";
            String source = item.getSource();

            source = constant + source;

            SpannableStringBuilder strBuilder = new SpannableStringBuilder(source);
            StyleSpan styledSpan = new StyleSpan(Typeface.BOLD);
            // The span covers only the label. It starts where the label first appears, which is 0,
            // and ends at the label's length. With a six-letter label and source "abc", the text
            // is the label followed by " : abc", bold from 0 to 6.
            strBuilder.setSpan(styledSpan, source.indexOf(sourceTitle), sourceTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.sourceView.setText(strBuilder);

            // Show upload progress
            holder.progressBar.setProgress(item.getProgress());

            if (item.isSelected())
                holder.checkedView.setBackground(getResources().getDrawable(R.drawable.image_checked));
            else
                holder.checkedView.setBackground(getResources().getDrawable(R.drawable.image_unchecked));

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Unchecking a row is not limited. Checking succeeds only while fewer than
                    // maxSelection rows are checked, so with the cap of 5 a sixth check shows a
                    // toast and leaves the row unchecked.
                    if (postItems.get(adapterPosition).isSelected()) {
                        postItems.get(adapterPosition).setSelected(false);
                        selectedCount--;

                        holder.checkedView.setBackground(getResources().getDrawable(R.drawable.image_unchecked));

                    } else if (selectedCount < maxSelection) {
                        postItems.get(adapterPosition).setSelected(true);
                        selectedCount++;

                        holder.checkedView.setBackground(getResources().getDrawable(R.drawable.image_checked));
                    } else {
                        AppUtils.showLongToast(getResources().getString(R.string.only_num_feeds_can_be_selected), BatchActivity.this);
                    }
                }
            });
        }

        public class PostViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;
            public TextView sourceView;
            public ProgressBar progressBar;
            public ImageView checkedView;

            public PostViewHolder(View view) {
                super(view);
                titleView = (TextView) view.findViewById(R.id.text_title);
                sourceView = (TextView) view.findViewById(R.id.text_source);
                progressBar = (ProgressBar) view.findViewById(R.id.upload_progress_bar);
                checkedView = (ImageView) view.findViewById(R.id.checkedImg);
            }
        }
    }

    /**
     * Handles CreatorActivity's result for request 81. When the result asks for "send_post", the
     * "content_to_send" extra is dispatched through PendingUploadHelper. The unique id then goes
     * to the current row while currentIndex is within the list. Other results do nothing here, and
     * the batch only moves on through the broadcast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 81 && resultCode == Activity.RESULT_OK) {
            String uniqueId = data.getStringExtra("UNIQUEID");

            Bundle args = data.getExtras();

            if (args != null && args.containsKey("action") && "send_post".equals(args.getString("action"))) {
                String iddata = args.getString("content_to_send");

                new PendingUploadHelper(this).dispatchUpload(iddata);
            }
            if (currentIndex < postItems.size()) {
                postItems.get(currentIndex).setUniqueId(uniqueId);
            }


        }
    }

    /**
     * Unregisters sentReceiver if it is registered, then finishes.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(this.sentReceiver);
            receiverRegistered = false;
        }
        finish();
    }

    /**
     * The post case runs startBatch, and alarm runs reach it through performClick from
     * autoClickOnLayout.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_post:
                startBatch();
            default:
                break;
        }
    }

    /**
     * Views are looked up before readIntentExtras and loadFeeds, because their callbacks use
     * postButton, recyclerView and the header text views. The intent is read before loadFeeds so
     * the request uses its topic.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch);

        recyclerView = (RecyclerView) findViewById(R.id.posts_recyclerview);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        topicView = (TextView) findViewById(R.id.text_topic);
        eventNameView = (TextView) findViewById(R.id.text_event_name);
        accountView = (TextView) findViewById(R.id.text_account);
        topicView = (TextView) findViewById(R.id.text_topic);
        postingCompleteView = (TextView) findViewById(R.id.text_posting_complete);
        setPostingCompleteVisible(false);

        postButton = (RelativeLayout) findViewById(R.id.btn_post);

        TextView btnBack = (TextView) findViewById(R.id.btn_back);

        postButton.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        loadingDialog = new LoadingDialog(BatchActivity.this);
        loadingDialog.setMessage(getResources().getString(R.string.loading));
        loadingDialog.setCancelable(false);

        readIntentExtras(getIntent());
        // take all extras and show on the top of the list.
        showIntentTexts();

        // start feeds loading.
        loadFeeds(topic);
    }

    /**
     * Unregisters sentReceiver if a batch left it registered, so LocalBroadcastManager does not
     * keep a reference to the destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(this.sentReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * Replaces the stored intent and rereads the batch fields, clearing them first. The feed list,
     * the header texts and any running batch are not touched here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        resetIntentState();
        readIntentExtras(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Reapplies the navigation bar bottom margins on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        applyBottomMargins();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
