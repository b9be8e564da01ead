/*
 * Collects app-wide helpers and process-wide mutable state in static members. Duration and dp
 * conversions, word counting and text normalizing depend only on their arguments. The volume,
 * hashtag-follow and local event helpers read and write SharedPreferences files, and the event
 * cache file is named from userPrefix, so that field must be set before those calls. Language
 * codes map to locales, voice configurations and names through static tables filled when the class
 * loads, while the toast, alert and font helpers build or style views. The methods after the alias
 * heading forward to the helpers above or to WelderexHelper.
 */
package com.welderex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.StoryFields;
import com.welderex.ui.common.BottomBarColorResolver;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppUtils {
    /**
     * Time constants in milliseconds: one minute is 60,000 and one hour is 3,600,000.
     */
    private static final long SECOND = 1000L;
    private static final long ONE_MINUTE = 60 * SECOND;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final int ONE_DAY_DURATION_HOURS = 24;

    /**
     * The product is formed in float, and the cast truncates it toward zero, so 1.5 hours gives
     * 5,400,000 ms.
     */
    public static long hoursToMillis(float hours) {
        return (long) (hours * ONE_HOUR);
    }

    /**
     * This takes the same float-then-truncate path as hoursToMillis, so 0.5 minutes gives 30,000
     * ms.
     */
    public static long minutesToMillis(float minutes) {
        return (long) (minutes * ONE_MINUTE);
    }

    /**
     * The conversion goes through hours: 2 days is 48 hours, which gives 172,800,000 ms.
     */
    public static long daysToMillis(int days) {
        return hoursToMillis((float) (days * ONE_DAY_DURATION_HOURS));
    }

    /**
     * Uses the system display metrics rather than those of a particular context, so per-activity
     * configuration overrides are not reflected.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // densityDpi / 160 is computed in float and the product is rounded. At 420 dpi the factor
        // is 2.625, so 10 dp gives 26 px.
        return Math.round(dp * (displayMetrics.densityDpi /
                (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Returns an instance of {@link Resources} configured with the given {@code locale}.
     */
    public static Resources createLocalizedResources(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        // The configuration is copied because getConfiguration returns the context's live object,
        // and setting the locale on that object directly would change the context's own
        // configuration too.
        Configuration localizedConfiguration = new Configuration(configuration);
        localizedConfiguration.setLocale(locale);
        // The derived context carries only the new configuration, and the original context keeps
        // its locale.
        Context localizedContext = context.createConfigurationContext(localizedConfiguration);
        return localizedContext.getResources();
    }

    /**
     * These public statics hold app-wide flags and settings for the life of the process. Any class
     * may read or write them, and they return to their initial values only when the process
     * restarts.
     */
    public static boolean notificationsEnabled = false;

    public static boolean recordingEnabled = false;

    public static boolean isSearching = false;

    public static boolean autoPlay = false;

    public static boolean cameraOpened = false;

    public static boolean detailOpened = false;

    public static int retryCount = 0;

    /**
     * The camera size lists and the chosen preview size stay null until assigned, and the int
     * sizes below start at 0.
     */
    public static List<Camera.Size> supportedPreviewSizes;

    public static List<Camera.Size> supportedPictureSizes;

    public static Camera.Size selectedPreviewSize;
    public static Size screenSize;
    public static int previewWidthPx;
    public static int previewHeightPx;
    public static int pictureWidth;
    public static int pictureHeight;
    public static int videoWidth;
    public static int videoHeight;
    public static int frameRate;
    public static int bitRate;

    public static String appTag = "#SampleApp";

    public static int timeoutSeconds = 30;

    public static boolean debugLogging = false;

    public static boolean autoRefresh = true;

    public static boolean offlineMode = false;

    public static boolean videoQualityHD = false;

    public static boolean soundEnabled = true;

    public static boolean settingsChanged = false;

    public static boolean showAds = true;

    public static boolean ratingPromptEnabled = true;

    public static boolean betaFeaturesEnabled = false;

    public static int columnCount = 2;

    public static float scaleFactor = (float) 2.0;

    public static int maxWordCount = 30;

    public static boolean isPaused = false;

    /**
     * Two pairs are kept, the live volume state and a saved copy, and both start at off and -1.
     */
    public static boolean volumeOn = false;
    public static Integer volumeLevel = -1;
    public static boolean volumeSaved = false;
    public static Integer volumeLevelSaved = -1;

    /**
     * The live pair is always updated. When bSave is true the new values are also copied into the
     * saved pair; otherwise the saved pair keeps its earlier contents.
     */
    public static void setVolumeState(boolean bVolOn, Integer volLevel, boolean bSave) {
        volumeOn = bVolOn;
        volumeLevel = volLevel;

        if (true == bSave) {
            volumeSaved = volumeOn;
            volumeLevelSaved = volumeLevel;
        }
    }

    public static void saveVolumeSetting(boolean isVolumeOn, String username, Context context) {
        // One preference file holds a flag per username key. apply writes to disk in the
        // background, so this method returns before the write finishes.
        SharedPreferences sharedPreferences = context.getSharedPreferences("USER_VOLUME_ON_OFF_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(username, isVolumeOn);
        editor.apply();
    }

    public static boolean getVolumeSetting(String username, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USER_VOLUME_ON_OFF_PREFERENCE", Context.MODE_PRIVATE);
        // A username with no stored entry reads as false, so volume is off by default.
        return sharedPreferences.getBoolean(username, false);
    }

    public static EventsDataDTO loadLocalEventData(long eventDataId, Context context) {
        // The file name is built from userPrefix, giving each prefix its own cache, and while
        // userPrefix is null the name becomes "null_LOCAL_DTO". Load and save must run under the
        // same prefix to see each other's entries.
        String prefsName = userPrefix + "_LOCAL_DTO";
        String key = Long.toString(eventDataId);
        String json = WelderexHelper.getPreferenceString(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE), key);
        // When the stored string is null, Gson returns null instead of a DTO.
        return new com.google.gson.Gson().fromJson(json, EventsDataDTO.class);
    }

    public static void saveLocalEventData(EventsDataDTO dto, Context context) {
        String prefsName = userPrefix + "_LOCAL_DTO";
        // The key is the event id in decimal, so saving a DTO with the same id replaces the
        // earlier entry.
        String key = Long.toString(dto.getEventDataId());
        String json = new com.google.gson.Gson().toJson(dto);
        WelderexHelper.putPreferenceString(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE), key, json);
    }

    /**
     * The voice is read from two places: first the tts_voice of extraInfo, then the tts_voice
     * inside the info object of the single-widget JSON, which overwrites the first when present.
     * Blank values and the text "{}" are ignored at both steps. For example, extraInfo "a" with
     * widget "b" gives "b", widget "{}" gives "a", and neither gives null.
     */
    public static String getTtsVoice(EventsDataDTO dto, Context ctx) {
        JsonObject extraInfo = dto.getExtraInfo();

        String ttsVoice = null;
        if (extraInfo != null && extraInfo.has("tts_voice")) {
            String tempTtsVoice = extraInfo.get("tts_voice").getAsString();
            if (!isEmptyJson(tempTtsVoice)) {
                ttsVoice = tempTtsVoice;
            }
        }

        // a voice set on the widget info takes precedence
        String widgetsVal = dto.getSingleWidget();
        if (!TextUtils.isEmpty(widgetsVal)) {
            JsonObject widgetsObj = WelderexHelper.parseJsonObject(widgetsVal);
            if (widgetsObj != null && widgetsObj.has("info")) {
                JsonObject info = widgetsObj.getAsJsonObject("info");
                if (info != null && info.has("tts_voice")) {
                    String tempTtsVoice = info.get("tts_voice").getAsString();
                    if (!isEmptyJson(tempTtsVoice)) {
                        ttsVoice = tempTtsVoice;
                    }
                }
            }
        }

        return ttsVoice;
    }

    /**
     * Returns false when getTtsVoice yields null, an empty string or "{}".
     */
    public static boolean hasTtsVoice(EventsDataDTO dto, Context ctx) {
        String ttsVoice = getTtsVoice(dto, ctx);
        return !isEmptyJson(ttsVoice);
    }

    /**
     * TextUtils.isEmpty handles null before equals is reached, so a null argument reads as empty.
     */
    private static boolean isEmptyJson(String jsonString) {
        return TextUtils.isEmpty(jsonString) || jsonString.equals("{}");
    }

    /**
     * Returns true when either the $Title or the $Desc placeholder resolves to an empty string.
     */
    public static boolean hasMissingTemplateText() {
        return StoryFields.resolvePlaceholder("$Title").isEmpty() || StoryFields.resolvePlaceholder("$Desc").isEmpty();
    }

    /**
     * The display name is compared with the language strings of ctx in its current locale, so the
     * name must be spelled as that locale spells it. A name that matches none stores the sentinel
     * code LANGUAGE_CODE_NO_LANGUAGE, and languageName must not be null because equals is called
     * on it.
     */
    public static void saveLanguage(Context ctx, String languageName) {
        String languageCode = "LANGUAGE_CODE_NO_LANGUAGE";
        if (languageName.equals(ctx.getResources().getString(R.string.language_english))) {
            languageCode = "en";
        } else if (languageName.equals(ctx.getResources().getString(R.string.language_hindi))) {
            languageCode = "hi";
        } else if (languageName.equals(ctx.getResources().getString(R.string.language_marathi))) {
            languageCode = "mr";
        } else if (languageName.equals(ctx.getResources().getString(R.string.language_gujarati))) {
            languageCode = "gu";
        } else if (languageName.equals(ctx.getResources().getString(R.string.language_bengali))) {
            languageCode = "bn";
        } else if (languageName.equals(ctx.getResources().getString(R.string.language_kannada))) {
            languageCode = "kn";
        } else if (languageName.equals(ctx.getResources().getString(R.string.language_tamil))) {
            languageCode = "ta";
        } else if (languageName.equals(ctx.getResources().getString(R.string.language_telugu))) {
            languageCode = "te";
        } else if (languageName.equals(ctx.getResources().getString(R.string.language_malayalam))) {
            languageCode = "ml";
        }

        WelderexHelper.saveAutopostLanguage(ctx, languageCode);
    }

    public static final Context getAppContext(final Context context) {
        // A null context is passed back as null rather than throwing.
        return (context != null ? context.getApplicationContext() : context);
    }

    /**
     * Three lookup tables are keyed by the same nine two-letter language codes, and the static
     * blocks below fill them once when the class loads.
     */
    private static Map<String, String> localeByLanguage = null;
    private static Map<String, String> languageConfigJson = null;
    private static Map<String, String> languageNameByCode = null;

    static {
        // Each code maps to a locale string with the India region, for example "ta" to "ta_IN".
        localeByLanguage = new HashMap<String, String>();
        localeByLanguage.put("en", "en_IN"); // English
        localeByLanguage.put("hi", "hi_IN"); // Hindi
        localeByLanguage.put("mr", "mr_IN"); // Marathi
        localeByLanguage.put("gu", "gu_IN"); // Gujarati
        localeByLanguage.put("bn", "bn_IN"); // Bengali
        localeByLanguage.put("kn", "kn_IN"); // Kannada
        localeByLanguage.put("ta", "ta_IN"); // Tamil
        localeByLanguage.put("te", "te_IN"); // Telugu
        localeByLanguage.put("ml", "ml_IN"); // Malayalam
    }

    static {
        languageConfigJson = new HashMap<>();
        languageConfigJson.put("en", "{\"mFeatures\":[\"networkTimeoutMs\",\"legacySetLanguageVoice\",\"networkRetriesCount\",\"notInstalled\"],\"mLatency\":200,\"mLocale\":\"en_IN\",\"mName\":\"en-IN-language\",\"mQuality\":400,\"mRequiresNetworkConnection\":false}");
        languageConfigJson.put("hi", "{\"mFeatures\":[\"networkTimeoutMs\",\"legacySetLanguageVoice\",\"networkRetriesCount\"],\"mLatency\":200,\"mLocale\":\"hi_IN\",\"mName\":\"hi-IN-language\",\"mQuality\":400,\"mRequiresNetworkConnection\":false}");
        languageConfigJson.put("mr", "{\"mFeatures\":[\"networkTimeoutMs\",\"networkRetriesCount\"],\"mLatency\":200,\"mLocale\":\"mr_IN\",\"mName\":\"mr-in-x-mrf-local\",\"mQuality\":400,\"mRequiresNetworkConnection\":false}");
        languageConfigJson.put("gu", "{\"mFeatures\":[\"networkTimeoutMs\",\"networkRetriesCount\"],\"mLatency\":200,\"mLocale\":\"gu_IN\",\"mName\":\"gu-in-x-guf-local\",\"mQuality\":400,\"mRequiresNetworkConnection\":false}");
        languageConfigJson.put("bn", "{\"mFeatures\":[\"networkTimeoutMs\",\"networkRetriesCount\"],\"mLatency\":200,\"mLocale\":\"bn_IN\",\"mName\":\"bn-in-x-bnm-local\",\"mQuality\":400,\"mRequiresNetworkConnection\":false}");
        languageConfigJson.put("kn", "{\"mFeatures\":[\"networkTimeoutMs\",\"networkRetriesCount\"],\"mLatency\":200,\"mLocale\":\"kn_IN\",\"mName\":\"kn-in-x-knf-local\",\"mQuality\":400,\"mRequiresNetworkConnection\":false}");
        languageConfigJson.put("ta", "{\"mFeatures\":[\"networkTimeoutMs\",\"networkRetriesCount\"],\"mLatency\":200,\"mLocale\":\"ta_IN\",\"mName\":\"ta-in-x-taf-local\",\"mQuality\":400,\"mRequiresNetworkConnection\":false}");
        languageConfigJson.put("te", "{\"mFeatures\":[\"networkTimeoutMs\",\"networkRetriesCount\"],\"mLatency\":200,\"mLocale\":\"te_IN\",\"mName\":\"te-in-x-tef-local\",\"mQuality\":400,\"mRequiresNetworkConnection\":false}");
        languageConfigJson.put("ml", "{\"mFeatures\":[\"networkTimeoutMs\",\"networkRetriesCount\"],\"mLatency\":200,\"mLocale\":\"ml_IN\",\"mName\":\"ml-in-x-mlf-local\",\"mQuality\":400,\"mRequiresNetworkConnection\":false}");
    }

    static {
        languageNameByCode = new HashMap<>();
        languageNameByCode.put("en", "en-IN-language");
        languageNameByCode.put("hi", "hi-IN-language");
        languageNameByCode.put("mr", "mr-IN-language");
        languageNameByCode.put("gu", "gu-IN-language");
        languageNameByCode.put("bn", "bn-IN-language");
        languageNameByCode.put("kn", "kn-IN-language");
        languageNameByCode.put("ta", "ta-IN-language");
        languageNameByCode.put("te", "te-IN-language");
        languageNameByCode.put("ml", "ml-IN-language");
    }

    /**
     * These are plain HashMap lookups, so an unknown code or null returns null.
     */
    public static String getLocaleForLanguage(String language) {
        return localeByLanguage.get(language);
    }

    public static String getLanguageConfig(String language) {
        return languageConfigJson.get(language);
    }

    /**
     * Reads its own table, whose names for codes other than en and hi differ from the mName inside
     * the config JSON.
     */
    public static String getLanguageDisplayName(String language) {
        return languageNameByCode.get(language);
    }

    /**
     * Returns the version name from app manifest.
     */
    public static String getAppVersionName(Context context) {
        // Stays null when the package lookup throws, in which case the stack trace is printed and
        // the exception is not passed on.
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Utility wrapper for toast message
     *
     * @param message - text to show
     */
    public static void showShortToast(String message, Context context) {
        // The application context is used, so the toast keeps no reference to an activity.
        Toast.makeText(context.getApplicationContext(), message,
                Toast.LENGTH_SHORT).show();
    }


    /**
     * Null or empty text returns 0 before any trimming; otherwise the text is split on single
     * spaces after whitespace runs are collapsed.
     */
    public static int countWords(String text) {
        int nCount = 0;

        if (null == text || text.length() <= 0)
            return nCount;

        // trim spaces at start and end of the text
        text = text.trim();
        if (text.isEmpty())
            return nCount;

        // replace multiple spaces within text to single space
        text = text.replaceAll("\\s+", " ");

        // A whitespace-only input trims to "" and counts as 0 words. "a  b\tc" counts as 3.
        List<String> textWordsList = Arrays.asList(text.split(" "));
        nCount = textWordsList.size();

        return nCount;
    }

    /**
     * The threshold of 30 is fixed here and does not read maxWordCount. Exactly 30 words gives
     * false and 31 gives true, while null or empty text gives false.
     */
    public static boolean isLongText(String text) {
        if (!TextUtils.isEmpty(text)) {
            int wordCount = countWords(text);
            if (wordCount > 30)
                return true;
        }

        return false;
    }

    public static String replaceCommasWithSpaces(String text) {
        // Null or empty input returns null. Trimming happens before the replace, so a trailing
        // comma becomes a trailing space: "a,b," gives "a b ".
        return !TextUtils.isEmpty(text) ? text.trim().replaceAll(",", " ") : null;
    }

    /**
     * Utility wrapper for long toast message
     *
     * @param message - text to show
     */
    public static void showLongToast(String message, Context ctx) {
        Toast.makeText(ctx.getApplicationContext(), message,
                Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a custom view, then keeps the toast visible by calling show again on each one-second
     * tick and cancels it when the timer finishes. It returns at once when ctx is null.
     */
    public static void showTimedToast(MyFeedsReplyActivity ctx, String text, float durationSeconds) {
        if (ctx == null) {
            return;
        }
        final Toast toast;

        BottomBarColorResolver bottomBarColorResolver;
        final int mCurrentColor;
        TextView textView = new TextView(ctx);

        bottomBarColorResolver = new BottomBarColorResolver();
        // The background takes the red color through BottomBarColorResolver and gets a white 2 px
        // border.
        mCurrentColor = bottomBarColorResolver.getColor(ctx, R.color.welderex_red);

        // The height, padding, stroke and corner radius are raw pixel values, not dp, so their
        // size on screen changes with density.
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        textView.setText(text);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(mCurrentColor);
        shape.setStroke(2, Color.WHITE);
        shape.setCornerRadius(10);
        textView.setBackground(shape);

        textView.setPadding(20, 20, 20, 20);
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);

        toast = new Toast(ctx);
        toast.setView(textView);
        // The toast is anchored at the top of the screen, 350 px down.
        toast.setGravity(Gravity.TOP, 0, 350);

        // Re-shows the toast every second until the duration has passed
        CountDownTimer toastCountDown;
        // The total is durationSeconds times 1000 cast to int, so 3.5 seconds gives a 3500 ms
        // timer that ticks every 1000 ms.
        toastCountDown = new CountDownTimer((int) (durationSeconds * 1000), 1000 /*Tick duration*/) {
            public void onTick(long millisUntilFinished) {
                toast.show();
            }
            public void onFinish() {
                toast.cancel();
            }
        };


        // Show the toast and start the countdown
        toast.show();

        // The timer starts after the first show, and at finish the toast is cancelled even if its
        // own display time has not run out.
        toastCountDown.start();
    }

    public static void applyEditTextFont(EditText editText, Context context) {
        if (context != null) {
            // The font is loaded from assets on each call, and a null context leaves the EditText
            // unchanged.
            Typeface fontType = Typeface.createFromAsset(context.getAssets(), "fonts/BreeSerifRegular.ttf");
            editText.setTypeface(fontType);
        }
    }

    public static void applyTypeface(View mV, Typeface typeface, Context context) {
        // EditText and Button both extend TextView, so they are tested first and get only the
        // typeface, while any other TextView also gets the text shadow. Views that are not
        // TextViews are left unchanged.
        if (mV instanceof EditText) {
            ((EditText) mV).setTypeface(typeface);
        } else if (mV instanceof Button) {
            ((Button) mV).setTypeface(typeface);
        } else if (mV instanceof TextView) {
            ((TextView) mV).setTypeface(typeface);
            // We add some text shadow to the TextView
            applyTextShadow(((TextView) mV), context);
        }

    }

    /**
     * Sets the shadow and the icon font, and does nothing when context is null.
     */
    public static void applyIconFont(TextView textView, Context context) {
        if (context != null) {
            Typeface fontType = Typeface.createFromAsset(context.getAssets(), "fonts/fontello.ttf");
            // We add some text shadow to the TextView
            applyTextShadow(textView, context);
            textView.setTypeface(fontType);
        }
    }

    /**
     * Behaves like the Context overload; an argument typed as Activity selects this one.
     */
    public static void applyIconFont(TextView textView, Activity activity) {
        if (activity != null) {
            Typeface fontType = Typeface.createFromAsset(activity.getAssets(), "fonts/fontello.ttf");
            // We add some text shadow to the TextView
            applyTextShadow(textView, activity);
            textView.setTypeface(fontType);
        }
    }

    private static void applyTextShadow(TextView textView, Context context) {
        // Darkening the shadows
        float blurRadius = 2f;
        float dx = 0f;
        float dy = 0f;
        int darkGrey = context.getResources().getColor(R.color.main_grey_dk);

        textView.setShadowLayer(blurRadius, dx, dy, darkGrey);
    }

    public static String searchQuery = "";

    public static String selectedCity = null;

    public static boolean feedsReloadPending = false;

    public static boolean feedSyncDue = false;

    public static boolean isTutorialShown = false;

    public static boolean hashtagFollowsChanged = false;

    public static final String placeholderText = null;

    public static boolean userFollowsChanged = false;

    /**
     * Screen and navigation bar sizes in pixels, 0 until assigned.
     */
    public static int navigationBarHeightPx = 0;
    public static int pendingCount = 0;
    public static int screenWidthPx = 0;
    public static int screenHeightPx = 0;
    // Size the overlay recordings are padded to; 0 keeps ffmpeg's input size.
    public static int padWidth = 0;
    public static int padHeight = 0;

    /** System bar insets in pixels; screens shown inside another activity keep clear of them. */
    public static int topInset = 0;
    public static int bottomInset = 0;
    /** Space in pixels the widget panel's pager keeps free at its bottom. */
    public static int bottomMargin = 0;

    /**
     * Prefix for the per-user local event cache file, null until assigned.
     */
    public static String userPrefix = null;
    public static String userDisplayName = null;
    public static boolean isNetworkRequested = false;
    public static boolean isRefreshing = false;
    /**
     * Cached from the first context passed to isNetworkAvailable and reused on later calls.
     */
    private static ConnectivityManager connectivityManager = null;

    public static boolean isNetworkAvailable(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // Returns false when there is no active network or when it is not connected.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isFollowingHashtag(String hashtag, Context context)
    {
        // One preference file holds a true/false flag per hashtag key, and an unknown hashtag
        // reads as false.
        SharedPreferences sharedPreferences = context.getSharedPreferences("USER_FOLLOWING_AT_LEAST_ONE_HASHTAG", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(hashtag, false);
    }

    public static void followHashtag(String hashtag, Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USER_FOLLOWING_AT_LEAST_ONE_HASHTAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously, so the flag is on disk when the method returns.
        editor.putBoolean(hashtag, true);
        editor.commit();
    }

    public static void unfollowHashtag(String hashtag, Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("USER_FOLLOWING_AT_LEAST_ONE_HASHTAG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stores false rather than removing the key, and isFollowingHashtag reads both cases the
        // same way.
        editor.putBoolean(hashtag, false);
        editor.commit();
    }

    public static String getFontUrl(String fontName) {
        // The font name is appended as given, without URL encoding.
        return "https://cdn.sampleapp.example/font/" + fontName;
    }

    // Popular hashtags
    private final static List<String> popularHashtags;
    public static List<String> defaultHashtags;
    static {
        List<String> popularHashtagStrings = new ArrayList<String>();
        popularHashtagStrings.add("#vaastav");
        popularHashtagStrings.add("#startups");
        popularHashtags = Collections.unmodifiableList(popularHashtagStrings);
        popularHashtagStrings.clear();
        popularHashtagStrings = null;
    }

    static {
        // Nine default hashtags, kept in insertion order.
        List<String> defaultHashtagStrings = new ArrayList<String>();
        defaultHashtagStrings.add("#trending");
        defaultHashtagStrings.add("#travel");
        defaultHashtagStrings.add("#vaastav");
        defaultHashtagStrings.add("#dance");
        defaultHashtagStrings.add("#food");
        defaultHashtagStrings.add("#investments");
        defaultHashtagStrings.add("#love");
        defaultHashtagStrings.add("#bollywood");
        defaultHashtagStrings.add("#sampleapp");

        // the unmodifiable list is a view of this list, so it must not be cleared
        defaultHashtags = Collections.unmodifiableList(defaultHashtagStrings);
        defaultHashtagStrings = null;
    }

    /**
     * The list from the field initializer is replaced by the one created in the static block. It
     * holds eleven string resource ids, resolved with getString, in the order added.
     */
    public static List<Integer> hashtagStringIds = new ArrayList<Integer>();
    static {
        hashtagStringIds = new ArrayList<Integer>();
        hashtagStringIds.add(R.string.hashtag_news);
        hashtagStringIds.add(R.string.hashtag_entertainment);
        hashtagStringIds.add(R.string.hashtag_politics);
        hashtagStringIds.add(R.string.hashtag_legal);
        hashtagStringIds.add(R.string.hashtag_startups);
        hashtagStringIds.add(R.string.hashtag_travel);
        hashtagStringIds.add(R.string.hashtag_sports);
        hashtagStringIds.add(R.string.hashtag_technology);
        hashtagStringIds.add(R.string.hashtag_international);
        hashtagStringIds.add(R.string.hashtag_business);
        hashtagStringIds.add(R.string.hashtag_fashion);
    }

    private static final Map<Integer, String> DEFAULT_HINDI_NUMERAL_MAP;
    static {
        Map<Integer, String> numerals = new HashMap<Integer, String>();
        numerals.put(0, "०");
        numerals.put(1, "१");
        numerals.put(2, "२");
        numerals.put(3, "३");
        numerals.put(4, "४");
        numerals.put(5, "५");
        numerals.put(6, "६");
        numerals.put(7, "७");
        numerals.put(8, "८");
        numerals.put(9, "९");
        DEFAULT_HINDI_NUMERAL_MAP = Collections.unmodifiableMap(numerals);
        numerals.clear();
        numerals = null;
    }

    /**
     * Preference file names; accountsPrefsName has the same value as PREFS_NAME below.
     */
    public static String accountsPrefsName = "accounts";
    public static String fileListPrefsName = "filelist";

    // ------------------------------------------------------------------------------------------
    // Other names the app calls these helpers by.
    // ------------------------------------------------------------------------------------------

    /** The preferences of the saved social accounts (same file as accountsPrefsName). */
    public static final String PREFS_NAME = "accounts";

    /** Whether the logged-in account may batch-upload and create question templates. */
    public static boolean isCreatorAccount = false;

    /** Set while a share sheet opened by the feed is showing. */
    public static boolean isSharing = false;

    /**
     * Forwards to getAppContext, so null stays null.
     */
    public static Context resolveContext(Context context) {
        return getAppContext(context);
    }

    public static EventsDataDTO loadLocalEventsDto(long eventDataId, Context context) {
        return loadLocalEventData(eventDataId, context);
    }

    public static void saveLocalEventsDto(EventsDataDTO dto, Context context) {
        saveLocalEventData(dto, context);
    }

    public static String getTextToSpeechVoiceData(EventsDataDTO dto, Context ctx) {
        return getTtsVoice(dto, ctx);
    }

    public static boolean isTextToSpeechAvailable(EventsDataDTO dto, Context ctx) {
        return hasTtsVoice(dto, ctx);
    }

    /** True while the link template still lacks its title or description. */
    public static boolean shouldShowFetchError() {
        return hasMissingTemplateText();
    }

    /** Waits (the caller retries later) while the soft keyboard is still up. */
    public static boolean shouldDelay(Activity activity) {
        // The answer comes from WelderexHelper.isKeyboardVisible alone.
        return WelderexHelper.isKeyboardVisible();
    }

    /** A post title made from its tags: '#' dropped, commas and runs of spaces made one space. */
    public static String normalizeText(String tags) {
        // Null in gives null out, and unlike replaceCommasWithSpaces an empty string returns an
        // empty string.
        if (tags == null) {
            return null;
        }
        // Replaces # and commas with spaces, collapses whitespace runs, then trims, so "#food,
        // #travel" becomes "food travel".
        return tags.replace("#", " ").replace(",", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Returns the same result as normalizeText.
     */
    public static String getTitleFromTags(String tags) {
        return normalizeText(tags);
    }

    public static void showToast(String message, Context context) {
        showShortToast(message, context);
    }

    public static void showMessage(String message, Context context) {
        showShortToast(message, context);
    }

    /**
     * Error messages use the long toast duration, while showToast and showMessage use the short
     * one.
     */
    public static void showErrorMessage(String message, Context context) {
        showLongToast(message, context);
    }

    /** A dialog with the message and an OK button. */
    public static void showAlert(String message, Activity activity) {
        // A dialog needs a live window, so nothing is shown for a null or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new android.app.AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    public static void showError(String message, Activity activity) {
        showAlert(message, activity);
    }

    /** The app font with the text shadow of applyTypeface. */
    public static void applyFont(TextView textView, Context context) {
        // The view passes through applyTypeface, so the shadow is added only for plain TextViews
        // and not for an EditText or Button.
        if (context != null) {
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/RubikLight.ttf");
            applyTypeface(textView, font, context);
        }
    }

    /**
     * All three styling names apply the icon font and its shadow, the same as applyIconFont with a
     * Context.
     */
    public static void styleTextView(TextView textView, Context context) {
        applyIconFont(textView, context);
    }

    public static void styleIconText(TextView textView, Context context) {
        applyIconFont(textView, context);
    }

    public static void styleButtonText(TextView textView, Context context) {
        applyIconFont(textView, context);
    }

    /**
     * Forwards to WelderexHelper.
     */
    public static java.io.File createFile(Context context, String name, String folder) {
        return WelderexHelper.createFile(context, name, folder);
    }

    public static void deleteFile(Context context, String path) {
        WelderexHelper.deleteFile(context, path);
    }

    /** Deletes the app folder (e.g. "TEMP/name") with its contents. */
    public static void deleteFolder(Context context, String folder) {
        // Forwards to WelderexHelper.clearExternalFolder.
        WelderexHelper.clearExternalFolder(context, folder);
    }

    public static java.io.File writeBitmapToFile(java.io.File file, android.graphics.Bitmap bitmap,
                                                 android.graphics.Bitmap.CompressFormat format, int quality) {
        return WelderexHelper.writeBitmapToFile(file, bitmap, format, quality);
    }

    public static void hideKeyboard(View view) {
        WelderexHelper.hideKeyboard(view);
    }

    public static String generateUploadFileName() {
        return WelderexHelper.generateUploadFileName();
    }
}
