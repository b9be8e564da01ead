/*
 * Screen that starts batch uploads in BatchActivity, either from spinner choices or from manual
 * post buttons built from a server response. On create it fills the language spinner, fetches a
 * session token whose callback loads topic labels through uploadTask, requests one profile per
 * distinct id in userIds, and loads events for the key "#Url". uploadTask and profileTask can
 * retry each other through a token refresh. Spinner listeners write the chosen topic, account,
 * event and language into fields that startUpload reads. The start button and every manual button
 * pass through onUploadRequested, which checks runtime permissions first; manualPostPending and
 * pendingManualView tell the permission result which of the two actions to resume.
 */
package com.welderex.batch_uploading;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.welderex.api.EventApi;
import com.welderex.api.ProfileApi2;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.model.UsersDTO;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.LoadingDialog;
import com.live.hootout.R;

import app.api.response.ApiResponse;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatchContentUploaderActivity extends MyFeedsReplyActivity {

    /**
     * Class name passed to every API client this activity creates.
     */
    private static final String TAG = BatchContentUploaderActivity.class.getName();

    /*name{topic, userid, eventid, languagecode, replacement_hashtag}*/
    List<ManualPost> manualPosts = null;
    /**
     * Set by a manual post button and cleared by the start button; onUploadRequested and
     * onRequestPermissionsResult read it to choose between startManualPost with pendingManualView
     * and startUpload.
     */
    private boolean manualPostPending = false;
    /**
     * Manual button that was last clicked, kept so its topic tag can still be read after a
     * permission request completes.
     */
    private View pendingManualView = null;

    /*Views*/
    private AppCompatSpinner topicSpinner;
    private AppCompatSpinner accountSpinner;
    private AppCompatSpinner subEventSpinner;
    private AppCompatSpinner languageSpinner;
    private AppCompatEditText replacementHashtagsInput;
    private Button startButton;
    private TextView backButton;
    /**
     * Created once by fetchSession, then dismissed by the session, upload or profile callbacks.
     */
    private LoadingDialog loadingDialog;

    private NestedScrollView manualScroller;
    /**
     * Container that receives the buttons generated from the manual post list.
     */
    private LinearLayout manualHolder;
    private UsersDTO selectedUser;

    private List<UsersDTO> users;
    /**
     * Created lazily by prepareUploadTask; its onDataLoaded receives the topic labels and fills
     * topicSpinner.
     */
    private IxnoRixClient uploadTask = null;
    /**
     * Created lazily by prepareProfileTask; it refreshes the session after uploadTask reports an
     * error.
     */
    private IxnoRixClient profileTask = null;

    private String selectedTopic = null;
    /**
     * 0 means no account has been chosen, and startUpload will not launch while it is 0.
     */
    private Integer selectedUserId = 0;
    private String selectedUserName = null;
    private String languageCode = null;
    /**
     * Set only by the hashtag text watcher, so it stays null until the field is edited.
     */
    private String replacementHashtags = null;

    /**
     * One ProfileApi2 instance, reused for every profile request that loadAccounts sends.
     */
    private ProfileApi2 usersTask = null;

    /*profile ids offered in the account spinner*/
    private Integer[] userIds =  {
            Integer.parseInt(AppUtils.userPrefix),
            182,
            172,
            235,
            369,
            401,
            451,
            896,
            899,
            900,
            901,
            902,
            903,
            982,
            1123
    };

    /**
     * Null until loadEvents runs; its showLoading and onError hooks set it to an empty list if it
     * is still null, so setupEventSpinner can always iterate it.
     */
    private List<EventsDataDTO> events = null;
    /**
     * 0 means no event has been chosen, and startUpload requires a non-zero value.
     */
    private long selectedEventDataId = 0;
    private String selectedEventTags = null;
    private EventsDataDTO selectedEvent = null;

    /**
     * Parallel to permissionLabels: permission strings still missing, rebuilt on each
     * hasAllPermissions call.
     */
    private List<String> permissionsNeeded = new ArrayList<>();
    private List<String> permissionLabels = new ArrayList<>();
    private AlertDialog permissionDialog = null;
    /**
     * Sent with the permission request and compared in onRequestPermissionsResult before the
     * pending action resumes.
     */
    private int permissionRequestCode = 2821;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_content_uploader);

        RelativeLayout rootLayout = findViewById(R.id.layout_root);
        topicSpinner = findViewById(R.id.topic_spinner);
        accountSpinner = findViewById(R.id.account_spinner);
        subEventSpinner = findViewById(R.id.sub_event_spinner);
        languageSpinner = findViewById(R.id.language_spinner);
        replacementHashtagsInput = findViewById(R.id.et_replacement_hashtags);
        // The watcher is attached further down, so this initial text does not set
        // replacementHashtags.
        replacementHashtagsInput.setText("test");
        startButton = findViewById(R.id.btn_start_upload);
        backButton = (TextView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        // initViews starts the session, account and event requests before the hashtag watcher and
        // the manual section are set up.
        initViews();
        replacementHashtagsInput.addTextChangedListener(new TextWatcher() {

            // Trims the text and makes sure it starts with one '#': " news " becomes "#news",
            // "#news" stays the same, and an empty field yields "#".
            public void afterTextChanged(Editable s) {
                String input = s.toString();
                input = input.trim();

                String prefix = "#";
                if(!input.startsWith(prefix)) {
                    input = prefix + input;
                }
                replacementHashtags = input;

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        manualScroller = (NestedScrollView) findViewById(R.id.scroller_manual_batch_post);
        // The manual section is visible only for the ids isSpecialAccount accepts. loadManualPosts
        // below still runs and builds the buttons either way.
        if( isSpecialAccount() ) {
            manualScroller.setVisibility(View.VISIBLE);
        }
        else {
            manualScroller.setVisibility(View.GONE);
        }

        manualHolder = (LinearLayout)findViewById(R.id.manual_batch_post_holder);
        loadManualPosts(manualHolder);

    }

    /**
     * Parses AppUtils.userPrefix as the current profile id and accepts only 235 or 172; a
     * non-numeric prefix throws NumberFormatException.
     */
    private boolean isSpecialAccount() {
        int uId = Integer.parseInt(AppUtils.userPrefix);
        if( uId == 235 || uId == 172 ) {
            return true;
        }
        return false;
    }

    /**
     * One instance is shared by every generated manual button. It records the clicked view and
     * then goes through the same permission check as the start button.
     */
    private class ManualPostClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            pendingManualView = v;
            manualPostPending = true;

            onUploadRequested();
        }
    }
    private ManualPostClickListener manualPostClickListener = new ManualPostClickListener();

    /**
     * Finds the post through the button tag, which generateBatchPosts sets to the topic. If topics
     * repeat, the first entry wins; an unknown tag launches nothing.
     */
    private void startManualPost(View v) {

        String clickedPost = v.getTag().toString();

        ManualPost desiredPost = null;
        for(ManualPost post : manualPosts ){
            if( post.topic.equals(clickedPost) ) {
                desiredPost = post;
                break;
            }
        }

        if( desiredPost != null ) {
            launchManualBatch(desiredPost.topic, desiredPost.userId, desiredPost.userName, desiredPost.eventId, desiredPost.eventName, desiredPost.languageCode, desiredPost.replacementHashtags);
        }

    }

    /**
     * One entry of the manual batch list; a field keeps its empty or zero default when the JSON
     * omits its key.
     */
    private class ManualPost {
        public String topic = "";
        public int userId = 0;
        public String userName = "";
        public long eventId = 0;
        public String eventName = "";
        public String languageCode = "";
        public String replacementHashtags = "";
        public ManualPost() {

        }
    }

    /**
     * Requests the feed batch configuration. Errors are ignored, so a failure leaves the manual
     * section without buttons.
     */
    private void loadManualPosts(final LinearLayout postLayout) {

        IxnoRixClient loadFeedBatchManualTask = new IxnoRixClient(TAG) {
            @Override
            public void onDataLoaded(Object data) {

                // The response is cast without a check, so the data must be an ApiResponse.
                ApiResponse response = (ApiResponse) data;
                // Buttons are built only when getSuccess() holds and getMsg() is non-empty.
                if (response.getSuccess() && !TextUtils.isEmpty(response.getMsg())) {
                    generateBatchPosts(response.getMsg(), postLayout);
                }
            }

            @Override
            public void onError() {

            }

            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }
        };
        loadFeedBatchManualTask.loadFeedBatch();
    }

    /**
     * Expects JSON shaped like
     * {"batch_post_manual":{"batch_post_data_array":[{"topic":...,"userId":...}]}}; if either key
     * is missing, no entries are added.
     */
    private void generateBatchPosts(String batchPostDataString, LinearLayout container) {

        Gson deserializer = new Gson();
        try {
            JSONObject dataJson = new JSONObject(batchPostDataString);

            if( dataJson.has("batch_post_manual") ) {

                JSONObject pendingJson = dataJson.getJSONObject("batch_post_manual");
                if( pendingJson.has("batch_post_data_array") ) {

                    JSONArray arPendingJson = pendingJson.getJSONArray("batch_post_data_array");

                    // Each array element becomes a ManualPost appended to manualPosts. The list is
                    // created on first use and is not cleared here.
                    for( int i = 0; i < arPendingJson.length(); i++ ) {

                        ManualPost post = new ManualPost();

                        JSONObject manualPostJson = arPendingJson.getJSONObject(i);

                        if( manualPostJson.has("topic") ) {
                            post.topic = manualPostJson.getString("topic");
                        }

                        if( manualPostJson.has("userId") ) {
                            post.userId = manualPostJson.getInt("userId");
                        }

                        if( manualPostJson.has("userName") ) {
                            post.userName = manualPostJson.getString("userName");
                        }

                        if( manualPostJson.has("eventId") ) {
                            post.eventId = manualPostJson.getLong("eventId");
                        }

                        if( manualPostJson.has("eventName") ) {
                            post.eventName = manualPostJson.getString("eventName");
                        }

                        if( manualPostJson.has("languageCode") ) {
                            post.languageCode = manualPostJson.getString("languageCode");
                        }

                        if( manualPostJson.has("replacementHashtags") ) {
                            post.replacementHashtags = manualPostJson.getString("replacementHashtags");
                        }

                        if( manualPosts == null ) {
                            manualPosts = new ArrayList<>();
                        }
                        manualPosts.add(post);
                    }
                }

            }
        }
        catch(JSONException e) {
            // Malformed JSON is rethrown as an unchecked exception rather than skipped, so it
            // propagates out of the load callback.
            throw new RuntimeException(e);
        }

        // No parsed entries means no buttons are built.
        if( manualPosts == null ) {
            return;
        }
        // One button per entry in manualPosts, so the click listener can map each button back to
        // exactly one post.
        for( ManualPost post : manualPosts ) {
            Button btnOneTopic = new Button(this);
            btnOneTopic.setText(post.topic + " batch posting");
            // The tag carries the topic back to startManualPost.
            btnOneTopic.setTag(post.topic);
            btnOneTopic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

            btnOneTopic.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray));
            btnOneTopic.setTextColor(ContextCompat.getColor(this, android.R.color.white));

            btnOneTopic.setOnClickListener(manualPostClickListener);

            container.addView(btnOneTopic);

            // Read after addView, because only then has the LinearLayout container given the
            // button LinearLayout.LayoutParams that the cast needs. The button is then sized to
            // 150x50 dp with 8 dp margins on every side.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnOneTopic.getLayoutParams();
            layoutParams.width = WelderexHelper.dpToPx(150);
            layoutParams.height = WelderexHelper.dpToPx(50);
            int marginInDp = 8;
            int margin = WelderexHelper.dpToPx(marginInDp);
            layoutParams.setMargins(margin, margin, margin, margin);

            btnOneTopic.setLayoutParams(layoutParams);
        }
    }

    /**
     * The dialog is created and shown only once and cannot be cancelled. It is dismissed by
     * uploadTask.onDataLoaded, profileTask.onError or a session fetch that yields no token.
     */
    private void fetchSession() {

        if( loadingDialog == null ) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage(getResources().getString(R.string.loading));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        IxnoRixClient fetchSession = new IxnoRixClient(TAG) {
            @Override
            public void onDataLoaded(Object data) {

                // A successful response with a non-empty token hands off to uploadTask and keeps
                // the dialog showing; any other outcome closes the dialog here.
                ApiResponse response = (ApiResponse) data;
                if (response.getSuccess()) {
                    String feedlyToken = response.getMsg();
                    if (!TextUtils.isEmpty(feedlyToken)) {
                        // uploadTask is created only in the showLoading hook below, so this call
                        // depends on that hook having run first.
                        uploadTask.loadFeedlyLabels(feedlyToken);
                        // The return keeps the dialog open until uploadTask or profileTask
                        // finishes.
                        return;
                    }
                }
                loadingDialog.dismiss();
            }

            @Override
            public void onError() {

                loadingDialog.dismiss();
            }

            @Override
            protected void showLoading() {

                // Both tasks are built here so they exist before the session and error callbacks
                // use them; the null checks inside make repeat calls do nothing.
                prepareUploadTask();
                prepareProfileTask();
            }

            @Override
            protected void hideLoading() {

            }
        };
        fetchSession.fetchFeedlyToken();
    }

    private void prepareUploadTask() {

        if( uploadTask == null ) {
            uploadTask = new IxnoRixClient(TAG) {

                @Override
                public void onDataLoaded(final Object data) {

                    // Closes the dialog on any result, but only a non-empty list replaces the
                    // topic spinner.
                    loadingDialog.dismiss();
                    // Unchecked cast: the data must be a List<String> of topic labels.
                    final List<String> result = (List<String>) data;
                    if (result != null && !result.isEmpty()) {
                        setupTopicSpinner(result);
                    }
                }

                @Override
                public void onError() {
                    // On failure, asks profileTask for a new session, and a successful refresh
                    // retries loadFeedlyLabels. The two tasks can alternate this way until the
                    // labels load or the refresh fails, which closes the dialog.
                    profileTask.refreshFeedlyToken();
                }

                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }
            };
        }
    }

    private void prepareProfileTask() {
        if( profileTask == null ) {
            profileTask = new IxnoRixClient(TAG) {
                @Override
                public void onDataLoaded(Object data) {

                    ApiResponse response = (ApiResponse) data;
                    // A null, failed or empty response leaves the dialog showing and sends no
                    // retry.
                    if (response != null && response.getSuccess()) {

                        String feedlySessionId = response.getMsg();

                        if (!TextUtils.isEmpty(feedlySessionId)) {

                            uploadTask.loadFeedlyLabels(feedlySessionId);
                        }
                    }
                }

                @Override
                public void onError() {

                    // A failed refresh is the only path that closes the dialog after an upload
                    // error.
                    loadingDialog.dismiss();
                }

                @Override
                protected void showLoading() {
                }

                @Override
                protected void hideLoading() {
                }
            };
        }
    }

    /**
     * The language spinner is filled first. The three network requests then run independently, and
     * each fills its own spinner when its callback arrives.
     */
    private void initViews() {

        setupLanguageSpinner();

        fetchSession();
        loadAccountSpinner();
        loadSubEvents();
    }

    private void loadAccountSpinner() {

        loadAccounts(accountSpinner);
    }

    private void loadSubEvents() {

        loadEvents(subEventSpinner);
    }

    /**
     * A null or empty list falls back to three built-in topics. selectedTopic stays null until the
     * listener fires.
     */
    private void setupTopicSpinner(List<String> result) {

        List<String> topicList = new ArrayList<>();
        if( result != null && result.size() > 0 ) {
            topicList.addAll(result);
        }
        else {
            topicList.add("politics");
            topicList.add("startup");
            topicList.add("ThaneStartup");
        }

        ArrayAdapter<String> topicAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_black, topicList);
        topicAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item_black);
        topicSpinner.setAdapter(topicAdapter);
        topicSpinner.setSelection(0);

        topicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                // The topic is the label string itself, so no index lookup is needed.
                selectedTopic = parent.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Removes duplicates through a HashSet, so the order of the result is unspecified. For
     * example, if AppUtils.userPrefix is "235", that id appears twice among the 15 entries and 14
     * remain.
     */
    private Integer[] distinctIds(Integer[] userIds) {

        Set<Integer> set = new HashSet<Integer>(Arrays.asList(userIds));
        Integer[] ids = set.toArray(new Integer[0]);
        return ids;
    }

    private void loadAccounts(final AppCompatSpinner accountSpinner) {

        // Deduplicated before any request, because onDataLoaded compares the number of loaded
        // users with userIds.length.
        userIds = distinctIds(userIds);

        if(usersTask == null) {
            usersTask = new ProfileApi2(TAG) {

                @Override
                public void onError() {

                }

                @Override
                public void onDataLoaded(Object data) {

                    UsersDTO user = (UsersDTO) data;
                    if(user != null) {

                        if (users == null) {
                            users = new ArrayList<UsersDTO>();
                        }

                        users.add(user);
                    }

                    // The spinner is built only once every requested profile has arrived. A null
                    // user or an error is not counted, so a single failure leaves the account
                    // spinner unset.
                    if(users != null && users.size() == userIds.length) {

                        // Uses the activity field rather than the parameter; loadAccountSpinner
                        // passes that same spinner.
                        setupAccountSpinner(BatchContentUploaderActivity.this.accountSpinner);
                    }
                }

                @Override
                protected void showLoading() {

                }

                @Override
                protected void hideLoading() {

                }
            };
        }

        // Sends one request per distinct id, each id converted to a string.
        for (Integer userId: userIds) {
            usersTask.loadUserInfo(userId + "");
        }
    }

    private void loadEvents(final AppCompatSpinner subEventSpinner) {

        EventApi task = new EventApi(TAG) {
            @Override
            public void onError() {

                // On failure the spinner is still bound, to an empty list if nothing had loaded
                // before.
                if(events == null) {
                    events = new ArrayList<EventsDataDTO>();
                }
                setupEventSpinner(subEventSpinner);
            }

            @Override
            public void onDataLoaded(Object data) {

                EventsDTO eventsDTO = (EventsDTO) data;
                if(eventsDTO != null) {
                    // An empty event list leaves both events and the spinner unchanged.
                    if (eventsDTO.getEventsList().size() > 0) {
                        events = eventsDTO.getEventsList();
                        // Sorted by tag text, and setupEventSpinner builds its labels in this same
                        // order, so spinner positions match indices in events.
                        Collections.sort(events, (s1, s2) -> s1.getEventTags().compareTo(s2.getEventTags()));
                        setupEventSpinner(subEventSpinner);
                    }
                }
            }

            @Override
            protected void showLoading() {

                if(events == null) {
                    events = new ArrayList<EventsDataDTO>();
                }
            }

            @Override
            protected void hideLoading() {

            }
        };
        // Fetches events for the key "#Url".
        task.getEventDataByKey("#Url");
    }

    /**
     * Moves the first user whose profile id equals the current one to index 0. For example, ids
     * [182, 235, 172] with current 235 become [235, 182, 172]. If no id matches, the list is
     * unchanged.
     */
    private void moveCurrentUserFirst(List<UsersDTO> users) {

        int indexToMove = -1;

        for(UsersDTO user:users) {
            if(user.getProfileId() ==  Integer.parseInt(AppUtils.userPrefix)) {
                // indexOf finds that same element again, and the break stops the loop at the first
                // match.
                indexToMove = users.indexOf(user);
                break;
            }
        }

        if(indexToMove !=-1) {
            UsersDTO u = users.remove(indexToMove);
            users.add(0, u);
        }
    }

    /**
     * accountList is built from users after the reorder, so spinner position pos maps directly to
     * users.get(pos), and the current user is the initial selection.
     */
    private void setupAccountSpinner(AppCompatSpinner accountSpinner) {

        moveCurrentUserFirst(users);

        List<String> accountList = new ArrayList<>();

        for(UsersDTO user: users) {
            String displayName = user.getDisplayName();
            WelderexHelper.identity(displayName);
            accountList.add(displayName);
        }

        ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_black, accountList);
        accountAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item_black);
        accountSpinner.setAdapter(accountAdapter);
        accountSpinner.setSelection(0);

        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                // The id, name and DTO all come from the same index, so the three fields stay
                // consistent.
                selectedUserId = users.get(pos).getProfileId();
                selectedUserName = users.get(pos).getDisplayName();
                selectedUser = users.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupEventSpinner(AppCompatSpinner subEventSpinner) {

        List<String> eventTagsList = new ArrayList<>();

        // Labels follow the sorted order of events, so pos in the listener indexes events
        // directly.
        for(EventsDataDTO event :events) {
            eventTagsList.add(event.getEventTags());
        }

        ArrayAdapter<String> eventAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_black, eventTagsList);
        eventAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item_black);
        subEventSpinner.setAdapter(eventAdapter);
        subEventSpinner.setSelection(0);

        subEventSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                // Sets startUpload's event id together with the tags and DTO that
                // launchBatchUpload sends.
                selectedEventDataId = events.get(pos).getEventDataId();
                selectedEventTags = events.get(pos).getEventTags();
                selectedEvent = events.get(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Saves the no-language marker after the superclass handling and before finishing.
        WelderexHelper.saveAutopostLanguage(this, "LANGUAGE_CODE_NO_LANGUAGE");
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {

            // Clears manualPostPending so a pending manual click is not resumed in place of the
            // start action.
            case R.id.btn_start_upload:
                manualPostPending = false;
                onUploadRequested();
                break;
            case R.id.btn_back:
                // Goes through onBackPressed so the language marker is saved here as well.
                onBackPressed();
                break;
        }
    }

    /*Permissions related*/
    private void showPermissionDialog() {

        // Joins the labels with " , "; for example, Camera and Microphone give "Camera ,
        // Microphone".
        String permissionNames = "";
        for (int i = 0; i < permissionLabels.size(); i++) {

            if ("".equals(permissionNames)) {
                permissionNames = permissionLabels.get(i);
            } else {
                permissionNames = permissionNames + " , " + permissionLabels.get(i);
            }
        }

        // Hides the keyboard of the focused view before the dialog appears.
        View view = getCurrentFocus();
        if (view != null) {
            WelderexHelper.hideKeyboard(view);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyThemeDialog);
        builder.setMessage(getResources().getString(R.string.welderex_requires) + " " + permissionNames + " " + getResources().getString(R.string.permissions_to_work_properly));
        // Not cancellable, so the user has to choose Exit or Grant.
        builder.setCancelable(false);
        // Exit only closes the dialog; nothing is requested, and the action runs only after
        // another tap.
        builder.setNegativeButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if( permissionDialog != null ) {
                    permissionDialog.dismiss();
                }
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.grant_permissions), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if( permissionDialog != null ) {
                    permissionDialog.dismiss();
                }
                // Copy before clearing. hasAllPermissions rebuilds the lists on every check.
                String[] params = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
                permissionsNeeded.clear();
                permissionLabels.clear();
                // Activity.requestPermissions exists from M onward; older devices go through
                // ActivityCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(params, permissionRequestCode);

                } else {
                    ActivityCompat.requestPermissions(BatchContentUploaderActivity.this, params, permissionRequestCode);
                }
            }
        });
        permissionDialog = builder.create();
        permissionDialog.show();
    }

    /**
     * Common entry for the start button and the manual buttons. If permissions are missing it
     * shows the dialog and the action resumes in onRequestPermissionsResult; otherwise the action
     * runs now.
     */
    private void onUploadRequested() {

        if (!hasAllPermissions()) {
            showPermissionDialog();
        }
        else {

            if( manualPostPending ) {
                startManualPost(pendingManualView);
                // Cleared after launching so that a later start tap is not treated as a manual
                // one.
                manualPostPending = false;
            }
            else {
                startUpload();
            }
        }
    }

    /**
     * Below M, runtime permissions are granted at install, so it returns true without touching the
     * lists.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean permissionsGranted = true;
            // Both lists are cleared and refilled so they hold exactly the permissions still
            // missing, in the order camera, microphone, read storage, write storage.
            permissionsNeeded.clear();
            permissionLabels.clear();
            int hasCameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
            int hasAudioPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
            int hasStoragePermissionRead = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            int hasStoragePermissionWrite = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.CAMERA);
                permissionLabels.add("Camera");
                permissionsGranted = false;
            }
            if (hasAudioPermission != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
                permissionLabels.add("Microphone");
                permissionsGranted = false;
            }
            if (hasStoragePermissionRead != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissionLabels.add("Read Storage");
                permissionsGranted = false;
            }
            if (hasStoragePermissionWrite != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionLabels.add("Write Storage");
                permissionsGranted = false;
            }
            return permissionsGranted;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every permission in the request must be granted.
        boolean allGranted = grantResults.length > 0;
        for( int result : grantResults ) {
            if( result != PackageManager.PERMISSION_GRANTED ) {
                allGranted = false;
            }
        }
        // A denial, or an empty result such as a cancelled request, starts nothing; the user has
        // to tap again.
        if( allGranted ) {

            // Only this activity's own request code resumes the pending action.
            if( requestCode == permissionRequestCode ) {

                if( manualPostPending ) {
                    startManualPost(pendingManualView);
                    manualPostPending = false;
                }
                else {
                    startUpload();
                }
            }
        }
    }

    /**
     * Launches only when a topic, an event and an account have all been chosen; otherwise the tap
     * does nothing.
     */
    private void startUpload() {

        if(!TextUtils.isEmpty(selectedTopic) && selectedEventDataId != 0
            && selectedUserId != 0
        )
        {

            launchBatchUpload(selectedTopic, selectedEventDataId, selectedUserId, selectedUserName, selectedEventTags, selectedEvent, languageCode, replacementHashtags);
        }
    }

    /**
     * Passes the spinner choices to BatchActivity. The hashtag extra is added only when it is
     * non-blank, so the null from an untouched field is omitted, while "#" from a cleared field is
     * still sent.
     */
    private void launchBatchUpload(String topic, Long eventId, Integer userId, String userName, String eventName, EventsDataDTO eventsDataDTO, String languageCode, String replacementHashtags) {

        Intent batchIntent = new Intent(this, BatchActivity.class);
        batchIntent.putExtra("BATCH_UPLOAD_TOPIC", topic);
        batchIntent.putExtra("BATCH_UPLOAD_EVENT_ID", eventId);
        batchIntent.putExtra("BATCH_UPLOAD_EVENTS_DATA_DTO", eventsDataDTO);
        batchIntent.putExtra("BATCH_UPLOAD_ACCOUNT_ID", userId);
        batchIntent.putExtra("BATCH_UPLOAD_ACCOUNT_NAME", userName);
        batchIntent.putExtra("BATCH_UPLOAD_EVENT_NAME", eventName);

        batchIntent.putExtra("BATCH_UPLOAD_SELECTED_LANGUAGE", languageCode);

        if( !TextUtils.isEmpty(replacementHashtags) && !TextUtils.isEmpty(replacementHashtags.trim() ) ) {
            batchIntent.putExtra("BATCH_UPLOAD_REPLACEMENT_HASHTAGS", replacementHashtags);
        }
        startActivity(batchIntent);
    }

    /**
     * Unlike launchBatchUpload, sends no EventsDataDTO, always includes the hashtag extra, and
     * marks the run with ALARM_BASED_AUTO_BATCH_POSTING.
     */
    private void launchManualBatch(String topic, int userId, String userName, long eventId, String eventName, String languageCode, String replacementHashtags) {

        Intent batchIntent = new Intent(this, BatchActivity.class);
        batchIntent.putExtra("BATCH_UPLOAD_TOPIC", topic);
        batchIntent.putExtra("BATCH_UPLOAD_EVENT_ID", eventId);
        batchIntent.putExtra("BATCH_UPLOAD_ACCOUNT_ID", userId);
        batchIntent.putExtra("BATCH_UPLOAD_ACCOUNT_NAME", userName);
        batchIntent.putExtra("BATCH_UPLOAD_EVENT_NAME", eventName);

        batchIntent.putExtra("ALARM_BASED_AUTO_BATCH_POSTING", true);

        batchIntent.putExtra("BATCH_UPLOAD_SELECTED_LANGUAGE", languageCode);

        batchIntent.putExtra("BATCH_UPLOAD_REPLACEMENT_HASHTAGS", replacementHashtags);

        // NEW_TASK with CLEAR_TASK clears any task that would hold BatchActivity before starting
        // it, and finishAndRemoveTask then removes this screen's task.
        batchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(batchIntent);
        finishAndRemoveTask();
    }

    /**
     * The order of these labels fixes the spinner positions, and English at position 0 is the
     * initial selection.
     */
    private void setupLanguageSpinner() {
        List<String> languageList = new ArrayList<>();
        languageList.add(getResources().getString(R.string.language_english));
        languageList.add(getResources().getString(R.string.language_hindi));
        languageList.add(getResources().getString(R.string.language_marathi));
        languageList.add(getResources().getString(R.string.language_gujarati));
        languageList.add(getResources().getString(R.string.language_bengali));
        languageList.add(getResources().getString(R.string.language_kannada));
        languageList.add(getResources().getString(R.string.language_tamil));
        languageList.add(getResources().getString(R.string.language_telugu));
        languageList.add(getResources().getString(R.string.language_malayalam));

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_black, languageList);
        languageAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item_black);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setSelection(0);

        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {

                String selectedItem = parent.getSelectedItem().toString();
                // Stores the display label, not a code.
                AppUtils.saveLanguage(BatchContentUploaderActivity.this, selectedItem);

                // languageCode is read back from WelderexHelper after saving the display name, not
                // mapped here.
                languageCode = WelderexHelper.getAutopostLanguage(BatchContentUploaderActivity.this);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
}
