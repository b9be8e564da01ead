/*
 * Static helper whose only state is a few static fields. Most stored values (settings JSON,
 * language, video quality, permission and notification flags, unseen ids, templates) go through
 * prefs(), which opens the named preference file on AppUtils.getAppContext, so callers may pass
 * any context. File helpers build their paths through folder(), which prefers the app's external
 * files folder and falls back to internal storage, and they copy bytes with copyStream. Posts and
 * jobs reach the upload, processing and download services as Gson JSON in an Intent handed to
 * start(), which turns a failed start into a logged false. The runningServices set and the
 * keyboardVisible flag hold for the whole process and only reflect calls made through this class.
 */
package com.welderex.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.live.hootout.R;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.SettingDTO;
import com.welderex.model.SocialInfo;
import com.welderex.model.UsersDTO;
import com.welderex.model.VidProcessDTO;
import com.welderex.social.SocialAccountStore;
import com.welderex.utils.service.DownloadAssetsService;
import com.welderex.utils.service.InvokerService;
import com.welderex.utils.service.UploadImageService;
import com.welderex.utils.service.UploadVideoService;
import com.welderex.utils.service.VideoProcessorService;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app-wide static helper: files and folders, JSON, preferences, screen metrics, keyboard, and
 * starting the upload, processing and download services. The other helper names of this package
 * (AppHelper, CommonHelper, ...) extend it and add nothing.
 */
public class WelderexHelper {

    private static final String TAG = "WelderexHelper";
    /**
     * The "Settings" preference file holds the SettingDTO JSON, the language, the auto-post
     * language, the video quality and the current uid, under the keys that follow.
     */
    private static final String SETTINGS_PREFS = "Settings";
    private static final String SETTINGS_KEY = "SettingDTO";
    private static final String LANGUAGE_KEY = "SELECTED_LANGUAGE";
    private static final String AUTOPOST_LANGUAGE_KEY = "AUTOPOST_LANGUAGE";
    private static final String VIDEO_QUALITY_KEY = "VIDEO_QUALITY";
    private static final String UID_KEY = "CURRENT_UID";
    /**
     * Permission flags, notification switches and unseen ids each live in a preference file of
     * their own, so clearPreferences clears or keeps each of them as a whole.
     */
    private static final String PERMISSION_PREFS = "PERMISSION_REQUESTS";
    private static final String NOTIFICATION_OFF_PREFS = "NOTIFICATIONS_OFF";
    private static final String UNSEEN_PREFS = "UNSEEN_CALLS";
    private static final String UNSEEN_KEY = "UNSEEN_PARENT_IDS";
    /**
     * One preference file holds both the saved templates (EVENTS_KEY) and the camera slider list
     * (CAMERA_SLIDER_KEY), under two keys.
     */
    private static final String EVENTS_PREFS = "SHARED_PREF_EVENTS_DATA";
    private static final String EVENTS_KEY = "SHARED_PREF_EVENTS_KEY";
    private static final String CAMERA_SLIDER_KEY = "CAMERA_SLIDER_TEMPLATES";
    private static final String DEFAULT_TEMPLATE_PREFS = "DEFAULT_TEMPLATE_SHARED_PREF";
    /**
     * Tag of the message view, which lets removeNoFeedView find it again, so a parent shows one
     * message at a time.
     */
    private static final String NO_FEED_TAG = "NO_FEED_VIEW";
    /**
     * Matches for example "time=00:01:05.40" as the groups 00, 01 and 05.40. The fractional part
     * of the seconds is optional.
     */
    private static final Pattern FFMPEG_TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    /** Set by the settings screen while one of its features is switched on. */
    public static boolean isFeatureEnabled = false;

    /**
     * Names registered through enableService. The set is synchronized, so adds and removes from
     * different threads do not corrupt it, and isServiceRunning checks it before asking the
     * system.
     */
    private static final Set<String> runningServices = Collections.synchronizedSet(new HashSet<String>());
    private static final AtomicInteger nextViewId = new AtomicInteger(1);
    private static boolean keyboardVisible = false;

    /**
     * Protected so the other helper names can extend the class. Every member is static, so no
     * instance is needed.
     */
    protected WelderexHelper() {
    }

    // ---------------------------------------------------------------- JSON

    public static String jsonElementToString(JsonElement element) {
        // A Java null and a JSON null both give null, so callers check only one case.
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // A primitive gives its bare text: the JSON "abc" gives abc and 12 gives "12". An object
        // or array gives its JSON text, such as {"a":1}.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /**
     * asString, jsonNodeToString and getStringValue all delegate, so a change belongs in
     * jsonElementToString alone.
     */
    public static String asString(JsonElement element) {
        return jsonElementToString(element);
    }

    public static String jsonNodeToString(JsonElement element) {
        return jsonElementToString(element);
    }

    public static String getStringValue(JsonElement element) {
        return jsonElementToString(element);
    }

    public static JsonObject parseJsonObject(String json) {
        // Null or empty text gives null without parsing.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // Valid JSON that is not an object, such as "[1]" or "5", also gives null. Malformed
            // text makes parseString throw, and that throw is logged and turned into null below.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            AppLog.verboseWithThrowable(TAG, "parseJsonObject", e);
            return null;
        }
    }

    public static JsonObject parseJson(String json) {
        return parseJsonObject(json);
    }

    public static JsonObject parseObject(String json) {
        return parseJsonObject(json);
    }

    public static JsonElement parse(String json) {
        // Unlike parseJsonObject, this catches no parse error, so malformed text throws to the
        // caller. Only null is screened out.
        return json == null ? null : JsonParser.parseString(json);
    }

    public static JsonObject parse(JsonParser parser, String json) {
        return parseJsonObject(json);
    }

    public static JsonObject getJsonObject(JsonParser parser, String json) {
        return parseJsonObject(json);
    }

    public static JsonObject parseProperty(JsonParser parser, String json) {
        return parseJsonObject(json);
    }

