package com.welderex.upload;

import android.content.Context;
import android.content.SharedPreferences;

import com.evernote.android.job.Job;
import com.welderex.utils.AppUtils;
import com.welderex.utils.PostContent;
import com.welderex.utils.PostManager;
import com.welderex.utils.WelderexHelper;

/**
 * Background job that hands a saved post to its upload service: videos to the video upload,
 * other posts to the image upload. The post is the one given to the constructor or, when that is
 * null, the saved post whose postId is the job's "postId" extra.
 */
public class PostUploader extends Job {
    public static final String TAG = "PostUploader";

    private final PostContent content;

    public PostUploader(PostContent content) {
        this.content = content;
    }

    @Override
    protected Job.Result onRunJob(Job.Params params) {
        PostContent post = content;
        if (post == null) {
            String postId = params.getExtras().getString("postId", null);
            if (postId == null) {
                return Job.Result.FAILURE;
            }
            SharedPreferences prefs = AppUtils.getAppContext(getContext())
                    .getSharedPreferences(PostManager.postManagerKey, Context.MODE_PRIVATE);
            post = PostManager.findPost(prefs, postId);
            if (post == null) {
                return Job.Result.FAILURE;
            }
        }
        if ("video".equalsIgnoreCase(post.getDescription())) {
            WelderexHelper.scheduleUpload(post, getContext());
        } else {
            WelderexHelper.queueUpload(post, getContext());
        }
        return Job.Result.SUCCESS;
    }
}
