package com.welderex.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of the default typefaces (Typeface.DEFAULT, MONOSPACE, SERIF, SANS_SERIF) with a
 * font from the assets, so that views without their own font use the app font.
 */
public final class FontOverride {

    private FontOverride() {
    }

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        try {
            Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
            Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, font);
        } catch (Exception e) {
            AppLog.verboseWithThrowable("FontOverride", "font not replaced: " + staticTypefaceFieldName, e);
        }
    }
}
