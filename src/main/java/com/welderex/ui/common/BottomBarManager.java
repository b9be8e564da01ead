/*
 * Sets up the bottom navigation bar of a MyFeedsReplyActivity and handles its taps. setupBottomBar
 * stores the activity in a static field, colours and dims the tab icons for a dark or light bar,
 * highlights the tab whose view id equals pageId, and attaches one shared click listener. Clicks
 * go through tabClickListener to methods that start the matching activity, or, for the create
 * button, check runtime permissions and show either CreatorOptionsDialog or a permission dialog.
 * Every later call reads the static activity, so setupBottomBar or setActivity must run first. A
 * local "newnotification" broadcast triggers refreshNotificationDot, which asks NotificationBase
 * for pending notifications and shows the unread dot when the answer is true.
 */
package com.welderex.ui.common;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.NotificationActivity;
import com.welderex.ProfileActivity;
import com.welderex.SearchActivity;
import com.welderex.api.NotificationBase;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.SettingDTO;
import com.welderex.utils.AppHelper;
import com.welderex.utils.AppUtils;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * All state is static, so there is one bottom bar at a time: every handler acts on the activity
 * passed to the most recent setupBottomBar or setActivity call.
 */
public class BottomBarManager {
    /**
     * Read by the navigation, permission, dialog and notification methods; only
     * refreshNotificationDot checks it for null before use.
     */
    private static MyFeedsReplyActivity activity;
    private static BottomBarColorResolver colorResolver;

