/*
 * Runs a pager of three walkthrough pages, plus a fourth hashtag-selection page when the user
 * follows no hashtags, while the feed loads in the background and is cached to the database. Two
 * flags coordinate the work: dataLoaded is set by the feed callbacks or ThreadCacheTask, and
 * readyToNavigate is set by the finish button or the hashtag-follow callbacks. Every path ends in
 * routeDeepLink, which acts only once both flags are true, so whichever finishes last triggers
 * navigation. The target screen comes from the INSTALLPAGE extra and its decrypted INSTALLPAGEID.
 * Permission results and returning from app settings call routeDeepLink again.
 */
package com.welderex.onboarding;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.AnotherUserProfileViewActivity;
import com.welderex.CreatorActivity;
import com.welderex.FeedReactionsActivity;
import com.welderex.NotificationActivity;
import com.welderex.ProfileActivity;
import com.welderex.SearchActivity;
import com.welderex.api.EventApi;
import com.welderex.api.IxnoRixClient;
import com.welderex.convert.CdnAssetLoader;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model2.FeedItem;
import com.welderex.model2.JsonModelParser;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.onboarding.hashtags.HashtagSelectionFragment;
import com.welderex.template.TemplateDetailActivity;
import com.welderex.ui.common.BottomBarColorResolver;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppHelper;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.LoadingDialog;
import com.welderex.videotrimmer.tasks.TaskRunner;
import com.live.hootout.R;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import app.api.response.ApiResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity extends AppCompatActivity {

    /**
     * Static so the static page fragments can read it. It is filled in onCreate before any page
     * view is built. Index 0 is the bottom margin of the content layout (clamped to 0), and index
     * 1 sets each walkthrough image's height to half its value.
     */
    static int[] screenSize;
    ImageView indicator0, indicator1,indicator2;
    /**
     * Holds only three indicators, so on the fourth (hashtag) page updateIndicators marks none of
     * them selected.
     */
    ImageView[] indicators;
    int currentPage = 0;

    CoordinatorLayout contentLayout;
    /**
     * Static, so onCreate resets it to 0 to drop a value left by an earlier instance.
     * onPageSelected sets it, and the finish button reads it to decide whether to advance, route
     * or follow hashtags.
     */
    private static int currentPosition=0;
    OnboardingPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * The adapter reads this list live, and its size (3 or 4) decides what the finish and skip
     * buttons do. initPages clears and refills it in place rather than replacing it.
     */
    private ArrayList<Fragment> fragments = null;
    private HashtagSelectionFragment hashtagFragment = null;

    // determines whether hashtag selection fragment will be shown in onboarding screens
    private boolean showHashtagSelection = false;
    /**
     * Set true once the feed is cached, comes back empty, or fails three times; routeDeepLink does
     * nothing useful until this and readyToNavigate are both true.
     */
    private boolean dataLoaded = false;
    /**
     * Set by the finish button, or once the hashtag follow requests have answered; while
     * dataLoaded is still false, routeDeepLink only shows a progress dialog.
     */
    private boolean readyToNavigate = false;

    private String userId = null;
    private String refSetting = null;
    /**
     * Replaced in onCreate by the INSTALLPAGE extra, which may be null; null or any unmatched
     * value takes the default MyPostActivity branch of routeDeepLink.
     */
    private String installPage = "MyPostActivity";
    private String installPageId=null;
    private Bundle outsideNotificationBundle = null;
    /**
     * Needed inside the anonymous client callbacks, where this refers to the client and not the
     * activity.
     */
    private OnboardingActivity activityRef = null;

    private LoadingDialog loadingDialog = null;
    private ProgressDialog progressDialog = null;
    private IxnoRixClient hashtagFollowClient = null;

    /**
     * Reset for each batch in followSelectedHashtags; each successful follow response adds one.
     */
    private int successCount = 0;
    /**
     * Counts follow requests still outstanding. Each response or error subtracts one, and reaching
     * 0 means the whole batch has answered.
     */
    private int requestCount = 0;

    /**
     * Rebuilt by checkPermissions and read by showPermissionDialog; permissionNames holds the
     * readable label at the same index as each entry here.
     */
    private List<String> permissionsToRequest = new ArrayList<>();
    private List<String> permissionNames = new ArrayList<>();
    /**
     * Request code matched in onRequestPermissionsResult to re-run routing after the system prompt
     * closes.
     */
    private int permissionRequestCode = 26;
    private AlertDialog permissionDialog = null;

    /**
     * Builds a non-cancelable dialog listing the missing permissions. If any pending permission
     * still warrants a rationale, or the stored Camera flag is set, the positive button asks the
     * system again. Otherwise the positive button opens the app's settings page. The negative
     * button closes the activity. Both paths lead back to routeDeepLink through
     * onRequestPermissionsResult or onActivityResult.
     */
    @TargetApi(23)
    private void showPermissionDialog(Context context) {

        // Dismisses any dialog from an earlier call so that only one is shown.
        if (permissionDialog != null) permissionDialog.dismiss();
        String[] permissions = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
        boolean shouldRequest = false;

        if ((permissions != null) && (permissions.length > 0)) {
            for (int i = 0; i < permissions.length; i++) {

                if (shouldShowRequestPermissionRationale(permissions[i])) {
                    shouldRequest = true;
                    break;
                }
            }
        }

        // otherwise fall back to the stored camera permission flag
        if (!shouldRequest) shouldRequest = AppHelper.getPermissionGranted(context, "Camera");

        String pList = "";

        // Joins the labels with " , "; for example, missing camera and audio give "Camera ,
        // Microphone".
        for (int i = 0; i < permissionNames.size(); i++) {

            if ("".equals(pList)) pList = permissionNames.get(i);
            else pList = pList + " , " + permissionNames.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyThemeDialog);
        builder.setMessage(getResources().getString(R.string.welderex_requires) + " " + pList + " "
                + getResources().getString(R.string.permissions_to_work_properly));
        builder.setCancelable(false);
        builder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (permissionDialog != null) permissionDialog.dismiss();
                finish();
            }
        });

        Resources r = getResources();
        String title = "";
        DialogInterface.OnClickListener clickListener = null;

        if (shouldRequest) {
            title = r.getString(R.string.grant_permissions);
            clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (permissionDialog != null) permissionDialog.dismiss();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Copies the pending permissions into an array before the lists are
                        // cleared, because requestPermissions needs the array and the next
                        // checkPermissions rebuilds the lists.
                        String[] perms = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
                        permissionsToRequest.clear();
                        permissionNames.clear();
                        requestPermissions(perms, permissionRequestCode);
                        // Clears the stored flag after asking. If the system later reports that no
                        // rationale is needed, the next dialog sends the user to settings instead
                        // of asking again.
                        AppHelper.setPermissionGranted(permissionDialog.getContext(), "Camera", false);
                    }
                }
            };
        } else {
            title = r.getString(R.string.open_settings);
            clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (permissionDialog != null) permissionDialog.dismiss();
                    // Opens the app details screen. Returning from it reaches onActivityResult
                    // with request code 846, which routes again.
                    openAppSettings();
                }
            };
        }

        builder.setPositiveButton(title, clickListener);
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Central navigation gate, called from the finish button, feed and cache callbacks, hashtag
     * callbacks and permission results. It picks the target activity from installPage. Most
     * branches fall through to the shared finish() and slide transition at the end. The
     * "apptemplate", "appcontent" and notification branches return first. Of those, only the
     * template branch finishes this activity, and it does so inside its own callback.
     */
    private void routeDeepLink(final String refSetting, String uId) {
        // if data is loaded and user pressed Finish
        if (dataLoaded && readyToNavigate) {

            if (checkPermissions()) {

                if (progressDialog != null) progressDialog.dismiss();
                Intent i = null;

                // User-profile link: a decrypted id equal to the user's own opens ProfileActivity,
                // and any other numeric id opens that user's profile.
                if ("appuser".equals(installPage)) {

                    // installPageId is decrypted; one that does not parse as an int opens
                    // MyPostActivity. AppUtils.userPrefix must parse as an int, or parseInt throws
                    // NumberFormatException. An id equal to the user's own opens ProfileActivity.
                    int pId_int = 0;
                    boolean validUserId = true;
                    try {
                        pId_int = Integer.parseInt(AesCipher.decrypt(installPageId));
                    } catch (NumberFormatException e) {
                        validUserId = false;
                    }
                    if (!validUserId) {
                        i = new Intent(getApplicationContext(), MyPostActivity.class);
                    } else if (pId_int != Integer.parseInt(AppUtils.userPrefix)) {
                        i = new Intent(getApplicationContext(), AnotherUserProfileViewActivity.class);
                        i.putExtra("pId", pId_int);
                        i.putExtra("FROM_LINK", true);
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                    else {
                        i = new Intent(getApplicationContext(), ProfileActivity.class);
                    }
                    startActivity(i);
                }
                // follow-user deep link, navigate to the user's posts
                else if("appuserfollow".equals(installPage)){
                    // Same id handling as the profile link, but another user's id opens
                    // MyPostActivity with TO_FOLLOW_USER instead of a profile view.
                    String pId = AesCipher.decrypt(installPageId);
                    int pId_int = 0;
                    boolean validUserId = true;
                    try {
                        pId_int = Integer.parseInt(pId);
                    } catch (NumberFormatException e) {
                        validUserId = false;
                    }
                    if (!validUserId) {
                        i = new Intent(getApplicationContext(), MyPostActivity.class);
                    } else if (pId_int != Integer.parseInt(AppUtils.userPrefix)) {
                        i = new Intent(getApplicationContext(),MyPostActivity.class);
                        i.putExtra("pId", pId_int);
                        i.putExtra("FROM_LINK",true);
                        i.putExtra("TO_FOLLOW_USER",true); // Make sure not to set TO_FOLLOW_HASHTAG flag.
                        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                    else {

                        i = new Intent(getApplicationContext(),ProfileActivity.class);
                    }
                    this.startActivity(i);

                }
                else if ("apptemplate".equals(installPage)) {
                    // Precondition: installPageId must decrypt to a decimal number, since nothing
                    // here catches the NumberFormatException from parseLong.
                    Long eventId = Long.parseLong(AesCipher.decrypt(installPageId));
                    new EventApi("PagerActivity") {

                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onDataLoaded(Object container) {
                            EventsDataDTO eventsDataDTO = (EventsDataDTO) container;
                            if(eventsDataDTO!=null){
                                Intent intt=null;
                                // Major template type 2 opens TemplateDetailActivity with the
                                // content id and path as video and image URLs. Any other type
                                // opens CreatorActivity. Both then receive the same event-mode
                                // extras below.
                                if(eventsDataDTO.getMajorTemplateType()==2)
                                {
                                    intt=new Intent(OnboardingActivity.this,TemplateDetailActivity.class);
                                    intt.putExtra("TEMPLATEVIDURL",eventsDataDTO.getContentId());
                                    intt.putExtra("TEMPLATEIMGURL",eventsDataDTO.getPath());
                                    intt.putExtra("eventDetailsId",eventsDataDTO);
                                }
                                else
                                {
                                    intt=new Intent(OnboardingActivity.this,CreatorActivity.class);
                                }

                                intt.putExtra("IS_EVENT_HOMEPAGE", true);
                                intt.putExtra("IS_EVENTAPPLIEDMODE", true);
                                intt.putExtra("eventDetailsDTO", eventsDataDTO);
                                intt.putExtra("IS_REPLYMODE", false);
                                intt.putExtra("CHANNELS", (String) null);
                                intt.putExtra("parentId", 0);
                                intt.putExtra("BACKFROM_ACTIVITY", "SEARCH_ACTIVITY");
                                intt.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intt.putExtra("FROM_LINK", true);
                                intt.putExtra("TEMPLATE_LINK_MODE", true);
                                startActivity(intt);
                                // Finishes only after the event arrives. onError and a null result
                                // leave this activity open.
                                finish();
                            }
                        }

                        @Override
                        protected void showLoading() {

                        }

                        @Override
                        protected void hideLoading() {

                        }
                    }.getEventData(eventId);
                    // Returns before the shared finish(), because navigation happens later in the
                    // callback.
                    return;
                }
                // APPCONTENT deep link,
                else if("appcontent".equals(installPage)) {

                    // Precondition: the decrypted id must parse as an int, as parseInt is not
                    // guarded here.
                    final int contentId = Integer.parseInt(AesCipher.decrypt(installPageId));
                    new IxnoRixClient("PagerActivity") {
                        @Override
                        public void onError() {
                            Intent intent = new Intent(getApplicationContext(), MyPostActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onDataLoaded(Object container) {

                            final ThumbnailItem thumbnailDTO = (ThumbnailItem) container;
                            if (thumbnailDTO != null) {

                                int parId = thumbnailDTO.getParId();
                                // When the loaded item's parId equals the requested id, that
                                // item's reactions page opens directly. Otherwise the item with id
                                // parId is loaded and its page opens scrolled to the requested id.
                                // For example, requesting 57 with parId 12 loads item 12 and
                                // passes SCROLL_TO_REACTION_ID 57.
                                if (parId == contentId) {
                                    // Starts the media download on a background task. The
                                    // reactions page below is started without waiting for the
                                    // download.
                                    TaskRunner.execute(new TaskRunner.BackgroundTask("LOADLINKVIDEO", 0L, "LOADLINKVIDEO") {
                                        @Override
                                        public void run() {
                                            CdnAssetLoader cdnloader = new CdnAssetLoader();
                                            cdnloader.downloadMedia(thumbnailDTO, OnboardingActivity.this, null, null);
                                        }
                                    });

                                    // The transition name is the mainContentView string followed
                                    // by the item's eid, so each item gets its own shared-element
                                    // name.
                                    String transitionName = getResources().getString(R.string.mainContentView) + thumbnailDTO.getEid();
                                    Intent intent = new Intent(OnboardingActivity.this, FeedReactionsActivity.class);
                                    intent.putExtra("notificationThumbDTO", thumbnailDTO);
                                    String imagePath = "https://cdn.example/" + thumbnailDTO.getContentVersion() + ".png?s=480";
                                    intent.putExtra("imagePath", imagePath);
                                    intent.putExtra(getResources().getString(R.string.transitionname), transitionName);
                                    intent.putExtra("FROM_LINK", true);
                                    startActivity(intent);
                                } else {
                                    int parentId = thumbnailDTO.getParId();
                                    // Load the parent thumbnail to send to feed reactions page.

                                    new IxnoRixClient(tag) {
                                        @Override
                                        public void onError() {

                                            Intent intent = new Intent(getApplicationContext(), MyPostActivity.class);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onDataLoaded(Object container) {

                                            final ThumbnailItem threadItem = (ThumbnailItem) container;
                                            if (threadItem != null) {

                                                TaskRunner.execute(new TaskRunner.BackgroundTask("LOADLINKVIDEO", 0L, "LOADLINKVIDEO") {
                                                    @Override
                                                    public void run() {
                                                        CdnAssetLoader cdnloader = new CdnAssetLoader();
                                                        cdnloader.downloadMedia(threadItem, OnboardingActivity.this, null, null);
                                                    }
                                                });

                                                String transitionName = getResources().getString(R.string.mainContentView) + threadItem.getEid();
                                                Intent intent = new Intent(OnboardingActivity.this, FeedReactionsActivity.class);
                                                intent.putExtra("notificationThumbDTO", threadItem);
                                                String imagePath = "https://cdn.example/" + threadItem.getContentVersion() + ".png?s=480";
                                                intent.putExtra("imagePath", imagePath);
                                                intent.putExtra(getResources().getString(R.string.transitionname), transitionName);
                                                intent.putExtra("FROM_LINK", true);
                                                // Tells the reactions page which reply within the
                                                // loaded item to scroll to.
                                                intent.putExtra("SCROLL_TO_REACTION_ID", contentId);
                                                startActivity(intent);
                                            } else {
                                                Intent intent = new Intent(getApplicationContext(), MyPostActivity.class);
                                                startActivity(intent);
                                            }
                                        }

                                        @Override
                                        protected void showLoading() {

                                        }

                                        @Override
                                        protected void hideLoading() {

                                        }
                                    }.loadSinglePost(Integer.toString(parentId));
                                }
                            } else {
                                Intent intent = new Intent(getApplicationContext(), MyPostActivity.class);
                                startActivity(intent);
                            }
                        }

                        @Override
                        protected void showLoading() {

                        }

                        @Override
                        protected void hideLoading() {

                        }
                    }.loadSinglePost(Integer.toString(contentId));
                    // Returns without calling finish(), so this activity stays in the back stack
                    // under the content page.
                    return;
                }
                else if("apphashtag".equals(installPage) || "apphashtagfollow".equals(installPage)){
                    i = new Intent(this, SearchActivity.class);
                    i.putExtra("FROM_FEED_PAGE_HASHTAG", true);
                    // Unlike the other branches, this one passes installPageId as the hashtag text
                    // without decrypting it.
                    i.putExtra("HASHTAG_TEXT", installPageId);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    if("apphashtagfollow".equals(installPage)){
                        i.putExtra("FROM_LINK",true);
                        i.putExtra("TO_FOLLOW_HASHTAG",true); // Make sure not to set TO_FOLLOW_USER flag.
                    }
                    this.startActivity(i);

                }
                else if("appsearchquery".equals(installPage)){
                    // Replaces the field itself with the decrypted text before passing it as the
                    // search text.
                    installPageId = AesCipher.decrypt(installPageId);
                    i = new Intent(getApplicationContext(),SearchActivity.class);
                    i.putExtra("FROM_LINK",true);
                    i.putExtra("HASHTAG_TEXT",installPageId);
                    i.putExtra("FROM_LINK",true);
                    i.putExtra("TO_FOLLOW_HASHTAG",true);
                    this.startActivity(i);
                }

                else if("appmaintemplate".equals(installPage)){
                    String param_val = AesCipher.decrypt(installPageId);
                    i = new Intent(getApplicationContext(),SearchActivity.class);
                    i.putExtra("FROM_LINK",true);
                    i.putExtra("HASHTAG_TEXT",param_val);
                    i.putExtra("FROM_LINK",true);
                    i.putExtra("appmaintemplate",true);
                    this.startActivity(i);
                }

                else if("OPEN_DEF_WELDEREX_ACTIVITY".equals(installPage)){
                    // This branch requires outsideNotificationBundle to be non-null, since its
                    // values are read without a check.
                    String actStr = this.outsideNotificationBundle.getString("actJSON", null);

                    /* Default use case, when a feed welderex notification is received. Deep link to reactions page or notifications page if the actJSON is not present */
                    ThumbnailItem notificationThumb = null;
                    String pic = this.outsideNotificationBundle.getString("pic", null);
                    String exId = this.outsideNotificationBundle.getString("exId", null);
                    String from = this.outsideNotificationBundle.getString("from", null);
                    String title = this.outsideNotificationBundle.getString("title", null);
                    String message = this.outsideNotificationBundle.getString("message", null);
                    String parentId = this.outsideNotificationBundle.getString("parentId", null);
                    String transitionName = "";
                    // Clearing installPage means any later call to routeDeepLink takes the default
                    // MyPostActivity branch instead of this one.
                    installPage = null;
                    // A non-blank actJSON is parsed into a FeedItem and opens its reactions page.
                    // If parsing yields no content item, the method returns with no navigation. A
                    // missing or blank actJSON opens the notifications list.
                    if (actStr != null && !actStr.trim().equals("")) {

                        JsonModelParser<FeedItem> feedParser = new JsonModelParser<>(FeedItem.class);
                        FeedItem feedItem = feedParser.parse(actStr);
                        if (feedItem != null) notificationThumb = feedItem.toContentItem();
                        if (notificationThumb == null) return;

                        i = new Intent(this, FeedReactionsActivity.class);
                        i.putExtra("notificationThumbDTO", notificationThumb);
                        String imagePath = "https://cdn.example/" + notificationThumb.getContentVersion() + ".png?s=480";
                        i.putExtra("imagePath", imagePath);
                        i.putExtra(getResources().getString(R.string.transitionname), transitionName);

                    }
                    else i = new Intent(this, NotificationActivity.class);

                    startActivity(i);
                    return;
                }
                else {
                    // Default landing: MyPostActivity with the user id, plus REF_SETTING only when
                    // one was passed in.
                    i = new Intent(getApplicationContext(), MyPostActivity.class);
                    i.putExtra("uId", uId);

                    if (refSetting != null) {
                        i.putExtra("REF_SETTING", refSetting);
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    startActivity(i);
                }

                // Reached by every branch that did not return early, so this activity closes once
                // the new screen starts.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                // A permission check that fails routes through the dialog, whose outcome calls
                // this method again.
                showPermissionDialog(OnboardingActivity.this);
            }
        }
        else if (!dataLoaded && readyToNavigate) {
            // the user finished onboarding but the feed hasn't been received yet
            showProgress(getResources().getString(R.string.getting_your_hoots_ready));
        }

    }
    /**
     * An empty or null selection shows the fragment's notifier and does not navigate. Otherwise
     * one shared client sends toggleHashtagFollow for each hashtag. Its callbacks count down
     * requestCount and set readyToNavigate once every request has answered, or once successCount
     * reaches the number sent. The client is built once and reused on later presses.
     */
    private void followSelectedHashtags(List<String> hashtags) {
        if (hashtags != null && hashtags.size() > 0) {

        hashtagFragment.setNotifierVisible(false);
        final int requestsForDisplay = hashtags.size();
        if (hashtagFollowClient == null) {

                hashtagFollowClient = new IxnoRixClient("PagerActivity") {
                    @Override
                    public void onError() {
                        // A failed request still counts as answered. It adds no success, so only
                        // requestCount reaching 0 can trigger routing here.
                        requestCount--;
                        if (requestCount == 0) {
                            readyToNavigate = true;
                            routeDeepLink(refSetting, (userId == null ? AppUtils.userPrefix : userId));
                        }
                    }

                    @Override
                    public void onDataLoaded(Object container) {
                        ApiResponse r = (ApiResponse) container;
                        if (r != null && r.getSuccess()) {
                            successCount++;
                            // Raises the global flag once any follow succeeds, so the rest of the
                            // app can detect the change.
                            if (!AppUtils.hashtagFollowsChanged) AppUtils.hashtagFollowsChanged = true;
                        }

                        // With three hashtags, navigation fires on the third success or once all
                        // three have answered. Either way routeDeepLink still waits for the feed.
                        requestCount--;
                        if (successCount == requestsForDisplay || requestCount == 0) {
                            readyToNavigate = true;
                            routeDeepLink(refSetting, (userId == null ? AppUtils.userPrefix : userId));
                        }
                    }

                    @Override
                    protected void showLoading() {
                    }

                    @Override
                    protected void hideLoading() {
                    }
                };
        }

        // Both counters restart for each batch; requestCount rises by one per request sent.
        successCount = 0;
        requestCount = 0;

        for (final String ht : hashtags) {
            hashtagFollowClient.toggleHashtagFollow(ht);
            requestCount++;
        }
        }else{
                hashtagFragment.setNotifierVisible(true);
        }

    }

    /**
     * Creates the dialog once and reuses it with a new message. It cannot be cancelled by the user
     * and is dismissed in routeDeepLink when navigation proceeds.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.MyProgressDialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Shows a custom long toast: white text on a red rounded rectangle with a white border. All
     * sizes, padding and offsets here are raw pixel values.
     */
    private void showToast(String text){

        BottomBarColorResolver colorResolver = new BottomBarColorResolver();
        TextView tv = new TextView(this);
        int redColor = colorResolver.getColor(this,R.color.welderex_red);
        tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                40));
        tv.setText(text);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(redColor);
        drawable.setStroke(2, Color.WHITE);
        drawable.setCornerRadius(20);
        tv.setBackground(drawable);
        tv.setPadding(20,20,20,20);
        tv.setTextColor(Color.WHITE);
        Toast t = new Toast(this);
        t.setView(tv);
        t.setDuration(Toast.LENGTH_LONG);
        t.setGravity(Gravity.BOTTOM,0,-250);
        t.show();

    }

    /**
     * page counts attempts only; loadUserThreads is always called with 0. Attempts 0 and 1 retry
     * on error, and the attempt at page 2 gives up and marks data as loaded anyway. A non-empty
     * result is stored in Application and then cached by ThreadCacheTask, which sets dataLoaded.
     * An empty result sets dataLoaded at once.
     */
    private void fetchFeedPage(final int page){

        new IxnoRixClient("PagerActivity",getResources().getInteger(R.integer.feed_fetch_counter)) {
            @Override
            public void onError() {

                dataLoaded = false;
                if(page < 2)// up to three attempts
                    fetchFeedPage(page+1);
                else {
                    dataLoaded = true;
                    // If the user has not pressed finish yet, nothing is shown now; the later
                    // press routes immediately, because dataLoaded is already true.
                    if(readyToNavigate) {
                        showToast(getResources().getString(R.string.sorry_its_taking_longer_than_usual));
                        routeDeepLink(refSetting, (userId == null ? AppUtils.userPrefix : userId));
                    }
                }
            }

            @Override
            public void onDataLoaded(Object container) {

                ThumbnailResponse response = (ThumbnailResponse) container;

                if (response != null && response.getThumbnailContainer() != null
                        && response.getThumbnailContainer().size() > 0) {
                    Application.setFeedThreads(response.getThumbnailContainer());
                    // Uses activityRef because this refers to the client here. The cache write
                    // runs on the thread pool, not the serial executor.
                    new ThreadCacheTask(activityRef).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
                } else {
                    dataLoaded = true;
                    routeDeepLink(refSetting, (userId == null ? AppUtils.userPrefix : userId));
                }
            }

            @Override
            protected void showLoading() {

                // Clears the shared feed before each attempt, so stale threads are not seen while
                // loading.
                Application.setFeedThreads(null);
            }

            @Override
            protected void hideLoading() {

            }
        }.loadUserThreads(0);
    }

    /**
     * Rebuilds the page list in place: the three walkthrough pages, then either the hashtag page
     * or a call to AppUtils.followHashtag for the current user. It then re-attaches the adapter
     * and refreshes the indicators. The server's answer here replaces the page set onCreate built
     * from the SHOW_HASHTAG_SELECTION_IN_ONBOARDING extra.
     */
    private void initPages(boolean addHashtagPage) {
        if (fragments == null) fragments = new ArrayList<>();
        fragments.clear();
        addDefaultPages();
        if (addHashtagPage) {
            addHashtagPage();
        } else {
            AppUtils.followHashtag(AppUtils.userPrefix, this);
        }

        setupPager();
        updateIndicators(currentPage);
    }

    /**
     * Asks which hashtags the user follows and decides whether to show the hashtag page. On error
     * it shows three pages. A null container, or one whose getThC list is null or empty, adds the
     * hashtag page. Both callbacks dismiss loadingDialog, which showLoading creates first.
     */
    private void checkFollowing() {

        new IxnoRixClient("PagerActivity",100) {
            @Override
            public void onError() {
                loadingDialog.dismiss();
                initPages(false);
            }

            @Override
            public void onDataLoaded(Object container) {
                loadingDialog.dismiss();
                boolean addHashtagPage = true;
                if (container != null) {
                    HashtagUserFollowingHolder followingHolder = (HashtagUserFollowingHolder) container;
                    if (followingHolder == null || followingHolder.getThC() == null || followingHolder.getThC().isEmpty())
                        addHashtagPage = true;
                    else addHashtagPage = false;
                }
                initPages(addHashtagPage);
            }

            @Override
            protected void showLoading() {
                showLoadingDialog();
                loadingDialog.show();
            }

            @Override
            protected void hideLoading() {

            }
        }.loadFollowingHashtags(0);
    }

    /**
     * Below Android M, it returns at once with the lists left as they are. Otherwise it rebuilds
     * both lists from the current camera, storage and audio grants. For example, with only the
     * camera granted, the lists become WRITE_EXTERNAL_STORAGE and RECORD_AUDIO with the labels
     * "Write Storage" and "Microphone".
     */
    private boolean checkPermissions() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        permissionsToRequest.clear();
        permissionNames.clear();

        int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        int storagePermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int audioPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.CAMERA);
            permissionNames.add("Camera");
        }

        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionNames.add("Write Storage");
        }

        if (audioPermission != PackageManager.PERMISSION_GRANTED) {
            permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
            permissionNames.add("Microphone");
        }

        return true;
    }

    /**
     * Returns the loading_your_data string, built through a cleared SpannableStringBuilder.
     */
    private String loadingMessage() {
        SpannableStringBuilder msgBuilder = new SpannableStringBuilder("");
        msgBuilder.clear();
        msgBuilder.append(getResources().getString(R.string.loading_your_data));
        return msgBuilder.toString();
    }

    private void openAppSettings() {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        i.setData(uri);
        // 846 is the request code that onActivityResult matches to re-run routing.
        startActivityForResult(i, 846);
    }

    /**
     * Creates the dialog only once, so repeated loads reuse the same instance and message.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(OnboardingActivity.this);
            loadingDialog.setMessage(loadingMessage());
        }
    }

    /**
     * Section numbers 0 to 2 match the three cases and the three images in OnboardingPageFragment.
     */
    private void addDefaultPages() {
        OnboardingPageFragment fragment = OnboardingPageFragment.newInstance(0);
        fragments.add(fragment);
        fragment = OnboardingPageFragment.newInstance(1);
        fragments.add(fragment);
        fragment = OnboardingPageFragment.newInstance(2);
        fragments.add(fragment);
    }

    private void addHashtagPage() {
        // Keeps one hashtag fragment instance, so rebuilding the pages does not lose it or its
        // selections.
        if (hashtagFragment == null) hashtagFragment = HashtagSelectionFragment.newInstance();
        fragments.add(hashtagFragment);
    }


    /**
     * Setting the adapter again makes the pager pick up the rebuilt list; the current page is then
     * restored.
     */
    private void setupPager() {
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * Serves pages straight from the activity's fragments list, so the count follows that list's
     * current size.
     */
    public class OnboardingPagerAdapter extends FragmentPagerAdapter {

        public OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = fragments.get(position);
            return fragment;
        }

    }

    /**
     * Marks the indicator at currentPage as selected and the rest as unselected. For example, page
     * 1 selects indicator1. On page 3, no indicator matches, so all three show unselected.
     */
    void updateIndicators(int currentPage){

        for(int i=0;i<indicators.length;i++){
            indicators[i].setBackgroundResource(i==currentPage? R.drawable.indicator_selected : R.drawable.indicator_unselected);
        }

    }


    /**
     * Shows one walkthrough step. The section_number argument picks both the label text and the
     * image, so it must be 0, 1 or 2; any other value leaves the labels unset and then indexes
     * past imageResIds.
     */
    public static class OnboardingPageFragment extends Fragment {

        int[] imageResIds = {R.drawable.walkthrough_first,R.drawable.walkthrough_second,R.drawable.walkthrough_third};
        SimpleDraweeView imageView;

        public static OnboardingPageFragment newInstance(int sectionNumber) {

            OnboardingPageFragment fragment = new OnboardingPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_pager, container, false);
            TextView sectionLabel = (TextView) rootView.findViewById(R.id.onb_section_label);
            TextView sectionLabel_info = (TextView) rootView.findViewById(R.id.onb_section_label_info);
            int sectionNum = getArguments().getInt("section_number");
            switch (sectionNum){
                case 0:
                    sectionLabel.setText(getResources().getString(R.string.shoot));
                    sectionLabel_info.setText(getResources().getString(R.string.shoot_a_video_or_capture_an_image));

                    break;
                case 1:
                    sectionLabel.setText(getResources().getString(R.string.share));
                    sectionLabel_info.setText(getResources().getString(R.string.share_with_friends_and_community));

                    break;
                case 2:
                    sectionLabel.setText(getResources().getString(R.string.react));
                    sectionLabel_info.setText(getResources().getString(R.string.react_to_your_friends_content));

                    break;
                default :
            }

            imageView = (SimpleDraweeView) rootView.findViewById(R.id.onboard_section_img);
            // Builds a local-resource URI whose path is the drawable's resource id, so the image
            // view loads the bundled image.
            Uri uri = new Uri.Builder()
                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                    .path(String.valueOf(imageResIds[sectionNum]))
                    .build();
            imageView.setImageURI(uri);
            // Depends on screenSize having been set in onCreate; the image takes half of
            // screenSize[1].
            imageView.getLayoutParams().height=screenSize[1]/2;


            return rootView;
        }
    }

    /**
     * Writes the fetched threads to the database off the main thread. It holds the activity only
     * weakly and skips all work if the activity is gone or finishing. After the write, it marks
     * the data as loaded and routes.
     */
    private static class ThreadCacheTask extends AsyncTask<ThumbnailResponse, Void, Void> {
        private WeakReference<OnboardingActivity> activityRef;

        ThreadCacheTask(OnboardingActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(ThumbnailResponse... responses) {
            Activity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {

                ThumbnailResponse response = responses[0];
                WelderexDatabaseHelper dbHelper = Application.getDatabase();
                // Clears the table before saving, so it holds only the latest fetch.
                dbHelper.clearTable("Threads");
                dbHelper.saveThreads(response.getThumbnailContainer(), "Threads");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            final OnboardingActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // onPostExecute runs on the main thread, so this Handler posts there; the flag is
                // set and routing runs 2000 ms after the cache write.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.dataLoaded = true;
                        activity.routeDeepLink(activity.refSetting, (activity.userId == null ? AppUtils.userPrefix : activity.userId));
                    }
                }, 2000);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 846: {
                // Back from the app settings screen; routing runs again, and checkPermissions
                // re-reads the current grants.
                routeDeepLink(refSetting, (userId == null ? AppUtils.userPrefix : userId));
            }
            break;
        }
    }

    /**
     * Starts the feed fetch first, so it overlaps the rest of setup. It then reads the intent
     * extras, which must be present because getExtras() is dereferenced directly. Next it builds
     * the initial pages, buttons and page listener. Last, checkFollowing sets the final page set
     * and attaches the adapter, so the pager stays empty until that callback runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.autoRefresh = true;
        this.activityRef = this;
        currentPosition=0;
        // Runs the login check when no user prefix is stored yet, before any request uses it.
        if (TextUtils.isEmpty(AppUtils.userPrefix)) AppHelper.ensureLoggedIn(getApplicationContext());

        fetchFeedPage(0);
        installPage = getIntent().getExtras().getString("INSTALLPAGE", null);
        installPageId=getIntent().getExtras().getString("INSTALLPAGEID", null);
        outsideNotificationBundle = getIntent().getExtras().getBundle("BUNDLE_OUTSIDE_NOTIFICATION");
        showHashtagSelection = getIntent().getExtras().getBoolean("SHOW_HASHTAG_SELECTION_IN_ONBOARDING", false);

        // Must run before any page fragment builds its view, since those views read screenSize.
        screenSize=AppHelper.getNavigationBarSize(this);

        // let the window extend past the screen decorations
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        AppHelper.startAssetDownload(null, this, false);
        setContentView(R.layout.activity_onboarding);

        fragments = new ArrayList<>();

        fragments.add(OnboardingPageFragment.newInstance(0));
        fragments.add(OnboardingPageFragment.newInstance(1));
        fragments.add(OnboardingPageFragment.newInstance(2));

        if (showHashtagSelection) {
            if (hashtagFragment == null) hashtagFragment = HashtagSelectionFragment.newInstance();
            fragments.add(hashtagFragment);
        }

        pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());


        indicator0 = (ImageView) findViewById(R.id.intro_indicator_0);
        indicator1 = (ImageView) findViewById(R.id.intro_indicator_1);
        indicator2 = (ImageView) findViewById(R.id.intro_indicator_2);

        // A negative reported height is clamped to 0, so it is never used as a negative margin.
        int navBarHt = screenSize[0];
        if (navBarHt < 0) navBarHt = 0;

        final TextView letsGetStarted = (TextView) findViewById(R.id.lets_get_started);

        userId = getIntent().getStringExtra("uId");
        refSetting = getIntent().getExtras().getString("REF_SETTING");

        // With three pages, pressing on page 2 marks the user ready and routes. With four pages,
        // pressing on page 3 sends the hashtag follows, and routing waits for their responses. Any
        // other press moves one page forward.
        letsGetStarted.setOnClickListener(view -> {
            if (fragments.size() == 3 && currentPosition == 2) {
                // Pressed finish on the last page, deep link to the appropriate location.
                readyToNavigate = true;
                routeDeepLink(refSetting, (userId == null ? AppUtils.userPrefix : userId));

            } else if (fragments.size() == 4 && currentPosition == 3) {

                followSelectedHashtags(hashtagFragment.getSelectedHashtags());
            } else {
                final int currPos = currentPosition;
                viewPager.setCurrentItem(currPos + 1, true);
            }
        });

        final TextView skipButton=(TextView)findViewById(R.id.btn_skip_intro);
        skipButton.setOnClickListener(new View.OnClickListener() {

            /* With four pages, jump to the last (hashtag) page. With three pages, jump to the
             last page and press the next button, which proceeds past onboarding.
            * */
            @Override
            public void onClick(View view) {
                if(fragments.size() == 3) {
                    viewPager.setCurrentItem(2, true);
                    // The click routes only if currentPosition is already 2 when it runs;
                    // otherwise it just advances a page.
                    letsGetStarted.callOnClick();

                }else if(fragments.size()==4){
                    viewPager.setCurrentItem(3,true);
                }
            }
        });
        // Keeps the skip button drawn above the pager.
        skipButton.bringToFront();

        // The label is the next_space string, a space, then the icon_send_nfs string.
        final String nextText = getResources()
                .getString(R.string.next_space) + " " + letsGetStarted.getContext()
                .getResources()
                .getString(R.string.icon_send_nfs);

        letsGetStarted.setText(nextText);
        final String letsGetStartedText = getResources()
                .getString(R.string.lets_get_started);


        contentLayout = (CoordinatorLayout) findViewById(R.id.main_content);

        // Assumes main_content sits in a FrameLayout; its bottom margin keeps the content clear of
        // the navigation bar.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        lp.setMargins(0, 0, 0, navBarHt);
        contentLayout.setLayoutParams(lp);

        final TypedValue tv = new TypedValue();
        final int actionBarHeight;
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        indicators = new ImageView[] {indicator0, indicator1, indicator2};

        viewPager = (ViewPager) findViewById(R.id.onboardingcontainer);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Updates the indicators and switches the button between the next label and the finish
            // label. Page 2 shows the finish label and hides skip only when there are three pages.
            // With four pages, that happens on page 3.
            @Override
            public void onPageSelected(int position) {

                currentPage = position;
                updateIndicators(currentPage);

                switch (position){
                    case 0:
                    case 1:
                        currentPosition = position;
                        letsGetStarted.setText(nextText);
                        skipButton.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        currentPosition = position;
                        if (fragments.size() == 3 ) {
                            letsGetStarted.setText(letsGetStartedText);
                            skipButton.setVisibility(View.GONE);
                            break;
                        } else if (fragments.size() == 4) {
                            letsGetStarted.setText(nextText);
                            skipButton.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    case 3:
                        currentPosition = position;
                        letsGetStarted.setText(letsGetStartedText);
                        skipButton.setVisibility(View.GONE);
                        break;
                    default:

                }

            }
        });

        // Called last so its callback can rebuild the pages after the pager and listeners exist.
        checkFollowing();

    }



    /**
     * Routes again whatever the user chose; routeDeepLink runs checkPermissions afresh.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {
            routeDeepLink(refSetting, (userId == null ? AppUtils.userPrefix : userId));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onWindowFocusChanged(boolean b) {

        super.onWindowFocusChanged(b);
        // When focus returns and AppUtils.navigationBarHeightPx is positive, that value replaces the
        // content's bottom margin, in pixels.
        if (b && AppUtils.navigationBarHeightPx > 0) {
            // Looks the layout up again rather than using the field. The value from AppUtils
            // replaces the margin onCreate set from screenSize[0].
            ViewGroup contentLayout = (ViewGroup) findViewById(R.id.main_content);
            if (contentLayout != null) {
                ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
                ((FrameLayout.LayoutParams) lp).setMargins(0, 0, 0, AppUtils.navigationBarHeightPx);
                contentLayout.setLayoutParams(lp);
            }
        }
    }
}
