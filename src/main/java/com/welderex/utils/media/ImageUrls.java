package com.welderex.utils.media;

/** Another name of {@link MediaUtils}. */
public class ImageUrls extends MediaUtils {
}
