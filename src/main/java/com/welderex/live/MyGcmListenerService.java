/*
 * Handles Firebase data messages and token refreshes, routing each message by its "act" field.
 * onMessageReceived stores the service in context, makes sure a user is logged in, and hands the
 * payload to handleDataMessage. For posts, emotes and comments the item is parsed from actJSON or,
 * failing that, loaded by id through retryFetch and fetchAndDispatch. It is then cached with
 * cacheThread and passed to dispatchNotification, which either sends a local broadcast or shows a
 * system notification. Deletions run in DeleteContentTask, which clears cached media and database
 * rows off the calling thread.
 */
package com.welderex.live;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.gson.JsonObject;
import com.google.firebase.messaging.RemoteMessage;
import com.welderex.api.IxnoRixClient;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.live.notification.BaseNotification;
import com.welderex.live.notification.CommentPostNotification;
import com.welderex.live.notification.EmotePostNotification;
import com.welderex.live.notification.HashtagPostNotification;
import com.welderex.live.notification.ReactionNotification;
import com.welderex.model2.FeedItem;
import com.welderex.model2.JsonModelParser;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.HttpClient;
import com.live.hootout.R;

import com.welderex.feed2.ThumbnailItem;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends FirebaseMessagingService {

    /**
     * Set to the service itself at the start of each message; the notification builders, the login
     * checks and DeleteContentTask all read it, so it must be assigned before handleDataMessage
     * runs.
     */
    private Context context;

    /**
     * Returns null when actJSON is absent, blank or fails to parse, which tells handleDataMessage
     * to load the post by id instead. A parsed item is returned at once, but its notification
     * comes only from the cacheThread callback, which dispatches the object that callback delivers
     * rather than itm.
     */
    private ThumbnailItem processActJson(final Map<String, String> data, final String action) {
        if (data.containsKey("actJSON")) {
            String actjson = data.get("actJSON");
            if (actjson != null && !actjson.trim().equals("")) {
                final FeedItem feedItems = new JsonModelParser<>(FeedItem.class).parse(actjson);
                if (feedItems != null) {
                    final ThumbnailItem itm = feedItems.toContentItem();
                    // isDisplayable always returns true, so every parsed item is cached and
                    // dispatched.
                    if (isDisplayable(itm)) {
                        final String message = data.get("message");
                        new IxnoRixClient(MyGcmListenerService.class.getSimpleName()) {
                            @Override
                            protected void showLoading() {
                            }

                            @Override
                            public void onError() {

                            }

                            @Override
                            protected void hideLoading() {

                            }

                            @Override
                            public void onDataLoaded(final Object dataObject) {
                                if (null != dataObject) {
                                    ThumbnailItem post = (ThumbnailItem) dataObject;
                                    String pic = null;
                                    if (data.containsKey("pic")) {
                                        pic = data.get("pic");
                                    }
                                    // The id is built by string concatenation, so a null eid
                                    // becomes the text "null".
                                    dispatchNotification(pic, action, post, message, post.getEid() + "");
                                }
                            }
                        }.cacheThread(getApplicationContext(), itm, itm.getEid() + "", feedItems.getParentId() + "");
                    }
                    return itm;
                } else {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Builds a comment notification from the item and the push text; loadCounter is called last,
     * after the item and message are set. dispatchNotification passes a null item here.
     */
    private void showLiveNotification(ThumbnailItem itm, String message, String action) {
        BaseNotification reactionNotification = new CommentPostNotification(context);
        reactionNotification.setNotificationDto(itm);
        reactionNotification.setMessage(message);

        reactionNotification.loadCounter();


    }

    /**
     * Intent action and the "action" extra carry the same value. exId, ISPUBLIC and ISREACTION are
     * added only when non-null, so a receiver can tell a missing value from false. Only receivers
     * registered through LocalBroadcastManager in this process get it.
     */
    private void broadcastAction(String action, String message, Boolean isPublicPost, Boolean isReaction) {
        Intent intent = new Intent(action);
        intent.putExtra("action", action);
        if (message != null) {
            intent.putExtra("exId", message);
        }
        if (null != isPublicPost) {
            intent.putExtra("ISPUBLIC", isPublicPost);
        }
        if (null != isReaction) {
            intent.putExtra("ISREACTION", isReaction);
        }
        intent.putExtra("isNotification", true);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }

    /**
     * The push title becomes the subtitle and the "pic" value becomes the image URL.
     */
    private void showHashtagNotification(String msg, String title, String url) {


        BaseNotification hashtagNotification = new HashtagPostNotification(context);
        hashtagNotification.setSubtitle(title);
        hashtagNotification.setImageUrl(url);
        hashtagNotification.setMessage(msg);
        hashtagNotification.loadCounter();
    }

    /**
     * When Application.isOffline() is true, nothing is shown and a local broadcast is sent
     * instead. ISREACTION is true only when eid and parId are both set and differ: eid 57 with
     * parId 12 gives true, while eid 12 with parId 12 gives false. Otherwise the action picks the
     * notification type, and any other action shows nothing.
     */
    private void dispatchNotification(final String pic, final String broadcastAction, final ThumbnailItem post, final String message, final String exId) {
        if (Application.isOffline()) {
            broadcastAction(broadcastAction, exId, post.isPublic(), post.getEid() != null && post.getParId() != null && post.getEid().intValue() != post.getParId().intValue());
        } else {
            if (broadcastAction.equals("postrecd")) {
                if (isDisplayable(post)) {
                    showPostNotification(post, message, pic);
                }
            } else if (broadcastAction.equals("emotted")) {
                showLikeNotification(null, message, getResources().getString(R.string.friends_like));
            } else if (broadcastAction.equals("comment")) {
                showLiveNotification(null, message, getResources().getString(R.string.friends_comment));
            }

        }

    }

    // Loads the post by id, retrying on error up to four times.
    private void retryFetch(final String pic, final String broadcastAction, final String message, final String eventId, final String parentId, final int retryCount) {
        // Ids that are empty or the literal "null" (what concatenating a null id produces) stop
        // the chain. Counting starts at 0, so attempts 0 to 3 run, and after the fourth error
        // nothing more happens.
        if (retryCount < 4 && !TextUtils.isEmpty(parentId) && !TextUtils.isEmpty(eventId)
                && !"null".equalsIgnoreCase(eventId) && !"null".equalsIgnoreCase(parentId)) {

            // Rechecks login on every attempt, because AppUtils.userPrefix is read afresh each
            // time.
            if (AppUtils.userPrefix != null && !"".equals(AppUtils.userPrefix)) {
                //do nothing
            } else {
                if (!WelderexHelper.ensureLoggedIn(context)) {
                    WelderexHelper.ensureLoggedIn(context);
                }
            }

            new IxnoRixClient(MyGcmListenerService.class.getSimpleName()) {

                @Override
                protected void showLoading() {

                }

                @Override
                public void onError() {
                    // Each error recurses with the count raised by one. This recursion is the only
                    // source of retries.
                    retryFetch(pic, broadcastAction, message, eventId, parentId, retryCount + 1);
                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onDataLoaded(final Object dataObject) {
                    if (null != dataObject) {
                        final ThumbnailItem post = (ThumbnailItem) dataObject;
                        // The loaded post is cached under the original eventId and parentId before
                        // it is dispatched.
                        fetchAndDispatch(pic, broadcastAction, message, post, eventId, parentId);
                    }
                }
            }.loadSinglePost(eventId);
        }
    }

    /**
     * Caches the post and dispatches the object delivered to onDataLoaded, which shadows the post
     * parameter. An error here ends silently, with no retry.
     */
    private void fetchAndDispatch(final String pic, final String broadcastAction, final String message, final ThumbnailItem post, String eid, String parId) {
        new IxnoRixClient(MyGcmListenerService.class.getSimpleName()) {
            @Override
            protected void showLoading() {

            }

            @Override
            public void onError() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onDataLoaded(final Object dataObject) {
                if (null != dataObject) {
                    ThumbnailItem post = (ThumbnailItem) dataObject;
                    dispatchNotification( pic, broadcastAction, post, message, post.getEid() + "");
                }
            }
        }.cacheThread(getApplicationContext(), post, eid, parId);
    }

    /**
     * Copies the chat fields from the payload into a JSONObject; a JSONException is only printed.
     */
    private void handleLiveChat(final Map<String, String> data) {
        final String message = data.get("message");
        final JSONObject json = new JSONObject();
        final String room = data.get("ROOM_NAME");
        final String img = data.get("USERIMG");
        final String name = data.get("USERNAME");
        final String deviceId  = data.get("DEVICEID");
        try {
            json.put("message", message);
            json.put("ROOM_NAME", room);
            json.put("USERIMG", img);
            json.put("USERNAME", name);
            json.put("DEVICEID", deviceId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if("INCOMMING_CALL".equals(message)) {

        }
    }

    /**
     * LIVE_CHAT and deletedcontent return early, so they skip the final "newnotification"
     * broadcast. Every other act, including unknown ones, ends with that broadcast.
     */
    private void handleDataMessage(final Map<String, String> data) {
        final String message = data.get("message");
        final String act = data.get("act");
        final String exId = data.get("exId");
        final String parentId = data.get("parentId");
        final String pic;
        if (data.containsKey("pic")) {
            pic = data.get("pic");
        } else {
            pic = null;
        }

        if( "LIVE_CHAT".equals(act) ) {
            handleLiveChat(data);
            return;
        }

        // Runs before the act is checked, so a parentId is recorded as unseen for deletions too.
        if( parentId != null ) {
            WelderexHelper.addUnseenCall(context, parentId);
        }
        if ("deletedcontent".equals(act)) {
            // Without a parentId the item counts as its own parent. For exId "42" this gives pid
            // "42", and DeleteContentTask then removes the whole thread.
            String pid = parentId;
            if (pid == null) {
                pid = exId;
            }
            if (!TextUtils.isEmpty(pid) && !TextUtils.isEmpty(exId)) {
                // The thread-pool executor lets deletions run in parallel instead of queuing on
                // AsyncTask's serial default. pid goes first and exId second, matching params[0]
                // and params[1].
                new DeleteContentTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pid, exId);

            }
            return;
        }

        if ("postrecd".equals(act)) {
            // Sets the global ads flag whenever a post push arrives.
            Application.isAdsEnabled = true;
            // A parsed item is shown once caching dispatches it. A null result means actJSON gave
            // nothing usable, so the post is fetched by exId starting at attempt 0.
            final ThumbnailItem itm = processActJson(data, act);
            if (itm == null) {
                String pid = parentId;
                if (pid == null) {
                    pid = exId;
                }
                retryFetch(pic, act, message, exId, pid, 0);
            }
        } else if ("emotted".equals(act) || "comment".equals(act)) {
            ThumbnailItem itm = processActJson(data, act);
            if (itm == null) {
                String pid = parentId;
                if (pid == null) {
                    pid = exId;
                }
                // Same fallback as for posts: pid falls back to exId, and fetching starts at
                // attempt 0.
                retryFetch(pic, act, message, exId, pid, 0);
                }
        } else if( "hashtag".equals(act) ) {
            // A hashtag notification is shown only while Application.isOffline() is true;
            // otherwise only the closing broadcast happens.
            if( Application.isOffline() ) {
                showHashtagNotification( message, data.get("title"), data.get("pic") );
            }
        }
            // This broadcast carries only the action and isNotification extras.
            broadcastAction("newnotification", null, null, null);
    }

    /**
     * fallbackImg is the push's "pic" value, which may be null.
     */
    private void showPostNotification(final ThumbnailItem itm, String message, String fallbackImg) {
        ReactionNotification reactionNotification = new ReactionNotification(context);
        reactionNotification.setNotificationDto(itm);
        reactionNotification.setMessage(message);
        reactionNotification.setFallbackImageUrl(fallbackImg);
        reactionNotification.loadCounter();
    }

    private void showLikeNotification(final ThumbnailItem itm, String message, String action) {
        BaseNotification reactionNotification = new EmotePostNotification(context);
        reactionNotification.setNotificationDto(itm);
        reactionNotification.setMessage(message);

        reactionNotification.loadCounter();
    }

    private boolean isDisplayable(ThumbnailItem itm) {
        return true;
    }

    /**
     * Skipped when no user prefix is set. The prefix and token go straight into the query string,
     * and the response is ignored.
     */
    private void sendTokenToServer(String token) {
        if (AppUtils.userPrefix != null) {
            final String url = "https://service.example/webmaths/gcmservice?client=android"
                    + "&uId=" + AppUtils.userPrefix
                    + "&token=" + token;

            new HttpClient().fetch(url, true);
        }
    }

    /**
     * Holds the service weakly, so a pending task does not keep it alive; if it has been
     * collected, nothing is deleted. The result is always null.
     */
    private static class DeleteContentTask extends AsyncTask<String, Void, ThumbnailItem> {
        private WeakReference<MyGcmListenerService> messageService;

        DeleteContentTask(MyGcmListenerService service) {
            messageService = new WeakReference<MyGcmListenerService>(service);
        }

        @Override
        protected ThumbnailItem doInBackground(String... params) {
            MyGcmListenerService service = messageService.get();
            if (service == null) {
                return null;
            }

            // Both ids must be numeric strings, since they are parsed with Integer.parseInt below.
            String actionId = params[1];
            String pid = params[0];
            // Clears the cached image for the item and its files in three app folders:
            // video_cache/<id>, HootVideos/<id>.mp4 and HootImages/<id>.webp.
            WelderexHelper.evictCachedImage(service.context, "https://cdn.service.example/vid/" + actionId);
            deleteChild(service.context, service.context.getExternalFilesDir("video_cache"), actionId);
            deleteChild(service.context, service.context.getExternalFilesDir("HootVideos"), actionId + ".mp4");
            deleteChild(service.context, service.context.getExternalFilesDir("HootImages"), actionId + ".webp");
            WelderexDatabaseHelper dbHelper = Application.getDatabase();

            // Equal ids mean a top-level post: its feed entry is cleared and every content row and
            // the thread row are deleted. Otherwise only the child's content row goes, and its key
            // is removed from the parent thread's stored JSON.
            if (pid.equals(actionId)) {//main thread or post
                Application.updateFeedItem(Integer.parseInt(actionId), null);
                dbHelper.deleteWhere("ThreadsContent", "ParentId", pid + "");
                dbHelper.deleteWhere("Threads", "ExampleId", pid + "");
            } else {
                dbHelper.deleteWhere("ThreadsContent", "ExampleId", actionId + "");
                String threadDetails = dbHelper.getThreadInfo("Threads", Integer.parseInt(pid));
                if (threadDetails != null) {
                    try {
                        JsonObject node = WelderexHelper.parseJsonObject(threadDetails);

                        String key = String.valueOf(actionId);
                        // The entry is dropped only when it exists and is not JSON null. The
                        // thread row and the feed item are then rewritten with the shortened JSON;
                        // otherwise both stay unchanged.
                        if (node.has(key) && !node.get(actionId).isJsonNull()) {
                            node.remove(key);
                            dbHelper.updateThreadInfo("Threads", Integer.parseInt(pid), node.toString());
                            Application.updateFeedItem(Integer.parseInt(actionId), node.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            return null;
        }

        /**
         * Deletes only when the canonical path lies strictly inside base. Names that resolve
         * outside base, or to base itself, are skipped: base /x/video_cache with name
         * "../HootVideos" resolves to /x/HootVideos and is left alone. An IOException is printed
         * and nothing is deleted.
         */
        private static void deleteChild(Context context, File base, String name) {
            try {
                File child = new File(base, name);
                String basePath = base.getCanonicalPath();
                if (child.getCanonicalPath().startsWith(basePath + File.separator)) {
                    WelderexHelper.deleteFileOrDir(context, child.getAbsolutePath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage object of RemoteMessage.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Must be set before handleDataMessage, because the handlers and the deletion task read
        // this field.
        context = this;
        if (context == null) {
            context = this;
        }
        // A login check runs only when no user prefix is set yet.
        if (AppUtils.userPrefix != null && !"".equals(AppUtils.userPrefix)) {
            //do nothing
        } else {
            if (!WelderexHelper.ensureLoggedIn(context)) {
                WelderexHelper.ensureLoggedIn(context);
            }
        }

        handleDataMessage(data);
        AppLog.verbose("NOTIF_DEBUG", "onMessageReceived() called");
        final String aljson = data.get("actJSON");
        if( aljson != null  && aljson.toLowerCase().contains("test") ) {
            if(AppUtils.userPrefix != null && !AppUtils.userPrefix.equalsIgnoreCase(Integer.toString(182))  && !AppUtils.userPrefix.equalsIgnoreCase(Integer.toString(235))) {
            }
        }
    }

    /**
     * Stores the token under "sentTokenToServer" unless sendTokenToServer throws; the server's
     * reply is not checked. The "registrationComplete" broadcast with the token is sent on both
     * paths.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        try {
            sendTokenToServer(token);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("sentTokenToServer", token);
            editor.apply();
            editor.commit();
        } catch (Exception e) {
            AppLog.verboseWithThrowable("MyGcmListenerService", "Failed to complete token refresh", e);

            // The failure path writes no changes, so any token stored earlier stays.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.apply();
            editor.commit();        }

        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
