/*
 * Drives one login screen that switches between logging in, a two-step sign-up and a password
 * reset, each by email (loginType 1) or by mobile number (loginType 2). Views are bound only after
 * ApiInitTask builds the REST ProfileService and the country-code map off the main thread; its
 * onPostExecute then calls initViews, which wires the main buttons. Mobile codes are checked by
 * Firebase phone authentication and then by the server's verifyCode call, while email codes go
 * straight to the server through the AsyncTask subclasses. Boolean step flags, shared by the click
 * handlers and onBackPressed, record which screen is showing. A successful login of any kind ends
 * in handleLoginResponse, which stores settings and social accounts and then opens onboarding.
 */
package com.welderex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welderex.api.ProfileApi;
import com.welderex.api.ProfileApi2;
import com.welderex.api.IxnoRixClient;
import com.welderex.custom.MyFeedsReplyActivity;
import com.welderex.custom.loader.UserCallback;
import com.welderex.live.ReferrerStore;
import com.welderex.live.RegistrationIntentService;
import com.welderex.model.HashtagUserFollowingHolder;
import com.welderex.model.SettingDTO;
import com.welderex.model.SocialInfo;
import com.welderex.model.TokenTableDTO;
import com.welderex.model.UsersDTO;
import com.welderex.onboarding.OnboardingActivity;
import com.welderex.social.SocialAccountStore;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.utils.HttpClient;
import com.welderex.utils.UserFetchTask;
import com.welderex.utils.media.MediaUtils;
import com.live.hootout.R;

