/*
 * Two-method callback, one for a primary action and one for a secondary action.
 */
package com.welderex.ui;

public interface ActionCallback
{	
	void onPrimary();
	void onSecondary();
}
