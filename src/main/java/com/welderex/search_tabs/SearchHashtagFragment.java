/*
 * A search screen fragment that either lists the hashtags the user follows, lists hashtags
 * matching a query, or shows a three-column grid of post thumbnails for a query, depending on what
 * loadFeed receives. loadFeed normalizes the query into the hashtag field and hands it to one of
 * several IxnoRixClient subclasses built in onCreateView. Their callbacks switch the shared views
 * between loading, list, grid, no-content and no-internet states. feedItems is shared by reference
 * with FeedAdapter, so it is cleared and refilled in place rather than replaced. Follow toggles,
 * share links built with Firebase Dynamic Links and opening a post's detail screen all read the
 * current hashtag, feedItems and feedIds.
 */
package com.welderex.search_tabs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.welderex.FeedReactionsActivity;
import com.welderex.SearchActivity;
import com.welderex.api.IxnoRixClient;
import com.welderex.model.HashtagUserFollowing;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.model.SettingDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.live.hootout.R;

import app.api.response.ApiResponse;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("all")
public class SearchHashtagFragment extends Fragment {

    private static final String TAG = SearchHashtagFragment.class.getName();

    private Context appContext;
    private FragmentActivity activity;
    private String languageCode;

    private TextView moreButton = null;

    private SwipeRefreshLayout swipeRefreshFeed;
    private SwipeRefreshLayout swipeRefreshFollowed;

    /**
     * Holds the normalized query, such as "#cats,#dogs", once loadFeed has run; the follow, share
     * and no-content messages all read it.
     */
    private String hashtag = "";
    /**
     * Set from the server's follow status on a first-page load and from the toggle response;
     * updateFollowButton renders it.
     */
    private boolean isFollowing = false;

    /**
     * Element ids handed to the detail screen. showFeed rebuilds it from feedItems, and some ids
     * arrive later from asynchronous parent lookups. showFeed sets it to null when nothing loads.
     */
    private ArrayList<Integer> feedIds = null;
    private long totalPostCount = 0;
    /**
     * Page size given to the thumbnail client; onCreate replaces the default 15 with an integer
     * resource.
     */
    private int fetchCount = 15;

    private RecyclerView feedRecycler;
    /**
     * Both clients are built in onCreateView before the first loadFeed call, which needs them to
     * be non-null.
     */
    private IxnoRixClient followedHashtagsRequest = null;
    private IxnoRixClient hashtagSearchRequest = null;
    /**
     * Same list object that FeedAdapter holds, so clearFeed and addAll change what the grid shows
     * directly.
     */
    private List<ThumbnailItem> feedItems = null;
    private FeedAdapter feedAdapter = null;
    RecyclerView.LayoutManager feedLayoutManager;

    private TextView noContentText;
    private RelativeLayout noContentLayout;
    private TextView noInternetText;

    private LinearLayout contentLayout = null;

    private RelativeLayout headlineContainer;
    private TextView followButton;
    private ProgressBar followProgress;

    private RecyclerView followedRecycler;
    RecyclerView.LayoutManager followedLayoutManager;
    private ProgressBar loadingBar;
    /**
     * Created lazily on the first non-empty result; later results swap its items.
     */
    private FollowedHashtagAdapter followedAdapter = null;

    /**
     * Parsed from preferences in onCreate; stays null when none are stored, and shareHashtag then
     * omits the profile name.
     */
    private SettingDTO settings = null;

    /**
     * Center-crop hierarchy so thumbnails fill their grid cell without letterboxing.
     */
    private GenericDraweeHierarchy buildHierarchy(Resources resources) {
        GenericDraweeHierarchyBuilder hierarchBuilder = new GenericDraweeHierarchyBuilder(resources);
        hierarchBuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        return hierarchBuilder.build();
    }

