/*
 * Holds the state of one video-processing job. That state covers the raw, screenshot, frame and
 * final video paths, an ffmpeg command line, caption, channel, event and attachment details, and
 * progress flags such as download, run, finish, stop and stage. Gson maps most fields to short
 * keys such as "a" or "wsd" through @SerializedName, so the JSON form depends on those keys and
 * not on field or accessor names. Changing a key leaves JSON written under the old key unread for
 * that field. Each accessor only stores or returns its field, with no checks or links between
 * fields.
 */
package com.welderex.model;

import com.welderex.utils.AppUtils;

import com.welderex.feed2.ThumbnailItem;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VidProcessDTO implements Serializable {

    /**
     * Initialised from the static AppUtils.timeoutSeconds when an instance is constructed, so
     * later changes to that static do not reach existing objects.
     */
    @SerializedName("a")
    private int basePercent = AppUtils.timeoutSeconds;

    /**
     * The spelling here is shared by isDownloded and setDownloded; JSON stores the flag under "b".
     */
    @SerializedName("b")
    private boolean isDownloded = false;

    @SerializedName("c")
    private boolean isPostClicked = false;

    /**
     * The array is stored and returned by reference, so edits made through getFfmpegCommand change
     * this job's command too.
     */
    @SerializedName("d")
    private String[] ffmpegCommand = null;

    /**
     * Gson writes this as a nested object under "e".
     */
    @SerializedName("e")
    private ThumbnailItem thumbDTO=null;

    @SerializedName("f")
    private boolean isReplyMode=false;


    /**
     * Channel ids are kept as one String under "g"; this class neither splits nor checks them.
     */
    @SerializedName("g")
    private String channelIds=null;

    @SerializedName("h")
    private String caption=null;

    @SerializedName("i")
    private String ogDim=null;

    /**
     * Each path field here is a plain String that starts null, with no check that the file exists.
     */
    @SerializedName("j")
    private String rawVideoPath=null;

    @SerializedName("k")
    private String videoScreenShotPath=null;

    @SerializedName("l")
    private String videoFinalPath=null;

    @SerializedName("m")
    private String fileName=null;

    @SerializedName("n")
    private boolean cameraFront = false;

    @SerializedName("o")
    private float durationKey = 0;

    @SerializedName("p")
    private String uniqueContentId = null;

    @SerializedName("q")
    private boolean isCorrupted=false;

    @SerializedName("r")
    private boolean isPostOnsocial=false;

    @SerializedName("s")
    private boolean isOneCycleComplete = false;

    /**
     * Kept apart from videoFinalPath, so setting one leaves the other unchanged.
     */
    @SerializedName("t")
    private String oldFinalPath = null;

    @SerializedName("u")
    private String frameVidPath=null;

    /**
     * Starts at -1 until setStage is called, and setStage accepts any int.
     */
    @SerializedName("v")
    private int stage=-1;

    @SerializedName("w")
    private boolean isPublic=false;

    /**
     * Keys are mixed: this flag uses "wsd", while its running counterpart uses its own field name
     * as its key.
     */
    @SerializedName("wsd")
    private boolean isFFmpegFinished = false;

    /**
     * This key equals the field name, so renaming the field alone still leaves the JSON unchanged.
     */
    @SerializedName("isFFmpegRunning")
    private boolean isFFmpegRunning = false;

    @SerializedName("zd")
    private boolean isToStop=false;

    @SerializedName("zi")
    private String eventId=null;

    @SerializedName("yi")
    private String eventDetailId=null;

    /**
     * Reached through getHashTags and setHashTags and written under "tags", so the field name
     * appears in neither the JSON nor the accessor names.
     */
    @SerializedName("tags")
    private String eventTags=null;

    @SerializedName("attachmentUrl")
    private String attachmentUrl = null;

    @SerializedName("attachmentUrlTitle")
    private String attachmentUrlTitle = null;

    /**
     * The title variants and the description are separate fields, each null until set, with keys
     * matching their field names.
     */
    @SerializedName("attachmentUrlTitleHindi")
    private String attachmentUrlTitleHindi = null;

    @SerializedName("attachmentUrlDesc")
    private String attachmentUrlDesc = null;

    @SerializedName("isJobTemplate")
    private boolean isJobTemplate = false;

    /**
     * Starts at 0 and is set independently of isJobTemplate.
     */
    @SerializedName("jobTemplateId")
    private long jobTemplateId = 0;

    /**
     * Gson uses this no-arg constructor when reading JSON, so the initial values above stay in
     * place for any key missing from the input.
     */
    public VidProcessDTO() {

    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public String getAttachmentUrlDesc() {
        return attachmentUrlDesc;
    }

    public String getAttachmentUrlTitle() {
        return attachmentUrlTitle;
    }

    public String getAttachmentUrlTitleHindi() {
        return attachmentUrlTitleHindi;
    }

    public int getBasePercent() {
        return basePercent;
    }

    public String getCaption() {
        return caption;
    }

    public String getChannelIds() {
        return channelIds;
    }

    public float getDurationKey() {
        return durationKey;
    }

    public String getEventDetailId() {
        return eventDetailId;
    }

    public String getEventId() {
        return eventId;
    }

    public String[] getFfmpegCommand() {
        return ffmpegCommand;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFrameVidPath() {
        return frameVidPath;
    }

    /**
     * Returns eventTags, whose name differs from this accessor's.
     */
    public String getHashTags() {
        return eventTags;
    }

    public long getJobTemplateId(){
        return jobTemplateId;
    }

    public String getOgDim() {
        return ogDim;
    }

    public String getOldFinalPath() {
        return oldFinalPath;
    }

    public String getRawVideoPath() {
        return rawVideoPath;
    }

    public int getStage() {
        return stage;
    }

    public ThumbnailItem getThumbDTO() {
        return thumbDTO;
    }

    public String getUniqueContentId() {
        return uniqueContentId;
    }

    public String getVideoFinalPath() {
        return videoFinalPath;
    }

    public String getVideoScreenShotPath() {
        return videoScreenShotPath;
    }

    public boolean isCameraFront() {
        return cameraFront;
    }

    public boolean isCorrupted() {
        return isCorrupted;
    }

    public boolean isDownloded() {
        return isDownloded;
    }

    public boolean isFFmpegFinished() {
        return isFFmpegFinished;
    }

    public boolean isFFmpegRunning() {
        return isFFmpegRunning;
    }

    public boolean isJobTemplate(){
        return isJobTemplate;
    }

    public boolean isOneCycleComplete() {
        return isOneCycleComplete;
    }

    public boolean isPostClicked() {
        return isPostClicked;
    }

    public boolean isPostOnsocial() {
        return isPostOnsocial;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public boolean isReplyMode() {
        return isReplyMode;
    }

    public boolean isToStop() {
        return isToStop;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public void setAttachmentUrlDesc(String attachmentUrlDesc) {
        this.attachmentUrlDesc = attachmentUrlDesc;
    }

    public void setAttachmentUrlTitle(String attachmentUrlTitle) {
        this.attachmentUrlTitle = attachmentUrlTitle;
    }

    public void setAttachmentUrlTitleHindi(String attachmentUrlTitleHindi) {
        this.attachmentUrlTitleHindi = attachmentUrlTitleHindi;
    }

    public void setBasePercent(int basePercent) {
        this.basePercent = basePercent;
    }

    public void setCameraFront(boolean cameraFront) {
        this.cameraFront = cameraFront;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setChannelIds(String channelIds) {
        this.channelIds = channelIds;
    }

    /**
     * Setter names drop the "is" prefix the fields carry; Gson reads and writes the fields
     * directly, so this naming does not affect the JSON.
     */
    public void setCorrupted(boolean corrupted) {
        isCorrupted = corrupted;
    }

    public void setDownloded(boolean downloded) {
        isDownloded = downloded;
    }

    public void setDurationKey(float durationKey) {
        this.durationKey = durationKey;
    }

    public void setEventDetailId(String eventDetailId) {
        this.eventDetailId = eventDetailId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setFFmpegFinished(boolean FFmpegFinished) {
        isFFmpegFinished = FFmpegFinished;
    }

    public void setFFmpegRunning(boolean FFmpegRunning) {
        isFFmpegRunning = FFmpegRunning;
    }

    /**
     * Stores the caller's array itself, not a copy.
     */
    public void setFfmpegCommand(String[] ffmpegCommand) {
        this.ffmpegCommand = ffmpegCommand;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFrameVidPath(String frameVidPath) {
        this.frameVidPath = frameVidPath;
    }

    public void setHashTags(String tags){
        this.eventTags = tags;
    }

    public void setJobTemplate(boolean jobTemplate) {
        isJobTemplate = jobTemplate;
    }

    public void setJobTemplateId(long jobTemplateId) {
        this.jobTemplateId = jobTemplateId;
    }

    public void setOgDim(String ogDim) {
        this.ogDim = ogDim;
    }

    public void setOldFinalPath(String oldFinalPath) {
        this.oldFinalPath = oldFinalPath;
    }

    public void setOneCycleComplete(boolean oneCycleComplete) {
        isOneCycleComplete = oneCycleComplete;
    }

    public void setPostClicked(boolean postClicked) {
        isPostClicked = postClicked;
    }

    public void setPostOnsocial(boolean postOnsocial) {
        isPostOnsocial = postOnsocial;
    }

    public void setPublic(boolean aPublic) {
        isPublic = aPublic;
    }

    public void setRawVideoPath(String rawVideoPath) {
        this.rawVideoPath = rawVideoPath;
    }

    public void setReplyMode(boolean replyMode) {
        isReplyMode = replyMode;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setThumbDTO(ThumbnailItem thumbDTO) {
        this.thumbDTO = thumbDTO;
    }

    public void setToStop(boolean toStop) {
        isToStop = toStop;
    }

    public void setUniqueContentId(String uniqueContentId) {
        this.uniqueContentId = uniqueContentId;
    }

    public void setVideoFinalPath(String videoFinalPath) {
        this.videoFinalPath = videoFinalPath;
    }

    public void setVideoScreenShotPath(String videoScreenShotPath) {
        this.videoScreenShotPath = videoScreenShotPath;
    }
}
