/*
 * Gson-mapped model of one feed entry that binds short JSON keys to descriptive fields;
 * toContentItem converts it into a ThumbnailItem. Fields without a SerializedName use their own
 * names as keys. The implicit no-argument constructor lets field initializers act as defaults when
 * a key is absent.
 */
package com.welderex.model2;

import com.welderex.feed2.ThumbnailItem;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Feed entry parsed from JSON.
 */
public final class FeedItem implements Serializable{


    @SerializedName("channelId")
    private String channelId;
    /**
     * With no annotation, Gson reads this from the key sourceLabel; location, position and
     * sortIndex work the same way.
     */
    private String sourceLabel;
    @SerializedName("esn")
    private String sourceName;
    /**
     * Stays "1" when the JSON has no catId key, because Gson keeps initializer values for keys it
     * never sees; scheme likewise keeps "none".
     */
    @SerializedName("catId")
    private String categoryId="1";
    private String location;
    @SerializedName("sch")
    private String scheme="none";
    @SerializedName("cD")
    private String createdDate;
    @SerializedName("pI")
    private String pictureUrl;

    @SerializedName("sT")
    private String sourceType;

    @SerializedName("eT")
    private String eventType;

    /**
     * This field is boxed, so an absent eid leaves null rather than 0; the other Integer, Long and
     * Boolean fields behave the same way.
     */
    @SerializedName("eid")
    private Integer entryId;

    @SerializedName("isSelfContent")
    private boolean selfContent;

    @SerializedName("aL")
    private String authorLink;

    @SerializedName("aN")
    private String authorName;

    @SerializedName("tCnt")
    private Integer commentCount;

    @SerializedName("isT")
    private Boolean trending;

    @SerializedName("isPublic")
    public boolean isPublic=false;

    @SerializedName("tUt")
    private String timestampText;

    @SerializedName("gId")
    private Integer groupId;

    @SerializedName("isGrp")
    private boolean group;

    @SerializedName("eventDetailId")
    private String eventDetailId;

    @SerializedName("cTyp")
    private String cardType;

    @SerializedName("conType")
    private String contentType;

    @SerializedName("extraInfo")
    private String extraInfo=null;

    @SerializedName("ogDt")
    private String originalDate;

    @SerializedName("thTyp")
    private String thumbnailType;

    @SerializedName("ePId")
    private String entityPostId;

    @SerializedName("eventId")
    private String eventId;

    @SerializedName("tInfo")
    private String tweetInfo;

    @SerializedName("count")
    private Long viewCount;

    @SerializedName("prsId")
    private Integer presenterId;

    @SerializedName("dpEId")
    private Integer displayEntityId;

    private Integer position;

    @SerializedName("forUser")
    private String forUser;

    private Integer sortIndex;

    @SerializedName("pt") //post text
    private String postText;

    @SerializedName("isMT")
    private boolean mt; // is message type

    @SerializedName("isPromo")
    private boolean promo;// is promo

    @SerializedName("isHls")
    private boolean hls;

    @SerializedName("isToShowReTweet")
    private boolean showRetweet;

    @SerializedName("pId")
    private Integer pageId;

    @SerializedName("cV")
    private String contentVersion;

    @SerializedName("th")
    private String thumbnail;

    @SerializedName("isToShowReTweetLbl")
    private boolean showRetweetLabel;

    /**
     * This field is primitive, so a missing atp becomes 0, just as missing primitive boolean flags
     * become false.
     */
    @SerializedName("atp")
    private int attachmentType;

    /**
     * userDetails is the one field that toContentItem does not copy; it appears only in toString.
     */
    @SerializedName("uDA")
    private String userDetails;

    @SerializedName("parId")
    private Integer parentId;

    @SerializedName("noVw")
    private String viewCountText;

    @SerializedName("prsN")
    private String presenterName;

    @SerializedName("desc")
    private String description;

    @SerializedName("isShowNothig")
    private boolean showNothing;

    // Falls back to the current time when the text cannot be parsed
    public long parseTimestamp(String timestamp){

        Date date = new Date();

        try {
            // The pattern expects an abbreviated month, a two-digit day and a four-digit year,
            // then a 12-hour time with seconds and an AM/PM marker, read in the default locale and
            // time zone. A null or mismatched string throws, and the catch uses the current time
            // instead.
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
     * Copies every field except userDetails into a new ThumbnailItem and converts the two
     * timestamp strings to epoch milliseconds. A null timestamp becomes the current time, read
     * separately for each, so createdTime and timestamp can differ by a few milliseconds.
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
        // Returns four newline-separated lines; the tUt and cD labels run straight into their
        // values, and JsonModelParser logs this string after it parses a FeedItem.
        return "eId = " + entryId +"\n"+"uD = "+ userDetails + "\n"+"tUt"+timestampText +"\n"+"cD"+createdDate;
    }

}
