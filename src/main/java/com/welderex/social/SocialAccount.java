/*
 * Shows the social account manager screen by inflating its layout on top of the
 * MyFeedsReplyActivity setup.
 */
package com.welderex.social;

import android.os.Bundle;

import com.welderex.custom.MyFeedsReplyActivity;
import com.live.hootout.R;

public class SocialAccount extends MyFeedsReplyActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socialmanager);
	}
}
