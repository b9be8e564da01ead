/*
 * Shows a list of event names in a RecyclerView and lets the user open, search or long-press to
 * delete them. Loading happens in two steps: the JSON cached in SharedPreferences is shown first,
 * then a request for nearby events runs, or a name search runs instead. Both server responses go
 * through populateEvents, which rebuilds the shared eventNames list and the eventRows map by name.
 * The adapter reads eventNames directly, so a change shows once notifyDataSetChanged runs.
 * hostActivity must be set in onCreate before any loading, because the network checks, toasts and
 * cache access all use it.
 */
package com.welderex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.welderex.CreatorActivity;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.TimerFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.GsonRequest;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import app.api.response.ApiResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists nearby events and lets the user search them by name.
 */
public class EventListFragment2 extends TimerFragment {

    /**
     * Created lazily by populateEvents and bound to the eventNames list itself, not a copy, so
     * clearing and refilling that list changes what the adapter shows.
     */
    EventAdapter adapter;
    RecyclerView eventRecycler;
    ProgressBar progressBar;
    RelativeLayout eventListContainer;


    MyFeedsReplyActivity hostActivity;
    /**
     * Built when the field is initialised, so it keeps whatever AppUtils.userPrefix held when the
     * fragment was constructed; later changes to that prefix are not reflected.
     */
    String nearMeUrl = "https://api.example/api/eventApi/EventsNearMe?client=android&uId=" + AppUtils.userPrefix;
    String detailUrl = "https://api.example/api/eventApi/getDetailedEventWithName?client=android&uId=" + AppUtils.userPrefix;
    String tag = EventListFragment2.class.getSimpleName();
    /**
     * Display order of names: rows with a non-null "loc" go to the front, and every other row
     * keeps server order behind them.
     */
    ArrayList<String> eventNames = new ArrayList<>();
    /**
     * Full server JSON object for each name, used by the long-press delete to find the "id".
     * populateEvents adds to it without clearing it, so rows from earlier responses stay, and a
     * later row with the same name replaces the earlier one.
     */
    HashMap<String, JsonObject> eventRows = new HashMap<>();
    SwipeRefreshLayout swipeRefresh;
    View rootView = null;
    TextView searchField;

    /**
     * These three statics are shared by every instance and are set only through the static
     * setters; fetchNearbyEvents reads them to choose its query coordinates.
     */
    private static boolean locationEnabled;
    /**
     * Last non-empty, non-HTML text handed to populateEvents, including cached text. It is stored
     * before parsing, so even text that fails to parse is remembered. Both request callbacks skip
     * a response equal to it, ignoring case.
     */
    private String lastResponse;
    private static double longitude;
    private static double latitude;

    public EventListFragment2() {
        new Message();
    }

    /**
     * Mark location enabled or disabled..
     * @param locationEnabled
     */
    public static void setLocationEnabled(boolean locationEnabled) {
        EventListFragment2.locationEnabled = locationEnabled;

    }

    /**
     * current longitude
     * @param longitude
     */
    public static void setLongitude(double longitude) {
        EventListFragment2.longitude = longitude;
    }

    /**
     * current latitude
     * @param latitude
     */
    public static void setLatitude(double latitude) {
        EventListFragment2.latitude = latitude;
    }

