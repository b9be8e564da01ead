package com.welderex.utils;

/** Another name of {@link com.welderex.utils.upload.UploadListener}. */
public interface UploadListener extends com.welderex.utils.upload.UploadListener {
}
