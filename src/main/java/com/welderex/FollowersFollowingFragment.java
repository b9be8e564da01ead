/*
 * Shows one user's followers or following list as a paged RecyclerView, with a shimmer while the
 * first page loads and a text line for empty or failed results. onCreateView reads the arguments
 * into fields, wires up the list and calls fetchUsers with load mode 0. The scroll listener calls
 * fetchUsers again with mode 1 each time scrolling stops at the bottom. fetchUsers builds one
 * ProfileApi2 task on first use and reuses it, and the task's callbacks fill the shared
 * UsersAdapter and set the header and empty text. For the following list (7164), the first page
 * gets an extra row at position 0; tapping it adds a HashtagsFollowingFragment to the holder
 * layout through the child fragment manager and its back stack.
 */
package com.welderex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welderex.api.ProfileApi2;
import com.welderex.custom.TimerFragment;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.LoadingDialog;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import com.facebook.drawee.drawable.ScalingUtils;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import java.util.ArrayList;
import java.util.List;

public class FollowersFollowingFragment extends TimerFragment
{
    private static final String TAG = FollowersFollowingFragment.class.getName();

    private Context context;
    private androidx.fragment.app.FragmentActivity activity;

    private RecyclerView usersRecyclerView;
    private RecyclerView.LayoutManager layoutManager; 
    private UsersAdapter adapter;

    private ShimmerFrameLayout shimmerLayout; 
    private LoadingDialog progressDialog;
    private TextView headerText, noDataText, backButton;
    private RelativeLayout followingHolder;
    
    /**
     * Null until the first fetchUsers call, then kept, so every later page request goes through
     * the same task object.
     */
    private ProfileApi2 fetchTask = null;

    /**
     * Filled from the arguments in onCreateView and read again by the scroll listener for every
     * next-page request; they stay 0, null and false when the fragment has no arguments.
     */
    private int dataType, userId; 
    private String userName;
    /**
     * Replaced on each first-page result: a new instance for the following list (7164) and null
     * for the followers list, matching whether the hashtags row is in the list.
     */
    private HashtagsFollowingFragment hashtagsFragment;
    private boolean forHashtag, isToGetFollowing;


    public static FollowersFollowingFragment newInstance(int dataType, int userId, String userName, boolean forHashtag, boolean isToGetFollowing)
    {
        FollowersFollowingFragment fragment = new FollowersFollowingFragment();

        Bundle args = new Bundle();
        args.putInt("DATA_RETREIVAL_TYPE", dataType);
        args.putInt("USER_ID", userId);
        args.putString("USER_NAME", userName);
        args.putBoolean("FOR_HASHTAG", forHashtag);
        args.putBoolean("IS_TO_GET_FOLLOWING", isToGetFollowing);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new hierarchy on every call: the avatar is cropped to a circle, and both the loaded
     * image and the blank profile placeholder use center crop.
     */
    private com.facebook.drawee.generic.GenericDraweeHierarchy buildHierarchy(Context context)
    {
        Drawable placeholderDrawable = context.getResources().getDrawable(R.drawable.blank_profile_picture);
        com.facebook.drawee.generic.GenericDraweeHierarchyBuilder hierarchyBuilder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources());

        com.facebook.drawee.generic.RoundingParams params = new com.facebook.drawee.generic.RoundingParams();
        params.setRoundAsCircle(true);

        hierarchyBuilder.setRoundingParams(params);
        hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

        hierarchyBuilder.setPlaceholderImage(placeholderDrawable, ScalingUtils.ScaleType.CENTER_CROP);
        return hierarchyBuilder.build();
    }

    // datatype 7162: followers, 7164: following
    private void updateEmptyMessage(int datatype, int userId)
    {
        // The no_users_are_following_you or following_no_users text is chosen when userId equals
        // AppUtils.userPrefix parsed as an int; parseInt throws NumberFormatException if that
        // string is not a decimal integer. Any datatype other than 7162 and 7164 leaves the text
        // as it was.
        if(datatype == 7162)
        {
            if(userId == Integer.parseInt(AppUtils.userPrefix))
                noDataText.setText(R.string.no_users_are_following_you);
            else
                noDataText.setText(R.string.no_followers);
        }
        else if(datatype == 7164)
        {
            if(userId == Integer.parseInt(AppUtils.userPrefix))
                noDataText.setText(R.string.following_no_users);
            else
                noDataText.setText(R.string.no_following);
        }
    }

