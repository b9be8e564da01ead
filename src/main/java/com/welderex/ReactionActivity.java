/*
 * Shows the reaction_activity layout on top of MyFeedsReplyActivity's setup, with no behavior of
 * its own.
 */
package com.welderex;

import android.os.Bundle;

import com.welderex.custom.MyFeedsReplyActivity;
import com.live.hootout.R;

public class ReactionActivity extends MyFeedsReplyActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reaction_activity);



    }
}
