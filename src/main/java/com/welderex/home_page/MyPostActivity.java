/*
 * Runs the main feed screen: a two-tab ViewPager of feed fragments, an upload-progress fragment, a
 * bottom bar, a search shortcut and a one-off app version check. onCreate builds the window, pager
 * and tabs, and handles the launch intent, which can carry a post to send or a user id to follow.
 * onResume registers local broadcast receivers, and onPause unregisters them. Upload and
 * video-processing broadcasts update the progress fragment and refresh the feeds. When a feed
 * fragment is not ready, pending work is kept in needsRefresh and in static AppUtils flags, and
 * the fragment lifecycle callback registered in onCreate applies it after every second fragment
 * resume.
 */
package com.welderex.home_page;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.welderex.SearchActivity;
import com.welderex.api.ProfileApi;
import com.welderex.api.ProfileApi2;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.CurrentPostingProgress;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.discover.FeedsPagerAdapter;
import com.welderex.discover.HomeFeedsFragment;
import com.welderex.discover.HomepageDiscoverFragment;
import com.welderex.model.HashtagUserFollowing;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.model.UsersDTO;
import com.welderex.ui.common.BottomBarManager;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.PendingUploadHelper;
import com.welderex.videotrimmer.tasks.DelayedTaskRunner;
import com.welderex.videotrimmer.tasks.TaskRunner;
import com.live.hootout.R;
import com.welderex.feed2.ThumbnailItem;
import app.api.response.ApiResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Also implements HomeFeedsFragment.FeedsListener, so the feed fragments can ask the activity to
 * refresh the upload-progress list through onRefreshRequested.
 */
public class MyPostActivity extends MyFeedsReplyActivity implements HomeFeedsFragment.FeedsListener {

    /**
     * TAG is passed to every API client created here. PREFS_NAME names the SharedPreferences file
     * that onDestroy writes to.
     */
    public static final String TAG = MyPostActivity.class.getName();
    public static final String PREFS_NAME = MyPostActivity.class.getName();

    /**
     * Intent extra set to true when SearchActivity is opened from the search icon on this screen.
     */
    public static String EXTRA_FROM_SEARCH_ICON = "FROM_HOMEPAGE_SEARCH_ICON_CLICK";

    private ViewPager viewPager;


    /**
     * Static, so every instance shares the language code read in onCreate and onResume.
     * refreshFragments pushes it into both fragment classes.
     */
    private static String languageCode;
    private Context context;

    private TabLayout tabLayout;
    private FeedsPagerAdapter feedAdapter;

    /**
     * Platform (non-support) FragmentManager, used only to look up the CurrentPostingProgress
     * fragment declared in the layout.
     */
    private FragmentManager fragmentManager;
    /**
     * Can be null if the layout has no fragmentCurrentPosting, so every use is guarded by a null
     * check.
     */
    private CurrentPostingProgress postingProgress;
    private boolean isUploadSent;
    private boolean hasNewPost;
    /**
     * Both hashtag clients are created lazily and then reused for later hashtag follows.
     */
    private IxnoRixClient hashtagListCallback;
    private IxnoRixClient hashtagFollowCallback;

    /**
     * Created and emptied in onCreate.
     */
    private ArrayList<String> pendingTags = null;

    private AppBarLayout appBarLayout;

    /**
     * Set to this in onCreate, handleIntent and handleSendPostIntent. It serves as the Context for
     * toasts, dialogs, inflation and helper calls.
     */
    private MyFeedsReplyActivity hostActivity = null;

    /**
     * True from onPause until the next onResume. The lifecycle callback and the version-check
     * dialog skip their work while it is true.
     */
    private boolean isPaused = false;

    /**
     * Guards only the uploadReceiver registration. updateReceiver is registered on every
     * registerReceivers call.
     */
    private boolean receiversRegistered = false;

    private TextView searchIcon;

    /**
     * Static, so the header adjustment in onResume runs at most once per process, not once per
     * activity instance.
     */
    private static boolean hasAdjustedHeader = false;


    /**
     * The index order matches the pager's tabs: index 0 is the following feed and index 1 is
     * discover. setupTabs and styleTabs read tabTitles[i] for each tab, so the tab count must not
     * exceed this array's length.
     */
    private int[] tabTitles = new int[]{
            R.string.following,
            R.string.discover
    };

    /**
     * These flags record the kind of the last upload event. refreshFeedFragments reads them, and
     * resetFlags clears them after each paired fragment resume.
     */
    private boolean isClosedExplicitly = false;
    private boolean isReaction = false;
    private boolean needsRefresh = false;
    private boolean isForPostedContent = false;

