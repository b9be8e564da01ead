/*
 * Shows the signed-in user's notifications in a RecyclerView, fed by a fragment-scoped
 * UserNotificationViewModel. The pages observer refills the fragment-owned notifications list,
 * which NotificationAdapter holds by reference, keeping only entities whose receiver id equals the
 * parsed AppUtils.userPrefix. The status observer shows or hides the loading text, bar and empty
 * view, and re-arms paging. Paging is requested from scrolling, swipe-refresh and onResume. The
 * pages observer uses the list and adapter created in onCreateView; LiveData delivers only once
 * the fragment is started, which happens after onCreateView. Each row builds language-dependent
 * text per action code and loads images through Fresco. Tapping a row opens the related thread and
 * marks the notification seen.
 */
package com.welderex.ui;

import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welderex.AnotherUserProfileViewActivity;
import com.welderex.FeedReactionsActivity;
import com.welderex.NotificationActivity;
import com.welderex.api.NotificationBase;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.TimerFragment;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.database.SelectionState;
import com.welderex.database.entities.NotificationEntity;
import com.welderex.database.paging.UserNotificationViewModel;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.ui.notification.NotificationListener;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.ImageLoader;
import com.welderex.utils.TimeAgoFormatter;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * Fragment listing the user's notifications
 */
public class NotificationFragment extends TimerFragment{

	/**
	 * Passed as the tag argument to the NotificationBase and IxnoRixClient requests this fragment
	 * creates.
	 */
	private static final String TAG                          = NotificationFragment.class.getName();

	/**
	 * Recomputed by the scroll listener on each downward scroll to decide whether the end of the
	 * list has been reached.
	 */
	int visibleItemCount,firstVisibleItem,totalItemCount;

	NotificationActivity activity;
	private Context context;
	/**
	 * Static, so one value is shared by every instance. It is set in onAttach and refreshed on
	 * each row bind through setCurrentLanguage. Row text branches on it being "en", "hi" or "mr".
	 */
	private static String currentLanguage                    = null;
	/**
	 * Cached so onCreateView inflates and wires the layout only once; getView returns this same
	 * view.
	 */
	private  View rootView                                   = null;

	/**
	 * The host context, cast in onAttach; it is told when the filtered list is non-empty.
	 */
	private NotificationListener listener                     = null;
	private LinearLayoutManager layoutManager                 = null;
	private ShimmerFrameLayout  shimmerView                   = null;
	private TextView loadingText                              = null;
	private ProgressBar loadingBar                            = null;
	private RelativeLayout emptyView                          = null;
	private TextView headerText                               = null;

	private UserNotificationViewModel viewModel               = null;
	/**
	 * Cleared when a next-page request is issued from the scroll listener. It is set back to true
	 * only when the status observer sees ZERO_ID or ONE_ID, so repeated scroll events at the list
	 * end send one request at a time.
	 */
	boolean canLoadMore                                       = true;
	/**
	 * Owned by the fragment and shared by reference with the adapter's items. Clearing and
	 * refilling it in the pages observer changes what the adapter shows, followed by
	 * notifyDataSetChanged.
	 */
	ArrayList<NotificationEntity> notifications               = null;
	/**
	 * Incremented for each in-progress status and reset to 0 when the status observer sees ZERO_ID
	 * or ONE_ID.
	 */
	int newItemCount													= 0;
	private NotificationAdapter adapter								= null;
	/**
	 * Recomputed from the adapter's item count after each data or status change; it decides
	 * whether the empty view is shown.
	 */
	private boolean isEmpty													= false;



	/**
	 * Marks the notification as seen and refreshes the row at the given position.
	 * @param notificationId id of the notification
	 * @param position row to refresh
	 */

	private void requestItemUpdate(String notificationId, final int position){

		// The request's own showLoading and hideLoading are empty, so both callbacks hide the
		// fragment's loading views instead. On success the row is rebound. By then the caller has
		// already set the entity's seen flag, so the rebind hides the unread dot.
		NotificationBase request                      = new NotificationBase(TAG) {

			@Override
			public void onError() {
				// The qualified call is needed because a plain hideLoading() here would resolve to
				// this anonymous class's empty override.
				NotificationFragment.this.hideLoading();
			}

			@Override
			public void onDataLoaded(Object result) {
				// The position was captured when the row was tapped. If the list changed
				// meanwhile, a different row is refreshed.
				adapter.notifyItemChanged(position);
				NotificationFragment.this.hideLoading();
			}

			@Override
			public void showLoading() {

			}

			@Override
			public void hideLoading() {

			}

		};
		request.markNotificationsSeen(notificationId, false);
	}

