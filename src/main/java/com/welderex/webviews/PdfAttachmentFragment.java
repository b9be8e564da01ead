/*
 * Collects a PDF post from the user (title, optional second title, hashtags, description, a picked
 * PDF and an event template), uploads the PDF and hands the result to the parent fragment.
 * onCreateView wires the fields and starts two requests: one for the default event's data and one
 * for the template list that fills the spinner. Each spinner choice asks for selectedEvent again
 * through loadEventData. The picker result sets pdfFile, and submitPost needs both pdfFile and
 * selectedEvent to be non-null before it uploads. On success it refills the static StoryFields
 * state, picks a cover image and calls the listener, which onAttach takes from the parent
 * fragment.
 */
package com.welderex.webviews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;

import com.welderex.CreatorActivity;
import com.welderex.api.EventApi;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.StoryFields;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.LoadingDialog;
import com.welderex.utils.upload.FileUploader;
import com.welderex.utils.upload.UploadListener;
import com.live.hootout.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted as a child of a fragment that implements PdfAttachmentListener, because the back
 * and post paths call the listener without a null check.
 */
public class PdfAttachmentFragment extends Fragment {
    private static final String TAG = PdfAttachmentFragment.class.getName();
    /**
     * Assigned only in onAttach, and only when a parent fragment exists; it stays null otherwise.
     */
    private PdfAttachmentListener listener;

    private Button attachButton;
    private TextView backButton;
    private Button postButton;
    private AppCompatMultiAutoCompleteTextView titleField;
    private AppCompatMultiAutoCompleteTextView hashtagsField;
    private AppCompatMultiAutoCompleteTextView descriptionField;
    private LinearLayout focusRemoverLayout;
    private TextView attachedPdfName;
    private TextView eventNameText;
    private LoadingDialog progressDialog;
    /**
     * Created lazily on the first upload and reused for later ones from the same fragment.
     */
    private FileUploader uploader;
    /**
     * Null until an event-data reply for the latest requested id arrives; submitPost refuses to
     * upload while it is null.
     */
    private EventsDataDTO selectedEvent = null;
    /**
     * Id of the most recent event-data request; replies carrying any other id are ignored, so a
     * slow earlier reply cannot replace a newer choice.
     */
    private long requestedEventDataId;
    /**
     * Set by onActivityResult only for an existing file of at most 5 MB; cleared on a rejected
     * pick.
     */
    private File pdfFile;
    /**
     * Static, so it is shared by every instance; onCreateView overwrites it with the stored
     * default template id when one exists, and later instances start from that value.
     */
    private static long defaultEventId = 5704393160655960L;
    /**
     * Null until the template list loads; after an error with nothing loaded it becomes an empty
     * list.
     */
    private List<EventsDataDTO> events = null;
    private AppCompatSpinner subEventSpinner;
    /**
     * Always inserted at spinner index 0, so spinner position p maps to events.get(p - 1).
     */
    private static String templatePrompt = "Select a template";
    private AppCompatMultiAutoCompleteTextView titleHindiField;


    public PdfAttachmentFragment() {
    }

