/*
 * Holds one post as a plain record that Gson writes to and reads from JSON under short keys, and
 * that is also Java Serializable. Besides the post's own getters and setters, a second set of
 * accessors reads and writes the same fields under the names a video upload uses, so one field can
 * carry two meanings at once. PostList wraps a list of these objects, and PostManager stores that
 * list as one JSON string in SharedPreferences, parsing it again on each lookup and writing the
 * whole list back on each save.
 */
package com.welderex.utils;

import com.google.gson.annotations.SerializedName;

import com.welderex.feed2.ThumbnailItem;

import java.io.Serializable;

public class PostContent implements Serializable {
    /**
     * The only field that is neither a String nor a primitive; it is written as a nested object
     * under key a, and getVideoPath reads its file path.
     */
    @SerializedName("a")
    private ThumbnailItem preview = null;
    @SerializedName("c")
    private String title = null;
    @SerializedName("d")
    private String description = null;
    @SerializedName("e")
    private String summary = null;
    @SerializedName("f")
    private String link = null;
    @SerializedName("h")
    private String thumbnail = null;
    @SerializedName("i")
    private String postId = null;
    /**
     * Starts at 0, so getParentId returns 0 for a post whose rank was never set.
     */
    @SerializedName("j")
    private int rank = 0;
    @SerializedName("l")
    private boolean enabled = false;
    @SerializedName("m")
    private boolean cached = false;
    @SerializedName("n")
    private boolean uploading = false;
    @SerializedName("o")
    private boolean published = false;
    /**
     * Written only through setAuthor, which filters its input, or through setVideoId, which does
     * not.
     */
    @SerializedName("p")
    private String author = null;
    @SerializedName("q")
    private boolean hidden = false;
    @SerializedName("r")
    private boolean pinned = false;
    @SerializedName("s")
    private int viewCount = 0;
    @SerializedName("t")
    private int retryCount = 0;
    @SerializedName("u")
    private int likeCount = 0;
    @SerializedName("v")
    private int commentCount = 0;
    @SerializedName("uv")
    private int uniqueViewCount = 0;
    @SerializedName("cp")
    private int pageCount = 0;
    @SerializedName("w")
    private boolean saved = false;
    @SerializedName("x")
    private boolean liked = false;

    @SerializedName("y")
    private boolean shared = false;
    @SerializedName("z")
    private boolean reported = false;
    @SerializedName("zd")
    private boolean deleted = false;
    @SerializedName("zi")
    private String zipFile = null;
    /**
     * Has no initializer, but Java still starts it as null until setUniqueContentId runs or a
     * stored b key fills it.
     */
    @SerializedName("b")
    private String uniqueContentId;
    @SerializedName("yi")
    private String youtubeId=null;
    @SerializedName("tags")
    private String tags=null;
    @SerializedName("attachmentUrl")
    private String attachmentUrl = null;
    @SerializedName("attachmentUrlTitle")
    private String attachmentUrlTitle = null;
    @SerializedName("attachmentUrlTitleHindi")
    private String attachmentUrlTitleHindi = null;
    @SerializedName("attachmentUrlDesc")
    private String attachmentUrlDesc = null;
    @SerializedName("pc")
    private boolean premium = false;
    @SerializedName("isJobTemplate")
    private boolean jobTemplate = false;
    /**
     * A long, unlike the int counters, so ids above 2147483647 still fit.
     */
    @SerializedName("jobTemplateId")
    private long jobTemplateId = 0;
    @SerializedName("sFs")
    private boolean scheduled = false;
    /**
     * Upload state that has no field of its own above. The keys are new, so older saved posts
     * read them as 0 / false.
     */
    @SerializedName("cv")
    private boolean converted = false;
    @SerializedName("csz")
    private int chunkSize = 0;
    /**
     * An int, so no value above 2147483647 can be stored here or in chunkSize.
     */
    @SerializedName("fsz")
    private int fileSize = 0;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isPublished() {
        return published;
    }

    public boolean isJobTemplate() {
        return jobTemplate;
    }