	/**
	 * Writes the shared static language and returns it; onBindViewHolder calls it on every bind.
	 */
	static String setCurrentLanguage(String currentLanguage) {
		NotificationFragment.currentLanguage = currentLanguage;
		return NotificationFragment.currentLanguage;
	}
	/**
	 * The visibility check makes repeated calls cheap, since every row bind calls this. The null
	 * check covers calls before the layout is inflated.
	 */
	private void hideShimmer(){
		if(shimmerView != null && shimmerView.getVisibility() == View.VISIBLE){

			shimmerView.stopShimmer();
			shimmerView.setVisibility(View.GONE);
		}
	}
	/**
	 * Requires onCreateView to have run, because both views are looked up there.
	 */
	private void hideLoading(){
		loadingText.setVisibility(View.GONE);
		loadingBar.setVisibility(View.GONE);
	}
	/**
	 * Create a new instance of NotificationFragment with empty arguments.
	 */
	public static NotificationFragment newInstance() {

		// The arguments bundle is empty and is not read by this fragment.
		NotificationFragment f = new NotificationFragment();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}
	/**
	 * Safe before inflation: the header view is null until onCreateView looks it up.
	 */
	private void updateHeaderText(){

		if(headerText != null){

			headerText.setText(getResources().getString(R.string.notifications));
		}
	}
	/**
	 * Returns the cached root, the same view that onCreateView handed to the framework.
	 */
	@Override
	public View getView() {
		return rootView;
	}


	@Override
	public void onAttach(Context context) {

		super.onAttach(context);   
		
		this.context  											   = context;
		// The language is read once on attach; rows re-read it on every bind, so a changed setting
		// shows on the next rebind.
		currentLanguage                                            = WelderexHelper.getSelectedLanguage(this.context);
		if (getActivity() != null) {
			// Throws ClassCastException if the host activity is not a NotificationActivity.
			activity = (NotificationActivity) getActivity();
		}

		try {

			// A host that does not implement NotificationListener fails here with a
			// RuntimeException naming its package.
			listener 							   				   = (NotificationListener) context;
		} catch (ClassCastException e) {
			throw new RuntimeException(context.getPackageName() + " must implement NotificationListener.onNotificationReceived()");
		}
	}

	/**
	 * Action on button click.
	 */
	@Override
	public void onClick(View v) {

		super.onClick(v);

		// Only the back action is handled; other view ids are left to the superclass.
		if(v.getId() == R.id.action_back)
		{
			activity.onBackPressed();

		}
	}


