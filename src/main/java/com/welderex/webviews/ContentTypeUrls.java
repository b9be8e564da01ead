/*
 * Tags URLs with a "?contentType=<type>" suffix, and detects or removes the audioStream tag.
 */
package com.welderex.webviews;

public class ContentTypeUrls {

    public static String  audioStreamType = "audioStream";

    public static String appendContentType(String url, String contentType){
        // Always uses "?", even if the URL already has a query: "a/b" becomes
        // "a/b?contentType=audioStream".
        return url + "?contentType=" + contentType;
    }

    public static boolean hasContentType(String url) {

        return url.toLowerCase().endsWith("?contentType=".toLowerCase() + audioStreamType.toLowerCase());
    }

    public static String stripContentType(String url){
        String tempUrl = String.copyValueOf(url.toCharArray(), 0, url.length());

        // This match is case-sensitive, unlike hasContentType.
        if(tempUrl.endsWith("?contentType=" + audioStreamType)){
            int lastIndex = tempUrl.indexOf("?contentType=" + audioStreamType);
            tempUrl = tempUrl.substring(0, lastIndex);
        }
        return tempUrl;
    }
}
