package com.welderex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.welderex.PosterActivity;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.VidProcessDTO;
import com.welderex.utils.upload.UploadListener;

/**
 * Turns what a capture screen made (a video or an image) into a post:
 * <ul>
 * <li>the bundle the poster screen (PosterActivity, extra "infoData") reads,</li>
 * <li>for a video, a VidProcessDTO that the video processor service works on, with a pending
 * PostContent under the same key that the service completes and hands to the upload,</li>
 * <li>for an image, a PostContent that goes straight to the image upload.</li>
 * </ul>
 * The name given to the constructor is the post's unique key. {@link VideoProcessor} is the
 * other name of this class.
 */
public class PostingHelper {

    private static final String TAG = "PostingHelper";

    private final String uniqueId;
    private final Context context;

    public PostingHelper(String uniqueId, Context context) {
        this.uniqueId = uniqueId;
        this.context = context != null ? context.getApplicationContext() : Application.getInstance();
    }

    // ------------------------------------------------------------------------------ bundles

    /**
     * The poster screen's bundle: reply mode, selection mode, final video path, public flag,
     * front camera, reply parent id, content type and the applied template (with its id,
     * details id and hashtags).
     */
    public Bundle createBundle(boolean isReplyMode, int selectionMode, String videoFinalPath, boolean isPublic,
                               boolean isCameraFront, int parentId, String contentType, EventsDataDTO eventDetails) {
        Bundle bundle = new Bundle();
        bundle.putString("UNIQUEID", uniqueId);
        bundle.putBoolean("IS_REPLYMODE", isReplyMode);
        bundle.putInt("SELECTIONMODE", selectionMode);
        bundle.putString("videoFinalPath", videoFinalPath);
        bundle.putBoolean("ISPUBLIC", isPublic);
        bundle.putBoolean("cameraFront", isCameraFront);
        bundle.putInt("REPLY_PARENTID", parentId);
        bundle.putString("cType", contentType != null ? contentType : "video");
        if (eventDetails != null) {
            bundle.putSerializable("eventDetailsDTO", eventDetails);
            bundle.putString("eventId", String.valueOf(eventDetails.getEventId()));
            bundle.putString("eventDetailsId", String.valueOf(eventDetails.getEventDataId()));
            bundle.putString("eventHashTags", eventDetails.getEventTags());
        }
        return bundle;
    }

    public Bundle createPostBundle(boolean isReplyMode, int selectionMode, String videoFinalPath, boolean isPublic,
                                   boolean isCameraFront, int parentId, String contentType, EventsDataDTO eventDetails) {
        return createBundle(isReplyMode, selectionMode, videoFinalPath, isPublic, isCameraFront, parentId, contentType, eventDetails);
    }

    public Bundle buildEventBundle(boolean isReplyMode, int selectionMode, String videoFinalPath, boolean isPublic,
                                   boolean isCameraFront, int parentId, String contentType, EventsDataDTO eventDetails) {
        return createBundle(isReplyMode, selectionMode, videoFinalPath, isPublic, isCameraFront, parentId, contentType, eventDetails);
    }

    /**
     * Adds the media of the post: reply mode, channels, unique id, screenshot, final video, front
     * camera, the TEMP folder name, the raw video, hashtags (only when given), job template id
     * (a number, only when given) and gallery mode.
     */
    public void fillPostBundle(Bundle bundle, boolean isReplyMode, String channels, String uniqueId,
                               String screenShotPath, String videoFinalPath, boolean isCameraFront, String fileName,
                               String rawVideoPath, String hashtags, String jobTemplateId, boolean isGalleryMode) {
        bundle.putBoolean("IS_REPLYMODE", isReplyMode);
        bundle.putString("CHANNELS", channels);
        bundle.putString("UNIQUEID", uniqueId);
        bundle.putString("videoScreenShotPath", screenShotPath);
        bundle.putString("videoFinalPath", videoFinalPath);
        bundle.putBoolean("cameraFront", isCameraFront);
        bundle.putString("FILENAME", fileName);
        bundle.putString("rawVideoPath", rawVideoPath);
        if (hashtags != null) {
            bundle.putString("eventHashTags", hashtags);
        }
        if (!TextUtils.isEmpty(jobTemplateId)) {
            try {
                bundle.putLong("JOB_TEMPLATE_ID", Long.parseLong(jobTemplateId));
                bundle.putBoolean("IS_JOB_TEMPLATE", true);
            } catch (NumberFormatException e) {
                AppLog.verbose(TAG, "not a job template id: " + jobTemplateId);
            }
        }
        bundle.putBoolean("isGalleryMode", isGalleryMode);
    }

