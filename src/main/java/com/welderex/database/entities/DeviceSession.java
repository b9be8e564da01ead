/*
 * Holds device session values that Gson maps to and from JSON under the keys in the SerializedName
 * annotations, through plain getters and setters over five private fields. Through BaseModel it is
 * also Java-Serializable. It has no declared constructor, so the implicit no-argument one runs,
 * and the field initializers apply whenever an instance is built.
 */
package com.welderex.database.entities;

import com.google.gson.annotations.SerializedName;

public final class DeviceSession extends BaseModel {

    @SerializedName("ID")
    private boolean idFlag;

    @SerializedName("DFP")
    private String deviceFingerprint;

    /**
     * Starts at 0 and stays 0 unless a setter or the JSON sets it.
     */
    @SerializedName("FL")
    private long fileLimit = 0;

    /**
     * Same default as fileLimit.
     */
    @SerializedName("DL")
    private long downloadLimit = 0;

    @SerializedName("AU")
    private String authUser;

    public String getAuthUser() {
        return authUser;
    }

    public void setDownloadLimit(long downloadLimit) {
        this.downloadLimit = downloadLimit;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public void setIdFlag(boolean idFlag) {
        this.idFlag = idFlag;
    }

    public void setFileLimit(long fileLimit) {
        this.fileLimit = fileLimit;
    }

    public void setDeviceFingerprint(String deviceFingerprint) {
        this.deviceFingerprint = deviceFingerprint;
    }

    public boolean isIdFlag() {
        return idFlag;
    }

    public boolean isCompleted() { return idFlag; }

    public String getFilePath() { return deviceFingerprint; }

    public String getDeviceFingerprint() {
        return deviceFingerprint;
    }

    public long getDownloadLimit() {
        return downloadLimit;
    }

    public long getFileLimit() {
        return fileLimit;
    }
}