    public static PdfAttachmentFragment newInstance() {
        Bundle args = new Bundle();
        PdfAttachmentFragment fragment = new PdfAttachmentFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Divides by 1024 twice in float arithmetic; for example 3,145,728 bytes gives 3.0.
     */
    public float bytesToMb(long bytes) {
        return (float) bytes / 1024 / 1024;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pdf_attachment, container, false);
        attachButton = view.findViewById(R.id.btn_attach_pdf);
        backButton = view.findViewById(R.id.btn_back);
        postButton = view.findViewById(R.id.btn_post);
        titleField = view.findViewById(R.id.et_title);
        titleHindiField = view.findViewById(R.id.et_title_hindi);
        hashtagsField = view.findViewById(R.id.et_hashtags);
        descriptionField = view.findViewById(R.id.et_description);
        focusRemoverLayout = view.findViewById(R.id.layout_focus_remover);
        attachedPdfName = view.findViewById(R.id.text_attached_pdf_name);
        // Built before any upload so that showProgress has a dialog to show; showProgress does
        // nothing while progressDialog is null.
        createProgressDialog();
        // Each watcher strips colour and metric spans after every edit, so pasted styled text
        // keeps only its characters' plain look.
        titleField.addTextChangedListener(new SpanClearingWatcher());
        titleHindiField.addTextChangedListener(new SpanClearingWatcher());
        hashtagsField.addTextChangedListener(new SpanClearingWatcher());
        descriptionField.addTextChangedListener(new SpanClearingWatcher());
        eventNameText = view.findViewById(R.id.text_event_name);
        subEventSpinner = view.findViewById(R.id.sub_event_spinner);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on listener having been set in onAttach.
                listener.onBackPressed();
            }
        });

        // The label is the paperclip glyph string, then a space, then the attach text.
        String caption = getResources().getString(R.string.icon_paperclip) + " " + getResources().getString(R.string.attach_pdf);
        attachButton.setText(caption);

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPdfPicker();
            }
        });

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });

        // All four fields share this Done handling: hide the keyboard and move focus to
        // focusRemoverLayout so that no field keeps focus. Done returns true to consume the
        // action; other actions return false so their default handling still runs.
        titleField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Plain text class without the multi-line flag, so the keyboard offers the Done action set
        // above instead of a newline.
        titleField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        titleField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    WelderexHelper.hideKeyboard(v);
                    if (focusRemoverLayout != null) {
                        focusRemoverLayout.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        titleHindiField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        titleHindiField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        titleHindiField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    WelderexHelper.hideKeyboard(v);
                    if (focusRemoverLayout != null) {
                        focusRemoverLayout.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        setupHashtagInput(hashtagsField);
        hashtagsField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        hashtagsField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        hashtagsField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    WelderexHelper.hideKeyboard(v);
                    if (focusRemoverLayout != null) {
                        focusRemoverLayout.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        descriptionField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        descriptionField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        descriptionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    WelderexHelper.hideKeyboard(v);
                    if (focusRemoverLayout != null) {
                        focusRemoverLayout.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        // A stored default template id replaces the static defaultEventId before the first event
        // request.
        Long defaultTemplateId = WelderexHelper.getDefaultTemplateId(getContext());
        if (defaultTemplateId != null) {
            defaultEventId = defaultTemplateId;
        }
        // Cleared first because loadEventData sends a request only while selectedEvent is null.
        selectedEvent = null;
        // The two requests run independently and their replies may arrive in either order; the id
        // check in loadEventData keeps a late reply from overriding a newer spinner choice.
        loadEventData(defaultEventId);
        loadTemplates();

        return view;
    }

    /**
     * The suggestion list holds each default hashtag twice: first with one leading "#" removed,
     * then unchanged. For example "#news" adds "news" and "#news". Only the first "#" is cut, so
     * "##x" yields "#x". Space-separated tokens let each typed word be completed on its own.
     */
    private void setupHashtagInput(AppCompatMultiAutoCompleteTextView hashtagsInput) {
        List<String> stringList = new ArrayList<>();

        for (String hashtag : AppUtils.defaultHashtags) {
            if (hashtag.startsWith("#")) {
                hashtag = hashtag.substring(hashtag.indexOf("#") + 1);
            }
            stringList.add(hashtag);
        }
        stringList.addAll(AppUtils.defaultHashtags);
        // Create an adapter to show suggestions
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.multiautocomplete_item, stringList);

        hashtagsInput.setAdapter(adapter);

        // Set the custom tokenizer to handle space-delimited hashtags
        hashtagsInput.setTokenizer(new SpaceTokenizer());

    }

    /**
     * Uses folder "pdf" and the PDF content type, always marked with post type "PDF". postId is
     * the last path segment of StoryFields' temp path when that is set; for example "a/b/xyz"
     * gives "xyz", otherwise it is null. The progress dialog is shown here and must be hidden by
     * the caller's listener.
     */
    private void uploadPdf(File file, String filename, String localPath, UploadListener uploadListener, boolean isPermanentStory) {
        if (uploader == null) {
            uploader = new FileUploader();
        }
        String folder = "pdf";
        String postId = null;
        if (!TextUtils.isEmpty(StoryFields.getTempPath())) {
            postId = StoryFields.getTempPath();
            postId = postId.substring(postId.lastIndexOf("/") + 1);
        }
        String requiredPostType = "PDF";
        String contentType = "application/pdf";
        showProgress(true);
        uploader.uploadFileWithId(file, filename, folder, uploadListener, contentType, isPermanentStory, requiredPostType, postId);
    }

    private void showProgress(boolean shouldShow) {
        if (progressDialog != null) {
            if (shouldShow) {
                progressDialog.show();
            } else {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Sends a request only while selectedEvent is null, so callers clear it first to force a
     * reload. The id is recorded before the request; each reply is compared with the id current at
     * reply time, and stale replies are dropped.
     */
    private void loadEventData(final long eventDataId) {
        if (selectedEvent == null) {
            requestedEventDataId = eventDataId;
            EventApi eventApi = new EventApi(TAG) {
                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }
                @Override
                public void onDataLoaded(Object o) {
                    EventsDataDTO dataDTO = (EventsDataDTO) o;
                    // A null payload for the current id leaves selectedEvent unchanged, which here
                    // is still null.
                    if (dataDTO != null && eventDataId == requestedEventDataId) {
                        selectedEvent = dataDTO;
                    }
                }
                @Override
                public void onError() {
                    // An error for the current id keeps selectedEvent null, so submitPost will
                    // report the event as missing.
                    if (eventDataId == requestedEventDataId) {
                        selectedEvent = null;
                    }
                }
            };
            eventApi.getEventData(eventDataId);
        }
    }

    /**
     * Limits the picker to PDF content available on the device; request code 15643 is matched in
     * onActivityResult.
     */
    private void openPdfPicker() {
        Intent pdfIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pdfIntent.setType("application/pdf");
        pdfIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(pdfIntent, 15643);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for another request code, leaves the previously chosen
        // pdfFile in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 15643) {
                Uri selectedUri = data.getData();
                // A null path means no file path could be resolved for the chosen content, which
                // is handled like a bad pick: toast and clear.
                String selectedFile = WelderexHelper.getRealPathFromUri(getContext(), selectedUri);
                if (selectedFile != null) {
                    pdfFile = new File(selectedFile);
                    // The limit is inclusive at 5.0 MB; for example a 6,291,456-byte file gives
                    // 6.0 and is rejected. length() of a missing file is 0, so the exists() check
                    // is what rejects it.
                    float selectedFileSize = bytesToMb(pdfFile.length());
                    if (pdfFile.exists() && selectedFileSize <= 5.0f) {
                        // Only the name after the last "/" is shown.
                        attachedPdfName.setText(selectedFile.substring(selectedFile.lastIndexOf("/") + 1));
                    } else {
                        AppUtils.showLongToast(getResources().getString(R.string.please_select_file_less_than_2mb), getActivity());
                        pdfFile = null;
                        attachedPdfName.setText("");
                    }
                } else {
                    AppUtils.showLongToast(getResources().getString(R.string.please_select_pdf_file), getActivity());
                    pdfFile = null;
                    attachedPdfName.setText("");
                }
            }
        }
    }

    /**
     * Checks the hashtags with AppUtils.isLongText first, then requires non-empty title, hashtags
     * and description plus a non-null pdfFile and selectedEvent. If all hold, it builds a
     * sanitised upload name and uploads. Otherwise it lists each missing item in a single toast.
     */
    private void submitPost() {
        final String title = titleField.getText().toString();
        // An empty second title is passed on as null rather than "".
        final String titleHindi = TextUtils.isEmpty(titleHindiField.getText().toString()) ? null : titleHindiField.getText().toString();
        final String hashtags = hashtagsField.getText().toString();
        final String description = descriptionField.getText().toString();
        // Runs before the required-field check, so this toast wins even when other fields are also
        // empty.
        if (AppUtils.isLongText(hashtags)) {
            AppUtils.showLongToast(getResources().getString(R.string.no_more_than_30_hashtags_allowed), getActivity());
            return;
        }
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(hashtags) && !TextUtils.isEmpty(description) && pdfFile != null && selectedEvent != null) {
            UploadListener uploadListener = new UploadListener() {
                @Override
                public void onUploadFailed() {
                    // Only hides the dialog; the form keeps its contents so the user can post
                    // again.
                    showProgress(false);
                }

                @Override
                public void onUploadSuccess(String filePath) {
                    // Keeps only the last segment of the returned path and rebuilds it on the
                    // fixed CDN base; for example "x/y/abc.pdf" becomes that base plus "abc.pdf".
                    String[] parts = filePath.split("/");
                    String filename = parts[parts.length - 1];
                    filePath = "https://cdn.media.example/pdf/" + filename;
                    showProgress(false);
                    // StoryFields is static shared state, so it is reset before being refilled.
                    // The image path is set up to three times: default cover, then the first-page
                    // preview if rendered, then the asset copy only when no preview exists. The
                    // result is the preview, else the asset copy when its path is non-empty, else
                    // the default cover.
                    StoryFields.reset();
                    StoryFields.setTitle(title);
                    StoryFields.setTitleHindi(titleHindi);
                    StoryFields.setHeadline(hashtags);
                    StoryFields.setDescription(description);
                    File coverImage = createDefaultCover();
                    if (coverImage != null && coverImage.exists()) {
                        StoryFields.setImagePath(coverImage.getAbsolutePath());
                    }
                    File previewImage = renderPdfFirstPage(pdfFile);
                    if (previewImage != null && previewImage.exists()) {
                        StoryFields.setImagePath(previewImage.getAbsolutePath());
                    }
                    // Relies on CreatorActivity.instance being non-null at the moment the upload
                    // succeeds.
                    String coverPath = WelderexHelper.copyAssetToStorage(CreatorActivity.instance.getAppContext(), "Assets", "eventImage/portrait_blank.webp", "portrait_blank..webp");
                    if (!TextUtils.isEmpty(coverPath) && (previewImage == null || !previewImage.exists())) {
                        StoryFields.setImagePath(coverPath);
                    }
                    // The next uploadPdf derives postId from the last segment of this URL, which
                    // is the uploaded file name.
                    StoryFields.setTempPath(filePath);
                    listener.onPostSubmitted(filePath, selectedEvent);
                }
            };
            String localPath = pdfFile.getAbsolutePath();
            // Indices are searched in a lower-cased copy so that ".PDF" also matches, but the cut
            // is taken from the original path to keep the name's case.
            String filename = localPath.toLowerCase();
            if (filename.contains(".pdf") && filename.endsWith(".pdf")) {
                // The cut runs from the last "/" up to the last ".pdf", and then the filter drops
                // everything except letters, digits and spaces. For example, "/sdcard/My
                // Report.v2.pdf" becomes "My Reportv2.pdf".
                filename = localPath.substring(filename.lastIndexOf("/") + 1, filename.lastIndexOf(".pdf"));
            } else {
                // Reached when the name does not end in ".pdf"; the whole last segment is kept.
                filename = localPath.substring(filename.lastIndexOf("/") + 1);
            }
            // For example "/x/doc.PDF.bak" reaches here as "doc.PDF.bak", loses ".PDF" to give
            // "doc.bak", is filtered to "docbak" and ends as "docbak.pdf".
            filename = filename.replace(".pdf", "").replace(".PDF", "");
            // The filter also drops non-ASCII letters, so a name made only of such characters or
            // symbols ends up as just ".pdf".
            filename = filename.replaceAll("[^A-Za-z0-9 ]", "");
            filename = filename + ".pdf";
            uploadPdf(pdfFile, filename, localPath, uploadListener, true);

        } else {
            // Names are joined with ", ", and the "cannot be empty" text is appended once; for
            // example a missing title and PDF give the title text, ", ", the PDF text, a space,
            // then that suffix.
            String requiredFields = "";
            if (TextUtils.isEmpty(title)) {
                requiredFields = requiredFields + getResources().getString(R.string.title);
            }
            if (TextUtils.isEmpty(hashtags)) {
                String hashtagText = getResources().getString(R.string.hashtag);
                requiredFields = requiredFields + ((requiredFields.equals("")) ? hashtagText : (", " + hashtagText));
            }
            if (TextUtils.isEmpty(description)) {
                String hashtagText = getResources().getString(R.string.description);
                requiredFields = requiredFields + ((requiredFields.equals("")) ? hashtagText : (", " + hashtagText));
            }
            if (pdfFile == null) {
                String pdf = getResources().getString(R.string.pdf);
                requiredFields = requiredFields + ((requiredFields.equals("")) ? pdf : (", " + pdf));
            }
            if (selectedEvent == null) {
                String eventName = getResources().getString(R.string.event_name);
                requiredFields = requiredFields + ((requiredFields.equals("")) ? eventName : (", " + eventName));
            }
            if (!TextUtils.isEmpty(requiredFields)) {
                requiredFields = requiredFields + " " + getResources().getString(R.string.cannot_be_empty);
                AppUtils.showLongToast(requiredFields, getActivity());
            }
        }
    }

    /**
     * Decodes the drawable and lets WelderexHelper pick a TEMP file named coverImage.webp. That
     * file is then deleted, recreated and rewritten as WEBP at quality 98. An IOException returns
     * null, so callers check the result for null and existence.
     */
    private File createDefaultCover() {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_bg);
        File file = null;
        try {
            file = WelderexHelper.saveBitmap(getContext(), bitmap, "coverImage.webp", "TEMP", Bitmap.CompressFormat.WEBP, 100);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fout = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.WEBP, 98, fout);
            fout.flush();
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    /**
     * Renders only paths ending in lower-case ".pdf"; any other path returns null. Page 0 is drawn
     * at its reported width and height and saved as WEBP into TEMP under the PDF's own file name.
     * A document with no pages, or an IOException, returns null.
     */
    private File renderPdfFirstPage(File file) {
        String localPath = file.getAbsolutePath();
        String filename = localPath.substring(localPath.lastIndexOf("/") + 1);
        int pageCount = 0;
        File previewImage = null;
        if (localPath.endsWith(".pdf")) {
            ParcelFileDescriptor desc;
            try {
                desc = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                if (desc != null) {
                    PdfRenderer pdfRenderer = new PdfRenderer(desc);
                    File pageImage = null;
                    if (pdfRenderer.getPageCount() > 0) {
                        // pageCount is never advanced and serves as page index 0, so only the
                        // first page is drawn.
                        PdfRenderer.Page currentPage = pdfRenderer.openPage(pageCount);
                        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
                        // Null clip and transform let the renderer fill the whole bitmap with the
                        // page.
                        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        pageImage = WelderexHelper.saveBitmap(getContext(), bitmap, filename, "TEMP", Bitmap.CompressFormat.WEBP, 100);
                        if (pageImage.exists()) {
                            pageImage.delete();
                        }
                        pageImage.createNewFile();
                        FileOutputStream fOut = null;
                        fOut = new FileOutputStream(pageImage);
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 98, fOut);
                        fOut.flush();
                        fOut.close();

                        // The page must be closed before the renderer itself is closed.
                        currentPage.close();
                    }
                    pdfRenderer.close();
                    // Only hand out the preview once the renderer closed cleanly
                    previewImage = pageImage;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return previewImage;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Takes the listener only from a parent fragment; a parent of another type fails the cast
        // with a ClassCastException.
        if (getParentFragment() != null) {
            listener = (PdfAttachmentListener) getParentFragment();
        }
    }

    /**
     * Custom MultiAutoCompleteTextView.Tokenizer to split by spaces.
     */
    public static class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

        /**
         * Walks back from the cursor to just after the previous space, so the token is the word
         * being typed. For example, in "#a #bo" with the cursor at 6 it stops at 3, the start of
         * "#bo".
         */
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            // Find the start of the current token (text between two spaces)
            while (i > 0 && text.charAt(i - 1) != ' ') {
                i--;
            }
            while (i < cursor && text.charAt(i) == ' ') {
                i++;
            }
            return i;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int i = cursor;
            int len = text.length();

            // Find the end of the current token (text between two spaces)
            while (i < len) {
                if (text.charAt(i) == ' ') {
                    return i;
                } else {
                    i++;
                }
            }

            return len;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            int i = text.length();

            // Trim any trailing spaces before terminating the token
            while (i > 0 && text.charAt(i - 1) == ' ') {
                i--;
            }

            // Return the token as plain text, keeping any spans
            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text; // Already ends with a space
            } else {
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + "");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
                    return sp;
                } else {
                    return text + "";
                }
            }
        }
    }

    /**
     * Removes foreground-colour, background-colour and metric-affecting spans (size, typeface,
     * style) over the whole text after every change; other span kinds stay.
     */
    private class SpanClearingWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            // All matching spans are collected first, so the arrays do not change while spans are
            // removed.
            ForegroundColorSpan[] toRemoveFSpans = editable.getSpans(0, editable.length(), ForegroundColorSpan.class);
            BackgroundColorSpan[] toRemoveBSpans = editable.getSpans(0, editable.length(),
                    BackgroundColorSpan.class);
            MetricAffectingSpan[] toRemoveMSpans = editable.getSpans(0, editable.length(),
                    MetricAffectingSpan.class);

            for (int i = 0; i < toRemoveFSpans.length; i++) {
                editable.removeSpan(toRemoveFSpans[i]);
            }
            for (int i = 0; i < toRemoveBSpans.length; i++) {
                editable.removeSpan(toRemoveBSpans[i]);
            }
            for (int i = 0; i < toRemoveMSpans.length; i++) {
                editable.removeSpan(toRemoveMSpans[i]);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    /**
     * Creates a single non-cancelable dialog per fragment; if the view is built again for the same
     * instance, the existing dialog is only dismissed.
     */
    private void createProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(getContext());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.uploading_data_please_wait));
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Requests the template list by the key "#Url". A non-empty reply replaces events and rebuilds
     * the spinner, while a null or empty reply leaves the spinner untouched. An error keeps any
     * earlier list, or falls back to an empty one, and still rebuilds, so the spinner shows at
     * least the prompt.
     */
    private void loadTemplates() {
        eventNameText.setText(getResources().getString(R.string.select_template));
        EventApi eventApi = new EventApi(TAG) {
            @Override
            public void onDataLoaded(Object object) {
                EventsDTO eventsDTO = (EventsDTO) object;
                if (eventsDTO != null && eventsDTO.getEventsList().size() > 0) {
                    events = eventsDTO.getEventsList();
                    populateEventSpinner();
                }
            }

            @Override
            public void onError() {
                if (events == null) {
                    events = new ArrayList<>();
                }
                populateEventSpinner();
            }

            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }
        };
        eventApi.getEventDataByKey("#Url");
    }

    /**
     * Labels come from each event's tags, in list order, with the prompt put in front.
     */
    private void populateEventSpinner() {
        List<String> items = new ArrayList<>();
        for (EventsDataDTO event : events) {
            items.add(event.getEventTags());
        }
        items.add(0, templatePrompt);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_black, items);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item_black);
        // After layout, Spinner reports its initial position 0, which keeps a default event
        // already held and requests it otherwise.
        subEventSpinner.setAdapter(adapter);
        subEventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                long eventDataId;
                if (position > 0) {
                    if (events != null && events.size() > 0) {
                        selectedEvent = null;
                        eventDataId = events.get(position - 1).getEventDataId();
                    } else {
                        return;
                    }
                } else {
                    if (selectedEvent != null && selectedEvent.getEventDataId() == defaultEventId) return;
                    selectedEvent = null;
                    eventDataId = defaultEventId;
                }
                loadEventData(eventDataId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


    }

    /**
     * onPostSubmitted receives the rebuilt CDN URL and the selected event; onBackPressed is called
     * from the back button.
     */
    public interface PdfAttachmentListener {
        void onPostSubmitted(String pdfPath, EventsDataDTO eventsDataDTO);

        void onBackPressed();
    }
}
