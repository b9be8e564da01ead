package com.welderex.utils.media;

/** Another name of {@link MediaUtils}. */
public class ImageUrlUtils extends MediaUtils {
}
