/*
 * Schedules the app's jobs through android-job and creates the job instance for each tag when the
 * JobManager asks for one. The periodic helper takes any tag and replaces a pending request with
 * the same tag, while the process and watermark helpers start at once and let several requests
 * coexist. Each helper returns the new job id, which getJob and cancelJob take.
 */
package com.welderex.upload;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.concurrent.TimeUnit;

public class VideoJobFactory implements JobCreator {
    public static int schedulePeriodicJob(String tag) {
        JobRequest.Builder builder = new JobRequest.Builder(tag);
        // Runs about every 15 minutes with a 5-minute flex window, and only on a connected network
        // with battery and storage not low.
        builder.setPeriodic(TimeUnit.MINUTES.toMillis(15L), TimeUnit.MINUTES.toMillis(5L));
        builder.setRequiresBatteryNotLow(true);
        builder.setRequiresStorageNotLow(true);
        builder.setRequiredNetworkType(JobRequest.NetworkType.CONNECTED);
        builder.setUpdateCurrent(true);
        return builder.build().schedule();
    }


    public static int scheduleVideoProcessJob(PersistableBundleCompat parameters) {
        JobRequest.Builder builder = new JobRequest.Builder("VideoProcessJob");
        builder.setExtras(parameters);
        builder.startNow();
        builder.setUpdateCurrent(false);
        return builder.build().schedule();
    }

    public static int scheduleVideoWatermarkJob(PersistableBundleCompat parameters) {
        JobRequest.Builder builder = new JobRequest.Builder("VideoWatermarkJob");
        builder.setExtras(parameters);
        builder.startNow();
        builder.setUpdateCurrent(false);
        return builder.build().schedule();
    }

    public static synchronized Job getJob(int jobId) {
        return JobManager.instance().getJob(jobId);
    }

    public static void cancelJob(int jobId) {
        JobManager.instance().cancel(jobId);
    }

    @Override
    public Job create(String tag) {
        // A VideoWatermarkJob tag produces a VideoConversionJob and PostUploader is built with a
        // null argument; an unrecognised tag yields null.
        if (tag.equals("InvokerServiceJob"))
            return new InvokerServiceJob();
        else if (tag.equals("DownloadServiceJob"))
            return new DownloadServiceJob();
        else if (tag.equals("VideoProcessJob"))
            return new VideoProcessJob();
        else if (tag.equals("VideoWatermarkJob"))
            return new VideoConversionJob();
        else if (tag.equals(PostUploader.TAG))
            return new PostUploader(null);
        return null;
    }
}