import app.api.response.ApiResponse;
import app.profile.api.ProfileService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LoginNew extends MyFeedsReplyActivity {

    /**
     * Passed as the tag to every ProfileApi, ProfileApi2 and IxnoRixClient built here, and used as
     * the log tag in GcmTokenTask.
     */
    public static final String TAG = LoginNew.class.getName();
    /**
     * Set to this in onCreate and handed to the AsyncTask subclasses, which keep it only through a
     * WeakReference.
     */
    private LoginNew loginInstance;
    /**
     * The same object as this, assigned in onCreate; it is the Context for dialogs, toasts and
     * drawables, so it is null until onCreate has run.
     */
    private MyFeedsReplyActivity activity = null;
    private Button loginButton = null;
    private Button signUpButton = null;
    private Button updatePasswordButton = null;
    private Button verifyButton = null;
    private TextView termsText = null;
    private TextView backToFirstPageText = null;
    private TextView forgotPasswordText = null;
    private TextView resendCodeText = null;
    private TextView resendCounterText = null;
    private TextView birthDateText = null;
    private TextView usernameText = null;
    private LinearLayout signUpOrLoginLayout = null;
    private RelativeLayout contentLayout = null;
    private TextInputLayout passwordBoxWrapper = null;
    private LinearLayout forgotPasswordLayout = null;
    private LinearLayout resendCodeContainer = null;
    private ProgressDialog progressDialog = null;
    private EditText newPasswordEdit = null;
    private EditText reTypePasswordEdit = null;
    private EditText verificationCodeEdit = null;
    private LinearLayout footerLayout = null;
    private boolean verificationDetailsShown = false;
    private LinearLayout verificationDetailsLayout = null;
    private TextView editVerificationDetailsButton = null;
    private TextView verificationDetailsText = null;
    private TextView countryCodeText = null;
    /**
     * 1 means email and 2 means mobile number. It starts at 2 to match the number tab that
     * initViews shows as selected, and only the two tab listeners change it. Many methods branch
     * on it, and it is sent to the server as text ("1" or "2").
     */
    private int loginType = 2;
    /**
     * Full number with the country code and no plus sign, as built by getInputValue. While it is
     * null, the resend link takes the email path.
     */
    private String mobileNumber = null;
    /**
     * Lower-cased and trimmed address read by the email verify and resend tasks and by the
     * password update.
     */
    private String emailAddress = null;
    /**
     * Filled from the token table in handleLoginResponse and passed on to OnboardingActivity as
     * uId.
     */
    private String profileId = "";
    /**
     * Once true, the sign-up button validates or submits instead of opening step 1, and the login
     * button submits credentials instead of opening the login form.
     */
    private boolean isSignUpFlow = false;
    /**
     * Set only after the server accepts the identifier in validateSignUpInput, so the next sign-up
     * click submits the step 2 details.
     */
    private boolean isSignUpDetailsStep = false;
    /**
     * Set by showVerificationCodeForm. It makes the login button send a reset code instead of
     * logging in, and makes back return to the login form.
     */
    private boolean isVerificationStep = false;
    /**
     * Decides what a successful verifyCode answer does in the two OTP tasks: open the new password
     * form when true, log in when false.
     */
    private boolean isPasswordResetFlow = false;
    private boolean isSignUpStep1 = false;
    /**
     * Set by showLoginForm and read by onBackPressed to tell that the login form is showing.
     */
    private boolean isForgotPasswordStep = false;
    private ProfileService apiService = null;
    private JsonParser jsonParser = null;
    private int requestCode = 23;
    /**
     * Read only in the last branch of onBackPressed. The button handlers clear it, so back from a
     * screen they opened does not simply close the activity.
     */
    private boolean shouldFinishOnBack = true;
    /**
     * Referrer data from ReferrerStore, passed to onboarding as the REF_SETTING extra.
     */
    private JsonObject referralSettings = new JsonObject();
    /**
     * This flag and isVerified must both be true before continueAfterVerification shows the code
     * entry. They are set by the Firebase callbacks, the UNVERIFIED login branch and SignUpTask,
     * and showSignUpStep1 clears them.
     */
    private boolean isCredentialVerified = false;
    private boolean isVerified = false;
    private String installPage = "MyPostActivity";
    private String installPageId = null;
    private boolean loginClicked;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;
    private FirebaseAuth mAuth;
    /**
     * Verification id from Firebase; the verify button needs it to build a PhoneAuthCredential
     * from the typed code.
     */
    private String mVerificationId;
    /**
     * Stored by onCodeSent and passed to resendOtp so Firebase resends the code within the same
     * verification.
     */
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Region code to dialling code, filled by initCountryCodes on the ApiInitTask thread and read
     * by initViews afterwards.
     */
    private HashMap<String, String> countryCodeMap = null;
    Spinner countryCodeSpinner;
    /**
     * At most one countdown runs, because startResendTimer cancels the old one before replacing
     * it.
     */
    private CountDownTimer resendTimer = null;
    /**
     * Set by fetchHashtagsThenContinue and reset by startOnboarding once it has been used.
     */
    private boolean showHashtagSelection = false;
    private List<String> cachedItems = new ArrayList<>();
    private List<String> extraItems = new ArrayList<>();
    private AlertDialog alertDialog = null;

    /**
     * Null or empty input is rejected before the pattern runs. Otherwise the whole string must
     * match the platform email pattern, so extra trailing text fails.
     */
    private static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Same rule with the platform phone pattern, applied to the country code plus digits that
     * getInputValue joins.
     */
    private static final boolean isValidPhone(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.PHONE.matcher(target).matches();
        }
    }

    /**
     * Used by the new password form. It rejects null, empty and anything under eight characters,
     * so "abc12345" passes and "abc1234" fails.
     */
    public static final boolean isPasswordLongEnough(CharSequence target){
        return !TextUtils.isEmpty(target) && target.length() >= 8;
    }

    /**
     * Same eight-character rule as isPasswordLongEnough, used on the login and sign-up forms after
     * the password text is trimmed.
     */
    private static final boolean isPasswordValid(CharSequence target){
        return !TextUtils.isEmpty(target) && target.length() >= 8;
    }

    /**
     * Builds the identifier the server expects: the email as typed, or for mobile the selected
     * spinner entry with its plus removed, followed by the typed digits. A null argument picks the
     * field from loginType. For example, if the selected entry is "+44" and the field holds
     * "7700900123", the result is "447700900123". Lower-casing and trimming come last.
     */
    private String getInputValue(EditText editText) {
        String inputValue;
        if(editText == null){
            if(loginType == 1){
                editText = findViewById(R.id.edt_email);
            }else{
                editText = findViewById(R.id.edt_number);
            }
        }
        inputValue = "" + editText.getText();
        if(loginType == 2){
            // The spinner must already be bound by initViews. The plus removed here is added back
            // by sendPhoneOtp and resendOtp.
            inputValue = ((String)countryCodeSpinner.getSelectedItem()).replace("+", "") + inputValue;
        }
        return inputValue.toLowerCase().trim();
    }

    /**
     * Does nothing when the number fails the phone pattern; otherwise the Firebase code request
     * starts.
     */
    private void sendOtpIfValid(String phoneNumber) {
        if(isValidPhone(phoneNumber)){
            sendPhoneOtp(phoneNumber);
        }
    }

    /**
     * Starts Firebase phone verification for the given digits. The callbacks are rebuilt first so
     * they report into this activity's current fields. Any signed-in Firebase user is signed out,
     * so the later signInWithCredential starts fresh. The plus is restored here, and Firebase gets
     * a 60-second timeout bound to this activity.
     */
    private void sendPhoneOtp( String phoneNumber ) {
        initPhoneCallbacks();

        if(mAuth.getCurrentUser() != null){
            mAuth.signOut();
        }

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                 "+" + phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,               // Activity (for callback binding)
                mCallbacks);
    }

    /**
     * Same request as sendPhoneOtp but with mResendToken, which exists only after onCodeSent has
     * run once. This path does not sign out the current Firebase user.
     */
    public void resendOtp(String mobile) {

        initPhoneCallbacks();

        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+" + mobile,
                60,
                TimeUnit.SECONDS,
                this,               // Activity (for callback binding)
                mCallbacks,
                mResendToken);

    }

    /**
     * Builds the handlers Firebase calls during phone verification; each sendPhoneOtp or resendOtp
     * call replaces the previous set.
     */
    private void initPhoneCallbacks() {
        // Callback function for Phone Auth
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                // Firebase verified the number without the user typing a code, so both flags are
                // set and the credential goes straight to signInWithCredential, which then finds
                // the code field empty.
                isCredentialVerified = true;
                isVerified = true;
                signInWithCredential( phoneAuthCredential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                // Two kinds of failure also send the user back one screen by clicking the back
                // text, which calls onBackPressed. Every failure then closes the progress dialog
                // and shows the general failure toast.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    AppLog.verbose("RESPONSE", "Invalid credential: " + e.getLocalizedMessage());
                    Toast.makeText(activity, "Incorrect Phone Number", Toast.LENGTH_LONG).show();
                    backToFirstPageText.callOnClick();
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    AppLog.verbose("RESPONSE", "SMS Quota exceeded.");
                    Toast.makeText(activity, "Service temperately down. Please contact admin", Toast.LENGTH_LONG).show();
                    backToFirstPageText.callOnClick();
                }
                hideProgress(false);
                Toast.makeText(activity, "Authentication failed" + e.getMessage(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String s) {
                // Keeps the id given at timeout so the verify button can still build a credential
                // from a typed code.
                mVerificationId = s;
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {

                // The id and token are stored before the code form appears, because the verify and
                // resend handlers read them. Setting both flags lets continueAfterVerification
                // pass its check, and showVerificationDetails then shows which number the code
                // went to.
                mVerificationId = verificationId;
                mResendToken = token;
                isCredentialVerified = true;
                isVerified = true;

                continueAfterVerification();
                showVerificationDetails();
            }

        };
    }

    /**
     * Turns the screen into the forgot-password entry, where only the identifier and a send button
     * remain. Because isPasswordResetFlow is set, a later successful code check opens the new
     * password form; because isVerificationStep is set, the login button sends a code instead of
     * logging in.
     */
    private void showVerificationCodeForm() {
        backToFirstPageText.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        // The content is placed under the back text and shifted by the minus_40dp top margin; the
        // same layout step recurs in the other screen methods.
        contentParams.addRule(RelativeLayout.BELOW, backToFirstPageText.getId());
        contentParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.minus_40dp), 0, 0);
        contentLayout.setLayoutParams(contentParams);

        loginButton.setVisibility(View.GONE);
        signUpOrLoginLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams loginButtonParams = (RelativeLayout.LayoutParams) loginButton.getLayoutParams();
        loginButtonParams.addRule(RelativeLayout.BELOW, signUpOrLoginLayout.getId());
        loginButtonParams.setMargins(getResources().getDimensionPixelSize(R.dimen.pad_20dp), getResources().getDimensionPixelSize(R.dimen.pad_10dp), getResources().getDimensionPixelSize(R.dimen.pad_20dp), 0);
        loginButton.setLayoutParams(loginButtonParams);

        birthDateText.setVisibility(View.GONE);
        // INVISIBLE hides the password box but keeps its space in the layout, unlike GONE.
        passwordBoxWrapper.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        // Activity.getDrawable needs API 21, so older versions load the same drawable through
        // ContextCompat.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            loginButton.setBackground(activity.getDrawable(R.drawable.rect_button_red_gradient));
        }else{
            loginButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.rect_button_red_gradient));
        }
        loginButton.setText(getResources().getString(R.string.send_varification));
        signUpButton.setVisibility(View.GONE);
        termsText.setVisibility(View.GONE);
        forgotPasswordText.setVisibility(View.GONE);
        footerLayout.setVisibility(View.GONE);
        isForgotPasswordStep = false;
        isSignUpStep1 = false;
        isVerificationStep = true;
        isPasswordResetFlow = true;
    }

    /**
     * Mobile only: shows the number and country code the code was sent to, with an edit link. For
     * email the details row is hidden and the flag cleared, so onBackPressed skips its first
     * branch.
     */
    private void showVerificationDetails(){
        if(loginType == 2){
            verificationDetailsShown = true;
            verificationDetailsLayout.setVisibility(View.VISIBLE);
            EditText mobileNumberEdit = (EditText)findViewById(R.id.edt_number);
            if(mobileNumberEdit != null) {
                verificationDetailsText.setText(mobileNumberEdit.getText().toString());
            }
            if(countryCodeSpinner != null){
                countryCodeText.setText(countryCodeSpinner.getSelectedItem().toString());
            }
            // The edit link sets the flag and calls onBackPressed, whose first check then reopens
            // the verification code form so the number can be changed.
            editVerificationDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    verificationDetailsShown = true;
                    onBackPressed();
                }
            });
        }else {
            verificationDetailsShown = false;
            verificationDetailsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shown by the birth date picker when the chosen date is too recent. It only informs the user;
     * the date field keeps its previous text.
     */
    private void showTooYoungDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.MyThemeDialog);

        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(getResources().getString(R.string.sorry_looks_like_you_are_too_young));
        alertDialogBuilder.setTitle(getResources().getString(R.string.oops));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.got_it), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Opens sign-up step 1 for identifier and password. It clears the verification flags so no
     * earlier code entry carries over, hides the code views and relabels the password hint.
     * Setting isSignUpFlow makes the next sign-up click run validateSignUpInput.
     */
    private void showSignUpStep1() {
        isSignUpStep1 = true;
        isForgotPasswordStep = false;
        isVerificationStep = false;
        isVerified = false;
        isCredentialVerified = false;
        View signupView = findViewById(R.id.signup_step1);
        View signupView2 = findViewById(R.id.signup_step2);
        View tabView = findViewById(R.id.number_email_tab);

        backToFirstPageText.setVisibility(View.VISIBLE);

        loginButton.setVisibility(View.GONE);
        backToFirstPageText.setVisibility(View.VISIBLE);
        hideVerificationViews();

        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        contentParams.addRule(RelativeLayout.BELOW, backToFirstPageText.getId());
        contentParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.minus_40dp), 0, 0);
        contentLayout.setLayoutParams(contentParams);

        contentLayout.setVisibility(View.GONE);
        if(forgotPasswordLayout != null) {
            forgotPasswordLayout.setVisibility(View.GONE);
        }

        passwordBoxWrapper.getEditText().setHint(getResources().getString(R.string.create_password));
        WelderexHelper.showKeyboard(findViewById(R.id.edt_number));

        signUpButton.setText(R.string.str_sign_up);
        signUpButton.setVisibility(View.GONE);
        signUpOrLoginLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams signupButtonParams = (RelativeLayout.LayoutParams) signUpButton.getLayoutParams();
        signupButtonParams.addRule(RelativeLayout.BELOW, signUpOrLoginLayout.getId());
        signupButtonParams.setMargins(getResources().getDimensionPixelSize(R.dimen.pad_20dp), getResources().getDimensionPixelSize(R.dimen.pad_10dp), getResources().getDimensionPixelSize(R.dimen.pad_20dp), 0);
        signUpButton.setLayoutParams(signupButtonParams);
        signUpButton.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);
        termsText.setVisibility(View.VISIBLE);
        // The footer is pinned to the parent bottom. With a navigation bar it gets top padding and
        // no margin; without one it gets a bottom margin of pad_10dp.
        RelativeLayout.LayoutParams footerParams = (RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if(hasNavigationBar(activity)){
            footerParams.setMargins(0, 0, 0, 0);
            footerLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.pad_20dp), 0, 0);
        }else{
            footerParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.pad_10dp));
        }
        footerLayout.setLayoutParams(footerParams);

        tabView.setVisibility(View.VISIBLE);
        signupView.setVisibility(View.VISIBLE);
        signupView2.setVisibility(View.GONE);

        isSignUpFlow = true;
    }

    /**
     * Swaps the identifier form for the username and birth date form and clears both fields, so
     * this step always starts blank. The date field is re-enabled because the date picker disables
     * it while open.
     */
    private void showSignUpStep2() {
        View signupView = findViewById(R.id.signup_step1);
        View signupView2 = findViewById(R.id.signup_step2);
        View tabView = findViewById(R.id.number_email_tab);
        signUpButton.setText(R.string.sign_up_done);
        signupView.setVisibility(View.GONE);
        signupView2.setVisibility(View.VISIBLE);
        tabView.setVisibility(View.GONE);

        usernameText.setVisibility(View.VISIBLE);
        usernameText.setText("");
        usernameText.setHint(getResources().getString(R.string.edittext_username_hint));

        birthDateText.setVisibility(View.VISIBLE);
        birthDateText.setText("");
        birthDateText.setHint(getResources().getString(R.string.date_of_birth));
        birthDateText.setEnabled(true);
    }

    /**
     * Does nothing unless both verification flags are true. Otherwise it hides every login and
     * sign-up control and shows the code field and verify button. Making the resend link visible
     * also locks it and starts its 30-second countdown.
     */
    private void continueAfterVerification() {
        if (isCredentialVerified && isVerified) {
            hideProgress(false);
            backToFirstPageText.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            contentParams.addRule(RelativeLayout.BELOW, backToFirstPageText.getId());
            contentParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.minus_40dp), 0, 0);
            contentLayout.setLayoutParams(contentParams);
            signUpButton.setVisibility(View.GONE);
            RelativeLayout.LayoutParams signupButtonParams = (RelativeLayout.LayoutParams) signUpButton.getLayoutParams();
            signupButtonParams.addRule(RelativeLayout.BELOW, signUpOrLoginLayout.getId());
            signupButtonParams.setMargins(getResources().getDimensionPixelSize(R.dimen.pad_20dp), getResources().getDimensionPixelSize(R.dimen.pad_10dp), getResources().getDimensionPixelSize(R.dimen.pad_20dp), 0);
            signUpButton.setLayoutParams(signupButtonParams);
            usernameText.setVisibility(View.GONE);
            birthDateText.setVisibility(View.GONE);
            signUpButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            termsText.setVisibility(View.GONE);
            forgotPasswordText.setVisibility(View.GONE);
            footerLayout.setVisibility(View.GONE);
            signUpOrLoginLayout.setVisibility(View.GONE);
            verificationCodeEdit.setVisibility(View.VISIBLE);
            setResendVisible(true);
            verifyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shown after a verified code in the reset flow. The fields and button are looked up again on
     * each call, and a new click listener replaces any earlier one.
     */
    private void showNewPasswordForm() {
        loginButton.setVisibility(View.GONE);
        verificationCodeEdit.setVisibility(View.GONE);
        verifyButton.setVisibility(View.GONE);
        setResendVisible(false);
        signUpOrLoginLayout.setVisibility(View.GONE);
        backToFirstPageText.setVisibility(View.INVISIBLE);
        forgotPasswordLayout = (LinearLayout) findViewById(R.id.forgotPasswordLayoutForNewPassword);
        forgotPasswordLayout.setVisibility(View.VISIBLE);
        newPasswordEdit = (EditText) findViewById(R.id.edtNewPassword);
        reTypePasswordEdit = (EditText) findViewById(R.id.edtReTypePassword);
        updatePasswordButton = (Button) findViewById(R.id.btnUpdateNewPassword);
        updatePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String newPassword = newPasswordEdit.getText().toString();
                // Both fields must be filled before any other check. Otherwise the error goes to
                // the empty field, and the new password field is checked first.
                if (!TextUtils.isEmpty(reTypePasswordEdit.getText().toString())
                        && !TextUtils.isEmpty(newPasswordEdit.getText().toString())) {
                    // A short password clears both fields and puts the error on the new password
                    // field.
                    if (!isPasswordLongEnough(newPasswordEdit.getText().toString())) {
                        newPasswordEdit.setText("");
                        reTypePasswordEdit.setText("");
                        newPasswordEdit.setError(getResources().getString(R.string.password_must_be_8_characters_long), null);
                        reTypePasswordEdit.requestFocus();
                        return;
                    }
                    // Matching passwords go to updatePassword with the email or the number, chosen
                    // by loginType. The button stays disabled until the answer or error arrives,
                    // so the request is not sent twice.
                    if (newPasswordEdit.getText().toString().equals(reTypePasswordEdit.getText().toString())) {
                        updatePasswordButton.setEnabled(false);
                        showProgress("Updating password");
                        String identifier = null;
                        if (loginType == 1) {
                            identifier = emailAddress;
                        } else if (loginType == 2) {
                            identifier = mobileNumber;
                        }
                        new ProfileApi(TAG) {
                            @Override
                            public void onError() {
                                hideProgress(false);
                                updatePasswordButton.setEnabled(true);
                            }

                            @Override
                            public void onDataLoaded(Object data) {
                                hideProgress(false);
                                updatePasswordButton.setEnabled(true);
                                ApiResponse response = (ApiResponse) data;
                                if (response != null) {
                                    if (response.getSuccess()) {
                                        AppUtils.showToast("Password changed successfully", activity.getApplicationContext());
                                        isPasswordResetFlow = false;
                                        forgotPasswordLayout.setVisibility(View.GONE);
                                        // A successful change returns to the login form, which
                                        // also clears the identifier and password fields.
                                        showLoginForm();
                                    } else {
                                        AppUtils.showToast("" + response.getMsg(), activity.getApplicationContext());
                                    }
                                }
                            }

                            @Override
                            protected void hideLoading() {

                            }

                            @Override
                            protected void showLoading() {

                            }
                        }.updatePassword(identifier, "" + loginType, newPassword);
                        return;
                    }
                    // A mismatch clears only the new password and puts the error on the retype
                    // field.
                    newPasswordEdit.setText("");
                    reTypePasswordEdit.setError(getResources().getString(R.string.password_mismatch_Try_again));
                } else if (TextUtils.isEmpty(newPasswordEdit.getText().toString())) {
                    newPasswordEdit.requestFocus();
                    newPasswordEdit.setError(getResources().getString(R.string.new_password_cannot_be_empty));
                } else if (TextUtils.isEmpty(reTypePasswordEdit.getText().toString())) {
                    reTypePasswordEdit.requestFocus();
                    reTypePasswordEdit.setError(getResources().getString(R.string.confirm_password_cannot_be_empty));
                }
            }
        });
    }

    /**
     * Removes the main layout background and restores the sign-up button's gradient; both button
     * handlers call it before changing screens.
     */
    private void resetBackground() {
        ((RelativeLayout) findViewById(R.id.rlMainView)).setBackground(null);
        signUpButton.setBackgroundResource(R.drawable.rect_button_red_gradient);
    }

    /**
     * Signs in to Firebase with a phone credential and, on success, confirms the number with the
     * server through MobileOtpVerifyTask. The listener is registered with this activity, so
     * Firebase drops it if the activity stops first.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success, update UI with the signed-in user's information
                    FirebaseUser user = task.getResult().getUser();
                    // After auto-verification the code field is empty, so it gets a resource text
                    // and a fixed code is sent to the server instead of a typed one.
                    String code = "";
                    if(TextUtils.isEmpty(verificationCodeEdit.getText() + "")){
                        verificationCodeEdit.setText(getResources().getString(R.string.edit_verification_code));
                        code = "000000";
                    }else{
                        code = "" + verificationCodeEdit.getText();
                    }
                    // Only a Firebase user that has a phone number goes on to the server check;
                    // otherwise the code field shows an error.
                    if(user.getPhoneNumber() != null){

                        showProgress(getResources().getString(R.string.verifying));
                        new MobileOtpVerifyTask(loginInstance, code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                        verificationCodeEdit.setError(null);
                    }else{
                        verificationCodeEdit.setError(getResources().getString(R.string.enter_verification_code));
                    }
                } else {
                    // Sign in failed, display a message and update the UI
                    hideProgress(false);
                    // Only an invalid-credential failure gets a message; other failures just close
                    // the progress dialog.
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        // The verification code entered was invalid
                        verificationCodeEdit.setError(getResources().getString(R.string.invalid_verification_code));
                        Toast.makeText(activity, "Enter valid OTP", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Asks the server to mail a reset code to the address. On success, the email box and tabs are
     * hidden and the code field, verify button and locked resend link replace them. On a failed
     * answer, the email field shows the reason.
     */
    private void sendEmailOtp(String emailAddress) {

        // dismiss keyboard and clear edit text focus
        WelderexHelper.hideKeyboardAndClearFocus(activity);

        ProfileApi2 apiClient = new ProfileApi2(TAG) {
            @Override
            public void onError() {
                hideProgress(false);
                EditText editText = (EditText)findViewById(R.id.edt_email);
                editText.setError("Unable to connect server.");
            }

            @Override
            public void onDataLoaded(Object data) {
                if (data != null) {
                    final ApiResponse response = (ApiResponse) data;
                    loginButton.setEnabled(true);
                    hideProgress(false);
                    if (response != null) {
                        if (response.getSuccess()) {
                            Toast.makeText(activity, getResources().getString(R.string.check_your_mail_for_verification_code), Toast.LENGTH_SHORT).show();
                            loginButton.setVisibility(View.GONE);
                            verifyButton.setVisibility(View.VISIBLE);
                            setResendVisible(true);
                            backToFirstPageText.setVisibility(View.INVISIBLE);
                            verificationCodeEdit.setVisibility(View.VISIBLE);
                            EditText editText = (EditText)findViewById(R.id.edt_email);
                            editText.setVisibility(View.GONE);
                            View tabView = findViewById(R.id.number_email_tab);
                            tabView.setVisibility(View.GONE);
                        } else {
                            EditText editText = (EditText)findViewById(R.id.edt_email);
                            editText.setError("Email not found. Try signing up as new user.");
                        }
                    }
                }
            }

            @Override
            protected void hideLoading() {

            }

            @Override
            protected void showLoading() {
                showProgress("Loading...");
            }
        };
        // loginType is sent as text, and it is "1" here because only the email branch of the login
        // button calls this method.
        apiClient.requestPasswordReset(emailAddress, "" + loginType);
    }

    /**
     * Showing the resend link also locks it and starts the countdown; hiding it unlocks it and
     * cancels the countdown. The lock changes even when the container view is absent.
     */
    private void setResendVisible(boolean visible) {
        if(visible){
            setResendLocked(true);
            if ( resendCodeContainer == null ) {
                return;
            }
            resendCodeContainer.setVisibility(View.VISIBLE);
        }else{
            setResendLocked(false);
            if ( resendCodeContainer == null ) {
                return;
            }
            resendCodeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a server user JSON string into a UsersDTO and a SocialInfo for the app's own account,
     * then runs the shared handleLoginResponse. It is used after password login, after code
     * verification and on account switch.
     */
    private void loginWithUserJson( String json, final Context context) {
        UsersDTO userProfile = new Gson().fromJson(json, UsersDTO.class);
        SocialInfo socialInfo = new SocialInfo();

        socialInfo.setFirstName(userProfile.getDisplayName());
        socialInfo.setLastName("");
        socialInfo.setProfilePic(getProfileImageUrl(userProfile));
        socialInfo.setProfileId("" + userProfile.getProfileId());
        socialInfo.setSocialAccount("welderex");

        handleLoginResponse(userProfile, "welderex", socialInfo, context);
    }

    /**
     * Picks the picture address in this order: an image id starting with "/userprofileimg" gets
     * the server base and a .webp suffix; next, the same test on imgUrl; next, an imgUrl starting
     * with "http" is used as is; otherwise a default picture. For example, image id
     * "/userprofileimg/42" gives the base followed by "/userprofileimg/42.webp".
     */
    private String getProfileImageUrl(UsersDTO userDTO){
        String profPicUrl = null;
        if(userDTO.getImageId() != null && userDTO.getImageId().startsWith("/userprofileimg")){
            profPicUrl = "https://social-app.example/" + userDTO.getImageId() + ".webp";
        }else if(userDTO.getImgUrl() != null){
            if(userDTO.getImgUrl().startsWith("/userprofileimg")){
                profPicUrl = "https://social-app.example/" + userDTO.getImgUrl() + ".webp";
            }else if(userDTO.getImgUrl().startsWith("http")){
                profPicUrl = userDTO.getImgUrl();
            }
        }
        if(profPicUrl == null){
            profPicUrl = "https://social-app.example/posting/user.png";
        }
        return profPicUrl;
    }

    /**
     * Merges the logged-in user into the SettingDTO JSON kept in the "Settings" preferences. A
     * missing or unreadable stored value starts from an empty SettingDTO. The profile id must be
     * numeric: parseInt throws otherwise, and nothing is saved.
     */
    private void saveSettings(UsersDTO user, SocialInfo socialInfo) {
        String settingsJson = WelderexHelper.getPreferenceString("Settings", "SettingDTO", activity);
        String profileName = null;
        SettingDTO settings;
        try {
            if (settingsJson != null) {
                settings = new Gson().fromJson(settingsJson, SettingDTO.class);
            } else {
                settings = new SettingDTO();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            settings = new SettingDTO();
        }
        settings.setUserName(user.getUniqueName());
        settings.setDeviceId(user.getDeviceId());
        settings.setEffectoID(Integer.parseInt(user.getStringProfileId()));
        settings.setIsProUser(user.isProUser());
        // The name joins first and last name with a space only when the last name is non-empty:
        // "Ana" and "" give "Ana", and "Ana" and "Lee" give "Ana Lee". When both are null, the
        // stored name is kept.
        String firstName = socialInfo.getFirstName();
        String lastName = socialInfo.getLastName();
        if (firstName != null) {
            if (lastName != null) {
                profileName = firstName + (!TextUtils.isEmpty(lastName) ? " " + lastName : "");
            } else {
                profileName = firstName;
            }
        } else if (lastName != null) {
            profileName = lastName;
        }
        if (profileName != null) {
            settings.setProfileName(profileName);
        }
        settings.setProfPicURL(socialInfo.getProfilePic());
        String settingsValue = new Gson().toJson(settings);
        String picUrl = settings.getProfPicURL().replace("//", "/").replace("http:/", "http://").replace("https:/", "https://")
                + "?s=100";
        String userJson = "{user:{name:'" + settings.getProfileName() + "', pic:'" + picUrl + "'}}";
        // commit writes synchronously, so the settings are stored before the login flow moves on.
        SharedPreferences.Editor editor = activity.getSharedPreferences("Settings", 0).edit();
        editor.putString("SettingDTO", settingsValue);
        editor.commit();
    }

    /**
     * Reads the "data" array from the page info JSON and saves each element as a SocialInfo marked
     * as a page of the "facebook" account. It runs on PageInfoTask's background thread. Bad
     * top-level JSON saves nothing, a non-object element is skipped, and an error inside one page
     * is logged without stopping the rest.
     */
    private void saveFacebookPages(String pageInfo, Context context) {
        JsonArray pages;
        try {
            JsonObject pageJson = WelderexHelper.parseJsonObject(pageInfo);
            if (pageJson.has("data") && !pageJson.get("data").isJsonNull()) {
                pages = pageJson.getAsJsonArray("data");
            } else {
                pages = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            pages = null;
        }
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                JsonObject page;
                try {
                    page = pages.get(i).getAsJsonObject();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    page = null;
                }
                SocialInfo socialInfo = new SocialInfo();
                socialInfo.setIsPage(true);
                socialInfo.setSocialAccName("facebookHOOTMULTIACC");
                socialInfo.setSocialAccount("facebook");
                if (page != null) {
                    try {
                        // Each field is copied only when present and not JSON null, so a page
                        // without "token" is saved without an access token.
                        if (page.has("id") && !page.get("id").isJsonNull()) {
                            socialInfo.setProfileId(WelderexHelper.jsonElementToString(page.get("id")));
                        }
                        if (page.has("token") && !page.get("token").isJsonNull()) {
                            socialInfo.setAccessToken(WelderexHelper.jsonElementToString(page.get("token")));
                        }
                        if (page.has("name") && !page.get("name").isJsonNull()) {
                            socialInfo.setFirstName(WelderexHelper.jsonElementToString(page.get("name")));
                        }
                        if (page.has("isToPost") && !page.get("isToPost").isJsonNull()) {
                            socialInfo.setToPost(page.get("isToPost").getAsBoolean());
                        }
                        SocialAccountStore.saveSocialInfo(socialInfo.getSocialAccount(), socialInfo, context);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Shows the progress dialog and hands the sign-up call to SignUpTask on the thread pool;
     * SignUpTask then closes the dialog or moves on to phone verification.
     */
    private void performSignUp(String identifier, String password, String birthDate, String loginTypeCode, String username) {
        showProgress("Loading...");
        new SignUpTask(this, identifier, password, birthDate, loginTypeCode, username).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Sends the push token to the server from the thread pool; GcmTokenTask reads the default
     * preferences of the context passed here.
     */
    private void updateGcmToken(Context context) {
        new GcmTokenTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Shows the identifier and password login form. Setting isSignUpFlow makes the next login
     * click submit credentials, and isForgotPasswordStep tells onBackPressed that this screen is
     * showing. The email and password fields are emptied on each call.
     */
    private void showLoginForm() {
        isForgotPasswordStep = true;
        isSignUpStep1 = false;
        isVerificationStep = false;

        backToFirstPageText.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
        contentParams.addRule(RelativeLayout.BELOW, backToFirstPageText.getId());
        contentParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.minus_40dp), 0, 0);
        contentLayout.setLayoutParams(contentParams);
        contentLayout.setVisibility(View.GONE);
        if(forgotPasswordLayout != null) {
            forgotPasswordLayout.setVisibility(View.GONE);
        }

        hideVerificationViews();
        View emailBox = findViewById(R.id.edt_email);
        View tabView = findViewById(R.id.number_email_tab);
        emailBox.setVisibility(View.VISIBLE);
        tabView.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.GONE);
        signUpOrLoginLayout.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams loginButtonParams = (RelativeLayout.LayoutParams) loginButton.getLayoutParams();
        loginButtonParams.addRule(RelativeLayout.BELOW, signUpOrLoginLayout.getId());
        loginButtonParams.setMargins(getResources().getDimensionPixelSize(R.dimen.pad_20dp), getResources().getDimensionPixelSize(R.dimen.pad_10dp), getResources().getDimensionPixelSize(R.dimen.pad_20dp), 0);
        loginButton.setLayoutParams(loginButtonParams);

        passwordBoxWrapper.setVisibility(View.VISIBLE);
        birthDateText.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            loginButton.setBackground(activity.getDrawable(R.drawable.rect_button_red_gradient));
        }else{
            loginButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.rect_button_red_gradient));
        }
        loginButton.setText(getResources().getText(R.string.login));
        signUpButton.setVisibility(View.GONE);
        termsText.setVisibility(View.GONE);
        forgotPasswordText.setVisibility(View.VISIBLE);
        ((EditText)findViewById(R.id.edt_email)).setText("");
        ((EditText)findViewById(R.id.edt_email)).setHint(getResources().getString(R.string.login_email));
        ((EditText)findViewById(R.id.edt_password)).setText("");
        WelderexHelper.showKeyboard(findViewById(R.id.edt_number));

        RelativeLayout.LayoutParams footerParams = (RelativeLayout.LayoutParams) footerLayout.getLayoutParams();
        footerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if(hasNavigationBar(activity)){
            footerParams.setMargins(0, 0, 0, 0);
            footerLayout.setPadding(0, getResources().getDimensionPixelSize(R.dimen.pad_20dp), 0, 0);
        }else{
            footerParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.pad_10dp));
        }
        footerLayout.setLayoutParams(footerParams);

        isSignUpFlow = true;
    }

    /**
     * Reports a navigation bar only when the full display height minus the app's display height
     * equals the system navigation_bar_height dimension. For example, 2340 full pixels, 2214
     * usable and a 126-pixel bar give true. A bar at the side leaves the heights equal and gives
     * false.
     */
    private boolean hasNavigationBar(Context context) {
        boolean hasNavigationBar = false;

        Point usableSize = new Point();
        Point realSize = new Point();
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics includes system decorations while getSize does not, so usableSize here
        // holds the full size and realSize the smaller app size.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        usableSize.x = metrics.widthPixels;
        usableSize.y = metrics.heightPixels;
        getWindowManager().getDefaultDisplay().getSize(realSize);

        if (usableSize.y != realSize.y) {
            int diff = usableSize.y - realSize.y;

            Resources resources = context.getResources();

            int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            int navBarHeight = 0;
            // When the system has no such dimension the height stays zero, and the result is
            // false.
            if (id > 0) {
                navBarHeight = resources.getDimensionPixelSize(id);
            }
            if ((navBarHeight != 0) && (diff == navBarHeight)) {
                hasNavigationBar = true;
            }
        }
        return hasNavigationBar;
    }

    /**
     * Handles results whose extras carry "loginAccount" set to "twitter" or "facebook". The
     * SocialInfo in the extras supplies an access token, UserFetchTask gets the matching user from
     * the server, and handleLoginResponse finishes the login. Results without that extra, such as
     * those from the terms pages opened with code 150, change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Bundle extras;
        if(intent != null){
            try {
                extras = intent.getExtras();
                if (extras != null) {
                    String loginAccount = extras.getString("loginAccount");
                    if(loginAccount != null && loginAccount.equals("twitter")){
                        showProgress("Loading...");
                        final SocialInfo socialInfo = (SocialInfo)extras.get("twitter");
                        UserCallback callback = new UserCallback() {
                            @Override
                            public void onFailure() {
                                hideProgress(false);
                            }
                            @Override
                            public void onUserLoaded(UsersDTO user) {
                                // The loaded user and the SocialInfo from the extras go through
                                // the same login path as password login.
                                handleLoginResponse(user, "twitter", socialInfo, activity);
                            }
                        };

                        UserFetchTask loadUserTask = new UserFetchTask(callback);
                        loadUserTask.execute(new String[] {
                                "https://social-app.example/webmaths/twitterServe?pTyp=login&client=Android&clientaction=login&access_token="
                                        + socialInfo.getAccessToken()
                        });
                    }
                    else if(loginAccount != null && loginAccount.equals("facebook")){
                        showProgress("Loading...");
                        final SocialInfo socialInfo = (SocialInfo)extras.get("facebook");
                        UserCallback callback = new UserCallback() {
                            @Override
                            public void onFailure() {
                                hideProgress(false);
                            }
                            @Override
                            public void onUserLoaded(UsersDTO user) {
                                handleLoginResponse(user, "facebook", socialInfo, activity);
                            }
                        };
                        UserFetchTask loadUserTask = new UserFetchTask(callback);
                        loadUserTask.execute(new String[] {
                                "https://social-app.example/webmaths/fblogin?pTyp=login&client=Android&access_token="
                                        + socialInfo.getAccessToken()
                        });
                    }
                }
            } catch (Exception ex) {
                // Errors such as an extra of the wrong type are logged and not shown to the user.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Creates one non-cancelable indeterminate dialog the first time and reuses it afterwards,
     * changing only its message. It touches the dialog directly, so it has to be called on the
     * main thread.
     */
    private void showProgress(String message) {
        if(progressDialog == null){
            progressDialog = new ProgressDialog(activity, R.style.MyProgressDialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Posts its work to the main thread, so callers on any thread may use it. It resets the
     * message to "Loading..." before dismissing and shows a server error toast only when showError
     * is true.
     */
    private void hideProgress(final boolean showError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setMessage("Loading...");
                    progressDialog.dismiss();
                }
                if (showError) {
                    AppUtils.showToast("Server Error", activity);
                }
            }
        });
    }

    /**
     * Makes two ranges of the privacy message clickable, each opening WebViewActivity on a policy
     * page with request code 150. The ranges are fixed character offsets into the string resource,
     * so rewording that string moves the links.
     */
    private void setupTermsText() {
        SpannableString ss = new SpannableString(getResources().getString(R.string.privacy_msg));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", "https://social-app.example/posting/terms.html");
                intent.putExtra("title", "Terms of Service");
                startActivityForResult(intent, 150);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(Color.BLACK);
            }
        };
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("url", "https://social-app.example/posting/newPrivacyPoly.jsp");
                intent.putExtra("title", "Privacy Policy");
                startActivityForResult(intent, 150);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(Color.BLACK);
            }
        };
        ss.setSpan(clickableSpan, 31, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // This range ends one character before the end of the string, so the last character is not
        // part of the link.
        ss.setSpan(clickableSpan2, 52, ss.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(ss);
        // LinkMovementMethod is what delivers taps to the clickable spans.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setHighlightColor(Color.BLACK);
    }

    /**
     * Binds the views of login_new and attaches the main listeners. It runs from
     * ApiInitTask.onPostExecute, after the layout is set and the country map is filled.
     * countryCode is the locale's region code, or null.
     */
    private void initViews(String countryCode){
        isSignUpFlow = false;
        // Initialize log in module
        loginButton = (Button) findViewById(R.id.btn_login);
        signUpButton = (Button) findViewById(R.id.btn_sign_up);
        termsText = (TextView) findViewById(R.id.txtTermsAndPrivacy);
        signUpOrLoginLayout = (LinearLayout) findViewById(R.id.sign_up_or_login_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.tv);
        passwordBoxWrapper = (TextInputLayout) findViewById(R.id.password_box_wrapper);
        birthDateText = (TextView) findViewById(R.id.txt_birth_date);
        usernameText = (TextView) findViewById(R.id.txt_user_name);
        forgotPasswordText = (TextView) findViewById(R.id.forget_password_call);
        TextView textView = (TextView) findViewById(R.id.txtLogInOrSignUpWith);
        resendCodeText = (TextView) findViewById(R.id.txtResendCode);
        resendCodeContainer = (LinearLayout) findViewById(R.id.txtResendCodeContainer);
        resendCounterText = (TextView) findViewById(R.id.txtResendCodeCounter);
        footerLayout = (LinearLayout) findViewById(R.id.footer);
        verifyButton = (Button) findViewById(R.id.btnVerify);
        verificationCodeEdit = (EditText) findViewById(R.id.edtVerificationCode);
        verificationDetailsLayout = (LinearLayout) findViewById(R.id.layout_verification_details);
        editVerificationDetailsButton = (TextView) findViewById(R.id.btn_edit_vetification_details);
        verificationDetailsText = (TextView) findViewById(R.id.verfication_details_textview);

        countryCodeText = (TextView) findViewById(R.id.country_code_textview);
        countryCodeSpinner = (Spinner) findViewById(R.id.country_code_spinner);
        SpinnerAdapter adapter = countryCodeSpinner.getAdapter();
        // Selects the first spinner entry that contains "+" and the region's dialling code. An
        // unknown region falls back to "+91"; a null region or no matching entry keeps the
        // spinner's default.
        if(countryCode != null){
            String countryCodeAbbr = countryCodeMap.get(countryCode);
            for(int i = 0; i < adapter.getCount(); i++){
                if(((String)adapter.getItem(i)).contains("+" + (countryCodeAbbr != null ? countryCodeAbbr : "91"))){
                    countryCodeSpinner.setSelection(i);
                    break;
                }
            }
        }

        final TextInputLayout numberBoxWrapper = (TextInputLayout) findViewById(R.id.number_box_wrapper);
        final TextInputLayout emailBoxWrapper = (TextInputLayout) findViewById(R.id.email_box_wrapper);
        final TextView numberTab = (TextView) findViewById(R.id.number_tab);
        final TextView emailTab = (TextView) findViewById(R.id.email_tab);
        final EditText passwordText = (EditText) findViewById(R.id.edt_password);

        // The number tab starts out selected, matching loginType's initial value of 2.
        numberTab.setBackgroundResource(R.drawable.border_bottom_red);
        numberTab.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
        numberTab.setTextColor(Color.BLACK);

        emailTab.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        emailTab.setTextColor(Color.GRAY);

        // Switching tabs sets loginType and clears the other tab's field and the password, so an
        // identifier of one kind is never sent as the other.
        numberTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberBoxWrapper.setVisibility(View.VISIBLE);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    numberTab.setBackgroundResource(R.drawable.border_bottom_red);
                }

                numberTab.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                numberTab.setTextColor(Color.BLACK);

                emailTab.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                emailTab.setTextColor(Color.GRAY);

                emailBoxWrapper.setVisibility(View.GONE);
                emailTab.setBackgroundResource(0);
                loginType = 2;

                EditText editText = (EditText)findViewById(R.id.edt_email);
                editText.setText("");
                passwordText.setText("");
            }
        });
        emailTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailBoxWrapper.setVisibility(View.VISIBLE);
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    emailTab.setBackgroundResource(R.drawable.border_bottom_red);

                }
                emailTab.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
                emailTab.setTextColor(Color.BLACK);

                numberTab.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
                numberTab.setTextColor(Color.GRAY);

                numberBoxWrapper.setVisibility(View.GONE);
                numberTab.setBackgroundResource(0);
                loginType = 1;

                EditText editText = (EditText)findViewById(R.id.edt_number);
                editText.setText("");
                passwordText.setText("");
            }
        });

        setupTermsText();

        TextView tv2 = (TextView) findViewById(R.id.tv2);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/BreeSerifRegular.ttf");
        tv2.setTypeface(myTypeface);

        backToFirstPageText = (TextView) findViewById(R.id.txt_back_to_first_page);

        // The back text and the system back key share onBackPressed, so both follow the same step
        // flags.
        backToFirstPageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // On forgot password click
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVerificationCodeForm();
            }
        });

        // Clears the code field first. With no stored mobile number it resends by email, locking
        // the link until ResendEmailOtpTask unlocks it; otherwise Firebase resends to the stored
        // number.
        resendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(verificationCodeEdit != null) {
                    verificationCodeEdit.setText("");
                }
                if(mobileNumber == null){
                    setResendLocked(true);
                    new ResendEmailOtpTask(loginInstance).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }else{
                    resendOtp(mobileNumber);
                }
            }
        });

        // On Verification
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Mobile codes are checked by Firebase first, using the id from onCodeSent or from
                // the timeout callback. Email codes go straight to the server, with the button
                // disabled until EmailOtpVerifyTask re-enables it.
                if (loginType == 2) {
                    final String code = verificationCodeEdit.getText() + "";
                    if (!TextUtils.isEmpty(code)) {
                        showProgress(getResources().getString(R.string.verifying));
                        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(mVerificationId, code);
                        signInWithCredential(credential);
                    } else {
                        verificationCodeEdit.setError(getResources().getString(R.string.please_enter_verification_code));
                    }
                }else if(loginType == 1){
                    view.setEnabled(false);
                    final String code = verificationCodeEdit.getText() + "";
                    if (!TextUtils.isEmpty(code)) {
                        showProgress(getResources().getString(R.string.verifying));
                        new EmailOtpVerifyTask( loginInstance, code, view).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                        verificationCodeEdit.setError(null);
                    } else {
                        view.setEnabled(true);
                        verificationCodeEdit.setError(getResources().getString(R.string.please_enter_verification_code));
                    }
                }
            }
        });

        // Sign Up button handler
        signUpButton.setOnClickListener(new View.OnClickListener() {
            // One button serves three stages: open step 1, validate identifier and password, then
            // submit the step 2 details.
            @Override
            public void onClick(View view) {
                resetBackground();
                if(!isSignUpFlow) {
                    showSignUpStep1();
                } else {
                    if(!isSignUpDetailsStep){
                        validateSignUpInput();
                    }else{
                        submitSignUpDetails();
                    }
                }
                shouldFinishOnBack = false;
            }
        });

        // On sign in click
        loginButton.setOnClickListener(new View.OnClickListener() {
            // The first click only opens the login form. Later clicks either check credentials or,
            // in the forgot-password verification step, send a reset code.
            @Override
            public void onClick(View view) {
                loginClicked = true;
                RelativeLayout relativeLayout = findViewById(R.id.rlMainView);
                relativeLayout.setBackground(null);
                loginButton.setTextColor(ContextCompat.getColor(activity, R.color.white));
                if(!isSignUpFlow){
                    // Default view
                    showLoginForm();
                    shouldFinishOnBack = true;
                }else{
                    // Sign Up view
                    if(!isVerificationStep) {
                        // Disabled while the request runs so a second tap cannot send it again;
                        // each failure below re-enables it.
                        loginButton.setEnabled(false);
                        final EditText editText;
                        final String uName;
                        if(loginType == 1){ // Email
                            editText = findViewById(R.id.edt_email);
                            uName = getInputValue(editText);
                            emailAddress = uName;
                        }else if(loginType == 2){ // Mobile
                            editText = findViewById(R.id.edt_number);
                            uName = getInputValue(editText);
                            mobileNumber = uName;
                        }else{
                            editText = null;
                            uName = null;
                        }

                        EditText passwordEdit = (EditText) findViewById(R.id.edt_password);
                        final String password = (passwordEdit.getText() + "").trim();

                        // The identifier is validated before the password, so only one error shows
                        // at a time.
                        if (loginType == 2) { // Mobile
                            if (!isValidPhone(uName)) {
                                loginButton.setEnabled(true);
                                editText.setError(getResources().getString(R.string.please_enter_valid_number));
                                return;
                            }
                        } else { // Email
                            if (!isValidEmail(uName)) {
                                loginButton.setEnabled(true);
                                editText.setError(getResources().getString(R.string.please_enter_valid_email));
                                return;
                            }
                        }

                        final String loginTypeStr = "" + loginType;
                        final String username = "" + uName;

                        // The password is checked after trimming and must be at least eight
                        // characters before anything is sent.
                        if (!isPasswordValid(password)) {
                            loginButton.setEnabled(true);
                            passwordEdit.setError(getResources().getString(R.string.password_must_be_8_characters_long), null);
                        } else {// do login

                            ProfileApi2 apiClient = new ProfileApi2(TAG) {
                                @Override
                                protected void showLoading() {
                                    showProgress(getResources().getString(R.string.verifying_credentials));
                                }

                                @Override
                                protected void hideLoading() {

                                }

                                @Override
                                public void onError() {
                                    loginButton.setEnabled(true);
                                    hideProgress(false);
                                    Toast.makeText(LoginNew.this, "Unable to log in. Please try again later.", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onDataLoaded(Object data) {
                                    loginButton.setEnabled(true);
                                    if (data != null) {
                                        final ApiResponse response = (ApiResponse) data;
                                        // A successful login carries the user JSON in the message
                                        // field.
                                        if (response.getSuccess()) {
                                            loginWithUserJson(response.getMsg(), activity);
                                        } else {
                                            hideProgress(false);
                                            // An "UNVERIFIED" answer sends a new Firebase code for
                                            // mobile numbers, then opens code entry directly for
                                            // both kinds; an email code is then typed and checked
                                            // by EmailOtpVerifyTask.
                                            if ("UNVERIFIED".equals(response.getMsg())) {
                                                if (loginType == 2) {
                                                    sendPhoneOtp(username);
                                                }
                                                isCredentialVerified = true;
                                                isVerified = true;
                                                continueAfterVerification();
                                            } else{
                                                AppUtils.showToast("Verification failed", activity.getApplicationContext());
                                            }
                                        }
                                    }
                                    loginButton.setEnabled(true);
                                }
                            };
                            apiClient.login(username, password, loginTypeStr);
                        }
                    }else{
                        // Forgot-password step: the identifier is read from the field that
                        // loginType selects.
                        String uName = getInputValue(null);
                        if(loginType == 2){ // Mobile
                            String mobile = uName;
                            mobileNumber = mobile;
                            showProgress("Loading...");
                            new ProfileApi(TAG) {
                                @Override
                                public void onError() {
                                    hideProgress(false);
                                }

                                @Override
                                public void onDataLoaded(Object data) {
                                    ApiResponse response = (ApiResponse) data;
                                    if(response != null){
                                        // A success answer is treated as the number having no
                                        // account (the same answer lets sign-up continue in
                                        // validateSignUpInput), so only a false answer sends the
                                        // reset code.
                                        if(response.getSuccess()){
                                            hideProgress(false);
                                            EditText editText = (EditText)findViewById(R.id.edt_number);
                                            editText.setError("Mobile no. not found. Try signing up as new user.");
                                        }else{
                                            if(verificationCodeEdit != null) {
                                                verificationCodeEdit.setText("");
                                            }
                                            sendOtpIfValid(mobileNumber);
                                        }
                                    }else{
                                        AppUtils.showErrorMessage("Error while validating mobile no.", loginButton.getContext());
                                    }
                                }

                                @Override
                                protected void showLoading() {

                                }

                                @Override
                                protected void hideLoading() {

                                }
                            }.checkUserExists(uName, "" + loginType);
                        }else if(loginType == 1){
                            // Email resets skip the existence check; sendEmailOtp reports an
                            // unknown address itself.
                            emailAddress = uName;
                            if(verificationCodeEdit != null) {
                                verificationCodeEdit.setText("");
                            }
                            sendEmailOtp(emailAddress);
                        }
                    }
                }
                shouldFinishOnBack = false;
            }
        });

        // On Birthdate click
        birthDateText.setOnTouchListener(new View.OnTouchListener() {
            // Opens a date picker on touch and consumes the event, so the field does not take
            // focus. The field is disabled while the picker is up and re-enabled only on a
            // too-young date or on cancel.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                birthDateText.setEnabled(false);
                final Calendar c = Calendar.getInstance();
                // The picker opens on today's month and day, thirteen years back.
                final int minYear = c.get(Calendar.YEAR)-13, month = c.get(Calendar.MONTH), day = c.get(Calendar.DAY_OF_MONTH);
                // Launch Date Picker Dialog
                final DatePickerDialog dialog = new DatePickerDialog(activity, R.style.MyDatePickerDialogTheme, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar selectedDate = Calendar.getInstance();
                        selectedDate.set(year,monthOfYear,dayOfMonth);
                        Calendar currentDate = Calendar.getInstance();

                        // diff is the age in milliseconds; a future date gives a negative diff and
                        // is refused too.
                        long diff = (currentDate.getTimeInMillis() - selectedDate.getTimeInMillis());
                        // the user must be at least 13 years old
                        if(diff < 410248800000L){
                            showTooYoungDialog();
                            birthDateText.setEnabled(true);
                        }else {
                            // DatePicker months start at 0, so one is added, and the result is
                            // dd-MM-yyyy. For example, 5 March 2001 arrives as 2001, 2, 5 and
                            // becomes "05-03-2001".
                            monthOfYear++;
                            String monthText = monthOfYear < 10 ? "0" + monthOfYear : "" + monthOfYear;
                            String dayText = dayOfMonth < 10 ? "0" + dayOfMonth : "" + dayOfMonth;
                            String dateVal = dayText + "-" + monthText + "-" + year;
                            // Display Selected date in textbox
                            birthDateText.setText(dateVal);
                        }
                        birthDateText.setError(null);
                    }
                }, minYear, month, day);

                dialog.setCancelable(false);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        birthDateText.setEnabled(true);
                    }
                });

                dialog.show();
                WelderexHelper.hideKeyboard(birthDateText);

                // Existing Date
                if(!birthDateText.getText().toString().isEmpty()) {
                    // An existing value moves the picker to that date. For "05-03-2001", the month
                    // text "03" drops its leading zero to give 3, minus 1 gives 2, the day is 5
                    // and the year 2001. The parse relies on the format that onDateSet writes.
                    String dateText = birthDateText.getText().toString();
                    int savedMonth =  (Integer.parseInt(
                            dateText.substring(3,4).equals("0")  ?
                                    dateText.substring(4,5):
                                    dateText.substring(3,5)) - 1);
                    int savedDay = (Integer.parseInt(
                            dateText.substring(0,1).equals("0") ?
                                    dateText.substring(1,2):
                                    dateText.substring(0,2)));
                    int savedYear = Integer.parseInt(dateText.substring(6,10));

                    dialog.updateDate(savedYear,savedMonth,savedDay);
                }
                return true;
            }
        });
    }

    /**
     * Hides the code field, verify button and resend link together. verificationCodeEdit must
     * already be bound, while verifyButton is checked for null.
     */
    private void hideVerificationViews() {
        if (verifyButton != null) {
            verifyButton.setVisibility(View.GONE);
        }
        setResendVisible(false);
        verificationCodeEdit.setVisibility(View.GONE);
    }

    /**
     * Locking disables and dims the resend link and starts a fresh countdown; unlocking restores
     * it and cancels the countdown.
     */
    private void setResendLocked(boolean locked) {
        if(locked){
            if(resendCodeText != null) {
                resendCodeText.setEnabled(false);
                resendCodeText.setAlpha(0.5f);
                resendCodeText.setText(resendCodeText.getResources().getString(R.string.resend_code));
            }
            startResendTimer();
        }else{
            if(resendCodeText != null) {
                resendCodeText.setEnabled(true);
                resendCodeText.setAlpha(1.0f);
                resendCodeText.setText(resendCodeText.getResources().getString(R.string.resend_code));
            }
            if(resendTimer != null){
                resendTimer.cancel();
            }
        }
    }

    /**
     * A 30-second countdown with one-second ticks. Each tick only blanks the counter text, and the
     * end of the countdown unlocks the link.
     */
    private void startResendTimer() {
        if(resendTimer != null){
            resendTimer.cancel();
        }

        resendTimer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                resendCounterText.setText("");
            }

            public void onFinish() {
                resendCounterText.setText("");
                setResendLocked(false);
            }
        };

        resendTimer.start();
    }

    /**
     * Checks the step 1 identifier and password locally, then asks checkUserExists whether the
     * identifier can be used. Returning true only means the request was sent; step 2 opens, and
     * isSignUpDetailsStep is set, only when the server answers with success.
     */
    private boolean validateSignUpInput(){

        final EditText editText;
        final String uName;
        if(loginType == 1){ // Email
            editText = (EditText)findViewById(R.id.edt_email);
            uName = getInputValue(editText);
        }else{ // Mobile
            editText = (EditText)findViewById(R.id.edt_number);
            uName = getInputValue(editText);
        }

        EditText passwordEdit = (EditText)findViewById(R.id.edt_password);
        final String password = (passwordEdit.getText() + "").trim();

        if(loginType == 2){
            if(!isValidPhone(uName)){
                loginButton.setEnabled(true);
                editText.setError(getResources().getString(R.string.please_enter_valid_number));
                return false;
            }else{
                // Only the mobile path stores the identifier here; submitSignUpDetails stores the
                // email later.
                mobileNumber = uName;
            }
        }else{
            if(!isValidEmail(uName)){
                loginButton.setEnabled(true);
                editText.setError(getResources().getString(R.string.please_enter_valid_email));
                return false;
            }
        }
        if(!isPasswordValid(password)){
            signUpButton.setEnabled(true);
            passwordEdit.setError(getResources().getString(R.string.password_must_be_8_characters_long), null);
            return false;
        }
        // do signup
        showProgress("Checking user...");
        ProfileApi apiClient = new ProfileApi(TAG) {
            @Override
            public void onError() {
                hideProgress(false);
                AppUtils.showErrorMessage(editText.getContext().getResources().getString(R.string.no_internet_message), editText.getContext());
            }

            @Override
            public void onDataLoaded(Object data) {
                // Both the success and the failure paths close the progress dialog before the
                // answer is shown.
                hideProgress(false);
                ApiResponse response = (ApiResponse) data;
                if(response != null){
                    if(response.getSuccess()){
                        showSignUpStep2();
                        isSignUpDetailsStep = true;
                    }else{
                        AppUtils.showErrorMessage(response.getMsg(), editText.getContext());
                    }
                }else{
                    AppUtils.showErrorMessage("Error while validating signup id", editText.getContext());
                }
                hideProgress(false);
            }

            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {

            }
        };
        apiClient.checkUserExists(uName, "" + loginType);
        return true;
    }

    /**
     * Requires a birth date and then a username, reporting only the first one that is empty. It
     * then re-reads the identifier and password from the step 1 fields, which stay bound while
     * hidden, and starts the sign-up.
     */
    private void submitSignUpDetails(){
        // First verify inputs before contacting the API.
        if(TextUtils.isEmpty(birthDateText.getText().toString())){
            signUpButton.setEnabled(true);
            birthDateText.requestFocus();
            birthDateText.setError(getResources().getString(R.string.set_birthdate));
        }else if(TextUtils.isEmpty(usernameText.getText().toString())){
            signUpButton.setEnabled(true);
            usernameText.requestFocus();
            usernameText.setError(getResources().getString(R.string.set_username));
        }else{
            String uName = "";
            if(loginType == 1){ // Email
                EditText editText = (EditText)findViewById(R.id.edt_email);
                uName = getInputValue(editText);
                emailAddress = uName;
            }else{ // Mobile
                EditText editText = (EditText)findViewById(R.id.edt_number);
                uName = getInputValue(editText);
                mobileNumber = uName;
            }

            EditText passwordEdit = (EditText)findViewById(R.id.edt_password);
            String password = (passwordEdit.getText() + "").trim();

            String loginTypeStr = "" + loginType;
            String username = usernameText.getText().toString();
            String birthDate = birthDateText.getText().toString();
            // ShowProgress is called inside performSignUp method.
            performSignUp(uName, password, birthDate, loginTypeStr, username);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On API 19 and below, the title bar is removed and the window set to full screen before
        // the layout is applied.
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        activity = LoginNew.this;
        loginInstance = this;

        // INSTALLPAGE and INSTALLPAGEID pass through to onboarding; a missing key gives null. The
        // launching intent must carry extras, since getExtras is used without a null check.
        installPage = getIntent().getExtras().getString("INSTALLPAGE", null);
        installPageId = getIntent().getExtras().getString("INSTALLPAGEID", null);
        getIntent().getExtras().getBundle("BUNDLE_OUTSIDE_NOTIFICATION");

        mAuth = FirebaseAuth.getInstance();

        // The task starts before setContentView, but its onPostExecute cannot run until onCreate
        // returns on the main thread, so initViews always finds the layout in place.
        new ApiInitTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // pick the layout
        setContentView(R.layout.login_new);
    }

    /**
     * Returns true when Google Play services are usable. A problem the user can fix shows the
     * platform dialog with request code 9000; any other problem finishes the activity. Both cases
     * return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, 9000).show();
            } else {
                AppLog.warn("CreatorActivity", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Asks for the hashtags the user follows and then opens onboarding. The hashtag selection step
     * is requested only when the answer is null or lists none; an error opens onboarding without
     * it.
     */
    private void fetchHashtagsThenContinue() {
        IxnoRixClient apiClient = new IxnoRixClient(TAG) {
            @Override
            public void onError() {
                showHashtagSelection = false;
                startOnboarding(referralSettings);
            }

            @Override
            public void onDataLoaded(Object data) {
                HashtagUserFollowingHolder response = (HashtagUserFollowingHolder)data;
                if(response != null && response.getThC() != null && !response.getThC().isEmpty()){
                    showHashtagSelection = false;
                }else{
                    showHashtagSelection = true;
                }
                startOnboarding(referralSettings);
            }

            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }
        };
        // Cleared before the request, so the flag stays false until one of the callbacks sets it.
        showHashtagSelection = false;
        apiClient.loadFollowingHashtags(0);
    }

    /**
     * Starts OnboardingActivity with the profile id and, when present, the referral settings and
     * install page details, then finishes this screen. The hashtag extra is added only when the
     * flag is true, and the flag is reset once used.
     */
    private void startOnboarding(JsonObject settings){
        Intent intent = new Intent(getApplicationContext(), OnboardingActivity.class);
        intent.putExtra("uId", profileId);
        if(settings != null){
            intent.putExtra("REF_SETTING", settings.toString());
        }
        if(installPage != null){
            intent.putExtra("INSTALLPAGE", installPage);
        }
        if(installPageId != null){
            intent.putExtra("INSTALLPAGEID", installPageId);
        }
        if(showHashtagSelection){
            intent.putExtra("SHOW_HASHTAG_SELECTION_IN_ONBOARDING", showHashtagSelection);
            showHashtagSelection = false;
        }
        startActivity(intent);
        shouldFinishOnBack = true;
        finish();
    }

    /**
     * Every successful login path ends here: the progress dialog closes before the hashtag request
     * starts.
     */
    private void finishLoginFlow(){
        hideProgress(false);
        fetchHashtagsThenContinue();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replacing the stored intent lets onResume see an ACCOUNT_SWITCH sent to an instance that
        // is already running.
        setIntent(intent);
    }

    /**
     * Runs on every return to this screen. An ACCOUNT_SWITCH extra logs in straight away with the
     * user JSON it carries; otherwise a true answer from WelderexHelper.ensureLoggedIn skips the
     * forms and goes on to onboarding with the stored referrer.
     */
    @Override
    public void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if(intent.hasExtra("ACCOUNT_SWITCH")){
            String userJson = intent.getStringExtra("ACCOUNT_SWITCH_USER_DTO_VALUE");
            loginWithUserJson(userJson, this);
        }else{
            if (WelderexHelper.ensureLoggedIn(this)) {
                referralSettings = ReferrerStore.getReferrer(this);
                finishLoginFlow();
            }
        }
    }

    /**
     * onStart and onStop start and end the Firebase app indexing view action around the time the
     * screen is visible.
     */
    @Override public void onStart() {
        super.onStart();
        FirebaseUserActions.getInstance().start(getAppIndexAction());
    }

    @Override public void onStop() {
        FirebaseUserActions.getInstance().end(getAppIndexAction());
        super.onStop();
    }

    public Action getAppIndexAction() {
        return Actions.newView(
                "LoginNew",
                "http://[ENTER-YOUR-URL-HERE]"
        );
    }

    /**
     * Maps region codes to dialling codes without the plus. Several regions share a code, such as
     * CA, US and PR with "1", so the map can only be read from region to code. ApiInitTask calls
     * it in the background before initViews reads the map.
     */
    public void initCountryCodes() {
        countryCodeMap = new HashMap<>();
        countryCodeMap.put("AF", "93");
        countryCodeMap.put("AL", "355");
        countryCodeMap.put("DZ", "213");
        countryCodeMap.put("AD", "376");
        countryCodeMap.put("AO", "244");
        countryCodeMap.put("AQ", "672");
        countryCodeMap.put("AR", "54");
        countryCodeMap.put("AM", "374");
        countryCodeMap.put("AW", "297");
        countryCodeMap.put("AU", "61");
        countryCodeMap.put("AT", "43");
        countryCodeMap.put("AZ", "994");
        countryCodeMap.put("BH", "973");
        countryCodeMap.put("BD", "880");
        countryCodeMap.put("BY", "375");
        countryCodeMap.put("BE", "32");
        countryCodeMap.put("BZ", "501");
        countryCodeMap.put("BJ", "229");
        countryCodeMap.put("BT", "975");
        countryCodeMap.put("BO", "591");
        countryCodeMap.put("BA", "387");
        countryCodeMap.put("BW", "267");
        countryCodeMap.put("BR", "55");
        countryCodeMap.put("BN", "673");
        countryCodeMap.put("BG", "359");
        countryCodeMap.put("BF", "226");
        countryCodeMap.put("MM", "95");
        countryCodeMap.put("BI", "257");
        countryCodeMap.put("KH", "855");
        countryCodeMap.put("CM", "237");
        countryCodeMap.put("CA", "1");
        countryCodeMap.put("CV", "238");
        countryCodeMap.put("CF", "236");
        countryCodeMap.put("TD", "235");
        countryCodeMap.put("CL", "56");
        countryCodeMap.put("CN", "86");
        countryCodeMap.put("CX", "61");
        countryCodeMap.put("CC", "61");
        countryCodeMap.put("CO", "57");
        countryCodeMap.put("KM", "269");
        countryCodeMap.put("CG", "242");
        countryCodeMap.put("CD", "243");
        countryCodeMap.put("CK", "682");
        countryCodeMap.put("CR", "506");
        countryCodeMap.put("HR", "385");
        countryCodeMap.put("CU", "53");
        countryCodeMap.put("CY", "357");
        countryCodeMap.put("CZ", "420");
        countryCodeMap.put("DK", "45");
        countryCodeMap.put("DJ", "253");
        countryCodeMap.put("TL", "670");
        countryCodeMap.put("EC", "593");
        countryCodeMap.put("EG", "20");
        countryCodeMap.put("SV", "503");
        countryCodeMap.put("GQ", "240");
        countryCodeMap.put("ER", "291");
        countryCodeMap.put("EE", "372");
        countryCodeMap.put("ET", "251");
        countryCodeMap.put("FK", "500");
        countryCodeMap.put("FO", "298");
        countryCodeMap.put("FJ", "679");
        countryCodeMap.put("FI", "358");
        countryCodeMap.put("FR", "33");
        countryCodeMap.put("PF", "689");
        countryCodeMap.put("GA", "241");
        countryCodeMap.put("GM", "220");
        countryCodeMap.put("GE", "995");
        countryCodeMap.put("DE", "49");
        countryCodeMap.put("GH", "233");
        countryCodeMap.put("GI", "350");
        countryCodeMap.put("GR", "30");
        countryCodeMap.put("GL", "299");
        countryCodeMap.put("GT", "502");
        countryCodeMap.put("GN", "224");
        countryCodeMap.put("GW", "245");
        countryCodeMap.put("GY", "592");
        countryCodeMap.put("HT", "509");
        countryCodeMap.put("HN", "504");
        countryCodeMap.put("HK", "852");
        countryCodeMap.put("HU", "36");
        countryCodeMap.put("IN", "91");
        countryCodeMap.put("ID", "62");
        countryCodeMap.put("IR", "98");
        countryCodeMap.put("IQ", "964");
        countryCodeMap.put("IE", "353");
        countryCodeMap.put("IM", "44");
        countryCodeMap.put("IL", "972");
        countryCodeMap.put("IT", "39");
        countryCodeMap.put("CI", "225");
        countryCodeMap.put("JP", "81");
        countryCodeMap.put("JO", "962");
        countryCodeMap.put("KZ", "7");
        countryCodeMap.put("KE", "254");
        countryCodeMap.put("KI", "686");
        countryCodeMap.put("KW", "965");
        countryCodeMap.put("KG", "996");
        countryCodeMap.put("LA", "856");
        countryCodeMap.put("LV", "371");
        countryCodeMap.put("LB", "961");
        countryCodeMap.put("LS", "266");
        countryCodeMap.put("LR", "231");
        countryCodeMap.put("LY", "218");
        countryCodeMap.put("LI", "423");
        countryCodeMap.put("LT", "370");
        countryCodeMap.put("LU", "352");
        countryCodeMap.put("MO", "853");
        countryCodeMap.put("MK", "389");
        countryCodeMap.put("MG", "261");
        countryCodeMap.put("MW", "265");
        countryCodeMap.put("MY", "60");
        countryCodeMap.put("MV", "960");
        countryCodeMap.put("ML", "223");
        countryCodeMap.put("MT", "356");
        countryCodeMap.put("MH", "692");
        countryCodeMap.put("MR", "222");
        countryCodeMap.put("MU", "230");
        countryCodeMap.put("YT", "262");
        countryCodeMap.put("MX", "52");
        countryCodeMap.put("FM", "691");
        countryCodeMap.put("MD", "373");
        countryCodeMap.put("MC", "377");
        countryCodeMap.put("MN", "976");
        countryCodeMap.put("ME", "382");
        countryCodeMap.put("MA", "212");
        countryCodeMap.put("MZ", "258");
        countryCodeMap.put("NA", "264");
        countryCodeMap.put("NR", "674");
        countryCodeMap.put("NP", "977");
        countryCodeMap.put("NL", "31");
        countryCodeMap.put("AN", "599");
        countryCodeMap.put("NC", "687");
        countryCodeMap.put("NZ", "64");
        countryCodeMap.put("NI", "505");
        countryCodeMap.put("NE", "227");
        countryCodeMap.put("NG", "234");
        countryCodeMap.put("NU", "683");
        countryCodeMap.put("KP", "850");
        countryCodeMap.put("NO", "47");
        countryCodeMap.put("OM", "968");
        countryCodeMap.put("PK", "92");
        countryCodeMap.put("PW", "680");
        countryCodeMap.put("PA", "507");
        countryCodeMap.put("PG", "675");
        countryCodeMap.put("PY", "595");
        countryCodeMap.put("PE", "51");
        countryCodeMap.put("PH", "63");
        countryCodeMap.put("PN", "870");
        countryCodeMap.put("PL", "48");
        countryCodeMap.put("PT", "351");
        countryCodeMap.put("PR", "1");
        countryCodeMap.put("QA", "974");
        countryCodeMap.put("RO", "40");
        countryCodeMap.put("RU", "7");
        countryCodeMap.put("RW", "250");
        countryCodeMap.put("BL", "590");
        countryCodeMap.put("WS", "685");
        countryCodeMap.put("SM", "378");
        countryCodeMap.put("ST", "239");
        countryCodeMap.put("SA", "966");
        countryCodeMap.put("SN", "221");
        countryCodeMap.put("RS", "381");
        countryCodeMap.put("SC", "248");
        countryCodeMap.put("SL", "232");
        countryCodeMap.put("SG", "65");
        countryCodeMap.put("SK", "421");
        countryCodeMap.put("SI", "386");
        countryCodeMap.put("SB", "677");
        countryCodeMap.put("SO", "252");
        countryCodeMap.put("ZA", "27");
        countryCodeMap.put("KR", "82");
        countryCodeMap.put("ES", "34");
        countryCodeMap.put("LK", "94");
        countryCodeMap.put("SH", "290");
        countryCodeMap.put("PM", "508");
        countryCodeMap.put("SD", "249");
        countryCodeMap.put("SR", "597");
        countryCodeMap.put("SZ", "268");
        countryCodeMap.put("SE", "46");
        countryCodeMap.put("CH", "41");
        countryCodeMap.put("SY", "963");
        countryCodeMap.put("TW", "886");
        countryCodeMap.put("TJ", "992");
        countryCodeMap.put("TZ", "255");
        countryCodeMap.put("TH", "66");
        countryCodeMap.put("TG", "228");
        countryCodeMap.put("TK", "690");
        countryCodeMap.put("TO", "676");
        countryCodeMap.put("TN", "216");
        countryCodeMap.put("TR", "90");
        countryCodeMap.put("TM", "993");
        countryCodeMap.put("TV", "688");
        countryCodeMap.put("AE", "971");
        countryCodeMap.put("UG", "256");
        countryCodeMap.put("GB", "44");
        countryCodeMap.put("UA", "380");
        countryCodeMap.put("UY", "598");
        countryCodeMap.put("US", "1");
        countryCodeMap.put("UZ", "998");
        countryCodeMap.put("VU", "678");
        countryCodeMap.put("VA", "39");
        countryCodeMap.put("VE", "58");
        countryCodeMap.put("VN", "84");
        countryCodeMap.put("WF", "681");
        countryCodeMap.put("YE", "967");
        countryCodeMap.put("ZM", "260");
        countryCodeMap.put("ZW", "263");
    }

    /**
     * Shows a one-button message dialog. The button exists only after show(), so its centering is
     * applied after the dialog is shown.
     */
    private void showMessageDialog(String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.MyThemeDialog);

        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Button positiveButton;
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        positiveButton.setLayoutParams(layoutParams);
    }

    /**
     * Completes a login of any kind. A null message means success: the profile id and user flags
     * go into AppUtils, the account becomes the main social account, settings are saved, the
     * "whatsapp" and "instagram" entries and any server-supplied accounts are added, push
     * registration starts, and the flow moves to onboarding. A non-null message is JSON whose
     * "msg" member is shown in a dialog.
     */
    private void handleLoginResponse(final UsersDTO user, String loginAccount, final SocialInfo socialInfo, final Context context){
        final JsonObject referrer = ReferrerStore.getReferrer(context);
        if (user.getMessage() == null) {
            final TokenTableDTO tokenTableDTO = user.getTokenTableDTO();
            profileId = String.valueOf(tokenTableDTO.getProfileId());
            AppLog.verbose("tokenTableDTO", profileId);

            socialInfo.setuId(profileId);

            // userPrefix must be set before updateGcmToken, because GcmTokenTask does nothing
            // while it is null.
            AppUtils.userPrefix = profileId;
            AppUtils.userDisplayName = user.getDisplayName();
            AppUtils.isNetworkRequested = user.isProUser();
            AppUtils.isCreatorAccount = user.isProUser();
            updateGcmToken(this);

            socialInfo.setDisplayName(user.getDisplayName());

            socialInfo.setProUser(user.isProUser());

            String profileImageUrl = user.getImgUrl();

            // A relative picture path gets the server base prepended; a path starting with "http"
            // is kept as is.
            if (profileImageUrl != null) {
                if (!profileImageUrl.startsWith("http")) {
                    profileImageUrl = "https://social-app.example/" + profileImageUrl;
                }
                AppLog.verbose("prof pic url", profileImageUrl);
                socialInfo.setProfilePic(profileImageUrl);
            }

            socialInfo.setSocialAccName(loginAccount + "HOOTMAINACC");
            // replaceSocialInfo under "loginmain" keeps a single main account, while later entries
            // use saveSocialInfo per account kind.
            SocialAccountStore.replaceSocialInfo("loginmain", socialInfo, context);
            saveSettings(user, socialInfo);

            {
                //social whatsapp and instagram
                SocialInfo whatsappInfo = MediaUtils.createSocialInfo("Whatsapp", "whatsapp");
                SocialAccountStore.saveSocialInfo(whatsappInfo.getSocialAccount(), whatsappInfo, context);
                SocialInfo instagramInfo = MediaUtils.createSocialInfo("Instagram", "instagram");
                SocialAccountStore.saveSocialInfo(instagramInfo.getSocialAccount(), instagramInfo, context);
            }

            if (user.getSih() != null) {
                for (int i = 0; i < user.getSih().getSocialInfo().size(); i++) {
                    SocialInfo sInfo = user.getSih().getSocialInfo().get(i);
                    SocialAccountStore.saveSocialInfo(sInfo.getSocialAccount(), sInfo, context);
                }
            }

            String pageInfo = tokenTableDTO.getPageInfo();
            // checkPlayServices may finish the activity; the page info and onboarding steps below
            // run either way.
            if (checkPlayServices()) {
                Intent intent = new Intent(activity, RegistrationIntentService.class);
                intent.putExtra("uId", AppUtils.userPrefix);
                startService(intent);
            }

            // Page info is handled only when it is non-null and non-empty, and PageInfoTask
            // processes it off the main thread.
            if (!("").equals(pageInfo)
                    && pageInfo != null)
            {
                PageInfoTask pageInfoTask = new PageInfoTask(this, pageInfo);
                // executeOnExecutor needs API 11, so older versions fall back to execute.
                if (Build.VERSION.SDK_INT >= 11) {
                    pageInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                } else {
                    pageInfoTask.execute("");
                }
            }

            referralSettings = referrer;
            finishLoginFlow();
        } else {
            hideProgress(false);
            try {
                // Reads the error text from the "msg" member of the JSON message; a parse failure
                // is logged and no dialog appears.
                final String message = WelderexHelper.jsonElementToString(WelderexHelper.getJsonObject(jsonParser, user.getMessage()).get("msg"));
                if(message != null){
                    // Posted to the main thread so the dialog is built there, whatever thread
                    // called this method.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMessageDialog(message);
                        }
                    });
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Removes the error markers from the date, username, email, number and password fields; each
     * is checked for null because back can come before initViews has bound them.
     */
    private void clearErrors() {
        if(birthDateText != null){
            birthDateText.setError(null);
        }
        if(usernameText != null){
            usernameText.setError(null);
        }

        EditText editText = (EditText)findViewById(R.id.edt_email);
        if(editText != null){
            editText.setError(null);
        }

        editText = (EditText)findViewById(R.id.edt_number);
        if(editText != null){
            editText.setError(null);
        }

        editText = (EditText)findViewById(R.id.edt_password);
        if(editText != null){
            editText.setError(null);
        }
    }

    /**
     * Walks back through the step flags. The verification details edit reopens the code form;
     * sign-up step 2 returns to step 1; the login form with isSignUpDetailsStep set returns to the
     * login form; the verification step returns to the login form. Other cases in step 1 or the
     * login form restart the activity. With no step flag set, the activity closes only if
     * shouldFinishOnBack is true.
     */
    @Override
    public void onBackPressed() {
        clearErrors();
        if(verificationDetailsShown){
            verificationDetailsShown = false;
            showVerificationCodeForm();
            return;
        }
        if(isSignUpStep1){  // 1st Screen
            isForgotPasswordStep = false;
            isVerificationStep = false;
            isSignUpStep1 = false;
            if(isSignUpDetailsStep){    // 2nd Screen
                isSignUpDetailsStep = false;
                isSignUpFlow = false;
                resetBackground();
                showSignUpStep1();
                return;
            }
        }else if(isForgotPasswordStep){
            isForgotPasswordStep = false;
            isVerificationStep = false;
            isSignUpStep1 = false;
            if(isSignUpDetailsStep){
                isSignUpDetailsStep = false;
                isSignUpFlow = false;
                showLoginForm();
                return;
            }
        }else if(isVerificationStep){
            isForgotPasswordStep = false;
            isSignUpStep1 = false;
            isVerificationStep = false;
            isPasswordResetFlow = false;
            isSignUpDetailsStep = false;
            isSignUpFlow = false;
            showLoginForm();
            return;
        }else{
            if(shouldFinishOnBack) {
                finish();
            }
            return;
        }
        // Restarting with the same intent and no transitions rebuilds every view and flag for the
        // first screen.
        shouldFinishOnBack = true;
        finish();
        overridePendingTransition(0,0);
        startActivity(getIntent());
        overridePendingTransition(0,0);
    }

    // Task to initialize API and library
    private static class ApiInitTask extends AsyncTask<Void, Void, String> {
        /**
         * Holds the activity weakly so the task does not keep a closed screen alive; both steps
         * check it first.
         */
        private WeakReference<LoginNew> activityRef;
        ApiInitTask(LoginNew context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... voids) {
            LoginNew ctx = activityRef.get();
            if (ctx == null || ctx.isFinishing()) {
                return null;
            }

            try {
                ctx.jsonParser = new JsonParser();
                // Create builder instance.
                ProfileService.Builder builder = new ProfileService.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), new HttpRequestInitializer() {
                    @Override
                    public void initialize(HttpRequest httpRequest) {
                        // Connect and read timeouts are 600000 ms, ten minutes each.
                        httpRequest.setConnectTimeout(600000);
                        httpRequest.setReadTimeout(600000);
                    }
                });
                ctx.apiService = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Built here so the map exists before onPostExecute calls initViews.
            ctx.initCountryCodes();
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            LoginNew ctx = activityRef.get();
            if (ctx == null || ctx.isFinishing()) {
                return;
            }
            String countryCode = null;
            try {
                // A failure leaves the region null, which keeps the spinner's default selection.
                countryCode = ctx.getResources().getConfiguration().locale.getCountry();
            }catch(Exception ex) { }
            ctx.initViews(countryCode);
        }
    }

    // Task to verify OTP with server
    private static class MobileOtpVerifyTask extends AsyncTask<String, Void, ApiResponse> {
        /**
         * Confirms the phone code with the server for the stored mobile number, with type "2". A
         * null result means the call threw an IOException.
         */
        private WeakReference<LoginNew> activityRef;
        private String otp;

        MobileOtpVerifyTask(LoginNew context, String otp) {
            activityRef = new WeakReference<>(context);
            this.otp = otp;
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            LoginNew ctx = activityRef.get();
            if(ctx == null || ctx.isFinishing()) {
                return null;
            }
            ApiResponse apiResponse = null;
            try {
                apiResponse = ctx.apiService.profiles().verifyCode("Android", ctx.mobileNumber, this.otp, "2").execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return apiResponse;
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            LoginNew ctx = activityRef.get();
            if(ctx == null || ctx.isFinishing()) {
                return;
            }
            if(apiResponse != null){
                if(apiResponse.getSuccess()){
                    // The same success answer opens the new password form in the reset flow and
                    // logs in otherwise, using the user JSON in the message.
                    if(!ctx.isPasswordResetFlow) {
                        ctx.loginWithUserJson(apiResponse.getMsg(), ctx.activity);
                    }else{
                        // New Password Form
                        ctx.hideProgress(false);
                        ctx.showNewPasswordForm();
                    }
                }else{
                    ctx.hideProgress(false);
                    Toast.makeText(ctx.activity, "" + apiResponse.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }else{
                ctx.hideProgress(false);
                Toast.makeText(ctx.activity, "Server not responding, please try again after some time", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Task to verify email otp
    private static class EmailOtpVerifyTask extends AsyncTask<String, Void, ApiResponse> {
        /**
         * Works like MobileOtpVerifyTask for the stored email with type "1", and also keeps the
         * verify button so it can re-enable it.
         */
        private WeakReference<LoginNew> activityRef;
        private String otp;
        private View view;

        EmailOtpVerifyTask(LoginNew context, String otp, View view) {
            activityRef = new WeakReference<>(context);
            this.otp = otp;
            this.view = view;
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            LoginNew ctx = activityRef.get();
            if(ctx == null || ctx.isFinishing()) {
                return null;
            }
            ApiResponse apiResponse = null;
            try {
                apiResponse = ctx.apiService.profiles().verifyCode("Android", ctx.emailAddress, this.otp, "1").execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return apiResponse;
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            LoginNew ctx = activityRef.get();
            if(ctx == null || ctx.isFinishing()) {
                return;
            }
            // Re-enabled before the result is checked, so every outcome frees the button.
            view.setEnabled(true);
            if(apiResponse != null){
                if(apiResponse.getSuccess()){
                    if(!ctx.isPasswordResetFlow) {
                        ctx.loginWithUserJson(apiResponse.getMsg(), ctx.activity);
                    }else{
                        // New Password Form
                        ctx.hideProgress(false);
                        ctx.showNewPasswordForm();
                    }
                }else{
                    ctx.hideProgress(false);
                    Toast.makeText(ctx.activity, "" + apiResponse.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }else{
                ctx.hideProgress(false);
                Toast.makeText(ctx.activity, "Server not responding, please try again after some time", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Task to resend email otp
    private static class ResendEmailOtpTask extends AsyncTask<String, Void, ApiResponse> {
        /**
         * Asks the server to mail a new code to the stored email address.
         */
        private WeakReference<LoginNew> activityRef;

        ResendEmailOtpTask(LoginNew context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            LoginNew ctx = activityRef.get();
            if(ctx == null || ctx.isFinishing()) {
                return null;
            }
            ApiResponse apiResponse = null;
            try {
                apiResponse = ctx.apiService.profiles().resendCode("Android", ctx.emailAddress).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return apiResponse;
        }

        @Override
        protected void onPostExecute(final ApiResponse apiResponse) {
            final LoginNew ctx = activityRef.get();
            if(ctx == null || ctx.isFinishing()) {
                return;
            }
            // Unlocks the resend link whatever the outcome, including a null response.
            ctx.setResendLocked(false);
            if(apiResponse != null){
                if(apiResponse.getSuccess()){
                    AppUtils.showToast(ctx.getResources().getString(R.string.check_your_mail_for_verification_code), ctx.getApplicationContext());
                }else{
                    ctx.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx.activity, "" + apiResponse.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    // Task to sign up user
    private static class SignUpTask extends AsyncTask<String, Void, ApiResponse> {
        /**
         * Creates the account on the server and then starts verification. Email sign-ups go
         * straight to code entry; mobile sign-ups start Firebase verification for the stored
         * number.
         */
        private WeakReference<LoginNew> activityRef;
        private String contact;
        private String password;
        private String birthDate;
        private String loginTypeCode;
        private String username;

        SignUpTask(LoginNew context, String identifier, String password, String birthDate, String loginTypeCode, String username) {
            activityRef = new WeakReference<>(context);
            this.contact = identifier;
            this.password = password;
            this.birthDate = birthDate;
            this.loginTypeCode = loginTypeCode;
            this.username = username;
        }

        @Override
        protected ApiResponse doInBackground(String... params) {
            LoginNew ctx = activityRef.get();
            if(ctx == null || ctx.isFinishing()) {
                return null;
            }
            ApiResponse apiResponse = null;
            try {
                apiResponse = ctx.apiService.profiles().signUp("Android", this.contact, this.username, this.password, this.birthDate, this.loginTypeCode).execute();
                // For email, isVerified is set here so that, once onPostExecute sets
                // isCredentialVerified, continueAfterVerification passes its check; for mobile,
                // onCodeSent sets it.
                if(loginTypeCode.equals("1")){
                    ctx.isVerified = true;
                }
                AppUtils.autoRefresh = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return apiResponse;
        }

        @Override
        protected void onPostExecute(ApiResponse apiResponse) {
            LoginNew ctx = activityRef.get();
            if(ctx == null || ctx.isFinishing()) {
                return;
            }
            // Re-enabled first, so every outcome lets the user try again.
            ctx.signUpButton.setEnabled(true);
            if(apiResponse != null){
                if(apiResponse.getSuccess()){
                    ctx.isCredentialVerified = true;
                    if (loginTypeCode.equals("1")) {
                        ctx.hideProgress(false);
                        ctx.continueAfterVerification();
                    }else {
                        ctx.sendPhoneOtp(ctx.mobileNumber);
                    }
                }else{
                    ctx.hideProgress(false);
                    Toast.makeText(ctx.activity, "" + apiResponse.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }else{
                ctx.hideProgress(false);
                AppUtils.showErrorMessage(ctx.activity.getResources().getString(R.string.no_internet_message), ctx.activity);
            }
        }
    }

    /**
     * Runs saveFacebookPages off the main thread; it returns nothing and has no post step.
     */
    private static class PageInfoTask extends AsyncTask<String, String, String> {
        private WeakReference<LoginNew> activityRef;
        private String pageInfo;

        PageInfoTask(LoginNew context, String pageInfo) {
            activityRef = new WeakReference<>(context);
            this.pageInfo = pageInfo;
        }

        @Override
        protected String doInBackground(String... strings) {
            LoginNew ctx = activityRef.get();
            if(ctx == null || ctx.isFinishing()) {
                return null;
            }
            ctx.saveFacebookPages(this.pageInfo, ctx);
            return null;
        }
    }

    // Task to retrieve FCM token and post to server
    private static class GcmTokenTask extends AsyncTask<Context, Void, String> {
        /**
         * Sends the push token to the server with the user id from AppUtils.userPrefix, trying the
         * request a second time when the first returns null. A token stored under
         * "sentTokenToServer" is sent directly. Otherwise Firebase is asked for the instance id
         * token, and the send happens in its completion listener.
         */
        private WeakReference<LoginNew> activityRef;

        GcmTokenTask(LoginNew context) {
            activityRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(final Context... contexts) {
            LoginNew ctx = activityRef.get();
            // Skips everything when the activity is gone or no user id has been set yet.
            if ((ctx == null || ctx.isFinishing()) || AppUtils.userPrefix == null) {
                return null;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(contexts[0]);
            String token = sharedPreferences.getString("sentTokenToServer", null);
            if(token != null){
                try{
                    HttpClient httpclient = new HttpClient();
                    String result = httpclient.fetch("https://social-app.example/webmaths/gcmservice?uId=" + AppUtils.userPrefix + "&client=android&token=" + token, true);
                    if(result == null){
                        result = httpclient.fetch("https://social-app.example/webmaths/gcmservice?uId=" + AppUtils.userPrefix + "&client=android&token=" + token, true);
                    }
                    return result;
                }catch(Exception ex){
                    ex.printStackTrace();
                    return null;
                }
            }else{
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed token request is only logged, and nothing is sent.
                        if (!task.isSuccessful()) {
                            AppLog.info(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        try {
                            HttpClient httpclient = new HttpClient();
                            String result = httpclient.fetch("https://social-app.example/webmaths/gcmservice?uId=" + AppUtils.userPrefix + "&client=android&token=" + token, true);
                            if(result == null){
                                httpclient.fetch("https://social-app.example/webmaths/gcmservice?uId=" + AppUtils.userPrefix + "&client=android&token=" + token, true);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
