/*
 * Runs one queued post upload in the background. It reads a serialized PostContent from the start
 * intent, saves a frame of the video as a webp thumbnail, and uploads the video to a blob endpoint
 * in one piece or in ranges. It then posts the metadata with a base64 thumbnail as JSON and
 * refreshes the cached feeds. Upload state is kept in a PostManager SharedPreferences store, so an
 * interrupted upload resumes after its last stored chunk and a key already marked as posted is not
 * posted again. onHandleIntent blocks on a one-count latch until some success, failure or exit
 * path calls releaseLatch, because the JSON post finishes on an OkHttp callback thread.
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
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import app.net.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welderex.CreatorActivity;
import com.welderex.api.IxnoRixClient;
import com.welderex.creator.CreatorController;
import com.welderex.custom.ConnectionSpecProvider;
import com.welderex.database.AppDatabase;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.database.entities.DeviceSession;
import com.welderex.model2.FeedItem;
import com.welderex.model2.JsonModelParser;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.CommonHelper;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.welderex.videotrimmer.utils.TaskRunner;
import com.live.hootout.R;
import app.api.response.ApiResponse;
import app.video.FastStart;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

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
 * IntentService hands each start intent to a single worker thread one at a time, but OkHttp and
 * IxnoRixClient callbacks run on other threads and touch the same fields, so the per-upload fields
 * are reset at the start of each handled intent.
 */
public class UploadVideoService extends IntentService {

    /**
     * Media type of the JSON metadata body that sendPost sends.
     */
    public static final MediaType JSON_MEDIA_TYPE
            = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created on first use by whichever method broadcasts or registers first, and shared after
     * that.
     */
    private LocalBroadcastManager broadcaster = null;
    public final static String TAG = UploadVideoService.class.getName();

    /**
     * Rebuilt by processUpload for each post with a 5 minute write timeout and a 7 minute read
     * timeout, because chunk bodies can be large and uploadChunk waits for each one on the worker
     * thread.
     */
    private OkHttpClient uploadClient;
    /**
     * The application's shared client, used only by sendPost for the asynchronous JSON post.
     */
    private OkHttpClient postClient;
    /**
     * Set in onHandleIntent and used by the background task in handleStatusResponse to record
     * where the uploaded video was moved.
     */
    private AppDatabase database;

    /**
     * Listens for the local "VIDSTOPCURRENTPOSTING" broadcast registered in onCreate. Removing the
     * post from prefs makes later isPendingPost and savePostContent checks treat it as gone, and
     * that is how a running upload is abandoned.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("VIDSTOPCURRENTPOSTING")) {
                String uniqueKey = intent.getStringExtra("UNIQUEKEY");
                // A stop can arrive before any intent has loaded prefs, so prefs are loaded here
                // first.
                initPrefs();
                PostManager.removePost(uniqueKey, prefs, false);
            }
        }
    };

    /**
     * Post store named by PostManager.postManagerKey, loaded on demand by initPrefs. Every
     * pending, progress and cancellation check in this service reads it.
     */
    SharedPreferences prefs = null;
    /**
     * Created in onCreate. processUpload removes a key from it once that key reaches the
     * final-path stage.
     */
    private ArrayList<String> pendingKeys = null;

    /**
     * Page size for the feed reloads. It starts at 70 and is replaced in onHandleIntent by the
     * feed_fetch_counter resource.
     */
    private int fetchCount = 70;
    /**
     * Highest progress value already broadcast for the current upload. uploadVideoFile resets it
     * to 0, and progressListener broadcasts only values above it.
     */
    private int lastPercent = 0;
    /**
     * A new one-count latch is made for each handled intent. onHandleIntent waits on it, and
     * releaseLatch counts it down.
     */
    private CountDownLatch latch = null;

    /**
     * Scales the byte fraction to 0..75, truncates, then halves, so results run from 0 to 37.
     * Example: 50 of 100 bytes gives 0.5 × 75 = 37.5, truncated to 37, and 37 / 2 = 18.
     */
    private int computeProgress(int bytesDone, int totalBytes) {
        return (int) ((double) bytesDone / totalBytes * 75) / 2;
    }

    /**
     * Builds a new bitmap scaled by target size over current size on each axis. Example: a 320×240
     * input with a 640×480 target scales by 2 on both axes. The input is recycled unless
     * keepInputBitmap is true, so callers must not use it afterwards.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int widh, int height, boolean keepInputBitmap) {
        int formula = bitmap.getWidth();
        int y = bitmap.getHeight();
        float witdhWillRatio = (float) widh / formula; // calculate x ratio
        float heightWillRatio = (float) height / y;   // Calculate y ratio
        Matrix matrix = new Matrix();
        matrix.postScale(witdhWillRatio, heightWillRatio);
        // The last argument turns bitmap filtering off for this scale.
        Bitmap scaledDrawable = Bitmap.createBitmap(bitmap, 0, 0, formula, y, matrix, false);
        if (!keepInputBitmap) {
            bitmap.recycle();
        }
        return scaledDrawable;
    }

    /**
     * Builds the form fields for one chunk of a ranged upload. Index 0 sends INIT, the last index
     * sends FINAL, and every index in between sends PROGRESS. For 4 ranges that gives INIT,
     * PROGRESS, PROGRESS, FINAL. chunkCount carries the index, not a count. Returns null only if
     * building the fields throws.
     */
    private JsonObject buildChunkParams(int offsetRangeIndex, int rangeCount, String chunkedBlobId) {
        JsonObject params = null;
        try {

            // Index 0 is tested first, so a single range would get INIT. uploadVideoFile only
            // calls this on its path where rangeCount is not 1.
            if (offsetRangeIndex == 0) {
                params = new JsonObject();
                params.addProperty("action","INIT");
                params.addProperty("contentType","video/mp4");
                // INIT carries no videoId. The id the server returns for it becomes chunkedBlobId
                // for the next chunks.
                params.addProperty("uId", AppUtils.userPrefix);
                params.addProperty("chunkCount", offsetRangeIndex);
                params.addProperty("totalBlockCounts", rangeCount);
            } else if (offsetRangeIndex == rangeCount -1) {
                params = new JsonObject();
                params.addProperty("action","FINAL");
                params.addProperty("contentType","video/mp4");
                params.addProperty("uId", AppUtils.userPrefix);
                params.addProperty("chunkCount", offsetRangeIndex);
                params.addProperty("totalBlockCounts", rangeCount);
                params.addProperty("videoId", chunkedBlobId);
            } else {
                params = new JsonObject();
                params.addProperty("action","PROGRESS");
                params.addProperty("contentType","video/mp4");
                params.addProperty("uId", AppUtils.userPrefix);
                params.addProperty("chunkCount", offsetRangeIndex);
                params.addProperty("totalBlockCounts", rangeCount);
                params.addProperty("videoId", chunkedBlobId);
            }
        } catch(Exception e) {
            params = null;
        }
        return params;
    }

    /**
     * Resolves the target file, then writes the bitmap there. Returns null if either step fails.
     */
    private File saveBitmapTo(Context context, Bitmap bitmap, String imgName, String imgPath, Bitmap.CompressFormat format) {
        File imagePathFile = resolveImageFile(context, imgName, imgPath);
        return writeBitmap(imagePathFile, bitmap, format);
    }

    /**
     * With no name, a random name of the form AppImage-<0..99999>.webp is used. With no folder,
     * the app's external files folder "TEMP" is used. Returns null when the folder is missing and
     * cannot be created.
     */
    private File resolveImageFile(Context context, String imgName, String imgPath) {
        if (imgName == null) {
            imgName = "AppImage-" + new Random().nextInt(100000) + ".webp";
        }
        File baseFilesDir = context.getExternalFilesDir(imgPath == null ? "TEMP" : imgPath);
        if (baseFilesDir != null && !baseFilesDir.exists() && !baseFilesDir.mkdirs()) {
            AppLog.verbose("video capture", "Oops! Failed create  directory");
            return null;
        }
        File imagePathFile = new File(baseFilesDir.getPath(), imgName);
        return imagePathFile;
    }

