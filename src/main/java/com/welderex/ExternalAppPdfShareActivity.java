/*
 * Collects a PDF, either shared from another app through an intent extra or picked with the system
 * file chooser, together with a title, optional Hindi title, hashtags, description, template and
 * language, then uploads the PDF and hands everything to CreatorActivity. Template events come
 * from a JSON cache in shared preferences and from EventApi; the sub-event spinner lists them, and
 * loadEventById turns a choice into selectedEvent, sometimes asynchronously. submitPost needs
 * pdfFile and selectedEvent to be set before it uploads. On upload success it fills the static
 * StoryFields holder, starts the creator screen and finishes this one.
 */
package com.welderex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatMultiAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatSpinner;

import com.google.gson.Gson;
import com.welderex.api.EventApi;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.home_page.MyPostActivity;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.StoryFields;
import com.welderex.utils.AppUtils;
import com.welderex.utils.AppHelper;
import com.welderex.utils.LoadingDialog;
import com.welderex.utils.upload.FileUploader;
import com.welderex.utils.upload.UploadListener;
import com.live.hootout.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExternalAppPdfShareActivity extends MyFeedsReplyActivity {

    private static final String className = ExternalAppPdfShareActivity.class.getName();
    /**
     * Static, so the value that onCreate takes from AppHelper.getDefaultTemplateId outlives this
     * instance. It is loaded at startup and again whenever the spinner returns to its prompt row.
     */
    private static long defaultEventDataId = 5704393160655960L;
    /**
     * Inserted at spinner index 0, so spinner position i maps directly to tags.get(i) and only
     * positions above 0 are real templates.
     */
    private static String selectTemplatePrompt = "Select a template";
    private Context context;
    /**
     * progressDialog is built once in initProgressDialog and toggled by setProgressVisible.
     * uploadProgressDialog is created lazily on the first upload.
     */
    private LoadingDialog progressDialog, uploadProgressDialog;

    private AppCompatMultiAutoCompleteTextView titleField;
    private AppCompatMultiAutoCompleteTextView titleHindiField;
    private AppCompatMultiAutoCompleteTextView hashtagsField;
    private AppCompatMultiAutoCompleteTextView descriptionField;
    private Button attachPdfButton;
    private TextView eventNameView;
    private AppCompatSpinner subEventSpinner;
    private AppCompatSpinner languageSpinner;
    private FileUploader uploader;
    /**
     * The template the post will use. It is required by submitPost and forwarded to
     * CreatorActivity. It is set from the cache at once, or later by an EventApi callback.
     */
    private EventsDataDTO selectedEvent = null;
    private String languageCode = null;
    /**
     * Set before the file path is resolved, so it can still hold a URI after pdfFile has been
     * cleared for being too large or unreadable.
     */
    private Uri pdfUri = null;
    private TextView attachedPdfName;
    private File pdfFile;
    /**
     * Kept so a second back press while the dialog is open does not stack another dialog.
     */
    private AlertDialog cancelDialog = null;
    /**
     * The template events that back the sub-event spinner. It stays null until the cache or the
     * API supplies a list.
     */
    private List<EventsDataDTO> events = null;

    /**
     * Only onCreate calls this. On first use it builds a non-cancelable dialog, and on any later
     * call it dismisses the existing one instead of rebuilding it.
     */
    private void initProgressDialog(){
        if(progressDialog == null){
            progressDialog = new LoadingDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.uploading_data_please_wait));
        }else{
            progressDialog.dismiss();
        }
    }


    /**
     * Requires events to be non-null. Every caller assigns it first, and the API error path
     * substitutes an empty list.
     */
    private void populateSubEventSpinner(){
        List<String> tags = new ArrayList<>();
        for(EventsDataDTO dto : events){
            // A case-sensitive substring match: a tag such as "court_judgement" is listed, but
            // "PDF_notes" is not.
            if(dto.getEventTags().contains("pdf") || dto.getEventTags().contains("judgement")){
                tags.add(dto.getEventTags());
            }
        }
        tags.add(0, selectTemplatePrompt);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                R.layout.spinner_item_black, tags);

        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item_black);
        subEventSpinner.setAdapter(adapter);
        subEventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt row. Choosing it drops any chosen template and reloads
                // the default one.
                if(i > 0){
                    if (events != null && events.size() > 0) {
                        EventsDataDTO matchingEvent = null;
                        // Cleared before the lookup so that loadEventById's API branch, which only
                        // runs while selectedEvent is null, is allowed to run for the new choice.
                        selectedEvent = null;
                        for (EventsDataDTO event : events) {
                            // The match is by tag text, ignoring case, and the first event wins.
                            // Two events with the same tag therefore always resolve to the earlier
                            // one in the list.
                            if (event.getEventTags().equalsIgnoreCase(tags.get(i))) {
                                matchingEvent = event;
                                break;
                            }
                        }
                        if(matchingEvent != null) {
                            loadEventById(matchingEvent.getEventDataId());
                        }
                    }
                }else{
                    selectedEvent = null;
                    loadEventById(defaultEventDataId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });
    }

    /**
     * Validates the form and starts the upload. The rest of the work happens in the listener:
     * success fills StoryFields and opens the creator, failure only hides the dialogs.
     */
    private void submitPost(){
        String title = titleField.getText().toString();
        // An empty Hindi title becomes null rather than "", so StoryFields receives null when it
        // was left blank.
        String titleHindi = TextUtils.isEmpty(titleHindiField.getText().toString()) ? null : titleHindiField.getText().toString();
        String hashtags = hashtagsField.getText().toString();
        String description = descriptionField.getText().toString();

        // The hashtag limit is checked before any other field, so an over-long hashtag list is
        // reported even when other fields are empty.
        if(AppUtils.isLongText(hashtags)){
            AppUtils.showLongToast(getResources().getString(R.string.no_more_than_30_hashtags_allowed), context);
            return;
        }

        if(!TextUtils.isEmpty(title) && !TextUtils.isEmpty(hashtags)
                && !TextUtils.isEmpty(description) && pdfFile != null && selectedEvent != null){
            UploadListener uploadListener = new UploadListener() {
                @Override
                public void onUploadFailed() {
                    setProgressVisible(false);
                    dismissUploadDialog();
                }

                @Override
                public void onUploadSuccess(String url) {
                    // Only the last path segment of the returned URL is kept and appended to a
                    // fixed CDN prefix. For example, a URL ending in "/abc/report.pdf" becomes the
                    // prefix plus "report.pdf".
                    String[] urlSplit = url.split("/");
                    String tempPath = "https://cdn.appmedia.example/pdf/" + urlSplit[urlSplit.length - 1];
                    setProgressVisible(false);
                    // Clears values left over from an earlier story before this post's fields are
                    // written. Title and description are stored twice, once as fields and once as
                    // input1 and input2.
                    StoryFields.reset();
                    StoryFields.setTitle(title);
                    StoryFields.setTitleHindi(titleHindi);
                    StoryFields.setHeadline(hashtags);
                    StoryFields.setDescription(description);
                    StoryFields.setInput1(title);
                    StoryFields.setInput2(description);

                    // The image path may be set up to three times, in order: fixed cover, first
                    // page of the PDF, blank portrait asset. Each later non-empty result replaces
                    // the earlier one, so the last one that exists is what StoryFields keeps.
                    File imageFile = createCoverImage();
                    if(imageFile != null && imageFile.exists()) {
                        StoryFields.setImagePath(imageFile.getAbsolutePath());
                    }

                    imageFile = renderPdfCover(pdfFile);
                    if(imageFile != null && imageFile.exists()){
                        StoryFields.setImagePath(imageFile.getAbsolutePath());
                    }
                    String blankFile = AppHelper.copyAssetToStorage(context, "Assets", "eventImage/portrait_blank.webp", "portrait_blank.webp");
                    if(!TextUtils.isEmpty(blankFile)){
                        StoryFields.setImagePath(blankFile);
                    }
                    StoryFields.setTempPath(tempPath);

                    openCreatorActivity(tempPath, selectedEvent, languageCode);
                }
            };

            // Builds the upload file name from the local path. The indexes are found in the
            // lower-cased copy, which has the same length as the original.
            String path = pdfFile.getAbsolutePath();
            String pdfKey = path.toLowerCase();
            // Example: "/sdcard/My Report (1).PDF" gives "My Report (1)", then "My Report 1" once
            // characters other than letters, digits and spaces are stripped, then "My Report
            // 1.pdf".
            if(pdfKey.contains(".pdf") && pdfKey.endsWith(".pdf")){
                path = path.substring(pdfKey.lastIndexOf("/") + 1, pdfKey.lastIndexOf(".pdf"));
            }
            else {
                path = path.substring(pdfKey.lastIndexOf("/") + 1);
            }
            path = path.replace(".pdf", "").replace(".PDF","");
            path = path.replaceAll("[^A-Za-z0-9 ]","");
            path += ".pdf";

            // The uploader receives the cleaned name while the file itself is read from the
            // original path. The final true is the allowResize flag.
            uploadPdf(pdfFile, path, pdfFile.getAbsolutePath(),uploadListener,true);
        }else {
            // Builds one comma-separated list of the missing fields, for example the title and PDF
            // strings joined by ", " followed by the "cannot be empty" text.
            String requiredFields = "";
            requiredFields += TextUtils.isEmpty(title) ? "" + getResources().getString(R.string.title) : "";

            requiredFields += TextUtils.isEmpty(hashtags) ? (!requiredFields.equals("") ? ", " : "") + getResources().getString(R.string.hashtag) : "";

            requiredFields += TextUtils.isEmpty(description) ? (!requiredFields.equals("") ? ", " : "") + getResources().getString(R.string.description) : "";

            requiredFields += pdfFile == null ? (!requiredFields.equals("") ? ", " : "") + getResources().getString(R.string.pdf) : "";

            if(!TextUtils.isEmpty(requiredFields)){
                requiredFields += " " + getResources().getString(R.string.cannot_be_empty);
                AppUtils.showLongToast(requiredFields, context);
            }

            // Reported in its own toast, so a missing template can show right after the
            // missing-fields toast.
            if(selectedEvent == null){
                AppUtils.showLongToast(getResources().getString(R.string.template_not_set_please_reselect_template), context);
            }

        }
    }

    /**
     * Back presses and the back button both end up here. Only "yes" leaves, by opening My Posts
     * and finishing this activity.
     */
    private void confirmCancel() {
        if(cancelDialog != null && cancelDialog.isShowing()){
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(getResources().getString(R.string.do_you_want_to_cancel_operation))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        openMyPosts();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        cancelDialog = alertDialogBuilder.create();
        cancelDialog.show();
    }

    /**
     * The dialog is dismissed on upload failure and in onDestroy. On success it stays up until
     * openCreatorActivity finishes this activity.
     */
    private void showUploadingDialog(){
        if(uploadProgressDialog == null){
            uploadProgressDialog = new LoadingDialog(context);
            uploadProgressDialog.setTitle(getResources().getString(R.string.uploading_data_please_wait));
        }
        if(!uploadProgressDialog.isShowing()){
            uploadProgressDialog.show();
        }
    }

    // Renders the first page of the PDF into a WEBP image
    private File renderPdfCover(File inFile){
        // Returns null when the path does not end in lower-case ".pdf", when the document has no
        // pages, or when an IOException occurs.
        File outFile = null;
        String fileName = inFile.getAbsolutePath();
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        if(inFile.getAbsolutePath().endsWith(".pdf")) {
            ParcelFileDescriptor parcelFileDescriptor = null;
            PdfRenderer renderer = null;
            PdfRenderer.Page page = null;
            FileOutputStream out = null;
            try {
                parcelFileDescriptor = ParcelFileDescriptor.open(inFile, ParcelFileDescriptor.MODE_READ_ONLY);
                if (parcelFileDescriptor != null) {
                    renderer = new PdfRenderer(parcelFileDescriptor);
                    if(renderer.getPageCount() > 0) {
                        page = renderer.openPage(0);
                        Bitmap finalBitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                        page.render(finalBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        // saveBitmap is given the PDF's own file name and the "TEMP" argument. Any
                        // file it returns is deleted and rewritten below with WEBP quality 98.
                        outFile = AppHelper.saveBitmap(context, finalBitmap, fileName, "TEMP", Bitmap.CompressFormat.WEBP, 100);
                        if (outFile.exists()) {
                            outFile.delete();
                        }
                        outFile.createNewFile();
                        out = new FileOutputStream(outFile);
                        finalBitmap.compress(Bitmap.CompressFormat.WEBP, 98, out);
                        out.flush();
                        out.close();
                        // The page and renderer are closed here and set to null so that the
                        // finally block does not close them a second time.
                        page.close();
                        page = null;
                    }
                    renderer.close();
                    renderer = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                outFile = null;
            } finally {
                closeQuietly(out);
                // PdfRenderer throws an IllegalStateException if it is closed while a page is
                // still open. For that reason the cleanup closes the page first, then the
                // renderer, then the descriptor.
                if (page != null) {
                    page.close();
                }
                if (renderer != null) {
                    renderer.close();
                }
                closeQuietly(parcelFileDescriptor);
            }
        }
        return outFile;
    }

    /**
     * Swallows IOException from close, so an error during cleanup does not hide the result or the
     * exception from the try block.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) { }
        }
    }

    /**
     * Applies the same tag test as the spinner: the substring "pdf" or "judgement",
     * case-sensitive. The cache stores the unfiltered list, so the filter runs on every load.
     */
    private List<EventsDataDTO> filterPdfEvents(List<EventsDataDTO> events){
        List<EventsDataDTO> tempEvents = new ArrayList<>();
        for(EventsDataDTO event : events){
            if(event.getEventTags().contains("pdf") || event.getEventTags().contains("judgement")){
                tempEvents.add(event);
            }
        }

        return tempEvents;
    }

    private void handleShareIntent(Intent intent) {
        // The extra carries the URI as a string. When the helper cannot resolve it to a non-empty
        // path, nothing is attached and no message is shown.
        if (intent.hasExtra("SHARE_RECEIVED_PDF_URI")) {
            pdfUri = Uri.parse(intent.getStringExtra("SHARE_RECEIVED_PDF_URI"));
            String pdfFilePath = AppHelper.getFilePathFromUri(context, pdfUri);
            if(!TextUtils.isEmpty(pdfFilePath)) {
                if (pdfFilePath != null) {
                    boolean fileCorrupt = false;
                    pdfFile = new File(pdfFilePath);

                    float mbs = bytesToMegabytes(pdfFile.length());
                    // bytesToMegabytes uses 1024 × 1024. A file of 6,291,456 bytes is 6.0 MB and
                    // is rejected, while exactly 5,242,880 bytes is 5.0 MB and is accepted.
                    if (!pdfFile.exists() || mbs > 5) {
                        fileCorrupt = true;
                    }

                    if (!fileCorrupt) {
                        attachedPdfName.setText(pdfFilePath.substring(pdfFilePath.lastIndexOf("/") + 1));
                    } else {
                        AppUtils.showLongToast(getResources().getString(R.string.please_select_file_less_than_2mb), context);
                        pdfFile = null;
                        attachedPdfName.setText("");
                        // Unlike the chooser path in onActivityResult, a rejected shared file also
                        // sends the user to My Posts and finishes this activity.
                        openMyPosts();
                    }
                } else {
                    AppUtils.showLongToast(getResources().getString(R.string.please_select_pdf_file), context);
                    pdfFile = null;
                    attachedPdfName.setText("");
                }
            }
        }
    }

    /**
     * Stores the whole API response as JSON under a fixed key. loadCachedEvents reads the same
     * key, and apply writes it in the background.
     */
    private void saveEventsCache(EventsDTO eventsDTO){
        if(eventsDTO == null){
            return;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREFS_PDF_EVENTS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String eventJson = new Gson().toJson(eventsDTO);
        editor.putString("PDF_EVENTS_DTO", eventJson);
        editor.apply();
    }

    /**
     * Reuses a single FileUploader for the activity. Both the progress dialog and the upload
     * dialog are shown before the upload starts.
     */
    private void uploadPdf(File toUpload, String fileName, String currentPath, UploadListener listener, boolean allowResize){
        if(uploader == null) {
            uploader = new FileUploader();
        }
        String newVideoId = null;
        // StoryFields still holds the temp path of an earlier story, because it is only reset on a
        // successful upload. The last segment of that path, such as "report.pdf" from
        // ".../pdf/report.pdf", is passed to the uploader as its id argument.
        if(!TextUtils.isEmpty(StoryFields.getTempPath())){
            String videoUrl = StoryFields.getTempPath();
            videoUrl = videoUrl.substring(videoUrl.lastIndexOf("/")+1);
            newVideoId = videoUrl;
        }
        setProgressVisible(true);
        showUploadingDialog();
        uploader.uploadFileWithId(toUpload,fileName,"pdf",listener, "application/pdf", allowResize, "PDF", newVideoId);
    }

    /**
     * Reads pdfUri, so it may only run after a PDF has been attached. It finishes this activity so
     * that back does not return to the filled-in form.
     */
    private void openCreatorActivity(String pdfUrl, EventsDataDTO eventsDataDTO, String languageCode){
        Intent creatorIntent = new Intent(context, CreatorActivity.class);
        creatorIntent.putExtra("SHARE_RECEIVED_PDF_URI", pdfUri.toString());
        creatorIntent.putExtra("UPLOAD_URL_PDF", pdfUrl);
        creatorIntent.putExtra("URL_DRIVEN_EVENTS_DATA_DTO", new Gson().toJson(eventsDataDTO));
        creatorIntent.putExtra("AUTO_POST_SHARE", false);
        creatorIntent.putExtra("SHARE_PDF_LANGUAGE_CODE", languageCode);
        // The voice extra is added only when AppUtils reports a voice for the event and the
        // returned data is non-empty.
        if (AppUtils.hasTtsVoice(eventsDataDTO, this)) {
            String ttsVoiceData = AppUtils.getTtsVoice(eventsDataDTO, this);
            if(!TextUtils.isEmpty(ttsVoiceData)) {
                creatorIntent.putExtra("TEXT_TO_SPEECH_VOICE_DATA", ttsVoiceData);
            }
        }
        startActivity(creatorIntent);
        finish();
    }

    // Looks the event up in the cache; the server is asked only when no cache exists
    private void loadEventById(long eventId){
        // If a cache exists the API is never asked, even when the id is missing from it; in that
        // case selectedEvent keeps whatever value it had.
        EventsDTO eventsDTOCache = loadCachedEvents();
        boolean shouldSkipApiCall = false;
        EventsDataDTO event = null;
        if(eventsDTOCache != null){
            List<EventsDataDTO> cacheEventList = eventsDTOCache.getEventsList();
            for(EventsDataDTO dto : cacheEventList){
                if(dto.getEventDataId() == eventId){
                    event = dto;
                    break;
                }
            }
            if(event != null){
                selectedEvent = event;
            }
            shouldSkipApiCall = true;
        }

        // When the API is used, selectedEvent is set later in onDataLoaded. A post submitted
        // before the reply arrives therefore gets the "template not set" toast.
        if(!shouldSkipApiCall && selectedEvent == null) {
            EventApi api = new EventApi(className) {
                @Override
                protected void showLoading() { }

                @Override
                protected void hideLoading() { }

                @Override
                public void onError() {
                    selectedEvent = null;
                }

                @Override
                public void onDataLoaded(Object obj) {
                    EventsDataDTO temp = (EventsDataDTO) obj;
                    if (temp != null) {
                        selectedEvent = temp;
                    }
                }
            };
            api.getEventData(eventId);
        }
    }

    /**
     * Does nothing until initProgressDialog has created the dialog.
     */
    private void setProgressVisible(boolean visible){
        if(progressDialog != null){
            if(visible){
                progressDialog.show();
            }else{
                progressDialog.dismiss();
            }
        }
    }

    private void pickPdfFile() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // onActivityResult matches this request code. EXTRA_LOCAL_ONLY limits the chooser to files
        // already on the device.
        startActivityForResult(intent, 15643);
    }

    /**
     * Called from onNewIntent, so text typed for an earlier share does not carry over to a newly
     * shared PDF.
     */
    private void clearFields(){
        descriptionField.setText("");
        hashtagsField.setText("");
        titleField.setText("");
        titleHindiField.setText("");
    }

    /**
     * Returns null when nothing is cached yet. loadEventById relies on that null to decide whether
     * to call the API.
     */
    private EventsDTO loadCachedEvents(){
        SharedPreferences sharedPreferences = getSharedPreferences("SHARED_PREFS_PDF_EVENTS", Context.MODE_PRIVATE);
        String eventJson = sharedPreferences.getString("PDF_EVENTS_DTO", null);
        EventsDTO eventsDTO = null;
        if(!TextUtils.isEmpty(eventJson)){
            eventsDTO = new Gson().fromJson(eventJson, EventsDTO.class);
        }
        return eventsDTO;
    }

    private File createCoverImage(){
        // Decodes the bundled background drawable, saves it as "coverImage.webp" in TEMP, then
        // rewrites it with WEBP quality 98. Returns null on IOException.
        Bitmap finalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_bg);
        File outFile = null;
        try {
            outFile = AppHelper.saveBitmap(context, finalBitmap, "coverImage.webp", "TEMP", Bitmap.CompressFormat.WEBP, 100);
            if (outFile.exists()) {
                outFile.delete();
            }
            outFile.createNewFile();
            FileOutputStream out = new FileOutputStream(outFile);
            finalBitmap.compress(Bitmap.CompressFormat.WEBP, 98, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            outFile = null;
        }
        return outFile;
    }

    public float bytesToMegabytes(long bytes) {
        // Divides by 1024 twice in float: 3,145,728 bytes gives 3.0.
        return (bytes / 1024f) / 1024f;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only the chooser started by pickPdfFile. A file that is too large or missing
        // clears the attachment but leaves the user on this screen.
        if (resultCode == Activity.RESULT_OK && requestCode == 15643) {
            Uri result = data.getData();
            pdfUri = result;
            boolean fileCorrupt = false;
            String pdfFilePath = AppHelper.getFilePathFromUri(context, result);
            if(pdfFilePath != null){
                pdfFile = new File(pdfFilePath);

                float mbs = bytesToMegabytes(pdfFile.length());
                if(!pdfFile.exists() || mbs > 5){
                    fileCorrupt = true;
                }

                if(!fileCorrupt) {
                    attachedPdfName.setText(pdfFilePath.substring(pdfFilePath.lastIndexOf("/") + 1));
                }else{
                    AppUtils.showLongToast(getResources().getString(R.string.please_select_file_less_than_2mb), context);
                    pdfFile = null;
                    attachedPdfName.setText("");
                }
            }else
            {
                AppUtils.showLongToast(getResources().getString(R.string.please_select_pdf_file), context);
                pdfFile = null;
                attachedPdfName.setText("");
            }
        }
    }

    private void openMyPosts(){
        Intent myPostIntent = new Intent(this, MyPostActivity.class);
        startActivity(myPostIntent);
        finish();
    }

    private void dismissUploadDialog() {
        if(uploadProgressDialog != null && uploadProgressDialog.isShowing()){
            uploadProgressDialog.dismiss();
        }
    }

    /**
     * Super is not called, so back never closes the screen directly. It always goes through the
     * yes/no dialog.
     */
    @Override
    public void onBackPressed() {
        confirmCancel();
    }

    // Strips colour and font styling from entered or pasted text
    private class SpanCleaningWatcher implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after each edit over the whole text, so styling pasted from elsewhere is
            // removed. MetricAffectingSpan covers typeface, size and style spans. Removing spans
            // leaves the characters unchanged.
            ForegroundColorSpan[] eModelSpanList = s.getSpans(0, s.length(), ForegroundColorSpan.class);
            BackgroundColorSpan[] backgroundSpanList = s.getSpans(0, s.length(), BackgroundColorSpan.class);
            MetricAffectingSpan[] spans = s.getSpans(0, s.length(), MetricAffectingSpan.class);

            for (int i = 0; i < eModelSpanList.length; i++) {
                s.removeSpan(eModelSpanList[i]);
            }

            for (int i = 0; i < backgroundSpanList.length; i++) {
                s.removeSpan(backgroundSpanList[i]);
            }

            for (int i = 0; i < spans.length; i++) {
                s.removeSpan(spans[i]);
            }
        }
    }

    /**
     * Fills the spinner at once from the cache, then asks EventApi for the events under the key
     * "#Url". A non-empty reply overwrites the cache and rebuilds the spinner, while an empty
     * reply changes nothing.
     */
    private void loadEvents() {
        eventNameView.setText(getResources().getString(R.string.select_template));
        EventsDTO eventsDTO = loadCachedEvents();
        if(eventsDTO != null){
            events = filterPdfEvents(eventsDTO.getEventsList());
            populateSubEventSpinner();
        }

        EventApi api = new EventApi(className) {
            @Override
            protected void showLoading() { }

            @Override
            protected void hideLoading() { }

            @Override
            public void onError() {
                // On error the spinner is rebuilt from whatever list exists. If there is none, the
                // spinner holds only the prompt row.
                if(events == null){
                    events = new ArrayList<>();
                }
                populateSubEventSpinner();
            }

            @Override
            public void onDataLoaded(Object obj) {
                EventsDTO eventsDTO = (EventsDTO) obj;
                if(eventsDTO != null && eventsDTO.getEventsList().size() > 0){
                    saveEventsCache(eventsDTO);
                    events = filterPdfEvents(eventsDTO.getEventsList());
                    populateSubEventSpinner();
                }
            }
        };

        api.getEventDataByKey("#Url");
    }

    /**
     * Nine fixed languages, with English selected first. On each selection the choice is saved
     * through AppUtils and languageCode is read back from AppHelper, so the save has to come
     * before the read.
     */
    private void setupLanguageSpinner(){
        List<String> languages = new ArrayList<>();
        languages.add(getResources().getString(R.string.language_english));
        languages.add(getResources().getString(R.string.language_hindi));
        languages.add(getResources().getString(R.string.language_marathi));
        languages.add(getResources().getString(R.string.language_gujarati));
        languages.add(getResources().getString(R.string.language_bengali));
        languages.add(getResources().getString(R.string.language_kannada));
        languages.add(getResources().getString(R.string.language_tamil));
        languages.add(getResources().getString(R.string.language_telugu));
        languages.add(getResources().getString(R.string.language_malayalam));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_black, languages);
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_item_black);
        languageSpinner.setAdapter(adapter);
        languageSpinner.setSelection(0);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String selectedLanguage = adapterView.getSelectedItem().toString();
                AppUtils.saveLanguage(ExternalAppPdfShareActivity.this, selectedLanguage);
                languageCode = AppHelper.getAutopostLanguage(ExternalAppPdfShareActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. Views and dialogs are set up first, then the default template is
        // loaded, then the event list. The share intent is handled last, and only on a fresh
        // start, so recreating the activity does not process it again.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_app_pdf_share);
        context = this;

        attachPdfButton = findViewById(R.id.btn_attach_pdf);
        TextView backButton = findViewById(R.id.btn_back);
        Button postButton = findViewById(R.id.btn_post);
        titleField = findViewById(R.id.et_title);
        titleHindiField = findViewById(R.id.et_title_hindi);
        hashtagsField = findViewById(R.id.et_hashtags);
        descriptionField = findViewById(R.id.et_description);
        LinearLayout screenClickLayout = findViewById(R.id.layout_focus_remover);
        attachedPdfName = findViewById(R.id.text_attached_pdf_name);

        initProgressDialog();

        titleField.addTextChangedListener(new SpanCleaningWatcher());
        titleHindiField.addTextChangedListener(new SpanCleaningWatcher());
        hashtagsField.addTextChangedListener(new SpanCleaningWatcher());
        descriptionField.addTextChangedListener(new SpanCleaningWatcher());

        eventNameView = findViewById(R.id.text_event_name);
        subEventSpinner = findViewById(R.id.sub_event_spinner);
        languageSpinner = findViewById(R.id.language_spinner);

        setupLanguageSpinner();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String strAttach =  getResources().getString(R.string.icon_paperclip)
                + " " + getResources().getString(R.string.attach_pdf);

        attachPdfButton.setText(strAttach);
        attachPdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPdfFile();
            }
        });

        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });

        // A null result keeps the current default id. A non-null one replaces it for later
        // instances too, because the field is static.
        Long defDataId = AppHelper.getDefaultTemplateId(context);
        if(defDataId != null){
            defaultEventDataId = defDataId;
        }

        selectedEvent = null;
        loadEventById(defaultEventDataId);

        loadEvents();

        if(savedInstanceState == null) {
            handleShareIntent(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super avoids leaving the upload dialog attached to a destroyed
        // activity.
        dismissUploadDialog();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new share. The new PDF is attached first, and then
        // the text fields are emptied.
        setIntent(intent);
        handleShareIntent(intent);
        clearFields();
    }
}
