/*
 * Shows a friend picker for one feed item and sends that item to the chosen friends. newInstance
 * stores the ThumbnailItem in the arguments, and onCreateView reads it back and adds a
 * FriendListFragment child. The forward button takes the child's selected ids and calls
 * IxnoRixClient.shareContent with the item's id. The host must implement OnActionListener, which
 * is told when the user goes back or a share succeeds.
 */
package com.welderex;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welderex.api.IxnoRixClient;
import com.welderex.ui.FriendListFragment;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import com.welderex.feed2.ThumbnailItem;

public class ShareWithOthersFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ShareWithOthersFragment.class.getName();
    private ThumbnailItem thumbDto;
    /**
     * Cast from the host in onAttach; a host that doesn't implement it makes attaching throw.
     */
    private ShareWithOthersFragment.OnActionListener listener;

    private FriendListFragment friendsFragment;
    /**
     * Create the fragment through this method, because onCreateView reads the item from the
     * thumbDTO argument it sets.
     */
    public static ShareWithOthersFragment newInstance(ThumbnailItem thumb) {
        ShareWithOthersFragment fragment = new ShareWithOthersFragment();
        Bundle args = new Bundle();
        args.putSerializable("thumbDTO", thumb);
        fragment.setArguments(args);
        return fragment;
    }

    private void addFriendsFragment() {
        // Added once: the child manager keeps it when the view is made again, and restores it with
        // a recreated fragment, so then it is found there by its tag.
        friendsFragment = (FriendListFragment) getChildFragmentManager().findFragmentByTag("FRIENDS_FRAGMENT");
        if (friendsFragment != null) {
            return;
        }
        friendsFragment = new FriendListFragment();

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.layout_friends_fragment_holder, friendsFragment, "FRIENDS_FRAGMENT");
        transaction.commit();
    }

    private void shareWithFriends() {
        // Does nothing when no item was supplied.
        if (thumbDto == null) return;
        // The item's integer id is sent as a decimal string.
        String contentId = Integer.toString(thumbDto.getEid());
        String friendsId = friendsFragment.getSelectedIds();
        // TextUtils.isEmpty treats both null and "" as no selection, which only shows a hint.
        if (TextUtils.isEmpty(friendsId)) {
            AppUtils.showLongToast(getResources().getString(R.string.please_select_a_friend), getContext());
        } else {
            IxnoRixClient api = new IxnoRixClient(TAG) {
                // A failure shows no message and doesn't tell the host.
                @Override
                public void onError() {
                }

                @Override
                public void onDataLoaded(Object o) {
                    // The user may have left the screen before the reply; a detached fragment has no resources.
                    if (isAdded()) {
                        AppUtils.showLongToast(getResources().getString(R.string.content_shared_with_friends), getContext());
                        // Tells the host the share finished.
                        listener.onActionDone();
                    }
                }

                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }
            };
            // Friends string first, then content id.
            api.shareContent(friendsId, contentId);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that isn't an OnActionListener fails at once with its class name, not later
            // on a click.
            listener = (OnActionListener) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.getClass().getName() +
                    " should implement " + "ShareWithOthersFragment.OnActionListener");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Back only notifies the host, and nothing is shared.
                listener.onActionDone();
                break;

            case R.id.btn_forward_post:
                shareWithFriends();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share_with_others, container, false);

        TextView btnBack = view.findViewById(R.id.btn_back);
        RelativeLayout btnDone = view.findViewById(R.id.btn_forward_post);

        btnBack.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        Bundle args = getArguments();
        // Expects the arguments set by newInstance.
        thumbDto = (ThumbnailItem) args.getSerializable("thumbDTO");


        // Runs each time the view is built, but the method itself avoids adding a second child.
        addFriendsFragment();

        return view;
    }

    /**
     * The hosting activity implements this; it is called after back or a successful share.
     */
    public interface OnActionListener {
        void onActionDone();
    }
}
