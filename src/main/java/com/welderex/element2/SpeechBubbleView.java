/*
 * Builds an editable speech-bubble text element for the story creator and turns its look into a
 * saved bitmap. setupViews inflates the EditText and wires a focus listener and a line-limit text
 * watcher. setContent reads a JSON command object to apply background, colours, font, padding,
 * size, line limit and gravity, and records each value with putProperty. Toolbar actions call the
 * next* methods to cycle styles, which set hasPendingChange. refresh draws the view into a bitmap
 * 50 ms after it is asked to, saveBitmap writes it as WEBP under the element's CSS id, and
 * onLoadFinished counts these captures. FontDownloadTask fetches font files in the background, one
 * after another.
 */
package com.welderex.element2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welderex.CreatorActivity;
import com.welderex.creator.ElementTabsBuilder;
import com.welderex.element.BaseElement;
import com.welderex.custom.CustomEditText;
import com.welderex.database.AppDatabase;
import com.welderex.feed.callbacks.ViewCallbacks;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.StoryFields;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.FileDownloader;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.MediaUtils;
import com.live.hootout.R;

import app.profile.model.DisplayDto;
import app.profile.model.SlideHolderDto;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;

public class SpeechBubbleView extends ElementView {

    /**
     * Assigned in setupViews from the inflated speech_bubble layout and also held in view, so both
     * refer to one widget; the constructors use it right after super returns, so it is set by
     * then.
     */
    public CustomEditText editText;

    /**
     * The set that nextBubbleBackground cycles through; setContent can replace it with a
     * template's array. The colour returned for position n is bubbleBgColors[n], so the two arrays
     * are read with the same index.
     */
    private int[] bubbleDrawables = {
            R.drawable.bubble1,
            R.drawable.bubble1_1,
            R.drawable.bubble1_2,
            R.drawable.bubble1_3,
            R.drawable.bubble1_4
    };

    /**
     * These strings are only returned to the caller by nextBubbleBackground; the view's background
     * stays the drawable, not this colour.
     */
    private String[] bubbleBgColors = {
            "#00000000",
            "#cf2424",
            "#000000",
            "#41B3E8",
            "#ffffff",
            "#fffb00",
            "#8a3ab9",
            "#c8232c",
            "#3b5998",
            "#b3c8cb",
            "#fa5754",
            "#d6df22",
    };

    /**
     * fontIndex points into fontNames, fontColorIndex into fontColors, bgColorIndex into bgColors,
     * and bgImageIndex into bubbleDrawables when cycling; bgResId is the drawable resource
     * currently on the view. All start at 0.
     */
    int fontIndex, fontColorIndex, bgImageIndex, bgColorIndex,bgResId;

    /**
     * Cycled by nextFontColor and replaceable by a template's "font-color" array. Entries repeat,
     * so a lookup by value in setContent stops at the first match.
     */
    private String[] fontColors = {
            "#FE9603",
            "#8600FC",
            "#00EBF9",
            "#00EBF9",
            "#FF5252",
            "#1FF30F",
            "#ffffff",
            "#000000",
            "#271d66",
            "#595959",
            "#FFE578",
    };

    /**
     * Cycled by nextBackgroundColor only while bgColorMode is on. Entries with eight hex digits
     * carry alpha first, which Color.parseColor accepts, so "#4D000000" is a see-through black.
     */
    private String[] bgColors = {
            "#00000000",
            "#FE9603",
            "#00000033",
            "#00EBF9",
            "#00EBF9",
            "#FF5252",
            "#1FF30F",
            "#ffffff",
            "#000000",
            "#4D000000",

            "#59fe3939",
            "#4Ddb0000",
            "#4Dfff200",
    };

    /**
     * Text captured when the field gains focus.
     */
    private String lastText;
    /**
     * Filled from the availablefonts resource array in both constructors; fontIndex and
     * downloadFont index into it.
     */
    private String[] fontNames = null;
    /**
     * The last parsed content object, kept so refresh can ask isLimited about it later.
     */
    private JsonObject elementData;
    /**
     * Line count above which the text watcher undoes an edit; MAXLINE in setContent changes it.
     */
    private int maxLines = 15;
    /**
     * -1000 means no position is saved. refreshDelayed stores the translationY here before lifting
     * the bubble; focus loss animates back only when the value is above 0 and then resets it to
     * -1000.
     */
    private float savedY = -1000;
    /**
     * Y position the bubble is moved to while editing, computed by updateLowerHalf.
     */
    private float targetY = 0;
    private boolean inLowerHalf = false;
    /**
     * When true, nextBackgroundColor cycles bgColors instead of bubble drawables; set by the
     * CHNGFONTCOLOR key and never cleared here.
     */
    private boolean bgColorMode = false;
    /**
     * Set by the next* methods and matchesAction, cleared at the start of refresh; the focus-loss
     * path uses it to choose between refresh and applyCurrentSize.
     */
    private boolean hasPendingChange = false;
    /**
     * Only cycleGravity reads and writes this; the GRAVITY key in setContent does not update it,
     * so cycling always continues from this field's value.
     */
    private int gravity = Gravity.CENTER;

    /**
     * After each capture this holds just the captured text, so refresh can skip a repeat capture
     * of the same text.
     */
    private ArrayList<String> lastTexts = new ArrayList<>();
    /**
     * One-shot flag read and cleared by refresh: it forces a recapture even when the text matches
     * the last one.
     */
    private boolean forceUpdate = false;
    /**
     * One-shot flag that makes refresh ignore both of its skip checks; set after an alpha change
     * or a width cap.
     */
    private boolean forceRedraw = false;
    /**
     * Created at most once per instance by setContent and left non-null afterwards, even after it
     * is cancelled or finishes.
     */
    private CountDownTimer idleTimer = null;

    /**
     * Holds the view through a WeakReference so a pending download does not keep a discarded view
     * in memory. On success it calls downloadFont with its own position, which starts the download
     * of the font after it, so fonts arrive one by one until the list ends or a file already
     * exists.
     */
    private static class FontDownloadTask extends AsyncTask<String, Void, Boolean> {
        private WeakReference<SpeechBubbleView> textRef;
        private File fileTarget;
        private String fileName;
        private int index;

