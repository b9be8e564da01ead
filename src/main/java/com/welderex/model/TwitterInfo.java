/*
 * Carries a Twitter screen name and profile picture URL; toString returns the screen name, so it
 * is null until setScreen_name is called.
 */
package com.welderex.model;

public class TwitterInfo {
	private String profPicUrl		= null, screen_name	= null;

	public String getProfPicUrl() {
		return profPicUrl;
	}

	public String getScreen_name() {
		return screen_name;
	}

	public void setProfPicUrl(String profPicUrl) {
		this.profPicUrl = profPicUrl;
	}

	public void setScreen_name(String screen_name) {
		this.screen_name = screen_name;
	}

	@Override
	public String toString() {
		return screen_name;
	}
}
