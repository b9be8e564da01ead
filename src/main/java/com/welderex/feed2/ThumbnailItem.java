/*
 * Holds one feed entry as a mutable bean that two JSON mappers fill and write: the
 * google-http-client parser maps each @Key field under its Java field name, while Gson uses the
 * @SerializedName name or, where there is none, the plain field name. Most JSON fields are reached
 * through several getters and setters that all read or write the same field, so a write through
 * any alias is seen by every other alias. The setters beside each field mostly return this so
 * calls chain, while the alias setters further down return void. Fields without @Key are skipped
 * by the google parser but still carried by Gson. isVideo, getEventFileName and isEvent derive
 * their answers from conType, eid and isT.
 */
package com.welderex.feed2;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Thumbnail entry, mapped to JSON through both the {@code @Key} keys and the {@code @SerializedName} names.
 */
public final class ThumbnailItem implements Serializable {

  /**
   * Read by getEPId and getEffectoProfileId; written by setEPId, setEffectoProfileId and
   * setEntityPostId.
   */
  @Key
  @SerializedName("ePId")
  private String ePId;

  /**
   * Written by setCreatedDate, setPostTime (parsed from text) and setCreatedTime; read by
   * getPostTime, getCreatedAt and getCreatedTime. Only setCreatedDate and setPostTime can put null
   * back, since setCreatedTime takes a primitive long.
   */
  @Key
  @SerializedName("cD")
  private Long cD;

  public ThumbnailItem setCreatedDate(Long createdDate) {
    this.cD = createdDate;
    return this;
  }

  public String getEPId() {
    return ePId;
  }

  public ThumbnailItem setEPId(String ePId) {
    this.ePId = ePId;
    return this;
  }

  @Key
  @SerializedName("gId")
  private Integer gId;

  public ThumbnailItem setGroupId(Integer groupId) {
    this.gId = groupId;
    return this;
  }

  /**
   * Read by getUpdatedTime, getPostTimestamp and getPublishedTime; setUpdatedTime accepts null,
   * while setPublishedTime and setTimestamp take a primitive long.
   */
  @Key
  @SerializedName("tUt")
  private Long tUt;

  public Long getUpdatedTime() {
    return tUt;
  }

  public ThumbnailItem setUpdatedTime(Long updatedTime) {
    this.tUt = updatedTime;
    return this;
  }

  /**
   * getFeedSource reports true only when this is Boolean.TRUE, so null counts as false.
   */
  @Key
  @SerializedName("selfContent")
  private Boolean selfContent;

  public ThumbnailItem setSelfContent(Boolean selfContent) {
    this.selfContent = selfContent;
    return this;
  }

  /**
   * Written by setAtPage and setAttachmentType; the latter boxes an int, so only setAtPage can
   * store null.
   */
  @Key
  @SerializedName("atp")
  private Integer atp;

  public ThumbnailItem setAtPage(Integer atPage) {
    this.atp = atPage;
    return this;
  }

  /**
   * Read by getTCnt and getThreadCount; written by setTCnt, setThreadInfoCount and
   * setCommentCount(Integer). It is a separate field from the String commentCount that
   * getCommentCount returns.
   */
  @Key
  @SerializedName("tCnt")
  private Integer tCnt;

  public Integer getTCnt() {
    return tCnt;
  }

  public ThumbnailItem setTCnt(Integer tCnt) {
    this.tCnt = tCnt;
    return this;
  }

  /**
   * Read by getEsn, getShortName and getEffectoShortName; written by setEsn, setEffectoShortName
   * and setSourceName.
   */
  @Key
  @SerializedName("esn")
  private String esn;

  public String getEsn() {
    return esn;
  }

  public ThumbnailItem setEsn(String esn) {
    this.esn = esn;
    return this;
  }

  /**
   * setPrsN and setPresenterName both write this field.
   */
  @Key
  @SerializedName("prsN")
  private String prsN;

  public ThumbnailItem setPrsN(String prsN) {
    this.prsN = prsN;
    return this;
  }

