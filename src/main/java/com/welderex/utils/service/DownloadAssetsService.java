/*
 * Prefetches remote assets from a started service: event templates with their widget images,
 * background music and videos, the fonts listed in resources, and the first items of the user's
 * feed. handleIntent routes each start command. An intent without extras cancels each unfinished
 * task and stops the service. Any other intent is handed to a TaskRunner background task that
 * picks a branch by extra key. The template, font and feed-thread AsyncTask fields run on the
 * shared thread pool, and the download loops poll the matching field, so cancelling a task ends
 * its loop at the next check. Feed data flows from fetchFeed through the API client callback into
 * ThreadsTask, which stores the threads and then calls processItems.
 */
package com.welderex.utils.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.welderex.api.IxnoRixClient;
import com.welderex.convert.CdnAssetLoader;
import com.welderex.database.AppDatabase;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.Application;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.welderex.videotrimmer.utils.TaskRunner;
import com.live.hootout.R;

import com.facebook.imagepipeline.common.Priority;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import okhttp3.MediaType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadAssetsService extends Service {

    /**
     * Passed as the request tag to the event and feed API clients and as the name arguments of the
     * TaskRunner background task.
     */
    public static final String TAG = DownloadAssetsService.class.getName();

    static {
        MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Set in onCreate; the anonymous API client in fetchFeed uses it to hand the service to
     * ThreadsTask, because inside that client "this" is the client itself.
     */
    private DownloadAssetsService instance;
    /**
     * Fetched again on every onStartCommand before the intent is handled, and shared by every
     * FileDownloader and the CDN loader; it is null until the first start command.
     */
    private AppDatabase database;
    /**
     * Created once in onCreate and reused to parse every widget JSON string in processEventData.
     */
    private JsonParser parser = null;

    /**
     * isTaskStopped reads this field when asked about background work, so it acts as a stop flag
     * as well as a task handle.
     */
    private volatile AsyncTask<Void, Void, Void> fontsTask = null;
    /**
     * Stop flag for feed prefetching: while it is null or cancelled, processItems with
     * background=false stops at its next check.
     */
    private AsyncTask<ThumbnailResponse, Void, Void> threadsTask = null;
    /**
     * Only assigned here, so onStartCommand always returns START_NOT_STICKY and the system does
     * not recreate the service after killing it.
     */
    private boolean sticky = false;
    /**
     * Volatile because pool threads poll it while handleIntent may cancel it; cancelling it makes
     * the template, widget and media loops return at their next check.
     */
    private volatile AsyncTask<EventsDTO, Void, Void> templateTask = null;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started with intents, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        instance = this;
        if (null == parser) {
            parser = new JsonParser();
        }
        WelderexHelper.enableService(DownloadAssetsService.class.getName());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        WelderexHelper.disableService(DownloadAssetsService.class.getName());
        super.onDestroy();
    }

    /**
     * Replaces the cached feed threads with one API response: it clears the Threads table, saves
     * the new items, publishes them through Application.setFeedThreads, and then prefetches their
     * media through processItems with background=false. The service is held weakly, and the task
     * does nothing if the service has already been collected.
     */
    private static class ThreadsTask extends AsyncTask<ThumbnailResponse, Void, Void> {

        private WeakReference<DownloadAssetsService> serviceRef;

        ThreadsTask(DownloadAssetsService serviceRef) {
            this.serviceRef = new WeakReference<>(serviceRef);
        }

        @Override
        protected Void doInBackground(ThumbnailResponse... voids) {
            DownloadAssetsService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            // Exactly one response is passed to executeOnExecutor in fetchFeed.
            ThumbnailResponse response = voids[0];
            WelderexDatabaseHelper helper = Application.getDatabase();
            // Clearing before saving leaves the table holding only the latest response.
            helper.clearTable("Threads");
            helper.saveThreads(response.getItems(), "Threads");
            Application.setFeedThreads(response.getItems());
            service.processItems(response.getItems(), service, false);
            return null;
        }
    }

    /**
     * Downloads each font named in R.array.availablefonts into the app's external Assets folder.
     * Each entry is cut to its last path segment, so "fonts/a.ttf" gives "a.ttf". That name is
     * used both for the local file and to build the URL through AppUtils.getFontUrl.
     */
    private static class FontsTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<DownloadAssetsService> serviceRef;

        FontsTask(DownloadAssetsService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        protected Void doInBackground(Void... params) {
            DownloadAssetsService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            String[] availableFonts = service.getResources().getStringArray(R.array.availablefonts);
            for (int itr = 0; itr < availableFonts.length; itr++) {
                // The escaped slash is a regex for "/"; an entry without a slash keeps its whole
                // text as the file name.
                String[] array = availableFonts[itr].split("\\/");
                String fontName = array[array.length - 1];
                if (service == null) {
                    return null;
                }
                File f = new File(service.getExternalFilesDir("Assets"), fontName);
                String font = AppUtils.getFontUrl(fontName);
                if (service == null) {
                    return null;
                }
                FileDownloader downloader = new FileDownloader(service.database) {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onTotalLength(int callback) {

                    }
                };
                boolean result = downloader.downloadFile(font, f);
                // On failure the same URL is fetched once more, this time saved under the full
                // resource entry instead of the bare name.
                if (!result) {
                    if (service == null) {
                        return null;
                    }
                    f = new File(service.getExternalFilesDir("Assets"), availableFonts[itr]);
                    downloader.downloadFile(font, f);
                }
            }
            return null;
        }
    }

    /**
     * Works through the events given to the constructor. For each item it first downloads the
     * extra-info media and then the widget images. An exception on one item is logged with that
     * item's widget JSON, and the loop moves on to the next item.
     */
    private static class TemplateTask extends AsyncTask<EventsDTO, Void, Void> {

        private WeakReference<DownloadAssetsService> serviceRef;
        private EventsDTO events;

        TemplateTask(DownloadAssetsService service, EventsDTO events) {
            serviceRef = new WeakReference<>(service);
            this.events = events;
        }

        @Override
        protected Void doInBackground(EventsDTO... params) {
            DownloadAssetsService service = serviceRef.get();
            if (service == null) {
                return null;
            }
            ArrayList<EventsDataDTO> items = events.getEventsList();
            EventsDataDTO item;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                try {
                    // Once handleIntent cancels the template task, the remaining items are
                    // skipped, although the loop still runs to the end of the list.
                    if (service.templateTask != null && !service.templateTask.isCancelled()) {
                        service.downloadMedia(item.getExtraInfo());
                        service.processEventData(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.verbose("template_error", item.getSingleWidget() + " \n\n " + item.getMultipleWidgets());
                }
            }
            return null;
        }
    }

    private void startDownloads() {
        startDownloadTasks(this);
    }

    /**
     * Requests the guest public event list, whose callback fetches each event's data, and then
     * starts the font downloads on the thread pool. The main-thread check only logs; the normal
     * caller is the TaskRunner background task in handleIntent.
     */
    private void startDownloadTasks(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppLog.verbose("Main_Thread_Run", "Running on main thread this is error");
        }

        EventsTask eventsTask = new EventsTask(this, TAG, context);
        // EventsTask.onDataLoaded saves the returned list and fans out one EventItemTask per
        // event.
        eventsTask.getGuestPublicEvents(null);

        fontsTask = new FontsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void processEvents(EventsDTO data) {
        // The field is set before execution so the task's first check of service.templateTask
        // already sees a live task; a later call replaces the field, and the older task then polls
        // the newer task's state.
        TemplateTask task = new TemplateTask(this, data);
        templateTask = task;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        // The feed is refreshed only when AppUtils.userPrefix is set.
        if (AppUtils.userPrefix != null) {
            startFeedFetch();
        }
    }

    /**
     * Uses the multiple-widgets array when present, and otherwise the single widget without extra
     * info. It requests an image for each widget object and returns as soon as templateTask is
     * null or cancelled.
     */
    private void processEventData(EventsDataDTO item) {
        JsonObject obj;
        if (null != item.getMultipleWidgets()) {
            JsonArray jsonArr = WelderexHelper.getJsonArray(parser, item.getMultipleWidgets());
            for (int i = 0; i < jsonArr.size(); i++) {
                obj = jsonArr.get(i).getAsJsonObject();
                if (templateTask == null || templateTask.isCancelled()) {
                    return;
                }
                downloadWidgetImage(obj);
            }
        } else if (null != item.getSingleWidgetWithoutExtraInfo()) {
            obj = WelderexHelper.getJsonObject(parser, item.getSingleWidgetWithoutExtraInfo());
            if (templateTask == null || templateTask.isCancelled()) {
                return;
            }
            downloadWidgetImage(obj);
        }
    }

    /**
     * Widget types 8 and 2 are skipped. Any other typed widget must carry a PROPERTY object. Only
     * a src that starts with "http" is loaded, so JSON null and local paths are ignored, and the
     * empty callback discards the result.
     */
    private void downloadWidgetImage(JsonObject obj) {

        if (obj.has("WIDGET_TYPE")) {
            int widgetType = obj.get("WIDGET_TYPE").getAsInt();
            if (8 == widgetType ||
                    2 == widgetType) {
                return;
            }
            JsonObject propertyObj = obj.get("PROPERTY").getAsJsonObject();
            if (propertyObj.has("src")) {
                String src = propertyObj.get("src").isJsonNull() ? null :
                        propertyObj.get("src").getAsString();
                if (null != src && src.startsWith("http")) {
                    MediaUtils mediaUtils = new MediaUtils() {
                        @Override
                        public void onImageLoaded(boolean success, Uri uri, int loadedType) {

                        }
                    };
                    mediaUtils.loadImageWithCallback(src, getApplicationContext(), Priority.MEDIUM);
                }
            }

        }
    }

    /**
     * Prefetches an image for each feed item up to the limit held in feedDownloadCount.get(0), and
     * downloads full media for the first five items. For example, with three items it prefetches
     * and downloads items 0 to 2, then breaks at itr 3 because itr reaches the list size. An
     * exception from downloadMedia is logged and does not stop the loop. The flag background
     * chooses which task isTaskStopped polls.
     */
    private void processItems(List<ThumbnailItem> items, Context context, boolean background) {
        if (items == null || items.isEmpty()) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppLog.verbose("Main_Thread_Run", "Running on main thread this is error");
        }
        CdnAssetLoader cdnAssetLoader = new CdnAssetLoader();
        // The limit is read on every pass, as the loader may change it
        ArrayList<Integer> feedDownloadCount = new ArrayList<>();
        // Starting limit of 100 items.
        feedDownloadCount.add(100);
        for (int itr = 0; itr < feedDownloadCount.get(0); itr++) {
            if (itr >= items.size() || isTaskStopped(background)) {
                break;
            }
            ThumbnailItem it = items.get(itr);
            cdnAssetLoader.prefetchImage(it, context);
            // Full media is downloaded only for items 0 to 4; later items get only the image
            // prefetch.
            if (itr < 5) {
                try {
                    cdnAssetLoader.downloadMedia(it, context, database, feedDownloadCount);
                } catch (Exception e) {
                    AppLog.debugWithThrowable("DOWNLOADASSETSSERVICE", "Exception", e);
                }
            }
        }

    }

    /**
     * A null task counts as stopped, so feed prefetching does nothing unless the matching task
     * field has been assigned.
     */
    private boolean isTaskStopped(boolean background) {
        if (background) {
            return fontsTask == null || fontsTask.isCancelled();
        } else {
            return threadsTask == null || threadsTask.isCancelled();
        }
    }

    private void startFeedFetch() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppLog.verbose("Main_Thread_Run", "Running on main thread this is error");
        }
        fetchFeed(this);
    }

    /**
     * Calls loadUserThreads(0) on a client built with R.integer.feed_fetch_counter. A null
     * response or null item list clears the Threads table and the cached feed threads. Otherwise a
     * new ThreadsTask is stored in threadsTask before it starts, so processItems sees it as
     * running.
     */
    private void fetchFeed(Context context) {
        int value = getResources().getInteger(R.integer.feed_fetch_counter);
        IxnoRixClient apiClient = new IxnoRixClient(TAG, value) {
            @Override
            public void onError() {

            }

            @Override
            public void onDataLoaded(Object data) {
                ThumbnailResponse resp = (ThumbnailResponse) data;
                if (resp == null || resp.getItems() == null) {
                    Application.getDatabase().clearTable("Threads");
                    Application.setFeedThreads(null);
                } else {
                    ThreadsTask task = new ThreadsTask(instance);
                    threadsTask = task;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resp);
                }
            }

            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }
        };
        apiClient.loadUserThreads(0);
    }

    /**
     * Downloads one template's extra media into the external Assets folder: the background music
     * at background_music.background, or else the video at bv. Only http URLs are fetched, and
     * nothing starts once templateTask is cancelled. A failed download is tried once more into a
     * target built the same way.
     */
    private void downloadMedia(JsonObject extraInfo) {
        if (extraInfo == null) {
            return;
        }


        String baseUrl;
        String fileUrl;
        String filePath;
        String compressedFileUrl;
        File outputFile;

        if (extraInfo.has("background_music")
                && !extraInfo.get("background_music").isJsonNull()) {

            JsonObject backgroundMusic = extraInfo.getAsJsonObject("background_music");
            if (backgroundMusic != null && (backgroundMusic.has("background")
                    && !backgroundMusic.get("background").isJsonNull())) {
                baseUrl = backgroundMusic.get("background").getAsString();
                // The music file is named after the URL with ".aac" removed, so ".../song.aac"
                // becomes ".../song".
                outputFile = WelderexHelper.createMusicFile(this, baseUrl.replace(".aac", ""), "Assets");
                if (baseUrl.startsWith("http")) {
                    if (templateTask == null || templateTask.isCancelled()) {
                        return;
                    }
                    FileDownloader downloader = new FileDownloader(database) {
                        @Override
                        public void onProgress(int progress) {

                        }

                        @Override
                        public void onTotalLength(int callback) {

                        }
                    };
                    boolean result = downloader.downloadFile(baseUrl, outputFile);
                    if (!result) {
                        outputFile = WelderexHelper.createMusicFile(this, baseUrl.replace(".aac", ""), "Assets");
                        downloader.downloadFile(baseUrl, outputFile);
                    }
                }
            }
        } else if (extraInfo.has("bv")
                && !extraInfo.get("bv").isJsonNull()) {
            fileUrl = extraInfo.get("bv").getAsString();
            if (fileUrl.startsWith("http")) {
                String path = getExternalFilesDir("Assets").getAbsolutePath();

                String[] strings = fileUrl.split("/");
                filePath = path + "/" + strings[strings.length - 1];
                compressedFileUrl = filePath.replace(".mp4", "_sc.mp4");
                outputFile = new File(compressedFileUrl);
                // An existing compressed copy that has a video track means this video is not
                // downloaded again.
                if (outputFile.exists() && WelderexHelper.hasVideoTrack(this, outputFile, false)) {
                    return;
                }
                outputFile = new File(filePath);
                if (templateTask == null || templateTask.isCancelled()) {
                    return;
                }
                FileDownloader downloader = new FileDownloader(database) {
                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onTotalLength(int callback) {

                    }
                };
                boolean result = downloader.downloadFile(fileUrl, outputFile);
                if (!result) {
                    outputFile = new File(filePath);
                    downloader.downloadFile(fileUrl, outputFile);
                }
            }
        }
    }

    /**
     * A null intent returns without stopping the service. Missing extras cancel each unfinished
     * task and stop the service. Otherwise the extras are checked in the order EventsList,
     * USERFEEDTASKS, DOWNLOADEVENTS, and only the first key found is acted on: decoding and
     * processing the given events, fetching only the feed, or fetching events, fonts and the feed.
     */
    protected void handleIntent(Intent intent) {

        WelderexHelper.enableService(DownloadAssetsService.class.getName());
        if (null == intent) {
            return;
        }

        WelderexHelper.ensureLoggedIn(this);
        final Bundle extras = intent.getExtras();
        if (null == extras) {
            if (null != templateTask && templateTask.getStatus() != AsyncTask.Status.FINISHED) {
                // cancel(true) also interrupts a running background thread; the download loops
                // additionally stop on their cancellation checks.
                templateTask.cancel(true);
            }
            if (null != fontsTask && fontsTask.getStatus() != AsyncTask.Status.FINISHED) {
                fontsTask.cancel(true);
            }
            if (null != threadsTask && threadsTask.getStatus() != AsyncTask.Status.FINISHED) {
                threadsTask.cancel(true);
            }
            WelderexHelper.disableService(DownloadAssetsService.class.getName());
            stopSelf();
            return;
        }

        TaskRunner.execute(new TaskRunner.BackgroundTask(TAG, 1L, TAG) {
            @Override
            public void run() {
                if (extras.containsKey("EventsList")) {
                    String eventData = extras.getString("EventsList");
                    Gson serializer = new Gson();
                    // The extra holds an EventsDTO serialized as JSON by Gson.
                    EventsDTO data = serializer.fromJson(eventData, EventsDTO.class);
                    processEvents(data);
                } else if (extras.containsKey("USERFEEDTASKS")) {
                    if (AppUtils.userPrefix != null) {
                        startFeedFetch();
                    }
                } else if (extras.containsKey("DOWNLOADEVENTS")) {
                    startDownloads();
                    if (AppUtils.userPrefix != null) {
                        startFeedFetch();
                    }
                }


            }
        });


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The database is set before handleIntent so that tasks started from this intent see a
        // non-null instance.
        database = AppDatabase.getInstance(this);
        handleIntent(intent);
        return sticky ? Service.START_REDELIVER_INTENT : Service.START_NOT_STICKY;
    }
}