	// Automatically called by Android OS when new fragment instance is created.
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Scoped to this fragment through ViewModelProvider(this), so the same ViewModel is
		// returned while the fragment's ViewModelStore lives.
		viewModel                                              = new ViewModelProvider(this).get(UserNotificationViewModel.class);
		// Registered with the fragment as lifecycle owner, so callbacks arrive only while it is at
		// least started.
		viewModel.getPages().observe(this, new Observer<List<NotificationEntity>>() {
			@Override
			public void onChanged(List<NotificationEntity> notificationEntities) {

                isEmpty                                        = false;
				notifications.clear();
				for(final NotificationEntity notification:notificationEntities){

					// Integer.parseInt runs once per entity and throws NumberFormatException if
					// userPrefix is not numeric. For example, a prefix of "42" keeps only entities
					// whose receiver id is 42.
					if(notification.getReceiverUserId() == Integer.parseInt(AppUtils.userPrefix))
                        notifications.add(notification);
				}

                if(!notifications.isEmpty()){

                    // Called with a fixed argument, and only when at least one entity passed the
                    // receiver filter.
                    listener.onNotificationReceived(9461);
                }

				adapter.notifyDataSetChanged();
				// Recomputed after the rebind; zero rows sets isEmpty to true.
				isEmpty                                        = adapter.getItemCount() > 0 ? false : true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState) {

		// Guarding on rootView keeps the observers and listeners below from being registered twice
		// when the view is requested again.
		if (rootView == null) {
			// Inflate card view layout resource.
			rootView = inflater.inflate(
					R.layout.pager_card_view_notification,
					container, false);
			getActivity().invalidateOptionsMenu();

			activity                                           = (NotificationActivity) getActivity();
			// Created only if absent, so an existing list survives a second call; the adapter
			// wraps that same instance.
			if(notifications == null)
				notifications                                  = new ArrayList<NotificationEntity>();
			adapter                                            = new NotificationAdapter(notifications);
			// Stable ids come from getItemId, the entity id, so each row needs a non-null id that
			// is unique within the list.
			adapter.setHasStableIds(true);

			/* Shimmer (Fake Progressbar based on Facebook's own view) */
			shimmerView                                        = (ShimmerFrameLayout)rootView.findViewById(R.id.shimmer_view_container);
			loadingText                                        = (TextView)rootView.findViewById(R.id.progressBarMyNotifiaction);
			loadingBar                                         = (ProgressBar) rootView.findViewById(R.id.progressBarMyNotifiaction1);
			emptyView                                          = (RelativeLayout) rootView.findViewById(R.id.rl_no_notifications_ui);
			RecyclerView cardList                              = (RecyclerView) rootView.findViewById(R.id.cardList);
            cardList.setHasFixedSize(true);
            layoutManager                                      = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			cardList.setLayoutManager(layoutManager);
			cardList.setAdapter(adapter);
            cardList.addOnScrollListener(new RecyclerView.OnScrollListener(){
                @Override
                public void onScrolled(RecyclerView recyclerView, int dX, int dY){

                    // Only downward scrolls (dY > 0) can trigger a next-page request.
                    if (dY > 0){

                        firstVisibleItem                       = layoutManager.findFirstVisibleItemPosition();
                        totalItemCount                         = layoutManager.getItemCount();
                        visibleItemCount                       = layoutManager.getChildCount();
                        // Example: first visible 15, 5 children, 20 items total; 15 + 5 >= 20
                        // triggers fetchNotifications(1, true). Further scrolls are ignored until
                        // canLoadMore is re-armed.
                        if (canLoadMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
                            canLoadMore                        = false;
                            AppLog.verbose("...", "Last Item Wow !");
                            viewModel.fetchNotifications(1, true);
                        }
                    }
                }
            });
			headerText                                         = (TextView)rootView.findViewById(R.id.notifications_header);

			final SwipeRefreshLayout swipeRefresh           = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
			swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {

					// The refresh spinner is dismissed at once. The fragment's own loading text is
					// instead moved below the toolbar, and the status observer makes it visible.
					swipeRefresh.setRefreshing(false);
					RelativeLayout.LayoutParams layoutParams   = (RelativeLayout.LayoutParams)loadingText.getLayoutParams();
					// RelativeLayout rules persist on the params object, so the bottom rule must
					// be removed before BELOW is added. Otherwise both rules would apply.
					layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					layoutParams.addRule(RelativeLayout.BELOW, R.id.rl_my_awesome_toolbar_notification);
					// The refresh fetch uses page argument 0, the same as onResume, and is posted
					// 10 ms later on the refresh layout's handler.
					swipeRefresh.postDelayed(new Runnable() {
						@Override
						public void run() {
							viewModel.fetchNotifications(0, true);

						}
					}, 10);
				}
			});
			swipeRefresh.setRefreshing(false);

			// Observed with the fragment as owner. This is safe from duplication only because this
			// block runs once per fragment.
			viewModel.getStatus().observe(this, new Observer<SelectionState>() {
				@Override
				public void onChanged(SelectionState selectionState) {


					// States that are not selected are ignored.
					if(selectionState.isSelected()){

						// ZERO_ID and ONE_ID end a load: rows are rebound, the counter is reset,
						// loading is hidden and paging is re-armed. The empty view is then toggled
						// by the row count.
						if(selectionState.getSelectedId() == SelectionState.ZERO_ID || selectionState.getSelectedId() == SelectionState.ONE_ID){

							adapter.notifyDataSetChanged();
							newItemCount                           = 0;
							hideLoading();
							canLoadMore                            = true;
							isEmpty                                = adapter.getItemCount() > 0 ? false : true;
							if(isEmpty){

								emptyView.setVisibility(View.VISIBLE);

								hideShimmer();

								// With no rows the shimmer is hidden here. Otherwise
								// onBindViewHolder hides it when the first row binds.
								return;
							}
							else{

								emptyView.setVisibility(View.GONE);
							}
						}
						else{

							// Any other id means loading is in progress. Selected position 0 puts
							// the loading text below the toolbar; any other position pins it to
							// the bottom of the parent.
							RelativeLayout.LayoutParams layoutParams   = (RelativeLayout.LayoutParams)loadingText.getLayoutParams();
							if(selectionState.getSelectedPosition() == 0) {
								layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
								layoutParams.addRule(RelativeLayout.BELOW, R.id.rl_my_awesome_toolbar_notification);
							}
							else {
								// The opposite rule is removed first for the same reason as in the
								// refresh handler: the params keep earlier rules.
								layoutParams.removeRule(RelativeLayout.BELOW);
								layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							}
							loadingText.setVisibility(View.VISIBLE);
							loadingBar.setVisibility(View.VISIBLE);

							newItemCount++;
							// The adapter always exists once this observer is registered, so the
							// guard only protects the isEmpty update.
							if(adapter != null){

								isEmpty                                    = adapter.getItemCount() > 0 ? false : true;
							}
							if(!isEmpty){

								emptyView.setVisibility(View.GONE);
							}
						}
					}
				}
			});
		}
		// Return the View of Card from fragment layout
		return rootView;
	}