    /**
     * pageId is expected to be one of the four tab container ids; that tab gets the highlight
     * border and its icon full opacity. isDark selects main_color icons, 0.2 inactive alpha and a
     * visible top shadow; otherwise white icons, 0.8 inactive alpha and an invisible shadow.
     */
    public static void setupBottomBar(MyFeedsReplyActivity activity, int pageId , boolean isDark){

        colorResolver = new BottomBarColorResolver();
        // Must come before the getActivity() calls below, which read the static field stored here.
        BottomBarManager.setActivity(activity,pageId);
        final int main_color = colorResolver.getColor(activity,R.color.activity_background);
        final int light_primary_text = colorResolver.getColor(activity,R.color.white);

        final TextView footerFeedIcon = (TextView) activity.findViewById(R.id.text_feed_page_icon);
        final TextView footerSearchIcon = (TextView) activity.findViewById(R.id.text_search_page_icon);
        final TextView footercreateIcon = (TextView) activity.findViewById(R.id.button_create);
        final TextView footerNotificationIcon = (TextView) activity.findViewById(R.id.notification_details);
        final TextView footerProfileIcon = (TextView) activity.findViewById(R.id.profile_details);
        final RelativeLayout profileImageHolder = (RelativeLayout) activity.findViewById(R.id.layout_profile_image_holder);
        final SimpleDraweeView profileImage = (SimpleDraweeView) activity.findViewById(R.id.pro_user_profile_image);
        // When AppUtils.isNetworkRequested is set, the text profile icon is hidden and the round
        // profile picture shown in its place is loaded in the background.
        if(AppUtils.isNetworkRequested) {
            footerProfileIcon.setVisibility(View.GONE);
            profileImageHolder.setVisibility(View.VISIBLE);
            loadProfileImage(activity, profileImage);
        }
        else {
            footerProfileIcon.setVisibility(View.VISIBLE);
            profileImageHolder.setVisibility(View.GONE);
        }


        final  FrameLayout feed_menu  = (FrameLayout) activity.findViewById(R.id.feed_page);
        final  FrameLayout search_menu = (FrameLayout) activity.findViewById(R.id.search_page);
        final  RelativeLayout notification_menu  = (RelativeLayout) activity.findViewById(R.id.notification_page);
        final  RelativeLayout profile_menu = (RelativeLayout) activity.findViewById(R.id.profile_page);
        // Containers and the icons inside them share one listener; its switch maps both ids of
        // each tab to the same action, so a tap on either behaves alike.
        feed_menu.setOnClickListener(tabClickListener);
        search_menu.setOnClickListener(tabClickListener);
        notification_menu.setOnClickListener(tabClickListener);
        profile_menu.setOnClickListener(tabClickListener);

        footercreateIcon.setTextColor(light_primary_text);

        footerFeedIcon.setOnClickListener(tabClickListener);
        footerSearchIcon.setOnClickListener(tabClickListener);
        footercreateIcon.setOnClickListener(tabClickListener);
        footerProfileIcon.setOnClickListener(tabClickListener);
        profileImageHolder.setOnClickListener(tabClickListener);
        RelativeLayout bottombarHolder = (RelativeLayout) getActivity().findViewById(R.id.my_activity_bottombar);
        MediaUtils.applyBottomMargin(bottombarHolder);
        bottombarHolder.setBackground(getActivity().getResources().getDrawable(
                R.drawable.border_top, null));

        LinearLayout parent_holder = (LinearLayout) getActivity().findViewById(R.id.parent_holder);

        if(isDark)
        {
            footerProfileIcon.setTextColor(main_color);
            footerNotificationIcon.setTextColor(main_color);
            footerSearchIcon.setTextColor(main_color);
            footerFeedIcon.setTextColor(main_color);
            colorResolver.getColor(activity,R.color.white);
            getActivity().findViewById(R.id.bottombar_top_shadow).setVisibility(View.VISIBLE);
        }
        else
        {
            footerProfileIcon.setTextColor(light_primary_text);
            footerNotificationIcon.setTextColor(light_primary_text);
            footerSearchIcon.setTextColor(light_primary_text);
            footerFeedIcon.setTextColor(light_primary_text);
            colorResolver.getColor(activity,R.color.black_60percent_transparent);
            getActivity().findViewById(R.id.bottombar_top_shadow).setVisibility(View.INVISIBLE);
        }

        // Example: isDark true and pageId R.id.search_page give the search icon alpha 1.0 and the
        // profile, notification and feed icons 0.2; with isDark false they get 0.8 instead.
        final float inactiveAlpha = isDark ? 0.2f : 0.8f;
        if(pageId == R.id.profile_page) {
            footerProfileIcon.setAlpha(1.0f);
        }
        else {
            footerProfileIcon.setAlpha(inactiveAlpha);
        }
        // The profile picture stays fully opaque whichever tab is selected, unlike the text
        // profile icon.
        profileImage.setAlpha(1.0f);
        if(pageId == R.id.notification_page) {
            footerNotificationIcon.setAlpha(1.0f);
        }
        else {
            footerNotificationIcon.setAlpha(inactiveAlpha);
        }
        if(pageId == R.id.search_page) {
            footerSearchIcon.setAlpha(1.0f);
        }
        else {
            footerSearchIcon.setAlpha(inactiveAlpha);
        }
        if(pageId == R.id.feed_page) {
            footerFeedIcon.setAlpha(1.0f);
        }
        else {
            footerFeedIcon.setAlpha(inactiveAlpha);
        }

        // findViewById returns null when pageId is not a view in this layout; then no tab gets the
        // highlight border.
        View footerElement = activity.findViewById(pageId);

        if(null != footerElement) {
            Drawable border = colorResolver.getDrawable(activity, R.drawable.bottom_yellow_border);
            footerElement.setBackground(border);
        }


        // Runs on every setup; the same static receiver is kept registered only once.
        registerNotificationReceiver();

    }
    /**
     * Reads the settings on the shared thread pool, builds the picture URL from the stored profile
     * picture URL, and passes it to loadImage on the main thread in onPostExecute; with no
     * settings the empty string makes loadImage show only the placeholder.
     */
    private static void loadProfileImage(final Activity activity, final SimpleDraweeView profileImage) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                SettingDTO settings = AppHelper.getSettings(activity);
                if(null != settings) {
                    return MediaUtils.buildProfileImageUrl(settings.getProfPicURL());
                }

