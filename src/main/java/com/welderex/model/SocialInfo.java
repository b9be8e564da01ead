/*
 * Holds one social account's identity, access token and profile picture, plus flags for posting to
 * it, whether it is a page and whether it is a pro account. It is Serializable. Every field is set
 * only through setters, so an instance starts with null strings and false flags.
 */
package com.welderex.model;

import java.io.Serializable;

public class SocialInfo implements Serializable {
	/**
	 * Fixed so that serialized instances still read back after compatible field changes; changing
	 * it makes earlier serialized data fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String displayName, socialAccount,socialAccName, accessToken, profilePic,firstName,lastName,profileId;
	/**
	 * isToPost has no initializer, so it defaults to false like the other two.
	 */
	private boolean isToPost,isPage=false,isProUser=false;
	private String uId;

	public String getAccessToken() {
		return accessToken;
	}
	public String getDisplayName() {
		return displayName;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getProfileId() {
		return profileId;
	}
	public String getProfilePic() {
		return profilePic;
	}
	public String getSocialAccName() {
		return socialAccName;
	}
	public String getSocialAccount() {
		return socialAccount;
	}
	public String getuId() {
		return uId;
	}
	public boolean isPage() {
		return isPage;
	}
	public boolean isProUser() {
		return isProUser;
	}
	public boolean isToPost() {
		return isToPost;
	}
	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public void setIsPage(boolean isPage) {
		this.isPage = isPage;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public void setProUser(boolean isProUser) {
		this.isProUser = isProUser;
	}
	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	public void setProfilePic(String profilePic) {
		this.profilePic = profilePic;
	}
	public void setSocialAccName(String socialAccName) {
		this.socialAccName = socialAccName;
	}
	public void setSocialAccount(String socialAccount) {
		this.socialAccount = socialAccount;
	}
	public void setToPost(boolean isToPost) {
		this.isToPost = isToPost;
	}
	public void setuId(String uId) {
		this.uId = uId;
	}
}
