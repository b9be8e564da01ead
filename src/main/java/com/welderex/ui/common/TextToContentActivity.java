/*
 * Loads a server response, shows loading or error views while it waits, and, when the response
 * carries a "text_to_content" object, opens a template selector built from the types listed in
 * that object. Picking a template with text swaps the selector for a text-to-content fragment.
 * Submitting that fragment packs the choices into an Intent for CreatorActivity and closes this
 * screen. The parsed jsonData is written before the selector appears and is read again when the
 * text fragment is built, so template selection must follow a successful load. Back navigation
 * first swaps the text fragment back to the selector, and only then finishes.
 */
package com.welderex.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welderex.CreatorActivity;
import com.welderex.TemplateSelectorFragment;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.element2.TextToContentFragment;
import com.welderex.model.EventsDataDTO;
import com.welderex.utils.AppUtils;
import com.live.hootout.R;

import app.api.response.ApiResponse;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives callbacks from both the text-to-content fragment and the template selector, and keeps
 * the fragment swaps between them in one place.
 */
public class TextToContentActivity extends MyFeedsReplyActivity implements TextToContentFragment.TextToContentListener, TemplateSelectorFragment.InteractionListener {

    private static final String TAG = TextToContentActivity.class.getName();

    private TextView backButton;

    private RelativeLayout topBar;

    private LinearLayout noDataLayout;

    private ProgressBar loadingProgress;

    private Button retryButton;

    private TextView messageText;

    /**
     * Created on the first load and reused for each retry, so the anonymous callbacks are built
     * only once.
     */
    IxnoRixClient contentLoader = null;

    private TextToContentFragment textToContentFragment;

    private TemplateSelectorFragment templateSelectorFragment;

    /**
     * Holds the "text_to_content" object from the response and is passed on as a string to the
     * text-to-content fragment.
     */
    private JSONObject jsonData = null;

    private List<String> contentTypes = null;

