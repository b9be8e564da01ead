package com.welderex.utils;

import android.content.Context;
import android.net.Uri;

/**
 * The file path behind a file:// or content:// Uri (content without a path is copied to the
 * cache first).
 */
public final class UriPathResolver {

    private UriPathResolver() {
    }

    public static String getPath(Context context, Uri uri) {
        return WelderexHelper.getFilePathFromUri(context, uri);
    }
}