    /**
     * Receives the package-updated local broadcast that is registered in registerReceivers.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Reloads each added HomeFeedsFragment and clears feedsReloadPending, so the fragment
            // lifecycle callback won't reload the feeds a second time.
            if (null != action && action.equals("WELDEREX_APP_PACKAGE_UPDATED")) {
                // getItem(i) is called for each adapter position, and only fragments that are
                // already attached to the activity are reloaded.
                for (int i = 0; i < feedAdapter.getCount(); i++) {
                    Fragment fragment = feedAdapter.getItem(i);
                    if (fragment instanceof HomeFeedsFragment && fragment.isAdded()) {
                        ((HomeFeedsFragment) fragment).reloadFeeds();
                        AppUtils.feedsReloadPending = false;
                    }
                }
            }
        }
    };

    /**
     * Dispatches on the intent action first, then on the "action" extra. "postrecd" marks a
     * received post. "UPLOADINTENT" carries upload completion or progress. "VIDEOPORCESSINTENT"
     * carries video conversion progress or failure.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String recdAction = intent.getStringExtra("action");
            String intentAction = intent.getAction();

            // A received post refreshes the home feeds at once, or defers the refresh through
            // needsRefresh when the fragments are not attached yet.
            if (isPostRecdAction(intentAction)) {
                hasNewPost = true;
                isReaction = intent.getBooleanExtra("ISREACTION", false);
                refreshFeedFragments();
            } else if ("UPLOADINTENT".equals(intentAction)) {
                if (isPostSentAction(recdAction)) {
                    isUploadSent = true;
                    isForPostedContent = intent.getBooleanExtra("isForPostedContent", false);
                    isReaction = intent.getBooleanExtra("ISREACTION", false);
                    refreshFeedFragments();
                    String uId = intent.getStringExtra("UNIQUEID");
                    if (postingProgress != null && uId != null) {
                        postingProgress.removeItem(uId);
                    }
                } else if ("progress".equals(recdAction)) {
                    if (postingProgress != null) {
                        try {
                            int progress = intent.getIntExtra("progress", 0);
                            String uId = intent.getStringExtra("UNIQUEID");
                            String type = intent.getStringExtra("TYPE");
                            String mediaType = "Image";
                            if (type.equalsIgnoreCase("video")) {
                                progress += 0;
                                mediaType = "Video";
                            }

                            AppLog.verbose("UPLOAD_PROGRESS", "Progress Recd key for " + mediaType + " is " + uId + " progress " + progress);
                            updateProgress(progress, uId);
                        } catch (Exception e) {
                        }
                    }
                }
            } else if ("VIDEOPORCESSINTENT".equals(intentAction)) {

                if ("VIDEOPROGRESS".equals(recdAction)) {
                    if (postingProgress != null) {
                        int progress = intent.getIntExtra("ffmpegPercentCounts", 0);
                        String uId = intent.getStringExtra("UNIQUEID");

                        updateProgress(progress, uId);
                    }
                } else if (isVideoConvFailedAction(recdAction)) {
                    // A failed conversion is reported to the progress fragment as progress -1 for
                    // that UNIQUEID. Unlike the progress branch, this one does not check
                    // postingProgress here, because updateProgress checks it.
                    String uId = intent.getStringExtra("UNIQUEID");
                    updateProgress(-1, uId);
                }
            }
        }
    };

    /**
     * Single entry point for progress updates. It does nothing when the posting-progress fragment
     * was not found in onCreate.
     */
    private void updateProgress(int progress, String uniqueId) {
        if (postingProgress != null) {
            postingProgress.updateProgress(progress, uniqueId);
        }
    }
    /**
     * One of the two request codes accepted in onRequestPermissionsResult. The other is 173.
     */
    private int permissionRequestCode = 28;

    /**
     * Runs on launch and on every new intent. The follow flow starts only when both extras are
     * present and TO_FOLLOW_USER is true.
     */
    private void handleIntent(Intent intent) {
        hostActivity = this;

        if (intent.hasExtra("pId") && intent.hasExtra("TO_FOLLOW_USER")) {
            Integer pId = intent.getIntExtra("pId", -1);
            boolean toFollowUser = intent.getBooleanExtra("TO_FOLLOW_USER", false);
            // pId is unboxed and compared as a number against AppUtils.userPrefix parsed as an
            // int, so a matching id starts no follow. If userPrefix is not numeric, parseInt
            // throws.
            if (toFollowUser && pId != Integer.parseInt(AppUtils.userPrefix)) {
                verifyUser(pId);
                autoFollowPrompt(pId);
            }
        }
    }