    /**
     * When userId matches the parsed AppUtils.userPrefix, the fixed your_followers or
     * your_following text is used; otherwise the header is userName, then the apostrophe_s text, a
     * space and the followers or following text. Other datatype values leave the header unchanged.
     */
    private void updateHeader(int datatype, int userId, String userName)
    {
        String header = "";
        if(datatype == 7162)
        {
            if(userId == Integer.parseInt(AppUtils.userPrefix))
                headerText.setText(R.string.your_followers);
            else
            {
                header = userName + getResources().getString(R.string.apostrophe_s) + " " + getResources().getString(R.string.followers);
                headerText.setText(header);
            }
        }
        else if(datatype == 7164)
        {
            if(userId == Integer.parseInt(AppUtils.userPrefix))
                headerText.setText(R.string.your_following);
            else
            {
                header = userName + getResources().getString(R.string.apostrophe_s) + " " + getResources().getString(R.string.following);
                headerText.setText(header);
            }
        }

    }

    private void setEmptyVisible(boolean visible)
    {
        noDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Acts only while the shimmer is visible; after 100 ms it stops the animation and hides the
     * layout, so once it has run, later calls do nothing.
     */
    private void hideShimmer()
    {
        if(shimmerLayout != null && shimmerLayout.getVisibility() == View.VISIBLE)
        {
            shimmerLayout.postDelayed(() -> {
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
            }, 100);
        }
    }

    /**
     * The dialog cannot be cancelled by the user and carries the getting_user_data message; a new
     * one is built on each view creation.
     */
    private void initProgressDialog()
    {
        progressDialog = new LoadingDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.getting_user_data));
    }

    /**
     * Any hashtags entry already on top of the child back stack is popped first, so only one such
     * entry is on the stack. hashtagsFragment is set whenever the 9142 row is in the list, so a
     * tap on that row reaches here with an instance to add. executePendingTransactions makes the
     * add happen before this method returns.
     */
    private void showHashtagsFragment()
    {
        removeHashtagsFragment();

        setHolderVisible(true);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.add(R.id.layout_hashtags_following_holder, hashtagsFragment, "TAG_HASHTAGS_FOLLOWING_FRAGMENT");
        transaction.addToBackStack("TAG_HASHTAGS_FOLLOWING_FRAGMENT");
        transaction.commit();

        fragmentManager.executePendingTransactions();
    }

    /**
     * Does nothing before onCreateView has found the holder; HashtagsFollowingFragment also calls
     * it from its back button.
     */
    public void setHolderVisible(boolean visible)
    {
        if(followingHolder != null)
        {
            followingHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void removeHashtagsFragment()
    {
        FragmentManager fragmentManager = getChildFragmentManager();
        // Pops only when the top back-stack entry is named TAG_HASHTAGS_FOLLOWING_FRAGMENT,
        // compared ignoring case; with an empty stack or another entry on top, nothing changes and
        // the holder keeps its visibility.
        if (fragmentManager.getBackStackEntryCount() > 0)
        {
            String tag = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();

            if(!TextUtils.isEmpty(tag))
            {
                if("TAG_HASHTAGS_FOLLOWING_FRAGMENT".equalsIgnoreCase(tag))
                {
                    fragmentManager.popBackStack();
                    // Runs the pop at once, so the fragment is gone before the holder is hidden.
                    fragmentManager.executePendingTransactions();
                    setHolderVisible(false);
                }
            }
        }
    }

    public boolean isHashtagsVisible()
    {
        // False when no hashtags fragment exists, as for the followers list, or when it is not
        // currently shown.
        return hashtagsFragment != null && hashtagsFragment.isVisible();
    }

    // loadMode 0 replaces the list, 1 appends the next page
    private void fetchUsers(final int loadMode, final int dataType, final int userId, final String userName, final boolean forHashtag,  final boolean isToGetFollowing)
    {
        // Because the task is built only once, its callbacks keep the dataType, userId and
        // userName of the first call; this matches later calls because every caller passes the
        // same fields.
        if(fetchTask == null)
        {
            fetchTask = new ProfileApi2(TAG, 15)
            {
                @Override
                protected void hideLoading()
                {
                }

                @Override
                protected void showLoading()
                {
                    setEmptyVisible(false);
                    // The shimmer is started only for a first-page load; a next-page load keeps
                    // the list on screen.
                    if(this.loadMode == 0)
                        shimmerLayout.startShimmer();

                    updateHeader(dataType, userId, userName);
                }

                @Override
                public void onDataLoaded(Object responseObj)
                {
                    // Hidden on every outcome, including a next-page load where the shimmer is
                    // already gone.
                    hideShimmer();

                    ThumbnailResponse response = (ThumbnailResponse)responseObj;
                    if(response != null)
                    {
                        List<ThumbnailItem> users = response.getThumbnailContainer();
                        
                        if(adapter == null)
                            adapter = new UsersAdapter();

                        // Mode 0 replaces all rows and mode 1 appends after the last row; setUsers
                        // and appendUsers both ignore a null list, leaving the rows as they were.
                        if(this.loadMode == 0)
                        {
                            if(dataType == 7164)
                            {
                                ThumbnailItem hashtagsFollowing = new ThumbnailItem();
                                hashtagsFollowing.setPageId(9142);
                                hashtagsFollowing.setAltName(getResources().getString(R.string.hashtags_being_followed));
                                hashtagsFollowing.setAltLabel("Please click here to see followed hashtags.");

                                // Inserted at index 0, so the hashtags row comes ahead of the
                                // users of the first page; next pages are appended below it and
                                // never add it again.
                                users.add(0, hashtagsFollowing);

                                // A fresh fragment for the viewed user's id is made with every
                                // first page, replacing any earlier one.
                                hashtagsFragment = HashtagsFollowingFragment.newInstance(Integer.toString(userId));
                            }
                            else
                                hashtagsFragment = null;
                            adapter.setUsers(users);
                        }
                        else if(this.loadMode == 1)
                            adapter.appendUsers(users);

                        // Rebinds every row, since neither setUsers nor appendUsers reports which
                        // positions changed.
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // A null first page resets the list to the single hashtags row for the
                        // following list (no rows for followers) and shows the empty message.
                        if(this.loadMode == 0)
                        {
                            ThumbnailItem hashtagsFollowing = new ThumbnailItem();
                            hashtagsFollowing.setPageId(9142);
                            hashtagsFollowing.setAltName(getResources().getString(R.string.hashtags_being_followed));
                            hashtagsFollowing.setAltLabel("Please click here to see followed hashtags.");

                            List<ThumbnailItem> users = new ArrayList<>();
                            if(dataType == 7164)
                                users.add(0, hashtagsFollowing);
                            adapter.setUsers(users);
                            adapter.notifyDataSetChanged();

                            hashtagsFragment = dataType == 7164 ? HashtagsFollowingFragment.newInstance(Integer.toString(userId)) : null;

                            setEmptyVisible(true);
                            updateEmptyMessage(dataType, userId);
                        }
                        else if(this.loadMode == 1)
                            AppUtils.showLongToast(getResources().getString(R.string.no_more_data), context);
                    }
                }

                @Override
                public void onError()
                {
                    hideShimmer();

                    // A failed first load shows the failure text, under the single hashtags row for
                    // the following list. A failed next-page load shows the same toast as the end
                    // of the data.
                    if(this.loadMode == 0)
                    {
                        ThumbnailItem hashtagsFollowing = new ThumbnailItem();
                        hashtagsFollowing.setPageId(9142);
                        hashtagsFollowing.setAltName(getResources().getString(R.string.hashtags_being_followed));
                        hashtagsFollowing.setAltLabel("Please click here to see followed hashtags.");

                        List<ThumbnailItem> users = new ArrayList<>();
                        if(dataType == 7164)
                            users.add(0, hashtagsFollowing);
                        adapter.setUsers(users);
                        adapter.notifyDataSetChanged();

                        hashtagsFragment = dataType == 7164 ? HashtagsFollowingFragment.newInstance(Integer.toString(userId)) : null;

                        setEmptyVisible(true);
                        noDataText.setText(R.string.failed_to_retreive_user_data);
                    }
                    else if(this.loadMode == 1)
                        AppUtils.showLongToast(getResources().getString(R.string.no_more_data), context);
                }
            };
        }

        // The same userId string is passed in both id positions. Both callers pass true for the
        // followers list (7162), so the list asked for follows dataType.
        fetchTask.loadFollowersFollowing(loadMode, Integer.toString(userId), Integer.toString(userId), forHashtag, dataType == 7164);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Kept for the layout manager, the progress dialog and the toasts, which need a Context
        // outside the view callbacks.
        this.context = context;
        if(getActivity() != null)
            activity = getActivity();
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        int id = v.getId();

        // The removal is committed without a back-stack entry, so a back press does not bring this
        // fragment back.
        if (id == R.id.btn_back)
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_followers_following, container, false);
        shimmerLayout = rootView.findViewById(R.id.layout_shimmer_users_holder);

        usersRecyclerView = rootView.findViewById(R.id.users_recycler_view);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        // A new adapter is built with each view, and the fetch callbacks fill whichever adapter
        // the field holds at that moment.
        adapter = new UsersAdapter();

        headerText = rootView.findViewById(R.id.text_header);
        noDataText = rootView.findViewById(R.id.text_no_data_message);
        backButton = rootView.findViewById(R.id.btn_back);

        initProgressDialog();

        followingHolder = rootView.findViewById(R.id.layout_hashtags_following_holder);

        usersRecyclerView.setLayoutManager(layoutManager);
        usersRecyclerView.setAdapter(adapter);
        // Loads the next page each time scrolling settles with no room left downward. A list
        // shorter than the screen cannot scroll down, so any drag that comes to rest asks for
        // another page, and each later stop at the bottom sends another request.
        usersRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE)
                {
                    if (!usersRecyclerView.canScrollVertically(1))
                    {
                        // Reached the bottom: load the next page
                        fetchUsers(1, dataType, userId, userName, forHashtag, isToGetFollowing);
                    }
                }
            }
        });

        backButton.setOnClickListener(this);
        // Without arguments no load starts and the fields keep their defaults.
        if(getArguments() != null)
        {
            Bundle arguments = getArguments();
            dataType = arguments.getInt("DATA_RETREIVAL_TYPE");
            userId = arguments.getInt("USER_ID");
            userName = arguments.getString("USER_NAME");
            WelderexHelper.identity(userName);
            forHashtag = arguments.getBoolean("FOR_HASHTAG");
            isToGetFollowing = arguments.getBoolean("IS_TO_GET_FOLLOWING");

            // Called after the views, adapter and listeners are set, since showLoading writes to
            // the header, the empty text and the shimmer.
            fetchUsers(0, dataType, userId, userName, forHashtag, isToGetFollowing);
        }

        return rootView;
    }

    //Adapter
    private class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.UserViewHolder>
    {
        /**
         * Incoming lists are copied into this list rather than kept, so later changes to a passed
         * list do not reach the rows.
         */
        private List<ThumbnailItem> users = new ArrayList<>();

        public UsersAdapter() {}

        private void replaceUsers(List<ThumbnailItem> users)
        {
            // A null list keeps the current rows instead of clearing them.
            if(users != null)
            {
                this.users.clear();
                this.users.addAll(users);
            }
        }

        public void appendUsers(List<ThumbnailItem> users)
        {
            // Inserting at size() puts the new page after the existing rows, in the order given.
            if(users != null)
                this.users.addAll(this.users.size(), users);
        }

        public void setUsers(List<ThumbnailItem> users)
        {
            replaceUsers(users);
        }

        @Override
        public void onBindViewHolder(UserViewHolder holder, int position)
        {
            // Looks the row up by the holder's current adapter position rather than by the
            // position argument.
            final int adapterPosition = holder.getAdapterPosition();

            final ThumbnailItem item = this.users.get(adapterPosition);
            final String albumName = item.getAltName();

            WelderexHelper.identity(albumName);

            final String displayName = item.getAltLabel();

            // Both texts are cleared first, so a recycled row does not show the previous item's
            // text when the new item's field is empty.
            holder.displayName.setText("");
            if(!TextUtils.isEmpty(albumName))
                holder.displayName.setText(albumName);

            holder.profileName.setText("");
            if(!TextUtils.isEmpty(displayName))
                holder.profileName.setText(displayName);

            // Rows without player info get a null URI, which clears any image left from a recycled
            // row; rows with it get a fresh circular hierarchy before the URL from MediaUtils is
            // set.
            if(item.getPlayerInfo() != null)
            {
                Uri avatarUri = Uri.parse(MediaUtils.buildProfileImageUrl(item.getPlayerInfo()));
                holder.avatar.setHierarchy(buildHierarchy(holder.avatar.getContext()));
                holder.avatar.setImageURI(avatarUri);
            }
            else
                holder.avatar.setImageURI((Uri) null);

            // A new listener is set on each bind and holds this row's item; only the row with page
            // id 9142 acts on a tap.
            holder.itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int actionCode = item.getPageId();
                    // 9142 marks the "hashtags being followed" entry
                    if(actionCode == 9142)
                        showHashtagsFragment();
                }
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.followers_following_list_item, parent, false);
            UserViewHolder userViewHolder = new UserViewHolder(rowView);
            return userViewHolder;
        }

        public class UserViewHolder extends RecyclerView.ViewHolder
        {
            SimpleDraweeView avatar;
            TextView displayName, profileName;

            public UserViewHolder(View itemView)
            {
                super(itemView);

                // Views are looked up once per row view and reused on each bind.
                avatar = (SimpleDraweeView) itemView.findViewById(R.id.iv_user_pic);

                displayName = itemView.findViewById(R.id.text_display_name);
                profileName = itemView.findViewById(R.id.text_profile_name);
            }
        }
    }
}
