/*
 * Runs as a background Job that stamps a watermark on a recorded video. onRunJob hands the job
 * extras to convertVideo, which reads the video's duration and size and may trim a 10-second
 * preview. It then stretches the size until both sides are even, scales the watermark bitmap to
 * match and starts an Exporter. The Exporter's listener sets jobResult and reports progress,
 * completion or failure as local VIDEODOWNLOADINTENT broadcasts. AppUtils.scaleFactor is replaced
 * during conversion and restored from savedScale on completion, error or cancel.
 */
package com.welderex.upload;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.evernote.android.job.Job;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.welderex.creator.EntranceAnimation;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.videotrimmer.utils.VideoTrimmer;
import com.live.hootout.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.video.ConvertMode;
import app.video.element.BitmapElement;
import app.video.element.ElementList;
import app.video.element.RenderElement;
import app.video.encode.Exporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VideoConversionJob extends Job {

    private LocalBroadcastManager broadcastManager = null;
    private Exporter transcoder = null;
    /**
     * Only the Exporter listener sets this: SUCCESS in onComplete, FAILURE in onError. It stays
     * null until then.
     */
    private Result jobResult = null;
    /**
     * The global AppUtils.scaleFactor is overwritten during conversion and this copy is written
     * back afterwards.
     */
    float savedScale;

    /**
     * onRunJob copies the value again when the job runs, so the value restored is the one current
     * at run time rather than at construction.
     */
    public VideoConversionJob() {
        this.savedScale = AppUtils.scaleFactor;
    }

    private void broadcastVideoStatus(final String uniqueId, final float progress, final String status, final String rawVidPath, final String finalVidPath) {
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(getContext());
        }

        Intent finishedIntent = new Intent("VIDEODOWNLOADINTENT");
        finishedIntent.putExtra("action", status);

        finishedIntent.putExtra("UNIQUEID", uniqueId);
        // The "videoFinalPath" extra carries the unique id; the actual output path travels under
        // "FINAL_VID_PATH".
        finishedIntent.putExtra("videoFinalPath", uniqueId);
        finishedIntent.putExtra("ffmpegPercentCounts", progress);

        finishedIntent.putExtra("RAW_VID_PATH", rawVidPath);
        finishedIntent.putExtra("FINAL_VID_PATH", finalVidPath);


        finishedIntent.putExtra("isNotification", true);

        broadcastManager.sendBroadcast(finishedIntent);

    }

    private void convertVideo(Params params) throws IOException {
        PersistableBundleCompat arguments = params.getExtras();

        String videoFilepath = arguments.getString("RAW_VID_PATH", null);
        String overlayWaterMarkPath = arguments.getString("WATERMARK_IMAGE", null);
        boolean isPreviewAvailable = arguments.getBoolean("ISPREVIEW_SAHRED", false);

        String videoFinalPath = arguments.getString("FINAL_VID_PATH", null);

        String uniqueId = arguments.getString("UNIQUEID", null);


        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        float duration = 0;
        long previewSubset = -1;
        try {
            mediaMetadataRetriever.setDataSource(videoFilepath);
            // Metadata gives milliseconds, so 12500 becomes 12.5 seconds. A missing or non-numeric
            // value throws here and leaves duration at 0.
            float videoDuration = Float.parseFloat(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;

            // duration is the time the watermark appears: 3 seconds before the end for clips over
            // 3.5 seconds (e.g. 12.5 becomes 9.5), and from the start otherwise.
            duration = videoDuration > 3.5f ? (videoDuration - 3) : 0;

            // A preview of a clip of 14 seconds or more keeps only the first 10 seconds, and the
            // watermark then appears at 5 seconds.
            if (isPreviewAvailable && videoDuration >= 14) {
                previewSubset = 10;
                duration = previewSubset - 5;
            }
        } catch (Exception ex) {
            // duration unknown, keep the defaults
        }

        /*
        Trim video for create preview
         */

        if (isPreviewAvailable && previewSubset > 0) {
            long startMs = 0;
            long endMs = previewSubset * 1000; //Converting duration into milli seconds
            // For "/v/a.mp4" the trimmer is given "/v/a_trmout", and the file is then read as
            // "/v/a_trmout.mp4". Every ".mp4" in the path is replaced.
            String tempOutputParts = videoFilepath.replace(".mp4", "_trmout");
            try {

                VideoTrimmer.trimVideo(new File(videoFilepath),
                        tempOutputParts,
                        startMs,
                        endMs, null, getContext());

                // Skipped when trimVideo throws, so the full clip is converted while duration
                // stays at the 5 seconds set for the preview.
                videoFilepath = tempOutputParts + ".mp4";

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(videoFilepath);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The video is taken to be track 0, or else track 1. That track's format serves only as a
        // fallback source for the dimensions below.
        MediaFormat mediaFormat = mediaExtractor.getTrackFormat(0);
        int vidTrack = 0;
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

        if (mime.startsWith("video/")) {
            vidTrack = 0;
        } else {
            vidTrack = 1;
        }

        mediaFormat = mediaExtractor.getTrackFormat(vidTrack);


        int videoInputWidth = -1;

        try {
            // Retriever metadata comes first. If it is missing or not a number, the track format's
            // width is used, and -1 if that also fails.
            videoInputWidth = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        } catch (Exception ex) {
            try {
                videoInputWidth = mediaFormat.containsKey(MediaFormat.KEY_WIDTH) ? mediaFormat.getInteger(MediaFormat.KEY_WIDTH) : -1;
            } catch (Exception i) {
            }
        }


        int videoInputHeight = -1;
        try {
            videoInputHeight = Integer.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception ex) {
            try {
                videoInputHeight = mediaFormat.containsKey(MediaFormat.KEY_HEIGHT) ? mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) : -1;
            } catch (Exception i) {
            }
        }

        mediaMetadataRetriever.release();
        mediaExtractor.release();


        if (videoInputWidth <= videoInputHeight) {
            //Switch height and width so the width holds the larger side
            int temp = videoInputWidth;
            videoInputWidth = videoInputHeight;
            videoInputHeight = temp;

        }


        AppUtils.scaleFactor = 1; // dimensions are computed at the original size
        int scaledHeight = (int) (videoInputHeight / AppUtils.scaleFactor);
        int scaledWidth = (int) (videoInputWidth / AppUtils.scaleFactor);


        boolean evenFieldsCheck = true;

        if ((scaledHeight % 2 != 0) || (scaledWidth % 2 != 0)) {
            evenFieldsCheck = false;
        }


        float strechHeightFactor = 0;
        float strechWidthFactor = 0;

        int finalHeight = scaledHeight;
        int finalWidth = scaledWidth;
        // Stretch both sides in proportion until both are even
        while (!evenFieldsCheck) {
            strechHeightFactor = strechHeightFactor + 1;
            // Width grows in proportion to the height stretch. For example, height 25 and width
            // 100 at step 1 give height 26 and a width stretch of 4.0, so the loop ends at 104 by
            // 26.
            strechWidthFactor = (strechHeightFactor / scaledHeight) * scaledWidth;

            finalHeight = scaledHeight + (int) strechHeightFactor;
            boolean isEvenHeight = finalHeight % 2 == 0;
            // Once the stretch passes 750 without a fitting result, that pass takes the fallback
            // branch below and ends the loop.
            boolean preventLargeScaling = strechHeightFactor > 750;

            if (isEvenHeight && !preventLargeScaling) {
                String[] factorParts = ("" + strechWidthFactor).split("\\.");
                // Keeps one digit after the point by truncating, so 17.796 is read as 17.7, and a
                // stretch is accepted only when that digit is 0.
                factorParts[1] = factorParts[1].substring(0, factorParts[1].length() >= 1 ? 1 : factorParts[1].length());

                factorParts[0] = factorParts[0] + "." + factorParts[1];

                boolean isSafePercent = Float.parseFloat(factorParts[0]) % 1 == 0;

                if (!isSafePercent) {
                    evenFieldsCheck = false;
                } else {
                    finalWidth = scaledWidth + (int) Float.parseFloat(factorParts[0]);
                    boolean isEvenWidth = finalWidth % 2 == 0;
                    evenFieldsCheck = (isEvenHeight && isEvenWidth);

                }
            } else if (preventLargeScaling) {
                // No proportional stretch within 750 steps: each odd side grows by one instead
                finalHeight = scaledHeight + scaledHeight % 2;
                finalWidth = scaledWidth + scaledWidth % 2;
                evenFieldsCheck = true;
            } else {
                evenFieldsCheck = false;
            }
            AppLog.printLog("SCALEDDIMENTIONS", "width = " + finalHeight + " height = " + finalWidth);

        }

        // Scale relative to 540 on the smaller side: a final height of 1080 gives 2, doubling the
        // watermark's pixel size.
        AppUtils.scaleFactor = (float) finalHeight / 540;

        Bitmap sharedImageBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.transparency);


        ArrayList<RenderElement> elements = new ArrayList<>();
        final BitmapElement overlayLogoElement;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false decodes the watermark at the file's own pixel size, unaffected by screen
        // density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeFile(overlayWaterMarkPath, options);

        // For example, a 200 by 80 watermark at factor 2 becomes 400 by 160.
        int width = (int) (bitmap.getWidth() * AppUtils.scaleFactor);
        int height = (int) (bitmap.getHeight() * AppUtils.scaleFactor);
        Bitmap scaledLogo = Bitmap.createScaledBitmap(
                bitmap, width, height, true);


        overlayLogoElement = new BitmapElement(scaledLogo);

        overlayLogoElement.setSize(finalHeight, finalWidth);
        overlayLogoElement.setPlaceholder(sharedImageBitmap);
        // The logo sits 50 pixels in from the end of the first size value and 100 in from the end
        // of the second. With 1080 and a 400-pixel logo, x is 630.
        overlayLogoElement.setX(finalHeight - (width + 50));
        overlayLogoElement.setY(finalWidth - (height + 100));
        overlayLogoElement.setStartTime(duration);
        overlayLogoElement.setAnimation(EntranceAnimation.SLIDE_IN_FROM_RIGHT.name());

        elements.add(overlayLogoElement);


        // videoFilepath is reassigned above, so it is not effectively final and the listener
        // cannot capture it. This copy can, and it holds the trimmed path when trimming succeeded.
        final String rawVidPath = videoFilepath;
        // convert to array
        RenderElement[] elementArray = new RenderElement[elements.size()];
        elements.toArray(elementArray);


        transcoder = new Exporter(videoFilepath, videoFinalPath);

        transcoder.setConvertMode(ConvertMode.PRESERVE_ASPECT_CROP);

        transcoder.setGallery(false);
        transcoder.setLinkShared(false);
        transcoder.setDeleteSource(true);
        // Same order as the watermark's setSize: the even smaller side first, the larger second.
        transcoder.setSize(finalHeight, finalWidth);

        transcoder.setElements(new ElementList(elementArray));

        transcoder.setNoMusic(false);
        transcoder.setAudioEnabled(false);
        transcoder.setHardwareAccel(false);
        transcoder.setOverwrite(false);


        transcoder.setListener(new Exporter.Listener() {


            @Override
            public void onError(Exception exception) {
                // Restores the shared factor overwritten in convertVideo, as onComplete and
                // onCancel also do.
                AppUtils.scaleFactor = savedScale;
                exception.printStackTrace();

                jobResult = Result.FAILURE;
                broadcastVideoStatus(uniqueId, 0, "VIDEOCONVFAILED", rawVidPath, videoFinalPath);

            }


            @Override
            public void onProgress(double v) {

                float progress = (float) (100 * v);
                AppLog.printLog("VIDEOCONVERSION", v + "Progress " + progress);

                broadcastVideoStatus(uniqueId, progress, "VIDEOPROGRESS", rawVidPath, videoFinalPath);

            }

            @Override
            public void onComplete() {
                AppUtils.scaleFactor = savedScale;

                jobResult = Result.SUCCESS;
                broadcastVideoStatus(uniqueId, 100, "VIDEOCOMPLETE", rawVidPath, videoFinalPath);

            }
        });


        transcoder.start();

    }

    @Override
    protected Result onRunJob(Params params) {
        // Refreshes the copy so the listener and onCancel restore the factor as it was when this
        // run began.
        savedScale = AppUtils.scaleFactor;
        try {
            convertVideo(params);
        } catch (IOException e) {
            // Only MediaMetadataRetriever.release() declares it (since API 29).
            e.printStackTrace();
        }
        return jobResult;
    }

    @Override
    protected void onReschedule(int newJobId) {

    }

    @Override
    protected void onCancel() {

        AppUtils.scaleFactor = savedScale;

        // Null when cancel comes before convertVideo built the Exporter; in that case only the
        // factor is restored.
        if (transcoder != null) {
            transcoder.cancel();
        }
    }
}
