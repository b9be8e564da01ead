/*
 * Shows a vertical, divided list of hashtags during onboarding and tracks which ones the user
 * ticks. onAttach keeps the context, onCreateView inflates the layout and builds the layout
 * manager from that context, and onActivityCreated creates the adapter, loads the hashtag string
 * ids from AppUtils and attaches both to the list. The inner adapter stores selections as list
 * positions and turns them into localized names only when getSelectedHashtags is called.
 * setNotifierVisible and getSelectedHashtags let the hosting screen show a hint and read the
 * result.
 */
package com.welderex.onboarding.hashtags;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment shown in the onboarding flow prompting user to choose hashtags
 */
public class HashtagSelectionFragment extends Fragment {

    private RecyclerView hashtagsRecyclerView;
    private TextView selectionNotifier;

    /**
     * Set in onAttach and cleared in onDetach; onCreateView reads it to build the layout manager.
     */
    private Context context;
    /**
     * Null until onActivityCreated runs.
     */
    private HashtagAdapter adapter;

    private RecyclerView.LayoutManager layoutManager;

    public HashtagSelectionFragment() {
        // Required empty public constructor
    }

    /**
     * Maps string resource ids to their text in order. With the id array empty, as it is here, the
     * result is an empty array.
     */
    private String[] resolveHashtagNames() {
        int[] hashtagStringIds = new int[]{};

        String[] hashtagNames = new String[hashtagStringIds.length];

        for(int i = 0 ; i < hashtagStringIds.length ; i++) {
            hashtagNames[i] = getResources().getString(hashtagStringIds[i]);
        }

        return hashtagNames;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HashtagSelectionFragment.
     */
    public static HashtagSelectionFragment newInstance() {
        HashtagSelectionFragment fragment = new HashtagSelectionFragment();
        // The bundle is empty; onCreate reads no arguments from it.
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs onCreateView to have run first, since selectionNotifier is set only there.
     */
    public void setNotifierVisible(boolean visible) {
        selectionNotifier.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns a new list on each call. It is empty before onActivityCreated has built the adapter
     * or when nothing is ticked, and names follow the order in which items were ticked.
     */
    public List<String> getSelectedHashtags() {
        List<String> selectedHashtags = new ArrayList<String>();

        if (adapter != null)
            selectedHashtags.addAll(adapter.getSelectedHashtagNames());

        return selectedHashtags;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hashtagsRecyclerView.addItemDecoration(new DividerItemDecoration(hashtagsRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL));

        adapter = new HashtagAdapter();

        String[] names = resolveHashtagNames();

        // Uses the shared id list from AppUtils. No notify call is needed because the adapter is
        // attached to the list only afterwards.
        adapter.setHashtagIds(AppUtils.hashtagStringIds);

        // layoutManager was built in onCreateView, which the lifecycle runs before this method.
        hashtagsRecyclerView.setLayoutManager(layoutManager);
        hashtagsRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_hashtag_selection, container, false);

        hashtagsRecyclerView = rootView.findViewById(R.id.hashtags_recyclerview);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        selectionNotifier = rootView.findViewById(R.id.text_selection_notifier);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * Holds hashtag string ids and the positions the user has ticked. Positions index into
     * hashtagIds, so replacing the ids leaves old selections pointing at whatever now sits at
     * those positions.
     */
    private class HashtagAdapter extends RecyclerView.Adapter<HashtagAdapter.HashtagViewHolder> {

        List<Integer> hashtagIds;
        List<Integer> selectedPositions;

        public class HashtagViewHolder extends RecyclerView.ViewHolder {
            TextView hashtagText;
            ImageView checkedIcon;

            public HashtagViewHolder(View itemView) {
                super(itemView);

                hashtagText = itemView.findViewById(R.id.text_hashtag);
                checkedIcon = itemView.findViewById(R.id.img_icon_checked);
            }
        }

        public HashtagAdapter() {
            ensureLists();
        }

        /**
         * Creates either list only if it is missing, so calling this again never drops existing
         * entries.
         */
        private void ensureLists() {
            if(hashtagIds == null) hashtagIds = new ArrayList<>();
            if(selectedPositions == null) selectedPositions = new ArrayList<>();
        }

        @Override
        public void onBindViewHolder(HashtagViewHolder holder, int positionhold) {
            // Uses the holder's current adapter position, which the click listener below captures
            // for toggling.
            final int position = holder.getAdapterPosition();

            String localeText = getResources().getString(hashtagIds.get(position));

            // A hashtag whose localized text equals hashtag_sif is displayed with the
            // hashtag_save_india_family text instead. Selection still returns the original text,
            // because getSelectedHashtagNames reads hashtagIds directly.
            if (localeText.equals(getResources().getString(R.string.hashtag_sif))) {
                String newhashtag= getResources().getString(R.string.hashtag_save_india_family);

                holder.hashtagText.setText(newhashtag);
            } else {
                holder.hashtagText.setText(localeText);
            }

            // Integer.valueOf makes contains compare by value against the boxed positions.
            if(selectedPositions.contains(Integer.valueOf(position)))
                holder.checkedIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.image_checked, null)
                );
            else
                holder.checkedIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.image_unchecked, null)
                );

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // remove receives an Integer object, so the list removes that value rather
                    // than the element at that index. Example: with selections [5, 2], tapping
                    // position 2 leaves [5], whereas remove(int 2) would throw on a list of size
                    // 2.
                    if (selectedPositions.contains(Integer.valueOf(position)))
                        selectedPositions.remove(Integer.valueOf(position));
                    else
                        selectedPositions.add(Integer.valueOf(position));

                    // Rebinding this row swaps the check icon to match the new state.
                    notifyItemChanged(position);
                }
            });
        }

        public void setHashtagIds(List<Integer> hashtagIds) {
            // A null or empty list is ignored, and the current ids stay.
            if(hashtagIds != null && !hashtagIds.isEmpty()) {
                ensureLists();

                this.hashtagIds.clear();
                this.hashtagIds.addAll(hashtagIds);
            }
        }

        public List<String> getSelectedHashtagNames() {
            List<String> hashtagNames = new ArrayList<>();

            for(Integer i: selectedPositions) {
                // Reads the id at each stored position, so every position must still be within
                // hashtagIds.
                hashtagNames.add(getResources().getString(hashtagIds.get(i.intValue())));
            }

            return hashtagNames;
        }

        @Override
        public int getItemCount() {
            return hashtagIds.size();
        }

        @Override
        public HashtagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.hashtag_selector_fragment_list_item, parent, false);

            return new HashtagViewHolder(view);
        }
    }
}