    /**
     * GONE takes the view out of layout as well as hiding it, so hidden state views leave no empty
     * space.
     */
    private void setViewVisibility(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private boolean hasTextToContent(JSONObject jsonObject) {
        return jsonObject.has("text_to_content");
    }

    /**
     * A parse failure is rethrown unchecked, and onDataLoaded catches RuntimeException, so
     * malformed content ends in the error state instead of a half-built selector.
     */
    private void showTemplateSelector(String jsonData) {
        try {
            this.jsonData = new JSONObject(jsonData);
            this.contentTypes = parseContentTypes();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        templateSelectorFragment = TemplateSelectorFragment.newInstance(true, contentTypes);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.root_view, templateSelectorFragment, "TAG_TEMPLATE_SELECTOR_FRAGMENT");
        ft.addToBackStack("TAG_TEMPLATE_SELECTOR_FRAGMENT");
        ft.commit();
        // Runs the add now rather than later, so the selector is attached before any callback
        // checks whether it is visible.
        fm.executePendingTransactions();
    }

    private void loadContent() {
        if (contentLoader == null) {
            // hideLoading stays empty because each outcome sets its own views: success calls
            // hideStateViews and failure calls showErrorState.
            contentLoader = new IxnoRixClient(TAG) {
                @Override
                public void onError() {
                    showErrorState();
                }

                @Override
                protected void hideLoading() {
                }

                @Override
                protected void showLoading() {
                    showLoadingState();
                }

                @Override
                public void onDataLoaded(Object obj) {
                    // The cast assumes the loader hands back an ApiResponse. Null is allowed and
                    // falls through to the error state.
                    ApiResponse apiResponse = (ApiResponse) obj;
                    // The message text must itself be a JSON object string. An unsuccessful or
                    // empty response skips parsing and shows the error views.
                    if (apiResponse != null && apiResponse.getSuccess() && !TextUtils.isEmpty(apiResponse.getMsg())) {
                        String msg = apiResponse.getMsg();
                        try {
                            JSONObject jsonObject = new JSONObject(msg);
                            // A valid object without "text_to_content" is treated like a failure
                            // and also reaches showErrorState below.
                            if (hasTextToContent(jsonObject)) {
                                hideStateViews();
                                JSONObject textToContent = jsonObject.getJSONObject("text_to_content");
                                showTemplateSelector(textToContent.toString());
                                return;
                            }
                        } catch (JSONException | RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                    showErrorState();
                }
            };
        }
        contentLoader.loadFeedBatch();
    }

    /**
     * Example: [{"type":"a"},{"type":""},{"type":"b"}] yields ["a","b"], because empty values are
     * skipped. A missing array or a missing "type" key throws, as does an element that is not an
     * object, through the cast. A null jsonData gives an empty list.
     */
    private List<String> parseContentTypes() {
        if (jsonData == null) {
            return new ArrayList<>();
        }
        List<String> types = new ArrayList<>();
        try {
            JSONArray jsonArray = jsonData.getJSONArray("text_to_content_array");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject type = (JSONObject) jsonArray.get(i);
                String typeValue = type.getString("type");
                if (!TextUtils.isEmpty(typeValue)) {
                    types.add(typeValue);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return types;
    }

    /**
     * Used once the selector is about to cover the screen, so the top bar goes too.
     */
    private void hideStateViews() {
        setViewVisibility(topBar, false);
        setViewVisibility(noDataLayout, false);
        setViewVisibility(loadingProgress, false);
        setViewVisibility(messageText, false);
        setViewVisibility(retryButton, false);
    }

    /**
     * Keeps the top bar and the no-data area and offers retry, which calls loadContent again.
     */
    private void showErrorState() {
        setViewVisibility(topBar, true);
        setViewVisibility(noDataLayout, true);
        setViewVisibility(loadingProgress, false);
        setViewVisibility(messageText, true);
        setViewVisibility(retryButton, true);
    }

    /**
     * Shows the spinner inside the no-data area and hides the message and retry so a second load
     * cannot be started from here.
     */
    private void showLoadingState() {
        setViewVisibility(topBar, true);
        setViewVisibility(noDataLayout, true);
        setViewVisibility(loadingProgress, true);
        setViewVisibility(messageText, false);
        setViewVisibility(retryButton, false);
    }

    @Override
    public void onTemplateSelected(long templateId, EventsDataDTO eventsDataDTO) {

    }

    @Override
    public void onTemplateSelectedWithText(long templateId, EventsDataDTO eventsDataDTO, String text) {
        // A fragment built earlier is reused as is. The back paths set this field to null, so a
        // new selection after going back builds a fresh fragment with the new template and text.
        if (textToContentFragment == null) {
            textToContentFragment = TextToContentFragment.newInstance(eventsDataDTO, text, jsonData.toString());
        }
        // The selector is removed and the text fragment placed in two separate transactions, each
        // run at once. Neither is added to the back stack.
        if (templateSelectorFragment != null && templateSelectorFragment.isVisible()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(templateSelectorFragment);
                transaction.commit();
                fm.executePendingTransactions();
                transaction = fm.beginTransaction();
                transaction.replace(R.id.root_view, textToContentFragment, "TAG_TEXT_TO_CONTENT_FRAGMENT");
                transaction.commit();
                fm.executePendingTransactions();
            }
        }
    }

    @Override
    public void onTextToContentSubmit(String type, EventsDataDTO eventsDataDTO, String text, String[] imageUrls, boolean isTTSAllowed, Map<String, String> dataMap) {
        Intent intent = new Intent(this, CreatorActivity.class);
        intent.putExtra("FROM_TEXT_TO_CONTENT_ACTIVITY", true);
        // CreatorActivity gets the template id, type, TTS flag and the whole template object as
        // Gson JSON.
        intent.putExtra("TEXT_TO_CONTENT_TEMPLATE_ID", eventsDataDTO.getEventDataId());
        intent.putExtra("TEXT_TO_CONTENT_TYPE", type);
        intent.putExtra("TEXT_TO_CONTENT_TTS_ALLOWED", isTTSAllowed);
        Gson eventsDataSerializer = new Gson();
        intent.putExtra("URL_DRIVEN_EVENTS_DATA_DTO", eventsDataSerializer.toJson(eventsDataDTO));
        // Each path is keyed by its index inside a nested Bundle. For example, two URLs give
        // "TEXT_TO_CONTENT_IMAGE_PATH0" and "TEXT_TO_CONTENT_IMAGE_PATH1". A null or empty array
        // adds no bundle at all.
        if (imageUrls != null && imageUrls.length > 0) {
            Bundle bundle = new Bundle();
            for (int i = 0; i < imageUrls.length; i ++) {
                bundle.putString("TEXT_TO_CONTENT_IMAGE_PATH" + i, imageUrls[i]);
            }
            intent.putExtra("TEXT_TO_CONTENT_IMAGE_PATH", bundle);
        }

        // Voice data is attached only when speech is available for this template and the returned
        // string is not empty.
        if (AppUtils.isTextToSpeechAvailable(eventsDataDTO, this)) {
            String meta_object = AppUtils.getTextToSpeechVoiceData(eventsDataDTO, this);
            if (!TextUtils.isEmpty(meta_object)) {
                intent.putExtra("TEXT_TO_SPEECH_VOICE_DATA", meta_object);
            }
        }
        Bundle bundle = new Bundle();
        // The cast requires the runtime map to be Serializable, or it throws here. A null map is
        // stored as null.
        bundle.putSerializable("TEXT_TO_CONTENT_DATA_MAP", (Serializable) dataMap);
        intent.putExtra("TEXT_TO_CONTENT_DATA_BUNDLE", bundle);
        startActivity(intent);
        // Finishing right after the start takes this screen off the task, so going back from the
        // creator does not return here.
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_to_content);

        ConstraintLayout rootView = findViewById(R.id.root_view);
        backButton = findViewById(R.id.btn_back);
        // Back and retry clicks both go to onClick below.
        backButton.setOnClickListener(this);
        topBar = findViewById(R.id.top_bar);
        noDataLayout = findViewById(R.id.layout_no_data);
        loadingProgress = findViewById(R.id.progress_loading);
        retryButton = findViewById(R.id.btn_retry);
        retryButton.setOnClickListener(this);
        messageText = findViewById(R.id.text_message);
        // Loading starts immediately, and the state views show progress until the callbacks decide
        // what to display.
        loadContent();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && AppUtils.navigationBarHeightPx > 0) {
            ConstraintLayout rootView = findViewById(R.id.root_view);
        }
    }

    /**
     * Swaps a visible text-to-content fragment back to the template selector.
     *
     * @return true if the swap happened
     */
    private boolean removeTextToContentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            // Acts only while the text fragment is on screen. Otherwise it returns false, and the
            // caller treats back as leaving the activity.
            if (textToContentFragment != null && textToContentFragment.isVisible()) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(textToContentFragment);
                transaction.commit();
                fm.executePendingTransactions();
                // Cleared so the next template selection creates a new fragment instead of reusing
                // this removed one.
                textToContentFragment = null;
                transaction = fm.beginTransaction();
                transaction.replace(R.id.root_view, templateSelectorFragment, "TAG_TEMPLATE_SELECTOR_FRAGMENT");
                transaction.addToBackStack("TAG_TEMPLATE_SELECTOR_FRAGMENT");
                transaction.commit();
                fm.executePendingTransactions();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // A true result means back was used up by the fragment swap, so the activity stays open.
        if (removeTextToContentFragment()) {
            return;
        }
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            // Routes the on-screen back button through the same fragment-first logic as the system
            // back key.
            onBackPressed();
        } else if (view.getId() == R.id.btn_retry) {
            loadContent();
        }
    }

    @Override
    public void onBack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            if (textToContentFragment != null && textToContentFragment.isVisible()) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(textToContentFragment);
                transaction.commit();
                fm.executePendingTransactions();
                textToContentFragment = null;
                transaction = fm.beginTransaction();
                transaction.replace(R.id.root_view, templateSelectorFragment, "TAG_TEMPLATE_SELECTOR_FRAGMENT");
                transaction.addToBackStack("TAG_TEMPLATE_SELECTOR_FRAGMENT");
                transaction.commit();
                fm.executePendingTransactions();
            }
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onSubmit() {
        // The selector is removed first. onBackPressed then either swaps a visible text fragment
        // back, or finishes with the slide animation.
        if (templateSelectorFragment != null && templateSelectorFragment.isVisible()) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.remove(templateSelectorFragment);
                transaction.commit();
                fm.executePendingTransactions();
            }
        }
        onBackPressed();
    }
}