    public static JsonArray parseJsonArray(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            // The mirror of parseJsonObject: an object such as "{}" gives null here, and malformed
            // text is logged and gives null.
            return element.isJsonArray() ? element.getAsJsonArray() : null;
        } catch (RuntimeException e) {
            AppLog.verboseWithThrowable(TAG, "parseJsonArray", e);
            return null;
        }
    }

    public static JsonArray getJsonArray(JsonParser parser, String json) {
        return parseJsonArray(json);
    }

    /** The values of the given keys of a JSON object, in key order; a missing key gives null. */
    public static Object[] getJsonValues(String json, String... keys) {
        // The array has as many slots as there are keys even when the JSON is missing or cannot be
        // parsed, in which case every slot is null. The result is never null itself.
        Object[] values = new Object[keys.length];
        JsonObject object = parseJsonObject(json);
        if (object != null) {
            for (int i = 0; i < keys.length; i++) {
                JsonElement value = object.get(keys[i]);
                // Values stay JsonElements. Example: {"a":1} with keys a and b gives
                // [JsonPrimitive 1, null].
                values[i] = (value == null || value.isJsonNull()) ? null : value;
            }
        }
        return values;
    }

    /** Same as getJsonValues, as text. */
    public static String[] getJsonStrings(String json, String... keys) {
        String[] values = new String[keys.length];
        JsonObject object = parseJsonObject(json);
        if (object != null) {
            for (int i = 0; i < keys.length; i++) {
                // Example: {"n":5,"s":"x"} with keys n, s and z gives ["5", "x", null].
                values[i] = jsonElementToString(object.get(keys[i]));
            }
        }
        return values;
    }

    /** The media of a post: its media path holds a JSON array or a comma-separated list. */
    public static MediaList parseMedia(String mediaPath) {
        List<String> items = new ArrayList<>();
        if (!TextUtils.isEmpty(mediaPath)) {
            // Only text that starts with '[' after trimming is tried as JSON. If it does not parse
            // to an array, it falls back to the comma split.
            JsonArray array = mediaPath.trim().startsWith("[") ? parseJsonArray(mediaPath) : null;
            if (array != null) {
                for (JsonElement element : array) {
                    // Example: ["a.jpg","b.jpg"] gives a.jpg and b.jpg. A JSON null element adds a
                    // null entry.
                    items.add(jsonElementToString(element));
                }
            } else {
                for (String part : mediaPath.split(",")) {
                    if (!part.trim().isEmpty()) {
                        // Example: "a.jpg, b.jpg," gives a.jpg and b.jpg. Blank pieces are dropped
                        // and each piece is trimmed.
                        items.add(part.trim());
                    }
                }
            }
        }
        // A null or empty path gives an empty list, not null.
        return new MediaList(items);
    }

    public static final class MediaList {
        private final List<String> mediaList;

        MediaList(List<String> mediaList) {
            this.mediaList = mediaList;
        }

        public List<String> getMediaList() {
            // Returns the list that parseMedia filled, not a copy, so a caller's edits change what
            // this MediaList holds.
            return mediaList;
        }
    }

    // ---------------------------------------------------------------- text

    public static String identity(String text) {
        return text;
    }

    /** Null-safe text for display. */
    public static String checkText(String text) {
        return text == null ? "" : text;
    }

    public static String formatName(String name) {
        // Unlike checkText, this also trims, so "  Ann " gives "Ann".
        return name == null ? "" : name.trim();
    }

    public static String formatText(String text) {
        return text == null ? "" : text.trim();
    }

    /** A quoted comment for a notification line. */
    public static String formatComment(String comment) {
        // Example: "  nice " gives "\"nice\"". Null or empty gives "", with no quotes.
        return TextUtils.isEmpty(comment) ? "" : "\"" + comment.trim() + "\"";
    }

    /** Turns the \\uXXXX escapes the server sends back into the characters. */
    public static CharSequence decodeUnicodeEscapes(String text) {
        // unescapeJava also turns other Java escapes, such as \n or \t, into their characters.
        // Null stays null.
        return text == null ? null : StringEscapeUtils.unescapeJava(text);
    }

    /** True for text that uses characters beyond ASCII (e.g. Devanagari). */
    public static boolean isInvalidText(String text) {
        // Null gives false. Each UTF-16 unit is checked, so even an accented Latin letter such as
        // é makes the result true.
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 127) {
                return true;
            }
        }
        return false;
    }

    /** True when the text holds only letters and digits of any script, spaces, '#' and '_'. */
    public static boolean isPlainOrUnicodeText(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Combining marks are accepted, so vowel signs in scripts that use them pass. Example:
            // "#tag_1" gives true, "hi!" gives false, and null gives true.
            if (!Character.isLetterOrDigit(c) && !Character.isWhitespace(c) && c != '#' && c != '_'
                    && Character.getType(c) != Character.NON_SPACING_MARK
                    && Character.getType(c) != Character.COMBINING_SPACING_MARK) {
                return false;
            }
        }
        return true;
    }

    public static boolean isLongEnough(String text) {
        // Surrounding spaces do not count: "ab " gives false and " abc" gives true. Null gives
        // false.
        return text != null && text.trim().length() >= 3;
    }

    /** Joins the tags with spaces, each with one leading '#', dropping repeats. */
    public static String formatHashtags(String tags, String separator) {
        if (tags == null) {
            return null;
        }
        // LinkedHashSet keeps the first order and drops exact repeats. Unlike mergeHashtags, the
        // check is case-sensitive, so #Fun and #fun both stay.
        Set<String> result = new LinkedHashSet<>();
        // The separator is quoted, so "." or "|" splits on that literal character, not as a regex.
        for (String tag : tags.split(Pattern.quote(separator))) {
            // Inner whitespace is removed and leading '#'s are stripped. With separator ",",
            // "##summer fun, b,,#summerfun" gives "#summerfun #b".
            String t = tag.trim().replaceAll("\\s+", "");
            while (t.startsWith("#")) {
                t = t.substring(1);
            }
            if (!t.isEmpty()) {
                result.add("#" + t);
            }
        }
        return TextUtils.join(" ", result);
    }

    /** Drops repeated hashtags (case-insensitive) from a space or comma separated list. */
    public static String mergeHashtags(String tags) {
        if (tags == null) {
            return null;
        }
        Set<String> seen = new HashSet<>();
        List<String> result = new ArrayList<>();
        // Splits on runs of whitespace or commas, and the first spelling of a tag wins: "#Fun,
        // #fun #x" gives "#Fun #x". A leading comma yields an empty piece, which is skipped.
        for (String tag : tags.trim().split("[\\s,]+")) {
            if (!tag.isEmpty() && seen.add(tag.toLowerCase(Locale.ROOT))) {
                result.add(tag);
            }
        }
        return TextUtils.join(" ", result);
    }

    /** {@code part} as a percentage of {@code whole}. */
    public static float percentage(float whole, float part) {
        // A whole of 0 returns 0 instead of the Infinity or NaN that float division would give.
        // Example: percentage(200, 50) = 25.
        return whole == 0 ? 0 : part * 100f / whole;
    }

    /** {@code percent}% of {@code base}. */
    public static float percentOfValue(float base, float percent) {
        // Example: percentOfValue(200, 25) = 50.
        return base * percent / 100f;
    }

    /** A value such as "50%" taken of {@code base}; other values are returned as they are. */
    public static String percentOfString(String value, float base) {
        if (value != null && value.trim().endsWith("%")) {
            // Example: "50%" with base 300 gives "150.0". Text before the % that is not a number
            // throws NumberFormatException to the caller.
            float percent = Float.parseFloat(value.trim().replace("%", ""));
            return String.valueOf(percentOfValue(base, percent));
        }
        return value;
    }

    public static ArrayList<ThumbnailItem> filterByText(ArrayList<ThumbnailItem> items, String text) {
        if (items == null || TextUtils.isEmpty(text)) {
            // When nothing is filtered, the same list instance comes back, not a copy. Otherwise a
            // new list is built.
            return items;
        }
        String query = text.toLowerCase(Locale.ROOT).trim();
        ArrayList<ThumbnailItem> result = new ArrayList<>();
        for (ThumbnailItem item : items) {
            // The alt label is used only when the alt name is null, and items with neither are
            // dropped. The match is a case-insensitive substring test against the trimmed query.
            String name = item.getAltName() != null ? item.getAltName() : item.getAltLabel();
            if (name != null && name.toLowerCase(Locale.ROOT).contains(query)) {
                result.add(item);
            }
        }
        return result;
    }

    /** "2019-05-04T10:00:00" style post times shown as "04 May 2019". */
    public static String normalizeDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return date;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                // Input is parsed with Locale.US so that the device language does not affect
                // parsing. Output uses the default locale, so the month name is in the user's
                // language. Text that no pattern parses is returned unchanged.
                Date parsed = new SimpleDateFormat(pattern, Locale.US).parse(date);
                if (parsed != null) {
                    return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(parsed);
                }
            } catch (Exception ignored) {
            }
        }
        return date;
    }

    /** Epoch milliseconds shown as "04 May 2019". */
    public static String normalizeDate(Long millis) {
        // A null millis gives null.
        return millis == null ? null : normalizeDate(new Date(millis));
    }

    public static String normalizeDate(Date date) {
        return date == null ? null : new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(date);
    }

    /** Percent done of an ffmpeg run from the "time=hh:mm:ss.xx" of its output. */
    public static int parseEncodingProgress(String message, float durationSeconds) {
        if (message == null || durationSeconds <= 0) {
            // No message, or a duration of zero or less, gives 0, which also avoids dividing by
            // zero below.
            return 0;
        }
        Matcher m = FFMPEG_TIME.matcher(message);
        float seconds = -1;
        // The loop keeps the last time= in the message, so a message holding several progress
        // lines reports the latest one.
        while (m.find()) {
            seconds = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                    + Float.parseFloat(m.group(3));
        }
        if (seconds < 0) {
            return 0;
        }
        // Example: time=00:00:15.90 with a 60 s duration gives 26.5, which the cast truncates to
        // 26. A time past the duration is capped at 100.
        return (int) Math.min(100, seconds * 100 / durationSeconds);
    }

    public static int parseProgress(String message, float durationSeconds) {
        return parseEncodingProgress(message, durationSeconds);
    }

    /** {start, end} byte ranges of chunkSize bytes; the last one ends at the file size. */
    public static List<int[]> splitIntoRanges(int fileSize, int chunkSize, boolean endExclusive) {
        List<int[]> ranges = new ArrayList<>();
        if (chunkSize <= 0) {
            // A chunk size of zero or less gives one range over the whole file. The max with 1
            // keeps the step positive.
            chunkSize = Math.max(fileSize, 1);
        }
        for (int start = 0; start < fileSize; start += chunkSize) {
            int end = Math.min(start + chunkSize, fileSize);
            // Example: fileSize 10 and chunk 4 give [0,4] [4,8] [8,10] when end-exclusive and
            // [0,3] [4,7] [8,9] when not. A fileSize of 0 gives an empty list.
            ranges.add(new int[]{start, endExclusive ? end : end - 1});
        }
        return ranges;
    }

    // ---------------------------------------------------------------- ids and names

    public static int newViewId() {
        // View.generateViewId gives ids that do not clash with the ids generated at build time.
        return View.generateViewId();
    }

    public static String generateUploadFileName() {
        // The name is the random UUID's 32 hex characters without dashes, then "_" and the epoch
        // milliseconds, so two calls in the same millisecond still differ.
        return UUID.randomUUID().toString().replace("-", "") + "_" + System.currentTimeMillis();
    }

    public static String createSessionId(Context context) {
        // Epoch milliseconds, "_" and the current user prefix. A null prefix becomes the text
        // "null" through string concatenation.
        return System.currentTimeMillis() + "_" + AppUtils.userPrefix;
    }

    public static String createRandomTempName(Context context) {
        return "TEMP_" + generateUploadFileName();
    }

    /** A stable hex id for a seed text. */
    public static String generateRandomId(String seed) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The MD5 digest as 32 lower-case hex characters (%02x pads each byte), so the same
            // seed always gives the same id.
            byte[] hash = digest.digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // The fallback is a name-based UUID, which is also stable for the same seed. A null
            // seed throws NullPointerException here as well.
            return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        }
    }

    public static String buildVideoFileName(String id) {
        return id + ".mp4";
    }

    public static String toFileName(String text) {
        // Example: "my clip #1.mp4" gives "my_clip__1.mp4". Letters, digits, '.', '_' and '-' are
        // kept.
        return text == null ? null : text.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    // ---------------------------------------------------------------- files and folders

    public static String getBasePath() {
        // Unlike folder(), this is the shared external storage root, not the app's own folder, and
        // nothing is created here.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Welderex";
    }

    private static File folder(Context context, String folder) {
        // getExternalFilesDir gives null when external storage is unavailable. The internal files
        // folder is then used under the same folder name.
        File dir = context.getExternalFilesDir(folder);
        if (dir == null) {
            dir = new File(context.getFilesDir(), folder);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** The file {@code name} in the app folder {@code folder}; the folder is made if missing. */
    public static File getFile(Context context, String folder, String name) {
        // Only the folder is created, not the file. Note that createFile and createCacheFile below
        // take (name, folder) in swapped order.
        return new File(folder(context, folder), name);
    }

    public static File getOutputFile(Context context, String folder, String name) {
        return getFile(context, folder, name);
    }

    public static File createVideoFile(Context context, String folder, String name) {
        return getFile(context, folder, name);
    }

    public static File createFile(Context context, String name, String folder) {
        return getFile(context, folder, name);
    }

    public static File createCacheFile(Context context, String name, String folder) {
        return getFile(context, folder, name);
    }

    /**
     * The local file of a downloaded asset: named after the last path segment of {@code name},
     * which may be the asset's URL (so ".../assetsmusic/xyz" and "xyz" give the same file).
     */
    public static File createMusicFile(Context context, String name, String folder) {
        // lastIndexOf gives -1 when there is no '/', so the substring starts at 0 and the whole
        // name is kept.
        return getFile(context, folder, name.substring(name.lastIndexOf('/') + 1));
    }

    /** A null name gives a new unique ".webp" name. */
    public static File createImageFile(String name, String folder, Context context) {
        // A given name is used exactly as it is, and ".webp" is added only to a generated name.
        return getFile(context, folder, name != null ? name : generateUploadFileName() + ".webp");
    }

    /** The downloaded asset of that id (see createMusicFile). */
    public static File getAssetFile(Context context, String fileId, String folder) {
        return createMusicFile(context, fileId, folder);
    }

    public static File getExternalFileIfExists(Context context, String relativePath) {
        File dir = context.getExternalFilesDir(null);
        File file = dir == null ? null : new File(dir, relativePath);
        // The path is relative to the app's external files root. Null comes back when that root is
        // unavailable or the file is missing, so one null check covers both.
        return (file != null && file.exists()) ? file : null;
    }

    /**
     * A local file of the image to share: the file itself for a file Uri, else HootImages/name,
     * filled from the content Uri or, for a web image, from the image cache.
     */
    public static File resolveShareFile(Uri uri, String name, Context context) {
        if (uri != null && "file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
            // A file Uri is returned as its own file without copying, whether or not that file
            // exists.
            return new File(uri.getPath());
        }
        File file = getFile(context, "HootImages", name);
        // The copy is made only when HootImages/name does not exist yet, so a later call with the
        // same name reuses the earlier file.
        if (uri != null && !file.exists()) {
            try {
                if ("content".equalsIgnoreCase(uri.getScheme())) {
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        copyStream(in, file);
                    }
                } else {
                    File cached = ImageLoader.cachedFile(uri);
                    // When the image cache has no file for the Uri, nothing is copied and the
                    // returned File may not exist, so callers should check exists().
                    if (cached != null) {
                        copyFile(cached, file);
                    }
                }
            } catch (Exception e) {
                AppLog.verboseWithThrowable(TAG, "resolveShareFile", e);
            }
        }
        return file;
    }

    /** Copies an asset into the app folder once and returns the copy's path. */
    public static String copyAssetToStorage(Context context, String folder, String assetPath, String name) {
        File out = getFile(context, folder, name);
        // The asset is copied only when the target is missing or empty, so a changed asset with
        // the same name does not replace an earlier copy. Null is returned when the asset cannot
        // be read.
        if (!out.exists() || out.length() == 0) {
            try (InputStream in = context.getAssets().open(assetPath)) {
                copyStream(in, out);
            } catch (IOException e) {
                AppLog.verboseWithThrowable(TAG, "copyAssetToStorage " + assetPath, e);
                return null;
            }
        }
        return out.getAbsolutePath();
    }

    private static void copyStream(InputStream in, File out) throws IOException {
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing target. The input stream is not closed here: the
        // caller opened it and closes it.
        try (OutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which stops the loop. The data moves in 8
            // KB pieces.
            while ((n = in.read(buffer)) > 0) {
                os.write(buffer, 0, n);
            }
        }
    }

    public static boolean copyFile(File source, File target) {
        // Overwrites the target and creates its parent folder. An IOException is logged and gives
        // false.
        try (InputStream in = new FileInputStream(source)) {
            copyStream(in, target);
            return true;
        } catch (IOException e) {
            AppLog.verboseWithThrowable(TAG, "copyFile", e);
            return false;
        }
    }

    public static void copyFileChannel(File source, File target) throws IOException {
        // Unlike copyFile, this creates no parent folder and throws IOException to the caller.
        try (FileChannel in = new FileInputStream(source).getChannel();
             FileChannel out = new FileOutputStream(target).getChannel()) {
            in.transferTo(0, in.size(), out);
        }
    }

    /** Copies the file and lists the copy among the temporary files the cleanup deletes. */
    public static void copyFileAndRegister(Context context, File source, File target) {
        // Only a successful copy is listed, so a failed copy is never on the cleanup list.
        if (copyFile(source, target)) {
            registerFile(context, target.getAbsolutePath(), true);
        }
    }

    /** Deletes the file and takes it off the temporary file list. */
    public static void deleteAndUnregister(Context context, File file) {
        deleteRecursive(file);
        // The path leaves the list whether or not the delete worked.
        registerFile(context, file.getAbsolutePath(), false);
    }

    /**
     * Synchronized, so two updates in this process cannot read the same set and lose one change.
     * The set from getStringSet is copied before editing, as it must not be modified in place.
     */
    private static synchronized void registerFile(Context context, String path, boolean add) {
        SharedPreferences prefs = AppUtils.getAppContext(context).getSharedPreferences(AppUtils.fileListPrefsName, Context.MODE_PRIVATE);
        Set<String> files = new HashSet<>(prefs.getStringSet(AppUtils.fileListPrefsName, new HashSet<String>()));
        if (add) {
            files.add(path);
        } else {
            files.remove(path);
        }
        prefs.edit().putStringSet(AppUtils.fileListPrefsName, files).apply();
    }

    /** Moves the file at {@code path} into the app folder {@code folder} as {@code name}. */
    public static File moveFileToDir(Context context, String folder, String path, String name) {
        File source = new File(path);
        File target = getFile(context, folder, name);
        // renameTo fails across file systems, such as between storage volumes. The
        // copy-then-delete fallback covers that case. If the copy also fails, the source stays and
        // the returned target may not exist.
        if (!source.renameTo(target)) {
            if (copyFile(source, target)) {
                source.delete();
            }
        }
        return target;
    }

    /** Moves the file at {@code path} into the folder {@code dir} (a path). */
    public static void moveFile(String path, String dir) {
        File source = new File(path);
        File target = new File(dir);
        // Example: "/x/clips" (no dot) gives "/x/clips/<source name>", and "/x/out.mp4" is taken
        // as the target file, with its parent folders created. A folder whose name holds a dot and
        // that does not exist yet is treated as a file name.
        if (target.isDirectory() || !target.getName().contains(".")) {
            target.mkdirs();
            target = new File(target, source.getName());
        } else if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        if (!source.renameTo(target) && copyFile(source, target)) {
            source.delete();
        }
    }

    public static void deleteFileOrDir(Context context, String path) {
        if (path != null) {
            // Deletes a folder with all its contents.
            deleteRecursive(new File(path));
        }
    }

    public static void deleteFile(Context context, String path) {
        if (path != null) {
            // Unlike deleteFileOrDir, File.delete fails on a folder that is not empty, so only a
            // file or an empty folder is removed.
            new File(path).delete();
        }
    }

    /** Empties the app folder {@code folder} (e.g. "TEMP" or "TEMP/name") and removes it. */
    public static void clearExternalFolder(Context context, String folder) {
        // getExternalFilesDir creates the folder if it is missing, and it is then deleted with its
        // contents. With external storage unavailable it gives null and nothing happens.
        File dir = context.getExternalFilesDir(folder);
        if (dir != null) {
            deleteRecursive(dir);
        }
    }

    /** Deletes a file or folder under the external storage root, off the calling thread. */
    public static void deleteExternalFileAsync(final Context context, final String relativePath) {
        // The path is relative to the shared external storage root, not the app folder. The call
        // returns at once and gives no signal when the delete is done.
        new Thread(() -> deleteRecursive(new File(Environment.getExternalStorageDirectory(), relativePath))).start();
    }

    private static boolean deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // Children are deleted first because File.delete fails on a folder that is not empty.
        // listFiles gives null for an unreadable folder.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // Only the result for the top file or folder is returned. A null or missing file gives
        // false.
        return file.delete();
    }

    public static byte[] readFileBytes(String path) throws IOException {
        File file = new File(path);
        // The array is sized from the file length at the time of the call, so bytes added later
        // are not read, and a file that shrinks leaves zeros at the end.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int offset = 0;
            int n;
            while (offset < bytes.length && (n = in.read(bytes, offset, bytes.length - offset)) > 0) {
                offset += n;
            }
        }
        return bytes;
    }

    /** Free space of the external storage in MB. */
    public static long availableExternalSpaceMb() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Rounds down to whole MB, so 1,572,864 free bytes give 1. A failure gives 0, the same
            // as a full disk.
            return stat.getAvailableBytes() / (1024L * 1024L);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Downloads {@code url} into {@code file}; true when it arrived. */
    public static boolean downloadFile(String url, File file) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status outside 2xx, such as 404, returns false before the target file is opened
            // or changed.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                copyStream(in, file);
            }
            return true;
        } catch (IOException e) {
            AppLog.verboseWithThrowable(TAG, "downloadFile " + url, e);
            // A failure part way through deletes the partly written file, so a false result leaves
            // no partial download behind.
            file.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The file path of a file:// or content:// Uri; content without a path is copied to the cache. */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // The path comes from MediaStore's DATA column when the provider has one. It is used only
        // if the file there can be read.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    path = cursor.getString(index);
                }
            }
        } catch (Exception ignored) {
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        if (name != null) {
            // getName keeps only the last path segment, and empty, "." and ".." are rejected, so
            // the copy lands directly in the cache folder.
            name = new File(name).getName();
            if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
                name = null;
            }
        }
        if (name == null) {
            // Without a display name, a generated name gets the extension of the Uri's MIME type,
            // for example ".jpg" for image/jpeg.
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
            name = generateUploadFileName() + (extension != null ? "." + extension : "");
        }
        // A later Uri with the same display name overwrites this copy in the cache folder.
        File copy = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            copyStream(in, copy);
            return copy.getAbsolutePath();
        } catch (IOException e) {
            AppLog.verboseWithThrowable(TAG, "getFilePathFromUri", e);
            return null;
        }
    }

    public static String getRealPathFromUri(Context context, Uri uri) {
        return getFilePathFromUri(context, uri);
    }

    public static boolean hasVideoTrack(Context context, File file, boolean requireAudio) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // The retriever reports "yes" for a track that is present. With requireAudio false,
            // only the video track matters.
            boolean video = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO));
            boolean audio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            return video && (!requireAudio || audio);
        } catch (RuntimeException e) {
            // setDataSource throws a runtime exception for a missing or unreadable file, which
            // gives false here. release runs in every case, and its own errors are swallowed.
            return false;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- bitmaps

    public static byte[] bitmapToWebpBytes(Bitmap bitmap, int quality) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Quality runs from 0 to 100. The bytes stay in memory and nothing is written to a file.
        bitmap.compress(Bitmap.CompressFormat.WEBP, quality, out);
        return out.toByteArray();
    }

    public static File writeBitmapToFile(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            AppLog.verboseWithThrowable(TAG, "writeBitmapToFile", e);
        }
        // The file is returned whether or not the write worked. A failure is only logged.
        return file;
    }

    public static File saveBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        return writeBitmapToFile(file, bitmap, format, quality);
    }

    public static File saveBitmap(Context context, Bitmap bitmap, String name, String folder, Bitmap.CompressFormat format, int quality) {
        return writeBitmapToFile(getFile(context, folder, name), bitmap, format, quality);
    }

    public static File saveBitmap(Context context, Bitmap bitmap, String name, String folder, Bitmap.CompressFormat format) {
        return saveBitmap(context, bitmap, name, folder, format, 100);
    }

    public static File saveBitmap(Context context, Bitmap bitmap, String name, String folder) {
        // Without a format and quality, WEBP at 100 is used. The overloads above without a quality
        // also use 100.
        return saveBitmap(context, bitmap, name, folder, Bitmap.CompressFormat.WEBP, 100);
    }

    public static File saveBitmapDefaultQuality(Context context, Bitmap bitmap, String name, String folder, Bitmap.CompressFormat format) {
        return saveBitmap(context, bitmap, name, folder, format, 100);
    }

    public static File saveBitmapToFolder(Context context, Bitmap bitmap, String name, String folder, Bitmap.CompressFormat format) {
        return saveBitmap(context, bitmap, name, folder, format, 100);
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            // Example: 4000x3000 asked as 1000x750 gives halves 2000x1500. The sample size goes 1
            // to 2 to 4, then 500 < 1000 stops it, so it returns 4 and the image decodes at
            // 1000x750. The result is a power of two that keeps both sides at least the requested
            // size.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /** Decodes the image at about the given size; with {@code exact} it is scaled to fit it. */
    public static Bitmap loadScaledBitmap(String path, int width, int height, boolean exact) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the size, with no bitmap returned, so the sample size is
        // chosen before any pixels are allocated.
        BitmapFactory.decodeFile(path, options);
        if (width > 0 && height > 0) {
            // A width or height of zero or less decodes at full size.
            options.inSampleSize = calculateInSampleSize(options, width, height);
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null && exact && width > 0 && height > 0
                && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
            // Sampling works in powers of two, so the result can still be larger than asked. The
            // fit keeps the aspect: 1000x750 into 800x800 gives a ratio of min(0.8, 1.07) = 0.8,
            // so 800x600.
            double[] size = fitDoubleSizeToMax(bitmap.getWidth(), bitmap.getHeight(), width, height);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) size[0]), Math.max(1, (int) size[1]), true);
            // createScaledBitmap can return the same object when the size is unchanged, so the
            // source is recycled only when a new bitmap was made.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    public static Bitmap decodeScaledBitmap(String path, int width, int height, boolean exact) {
        return loadScaledBitmap(path, width, height, exact);
    }

    /** Decodes at about width x height; {@code exact} scales to exactly that size, {@code mutable} copies. */
    public static Bitmap decodeBitmap(String path, int width, int height, boolean exact, boolean mutable) {
        Bitmap bitmap = loadScaledBitmap(path, width, height, false);
        if (bitmap == null) {
            return null;
        }
        // Unlike loadScaledBitmap, exact here stretches to exactly width x height without keeping
        // the aspect.
        if (exact && (bitmap.getWidth() != width || bitmap.getHeight() != height) && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        if (mutable && !bitmap.isMutable()) {
            // An immutable bitmap is replaced by an ARGB_8888 copy that can be drawn on.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bitmap;
    }

    public static Bitmap decodeBitmap(File file, int width, int height, boolean exact, boolean mutable) {
        return decodeBitmap(file.getAbsolutePath(), width, height, exact, mutable);
    }

    /** Draws the view into a new bitmap; {@code transparent} leaves the background clear. */
    public static Bitmap captureView(View view, boolean transparent) {
        // A view of size 0 gives a 1x1 bitmap, because createBitmap throws for a zero size. A view
        // that has not been laid out draws nothing.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (!transparent) {
            // Filled with white before drawing, so transparent parts of the view come out white
            // instead of clear.
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    public static Bitmap captureDrawingCache(View view, boolean transparent) {
        return captureView(view, transparent);
    }

    public static void evictFromImageCache(Uri uri) {
        // getImagePipeline cannot be used before Fresco is initialized, so the check turns an
        // early call into doing nothing.
        if (uri != null && Fresco.hasBeenInitialized()) {
            Fresco.getImagePipeline().evictFromCache(uri);
        }
    }

    /** Drops the cached copy of the image at {@code url} from the image cache. */
    public static void evictCachedImage(Context context, String url) {
        if (url != null) {
            evictFromImageCache(Uri.parse(url));
        }
    }

    /** Sizes a drawee view to the loaded image, fitted into the canvas size {width, height}. */
    public static void applyImageSize(ImageInfo info, SimpleDraweeView view, int[] canvasSize) {
        if (info == null || view == null || canvasSize == null) {
            return;
        }
        // Example: an image of 1200x800 on a 600x600 canvas gives a ratio of min(0.5, 0.75) = 0.5,
        // so the view becomes 600x400.
        double[] size = fitDoubleSize(info.getWidth(), info.getHeight(), canvasSize[0], canvasSize[1]);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.width = (int) size[0];
            params.height = (int) size[1];
            view.setLayoutParams(params);
        }
        // The aspect is set even when the view has no layout params. The max with 1 avoids
        // dividing by a zero height.
        view.setAspectRatio((float) info.getWidth() / Math.max(1, info.getHeight()));
    }

    // ---------------------------------------------------------------- size maths

    /** Scales (width, height) by one factor: to the bound height when {@code byHeight}, else to the bound width. */
    public static float[] fitFloatSize(float width, float height, int maxWidth, int maxHeight, boolean byHeight) {
        if (width <= 0 || height <= 0) {
            return new float[]{maxWidth, maxHeight};
        }
        // Only one bound is used: 400x300 into 800x1000 by width gives 800x600, while by height it
        // gives 1333x1000, past the width bound. A size of zero or less gives the bounds
        // themselves.
        float ratio = byHeight ? maxHeight / height : maxWidth / width;
        return new float[]{width * ratio, height * ratio};
    }

    public static float[] fitFloatSize(Float width, Float height, int maxWidth, int maxHeight, boolean byHeight) {
        // Unboxing a null Float throws NullPointerException.
        return fitFloatSize(width.floatValue(), height.floatValue(), maxWidth, maxHeight, byHeight);
    }

    public static int[] computeFitDimensions(int width, int height, int maxWidth, int maxHeight, boolean byHeight) {
        float[] size = fitFloatSize(width, height, maxWidth, maxHeight, byHeight);
        // Rounds to whole pixels, so 1333.33 gives 1333.
        return new int[]{Math.round(size[0]), Math.round(size[1])};
    }

    public static int[] computeFillDimensions(int width, int height, int maxWidth, int maxHeight, boolean byHeight) {
        return computeFitDimensions(width, height, maxWidth, maxHeight, byHeight);
    }

    /** The largest size of the same aspect that fits inside the bounds. */
    public static double[] fitDoubleSize(double width, double height, double maxWidth, double maxHeight) {
        if (width <= 0 || height <= 0) {
            return new double[]{maxWidth, maxHeight};
        }
        // Unlike fitFloatSize, this stays inside both bounds and also scales up: 100x50 into
        // 400x400 gives 400x200.
        double ratio = Math.min(maxWidth / width, maxHeight / height);
        return new double[]{width * ratio, height * ratio};
    }

    public static double[] fitDoubleSizeToMax(int width, int height, int maxWidth, int maxHeight) {
        return fitDoubleSize(width, height, maxWidth, maxHeight);
    }

    /**
     * Centre crop of a (width x height) image to (targetWidth x targetHeight): the scaled width and
     * height, then the x and y of the crop in the scaled image.
     */
    public static float[] computeDisplayFit(int height, int width, Resources resources, int targetHeight, int targetWidth) {
        // The arguments come height before width. Example: a 1000x500 (w x h) image into 400x400
        // gives scale max(0.4, 0.8) = 0.8, so 800x400 with a crop at x 200, y 0. The maxes keep
        // float rounding from leaving a side just under the target, which would give a negative
        // offset.
        float scale = Math.max((float) targetWidth / width, (float) targetHeight / height);
        float scaledWidth = Math.max(targetWidth, width * scale);
        float scaledHeight = Math.max(targetHeight, height * scale);
        return new float[]{scaledWidth, scaledHeight, (scaledWidth - targetWidth) / 2f, (scaledHeight - targetHeight) / 2f};
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics, not an activity's. Example: at a density of 2.625, 24
        // dp gives 63 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPixelsMetrics(int dp) {
        return dpToPx(dp);
    }

    // ---------------------------------------------------------------- screen and keyboard

    /** {bottom, right} size in px of the navigation bar of the activity's display (0 if none). */
    public static int[] getNavigationBarSize(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point appSize = new Point();
        Point realSize = new Point();
        display.getSize(appSize);
        display.getRealSize(realSize);
        // getRealSize includes the system bars and getSize leaves them out. Example: real
        // 1080x2340 and app 1080x2214 give {126, 0}. A bar at the side in landscape shows up in
        // the second value.
        return new int[]{Math.max(0, realSize.y - appSize.y), Math.max(0, realSize.x - appSize.x)};
    }

    /**
     * Stores the screen size for the layout code: AppUtils.screenWidthPx the width,
     * AppUtils.screenHeightPx the usable height and AppUtils.navigationBarHeightPx the navigation bar height.
     */
    public static void updateScreenMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        AppUtils.screenWidthPx = metrics.widthPixels;
        AppUtils.screenHeightPx = metrics.heightPixels;
        // These are static fields read by other code, so they stay as they are after a rotation
        // until this is called again.
        AppUtils.navigationBarHeightPx = getNavigationBarSize(activity)[0];
    }

    /** The y of the view on the screen (the height above it, such as the status bar). */
    public static int getViewOffsetY(View view) {
        if (view == null) {
            return 0;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    public static void showStatusBar(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Resetting the system UI flags also drops the layout flags that setupSystemBars set.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    /** Draws the activity under translucent status and navigation bars. */
    public static void setupSystemBars(Activity activity) {
        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set. The
        // layout flags lay content under the status bar and keep the insets stable when the bars
        // show or hide.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static void showKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Focus comes first because showSoftInput acts on the focused view. SHOW_IMPLICIT lets the
        // input method decline, yet the flag below is set either way.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
        keyboardVisible = true;
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The view's window token names the window. A view that is not attached has a null
            // token, and nothing is hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        keyboardVisible = false;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        // Without a focused view, the decor view still provides the window token.
        hideKeyboard(view != null ? view : activity.getWindow().getDecorView());
    }

    public static void hideKeyboardAndClearFocus(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        hideKeyboard(activity);
        if (view != null) {
            // The focused view is read before hiding and cleared after, so no field holds focus
            // once the keyboard is down.
            view.clearFocus();
        }
    }

    /** Whether the keyboard was last shown (and not hidden since) through this helper. */
    public static boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    public static boolean isImeAcceptingText(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive(view) checks that the input method serves this view, and isAcceptingText that
        // it is connected to a text editor. The view must not be null.
        return imm != null && imm.isActive(view) && imm.isAcceptingText();
    }

    /** The error text shown by showNoFeedView for a case code. */
    public static String getEventErrorMessage(int code) {
        int resId;
        // Codes 4 to 7 each pick their own string, and any other code picks the default one.
        // Without an Application instance the result is "".
        switch (code) {
            case 4:
                resId = R.string.no_feed_network_error;
                break;
            case 5:
                resId = R.string.no_feed_no_friends;
                break;
            case 6:
                resId = R.string.no_feed_no_events;
                break;
            case 7:
                resId = R.string.no_feed_no_templates;
                break;
            default:
                resId = R.string.no_feed_default;
                break;
        }
        Application app = Application.getInstance();
        return app != null ? app.getString(resId) : "";
    }

    public static void showNoFeedView(ViewGroup parent, String message, View.OnClickListener listener, Context context) {
        showNoFeedView(parent, message, Color.WHITE, listener, context);
    }

    /** Shows a centred message over the parent; a tap calls the listener (retry or back). */
    public static void showNoFeedView(ViewGroup parent, String message, int textColor, View.OnClickListener listener, Context context) {
        if (parent == null) {
            return;
        }
        // Any earlier message is removed first, so repeated calls do not stack messages.
        removeNoFeedView(parent);
        TextView text = new TextView(context != null ? context : parent.getContext());
        text.setTag(NO_FEED_TAG);
        text.setText(message);
        text.setTextColor(textColor);
        text.setGravity(Gravity.CENTER);
        int padding = dpToPx(24);
        text.setPadding(padding, padding, padding, padding);
        text.setOnClickListener(listener);
        // The view is added last and matches the parent's size, so in a stacking parent such as
        // FrameLayout it covers the content.
        parent.addView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static void removeNoFeedView(View parent) {
        if (parent instanceof ViewGroup) {
            // findViewWithTag searches the parent and all its descendants, and only the first
            // match is removed.
            View view = parent.findViewWithTag(NO_FEED_TAG);
            if (view != null && view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
    }

    // ---------------------------------------------------------------- intents

    public static Intent createShareIntent(String message, String mediaType, String mediaPath, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        if (!TextUtils.isEmpty(mediaPath)) {
            Uri uri = mediaPath.startsWith("content:") || mediaPath.startsWith("file:")
                    ? Uri.parse(mediaPath) : Uri.fromFile(new File(mediaPath));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType(!TextUtils.isEmpty(mediaType) && mediaType.startsWith("video") ? "video/*"
                    : (!TextUtils.isEmpty(mediaType) && mediaType.contains("/") ? mediaType : "image/*"));
        } else {
            intent.setType("text/plain");
        }
        return intent;
    }

    public static Intent createMailIntent(Context context, String address, String subject, String body) {
        // ACTION_SENDTO with a mailto Uri limits the choice to email apps. The address also goes
        // into EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return intent;
    }

    /** Opens the share sheet with an invitation to the app ({@code message} or the default text). */
    public static void shareAppInvite(String message, Activity activity) {
        // With no message, the default text is the invite string followed by the store link built
        // from this app's package name.
        String text = message != null ? message
                : activity.getString(R.string.app_invite_text) + " https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_invite_title)));
    }

    // ---------------------------------------------------------------- services

    public static void enableService(String serviceName) {
        // Kept only in memory, so the registration is lost when the process ends.
        runningServices.add(serviceName);
    }

    public static void disableService(String serviceName) {
        runningServices.remove(serviceName);
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(String serviceName, Context context) {
        if (runningServices.contains(serviceName)) {
            return true;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
            if (services != null) {
                for (ActivityManager.RunningServiceInfo info : services) {
                    // The system list is matched by class name, so serviceName must be the fully
                    // qualified class name to be found there. Recent Android versions list only
                    // the app's own services.
                    if (serviceName.equals(info.service.getClassName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean start(Context context, Intent intent) {
        try {
            // startService gives null when no such service is found. A runtime exception, such as
            // the one thrown when starting from the background on newer Android versions, is
            // logged and gives false.
            return context.startService(intent) != null;
        } catch (RuntimeException e) {
            AppLog.verboseWithThrowable(TAG, "start " + intent.getComponent(), e);
            return false;
        }
    }

    /** Hands a saved video post to the video upload service. */
    public static void scheduleUpload(PostContent content, Context context) {
        Intent intent = new Intent(context, UploadVideoService.class);
        // The whole post goes as JSON under PostManager.postContentKey. The result of start is not
        // passed on, so a failed start only shows in the log.
        intent.putExtra(PostManager.postContentKey, new Gson().toJson(content));
        start(context, intent);
    }

    /** Hands a saved image or text post to the image upload service. */
    public static void queueUpload(PostContent content, Context context) {
        Intent intent = new Intent(context, UploadImageService.class);
        // Same as scheduleUpload, except that the post goes to the image upload service.
        intent.putExtra(PostManager.postContentKey, new Gson().toJson(content));
        start(context, intent);
    }

    /** Queues a video for the processor service (PROCESS_ADD). */
    public static void startVideoProcessor(VidProcessDTO dto, Context context) {
        Intent intent = new Intent(context, VideoProcessorService.class);
        intent.putExtra("ACTION", "PROCESS_ADD");
        // The job goes as JSON under the literal key "post_content", next to ACTION "PROCESS_ADD".
        intent.putExtra("post_content", new Gson().toJson(dto));
        start(context, intent);
    }

    /** Starts the service that re-queues pending posts and cleans temporary files. */
    public static boolean startInvokerService(Context context) {
        Intent intent = new Intent(context, InvokerService.class);
        // The boolean extra "INVOKE" is set to true before the start.
        intent.putExtra("INVOKE", true);
        return start(context, intent);
    }

    /**
     * Starts the asset download service: with events, their assets; else the app's own assets
     * (and with {@code userFeeds} the user's feeds only).
     */
    public static boolean startAssetDownload(EventsDTO events, Context context, boolean userFeeds) {
        Intent intent = new Intent(context, DownloadAssetsService.class);
        // Exactly one extra is set: events take priority, then userFeeds, then the default.
        if (events != null) {
            intent.putExtra("EventsList", new Gson().toJson(events));
        } else if (userFeeds) {
            intent.putExtra("USERFEEDTASKS", true);
        } else {
            intent.putExtra("DOWNLOADEVENTS", true);
        }
        return start(context, intent);
    }

    // ---------------------------------------------------------------- login and user

    /**
     * Restores the logged-in user (AppUtils.userPrefix, userDisplayName) from the saved main account
     * when the process has lost it; true when a user is logged in.
     */
    public static boolean ensureLoggedIn(Context context) {
        // The saved account is read only while userPrefix is null, so a prefix that is already set
        // is never replaced here. Both isNetworkRequested and isCreatorAccount take the pro flag.
        if (AppUtils.userPrefix == null && context != null) {
            SocialInfo info = SocialAccountStore.getSocialInfo("loginmain", context);
            if (info != null && !TextUtils.isEmpty(info.getuId())) {
                AppUtils.userPrefix = info.getuId();
                AppUtils.userDisplayName = info.getDisplayName();
                AppUtils.isNetworkRequested = info.isProUser();
                AppUtils.isCreatorAccount = info.isProUser();
            }
        }
        return AppUtils.userPrefix != null;
    }

    public static void saveUid(Context context, String uid) {
        prefs(context, SETTINGS_PREFS).edit().putString(UID_KEY, uid).apply();
    }

    public static String getCurrentUid(Context context) {
        // Without a saved uid, the in-memory user prefix is the default.
        return prefs(context, SETTINGS_PREFS).getString(UID_KEY, AppUtils.userPrefix);
    }

    /** Takes the profile of a fresh user (UsersDTO as JSON) as the logged-in user's. */
    public static void loginUser(String userJson, Context context) {
        // Gson throws on malformed JSON, and that throw reaches the caller.
        UsersDTO user = new Gson().fromJson(userJson, UsersDTO.class);
        if (user == null) {
            return;
        }
        if (user.getProfileId() != null) {
            AppUtils.userPrefix = String.valueOf(user.getProfileId());
        }
        // The display name is replaced even when it is null, and the pro flag is always written.
        // Other fields keep their saved values when the user's value is null.
        AppUtils.userDisplayName = user.getDisplayName();
        SettingDTO settings = getSettings(context);
        if (settings == null) {
            settings = new SettingDTO();
        }
        if (user.getUniqueName() != null) {
            settings.setUserName(user.getUniqueName());
        }
        if (user.getDeviceId() != null) {
            settings.setDeviceId(user.getDeviceId());
        }
        if (user.getImgUrl() != null) {
            settings.setProfPicURL(user.getImgUrl());
        }
        settings.setIsProUser(user.isProUser());
        saveSettings(settings, context);
    }

    public static void loginFromUserJson(String userJson, Context context) {
        loginUser(userJson, context);
        // loginUser runs first so that userPrefix is set before it is saved. Without a profile id,
        // the previous prefix is the one saved.
        saveUid(context, AppUtils.userPrefix);
    }

    // ---------------------------------------------------------------- preferences

    private static SharedPreferences prefs(Context context, String name) {
        // Every preference file is opened through AppUtils.getAppContext, so any context may be
        // passed.
        return AppUtils.getAppContext(context).getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getPrefString(String prefsName, String key, Context context) {
        return prefs(context, prefsName).getString(key, null);
    }

    public static String getPreferenceString(String prefsName, String key, Context context) {
        return getPrefString(prefsName, key, context);
    }

    public static String getPreferenceString(SharedPreferences prefs, String key) {
        return prefs.getString(key, null);
    }

    public static void putPreferenceString(SharedPreferences prefs, String key, String value) {
        // apply writes in the background. The putXSafely helpers below commit synchronously on the
        // calling thread and swallow runtime errors.
        prefs.edit().putString(key, value).apply();
    }

    public static void putStringSafely(SharedPreferences prefs, String key, String value) {
        try {
            prefs.edit().putString(key, value).commit();
        } catch (RuntimeException e) {
            AppLog.verboseWithThrowable(TAG, "putStringSafely " + key, e);
        }
    }

    public static void putIntSafely(SharedPreferences prefs, String key, int value) {
        try {
            prefs.edit().putInt(key, value).commit();
        } catch (RuntimeException e) {
            AppLog.verboseWithThrowable(TAG, "putIntSafely " + key, e);
        }
    }

    public static void putIntForKeys(SharedPreferences prefs, String[] keys, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            editor.putInt(key, value);
        }
        // One editor and one commit, so all the keys are written together.
        editor.commit();
    }

    public static SettingDTO getSettings(Context context) {
        String json = getPrefString(SETTINGS_PREFS, SETTINGS_KEY, context);
        if (json == null) {
            // Never returns null: a missing value, malformed JSON or the JSON null each give a new
            // SettingDTO.
            return new SettingDTO();
        }
        try {
            SettingDTO settings = new Gson().fromJson(json, SettingDTO.class);
            return settings != null ? settings : new SettingDTO();
        } catch (RuntimeException e) {
            return new SettingDTO();
        }
    }

    public static void saveSettings(SettingDTO settings, Context context) {
        putStringSafely(prefs(context, SETTINGS_PREFS), SETTINGS_KEY, new Gson().toJson(settings));
    }

    public static String getLogoPath(Context context) {
        return getSettings(context).getLogoPath();
    }

    public static boolean isLogoVisible(Context context) {
        return getSettings(context).isLogoVisible();
    }

    public static String getSelectedLanguage(Context context) {
        return prefs(context, SETTINGS_PREFS).getString(LANGUAGE_KEY, "en");
    }

    public static void saveSelectedLanguage(Context context, String language) {
        // commit writes synchronously, so the language is on disk when the call returns.
        prefs(context, SETTINGS_PREFS).edit().putString(LANGUAGE_KEY, language).commit();
    }

    /** The language code of auto posts ("LANGUAGE_CODE_NO_LANGUAGE" when none was chosen). */
    public static String getAutopostLanguage(Context context) {
        return prefs(context, SETTINGS_PREFS).getString(AUTOPOST_LANGUAGE_KEY, "LANGUAGE_CODE_NO_LANGUAGE");
    }

    public static void saveAutopostLanguage(Context context, String languageCode) {
        prefs(context, SETTINGS_PREFS).edit().putString(AUTOPOST_LANGUAGE_KEY, languageCode).commit();
    }

    /** Sets the locale of the context's resources to the language code. */
    @SuppressWarnings("deprecation")
    public static void setAppLocale(Context context, String language) {
        if (TextUtils.isEmpty(language)) {
            return;
        }
        Locale locale = new Locale(language);
        // Locale.setDefault changes the default for the whole process. updateConfiguration changes
        // the given context's resources in place, and text that is already shown keeps its old
        // language until it is loaded again.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /** Applies the language (the saved one when null) to the context, and to the application too if asked. */
    public static void applyLocale(String language, Context context, boolean includeApplication) {
        String lang = language != null ? language : getSelectedLanguage(context);
        setAppLocale(context, lang);
        // The application context is updated too, unless it is the context just handled, which
        // avoids doing the same update twice.
        if (includeApplication && context.getApplicationContext() != context) {
            setAppLocale(context.getApplicationContext(), lang);
        }
    }

    /** The recording frame rate (15, 30 or 60). */
    public static int getVideoQuality(Context context) {
        // 30 when nothing was saved.
        return prefs(context, SETTINGS_PREFS).getInt(VIDEO_QUALITY_KEY, 30);
    }

    public static int getVideoFramerate(Context context) {
        return getVideoQuality(context);
    }

    public static void saveVideoQuality(Context context, int quality) {
        prefs(context, SETTINGS_PREFS).edit().putInt(VIDEO_QUALITY_KEY, quality).apply();
    }

    /** True until the user has been asked for the permission (or said "don't ask again"). */
    public static boolean getPermissionGranted(Context context, String permission) {
        // Defaults to true, meaning "not asked yet". A caller stores false once the user has been
        // asked.
        return prefs(context, PERMISSION_PREFS).getBoolean(permission, true);
    }

    public static void setPermissionGranted(Context context, String permission, boolean firstTime) {
        prefs(context, PERMISSION_PREFS).edit().putBoolean(permission, firstTime).apply();
    }

    public static boolean isFirstTimeAsking(Context context, String permission) {
        return getPermissionGranted(context, permission);
    }

    public static void setFirstTimeAsking(Context context, String permission, boolean firstTime) {
        setPermissionGranted(context, permission, firstTime);
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission) {
        return getPermissionGranted(context, permission);
    }

    public static void setFirstTimeAskingPermission(Context context, String permission, boolean firstTime) {
        setPermissionGranted(context, permission, firstTime);
    }

    public static boolean getNotificationsOff(Context context, String user) {
        // The user becomes the key through String.valueOf, so a null user uses the key "null". The
        // default is false.
        return prefs(context, NOTIFICATION_OFF_PREFS).getBoolean(String.valueOf(user), false);
    }

    public static void setNotificationsOff(Context context, String user, boolean off) {
        prefs(context, NOTIFICATION_OFF_PREFS).edit().putBoolean(String.valueOf(user), off).apply();
    }

    /** Records a post (its parent id) that got activity the user has not seen yet. */
    public static void addUnseenCall(Context context, String parentId) {
        updateUnseen(context, parentId, true);
    }

    public static void removeUnseenCall(Context context, String parentId) {
        updateUnseen(context, parentId, false);
    }

    private static synchronized void updateUnseen(Context context, String parentId, boolean add) {
        SharedPreferences prefs = prefs(context, UNSEEN_PREFS);
        Set<String> ids = new HashSet<>(prefs.getStringSet(UNSEEN_KEY, new HashSet<String>()));
        // Writes only when the set changed, so adding an id twice or removing a missing one does
        // not write. Synchronized, and the stored set is copied before editing.
        if (add ? ids.add(parentId) : ids.remove(parentId)) {
            prefs.edit().putStringSet(UNSEEN_KEY, ids).apply();
        }
    }

    /** Logout: deletes every preference file of the app. */
    public static void clearAllPreferences(Context context) {
        // With no keep list, every file is emptied, including the login and the language. Files
        // are cleared through the API, not removed from disk.
        clearPreferences(context);
    }

    /**
     * Post menu and account switch: deletes the preference files but keeps the stored login (an
     * account switch writes the other account's over it), the scheduled jobs and the list of
     * accounts to switch to, and the language chosen on the language screen.
     */
    public static void clearPreferencesKeepingLogin(Context context) {
        // The language is read before the Settings file is cleared and then written back.
        String language = getSelectedLanguage(context);
        clearPreferences(context, AppUtils.accountsPrefsName, "evernote_jobs", "ACCOUNTS_SWITCH_SHARED_PREF");
        saveSelectedLanguage(context, language);
    }

    private static void clearPreferences(Context context, String... keep) {
        Context app = AppUtils.getAppContext(context);
        // Lists the XML files in the app's shared_prefs data folder and compares each name,
        // without ".xml", to the keep list. A missing folder gives null and nothing is cleared.
        File dir = new File(app.getApplicationInfo().dataDir, "shared_prefs");
        String[] files = dir.list();
        if (files == null) {
            return;
        }
        for (String file : files) {
            if (file.endsWith(".xml")) {
                String name = file.substring(0, file.length() - 4);
                if (!Arrays.asList(keep).contains(name)) {
                    // Clearing through SharedPreferences also empties the in-memory copies of
                    // files that are already open, which deleting the XML files would not do.
                    app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
    }

    /** After a restore from backup: the logged-in user is read again from the restored data. */
    public static void handleRestore(Context context) {
        // Resetting the prefix to null makes ensureLoggedIn read the restored account again
        // instead of keeping the old user.
        AppUtils.userPrefix = null;
        ensureLoggedIn(context);
    }

    // ---------------------------------------------------------------- templates

    public static void saveEventsData(EventsDTO events, Context context) {
        putStringSafely(prefs(context, EVENTS_PREFS), EVENTS_KEY, new Gson().toJson(events));
    }

    private static EventsDTO loadEventsData(Context context) {
        String json = getPrefString(EVENTS_PREFS, EVENTS_KEY, context);
        try {
            // Malformed JSON gives null, the same as no saved templates.
            return json == null ? null : new Gson().fromJson(json, EventsDTO.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static Long getDefaultTemplateId(Context context) {
        String id = prefs(context, DEFAULT_TEMPLATE_PREFS).getString("DEFAULT_TEMPLATE_ID", null);
        try {
            // The id is stored as text, and text that is not a number gives null.
            return id == null ? null : Long.valueOf(id);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The template chosen as default, from the saved templates (or its id and name alone). */
    public static EventsDataDTO getDefaultTemplate(Context context) {
        Long id = getDefaultTemplateId(context);
        if (id == null) {
            return null;
        }
        EventsDTO events = loadEventsData(context);
        if (events != null && events.getEventsList() != null) {
            for (EventsDataDTO dto : events.getEventsList()) {
                if (dto.getEventDataId() == id) {
                    return dto;
                }
            }
        }
        // When the saved list lacks the id, a new EventsDataDTO is returned that carries only the
        // id and, as its tags, the saved default template name.
        EventsDataDTO dto = new EventsDataDTO();
        dto.setEventDataId(id);
        dto.setEventTags(prefs(context, DEFAULT_TEMPLATE_PREFS).getString("DEFAULT_TEMPLATE_NAME", null));
        return dto;
    }

    public static List<EventsDataDTO> getCameraSliderTemplates(Context context) {
        String json = getPrefString(EVENTS_PREFS, CAMERA_SLIDER_KEY, context);
        List<EventsDataDTO> list = null;
        try {
            // The TypeToken carries the full List<EventsDataDTO> type, which Gson cannot get from
            // a class literal because of type erasure.
            list = json == null ? null : new Gson().fromJson(json, new TypeToken<List<EventsDataDTO>>() {
            }.getType());
        } catch (RuntimeException ignored) {
        }
        // Never null: missing or malformed data gives an empty list.
        return list != null ? list : new ArrayList<EventsDataDTO>();
    }

    public static void saveCameraSliderTemplates(Context context, List<EventsDataDTO> templates) {
        // Written with commit through putStringSafely, so errors are logged and not thrown.
        putStringSafely(prefs(context, EVENTS_PREFS), CAMERA_SLIDER_KEY, new Gson().toJson(templates));
    }
}