        FontDownloadTask(SpeechBubbleView referenceView, File target, String name, int position) {
            this.textRef = new WeakReference<>(referenceView);
            this.fileTarget = target;
            this.fileName = name;
            this.index = position;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // If the view has gone away, nothing is downloaded.
            ElementView view = textRef.get();
            if (view == null)
                return null;

            String sourceUrl = args[0];
            AppDatabase db = AppDatabase.getInstance(CreatorActivity.controller.getActivity());

            // The downloader's progress and length callbacks are left empty; only the boolean
            // result of download is used.
            FileDownloader downloader = new FileDownloader(db) {
                @Override
                public void onProgress(int progress) {

                }

                @Override
                public void onTotalLength(int totalLength) {

                }
            };

            boolean success = downloader.download(sourceUrl, fileTarget);
            // On failure a second attempt is made, writing to a file named fileName under the
            // Assets external files directory.
            if(!success) {
                File file = new File(view.hostContext.getExternalFilesDir("Assets"), fileName);
                success = downloader.download(sourceUrl, file);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            SpeechBubbleView view = textRef.get();
            if (view == null)
                return;

            // A failed download ends the chain; later fonts wait until downloadFont is called
            // again.
            if (success) {
                view.downloadFont(index);
            }
        }
    }

    /**
     * Builds a new SlideHolderDto whose DisplayDto gets a freshly generated CSS id and the
     * override flag, replacing any holder set earlier; the listener is also registered for
     * after-edit notifications.
     */
    public SpeechBubbleView(Context context, ViewCallbacks listener, boolean locked) {
        super(context, listener, locked);

        editText.setAfterEditNotification(listener);
        fontNames = context.getResources().getStringArray(R.array.availablefonts);

        item = new SlideHolderDto();
        DisplayDto slideElement = new DisplayDto();
        slideElement.setId(2);
        slideElement.setCssId(generateId());
        slideElement.setOverrideCss(true);
        item.setInstanceOf(3);
        item.setDisplay(slideElement);
    }

    /**
     * Unlike the other constructor, this one does not create a SlideHolderDto itself.
     */
    public SpeechBubbleView(Context context, ViewCallbacks listener, boolean locked, String text) {
        super(context, listener, locked, text);

        fontNames = context.getResources().getStringArray(R.array.availablefonts);
        editText.setAfterEditNotification(listener);
    }

    /**
     * Set to 150 in setContent for limited elements; refresh and the layout listener subtract it
     * together with the x position when capping the width.
     */
    private float widthOffset = 0f;
    /**
     * Read from "elem_scalesize"; only refresh multiplies the measured width by it before the
     * overflow test, the layout listener does not.
     */
    private float scaleFactor = 1.0f;

    @Override
    protected void setupViews(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // view is set before super.setupViews runs, so the base setup already sees the inflated
        // EditText.
        editText = (CustomEditText) li.inflate(R.layout.speech_bubble, null);
        view = editText;

        super.setupViews(context);

        ((EditText)view).setHintTextColor(context.getResources().getColor(R.color.white));

        // The focus listener, the text watcher, the tag and a fresh SlideHolderDto are set up only
        // when no holder exists yet.
        if (item == null) {
            if (editMode) {
                view.setEnabled(false);
            }

            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (editMode)
                        return;

                    // While a capture is busy, focus is refused: the view stops being focusable
                    // and becomes focusable again one second later.
                    if (CreatorActivity.controller.getCaptureState().isBusy()) {
                        view.setFocusable(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setFocusable(true);
                                view.setFocusableInTouchMode(true);
                            }
                        }, 1000);

                        return;
                    }

