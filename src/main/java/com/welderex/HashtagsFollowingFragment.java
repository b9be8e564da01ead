/*
 * Shows the hashtags a given user follows as a list, in a fragment that FollowersFollowingFragment
 * adds to its holder layout. newInstance stores the user id as a string argument, onCreate reads
 * it back, and onCreateView builds the list and starts one IxnoRixClient request with
 * loadUserFollowingHashtags(0, userId). The response fills HashtagsAdapter in one go, with no
 * paging or retry. The back button hides the parent's holder through setHolderVisible and removes
 * this fragment.
 */
package com.welderex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welderex.api.IxnoRixClient;
import com.welderex.model.HashtagUserFollowing;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.utils.AppLog;
import com.live.hootout.R;

import com.facebook.drawee.drawable.ScalingUtils;

import java.util.ArrayList;
import java.util.List;

public class HashtagsFollowingFragment extends androidx.fragment.app.Fragment implements View.OnClickListener
{
    private final static String TAG = HashtagsFollowingFragment.class.getName();
    private static final String ARG_PARAM1 = "USER_ID";
    /**
     * Null when the fragment was created without arguments, and passed as is to the request.
     */
    private String userId; 

    private androidx.fragment.app.FragmentActivity activity;
    /**
     * Set in onAttach only when the parent is a FollowersFollowingFragment, so the cast in onClick
     * holds whenever this field is non-null.
     */
    private Fragment parentFragment;
    private RecyclerView hashtagsRecycler;
    private LinearLayoutManager layoutManager;
    private HashtagsAdapter adapter;
    private TextView backButton;
    private ShimmerFrameLayout shimmerLayout;

    public HashtagsFollowingFragment()
    {

    }

    public static HashtagsFollowingFragment newInstance(String userId)
    {
        HashtagsFollowingFragment fragment = new HashtagsFollowingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same 100 ms delayed stop as in the parent list: it acts only while the shimmer is visible,
     * then hides it for good.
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
     * Like the avatar hierarchy in FollowersFollowingFragment, but with the bgblank placeholder.
     */
    private com.facebook.drawee.generic.GenericDraweeHierarchy buildHierarchy(Context context)
    {
        Drawable placeholderDrawable = context.getResources().getDrawable(R.drawable.bgblank);
        com.facebook.drawee.generic.GenericDraweeHierarchyBuilder hierarchyBuilder = new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(context.getResources());

        com.facebook.drawee.generic.RoundingParams params = new com.facebook.drawee.generic.RoundingParams();
        params.setRoundAsCircle(true);

        hierarchyBuilder.setRoundingParams(params);
        hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

        hierarchyBuilder.setPlaceholderImage(placeholderDrawable, ScalingUtils.ScaleType.CENTER_CROP);
        return hierarchyBuilder.build();
    }

    private void loadHashtags(String userId)
    {
        // A new client is made on each call and not stored; its callbacks write to this fragment's
        // adapter and shimmer fields.
        new IxnoRixClient(TAG)
        {
            @Override
            protected void hideLoading()
            {
            }

            @Override
            protected void showLoading()
            {
                // The shimmer runs only when the client's loadMode is 0, the same mode passed to
                // loadUserFollowingHashtags below.
                if(loadMode == 0)
                    shimmerLayout.startShimmer();
            }

            @Override
            public void onDataLoaded(Object responseObj)
            {
                hideShimmer();

                // A null response changes nothing but the shimmer; a null or empty hashtag list is
                // only logged, so the list keeps its current rows, which are none on the first
                // load.
                if(responseObj != null)
                {
                    HashtagUserFollowingHolder holder = (HashtagUserFollowingHolder) responseObj;

                    if(holder != null && holder.getThC() != null && holder.getThC().size() > 0)
                    {
                        List<HashtagUserFollowing> hashtags = holder.getThC();

                        adapter.setHashtags(hashtags);
                        adapter.notifyDataSetChanged();
                    }
                    else
                        AppLog.verbose("HASHTAGS_FOLLOW", "No hashtags being followed");
                }
            }

            @Override
            public void onError()
            {
                // A failure only hides the shimmer; the list is left as it is and no message is
                // shown.
                hideShimmer();
            }
        }.loadUserFollowingHashtags(0, userId);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if(getActivity() != null)
            activity = getActivity();

        // Read here, before any view exists, so the back button can reach the parent later.
        if(getParentFragment() instanceof FollowersFollowingFragment)
            parentFragment = getParentFragment();
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.btn_back)
        {
            // The parent's holder is hidden before the removal. Because the removal is not a
            // back-stack pop, the entry the parent added stays on its child back stack until
            // removeHashtagsFragment pops it.
            if(parentFragment != null)
                ((FollowersFollowingFragment)parentFragment).setHolderVisible(false);

            // Removal goes through the fragment manager this fragment is attached to.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(this);
            transaction.commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // userId stays null when there are no arguments.
        if(getArguments() != null)
            userId = getArguments().getString(ARG_PARAM1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_hashtags_following, container, false);
        shimmerLayout = view.findViewById(R.id.layout_shimmer_hashtags_holder);
        backButton = view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        hashtagsRecycler = view.findViewById(R.id.hashtags_following_recyclerview);
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        adapter = new HashtagsAdapter();

        hashtagsRecycler.setLayoutManager(layoutManager);
        hashtagsRecycler.setAdapter(adapter);

        // Loaded after the adapter is attached, since the callbacks write into it.
        loadHashtags(userId);

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    //Adapter
    private class HashtagsAdapter extends RecyclerView.Adapter<HashtagsAdapter.HashtagViewHolder>
    {
        private List<HashtagUserFollowing> hashtags = new ArrayList<>();

        public HashtagsAdapter() {}

        /**
         * A null list keeps the current rows; otherwise the rows are cleared and the new list is
         * copied in.
         */
        private void replaceHashtags(List<HashtagUserFollowing> hashtags)
        {
            if(hashtags != null)
            {
                this.hashtags.clear();
                this.hashtags.addAll(hashtags);
            }
        }

        public void setHashtags(List<HashtagUserFollowing> hashtags)
        {
            replaceHashtags(hashtags);
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, int position)
        {
            final int adapterPosition = holder.getAdapterPosition();
            // Reads the row by the holder's current adapter position.
            HashtagUserFollowing userFollowing = hashtags.get(adapterPosition);

            holder.hashtagText.setText(userFollowing.getHashtag());

            holder.image.setHierarchy(buildHierarchy(holder.image.getContext()));
        }

        @Override
        public int getItemCount() {
            return hashtags.size();
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.hashtags_following_list_item, parent, false);
            HashtagViewHolder hashtagViewHolder = new HashtagViewHolder(rowView);
            return hashtagViewHolder;
        }

        public class HashtagViewHolder extends RecyclerView.ViewHolder
        {
            SimpleDraweeView image;
            TextView hashtagText;

            public HashtagViewHolder(View itemView)
            {
                super(itemView);
                image = itemView.findViewById(R.id.iv_hashtag_pic);
                // The image is hidden on every row, so rows show only the hashtag text.
                image.setVisibility(View.GONE);
                hashtagText = itemView.findViewById(R.id.text_hashtag);
                TextView hashtagDetails = itemView.findViewById(R.id.text_hashtag_details);
            }
        }
    }
}
