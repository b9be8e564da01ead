/*
 * Holds batch-upload settings; strings default to empty and ids to zero.
 */
package com.welderex.batch_uploading;

public class BatchUploadParams {

    public String topic = "";
    public int userId = 0;
    public long eventId = 0;
    public String languageCode = "";
    public String replacementHashtags = "";

}
