/*
 * Stores a user's tokens and setup strings for several social platforms, plus expiry, registration
 * date, profile id and sub-tokens. Most accessors pass fields through, but the Facebook pair reads
 * a combined value: fbToken may hold "token#!#key". getFbToken returns the part before the
 * separator, and getFbPrimaryKey derives and caches the part after it, falling back to fbKey.
 * Because getFbPrimaryKey writes its result into the field, later changes to fbToken or fbKey
 * leave it unchanged unless setFbPrimaryKey resets it.
 */
package com.welderex.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class TokenTableDTO implements Serializable {
	private String fbToken, twitToken, fbPermission, googleToken,linkdinToken, googleAccToken,
			fbPrimaryKey, fbKey, fbGrpInfo,wpInfo,linkdinId,postSetting,multiAccountSetupJSON,pageInfo,tumblrToken,tumblrPageInfo,youtubeToken,youtubeIdentifier;
	/**
	 * Starts true and changes only through setAskAgain.
	 */
	private boolean askAgain		=true;
	/**
	 * Public as well as reachable through its accessors, so code may set it either way.
	 */
	public String platform;
	private Long expTime;
	private Date linkedInReg;
	private ArrayList<String> subTokens;
	/**
	 * Boxed but starts at 0, so it is null only if setProfileId(null) is called.
	 */
	private Integer profileId		= 0;
	public Long getExpTime() {
		return expTime;
	}

	public String getFbGrpInfo() {
		return fbGrpInfo;
	}

	public String getFbKey() {
		return fbKey;
	}
	public String getFbPermission() {
		return fbPermission;
	}
	public String getFbPrimaryKey() {
		// "#!#" holds no regex metacharacters, so split treats it literally; with fbToken
		// "abc#!#123" this sets the key to "123". The token needs text after the separator,
		// because split drops trailing empty strings and index 1 would not exist for "abc#!#".
		if(fbPrimaryKey==null&& fbToken!=null&&fbToken.contains("#!#")){
			fbPrimaryKey = fbToken.split("#!#")[1];
		}
		// Runs only when no key was set and none came from fbToken, so a key inside a combined
		// token wins over fbKey.
		if(fbPrimaryKey==null&& fbKey!=null){
			fbPrimaryKey = fbKey;
		}
		return fbPrimaryKey;
	}
	public String getFbToken() {
		// Gives "abc" for "abc#!#123"; a token without the separator comes back unchanged, and the
		// field itself is never rewritten.
		if(fbToken!=null&&fbToken.contains("#!#"))
			return fbToken.split("#!#")[0];
		return fbToken;
	}

	public String getGoogleAccToken() {
		return googleAccToken;
	}

	public String getGoogleToken() {
		return googleToken;
	}

	public String getLinkdinId() {
		return linkdinId;
	}
	
	public String getLinkdinToken() {
		return linkdinToken;
	}

	public Date getLinkedInReg() {
		return linkedInReg;
	}

	public String getMultiAccountSetupJSON() {
		return multiAccountSetupJSON;
	}
	
	public String getPageInfo() {
		return pageInfo;
	}

	public String getPlatform() {
		return platform;
	}

	public String getPostSetting() {
		return postSetting;
	}

	public Integer getProfileId() {
		return profileId;
	}

	public ArrayList<String> getSubTokens() {
		return subTokens;
	}
	public String getTumblrPageInfo() {
		return tumblrPageInfo;
	}
	public String getTumblrToken() {
		return tumblrToken;
	}
	public String getTwitToken() {
		return twitToken;
	}

	public String getWpInfo() {
		return wpInfo;
	}

	public String getYoutubeIdentifier() {
		return youtubeIdentifier;
	}

	public String getYoutubeToken() {
		return youtubeToken;
	}

	public boolean isAskAgain() {
		return askAgain;
	}

	public void setAskAgain(boolean askAgain) {
		this.askAgain = askAgain;
	}

	public void setExpTime(Long expTime) {
		this.expTime = expTime;
	}

	public void setFbGrpInfo(String fbGrpInfo) {
		this.fbGrpInfo = fbGrpInfo;
	}

	public void setFbKey(String fbKey) {
		this.fbKey = fbKey;
	}

	public void setFbPermission(String fbPermission) {
		this.fbPermission = fbPermission;
	}

	public void setFbPrimaryKey(String fbPrimaryKey) {
		this.fbPrimaryKey = fbPrimaryKey;
	}

	public void setFbToken(String fbToken) {
		this.fbToken = fbToken;
	}

	public void setGoogleAccToken(String googleAccToken) {
		this.googleAccToken = googleAccToken;
	}

	public void setGoogleToken(String googleToken) {
		this.googleToken = googleToken;
	}

	public void setLinkdinId(String linkdinId) {
		this.linkdinId = linkdinId;
	}

	public void setLinkdinToken(String linkdinToken) {
		this.linkdinToken = linkdinToken;
	}

	public void setLinkedInReg(Date linkedInReg) {
		this.linkedInReg = linkedInReg;
	}

	public void setMultiAccountSetupJSON(String multiAccountSetupJSON) {
		this.multiAccountSetupJSON = multiAccountSetupJSON;
	}
	
	public void setPageInfo(String pageInfo) {
		this.pageInfo = pageInfo;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setPostSetting(String postSetting) {
		this.postSetting = postSetting;
	}

	public void setProfileId(Integer profileId) {
		this.profileId = profileId;
	}

	public void setSubTokens(ArrayList<String> subTokens) {
		this.subTokens = subTokens;
	}

	public void setTumblrPageInfo(String tumblrPageInfo) {
		this.tumblrPageInfo = tumblrPageInfo;
	}

	public void setTumblrToken(String tumblrToken) {
		this.tumblrToken = tumblrToken;
	}

	public void setTwitToken(String twitToken) {
		this.twitToken = twitToken;
	}

	public void setWpInfo(String wpInfo) {
		this.wpInfo = wpInfo;
	}

	public void setYoutubeIdentifier(String youtubeIdentifier) {
		this.youtubeIdentifier = youtubeIdentifier;
	}

	public void setYoutubeToken(String youtubeToken) {
		this.youtubeToken = youtubeToken;
	}
}
