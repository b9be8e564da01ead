package com.welderex.model2;

import com.welderex.feed2.ThumbnailItem;

import f.g.e.y.c_2;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Feed entry parsed from JSON.
 */
public final class FeedItem implements Serializable{


    /**
     * The class is Serializable without a serialVersionUID, so renaming, retyping or removing
     * fields can stop older serialized instances from loading.
     */
    @c_2("channelId")
    private String channelId;
    private String sourceLabel;
    @c_2("esn")
    private String sourceName;
    @c_2("catId")
    private String categoryId="1";
    private String location;
    @c_2("sch")
    private String scheme="none";
    @c_2("cD")
    private String createdDate;
    @c_2("pI")
    private String pictureUrl;

    @c_2("sT")
    private String sourceType;

    @c_2("eT")
    private String eventType;

    /**
     * Boxed fields (Integer, Long, Boolean) can stay null, and they are passed to ThumbnailItem as
     * null.
     */
    @c_2("eid")
    private Integer entryId;

    @c_2("isSelfContent")
    private boolean selfContent;

    @c_2("aL")
    private String authorLink;

    @c_2("aN")
    private String authorName;

    @c_2("tCnt")
    private Integer commentCount;

    @c_2("isT")
    private Boolean trending;

    @c_2("isPublic")
    public boolean isPublic=false;

    @c_2("tUt")
    private String timestampText;

    @c_2("gId")
    private Integer groupId;

    @c_2("isGrp")
    private boolean group;

    @c_2("eventDetailId")
    private String eventDetailId;

    @c_2("cTyp")
    private String cardType;

    @c_2("conType")
    private String contentType;

    @c_2("extraInfo")
    private String extraInfo=null;

    @c_2("ogDt")
    private String originalDate;

    @c_2("thTyp")
    private String thumbnailType;

    @c_2("ePId")
    private String entityPostId;

    @c_2("eventId")
    private String eventId;

    @c_2("tInfo")
    private String tweetInfo;

    @c_2("count")
    private Long viewCount;

    @c_2("prsId")
    private Integer presenterId;

    @c_2("dpEId")
    private Integer displayEntityId;

    private Integer position;

    @c_2("forUser")
    private String forUser;

    private Integer sortIndex;

    @c_2("pt") //post text
    private String postText;

    @c_2("isMT")
    private boolean mt; // is message type

    @c_2("isPromo")
    private boolean promo;// is promo

    @c_2("isHls")
    private boolean hls;

    @c_2("isToShowReTweet")
    private boolean showRetweet;

    @c_2("pId")
    private Integer pageId;

    @c_2("cV")
    private String contentVersion;

    @c_2("th")
    private String thumbnail;

    @c_2("isToShowReTweetLbl")
    private boolean showRetweetLabel;

    @c_2("atp")
    private int attachmentType;

    @c_2("uDA")
    private String userDetails;

    @c_2("parId")
    private Integer parentId;

    @c_2("noVw")
    private String viewCountText;

    @c_2("prsN")
    private String presenterName;

    @c_2("desc")
    private String description;

    @c_2("isShowNothig")
    private boolean showNothing;

    // Falls back to the current time when the text cannot be parsed
    public long parseTimestamp(String timestamp){

        // Overwritten in both branches below.
        Date date = new Date();

        try {
            // Uses the default locale and time zone, so month names and the AM/PM marker must
            // match the device locale. A null argument also throws here and falls back to the
            // current time.
            date =  new SimpleDateFormat("MMM dd, yyyy, h:mm:ss aa").parse(timestamp);
        }catch (Exception e){
            date =  new Date();
        }
        return date.getTime();
    }

    public Integer getParentId() {
        return parentId;
    }

    /**
     * Builds a new ThumbnailItem holding every field except userDetails.
     */
    public ThumbnailItem toContentItem() {
        ThumbnailItem item = new ThumbnailItem();
        item.setPictureUrl(pictureUrl);
        item.setTweetInfo(tweetInfo);
        item.setExtraInfo(extraInfo);
        item.setShowRetweet(showRetweet);
        item.setAuthorLink(authorLink);
        item.setAuthorName(authorName);
        item.setAttachmentType(attachmentType);
        item.setCategoryId(categoryId);
        // Missing or unparseable dates become the current time, so two such items may differ by a
        // few milliseconds.
        item.setCreatedTime(createdDate != null ? parseTimestamp(createdDate) :new Date().getTime());
        item.setChannelId(channelId);
        item.setContentType(contentType);
        item.setViewCount(viewCount);
        item.setContentVersion(contentVersion);
        item.setDescription(description);
        item.setCardType(cardType);
        item.setPublic(isPublic);
        item.setDisplayEntityId(displayEntityId);
        item.setForUser(forUser);
        item.setEntryId(entryId);
        item.setHls(hls);
        item.setTimestamp((timestampText!=null ?parseTimestamp(timestampText):new Date().getTime()));
        item.setSourceName(sourceName);
        item.setGroupId(groupId);
        item.setGroup(group);
        item.setEntityPostId(entityPostId);
        item.setSortIndex(sortIndex);
        item.setEventType(eventType);
        item.setMt(mt);
        item.setCommentCount(commentCount);
        item.setShowRetweetLabel(showRetweetLabel);
        item.setTrending(trending);
        item.setParentId(parentId);
        item.setPageId(pageId);
        item.setPromo(promo);
        item.setPresenterId(presenterId);
        item.setPresenterName(presenterName);
        item.setPostText(postText);
        item.setShowNothing(showNothing);
        item.setLocation(location);
        item.setSourceType(sourceType);
        item.setScheme(scheme);
        item.setSelfContent(selfContent);
        item.setPosition(position);
        item.setViewCountText(viewCountText);
        item.setOriginalDate(originalDate);
        item.setSourceLabel(sourceLabel);
        item.setThumbnailType(thumbnailType);
        item.setEventId(eventId);
        item.setEventDetailId(eventDetailId);
        item.setThumbnail(thumbnail);
        return item;
    }

    @Override
    public String toString(){
        // Shows only entryId, userDetails, timestampText and createdDate. JsonModelParser logs
        // this after every successful parse.
        return "eId = " + entryId +"\n"+"uD = "+ userDetails + "\n"+"tUt"+timestampText +"\n"+"cD"+createdDate;
    }

}