  /**
   * setPrsId and setPresenterId both write this field.
   */
  @Key
  @SerializedName("prsId")
  private Integer prsId;

  public ThumbnailItem setPrsId(Integer prsId) {
    this.prsId = prsId;
    return this;
  }

  @Key
  @SerializedName("cV")
  private String cV;

  public String getContentVersion() {
    return cV;
  }

  public ThumbnailItem setContentVersion(String contentVersion) {
    this.cV = contentVersion;
    return this;
  }

  /**
   * One flag behind getIsT, getIsTemplate, isEvent and isInitialized, written by setIsT,
   * setIsTemplate, setTrending and setInitialized, so marking an item trending also makes isEvent
   * true. The Boolean getters can return null; isEvent and isInitialized turn null into false.
   */
  @Key
  @SerializedName("isT")
  private Boolean isT;

  public Boolean getIsT() {
    return isT;
  }

  public ThumbnailItem setIsT(Boolean isT) {
    this.isT = isT;
    return this;
  }

  /**
   * Starts at 0 rather than null, so a new item reports 0 from getDpEId and getDependentId until
   * something replaces it; setDpEId and setDisplayEntityId can store null, setDependentId cannot.
   */
  @Key
  @SerializedName("dpEId")
  private Integer dpEId = 0;

  public Integer getDpEId() {
    return dpEId;
  }

  public ThumbnailItem setDpEId(Integer dpEId) {
    this.dpEId = dpEId;
    return this;
  }

  /**
   * getEventType and getExampleTitle read this same field; setEventType and setExampleTitle both
   * write it.
   */
  @Key
  @SerializedName("eT")
  private String eT;

  public String getEventType() {
    return eT;
  }

  public ThumbnailItem setEventType(String eventType) {
    this.eT = eventType;
    return this;
  }

  @Key
  @SerializedName("mt")
  private Boolean mt;

  public Boolean getMt() {
    return mt;
  }

  public ThumbnailItem setMt(Boolean mt) {
    this.mt = mt;
    return this;
  }

  /**
   * The id most aliases share: getEid, getExampleId, getElementId, getId, getMediaId, getContentId
   * and getRank all return it, and toString and getEventFileName print it; setEid, setExampleId
   * and setEntryId write it.
   */
  @Key
  @SerializedName("eid")
  private Integer eid;

  public Integer getEid() {
    return eid;
  }

  public ThumbnailItem setEid(Integer eid) {
    this.eid = eid;
    return this;
  }

  private boolean dirty;