    /**
     * Writes the bitmap at quality 60 in the given format. Returns the same File on success. On
     * any exception it closes the stream quietly and returns null.
     */
    private File writeBitmap(File resolveImageFile, Bitmap bitmap, Bitmap.CompressFormat format) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(resolveImageFile);
            bitmap.compress(format, 60, fos);
            fos.flush();
            fos.close();
            return resolveImageFile;
        } catch (Exception e) {
            e.printStackTrace();
            IOUtils.closeQuietly(fos);
            return null;
        }
    }


    /**
     * Sends one multipart POST made of the params as form fields plus the bytes as the
     * "filecontent" part, and waits for the answer. The trimmed response body is the blob id. It
     * returns null when the call throws or the status is not successful. start and end are handed
     * to the progress body so progress can be shown against the whole file.
     */
    private String uploadChunk(String url, JsonObject params, byte[] fileContent, String mimeType, int start, int end, String key, Intent serviceIntent) {
        String id = null;
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        //adding my params
        try {
            // Each JSON value is turned into plain text by CommonHelper.jsonElementToString and
            // sent as its own form-data part. If this throws, the request still goes out with
            // whatever fields were added before the failure.
            for (Map.Entry pairs : params.entrySet()) {
                builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"" + pairs.getKey() + "\""), RequestBody.create((MediaType) null, CommonHelper.jsonElementToString((JsonElement) pairs.getValue())));
            }
        }catch(Exception e) {
            e.printStackTrace();
            AppLog.verbose("PROD_TESTING", "Video body parameter set failed");
        }

        // The progress body reads the chunk from this in-memory stream and reports bytes written
        // through progressListener.
        InputStream binaryStream = new ByteArrayInputStream(fileContent);
        builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"filecontent\""), createProgressBody(MediaType.parse(mimeType), binaryStream, start, end, key, serviceIntent));
        MultipartBody requestBody = builder.build();
        Request.Builder httppost = new Request.Builder();

        httppost.addHeader("Connection","Keep-Alive");
        httppost.addHeader("Content-Type", "multipart/form-data");
        httppost.url(url);
        httppost.post(requestBody);
        Request request = httppost.build();

        Response response = null;
        try {
            // Synchronous call on the worker thread. For a ranged upload the next chunk is not
            // read until this one has answered.
            response = uploadClient.newCall(request).execute();
            if (response != null && response.isSuccessful()) {
                // CR and LF are removed so the id can be stored and sent back in the next chunk's
                // videoId field.
                id = response.body().string().replaceAll("\r", "").replaceAll("\n", "");
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLog.verbose("PROD_TESTING", "Video posting IOException");
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.verbose("PROD_TESTING", "Video posting normal Exception");
        } finally {
            // Closes the response body whether or not an id was read.
            if (response != null) {
                try {
                    response.body().close();
                } catch(NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
        AppLog.verbose("PROD_TESTING", "Video ID = " + id);
        return id;
    }

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public UploadVideoService() {
        super(UploadVideoService.class.getName());
    }

    /**
     * Loads the post store once per service instance. Methods that may run before onHandleIntent,
     * or on callback threads, call it first.
     */
    private void initPrefs() {
		if(prefs == null) {
			Context context = AppUtils.getAppContext(appContext);
		    prefs = context.getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
		}
	}

    /**
     * Set on each handled intent. The code passes it to AppUtils.getAppContext to get the context
     * for preferences and file moves.
     */
    private Context appContext;

    /**
     * Picks the upload route for a post. Posts already recorded as posted are cleaned up and
     * reported. Otherwise videos go to prepareVideo, other content goes straight to
     * postImageContent, and download requests whose video is not uploaded are copied to the
     * gallery instead. Each route that does nothing further releases the latch itself. Routes that
     * go on to upload leave the release to later steps.
     */
    private void processUpload(PostContent content, String screenShotKey, Intent intent) {
        AppLog.verbose("PROD_TESTING", " Start processing upload " + content.getUniqueKey());
		if(content == null || content.getContentType() == null) {
			releaseLatch();
			return;
		}
		initPrefs();
		Context context = AppUtils.getAppContext(appContext);
        SharedPreferences postedPrefs = context.getSharedPreferences(PostManager.postedPostManagerKey, Context.MODE_PRIVATE);
        // handlePostResult writes 1 under the unique key in this store, so a post delivered again
        // after success is removed and reported as sent instead of being uploaded twice.
        if (postedPrefs.getInt(content.getUniqueKey(), 0) > 0) {
            AppLog.verbose("PROD_TESTING", "Content already posted = " + content.getUniqueKey());
            PostManager.removePost(content.getUniqueKey(), prefs, false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(content.getUniqueKey());
            editor.commit();
            sendUploadIntent("post_sent", content.getUniqueKey(), true, content.isPublic(), false);
            releaseLatch();
            return;
        }
        // Posts without a final path are not uploaded. The latch is released in the else branch at
        // the end.
        if (content.isFinalPathSet()) {
            AppLog.verbose("PROD_TESTING", "Final path set ");
            try {
                ConnectionSpecProvider connectionSpecProvider = new ConnectionSpecProvider(this);
                // Connect timeout 7 s, write 5 min, read 7 min, with retries and redirects, using
                // the connection specs from ConnectionSpecProvider. If building fails,
                // uploadClient keeps its earlier value.
                OkHttpClient.Builder client = new OkHttpClient().newBuilder();
                client.connectTimeout(7L, TimeUnit.SECONDS);
                client.writeTimeout(5L, TimeUnit.MINUTES);
                client.readTimeout(7L, TimeUnit.MINUTES);

                client.retryOnConnectionFailure(true);
                client.followRedirects(true);
                client.connectionSpecs(connectionSpecProvider.getConnectionSpecs());
                uploadClient = client.build();
            } catch(Exception e) {
                AppLog.verbose("PROD_TESTING", "Exception while creating ok http");
                e.printStackTrace();
            }

			postClient = Application.getHttpClient();
			if(pendingKeys != null && pendingKeys.contains(content.getUniqueKey())) {
				pendingKeys.remove(content.getUniqueKey());
			}
            // Non-download posts are uploaded. Download requests only take this branch once their
            // video is already uploaded.
            if(!(content.isDownloadRequest()) || content.isVideoUploaded()) {
                AppLog.verbose("PROD_TESTING", " Sending to upload " + content.getUniqueKey());
                // A post missing from prefs or marked cancelled is dropped here, and the latch is
                // released in the else branch.
                if (isPendingPost(content.getUniqueKey())) {
                    if (content.getContentType().equals("video")) {
                        if (Application.isOffline() || Application.isRefreshing()) {
                            // Progress 1 is shown only before any chunk has gone out, and only
                            // when Application.isOffline() or Application.isRefreshing() is true.
                            if(!content.isVideoUploaded() && !content.isChunkUploadStarted())
                            reportProgress(1, content.getUniqueKey(), content.getContentItem() != null? content.getContentItem().getExtraJson() : null, intent);
                        }
                        prepareVideo(content, screenShotKey, intent);
                        AppLog.verbose("PROD_TESTING", " Send video to upload " + content.getUniqueKey());
                    } else {
                        if (Application.isOffline() || Application.isRefreshing()) {
                            reportProgress(75, content.getUniqueKey(), content.getContentItem() != null? content.getContentItem().getExtraJson() : null, intent);
                        }
                        // For non-video content the screenshot path serves as both the thumbnail
                        // source and the file path that postImageContent checks.
                        postImageContent("https://media-app.example/postrender", content, screenShotKey, screenShotKey, intent);
                        AppLog.verbose("PROD_TESTING", " Send img to upload " + content.getUniqueKey());
                    }
                } else {
                    releaseLatch();
                }
            } else {
				// Download branch: the file is copied to the gallery, and handlePostResult with a
				// null id records the key as posted.
				if(Application.isOffline() || Application.isRefreshing()) {
					reportProgress(75, content.getUniqueKey(), content.getContentItem() != null? content.getContentItem().getExtraJson() : null, intent);
				}
				saveToGallery(content.getUniqueKey(), content);
                AppLog.verbose("PROD_TESTING", " Send to download " + content.getUniqueKey());
				handlePostResult(null, content.getUniqueKey(), content, content.getScreenShotPath(), null );
            }
		} else {
			releaseLatch();
		}
    }

    /**
     * Puts progress extras on the caller's intent and broadcasts it locally. onHandleIntent passes
     * the same "UPLOADINTENT" intent to every call, so each broadcast overwrites the previous
     * extras. TYPE is always "video", even for other content types.
     */
    private void broadcastAction(String action, int progress, String key, String actJSON, Intent intent) {
		if(broadcaster == null) {
			broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
		}
		intent.putExtra("action",  action);
		intent.putExtra("UNIQUEID", key);
		intent.putExtra("progress", progress);
		intent.putExtra("TYPE", "video");
		intent.putExtra("extraJson", actJSON);
		broadcaster.sendBroadcast(intent);
	}

    /**
     * Copies the post's file into a "Gallery" folder on external storage under a random UUID name
     * that keeps the original extension, and has the media scanner index it. It then reports the
     * download to the server, marks the post finished and saved to gallery, and broadcasts
     * "post_sent". Nothing is recorded when the folder is unusable or the content item has no file
     * path.
     */
    private void saveToGallery(String uploadKey, PostContent assign) {
        boolean isDir = true;
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Gallery");
        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                isDir = false;
            }
        }
        File finalFile = null;
        if (isDir) {
            String path = assign.getContentItem().getFilePath();
            if(path != null) {
                // The extension is the text after the last dot. Example: "/v/clip.final.mp4"
                // splits into clip, final and mp4, and the copy becomes <uuid>.mp4.
                String threeStringArray[] = path.split("\\.");
                finalFile = new File(mediaStorageDir.getPath(), UUID.randomUUID() + "." + threeStringArray[threeStringArray.length - 1]);
                final String filePath = finalFile.getAbsolutePath();
                CommonHelper.copyFile(new File(path) ,finalFile);

                // The client connects on creation and scans the copied file
                MediaScannerConnection.MediaScannerConnectionClient mClient = new MediaScannerConnection.MediaScannerConnectionClient() {
                    // The scanner is created in the instance initializer, so building this
                    // anonymous client is enough to start the scan. Nothing else keeps a reference
                    // to it.
                    private MediaScannerConnection scanner = null;
                    {
                        scanner = new MediaScannerConnection(UploadVideoService.this.getApplicationContext(), this);
                        scanner.connect();
                    }

                    public void onMediaScannerConnected() {
                        scanner.scanFile(filePath, null);
                    }
                    // Disconnects after the single scan so the connection does not stay open.
                    public void onScanCompleted(String path, Uri uri) {
                        scanner.disconnect();
                    }
                };
            }
        }

        if (finalFile != null) {
            initPrefs();
            try {
                // Fire-and-forget GET that reports a video download for the current user. Both
                // listeners ignore the result, and any exception while queuing is swallowed.
                StringRequest myReq = new StringRequest(com.android.volley.Request.Method.GET,
                        "https://media-app.example/api/profileapi/content/downloaded?client=android&uId=" + AppUtils.userPrefix +
                                "&cType=video",
                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        });
                Application.addRequestWithTag(myReq, "VideoProc service");
            } catch(Exception e) {

            }
            // Marked finished before saving so the stored copy shows the download as done.
            assign.setUploadFinished(true);
            assign.setSavedToGallery(true);
            PostManager.savePost(assign, prefs);
            sendUploadIntent("post_sent", uploadKey, false, false, false);
        }
    }

    /**
     * Handles the server's answer to the metadata post. The body is JSON with "exmpId" (the
     * content id), an optional "actJSON" feed item and an optional "UNIQUEID". The latch is
     * released before the follow-up work, so onHandleIntent can return while this continues on the
     * callback thread. Afterwards the post is recorded as posted, feeds are refreshed, and a
     * finished video is moved out of its working location.
     */
    private void handleStatusResponse(String response, PostContent content, String screenShotPath, Intent intent) {
		// Clearing this tells onDestroy that the post got an answer, so its attempt flags are
		// kept.
		lastPostKey = null;
		AppLog.verbose("Status", response);
		String id;
        JsonObject jsonRes;
        String actJSON;
        String key;
		try {
            jsonRes = CommonHelper.parseJsonObject(response);
            // The content id is read before any null check on the parsed object. A parse failure
            // or missing field lands in the catch below, which releases the latch and stops.
            id = CommonHelper.jsonElementToString(jsonRes.get("exmpId"));
            actJSON = jsonRes != null && jsonRes.has("actJSON") ? CommonHelper.jsonElementToString(jsonRes.get("actJSON")) : null;
            key = (jsonRes.has("UNIQUEID") &&  !jsonRes.get("UNIQUEID").isJsonNull())?CommonHelper.jsonElementToString(jsonRes.get("UNIQUEID")) : null;
		} catch (Exception e) {
            e.printStackTrace();
            releaseLatch();
            return;
		}
        releaseLatch();
        handlePostResult(id, key, content, screenShotPath, actJSON);
        // Always fired with the video id and parent id, unlike sendUploadIntent, which broadcasts
        // only when Application.isOffline() is true.
        sendUploadIntentWithExtras("batch_post_sent", content.getUniqueKey(), true, content.isPublic(), false, content.getVideoId(), content.getParentId());
        AppLog.verbose("BATCH_POST_INTENT", "batch intent fired : video");
		reportProgress(99, content.getUniqueKey(), content.getContentItem() != null? content.getContentItem().getExtraJson() : null, intent);
        // For videos the working file is always deleted at the end. When the post is still pending
        // and an id came back, the video is first moved to "AppVideos" as <id>.mp4 and the
        // screenshot is deleted.
        if("video".equals(content.getContentType())) {
			if(isPendingPost(content.getUniqueKey()) && (id != null)) {
				String file = id + ".mp4";
				CommonHelper.deleteFileOrDir(appContext, screenShotPath);
				final File vFile = CommonHelper.moveFileToDir(appContext, "AppVideos", content.getContentItem().getFilePath(), file);
				// Inserts a DeviceSession row holding the CDN URL for the video id, the moved
				// file's path and its length. This runs on TaskRunner, off this thread, because it
				// writes to the Room database.
				TaskRunner.execute(new TaskRunner.BackgroundTask(TAG, 0L, TAG) {
                    @Override
                    public void execute() {
                        DeviceSession session = new DeviceSession();
                        session.setAuthUser(appContext.getResources().getString(R.string.cdn_url) + "/" + content.getVideoId());
                        session.setIdFlag(true);
                        session.setDeviceFingerprint(vFile.getAbsolutePath());
                        session.setDownloadLimit(vFile.length());
                        database.sessionDao().insert(session);
                    }
                });
			}
	       // Runs after the move, so it deletes whatever still sits at the post's original path.
	       CommonHelper.deleteFileOrDir(appContext, content.getContentItem().getFilePath());
		}
    }


    /**
     * Builds the JSON metadata post with a base64 webp thumbnail and hands it to sendPost. For
     * videos, filePath is the uploaded video id, and it goes into fileSrc and buildPostParams.
     * Nothing happens when filePath is empty or the text "null". A missing or unreadable
     * screenshot skips the post and calls handlePostResult with no id.
     */
    private void postImageContent(String postUrl, PostContent content, String screenShotPath, String filePath, Intent intent) {
        String cType = content.getContentType();
        if (!TextUtils.isEmpty(filePath) && !"null".equals(filePath)) {
            reportProgress(75, content.getUniqueKey(), content.getContentItem() != null ? content.getContentItem().getExtraJson() : null, intent);
            try {
                if (screenShotPath != null) {
                    JsonObject post = new JsonObject();
                    JsonObject data = buildPostParams(content, filePath);
                    //Post image content
                    Bitmap bmp = BitmapFactory.decodeFile(screenShotPath);
                    if (bmp != null) {
                        byte[] buffer = CommonHelper.bitmapToWebpBytes(bmp, 70);
                        post.addProperty("client", "android");
                        post.addProperty("savedExId", "0");

                        // contentTypeCode returns "2" for "i", "t" and "video", and null for other
                        // types.
                        post.addProperty("exId", contentTypeCode(cType));
                        post.addProperty("uId", AppUtils.userPrefix);
                        post.addProperty("cType", cType);
                        if ("video".equals(content.getContentType())) {
                            // Example: video id "abc" gives fileSrc "/appimg/imageview?title=abc".
                            post.addProperty("fileSrc", "/appimg/imageview?title=" + filePath);
                        }
                        post.add("data", data);
                        JsonObject extraInfo = new JsonObject();
                        if (!TextUtils.isEmpty(content.getAttachmentUrl())) {
                            extraInfo.addProperty("attachmentUrl", content.getAttachmentUrl());
                        }
                        if (!TextUtils.isEmpty(content.getAttachmentUrlTitle())) {
                            extraInfo.addProperty("attachmentUrlTitle", content.getAttachmentUrlTitle());
                        }
                        if (!TextUtils.isEmpty(content.getAttachmentUrlDesc())) {
                            extraInfo.addProperty("attachmentUrlDesc", content.getAttachmentUrlDesc());
                        }
                        if (!TextUtils.isEmpty(content.getAttachmentUrlTitleHindi())) {
                            extraInfo.addProperty("attachmentUrlTitleHindi", content.getAttachmentUrlTitleHindi());
                        }
                        if(content.isJobTemplate() && content.getJobTemplateId() != 0) {
                            extraInfo.addProperty("isJobTemplate", content.isJobTemplate());
                            extraInfo.addProperty("jobTemplateId", content.getJobTemplateId());
                        }
                        // extraInfo is sent as a JSON string, not a nested object. It holds only
                        // the attachment fields that are non-empty, plus the job template fields
                        // when the flag is set and the id is not 0.
                        post.addProperty("extraInfo", extraInfo.toString());
                        // A null or empty channel list is sent as "nochannel".
                        post.addProperty("CHANNELS", (content.getChannels() != null && !"".equals(content.getChannels())) ? content.getChannels() : "nochannel");
                        if (content.getParentId() != 0) {
                            post.addProperty("parentId", "" + content.getParentId());
                        }
                        // A key is generated here only if the post has none, so the server's
                        // UNIQUEID can be matched back to this post.
                        if (null == content.getUniqueKey()) {
                            content.setUniqueKey(CommonHelper.generateUploadFileName());
                        }
                        post.addProperty("UNIQUEID", content.getUniqueKey());
                        post.addProperty("thumb", encodeBase64(buffer));
                        sendPost(postUrl, post, content, screenShotPath, intent);
                    } else {
                        // With no thumbnail the post is treated as finished without a server id:
                        // progress jumps to 99 and handlePostResult records the key as posted.
                        reportProgress(99, content.getUniqueKey(), content.getContentItem() != null ? content.getContentItem().getExtraJson() : null, intent);
                        handlePostResult(null, content.getUniqueKey(), content, screenShotPath, null);
                        AppLog.verbose("Scrrenshot_Error", "File Not found" + screenShotPath);
                    }
                } else {
                    reportProgress(99, content.getUniqueKey(), content.getContentItem() != null ? content.getContentItem().getExtraJson() : null, intent);
                    handlePostResult(null, content.getUniqueKey(), content, screenShotPath, null);
                    AppLog.verbose("Scrrenshot_Error", "Scrrenshot null " + screenShotPath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the first page of the user's threads, replaces the "Threads" table with it, and
     * refreshes the in-memory list. The pending post is removed whether the load succeeds or
     * fails.
     */
    private void refreshUserThreads(final String uploadKey, final ThumbnailItem content) {
        IxnoRixClient apiClient=new IxnoRixClient(TAG, fetchCount) {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
			public void onError() {
			    removePostKey(uploadKey);
			}

			@Override
			public void onDataLoaded(Object object) {
				if(object != null) {
					ThumbnailResponse feedresponse = (ThumbnailResponse)object;
					WelderexDatabaseHelper db = Application.getDatabase();
					if((feedresponse != null) && (feedresponse.getItems() != null)) {
						List<ThumbnailItem> itemList = feedresponse.getItems();
						// The table is cleared before the new page is saved, so it holds only the
						// latest page.
						db.clearTable("Threads");
						db.saveThreads(itemList, "Threads");
						Application.setFeedThreads(db.getThreadList("Threads", 0, UploadVideoService.this.getResources().getInteger(R.integer.feed_fetch_counter)));
					}
					if(feedresponse != null) {
                        if(Application.isOffline() || Application.isRefreshing()) {
                            // The reaction flag is true only when the content id and parent
                            // content id are both present and differ as int values.
                            sendUploadIntent("post_sent", uploadKey, true, false, (content.getContentId() != null && content.getParentContentId() != null) && content.getContentId().intValue() != content.getParentContentId().intValue());
                        }
                    }
				}
				removePostKey(uploadKey);
			}
		};
		apiClient.loadThreads(0);
	}

    /**
     * Gives the new item a published time of now when it has neither a published nor a created
     * time. Public items trigger a reload of the "#trending" tagged threads into "PublicThreads".
     * refreshUserThreads is then called for every item.
     */
    private void updatePublicFeed(final String uploadKey, ThumbnailItem content, final String id) {
        if((content.getPublishedTime() == null) && (content.getCreatedTime() == null)) {
            content.setPublishedTime(new Date().getTime());
        }
        if(content.isPublic()) {
	    IxnoRixClient apiClient=new IxnoRixClient(TAG, fetchCount) {
                    @Override
                    protected void showLoading() {

                    }

                    @Override
                    protected void hideLoading() {

                    }
                    @Override
                    public void onError() {
                        removePostKey(uploadKey);
                    }
                    @Override
                    public void onDataLoaded(Object object) {
                        if (object != null) {
                            ThumbnailResponse feedresponse = (ThumbnailResponse) object;
                            WelderexDatabaseHelper db = Application.getDatabase();
                            if ((feedresponse != null) && (feedresponse.getItems() != null)) {
                                List<ThumbnailItem> itemList = feedresponse.getItems();
                                db.clearTable("PublicThreads");
                                db.saveThreads(itemList, "PublicThreads");
                                Application.setPublicThreads(db.getThreadList("PublicThreads", 0, UploadVideoService.this.getResources().getInteger(R.integer.feed_fetch_counter)));
                            }
                            // Application.isRefreshing() is called here, and its return value is
                            // ignored.
                            if ((feedresponse != null) && !Application.isOffline()) {
                                Application.isRefreshing();
                            }
                        }
                        removePostKey(uploadKey);
                    }
                 };
		    // Runs asynchronously. refreshUserThreads below starts without waiting for it, and
		    // both remove the post key when they finish.
		    apiClient.loadTaggedThreads(0, "#trending");
        }
		refreshUserThreads(uploadKey, content);
	}

	/**
	 * Loads the posted item by server id and passes it to updatePublicFeed. An empty id or the
	 * text "null" in any letter case does nothing, and a load error is ignored, so in those cases
	 * the post key is not removed here.
	 */
	private void fetchSinglePost(final String id, final String key) {
        if(!TextUtils.isEmpty(id) && !"null".equalsIgnoreCase(id)) {
		    IxnoRixClient apiClient = new IxnoRixClient(TAG) {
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
                    public void onDataLoaded(Object object) {
                        if(object != null) {
                            ThumbnailItem content = (ThumbnailItem)object;
                            updatePublicFeed(key, content, id);
                        }
                    }
                };
            apiClient.loadContent(id);
        }
	}

    /**
     * Records a post as done and starts the feed refresh. The key is always written to the posted
     * store first, even when the post was cancelled meanwhile. If the post is no longer pending,
     * nothing more happens. Without an id and actJSON, or for a download request, only a
     * "post_sent" broadcast and key removal follow. Otherwise actJSON or a fetch by id supplies
     * the item for updatePublicFeed.
     */
    private void handlePostResult(final String id, final String key, final PostContent content, final String screenshotUrl, String actJSON) {
        Context context = AppUtils.getAppContext(appContext);
        // The key is removed from the loaded-posts store whether or not the post is still pending.
        PostManager.removeKey(key, context.getSharedPreferences(PostManager.loadedPostManagerKey, Context.MODE_PRIVATE));
        SharedPreferences postedPrefs = context.getSharedPreferences(PostManager.postedPostManagerKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = postedPrefs.edit();
        // This entry is what processUpload checks, so a repeated intent for the same post is
        // cleaned up instead of uploaded.
        editor.putInt(content.getUniqueKey(), 1);
        editor.commit();
        // Tells the creator screen, if one is open, that a post finished.
        CreatorController cc = CreatorActivity.cameraController;
        if(cc != null) {
            cc.getActivity().onPostUploaded();
        }
        initPrefs();
        // The server's UNIQUEID is preferred, and the post's own key is used when it is null or
        // empty.
        final String uploadKey = ((key == null) || key.equals(""))? content.getUniqueKey() : key;
        if (!isPendingPost(uploadKey)) {
            return;
        } else {
            content.setUniqueKey(uploadKey);
        }
        AppLog.verbose("Deleting_key", "ContentId is "+ id + "\n" + uploadKey + "\nPost Content key = "+content.getUniqueKey() + "\nScreenShot path = "+ screenshotUrl + "\nType = "+content.getContentType());
        if(((id == null) && (actJSON == null)) || content.isDownloadRequest()) {
            // Broadcast and key removal happen only when Application.isOffline() or
            // Application.isRefreshing() is true.
            if(Application.isOffline() || Application.isRefreshing()) {
                sendUploadIntent("post_sent", content.getUniqueKey(), true, content.isPublic(), false);
                removePostKey(uploadKey);
            }
        } else {
            // FeedItem
            if (actJSON != null && !actJSON.trim().equals("")) {
                try {
                    // A parse failure or null item falls through to fetchSinglePost, which loads
                    // the item by id instead.
                    FeedItem feedItem = (FeedItem) (new JsonModelParser(FeedItem.class)).parse(actJSON);
                    if(feedItem != null ) {
                        ThumbnailItem model = feedItem.toContentItem();
                        updatePublicFeed(uploadKey, model, id);
                        return;
                    }
                } catch(Exception e) {
                }
            }
            fetchSinglePost(id, uploadKey);
        }
	}

    /**
     * Broadcasts only when Application.isOffline() returns true. Otherwise the call does nothing.
     */
    private void sendUploadIntent(String action, String key, boolean isPostedContent, boolean isPublic, boolean isReactionPost) {
		if(broadcaster == null) {
			broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
		}
		if(Application.isOffline()) {
			Intent postIntent = new Intent("UPLOADINTENT");
			postIntent.putExtra("action",  action);
			postIntent.putExtra("UNIQUEID", key);
			postIntent.putExtra("ISPUBLIC", isPublic);
			postIntent.putExtra("isNotification", true);
            postIntent.putExtra("ISREACTION", isReactionPost);
			postIntent.putExtra("isForPostedContent",  isPostedContent);
			broadcaster.sendBroadcast(postIntent);
		}
	}

	/**
	 * Always broadcasts. VID_ID is added only for a non-empty id other than "null" in any letter
	 * case, and parentId only when it is not 0.
	 */
	private void sendUploadIntentWithExtras(String action, String key, boolean isPostedContent, boolean isPublic, boolean isReactionPost, String videoId, int parentId) {
		if(broadcaster == null) {
			broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
		}
		Intent postIntent = new Intent("UPLOADINTENT");
		postIntent.putExtra("action",  action);
		postIntent.putExtra("UNIQUEID", key);
		postIntent.putExtra("ISPUBLIC", isPublic);
		postIntent.putExtra("isNotification", true);
		postIntent.putExtra("ISREACTION", isReactionPost);
		postIntent.putExtra("isForPostedContent",  isPostedContent);
		if(!TextUtils.isEmpty(videoId) && !videoId.equalsIgnoreCase("null")) {
			postIntent.putExtra("VID_ID", videoId);
		}
		if(parentId != 0) {
			postIntent.putExtra("parentId", parentId);
		}
		broadcaster.sendBroadcast(postIntent);
	}

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service cannot be bound. It is only started with intents.
        return null;
    }

    /**
     * Registers the stop receiver on the local broadcaster. Unregistering first keeps the receiver
     * from being registered twice on this broadcaster.
     */
    @Override
    public void onCreate() {
        if(stopReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("VIDSTOPCURRENTPOSTING");
            if(broadcaster == null) {
                broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
            }
            broadcaster.unregisterReceiver(stopReceiver);
            broadcaster.registerReceiver(stopReceiver, filter);
        }
        // A fresh list is made for each service instance.
        pendingKeys = new ArrayList<>();
	    CommonHelper.enableService(UploadVideoService.class.getName());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if(broadcaster == null) {
            broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
        }
        if(stopReceiver != null) {
            broadcaster.unregisterReceiver(stopReceiver);
        }
        releaseLatch();
        if(lastPostKey != null) {
            initPrefs();
            PostContent content = PostManager.findPost(prefs, lastPostKey);
            if(content != null) {
                if(content.isPostAttempted()) {
                    content.setPostAttempted(false);
                    content.setPostFailed(false);
                    content.setPostSucceeded(false);
                }
                content.setInProgress(false);
                PostManager.savePost(content, prefs);
            }
        }
        CommonHelper.disableService(UploadVideoService.class.getName());
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        appContext = getApplicationContext();
	    CommonHelper.enableService(UploadVideoService.class.getName());
	    AppLog.verbose("PROD_TESTING", "Entered in upload service");
        // Replaces the default of 70 with the resource value used for all feed loads.
        fetchCount = appContext.getResources().getInteger(R.integer.feed_fetch_counter);
        database = AppDatabase.getInstance(appContext);
        Bundle extras = intent.getExtras();
		initPrefs();
        CommonHelper.ensureLoggedIn(this);

        if(extras != null) {
            latch = new CountDownLatch(1);
            // This one intent carries every progress broadcast for the post. broadcastAction
            // rewrites its extras on each call.
            Intent intentUpload = new Intent("UPLOADINTENT");
			String postContent = extras.getString(PostManager.postContentKey);
			String s = null;
            PostContent assign = null;
            boolean isVideoAvailable = false;
            AppLog.verbose("PROD_TESTING", "Extras found");
            if(postContent != null) {
                // The extras hold the post as Gson JSON under PostManager.postContentKey.
                assign = new Gson().fromJson(postContent, PostContent.class);
                s = assign.getScreenShotPath();
				// A post with an event id or event details id takes its frame at the clip's
				// duration instead of near the start.
				boolean hasEvents = (!TextUtils.isEmpty(assign.getEventId())) ||(!TextUtils.isEmpty(assign.getEventDetailsId()));
                AppLog.verbose("PROD_TESTING", "COntent not null");
                isVideoAvailable = extractFrameThumbnail(s, hasEvents);
				AppLog.verbose("PROD_TESTING", "isVideoAvailable value is = " + isVideoAvailable);
            }
            if(isVideoAvailable) {
                PostContent loadedPost = null;
                if(assign != null) {
                    // The stored copy is preferred because it carries chunk progress, the video id
                    // and attempt flags from earlier runs. The intent's copy is used only when the
                    // post is not in prefs.
                    loadedPost = PostManager.findPost(prefs, assign.getUniqueKey());
                    if(loadedPost == null) {
                        loadedPost = assign;
                    }
                    AppLog.verbose("PROD_TESTING", "Post content not null");
                }
                // processing post
                processUpload(loadedPost, s, intentUpload);
                try {
                    // This blocks until releaseLatch runs. That happens on a status response, on a
                    // failed or non-success post response, on an early exit or failed upload in
                    // processUpload, prepareVideo or uploadVideoFile, on an early exit in sendPost,
                    // or in onDestroy.
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                releaseLatch();
            }
        }
    }

    /**
     * Saves a frame of the video, scaled to twice its size, as webp in the external "TEMP" folder
     * under the screenshot's file name. The video is expected beside the screenshot, with ".webp"
     * replaced by ".mp4". Every path returns true, even when the video cannot be opened or the
     * frame cannot be saved, so a missing thumbnail never stops the upload.
     */
    private boolean extractFrameThumbnail(String s, boolean hasEvents) {
        MediaMetadataRetriever retriever = null;
        Bitmap fullBitmap = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(s.replace(".webp", ".mp4").replace(".webp", ".mp4"));
            // With events, the duration metadata (in milliseconds) is passed as the time argument.
            // Without events, 1000 is passed. getFrameAtTime reads its time argument in
            // microseconds.
            long metaDuration = hasEvents? Integer.parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION)) : 1000;
            try {
                fullBitmap = retriever.getFrameAtTime(metaDuration, MediaMetadataRetriever.OPTION_NEXT_SYNC);
            } catch(Exception e) {
                // If the sync-frame lookup throws, any representative frame is taken instead.
                fullBitmap = retriever.getFrameAtTime();
            }
            retriever.release();

            String[] imgName = s.split("/");
            // The frame is scaled to twice its width and height. scaleBitmap recycles the unscaled
            // frame, so only the scaled copy stays in fullBitmap.
            fullBitmap = scaleBitmap(fullBitmap, fullBitmap.getWidth() * 2, fullBitmap.getHeight() * 2, false );
            saveBitmapTo(appContext, fullBitmap, imgName[imgName.length - 1] , "TEMP", Bitmap.CompressFormat.WEBP);
        } catch (Exception ex) {
            if (retriever != null) {
                try { retriever.release(); } catch (IOException ignored) { }
            }
            return true;
        }
        try {
            if (fullBitmap != null) {
                fullBitmap.recycle();
            }
        } catch(Exception e) {

        }
        return true;
    }

    /**
     * Safe to call more than once or before any intent: extra countdowns on a released latch have
     * no effect, and a null latch is skipped.
     */
    private void releaseLatch() {
        if(latch != null) {
            latch.countDown();
        }
    }

    /**
     * Before the first upload, makes a fast-start copy of the video and switches the post to that
     * copy when it passes the checks, saving the change so a later run skips the conversion. Then
     * uploadVideoFile runs. A missing file releases the latch and stops.
     */
    private void prepareVideo(PostContent content, String screenShotKey, Intent intent) {
        String url = content.getContentItem().getFilePath();
        File videoFile = new File(url);
        if (videoFile.isFile() && videoFile.exists()) {
            if(!(content.isVideoUploaded()) && !(content.isConverted())) {
                // Every ".mp4" in the absolute path is replaced. Example: "/v/clip.mp4" becomes
                // "/v/clip_out.mp4".
                String coverted = videoFile.getAbsolutePath().replace(".mp4", "_out.mp4");
                File convertedFile = new File(coverted);
                boolean isFileConverted = false;
                try {
                    isFileConverted = FastStart.fastStart(videoFile, convertedFile);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (FastStart.MalformedFileException | FastStart.UnsupportedFileException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The copy is used only when the converter reports success and the output exists,
                // is not empty and is at least as large as the source. Otherwise the original file
                // is uploaded.
                if (isFileConverted && convertedFile.exists() && convertedFile.length() > 0 && (convertedFile.length() >= videoFile.length())) {
                    content.setConverted(true);
                    content.getContentItem().setFilePath(coverted);
                    savePostContent(content);
                }
			    AppLog.verbose("PROD_TESTING", "Is file converted " + isFileConverted);
            }
            uploadVideoFile(content, screenShotKey, intent);
        } else {
            releaseLatch();
        }
    }

    /**
     * A post is pending while it is stored and not cancelled. The stop receiver and removePostKey
     * end this by removing it.
     */
    private boolean isPendingPost(String key) {
        PostContent assign = PostManager.findPost(prefs, key);
        return ((assign != null) && !assign.isCancelled())?true : false;
    }

    /**
     * Saves only while the post is pending, so saving cannot bring back a removed or cancelled
     * post. A false result tells the caller the post was cancelled.
     */
    private boolean savePostContent(PostContent content) {
        if(isPendingPost(content.getUniqueKey())) {
            initPrefs();
            PostManager.savePost(content, prefs);
            return true;
        } else {
            // Cancelled
            return false;
        }
    }

    /**
     * Uploads the video and, on success, posts the metadata through postImageContent using the
     * stored video id. A file of one range goes to "uploadblob" in a single request. Larger files
     * are sent range by range to "uploadchunkedblob", and the chunk index and returned id are
     * saved after each range so a later run can resume. A failed upload clears the stored chunk
     * state, so the next attempt starts from the first range.
     */
    private String uploadVideoFile(PostContent content, String screenShotPath, Intent intent) {
        File videoFile = new File(content.getContentItem().getFilePath());
        // Each upload starts progress tracking from 0 so its first increase is broadcast.
        lastPercent = 0;
		AppLog.verbose("PROD_TESTING", "File upload starting " + content.getContentItem().getFilePath() + " exists " + videoFile.exists());
        String id = null;
        if (videoFile.isFile() && videoFile.exists()) {
            byte[] videoBuffer = null;
            boolean isUploadProcessSuccess = true;
            boolean isVideoUploaded = content.isVideoUploaded();
            // An already uploaded video skips the transfer, and isUploadProcessSuccess stays true,
            // so only the metadata post is sent.
            if (!isVideoUploaded) {
                reportProgress(3, content.getContentItem().getUniqueId(), content.getContentItem().getExtraJson(), intent);
                List<int[]> rangeList = null;
                int defCount = -1;
                boolean isServerTransfer = true;
                // First run: the file size comes from the post or from the file, ranges are built
                // with the five_mb resource size, and the count, size and index 0 are saved before
                // any bytes are sent.
                if(!content.isChunkUploadStarted()) {
                    int fileSize = content.getFileSize();
                    if(fileSize == 0) {
                        fileSize = (int)videoFile.length();
                        content.setFileSize(fileSize);
                    }
                    int chunkSize =  getResources().getInteger(R.integer.five_mb);
                    rangeList = CommonHelper.splitIntoRanges(fileSize, chunkSize, isServerTransfer);
                    defCount = rangeList.size();
                    content.setChunkCount(defCount);
                    content.setChunkSize(chunkSize);
                    content.setChunkIndex(0);
                    savePostContent(content);
                } else {
                    // Resume: the ranges are rebuilt from the saved size and chunk size, so they
                    // match the ones counted before. The saved video id is sent with the next
                    // chunk.
                    id = content.getVideoId();
                    content.setChunkUploadStarted(true);
                    rangeList = CommonHelper.splitIntoRanges(content.getFileSize(), content.getChunkSize(), isServerTransfer);
                }
                // check content progress before getting last error
                int rangeCount = content.getChunkCount(), offsetRangeIndex = content.getChunkIndex();
                // The stored index is the last range that uploaded, so a resumed upload reports
                // that range's progress and moves on to the next. Example with ranges ending at 5,
                // 10 and 12 MB and a stored index of 1: progress is computeProgress(10, 12) = 31,
                // and the upload continues at index 2.
                if(offsetRangeIndex > 0 || content.isChunkUploadStarted()) {
                    // Keeps the index inside the list when the stored index is past its end.
                    if(offsetRangeIndex >= rangeList.size()) {
                        offsetRangeIndex = offsetRangeIndex - 1;
                    }
                    int currentProcessedBytes = rangeList.get(offsetRangeIndex)[1];
                    int currentBytes = rangeList.get(rangeList.size() - 1)[1];
                    reportProgress(computeProgress(currentProcessedBytes, currentBytes), content.getUniqueKey(), null, intent);
                    offsetRangeIndex = offsetRangeIndex + 1;
                }

                // Already complete when no more than the last chunk is left
                isUploadProcessSuccess = (rangeCount - 1 == offsetRangeIndex) || (offsetRangeIndex >= rangeCount );

                // Read again from prefs so a cancellation that arrived during conversion or setup
                // stops the upload before any bytes are sent.
                PostContent oldContent = PostManager.findPost(prefs, content.getUniqueKey());
                if(oldContent == null || oldContent.isCancelled()) {
                    CommonHelper.disableService(UploadVideoService.class.getName());
                    stopSelf();
                    releaseLatch();
                    return null;
                }
                JsonObject rangeJsonItem = new JsonObject();
                // A stored video id makes buildFileParams ask for action "2" with that fileId.
                // Without one, action "1" is sent.
                if(rangeCount == 1) {
                    // A single block is uploaded as one file
                    JsonObject fileParams = buildFileParams(oldContent.getVideoId());
                    if(fileParams == null) {
                        isUploadProcessSuccess = false;
                    }
                    FileInputStream singleInputStream = null;
                    try {
                        // The whole file is read into memory for the single request.
                        singleInputStream = new FileInputStream(videoFile);
                        videoBuffer = IOUtils.toByteArray(singleInputStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IOUtils.closeQuietly(singleInputStream);
                    }
                    if(videoBuffer != null) {
                        int start = 0, end = videoBuffer.length;
                        String uploadedId = uploadChunk("https://media-app.example/webmaths/uploadblob", fileParams, videoBuffer, "video/mp4", start, end, content.getUniqueKey(), intent);
                        id = uploadedId;
                        if (!TextUtils.isEmpty(uploadedId) && !"null".equals(uploadedId)) {
                            // Index 1 and the finished flag mark the only range as done, so a
                            // later run does not upload it again.
                            content.setChunkIndex(1);
                            content.setChunkUploadStarted(true);
                            content.setVideoId(uploadedId);
                            content.setUploadFinished(true);
                            savePostContent(content);
                        } else {
                            // A failed single upload clears the started flag, so the next run
                            // starts over.
                            isUploadProcessSuccess = false;
                            content.setChunkUploadStarted(false);
                            savePostContent(content);
                        }
                    }
                } else {
                    // Runs from the resume index to the last range. It stops early on a read
                    // failure, a failed chunk or params that could not be built.
                    while(rangeCount > offsetRangeIndex) {
                        int[] offsets = rangeList.get(offsetRangeIndex);
                        // Each range is an [start, end) pair of byte offsets. Example: [5242880,
                        // 10485760] gives a 5242880-byte buffer.
                        int buflen = offsets[1] - offsets[0];
                        videoBuffer = new byte[buflen];
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(videoFile);
                            // A new stream is opened for each range and moved to the range start
                            // before reading.
                            fileInputStream.skip(offsets[0]);
                            fileInputStream.read(videoBuffer, 0, buflen);
                        } catch (Exception e) {
                            // A chunk that cannot be read stops the upload loop
                            break;
                        } finally {
                            try  {
                                fileInputStream.close();
                            } catch(Exception e) {

                            }
                        }
                        // id is null for the first range and holds the last returned blob id after
                        // that.
                        rangeJsonItem = buildChunkParams(offsetRangeIndex, rangeCount, id);
                        if(rangeJsonItem == null) {
                            isUploadProcessSuccess = false;
                        }
                        if (rangeJsonItem != null) {
                            // The progress body gets this range's start and the end of the last
                            // range, so progress is measured against the whole file.
                            String blobId = uploadChunk("https://media-app.example/webmaths/uploadchunkedblob", rangeJsonItem, videoBuffer, "application/octet-stream", offsets[0], rangeList.get(rangeList.size() - 1)[1], content.getUniqueKey(), intent);
                            id = blobId;
                            if (!TextUtils.isEmpty(blobId) && !blobId.equalsIgnoreCase("null")) {
                                // The index of the range just sent is stored, not the next one,
                                // which matches how the resume code above reads it.
                                content.setChunkIndex(offsetRangeIndex);
                                content.setChunkUploadStarted(true);
                                content.setVideoId(blobId);
                                if (offsetRangeIndex == 0) {
                                    content.setChunkUploadStarted(true);
                                }
                                offsetRangeIndex = offsetRangeIndex + 1;
                                // The whole upload counts as done once the index passes the last
                                // range.
                                if (rangeCount <= offsetRangeIndex) {
                                    isUploadProcessSuccess = true;
                                }
                                int currentBytes = offsets[1];
                                int maxBytes = rangeList.get(rangeList.size() - 1)[1];
                                int percent = computeProgress(currentBytes, maxBytes);
                                reportProgress(percent, content.getUniqueKey(), null, intent);
                                // Stored progress is 50 above the broadcast value. Example: range
                                // end 10 of 12 MB gives 31 broadcast and 81 stored.
                                content.setProgress(percent + 50);
                                savePostContent(content);
                            } else {
                                // A failed chunk saves the post as not in progress. The failure
                                // branch below then resets its chunk state.
                                content.setInProgress(false);
                                AppLog.verbose("PROD_TESTING", "Chunk not uploaded");

                                savePostContent(content);
                                isUploadProcessSuccess = false;
                                break;
                            }
                        } else {
                            // When params cannot be built, the previous index and the current id
                            // are stored.
                            content.setChunkIndex(offsetRangeIndex - 1);
                            content.setVideoId(id);
                            content.setInProgress(false);
                            savePostContent(content);
                            isUploadProcessSuccess = false;
                            break;
                        }
                    }
                }
            }
            // On success the stored id is used, so a resumed or already uploaded video needs no
            // new id.
            if (isUploadProcessSuccess) {
                AppLog.verbose("PROD_TESTING", "Video file uploaded");
                id = content.getVideoId();
                if(!TextUtils.isEmpty(id) && !"null".equals(id)) {
                    content.setUploadFinished(true);
                    content.setVideoId(id);
                    if(!savePostContent(content)) {
                        return null;
                    }
                    // The blob id is passed as the file path, so the metadata post names the
                    // uploaded video.
                    postImageContent("https://media-app.example/postrender", content, screenShotPath, id, intent);
                }
            } else {
                // Hint to clear content
                releaseLatch();
                // Chunk index, video id and started flag are cleared, so the next attempt rebuilds
                // the ranges and starts from range 0.
                content.setChunkIndex(0);
				content.setVideoId(null);
				content.setChunkUploadStarted(false);
                content.setInProgress(false);
                if(!savePostContent(content)) {
                    return null;
                }
            }
        } else {
            AppLog.verbose("PROD_TESTING", "File not found " + content.getContentItem().getFilePath() + " exists " + videoFile.exists());
            // A missing video file ends the post through handlePostResult with no id, which
            // records the key as posted.
            handlePostResult(null, content.getUniqueKey(), content, screenShotPath, null);
        }
        return id;
    }

    /**
     * Removes the post from the store, which also ends any pending check for it.
     */
    private void removePostKey(String key) {
        PostManager.removePost(key, prefs, false);
    }

    /**
     * Form fields for the single-request upload. Action "2" with fileId is used when a video id
     * already exists, and action "1" otherwise.
     */
    private JsonObject buildFileParams(String id) {
        JsonObject params = new JsonObject();
        params.addProperty("EXPFileType", "VIDEO");
        params.addProperty("fileType", "formulaVideo");
        if(id != null) {
            params.addProperty("action", "2");// Merge action
            params.addProperty("fileId", id);
        } else {
            params.addProperty("action", "1");
        }
        return params;
    }

    /**
     * Builds the "data" object for the metadata post. For videos, imgName is the uploaded video id
     * and becomes both cType "video=<id>" and fileSrc. If any step throws, the fields added so far
     * are still returned.
     */
    public JsonObject buildPostParams(PostContent content, String imgName) {
        String contentType = content.getContentType();
        JsonObject params = new JsonObject();
        try {
            params.addProperty("condentid", "" + content.getContentItem().getContentId());
            params.addProperty("desc", " ");

            if (contentType != null) {
                if (contentType.equals("i")) {
                    params.addProperty("cType", "i");
                } else if (contentType.equals("t")) {
                   params.addProperty("cType", "t");
                } else if (contentType.equals("video")) {
                    // Example: video id "abc" gives cType "video=abc" and fileSrc
                    // "/appimg/imageview?title=abc".
                    params.addProperty("cType", "video=" + imgName);
                    params.addProperty("fileSrc", "/appimg/imageview?title=" + imgName);
                }
            }
            params.addProperty("url", content.getContentItem().getUrl());
            params.addProperty("shortname", content.getContentItem().getShortName());

            params.addProperty("isPublic", content.isPublic());
			String title = content.getTitle();
            // Title falls back to a single space when empty. When tags exist, a title derived from
            // them replaces it.
            if(title != null && !title.equals("")) {
                params.addProperty("title", title);
            } else {
                params.addProperty("title", " ");
            }
            if (content.getTags() != null && !content.getTags().equals("") && !TextUtils.isEmpty(content.getTags())) {
                // Drops the listed punctuation, slashes, brackets and backslashes, turns hyphens
                // into underscores and spaces into commas. Example: "fun trip-2" becomes
                // "fun,trip_2".
                params.addProperty("tags", content.getTags().replaceAll("[~`!$%^*()-+=:;\'<>|.?{}/]+", "").replaceAll("/","").replaceAll("\\]","").replaceAll("\\[","").replaceAll("\\\\", "").replaceAll("-", "_").replaceAll(" ", ",").trim());
                title = AppUtils.getTitleFromTags(content.getTags());
                if (!TextUtils.isEmpty(title)) {
                    params.addProperty("title", title);
                } else {
                    params.addProperty("title", " ");
                }
            }
			// Both event ids are added even when null, and then appear as JSON nulls.
			params.addProperty("eventId", content.getEventId());
            params.addProperty("eventDetailsId", content.getEventDetailsId());
			String switchValue = content.getSwitchValue();
            if(switchValue != null && !switchValue.equals("")) {
                // SwitchValue is sent as a parsed JSON object. Without one, "isToPostOnSocial" is
                // set to "false".
                params.add("SwitchValue", CommonHelper.parseJsonObject(switchValue));
            } else {
                params.addProperty("isToPostOnSocial", "false");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Returns "2" for all three known types and null for any other, which leaves exId null in the
     * post.
     */
    public String contentTypeCode(String contentType) {
        if (contentType != null) {
            if (contentType.equals("i")) {
                return "2";
            } else if (contentType.equals("t")) {
                return "2";
            } else if (contentType.equals("video")) {
                return "2";
            }
        }
        return null;
    }

    /**
     * Base64.DEFAULT inserts line breaks, and these are removed so the thumbnail is one line in
     * the JSON field.
     */
    public String encodeBase64(byte[] originalBufferData) {
        return Base64.encodeToString(originalBufferData, Base64.DEFAULT).replace("\n", "").replace("\r", "");
    }

    /**
     * Receives byte counts from the progress body of the current chunk. Adding the chunk's start
     * offset turns them into a position in the whole file before scaling. Example: start 5000000,
     * 1000000 written, total 12000000 gives 6000000 / 12000000, and computeProgress returns 18.
     */
    ProgressRequestBody.ProgressListener progressListener = new ProgressRequestBody.ProgressListener() {

        @Override
        public void onProgress(int start, int total, long writtenSize, String key, Intent intent) {
            // writtenSize is narrowed to int before it is added to the chunk start.
            int readSize = (int) writtenSize;
            writtenSize = start + readSize;
            int percent = computeProgress((int) writtenSize, total);
            // Only increases are broadcast. lastPercent is reset when each upload starts.
            if (lastPercent < percent) {
                lastPercent = percent;
                AppLog.verbose("PERCENT", writtenSize + "___" + total + "___" + percent);
                reportProgress(percent, key, null, intent);
            }
        }
    };

    /**
     * Synchronized so the progress body is created under the same lock as reportProgress.
     */
    public synchronized RequestBody createProgressBody(MediaType contentType, InputStream inputStream, int start, int end, String key, Intent intent) {
        return new ProgressRequestBody(inputStream, contentType, progressListener, start, end, key, intent);
    }



    /**
     * Synchronized so broadcasts from the worker thread and callback threads do not interleave
     * their writes to the shared intent's extras.
     */
    public synchronized void reportProgress(int progress, String key, String extraJson, Intent intent) {
        broadcastAction("progress", progress, key, extraJson, intent);
    }

    /**
     * Sends the metadata post and decides how to recover from an earlier attempt. A post never
     * attempted, or whose last attempt failed, is sent directly on the shared client. A post
     * attempted with no known outcome is first checked with the server by unique key, so it is not
     * created twice.
     */
    public void sendPost(String postUrl, final JsonObject wrapper, final PostContent content, final String screenShotPath, final Intent intent) {
        reportProgress(95, content.getUniqueKey(), content.getContentItem() != null? content.getContentItem().getExtraJson() : null, intent);
        AppLog.verbose("sendPostreq url", postUrl);
        // Saves the post before sending. If it was cancelled, this save does nothing and the
        // stored copy read next is null.
        savePostContent(content);
        try {
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE,wrapper.toString());
            Request.Builder httpPost = new Request.Builder();
            httpPost.addHeader("Connection","Keep-Alive");
            httpPost.addHeader("Content-Encoding", "identity");
            httpPost.addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)");
            httpPost.url(postUrl);
            httpPost.post(requestBody);
            Request request = httpPost.build();
            initPrefs();

            // The stored copy holds the attempt flags from any earlier run, and those flags decide
            // between sending and checking status.
            PostContent assign = PostManager.findPost(prefs, content.getUniqueKey());

            // Send directly unless an earlier attempt may still be pending on the server
            if (assign != null && (!assign.isPostAttempted() || assign.isPostFailed())) {
                // Set before enqueueing so onDestroy can clear the attempt flags if the service
                // stops before an answer is handled.
                lastPostKey = content.getUniqueKey();
                content.setPostAttempted(true);
                content.setPostFailed(false);
                content.setPostSucceeded(false);
                // Asynchronous. The worker thread stays on the latch until a callback below
                // releases it.
                postClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A transport failure marks the attempt failed, so the next sendPost sends
                        // again instead of checking status.
                        initPrefs();
                        content.setPostAttempted(true);
                        content.setPostFailed(true);
                        content.setPostSucceeded(false);
                        savePostContent(content);
                        releaseLatch();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        initPrefs();
                        content.setPostAttempted(true);
                        // Success is stored before the body is read, so a crash afterwards leaves
                        // the post marked as posted on the server.
                        if (response != null && response.isSuccessful()) {
                            String output = null;
                            if(Looper.myLooper() == Looper.getMainLooper()) {
                                AppLog.verbose("Main_Thread_Run", "After Upload Video");
                            }
                            content.setPostFailed(false);
                            content.setPostSucceeded(true);
                            savePostContent(content);
                            InputStream inputStream = response.body().byteStream();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuffer sBuffer = new StringBuffer();
                            // Lines are joined without their line breaks before being parsed as
                            // JSON.
                            for (; (output = bufferedReader.readLine()) != null; ) {
                                sBuffer.append(output);
                            }
                            output = sBuffer.toString();
                            AppLog.verbose("Status", output);
                            handleStatusResponse(output, content, screenShotPath, intent);
                        } else {
                            content.setPostFailed(true);
                            content.setPostSucceeded(false);
                            if (response != null && response.body() != null) {
                                response.body().close();
                            }
                            // Any non-success status counts as a failed attempt and frees the
                            // worker thread.
                            releaseLatch();
                            if (!savePostContent(content)) {
                                return;
                            }
                        }
                    }
                });

                // Stores the attempt flags set before enqueueing. A cancelled post releases the
                // latch here.
                if (!savePostContent(content)) {
                    releaseLatch();
                    return;
                }
            } else {
                final Intent pIntent = intent;
                // Asks the server whether a post with this key exists. A successful answer is
                // handled like a normal post response.
                IxnoRixClient apiClient = new IxnoRixClient(TAG) {
                    @Override
                    public void onError() {
                        fallbackSend();
                    }

                    @Override
                    public void onDataLoaded(Object object) {
                        if (object != null) {
                            ApiResponse response = (ApiResponse) object;
                            if (response != null && response.isSuccessful()) {
                                handleStatusResponse(response.getData(), content, screenShotPath, pIntent);
                                return;
                            }
                        }
                        fallbackSend();
                    }

                    protected void showLoading() {

                    }

                    protected void hideLoading() {

                    }

                    // Marks the attempt failed and calls sendPost again. With postFailed now true,
                    // that call takes the direct-send branch, so this cannot loop back to a status
                    // check. A cancelled post stops here.
                    private void fallbackSend() {
                        initPrefs();
                        content.setPostAttempted(true);
                        content.setPostFailed(true);
                        content.setPostSucceeded(false);
                        if (savePostContent(content)) {
                            sendPost(postUrl, wrapper, content, screenShotPath, pIntent);
                        }
                    }
                };
                apiClient.checkPostStatus(content.getUniqueKey());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        AppLog.verbose("SERVICEONLOWMEMORY", "SERVICEONLOWMEMORY TAKE STEP");
    }

    /**
     * Key of the post whose JSON request is in flight. It is cleared when a status response is
     * handled and read by onDestroy.
     */
    private String lastPostKey = null;
}
