package com.welderex.utils;

/** Another name of {@link com.welderex.utils.media.MediaUtils}. */
public class UrlUtils extends com.welderex.utils.media.MediaUtils {
}
