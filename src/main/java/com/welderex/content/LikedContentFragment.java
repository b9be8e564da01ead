/*
 * Shows the user's liked posts in a grid and opens a tapped post in FeedReactionsActivity.
 * onCreateView fills a placeholder grid, posts refresh and registers a network callback, which
 * onDestroyView removes. refresh and the scroll listener call loadPage. Its IxnoRixClient hands
 * results to a ContentLoader task, which calls applyResults on the main thread to rebind the grid
 * through bindContentGrid or append through LikedGridAdapter.addItems. These paths share the
 * static pageIndex and loadMode, the loading and canLoadMore flags and the contentList cache of
 * the first page. onResume drops an item that AppUtils marks as deleted.
 */
package com.welderex.content;

import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welderex.FeedReactionsActivity;
import com.welderex.api.IxnoRixClient;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.live.hootout.R;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Liked-content tab: a three-column grid filled page by page from IxnoRixClient, with a gray
 * placeholder grid and shimmer shown until the first image arrives, and a reload whenever a
 * cellular or Wi-Fi network becomes available.
 */
public class LikedContentFragment extends Fragment {

    public static final String TAG = LikedContentFragment.class.getName();
    /**
     * Shared by every instance and filled lazily by getDatabase, which must run before openContent
     * reads it.
     */
    private static WelderexDatabaseHelper database;
    private View rootView = null;
    private GridView gridView;
    private TextView loadingText;
    private RelativeLayout noFeedLayout;
    private TextView noInternetText;
    private ProgressBar progressBar;
    /**
     * Marks each key for which ContentLoader received a non-null thumbnail container; the key is
     * the value ContentLoader holds as page.
     */
    private SparseBooleanArray loadedPages = new SparseBooleanArray();
    /**
     * Both are static, so the current page and mode outlive view recreation and are read by the
     * network callback when it reloads. Here pageIndex only grows by one per scroll-triggered
     * load, and loadMode is only ever set to 1 (append).
     */
    private static int pageIndex = 0;
    private static int loadMode = 0;
    private IxnoRixClient loader = null;
    private ShimmerFrameLayout shimmerLayout;
    /**
     * loading is true from the start of loadPage until a result, an error or an empty response
     * arrives, and it blocks scroll paging meanwhile. canLoadMore is true only while the user
     * drags or flings, so reaching the end without scrolling loads nothing.
     */
    boolean loading = false;
    boolean canLoadMore = false;
    private Context context;
    private FragmentActivity activity;
    private LikedContentFragment fragment;
    private LikedGridAdapter contentAdapter;
    private boolean networkChanged;
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Returns the cached helper and fetches it from Application.getDatabase only on the first
     * call.
     */
    public static WelderexDatabaseHelper getDatabase(Context con) {
        if (database == null) {
            database = Application.getDatabase();
        }
        return database;
    }

    /**
     * Ignores an eid of 0. Otherwise it prefers a locally saved copy, so the detail screen opens
     * without a request, and falls back to fetching the post by id.
     */
    private void openContent(int eid, View sharedView, int index) {
        if (eid != 0) {
            getDatabase(activity);
            Bundle bundle = new Bundle();
            // Tables are searched in the order Threads, ThreadsContent, PublicThreads, and the
            // first non-null hit wins, so an item stored in both Threads and PublicThreads opens
            // with the Threads copy.
            ThumbnailItem addedThumbnail = database.findLatestThread(eid, "Threads");
            if (addedThumbnail == null) {
                addedThumbnail = database.findLatestThread(eid, "ThreadsContent");
                if (addedThumbnail == null) {
                    addedThumbnail = database.findLatestThread(eid, "PublicThreads");
                }
            }
            // use it if previously saved
            if (addedThumbnail != null) {
                startDetail(sharedView, addedThumbnail, index);
            } else {
                // else load it by id
                loadAndOpen(eid + "", sharedView, index);
            }
        }
    }

