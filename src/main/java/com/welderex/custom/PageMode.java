package com.welderex.custom;

/**
 * Switches over this enum must handle both constants.
 */
public enum PageMode {
	FEEDPAGE,
	PROFILE // Profile mode
}
