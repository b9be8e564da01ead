/*
 * Carries one notification row. NotificationDaoImpl binds its getters to NotificationTable columns
 * and rebuilds it through the setters and the public time field, and Gson maps it to and from JSON
 * under the SerializedName keys. Through BaseModel it is Serializable. The DAO creates instances
 * with the implicit no-argument constructor, so declaring a constructor with parameters alone
 * would break it.
 */
package com.welderex.database.entities;

import com.google.gson.annotations.SerializedName;

public class NotificationEntity extends BaseModel {
    /**
     * Nullable: the DAO binds NULL when it is null and sets it back to null when the column is
     * NULL.
     */
    @SerializedName("id")
    private Long id;

    @SerializedName("contentImg")
    private String contentImg;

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

    /**
     * Stored in the Action column and read back with getInt, so it must stay an int.
     */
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

    @SerializedName("actUid")
    private int actUid;

    public String getActUserName() {
        return actUserName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @SerializedName("exId")
    private int exampleId;

    /**
     * Maps to the NotiReceiverUser column, as senderUserId maps to NotiSenderUser.
     */
    @SerializedName("ruid")
    private int receiverUserId;

    @SerializedName("suid")
    private int senderUserId;

    @SerializedName("exUid")
    private int exampleUid;

    /**
     * A long, stored and read with bindLong and getLong.
     */
    @SerializedName("count")
    private long count;

    public void setExampleUid(int exampleUid) {
        this.exampleUid = exampleUid;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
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
     * Package-private, unlike the other fields, but Gson and the DAO still reach it, Gson by
     * reflection and the DAO through the accessors.
     */
    @SerializedName("extraInfo")
    String extraInfo;

    public String getExtraInfo() {
        return extraInfo;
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
     * Stored as 1 or 0 in the Seen column, and any nonzero value reads back as true.
     */
    @SerializedName("seen")
    private boolean seen;

    public String getContentImg() {
        return contentImg;
    }

    @SerializedName("uqName")
    private String uqName;

    /**
     * Public because the DAO reads and writes it directly. findPage and deleteOldest order rows by
     * this value, newest first.
     */
    @SerializedName("time")
    public long time;

}
