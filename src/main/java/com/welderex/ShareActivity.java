/*
 * Shares the media named by the launching intent's MEDIA_TYPE and MEDIA_PATH extras, with the
 * MEDIA_MESSAGE text, through the system share chooser, then closes when the chooser returns.
 * onCreate builds the share intent with WelderexHelper.createShareIntent and starts the chooser
 * with request code 1002; onActivityResult then ends the screen.
 */
package com.welderex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

public class ShareActivity extends MyFeedsReplyActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes whatever the request code or result, so the screen lasts only as long as the
        // chooser.
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
        String mediaType = getIntent().getStringExtra("MEDIA_TYPE");
        String mediaPath = getIntent().getStringExtra("MEDIA_PATH");
        getIntent().getStringExtra("MEDIA_LINK");
        String mediaMessage = getIntent().getStringExtra("MEDIA_MESSAGE");
        Context context = this;
        Intent intent = null;

        // A missing or empty message falls back to the via_welderex string.
        if (TextUtils.isEmpty(mediaMessage)) {
            mediaMessage = getResources().getString(R.string.via_welderex);
        }
        intent = WelderexHelper.createShareIntent(mediaMessage, mediaType, mediaPath, context);

        // When the helper returns null no chooser starts, and onActivityResult is never reached to
        // close the screen.
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.share_to)), 1002);
        }


    }


}
