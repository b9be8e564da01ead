/*
 * Shows a two-column grid of thumbnail posts filtered by hashtag tabs, under a header with the
 * selected hashtag's post count, follow toggle and share menu. An IxnoRixClient built in
 * createFeedLoader fetches pages: mode 0 fetches a first page (first load, refresh, tab change)
 * and mode 1 the next page when scrolling reaches the bottom. PublicThreadsLoadTask saves each
 * result to the database off the main thread, then handleFeedResult merges it into FeedAdapter,
 * while the inherited items list mirrors the shown element ids as strings. Feeds cached in
 * Application are shown first and written back in onPause, and a local broadcast removes deleted
 * posts.
 */
package com.welderex.discover;

import android.Manifest;
import android.app.Dialog;
import android.app.SharedElementCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.welderex.AnotherUserProfileViewActivity;
import com.welderex.CreatorActivity;
import com.welderex.FeedReactionsActivity;
import com.welderex.ProfileActivity;
import com.welderex.api.IxnoRixClient;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.HashtagUserFollowing;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.model.SettingDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.TimeAgoFormatter;
import com.welderex.utils.media.MediaUtils;
import com.welderex.videotrimmer.util.DelayedTaskRunner;
import com.live.hootout.R;

import app.api.response.ApiResponse;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Fields used here but not declared here, namely activity, items, adapter, selectedIndex and
 * colorResources, come from BaseFragment. Here items holds element ids as decimal strings, and
 * adapter holds the feed loader that createFeedLoader creates.
 */
public class HomepageDiscoverFragment extends BaseFragment {

    /**
     * The inflated layout from onCreateView; view lookups and the delayed start in
     * onActivityCreated go through it, so it must be set before either runs.
     */
    private View rootView = null;
    private ProgressBar loadingBar;

    /**
     * Set to this in onCreateView and passed to PublicThreadsLoadTask from inside the loader's
     * callbacks, where this refers to the anonymous IxnoRixClient rather than the fragment.
     */
    private HomepageDiscoverFragment homeFragment;
    /**
     * The outer scroll view. Its listener drives the go-to-top button and next-page loading,
     * because the grid itself has nested scrolling turned off in onCreateView.
     */
    private NestedScrollView scrollContainer;

    private FeedAdapter feedAdapter = null;
    private RecyclerView feedRecycler;
    /**
     * Pull-to-refresh container. Its listener requests a first page, and requestFeedPage stops its
     * spinner both when the request goes ahead and when the network is off.
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Becomes true after any loader callback or after cached feeds are shown, and false again in
     * onPause. appendFeeds reads it: while false it hands the given list straight to the adapter,
     * while true it asks the loader for another page.
     */
    private boolean initialLoadDone = false;
    /**
     * Hashtag text of the selected tab, resolved from its string resource. Refresh and paging
     * reuse it, and when it is null or empty the callers resolve it again from the selected tab.
     */
    private String currentHashtag = null;

    /**
     * Static, so every instance shares it. The bind methods use it to pick the English, Hindi or
     * Marathi time-ago formatter; any other code leaves the post time blank.
     */
    private static String languageCode;
    /**
     * Passed to the constructor of every IxnoRixClient this fragment creates.
     */
    private final String activityClassName = MyPostActivity.class.getName();
    private RelativeLayout hashtagMetaLayout;

    // Feed UI Elements
    private TextView errorText;
    /**
     * Has the same view id that showNoFeedState looks up each time; appendFeeds also toggles it
     * directly through this field.
     */
    private RelativeLayout noFeedLayout;
    private TextView noFeedText;
    private Button createPostButton;
    private Button goToTopButton;
    // Header UI elements
    private HashtagTabAdapter hashtagAdapter;
    /**
     * String resource ids of the tabs, copied from AppUtils.hashtagStringIds by loadHashtagList.
     * HashtagTabAdapter is given this same list object, so refilling it in place changes what the
     * tabs show.
     */
    private List<Integer> hashtagNames;
    private RecyclerView hashtagRecycler;
    private RecyclerView.LayoutManager hashtagLayoutManager;
    /**
     * Set by a tab click and consumed by the next handleFeedResult. That call replaces the whole
     * grid with the received page instead of merging it, then resets this flag to false.
     */
    private boolean hashtagChanged = false;
    // Hashtag Meta data holder
    private HashtagUserFollowing currentFollowing = null;
    // Hashtag Meta data UI Elements
    private TextView headlineText;
    private TextView postCountText;
    private TextView followButton;
    private TextView moreButton;
    private ProgressBar followProgress;
    /**
     * The context received in onAttach, used for network checks, toasts and reading the selected
     * language.
     */
    private Context appContext;
    /**
     * Guards the one-time view lookup in loadHashtagMeta. onCreateView resets it so that a
     * recreated layout gets its header views looked up again.
     */
    private boolean headerBound = false;
    /**
     * Static cache of the database helper, filled on first use by getDatabase and read directly by
     * PublicThreadsLoadTask.
     */
    private static WelderexDatabaseHelper database;
    // Permission handling
    private List<String> pendingPermissions = new ArrayList<String>();
    /**
     * Display names for pendingPermissions, kept at the same indexes. Both lists are filled by
     * hasAllPermissions and emptied by either button of the permission dialog.
     */
    private List<String> pendingPermissionLabels = new ArrayList<String>();
    private AlertDialog permissionDialog = null;
    /**
     * The request code for the permission request; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private int permissionRequestCode = 28;
    /**
     * When true, the bind methods skip the user name, thumbnail image, post time, view count and
     * card click listener, and only set the placeholder, badge and profile picture.
     */
    private static boolean thumbnailsHidden;
    /**
     * Static gate shared by all items. A card click sets it to false just before starting the
     * shared-element transition. The next bind of any item then skips everything but the
     * placeholder and sets it back to true.
     */
    private static boolean clickEnabled = true;

    /**
     * Registered with LocalBroadcastManager in onCreateView for "DELETE_LOCAL_FEED_FILTER" and
     * unregistered in onDestroyView, so it only receives while a view exists.
     */
    public BroadcastReceiver feedDeleteReceiver;

