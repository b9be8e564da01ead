/*
 * Shows a searchable list of public events, each row carrying a horizontal strip of its sub-events
 * that can be opened, shared or deleted. onCreateView first fills the list from the JSON saved in
 * shared preferences, then asks EventApi for fresh data; search() repeats that request with a
 * normalised hashtag query. EventsAdapter binds every row, loads its thumbnail through MediaUtils,
 * and fills the row's strip first from JSON saved per event name, then, unless the list came from
 * the cache, from a per-event request whose result is saved again in the background.
 * SubEventsAdapter routes a tap through the permission check into openTemplateScreen, using the
 * fragment's selectedView to carry the tapped item across the permission request. A long press
 * instead offers share and delete. The fields isPaused, showingCachedEvents, currentLanguage and
 * the two missing-permission lists are shared state read by callbacks that run after the call that
 * set them.
 */
package com.welderex.search_tabs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.google.gson.Gson;
import com.welderex.CreatorActivity;
import com.welderex.TemplateScreenActivity;
import com.welderex.api.EventApi;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.TemplateContributorsActivity;
import com.welderex.template.TemplateDetailActivity;
import com.welderex.ui.EventListFragment;
import com.welderex.utils.AesCipher;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.welderex.videotrimmer.background.TaskRunner;
import com.live.hootout.R;

import app.api.response.ApiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the outer event list, the permission flow and the launch of template screens; both inner
 * adapters reach the fragment's fields and methods directly, so state set in one adapter is read
 * by fragment methods.
 */
public class SearchEventsFragment extends androidx.fragment.app.Fragment {
    private static final String TAG = SearchEventsFragment.class.getName();
    private RecyclerView eventsRecyclerView;
    /**
     * Created once by updateEvents and reused for later updates as long as it is still the adapter
     * of the current events list view.
     */
    private EventsAdapter eventsAdapter = null;
    /**
     * True between onPause and onResume; loadSubEvents reads it to decide whether to record a
     * strip's content tag.
     */
    private boolean isPaused = false;
    private ProgressBar progressBar;
    private Context context;
    private FragmentActivity activity;
    /**
     * Static, so it is shared by every instance of this fragment; refreshed in onAttach and at the
     * start of each loadEvents, and compared with en, hi and mr to choose where the query goes in
     * the no-results message.
     */
    private static String currentLanguage;
    private RelativeLayout noEventsLayout;
    private TextView noEventsMessage;

    /**
     * True when the cached list was shown in onCreateView; it hides the progress bar in
     * showLoading and keeps the cached list visible when the request fails.
     */
    private boolean showingCachedEvents = false;

    /**
     * These three values are only read in openTemplateScreen, where they are passed on as intent
     * extras; this class never reassigns them.
     */
    private int parentId = 0;
    private boolean isReplyMode = false;
    private String channels = null;
    /**
     * Set by SubEventsAdapter.onClick and read later by openTemplateScreen, which may run only
     * after the permission result arrives, so it must outlive the click.
     */
    private View selectedView = null;

    /**
     * At most one permission dialog is kept; showPermissionDialog dismisses the previous one
     * before creating a new one.
     */
    private AlertDialog permissionDialog = null;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult so results for
     * other requests are ignored.
     */
    private int permissionRequestCode = 1273;
    /**
     * Parallel to missingPermissionNames: checkPermissions adds to both in the same order, so
     * entry i of each describes the same permission.
     */
    private List<String> missingPermissions = new ArrayList<>();
    private List<String> missingPermissionNames = new ArrayList<>();
    private RelativeLayout createTemplateHolder;
    private TextView addTemplateButton;

    public SearchEventsFragment() {
        // Required empty public constructor
    }