    /**
     * Assumes the TabLayout's first child is the strip that holds one view per tab. Each tab gets
     * equal left and right margins, wraps its width, fills the height and is centred vertically.
     * For example, dpToPx(10) applies ten density-independent pixels on each side.
     */
    public static void setTabMargins(TabLayout tabs, int sideMargin) {
        View tabStrip = tabs.getChildAt(0);
        if (tabStrip instanceof ViewGroup) {
            ViewGroup slidingTabStrip = (ViewGroup) tabStrip;

            for (int i = 0; i < slidingTabStrip.getChildCount(); i++) {
                View tab = slidingTabStrip.getChildAt(i);
                // The inner cast to LinearLayout.LayoutParams works only because the strip lays
                // its tabs out as a LinearLayout. The instanceof check only guards the margin
                // cast.
                if(tab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) tab.getLayoutParams()).leftMargin = sideMargin;
                    ((ViewGroup.MarginLayoutParams) tab.getLayoutParams()).rightMargin = sideMargin;
                    ((ViewGroup.MarginLayoutParams) tab.getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((ViewGroup.MarginLayoutParams) tab.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;

                    ((LinearLayout.LayoutParams) tab.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
                }
            }
            // A request for a new layout pass makes the margins, which were changed in place, take
            // effect.
            tabs.requestLayout();
        }
    }

    /**
     * Asks the server about the followership for pId, then calls followUser only if the answer is
     * missing or unsuccessful. A network error ends the flow with no follow and no message.
     */
    private void verifyUser(Integer pId) {
        new ProfileApi2(TAG, 100) {
            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            public void onDataLoaded(Object object) {

                ApiResponse apiResponse = (ApiResponse) object;
                // A null response counts as "not following" here, so it also leads to a follow
                // request.
                if (apiResponse == null || !apiResponse.getSuccess()) {
                    followUser(pId);
                }
            }

            @Override
            public void onError() {

            }

        }.loadUserFollowership(pId);
    }

    /**
     * Two chained requests. The first loads the user's profile, so the toast can show the display
     * name. The second, toggleFollow, is sent only after the profile has loaded.
     */
    private void followUser(Integer pId) {
        new ProfileApi2(TAG) {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onDataLoaded(Object object) {
                // A null profile stops the chain before toggleFollow, and a retrieval-failure
                // toast is shown instead.
                final UsersDTO usersDTO = (UsersDTO) object;
                if (usersDTO != null) {
                    final String displayName = usersDTO.getDisplayName();

                    WelderexHelper.identity(displayName);

                    // toggleFollow flips the follow state, so the success message can report
                    // either a follow or an unfollow. The prefix of msg selects which toast is
                    // shown.
                    new ProfileApi2(TAG) {
                        @Override
                        protected void showLoading() {

                        }

                        @Override
                        protected void hideLoading() {

                        }

                        @Override
                        public void onDataLoaded(Object object) {
                            ApiResponse apiResponse = (ApiResponse) object;

                            if (apiResponse != null) {
                                if (apiResponse.getSuccess()) {
                                    AppUtils.userFollowsChanged = true;
                                    String msg = apiResponse.getMsg();
                                    if (msg.startsWith("You are following")) {
                                        AppUtils.showLongToast(getResources().getString(R.string.following) + " " + displayName, getApplicationContext());
                                    } else if (msg.startsWith("You unfollowed")) {
                                        AppUtils.showLongToast(getResources().getString(R.string.unfollowed) + " " + displayName, getApplicationContext());
                                    }
                                    // Adapter item 0 is cast to HomeFeedsFragment. If it isn't
                                    // added and resumed, userFollowsChanged stays true, and the
                                    // fragment lifecycle callback does the reload later.
                                    HomeFeedsFragment fragment = (HomeFeedsFragment) feedAdapter.getItem(0);
                                    // For example, if the following tab is not resumed yet, the
                                    // reload waits until the lifecycle callback's next paired
                                    // resume. That callback sees userFollowsChanged still true.
                                    if (fragment != null && fragment.isAdded() && fragment.isResumed()) {
                                        fragment.reloadFeeds();
                                        AppUtils.userFollowsChanged = false;
                                    }
                                } else {
                                    AppUtils.showLongToast(getResources().getString(R.string.failed_to_follow_user), getApplicationContext());
                                }
                            }
                        }

                        @Override
                        public void onError() {
                            AppUtils.showLongToast(getResources().getString(R.string.failed_to_follow_user), getApplicationContext());
                        }
                    }.toggleFollow(pId.toString());
                } else {
                    // The toast uses hostActivity, not the application context that the inner
                    // callbacks use.
                    AppUtils.showLongToast(getResources().getString(R.string.failed_to_retreive_user_data), hostActivity);
                }
            }

            @Override
            public void onError() {
                AppUtils.showLongToast(getResources().getString(R.string.failed_to_retreive_user_data), hostActivity);
            }
        }.loadUserInfo("" + pId);
    }

    /**
     * Returns true only for a bundle whose "action" is "send_post". Either way, dispatchUpload
     * runs exactly once: with the content_to_send string, or with null when nothing was consumed.
     */
    private boolean handleSendPostIntent(final Intent intent) {
        hostActivity = MyPostActivity.this;
        boolean consumed = false;
        PendingUploadHelper pendingUploadHelper = new PendingUploadHelper(hostActivity);
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                if (bundle.containsKey("action") && "send_post".equals(bundle.getString("action"))) {
                    String contentToSend = bundle.getString("content_to_send");
                    pendingUploadHelper.dispatchUpload(contentToSend);
                    consumed = true;
                }
            }
        }
        // Calling with null still lets the helper dispatch any upload it already holds.
        if (!consumed) {
            pendingUploadHelper.dispatchUpload(null);
        }
        return consumed;
    }


    /**
     * Creates the follow client on the first call and returns the cached one afterwards. A
     * successful follow sets hashtagFollowsChanged, so the lifecycle callback reloads the home
     * feed later.
     */
    private IxnoRixClient hashtagFollowCallback() {
        if (hashtagFollowCallback == null) {
            hashtagFollowCallback = new IxnoRixClient(TAG) {
                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onDataLoaded(Object object) {

                    ApiResponse apiResponse = (ApiResponse) object;
                    if(apiResponse != null && apiResponse.getSuccess()) {
                        AppLog.verbose("HASHTAGS_FOLLOW", apiResponse.getMsg() + " successfully followed");
                        AppUtils.hashtagFollowsChanged = true;
                    }else {
                        AppLog.verbose("HASHTAGS_FOLLOW", "Failed to follow " + (apiResponse != null ? apiResponse.getMsg() : null));
                    }
                }

                @Override
                public void onError() {
                    AppLog.verbose("HASHTAGS_FOLLOW", "No response from server. Failed to follow hashtag");
                }
            };
        }
        return hashtagFollowCallback;
    }

    /**
     * Checks the user's followed hashtags before sending a follow. The hashtag follow endpoint
     * toggles, so following a tag that is already followed would undo the follow.
     */
    private void followHashtag(final String pendingTag) {
        hashtagFollowCallback();
        // The list client is built once and reused, like the follow client above.
        if (hashtagListCallback == null) {
            hashtagListCallback = new IxnoRixClient(TAG) {
                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onError() {
                    AppLog.verbose("HASHTAGS_FOLLOW", "No response from Server. Failed to follow hashtag");
                }

                @Override
                public void onDataLoaded(Object object) {
                    // A null result, or an empty followed list, falls through to
                    // toggleHashtagFollow. Only a case-insensitive match on the tag returns early
                    // without a request.
                    if (object != null) {
                        HashtagUserFollowingHolder hashtagUserFollowingHolder = (HashtagUserFollowingHolder) object;
                        if (hashtagUserFollowingHolder != null && hashtagUserFollowingHolder.getThC() != null && hashtagUserFollowingHolder.getThC().size() > 0) {
                            List<HashtagUserFollowing> hashtagUserFollowingList = hashtagUserFollowingHolder.getThC();
                            boolean isAlreadyFollowed = false;
                            Iterator it = hashtagUserFollowingList.iterator();
                            while (it.hasNext()) {
                                HashtagUserFollowing hashtagUserFollowing = (HashtagUserFollowing) it.next();
                                // For example, "#Startups" in the followed list matches
                                // "#startups", so no toggle is sent.
                                if (hashtagUserFollowing.getHashtag().equalsIgnoreCase(pendingTag)) {
                                    isAlreadyFollowed = true;
                                    break;
                                }
                            }
                            if (isAlreadyFollowed) {
                                return;
                            }
                        } else {
                            AppLog.verbose("HASHTAGS_FOLLOW", "No hashtags being followed");
                        }
                    }
                    // Uses the field set by the hashtagFollowCallback() call at the top of
                    // followHashtag, so that call must come first.
                    hashtagFollowCallback.toggleHashtagFollow(pendingTag);
                }
            };
        }
        // An empty or null tag skips the request entirely. The 0 passed to loadFollowingHashtags
        // requests the first page.
        if (!TextUtils.isEmpty(pendingTag)) {
            hashtagListCallback.loadFollowingHashtags(0);
        }
    }

    private boolean isPostRecdAction(String str) {
        return "postrecd".equals(str);
    }

    private void autoFollowPrompt(int pId) {
        // following this particular account also follows the #startups hashtag
        if (pId == 1124) {
            followHashtag("#startups");
        }
    }

    private boolean isPostSentAction(String str) {
        return "post_sent".equals(str);
    }

    private boolean isVideoConvFailedAction(String str) {
        return "VIDEOCONVFAILED".equals(str);
    }

    /**
     * Replaces each tab's default view with the custom_tab layout, bold and 16sp, titled from
     * tabTitles. It must run after setupWithViewPager has created the tabs, because styleTabs
     * later reads these custom views back.
     */
    private void setupTabs() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            RelativeLayout cellLayout = (RelativeLayout) LayoutInflater.from(hostActivity).inflate(R.layout.custom_tab, null);
            TextView tv = (TextView) cellLayout.findViewById(R.id.tvIconText);
            tv.setShadowLayer(0, 0, 0, 0);
            tv.setTypeface(Typeface.DEFAULT_BOLD);

            tv.setText(getResources().getString(tabTitles[i]));

            int padding = WelderexHelper.dpToPx(5);
            tv.setTextSize(16f);
            tabLayout.getTabAt(i).setCustomView(cellLayout);
        }
    }

    /**
     * Clears the flags that came from the last upload broadcast, so the next refresh starts from
     * default values.
     */
    private void resetFlags() {
        isReaction = false;
        needsRefresh = false;
        isForPostedContent = false;
    }

    /**
     * Empties the DEFAULT_TEMPLATE_SHARED_PREF preferences on every resume. commit writes the
     * change synchronously.
     */
    private void clearDefaultTemplatePrefs() {

        SharedPreferences pref = AppUtils.getAppContext(this).getSharedPreferences(
                "DEFAULT_TEMPLATE_SHARED_PREF", Context.MODE_PRIVATE);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            editor.clear();
            editor.commit();
        }
    }

    /**
     * Called from onResume. It restyles the tabs, reapplies the margins, re-reads the selected
     * language, and pushes the language into each fragment type before that fragment refreshes.
     */
    private void refreshFragments() {
        styleTabs();
        setTabMargins(tabLayout, WelderexHelper.dpToPx(10));
        languageCode = WelderexHelper.getSelectedLanguage(context);
        // The language setters are static, so one call updates every instance of that fragment
        // class. The per-item refresh then reloads the content of that fragment.
        for (int i = 0; i < feedAdapter.getCount(); i++) {
            if(feedAdapter.getItem(i) instanceof HomeFeedsFragment) {
                HomeFeedsFragment.setLanguage(languageCode);
                ((HomeFeedsFragment)feedAdapter.getItem(i)).refreshLanguage();
            } else if(feedAdapter.getItem(i) instanceof HomepageDiscoverFragment) {
                HomepageDiscoverFragment.setLanguageCode(languageCode);
                ((HomepageDiscoverFragment)feedAdapter.getItem(i)).refreshContent();
            }
        }
    }

    /**
     * Assumes setupTabs has already set a custom view on every tab. Otherwise getCustomView
     * returns null and findViewById fails.
     */
    private void styleTabs() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View cellLayout = tabLayout.getTabAt(i).getCustomView();
            TextView tv = (TextView) cellLayout.findViewById(R.id.tvIconText);

            tv.setShadowLayer(0, 0, 0, 0);
            tv.setTypeface(Typeface.DEFAULT_BOLD);

            int padding = WelderexHelper.dpToPx(10);
            tv.setTextSize(16f);
            tv.setText(getResources().getString(tabTitles[i]));
        }
    }

    /**
     * register broadcast receivers
     */
    private void registerReceivers() {
        // The package-update receiver is registered on every call, unlike the upload receiver
        // below.
        LocalBroadcastManager.getInstance(getApplicationContext())
                .registerReceiver(updateReceiver, new IntentFilter("WELDEREX_APP_PACKAGE_UPDATED"));

        // The receiversRegistered guard keeps uploadReceiver from being registered twice between
        // onResume and onPause. unregisterReceivers resets it.
        if (!receiversRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("UPLOADINTENT");
            filter.addAction("VIDEOPORCESSINTENT");
            filter.addAction("UPLOADVIDSERVICESTOPPED");
            filter.addAction("VIDSERVICESTOPPED");
            filter.addAction("postrecd");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(uploadReceiver, filter);

            Application.clearSession();
            receiversRegistered = true;
        }

        // Both Application flags are true while the receivers are registered, and
        // unregisterReceivers sets them back to false.
        Application.setRefreshing(true);
        Application.setOffline(true);
    }

    /**
     * Called from onPause. Both receivers are unregistered, and the guard is cleared, so the next
     * onResume registers uploadReceiver again.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(updateReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext())
                .unregisterReceiver(uploadReceiver);

        Application.setRefreshing(false);
        Application.setOffline(false);

        receiversRegistered = false;
    }


    /**
     * Item 0 being attached is the readiness test for every page. When item 0 is not attached, or
     * there is no adapter yet, needsRefresh is set, and the lifecycle callback calls this method
     * again after both fragments resume.
     */
    private void refreshFeedFragments() {
        if (feedAdapter != null) {
            // refreshFeeds receives the current isForPostedContent and isReaction values, with
            // true as the second argument. These flags are cleared by resetFlags only after a
            // paired resume.
            Fragment fragment = feedAdapter.getItem(0);
            if (fragment != null && fragment.isAdded()) {
                for (int i = 0; i < feedAdapter.getCount(); i++) {
                    if (feedAdapter.getItem(i) instanceof HomeFeedsFragment) {
                        ((HomeFeedsFragment) feedAdapter.getItem(i)).refreshFeeds(isForPostedContent, true, isReaction);
                    }
                }
                needsRefresh = false;
            } else {
                needsRefresh = true;
            }
        } else {
            needsRefresh = true;
        }
    }

    /**
     * Does nothing if called before onCreate has set the ViewPager.
     */
    public void selectPage(int pageIndex) {
        if (viewPager != null) {
            viewPager.setCurrentItem(pageIndex);
        }
    }

    /**
     * Callback from HomeFeedsFragment.FeedsListener. It only refreshes the upload-progress
     * fragment, when one exists.
     */
    @Override
    public void onRefreshRequested() {
        if (postingProgress != null) {
            postingProgress.refresh();
        }
    }

    /**
     * Runs in the background and holds the activity only through a WeakReference, so a task that
     * is still running does not keep a destroyed activity alive.
     */
    private static class CacheInitTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MyPostActivity> activityRef;

        CacheInitTask(MyPostActivity myPostActivity) {
            activityRef = new WeakReference<>(myPostActivity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            MyPostActivity mainActivity = activityRef.get();
            // Skips the work when the activity has been collected or is finishing.
            // ShortcutBadger.removeCount clears the launcher badge, and any exception from it is
            // ignored.
            if (mainActivity != null && !mainActivity.isFinishing()) {
                try {
                    me.leolin.shortcutbadger.ShortcutBadger.removeCount(mainActivity.getApplicationContext());
                } catch (Exception e) {

                }
            }
            return null;
        }
    }

    /**
     * Set by the first back press and cleared by a delayed Runnable, which makes the
     * double-press-to-exit window.
     */
    private boolean backPressedOnce = false;

    @Override
    public void onBackPressed() {
        // A second press inside the window finishes every activity in the task and then ends the
        // process with System.exit(0).
        if (backPressedOnce) {
            finishAffinity();
            System.gc();
            System.exit(0);
            return;
        }

        AppUtils.showLongToast(getResources().getString(R.string.press_back_again_to_exit), hostActivity);
        backPressedOnce = true;

        // The Handler is created on the main thread, so the reset runs on that thread 3000 ms
        // after the first press.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 3000);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = MyPostActivity.this;

        // Read before any fragment exists, so refreshFragments in onResume has a language ready.
        languageCode = WelderexHelper.getSelectedLanguage(getApplicationContext());

        AppUtils.isTutorialShown = true;

        Window window = getWindow();
        // requestFeature must come before setContentView, or the platform throws, so this window
        // setup has to stay above setContentView.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS); //transition

        Transition transition = TransitionInflater.from(this).inflateTransition(R.transition.move);
        window.setSharedElementEnterTransition(transition);
        window.setSharedElementExitTransition(transition);
        window.setSharedElementReturnTransition(transition);
        setContentView(R.layout.activity_homepage);

        // Fullscreen and no-limits let the content draw under the system bars. Drawing the bar
        // backgrounds is what makes setStatusBarColor take effect.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // finally change the color
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(context, R.color.welderex_red));

        // Starts the badge-clearing task once per creation.
        new MyPostActivity.CacheInitTask(this).execute();

        fragmentManager = getFragmentManager();
        hostActivity = this;
        // Looked up right after setContentView, because the progress fragment is declared in the
        // layout. The intent handlers below may rely on it being set.
        postingProgress = (CurrentPostingProgress) fragmentManager.findFragmentById(R.id.fragmentCurrentPosting);
        handleSendPostIntent(getIntent());
        handleIntent(getIntent());

        // Registered with the support FragmentManager, non-recursively, so only the pager's
        // top-level fragments call onFragmentResumed.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            private HomeFeedsFragment homeFeeds;
            private HomepageDiscoverFragment discoverFeeds;
            // count counts resume events, not distinct fragments. Every second resume triggers the
            // block below and resets count to 0. homeFeeds and discoverFeeds keep the last
            // instance of each type that was seen.
            int count =0;

            @Override
            public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, Fragment f) {
                if(f instanceof HomeFeedsFragment)
                    homeFeeds = ((HomeFeedsFragment)f);
                else if(f instanceof HomepageDiscoverFragment)
                    discoverFeeds = ((HomepageDiscoverFragment)f);
                count++;
                // AppUtils.isPaused is set by onResume after it trims the cached lists. The cached
                // threads are handed back to both fragments at position 0, so they show the
                // trimmed data without a network load.
                if(count==2) {
                    if (AppUtils.isPaused) {
                        if (Application.getFeedThreads() != null) {
                            homeFeeds.onFeedsLoaded(0, Application.getFeedThreads());
                        }
                        if (Application.getPublicThreads() != null)
                            discoverFeeds.appendFeeds(0, Application.getPublicThreads());
                        AppUtils.isPaused = false;
                    }
                    // Any of the three global flags triggers a single home feed reload, and all
                    // three are cleared together. isTutorialShown is set in onCreate, so the first
                    // fragment pair after creation always reloads. userFollowsChanged is left set by
                    // a follow that couldn't reload a fragment that wasn't resumed. hashtagFollowsChanged
                    // comes from a successful hashtag follow.
                    if (AppUtils.hashtagFollowsChanged || AppUtils.userFollowsChanged || AppUtils.isTutorialShown) {
                        homeFeeds.reloadFeeds();
                        AppUtils.hashtagFollowsChanged = false;
                        AppUtils.userFollowsChanged = false;
                        AppUtils.isTutorialShown = false;
                    }
                    // Retries a refresh that refreshFeedFragments deferred while the fragments
                    // were not attached.
                    if (!isPaused && needsRefresh) {
                        refreshFeedFragments();
                    }
                    // feedsReloadPending is also cleared by updateReceiver when it reloads the
                    // feeds directly, so a package update leads to only one reload.
                    if (!isPaused && (AppUtils.feedsReloadPending || AppUtils.feedSyncDue)) {
                        homeFeeds.reloadFeeds();
                        AppUtils.feedsReloadPending = false;
                        AppUtils.feedSyncDue = false;
                    }
                    count = 0;
                    boolean backPressed = isPaused;
                    resetFlags();
                }
            }
        }, false);

        // Reused across a recreation that keeps the field, and always emptied here.
        if(pendingTags == null)
            pendingTags = new ArrayList<>();
        pendingTags.clear();

        appBarLayout = (AppBarLayout) findViewById(R.id.abl_header_appbar);
        searchIcon = (TextView)findViewById(R.id.tv_icon_search);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyPostActivity.this, SearchActivity.class);
                intent.putExtra(EXTRA_FROM_SEARCH_ICON, true);

                // Before API 23 the ContextCompat.startActivity path is used. Both paths start
                // SearchActivity with the search-icon extra set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    ContextCompat.startActivity(hostActivity, intent, null);
                }else {
                    startActivity(intent);
                }
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.homepage_feeds_tabs);
        viewPager = (ViewPager) findViewById(R.id.homepage_viewpager);
        feedAdapter = new FeedsPagerAdapter(getSupportFragmentManager(), hostActivity);
        viewPager.setAdapter(feedAdapter);
        // With two pages, a limit of 2 keeps both fragments alive, and the lifecycle callback
        // relies on both fragments resuming together.
        viewPager.setOffscreenPageLimit(2);
        // setupWithViewPager creates one tab per adapter page, and the custom tab views are then
        // built over those tabs.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
        setTabMargins(tabLayout, WelderexHelper.dpToPx(10));
        try {
            final int versionCode;
            PackageInfo packageInfo = hostActivity.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
            // Milliseconds converted to whole days, with integer division rounding down. For
            // example, 180,000,000 ms / 1000 / 3600 / 24 = 2 days, which is enough to pass the
            // check below, while 86,400,000 ms gives 1 and skips it.
            long versionUpdatedDaysAgo = (System.currentTimeMillis() - packageInfo.lastUpdateTime) / 1000 / 3600 / 24;
            // The version check runs only if the install is at least two days old, the screen is
            // not paused or finishing, and the version code has at least three digits. For
            // example, 105 passes, and 99 does not.
            if (packageInfo != null && versionUpdatedDaysAgo >= 2 && !isPaused && !hostActivity.isFinishing() && (versionCode + "").length() > 2) {
                new ProfileApi(TAG) {
                    @Override
                    public void onDataLoaded(Object object) {
                        if (!isPaused && !hostActivity.isFinishing() && object != null) {
                            try {
                                ApiResponse apiResponse = (ApiResponse) object;
                                // The server's msg is parsed as the latest version code, and the
                                // dialog appears only when the installed code is lower. A
                                // non-numeric msg throws, and the catch below logs it.
                                if (apiResponse.getMsg() != null && versionCode < Integer.parseInt(apiResponse.getMsg())) {
                                    String message, button1String, button2String;
                                    message = "New version is released. Update your app to enjoy all features.";
                                    button1String = "UPDATE";
                                    button2String = "CANCEL";
                                    AlertDialog.Builder ad = new AlertDialog.Builder(MyPostActivity.this.hostActivity, R.style.MyThemeDialog);
                                    // Both the cancel listener and CANCEL simply dismiss the
                                    // dialog. UPDATE opens the store page for this package name.
                                    ad.setTitle("Update Quillbay").setMessage(message).setCancelable(true).setOnCancelListener(dialog -> dialog.cancel()).setPositiveButton(button1String, (dialog, which) -> {
                                        String packageName = getPackageName();
                                        try {
                                            // The market: scheme needs an app that handles it.
                                            // Without one, ActivityNotFoundException switches to
                                            // the web URL of the same listing.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                        } catch (ActivityNotFoundException exception) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                        }
                                        dialog.cancel();
                                    }).setNegativeButton(button2String, (dialog, which) -> dialog.cancel());
                                    AlertDialog alertDialog = ad.create();
                                    alertDialog.show();
                                }
                            } catch (Exception e) {
                                AppLog.debugWithThrowable("PACKAGE_UPDATE_ERROR", "PACKAGE_UPDATE_ERROR", e);
                            }
                        }
                    }

                    @Override
                    protected void showLoading() {
                    }

                    @Override
                    protected void hideLoading() {
                    }

                    @Override
                    public void onError() {
                        AppLog.verbose("PACKAGE_UPDATE_ERROR","PACKAGE_UPDATE_ERROR");
                    }
                }.getAndroidVersion();

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves app_close_explicitly as true in the PREFS_NAME preferences each time the activity is
     * destroyed. commit writes it synchronously, before super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {

        TaskRunner.cancel("INVALIDATECACHE");
        isClosedExplicitly = true;
        SharedPreferences settings = AppUtils.getAppContext(getApplicationContext()).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("app_close_explicitly", isClosedExplicitly);
        // Commit the edits!
        editor.commit();

        super.onDestroy();


    }

    /**
     * setIntent makes getIntent return this newer intent. The follow handling runs first, then the
     * send-post handling.
     */
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        setIntent(i);
        handleIntent(i);
        if (i != null) {
            Bundle bundle = i.getExtras();
            if (bundle != null) {
                // handleSendPostIntent runs only when the new intent has extras. Only an intent it
                // does not consume can expand the app bar through NEW_POST_POSTED.
                boolean consumed = handleSendPostIntent(i);
                if (!consumed) {
                    boolean newPostPosted = bundle.getBoolean("NEW_POST_POSTED", false);
                    if (newPostPosted) {
                        appBarLayout.setExpanded(true);
                    }
                }
            }
        }

    }

    /**
     * Cancels the feed-screen tasks and unregisters the receivers before the pause, so broadcasts
     * sent while paused do not reach this screen.
     */
    @Override
    protected void onPause() {
        TaskRunner.cancel("REFRESHFEEDSCREEN");
        TaskRunner.cancel("RECYCLERTASK");
        unregisterReceivers();
        isPaused = true;
        super.onPause();

    }

    /**
     * Both request codes lead to the same action: the creator options appear only when the first
     * result is granted. An empty results array, such as one from a cancelled request, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BottomBarManager.showCreatorOptions();
            }
        }

        if (requestCode == 173) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BottomBarManager.showCreatorOptions();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the default-template preferences are empty whenever this screen
        // is shown.
        clearDefaultTemplatePrefs();

        isPaused = false;
        // A pending task with the same tag is cancelled before the new one is scheduled with a
        // delay value of 3000. The invoker service is then started from this activity.
        DelayedTaskRunner.cancel("INVVOKERSTART", true);
        DelayedTaskRunner.execute(new DelayedTaskRunner.BackgroundTask("INVVOKERSTART", 3000, "INVVOKERSTART") {
            @Override
            public void execute() {
                WelderexHelper.startInvokerService(hostActivity);
            }
        });


        // Remove Item from arraylist in application
        if(AppUtils.volumeOn && AppUtils.volumeLevel != -1) {
            // Removes the thumbnail whose id equals AppUtils.volumeLevel from each cached list, at
            // most one per list. The break right after each remove ends the for-each before it
            // could hit a ConcurrentModificationException.
            boolean needsRemove =  false;
            List<ThumbnailItem> feedThreads = Application.getFeedThreads();
            List<ThumbnailItem> publicThreads = Application.getPublicThreads();
            if( feedThreads != null) {
                for(ThumbnailItem thumbnailItem : feedThreads) {
                    if(thumbnailItem.getId().intValue() == AppUtils.volumeLevel.intValue()) {
                        feedThreads.remove(thumbnailItem);
                        needsRemove = true;
                        break;
                    }
                }
            }
            if(publicThreads != null) {
                for(ThumbnailItem thumbnailItem : publicThreads) {
                    if(thumbnailItem.getId().intValue() == AppUtils.volumeLevel.intValue()) {
                        publicThreads.remove(thumbnailItem);
                        needsRemove = true;
                        break;
                    }
                }
            }
            // The cached lists are stored back only if an item was removed from one of them.
            if(needsRemove) {
                Application.setFeedThreads(feedThreads);
                Application.setPublicThreads(publicThreads);
            }
            // Makes the lifecycle callback hand the trimmed lists back to the fragments. The -1
            // reset stops this block from running again until both values are set anew.
            AppUtils.isPaused = true;
            AppUtils.volumeOn = false;
            AppUtils.volumeLevel = -1;
        }

        // Registered after the cache trim and before the bottom bar is set up. onPause undoes the
        // registration.
        registerReceivers();

        BottomBarManager.setActivity(MyPostActivity.this, R.id.feed_page);
        BottomBarManager.showBottomBar();

        // Runs only while uploads are pending, and only once per process because hasAdjustedHeader
        // is static.
        if(AppUtils.pendingCount > 0 && !hasAdjustedHeader) {

            View header = findViewById(R.id.rl_collapsible_bg_header);
            LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams) header.getLayoutParams();
            header.setLayoutParams(headerParams);

            View tabs = findViewById(R.id.content_tabs_holder);
            RelativeLayout.LayoutParams tabParams = (RelativeLayout.LayoutParams) tabs.getLayoutParams();
            tabs.setLayoutParams(tabParams);
            hasAdjustedHeader = true;
        }

        // The language is re-read on each resume, so a language changed on another screen reaches
        // both fragments through refreshFragments.
        languageCode = WelderexHelper.getSelectedLanguage(context);
        refreshFragments();


    }

    @Override
    public void onStart() {
        super.onStart();

        BottomBarManager.refreshNotificationDot();

    }

    @Override
    public void onStop() {
        super.onStop();
        // Fresco's in-memory image caches are cleared whenever the screen stops being visible.
        com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearMemoryCaches();

    }

    /**
     * Runs on each focus gain, and sets up the bottom bar again for the feed page.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus ) {

            BottomBarManager.setupBottomBar(hostActivity, R.id.feed_page, true);
            WelderexHelper.getCurrentUid(hostActivity);

            // When navigationBarHeightPx is 0 or less, the holder's margins are left as they are.
            // Otherwise its bottom margin becomes that height and its other margins become 0.
            if(AppUtils.navigationBarHeightPx > 0) {
                RelativeLayout rootFragment = (RelativeLayout) findViewById(R.id.homepageholder);
                int actionBarHeight = 0;
                TypedValue tv = new TypedValue();
                if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
                    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                RelativeLayout.LayoutParams params;
                if(rootFragment != null) {
                    params = (RelativeLayout.LayoutParams) rootFragment.getLayoutParams();
                    // The bottom margin of the holder is set to AppUtils.navigationBarHeightPx in pixels.
                    params.setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);
                    rootFragment.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Does nothing before onCreate has set appBarLayout.
     */
    public void expandAppBar() {
        if(appBarLayout != null)
            appBarLayout.setExpanded(true);
    }

    @Override
    public void sendBroadcast(Intent i) {
        super.sendBroadcast(i);
    }

}
