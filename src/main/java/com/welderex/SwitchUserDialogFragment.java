/*
 * Shows a dialog for switching between accounts saved on the device and for adding accounts by
 * logging in with an id and password. Accounts are stored in shared preferences as Gson JSON
 * strings joined by ";". loadAccounts parses them back with parseUser into three parallel lists
 * (parsed users, raw JSON, display names), which back the spinner, and saveAccounts writes the
 * user list out again. New entries come from two network calls, the signed-in user's own info and
 * a login attempt, and each appends to the user list, saves, then reloads so the three lists stay
 * aligned. Switching to a different account asks for confirmation, then clears local data on a
 * background thread and restarts the login screen with the chosen account's JSON.
 */
package com.welderex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.welderex.api.ProfileApi2;
import com.welderex.database.AppDatabase;
import com.welderex.model.SocialInfo;
import com.welderex.model.SocialInfoHolder;
import com.welderex.model.TokenTableDTO;
import com.welderex.model.UsersDTO;
import com.welderex.utils.AppUtils;
import com.welderex.utils.Application;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.service.VideoProcessorService;
import com.live.hootout.R;

import app.api.response.ApiResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be attached to a FragmentActivity. All views, lists and the Gson instance are created in
 * onCreateDialog, so these fields are null until it runs.
 */
public class SwitchUserDialogFragment extends DialogFragment {

    /**
     * Set in onAttach and used as the context for the background reset, the login activity start
     * and the confirmation dialog.
     */
    private FragmentActivity host = null;
    private static final String TAG = SwitchUserDialogFragment.class.getName();
    /**
     * Assigned only inside the background reset task.
     */
    private AppDatabase database;

    private TextView closeButton;

    private Spinner accountSpinner;
    private Button switchButton;
    private Button cancelButton;

    private ProgressBar progressBar;

    private Button addAccountButton;
    private TextView passwordToggle;

    private RadioGroup regModeGroup;
    private RadioButton mobileRadio;
    private RadioButton emailRadio;

    private EditText userIdInput;
    private EditText passwordInput;

    /**
     * Records whether the last loadAccounts found at least one account; it sets spinner visibility
     * and whether the switch button is enabled.
     */
    private boolean hasAccounts = false;
    /**
     * Set only by the spinner's selection listener. Both stay null until an item is selected, and
     * in that case the switch button just dismisses the dialog.
     */
    private UsersDTO selectedUser = null;
    private String selectedJson = null;

    /**
     * Parallel lists: index i in each refers to the same stored account, so a spinner position
     * picks both the parsed user and its raw JSON.
     */
    private List<UsersDTO> accountUsers;
    private List<String> accountJsons;
    private List<String> accountNames;

    private Gson gson;

