/*
 * Shows the current user's notifications in a RecyclerView fed by FollowerNotificationViewModel.
 * onCreate subscribes to the view model's pages, filters them into the shared notifications list
 * and refreshes the adapter. onCreateView builds the view once and subscribes to the load status,
 * which drives the progress views, paging and the empty layout. Loads are requested with page
 * argument 0 from onResume and swipe-to-refresh, and with 1 from the scroll listener when the end
 * of the list is reached. NotificationAdapter builds each row from the action code and the
 * language; tapping a row opens the linked post and marks the notification seen on the server.
 */
package com.welderex.ui.notification;

import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.welderex.AnotherUserProfileViewActivity;
import com.welderex.FeedReactionsActivity;
import com.welderex.NotificationActivity;
import com.welderex.api.NotificationBase;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.TimerFragment;
import com.welderex.database.AppDatabase;
import com.welderex.database.WelderexDatabaseHelper;
import com.welderex.database.SelectionState;
import com.welderex.database.entities.NotificationModel;
import com.welderex.database.paging.FollowerNotificationViewModel;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.welderex.utils.TimeAgoFormatter;
import com.live.hootout.R;

import com.welderex.feed2.ThumbnailItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NotificationFragment extends TimerFragment {

    /**
     * Passed as the tag to the NotificationBase and IxnoRixClient requests made by the adapter.
     */
    private static final String TAG = NotificationFragment.class.getName();
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Gate for scroll paging: cleared when a next-page load is requested and set again only by the
     * status observer when a load ends, so one scroll burst asks for one page.
     */
    boolean hasMore = true;
    /**
     * Static, so one value is shared by every instance; onAttach and every row bind overwrite it
     * with the selected language.
     */
    private static String language;
    private NotificationListener listener;
    private Context context;
    private ShimmerFrameLayout shimmerView;
    int visibleItemCount;
    int firstVisibleItem;
    int totalItemCount;
    /**
     * Handed by reference to the adapter, so the pages observer clears and refills it in place and
     * then only needs notifyDataSetChanged; created in onCreateView.
     */
    ArrayList<NotificationModel> notifications = null;
    /**
     * Counts status updates that signal loading; reset to 0 when a load ends.
     */
    int refreshCount = 0;
    private RelativeLayout emptyLayout;
    private NotificationAdapter adapter = null;
    /**
     * Recomputed from the adapter's item count after each data or status change; true with a
     * finished load shows the empty layout.
     */
    private boolean isEmpty = false;
    /**
     * Cached across onCreateView calls so the view hierarchy, adapter, listeners and status
     * observer are built only once per fragment instance.
     */
    private View rootView;
    private TextView headerText;
    private FollowerNotificationViewModel viewModel;
    LinearLayoutManager layoutManager;
    NotificationActivity activity;
    AppDatabase database = null;
    /**
     * Starts false; in onCreate false selects the custom factory, and in a row click true also
     * deletes the tapped row from the local database.
     */
    private boolean useActivityScope = false;


    /**
     * Stores the language in the static field and returns the same value unchanged.
     */
    static String setLanguage(String language) {
        NotificationFragment.language = language;
        return language;
    }


    /**
     * The null check covers calls made before onCreateView has found the shimmer container.
     */
    private void hideShimmer() {
        if (shimmerView != null) {
            shimmerView.stopShimmer();
            shimmerView.setVisibility(View.GONE);
        }
    }

    /**
     * No null check: both views come from onCreateView, so this must not run before the view is
     * built, including from requestAndUpdate callbacks.
     */
    private void hideProgress() {
        progressText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }


    /**
     * Attaches an empty argument Bundle, so setArguments has been called before the fragment is
     * added.
     */
    public static NotificationFragment newInstance() {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the cached rootView instead of the superclass's view, so callers get the hierarchy
     * built once in onCreateView, or null before it.
     */
    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Skipped while headerText is null, that is before onCreateView has looked it up.
     */
    private void updateHeaderTitle() {
        if (headerText != null)
            headerText.setText(getResources().getString(R.string.notifications));
    }

    /**
     * Captures the context, the selected language and the hosting NotificationActivity, and
     * requires the context to implement NotificationListener; otherwise attaching fails with a
     * RuntimeException whose message starts with the package name.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        language = WelderexHelper.getSelectedLanguage(context);

        if (getActivity() != null) {
            activity = (NotificationActivity) getActivity();
        }

        try {
            this.listener = (NotificationListener) context;
        } catch (ClassCastException castException) {
            throw new RuntimeException(context.getPackageName() + " must implement NotificationListener.onNotificationReceived()");
        }
    }


    /**
     * TimerFragment.onClick runs first; only the back action is handled here, by delegating to the
     * activity.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.action_back)
            activity.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With useActivityScope false the view model comes from NotificationViewModelFactory built
        // on the application; with true the default provider is used. In both cases this fragment
        // is the owner, so the view model lives as long as the fragment.
        viewModel = (useActivityScope ? new ViewModelProvider(this)
                : new ViewModelProvider(this, new NotificationViewModelFactory(getActivity().getApplication(), useActivityScope)))
                .get(FollowerNotificationViewModel.class);

        // Kept for DeleteNotificationTask, which the row click hands it to.
        database = AppDatabase.getInstance(getContext());

        // Registered with the fragment as lifecycle owner, so LiveData delivers pages only while
        // it is at least started, which is after onCreateView has created the notifications list
        // and adapter this callback uses.
        viewModel.getPages().observe(this, new Observer<List<NotificationModel>>() {
            @Override
            public void onChanged(List<NotificationModel> list) {
                isEmpty = false;
                notifications.clear();

                // Keep only the notifications addressed to the current user
                Iterator iterator = list.listIterator();
                while (iterator.hasNext()) {
                    NotificationModel item = (NotificationModel) iterator.next();

                    // Rows addressed to any other receiver are dropped, so the adapter only ever
                    // shows the current user's rows. AppUtils.userPrefix must hold a decimal
                    // integer string, or Integer.parseInt throws NumberFormatException. It is
                    // parsed again for every item.
                    if (item.getReceiverUserId() == Integer.parseInt(AppUtils.userPrefix))
                        notifications.add(item);
                }

                // The listener is told only when at least one row survives the receiver filter,
                // and it is always passed the fixed value 9462.
                if (!notifications.isEmpty()) {
                    listener.onNotificationReceived(9462);
                }

                // The shared list was changed in place, so a full refresh is needed; isEmpty then
                // follows the new count, for example 0 rows gives true.
                adapter.notifyDataSetChanged();
                isEmpty = adapter.getItemCount() > 0 ? false : true;
            }
        });
    }

    /**
     * Builds everything only on the first call; later calls return the same rootView, so the
     * scroll, refresh and status listeners are not added twice.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        if (rootView == null) {

            rootView = layoutInflater.inflate(R.layout.pager_card_view_notification, viewGroup, false);
            getActivity().invalidateOptionsMenu();

            activity = (NotificationActivity) getActivity();

            // Keeps an existing list if there is one, because the adapter must share the very list
            // object that the pages observer fills.
            if (notifications == null)
                notifications = new ArrayList<NotificationModel>();

            adapter = new NotificationAdapter(notifications);
            // Stable ids come from getItemId, which is each row's getId, letting RecyclerView keep
            // views matched to rows across notifyDataSetChanged.
            adapter.setHasStableIds(true);

            shimmerView = (ShimmerFrameLayout) rootView.findViewById(R.id.shimmer_view_container);
            progressText = (TextView) rootView.findViewById(R.id.progressBarMyNotifiaction);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarMyNotifiaction1);

            emptyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_notifications_ui);

            RecyclerView rv = (RecyclerView) rootView.findViewById(R.id.cardList);
            rv.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            rv.setLayoutManager(layoutManager);
            rv.setAdapter(adapter);

            // Pages forward only on downward scrolls. Example: first visible position 15, 5
            // children on screen and 20 items in total gives 15 + 5 >= 20, so page argument 1 is
            // requested and hasMore stays false until the status observer sees the load end.
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    if (dy > 0) // check for scroll down
                    {
                        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        totalItemCount = layoutManager.getItemCount();
                        visibleItemCount = layoutManager.getChildCount();
                        if (hasMore && firstVisibleItem + visibleItemCount >= totalItemCount) {
                            hasMore = false;
                            AppLog.verbose("...", "Last Item Wow !");
                            viewModel.fetchNotifications(1, true);
                        }


                    }
                }

            });

            headerText = (TextView) rootView.findViewById(R.id.notifications_header);


            // The pull spinner is stopped at once, the progress text is moved under the toolbar,
            // and the fetch of page 0 is posted to run 10 ms later.
            SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
            swipeRefresh.setOnRefreshListener(
                    new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {

                            swipeRefresh.setRefreshing(false);
                            // Replaces bottom alignment with placement below the toolbar, the same
                            // top position the status observer uses for selected position 0.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressText.getLayoutParams();
                            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            params.addRule(RelativeLayout.BELOW, R.id.rl_my_awesome_toolbar_notification);
                            swipeRefresh.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            viewModel.fetchNotifications(0, true);
                                        }
                                    }, 10);


                        }
                    }
            );


            // Starts the layout with its spinner off.
            swipeRefresh.setRefreshing(false);

            // Observed with the fragment as owner, not the view's lifecycle; the rootView guard
            // keeps it from being added more than once.
            viewModel.getStatus().observe(this, new Observer<SelectionState>() {
                @Override
                public void onChanged(SelectionState selectionState) {

                    // States that are not selected carry nothing to act on.
                    if (!selectionState.isSelected())
                        return;

                    // ZERO_ID and ONE_ID mark a finished load: the list is redrawn, refreshCount
                    // reset, progress hidden and paging re-enabled. With no rows the empty layout
                    // is shown, the shimmer hidden and the method returns before emptyLayout would
                    // be hidden again.
                    if (selectionState.getSelectedId() == SelectionState.ZERO_ID || selectionState.getSelectedId() == SelectionState.ONE_ID) {
                        adapter.notifyDataSetChanged();
                        refreshCount = 0;
                        hideProgress();
                        hasMore = true;
                        isEmpty = adapter.getItemCount() > 0 ? false : true;
                        if (isEmpty) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            hideShimmer();
                            return;
                        }
                    } else {
                        // Any other id means loading: the progress views are shown below the
                        // toolbar when the selected position is 0 and at the bottom of the layout
                        // otherwise.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressText.getLayoutParams();

                        if (selectionState.getSelectedPosition() == 0) {
                            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            params.addRule(RelativeLayout.BELOW, R.id.rl_my_awesome_toolbar_notification);
                        } else {
                            params.removeRule(RelativeLayout.BELOW);
                            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }


                        progressText.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        refreshCount++;
                        if (adapter != null) {
                            isEmpty = adapter.getItemCount() > 0 ? false : true;
                        }

                        // While loading with no rows yet, emptyLayout is left as it is rather than
                        // hidden.
                        if (isEmpty) {
                            return;
                        }
                    }

                    // Reached only when the adapter has rows, so the empty layout is hidden.
                    emptyLayout.setVisibility(View.GONE);

                }
            });

        }
        return rootView;
    }

    /**
     * Requests page 0 on every resume, redraws the selected row if there is one, and refreshes the
     * header text and the whole list. adapter is created in onCreateView, which runs before
     * onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        viewModel.fetchNotifications(0, true);

        if (adapter != null) {
            if (adapter.selectedPosition >= 0)
                adapter.notifyItemChanged(adapter.selectedPosition);
        }

        updateHeaderTitle();
        adapter.notifyDataSetChanged();
    }

    /**
     * Static nested class, so it holds only the database and not the fragment. It deletes the
     * first notification passed, if non-null, off the main thread; any further arguments are
     * ignored.
     */
    private static class DeleteNotificationTask extends AsyncTask<NotificationModel, Void, Void> {
        private AppDatabase database;

        DeleteNotificationTask(AppDatabase database) {
            this.database = database;
        }

        @Override
        protected Void doInBackground(NotificationModel... notifications) {

            if (notifications[0] != null) {
                database.followerNotificationDao().delete(notifications[0]);
            }
            return null;
        }
    }

    /**
     * Adapter of the notification list
     */
    private class NotificationAdapter extends RecyclerView.Adapter<NotificationFragment.NotificationAdapter.NotificationViewHolder> {

        /**
         * The same list object as the fragment's notifications field.
         */
        ArrayList<NotificationModel> items = null;
        /**
         * -1 means no row is selected; set by row taps and D-pad moves, and used in
         * onBindViewHolder to mark the selected row's view.
         */
        public int selectedPosition = -1;
        private Resources resources = null;
        /**
         * Local store searched for a tapped row's thread before the server is asked.
         */
        private WelderexDatabaseHelper threadDao = null;


        public NotificationAdapter(ArrayList<NotificationModel> items) {
            this.items = items;
            resources = getResources();
            threadDao = Application.getDatabase();
        }

        @Override
        public NotificationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_item, viewGroup, false);
            return new NotificationViewHolder(view);
        }


        /**
         * Circle-cropped profile picture: the image is center-cropped and the bgblank3 placeholder
         * is stretched to fit until it arrives.
         */
        private GenericDraweeHierarchy createCircleHierarchy(Context context) {

            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(true);
            Drawable blankProfile = context.getResources().getDrawable(R.drawable.bgblank3);

            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
            builder.setRoundingParams(roundingParams);
            builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            builder.setPlaceholderImage(blankProfile, ScalingUtils.ScaleType.FIT_XY);
            return builder.build();

        }

        /**
         * Same placeholder and crop as the circle version but with a 10-unit corner radius and a
         * 1-unit white border, used for the content thumbnail.
         */
        private GenericDraweeHierarchy createRoundedHierarchy(Context context) {

            int color = getResources().getColor(R.color.white);

            RoundingParams roundingParams = RoundingParams.fromCornersRadius(10.0F);
            roundingParams.setBorder(color, 1.0f);

            Drawable blankProfile = context.getResources().getDrawable(R.drawable.bgblank3);

            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
            builder.setRoundingParams(roundingParams);
            builder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
            builder.setPlaceholderImage(blankProfile, ScalingUtils.ScaleType.FIT_XY);
            return builder.build();

        }

        /**
         * Marks one notification seen on the server. On success it redraws the row at position so
         * the dot follows the seen flag the caller sets; success and error both hide the progress
         * views, and the loading hooks do nothing.
         */
        private void requestAndUpdate(String id, final int position) {

            new NotificationBase(TAG) {
                @Override
                public void showLoading() {

                }

                @Override
                public void hideLoading() {

                }

                @Override
                public void onDataLoaded(Object object) {
                    adapter.notifyItemChanged(position);
                    hideProgress();
                }

                @Override
                public void onError() {
                    hideProgress();
                }
            }.markNotificationsSeen(id, true);

        }

        /**
         * Starts the actor's profile screen, passing the actor id, image and name under the keys
         * pId, uImg and uName.
         */
        private void openUserProfile(NotificationModel notification) {
            Intent intent = new Intent(activity, AnotherUserProfileViewActivity.class);
            intent.putExtra("pId", notification.getActUid());
            intent.putExtra("uImg", notification.getActUserImg());
            intent.putExtra("uName", notification.getActUserName());
            startActivity(intent);
        }


        /**
         * Opens FeedReactionsActivity with the thread, an image URL built from its content
         * version, and the tapped view's transition name stored under the transitionname string as
         * key.
         */
        private void openFeedReactions(final View view, ThumbnailItem threadContent, final int position) {

            String transitionName = view.getTransitionName();

            final Intent intent = new Intent(activity, FeedReactionsActivity.class);
            intent.putExtra("notificationThumbDTO", threadContent);
            intent.putExtra("imagePath", "https://cdn.example/" + threadContent.getContentVersion() + ".png?s=150");
            intent.putExtra(activity.getResources().getString(R.string.transitionname), transitionName);


            // Shared-element transitions need API 21 or later. The exit callback redraws the row
            // once the transition ends, posted to the view so it runs on a later pass of the main
            // loop; older versions start the activity without the transition.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.setExitSharedElementCallback(new SharedElementCallback() {
                    @Override
                    public void onSharedElementEnd(List<String> names, List<View> sharedElements, List<View> sharedElementSnapshots) {
                        view.post(() -> {
                            adapter.notifyItemChanged(position);
                        });
                    }
                });

                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(activity, new Pair<View, String>(view, transitionName));
                ContextCompat.startActivity(activity, intent, options.toBundle());
            } else {
                startActivity(intent);
            }
        }

        /**
         * Loads the post from the server when no local copy was found. A null result or an error
         * does nothing, so the tap then only marks the row seen.
         */
        private void fetchThreadAndOpen(final String threadId, final View view, final int position) {
            new IxnoRixClient(TAG) {
                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onDataLoaded(Object object) {

                    if (object != null) {

                        ThumbnailItem threadContent = (ThumbnailItem) object;
                        // The retweet flag is cleared before the post is shown.
                        if (threadContent != null)
                            threadContent.setToShowReTweet(Boolean.valueOf(false));

                        if (threadContent != null) {
                            openFeedReactions(view, threadContent, position);
                        } else {
                            activity.returnHome();
                        }
                    }
                }

                @Override
                public void onError() {
                }
            }.loadSinglePost(threadId);
        }


        /**
         * Builds the row text from the action code and the current language, then loads the
         * actor's picture and the content thumbnail asynchronously. Rows are recycled, so any view
         * this pass does not set keeps what an earlier row put there.
         */
        @Override
        public void onBindViewHolder(final NotificationViewHolder viewHolder, int position) {

            // The language is read again for each row, so a change shows on the next bind;
            // setLanguage keeps the static copy in step.
            String language = WelderexHelper.getSelectedLanguage(context);
            setLanguage(language);

            // Marks only the row at selectedPosition as selected.
            viewHolder.itemView.setSelected(selectedPosition == position);
            NotificationModel notification = items.get(position);
            int followIdentifier = notification.getFollowIdentifier();
            int action = notification.getAction();
            long count = notification.getCount();
            long sentTime = notification.getTime();

            Date date = new Date(sentTime);
            Date currdate = new Date();

            // The transition name is the mainContentView string followed by the exampleId, so
            // exampleId 42 appends 42; openFeedReactions reads it back from this same view.
            viewHolder.notificationImage.setTransitionName(activity.getResources().getString(R.string.mainContentView) + notification.getExampleId());

            // timeAgo stays empty for languages other than en, hi and mr, so the time view is
            // cleared.
            String timeAgo = "";
            if (language.equals("en")) {
                timeAgo = TimeAgoFormatter.englishAgo(date, currdate);
            } else if (language.equals("hi")) {
                timeAgo = TimeAgoFormatter.hindiAgo(date, currdate);
            } else if (language.equals("mr")) {
                timeAgo = TimeAgoFormatter.marathiAgo(date, currdate);
            }

            String img = null;
            String title = null;

            // Binding any row means data has arrived, so the loading shimmer is removed.
            hideShimmer();

            // Likes received
            if (action == 102) {

                try {
                    WelderexHelper.jsonElementToString(WelderexHelper.parseJsonObject(notification.getExtraInfo()).get("emoName")).trim();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                WelderexHelper.checkText(notification.getActUserName());
                // Example: count 3 gives the name, generic_and, the number 2 and then
                // generic_others with no space in between, so that string must supply its own
                // leading space.
                if (count > 1) {
                    title = notification.getActUserName() + " " + resources.getString(R.string.generic_and) + " " + (count - 1) + resources.getString(R.string.generic_others) + " " + resources.getString(R.string.has) + " " + resources.getString(R.string.notification_received_followers_like);

                } else {
                    title = notification.getActUserName() + " " + resources.getString(R.string.has) + " " + resources.getString(R.string.notification_received_followers_like);

                }

                img = notification.getActUserImg();

            }

            // Comments received
            if (action == 103) {

                String textmessage = null;
                // If extraInfo has no parsable comment, textmessage stays null and string
                // concatenation writes the word null into the title.
                try {
                    textmessage = WelderexHelper.jsonElementToString(WelderexHelper.parseJsonObject(notification.getExtraInfo()).get("comment"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                WelderexHelper.checkText(notification.getActUserName());
                WelderexHelper.checkText(textmessage);
                // Same pattern as likes: a count above 1 names the actor plus count - 1 others,
                // and the comment text is appended last.
                if (count > 1) {
                    title = notification.getActUserName() + " " + resources.getString(R.string.generic_and) + " " + (count - 1) + resources.getString(R.string.generic_others) + " " + resources.getString(R.string.has) + " " + resources.getString(R.string.notification_received_followers_comment) + " " + textmessage;
                } else {
                    title = notification.getActUserName() + " " + resources.getString(R.string.has) + " " + resources.getString(R.string.notification_received_followers_comment) + " " + textmessage;

                }

                img = notification.getActUserImg();
            }

            // Reactions received
            if (action == 106) {

                try {
                    WelderexHelper.jsonElementToString(WelderexHelper.parseJsonObject(notification.getExtraInfo()).get("parentId"));
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Hindi and Marathi put "has" and the hashtag before the phrase. For any other
                // language title stays null and the title text is left as the recycled row had it.
                if (language.equals("en")) {

                    WelderexHelper.checkText(notification.getActUserName());
                    if (followIdentifier != 0) {
                        title = notification.getActUserName() + " " + resources.getString(R.string.notification_user_reaction_post);
                    } else {
                        title = notification.getActUserName() +
                                " " + resources.getString(R.string.notification_reaction_postedin) +
                                " " + notification.getHashTag();
                    }

                } else if (language.equals("hi") || language.equals("mr")) {
                    WelderexHelper.checkText(notification.getActUserName());
                    if (followIdentifier != 0) {
                        title = notification.getActUserName() + " " + resources.getString(R.string.has) + " " + resources.getString(R.string.notification_user_reaction_post);
                    } else {
                        title = notification.getActUserName() +
                                " " + resources.getString(R.string.has) +
                                " " + notification.getHashTag() +
                                " " + resources.getString(R.string.notification_reaction_postedin);
                    }
                }
                img = notification.getActUserImg();
            }

            // Posts created
            if (action == 101) {

                // Same wording rules as reactions: English ends with the hashtag, Hindi and
                // Marathi put has and the hashtag before the phrase, and other languages leave
                // title null.
                if (language.equals("en")) {
                    WelderexHelper.checkText(notification.getActUserName());
                    if (followIdentifier != 0) {
                        title = notification.getActUserName() + " " + resources.getString(R.string.notification_user_post);
                    } else {
                        title = notification.getActUserName() +
                                " " + resources.getString(R.string.notification_newpost_postedin) +
                                " " + notification.getHashTag();
                    }
                } else if (language.equals("hi") || language.equals("mr")) {
                    WelderexHelper.checkText(notification.getActUserName());
                    if (followIdentifier != 0) {
                        title = notification.getActUserName() + " " + resources.getString(R.string.has) + " " + resources.getString(R.string.notification_user_post);
                    } else {
                        title = notification.getActUserName() +
                                " " + resources.getString(R.string.has) +
                                " " + notification.getHashTag() +
                                " " + resources.getString(R.string.notification_newpost_postedin);
                    }
                }

                img = notification.getActUserImg();

            }

            // New post
            if (action == 105) {

                // English puts the phrase before the actor's name, Hindi and Marathi after it;
                // other languages leave title null.
                if (language.equals("en")) {
                    WelderexHelper.checkText(notification.getActUserName());
                    title = resources.getString(R.string.notification_newpost) + " " + notification.getActUserName();
                } else if (language.equals("hi")) {
                    WelderexHelper.checkText(notification.getActUserName());
                    title = notification.getActUserName() + " " + resources.getString(R.string.notification_newpost);
                } else if (language.equals("mr")) {
                    WelderexHelper.checkText(notification.getActUserName());
                    title = notification.getActUserName() + " " + resources.getString(R.string.notification_newpost);
                }
                img = notification.getActUserImg();

            }


            // A full stop is appended; a null title leaves the recycled row's text in place.
            if (title != null)
                viewHolder.titleText.setText(title + ".");
            if (timeAgo != null)
                viewHolder.timeText.setText(timeAgo);
            // Each action branch sets img only from getActUserImg, so an unknown action or a
            // missing actor image skips both image loads and the row keeps its previous pictures.
            if (img != null) {
                viewHolder.profileImage.invalidate();
                // The actor image name is turned into a full URL first; in the callback the URI is
                // set and then the circle hierarchy is applied.
                img = com.welderex.utils.media.MediaUtils.buildProfileImageUrl(img);
                new MediaUtils() {
                    @Override
                    public void onImageLoaded(boolean success, Uri uri, int errorImageId) {
                        viewHolder.profileImage.setImageURI(uri);
                        viewHolder.profileImage.setHierarchy(createCircleHierarchy(viewHolder.profileImage.getContext()));
                    }
                }.loadImage(img, viewHolder.profileImage.getContext());

                // img is reused for the content thumbnail, which is built only from a non-empty
                // content image name; otherwise the thumbnail is cleared with a null URI.
                img = null;
                if (notification.getContentImg() != null && !notification.getContentImg().isEmpty()) {
                    img = "https://cdn.example/" + notification.getContentImg() + ".png?s=150";
                }

                MediaUtils mediaUtils = new MediaUtils() {
                    @Override
                    public void onImageLoaded(boolean success, Uri uri, int errorImageId) {
                        viewHolder.notificationImage.setImageURI(uri);
                        viewHolder.notificationImage.setHierarchy(createRoundedHierarchy(viewHolder.notificationImage.getContext()));

                    }
                };


                if (img != null && !img.isEmpty()) {
                    viewHolder.notificationImage.invalidate();
                    mediaUtils.loadImage(img, viewHolder.notificationImage.getContext());
                } else {
                    viewHolder.notificationImage.setImageURI((Uri) null);
                }

            }

            viewHolder.profileContainer.setTag(notification.getActUid());

            // The dot is visible only for rows not yet seen.
            if (!notification.isSeen()) {
                viewHolder.dotView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dotView.setVisibility(View.GONE);
            }

            // The row view carries its notification so the click listener can find it without
            // looking up a position.
            viewHolder.itemView.setTag(notification);
            // Overwrites the actor id set just above; the profile click listener reads this
            // notification.
            viewHolder.profileContainer.setTag(notification);

        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        /**
         * Unboxes getId, so every row needs a non-null id for stable ids to work.
         */
        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        /**
         * Example: selectedPosition -1 with direction 1 gives 0, the first row; at the last row a
         * further move down is out of range and returns false, so the key is not consumed. Both
         * the old and new rows are redrawn so the highlight moves.
         */
        private boolean moveSelection(RecyclerView.LayoutManager layoutManager, int direction) {
            int nextSelectPosition = selectedPosition + direction;
            if (nextSelectPosition >= 0 && nextSelectPosition < getItemCount()) {
                int previousPosition = selectedPosition;
                selectedPosition = nextSelectPosition;
                if (previousPosition >= 0)
                    notifyItemChanged(previousPosition);
                notifyItemChanged(selectedPosition);
                layoutManager.scrollToPosition(selectedPosition);
                return true;
            }
            return false;
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Handles only ACTION_DOWN for D-pad up and down; every other event returns false so
            // the view processes it as usual.
            recyclerView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
                            return moveSelection(layoutManager, 1);
                        else if (keyCode == KeyEvent.KEYCODE_DPAD_UP)
                            return moveSelection(layoutManager, -1);
                    }
                    return false;
                }
            });
        }


        /* ViewHolder for each notification item */
        public class NotificationViewHolder extends RecyclerView.ViewHolder {

            protected TextView titleText;
            protected TextView timeText;
            protected TextView dotView;
            SimpleDraweeView profileImage;
            SimpleDraweeView notificationImage;

            protected RelativeLayout profileContainer;

            /**
             * A tap selects the row, opens the linked post when it has a non-zero exampleId, and
             * marks the notification seen on the server when it has an id.
             */
            public NotificationViewHolder(View view) {
                super(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NotificationModel notification = (NotificationModel) view.getTag();

                        if (notification != null) {
                            // The row's position in the current layout, later used as the row to
                            // redraw.
                            selectedPosition = getLayoutPosition();

                            // With useActivityScope true, the row is flagged seen and deleted from
                            // the local database on the thread-pool executor.
                            if (useActivityScope) {
                                notification.setSeen(true);
                                new NotificationFragment.DeleteNotificationTask(database).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, notification);
                            }


                            int exampleId = notification.getExampleId();

                            if (exampleId != 0) {

                                new Bundle();

                                // Local lookup order is Threads, then ThreadsContent, then
                                // PublicThreads; the first hit wins, and a miss in all three falls
                                // back to the server fetch.
                                ThumbnailItem threadContent = threadDao.findLatestThread(exampleId, "Threads");

                                if (threadContent == null) {
                                    threadContent = threadDao.findLatestThread(exampleId, "ThreadsContent");
                                    if (threadContent == null) {
                                        threadContent = threadDao.findLatestThread(exampleId, "PublicThreads");
                                    }
                                }


                                if (threadContent != null) {
                                    threadContent.isPublic();

                                    getAdapter().openFeedReactions(notificationImage, threadContent, getAdapter().selectedPosition);
                                } else {
                                    fetchThreadAndOpen(exampleId + "", notificationImage, getAdapter().selectedPosition);
                                }
                            }

                            // The seen flag is set locally after markNotificationsSeen is called;
                            // the dot changes only when the row is rebound, such as by the success
                            // redraw in requestAndUpdate.
                            if (notification.getId() != null) {
                                requestAndUpdate(notification.getId() + "", selectedPosition);
                                notification.setSeen(true);
                            }

                        }

                    }
                });


                titleText = (TextView) view.findViewById(R.id.notificationText);
                timeText = (TextView) view.findViewById(R.id.notificationTime);
                dotView = (TextView) view.findViewById(R.id.notificationDot);
                profileImage = (SimpleDraweeView) view.findViewById(R.id.ivprofPic);
                notificationImage = (SimpleDraweeView) view.findViewById(R.id.notification_img);
                profileContainer = (RelativeLayout) view.findViewById(R.id.rlprofContainer);
                // Opens the actor's profile from the notification that onBindViewHolder stored as
                // this container's tag.
                profileContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        NotificationModel notification = (NotificationModel) view.getTag();
                        getAdapter().openUserProfile(notification);

                    }
                });
            }

            /**
             * Gives the holder's listeners the adapter instance that created it.
             */
            final NotificationAdapter getAdapter() {
                return NotificationAdapter.this;
            }

        }
    }

}
