/*
 * Fetches remote media ahead of use. Video goes into an ExoPlayer download cache through
 * ProgressiveDownloader, and images either go to Fresco's disk cache or are written as files by
 * FileDownloader. downloadMedia picks the path from the item's content type, while queueDownload
 * and downloadBlocking drive the ExoPlayer downloads. A static map keyed by item id is shared
 * across all calls, so the same id is not queued twice. The ExoPlayer downloads run on the calling
 * thread until they finish or fail.
 */
package com.welderex.convert;

import android.content.Context;
import android.net.Uri;

import com.welderex.database.AppDatabase;
import com.welderex.utils.Application;
import com.welderex.utils.FileDownloader;
import com.live.hootout.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.ProgressiveDownloader;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.welderex.feed2.ThumbnailItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CdnAssetLoader {


    /**
     * Keyed by item id. An entry is added before a download starts and removed only when it fails,
     * so a finished id stays in the map and later requests for it return at once.
     */
    private static HashMap<String, Downloader> downloadTasks = new HashMap<>();

    public CdnAssetLoader() {
    }


    private static void queueDownload(String url, String eid, Context c, ArrayList<Integer> pending) {
        // An id already in the map is skipped, whether its download is still running or already
        // done.
        if (downloadTasks.containsKey(eid)) {

            Downloader task = downloadTasks.get(eid);


            // pending must be non-empty here, because get(0) is read. The incremented count is
            // inserted at the front rather than replacing the old head, so the list grows by one:
            // [3] becomes [4, 3].
            if (task == null && pending != null){
                pending.add(0,pending.get(0)+1);
            }
            return;
        }

        Uri uri = Uri.parse(url);
        // The item id picks the cache and the upstream source and is also the custom cache key, so
        // cached bytes are looked up by id rather than by URL.
        CacheDataSource.Factory factory  = new CacheDataSource.Factory().setCache(Application.getDownloadCache(eid)).setUpstreamDataSourceFactory(Application.getDataSourceFactory(eid));
        ProgressiveDownloader task = new ProgressiveDownloader(uri,eid,factory);

        // The task is registered before download starts, so a call for the same id made during the
        // download returns early.
        downloadTasks.put(eid, task);
        try {
            // Blocks until the whole resource is cached; null means no progress listener.
            task.download( null);
        } catch (InterruptedException | IOException e) {
            // Removing the entry on failure lets a later call retry the same id.
            task.cancel();
            downloadTasks.remove(eid);
        }
    }


    /**
     * Synchronized on the class, so only one such download runs at a time. It uses the default
     * cache and data source (null key) and no custom cache key, so data is cached under the URL.
     * Failures are printed and swallowed, and the returned two-slot array is new and is not filled
     * here.
     */
    public static synchronized Object[] downloadBlocking(String url,String eid,Context c,DownloadMarker downloadMarker) {

        Object[] playerState = new Object[2];

        Uri uri = Uri.parse(url);

        CacheDataSource.Factory factory  = new CacheDataSource.Factory().setCache(Application.getDownloadCache(null)).setUpstreamDataSourceFactory(Application.getDataSourceFactory(null));
        ProgressiveDownloader task = new ProgressiveDownloader(uri,null,factory);

        try {
            task.download( null);
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
            task.cancel();
        }
        return playerState;
    }

    /**
     * Builds the image URL from the item's content version with a 480 size parameter and
     * prefetches it to Fresco's disk cache only, not memory. FULL_FETCH lets the pipeline go to
     * the network when no cache holds the image.
     */
    public void prefetchImage(ThumbnailItem item, Context c) {

        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse("https://media.example/" + item.getContentVersion() + ".png?s=480"));

        builder.setRequestPriority(Priority.HIGH);
        builder.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH);

        ImageRequest request = builder.build();
        Fresco.getImagePipeline().prefetchToDiskCache(request, c);
    }

    public void downloadMedia(ThumbnailItem item, Context c, AppDatabase database, ArrayList<Integer> pending) {
        // A null content type counts as not video and falls through to the file path.
        boolean isVideo = item.getConType() != null && item.getConType().startsWith("video");

        if (isVideo) {
            // The part after '=' is the file path on the CDN, so "video=clip.mp4" gives cdn_url +
            // "/clip.mp4". A type with no '=' makes type[1] throw ArrayIndexOutOfBoundsException.
            String type[] = item.getConType().split("=");

            queueDownload(c.getResources().getString(R.string.cdn_url) + "/" + type[1], item.getEid() + "", c, pending);

            return;
        }

        // Non-video items need the database for FileDownloader; without it nothing is downloaded.
        if (database == null) {
            return;
        }

        // The progress and length callbacks are empty, so only the returned success flag is used.
        FileDownloader downloader =  new FileDownloader(database) {

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onTotalLength(int count) {


            }
        };
        // Images are fetched from cdn_url/<eid> and saved in the app's external HootImages folder,
        // with the eid as the file name.
        String  url = c.getResources().getString(R.string.cdn_url)+"/" +""+item.getEid();
        String name = item.getEid().toString() + "" ;
        // A false result triggers one more attempt with the same URL and file; the result of the
        // second attempt is not checked.
        boolean success = downloader.download(url,
                new File(c.getExternalFilesDir("HootImages"),name));

        //Failed
        if (!success)
            downloader.download(url,
                    new File(c.getExternalFilesDir("HootImages"),name));

    }
}
