/*
 * Shows another user's liked content as a three-column grid of thumbnails, loaded through
 * IxnoRixClient. onCreateView fills a placeholder grid of twelve gray cells under a shimmer, posts
 * retryLoad after 100 ms and registers a network callback that reloads the current page when a
 * cellular or Wi-Fi network becomes available. loadPage builds the client once and requests liked
 * content; a non-null response goes to PhotoLoadTask, which records the page as loaded off the
 * main thread and then either appends to the grid adapter or binds a fresh one, depending on the
 * client's loadMode. Scrolling to the end advances page, sets fetchType to 1 and loads again, with
 * the loading flag keeping requests from overlapping. Tapping a thumbnail opens
 * FeedReactionsActivity with the whole item list and a shared-element transition.
 */
package com.welderex.profile.content;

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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welderex.FeedReactionsActivity;
import com.welderex.api.IxnoRixClient;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AnotherUserLikedContentFragment extends Fragment {

    /**
     * Also passed as the first argument when the IxnoRixClient is built in loadPage.
     */
    public static final String TAG = AnotherUserLikedContentFragment.class.getName();
    /**
     * Per instance, so the page counter and the fetch type are not shared with other instances of
     * this fragment and survive the view being recreated.
     */
    private int page = 0;
    private int fetchType = 0;
    private RelativeLayout noFeedLayout;
    private Context context;
    private ContentGridAdapter gridAdapter;
    private ProgressBar loadingProgress;
    private TextView noInternetText;
    private RelativeLayout rootLayout = null;
    Integer userId = -1;
    /**
     * Set in onCreate and handed to PhotoLoadTask, which holds it only weakly.
     */
    private AnotherUserLikedContentFragment currentFragment;
    private androidx.fragment.app.FragmentActivity activity;
    /**
     * Written by PhotoLoadTask on a background thread and read by loadPage on the UI thread, so
     * both sides lock on this object.
     */
    private SparseBooleanArray loadedPages = new SparseBooleanArray();
    /**
     * Set true by loadPage and cleared by onError and onPostExecute; the scroll listener fetches
     * more only while it is false.
     */
    boolean loading = false;
    /**
     * Built lazily by the first loadPage call and reused, so its callbacks and loadMode persist
     * across pages.
     */
    private IxnoRixClient loader = null;
    private boolean networkChanged;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Shared by every grid cell's controller; only onFinalImageSet acts, so the shimmer starts
     * hiding once a thumbnail finishes loading.
     */
    private com.facebook.drawee.controller.ControllerListener<com.facebook.imagepipeline.image.ImageInfo> imageListener = new com.facebook.drawee.controller.ControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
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
        public void onFailure(String id, Throwable throwable) {

        }

        @Override
        public void onSubmit(String id, Object callerContext) {

        }

    };

    private ShimmerFrameLayout shimmerLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the system service lookups and for unregistering the network callback after the
        // fragment's view is gone.
        this.context = context;
        if (getActivity() != null)
            this.activity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent; userId keeps -1 only when there are
            // no arguments at all.
            userId = 	getArguments().getInt("TAG_ANOTHER_USER_PROFILE_ID");
        }
        currentFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_another_user_liked_content, container, false);
        noFeedLayout = rootView.findViewById(R.id.noFeedUI);
        shimmerLayout = (ShimmerFrameLayout) rootView.findViewById(R.id.shimmer_content_grid_like);
        // Builds the placeholder grid first, so gray cells fill the shimmer while the real request
        // is pending.
        populateDummyGrid(rootView);

        noInternetText = rootView.findViewById(R.id.tv_no_internet_message);
        loadingProgress = rootView.findViewById(R.id.pbar_loading_progress);
        loadingProgress.setVisibility(View.VISIBLE);
        // The layout's root must be a RelativeLayout, otherwise this cast throws; showLoading and
        // PhotoLoadTask look views up through it.
        rootLayout = (RelativeLayout) rootView;

        // Posting on the view runs retryLoad on the UI thread 100 ms later, after this method has
        // returned the view.
        rootView.postDelayed(() -> retryLoad(), 100);

        // The callback is registered on each onCreateView call and unregistered in onDestroyView.
        registerNetworkListener();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The callback reaches this fragment's views; unregistering here stops onAvailable from
        // reloading into a view that no longer exists.
        if (networkCallback != null) {
            ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        super.onDestroyView();
    }

    /**
     * Twelve labels give four rows of three placeholder cells; only the count matters, since
     * getView never reads a label.
     */
    private void populateDummyGrid(View rootView) {
        GridView contentGrid = rootView.findViewById(R.id.content_grid_dummy);
        contentGrid.setNumColumns(3);
        List<String> labels = new ArrayList<>(12);
        labels.add("A");
        labels.add("A");
        labels.add("A");
        labels.add("A");
        labels.add("A");
        labels.add("A");
        labels.add("A");
        labels.add("A");
        labels.add("A");
        labels.add("A");
        labels.add("A");
        labels.add("A");
        PlaceholderGridAdapter adapter = new PlaceholderGridAdapter(contentGrid.getContext(), labels);

        contentGrid.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Its display fields are initialized from activity when the adapter is constructed, so it
     * needs onAttach to have run.
     */
    class PlaceholderGridAdapter extends BaseAdapter {
        private Context context;
        private List<String> labels;

        Display display = activity.getWindowManager().getDefaultDisplay();
        final int screenWidth = display.getWidth();

        public PlaceholderGridAdapter(Context context, List<String> labels) {
            this.context = context;
            this.labels = labels;
        }

        @Override
        public int getCount() {
            return labels.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Every cell looks the same, so a recycled view is returned untouched.
            if (view == null){
                RelativeLayout container = new RelativeLayout(activity);
                view = container;
                View textView = new View(activity);
                // Cells are a third of the screen wide and half of it high, with integer division;
                // a 1080 px wide screen gives 360 by 540 px.
                textView.setLayoutParams(new GridView.LayoutParams(screenWidth / 3 , screenWidth / 2));
                textView.setBackground(context.getDrawable(R.color.gray_divider));
                container.addView(textView);
            }

            return view;
        }
    }


    /**
     * Acts only while the shimmer is visible and hides it one second later; each call made before
     * then posts its own delayed stop, which repeats the same two steps.
     */
    private void hideShimmer() {
        if (shimmerLayout != null && shimmerLayout.getVisibility() == View.VISIBLE){
            shimmerLayout.postDelayed(() -> {
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
            }, 1000L);
        }
    }

    /**
     * Needs rootLayout, so it only works after onCreateView; switching off also starts hiding the
     * shimmer.
     */
    private void showLoading(boolean isOn) {
        View layoutView = rootLayout.findViewById(R.id.grid_content_loading);
        if (isOn)
            layoutView.setVisibility(View.VISIBLE);
        else {
            layoutView.setVisibility(View.GONE);
            hideShimmer();
        }
    }

    public AnotherUserLikedContentFragment() {
        // Required empty public constructor
    }

    /**
     * The title goes under "msg"; ProfileContentPagerAdapter later calls setArguments, which
     * replaces this bundle with its session bundle.
     */
    public static AnotherUserLikedContentFragment newInstance(String someTitle) {
        AnotherUserLikedContentFragment contentFragment = new AnotherUserLikedContentFragment();
        Bundle args = new Bundle();
        args.putString("msg", someTitle);
        contentFragment.setArguments(args);
        return contentFragment;
    }

    /**
     * Matches networks with a cellular or Wi-Fi transport; the system calls onAvailable off the
     * main thread, hence the switch to the UI thread below.
     */
    private void registerNetworkListener() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        // listen on cellular and WIFI networks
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
                            // Restarts the shimmer and reloads with whatever fetchType and page
                            // were last set, so a reconnect repeats the page that was pending.
                            shimmerLayout.setVisibility(View.VISIBLE);
                            shimmerLayout.startShimmer();
                            loadPage(fetchType, page);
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
     * pageNumber is unboxed as the SparseBooleanArray key, so it must not be null; missing keys
     * read as false, and a page already marked loaded just hides the loading overlay.
     */
    public void loadPage(final int type, final Integer pageNumber) {
        boolean pageLoaded;
        synchronized (loadedPages) {
            pageLoaded = loadedPages.get(pageNumber);
        }
        if (pageLoaded){
            showLoading(false);
        }
        loading = true;
        // The empty-state view is hidden before each request; onDataLoaded or onPostExecute shows
        // it again when nothing arrives.
        noFeedLayout.setVisibility(View.GONE);

        // The anonymous client is created on the first call only; later calls reuse it and hide
        // the loading overlay before requesting.
        if (loader == null) {
            loader = new IxnoRixClient(TAG, 100) {
                @Override
                public void onError() {
                    // Clearing the flag lets the scroll listener trigger another fetch after a
                    // failed one.
                    AnotherUserLikedContentFragment.this.loading = false;
                    loadingProgress.setVisibility(View.GONE);
                    AnotherUserLikedContentFragment.this.showLoading(false);
                }

                @Override
                public void onDataLoaded(Object data) {
                    // A null result shows the empty state, while a non-null one is processed by
                    // PhotoLoadTask before the grid changes.
                    if (data != null) {
                        noFeedLayout.setVisibility(View.GONE);
                        loadingProgress.setVisibility(View.GONE);
                        ThumbnailResponse response = (ThumbnailResponse) data;
                        // The page index handed to the task is the fragment's current page, and
                        // onPostExecute reads the client's loadMode to choose append or rebind.
                        PhotoLoadTask loadTask = new PhotoLoadTask(currentFragment, AnotherUserLikedContentFragment.this.page);
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
                    } else {
                        noFeedLayout.setVisibility(View.VISIBLE);
                    }
                    // Runs in both branches, so the overlay is hidden whether or not data arrived.
                    AnotherUserLikedContentFragment.this.showLoading(false);
                }

                @Override
                protected void hideLoading() {
                    loadingProgress.setVisibility(View.GONE);
                }

                @Override
                protected void showLoading() {
                    AnotherUserLikedContentFragment.this.showLoading(true);
                    loadingProgress.setVisibility(View.VISIBLE);
                }

            };
        } else
            showLoading(false);

        // Only the type and user id reach the client; the id becomes a string by concatenation, so
        // 42 is sent as "42".
        loader.loadLikedContent(type, userId+"");
    }

    /**
     * Builds a new adapter each time, which replaces any items shown before; the scroll listener
     * keeps this response and its total.
     */
    public void bindContent(View rootView, ThumbnailResponse response) {
        List<ThumbnailItem> items = response.getThumbnailContainer();
        GridView contentGrid = rootView.findViewById(R.id.content_grid);
        contentGrid.setNumColumns(3);
        gridAdapter = new ContentGridAdapter(activity.getApplicationContext(), items);
        contentGrid.setAdapter(gridAdapter);

        contentGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //Load more images
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // The total comes from the response captured when the grid was bound;
                    // totalItemCount counts the cells of every page appended since.
                    if ((totalItemCount < response.getTotal()) && !loading) {
                        // With a total of 40, 15 cells in the grid and no load running, page goes
                        // from 0 to 1 and the next request uses fetchType 1.
                        page = page + 1;
                        fetchType = 1;
                        loadPage(fetchType, page);
                    }
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
    }

    /**
     * Holds the thumbnails shown in the grid; addItems extends the list, and getLikedIds and
     * getItems give the list to FeedReactionsActivity on a tap.
     */
    public class ContentGridAdapter extends BaseAdapter {
        /**
         * One builder serves every cell; getView resets the request, old controller and listener
         * before each build, so no setting leaks between cells.
         */
        private final com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();

        private Context context;

        Display display = activity.getWindowManager().getDefaultDisplay();
        final int screenWidth = display.getWidth();

        /**
         * Returns the eids in grid order, matching the list from getItems.
         */
        public ArrayList<Integer> getLikedIds() {
            ArrayList<Integer> mainFeedIds = new ArrayList<>();

            if (items != null) {
                for (ThumbnailItem feed : items) {
                    mainFeedIds.add(feed.getEid());
                }
            }
            return mainFeedIds;
        }

        ArrayList<ThumbnailItem> items;

        /**
         * Creates the list on first use; the lists passed in come from getThumbnailContainer,
         * which PhotoLoadTask checks for null before calling bindContent or this method.
         */
        public void addItems(List<ThumbnailItem> someItems) {
            if (items == null)
                items = new ArrayList<>();

            items.addAll(someItems);
            notifyDataSetChanged();
        }

        /**
         * Returns the adapter's own list when one exists, and a new empty list otherwise.
         */
        public ArrayList<ThumbnailItem> getItems() {
            if (items == null){
                return new ArrayList<>();
            }

            return items;
        }

        public ContentGridAdapter(Context context, List<ThumbnailItem> items) {
            display.getHeight();
            this.context = context;
            addItems(items);
        }

        @Override
        public int getCount() {
            // items is never null here, because the constructor's addItems call creates it.
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            final ThumbnailItem item;
            View rowView = view;
            // reuse views
            SimpleDraweeView imageView;
            // A recycled row carries its ViewHolder as a tag, giving back the image view without a
            // search.
            if (rowView != null) {
                // get holder back
                final ViewHolder holder = (ViewHolder) view.getTag();
                imageView = holder.image;
            } else {
                // build the cell view
                imageView = new SimpleDraweeView(context);
                // Cells are sized like the placeholders, a third of the screen wide and half high,
                // so the real grid lines up with the shimmer grid.
                imageView.setLayoutParams(new GridView.LayoutParams(screenWidth / 3 , screenWidth / 2));
                imageView.setScaleType(SimpleDraweeView.ScaleType.CENTER_CROP);
                imageView.setTag("image");

                RelativeLayout container = new RelativeLayout(activity);
                rowView = container;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                container.addView(imageView);

                // configure view holder
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.image = imageView;
                rowView.setTag(viewHolder);
            }

            item = items.get(i);
            // The name joins a string resource with the item's eid, so each item's image gets its
            // own name for the shared-element transition.
            imageView.setTransitionName(activity.getResources().getString(R.string.mainContentView) + item.getEid());
            imageView.setOnClickListener(null);
            final SimpleDraweeView sharedView = imageView;
            // The listener captures the item bound at this position, so a recycled cell always
            // opens the item it currently shows.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, FeedReactionsActivity.class);
                    intent.putExtra("mainFeedThumbnailDTO", item);
                    intent.putExtra("eId", item.getEid());
                    // Reads the fragment's current adapter, the one last bound by bindContent, for
                    // the id list and the item list.
                    intent.putIntegerArrayListExtra("listMainFeedIds", gridAdapter.getLikedIds());
                    Bundle feedBundle = new Bundle();
                    feedBundle.putSerializable("listMainFeeds", gridAdapter.getItems());
                    intent.putExtra("bundleListMainFeeds", feedBundle);
                    intent.putExtra("fromPage", "AnotherUserLikedContentFragment");
                    intent.putExtra("anotherUserId", userId);
                    // The detail screen gets the s=480 image URL, while the cell itself loads
                    // s=250.
                    intent.putExtra("imagePath", "https://cdn.example/" + item.getContentVersion() + ".png?s=480");
                    intent.putExtra(AnotherUserContentFragment.disableDeleteExtra, true);

                    final String transitionName1 = sharedView.getTransitionName();
                    intent.putExtra(activity.getResources().getString(R.string.transitionname), transitionName1);
                    // Scene transitions need API 21; older devices start the activity without the
                    // shared element.
                    if (Build.VERSION.SDK_INT >= 21) {
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(activity,
                                        new androidx.core.util.Pair<View, String>(sharedView, transitionName1));
                        ContextCompat.startActivity(activity, intent, options.toBundle());
                    } else {
                        startActivity(intent);
                    }
                }
            });

            // High priority, with a full network fetch allowed, so a thumbnail that is not cached
            // is still downloaded.
            com.facebook.imagepipeline.request.ImageRequestBuilder requestBuilder = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse("https://cdn.example/" + item.getContentVersion() + ".png?s=250"));
            requestBuilder.setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH);
            requestBuilder.setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH);
            com.facebook.imagepipeline.request.ImageRequest request = requestBuilder.build();

            controllerBuilder.setImageRequest(request);
            // Passing the recycled view's controller lets Fresco reuse it instead of building a
            // fresh one.
            controllerBuilder.setOldController(imageView.getController());
            controllerBuilder.setTapToRetryEnabled(false);
            controllerBuilder.setControllerListener(imageListener);
            imageView.setController(controllerBuilder.build());

            return rowView;
        }
    }

    /**
     * Stored as the tag of each row container by ContentGridAdapter.getView.
     */
    private static class ViewHolder {
        SimpleDraweeView image;
    }

    /**
     * Static, holding the fragment only weakly, so a pending task does not keep the fragment
     * alive; both steps stop quietly when it has been collected.
     */
    private static class PhotoLoadTask extends AsyncTask<ThumbnailResponse, Void, ThumbnailResponse> {
        private WeakReference<AnotherUserLikedContentFragment> fragmentRef;
        /**
         * The fragment's page value when the data arrived, used as the key in loadedPages.
         */
        private int pageIndex;

        PhotoLoadTask(AnotherUserLikedContentFragment fragment, int pageIndex) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.pageIndex = pageIndex;
        }

        protected ThumbnailResponse doInBackground(ThumbnailResponse... input) {
            AnotherUserLikedContentFragment fragment = fragmentRef.get();
            if (fragment == null) return null;

            ThumbnailResponse result = null;
            try {
                result = input[0];
                // A page counts as loaded only when its response has a thumbnail list; if an
                // exception occurs, the result already read is still returned.
                if ((result != null) && (result.getThumbnailContainer() != null)) {
                    synchronized (fragment.loadedPages) {
                        fragment.loadedPages.put(pageIndex, true);
                    }
                }
            } catch (Exception e) {
            }

            return result;
        }

        protected void onPostExecute(ThumbnailResponse result) {
            AnotherUserLikedContentFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            fragment.loadingProgress.setVisibility(View.GONE);

            if (result != null && result.getThumbnailContainer() != null) {
                fragment.loading = false;
                // Mode 1 appends to the adapter already in the grid, whose cast assumes an earlier
                // bindContent; any other mode rebuilds the grid through bindContent.
                if (fragment.loader.loadMode == 1) {
                    GridView gv = fragment.rootLayout.findViewById(R.id.content_grid);
                    ((ContentGridAdapter) gv.getAdapter()).addItems(result.getThumbnailContainer());
                } else {
                    fragment.bindContent(fragment.rootLayout, result);
                }
            } else {
                // A null response or missing list clears the loading flag and shows the empty
                // state instead of changing the grid.
                fragment.loading = false;
                fragment.showLoading(false);
                fragment.noFeedLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called 100 ms after the view is created; when AppUtils reports no network it shows the
     * offline message and stops before any request.
     */
    public void retryLoad() {
        if (!AppUtils.isNetworkAvailable(activity)) {
            noInternetText.setVisibility(View.VISIBLE);
            loadingProgress.setVisibility(View.GONE);
            return;
        }

        noInternetText.setVisibility(View.GONE);

        loadPage(fetchType, page);
    }
}
