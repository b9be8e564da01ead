/*
 * Resolves colour and drawable resources for the bottom bar, choosing between the plain Resources
 * lookups and ContextCompat according to AppUtils.autoPlay; createBackground wraps a resolved
 * colour in a ColorDrawable.
 */
package com.welderex.ui.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.welderex.utils.AppUtils;

public class BottomBarColorResolver {

    /**
     * With AppUtils.autoPlay set, Resources.getColor(int) is used, which ignores the theme;
     * otherwise ContextCompat picks the theme-aware call where the platform has one.
     */
    public int getColor(Context context , int colorId) {
        if(AppUtils.autoPlay) {
            return context.getResources().getColor(colorId);
        }
        else {
            return ContextCompat.getColor(context,colorId);
        }
    }

    /**
     * A plain background of the given colour, resolved like getColor.
     */
    public Drawable createBackground(Context context, int colorId) {
        return new ColorDrawable(getColor(context, colorId));
    }

    public Drawable getDrawable(Context context, int drawableId) {
        if(AppUtils.autoPlay) {
            return context.getResources().getDrawable(drawableId);
        }
        else {
            return ContextCompat.getDrawable(context,drawableId);
        }
    }
}
