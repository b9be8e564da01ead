/*
 * Turns a finished creation into a post, a reply, an auto-shared result or a saved template,
 * depending on the argument bundle given to startWithArguments. Text ('t') and image ('i') content
 * is built on a background AsyncTask. Any other content type waits until video processing is
 * complete, either already recorded in the ISCOMPLETE preference or announced by a VIDEOCOMPLETE
 * local broadcast, while VIDEOPROGRESS broadcasts drive a progress dialog. Direct one-to-one posts
 * first resolve a channel through EventLookupCallback and, if needed, ResolvedIdCallback, which
 * call back into prepareAndStartVideo. The background and video paths end in deliverResult, which
 * sets an activity result or opens MyPostActivity and then finishes the host activity;
 * broadcastManager is created in onCreate, so onCreate must precede startWithArguments.
 */
package com.welderex.creator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.welderex.CreatorActivity;
import com.welderex.TextPosterFragment;
import com.welderex.custom.TimerFragment;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.EventsDataDTO;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.ui.TemplateSaver;
import com.welderex.ui.common.ThemedProgressDialog;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.CommonHelper;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostingHelper;
import com.welderex.utils.upload.FileUploader;
import com.welderex.utils.upload.UploadListener;
import com.live.hootout.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.welderex.feed2.ThumbnailItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.lang.ref.WeakReference;

/**
 * Base fragment for the Creator canvas. It receives its arguments via {@link #startWithArguments(Bundle)},
 * posts text and image content in the background and waits for the video processing broadcasts
 * before posting videos. Views come from the abstract {@link #createView} hook.
 */
public abstract class CreatorCanvasFragment extends TimerFragment {

    /**
     * Handed to the subclass through attachPresenter each time setupPage runs.
     */
    public PageConstants presenter = null;

    /**
     * Handed to the subclass through attachPage in setupPage; null until setCurrentPage is called.
     */
    public CreatorCanvasPage currentPage = null;

