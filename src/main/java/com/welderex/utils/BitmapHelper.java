package com.welderex.utils;

/** Another name of {@link WelderexHelper}. */
public class BitmapHelper extends WelderexHelper {
}
