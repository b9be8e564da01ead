/*
 * Builds a question template for an event and posts it to the server as JSON. The user types a
 * question, an interval in whole seconds (at most 90) and hashtags, then adds it to a RecyclerView
 * list. An event is picked from a spinner whose entries are fetched in the background and parsed
 * into the shared eventNames list. A dialog can create a new "#"-prefixed event. It optionally
 * picks an image, crops it to a 200x300 WEBP thumbnail, compresses and uploads it, then creates
 * the event and appends it to the spinner. The picked image path is carried from onActivityResult
 * to the dialog through thumbnailPath.
 */
package com.welderex;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.response.ApiResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welderex.api.EventApi;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.ui.common.BottomBarColorResolver;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.HttpClient;
import com.welderex.utils.FileUploader;
import com.welderex.utils.UploadListener;
import com.welderex.utils.UriPathResolver;
import com.live.hootout.R;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry points are onCreate, which wires views and starts the event load, and onClick, which
 * dispatches every button on the screen to the matching action method.
 */
public class QuestionTemplateCreationActivity extends MyFeedsReplyActivity {

    /**
     * Path of the image chosen by the thumbnail picker; set in onActivityResult, read when an
     * event is created, and reset to null when the new-event dialog is cancelled.
     */
    private String thumbnailPath = null;
    /**
     * Fallback image source for a new event's thumbnail, used only when thumbnailPath is null or
     * empty.
     */
    public ThumbnailItem selectedMedia = null;
    /**
     * Backing list for the spinner's ArrayAdapter, so adding a name here and notifying the adapter
     * updates the spinner in place; entries accumulate across loads and duplicates are skipped
     * when parsing.
     */
    private List<String> eventNames = new ArrayList<>();

    private boolean eventPending = false;
    /**
     * Created lazily on the first post and then kept for later posts.
     */
    private EventApi postCallback = null;
    /**
     * Created on the first upload and reused for every later one.
     */
    private FileUploader imageUploader;

    private static final String TAG = QuestionTemplateCreationActivity.class.getName();

    private LinearLayout focusRemover;
    private TextView backButton;
    private Button addQuestionButton;
    private Button clearQuestionButton;
    private Button removeAllButton;
    private RelativeLayout createQuestionsLayout;
    private AppCompatEditText questionEdit;
    private AppCompatEditText intervalEdit;
    private AppCompatEditText hashtagsEdit;
    private AppCompatSpinner eventSpinner;
    private TextView createTemplateButton;

    private RecyclerView questionsRecyclerView;
    private LinearLayoutManager layoutManager;
    private QuestionAdapter questionAdapter;