    /**
     * Fresco.newDraweeControllerBuilder returns a PipelineDraweeControllerBuilder, so the cast
     * lets build() return a controller for the single image request.
     */
    private DraweeController buildController(Uri sd) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(sd).build();
        AbstractDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
        controller.setImageRequest(request);
        return ((PipelineDraweeControllerBuilder) controller).build();
    }

    /**
     * Shows the headline with the current hashtag and a count label. For example, 42 becomes "42 "
     * followed by the localized posts string.
     */
    private void showPostCount(int count) {
        if (headlineContainer != null) {
            if (headlineContainer.getVisibility() != View.VISIBLE) {
                headlineContainer.setVisibility(View.VISIBLE);
            }

            TextView tagheadline = (TextView) headlineContainer.findViewById(R.id.txt_headline);
            TextView numposts = (TextView) headlineContainer.findViewById(R.id.txt_num_posts);

            tagheadline.setText(hashtag);
            numposts.setText(Integer.toString(count) + " " + activity.getResources().getString(R.string.hoot_num_posts));
        }
    }

    private void loadFeed(int mode, String tag) {
        // A finished or restarted load should not leave either pull-to-refresh spinner running.
        if(swipeRefreshFeed != null && swipeRefreshFeed.isRefreshing()) {
            swipeRefreshFeed.setRefreshing(false);
        }

        if(swipeRefreshFollowed != null && swipeRefreshFollowed.isRefreshing()) {
            swipeRefreshFollowed.setRefreshing(false);
        }

        hashtag = tag;

        // turn space- or comma-separated words into a comma-separated list of #tags
        if (hashtag != null && !hashtag.trim().equals("") && !hashtag.startsWith("@")) {
            // Worked example: "cats dogs,#birds" becomes "cats,dogs,#birds" and splits into three
            // parts. The first part is kept as "cats", the second gets "#" and the third already
            // has one, giving "cats,#dogs,#birds". The check below then prefixes the result to
            // "#cats,#dogs,#birds".
            hashtag = hashtag.replaceAll("[\\s,]+", ",");
            // Already normalized input such as "#cats,#dogs" passes through unchanged, so a
            // repeated call with the stored hashtag, as on scroll or refresh, keeps it stable.
            if (hashtag.contains(",")) {
                String[] hashtagarray = hashtag.split(",");
                hashtag = "";
                for (int i = 0; i < hashtagarray.length; i++) {
                    if (!hashtagarray[i].startsWith("#")) {
                        hashtag = (i!=0)?hashtag + ",#" + hashtagarray[i].trim():hashtagarray[i].trim();
                    } else {
                        hashtag = (i!=0)?hashtag + "," + hashtagarray[i].trim() : hashtagarray[i].trim();
                    }
                }
            }
            // A single word such as "cats" has no comma and only gets the prefix here, becoming
            // "#cats". Queries starting with "@" skip all of this.
            if (!hashtag.startsWith("#")) {
                hashtag = "#" + hashtag;
            }
        }

        // Only null clears the lists here; an empty string keeps them but still leads to the
        // followed-list request below.
        if(hashtag == null) {
            clearFeed();
            clearFeedIds();
        }

        languageCode = WelderexHelper.getSelectedLanguage(appContext);

        // Offline, every content view is hidden behind the connect message and no request is sent.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            noInternetText.setText(getResources().getString(R.string.connect_to_internet));
            noInternetText.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            feedRecycler.setVisibility(View.GONE);
            return;
        }

        noInternetText.setVisibility(View.GONE);

        // A null or empty tag shows the followed list instead
        // of search results.
        if (hashtag != null && !"".equals(hashtag)) {
            // Mode 0 is used for a fresh load from create, refresh or a new search. Mode 1 comes
            // from the scroll listener when the grid reaches its bottom.
            hashtag = hashtag.trim();
            hashtagSearchRequest.searchHashtags(mode, hashtag);
        } else {
            followedHashtagsRequest.loadFollowedHashtags(mode);
        }
    }

    /**
     * items == null means no results. The no-content text is then prepared for the current
     * hashtag, and the grid and headline are hidden, but only if nothing was loaded before.
     * Otherwise items are appended, or replace the list in mode 0. feedIds is rebuilt from the
     * whole list, and the adapter is created or refreshed.
     */
    private void showFeed(int mode, List<ThumbnailItem> items) {

        String localSelectedLanguage = WelderexHelper.getSelectedLanguage(appContext);
        // The grid stays hidden unless the non-null branch below makes it visible again.
        feedRecycler.setVisibility(View.GONE);

        if (items == null) {
            if (feedItems.size() <= 0) {
                feedIds = null;

                if (!"".equals(hashtag)) {
                    String noContentMsg = getActivity().getResources().getString(R.string.content_negative_msg) + "'" + hashtag + "'";

                    // English puts the hashtag after the message and Hindi and Marathi put it
                    // first. For example, "#cats" gives message + "'#cats'" versus "'#cats' " +
                    // message. Other languages keep the English order set above.
                    if (localSelectedLanguage.equals("en")) {
                        noContentMsg = getActivity().getResources().getString(R.string.content_negative_msg) + "'" + hashtag + "'";
                    } else if (localSelectedLanguage.equals("hi")) {
                        noContentMsg = "'" + hashtag + "'" + " " + getActivity().getResources().getString(R.string.content_negative_msg);
                    } else if (localSelectedLanguage.equals("mr")) {
                        noContentMsg = "'" + hashtag + "'" + " " + getActivity().getResources().getString(R.string.content_negative_msg);
                    }

                    noContentText.setText(noContentMsg);
                }

                noContentLayout.setVisibility(View.GONE);
                feedRecycler.setVisibility(View.GONE);
                headlineContainer.setVisibility(View.GONE);
            }
        } else {
            // Mode 0 replaces earlier results; any other mode appends a further page to them.
            if (mode == 0) {
                clearFeed();
            }

            feedItems.addAll(items);

            // Ids are collected again for every item, not only the new page, so feedIds matches
            // the full list apart from pending parent lookups.
            clearFeedIds();
            for (ThumbnailItem content : feedItems) {
                int parentId = content.getParId();
                int eid = content.getEid();
                // An item whose parent id equals its own id is a top-level post. Any other item
                // needs a lookup so that the id of its parent post goes into feedIds.
                if (parentId == eid) {
                    feedIds.add(content.getEid());
                } else {
                    // child content: look up the parent and collect its id instead
                    IxnoRixClient mainFeedtaskHelper = new IxnoRixClient(TAG) {
                        @Override
                        public void onError() {

                        }

                        @Override
                        public void onDataLoaded(Object data) {
                            // Parent ids are added when each lookup answers, so their order in
                            // feedIds can differ from feedItems. A failed lookup adds nothing.
                            ThumbnailItem mainfeedContent = (ThumbnailItem) data;
                            if (mainfeedContent != null) {
                                feedIds.add(mainfeedContent.getEid());
                            }
                        }

                        @Override
                        protected void showLoading() {

                        }

                        @Override
                        protected void hideLoading() {

                        }
                    };
                    mainFeedtaskHelper.loadContentById(content.getParId().toString());
                }
            }

            feedRecycler.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.GONE);

            // The adapter and keyboard need a host activity; without one the items stay in
            // feedItems until the next call.
            if (getActivity() != null) {
                WelderexHelper.hideKeyboard(getActivity());
                if (feedAdapter == null) {
                    feedAdapter = new FeedAdapter(feedItems);
                    feedRecycler.setAdapter(feedAdapter);
                } else {
                    // Passing the same feedItems list again mainly triggers notifyDataSetChanged;
                    // setItems ignores an empty list.
                    feedAdapter.setItems(feedItems);
                }
                feedRecycler.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Full-screen list dialog offering two ways to share the tag. Each choice closes the dialog
     * and shares with a different link path segment. A null tag shows the dialog with no options.
     */
    private void showShareDialog(Context context, String tag) {
        try {
            final Dialog dialog = new Dialog(context, R.style.AppTheme_FullScreen_White_Dialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setContentView(R.layout.alert_dialog_list);

            if (tag != null) {
                CharSequence[] items = {getResources().getString(R.string.hoot_share),
                        getResources().getString(R.string.hoot_share_and_follow)};
                ListView lv = (ListView) dialog.findViewById(R.id.listView);
                ArrayAdapter<CharSequence> mArrayAdapter =
                        new ArrayAdapter<>(context, R.layout.simple_text_view, items);
                lv.setAdapter(mArrayAdapter);

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Position 0 shares with path "apphashtag" and position 1 with
                        // "apphashtagfollow". Both set AppUtils.detailOpened before returning.
                        switch (position) {
                            case 0:
                                dialog.cancel();
                                shareHashtag(tag, "apphashtag");
                                AppUtils.detailOpened = true;
                                break;
                            case 1:
                                dialog.cancel();
                                shareHashtag(tag, "apphashtagfollow");
                                AppUtils.detailOpened = true;
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
            dialog.show();
            WelderexHelper.showStatusBar(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a short Firebase Dynamic Link whose deep link path is the share type followed by the
     * tag. The share sheet opens asynchronously once the short link is created.
     */
    private void shareHashtag(String tagname, String type) {

        // Used as the preview description; with settings loaded it becomes the formatted profile
        // name, " shared ", the tag and this suffix.
        String shareString = " on Chirpline";
        if(settings != null){
            String userName = settings.getProfileName().trim();
            userName = WelderexHelper.formatName(userName);
            shareString = userName + " shared " + tagname + " on Chirpline";
        }

        // Uri.Builder.appendPath encodes each segment, so "#cats" is sent as "%23cats" in the
        // path.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("chirpline.example")
                .appendPath(type)
                .appendPath(tagname);

        DynamicLink.Builder shareDynamicLinkBuilder = FirebaseDynamicLinks.getInstance()
                .createDynamicLink();
        shareDynamicLinkBuilder.setLink(builder.build());
        shareDynamicLinkBuilder.setDomainUriPrefix("https://links.chirpline.example");

        // The Android parameters name this app's package and minimum version code 617, and the iOS
        // parameters follow the same pattern.
        DynamicLink.AndroidParameters.Builder androidParameters = new DynamicLink.AndroidParameters.Builder(getActivity().getApplicationContext().getPackageName());
        androidParameters.setMinimumVersion(617);
        shareDynamicLinkBuilder.setAndroidParameters(androidParameters.build());

        DynamicLink.IosParameters.Builder iosParamters = new DynamicLink.IosParameters.Builder("IOS_BUNDLE_ID");
        iosParamters.setAppStoreId("APP_STORE_ID");
        shareDynamicLinkBuilder.setIosParameters(iosParamters.build());

        // Title and description become the social preview shown when the link is pasted elsewhere.
        DynamicLink.SocialMetaTagParameters.Builder socialMediaTagParameters = new DynamicLink.SocialMetaTagParameters.Builder();
        socialMediaTagParameters.setTitle(tagname);
        socialMediaTagParameters.setDescription(shareString);
        shareDynamicLinkBuilder.setSocialMetaTagParameters(socialMediaTagParameters.build());

        Task<ShortDynamicLink> shortLink = shareDynamicLinkBuilder.buildShortDynamicLink();
        shortLink.addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
            @Override
            public void onSuccess(ShortDynamicLink shortDynamicLink) {
                // Sends the short link as plain text; the NEW_TASK flag lets the intent start from
                // the stored activity reference.
                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shortDynamicLink.getShortLink().toString());
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                sharingIntent.setType("text/plain");
                activity.startActivity(sharingIntent);
            }
        });

        // A failed link creation is only printed, so the user sees nothing happen.
        shortLink.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A null or empty list leaves the current list and adapter untouched. Callers decide
     * visibility and the empty state themselves.
     */
    private void showFollowedHashtags(List<HashtagUserFollowing> followed) {
        if (followed != null && followed.size() > 0) {
            if (followedAdapter == null) {
                followedAdapter = new FollowedHashtagAdapter();
                followedAdapter.setItems(followed);
                followedRecycler.setAdapter(followedAdapter);
            } else {
                // The old list is cleared in place before the new one replaces it, then the whole
                // list is redrawn.
                followedAdapter.clearItems();
                followedAdapter.setItems(followed);
                followedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * false dims the follow button to 30% alpha, disables it and shows the spinner while a toggle
     * runs; true restores it.
     */
    private void setFollowButtonState(boolean enabled) {
        if (enabled) {
            followButton.setAlpha(1.0f);
            followButton.setEnabled(true);
            followProgress.setVisibility(View.GONE);
        } else {
            followButton.setAlpha(0.3f);
            followButton.setEnabled(false);
            followProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The argument is stored in the fragment arguments under key "msg".
     */
    public static SearchHashtagFragment newInstance(String arg) {
        SearchHashtagFragment searchHashtagFragment = new SearchHashtagFragment();

        Bundle feedBundle = new Bundle();
        feedBundle.putString("msg", arg);
        searchHashtagFragment.setArguments(feedBundle);

        return searchHashtagFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.appContext = context;
        // The language code is read again before each request in loadFeed and showLoading, so this
        // is only an initial value.
        languageCode = WelderexHelper.getSelectedLanguage(appContext);
        if (getActivity() != null) {
            // activity is used by onCreate, the decorations and the share and detail paths; it
            // stays null if no activity is available here.
            activity = getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle extra) {
        View feedRootView = inflater.inflate(R.layout.fragment_search_content, container, false);

        swipeRefreshFeed = (SwipeRefreshLayout) feedRootView.findViewById(R.id.swipe_refresh_hashtags_view);
        // Both refresh layouts reload page 0 of whatever hashtag is current, which is either the
        // followed list or the search results.
        swipeRefreshFeed.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshFeed.setRefreshing(true);
                loadFeed(0, hashtag);
            }
        });

        swipeRefreshFollowed = (SwipeRefreshLayout) feedRootView.findViewById(R.id.swipe_refresh_hashtags_followed);
        swipeRefreshFollowed.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshFollowed.setRefreshing(true);
                loadFeed(0, hashtag);
            }
        });

        feedRecycler = (RecyclerView) feedRootView.findViewById(R.id.rv_content_recyclerview);
        // Spacing comes from a dimension resource; this needs activity to be set by onAttach.
        feedRecycler.addItemDecoration(new GridSpacingDecoration(activity, R.dimen.recyclerview_grid_spacing));
        feedRecycler.setHasFixedSize(true);

        followedRecycler = (RecyclerView) feedRootView.findViewById(R.id.followed_hashtags_recyclerview);
        followedRecycler.setHasFixedSize(true);

        contentLayout = (LinearLayout) feedRootView.findViewById(R.id.layout_hashtag_content);
        // The hashtag content section starts hidden.
        contentLayout.setVisibility(View.GONE);

        loadingBar = (ProgressBar) feedRootView.findViewById(R.id.pbar_loading_bar);
        noContentLayout = (RelativeLayout) feedRootView.findViewById(R.id.no_content_ui);
        noContentText = (TextView) feedRootView.findViewById(R.id.tv_no_content_message);
        noInternetText = (TextView) feedRootView.findViewById(R.id.tv_no_internet_message);

        headlineContainer = (RelativeLayout) feedRootView.findViewById(R.id.tagheadlinecontainer);
        followButton = (TextView) feedRootView.findViewById(R.id.btn_follow_hashtag);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followHashtag();
            }
        });

        // Must run after followButton is found, but it does not touch followProgress, which is
        // assigned just below.
        updateFollowButton();
        followProgress = (ProgressBar) feedRootView.findViewById(R.id.progress_follow_button);

        moreButton = (TextView) feedRootView.findViewById(R.id.button_more);
        // Sharing needs a current hashtag; with an empty one the button does nothing.
        moreButton.setOnClickListener(v -> {
            if(!TextUtils.isEmpty(hashtag)) {
                showShareDialog(getActivity(), hashtag);
            }
        });

        // Thumbnails go into three columns, while the followed or matched hashtags use a vertical
        // list.
        feedLayoutManager = new GridLayoutManager(getActivity(), 3);
        feedRecycler.setLayoutManager(feedLayoutManager);

        followedLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        followedRecycler.setLayoutManager(followedLayoutManager);

        // The request clients are built before the first loadFeed call, which dereferences them.
        // loadFeed(0, null) then opens on the followed-hashtags list.
        requestContent();
        createHashtagSearchRequest();
        createFollowedHashtagsRequest();
        addScrollListener();
        loadFeed(0, null);

        return feedRootView;
    }

    /**
     * Toggles follow state for the current hashtag. The button is disabled while the request runs,
     * and the resulting state is read from the exact wording of the server message.
     */
    private void followHashtag() {
        IxnoRixClient followTaskHelper = new IxnoRixClient(TAG) {
            @Override
            public void onError() {
                AppLog.verbose("DEBUG", "Could not follow hashtag!");
                setFollowButtonState(true);
            }

            @Override
            public void onDataLoaded(Object data) {
                // Every outcome re-enables the button, including failure, an unsuccessful response
                // and an empty message.
                ApiResponse response = (ApiResponse) data;
                if (response == null || !response.getSuccess()) {
                    setFollowButtonState(true);
                    return;
                }

                setFollowButtonState(true);
                // Raised on each successful toggle, even when the message matches neither expected
                // form.
                AppUtils.hashtagFollowsChanged = true;

                String message = response.getMsg();
                if (TextUtils.isEmpty(message)) {
                    return;
                }

                // For hashtag "#cats", the response must read exactly "Hashtag #cats followed" or
                // "Hashtag #cats unfollowed". Any other text leaves isFollowing unchanged.
                String hashtagFollowed = "Hashtag " + hashtag + " followed";
                String hashtagUnfollowed = "Hashtag " + hashtag + " unfollowed";

                if (message.equals(hashtagFollowed)) {
                    isFollowing = true;
                    AppUtils.showLongToast(getResources().getString(R.string.now_following) + " " +
                            hashtag, activity);
                } else if (message.equals(hashtagUnfollowed)) {
                    isFollowing = false;
                    AppUtils.showLongToast(getResources().getString(R.string.unfollowed) + " " +
                            hashtag, activity);
                }

                // Refreshes the label from isFollowing, which the messages above may have changed.
                updateFollowButton();
            }

            @Override
            protected void showLoading() {
                setFollowButtonState(false);
            }

            @Override
            protected void hideLoading() {

            }
        };

        followTaskHelper.toggleHashtagFollow(hashtag);
    }

    /**
     * Also makes the button visible again after a load with no follow status hid it.
     */
    private void updateFollowButton() {
        followButton.setVisibility(View.VISIBLE);
        followButton.setText(isFollowing ? getResources().getString(R.string.following) :
                getResources().getString(R.string.follow));
    }

    /**
     * Client for hashtag search results, which are matching hashtags shown in the followed list
     * view rather than the thumbnail grid. A null or empty result shows a localized "no hashtags
     * found" message.
     */
    private void createHashtagSearchRequest() {
        hashtagSearchRequest = new IxnoRixClient(TAG, 15 * 60) {
            @Override
            public void onError() {
                showEmptyState();
            }

            // Shared by onError and empty results. For "#cats", English gives the message, a space
            // and "#cats", while Hindi and Marathi put "#cats" first. Other languages keep the
            // generic content string.
            private void showEmptyState() {
                followedRecycler.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                noContentLayout.setVisibility(View.VISIBLE);
                String noContentMsg = getResources().getString(R.string.content);
                if (languageCode.equals("en")) {
                    noContentMsg = getResources().getString(R.string.no_hashtags_found_for) + " " + hashtag;
                } else if (languageCode.equals("hi")) {
                    noContentMsg = hashtag + " "+ getResources().getString(R.string.no_hashtags_found_for);
                } else if (languageCode.equals("mr")) {
                    noContentMsg = hashtag + " "+ getResources().getString(R.string.no_hashtags_found_for);
                }
                noContentText.setText(noContentMsg);
            }

            @Override
            public void onDataLoaded(Object data) {
                // Null data is treated like an empty result instead of reaching the cast below.
                if (data == null) {
                    showEmptyState();
                    return;
                }

                HashtagUserFollowingHolder hashtagUserFollowingHolder = (HashtagUserFollowingHolder) data;
                // Only a holder with at least one hashtag replaces the list; otherwise the empty
                // state is shown.
                if (hashtagUserFollowingHolder != null && hashtagUserFollowingHolder.getThC().size() > 0) {
                    List<HashtagUserFollowing> hashtags = hashtagUserFollowingHolder.getThC();
                    loadingBar.setVisibility(View.GONE);
                    showFollowedHashtags(hashtags);
                    followedRecycler.setVisibility(View.VISIBLE);
                    noContentLayout.setVisibility(View.GONE);
                } else {
                    showEmptyState();
                }
            }

            @Override
            protected void showLoading() {
                loadingBar.setIndeterminate(true);
                loadingBar.setVisibility(View.VISIBLE);
                // Refreshed at each request start so showEmptyState builds the message in the
                // current language.
                languageCode = WelderexHelper.getSelectedLanguage(appContext);
            }

            @Override
            protected void hideLoading() {
            }
        };
    }

    /**
     * Builds the thumbnail client sized by fetchCount. Its callbacks fill or append the grid
     * through showFeed, show the post count and follow status on the first page, and show a
     * localized no-content message when nothing has loaded.
     */
    private void requestContent() {
        new IxnoRixClient(TAG, fetchCount) {
            @Override
            public void onError() {

                // An error after pages have loaded keeps the existing grid and only stops the
                // loading bar.
                if (feedItems.size() <= 0) {
                    showFeed(loadMode, null);

                    // English shows the message then the quoted hashtag, while Hindi and Marathi
                    // quote the hashtag first, for example "\"#cats\" " followed by the message.
                    String noContentMsg = getResources().getString(R.string.no_content_found_matching) + "\"" + hashtag + "\"";
                    if (languageCode.equals("en")) {
                        noContentMsg = getResources().getString(R.string.no_content_found_matching) + "\"" + hashtag + "\"";
                    } else if (languageCode.equals("hi")) {
                        noContentMsg = "\"" + hashtag + "\" " + getResources().getString(R.string.no_content_found_matching);
                    } else if (languageCode.equals("mr")) {
                        noContentMsg = "\"" + hashtag + "\" " + getResources().getString(R.string.no_content_found_matching);
                    }

                    noContentText.setText(noContentMsg);
                    noContentLayout.setVisibility(View.VISIBLE);
                    feedRecycler.setVisibility(View.GONE);
                }

                loadingBar.setVisibility(View.GONE);
            }

            @Override
            public void onDataLoaded(Object data) {

                ThumbnailResponse response = (ThumbnailResponse) data;
                // A null response, a null container and an empty container all count as no
                // content.
                if (response == null|| response.getThumbnailContainer() == null || response.getThumbnailContainer().size()<=0) {
                    //if no content available
                    if (feedItems.size() <= 0) {
                        showFeed(loadMode, null);

                        String noContentMsg = getResources().getString(R.string.no_content_found_matching) + "\"" + hashtag + "\"";
                        if (languageCode.equals("en")) {
                            noContentMsg = getResources().getString(R.string.no_content_found_matching) + "\"" + hashtag + "\"";
                        } else if (languageCode.equals("hi")) {
                            noContentMsg = "\"" + hashtag + "\" " + getResources().getString(R.string.no_content_found_matching);
                        } else if (languageCode.equals("mr")) {
                            noContentMsg = "\"" + hashtag + "\" " + getResources().getString(R.string.no_content_found_matching);
                        }

                        noContentText.setText(noContentMsg);
                        noContentLayout.setVisibility(View.VISIBLE);
                        feedRecycler.setVisibility(View.GONE);
                    }

                    loadingBar.setVisibility(View.GONE);
                } else {
                    //if data is available
                    totalPostCount = response.getTotal();
                    // loadMode, provided by the client, decides in showFeed whether this page
                    // replaces or extends the grid.
                    showFeed(loadMode, response.getThumbnailContainer());
                    noContentLayout.setVisibility(View.GONE);
                    feedRecycler.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);

                    // Only the first page updates the headline count and follow state; later pages
                    // only add thumbnails.
                    if(loadMode == 0) {
                        showPostCount((int) totalPostCount);
                        // The web-safe key carries the follow status: "Following" or
                        // "Notfollowing" set the flag, and any other value keeps the previous
                        // flag. A null value hides the follow button while keeping its space.
                        String followingStatus = response.getWebSafeKey();
                        if (followingStatus != null) {
                            if(followingStatus.equals("Following"))
                                isFollowing = true;
                            else if(followingStatus.equals("Notfollowing"))
                                isFollowing = false;
                            updateFollowButton();
                        } else {
                            followButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }

            }

            @Override
            protected void showLoading() {
                loadingBar.setIndeterminate(true);
                loadingBar.setVisibility(View.VISIBLE);

                //reset the post count only if load mode is zero
                if (loadMode == 0) {
                    // A first-page load shows the headline with 0 until the server total arrives.
                    totalPostCount = 0;
                    showPostCount((int) totalPostCount);
                }
            }

            @Override
            protected void hideLoading() {
            }
        };
    }

    /**
     * Client for the user's followed hashtags, used when loadFeed gets no query. Errors and empty
     * results show the generic search prompt instead of a list.
     */
    private void createFollowedHashtagsRequest() {
        followedHashtagsRequest = new IxnoRixClient(TAG, 15 * 60) {
            @Override
            public void onError() {
                followedRecycler.setVisibility(View.GONE);
                feedRecycler.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                noContentLayout.setVisibility(View.VISIBLE);
                noContentText.setText(getResources().getString(R.string.search_content));
            }

            @Override
            public void onDataLoaded(Object data) {
                // Null data goes to the empty state rather than to the cast below.
                if (data == null) {
                    showEmptyState();
                    return;
                }

                HashtagUserFollowingHolder hashtagUserFollowingHolder = (HashtagUserFollowingHolder) data;
                if (hashtagUserFollowingHolder != null && hashtagUserFollowingHolder.getThC().size() > 0) {
                    List<HashtagUserFollowing> hashtags = hashtagUserFollowingHolder.getThC();
                    loadingBar.setVisibility(View.GONE);
                    showFollowedHashtags(hashtags);
                    followedRecycler.setVisibility(View.VISIBLE);
                } else {
                    showEmptyState();
                }
            }

            private void showEmptyState() {
                followedRecycler.setVisibility(View.GONE);
                feedRecycler.setVisibility(View.GONE);
                loadingBar.setVisibility(View.GONE);
                noContentLayout.setVisibility(View.VISIBLE);
                noContentText.setText(getResources().getString(R.string.search_content));
                // Also calls AppUtils.unfollowHashtag with AppUtils.userPrefix whenever the
                // followed list comes back empty.
                AppUtils.unfollowHashtag(AppUtils.userPrefix, appContext);
            }

            @Override
            protected void showLoading() {
                loadingBar.setIndeterminate(true);
                loadingBar.setVisibility(View.VISIBLE);
                noContentLayout.setVisibility(View.GONE);
                feedRecycler.setVisibility(View.GONE);
            }

            @Override
            protected void hideLoading() {
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing activity or resource falls back to 15. This runs before onCreateView, so
        // requestContent sees the final value.
        try {
            fetchCount = activity.getResources().getInteger(R.integer.search_hashtag_feed_fetch_counter);
        } catch (Exception e) {
            fetchCount = 15;
        }

        if(settings == null) {
            loadSettings();
        }
        // Creates the two lists on first use so showFeed, the adapters and performSearch never see
        // null here.
        clearFeed();

        clearFeedIds();
    }

    /**
     * Clears in place rather than reassigning, so FeedAdapter, which holds the same list, stays in
     * sync.
     */
    private void clearFeed() {
        if (feedItems == null) {
            feedItems = new ArrayList<ThumbnailItem>();
        }
        feedItems.clear();
    }

    /**
     * Recreates the list when showFeed nulled it after an empty load.
     */
    private void clearFeedIds() {
        if (feedIds == null) {
            feedIds = new ArrayList<Integer>();
        }
        feedIds.clear();
    }

    /**
     * Insets every item by the same amount on all four sides. Neighbouring cells are therefore two
     * spacings apart and edge cells one. For example, 4px gives an 8px gap between cells.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public GridSpacingDecoration(Context context, int spaceId) {
            this(context.getResources().getDimensionPixelSize(spaceId));
        }

        public GridSpacingDecoration(int space) {
            this.spacing = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }

    /**
     * Grid adapter over a list that is normally the fragment's feedItems. Clicking a cell opens
     * the detail screen with the whole list and feedIds so it can page through results.
     */
    private class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.FeedViewHolder> {
        private List<ThumbnailItem> items = null;

        public FeedAdapter(List<ThumbnailItem> items) {
            this.items = items;
        }

        @NonNull
        @Override
        public FeedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_content_search, parent, false);
            final FeedViewHolder holder = new FeedViewHolder(itemView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time so the click follows the holder's current
                    // item.
                    int pos = holder.getAdapterPosition();
                    ThumbnailItem item = items.get(pos);
                    openFeedDetail(holder,item);
                }
            });
            return holder;
        }

        /**
         * Packs the tapped item, its id, the full item list, feedIds and a flag into the intent.
         * The thumbnail's transition name is passed too, so the detail screen can match the shared
         * element.
         */
        private void openFeedDetail(FeedViewHolder holder, ThumbnailItem item) {
            String contentHeadline = holder.thumbnail.getTransitionName();
            Intent detailIntent = new Intent(activity, FeedReactionsActivity.class);
            detailIntent.putExtra("mainFeedThumbnailDTO", item);
            detailIntent.putExtra("eId", item.getEid());
            Bundle contentItems = new Bundle();
            // The list goes in as a Serializable bundle entry, which requires ThumbnailItem to be
            // serializable.
            contentItems.putSerializable("listMainFeeds", (Serializable) items);
            detailIntent.putExtra("bundleListMainFeeds", contentItems);
            detailIntent.putIntegerArrayListExtra("listMainFeedIds", feedIds);
            detailIntent.putExtra("NAV_FROM_MY_POST_ACTIVITY_DISABLE_DELETE", true);
            detailIntent.putExtra(activity.getResources().getString(R.string.transitionname), contentHeadline);

            item.getTInfo();
            // The detail preview image URL is built from the content version with size parameter
            // s=480, the same URL used for the grid thumbnail.
            detailIntent.putExtra("imagePath", "https://cdn.chirpline.example/" + item.getContentVersion() + ".png?s=480");

            AppUtils.detailOpened = true;
            // Scene transitions need API 21. Older devices start the activity without the
            // shared-element animation.
            if (Build.VERSION.SDK_INT >= 21) {
                // Lollipop and later.
                androidx.core.app.ActivityOptionsCompat options =
                        androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity, holder.thumbnail, ViewCompat.getTransitionName(holder.thumbnail));

                androidx.core.content.ContextCompat.startActivity(holder.thumbnail.getContext(),
                        detailIntent, options.toBundle());

            } else {
                // Pre-Lollipop.
                startActivity(detailIntent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull FeedViewHolder holder, int position) {
            ThumbnailItem item = items.get(holder.getAdapterPosition());

            // Appending the element id makes each cell's transition name unique, so the
            // shared-element animation finds the right thumbnail.
            holder.thumbnail.setTransitionName(getResources().getResourceName(R.string.mainContentView) + item.getEid());
            // MediaUtils reports the loaded image URI through a callback, and only then is a
            // Fresco controller built for that URI.
            new MediaUtils() {
                @Override
                public void onImageLoaded(boolean success, Uri uri, int id) {
                    DraweeController controller = buildController(uri);
                    holder.thumbnail.setHierarchy(buildHierarchy(holder.thumbnail.getResources()));
                    holder.thumbnail.setController(controller
                    );
                }
            }.loadImage("https://cdn.chirpline.example/" + item.getContentVersion() + ".png?s=480", holder.thumbnail.getContext());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void setItems(List<ThumbnailItem> items) {
            // Null or empty lists are ignored, so this never clears the grid; clearing happens
            // through the shared list.
            if (items != null && items.size() > 0) {
                this.items = items;
                notifyDataSetChanged();
            }
        }

        public List<ThumbnailItem> getItems() {
            return items;
        }

        /**
         * Only the thumbnail view is kept on the holder.
         */
        public class FeedViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView thumbnail;

            public FeedViewHolder(View itemView) {
                super(itemView);
                thumbnail = (SimpleDraweeView) itemView.findViewById(R.id.sdrawee_content_thumbnail);
                TextView hashText = (TextView) itemView.findViewById(R.id.tv_content_hashtag);
            }
        }
    }

    /**
     * Adapter for the followed or matched hashtags. Each row shows the tag and post count and has
     * share and follow-toggle buttons, and tapping the row searches that tag.
     */
    private class FollowedHashtagAdapter extends RecyclerView.Adapter<FollowedHashtagAdapter.FollowedHashtagViewHolder> {

        private List<HashtagUserFollowing> items = null;

        /**
         * Starts with an empty list so getItemCount works before any setItems call.
         */
        public FollowedHashtagAdapter() {
            if(items == null) {
                items = new ArrayList<>();
            }
        }

        @NonNull
        @Override
        public FollowedHashtagViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.followed_hashtags_list_item, parent, false);
            final FollowedHashtagViewHolder holder = new FollowedHashtagViewHolder(itemView);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull FollowedHashtagViewHolder holder, int position) {
            HashtagUserFollowing item = items.get(holder.getAdapterPosition());
            holder.titleText.setText(item.getHashtag());
            String textValue = item.getTotalContents() + " " + getResources().getString(R.string.posts);
            holder.postCountText.setText(textValue);

            // Listeners are set on every bind because holders are reused for different items.
            holder.moreButton.setOnClickListener(view -> {
                showShareDialog(getActivity(), item.getHashtag());
            });

            holder.followButton.setOnClickListener(view -> {
                followHashtagAt(holder, item);
            });

            // The label comes from the item's own follow flag, so a rebind after unfollowAt shows
            // the new state.
            holder.followButton.setText(item.getIsFollowing() ? getResources().getString(R.string.following) :
                    getResources().getString(R.string.follow));

            // A row tap runs only when hosted by SearchActivity, which receives the tag as a new
            // query.
            holder.itemView.setOnClickListener(view -> {
                if(getActivity() instanceof SearchActivity) {
                    ((SearchActivity)getActivity()).showQueryInContent(item.getHashtag());
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Like FeedAdapter, null or empty input is ignored; the caller must notify the change.
         */
        public void setItems(List<HashtagUserFollowing> items) {
            if (items != null && items.size() > 0) {
                this.items = items;
            }
        }

        /**
         * Clears the current list object in place, which is the list passed to the previous
         * setItems.
         */
        public void clearItems() {
            if(this.items != null) {
                this.items.clear();
            }
        }

        public class FollowedHashtagViewHolder extends RecyclerView.ViewHolder {
            public TextView titleText;
            public TextView postCountText;
            public TextView followButton;
            public ProgressBar followProgress;
            public TextView moreButton;
            /**
             * Starts true; each successful toggle response updates it and it decides the button
             * label.
             */
            public boolean following;

            public FollowedHashtagViewHolder(View itemView) {
                super(itemView);
                titleText = (TextView) itemView.findViewById(R.id.txt_headline);
                postCountText = (TextView) itemView.findViewById(R.id.txt_num_posts);
                followButton = (TextView) itemView.findViewById(R.id.btn_follow_hashtag);
                followProgress = (ProgressBar) itemView.findViewById(R.id.progress_follow_button);
                moreButton = (TextView) itemView.findViewById(R.id.button_more);
                following = true;
            }
        }

        /**
         * Per-row version of the follow toggle. It uses the row's holder for the button state and
         * the item's tag in the message check.
         */
        private void followHashtagAt(FollowedHashtagViewHolder holder, HashtagUserFollowing item) {
            IxnoRixClient followTaskHelper = new IxnoRixClient(TAG) {
                @Override
                public void onError() {
                    AppLog.verbose("DEBUG", "Could not follow hashtag!");
                    setFollowState(holder, true);
                }

                @Override
                public void onDataLoaded(Object data) {
                    ApiResponse response = (ApiResponse) data;
                    // Every outcome re-enables the row button, including failure and an
                    // unsuccessful response.
                    if (response == null || !response.getSuccess()) {
                        setFollowState(holder, true);
                        return;
                    }

                    setFollowState(holder, true);
                    AppUtils.hashtagFollowsChanged = true;

                    String message = response.getMsg();
                    if (TextUtils.isEmpty(message)) {
                        return;
                    }

                    // For tag "#cats", only "Hashtag #cats followed" or "Hashtag #cats unfollowed"
                    // changes state; other messages only refresh the label.
                    String hashtagFollowed = "Hashtag " + item.getHashtag() + " followed";
                    String hashtagUnfollowed = "Hashtag " + item.getHashtag() + " unfollowed";

                    if (message.equals(hashtagFollowed)) {
                        holder.following = true;
                        item.setFollowing(true);
                        AppUtils.showLongToast(getResources().getString(R.string.now_following) + " " +
                                item.getHashtag(), activity);
                    } else if (message.equals(hashtagUnfollowed)) {
                        holder.following = false;
                        AppUtils.showLongToast(getResources().getString(R.string.unfollowed) + " " +
                                item.getHashtag(), activity);
                        // The row stays in the list but is marked not followed and rebound.
                        unfollowAt(holder.getAdapterPosition());
                    }

                    boolean following = holder.following;
                    holder.followButton.setText(following ? getResources().getString(R.string.following) :
                            getResources().getString(R.string.follow));
                }

                @Override
                protected void showLoading() {
                    setFollowState(holder, false);
                }

                @Override
                protected void hideLoading() {

                }
            };

            followTaskHelper.toggleHashtagFollow(item.getHashtag());
        }

        private void setFollowState(FollowedHashtagViewHolder holder, boolean enabled) {
            if (enabled) {
                holder.followProgress.setVisibility(View.GONE);
                holder.followButton.setEnabled(true);
                holder.followButton.setAlpha(1.0f);
            } else {
                holder.followProgress.setVisibility(View.VISIBLE);
                holder.followButton.setEnabled(false);
                holder.followButton.setAlpha(0.3f);
            }
        }

        /**
         * Marks the row at a position as not followed and rebinds it. An empty or null list
         * returns first, so a position from an empty list is never read.
         */
        private void unfollowAt(int position) {
            if(items == null || items.isEmpty()) {
                return;
            }

            HashtagUserFollowing item = items.get(position);
            item.setFollowing(false);
            notifyItemChanged(position);

            if(items.isEmpty()) {
                AppUtils.unfollowHashtag(AppUtils.userPrefix, appContext);
            }
        }
    }

    /**
     * When returning, removes from the grid the first item whose element id equals
     * AppUtils.volumeLevel, unless that value is -1. It then resets the no-content text to the
     * search prompt.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (AppUtils.volumeLevel != -1 && feedAdapter != null) {
            List<ThumbnailItem> items = feedAdapter.getItems();
            if(items != null) {
                Iterator<ThumbnailItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    ThumbnailItem item = iterator.next();
                    // Items are compared by element id; only the first match is removed.
                    if (item.getEid().intValue() == AppUtils.volumeLevel.intValue()) {
                        iterator.remove();
                        feedItems.remove(item);
                        break;
                    }
                }
                // Refreshes the grid after the removal; setItems skips the notify when the list is
                // now empty.
                feedAdapter.setItems(items);
            }
        }
        resetNoContentText();
    }

    /**
     * Entry point for a new query. It hides and resets the headline, empties the shared lists and
     * redraws the grid at once, then loads page 0. A null or empty query leads to the followed
     * list.
     */
    public void performSearch(String query) {
        if (headlineContainer != null) {
            headlineContainer.setVisibility(View.GONE);
            TextView tagheadline = (TextView) headlineContainer.findViewById(R.id.txt_headline);

            if (tagheadline != null) {
                tagheadline.setText(activity.getResources().getString(R.string.hoot_hashtag_share_default));
            }
        }

        // Clearing before the request prevents old thumbnails from mixing with results from the
        // new query.
        clearFeed();
        clearFeedIds();
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }

        loadFeed(0, !TextUtils.isEmpty(query) ? query.trim() : query);
    }

    private void resetNoContentText() {
        if (noContentText != null) {
            noContentText.setText(getResources().getString(R.string.search_content));
        }
    }

    /**
     * Reads the stored JSON from preferences and parses it with Gson. A null or empty string
     * leaves settings null.
     */
    private void loadSettings() {

        String settingsData = WelderexHelper.getPrefString("Settings", "SettingDTO", activity);
        if (settingsData != null && !settingsData.equals("")) {
            settings = new Gson().fromJson(settingsData, SettingDTO.class);
        }
    }

    /**
     * Infinite scroll: scrolling down when the grid can no longer scroll further requests the next
     * page with mode 1.
     */
    private void addScrollListener() {

        feedRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) { // scrolling down
                    // canScrollVertically(1) is false only at the bottom edge. The request can
                    // repeat while the user keeps scrolling there.
                    if (!recyclerView.canScrollVertically(1)) {
                        loadFeed(1, hashtag);
                    }
                }
            }
        });
    }
}
