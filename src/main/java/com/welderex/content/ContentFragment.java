/*
 * Shows the user's content as a three-column thumbnail grid inside a swipe-to-refresh layout, with
 * a shimmer and a gray placeholder grid while loading. onCreateView restores cached items from
 * Application.allThreads and calls refresh, which runs loadPage; loadPage asks one shared
 * IxnoRixClient for content, and its onDataLoaded hands the response to ContentLoadTask, whose
 * onPostExecute caches the first page and passes the items to applyResults, which either builds
 * the grid through bindContentGrid or appends to ContentAdapter. Scrolling to the end raises the
 * static pageIndex and loads in mode 1, and a network callback reloads when a network becomes
 * available. Tapping a thumbnail looks the item up in three database tables, fetches it through
 * the client if none has it, then opens FeedReactionsActivity with a shared-element transition.
 */
package com.welderex.content;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welderex.CreatorActivity;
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

public class ContentFragment extends androidx.fragment.app.Fragment {

    public static final String TAG = ContentFragment.class.getName();
    /**
     * Static, so every instance shares the helper; getDatabase fills it on first use.
     */
    private static WelderexDatabaseHelper database;
    private FragmentActivity activity;
    private Context context;
    /**
     * pageIndex and loadMode are static and shared by all instances: refresh resets both to 0, and
     * the scroll listener raises pageIndex and sets loadMode to 1.
     */
    private static int pageIndex = 0;
    private static int loadMode = 0;


    /**
     * Fills the static field from Application.getDatabase() on the first call and returns that
     * same instance afterwards.
     */
    public static WelderexDatabaseHelper getDatabase(Context context) {
        if (database == null) {
            database = Application.getDatabase();
        }

        return database;
    }

    /**
     * Keys are written in ContentLoadTask.onPostExecute for each response that has a thumbnail
     * container.
     */
    private SparseBooleanArray loadedPages = new SparseBooleanArray();
    private GridView gridView;
    /**
     * Mirrors Application.allThreads: restoreContents and cacheContents fill it,
     * isSubsetOfContents compares against it, and loadPage shows it at once in mode 0.
     */
    private ArrayList<ThumbnailItem> contentList;
    private TextView loadingText;
    private IxnoRixClient loader = null;
    private RelativeLayout noFeedLayout;
    private TextView noInternetText;
    /**
     * loading blocks scroll paging while a request is in flight; canLoadMore is true only while
     * the user is touching or flinging the grid.
     */
    boolean loading = false;
    boolean canLoadMore = false;
    private ProgressBar progressBar;
    /**
     * Set in onCreateView and handed to ContentLoadTask, which holds it weakly.
     */
    private ContentFragment fragment;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    private ContentAdapter contentAdapter;
    private ShimmerFrameLayout shimmerLayout;
    private Button gotoCreatorButton;
    private boolean networkChanged;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * One listener is shared by every grid cell; only onFinalImageSet acts, hiding the shimmer
     * once any thumbnail finishes, and the other callbacks do nothing.
     */
    private com.facebook.drawee.controller.ControllerListener<com.facebook.imagepipeline.image.ImageInfo> imageListener = new com.facebook.drawee.controller.ControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
        @Override
        public void onRelease(String id) {

        }

        @Override
        public void onSubmit(String id, Object callerContext) {

        }

