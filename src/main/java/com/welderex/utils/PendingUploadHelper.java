package com.welderex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * Sends a finished post (PostContent as JSON, as the creator hands it back) to its upload
 * service: video posts to the video upload, the others to the image upload. The post is saved
 * among the pending posts first, so it is sent again if the upload is cut off. Without a post,
 * the pending posts already saved are sent again.
 */
public class PendingUploadHelper {

    private final Activity activity;

    public PendingUploadHelper(Activity activity) {
        this.activity = activity;
    }

    public void dispatchUpload(String postJson) {
        Context context = AppUtils.getAppContext(activity);
        if (postJson == null) {
            WelderexHelper.startInvokerService(context);
            return;
        }
        PostContent post = new Gson().fromJson(postJson, PostContent.class);
        if (post == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
        if (post.getPostId() != null) {
            PostContent saved = PostManager.findPost(prefs, post.getPostId());
            if (saved == null) {
                PostManager.savePost(post, prefs);
            } else {
                post = saved;
            }
        }
        if ("video".equalsIgnoreCase(post.getDescription())) {
            WelderexHelper.scheduleUpload(post, context);
        } else {
            WelderexHelper.queueUpload(post, context);
        }
    }
}
