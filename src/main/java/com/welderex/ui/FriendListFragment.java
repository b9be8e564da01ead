/*
 * Shows a checkable list of friends and groups in a RecyclerView, filled first from the local
 * database and then from the network through SocialApi, with paging on scroll, pull-to-refresh and
 * text search. Friend responses flow from requestFriends into onFriendsLoaded. That method either
 * merges a full list through mergeFriends or appends a page after removeDuplicates, then writes
 * network data to friendCache. Groups come from loadGroups, which parses a JSON array and passes
 * it to the adapter through applyPendingSelections. displayedList is the adapter's list and is
 * changed in place, unfilteredList and groupItems hold the full lists during a search, and
 * selectedIds records the checked rows as a comma-separated string. onCreateView must run before
 * the refresh and broadcast paths, since they use rootView, searchInput, progressBar and
 * swipeRefresh.
 */
package com.welderex.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;
import com.welderex.AddNewFriendActivity;
import com.welderex.CreateGroupActivity;
import com.welderex.api.SocialApi;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.TimerFragment;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import app.api.response.ApiResponse;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the click listener for the add friend, create group and search buttons; onClick
 * near the end routes those ids.
 */
public class FriendListFragment extends TimerFragment {

	public final static String TAG = FriendListFragment.class.getName();
    /**
     * Gate for scroll paging: cleared when a page request starts and set back to true by every
     * response and by onError.
     */
    boolean hasMore = true;
	/**
	 * Created once in onCreateView and handed to the adapter, so later code changes it with clear,
	 * addAll, add and remove and then notifies the adapter, instead of assigning a new list.
	 */
	ArrayList<ThumbnailItem> displayedList = null;
	/**
	 * Snapshot of displayedList taken when a search starts. Its being empty is what tells the next
	 * search to take a fresh snapshot, so each restore clears it.
	 */
	ArrayList<ThumbnailItem> unfilteredList = new ArrayList<ThumbnailItem>();
	/*
	 * Cache groups in case a search removes them from the list
	 */
	ArrayList<ThumbnailItem> groupItems = new ArrayList<ThumbnailItem>();

	/**
	 * Local database used for the ProfileList and GroupData tables.
	 */
	WelderexDatabaseHelper friendCache = null;
	View rootView;
	/**
	 * Set in onCreate by casting the host; any other host type throws ClassCastException there.
	 */
	MyFeedsReplyActivity activity;
	String apiUrl = null;
	/**
	 * Comma-separated checked ids, with group ids suffixed "_grp"; checking friend "a" and then
	 * group "g" gives "a,g_grp".
	 */
	String selectedIds = "";
	/**
	 * True means the next friend response replaces the list by merging it; false means it is
	 * appended as a page.
	 */
	boolean loading = false;
	/**
	 * True while a filter is applied; the scroll listener does not page while it is set.
	 */
	private boolean searching = false;

