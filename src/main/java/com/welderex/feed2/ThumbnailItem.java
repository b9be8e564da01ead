package com.welderex.feed2;

import f.g.b.a.e.n;
import f.g.e.y.c_2;

import java.io.Serializable;

/**
 * Thumbnail entry, mapped to JSON through both the {@code @n} keys and the {@code @c_2} names.
 */
public final class ThumbnailItem implements Serializable {

  /**
   * Most setters return this for chaining. The void ones end a chain: setDirty, setToChange,
   * setIndex, setLiked, setUserLiked, setSeen, setCommentCount, setUserValue, setInfoCard,
   * setExtraInfo, setDownloaded, setHls, setPublicFlag and setMarked.
   */
  @n
  @c_2("ePId")
  private String ePId;

  @n
  @c_2("cD")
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

  @n
  @c_2("gId")
  private Integer gId;

  public ThumbnailItem setGroupId(Integer groupId) {
    this.gId = groupId;
    return this;
  }

  @n
  @c_2("tUt")
  private Long tUt;

  public Long getUpdatedTime() {
    return tUt;
  }

  public ThumbnailItem setUpdatedTime(Long updatedTime) {
    this.tUt = updatedTime;
    return this;
  }

  @n
  @c_2("selfContent")
  private Boolean selfContent;

  public ThumbnailItem setSelfContent(Boolean selfContent) {
    this.selfContent = selfContent;
    return this;
  }

  @n
  @c_2("atp")
  private Integer atp;

  public ThumbnailItem setAtPage(Integer atPage) {
    this.atp = atPage;
    return this;
  }

  @n
  @c_2("tCnt")
  private Integer tCnt;

  public Integer getTCnt() {
    return tCnt;
  }

  public ThumbnailItem setTCnt(Integer tCnt) {
    this.tCnt = tCnt;
    return this;
  }

  @n
  @c_2("esn")
  private String esn;

  public String getEsn() {
    return esn;
  }

  public ThumbnailItem setEsn(String esn) {
    this.esn = esn;
    return this;
  }

  @n
  @c_2("prsN")
  private String prsN;

  public ThumbnailItem setPrsN(String prsN) {
    this.prsN = prsN;
    return this;
  }

  @n
  @c_2("prsId")
  private Integer prsId;

  public ThumbnailItem setPrsId(Integer prsId) {
    this.prsId = prsId;
    return this;
  }

  @n
  @c_2("cV")
  private String cV;

  public String getContentVersion() {
    return cV;
  }

  public ThumbnailItem setContentVersion(String contentVersion) {
    this.cV = contentVersion;
    return this;
  }

  @n
  @c_2("isT")
  private Boolean isT;

  /**
   * Boolean wrapper, so this returns null when unset, and unboxing that into a boolean throws
   * NullPointerException. The same applies to getMt, getToShowReTweet, getInfoCard and
   * getShowNothig.
   */
  public Boolean getIsT() {
    return isT;
  }

  public ThumbnailItem setIsT(Boolean isT) {
    this.isT = isT;
    return this;
  }

  /**
   * Starts at 0 rather than null, so getDpEId returns 0 until it is set. setDpEId(null) still
   * stores null.
   */
  @n
  @c_2("dpEId")
  private Integer dpEId = 0;

  public Integer getDpEId() {
    return dpEId;
  }

  public ThumbnailItem setDpEId(Integer dpEId) {
    this.dpEId = dpEId;
    return this;
  }

  @n
  @c_2("eT")
  private String eT;

  public String getEventType() {
    return eT;
  }

  public ThumbnailItem setEventType(String eventType) {
    this.eT = eventType;
    return this;
  }

  @n
  @c_2("mt")
  private Boolean mt;

  public Boolean getMt() {
    return mt;
  }

  public ThumbnailItem setMt(Boolean mt) {
    this.mt = mt;
    return this;
  }

  @n
  @c_2("eid")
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

  /**
   * Defaults to true, unlike the other primitive flags here, which start false.
   */
  @c_2("isToChange")
  private boolean toChange = true;

  public boolean isToChange() {
    return toChange;
  }

  public void setToChange(boolean toChange) {
    this.toChange = toChange;
  }

  /**
   * A primitive, so an unset index reads as 0 and cannot be told apart from an explicit 0.
   */
  @c_2("indx")
  private int index = 0;

