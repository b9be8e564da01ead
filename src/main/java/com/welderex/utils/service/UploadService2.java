/*
 * Runs queued post uploads on the IntentService worker thread. Each intent carries a post as JSON,
 * and processUpload either copies an already published item into the device gallery, uploads a
 * recorded HLS video chunk by chunk, or sends other post types straight to the render endpoint.
 * Chunks go out as OkHttp multipart requests whose bodies report bytes written; these become
 * progress broadcasts, and the upload position is saved into the post's preferences record after
 * each chunk so a later run can resume. The render request's reply decides whether the new item is
 * fetched and the local thread tables are refreshed, after which the post record is removed. A
 * local stop broadcast deletes the record, and the save and check steps stop work once it is gone.
 */
package com.welderex.utils.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.welderex.api.IxnoRixClient;
import com.welderex.custom.ConnectionSpecProvider;
import com.welderex.database.AppDatabase;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.database.entities.DeviceSession;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.model2.FeedItem;
import com.welderex.model2.JsonModelParser;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.live.hootout.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * This is background upload service to upload videos. User can post other media types in this.
 */
public class UploadService2 extends IntentService {

    /**
     * Media type of the JSON body built in sendPostRequest.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Passed as the tag to each API client created in the fetch methods.
     */
    public static final String TAG = UploadService2.class.getName();
    private Context appContext;
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Registered in onCreate for the stop action. Deleting the post record is the only effect, but
     * it is enough: isUploadActive and saveIfUploading then report false, so the chunk loop and
     * the later steps give up at their next check.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("VIDSTOPCURRENTPOSTING")) {
                String uniquekey = intent.getStringExtra("UNIQUEKEY");
                // prefs may still be null if the stop arrives before any upload step has loaded
                // it.
                ensurePrefs();
                PostManager.removePost(uniquekey, prefs, false);
            }

        }
    };
    /**
     * Loaded lazily by ensurePrefs. Every PostManager lookup in this class passes it directly, so
     * ensurePrefs must run before isUploadActive, clearPostState or findPost.
     */
    SharedPreferences prefs = null;
    /**
     * Created empty in onCreate. processUpload removes the current post's key from it.
     */
    private ArrayList<String> pendingKeys = null;
    /**
     * Page size for the thread list clients. onHandleIntent replaces this default with the feed
     * fetch counter resource before any client is built.
     */
    private int pageSize = 70;
    /**
     * Highest chunk percent broadcast for the current video. uploadVideoChunks resets it to 0
     * before sending the first chunk, so the listener can suppress repeated or falling values.
     */
    private int lastPercent = 0;

    /**
     * Set on each intent in onHandleIntent. It is used only to insert the DeviceSession record
     * after a video's render request succeeds.
     */
    private AppDatabase database;

    /**
     * One listener is shared by every ProgressRequestBody created through createProgressBody. It
     * therefore reads and writes lastPercent across all chunks of an upload.
     */
    ProgressRequestBody.ProgressListener progressListener = new ProgressRequestBody.ProgressListener() {

        @Override
        public void onProgress(int bytesBeforeChunk, int totalBytes, long bytesRead, String contentId,
                               Intent intent) {
            // bytesRead is counted within the current chunk, so adding the bytes of earlier chunks
            // gives the overall position. The parameter named totalBytes carries the total byte
            // size of all files, not a block count.
            int byteTransnfer = bytesBeforeChunk + (int) bytesRead;
            // Example: 600 bytes in earlier chunks plus 150 read in this chunk, out of 1500 in
            // total, gives 750 bytes. calcPercent(750, 1500) is 15.
            int percent = calcPercent(byteTransnfer, totalBytes);
            // lastPercent only rises during one upload and is reset when the next upload starts. It
            // is shared by every chunk of that upload, so only a value above the highest one
            // reported so far is broadcast.
            if (lastPercent < percent) {
                lastPercent = percent;
                AppLog.verbose("PERCENT", byteTransnfer + "___" + totalBytes + "___" + percent);
                // A null extraJson is passed, so listeners receive no preview status with chunk
                // progress.
                reportProgress(percent, contentId, null, intent);
            }
        }
    };


    /**
     * The name passed to IntentService names its worker thread, which handles intents one at a
     * time through onHandleIntent.
     */
    public UploadService2() {
        super(UploadService2.class.getName());
    }

    /**
     * Rebuilt on each processUpload with long timeouts and the provider's connection specs. It
     * carries only the chunk uploads.
     */
    private OkHttpClient uploadClient;
    /**
     * Application-wide client. Only the asynchronous render post in sendPostRequest uses it.
     */
    private OkHttpClient httpClient;
    /**
     * Key of the last post whose render request was enqueued. onDestroy uses it to clear that
     * post's request flags.
     */
    private String currentKey = null;


    /**
     * Maps bytes to a 0..30 range, not 0..100. For example, 500 of 1000 bytes gives (0.5 × 30) =
     * 15. When totalbytes is 0, the double division gives NaN for 0 bytes (cast to 0) and Infinity
     * otherwise (cast to Integer.MAX_VALUE).
     */
    private int calcPercent(int bytesDone, int totalbytes) {
        return (int) (((double) bytesDone / totalbytes) * 30);
    }


    /**
     * This is responsible to provide PARAMS for chunk to upload
     */
    private JsonObject buildChunkParams(int uploadBlocks, int totalBlockCount, String videoId) {

        JsonObject jsonObject = null;
        try {
            // The action depends only on the chunk index. With 5 blocks, index 0 is INIT, 4 is
            // FINAL and 1 to 3 are PROGRESS. With one block, index 0 matches the first test, so it
            // is sent as INIT and never as FINAL.
            if (uploadBlocks == 0) {
                jsonObject = new JsonObject();
                jsonObject.addProperty("action", "INIT");
                jsonObject.addProperty("contentType", "application/x-mpegURL");
                // All three branches send the same user prefix, indexes and videoId. Only action
                // and contentType differ between them.
                jsonObject.addProperty("uId", AppUtils.userPrefix);
                jsonObject.addProperty("chunkCount", uploadBlocks);
                jsonObject.addProperty("totalBlockCounts", totalBlockCount);
                jsonObject.addProperty("videoId", videoId);
            } else if (uploadBlocks == totalBlockCount - 1) {
                jsonObject = new JsonObject();
                jsonObject.addProperty("action", "FINAL");
                jsonObject.addProperty("contentType", "video/vnd.dlna.mpeg-tts");
                jsonObject.addProperty("uId", AppUtils.userPrefix);
                jsonObject.addProperty("chunkCount", uploadBlocks);
                jsonObject.addProperty("totalBlockCounts", totalBlockCount);
                jsonObject.addProperty("videoId", videoId);
            } else {
                jsonObject = new JsonObject();
                jsonObject.addProperty("action", "PROGRESS");
                jsonObject.addProperty("contentType", "video/vnd.dlna.mpeg-tts");
                jsonObject.addProperty("uId", AppUtils.userPrefix);
                jsonObject.addProperty("chunkCount", uploadBlocks);
                jsonObject.addProperty("totalBlockCounts", totalBlockCount);
                jsonObject.addProperty("videoId", videoId);
            }
        } catch (Exception e) {
            // A null return makes uploadVideoChunks save the position one step back and stop the
            // loop.
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Uploads one chunk as multipart form data and returns the server's response,
     * or null if the upload failed.
     */
    private String uploadChunk(String serverUrl, JsonObject jsonObject, byte[] bytes, String contentType, int bytesBeforeChunk, int totalBytes, String contentId, Intent intent) {
        Response response = null;
        String result = null;
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);

        try {
            // Each JSON property becomes its own plain form field. jsonElementToString turns its
            // value into the field text, and the body has no media type.
            Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
            for (Map.Entry<String, JsonElement> prop : entrySet) {
                multipartBuilder.addPart(
                        Headers.of("Content-Disposition",
                                "form-data; name=\"" + prop.getKey() + "\""),
                        RequestBody.create(null, WelderexHelper.jsonElementToString(prop.getValue()))
                );
            }

        } catch (Exception e) {
            // If adding the fields fails, the chunk is still sent with whatever fields were added
            // before the failure.
            e.printStackTrace();
        }


        // The chunk bytes are streamed from memory through a progress body. The listener then sees
        // bytes counted from the start of this chunk, offset by bytesBeforeChunk.
        ByteArrayInputStream fileInputStream = new ByteArrayInputStream(bytes);
        multipartBuilder.addPart(
                Headers.of("Content-Disposition",
                        "form-data; name=\"" + "filecontent" + "\""), createProgressBody(
                        MediaType.parse(contentType),
                        fileInputStream, bytesBeforeChunk, totalBytes, contentId, intent));

        MultipartBody requestBody = multipartBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Connection", "Keep-Alive");
        requestBuilder.addHeader("Content-Type", "multipart/form-data");
        requestBuilder.url(serverUrl);
        requestBuilder.post(requestBody);
        Request request = requestBuilder.build();

        try {
            // Runs synchronously on the service's worker thread. The call can block up to the
            // connect, write and read timeouts set in processUpload.
            response = uploadClient.newCall(request).execute();
            if (response.isSuccessful()) {
                // Line breaks are stripped so the reply can be compared and stored as a single
                // token. A non-2xx status leaves result null.
                result = response.body().string().replaceAll("\r", "").replaceAll("\n", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                // The body is closed whether or not it was read, which releases the connection for
                // the next chunk.
                response.body().close();
            }
        }
        return result;
    }

    /**
     * Opens the post manager's preferences only once per service instance. Every PostManager read
     * and write below relies on prefs being non-null.
     */
    private void ensurePrefs() {
        if (prefs == null) {
            prefs = AppUtils.getAppContext(appContext).getSharedPreferences(PostManager.postManagerKey, MODE_PRIVATE);
        }
    }

    /**
     * Entry point for one intent's post. The post must be enabled and have a description.
     * Published but not hidden posts take the gallery path. Unpublished posts are uploaded as
     * video chunks when the description is "video", and as a single render request otherwise.
     * Published and hidden posts are left alone.
     */
    private void processUpload(final PostContent post, final String screenShotPath, Intent intent) {
        AppLog.verbose("UPLOAD_PROCESS_INFO", " Start processing upload " + (post != null ? post.getPostId() : null));
        // Posts without a description are dropped, because the branches below compare it with
        // "video".
        if (post == null || post.getDescription() == null) return;

        ensurePrefs();

        // do check in case it was deleted before service started processing
        if (post.isEnabled()) {

            try {

                // A failure here leaves uploadClient unchanged, which is still null on the first
                // run, while the rest of the upload continues.
                ConnectionSpecProvider connectionProvider = new ConnectionSpecProvider(this);
                OkHttpClient.Builder okBuilder = new OkHttpClient().newBuilder();

                // Long limits, because a single chunk request is written and read in full within
                // one call.
                okBuilder.connectTimeout(2, TimeUnit.MINUTES);
                okBuilder.writeTimeout(5, TimeUnit.MINUTES);
                okBuilder.readTimeout(7, TimeUnit.MINUTES);

                okBuilder.retryOnConnectionFailure(true);

                okBuilder.connectionSpecs(connectionProvider.getConnectionSpecs());
                uploadClient = okBuilder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Render requests in sendPostRequest are enqueued on this shared client rather than on
            // uploadClient.
            httpClient = Application.getHttpClient();

            // Initially, remove post from pending list
            if (pendingKeys != null && pendingKeys.contains(post.getPostId())) {
                pendingKeys.remove(post.getPostId());
            }

            // do final checks and download image, text and post
            if (post.isPublished() && !post.isHidden()) {
                if (Application.isOffline() || Application.isRefreshing()) {
                    // Progress is broadcast only while Application.isOffline() or isRefreshing()
                    // is true; reportProgress applies the same test again.
                    reportProgress(40, post.getPostId(), post.getPreview() != null ? post.getPreview().getStatus() : null, intent);
                }
                saveToGallery(post.getPostId(), post);
                AppLog.verbose("UPLOAD_PROCESS_INFO", " Send to download " + post.getPostId());
                // The screenshot path argument here is the post's summary, which is the same value
                // onHandleIntent uses as the screenshot path.
                finishUploadStep(null, post.getPostId(), post, post.getSummary(), null);
            } else if (!post.isPublished())
            // upload the content first
            {
                AppLog.verbose("UPLOAD_PROCESS_INFO", " Sending to upload " + post.getPostId());
                // Re-checks the stored record, because a stop broadcast may have deleted it after
                // the intent was queued.
                if (isUploadActive(post.getPostId())) {
                    if (post.getDescription().equals("video")) {
                        if (Application.isOffline() || Application.isRefreshing()) {
                            // Video progress starts at 1. uploadVideoChunks then reports 3 and
                            // moves through 0..30 as chunks go out.
                            reportProgress(1, post.getPostId(), post.getPreview() != null ? post.getPreview().getStatus() : null, intent);
                        }
                        uploadVideoChunks(post, screenShotPath, intent);
                        AppLog.verbose("UPLOAD_PROCESS_INFO", " Send video to upload " + post.getPostId());
                    } else {
                        if (Application.isOffline() || Application.isRefreshing()) {
                            reportProgress(40, post.getPostId(), post.getPreview() != null ? post.getPreview().getStatus() : null, intent);
                        }
                        // Non-video posts skip chunking. Their status is null, so buildPostParams
                        // adds no fileSrc.
                        uploadScreenshotPost("https://service.example/postrender", post, screenShotPath, null, intent);
                        AppLog.verbose("UPLOAD_PROCESS_INFO", " Send img to upload " + post.getPostId());
                    }
                } // if still active
            } // if (!post.isPublished())
        } // if (post.isEnabled())
    }

    /**
     * Writes the extras into the caller's intent and sends it. onHandleIntent creates one intent
     * per post, so each progress report overwrites the previous extras on that same object. TYPE
     * is always "video", whatever the post type.
     */
    private void sendProgressBroadcast(String action, int count, final String uniqueKey, String extraJson, Intent intent) {
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
        }
        intent.putExtra("action", action);
        intent.putExtra("UNIQUEID", uniqueKey);
        intent.putExtra("progress", count);
        intent.putExtra("TYPE", "video");
        intent.putExtra("extraJson", extraJson);
        localBroadcastManager.sendBroadcast(intent);
    }

    // copies the post's file into the Gallery folder and notifies the server of the download
    private void saveToGallery(final String uniqueKey, PostContent post) {

        // CREATE PATH TO SAVE ASSETS
        File directory = new File(Environment.getExternalStorageDirectory(), "Gallery");
        // mkdirs runs only when the folder is missing. If it cannot be created, nothing is copied
        // and the post stays as it was.
        boolean foldersExists = false;
        // NEED TO CHECK IF DIRECTORY ALREADY EXIST, IF NOT, WE NEED TO CREATE IT
        if (directory.exists() || directory.mkdirs()) {
            foldersExists = true;
        }

        File directoryFile2 = null;
        if (foldersExists) {
            // The preview's player info holds the local file path. getPreview() is dereferenced
            // without a null check on this path.
            String filePath = post.getPreview().getPlayerInfo();
            if (filePath != null) {
                // The text after the last dot becomes the extension. For "/x/clip.mp4", the split
                // gives ["/x/clip", "mp4"], so the copy is named "<random UUID>.mp4".
                String[] pathParts = filePath.split("\\.");
                String fileName = pathParts[pathParts.length - 1];
                directoryFile2 = new File(directory.getPath(), UUID.randomUUID() + "." + fileName);
                WelderexHelper.copyFile(new File(filePath), directoryFile2);
                final String filePathNew = directoryFile2.getAbsolutePath();
                // The anonymous client connects from its instance initializer, scans the new file
                // once connected, and disconnects when the scan completes. No reference is kept,
                // so it lives only through the scanner callbacks.
                new MediaScannerConnection.MediaScannerConnectionClient() {
                    private MediaScannerConnection connection = null;

                    //triggers a scan
                    {
                        connection = new MediaScannerConnection(getApplicationContext(), this);
                        connection.connect();
                    }

                    @Override
                    public void onMediaScannerConnected() {
                        connection.scanFile(filePathNew, null);
                    }

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        connection.disconnect();
                    }
                };
            }
        }


        // The server notice, hiding and broadcast happen only when a copy target was created. A
        // null player path therefore leaves the post published and visible.
        if (directoryFile2 != null) {
            ensurePrefs();
            try {
                // notify server that content was downloaded
                String url = "https://service.example/api/profileapi/content/downloaded?client=android&uId=" + AppUtils.userPrefix + "&cType=video";

                // Fire-and-forget GET through the app's Volley queue. Both listeners ignore the
                // outcome.
                StringRequest mStringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String json) {
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                    }
                });
                Application.addRequestWithTag(mStringRequest, "VideoProc service");

            } catch (Exception e) {
            }

            // if download ok, mark the post as hidden as we dont show later
            post.setHidden(true);
            // Marked hidden and published, so a later processUpload of the same record matches
            // neither branch.
            post.setPublished(true);
            PostManager.savePost(post, prefs);
            // This broadcast is sent only while Application.isOffline() is true;
            // sendUploadBroadcast checks that itself.
            sendUploadBroadcast("post_sent", uniqueKey, false, false, false);
        }
    }

    /**
     * Load single new post from contents
     */
    private void fetchPostAndProcess(final String contentId, final String editKey) {
        // An empty id, or the literal text "null", means the server returned no content id.
        // Nothing is fetched and the post record is not cleared here.
        if (TextUtils.isEmpty(contentId) || "null".equalsIgnoreCase(contentId)) {
            return;
        }
        // The client's loading callbacks are left empty because the service has no UI.
        IxnoRixClient apiClient = new IxnoRixClient(TAG) {
            @Override
            protected void hideLoading() {
            }

            @Override
            protected void showLoading() {
            }

            @Override
            public void onDataLoaded(Object singlePostResponse) {
                if (singlePostResponse != null) {
                    ThumbnailItem contentItem = (ThumbnailItem) singlePostResponse;
                    // The loaded item goes through the same refresh path as an item parsed from
                    // actJSON in finishUploadStep.
                    fetchPublicThreads(editKey, contentItem, contentId);
                }  // if thumbnailResponse is not empty
            } //~ onDataLoaded()

            @Override
            public void onError() {
            }
        };

        // The result arrives in onDataLoaded. onError does nothing, so a failed load leaves the
        // post record in place.
        apiClient.loadSinglePost(contentId);

    } //~ fetchPostAndProcess()

    /**
     * Load Public postsList
     */
    private void fetchPublicThreads(final String editKey, final ThumbnailItem contentItem, String contentId) {

        // Items that carry neither timestamp get the current time, so they have one when stored.
        if (contentItem.getUpdatedTime() == null && contentItem.getOgDt() == null) {
            contentItem.setUpdatedTime(new Date().getTime());
        }

        // Only a public item triggers a reload of the trending hashtag list. fetchThreads runs in
        // every case.
        if (contentItem.isPublic()) {
            IxnoRixClient apiClient = new IxnoRixClient(TAG, pageSize) {
                @Override
                protected void hideLoading() {
                }

                @Override
                protected void showLoading() {
                }

                @Override
                public void onDataLoaded(Object threadResponse) {
                    if (threadResponse != null) {
                        ThumbnailResponse thumbnailResponse = (ThumbnailResponse) threadResponse;
                        WelderexDatabaseHelper database = Application.getDatabase();

                        if (thumbnailResponse != null && thumbnailResponse.getThumbnailContainer() != null) {
                            List<ThumbnailItem> contentItems = thumbnailResponse.getThumbnailContainer();
                            // The table is emptied before saving, so it holds only the first page
                            // from this response.
                            database.clearTable("PublicThreads");
                            database.saveThreads(contentItems, "PublicThreads");

                            // The in-memory list is read back from the table, capped at the feed
                            // fetch counter, rather than taken from the response.
                            Application.setPublicThreads(database.getThreadList("PublicThreads", 0, getResources().getInteger(R.integer.feed_fetch_counter)));

                        }
                        if (thumbnailResponse != null && !Application.isOffline()) {
                            // The return value is not used.
                            Application.isRefreshing();
                        }

                    } // if threadResponse is not empty

                    // Both the success and error callbacks remove the post record, so the public
                    // and user thread loads can each try to remove it.
                    clearPostState(editKey);

                } //~ onDataLoaded()

                @Override
                public void onError() {
                    clearPostState(editKey);
                }
            };

            apiClient.loadHashtagContent(0, "#trending");
        }
        // Runs right after the public request is queued and does not wait for its reply.
        fetchThreads(editKey, contentItem);
    } //~ fetchPublic()

    /**
     * Fetch user threads from server and store them in the local Db
     */
    private void fetchThreads(final String editKey, final ThumbnailItem contentItem) {
        // Reloads the first page of the user's threads and replaces the cached list. The post
        // record is removed on both success and error.
        IxnoRixClient apiClient = new IxnoRixClient(TAG, pageSize) {
            @Override
            protected void hideLoading() {
            }

            @Override
            protected void showLoading() {
            }

            @Override
            public void onDataLoaded(Object threadResponse) {
                if (threadResponse != null) {
                    ThumbnailResponse thumbnailResponse = (ThumbnailResponse) threadResponse;
                    WelderexDatabaseHelper database = Application.getDatabase();
                    if (thumbnailResponse != null && thumbnailResponse.getThumbnailContainer() != null) {
                        List<ThumbnailItem> contentItems = thumbnailResponse.getThumbnailContainer();

                        // Same replace-all pattern as the public table: clear, save the page, then
                        // read back up to the feed fetch counter.
                        database.clearTable("Threads");

                        database.saveThreads(contentItems, "Threads");

                        Application.setFeedThreads(database.getThreadList("Threads", 0, getResources().getInteger(R.integer.feed_fetch_counter)));


                    }
                    // The "post_sent" broadcast is built only while offline or refreshing, and
                    // sendUploadBroadcast sends it only when offline.
                    if (thumbnailResponse != null && (Application.isOffline() || Application.isRefreshing())) {
                        // A reaction is an item whose eid and parId are both set and differ by int
                        // value. For example, eid 12 with parId 7 is a reaction, eid 7 with parId
                        // 7 is not, and a missing parId is not.
                        Boolean isReaction = contentItem.getEid() != null && contentItem.getParId() != null && contentItem.getEid().intValue() != contentItem.getParId().intValue() ? true : false;
                        sendUploadBroadcast("post_sent", editKey, true, false, isReaction);
                    }

                } // if threadResponse is not empty
                // Runs even for a null response, so the record is removed once the thread load
                // returns.
                clearPostState(editKey);
            } //~ onDataLoaded()

            @Override
            public void onError() {
                clearPostState(editKey);
            }
        };

        apiClient.loadUserThreads(0);
    }

    /**
     * Finishes a post after its content is on the server. With no content id and no actJSON, or
     * for a published post, it only broadcasts and removes the record. Otherwise it builds the new
     * item from actJSON, or loads it by id, and refreshes the thread tables, which remove the
     * record when they return.
     */
    private void finishUploadStep(String contentId, String editKey, PostContent post, String screenShotPath, String fetchedJson) {

        ensurePrefs();

        // A missing or empty server key falls back to the local post id, so the record can still
        // be found and removed.
        if (editKey == null || editKey.equals("")) {
            editKey = post.getPostId();
        }

        if (isUploadActive(editKey)) {
            // Adopts the server's key so the later broadcasts and removal use the same id.
            post.setPostId(editKey);
            AppLog.verbose("Deleting_key", "ContentId is " + contentId + "\n" + editKey + "\nPost Content key = " + post.getPostId() + "\nScreenShot path = " + screenShotPath + "\nType = " + post.getDescription());

            // Nothing new to fetch. The record is removed only while offline or refreshing;
            // otherwise it stays in preferences.
            if ((contentId == null && fetchedJson == null) || post.isPublished()) {
                if (Application.isOffline() || Application.isRefreshing()) {
                    sendUploadBroadcast("post_sent", post.getPostId(), true, post.isReported(), false);
                    clearPostState(editKey);
                }
            } else {
                // actJSON is tried first to avoid a request. A parse exception or a null entity
                // falls back to loading the post by id.
                if (fetchedJson != null && !fetchedJson.trim().equals("")) {
                    try {
                        JsonModelParser<FeedItem> parser = new JsonModelParser<FeedItem>(FeedItem.class);
                        FeedItem mEntity = parser.parse(fetchedJson);
                        if (mEntity != null) {
                            final ThumbnailItem contentItem = mEntity.toContentItem();
                            fetchPublicThreads(editKey, contentItem, contentId);
                        } else {
                            fetchPostAndProcess(contentId, editKey);
                        }
                    } catch (Exception sp) {
                        fetchPostAndProcess(contentId, editKey);
                    }
                } else {
                    fetchPostAndProcess(contentId, editKey);
                }

            }

        }
    }

    /**
     * Builds and sends the upload event only when Application.isOffline() is true; at other times
     * the call does nothing. isPublic is sent as ISPUBLIC, and isNotification is always true.
     */
    private void sendUploadBroadcast(String action, String postId, boolean isForPostedContent, boolean isPublic, boolean isReaction) {
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
        }
        if (Application.isOffline()) {
            Intent intent = new Intent("UPLOADINTENT");
            intent.putExtra("action", action);
            intent.putExtra("UNIQUEID", postId);
            intent.putExtra("ISPUBLIC", isPublic);
            intent.putExtra("isNotification", true);
            intent.putExtra("ISREACTION", isReaction);
            intent.putExtra("isForPostedContent", isForPostedContent);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Saves the post if its upload is still active.
     *
     * @return false if the post is no longer being uploaded
     */
    private boolean saveIfUploading(PostContent post) {
        // The check and the save both read the same prefs, so a record removed by the stop
        // receiver is not written back here.
        if (isUploadActive(post.getPostId())) {
            ensurePrefs();
            PostManager.savePost(post, prefs);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Helper method for upload: collects the .ts stream files and the .m3u8
     * playlist of the given video and uploads them one by one as chunks,
     * resuming from the last uploaded chunk. When all chunks are uploaded
     * the post itself is sent.
     */
    private String uploadVideoChunks(PostContent post, String screenShotPath, Intent intent) {
        // status ends up holding the last chunk's server reply, or the render status, and is
        // returned to the caller. A null return means the post was stopped or deleted.
        String status = null;
        boolean isFileCompleted = false;
        // The preview's player info points at the playlist file. Its segment files sit beside it
        // and share its base name.
        File basePath = new File(post.getPreview().getPlayerInfo());

        // A missing playlist file skips chunking and finishes the post as if it had no content id.
        if (basePath.isFile() && basePath.exists()) {
            File fileList[];
            long totalSize = 0;

            // Base name before the first dot. For "rec42.m3u8" it is "rec42", which selects
            // "rec42.m3u8" and "rec42_0.ts"-style segments.
            String fname = basePath.getName().split("\\.")[0];

            // A hidden post has all chunks on the server already, so only the render request is
            // left.
            isFileCompleted = post.isHidden();
            if (!isFileCompleted) {
                // Progress here is keyed by the preview's user value, whereas later reports use
                // the post id.
                reportProgress(3, post.getPreview().getUserValue(), post.getPreview().getStatus(), intent);

                ArrayList<File> retVal = new ArrayList<File>();
                File direcFRF = basePath;
                File direcFILE3 = direcFRF.getParentFile();
                AppLog.verbose("DIRECNAME", direcFILE3.getName());

                fileList = direcFILE3.listFiles();
                File m3u8 = null;

                for (File file : fileList) {
                    AppLog.verbose("DIRECNAMEFILE", file.getName());
                    // Segment files are collected in listFiles order, and the playlist is held
                    // back. totalSize counts both, so progress spans every byte sent.
                    if (file.isFile() && file.getName().startsWith(fname) && (file.getName().endsWith("m3u8") || file.getName().endsWith("ts"))) {
                        if (!file.getName().endsWith("m3u8")) {
                            retVal.add(file);
                        } else {
                            m3u8 = file;
                        }
                        totalSize += file.length();
                    }
                }

                // The playlist is appended last, so it is the chunk sent with the FINAL action.
                retVal.add(m3u8);

                // A post not yet pinned is a fresh upload: its block count and position are
                // stored, and the record must still exist. A pinned post resumes with its stored
                // count and takes the last server reply from the author field.
                if (!post.isPinned()) {
                    post.setRetryCount(retVal.size());
                    post.setUniqueViewCount(0);

                    if (!saveIfUploading(post))
                        return null;
                } else {
                    status = post.getAuthor();
                    post.setPinned(true);
                }

                int totalBlockCount = post.getRetryCount();
                int uploadCount = post.getUniqueViewCount();
                long bytesSent = 0;
                // Reset per upload so the listener's rising-only check starts again at zero.
                lastPercent = 0;

                // resume an upload that was interrupted before
                if (uploadCount > 0 || post.isPinned()) {
                    if (uploadCount >= retVal.size()) {
                        // An index past the list is pulled back one, so after the increment below
                        // it equals the count and the loop does not run.
                        uploadCount--;
                    }
                    bytesSent = post.getCommentCount();
                    reportProgress(calcPercent((int) bytesSent, (int) totalSize), post.getPostId(), null, intent);
                    uploadCount++;
                }
                int lastIndex = totalBlockCount - 1;
                // Example: with 5 blocks and uploadCount 4, the file is marked complete before
                // chunk 4 is sent. A read error or failed send below sets the flag back to false.
                if (lastIndex == uploadCount || uploadCount >= totalBlockCount) {
                    isFileCompleted = true;
                }
                // The stored record is read fresh, because a stop broadcast may have removed it
                // since saveIfUploading last ran.
                PostContent postData = PostManager.findPost(prefs, post.getPostId());
                // stopSelf only requests the stop, so the upload ends here as well.
                if (postData == null || postData.isDeleted()) {
                    WelderexHelper.disableService(UploadService2.class.getName());
                    stopSelf();
                    return null;
                }

                String serverUrl = "https://service.example/webmaths/uploadhls";

                // Sends one file per pass in list order. A successful pass continues the loop, and
                // any failure falls through to the break.
                while (totalBlockCount > uploadCount) {
                    // Each chunk is read fully into memory, sized by its file length cast to int.
                    int fileSize = (int) retVal.get(uploadCount).length();
                    byte[] NewFile = new byte[fileSize];
                    FileInputStream f2 = null;

                    try {
                        f2 = new FileInputStream(retVal.get(uploadCount));
                        f2.read(NewFile, 0, fileSize);
                    } catch (Exception e) {
                        isFileCompleted = false;
                        break;
                    } finally {
                        try {
                            f2.close();
                        } catch (Exception e) {
                        }
                    }

                    // The file name is sent as the videoId, so the server can match each segment
                    // with the playlist that lists it.
                    status = retVal.get(uploadCount).getName();
                    JsonObject params = buildChunkParams(uploadCount, totalBlockCount, status);

                    // preparing upload
                    if (params != null) {
                        // The media type comes from the file extension. It is ".m3u8" for the
                        // playlist, ".ts" for segments, and a fallback type for anything else.
                        String type = null;
                        if (retVal.get(uploadCount).getName().endsWith(".m3u8")) {
                            type = "application/x-mpegURL";
                        } else if (retVal.get(uploadCount).getName().endsWith(".ts")) {
                            type = "video/vnd.dlna.mpeg-tts";
                        } else {
                            type = "video/MP2T";
                        }

                        // Blocks until the server answers. Progress inside the chunk is offset by
                        // the bytes already sent.
                        status = uploadChunk(serverUrl, params, NewFile, type, (int) bytesSent, (int) totalSize, post.getPostId(), intent);

                        // An empty reply or the literal text "null" counts as a failure.
                        if (!TextUtils.isEmpty(status) && !status.equalsIgnoreCase("null")) {
                            // success
                            bytesSent += retVal.get(uploadCount).length();
                            // The index stored is the chunk just sent, not the next one. The
                            // resume block adds one to it.
                            post.setUniqueViewCount(uploadCount);
                            post.setCommentCount((int) bytesSent);
                            post.setPinned(true);
                            // The latest reply is kept, because after the FINAL chunk it becomes
                            // the status sent with the render request.
                            post.setAuthor(status);

                            if (uploadCount == 0) {
                                post.setPinned(true);
                            }
                            uploadCount++;
                            if (uploadCount >= totalBlockCount) {
                                isFileCompleted = true;
                            }
                            int percent = calcPercent((int) bytesSent, (int) totalSize);
                            reportProgress(percent, post.getPostId(), null, intent);
                            // The page count holds the chunk percent plus 50.
                            post.setPageCount(percent + 50);

                            // Saving after each chunk is what makes resuming possible. A missing
                            // record ends the upload here.
                            if (!saveIfUploading(post))
                                return null;
                            continue;

                        } else {
                            // failed
                            saveIfUploading(post);
                        }

                    } else {
                        // Stores one index back, so a later resume retries this chunk.
                        post.setUniqueViewCount(uploadCount - 1);
                        post.setAuthor(status);
                        saveIfUploading(post);
                    }
                    // Reached only on failure or null params. The position saved above is kept for
                    // the next run.
                    isFileCompleted = false;
                    break;
                }
            }

            if (isFileCompleted) {
                // The "vid/" prefix is removed from the final reply before it is used as the
                // render status.
                status = post.getAuthor().replace("vid/", "");

                if (!TextUtils.isEmpty(status) && !"null".equals(status)) {
                    // Hidden marks chunking as done, so a later run goes straight to the render
                    // request.
                    post.setHidden(true);
                    post.setAuthor(status);
                    if (!saveIfUploading(post))
                        return null;


                    // Video render requests carry the cleaned status, which buildPostParams and
                    // the request body turn into the cType and fileSrc values.
                    uploadScreenshotPost("https://service.example/postrender", post, screenShotPath, status, intent);
                }
            } else {
                // An incomplete upload is reset, so the next run starts again from chunk 0 instead
                // of resuming.
                post.setUniqueViewCount(0);
                post.setAuthor(null);
                post.setPinned(false);

                if (!saveIfUploading(post))
                    return null;
            }
        } else {
            // With no playlist file on disk, the post is finished with a null content id, which
            // broadcasts and removes it.
            finishUploadStep(null, post.getPostId(), post, screenShotPath, null);
        }

        return status;
    } //~ uploadVideoChunks()

    /**
     * Active means a stored record exists for the key and is not marked deleted. prefs must
     * already be loaded.
     */
    private boolean isUploadActive(String key) {
        boolean isActive = false;

        PostContent post = PostManager.findPost(prefs, key);
        if (post != null && !post.isDeleted()) {
            isActive = true;
        }
        return isActive;
    }

    /**
     * Clear on post state
     */
    private void clearPostState(String key) {
        // Removes the stored record, passing false as the flag. After this, isUploadActive returns
        // false for the key.
        PostManager.removePost(key, prefs, false);
    }

    /**
     * Creates JsonObject for any post recorded.
     */
    public JsonObject buildPostParams(PostContent post, String status) {
        // The description holds the type code: "i", "t" or "video". Any other value adds no cType
        // field.
        String type = post.getDescription();

        JsonObject params = new JsonObject();
        try {
            // The preview's eid is turned into text. A null preview throws, the catch below
            // swallows it, and the object built so far is returned.
            params.addProperty("condentid", post.getPreview().getEid() + "");
            params.addProperty("desc", " ");
            if (type != null) {
                if (type.equals("i")) {
                    params.addProperty("cType", "i");
                } else if (type.equals("t")) {
                    params.addProperty("cType", "t");
                } else if (type.equals("video")) {
                    // For video, the cType and the image URL both embed the render status. For
                    // example, status "abc" gives cType "video=abc".
                    params.addProperty("cType", "video" + "=" + status);
                    params.addProperty("fileSrc", "/hootimg/imageview" + "?title=" + status);
                }
            }

            params.addProperty("url", post.getPreview().getUserLink());
            params.addProperty("shortname", post.getPreview().getEsn());
            params.addProperty("isPublic", post.isReported());

            // Title is set here, then replaced by the tags branch below when tags are present.
            String title = post.getTitle();
            if (title != null && !title.equals("")) {
                params.addProperty("title", title);
            } else {
                params.addProperty("title", " ");
            }
            // When tags exist, they are sent as they are, and their normalized form replaces the
            // title. If normalizing leaves nothing, the title becomes a single space.
            if (post.getTags() != null && !post.getTags().equals("") && !TextUtils.isEmpty(post.getTags())) {
                params.addProperty("tags", post.getTags());
                String finalHashTagsTags = AppUtils.normalizeText(post.getTags());
                if (!TextUtils.isEmpty(finalHashTagsTags)) {
                    params.addProperty("title", finalHashTagsTags);
                } else {
                    params.addProperty("title", " ");
                }
            }

            // The zip file and YouTube id fields are sent as the event id and the event details
            // id.
            params.addProperty("eventId", post.getZipFile());
            params.addProperty("eventDetailsId", post.getYoutubeId());
            String switchValue = post.getLink();
            if (switchValue != null && !switchValue.equals("")) {
                // A non-empty link value is parsed as a JSON object and nested as it is. Only when
                // it is empty is isToPostOnSocial sent as "false".
                JsonObject switchJson = WelderexHelper.parseJsonObject(switchValue);
                params.add("SwitchValue", switchJson);
            } else {
                params.addProperty("isToPostOnSocial", "false");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Returns the type code sent as exId; every known post type maps to "2".
     *
     * @return the code, or null for an unknown type
     */
    public String typeCode(String type) {
        // Each of the three known types yields "2". Any other value, including null, yields null,
        // which Gson sends as a JSON null.
        String str = null;
        if (type != null) {
            if (type.equals("i")) {
                str = "2";
            } else if (type.equals("t")) {
                str = "2";
            } else if (type.equals("video")) {
                str = "2";
            }
        }
        return str;
    }

    /**
     * Helper method to encode upload screenshot and
     * other bitmap like composite images to Base64 String
     */
    public String encodeBase64(byte[] bytes) {
        // Base64.DEFAULT wraps lines, so the line breaks are stripped to give one unbroken string
        // for the JSON thumb field.
        return Base64.encodeToString(bytes, Base64.DEFAULT).replace("\n", "").replace("\r", "");
    }

    /**
     * Wraps the chunk stream so that every write reports to the shared progressListener, together
     * with the offset of earlier chunks and the grand total.
     */
    public synchronized RequestBody createProgressBody(MediaType mediaType, InputStream bb, int bytesBeforeChunk, int totalBytes, String contentId, Intent intent) {
        return new ProgressRequestBody(bb, mediaType, progressListener, bytesBeforeChunk, totalBytes, contentId, intent);
    }

    /**
     * Synchronized, because the progress listener may call it from OkHttp's write path while the
     * worker thread also reports. Broadcasts go out only while offline or refreshing.
     */
    public synchronized void reportProgress(int percent, String postId, String extraJson, Intent intent) {
        if (Application.isOffline() || Application.isRefreshing())
            sendProgressBroadcast("progress", percent, postId, extraJson, intent);

    }


    /**
     * Sends the render request asynchronously and records its state in the saved, shared and liked
     * flags of the post. Saved with shared false means in flight or done; saved with shared true
     * means the last attempt failed. On success, the reply drives finishUploadStep, and for video
     * the local files are moved and cleaned up.
     */
    public void sendPostRequest(String url, JsonObject json, final PostContent post, final String screenShotPath, final Intent intent) {
        //update post status
        reportProgress(45, post.getPostId(), post.getPreview() != null ? post.getPreview().getStatus() : null, intent);
        AppLog.verbose("sendPostreq url", url);

        try {
            // The body is the whole request JSON, including the Base64 thumbnail.
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("Connection", "Keep-Alive");
            requestBuilder.addHeader("Content-Encoding", "identity");
            // A fixed User-Agent header is sent in place of the client default.
            requestBuilder.addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)");
            requestBuilder.url(url);
            requestBuilder.post(body);
            Request request = requestBuilder.build();

            ensurePrefs();

            // The record is re-read so a post deleted or already sent since the caller's check is
            // not posted again.
            PostContent newPostData = PostManager.findPost(prefs, post.getPostId());
            if (newPostData == null) return;
            // Saved without shared means a request is already in flight or has succeeded, so a
            // second send is skipped. onDestroy clears these flags so a later run can send again.
            if (newPostData.isSaved() && !newPostData.isShared()) return;


            // Remembered so onDestroy can reset this post's flags if the service ends before the
            // reply.
            currentKey = post.getPostId();

            post.setSaved(true);
            post.setShared(false);
            post.setLiked(false);

            // The callbacks run on OkHttp's threads, not on the IntentService worker thread, and
            // the worker may finish first.
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    ensurePrefs();
                    // Failure leaves saved and shared both true, which lets the next attempt pass
                    // the in-flight check.
                    post.setSaved(true);
                    post.setShared(true);
                    post.setLiked(false);
                    if (!saveIfUploading(post)) return;
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {

                    ensurePrefs();
                    post.setSaved(true);

                    if (response != null && response.isSuccessful()) {
                        // Only logs when the callback runs on the main thread; the work continues
                        // either way.
                        if (Looper.myLooper() == Looper.getMainLooper()) {
                            AppLog.verbose("Main_Thread_Run", "After Upload Video");
                        }
                        post.setShared(false);
                        post.setLiked(true);
                        saveIfUploading(post);

                        // The reply is read line by line and joined without separators, so line
                        // breaks in the JSON are dropped.
                        InputStream data = response.body().byteStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(data));

                        StringBuffer str = null;
                        String inputLine;
                        str = new StringBuffer();
                        try {
                            while ((inputLine = reader.readLine()) != null) {
                                str.append(inputLine);
                            }
                        } finally {
                            reader.close();
                        }
                        AppLog.verbose("normal update", str.toString());

                        String finalResult = str.toString();// Here, I put all chunked strings together

                        AppLog.verbose("Status", finalResult);

                        String fetchedJson = null;
                        String contentId = null;
                        String editKey = null;

                        try {
                            JsonObject json = WelderexHelper.parseJsonObject(finalResult);
                            // exmpId becomes the content id. actJSON, when present, carries the
                            // new item so it need not be fetched. UNIQUEID overrides the local
                            // key.
                            contentId = WelderexHelper.jsonElementToString(json.get("exmpId"));
                            if (json != null && json.has("actJSON")) {
                                fetchedJson = WelderexHelper.jsonElementToString(json.get("actJSON"));
                            }

                            if (json.has("UNIQUEID") && !json.get("UNIQUEID").isJsonNull()) {
                                editKey = WelderexHelper.jsonElementToString(json.get("UNIQUEID"));
                            }
                        } catch (Exception e) {
                            // A reply that fails to parse stops here, without clearing the record
                            // or cleaning up files.
                            e.printStackTrace();
                            return;
                        }

                        // The refresh and record removal run before the video cleanup below.
                        finishUploadStep(contentId, editKey, post, screenShotPath, fetchedJson);
                        reportProgress(49, post.getPostId(), post.getPreview() != null ? post.getPreview().getStatus() : null, intent);
                        AppLog.verbose("final output", contentId);

                        if ("video".equals(post.getDescription())) {
                            // Runs only if the record still exists after finishUploadStep. Its
                            // thread fetches are asynchronous, so the record is usually still
                            // present.
                            if (isUploadActive(post.getPostId()) && contentId != null) {
                                String name = contentId + ".mp4";
                                File videoFile;

                                // The screenshot is deleted once it has been posted.
                                WelderexHelper.deleteFileOrDir(appContext, screenShotPath);

                                // The mp4 path is derived from the playlist path by replacing
                                // "m3u8" with "mp4". The file is moved to the videos folder and
                                // named after the content id.
                                String videoPath = post.getPreview().getPlayerInfo().replace("m3u8", "mp4");
                                videoFile = WelderexHelper.moveFileToDir(appContext, "HootVideos", videoPath, name);

                                DeviceSession record = new DeviceSession();
                                // The record stores the CDN base joined with the server status
                                // from the author field, the moved file's path and its size.
                                record.setAuthUser(appContext.getResources().getString(R.string.cdn_url) + "/" + post.getAuthor());
                                record.setIdFlag(true);
                                record.setDeviceFingerprint(videoFile.getAbsolutePath());
                                record.setDownloadLimit(videoFile.length());

                                database.assetDao().insert(record);
                            }

                            String m3u8Name;
                            String fname;

                            m3u8Name = post.getPreview().getPlayerInfo();

                            File m3u8 = new File(m3u8Name);
                            // The same base-name rule as uploadVideoChunks picks out the segment
                            // files and the playlist to delete.
                            fname = m3u8.getName().split("\\.")[0];


                            File direcFRF = m3u8.getParentFile();
                            AppLog.verbose("FILESTORENAME", m3u8Name);
                            AppLog.verbose("FILESTODELETE", fname);
                            for (File file : direcFRF.listFiles()) {
                                AppLog.verbose("DIRECNAMEFILE", file.getName());
                                AppLog.verbose("DIRECNAMEFILECRI", file.isFile() + " AND " + file.getName().startsWith(fname) + " AND " + (file.getName().endsWith(".ts") || file.getName().endsWith(".m3u8")));
                                // Unlike the upload scan, this test uses dotted extensions, so
                                // only ".ts" and ".m3u8" files are removed.
                                if (file.isFile() && file.getName().startsWith(fname) && (file.getName().endsWith(".ts") || file.getName().endsWith(".m3u8"))) {
                                    file.delete();
                                    AppLog.verbose("DIRECNAMEFILE", file.getName() + " DELETED");
                                }
                            }
                            // The playlist path is deleted explicitly as well, after the loop.
                            WelderexHelper.deleteFileOrDir(appContext, m3u8Name);

                        }

                    } else {
                        // A non-2xx reply is closed unread and marked failed, so it can be sent
                        // again.
                        if (response != null) response.close();
                        post.setShared(true);
                        post.setLiked(false);

                        if (!saveIfUploading(post)) return;
                    }

                }
            });

            // Persists the in-flight flags set above once the request is queued. The callbacks may
            // also save the post.
            if (!saveIfUploading(post)) return;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Builds the render request from the post fields and the screenshot, then passes it to
     * sendPostRequest. A missing or undecodable screenshot skips the request and finishes the post
     * with no content id.
     */
    private void uploadScreenshotPost(String actionUrl, PostContent post, String screenShotPath, String status, Intent intent) {
        String type = post.getDescription();

        // A video without a status from the chunk upload has nothing to render, so nothing is sent.
        if ("video".equals(type) && (TextUtils.isEmpty(status) || "null".equals(status))) {
            return;
        }

        // Render progress is reported at 40. sendPostRequest reports 45 when sending and 49 after
        // the reply.
        reportProgress(40, post.getPostId(), post.getPreview() != null ? post.getPreview().getStatus() : null, intent);

        try {

            byte[] bytes = null;
            // The screenshot path is the post's summary. Without it no request is built.
            if (screenShotPath != null) {

                JsonObject requestJson = new JsonObject();

                JsonObject finaldata = buildPostParams(post, status);

                Bitmap bm = BitmapFactory.decodeFile(screenShotPath);
                if (bm != null) {

                    // The decoded bitmap is passed with the value 70, and the returned bytes
                    // become the Base64 thumb field.
                    bytes = WelderexHelper.bitmapToWebpBytes(bm, 70);

                    requestJson.addProperty("client", "android");
                    requestJson.addProperty("savedExId", "0");
                    // exId is "2" for the known types and JSON null for any other type.
                    requestJson.addProperty("exId", typeCode(type));
                    requestJson.addProperty("uId", AppUtils.userPrefix);
                    requestJson.addProperty("cType", type);

                    if ("video".equals(type)) {
                        requestJson.addProperty("fileSrc", "/hootimg/imageview" + "?title=" + status);
                    }

                    // The fields from buildPostParams are nested under "data", while the top level
                    // carries client, user and type information.
                    requestJson.add("data", finaldata);

                    JsonObject attachedDataJson = new JsonObject();

                    // Each attachment field is added only when non-empty. The object is then sent
                    // as a JSON string, not as a nested object.
                    if (!TextUtils.isEmpty(post.getAttachmentUrl())) {
                        attachedDataJson.addProperty("attachmentUrl", post.getAttachmentUrl());
                    }
                    if (!TextUtils.isEmpty(post.getAttachmentUrlTitle())) {
                        attachedDataJson.addProperty("attachmentUrlTitle", post.getAttachmentUrlTitle());
                    }
                    if (!TextUtils.isEmpty(post.getAttachmentUrlDesc())) {
                        attachedDataJson.addProperty("attachmentUrlDesc", post.getAttachmentUrlDesc());
                    }
                    if (!TextUtils.isEmpty(post.getAttachmentUrlTitleHindi())) {
                        attachedDataJson.addProperty("attachmentUrlTitleHindi", post.getAttachmentUrlTitleHindi());
                    }

                    requestJson.addProperty("extraInfo", attachedDataJson.toString());
                    requestJson.addProperty("isHls", true);
                    // An empty or missing thumbnail value is sent as "nochannel".
                    requestJson.addProperty("CHANNELS", (post.getThumbnail() != null && !"".equals(post.getThumbnail())) ? post.getThumbnail() : "nochannel");

                    // A rank of 0 means the post has no parent, so parentId is left out.
                    if (post.getRank() != 0) {
                        requestJson.addProperty("parentId", "" + post.getRank());
                    }
                    // A post without an id gets a generated one before the request, because the
                    // server echoes UNIQUEID back as the edit key.
                    if (post.getPostId() == null) {
                        post.setPostId(WelderexHelper.generateUploadFileName());
                    }
                    requestJson.addProperty("UNIQUEID", post.getPostId());

                    requestJson.addProperty("thumb", encodeBase64(bytes));
                    sendPostRequest(actionUrl, requestJson, post, screenShotPath, intent);
                } else {

                    // Decoding failed, so no request is sent. With a null content id and no
                    // actJSON, finishUploadStep only broadcasts and removes the record.
                    reportProgress(49, post.getPostId(), post.getPreview() != null ? post.getPreview().getStatus() : null, intent);
                    AppLog.verbose("Scrrenshot_Error", "File Not found" + screenShotPath);
                    finishUploadStep(null, post.getPostId(), post, screenShotPath, null);
                }
            } else {
                reportProgress(49, post.getPostId(), post.getPreview() != null ? post.getPreview().getStatus() : null, intent);
                AppLog.verbose("Scrrenshot_Error", "Scrrenshot null " + screenShotPath);
                finishUploadStep(null, post.getPostId(), post, screenShotPath, null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered. Work arrives only through started intents.
        return null;
    }

    @Override
    public void onCreate() {
        if (stopReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("VIDSTOPCURRENTPOSTING");
            if (localBroadcastManager == null) {
                localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
            }
            // Unregistering first keeps the receiver from being registered twice if onCreate runs
            // again on the same instance.
            localBroadcastManager.unregisterReceiver(stopReceiver);
            localBroadcastManager.registerReceiver(stopReceiver, filter);
        }
        pendingKeys = new ArrayList<String>();
        // Marks the service enabled. onDestroy and the stop paths disable it again.
        WelderexHelper.enableService(UploadService2.class.getName());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(this.getApplicationContext());
        }
        if (stopReceiver != null) {
            localBroadcastManager.unregisterReceiver(stopReceiver);
        }
        // Tells listeners the service has stopped, whether or not the upload finished.
        Intent intent = new Intent("UPLOADVIDSERVICESTOPPED");
        intent.putExtra("action", "STOPPED");
        localBroadcastManager.sendBroadcast(intent);

        // A render request whose reply never arrived would leave saved true and shared false,
        // which blocks every later send. Resetting the flags lets the next run send again.
        if (currentKey != null) {
            ensurePrefs();
            PostContent post = PostManager.findPost(prefs, currentKey);

            if (post != null && post.isSaved()) {
                post.setSaved(false);
                post.setShared(false);
                post.setLiked(false);
                PostManager.savePost(post, prefs);
            }
        }

        WelderexHelper.disableService(UploadService2.class.getName());
        super.onDestroy();
    }

    /**
     * Processes the post passed in the intent extras
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {

        appContext = this.getApplicationContext();
        WelderexHelper.enableService(UploadService2.class.getName());
        // The feed fetch counter is used both as the thread page size and as the cap when reading
        // threads back from the tables.
        pageSize = appContext.getResources().getInteger(R.integer.feed_fetch_counter);
        database = AppDatabase.getInstance(appContext);

        Bundle extras = workIntent.getExtras();
        PostContent post = null;

        // Called before any request is built.
        WelderexHelper.ensureLoggedIn(this);

        if (extras != null) {
            String jsonData;
            String screenShotPath = null;

            // One intent object per post collects every progress broadcast for that post through
            // sendProgressBroadcast.
            Intent intent = new Intent("UPLOADINTENT");
            jsonData = extras.getString(PostManager.postContentKey);
            if (jsonData != null) {
                Gson serializer = new Gson();
                // The post arrives as Gson JSON under the post manager's key. Without that extra,
                // post stays null and processUpload returns at once.
                post = serializer.fromJson(jsonData, PostContent.class);
                // The summary field holds the screenshot path.
                screenShotPath = post.getSummary();
            }
            processUpload(post, screenShotPath, intent);
        } else {
            // An intent with no extras disables the service and asks it to stop.
            WelderexHelper.disableService(UploadService2.class.getName());
            stopSelf();
        }
    } //~ onHandleIntent()

    @Override
    public void onLowMemory() {
        // Only logs. No memory is released here.
        AppLog.verbose("SERVICEONLOWMEMORY", "SERVICEONLOWMEMORY TAKE STEP");
    }

}
