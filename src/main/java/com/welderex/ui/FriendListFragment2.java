/*
 * Shows a selectable list of profiles in a RecyclerView, filled first from the database cache and
 * then from the network through SocialApi. The selection is kept as comma-separated id lists,
 * which are used to create a group or add users to one. onCreateView builds the view once, loads
 * cached profiles and fetches source 0 only if the list is still empty. Scrolling to the last row
 * fetches source 1, and swipe-to-refresh or the retry view calls refresh. Results pass through
 * removeDuplicates and appendProfiles, which either merges them during a refresh or appends them
 * and stores them in the database. The fragment and FriendAdapter share one profiles list, and
 * each item's seen flag holds its checked state.
 */
package com.welderex.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.CreateGroupActivity;
import com.welderex.api.SocialApi;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.TimerFragment;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import com.facebook.drawee.drawable.ScalingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class FriendListFragment2 extends TimerFragment {
    /**
     * Passed as the tag to every SocialApi task this fragment creates.
     */
    public static final String TAG = FriendListFragment2.class.getName();
    private MyFeedsReplyActivity host;
    View rootView;

    private RecyclerView recyclerView;
    /**
     * Scroll metrics are refreshed only on downward scrolls, just before the load-more check.
     */
    int firstVisibleItem, totalItemCount, visibleItemCount;
    /**
     * Read from the arguments; together with a non-null profileIdFilter, it makes the adapter grey
     * out and lock rows whose page id is in the filter.
     */
    private boolean fromGroupDetails = false;
    private List<String> profileIdFilter = null;
    private ProgressBar progressBar;

    /**
     * Cleared before a scroll-triggered load and set again by appendProfiles or onError, so only
     * one next-page request runs at a time.
     */
    boolean canLoadMore = true;
    /**
     * Selects merge mode in appendProfiles. It is set by refresh or by onDataLoaded when the first
     * extra is true, and cleared when appendProfiles finishes.
     */
    boolean refreshing = false;
    /**
     * After the first selection change, updateSelection rewrites this as the comma-separated page
     * ids of the checked rows. It is index-parallel to selectedIds and is sent by createGroup and
     * createGroupWithName.
     */
    String userId;
    /**
     * Comma-separated channel ids of the checked rows. An empty value means nothing is selected,
     * and both group-creation methods then show an error toast.
     */
    String selectedIds = "";
    private ArrayList<ThumbnailItem> profiles = null;
    private WelderexDatabaseHelper friendDb = null;
    /**
     * Defaulted in onCreateView only when still null, so setApiUrl must be called before the view
     * is first created to take effect.
     */
    private String apiUrl = null;

    private FriendAdapter adapter = null;

    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            refresh();
        }
    };
    /**
     * Created on the first loadProfiles call and reused afterwards, so later calls share its
     * callbacks.
     */
    private SocialApi loadTask = null;

    private void readArguments(Bundle bundle) {
        if (bundle != null) {
            // The pieces are not trimmed and must equal Integer.toString of a page id exactly; for
            // example, "12,40" filters pages 12 and 40.
            String profileIds = bundle.getString("profileIds");
            fromGroupDetails = bundle.getBoolean("isFromGroupDetailsActivity");

            if (!TextUtils.isEmpty(profileIds)) {
                String[] ids = profileIds.split(",");
                if (ids != null && ids.length > 0) {
                    // readArguments runs on every onCreateView, so the ids are appended again each
                    // time; the duplicates do not change the contains checks.
                    if (profileIdFilter == null) {
                        profileIdFilter = new ArrayList<String>();
                    }
                    Collections.addAll(profileIdFilter, ids);
                }
            }
        }
    }

    private void showEmptyState(ViewGroup root, View.OnClickListener listener) {
        // A non-empty list removes the no-feed view; an empty list shows it with the retry
        // listener, which calls refresh.
        if (profiles != null && profiles.size() > 0) {
            WelderexHelper.removeNoFeedView(root);
        } else {
            WelderexHelper.showNoFeedView(root, WelderexHelper
                    .getEventErrorMessage(5), host.getResources().getColor(R.color.black_two), listener, host);
        }
    }

    /**
     * Null data stands for a missing response. It skips the merge and the empty-state update, but
     * still hides the progress bar, re-enables loading, clears refreshing and updates the search
     * bar.
     */
    private synchronized void appendProfiles(List<ThumbnailItem> data, boolean store) {

        if (data != null) {
            if (data.size() > 0) {
                if (refreshing) {
                    // In refresh mode, only page ids not already listed are added, the batch is
                    // stored from offset 0, and the selection marks are reapplied.
                    addNewProfiles(data);
                    if (store) {
                        friendDb.saveProfiles(data, "ProfileList", 0);
                    }
                    refreshSelection();
                } else {
                    if (store) {
                        // The offset is the list size before addAll, so the stored batch starts
                        // where it appears in the list; with 20 rows, the new page is saved from
                        // 20.
                        friendDb.saveProfiles(data, "ProfileList", profiles.size());
                    }
                    profiles.addAll(data);
                }
            }

            // Runs even for an empty batch, so the empty-state view reflects the current list
            // after every non-null response.
            notifyAdapter();
            showEmptyState((ViewGroup) rootView, retryClickListener);
        }

        RelativeLayout mSearchLayout = (RelativeLayout) rootView.findViewById(R.id.rl_post_event_search);
        progressBar.setVisibility(View.GONE);
        canLoadMore = true;
        // Clearing refreshing here means the next load appends unless refresh or onDataLoaded sets
        // it again.
        setRefreshing(false);

        // The search bar is hidden whenever the list is empty, including after a null response.
        if (profiles.size() == 0) {
            mSearchLayout.setVisibility(View.INVISIBLE);
        } else {
            mSearchLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * When offline, shows a toast and returns false; the callers then skip the request.
     */
    private boolean checkNetwork(Context context) {
        if (!AppUtils.isNetworkAvailable(context)) {
            AppUtils.showLongToast(getResources().getString(
                    R.string.please_check_network_and_try_again), context);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Mutates the given list in place, dropping each item whose page id already appears in
     * profiles. The check costs one full scan of profiles per new item.
     */
    private void removeDuplicates(List<ThumbnailItem> data) {

        // remove duplicates
        Iterator<ThumbnailItem> it = data.iterator();
        boolean exists = false;

        while (it.hasNext()) {
            ThumbnailItem newItem = it.next();
            exists = false;
            for (ThumbnailItem profile : profiles) {
                if (profile.getPageId().equals(newItem.getPageId())) {
                    exists = true;
                    break;
                }
            }

            if (exists) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // looping over the same list.
                it.remove();
            }
        }
    }

    /**
     * Rebuilds the id list from selectedIds and calls setShowNothig(true) on each listed item
     * whose channel id is in it. This is the same flag toggleSelection mirrors; the seen flag is
     * left unchanged.
     */
    private void refreshSelection() {
        ArrayList<String> selectedids = new ArrayList<String>();
        if (this.selectedIds != null && !this.selectedIds.equals("")) {
            Collections.addAll(selectedids, this.selectedIds.split(","));
        }
        if (profiles.size() > 0 && selectedids.size() > 0) {
            for (ThumbnailItem item : profiles) {
                if (item.getChannelId() != null && selectedids.contains(item.getChannelId())) {
                    item.setShowNothig(true);
                }
            }
        }
        notifyAdapter();

    }

    private void loadCachedProfiles() {
        // Cached rows are passed with store false so they are not written back to the database.
        ArrayList<ThumbnailItem> cachedList = friendDb.getProfiles();
        if (!cachedList.isEmpty()) {
            appendProfiles(cachedList, false);
        }
    }

    /**
     * source 0 loads the first page and 1 the next page, and refresh travels to the task as its
     * extras. When offline, only the swipe spinner is stopped.
     */
    private void loadProfiles(int source, boolean refresh, boolean network) {

        if (checkNetwork(getActivity())) {

            if (loadTask == null) {
                loadTask = new SocialApi(TAG) {

                    @Override
                    public void onError() {
                        AppUtils.showLongToast(getResources().getString(
                                R.string.cannot_connect_to_server), host);
                        progressBar.setVisibility(View.GONE);
                        canLoadMore = true;
                        setRefreshing(false);

                        // The error view replaces the list only when there are no rows, so rows
                        // already shown stay visible after a failed page load.
                        if (profiles == null || profiles.size() == 0) {
                            ViewGroup root = (ViewGroup) rootView;
                            String message = WelderexHelper.getEventErrorMessage(4);
                            WelderexHelper.showNoFeedView(root, message, retryClickListener, host);
                        }
                    }

                    @Override
                    protected void hideLoading() {

                    }

                    @Override
                    protected void showLoading() {
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDataLoaded(Object container) {
                        ThumbnailResponse response = (ThumbnailResponse) container;

                        if (response != null && response.getThumbnailContainer() != null) {
                            Object[] extras = getExtras();

                            // The first extra is the refresh flag given to setExtras; when it is
                            // true, appendProfiles merges instead of appending.
                            if (extras != null && extras.length > 0 && extras[0] != null
                                    && (Boolean) extras[0] == true) {
                                setRefreshingFlag(true);
                            }
                            List<ThumbnailItem> data = response.getThumbnailContainer();
                            removeDuplicates(data);
                            appendProfiles(data, true);

                        } else {
                            // A missing container still goes through appendProfiles so the loading
                            // flags and spinner are reset.
                            appendProfiles(null, false);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                };
            }
            // Extras are replaced on each call because the same task object serves both first-page
            // and next-page loads.
            loadTask.setExtras(new Object[]{refresh});
            loadTask.getChannels(source);
        } else {
            SwipeRefreshLayout swipeView = (SwipeRefreshLayout) rootView
                    .findViewById(R.id.swipeRefreshLayout);
            swipeView.setRefreshing(false);
        }

    }

    private void notifyAdapter() {
        adapter.notifyDataSetChanged();
    }


    /**
     * Requires a non-empty selection. On success, the cast assumes the host is a
     * CreateGroupActivity, and a CREATE_GROUP local broadcast follows. Errors are ignored.
     */
    public void createGroup(Long eventID) {
        if (this.selectedIds != null && !this.selectedIds.equals("")) {
            SocialApi task = new SocialApi(TAG) {
                @Override
                public void onError() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                protected void showLoading() {

                }

                @Override
                public void onDataLoaded(Object container) {
                    ((CreateGroupActivity) host).finishWithResult(true);

                    Intent intent = new Intent("CREATE_GROUP");
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(host).sendBroadcast(intent);
                }
            };

            task.addGroupUser(userId, this.selectedIds, eventID);
        } else {
            AppUtils.showLongToast(rootView.getResources().getString(
                    R.string.groupMinimumFriendError), host);
        }
    }

    /**
     * Adds only items whose page id is not already listed, keeping their order; with listed pages
     * {1,2} and data {2,3}, only 3 is added. The inner loop does not stop at a match, so each new
     * item scans the whole list.
     */
    public void addNewProfiles(List<ThumbnailItem> data) {
        List<ThumbnailItem> toBeAlteredList = new ArrayList<ThumbnailItem>();
        boolean isExist = false;
        int newPageId;
        if (profiles != null && data != null) {
            for (int i = 0; i < data.size(); i++) {
                isExist = false;
                ThumbnailItem thumbnailObj = data.get(i);
                newPageId = thumbnailObj.getPageId();
                for (int j = 0; j < profiles.size(); j++) {

                    if (newPageId == profiles.get(j).getPageId()) {
                        isExist = true;
                    }
                }
                if (!isExist) {
                    toBeAlteredList.add(thumbnailObj);
                }
            }
            if (toBeAlteredList.size() > 0) {
                for (int i = 0; i < toBeAlteredList.size(); i++) {
                    profiles.add(toBeAlteredList.get(i));
                }
            }
            notifyAdapter();
        }
    }

    /**
     * true only records the flag and leaves the spinner as it is; false also stops the swipe
     * spinner.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (!refreshing) {
            SwipeRefreshLayout swipeView = (SwipeRefreshLayout) rootView
                    .findViewById(R.id.swipeRefreshLayout);
            swipeView.setRefreshing(refreshing);
        }
    }

    public void createGroupWithName(String grouName) {
        if (this.selectedIds != null && !this.selectedIds.equals("")) {
            SocialApi task = new SocialApi(TAG) {
                @Override
                public void onError() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                protected void showLoading() {

                }

                @Override
                public void onDataLoaded(Object container) {
                    ((CreateGroupActivity) host).finishWithResult(true);

                    Intent intent = new Intent("CREATE_GROUP");
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(host).sendBroadcast(intent);
                }
            };

            task.createGroup(userId, this.selectedIds, grouName);
        } else {
            AppUtils.showLongToast(rootView.getResources().getString(
                    R.string.groupMinimumFriendError), host);
        }
    }

    /**
     * Changes the merge flag without touching the spinner, for use from the load callback.
     */
    public void setRefreshingFlag(boolean refreshing) {
        this.refreshing = refreshing;
    }

    /*********************
     * LifeCycle
     *********************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is cast to MyFeedsReplyActivity, which the toasts, error views and group
        // callbacks all use.
        this.setRetainInstance(false);
        host = (MyFeedsReplyActivity) getActivity();
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    /**
     * Marks a refresh so the result is merged, then requests the first page.
     */
    public void refresh() {
        setRefreshing(true);
        loadProfiles(0, true, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        readArguments(getArguments());

        // The inflated view is kept, so setup runs once per fragment instance and later calls only
        // re-read the arguments.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.pager_card_friendfrag, container, false);

            friendDb = Application.getDatabase();

            if (apiUrl == null)
                apiUrl = "api/ixnorix/userlist?client=Android&eId=";
            // initialize adapter and lists
            if (profiles == null) {
                profiles = new ArrayList<ThumbnailItem>();

            }
            // The adapter holds the same list object, so changes made by appendProfiles and
            // addNewProfiles are seen after notifyAdapter.
            adapter = new FriendAdapter(profiles);

            // progress
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMypost);
            progressBar.setVisibility(View.VISIBLE);

            // setup list
            recyclerView = (RecyclerView) rootView.findViewById(R.id.cardList);
            recyclerView.setHasFixedSize(true);

            final View layoutAddFriend = rootView
                    .findViewById(R.id.addFriendHolder);
            layoutAddFriend.setVisibility(View.GONE);

            final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);


            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0) {
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        totalItemCount = layoutManager.getItemCount();
                        visibleItemCount = layoutManager.getChildCount();

                        // Fires when the last row is reached. For example, 15 + 5 >= 20.
                        // canLoadMore is cleared before the request so further scroll events do
                        // not start duplicate loads. appendProfiles or onError sets it again.
                        if (canLoadMore && (firstVisibleItem + visibleItemCount) >= totalItemCount) {
                            // With no network, the load is skipped and canLoadMore stays true, so
                            // the next downward scroll tries again.
                            if (AppUtils.isNetworkAvailable(host)) {
                                canLoadMore = false;
                                loadProfiles(1, false, true);
                            }
                        }
                    }
                }
            });

            // Swipe Refresh
            SwipeRefreshLayout swipeView = (SwipeRefreshLayout) rootView
                    .findViewById(R.id.swipeRefreshLayout);
            swipeView.setRefreshing(false);
            swipeView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {


                    refresh();
                }

            });

            // The network is queried only when the cache yields no rows. When offline with an
            // empty cache, the error view with retry is shown.
            loadCachedProfiles();
            if (profiles == null || profiles.size() <= 0) {
                if (checkNetwork(getActivity())) {
                    loadProfiles(0, true, true);
                } else {
                    ViewGroup root = (ViewGroup) rootView;
                    WelderexHelper.showNoFeedView(root, WelderexHelper.getEventErrorMessage(4),
                            retryClickListener, host);
                }
            }

        }
        return rootView;
    }

    private class FriendAdapter extends RecyclerView.Adapter<FriendAdapter.FriendViewHolder> {

        ArrayList<ThumbnailItem> profiles = null;

        public FriendAdapter(ArrayList<ThumbnailItem> profiles) {
            this.profiles = profiles;
        }

        /**
         * Builds a circular, center-cropped avatar with a stretched placeholder; a new hierarchy
         * is made on each bind that has an image path.
         */
        private com.facebook.drawee.generic.GenericDraweeHierarchy buildHierarchy(Context context) {
            com.facebook.drawee.generic.RoundingParams roundingParams = new com.facebook.drawee.generic.RoundingParams();
            roundingParams.setRoundAsCircle(true);

            Drawable initialImage = context.getResources().getDrawable(R.drawable.bgblank3);

            // create the hierarchy

            com.facebook.drawee.generic.GenericDraweeHierarchyBuilder builder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources());
            builder.setRoundingParams(roundingParams);
            builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            builder.setPlaceholderImage(initialImage, ScalingUtils.ScaleType.FIT_XY);

            return builder.build();
        }

        private void toggleSelection(FriendViewHolder viewHolder, ThumbnailItem item, int position) {
            // Flips the item's seen flag and passes the new state to updateSelection with the page
            // id as a string and the channel id. The same state is then copied to showNothig.
            viewHolder.setChecked(!viewHolder.isChecked(position), position);
            updateSelection(item.getPageId() + "", item.getChannelId(),
                    viewHolder.isChecked(position));
            item.setShowNothig(viewHolder.isChecked(position));
        }

        @Override
        public void onBindViewHolder(final FriendViewHolder holder,int position) {
            // Uses the holder's adapter position instead of the position argument when reading the
            // item.
            final ThumbnailItem item=profiles.get(holder.getAdapterPosition());

            String imagePath = null;
            String imageUrl = null;

            String label = item.getAltName();
            // Restores the checkbox from the item's seen flag, since recycled holders carry the
            // previous row's icon.
            holder.setChecked(profiles.get(holder.getAdapterPosition()).isSeen(), holder.getAdapterPosition());

            if (item.getAltLabel() != null)
                holder.usernameView.setText(item.getAltLabel());
            else
                holder.usernameView.setText("");

            // Without a label, the row gets no click listeners. If the group-details branch below
            // is active and the page is not filtered, it re-attaches them.
            if (label != null) {
                label = label.trim();
                WelderexHelper.identity(label);
                holder.nameView.setText(label);

                imagePath = item.getPlayerInfo();

                // The avatar is clickable only when an image path exists; otherwise its image and
                // listener are cleared.
                if (imagePath != null) {
                    imageUrl = MediaUtils.buildProfileImageUrl(imagePath);
                    Uri avatarUri = Uri.parse(imageUrl);
                    holder.avatarView.setImageURI(avatarUri);
                    holder.avatarView.setHierarchy(buildHierarchy(host));

                    holder.avatarView.setTag(item);

                    holder.avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleSelection(holder, item,
                                    holder.getAdapterPosition());
                        }
                    });

                } else {
                    holder.avatarView.setImageURI((Uri) null);
                    holder.avatarView.setOnClickListener(null);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection(holder, item, holder.getAdapterPosition());
                    }
                });

            } else {
                holder.nameView.setText("");
                holder.avatarView.setImageURI((Uri) null);
                holder.avatarView.setOnClickListener(null);
                holder.itemView.setOnClickListener(null);
            }
            // Pages already in the group are shown unchecked at 0.3 alpha with no listeners. Other
            // rows are restored to full alpha and given listeners, because recycled holders may
            // have been dimmed.
            if (fromGroupDetails && profileIdFilter != null) {
                String profileId = Integer.toString(item.getPageId());
                if (!TextUtils.isEmpty(profileId) && profileIdFilter.contains(profileId)) {
                    holder.setChecked(false, holder.getAdapterPosition());
                    holder.avatarView.setOnClickListener(null);
                    holder.itemView.setOnClickListener(null);
                    holder.itemView.setAlpha(0.3f);
                } else {
                    holder.setChecked(item.isSeen(), holder.getAdapterPosition());

                    holder.avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleSelection(holder, item,
                                    holder.getAdapterPosition());
                        }
                    });
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleSelection(holder, item, holder.getAdapterPosition());

                        }
                    });
                    holder.itemView.setAlpha(1.0f);
                }
            }
        }

        /**
         * Splits both comma lists, adds or removes the ids, and rebuilds both strings. The rebuild
         * loops over the channel ids and reads users by the same index, so the lists must stay the
         * same length. Example: "c1" and "5" plus (7, c2) become "c1,c2" and "5,7".
         */
        public void updateSelection(String userId, String channelId, boolean isAdd) {
            if (selectedIds == null) {
                selectedIds = "";
            }

            ArrayList<String> selectedChId = new ArrayList<String>();
            ArrayList<String> selectedUser = new ArrayList<String>();

            // With no channel ids selected, both lists start empty and the old userId value is not
            // split.
            if (selectedIds != null && !selectedIds.equals("")) {
                Collections.addAll(selectedChId, selectedIds.split(","));
                Collections.addAll(selectedUser, FriendListFragment2.this.userId.split(","));
            }

            if (isAdd) {
                if (!selectedChId.contains(channelId)) {
                    selectedChId.add(channelId);
                }
                if (!selectedUser.contains(userId)) {
                    selectedUser.add(userId);
                }
            } else {
                if (selectedChId.contains(channelId)) {
                    selectedChId.remove(channelId);
                }
                if (selectedUser.contains(userId)) {
                    selectedUser.remove(userId);
                }
            }

            // Both strings are cleared before the rebuild, so removing the last id leaves them
            // empty.
            selectedIds = "";
            FriendListFragment2.this.userId = "";
            for (int i = 0; i < selectedChId.size(); i++) {
                FriendListFragment2.this.userId =
                        FriendListFragment2.this.userId.equals("") ? selectedUser.get(i)
                                : FriendListFragment2.this.userId + "," + selectedUser.get(i);
                selectedIds =
                        selectedIds.equals("") ? selectedChId.get(i)
                                : selectedIds + "," + selectedChId.get(i);
            }
        }

        @Override
        public int getItemCount() {
            return profiles.size();
        }

        @Override
        public FriendViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.new_friend_item, parent, false);
            FriendViewHolder cvh = new FriendViewHolder(v, viewType);

            return cvh;
        }

        public class FriendViewHolder extends RecyclerView.ViewHolder {
            protected TextView nameView;
            protected TextView usernameView;
            private SimpleDraweeView avatarView;
            private ImageView checkView;


            public FriendViewHolder(View v, int viewType) {
                super(v);
                nameView = (TextView) v.findViewById(R.id.tvprofName);
                nameView.setTextColor(Color.parseColor("#363636"));
                usernameView = (TextView) v.findViewById(R.id.tvHootName);
                avatarView = (SimpleDraweeView) v.findViewById(R.id.ivprofPic);
                checkView = (ImageView) v.findViewById(R.id.checkedImg);
            }

            /**
             * Stores the checked state in the item at the given position, which must be a valid
             * index, and then swaps the check icon.
             */
            public void setChecked(boolean isAdd, int position) {
                profiles.get(position).setSeen(isAdd);
                if (isAdd) {
                    checkView.setImageDrawable(getResources().getDrawable(R.drawable.image_checked));
                } else {
                    checkView.setImageDrawable(getResources().getDrawable(R.drawable.image_unchecked));
                }
            }

            public boolean isChecked(int position) {
                return profiles.get(position).isSeen();
            }

        }
    }

}
