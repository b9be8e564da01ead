/*
 * Static helpers for media work: building a default social account record, forcing screen
 * brightness, turning image paths into absolute https URLs with a size query, moving a view above
 * the navigation bar, and evicting every cached size variant of an image from the Fresco pipeline.
 * The methods keep no state of their own. The three URL builders share one sequence: a relative
 * path is joined to a base host, and the result is then rebuilt as https with repeated slashes
 * collapsed.
 */
package com.welderex.utils.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.welderex.model.SocialInfo;
import com.welderex.utils.AppUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;

import org.apache.commons.lang3.StringUtils;

public class MediaUtils {

    /**
     * profileId fills the profile id, the account and the account name alike; the picture starts
     * empty, the record is a person rather than a page, and it is marked for posting.
     */
    public static SocialInfo createSocialInfo(String firstName, String profileId) {
        SocialInfo userInfo = new SocialInfo();
        userInfo.setFirstName(firstName);
        userInfo.setIsPage(false);
        userInfo.setProfileId(profileId);
        userInfo.setProfilePic("");
        userInfo.setToPost(true);
        userInfo.setSocialAccount(profileId);
        userInfo.setSocialAccName(profileId);
        return userInfo;
    }

    public static void setMaxBrightness(Activity activity, int brightnessLevel) {
        try {
            // Without the WRITE_SETTINGS grant nothing changes at all, neither the system settings
            // nor the window.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(
                    activity, "android.permission.WRITE_SETTINGS")) {
                return;
            }
            ContentResolver cResolver = activity.getContentResolver();
            try {
                // At system brightness 255 the method returns before touching the window as well.
                boolean alreadyMax = android.provider.Settings.System.getInt(cResolver,
                        Settings.System.SCREEN_BRIGHTNESS) == 255;
                if (alreadyMax) {
                    return;
                }
                boolean autoBrightnessMode = android.provider.Settings.System.getInt(cResolver,
                        Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;

                // Automatic mode is switched to manual in the system settings, and it stays manual
                // after this activity is gone.
                if (autoBrightnessMode) {
                    Settings.System.putInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // This window attribute affects only this activity's window while it is shown.
            android.view.WindowManager.LayoutParams winParams = activity.getWindow().getAttributes();
            winParams.screenBrightness = 100;

            activity.getWindow().setAttributes(winParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String buildProfileImageUrl(String url) {
        if (url != null) {
            if (url.startsWith("http")) {
                if (!url.startsWith("https")) {
                    url = url.replaceFirst("http", "https");
                }
            } else {
                if (url.startsWith("/")) {
                    url = url.replaceFirst("/", "");
                }
                // When the marker occurs exactly twice, its first occurrence together with
                // "?title=" is cut out wherever it sits, plus a slash left at the start; one or
                // three occurrences are kept as they are.
                if (StringUtils.countMatches(url, "hootimg/imageview") == 2) {
                    url = url.replaceFirst("hootimg\\/imageview\\?title\\=", "");
                    if (url.startsWith("/")) {
                        url = url.replaceFirst("/", "");
                    }
                }
                if (!url.contains("userprofileimg")) {
                    url = "/userprofileimg/" + url;
                }
                // Drop the base URL's trailing slash when the path already starts with one.
                url = (url.startsWith("/") ? "https://app.example/".substring(0, 19) : "https://app.example/") + url;
            }
            url += "?s=100";
            url = "https://" + url.replaceAll("https\\:\\/\\/", "").replaceAll("\\/+", "/");
        }
        return url;
    }

    public static String buildSmallImageUrl(String url) {
        if (url != null) {
            if (url.startsWith("http")) {
                if (!url.startsWith("https")) {
                    url = url.replaceFirst("http", "https");
                }
            } else {
                if (url.startsWith("/")) {
                    url = url.replaceFirst("/", "");
                }
                if (StringUtils.countMatches(url, "hootimg/imageview") == 2) {
                    url = url.replaceFirst("hootimg\\/imageview\\?title\\=", "");
                    if (url.startsWith("/")) {
                        url = url.replaceFirst("/", "");
                    }
                }
                url = (url.startsWith("/") ? "https://app.example/".substring(0, 19) : "https://app.example/") + url;
            }
            url += "?s=100";
            url = "https://" + url.replaceAll("https\\:\\/\\/", "").replaceAll("\\/+", "/");
        }
        return url;
    }

    /**
     * Same steps as buildProfileImageUrl, but the size query is "?s=600" and is added only when
     * isPreview is true; otherwise no size query is appended.
     */
    public static String buildImageUrl(String url, boolean isPreview) {
        if (url != null) {
            if (url.startsWith("http")) {
                if (!url.startsWith("https")) {
                    url = url.replaceFirst("http", "https");
                }
            } else {
                if (url.startsWith("/")) {
                    url = url.replaceFirst("/", "");
                }
                if (StringUtils.countMatches(url, "hootimg/imageview") == 2) {
                    url = url.replaceFirst("hootimg\\/imageview\\?title\\=", "");
                    if (url.startsWith("/")) {
                        url = url.replaceFirst("/", "");
                    }
                }
                if (!url.contains("userprofileimg")) {
                    url = "/userprofileimg/" + url;
                }
                url = (url.startsWith("/") ? "https://app.example/".substring(0, 19) : "https://app.example/") + url;
            }
            if (isPreview) {
                url += "?s=600";
            }
            url = "https://" + url.replaceAll("https\\:\\/\\/", "").replaceAll("\\/+", "/");
        }
        return url;
    }

    /**
     * Applies the navigation bar height as the bottom margin through setBottomMargin.
     */
    public static void applyBottomMargin(View view) {
        setBottomMargin(view, 0);
    }

    /**
     * The bottom margin is set to AppUtils.navigationBarHeightPx and the other three margins are reset to 0.
     * Nothing changes when the count is 0 or below. The view must carry
     * RelativeLayout.LayoutParams, or the cast throws.
     */
    public static void setBottomMargin(View view, int marginLeft) {
        if (AppUtils.navigationBarHeightPx > 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);
            // Setting the params back on the view makes it lay itself out again with the new
            // margins.
            view.setLayoutParams(params);
        }
    }

    /**
     * This covers the URL as given, the URL without its query, each size 100, 200 and 600, and the
     * same set with .jpg, .webp, .png and .jpeg removed. For example, "x/p.jpg?s=600" also yields
     * "x/p.jpg?s=100" and "x/p?s=200". Each of these is evicted from the image cache, so the
     * next load fetches the new image. Nothing happens when there is no image pipeline.
     */
    public static void evictImageSizes(String remoteImageUrl) {
        Uri mImageUri;
        ImagePipeline mImagePipeline = Fresco.getImagePipeline();
        if (mImagePipeline != null) {
            mImageUri = Uri.parse(remoteImageUrl);
            mImagePipeline.evictFromCache(mImageUri);
            // Without a "?" the split yields the whole URL, so the first two evictions hit the
            // same key.
            String[] splits = remoteImageUrl.split("\\?");
            String originalImageUrl = splits[0];
            mImageUri = Uri.parse(originalImageUrl);
            mImagePipeline.evictFromCache(mImageUri);
            mImageUri = Uri.parse(originalImageUrl + "?s=100");
            mImagePipeline.evictFromCache(mImageUri);
            mImageUri = Uri.parse(originalImageUrl + "?s=200");
            mImagePipeline.evictFromCache(mImageUri);
            mImageUri = Uri.parse(originalImageUrl + "?s=600");
            mImagePipeline.evictFromCache(mImageUri);
            // replaceAll drops every occurrence, so an extension-like piece inside a folder name
            // is removed too; ".jpg" does not match ".jpeg", which is why ".jpeg" needs its own
            // pass.
            String unJpgOriginalImageUrl = originalImageUrl.replaceAll("\\.jpg", "");
            unJpgOriginalImageUrl = unJpgOriginalImageUrl.replaceAll("\\.webp", "");
            unJpgOriginalImageUrl = unJpgOriginalImageUrl.replaceAll("\\.png", "");
            unJpgOriginalImageUrl = unJpgOriginalImageUrl.replaceAll("\\.jpeg", "");
            mImageUri = Uri.parse(unJpgOriginalImageUrl);
            mImagePipeline.evictFromCache(mImageUri);
            mImageUri = Uri.parse(unJpgOriginalImageUrl + "?s=100");
            mImagePipeline.evictFromCache(mImageUri);
            mImageUri = Uri.parse(unJpgOriginalImageUrl + "?s=200");
            mImagePipeline.evictFromCache(mImageUri);
            mImageUri = Uri.parse(unJpgOriginalImageUrl + "?s=600");
            mImagePipeline.evictFromCache(mImageUri);
        }
    }
}
