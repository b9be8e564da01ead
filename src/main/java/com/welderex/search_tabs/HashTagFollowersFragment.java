/*
 * Lets the user enter a hashtag, fetches its followers through one lazily created ProfileApi2
 * loader, and lists them in a RecyclerView with circular avatars. Submitting a query loads the
 * first page in mode 0, which replaces the list and resets paging. When scrolling stops at the
 * bottom, mode 1 fetches the next page for the same query and appends it. The loader callbacks
 * share the query, noMoreFollowers, adapter, shimmer and progress dialog fields with the fragment,
 * so onCreateView must run before any load. Close requests go to the host through ActionListener,
 * which is bound in onAttach.
 */
package com.welderex.search_tabs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welderex.api.ProfileApi2;
import com.welderex.custom.TimerFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.LoadingDialog;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.List;

public class HashTagFollowersFragment extends TimerFragment {

    private static final String TAG = HashTagFollowersFragment.class.getName();

    /**
     * Created by initHistory in onCreateView.
     */
    private List<String> history;
    private ActionListener listener;
    private LinearLayoutManager layoutManager;
    private FollowersAdapter adapter;

    private TextView messageText;
    private SearchView searchView;
    private TextView btnBack;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerLayout;

    private LoadingDialog progressDialog;

    private Context context;

    /**
     * Last submitted hashtag, trimmed and without a leading '#'. Stays null until the first
     * submit, which keeps the scroll listener from paging before any search.
     */
    private String query;

    /**
     * Set when a response carries no follower container. It stops further mode 1 requests, and
     * only a new mode 0 load clears it.
     */
    private boolean noMoreFollowers;

    public interface ActionListener {
        void onCloseRequested();
    }

    /**
     * Built on the first load and reused for every later query and page, so its callbacks keep
     * working on this fragment's current fields.
     */
    private ProfileApi2 dataLoader = null;

    /**
     * Builds a new hierarchy on each call: a circular center-cropped image with a blank profile
     * picture as a center-cropped placeholder. Each bind calls it, so rows never share one
     * hierarchy.
     */
    private GenericDraweeHierarchy buildImageHierarchy(Context context) {
        final Drawable placeholderImageDrawable = context.getResources().getDrawable(R.drawable.blank_profile_picture);
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        RoundingParams roundingParams = new RoundingParams();
        roundingParams.setRoundAsCircle(true);
        builder.setRoundingParams(roundingParams);
        builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        builder.setPlaceholderImage(placeholderImageDrawable, ScalingUtils.ScaleType.CENTER_CROP);
        return builder.build();
    }