    /**
     * Builds the detail intent from the tapped item and its eid, the ids and items of the whole
     * grid, a 480-size image URL built from the content version, and the transition name of the
     * tapped cell.
     */
    private void startDetail(View sharedView, ThumbnailItem item, int index) {
        Intent intent = new Intent(activity, FeedReactionsActivity.class);
        intent.putExtra("mainFeedThumbnailDTO", item);
        intent.putExtra("eId", item.getEid());
        intent.putIntegerArrayListExtra("listMainFeedIds", contentAdapter.getIds());
        Bundle args = new Bundle();
        args.putSerializable("listMainFeeds", contentAdapter.getItems());
        intent.putExtra("bundleListMainFeeds", args);
        intent.putExtra("fromPage", "LikedContentFragment");
        intent.putExtra("imagePath", "https://cdn.example/" + item.getContentVersion() + ".png?s=480");
        intent.putExtra("NAV_FROM_CONTENT_FRAGMENT_ENABLE_DELETE", true);

        final String transitionName = sharedView.getTransitionName();
        intent.putExtra(activity.getResources().getString(R.string.transitionname), transitionName);
        // Scene transitions need API 21; older devices start the activity without the
        // shared-element animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.setExitSharedElementCallback(new SharedElementCallback() {
                @Override
                public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                    // Posting notifyDataSetChanged onto the view's queue redraws the grid cells
                    // after the shared-element transition ends.
                    sharedView.post(() -> contentAdapter.notifyDataSetChanged());
                }
            });
            ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new androidx.core.util.Pair<View, String>(sharedView, transitionName));
            ContextCompat.startActivity(activity, intent, activityOptions.toBundle());
        } else {
            startActivity(intent);
        }
    }

    /**
     * Uses a one-off IxnoRixClient with no loading UI; errors are ignored, so a failed fetch opens
     * nothing.
     */
    private void loadAndOpen(String eid, View sharedView, int index) {
        new IxnoRixClient(TAG) {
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
            public void onDataLoaded(Object data) {
                if (data != null) {
                    ThumbnailItem item = (ThumbnailItem) data;
                    // Clears the retweet flag on the fetched item before the detail screen
                    // receives it.
                    if (item != null)
                        item.setToShowReTweet(false);
                    if (item != null) {
                        startDetail(sharedView, item, index);
                    }
                }
            }
        }.loadSinglePost(eid);
    }

    /**
     * Mode 1 appends to the adapter already on the grid inside view, while any other mode builds a
     * new adapter and replaces what the grid showed. Mode 1 needs bindContentGrid to have run
     * first, since it casts the grid's current adapter.
     */
    private void applyResults(List<ThumbnailItem> results, View view, int loadMode) {
        if (loadMode == 1) {
            GridView grid = view.findViewById(R.id.content_grid);
            LikedGridAdapter adapter = ((LikedGridAdapter) grid.getAdapter());
            adapter.addItems(results);
        } else {
            bindContentGrid(view, results);
        }
    }

    /**
     * Showing the empty-state layout also schedules the shimmer to stop, while hiding it leaves
     * the shimmer alone. Nothing happens until onCreateView has found the layout.
     */
    private void setNoFeedVisible(boolean visible) {
        if (noFeedLayout != null)
            if (visible) {
                noFeedLayout.setVisibility(View.VISIBLE);
                hideShimmer();
            } else {
                noFeedLayout.setVisibility(View.GONE);
            }
    }

    /**
     * True only when both lists are non-empty and every eid in checkList also appears in
     * contentList; order and extra cached items don't matter. Example: with cache eids 5, 7, 9,
     * checkList 9, 5 gives true, while checkList 5, 8 stops at 8 and gives false. Each check scans
     * the whole cache, so the cost grows with the product of the two sizes.
     */
    private boolean isSubsetOfContents(List<ThumbnailItem> checkList) {
        boolean subset = !contentList.isEmpty() && !checkList.isEmpty();
        if (checkList != null && checkList != null) {
            found:
            for (int i = 0; i < checkList.size(); i++) {
                boolean found = false;
                ThumbnailItem checkItem = checkList.get(i);
                for (int j = 0; j < contentList.size(); j++) {
                    if (contentList.get(j).getEid().intValue() == checkItem.getEid().intValue()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    subset = false;
                    break found;
                }
            }
        }
        return subset;
    }

    /**
     * The text goes into the arguments under "msg"; this class never reads it back.
     */
    public static LikedContentFragment newInstance(String text) {

        LikedContentFragment f = new LikedContentFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

    /**
     * Replaces the cached first page rather than merging into it.
     */
    private void cacheContents(List<ThumbnailItem> items) {
        contentList.clear();
        contentList.addAll(items);
    }

    /**
     * Fills the placeholder grid with twelve gray cells, four rows of three, which show behind the
     * shimmer until real content binds; the strings themselves are never drawn.
     */
    private void setupGrid(View rootView) {
        GridView grid = rootView.findViewById(R.id.content_grid_dummy);
        grid.setNumColumns(3);
        ArrayList<String> items = new ArrayList<>(12);
        items.add("A");
        items.add("A");
        items.add("A");
        items.add("A");
        items.add("A");
        items.add("A");
        items.add("A");
        items.add("A");
        items.add("A");
        items.add("A");
        items.add("A");
        items.add("A");
        BaseAdapter adapter = new DummyGridAdapter(grid.getContext(), items);
        grid.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void ensureContentList() {
        if (contentList == null) contentList = new ArrayList<>();
    }

    /**
     * Acts only while the shimmer is still visible, and the stop and hide happen one second later.
     * Calls made during that second each queue another hide.
     */
    private void hideShimmer() {
        if (shimmerLayout != null && shimmerLayout.getVisibility() == View.VISIBLE) {
            shimmerLayout.postDelayed(() -> {
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
            }, 1000);
        }
    }

    /**
     * Holds the items of the last first-page response. They are shown at once on a mode-0 reload
     * and compared against new first-page results, so the grid is not rebound when nothing is new.
     */
    private ArrayList<ThumbnailItem> contentList;

    // reloads the current page whenever a network becomes available
    private void registerNetworkCallback() {
        // A request with both transports matches a network that has either one. Android also
        // reports already-connected matching networks after registration, so a load can start here
        // besides the one refresh posts.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectivityManager.registerNetworkCallback(builder.build(),
                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        // The callback runs off the main thread, so the shimmer and the reload are
                        // moved onto it. Nothing happens once activity is null, and rootView with
                        // the static loadMode and pageIndex decides what reloads.
                        if (activity != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    shimmerLayout.setVisibility(View.VISIBLE);
                                    shimmerLayout.startShimmer();
                                    loadPage(loadMode, pageIndex, rootView);
                                }
                            });
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        super.onCapabilitiesChanged(network, networkCapabilities);
                        networkChanged = true;
                    }

                    @Override
                    public void onLosing(Network network, int maxMsToLive) {
                        super.onLosing(network, maxMsToLive);
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                    }
                }
        );
    }

    /**
     * Consumes a one-shot deletion marker in AppUtils. When volumeSaved is set and
     * volumeLevelSaved holds an eid other than -1, the post with that eid leaves both the cache
     * and the grid. Both fields are then reset, so the next resume does nothing.
     */
    private void removeDeletedContent() {
        if (AppUtils.volumeSaved && AppUtils.volumeLevelSaved != -1) {
            if (contentList != null) {
                // Removes only the first match and stops right away, because removing from a list
                // during a for-each would fail on the next step.
                for (ThumbnailItem t : contentList) {
                    if (t.getEid().intValue() == AppUtils.volumeLevelSaved.intValue()) {
                        contentList.remove(t);
                        break;
                    }
                }
                if (contentAdapter != null) {
                    ArrayList<ThumbnailItem> shown = contentAdapter.getItems();
                    // Walks backwards so that removing position i doesn't shift the positions
                    // still to check, and every matching entry goes. getItems returns the
                    // adapter's own list, so this edits the grid's data directly.
                    for (int i = shown.size() - 1; i >= 0; i--) {
                        if (shown.get(i).getEid().intValue() == AppUtils.volumeLevelSaved.intValue()) {
                            shown.remove(i);
                        }
                    }
                    contentAdapter.notifyDataSetChanged();
                    AppUtils.isPaused = true;
                }
            }
            AppUtils.volumeSaved = false;
            AppUtils.volumeLevelSaved = -1;
        }
    }

    /**
     * In mode 0 with a non-empty cache, the cached items are bound at once and a request still
     * follows. The IxnoRixClient is built on the first call and reused afterwards. The target view
     * reaches ContentLoader through the client's extras, so it can find the grid when results
     * arrive.
     */
    public void loadPage(int loadMode, Integer page, View view) {
        Boolean loaded = loadedPages.get(page);
        if (loaded != null) {
            setNoFeedVisible(false);
        }
        if (loadMode == 0) {
            if (contentList != null && !contentList.isEmpty()) {
                applyResults(contentList, view, loadMode);
                loadingText.setVisibility(View.GONE);
                setNoFeedVisible(false);
            }
        }

        // Set before the request so the scroll listener can't start a second one. It is cleared in
        // onError, on empty data and at the end of ContentLoader.onPostExecute.
        loading = true;
        loadingText.setVisibility(View.VISIBLE);

        if (loader == null) {
            loader = new IxnoRixClient(TAG, 15) {

                @Override
                protected void showLoading() {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                }

                @Override
                protected void hideLoading() {
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                    if (loader != null) {
                        loadingText.setVisibility(View.GONE);
                    }
                    setNoFeedVisible(true);
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onDataLoaded(Object data) {
                    progressBar.setVisibility(View.GONE);
                    setNoFeedVisible(false);
                    if (data != null) {
                        ThumbnailResponse result = (ThumbnailResponse) data;
                        // Results go through a ContentLoader on the thread pool, and its
                        // onPostExecute applies them on the main thread.
                        ContentLoader loader = new ContentLoader(fragment, loadMode);
                        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
                    } else {
                        if (loader != null) {
                            loadingText.setVisibility(View.GONE);
                        }
                        // With no data, the empty state appears only if the grid shows nothing, so
                        // an already-filled grid stays as it is.
                        if (gridView.getAdapter() == null || gridView.getAdapter().getCount() <= 0) {
                            setNoFeedVisible(true);
                            progressBar.setVisibility(View.GONE);
                        }
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };
        }
        // Extras are overwritten on each call, so ContentLoader uses the view from the latest
        // call.
        loader.setExtras(new Object[]{view});
        loader.loadLikedContent(loadMode, null);
    }

    /**
     * Without a network, the no-internet message shows and the spinner, the empty state and the
     * shimmer are hidden. With one, it reloads in mode 0 at the current static pageIndex.
     */
    public void refresh(View view) {
        if (!AppUtils.isNetworkAvailable(activity)) {
            noInternetText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            setNoFeedVisible(false);
            hideShimmer();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            noInternetText.setVisibility(View.GONE);
            loadPage(0, pageIndex, view);
        }
    }

    /**
     * Real grid adapter. Items are reached through getItems and getIds, since getItem returns null
     * and getItemId returns 0.
     */
    public class LikedGridAdapter extends BaseAdapter {
        ArrayList<ThumbnailItem> items;
        /**
         * Read once when the adapter is built; every cell takes its size from this width.
         */
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int screenWidth = display.getWidth();
        private Context context;
        private final com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();

        public LikedGridAdapter(Context context, List<ThumbnailItem> items) {
            this.context = context;
            addItems(items);
        }

        public void clearItems() {
            if (items != null) {
                items.clear();
            }
        }

        public void addItems(List<ThumbnailItem> items) {
            if (this.items == null) this.items = new ArrayList<>();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Returns a new list of eids in grid order, which is empty when no items were added.
         */
        public ArrayList<Integer> getIds() {
            ArrayList<Integer> ids = new ArrayList<>();
            if (this.items != null) {
                for (ThumbnailItem i : this.items) {
                    ids.add(i.getEid());
                }
            }
            return ids;
        }

        /**
         * Returns the live list when there is one, so callers that edit it must call
         * notifyDataSetChanged; otherwise it returns a fresh empty list.
         */
        public ArrayList<ThumbnailItem> getItems() {
            return this.items == null ? new ArrayList<>() : this.items;
        }

        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Recycled cells find their image by the "image" tag set when the cell was built.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View container;
            SimpleDraweeView image;
            if (convertView != null) {
                container = convertView;
                image = container.findViewWithTag("image");
            } else {
                image = new SimpleDraweeView(context);
                // Cells are a third of the screen wide and half of it tall, so a 1080-pixel-wide
                // screen gives 360 by 540.
                ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 2);
                image.setLayoutParams(layoutParams);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setTag("image");
                container = new RelativeLayout(activity);
                RelativeLayout.LayoutParams imgLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                imgLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                ((RelativeLayout) container).addView(image);
            }
            ThumbnailItem item = items.get(position);
            // The transition name joins a string resource with the eid, and startDetail passes the
            // same name on to the detail screen.
            image.setTransitionName(activity.getResources().getString(R.string.mainContentView) + item.getEid());
            // The listener is replaced on every bind, so a recycled cell opens its current item
            // and not the one it showed before.
            image.setOnClickListener(null);
            SimpleDraweeView finalImage = image;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContent(item.getEid(), finalImage, position);
                }
            });
            // Grid cells request the 250-size image, while startDetail passes the 480 size.
            // FULL_FETCH allows a network fetch when the image isn't cached.
            com.facebook.imagepipeline.request.ImageRequestBuilder imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse("https://cdn.example/" + item.getContentVersion() + ".png?s=250"));
            imageRequest.setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH);
            imageRequest.setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH);
            com.facebook.imagepipeline.request.ImageRequest request = imageRequest.build();
            controllerBuilder.setImageRequest(request);
            // One builder is shared by all cells, so each bind sets every option again. Passing
            // the old controller lets Fresco reuse it for a recycled view.
            controllerBuilder.setOldController(image.getController());
            controllerBuilder.setTapToRetryEnabled(false);
            // imageListener stops the shimmer as soon as any cell's image is set.
            controllerBuilder.setControllerListener(imageListener);
            image.setController(controllerBuilder.build());
            return container;
        }
    }

    /**
     * Placeholder cells are plain gray views sized like LikedGridAdapter cells, so the layout
     * matches when real content replaces them.
     */
    class DummyGridAdapter extends BaseAdapter {
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int screenWidth = display.getWidth();
        private Context context;
        private List<String> items;

        public DummyGridAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View container;
            if (convertView != null) {
                container = convertView;
            } else {
                container = new RelativeLayout(activity);
                View view = new View(activity);
                ViewGroup.LayoutParams layoutParams = new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 2);
                view.setLayoutParams(layoutParams);
                view.setBackground(context.getDrawable(R.color.gray_divider));
                ((RelativeLayout) container).addView(view);
            }
            return container;
        }
    }

    /**
     * Creates a fresh adapter on each call, which drops earlier items, and wires scroll paging.
     * Nothing is bound when activity or its application context is missing, and a null result list
     * binds an empty grid.
     */
    public void bindContentGrid(View rootView, List<ThumbnailItem> results) {
        GridView grid = rootView.findViewById(R.id.content_grid);
        grid.setNumColumns(3);
        if (activity != null && activity.getApplicationContext() != null) {
            if (results == null) {
                results = new ArrayList<>();
            }
            contentAdapter = new LikedGridAdapter(activity.getApplicationContext(), results);
            grid.setAdapter(contentAdapter);
            grid.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last visible position reaches the total. With 15 items, first
                    // visible 9 and 6 visible, 9 + 6 = 15, so the next pageIndex loads in mode 1.
                    if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        if (!loading && canLoadMore) {
                            loadMode = 1;
                            pageIndex++;
                            loadPage(loadMode, pageIndex, listView);
                            // Cleared after firing, so one drag or fling asks for at most one
                            // page; the next touch or fling sets it again.
                            canLoadMore = false;
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView listView, int scrollState) {
                    // Only touch scrolling and flinging allow paging, and idle blocks it, so
                    // onScroll calls made during layout don't load pages.
                    switch (scrollState) {
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            canLoadMore = false;
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                            canLoadMore = true;
                            break;
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            canLoadMore = true;
                            break;
                    }
                }
            });
        }
    }

    /**
     * Only onFinalImageSet acts; failures and intermediate images leave the shimmer running.
     */
    private com.facebook.drawee.controller.ControllerListener imageListener = new com.facebook.drawee.controller.ControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
        @Override
        public void onRelease(String id) {

        }

        @Override
        public void onIntermediateImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo) {

        }

        @Override
        public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable animatable) {
            hideShimmer();
        }

        @Override
        public void onIntermediateImageFailed(String id, Throwable throwable) {

        }

        @Override
        public void onSubmit(String id, Object callerContext) {

        }

        @Override
        public void onFailure(String id, Throwable throwable) {

        }
    };

    /**
     * Static with a weak reference, so a pending task doesn't hold the fragment, and each step
     * returns early if the fragment was collected. doInBackground only passes the response
     * through, so the real work happens in onPostExecute on the main thread.
     */
    private static class ContentLoader extends AsyncTask<ThumbnailResponse, Void, ThumbnailResponse> {
        private WeakReference<LikedContentFragment> fragmentRef;
        /**
         * Holds the load mode that loadPage passes in, so the page-0 branch below runs for mode-0
         * loads.
         */
        private Integer page;

        ContentLoader(LikedContentFragment fragment, Integer page) {
            fragmentRef = new WeakReference<>(fragment);
            this.page = page;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LikedContentFragment fragment = fragmentRef.get();
        }

        @Override
        protected ThumbnailResponse doInBackground(ThumbnailResponse... response) {
            LikedContentFragment fragment = fragmentRef.get();
            if (fragment == null) return null;
            return response[0];
        }

        @Override
        protected void onPostExecute(ThumbnailResponse response) {
            LikedContentFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // True when a mode-0 response adds nothing to the cache, which loadPage already bound.
            // In that case neither rebinding nor the empty state happens.
            boolean unchanged = false;
            if (response != null && response.getThumbnailContainer() != null) {
                fragment.loadedPages.put(page, true);
                // For page 0, if every item returned is already cached, the grid is not rebound
                // with the same items. Otherwise the cache is replaced.
                if (page == 0) {
                    // first page already cached: nothing new to show
                    if (fragment.isSubsetOfContents(response.getThumbnailContainer())) {
                        unchanged = true;
                    } else {
                        fragment.cacheContents(response.getThumbnailContainer());
                    }
                }
            }
            fragment.progressBar.setVisibility(View.GONE);
            // Results are applied only while the loader exists and the response is new; an empty
            // container shows the empty state instead.
            if (fragment.loader != null && response != null && !unchanged) {
                List<ThumbnailItem> results = response.getThumbnailContainer();
                if (response == null || results == null || results.isEmpty()) {
                    fragment.setNoFeedVisible(true);
                    fragment.progressBar.setVisibility(View.GONE);
                } else {
                    // The target view comes from the extras of the latest loadPage call, and the
                    // mode comes from the loader's loadMode field.
                    Object[] loaderExtras = fragment.loader.getExtras();
                    View view = null;
                    if (loaderExtras != null && loaderExtras.length > 0) {
                        view = (View) loaderExtras[0];
                    }
                    fragment.applyResults(results, view, fragment.loader.loadMode);
                }
            } else if (!unchanged) {
                // Reached with a null response or no loader; both show the empty state.
                fragment.setNoFeedVisible(true);
                fragment.progressBar.setVisibility(View.GONE);
            }
            // Runs on every path, so the next scroll can request another page.
            fragment.loadingText.setVisibility(View.GONE);
            fragment.loading = false;
        }

    }

    /**
     * activity is set only when getActivity returns non-null at this point.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (getActivity() != null) {
            activity = getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // The instance is kept in fragment so loader callbacks can pass it to ContentLoader.
        View view = inflater.inflate(R.layout.liked_content_fragment, container, false);
        fragment = this;
        shimmerLayout = view.findViewById(R.id.shimmer_content_grid_like);

        setupGrid(view);
        gridView = view.findViewById(R.id.content_grid);
        loadingText = view.findViewById(R.id.grid_content_loading);
        noFeedLayout = view.findViewById(R.id.noFeedUI);
        noInternetText = view.findViewById(R.id.tv_no_internet_message);
        progressBar = view.findViewById(R.id.pbar_loading_progress);
        progressBar.setVisibility(View.VISIBLE);
        ensureContentList();
        // refresh runs from the view's queue 100 ms later, after onCreateView has returned.
        view.postDelayed(() -> {
            refresh(view);
        }, 100);
        // rootView must be set before registering, since the network callback reloads into it.
        rootView = view;
        registerNetworkCallback();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        removeDeletedContent();
    }

    /**
     * Unregistering here stops onAvailable from reloading into a view that no longer exists;
     * clearing the field makes a second call do nothing.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (networkCallback != null) {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    /**
     * Content reloads when the pager makes this tab visible while it is resumed; hidden tabs and
     * tabs not yet resumed skip it.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            ensureContentList();
            refresh(rootView);
        }
    }
}