    /**
     * Receivers are built here because their callbacks must call back into this instance through
     * HomepageDiscoverFragment.this.
     */
    public HomepageDiscoverFragment() {
        // Created but neither kept nor registered
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra carries a Serializable ThumbnailItem, which is put at the top of the
                // grid.
                if (intent.hasExtra("LOCAL_THUMBDTO")) {
                    ThumbnailItem thumbnail = (ThumbnailItem) intent.getExtras().getSerializable("LOCAL_THUMBDTO");
                    HomepageDiscoverFragment.this.prependFeed(thumbnail);
                }
            }
        };

        feedDeleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("LOCAL_FEED_EID")) {
                    // The int extra is boxed to match removeFeedById's Integer parameter; the
                    // hasExtra check keeps getInt's default from being used as an id.
                    Integer elementId = Integer.valueOf(intent.getExtras().getInt("LOCAL_FEED_EID"));
                    if (elementId != null) {
                        HomepageDiscoverFragment.this.removeFeedById(elementId);
                    }
                }
            }
        };
    }

    /**
     * Puts the item first in both the id list and the adapter list, then redraws everything. No
     * duplicate check is made, so an id already shown is added a second time. The id list is
     * updated even when no adapter exists yet.
     */
    public void prependFeed(ThumbnailItem item) {
        if (this.items != null) {
            this.items.add(0, item.getElementId().toString());
        }

        if (feedAdapter != null) {
            List<ThumbnailItem> data = null;
            if (feedAdapter.getFeeds() != null) {
                data = feedAdapter.getFeeds();
            } else {
                data = new ArrayList<ThumbnailItem>();
            }

            // getFeeds returns the adapter's live list, so this insert already changes the
            // adapter; setFeeds is still needed to rebuild feedIds from it.
            data.add(0, item);

            feedAdapter.setFeeds(data);
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Edits the given list in place and removes only the first match, so a second item with the
     * same id stays. An empty list is left unchanged.
     */
    private void removeFeedPlaceholder(List<ThumbnailItem> itemList) {
        // Removes the placeholder item with id 5674
        int foundIndex = -1;

        for (int i = 0; i < itemList.size(); i++) {
            if (itemList.get(i).getElementId().intValue() == 5674) {
                foundIndex = i;
                break;
            }
        }

        if (foundIndex != -1) {
            itemList.remove(foundIndex);
        }
    }

    /**
     * Shows a list in the grid, used for the cached feeds at startup. With no network it shows the
     * offline text and returns without touching the adapter. With data, mode 0 replaces the grid
     * and other modes append to it. The id list is then rebuilt from the result. An empty or null
     * list only shows the no-feed layout.
     */
    public void appendFeeds(int loadMode, List<ThumbnailItem> feedsReceived) {
        loadingBar.setVisibility(View.GONE);

        // The network check comes first, so with no connection even cached feeds are not shown;
        // the error text and an empty view appear instead.
        if (!AppUtils.isNetworkAvailable(appContext)) {
            showErrorText(true, getResources().getString(R.string.internet_is_off_please_connect_to_internet_pull_to_refresh));
            showNoFeedState(false);
            showFeedList(false);
            return;
        }

        showErrorText(false, "");
        showNoFeedState(false);
        showFeedList(true);

        // True only when the id list was empty before this call, that is when the grid receives
        // its first data.
        boolean collectData = false;
        if (feedsReceived != null && feedsReceived.size() > 0) {
            collectData = (this.items == null || this.items.isEmpty());
            this.noFeedLayout.setVisibility(View.GONE);
            List<ThumbnailItem> feeds;
            // Mode 0 starts a fresh list holding only the received items, dropping whatever the
            // grid showed.
            if (loadMode == 0) {
                feeds = new ArrayList<ThumbnailItem>();
                feeds.addAll(0, feedsReceived);
                this.items.clear();
            } else {
                // A copy is required because updateFeedList clears the adapter's list before
                // setting the new one, which would empty feeds if it were that same object.
                feeds = new ArrayList<ThumbnailItem>(feedAdapter.getFeeds());
                feeds.addAll(feedsReceived);
            }

            updateFeedList(feeds);
            this.items.clear();
            for (int i = 0; i < feeds.size(); i++) {
                ThumbnailItem item = feeds.get(i);
                this.items.add("" + item.getElementId());
            }
        } else {
            this.noFeedLayout.setVisibility(View.VISIBLE);
        }

        // Cancelling before posting under the key "INVALIDATECACHE" collapses repeated calls
        // within the 10 ms delay into one redraw of the grid; handleFeedResult posts under the
        // same key.
        if (collectData) {
            DelayedTaskRunner.cancel("INVALIDATECACHE");
            DelayedTaskRunner.postDelayed("INVALIDATECACHE", new Runnable() {
                @Override
                public void run() {
                    feedRecycler.invalidate();
                }
            }, 10);
        }

        // Once a load has completed, another page is requested in the same mode for the current
        // hashtag, resolving the hashtag from the selected tab when it is still null.
        if (this.initialLoadDone) {
            if (this.currentHashtag == null) {
                this.currentHashtag = getResources().getString(hashtagNames.get(hashtagAdapter.getSelectedIndex()).intValue());
            }
            this.requestFeedPage(loadMode, this.currentHashtag);
        } else {
            // Initial load with data already present: hand it to the adapter
            feedAdapter.clearFeeds();
            // Before the first load, updateFeedList has already set the copy, so clearing then
            // setting feedsReceived leaves the adapter holding the caller's list object instead.
            feedAdapter.setFeeds(feedsReceived);
        }
    }

    /**
     * Item spacing for the grid. Each item gets half the spacing on every side, and the recycler
     * gets the same half as padding. With 24 px each side gets 12, so two neighbours sit 12 + 12 =
     * 24 px apart, and outer items sit 12 + 12 = 24 px from the edge.
     */
    public class FeedGridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public FeedGridSpacingDecoration(int spaceInPx) {
            this.spacing = spaceInPx / 2;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state) {
            // Padding is applied only when the left padding differs, so later calls do not keep
            // resetting it. Turning clip-to-padding off lets items scroll through the padded area.
            if (parent.getPaddingLeft() != this.spacing) {
                parent.setPadding(this.spacing, this.spacing, this.spacing, this.spacing);
                parent.setClipToPadding(false);
            }

            outRect.top = spacing;
            outRect.bottom = spacing;
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }

    /**
     * Builds a circular profile-picture hierarchy with a 2 px red border, the actual image
     * center-cropped and the placeholder stretched to fill. A new hierarchy is built for every
     * bind that has a profile image.
     */
    private GenericDraweeHierarchy buildImageHierarchy(Context context) {
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        roundingParams.setBorderWidth(2.0F);
        roundingParams.setBorderColor(context.getResources().getColor(R.color.welderex_red));

        Drawable placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.bgblank3);

        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        builder.setRoundingParams(roundingParams);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(placeholderDrawable, ScalingUtils.ScaleType.FIT_XY);

        return builder.build();
    }

    /**
     * Shows a full-screen list dialog with two share choices for the hashtag. The first shares
     * with action "apphashtag" and the second with "apphashtagfollow"; both close the dialog and
     * set AppUtils.isSharing. With a null hashtag the dialog shows with no list adapter. Any
     * exception is printed and swallowed.
     */
    private void showShareDialog(Context context, String hashtag) {
        try {
            final Dialog dialog = new Dialog(context, R.style.AppTheme_FullScreen_White_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.alert_dialog_list);
            if (hashtag != null) {
                CharSequence[] values = {getResources().getString(R.string.hoot_share), getResources().getString(R.string.hoot_share_and_follow)};
                ListView listView = (ListView) dialog.findViewById(R.id.listView);

                ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(context, R.layout.simple_text_view, values);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        switch (i) {
                            case 0:
                                dialog.cancel();
                                shareHashtag(hashtag, "apphashtag");
                                AppUtils.isSharing = true;
                                break;
                            case 1:
                                dialog.cancel();
                                shareHashtag(hashtag, "apphashtagfollow");
                                AppUtils.isSharing = true;
                                break;
                            default: break;
                        }
                    }
                });

            }

            dialog.show();
            WelderexHelper.showStatusBar(activity);

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Toggles the follow state of the header's hashtag through the API. While the request runs,
     * the button is disabled at 0.3 alpha with a progress spinner, and both the error and success
     * paths restore it. A null following does nothing.
     */
    private void toggleHashtagFollow(final TextView changeIdentifier, final ProgressBar progressIdentifier, final HashtagUserFollowing following) {
        if (following != null) {
            IxnoRixClient apiClient = new IxnoRixClient(activityClassName) {
                @Override
                protected void showLoading() {
                    progressIdentifier.setVisibility(View.VISIBLE);
                    changeIdentifier.setEnabled(false);
                    changeIdentifier.setAlpha(0.3f);
                }

                @Override
                public void onError() {
                    AppLog.verbose("DEBUG", "Could not follow hashtag!");

                    progressIdentifier.setVisibility(View.GONE);
                    changeIdentifier.setEnabled(true);
                    changeIdentifier.setAlpha(1.0f);
                }

                @Override
                public void onDataLoaded(Object result) {
                    ApiResponse apiResult = (ApiResponse) result;
                    progressIdentifier.setVisibility(View.GONE);
                    changeIdentifier.setEnabled(true);
                    changeIdentifier.setAlpha(1.0f);
                    // AppUtils.hashtagFollowsChanged is raised on every successful response, even
                    // when the message matches neither expected text.
                    if (apiResult != null && apiResult.getSuccess()) {

                        AppUtils.hashtagFollowsChanged = true;

                        // The new state is read from the exact server message. For hashtag X only
                        // "Hashtag X followed" or "Hashtag X unfollowed" change the flag and show
                        // a toast. Any other non-empty message just redraws the label from the
                        // unchanged flag, and an empty message leaves the button untouched.
                        String message = apiResult.getMsg();
                        if (!TextUtils.isEmpty(message)) {
                            String followedText = "Hashtag " + following.getHashtag() + " followed";
                            String unfollowedText = "Hashtag " + following.getHashtag() + " unfollowed";

                            if (message.equals(followedText)) {
                                following.setIsFollowing(true);
                                AppUtils.showShortToast(getResources().getString(R.string.now_following) + " " + following.getHashtag(), activity);
                            } else if (message.equals(unfollowedText)) {
                                following.setIsFollowing(false);
                                AppUtils.showShortToast(getResources().getString(R.string.unfollowed) + " " + following.getHashtag(), activity);
                            }

                            TextView followView = changeIdentifier;
                            String followText = following.getIsFollowing() ? getResources().getString(R.string.following) : getResources().getString(R.string.follow);
                            followView.setText(followText);
                        }

                    }
                }

                @Override
                protected void hideLoading() {

                }
            };

            // The request carries only the hashtag text, so the server decides whether this
            // follows or unfollows.
            apiClient.toggleHashtagFollow(following.getHashtag());
        }

    }

    /**
     * Builds a short dynamic link whose path is the action followed by the hashtag, then shares
     * its text with ACTION_SEND. The link description reads "<profile name> shared <hashtag> on
     * SocialApp" when settings exist, and " on SocialApp" otherwise. Only success opens the share
     * sheet; a failure is printed.
     */
    private void shareHashtag(String hashtag, String action) {

        String appName = "SocialApp";
        String userName = " on " + appName;
        SettingDTO settings = WelderexHelper.getSettings(getContext());
        // The profile name is trimmed before it is logged through identity and put into the
        // description.
        if (settings != null) {
            userName = settings.getProfileName().trim();
            WelderexHelper.identity(userName);
            userName = userName + " shared " + hashtag + " on " + appName;
        }

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("social-app.example")
                .appendPath(action)
                .appendPath(hashtag);

        FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(builder.build())
                .setDomainUriPrefix("https://links.social-app.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder(getActivity().getApplicationContext().getPackageName())
                                .setMinimumVersion(617)
                                .build())
                .setIosParameters(
                        new DynamicLink.IosParameters.Builder("com.example.socialapp")
                                .setAppStoreId("APP_STORE_ID")
                                .build())
                .setSocialMetaTagParameters(
                        new DynamicLink.SocialMetaTagParameters.Builder()
                                .setTitle(hashtag)
                                .setDescription(userName)
                                .build())
                .buildShortDynamicLink()
                .addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                    // Starts the share intent without a chooser, as a new single-top task, with
                    // the short link as its plain-text body.
                    @Override
                    public void onSuccess(ShortDynamicLink dynamicLink) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, dynamicLink.getShortLink().toString());
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.setType("text/plain");
                        activity.startActivity(shareIntent);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });

    }

    /**
     * The text is set even when hiding, so callers pass "" to clear it.
     */
    private void showErrorText(boolean flag, String text) {
        errorText.setText(text);
        errorText.setVisibility(flag?View.VISIBLE:View.GONE);
    }

    private void showFeedList(boolean flag) {
        // show or hide the feed list
        feedRecycler.setVisibility(flag?View.VISIBLE:View.GONE);
    }

    /**
     * Looks the layout up on every call; when the id is not found in the layout, the call does
     * nothing.
     */
    private void showNoFeedState(boolean flag) {
        // show or hide NoFeed UI

        RelativeLayout noFeedView = (RelativeLayout) rootView.findViewById(R.id.noFeedUI);

        if(noFeedView != null) {
            noFeedView.setVisibility(flag?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Creates the feed loader and stores it in the inherited adapter field, where requestFeedPage
     * finds it. It must run before any page request, because requestFeedPage does nothing while
     * that field is null, which is why onActivityCreated calls it first.
     */
    private void createFeedLoader() {
        final IxnoRixClient dataLoader = new IxnoRixClient(activityClassName, 15) {
            @Override
            protected void showLoading() {
                // Before each request the progress bar, the list and a cleared error state are
                // shown, so a failed earlier load does not stay on screen during a retry.
                if (Application.getPublicFeeds() == null || Application.getPublicFeeds().size() <= 0) {
                    loadingBar.setVisibility(View.VISIBLE);
                    loadingBar.setIndeterminate(true);
                }

                showErrorText(false, "");
                showNoFeedState(false);
                showFeedList(true);
                loadingBar.setVisibility(View.VISIBLE);
                loadingBar.setIndeterminate(true);
            }

            @Override
            protected void hideLoading() {
            }

            // Any failure counts as a completed load. Mode 0 empties the grid and shows the
            // retrieval error. Paging keeps the grid and only shows a toast.
            @Override
            public void onError() {
                if (loadingBar != null) {
                    loadingBar.setVisibility(View.GONE);
                }
                initialLoadDone = true;
                // Emptying the adapter without also emptying the id list would leave stale ids
                // that block those posts from being added again, so the list is cleared below in
                // the same case.
                if (loadMode == 0) {
                    showNoFeedState(false);
                    showErrorText(true, getResources().getString(R.string.sorry_could_not_retreive_data));
                    showFeedList(false);
                    feedAdapter.clearFeeds();
                    feedAdapter.notifyDataSetChanged();

                } else {
                    showNoFeedState(false);
                    showErrorText(false, "");

                    AppUtils.showShortToast(getResources().getString(R.string.sorry_could_not_retreive_data), appContext);
                }

                // On a first-page failure the id list is emptied with the adapter, so the next page
                // is treated as a first load.
                if (loadMode == 0) {
                    items.clear();
                }
            }

            // A non-empty page goes to the background save task. An empty or null response in mode
            // 0 shows the no-feed state on an empty grid; in paging it keeps the grid and shows a
            // "no more data" toast.
            @Override
            public void onDataLoaded(Object result) {
                loadingBar.setVisibility(View.GONE);

                initialLoadDone = true;

                ThumbnailResponse apiResult = (ThumbnailResponse) result;

                if (apiResult != null) {
                    List<ThumbnailItem> fetchedFeeds = apiResult.getItems();
                    if (fetchedFeeds != null && fetchedFeeds.size() > 0) {
                        List<ThumbnailItem> feedsReceived = apiResult.getItems();
                        showNoFeedState(false);
                        showFeedList(true);

                        // The thread-pool executor lets several page saves run at once. Their
                        // results come back on the main thread through onPostExecute, and
                        // handleFeedResult is synchronized.
                        new PublicThreadsLoadTask(homeFragment, loadMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedsReceived);

                        goToTopButton.setVisibility(View.GONE);

                    } else {
                        if (loadMode == 0) {
                            // No Feeds Found
                            showNoFeedState(true);
                            showErrorText(false, "");
                            showFeedList(false);
                            feedAdapter.clearFeeds();
                            feedAdapter.notifyDataSetChanged();

                        } else {
                            showNoFeedState(false);
                            showFeedList(true);
                            showErrorText(false, "");

                            AppUtils.showShortToast(getResources().getString(R.string.no_more_data), appContext);
                        }

                    }

                } else {
                    if (loadMode == 0) {
                        showNoFeedState(true);
                        showErrorText(false, "");
                        showFeedList(false);

                        feedAdapter.clearFeeds();
                        feedAdapter.notifyDataSetChanged();
                    } else {
                        // no more data
                        showNoFeedState(false);
                        showFeedList(true);
                        showErrorText(false, "");

                        AppUtils.showShortToast(getResources().getString(R.string.no_more_data), appContext);
                    }
                }
            }
        };

        // Storing the loader in the inherited field is what connects it to requestFeedPage.
        this.adapter = dataLoader;

    }

    /**
     * On the first call this stores Application's database helper in the static field; every later
     * call returns that stored helper.
     */
    public static WelderexDatabaseHelper getDatabase(Context context) {
        if (database == null) {
            database = Application.getDatabase();
        }

        return database;
    }

    /**
     * Saves a received page to the "PublicThreads" table off the main thread, then passes it to
     * handleFeedResult. The fragment is held weakly so a finished task does not keep it alive, and
     * both steps stop when it is gone, so the page is then neither saved nor shown.
     */
    private class PublicThreadsLoadTask extends AsyncTask<List<ThumbnailItem>, Void, List<ThumbnailItem>> {

        private int loadMode = 0;
        private WeakReference<HomepageDiscoverFragment> fragmentRef;

        PublicThreadsLoadTask(HomepageDiscoverFragment fragment, int loadMode) {
            fragmentRef = new WeakReference<HomepageDiscoverFragment>(fragment);
            this.loadMode = loadMode;
        }

        @Override
        protected List<ThumbnailItem> doInBackground(List<ThumbnailItem>... items) {
            HomepageDiscoverFragment fragment = fragmentRef.get();
            if (fragment == null) { return null; }
            Context appContext = fragment.activity.getApplicationContext();

            // Ensures the static database field is set, since the rest of the method reads it
            // directly.
            getDatabase(appContext);

            List<ThumbnailItem> feedsReceived = items[0];
            // The placeholder item is removed before saving, so it is neither stored nor shown.
            fragment.removeFeedPlaceholder(feedsReceived);

            // Mode 0 empties the table first, so after a refresh or tab change it holds only the
            // latest first page; mode 1 pages are added to it.
            if (loadMode == 0) {
                // wipe old data when load public
                database.clearTable("PublicThreads");
            }

            database.saveThreads(feedsReceived, "PublicThreads");
            return feedsReceived;
        }

        @Override
        protected void onPostExecute(List<ThumbnailItem> feedsReceived) {
            HomepageDiscoverFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.handleFeedResult(loadMode, feedsReceived);
        }
    }

    /**
     * Merges a page into the grid in three steps: first unseen ids are appended, then on a tab
     * change the grid is replaced, and in mode 0 ids missing from the page are dropped. The result
     * is sorted by descending id. For example, showing 9, 7, 5 and receiving 10, 7 in mode 0
     * appends 10, drops 9 and 5, and shows 10, 7.
     */
    private synchronized void handleFeedResult(int loadMode, List<ThumbnailItem> feedsReceived) {
        if (loadMode == 0 || loadMode == 1) {
            if (feedsReceived != null && feedsReceived.size() > 0) {
                if (this.items != null) {

                    // The adapter's list is copied because updateFeedList clears it before setting
                    // the merged list.
                    List<ThumbnailItem> feeds = new ArrayList<>();
                    if (feedAdapter != null && feedAdapter.getFeeds() != null) {
                        feeds = new ArrayList<>(feedAdapter.getFeeds());
                    }

                    boolean changed = false;

                    // Appends the received feeds that are not listed yet
                    for (int i = 0; i < feedsReceived.size(); i++) {
                        ThumbnailItem item = feedsReceived.get(i);

                        // The string id list is the duplicate check, so an item already shown is
                        // never added twice by this path.
                        if (this.items != null && !this.items.contains("" + item.getElementId())) {
                            this.items.add(this.items.size(), "" + item.getElementId());
                            feeds.add(feeds.size(), item);

                            changed = true;
                        }
                    }

                    // Replaces the whole list after a hashtag change
                    if (hashtagChanged) {
                        // After a tab change, the merge above is discarded and only the new
                        // hashtag's page is shown.
                        feeds.clear();
                        feeds.addAll(feedsReceived);
                        this.items.clear();
                        for (ThumbnailItem f : feeds) {
                            this.items.add("" + f.getElementId());
                        }

                        hashtagChanged = false;
                        changed = true;
                    }

                    // Only a first page is treated as complete, so items from earlier pages that
                    // it lacks are dropped; paging never removes anything.
                    if (loadMode == 0) {
                        // Remove feeds not received anymore
                        List<String> invalidIds = new ArrayList<String>();
                        for (int i = 0; this.items != null && i < this.items.size(); i++) {
                            String dataId = this.items.get(i);
                            boolean itemFound = false;
                            for (int j = 0; j < feedsReceived.size(); j++) {
                                ThumbnailItem item = feedsReceived.get(j);
                                // The stored ids are decimal strings, so each one is parsed back
                                // to compare with the received element ids.
                                if (item.getElementId().intValue() == Integer.parseInt(dataId)) {
                                    itemFound = true;
                                    break;
                                }
                            }

                            if (!itemFound) {
                                invalidIds.add(dataId);
                            }
                        }

                        // Removal happens after the scan, because removing inside the index loop
                        // above would skip the entry that shifts into the freed slot.
                        for (int i = 0; i < invalidIds.size(); i++) {
                            String id = invalidIds.get(i);
                            if (this.items != null) {
                                this.items.remove(id);
                            }

                            for (int j = 0; j < feeds.size(); j++) {
                                if (id.equals("" + feeds.get(j).getElementId())) {
                                    feeds.remove(j);
                                    break;
                                }
                            }

                            changed = true;
                        }
                    }

                    // Newest first
                    Collections.sort(feeds, new Comparator<ThumbnailItem>() {
                        @Override
                        public int compare(ThumbnailItem thumbnail1, ThumbnailItem thumbnail2)
                        {
                            // Subtracting the first id from the second orders larger ids first:
                            // for 10 and 7 the result is -3, so 10 comes before 7.
                            return thumbnail2.getElementId().intValue() - thumbnail1.getElementId().intValue();
                        }
                    });

                    // When nothing was added or removed, the adapter is left alone, so a repeated
                    // page causes no redraw.
                    if (changed) {
                        updateFeedList(feeds);
                    }
                }

            }
        }

        // Schedules a grid redraw after 10 ms when a non-empty page arrives but the id list is
        // empty, sharing appendFeeds's key so close calls collapse into one.
        if ((this.items == null || this.items.isEmpty()) && (feedsReceived != null && !feedsReceived.isEmpty())) {
            DelayedTaskRunner.cancel("INVALIDATECACHE");
            DelayedTaskRunner.postDelayed("INVALIDATECACHE", new Runnable() {
                @Override
                public void run() {
                    if (feedRecycler != null) {
                        feedRecycler.invalidate();
                    }
                }
            }, 10);
        }
    }

    /**
     * Requests a page through the loader. With no network it shows the offline text and hides the
     * grid instead. The refresh spinner is stopped on both paths, so a pull-to-refresh never stays
     * spinning here.
     */
    private void requestFeedPage(int mode, String hashtag) {
        if (!AppUtils.isNetworkAvailable(appContext)) {
            showErrorText(true, getResources().getString(R.string.internet_is_off_please_connect_to_internet_pull_to_refresh));
            showFeedList(false);
            showNoFeedState(false);

            if (this.refreshLayout.isRefreshing()) {
                this.refreshLayout.setRefreshing(false);
            }

            return;
        }

        showErrorText(false, "");
        showFeedList(true);

        if (this.refreshLayout.isRefreshing()) {
            this.refreshLayout.setRefreshing(false);
        }

        // If createFeedLoader has not run yet, the request is dropped silently.
        IxnoRixClient feedLoader = adapter;
        if (feedLoader != null) {
            feedLoader.loadFeeds(mode, hashtag);
        }
    }

    /**
     * Called on each bind of the selected hashtag tab, so the header is refetched on every rebind.
     * The views are looked up only on the first call for each created view.
     */
    private void loadHashtagMeta() {
        // Nothing happens until onCreateView has assigned hashtagMetaLayout.
        RelativeLayout metaLayout = hashtagMetaLayout;
        if (metaLayout != null) {
            if (!headerBound) {
                headlineText = (TextView) metaLayout.findViewById(R.id.txt_headline);
                postCountText = (TextView) hashtagMetaLayout.findViewById(R.id.txt_num_posts);
                RelativeLayout followHolder = (RelativeLayout) hashtagMetaLayout.findViewById(R.id.layout_follow_btn_holder);
                followButton = (TextView) hashtagMetaLayout.findViewById(R.id.btn_follow_hashtag);
                followProgress = (ProgressBar) hashtagMetaLayout.findViewById(R.id.progress_follow_button);
                moreButton = (TextView) hashtagMetaLayout.findViewById(R.id.button_more);
                headerBound = true;
            }

            // The headline is the selected tab's string resource, set directly by id.
            Integer hashtagId = hashtagNames.get(hashtagAdapter.getSelectedIndex());
            headlineText.setText(hashtagId.intValue());
            // Both listeners read currentFollowing when clicked, so they act on whatever the
            // latest info response stored, which is null while a request is in flight.
            followButton.setOnClickListener(view -> toggleHashtagFollow(followButton, followProgress, currentFollowing));
            moreButton.setOnClickListener(view -> {
                Context context = getContext();
                String hashtag = currentFollowing.getHashtag();
                WelderexHelper.identity(hashtag);
                showShareDialog(context, hashtag);
            });

            // showLoading hides the header and clears currentFollowing before each info request. A
            // response with at least one entry shows the header using the first entry; an empty
            // one keeps the header invisible but laid out; an error removes it from the layout
            // with GONE.
            new IxnoRixClient(activityClassName, 15) {
                @Override
                public void onError() {
                    hashtagMetaLayout.setVisibility(View.GONE);
                }

                @Override
                public void onDataLoaded(Object result) {
                    HashtagUserFollowingHolder holder = (HashtagUserFollowingHolder) result;
                    if (holder != null && holder.getThC().size() > 0) {
                        hashtagMetaLayout.setVisibility(View.VISIBLE);
                        currentFollowing = holder.getThC().get(0);
                        if (currentFollowing != null) {
                            // The count is followed by the localized "posts" word, for example "12
                            // posts".
                            postCountText.setText(currentFollowing.getTotalContents() + " "
                                    + getResources().getString(R.string.posts));
                            String followText = currentFollowing.getIsFollowing() ? getResources().getString(R.string.following) : getResources().getString(R.string.follow);
                            followButton.setText(followText);
                            return;
                        }
                    }
                    hashtagMetaLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                protected void hideLoading() {
                }

                @Override
                protected void showLoading() {
                    hashtagMetaLayout.setVisibility(View.INVISIBLE);
                    currentFollowing = null;
                }
            }.loadHashtagInfo(0, getResources().getString(hashtagId.intValue()));
        }
    }

    /**
     * Adapter for the post grid. It holds the list shown and a parallel list of element ids that
     * is passed to the detail screen. Element ids also serve as stable ids, so RecyclerView can
     * match items across full redraws.
     */
    public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int LEFT_COLUMN = 0;
        private final int RIGHT_COLUMN = 1;

        /**
         * One controller builder is reused for every image: each bind sets a new request and the
         * holder's old controller on it, then builds.
         */
        private final PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();

        private List<ThumbnailItem> feeds = new ArrayList<ThumbnailItem>();
        private ArrayList<Integer> feedIds;

        /**
         * Keeps the given list object itself and rebuilds feedIds from it.
         */
        public void setFeeds(List<ThumbnailItem> feeds) {
            this.feeds = feeds;
            collectFeedIds();
        }

        private void collectFeedIds() {
            // With an empty or null list, feedIds keeps its old contents; every caller in this
            // file calls clearFeeds first, except prependFeed, which always passes a non-empty
            // list.
            if (feeds != null && feeds.size() > 0) {
                List<ThumbnailItem> mainFeeds = new ArrayList<>(this.feeds);
                feedIds.clear();
                for (ThumbnailItem f : mainFeeds) {
                    feedIds.add(f.getElementId());
                }
            }
        }

        /**
         * Clears the list object in place, which also empties it for any other code holding that
         * reference; callers that need the old items copy them first.
         */
        public void clearFeeds() {
            if (this.feeds != null) {
                this.feeds.clear();
            }
            feedIds.clear();
        }

        public List<ThumbnailItem> getFeeds() {
            return this.feeds;
        }

        /**
         * The initial list is kept by reference and stable ids are turned on before the adapter is
         * attached.
         */
        public FeedAdapter(Context context, List<ThumbnailItem> objects) {
            this.feeds = objects;
            this.feedIds = new ArrayList<>();
            collectFeedIds();
            this.setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return (feeds != null)?feeds.size():0;
        }

        @Override
        public long getItemId(int position) {
            // The element id is the stable id, so two entries with the same id would be treated by
            // RecyclerView as one item.
            return feeds.get(position).getElementId().intValue();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position reports LEFT_COLUMN, so holders come from the left-column layout and
            // binding goes through bindLeftHolder.
            return LEFT_COLUMN;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            switch (holder.getItemViewType()) {
                case LEFT_COLUMN:
                    bindLeftHolder((LeftColumnHolder) holder, position);
                    break;
                case RIGHT_COLUMN:
                    bindRightHolder((RightColumnHolder) holder, position);
                    break;
                default:
                    bindLeftHolder((LeftColumnHolder) holder, position);
                    break;

            }

        }

        /**
         * Binds one grid card. It sets a rotating placeholder colour, then, when clicks are
         * enabled, the badge, user name, thumbnail, relative time, view count, card click into the
         * detail screen and the profile picture with its click.
         */
        private void bindLeftHolder(LeftColumnHolder holder, int position) {
            HomepageDiscoverFragment.super.selectedIndex++;

            // Cycles through the placeholder colours
            if (HomepageDiscoverFragment.super.selectedIndex < 0 || HomepageDiscoverFragment.super.selectedIndex > 2) {
                // The inherited counter cycles 0, 1, 2 and then 0 again, for example 2 becomes 3
                // and wraps to 0, so placeholder colours follow bind order rather than position.
                HomepageDiscoverFragment.super.selectedIndex = 0;

            }
            Drawable placeholder = getResources().getDrawable(HomepageDiscoverFragment.super.colorResources[HomepageDiscoverFragment.super.selectedIndex], null);

            holder.thumbnail.getHierarchy().setPlaceholderImage(placeholder);

            ThumbnailItem currentItem = this.feeds.get(position);
            // While clickEnabled is false, this bind only sets the placeholder and falls through
            // to the else branch that turns the flag back on, leaving the rest of the holder as it
            // was.
            if (currentItem != null && HomepageDiscoverFragment.clickEnabled) {
                // The transition name joins a fixed string with the element id, so each card has
                // its own name, and the same name is passed to the detail screen.
                String transitionName = HomepageDiscoverFragment.this.activity.getResources().getString(R.string.mainContentView) + currentItem.getElementId();

                holder.thumbnail.setTransitionName(transitionName);
                final String description = currentItem.getThumbnailName() + ".png";

                // Badge count derived from the number of media items
                Integer childrenCount = 0;
                // The badge count is derived from the number of media items n: n − 1 is computed,
                // and if that is at least 1 it goes back up to n. So 1 item gives 0 and no badge,
                // 3 items give 3, and no items give −1 and no badge.
                childrenCount = Integer.valueOf(WelderexHelper.parseMedia(currentItem.getMediaPath()).getMediaList().size()) - 1;

                if (childrenCount.intValue() >= 1) {
                    childrenCount = Integer.valueOf(childrenCount + 1);
                }

                if (childrenCount != null && childrenCount.intValue() > 0) {
                    holder.reactionCount.setText(String.format("%s", childrenCount));
                    holder.reactionCount.setBackgroundResource(R.drawable.round_button_goto_top);
                    holder.reactionCount.setVisibility(View.VISIBLE);
                } else {
                    holder.reactionCount.setVisibility(View.GONE);
                }

                if (!thumbnailsHidden) {
                    String userName = currentItem.getUserName();
                    WelderexHelper.identity(userName);
                    holder.userName.setText(userName);
                    String timeText = "";

                    // The image URL is the thumbnail name with a .png suffix plus a size
                    // parameter; the same URL is passed to the detail screen as imagePath.
                    final String thumbnailUrl = "https://cdn.social-app.example/" + description + "?s=480";

                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(thumbnailUrl))
                            .setRequestPriority(Priority.HIGH)
                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                            .build();

                    // Passing the holder's old controller lets Fresco reuse it for the recycled
                    // view instead of attaching a second one.
                    PipelineDraweeControllerBuilder builder = this.controllerBuilder.setImageRequest(request);
                    builder.setOldController(holder.thumbnail.getController());
                    builder.setTapToRetryEnabled(false);

                    DraweeController controller = builder.build();
                    holder.thumbnail.setController(controller);

                    // Only "en", "hi" and "mr" produce a time text; other language codes leave it
                    // empty.
                    if (languageCode.equals("en")) {
                        timeText = TimeAgoFormatter.formatEnglish(new Date(currentItem.getCreatedAt()), new Date());
                    } else if (languageCode.equals("hi")) {
                        timeText = TimeAgoFormatter.formatHindi(new Date(currentItem.getCreatedAt()), new Date());
                    } else if (languageCode.equals("mr")) {
                        timeText = TimeAgoFormatter.formatMarathi(new Date(currentItem.getCreatedAt()), new Date());
                    }
                    holder.postTime.setText(timeText);
                    holder.viewCount.setText(currentItem.getViewCount());

                    // A card click opens FeedReactionsActivity with the item, its id, every shown
                    // id, the whole shown list serialized in a bundle, the selected tab's hashtag
                    // and a flag that disables delete.
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View viw) {
                            String transitionName = holder.thumbnail.getTransitionName();

                            final Intent intent = new Intent(HomepageDiscoverFragment.this.getActivity(), FeedReactionsActivity.class);
                            intent.putExtra("mainFeedThumbnailDTO", currentItem);
                            intent.putExtra("eId", currentItem.getElementId());
                            intent.putIntegerArrayListExtra("listMainFeedIds", FeedAdapter.this.feedIds);
                            final Bundle bundle = new Bundle();
                            bundle.putSerializable("listMainFeeds", (Serializable) FeedAdapter.this.feeds);
                            intent.putExtra("bundleListMainFeeds", bundle);
                            intent.putExtra("fromPage", "HomepageDiscoverFragment");
                            // Sent as the tab's own string, without the investments-to-money
                            // substitution the tab click applies to the feed request.
                            intent.putExtra("selectedPublicHashtag", HomepageDiscoverFragment.this.getResources().getString(HomepageDiscoverFragment.this.hashtagNames.get(HomepageDiscoverFragment.this.hashtagAdapter.getSelectedIndex()).intValue()));
                            intent.putExtra("NAV_FROM_MY_POST_ACTIVITY_DISABLE_DELETE", true);
                            intent.putExtra(HomepageDiscoverFragment.this.activity.getResources().getString(R.string.transitionname), transitionName);

                            currentItem.getMediaPath();
                            intent.putExtra("imagePath", thumbnailUrl);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                // The position is read at click time, and that index is what gets
                                // refreshed when the return transition ends.
                                final int listPosition = holder.getAdapterPosition();

                                // The exit callback is set on the activity and replaces any
                                // earlier one, so only the last clicked card's position is
                                // refreshed.
                                HomepageDiscoverFragment.this.activity.setExitSharedElementCallback(new SharedElementCallback() {

                                    @Override
                                    public void onSharedElementEnd(List<String> sharedElementNames,
                                                                   List<View> sharedElements, List<View> sharedElementSnapshots) {
                                        // Refreshes the item once the return transition has finished
                                        holder.cardView.post(() -> {
                                            if (HomepageDiscoverFragment.this.feedAdapter != null) {
                                                HomepageDiscoverFragment.this.feedAdapter.notifyItemChanged(listPosition);
                                            }
                                        });

                                    }
                                });

                                ActivityOptionsCompat options = ActivityOptionsCompat
                                        .makeSceneTransitionAnimation(HomepageDiscoverFragment.this.activity, new Pair<View, String>(holder.thumbnail, transitionName));
                                // The flag is cleared before starting, so the next bind, such as
                                // the refresh posted after the return transition, leaves that
                                // holder's content and listeners as they were.
                                HomepageDiscoverFragment.clickEnabled = false;
                                ContextCompat.startActivity(holder.cardView.getContext(), intent, options.toBundle());
                            } else {
                                // Below Lollipop the detail screen opens without a shared-element
                                // transition.
                                startActivity(intent);
                            }
                        }
                    });

                }

                // Only items with a profile image get a new circular hierarchy and image request.
                String profileImage = currentItem.getProfileImage();
                if (profileImage != null) {
                    Uri profileImageSource = Uri.parse(MediaUtils.buildProfileImageUrl(profileImage));
                    holder.profilePic.setHierarchy(buildImageHierarchy(holder.profilePic.getContext()));

                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(profileImageSource)
                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                            .build();

                    PipelineDraweeControllerBuilder builder = this.controllerBuilder.setImageRequest(request);
                    builder.setOldController(holder.profilePic.getController());
                    builder.setTapToRetryEnabled(false);
                    DraweeController controller = builder.build();
                    holder.profilePic.setController(controller);
                }

                // Compares the trimmed profile name saved in settings with the trimmed user name
                // of the item. Equal names open the user's own ProfileActivity and different names
                // open the other user's profile. With no saved settings, the click does nothing.
                holder.profilePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String profileString = WelderexHelper.getPrefString("Settings", "SettingDTO", HomepageDiscoverFragment.this.activity);

                        if (profileString != null && !profileString.equals("")) {
                            Gson gson = new Gson();
                            SettingDTO settings = gson.fromJson(profileString, SettingDTO.class);

                            if (settings != null) {
                                String settingsName = settings.getProfileName().trim();
                                String userName = currentItem.getUserName().trim();
                                if (!settingsName.equals(userName)) {
                                    openUserProfile(currentItem);
                                } else {
                                    openProfile();

                                }
                            }
                        }
                    }
                });
            } else {
                // This restores clicks after a transition; see clickEnabled.
                HomepageDiscoverFragment.clickEnabled = true;
            }
        }

        /**
         * Inflates the layout for the view type; any unknown type falls back to the left-column
         * layout.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());

                switch (viewType) {
                    case LEFT_COLUMN:
                        return new LeftColumnHolder(inflater.inflate(R.layout.homepage_left_column_viewholder, parent, false));
                    case RIGHT_COLUMN:
                        return new RightColumnHolder(inflater.inflate(R.layout.homepage_right_column_viewholder, parent, false));
                    default:
                        return new LeftColumnHolder(inflater.inflate(R.layout.homepage_left_column_viewholder, parent, false));
                }
        }

        /**
         * Same steps as bindLeftHolder for a RightColumnHolder, sharing its placeholder counter
         * and the clickEnabled flag. Its card intent is built from the application context and
         * carries no NAV_FROM_MY_POST_ACTIVITY_DISABLE_DELETE extra.
         */
        private void bindRightHolder(RightColumnHolder holder, int position) {
            HomepageDiscoverFragment.super.selectedIndex++;

            // Cycles through the placeholder colours
            if (HomepageDiscoverFragment.super.selectedIndex < 0 || HomepageDiscoverFragment.super.selectedIndex > 2) {
                HomepageDiscoverFragment.super.selectedIndex = 0;

            }
            Drawable placeholder = getResources().getDrawable(HomepageDiscoverFragment.super.colorResources[HomepageDiscoverFragment.super.selectedIndex], null);

            holder.thumbnail.getHierarchy().setPlaceholderImage(placeholder);

            ThumbnailItem currentItem = this.feeds.get(position);
            if (currentItem != null && HomepageDiscoverFragment.clickEnabled) {
                String transitionName = HomepageDiscoverFragment.this.activity.getResources().getString(R.string.mainContentView) + currentItem.getElementId();

                holder.thumbnail.setTransitionName(transitionName);
                final String description = currentItem.getThumbnailName() + ".png";

                // Badge count derived from the number of media items
                Integer childrenCount = Integer.valueOf(0);
                // The badge shows the media item count when there are two or more; see
                // bindLeftHolder for the worked numbers.
                childrenCount = Integer.valueOf(WelderexHelper.parseMedia(currentItem.getMediaPath()).getMediaList().size()) - 1;

                if (childrenCount.intValue() >= 1) {
                    childrenCount = Integer.valueOf(childrenCount + 1);
                }

                if (childrenCount != null && childrenCount.intValue() > 0) {
                    holder.reactionCount.setText(String.format("%s", childrenCount));
                    holder.reactionCount.setBackgroundResource(R.drawable.round_button_goto_top);
                    holder.reactionCount.setVisibility(View.VISIBLE);
                } else {
                    holder.reactionCount.setVisibility(View.GONE);
                }

                if (!thumbnailsHidden) {
                    String userName = currentItem.getUserName();
                    WelderexHelper.identity(userName);
                    holder.userName.setText(userName);
                    String timeText = "";

                    final String thumbnailUrl = "https://cdn.social-app.example/" + description + "?s=480";

                    ImageRequest request = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(thumbnailUrl))
                            .setRequestPriority(Priority.HIGH)
                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                            .build();

                    PipelineDraweeControllerBuilder builder = this.controllerBuilder.setImageRequest(request);
                    builder.setOldController(holder.thumbnail.getController());
                    builder.setTapToRetryEnabled(false);

                    DraweeController controller = builder.build();
                    holder.thumbnail.setController(controller);

                    if (languageCode.equals("en")) {
                        timeText = TimeAgoFormatter.formatEnglish(new Date(currentItem.getCreatedAt()), new Date());
                    } else if (languageCode.equals("hi")) {
                        timeText = TimeAgoFormatter.formatHindi(new Date(currentItem.getCreatedAt()), new Date());
                    } else if (languageCode.equals("mr")) {
                        timeText = TimeAgoFormatter.formatMarathi(new Date(currentItem.getCreatedAt()), new Date());
                    }
                    holder.postTime.setText(timeText);
                    holder.viewCount.setText(currentItem.getViewCount());

                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View viw) {
                            String transitionName = holder.thumbnail.getTransitionName();

                            // ContextCompat.startActivity below starts this intent from the card
                            // view's context.
                            final Intent intent = new Intent(HomepageDiscoverFragment.this.getActivity().getApplicationContext(), FeedReactionsActivity.class);
                            intent.putExtra("mainFeedThumbnailDTO", currentItem);
                            intent.putExtra("eId", currentItem.getElementId());
                            intent.putIntegerArrayListExtra("listMainFeedIds", FeedAdapter.this.feedIds);
                            final Bundle bundle = new Bundle();
                            bundle.putSerializable("listMainFeeds", (Serializable) FeedAdapter.this.feeds);
                            intent.putExtra("bundleListMainFeeds", bundle);
                            intent.putExtra("fromPage", "HomepageDiscoverFragment");
                            intent.putExtra("selectedPublicHashtag", HomepageDiscoverFragment.this.getResources().getString(HomepageDiscoverFragment.this.hashtagNames.get(HomepageDiscoverFragment.this.hashtagAdapter.getSelectedIndex()).intValue()));
                            intent.putExtra(activity.getResources().getString(R.string.transitionname), transitionName);

                            currentItem.getMediaPath();
                            intent.putExtra("imagePath", thumbnailUrl);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                final int listPosition = holder.getAdapterPosition();
                                activity.setExitSharedElementCallback(new SharedElementCallback() {

                                    @Override
                                    public void onSharedElementEnd(List<String> sharedElementNames,
                                                                   List<View> sharedElements, List<View> sharedElementSnapshots) {
                                        // Refreshes the item once the return transition has finished
                                        holder.cardView.post(() -> {
                                            if (HomepageDiscoverFragment.this.feedAdapter != null) {
                                                HomepageDiscoverFragment.this.feedAdapter.notifyItemChanged(listPosition);
                                            }
                                        });

                                    }
                                });

                                ActivityOptionsCompat options = ActivityOptionsCompat
                                        .makeSceneTransitionAnimation(activity, new Pair<View, String>(holder.thumbnail, transitionName));

                                HomepageDiscoverFragment.clickEnabled = false;
                                ContextCompat.startActivity(holder.cardView.getContext(), intent, options.toBundle());
                            } else {
                                startActivity(intent);
                            }
                        }
                    });

                }

                String profileImage = currentItem.getProfileImage();
                if (profileImage != null) {
                    Uri profileImageSource = Uri.parse(MediaUtils.buildProfileImageUrl(profileImage));
                    holder.profilePic.setHierarchy(buildImageHierarchy(holder.profilePic.getContext()));

                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(profileImageSource)
                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                            .build();

                    PipelineDraweeControllerBuilder builder = this.controllerBuilder.setImageRequest(request);
                    builder.setOldController(holder.profilePic.getController());
                    builder.setTapToRetryEnabled(false);
                    DraweeController controller = builder.build();
                    holder.profilePic.setController(controller);

                }

                holder.profilePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String profileString = WelderexHelper.getPrefString("Settings", "SettingDTO", HomepageDiscoverFragment.this.activity);

                        if (profileString != null && !profileString.equals("")) {
                            Gson gson = new Gson();
                            SettingDTO settings = gson.fromJson(profileString, SettingDTO.class);

                            if (settings != null) {
                                String settingsName = settings.getProfileName().trim();
                                String userName = currentItem.getUserName().trim();
                                if (!settingsName.equals(userName)) {
                                    openUserProfile(currentItem);
                                } else {
                                    openProfile();
                                }
                            }
                        }
                    }
                });
            } else {
                HomepageDiscoverFragment.clickEnabled = true;
            }
        }
    }

    /**
     * Caches the card's views once per holder. It reads the same view ids as LeftColumnHolder from
     * the right-column layout.
     */
    public class RightColumnHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public SimpleDraweeView thumbnail;
        public TextView reactionCount;
        public SimpleDraweeView profilePic;
        public TextView userName;
        public TextView postTime;
        public TextView viewCount;

        public RightColumnHolder(View view) {
            super(view);
            this.cardView = (CardView) view.findViewById(R.id.cv_content_holder);
            this.thumbnail = (SimpleDraweeView) view.findViewById(R.id.iv_background_thumbnail);
            this.reactionCount = (TextView) view.findViewById(R.id.tv_reaction_count);
            this.profilePic = (SimpleDraweeView) view.findViewById(R.id.iv_profile_pic);
            this.userName = (TextView) view.findViewById(R.id.tv_user_name);
            this.postTime = (TextView) view.findViewById(R.id.tv_post_time);
            this.viewCount = (TextView) view.findViewById(R.id.text_num_of_views);
            TextView iconEye = (TextView) view.findViewById(R.id.icon_eye);
        }

    }

    /**
     * Caches the card's views once per holder from the left-column layout, which is the layout
     * every grid item uses.
     */
    public class LeftColumnHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public SimpleDraweeView thumbnail;
        public TextView reactionCount;
        public SimpleDraweeView profilePic;
        public TextView userName;
        public TextView postTime;
        public TextView viewCount;

        public LeftColumnHolder(View view) {
            super(view);
            this.cardView = (CardView) view.findViewById(R.id.cv_content_holder);
            this.thumbnail = (SimpleDraweeView) view.findViewById(R.id.iv_background_thumbnail);
            this.reactionCount = (TextView) view.findViewById(R.id.tv_reaction_count);
            this.profilePic = (SimpleDraweeView) view.findViewById(R.id.iv_profile_pic);
            this.userName = (TextView) view.findViewById(R.id.tv_user_name);
            this.postTime = (TextView) view.findViewById(R.id.tv_post_time);
            this.viewCount = (TextView) view.findViewById(R.id.text_num_of_views);
            TextView iconEye = (TextView) view.findViewById(R.id.icon_eye);
        }

    }

    /**
     * Removes the first post with the given id from a copy of the shown list and from the id list,
     * then resets the adapter with that copy. When no post matches, the unchanged copy is set
     * again and the grid is redrawn.
     */
    public void removeFeedById(Integer elementId) {
        List<ThumbnailItem> updatedFeeds = null;

        if (feedAdapter != null && feedAdapter.getFeeds() != null) {
            updatedFeeds = new ArrayList<ThumbnailItem>(feedAdapter.getFeeds());
        } else {
            updatedFeeds = new ArrayList<ThumbnailItem>();
        }

        for (ThumbnailItem f : updatedFeeds) {
            if (f.getElementId().intValue() == elementId.intValue()) {
                updatedFeeds.remove(f);

                if (this.items != null && this.items.contains(f.getElementId().toString())) {
                    this.items.remove(f.getElementId().toString());
                }

                // Breaking right after the removal is required, because continuing the for-each
                // loop over a list that was just changed would throw
                // ConcurrentModificationException.
                break;
            }
        }

        if (feedAdapter != null) {
            feedAdapter.clearFeeds();
            feedAdapter.setFeeds(updatedFeeds);
            feedAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Replaces the adapter's contents and redraws the grid. freshFeeds must not be the adapter's
     * own list, or clearFeeds would empty it before it is set.
     */
    private void updateFeedList(List<ThumbnailItem> freshFeeds) {
        if (feedAdapter != null) {
            feedAdapter.clearFeeds();
            feedAdapter.setFeeds(freshFeeds);
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the shared static code used by every instance's bind methods.
     */
    public static void setLanguageCode(String code) {
        languageCode = code;
    }

    /**
     * Called from onResume. It reloads the language, then either rebuilds the tab list and reloads
     * the first tab's feed, or only redraws the tabs. Redrawing the tabs rebinds the selected one,
     * which refetches the header through loadHashtagMeta.
     */
    public void refreshContent() {
        // Reloads the language and refreshes both lists

        if (appContext != null) {
            languageCode = WelderexHelper.getSelectedLanguage(appContext);
        }

        if (hashtagAdapter != null) {

            // The static feature flag is consumed here, so the tab rebuild happens once per time
            // it is raised.
            if (WelderexHelper.isFeatureEnabled == true) {
                this.loadHashtagList();
                // setHashtags also resets the selection to the first tab, so the hashtag and the
                // page requested below belong to that tab.
                hashtagAdapter.setHashtags(hashtagNames);
                WelderexHelper.isFeatureEnabled = false;
                hashtagAdapter.notifyDataSetChanged();
                this.currentHashtag = getResources().getString(hashtagAdapter.getSelectedHashtagId());
                this.requestFeedPage(0, this.currentHashtag);

            } else {
                // The tab list is kept; only its views are redrawn.
                hashtagAdapter.notifyDataSetChanged();
            }

        }

        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Builds the fragment with the text under the "msg" key of its arguments.
     */
    public static HomepageDiscoverFragment newInstance(String text) {

        HomepageDiscoverFragment fragment = new HomepageDiscoverFragment();
        Bundle args = new Bundle();
        args.putString("msg", text);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts the feed 500 ms after the view exists. The loader is created first, so that a request
     * made here has a loader to use.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        rootView.postDelayed(() -> {
            this.createFeedLoader();

                List<ThumbnailItem> storedFeeds = Application.getPublicFeeds();

                // Cached feeds are shown without a network request; otherwise the first page of
                // the selected tab is requested.
                if (storedFeeds != null && !storedFeeds.isEmpty()) {
                    this.removeFeedPlaceholder(storedFeeds);
                    this.loadingBar.setVisibility(View.GONE);
                    // Placeholder removal edits Application's own list, while appendFeeds gets a
                    // copy. initialLoadDone is still false during the call, so appendFeeds hands
                    // the data to the adapter instead of requesting a page, and is set true
                    // afterwards.
                    this.appendFeeds(0, new ArrayList<ThumbnailItem>(storedFeeds));
                    this.initialLoadDone = true;

                } else {
                    this.currentHashtag = getResources().getString(this.hashtagNames.get(this.hashtagAdapter.getSelectedIndex()).intValue());
                    this.requestFeedPage(0, this.currentHashtag);
                }

        }, 500);
    }

    /**
     * Stores the context and the selected language. The host must be a MyPostActivity, because the
     * activity is cast to that type here and in onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(getActivity()!=null)
            activity = (MyPostActivity) getActivity();

        appContext = context;
        languageCode = WelderexHelper.getSelectedLanguage(appContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds the view. The tabs are set up before the grid, the id list is emptied, and
     * setupFeedList has to run before feedRecycler is configured further down. The delete receiver
     * is registered for this view's lifetime.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_homepage_discover, container, false);
        rootView = view;
        homeFragment = this;
        activity = (MyPostActivity) super.getActivity();

        // Hashtag filters
        hashtagRecycler = (RecyclerView) rootView.findViewById(R.id.hashtag_texts_recyclerview);

        hashtagLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);

        // loadHashtagList must fill hashtagNames before the tab adapter is created, because the
        // adapter keeps that same list object.
        this.loadHashtagList();
        hashtagAdapter = new HashtagTabAdapter(activity, hashtagNames);

        hashtagRecycler.setLayoutManager(hashtagLayoutManager);
        hashtagRecycler.setAdapter(hashtagAdapter);

        // The id list starts empty for each new view, so the first data handled afterwards counts
        // as a first load.
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        this.items.clear();

        this.loadingBar = (ProgressBar) rootView.findViewById(R.id.pbar_loading_progressbar);
        setupFeedList();

        // Elements for NoInternet & NoData
        errorText = (TextView) rootView.findViewById(R.id.text_error_or_internet_msg);
        noFeedLayout = (RelativeLayout) rootView.findViewById(R.id.noFeedUI);
        noFeedText = (TextView) rootView.findViewById(R.id.tv_no_feed_message);
        createPostButton = (Button) rootView.findViewById(R.id.btn_goto_creator);

        // Init Swiperefresh for Feed List
        this.refreshLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swipe_refresh_discover_feeds);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When no hashtag has been resolved yet, the selected tab's string is used for the
                // refresh.
                if (TextUtils.isEmpty(currentHashtag)) {
                    currentHashtag = getResources().getString(hashtagNames.get(hashtagAdapter.getSelectedIndex()).intValue());

                }
                requestFeedPage(0, currentHashtag);
            }
        });
        this.refreshLayout.setEnabled(true);

        // Go To Top UI
        this.goToTopButton = (Button) rootView.findViewById(R.id.btn_goto_top);
        goToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View hidden) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Scrolls back to the top, hides the button and expands the host
                        // activity's app bar.
                        scrollContainer.scrollTo(0, 0);
                        hidden.setVisibility(View.GONE);
                        activity.expandAppBar();
                    }
                });

            }
        });

        this.goToTopButton.setVisibility(View.GONE);

        feedRecycler.setNestedScrollingEnabled(false);
        feedRecycler.setHasFixedSize(false);

        scrollContainer = (NestedScrollView) rootView.findViewById(R.id.scroll_contentview);
        scrollContainer.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // A positive scroll delta means the user is moving down the content, which hides
                // the button; any other change, including zero, shows it.
                if ((scrollY - oldScrollY) > 0) {
                    // Scroll Down
                    goToTopButton.setVisibility(View.GONE);

                } else {
                    // Scroll Up
                    goToTopButton.setVisibility(View.VISIBLE);
                }

                // The last child's bottom minus the viewport's bottom edge gives the remaining
                // distance. For example, a bottom at 3000 with height 1000 and scrollY 2000 gives
                // 0, which triggers a next-page request; only an exact 0 triggers it.
                View view = scrollContainer.getChildAt(scrollContainer.getChildCount() - 1);
                int diff = (view.getBottom() - (scrollContainer.getHeight() + scrollContainer.getScrollY()));

                if (diff == 0 && scrollX == oldScrollX) {
                    // Bottom reached: load more
                    requestFeedPage(1, currentHashtag);

                }

            }
        });

        this.scrollContainer.scrollTo(0, 0);

        createPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPostClicked();
            }
        });

        // Registered with the activity as context; onDestroyView unregisters the same receiver, so
        // registration and removal pair up per view.
        LocalBroadcastManager.getInstance(activity).registerReceiver(feedDeleteReceiver,
                new IntentFilter("DELETE_LOCAL_FEED_FILTER"));

        hashtagMetaLayout = (RelativeLayout) view.findViewById(R.id.layout_hashtags_meta);
        // Reset so that loadHashtagMeta looks its views up again in this newly inflated layout.
        headerBound = false;

        return view;
    }

    /**
     * Creates the grid adapter, layout manager and spacing only while no adapter exists, so a
     * second call leaves the existing grid setup as it was.
     */
    private void setupFeedList() {
        // Creates the feed adapter and staggered grid once

        if (feedAdapter == null) {
            feedRecycler = (RecyclerView) this.rootView.findViewById(R.id.homepageDiscoverFeedsRecyclerView);
            feedAdapter = new FeedAdapter(activity, new ArrayList<ThumbnailItem>());
            feedAdapter.setHasStableIds(true);

            // Two vertical columns in a staggered grid, so cards of different heights pack without
            // row alignment.
            feedRecycler.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            // 24 px spacing becomes a 12 px offset on each item side plus 12 px padding on the
            // recycler.
            feedRecycler.addItemDecoration(new FeedGridSpacingDecoration(24));

            feedRecycler.setAdapter(feedAdapter);

        }
    }

    /**
     * REORDER_TO_FRONT brings an existing ProfileActivity forward instead of stacking a new one;
     * the page slides in from the left.
     */
    private void openProfile() {
        Intent goToProfile = new Intent(activity, ProfileActivity.class);
        goToProfile.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        goToProfile.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
        activity.startActivity(goToProfile);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Passes the profile id, element id, profile image and user name of the tapped post to the
     * other-user profile screen.
     */
    private void openUserProfile(ThumbnailItem item) {
        Intent goToProfile = new Intent(activity, AnotherUserProfileViewActivity.class);
        goToProfile.putExtra("pId", item.getProfileId());
        goToProfile.putExtra("eId", item.getElementId());

        goToProfile.putExtra("uImg", item.getProfileImage());
        goToProfile.putExtra("uName", item.getUserName());
        activity.startActivity(goToProfile);
    }

    /**
     * Unregisters the receiver added in onCreateView before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(feedDeleteReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Writes the shown posts back to Application's cache before pausing. initialLoadDone is then
     * cleared, so the next start shows cached data without requesting another page.
     */
    @Override
    public void onPause() {
        if (feedAdapter != null && Application.getPublicFeeds() != null && feedAdapter.getFeeds() != null) {
            List<ThumbnailItem> adapterFeeds = feedAdapter.getFeeds();

            // A grid larger than the cache becomes the cache outright.
            if (adapterFeeds.size() > Application.getPublicFeeds().size()) {
                Application.setPublicFeeds(adapterFeeds);
            } else {
                // Otherwise the cached entries matching the first adapterFeeds.size() entries are
                // removed and the shown posts go in front. With 30 cached and 20 shown, the cache
                // is again 30: the 20 shown first, then the older 10.
                List<ThumbnailItem> subItems = Application.getPublicFeeds().subList(0, adapterFeeds.size());
                Application.getPublicFeeds().removeAll(subItems);
                Application.getPublicFeeds().addAll(0, adapterFeeds);
            }
        }

        super.onPause();
        // Cleared after the write-back, so appendFeeds treats the next cached display as a first
        // load.
        this.initialLoadDone = false;
    }

    /**
     * Opens the creator only when the result carries this fragment's request code and every
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {

            // Every requested permission must be granted.
            boolean allGranted = grantResults.length > 0;
            // An empty result array, as when the request is interrupted, stays not granted because
            // of the length check above.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }
            if (allGranted) {
                openCreator();
            }
        }

    }

    /**
     * Refreshes the tabs and grid, then resets the empty-state texts each time the fragment comes
     * back.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshContent();
        updateEmptyState();
    }

    /**
     * Shows a non-cancelable dialog naming the missing permissions. Exit drops the pending lists
     * without asking. Grant copies them to an array, clears them and asks the system.
     */
    private void showPermissionDialog() {
        // Lists the missing permissions in the message
        String permission = "";
        // Labels are joined with " , ", so camera and microphone give "Camera , Microphone".
        for (int i = 0; i < pendingPermissionLabels.size(); i++) {
            if ("".equals(permission)) {
                permission = pendingPermissionLabels.get(i);
            } else {
                permission += " , " + pendingPermissionLabels.get(i);
            }
        }

        // Any open keyboard is hidden before the dialog appears.
        View currenttView = this.activity.getCurrentFocus();
        if (currenttView != null)
            WelderexHelper.hideKeyboard(currenttView);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.MyThemeDialog);
        builder.setMessage(getResources().getString(R.string.welderex_requires) + " " + permission + " " + getResources().getString(R.string.permissions_to_work_properly));
        builder.setCancelable(false);

        builder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }

                pendingPermissions.clear();
                pendingPermissionLabels.clear();
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.grant_permissions), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                //Hide the dialog
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }

                // The array is copied before the lists are cleared, so the request still carries
                // every missing permission.
                String[] pArray = pendingPermissions.toArray(new String[pendingPermissions.size()]);

                //resetting
                pendingPermissions.clear();
                pendingPermissionLabels.clear();

                // On M and above the request goes through the fragment, so the result reaches this
                // fragment's onRequestPermissionsResult; below M it goes through the activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(pArray, permissionRequestCode);
                } else {
                    ActivityCompat.requestPermissions(activity, pArray, permissionRequestCode);
                }
            }
        });

        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Opens the creator directly when everything is granted; otherwise the dialog lists what
     * hasAllPermissions found missing.
     */
    private void onPostClicked() {
        if (!hasAllPermissions()) {
            showPermissionDialog();
        } else {
            openCreator();
        }
    }

    /**
     * Returns whether camera, microphone and both storage permissions are granted, adding each
     * missing one with its label to the pending lists in that fixed order. Below M it returns true
     * and adds nothing.
     */
    private boolean hasAllPermissions() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        boolean hasAllPermissions = true;

        int checkCameraPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                Manifest.permission.CAMERA);

        int checkRecordAudioPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                Manifest.permission.RECORD_AUDIO);

        int checkReadStoragePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);

        int checkWriteStoragePermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //Collecting permissions
        if (checkCameraPermission != PackageManager.PERMISSION_GRANTED) {
            hasAllPermissions = false;
            this.pendingPermissions.add(Manifest.permission.CAMERA);
            this.pendingPermissionLabels.add("Camera");
        }

        if (checkRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            hasAllPermissions = false;
            this.pendingPermissions.add(Manifest.permission.RECORD_AUDIO);
            this.pendingPermissionLabels.add("Microphone");
        }

        if (checkReadStoragePermission != PackageManager.PERMISSION_GRANTED) {
            hasAllPermissions = false;
            this.pendingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            this.pendingPermissionLabels.add("Read Storage");
        }

        if (checkWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
            hasAllPermissions = false;
            this.pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            this.pendingPermissionLabels.add("Write Storage");
        }

        // The pending lists are not cleared here; the dialog that onPostClicked shows after a
        // false result empties them through either button.
        return hasAllPermissions;
    }

    /**
     * Opens the creator in post mode, not reply mode, bringing an existing instance forward, with
     * no transition animation.
     */
    private void openCreator() {
        Intent goToCreatorIntent = new Intent(activity, CreatorActivity.class);
        goToCreatorIntent.putExtra("IS_REPLYMODE", false);
        goToCreatorIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        goToCreatorIntent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");
        startActivity(goToCreatorIntent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Reloads the language and resets the no-feed message and button texts from their resources.
     */
    private void updateEmptyState() {

        languageCode = WelderexHelper.getSelectedLanguage(appContext);

        this.noFeedText.setText(R.string.no_feeds_message);
        this.createPostButton.setText(R.string.post_now);
    }

    /**
     * Loads the hashtag list.
     */
    private void loadHashtagList() {

        // The same list object is kept and refilled in place, so HashtagTabAdapter, which holds
        // this reference, sees the new tabs.
        if (hashtagNames == null) {
            hashtagNames = new ArrayList<>();
        }
        this.hashtagNames.clear();

        this.hashtagNames.addAll(AppUtils.hashtagStringIds);
    }

    /**
     * Horizontal hashtag tabs built from string resource ids. The selected tab is drawn bold red
     * and every bind of it reloads the header. Clicking another tab selects it, marks the hashtag
     * as changed and requests the first page for it.
     */
    private class HashtagTabAdapter extends RecyclerView.Adapter<HashtagTabAdapter.HashtagViewHolder> {
        private int selectedIndex = 0;
        private Context context;

        private List<Integer> hashtags = new ArrayList<>();

        public HashtagTabAdapter(Context context, List<Integer> hashtags) {
            this.context = context;
            // The tab list is kept by reference, so it is shared with the fragment's hashtagNames.
            this.hashtags = new ArrayList<>();
            this.hashtags = hashtags;
        }

        public class HashtagViewHolder extends RecyclerView.ViewHolder {
            public TextView hashtagText;

            public HashtagViewHolder(View view) {
                super(view);
                hashtagText = (TextView) view.findViewById(R.id.hashtag_text);
            }
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, int position) {
            // The position is read once per bind and captured by the click listener below.
            final int adapterIndex = holder.getAdapterPosition();
            final Integer hashtagName = this.hashtags.get(adapterIndex);
            holder.hashtagText.setText(hashtagName.intValue());

            // Only the selected tab is bold and red; every other tab is reset to normal grey, so a
            // recycled view does not keep an old highlight.
            if (this.selectedIndex == adapterIndex) {
                holder.hashtagText.setTextColor(ContextCompat.getColor(context, R.color.welderex_red));
                holder.hashtagText.setTypeface(holder.hashtagText.getTypeface(), Typeface.BOLD);
            } else {
                holder.hashtagText.setTextColor(ContextCompat.getColor(context, R.color.gray_dk));
                holder.hashtagText.setTypeface(holder.hashtagText.getTypeface(), Typeface.NORMAL);
            }

            if (this.selectedIndex == adapterIndex) {
                // Loads the header of the selected hashtag
                HomepageDiscoverFragment.this.loadHashtagMeta();
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click on the tab that is already selected does nothing. Otherwise both the
                    // old and the new tab are redrawn, and the new tab's bind reloads the header.
                    if (selectedIndex != adapterIndex) {
                        // Fetch data for selected item
                        hashtagChanged = true;

                        // Reset
                        notifyItemChanged(selectedIndex);
                        // The index must change between the two notifyItemChanged calls, so the
                        // first redraws the old tab as normal and the second the new one as
                        // selected.
                        selectedIndex = adapterIndex;
                        // Select
                        notifyItemChanged(selectedIndex);

                        // The investments tab requests the money hashtag's string for the feed;
                        // every other tab requests its own string.
                        Integer selectedHashtag = hashtagName.intValue() == R.string.hashtag_investments
                                ? Integer.valueOf(R.string.hashtag_money) : hashtagName;
                        currentHashtag = getResources().getString(selectedHashtag.intValue());
                        requestFeedPage(0, currentHashtag);
                    }
                }
            });
        }

        /**
         * Replacing the list resets the selection to the first tab, so an old index never points
         * past the new list.
         */
        public void setHashtags(List<Integer> hashtags) {
            this.hashtags = hashtags;
            this.selectedIndex = 0;
        }

        public int getSelectedIndex() {
            return this.selectedIndex;
        }

        /**
         * Returns the string resource id of the selected tab, which refreshContent resolves to the
         * hashtag it requests.
         */
        public int getSelectedHashtagId() {
            return this.hashtags.get(this.selectedIndex).intValue();
        }

        @Override
        public int getItemCount() {
            return (this.hashtags != null)?this.hashtags.size():0;
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View viewHolder = inflater.inflate(R.layout.hashtags_texts_instagram_item, parent, false);
            return new HashtagViewHolder(viewHolder);
        }
    }
}
