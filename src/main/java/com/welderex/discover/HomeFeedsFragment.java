/*
 * Shows the user's threads as a two-column staggered grid, fed first from the in-memory cache in
 * Application and then from pages fetched by an IxnoRixClient. A fetched batch goes to
 * CacheFeedsTask, which drops one fixed eid, writes the batch to the "Threads" table off the main
 * thread, then calls mergeFeeds and hands the batch to the cache. onFeedsLoaded shows a given list
 * directly and, while refreshPending is true, follows it with a network load. The fragment's
 * String feedIds and the adapter's own Integer id list both track the listed eids in order. A grid
 * of selectable hashtags lets the user follow several tags, after which the feed reloads; the post
 * button checks camera, microphone and storage permissions first, a card tap opens the reactions
 * screen with a shared-element transition, and a local broadcast removes a deleted thread.
 */
package com.welderex.discover;

import android.app.Activity;
import android.app.SharedElementCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.AnotherUserProfileViewActivity;
import com.welderex.CreatorActivity;
import com.welderex.FeedReactionsActivity;
import com.welderex.ProfileActivity;
import com.welderex.api.IxnoRixClient;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.SettingDTO;
import com.welderex.utils.Application;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.TimeAgoFormatter;
import com.welderex.utils.media.MediaUtils;
import com.welderex.ui.common.BottomBarColorResolver;
import com.welderex.videotrimmer.utils.DelayedTaskRunner;
import com.live.hootout.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Lifecycle order matters here: onAttach sets appContext, activity and listener; onCreateView
 * builds the views, feedIds, both adapters and the delete receiver and sets refreshPending;
 * onActivityCreated then creates feedLoader and shows the cache or starts a fresh load.
 */
public class HomeFeedsFragment extends BaseFragment {

    /**
     * Static, so shared by every instance. When a bind finds it false, that bind stops after
     * setting the placeholder and sets it back to true, so exactly one bind is cut short.
     */
    private static boolean allowTransitions = true;
    /**
     * Language code read by every card bind to pick the relative-time formatter; static, so
     * setLanguage or any instance's lifecycle changes it for all instances.
     */
    private static String userLanguage = null;
    /**
     * Filled lazily by getDatabase and then read directly by CacheFeedsTask, which is why that
     * task calls getDatabase before touching the field.
     */
    private static WelderexDatabaseHelper database = null;

    private View rootView = null;
    private Context appContext = null;
    private FeedsListener listener = null;
    private FeedsAdapter feedsAdapter = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private TextView noFeedMessageView = null;
    private TextView errorMessageView = null;
    private TextView discoverTextView = null;
    private TextView orTextView = null;
    private Button createPostButton = null;
    private Button gotoTopButton = null;
    private Button followButton = null;
    private RecyclerView feedsRecyclerView = null;
    private RecyclerView tagSelectorRecyclerView = null;
    private final String postActivityName = MyPostActivity.class.getName();
    private ProgressBar progressBar = null;
    private View swipeRefreshHelper = null;
    private List<String> tagTexts = null;
    private List<Integer> tagTextResIds = null;
    private HashtagAdapter tagAdapter = null;
    private GridLayoutManager gridLayoutManager = null;
    /**
     * Self-reference set in onCreateView and handed to CacheFeedsTask by feedLoader's
     * onDataLoaded; the task holds it only weakly.
     */
    private HomeFeedsFragment fragment = null;

    /**
     * Overwritten with the holder's adapter position on every FeedsAdapter bind.
     */
    private int adapterPosition;
    /**
     * When true, onFeedsLoaded follows the shown list with a network load of the same mode,
     * clearFeeds is allowed to wipe everything, and a fresh load clears Application.feedsUpdated.
     * It is set true by onCreateView, onPause, onResume after an update and both feedLoader
     * callbacks, and set false only just before a cached list is shown, which stops that display
     * from starting another load.
     */
    private boolean refreshPending = false;

    /**
     * Holds the client of the last tag sent by followHashtags; each tag gets its own client, so
     * this field is overwritten once per tag.
     */
    private IxnoRixClient hashtagFollowClient = null;
    // Loads the user's threads page by page; built by createFeedLoader.
    private IxnoRixClient feedLoader = null;
    // eids of the listed threads, in list order, as text.
    private List<String> feedIds;
    /**
     * Counts answered follow requests, failures and successes alike; reset at the start of each
     * followHashtags call.
     */
    private int followedCount = 0;
    /**
     * Parallel lists: a permission string and its display name sit at the same index.
     * hasPermissions appends the missing ones and either dialog button clears both lists.
     */
    private List<String> pendingPermissions = new ArrayList<>();
    private List<String> pendingPermissionNames = new ArrayList<>();
    /**
     * Kept so the dialog's own buttons can dismiss it.
     */
    private AlertDialog permissionDialog = null;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the dialog's request.
     */
    private int permissionRequestCode = 0x001C; // 28

