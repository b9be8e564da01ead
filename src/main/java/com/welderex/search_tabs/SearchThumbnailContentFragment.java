/*
 * Shows hashtag search results as a two-column grid of post thumbnails and opens a tapped post in
 * FeedReactionsActivity. A search starts from startSearch or from scrolling to the end of the
 * grid; runSearch turns the query into comma-separated hashtags and hands it to searchTask. The
 * client callbacks built in createSearchTask pass each page to showResults, which adds it to
 * contents, rebuilds feedIds and refreshes the adapter. The contents list is the same object the
 * adapter displays. onAttach, onCreate and onCreateView must run before any search, because they
 * set the context, the lists, the views and searchTask.
 */
package com.welderex.search_tabs;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.google.gson.Gson;
import com.welderex.FeedReactionsActivity;
import com.welderex.SearchActivity;
import com.welderex.api.IxnoRixClient;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.model.SettingDTO;
import com.welderex.utils.AppUtils;
import com.welderex.utils.CommonHelper;
import com.welderex.utils.MediaUtils;
import com.live.hootout.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SearchThumbnailContentFragment extends Fragment {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private RelativeLayout noContentLayout;
    private LinearLayout hashtagsLayout;
    private Button gotoHashtagsButton;
    private TextView noContentText;
    private TextView noInternetText;


    private String searchQuery = "";
    private SearchResultListener resultListener;
    private Context context = null;

    /**
     * Page size passed to the search client; onCreate replaces it with an integer resource and
     * falls back to 15 if that lookup throws.
     */
    private int fetchCount = 15;
    private IxnoRixClient searchTask = null;
    /**
     * Not copied into the adapter: ThumbnailAdapter is built with this same list and is given it
     * again through setItems, so changes here show up in the grid.
     */
    private List<ThumbnailItem> contents = null;
    private ThumbnailAdapter adapter = null;
    RecyclerView.LayoutManager layoutManager = null;
    // eids of the loaded posts, handed to FeedReactionsActivity
    private ArrayList<Integer> feedIds = null;
    /**
     * Each clearFeedIds call raises this counter. An asynchronous single-post reply adds its eid
     * only if the counter still has the value it had when that request was made, so replies from
     * an earlier batch are dropped.
     */
    private int feedIdsGeneration = 0;
    private FragmentActivity activity;
    private String language;
    /**
     * Set from the total of the last non-empty response and reset to 0 in showLoading when a fresh
     * search (loadMode 0) starts.
     */
    private long nextCursor;
    private static final String TAG = SearchThumbnailContentFragment.class.getName();
    private SettingDTO settings = null;

    /**
     * CENTER_CROP fills the square grid cell and crops the overflow instead of letterboxing the
     * image.
     */
    private GenericDraweeHierarchy buildHierarchy(Resources res) {
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(res);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

        return builder.build();

    }

    private DraweeController buildController(Uri uri) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .build();

        AbstractDraweeControllerBuilder builder
                = Fresco.newDraweeControllerBuilder();
        builder.setImageRequest(imageRequest);

        // The cast works because Fresco.newDraweeControllerBuilder returns the pipeline builder
        // type; build() gives a controller for the single given URI.
        return ((PipelineDraweeControllerBuilder) builder).build();

    }



    /**
     * loadMode 0 starts a new result set and 1 requests the next page. Unless the query starts
     * with "@", whitespace becomes commas and each non-empty token gets a "#" prefix. For example,
     * "cat  dog #fun" becomes "cat,,dog,#fun", which splits into "cat", "", "dog" and "#fun",
     * rebuilds as "cat,#dog,#fun" and ends up as "#cat,#dog,#fun". Running an already rebuilt
     * query through again leaves it unchanged, which the scroll listener relies on.
     */
    private void runSearch(int loadMode, String query) {
         searchQuery = query;
        if (searchQuery !=null && !searchQuery.trim().equals("") &&! searchQuery.startsWith("@")) {
            searchQuery = searchQuery.replaceAll("\\s", ",");
            if (searchQuery.contains(",")) {
                // split drops trailing empty strings, and the empty check below skips the empty
                // strings left by leading or repeated whitespace.
                String[] items = searchQuery.split(",");
                searchQuery = "";
                for (int i = 0; i < items.length; i++) {
                    if (items[i].trim().isEmpty())
                        continue;
                    if (!items[i].startsWith("#")) {
                        // The first non-empty token never gets "#" here; the check after the loop
                        // prefixes the whole string instead.
                        if (!searchQuery.isEmpty())
                            searchQuery = searchQuery + ",#" + items[i].trim();
                        else
                            searchQuery = items[i].trim();
                    } else {
                        if (!searchQuery.isEmpty())
                            searchQuery = searchQuery + "," + items[i].trim();
                        else
                            searchQuery = items[i].trim();
                    }
                }
            }
            // Also covers a single word with no comma, so "cat" becomes "#cat".
            if (!searchQuery.startsWith("#"))
                searchQuery = "#" + searchQuery;

        }
        // A null query (the first call from onCreateView) resets the results and bumps the feedIds
        // generation, so the grid starts empty.
        if (searchQuery == null) {
            clearResults();
            clearFeedIds();
        }

        language = CommonHelper.getSelectedLanguage(context);
        // With no network the grid, progress bar and no-content layout are hidden and only the
        // no-internet message shows; no request is made.
        if (!AppUtils.isNetworkAvailable(context)) {
            noInternetText.setText(getResources().getString(R.string.connect_to_internet));
            noInternetText.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            return;
        } else {
            noInternetText.setVisibility(View.GONE);
            // An empty query shows the search hint instead of calling the client.
            if (this.searchQuery == null || "".equals(this.searchQuery)) {
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                noContentLayout.setVisibility(View.VISIBLE);
                noContentText.setText(getResources().getString(R.string.search_post));
                hashtagsLayout.setVisibility(View.GONE);
            } else {
                if (this.searchQuery != null)
                    this.searchQuery = searchQuery.trim();
                searchTask.search(loadMode, this.searchQuery);
            }
        }
    }

    /**
     * A null list means nothing was found; when contents is also empty, feedIds is set to null and
     * a message containing the query is built. Otherwise the page is appended (after clearing if
     * loadMode is 0) and feedIds is rebuilt from the whole of contents, not only the new page.
     */
    private void showResults(int loadMode, List<ThumbnailItem> items) {
        String lang = CommonHelper.getSelectedLanguage(context);
        recyclerView.setVisibility(View.GONE);
        if (items == null) {
            if (contents.size() <= 0) {
                feedIds = null;
                String languageText = "";
                if(!"".equals(this.searchQuery)){
                    languageText = getActivity().getResources().getString(R.string.content_negative_msg) + "'" + searchQuery + "'";
                    // English and any other language put the message before the quoted query;
                    // Hindi and Marathi put the quoted query first.
                    if (lang.equals("en")) {
                        languageText = getActivity().getResources().getString(R.string.content_negative_msg) +
                                "'" + searchQuery + "'";
                    } else if (lang.equals("hi")) {
                        languageText =
                                "'" + searchQuery + "' " + getActivity().getResources().getString(R.string.content_negative_msg);
                    } else if (lang.equals("mr")) {
                        languageText =
                                "'" + searchQuery + "' " + getActivity().getResources().getString(R.string.content_negative_msg);
                    }
                    noContentText.setText(languageText);
                }
                noContentLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
            }

        } else {
            if (loadMode == 0) {
                clearResults();
            }
            contents.addAll(items);
            // Starts a new generation before the loop, so single-post replies still pending from
            // an earlier page cannot add to this list.
            clearFeedIds();
            IxnoRixClient singleImageClient;
            final int idsGeneration = feedIdsGeneration;
            for (ThumbnailItem content : contents) {
                // A post whose parId equals its eid adds its eid right away. For any other post,
                // the post named by parId is loaded and its eid is added when the reply arrives.
                // This means feedIds can end up in a different order from contents.
                if ((content.getParId()).intValue() == content.getEid().intValue()) {
                    feedIds.add((content.getEid()));
                } else {
                    singleImageClient = new IxnoRixClient(TAG) {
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
                            ThumbnailItem itemfeedIds = (ThumbnailItem) data;
                            // Both the captured generation and the live counter are checked. For
                            // example, a request made in generation 3 whose reply arrives after
                            // clearFeedIds has moved the counter to 4 is ignored.
                            if (itemfeedIds != null && feedIds != null && idsGeneration == feedIdsGeneration)
                                feedIds.add(itemfeedIds.getEid());

                        }
                    };
                    singleImageClient.loadSinglePost(content.getParId().toString());
                }
            }
            recyclerView.setVisibility(View.VISIBLE);
            noContentLayout.setVisibility(View.GONE);
            // The adapter is created on the first page and reused after that. setItems is always
            // given contents, which is the list the adapter already holds, so it mainly triggers
            // notifyDataSetChanged.
            if (getActivity() != null) {
                CommonHelper.hideKeyboardAndClearFocus(getActivity());
                if (adapter == null) {
                    adapter = new ThumbnailAdapter(contents);
                    recyclerView.setAdapter(adapter);
                } else adapter.setItems(contents);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The text is put under "msg" in the arguments; this class never reads that argument back.
     */
    public static SearchThumbnailContentFragment newInstance(String searchText) {
        SearchThumbnailContentFragment contentFragment = new SearchThumbnailContentFragment();
        Bundle args = new Bundle();
        args.putString("msg", searchText);
        contentFragment.setArguments(args);
        return contentFragment;
    }

    /**
     * Clears in place, so the adapter, which holds the same list, sees it empty too.
     */
    private void clearResults() {
        if (contents == null)
            contents = new ArrayList<>();
        contents.clear();
    }

    /**
     * Besides emptying the list, this starts a new generation; see feedIdsGeneration.
     */
    private void clearFeedIds() {
        if (feedIds == null)
            feedIds = new ArrayList<>();
        feedIds.clear();
        feedIdsGeneration++;
    }

    /**
     * Must run before any search that reaches the client, since runSearch calls searchTask.search.
     * loadMode inside these callbacks is read from the client, not from the fragment.
     */
    private void createSearchTask() {
        searchTask = new IxnoRixClient(TAG, fetchCount) {
            @Override
            public void onError() {
                // The not-found message only replaces the grid when no results are shown yet; a
                // failed next-page load keeps the existing thumbnails and just hides the progress
                // bar.
                if (contents.size() <= 0) {
                    showResults(loadMode, null);
                    String languageText = getResources().getString(R.string.no_content_found_matching) + "\"" + searchQuery + "\"";
                    if (language.equals("en")) {
                        languageText = getResources().getString(R.string.no_content_found_matching) + "\"" + searchQuery + "\"";

                    } else if (language.equals("hi")) {
                    languageText = "\"" + searchQuery + "\" " + getResources().getString(R.string.no_content_found_matching);

                } else if (language.equals("mr")) {
                    languageText = "\"" + searchQuery + "\" "+ getResources().getString(R.string.no_content_found_matching);

                }
                    noContentText.setText(languageText);
                    noContentLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    hashtagsLayout.setVisibility(View.VISIBLE);
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onDataLoaded(Object data) {
                ThumbnailResponse items = (ThumbnailResponse)data;
                if (items != null && items.getThumbnailContainer() != null && items.getThumbnailContainer().size() > 0) {
                    nextCursor = (items.getTotal());
                    showResults(loadMode, items.getThumbnailContainer());
                    noContentLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (contents.size() <= 0) {
                        showResults(loadMode, null);
                        String languageText = getResources().getString(R.string.no_content_found_matching) + "\"" + searchQuery + "\"";
                        if (language.equals("en")) {
                            languageText = getResources().getString(R.string.no_content_found_matching) +
                                    "\"" + searchQuery + "\"";
                        } else if (language.equals("hi")) {
                            languageText =
                                    "\"" + searchQuery + "\" " + getResources().getString(R.string.no_content_found_matching);
                        } else if (language.equals("mr")) {
                            languageText =
                                    "\"" + searchQuery + "\" " + getResources().getString(R.string.no_content_found_matching);
                        }
                        noContentText.setText(languageText);
                        noContentLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        hashtagsLayout.setVisibility(View.VISIBLE);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }



            @Override
            protected void showLoading() {
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                if (loadMode == 0) {
                    // Only a fresh search resets the cursor; a next-page load keeps it.
                    nextCursor = 0l;
                }
            }

            @Override
            protected void hideLoading() {

            }

        };
    }

    /**
     * Reads a JSON string stored under "Settings"/"SettingDTO" in preferences and parses it with
     * Gson. If there is no context or the string is null or empty, settings stays null.
     */
    private void loadSettings() {
        String settingsJSON;
        if (context != null) {
            settingsJSON = CommonHelper.getPrefString("Settings", "SettingDTO", context);
            if (settingsJSON != null && !settingsJSON.equals("")) {
                settings = new Gson().fromJson(settingsJSON, SettingDTO.class);
            }
        }
    }

    private void showSearchHint() {
        // Guards against the view not having been created yet.
        if (noContentText != null) {
                noContentText.setText(getResources().getString(R.string.search_post));
        }
    }

    /**
     * Fails unless the host activity is a SearchActivity. The context is then cast to
     * SearchResultListener, so that activity has to implement it. The context and selected
     * language are kept for later resource and preference lookups.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getActivity() instanceof SearchActivity) {
            resultListener = (SearchResultListener) context;
        } else {
            throw new RuntimeException(context.getPackageName() + " has to implement OnSearchResultListener");
        }
        this.context = context;
        language = CommonHelper.getSelectedLanguage(this.context);
        if (getActivity() != null) {
            activity = getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any exception while reading the resource, such as a missing integer, leaves the page
            // size at 15.
            fetchCount = context.getResources().getInteger(R.integer.search_hashtag_feed_fetch_counter);
        } catch (Exception e) {
            fetchCount = 15;
        }
        if (settings == null) {
            loadSettings();
        }
        // Creates contents and feedIds here so they are never null by the time views and callbacks
        // use them.
        clearResults();
        clearFeedIds();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View view = inflater.inflate(R.layout.fragment_search_thumbnail_content, container, false);
        recyclerView = view.findViewById(R.id.rv_content_recyclerview);
        // Spacing comes from a dimension resource and is converted to pixels by
        // GridSpacingDecoration.
        recyclerView.addItemDecoration(new GridSpacingDecoration(context, R.dimen.recyclerview_grid_spacing_search_posts));
        recyclerView.setHasFixedSize(true);
        progressBar = view.findViewById(R.id.pbar_loading_bar);
        noContentLayout = view.findViewById(R.id.no_content_ui);
        noContentText = view.findViewById(R.id.tv_no_content_message);
        noInternetText = view.findViewById(R.id.tv_no_internet_message);
        hashtagsLayout = view.findViewById(R.id.layout_goto_hashtags);
        gotoHashtagsButton = view.findViewById(R.id.btn_goto_hashtags);
        gotoHashtagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultListener.onShowHashtags(true);
            }
        });

         // Two columns; the thumbnails are laid out in rows of two.
         layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        // The client and scroll listener are set up before the first runSearch. Calling it with
        // null clears the lists and shows either the hint or the no-internet message.
        createSearchTask();
        addScrollListener();
        runSearch(0,null);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unless AppUtils.volumeLevel is -1, the first thumbnail whose eid matches it is removed,
        // and the adapter is refreshed. Removal happens through the iterator on the adapter's list
        // and also through contents.
        if(AppUtils.volumeLevel != -1){
            List<ThumbnailItem> items = adapter.getItems();
            if (items != null) {
                Iterator<ThumbnailItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    ThumbnailItem item = iterator.next();
                    if (item.getEid().intValue() == AppUtils.volumeLevel.intValue()) {
                        iterator.remove();
                        contents.remove(item);
                        break;
                    }
                }
                adapter.setItems(items);
            }
        }
        // The hint text is set on every resume; it only shows when the no-content layout is
        // visible.
        showSearchHint();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Passes visibility changes on to the host, if one is attached.
        if (resultListener != null) {
            resultListener.onUserVisibilityChanged(isVisibleToUser);
        }
    }

    /**
     * Holds a reference to the fragment's list, not a copy. Reads context, feedIds, searchQuery
     * and activity from the enclosing fragment.
     */
    private class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {

        private List<ThumbnailItem> items = null;

        public ThumbnailAdapter(List<ThumbnailItem> items) {
            this.items = items;
        }

        public class ThumbnailViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView thumbnail;

            public ThumbnailViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.sdrawee_content_thumbnail);
                TextView tvHashtag=view.findViewById(R.id.tv_content_hashtag);

            }
        }


        /**
         * Sends the tapped item, its eid, the full item list, the current hashtag query, feedIds
         * and a delete-disable flag to FeedReactionsActivity. The transition name passed along is
         * the one set in onBindViewHolder.
         */
        private void openDetail(ThumbnailViewHolder holder, ThumbnailItem itemData) {
            String transitionName = ViewCompat.getTransitionName(holder.thumbnail);
            Intent intent = new Intent(context, FeedReactionsActivity.class);
            intent.putExtra("mainFeedThumbnailDTO", itemData);
            intent.putExtra("eId", itemData.getEid());
            Bundle bundle = new Bundle();
            // The cast succeeds here because items is the fragment's ArrayList contents.
            bundle.putSerializable("listMainFeeds", (Serializable) items);
            intent.putExtra("bundleListMainFeeds", bundle);
            intent.putExtra("fromPage", "SearchThumbnailContentFragment");
            intent.putExtra("selectedPublicHashtag", searchQuery);
            intent.putIntegerArrayListExtra("listMainFeedIds", feedIds);
            intent.putExtra("NAV_FROM_MY_POST_ACTIVITY_DISABLE_DELETE", true);
            intent.putExtra(context.getResources().getString(R.string.transitionname), transitionName);
            itemData.getTInfo();
            String itemDataImage = "https://cdnobject.media.example/" + itemData.getContentVersion() + ".png?s=480";
            intent.putExtra("imagePath",itemDataImage);
            // A static flag set right before launching, so other screens can tell a detail view
            // was opened from here.
            AppUtils.detailOpened  = true;
            // Only from API 21 on is the thumbnail view passed along with the launch intent; below
            // 21 a plain startActivity is used.
            if (Build.VERSION.SDK_INT>=21) {
                // Uses the thumbnail as the shared element so the detail screen can animate from
                // it, matched by its transition name.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, holder.thumbnail, ViewCompat.getTransitionName(holder.thumbnail));
                ContextCompat.startActivity(holder.thumbnail.getContext(), intent, options.toBundle());
            } else {
                startActivity(intent);
            }
        }

        @Override
        public void onBindViewHolder(final ThumbnailViewHolder holder, int position) {
            // Reads the item at the holder's current adapter position rather than the position
            // parameter.
            final ThumbnailItem item = items.get(holder.getAdapterPosition());
            // Adding the eid to a fixed resource name gives each post its own transition name,
            // which openDetail needs for the shared-element animation.
            ViewCompat.setTransitionName(holder.thumbnail, getResources().getResourceName(R.string.mainContentView) + item.getEid());

            new MediaUtils() {
                @Override
                public void onImageLoaded(boolean isSuccess, Uri uri, int height) {
                    DraweeController controller = buildController(uri);
                    GenericDraweeHierarchy hierarchy = buildHierarchy(holder.thumbnail.getResources());
                    holder.thumbnail.setHierarchy(hierarchy);
                    holder.thumbnail.setController(controller);
                }
            }.loadImage("https://cdnobject.media.example/" + item.getContentVersion() + ".png?s=480",holder.thumbnail.getContext());
        }

        /**
         * A null or empty list is ignored, so the old items stay on screen.
         */
        public void setItems(List<ThumbnailItem> items) {
            if (items != null && items.size() > 0) {
                this.items = items;
                notifyDataSetChanged();
            }
        }

        public List<ThumbnailItem> getItems() {
            return this.items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ThumbnailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_content_search, parent, false);
            final ThumbnailViewHolder holder = new ThumbnailViewHolder(view);

            // The position is read at click time. NO_POSITION, which can happen while the list is
            // being changed, is ignored so no stale index is used.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION)
                        return;
                    final ThumbnailItem itemData = items.get(adapterPosition);
                    openDetail(holder, itemData);
                }
            });
            return holder;
        }
    }

    private void addScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);
            }

            // Only downward scrolls count. Once the list cannot scroll further down, the next page
            // is requested with the already normalized query, which runSearch leaves unchanged.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the list is scrolled to its end
                if (dy > 0) {
                    if (!recyclerView.canScrollVertically(1)) {
                        runSearch(1, searchQuery);
                    }
                }
            }
        });
    }

    /**
     * Applies the same pixel offset on all four sides of every cell, so neighbouring cells end up
     * twice that far apart and the outer cells once that far from the edge.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public GridSpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        /**
         * Converts the dimension resource to whole pixels and hands it to the pixel constructor.
         */
        public GridSpacingDecoration(Context context, int dimenResId) {
            this(context.getResources().getDimensionPixelSize(dimenResId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }

    /**
     * Implemented by the host activity, as required in onAttach. onShowHashtags(true) is sent when
     * the button to browse hashtags is tapped.
     */
    public interface SearchResultListener {
        void onShowHashtags(boolean showHashtags);
        void onUserVisibilityChanged(boolean userVisible);
    }

    /**
     * Public entry point for a new search. It clears both lists and bumps the generation, so
     * single-post replies still pending for the old query are dropped, then runs a fresh load
     * (loadMode 0) with the trimmed query.
     */
    public void startSearch(String query) {
        this.clearResults();
        this.clearFeedIds();
        if(!TextUtils.isEmpty(query)) query = query.trim();
        runSearch(0,query);
    }

}
