/*
 * Notification data for Gson and Java serialization, with the same fields and JSON keys as
 * NotificationEntity plus hashTag and followIdentifier. NotificationDaoImpl works with
 * NotificationEntity, not this class, so this class has no table mapping. Every field is reached
 * through a getter and setter except time, which is public. The explicit no-argument constructor
 * lets Gson and plain code create an empty instance and then fill it through the setters or
 * reflection.
 */
package com.welderex.database.entities;

import com.google.gson.annotations.SerializedName;

public class NotificationModel extends BaseModel {


    /**
     * Boxed, so it is null until set, while the primitive fields start at 0 or false.
     */
    @SerializedName("id")
    private Long id;

    @SerializedName("contentImg")
    private String contentImg;


    /**
     * Null until set; this class does not replace a missing name with any default.
     */
    @SerializedName("actUserName")
    private String actUserName;

    public void setActUserImg(String actUserImg) {
        this.actUserImg = actUserImg;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    @SerializedName("actUserImg")
    private String actUserImg;

    @SerializedName("act")
    private int action;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public int getActUid() {
        return actUid;
    }

    public void setActUid(int actUid) {
        this.actUid = actUid;
    }

    public void setActUserName(String actUserName) {
        this.actUserName = actUserName;
    }

    public String getActUserImg() {
        return actUserImg;
    }

    public void setExampleId(int exampleId) {
        this.exampleId = exampleId;
    }

    public void setContentImg(String contentImg) {
        this.contentImg = contentImg;
    }

    /**
     * The annotation still applies to actUid, because only a blank line separates them.
     */
    @SerializedName("actUid")

    private int actUid;

    public String getActUserName() {
        return actUserName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Read under the JSON key exId.
     */
    @SerializedName("exId")
    private int exampleId;

    @SerializedName("ruid")
    private int receiverUserId;

    @SerializedName("suid")
    private int senderUserId;

    @SerializedName("exUid")
    private int exampleUid;

    @SerializedName("count")
    private long count;

    public void setExampleUid(int exampleUid) {
        this.exampleUid = exampleUid;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setFollowIdentifier(int followIdentifier) {
        this.followIdentifier = followIdentifier;
    }

    public void setHashTag(String hashTag) {
        this.hashTag = hashTag;
    }

    public long getCount() {
        return count;
    }

    public void setReceiverUserId(int receiverUserId) {
        this.receiverUserId = receiverUserId;
    }

    public void setUqName(String uqName) {
        this.uqName = uqName;
    }

    public int getExampleId() {
        return exampleId;
    }

    public void setSenderUserId(int senderUserId) {
        this.senderUserId = senderUserId;
    }

    public int getExampleUid() {
        return exampleUid;
    }

    /**
     * Package-private, but Gson still serializes it, because it reads fields by reflection
     * whatever their access.
     */
    @SerializedName("extraInfo")
    String extraInfo;

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getHashTag() {
        return hashTag;
    }

    public Long getId() {
        return id;
    }

    public int getReceiverUserId() {
        return receiverUserId;
    }

    public int getSenderUserId() {
        return senderUserId;
    }

    public long getTime() {
        return time;
    }

    public String getUqName() {
        return uqName;
    }

    public boolean isSeen() {
        return seen;
    }

    /**
     * False until set, both for a new instance and for JSON that omits the seen key.
     */
    @SerializedName("seen")
    private boolean seen;

    public String getContentImg() {
        return contentImg;
    }

    @SerializedName("uqName")
    private String uqName;

    /**
     * Public like NotificationEntity.time, so callers may read or assign it without the getter.
     */
    @SerializedName("time")
    public long time;

    /**
     * Only in this class, not in NotificationEntity.
     */
    @SerializedName("hashTag")
    private String hashTag;

    public int getFollowIdentifier() {
        return followIdentifier;
    }

    /**
     * Primitive, so it reads as 0 when the followIdentifier key is absent.
     */
    @SerializedName("followIdentifier")
    private int followIdentifier;

    /**
     * Needed explicitly only if another constructor is ever added, since the implicit one would
     * then disappear.
     */
    public NotificationModel() {
    }
}