	/**
	 * Button action for the "no friends" message shown when a response carries no friend
	 * container.
	 */
	View.OnClickListener addFriendListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			openAddFriend();
		}
	};

    private FriendListAdapter adapter = null;
	private ProgressBar progressBar;
	EditText searchInput;
	private SwipeRefreshLayout swipeRefresh;
    private RefreshListener refreshListener;

    /**
     * Retry action for the empty and offline views; refreshData(null) reloads without touching the
     * search text.
     */
    OnClickListener retryListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	refreshData(null);
        }
    };
	private RecyclerView recyclerView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(false);
		activity = (MyFeedsReplyActivity) getActivity();
		/*
		 * Listen for group delete and creates
		 */
		LocalBroadcastManager.getInstance(activity)
				.registerReceiver(deleteGroupReceiver, deleteGroupFilter);
		// Both receivers are unregistered in onDestroy with the same activity, matching this
		// registration.
		LocalBroadcastManager.getInstance(activity)
				.registerReceiver(createGroupReceiver, createGroupFilter);
	}

    /**
     * Removes the empty-state view when displayedList has rows, otherwise shows it with the given
     * retry listener.
     */
    private void updateEmptyState(ViewGroup mRootLayoutView, OnClickListener listener) {
        if (displayedList != null &&
                displayedList.size() > 0) {
            WelderexHelper.removeNoFeedView(mRootLayoutView);
        } else {
            WelderexHelper.showNoFeedView(mRootLayoutView, WelderexHelper
                    .getEventErrorMessage(5),
                    activity.getResources().getColor(R.color.black_two), listener, activity);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// rootView is kept across onCreateView calls, so the setup below runs once per instance
		// and later calls return the same view.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.pager_card_friendfrag, container, false);
			friendCache = Application.getDatabase();

			// Default endpoint unless setApiUrl was called before the first onCreateView.
			if (apiUrl == null) {
				apiUrl = "api/ixnorix/userlist?client=Android&eId=";
			}

			if (displayedList == null) {
				displayedList = new ArrayList<ThumbnailItem>();
			}
			/*
			 * Initialise Adapter here
			 */
			adapter = new FriendListAdapter(displayedList, activity, this, true) {
				@Override
				public void onFilterChanged(String channelID, boolean isChecked, boolean isGroup) {
					FriendListFragment.this.updateSelection(channelID, isChecked, isGroup);
				}
				@Override
				public void onGroupClicked(ThumbnailItem item) {
				}
			};
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMypost);
			progressBar.setVisibility(View.VISIBLE);
			// Must follow the inflate, because it looks the button up in rootView.
			hideSearchButton(true);
			recyclerView = (RecyclerView) rootView.findViewById(R.id.cardList);
			recyclerView.setHasFixedSize(true);

			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

			rootView.findViewById(R.id.add_friend).setOnClickListener(this);
			rootView.findViewById(R.id.create_group_btn).setOnClickListener(this);

			recyclerView.setLayoutManager(layoutManager);
			recyclerView.setAdapter(adapter);
			// Only downward scrolls (dy > 0) are checked, and canScrollVertically(1) returning
			// false means the list is at its bottom.
			recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					if (dy > 0) {
						if (!recyclerView.canScrollVertically(1)) {
							// isRefresh is false here, so the callback does not set loading and
							// onFriendsLoaded appends the page after dropping rows already shown.
							if (hasMore && AppUtils.isNetworkAvailable(activity) && !searching) {
								// Cleared before the request so that further scroll events at the
								// bottom do not start more page loads. onFriendsLoaded and onError
								// set it back to true.
								hasMore = false;
								AppLog.verbose("...", "Last Item Wow !");
								requestFriends(false, true, 1);
							}
						}
					}
				}
			});
			// Runs after the adapter exists, because applyPendingSelections only hands groups over
			// when adapter is not null. The cached groups are shown at once, and the network
			// result replaces them later.
			loadSavedGroups();
			loadGroups();
			setupSearch();

			swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
			swipeRefresh.setRefreshing(false);
            refreshListener = new RefreshListener();
            swipeRefresh.setOnRefreshListener(refreshListener);
			// Update from cache
			loadCachedFriends();
			/*
			 * Load friends from network
			 */
			if (displayedList == null || displayedList.size() <= 1) {
				if (checkNetwork(getActivity())) {
					requestFriends(true, true, 0);
				} else {
					WelderexHelper.showNoFeedView((ViewGroup) rootView, WelderexHelper
							.getEventErrorMessage(4), retryListener,
							activity);
				}
			}
		}
		return rootView;
	}

	private void setupSearch() {
		TextInputLayout layout = (TextInputLayout)rootView.findViewById(R.id.til_friend_search);
		int sdkVersion = Build.VERSION.SDK_INT;

		searchInput = (EditText) rootView.findViewById(R.id.text_post_event_search);
		rootView.findViewById(R.id.btn_search).setOnClickListener(this);
		searchInput.addTextChangedListener(new TextWatcher() {

            // Set in beforeTextChanged when characters are removed. For example, backspace on
            // "abc" reports count 1 and after 0.
            boolean deleting = false;
            @Override
			public void afterTextChanged(Editable s) {
                String text = "";
                if (s != null) {
                    text = s.toString();
                }
                /*
				 * When the search is cleared or a character is deleted,
				 * restore the unfiltered list before filtering again.
                 */
				if (text == null || text.equals("") || deleting) {
                    displayedList.clear();
                    displayedList.addAll(unfilteredList);
                    unfilteredList.clear();
					if (groupItems.size() > 0) {
						refreshAdapter(new ArrayList<ThumbnailItem>(groupItems));
					}
					notifyAdapterChanged();
                    deleting = false;
					// Only a fully cleared field ends the search; groupItems is emptied so the
					// next search snapshots the adapter's selected groups again.
					if (text.equals("")) {
						searching = false;
						groupItems.clear();
						WelderexHelper.hideKeyboard(searchInput);
						searchInput.clearFocus();
					}
				}
				if (text == null || "".equals(text)) {
					return;
				}
				// Snapshots are taken only when empty, so each added character filters the already
				// narrowed displayedList.
				if (unfilteredList.size() == 0) {
					unfilteredList.addAll(displayedList);
				}
				if (groupItems.size() == 0) {
					groupItems.addAll(adapter.getSelectedItems());
				}
				// Results of fewer than two rows get a "no friends" row from the adapter appended
				// in replaceDisplayed.
				replaceDisplayed(WelderexHelper.filterByText(displayedList, text));
				refreshAdapter(WelderexHelper.filterByText(groupItems, text));
                searching = true;
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				AppLog.verbose("before", s + " start : " + start +
						" count : " + count + " after : " + after);
				// after < count means the change removes more characters than it adds.
				if (after < count) {
					deleting = true;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				AppLog.verbose("after", s + " start : " + start +
						" count : " + count + " before : " + before);
			}

		});

		// The search key only hides the keyboard, because afterTextChanged has already filtered.
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					WelderexHelper.hideKeyboard(v);
					searchInput.clearFocus();
					return true;
				}
				return false;
			}
		});

	}


	/*
	 * Load groups dynamically here
	 */
	ArrayList<ThumbnailItem> savedGroups = new ArrayList<ThumbnailItem>();
	/**
	 * Created lazily in requestFriends, reused for every friend request and cleared in onDestroy.
	 */
	private SocialApi loadTask = null;

	/**
	 * Group channel ids to mark as seen once a non-empty group list arrives.
	 */
	ArrayList<String> pendingSelectedIds = new ArrayList<String>();

	/**
	 * Pushes the current savedGroups to the adapter first, then replaces them from the network. A
	 * null response or an error leaves the current groups in place.
	 */
	private void loadGroups() {

        applyPendingSelections(savedGroups);
        new SocialApi(TAG) {
            @Override
            protected void hideLoading() {
            }

            @Override
            public void onDataLoaded(final Object obj) {
                /*
                 * Load and replace saved groups.
                 */
                ArrayList<ThumbnailItem> groups = new ArrayList<ThumbnailItem>();
                String savedGroupData;
                ApiResponse response = (ApiResponse) obj;
                if (response != null) {
                    savedGroupData = response.getMsg();

                    try {
                        JSONArray items = new JSONArray(savedGroupData);
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject current = items.getJSONObject(i);
                            ThumbnailItem item = new ThumbnailItem();
                            item.setName(current.getString("name"));
                            item.setImageUrl(current.getString("img"));
                            // The group screen reads the admin flag as the "downloaded" flag.
                            item.setDw(current.getBoolean("adm"));
                            item.setChannelId(current.getString("id"));
                            groups.add(item);
                        }
                        // Replaced only after every element parsed, so a parse failure keeps the
                        // previous list.
                        savedGroups = groups;
                        // The table is cleared only after the whole array parsed. A missing name,
                        // img, adm or id key throws JSONException; the cache is left unchanged and
                        // its groups are shown again.
                        friendCache.clearTable("GroupData");
                        // savedGroupCount is the cached group count read in loadSavedGroups.
                        friendCache.saveGroups(groups, savedGroupCount);
                        applyPendingSelections(groups);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        savedGroups = friendCache.getGroups();
                        applyPendingSelections(savedGroups);
                    }
                }
            }

            @Override
            public void onError() {
            }

            @Override
            protected void showLoading() {
            }
        }.execute();
    }


	/**
	 * Also records savedGroupCount, which loadGroups later passes to saveGroups.
	 */
	private void loadSavedGroups() {
		savedGroups = friendCache.getGroups();
		savedGroupCount = savedGroups.size();
	}

	/**
	 * loading is still false when onCreateView calls this, so cached profiles take the append
	 * path. fromNetwork is false, so they are not written back.
	 */
	private void loadCachedFriends() {
		ArrayList<ThumbnailItem> friendsCache = friendCache.getProfiles();
		if (!friendsCache.isEmpty()) {
			onFriendsLoaded(friendsCache, false);
		}
	}

	private void notifyAdapterChanged() {
		adapter.notifyDataSetChanged();
	}

	private void openAddFriend() {
		Intent intent = new Intent(activity, AddNewFriendActivity.class);
		// Request codes 901 and 902 are handled in onActivityResult by reloading.
		startActivityForResult(intent, 901);
	}

	private void openCreateGroup() {
		Intent intent = new Intent(activity, CreateGroupActivity.class);
		startActivityForResult(intent, 902);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	@Override
	public void onResume() {
		super.onResume();
		// refreshOnResume is static, so one setRefreshOnResume(true) is consumed by whichever
		// instance resumes first.
		if (refreshOnResume) {
			refreshData(swipeRefresh);
			refreshOnResume = false;
		}
    }


    /*
     * Reloads friends and groups
     */
    public void refreshData(SwipeRefreshLayout mSwipeRefresh) {
		searching = false;
			if (mSwipeRefresh != null && !TextUtils.isEmpty(searchInput.getText().toString())) {
				searchInput.setText("");
			}
			// Sets loading to true so the response merges into the list instead of being appended
			// as a page.
			setRefreshing(true);
			requestFriends(true, false, 0);
			/*
			 * Remember the selected groups so they can be applied after reloading
			 */
			pendingSelectedIds.clear();
			// Example: groups with ids 3 and 8 where only 3 is seen leave pendingSelectedIds as
			// [3]. The loadGroups call below hands the adapter the now empty list and keeps [3],
			// since empty lists are skipped. The network result then marks group 3 as seen again.
			for (int i = 0; i < savedGroups.size(); i++) {
				ThumbnailItem item = savedGroups.get(i);
				if (item.isSeen()) {
					pendingSelectedIds.add(item.getChannelId());
				}
			}
			savedGroups.clear();
			loadGroups();
	}

	/**
	 * Shows a toast and returns false when offline.
	 */
	private boolean checkNetwork (Context context){
		if (!AppUtils.isNetworkAvailable(context)) {
			AppUtils.showLongToast(getResources().getString(R.string.please_check_network_and_try_again), context);
			return false;
		}
		return true;
	}

	private IntentFilter deleteGroupFilter = new IntentFilter("DELETE_GROUP");

	private BroadcastReceiver deleteGroupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			savedGroups.size();
		}
	};

	private IntentFilter createGroupFilter = new IntentFilter("CREATE_GROUP");

	/**
	 * Posting onto swipeRefresh runs the refresh on the UI thread after current work; the spinner
	 * is shown first because setRefreshing(true) only sets the loading flag.
	 */
	private BroadcastReceiver createGroupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			swipeRefresh.post(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(true);
					refreshData(swipeRefresh);
				}
			});
		}
	};

	/**
	 * Only false touches the view, stopping the spinner; true just marks the next response for
	 * merging.
	 */
	public void setRefreshing(boolean refreshing) {
		loading = refreshing;
		if (!refreshing) {
			SwipeRefreshLayout layout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
			layout.setRefreshing(refreshing);
		}
	}

    /**
     * type is passed to execute: 0 from the first load and refreshes, 1 from the scroll listener.
     */
    private void requestFriends(boolean isRefresh, boolean showProgress, int type) {
		if (checkNetwork(getActivity())){
			if (!showProgress){
				progressBar.setVisibility(View.GONE);
			} else{
				progressBar.setVisibility(View.VISIBLE);
			}

			// Because one task object serves every call, per-call values reach its callbacks
			// through setExtras, not through captured variables.
			if (loadTask == null) {
				loadTask = new SocialApi(TAG, 15) {

					@Override
					public void onDataLoaded(Object response) {
						ThumbnailResponse feedResponse;
						if (response != null && (feedResponse = (ThumbnailResponse) response).getThumbnailContainer() != null) {

							// extras[0] is the isRefresh argument; true sets loading so
							// onFriendsLoaded merges instead of appending.
							if (getExtras() != null && getExtras().length > 0 && getExtras()[0] != null &&
									(Boolean)getExtras()[0]) {
								setLoading(true);
							}

							onFriendsLoaded(feedResponse.getThumbnailContainer(), true);
						} else {
							// A null response or one without a friend container shows the "no
							// friends" message with the add friend button.
							onFriendsLoaded( null, false);
							progressBar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onError() {
						AppUtils.showLongToast(getResources().getString(R.string.cannot_connect_to_server), activity);
						progressBar.setVisibility(View.GONE);
						// Resetting hasMore lets a later scroll to the bottom retry paging after a
						// failure.
						hasMore = true;
						setRefreshing(false);

						if (displayedList == null || displayedList.size() == 0) {
							WelderexHelper.showNoFeedView((ViewGroup) rootView,
									WelderexHelper.getEventErrorMessage(4), retryListener, activity);
						}
					}


					@Override
					protected void showLoading() {

					}

					@Override
					protected void hideLoading() {

					}
				};
			}
			loadTask.setExtras(new Object[]{isRefresh});
			loadTask.execute(type);
		} else {
			SwipeRefreshLayout layout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
			layout.setRefreshing(false);
		}
	}

	/**
	 * Runs for cache, first load, refresh and paging alike. The loading flag picks the path: true
	 * (set by setRefreshing(true) or by a request made with isRefresh) merges into the list,
	 * false appends a page. The flag is reset at the end through setRefreshing(false).
	 */
	private synchronized void onFriendsLoaded(List<ThumbnailItem> items, boolean fromNetwork) {

		// Null shows the "no friends" message; an empty list changes nothing but still refreshes
		// the adapter and the empty state.
		if (items != null) {
			if (items.size() > 0) {
                if (isLoading()) {
                    /*
                     * Merge the fresh list into the displayed one
                     */
                    mergeFriends(items);
                    if (fromNetwork) {
						// A network merge rewrites the table with the fresh full list.
						friendCache.clearTable("ProfileList");
						friendCache.saveProfiles(items, "ProfileList", 0);
					}
					/*
					 * Apply saved selection ids
					 */
					applySelectedIds();
				} else {
					// Drops incoming rows whose page id is already shown. The cache then receives
					// displayedList.size(), read before addAll, together with the remaining rows.
					removeDuplicates(items);
					if (fromNetwork) {
                        friendCache.saveProfiles(items, "ProfileList",
                                displayedList.size());
                    }
                    displayedList.addAll(items);
				}
			}
			notifyAdapterChanged();
			updateEmptyState((ViewGroup) rootView, retryListener);
		} else {
			showNoFeedMessage((ViewGroup) rootView,
					getResources().getString(R.string.no_friends_added_in_welderex), addFriendListener,
					activity);
		}
		// The search bar is hidden when no rows remain; INVISIBLE keeps its space in the layout.
		RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.rl_post_event_search);
		progressBar.setVisibility(View.GONE);
		hasMore = true;
		setRefreshing(false);
		if (displayedList.size() == 0) {
			layout.setVisibility(View.INVISIBLE);
		} else {
			layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When displayedList or the id list is empty, no rows are touched and selectedIds stays as it
	 * was.
	 */
	private void applySelectedIds() {
		ArrayList<String> ids = new ArrayList<String>();
		if (selectedIds != null && !selectedIds.equals("")) {
			Collections.addAll(ids, selectedIds.split(","));
		}

		/*
		 * Mark the selected items, if any are displayed
		 */
		String toSet = null;
		// selectedIds is rebuilt from the shown rows and the group ids, so friend ids with no
		// matching row are dropped. If nothing matches, it becomes null, which updateIdList
		// treats as empty.
		if (displayedList.size() > 0 && ids.size() > 0) {
			// Example: selectedIds "5,9,3_grp" with rows 5 and 7 shown marks 5, unmarks 7 and
			// yields "3_grp,5", group ids first.
			for (String id : ids) {
				if (id.endsWith("_grp")) {
					toSet = toSet == null ? id : toSet + "," + id;
				}
			}
			for (ThumbnailItem item : displayedList) {
				if (item.getChannelId() != null && ids.contains(item.getChannelId())) {
					item.setShowNothig(true);
					if (toSet == null) {
						toSet = item.getChannelId();
					} else {
						toSet += "," + item.getChannelId();
					}
				} else {
					item.setShowNothig(false);
				}
			}
			selectedIds = toSet;
		}
	}

	/*
	 * Apply pending selections to the groups and hand them to the adapter
	 */
	private void applyPendingSelections(ArrayList<ThumbnailItem> groups) {
		// Pending ids are cleared only after being applied to a non-empty list; the adapter
		// receives the list on every call.
		if (pendingSelectedIds != null && pendingSelectedIds.size() > 0 && groups.size() > 0) {
			for (int i = 0; i < groups.size(); i++) {
                ThumbnailItem item = groups.get(i);
				for (int j = 0; j < pendingSelectedIds.size(); j++) {
					String cId = pendingSelectedIds.get(j);
					if (cId == null || !cId.equals(item.getChannelId())) {
						continue;
					}
					item.setSeen(true);
				}
			}
			pendingSelectedIds.clear();
		}
		if (adapter != null) {
			adapter.clearGroups();
			adapter.setGroups(groups);
		}
	}

	/**
	 * Works in two passes, collecting ids and then removing through an Iterator, so the list is
	 * not changed while a for-each walks it. Rows without a page id are never removed, and every
	 * incoming row sharing a shown id goes.
	 */
	private void removeDuplicates(List<ThumbnailItem> items) {
		List<Integer> duplicates = new ArrayList<Integer>();
		for (ThumbnailItem currentItem : items) {
			if (currentItem.getPageId() == null) {
				continue;
			}
			for (ThumbnailItem existing :
					displayedList) {
				if (existing.getPageId() == null ||
						currentItem.getPageId().intValue() != existing.getPageId().intValue()) {
					continue;
				}
				duplicates.add(currentItem.getPageId());
				break;
			}
		}
		for (Integer duplicateId : duplicates) {
			Iterator<ThumbnailItem> iter = items.iterator();
			while (iter.hasNext())  {
				if (duplicateId.equals(iter.next().getPageId())) {
					iter.remove();
				}
			}
		}
	}

	private void updateSelection(String channelID, boolean isChecked, boolean isGroup) {
		if (isGroup) {
			updateSelectedGroupIds(isChecked, channelID);
		} else {
			updateSelectedIds(isChecked, channelID);
		}
	}

	private void updateSelectedIds(boolean isChecked, String channelID) {
		selectedIds = updateIdList(isChecked, channelID, selectedIds);
	}

	private void updateSelectedGroupIds(boolean isChecked, String channelID) {
		// Groups carry the "_grp" suffix, so a group and a friend with the same channel id stay
		// distinct in selectedIds.
		channelID += "_grp";
		selectedIds = updateIdList(isChecked, channelID, selectedIds);
	}

	/**
	 * Example: "4,7" checked with "9" gives "4,7,9", then unchecking "4" gives "7,9". Checking an
	 * id already present or unchecking a missing one changes nothing, and null counts as empty.
	 */
	private String updateIdList(boolean isChecked, String channelID, String idList) {
		if (idList == null) {
			idList = "";
		}
		ArrayList<String> idArray = new ArrayList<String>();
		if (idList != null && !idList.equals("")) {
			Collections.addAll(idArray, idList.split(","));
		}
		if (isChecked) {
			if (!idArray.contains(channelID)) {
				idArray.add(channelID);
			}
		} else {
			if (idArray.contains(channelID)) {
				idArray.remove(channelID);
			}
		}
		String result = "";
		for (int i = 0; i < idArray.size(); i++) {
			if (result.equals("")) {
				result = idArray.get(i);
			} else {
				result += "," + idArray.get(i);
			}
		}
		return result;
	}

    /*
	 * Merges a freshly loaded list into the displayed one: new items are inserted
	 * after the "Friends" header, items missing from the new list are removed.
	 */
	public void mergeFriends(List<ThumbnailItem> toMerge) {
		List<ThumbnailItem> cachedItems = new ArrayList<ThumbnailItem>();
		if (displayedList == null || toMerge == null) {
			return;
		}
		boolean found;
		/*
		 * Cache non duplicate contents of the "Merge" list
		 */
		for (int i = 0; i < toMerge.size(); i++) {
			ThumbnailItem item = toMerge.get(i);
			// Rows without a page id, such as headers, are skipped before unboxing.
			if (item.getPageId() == null) {
				continue;
			}
			// Page ids are unboxed to int, so matches compare by value.
			int pageId = item.getPageId();
			found = false;
			for (int j = 0; j < displayedList.size(); j++) {
				ThumbnailItem currentItem = displayedList.get(j);
				if (currentItem.getPageId() != null) {
					if (pageId == currentItem.getPageId()) {
						// exists already, not added
						found = true;
						break;
					}
				}
			}
			if (!found) {
				cachedItems.add(item);
			}
		}
		/*
		 * Merge all cached friends
		 */
		if (cachedItems.size() > 0) {
			boolean foundPlace = false;
            /*
             * Find the "Friends" header, as the beginning of the list of friends
			 * Then, merge
             */
			for (int i = 0; i < displayedList.size(); i++) {
				ThumbnailItem item = displayedList.get(i);
				// The header is the row with no page id whose alternate name is "Friends".
				if (item.getPageId() == null &&
						item.getAltName().equals("Friends")) {
					foundPlace = true;
					// Inserting from the last new row backward at the same index keeps new rows in
					// their incoming order.
					for (int j = cachedItems.size() - 1; j >= 0; j--) {
						/*
						 * Slide the unadded friends into position
						 */
						displayedList.add(i + 1, cachedItems.get(j));
					}
					break;
				}
			}
			/*
			 * Without a "Friends" header, insert after the first item.
			 */
			if (!foundPlace) {
				for (int j = cachedItems.size() - 1; j >= 0; j--) {
					/*
					 * Slide the unadded friends into position
					 */
					displayedList.add(1, cachedItems.get(j));
				}
			}
		}
		cachedItems.clear();
		/*
		 * Remove items that are no longer in the new list
		 */

		for (int i = 0; i < displayedList.size(); i++) {
			ThumbnailItem item = displayedList.get(i);
			if (item.getPageId() != null) {
				int pageId = item.getPageId();
				/*
				 * Cross Check with the new list
				 */
				found = false;
				for (int j = 0; j < toMerge.size(); j++) {
					ThumbnailItem currentItem = toMerge.get(j);
					if (currentItem.getPageId() != null &&
							pageId == currentItem.getPageId()) {
						// exists already, not removed
						found = true;
						break;
					}
				}
				if (!found) {
					cachedItems.add(item);
				}
			}

		}

		// Removal happens after the scan so indices in the loop above stay valid.
		if (cachedItems.size() > 0) {
			for (int i = 0; i < cachedItems.size(); i++) {
				displayedList.remove(cachedItems.get(i));

			}
		}
	}

	/**
	 * Reuses an existing no_feed_holder if present. It is removed and added again so it ends up
	 * last in the parent, and never gets added while it still has a parent.
	 */
	private void showNoFeedMessage(ViewGroup mRootLayoutView, String msg, final OnClickListener listener,
                                   Activity activity) {
		View mNoFeedHolder = mRootLayoutView.findViewById(R.id.no_feed_holder);
		if (mNoFeedHolder == null) {
			mNoFeedHolder = activity.getLayoutInflater().inflate(R.layout.no_feed, mRootLayoutView,
					false);
		}

		if (!(msg == null)) {
			TextView mMsgTextView = (TextView) mNoFeedHolder.findViewById(R.id.tv_reset_msg);
			mMsgTextView.setText(msg);
			mMsgTextView.setTextColor(activity.getResources().getColor(R.color.gray));
			mMsgTextView.setPadding(0, 0, 0, 50);

			Button mButton = (Button) mNoFeedHolder.findViewById(R.id.btn_retry);
			// The retry button is relabelled as add friend; without a listener it is hidden.
			mButton.setText(mNoFeedHolder.getContext().getResources().getString(R.string.add_friend));
			mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			mButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.buttonshape_blue_solid));
			mButton.setTextColor(activity.getResources().getColor(R.color.white));
			RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) mButton.getLayoutParams();
			mLayoutParams.setMargins(10, 10, 10, 10);

			if (listener != null) {
				mButton.setOnClickListener(listener);
			} else {
				mButton.setVisibility(View.GONE);
			}
		}
		mRootLayoutView.removeView(mNoFeedHolder);

		mRootLayoutView.addView(mNoFeedHolder);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each of these request codes reloads with refreshData(null), which keeps the search text.
		switch (requestCode) {
			case 901:
			case 902:
			case 1001:
				refreshData(null);
				break;
		}
	}

	public void hideSearchButton(boolean shouldHide) {
		Button searchButton = ((Button) rootView.findViewById(R.id.btn_post_event_search));
		searchButton.setVisibility(View.GONE);
	}

	private static boolean refreshOnResume = false;

	/**
	 * The same filtering as typing in the search field, for callers outside the field; it
	 * snapshots the lists only if no search is active.
	 */
	public void filterItems(String query) {
		if (unfilteredList.size() == 0) {
			unfilteredList.addAll(displayedList);
		}
		if (groupItems.size() == 0) {
			groupItems.addAll(adapter.getSelectedItems());
		}
		replaceDisplayed(WelderexHelper.filterByText(displayedList, query));
		adapter.clearGroups();
		refreshAdapter(WelderexHelper.filterByText(groupItems, query));
		searching = true;
	}

	private void refreshAdapter(ArrayList<ThumbnailItem> items) {
		if (items != null) {
			adapter.clearGroups();
			adapter.setGroups(items);
		}
	}

	/**
	 * Example: one match gives [match, no-friends row], and no match gives just the no-friends
	 * row.
	 */
	private void replaceDisplayed(ArrayList<ThumbnailItem> items) {
		if (items.size() > 1) {
			displayedList.clear();
			displayedList.addAll(items);
		} else {
			displayedList.clear();
			displayedList.addAll(items);
			displayedList.add(adapter.createNoFriendsItem());
		}
		notifyAdapterChanged();
	}

	public static void setRefreshOnResume(boolean newValue) {
		refreshOnResume = newValue;
	}

    /**
     * Restores the snapshot without clearing it, so a later search reuses the same snapshot.
     */
    public void showAllFriends() {
		displayedList.clear();
        displayedList.addAll(unfilteredList);
        notifyAdapterChanged();
		searching = false;
    }

    /**
     * Hands the cached group results back to the adapter.
     */
    public void showGroupResults() {
		adapter.clearGroups();
        adapter.setGroups(groupItems);
		notifyAdapterChanged();
    }

	private int savedGroupCount = 0;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

    public String getSelectedIds() {
        return selectedIds;
    }

    public boolean isLoading() {
        return loading;
    }

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.add_friend:
			case R.id.btn_post_event_search:
				openAddFriend();
				break;
			case R.id.create_group_btn:
				openCreateGroup();
				break;
		}
	}

	@Override
	public void onDestroy() {
		loadTask = null;
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(deleteGroupReceiver);
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(createGroupReceiver);
		super.onDestroy();
	}

	/**
	 * Passes swipeRefresh, so a pull-to-refresh also clears any search text.
	 */
	private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
		@Override
		public void onRefresh() {
			refreshData(swipeRefresh);
		}
	}
}
