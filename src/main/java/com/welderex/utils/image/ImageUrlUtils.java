package com.welderex.utils.image;

/** Another name of {@link com.welderex.utils.media.MediaUtils}. */
public class ImageUrlUtils extends com.welderex.utils.media.MediaUtils {
}
