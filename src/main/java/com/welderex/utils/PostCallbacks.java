package com.welderex.utils;

/** Holds the upload callback under the name the posting code uses. */
public final class PostCallbacks {

    private PostCallbacks() {
    }

    /** Another name of {@link com.welderex.utils.upload.UploadListener}. */
    public interface UploadListener extends com.welderex.utils.upload.UploadListener {
    }
}
