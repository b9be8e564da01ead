/*
 * Shows an embedded WebView where the user types or follows a URL, then hands the chosen URL back
 * to the parent fragment through UrlAttachmentListener. The "msg" argument selects the mode: in
 * FROM_TEXT_POSTER mode only a finished page URL is attached, while in FROM_GALLERY_FRAGMENT mode
 * each load also fetches page metadata through IxnoRixClient into storyData and StoryFields,
 * downloads a preview image, and needs a template event fetched through EventApi. onCreateView
 * must run readSourceArgument before loadEventData, because loadEventData only fetches once
 * sourceType is set. The WebView callbacks, loadUrl and fetchUrlData share url, pageFinished,
 * pendingUrlOverride and storyData, and they enable the attach button.
 */
package com.welderex.webviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.welderex.api.EventApi;
import com.welderex.api.IxnoRixClient;
import com.welderex.database.AppDatabase;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.StoryFields;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.LoadingDialog;
import com.live.hootout.R;

import app.api.response.ApiResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlAttachmentFragment extends Fragment {
    /**
     * Passed as the tag to every EventApi and IxnoRixClient instance this fragment creates.
     */
    private static final String logTag = UrlAttachmentFragment.class.getSimpleName();
    //Fragment variables
    private FragmentActivity hostActivity;
    /**
     * Set in onAttach by casting the parent fragment, which throws ClassCastException if that
     * parent does not implement the interface. It stays null when there is no parent fragment.
     */
    private UrlAttachmentListener listener;
    //View Variables
    private TextView backButton;
    private TextView saveUrlButton;
    private SearchView urlSearchView;
    private Button attachButton;
    private ProgressBar loadProgress;
    private LoadingDialog progressDialog;
    private WebView webView;
    /**
     * Becomes true when a page other than about:blank finishes loading. The attach handler checks
     * it in text poster mode.
     */
    private boolean pageFinished = false;
    /**
     * Set when shouldOverrideUrlLoading reroutes a link through loadUrl. The next onPageStarted
     * skips its progress and pageFinished updates, then clears the flag, so onPageFinished acts
     * normally again.
     */
    private boolean pendingUrlOverride;
    /**
     * Holds the last finished page URL. It is "" after onCreate and onResume, and null while a
     * load is in progress or after about:blank.
     */
    private String url;
    private AppDatabase database;
    /**
     * Static, so the mode set by readSourceArgument is shared by every instance until another
     * instance reads its own argument.
     */
    private static String sourceType = null;
    /**
     * Static, so a default template id read from WelderexHelper replaces it for later instances as
     * well.
     */
    private static long defaultEventId = 5704393160655948L;
    /**
     * Inserted as spinner entry 0, so spinner position p corresponds to events.get(p - 1).
     */
    private static String selectTemplateHint = "Select a template";
    /**
     * The template event sent with a gallery attach. loadEventData only fetches while this is
     * null, so callers clear it before asking for a different event.
     */
    private EventsDataDTO selectedEvent = null;
    private LinearLayout eventSpinnerHolder = null;
    private TextView eventNameText = null;
    private AppCompatSpinner eventSpinner = null;
    private List<EventsDataDTO> events = null;
    /**
     * Page metadata JSON for the current URL. A search box load clears it so fetchUrlData replaces
     * it; on link navigation it is kept, and the new page's non-empty fields are merged into it.
     */
    private JSONObject storyData = null;

    /**
     * Stores msg under the "msg" key. readSourceArgument acts on the values
     * "FROM_GALLERY_FRAGMENT" and "FROM_TEXT_POSTER".
     */
    public static UrlAttachmentFragment newInstance(String msg) {
        UrlAttachmentFragment urlFragment = new UrlAttachmentFragment();
        Bundle args = new Bundle();
        args.putString("msg", msg);
        urlFragment.setArguments(args);
        return urlFragment;
    }

    /**
     * Creates the database lazily. It is also called from the image download task, because
     * FileDownloader is built with it.
     */
    public void initDatabase() {
        if (database == null)
            database = AppDatabase.getInstance(getContext());
    }

    /**
     * Needs attachButton, eventSpinnerHolder and hostActivity, so it only runs after the views are
     * found. When arguments exist, the msg value must be non-null because equals is called on it.
     * Any other value leaves the button text and spinner unchanged but is still stored as
     * sourceType.
     */
    public void readSourceArgument() {
        if (this.getArguments() != null) {
            String source = this.getArguments().getString("msg");
            if (source.equals("FROM_GALLERY_FRAGMENT")) {
                attachButton.setText(hostActivity.getResources().getString(R.string.attach_to_snap));
                setEventSpinnerVisible(true);
            } else if (source.equals("FROM_TEXT_POSTER")) {
                attachButton.setText(hostActivity.getResources().getString(R.string.attach_to_hoot));
                setEventSpinnerVisible(false);
            }
            sourceType = source;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getParentFragment() != null) {
            listener = (UrlAttachmentListener) getParentFragment();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = getActivity();
        initDatabase();
        // Starts empty, so a text poster attach fails validation until a page finishes.
        url = "";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View urlAttachView = inflater.inflate(R.layout.fragment_posting_url_attachment, container, false);

        backButton = urlAttachView.findViewById(R.id.btn_back);
        saveUrlButton = urlAttachView.findViewById(R.id.btn_save_url);
        urlSearchView = urlAttachView.findViewById(R.id.url_searchview);
        attachButton = urlAttachView.findViewById(R.id.btn_attach_to_hoot);
        loadProgress = urlAttachView.findViewById(R.id.url_load_progress);
        // The bar's maximum of 100 matches the 0 to 100 progress that WebChromeClient reports.
        loadProgress.setVisibility(View.GONE);
        loadProgress.setMax(100);
        // The dialog is built non-cancelable and hidden straight away.
        progressDialog = new LoadingDialog(hostActivity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(hostActivity.getResources().getString(R.string.downloading_content_from_url));
        progressDialog.hide();
        eventSpinnerHolder = urlAttachView.findViewById(R.id.layout_event_spinner_holder);
        eventNameText = urlAttachView.findViewById(R.id.text_event_name);
        eventSpinner = urlAttachView.findViewById(R.id.sub_event_spinner);

        webView = urlAttachView.findViewById(R.id.browser_webview);

        // A stored default template id replaces the static defaultEventId before loadEventData
        // below reads it.
        Long defaultTemplateId = WelderexHelper.getDefaultTemplateId(getContext());
        if (defaultTemplateId != null) {
            defaultEventId = defaultTemplateId;
        }
        // loadEvents only needs eventNameText and the spinner. readSourceArgument has to come
        // before loadEventData, because loadEventData fetches nothing until sourceType says
        // gallery mode.
        loadEvents();
        readSourceArgument();
        setupWebView();
        // Preloads the default template, so a gallery attach can go ahead without the user
        // touching the spinner.
        loadEventData(defaultEventId);
        setupSearchView();
        setSaveButtonEnabled(true);
        // The attach button starts disabled. It is enabled by onPageFinished in text mode and by
        // fetchUrlData in gallery mode.
        setAttachButtonEnabled(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBack();
            }
        });
        saveUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Treated as a search box load, so loadUrl discards any earlier storyData.
                String query = urlSearchView.getQuery().toString();
                loadUrl(query, true);
            }
        });
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text mode needs a finished page and a non-empty url, and passes a null event.
                // Gallery mode needs both a template event and page metadata. If no image path
                // came from the metadata, it first screenshots the WebView. Any other sourceType
                // returns without a message.
                String errorMessage = "";
                if ("FROM_TEXT_POSTER".equals(sourceType)) {
                    if (pageFinished) {
                        if (!TextUtils.isEmpty(url)) {
                            listener.onUrlAttached(url, null);
                            return;
                        }
                    }
                    errorMessage = getResources().getString(R.string.please_enter_valid_url);
                } else if ("FROM_GALLERY_FRAGMENT".equals(sourceType)) {
                    if (selectedEvent != null && storyData != null) {
                        if (StoryFields.getImagePath() == null) {
                            saveWebViewScreenshot();
                        }
                        // Takes the URL from the search box, which onPageFinished filled with the
                        // finished page URL, and also stores it as the story's temp path.
                        setUrl(urlSearchView.getQuery().toString());
                        StoryFields.setTempPath(url);
                        listener.onUrlAttached(url, selectedEvent);
                        return;
                    } else {
                        errorMessage = getResources().getString(R.string.please_enter_valid_url) + " " +
                                getResources().getString(R.string.generic_and) + " " +
                                getResources().getString(R.string.select_template);
                    }
                } else return;
                AppUtils.showLongToast(errorMessage, hostActivity);
            }
        });

        WelderexHelper.getNavigationBarSize(hostActivity);
        // The bottom margin is AppUtils.navigationBarHeightPx plus 20 and is applied only when that height is
        // positive.
        if (AppUtils.navigationBarHeightPx > 0) {
            // Assumes the attach button's parent is a RelativeLayout. For example, a navigation
            // bar height of 48 px gives a bottom margin of 68 px.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) attachButton.getLayoutParams();
            int bottom = AppUtils.navigationBarHeightPx;
            params.setMargins(0, 0, 0, bottom + 20);
            attachButton.setLayoutParams(params);
        }
        return urlAttachView;
    }

    @Override
    public void onResume() {
        // Runs on every resume. After that, a text poster attach fails until another page
        // finishes, even if pageFinished is still true.
        setUrl("");
        urlSearchView.setQuery("", false);
        super.onResume();
    }

    private void setupSearchView() {
        urlSearchView.setQuery("", false);
        urlSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Treated as a search box load. Returning true marks the submit as handled.
                loadUrl(urlSearchView.getQuery().toString(), true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling.
                return false;
            }
        });
        urlSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // search_src_text is the SearchView's inner text field. The keyboard is only shown
                // or hidden when its current visibility differs from what the focus change needs.
                TextView editText = view.findViewById(R.id.search_src_text);
                if (hasFocus) {
                    if (!WelderexHelper.isKeyboardVisible()) {
                        WelderexHelper.showKeyboard(editText);
                    }
                } else {
                    if (WelderexHelper.isKeyboardVisible()) {
                        WelderexHelper.hideKeyboard(editText);
                    }
                }
            }
        });
        // Replaces the close button's click handling. Loading about:blank makes onPageFinished
        // clear the query and url and disable attach.
        ImageView closeButton = urlSearchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null) {
                    webView.loadUrl("about:blank");
                    urlSearchView.clearFocus();

                }
            }
        });

    }

    private void setupWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Skipped while a rerouted link is still pending.
                if (!pendingUrlOverride) {
                    loadProgress.setVisibility(View.GONE);
                    pageFinished = true;
                    // A real page stores its URL and writes it back into the search box. Attach is
                    // only enabled here in text mode; gallery mode waits for fetchUrlData.
                    if (!url.equals("about:blank")) {
                        setUrl(url);
                        urlSearchView.setQuery(url, false);
                        setSaveButtonEnabled(true);
                        if ("FROM_TEXT_POSTER".equals(sourceType)) {
                            setAttachButtonEnabled(true);
                        }
                    } else {
                        // about:blank resets the state, so neither mode can attach a blank page.
                        setUrl(null);
                        pageFinished = false;
                        urlSearchView.setQuery("", false);
                        setSaveButtonEnabled(true);
                        setAttachButtonEnabled(false);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!pendingUrlOverride) {
                    loadProgress.setVisibility(View.VISIBLE);
                    pageFinished = false;
                }
                // Cleared after every page start, so only the first start after an override is
                // skipped.
                pendingUrlOverride = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Load errors only hide the progress bar. pageFinished and the buttons are left to
                // the page callbacks.
                loadProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                loadProgress.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Sends link navigation through loadUrl with fromSearchbox false, so storyData is
                // merged rather than replaced and gallery mode fetches metadata for the new URL.
                // Returning true stops the WebView loading the link itself, since loadUrl has
                // already started that load.
                String url = request.getUrl().toString();
                pendingUrlOverride = true;
                loadUrl(url, false);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                loadProgress.setProgress(progress);
            }

        });
        // JavaScript and DOM storage are switched on so that script-driven pages can run in the
        // WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setOverScrollMode(WebView.OVER_SCROLL_ALWAYS);
    }

    /**
     * Gallery mode only. Saves the WebView's drawing as WEBVIEWSCREENSHOT.webp under
     * TEMP/<CreatorMediaFragment.fileName>, and sets the story image path only if the file exists
     * afterwards.
     */
    private void saveWebViewScreenshot() {
        if ("FROM_GALLERY_FRAGMENT".equals(sourceType)) {
            Bitmap webViewBitmap = WelderexHelper.captureDrawingCache(webView, true);
            String filePath = "TEMP/" + CreatorMediaFragment.fileName;
            File webViewScreenshot = WelderexHelper.saveBitmap(getActivity(), webViewBitmap, "WEBVIEWSCREENSHOT.webp",
                    filePath, Bitmap.CompressFormat.WEBP);
            if (webViewScreenshot != null && webViewScreenshot.exists()) {
                StoryFields.setImagePath(webViewScreenshot.getAbsolutePath());
            }
        }
    }

    /**
     * Builds one label per event from its tags and puts the hint first. For example, events [A, B]
     * give labels [hint, A's tags, B's tags], and picking position 2 loads B's event data id.
     */
    private void populateEventSpinner() {
        List<String> eventTags = new ArrayList<>();
        for (EventsDataDTO eventData : events) {
            eventTags.add(eventData.getEventTags());
        }
        eventTags.add(0, selectTemplateHint);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(hostActivity, R.layout.spinner_item_black,
                eventTags);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item_black);
        eventSpinner.setAdapter(adapter);
        eventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long eventDataId;
                if (position > 0) {
                    // Clears selectedEvent so that loadEventData will fetch the chosen event.
                    // Until its response arrives, a gallery attach is refused.
                    if (events == null || events.size() <= 0) return;
                    selectedEvent = null;
                    eventDataId = events.get(position - 1).getEventDataId();
                } else {
                    // Choosing the hint falls back to the default template event rather than
                    // leaving no event. One already held is kept: the spinner reports the hint
                    // itself once laid out, and dropping the event then would leave an attach in
                    // the meantime without a template.
                    if (selectedEvent != null && selectedEvent.getEventDataId() == defaultEventId) return;
                    selectedEvent = null;
                    eventDataId = defaultEventId;
                }
                // Asynchronous: selectedEvent is replaced only when EventApi returns non-null
                // data.
                loadEventData(eventDataId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Only fetches while no event is held and the mode is gallery. Errors are ignored, which
     * leaves selectedEvent null.
     */
    private void loadEventData(long eventDataId) {
        if (selectedEvent == null && "FROM_GALLERY_FRAGMENT".equals(sourceType)) {
            new EventApi(logTag) {

                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onError() {

                }

                @Override
                public void onDataLoaded(Object object) {
                    EventsDataDTO eventData = (EventsDataDTO) object;
                    if (eventData != null) {
                        selectedEvent = eventData;
                    }
                }
            }.getEventData(eventDataId);
        }
    }

    private void loadEvents() {
        // Requests the events keyed "#Url", the same text shown as the event label.
        eventNameText.setText("#Url");
        new EventApi(logTag) {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onError() {
                // On failure, the spinner is still populated, with only the hint entry.
                if (events == null) {
                    events = new ArrayList<>();
                }
                populateEventSpinner();
            }

            @Override
            public void onDataLoaded(Object object) {
                EventsDTO eventsDTO = (EventsDTO) object;
                if (eventsDTO != null) {
                    // An empty list leaves events untouched and the spinner unpopulated.
                    if (eventsDTO.getEventsList().size() > 0) {
                        events = eventsDTO.getEventsList();
                        populateEventSpinner();
                    }
                }
            }
        }.getEventDataByKey("#Url");
    }

    private void setEventSpinnerVisible(boolean visible) {
        eventSpinnerHolder.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty URL only clears the search box focus. Otherwise both buttons are disabled and url
     * is nulled until onPageFinished, and gallery mode fetches metadata for the same normalized
     * URL that the WebView loads.
     */
    private void loadUrl(String url, boolean fromSearchbox) {
        if (!TextUtils.isEmpty(url)) {
            if (fromSearchbox) {
                storyData = null;
            }
            url = ensureHttps(url);
            loadProgress.setVisibility(View.VISIBLE);
            setSaveButtonEnabled(false);
            setAttachButtonEnabled(false);
            setUrl(null);
            webView.loadUrl(url);
            if ("FROM_GALLERY_FRAGMENT".equals(sourceType)) {
                fetchUrlData(url, fromSearchbox);
            }
        }
        urlSearchView.clearFocus();
    }

    private String ensureHttps(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "https://" + url;
        }
        return url;
    }

    /**
     * A disabled button is drawn at 30 percent alpha; enabled is fully opaque.
     */
    private void setSaveButtonEnabled(boolean enabled) {
        if (enabled) {
            saveUrlButton.setEnabled(true);
            saveUrlButton.setAlpha(1.0f);
        } else {
            saveUrlButton.setEnabled(false);
            saveUrlButton.setAlpha(.3f);
        }
    }

    /**
     * Does nothing while attachButton is null. It is called from asynchronous callbacks as well as
     * from view setup.
     */
    private void setAttachButtonEnabled(boolean enabled) {
        if (attachButton != null) {
            if (enabled) {
                attachButton.setEnabled(true);
                attachButton.setAlpha(1.0f);
            } else {
                attachButton.setEnabled(false);
                attachButton.setAlpha(.3f);
            }
        }
    }

    private void fetchUrlData(final String url, final boolean fromSearchbox) {
        // The client's showLoading hook resets StoryFields, so fields from the previous page do
        // not carry over.
        IxnoRixClient apiClient = new IxnoRixClient(logTag) {

            @Override
            protected void showLoading() {
                StoryFields.reset();
            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onError() {
                // Shows the slow network message for 7000 ms. Retry calls fetchUrlData again with
                // the same url and fromSearchbox.
                Snackbar snackbar = Snackbar.make(webView,
                        getResources().getString(R.string.slow_network),
                        7000);
                String retry = getResources().getString(R.string.retry);
                snackbar.setAction(retry, view -> UrlAttachmentFragment.this.fetchUrlData(url, fromSearchbox));
                snackbar.show();
                AppLog.verbose("DEBUG", "Error");
            }


            @Override
            public void onDataLoaded(Object object) {
                if (object != null) {
                    ApiResponse apiResponse = (ApiResponse) object;
                    try {
                        AppLog.verbose("DATATOCHECKMSG", apiResponse.getMsg());
                        // For link navigation with existing data, only the non-empty title,
                        // description, keywords and imageUrl of the new page overwrite the stored
                        // values; all other values are kept.
                        if (!fromSearchbox){
                            if(storyData!=null){
                                JSONObject newData = new JSONObject(apiResponse.getMsg());
                                if (newData.has("title") && !TextUtils.isEmpty(newData.getString("title"))) {
                                    storyData.put("title", newData.getString("title"));
                                }
                                if (newData.has("description") && !TextUtils.isEmpty(newData.getString("description"))) {
                                    storyData.put("description", newData.getString("description"));
                                }
                                if (newData.has("keywords") && !TextUtils.isEmpty(newData.getString("keywords"))) {
                                    storyData.put("keywords", newData.getString("keywords"));
                                }

                                if (newData.has("imageUrl") && !TextUtils.isEmpty(newData.getString("imageUrl"))) {
                                    storyData.put("imageUrl", newData.getString("imageUrl"));
                                }
                            }
                        }
                        // A search box load, or a first response with no stored data, replaces
                        // storyData with the parsed response.
                        if (fromSearchbox || storyData == null) {
                            storyData = new JSONObject(apiResponse.getMsg());
                        }

                        if (storyData != null) {
                            StoryFields.setSourceUrl(url);
                            AppLog.verbose("DATATOCHECK", storyData.toString());
                            // The title falls back to the description, and then to a fixed
                            // placeholder when both are missing or empty.
                            StoryFields.setTitle(
                                    storyData.has("title") && !TextUtils.isEmpty(storyData.getString("title")) ?
                                            storyData.getString("title") :
                                            storyData.has("description") && !TextUtils.isEmpty(storyData.getString("description")) ?
                                                    storyData.getString("description") : "Tap and edit story title");
                            if (storyData.has("description") && !TextUtils.isEmpty(storyData.getString("description"))) {
                                StoryFields.setDescription(storyData.getString("description"));
                            } else {
                                StoryFields.setDescription("");
                            }
                            if (storyData.has("keywords") && !TextUtils.isEmpty(storyData.getString("keywords"))) {
                                String keywords = storyData.getString("keywords");
                                // Turns comma-separated keywords into hashtags. "a,b" gives "#a
                                // #b", but spaces are kept, so "a, b" gives "#a # b".
                                String[] array = keywords.split(",");
                                String result = "";
                                for (int i = 0; i < array.length; i++) {
                                    if (result.equals("")) {
                                        result = "#" + array[i];
                                    } else {
                                        result += " #" + array[i];
                                    }
                                }
                                StoryFields.setHeadline(result);
                            } else {
                                StoryFields.setHeadline("");
                            }
                            if (storyData.has("imageUrl") && !TextUtils.isEmpty(storyData.getString("imageUrl"))) {
                                // Captures the current storyData, because the task runs later on a
                                // pool thread.
                                final JSONObject taskData = storyData;
                                new AsyncTask<String, Void, String>() {
                                    @Override
                                    protected String doInBackground(String... urls) {
                                        // filePath ends up as the scaled image if both steps
                                        // succeed, or the raw download if only scaling fails. If
                                        // the download fails, the null path makes scaling fail
                                        // too, and the task returns null.
                                        String filePath = null;
                                        try {
                                            initDatabase();
                                            String imgUrl = URLDecoder.decode(urls[0], "UTF-8");
                                            Context context = getActivity();
                                            // Falls back to hostActivity when the fragment is no
                                            // longer attached, and gives up if neither is
                                            // available.
                                            if (context == null) context = hostActivity;
                                            if (context == null) return null;
                                            File file = new File(
                                                    context.getExternalFilesDir("TEMP/" + CreatorMediaFragment.fileName), "/WEBIMAGE.webp");
                                            if (taskData.has("imageUrl") && !TextUtils.isEmpty(imgUrl)) {
                                                FileDownloader downloader = new FileDownloader(database) {
                                                    @Override
                                                    public void onProgress(int progress) {

                                                    }

                                                    @Override
                                                    public void onTotalLength(int reason) {

                                                    }
                                                };
                                                AppLog.verbose("DATATOCHECKIMG", imgUrl);
                                                if (downloader.download(imgUrl, file)) {
                                                    filePath = file.getAbsolutePath();
                                                    AppLog.verbose("DATATOCHECKFILE", filePath);

                                                }
                                            }
                                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            Bitmap scaledBitmap = WelderexHelper.loadScaledBitmap(filePath, AppUtils.screenWidthPx, AppUtils.screenHeightPx, true);
                                            // Saves a screen-sized copy at WEBP quality 100, next
                                            // to the downloaded file.
                                            File scaledFile = WelderexHelper.saveBitmap(hostActivity, scaledBitmap, "/WEBIMAGE.webpDR.webp", "TEMP/" + CreatorMediaFragment.fileName, Bitmap.CompressFormat.WEBP, 100);
                                            filePath = scaledFile.getAbsolutePath();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return filePath;
                                    }

                                    @Override
                                    protected void onPostExecute(String path) {
                                        if (path != null) {
                                            StoryFields.setImagePath(path);
                                        }
                                        // Attach is enabled whether or not an image path was
                                        // produced.
                                        setAttachButtonEnabled(true);
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, storyData.getString("imageUrl"));
                            } else {
                                setAttachButtonEnabled(true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppUtils.showLongToast(hostActivity.getResources().getString(R.string.please_enter_valid_url), hostActivity);
                    }
                }
            }
        };
        if (fromSearchbox || !url.startsWith("https://mobile.twitter")) {
            apiClient.fetchUrlData(url);
        } else {
            AppLog.verbose("DATATOCHECKURL", "Repeat no use url");
            setAttachButtonEnabled(true);
        }
    }

    private void setUrl(String url) {
        this.url = url;
    }

    /**
     * onUrlAttached receives the chosen URL and the template event, which is null in text poster
     * mode. onBack is called by the back button.
     */
    public interface UrlAttachmentListener {
        void onUrlAttached(String url, EventsDataDTO eventsData);

        void onBack();
    }
}
