/*
 * Uploads a queued image post in the background, then updates the local feed caches with the
 * result. onHandleIntent rebuilds a PostContent from the JSON intent extra. handlePost and
 * buildAndPostImage compress the image file it names and pack it as Base64 into a JSON body,
 * together with the fields from buildPostFields. postJson sends that body on an AsyncTask and
 * records the outcome in PostContent flags kept in SharedPreferences through PostManager, so the
 * stop broadcast, onDestroy and onLowMemory act on the same stored copy. After a successful
 * response, finishUpload files the created post into the thread tables and in-memory lists, and
 * local UPLOADINTENT broadcasts report progress and completion.
 */
package com.welderex.utils.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import ixnorix.client.IxnoRix;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.CreatorActivity;
import com.welderex.api.IxnoRixClient;
import com.welderex.creator.CreatorController;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.model2.FeedItem;
import com.welderex.model2.JsonModelParser;
import com.welderex.utils.AppHelper;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.live.hootout.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import id.zelory.compressor.Compressor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * IntentService runs onHandleIntent on one worker thread, but the HTTP call and the single-post
 * lookup run on AsyncTask's thread pool, so the fields below are touched from several threads.
 * IntentService can also stop the service and call onDestroy once onHandleIntent returns, while
 * those tasks are still running.
 */
public class UploadImageService extends IntentService {

    public static final String TAG = UploadImageService.class.getName();
    /**
     * Content type of every upload body built in postJson.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Fetched on first use by whichever method needs it first; every broadcast and the stop
     * receiver registration go through this one manager.
     */
    private LocalBroadcastManager broadcaster = null;

    /**
     * Lets other screens cancel an upload by the UNIQUEKEY extra. Removing the stored post makes
     * isPostPending false, so the upload task skips its HTTP call if it has not started yet, and
     * savePostIfPending no longer writes the post back.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("IMGSTOPCURRENTPOSTING")) {
                String uniqueKey = intent.getStringExtra("UNIQUEKEY");
                initPrefs();
                PostManager.removePost(uniqueKey, prefs, false);
            }
        }
    };
    /**
     * Page size handed to IxnoRixClient; the default 70 is replaced by the feed_fetch_counter
     * resource on each onHandleIntent.
     */
    private int feedFetchCount = 70;
    /**
     * Post currently being uploaded. onDestroy and onLowMemory persist it if its stored copy still
     * exists, and finishUpload clears it.
     */
    private PostContent pendingPost = null;
    private SharedPreferences prefs = null;
    private boolean pendingRetry;
    /**
     * Last progress percentage. The first attempt broadcasts its current value (0 on a new
     * instance or after finishUpload resets it) and then stores 30; the upload task later sets 80
     * and 99.
     */
    private int progress = 0;
    /**
     * Assigned only in onHandleIntent, so initPrefs, the compressor and savePostIfPending rely on
     * an intent having been handled first.
     */
    private Context context;
    /**
     * Built once in postJson and reused for later uploads by this instance.
     */
    private OkHttpClient client = null;
    /**
     * Built lazily in fetchPostById and reused for later single-post lookups.
     */
    private IxnoRix ixnoRix = null;

    public UploadImageService() {
        super(UploadImageService.class.getName());
    }

    /**
     * Opens the PostManager preferences file on first use. Every find and removal of stored posts
     * goes through this instance; savePostIfPending opens the same file again by name.
     */
    private void initPrefs() {
        if (prefs == null) {
            prefs = AppUtils.getAppContext(context).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
        }
    }

    private void scheduleRetry(int attempt, String postId) {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent i = new Intent(this, UploadImageService.class);
        initPrefs();
        PostContent pc = PostManager.findPost(prefs, postId);
        if (pc != null) {
            String jsonContent = new Gson().toJson(pc);
            i.putExtra("STOP_SERVICE", "START_SERVICE");
            i.putExtra(PostManager.postContentKey, jsonContent);
            i.putExtra("attempt", attempt + 1);
        }
    }

    /**
     * Entry point for one post. Starting progress is broadcast only on attempt 1. The upload goes
     * ahead only for a post that has a description (sent as its content type) and is not yet
     * published, and only for attempts below 3.
     */
    private void handlePost(Intent intent, PostContent pc, String uploadFile, int attempt) {
        if (attempt == 1) {
            sendProgress(progress, pc.getPostId(), pc.getPreview() != null ? pc.getPreview().getStatus() : null, intent);
            progress = 30;
        }
        if (pc.getDescription() != null && !pc.isPublished()) {
            this.pendingPost = pc;
            if (attempt < 3) {
                buildAndPostImage(intent, "https://service.example/postrender", pc, uploadFile, null);
            }
        }
    }

