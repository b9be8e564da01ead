package com.welderex.utils;

import android.content.res.Resources;

/**
 * The largest size, in px, at which an image element is drawn: the screen size. Larger images
 * are scaled down to fit it.
 */
public final class DisplayBounds {

    public static int maxWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    public static int maxHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

    private DisplayBounds() {
    }
}
