package com.welderex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welderex.api.EventApi;
import com.welderex.custom.TimerFragment;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.LoadingDialog;
import com.live.hootout.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lets user select a template.
 */
public class TemplateSelectorFragment extends TimerFragment {

    private static final String TAG = TemplateSelectorFragment.class.getName();

    private static final String PARAM_IS_FOR_TEXT_TO_CONTENT = "PARAM_IS_FOR_TEXT_TO_CONTENT";
    private static final String SHARED_PREFS_NAME = "SHARED_PREFS_TEMPLATE_SELECTOR_FRAGMENT_DTO_LIST";
    private static final String SHARED_PREF_LIST_KEY = "TEMPLATE_SELECTOR_FRAGMENT_DTO_LIST";

    static final String PARAM_TEXT_TO_CONTENT_TYPE_LIST = "PARAM_TEXT_TO_CONTENT_TYPE_LIST";

    private TextView backButton, headerText, noDataText;
    private TemplateAdapter templateAdapter;
    private RecyclerView.LayoutManager templateLayoutManager;
    private List<EventsDataDTO> templateList;// Master list for filtering tags
    private RecyclerView.LayoutManager textTypeLayoutManager;
    private ContentTypeAdapter textTypeAdapter;
    private LoadingDialog progressDialog;
    private RelativeLayout postButton;
    private LinearLayout topBar;
    private RecyclerView textTypeRecyclerView, templateRecyclerView;
    private EventApi fetchCallback;

    private TemplateSelectorFragment.InteractionListener listener;

    // For use when getting context/activity reference in onAttach
    private Context context;
    private FragmentActivity activity;
    private boolean fromCreatorActivity = false;
    private boolean isForTextToContent = false;

    // Content types used to filter the templates
    private List<String> contentTypeList = null;

    // Factory method to accept argument which tells us if passing context is for TextToContent
    public static TemplateSelectorFragment newInstance(boolean isForTextToContent,
                                                       List<String> contentTypeList) {
        // The content types travel as a JSON string in the arguments. A null list is written as
        // JSON null and is read back as null in onCreateView.
        TemplateSelectorFragment templateSelectorFragment = new TemplateSelectorFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_IS_FOR_TEXT_TO_CONTENT, isForTextToContent);

        Gson gson = new Gson();
        String contentTypeListString = gson.toJson(contentTypeList);
        args.putString(PARAM_TEXT_TO_CONTENT_TYPE_LIST, contentTypeListString);