    public boolean isReported() {
        return reported;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isSaved() {
        return saved;
    }

    public boolean isLiked() {
        return liked;
    }

    public boolean isScheduled() {
        return scheduled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isPremium() {
        return premium;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public void setOpacity(float itemOpacity) {
    }
    public void setRank(int rank) {
        this.rank=rank;
    }

    public void setJobTemplateId(long jobTemplateId) {
        this.jobTemplateId = jobTemplateId;
    }

    public void setPreview(ThumbnailItem preview) {
        this.preview = preview;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setAttachmentUrl(String attachmentUrl) {
        this.attachmentUrl = attachmentUrl;
    }

    public String
    getAttachmentUrlDesc() {
        return attachmentUrlDesc;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setAttachmentUrlDesc(String attachmentUrlDesc) {
        this.attachmentUrlDesc = attachmentUrlDesc;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public String getAttachmentUrlTitle() {
        return attachmentUrlTitle;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setAttachmentUrlTitle(String attachmentUrlTitle) {
        this.attachmentUrlTitle = attachmentUrlTitle;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAttachmentUrlTitleHindi() {
        return attachmentUrlTitleHindi;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setAttachmentUrlTitleHindi(String attachmentUrlTitleHindi) {
        this.attachmentUrlTitleHindi = attachmentUrlTitleHindi;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public String getTitle() {
        return title;
    }

    public void setUniqueViewCount(int uniqueViewCount) {
        this.uniqueViewCount = uniqueViewCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setJobTemplate(boolean jobTemplate) {
        this.jobTemplate = jobTemplate;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setReported(boolean reported) {
        this.reported = reported;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public String getZipFile() {
        return zipFile;
    }

    public void setZipFile(String zipFile) {
        this.zipFile = zipFile;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public long getJobTemplateId() {
        return jobTemplateId;
    }

    public void setUniqueContentId(String uniqueContentId) {
        this.uniqueContentId = uniqueContentId;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public String getUniqueContentId() {
        return uniqueContentId;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public int getRank() {
        return rank;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Ignores null and the literal text "null" in any letter case, leaving the earlier value in
     * place: after setAuthor("abc") and then setAuthor("NULL"), getAuthor still returns "abc".
     * Because the video id shares this field, the same filter applies to a video id passed through
     * this setter.
     */
    public void setAuthor(String author) {
        if(author!=null&&!author.equalsIgnoreCase("null"))
        this.author = author;
    }

    public String getLink() {
        return link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ThumbnailItem getPreview() {
        return preview;
    }

    public String getPostId() {
        return postId;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getUniqueViewCount() {
        return uniqueViewCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public String getAuthor() {
        return author;
    }

    public String getDescription() {
        return description;
    }

    public boolean isCached() {
        return cached;
    }

    public boolean isUploading() {
        return uploading;
    }

    // ------------------------------------------------------------------------------------------
    // The names the video upload uses for the fields above (the image upload and UploadService2
    // use the field names themselves): the unique key is postId, the content item (post) is
    // preview, the content type is description ("video", "i", "t"), the screenshot path is
    // summary, channels are thumbnail, the parent id is rank, public is reported, the video id
    // is author, the event id is zipFile, the event details id is youtubeId, the switch value is
    // link; upload state: final path set = enabled, download request = published, video uploaded
    // (upload finished) = hidden, saved to gallery = published, in progress = uploading, progress
    // = pageCount, cancelled = deleted, chunk upload started = pinned, chunk count = retryCount,
    // chunk index = uniqueViewCount, post attempted / failed / succeeded = saved / shared / liked.
    // ------------------------------------------------------------------------------------------

    public String getUniqueKey() {
        // Reads the same field as getPostId, and setUniqueKey writes it, so PostManager's match on
        // postId is also a match on the unique key.
        return postId;
    }

    public void setUniqueKey(String uniqueKey) {
        this.postId = uniqueKey;
    }

    /**
     * getContentItem and getPost both return preview, so a value set through setPreview shows up
     * under both names.
     */
    public ThumbnailItem getContentItem() {
        return preview;
    }

    public ThumbnailItem getPost() {
        return preview;
    }

    public String getContentType() {
        return description;
    }

    /**
     * getScreenShotPath and getScreenshotPath are two spellings of one getter; both return
     * whatever setSummary last wrote.
     */
    public String getScreenShotPath() {
        return summary;
    }

    public String getScreenshotPath() {
        return summary;
    }

    /** The local video file: the file path of the content item. */
    public String getVideoPath() {
        // Returns null instead of calling through when no preview is set.
        return preview != null ? preview.getFilePath() : null;
    }

    public String getChannels() {
        return thumbnail;
    }

    /**
     * There is no setParentId; setRank writes the value this returns.
     */
    public int getParentId() {
        return rank;
    }

    /**
     * Only setReported changes this value, so the default false means not public.
     */
    public boolean isPublic() {
        return reported;
    }

    public String getVideoId() {
        return author;
    }

    /** Unlike setAuthor, this also takes null, which clears the video id. */
    public void setVideoId(String videoId) {
        // The text "null" is also stored as it is here, although setAuthor would drop it.
        this.author = videoId;
    }

    /**
     * No setter exists under this name; setZipFile writes the value.
     */
    public String getEventId() {
        return zipFile;
    }

    /**
     * No setter exists under this name; setYoutubeId writes the value.
     */
    public String getEventDetailsId() {
        return youtubeId;
    }

    /**
     * No setter exists under this name; setLink writes the value.
     */
    public String getSwitchValue() {
        return link;
    }

    /**
     * setEnabled controls this flag, so the final-path flag and isEnabled are one value.
     */
    public boolean isFinalPathSet() {
        return enabled;
    }

    /**
     * Shares published with setSavedToGallery and setPublished, so marking a post as saved to the
     * gallery makes this return true as well.
     */
    public boolean isDownloadRequest() {
        return published;
    }

    /**
     * setUploadFinished writes the field this reads, and isHidden returns the same value.
     */
    public boolean isVideoUploaded() {
        return hidden;
    }

    /** The post went through (post succeeded). */
    public boolean isUploaded() {
        // Set through setPostSucceeded; isLiked returns the same value.
        return liked;
    }

    public void setUploadFinished(boolean uploadFinished) {
        this.hidden = uploadFinished;
    }

    public void setSavedToGallery(boolean savedToGallery) {
        this.published = savedToGallery;
    }

    /**
     * Writes uploading, which isUploading returns; no isInProgress getter exists.
     */
    public void setInProgress(boolean inProgress) {
        this.uploading = inProgress;
    }

    /**
     * Writes pageCount, so getPageCount returns the last progress value, and setPageCount
     * overwrites it.
     */
    public void setProgress(int progress) {
        this.pageCount = progress;
    }

    public boolean isCancelled() {
        return deleted;
    }

    /**
     * isPinned and setPinned read and write the same flag.
     */
    public boolean isChunkUploadStarted() {
        return pinned;
    }

    public void setChunkUploadStarted(boolean chunkUploadStarted) {
        this.pinned = chunkUploadStarted;
    }

    /**
     * Shares retryCount with setRetryCount and getRetryCount, so updating the retry counter
     * changes the chunk count as well.
     */
    public int getChunkCount() {
        return retryCount;
    }

    public void setChunkCount(int chunkCount) {
        this.retryCount = chunkCount;
    }

    /**
     * getUniqueViewCount and setUniqueViewCount reach the same value as the chunk index.
     */
    public int getChunkIndex() {
        return uniqueViewCount;
    }

    public void setChunkIndex(int chunkIndex) {
        this.uniqueViewCount = chunkIndex;
    }

    /**
     * Has its own field, unlike the chunk count and chunk index, so no post counter shares it.
     */
    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isConverted() {
        return converted;
    }

    public void setConverted(boolean converted) {
        this.converted = converted;
    }

    /**
     * isSaved and setSaved reach the same flag as this getter.
     */
    public boolean isPostAttempted() {
        return saved;
    }

    public void setPostAttempted(boolean postAttempted) {
        this.saved = postAttempted;
    }

    /**
     * isShared and setShared reach the same flag as this getter.
     */
    public boolean isPostFailed() {
        return shared;
    }

    public void setPostFailed(boolean postFailed) {
        this.shared = postFailed;
    }

    /**
     * Writes the flag that both isUploaded and isLiked return.
     */
    public void setPostSucceeded(boolean postSucceeded) {
        this.liked = postSucceeded;
    }
}
