/*
 * Holds no state; the constructor accepts an Activity and ignores it.
 */
package com.welderex.custom;

import android.app.Activity;

public class ActivityHelper
{

	public ActivityHelper(Activity activity)
	{
	}
}
