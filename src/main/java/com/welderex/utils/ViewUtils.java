package com.welderex.utils;

/** Another name of {@link WelderexHelper}. */
public class ViewUtils extends WelderexHelper {
}
