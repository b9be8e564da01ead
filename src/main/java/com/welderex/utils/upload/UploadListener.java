/*
 * Receives one upload's outcome: the resulting file URL, or a failure without details.
 */
package com.welderex.utils.upload;

public interface UploadListener {

    void onUploadSuccess(String fileUrl);

    void onUploadFailed();
}
