/*
 * Process-wide application class whose static fields hold shared state: the instance reference,
 * cached copies of the home and public feed lists, status flags, a lazily built OkHttp client with
 * a Volley queue over it, and ExoPlayer cache and data-source factories. onCreate sets instance,
 * starts Firebase and Fresco, then on a worker thread builds the request queue, replaces fonts,
 * opens the database, loads both feed lists and schedules a periodic job. An activity lifecycle
 * tracker counts started activities and keeps a connectivity receiver registered only while that
 * count is above zero. Most static getters read instance, so they work only after onCreate has set
 * it.
 */
package com.welderex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.welderex.custom.ConnectionSpecProvider;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.upload.VideoJobFactory;
import com.welderex.utils.service.receiver.NetworkChangeReceiver;
import com.live.hootout.R;

import com.welderex.feed2.ThumbnailItem;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evernote.android.job.JobManager;
import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.FirebaseApp;

import me.leolin.shortcutbadger.ShortcutBadger;
import okhttp3.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Application extends MultiDexApplication {

    /**
     * Assigned in onCreate and null before it, so every static helper that touches instance needs
     * onCreate to have run first.
     */
    public static Application instance;

    private static DefaultHttpDataSourceFactory dataSourceFactory;
    private static CacheDataSourceFactory cacheDataSourceFactory;
    public static List<ThumbnailItem> allThreads = null;
    /**
     * Home feed cache, filled by setFeedThreads with a copy or by the worker thread from the
     * database; an empty load is stored as null.
     */
    private static List<ThumbnailItem> feedThreads = null;
    /**
     * These flags are volatile so a value written on the worker thread or in a receiver is seen by
     * the main thread without locking.
     */
    private static volatile boolean isInitialized = false;
    private static volatile boolean isOffline = false;
    public static boolean templatesChanged = false;
    /** Set by a screen that changed the cached feed, so the home feed shows it again on resume. */
    public static boolean feedsUpdated = false;
    private static volatile boolean isRefreshing = false;
    private static SimpleCache simpleCache = null;
    public static boolean isAdsEnabled;
    public static boolean isLowMemory;
    /**
     * Shared by every loadFfmpeg call and its callbacks, so nested retries all see one counter.
     */
    private static int retryCount = 0;
    private static WelderexDatabaseHelper database = null;
    public static boolean isDebugBuild = false;
    private static List<ThumbnailItem> publicThreads = null;
    private static NetworkChangeReceiver connectivityReceiver = null;
    /**
     * Number of activities between onStart and onStop; zero means no activity of the app is
     * visible.
     */
    private static int startedActivityCount = 0;
    private static volatile boolean isAppActive = true;
    /**
     * Kept at zero or above by onReceiversUnregistered.
     */
    private static int registeredReceiverCount = 0;
    private RequestQueue requestQueue;
    private OkHttpClient httpClient;

    static {
        // Runs once at class load, before onCreate, so the AppCompat setting that lets vector
        // drawables come from resources is on before any layout is inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Only the start and stop callbacks do work; onCreate registers this tracker before anything
     * else, so every started activity is counted.
     */
    private final static class ActivityLifecycleTracker implements android.app.Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The count goes up first, so the first activity to start sees 1 and registers the
            // receiver; a second activity moves it to 2 and changes nothing.
            startedActivityCount++;
            // The null check stops a second registration if the count drops back to 1 while a
            // receiver is still held.
            if (startedActivityCount == 1 && connectivityReceiver == null) {
                // App enters foreground

                connectivityReceiver = new NetworkChangeReceiver();
                // The filter covers general connectivity broadcasts and Wi-Fi on/off changes.
                IntentFilter intentFilter2 = new IntentFilter();
                intentFilter2.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                intentFilter2.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
                // Registered on the application context, so it survives the activity that
                // triggered it and is removed only when the count reaches zero.
                instance.registerReceiver(connectivityReceiver, intentFilter2);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // When activity B starts before activity A stops, the count goes 1 to 2 to 1, so the
            // receiver stays registered across the switch.
            startedActivityCount--;
            if (startedActivityCount <= 0) {
                // App enters background
                activity.getApplication().unregisterReceiver(connectivityReceiver);
                // Clearing the field lets the next first start register a new receiver.
                connectivityReceiver = null;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }


    public static WelderexDatabaseHelper getDatabase() {
        return database;
    }

    public static int getActivityCount() {
        return startedActivityCount;
    }

    /**
     * Returns a new list holding the cached items, or null when nothing is cached, so callers can
     * change the result without touching the cache; the items themselves are shared.
     */
    public static List<ThumbnailItem> getPublicThreads() {
        List<ThumbnailItem> ltthread = null;
        if (null != publicThreads) {
            ltthread = new ArrayList<ThumbnailItem>();
            // The copy is made while holding the cached list's monitor.
            synchronized (publicThreads) {
                ltthread.addAll(publicThreads);
            }
        }
        return ltthread;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * Returns the same object as getInstance.
     */
    public static Application getAppContext() {
        return instance;
    }

    /**
     * These wrappers only forward to the methods below under other names, passing any action
     * string through unchanged.
     */
    public static WelderexDatabaseHelper getDatabaseHelper() {
        return getDatabase();
    }

    public static List<ThumbnailItem> getCachedFeeds() {
        return getFeedThreads();
    }

    public static void setCachedFeeds(List<ThumbnailItem> feeds) {
        setFeedThreads(feeds);
    }

    public static List<ThumbnailItem> getPublicFeeds() {
        return getPublicThreads();
    }

    public static void setPublicFeeds(List<ThumbnailItem> feeds) {
        setPublicThreads(feeds);
    }

    public static SimpleCache getDownloadCache(String action) {
        return getSimpleCache(action);
    }

    public static com.github.hiteshsondhi88.libffmpeg.FFmpeg getFfmpeg(Context context, String action) {
        return loadFfmpeg(context, action);
    }

    public static void addToRequestQueue(Request<?> request, String tag) {
        addRequestWithTag(request, tag);
    }

    /** Whether a screen that posts is in the foreground (false once it hands a post over). */
    public static void setAppActive(boolean active) {
        isAppActive = active;
    }

    public static boolean isAppActive() {
        return isAppActive;
    }

    /** Counts the screens whose upload and network receivers are registered. */
    public static void onReceiversRegistered() {
        registeredReceiverCount++;
    }

    public static void onReceiversUnregistered() {
        // Math.max keeps an extra unregister from making the count negative: at 0, max(0, -1)
        // gives 0.
        registeredReceiverCount = Math.max(0, registeredReceiverCount - 1);
    }

    /** Stops the app service of that class name. */
    public static void stopService(Context context, String serviceClassName) {
        // Builds an explicit intent for that class name inside this app's package, then passes the
        // same name to WelderexHelper.disableService.
        context.stopService(new android.content.Intent().setClassName(context, serviceClassName));
        WelderexHelper.disableService(serviceClassName);
    }

    /**
     * Builds the client on the first call and returns the cached one after that; if building
     * throws, the trace is printed, httpClient stays null, null is returned and the next call
     * tries again.
     */
    public OkHttpClient buildHttpClient() {
        if (httpClient == null) {
            try {
                ConnectionSpecProvider connectionSpecProvider = new ConnectionSpecProvider(this);
                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                // 10 s to connect, 30 s for each write and read.
                builder.connectTimeout(10000, TimeUnit.MILLISECONDS);
                builder.writeTimeout(30000, TimeUnit.MILLISECONDS);
                builder.readTimeout(30000, TimeUnit.MILLISECONDS);
                builder.retryOnConnectionFailure(true);
                // The allowed TLS and cleartext connection specs come from ConnectionSpecProvider,
                // created with this application as context.
                builder.connectionSpecs(connectionSpecProvider.getConnectionSpecs());
                builder.followRedirects(true);

                httpClient = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return httpClient;
    }

    public static OkHttpClient getHttpClient() {
        return Application.getInstance().buildHttpClient();
    }

    /**
     * synchronized on this Application, so the worker thread started in onCreate and callers of
     * addRequest cannot build two queues.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Builds the shared OkHttp client first, so Volley sends its traffic through the same
            // client via OkHttpStack.
            buildHttpClient();
            requestQueue = Volley.newRequestQueue(this, new OkHttpStack(httpClient));
        }

        return requestQueue;
    }

    /**
     * Reads instance, so it must run after onCreate has assigned it.
     */
    public static void initImagePipeline() {
        final ImagePipelineConfig config = ImagePipelineHolder.getImagePipeline(instance);
        Fresco.initialize(instance, config);
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // attachBaseContext runs before onCreate, so installing MultiDex here makes classes from
        // secondary dex files loadable before any other startup code needs them.
        MultiDex.install(this);
    }

    public static void addRequest(Request<?> request) {
        // Creates the queue on first use through getRequestQueue.
        Application.getInstance().getRequestQueue().add(request);
    }


    public static void addRequestWithTag(Request<?> request, String tag) {
        // Volley's DefaultRetryPolicy grows the timeout by timeout times the multiplier on each
        // retry: the first attempt waits 7500 ms and the single retry waits 7500 + 7500 × 1 =
        // 15000 ms.
        float BACKOFF_MULT = 1f;
        int MAX_RETRIES = 1;
        int SOCKET_TIMEOUT = 7500;

        request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, MAX_RETRIES, BACKOFF_MULT));
        // The tag lets cancelPendingRequests(tag) later cancel this whole group.
        request.setTag(tag);

        addRequest(request);
    }

    public static void cancelPendingRequests(String tag) {
        // getRequestQueue builds the queue when absent, so this call can create it; cancelAll then
        // drops every queued request carrying an equal tag.
        if(Application.getInstance().getRequestQueue() != null) {
            Application.getInstance().getRequestQueue().cancelAll(tag);
        }
    }

    public static void setDebugMode(boolean debugMode) {
    }

    /**
     * Stores a copy of the given list, or null for null, so later changes to the caller's list do
     * not reach the cache.
     */
    public static void setPublicThreads(List<ThumbnailItem> gThreads) {
        List<ThumbnailItem> ltthread = null;
        if (null != gThreads) {
            ltthread = new ArrayList<ThumbnailItem>();
            synchronized (ltthread) {
                ltthread.addAll(gThreads);
            }
        }
        publicThreads = ltthread;

        if(null != publicThreads && publicThreads.size() > 0) {
            int lastId = publicThreads.get(0).getEid();
        } else {
            int lastId = 0;
        }
    }

    /**
     * Searches the cached list itself, not a copy, for the first item with that eid; a null tlInfo
     * removes it, otherwise its info is replaced. Returns true only when a match was found.
     */
    public static boolean updatePublicItem(int id, String tlInfo) {
        boolean status = false;
        if(null != publicThreads && publicThreads.size() > 0) {
            int bsize = publicThreads.size();
            ThumbnailItem tItem = null;
            for(int i = 0; i < bsize; i++) {
                tItem = publicThreads.get(i);
                if(id == tItem.getEid()) {
                    if(null == tlInfo)
                        publicThreads.remove(i);
                    else
                        tItem.setTInfo(tlInfo);
                    status = true;
                    // Leaving right after the match matters because a removal shrinks the list
                    // while the loop bound stays at the old size.
                    break;
                }
            }
        }

        return status;
    }

    /**
     * Updates only the keys present in the object; likes and comments are stored as text, so 12
     * becomes "12". getBoolean throws JSONException when isLiked is neither a boolean nor
     * "true"/"false" text, and that exception reaches the caller.
     */
    public static boolean updatePublicCounts(int id, JSONObject object) throws JSONException {
        boolean status = false;
        if(null != publicThreads && publicThreads.size() > 0) {
            int bsize = publicThreads.size();
            ThumbnailItem tItem = null;
            for(int i = 0; i < bsize; i++) {
                tItem = publicThreads.get(i);
                if(id == tItem.getEid()) {
                    if(object.has("likes"))
                        tItem.setNoLk(""+object.get("likes"));
                    if(object.has("comments"))
                        tItem.setCommentCount(""+object.get("comments"));
                    if(object.has("isLiked"))
                        tItem.setUserLiked(object.getBoolean("isLiked"));
                    break;
                }
            }
        }

        return status;
    }

    public static void setInitialized(boolean isthere) {
        isInitialized = isthere;
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static void setOffline(boolean isthere) {
        isOffline = isthere;
    }

    public static boolean isOffline() {
        return isOffline;
    }

    public static void setRefreshing(boolean isthere) {
        isRefreshing = isthere;
    }

    public static boolean isRefreshing() {
        return isRefreshing;
    }

    /**
     * Created on the first call with an LRU evictor capped at 1024 × 1024 × 100 = 104,857,600
     * bytes, placed in the video_cache folder of the app's external files directory; action is not
     * read.
     */
    public static SimpleCache getSimpleCache(String action) {
        if(simpleCache == null) {
            LeastRecentlyUsedCacheEvictor leastRecentlyUsedCacheEvictor = new LeastRecentlyUsedCacheEvictor(1024L * 1024 * 100);
            simpleCache = new SimpleCache(new File(instance.getExternalFilesDir("video_cache"), ""), leastRecentlyUsedCacheEvictor);
        }

        return simpleCache;
    }

    /**
     * retryCount limits reloading to two further attempts after a failure, both on a thrown
     * exception and in the onFailure() callback. It is reset to 0 after a successful load, or
     * once the retries have ended.
     */
    public static com.github.hiteshsondhi88.libffmpeg.FFmpeg loadFfmpeg(final Context context, final String action) {
        // loadBinary reports its result later through the handler, so the instance returned here
        // may still be loading.
        com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpegObjNew = com.github.hiteshsondhi88.libffmpeg.FFmpeg.getInstance(context, "HOOTOUTAPPLICATION");
        try {
            ffmpegObjNew.loadBinary(new com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler() {
                @Override
                public void onSuccess() {
                    retryCount = 0;
                }

                @Override
                public void onFailure() {
                    // Trace: the first failure sets 1 and reloads, the second sets 2 and reloads,
                    // the third sets 3 and resets to 0 without reloading, so there are at most
                    // three attempts.
                    retryCount++;
                    if (retryCount <= 2) {
                        loadFfmpeg(context, "HOOTOUTAPPLICATION");
                    } else {
                        retryCount = 0;
                    }
                }
            });
        } catch (com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException e) {
            // The retry call returns before the reset below, so nested attempts see the raised
            // count; the reset then runs in each frame on the way back, and this frame's instance
            // is returned, not the retry's.
            retryCount++;
            if (retryCount <= 2) {
                loadFfmpeg(context, "HOOTOUTAPPLICATION");
            }
            e.printStackTrace();
            retryCount = 0;
        }
        return ffmpegObjNew;
    }

    /**
     * Returns false for a null object, or when isRunning(action) is false, without calling
     * killRunningProcesses().
     */
    public static boolean checkFfmpeg(com.github.hiteshsondhi88.libffmpeg.FFmpeg ffmpegObjNew, String action) {
        boolean loaded = false;
        if(ffmpegObjNew != null) {
            if(ffmpegObjNew.isRunning(action)) {
                // When a process is running, the result is whatever killRunningProcesses reports.
                loaded = ffmpegObjNew.killRunningProcesses();

            }
        }
        return loaded;
    }

    /**
     * Created once with a user agent built from the app name; action is not read.
     */
    public static DefaultHttpDataSourceFactory getDataSourceFactory(String action) {
        if(dataSourceFactory == null) {
            dataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(instance, instance.getString(R.string.app_name)), null);
        }

        return dataSourceFactory;
    }

    public static CacheDataSourceFactory getCacheDataSourceFactory(String action) {
        if(cacheDataSourceFactory == null) {
            // Wraps the shared cache around the HTTP factory; FLAG_BLOCK_ON_CACHE makes a read
            // wait while another reader holds the cache key locked, instead of going straight to
            // the network.
            cacheDataSourceFactory = new CacheDataSourceFactory(getSimpleCache(action), getDataSourceFactory(action), CacheDataSource.FLAG_BLOCK_ON_CACHE);
        }
        return cacheDataSourceFactory;
    }

    /**
     * Same copying rule as setPublicThreads, applied to the home feed cache.
     */
    public static void setFeedThreads(List<ThumbnailItem> gThreads) {
        List<ThumbnailItem> ltthread = null;
        if (null != gThreads) {
            ltthread = new ArrayList<ThumbnailItem>();
            synchronized (ltthread) {
                ltthread.addAll(gThreads);
            }
        }
        feedThreads = ltthread;
        int lastId = 0;
        if(null != feedThreads && feedThreads.size() > 0) {
            lastId = feedThreads.get(0).getEid();
        }
    }

    /**
     * Same copying rule as getPublicThreads: a new list, or null when nothing is cached.
     */
    public static List<ThumbnailItem> getFeedThreads() {
        List<ThumbnailItem> ltthread = null;
        if (feedThreads != null) {
            ltthread = new ArrayList<ThumbnailItem>();
            synchronized (feedThreads) {
                ltthread.addAll(feedThreads);
            }
        }
        return ltthread;
    }

    /**
     * Same search, remove or replace rule and early break as updatePublicItem, applied to the home
     * feed cache.
     */
    public static boolean updateFeedItem(int id, String tlInfo) {
        boolean status = false;
        if(null != feedThreads && feedThreads.size() > 0) {
            int bsize = feedThreads.size();
            ThumbnailItem tItem = null;
            for(int i = 0; i < bsize; i++) {
                tItem = feedThreads.get(i);
                if(id == tItem.getEid()) {
                    if(null == tlInfo)
                        feedThreads.remove(i);
                    else
                        tItem.setTInfo(tlInfo);
                    status = true;
                    break;
                }
            }
        }

        return status;
    }

    /**
     * Same key-by-key update as updatePublicCounts, on the home feed cache.
     */
    public static boolean updateFeedCounts(int id, JSONObject object) throws JSONException {
        boolean status = false;
        if(null != feedThreads && feedThreads.size() > 0) {
            int bsize = feedThreads.size();
            ThumbnailItem tItem = null;
            for(int i = 0; i < bsize; i++) {
                tItem = feedThreads.get(i);
                if(id == tItem.getEid()) {
                    if(object.has("likes"))
                        tItem.setNoLk(""+object.get("likes"));
                    if(object.has("comments"))
                        tItem.setCommentCount(""+object.get("comments"));
                    if(object.has("isLiked"))
                        tItem.setUserLiked(object.getBoolean("isLiked"));
                    break;
                }
            }
        }

        return status;
    }

    public static void resetCounters() {

    }

    public static void clearSession() {

    }

    /**
     * Deletes every entry under the app's external files directory while keeping the directory
     * itself; this includes the video_cache folder used by getSimpleCache.
     */
    public void clearExternalFiles() {
        File externalFilesDir = getExternalFilesDir(null);
        if ((externalFilesDir != null) && externalFilesDir.exists()) {
            for (String child : externalFilesDir.list()) {
                deleteRecursive(new File(externalFilesDir, child));
            }
        }
    }

    /**
     * Depth-first: children go before their folder, because File.delete fails on a non-empty
     * directory. The result combines child results and plain-file deletes.
     */
    private static boolean deleteRecursive(File folder) {
        boolean status = true;
        if (folder != null) {
            if (folder.isDirectory()) {
                String[] children = folder.list();
                for (int i = 0; i < children.length; i++) {
                    // The recursive call comes before && status, so an earlier failure does not
                    // short-circuit away the deletion of later children.
                    status = deleteRecursive(new File(folder, children[i])) && status;
                }
                folder.delete();
            } else {
                status = folder.delete();
            }
        }

        return status;
    }

    public static void setDebugLogging(boolean debugEnabled) {
    }

    @Override
    public void onCreate() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        // Autoplay is turned on only below API 21.
        AppUtils.autoPlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        // This must be set before initImagePipeline and the worker thread, which both read instance.
        instance = this;

        FirebaseApp.initializeApp(this);

        initImagePipeline();

        WelderexHelper.ensureLoggedIn(this);
        setDebugMode(true);

        // Disk and database work runs off the main thread; until it finishes, getDatabase returns
        // null and both feed caches may still be null.
        new Thread(() -> {
            getRequestQueue();

            // All four default typeface slots are replaced with the same font asset.
            FontOverride.setDefaultFont(instance, "DEFAULT", "fonts/RubikLight.ttf");
            FontOverride.setDefaultFont(instance, "MONOSPACE", "fonts/RubikLight.ttf");
            FontOverride.setDefaultFont(instance, "SERIF", "fonts/RubikLight.ttf");
            FontOverride.setDefaultFont(instance, "SANS_SERIF", "fonts/RubikLight.ttf");

            database = new WelderexDatabaseHelper(instance);
            try {
                // Each read is wrapped on its own, so a failure on the home feed still lets the
                // public feed load; a failure is logged and leaves that list unchanged.
                feedThreads = database.getThreadList("Threads", 0, getResources().getInteger(R.integer.feed_fetch_counter));
            } catch (Exception re) {
                AppLog.verbose("EXCEPTION", "HITFEED");
            }
            try {
                publicThreads = database.getThreadList("PublicThreads", 0, getResources().getInteger(R.integer.feed_fetch_counter));
            } catch (Exception re) {
                AppLog.verbose("EXCEPTION", "HITPUBLIC");
            }

            // An empty result is stored as null, so the getters and update methods see "nothing
            // cached" in one form.
            if(null != feedThreads && feedThreads.size() > 0) {
                int lastId = feedThreads.get(0).getEid();
            } else {
                feedThreads = null;
            }
            if(null != publicThreads && publicThreads.size() > 0) {
                int lastId = publicThreads.get(0).getEid();
            } else {
                publicThreads = null;
            }

            // Hides Fresco log output below ASSERT level.
            FLog.setMinimumLoggingLevel(FLog.ASSERT);

            // The job creator must be added before scheduling so the manager can build
            // DownloadServiceJob; JobManager.create returns the existing manager once one exists.
            JobManager.create(instance).addJobCreator(new VideoJobFactory());

            // Cancelling by tag before scheduling leaves one periodic job instead of stacking
            // another on each launch.
            JobManager.create(instance).cancelAllForTag("DownloadServiceJob");

            VideoJobFactory.schedulePeriodicJob("DownloadServiceJob");
        }).start();

        try {
            // Clears the launcher badge count; a failure is printed so it cannot stop startup.
            ShortcutBadger.removeCount(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate();
    }
}