    public void fillVideoExtras(Bundle bundle, boolean isReplyMode, String channels, String uniqueId,
                                String screenShotPath, String videoFinalPath, boolean isCameraFront, String fileName,
                                String rawVideoPath, String hashtags, String jobTemplateId, boolean isGalleryMode) {
        fillPostBundle(bundle, isReplyMode, channels, uniqueId, screenShotPath, videoFinalPath, isCameraFront,
                fileName, rawVideoPath, hashtags, jobTemplateId, isGalleryMode);
    }

    /** Opens the poster screen with the bundle. */
    public void launchPoster(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, PosterActivity.class);
        intent.putExtra("infoData", bundle);
        activity.startActivity(intent);
    }

    public void startPostActivity(Activity activity, Bundle bundle) {
        launchPoster(activity, bundle);
    }

    // ------------------------------------------------------------------------------ video

    /**
     * The processing job of a video post, keyed by this helper's unique id. Arguments in order:
     * duration (s), TEMP folder name, ffmpeg command, base percent, caption, original size, front
     * camera, screenshot, final video, raw video, content type, reply mode, public, selection
     * mode, text, post-on-social value, channels, reply parent id, template id, template
     * details id, post clicked, downloaded, hashtags, attachment URL, title, description and
     * Hindi title, job template flag and id. Without an ffmpeg command the job goes straight to
     * encoding.
     */
    public VidProcessDTO createVidProcessDTO(float duration, String fileName, String[] ffmpegCommand, int basePercent,
                                             String caption, String ogDim, boolean isCameraFront, String screenShotPath,
                                             String videoFinalPath, String rawVideoPath, String contentType,
                                             boolean isReplyMode, boolean isPublic, int selectionMode, String text,
                                             String postOnSocial, String channels, int parentId, String eventId,
                                             String eventDetailId, boolean postClicked, boolean downloaded,
                                             String hashtags, String attachmentUrl, String attachmentUrlTitle,
                                             String attachmentUrlDesc, String attachmentUrlTitleHindi,
                                             boolean isJobTemplate, long jobTemplateId) {
        VidProcessDTO dto = new VidProcessDTO();
        dto.setUniqueContentId(uniqueId);
        dto.setDurationKey(duration);
        dto.setFileName(fileName);
        dto.setFfmpegCommand(ffmpegCommand);
        dto.setOneCycleComplete(ffmpegCommand == null);
        dto.setBasePercent(basePercent);
        dto.setCaption(caption != null ? caption : text);
        dto.setOgDim(ogDim);
        dto.setCameraFront(isCameraFront);
        dto.setVideoScreenShotPath(screenShotPath);
        dto.setVideoFinalPath(videoFinalPath);
        dto.setRawVideoPath(rawVideoPath);
        dto.setReplyMode(isReplyMode);
        dto.setPublic(isPublic);
        dto.setPostOnsocial(!TextUtils.isEmpty(postOnSocial));
        dto.setChannelIds(channels);
        dto.setEventId(eventId);
        dto.setEventDetailId(eventDetailId);
        dto.setPostClicked(postClicked);
        dto.setDownloded(downloaded);
        dto.setHashTags(hashtags);
        dto.setAttachmentUrl(attachmentUrl);
        dto.setAttachmentUrlTitle(attachmentUrlTitle);
        dto.setAttachmentUrlDesc(attachmentUrlDesc);
        dto.setAttachmentUrlTitleHindi(attachmentUrlTitleHindi);
        dto.setJobTemplate(isJobTemplate);
        dto.setJobTemplateId(jobTemplateId);

        ThumbnailItem item = new ThumbnailItem();
        item.setContentType(contentType != null ? contentType : "video");
        item.setPlayerInfo(videoFinalPath);
        item.setParentId(parentId);
        item.setChannelId(channels);
        item.setUserValue(uniqueId);
        item.setEventId(eventId);
        item.setEventDetailId(eventDetailId);
        item.setHashtags(hashtags);
        item.setStatus(selectionMode != 0 ? String.valueOf(selectionMode) : null);
        dto.setThumbDTO(item);
        return dto;
    }

    public VidProcessDTO createVidProcessDto(float duration, String fileName, String[] ffmpegCommand, int basePercent,
                                             String caption, String ogDim, boolean isCameraFront, String screenShotPath,
                                             String videoFinalPath, String rawVideoPath, String contentType,
                                             boolean isReplyMode, boolean isPublic, int selectionMode, String text,
                                             String postOnSocial, String channels, int parentId, String eventId,
                                             String eventDetailId, boolean postClicked, boolean downloaded,
                                             String hashtags, String attachmentUrl, String attachmentUrlTitle,
                                             String attachmentUrlDesc, String attachmentUrlTitleHindi,
                                             boolean isJobTemplate, long jobTemplateId) {
        return createVidProcessDTO(duration, fileName, ffmpegCommand, basePercent, caption, ogDim, isCameraFront,
                screenShotPath, videoFinalPath, rawVideoPath, contentType, isReplyMode, isPublic, selectionMode, text,
                postOnSocial, channels, parentId, eventId, eventDetailId, postClicked, downloaded, hashtags,
                attachmentUrl, attachmentUrlTitle, attachmentUrlDesc, attachmentUrlTitleHindi, isJobTemplate,
                jobTemplateId);
    }

    /**
     * Queues the video job: the job is saved for the processor, the post is saved as pending
     * (not yet ready to upload) under the same key, and the processor service is started. With
     * {@code downloadOnly} the finished video goes to the gallery instead of being posted.
     */
    public PostContent processVideo(VidProcessDTO dto, boolean downloadOnly) {
        if (downloadOnly) {
            dto.setDownloded(true);
        }
        SharedPreferences vidPrefs = AppUtils.getAppContext(context).getSharedPreferences(PostManager.vidManagerKey, Context.MODE_PRIVATE);
        PostManager.saveVidProcess(dto, vidPrefs);

        PostContent content = new PostContent();
        content.setUniqueKey(dto.getUniqueContentId());
        content.setUniqueContentId(dto.getUniqueContentId());
        content.setDescription("video");
        content.setPreview(dto.getThumbDTO());
        content.setSummary(dto.getVideoScreenShotPath());
        content.setThumbnail(dto.getChannelIds());
        content.setTitle(dto.getCaption());
        content.setTags(dto.getHashTags());
        content.setReported(dto.isPublic());
        content.setZipFile(dto.getEventId());
        content.setYoutubeId(dto.getEventDetailId());
        content.setRank(dto.getThumbDTO() != null && dto.getThumbDTO().getParentId() != null ? dto.getThumbDTO().getParentId() : 0);
        content.setAttachmentUrl(dto.getAttachmentUrl());
        content.setAttachmentUrlTitle(dto.getAttachmentUrlTitle());
        content.setAttachmentUrlDesc(dto.getAttachmentUrlDesc());
        content.setAttachmentUrlTitleHindi(dto.getAttachmentUrlTitleHindi());
        content.setJobTemplate(dto.isJobTemplate());
        content.setJobTemplateId(dto.getJobTemplateId());
        content.setEnabled(false);
        content.setPublished(dto.isDownloded());
        SharedPreferences postPrefs = AppUtils.getAppContext(context).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
        PostManager.savePost(content, postPrefs);

        WelderexHelper.startVideoProcessor(dto, context);
        return content;
    }

    public void startUpload(VidProcessDTO dto, boolean downloadOnly) {
        processVideo(dto, downloadOnly);
    }

    /**
     * Posts the creator's video. The values come in the order the creator screen lists them:
     * video size, preview size, has sound, front camera, from gallery, raw video, resources,
     * context, final video, duration (s), downloaded, portrait, template, unique id, base
     * percent, screenshot, TEMP folder, content type, upload now, reply mode, selection mode,
     * caption, post-on-social value, channels, reply parent id, template id, template details
     * id, shown size, hashtags, attachment URL, title, description, Hindi title, job template
     * flag and id. The job is queued (see processVideo) and the pending post, as JSON, goes to
     * the listener; a failure calls onUploadFailed.
     */
    public void runSubmitTask(final Object[] values, final boolean postClicked, final boolean downloadOnly,
                              final Activity activity, final UploadListener listener) {
        new Thread(() -> {
            String result = null;
            try {
                EventsDataDTO template = (EventsDataDTO) values[12];
                String hashtags = (String) values[28];
                if (TextUtils.isEmpty(hashtags) && template != null) {
                    hashtags = template.getEventTags();
                }
                VidProcessDTO dto = createVidProcessDTO(((Number) values[9]).floatValue(), (String) values[16],
                        null, ((Number) values[14]).intValue(), (String) values[21], (String) values[0],
                        (Boolean) values[3], (String) values[15], (String) values[8], (String) values[5],
                        (String) values[17], (Boolean) values[19], true, ((Number) values[20]).intValue(), null,
                        (String) values[22], (String) values[23], ((Number) values[24]).intValue(),
                        (String) values[25], (String) values[26], postClicked || (Boolean) values[18],
                        downloadOnly || (Boolean) values[10], hashtags, (String) values[29], (String) values[30],
                        (String) values[31], (String) values[32], (Boolean) values[33], ((Number) values[34]).longValue());
                PostContent content = processVideo(dto, downloadOnly);
                result = new Gson().toJson(content);
            } catch (RuntimeException e) {
                AppLog.error(TAG, "video post not queued", e);
            }
            final String json = result;
            activity.runOnUiThread(() -> {
                if (listener == null) {
                    return;
                }
                if (json != null) {
                    listener.onUploadSuccess(json);
                } else {
                    listener.onUploadFailed();
                }
            });
        }).start();
    }

    // ------------------------------------------------------------------------------ image

    /** The content item of an image post: its local file is the media path, type "i". */
    public ThumbnailItem createImageItem(String imagePath) {
        ThumbnailItem item = new ThumbnailItem();
        item.setPlayerInfo(imagePath);
        item.setContentType("i");
        item.setUserValue(uniqueId);
        return item;
    }

    /**
     * The record of an image or text post. Arguments in order: content item, local media path,
     * public, unique id, content type ("i", "t"), upload now, reply mode, selection mode, caption,
     * post-on-social value, channels, reply parent id, template id, template details id,
     * hashtags, attachment URL, title, description and Hindi title, job template flag and id.
     */
    public PostContent buildPostRecord(ThumbnailItem item, String mediaPath, boolean isPublic, String uniqueId,
                                       String contentType, boolean uploadNow, boolean isReplyMode, int selectionMode,
                                       String caption, String postOnSocial, String channels, int parentId,
                                       String eventId, String eventDetailsId, String hashtags, String attachmentUrl,
                                       String attachmentUrlTitle, String attachmentUrlDesc,
                                       String attachmentUrlTitleHindi, boolean isJobTemplate, long jobTemplateId) {
        PostContent content = new PostContent();
        String key = !TextUtils.isEmpty(uniqueId) ? uniqueId : WelderexHelper.generateUploadFileName();
        content.setUniqueKey(key);
        content.setUniqueContentId(key);
        content.setPreview(item);
        content.setDescription(contentType);
        content.setSummary(mediaPath);
        content.setReported(isPublic);
        content.setThumbnail(channels);
        content.setRank(parentId);
        content.setTitle(caption);
        content.setTags(hashtags);
        content.setLink(postOnSocial);
        content.setZipFile(eventId);
        content.setYoutubeId(eventDetailsId);
        content.setAttachmentUrl(attachmentUrl);
        content.setAttachmentUrlTitle(attachmentUrlTitle);
        content.setAttachmentUrlDesc(attachmentUrlDesc);
        content.setAttachmentUrlTitleHindi(attachmentUrlTitleHindi);
        content.setJobTemplate(isJobTemplate);
        content.setJobTemplateId(jobTemplateId);
        content.setEnabled(uploadNow);
        if (item != null) {
            item.setParentId(parentId);
            item.setChannelId(channels);
            if (!TextUtils.isEmpty(hashtags)) {
                item.setHashtags(hashtags);
            }
        }
        return content;
    }

    public PostContent createImagePost(ThumbnailItem item, String mediaPath, boolean isPublic, String uniqueId,
                                       String contentType, boolean uploadNow, boolean isReplyMode, int selectionMode,
                                       String caption, String postOnSocial, String channels, int parentId,
                                       String eventId, String eventDetailsId, String hashtags, String attachmentUrl,
                                       String attachmentUrlTitle, String attachmentUrlDesc,
                                       String attachmentUrlTitleHindi, boolean isJobTemplate, long jobTemplateId) {
        return buildPostRecord(item, mediaPath, isPublic, uniqueId, contentType, uploadNow, isReplyMode, selectionMode,
                caption, postOnSocial, channels, parentId, eventId, eventDetailsId, hashtags, attachmentUrl,
                attachmentUrlTitle, attachmentUrlDesc, attachmentUrlTitleHindi, isJobTemplate, jobTemplateId);
    }

    /** Saves the post as pending and hands it to its upload service. */
    public void submitPost(PostContent content) {
        SharedPreferences prefs = AppUtils.getAppContext(context).getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
        PostManager.savePost(content, prefs);
        if ("video".equalsIgnoreCase(content.getDescription())) {
            WelderexHelper.scheduleUpload(content, context);
        } else {
            WelderexHelper.queueUpload(content, context);
        }
    }
}