        templateSelectorFragment.setArguments(args);
        return templateSelectorFragment;
    }
    /**
     * With an empty bundle, onCreateView reads isForTextToContent as false and the content type
     * list as null, so no type tabs are set up.
     */
    public static TemplateSelectorFragment newEmptyInstance() {
        TemplateSelectorFragment templateSelectorFragment = new TemplateSelectorFragment();
        Bundle args = new Bundle();
        templateSelectorFragment.setArguments(args);
        return templateSelectorFragment;
    }

    /**
     * Returns a new list and never null. It is empty when there are no templates, when the filter
     * text is empty, or when nothing matches. Commas in the tags become spaces and matching is a
     * case-insensitive substring test, so tags "funny,cats" match the filter "Cats" and also
     * "cat".
     */
    private List<EventsDataDTO> filterByTags(List<EventsDataDTO> allTemplates, String filterText) {
        List<EventsDataDTO> filteredByFilterText = new ArrayList<>();

        // Make sure templates are not null and contain items
        if (allTemplates != null && !allTemplates.isEmpty()) {
            // Make sure filter text is not empty
            if (!TextUtils.isEmpty(filterText)) {
                // Loop through to try and filter
                for (EventsDataDTO eventDataDto : allTemplates) {
                    String eventTags = eventDataDto.getEventTags();
                    eventTags = eventTags.replace(",", " ");

                    if (eventTags.toLowerCase().contains(filterText.toLowerCase()) ||
                            eventTags.equalsIgnoreCase(filterText)) {
                        filteredByFilterText.add(eventDataDto);
                    }
                }
            }
        }

        return filteredByFilterText;
    }

    // Convenience method to put templates in shared pref
    private void saveTemplatesToPrefs(List<EventsDataDTO> templateList) {
        // Overwrites any earlier list under the same key. commit() writes synchronously on the
        // calling thread. This needs the context set in onAttach.
        Gson gson = new Gson();
        // Convert to json with list
        String eventsDataList = gson.toJson(templateList);
        // Save to prefs
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SHARED_PREF_LIST_KEY, eventsDataList);
        editor.commit();
    }

    // Convenience method to get templates from shared pref
    private List<EventsDataDTO> loadSavedTemplates() {
        // Returns null when nothing, or an empty string, was saved. Callers then skip the cached
        // display and wait for the API.
        List<EventsDataDTO> eventsDtoList = null;

        // Load from share preferences
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        String eventsDtoListString = preferences.getString(SHARED_PREF_LIST_KEY, null);

        // Don't try to load anything if nothing was saved
        if (!TextUtils.isEmpty(eventsDtoListString)) {
            Gson gson = new Gson();
            // The type to extract
            Type listType = new TypeToken<List<EventsDataDTO>>() {}.getType();
            // Convert to list
            eventsDtoList = gson.fromJson(eventsDtoListString, listType);
        }

        return eventsDtoList;
    }
    /**
     * A null message keeps the current text and an empty one clears it. The view's visibility
     * follows the flag either way.
     */
    private void setNoDataMessage(boolean bool, String textMessage) {
        if (noDataText != null) {
            if (textMessage != null) {
                noDataText.setText(textMessage);
            }
            noDataText.setVisibility(bool ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * The casts rely on the layout: topBar and postButton sit in a RelativeLayout and the template
     * list in a LinearLayout. Any other parent type throws ClassCastException. Margins are only
     * added when the stored inset is positive.
     */
    private void applyMargins() {
        WelderexHelper.setupSystemBars(activity);

        // When viewing view inside another activity, add margins near edges of screen
        if (AppUtils.topInset > 0 && topBar != null) {
            // Get layout parameters
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)topBar.getLayoutParams();
            // Apply margin
            params.setMargins(0, AppUtils.topInset, 0+0, 0+0);
            // Apply changes
            topBar.setLayoutParams(params);
        }
        // Do the same with the navbar we must apply margin here
        if (AppUtils.bottomInset > 0) {
            if (templateRecyclerView != null) {
                // Get layout parameters
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) templateRecyclerView.getLayoutParams();
                // Apply margin
                params.setMargins(0 + 0, 0, 0 + 0, 0 + AppUtils.bottomInset);
                // Apply changes
                templateRecyclerView.setLayoutParams(params);
            }

            if (postButton != null) {
                // Get layout params
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) postButton.getLayoutParams();
                // Apply margin
                params.setMargins(0 + 0, 0, 0 + 0, 0 + AppUtils.bottomInset);
                // Apply changes
                postButton.setLayoutParams(params);
            }
        }
    }
    /**
     * The dialog is created once and reused by later calls. The user cannot dismiss it, so only
     * the API callbacks close it.
     */
    private void setupProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(context);
        }
        // Show and hide appropriately
        progressDialog.setCancelable(false);
        progressDialog.setMessage(
                getResources().getString(R.string.getting_template_data));
    }
    /**
     * Shows the cached list first, if there is one, then always asks the API. The API result
     * replaces both the displayed list and the cache. This relies on templateRecyclerView,
     * progressDialog and, for text-to-content, textTypeAdapter already being set.
     */
    private void loadTemplates() {
        // Create the API callback once
        if (fetchCallback == null) {
            // Built once, so repeated calls reuse the same callback instance.
            fetchCallback = new EventApi(TAG) {
                @Override
                protected void showLoading() {
                    setNoDataMessage(false, "");
                    templateRecyclerView.setVisibility(View.VISIBLE);
                    progressDialog.show();
                }
                @Override
                protected void hideLoading() {
                }
                @Override
                public void onDataLoaded(Object o) {
                    progressDialog.dismiss();
                    if (!isAdded()) return;
                    EventsDTO eventsDTO = (EventsDTO) o;
                    // A null or empty response leaves the saved cache untouched, so the previous
                    // list is still shown on the next load.
                    if (eventsDTO == null || eventsDTO.getEventsList().size() <= 0) {
                        templateRecyclerView.setVisibility(View.GONE);
                        setNoDataMessage(true,
                                getResources().getString(R.string.no_template_data_found));
                    } else {
                        // Apply to shared prefs
                        saveTemplatesToPrefs(eventsDTO.getEventsList());

                        if (templateAdapter == null) {
                            templateAdapter = new TemplateAdapter();
                        }
                        templateList = eventsDTO.getEventsList();
                        List<EventsDataDTO> filteredList = new ArrayList<>();
                        // Without an active filter the list stays empty and the fallback below
                        // shows everything.
                        if (hasActiveContentFilter()) {
                            // Filter the added content by the selected filter
                            filteredList = filterByTags(templateList,
                                    textTypeAdapter.getSelectedType());
                        }

                        // An empty filter result falls back to the full list, so a type with no
                        // matching tags shows all templates here.
                        templateAdapter.setItems(filteredList.isEmpty() ? templateList : filteredList);
                        templateAdapter.notifyDataSetChanged();
                    }
                }
                @Override
                public void onError() {
                    // Hides the list even when templates from the cache were already displayed.
                    templateRecyclerView.setVisibility(View.GONE);
                    progressDialog.dismiss();
                    if (!isAdded()) return;
                    setNoDataMessage(true,
                            getResources().getString(R.string.failed_to_retreive_template_data));
                }
            };
        }

        // Attempt to load saved templates
        List<EventsDataDTO> savedList = loadSavedTemplates();
        if (savedList != null) {
            if (templateAdapter == null) {
                templateAdapter = new TemplateAdapter();
            }
            templateList = savedList;
            List<EventsDataDTO> filteredList = new ArrayList<>();
            if (hasActiveContentFilter()) {
                // Filter the added content by the selected filter
                filteredList = filterByTags(templateList, textTypeAdapter.getSelectedType());
            }
            // Set template data into adapter to load and populate list
            templateAdapter.setItems(filteredList.isEmpty() ? templateList : filteredList);
            templateAdapter.notifyDataSetChanged();
        }
        // Load latest from the api to make sure data is current
        fetchCallback.getEventDataByKey("#Url");
    }
    /**
     * Also guards getSelectedType(), which would throw on an empty type list.
     */
    private boolean hasActiveContentFilter() {
        if (!isForTextToContent || contentTypeList == null || contentTypeList.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
    private void submitSelection() {
        // 0 means the list is empty or the selected item's id is 0. getSelectedDto() is only
        // reached for a non-empty list.
        long eventDataId = templateAdapter.getSelectedEventDataId();
        if (eventDataId != 0) {
            if (isForTextToContent) {
                listener.onTemplateSelectedWithText(
                        eventDataId, templateAdapter.getSelectedDto(),
                        hasActiveContentFilter() ? textTypeAdapter.getSelectedType() : "");
            } else {
                listener.onTemplateSelected(
                        eventDataId, templateAdapter.getSelectedDto());
            }
        } else {
            AppUtils.showMessage(getResources().getString(R.string.failed_to_retreive_template_data),
                    context);
        }
    }
    private void showCancelDialog() {
        // Not cancelable, so the user must choose. Only Yes reaches the listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.do_you_want_to_cancel_operation));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancel();
            }
        });
        // Show dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    public void onCancelRequested() {
        showCancelDialog();
    }

    /**
     * If the host does not implement InteractionListener, the cast failure is only logged and
     * listener stays null. fromCreatorActivity is set here because onCreateView reads it to decide
     * on margins, and onAttach runs first.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Get the interaction listener
        try {
            listener = (TemplateSelectorFragment.InteractionListener) context;
        } catch (ClassCastException error) {
            error.printStackTrace();
            AppLog.debugWithThrowable("CLASS_CAST_ERROR", "ClassCastException", error);
            AppLog.verbose("CLASS_CAST_ERROR", context.getPackageName() + " should " +
                    "implement TemplateSelectorFragment.InteractionListener");
        }

        // Set the activity reference
        if (getActivity() != null) {
            activity = getActivity();
        }

        // Devise if in creator activity or not, for applying margins
        fromCreatorActivity = (context instanceof CreatorActivity);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:
                // In text-to-content mode Back submits directly, without the cancel confirmation.
                if (isForTextToContent) {
                    listener.onSubmit();
                } else {
                    showCancelDialog();
                }
                break;
            case R.id.btn_post:
                submitSelection();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_template_selector, container, false);

        // See if using this fragment from the context of TextToContent
        if (getArguments() != null) {
            // Missing keys default to false and null, and Gson turns a null string into a null
            // list.
            isForTextToContent = getArguments().getBoolean(PARAM_IS_FOR_TEXT_TO_CONTENT, false);

            // If we are for showing text content, pull and show filtered content via tabs
            String contentTypeListString = getArguments().getString(
                    PARAM_TEXT_TO_CONTENT_TYPE_LIST, null);

            Gson gson = new Gson();
            Type stringListType = new com.fasterxml.jackson.core.type.TypeReference<List<String>>() {}.getType();
            contentTypeList = gson.fromJson(contentTypeListString, stringListType);

            if (isForTextToContent) {
                // Get a reference to the text to content list header
                textTypeRecyclerView = view.findViewById(R.id.text_to_content_type_recycler_view);
                // Instantiate layout manager to control how items are laid out
                textTypeLayoutManager = new LinearLayoutManager(context,
                        LinearLayoutManager.HORIZONTAL, false);
                // An empty list keeps the tab count at zero, and hasActiveContentFilter then
                // reports no filter.
                if (contentTypeList == null) {
                    contentTypeList = new ArrayList<>();
                }
                // Instantiate the adapter and pass in our data via constructor
                textTypeAdapter = new ContentTypeAdapter(context, contentTypeList);
                // Wire up the recycler view with the adapter andmlayout manager
                textTypeRecyclerView.setLayoutManager(textTypeLayoutManager);
                // Set adapter
                textTypeRecyclerView.setAdapter(textTypeAdapter);
                // Make it show up, since we hide by default
                textTypeRecyclerView.setVisibility(View.VISIBLE);
            }
        } else {
            // Hide the recycler view!
            textTypeRecyclerView.setVisibility(View.GONE);
        }

        // Get references to UI elements
        backButton = view.findViewById(R.id.btn_back);
        headerText = view.findViewById(R.id.text_header);
        noDataText = view.findViewById(R.id.text_no_data_message);
        postButton = view.findViewById(R.id.btn_post);
        topBar = view.findViewById(R.id.top_bar);

        // Handle List...
        templateRecyclerView = view.findViewById(R.id.template_recycler_view);
        // Instantiate layout manager to control how items are laid out
        templateLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,
                false);
        // Instantiate the adapter and pass in our data via constructor
        templateAdapter = new TemplateAdapter();
        // Wire up the recycler view with the adapter andmlayout manager
        templateRecyclerView.setLayoutManager(templateLayoutManager);
        // Set adapter
        templateRecyclerView.setAdapter(templateAdapter);

        // Set up the progress dialog
        setupProgressDialog();

        // Wire up views to listeners
        backButton.setOnClickListener(this);
        postButton.setOnClickListener(this);

        headerText.setText(R.string.select_a_template);

        // Must run after the list, its adapter and the progress dialog exist, because the cached
        // data and the API callbacks use them. A fresh TemplateAdapter is created above on every
        // view creation, so the null checks in loadTemplates keep this one.
        loadTemplates();

        // Handle margins for viewing inside another activity
        if (fromCreatorActivity) {
            // System bar insets become margins only inside CreatorActivity.
            applyMargins();
        }

        return view;
    }

    /**
     * Simple class to handle each item in the tag list from API
     */
    private class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {

        /**
         * 0 preselects the first item. It is reset to 0 whenever the items are replaced.
         */
        private int selectedIndex = 0;
        private List<EventsDataDTO> items;
        private final com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder controllerBuilder = com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder();
        private final int highlightColors[] =
                new int[]{R.color.welderex_red, R.color.american_purple,
                        R.color.yellow};
        /**
         * Starts at -1 so the first bind uses index 0: binds go red, purple, yellow, then red
         * again. The color steps per bind, not per position, so any rebind (including a selection
         * click) can change an item's placeholder color.
         */
        private int colorIndex = -1;

        // We wont have any items upon instantiation. We will pull data and set items later on
        public TemplateAdapter() {
            if (items == null) {
                this.items = new ArrayList<>();
            }
        }

        @Override
        public void onBindViewHolder(TemplateViewHolder viewHolder, int position) {
            // Captured at bind time and reused by the click listener below.
            final int adapterPosition = viewHolder.getAdapterPosition();
            // Unpack all the data that we need in a given position
            final EventsDataDTO templateDto = items.get(adapterPosition);
            viewHolder.nameText.setText(templateDto.getEventTags());
            String description = templateDto.getEventDesc();
            viewHolder.descriptionText.setText(TextUtils.isEmpty(description) ? "" : description);
            // Populate the image
            String imageUrl = templateDto.getPath();

            // Cycle through the placeholder colors
            colorIndex++;
            if (colorIndex < 0 || colorIndex > 2) {
                colorIndex = 0;
            }
            Drawable placeholder = getResources()
                    .getDrawable(highlightColors[colorIndex],
                            null);
            // Apply the same scaleType to be shown later
            viewHolder.thumbnail.getHierarchy().setActualImageScaleType(
                    com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_INSIDE);
            // Explicit placeholder in hierarchy
            viewHolder.thumbnail.getHierarchy().setPlaceholderImage(placeholder);

            // Create image request
            com.facebook.imagepipeline.request.ImageRequest imageRequest = com.facebook.imagepipeline.request.ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                    .setLowestPermittedRequestLevel(com.facebook.imagepipeline.request.ImageRequest.RequestLevel.FULL_FETCH)
                    .build();
            controllerBuilder
                    .setImageRequest(imageRequest)
                    .setOldController(viewHolder.thumbnail.getController())
                    .setAutoPlayAnimations(false);
            com.facebook.drawee.controller.AbstractDraweeController controller = controllerBuilder.build();
            viewHolder.thumbnail.setController(controller);

            // Highlight the selected item and animate its image
            if (adapterPosition == selectedIndex) {
                viewHolder.itemView.setBackground(
                        ContextCompat.getDrawable(context,
                                R.color.medium_gray_2_50percent_transparent));
                Animatable anim = viewHolder.thumbnail.getController().getAnimatable();
                if (anim != null) {
                    anim.start();
                }
            } else {
                viewHolder.itemView.setBackground(
                        ContextCompat.getDrawable(context,
                                R.color.white));
                Animatable anim = viewHolder.thumbnail.getController().getAnimatable();
                if (anim != null) {
                    anim.stop();
                }
            }
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A full refresh rebinds both the old and the new selection.
                    selectedIndex = adapterPosition;

                    // Notify change to newly selected and previously selected items
                    notifyDataSetChanged();
                }
            });
        }
        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sub_template_list_item, parent, false);

            return new TemplateAdapter.TemplateViewHolder(view);
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
        /**
         * A null list is ignored.
         */
        public void setItems(List<EventsDataDTO> items) {
            replaceItems(items);
        }
        /**
         * Throws on an empty list, so check getSelectedEventDataId() first.
         */
        public EventsDataDTO getSelectedDto() {
            return  items.get(selectedIndex);
        }
        public long getSelectedEventDataId() {
            long eventDataId = 0;

            if (items != null && !items.isEmpty()) {
                eventDataId = items.get(selectedIndex).getEventDataId();
            }

            return eventDataId;
        }
        /**
         * Copies into the adapter's own list, so later changes to the caller's list don't show
         * here. Also resets the selection to the first item.
         */
        private void replaceItems(List<EventsDataDTO> items) {
            if (items != null) {
                this.items.clear();
                this.items.addAll(items);
                selectedIndex = 0;
            }
        }
        // ViewHolder for the inner class, holds references to the UI elements
        public class TemplateViewHolder extends RecyclerView.ViewHolder {

            SimpleDraweeView thumbnail;
            TextView nameText, descriptionText;

            public TemplateViewHolder(View view) {
                super(view); // RecyclerView.ViewHolder implementation
                thumbnail = view.findViewById(R.id.iv_sub_template_pic);
                nameText = view.findViewById(R.id.text_sub_template_name);
                descriptionText = view.findViewById(R.id.text_sub_template_description);
            }
        }
    }
    /**
     * Horizontal tabs of content types. Selecting one refilters the templates by tag.
     */
    private class ContentTypeAdapter extends RecyclerView.Adapter<ContentTypeAdapter.TypeViewHolder> {

        private Context context;
        private List<String> contentTypes;
        /**
         * The first tab starts highlighted.
         */
        private int selectedPosition = 0;
        /**
         * Stays true until the first click, so a first tap on the already highlighted tab still
         * applies its filter.
         */
        private boolean initialSelection = true;

        /**
         * Keeps the caller's list itself rather than a copy.
         */
        public ContentTypeAdapter(Context context, List<String> contentTypes) {
            // Save the context
            this.context = context;
            // Create empty array
            this.contentTypes = new ArrayList<>();
            // Populate memebr variable for binding in onBindViewHolder
            this.contentTypes = contentTypes;
        }

        @Override
        public void onBindViewHolder(ContentTypeAdapter.TypeViewHolder viewHolder, int position) {
            // Set text
            final int tabPosition = viewHolder.getAdapterPosition();
            final String contentType = contentTypes.get(tabPosition);
            viewHolder.textView.setText(contentType);

            if (selectedPosition == tabPosition) {
                viewHolder.textView.setTextColor(
                        ContextCompat.getColor(this.context, R.color.welderex_red));
                viewHolder.textView.setTypeface(viewHolder.textView.getTypeface(), Typeface.BOLD);
                viewHolder.textView.setBackground(
                        getResources().getDrawable(R.drawable.bottom_border_welderex_red));
            } else {
                viewHolder.textView.setTextColor(
                        ContextCompat.getColor(this.context, R.color.gray_dk));
                viewHolder.textView.setTypeface(viewHolder.textView.getTypeface(), Typeface.NORMAL);
                viewHolder.textView.setBackgroundColor(
                        ContextCompat.getColor(this.context, R.color.transparent));
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores repeat taps on the selected tab once a filter has been applied.
                    if (selectedPosition != tabPosition || initialSelection) {
                        // Update UI
                        notifyItemChanged(selectedPosition);
                        selectedPosition = tabPosition;
                        notifyItemChanged(selectedPosition);

                        // Update master filter
                        templateAdapter.setItems(filterByTags(templateList, contentType));
                        templateAdapter.notifyDataSetChanged();

                        // Disable any callback from initial set-up
                        initialSelection = false;
                    }
                }
            });
        }
        /**
         * Throws when the list is empty.
         */
        public String getSelectedType() {
            return contentTypes.get(selectedPosition);
        }
        @Override
        public ContentTypeAdapter.TypeViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflate the custom layout
            View tabView = inflater.inflate(
                    R.layout.text_to_content_type_list_item, parent, false);

            // Return a new holder instance
            ContentTypeAdapter.TypeViewHolder viewHolder =
                    new ContentTypeAdapter.TypeViewHolder(tabView);
            return viewHolder;
        }
        @Override
        public int getItemCount() {
            // Shows zero tabs when no list was given.
            return contentTypes != null ? contentTypes.size() : 0;
        }
        // ViewHolder for the inner class, holds references to the UI elements
        public class TypeViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;
            public TypeViewHolder(View itemView) {
                super(itemView); // RecyclerView.ViewHolder implementation
                this.textView = itemView.findViewById(R.id.type_text);
            }
        }
    }

    // Implemented by the hosting activity
    public interface InteractionListener {
        /**
         * onTemplateSelectedWithText is used in text-to-content mode and onTemplateSelected
         * otherwise. onSubmit comes from Back in text-to-content mode, and onCancel from a
         * confirmed cancel.
         */
        void onTemplateSelected(long templateId, EventsDataDTO eventsDataDTO);
        void onTemplateSelectedWithText(
                long templateId, EventsDataDTO eventsDataDTO, String textType);
        void onSubmit();
        void onCancel();
    }
}