    /**
     * Builds the JSON upload entity from pc and the image at uploadFile, then hands it to
     * postJson. With no file, or when neither decoder yields a bitmap, nothing is sent:
     * finishUpload runs without server data, which only sends the completion broadcasts.
     * Exceptions are printed and swallowed, leaving the stored flags unchanged.
     */
    private void buildAndPostImage(Intent intent, String actionURL, PostContent pc, String uploadFile, String title) {
        String description = pc.getDescription();
        String postId = null;
        try {
            if (uploadFile != null) {
                byte[] mybytearray;
                JsonObject data = buildPostFields(pc);
                JsonObject entity = new JsonObject();
                Bitmap bm = null;
                // The compressor tries a quality-60 WebP first. Any exception falls back to a
                // plain decode of the original file, which gives null for an unreadable image.
                try {
                    Compressor compressor = new Compressor(context);
                    compressor.setQuality(60);
                    compressor.setCompressFormat(Bitmap.CompressFormat.WEBP);
                    bm = compressor.compressToBitmap(new File(uploadFile));
                } catch (Exception e) {
                    bm = BitmapFactory.decodeFile(uploadFile);
                }
                if (bm != null) {
                    // The bitmap is encoded again at quality 90; these bytes are what the thumb
                    // field carries after Base64 encoding.
                    mybytearray = AppHelper.bitmapToWebpBytes(bm, 90);
                    entity.addProperty("client", "android");
                    entity.addProperty("savedExId", "0");
                    // The category code is "2" for description "i" or "t" and null for anything
                    // else.
                    entity.addProperty("exId", getCategoryCode(description));
                    entity.addProperty("uId", AppUtils.userPrefix);
                    entity.addProperty("cType", description);

                    // Only the "video" content type gets a fileSrc. Called from handlePost the
                    // title is null, and string concatenation then turns it into the text null.
                    if ("video".equals(description)) {
                        entity.addProperty("fileSrc", "/img/imageview?title=" + title);
                    }
                    entity.add("data", data);

                    JsonObject extraInfo = new JsonObject();

                    data.addProperty("sendNotifications", false);

                    // Each attachment field is copied only when non-empty, so absent ones are left
                    // out of extraInfo instead of being sent as empty strings.
                    if (!TextUtils.isEmpty(pc.getAttachmentUrl())) {
                        extraInfo.addProperty("attachmentUrl", pc.getAttachmentUrl());
                    }
                    if (!TextUtils.isEmpty(pc.getAttachmentUrlTitle())) {
                        extraInfo.addProperty("attachmentUrlTitle", pc.getAttachmentUrlTitle());
                    }
                    if (!TextUtils.isEmpty(pc.getAttachmentUrlDesc())) {
                        extraInfo.addProperty("attachmentUrlDesc", pc.getAttachmentUrlDesc());
                    }
                    if (!TextUtils.isEmpty(pc.getAttachmentUrlTitleHindi())) {
                        extraInfo.addProperty("attachmentUrlTitleHindi", pc.getAttachmentUrlTitleHindi());
                    }

                    // Job template data is sent only when the flag is set and the id is non-zero.
                    if (pc.isJobTemplate() && pc.getJobTemplateId() != 0) {
                        extraInfo.addProperty("isJobTemplate", pc.isJobTemplate());
                        extraInfo.addProperty("jobTemplateId", pc.getJobTemplateId());
                    }
                    // Unlike data, extraInfo is sent as a JSON string inside the entity, not as a
                    // nested object.
                    entity.addProperty("extraInfo", extraInfo.toString());

                    // A non-empty thumbnail value is sent as the channel list; otherwise the
                    // literal nochannel is sent.
                    entity.addProperty("CHANNELS", pc.getThumbnail() != null && !"".equals(pc.getThumbnail()) ? pc.getThumbnail() : "nochannel");
                    // A rank of 0 means there is no parent, so parentId is omitted.
                    if (pc.getRank() != 0) entity.addProperty("parentId", pc.getRank() + "");

                    // A post without an id gets a generated one here. It becomes the key postJson
                    // uses to find the stored copy.
                    if (pc.getPostId() == null) {
                        pc.setPostId(AppHelper.generateUploadFileName());
                    }
                    entity.addProperty("UNIQUEID", pc.getPostId());
                    entity.addProperty("thumb", encodeBase64(mybytearray));
                    // postJson returns as soon as the send is queued on an AsyncTask; the outcome
                    // is handled inside that task.
                    postJson(actionURL, entity, pc, uploadFile, 1, intent);
                } else {
                    // No decodable image: the upload completes without sending anything.
                    postId = pc.getPostId();
                    finishUpload(null, postId, pc, uploadFile, null);
                }
            } else {
                postId = pc.getPostId();
                finishUpload(null, postId, pc, uploadFile, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads page 0 through loadUserThreads and replaces the Threads table and Application's feed
     * list with the result. The pending post is removed from storage in both callbacks, on error
     * and on data, even when the response is null.
     */
    private void fetchThreads(String uniqueId, ThumbnailItem contentItem) {
        new IxnoRixClient(TAG, feedFetchCount) {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onError() {
                removePendingPost(uniqueId);
            }

            @Override
            public void onDataLoaded(Object respContainer) {
                if (respContainer != null) {
                    ThumbnailResponse thumbnailResponse = (ThumbnailResponse) respContainer;
                    WelderexDatabaseHelper databaseHelper = Application.getDatabase();
                    if (thumbnailResponse != null && thumbnailResponse.getThumbnailContainer() != null) {
                        List<ThumbnailItem> contents = thumbnailResponse.getThumbnailContainer();
                        // The table is cleared before saving, so it holds only this fresh page. It
                        // is then read back capped at feed_fetch_counter rows.
                        databaseHelper.clearTable("Threads");
                        databaseHelper.saveThreads(contents, "Threads");
                        contents = databaseHelper.getThreadList("Threads", 0, getResources().getInteger(R.integer.feed_fetch_counter));
                        Application.setFeedThreads(contents);
                    }

                    // post_sent is broadcast only while Application reports offline or refreshing.
                    // isReaction is true when both ids are set and differ; for example eid 42 with
                    // parId 17 gives true, and eid 42 with parId 42 gives false.
                    if (thumbnailResponse != null && (Application.isOffline() || Application.isRefreshing())) {
                        boolean isReaction = false;
                        if (contentItem.getEid() != null && contentItem.getParId() != null && contentItem.getEid().intValue() != contentItem.getParId().intValue()) {
                            isReaction = true;
                        }
                        sendPostBroadcast("post_sent", uniqueId, false, isReaction);
                    }
                }
                removePendingPost(uniqueId);
            }
        }.loadUserThreads(0);
    }

    /**
     * Files a server-returned item into the local caches. A public item also refreshes
     * PublicThreads from the #trending hashtag page, and every item then refreshes the Threads
     * table through fetchThreads. For a public item both requests run, so post_sent can be
     * broadcast twice and the pending post removed twice.
     */
    private void publishPost(String uniqueId, ThumbnailItem contentItem, String exmpId) {
        // An item with neither an updated time nor an original time is stamped with the current
        // time in milliseconds.
        if (contentItem.getUpdatedTime() == null && contentItem.getOgDt() == null) {
            contentItem.setUpdatedTime(new Date().getTime());
        }
        if (contentItem.isPublic()) {
            new IxnoRixClient(TAG, feedFetchCount) {
                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onError() {
                    removePendingPost(uniqueId);
                }

                @Override
                public void onDataLoaded(Object respContainer) {
                    // Same handling as fetchThreads, but for PublicThreads and with isPublic true
                    // in the broadcast.
                    if (respContainer != null) {
                        ThumbnailResponse thumbnailResponse = (ThumbnailResponse) respContainer;
                        WelderexDatabaseHelper databaseHelper = Application.getDatabase();
                        if (thumbnailResponse != null && thumbnailResponse.getThumbnailContainer() != null) {
                            List<ThumbnailItem> contents = thumbnailResponse.getThumbnailContainer();
                            databaseHelper.clearTable("PublicThreads");
                            databaseHelper.saveThreads(contents, "PublicThreads");
                            contents = databaseHelper.getThreadList("PublicThreads", 0, getResources().getInteger(R.integer.feed_fetch_counter));
                            Application.setPublicThreads(contents);
                        }

                        if (thumbnailResponse != null && (Application.isOffline() || Application.isRefreshing())) {
                            boolean isReaction = false;
                            if (contentItem.getEid() != null && contentItem.getParId() != null && contentItem.getEid().intValue() != contentItem.getParId().intValue()) {
                                isReaction = true;
                            }
                            sendPostBroadcast("post_sent", uniqueId, true, isReaction);
                        }
                    }
                    removePendingPost(uniqueId);
                }
            }.loadHashtagContent(0, "#trending");
        }
        // fetchThreads runs for every item, public or not, right after the public request is
        // started.
        fetchThreads(uniqueId, contentItem);
    }

    /**
     * Looks up the post the server created (exmpId) and files it locally. A blank exmpId or the
     * text null starts no lookup, so the pending post stays in storage.
     */
    private void fetchPostById(final String exmpId, final String uniqueId) {

        if (ixnoRix == null) {
            ixnoRix = new IxnoRix.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), null).build();
        }

        if (!TextUtils.isEmpty(exmpId) && !"null".equalsIgnoreCase(exmpId)) {
            final String url = "https://service.example/api/ixnorix/singlepost?client=Android&exId=" + exmpId + "&uId=" + AppUtils.userPrefix;
            // doInBackground runs on AsyncTask's thread pool and does the network call plus all
            // database and list writes; onPostExecute only broadcasts.
            new AsyncTask<String, Void, ThumbnailItem>() {

                @Override
                protected ThumbnailItem doInBackground(String[] params) {
                    // The query values are read back out of url. exId and uId must be decimal
                    // integers, or Integer.parseInt throws NumberFormatException, which this task
                    // does not catch.
                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
                    String clientStr = sanitizer.getValue("client");
                    String exIdStr = sanitizer.getValue("exId");
                    String uIdStr = sanitizer.getValue("uId");
                    ThumbnailItem parsed = null;
                    if (exIdStr != null && uIdStr != null) {
                        int exId = Integer.parseInt(exIdStr);
                        int uId = Integer.parseInt(uIdStr);
                        // params[0] is the same url, so this prefix check matches. An IOException
                        // from the call is printed and leaves parsed null.
                        if (params[0].contains("https://service.example/api/ixnorix/singlepost?client=Android&exId=")) {
                            try {
                                parsed = ixnoRix.posts().singlePost(clientStr, exId, uId).execute();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (parsed != null) {
                        // The parent id as text, or "null" when it is absent. For a post with
                        // exmpId "512" and parId 512 it is "512", which equals exmpId, so the post
                        // counts as top-level.
                        String parent = parsed.getParId() + "";
                        WelderexDatabaseHelper db = Application.getDatabase();
                        // A post whose parent id is null or equals its own id is top-level.
                        // Otherwise it is a reaction stored under its parent.
                        if (parsed.getParId() == null || parent.equals(exmpId)) {
                            // A top-level post goes into the table for its visibility and is put
                            // first in the matching cached list; a null cached list is left unset.
                            if (parsed.isPublic()) {
                                db.saveThread(parsed, "PublicThreads");

                                List<ThumbnailItem> publicThreads = Application.getPublicThreads();
                                if (publicThreads != null) {
                                    publicThreads.add(0, parsed);
                                    Application.setPublicThreads(publicThreads);
                                }
                            } else {
                                db.saveThread(parsed, "Threads");

                                List<ThumbnailItem> threads = Application.getFeedThreads();
                                if (threads != null) {
                                    threads.add(0, parsed);
                                    Application.setFeedThreads(threads);
                                }
                            }
                        } else {
                            // A reaction is stored in ThreadsContent, and its parent's info JSON
                            // in Threads gets a key exmpId pointing at the reaction's CDN path.
                            // For example, key "512" gets the value cdn_url + "/512" when eid is
                            // 512. The updated JSON is then written to both thread tables and both
                            // in-memory lists.
                            parsed.setToShowReTweet(true);
                            db.saveThread(parsed, "ThreadsContent");
                            // The parent id must parse as an int. A parent with no info in Threads
                            // gives null, and nothing is updated.
                            String parentStr = db.getThreadInfo("Threads", Integer.parseInt(parent));

                            try {
                                if (parentStr != null) {
                                    JsonObject parentJson = AppHelper.parseJsonObject(parentStr);
                                    // An existing key is kept, so a repeated lookup does not
                                    // rewrite the parent.
                                    if (!parentJson.has(exmpId)) {
                                        String newStr = getResources().getString(R.string.cdn_url) + "/" + parsed.getEid();
                                        parentJson.addProperty(exmpId, newStr);

                                        db.updateThreadInfo("Threads", Integer.parseInt(parent), parentJson.toString());
                                        Application.updateFeedItem(Integer.parseInt(parent), parentJson.toString());

                                        db.updateThreadInfo("PublicThreads", Integer.parseInt(parent), parentJson.toString());
                                        Application.updatePublicItem(Integer.parseInt(parent), parentJson.toString());
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    return parsed;
                }

                @Override
                protected void onPostExecute(ThumbnailItem parsed) {
                    // Completion is broadcast and the pending post removed only when
                    // Application.isOffline() is true; otherwise the stored post is left in place
                    // here.
                    if (parsed != null && Application.isOffline()) {
                        boolean isReaction = false;
                        // Check whether this is a reaction or not
                        if (parsed.getEid() != null && parsed.getParId() != null && parsed.getEid().intValue() != parsed.getParId().intValue()) {
                            isReaction = true;
                        }
                        sendPostBroadcast("post_sent", uniqueId, parsed.isPublic(), isReaction);
                        removePendingPost(uniqueId);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * Completes an upload. Every call first sends batch_post_sent and notifies the creator screen
     * when its static controller is set. It then clears pendingPost and replaces pc's id with the
     * server uniqueId when one is given. With neither exmpId nor actionData, or for a published
     * post, it ends with an offline-only post_sent broadcast and removal. Otherwise actionData is
     * used directly if it parses to a FeedItem, with a lookup by exmpId as the fallback.
     */
    private void finishUpload(String exmpId, String uniqueId, PostContent pc, String uploadFile, String actionData) {
        // The reported flag carries visibility; buildPostFields sends the same flag as isPublic.
        boolean isPublic = pc.isReported();
        sendBatchBroadcast("batch_post_sent", pc.getPostId(), isPublic, false);
        AppLog.verbose("BATCH_POST_INTENT", "batch intent fired : image");
        CreatorController controller = CreatorActivity.cameraController;
        if (controller != null) {
            controller.getActivity().onBatchPostSent();
        }
        pendingPost = null;
        // A null or empty server id keeps the local id; the no-image path passes pc's own id here
        // anyway.
        if ((uniqueId == null || uniqueId.equals("")) && pc != null) {
            uniqueId = pc.getPostId();
        }
        pc.setPostId(uniqueId);
        if (pc == null) return;
        progress = 0;
        // && binds tighter than ||, so this reads as (exmpId == null && actionData == null) ||
        // pc.isPublished().
        if (exmpId == null && actionData == null || pc.isPublished()) {
            if (Application.isOffline()) {
                sendPostBroadcast("post_sent", pc.getPostId(), pc.isReported(), false);
                removePendingPost(uniqueId);
            }
        } else {
            // A blank or unparsable actionData falls through to the lookup by exmpId.
            if (actionData != null && !actionData.trim().equals("")) {
                JsonModelParser parser = new JsonModelParser(FeedItem.class);
                FeedItem item = (FeedItem) parser.parse(actionData);
                if (item != null) {
                    publishPost(uniqueId, item.toContentItem(), exmpId);
                    return;
                }
            }
            fetchPostById(exmpId, uniqueId);
        }
    }

    /**
     * sendPostBroadcast and sendBatchBroadcast build identical intents, so receivers tell them
     * apart only by the action value. isNotification and isForPostedContent are always true.
     */
    private void sendPostBroadcast(String action, String uniqueId, boolean isPublic, boolean isReaction) {
        Intent intent = new Intent("UPLOADINTENT");
        intent.putExtra("action", action);
        intent.putExtra("UNIQUEID", uniqueId);
        intent.putExtra("ISPUBLIC", isPublic);
        intent.putExtra("isNotification", true);
        intent.putExtra("isForPostedContent", true);
        intent.putExtra("ISREACTION", isReaction);
        if (broadcaster == null) {
            broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        }
        broadcaster.sendBroadcast(intent);
    }

    private void sendBatchBroadcast(String action, String uniqueId, boolean isPublic, boolean isReaction) {
        Intent intent = new Intent("UPLOADINTENT");
        intent.putExtra("action", action);
        intent.putExtra("UNIQUEID", uniqueId);
        intent.putExtra("ISPUBLIC", isPublic);
        intent.putExtra("isNotification", true);
        intent.putExtra("isForPostedContent", true);
        intent.putExtra("ISREACTION", isReaction);
        if (broadcaster == null) {
            broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Writes pc back only while its stored copy exists and is not deleted, so a post removed by
     * the stop broadcast or by a finished upload is not recreated. Returns whether it wrote.
     */
    private boolean savePostIfPending(PostContent pc) {
        if (pc != null && isPostPending(pc.getPostId())) {
            PostManager.savePost(pc, AppUtils.getAppContext(context).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE));

            return true;
        }
        return false;
    }

    /**
     * A post counts as pending while PostManager still holds it and it is not marked deleted. The
     * upload task uses this as its cancel check just before the network call.
     */
    private boolean isPostPending(String uniqueId) {
        initPrefs();
        PostContent pc = PostManager.findPost(prefs, uniqueId);
        return (pc != null && !pc.isDeleted());
    }

    private void removePendingPost(String uniqueId) {
        initPrefs();
        PostManager.removePost(uniqueId, prefs, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        if (stopReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("IMGSTOPCURRENTPOSTING");
            if (broadcaster == null) {
                broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
            }
            // Unregistering first means a second onCreate does not stack a second registration of
            // the same receiver.
            broadcaster.unregisterReceiver(stopReceiver);
            broadcaster.registerReceiver(stopReceiver, filter);
        }
        // The service is marked enabled through AppHelper here and on each intent; onDestroy and
        // an intent without extras disable it again.
        AppHelper.enableService(UploadImageService.class.getName());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (broadcaster == null) {
            broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        }
        if (stopReceiver != null) {
            broadcaster.unregisterReceiver(stopReceiver);
        }
        // The upload task can still be running at this point. The in-flight post's latest flags
        // are saved if its stored copy still exists.
        if (pendingPost != null) {
            this.initPrefs();
            savePostIfPending(pendingPost);
        }
        AppHelper.disableService(UploadImageService.class.getName());
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread for each start. Only a post that is new (not saved)
     * or failed (saved and shared) is handled, so an in-flight or finished post delivered again is
     * not sent twice. An intent without extras disables the service and stops it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // context has to be set before anything calls initPrefs or builds the compressor.
        this.context = this;
        AppHelper.enableService(UploadImageService.class.getName());
        Bundle extras = intent.getExtras();
        this.feedFetchCount = context.getResources().getInteger(R.integer.feed_fetch_counter);
        AppHelper.ensureLoggedIn(this);
        if (extras != null) {
            Intent uploadintent = new Intent("UPLOADINTENT");

            PostContent pc = null;
            String uploadFile = null;
            String operation = extras.getString(PostManager.postContentKey);
            if (operation != null) {
                pc = new Gson().fromJson(operation, PostContent.class);
                // The summary field holds the path of the image file to upload.
                uploadFile = pc.getSummary();
            }
            // A missing attempt extra counts as the first attempt.
            int attempt = extras.getInt("attempt", 1);
            if (pc != null && (!pc.isSaved() || (pc.isSaved() && pc.isShared()))) {
                handlePost(uploadintent, pc, uploadFile, attempt);
            }
        } else {
            AppHelper.disableService(UploadImageService.class.getName());
            stopSelf();
        }
    }

    /**
     * Builds the data object of the upload from postContent. Any exception is printed, and
     * whatever was added so far is returned; with a null preview the first property already
     * throws, so the result is an empty object.
     */
    public JsonObject buildPostFields(PostContent postContent) {

        String description = postContent.getDescription();

        JsonObject data = new JsonObject();

        try {
            data.addProperty("condentid", "" + postContent.getPreview().getRank());
            data.addProperty("desc", " ");
            if (description != null) {
                // Only "i" and "t" set cType inside data; other content types leave it out here.
                if (description.equals("i")) {
                    data.addProperty("cType", "i");
                } else if (description.equals("t")) {
                    data.addProperty("cType", "t");
                }
            }

            //urls
            data.addProperty("url", postContent.getPreview().getUserLink());
            data.addProperty("shortname", postContent.getPreview().getEsn());
            // The title falls back to a single space when empty. When tags are present, it is
            // overwritten below from the tags.
            String hashtags = postContent.getTitle();
            if (hashtags != null && !hashtags.equals("")) {
                data.addProperty("title", hashtags);
            } else {
                data.addProperty("title", " ");
            }
            data.addProperty("isPublic", postContent.isReported());
            String desc = postContent.getTags();
            if (desc != null && !desc.equals("") && !TextUtils.isEmpty(desc)) {
                // Cleans the tags for the tags field. The first pattern deletes runs of the listed
                // punctuation; inside it ")-+" is a range covering ")", "*" and "+", so hyphens
                // survive that step. Then slashes, brackets and backslashes are removed, hyphens
                // become underscores and spaces become commas. For example, "hello world-2!"
                // becomes "hello,world_2".
                desc = desc.replaceAll("[~`!$%^*()-+=:;'<>|.?{}/]+", "").replaceAll("/", "").replaceAll("\\]", "").
                        replaceAll("\\[", "").replaceAll("\\\\", "").replaceAll("-", "_").replaceAll(" ", ",").trim();
                data.addProperty("tags", desc);
                // The title comes from the raw tags through normalizeText, not from the cleaned
                // string.
                String titleString = AppUtils.normalizeText(postContent.getTags());
                if (!TextUtils.isEmpty(titleString)) {
                    data.addProperty("title", titleString);
                } else {
                    data.addProperty("title", " ");
                }
            }
            // zipFile and youtubeId are sent under eventId and eventDetailsId.
            String keywords = postContent.getZipFile();
            data.addProperty("eventId", keywords);
            keywords = postContent.getYoutubeId();
            data.addProperty("eventDetailsId", keywords);

            String toEvents = postContent.getLink();
            // A non-empty link is parsed as JSON and sent as SwitchValue; otherwise
            // isToPostOnSocial is set to the string "false".
            if (toEvents != null && !toEvents.equals("")) {
                JsonObject eventsJson = AppHelper.parseJsonObject(toEvents);
                data.add("SwitchValue", eventsJson);
            } else {
                data.addProperty("isToPostOnSocial", "false");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Persists the in-flight post when the system is short on memory, provided its stored copy
     * still exists.
     */
    @Override
    public void onLowMemory() {
        savePostIfPending(pendingPost);
    }

    /**
     * Both known content types map to "2"; any other value, including null, returns null.
     */
    public String getCategoryCode(String description) {
        if (description != null) {
            if (description.equals("i")) {
                return "2";
            } else if (description.equals("t")) {
                return "2";
            }
        }
        return null;
    }

    public String encodeBase64(byte[] imageBytes) {
        String encoded = Base64.encodeToString(imageBytes, Base64.DEFAULT);
        // Base64.DEFAULT breaks its output into lines; removing the line breaks leaves one
        // unbroken string for the JSON field.
        encoded = encoded.replace("\n", "");
        encoded = encoded.replace("\r", "");
        return encoded;
    }

    /**
     * synchronized because both the worker thread and the upload task call it. It writes into the
     * caller's intent, so the same UPLOADINTENT object is refilled and resent for each step, with
     * TYPE fixed to i and the preview status as extraJson.
     */
    public synchronized void sendProgress(int progress, String uniqueId, String status, Intent intent) {
        intent.putExtra("action", "progress");
        intent.putExtra("UNIQUEID", uniqueId);
        intent.putExtra("progress", progress);
        intent.putExtra("TYPE", "i");
        intent.putExtra("extraJson", status);
        if (broadcaster == null) {
            broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends the upload and moves the stored post through states encoded in its flags: saved
     * without shared or liked while sending, saved and shared after a failure, saved and liked
     * after a 2xx response. The request is sent only when the stored copy is new or failed and
     * still pending. Otherwise, if the stored copy reports isUploaded, finishUpload runs with it.
     */
    public void postJson(final String postApiUrl, JsonObject jsonObject, final PostContent pc, final String uploadFile, final int attempt, final Intent intent) {
        try {
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());
            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.addHeader("Connection", "Keep-Alive");
            reqBuilder.url(postApiUrl);
            reqBuilder.post(body);

            final Request request = reqBuilder.build();

            if (client == null) {
                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                builder.connectTimeout(20, TimeUnit.SECONDS);
                builder.writeTimeout(40, TimeUnit.SECONDS);
                builder.readTimeout(60, TimeUnit.SECONDS);
                builder.retryOnConnectionFailure(true);
                // Timeouts are 20 s to connect, 40 s to write and 60 s to read. Only the two TLS
                // specs are listed, so OkHttp rejects plain http URLs with this client.
                builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS));
                client = builder.build();
            }

            initPrefs();
            // 60% is broadcast before the eligibility check, so it is sent even when nothing is
            // uploaded.
            sendProgress(60, pc.getPostId(), pc.getPreview() != null ? pc.getPreview().getStatus() : null, intent);

            //If on retry, check the pending post
            PostContent pendingPc = PostManager.findPost(prefs, pc.getPostId());

            // send only while the stored entry is still pending and can be saved
            if (pendingPc != null && (!pendingPc.isSaved() || pendingPc.isShared()) && savePostIfPending(pendingPc)) {
                // Marks the post as sending and persists it, so onHandleIntent skips it if it is
                // delivered again while this request runs.
                pc.setSaved(true);
                pc.setShared(false);
                pc.setLiked(false);

                this.pendingPost = pc;
                savePostIfPending(pc);

                // The request runs on AsyncTask's thread pool, so postJson and the intent handler
                // return at once.
                new AsyncTask<Request, Void, Void>() {
                    @Override
                    protected Void doInBackground(Request... asyncParams) {
                        Response response = null;
                        try {
                            Request asyncRequest = asyncParams[0];

                            // if post cleared
                            if (!isPostPending(pc.getPostId())) {
                                // Cancelled before sending: the stored copy is left as it is.
                                return null;
                            }
                            response = client.newCall(asyncRequest).execute();

                            initPrefs();
                            pc.setSaved(true);
                            // With no response, or one failing the isSuccessful() check, the post goes to the
                            // failed state and a retry is prepared.
                            if (response == null || !response.isSuccessful()) {
                                // Failure state: saved and shared, which onHandleIntent accepts
                                // again on a later start with this post.
                                pc.setShared(true);
                                pc.setLiked(false);
                                pendingPost = pc;
                                savePostIfPending(pc);
                                pendingRetry = false;

                                scheduleRetry(attempt, pc.getPostId());

                            } else {
                                // The success state is persisted before the body is read, so a
                                // later parse failure replaces it with the failure state.
                                pc.setShared(false);
                                pc.setLiked(true);
                                pendingPost = pc;
                                savePostIfPending(pc);

                                progress = 80;
                                sendProgress(progress, pc.getPostId(), pc.getPreview() != null ? pc.getPreview().getStatus() : null, intent);
                                // The body is read line by line and joined with the line breaks
                                // dropped.
                                InputStream is = response.body().byteStream();
                                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                                StringBuffer sb = new StringBuffer();
                                String line = null;
                                while ((line = br.readLine()) != null) {
                                    sb.append(line);
                                }

                                line = sb.toString();
                                JsonObject responseJson = null;
                                String exmpId = null;
                                String actJson = null;
                                String uniqueId = null;
                                try {
                                    // exmpId and actJSON may be absent. A missing or JSON-null
                                    // UNIQUEID marks the post failed and ends the task without
                                    // calling finishUpload.
                                    responseJson = AppHelper.parseJsonObject(line);
                                    exmpId = AppHelper.jsonElementToString(responseJson.get("exmpId"));
                                    if (responseJson != null && responseJson.has("actJSON")) {
                                        actJson = AppHelper.jsonElementToString(responseJson.get("actJSON"));
                                    } else {
                                        actJson = null;
                                    }
                                    if (responseJson.has("UNIQUEID") && !responseJson.get("UNIQUEID").isJsonNull()) {
                                        uniqueId = AppHelper.jsonElementToString(responseJson.get("UNIQUEID"));
                                    } else {
                                        pc.setShared(true);
                                        pc.setLiked(false);
                                        pendingPost = pc;
                                        savePostIfPending(pc);
                                        return null;
                                    }
                                } catch (Exception e) {
                                    // An unparsable body is handled the same way as a missing
                                    // UNIQUEID.
                                    pendingRetry = false;
                                    e.printStackTrace();
                                    pc.setShared(true);
                                    pc.setLiked(false);
                                    pendingPost = pc;
                                    savePostIfPending(pc);
                                    return null;
                                }

                                progress = 99;
                                sendProgress(progress, pc.getPostId(), pc.getPreview() != null ? pc.getPreview().getStatus() : null, intent);

                                // finishUpload runs here on the task thread. It clears pendingPost
                                // and replaces pc's id with the server UNIQUEID.
                                finishUpload(exmpId, uniqueId, pc, uploadFile, actJson);

                                try {
                                    // Moves the local image at the preview's playerInfo path into
                                    // HootImages, named after the server id; for example, exmpId
                                    // 512 gives 512.webp. The preview then points at the new file
                                    // and the old path is deleted. Any exception here is printed
                                    // and ignored, because the upload has already completed.
                                    String newFileName = exmpId + ".webp";
                                    File imageFile = AppHelper.moveFileToDir(context, "HootImages", pc.getPreview().getPlayerInfo(), newFileName);
                                    File file = new File(pc.getPreview().getPlayerInfo());
                                    pc.getPreview().setPlayerInfo(imageFile.getAbsolutePath());
                                    file.delete();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (IOException e) {
                            // An I/O failure during the call or the body read marks the post
                            // failed, the same as an unsuccessful status.
                            e.printStackTrace();
                            initPrefs();
                            pc.setSaved(true);
                            pc.setShared(true);
                            pc.setLiked(false);
                            pendingPost = pc;
                            savePostIfPending(pc);

                            scheduleRetry(attempt, pc.getPostId());
                        } finally {
                            // The response is closed on every path that obtained one, including
                            // the early returns above.
                            if (response != null) {
                                response.close();
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else if (pendingPc != null && pendingPc.isUploaded()) {
                // The stored copy is used instead of pc, with no server data, so only the
                // completion broadcasts run.
                finishUpload(null, pendingPc.getPostId(), pendingPc, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