  public int getIndex() {
    return index;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  @n
  @c_2("grp")
  private Boolean grp;

  public ThumbnailItem setGrp(Boolean grp) {
    this.grp = grp;
    return this;
  }

  @n
  @c_2("catId")
  private String catId;

  public ThumbnailItem setCatId(String catId) {
    this.catId = catId;
    return this;
  }

  @n
  @c_2("channelId")
  private String channelId;

  public String getChannelId() {
    return channelId;
  }

  public ThumbnailItem setChannelId(String channelId) {
    this.channelId = channelId;
    return this;
  }

  @n
  private String link;

  public ThumbnailItem setLink(String link) {
    this.link = link;
    return this;
  }

  @n
  @c_2("conType")
  private String conType;

  public String getConType() {
    return conType;
  }

  public ThumbnailItem setConType(String conType) {
    this.conType = conType;
    return this;
  }

  @n
  @c_2("pt")
  private String pt;

  public String getPlayType() {
    return pt;
  }

  public ThumbnailItem setPlayType(String playType) {
    this.pt = playType;
    return this;
  }

  @n
  @c_2("status")
  private String status;

  public String getStatus() {
    return status;
  }

  public ThumbnailItem setStatus(String status) {
    this.status = status;
    return this;
  }

  /**
   * This field maps to "isLiked". The name "liked" belongs to userLiked below, so the two are easy
   * to cross when editing.
   */
  @c_2("isLiked")
  private boolean liked;

  public boolean isLiked() {
    return liked;
  }

  public void setLiked(boolean liked) {
    this.liked = liked;
  }

  /**
   * Maps to "liked", not "isLiked"; see the liked field above.
   */
  @c_2("liked")
  private boolean userLiked;

  public boolean isUserLiked() {
    return userLiked;
  }

  public void setUserLiked(boolean userLiked) {
    this.userLiked = userLiked;
  }

  @c_2("isSeen")
  private boolean seen;

  public boolean isSeen() {
    return seen;
  }

  public void setSeen(boolean seen) {
    this.seen = seen;
  }

  @n
  @c_2("rt")
  private Integer rating;

  public ThumbnailItem setRating(Integer rating) {
    this.rating = rating;
    return this;
  }

  @n
  @c_2("rfEId")
  private Integer rfEId;

  public ThumbnailItem setRfEId(Integer rfEId) {
    this.rfEId = rfEId;
    return this;
  }

  @n
  @c_2("th")
  private String th;

  public String getThumbnail() {
    return th;
  }

  public ThumbnailItem setThumbnail(String thumbnail) {
    this.th = thumbnail;
    return this;
  }

  @n
  @c_2("thTyp")
  private String thTyp;

  public ThumbnailItem setThTyp(String thTyp) {
    this.thTyp = thTyp;
    return this;
  }

  /**
   * Comment count is held as a String, as are noLk and noVw, while count is a Long. Parse these
   * strings before doing any arithmetic.
   */
  @c_2("comCnt")
  private String commentCount;

  public String getCommentCount() {
    return commentCount;
  }

  public void setCommentCount(String commentCount) {
    this.commentCount = commentCount;
  }

  @n
  @c_2("promo")
  private Boolean promo;

  public ThumbnailItem setPromo(Boolean promo) {
    this.promo = promo;
    return this;
  }

  @n
  @c_2("desc")
  private String desc;

  public String getDesc() {
    return desc;
  }

  public ThumbnailItem setDesc(String desc) {
    this.desc = desc;
    return this;
  }

  @n
  @c_2("sT")
  private String sT;

  public ThumbnailItem setSubTitle(String subTitle) {
    this.sT = subTitle;
    return this;
  }

  @n
  @c_2("aN")
  private String aN;

  public String getAN() {
    return aN;
  }

  public ThumbnailItem setAN(String aN) {
    this.aN = aN;
    return this;
  }

  @n
  @c_2("aL")
  private String aL;

  public String getAL() {
    return aL;
  }

  public ThumbnailItem setAL(String aL) {
    this.aL = aL;
    return this;
  }

  @n
  @c_2("pId")
  private Integer pId;

  public Integer getPageId() {
    return pId;
  }

  public ThumbnailItem setPageId(Integer pageId) {
    this.pId = pageId;
    return this;
  }

  @n
  @c_2("uL")
  private String uL;

  public String getULink() {
    return uL;
  }

  public ThumbnailItem setULink(String userLink) {
    this.uL = userLink;
    return this;
  }

  @c_2("uVal")
  private String userValue;

  public String getUserValue() {
    return userValue;
  }

  public void setUserValue(String userValue) {
    this.userValue = userValue;
  }

  @n
  @c_2("toShowReTweet")
  private Boolean toShowReTweet;

  public Boolean getToShowReTweet() {
    return toShowReTweet;
  }

  public ThumbnailItem setToShowReTweet(Boolean reTwet) {
    this.toShowReTweet = reTwet;
    return this;
  }

  @c_2("ic")
  private Boolean infoCard;

  public Boolean getInfoCard() {
    return infoCard;
  }

  public void setInfoCard(Boolean infoCard) {
    this.infoCard = infoCard;
  }

  @n
  @c_2("toShowReTweetLbl")
  private Boolean toShowReTweetLbl;

  public ThumbnailItem setToShowReTweetLbl(Boolean rtl) {
    this.toShowReTweetLbl = rtl;
    return this;
  }

  @n
  @c_2("cTyp")
  private String cTyp;

  public String getContentKind() {
    return cTyp;
  }

  public ThumbnailItem setContentKind(String contentKind) {
    this.cTyp = contentKind;
    return this;
  }

  @n
  @c_2("tInfo")
  private String tInfo;

  public String getTInfo() {
    return tInfo;
  }

  public ThumbnailItem setTInfo(String tInfo) {
    this.tInfo = tInfo;
    return this;
  }

  @n
  @c_2("pti")
  private String pti;

  public ThumbnailItem setPti(String pti) {
    this.pti = pti;
    return this;
  }

  @n
  @c_2("ogDt")
  private String ogDt;

  public String getOgDt() {
    return ogDt;
  }

  public ThumbnailItem setOgDt(String ogDt) {
    this.ogDt = ogDt;
    return this;
  }

  @n
  @c_2("parId")
  private Integer parId;

  public Integer getParId() {
    return parId;
  }

  public ThumbnailItem setParId(Integer parId) {
    this.parId = parId;
    return this;
  }

  @n
  @c_2("noLk")
  private String noLk;

  public String getNoLk() {
    return noLk;
  }

  public ThumbnailItem setNoLk(String noLk) {
    this.noLk = noLk;
    return this;
  }

  @n
  @c_2("noVw")
  private String noVw;

  public String getNoVw() {
    return noVw;
  }

  public ThumbnailItem setNoVw(String noVw) {
    this.noVw = noVw;
    return this;
  }

  @n
  @c_2("sch")
  private String sch;

  public ThumbnailItem setSch(String sch) {
    this.sch = sch;
    return this;
  }

  @c_2("eventId")
  private String eventId;

  public String getEventId() {
    return eventId;
  }

  public ThumbnailItem setEventId(String eventId) {
    this.eventId = eventId;
    return this;
  }

  @c_2("eventDetailId")
  private String eventDetailId;

  public String getEventDetailId() {
    return eventDetailId;
  }

  public ThumbnailItem setEventDetailId(String eventDetailId) {
    this.eventDetailId = eventDetailId;
    return this;
  }

  @c_2("extraInfo")
  private String extraInfo;

  public String getExtraInfo() {
    return extraInfo;
  }

  public void setExtraInfo(String extraInfo) {
    this.extraInfo = extraInfo;
  }

  @n
  @c_2("pI")
  private String pI;

  public String getPlayerInfo() {
    return pI;
  }

  public ThumbnailItem setPlayerInfo(String playerInfo) {
    this.pI = playerInfo;
    return this;
  }

  @c_2("isDw")
  private boolean downloaded;

  public boolean isDownloaded() {
    return downloaded;
  }

  public void setDownloaded(boolean downloaded) {
    this.downloaded = downloaded;
  }

  @n
  @c_2("tcCount")
  private Long count;

  public ThumbnailItem setCount(Long count) {
    this.count = count;
    return this;
  }

  @c_2("isHls")
  private boolean hls;

  public boolean isHls() {
    return hls;
  }

  public void setHls(boolean hls) {
    this.hls = hls;
  }

  @n
  @c_2("showNothig")
  private Boolean showNothig;

  public Boolean getShowNothig() {
    return showNothig;
  }

  public ThumbnailItem setShowNothig(Boolean showNothig) {
    this.showNothig = showNothig;
    return this;
  }

  @c_2("isPublic")
  private boolean publicFlag;

  public boolean isPublic() {
    return publicFlag;
  }

  public void setPublicFlag(boolean publicFlag) {
    this.publicFlag = publicFlag;
  }

  @Override
  public String toString() {
    // When eid is unset this returns the text "null"; it does not throw.
    return eid + "";
  }

  /**
   * True when conType starts with "video" and splits into two parts on '='.
   */
  public boolean isVideo() {
    // Returns true only for a non-null conType that starts with "video" and splits into exactly
    // two parts. "video=abc" is true, and so is "videoX=1", because only the prefix is tested.
    // "video" and "video=a=b" are false. "video=" is also false, because split drops the trailing
    // empty part.
    String controlType = this.getConType();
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

}
