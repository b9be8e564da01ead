/*
 * Lets the user choose a default template from a spinner filled with event data fetched through
 * EventApi, and stores the chosen id and name in SharedPreferences. onCreateDialog looks up the
 * views, starts loadEvents and wires the buttons. When data arrives, populateSpinner builds an
 * adapter from the events list, and its listener copies the chosen entry's id and name into
 * selectedTemplateId and selectedTemplateName. Save writes those two values when both are set and
 * then notifies the listener that onAttach takes from a parent ProfileSettingsFragment. The events
 * list is shared by the fetch callbacks and the spinner listener, whose positions index into it.
 */
package com.welderex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welderex.api.EventApi;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.ui.ProfileSettingsFragment;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultTemplateSelectDialogFragment extends DialogFragment {
    private TextView closeButton;
    private Spinner subeventsSpinner;
    private Button saveButton;
    private Button cancelButton;
    private ProgressBar progressBar;

    /**
     * Source list for the spinner; the label at spinner position i belongs to events.get(i).
     */
    private List<EventsDataDTO> events = null;
    /**
     * 0 means no template chosen; saveDefaultTemplate writes nothing while it stays 0.
     */
    private long selectedTemplateId = 0L;
    private String selectedTemplateName = null;
    private static final String TAG = DefaultTemplateSelectDialogFragment.class
            .getName();

    /**
     * Set only in onAttach, and only when the parent fragment is a ProfileSettingsFragment.
     */
    DefaultTemplateUpdatedListener listener;

    /**
     * Starts the fetch; the callbacks update the shared events list and progressBar, so the views
     * must already be looked up when this is called.
     */
    private void loadEvents(
            final Spinner templatesSpinner
    ) {
        EventApi eventApi = new EventApi(TAG) {

            @Override
            protected void showLoading() {
                // Ensures events is never null before a reply arrives, then shows the progress
                // bar.
                if (events == null) {
                    events = new ArrayList<EventsDataDTO>();
                }
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void hideLoading() {
            }

            @Override
            public void onDataLoaded(Object data) {
                EventsDTO eventsDTO = (EventsDTO) data;
                // events is replaced only by a reply with at least one entry; otherwise the
                // current list and spinner stay as they are, and the progress bar is hidden in
                // both cases.
                if (eventsDTO != null && eventsDTO.getEventsList().size() > 0) {
                    events = eventsDTO.getEventsList();
                    populateSpinner(templatesSpinner);
                }
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                // On failure the spinner is still given an adapter, built from whatever events
                // holds, which may be empty.
                if (events == null) {
                    events = new ArrayList<EventsDataDTO>();
                }
                populateSpinner(templatesSpinner);
                progressBar.setVisibility(View.GONE);
            }

        };

        eventApi.getEventDataByKey("#Url");
    }

    private void populateSpinner(final Spinner templatesSpinner) {
        // A detached fragment has no activity to build the adapter with, so a late reply is
        // dropped here.
        if (getActivity() == null) {
            return;
        }
        List<String> templates = new ArrayList<String>();
        // Each entry's tags text becomes its label, keeping labels in the same order as events.
        for (EventsDataDTO ed : events) {
            templates.add(ed.getEventTags());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_item_black, templates);
        dataAdapter
                .setDropDownViewResource(R.layout.spinner_drop_down_item_black);

        templatesSpinner.setAdapter(dataAdapter);
        // The spinner starts on its first entry; the id and name fields are filled only once the
        // listener below is told of a selection.
        templatesSpinner.setSelection(0);
        templatesSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // The position indexes straight into events: choosing position 2 stores
                        // the id and tags of events.get(2).
                        selectedTemplateId = events.get(position).getEventDataId();
                        selectedTemplateName = events.get(position).getEventTags();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

    }

    public static DefaultTemplateSelectDialogFragment newInstance() {
        DefaultTemplateSelectDialogFragment frag = new DefaultTemplateSelectDialogFragment();

        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Writes only when both an id and a name have been chosen. The id is stored as text, so 42L
     * becomes "42". commit writes synchronously before the listener is told the new name.
     */
    private void saveDefaultTemplate() {
        if (selectedTemplateId != 0L) {
            if (!TextUtils.isEmpty(selectedTemplateName)) {
                SharedPreferences sharedPreferences = AppUtils.getAppContext(
                        getContext()).getSharedPreferences(
                        "DEFAULT_TEMPLATE_SHARED_PREF",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("DEFAULT_TEMPLATE_ID",
                        Long.toString(selectedTemplateId));
                editor.putString("DEFAULT_TEMPLATE_NAME", selectedTemplateName);
                editor.commit();
                listener.onDefaultTemplateUpdated(selectedTemplateName);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(
                R.layout.default_template_select_dialog, null);

        builder.setView(rootView);
        final AlertDialog dialog = builder.create();

        closeButton = (TextView) rootView.findViewById(R.id.btn_close);
        subeventsSpinner = (Spinner) rootView
                .findViewById(R.id.spinner_subevents);
        saveButton = (Button) rootView.findViewById(R.id.btn_save);
        cancelButton = (Button) rootView.findViewById(R.id.btn_cancel);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_loading);

        // Starts from an empty list so the fetch callbacks and populateSpinner always have a list
        // to read.
        events = new ArrayList<EventsDataDTO>();
        Map<String, String> paramsap = new HashMap<String, String>();

        loadEvents(subeventsSpinner);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Save always dismisses the dialog, whether or not saveDefaultTemplate wrote anything.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDefaultTemplate();
                dialog.dismiss();
            }
        });

        return dialog;

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A parent of that type that does not implement the listener interface fails the cast,
        // which is rethrown with a message naming the required interface.
        if (getParentFragment() instanceof ProfileSettingsFragment) {
            try {
                listener = (DefaultTemplateUpdatedListener) getParentFragment();
            } catch (ClassCastException e) {
                throw new ClassCastException(getParentFragment().toString()
                        + " should implement DefaultTemplateUpdatedListener");
            }
        }
    }

    /**
     * Callback the host implements to learn the newly saved template name.
     */
    public interface DefaultTemplateUpdatedListener {
        void onDefaultTemplateUpdated(String templateName);
    }
}