                return "";
            }

            @Override
            protected void onPostExecute(String s) {
                BottomBarManager.loadImage(s, profileImage);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

    }
    /**
     * Builds a circular hierarchy: the image is centre-cropped and the blank profile picture
     * placeholder is stretched with FIT_XY. A fresh hierarchy is built for each load.
     */
    private static GenericDraweeHierarchy createImageHierarchy(Context context) {

        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        final Drawable placeholderDrawable = ContextCompat.getDrawable(context ,R.drawable.blank_profile_picture);

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        builder.setRoundingParams(roundingParams);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(placeholderDrawable , ScalingUtils.ScaleType.FIT_XY);
        return builder.build();
    }

    private static Uri pendingImageUri = null;

    /**
     * An empty or null url sets only the placeholder hierarchy and starts no request.
     */
    private static void loadImage( String url , SimpleDraweeView view) {
        if(TextUtils.isEmpty(url)) {
            view.setHierarchy(createImageHierarchy(view.getContext()));
            return;
        }
        // Drop the cached copy once so an updated picture is loaded
        if(AppUtils.debugLogging) {
            pendingImageUri = Uri.parse(url);
            AppHelper.evictFromImageCache(pendingImageUri);

            pendingImageUri = null;
            // Resetting the flag means later loads use the cache again until the flag is set once
            // more.
            AppUtils.debugLogging = false;
        }
        Uri uri = Uri.parse(url);
        view.setHierarchy(createImageHierarchy(view.getContext()));
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        // FULL_FETCH is the lowest level allowed, so the pipeline may go to memory, disk or the
        // network for the image.
        builder.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH);
        ImageRequest build = builder.build();
        PipelineDraweeControllerBuilder newController = Fresco.newDraweeControllerBuilder();
        newController.setImageRequest(build);
        // Handing over the current controller lets Fresco reuse it rather than build one from
        // nothing.
        newController.setOldController(view.getController());
        newController.setTapToRetryEnabled(false);
        view.setController(newController.build());
    }

    /**
     * Ids not listed in the switch are ignored.
     */
    private static View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.button_create:
                    onCreateClicked();
                    break;
                case R.id.profile_page:
                case R.id.layout_profile_image_holder:
                case R.id.profile_details:
                    openProfileTab();
                    break;
                case R.id.notification_page:
                case R.id.notification_details:
                    openNotificationsTab();
                    break;
                case R.id.feed_page:
                case R.id.text_feed_page_icon:
                    openFeedTab();
                    break;
                case R.id.search_page:
                case R.id.text_search_page_icon:
                    openSearchTab();
                    break;
            }
        }
    };

    /**
     * These package-level methods give other classes the same actions as tapping the tabs.
     */
    static void openProfileTab() {
        openProfilePage();
    }

    static void openNotificationsTab() {
        openNotificationPage();
    }

    static void openFeedTab() {
        openMyPosts();
    }

    static void openSearchTab() {
        openSearchPage();
    }

    private static void onCreateClicked() {
        handleCreateClick();
    }

    private static AlertDialog permissionDialog = null;

    private static List<String> permissionsToRequest = new ArrayList<>();
    private static List<String> permissionLabels = new ArrayList<>();

    /**
     * Below API 23 permissions are granted at install, so it returns true at once. Otherwise it
     * refills both static lists in step, label i naming permission i, and returns true only when
     * camera, write storage, read storage and microphone are all granted. Example: with camera and
     * microphone missing, each list holds two entries, the labels being "Camera" and "Microphone".
     */
    private static boolean checkPermissions() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Clearing first keeps entries from an earlier check out of this one.
        BottomBarManager.permissionsToRequest.clear();
        BottomBarManager.permissionLabels.clear();
        int camera = ContextCompat.checkSelfPermission(BottomBarManager.activity, Manifest.permission.CAMERA);
        int write = ContextCompat.checkSelfPermission(BottomBarManager.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int read = ContextCompat.checkSelfPermission(BottomBarManager.activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int audio = ContextCompat.checkSelfPermission(BottomBarManager.activity, Manifest.permission.RECORD_AUDIO);

        if (camera != PackageManager.PERMISSION_GRANTED) {
            BottomBarManager.permissionsToRequest.add(android.Manifest.permission.CAMERA);
            BottomBarManager.permissionLabels.add("Camera");
        }

        if (write != PackageManager.PERMISSION_GRANTED) {
            BottomBarManager.permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            BottomBarManager.permissionLabels.add("Write Storage");
        }

        if (read != PackageManager.PERMISSION_GRANTED) {
            BottomBarManager.permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            BottomBarManager.permissionLabels.add("Read Storage");

        }

        if (audio != PackageManager.PERMISSION_GRANTED) {
            BottomBarManager.permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
            BottomBarManager.permissionLabels.add("Microphone");
        }


        return  BottomBarManager.permissionsToRequest.isEmpty();
    }

    /**
     * On API 23 and above a false result from checkPermissions always leaves at least one entry in
     * the list, so the dialog is shown then.
     */
    private static void handleCreateClick() {
        if(checkPermissions()) {
            showCreatorOptions();
        }
        else if(!BottomBarManager.permissionsToRequest.isEmpty()) {
            showPermissionDialog(BottomBarManager.activity);
        }
    }

    /**
     * The positive button re-requests the permissions when any missing one warrants a rationale or
     * the stored "Camera" flag from AppHelper is set; otherwise it opens the app's page in system
     * settings.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void showPermissionDialog(final Context context) {
        // Dismissing any earlier dialog keeps a single one on screen.
        if(null != BottomBarManager.permissionDialog){
            BottomBarManager.permissionDialog.dismiss();
        }
        String[] permissions = BottomBarManager.permissionsToRequest.toArray(new String[BottomBarManager.permissionsToRequest.size()]);
        boolean showRationale = false;

        if (permissions != null && permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                if (BottomBarManager.activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    showRationale = true;
                    break;
                }
            }
        }
        if(!showRationale) {
            showRationale = AppHelper.getPermissionGranted(context, "Camera");
        }

        // Joins the labels with " , "; for example Camera and Microphone give "Camera ,
        // Microphone", which is placed between the two message strings.
        String permissionList = "";
        for (int i=0; i< permissionLabels.size(); i++) {
            if("".equals(permissionList)) {
                permissionList = permissionLabels.get(i);
            }
            else {
                permissionList = permissionList + " , "+ permissionLabels.get(i);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.MyThemeDialog);
        builder.setMessage(BottomBarManager.activity.getResources().getString(R.string.welderex_requires)+" "+permissionList+" "+BottomBarManager.activity.getResources().getString(R.string.permissions_to_work_properly));
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);

        builder.setNegativeButton(BottomBarManager.activity.getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(BottomBarManager.permissionDialog != null) {
                    BottomBarManager.permissionDialog.dismiss();
                }
            }
        });

        Resources res = BottomBarManager.activity.getResources();

        String postive = "";
        DialogInterface.OnClickListener onpositive = null;
        if(showRationale) {
            postive = res.getString(R.string.grant_permissions);
            onpositive =  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(BottomBarManager.permissionDialog != null) {
                        BottomBarManager.permissionDialog.dismiss();
                    }
                    // The array is copied before the lists are cleared, so the request still names
                    // every missing permission.
                    String[] permissionArray = BottomBarManager.permissionsToRequest.toArray(new String[BottomBarManager.permissionsToRequest.size()]);
                    BottomBarManager.permissionsToRequest.clear();
                    BottomBarManager.permissionLabels.clear();
                    // The outcome is delivered to the activity's onRequestPermissionsResult with
                    // this request code.
                    BottomBarManager.activity.requestPermissions(permissionArray, 173);
                    String permission = "Camera";
                    // Stores false under "Camera", so the next dialog relies on
                    // shouldShowRequestPermissionRationale alone unless that flag is set to true
                    // again.
                    AppHelper.setPermissionGranted(BottomBarManager.permissionDialog.getContext(), permission, false);
                }
            };
        }
        else {
            postive = res.getString(R.string.open_settings);
            onpositive =  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(BottomBarManager.permissionDialog != null) {
                        BottomBarManager.permissionDialog.dismiss();
                    }
                    openAppSettings();
                }
            };
        }

        builder.setPositiveButton(postive, onpositive);
        BottomBarManager.permissionDialog = builder.create();
        BottomBarManager.permissionDialog.show();
    }

    private static Activity getActivity() {
        return activity;
    }
    /**
     * Opens this package's details screen in system settings; the activity receives the result
     * through onActivityResult with this request code.
     */
    private static void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", BottomBarManager.activity.getPackageName(), null);
        intent.setData(uri);
        BottomBarManager.activity.startActivityForResult(intent, 883);
    }
    private static CreatorOptionsDialog creatorOptionsFragment;
    /**
     * The dialog instance is built once and reused on every later call, including calls from other
     * activities, since the field is static.
     */
    public static void showCreatorOptions() {
        if(null == BottomBarManager.creatorOptionsFragment) {
            BottomBarManager.creatorOptionsFragment = CreatorOptionsDialog.newInstance();
        }
        String TAG_CREATOR_OPTIONS_FRAGMENT = "TAG_CREATOR_OPTIONS_FRAGMENT";
        BottomBarManager.creatorOptionsFragment.show(BottomBarManager.activity.getSupportFragmentManager(), TAG_CREATOR_OPTIONS_FRAGMENT);
    }
    /**
     * Hides the unread dot before navigating; nothing is started when the current activity already
     * is a NotificationActivity.
     */
    private static void openNotificationPage() {
        TextView outerNotificationDotText = (TextView) BottomBarManager.getActivity().findViewById(R.id.outerNotificationDot);
        if(null != outerNotificationDotText) {
            outerNotificationDotText.setVisibility(View.GONE);
        }

        if(!(BottomBarManager.getActivity() instanceof NotificationActivity)){
            Intent i = new Intent(BottomBarManager.getActivity(), NotificationActivity.class);
            // REORDER_TO_FRONT brings an existing instance of the target activity forward instead
            // of creating another, and overridePendingTransition(0, 0) removes the switch
            // animation.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
            BottomBarManager.getActivity().startActivity(i);
            BottomBarManager.getActivity().overridePendingTransition(0, 0);
        }

    }

    /**
     * Same pattern as the notification tab, without the dot; the feed tab leads to MyPostActivity
     * and also sets FLAG_ACTIVITY_NO_ANIMATION.
     */
    private static void openMyPosts() {
        if(!(BottomBarManager.getActivity() instanceof MyPostActivity)){
            Intent i = new Intent(BottomBarManager.getActivity(), MyPostActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
            BottomBarManager.getActivity().startActivity(i);
            BottomBarManager.getActivity().overridePendingTransition(0, 0);
        }

    }

    /**
     * Starts ProfileActivity unless it is already the current activity.
     */
    private static void openProfilePage() {
        if(!(BottomBarManager.getActivity() instanceof ProfileActivity)){
            Intent i = new Intent(BottomBarManager.getActivity(), ProfileActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
            BottomBarManager.getActivity().startActivity(i);
            BottomBarManager.getActivity().overridePendingTransition(0, 0);
        }

    }

    /**
     * Starts SearchActivity unless it is already the current activity, with no animation.
     */
    private static void openSearchPage() {
        if(!(BottomBarManager.getActivity() instanceof SearchActivity)){
            Intent i = new Intent(BottomBarManager.getActivity(), SearchActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
            BottomBarManager.getActivity().startActivity(i);
            BottomBarManager.getActivity().overridePendingTransition(0, 0);
        }

    }
    /**
     * Reacts only to the "newnotification" action; being registered with LocalBroadcastManager, it
     * receives only broadcasts sent inside this app through that manager.
     */
    private static BroadcastReceiver notificationReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("newnotification".equals(intent.getAction())){
                refreshNotificationDot();
            }
        }
    };
    /**
     * Replaces the activity that every static handler acts on.
     */
    public static void setActivity(MyFeedsReplyActivity activity , int pageId) {
        BottomBarManager.activity = activity;
    }
    /**
     * Returns early, without any request, when no activity is set or the dot is already visible.
     * Otherwise it loads pending notifications, and the dot is shown when the response message
     * parses as true; Boolean.parseBoolean accepts only "true" in any case, so other text leaves
     * the dot as it is.
     */
    public static void refreshNotificationDot() {
        if((BottomBarManager.getActivity() == null)) {
            return;
        }
        final TextView outerNotificationDotText = (TextView) BottomBarManager.getActivity().findViewById(R.id.outerNotificationDot);
        // The current layout must contain outerNotificationDot at this point.
        if(outerNotificationDotText.getVisibility()==View.VISIBLE) {
            return;
        }
        // The loading and error callbacks are empty, so a failed request changes nothing on
        // screen.
        NotificationBase nb = new NotificationBase("bottom_bar") {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onDataLoaded(Object obj) {
                app.api.response.ApiResponse apiResponse = (app.api.response.ApiResponse) obj;
                String pendingNotificationDot = apiResponse.getMsg();
                if(pendingNotificationDot!=null){
                    try{
                        if(Boolean.parseBoolean(pendingNotificationDot)) {
                            // Looks the view up again when the response arrives, in whichever
                            // activity is current by then.
                            final TextView outerNotificationDotText = (TextView) BottomBarManager.getActivity().findViewById(R.id.outerNotificationDot);
                            if(null != outerNotificationDotText) {
                                outerNotificationDotText.setVisibility(View.VISIBLE);
                            }
                        }
                    }catch(Exception e){

                    }
                }
            }
        };
        nb.loadPendingNotifications();
    }
    /**
     * Registers on the application context's LocalBroadcastManager, a process-wide instance, so
     * the registration does not depend on which activity called setup.
     */
    private static void registerNotificationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("newnotification");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(notificationReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(notificationReceiver, filter);
    }
    /**
     * Shows the bar only if the current activity's layout contains it; requires the static
     * activity to be set.
     */
    public static void showBottomBar() {

        if(getActivity().findViewById(R.id.my_activity_bottombar)!=null){
            getActivity().findViewById(R.id.my_activity_bottombar).setVisibility(View.VISIBLE);
        }

    }

}