    /**
     * loadMode 0 starts a fresh search and replaces the list; loadMode 1 requests the next page
     * and appends to it.
     */
    private void loadFollowers(final int loadMode, String hashtagStr) {
        if(dataLoader == null) {
            dataLoader = new ProfileApi2(TAG, 15) {
                @Override
                protected void showLoading() {
                    // progressDialog must already exist, because this call is not null-checked;
                    // showProgressDialog in onCreateView creates it. The shimmer shows only for a
                    // first-page load, so paging shows just the dialog.
                    progressDialog.show();
                    setMessageVisible(false);
                    // Reads loadMode from the loader itself, not the loadFollowers parameter,
                    // because the anonymous class is built once and reused across calls.
                    if(this.loadMode == 0) {
                        shimmerLayout.setVisibility(View.VISIBLE);
                        shimmerLayout.startShimmer();
                    }
                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onDataLoaded(Object dataObject) {
                    progressDialog.dismiss();
                    hideShimmer();
                    ThumbnailResponse datumList = (ThumbnailResponse) dataObject;
                    // Only a null response or null container counts as the end. An empty but
                    // non-null list is set or appended as it is and leaves noMoreFollowers false.
                    if(datumList != null && datumList.getThumbnailContainer() != null) {
                        List<ThumbnailItem> followers = datumList.getThumbnailContainer();
                        if (adapter == null) {
                            adapter = new FollowersAdapter();
                        }
                        // Mode 0 replaces the old results with the new page; mode 1 adds the page
                        // after the rows already shown.
                        if (this.loadMode == 0) {
                            adapter.setItems(followers);
                        } else if (this.loadMode == 1) {
                            adapter.appendItems(followers);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // In mode 0 this means the hashtag has no followers, so the message is
                        // shown and the list emptied. In mode 1 only a toast appears and the rows
                        // stay.
                        noMoreFollowers = true;
                        if (this.loadMode == 0) {
                            setMessageVisible(true);
                            messageText.setText(R.string.no_followers_found);
                            clearFollowers();
                        } else if (this.loadMode == 1) {
                            AppUtils.showLongToast(getResources().getString(R.string.no_more_data), context);
                        }
                    }
                }

                @Override
                public void onError() {
                    progressDialog.dismiss();
                    hideShimmer();
                    // noMoreFollowers is left unchanged on error, so a later idle scroll at the
                    // bottom requests the same page again.
                    if(this.loadMode == 0) {
                        setMessageVisible(true);
                        messageText.setText(R.string.failed_to_retreive_followers);
                        clearFollowers();
                    } else if(this.loadMode == 1) {
                        AppUtils.showLongToast(getResources().getString(R.string.no_more_data), context);
                    }
                }
            };
        }
        // A fresh search must re-enable paging that an earlier query's last page turned off.
        if(loadMode == 0) {
            noMoreFollowers = false;
        }
        // The hashtag is passed without its '#', because onQueryTextSubmit strips it before
        // calling this.
        dataLoader.loadFollowersFollowing(loadMode, AppUtils.userPrefix, hashtagStr, true,true);

    }

    /**
     * Null-safe, because loader callbacks may call it before the view exists or after it is gone.
     */
    private void setMessageVisible(boolean visibility) {
        if(messageText != null) {
            messageText.setVisibility(visibility ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Swaps in an empty list instead of null; setItems ignores null, which would leave the old
     * rows in place.
     */
    private void clearFollowers() {
        if(adapter != null) {
            adapter.setItems(new ArrayList<ThumbnailItem>());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when the shimmer is already hidden, so paging loads, which never show it, skip
     * the delay. Otherwise it stops and hides the shimmer 100 ms after the call.
     */
    private void hideShimmer() {
        if(shimmerLayout != null && shimmerLayout.getVisibility() == View.VISIBLE) {
            shimmerLayout.postDelayed(() -> {
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
            }, 100);
        }
    }

    /**
     * Only creates and configures the dialog; the loader's showLoading displays it. It must run
     * before the first load.
     */
    private void showProgressDialog() {
        if(progressDialog == null) {
            progressDialog = new LoadingDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.retreiving_followers));
        }
    }

    private void initHistory() {
        if (history == null) {
            history = new ArrayList<>();
        }
    }

    public static HashTagFollowersFragment newInstance() {
        HashTagFollowersFragment fragment = new HashTagFollowersFragment();
        // Attaches an empty Bundle, so getArguments() is non-null even though no arguments are
        // read.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private void setupSearchView() {
        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(final String s) {
                if(s.length() == 0) {
                    clearFollowers();
                }
                return false;
            }
            @Override
            public boolean onQueryTextSubmit(final String s) {
                // An empty submit shows a toast and returns false, and nothing is loaded.
                if(TextUtils.isEmpty(s)) {
                    AppUtils.showLongToast(getResources().getString(R.string.hashtags_cannot_be_empty), context);
                    return false;
                } else {
                    // For example, " #sunset " trims to "#sunset", and stripping the first '#'
                    // gives "sunset", which is loaded as page 0. Only one leading '#' is removed,
                    // so "##a" becomes "#a".
                    query = s.trim();
                    if(query.startsWith("#")){
                        query = query.substring(1,query.length());
                    }
                    loadFollowers(0,query);
                    // Clearing focus after the search starts lets the list take over the screen.
                    searchView.clearFocus();
                    return true;
                }
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Fires on SearchView focus, including the requestFocus in onResume, so the
                // keyboard opens when the fragment resumes.
                if (hasFocus) {
                    WelderexHelper.showKeyboard(view.findFocus());
                }
            }
        });

        // Uses the close button built into the SearchView layout to swap its icon and replace its
        // behaviour.
        ImageView closeSearchButton = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeSearchButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_lighter_gray_24dp, null));
        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Also hides the message, so a "no followers" or error text does not stay over an
                // empty list; query is kept.
                clearFollowers();
                searchView.setQuery("", false);
                searchView.clearFocus();
                setMessageVisible(false);
            }
        });
    }

    public void closeFragment() {
        // Calls listener without a null check, so the host must implement ActionListener.
        listener.onCloseRequested();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building the dialog, the layout manager and toasts; every later use depends on
        // this attach.
        this.context = context;
        if (getActivity() != null) {
            getActivity();
        }

        try {
            // If the host does not implement ActionListener, the failure is only logged and
            // listener stays null.
            listener = (ActionListener) context;
        } catch (ClassCastException e) {
            AppLog.verbose("CLASS_CAST_EXCEPTION", context.getPackageName() + " must implement CheckHashTagFollowersFragment.ActionListener");
            AppLog.debugWithThrowable("CLASS_CAST_EXCEPTION", "ClassCastException", e);
        }
    }

    @Override
    public void onClick(View view) {
        // The back button is registered with this fragment as its click listener in onCreateView,
        // so its clicks arrive here.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:
                listener.onCloseRequested();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_check_hash_tag_followers, container,
                false);

        btnBack = (TextView) rootView.findViewById(R.id.btn_back);
        messageText = (TextView)rootView.findViewById(R.id.text_message);

        searchView = (SearchView) rootView.findViewById(R.id.hashtag_searchview);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.followers_recyclerview);

        // A new adapter is built with each view, so results from an earlier view are not kept.
        layoutManager = new LinearLayoutManager(context,LinearLayoutManager.VERTICAL,false);
        adapter = new FollowersAdapter();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // 0 is SCROLL_STATE_IDLE. When scrolling stops and the list cannot scroll further
                // down, the next page is requested with the last submitted query, unless no query
                // was submitted yet or the last page came back empty.
                if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(query != null && !noMoreFollowers && !recyclerView.canScrollVertically(1)) {
                        loadFollowers(1,query);
                    }
                }
            }
        });

        // When positive, AppUtils.navigationBarHeightPx is used directly as the bottom padding in pixels.
        if(AppUtils.navigationBarHeightPx > 0) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), AppUtils.navigationBarHeightPx);
        }

        // Found after the scroll listener is set up but before any load can start, because loads
        // begin only from user input.
        shimmerLayout = (ShimmerFrameLayout) rootView.findViewById(R.id.layout_shimmer_users_holder);

        btnBack.setOnClickListener(this);
        initHistory();
        setupSearchView();
        // Must come after setupSearchView and before any submit, because the loader's showLoading
        // expects the dialog to exist.
        showProgressDialog();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus triggers the focus listener from setupSearchView, which opens the keyboard.
        searchView.requestFocus();
    }

    /**
     * The adapter of items
     */
    private class FollowersAdapter extends RecyclerView.Adapter<FollowersAdapter.FollowerViewHolder> {
        /**
         * Never null: the constructor creates it, and replaceItems and appendItems only change its
         * contents and ignore null input.
         */
        private List<ThumbnailItem> items;

        public FollowersAdapter() {
            if (items == null) {
                items = new ArrayList<>();
            }
        }

        /**
         * Copies the given items into the adapter's own list rather than keeping the caller's
         * list.
         */
        private void replaceItems(List<ThumbnailItem> items) {
            if(items != null) {
                this.items.clear();
                this.items.addAll(items);
            }
        }

        @Override
        public void onBindViewHolder(final FollowerViewHolder holder, final int position) {
            // Reads the position from the holder instead of the position argument and indexes
            // items with it directly.
            final int posK = holder.getAdapterPosition();
            final ThumbnailItem item = items.get(posK);

            String displayStr = item.getAltName();
            WelderexHelper.identity(displayStr);
            String profileStr = item.getAltLabel();

            // Both names are reset to "" before being set, so a recycled row never shows an empty
            // item with the previous row's text.
            holder.displayNameView.setText("");
            if(!TextUtils.isEmpty(displayStr)) {
                holder.displayNameView.setText(displayStr);
            }

            holder.profileNameView.setText("");
            if(!TextUtils.isEmpty(profileStr)) {
                holder.profileNameView.setText(profileStr);
            }

            // With player info, the avatar URL is built from it and loaded over a fresh hierarchy.
            // Without it, only a new hierarchy showing the placeholder is set and no image is
            // requested.
            if(item.getPlayerInfo() != null) {
                Uri profileImageUri = Uri.parse(MediaUtils.buildProfileImageUrl(item.getPlayerInfo()));
                holder.avatar.setHierarchy(buildImageHierarchy(holder.avatar.getContext()));
                holder.avatar.setImageURI(profileImageUri);
            } else {
                holder.avatar.setHierarchy(buildImageHierarchy(holder.avatar.getContext()));
            }
        }

        /**
         * Adds the page after the current rows; the caller must notify the change.
         */
        public void appendItems(List<ThumbnailItem> items) {
            if(items != null) {
                this.items.addAll(this.items.size(),items);
            }
        }

        public void setItems(List<ThumbnailItem> items) {
            replaceItems(items);
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public FollowerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final Context context = parent.getContext();

            final View rootView = LayoutInflater.from(context)
                    .inflate(R.layout.followers_following_list_item, parent, false);

            return new FollowerViewHolder(rootView);
        }

        public class FollowerViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView avatar;
            TextView displayNameView;
            TextView profileNameView;

            public FollowerViewHolder(View itemView) {
                super(itemView);
                avatar = (SimpleDraweeView)itemView.findViewById(R.id.iv_user_pic);
                displayNameView = (TextView)itemView.findViewById(R.id.text_display_name);
                profileNameView = (TextView)itemView.findViewById(R.id.text_profile_name);
            }
        }
    }
}