	@Override
	public void onResume() {

		super.onResume();
        // Each resume requests page 0, so returning to the screen reloads the first page.
        viewModel.fetchNotifications(0, true);
		if(adapter != null){

			/**
			 * In case there are any selected elements
			 */
			if(adapter.selectedPosition >= 0){

				adapter.notifyItemChanged(adapter.selectedPosition);
			}
		}

		updateHeaderText();
		// A full rebind also recomputes each row's relative time text and the header language.
		adapter.notifyDataSetChanged();
	}

	/**
	 * Main Adapter for Views
	 */
	private class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

		/**
		 * The same list object as the fragment's notifications field, so the adapter never copies
		 * data.
		 */
		ArrayList<NotificationEntity> items                    = null;
		/**
		 * -1 means no row is selected. It is set by row taps and by D-pad moves in moveSelection.
		 */
		public int selectedPosition							   = -1;
		private Resources resources				   			   = null;
		private WelderexDatabaseHelper database				   = null;
		/**
		 * One builder is reused for every bind. Each use overwrites its image request and old
		 * controller before build().
		 */
		private final PipelineDraweeControllerBuilder draweeBuilder = Fresco.newDraweeControllerBuilder();

		/**
		 * Constructor for initialising the data
		 * @param items
		 */
		public NotificationAdapter(ArrayList<NotificationEntity> items) {

			this.items					     				   = items;
			this.resources				     				   = getResources();
			this.database					     				   = Application.getDatabase();
		}