                    boolean dataModified = false;
                    // On gaining focus the keyboard opens and the current text is remembered.
                    if (hasFocus) {
                        WelderexHelper.showKeyboard(editText);
                        lastText = editText.getText().toString();

                        listener.onDestroy();
                    } else {
                        // On losing focus, matchesAction first stores the typed text on the
                        // display object and reports whether it changed. When not previewing,
                        // refresh runs with forceUpdate and clears hasPendingChange, so the last
                        // check then usually calls applyCurrentSize; while previewing, refresh
                        // runs there only if a change is pending.
                        listener.onStart();

                        dataModified = matchesAction(editText.getText().toString());

                        // Only a saved position above 0 is animated back, over 900 ms, and not
                        // while the user is still interacting or a preview is running; the saved
                        // value is reset in every case.
                        if (savedY > 0) {
                            if (!interacting)
                                if (!CreatorActivity.controller.isPreviewing())
                                    view.animate().y(savedY).setDuration(900).start();

                            savedY = -1000;
                        }

                        if (!CreatorActivity.controller.isPreviewing()) {
                            CreatorActivity.controller.elementDimmer.setOthersAlpha(view, 1f);
                            CreatorActivity.controller.getEditToolbar().showEditTools(false, false);
                            forceUpdate = true;
                            refresh();
                        }

                        WelderexHelper.hideKeyboard(editText);

                        if (dataModified) {
                            putProperty("DEFAULT_TEXT", ((EditText) view).getText().toString());
                        }

                        if (hasPendingChange) {
                            refresh();
                        } else
                            applyCurrentSize();
                    }
                }

            });

            item = new SlideHolderDto();
            DisplayDto slideElement = new DisplayDto();
            slideElement.setId(2);
            slideElement.setCssId(generateId());
            slideElement.setOverrideCss(true);
            item.setInstanceOf(3);
            item.setDisplay(slideElement);

            view.setTag(this);

            editText.addTextChangedListener(new TextWatcher() {
                // Text as it stood before the current edit, used to undo an edit that goes over
                // the line limit.
                String previousText = null;

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    previousText = charSequence.toString();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Before the first layout there is no Layout, so no line check is made.
                    Layout layout = editText.getLayout();
                    if (layout != null) {
                        int numberLines = layout.getLineCount();
                        if (numberLines > maxLines) {
                            // Over the line limit, the text reverts to what it was before this
                            // edit, trimmed and sanitized. The cursor is placed at the end of the
                            // restored text.
                            String text = editable.toString();
                            String trimmed = sanitizeText(previousText.trim());
                            // setText runs this watcher again; the restored text was within the
                            // limit before the edit, so that inner pass does not normally undo
                            // anything.
                            editText.setText(trimmed);
                            try {
                                // setSelection throws if the index is outside the text, in which
                                // case the cursor goes to 0.
                                editText.setSelection(trimmed.length());
                            } catch (Exception e) {
                                editText.setSelection(0);
                                e.printStackTrace();
                            }
                            AppUtils.showLongToast("Text limit reached", context);
                        }
                    }
                }
            });
        }

        // A loading spinner GIF is shown as the background until setContent sets a real one; if it
        // cannot be decoded the background is left untouched.
        GifDrawable drawable = null;

        try {
            drawable = new GifDrawable(context.getResources(), R.drawable.loading_spinner);
        } catch (NullPointerException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }

        if (drawable != null) {
            view.setBackgroundDrawable(drawable);
        }
    }

    @Override
    public void applyFilter(int filterType, boolean forEditingTypes) {

    }

    @Override
    public boolean onPressStart() {
        return false;
    }

    @Override
    public boolean onDragMove() {
        return true;
    }

    @Override
    public void onElementTouch(MotionEvent event) {
        // Any touch on the element opens it for editing: refreshDelayed(false) binds the toolbar,
        // focuses the field and shows the keyboard.
        refreshDelayed(false);
    }

    @Override
    public boolean onTouchBegin() {
        return false;
    }

    @Override
    public boolean onTouchEnd() {
        return false;
    }

    @Override
    protected boolean notifyDragStart() {
        return super.notifyDragStart();
    }

    @Override
    public boolean notifyDragEnd() {
        return super.notifyDragEnd();
    }

    public void setAlphaValue(float alpha) {
        // forceRedraw makes the next refresh capture again even if the text is unchanged, so the
        // new alpha ends up in the bitmap.
        forceRedraw = true;
        view.setAlpha(alpha);
    }

    @Override
    public void setLayer(int layer) {
    }

    /**
     * The parameter shadows the view field and is used only as the Snackbar anchor. Only the first
     * clip item is read; a missing, empty or non-text clip shows the Snackbar.
     */
    public void pasteFromClipboard(View view) {
        ClipboardManager clipboard = (ClipboardManager) hostContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = clipboard.getPrimaryClip();

        if (data != null && data.getItemCount() > 0) {
            CharSequence clipText = data.getItemAt(0).getText();
            String content = clipText == null ? "" : clipText.toString();
            if (content.length() > 0) {
                String sanitized = sanitizeText(content);
                editText.setText(sanitized);
                // The display object gets the raw clip text through matchesAction, while the field
                // and DEFAULT_TEXT get the sanitized form.
                matchesAction(content);
                putProperty("DEFAULT_TEXT", sanitized);
                return;
            }
        }

        Snackbar.make(view, "Copy any text to paste", Snackbar.LENGTH_LONG).show();
    }

    private void applyCurrentSize() {
        View current = getView();
        int width = current.getWidth();
        int height = current.getHeight();
        // Only an element that has been laid out, with width above 0, is measured again.
        if (current != null && width > 0) {
            measure(width, height);
        }
    }

    // Remembers whether the element sits below the middle of the preview and where it should move to
    private void updateLowerHalf(float y) {
        // Example: cameraHeight 1920 and bottomInset 120 give middle 900; with a view 200 high
        // targetY is 700. A y of 800 gives a centre of 900, not below, while 801 counts as the
        // lower half.
        int middle = (CreatorMediaFragment.cameraHeight - CreatorMediaFragment.bottomInset) / 2;
        targetY = middle - view.getHeight();
        inLowerHalf = y + view.getHeight() / 2 > middle;
    }

    /**
     * True either for the two template types checked here, whatever data holds, or when data has a
     * non-null "isLim" entry of any value, even false. With null data only the template type
     * counts.
     */
    private boolean isLimited(JsonObject data) {

        EventsDataDTO event = CreatorActivity.controller.getEventsData();

        if (event != null
                && (event.getMajorTemplateType() == -5 || event.getMajorTemplateType() == -10)) {
            return true;
        }

        return data != null && data.has("isLim") && !data.get("isLim").isJsonNull();
    }

    @Override
    public void applyProperties(JsonObject fields) {
        try {
            // The colour must be a JSON number holding a packed colour int; anything else throws
            // and the exception is swallowed.
            if (fields != null && fields.has("color") && !fields.get("color").isJsonNull())
                editText.setTextColor(fields.get("color").getAsInt());
        } catch (java.lang.Exception e) {
            e.printStackTrace();
        }
    }

    public void downloadFont(int targetIndex) {
        // The index is checked against length - 1 because the font after targetIndex is the one
        // fetched; at the last index nothing happens.
        if (targetIndex >= fontNames.length - 1)
            return;

        // The file name is the last part of the font path, so "fonts/abc.ttf" becomes "abc.ttf".
        String[] parts = fontNames[targetIndex + 1].split("\\/");
        String fontFileName = parts[parts.length - 1];

        File target = new File(hostContext.getExternalFilesDir("Assets"), fontFileName);
        // A font already in the Assets folder is not fetched again, which also ends a download
        // chain.
        if (target.exists())
            return;

        String url = AppUtils.getFontUrl(fontFileName);
        // The task carries targetIndex + 1. Example: downloadFont(2) fetches fontNames[3], and on
        // success the task calls downloadFont(3), which fetches fontNames[4].
        FontDownloadTask downloader = new FontDownloadTask(this, target, fontFileName, targetIndex + 1);
        downloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private void saveBitmap(Bitmap bitmap) {
        // The bitmap's file name is the element's CSS id, so every capture overwrites the previous
        // file for this element.
        DisplayDto slideElement = item.getDisplay();
        String cssId = slideElement.getCssId();

        String path = ((("TEMP" + File.separator) + CreatorMediaFragment.fileName));
        WelderexHelper.saveBitmap(hostContext, bitmap, cssId, path, Bitmap.CompressFormat.WEBP);

        slideElement.setCssId(cssId);
        slideElement.setOverrideCss(true);

        // onLoadFinished is posted through runOnUiThread, so the load count and the callbacks it
        // triggers run on the UI thread.
        CreatorActivity.controller.getActivity().runOnUiThread(() -> {
            onLoadFinished();
        });
    }

    private int[] toIntArray(JsonArray array) {
        if (array == null || array.size() < 0)
            return null;

        int[] result = new int[array.size()];
        for (int n = 0; n < array.size(); n++) {
            // Each entry must be a JSON number; any other entry makes getAsInt throw.
            result[n] = array.get(n).getAsInt();
        }

        return result;
    }

    private String[] toStringArray(JsonArray array) {
        if (array == null || array.size() < 0)
            return null;

        String[] result = new String[array.size()];
        for (int n = 0; n < array.size(); n++) {
            // Each entry is turned into a plain string by jsonElementToString.
            result[n] = WelderexHelper.jsonElementToString(array.get(n));
        }

        return result;
    }

    @Override
    public void setContent(String content) {
        super.setContent(content);

        String data;
        int value;

        EditText textView = (EditText)view;

        textView.getText().toString();
        setVisible(true);

        // The parsed object is kept in elementData so refresh can later run the same isLimited
        // check.
        JsonObject commands = WelderexHelper.parseJsonObject(content);
        elementData = commands;

        // Limited elements get a layout listener that keeps the bubble from running past the right
        // edge of the camera area.
        if(isLimited(commands)) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            if (commands.has("font-size") && commands.get("font-size").isJsonPrimitive()
                    && commands.getAsJsonPrimitive("font-size").isNumber())
                commands.get("font-size").getAsInt();
            scaleFactor = 1f;
            if (commands.has("elem_scalesize")) {
                scaleFactor = commands.get("elem_scalesize").getAsFloat();
            }

            widthOffset = 150f;
            // Runs on every layout pass. While the shown text is a prefix of the stored text, an
            // element running past the edge is narrowed. Example: cameraWidth 1080, x 700 and
            // width 500 give 1200 > 1080, so the new width is 1080 - (700 + 150) = 230. Once the
            // text stops matching, the listener removes itself.
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    AppLog.verbose("SCALING_FACTOR", "onGlobalLayout  called");
                    String text = ((EditText) view).getText().toString();
                    AppLog.verbose("SCALING_FACTOR", "isTextApplied " + startsWithText(text));

                    if (startsWithText(text)) {
                        float elX = view.getX();
                        float elWidth = view.getMeasuredWidth();
                        float screenWidth = CreatorMediaFragment.cameraWidth;

                        AppLog.verbose("SCALING_FACTOR", "X position : " + Float.toString(elX));
                        AppLog.verbose("SCALING_FACTOR", "View's width : " + Float.toString(elWidth));
                        AppLog.verbose("SCALING_FACTOR", "Scale factor : " + Float.toString(scaleFactor));
                        AppLog.verbose("SCALING_FACTOR", "Screen Width : " + Float.toString(screenWidth));

                        if ((elX + elWidth) > screenWidth) {
                            float newWidth = screenWidth - (elX + widthOffset);
                            AppLog.verbose("SCALING_FACTOR", "Max width : " + Float.toString(newWidth));

                            ((EditText) view).setWidth((int) newWidth);
                            ((EditText) view).getLayoutParams().width = (int) newWidth;

                            ((EditText) view).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            view.measure((int) newWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // forceRedraw makes refresh capture at the new width even though the
                            // text is unchanged.
                            forceRedraw = true;
                            refresh();
                        }
                    }
                    else {
                        try {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // A background can be an array of drawable ids, a numeric resource id, or a string holding
        // a colour, an image URL or a resource id written as digits.
        if (commands.has("background") && !commands.get("background").isJsonNull() ) {
            if (commands.get("background").isJsonArray()) {
                bubbleDrawables = toIntArray(commands.getAsJsonArray("background"));
                // The template array replaces the set that nextBubbleBackground cycles through, and its
                // first entry becomes the current background.
                bgResId = bubbleDrawables[0];
                textView.setMaxWidth(600);
                // backgrounds from this set use almost the full screen width
                for (int x = 0; x < ElementTabsBuilder.chatBackgrounds.length; x += 1) {
                    if (bgResId == ElementTabsBuilder.chatBackgrounds[x]) {
                        bgImageIndex = x;
                        textView.setMaxWidth(CreatorMediaFragment.cameraWidth - 70);
                    }
                }
                view.setBackgroundResource(bgResId);
                putProperty("background", bgResId);
            }
            else if (commands.getAsJsonPrimitive("background").isNumber()) {
                // The id is looked up in both builder arrays. The chat list is checked second, so
                // an id found in both ends with the chat index and the wider limit of cameraWidth
                // - 70.
                bgResId = commands.get("background").getAsInt();

                for (int x = 0; x < ElementTabsBuilder.bubbleBackgrounds.length; x += 1) {
                    if (bgResId == ElementTabsBuilder.bubbleBackgrounds[x]) {
                        bgImageIndex = x;
                        textView.setMaxWidth(600);
                    }
                }

                for (int x = 0; x < ElementTabsBuilder.chatBackgrounds.length; x += 1) {
                    if (bgResId == ElementTabsBuilder.chatBackgrounds[x]) {
                        bgImageIndex = x;
                        textView.setMaxWidth(CreatorMediaFragment.cameraWidth - 70);
                    }
                }

                try {
                    view.setBackgroundResource(bgResId);
                } catch (Exception e) {
                    Toast.makeText(hostContext, "tell sam about this : " + bgResId, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                putProperty("background", bgResId);
            } else if (commands.getAsJsonPrimitive("background").isString()) {
                // A string starting with "#" is a colour, one starting with "http" is a remote
                // image, and anything else is parsed as a resource id.
                data = WelderexHelper.jsonElementToString(commands.get("background"));
                if (data.startsWith("#")) {
                    for (int n = 0; n < fontNames.length; n++) {
                        if (data.equals(bgColors[n])) {
                            bgColorIndex = n;
                            break;
                        }
                    }

                    view.setBackgroundColor(Color.parseColor(data));
                    putProperty("background", data);
                } else if (data.startsWith("http")) {
                    // The image is loaded without blocking and set as the background only when
                    // loading succeeds; the URL is stored as the property right away.
                    new MediaUtils() {
                        @Override
                        public void onImageLoaded(boolean completed, Uri filePath, int requestLevel) {
                            if (completed) {
                                String realPath = filePath.getPath();
                                Bitmap bitmap = SpeechBubbleView.this.loadBitmap(realPath);
                                BitmapDrawable background = new BitmapDrawable(bitmap);

                                textView.setBackground(background);
                            }
                        }
                    }.loadImageWithCallback(data, hostContext.getApplicationContext(), com.facebook.imagepipeline.common.Priority.HIGH);

                    putProperty("background", data);
                } else {
                    try {
                        // A string that is not a number throws here, and the whole block is
                        // skipped without changing the background.
                        value = Integer.parseInt(data);
                        bgResId = value;

                        for (int x = 0; x < ElementTabsBuilder.bubbleBackgrounds.length; x += 1) {
                            if (bgResId == ElementTabsBuilder.bubbleBackgrounds[x]) {
                                bgImageIndex = x;
                                textView.setMaxWidth(600);
                            }
                        }

                        for (int x = 0; x < ElementTabsBuilder.chatBackgrounds.length; x += 1) {
                            if (bgResId == ElementTabsBuilder.chatBackgrounds[x]) {
                                bgImageIndex = x;
                                textView.setMaxWidth(CreatorMediaFragment.cameraWidth - 70);
                            }
                        }

                        view.setBackgroundResource(bgResId);
                        putProperty("background", bgResId);

                    } catch (java.lang.Exception e) {
                    }
                }
            }
        }

        // Written on every call so the element is always marked as replaceable by its
        // DEFAULT_TEXT.
        putProperty("isReplacable", true);
        putProperty("replaceWith", "DEFAULT_TEXT");

        // Only a value starting with "#" is applied to the text, but every value is stored as a
        // string.
        if (commands.has("color") && !commands.get("color").isJsonNull()) {
            data = WelderexHelper.jsonElementToString(commands.get("color"));

            if (data.startsWith("#"))
                textView.setTextColor(Color.parseColor(data));

            putProperty("color", "" + data);
        }

        if (commands.has("DEFAULT_TEXT") && !commands.get("DEFAULT_TEXT").isJsonNull()) {
            data = WelderexHelper.jsonElementToString(commands.get("DEFAULT_TEXT"));

            // The template text is sanitized before it is shown and stored, as typed and pasted
            // text are.
            data = sanitizeText(data);

            textView.setText(data);
            putProperty("DEFAULT_TEXT", data);
        }

        if (commands.has("font-type") && !commands.get("font-type").isJsonNull()) {
            data = WelderexHelper.jsonElementToString(commands.get("font-type"));

            // fontIndex is updated only when the name is in fontNames; otherwise it keeps its old
            // value, while the font itself is still applied.
            for (int n = 0; n < fontNames.length; n++) {
                if (data.equals(fontNames[n])) {
                    fontIndex = n;
                    break;
                }
            }
            BaseElement.applyFont(view, hostContext, data, false);
            putProperty("font-type", data);
        }

        // A labelled block, so the break statements can leave the font-colour handling early.
        fontColorRead:
        {
            if (commands.has("font-color") && !commands.get("font-color").isJsonNull()) {
                if (commands.get("font-color").isJsonArray()) {
                    fontColors = toStringArray(commands.getAsJsonArray("font-color"));

                    if (fontColors == null)
                        break fontColorRead;

                    // An empty array would make this index -1 and throw.
                    data = fontColors[fontColors.length - 1];
                    textView.setTextColor(Color.parseColor(data));
                    putProperty("font-color", data);

                    // The last colour is applied and its index kept, so nextFontColor next
                    // wraps to 0. With three colours the index goes 2, then 0.
                    fontColorIndex = fontColors.length - 1;
                }
                else if (commands.getAsJsonPrimitive("font-color").isNumber()) {
                    // The number is first tried as a colour resource id; if that lookup throws, it
                    // is used as a packed ARGB colour.
                    value = commands.get("font-color").getAsInt();

                    try {
                        textView.setTextColor(hostContext.getResources().getColor(value));
                    } catch (java.lang.Exception e) {
                        textView.setTextColor(value);
                    }

                    putProperty("font-color", value);
                } else if (commands.getAsJsonPrimitive("font-color").isString()) {
                    data = WelderexHelper.jsonElementToString(commands.get("font-color"));

                    if (data.startsWith("#")) {
                        textView.setTextColor(Color.parseColor(data));
                        putProperty("font-color", data);

                        // With CHNGFONTCOLOR present, fontColorIndex is moved to the first
                        // matching entry so nextFontColor continues from there; without a match
                        // the index stays.
                        if (commands.has("CHNGFONTCOLOR") && !commands.get("CHNGFONTCOLOR").isJsonNull()) {
                            for (int n = 0; n < fontColors.length; n++) {
                                if (data.equals(fontColors[n])) {
                                    fontColorIndex = n;
                                    break fontColorRead;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (commands.has("font-shadowcolor") && !commands.get("font-shadowcolor").isJsonNull()) {
            // A number is read as a colour resource id and drawn with a 0.8 shadow radius; if the
            // lookup throws, neither the shadow nor the property is set. A "#" string gets radius
            // 3.
            if (commands.getAsJsonPrimitive("font-shadowcolor").isNumber()) {
                try {
                    value = commands.get("font-shadowcolor").getAsInt();
                    textView.setShadowLayer(0.8f, 0, 0, hostContext.getResources().getColor(value));

                    putProperty("font-shadowcolor", value);
                } catch (java.lang.Exception e) {
                }
            } else if (commands.getAsJsonPrimitive("font-shadowcolor").isString()) {
                data = WelderexHelper.jsonElementToString(commands.get("font-shadowcolor"));

                if (data.startsWith("#")) {
                    textView.setShadowLayer(3, 0, 0, Color.parseColor(data));
                    putProperty("font-shadowcolor", data);
                }
            }
        }

        if (commands.has("TEXT_PADDING") && !commands.get("TEXT_PADDING").isJsonNull()) {
            data = WelderexHelper.jsonElementToString(commands.get("TEXT_PADDING"));

            // Expects left x top x right x bottom, so "10x5x10x5" gives padding 10, 5, 10, 5. Any
            // other part count leaves the padding as it was, but the string is still stored.
            String[] sizes = data.split("x");
            if (sizes.length == 4) {
                view.setPadding(Integer.parseInt(sizes[0]), Integer.parseInt(sizes[1]),
                        Integer.parseInt(sizes[2]), Integer.parseInt(sizes[3]));
            }

            putProperty("TEXT_PADDING", data);
        }

        if (commands.has("font-size") && !commands.get("font-size").isJsonNull()) {
            if (commands.getAsJsonPrimitive("font-size").isNumber()) {
                value = commands.get("font-size").getAsInt();
                AppLog.verbose("FONTSIZE", "Applied font size : " + Integer.toString(value));
                // setTextSize with a single argument uses scaled pixels.
                textView.setTextSize(value);
                putProperty("font-size", value);
            } else {
                data = WelderexHelper.jsonElementToString(commands.get("font-size"));
                putProperty("font-size", data);

                // A percentage is taken against a base of 16, and any fraction is dropped by
                // cutting at the dot, so a result printed as "24.0" becomes 24 before parseInt.
                if (data.contains("%")) {
                    data = "" + WelderexHelper.percentOfValue(16f,
                            Float.parseFloat(data.replace("%", "")));

                    if (data.contains("."))
                        data = data.split("\\.")[0];
                }

                textView.setTextSize(Integer.parseInt(data));
            }
        }

        if (commands.has("MAXLINE") && !commands.get("MAXLINE").isJsonNull()) {
            value = commands.get("MAXLINE").getAsInt();

            // Zero or a negative value is treated as a single line, but the raw value is what gets
            // stored. The same limit drives the text watcher.
            if (value > 0) {
                textView.setMaxLines(value);
                maxLines = value;
            } else {
                textView.setMaxLines(1);
                maxLines = 1;
            }

            putProperty("MAXLINE", value);
        }

        if (commands.has("GRAVITY") && !commands.get("GRAVITY").isJsonNull()) {
            data = WelderexHelper.jsonElementToString(commands.get("GRAVITY"));
            // Matching ignores case; a value that matches none of the branches leaves the gravity
            // as it was and is still stored.
            if (data.equalsIgnoreCase("CENTER"))
                textView.setGravity(Gravity.CENTER);
            else if (data.equalsIgnoreCase("TOP"))
                textView.setGravity(Gravity.TOP);
            else if (data.equalsIgnoreCase("BOTTOM"))
                textView.setGravity(Gravity.BOTTOM);
            else if (data.equalsIgnoreCase("LEFT"))
                textView.setGravity(Gravity.LEFT);
            else if (data.equalsIgnoreCase("RIGHT"))
                ;
            else if (data.equalsIgnoreCase("CENTER_HORIZONTAL"))
                textView.setGravity(Gravity.CENTER_HORIZONTAL);

            putProperty("GRAVITY", data);

            if (data.equalsIgnoreCase("RIGHT")) {
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else if ((textView.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
                textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }

        if (commands.has("CHNGFONTCOLOR") && !commands.get("CHNGFONTCOLOR").isJsonNull()) {
            // Switches nextBackgroundColor from cycling bubble drawables to cycling background
            // colours.
            bgColorMode = true;
            putProperty("CHNGFONTCOLOR", true);
        }

        // Created only on the first call, outside draft editing and while a template is applied.
        // It waits five seconds, checking every second.
        if (!CreatorActivity.controller.isEditingDraft() && idleTimer == null && CreatorActivity.controller.isTemplateApplied()) {
            idleTimer = new CountDownTimer(5000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // A capture finished in the meantime; cancelling here means onFinish never
                    // runs.
                    if (loadCount != 0) {
                        idleTimer.cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // If no capture has finished after five seconds, the stored text goes through
                    // matchesAction again and refresh starts a capture.
                    if (loadCount == 0 && CreatorActivity.controller.isTemplateApplied()) {
                        matchesAction(item.getDisplay().getHtmlText());
                        refresh();
                    }
                }
            };

            idleTimer.start();
        }
    }

    public void refreshDelayed(boolean save) {
        // Does nothing unless the edit toolbar or the template panel is active. The work runs 10
        // ms later.
        if (!CreatorActivity.controller.getEditToolbar().isActive() && !CreatorActivity.controller.getTemplatePanel().isActive())
            return;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateLowerHalf(view.getTranslationY());

                // A bubble in the lower half saves its translationY and is lifted to targetY so
                // the keyboard does not cover it; focus loss moves it back.
                if (inLowerHalf) {
                    savedY = view.getTranslationY();

                    if (!CreatorActivity.controller.isPreviewing())
                        view.animate().y(targetY).setDuration(500);

                    interacting = false;
                }

                CreatorActivity.controller.getActivity().showToolbar(false);
                CreatorActivity.controller.getActivity().showBottomBar(false);

                if (!CreatorActivity.controller.isPreviewing()) {
                    CreatorActivity.controller.elementDimmer.setOthersAlpha(view, 0.1f);
                }

                // The tag was set to this element in setupViews, so the toolbar is bound to the
                // SpeechBubbleView itself.
                SpeechBubbleView thisElement = (SpeechBubbleView) view.getTag();

                // The toolbar is shown the current font, background colour and font colour, read
                // by the stored indexes.
                CreatorActivity.controller.getEditToolbar().selectFont(thisElement, fontNames[fontIndex]);
                CreatorActivity.controller.getEditToolbar().selectBackgroundColor(thisElement, bgColors[bgColorIndex]);
                CreatorActivity.controller.getEditToolbar().bindTextElement(thisElement);
                CreatorActivity.controller.getEditToolbar().attachTextElement(thisElement);
                CreatorActivity.controller.getEditToolbar().selectFontColor(thisElement, fontColors[fontColorIndex]);

                if (CreatorActivity.controller.isEditingDraft())
                    CreatorActivity.controller.getEditToolbar().bindElement(thisElement);

                CreatorActivity.controller.getEditToolbar().attachElement(thisElement);

                // save false opens the edit tools, takes focus and shows the keyboard. save true
                // commits the stored text, hides the keyboard and captures again.
                if (!save) {
                    CreatorActivity.controller.getEditToolbar().showEditTools(true, true);

                    view.requestFocus();
                    listener.onDestroy();

                    WelderexHelper.showKeyboard(view);
                } else {
                    matchesAction(item.getDisplay().getHtmlText());

                    WelderexHelper.hideKeyboard(editText);
                    refresh();
                }

            }
        }, 10);
    }

    /**
     * In colour mode the index wraps after the last entry: with the 13 default colours, index 12
     * goes back to 0. Otherwise bubble drawables are cycled. Either way the chosen colour string
     * is returned.
     */
    public String nextBackgroundColor() {
        String colorHex;

        if (bgColorMode) {
            if (bgColorIndex < bgColors.length - 1) {
                bgColorIndex++;
                colorHex = bgColors[bgColorIndex];
            } else {
                bgColorIndex = 0;
                colorHex = bgColors[bgColorIndex];
            }

            // Only entries starting with "#" are applied and stored; a throw from putProperty is
            // ignored.
            if (colorHex.startsWith("#")) {
                view.setBackgroundColor(Color.parseColor(colorHex));
                try {
                    putProperty("background", colorHex);
                    hasPendingChange = true;
                }catch(Exception e){}
            }
        } else {
            colorHex = nextBubbleBackground();
        }

        return colorHex;
    }

    public String nextFontColor() {
        String colorHex;
        // Wraps after the last entry: with the 11 default colours, index 10 goes back to 0.
        if (fontColorIndex < fontColors.length - 1) {
            fontColorIndex++;
            colorHex = fontColors[fontColorIndex];
        } else {
            fontColorIndex = 0;
            colorHex = fontColors[fontColorIndex];
        }

        if (colorHex.startsWith("#")) {
            ((EditText) view).setTextColor(Color.parseColor(colorHex));
            try {
                putProperty("font-color", colorHex);
                hasPendingChange = true;
            }catch(Exception e){}
        }

        return colorHex;
    }

    private String nextBubbleBackground() {
        String colorHex;

        // The bubble advances only while bgResId is still the drawable at bgImageIndex; a
        // background set another way makes this return transparent and change nothing.
        if (bgResId == bubbleDrawables[bgImageIndex]) {
            int resId;
            // Wraps like the colour cycles: with five drawables, index 4 goes back to 0. The
            // colour returned comes from bubbleBgColors at the new index.
            if (bgImageIndex < bubbleDrawables.length - 1) {
                bgImageIndex++;
                resId = bubbleDrawables[bgImageIndex];
            } else {
                bgImageIndex = 0;
                resId = bubbleDrawables[bgImageIndex];
            }

            bgResId = resId;
            colorHex = bubbleBgColors[bgImageIndex];

            view.setBackgroundResource(bgResId);
            try {
                putProperty("background", bgResId);
            }catch(Exception e){}
        } else {
            colorHex = "#00000000";
        }

        return colorHex;
    }

    /**
     * Wraps around fontNames, applies the chosen font and then calls downloadFont with the new
     * index, which starts fetching the font after it in the list.
     */
    public String nextFont() {
        String query;
        if (fontIndex < fontNames.length - 1) {
            fontIndex++;
            query = fontNames[fontIndex];
        } else {
            fontIndex = 0;
            query = fontNames[fontIndex];
        }

        BaseElement.applyFont(view, hostContext, query, true);
        downloadFont(fontIndex);

        try {
            putProperty("font-type", query);
            hasPendingChange = true;
        }catch (Exception e){}

        return query;
    }



    public boolean isLatin1(String testString) {
        // A new encoder is made on each call; true means every character fits ISO-8859-1.
        CharsetEncoder encoder = Charset.forName(StandardCharsets.ISO_8859_1.name()).newEncoder();
        if (encoder.canEncode(testString)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean matchesAction(String text) {
        if (item != null) {
            DisplayDto slideElement = item.getDisplay();

            if (slideElement != null && text != null) {
                // Text starting with "$" is a placeholder; it always switches the field to left
                // gravity.
                if (text.startsWith("$")) {
                    editText.setGravity(Gravity.LEFT);

                    // While editing a draft, or with no template selected or applied, the
                    // placeholder is stored as it is in both fields.
                    if (CreatorActivity.controller.isEditingDraft() || (!CreatorActivity.controller.isTemplateSelected() && !CreatorActivity.controller.isTemplateApplied())) {
                        slideElement.setHtmlTextReplica(text);
                        slideElement.setHtmlText(text);
                        item.setDisplay(slideElement);

                        return true;
                    } else {
                        // With a template, the replica keeps the placeholder and the html text
                        // gets the resolved value. The field shows that value sanitized, and a
                        // refresh follows 800 ms later.
                        slideElement.setHtmlTextReplica(text);

                        // placeholders like "$..." are resolved to their current value
                        String resolved = StoryFields.resolvePlaceholder(text);
                        text = sanitizeText(resolved);
                        editText.setText(text);

                        slideElement.setHtmlText(resolved);
                        item.setDisplay(slideElement);

                        hasPendingChange = true;

                        editText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refresh();
                            }
                        }, 800);

                        return true;
                    }
                } else if (!text.equals(slideElement.getHtmlText())) {
                    slideElement.setHtmlText(text);
                    item.setDisplay(slideElement);

                    hasPendingChange = true;
                    return true;
                }
            } else {
                return false;
            }
        }

        return false;
    }

    private String sanitizeText(String text) {
        // Only text outside Latin-1 is run through Html.fromHtml. Its plain result is used only if
        // it differs from the input after trimming both; otherwise the input comes back untrimmed.
        if (!isLatin1(text)) {
            Spanned scrubbed = Html.fromHtml(text);
            String result = scrubbed.toString();

            if (!text.trim().equals(result.trim()))
                return result;
        }else {
            WelderexHelper.identity(text);
        }

        return text;
    }

    /**
     * True when the stored text, resolved if it is a "$" placeholder and sanitized otherwise,
     * begins with message. Example: stored "Hello world" and shown "Hello" give true. An empty
     * message matches any stored text.
     */
    private boolean startsWithText(String message) {
        DisplayDto slideElement = item.getDisplay();
        if (slideElement != null && slideElement.getHtmlText() != null) {
            String text = slideElement.getHtmlText();
            if (text.startsWith("$")) {
                text = StoryFields.resolvePlaceholder(text);
                if (text != null && text.startsWith(message))
                    return true;
            } else {
                text = sanitizeText(text);
                if (text != null && text.startsWith(message))
                    return true;
            }
        }

        return false;
    }

    @Override
    public boolean refresh() {
        hasPendingChange = false;
        View normalizableView = getView();

        EditText editText = ((EditText) normalizableView);
        String text = editText.getText().toString();

        // No capture without forceRedraw when the shown text is not a prefix of the stored text,
        // or when it equals the last captured text and neither reloading nor forceUpdate is set.
        if(!forceRedraw && (!startsWithText(text) || (lastTexts.contains(text) && !reloading && !forceUpdate)))
            return true;

        lastTexts.clear();
        lastTexts.add(text);

        forceUpdate = false;
        forceRedraw = false;

        int elementWidth = normalizableView.getWidth();
        int elementHeight = normalizableView.getHeight();

        // The same overflow cap as the layout listener, with the measured width scaled by
        // scaleFactor first.
        if(isLimited(elementData)) {
            float elX = normalizableView.getX();
            float elWidth = normalizableView.getMeasuredWidth() * scaleFactor;
            float screenWidth = CreatorMediaFragment.cameraWidth;

            if ((elX + elWidth) > screenWidth) {
                float newWidth = screenWidth - (elX + widthOffset);
                AppLog.verbose("SCALING_FACTOR", "Scale factor later: " + Float.toString(widthOffset));
                AppLog.verbose("SCALING_FACTOR", "Max width later: " + Float.toString(newWidth));

                ((EditText) normalizableView).setWidth((int) newWidth);
                ((EditText) normalizableView).getLayoutParams().width = (int) newWidth;

                ((EditText) normalizableView).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                normalizableView.measure((int) newWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        else if(editMode && elementWidth <= 0){
            String width = "" + getProperty("width"),
                    height = "" + getProperty("height");

            if(!isLimited(null)) {
                if (width.equals("-2")) {
                    normalizableView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    normalizableView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    normalizableView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                else if (width.equals("-1")) {
                    normalizableView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    normalizableView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    normalizableView.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            }

            elementWidth = normalizableView.getMeasuredWidth();
            elementHeight = normalizableView.getMeasuredHeight();
            if(!isLimited(null)) {
                normalizableView.getLayoutParams().height = elementHeight;
                normalizableView.getLayoutParams().width = elementWidth;
            }
        }

        // Nothing to capture while the view has no size
        if(normalizableView == null || (elementWidth <= 0 && elementHeight <= 0))
            return true;

        // The cursor is hidden so it is not drawn into the bitmap. A view without a parent is
        // added to the overlay so it can be drawn.
        editText.setCursorVisible(false);
        if(normalizableView.getParent() == null ) {
            CreatorMediaFragment.overlayDummy.addView(normalizableView);
        }
        final int capturedWidth = elementWidth;
        final int capturedHeight = elementHeight;
        // 50 ms later the view is drawn into a bitmap, measured again at the earlier size, taken
        // out of the overlay and saved; saveBitmap then calls onLoadFinished.
        normalizableView.postDelayed(() -> {
            Bitmap capture = captureView(normalizableView, true);

            measure(capturedWidth, capturedHeight);
            CreatorMediaFragment.overlayDummy.removeView(normalizableView);

            saveBitmap(capture);

        }, 50);


        // A locked element is unlocked and removed from its container 100 ms after the capture is
        // scheduled.
        if(locked && container != null) {
            new Handler().postDelayed(() -> {
                locked = false;
                container.removeView(getView());
            }, 100);
        }

        return true;
    }

    protected void onLoadFinished() {
        AppLog.error("_AFTER", "DraggableText Informing Finish " + loadCount + " - " + getTextString() + "\n");

        // The first finished capture reports the widget as loaded. Every finished capture raises
        // loadCount, which also stops the idle timer.
        if (loadCount == 0)
            BaseElement.onWidgetLoaded();

        if (reloading)
            notifyBackgroundWork();

        loadCount++;
    }

    public void cycleGravity() {
        String alignment;
        // Cycles CENTER, LEFT, RIGHT and back to CENTER; any other value goes to CENTER.
        if (gravity == Gravity.CENTER) {
            gravity = Gravity.LEFT;
            alignment = "LEFT";
        } else if (gravity == Gravity.LEFT) {
            gravity = Gravity.RIGHT;
            alignment = "RIGHT";
        } else {
            gravity = Gravity.CENTER;
            alignment = "CENTER";
        }

        ((EditText) view).setGravity(gravity);

        putProperty("GRAVITY", alignment);
        if (alignment.equalsIgnoreCase("RIGHT")) {
            EditText span = (EditText) view;
            span.setPaintFlags(span.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else if ((((EditText) view).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) == Paint.STRIKE_THRU_TEXT_FLAG) {
            EditText span = (EditText) view;
            span.setPaintFlags(span.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    public String getTextString() {
        // String.valueOf turns a null Editable into the text "null".
        return String.valueOf(editText.getText());
    }

    public void requestRecapture() {
        // The next refresh captures again even if the text is unchanged, but only while the shown
        // text is still a prefix of the stored text.
        forceUpdate = true;
    }
}