    /**
     * Setup search views
     * @param parentView
     */
    private void setupSearch(View parentView) {
        // Search runs from the button or from the keyboard's search action, and emptying the field
        // reloads the default list through afterTextChanged.
        searchField = (EditText) parentView
                .findViewById(R.id.text_post_event_search);
        Button searchButton = (Button) parentView
                .findViewById(R.id.btn_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override /** {@inheritDoc} */
            public void onClick(View v) {
                performSearch();
            }
        });
        searchField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Returning true consumes only the search action; any other action returns
                        // false so the default editor handling still runs.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            performSearch();
                            return true;
                        }
                        return false;
                    }
                });
        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                AppLog.verbose("after", s + " start : " + start
                        + " count : " + count + " before : " + before);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                AppLog.verbose("before", s + " start : " + start
                        + " count : " + count + " after : " + after);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged also fires on programmatic setText, so clearing the field in
                // code reloads the list as well.
                if (TextUtils.isEmpty(searchField.getText().toString())) {
                    loadEvents();
                }

            }
        });
    }

    /**
     * On update no feed view
     * @param parentView
     */
    private void updateEmptyState(ViewGroup parentView) {
        // Removes the no-feed view when at least one name is listed, otherwise shows it with the
        // helper's message and a retry listener.
        if (eventNames != null && eventNames.size() > 0)
            WelderexHelper.removeNoFeedView(parentView);
        else {
            WelderexHelper.showNoFeedView(parentView, WelderexHelper.getEventErrorMessage(7), retryListener, hostActivity);
        }
    }

    /**
     * Attached to the retry button of the no-feed view; it empties the search box and reloads the
     * nearby list.
     */
    View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchField.setText("");
            loadEvents();
        }
    };

    /**
     * Bind views
     * @param parentView
     */
    private void bindViews(View parentView) {
        eventListContainer = parentView.findViewById(R.id.rlEventList);
        eventRecycler = parentView.findViewById(R.id.lv_eventList);
        ViewGroup.LayoutParams paramLayout = eventListContainer.getLayoutParams();
        // Bottom margin in pixels: 300 in portrait and 200 otherwise, applied to whichever layout
        // params type the container has, then set again so the change takes effect.
        int bottomMargin = 300;
        if (!CreatorActivity.StringCallback.getState().isPortrait()) {
            bottomMargin = 200;
        }
        if (paramLayout instanceof RelativeLayout.LayoutParams) {
            ((RelativeLayout.LayoutParams) paramLayout).setMargins(0, 0, 0, bottomMargin);
        }
        if (paramLayout instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) paramLayout).setMargins(0, 0, 0, bottomMargin);
        }
        eventListContainer.setLayoutParams(paramLayout);
        swipeRefresh = parentView.findViewById(R.id.swipeRefreshEventList);
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is turned off later by the fetch callbacks or by the
                        // no-network branch.
                        if (swipeRefresh.isRefreshing()) {
                            loadEvents();
                        }
                    }
                }
        );
        progressBar = (ProgressBar) parentView.findViewById(R.id.progressBarEvent);
    }


    /**
     * The class is static and holds a weak reference, so a pending task does not keep the fragment
     * alive. If the fragment is gone, nothing is written. The task stores the response it was
     * given.
     */
    private static class CacheEventsTask extends
            AsyncTask<String, String, String> {
        private WeakReference<EventListFragment2> fragmentRef;
        CacheEventsTask(EventListFragment2 fragment){
            this.fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        protected String doInBackground(String... params) {
            // If the fragment has been collected, nothing is written.
            EventListFragment2 fragment = fragmentRef.get();
            if (fragment == null) return null;

            // Same preference file and key that readCachedEvents reads, so the next loadEvents can
            // show this text before the network answers.
            WelderexHelper.putStringSafely(
                    AppUtils.getAppContext(fragment.hostActivity).getSharedPreferences("EventList", Context.MODE_PRIVATE),
                    "eventListData",
                    params[0]);
            return null;
        }
    }

    /**
     * Populate the event list from a JSON response
     * @param response
     */
    private void populateEvents(String response) {
        // Names are first gathered in a local list and only copied into eventNames once the loop
        // finishes without an exception.
        ArrayList<String> events = new ArrayList<>();
        eventNames.clear();
        // Null, empty or HTML input skips parsing, leaving eventNames empty, so updateEmptyState
        // below shows the no-feed view.
        if (!TextUtils.isEmpty(response) && !response.contains("!DOCTYPE html")) {
            lastResponse = response;
            JsonArray jsonResponse;
            try {
                jsonResponse = WelderexHelper.parseJsonArray(response);
                if (jsonResponse != null && jsonResponse.size() > 0) {
                    JsonObject eventObj;
                    for (int i = 0; i < jsonResponse.size(); i++) {
                        // Each element must be a JSON object; anything else throws and goes to the
                        // catch block.
                        eventObj = jsonResponse.get(i).getAsJsonObject();
                        String eventName = WelderexHelper
                                .jsonElementToString(eventObj.get("eventName"));
                        eventRows.put(eventName, eventObj);
                        // Rows with a non-null "loc" are inserted at index 0 and also set the
                        // event title. For [A no loc, B loc, C loc] the list becomes [C, B, A],
                        // and the title ends as C because C is processed last.
                        if (eventObj.has("loc")) {
                            if (!eventObj.get("loc").isJsonNull()) {
                                if (eventObj.get("loc") != null) {
                                    events.add(0, eventName);
                                } else {
                                    events.add(eventName);

                                }
                                CreatorActivity.StringCallback
                                        .getState().setEventTitle(eventName);
                            } else {
                                events.add(eventName);
                            }
                        } else {
                            events.add(eventName);
                        }
                    }
                } else {
                    // An empty or unparsed array shows "No event found" with a Clear button.
                    // eventNames is already cleared, so refreshing empties any existing list.
                    WelderexHelper.removeNoFeedView(rootView);
                    showEmptyMessage((ViewGroup) rootView, "No event found", "Clear");
                    refreshAdapter();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure shows the same message with Retry. lastResponse already holds
                // this text, so the same reply later is skipped by the callbacks.
                WelderexHelper.removeNoFeedView(rootView);
                showEmptyMessage((ViewGroup) rootView, "No event found", "Retry");
                progressBar.setVisibility(View.GONE);
                refreshAdapter();
                return;
            }
        }
        // Reached for valid input and also for null or HTML input; in the latter case nothing is
        // added.
        eventNames.addAll(events);

        updateEmptyState((ViewGroup) rootView);
        // The adapter is created the first time execution reaches here, even when the list is
        // empty, and it is attached only if the recycler was bound.
        if (adapter == null) {
            adapter = new EventAdapter(eventNames);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            if (eventRecycler != null) {
                eventRecycler.setLayoutManager(linearLayoutManager);
                eventRecycler.setAdapter(adapter);
            }
        }
        progressBar.setVisibility(View.GONE);
        refreshAdapter();
    }

    private void cacheEvents(String result) {
        // A new task per call, since an AsyncTask instance can run only once.
        CacheEventsTask cacheEventsTask = new CacheEventsTask(this);
        cacheEventsTask.execute(result);
    }

    /**
     * Query events by name
     * @param search
     */
    private void searchEvents(String search) {
        if (AppUtils.isNetworkAvailable(hostActivity)) {
            // Every '#' is stripped, the rest is URL-encoded, and "%23" (URL-encoded '#') is
            // prefixed. For example, "#party" and "party" both become "%23party".
            final String sToSearch = "%23" + Uri.encode(search.replace("#", ""));
                    // The encoded name is appended to the search endpoint after the fixed client
                    // and user parameters.
                    String url = detailUrl
                    + "&eventName=" + sToSearch;
            StringRequest eventsRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null) {
                                // A new response is handed to populateEvents, which hides the
                                // progress bar itself. An identical response or null falls through
                                // to hide it here. Search results are not written to the cache.
                                if (!response.equalsIgnoreCase(lastResponse)) {
                                    populateEvents(response);
                                    return;
                                }
                            } else populateEvents(null);
                            progressBar.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLog.verbose("event list", "error");
                    // On failure the current list stays, the empty state is rechecked and a
                    // network toast is shown.
                    updateEmptyState((ViewGroup) rootView);
                    progressBar.setVisibility(View.GONE);

                    AppUtils.showLongToast(hostActivity.getResources().getString(R.string.please_check_network_and_try_again), hostActivity);
                    swipeRefresh.setRefreshing(false);
                }
            });
            // Queued with the class's simple name as its tag.
            Application.addRequestWithTag(eventsRequest, tag);
        } else {
            // Without a network nothing is requested, and only the pull-to-refresh spinner is
            // stopped.
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Find near by events
     */
    private void fetchNearbyEvents() {
        if (AppUtils.isNetworkAvailable(hostActivity)) {
            String finalUrl;
            // Real coordinates are sent only when both are non-zero and location is enabled. With
            // longitude 12.5 and latitude 0.0 the fixed fallback pair is used, because a zero
            // coordinate counts as unknown.
            if ((longitude != 0.0) && (latitude != 0.0) && isLocationEnabled()) {
                finalUrl = nearMeUrl
                        + "&longitude=" + longitude
                        + "&latitude=" + latitude;
            } else {
                finalUrl = nearMeUrl
                        + "&longitude=" + 50000 + "&latitude=" + 200;
            }
            StringRequest eventsRequest = new StringRequest(Request.Method.GET, finalUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response != null) {
                                // A changed response is shown, then cached unless it is an HTML
                                // page, so the next loadEvents starts from it. An unchanged one
                                // only hides the progress bar.
                                if (!response.equalsIgnoreCase(lastResponse)) {
                                    populateEvents(response);
                                    if (!response.contains("!DOCTYPE html"))
                                        cacheEvents(response);
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                }
                            } else {
                                populateEvents(null);
                                progressBar.setVisibility(View.GONE);
                            }
                            // Every success path stops the refresh spinner, whatever the response
                            // was.
                            swipeRefresh.setRefreshing(false);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLog.verbose("event list", "error");
                    updateEmptyState((ViewGroup) rootView);
                    progressBar.setVisibility(View.GONE);
                    AppUtils.showLongToast(hostActivity.getResources().getString(R.string.please_check_network_and_try_again), hostActivity);
                    swipeRefresh.setRefreshing(false);
                }
            });
            Application.addRequestWithTag(eventsRequest, tag);
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Returns null when nothing has been cached yet, and loadEvents then skips the cached step.
     */
    private String readCachedEvents() {
        return AppUtils.
                getAppContext(hostActivity).getSharedPreferences("EventList", Context.MODE_PRIVATE)
                .getString("eventListData", null);
    }

    /**
     * @return if location is getting updated
     */
    public static boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Refresh the list after its data changed.
     */
    private void refreshAdapter() {
        // the adapter is created on the first non-empty result
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * validate query for search as empty or null
     */
    private void performSearch() {
        // searchField is set only in setupSearch, so a call before the view is built does nothing.
        if (searchField == null)
            return;
        WelderexHelper.hideKeyboardAndClearFocus(hostActivity);
        // The keyboard is hidden before reading the text; non-empty text is searched and empty
        // text reloads nearby events.
        String search = searchField.getText().toString();
        if (!TextUtils.isEmpty(search)) {
            searchEvents(search);
        } else {
            loadEvents();
        }
    }

    private void loadEvents() {
        // Showing the cache first sets lastResponse, so if the server then returns the same text
        // the list is not rebuilt and only the progress bar is hidden.
        String s = readCachedEvents();
        if (s != null)
            populateEvents(s);
        fetchNearbyEvents();
    }

    /**
     * whenever no event presented
     * @param root
     */
    public void showEmptyMessage(final ViewGroup root, String error, String btn) {
        // Reuses a no-feed view already in the root, or inflates one. A null error leaves its text
        // and button as they were.
        View noFeedHolder = root.findViewById(R.id.no_feed_holder);
        if (noFeedHolder == null)
            noFeedHolder = hostActivity.getLayoutInflater().inflate(R.layout.no_feed, root, false);
        if (error != null) {
            TextView lblErrorMsg = noFeedHolder.findViewById(R.id.tv_reset_msg);
            lblErrorMsg.setText(error);
            lblErrorMsg.setPadding(0, 0, 0, 50);

            final Button reload = noFeedHolder.findViewById(R.id.btn_retry);
            // An empty button label hides the button; otherwise it gets the label and the retry
            // listener.
            if (!TextUtils.isEmpty(btn)) {
                reload.setText(btn);
                reload.setOnClickListener(retryListener);
                reload.setVisibility(View.VISIBLE);
            } else {
                reload.setVisibility(View.GONE);
            }
        }
        // Removing before adding keeps a single copy and places it as the root's last child; it is
        // then shifted up by 70 pixels.
        root.removeView(noFeedHolder);
        root.addView(noFeedHolder);
        noFeedHolder.setTranslationY(-70F);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the field is ready before anything else runs. The cast
        // throws if the host is not a MyFeedsReplyActivity.
        hostActivity = (MyFeedsReplyActivity) getActivity();
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so views and listeners are bound once,
        // while loadEvents runs on every onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.eventlist_frag, parent,
                    false);
            bindViews(rootView);
            Button btn = (Button) rootView.findViewById(R.id.btn_clear);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The clear button acts only when a search query is set and the host is a
                    // CreatorActivity; it opens no event, shows the controls and refreshes the
                    // rows.
                    if (AppUtils.searchQuery != null) {
                        if (hostActivity instanceof CreatorActivity) {
                            ((CreatorActivity) hostActivity).openEvent(
                                    null, true);
                            ((CreatorActivity) hostActivity).showControls();
                            refreshAdapter();

                        }
                    }
                }
            });
            setupSearch(rootView);
        }
        loadEvents();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Adapter over the fragment's eventNames list, with click to open an event and long-press to
     * delete it.
     */
    private class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

        ArrayList<String> events = null;

        public EventAdapter(ArrayList<String> eventsList) {
            this.events = eventsList;
        }

        @Override
        public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View eventsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.eventlist_item, parent, false);
            return new EventViewHolder(eventsView);
        }

        @Override
        public void onBindViewHolder(final EventViewHolder holder, int position) {
            // Both colour branches set a colour, because recycled holders still carry the colour
            // of their previous row. A row is drawn in blue_sky only when its name equals the
            // non-empty AppUtils.searchQuery.
            final String name = this.events.get(position);
            holder.nameView.setText(name);
            if (!TextUtils.isEmpty(AppUtils.searchQuery)
                    && name.equals(AppUtils.searchQuery))
                holder.nameView.setTextColor(hostActivity.getResources()
                        .getColor(
                                R.color.blue_sky));
            else
                holder.nameView.setTextColor(hostActivity.getResources()
                        .getColor(
                                R.color.white));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After opening the event, every row is re-bound so each one checks the
                    // highlight against the current query again.
                    WelderexHelper.hideKeyboard(searchField);
                    if (hostActivity instanceof CreatorActivity) {
                        ((CreatorActivity) hostActivity).openEvent(
                                name, true);
                        notifyDataSetChanged();
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        final String id;
                        // The dialog appears only when the row's event, as the server sent it,
                        // has an "id" entry that passes the check. Failures are printed and
                        // ignored.
                        JsonObject eventObj = eventRows.get(name);
                        // A name without a row in eventRows makes eventObj null, and the exception
                        // is caught below.
                        if (eventObj.has("id")) {
                            if (!eventObj.get("id").isJsonNull()) {
                                id = WelderexHelper.jsonElementToString(eventObj.get("id"));
                                new AlertDialog.Builder(hostActivity)
                                        .setTitle("Delete Template")
                                        .setMessage("Do you want to delete the main template ?")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Runs only when the user confirms; the id comes
                                                // from the row as the server sent it.
                                                deleteEvent(id);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returns false in every path, so the long press is reported as not consumed.
                    return false;
                }
            });
        }

        private void deleteEvent(String id) {
            // Sent as form parameters of a POST: client, the event's id and the user prefix.
            HashMap<String, String> params = new HashMap<>();
            params.put("client", "android");
            params.put("eventDataId", id);
            params.put("uId", AppUtils.userPrefix);
            GsonRequest<ApiResponse> gsonReq = new GsonRequest<>("https://api.example/api/eventApi/deleteEvent", Request.Method.POST, params, ApiResponse.class, null, new Response.Listener<ApiResponse>() {
                @Override
                public void onResponse(ApiResponse response) {
                    Toast toast;
                    // A successful reply shows the server's own message; anything else shows a
                    // short failure toast. The list is not reloaded here.
                    if (response != null && response.getSuccess().booleanValue()) {
                        toast = Toast.makeText(hostActivity, response.getMsg(), Toast.LENGTH_LONG);
                    } else {
                        toast = Toast.makeText(hostActivity, "Event deletion failed", Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors are only printed, with no message shown to the user.
                    error.printStackTrace();
                }
            });
            Application.addRequest(gsonReq);
        }

        @Override
        public int getItemCount() {
            // Tracks the shared eventNames list, so the count changes as soon as populateEvents
            // refills it.
            return events.size();
        }

        public class EventViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;

            public EventViewHolder(View itemView) {
                super(itemView);
                // Each holder looks up the name view once and keeps it for every later bind.
                nameView = (TextView) itemView.findViewById(R.id.tv_listItemName);
            }
        }
    }
}
