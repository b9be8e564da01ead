/*
 * Carries one action record: the users involved with their names and image, a target id, an action
 * code, a repeat count, date text, extra info and a seen flag. The static NOTE constants give each
 * action kind a distinct number. The class is Serializable without a declared serialVersionUID, so
 * the JVM derives one from the class shape, and adding or changing fields changes it.
 */
package com.welderex.model;

import java.io.Serializable;

public class UserActionDTO implements Serializable {

	/**
	 * Public and not final, so any code can reassign these codes, and every reader then sees the
	 * new value.
	 */
	public static int NOTEDWNLD = 4;
	public static int NOTEFAVRITE = 5;
	public static int NOTEVIEW = 6;
	public static int NOTEFOLLOWPUBLISH = 7;
	public static int NOTE_PRIVATE_SHARE = 8;
	public static int NOTEPAYMENT = 9;
	public static int NOTEEMOTED = 10;
	public static int NOTEFOLLOW = 11;
	public static int NOTECOMMENTAPPROVE = 12;
	public static int NOTECONSHARED = 13;
	
	/**
	 * These take 1 to 3, so together with the group above the codes run from 1 to 13 with no gaps
	 * or repeats.
	 */
	public static int NOTECOMNT = 1;
	public static int NOTESHARED = 2;
	public static int NOTELIKE = 3;
	/**
	 * noTimes starts at 1 rather than null, so a new record counts as one occurrence; the other
	 * Integers stay null until set.
	 */
	private Integer userId, forId, actionId, noTimes = 1, actUserId;
	private Long id;
	private String userName, actionInfo, compDate, exampleName, actUserName,
			actUserImg, extraInfo;
	/**
	 * Starts false; it is read and written through getIsSeen and setIsSeen rather than isSeen().
	 */
	private boolean isSeen			= false;

	public Integer getActUserId() {
		return actUserId;
	}

	public String getActUserImg() {
		return actUserImg;
	}

	public String getActUserName() {
		return actUserName;
	}

	public Integer getActionId() {
		return actionId;
	}

	public String getActionInfo() {
		return actionInfo;
	}

	public String getCompDate() {
		return compDate;
	}

	public String getExampleName() {
		return exampleName;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public Integer getForId() {
		return forId;
	}

	public Long getId() {
		return id;
	}

	public Integer getNoTimes() {
		return noTimes;
	}

	public Integer getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setActUserId(Integer actUserId) {
		this.actUserId = actUserId;
	}

	public void setActUserImg(String actUserImg) {
		this.actUserImg = actUserImg;
	}

	public void setActUserName(String actUserName) {
		this.actUserName = actUserName;
	}

	public void setActionId(Integer actionId) {
		this.actionId = actionId;
	}

	public void setActionInfo(String actionInfo) {
		this.actionInfo = actionInfo;
	}

	public void setCompDate(String compDate) {
		this.compDate = compDate;
	}

	public void setExampleName(String exampleName) {
		this.exampleName = exampleName;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public void setForId(Integer forId) {
		this.forId = forId;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setNoTimes(Integer noTimes) {
		this.noTimes = noTimes;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean getIsSeen() {
		return isSeen;
	}

	public void setIsSeen(boolean isSeen) {
		this.isSeen = isSeen;
	}
}