    /**
     * Re-encodes the image as WEBP through Compressor; if compression throws, the original file is
     * returned unchanged so the upload can still go ahead.
     */
    private File compressImage(File file) {
        File resultFile = file;
        try {
            Compressor compressor = new Compressor(this);
            compressor.setCompressFormat(Bitmap.CompressFormat.WEBP);
            resultFile = compressor.compressToFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultFile;
    }

    /**
     * thumbnailPath takes priority over selectedMedia. A failed upload does not stop event
     * creation: the user sees a toast and the event is created with a null thumbnail URL.
     */
    private void uploadThumbnailThenAddEvent(final Dialog dialog, final String eventName) {
        File thumbnailFile = null;
        if (thumbnailPath != null && !thumbnailPath.equals("")) {
            // createThumbnail returns null when the file cannot be decoded or written, which falls
            // through to creating the event without a thumbnail.
            thumbnailFile = createThumbnail(thumbnailPath);
        } else if (selectedMedia != null && selectedMedia.getFilePath() != null) {
            thumbnailFile = createThumbnail(selectedMedia.getFilePath());
        }

        if (thumbnailFile != null) {
            uploadEventImage(thumbnailFile, new UploadListener() {
                @Override
                public void onUploadFailed() {
                    AppUtils.showShortToast("Unable to upload thumbnail", QuestionTemplateCreationActivity.this);
                    addEvent(dialog, eventName, null);
                }

                @Override
                public void onUploadSuccess(String uploadedUrl) {
                    addEvent(dialog, eventName, uploadedUrl);
                }
            });
        } else {
            addEvent(dialog, eventName, null);
        }
    }

    /**
     * Sends the create-event request and, on success, shows the new name in the spinner without
     * reloading. A failed response only shows a toast and leaves the dialog open so the name can
     * be edited. A null response does nothing at all.
     */
    private void addEvent(final Dialog dialog, final String eventName, String thumbnailUrl) {
        new EventApi(TAG) {
            @Override
            protected void showLoading() {
            }

            @Override
            public void onDataLoaded(Object response) {
                ApiResponse apiResponse = (ApiResponse) response;
                if (apiResponse != null) {
                    if (apiResponse.getSuccess()) {
                        eventPending = false;
                        try {
                            // The spinner's adapter was built over eventNames in
                            // parseEventsToAdapter, so the add below followed by
                            // notifyDataSetChanged is enough to show the new entry.
                            ArrayAdapter arrayAdapter = (ArrayAdapter) ((Spinner) findViewById(R.id.event_spinner)).getAdapter();
                            if (eventNames == null) {
                                loadUserEvents();
                            } else {
                                // Turns any URL-encoded "%23" back into "#" so the spinner shows
                                // the same form as the names typed in the dialog.
                                String adjusted = eventName.replace("%23", "#");
                                eventNames.add(adjusted);
                                arrayAdapter.notifyDataSetChanged();
                            }
                            AppUtils.showLongToast("Event added successfully", QuestionTemplateCreationActivity.this);
                            // Cancelling, rather than dismissing, also runs the dialog's cancel
                            // listener, which clears thumbnailPath and hides the keyboard.
                            dialog.cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AppUtils.showLongToast("Event can not be added", QuestionTemplateCreationActivity.this);
                    }
                }
            }

            @Override
            public void onError() {
                // On a request error the dialog is closed without any message.
                dialog.cancel();
            }

            @Override
            protected void hideLoading() {
            }
        }.createEvent(eventName, thumbnailUrl);
    }

    /**
     * The file's own name is reused as the upload name, so a thumbnail uploads under its
     * "SA"-prefixed name.
     */
    private void uploadEventImage(final File imageFile, UploadListener uploadListener) {
        final String fileName = imageFile.getName();
        uploadImage(imageFile, fileName, "event", uploadListener, false);
    }

    /**
     * The image is always compressed first, which is why the MIME type passed on is fixed to
     * "image/webp" whatever the source format was.
     */
    private void uploadImage(File originalFile, String fileName, String type, final UploadListener uploadListener, boolean isChatMessage) {
        final File compressedFile = compressImage(originalFile);

        if (imageUploader == null) {
            imageUploader = new FileUploader();
        }
        imageUploader.uploadFile(compressedFile, fileName, type, uploadListener, "image/webp", isChatMessage, "EVENT_CONTENT");
    }

    /**
     * Returns true when a background load was started. Offline, the spinner is hidden and a retry
     * button is shown that calls loadUserEvents again, which comes back here with a freshly built
     * URL.
     */
    private boolean loadEventList(String url, Spinner eventSpinner) {
        View refreshButton = findViewById(R.id.btn_retry);
        if (AppUtils.isNetworkAvailable(QuestionTemplateCreationActivity.this)) {
            eventSpinner.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            // Clears any retry listener left from an earlier offline attempt.
            refreshButton.setOnClickListener(null);
            EventLoadTask eventLoadTask = new EventLoadTask(QuestionTemplateCreationActivity.this, eventSpinner);
            // Runs on the thread pool executor so this load does not queue behind other
            // AsyncTasks.
            eventLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            return true;
        } else {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(null);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadUserEvents();
                }
            });
            eventSpinner.setVisibility(View.GONE);
            AppUtils.showShortToast("Error,check your network connection", QuestionTemplateCreationActivity.this);
            return false;
        }
    }

    /**
     * Runs on the background thread from EventLoadTask. It parses the server response into
     * ApiResponse, then reads its msg field as a JSON array of objects. It adds each non-null
     * "eventName" to eventNames unless that name is already there. A null, unparsable or empty-msg
     * response, or a failure while reading the array, falls back to a built-in response holding
     * one "no events found" entry. The spinner then still gets an adapter, and postTemplate treats
     * that single placeholder as having no events.
     */
    private ArrayAdapter parseEventsToAdapter(String response) {
        if (eventNames == null) {
            eventNames = new ArrayList<>();
        }
        ArrayAdapter arrayAdapter;
        AppLog.verbose("/userevent data", "" + response);
        ApiResponse apiResponse = null;
        if (response == null) {
            // The fallback payload mirrors the server format: msg is itself a JSON string holding
            // the array, which is why the inner quotes are escaped twice.
            response = "{\n" +
                    " \"msg\": \"[{\\\"eventId\\\":1,\\\"eventName\\\":\\\"no events found\\\"}]\",\n" +
                    " \"success\": true,\n" +
                    " \"kind\": \"eventApi#eventsItem\",\n" +
                    " \"etag\": \"\\\"kOSnig25oYk2LWFatCiU8ZvTh-w/xVIHUWjgVk-T9LBwZj_wGa-Ol84\\\"\"\n" +
                    "}";
        }

        if (!TextUtils.isEmpty(response)) {
            Gson gson = new Gson();
            try {
                // map the JSON data to the fields of ApiResponse
                apiResponse = gson.fromJson((response), ApiResponse.class);
            } catch (Exception e) {
                AppLog.debugWithThrowable("GSON_PARSE_EXCEPTION", "GsonParseException", e);
                AppUtils.showLongToast("Could not parse json data to ReturnCode object", QuestionTemplateCreationActivity.this);
            }
        }

        if (apiResponse != null && !TextUtils.isEmpty(apiResponse.getMsg())) {
            try {
                JsonParser parser = new JsonParser();
                JsonArray eventsList = WelderexHelper.getJsonArray(parser, apiResponse.getMsg());
                if (eventsList != null && eventsList.size() > 0) {
                    for (int i = 0; i < eventsList.size(); i++) {
                        JsonObject jsonObject = eventsList.get(i).getAsJsonObject();
                        if (jsonObject.has("eventName") && !jsonObject.get("eventName").isJsonNull()) {
                            String eventName = WelderexHelper.jsonElementToString(jsonObject.get("eventName"));
                            // Repeated loads keep the same list, so this check stops duplicate
                            // names, including the placeholder, from being added again.
                            if (!eventNames.contains(eventName)) {
                                eventNames.add(eventName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return parseEventsToAdapter(null);
            }
            arrayAdapter = new ArrayAdapter<>(QuestionTemplateCreationActivity.this, R.layout.spinner_item, eventNames);
            return arrayAdapter;
        } else {
            return parseEventsToAdapter(null);
        }
    }

    /**
     * Makes a 200x300 thumbnail next to the source file and returns it, or null if the image
     * cannot be decoded or any step throws. The first decode reads only the bounds, so a sample
     * size can be chosen before the second decode loads a reduced bitmap into memory.
     */
    private File createThumbnail(String filePath) {
        Bitmap inputBitmap = null;
        File outputFile = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inSampleSize = WelderexHelper.calculateInSampleSize(options, 200, 300);
        options.inJustDecodeBounds = false;
        inputBitmap = BitmapFactory.decodeFile(filePath, options);
        if (inputBitmap != null) {
            try {
                int w = inputBitmap.getWidth(), h = inputBitmap.getHeight();
                // The first two entries are used as the scaled width and height, the next two as
                // the x and y origin of the 200-wide, 300-tall crop.
                float[] croppingCoordinate = WelderexHelper.computeDisplayFit(h, w, getResources(), 300, 200);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(inputBitmap, (int) croppingCoordinate[0], (int) croppingCoordinate[1], true);
                Bitmap finalBitmap = Bitmap.createBitmap(scaledBitmap, (int) croppingCoordinate[2], (int) croppingCoordinate[3], 200, 300);

                String thumbnailPath = null;
                // The output name is the source name prefixed with "SA" in the same folder. For
                // example "/sdcard/DCIM/img.jpg" becomes "/sdcard/DCIM/SAimg.jpg", and a bare
                // "img.jpg" with no separator becomes "SAimg.jpg".
                if (filePath.contains("\\")) {
                    String[] tempArray = filePath.split("\\\\");
                    String fileName = tempArray[tempArray.length - 1];
                    thumbnailPath = filePath.replace(fileName, "SA" + fileName);
                } else if (!filePath.contains("/")) {
                    thumbnailPath = filePath.replace(filePath, "SA" + filePath);
                } else {
                    String[] tmp = filePath.split("/");
                    String fileName = tmp[tmp.length - 1];
                    thumbnailPath = filePath.replace(fileName, "SA" + fileName);
                }
                File thumbnailFile = new File(thumbnailPath);
                FileOutputStream fileOutputStream = new FileOutputStream(thumbnailFile);

                // Written as WEBP at quality 80; the three bitmaps are recycled only after the
                // file is closed.
                finalBitmap.compress(Bitmap.CompressFormat.WEBP, 80, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

                inputBitmap.recycle();
                finalBitmap.recycle();
                scaledBitmap.recycle();
                outputFile = thumbnailFile;
            } catch (Exception e) {
                return null;
            }
        }

        return outputFile;
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, here
     * the main thread in onShow. It handles no messages and is only used to post delayed
     * runnables.
     */
    static class DelayHandler extends Handler {
        public DelayHandler() {
            super();
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
        }
    }

    /**
     * Gives the dialog's text field focus and opens the keyboard once the dialog is on screen.
     */
    private class EventDialogShowListener implements DialogInterface.OnShowListener {
        private final EditText editText;

        EventDialogShowListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            final android.os.Handler handler = new DelayHandler();
            // Posting with a 10 ms delay runs the focus request after this show callback has
            // returned, instead of inside it.
            handler.postDelayed(new EventDialogShowListener.FocusRequestRunnable(this), 10);
        }

        private class FocusRequestRunnable implements Runnable {
            final EventDialogShowListener listener;

            FocusRequestRunnable(EventDialogShowListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                // The runnable reaches the field through the listener it was given rather than
                // through the outer instance.
                listener.editText.requestFocus();
                WelderexHelper.showKeyboard(listener.editText);
            }
        }
    }

    /**
     * Fetches the event list and builds the spinner adapter off the main thread, then installs it
     * on the main thread. The activity is held through a WeakReference so a running request does
     * not keep a finished activity alive. Both callbacks stop early if it has been collected.
     */
    private static class EventLoadTask extends android.os.AsyncTask<String, String, ArrayAdapter> {

        private WeakReference<QuestionTemplateCreationActivity> activityReference;
        private Spinner eventSpinner;

        EventLoadTask(QuestionTemplateCreationActivity context, Spinner eventSpinner) {
            activityReference = new WeakReference<>(context);
            this.eventSpinner = eventSpinner;
        }

        @Override
        protected ArrayAdapter doInBackground(String... strings) {
            QuestionTemplateCreationActivity activity = activityReference.get();
            if (activity == null) {
                return null;
            }

            // The parse also runs here on the background thread; only the adapter it returns is
            // handed to onPostExecute.
            String response = new HttpClient().post(strings[0], true);
            return activity.parseEventsToAdapter(response);
        }

        @Override
        protected void onPreExecute() {
            eventSpinner.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayAdapter arrayAdapter) {
            QuestionTemplateCreationActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }

            if (arrayAdapter != null) {
                // Clearing the adapter first makes the spinner drop its old adapter before the new
                // one is set.
                eventSpinner.setAdapter(null);
                eventSpinner.setAdapter(arrayAdapter);
                arrayAdapter.notifyDataSetChanged();

            } else {
                // A null adapter starts a fresh load through loadUserEvents, which checks the
                // network again.
                activity.loadUserEvents();
            }
        }
    }

    /**
     * One template entry: the question text, its interval in seconds and its hashtag string, sent
     * as changeText, video_length and tag.
     */
    private class Question {
        private String changeText;
        private Long videoLength;
        private String tag;

        public String getTag() {
            return tag;
        }

        public void setVideoLength(Long videoLength) {
            this.videoLength = videoLength;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public Long getVideoLength() {
            return videoLength;
        }

        public void setChangeText(String changeText) {
            this.changeText = changeText;
        }

        public String getChangeText() {
            return changeText;
        }
    }

    /**
     * A disabled button is also faded to 30% opacity so its state is visible.
     */
    private void setAddButtonEnabled(boolean enabled) {
        if (enabled) {
            addQuestionButton.setEnabled(true);
            addQuestionButton.setAlpha(1f);
        } else {
            addQuestionButton.setEnabled(false);
            addQuestionButton.setAlpha(.3f);
        }
    }

    /**
     * Opens a chooser for images from the internal media store. Request code 195 is used for event
     * thumbnails and 194 otherwise. Only 195 is handled in onActivityResult.
     */
    private void pickThumbnail(boolean isEvent) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        intent.setType("image/*");
        intent.putExtra("return-data", true);
        if (isEvent) {
            startActivityForResult(Intent.createChooser(intent, "Select Thumbnail"), 195);
        } else {
            startActivityForResult(Intent.createChooser(intent, "Select Thumbnail"), 194);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 195 && resultCode == RESULT_OK) {
            // Resolves the picked content URI to a file path; a cancelled pick or other request
            // code leaves thumbnailPath unchanged.
            thumbnailPath = UriPathResolver.getPath(this, data.getData());
        }
    }

    /**
     * Validates the three fields and appends one Question to the list. Emptiness is checked first,
     * so the regex only has to reject non-digits. "abc" and "-5" fail it, and "45" passes and is
     * parsed to 45L. "120" passes the regex but is then rejected by the 90-second limit. "0"
     * passes every check but is not added, though the add button is still disabled below.
     */
    private void addQuestion() {
        final String question = questionEdit.getText().toString();
        final String interval = intervalEdit.getText().toString();
        final String hashtags = hashtagsEdit.getText().toString();
        // Check for a valid question
        if (TextUtils.isEmpty(question)) {
            String error = getResources().getString(R.string.question_cannot_be_empty);
            AppUtils.showLongToast(error, QuestionTemplateCreationActivity.this);
            questionEdit.requestFocus();
            return;
        }

        // Check for a valid interval
        if (TextUtils.isEmpty(interval) || !interval.matches("^[0-9]*$")) {
            String error = getResources().getString(R.string.interval_cannot_be_empty);
            AppUtils.showLongToast(error, QuestionTemplateCreationActivity.this);
            intervalEdit.requestFocus();
            return;
        }

        Long videoLength;
        // parsing string to long
        videoLength = TextUtils.isEmpty(interval) ? 0 : Long.parseLong(interval);

        // validate video length
        if (videoLength != 0 && videoLength > 90) {
            String error = getResources().getString(R.string.max_allowed_interval) + " 90 " + getResources().getString(R.string.seconds);
            AppUtils.showLongToast(error, QuestionTemplateCreationActivity.this);
            intervalEdit.requestFocus();
            return;
        }

        // add question to question feed
        if (!TextUtils.isEmpty(question) && videoLength != 0) {
            Question questionItem = new Question();
            questionItem.setChangeText(question);
            questionItem.setVideoLength(videoLength);
            // An empty hashtag field is stored as an empty string so the posted "tag" value is
            // never null.
            questionItem.setTag(TextUtils.isEmpty(hashtags) ? "" : hashtags);
            questionAdapter.addItem(questionItem);
        }

        // disable the add button; removing questions enables it again
        setAddButtonEnabled(false);

    }

    /**
     * Only empties the three input fields; questions already in the list are kept.
     */
    private void clearQuestionBox() {
        questionEdit.setText("");
        intervalEdit.setText("");
        hashtagsEdit.setText("");
    }

    // to create question(s) and post to system server with a user selected event
    private void postTemplate() {
        // getItems returns a copy, so the loop below is not affected by list changes made while
        // posting.
        List<Question> questionsToPost = questionAdapter.getItems();
        if (questionsToPost == null || questionsToPost.size() == 0) {
            AppUtils.showLongToast(getResources().getString(R.string.please_add_questions_before_posting), QuestionTemplateCreationActivity.this);
            return;
        }

        // check for user defined event
        if (eventSpinner.getCount() == 0 || (eventSpinner.getCount() == 1 && eventSpinner.getItemAtPosition(0).equals("no events found"))) {
            AppUtils.showLongToast(getResources().getString(R.string.create_new_event), QuestionTemplateCreationActivity.this);
            return;
        }

        // The selected spinner text is sent as-is as eventName; event names created in the dialog
        // carry their leading "#".
        String event = eventSpinner.getSelectedItem().toString();
        if (!TextUtils.isEmpty(event)) {

            //create question(s) payload
            /*
            {
                "eventName": "#adbcbkkkk",
                "templateJSON": [
                    {
                        "changeText":"Title",
                        "tag":"tag",
                        "video_length": 10
                    },
                    {
                        "changeText":"Title",
                        "tag":"tag",
                        "video_length": 10
                    }
                ]
            }
            */

            try {
                JSONObject rootJson = new JSONObject();
                rootJson.put("eventName", event);

                JSONArray questionsArray = new JSONArray();
                for (Question question : questionsToPost) {
                    JSONObject quesJson = new JSONObject();
                    quesJson.put("changeText", question.getChangeText());
                    quesJson.put("tag", question.getTag());
                    quesJson.put("video_length", question.getVideoLength());
                    questionsArray.put(quesJson);
                }
                rootJson.put("templateJSON", questionsArray);

                // the callback is created once and reused
                if (postCallback == null) {
                    postCallback = new EventApi(TAG) {
                        @Override
                        protected void showLoading() {
                        }

                        @Override
                        protected void hideLoading() {
                        }

                        @Override
                        public void onDataLoaded(Object response) {
                            ApiResponse apiResponse = (ApiResponse) response;
                            // A null response is treated the same as a failed one.
                            if (apiResponse != null && apiResponse.getSuccess()) {
                                AppUtils.showLongToast(getResources().getString(R.string.your_question_was_successfully_posted), QuestionTemplateCreationActivity.this);
                            } else {
                                AppUtils.showLongToast(getResources().getString(R.string.failed_to_post_your_question), QuestionTemplateCreationActivity.this);
                                if (apiResponse != null)
                                    apiResponse.getSuccess();
                            }
                        }

                        @Override
                        public void onError() {
                            AppUtils.showLongToast(getResources().getString(R.string.failed_to_post_your_question), QuestionTemplateCreationActivity.this);

                        }
                    };
                }
                // The request goes through the reused callback, so every post reports through the
                // same success and failure toasts.
                postCallback.createDynamicEvent(rootJson, 5704393160656143L);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds the user-events URL with the client type and the current user prefix, then hands it
     * to loadEventList, which checks the network before fetching.
     */
    private void loadUserEvents() {
        StringBuilder builder = new StringBuilder();
        builder.append("https://app.example/api/eventApi/userEvent");
        builder.append("?client=android&uId=");
        builder.append(AppUtils.userPrefix);
        loadEventList(builder.toString(), eventSpinner);
    }

    // soft keyboard "done" action handling for the input fields
    private void setupEditorActions() {
        // Shares the Done handling used by the field listeners below: hide the keyboard and move
        // focus to focusRemover.
        TextView.OnEditorActionListener defaultListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide the keyboard
                    WelderexHelper.hideKeyboard(v);
                    if (focusRemover != null)
                        focusRemover.requestFocus(); // forces cursor focus to be removed from any EditViewText
                    return true;
                } else {
                    return false;
                }
            }
        };

        // Each of the three fields gets the same Done behaviour: hide the keyboard, clear focus
        // from the field, then give focus to the focusRemover layout. Other editor actions are not
        // consumed, since the listener returns false.
        questionEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        questionEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        questionEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide the keyboard
                    WelderexHelper.hideKeyboard(v);
                    v.clearFocus(); // forces cursor focus to be removed from any EditViewText
                    if (focusRemover != null)
                        focusRemover.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

        intervalEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Plain text input here means non-digit characters can be typed; addQuestion rejects them.
        intervalEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        intervalEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide the keyboard
                    WelderexHelper.hideKeyboard(v);
                    v.clearFocus(); // forces cursor focus to be removed from any EditViewText
                    if (focusRemover != null)
                        focusRemover.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

        hashtagsEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        hashtagsEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);
        hashtagsEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Hide the keyboard
                    WelderexHelper.hideKeyboard(v);
                    v.clearFocus(); // forces cursor focus to be removed from any EditViewText
                    if (focusRemover != null)
                        focusRemover.requestFocus();
                    return true;
                } else {
                    return false;
                }
            }
        });

    }


    /**
     * Also re-enables the add button through clearItems.
     */
    private void removeAllQuestions() {
        questionAdapter.clearItems();
    }

    /**
     * Builds the new-event dialog in code: a title-less white dialog with a blue-outlined name
     * field and a thumbnail button added to the layout's main holder. OK validates the name and
     * starts upload and creation. Cancel, whether by button or back, clears thumbnailPath so a
     * later dialog does not reuse an old image.
     */
    private void showCreateTemplateDialog() {
        // custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_box_data);
        TextView titleTextView = dialog.findViewById(R.id.dialog_title);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255, 255, 255)));
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();

        titleParams.setMargins(10, 10, 10, 10);
        titleTextView.setText(getResources().getString(R.string.add_new_event));

        LinearLayout linearLayout = dialog.findViewById(R.id.ll_mainview_holder);
        //noinspection DanglingJavadoc
        /** configuring edit box dialog*/
        final EditText eventName = new EditText(QuestionTemplateCreationActivity.this);

        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editParams.setMargins(10, 10, 10, 0);
        eventName.setLayoutParams(editParams);
        eventName.setFocusable(true);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(getResources().getColor(R.color.transparent));
        shape.setCornerRadius(5);
        shape.setStroke(3, getResources().getColor(R.color.blue_sky));
        eventName.setBackground(shape);

        linearLayout.addView(eventName);

        /** configuring thumbnail select button */
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout
                .LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(50, 50, 50, 20);

        final TextView button = new TextView(QuestionTemplateCreationActivity.this);
        button.setText(getResources().getString(R.string.add_thumbnail));
        button.setGravity(Gravity.CENTER);
        button.setPadding(20, 20, 20, 20);
        button.setBackground(new BottomBarColorResolver().createBackground(QuestionTemplateCreationActivity.this, R.color.welderex_red));
        button.setTextColor(Color.parseColor("#ffffff"));

        button.setLayoutParams(buttonParams);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WelderexHelper.hideKeyboard(eventName);
                // The picked image arrives in onActivityResult under request code 195 and is
                // stored in thumbnailPath for the OK handler.
                pickThumbnail(true);
            }
        });

        linearLayout.addView(button);

        /** configuring buttons and their actions */
        Button dialogCancel = dialog.findViewById(R.id.dialog_cancel);
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        Button dialogOk = dialog.findViewById(R.id.dialog_ok);
        dialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String hashTag = eventName.getText().toString();

                // A typed "#" is rejected outright, and a "#" is then added in front. For example
                // "party" becomes "#party".
                if (hashTag.contains("#")) {
                    AppUtils.showLongToast("# not allowed in event name", QuestionTemplateCreationActivity.this);
                    return;
                } else if (!hashTag.startsWith("#")) {
                    hashTag = "#" + hashTag;
                }

                // the name without its leading "#" must not be empty
                if (!TextUtils.isEmpty(hashTag.substring(1).trim())) {
                    WelderexHelper.hideKeyboard(eventName);
                    hashTag = hashTag.trim();
                    // The dialog stays open until addEvent cancels it on success or on a request
                    // error.
                    uploadThumbnailThenAddEvent(dialog, hashTag);
                } else {
                    AppUtils.showLongToast("Please type event name.", QuestionTemplateCreationActivity.this);
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                thumbnailPath = null;
                WelderexHelper.hideKeyboard(eventName);
            }
        });
        // Focusing the field has to wait until the dialog is shown; see EventDialogShowListener.
        dialog.setOnShowListener(new EventDialogShowListener(eventName));
        dialog.show();

    }

    /**
     * Holds the questions added on this screen and shows each one with its 1-based number,
     * interval and hashtags, plus a remove button.
     */
    private class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.QuestionViewHolder> {

        private List<Question> items;

        /**
         * items has no initializer, so the list is always created here. The given list is copied
         * in only when it is non-empty.
         */
        public QuestionAdapter(List<Question> items) {
            if (this.items == null) {
                this.items = new ArrayList<>();
            }
            replaceItems(items);
        }

        private void replaceItems(List<Question> questions) {
            if (questions != null && questions.size() > 0) {
                items.clear();
                items.addAll(questions);
            }
        }

        public void addItem(Question item) {
            items.add(item);
            // The new item is at the last index, so that position is the one notified.
            notifyItemChanged(items.size() - 1);
        }

        /**
         * Returns a new list so callers cannot change the adapter's data without it being
         * notified.
         */
        public List<Question> getItems() {
            List<Question> list = new ArrayList<>();
            if (items != null && items.size() > 0) {
                list.addAll(items);
            }
            return list;
        }

        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
            // Clearing everything is one of the two paths that re-enable adding.
            setAddButtonEnabled(true);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public QuestionViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.question_template_item, viewGroup, false);
            QuestionViewHolder viewHolder = new QuestionViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull final QuestionAdapter.QuestionViewHolder holder, int position) {
            // This position is captured by the remove listener below; the full
            // notifyDataSetChanged after a removal rebinds every row, so each listener gets its
            // current position again.
            final int viewPosition = holder.getAdapterPosition();

            String question = items.get(viewPosition).getChangeText();
            Long videoLength = items.get(viewPosition).getVideoLength();
            String hashtags = items.get(viewPosition).getTag();

            String qText = getResources().getString(R.string.question);
            // For example, position 0 is shown as the question label followed by " 1".
            holder.questionNumText.setText(qText + " " + Integer.toString(viewPosition + 1));
            holder.questionText.setText(question);
            holder.intervalText.setText(Long.toString(videoLength));
            holder.hashtagsText.setText(hashtags);

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // reactivating add question button if user deleting question index 0
                    if (viewPosition == 0) {
                        // Only removing the first row re-enables the add button.
                        setAddButtonEnabled(true);
                    }

                    items.remove(viewPosition);
                    notifyDataSetChanged();

                }
            });

        }


        /**
         * Caches the five row views looked up once per inflated row; the remove control is a
         * TextView, not a Button.
         */
        private class QuestionViewHolder extends RecyclerView.ViewHolder {
            public TextView questionNumText;
            public TextView questionText;
            public TextView intervalText;
            public TextView hashtagsText;
            public TextView removeButton;

            public QuestionViewHolder(View view) {
                super(view);
                questionNumText = (TextView) view.findViewById(R.id.text_question_num);
                questionText = (TextView) view.findViewById(R.id.text_question);
                intervalText = (TextView) view.findViewById(R.id.text_interval);
                hashtagsText = (TextView) view.findViewById(R.id.text_hashtags);
                removeButton = (TextView) view.findViewById(R.id.btn_remove);

            }

        }
    }

    @Override
    public void onClick(View view) {
        // The parent class handles the click first; views not matched below are left to it alone.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // This button opens the new-event dialog, while btn_create_questions is the one that
            // posts the template.
            case R.id.btn_create_template:
                showCreateTemplateDialog();
                break;
            case R.id.btn_add_question:
                addQuestion();
                break;
            case R.id.btn_clear_question_box:
                clearQuestionBox();
                break;
            case R.id.btn_remove_all_questions:
                removeAllQuestions();
                break;
            case R.id.btn_create_questions:
                postTemplate();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here. setupEditorActions needs the three edit fields found first, and
     * loadUserEvents needs eventSpinner assigned. The load is asynchronous, so the question list
     * can be set up after it starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_template_creation);
        // to avoid forcing textViews in focused state
        focusRemover = (LinearLayout) findViewById(R.id.focus_remover);

        backButton = (TextView) findViewById(R.id.btn_back);
        addQuestionButton = (Button) findViewById(R.id.btn_add_question);
        clearQuestionButton = (Button) findViewById(R.id.btn_clear_question_box);
        removeAllButton = (Button) findViewById(R.id.btn_remove_all_questions);
        createQuestionsLayout = (RelativeLayout) findViewById(R.id.btn_create_questions);

        questionEdit = (AppCompatEditText) findViewById(R.id.et_question);
        intervalEdit = (AppCompatEditText) findViewById(R.id.et_interval);
        hashtagsEdit = (AppCompatEditText) findViewById(R.id.et_hashtags);
        eventSpinner = (AppCompatSpinner) findViewById(R.id.event_spinner);
        createTemplateButton = (TextView) findViewById(R.id.btn_create_template);

        // set up the soft keyboard actions
        setupEditorActions();

        // load user events to event spinner
        loadUserEvents();

        // question feed setup
        questionsRecyclerView = (RecyclerView) findViewById(R.id.questions_recyclerview);
        layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        // Starts empty; the adapter makes its own list and copies nothing from an empty one.
        questionAdapter = new QuestionAdapter(new ArrayList<Question>());

        questionsRecyclerView.setLayoutManager(layoutManager);
        questionsRecyclerView.setAdapter(questionAdapter);

        // Every button routes to onClick, which dispatches on the view id.
        backButton.setOnClickListener(this);
        addQuestionButton.setOnClickListener(this);
        clearQuestionButton.setOnClickListener(this);
        removeAllButton.setOnClickListener(this);
        createQuestionsLayout.setOnClickListener(this);
        createTemplateButton.setOnClickListener(this);

    }

}
