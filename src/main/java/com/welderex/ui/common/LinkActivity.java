/*
 * Lets the user enter a link, loads an event template for it, fetches the page's metadata and
 * fills the title, description and hashtag fields and a preview image, then passes the event to
 * CreatorActivity. Control runs from a search submit through submitUrl, loadLinkData,
 * fetchEventData and loadLinkMetadata, and each step starts the next from its success callback.
 * Failures go either to refetchEvent or to showFetchError. eventData and metadataJson are shared
 * by these callbacks, and the static StoryFields holds the story values written here. Picking a
 * template in the selector fragment restarts the chain at fetchEventData with that template's id.
 */
package com.welderex.ui.common;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.welderex.CreatorActivity;
import com.welderex.TemplateSelectorFragment;
import com.welderex.api.EventApi;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.database.AppDatabase;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.StoryFields;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.LoadingDialog;
import com.live.hootout.R;

import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkActivity extends MyFeedsReplyActivity implements TemplateSelectorFragment.InteractionListener {
    private static final String TAG = LinkActivity.class.getName();
    private TextView backButton,fetchButton, clearButton;
    private RelativeLayout postContainer, templateHolder;
    private SearchView searchView;
    /**
     * Holds this same instance, assigned in onCreate, and is the Context passed to helpers,
     * dialogs and intents.
     */
    private com.welderex.custom.MyFeedsReplyActivity activity;
    private TextView noDataMessage;

    private AppDatabase database;
    /**
     * Recreated on every metadata load; when it finishes it only changes the loading dialog's text
     * and does not stop the request.
     */
    private CountDownTimer slowNetworkTimer = null;
    /**
     * Latest parsed metadata response, which the image download task reads again from its
     * background thread.
     */
    private JSONObject metadataJson=null;
    /**
     * Template for the current link; null means none is loaded, and fetchEventData only requests
     * when it is null, so callers clear it first.
     */
    private EventsDataDTO eventData=null;
    private EventApi eventDataLoader;
    /**
     * Created lazily and then reused, so later opens show the same hidden instance instead of
     * adding a new one.
     */
    private TemplateSelectorFragment templateFragment;
    private LoadingDialog loadingDialog;
    private AppCompatEditText titleEditText, hashtagsEditText, descriptionEditText;

    private LinearLayout linkDetailsHolder;
    private Button selectTemplateButton;
    private ProgressDialog slowNetworkDialog=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);
        // Must be set before initLoadingDialog and the listeners, which pass it as their Context.
        activity = this;
        backButton = findViewById(R.id.btn_back);
        searchView = findViewById(R.id.link_searchview);
        fetchButton = findViewById(R.id.btn_fetch_link_data);
        clearButton = findViewById(R.id.btn_clear);
        postContainer = findViewById(R.id.btn_post);
        noDataMessage = findViewById(R.id.no_data_message);
        linkDetailsHolder = findViewById(R.id.link_details_holder);
        selectTemplateButton = findViewById(R.id.btn_select_template);
        templateHolder = findViewById(R.id.layout_template_selector_fragment_holder);
        titleEditText = findViewById(R.id.et_title);
        hashtagsEditText = findViewById(R.id.et_hashtags);
        descriptionEditText = findViewById(R.id.et_description);

        // remove focus from search box
        searchView.clearFocus();
        // set listeners
        postContainer.setOnClickListener(this);
        fetchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        selectTemplateButton.setOnClickListener(this);
        // initialize loading dialog
        initLoadingDialog();
        // set details visibility to gone
        setDetailsVisible(false);

        // Runs after the views are found because it reaches into searchView's inner text field.
        setupSearchListeners();
        // Whether the template button shows depends on the AppUtils.isNetworkRequested flag, read
        // only here at creation.
        refreshSelectButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the reference means a later showTemplateSelector call would build a new
        // fragment.
        templateFragment = null;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Each time the window gains focus the screen metrics are refreshed, so the image scaling
        // in loadLinkMetadata uses current sizes.
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            WelderexHelper.updateScreenMetrics(activity);
            int count = AppUtils.navigationBarHeightPx;
        }
    }

    @Override
    public void onClick(View v) {
        // The parent's click handling runs first; this switch then handles only this screen's
        // buttons.
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_fetch_link_data:
                String query=searchView.getQuery().toString();
                // Submitting through setQuery with submit set to true invokes the listener's
                // onQueryTextSubmit, so the fetch button and the keyboard action share one path.
                searchView.setQuery(query,true);
                break;
            case R.id.btn_clear:
                // Clearing resets the query without submitting and hides the details and post
                // button; eventData and StoryFields keep their values.
                searchView.setQuery("", false);
                searchView.clearFocus();
                showNoDataMessage(false, "");
                setDetailsVisible(false);
                break;
            case R.id.btn_post:
                // Posting does nothing until a template has been loaded into eventData.
                if(eventData!=null) openCreatorActivity(eventData);
                break;
            case R.id.btn_select_template:
                showTemplateSelector();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        final FragmentManager fm = getSupportFragmentManager();
        // Only when the top back stack entry has the selector's name (compared ignoring case) is
        // the selector popped; otherwise the activity closes.
        if (fm.getBackStackEntryCount() > 0 && fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName().equalsIgnoreCase("FRAGMENT_TAG_TEMPLATE_SELECTOR")) {
            fm.popBackStack();
            setTemplateHolderVisible(false);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    private void showNoDataMessage(boolean isVisible, String message) {
        noDataMessage.setText(message);
        noDataMessage.setVisibility(isVisible ?  View.VISIBLE : View.GONE);
    }

    /**
     * Asks for the share template first; its response only supplies an event data id, and the full
     * template is then fetched by fetchEventData.
     */
    private void loadLinkData(final String url, final Bundle bundle){
        // a new loader per request, so its callbacks use this request's url
        eventDataLoader = new EventApi(TAG) {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onError() {
                // Any error falls back to refetchEvent, which requests a fixed variant id, so the
                // flow continues without a share template.
                refetchEvent(bundle, url);
            }

            @Override
            public void onDataLoaded(Object obj) {
                final EventsDataDTO dto = (EventsDataDTO)obj;
                if (dto != null) {
                    // A non-zero id in the bundle overrides the response's id; submitUrl passes an
                    // empty Bundle, so getLong returns the default 0 and dto.getEventDataId() is
                    // used.
                    Long eventVariantId = bundle.getLong("AUTO_POST_SHARE_EVENT_ID", 0L);

                    // let eventData be null
                    eventData = null;
                    // eventData was just cleared so that fetchEventData's null guard lets the new
                    // request through.
                    if (eventVariantId != 0) {
                        fetchEventData(eventVariantId, url);
                    } else {
                        fetchEventData(dto.getEventDataId(), url);
                    }
                } else {
                    refetchEvent(bundle, url);
                }
            }
        };
        eventDataLoader.getShareTemplate();
    }

    private void fetchEventData(long eVariantId, final String url) {
        // Duplicate calls made while a template is already set do nothing, which is why each
        // caller clears eventData first.
        if (eventData == null) {
            new EventApi(TAG) {
                @Override
                protected void showLoading() {
                    // The dialog stays up after this request because hideLoading is empty; it is
                    // dismissed later by the metadata or image step, or by an error path.
                    setLoadingDialogShown(true);
                }

                @Override
                protected void hideLoading() {

                }

                @Override
                public void onError() {
                    // Failure hides the dialog and details and shows the download error message
                    // instead.
                    setLoadingDialogShown(false);
                    setDetailsVisible(false);
                    showNoDataMessage(true, getResources().getString(R.string.failed_to_download_data));
                }

                @Override
                public void onDataLoaded(Object obj) {
                    final EventsDataDTO dto = (EventsDataDTO) obj;
                    if (dto != null) {
                        // The template is stored before the metadata request starts, so the image
                        // task's check for eventData sees it.
                        eventData = dto;
                        loadLinkMetadata(url);
                    } else {
                        setLoadingDialogShown(false);
                        setDetailsVisible(false);
                        showNoDataMessage(true, getResources().getString(R.string.failed_to_download_data));
                    }
                }
            }.getEventData(eVariantId);
        }
    }

    private void loadLinkMetadata(final String url) {
        // The database instance is handed to FileDownloader in the image download step.
        database = AppDatabase.getInstance(activity);
        // Actions to be taken on slow network
        slowNetworkTimer = new CountDownTimer(8000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // no op
            }

            @Override
            public void onFinish() {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    // update the message in the loading dialog
                    loadingDialog.setMessage(getResources().getString(R.string.slow_network));
                }
            }
        };
        // Started before the request, so a response slower than 8 seconds switches the dialog text
        // to the slow network message.
        slowNetworkTimer.start();
        new IxnoRixClient(TAG) {
            @Override
            protected void showLoading() {
                // Reads the date, resets all story fields, then restores it, so a new link clears
                // earlier values but keeps the chosen date.
                long storedDateMillis = StoryFields.getDateMillis();
                StoryFields.reset();
                StoryFields.setDateMillis(storedDateMillis);
            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onError() {
                String message = getResources().getString(R.string.slow_network);
                // Shows a 7000 ms snackbar whose retry action calls loadLinkMetadata again with
                // the same url, starting a new timer and request.
                Snackbar snackBar = Snackbar.make(LinkActivity.this.findViewById(android.R.id.content), message, 7000);
                snackBar.setAction(getResources().getString(R.string.retry),view -> loadLinkMetadata(url));
                snackBar.show();
                showFetchError();
            }

            @Override
            public void onDataLoaded(Object obj) {
                if (obj != null) {
                    // The response's message string carries the metadata JSON parsed below.
                    app.api.response.ApiResponse result = (app.api.response.ApiResponse) obj;
                    try {
                        AppLog.verbose("DATATOCHECKMSG", result.getMsg());
                        if(metadataJson!=null){
                            JSONObject newMetadataJson = new JSONObject(result.getMsg());
                            if (newMetadataJson.has("title")  && !TextUtils.isEmpty(newMetadataJson.getString("title"))) {
                                metadataJson.put("title", newMetadataJson.has("title"));
                            }
                            if (newMetadataJson.has("description") &&  !TextUtils.isEmpty(newMetadataJson.getString("description"))) {
                                metadataJson.put("description", newMetadataJson.getString("description"));
                            }
                            if (newMetadataJson.has("keywords") &&  !TextUtils.isEmpty(newMetadataJson.getString("keywords"))) {
                                metadataJson.put("keywords", newMetadataJson.getString("keywords"));
                            }
                            if (newMetadataJson.has("imageUrl") &&  !TextUtils.isEmpty(newMetadataJson.getString("imageUrl"))) {
                                metadataJson.put("imageUrl", newMetadataJson.getString("imageUrl"));
                            }
                        }

                        // The keys read below are title, description, keywords and imageUrl; an
                        // empty or missing value takes the fallback branch for that key.
                        metadataJson = new JSONObject(result.getMsg());

                        if(metadataJson!=null){
                            // The source url and the enabled flag are set before the field values,
                            // so StoryFields marks this story as driven by a link.
                            StoryFields.setSourceUrl(url);
                            StoryFields.setEnabled(true);
                            AppLog.verbose("DATATOCHECK", "" + metadataJson.toString());
                            /**
                             * Fill title
                             */
                            if (metadataJson.has("title") && !TextUtils.isEmpty(metadataJson.getString("title"))) {
                                StoryFields.setTitle(metadataJson.getString("title"));

                                String resolvedTitle = StoryFields.resolvePlaceholder("$Title");
                                WelderexHelper.identity(resolvedTitle);
                                titleEditText.setText(resolvedTitle);
                            } else {
                                String autoFilledText = "Tap and edit story title";
                                if (metadataJson.has("description") && !TextUtils.isEmpty(metadataJson.getString("description"))) {
                                    autoFilledText = metadataJson.getString("description");
                                    WelderexHelper.identity(autoFilledText);
                                }
                                StoryFields.setTitle(autoFilledText);
                                String resolvedTitle = StoryFields.resolvePlaceholder("$Title");
                                WelderexHelper.identity(resolvedTitle);
                                titleEditText.setText(resolvedTitle);
                            }

                            /**
                             * Fill description
                             */

                            if (metadataJson.has("description") && !TextUtils.isEmpty(metadataJson.getString("description"))) {
                                String autoFilledText = metadataJson.getString("description");
                                WelderexHelper.identity(autoFilledText);
                                StoryFields.setDescription(autoFilledText);

                            } else {
                                StoryFields.setDescription("");
                            }
                            String resolvedDescription = StoryFields.resolvePlaceholder("$Desc");
                            WelderexHelper.identity(resolvedDescription);
                            descriptionEditText.setText(resolvedDescription);

                            /**
                             * Fill the hashtags
                             */
                            if (metadataJson.has("keywords") && !TextUtils.isEmpty(metadataJson.getString("keywords"))) {
                                // Keywords split on commas become space-separated hashtags; for
                                // example "news,tech" gives "#news #tech". Spaces after commas are
                                // kept, so "news, tech" gives "#news # tech".
                                String[] keywordsArray = metadataJson.getString("keywords").split(",");
                                String keywords = "";
                                for (int i = 0; i < keywordsArray.length; i++) {
                                    if (keywords.equals("")) {
                                        keywords = "#" + keywordsArray[i];
                                    } else {
                                        keywords = keywords + " #" + keywordsArray[i];
                                    }
                                }
                                WelderexHelper.identity(keywords);
                                StoryFields.setHeadline(keywords);
                            } else {
                                StoryFields.setHeadline("");
                            }
                            // The field shows the value read back from StoryFields rather than the
                            // local string, so it matches what was stored, including the empty
                            // case.
                            String headlineText = StoryFields.getHeadline();
                            WelderexHelper.identity(headlineText);
                            hashtagsEditText.setText(headlineText);

                            // With an image URL, the image is downloaded on the thread pool;
                            // otherwise a bundled background is saved as the image right away.
                            if (metadataJson.has("imageUrl") && !TextUtils.isEmpty(metadataJson.getString("imageUrl"))) {
                                // download the file and save it
                                new AsyncTask<String, Void, String>() {
                                    @Override
                                    protected String doInBackground(String... params) {
                                        String imagePath = null;
                                        try {
                                            // The URL is decoded as UTF-8 before downloading; a
                                            // malformed escape throws IllegalArgumentException,
                                            // which is caught and leaves imagePath null.
                                            String decodedImageUrl = URLDecoder.decode(params[0], "UTF-8");
                                            // Download target is WEBIMAGE.webp in the
                                            // TEMP/<fileName> folder under the app's external
                                            // files directory.
                                            File destination = new File(getExternalFilesDir("TEMP/" + CreatorMediaFragment.fileName), "/WEBIMAGE.webp");
                                            if (metadataJson.has("imageUrl") && !TextUtils.isEmpty(decodedImageUrl)) {
                                                FileDownloader fileDownloader = new FileDownloader(database) {
                                                    @Override
                                                    public void onProgress(final int progress) {
                                                    }

                                                    @Override
                                                    public void onTotalLength(int progress) {
                                                    }
                                                };
                                                // The download is tried at most twice, and imagePath
                                                // is set only when an attempt reports success.
                                                if (fileDownloader.downloadFile(decodedImageUrl, destination)) {
                                                    imagePath = destination.getAbsolutePath();
                                                } else if (fileDownloader.downloadFile(decodedImageUrl, destination)) {
                                                    imagePath = destination.getAbsolutePath();
                                                }
                                            }
                                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // Scaling needs the screen size, so the metrics are
                                            // refreshed when either dimension is not yet positive.
                                            if (AppUtils.screenWidthPx <= 0 || AppUtils.screenHeightPx <= 0) {
                                                WelderexHelper.updateScreenMetrics(activity);
                                            }
                                            // The image is scaled to the screen size and saved as
                                            // a separate WEBP file at quality 100; if this step
                                            // throws, imagePath keeps the value from the download
                                            // step, which may be null.
                                            Bitmap bitmap = WelderexHelper.loadScaledBitmap(imagePath, AppUtils.screenWidthPx, AppUtils.screenHeightPx, true);
                                            // re-save the scaled image in the temp directory
                                            File file = WelderexHelper.saveBitmap(activity, bitmap, "/WEBIMAGE.webpDR.webp", "TEMP/" + CreatorMediaFragment.fileName, Bitmap.CompressFormat.WEBP, 100);
                                            imagePath = file.getAbsolutePath();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        return imagePath;
                                    }

                                    @Override
                                    protected void onPostExecute(final String path) {
                                        String message = "";
                                        if (path != null) {
                                            File imageFile = new File(path);
                                            if (!imageFile.exists()) {
                                                String defaultImagePath = WelderexHelper.copyAssetToStorage(activity,"Assets","eventImage/landscape_blank.webp","landscape_blank.webp");
                                                StoryFields.setImagePath(defaultImagePath);
                                                setLoadingDialogShown(false);
                                                message = getResources().getString(R.string.image_data_could_not_be_fetched);
                                                AppUtils.showLongToast(message, activity);
                                            } else {
                                                StoryFields.setImagePath(path);
                                                // The dialog is dismissed here only when both the
                                                // template and metadata are present; otherwise a
                                                // toast asks for a valid link and a template.
                                                if (eventData != null && metadataJson != null) {

                                                    setLoadingDialogShown(false);
                                                    if (StoryFields.getImagePath() == null) {
                                                        // Loads the page in a WebView that is not attached
                                                        // to the layout and, once loading finishes, captures
                                                        // it as the image; the return skips the setTempPath
                                                        // below because onPageFinished sets it.
                                                        final WebView wv = new WebView(activity);
                                                        wv.setWebViewClient(new WebViewClient() {
                                                            @Override
                                                            public void onPageFinished(WebView view, String url) {
                                                                super.onPageFinished(view, url);
                                                                captureScreenshot(wv);
                                                                StoryFields.setTempPath(url);
                                                            }
                                                        });

                                                        wv.loadUrl(url);
                                                        return;
                                                    }
                                                } else {
                                                    message = getResources().getString(R.string.please_enter_valid_url) + " " + getResources().getString(R.string.generic_and) + " " +
                                                            getResources().getString(R.string.select_template);
                                                    AppUtils.showLongToast(message, activity);
                                                }
                                            }
                                        } else {
                                            String defaultImagePath = WelderexHelper.copyAssetToStorage(activity,"Assets","eventImage/landscape_blank.webp","landscape_blank.webp");
                                            StoryFields.setImagePath(defaultImagePath);
                                            setLoadingDialogShown(false);
                                            message = getResources().getString(R.string.image_data_could_not_be_fetched);
                                            AppUtils.showLongToast(message, activity);
                                        }
                                        // Unless the WebView branch returned early, the temp path
                                        // is set to the link in every outcome.
                                        StoryFields.setTempPath(url);
                                    }
                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, metadataJson.getString("imageUrl"));
                            } else {
                                Bitmap b;
                                // Links whose text contains "twitter" get the twitter background;
                                // all others get the article background, saved at quality 98.
                                if (url.matches(".*(twitter).*")) {
                                    b = BitmapFactory.decodeResource(getResources(), R.drawable.twitter_bg);
                                } else {
                                    b = BitmapFactory.decodeResource(getResources(), R.drawable.article_bg);
                                }
                                File file = WelderexHelper.saveBitmap(activity,b,"/WEBIMAGE.webpDR.webp", "TEMP/" + CreatorMediaFragment.fileName, Bitmap.CompressFormat.WEBP, 98);
                                StoryFields.setImagePath(file.getAbsolutePath());
                                StoryFields.setTempPath(url);
                                setLoadingDialogShown(false);
                            }
                        }
                        // Details are shown as soon as parsing ends, even while the image task may
                        // still be running.
                        showNoDataMessage(false, "");
                        setDetailsVisible(true);
                        // The shared AppUtils flag can hide the details again and show the error
                        // message after a successful parse.
                        if (shouldShowFetchError()) {
                            showFetchError();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showFetchError();
                    }
                } else {
                    showFetchError();
                }
            }
        }.fetchUrlData(url);
    }

    private void captureScreenshot(WebView wv) {
        // Captures the WebView's drawing cache and saves it as WEBVIEWSCREENSHOT.webp in the same
        // temp folder.
        Bitmap bitmap = WelderexHelper.captureDrawingCache(wv, true);
        String dirPath = "TEMP/" + CreatorMediaFragment.fileName;
        File stored = WelderexHelper.saveBitmapDefaultQuality(activity,bitmap, "WEBVIEWSCREENSHOT.webp", dirPath, Bitmap.CompressFormat.WEBP);
        // The image path changes only when the screenshot file was actually written.
        if (stored != null && stored.exists()) {
            StoryFields.setImagePath(stored.getAbsolutePath());
        }
    }

    /**
     * Details and the post button share one visibility, so the post button is never visible
     * without the details.
     */
    private void setDetailsVisible(boolean isVisible) {
        int visibility = isVisible ?  View.VISIBLE : View.GONE;
        linkDetailsHolder.setVisibility(visibility);
        postContainer.setVisibility(visibility);
    }

    private void initLoadingDialog() {
        // Created once; it is not cancelable, so the user cannot dismiss it while data loads.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(getResources().getString(R.string.downloading_data_please_wait));
        }
    }

    private void setupSearchListeners(){
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A non-empty query hides the keyboard and starts loading; returning true marks
                // the submit as handled.
                if (!TextUtils.isEmpty(query)){
                    WelderexHelper.hideKeyboard(activity);
                    submitUrl(query);
                    return true;
                } else {
                    // An empty query only hides the message and shows a toast, and returning false
                    // leaves the default handling.
                    String message = getResources().getString(R.string.link) + " " + getResources().getString(R.string.cannot_be_empty);
                    showNoDataMessage(false, "");
                    AppUtils.showLongToast(message, activity);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The keyboard is shown for the inner view that actually holds focus, not for
                    // the SearchView container.
                    v = v.findFocus();
                    WelderexHelper.showKeyboard(v);
                } else {
                    WelderexHelper.hideKeyboardAndClearFocus(activity);
                }
            }
        });
        // The cast chain assumes this exact nesting of LinearLayouts in the SearchView's inflated
        // layout to reach its text field.
        AutoCompleteTextView mSearch=(AutoCompleteTextView) ((LinearLayout)((LinearLayout)((LinearLayout)
                searchView.getChildAt(0)).getChildAt(2)).getChildAt(1)).getChildAt(0);
        // change text size in search view
        mSearch.setTextSize(14);
    }

    private void submitUrl(String url) {
        url = ensureHttps(url);
        // An empty Bundle means no override id, so loadLinkData uses the id from the share
        // template response.
        loadLinkData(url, new Bundle());
    }

    private String ensureHttps(String url) {
        if (!url.startsWith("http")) {
            url = "https://" + url;
        }
        return url;
    }

    private void refetchEvent(final Bundle bundle, final String url) {
        // Clears eventData so that fetchEventData's null guard lets the fixed-id request through.
        eventData = null;
        fetchEventData(5704393160655997L, url);
    }

    private void refreshSelectButton() {
        setSelectButtonVisible(com.welderex.utils.AppUtils.isNetworkRequested);
    }

    private void setSelectButtonVisible(boolean isVisible) {
        int visibility = isVisible ?  View.VISIBLE : View.GONE;
        selectTemplateButton.setVisibility(visibility);
    }

    private void setLoadingDialogShown(boolean isToShow) {
        if (isToShow) {
            // Shows or dismisses the single dialog built in initLoadingDialog, which must exist
            // before this is called.
            loadingDialog.show();
        } else {
            loadingDialog.dismiss();
        }
    }

    private boolean shouldShowFetchError() {
        return AppUtils.shouldShowFetchError();
    }

    private void showFetchError() {
        // Builds the message from two string resources joined by a space, then hides the dialog
        // and details.
        String message = getResources().getString(R.string.sorry_data_could_not_be_downloaded) +
                " " + getResources().getString(R.string.please_try_again_after_some_time);
        setLoadingDialogShown(false);
        setDetailsVisible(false);
        showNoDataMessage(true, message);
    }

    private void showTemplateSelector() {
        FragmentTransaction ft;
        FragmentManager fm;
        // The first open adds the fragment with a tag and a back stack entry whose name
        // onBackPressed matches; later opens show the instance that onCancel hid.
        if (templateFragment == null) {
            templateFragment = TemplateSelectorFragment.newEmptyInstance();
        }
        if (!templateFragment.isAdded()) {
            fm = getSupportFragmentManager();
            ft = fm.beginTransaction();
            ft.add(R.id.layout_template_selector_fragment_holder, templateFragment, "FRAGMENT_TAG_TEMPLATE_SELECTOR");
            ft.addToBackStack("FRAGMENT_TAG_TEMPLATE_SELECTOR");
        } else {
            fm = getSupportFragmentManager();
            ft = fm.beginTransaction();
            ft.show(templateFragment);
        }
        ft.commit();
        // Runs the transaction at once, so the fragment is in place before its holder is made
        // visible.
        fm.executePendingTransactions();
        setTemplateHolderVisible(true);
    }

    private void setTemplateHolderVisible(boolean isVisible) {
        int visibility = isVisible ?  View.VISIBLE : View.GONE;
        templateHolder.setVisibility(visibility);
    }

    @Override
    public void onCancel() {
        // Hides rather than removes the fragment; the back stack entry from the first add stays,
        // so a later back press pops it.
        if (templateFragment != null && templateFragment.isAdded()) {
            FragmentManager fm;
            FragmentTransaction ft;
            fm = getSupportFragmentManager();
            ft = fm.beginTransaction();
            ft.hide(templateFragment);
            ft.commit();
            fm.executePendingTransactions();
            setTemplateHolderVisible(false);
        }
    }

    @Override
    public void onTemplateSelected(long eventVariantId, EventsDataDTO item) {
        // Uses the current search text, not the last submitted link; with empty text the selection
        // is ignored.
        String url = searchView.getQuery().toString();
        if (!TextUtils.isEmpty(url)) {
            // Closes the selector before reloading, then clears eventData so that fetchEventData
            // requests the chosen variant.
            onCancel();
            url = ensureHttps(url);
            eventData = null;
            fetchEventData(eventVariantId, url);
        }
    }

    @Override
    public void onTemplateSelectedWithText(long eventVariantId, EventsDataDTO item, String text) {

    }

    @Override
    public void onSubmit(){}

    /**
     * Sends a flag, the template serialized to JSON with Gson, and the raw query text, which has
     * not gone through ensureHttps.
     */
    private void openCreatorActivity(EventsDataDTO eventData) {
        Intent openCreator = new Intent(activity, CreatorActivity.class);
        openCreator.putExtra("FROM_LINK_ACTIVITY", true);
        final Gson serializer = new Gson();
        openCreator.putExtra("URL_DRIVEN_EVENTS_DATA_DTO", serializer.toJson(eventData));
        openCreator.putExtra("URL",searchView.getQuery().toString());
        startActivity(openCreator);
    }
}
