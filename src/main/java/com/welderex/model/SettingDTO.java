/*
 * Holds one user's profile and display settings as plain fields. There is no constructor beyond
 * the default, so every field keeps its declared start value until a setter runs. Most accessors
 * pass the field straight through. getHashTags is the one that builds a value, joining the general
 * and event tag strings.
 */
package com.welderex.model;

public class SettingDTO {
	private String userName	= null, profileName	= null, deviceId,aboutMe=null, logoPath= null;
	private String profPicURL= null;
	/**
	 * Boxed, so it stays null until setIsProUser is called; a caller that unboxes isProUser()
	 * before then gets a NullPointerException.
	 */
	private Boolean isProUser=null;
	private String hashTags = null, eventHashTags=null;
	private boolean isLogoVisible = false,isGalleryVisible=true;
	private int effectoID;

	private boolean videoQualityHD = false,isTwitterSearchOn=false;

	public String getAboutMe() {
		return aboutMe;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public int getEffectoID() {
		return effectoID;
	}
	public String getEventHashTags() {
		return null;
	}
	/**
	 * Adds a space after hashTags only when it is non-null, then appends eventHashTags unless
	 * excluded; null parts become empty, so the result is never null. For example, "#a" and "#b"
	 * give "#a #b", "#a" with exclusion gives "#a " with a trailing space, and both null give "".
	 */
	public String getHashTags(boolean isExcludeEventTags) {
		return (hashTags!=null?(hashTags+" "):"")+ (isExcludeEventTags?"":((eventHashTags!=null?eventHashTags:"")));
	}
	public String getLogoPath() {
		return logoPath;
	}
	public String getProfPicURL() {
		return profPicURL;
	}
	public String getProfileName() {
		return profileName;
	}
	public String getUserName() {
		return userName;
	}
	public boolean isGalleryVisible() {
		return isGalleryVisible;
	}
	public boolean isLogoVisible() {
		return isLogoVisible;
	}
	public Boolean isProUser(){
		return isProUser;
	}
	public boolean isTwitterSearchOn() {
		return true;
	}
	public boolean isVideoQualityHD() {
		return videoQualityHD;
	}
	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public void setEffectoID(int effectoID) {
		this.effectoID = effectoID;
	}
	public void setEventHashTags(String eventHashTags) {
		this.eventHashTags = eventHashTags;
	}
	public void setHashTags(String hashTags) {
		this.hashTags = hashTags;
	}
	public void setIsGalleryVisible(boolean isGalleryVisible) {
		this.isGalleryVisible = isGalleryVisible;
	}
	public void setIsLogoVisible(boolean isLogoVisible) {
		this.isLogoVisible = isLogoVisible;
	}
	public void setIsProUser(boolean isProUser) {
		this.isProUser = isProUser;
	}
	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}
	public void setProfPicURL(String profPicURL) {
		this.profPicURL = profPicURL;
	}
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	public void setTwitterSearchOn(boolean isTwitterSearchOn) {
		this.isTwitterSearchOn = isTwitterSearchOn;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setVideoQualityHD(boolean videoQualityHD) {
		this.videoQualityHD = videoQualityHD;
	}
}
