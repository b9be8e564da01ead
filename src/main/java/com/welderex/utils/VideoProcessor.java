package com.welderex.utils;

import android.content.Context;

/** Another name of {@link PostingHelper}. */
public class VideoProcessor extends PostingHelper {

    public VideoProcessor(String uniqueId, Context context) {
        super(uniqueId, context);
    }
}
