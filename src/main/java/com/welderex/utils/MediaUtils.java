package com.welderex.utils;

/** Another name of {@link ImageLoader}. */
public abstract class MediaUtils extends ImageLoader {
}