        @Override
        public void onIntermediateImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo) {

        }

        @Override
        public void onFinalImageSet(String id, com.facebook.imagepipeline.image.ImageInfo imageInfo, Animatable anim) {
            hideShimmer();
        }

        @Override
        public void onIntermediateImageFailed(String id, Throwable throwable) {

        }

        @Override
        public void onFailure(String id, Throwable throwable) {

        }
    };


    /**
     * An id of 0 opens nothing. Tables are tried in the order Threads, ThreadsContent,
     * PublicThreads and the first non-null hit is opened; if none has the id, loadAndOpen fetches
     * the post and opens it when it arrives.
     */
    private void openContent(int id, View view, int position) {
        if (id != 0) {
            // Called for its side effect of filling the static database field, which the next
            // lines read directly.
            getDatabase(activity);
            Bundle b = new Bundle();

            ThumbnailItem data = database.findLatestThread(id, "Threads");
            if (data == null) {
                data = database.findLatestThread(id, "ThreadsContent");
                if (data == null) {
                    data = database.findLatestThread(id, "PublicThreads");
                }
            }
            if (data != null) {
                startDetail(view, data, position);
            } else {
                // loadSinglePost takes the id as a string.
                loadAndOpen(id + "", view, position);
            }

        }
    }

    /**
     * Sends the tapped item, its eid, the ids and items currently in the adapter (index-aligned,
     * from the same list), the origin page, a size-480 image path built from the content version,
     * a delete-enable flag and the view's transition name under the key from
     * R.string.transitionname.
     */
    private void startDetail(View view, ThumbnailItem item, int position) {

        final String transitionName = view.getTransitionName();
        Intent intent = new Intent(activity, FeedReactionsActivity.class);
        intent.putExtra("mainFeedThumbnailDTO", item);
        intent.putExtra("eId", item.getEid());

        // contentAdapter is non-null here because cells that can be tapped exist only after
        // bindContentGrid has set it.
        intent.putIntegerArrayListExtra("listMainFeedIds", contentAdapter.getIds());

        Bundle bundle = new Bundle();
        bundle.putSerializable("listMainFeeds", contentAdapter.getItems());
        intent.putExtra("bundleListMainFeeds", bundle);
        intent.putExtra("fromPage", "ContentFragment");
        intent.putExtra("imagePath", "https://cdn.example/" + item.getContentVersion() + ".png?s=480");
        intent.putExtra("NAV_FROM_CONTENT_FRAGMENT_ENABLE_DELETE", true);
        intent.putExtra(activity.getResources().getString(R.string.transitionname), transitionName);

        // From Lollipop on, the tapped thumbnail becomes a shared element; the exit callback posts
        // a full adapter refresh to the view's queue so every cell is rebound after the transition
        // ends.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            activity.setExitSharedElementCallback(new android.app.SharedElementCallback() {
                @Override
                public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                    view.post(() -> {
                        if (contentAdapter != null) {
                            contentAdapter.notifyDataSetChanged();
                        }
                    });
                }
            });
            androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new androidx.core.util.Pair<View, String>(view, transitionName));
            androidx.core.content.ContextCompat.startActivity(activity, intent, options.toBundle());
        } else {
            startActivity(intent);
        }
    }

    /**
     * Uses a one-off client whose loading hooks and onError do nothing, so a failed fetch just
     * opens nothing. On success the result is cast to ThumbnailItem, its retweet flag is cleared,
     * and startDetail opens it with the same view and position.
     */
    private void loadAndOpen(String id, View view, int position) {
        IxnoRixClient client = new IxnoRixClient(TAG) {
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
                    ThumbnailItem latestThreadDTO = (ThumbnailItem) data;
                    if (latestThreadDTO != null) {
                        latestThreadDTO.setToShowReTweet(false);
                    }
                    if (latestThreadDTO != null) {
                        startDetail(view, latestThreadDTO, position);
                    }

                }
            }
        };

        client.loadSinglePost(id);
    }

    /**
     * An offset of 1 appends to the existing adapter, as for scroll paging; any other value
     * rebuilds the grid with a new adapter. Example: refresh reaches here with 0 and replaces the
     * grid, while a scroll-triggered load with loadMode 1 appends.
     */
    private void applyResults(List<ThumbnailItem> contents, View view, int offset) {
        if (offset == 1) {
            // Relies on bindContentGrid having created contentAdapter on an earlier result.
            contentAdapter.addItems(contents);
        } else {
            bindContentGrid(view, contents);
        }
    }

    /**
     * Showing the no-feed layout also starts hiding the shimmer; before onCreateView has found the
     * layout the call does nothing.
     */
    private void setNoFeedVisible(boolean visible) {
        if (noFeedLayout != null) {
            if (visible) {
                hideShimmer();
                noFeedLayout.setVisibility(View.VISIBLE);
            } else {
                noFeedLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when both lists are non-empty and every eid in new_items also appears in
     * contentList, by a nested linear scan. Example: cached eids 5, 7, 9 with new 7, 9 gives true;
     * new 7, 10 stops at 10 and gives false. An empty cache always gives false, so the first page
     * is then always cached.
     */
    private boolean isSubsetOfContents(List<ThumbnailItem> new_items) {
        if (contentList.isEmpty() || new_items.isEmpty()) {
            return false;
        }

        boolean isSubElement = true;
        if (new_items != null && new_items != null) {
            for (int i = 0; i < new_items.size(); i++) {
                // Reset for each incoming item; if no cached eid matches, it stays false and ends
                // the outer loop.
                isSubElement = false;
                ThumbnailItem current = new_items.get(i);

                for (int j = 0; j < contentList.size(); j++) {
                    // Eids are compared by intValue, so equal values in different Integer objects
                    // still match.
                    if (contentList.get(j).getEid().intValue() == current.getEid().intValue()) {
                        isSubElement = true;
                        break;
                    }
                }
                if (!isSubElement) {
                    break;
                }
            }
        }

        return isSubElement;
    }

    /**
     * Stores msg in the fragment's arguments under the key "msg".
     */
    public static ContentFragment newInstance(String msg) {
        ContentFragment f = new ContentFragment();
        // Supply msg input as an argument.
        Bundle args = new Bundle();
        args.putString("msg", msg);
        f.setArguments(args);

        return f;
    }


    /**
     * Twelve identical labels give four rows of three gray cells; the labels are never drawn, only
     * their count sizes the placeholder grid.
     */
    private void setupGrid(final View view) {
        // Setup grid dummy
        GridView gridDummy = view.findViewById(R.id.content_grid_dummy);
        gridDummy.setNumColumns(3);
        List<String> data = new ArrayList<>(12);
        data.add("A");
        data.add("A");
        data.add("A");
        data.add("A");
        data.add("A");
        data.add("A");
        data.add("A");
        data.add("A");
        data.add("A");
        data.add("A");
        data.add("A");
        data.add("A");

        PlaceholderAdapter adapterDummy = new PlaceholderAdapter(gridDummy.getContext(), data);
        gridDummy.setAdapter(adapterDummy);
        adapterDummy.notifyDataSetChanged();

    }


    /**
     * doInBackground only hands back the response it was given, or null once the fragment is gone;
     * all caching and binding happen in onPostExecute on the UI thread. The weak reference keeps a
     * pending task from holding the fragment.
     */
    private static class ContentLoadTask extends AsyncTask<ThumbnailResponse, Void, ThumbnailResponse> {

        private WeakReference<ContentFragment> activityRef;
        private int page;

        ContentLoadTask(ContentFragment activity, int mode) {
            activityRef = new WeakReference<>(activity);
            // The constructor's mode becomes page; onDataLoaded passes the static loadMode, so
            // keys in loadedPages are load modes 0 or 1 rather than pageIndex values.
            page = mode;
        }

        @Override
        protected ThumbnailResponse doInBackground(ThumbnailResponse... params) {
            final ContentFragment activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(ThumbnailResponse result) {
            final ContentFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (result != null && result.getThumbnailContainer() != null) {
                // This runs on the UI thread, like the other readers of loadedPages,
                // contentList and Application.allThreads.
                activity.loadedPages.put(page, true);
                if (page == 0) {
                    // On the first page, if every incoming eid is already cached, the result
                    // becomes null. The grid is then left as it is, and the no-feed layout is
                    // shown only if the grid is empty.
                    if (activity.isSubsetOfContents(result.getThumbnailContainer())) {
                        result = null;
                    } else {
                        activity.cacheContents(result.getThumbnailContainer());
                    }
                }
            }
            // Runs whenever the fragment is still alive, whatever the result.
            activity.progressBar.setVisibility(View.GONE);
            // With no loader or no result, loading stops and the no-feed layout is shown if the
            // grid is empty.
            if (activity.loader == null || result == null) {
                activity.loadingText.setVisibility(View.GONE);
                activity.loading = false;
                if (activity.gridView.getAdapter() == null || activity.gridView.getAdapter().getCount() <= 0) {
                    activity.setNoFeedVisible(true);
                }
                return;
            }

            // The view that loadPage stored with setExtras is read back so bindContentGrid can
            // find the grid under it.
            List<ThumbnailItem> contents = result.getThumbnailContainer();
            // An empty container shows the no-feed layout whatever the grid already holds.
            if (result != null && contents != null && !contents.isEmpty()) {
                Object[] args = activity.loader.getExtras();
                View view = args != null && args.length > 0 ? (View) args[0] : null;
                activity.applyResults(contents, view, activity.loader.loadMode);
            } else {
                activity.setNoFeedVisible(true);
            }
            activity.loading = false;
        }
    }

    /**
     * The context is kept for system services in registerNetworkCallback and onDestroyView;
     * activity is taken only when already available.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (getActivity() != null) {
            activity = getActivity();
        }
    }

    /**
     * Order matters: the shimmer and placeholder are set up and the progress bar shown before
     * loading, and restoreContents runs before refresh so mode 0 can show cached items at once.
     * The network callback is registered last and removed in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.content_fragment, container, false);
        rootView = view;
        fragment = this;

        swipeRefresh = view.findViewById(R.id.swipe_refresh_content_grid_layout);
        swipeRefresh.setEnabled(true);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the current static mode and page rather than resetting to the
                // first page.
                loadPage(loadMode, pageIndex, rootView);
            }
        });

        shimmerLayout = view.findViewById(R.id.shimmer_content_grid_profile);

        setupGrid(view);
        gridView = view.findViewById(R.id.content_grid);
        loadingText = view.findViewById(R.id.grid_content_loading);
        noFeedLayout = view.findViewById(R.id.noFeedUI);
        noInternetText = view.findViewById(R.id.tv_no_internet_message);
        gotoCreatorButton = view.findViewById(R.id.btn_goto_creator);
        gotoCreatorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreator();
            }
        });

        progressBar = view.findViewById(R.id.pbar_loading_progress);
        progressBar.setVisibility(View.VISIBLE);
        restoreContents();
        refresh(view);
        registerNetworkCallback();
        return view;

    }

    @Override
    public void onResume(){
        super.onResume();
        removeDeletedContent();
    }

    /**
     * The callback reaches this fragment's views, so it is unregistered with the view; clearing
     * the field makes a second call skip this block.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (networkCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    // Adapter used by grid placeholder
    class PlaceholderAdapter extends BaseAdapter {
        private Context context;
        private List<String> labels;
        /**
         * Read while the adapter is built, so activity must already be set by onAttach.
         */
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int itemWidth = display.getWidth();

        public PlaceholderAdapter(Context context, List<String> labels) {
            this.context = context;
            this.labels = labels;
        } // Constructor

        @Override
        public int getCount() {
            return labels.size();
        } // getCount()

        @Override
        public Object getItem(int position) {
            return null;
        } // getItem(int)

        @Override
        public long getItemId(int position) {
            return 0;
        } // getItemId(int)

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi;
            if (convertView == null) {
                RelativeLayout rl = new RelativeLayout(activity);

                vi = rl;

                View view = new View(activity);
                // Example: a 1080-pixel-wide display gives 360 by 540 pixel cells.
                view.setLayoutParams(new AbsListView.LayoutParams(itemWidth / 3, itemWidth / 2));
                view.setBackground(context.getDrawable(R.color.gray_divider));

                rl.addView(view);

            } else {
                vi = convertView;
            }

            return vi;
        }
    }

    /**
     * Offline, it shows the no-internet text, hides the progress bar, stops the refresh spinner,
     * hides the shimmer and sends no request. Online, mode 0 with cached contentList shows the
     * cache at once before the response. The client is created on the first call and reused; later
     * calls only replace the extras and call loadUserContent again.
     */
    public void loadPage(int mode, final Integer page, final View view) {
        if (!AppUtils.isNetworkAvailable(activity)) {
            noInternetText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            hideShimmer();
            return;
        } else {
            noInternetText.setVisibility(View.GONE);
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
        }


        Boolean loaded = loadedPages.get(page);
        if (loaded != null) {
            setNoFeedVisible(false);
        }
        if (mode == 0 && contentList != null && !contentList.isEmpty()) {
            applyResults(contentList, view, page);
            loadingText.setVisibility(View.GONE);
            setNoFeedVisible(false);
        }

        loading = true;
        loadingText.setVisibility(View.VISIBLE);

        if (loader == null) {
            loader = new IxnoRixClient(TAG, 15) {
                @Override
                protected void showLoading() {
                    progressBar.setIndeterminate(true);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                protected void hideLoading() {

                }

                // Clearing loading lets a later scroll try paging again.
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
                        // The task caches and shows the result in onPostExecute, on the UI thread.
                        ThumbnailResponse result = (ThumbnailResponse) data;
                        // Passes the static loadMode as read when the data arrives, not when the
                        // request was sent.
                        new ContentLoadTask(fragment, loadMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
                    } else {
                        if (loader != null) {
                            loadingText.setVisibility(View.GONE);
                        }
                        // With no data the no-feed layout appears only for an empty grid, so items
                        // already shown stay.
                        if (gridView.getAdapter() == null || gridView.getAdapter().getCount() <= 0) {
                            setNoFeedVisible(true);
                        }
                        loading = false;
                        progressBar.setVisibility(View.GONE);
                    }
                }
            };
        }

        // Keep a reference of the grid's UI to use it once the data is loaded.
        loader.setExtras(new Object[]{view});
        loader.loadUserContent(mode, null);
    }

    /**
     * Resetting the static mode and page makes the next result rebuild the grid instead of
     * appending.
     */
    public void refresh(View view) {
        loadMode = 0;
        pageIndex = 0;
        loadPage(0, pageIndex, view);
    }


    /**
     * Only first-page results arrive here; both contentList and the app-wide
     * Application.allThreads are replaced by them, creating the latter on first use, so
     * restoreContents can read them back when the view is rebuilt.
     */
    private void cacheContents(List<ThumbnailItem> items) {
        contentList.clear();
        contentList.addAll(items);

        if (Application.allThreads == null) {
            Application.allThreads = new ArrayList<>();
        }
        Application.allThreads.clear();
        Application.allThreads.addAll(items);
    }

    /**
     * Keeps an existing contentList instance; it is overwritten from Application.allThreads only
     * when that list exists.
     */
    private void restoreContents() {
        if (contentList == null) {
            contentList = new ArrayList<>();
        }
        if (Application.allThreads != null) {
            contentList.clear();
            contentList.addAll(Application.allThreads);
        }
    }

    /**
     * Each call makes a new adapter with the given items and replaces the old one, so earlier
     * items are dropped. The scroll listener drives paging through loadPage.
     */
    public void bindContentGrid(View view, List<ThumbnailItem> items) {
        GridView grid = view.findViewById(R.id.content_grid);
        grid.setNumColumns(3);

        contentAdapter = new ContentAdapter(activity.getApplicationContext(), items);
        grid.setAdapter(contentAdapter);

        grid.setOnScrollListener(new GridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging is armed only during user scrolling, so onScroll calls from layout alone,
                // such as a short list filling the screen, do not load more.
                if (scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    canLoadMore = true;
                } else {
                    canLoadMore = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end is reached when the visible range covers the last item. Example: first
                // 9, visible 6, total 15 gives 15 >= 15 and triggers a load.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    if (loading || !canLoadMore) {
                        return;
                    }
                    pageIndex++;
                    loadMode = 1;
                    loadPage(loadMode, pageIndex, view);
                    // Disarmed so that another page needs a fresh touch or fling.
                    canLoadMore = false;
                }
            }
        });
    }

    /**
     * Only a visible shimmer is hidden, one second later; each call while it is still visible
     * posts its own delayed hide.
     */
    private void hideShimmer() {
        if (shimmerLayout != null) {
            if (shimmerLayout.getVisibility() == View.VISIBLE) {
                shimmerLayout.postDelayed(() -> {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                }, 1000);
            }
        }
    }

    /**
     * Stored as the tag of each cell's RelativeLayout, so a reused cell finds its image without
     * searching its children.
     */
    private static class ViewHolder {
        SimpleDraweeView imageView;
    }

    /**
     * Holds its own item list, filled by copying in addItems, so removeDeletedContent has to edit
     * it as well as contentList.
     */
    public class ContentAdapter extends BaseAdapter {
        private Context context;
        ArrayList<ThumbnailItem> items;
        /**
         * One builder serves every cell; getView sets the request, old controller and listener
         * again before each build.
         */
        private final com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int itemWidth = display.getWidth();

        /**
         * items stays null until addItems creates it here.
         */
        public ContentAdapter(Context context, List<ThumbnailItem> items) {
            this.context = context;
            addItems(items);
        }

        public void clear() {
            items.clear();
        }

        public void addItems(List<ThumbnailItem> content) {
            if (items == null) {
                items = new ArrayList<>();
            }
            items.addAll(content);
            notifyDataSetChanged();
        }


        /**
         * Ids come out in adapter order, matching getItems index for index for the detail screen.
         */
        public ArrayList<Integer> getIds() {
            ArrayList<Integer> out = new ArrayList<>();
            if (items != null) {
                for (ThumbnailItem item : items) {
                    out.add(item.getEid());
                }
            }
            return out;
        }

        /**
         * Returns the live list, so removing from it changes what the grid shows after
         * notifyDataSetChanged.
         */
        public ArrayList<ThumbnailItem> getItems() {
            return items == null ? new ArrayList<>() : items;
        }

        @Override
        public int getCount() {
            return items.size();
        } // getCount()

        @Override
        public Object getItem(int position) {
            return null;
        } // getItem(int)

        @Override
        public long getItemId(int position) {
            return 0;
        } // getItemId(int)

        // Creates or reuses a cell holding the thumbnail image
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final SimpleDraweeView frameHolder;
            View v;

            // The tag is a ViewHolder because every cell this adapter creates gets one below.
            if (convertView != null) {
                v = convertView;
                ViewHolder holder = (ViewHolder) v.getTag();
                frameHolder = holder.imageView;

            } else {
                SimpleDraweeView holder = new SimpleDraweeView(context);
                RelativeLayout rl = new RelativeLayout(activity);
                holder.setLayoutParams(new AbsListView.LayoutParams(itemWidth / 3, itemWidth / 2));
                holder.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // This tag is on the image itself; the ViewHolder tag goes on the enclosing
                // layout.
                holder.setTag("image");

                v = rl;

                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                rl.addView(holder);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageView = holder;
                v.setTag(viewHolder);

                frameHolder = holder;
            }
            final ThumbnailItem item = items.get(position);
            // String resource plus eid gives each item its own transition name, which startDetail
            // reads back from the tapped view.
            frameHolder.setTransitionName(activity.getResources().getString(R.string.mainContentView) + item.getEid());
            // Recycled cells get a fresh listener so a tap opens the item now bound, not the one
            // previously shown there.
            frameHolder.setOnClickListener(null);
            final SimpleDraweeView clickImage = frameHolder;
            frameHolder.setOnClickListener((View v1) -> openContent(item.getEid(), clickImage, position));


            // Thumbnails request size 250, while startDetail passes a size-480 path.
            Uri uri = Uri.parse("https://cdn.example/" + item.getContentVersion() + ".png?s=250");
            com.facebook.imagepipeline.request.ImageRequestBuilder request = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(uri);
            request.setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH);
            // FULL_FETCH allows the request to go to the network, not just to caches.
            request.setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH);
            com.facebook.imagepipeline.request.ImageRequest imageRequest = request.build();
            controllerBuilder.setImageRequest(imageRequest);
            // Passing the cell's current controller lets Fresco reuse it when the cell is
            // recycled.
            controllerBuilder.setOldController(frameHolder.getController());
            controllerBuilder.setTapToRetryEnabled(false);
            controllerBuilder.setControllerListener(imageListener);
            frameHolder.setController(controllerBuilder.build());

            return v;
        }
    }

    /**
     * The request lists both cellular and Wi-Fi transports, so it matches a network with either.
     * onAvailable can fire off the UI thread, so the shimmer and the reload of the current mode
     * and page are posted through runOnUiThread. onCapabilitiesChanged sets networkChanged; the
     * other overrides only call super.
     */
    private void registerNetworkCallback() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shimmerLayout.setVisibility(View.VISIBLE);
                            shimmerLayout.startShimmer();
                            loadPage(loadMode, pageIndex, rootView);
                        }
                    });
                }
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

        };
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    /**
     * AppUtils.volumeOn with AppUtils.volumeLevel not -1 marks one eid to drop. The first matching
     * item leaves contentList and the loop stops right away, since iterating on after a remove
     * would throw; the same eid is then removed from the adapter's list by index.
     * AppUtils.isPaused is set only when an adapter exists, and the marker is cleared whenever the
     * check passed, even if contentList is null.
     */
    private void removeDeletedContent(){
        if (AppUtils.volumeOn && AppUtils.volumeLevel.intValue() != -1) {
            if (contentList != null) {
                for (ThumbnailItem item : contentList) {
                    if (item.getEid().intValue() == AppUtils.volumeLevel.intValue()) {
                        contentList.remove(item);
                        break;
                    }
                }

                // The adapter holds its own copy of the items, so the same item is removed from
                // it as well.
                if (contentAdapter != null) {
                    ArrayList<ThumbnailItem> shown = contentAdapter.getItems();
                    for (int i = 0; i < shown.size(); i++) {
                        if (shown.get(i).getEid().intValue() == AppUtils.volumeLevel.intValue()) {
                            shown.remove(i);
                            break;
                        }
                    }
                    contentAdapter.notifyDataSetChanged();
                    AppUtils.isPaused = true;
                }
            }

            AppUtils.volumeOn = false;
            AppUtils.volumeLevel = -1;
        }
    }
    /**
     * Opens CreatorActivity in non-reply mode, reordering an existing instance to the front, and
     * finishes the hosting activity.
     */
    public void openCreator() {
        Intent wyrIntent = new Intent(activity, CreatorActivity.class);
        wyrIntent.putExtra("IS_REPLYMODE", false);
        wyrIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        wyrIntent.putExtra("BACKFROM_ACTIVITY", "PROFILE_ACTIVITY");
        startActivity(wyrIntent);
        activity.finish();
    }


}