  public boolean isDirty() {
    return dirty;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  @SerializedName("isToChange")
  private boolean toChange = true;

  public boolean isToChange() {
    return toChange;
  }

  public void setToChange(boolean toChange) {
    this.toChange = toChange;
  }

  /**
   * Gson names it indx. setSortIndex also writes it, turning null into 0, while setIndex takes a
   * primitive int.
   */
  @SerializedName("indx")
  private int index = 0;

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * setGrp and setGroup both write this field.
   */
  @Key
  @SerializedName("grp")
  private Boolean grp;

  public ThumbnailItem setGrp(Boolean grp) {
    this.grp = grp;
    return this;
  }

  /**
   * setCatId and setCategoryId both write this field.
   */
  @Key
  @SerializedName("catId")
  private String catId;

  public ThumbnailItem setCatId(String catId) {
    this.catId = catId;
    return this;
  }

  /**
   * Returned by getChannelId, getChannels and getReactionKey.
   */
  @Key
  @SerializedName("channelId")
  private String channelId;

  public String getChannelId() {
    return channelId;
  }

  public ThumbnailItem setChannelId(String channelId) {
    this.channelId = channelId;
    return this;
  }

  @Key
  private String link;

  public ThumbnailItem setLink(String link) {
    this.link = link;
    return this;
  }

  /**
   * Read by getConType, getContentType and getMediaUrl and written by setConType and
   * setContentType. isVideo and getEventFileName treat it as text split on '=', as in
   * video=clip.mp4.
   */
  @Key
  @SerializedName("conType")
  private String conType;

  public String getConType() {
    return conType;
  }

  public ThumbnailItem setConType(String conType) {
    this.conType = conType;
    return this;
  }

  /**
   * Read by getPlayType and getHashtags; written by setPlayType, setHashtags and setPostText.
   */
  @Key
  @SerializedName("pt")
  private String pt;

  public String getPlayType() {
    return pt;
  }

  public ThumbnailItem setPlayType(String playType) {
    this.pt = playType;
    return this;
  }

  /**
   * getExtraJson returns this same field, so setStatus also changes what that method reports.
   */
  @Key
  @SerializedName("status")
  private String status;

  public String getStatus() {
    return status;
  }

  public ThumbnailItem setStatus(String status) {
    this.status = status;
    return this;
  }

  /**
   * Gson maps this under isLiked, while the JSON name liked belongs to userLiked below; renaming
   * either one moves data between the two flags.
   */
  @SerializedName("isLiked")
  private boolean liked;

  public boolean isLiked() {
    return liked;
  }

  public void setLiked(boolean liked) {
    this.liked = liked;
  }

  @SerializedName("liked")
  private boolean userLiked;

  public boolean isUserLiked() {
    return userLiked;
  }

  public void setUserLiked(boolean userLiked) {
    this.userLiked = userLiked;
  }

  /**
   * Gson only, under the name isSeen.
   */
  @SerializedName("isSeen")
  private boolean seen;

  public boolean isSeen() {
    return seen;
  }

  public void setSeen(boolean seen) {
    this.seen = seen;
  }

  @Key
  @SerializedName("rt")
  private Integer rating;

  public ThumbnailItem setRating(Integer rating) {
    this.rating = rating;
    return this;
  }

  @Key
  @SerializedName("rfEId")
  private Integer rfEId;

  public ThumbnailItem setRfEId(Integer rfEId) {
    this.rfEId = rfEId;
    return this;
  }

  /**
   * Read by getThumbnail, getContentValue, getThumbnailName and getImageName; only setThumbnail
   * writes it.
   */
  @Key
  @SerializedName("th")
  private String th;

  public String getThumbnail() {
    return th;
  }

  public ThumbnailItem setThumbnail(String thumbnail) {
    this.th = thumbnail;
    return this;
  }

  /**
   * setThTyp and setThumbnailType both write this field.
   */
  @Key
  @SerializedName("thTyp")
  private String thTyp;

  public ThumbnailItem setThTyp(String thTyp) {
    this.thTyp = thTyp;
    return this;
  }

  /**
   * Gson-only text count under comCnt. setCommentCount(String) writes here, but
   * setCommentCount(Integer) writes tCnt instead, so a bare null passed to setCommentCount must be
   * cast to choose between them.
   */
  @SerializedName("comCnt")
  private String commentCount;

  public String getCommentCount() {
    return commentCount;
  }

  public void setCommentCount(String commentCount) {
    this.commentCount = commentCount;
  }

  @Key
  @SerializedName("promo")
  private Boolean promo;

  public ThumbnailItem setPromo(Boolean promo) {
    this.promo = promo;
    return this;
  }

  /**
   * getDesc and getDescription read it; setDesc and setDescription write it.
   */
  @Key
  @SerializedName("desc")
  private String desc;

  public String getDesc() {
    return desc;
  }

  public ThumbnailItem setDesc(String desc) {
    this.desc = desc;
    return this;
  }

  /**
   * setSubTitle and setSourceType both write this field.
   */
  @Key
  @SerializedName("sT")
  private String sT;

  public ThumbnailItem setSubTitle(String subTitle) {
    this.sT = subTitle;
    return this;
  }

  /**
   * One name field behind getAN, getAuthorName, getAltName, getName and getUserName; setAN,
   * setAuthorName, setAltName and setName all overwrite it.
   */
  @Key
  @SerializedName("aN")
  private String aN;

  public String getAN() {
    return aN;
  }

  public ThumbnailItem setAN(String aN) {
    this.aN = aN;
    return this;
  }

  /**
   * Read by getAL and getAltLabel; written by setAL, setAltLabel and setAuthorLink.
   */
  @Key
  @SerializedName("aL")
  private String aL;

  public String getAL() {
    return aL;
  }

  public ThumbnailItem setAL(String aL) {
    this.aL = aL;
    return this;
  }

  /**
   * Read by getPageId, getProfileId and getUserId; setPageId accepts null, setProfileId takes an
   * int.
   */
  @Key
  @SerializedName("pId")
  private Integer pId;

  public Integer getPageId() {
    return pId;
  }

  public ThumbnailItem setPageId(Integer pageId) {
    this.pId = pageId;
    return this;
  }

  /**
   * Read by getULink, getUniqueLink, getUrl and getUserLink; written by setULink, setUniqueLink
   * and setUserLink.
   */
  @Key
  @SerializedName("uL")
  private String uL;

  public String getULink() {
    return uL;
  }

  public ThumbnailItem setULink(String userLink) {
    this.uL = userLink;
    return this;
  }

  /**
   * Gson-only under uVal; getUniqueId and getUniqueName return it, and setUniqueName writes it
   * just as setUserValue does.
   */
  @SerializedName("uVal")
  private String userValue;

  public String getUserValue() {
    return userValue;
  }

  public void setUserValue(String userValue) {
    this.userValue = userValue;
  }

  /**
   * setToShowReTweet accepts null; setShowRetweet writes the same field from a primitive.
   */
  @Key
  @SerializedName("toShowReTweet")
  private Boolean toShowReTweet;

  public Boolean getToShowReTweet() {
    return toShowReTweet;
  }

  public ThumbnailItem setToShowReTweet(Boolean reTwet) {
    this.toShowReTweet = reTwet;
    return this;
  }

  /**
   * Gson-only, under the name ic.
   */
  @SerializedName("ic")
  private Boolean infoCard;

  public Boolean getInfoCard() {
    return infoCard;
  }

  public void setInfoCard(Boolean infoCard) {
    this.infoCard = infoCard;
  }

  /**
   * setToShowReTweetLbl and setShowRetweetLabel both write this field.
   */
  @Key
  @SerializedName("toShowReTweetLbl")
  private Boolean toShowReTweetLbl;

  public ThumbnailItem setToShowReTweetLbl(Boolean rtl) {
    this.toShowReTweetLbl = rtl;
    return this;
  }

  /**
   * Read by getContentKind and getCTyp; written by setContentKind, setCTyp and setCardType.
   */
  @Key
  @SerializedName("cTyp")
  private String cTyp;

  public String getContentKind() {
    return cTyp;
  }

  public ThumbnailItem setContentKind(String contentKind) {
    this.cTyp = contentKind;
    return this;
  }

  /**
   * Read by getTInfo and getThreadInfo; written by setTInfo, setThreadInfo and setTweetInfo.
   */
  @Key
  @SerializedName("tInfo")
  private String tInfo;

  public String getTInfo() {
    return tInfo;
  }

  public ThumbnailItem setTInfo(String tInfo) {
    this.tInfo = tInfo;
    return this;
  }

  @Key
  @SerializedName("pti")
  private String pti;

  public ThumbnailItem setPti(String pti) {
    this.pti = pti;
    return this;
  }

  /**
   * getOgDt and getOriginalDate read it; setOgDt and setOriginalDate write it.
   */
  @Key
  @SerializedName("ogDt")
  private String ogDt;

  public String getOgDt() {
    return ogDt;
  }

  public ThumbnailItem setOgDt(String ogDt) {
    this.ogDt = ogDt;
    return this;
  }

  /**
   * Read by getParId, getParentContentId and getParentId. Of the two setParentId overloads, an int
   * argument picks the int one and null picks the Integer one; both write here.
   */
  @Key
  @SerializedName("parId")
  private Integer parId;

  public Integer getParId() {
    return parId;
  }

  public ThumbnailItem setParId(Integer parId) {
    this.parId = parId;
    return this;
  }

  /**
   * getNoLk and getLikeCount read it; setNoLk and setLikeCount write it.
   */
  @Key
  @SerializedName("noLk")
  private String noLk;

  public String getNoLk() {
    return noLk;
  }

  public ThumbnailItem setNoLk(String noLk) {
    this.noLk = noLk;
    return this;
  }

  /**
   * Text view count read by getNoVw and getViewCount and written by setNoVw, setViewCount(String)
   * and setViewCountText. setViewCount(Long) writes the numeric count field instead, and a bare
   * null passed to setViewCount won't compile until cast.
   */
  @Key
  @SerializedName("noVw")
  private String noVw;

  public String getNoVw() {
    return noVw;
  }

  public ThumbnailItem setNoVw(String noVw) {
    this.noVw = noVw;
    return this;
  }

  /**
   * setSch and setScheme both write this field.
   */
  @Key
  @SerializedName("sch")
  private String sch;

  public ThumbnailItem setSch(String sch) {
    this.sch = sch;
    return this;
  }

  @SerializedName("eventId")
  private String eventId;

  public String getEventId() {
    return eventId;
  }

  public ThumbnailItem setEventId(String eventId) {
    this.eventId = eventId;
    return this;
  }

  @SerializedName("eventDetailId")
  private String eventDetailId;

  public String getEventDetailId() {
    return eventDetailId;
  }

  public ThumbnailItem setEventDetailId(String eventDetailId) {
    this.eventDetailId = eventDetailId;
    return this;
  }

  /**
   * Gson-only; getAttachmentData returns it as well.
   */
  @SerializedName("extraInfo")
  private String extraInfo;

  public String getExtraInfo() {
    return extraInfo;
  }

  public void setExtraInfo(String extraInfo) {
    this.extraInfo = extraInfo;
  }

  /**
   * Read by getPlayerInfo, getProfileImage, getProfilePicPath, getFilePath and getMediaPath;
   * written by setPlayerInfo, setProfileImage, setPictureUrl, setImageUrl and setFilePath.
   */
  @Key
  @SerializedName("pI")
  private String pI;

  public String getPlayerInfo() {
    return pI;
  }

  public ThumbnailItem setPlayerInfo(String playerInfo) {
    this.pI = playerInfo;
    return this;
  }

  /**
   * Gson names it isDw; isDw and setDw are aliases of isDownloaded and setDownloaded.
   */
  @SerializedName("isDw")
  private boolean downloaded;

  public boolean isDownloaded() {
    return downloaded;
  }

  public void setDownloaded(boolean downloaded) {
    this.downloaded = downloaded;
  }

  /**
   * Gson uses tcCount and the google parser uses count. setCount and setViewCount(Long) both write
   * it.
   */
  @Key
  @SerializedName("tcCount")
  private Long count;

  public ThumbnailItem setCount(Long count) {
    this.count = count;
    return this;
  }

  @SerializedName("isHls")
  private boolean hls;

  public boolean isHls() {
    return hls;
  }

  public void setHls(boolean hls) {
    this.hls = hls;
  }

  /**
   * Read by getShowNothig and getShowNothing; setShowNothig can store null, setShowNothing takes a
   * primitive.
   */
  @Key
  @SerializedName("showNothig")
  private Boolean showNothig;

  public Boolean getShowNothig() {
    return showNothig;
  }

  public ThumbnailItem setShowNothig(Boolean showNothig) {
    this.showNothig = showNothig;
    return this;
  }

  /**
   * Gson names it isPublic; setPublicFlag and setPublic both write it.
   */
  @SerializedName("isPublic")
  private boolean publicFlag;

  public boolean isPublic() {
    return publicFlag;
  }

  public void setPublicFlag(boolean publicFlag) {
    this.publicFlag = publicFlag;
  }

  @Override
  public String toString() {
    // Prints only the id: 42 gives "42" and a null id gives "null".
    return eid + "";
  }

  /**
   * True when conType starts with "video" and splits into two parts on '='.
   */
  public boolean isVideo() {
    String controlType = this.getConType();
    // A null value fails at once. video=clip.mp4 splits into two parts and passes; video and
    // video=a=b fail, and video= also fails because split drops the trailing empty string and
    // leaves one part.
    if (controlType != null ? (!controlType.startsWith("video") || (controlType.split("=").length != 2))
        : true) {
      return false;
    }
    return true;
  }

  private boolean marked = false;

  public boolean isMarked() {
    return marked;
  }

  public void setMarked(boolean marked) {
    this.marked = marked;
  }

  /** Does nothing. */
  public void setLegacyIndex(int legacyIndex) {
  }

  /** Does nothing. */
  public void setLegacyExtra(String legacyExtra) {
  }

  // ------------------------------------------------------------------------------------------
  // Descriptive names of the JSON-key fields above, as the rest of the app calls them.
  // eid: example (element, media, content) id; dpEId: dependent (display entity) id; eT: example
  // title; pId: profile (user) id; pI: profile image, or the local media path of an own post; aN:
  // author (alt) name; aL: author (alt) label or link; esn: effecto short name (source name); ePId:
  // effecto profile (entity post) id; uL: unique (user) link; uVal: unique name; th: thumbnail
  // (image) name; pt: post text (hashtags); cD: post (created) time; tUt: post timestamp
  // (published time); tCnt: thread (comment) count; tInfo: thread info; noLk / noVw: like and
  // view counts as text; count: view count as a number; isT: template (event) flag; conType:
  // content type and media URL ("video=..."); channelId: channels (reaction key).
  // ------------------------------------------------------------------------------------------

  @SerializedName("forUser")
  private String forUser;
  private String location;
  private Integer position;
  private String sourceLabel;
  private String imageKey;
  private int sequence;
  private boolean admin;
  private boolean shareLinkEnabled;

  public Integer getExampleId() {
    return eid;
  }

  public void setExampleId(int exampleId) {
    this.eid = exampleId;
  }

  public Integer getElementId() {
    return eid;
  }

  public Integer getId() {
    return eid;
  }

  public Integer getMediaId() {
    return eid;
  }

  public Integer getContentId() {
    return eid;
  }

  /** The content id as the image upload reads it (same as getContentId). */
  public Integer getRank() {
    return eid;
  }

  public void setEntryId(Integer entryId) {
    this.eid = entryId;
  }

  public Integer getParentContentId() {
    return parId;
  }

  public Integer getParentId() {
    return parId;
  }

  public void setParentId(int parentId) {
    this.parId = parentId;
  }

  public void setParentId(Integer parentId) {
    this.parId = parentId;
  }

  public Integer getDependentId() {
    return dpEId;
  }

  public void setDependentId(int dependentId) {
    this.dpEId = dependentId;
  }

  public void setDisplayEntityId(Integer displayEntityId) {
    this.dpEId = displayEntityId;
  }

  public String getExampleTitle() {
    return eT;
  }

  public void setExampleTitle(String exampleTitle) {
    this.eT = exampleTitle;
  }

  public Integer getProfileId() {
    return pId;
  }

  public void setProfileId(int profileId) {
    this.pId = profileId;
  }

  public Integer getUserId() {
    return pId;
  }

  public String getProfileImage() {
    return pI;
  }

  public void setProfileImage(String profileImage) {
    this.pI = profileImage;
  }

  public String getProfilePicPath() {
    return pI;
  }

  public void setPictureUrl(String pictureUrl) {
    this.pI = pictureUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.pI = imageUrl;
  }

  public String getFilePath() {
    return pI;
  }

  public void setFilePath(String filePath) {
    this.pI = filePath;
  }

  public String getMediaPath() {
    return pI;
  }

  public String getAuthorName() {
    return aN;
  }

  public void setAuthorName(String authorName) {
    this.aN = authorName;
  }

  public String getAltName() {
    return aN;
  }

  public void setAltName(String altName) {
    this.aN = altName;
  }

  public String getName() {
    return aN;
  }

  public void setName(String name) {
    this.aN = name;
  }

  public String getUserName() {
    return aN;
  }

  public String getAltLabel() {
    return aL;
  }

  public void setAltLabel(String altLabel) {
    this.aL = altLabel;
  }

  public void setAuthorLink(String authorLink) {
    this.aL = authorLink;
  }

  public String getDescription() {
    return desc;
  }

  public void setDescription(String description) {
    this.desc = description;
  }

  public Boolean getIsTemplate() {
    return isT;
  }

  public void setIsTemplate(boolean isTemplate) {
    this.isT = isTemplate;
  }

  public void setTrending(Boolean trending) {
    this.isT = trending;
  }

  /** Template (event) content: the isT flag. */
  public boolean isEvent() {
    return Boolean.TRUE.equals(isT);
  }

  /** The name a template's media is saved under by the reaction download: the video's name after "video=", else the media id. */
  public String getEventFileName() {
    // isVideo returning true guarantees conType is non-null and splits into exactly two parts, so
    // index 1 exists: video=clip.mp4 gives clip.mp4. Otherwise the id is used, so 42 gives "42"
    // and a null id gives "null".
    return isVideo() ? conType.split("=")[1] : String.valueOf(getMediaId());
  }

  public String getCTyp() {
    return cTyp;
  }

  public void setCTyp(String cTyp) {
    this.cTyp = cTyp;
  }

  public void setCardType(String cardType) {
    this.cTyp = cardType;
  }

  public String getShortName() {
    return esn;
  }

  public String getEffectoShortName() {
    return esn;
  }

  public void setEffectoShortName(String effectoShortName) {
    this.esn = effectoShortName;
  }

  public void setSourceName(String sourceName) {
    this.esn = sourceName;
  }

  public String getEffectoProfileId() {
    return ePId;
  }

  public void setEffectoProfileId(String effectoProfileId) {
    this.ePId = effectoProfileId;
  }

  public void setEntityPostId(String entityPostId) {
    this.ePId = entityPostId;
  }

  /** Post time in epoch milliseconds. */
  public Long getPostTime() {
    return cD;
  }

  /** Post time as stored text of epoch milliseconds; anything else clears it. */
  public void setPostTime(String postTime) {
    try {
      // Surrounding spaces are trimmed first, so " 1500 " stores 1500. Empty or non-numeric text
      // such as "abc" throws NumberFormatException, which is caught, leaving cD null rather than
      // keeping the old value.
      this.cD = postTime == null ? null : Long.valueOf(postTime.trim());
    } catch (NumberFormatException e) {
      this.cD = null;
    }
  }

  public Long getCreatedAt() {
    return cD;
  }

  public Long getCreatedTime() {
    return cD;
  }

  public void setCreatedTime(long createdTime) {
    this.cD = createdTime;
  }

  public Long getPostTimestamp() {
    return tUt;
  }

  public Long getPublishedTime() {
    return tUt;
  }

  public void setPublishedTime(long publishedTime) {
    this.tUt = publishedTime;
  }

  public void setTimestamp(long timestamp) {
    this.tUt = timestamp;
  }

  public String getHashtags() {
    return pt;
  }

  public void setHashtags(String hashtags) {
    this.pt = hashtags;
  }

  public void setPostText(String postText) {
    this.pt = postText;
  }

  public Boolean getShowNothing() {
    return showNothig;
  }

  public void setShowNothing(boolean showNothing) {
    this.showNothig = showNothing;
  }

  public String getOriginalDate() {
    return ogDt;
  }

  public void setOriginalDate(String originalDate) {
    this.ogDt = originalDate;
  }

  public String getUniqueLink() {
    return uL;
  }

  public void setUniqueLink(String uniqueLink) {
    this.uL = uniqueLink;
  }

  public String getUrl() {
    return uL;
  }

  public String getUserLink() {
    return uL;
  }

  public void setUserLink(String userLink) {
    this.uL = userLink;
  }

  /** The unique id of an own post (the user value). */
  public String getUniqueId() {
    return userValue;
  }

  public String getUniqueName() {
    return userValue;
  }

  public void setUniqueName(String uniqueName) {
    this.userValue = uniqueName;
  }

  public String getContentType() {
    return conType;
  }

  public void setContentType(String contentType) {
    this.conType = contentType;
  }

  public String getMediaUrl() {
    return conType;
  }

  public String getContentValue() {
    return th;
  }

  public String getThumbnailName() {
    return th;
  }

  public String getImageName() {
    return th;
  }

  public void setThumbnailType(String thumbnailType) {
    this.thTyp = thumbnailType;
  }

  public String getLikeCount() {
    return noLk;
  }

  public void setLikeCount(String likeCount) {
    this.noLk = likeCount;
  }

  public String getViewCount() {
    return noVw;
  }

  public void setViewCount(String viewCount) {
    this.noVw = viewCount;
  }

  public void setViewCountText(String viewCountText) {
    this.noVw = viewCountText;
  }

  public void setViewCount(Long viewCount) {
    this.count = viewCount;
  }

  public Integer getThreadCount() {
    return tCnt;
  }

  public void setThreadInfoCount(int threadInfoCount) {
    this.tCnt = threadInfoCount;
  }

  public void setCommentCount(Integer commentCount) {
    this.tCnt = commentCount;
  }

  public String getThreadInfo() {
    return tInfo;
  }

  public void setThreadInfo(String threadInfo) {
    this.tInfo = threadInfo;
  }

  public void setTweetInfo(String tweetInfo) {
    this.tInfo = tweetInfo;
  }

  public String getChannels() {
    return channelId;
  }

  public String getReactionKey() {
    return channelId;
  }

  /** The extra JSON sent with upload progress (the status text). */
  public String getExtraJson() {
    return status;
  }

  public String getAttachmentData() {
    return extraInfo;
  }

  public boolean getFeedSource() {
    return Boolean.TRUE.equals(selfContent);
  }

  public boolean isDw() {
    return downloaded;
  }

  public void setDw(boolean dw) {
    this.downloaded = dw;
  }

  /** List header rows (friends / groups) are the items marked dirty. */
  public boolean isHeader() {
    return dirty;
  }

  public void setPublic(boolean isPublic) {
    this.publicFlag = isPublic;
  }

  public void setGroup(boolean group) {
    this.grp = group;
  }

  public void setAttachmentType(int attachmentType) {
    this.atp = attachmentType;
  }

  public void setCategoryId(String categoryId) {
    this.catId = categoryId;
  }

  public void setPresenterId(Integer presenterId) {
    this.prsId = presenterId;
  }

  public void setPresenterName(String presenterName) {
    this.prsN = presenterName;
  }

  public void setScheme(String scheme) {
    this.sch = scheme;
  }

  public void setSourceType(String sourceType) {
    this.sT = sourceType;
  }

  public void setShowRetweet(boolean showRetweet) {
    this.toShowReTweet = showRetweet;
  }

  public void setShowRetweetLabel(boolean showRetweetLabel) {
    this.toShowReTweetLbl = showRetweetLabel;
  }

  public void setSortIndex(Integer sortIndex) {
    // For example, setSortIndex(null) stores 0 and setSortIndex(3) stores 3.
    this.index = sortIndex != null ? sortIndex : 0;
  }

  public void setForUser(String forUser) {
    this.forUser = forUser;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public void setPosition(Integer position) {
    this.position = position;
  }

  public void setSourceLabel(String sourceLabel) {
    this.sourceLabel = sourceLabel;
  }

  public String getImageKey() {
    return imageKey;
  }

  public void setImageKey(String imageKey) {
    this.imageKey = imageKey;
  }

  public int getSequence() {
    return sequence;
  }

  public void setSequence(int sequence) {
    this.sequence = sequence;
  }

  public void setAdmin(boolean admin) {
    this.admin = admin;
  }

  public boolean isAdmin() {
    return admin;
  }

  public boolean isShareLinkEnabled() {
    return shareLinkEnabled;
  }

  /** Template (event) content, as a template's screen marks its item: the isT flag. */
  public boolean isInitialized() {
    return isEvent();
  }

  public void setInitialized(boolean initialized) {
    this.isT = initialized;
  }

}