    /**
     * Registered in onCreateView for DELETE_LOCAL_FEED_FILTER and unregistered in onDestroyView.
     * The hasExtra check matters because getInt returns 0 for a missing key, which would otherwise
     * be treated as an eid.
     */
    public BroadcastReceiver deleteFeedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("LOCAL_FEED_EID")) {
                Bundle d = intent.getExtras();
                Integer eId = d.getInt("LOCAL_FEED_EID");

                if (eId != null) {
                    removeFeedFromList(eId);
                }
            }
        }
    };

    /**
     * Must stay public and take no arguments so the framework can recreate the fragment;
     * newInstance passes data through the arguments bundle instead.
     */
    public HomeFeedsFragment() {
        // These receivers are created but never kept or registered.
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadFeeds(0);
            }
        };

        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.hasExtra("LOCAL_THUMBDTO")) {
                    Bundle b = intent.getExtras();

                    ThumbnailItem localThumbDTO = (ThumbnailItem) b.getSerializable("LOCAL_THUMBDTO");
                    addFeedToTop(localThumbDTO);
                }

            }
        };
    }


    /**
     * Runs after onCreateView, so progressBar and the adapter already exist. With a cached list,
     * refreshPending is cleared first so onFeedsLoaded only shows the cache and does not fetch;
     * with no cache, loadFeeds(0) fetches from the network.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must come before loadFeeds, which sends no request while feedLoader is null.
        createFeedLoader();
        List<ThumbnailItem> copy = Application.getCachedFeeds();

        if ((copy == null) || copy.isEmpty()) {
            loadFeeds(0);
        } else {
            // Removes the fixed eid from the cache list itself, not from a copy.
            removeHiddenFeed(copy);
            refreshPending = false;
            progressBar.setVisibility(View.GONE);

            onFeedsLoaded(0, new ArrayList<>(copy));
        }

    }

    /**
     * Acts only while refreshPending is true: empties feedIds, the stored "Threads" table, the
     * in-memory cache and the adapter, leaving an empty grid.
     */
    private void clearFeeds() {
        if (refreshPending) {

            if (feedIds != null) {
                feedIds.clear();
            }

            HomeFeedsFragment.getDatabase(activity).clearTable("Threads");
            Application.setCachedFeeds(null);

            if (feedsAdapter != null) {
                feedsAdapter.setFeeds(new ArrayList<>());
                feedsAdapter.notifyDataSetChanged();
            }

        }

    }

    /**
     * Folds a batch from CacheFeedsTask into the adapter's list. Items whose eid is not yet in
     * feedIds are appended to a copy of the adapter's list; on a fresh load (mode 0) every id
     * absent from the batch is then dropped. The result is sorted by eid, highest first, and
     * passed to updateAdapter. Example: shown 9,7 and a fresh batch 8,7: 8 is appended giving
     * 9,7,8, then 9 is dropped as absent, and sorting gives 8,7.
     */
    private synchronized void mergeFeeds(int loadMode, List<ThumbnailItem> feeds) {

        // Other modes, a null or empty batch, or a null feedIds skip the merge and go straight to
        // the redraw check below.
        if (((loadMode == 0) || (loadMode == 1)) && (feeds != null) && (feeds.size() > 0)) {

            if (feedIds != null) {

                // A copy is needed because updateAdapter clears the adapter's own list before
                // setting the new one.
                List<ThumbnailItem> threads = new ArrayList<ThumbnailItem>();

                if (feedsAdapter != null) {
                    List<ThumbnailItem> adapterThreads = feedsAdapter.getFeeds();

                    if (adapterThreads != null) {
                        threads = new ArrayList<>(adapterThreads);
                    }

                }

                // Walks the batch from its end; the final order comes from the sort below, and
                // duplicates inside one batch are added once because feedIds is updated as the
                // loop goes.
                for (int i = feeds.size() - 1; i >= 0; i--) {
                    ThumbnailItem thread = feeds.get(i);

                    if ((feedIds != null) && (!feedIds.contains("" + thread.getEid()))) {
                        feedIds.add(feedIds.size(), "" + thread.getEid());

                        threads.add(threads.size(), thread);
                    }

                }

                if (loadMode == 0) {
                    List<String> toBeRemoved = new ArrayList<>();

                    for (int i = 0; i < feedIds.size(); i++) {
                        String feedId = feedIds.get(i);
                        boolean isFound = false;

                        // look for the id among the loaded feeds
                        for (int j = 0; j < feeds.size(); j++) {

                            // feedIds holds text, so each id is parsed back to an int to compare
                            // with the batch's eids.
                            if (feeds.get(j).getEid().intValue() == Integer.parseInt(feedId)) {
                                isFound = true;
                            }

                        }

                        if (!isFound) {
                            toBeRemoved.add(feedId);
                        }

                    }

                    // Removes each id from feedIds and the first item with that eid from the copy;
                    // the break stops after one removal so the index loop does not run past the
                    // shifted list.
                    for (int i = 0; i < toBeRemoved.size(); i++) {
                        String feedId = toBeRemoved.get(i);
                        feedIds.remove(feedId);

                        for (int j = 0; j < threads.size(); j++) {

                            if (feedId.equals("" + threads.get(j).getEid())) {
                                threads.remove(j);
                                break;
                            }

                        }
                    }
                }

                // Sorts by eid descending: the comparator returns a2 minus a1, so for a1 = 8 and
                // a2 = 9 it returns 1 and 9 goes first.
                Collections.sort(threads, new Comparator<ThumbnailItem>() {
                    @Override
                    public int compare(ThumbnailItem a1, ThumbnailItem a2) {

                        return a2.getEid().intValue() - a1.getEid().intValue();
                    }
                });

                updateAdapter(threads);
            }

        }

        // When nothing is listed yet but the batch had items, a grid redraw is scheduled 10 ms
        // later under the key INVALIDATECACHE. Any pending task with that key is cancelled first,
        // so repeated calls leave one task, and the task re-checks the state and skips the redraw
        // once ids are present.
        if (((feedIds == null) || (feedIds.isEmpty())) && (feeds != null) && (!feeds.isEmpty())) {
            DelayedTaskRunner.cancelTask("INVALIDATECACHE");
            DelayedTaskRunner.postDelayed("INVALIDATECACHE", new Runnable() {
                @Override
                public void run() {

                    if ((feedIds != null) && (!feedIds.isEmpty())) {
                        return;
                    }

                    if ((feeds == null) || (feeds.isEmpty()) || (feedsRecyclerView == null)) {
                        return;
                    }

                    feedsRecyclerView.invalidate();
                }

            }, 10l);

        }

    }

    /**
     * Opens another user's profile, passing page id, eid, player info as the image and the alt
     * name under the keys that screen reads.
     */
    private void openProfile(ThumbnailItem thread) {
        Intent it = new Intent(activity, AnotherUserProfileViewActivity.class);
        it.putExtra("pId", thread.getPageId());
        it.putExtra("eId", thread.getEid());
        it.putExtra("uImg", thread.getPlayerInfo());
        it.putExtra("uName", thread.getAltName());
        activity.startActivity(it);
    }

    /**
     * Builds a fresh hierarchy per call: a circle crop with a 2 px border in welderex_red, the
     * loaded image centre-cropped and a stretched placeholder until it arrives. Each avatar bind
     * calls it, so each bind replaces the view's hierarchy.
     */
    private com.facebook.drawee.generic.GenericDraweeHierarchy buildPlaceholderHierarchy(Context context) {
        com.facebook.drawee.generic.RoundingParams roundingParams = new com.facebook.drawee.generic.RoundingParams();
        roundingParams.setRoundAsCircle(true);
        roundingParams.setBorderWidth(2.0F);
        roundingParams.setBorderColor(context.getResources().getColor(R.color.welderex_red));

        Drawable placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.bgblank3);

        com.facebook.drawee.generic.GenericDraweeHierarchyBuilder builder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources());
        builder.setRoundingParams(roundingParams);
        builder.setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(placeholderDrawable, com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_XY);
        return builder.build();
    }

    /**
     * Uses the system display density and truncates toward zero: 5 dp at density 2.75 is 13.75,
     * giving 13 px.
     */
    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        float px = dp * density;
        return (int) px;
    }

    /**
     * Sends one follow toggle per tag, each through its own client, and counts answers in
     * followedCount against the tag count captured in size. The answer that brings the count to
     * size reloads the feed; only when that last answer is a success is the tag selection also
     * cleared. Example: three tags whose third answer fails still reload the feed but keep the
     * selection. A null list does nothing.
     */
    private void followHashtags(List<String> tags) {

        if (tags != null) {
            followedCount = 0;
            final int size = tags.size();

            for (String tag : tags) {

                hashtagFollowClient = new IxnoRixClient(postActivityName) {

                    @Override
                    public void onError() {
                        // Failures still count toward size, so one failed tag does not stop the
                        // reload once the rest have answered.
                        AppUtils.showLongToast(getResources().getString(R.string.failed_to_follow_hashtag), appContext);
                        followedCount++;

                        if (followedCount == size) {
                            reloadFeeds();
                        }

                    }

                    @Override
                    protected void showLoading() {
                    }

                    @Override
                    protected void hideLoading() {
                    }

                    @Override
                    public void onDataLoaded(Object data) {
                        followedCount++;

                        if (followedCount == size) {
                            reloadFeeds();
                            tagAdapter.clearSelection();
                        }

                    }

                };

                hashtagFollowClient.toggleHashtagFollow(tag);

            }

        }

    }

    private void setErrorMessage(boolean show, String msg) {
        errorMessageView.setText(msg);
        errorMessageView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Fetches the helper from Application on first call and keeps it in the static field for every
     * later call and every instance.
     */
    public static WelderexDatabaseHelper getDatabase(Context context) {

        if (database == null) {
            database = Application.getDatabaseHelper();
        }

        return database;

    }

    /**
     * Puts the argument under "msg" in the arguments bundle, which the framework keeps when it
     * recreates the fragment through the empty constructor.
     */
    public static HomeFeedsFragment newInstance(String param1) {
        HomeFeedsFragment fragment = new HomeFeedsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("msg", param1);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Offline, it shows the cached list with a toast or, with no cache, an error asking to pull to
     * refresh; either way it stops the pull indicator and returns without a request. Online, it
     * hides the error, shows the grid, stops the pull indicator at once (the progress bar comes
     * from showLoading) and asks feedLoader for the mode given: 0 for a fresh load, 1 for the next
     * page.
     */
    private void loadFeeds(int loadMode) {

        if (!AppUtils.isNetworkAvailable(appContext)) {
            List<ThumbnailItem> feeds = Application.getCachedFeeds();

            if ((feeds == null) || feeds.isEmpty()) {
                setErrorMessage(true, getResources().getString(R.string.internet_is_off_please_connect_to_internet_pull_to_refresh));
                setNoFeedVisible(false);
                showFeedsList(false);

            } else {
                setErrorMessage(false, "");
                setNoFeedVisible(false);
                showFeedsList(true);

                AppUtils.showLongToast(getResources().getString(R.string.please_connect_to_internet), appContext);
            }

            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            return;
        }

        setErrorMessage(false, "");
        showFeedsList(true);

        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        if (feedLoader != null) {

            // A fresh load during a refresh clears Application.feedsUpdated, the flag onResume
            // checks before replaying the cached list.
            if ((loadMode == 0) && (refreshPending)) {
                Application.feedsUpdated = false;
            }

            feedLoader.loadUserThreads(loadMode);
        }

    }

    /**
     * Opens the user's own profile, bringing an existing instance to the front, marks where it
     * came from and slides in from the left.
     */
    private void openMyProfile() {
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Order matters: the lists must be new before loadTagTexts appends to them, or every call
     * would add the tags again.
     */
    private void initData() {
        initTagLists();
        loadLanguage();
        loadTagTexts();
    }

    private void initTagLists() {
        tagTexts = new ArrayList<>();
        tagTextResIds = new ArrayList<>();
    }

    /**
     * Builds the paging client. Its callbacks read the client's own loadMode to tell a fresh load
     * (0) from a next page. A non-empty batch goes to CacheFeedsTask, which stores it and then
     * calls mergeFeeds; an empty or null reply on a fresh load clears everything and shows the
     * no-feed panel, while on a next page it only shows a no-more-data toast.
     */
    private void createFeedLoader() {

        feedLoader = new IxnoRixClient(postActivityName, 100) {

            @Override
            public void onError() {

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // This must be set before clearFeeds, which does nothing unless refreshPending is
                // true. On a failed fresh load clearFeeds wipes the ids, the "Threads" table, the
                // cache and the adapter; a failed next page keeps them and only shows a toast.
                refreshPending = true;

                if (loadMode == 0) {
                    clearFeeds();
                    setNoFeedVisible(false);
                    List<ThumbnailItem> feeds = Application.getCachedFeeds();

                    if ((feeds == null) || (feeds.isEmpty())) {
                        setErrorMessage(true, getResources().getString(R.string.sorry_could_not_retreive_data));
                        showFeedsList(false);
                    } else {
                        showFeedsList(true);
                    }

                } else {
                    AppUtils.showLongToast(getResources().getString(R.string.sorry_could_not_retreive_data), appContext);

                }

            }

            @Override
            protected void showLoading() {

                // The progress bar ends up visible on every load, and the no-feed panel is hidden
                // while loading.
                if (Application.getCachedFeeds() == null || Application.getCachedFeeds().size() <= 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                }

                setNoFeedVisible(false);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            public void onDataLoaded(Object data) {
                // Set before the empty-reply branch below so that clearFeeds there is allowed to
                // wipe the list.
                progressBar.setVisibility(View.GONE);
                refreshPending = true;

                ThumbnailResponse response = (ThumbnailResponse) data;

                if (response != null) {
                    List<ThumbnailItem> feeds = response.getThumbnailContainer();

                    if ((feeds != null) && (feeds.size() > 0)) {
                        feeds = response.getThumbnailContainer();

                        setNoFeedVisible(false);

                        // Storing runs on the thread pool so the database write stays off the main
                        // thread; the merge happens later in the task's onPostExecute on the main
                        // thread.
                        new CacheFeedsTask(fragment, loadMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feeds);
                        return;
                    }

                }

                if (loadMode == 0) {
                    clearFeeds();
                    setNoFeedVisible(true);
                    showFeedsList(false);
                } else {
                    showFeedsList(true);
                    setNoFeedVisible(false);
                    AppUtils.showLongToast(getResources().getString(R.string.no_more_data), appContext);
                }

            }

        };

    }

    /**
     * Removes, in place, the first item whose eid equals the fixed value in the check; at most one
     * item goes, and a list without it is left unchanged. onActivityCreated, refreshFeeds and
     * CacheFeedsTask call it before a list is shown or stored.
     */
    private void removeHiddenFeed(List<ThumbnailItem> feeds) {
        int id = -1;

        for (int i = 0; i < feeds.size(); i++) {

            if (feeds.get(i).getEid().intValue() == 5674) {
                id = i;
                break;
            }

        }

        if (id != -1) {
            feeds.remove(id);
        }

    }

    /**
     * Only toggles the no-feed panel while no ids are listed, so asking to show it over a
     * non-empty grid has no effect.
     */
    private void setNoFeedVisible(boolean visible) {

        if ((feedIds == null) || (feedIds.size() <= 0)) {
            RelativeLayout container = rootView.findViewById(R.id.noFeedUI);

            if (container != null) {
                container.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

        }

    }

    /**
     * Opens the creator directly when all four permissions are held; otherwise the dialog asks,
     * and onRequestPermissionsResult opens the creator after a full grant.
     */
    private void checkPermissionsAndCreate() {

        if (!hasPermissions()) {
            showPermissionDialog();
        } else {
            openCreator();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {

            // Opens the creator when every requested permission was granted.
            boolean allGranted = grantResults.length > 0;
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
     * Runs only while feedsAdapter is null, so the grid's layout manager, spacing and adapter are
     * set up once per fragment instance. Stable ids are turned on, so getItemId's eid decides
     * which view belongs to which item.
     */
    private void setupFeedsRecycler() {

        if (feedsAdapter == null) {
            feedsRecyclerView = rootView.findViewById(R.id.homepageUserFeedsRecyclerView);

            feedsAdapter = new FeedsAdapter(activity, new ArrayList<ThumbnailItem>());
            feedsAdapter.setHasStableIds(true);

            // Two vertical columns; each card takes the height its own layout gives it.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            feedsRecyclerView.setLayoutManager(staggeredGridLayoutManager);
            feedsRecyclerView.addItemDecoration(new SpacingItemDecoration(24));
            feedsRecyclerView.setAdapter(feedsAdapter);
        }

    }

    /**
     * Joins the missing names with " , ", so Camera and Microphone give "Camera , Microphone", and
     * shows a dialog that cannot be cancelled, so only a button clears the pending lists. Exit
     * drops the request; Grant copies the permissions into an array before clearing the lists and
     * then requests them.
     */
    private void showPermissionDialog() {
        String permissionNames = "";

        for (int i = 0; i < pendingPermissionNames.size(); i++) {

            if ("".equals(permissionNames)) {
                permissionNames = pendingPermissionNames.get(i);
            } else {
                permissionNames = permissionNames + " , " + pendingPermissionNames.get(i);
            }

        }

        View view;
        view = activity.getCurrentFocus();

        if (view != null) {
            WelderexHelper.hideKeyboard(view);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.MyThemeDialog);
        dialogBuilder.setMessage(getResources().getString(R.string.welderex_requires) + " " + permissionNames + " " + getResources().getString(R.string.permissions_to_work_properly));
        dialogBuilder.setCancelable(false);

        dialogBuilder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }

                pendingPermissions.clear();
                pendingPermissionNames.clear();
            }

        });

        dialogBuilder.setPositiveButton(getResources().getString(R.string.grant_permissions), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }

                String[] permissions = pendingPermissions.toArray(new String[pendingPermissions.size()]);
                pendingPermissions.clear();
                pendingPermissionNames.clear();

                // From Android 6 the fragment's own requestPermissions is used, so the answer
                // reaches this fragment's onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions, permissionRequestCode);
                } else {
                    Activity activity = HomeFeedsFragment.this.activity;
                    ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                }

            }

        });

        permissionDialog = dialogBuilder.create();

        permissionDialog.show();
    }

    /**
     * Opens the creator in non-reply mode, bringing an existing instance to the front, with no
     * transition animation.
     */
    private void openCreator() {
        Intent intent = new Intent(activity, CreatorActivity.class);
        intent.putExtra("IS_REPLYMODE", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("BACKFROM_ACTIVITY", "MYFEEDS_ACTIVITY");

        startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Below Android 6 permissions are granted at install, so it returns true. Otherwise each of
     * camera, microphone, read and write storage that is not granted is appended to the pending
     * lists with its display name; the dialog clearing the lists keeps them from growing across
     * calls.
     */
    private boolean hasPermissions() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int cameraPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.CAMERA");
        int recordAudioPermission = ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.RECORD_AUDIO");
        int storageRead = ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.READ_EXTERNAL_STORAGE");
        int storageWrite = ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE");

        boolean isAuthorized = true;

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add("android.permission.CAMERA");
            pendingPermissionNames.add("Camera");
            isAuthorized = false;
        }

        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add("android.permission.RECORD_AUDIO");
            pendingPermissionNames.add("Microphone");
            isAuthorized = false;
        }

        if (storageRead != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            pendingPermissionNames.add("Read Storage");
            isAuthorized = false;
        }

        if (storageWrite != PackageManager.PERMISSION_GRANTED) {
            pendingPermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            pendingPermissionNames.add("Write Storage");
            isAuthorized = false;
        }

        return isAuthorized;
    }

    /**
     * Reapplies every fixed text from resources so it matches the current language; onResume calls
     * it last.
     */
    private void setTexts() {
        userLanguage = WelderexHelper.getSelectedLanguage(appContext);

        noFeedMessageView.setText(R.string.no_feeds_message);
        createPostButton.setText(R.string.post_now);
        orTextView.setText(R.string.or);
        discoverTextView.setText(R.string.click_to_discover);
        followButton.setText(R.string.follow);
    }

    /**
     * Appends every id from AppUtils.hashtagStringIds and resolves each to text through the
     * application context, so tagTexts at index i is the text of tagTextResIds at index i.
     */
    private void loadTagTexts() {

        tagTextResIds.addAll(AppUtils.hashtagStringIds);

        for (Integer stringId : tagTextResIds) {
            tagTexts.add(activity.getApplicationContext().getResources().getString(stringId.intValue()));
        }

    }

    private void loadLanguage() {
        userLanguage = WelderexHelper.getSelectedLanguage(activity.getApplicationContext());
    }

    /**
     * Shows a given list and may chain a fetch. Offline it only sets error and grid visibility
     * from the cache. Online, a non-empty list replaces the adapter's content on mode 0 or is
     * appended on other modes, and feedIds is rebuilt from the result in order. If refreshPending
     * is true it then calls loadFeeds with the same mode; otherwise the adapter is set straight to
     * the given list.
     */
    public void onFeedsLoaded(int loadMode, List<ThumbnailItem> feeds) {
        progressBar.setVisibility(View.GONE);

        boolean online = AppUtils.isNetworkAvailable(appContext);

        if (!online) {
            List<ThumbnailItem> copy = Application.getCachedFeeds();

            if ((copy == null) || (copy.isEmpty())) {
                setErrorMessage(true, getResources().getString(R.string.internet_is_off_please_connect_to_internet_pull_to_refresh));
                setNoFeedVisible(false);
                showFeedsList(false);
            } else {
                setErrorMessage(false, "");
                setNoFeedVisible(false);
                showFeedsList(true);

            }

            return;
        }

        setErrorMessage(false, "");
        setNoFeedVisible(false);
        showFeedsList(true);

        List<ThumbnailItem> copy;
        boolean clearCache = true;

        if ((feeds != null) && (feeds.size() > 0)) {
            // The redraw below is scheduled only when nothing was listed before this call; an
            // empty or null list never schedules it.
            clearCache = ((feedIds == null) || feedIds.isEmpty());
            setNoFeedVisible(false);

            if (loadMode == 0) {
                copy = new ArrayList<>();
                copy.addAll(0, feeds);

                feedIds.clear();
            } else {
                copy = feedsAdapter.getFeeds();
                copy.addAll(feeds);
            }

            updateAdapter(copy);

            feedIds.clear();

            for (int i = 0; i < copy.size(); i++) {
                ThumbnailItem dto = copy.get(i);
                feedIds.add("" + dto.getEid());
            }

        } else {
            setNoFeedVisible(true);
            clearCache = false;
        }

        if (clearCache) {
            DelayedTaskRunner.cancelTask("INVALIDATECACHE");
            DelayedTaskRunner.postDelayed("INVALIDATECACHE", new Runnable() {
                @Override
                public void run() {
                    feedsRecyclerView.invalidate();
                }

            }, 10l);

        }

        // This is where a cached display turns into a network refresh: onCreateView, onPause and
        // onResume set refreshPending, while onActivityCreated and refreshFeeds clear it to show
        // the cache alone.
        if (refreshPending) {
            loadFeeds(loadMode);
        } else {
            feedsAdapter.clear();
            feedsAdapter.setFeeds(feeds);
        }

    }

    /**
     * Prepends both the id and the item. A new list is built because the adapter's setFeeds clears
     * its own list before copying from the argument.
     */
    public void addFeedToTop(ThumbnailItem localThumbDTO) {

        if (feedIds != null) {
            feedIds.add(0, localThumbDTO.getEid().toString());
        }

        if (feedsAdapter != null) {
            List<ThumbnailItem> list;

            if (feedsAdapter.getFeeds() != null) {
                list = new ArrayList<>(feedsAdapter.getFeeds());
            } else {
                list = new ArrayList<>();
            }

            list.add(0, localThumbDTO);
            feedsAdapter.setFeeds(list);
            feedsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Works on a copy, since adapter.clear() below empties the adapter's own list before setFeeds
     * reads the argument. Only the first item with the eid is removed, and the break ends the
     * for-each right after the removal, before the modified list is iterated again. An unknown eid
     * leaves the list unchanged but still resets the adapter.
     */
    public void removeFeedFromList(Integer eId) {
        List<ThumbnailItem> list;

        if ((feedsAdapter != null) && (feedsAdapter.getFeeds() != null)) {
            list = new ArrayList<>(feedsAdapter.getFeeds());
        } else {
            list = new ArrayList<>();
        }

        for (ThumbnailItem dto : list) {

            if (dto.getEid().intValue() == eId.intValue()) {
                list.remove(dto);

                if ((feedIds != null) && (feedIds.contains(dto.getEid().toString()))) {
                    feedIds.remove(dto.getEid().toString());
                }

                break;
            }

        }

        if (feedsAdapter != null) {
            feedsAdapter.clear();
            feedsAdapter.setFeeds(list);
            feedsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * clear() empties the adapter's own list first, so the argument must be a different list
     * object for its items to reach setFeeds.
     */
    private void updateAdapter(List<ThumbnailItem> copy) {

        if (feedsAdapter != null) {
            feedsAdapter.clear();
            feedsAdapter.setFeeds(copy);
            feedsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Builds a custom toast: a text view on a rounded rectangle (radius 20, 2 px white border)
     * filled with the colour the resolver returns for welderex_red, shown long at the top and 120
     * px down. Does nothing without an activity.
     */
    private void showToast(String text) {

        if (activity != null) {
            BottomBarColorResolver bottomBarColorResolver = new BottomBarColorResolver();
            TextView toastView = new TextView(activity);
            int color = bottomBarColorResolver.getColor(activity, R.color.welderex_red);
            ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40);
            toastView.setLayoutParams(viewParams);
            toastView.setText(text);
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(color);
            gradientDrawable.setStroke(2, Color.WHITE);
            gradientDrawable.setCornerRadius(20);
            toastView.setBackground(gradientDrawable);
            toastView.setPadding(20, 20, 20, 20);
            toastView.setTextColor(Color.WHITE);
            Toast toast = new Toast(activity);
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, 120);
            toast.show();
        }

    }

    /**
     * Shows the cache again without a network load. It re-reads the activity if missing, tells the
     * listener, and works on a copy of the cache: if that copy is not empty and showToast is set,
     * a sent toast appears, worded for a reaction when isReaction is set. After the fixed eid is
     * dropped, a non-empty copy is shown with refreshPending cleared, so onFeedsLoaded does not
     * fetch.
     */
    public void refreshFeeds(final boolean removeHiddenFeed, boolean showToast, boolean isReaction) {

        if (activity == null) {
            activity = (MyPostActivity) super.getActivity();
        }

        if (listener != null) {
            listener.onRefreshRequested();
        }

        if (Application.getCachedFeeds() != null) {
            List<ThumbnailItem> tList = new ArrayList<ThumbnailItem>(Application.getCachedFeeds());

            if (!tList.isEmpty() && showToast) {
                String toastMessage = Application.getAppContext().getResources().getString(R.string.your_hoot_sent_successfully);

                if (isReaction) {
                    toastMessage = Application.getAppContext().getResources().getString(R.string.your_reaction_sent_successfully);
                }

                showToast(toastMessage);
            }

            removeHiddenFeed(tList);

            if (!tList.isEmpty()) {
                progressBar.setVisibility(View.GONE);
                refreshPending = false;

                onFeedsLoaded(0, tList);
            }

        }

    }

    public void reloadFeeds() {
        loadFeeds(0);
    }

    /**
     * Switches between the grid and the helper view shown when there is nothing to list, one
     * visible at a time.
     */
    private void showFeedsList(boolean enabled) {

        if (enabled) {
            feedsRecyclerView.setVisibility(View.VISIBLE);
            swipeRefreshHelper.setVisibility(View.GONE);
        } else {
            feedsRecyclerView.setVisibility(View.GONE);
            swipeRefreshHelper.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The host must implement FeedsListener or the cast throws ClassCastException, and the
     * inherited activity field is cast to MyPostActivity. appContext and userLanguage are set
     * here, before any view work uses them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        listener = (HomeFeedsFragment.FeedsListener) context;

        appContext = context;

        if (getActivity() != null) {
            activity = (MyPostActivity) getActivity();
        }

        userLanguage = WelderexHelper.getSelectedLanguage(appContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the views and both adapters. feedIds is created once per instance and emptied for
     * each new view so it matches the empty grid. Ends by setting refreshPending, which
     * onActivityCreated clears again when it shows the cache instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_homepage_feeds, container, false);
        fragment = this;

        swipeRefreshHelper = rootView.findViewById(R.id.swipe_refresh_helper);

        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_friends_feeds);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeeds(0);
            }
        });
        swipeRefreshLayout.setEnabled(true);

        if (feedIds == null) {
            feedIds = new ArrayList<String>();
        }

        feedIds.clear();

        progressBar = rootView.findViewById(R.id.pbar_loading_progressbar);
        setupFeedsRecycler();

        errorMessageView = rootView.findViewById(R.id.text_error_or_internet_msg);
        RelativeLayout noFeedUI = rootView.findViewById(R.id.noFeedUI);

        noFeedMessageView = rootView.findViewById(R.id.tv_no_feed_message);
        orTextView = rootView.findViewById(R.id.text_or);
        createPostButton = rootView.findViewById(R.id.btn_goto_creator);

        // Must run before HashtagAdapter is built, since the adapter keeps these list objects.
        initData();

        tagSelectorRecyclerView = rootView.findViewById(R.id.tag_selector_recyclerview);
        gridLayoutManager = new GridLayoutManager(appContext, 2);
        gridLayoutManager.setInitialPrefetchItemCount(3);

        // Position 4 spans both columns of the tag grid: rows are 0-1, 2-3, 4 alone, then 5-6 and
        // so on.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                if (position == 4) {
                    return 2;
                }

                return 1;
            }

        });
        tagAdapter = new HashtagAdapter(activity, tagTexts, tagTextResIds);
        tagSelectorRecyclerView.setLayoutManager(gridLayoutManager);
        tagSelectorRecyclerView.setAdapter(tagAdapter);

        followButton = rootView.findViewById(R.id.btn_follow_feeds);
        // Needs at least one selected tag; the selected tags come back as text resolved from their
        // resource ids.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> selectedTags = tagAdapter.getSelectedTags();

                if (selectedTags.size() == 0) {
                    AppUtils.showLongToast(getResources().getString(R.string.select_at_least_one_tag), appContext);
                } else {
                    followHashtags(selectedTags);
                }

            }

        });
        TextView tagTextView = rootView.findViewById(R.id.text_feed_follow_message);
        gotoTopButton = rootView.findViewById(R.id.btn_goto_top);
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Scrolls the grid to the top, hides the button and expands the activity's app
                // bar.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        feedsRecyclerView.scrollToPosition(0);
                        view.setVisibility(View.GONE);
                        activity.expandAppBar();
                    }

                });
            }

        });
        gotoTopButton.setVisibility(View.GONE);
        discoverTextView = rootView.findViewById(R.id.btn_open_discover_tab);

        // Asks the host activity to select page 1.
        discoverTextView.setOnClickListener(view -> activity.selectPage(1));

        // Shows the top button while scrolling up away from the top and hides it when scrolling
        // down or on coming to rest at the top. Scrolling down at the bottom edge, where the grid
        // cannot scroll further, asks for the next page with mode 1.
        feedsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if ((newState == RecyclerView.SCROLL_STATE_IDLE) && (!recyclerView.canScrollVertically(-1))) {
                    gotoTopButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    gotoTopButton.setVisibility(View.GONE);
                    if (!recyclerView.canScrollVertically(1)) {
                        // Next page
                        loadFeeds(1);
                    }
                } else if ((dy <= 0) && recyclerView.canScrollVertically(-1)) {
                    gotoTopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        createPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermissionsAndCreate();
            }
        });

        // Pairs with the call in onDestroyView that passes the same receiver.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).registerReceiver(deleteFeedReceiver, new IntentFilter("DELETE_LOCAL_FEED_FILTER"));

        refreshPending = true;
        return rootView;
    }

    /**
     * If Application.feedsUpdated is set, the cache is replayed with refreshPending set, so
     * onFeedsLoaded follows with a fresh load. The adapter is then set to the cache (setFeeds
     * ignores null), the tag lists are rebuilt, which resets every selection, and all texts are
     * reapplied for the current language.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (Application.feedsUpdated) {
            refreshPending = true;
            onFeedsLoaded(0, Application.getCachedFeeds());
        }

        if (feedsAdapter != null) {
            List<ThumbnailItem> feeds = Application.getCachedFeeds();

            feedsAdapter.setFeeds(feeds);
            feedsAdapter.notifyDataSetChanged();
        }

        if (tagAdapter != null) {
            initData();

            tagAdapter.updateTags(tagTexts, tagTextResIds);
            tagAdapter.notifyDataSetChanged();
        }

        setTexts();
    }

    /**
     * Saves the shown list into the shared cache before pausing. A longer adapter list replaces
     * the cache; otherwise the cached entries matching its first feeds.size() entries are removed
     * and the adapter list is inserted at the front, keeping later cached items. refreshPending is
     * then set so the next display fetches.
     */
    @Override
    public void onPause() {

        if ((feedsAdapter != null) && (Application.getCachedFeeds() != null) && (feedsAdapter.getFeeds() != null)) {
            List<ThumbnailItem> feeds = feedsAdapter.getFeeds();

            if (feeds.size() > Application.getCachedFeeds().size()) {
                Application.setCachedFeeds(feeds);
            } else {
                List<ThumbnailItem> subList = Application.getCachedFeeds().subList(0, feeds.size());

                Application.getCachedFeeds().removeAll(subList);

                Application.getCachedFeeds().addAll(0, feeds);
            }

        }

        super.onPause();

        refreshPending = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).unregisterReceiver(deleteFeedReceiver);
    }

    /**
     * Re-reads the language and rebinds every card so the time labels switch formatter.
     */
    public void refreshLanguage() {

        if (appContext != null) {
            userLanguage = WelderexHelper.getSelectedLanguage(appContext);
        }

        if (feedsAdapter != null) {
            feedsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Sets the shared language code for every instance; it takes effect on the next card bind.
     */
    public static void setLanguage(String language) {
        userLanguage = language;
    }

    /**
     * Implemented by the host activity; onAttach casts the context to it, and refreshFeeds calls
     * it before anything else.
     */
    public interface FeedsListener {
        void onRefreshRequested();
    }

    /**
     * Tag grid adapter holding the texts, their string resource ids and one selection flag per
     * tag, all by index; the three lists must stay the same length, which resetSelection restores
     * whenever the tags change.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagAdapter.HashtagHolder> {
        private Context context = null;
        private List<String> tags = null;
        private List<Integer> tagResIds = null;
        private List<Boolean> selected = null;

        public HashtagAdapter(Context context, List<String> texts, List<Integer> textResIds) {
            this.context = context;
            this.tags = texts;
            this.tagResIds = textResIds;

            selected = new ArrayList<>();
            resetSelection(tags);
        }

        private void resetSelection(List<String> tags) {
            selected.clear();

            for (String tag : tags) {
                selected.add(false);
            }

        }

        /**
         * Binds by the holder's adapter position and captures it for the click handler; a click
         * flips that flag and rebinds the whole grid. Selected tags are white bold on dark blue,
         * unselected ones dark blue on light grey. The text comes from the resource id, so it
         * follows the current locale.
         */
        @Override
        public void onBindViewHolder(HashtagHolder holder, final int position) {
            final int index = holder.getAdapterPosition();

            String tag = tags.get(index);
            Integer stringResId = tagResIds.get(index);

            holder.tagText.setText(stringResId.intValue());

            RecyclerView.LayoutParams params = ((RecyclerView.LayoutParams) holder.tagText.getLayoutParams());
            params.width = RecyclerView.LayoutParams.MATCH_PARENT;
            params.width = RecyclerView.LayoutParams.MATCH_PARENT;

            // 5 dp margin on every side, converted with dpToPx.
            int marginPx = dpToPx(5);
            params.setMargins(marginPx, marginPx, marginPx, marginPx);
            holder.tagText.setLayoutParams(params);

            if (selected.get(index).booleanValue()) {
                holder.tagText.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.tagText.setBackgroundColor(ContextCompat.getColor(context, R.color.dark_celuline_blue));

                holder.tagText.setTypeface(holder.tagText.getTypeface(), Typeface.BOLD);
            } else {
                holder.tagText.setTextColor(ContextCompat.getColor(context, R.color.dark_celuline_blue));
                holder.tagText.setBackgroundColor(ContextCompat.getColor(context, R.color.gray_light));

                holder.tagText.setTypeface(holder.tagText.getTypeface(), Typeface.NORMAL);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    selected.set(index, !selected.get(index));

                    notifyDataSetChanged();
                }

            });

        }

        /**
         * Swaps in the new lists and clears every selection to match their length.
         */
        public void updateTags(List<String> tags, List<Integer> textResIds) {
            this.tags = tags;
            this.tagResIds = textResIds;

            resetSelection(this.tags);
        }

        @Override
        public HashtagHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.hashtag_texts_item, parent, false);
            return new HashtagHolder(view);
        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        /**
         * Unselects every tag and rebinds; called after a successful last follow answer.
         */
        public void clearSelection() {

            for (int i = 0; i < selected.size(); i++) {
                selected.set(i, false);
            }

            notifyDataSetChanged();
        }

        /**
         * Builds the selected texts from resource ids through the fragment's resources, in tag
         * order; an empty result means nothing is selected.
         */
        public List<String> getSelectedTags() {
            List<String> selectedTags = new ArrayList<>();

            for (int i = 0; i < selected.size(); i++) {

                if (selected.get(i).booleanValue()) {
                    Integer stringId = tagResIds.get(i);
                    selectedTags.add(getResources().getString(stringId.intValue()));
                }

            }

            return selectedTags;
        }

        public class HashtagHolder extends RecyclerView.ViewHolder {
            public TextView tagText;

            public HashtagHolder(View itemView) {
                super(itemView);

                tagText = itemView.findViewById(R.id.hashtag_text);
            }

        }
    }

    /**
     * Gives every item half the spacing on each side and pads the grid by the same half, so with
     * 24 px items sit 24 px apart and 24 px from the edges (12 padding plus 12 offset).
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing / 2;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // Padding is set only while it differs, so it is not applied again for every item;
            // clipToPadding off lets items scroll through the padded edge.
            if (parent.getPaddingLeft() != spacing) {
                parent.setPadding(spacing, spacing, spacing, spacing);
                parent.setClipToPadding(false);
            }

            outRect.top = spacing;
            outRect.bottom = spacing;
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }

    /**
     * Feed grid adapter. It copies incoming lists into its own feeds list and keeps a parallel
     * Integer list of eids, rebuilt on every set and passed to the reactions screen. Stable ids
     * are the eids.
     */
    public class FeedsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * One controller builder reused for every image request; each use sets a new request and
         * the view's old controller before building.
         */
        private final com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        private List<ThumbnailItem> feeds = new ArrayList<>();
        /**
         * Separate from the fragment's String feedIds: Integer eids in the same order as feeds.
         */
        private ArrayList<Integer> feedIds = null;

        public FeedsAdapter(Context context, List<ThumbnailItem> feeds) {

            if (this.feeds == null) {
                this.feeds = new ArrayList<>();
            }

            if (feedIds == null) {
                feedIds = new ArrayList<>();
            }

            if ((feeds != null) && (!feeds.isEmpty())) {
                this.feeds.clear();
                this.feeds.addAll(feeds);

                rebuildIds();

                setHasStableIds(true);
            }

        }

        /**
         * Dispatches by view type; with getItemViewType returning 0, each holder is a
         * LeftColumnHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            adapterPosition = holder.getAdapterPosition();
            int type = holder.getItemViewType();

            if (type == 0) {
                bindLeftColumn((LeftColumnHolder) holder, position);
            } else if (type == 1) {
                bindRightColumn((RightColumnHolder) holder, position);
            } else {
                bindLeftColumn((LeftColumnHolder) holder, position);
            }

        }

        /**
         * Fills one card. The placeholder index rotates through 0, 1, 2 across binds, wrapping to
         * 0 once it leaves that range. It then sets a transition name unique per eid, the reaction
         * badge, name, thumbnail, relative time and view count, and wires the card and avatar
         * clicks.
         */
        private void bindLeftColumn(final LeftColumnHolder holder, final int position) {
            selectedIndex++;

            if ((selectedIndex < 0) || (selectedIndex > 2)) {
                selectedIndex = 0;
            }

            android.graphics.drawable.Drawable placeholder = HomeFeedsFragment.this.getResources().getDrawable(colorResources[selectedIndex], null);
            holder.thumbnail.getHierarchy().setPlaceholderImage(placeholder);

            final ThumbnailItem dto = feeds.get(position);

            // A null item or a cleared allowTransitions leaves only the placeholder; the flag is
            // set back to true so the next bind goes through.
            if ((dto == null) || (!allowTransitions)) {
                HomeFeedsFragment.allowTransitions = true;
                return;
            }

            holder.thumbnail.setTransitionName(HomeFeedsFragment.this.activity.getResources().getString(R.string.mainContentView) + dto.getEid());

            // The badge counts entries in the parsed tInfo object minus one, then adds one back
            // when that is at least 1: 3 entries give 2, then 3; 2 give 1, then 2; 1 entry gives 0
            // and the badge is hidden.
            Integer reactionCount = Integer.valueOf(0);
            reactionCount = Integer.valueOf(WelderexHelper.parseJsonObject(dto.getTInfo()).entrySet().size()) - 1;

            if (reactionCount >= 1) {
                reactionCount++;
            }

            if ((reactionCount != null) && (reactionCount > 0)) {
                holder.reactionCount.setText(String.format("%s", new Object[] {
                    reactionCount
                }));
                holder.reactionCount.setBackgroundResource(R.drawable.round_button_goto_top);
                holder.reactionCount.setVisibility(View.VISIBLE);
            } else {
                holder.reactionCount.setVisibility(View.GONE);
            }

            String userName = dto.getAltName();
            WelderexHelper.identity(userName);
            holder.userName.setText(userName);

            // The thumbnail address comes from the item's content version with a fixed size
            // parameter; the same string is passed on as imagePath when the card is tapped.
            final String s3Url = "https://media-cdn.example/" + dto.getContentVersion() + ".png?s=480";
            com.facebook.imagepipeline.request.ImageRequestBuilder request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(s3Url));

            // High priority and FULL_FETCH let the request go to the network when the image is not
            // cached.
            request.setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH);
            request.setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH);
            com.facebook.imagepipeline.request.ImageRequest imageRequest = request.build();

            com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = controllerBuilder;
            builder.setImageRequest(imageRequest);
            builder.setOldController(holder.thumbnail.getController());
            builder.setTapToRetryEnabled(false);
            com.facebook.drawee.controller.AbstractDraweeController controller = controllerBuilder.build();

            holder.thumbnail.setController(controller);

            String postTimeLabel = "";

            // Only en, hi and mr have a formatter; any other code leaves the label empty.
            if (userLanguage.equals("en")) {
                postTimeLabel = TimeAgoFormatter.englishAgo(new Date(dto.getOgDt()), new Date());
            } else if (userLanguage.equals("hi")) {
                postTimeLabel = TimeAgoFormatter.hindiAgo(new Date(dto.getOgDt()), new Date());
            } else if (userLanguage.equals("mr")) {
                postTimeLabel = TimeAgoFormatter.marathiAgo(new Date(dto.getOgDt()), new Date());
            }

            holder.postTime.setText(postTimeLabel);
            holder.viewCount.setText(dto.getNoVw());

            // Opens the reactions screen with the item, its eid, the adapter's eid list and the
            // whole list in a bundle, a flag that turns delete off, and the transition name under
            // the key read from R.string.transitionname.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String transitionName = holder.thumbnail.getTransitionName();
                    Intent intent = new Intent(appContext, FeedReactionsActivity.class);

                    intent.putExtra("mainFeedThumbnailDTO", dto);
                    intent.putExtra("eId", dto.getEid());
                    intent.putIntegerArrayListExtra("listMainFeedIds", FeedsAdapter.this.feedIds);

                    Bundle bundle = new Bundle();
                    // The cast needs the list to be Serializable; the adapter's own list is an
                    // ArrayList.
                    bundle.putSerializable("listMainFeeds", (Serializable) feeds);
                    intent.putExtra("bundleListMainFeeds", bundle);
                    intent.putExtra("fromPage", "HomepageFeedsFragment");
                    intent.putExtra("NAV_FROM_MY_POST_ACTIVITY_DISABLE_DELETE", true);
                    intent.putExtra(HomeFeedsFragment.this.activity.getResources().getString(R.string.transitionname), transitionName);

                    String imagePath = dto.getTInfo();
                    imagePath = s3Url;

                    intent.putExtra("imagePath", imagePath);

                    // On Android 5 and later it runs a shared-element transition from the
                    // thumbnail; when the shared element ends, the tapped position is rebound
                    // through a post on the card, so that card is redrawn on a later frame.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final int itemIndex = holder.getAdapterPosition();

                        HomeFeedsFragment.this.activity.setExitSharedElementCallback(new SharedElementCallback() {
                            public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                                holder.cardView.post(() -> feedsAdapter.notifyItemChanged(itemIndex));
                            }

                        });
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(HomeFeedsFragment.this.activity, holder.thumbnail, transitionName);

                        HomeFeedsFragment.allowTransitions = true;
                        ContextCompat.startActivity(holder.cardView.getContext(), intent, options.toBundle());

                    } else {
                        startActivity(intent);
                    }

                }

            });
            // The avatar loads only when the item has player info; the address comes from
            // MediaUtils.buildProfileImageUrl, and a circular bordered hierarchy is installed
            // first.
            String profileUrl = dto.getPlayerInfo();

            if (profileUrl != null) {
                Uri uri = Uri.parse(MediaUtils.buildProfileImageUrl(profileUrl));

                holder.profilePic.setHierarchy(buildPlaceholderHierarchy(holder.profilePic.getContext()));

                com.facebook.imagepipeline.request.ImageRequestBuilder profileRequestBuilder = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri);

                profileRequestBuilder.setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH);
                com.facebook.imagepipeline.request.ImageRequest profileRequest = profileRequestBuilder.build();

                com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder1 = controllerBuilder;
                builder1.setImageRequest(profileRequest);
                builder1.setOldController(holder.profilePic.getController());
                builder1.setTapToRetryEnabled(false);
                com.facebook.drawee.controller.AbstractDraweeController controller1 = controllerBuilder.build();

                holder.profilePic.setController(controller1);
            }

            // Reads the saved settings JSON, parses it with Gson and compares its profile name
            // with the item's name, both trimmed: equal opens the user's own profile, otherwise
            // the other user's. With no saved settings the click does nothing.
            holder.profilePic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String prefSettingString = WelderexHelper.getPrefString("Settings", "SettingDTO", activity);

                    if ((prefSettingString != null) && (!prefSettingString.equals(""))) {
                        SettingDTO settingDTO = new com.google.gson.Gson().fromJson(prefSettingString, SettingDTO.class);

                        if (settingDTO != null) {

                            if (settingDTO.getProfileName().trim().equals(dto.getAltName().trim())) {
                                openMyProfile();
                            } else {
                                openProfile(dto);
                            }

                        }

                    }

                }

            });

        }

        /**
         * Same steps as bindLeftColumn for the right-column layout, except that the reactions
         * screen gets no delete flag and the transition name is read through ViewCompat.
         */
        private void bindRightColumn(final RightColumnHolder holder, final int position) {
            selectedIndex++;

            if ((selectedIndex < 0) || (selectedIndex > 2)) {
                selectedIndex = 0;
            }

            android.graphics.drawable.Drawable placeholder = HomeFeedsFragment.this.getResources().getDrawable(colorResources[selectedIndex], null);
            holder.thumbnail.getHierarchy().setPlaceholderImage(placeholder);

            final ThumbnailItem dto = feeds.get(position);

            if ((dto == null) || (!allowTransitions)) {
                HomeFeedsFragment.allowTransitions = true;
                return;
            }

            holder.thumbnail.setTransitionName(HomeFeedsFragment.this.activity.getResources().getString(R.string.mainContentView) + dto.getEid());

            Integer reactionCount = Integer.valueOf(0);
            // Same badge rule as the left column: entries minus one, plus one when at least 1,
            // hidden at 0.
            reactionCount = Integer.valueOf(WelderexHelper.parseJsonObject(dto.getTInfo()).entrySet().size()) - 1;

            if (reactionCount >= 1) {
                reactionCount++;
            }

            if ((reactionCount != null) && (reactionCount > 0)) {
                holder.reactionCount.setText(String.format("%s", new Object[] {
                    reactionCount
                }));
                holder.reactionCount.setBackgroundResource(R.drawable.round_button_goto_top);
                holder.reactionCount.setVisibility(View.VISIBLE);
            } else {
                holder.reactionCount.setVisibility(View.GONE);
            }

            String userName = dto.getAltName();
            WelderexHelper.identity(userName);
            holder.userName.setText(userName);

            final String s3Url = "https://media-cdn.example/" + dto.getContentVersion() + ".png?s=480";
            com.facebook.imagepipeline.request.ImageRequestBuilder request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(s3Url));

            request.setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH);
            request.setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH);
            com.facebook.imagepipeline.request.ImageRequest imageRequest = request.build();

            com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder = controllerBuilder;
            builder.setImageRequest(imageRequest);
            builder.setOldController(holder.thumbnail.getController());
            builder.setTapToRetryEnabled(false);
            com.facebook.drawee.controller.AbstractDraweeController controller = controllerBuilder.build();

            holder.thumbnail.setController(controller);

            String postTimeLabel = "";

            if (userLanguage.equals("en")) {
                postTimeLabel = TimeAgoFormatter.englishAgo(new Date(dto.getOgDt()), new Date());
            } else if (userLanguage.equals("hi")) {
                postTimeLabel = TimeAgoFormatter.hindiAgo(new Date(dto.getOgDt()), new Date());
            } else if (userLanguage.equals("mr")) {
                postTimeLabel = TimeAgoFormatter.marathiAgo(new Date(dto.getOgDt()), new Date());
            }

            holder.postTime.setText(postTimeLabel);
            holder.viewCount.setText(dto.getNoVw());

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String transitionName = holder.thumbnail.getTransitionName();
                    Intent intent = new Intent(appContext, FeedReactionsActivity.class);

                    intent.putExtra("mainFeedThumbnailDTO", dto);
                    intent.putExtra("eId", dto.getEid());
                    intent.putIntegerArrayListExtra("listMainFeedIds", FeedsAdapter.this.feedIds);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("listMainFeeds", (Serializable) feeds);
                    intent.putExtra("bundleListMainFeeds", bundle);
                    intent.putExtra("fromPage", "HomepageFeedsFragment");
                    intent.putExtra(HomeFeedsFragment.this.activity.getResources().getString(R.string.transitionname), transitionName);

                    String imagePath = dto.getTInfo();
                    imagePath = s3Url;

                    intent.putExtra("imagePath", imagePath);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final int itemIndex = holder.getAdapterPosition();

                        HomeFeedsFragment.this.activity.setExitSharedElementCallback(new SharedElementCallback() {
                            public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                                super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots);
                                holder.cardView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        feedsAdapter.notifyItemChanged(itemIndex);
                                    }
                                });
                            }

                        });
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(HomeFeedsFragment.this.activity, holder.thumbnail, androidx.core.view.ViewCompat.getTransitionName(holder.thumbnail));

                        HomeFeedsFragment.allowTransitions = true;
                        ContextCompat.startActivity(holder.cardView.getContext(), intent, options.toBundle());

                    } else {
                        startActivity(intent);
                    }

                }

            });
            String profileUrl = dto.getPlayerInfo();

            if (profileUrl != null) {
                Uri uri = Uri.parse(MediaUtils.buildProfileImageUrl(profileUrl));

                holder.profilePic.setHierarchy(buildPlaceholderHierarchy(holder.profilePic.getContext()));

                com.facebook.imagepipeline.request.ImageRequestBuilder profileRequestBuilder = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri);

                profileRequestBuilder.setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH);
                com.facebook.imagepipeline.request.ImageRequest profileRequest = profileRequestBuilder.build();

                com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder builder1 = controllerBuilder;
                builder1.setImageRequest(profileRequest);
                builder1.setOldController(holder.profilePic.getController());
                builder1.setTapToRetryEnabled(false);
                com.facebook.drawee.controller.AbstractDraweeController controller1 = controllerBuilder.build();

                holder.profilePic.setController(controller1);
            }

            holder.profilePic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    String prefSettingString = WelderexHelper.getPrefString("Settings", "SettingDTO", activity);

                    if ((prefSettingString != null) && (!prefSettingString.equals(""))) {
                        SettingDTO settingDTO = new com.google.gson.Gson().fromJson(prefSettingString, SettingDTO.class);

                        if (settingDTO != null) {

                            if (settingDTO.getProfileName().trim().equals(dto.getAltName().trim())) {
                                openMyProfile();
                            } else {
                                openProfile(dto);
                            }

                        }

                    }

                }

            });

        }

        /**
         * Refills the Integer eid list from a copy of feeds, in the same order.
         */
        private void rebuildIds() {

            if (this.feeds != null) {
                List<ThumbnailItem> copy = new ArrayList<>(this.feeds);
                this.feedIds.clear();

                for (ThumbnailItem feed : copy) {
                    this.feedIds.add(feed.getEid());
                }

            }

        }

        /**
         * Copies the given items into the adapter's own list, so later changes to the argument do
         * not reach it; null is ignored. It does not notify the view; callers do.
         */
        public void setFeeds(List<ThumbnailItem> feeds) {

            if (feeds != null) {
                this.feeds.clear();
                this.feeds.addAll(feeds);

                rebuildIds();
            }

        }

        /**
         * Empties items and ids without notifying the view.
         */
        public void clear() {
            List<ThumbnailItem> localList = feeds;

            if (localList != null) {
                localList.clear();
                feedIds.clear();
            }

        }

        /**
         * Returns 0 for every position, so onCreateViewHolder inflates the left-column layout for
         * all cards.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * The eid doubles as the stable id, so eids in the list must be unique; mergeFeeds skips
         * eids already in feedIds.
         */
        @Override
        public long getItemId(int position) {
            return feeds.get(position).getEid().intValue();
        }

        /**
         * Type 1 inflates the right-column layout; 0 and any other type inflate the left one.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View itemView2 = null;
            RecyclerView.ViewHolder holder2 = null;

            switch (viewType) {
                case 0:
                    itemView2 = inflater.inflate(R.layout.homepage_left_column_viewholder, parent, false);
                    holder2 = new LeftColumnHolder(itemView2);
                    break;
                case 1:
                    itemView2 = inflater.inflate(R.layout.homepage_right_column_viewholder, parent, false);
                    holder2 = new RightColumnHolder(itemView2);
                    break;
                default:
                    itemView2 = inflater.inflate(R.layout.homepage_left_column_viewholder, parent, false);
                    holder2 = new LeftColumnHolder(itemView2);
            }

            return holder2;

        }

        @Override
        public int getItemCount() {

            if (feeds != null) {
                return feeds.size();
            }

            return 0;
        }

        public List<ThumbnailItem> getFeeds() {
            return feeds;
        }

    }

    /**
     * Both holder types look up the same view ids, each in its own layout.
     */
    public class RightColumnHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public SimpleDraweeView thumbnail;
        public TextView reactionCount;
        public SimpleDraweeView profilePic;
        public TextView userName;
        public TextView postTime;
        public TextView viewCount;

        public RightColumnHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cv_content_holder);
            thumbnail = v.findViewById(R.id.iv_background_thumbnail);
            reactionCount = v.findViewById(R.id.tv_reaction_count);
            profilePic = v.findViewById(R.id.iv_profile_pic);
            userName = v.findViewById(R.id.tv_user_name);
            postTime = v.findViewById(R.id.tv_post_time);
            RelativeLayout contentScrim = v.findViewById(R.id.layout_content_scrim);
            viewCount = v.findViewById(R.id.text_num_of_views);
            TextView txtEye = v.findViewById(R.id.icon_eye);
        }

    }

    public class LeftColumnHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public SimpleDraweeView thumbnail;
        public TextView reactionCount;
        public SimpleDraweeView profilePic;
        public TextView userName;
        public TextView postTime;
        public TextView viewCount;

        public LeftColumnHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cv_content_holder);
            thumbnail = v.findViewById(R.id.iv_background_thumbnail);
            reactionCount = v.findViewById(R.id.tv_reaction_count);
            profilePic = v.findViewById(R.id.iv_profile_pic);
            userName = v.findViewById(R.id.tv_user_name);
            postTime = v.findViewById(R.id.tv_post_time);
            RelativeLayout contentScrim = v.findViewById(R.id.layout_content_scrim);
            viewCount = v.findViewById(R.id.text_num_of_views);
            TextView txtEye = v.findViewById(R.id.icon_eye);
        }

    }

    /**
     * Stores one loaded batch off the main thread, then merges it into the list on the main
     * thread. loadMode holds the load mode: 0 for a fresh load, 1 for the next page.
     */
    private class CacheFeedsTask extends AsyncTask<List<ThumbnailItem>, Void, List<ThumbnailItem>> {
        private int loadMode = 0;
        /**
         * Weak, so a pending task does not keep a destroyed fragment; each step returns early once
         * it is gone.
         */
        private WeakReference<HomeFeedsFragment> fragmentRef = null;

        CacheFeedsTask(HomeFeedsFragment fragment, int page) {
            fragmentRef = new WeakReference<>(fragment);
            this.loadMode = page;
        }

        /**
         * Calls getDatabase first so the static field is set before it is used directly. Drops the
         * fixed eid from the batch in place, empties the "Threads" table on a fresh load so it
         * holds only this batch, then saves the batch and returns it.
         */
        @Override
        protected List<ThumbnailItem> doInBackground(final List<ThumbnailItem>... args) {
            HomeFeedsFragment fragment = null;

            if (fragmentRef != null) {
                fragment = fragmentRef.get();
            }

            if (fragment == null) {
                return null;
            }

            HomeFeedsFragment.getDatabase(fragment.activity.getApplicationContext());

            List<ThumbnailItem> copied = args[0];
            fragment.removeHiddenFeed(copied);

            if (loadMode == 0) {
                database.clearTable("Threads");
            }

            database.saveThreads(copied, "Threads");

            return copied;
        }

        /**
         * Runs on the main thread: merges the batch into the list, then passes this batch alone to
         * Application.setCachedFeeds.
         */
        @Override
        protected void onPostExecute(List<ThumbnailItem> result) {
            HomeFeedsFragment fragment = null;

            if (fragmentRef != null) {
                fragment = fragmentRef.get();
            }

            if (fragment == null) {
                return;
            }

            fragment.mergeFeeds(loadMode, result);

            Application.setCachedFeeds(result);
        }
    }


}
