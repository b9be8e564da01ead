/*
 * Lets the user pick a template, shown as event rows each holding a horizontal strip of
 * sub-events, and opens the chosen one in the creator or a detail screen. onCreate binds the views
 * and reads the reply-mode values from the intent. It shows the list saved in shared preferences,
 * then requests public events through EventApi and saves each non-null response back. Each row
 * fills its strip from saved JSON keyed by event name, then refreshes it from the network while
 * online. Search text goes to SearchEventsFragment or back into loadEvents. The back key, the back
 * button and every sub-event tap hand replyMode, channels and parentId on to the next screen.
 */
package com.welderex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.facebook.drawee.view.SimpleDraweeView;
import com.welderex.api.EventApi;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.search_tabs.SearchEventsFragment;
import com.welderex.template.TemplateDetailActivity;
import com.welderex.ui.EventListFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CreatorTemplateSelectActivity extends MyFeedsReplyActivity implements View.OnClickListener{

    private RelativeLayout headerLayout;
    private RecyclerView recyclerView;
    /**
     * Set to this in onCreate. EventApi callbacks, adapters and dialogs all use it as their
     * Context.
     */
    private MyFeedsReplyActivity activity;
    private RelativeLayout noEventsLayout;
    private TextView noEventsMessage;
    private ProgressBar progressBar;
    private TextView backButton;
    private TextView searchButton;
    private EditText searchField;

    /**
     * Read from the launching intent in onCreate and forwarded unchanged by returnToCreator and by
     * a tapped sub-event.
     */
    private int parentId = 0;
    private boolean replyMode = false;
    private String channels = null;

    private View dividerView;

    /**
     * Passed to every EventApi created in this class.
     */
    private final String activityClassName = SearchActivity.class.getName();
    /**
     * Stays null until the first showEvents call, which checks it to decide between building a new
     * adapter and refreshing the existing one.
     */
    private EventsAdapter adapter = null;

    /*
     * Flag to check whether the cached data has been loaded.
     */
    private boolean cachedDataLoaded = false;

    private TextView addTemplateButton;

    /**
     * Package-private so that SearchQueryListener can route submitted queries to the fragment and
     * clear the search focus.
     */
    SearchView searchView;
    SearchEventsFragment searchFragment;

    /**
     * REORDER_TO_FRONT brings an existing CreatorActivity forward rather than stacking a new one.
     * Unlike returnToCreator, no reply-mode values are passed here, only the add-template marker.
     */
    private void startCreatorActivity(Context context){
        Intent intent = new Intent(activity, CreatorActivity.class);

        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        intent.putExtra("IS_FROM_ADD_TEMPLATE_SCREEN", true);
        startActivity(intent);
        finish();
    }

    /**
     * The first call creates the adapter and every later call swaps the list and refreshes it in
     * full. Stable ids are left off, since the adapter does not supply item ids.
     */
    private void showEvents(List<EventsDataDTO> events){
        if (adapter == null){
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            adapter = new EventsAdapter(activity, events);
            adapter.setHasStableIds(false);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        } else {
            // setEvents only swaps the list reference, so this full notify is what makes the rows
            // rebind.
            adapter.setEvents(events);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The language is read once per request, so all three callbacks format the empty message the
     * same way. eventTags is null for the full list, or else the search text.
     */
    private void loadEvents(String eventTags){
        final String selectedLanguage = WelderexHelper.getSelectedLanguage(activity);

        EventApi api = new EventApi(activityClassName) {
            @Override
            protected void showLoading() {
                // While a cached list is already on screen the spinner stays hidden, so the
                // refresh happens behind the cached rows.
                if (cachedDataLoaded) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                }
            }

            @Override
            public void onDataLoaded(Object data) {
                progressBar.setVisibility(View.GONE);
                dividerView.setVisibility(View.VISIBLE);

                // args is read back as the array given to setExtras below, so args[0] holds the
                // tags and is null for the unfiltered load.
                Object[] args = getExtras();
                // Cleared on every response, so onResume does not reload again until the flag is
                // set once more.
                Application.templatesChanged = false;
                if (data != null) {
                    // Any non-null response, including one with an empty list, is passed to
                    // saveEventsData after the list or the message is shown.
                    EventsDTO retrievedEvents = (EventsDTO) data;
                    List<EventsDataDTO> events = retrievedEvents.getEventsList();
                    if (events != null && events.size() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        showEvents(events);
                        noEventsLayout.setVisibility(View.GONE);
                    } else {
                        // Notify no events found message.
                        recyclerView.setVisibility(View.GONE);
                        noEventsLayout.setVisibility(View.VISIBLE);

                        // Only en, hi and mr set a message; for any other language the text view
                        // keeps its previous text. With tags "dance", en gives the
                        // no_challenges_found_for string followed by " dance", while hi and mr put
                        // "dance " before that string. Null or empty tags give the plain
                        // no_challenges_found string.
                        if (selectedLanguage.equals("en"))
                            noEventsMessage.setText((args[0] == null || args[0].equals("")) ?
                                    activity.getResources().getString(R.string.no_challenges_found)
                                    : activity.getResources().getString(R.string.no_challenges_found_for) + " " + args[0]);
                        else if (selectedLanguage.equals("hi"))
                            noEventsMessage.setText((args[0] == null || args[0].equals("")) ?
                                    activity.getResources().getString(R.string.no_challenges_found)
                                    : args[0] + " " + activity.getResources().getString(R.string.no_challenges_found_for));
                        else if (selectedLanguage.equals("mr"))
                            noEventsMessage.setText((args[0] == null || args[0].equals("")) ?
                                    activity.getResources().getString(R.string.no_challenges_found)
                                    : args[0] + " " + activity.getResources().getString(R.string.no_challenges_found_for));
                    }
                    // Save Events Data
                    WelderexHelper.saveEventsData(retrievedEvents, activity);
                } else {
                    // A null response leaves a cached list in place; the message replaces the list
                    // only when nothing was cached.
                    if (!cachedDataLoaded) {
                        recyclerView.setVisibility(View.GONE);
                        noEventsLayout.setVisibility(View.VISIBLE);

                        if (selectedLanguage.equals("en"))
                            noEventsMessage.setText((args[0] == null || args[0].equals("")) ?
                                    activity.getResources().getString(R.string.no_challenges_found)
                                    : activity.getResources().getString(R.string.no_challenges_found_for) + " " + args[0]);
                        else if (selectedLanguage.equals("hi"))
                            noEventsMessage.setText((args[0] == null || args[0].equals("")) ?
                                    activity.getResources().getString(R.string.no_challenges_found)
                                    : args[0] + " " + activity.getResources().getString(R.string.no_challenges_found_for));
                        else if (selectedLanguage.equals("mr"))
                            noEventsMessage.setText((args[0] == null || args[0].equals("")) ?
                                    activity.getResources().getString(R.string.no_challenges_found)
                                    : args[0] + " " + activity.getResources().getString(R.string.no_challenges_found_for));
                    }
                }
            }

            @Override
            public void onError() {
                // As with a null response, an error changes the screen only when no cached list is
                // showing.
                if (!cachedDataLoaded) {
                    Object[] args = getExtras();
                    recyclerView.setVisibility(View.GONE);
                    noEventsLayout.setVisibility(View.VISIBLE);

                    if (selectedLanguage.equals("en"))
                        noEventsMessage.setText((args[0] == null || args[0].equals("")) ?
                                activity.getResources().getString(R.string.no_challenges_found)
                                : activity.getResources().getString(R.string.no_challenges_found_for) + " " + args[0]);
                    else if (selectedLanguage.equals("hi"))
                        noEventsMessage.setText((args[0] == null || args[0].equals("")) ?
                                activity.getResources().getString(R.string.no_challenges_found)
                                : args[0] + " " + activity.getResources().getString(R.string.no_challenges_found_for));
                    else if (selectedLanguage.equals("mr"))
                        noEventsMessage.setText((args[0] == null || args[0].equals("")) ?
                                activity.getResources().getString(R.string.no_challenges_found)
                                : args[0] + " " + activity.getResources().getString(R.string.no_challenges_found_for));
                }
            }

            // The spinner is hidden in onDataLoaded rather than here.
            @Override
            protected void hideLoading() {

            }
        };
        // Stored on the api object before the request is sent; the callbacks read it back through
        // getExtras.
        api.setExtras(new Object[]{eventTags});

        api.getPublicEvents(eventTags);
    }

    /**
     * The outer list has one row per event, and each row owns a horizontal SubEventsAdapter strip
     * that is filled from saved JSON first and from the network afterwards.
     */
    public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.EventViewHolder>{

        private List<EventsDataDTO> events;
        private Context context;
        /**
         * A single Gson instance is shared by all rows, both to read saved sub-event JSON and to
         * write fresh responses.
         */
        private com.google.gson.Gson serializer;

        public EventsAdapter(Context context, List<EventsDataDTO> events){
            this.context = context;
            this.events = events;
            this.serializer = new com.google.gson.Gson();
        }

        /**
         * Shows at most six sub-events plus a seventh "more" slot. selectedEvent is the parent
         * row's event, which the more slot hands to TemplateScreenActivity.
         */
        private class SubEventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener,
                View.OnLongClickListener{

            private List<EventsDataDTO> events;
            private EventsDataDTO selectedEvent;

            public SubEventsAdapter(Context context, List<EventsDataDTO> events, EventsDataDTO selectedEvent){
                this.events = events;
                this.selectedEvent = selectedEvent;
            }

            public void setSelectedEvent(EventsDataDTO selectedEvent){
                this.selectedEvent = selectedEvent;
            }

            public void setEvents(List<EventsDataDTO> events){
                this.events = events;
            }

            @Override
            public int getItemCount() {
                // For example, 10 events give 7 slots (six items plus more), 6 events give 6 slots
                // with no more slot, and null gives 0.
                return (events != null) ? (events.size() > 6) ? 7 : events.size() : 0;
            }

            @Override
            public int getItemViewType(int position) {
                // Type 4 is a sub-event and type 5 is the more slot. The more slot exists only at
                // position 6, and only when there are over six events.
                return (events.size() > 6 && position == 6) ? 5 : 4;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

                switch (holder.getItemViewType()) {
                    case 4: {
                        HashtagViewHolder hashtagViewHolder = (HashtagViewHolder) holder;
                        EventsDataDTO eventsDataDTO = events.get(position);
                        hashtagViewHolder.hashtagText.setText(eventsDataDTO.getEventTags());
                        // These two tags mark the view as a sub-event and carry its data; onClick
                        // and onLongClick check them before acting.
                        hashtagViewHolder.itemView.setTag(R.string.template_tag_identifier,"MAINEVENT");
                        hashtagViewHolder.itemView.setTag(R.string.template_tag_data_identifier,eventsDataDTO);
                        hashtagViewHolder.itemView.setOnClickListener(this);
                        hashtagViewHolder.itemView.setOnLongClickListener(this);
                        break;
                    }

                    case 5: {
                        MoreViewHolder moreViewHolder = (MoreViewHolder) holder;
                        // The listener reads selectedEvent when it is clicked, so it follows the
                        // latest setSelectedEvent call on a recycled strip.
                        moreViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, TemplateScreenActivity.class);
                                intent.putExtra("eventObject", selectedEvent);
                                startActivity(intent);
                            }
                        });
                        break;
                    }
                }
            }

            @Override
            public void onClick(View view) {
                // Views lacking either tag, or carrying another identifier, are ignored.
                if(view!=null
                        && view.getTag(R.string.template_tag_identifier)!=null
                        && view.getTag(R.string.template_tag_identifier).equals("MAINEVENT")
                        && view.getTag(R.string.template_tag_data_identifier)!=null){

                    EventsDataDTO eventsDataDTO = (EventsDataDTO)view.getTag(R.string.template_tag_data_identifier);

                    Intent intent ;
                    // Major template type 2 opens TemplateDetailActivity, with the content id as
                    // the video URL and the path as the image URL; any other type opens
                    // CreatorActivity directly.
                    if(eventsDataDTO.getMajorTemplateType()==2 ){
                        intent = new Intent(activity, TemplateDetailActivity.class);

                        String sourceUrl = eventsDataDTO.getContentId();
                        intent.putExtra("TEMPLATEVIDURL", sourceUrl);
                        String imgUrl = eventsDataDTO.getPath();
                        intent.putExtra("TEMPLATEIMGURL", imgUrl);
                    }else {
                        intent = new Intent(activity, CreatorActivity.class);
                    }

                    // Both targets receive the event, the reply-mode values and a marker naming
                    // the screen they came from.
                    intent.putExtra("IS_EVENTAPPLIEDMODE", true);
                    intent.putExtra("eventDetailsDTO", eventsDataDTO);


                    intent.putExtra("IS_REPLYMODE", replyMode);
                    intent.putExtra("CHANNELS", channels);
                    intent.putExtra("parentId", parentId);

                    intent.putExtra("BACKFROM_ACTIVITY", "SEARCH_ACTIVITY");
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                    // The switch plays no transition animation, and this activity finishes so it
                    // leaves the back stack.
                    activity.overridePendingTransition(0, 0);
                    activity.finish();

                }

            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                RecyclerView.ViewHolder holder;

                switch (viewType) {
                    case 4: {
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.subevents_hashtag_text_item, parent, false);
                        holder =  new HashtagViewHolder(view);
                        break;
                    }

                    // Any type other than 4 falls through to the more layout.
                    default:
                    case 5: {
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.subevents_hashtag_more_item, parent, false);
                        holder =  new MoreViewHolder(view);
                        break;
                    }
                }
                return holder;
            }

            public class HashtagViewHolder extends RecyclerView.ViewHolder {

                public TextView hashtagText;

                public HashtagViewHolder(View itemView) {
                    super(itemView);
                    hashtagText = itemView.findViewById(R.id.subevent_hashtag_text);
                }
            }

            public class MoreViewHolder extends RecyclerView.ViewHolder {

                public TextView moreButton;

                public MoreViewHolder(View itemView) {
                    super(itemView);
                    moreButton = itemView.findViewById(R.id.btn_more);
                }

            }

            /**
             * The item leaves the local list only in the branch where apiResponse.isSuccess() is true. Its
             * index is read before removal, because afterwards indexOf would return -1.
             */
            private void deleteEvent(final EventsDataDTO eventsData){
                // The server delete is keyed by eventDataId alone.
                long eventDataId = eventsData.getEventDataId();
                EventApi eventApi = new EventApi(activityClassName){
                    @Override
                    protected void showLoading() {

                    }

                    @Override
                    public void onDataLoaded(Object data) {
                        // A null response only shows a toast, as does onError; in both cases the
                        // list stays unchanged.
                        if(data!=null){
                            app.api.response.ApiResponse apiResponse = (app.api.response.ApiResponse)data;
                            // The server message is shown as a toast whether or not the delete
                            // succeeded.
                            if(apiResponse.isSuccess()){
                                Toast.makeText(activity, "" + apiResponse.getMsg(), Toast.LENGTH_LONG).show();

                                int index = events.indexOf(eventsData);
                                events.remove(eventsData);
                                SubEventsAdapter.this.notifyItemRemoved(index);
                            }else{
                                Toast.makeText(activity, "" +apiResponse.getMsg(), Toast.LENGTH_LONG).show();
                            }
                        }else{
                            Toast.makeText(activity, activity.getResources().getString(R.string.some_failure_occured_try_again_later), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError() {
                        Toast.makeText(activity, activity.getResources().getString(R.string.some_failure_occured_check_network_connection), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void hideLoading() {

                    }
                };
                eventApi.deleteEvent(eventDataId);
            }

            @Override
            public boolean onLongClick(View view) {
                // Only tagged sub-event views open the delete prompt.
                if(view!=null
                        && view.getTag(R.string.template_tag_identifier)!=null
                        && view.getTag(R.string.template_tag_identifier).equals("MAINEVENT")
                        && view.getTag(R.string.template_tag_data_identifier)!=null){

                    final EventsDataDTO eventsDataDTO = (EventsDataDTO)view.getTag(R.string.template_tag_data_identifier);


                    // Deletion runs only from the positive button; the negative button just closes
                    // the dialog.
                    new AlertDialog.Builder(activity)
                            .setTitle("Delete Template")
                            .setMessage("Do you want to delete the template ?")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    deleteEvent(eventsDataDTO);

                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();

                }

                // Returning true consumes the long press, so no click follows it, even on untagged
                // views.
                return true;
            }

        }

        /**
         * A recycled row reuses its adapter, and the cast assumes only SubEventsAdapter is ever
         * set on the strip. A new adapter has stable ids off, since it supplies no item ids.
         */
        private void bindSubAdapter(RecyclerView recyclerView, EventsDataDTO parentEvent,
                                    List<EventsDataDTO> subEvents){
            if (recyclerView.getAdapter() != null){
                SubEventsAdapter adapter = (SubEventsAdapter) recyclerView.getAdapter();
                adapter.setEvents(subEvents);
                adapter.setSelectedEvent(parentEvent);
                adapter.notifyDataSetChanged();
            } else {
                SubEventsAdapter subEventsAdapter = new SubEventsAdapter(activity,
                        subEvents,
                        parentEvent);
                subEventsAdapter.setHasStableIds(false);
                recyclerView.setAdapter(subEventsAdapter);
            }
        }

        /**
         * Keeps only sub-events with orientation 1, then binds them unless the strip's tag already
         * records the same event name and filtered count. For example, name Dance with 4 kept
         * items gives the tag DanceTAG_EVENT_DATA_IS_SET_4. A later response with that name and 4
         * items skips rebinding even if the items differ, while 5 items rebinds.
         */
        private void bindSubEvents(EventsDTO data, RecyclerView subEventsRecycler, EventsDataDTO parent){
            if (data != null){
                List<EventsDataDTO> subEvents = data.getEventsList();

                List<EventsDataDTO> filteredSubEvents = new ArrayList<>();

                // A null list from the response yields an empty filtered list, which is still
                // bound.
                for (int j = 0; (subEvents != null && j < subEvents.size()); j++){
                    EventsDataDTO eventsDataDTO = subEvents.get(j);
                    if (eventsDataDTO.getOrientation() == 1){
                        filteredSubEvents.add(eventsDataDTO);
                    }
                }

                // Any tag object is compared by its string form; no tag compares as null and so
                // always triggers a bind.
                String tag = (subEventsRecycler.getTag() != null) ? (subEventsRecycler.getTag()) + "" : null;
                if (!(data.getEventName() + "TAG_EVENT_DATA_IS_SET_" + filteredSubEvents.size()).equals(tag)){

                    bindSubAdapter(subEventsRecycler, parent, filteredSubEvents);

                    subEventsRecycler.setTag(data.getEventName() + "TAG_EVENT_DATA_IS_SET_" + filteredSubEvents.size());
                }
            } else {
                // With no data the strip is bound to an empty list, and its tag is left as it was.
                bindSubAdapter(subEventsRecycler, parent, new ArrayList<>());
            }
        }

        @Override
        public void onBindViewHolder(final EventViewHolder holder, int position) {
            final EventsDataDTO eventsDataDTO = events.get(position);

            holder.nameView.setText(eventsDataDTO.getEventName());
            // A new horizontal layout manager is set on every bind. Change animations are off, so
            // a notifyDataSetChanged on the strip redraws without a cross-fade.
            holder.subEventsRecycler.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
            RecyclerView.ItemAnimator animator = holder.subEventsRecycler.getItemAnimator();
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
                animator.setChangeDuration(0);
            }

            // Saved JSON is keyed by event name and shown first, so the strip has content before,
            // or without, a network reply.
            String data = EventListFragment.getSavedEvents(activity, eventsDataDTO.getEventName());
            EventsDTO subEvents = null;
            if (data != null){
                subEvents = serializer.fromJson(data, EventsDTO.class);
            }

            bindSubEvents(subEvents, holder.subEventsRecycler, eventsDataDTO);


            // A fresh request is made on each bind while the network is available.
            if(AppUtils.isNetworkAvailable(holder.subEventsRecycler.getContext())) {
                EventApi eventApi = new EventApi(activityClassName) {
                    @Override
                    protected void showLoading() {

                    }

                    @Override
                    public void onDataLoaded(Object data) {
                        if (data != null) {
                            EventsDTO retrievedEvents = (EventsDTO) data;
                            String tag = retrievedEvents.getEventName();
                            // The response is saved under its own event name, which the code does
                            // not check against this row's name.
                            EventListFragment.saveEventJson(serializer.toJson(retrievedEvents), tag, activity);

                            // The holder may be recycled to another row before the reply arrives.
                            // The strip is therefore rebound only if the holder still sits at a
                            // valid position that holds this very event object.
                            int pos = holder.getAdapterPosition();
                            if (pos != RecyclerView.NO_POSITION && events != null && pos < events.size()
                                    && events.get(pos) == eventsDataDTO) {
                                bindSubEvents(retrievedEvents, holder.subEventsRecycler, eventsDataDTO);
                            }
                        }
                    }

                    @Override
                    public void onError() {

                    }

                    @Override
                    protected void hideLoading() {

                    }
                };
                eventApi.getEventDataByKey(eventsDataDTO.getEventName());
            }

        }

        public void setEvents(List<EventsDataDTO> events){
            this.events = events;
        }

        @Override
        public int getItemCount() {
            return (events != null) ? events.size() : 0;
        }

        @Override
        public int getItemViewType(int position){
            // Even positions give 0 and odd positions give 1. Both inflate the same layout, but
            // RecyclerView pools views by type, so a row is only recycled into a row of the same
            // parity.
            return (position % 2 == 0) ? 0 : (position % 2 != 0) ? 1 : -1;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated with the adapter's context rather than the parent's.
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.event_grid_item, parent, false);
            EventViewHolder eventViewHolder = new EventViewHolder(v);
            return eventViewHolder;
        }

        public class EventViewHolder extends RecyclerView.ViewHolder  {

            public TextView nameView;
            public RecyclerView subEventsRecycler;

            public EventViewHolder(View eventItemView) {
                super(eventItemView);

                SimpleDraweeView thumbnailView = eventItemView.findViewById(R.id.sdrawee_thumbnail);
                nameView = eventItemView.findViewById(R.id.tv_event_name);
                TextView moreButton = eventItemView.findViewById(R.id.btn_more);
                subEventsRecycler = eventItemView.findViewById(R.id.sub_events_recyclerview);
                // Keeps up to nine off-screen sub-event views, more than the seven slots a strip
                // can show.
                subEventsRecycler.setItemViewCacheSize(9);
            }
        }
    }

    /**
     * Halves the given padding and applies it around each item and as the list's own padding. With
     * 20, each item gets 10 on every side and the list gets 10, so the gap between two items is 20
     * and the gap at each edge is also 20.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        private int padding;

        public ItemSpacingDecoration(int padding) {
            this.padding = padding/2;
        }

        @Override
        public void getItemOffsets(Rect outRect, View itemView, RecyclerView parent, RecyclerView.State state) {
            // getItemOffsets runs for each item, so the list padding is set only while its left
            // padding does not yet match. Turning clipToPadding off lets items scroll into the
            // padded area.
            if (parent.getPaddingLeft() != padding) {
                parent.setPadding(padding, padding, padding, padding);
                parent.setClipToPadding(false);
            }

            outRect.top = padding;
            outRect.bottom = padding;
            outRect.left = padding;
            outRect.right = padding;
        }
    }

    /*
     * Called on back press of android device.
     */
    @Override
    public void onBackPressed() {
        // super is not called, so the back key never pops the fragment back-stack entry added in
        // setupSearchFragment and always leaves for the creator.
        returnToCreator();
    }

    /* On click Listener for all the views.
     * */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btn_add_template: startCreatorActivity(null);
                break;

            case R.id.btn_search:
                // The query is forwarded only once the fragment is attached; otherwise the tap has
                // no effect.
                String query = searchView.getQuery().toString();
                if (searchFragment != null && searchFragment.isAdded())
                    searchFragment.search(query);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creator_template_select);

        dividerView = findViewById(R.id.divider_userlist_events);
        noEventsLayout = (RelativeLayout) findViewById(R.id.no_events_ui);
        noEventsMessage = (TextView) findViewById(R.id.tv_no_events_message);
        searchButton = (TextView) findViewById(R.id.btn_search);
        backButton = (TextView) findViewById(R.id.btn_back);
        searchField = (EditText) findViewById(R.id.et_search_field);
        searchView = (SearchView) findViewById(R.id.sv_events_searchview);
        addTemplateButton = (TextView) findViewById(R.id.btn_add_template);

        // The reply-mode values are read only on a fresh start, and here the launching intent must
        // carry extras. After recreation the fields keep their defaults, since nothing in this
        // class restores them.
        if (savedInstanceState == null) {
            final Bundle extras = getIntent().getExtras();
            this.replyMode = extras.getBoolean("IS_REPLYMODE", false);
            this.channels = extras.getString("CHANNELS", null);
            this.parentId = extras.getInt("parentId", 0);
        }

        hideKeyboard();

        headerLayout = (RelativeLayout) findViewById(R.id.rl_collapsible_bg_header);
        // Assigned before setupSearchView, loadCachedEvents and loadEvents, all of which read
        // activity.
        activity = this;
        recyclerView = (RecyclerView) findViewById(R.id.rv_events_recyclerview);
        // ItemSpacingDecoration turns 20 into 10 per side.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(20));
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            animator.setChangeDuration(0);
        }
        recyclerView.setItemViewCacheSize(9);
        progressBar = (ProgressBar) findViewById(R.id.pbar_loading_bar);
        TextView noInternetFoundMessage = (TextView) findViewById(R.id.tv_no_internet_message);

        backButton.setOnClickListener(new BackClickListener(this));
        searchButton.setOnClickListener(this);
        // The add-template button is wired only when this flag is set, and is hidden otherwise.
        if (AppUtils.isNetworkRequested) {
            addTemplateButton.setOnClickListener(this);
        } else {
            addTemplateButton.setVisibility(View.GONE);
        }

        setupSearchView();

        // Cached events go on screen first. The result tells loadEvents whether to show the
        // spinner, and whether a failed or null reply may replace the list with the empty message.
        cachedDataLoaded = loadCachedEvents();

        // null tags request the unfiltered list.
        loadEvents(null);

        setupSearchFragment();
    }

    /**
     * Any fragment already held under the same tag is removed before the new one is added, so only
     * one sits in the holder. executePendingTransactions applies each step at once, so isAdded is
     * already true when onCreate returns.
     */
    private void setupSearchFragment() {
        if (searchFragment == null)
            searchFragment = SearchEventsFragment.newInstance("Search Events Fragment From Creator");

        if (this.getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_EVENTS_FRAGMENT") != null) {
            FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
            trans.remove(this.getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_EVENTS_FRAGMENT"));
            trans.commit();
            this.getSupportFragmentManager().executePendingTransactions();
        }
        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
        trans.add(R.id.layout_search_events_fragment_holder, searchFragment, "TAG_SEARCH_EVENTS_FRAGMENT");
        trans.addToBackStack("TAG_SEARCH_EVENTS_FRAGMENT");
        trans.commit();
        this.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Load events from the cache.
     *
     * @return event data is loaded successfully or not.
     */
    private boolean loadCachedEvents() {
        // Null or empty stored text counts as no cache and returns false; otherwise the JSON is
        // parsed and shown, and true is returned.
        boolean isEventFetched = false;

        com.google.gson.Gson dataSerializer = new com.google.gson.Gson();
        String data = WelderexHelper.getPrefString("SHARED_PREF_EVENTS_DATA", "SHARED_PREF_EVENTS_KEY",
                CreatorTemplateSelectActivity.this);

        if (data != null && !data.equals("")) {
            EventsDTO retrievedEvents = dataSerializer.fromJson(data, EventsDTO.class);

            showEvents(retrievedEvents.getEventsList());
            isEventFetched = true;
        }

        return isEventFetched;
    }

    private void setupSearchView(){
        if (searchView != null) {

            // SearchQueryListener sends submitted queries to the search fragment when it is
            // attached, and falls back to SearchViewListener's loadEvents path otherwise.
            searchView.setOnQueryTextListener(new SearchQueryListener(this));
            searchView.setOnQueryTextFocusChangeListener(new SearchFocusChangeListener());

            ImageView closeButton = searchView.findViewById(R.id.search_close_btn);
            closeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_lighter_gray_24dp, null));
            // Clearing resets the fragment search with null, empties the query without submitting
            // it, and drops focus, which also restores the header colour.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchFragment != null && searchFragment.isAdded())
                        searchFragment.search(null);
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                }
            });

            ImageView magIcon = searchView.findViewById(R.id.search_mag_icon);
            magIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_search_white_24dp, null));

            View plate = searchView.findViewById(R.id.search_plate);
            plate.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));

            EditText autoCompleteTextView = searchView.findViewById(R.id.search_src_text);
            autoCompleteTextView.setHintTextColor(getResources().getColor(R.color.lighter_gray));
            autoCompleteTextView.setTextColor(getResources().getColor(R.color.white));
            try {
                // The cursor drawable is only settable through the hidden TextView field.
                Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");

                mCursorDrawableRes.setAccessible(true);

                mCursorDrawableRes.set(autoCompleteTextView, R.drawable.lighter_grey_cursor);

            } catch (NoSuchFieldException | IllegalAccessException e) {
                // On failure the default cursor stays, and the error is only logged.
                AppLog.verboseWithThrowable("DEBUG", "Exception", e);
            }
        }
    }

    /*
     * This function is used to perform the search task.
     */
    class SearchViewListener implements SearchView.OnQueryTextListener {
        /**
         * One or two characters send no request, while "dan" sends one. Clearing to "" reloads
         * with empty tags, which shows the plain empty message if nothing comes back. Returning
         * false leaves the default handling to the SearchView.
         */
        @Override
        public boolean onQueryTextChange(String newText) {
            if (newText.length() >= 3 || newText.length() == 0) {
                loadEvents(newText);
            }
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // An empty submit shows a toast and returns false; a non-empty one loads events, drops
            // focus and returns true.
            if (query == null || query.equals("")) {
                AppUtils.showLongToast(activity.getResources().getString(R.string.please_enter_search_query), activity);
            } else {
                loadEvents(query);
                searchView.clearFocus();
                return true;
            }
            return false;
        }
    }

    /*
     * This listener is used to manage the focus of the SearchView.
     */
    private class SearchFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // While the search field has focus, the header turns gray and the search button shows;
            // losing focus reverses both.
            if (hasFocus) {
                headerLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray));
                searchButton.setVisibility(View.VISIBLE);
            } else {
                headerLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.welderex_red));
                searchButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared by the back key and the back button. It sends the reply-mode values read in onCreate
     * back to CreatorActivity, which REORDER_TO_FRONT brings forward, and then finishes this
     * activity.
     */
    final void returnToCreator() {
        Intent intent = new Intent(activity, CreatorActivity.class);
        intent.putExtra("IS_REPLYMODE", replyMode);
        intent.putExtra("CHANNELS", channels);
        intent.putExtra("parentId", parentId);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each loadEvents response clears templatesChanged, so coming back to this screen reloads
        // only after the flag has been set again.
        if (Application.templatesChanged) {
            loadEvents(null);
        }
    }

    /**
     * Clears the search field's focus and hides the soft keyboard using that field's window token;
     * onCreate calls it before the lists are set up.
     */
    public void hideKeyboard() {
        searchField.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
    }
}
