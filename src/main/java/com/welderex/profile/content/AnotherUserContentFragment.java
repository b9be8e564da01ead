/*
 * Shows another user's content as a three-column grid of thumbnails, loaded page by page. When the
 * view is created, a placeholder grid and a shimmer cover the screen while an IxnoRixClient
 * request runs. Its onDataLoaded callback passes the response to LoadContentTask, which records
 * the page in loadedPages and then either builds the grid or appends to the existing adapter. The
 * scroll listener asks for the next page near the end of the grid, and a network callback reloads
 * the current tab and page whenever a cellular or Wi-Fi network becomes available. The fields
 * page, tabType, loading and loadedPages are shared by these paths.
 */
package com.welderex.profile.content;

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

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welderex.FeedReactionsActivity;
import com.welderex.api.IxnoRixClient;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AnotherUserContentFragment extends Fragment {
    public static final String TAG = AnotherUserContentFragment.class.getName();
    /**
     * Held per instance, so each fragment keeps its own grid adapter, root view, page counter and
     * tab type.
     */
    private ContentGridAdapter gridAdapter;
    private RelativeLayout rootView = null;
    /**
     * Stays -1 unless onCreate finds arguments. loadPage sends it to the client as a decimal
     * string, for example "-1" or "42".
     */
    Integer anotherUserId = -1;
    /**
     * Starts at 0 and only grows, one step per scroll-triggered load. LoadContentTask is tagged
     * with its value at the moment a response arrives.
     */
    private int page = 0;
    /**
     * 0 for the first load. The scroll listener switches it to 1 before each further page.
     */
    private int tabType = 0;
    /**
     * Key of the boolean extra that every thumbnail click sets to true on the
     * FeedReactionsActivity intent.
     */
    public static String disableDeleteExtra = "NAV_FROM_ANOTHER_USER_PROFILE_DISABLE_DELETE";
    private RelativeLayout noFeedLayout;
    /**
     * Written by LoadContentTask under its pageId, the page counter of the request.
     */
    private SparseBooleanArray loadedPages = new SparseBooleanArray();
    /**
     * Set on every loadPage call and cleared when LoadContentTask handles a response; while true,
     * the scroll listener asks for no further pages.
     */
    boolean loading = false;
    private ShimmerFrameLayout shimmerLayout;
    private IxnoRixClient pageLoader = null;
    private TextView noInternetMessage;
    private ProgressBar progressBar;
    private boolean connectionChanged;
    private androidx.fragment.app.FragmentActivity activity;
    private Context context;
    private AnotherUserContentFragment fragment;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * One listener shared by every grid cell's controller. Only onFinalImageSet acts: the first
     * thumbnail that finishes decoding starts the delayed shimmer hide, and later ones find it
     * already hidden or pending.
     */
    private com.facebook.drawee.controller.ControllerListener<com.facebook.imagepipeline.image.ImageInfo> imageListener = new com.facebook.drawee.controller.ControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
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
        public void onRelease(String id) {

        }

        @Override
        public void onFailure(String id, Throwable throwable) {

        }

        @Override
        public void onSubmit(String id, Object extraData) {

        }
    };

    /**
     * The twelve entries give four rows of three gray cells. PlaceholderGridAdapter reads only the
     * list size, never the strings.
     */
    private void populateDummyGrid(View rootView){
        GridView gridView = rootView.findViewById(R.id.content_grid_dummy);
        gridView.setNumColumns(3);

        List<String> dummy = new ArrayList<String>(12);
        dummy.add("A");
        dummy.add("A");
        dummy.add("A");
        dummy.add("A");
        dummy.add("A");
        dummy.add("A");
        dummy.add("A");
        dummy.add("A");
        dummy.add("A");
        dummy.add("A");
        dummy.add("A");
        dummy.add("A");

        BaseAdapter adapter = new PlaceholderGridAdapter(gridView.getContext(), dummy);

        gridView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public AnotherUserContentFragment() {
    }

    /**
     * Reads the rootView field, so onCreateView must assign it before anything calls this.
     */
    private void setLoadingVisible(boolean visibility) {
        // Hiding the overlay also starts the shimmer hide, so every setLoadingVisible(false) call
        // in loadPage and its callbacks clears both.
        View loadingView = rootView.findViewById(R.id.grid_content_loading);
        if (visibility) {
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadingView.setVisibility(View.GONE);
            hideShimmer();
        }
    }

    /**
     * The text is stored under "msg". onCreate reads only the user id key from the arguments.
     */
    public static AnotherUserContentFragment newInstance(String message) {
        AnotherUserContentFragment fragment = new AnotherUserContentFragment();
        Bundle arguments = new Bundle();
        arguments.putString("msg", message);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The visibility check runs when this is called, not when the runnable runs, so each call made
     * while the shimmer is visible posts its own one-second delayed stop-and-hide.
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
     * Needs the context from onAttach. Adding two transport types makes the request match a
     * network with either transport.
     */
    private void registerNetworkListener() {

        // Network manager to check for network changes
        ConnectivityManager connectivityMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();

        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        // The system calls these methods off the main thread, so onAvailable posts its view work
        // to the UI thread through the activity.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Networks already connected when the callback is registered are also reported, so
                // this can run just after onCreateView and load the current tabType and page a
                // second time.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shimmerLayout.setVisibility(View.VISIBLE);
                            shimmerLayout.startShimmer();
                            loadPage(tabType, page);
                        }
                    });
                }
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                connectionChanged = true;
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

        // The callback stays registered until onDestroyView unregisters it with the same object.
        NetworkRequest n = builder.build();
        connectivityMngr.registerNetworkCallback(n, networkCallback);

    }

    private void logProgressVisibility() {
        String str;
        if (progressBar.getVisibility() == View.VISIBLE) {
            str = "progress visible";
        } else {
            str = "progress NOT visible";
        }
        AppLog.verbose("VISIBILITY", str);
    }

    /**
     * The page argument is used only for the loadedPages check. The request itself carries tab and
     * user id, and the response is later tagged with the page field, not this argument.
     */
    public void loadPage(int tab, Integer page) {
        // The loading overlay is hidden here only for a page loaded before.
        boolean pageLoaded;
        synchronized (loadedPages) {
            pageLoaded = loadedPages.get(page);
        }
        if (pageLoaded) {
            setLoadingVisible(false);
        }

        loading = true;
        noFeedLayout.setVisibility(View.GONE);

        // The client is created once and reused for every later load. Its callbacks close over
        // this fragment and use its views, so they stay valid only while the view exists.
        if (pageLoader == null) {
            pageLoader = new IxnoRixClient(TAG, 100) {
                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                    logProgressVisibility();
                    setLoadingVisible(false);
                }

                @Override
                public void onDataLoaded(Object data) {
                    // A non-null result must be a ThumbnailResponse. It is processed off the UI
                    // thread by a LoadContentTask on the shared thread pool. A null result shows
                    // the no-feed layout instead.
                    if (data != null) {
                        noFeedLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        logProgressVisibility();
                        ThumbnailResponse response = (ThumbnailResponse) data;
                        // Reads the field, not the loadPage argument. For example, after the
                        // scroll listener has moved page to 1, this response is recorded as page 1
                        // even if the request began earlier.
                        LoadContentTask task = new LoadContentTask(fragment, AnotherUserContentFragment.this.page);
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
                    } else {
                        setLoadingVisible(false);
                        noFeedLayout.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        logProgressVisibility();
                    }
                    // Runs on both branches, so the overlay and shimmer are always cleared once
                    // data arrives. The task may still be running at that point.
                    setLoadingVisible(false);
                }

                @Override
                protected void hideLoading() {
                    progressBar.setVisibility(View.GONE);
                    logProgressVisibility();
                }

                @Override
                protected void showLoading() {
                    setLoadingVisible(true);
                    progressBar.setVisibility(View.VISIBLE);
                    logProgressVisibility();
                }

            };
        } else {
            // On a reused client the overlay is hidden before the request instead of relying on
            // showLoading.
            setLoadingVisible(false);
        }
        pageLoader.loadUserContent(tab, anotherUserId + "");
    }

    /**
     * Holds the fragment only weakly. Each step returns early once the fragment has been
     * collected, so a finished request does not keep a destroyed fragment alive.
     */
    private static class LoadContentTask extends AsyncTask<ThumbnailResponse, Void, ThumbnailResponse> {
        private WeakReference<AnotherUserContentFragment> fragmentRef;
        private int pageId;

        LoadContentTask(AnotherUserContentFragment fragment, int pageId) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.pageId = pageId;
        }

        /**
         * Leaves the response unchanged. It marks the page as loaded only when there is a
         * thumbnail list, and does so under the same lock that loadPage reads with.
         */
        @Override
        protected ThumbnailResponse doInBackground(ThumbnailResponse... feedResponse) {
            AnotherUserContentFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            ThumbnailResponse response = null;
            try {
                response = feedResponse[0];
                if (response != null && response.getThumbnailContainer() != null) {
                    synchronized (fragment.loadedPages) {
                        fragment.loadedPages.put(pageId, true);
                    }
                }
            } catch (Exception ex) {
                // ignored
            }
            return response;
        }

        /**
         * Runs on the UI thread, where adapter and view changes are allowed.
         */
        @Override
        protected void onPostExecute(ThumbnailResponse feedResponse) {
            AnotherUserContentFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            fragment.progressBar.setVisibility(View.GONE);
            fragment.logProgressVisibility();

            // With loadMode 1, the thumbnails are appended to the existing adapter. Any
            // other mode builds a new grid and adapter.
            if (feedResponse != null && feedResponse.getThumbnailContainer() != null) {
                fragment.loading = false;
                // add items to the grid content
                if (fragment.pageLoader.loadMode == 1) {
                    fragment.gridAdapter.addItems(feedResponse.getThumbnailContainer());
                } else {
                    // Passes the stored rootView field, because the grid is looked up inside the
                    // inflated layout.
                    fragment.showContentGrid(fragment.rootView, feedResponse);
                }

            } else {
                // The loading flag is also cleared here.
                fragment.loading = false;
                fragment.setLoadingVisible(false);
                fragment.noFeedLayout.setVisibility(View.VISIBLE);
            }

        }

        /**
         * Runs on the UI thread before doInBackground, so the progress bar shows for the short
         * background step and onPostExecute then hides it.
         */
        @Override
        protected void onPreExecute() {
            AnotherUserContentFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.logProgressVisibility();
        }
    }

    /**
     * Replaces the gridAdapter field. Item clicks read id lists from that field, not from
     * the adapter that drew the cell.
     */
    public void showContentGrid(View rootView, final ThumbnailResponse response) {
        List<ThumbnailItem> contentContainers = response.getThumbnailContainer();
        GridView gridView = rootView.findViewById(R.id.content_grid);
        gridView.setNumColumns(3);
        gridAdapter = new ContentGridAdapter(activity.getApplicationContext(), contentContainers);
        gridView.setAdapter(gridAdapter);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // True once the last cell is on screen. For example, with 12 cells where row one
                // starts at index 6 and 6 cells are visible, 6 + 6 >= 12. With a total of 30 and
                // no load running, page becomes 1 and the next load starts.
                if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    // The total comes from the response that built the grid; totalItemCount counts
                    // the cells of every page appended since.
                    if (totalItemCount < response.getTotal() && !loading) {
                        // load more items
                        page = page + 1;
                        // From here on, reloads and network-triggered loads use tab 1 and the
                        // advanced page, because both fields are kept on this fragment.
                        tabType = 1;
                        loadPage(tabType, page);
                    }
                }
            }
        });
    }

    /**
     * Stored as the tag of each cell's container, so a recycled convertView gives back its image
     * view without another lookup.
     */
    private static class ViewHolder {
        com.facebook.drawee.view.SimpleDraweeView image;
    }

    /**
     * Field initializers read the activity field, so this adapter can only be built after onAttach
     * has set it. Cells are a third of the screen wide and half of it tall; on a 1080-pixel
     * display that is 360 by 540.
     */
    class PlaceholderGridAdapter extends BaseAdapter {
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int width = display.getWidth();
        private Context context;
        private List<String> items;


        public PlaceholderGridAdapter(Context context, List<String> items) {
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
            // Builds a cell once and returns recycled cells unchanged, since every placeholder
            // looks the same.
            if(convertView == null){
                RelativeLayout container = new RelativeLayout(activity);

                View content = new View(activity);
                content.setLayoutParams(new AbsListView.LayoutParams(width / 3, width / 2));
                content.setBackground(context.getDrawable(R.color.gray_divider));
                container.addView(content);
                convertView = container;
            }
            return convertView;
        }
    }

    /**
     * Keeps every page's thumbnails in one growing list in arrival order. getItem and getItemId
     * return placeholders, so clicks are handled by each cell's own listener.
     */
    public class ContentGridAdapter extends BaseAdapter {
        ArrayList<ThumbnailItem> items;
        private final com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        Display display = activity.getWindowManager().getDefaultDisplay();
        final int screenWidth = display.getWidth();
        private Context context;

        /**
         * Returns a new list of eids in grid order, or an empty list before any items exist. The
         * click handler sends it so the next screen knows the order.
         */
        public ArrayList<Integer> getMainFeedIds() {
            ArrayList<Integer> data = new ArrayList<>();
            if (items != null) {
                for (ThumbnailItem item : items) {
                    data.add(item.getEid());
                }
            }
            return data;
        }

        public ContentGridAdapter(Context context, List<ThumbnailItem> items) {
            this.context = context;
            addItems(items);
        }

        /**
         * Appends in arrival order and keeps duplicates. It then tells the GridView to redraw,
         * which also updates totalItemCount for the scroll listener.
         */
        public void addItems(List<ThumbnailItem> items) {
            if (this.items == null) {
                this.items = new ArrayList<ThumbnailItem>();
            }
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        /**
         * Returns the adapter's own list, not a copy. It is an ArrayList, so it can be put into a
         * Bundle as a Serializable.
         */
        public ArrayList<ThumbnailItem> getItems() {
            if (this.items == null)
                return new ArrayList<>();
            return this.items;
        }

        @Override
        public int getCount() {
            // The constructor goes through addItems, so items is non-null once an adapter exists.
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
        public View getView(int position, View convertView, ViewGroup parent) {

            final com.facebook.drawee.view.SimpleDraweeView sharedView;
            View v;
            if (convertView != null) {
                v = convertView;
                ViewHolder holder = (ViewHolder) v.getTag();
                sharedView = holder.image;
            } else {
                sharedView = new com.facebook.drawee.view.SimpleDraweeView(context);
                sharedView.setLayoutParams(new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 2));
                sharedView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                sharedView.setTag("image");
                RelativeLayout container = new RelativeLayout(activity);
                RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                container.addView(sharedView);

                v = container;

                ViewHolder holder = new ViewHolder();
                holder.image = sharedView;
                v.setTag(holder);
            }

            ThumbnailItem feed = items.get(position);
            final ThumbnailItem item = feed;

            // Appending the eid gives each cell its own transition name, which the shared-element
            // transition needs to find the right view.
            sharedView.setTransitionName(activity.getResources().getString(R.string.mainContentView) + feed.getEid());
            sharedView.setOnClickListener(null);
            // Replaced on every bind, so a recycled cell opens the item now shown in it. The lists
            // come from the gridAdapter field at click time.
            sharedView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FeedReactionsActivity.class);
                    intent.putExtra("mainFeedThumbnailDTO", item);
                    intent.putExtra("eId", item.getEid());
                    intent.putIntegerArrayListExtra("listMainFeedIds", gridAdapter.getMainFeedIds());
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("listMainFeeds", gridAdapter.getItems());
                    intent.putExtra("bundleListMainFeeds", bundle);
                    intent.putExtra("fromPage", "AnotherUserContentFragment");
                    intent.putExtra("anotherUserId", anotherUserId);
                    intent.putExtra("imagePath", "https://media.example/" + feed.getContentVersion() + ".png?s=250");
                    intent.putExtra(disableDeleteExtra, true);
                    // The same string goes into the intent and into the Pair below, so both
                    // screens agree on the shared element name.
                    String transitionName = sharedView.getTransitionName() + feed.getEid();
                    intent.putExtra(activity.getResources().getString(R.string.transitionname), transitionName);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Each click replaces the activity's exit callback. When the shared
                        // element settles, a redraw is posted so the grid shows the thumbnails
                        // again.
                        activity.setExitSharedElementCallback(new SharedElementCallback() {
                            @Override
                            public void onSharedElementEnd(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots) {
                                sharedView.post(()-> {
                                    if (gridAdapter != null)
                                        gridAdapter.notifyDataSetChanged();
                                });
                            }
                        });
                        // On API 21 and later, the drawee is the shared element of a scene
                        // transition. Older versions start the activity without one.
                        androidx.core.app.ActivityOptionsCompat options = androidx.core.app.ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                                new androidx.core.util.Pair<View, String>(sharedView, transitionName));
                        androidx.core.content.ContextCompat.startActivity(activity, intent, options.toBundle());
                    } else {
                        AnotherUserContentFragment.this.startActivity(intent);
                    }
                }
            });


            // FULL_FETCH lets the request go to the network when no cache has the image, and HIGH
            // priority puts grid thumbnails ahead of other requests in the pipeline.
            com.facebook.imagepipeline.request.ImageRequestBuilder imageRequestBuilder = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse("https://media.example/" + feed.getContentVersion() + ".png?s=250"));
            imageRequestBuilder.setRequestPriority(com.facebook.imagepipeline.common.Priority.HIGH);
            imageRequestBuilder.setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH);
            com.facebook.imagepipeline.request.ImageRequest imageRequest = imageRequestBuilder.build();

            // The builder belongs to the adapter and is reconfigured on every bind before build.
            // Passing the view's old controller lets the pipeline reuse it when a cell is
            // recycled.
            com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controller = this.controllerBuilder.setImageRequest(imageRequest).setOldController(sharedView.getController()).setTapToRetryEnabled(false).setControllerListener(imageListener);
            sharedView.setController(controller.build());
            return v;

        }
    }

    /**
     * When offline, shows the message and stops the spinner and shimmer without any request. When
     * online, loads the current tab and page.
     */
    public void reloadContent(){
        if (!AppUtils.isNetworkAvailable(activity)) {
            noInternetMessage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            hideShimmer();
        } else {
            noInternetMessage.setVisibility(View.GONE);
            loadPage(tabType, page);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if( getActivity()!= null){
            activity = getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            anotherUserId = getArguments().getInt("TAG_ANOTHER_USER_PROFILE_ID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must be bound before reloadContent, because loadPage and its callbacks use
        // noFeedLayout, progressBar and the rootView field.
        View rootView = inflater.inflate(R.layout.another_user_content_fragment, container, false);
        noFeedLayout = rootView.findViewById(R.id.noFeedUI);
        shimmerLayout = rootView.findViewById(R.id.shimmer_content_grid_profile);
        populateDummyGrid(rootView);
        noInternetMessage = rootView.findViewById(R.id.tv_no_internet_message);
        progressBar = rootView.findViewById(R.id.pbar_loading_progress);
        progressBar.setVisibility(View.VISIBLE);
        // The cast requires the layout's root to be a RelativeLayout. The field has to be set
        // before reloadContent, because setLoadingVisible reads it.
        this.rootView = (RelativeLayout) rootView;
        reloadContent();
        fragment = this;
        // Registration comes after the first load. This adds a second trigger for loading and does
        // not replace reloadContent.
        registerNetworkListener();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (networkCallback != null) {
            ConnectivityManager connectivityMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityMngr.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        super.onDestroyView();
    }
}
