/*
 * Shows a paged, vertically scrolling list of a thread's participants. onCreateView reads parentId
 * and creatorProfileId from the arguments, creates the IxnoRixClient loader and requests the first
 * page. The loader's onDataLoaded callback appends each page to the participants list, reorders it
 * so the creator comes first and the current user second, and notifies ParticipantsAdapter, which
 * reads that same list instance. A scroll listener requests further pages when the end of the list
 * comes into view, gated by canLoadMore. rootView is kept, so a later onCreateView returns the
 * existing view without loading again.
 */
package com.welderex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.FeedReactionsActivity;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.TimerFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.welderex.utils.image.ImageUrlHelper;
import com.live.hootout.R;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.feed2.ThumbnailResponse;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsFragment extends TimerFragment {
	/**
	 * Passed to IxnoRixClient when the loader is built.
	 */
	private static final String TAG = ParticipantsFragment.class.getName();
	View rootView;
	Activity activity;
	/**
	 * Rows per page: passed to every load, compared with the list size before paging, and added to
	 * offset to form endId.
	 */
	private static int PAGE_SIZE = 15;
	/**
	 * Both loader callbacks set it back to true, except when a page comes back null or empty,
	 * which returns first and leaves it false.
	 */
	boolean canLoadMore = true;
	int firstVisibleItem ;
	int visibleItemCount ;
	int totalItemCount;

	LinearLayoutManager layoutManager;

	/**
	 * Created once in onCreateView and handed to the adapter by reference. Pages are appended and
	 * reordered in place, so a new list instance here would no longer be the one the adapter
	 * shows.
	 */
	List<ThumbnailItem> participants = null;
	/**
	 * Overwritten by each scroll-triggered request, so after paging they hold the bounds of the
	 * last page requested.
	 */
	int offset = 0, endId = 10;
	String baseUrl = null;
    boolean hasMore=true;

	private ParticipantsAdapter adapter = null;

	/**
	 * Both stay 0 when the fragment is created without arguments.
	 */
	private int parentId = 0;
	private int creatorProfileId = 0;
	private ProgressBar progressBar;
	private IxnoRixClient loader = null;

	public ParticipantsFragment(){
		// Listener that reloads the first page; it is created but never attached
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = baseUrl + "15&inc=" + PAGE_SIZE + "&parentId="
						+ parentId + "&sId=0&uId=" + AppUtils.userPrefix;
				loader.loadThreadUsers(parentId, 0, 15, PAGE_SIZE);
			}
		};
	}

	// Moves the creator to the top and the current user right after it
	private void prioritizeParticipants(List<ThumbnailItem> participants) {

		// Example: for [A, creator, B, me] the first step gives [creator, A, B, me]; the user is
		// then removed and reinserted at index 1, giving [creator, me, A, B]. When the creator is
		// also the current user, the second step moves that entry from index 0 to index 1. Only
		// the first matching item is moved in each step.
		int participantIndex = 0, creatorIndex = 0;

		// find creator
		boolean creatorExists = false;
		for (ThumbnailItem item : participants) {
			if (item.getPageId() == creatorProfileId) {
				creatorExists = true;
				creatorIndex = participants.indexOf(item);
				break;
			}
		}

		if (creatorExists) {
			ThumbnailItem item = participants.get(creatorIndex);
			participants.remove(creatorIndex);
			participants.add(0, item);
		}

		// find current user

		boolean userParticipant = false;
		for (ThumbnailItem item : participants) {
			// Requires AppUtils.userPrefix to parse as an int; otherwise Integer.parseInt throws
			// NumberFormatException.
			if (item.getPageId() == Integer.parseInt(AppUtils.userPrefix)) {
				userParticipant = true;
				participantIndex = participants.indexOf(item);
				break;
			}
		}

		if (userParticipant) {
			ThumbnailItem item = participants.get(participantIndex);
			participants.remove(participantIndex);
			// Math.min keeps the index valid when the user was the only item: the list is then
			// empty after removal, and the item goes back in at index 0.
			participants.add(Math.min(1, participants.size()), item);
		}

	}

	// Creates the loader for thread participants
	private void initLoader() {
		// The null check builds the loader once per fragment instance. Its callbacks use
		// progressBar, which onCreateView assigns after this call but before it starts the first
		// load.
		if (loader == null) {

			loader = new IxnoRixClient(TAG,PAGE_SIZE) {
				@Override
				protected void showLoading() {

					progressBar.setVisibility(View.VISIBLE);

				}

				@Override
				protected void hideLoading() {

				}

				@Override
				public void onError() {
					// Reopening canLoadMore lets the next scroll to the end try again; the list
					// size is unchanged, so the retry asks for the same offset.
					progressBar.setVisibility(View.GONE);
					canLoadMore = true;
					AppUtils.showLongToast(getResources().getString(R.string.failed_to_retreive_data),activity);
				}

				@Override
				public void onDataLoaded(Object data) {
					progressBar.setVisibility(View.GONE);
					ThumbnailResponse such = (ThumbnailResponse) data;
					// A null response, a null container and an empty container all end here after
					// a toast, leaving the list untouched and canLoadMore as it was.
					if (such == null||such.getThumbnailContainer()==null||such.getThumbnailContainer().isEmpty()) {
						AppUtils.showLongToast(getResources().getString(R.string.no_data_found),activity);
                        return;
                    }
					canLoadMore = true;

					List<ThumbnailItem> response=such.getThumbnailContainer();
					// Both branches append the page at the end. The whole list, earlier pages
					// included, is then reordered, so the creator and the user stay at the top as
					// more pages arrive.
					if (!participants.isEmpty()) {
                        participants.addAll(participants.size(), response);
                    } else {
					        participants.addAll(response);
                    }

					prioritizeParticipants(participants);
					// A full refresh, because the reorder can move items anywhere in the list.
					adapter.notifyDataSetChanged();

				}

			};

		}
	}


	@Override
	public void onClick(View v) {
		// Handles the back action and the close button. When AppUtils.soundEnabled is true the
		// activity is cast to FeedReactionsActivity, so that branch requires the fragment to be
		// hosted by one.
		if (v.getId() == R.id.action_back || v.getId() == R.id.close_participants) {
			if (AppUtils.soundEnabled)
				((FeedReactionsActivity) activity).hideParticipants();
			else
				activity.onBackPressed();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // Setup runs only on the first call; later calls return the kept rootView with its list,
        // adapter and loader as they were, and request nothing.
        if (rootView==null) {
		rootView = inflater.inflate(R.layout.pager_card_view_users, container, false);
		// Returning true consumes every touch on the root view, so touches are not passed on to
		// views behind it.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});
		activity = getActivity();
		ListCallbackHolder callbacks = new ListCallbackHolder();
		getActivity().invalidateOptionsMenu();

		initLoader();


		int[] s = WelderexHelper.getNavigationBarSize(activity);
		int extraLayerForNavigationBar = s[0];
		// Bottom padding is the first value from getNavigationBarSize plus 15 pixels; for example
		// 48 gives 63, keeping the last rows clear of the navigation bar.
		rootView.setPadding(0, 0, 0, extraLayerForNavigationBar + 15);
		rootView.findViewById(R.id.close_participants).setOnClickListener(this);

		Bundle b = getArguments();
		if (b != null) {
			parentId = b.getInt("parentId");
			creatorProfileId = b.getInt("creatorProfileId");
		}

		baseUrl = "https://app.example/api/channelApi/getthreadusers?client=android&eId=";


		// Initialize participants list to host the data
		 if (participants == null) {

			participants = new ArrayList<>();

		}

		// New Adapter
		adapter = new ParticipantsAdapter(participants);

		// Progress bar
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMypost);


		RecyclerView userList = (RecyclerView) rootView.findViewById(R.id.cardList);
		userList.setHasFixedSize(true);
		// Displays as List
		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		userList.setLayoutManager(layoutManager);
		// Bind adapter
		userList.setAdapter(adapter);


		userList.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (dy > 0) //check for scroll down
				{

					// Only downward scrolls are checked. The end counts as reached when the first
					// visible position plus the number of attached rows covers the item count,
					// e.g. 10 + 5 >= 15.
					firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
					totalItemCount = layoutManager.getItemCount();
					visibleItemCount = layoutManager.getChildCount();

					// canLoadMore is the gate: true allows a request, and starting one sets it
					// false. A first page shorter than PAGE_SIZE never triggers another request.
					if (canLoadMore&&(firstVisibleItem + visibleItemCount) >= totalItemCount) {
						if (AppUtils.isNetworkAvailable(activity)&&participants.size()>=PAGE_SIZE) {
                            if (hasMore){
							canLoadMore = false;
							AppLog.verbose("...", "Last Item Wow !");
							// With 15 rows loaded, offset becomes 16 and endId 31. A failed
							// request leaves 15 rows, so the retry computes the same values.
							offset = participants.size() + 1;
							endId = offset + PAGE_SIZE;
							String url = baseUrl + endId + "&inc=" + PAGE_SIZE
									+ "&sId=" + offset + "&parentId=" + parentId
									+ "&uId=" + AppUtils.userPrefix;
							loader.loadThreadUsers(parentId,offset,endId,PAGE_SIZE);
						}
                        }
					}
				}
			}

		});

	        ((RelativeLayout) rootView.findViewById(R.id.rl_post_event_search)).setVisibility(View.GONE);


            String url = baseUrl + "15&inc=" + PAGE_SIZE + "&parentId="
                    + parentId + "&sId=0&uId=" + AppUtils.userPrefix;
            // The first request uses the field values offset 0 and endId 10, with PAGE_SIZE as the
            // page size.
            loader.loadThreadUsers(parentId,offset,endId,PAGE_SIZE);
        }
        return rootView;

	}

	/***
	 * Adapter for the participant rows
	 *
	 */

	private class ParticipantsAdapter
            extends
            RecyclerView.Adapter<ParticipantsAdapter.ParticipantViewHolder> {

		/**
		 * The same list instance as the fragment's field of the same name, which it shadows here,
		 * so the loader's appends and reorders show up in this adapter.
		 */
		List<ThumbnailItem> participants = null;

		public ParticipantsAdapter(List<ThumbnailItem> participants) {
			this.participants = participants;
		}

		/**
		 * Builds a new circular hierarchy with a centre-cropped image and the launcher icon as its
		 * placeholder. It is called from each image callback, so every loaded avatar gets its own
		 * hierarchy.
		 */
		private GenericDraweeHierarchy buildHierarchy(Context context){

			RoundingParams roundingParams=new RoundingParams();
			roundingParams.setRoundAsCircle(true);

			Drawable placeholderImage = context.getResources().getDrawable(
					R.drawable.ic_launcher);
			GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
			builder.setRoundingParams(roundingParams);
			builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
			builder.setPlaceholderImage(placeholderImage,ScalingUtils.ScaleType.FIT_XY);
			return builder.build();
		}

		/**
		 * Binds a participant to its row.
		 */
		@Override
		public void onBindViewHolder(ParticipantViewHolder holder, int position) {
			final ParticipantViewHolder viewHolder = holder;
			ThumbnailItem object = participants.get(position);

				final String name = object.getUserName();



				// The current user's row shows the localized "you" text and hides the seen icon;
				// the creator check further down makes that icon visible again when the user is
				// also the creator.
				if (object.getPageId() == Integer.parseInt(AppUtils.userPrefix)) {

					viewHolder.seenIconView.setVisibility(View.INVISIBLE);
					if (name != null) {
						viewHolder.nameView.setText(viewHolder.nameView.getContext()
								.getResources()
								.getString(R.string.you));
					}
				} else {
					viewHolder.seenIconView.setVisibility(View.VISIBLE);
					if (name != null) {
						WelderexHelper.identity(name);
						viewHolder.nameView.setText(name);
					}
				}
				final String url = object.getPlayerInfo();
				// The url is stored as the tag so the async image callback can check that this
				// recycled row still shows the same participant. A result for an earlier binding
				// is dropped, and a null url also makes any load still pending for the previous
				// row content be ignored.
				viewHolder.avatarView.setTag(url);
				if (url != null) {
					String imgUrl=ImageUrlHelper.buildProfileImageUrl(url);

					new MediaUtils() {
						@Override
						public void onImageLoaded(boolean success, Uri URI, int callBackId) {
							if (!url.equals(viewHolder.avatarView.getTag())) return;
							viewHolder.avatarView.setImageURI(URI);
							viewHolder.avatarView.setHierarchy(buildHierarchy(getOuterFragment().activity));

						}
					}.loadImage(imgUrl,ParticipantsFragment.this.activity);
				}


				viewHolder.avatarView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
					}
				});



				// Seen icon colour: red for the creator, grey when getNoVw parses to zero or less,
				// red otherwise; "0" gives grey and "3" gives red. getNoVw must be a numeric
				// string, or parseInt throws.
				if (object.getPageId() == creatorProfileId) {
					viewHolder.seenIconView.setVisibility(View.VISIBLE);
					viewHolder.seenIconView.setTextColor(ContextCompat.getColor(activity, R.color.welderex_red));
				} else if (Integer.parseInt(object.getNoVw()) <= 0 && object.getPageId() != creatorProfileId) {

					viewHolder.seenIconView.setTextColor(ContextCompat.getColor(activity, R.color.gray));
				} else {

					viewHolder.seenIconView.setTextColor(ContextCompat.getColor(activity, R.color.welderex_red));

				}

		}

		// Return the size of your data
		// So recycler knows how many items there are
		@Override
		public int getItemCount() {

			return participants.size();
		}

		@Override
		public ParticipantViewHolder onCreateViewHolder(
				ViewGroup viewGroup, int viewType) {
			// Inflates the row layout
			View v = LayoutInflater
					.from(viewGroup.getContext())
					.inflate(R.layout.participants_view, viewGroup, false);
			ParticipantViewHolder vh = new ParticipantViewHolder(v);
			return vh;
		}

		/**
		 * Holds the views of a single participant row.
		 * ****/
		public class ParticipantViewHolder extends RecyclerView.ViewHolder {

			protected TextView nameView;
			protected TextView seenIconView;
			SimpleDraweeView avatarView;


			/**
			 * Looks up the row's views once when the row is created, so binding reuses them
			 * instead of searching the layout again.
			 */
			public ParticipantViewHolder(View itemView) {
				super(itemView);
				nameView = (TextView) itemView
						.findViewById(R.id.tvprofName);

				avatarView = (SimpleDraweeView) itemView
						.findViewById(R.id.ivprofPic);
				Button btnFollow=(Button) itemView.findViewById(R.id.button_follow_toggle);
				seenIconView = (TextView) itemView.findViewById(R.id.tvIconSeen);


			}
		}

		/**
		 * Gives the image callback in onBindViewHolder access to the fragment, whose activity
		 * field it uses to build the hierarchy.
		 */
		final ParticipantsFragment getOuterFragment() {
			return ParticipantsFragment.this;
		}

	}

	private class ListCallbackHolder {
	}

}
