/*
 * Builds an input form for a chosen "text to content" type, using a JSON config and an event
 * object passed in through fragment arguments. onCreate restores the event with Gson and parses
 * its widget array, its extra info and the config; onCreateView fills a type spinner and a
 * horizontal type list, then builds text fields and image-picker rows from the event's widgets.
 * Picking a type in the spinner or the list clears the form and rebuilds it from that type's
 * "data" entries in the config. Picked images come back through onActivityResult into per-row path
 * arrays. submit gathers the filled EditText values by tag and hands them, with the image paths
 * and the text-to-speech flag, to the host activity, which onAttach requires to implement
 * TextToContentListener.
 */
package com.welderex.element2;

import static android.app.Activity.RESULT_OK;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welderex.model.EventsDataDTO;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the back and submit buttons; onCreateView registers it on
 * both.
 */
public class TextToContentFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String PARAM_SELECTED_TEMPLATE_DTO = "PARAM_SELECTED_TEMPLATE_DTO";
    private static final String PARAM_SELECTED_TEXT_TO_CONTENT_TYPE = "PARAM_SELECTED_TEXT_TO_CONTENT_TYPE";
    private static final String PARAM_TEXT_TO_CONTENT_JSON = "PARAM_TEXT_TO_CONTENT_JSON";

    private TextToContentListener listener;
    private TextView backButton;
    private Button submitButton;
    private TextView headerText;
    /**
     * Parsed config whose "text_to_content_array" holds one object per type, with "type", per-type
     * flags and a "data" list of field descriptions.
     */
    private JSONObject textToContentJson;
    private AppCompatSpinner textToContentTypeSpinner;
    private RecyclerView textToContentTypeListView;
    private LinearLayoutManager textToContentTypeManager;
    private TextToContentTypeAdapter textToContentTypeAdapter;
    private LinearLayout detailsHolder;
    /**
     * Type passed at creation; spinner and list selections never overwrite it, so the header and
     * the quote/ask checks in buildFieldsForType keep using it.
     */
    private String selectedTextToContentType;
    private Context context;
    /**
     * Map from the last submit, keyed by EditText tag; empty values are left out.
     */
    private Map<String, String> allFields;
    /**
     * Number of EditTexts made by the most recent build; submit requires exactly this many
     * non-empty values.
     */
    private int totalFields;
    private EventsDataDTO selectedEventsData;
    private boolean allowGalleryImages = false;
    /**
     * Set from the config in onCreateView, then recounted by buildFieldsFromJson; it sizes both
     * path arrays and bounds the request codes onActivityResult accepts.
     */
    private int numOfGalleryImages = 1;
    private boolean allowTextToSpeech = false;
    /**
     * Path of the image picked most recently in any row; removing any row's image clears it.
     */
    private String selectedBackgroundImagePath = null;
    /**
     * One slot per image row, indexed by row number; a slot is null until an image is picked or
     * after it is removed.
     */
    private String[] selectedBackgroundImagePaths = null;
    /**
     * View ids generated for the image button rows, one per row.
     */
    private Integer[] imageSelectionViewId;
    private List<String> allTextToContentTypes;

    /**
     * Reads the type's "allow_gallery_image" value; false only when no entry's type matches. A
     * matching entry without the key makes getTextToContentValue throw, and a non-boolean value
     * fails the cast.
     */
    private boolean readAllowGalleryImages(String toContentType) {
        //check if the selected type has the flag to allow gallery images
        boolean selectedTypeAllowsGallery = false;
        Object obj = getTextToContentValue(toContentType, "allow_gallery_image");
        if (obj != null) {
            selectedTypeAllowsGallery = (boolean) obj;
        }
        return selectedTypeAllowsGallery;
    }

    /**
     * Returns 1 when no entry matches; otherwise the stored value must be an Integer, as org.json
     * gives for a whole number, or the cast throws.
     */
    private int readGalleryImageCount(String toContentType) {
        int num = 1;
        Object obj = getTextToContentValue(toContentType, "num_gallery_images");
        if (obj != null) {
            num = (int) obj;
        }
        return num;
    }

    /**
     * Takes "allow_text_to_speech" from the first entry whose type matches ignoring case. If that
     * entry lacks the key, getBoolean throws and the error is rethrown unchecked.
     */
    private boolean readAllowTextToSpeech(String toContentType) {
        //check if the selected type has the flag to allow text to speech
        boolean selectedTypeAllowsTextToSpeech = false;

        JSONArray textToContentJsonArray;
        try {
            textToContentJsonArray = textToContentJson.getJSONArray("text_to_content_array");

            for (int i = 0; i < textToContentJsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) textToContentJsonArray.get(i);

                String jType = jsonObject.getString("type");

                if (jType.equalsIgnoreCase(toContentType)) {
                    selectedTypeAllowsTextToSpeech = jsonObject.getBoolean("allow_text_to_speech");
                    break;
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return selectedTypeAllowsTextToSpeech;
    }

    /**
     * Scans entries in order and returns the key's value from the first one whose type matches
     * ignoring case, or null when none matches. A missing array, or a missing key on the matched
     * entry, throws a JSONException that is rethrown as a RuntimeException.
     */
    private Object getTextToContentValue(String toContentType, String key) {

        JSONArray textToContentJsonArray;
        try {
            textToContentJsonArray = textToContentJson.getJSONArray("text_to_content_array");

            for (int i = 0; i < textToContentJsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) textToContentJsonArray.get(i);
                String jType = jsonObject.getString("type");

                if (jType.equalsIgnoreCase(toContentType)) {
                    return jsonObject.get(key);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Gives the type names in config order for the spinner and the list. Empty names are skipped
     * and duplicates are kept; a null config gives an empty list.
     */
    private List<String> loadContentTypes() {
        if (textToContentJson == null) {
            return new ArrayList<>();
        }

        List<String> textToContentTypes = new ArrayList<>();
        JSONArray textToContentJsonArray;
        try {
            textToContentJsonArray = textToContentJson.getJSONArray("text_to_content_array");

            for (int i = 0; i < textToContentJsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) textToContentJsonArray.get(i);

                String jType = jsonObject.getString("type");
                if (!TextUtils.isEmpty(jType)) {
                    textToContentTypes.add(jType);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return textToContentTypes;
    }


    /**
     * True when any of the five variable-name keys is present; buildFieldsFromJson checks this
     * before calling getVarKey, which returns null when none is present.
     */
    private boolean hasVarKey(JSONObject jsonObject) {
        if (jsonObject.has("isVar") || jsonObject.has("isVar1") || jsonObject.has("isVar2") || jsonObject.has("isVar3") || jsonObject.has("isVar4")) {
            return true;
        }
        return false;
    }

    /**
     * Checks in fixed priority order, so an object holding both "isVar1" and "isVar3" yields
     * "isVar1".
     */
    private String getVarKey(JSONObject jsonObject) {
        String keyName = null;
        if (jsonObject.has("isVar")) {
            keyName = "isVar";
        } else if (jsonObject.has("isVar1")) {
            keyName = "isVar1";
        } else if (jsonObject.has("isVar2")) {
            keyName = "isVar2";
        } else if (jsonObject.has("isVar3")) {
            keyName = "isVar3";
        } else if (jsonObject.has("isVar4")) {
            keyName = "isVar4";
        }
        return keyName;
    }

    /*
        Widget Type
            Widget Type 2 == Text Edit box
            Widget Type 4 == Image Selection box
     */

    private JSONObject extraInfo = null;
    /**
     * Parsed from the event's widget string in onCreate; stays null when that string is empty or
     * fails to parse, and then no widget-based build runs.
     */
    private JSONArray multipleWidgets = null;
    /**
     * Lowercased keys seen during the current widget build; shared by text and image widgets, so
     * one key produces at most one text field or one counted image.
     */
    private List<String> addedWidgetKeys = null;

    /**
     * Walks the widget array once. Only entries flagged "isReplacable" with a "replaceWith" name
     * take part; the key is read from PROPERTY under that name. Type 2 entries with a known key
     * become one EditText each, and type 4 entries with a variable key each add one image row per
     * distinct key. After the loop it adds the text-to-speech row when allowed, then the image
     * rows.
     */
    private void buildFieldsFromJson(LinearLayout detailContainer, JSONArray multiWidgetArray, boolean showOptional, String selectedTextToContentType) {
        try {
            //variables $Title and $Desc can be added multiple views
            //so keys has to be unique
            addedWidgetKeys = new ArrayList<>();
            // Both counters restart so they reflect only this widget array.
            totalFields = 0;
            numOfGalleryImages = 0;

            //loop through the widget array
            // build the editboxes....
            // and then ask for images
            for (int x = 0; x < multiWidgetArray.length(); x++) {
                JSONObject widgetObject = multiWidgetArray.getJSONObject(x);
                // A missing WIDGET_TYPE gives -1, which matches neither branch, though the key is
                // still recorded below.
                int WIDGET_TYPE = widgetObject.optInt("WIDGET_TYPE", -1);
                JSONObject PROPERTY = widgetObject.getJSONObject("PROPERTY");

                if (widgetObject.has("isReplacable") && widgetObject.getBoolean("isReplacable") && widgetObject.has("replaceWith") && PROPERTY != null) {
                    // Quotes are stripped from the name; the combined "src,background" name is
                    // narrowed to "src" so a single PROPERTY key is looked up.
                    String replaceWith = widgetObject.getString("replaceWith").replace("\"", "");
                    if (replaceWith.equalsIgnoreCase("src,background")) {
                        replaceWith = "src";
                    }

                    if (PROPERTY.has(replaceWith)) {
                        String widgetKey = PROPERTY.getString(replaceWith);
                        // Lowercased so that, for example, "$Title" and "$TITLE" count as one key
                        // in isNewWidgetKey.
                        widgetKey = widgetKey.toLowerCase();

                        if (WIDGET_TYPE == 2 && isKnownField(widgetKey)) {
                            if (isNewWidgetKey(widgetKey)) {
                                // Defaults used unless placeholderMeta overrides them: 350
                                // characters, 3 lines, no custom hint.
                                int maxChars = 350;
                                String hintText = "";
                                int numOfLines = 3;

                                if (PROPERTY.has("placeholderMeta")) {
                                    JSONObject placeholderMetaObject = parsePlaceholderMeta(PROPERTY);
                                    if (placeholderMetaObject.length() > 0) {
                                        if (placeholderMetaObject.has("hintText")) {
                                            hintText = placeholderMetaObject.getString("hintText");
                                        }
                                        if (placeholderMetaObject.has("maxLength")) {
                                            // Integer.parseInt throws NumberFormatException on
                                            // non-numeric text; the JSONException catch below does
                                            // not take it.
                                            maxChars = Integer.parseInt(placeholderMetaObject.getString("maxLength"));
                                        }
                                        if (placeholderMetaObject.has("maxLines")) {
                                            numOfLines = Integer.parseInt(placeholderMetaObject.getString("maxLines"));
                                        }
                                    }
                                }

                                // The tag is the lowercased key, so getFields reports this value
                                // under a key like "$title".
                                EditText dynamicET = createEditText(widgetKey, maxChars, widgetKey, hintText);
                                configureEditText(numOfLines, dynamicET);
                                setMaxLength(maxChars, dynamicET);
                                detailContainer.addView(dynamicET);
                                // The margin index is the new view's position in the container, so
                                // only a field added as the first child gets the smaller 16dp top
                                // margin.
                                setTextMargins(detailContainer.getChildCount() - 1, dynamicET);
                                totalFields++;

                                //if QUESTION and QUOTE then fill the $Input1 through custom key
                                if (isInputOneKey(widgetKey)) {
                                    if (isAskType(selectedTextToContentType) || isQuoteType(selectedTextToContentType)) {
                                        String eventDesc = getEventDescription();
                                        if (!TextUtils.isEmpty(eventDesc)) {
                                            dynamicET.setText(eventDesc);
                                        }
                                    }
                                }
                            }
                        } else if (WIDGET_TYPE == 4 && hasVarKey(PROPERTY)) {
                            // image placeholders are keyed by their variable name
                            String varKey = getVarKey(PROPERTY);
                            widgetKey = PROPERTY.getString(varKey);
                            widgetKey = widgetKey.toLowerCase();

                            // Counted once per distinct variable name; for example, two image
                            // widgets both named "$Img" add one row.
                            if (isNewWidgetKey(widgetKey)) {
                                numOfGalleryImages++;
                            }
                        }

                        // Recorded for every entry that reached this point, whatever its widget
                        // type.
                        addedWidgetKeys.add(widgetKey);
                    }
                }
            }

            // showOptional is the text-to-speech flag in every caller, so this row shows only
            // while text to speech is on and the template type is 2.
            if (showOptional && isTemplateTypeTwo()) {
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                AppCompatCheckBox checkBox = createTtsCheckbox();
                linearLayout.addView(checkBox);
                setCheckboxMargin(checkBox);

                TextView optional = createOptionalLabel();
                linearLayout.addView(optional);
                setOptionalLabelMargin(optional);

                //create a horizontal LL and then add the checkbox to it
                //and then add it to detailContainer
                detailContainer.addView(linearLayout);
            }

            //create change image button for all images
            selectedBackgroundImagePaths = new String[numOfGalleryImages];
            imageSelectionViewId = new Integer[numOfGalleryImages];

            // Row y gets its own request code and view tags, both derived from y.
            for (int y = 0; y < numOfGalleryImages; y++) {
                imageSelectionViewId[y] = View.generateViewId();
                addBackgroundImageRow(y, imageSelectionViewId[y], detailContainer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        detailContainer.invalidate();
    }

    /**
     * Lists every key that gets a text field; the comparison ignores case, so the lowercased keys
     * still match.
     */
    private boolean isKnownField(String widgetKey) {
        return widgetKey.equalsIgnoreCase("$Title")
                || widgetKey.equalsIgnoreCase("$TitleHindi")
                || widgetKey.equalsIgnoreCase("$Desc")
                || widgetKey.equalsIgnoreCase("$Input1")
                || widgetKey.equalsIgnoreCase("$Input2")
                || widgetKey.equalsIgnoreCase("$Input3")
                || widgetKey.equalsIgnoreCase("$Input4")
                || widgetKey.equalsIgnoreCase("$Input5");
    }

    private JSONObject parsePlaceholderMeta(JSONObject PROPERTY) throws JSONException {
        String placeholderMetaString = PROPERTY.getString("placeholderMeta");
        // escapeJava puts a backslash before each quote, so {"maxLength":"40"} becomes
        // {\"maxLength\":\"40\"} and the next step strips those backslashes again.
        placeholderMetaString = StringEscapeUtils.escapeJava(placeholderMetaString);
        // Backslashes are removed before parsing, except those escaping line breaks and non-ASCII
        // characters, so escaped quotes become plain quotes. A backslash that belongs to the text
        // is lost as well.
        placeholderMetaString = placeholderMetaString.replaceAll("\\\\\\\\|\\\\(?=\")", "");

        JSONObject placeholderMetaObject = null;
        // Text that does not form a JSON object throws a JSONException, which buildFieldsFromJson
        // catches.
        placeholderMetaObject = new JSONObject(placeholderMetaString);
        return placeholderMetaObject;
    }

    /**
     * The comparison is exact and case-sensitive, so callers lowercase keys before checking.
     */
    private boolean isNewWidgetKey(String widgetKey) {
        return !this.addedWidgetKeys.contains(widgetKey);
    }

    /**
     * True only for "$Input1" in any letter case.
     */
    private boolean isInputOneKey(String myKey) {
        myKey = myKey.toLowerCase();
        return myKey.equalsIgnoreCase("$Input1");
    }

    /**
     * The same type list backs both this spinner and the horizontal list.
     */
    private void setupTypeSpinner(AppCompatSpinner spinnerTextToContentType, List<String> textToContentTypeList) {

        ArrayAdapter spinnerAdapter = new ArrayAdapter(
                context, R.layout.generic_list_item, textToContentTypeList.toArray(new String[0]));

        spinnerTextToContentType.setOnItemSelectedListener(this.new TypeSpinnerListener());
        spinnerTextToContentType.setAdapter(spinnerAdapter);
    }

    /**
     * Reads the gallery flag for the chosen type, then rebuilds with the current image count and
     * text-to-speech flag. It does not update the header or the stored initial type.
     */
    private class TypeSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            String selectedName = adapterView.getItemAtPosition(i).toString();

            allowGalleryImages = readAllowGalleryImages(selectedName);

            buildFieldsForType(detailsHolder, allowGalleryImages, numOfGalleryImages, allowTextToSpeech, selectedName);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Falls back to the first type so the spinner always has a selection.
            adapterView.setSelection(0);
        }
    }

    /**
     * selectedPosition marks the highlighted item. selectionPending stays true until the first
     * click, so a first tap on the already-highlighted item 0 still builds its fields; submit also
     * reads it to choose which type to report.
     */
    private class TextToContentTypeAdapter extends RecyclerView.Adapter<TextToContentTypeAdapter.TypeViewHolder> {
        private int selectedPosition = 0;
        private boolean selectionPending = true;
        private Context context;
        private List<String> items;

        public TextToContentTypeAdapter(Context context, List<String> items) {
            this.context = context;
            this.items = new ArrayList<>();
            this.items = items;
        }

        @Override
        public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TypeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.text_to_content_type_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TypeViewHolder holder, final int viewType) {
            // Uses the holder's current adapter position, which the click listener captures as the
            // item to select.
            final int position = holder.getAdapterPosition();
            final String item = items.get(position);

            holder.label.setText(item);

            // The selected item gets red bold text with a red bottom border; the others get gray
            // normal text on a transparent background.
            if (selectedPosition == position) {
                holder.label.setTextColor(ContextCompat.getColor(context, R.color.welderex_red));
                holder.label.setTypeface(holder.label.getTypeface(), Typeface.BOLD);
                holder.label.setBackground(getResources().getDrawable(R.drawable.bottom_border_welderex_red));
            } else {
                holder.label.setTextColor(ContextCompat.getColor(context, R.color.gray_dk));
                holder.label.setTypeface(holder.label.getTypeface(), Typeface.NORMAL);
                holder.label.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Acts only on a new item or on the first click. Both old and new positions
                    // are notified so each redraws with its new style.
                    if (selectedPosition != position || selectionPending) {
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                        notifyItemChanged(selectedPosition);

                        // Re-reads the gallery flag for the clicked type; the image count and
                        // text-to-speech flag stay as they were.
                        allowGalleryImages = readAllowGalleryImages(item);

                        buildFieldsForType(detailsHolder, allowGalleryImages, numOfGalleryImages, allowTextToSpeech, item);

                        selectionPending = false;
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows as empty.
            return items != null ? items.size() : 0;
        }

        /**
         * Does not notify the adapter; setupTypeList calls it before attaching the adapter, so the
         * first layout already sees the list.
         */
        public void replaceItems(List<String> items) {
            this.items = items;
            this.selectedPosition = 0;
        }

        /**
         * Throws when the list is empty, since position 0 would not exist.
         */
        public String getSelectedItem() {
            return this.items.get(this.selectedPosition);
        }

        public class TypeViewHolder extends RecyclerView.ViewHolder {
            public TextView label;

            public TypeViewHolder(View itemView) {
                super(itemView);
                this.label = (TextView) itemView.findViewById(R.id.type_text);
            }
        }
    }

    /**
     * Sets up the horizontal, non-reversed type list with every config type, highlighting the
     * first.
     */
    private void setupTypeList() {
        textToContentTypeManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        textToContentTypeAdapter = new TextToContentTypeAdapter(context, new ArrayList<>());
        textToContentTypeListView.setLayoutManager(textToContentTypeManager);
        textToContentTypeAdapter.replaceItems(allTextToContentTypes);
        textToContentTypeListView.setAdapter(textToContentTypeAdapter);
    }

    /**
     * Clears the container, then builds fields for each config entry whose type equals the name
     * exactly; here case matters, unlike the flag lookups. Each "data" item must carry name,
     * value, max_chars, num_of_lines and input_id, or the JSONException is rethrown. Names
     * starting "text_" become labels and names starting "edittext_" become inputs. Image rows and
     * the text-to-speech row follow.
     */
    private void buildFieldsForType(LinearLayout detailContainer, boolean allowGalleryImages, int numOfGalleryImages, boolean showOptional, String selectedTextToContentType) {
        // Without a config the existing views are left in place; onDetach clears the config, so
        // calls after detach end here.
        if (textToContentJson == null) return;

        if (detailContainer != null) {
            if (detailContainer.getChildCount() > 0) {
                detailContainer.removeAllViewsInLayout();
            }
        }

        totalFields = 0;

        JSONArray textToContentJsonArray;
        try {
            textToContentJsonArray = textToContentJson.getJSONArray("text_to_content_array");

            for (int i = 0; i < textToContentJsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) textToContentJsonArray.get(i);

                String jType = jsonObject.getString("type");
                if (!TextUtils.isEmpty(jType) && selectedTextToContentType.equals(jType)) {
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject obj = jsonArray.getJSONObject(j);
                        String name = obj.getString("name");
                        String value = obj.getString("value");
                        int maxChar = obj.getInt("max_chars");
                        int numOfLine = obj.getInt("num_of_lines");
                        String inputId = obj.getString("input_id");

                        // getLayoutParams is non-null only after addView, which gives the label
                        // default LinearLayout params; the cast and resize therefore come after
                        // adding it.
                        if (name.startsWith("text_")) {
                            TextView textView = new TextView(context);
                            textView.setTag(inputId);
                            textView.setText(value);
                            textView.setLines(numOfLine);
                            detailContainer.addView(textView);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();

                            params.width= LinearLayout.LayoutParams.WRAP_CONTENT;
                            params.height= LinearLayout.LayoutParams.WRAP_CONTENT;
                            textView.setLayoutParams(params);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                            textView.setTextColor(ContextCompat.getColor(context, R.color.gray_30percent_transparent));
                            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                        }

                        // The EditText hint comes from "value" and its tag from "input_id", which
                        // becomes its key in getFields.
                        if (name.startsWith("edittext_")) {
                            totalFields++;
                            EditText dynamicET = createEditText(value, maxChar, inputId, "");
                            configureEditText(numOfLine, dynamicET);
                            setMaxLength(maxChar, dynamicET);
                            detailContainer.addView(dynamicET);
                            // Uses the data index, so only the first data item gets a 16dp top
                            // margin; an input that follows a label gets 32dp.
                            setTextMargins(j, dynamicET);

                            // Checks the type passed at creation, not the type being built, then
                            // prefills an "$Input1" field, matched ignoring case, with the event
                            // description.
                            if (isQuoteContent() || isAskContent()) {
                                if (inputId.equalsIgnoreCase("$Input1")) {
                                    //set the description in the edit text field.
                                    String eventDesc = selectedEventsData.getEventDesc();
                                    if (!TextUtils.isEmpty(eventDesc)) {
                                        WelderexHelper.identity(eventDesc);
                                        dynamicET.setText(eventDesc);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // Writes into imageSelectionViewId, so the count passed in must not exceed that array's
        // length, set in onCreateView or buildFieldsFromJson.
        if (allowGalleryImages) {
            for (int y = 0; y < numOfGalleryImages; y++) {
                imageSelectionViewId[y] = View.generateViewId();
                addBackgroundImageRow(y, imageSelectionViewId[y], detailContainer);
            }
        }

        if (showOptional && isTemplateTypeTwo()) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            AppCompatCheckBox checkBox = createTtsCheckbox();
            linearLayout.addView(checkBox);
            setCheckboxMargin(checkBox);

            TextView optional = createOptionalLabel();
            linearLayout.addView(optional);
            setOptionalLabelMargin(optional);

            //create a horizontal LL and then add the checkbox to it
            //and then add it to detailContainer
            detailContainer.addView(linearLayout);
        }

        detailContainer.invalidate();
    }

    /**
     * A count above 1 switches to multi-line text input without horizontal scrolling; either way
     * the field is fixed at that many lines. For example, 3 gives a three-line box and 1 a
     * single-line field.
     */
    private void configureEditText(int numOfLine, EditText dynamicET) {
        if (numOfLine > 1) {
            dynamicET.setSingleLine(false);
            dynamicET.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            dynamicET.setHorizontallyScrolling(false);
        } else {
            dynamicET.setSingleLine(true);
        }
        dynamicET.setLines(numOfLine);

        dynamicET.setGravity(Gravity.START | Gravity.TOP);
        dynamicET.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        dynamicET.setTextColor(ContextCompat.getColor(context, R.color.black));
    }

    /**
     * Must run after addView, which sets the params being cast. Index 0 gives a 16dp top margin
     * and any other index 32dp; the width fills the parent.
     */
    private void setTextMargins(int j, EditText dynamicET) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dynamicET.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        params.setMargins(0, AppUtils.dpToPx(j == 0 ? 16 : 32), 0, 0);
        dynamicET.setLayoutParams(params);
    }

    /**
     * Gates the text-to-speech checkbox row.
     */
    private boolean isTemplateTypeTwo() {
        return selectedEventsData.getTemplateType() == 2;
    }

    /**
     * First match wins in the order pitch, quote, poem, ask. contains is case-sensitive, so
     * "Quote" matches only through equalsIgnoreCase, while "Quote_long" matches nothing and keeps
     * the default header.
     */
    private String getHeaderText(String selectedType) {

        String header = getResources().getString(R.string.content_text);

        if (selectedType.contains("pitch") || selectedType.equalsIgnoreCase("pitch")) {
            header = getResources().getString(R.string.pitch_content);
        } else if (selectedType.contains("quote") || selectedType.equalsIgnoreCase("quote")) {
            header = getResources().getString(R.string.quote_content);
        } else if (selectedType.contains("poem") || selectedType.equalsIgnoreCase("poem")) {
            header = getResources().getString(R.string.poem_content);
        } else if (selectedType.contains("ask") || selectedType.equalsIgnoreCase("ask")) {
            header = getResources().getString(R.string.question_content);
        }

        return header;
    }

    /**
     * The hint is hintText when non-empty, otherwise the placeholder, followed by the limit. For
     * example, an empty hint, "$title" and 350 give "$title (Max 350 characters)". The tag becomes
     * the field's key in getFields.
     */
    private EditText createEditText(String hintPlaceholder, int maxChars, String key, String hintText) {
        EditText editText = new EditText(context);
        editText.setTag(key);
        String modifiableHintText = String.copyValueOf(hintText.toCharArray());
        editText.setHint(((!TextUtils.isEmpty(modifiableHintText)) ? modifiableHintText : hintPlaceholder) + " (Max " + maxChars + " characters)");
        // Starts as plain single-class text with a Done action; configureEditText may then replace
        // the input type for multi-line fields.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
        return editText;
    }

    /**
     * Small bold gray "optional" label on white, placed beside checkboxes and image buttons.
     */
    private TextView createOptionalLabel() {
        TextView textView = new TextView(context);
        textView.setText(getResources().getString(R.string.optional_with_bracket));
        textView.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        textView.setTextColor(ContextCompat.getColor(context, R.color.gray_30percent_transparent));
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        return textView;
    }

    /**
     * Starts checked without writing the field. Callers build this row only while
     * allowTextToSpeech is true, so the two agree; after that the listener keeps them in step.
     * Unchecking leaves the flag false, and later rebuilds then leave this row out.
     */
    private AppCompatCheckBox createTtsCheckbox() {
        AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
        checkBox.setChecked(true);
        checkBox.setText("Allow Text To Speech");
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allowTextToSpeech = isChecked;
            }
        });
        return checkBox;
    }

    /**
     * Called after the checkbox is added to its row, so its LinearLayout params exist.
     */
    private void setCheckboxMargin(AppCompatCheckBox checkBox) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) checkBox.getLayoutParams();
        params.setMargins(0, AppUtils.dpToPx(32), 0, 0);
        checkBox.setLayoutParams(params);
    }

    private void setOptionalLabelMargin(TextView textView) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.setMargins(AppUtils.dpToPx(16), AppUtils.dpToPx(32), 0, 0);
        textView.setLayoutParams(params);
    }

    /**
     * The label ends with the zero-based row number. The request code is a fixed base plus the
     * row, and onActivityResult matches it back to the same row.
     */
    private Button createChangeImageButton(final int row) {
        Button button = new Button(context);
        button.setText(getResources().getString(R.string.change_image) + row);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Started from the fragment, so the result reaches this fragment's
                // onActivityResult.
                startActivityForResult(pickIntent, 7462 + row);
            }
        });
        return button;
    }

    /**
     * Keeps the other margins at zero; the params exist only once the button is in its row.
     */
    private void setButtonTopMargin(Button button, int topMargin) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.setMargins(0, topMargin, 0, 0); //substitute parameters for left, top, right, bottom
        button.setLayoutParams(params);
    }

    /**
     * Adds two rows to the container. The first holds the pick button and an optional label and
     * takes the given id. The second is tagged with the holder tag plus the row number and holds a
     * hidden 100dp preview and a hidden 48dp remove button; onActivityResult finds it by that tag.
     */
    private void addBackgroundImageRow(int row, int tag, LinearLayout detailContainer) {
        LinearLayout parentRow = new LinearLayout(context);
        parentRow.setId(tag);
        parentRow.setOrientation(LinearLayout.HORIZONTAL);

        Button button = createChangeImageButton(row);
        parentRow.addView(button);
        setButtonTopMargin(button, WelderexHelper.dpToPx(32));

        TextView optional = createOptionalLabel();
        parentRow.addView(optional);
        setOptionalLabelMargin(optional);

        detailContainer.addView(parentRow);

        // Only the bottom margin changes, to 16dp; the other margins are kept.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parentRow.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, AppUtils.dpToPx(16));
        parentRow.setLayoutParams(params);

        ImageView imageView = createBackgroundPreview(row);
        Button removeButton = createRemoveButton(row, imageView);

        LinearLayout linearLayout = new LinearLayout(context);
        // The row number makes the tag unique per row, for example the holder tag followed by 0
        // for row 0.
        linearLayout.setTag(TAG_BACKGROUND_IMAGE_HOLDER +row);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(imageView);
        linearLayout.addView(removeButton);

        // Sized and spaced after being added to the holder row, which gives it LinearLayout
        // params.
        LinearLayout.LayoutParams paramsImageView = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        paramsImageView.setMargins(0, WelderexHelper.dpToPx(16), 0, WelderexHelper.dpToPx(16));
        paramsImageView.width = WelderexHelper.dpToPx(100);
        paramsImageView.height = WelderexHelper.dpToPx(100);
        imageView.setLayoutParams(paramsImageView);

        LinearLayout.LayoutParams paramsRemoveButton = (LinearLayout.LayoutParams) removeButton.getLayoutParams();
        paramsRemoveButton.setMargins(WelderexHelper.dpToPx(16), 0, 0, 0); //left,top,right,bottom
        paramsRemoveButton.width = WelderexHelper.dpToPx(48);
        paramsRemoveButton.height = WelderexHelper.dpToPx(48);
        // Centers the remove button vertically beside the 100dp preview.
        paramsRemoveButton.gravity = Gravity.CENTER_VERTICAL;
        removeButton.setLayoutParams(paramsRemoveButton);

        detailContainer.addView(linearLayout);
    }

    /* special tag for the views to be searched by*/
    private static final String TAG_BACKGROUND_IMAGE_PREVIEW = "TAG_BACKGROUND_IMAGE_PREVIEW";
    private static final String TAG_BACKGROUND_IMAGE_HOLDER = "TAG_BACKGROUND_IMAGE_HOLDER";
    private static final String TAG_REMOVE_BACKGROUND_IMAGE = "TAG_REMOVE_BACKGROUND_IMAGE";

    /**
     * Crops the picked image to fill the preview; it stays hidden until onActivityResult sets an
     * image.
     */
    private ImageView createBackgroundPreview(int row) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setTag(TAG_BACKGROUND_IMAGE_PREVIEW + row);
        imageView.setVisibility(View.GONE);
        return imageView;
    }

    /**
     * The single-element array lets the click listener refer to the button it belongs to. A click
     * hides the preview and the button, clears this row's path, and also clears the latest path
     * shared by all rows.
     */
    private Button createRemoveButton(int row, ImageView imageView) {
        final Button[] button = {new Button(context, null, R.style.IconThemeTexView)};
        button[0].setTag(TAG_REMOVE_BACKGROUND_IMAGE + row);
        button[0].setText(getResources().getString(R.string.icon_close_without_circle));
        button[0].setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        button[0].setVisibility(View.GONE);
        AppUtils.applyIconFont(button[0], context);
        final int pos = row;
        button[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView.setVisibility(View.GONE);
                button[0].setVisibility(View.GONE);

                selectedBackgroundImagePath = null;
                selectedBackgroundImagePaths[pos] = null;
            }
        });
        return button[0];
    }

    /**
     * Replaces any existing filters with one length cap. With 350, input stops at 350 characters,
     * matching the number shown in the hint.
     */
    private void setMaxLength(int maxLength, EditText editText) {
        editText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(maxLength)
        });
    }

    /**
     * These two read the type stored at creation, while isAskType and isQuoteType test the name
     * they are given.
     */
    private boolean isQuoteContent() {
        return selectedTextToContentType.equalsIgnoreCase("quote");
    }

    private boolean isAskContent() {
        return selectedTextToContentType.equalsIgnoreCase("ask");
    }

    private boolean isAskType(String toContentType) {
        return toContentType.equalsIgnoreCase("ask");
    }

    private boolean isQuoteType(String toContentType) {
        return toContentType.equalsIgnoreCase("quote");
    }

    /**
     * Description of the event passed at creation, used to prefill "$Input1".
     */
    private String getEventDescription() {
        return selectedEventsData.getEventDesc();
    }

    /**
     * The event is stored as a string made by Gson and read back with Gson in onCreate.
     */
    public static TextToContentFragment newInstance(EventsDataDTO eventsDataDTO, String selectedTextToContentType, String textToContentJson) {
        // The event is stored as Gson JSON and the config as its raw string; onCreate parses both.
        TextToContentFragment fragment = new TextToContentFragment();
        Bundle args = new Bundle();

        Gson serializer = new Gson();
        args.putString(PARAM_SELECTED_TEMPLATE_DTO, serializer.toJson(eventsDataDTO));
        args.putString(PARAM_SELECTED_TEXT_TO_CONTENT_TYPE, selectedTextToContentType);
        args.putString(PARAM_TEXT_TO_CONTENT_JSON, textToContentJson);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing once the listener is cleared in onDetach.
     */
    public void goBack() {
        if (listener != null) {
            listener.onBack();
        }
    }

    /**
     * Only runs while a listener is attached. If fewer inputs are filled than were built, for
     * example 2 of 3, it shows a toast and stops. Two inputs sharing a tag collapse into one map
     * entry, so a form with such a pair cannot pass.
     */
    public void submit() {
        if (listener != null) {
            allFields = getFields(detailsHolder);

            if (allFields.size() != totalFields) {
                AppUtils.showLongToast(getResources().getString(R.string.please_fill_all_fields), context);
                return;
            }

            // Before any list click, the type passed at creation is reported; after one, the
            // highlighted list item is reported.
            String submitType = textToContentTypeAdapter.selectionPending ? selectedTextToContentType : textToContentTypeAdapter.getSelectedItem();

            if (allowGalleryImages) {
                listener.onTextToContentSubmit(submitType, selectedEventsData, selectedBackgroundImagePath, selectedBackgroundImagePaths, allowTextToSpeech, allFields);
            } else {
                listener.onTextToContentSubmit(submitType, selectedEventsData, selectedBackgroundImagePath, selectedBackgroundImagePaths, allowTextToSpeech, allFields);
            }
        }
    }

    /**
     * Only direct children that are EditText count; rows such as the checkbox or image rows are
     * skipped. Empty values are left out, which is how submit detects unfilled fields.
     */
    private Map<String, String> getFields(LinearLayout detailsHolder) {
        if (detailsHolder == null || detailsHolder.getChildCount() == 0) {
            return new HashMap<>();
        }

        Map<String, String> fieldMap = new HashMap<>();

        for (int i = 0; i < detailsHolder.getChildCount(); i++) {
            View child = detailsHolder.getChildAt(i);
            if (child instanceof EditText) {
                EditText et = (EditText) child;
                String value = et.getText().toString();

                if (!TextUtils.isEmpty(value)) {
                    String key = et.getTag().toString();
                    fieldMap.put(key, value);
                }
            }
        }

        return fieldMap;
    }

    /**
     * Handles only successful picks that carry data. The loop maps the request code back to its
     * row; codes outside the current row range are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data != null) {
                for (int i = 0; i < numOfGalleryImages; i++) {
                    if (requestCode == 7462 + i) {
                        Uri uri = data.getData();
                        // A resolved non-empty path is stored in both the row slot and the latest
                        // path, and the row's preview and remove button are shown. An unresolved
                        // path clears that row instead.
                        String imgPath = WelderexHelper.getFilePathFromUri(context, uri);
                        if (imgPath != null && !imgPath.equals("")) {
                            selectedBackgroundImagePath = imgPath;
                            selectedBackgroundImagePaths[i] = imgPath;

                            // The holder is found by its row tag, then the preview and remove
                            // button inside it by their own row tags.
                            LinearLayout holder = detailsHolder.findViewWithTag(TAG_BACKGROUND_IMAGE_HOLDER +i);
                            ImageView imagePreview = holder.findViewWithTag(TAG_BACKGROUND_IMAGE_PREVIEW + i);
                            Button removeBtn = holder.findViewWithTag(TAG_REMOVE_BACKGROUND_IMAGE+i);

                            if (imagePreview != null) {
                                imagePreview.setVisibility(View.VISIBLE);
                                // The preview shows the picked URI itself, not the resolved path.
                                imagePreview.setImageURI(uri);
                            }
                            if (removeBtn != null) {
                                removeBtn.setVisibility(View.VISIBLE);
                            }

                        } else {
                            selectedBackgroundImagePath = null;
                            selectedBackgroundImagePaths[i] = null;
                        }
                    }
                }
            }
        }

    }

    /**
     * The host activity must implement TextToContentListener or attaching throws. Its context is
     * kept for building views at runtime.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TextToContentListener) {
            listener = (TextToContentListener) context;
            this.context = context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Dispatches by view id to back or submit.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                goBack();
                break;
            case R.id.btn_submit:
                submit();
                break;
        }
    }

    /**
     * Without arguments nothing is parsed and the fields stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String templateDTOString = getArguments().getString(PARAM_SELECTED_TEMPLATE_DTO);
            Gson serializer = new Gson();
            // Restores the event that newInstance stored as Gson JSON.
            selectedEventsData = serializer.fromJson(templateDTOString, EventsDataDTO.class);
            try {
                // A bad widget or extra-info string only logs its error, leaving that field null.
                if (!TextUtils.isEmpty(selectedEventsData.getMultipleWidgets())) {
                    multipleWidgets = new JSONArray(selectedEventsData.getMultipleWidgets());
                }
                if (selectedEventsData.getExtraInfo() != null) {
                    extraInfo = new JSONObject(selectedEventsData.getExtraInfo().toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            selectedTextToContentType = getArguments().getString(PARAM_SELECTED_TEXT_TO_CONTENT_TYPE);
            // Every platform line separator is removed before parsing, including any inside string
            // values.
            String strJson = getArguments().getString(PARAM_TEXT_TO_CONTENT_JSON).replace(System.getProperty("line.separator"), "");
            try {
                textToContentJson = new JSONObject(strJson);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Order matters: the types load before the spinner and list use them, and the flags and path
     * arrays are set before buildFieldsFromJson, which resizes the arrays from the widget count.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_to_content, container, false);
        backButton = (TextView) view.findViewById(R.id.btn_back);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        headerText = (TextView) view.findViewById(R.id.text_page_header);
        textToContentTypeSpinner = (AppCompatSpinner) view.findViewById(R.id.spinner_text_to_content_type);
        detailsHolder = (LinearLayout) view.findViewById(R.id.layout_details_holder);
        // One shared list backs both the spinner and the horizontal list.
        allTextToContentTypes = loadContentTypes();

        setupTypeSpinner(textToContentTypeSpinner, allTextToContentTypes);
        textToContentTypeListView = (RecyclerView) view.findViewById(R.id.recyclerview_text_to_content_type);
        setupTypeList();

        backButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        selectedBackgroundImagePath = null;
        //check if the selected type has the flag to allow gallery images
        allowGalleryImages = readAllowGalleryImages(selectedTextToContentType);
        numOfGalleryImages = readGalleryImageCount(selectedTextToContentType);
        selectedBackgroundImagePaths = new String[numOfGalleryImages];
        imageSelectionViewId = new Integer[numOfGalleryImages];

        // Throws when the matched type lacks "allow_text_to_speech".
        allowTextToSpeech = readAllowTextToSpeech(selectedTextToContentType);
        // The header follows the type passed at creation and does not change when another type is
        // picked.
        headerText.setText(getHeaderText(selectedTextToContentType));

        // From here on the template's extraInfo flag decides; without that flag text to speech
        // stays off.
        allowTextToSpeech = false;
        if (extraInfo != null) {
            readTtsFlag(extraInfo);
        }

        // Without a widget array the container stays empty until a type is picked in the spinner
        // or the list.
        if (multipleWidgets != null) {
            buildFieldsFromJson(detailsHolder, multipleWidgets, allowTextToSpeech, selectedTextToContentType);
        }

        return view;
    }

    /**
     * Reads the flag only when the key exists; optBoolean yields false for a value it cannot read
     * as a boolean.
     */
    private void readTtsFlag(JSONObject extraInfo) {
        if (extraInfo.has("ttsAllowedInTemplate")) {
            allowTextToSpeech = extraInfo.optBoolean("ttsAllowedInTemplate", false);
        }
    }

    /**
     * Drops the listener, views, context and config; with no listener, submit and goBack do
     * nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        backButton = null;
        submitButton = null;
        textToContentJson = null;
        allFields = null;
        allTextToContentTypes = null;
        detailsHolder = null;
        textToContentTypeSpinner = null;
        context = null;
        selectedBackgroundImagePath = null;
    }

    /**
     * Implemented by the host activity; it receives the submitted form or the back request.
     */
    public interface TextToContentListener {

        /**
         * The path array may contain null slots for rows without an image. allFields maps each
         * filled EditText's tag to its text.
         */
        void onTextToContentSubmit(String selectedTextToContentType, EventsDataDTO selectedTemplate, String selectedBackgroundImagePath, String[] selectedBackgroundImagePaths, boolean allowTextToSpeech, Map<String, String> allFields);

        void onBack();
    }
}
