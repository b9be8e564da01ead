package com.welderex.utils.media;

/** Another name of {@link MediaUtils}. */
public class MediaHelper extends MediaUtils {
}
