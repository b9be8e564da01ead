/*
 * Lets the user pick a template name from a spinner and then a sub-template from a list, and
 * reports the chosen one to the parent fragment. onCreateView builds both adapters and calls
 * loadTemplateNames, whose public-event names fill the list behind the spinner. Each spinner
 * selection passes the chosen name to loadSubTemplates, whose results are narrowed to templateType
 * 2 and shown in SubTemplateAdapter. Both EventApi callbacks are built on first use and reused for
 * every later request. The callbacks write into adapters made in onCreateView, so loads are only
 * started from there or later.
 */
package com.welderex.webviews;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welderex.api.EventApi;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddJobTemplateFragment extends Fragment {
    private static final String TAG = AddJobTemplateFragment.class.getName();

    /**
     * Implemented by the parent fragment: onSubTemplateSelected gets a tapped row's event tags and
     * event data id, and onBackClicked fires from the back button.
     */
    public interface TemplateSelectionListener {
        void onSubTemplateSelected(String jobTypes, long eventDataId);

        void onBackClicked();
    }

    private TextView backButton;
    private AppCompatSpinner templateSpinner;
    private RecyclerView subTemplateRecycler;
    private LinearLayoutManager layoutManager;
    private SubTemplateAdapter subTemplateAdapter;
    private ArrayAdapter<String> templateSpinnerAdapter;
    /**
     * This is the same list object the spinner adapter displays; it is refilled in place so
     * notifyDataSetChanged picks up the new names.
     */
    private List<String> templateNames;
    /**
     * Set in onAttach only when there is a parent fragment, and that parent must implement
     * TemplateSelectionListener or the cast throws ClassCastException.
     */
    private TemplateSelectionListener selectionListener;
    private Context context;
    private EventApi subTemplateCallback, templateNamesCallback;

    private void loadSubTemplates(String key) {
        if (subTemplateCallback == null) {
            subTemplateCallback = new EventApi(TAG) {
                @Override
                public void onDataLoaded(Object object) {
                    EventsDTO eventsDTO = (EventsDTO) object;
                    // A null or empty response leaves the adapter untouched, so the rows from the
                    // previously selected template stay on screen.
                    if (eventsDTO != null && eventsDTO.getEventsList() != null && eventsDTO.getEventsList().size() > 0) {
                        List<EventsDataDTO> eventsList = eventsDTO.getEventsList();

                        // Removing through the iterator filters the response list in place;
                        // removing through the list inside a for-each loop would throw
                        // ConcurrentModificationException. Example: templateTypes [2, 1, 2] keep
                        // the first and third entries.
                        Iterator<EventsDataDTO> eventItr = eventsList.iterator();

                        {
                            while (eventItr.hasNext()) {
                                if (eventItr.next().getTemplateType() != 2) {
                                    eventItr.remove();
                                }
                            }
                        }

                        // updateItems copies the filtered entries into the adapter's own list and
                        // redraws all rows.
                        subTemplateAdapter.updateItems(eventsList);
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
        }
        subTemplateCallback.getEventDataByKey(key);
    }

    /**
     * Each event in the response adds its event name as one spinner entry, in response order.
     */
    private void loadTemplateNames() {
        if (templateNamesCallback == null) {
            templateNamesCallback = new EventApi(TAG) {
                @Override
                public void onDataLoaded(Object object) {
                    EventsDTO eventsDTO = (EventsDTO) object;
                    if (eventsDTO != null && eventsDTO.getEventsList() != null && eventsDTO.getEventsList().size() > 0) {
                        List<EventsDataDTO> eventsList = eventsDTO.getEventsList();
                        // Clearing first keeps repeated loads from appending duplicate names.
                        templateNames.clear();
                        for (EventsDataDTO eventsData : eventsList) {
                            templateNames.add(eventsData.getEventName());
                        }
                        // Once entries exist, the spinner normally reports its first selection
                        // through onItemSelected, which starts the sub-template load for that
                        // name.
                        templateSpinnerAdapter.notifyDataSetChanged();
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
        }
        templateNamesCallback.getPublicEvents(null);
    }

    /**
     * The arguments bundle is empty and nothing reads it.
     */
    public static AddJobTemplateFragment newInstance() {
        AddJobTemplateFragment fragment = new AddJobTemplateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() != null) {
            selectionListener = (TemplateSelectionListener) getParentFragment();
        }
        // Kept for building the layout manager and the spinner adapter in onCreateView.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_job_template, container, false);
        LinearLayout focusRemover = v.findViewById(R.id.focus_remover);
        backButton = (TextView) v.findViewById(R.id.btn_back);
        templateSpinner = (AppCompatSpinner) v.findViewById(R.id.template_spinner);
        subTemplateRecycler = (RecyclerView) v.findViewById(R.id.sub_template_recyclerview);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        // The list has no rows until the first sub-template response arrives.
        subTemplateAdapter = new SubTemplateAdapter(new ArrayList<>());
        subTemplateRecycler.setLayoutManager(layoutManager);
        subTemplateRecycler.setAdapter(subTemplateAdapter);
        templateNames = new ArrayList<>();
        // The adapter shares the templateNames list, so later in-place edits show up without a new
        // adapter.
        templateSpinnerAdapter = new ArrayAdapter<String>(context, R.layout.simple_text_view, templateNames);
        templateSpinnerAdapter.setDropDownViewResource(R.layout.simple_text_view);
        templateSpinner.setAdapter(templateSpinnerAdapter);
        templateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The displayed template name string itself is the key sent to getEventDataByKey.
                String selectedTemplate = parent.getItemAtPosition(position).toString();
                loadSubTemplates(selectedTemplate);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Reloads for whatever the spinner still holds as selected; with no selection, no
                // request is made.
                Object selectedItem = parent.getSelectedItem();
                if (selectedItem != null) {
                    String selectedTemplate = selectedItem.toString();
                    loadSubTemplates(selectedTemplate);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionListener.onBackClicked();
            }
        });
        // Runs after the adapters exist, since its callback writes into templateNames and
        // templateSpinnerAdapter.
        loadTemplateNames();
        return v;
    }


    /**
     * Keeps its own copy of the rows; each row shows the entry's event tags, and a tap hands the
     * tags and event data id to selectionListener.
     */
    private class SubTemplateAdapter extends RecyclerView.Adapter<SubTemplateAdapter.TemplateViewHolder> {
        private List<EventsDataDTO> items;

        public SubTemplateAdapter(List<EventsDataDTO> items) {
            setItems(items);
        }

        /**
         * Copies the given entries instead of keeping the caller's list, so later changes to that
         * list do not alter the rows; the backing list is created on the first call, from the
         * constructor.
         */
        private void setItems(List<EventsDataDTO> items) {
            if (this.items == null) {
                this.items = new ArrayList<EventsDataDTO>();
            }
            this.items.clear();
            this.items.addAll(items);
        }

        @Override
        public void onBindViewHolder(TemplateViewHolder holder, int position) {
            final int pos = holder.getAdapterPosition();
            final EventsDataDTO eventData = items.get(pos);

            // Empty or null tags are shown as an empty string, so a recycled row does not keep the
            // previous row's text.
            if (!TextUtils.isEmpty(eventData.getEventTags()))
                holder.templateName.setText(eventData.getEventTags());
            else
                holder.templateName.setText("");
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the raw tags, which may be null or empty even when the row shows
                    // blank text.
                    selectionListener.onSubTemplateSelected(eventData.getEventTags(), eventData.getEventDataId());
                }
            });
        }

        public void updateItems(List<EventsDataDTO> items) {
            setItems(items);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.job_template_list_item, parent, false);
            return new TemplateViewHolder(v);
        }

        public class TemplateViewHolder extends RecyclerView.ViewHolder {
            public TextView templateName;

            public TemplateViewHolder(View v) {
                super(v);
                templateName = (TextView) v.findViewById(R.id.text_template_name);
            }
        }
    }
}
