/*
 * Fetches the clips related to one video, downloads them and the original one after another on a
 * background task, and merges the files in eid order into a new mp4 beside them. fetchAndMerge
 * starts the request. startDownloads sorts the clips and hands them to a background task.
 * downloadClipAt recurses through the static list while collecting local paths. mergeClips then
 * reports the merged path through the listener. onDownloadsFinished is called on the background
 * thread.
 */
package com.welderex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.welderex.api.IxnoRixClient;
import com.welderex.database.AppDatabase;
import com.welderex.video.merge.VideoMerger;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Downloads a clip and its related clips, then merges them into one mp4. The state is held in
 * static fields, and each run resets it when its background task starts; runs execute one at a time.
 */
public class VideoClipDownloader {

    public static final String TAG = "com.welderex.a1";


    /**
     * Shared by downloadClipAt and mergeClips, and assigned only at the start of each background
     * run.
     */
    private static int currentIndex = 0;
    private static List<ThumbnailItem> clips = null;
    private static List<String> clipPaths = null;

    public interface VideoMergeListener {
        public void onStart();

        public void onDownloadsFinished();

        public void onMerged(String mergedFilePath);
    }

    private static void mergeClips(final VideoMergeListener listener) {
        VideoMerger videoMerger = new VideoMerger();

        // The output goes in the directory of the first downloaded clip:
        // ".../HootVideos/12_dw.mp4" gives ".../HootVideos/<random uuid>.mp4". clipPaths is
        // non-empty here because merging starts only after every download succeeded.
        String tempPath = clipPaths.get(0);

        tempPath = tempPath.substring(0, tempPath.lastIndexOf("/"));
        tempPath = tempPath + "/" + UUID.randomUUID() + ".mp4";
        final String path = String.copyValueOf(tempPath.toCharArray());
        File file = new File(path);
        // A leftover file with the same name is removed before merging.
        if (file.exists() && file.isFile()) {
            file.delete();
        }

        // onMerged receives the precomputed path once the merger invokes this callback.
        videoMerger.merge(clipPaths.toArray(new String[0]), tempPath, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                listener.onMerged(path);
                return false;
            }
        });
    }

    public static void fetchAndMerge(final ThumbnailItem thumbnailItem, final VideoMergeListener listener, final Context context) {
        new IxnoRixClient(TAG) {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onDataLoaded(Object response_) {
                ThumbnailResponse response = (ThumbnailResponse) response_;
                List<ThumbnailItem> clips = null;
                // With related clips, the original is added to them; with none, with a null
                // response, or on error, only the original is downloaded. Either way
                // startDownloads sorts by eid, so where the original sits in this list does not
                // matter.
                if (response != null && response.getThumbnailContainer() != null && !response.getThumbnailContainer().isEmpty()) {
                    clips = response.getThumbnailContainer();
                    List<ThumbnailItem> allclips = new ArrayList<>();
                    allclips.addAll(clips);
                    allclips.add(0, thumbnailItem);
                    startDownloads(allclips, listener, context);
                } else {
                    clips = new ArrayList<>();
                    clips.add(thumbnailItem);
                    startDownloads(clips, listener, context);
                }

            }

            @Override
            public void onError() {
                List<ThumbnailItem> clips = new ArrayList<>();
                clips.add(thumbnailItem);
                startDownloads(clips, listener, context);
            }
        }.loadUserThreadContent(0, thumbnailItem.getEid().toString());
    }

    /**
     * Downloads the clip at index, then recurses with index + 1; after the last clip it reports
     * onDownloadsFinished and merges. The remote address is cdn_url, a slash, and the text between
     * the first and second "=" of the content type, so "video=clip.mp4" gives
     * "<cdn_url>/clip.mp4". The local path is recorded before the download runs.
     */
    private static void downloadClipAt(int index, final VideoMergeListener listener, Context context) {
        ThumbnailItem clip = clips.get(index);
        String cdnUri = context.getResources().getString(R.string.cdn_url) + "/";
        final String remote_url = cdnUri + clip.getConType().split("=")[1];
        final File destFile = WelderexHelper.createVideoFile(context, "HootVideos", clip.getEid().toString() + "_dw.mp4");
        clipPaths.add(destFile.getAbsolutePath());
        AppDatabase database = AppDatabase.getInstance(context);
        FileDownloader downloader = new FileDownloader(database) {
            @Override
            public void onProgress(int progress) {

            }

            @Override
            public void onTotalLength(int response) {

            }
        };
        boolean success = downloader.download(remote_url, destFile);
        // A failed download ends the chain: no further clips are fetched, and neither
        // onDownloadsFinished nor onMerged is called.
        if (success) {
            index++;
            if (index == clips.size()) {
                listener.onDownloadsFinished();
                mergeClips(listener);
            } else {
                downloadClipAt(index, listener, context);
            }
        }
    }

    private static void startDownloads(List<ThumbnailItem> clips_, final VideoMergeListener listener, final Context context) {
        listener.onStart();
        final List<ThumbnailItem> sorted = new ArrayList<>();
        sorted.addAll(clips_);
        // Sorts in ascending order of eid.
        Collections.sort(sorted, new Comparator<ThumbnailItem>() {
            @Override
            public int compare(ThumbnailItem first, ThumbnailItem second) {
                return first.getEid() - second.getEid();
            }
        });
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The static state is reset inside the task, so each run starts with an empty path
                // list and the freshly sorted clips.
                clipPaths = new ArrayList<>();
                clips = sorted;
                currentIndex = 0;
                downloadClipAt(currentIndex, listener, context);
                return null;
            }
        };
        task.execute();
    }
}