    /**
     * Stores ms in the argument bundle under the key msg, so the value survives the fragment being
     * re-created by the system.
     */
    public static SearchEventsFragment newInstance(String ms) {
        SearchEventsFragment fragment = new SearchEventsFragment();
        Bundle args = new Bundle();
        args.putString("msg", ms);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Adds a leading # when missing, then trims and lowercases; for example "Dance " becomes
     * "#Dance " and then "#dance", while "#Yoga" only becomes "#yoga". A null query is passed on
     * as null, which requests the unfiltered list.
     */
    public void search(String query) {
        String searchQuery = query;
        if(query != null && !searchQuery.startsWith("#")) {
            searchQuery = "#"+query;
        }
        // The value passed here is also stored as the request's first extra, which the callbacks
        // in loadEvents quote in the no-results message.
        loadEvents(searchQuery != null ? searchQuery.trim().toLowerCase() : null);
    }

    /**
     * Keeps the context and activity for later use by the adapters, dialogs and intents, and reads
     * the selected language for the no-results messages.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        currentLanguage = WelderexHelper.getSelectedLanguage(this.context);

        // activity is only assigned when the host activity is available; every later use of
        // activity depends on this assignment having happened.
        if (getActivity() != null) {
            activity = getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the layout and wires its views; loading starts here, so the list view must be
        // found before loadEventsFromCache or loadEvents run.
        View fragmentView = inflater.inflate(R.layout.fragment_search_events, container, false);

        eventsRecyclerView = (RecyclerView)fragmentView.findViewById(R.id.rv_events_recyclerview);
        noEventsLayout = (RelativeLayout) fragmentView.findViewById(R.id.no_events_ui);
        noEventsMessage = (TextView) fragmentView.findViewById(R.id.tv_no_events_message);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.pbar_loading_bar);
        TextView internetNoteText = (TextView) fragmentView.findViewById(R.id.tv_no_internet_message);
        addTemplateButton = (TextView) fragmentView.findViewById(R.id.btn_add_template);
        // Opens CreatorActivity flagged as coming from the add-template screen;
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward instead of stacking a
        // new one.
        addTemplateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CreatorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("IS_FROM_ADD_TEMPLATE_SCREEN", true);
                startActivity(intent);
            }
        });
        createTemplateHolder = (RelativeLayout) fragmentView.findViewById(R.id.create_template_holder);
        // The holder's visibility is decided once, from AppUtils.isNetworkRequested as it is when
        // the view is created; later changes to that flag do not update it.
        if(AppUtils.isNetworkRequested) {
            createTemplateHolder.setVisibility(View.VISIBLE);
        }else {
            createTemplateHolder.setVisibility(View.GONE);
        }

        ((SimpleItemAnimator)eventsRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        // Change animations are turned off and their duration set to zero so the
        // notifyDataSetChanged calls made on every data swap redraw rows in place without a
        // cross-fade.
        eventsRecyclerView.getItemAnimator().setChangeDuration(0);

        // Keeps up to nine off-screen rows bound so scrolling back does not rebind them and
        // restart their thumbnail and sub-event loads.
        eventsRecyclerView.setItemViewCacheSize(9);

        // The cache is read before the request so showingCachedEvents is already set when
        // showLoading and onError check it.
        showingCachedEvents = loadEventsFromCache();

        // Always requests the unfiltered list after the cache, so the cached rows are replaced by
        // server data when it arrives.
        loadEvents(null);

        return fragmentView;
    }

    /**
     * Adapter for one row's horizontal strip of sub-events; it acts as the click and long-click
     * listener of every item, finding the tapped sub-event through the tags set in
     * onBindViewHolder.
     */
    private class SubEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
        private List<EventsDataDTO> events;
        /**
         * The parent row's event, kept for screens opened from the strip; bindSubEvents replaces
         * it whenever the strip is reused for another row.
         */
        private EventsDataDTO selectedEvent;
        private Context context;

        public SubEventsAdapter(Context context, List<EventsDataDTO> events, EventsDataDTO selectedEvent) {
            this.events = events;
            this.context = context;
            this.selectedEvent = selectedEvent;
        }

        /**
         * Neither setter notifies the list view; bindSubEvents calls notifyDataSetChanged after
         * swapping both.
         */
        public void setEventData(EventsDataDTO selectedEvent) {
            this.selectedEvent = selectedEvent;
        }
        public void setEventList(List<EventsDataDTO> events) {
            this.events = events;
        }

        public void setShowAll(boolean t) {

        }

        /**
         * Position 0 shares and position 1 asks to delete, matching the order of getOptions; any
         * other position returns before the dialog is dismissed.
         */
        private void setupItemClicks(final Dialog optionsDialog, final ListView listView, final EventsDataDTO dto) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                    switch (which) {
                        case 0:
                            shareEvent(dto);
                            break;

                        case 1:
                            confirmDelete(dto);
                            break;

                        default:
                            return;
                    }
                    // The options dialog closes after either choice, while the share link or the
                    // delete confirmation continues on its own.
                    optionsDialog.dismiss();
                }
            });
        }

        /**
         * Fills the dialog's list view with one text row per option and attaches the handlers for
         * the given sub-event.
         */
        private void showOptionsDialog(Dialog optionsDialog, CharSequence[] options, final EventsDataDTO dto) {
            ListView listView = optionsDialog.findViewById(R.id.listView);
            ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<>(getContext(), R.layout.simple_text_view, options);
            listView.setAdapter(adapter1);

            setupItemClicks(optionsDialog, listView, dto);
        }

        /**
         * Hands the short link as plain text to any app that accepts ACTION_SEND;
         * FLAG_ACTIVITY_NEW_TASK lets the chooser start outside the current task.
         */
        private void shareUri(Uri dynamicLinkUri) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, dynamicLinkUri.toString());
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sendIntent.setType("text/plain");

            startActivity(sendIntent);
        }

        /**
         * Builds a deep link whose last path segment is the sub-event's data id passed through
         * AesCipher.encrypt, asks Firebase Dynamic Links for a short form with social preview
         * text, and shares that short link when it arrives.
         */
        private void shareEvent(final EventsDataDTO dto) {
            // The profile name is trimmed and passed through identity before being placed after
            // the greeting string, giving the title of the link preview; the description is built
            // the same way from the sub-event's tags.
            String greetingText = WelderexHelper.getSettings(activity).getProfileName().trim();
            greetingText = activity.getResources().getString(R.string.hey_there) + " " + WelderexHelper.identity(greetingText);
            String extraText = activity.getResources().getString(R.string.check_this_challenge) + " " + WelderexHelper.identity(dto.getEventTags());

            Uri.Builder builder = new Uri.Builder().scheme("https").authority("app.example")
                    .appendPath("apptemplate").appendPath(AesCipher.encrypt(Long.toString(dto.getEventDataId())));

            DynamicLink.Builder shortLinkTask = FirebaseDynamicLinks.getInstance().createDynamicLink();
            shortLinkTask.setLink(builder.build());

            shortLinkTask.setDomainUriPrefix("https://links.app.example");

            // Android parameters use this app's own package name with the minimum version given
            // here; the iOS parameters carry a bundle id and store id for other platforms.
            DynamicLink.AndroidParameters.Builder androidParams = new DynamicLink.AndroidParameters.Builder(getContext().getApplicationContext().getPackageName());
            androidParams.setMinimumVersion(596);
            shortLinkTask.setAndroidParameters(androidParams.build());

            DynamicLink.IosParameters.Builder ib = new DynamicLink.IosParameters.Builder("com.example.app");
            ib.setAppStoreId("APP_STORE_ID");
            shortLinkTask.setIosParameters(ib.build());

            DynamicLink.SocialMetaTagParameters.Builder ogTags = new DynamicLink.SocialMetaTagParameters.Builder();
            ogTags.setTitle(greetingText);
            ogTags.setDescription(extraText);

            shortLinkTask.setSocialMetaTagParameters(ogTags.build());

            // Shortening runs asynchronously: the success listener shares the returned short link,
            // and the failure listener prints the error and shows a long toast saying the
            // challenge could not be shared.
            Task<ShortDynamicLink> shortLinkTaskVariable = shortLinkTask.buildShortDynamicLink();
            shortLinkTaskVariable.addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                @Override
                public void onSuccess(ShortDynamicLink dynamicShortLinkResult) {
                    Uri dynamicShortLinkUri = dynamicShortLinkResult.getShortLink();

                    shareUri(dynamicShortLinkUri);
                }
            });

            shortLinkTaskVariable.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    AppUtils.showLongToast(getResources().getString(R.string.challenge_could_not_be_shared), getContext());
                }
            });

        }

        /**
         * A full-screen, title-less dialog that the back key can cancel; its layout must contain
         * the listView that showOptionsDialog looks up.
         */
        private Dialog createOptionsDialog() {
            Dialog dialogForOptions = new Dialog(getContext(), R.style.AppTheme_FullScreen_White_Dialog);

            dialogForOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogForOptions.setCancelable(true);
            dialogForOptions.setContentView(R.layout.alert_dialog_list);

            return dialogForOptions;
        }

        /**
         * Asks the server to delete the sub-event by its data id; on success it shows the server's
         * message and removes the item from this strip's list, on a failed response it shows the
         * server's message, and with no data it shows a generic failure.
         */
        private void deleteEvent(final EventsDataDTO dto) {
            long eventDataId = dto.getEventDataId();
            EventApi api = new EventApi(TAG) {
                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onDataLoaded(Object data) {
                    if(data != null) {
                        ApiResponse apiResponse = (ApiResponse) data;
                        if (apiResponse.getSuccess()) {
                            // Concatenating with an empty string turns the message into text, so a
                            // null message is shown as the word null.
                            Toast.makeText(activity, "" + apiResponse.getMsg(), Toast.LENGTH_LONG).show();

                            int index = events.indexOf(dto);
                            // remove uses equals on the list, removing the first matching entry
                            // from the strip's list only.
                            events.remove(dto);

                            // A full redraw is used so positions and the stable ids from getItemId
                            // line up again after the removal.
                            notifyDataSetChanged();
                        } else {
                            Toast.makeText(activity, "" + apiResponse.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    } else if(isAdded()) {
                        Toast.makeText(activity, getResources().getString(R.string.some_failure_occured_try_again_later), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onError() {
                    if(isAdded()) {
                        Toast.makeText(activity, getResources().getString(R.string.some_failure_occured_check_network_connection), Toast.LENGTH_SHORT).show();
                    }
                }
            };

            api.deleteEventData(Long.valueOf(eventDataId));
        }

        /**
         * Opens the contributors screen with the sub-event, an empty ThumbnailItem and a flag
         * marking the search page as the caller.
         */
        private void openContributors(EventsDataDTO event) {
            Intent intent = new Intent(activity, TemplateContributorsActivity.class);
            intent.putExtra("eventDetailsDTO", event);
            intent.putExtra("thumbDTO", new ThumbnailItem());
            intent.putExtra("FROM_SEARCH_EVENTS_PAGE", true);
            startActivity(intent);
        }

        /**
         * The array order must stay in step with the positions handled in setupItemClicks: share
         * at 0, delete at 1.
         */
        private CharSequence[] getOptions() {
            CharSequence[] options = {
                    getResources().getString(R.string.share), getResources().getString(R.string.delete)
            };
            return options;
        }

        /**
         * Deletion only happens after the user confirms; the negative button has no listener, so
         * it just closes the dialog.
         */
        private void confirmDelete(final EventsDataDTO dto) {
            new AlertDialog.Builder(activity)
                    .setTitle(getResources().getString(R.string.delete_template))
                    .setMessage(getResources().getString(R.string.do_you_want_to_delete_template))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteEvent(dto);
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        }


        /**
         * Any exception while building or showing the options dialog is printed and not rethrown,
         * so a failed long press leaves the screen unchanged.
         */
        private void showOptionsForEvent(final EventsDataDTO dto)
        {
            try {
                CharSequence[] options = getOptions();

                Dialog optionsDialog = createOptionsDialog();
                showOptionsDialog(optionsDialog, options, dto);
                optionsDialog.show();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts the list set by the constructor or setEventList; bindSubEvents always passes
            // a list, empty when there is no data.
            return events.size();
        }

        @Override
        public long getItemId(int position) {
            // Stable id of an item, used because bindSubEvents enables stable ids on new strips.
            return events.get(position).getEventDataId();
        }

        @Override
        public int getItemViewType(int position) {
            // Every item reports type 4, so onCreateViewHolder always inflates the sub-event grid
            // item and onBindViewHolder takes the case 4 branch.
            return 4;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 5:
                    final SubEventMoreHolder eventMoreHolder = (SubEventMoreHolder) holder;
                    eventMoreHolder.moreContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, TemplateScreenActivity.class);
                            intent.putExtra("eventObject", selectedEvent);
                            startActivity(intent);
                        }
                    });
                    break;

                case 4:
                    final SubEventHolder eventHolder = (SubEventHolder) holder;

                    // The bound sub-event is captured in a final local so the contributors
                    // listener and the tags keep the item of this bind.
                    final EventsDataDTO event = events.get(position);

                    final String imgUrl = event.getPath();

                    // The thumbnail's tag holds the last requested image path; the concatenation
                    // turns it into a String for the comparison below.
                    String currentImgUrl = eventHolder.thumbnail.getTag() != null ? "" + eventHolder.thumbnail.getTag() : null;

                    AppLog.verbose("imgUrl", imgUrl);

                    // The image is only requested when the path differs from the tag; for example,
                    // rebinding the same sub-event after a notifyDataSetChanged skips the load,
                    // while a holder recycled for another sub-event loads the new path.
                    if (!imgUrl.equals(currentImgUrl)) {
                        // When MediaUtils reports the image, the callback gives the thumbnail a
                        // centre-cropping hierarchy and a controller built for the returned uri.
                        MediaUtils imageLoader = new MediaUtils() {

                            @Override
                            public void onImageLoaded(boolean success, Uri uri, int gridId) {
                                DraweeController controller = buildImageController(uri);

                                GenericDraweeHierarchy hierarchy = buildHierarchy(eventHolder.thumbnail.getResources());

                                eventHolder.thumbnail.setHierarchy(hierarchy);
                                eventHolder.thumbnail.setController(controller);
                            }
                        };
                        // The tag is set before the load starts, so a rebind that happens while
                        // the image is still loading sees the new path and does not request it
                        // twice.
                        eventHolder.thumbnail.setTag(imgUrl);

                        imageLoader.loadImage(imgUrl, context);
                    }

                    // The caption shows the sub-event's tags passed through identity.
                    eventHolder.tagView.setText(WelderexHelper.identity(event.getEventTags()));

                    eventHolder.gotoContributorsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SubEventsAdapter.this.openContributors(event);
                        }
                    });
                    // The marker MAINEVENT and the sub-event itself are stored on the item view;
                    // onLongClick and openTemplateScreen only act on a view carrying both tags.
                    eventHolder.itemView.setTag(R.string.template_tag_identifier, "MAINEVENT");
                    eventHolder.itemView.setTag(R.string.template_tag_data_identifier, event);
                    // The adapter is the shared listener, so each handler works out the sub-event
                    // from the view's tags rather than from a captured position.
                    eventHolder.itemView.setOnClickListener(this);
                    eventHolder.itemView.setOnLongClickListener(this);
                    break;
            }
        }

        /**
         * Records the tapped view on the fragment before the permission check, since the template
         * screen may only open later from onRequestPermissionsResult.
         */
        @Override
        public void onClick(View view) {
            selectedView = view;
            onTemplateClick();
        }

        /**
         * Type 4 inflates the sub-event grid item; any other type inflates the more item.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == 4) {
                View eventItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_event_grid_item, parent, false);
                SubEventHolder vi = new SubEventHolder(eventItem);
                return vi;
            } else {
                View eventItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.sub_event_more_grid_item, parent, false);
                SubEventMoreHolder vi = new SubEventMoreHolder(eventItem);
                return vi;
            }
        }

        /**
         * Shows the share and delete options for a view tagged as a sub-event; it returns true in
         * all cases, so the long press is always consumed and no click follows it.
         */
        @Override
        public boolean onLongClick(View view) {
            if(view != null && view.getTag(R.string.template_tag_identifier) != null
                    && view.getTag(R.string.template_tag_identifier).equals("MAINEVENT")
                    && view.getTag(R.string.template_tag_data_identifier) != null) {
                EventsDataDTO eventDetails = (EventsDataDTO) view.getTag(R.string.template_tag_data_identifier);

                showOptionsForEvent(eventDetails);
            }

            return true;
        }

        public class SubEventHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView thumbnail;
            public TextView tagView;
            public TextView gotoContributorsButton;

            public SubEventHolder(View itemView) {
                super(itemView);

                thumbnail = (SimpleDraweeView) itemView.findViewById(R.id.sdrawee_sub_event_thumbnail);
                tagView = (TextView) itemView.findViewById(R.id.tv_sub_event_tag);

                TextView videoIndicatorIcon = (TextView) itemView.findViewById(R.id.tv_icon_video_template);

                gotoContributorsButton = (TextView) itemView.findViewById(R.id.icon_goto_contributors_screen);
            }
        }

        public class SubEventMoreHolder extends RecyclerView.ViewHolder {
            public RelativeLayout moreContainer;

            public SubEventMoreHolder(View itemView) {
                super(itemView);

                TextView moreTextView = (TextView) itemView.findViewById(R.id.tv_more);
                moreContainer = (RelativeLayout) itemView.findViewById(R.id.rl_more_container);
            }
        }
    }

    /**
     * Adapter for the outer list: each row shows one event with its thumbnail, name, a more button
     * and a strip of the event's sub-events.
     */
    public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventHolder> {
        private List<EventsDataDTO> events;
        private Context context;
        /**
         * One Gson instance parses the per-event JSON and serialises fresh responses before they
         * are saved.
         */
        private Gson gson;
        /**
         * True when the rows come from the cached list: rows then only show the per-event JSON
         * already saved and make no network request; updateEvents resets it on every update.
         */
        private boolean reuseSubEvents = false;

        public EventsAdapter(Context c, List<EventsDataDTO> events) {
            this.context = c;
            this.events = events;
            gson = new Gson();
        }


        public void setEvents(List<EventsDataDTO> events) {
            this.events = events;
        }

        public void setReuseSubEvents(boolean reuse) {
            this.reuseSubEvents = reuse;
        }


        @Override
        public int getItemCount() {
            // A null list counts as zero rows, so the adapter can exist before any data arrives.
            return events != null ? events.size() : 0;
        }

        @Override
        public long getItemId(int position) {
            // Stable id of a row; onDataLoaded compares it with the event id to check that a
            // holder still shows the row it was bound for.
            return events.get(position).getEventId();
        }

        @Override
        public int getItemViewType(int position) {
            // Even positions report type 0 and odd positions type 1, for example position 3 gives
            // 1; onCreateViewHolder inflates the same layout for both types.
            int remainder = position%2;
            if(remainder == 0) {
                return 0;
            } else if(remainder != 0) {
                return 1;
            }

            return -1;
        }

        @Override
        public EventsAdapter.EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View eventItem = LayoutInflater.from(context).inflate(R.layout.event_grid_item, parent, false);
            EventsAdapter.EventHolder vi = new EventsAdapter.EventHolder(eventItem);
            return vi;
        }

        @Override
        public void onBindViewHolder(EventsAdapter.EventHolder holder, int position) {
            // The event is taken from the holder's adapter position and captured in a final local
            // for the listeners and callbacks of this bind.
            final EventsDataDTO event = events.get(holder.getAdapterPosition());
            holder.nameView.setText(WelderexHelper.identity(event.getEventName()));
            // A long press on the name opens the single-option share dialog for this event.
            holder.nameView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showOptionsDialog(event);
                    return true;
                }
            });

            if(event.getImgPath() != null) {
                final String imgPath = event.getImgPath();
                // The path is stored on the thumbnail before loading, so the callback can tell
                // whether the holder still shows this event.
                holder.thumbnail.setTag(imgPath);

                MediaUtils imageLoader = new MediaUtils() {

                    @Override
                    public void onImageLoaded(boolean success, Uri uri, int gridId) {
                        // Late results are dropped: if the holder was rebound from event A to
                        // event B before A's image arrived, the tag now holds B's path and A's
                        // callback returns without touching the view.
                        if (!imgPath.equals(holder.thumbnail.getTag())) {
                            return;
                        }
                        DraweeController controller = buildImageController(uri);

                        // The hierarchy shows the blank background as a placeholder until the
                        // image is drawn.
                        GenericDraweeHierarchy hierarchy = createBackgroundHierarchy(holder.thumbnail.getContext());

                        holder.thumbnail.setHierarchy(hierarchy);
                        holder.thumbnail.setController(controller);
                    }
                };

                imageLoader.loadImage(event.getImgPath(), getContext());
            } else {
                // With no image path the tag and controller are cleared, so a recycled holder does
                // not keep the previous event's picture or accept its late callback.
                holder.thumbnail.setTag(null);
                holder.thumbnail.setController(null);
            }

            // The more button opens TemplateScreenActivity with this event.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, TemplateScreenActivity.class);
                    intent.putExtra("eventObject", event);
                    startActivity(intent);
                }
            });

            // The application context is captured for the background save, since it stays valid
            // after the fragment is gone.
            Context appContext = activity.getApplicationContext();

            // Looks up the sub-event JSON previously saved under this event's name; when none is
            // found the strip is bound with an empty list.
            String eventJson = EventListFragment.getSavedEvents(appContext, event.getEventName());

            AppLog.verbose("GETTINGEVENTS", event.getEventName());

            EventsDTO eventsDTO = null;
            if(eventJson != null) {
                eventsDTO = gson.fromJson(eventJson, EventsDTO.class);
            }

            // The strip is filled from saved data first, so it shows something immediately; the
            // request below may replace it.
            loadSubEvents(eventsDTO, holder.subEventsRecycler, event, true);

            // Each bind of a server-sourced row starts one request for the event's sub-events,
            // keyed by its name.
            if(!reuseSubEvents) {
                final EventHolder holder1 = holder;
                EventApi api = new EventApi(TAG) {
                    @Override
                    protected void showLoading() {

                    }

                    @Override
                    protected void hideLoading() {

                    }

                    @Override
                    public void onDataLoaded(Object data) {
                        if(data != null) {
                            // This local holds the response and shadows the adapter's events field
                            // inside the callback.
                            EventsDTO events = (EventsDTO) data;
                            String eventName = events.getEventName();
                            // Only fills the strip when the holder still shows the event it was
                            // bound for; if it was recycled for another row, the strip is left
                            // alone but the response is still saved.
                            if (holder1.getItemId() == event.getEventId()) {
                                EventsAdapter.this.loadSubEvents(events, holder1.subEventsRecycler, event, false);
                            }

                            // Saves the response as JSON under the event name on a background
                            // task, so the next bind of this row can fill the strip from saved
                            // data.
                            TaskRunner.BackgroundTask task = new TaskRunner.BackgroundTask("SAVEEVENTINCACHE", 0, "") {
                                @Override
                                public void run() {
                                    EventListFragment.saveEventJson(gson.toJson(events), eventName, appContext);
                                }
                            };

                            TaskRunner.execute(task);
                        }
                    }

                    @Override
                    public void onError() {

                    }
                };

                api.getEventDataByKey(event.getEventName());
            }
        }

        /**
         * Keeps only sub-events with orientation 1 and builds a tag from the event name, a fixed
         * marker and the kept count; the strip is rebound only when this tag differs from the one
         * recorded on it.
         */
        private void loadSubEvents(EventsDTO eventsDataObj, RecyclerView recyclerView, EventsDataDTO event, boolean reuseShow) {
            if(eventsDataObj != null) {
                List<EventsDataDTO> eventsData = eventsDataObj.getEventsList();
                List<EventsDataDTO> vData = new ArrayList<>();

                // keep only sub events with orientation 1
                for(int i=0; (eventsData != null && i < eventsData.size()); i++) {
                    EventsDataDTO evt = eventsData.get(i);
                    if(evt.getOrientation() == 1) {
                        vData.add(evt);
                    }
                }

                // For example, an event named X with five sub-events, three of them with
                // orientation 1, gives X, the marker and 3; a later response that still keeps
                // three items for X matches and skips the rebind.
                String currentTag = recyclerView.getTag() != null ? "" + recyclerView.getTag() : null;

                String newcurrentTag = eventsDataObj.getEventName() + "TAG_EVENT_DATA_IS_SET_" + vData.size();

                if(!newcurrentTag.equals(currentTag)) {
                    bindSubEvents(recyclerView, event, vData, reuseShow);

                    // While paused the tag stays unchanged, so the next bind after resume is not
                    // skipped. bindSubEvents notifies the strip on every swap.
                    if(!isPaused) {
                        // Recorded on the strip only when not paused; the string is built the same
                        // way as above.
                        newcurrentTag = eventsDataObj.getEventName() + "TAG_EVENT_DATA_IS_SET_" + vData.size();
                        recyclerView.setTag(newcurrentTag);
                    }
                }

            } else {
                // With no data the strip is bound to an empty list and its tag is left as it was.
                List<EventsDataDTO> dataList = new ArrayList<>();

                bindSubEvents(recyclerView, event, dataList, reuseShow);
            }
        }

        /**
         * Reuses the strip's adapter by swapping its list and selected event. A fresh strip gets a
         * new adapter with stable ids. The cast requires any adapter already on the strip to be a
         * SubEventsAdapter. The strip is notified on every swap, paused or not.
         */
        private void bindSubEvents(RecyclerView recyclerView, EventsDataDTO selectedEvent, List<EventsDataDTO> data, boolean reuseShow) {
            if(recyclerView.getAdapter() != null) {
                SubEventsAdapter adapter = (SubEventsAdapter) recyclerView.getAdapter();
                adapter.setShowAll(reuseShow);
                adapter.setEventList(data);
                adapter.setEventData(selectedEvent);

                adapter.notifyDataSetChanged();
            } else {
                SubEventsAdapter adapter = new SubEventsAdapter(activity, data, selectedEvent);
                adapter.setHasStableIds(true);
                adapter.setShowAll(reuseShow);
                recyclerView.setAdapter(adapter);
            }
        }

        /**
         * Offers a single Share choice for the event; exceptions while building or showing the
         * dialog are printed and not rethrown.
         */
        private void showOptionsDialog(final EventsDataDTO dto) {
            try {
                CharSequence[] options = getShareOptions();

                Dialog optionsDialog = createShareDialog();
                showShareDialog(optionsDialog, options, dto);
                optionsDialog.show();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        private void shareUri(Uri dynamicLinkUri) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, dynamicLinkUri.toString());
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            sendIntent.setType("text/plain");

            startActivity(sendIntent);
        }

        /**
         * Like the sub-event share, but the link's last segment is the event name passed through
         * AesCipher.encrypt under a different first path segment, and the preview description uses
         * the event name.
         */
        private void shareEvent(final EventsDataDTO dto) {

            String greetingText = WelderexHelper.getSettings(activity).getProfileName().trim();
            greetingText = activity.getResources().getString(R.string.hey_there) + " " + WelderexHelper.identity(greetingText);
            String extraText = activity.getResources().getString(R.string.check_this_challenge) + " " + WelderexHelper.identity(dto.getEventName());

            Uri.Builder builder = new Uri.Builder().scheme("https").authority("app.example")
                    .appendPath("appmaintemplate").appendPath(AesCipher.encrypt(dto.getEventName()));

            DynamicLink.Builder shortLinkTask = FirebaseDynamicLinks.getInstance().createDynamicLink();
            shortLinkTask.setLink(builder.build());

            shortLinkTask.setDomainUriPrefix("https://links.app.example");

            DynamicLink.AndroidParameters.Builder androidParams = new DynamicLink.AndroidParameters.Builder(getContext().getApplicationContext().getPackageName());
            androidParams.setMinimumVersion(596);
            shortLinkTask.setAndroidParameters(androidParams.build());

            DynamicLink.IosParameters.Builder ib = new DynamicLink.IosParameters.Builder("com.example.app");
            ib.setAppStoreId("APP_STORE_ID");
            shortLinkTask.setIosParameters(ib.build());

            DynamicLink.SocialMetaTagParameters.Builder ogTags = new DynamicLink.SocialMetaTagParameters.Builder();
            ogTags.setTitle(greetingText);
            ogTags.setDescription(extraText);

            shortLinkTask.setSocialMetaTagParameters(ogTags.build());

            // As in the sub-event share, success shares the short link and failure prints the
            // error and shows a long toast.
            Task<ShortDynamicLink> shortLinkTaskVariable = shortLinkTask.buildShortDynamicLink();
            shortLinkTaskVariable.addOnSuccessListener(new OnSuccessListener<ShortDynamicLink>() {
                @Override
                public void onSuccess(ShortDynamicLink dynamicShortLinkResult) {
                    Uri dynamicShortLinkUri = dynamicShortLinkResult.getShortLink();

                    shareUri(dynamicShortLinkUri);
                }
            });

            shortLinkTaskVariable.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    e.printStackTrace();
                    AppUtils.showLongToast(getResources().getString(R.string.challenge_could_not_be_shared), getContext());
                }
            });

        }

        private Dialog createShareDialog() {
            // Built on the activity rather than on getContext; the layout must contain the
            // listView used by showShareDialog.
            Dialog dialogForOptions = new Dialog(activity, R.style.AppTheme_FullScreen_White_Dialog);

            dialogForOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogForOptions.setCancelable(true);
            dialogForOptions.setContentView(R.layout.alert_dialog_list);

            return dialogForOptions;
        }

        /**
         * A one-entry array, so only position 0 exists in the dialog's list.
         */
        private CharSequence[] getShareOptions() {
            CharSequence[] options = {
                    getResources().getString(R.string.share)
            };
            return options;
        }

        /**
         * Only position 0 is handled; it starts the share and closes the dialog, any other
         * position does nothing.
         */
        private void setupShareClick(final Dialog optionsDialog, final ListView listView, final EventsDataDTO dto) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                    switch (which) {
                        case 0:
                            shareEvent(dto);
                            optionsDialog.dismiss();
                            break;
                    }
                }
            });
        }

        /**
         * Fills the dialog's list view with the options and attaches the share handler for this
         * event.
         */
        private void showShareDialog(Dialog optionsDialog, CharSequence[] options, final EventsDataDTO dto) {
            ListView listView = optionsDialog.findViewById(R.id.listView);
            ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<>(getContext(), R.layout.simple_text_view, options);
            listView.setAdapter(adapter1);

            setupShareClick(optionsDialog, listView, dto);
        }

        /**
         * Holds one row's views; the strip's horizontal layout manager, disabled change animations
         * and view cache are set up once here, so rebinding a row reuses them.
         */
        public class EventHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView thumbnail;
            public TextView nameView;
            public TextView moreButton;
            public RecyclerView subEventsRecycler;

            public EventHolder(View itemView) {
                super(itemView);

                thumbnail = (SimpleDraweeView) itemView.findViewById(R.id.sdrawee_thumbnail);
                nameView = (TextView) itemView.findViewById(R.id.tv_event_name);
                moreButton = (TextView) itemView.findViewById(R.id.btn_more);
                subEventsRecycler = (RecyclerView) itemView.findViewById(R.id.sub_events_recyclerview);
                subEventsRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
                ((SimpleItemAnimator)subEventsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
                subEventsRecycler.getItemAnimator().setChangeDuration(0);
                subEventsRecycler.setItemViewCacheSize(9);

            }
        }
    }

    /**
     * Centre-crops the sub-event thumbnail with no placeholder.
     */
    private GenericDraweeHierarchy buildHierarchy(Resources resources) {
        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(resources);
        hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);

        return hierarchyBuilder.build();
    }

    /**
     * Centre-crops the event thumbnail and shows the bgblank3 drawable stretched to fit until the
     * image is ready.
     */
    private GenericDraweeHierarchy createBackgroundHierarchy(Context context) {
        Drawable noImage = ContextCompat.getDrawable(context, R.drawable.bgblank3);

        GenericDraweeHierarchyBuilder hierarchyBuilder = new GenericDraweeHierarchyBuilder(context.getResources());
        hierarchyBuilder.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        hierarchyBuilder.setPlaceholderImage(noImage, ScalingUtils.ScaleType.FIT_XY);
        return hierarchyBuilder.build();
    }

    /**
     * Builds a controller for one uri with animated images set to play automatically; the builder
     * is held as the abstract type, so the casts recover the pipeline builder for setImageRequest
     * and build.
     */
    private DraweeController buildImageController(Uri uri) {
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .build();

        AbstractDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        builder.setAutoPlayAnimations(true);
        ((PipelineDraweeControllerBuilder) builder).setImageRequest(imageRequest);

        return ((PipelineDraweeControllerBuilder) builder).build();
    }

    /**
     * Requests the public events for searchText, or all of them when it is null; the language is
     * re-read first because the callbacks choose the message order from it.
     */
    private void loadEvents(String searchText) {
        currentLanguage = WelderexHelper.getSelectedLanguage(context);

        EventApi api = new EventApi(TAG) {
            @Override
            protected void showLoading() {
                // While a cached list is visible the bar stays hidden; otherwise an indeterminate
                // bar is shown.
                if(progressBar != null) {
                    if (showingCachedEvents) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setIndeterminate(true);
                    }
                }
            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onDataLoaded(Object data) {
                // Fires for every result, so the bar is hidden before the branches below.
                progressBar.setVisibility(View.GONE);

                Object[] extras = getExtras();
                // Cleared on every successful response, so onResume does not reload again until
                // something sets the flag once more.
                Application.templatesChanged = false;

                if(data != null) {
                    EventsDTO events = (EventsDTO) data;
                    List<EventsDataDTO> eventsData = events.getEventsList();

                    // A non-empty list replaces the rows and switches them to fetching their own
                    // sub-events (reuse false); an empty list hides the list and shows the message
                    // instead.
                    if(eventsData != null && eventsData.size() > 0) {
                        eventsRecyclerView.setVisibility(View.VISIBLE);
                        updateEvents(eventsData, false);
                        noEventsLayout.setVisibility(View.GONE);
                    } else {
                        eventsRecyclerView.setVisibility(View.GONE);
                        noEventsLayout.setVisibility(View.VISIBLE);
                        if(isAdded()) {
                            // Only en, hi and mr set a message. With no query the plain no-results
                            // string is used; with query #dance, en shows the string followed by
                            // the quoted query, while hi and mr put the quoted query first, then
                            // the string.
                            if (currentLanguage.equals("en")) {
                                noEventsMessage.setText((extras[0] == null || extras[0].equals("")) ? getResources().getString(R.string.no_challenges_found) : getResources().getString(R.string.no_challenges_found_for) + "\"" + extras[0] + "\"");
                            } else if (currentLanguage.equals("hi")) {
                                noEventsMessage.setText((extras[0] == null || extras[0].equals("")) ? getResources().getString(R.string.no_challenges_found) : "\"" + extras[0] + "\" " + getResources().getString(R.string.no_challenges_found_for));
                            } else if (currentLanguage.equals("mr")) {
                                noEventsMessage.setText((extras[0] == null || extras[0].equals("")) ? getResources().getString(R.string.no_challenges_found) : "\"" + extras[0] + "\" " + getResources().getString(R.string.no_challenges_found_for));
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                    }

                    final EventsDTO val = events;

                    // The whole response, empty or not, is saved on a background thread through
                    // WelderexHelper.saveEventsData.
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            WelderexHelper.saveEventsData(val, activity);
                            return null;
                        }
                    };

                    // Runs on the thread-pool executor rather than the serial default, so this
                    // save is not queued behind other AsyncTasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // No data: the list is hidden and the no-results message shown, with the same
                    // wording rules as above.
                    eventsRecyclerView.setVisibility(View.GONE);
                    noEventsLayout.setVisibility(View.VISIBLE);
                    if(currentLanguage != null)
                    {
                        if(isAdded()) {

                            if (currentLanguage.equals("en")) {
                                noEventsMessage.setText((extras[0] == null || extras[0].equals("")) ? getResources().getString(R.string.no_challenges_found) : getResources().getString(R.string.no_challenges_found_for)+"\"" + extras[0] + "\"");
                            } else if (currentLanguage.equals("hi")) {
                                noEventsMessage.setText((extras[0] == null || extras[0].equals("")) ? getResources().getString(R.string.no_challenges_found) : "\"" +extras[0] + "\" " + getResources().getString(R.string.no_challenges_found_for));
                            } else if (currentLanguage.equals("mr")) {
                                noEventsMessage.setText((extras[0] == null || extras[0].equals("")) ? getResources().getString(R.string.no_challenges_found) : "\"" + extras[0] + "\" " + getResources().getString(R.string.no_challenges_found_for));
                            }
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                Object[] extras = getExtras();
                // When the cached list is on screen a failed request leaves it visible; otherwise
                // the no-results message is shown.
                if(!showingCachedEvents) {
                    eventsRecyclerView.setVisibility(View.GONE);
                    noEventsLayout.setVisibility(View.VISIBLE);
                    if(isAdded()) {
                        if (currentLanguage.equals("en")) {
                            noEventsMessage.setText((extras[0] == null || extras[0].equals("")) ? getResources().getString(R.string.no_challenges_found) : getResources().getString(R.string.no_challenges_found_for) + "\"" + extras[0] + "\"");
                        } else if (currentLanguage.equals("hi")) {
                            noEventsMessage.setText((extras[0] == null || extras[0].equals("")) ? getResources().getString(R.string.no_challenges_found) : "\"" + extras[0] + "\" " + getResources().getString(R.string.no_challenges_found_for));
                        } else if (currentLanguage.equals("mr")) {
                            noEventsMessage.setText((extras[0] == null || extras[0].equals("")) ? getResources().getString(R.string.no_challenges_found) : "\"" + extras[0] + "\" " + getResources().getString(R.string.no_challenges_found_for));
                        } else {
                            progressBar.setVisibility(View.GONE);
                            return;
                        }
                    }
                }
                progressBar.setVisibility(View.GONE);
            }
        };

        // The search text is attached as the first extra before the request starts, so every
        // callback can read it through getExtras.
        api.setExtras(new Object[]{searchText});
        api.getPublicEvents(searchText);
    }

    /**
     * Returns true and shows the saved list when the preference holds a non-empty JSON string; a
     * null or empty string returns false and leaves the list untouched.
     */
    private boolean loadEventsFromCache() {
        String eventsJsonCache = WelderexHelper.getPrefString("SHARED_PREF_EVENTS_DATA", "SHARED_PREF_EVENTS_KEY", activity);
        if(eventsJsonCache != null && !eventsJsonCache.equals("")) {
            Gson serializer = new Gson();
            EventsDTO events = serializer.fromJson(eventsJsonCache, EventsDTO.class);
            List<EventsDataDTO> eventsData = events.getEventsList();

            // Cached rows are bound with reuse true, so they show only saved sub-event data and
            // start no requests.
            updateEvents(eventsData, true);

            return true;
        }

        return false;
    }

    /**
     * The first call for each list view sets the layout manager and an adapter with stable ids. Later calls swap the
     * list. The reuse flag is updated on every call, so server data arriving after the cache
     * switches rows to fetching.
     */
    private void updateEvents(List<EventsDataDTO> eventsData, boolean reuseSubEvents) {
        // A new adapter is also made when the list view's adapter is not ours, for example after
        // the view is re-created while the eventsAdapter field still holds the old adapter.
        if (eventsAdapter == null || eventsRecyclerView.getAdapter() != eventsAdapter) {
            // The layout manager is set together with the first adapter, so the list is vertical
            // from the first bind.
            eventsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            eventsAdapter = new EventsAdapter(activity, eventsData);
            eventsAdapter.setHasStableIds(true);
            eventsAdapter.setReuseSubEvents(reuseSubEvents);
            eventsRecyclerView.setAdapter(eventsAdapter);
        } else {
            // Swapping the list and notifying keeps the adapter and its stable ids; rows rebind
            // with the new reuse flag.
            eventsAdapter.setEvents(eventsData);
            eventsAdapter.setReuseSubEvents(reuseSubEvents);
            eventsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        // Set before super. loadSubEvents reads it to leave the strip's tag unset while paused.
        isPaused = true;

        super.onPause();
    }

    @Override
    public void onResume() {
        // Cleared before super.onResume so binds triggered during resume record strip tags again.
        isPaused = false;
        super.onResume();

        // Reloads only when Application.templatesChanged is set; onDataLoaded clears it again.
        if(Application.templatesChanged) {
            loadEvents(null);
        }
    }

    /**
     * Any earlier permission dialog is dismissed first so they do not stack. When canRequestPermissions
     * ends up true, the positive button requests the missing permissions. When it is false, the
     * button opens the app's system settings instead.
     */
    @TargetApi(23)
    private void showPermissionDialog(Context c) {
        WelderexHelper.getSelectedLanguage(context);

        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }

        // The array of missing permissions is built before the rationale check, and the positive
        // button copies the list again when pressed.
        final String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
        boolean canRequestPermissions = false;
        if (permissions != null && permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {

                // If the system would show a rationale for any missing permission, the permissions
                // can still be requested from the dialog.
                if (activity.shouldShowRequestPermissionRationale(permissions[i])) {
                    canRequestPermissions = true;
                    break;
                }
            }
        }

        // The stored Camera flag also allows requesting; the positive button resets it to false
        // after a request.
        canRequestPermissions = canRequestPermissions || WelderexHelper.getPermissionGranted(c, "Camera");

        String permissionNames = "";
        // Joins the readable names with a spaced comma; for Camera and Microphone missing this
        // gives Camera , Microphone.
        for (int i = 0; i < missingPermissionNames.size(); i++) {
            if ("".equals(permissionNames)) {
                permissionNames = missingPermissionNames.get(i);
            } else {
                permissionNames += " , " + missingPermissionNames.get(i);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.MyThemeDialog);
        builder.setMessage(getResources().getString(R.string.welderex_requires) + " " + permissionNames
                + " " + getResources().getString(R.string.permissions_to_work_properly));
        // Not cancelable, so the dialog only closes through one of its two buttons.
        builder.setCancelable(false);
        // Exit only closes the dialog; no permission is requested and the template screen stays
        // closed.
        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }
            }
        });

        String allowPermissionsText = getResources().getString(R.string.grant_permissions);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (permissionDialog != null) {
                    permissionDialog.dismiss();
                }

                // The permissions are copied before both lists are cleared, because the request
                // still needs them after the clear.
                String[] requestPerms = missingPermissions.toArray(new String[missingPermissions.size()]);

                missingPermissions.clear();
                missingPermissionNames.clear();

                requestPermissions(requestPerms, permissionRequestCode);
                WelderexHelper.setPermissionGranted(permissionDialog.getContext(), "Camera", false);
            }
        };

        if (!canRequestPermissions) {
            allowPermissionsText = getResources().getString(R.string.open_settings);
            clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (permissionDialog != null) {
                        permissionDialog.dismiss();
                    }

                    openAppSettings();
                }
            };
        }

        builder.setPositiveButton(allowPermissionsText, clickListener);

        // The created dialog is kept in the field so its button listeners and later calls can
        // dismiss it.
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Below Android M permissions are granted at install, so it returns true at once. Otherwise it
     * rebuilds both lists from scratch in a fixed order (Camera, Write Storage, Read Storage,
     * Microphone) and returns true only when none are missing.
     */
    private boolean checkPermissions() {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        missingPermissions.clear();
        missingPermissionNames.clear();

        int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int recordAudioPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.CAMERA);
            missingPermissionNames.add("Camera");
        }

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            missingPermissionNames.add("Write Storage");
        }

        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            missingPermissionNames.add("Read Storage");
        }

        if (recordAudioPermission != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.RECORD_AUDIO);
            missingPermissionNames.add("Microphone");
        }

        return missingPermissions.isEmpty();
    }

    /**
     * Ignores any other request code; for ours it opens the template screen when the first result
     * is granted, which is the first permission checkPermissions added, for example Camera when it
     * was missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (!(requestCode == permissionRequestCode)) {
            return;
        }

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
            openTemplateScreen();
        }
    }

    /**
     * Opens the tapped template at once when every permission is granted; otherwise the permission
     * dialog lists what is missing.
     */
    private void onTemplateClick() {
        boolean hasAllPermissions = checkPermissions();
        if (hasAllPermissions) {
            openTemplateScreen();
        } else if (!missingPermissions.isEmpty()) {
            showPermissionDialog(activity);
        }
    }

    /**
     * Opens the system details page for this app's package, started on the activity with its own
     * request code, so the user can grant permissions by hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, 8834);
    }

    /**
     * Acts only when the selected view carries the MAINEVENT marker and a sub-event; major
     * template type 2 opens TemplateDetailActivity with the content id and path, any other type
     * opens CreatorActivity.
     */
    private void openTemplateScreen() {
        if(selectedView != null && selectedView.getTag(R.string.template_tag_identifier) != null
                && selectedView.getTag(R.string.template_tag_identifier).equals("MAINEVENT")
                && selectedView.getTag(R.string.template_tag_data_identifier) != null) {
            EventsDataDTO eventDetails = (EventsDataDTO) selectedView.getTag(R.string.template_tag_data_identifier);

            Intent intent = null;
            if(eventDetails.getMajorTemplateType() == 2) {
                // video template
                intent = new Intent(activity, TemplateDetailActivity.class);
                intent.putExtra("TEMPLATEVIDURL", eventDetails.getContentId());
                intent.putExtra("TEMPLATEIMGURL", eventDetails.getPath());
                intent.putExtra("eventDetailsId", eventDetails);
            }
            else {
                // other than video templates
                intent = new Intent(activity, CreatorActivity.class);
            }

            // Both targets receive the same extras, including the reply-mode, channel and parent
            // values and the search activity as the return origin.
            intent.putExtra("IS_EVENT_HOMEPAGE", true);
            intent.putExtra("IS_EVENTAPPLIEDMODE", true);
            intent.putExtra("eventDetailsDTO",eventDetails);
            intent.putExtra("IS_REPLYMODE", isReplyMode);
            intent.putExtra("CHANNELS", channels);
            intent.putExtra("parentId", parentId);
            intent.putExtra("BACKFROM_ACTIVITY", "SEARCH_ACTIVITY");

            // Reorders an existing instance to the front, and overridePendingTransition with zeros
            // switches screens without an animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
            activity.overridePendingTransition(0,0);
        }
    }
}