    private boolean passwordVisible = false;
    /**
     * Starts as MOBILE but is overwritten from the checked radio button each time the add button
     * is pressed.
     */
    private int regMode = UsersDTO.MOBILE;

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static SwitchUserDialogFragment newInstance() {
        SwitchUserDialogFragment fragment = new SwitchUserDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws ClassCastException if the hosting context is not a FragmentActivity.
        host = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A DialogFragment's content comes from onCreateDialog, so no view is built here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A null parent is normal for dialog content, because the dialog window supplies the
        // layout parameters.
        View dialogView = inflater.inflate(R.layout.fragment_switch_user_dialog, null);
        builder.setView(dialogView);

        // The dialog is created before the listeners below so that they can capture it and dismiss
        // it.
        final Dialog dialog = builder.create();

        closeButton = (TextView) dialogView.findViewById(R.id.btn_close);

        accountSpinner = (Spinner) dialogView.findViewById(R.id.spinner_accounts);
        switchButton = (Button) dialogView.findViewById(R.id.btn_switch);
        cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);

        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_loading);

        addAccountButton = (Button) dialogView.findViewById(R.id.btn_add_account);
        TextView textIconAddUser = (TextView) dialogView.findViewById(R.id.text_icon_add_user);
        TextView textIconSwitchUser = (TextView) dialogView.findViewById(R.id.text_icon_user_switch);

        regModeGroup = (RadioGroup) dialogView.findViewById(R.id.rg_reg_mode);
        mobileRadio = (RadioButton) dialogView.findViewById(R.id.rb_mobile);
        emailRadio = (RadioButton) dialogView.findViewById(R.id.rb_email);

        userIdInput = (EditText) dialogView.findViewById(R.id.et_user_id);
        passwordInput = (EditText) dialogView.findViewById(R.id.et_user_password);

        passwordToggle = (TextView) dialogView.findViewById(R.id.btn_password_visibility);

        // The done action on either field is handled by ImeDoneListener, which clears focus and
        // hides the keyboard.
        userIdInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

        userIdInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        passwordInput.setRawInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

        userIdInput.setOnEditorActionListener(new ImeDoneListener());

        passwordInput.setOnEditorActionListener(new ImeDoneListener());

        // Each tap flips the field between plain and masked text and swaps the icon.
        // passwordVisible holds the current state, which starts as masked.
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordVisible) {
                    passwordToggle.setText(getResources().getString(R.string.icon_eye));
                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                    passwordVisible = true;
                } else {
                    passwordToggle.setText(getResources().getString(R.string.icon_eyes_off));
                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());

                    passwordVisible = false;
                }
            }
        });

        // The hint listeners are registered before any button is checked below, so the initial
        // check already sets the hint.
        emailRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    userIdInput.setHint(R.string.enter_user_id);
                }
            }
        });

        mobileRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    userIdInput.setHint(R.string.enter_mobile);
                }
            }
        });

        // Clearing first guarantees that email goes from unchecked to checked, so its listener
        // fires and sets the user id hint.
        regModeGroup.clearCheck();
        emailRadio.setChecked(true);

        // The lists and Gson must exist before loadAccounts and fetchCurrentAccount use them.
        accountUsers = new ArrayList<>();
        accountJsons = new ArrayList<>();
        accountNames = new ArrayList<>();

        gson = new Gson();

        loadAccounts();

        // Runs after the stored accounts are loaded, so its duplicate check on reply compares
        // against them.
        fetchCurrentAccount();

        // Close and cancel both save the current user list before dismissing; with an empty list,
        // saveAccounts writes nothing.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAccounts();

                WelderexHelper.hideKeyboard(passwordInput);

                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAccounts();

                WelderexHelper.hideKeyboard(passwordInput);

                dialog.dismiss();
            }
        });

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedUser != null && selectedJson != null) {
                    // Compares the selected profile id with AppUtils.userPrefix parsed as an int.
                    // A match only shows the already-logged-in toast; any other account goes to
                    // the confirmation dialog. The picker is dismissed in every case, including
                    // when nothing is selected.
                    if (selectedUser.getProfileId().intValue() == Integer.parseInt(AppUtils.userPrefix)) {
                        AppUtils.showLongToast(getResources().getString(R.string.already_logged_in_with_selected_account), getActivity());
                    } else {
                        showLogoutDialog(host, selectedUser, selectedJson);
                    }
                }

                dialog.dismiss();
            }
        });

        // Input is trimmed. In mobile mode "91" is put in front of a non-empty id, as the login
        // screen puts the country code in front of the number, so "9123456789" is sent as
        // "919123456789".
        addAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (WelderexHelper.isKeyboardVisible()) {
                    WelderexHelper.hideKeyboard(passwordInput);
                }

                String userId = userIdInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim().trim();

                // Stays false only when neither radio button is checked.
                boolean regModeCheck = false;

                if (emailRadio.isChecked()) {
                    regModeCheck = true;
                    regMode = UsersDTO.MAIL;
                } else if (mobileRadio.isChecked()) {
                    regModeCheck = true;
                    regMode = UsersDTO.MOBILE;

                    if (!TextUtils.isEmpty(userId)) {
                        userId = "91" + userId;
                    }
                }

                // Messages are checked in order (empty id, then empty password, then missing
                // mode), so only the first problem is reported.
                if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(password) || !regModeCheck) {
                    String message = "";

                    if (TextUtils.isEmpty(userId)) {
                        message = getResources().getString(R.string.id) + " " + getResources().getString(R.string.cannot_be_empty);
                    } else if (TextUtils.isEmpty(password)) {
                        message = getResources().getString(R.string.password) + " " + getResources().getString(R.string.cannot_be_empty);
                    } else if (!regModeCheck) {
                        message = getResources().getString(R.string.please_select_reg_mode);
                    }

                    AppUtils.showLongToast(message, getActivity());
                } else {
                    attemptLogin(userId, password, regMode);
                }

            }
        });

        return dialog;
    }

    /**
     * The combined flags clear the current task so the login screen starts as the new root. The
     * extras mark the start as an account switch and carry the selected account's stored JSON
     * string.
     */
    private void startLoginActivity(Context context, UsersDTO user, String json) {
        Intent intent = new Intent(context, LoginNew.class);

        intent.putExtra("ACCOUNT_SWITCH", true);
        intent.putExtra("ACCOUNT_SWITCH_USER_DTO_VALUE", json);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);

        host.startActivity(intent);
    }

    private void resetAndSwitchAccount(Context context, UsersDTO user, String json) {
        // Runs on a background thread. The steps run in order; an exception stops the rest,
        // including the login start, and is only printed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Gets the database instance, deletes the database file by that name, then
                    // empties two notification tables through their DAOs.
                    database = AppDatabase.getInstance(host);
                    host.deleteDatabase("hootoutdata.db");

                    database.notificationDao().deleteAll();
                    database.followerNotificationDao().deleteAll();

                    Application.loadFfmpeg(host, VideoProcessorService.class.getName());

                    WelderexHelper.clearPreferencesKeepingLogin(host);

                    // Starting the login screen comes last, so it happens only if every clearing
                    // step finished without an exception.
                    startLoginActivity(host, user, json);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * The confirmation cannot be dismissed by back or an outside tap. The view with id
     * dialog_cancel only closes it. The view with id dialog_ok starts the reset and switch.
     */
    private void showLogoutDialog(Context context, UsersDTO usersDTO, String json) {
        // The context is the host activity passed from the switch button. With no title feature
        // and its own layout, the title view shows the log out text.
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox_interface);

        TextView dialogDes = (TextView) dialog.findViewById(R.id.dialog_title);
        dialogDes.setText(getResources().getString(R.string.log_out));

        Button dialogCancelButton = (Button) dialog.findViewById(R.id.dialog_cancel);
        dialogCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button dialogOkButton = (Button) dialog.findViewById(R.id.dialog_ok);
        dialogOkButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reset runs asynchronously, so closing the confirmation does not wait for it.
                resetAndSwitchAccount(context, usersDTO, json);

                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * The disabled state is also dimmed to 30 percent opacity.
     */
    private void setSwitchButtonEnabled(boolean state) {
        if (state) {
            switchButton.setEnabled(true);
            switchButton.setAlpha(1f);
        } else {
            switchButton.setEnabled(false);
            switchButton.setAlpha(0.3f);
        }
    }

    /**
     * Null or empty gives false; otherwise Android's EMAIL_ADDRESS pattern must match the whole
     * string.
     */
    private static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Null or empty gives false; otherwise Android's PHONE pattern must match the whole string, so
     * in mobile mode "9123456789" is checked as "919123456789".
     */
    private static final boolean isValidPhone(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.PHONE.matcher(target).matches();
        }
    }

    /**
     * Only length counts: "abc12345" (8 characters) passes, "abc1234" (7) fails, and null or empty
     * fails.
     */
    private static final boolean isValidPassword(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return target.length() >= 8;
        }
    }

    /**
     * Checks the id format for the given mode, then the password length, showing a toast and
     * returning on the first failure; only input that passes both reaches the network login. A
     * regMode other than MOBILE or MAIL skips the id check.
     */
    private void attemptLogin(String userId, String password, int regMode) {
        if (regMode == UsersDTO.MOBILE) {
            if (!isValidPhone(userId)) {
                AppUtils.showLongToast(getResources().getString(R.string.please_enter_valid_number), getActivity());
                return;
            }
        } else if (regMode == UsersDTO.MAIL) {
            if (!isValidEmail(userId)) {
                AppUtils.showLongToast(getResources().getString(R.string.please_enter_valid_email), getActivity());
                return;
            }
        }

        // Mode and id are sent as strings; the mode becomes its decimal form.
        String regModeString = "" + regMode;
        String userNameString = "" + userId;

        if (!isValidPassword(password)) {
            AppUtils.showLongToast(getResources().getString(R.string.password_must_be_8_characters_long), getActivity());
            return;
        }

        // The callbacks update the UI. The progress bar is shown by showLoading and hidden again
        // in both onDataLoaded and onError.
        ProfileApi2 profileApi = new ProfileApi2(TAG) {
            @Override
            protected void showLoading() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onDataLoaded(Object data) {
                progressBar.setVisibility(View.GONE);

                // The dialog may have been closed before the reply came; a detached fragment has no
                // resources or activity.
                if (data != null && isAdded()) {
                    ApiResponse response = (ApiResponse) data;

                    // A false success flag shows the unable-to-login toast and adds nothing.
                    if (response.getSuccess()) {
                        String loginData = response.getMsg();

                        // The reply's msg is parsed with Gson straight into UsersDTO, not through
                        // parseUser. A null result ends handling with no message.
                        UsersDTO loginUserData = gson.fromJson(loginData, UsersDTO.class);

                        if (loginUserData == null) {
                            return;
                        }

                        // Logging in as the account already in use is rejected by the same profile
                        // id comparison as the switch button.
                        if (loginUserData.getProfileId() == Integer.parseInt(AppUtils.userPrefix)) {
                            AppUtils.showLongToast(getResources().getString(R.string.already_logged_in_with_selected_account), getActivity());
                        } else {
                            if (!isAccountAdded(loginUserData)) {
                                // Add, save, then reload is the required order. loadAccounts
                                // clears all three lists and refills them from storage, so saving
                                // first keeps the new user and gives it a JSON entry and a display
                                // name aligned with the spinner.
                                accountUsers.add(loginUserData);

                                saveAccounts();

                                loadAccounts();

                                AppUtils.showLongToast(getResources().getString(R.string.account_added_please_select_from_drop_down), getActivity());
                            } else {
                                if (!isAccountAdded(loginUserData)) {
                                    return;
                                }

                                AppUtils.showLongToast(getResources().getString(R.string.account_already_added), getActivity());
                            }
                        }
                    } else {
                        AppUtils.showLongToast(getResources().getString(R.string.unable_to_login), getActivity());
                    }
                }

            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);

                // The toast is shown only while attached, because getResources needs an attached
                // fragment.
                if (isAdded()) {
                    AppUtils.showLongToast(getResources().getString(R.string.unable_to_login), getActivity());
                }
            }
        };

        profileApi.login(userNameString, password, regModeString);
    }

    /**
     * Asks the server for the signed-in user's own info. If its profile id is not yet listed, the
     * user is stored and the lists reloaded, as after a new login, so the current account joins
     * the picker. Errors are ignored and no loading indicator is shown.
     */
    private void fetchCurrentAccount() {
        ProfileApi2 profileApi = new ProfileApi2(TAG) {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onDataLoaded(Object data) {
                // This callback's data is cast to UsersDTO, while the login callback casts to
                // ApiResponse.
                UsersDTO usersDTO = (UsersDTO) data;

                // Skipped when the dialog was closed before the reply came, as saving and reloading
                // need its activity.
                if (usersDTO != null && isAdded()) {
                    if (!isAccountAdded(usersDTO)) {
                        accountUsers.add(usersDTO);

                        saveAccounts();

                        loadAccounts();
                    }
                }

            }

            @Override
            public void onError() {

            }
        };

        profileApi.loadOwnUserInfo();
    }

    /**
     * Linear scan by profile id value: an empty list gives false, and any element with the same id
     * gives true. Two entries with the same id count as the same account, whatever their other
     * fields hold.
     */
    private boolean isAccountAdded(UsersDTO usersDTO) {
        if (accountUsers.size() == 0) {
            return false;
        }

        boolean accountFound = false;

        for (UsersDTO user : accountUsers) {
            if (user.getProfileId().intValue() == usersDTO.getProfileId().intValue()) {
                accountFound = true;
                break;
            }
        }

        return accountFound;
    }

    /**
     * Builds a UsersDTO from one stored JSON object, copying each key only when present, so
     * missing keys keep the DTO's defaults. A JSONException stops parsing at that point and the
     * partly filled DTO is still returned, so the result is never null. For example,
     * {"profileId":5,"displayName":"A"} yields a user with profile id 5 and display name A.
     */
    private UsersDTO parseUser(String response) {
        UsersDTO usersDTO = new UsersDTO();

        JSONObject dataObject = null;

        try {
            dataObject = new JSONObject(response);

            if (dataObject.has("Name")) {
                usersDTO.setName(dataObject.getString("Name"));
            }

            if (dataObject.has("allowMarketPlace")) {
                usersDTO.setAllowMarketPlace(dataObject.getBoolean("allowMarketPlace"));
            }

            if (dataObject.has("appliedForMarketPlace")) {
                usersDTO.setAppliedForMarketPlace(dataObject.getBoolean("appliedForMarketPlace"));
            }

            if (dataObject.has("currentCredit")) {
                // Credit is kept as the text of a double, so 12 becomes "12.0".
                usersDTO.setCurrentCredit(Double.toString(dataObject.getDouble("currentCredit")));
            }

            if (dataObject.has("deviceId")) {
                usersDTO.setDeviceId(dataObject.getString("deviceId"));
            }

            if (dataObject.has("displayName")) {
                usersDTO.setDisplayName(dataObject.getString("displayName"));
            }

            if (dataObject.has("displayNameError")) {
                usersDTO.setDisplayNameError(dataObject.getBoolean("displayNameError"));
            }

            if (dataObject.has("email")) {
                usersDTO.setEmail(dataObject.getString("email"));
            }

            if (dataObject.has("errorExist")) {
                usersDTO.setErrorExist(dataObject.getBoolean("errorExist"));
            }

            if (dataObject.has("flagId")) {
                usersDTO.setFlagid(dataObject.getInt("flagId"));
            }

            if (dataObject.has("friends")) {
                usersDTO.setFriends(dataObject.getInt("friends"));
            }

            if (dataObject.has("hootAnalytics")) {
                usersDTO.setHootAnalytics(dataObject.getString("hootAnalytics"));
            }

            if (dataObject.has("imageId")) {
                usersDTO.setImageId(dataObject.getString("imageId"));
            }

            if (dataObject.has("imgUrl")) {
                usersDTO.setImgUrl(dataObject.getString("imgUrl"));
            }

            if (dataObject.has("isActivated")) {
                usersDTO.setIsActivated(dataObject.getBoolean("isActivated"));
            }

            if (dataObject.has("isOutsider")) {
                usersDTO.setOutsider(dataObject.getBoolean("isOutsider"));
            }

            if (dataObject.has("isPaid")) {
                usersDTO.setPaid(dataObject.getBoolean("isPaid"));
            }

            if (dataObject.has("isProUser")) {
                usersDTO.setProUser(dataObject.getBoolean("isProUser"));
            }

            // "proUser" only applies when "isProUser" did not already mark the user as pro
            if (dataObject.has("proUser") && (!usersDTO.isProUser())) {
                usersDTO.setProUser(dataObject.getBoolean("proUser"));
            }

            if (dataObject.has("isSessionValid")) {
                usersDTO.setSessionValid(dataObject.getBoolean("isSessionValid"));
            }

            if (dataObject.has("isValid")) {
                usersDTO.setIsValid(dataObject.getBoolean("isValid"));
            }

            if (dataObject.has("primaryKey")) {
                usersDTO.setPrimaryKey(dataObject.getString("primaryKey"));
            }

            if (dataObject.has("profileId")) {
                usersDTO.setProfileId(dataObject.getInt("profileId"));
            }

            if (dataObject.has("providerError")) {
                usersDTO.setProviderError(dataObject.getBoolean("providerError"));
            }

            if (dataObject.has("providerName")) {
                usersDTO.setProviderName(dataObject.getString("providerName"));
            }

            if (dataObject.has("regMode")) {
                usersDTO.setRegMode(dataObject.getInt("regMode"));
            }

            if (dataObject.has("sih")) {
                // The holder is built only when "socialInfo" exists; otherwise accountType is
                // ignored too and sih stays unset. Each array element becomes one SocialInfo, in
                // array order.
                JSONObject sih = dataObject.getJSONObject("sih");

                if (sih.has("socialInfo")) {
                    SocialInfoHolder socialInfoHolder = new SocialInfoHolder();

                    if (sih.has("accountType")) {
                        socialInfoHolder.setAccountType(sih.getString("accountType"));
                    }

                    JSONArray socialInfoArray = sih.getJSONArray("socialInfo");

                    ArrayList<SocialInfo> socialInfoList = new ArrayList<>();

                    for (int i = 0; i < socialInfoArray.length(); i++) {
                        JSONObject jsonObject = socialInfoArray.getJSONObject(i);

                        SocialInfo socialInfo = new SocialInfo();

                        if (jsonObject.has("accessToken")) {
                            socialInfo.setAccessToken(jsonObject.getString("accessToken"));
                        }

                        if (jsonObject.has("firstName")) {
                            socialInfo.setFirstName(jsonObject.getString("firstName"));
                        }

                        if (jsonObject.has("isPage")) {
                            socialInfo.setIsPage(jsonObject.getBoolean("isPage"));
                        }

                        if (jsonObject.has("isProUser")) {
                            socialInfo.setProUser(jsonObject.getBoolean("isProUser"));
                        }

                        if (jsonObject.has("isToPost")) {
                            socialInfo.setToPost(jsonObject.getBoolean("isToPost"));
                        }

                        if (jsonObject.has("lastName")) {
                            socialInfo.setLastName(jsonObject.getString("lastName"));
                        }

                        if (jsonObject.has("profileId")) {
                            // The nested profileId is read as a string, unlike the top-level one,
                            // which is read as an int.
                            socialInfo.setProfileId(jsonObject.getString("profileId"));
                        }

                        if (jsonObject.has("profilePic")) {
                            socialInfo.setProfilePic(jsonObject.getString("profilePic"));
                        }

                        if (jsonObject.has("socialAccName")) {
                            socialInfo.setSocialAccName(jsonObject.getString("socialAccName"));
                        }

                        if (jsonObject.has("socialAccount")) {
                            socialInfo.setSocialAccount(jsonObject.getString("socialAccount"));
                        }

                        if (jsonObject.has("uId")) {
                            socialInfo.setuId(jsonObject.getString("uId"));
                        }

                        socialInfoList.add(socialInfo);
                    }

                    socialInfoHolder.setSocialInfo(socialInfoList);

                    usersDTO.setSih(socialInfoHolder);
                }
            }

            if (dataObject.has("stringProfileId")) {
                usersDTO.setStringProfileId(dataObject.getString("stringProfileId"));
            }

            if (dataObject.has("tokenTableDTO")) {
                // Token data is copied field by field and attached to the user only after all its
                // keys are read, so an exception partway leaves it unattached.
                JSONObject dataObjectTmp = dataObject.getJSONObject("tokenTableDTO");

                TokenTableDTO tokenTableDTO = new TokenTableDTO();

                if (dataObjectTmp.has("askAgain")) {
                    tokenTableDTO.setAskAgain(dataObjectTmp.getBoolean("askAgain"));
                }

                if (dataObjectTmp.has("profileId")) {
                    tokenTableDTO.setProfileId(dataObjectTmp.getInt("profileId"));
                }

                if (dataObjectTmp.has("expTime")) {
                    tokenTableDTO.setExpTime(dataObjectTmp.getLong("expTime"));
                }

                if (dataObjectTmp.has("fbGrpInfo")) {
                    tokenTableDTO.setFbGrpInfo(dataObjectTmp.getString("fbGrpInfo"));
                }

                if (dataObjectTmp.has("fbKey")) {
                    tokenTableDTO.setFbKey(dataObjectTmp.getString("fbKey"));
                }

                if (dataObjectTmp.has("fbPermission")) {
                    tokenTableDTO.setFbPermission(dataObjectTmp.getString("fbPermission"));
                }

                if (dataObjectTmp.has("fbPrimaryKey")) {
                    tokenTableDTO.setFbPrimaryKey(dataObjectTmp.getString("fbPrimaryKey"));
                }

                if (dataObjectTmp.has("fbToken")) {
                    tokenTableDTO.setFbToken(dataObjectTmp.getString("fbToken"));
                }

                if (dataObjectTmp.has("googleAccToken")) {
                    tokenTableDTO.setGoogleAccToken(dataObjectTmp.getString("googleAccToken"));
                }

                if (dataObjectTmp.has("googleToken")) {
                    tokenTableDTO.setGoogleToken(dataObjectTmp.getString("googleToken"));
                }

                if (dataObjectTmp.has("linkdinId")) {
                    tokenTableDTO.setLinkdinId(dataObjectTmp.getString("linkdinId"));
                }

                if (dataObjectTmp.has("linkdinToken")) {
                    tokenTableDTO.setLinkdinToken(dataObjectTmp.getString("linkdinToken"));
                }

                if (dataObjectTmp.has("linkedInReg")) {
                    // Read with the Date(String) constructor; text it cannot parse raises
                    // IllegalArgumentException, which is not a JSONException.
                    tokenTableDTO.setLinkedInReg(new Date(dataObjectTmp.getString("linkedInReg")));
                }

                if (dataObjectTmp.has("multiAccountSetupJSON")) {
                    tokenTableDTO.setMultiAccountSetupJSON(dataObjectTmp.getString("multiAccountSetupJSON"));
                }

                if (dataObjectTmp.has("pageInfo")) {
                    tokenTableDTO.setPageInfo(dataObjectTmp.getString("pageInfo"));
                }

                if (dataObjectTmp.has("platform")) {
                    tokenTableDTO.setPlatform(dataObjectTmp.getString("platform"));
                }

                if (dataObjectTmp.has("postSetting")) {
                    tokenTableDTO.setPostSetting(dataObjectTmp.getString("postSetting"));
                }

                if (dataObjectTmp.has("tumblrPageInfo")) {
                    tokenTableDTO.setTumblrPageInfo(dataObjectTmp.getString("tumblrPageInfo"));
                }

                if (dataObjectTmp.has("tumblrToken")) {
                    tokenTableDTO.setTumblrToken(dataObjectTmp.getString("tumblrToken"));
                }

                if (dataObjectTmp.has("twitToken")) {
                    tokenTableDTO.setTwitToken(dataObjectTmp.getString("twitToken"));
                }

                if (dataObjectTmp.has("wpInfo")) {
                    tokenTableDTO.setWpInfo(dataObjectTmp.getString("wpInfo"));
                }

                if (dataObjectTmp.has("youtubeIdentifier")) {
                    tokenTableDTO.setYoutubeIdentifier(dataObjectTmp.getString("youtubeIdentifier"));
                }

                if (dataObjectTmp.has("youtubeToken")) {
                    tokenTableDTO.setYoutubeToken(dataObjectTmp.getString("youtubeToken"));
                }

                usersDTO.setTokenTableDTO(tokenTableDTO);
            }

            if (dataObject.has("totalAllowed")) {
                usersDTO.setTotalAllowed(dataObject.getInt("totalAllowed"));
            }

            if (dataObject.has("totalPublished")) {
                usersDTO.setTotalPublished(dataObject.getInt("totalPublished"));
            }

            if (dataObject.has("unSenNot")) {
                usersDTO.setUnSenNot(dataObject.getInt("unSenNot"));
            }

            if (dataObject.has("uniqueName")) {
                usersDTO.setUniqueName(dataObject.getString("uniqueName"));
            }

            if (dataObject.has("vidPath")) {
                usersDTO.setVidPath(dataObject.getString("vidPath"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return usersDTO;
    }

    /**
     * Rebuilds all three lists from the stored string, where accounts are separated by ";" as
     * saveAccounts writes them. Only a ";" between one account's closing brace and the next one's
     * opening brace separates, since lists stored before saveAccounts escaped ";" keep it raw inside
     * values. A missing or empty value leaves the lists empty, hides the spinner and disables the
     * switch button.
     */
    private void loadAccounts() {
        // Clearing first makes each call a full rebuild, so repeated calls do not duplicate
        // entries.
        accountUsers.clear();
        accountJsons.clear();
        accountNames.clear();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ACCOUNTS_SWITCH_SHARED_PREF", Context.MODE_PRIVATE);

        String accountsString = sharedPreferences.getString("ACCOUNTS_DATA_KEY", null);

        if (!TextUtils.isEmpty(accountsString)) {
            // The lookbehind and lookahead keep the braces: {"a":1};{"b":2} splits into {"a":1}
            // and {"b":2}.
            String[] accountsArray = accountsString.split("(?<=\\});(?=\\{)");

            List<String> accountsList = Arrays.asList(accountsArray);

            if (accountsList != null && accountsList.size() > 0) {
                for (String response : accountsList) {
                    UsersDTO usersDTO = parseUser(response);

                    // parseUser never returns null, so each split piece adds one entry to all
                    // three lists and their indexes stay aligned.
                    if (usersDTO != null) {
                        accountUsers.add(usersDTO);
                        accountJsons.add(response);
                        String displayName = usersDTO.getDisplayName();
                        WelderexHelper.identity(displayName);
                        accountNames.add(displayName);
                    }
                }
            }
        }

        if (accountUsers.size() > 0) {
            accountSpinner.setVisibility(View.VISIBLE);
            hasAccounts = true;
        } else {
            accountSpinner.setVisibility(View.GONE);
            hasAccounts = false;
        }

        if (hasAccounts) {
            // Create adapter for spinner
            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions match list indexes, because the adapter is built from
                    // accountNames, which is filled in step with the other two lists.
                    selectedUser = accountUsers.get(position);
                    selectedJson = accountJsons.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The adapter is given the accountNames list itself.
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_black, accountNames);

            spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item_black);

            accountSpinner.setAdapter(spinnerAdapter);
        }

        setSwitchButtonEnabled(hasAccounts);
    }

    /**
     * Writes every account as Gson JSON joined by ";", for example two accounts give
     * "{...};{...}". A ";" inside a value is written as its JSON unicode escape, which reads back
     * as ";", so only the separators are raw. An empty list writes nothing, so the previously
     * stored value stays. commit writes synchronously, so a loadAccounts right after this reads the
     * new list.
     */
    private void saveAccounts() {
        if (accountUsers.size() > 0) {
            StringBuilder accounts = new StringBuilder("");

            for (UsersDTO usersDTO : accountUsers) {
                String jsonString = gson.toJson(usersDTO).replace(";", "\\u003b");

                // The first JSON goes in bare and each later one gets a leading ";", so n accounts
                // give n-1 separators.
                if (!accounts.toString().equals("")) {
                    jsonString = ";" + jsonString;
                }

                accounts.append(jsonString);
            }

            if (!TextUtils.isEmpty(accounts.toString())) {
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("ACCOUNTS_SWITCH_SHARED_PREF", Context.MODE_PRIVATE).edit();

                editor.putString("ACCOUNTS_DATA_KEY", accounts.toString());

                editor.commit();
            }
        }
    }

    /**
     * Returning true consumes the done action; any other action returns false, so the editor's
     * default handling applies.
     */
    private class ImeDoneListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Focus is cleared before the keyboard is hidden, so no field is left active.
                v.clearFocus();

                WelderexHelper.hideKeyboard(v);

                return true;
            }

            return false;
        }
    }
}
