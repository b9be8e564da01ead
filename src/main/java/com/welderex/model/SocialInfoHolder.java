/*
 * Groups a list of SocialInfo entries under one account type string; both stay null until set.
 */
package com.welderex.model;

import java.util.ArrayList;

public class SocialInfoHolder {
	private String accountType;
	private ArrayList<SocialInfo> socialInfo;
	
	public String getAccountType() {
		return accountType;
	}
	/**
	 * Returns the stored list itself, so a caller's edits change this holder.
	 */
	public ArrayList<SocialInfo> getSocialInfo() {
		return socialInfo;
	}
	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}
	public void setSocialInfo(ArrayList<SocialInfo> socialInfo) {
		this.socialInfo = socialInfo;
	}
	
}