    /**
     * Set only by a VIDEOCOMPLETE broadcast; together with the ISCOMPLETE preference it decides
     * whether a video post starts at once or waits for that broadcast.
     */
    public boolean videoCompleted = false;
    /**
     * Created in onCreate when still null; registering, unregistering and sending broadcasts all
     * go through it, so those calls need onCreate to have run first.
     */
    public LocalBroadcastManager broadcastManager = null;
    /**
     * Listens for "VIDEOPORCESSINTENT" broadcasts once registerVideoReceiver has run;
     * pendingArguments is always set before registration, so a completion broadcast finds the
     * bundle it needs.
     */
    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            String user = intent.getStringExtra("UNIQUEID");
            // Any broadcast with a non-null UNIQUEID is handled; the id is not compared with the
            // uniqueId field, and broadcasts without one are dropped entirely.
            if (user != null) {
                AppLog.verbose("CreatorCanvasBase", action);

                if ("VIDEOCOMPLETE".equals(action)) {
                    videoCompleted = true;

                    dismissProgressDialog();
                    // The PostingHelper is built from the broadcast's UNIQUEID and hostActivity,
                    // not reused from initFromArguments.
                    PostingHelper uploader = new PostingHelper(user, hostActivity);
                    startVideoCreation(hostActivity, uploader, pendingArguments);
                    notifyCompletionListener();
                } else if ("VIDEOPROGRESS".equals(action)) {
                    int percent = intent.getIntExtra("ffmpegPercentCounts", 0);
                    // A percent of 0 (also the default when the extra is absent) neither creates
                    // nor shows the dialog; for example 42 sets the bar to 42 of the max of 100
                    // set in showProgressDialog.
                    if (percent != 0) {
                        showProgressDialog(hostActivity);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgress(percent);
                        progressDialog.show();
                    }

                } else if ("VIDEOCONVFAILED".equals(action)) {
                    // On failure the loading listener is released and the dialog closed, but
                    // pendingArguments stays set and the receiver stays registered.
                    notifyCompletionListener();
                    dismissProgressDialog();
                    AppUtils.showShortToast("Video creation failed", context);
                }
            }
        }
    };
    /**
     * Captured in initFromArguments and used later by the receiver and the template upload
     * callbacks, which run after the call that set it.
     */
    private Activity hostActivity = null;
    private boolean initialized = false;
    /**
     * Assigned just before registerVideoReceiver so a later VIDEOCOMPLETE broadcast can pass the
     * same bundle to startVideoCreation.
     */
    private Bundle pendingArguments = null;
    /**
     * Names the SharedPreferences file read for ISCOMPLETE and is returned as the UNIQUEID extra
     * in the auto-share result.
     */
    private String uniqueId = null;
    /**
     * Chooses in deliverResult between returning an activity result and opening MyPostActivity;
     * also bypasses routePost in initFromArguments.
     */
    private boolean autoPostShare = false;
    /**
     * Guards registerVideoReceiver and unregisterVideoReceiver so the receiver is registered at
     * most once and only unregistered while registered.
     */
    boolean broadcastRegistered = false;
    private ProgressDialog progressDialog;
    /**
     * Static, so one listener is shared by every instance and outlives any single fragment; it is
     * told to hide loading when video creation completes or fails.
     */
    private static CreatorMediaFragment.LoadingListener completionListener;

    /**
     * Creates and initializes the progress dialog used while the video renders. The dialog is
     * lazily instantiated so multiple calls reuse the same instance.
     */
    private void showProgressDialog(Context context) {
        if (progressDialog == null) {
            progressDialog = new ThemedProgressDialog(context, R.style.MyProgressDialog);
            progressDialog.setMessage(getResources().getString(R.string.processing_video));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the user cannot dismiss it with back; it closes only through
            // dismissProgressDialog.
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Submits the processed video together with the post details taken from the arguments.
     */
    private void startVideoCreation(Context context, PostingHelper jobSubmitter, Bundle args) {
        String vidDim = args.getString("OG_VID_DIM");
        String dim = args.getString("OG_DIM");
        int width = args.getInt("ACT_PREVIEW_WIDTH", 0);
        String actualPreviewSize = null;
        // The preview size is sent only when a width was given, for example 720 and 1280 give
        // "720x1280"; with width 0 it stays null even if a height is present.
        if (width != 0) {
            int height = args.getInt("ACT_PREVIEW_HEIGHT", 0);
            actualPreviewSize = width + "x" + height;
        }
        String filename = args.getString("FILENAME");
        boolean hasSound = args.getBoolean("CONTAINS_AUDIO", false);
        boolean isPortrait = args.getBoolean("IS_CREATOR_PORTRAIT", true);
        boolean isCameraFront = args.getBoolean("cameraFront");
        boolean gallaryvideosource = args.getBoolean("isGalleryMode");
        float durationInSeconds = args.getFloat("VID_DURATION");
        String screenThumbPath = args.getString("videoScreenShotPath");
        String toChannel = args.getString("CHANNELS");
        int replyTargetId = args.getInt("REPLY_PARENTID", 0);
        args.getBoolean("ISPUBLIC", false);
        String contentType = args.getString("cType");
        String videoFinalPath = args.getString("videoFinalPath");

        String channelId = args.getString("eventId");
        String eventDetailsId = args.getString("eventDetailsId");
        String eventHashtags = args.getString("eventHashTags");
        String replacementHashtags = args.getString("AUTO_POST_SHARE_REPLACEMENT_HASHTAGS", null);
        // Replacement hashtags, stored by routePost when present, take precedence over the event's
        // own hashtags.
        if (!TextUtils.isEmpty(replacementHashtags)) {
            eventHashtags = replacementHashtags;
        }
        String eventAttachmentUrl = args.getString("eventAttachmentUrl");
        String attachmentUrl;
        // Which attachment URL is sent depends on the creator activity's usesAttachmentUrl flag,
        // whereas PostSubmitTask instead prefers a non-empty event URL.
        if (CreatorActivity.cameraController.getActivity().usesAttachmentUrl()) {
            attachmentUrl = args.getString("ATTACHMENT_URL");
        } else {
            attachmentUrl = eventAttachmentUrl;
        }
        String attachmentUrlHashtags = args.getString("ATTACHMENT_URL_HASHTAGS", null);
        if (!TextUtils.isEmpty(attachmentUrlHashtags)) {
            // Attachment hashtags are appended with a space, for example "#a" and "#b" give "#a
            // #b", and the joined string is then passed through mergeHashtags.
            eventHashtags = TextUtils.isEmpty(eventHashtags) ? attachmentUrlHashtags : eventHashtags + " " + attachmentUrlHashtags;
            eventHashtags = CommonHelper.mergeHashtags(eventHashtags);
        }
        String attachmentUrlTitle = args.getString("ATTACHMENT_URL_TITLE");
        String attachmentUrlDesc = args.getString("ATTACHMENT_URL_DESC");
        String rawVideoPath = args.getString("rawVideoPath");
        String user = args.getString("UNIQUEID");
        String attachmentUrlTitleHindi = args.getString("ATTACHMENT_URL_TITLE_HINDI");
        boolean isJobTemplate = args.getBoolean("IS_JOB_TEMPLATE", false);
        long jobTemplateId = args.getLong("JOB_TEMPLATE_ID", 0L);
        boolean uploadImmediately = true;
        boolean isReplyMode = args.getBoolean("IS_REPLYMODE");
        int toChannelId = args.getInt("SELECTIONMODE", 0);
        EventsDataDTO eventData = CreatorActivity.cameraController.getEventData();
        // The values travel in an untyped Object array, so the compiler checks neither order nor
        // types; inserting or moving an element shifts every later slot runSubmitTask receives.
        jobSubmitter.runSubmitTask(new Object[]{vidDim, dim, hasSound, isCameraFront, gallaryvideosource,
                rawVideoPath, getResources(), context, videoFinalPath,
                durationInSeconds, false, isPortrait, eventData,
                user, AppUtils.timeoutSeconds, screenThumbPath, filename, contentType,
                uploadImmediately, isReplyMode, toChannelId, null, null, toChannel, replyTargetId, channelId, eventDetailsId,
                actualPreviewSize, eventHashtags, attachmentUrl, attachmentUrlTitle, attachmentUrlDesc, attachmentUrlTitleHindi, isJobTemplate, jobTemplateId}, true, false, getActivity(), new UploadListener() {
            @Override
            public void onUploadSuccess(String result) {
                // A null result still finishes the flow with a null post; a non-null result is
                // parsed with Gson into PostContent first.
                if (result != null) {
                    Gson jsonHelper = new Gson();
                    PostContent responseEvent = jsonHelper.fromJson(result, PostContent.class);
                    finishWithPost(responseEvent);
                } else {
                    finishWithPost(null);
                }

            }

            @Override
            public void onUploadFailed() {
            }
        });
    }
    /** Held while a template's image uploads; the upload reports only while its uploader lives. */
    private FileUploader templateUploader;

    /**
     * Direct one-to-one posts need a channel lookup first; every other post is handed to
     * launchPoster with the bundle.
     */
    private void routePost(Bundle args, PostingHelper postingHelper) {
        boolean isDirectOneToOnePost = args.getBoolean("forDirectOneToOnePost", false);
        if (isDirectOneToOnePost) {

            // Both ids default to "0"; a non-numeric value makes Long.parseLong throw
            // NumberFormatException.
            Long channelId = Long.parseLong(args.getString("eventDetailsId", "0"));
            Long ownerId = Long.parseLong(args.getString("eventOwnerId", "0"));
            // If either id is 0 nothing further happens: no lookup runs and no poster is launched.
            if (channelId != 0L && ownerId != 0L) {
                resolveEventThenStart(ownerId, postingHelper, args);
            }
        } else {
            // A preview reached from a feed reaction has no creator open, so no replacement hashtags.
            String replacementHashtags = CreatorActivity.cameraController == null ? null : CreatorActivity.cameraController.getCameraFragment().getReplacementHashtags();
            if (!TextUtils.isEmpty(replacementHashtags)) {
                // Stored under the key that startVideoCreation reads, so the hashtags reach a
                // later video submission made with this bundle.
                args.putString("AUTO_POST_SHARE_REPLACEMENT_HASHTAGS", replacementHashtags);
            }

            postingHelper.launchPoster(getActivity(), args);
            // Sets the slide animation for the activity transition that follows launchPoster.
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Uploads the creation's image, then saves the page as a template named by the creation's text
     * (TemplateSaver); the creator closes once the server has answered.
     */
    private void saveAsTemplate(Bundle args) {
        // The bundle must carry a ThumbnailItem under "user" whose getPlayerInfo is the path of
        // the image file to upload.
        final ThumbnailItem item = (ThumbnailItem) args.getSerializable("user");
        final String mode = args.getString("cType");
        templateUploader = new FileUploader();
        File image = new File(item.getPlayerInfo());
        templateUploader.uploadFile(image, image.getName(), "Events", new UploadListener() {
            @Override
            public void onUploadSuccess(String url) {
                TemplateSaver saver = new TemplateSaver();
                String json = saver.buildEventJson(1, url, CreatorActivity.cameraController.getActivity().getOrientationMode(), 0, 3, mode,
                        null, hostActivity, item.getEventType(), null, false);
                HashMap<String, String> params = new HashMap<>();
                // Flattens the event JSON's top-level fields into strings: primitives give their
                // string value, objects, arrays and JSON null give their JSON text, so
                // {"a":1,"b":{"c":2}} becomes a="1" and b="{\"c\":2}".
                for (Map.Entry<String, JsonElement> field : new Gson().fromJson(json, JsonObject.class).entrySet()) {
                    params.put(field.getKey(), field.getValue().isJsonPrimitive() ? field.getValue().getAsString() : field.getValue().toString());
                }
                // Written after the flattened fields, so these two values replace any same-named
                // keys from the event JSON.
                params.put("eventName", item.getEventType());
                params.put("uId", AppUtils.userPrefix);
                // The host activity is finished through the createTemplate callback rather than
                // right away.
                saver.createTemplate(params, hostActivity::finish);
            }

            @Override
            public void onUploadFailed() {
                // On upload failure only a toast is shown; the creator stays open and no template
                // request is made.
                AppUtils.showShortToast("Some error occured while adding template.", hostActivity);
            }
        }, "image/webp", true, "EVENT_CONTENT");
    }

    /**
     * Static setter, so the listener applies to every instance and replaces any listener set
     * before.
     */
    public static void setCompletionListener(CreatorMediaFragment.LoadingListener handler) {
        completionListener = handler;
    }
    /**
     * Unregisters the receiver first so no further video broadcasts re-enter this flow, then
     * resets shared creator state before deliverResult finishes the activity.
     */
    private void finishWithPost(PostContent post) {
        unregisterVideoReceiver();
        CreatorActivity.cameraController.disableEditing();
        PageManager.reset();
        TextPosterFragment.setPendingMessage(null);
        deliverResult(post);
    }

    /**
     * Builds a text or image post off the main thread and delivers it on the main thread.
     */
    private static class PostSubmitTask extends AsyncTask<Void, Void, PostContent> {

        private Bundle args;
        private PostingHelper uploader;
        private WeakReference<CreatorCanvasFragment> fragmentRef;

        /**
         * Holds the fragment weakly so a running task does not keep it alive.
         */
        PostSubmitTask(CreatorCanvasFragment fragment, Bundle args, PostingHelper uploader) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.args = args;
            this.uploader = uploader;
        }

        @Override
        protected PostContent doInBackground(Void... params) {
            // If the fragment has been garbage collected the task produces null and onPostExecute
            // then returns at once.
            CreatorCanvasFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            String user = args.getString("UNIQUEID");
            String contentType = args.getString("cType");
            String channelId = args.getString("eventId");
            String eventDetailsId = args.getString("eventDetailsId");
            String eventHashtags = args.getString("eventHashTags");
            String eventAttachmentUrl = args.getString("eventAttachmentUrl");
            String attachmentUrl;
            // Here a non-empty event attachment URL wins and ATTACHMENT_URL is only the fallback.
            if (TextUtils.isEmpty(eventAttachmentUrl)) {
                attachmentUrl = args.getString("ATTACHMENT_URL");
            } else {
                attachmentUrl = eventAttachmentUrl;
            }
            String attachmentUrlHashtags = args.getString("ATTACHMENT_URL_HASHTAGS", null);
            if (!TextUtils.isEmpty(attachmentUrlHashtags)) {
                eventHashtags = TextUtils.isEmpty(eventHashtags) ? attachmentUrlHashtags : eventHashtags + " " + attachmentUrlHashtags;
                eventHashtags = CommonHelper.mergeHashtags(eventHashtags);
            }
            String attachmentUrlTitle = args.getString("ATTACHMENT_URL_TITLE");
            String attachmentUrlDesc = args.getString("ATTACHMENT_URL_DESC");
            String attachmentUrlTitleHindi = args.getString("ATTACHMENT_URL_TITLE_HINDI");
            boolean uploadImmediately = true;
            boolean isReplyMode = args.getBoolean("IS_REPLYMODE");
            String toChannel = args.getString("CHANNELS");
            int replyTargetId = args.getInt("REPLY_PARENTID", 0);
            args.getBoolean("ISPUBLIC", false);
            int toChannelId = args.getInt("SELECTIONMODE", 0);
            boolean isJobTemplate = args.getBoolean("IS_JOB_TEMPLATE", false);
            long jobTemplateId = args.getLong("JOB_TEMPLATE_ID", 0L);

            ThumbnailItem item = (ThumbnailItem) args.getSerializable("user");
            // copy the image to persistent storage and point the item at the copy
            File oldPath = new File(item.getPlayerInfo());
            // The target file is created before the source is checked, whether or not the copy
            // then happens.
            File newPath = CommonHelper.createImageFile(null, "HootImages", fragment.getContext());
            // When the source file is missing, the item keeps its original path and setUserValue
            // is not called.
            if (oldPath.exists()) {
                CommonHelper.copyFileAndRegister(fragment.getContext(), oldPath, newPath);
                item.setUserValue(user);
                item.setPlayerInfo(newPath.getAbsolutePath());
            }

            // buildPostRecord runs on the worker thread and its PostContent becomes the task
            // result.
            return uploader.buildPostRecord(item, item.getPlayerInfo(), false, user, contentType, uploadImmediately, isReplyMode, toChannelId, null, null, toChannel, replyTargetId, channelId, eventDetailsId, eventHashtags, attachmentUrl, attachmentUrlTitle, attachmentUrlDesc, attachmentUrlTitleHindi, isJobTemplate, jobTemplateId);
        }

        @Override
        protected void onPostExecute(PostContent post) {
            CreatorCanvasFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // PageManager is reset whenever the fragment still exists, even if it is no longer
            // attached.
            PageManager.reset();
            // deliverResult calls getActivity and startActivity, so it runs only while the
            // fragment is added; otherwise the post is dropped.
            if (!fragment.isAdded()) {
                return;
            }
            fragment.deliverResult(post);
        }
    }


    /**
     * Entry point from EventLookupCallback and ResolvedIdCallback once a channel id is known;
     * relies on hostActivity and uniqueId already set by initFromArguments.
     */
    public void prepareAndStartVideo(PostingHelper jobSubmitter, Bundle args, String toChannel) {
        int toChannelId;
        int replyTargetId;
        replyTargetId = 0;
        toChannelId = 0;
        // Fixes selection mode and reply parent to 0 and records the resolved channel, values that
        // startVideoCreation and PostSubmitTask later read from the bundle.
        args.putInt("SELECTIONMODE", toChannelId);
        args.putString("CHANNELS", toChannel);
        args.putInt("REPLY_PARENTID", replyTargetId);
        String eventHashtags = args.getString("eventHashTags");
        if(!TextUtils.isEmpty(eventHashtags)) {
            // The separator is chosen from the input: "#a,#b" is formatted with ",", "#a #b" with
            // a space.
            eventHashtags = CommonHelper.formatHashtags(eventHashtags, eventHashtags.contains(",") ? "," : " ");
            args.putString("eventHashTags", eventHashtags);
        }
        String contentType = args.getString("cType");
        // cType must be present: 't' and 'i' go to the background task, any other value is treated
        // as video.
        if (contentType.equals("t") || contentType.equals("i")) {

            submitInBackground(jobSubmitter, args);
        } else {
            // video
            pendingArguments = args;
            registerVideoReceiver();
            SharedPreferences sharedPreferences = AppUtils.getAppContext(hostActivity).getSharedPreferences(uniqueId, Context.MODE_PRIVATE);
            boolean isComplete = sharedPreferences.getBoolean("ISCOMPLETE", false);
            // If neither flag shows completion, the post waits for the VIDEOCOMPLETE broadcast
            // handled by videoReceiver.
            if (videoCompleted || isComplete) {
                startVideoCreation(hostActivity, jobSubmitter, pendingArguments);
            }

        }
    }
    /**
     * Looks up by owner id; the owner id also becomes the callback's eventId used if a channel has
     * to be created.
     */
    private void resolveEventThenStart(Long ownerId, PostingHelper jobSubmitter, Bundle args) {

        EventLookupCallback friendshipLookup = new EventLookupCallback(this, CreatorCanvasFragment.class.getName(), jobSubmitter, args, ownerId);
        friendshipLookup.getFriendship(ownerId + "");

    }

    /**
     * Always broadcasts first, then either returns a result or opens MyPostActivity, and in both
     * cases finishes the host activity; a null post omits the action and content extras.
     */
    private void deliverResult(PostContent responseEvent) {
        sendTextPostedBroadcast();
        if (autoPostShare) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("UNIQUEID", uniqueId);
            if (responseEvent != null) {
                Gson jsonHelper = new Gson();
                String eventJson = jsonHelper.toJson(responseEvent);
                returnIntent.putExtra("action", "send_post");
                returnIntent.putExtra("content_to_send", eventJson);

            }
            // The result intent always carries UNIQUEID, so the caller can match it even when no
            // post came back.
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
        } else {
            Intent intent = new Intent(getContext(), MyPostActivity.class);
            if (responseEvent != null) {
                Gson jsonHelper = new Gson();
                String eventJson = jsonHelper.toJson(responseEvent);
                intent.putExtra("action", "send_post");
                intent.putExtra("content_to_send", eventJson);
            }
            intent.putExtra("uId", AppUtils.userPrefix);
            intent.putExtra("NEW_POST_POSTED", true);
            // REORDER_TO_FRONT brings an existing MyPostActivity forward instead of stacking
            // another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        getActivity().finish();
    }

    /**
     * Public entry point; must run after onCreate so broadcastManager exists for the non-template
     * paths.
     */
    public void startWithArguments(Bundle args) {
        initFromArguments(args);
    }

    private void initFromArguments(Bundle args) {
        // Reset first so a value from an earlier bundle never carries over when the key is absent.
        autoPostShare = false;
        boolean isReplyMode = args.getBoolean("IS_REPLYMODE");
        autoPostShare = args.getBoolean("AUTO_POST_SHARE");
        uniqueId = args.getString("UNIQUEID");
        PostingHelper uploader = new PostingHelper(uniqueId, getActivity());
        hostActivity = getActivity();
        // A creation started from "add template" (SearchEventsFragment, CreatorTemplateSelectActivity)
        // is saved as a template instead of posted.
        if (args.getBoolean("IS_FROM_ADD_TEMPLATE_SCREEN")) {
            saveAsTemplate(args);
            // Returns before any receiver, posting helper use or routing, so a template creation
            // is never posted.
            return;
        }
        if (!isReplyMode && !autoPostShare) {
            // Forcing the flag to true makes the following unregister call go through
            // unconditionally and leaves the flag false, so a later registerVideoReceiver
            // registers again.
            broadcastRegistered = true;
            unregisterVideoReceiver();
            routePost(args, uploader);

        } else {
            // Reply and auto-share creations skip routePost and post directly, split by content
            // type as in prepareAndStartVideo.
            String contentType = args.getString("cType");
            if (contentType.equals("t") || contentType.equals("i")) {
                submitInBackground(uploader, args);
            } else {
                pendingArguments = args;
                registerVideoReceiver();
                SharedPreferences sharedPreferences = AppUtils.getAppContext(hostActivity).getSharedPreferences(uniqueId, Context.MODE_PRIVATE);
                boolean isComplete = sharedPreferences.getBoolean("ISCOMPLETE", false);
                if (videoCompleted || isComplete) {
                    startVideoCreation(hostActivity, uploader, pendingArguments);
                }
            }
        }
    }

    /**
     * THREAD_POOL_EXECUTOR lets this task run in parallel instead of queuing behind other
     * AsyncTasks on the default serial executor.
     */
    private void submitInBackground(PostingHelper uploader, Bundle args) {
        PostSubmitTask task = new PostSubmitTask(this, args, uploader);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * No-op when no listener has been set.
     */
    private void notifyCompletionListener() {
        if (completionListener != null) {
            completionListener.hideLoading();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Jumps to 100 before closing, then resets to 0 because the same dialog instance is
            // reused for the next video.
            progressDialog.setProgress(100);
            progressDialog.dismiss();
            progressDialog.setProgress(0);
            progressDialog.cancel();
        }
    }

    /**
     * Sets the page that {@link #setupPage()} attaches.
     */
    protected void setCurrentPage(CreatorCanvasPage page) {
        this.currentPage = page;
    }

    private void registerVideoReceiver() {
        // Registering the same receiver twice would deliver each broadcast twice, so repeat calls
        // are ignored while registered.
        if (!broadcastRegistered) {
            broadcastRegistered = true;
            broadcastManager.registerReceiver(videoReceiver, new IntentFilter("VIDEOPORCESSINTENT"));
        }
    }

    /**
     * Broadcasts that a post has been sent.
     */
    private void sendTextPostedBroadcast() {
        Intent intent = new Intent("TEXTPOSTEDINTENT");
        // IS_REPLYMODE is sent as true for every delivered result, whatever mode the creation
        // used.
        intent.putExtra("IS_REPLYMODE", true);
        broadcastManager.sendBroadcast(intent);
    }

    public void unregisterVideoReceiver() {
        if (broadcastRegistered) {
            broadcastRegistered = false;
            broadcastManager.unregisterReceiver(videoReceiver);
        }
    }

    /**
     * Each lifecycle override below delegates to one of these hooks, so subclasses implement the
     * hooks rather than the framework callbacks.
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void initialize(Bundle savedInstanceState);

    public abstract void handleClick(View v);

    protected abstract void attachPage(CreatorCanvasPage page);

    protected abstract void attachPresenter(PageConstants presenter);

    protected abstract void prepareLayout();

    public abstract void bindViews();

    /**
     * Prepares the layout, then attaches the current page and the presenter.
     */
    public void setupPage() {
        prepareLayout();
        attachPage(currentPage);
        attachPresenter(presenter);
    }

    public abstract void releaseResources();

    public abstract void pauseWork();

    public abstract void resumeWork();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        handleClick(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialized makes the setup below run at most once per instance, even if onCreate is
        // called again.
        if (initialized) {
            return;
        }

        if (broadcastManager == null)
            broadcastManager = LocalBroadcastManager.getInstance(getContext());


        initialized = true;
        RelativeLayout layout = getActivity().findViewById(R.id.touchDisableScreen);
        if (layout != null) {
            // The listener consumes every touch on that overlay, so nothing underneath it receives
            // touches.
            layout.setOnTouchListener((v, event) -> true);
        }
        initialize(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // The receiver is removed before the framework teardown; subclass cleanup runs after it.
        unregisterVideoReceiver();
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseWork();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeWork();
    }

}