		/**
		 * Builds a new hierarchy on each call: the image is cropped to a circle with center-crop
		 * scaling, and a placeholder drawable shows until it loads.
		 */
		private  GenericDraweeHierarchy createCircleHierarchy(final Context context) {

			final RoundingParams params = new RoundingParams();
			params.setRoundAsCircle(true);

			final Drawable placeholderDrawable = context.getResources().getDrawable(R.drawable.bgblank3);
			final GenericDraweeHierarchyBuilder builder =
					new GenericDraweeHierarchyBuilder(context.getResources());
			final GenericDraweeHierarchy hierarchy =
					builder
					.setRoundingParams(params)
					.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
					.setPlaceholderImage(placeholderDrawable, ScalingUtils.ScaleType.FIT_XY)
					.build();
			return hierarchy;
		}
		private void openReactions(final View view,ThumbnailItem item,final int position){

			// The transition name was set on the view in onBindViewHolder, so the shared element
			// and the started activity use the same key.
			final String  t        							   = view.getTransitionName();
			final Intent intent								   = new Intent(activity,FeedReactionsActivity.class);
			intent.putExtra("notificationThumbDTO",item);
			// The started activity receives the thumbnail item plus an image path built from the
			// item's content version.
			intent.putExtra("imagePath", "https://cdn.example/" + item.getContentVersion() + ".png?s=150");
			intent.putExtra(activity.getResources().getString(R.string.transitionname), t);
			// The shared-element transition is used only on Lollipop and later; older versions go
			// straight to the plain start.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

				// This replaces any previous exit callback on the activity. After the transition
				// ends, the row is rebound on the next frame of its view.
				activity.setExitSharedElementCallback(new SharedElementCallback() {

					@Override
					public void onSharedElementEnd(List<String> sharedElementNames,
												   List<View> sharedElements,
												   List<View> sharedElementSnapshots) {

						view.post(new Runnable() {
							@Override
							public void run() {

								adapter.notifyItemChanged(position);
							}
						});
					}
				});
				// If starting with scene-transition options throws, the catch block falls through
				// to the plain startActivity below without animation.
				final ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new Pair<View, String>(view, t));
				try{

					ContextCompat.startActivity(activity, intent, options.toBundle());
					return;
				}
				catch(Exception e){
					// Falls back to a plain start below
				}

			}

			startActivity(intent);
		}
		private void openProfile(final NotificationEntity notification){

			// The profile screen receives the acting user's id, image and name from the entity.
			final Intent intent                             = new Intent(activity, AnotherUserProfileViewActivity.class);
			intent.putExtra("pId", notification.getActUid());
			intent.putExtra("uImg", notification.getActUserImg());
			intent.putExtra("uName", notification.getActUserName());
			startActivity(intent);
		}
		private void fetchAndOpenThread(String contentId,View view,int position){
			
			
			// Network fallback used when none of the local thread tables has the item. A null
			// result does nothing; otherwise reshare display is turned off before opening the
			// reactions screen.
			IxnoRixClient ixnoRix           = new IxnoRixClient(TAG) {
					
					/**
					 * We ensure that the object is not null
					 */
					@Override
					public void onDataLoaded(Object result) {
						
						if(result != null) {
							
							ThumbnailItem thumbNail                = (ThumbnailItem)result;
							if(thumbNail != null) {
								
								thumbNail.setToShowReTweet(false);
							}
							if(thumbNail != null)
							{
								openReactions(view,thumbNail,position);

							}
							else{

								activity.returnHome();
							}
						}
					}
					
					@Override
					public void onError() {
						
					}

				@Override
				protected void showLoading() {

				}

				@Override
				protected void hideLoading() {

				}
			};
			// The id is passed as a string built from the numeric example id.
			ixnoRix.loadSinglePost(contentId);
		}

		/**
		 * Example: selected 3, direction +1 gives 4; if 4 < count, rows 3 and 4 are rebound and 4
		 * is scrolled into view. From -1, +1 selects row 0, while -1 gives -2 and is rejected.
		 * Returning false at the bounds leaves the key unconsumed.
		 */
		private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int direction) {
			int nextSelectItem = selectedPosition + direction;
			if(nextSelectItem >= 0 && nextSelectItem < getItemCount()) {
				if(selectedPosition >= 0)
					notifyItemChanged(selectedPosition);
				selectedPosition = nextSelectItem;
				notifyItemChanged(selectedPosition);
				layoutManager.scrollToPosition(selectedPosition);
				return true;
			}
			return false;
		}
		/**
		 * A rounded-corner version of createCircleHierarchy: corner radius 10 with a 1-pixel white
		 * border, used for the content image once it loads.
		 */
		private  GenericDraweeHierarchy createRoundedHierarchy(final Context context) {

			final int borderColor = getResources().getColor(R.color.white);
			final RoundingParams params = RoundingParams.fromCornersRadius(10);
			params.setBorder(borderColor, 1);

			final Drawable placeholderDrawable = context.getResources().getDrawable(R.drawable.bgblank3);
			final GenericDraweeHierarchyBuilder builder =
					new GenericDraweeHierarchyBuilder(context.getResources());
			final GenericDraweeHierarchy hierarchy =
					builder
					.setRoundingParams(params)
					.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
					.setPlaceholderImage(placeholderDrawable, ScalingUtils.ScaleType.FIT_XY)
					.build();
			return hierarchy;
		}
		@Override
		public void onBindViewHolder(final NotificationViewHolder holder, int position) {

			// Re-reads the selected language on every bind, so the text below follows setting
			// changes made since attach.
			setCurrentLanguage(WelderexHelper.getSelectedLanguage(context));
			boolean isSelected						   			   = selectedPosition == position;
			holder.itemView.setSelected(isSelected);

			NotificationEntity notificationEntity							   = items.get(position);
			int action		                                       = notificationEntity.getAction();
			long count                                             = notificationEntity.getCount();
			long time                                              = notificationEntity.getTime();
			// Date(long) treats the stored time as milliseconds since the epoch.
			Date logDate                                           = new Date(time);
			Date currentDate                                       = new Date();
			// The transition name combines a string resource with the example id; openReactions
			// reads it back from this view.
			holder.notificationImage.setTransitionName(NotificationFragment.this.activity.getResources().getString(R.string.mainContentView) + notificationEntity.getExampleId());
			// Relative time is formatted per language; any other language code gives an empty
			// string, which clears timeText.
			String t                                               = null;

				if(currentLanguage.equals("en"))
				   t  											   = TimeAgoFormatter.englishAgo(logDate,currentDate);
				else if(currentLanguage.equals("hi"))
				   t                                               = TimeAgoFormatter.hindiAgo(logDate,currentDate);
				else if(currentLanguage.equals("mr"))
					t                                                = TimeAgoFormatter.marathiAgo(logDate,currentDate);
				else
					t                                                = "";

				/*
				 * If we have any data,the Shimmer may be hidden now!
				 */

				hideShimmer();

				// All three stay null unless the switch below sets them, and the null checks after
				// the switch depend on that.
				String displayText = null;
				String imageURL                                    = null;
				String nameURL                                     = null;
				// For "en" the action string precedes the actor's name; for "hi" and "mr" the name
				// comes first.
				switch(action){

					// Action codes 105 and 101 share one branch.
					case 105:
					case 101:
						if(currentLanguage.equals("en"))
							displayText                    = resources.getString(R.string.notification_newpost)+ " " +
																	WelderexHelper.identity(notificationEntity.getActUserName());
						else if(currentLanguage.equals("hi"))
							displayText                    =
								WelderexHelper.identity(notificationEntity.getActUserName())
																+ " " +
																resources.getString(R.string.notification_newpost);
						else if(currentLanguage.equals("mr"))
							displayText                    =
								WelderexHelper.identity(notificationEntity.getActUserName())
																+ " " +
																resources.getString(R.string.notification_newpost);
						nameURL                            = notificationEntity.getActUserImg();
						break;
					case 106:
						// A count of 1 or less names only the actor. Larger counts add "and" plus
						// count minus one; for example, a count of 4 renders the name, then "and
						// 3", then generic_others.
						if(count <= 1){

							if(currentLanguage.equals("en"))
								displayText                          = resources.getString(R.string.notification_reaction_received) + " " + WelderexHelper.identity(notificationEntity.getActUserName());
							else if(currentLanguage.equals("hi"))
								displayText                          =
									WelderexHelper.identity(notificationEntity.getActUserName())
									+ " " +
									resources.getString(R.string.notification_reaction_received);
							else if(currentLanguage.equals("mr"))
								displayText                          =
									WelderexHelper.identity(notificationEntity.getActUserName())
									+ " " +
									resources.getString(R.string.notification_reaction_received);
						}
						else{
							if(currentLanguage.equals("en"))
								displayText                          =
																		resources.getString(R.string.notification_reaction_received) + " " +
																		WelderexHelper.identity(notificationEntity.getActUserName()) + " "+
																		resources.getString(R.string.generic_and)+ " "+
																		(count-1)+resources.getString(R.string.generic_others);
							else if(currentLanguage.equals("hi"))
								displayText                          =
									WelderexHelper.identity(notificationEntity.getActUserName())
									+ " " +
									resources.getString(R.string.generic_and)
									+" "
									+(count-1)+
									resources.getString(R.string.generic_others)
									+ " " +
									resources.getString(R.string.notification_reaction_received);
							else if(currentLanguage.equals("mr"))
								displayText                          =
									WelderexHelper.identity(notificationEntity.getActUserName())
									+ " " +
									resources.getString(R.string.generic_and)
									+" "
									+(count-1)+
									resources.getString(R.string.generic_others)
									+ " " +
									resources.getString(R.string.notification_reaction_received);
						}
						nameURL                                    = notificationEntity.getActUserImg();
						break;
					// The comment text comes from the "comment" key of the extra-info JSON. If
					// parsing throws, the stack trace is printed and the text stays null before
					// identity and formatComment. This branch does not depend on the language.
					case 103:
						String commentCotent                       = null;
						try{
							commentCotent                          = WelderexHelper.asString(WelderexHelper.parseJson(notificationEntity.getExtraInfo()).get("comment"));
						}
						catch(Exception e){

							e.printStackTrace();
						}
						if(count > 1)

							displayText                           = WelderexHelper.identity(notificationEntity.getActUserName())
																		+ " " +
																		resources.getString(R.string.generic_and)
																		+ " "
																		+ (count-1)
																		+ resources.getString(R.string.generic_others)
																		+ " " +
																		resources.getString(R.string.notification_comment)
																		+" "
																		+WelderexHelper.formatComment(WelderexHelper.identity(commentCotent));
						else
							displayText                           = WelderexHelper.identity(notificationEntity.getActUserName())
																		+ " "
																		+resources.getString(R.string.notification_comment)
																		+ " "
																		+WelderexHelper.formatComment(WelderexHelper.identity(commentCotent));
						nameURL                                    = notificationEntity.getActUserImg();
						break;
					case 102:
						try{
							WelderexHelper.asString(WelderexHelper.parseJson(notificationEntity.getExtraInfo()).get("emoName")).trim();
						}
						catch(Exception e){
							e.printStackTrace();
						}
						// Same count rule as above, with has and liked_your_content appended after
						// the actor part.
						if(count <= 1)
							displayText                           = WelderexHelper.identity(notificationEntity.getActUserName())
																		+ " "
																		+ resources.getString(R.string.has)
																		+ " "
																		+ resources.getString(R.string.liked_your_content);
						else
							displayText                           = WelderexHelper.identity(notificationEntity.getActUserName())
																		+ " "
																		+ resources.getString(R.string.generic_and)
																		+ " "
																		+ (count-1)
																		+ resources.getString(R.string.generic_others)
																		+ " "
																		+ resources.getString(R.string.has)
																		+ " "
																		+ resources.getString(R.string.liked_your_content);
						nameURL                                    = notificationEntity.getActUserImg();
						break;
					case 107:
						// Unlike the other branches, identity is applied to the whole assembled
						// sentence, not only to the name.
						displayText                            = notificationEntity.getActUserName() + " "+resources.getString(R.string.has)+" "
																	+resources.getString(R.string.notification_shared_hoot);
						displayText                            = WelderexHelper.identity(displayText);
						nameURL                                = notificationEntity.getActUserImg();
						break;
				}

				// Action codes outside the switch leave displayText and nameURL null, so the row
				// keeps the text and profile image bound earlier to the recycled view.
				if(displayText != null){

					// A period is appended to every built sentence before it is shown.
					displayText                                   += ".";
					holder.notificationText.setText(displayText);
				}
				if(t != null){

					holder.timeText.setText(t);
				}

				// The content image and its tag are cleared first, so a recycled row neither shows
				// the previous image nor accepts a stale loader callback.
				holder.notificationImage.setTag(null);
				holder.notificationImage.setImageURI((Uri) null);
				// The content image is only requested inside this block, so rows without an actor
				// image get no content image either.
				if(nameURL != null){

					holder.profileImage.invalidate();
					Uri uri                                        = Uri.parse(MediaUtils.buildProfileImageUrl(nameURL));
					holder.profileImage.setHierarchy(createCircleHierarchy(holder.profileImage.getContext()));
					// FULL_FETCH allows the request to go to the network when the caches miss.
					ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH).build();
					// Passing the old controller lets Fresco reuse it for the recycled view.
					DraweeController controller                     = draweeBuilder.setImageRequest(request).setOldController(holder.profileImage.getController()).setTapToRetryEnabled(false).build();
					holder.profileImage.setController(controller);

					// A null or empty content image leaves imageURL null, and the loader is then
					// never started.
					if(notificationEntity.getContentImg() != null && !notificationEntity.getContentImg().isEmpty())
						imageURL                               = "https://cdn.example/"+notificationEntity.getContentImg()+".png?s=150";

					final String requestedURL              = imageURL;
					ImageLoader imageLoader 			   = new ImageLoader() {

							@Override
							public void onImageLoaded(boolean isInitialized, Uri imageUri, int calledBy) {

								// Drops the result unless the view's tag still equals the URL it
								// asked for. Example: a row bound to A is rebound to B before A
								// loads; the tag is now B, so A's callback returns early.
								if(requestedURL == null || !requestedURL.equals(holder.notificationImage.getTag()))
									return;
								holder.notificationImage.setImageURI(imageUri);
								holder.notificationImage.setHierarchy(createRoundedHierarchy(holder.notificationImage.getContext()));
							}
						};
					if(imageURL != null && !imageURL.isEmpty()) {
						holder.notificationImage.invalidate();
						// The tag is set before loadImage, so even an immediate callback passes
						// the check above.
						holder.notificationImage.setTag(imageURL);
						imageLoader.loadImage(imageURL, holder.notificationImage.getContext());
					}
				}

				holder.profileContainer.setTag(notificationEntity.getActUid());

				/**
				 * We also ensure that the status is read correctly
				 */

				if(!notificationEntity.isSeen()){

					// The unread dot shows only for entities not yet marked seen.
					holder.dotView.setVisibility(View.VISIBLE);
				}
				else{

					holder.dotView.setVisibility(View.GONE);
				}


				// The click listeners in the view holder read the entity back from these tags.
				holder.itemView.setTag(notificationEntity);
				holder.profileContainer.setTag(notificationEntity);
		}

		@Override
		public int getItemCount() {

			return items.size();
		}

		@Override
		public long getItemId(int position) {

			// Used for stable ids and unboxes the entity id, so every entity needs a non-null id.
			return items.get(position).getId();
		}

		@Override
		public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			final LayoutInflater inflater              			   = LayoutInflater.from(parent.getContext());
			final View view										   = inflater.inflate(R.layout.notification_item, parent, false);
			NotificationViewHolder notificationViewHolder          = new NotificationViewHolder(view);
			return notificationViewHolder;
		}



		@Override
		public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
			// D-pad down and up on key-down move the selection by one. The return value consumes
			// the key only when the selection actually moved.
			recyclerView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
					if(event.getAction() == KeyEvent.ACTION_DOWN) {

						if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){

							return moveSelection(layoutManager, 1);
						}
						else if(keyCode == KeyEvent.KEYCODE_DPAD_UP){

							return moveSelection(layoutManager, -1);
						}
					}
					return false;
				}
			});
		}

		/**
		 *  Viewholder storing custom views of the notification cell
		 *
		 */
		public class NotificationViewHolder extends RecyclerView.ViewHolder {

			/**
			 * Looked up once per holder in the constructor and rebound for each position.
			 */
			protected TextView notificationText        			   	   	   = null;
			protected TextView timeText										   = null;
			protected TextView dotView				                           = null;
			SimpleDraweeView profileImage									   = null;
			SimpleDraweeView notificationImage									   = null;
			protected RelativeLayout profileContainer				           = null;

			public NotificationViewHolder(View itemView) {

				super(itemView);

				/*
				 * Set on click listener for on item click events
				 */
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// The entity comes from the tag set in onBindViewHolder; a view without a
						// tag is ignored.
						NotificationEntity notification                                = (NotificationEntity)view.getTag();
						if(notification != null){

							// Records the tapped row so onResume and the exit transition can
							// rebind it.
							selectedPosition                      = getLayoutPosition();
							int exampleID                                  = notification.getExampleId();
							// Only a nonzero example id opens a thread.
							if(exampleID != 0){

								Bundle bundle                              = new Bundle();
								// Three tables are searched in order (Threads, ThreadsContent,
								// PublicThreads), and the first match wins.
								ThumbnailItem thumbNailItem                        = database.findLatestThread(exampleID,"Threads");
								if(thumbNailItem == null){

									thumbNailItem                              = database.findLatestThread(exampleID,"ThreadsContent");
									if(thumbNailItem == null){

										thumbNailItem                          = database.findLatestThread(exampleID,"PublicThreads");
									}
								}
								if(thumbNailItem != null){

									thumbNailItem.isPublic();

									openReactions(notificationImage,thumbNailItem,selectedPosition);
								}
								else{

									// With no local match, the thread is fetched from the server
									// and opened when it arrives.
									fetchAndOpenThread(exampleID+"",notificationImage,selectedPosition);
								}
							}
							// Runs after the thread opens. The seen flag is set locally at once,
							// so the rebind triggered by a successful request hides the dot.
							if(notification.getId() != null){

								requestItemUpdate(notification.getId()+"",selectedPosition);
								notification.setSeen(true);
							}
						}
					}
				});

				/*
				 *  assign reference to view items
				 */
				notificationText										  = (TextView) itemView.findViewById(R.id.notificationText);
				notificationImage										  = (SimpleDraweeView) itemView.findViewById(R.id.notification_img);
				timeText										  = (TextView) itemView.findViewById(R.id.notificationTime);
				profileImage										  = (SimpleDraweeView) itemView.findViewById(R.id.ivprofPic);
				dotView											  = (TextView) itemView.findViewById(R.id.notificationDot);
				profileContainer								  = (RelativeLayout) itemView.findViewById(R.id.rlprofContainer);
				// Opens the acting user's profile for the entity bound to this row.
				profileContainer.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						final NotificationEntity notification              = (NotificationEntity) view.getTag();
						
						/* Callback activity */
						openProfile(notification);
					}
				});
			}

		}

	}
}
