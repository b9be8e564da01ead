package com.welderex.utils.image;

/** Another name of {@link com.welderex.utils.media.MediaUtils}. */
public class ImageUrlHelper extends com.welderex.utils.media.MediaUtils {
}
