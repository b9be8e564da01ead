/*
 * Drives the account screens end to end under Robolectric against a backend reached over HTTP:
 * sign-up, login, password reset and change, social login, onboarding, account switching, logout,
 * deactivation and push tokens. Tests open activities through AppFlow, click and type into views
 * by id, and wait with AppFlow.until for asynchronous results before asserting on views, toasts,
 * dialogs and the next started intent. Helpers register users straight through the profile API and
 * read one-time codes from the server log or the PhoneAuthProvider log. Shared state is the static
 * AppUtils.userPrefix and a static counter that keeps names unique.
 */
package com.welderex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.live.hootout.R;
import com.welderex.home_page.MyPostActivity;
import com.welderex.live.MyGcmListenerService;
import com.welderex.model.SocialInfo;
import com.welderex.onboarding.OnboardingActivity;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs B1 to B11: sign-up, login, password, social login, onboarding, accounts, push token. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Password of every user the tests register themselves; later backend login checks reuse it.
     */
    private static final String PASSWORD = "secret123";
    /**
     * Seeds the counter from the clock, modulo one million, so that emails, numbers and tokens
     * made in one run are unlikely to repeat an earlier run's; each use increments it.
     */
    private static int next = (int) (System.nanoTime() % 1000000);
    private final Context context = ApplicationProvider.getApplicationContext();

    /** B1: email sign-up with a birth date and the mailed code ends in onboarding. */
    @Test
    public void emailSignUpWithMailedCodeLeadsToOnboarding() throws Exception {
        LoginNew login = openLogin();
        // A fresh address, so the backend does not refuse it as an existing user (as
        // takenEmailCannotSignUpAgain shows it would).
        String email = "mailer" + (next++) + "@mail.example";
        // The first sign-up click switches the screen to its sign-up form; the second, after the
        // fields are filled, submits step one.
        click(login, R.id.btn_sign_up);
        click(login, R.id.email_tab);
        type(login, R.id.edt_email, email);
        type(login, R.id.edt_password, PASSWORD);
        click(login, R.id.btn_sign_up);
        // Step two appears only after the asynchronous step-one reply, so the test waits for it.
        assertTrue(AppFlow.until(() -> login.findViewById(R.id.signup_step2).getVisibility() == View.VISIBLE));
        type(login, R.id.txt_user_name, "mailer");
        // The picker is set to 15 January, and the field shows day-month-year, here 15-01-2000.
        assertEquals("15-01-2000", pickBirthDate(login, 2000));
        click(login, R.id.btn_sign_up);
        assertTrue(AppFlow.until(() -> login.findViewById(R.id.btnVerify).isShown()));
        // The verification code is read back from the backend's log for this exact address.
        type(login, R.id.edtVerificationCode, mailedCode(email));
        click(login, R.id.btnVerify);
        // Successful verification starts onboarding; its intent must carry the hashtag-selection
        // flag and the new user's id, which must equal the stored userPrefix.
        Intent onboarding = AppFlow.nextStarted(login);
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        assertTrue(onboarding.getBooleanExtra("SHOW_HASHTAG_SELECTION_IN_ONBOARDING", false));
        assertEquals(AppUtils.userPrefix, onboarding.getStringExtra("uId"));
    }

    /** B2: phone sign-up with the SMS code logs the new user in. */
    @Test
    public void phoneSignUpWithSmsCodeLeadsToOnboarding() throws Exception {
        LoginNew login = openLogin();
        // Ten digits: "98" and the counter padded to eight digits, so counter 42 gives 9800000042.
        String number = "98" + String.format("%08d", next++);
        click(login, R.id.btn_sign_up);
        type(login, R.id.edt_number, number);
        type(login, R.id.edt_password, PASSWORD);
        click(login, R.id.btn_sign_up);
        assertTrue(AppFlow.until(() -> login.findViewById(R.id.signup_step2).getVisibility() == View.VISIBLE));
        type(login, R.id.txt_user_name, "texter");
        assertEquals("15-01-1990", pickBirthDate(login, 1990));
        click(login, R.id.btn_sign_up);
        assertTrue(AppFlow.until(() -> login.findViewById(R.id.btnVerify).isShown()));
        // The SMS code comes from the PhoneAuthProvider log entry that mentions this number.
        type(login, R.id.edtVerificationCode, smsCode(number));
        click(login, R.id.btnVerify);
        Intent onboarding = AppFlow.nextStarted(login);
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        // Logs in straight through the backend with regMode=2 and the number prefixed with 91
        // (9800000042 becomes 919800000042), confirming the account exists with this password.
        JsonObject reply = backend("loginnew", "email=91" + number + "&password=" + PASSWORD + "&regMode=2");
        assertTrue(reply.get("success").getAsBoolean());
    }

    /**
     * B3: password login stores the account; the backend's pro account (README) then finds
     * "Create questions" and "Batch upload" in its profile settings, and each opens its screen.
     */
    @Test
    public void proAccountLogsInAndOpensTheCreatorTools() throws Exception {
        LoginNew login = openLogin();
        click(login, R.id.btn_login);
        click(login, R.id.email_tab);
        assertTrue(login.findViewById(R.id.edt_email).isShown());
        assertFalse(login.findViewById(R.id.country_code_spinner).isShown());
        // Only the field's own hint should show, so the wrapper's hint must be null.
        assertNull("one hint, not two drawn over each other", ((TextInputLayout) login.findViewById(R.id.email_box_wrapper)).getHint());
        type(login, R.id.edt_email, "pro@app.example");
        type(login, R.id.edt_password, "creator123");
        click(login, R.id.btn_login);
        Intent onboarding = AppFlow.nextStarted(login);
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        // The pro account's id must arrive as the uId extra of the onboarding intent.
        assertEquals("999", onboarding.getStringExtra("uId"));

        // Opened directly, relying on the login above having stored the account.
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        // The creator buttons can appear only after the profile loads, so the click waits until
        // the view exists.
        clickWhenShown(profile, R.id.btn_create_questions);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_create_questions).getVisibility());
        // The intent started by the click is opened so that its event spinner can be seen to get
        // an adapter from the backend.
        QuestionTemplateCreationActivity questions = AppFlow.open(AppFlow.nextStarted(profile));
        Spinner events = questions.findViewById(R.id.event_spinner);
        assertTrue(AppFlow.until(() -> events.getAdapter() != null));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_content_batch_upload).getVisibility());
        profile.findViewById(R.id.btn_content_batch_upload).performClick();
        // Likewise for batch upload: its topic spinner must get at least one row.
        com.welderex.batch_uploading.BatchContentUploaderActivity batch = AppFlow.open(AppFlow.nextStarted(profile));
        Spinner topics = batch.findViewById(R.id.topic_spinner);
        assertTrue(AppFlow.until(() -> topics.getAdapter() != null && topics.getAdapter().getCount() > 0));
        // With the static id cleared, ensureLoggedIn must restore 999, showing the login was kept
        // beyond memory.
        AppUtils.userPrefix = null;
        assertTrue(WelderexHelper.ensureLoggedIn(context));
        assertEquals("999", AppUtils.userPrefix);
    }

    /** B4: forgot password: mailed code, new password, and the backend takes the new one. */
    @Test
    public void forgottenPasswordIsReset() throws Exception {
        // {email, id} of a user already verified on the backend, so the reset targets an existing
        // account.
        String[] user = emailUser("forgetter");
        LoginNew login = openLogin();
        click(login, R.id.btn_login);
        // The forget-password link turns the login form into the reset flow, where the login
        // button submits the address.
        click(login, R.id.forget_password_call);
        click(login, R.id.email_tab);
        type(login, R.id.edt_email, user[0]);
        click(login, R.id.btn_login);
        assertTrue(AppFlow.until(() -> login.findViewById(R.id.btnVerify).isShown()));
        type(login, R.id.edtVerificationCode, mailedCode(user[0]));
        click(login, R.id.btnVerify);
        // The new-password form shows only after the code is accepted.
        assertTrue(AppFlow.until(() -> login.findViewById(R.id.btnUpdateNewPassword).isShown()));
        type(login, R.id.edtNewPassword, "renewed123");
        type(login, R.id.edtReTypePassword, "renewed123");
        click(login, R.id.btnUpdateNewPassword);
        assertTrue(AppFlow.until(() -> "Password changed successfully".equals(ShadowToast.getTextOfLatestToast())));
        // Logs in with regMode=1 and the new password to confirm the backend stored it.
        JsonObject reply = backend("loginnew", "email=" + user[0] + "&password=renewed123&regMode=1");
        assertTrue(reply.get("success").getAsBoolean());
    }

    /** B5: the result of a Facebook login screen logs the user in through the backend. */
    @Test
    public void facebookLoginResultLogsIn() throws Exception {
        LoginNew login = openLogin();
        SocialInfo facebook = new SocialInfo();
        // A token unique to the run, so the backend treats it as a new social account or login.
        facebook.setAccessToken("fbtoken" + (next++));
        Intent result = new Intent();
        result.putExtra("loginAccount", "facebook");
        result.putExtra("facebook", facebook);
        // Feeds the login screen a result with request code 7 and RESULT_OK, carrying the account
        // type and its SocialInfo extras, as a social-login screen would return them.
        shadowOf(login).callOnActivityResult(7, Activity.RESULT_OK, result);
        Intent onboarding = AppFlow.nextStarted(login);
        assertEquals(OnboardingActivity.class.getName(), onboarding.getComponent().getClassName());
        // A non-null userPrefix shows the backend login succeeded and set the current user.
        assertNotNull(AppUtils.userPrefix);
        assertEquals(AppUtils.userPrefix, onboarding.getStringExtra("uId"));
    }

    /** B6: onboarding: intro pages, a hashtag chosen and followed, then home. */
    @Test
    public void onboardingFollowsTheChosenHashtagThenGoesHome() throws Exception {
        // Onboarding needs a signed-in user, so one is created and logged in first.
        SignedInUser.login(context, "newcomer");
        // The start intent is opened as onboarding, so with this user logged in the app begins
        // there.
        OnboardingActivity onboarding = AppFlow.open(AppFlow.start());
        // Both the skip button and the pager's adapter must be ready before the intro is skipped.
        assertTrue(AppFlow.until(() -> onboarding.findViewById(R.id.btn_skip_intro).isShown()
                && ((ViewPager) onboarding.findViewById(R.id.onboardingcontainer)).getAdapter() != null));
        click(onboarding, R.id.btn_skip_intro);
        RecyclerView hashtags = onboarding.findViewById(R.id.hashtags_recyclerview);
        // findViewHolderForAdapterPosition is null until the list lays out its first row, so the
        // test waits for it.
        assertTrue(AppFlow.until(() -> hashtags.findViewHolderForAdapterPosition(0) != null));
        hashtags.findViewHolderForAdapterPosition(0).itemView.performClick();
        click(onboarding, R.id.lets_get_started);
        Intent home = AppFlow.nextStarted(onboarding);
        assertEquals(MyPostActivity.class.getName(), home.getComponent().getClassName());
        // Fetches the user's followed hashtags from the backend; the first offered hashtag,
        // without its '#', must be among them.
        JsonObject tags = get("https://app.example/api/ixnorix/followinghashtags?client=Android&uId=" + AppUtils.userPrefix);
        assertTrue(tags.toString().contains(context.getString(AppUtils.hashtagStringIds.get(0)).replace("#", "")));
    }

    /** B7: add a second account in the switch dialog, switch to it, and log in as it. */
    @Test
    public void addedAccountCanBeSwitchedTo() throws Exception {
        SignedInUser.login(context, "switcher");
        // The second user exists only on the backend, not yet in the switch list.
        String[] second = emailUser("second");
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        clickWhenShown(profile, R.id.btn_switch_account);
        Dialog dialog = dialogWith(R.id.btn_add_account);
        Spinner accounts = dialog.findViewById(R.id.spinner_accounts);
        // The list starts with exactly one entry, the signed-in account.
        assertTrue(AppFlow.until(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 1));
        ((EditText) dialog.findViewById(R.id.et_user_id)).setText(second[0]);
        ((EditText) dialog.findViewById(R.id.et_user_password)).setText(PASSWORD);
        // Adding logs the second account in and appends it, bringing the list to two entries.
        dialog.findViewById(R.id.btn_add_account).performClick();
        assertTrue(AppFlow.until(() -> accounts.getAdapter().getCount() == 2));
        // Row 1 is the added account; select also calls the listener, so the dialog sees the
        // choice.
        select(accounts, 1);
        dialog.findViewById(R.id.btn_switch).performClick();
        // Confirms the switch in the dialog that asks for it.
        dialogWith(R.id.dialog_ok).findViewById(R.id.dialog_ok).performClick();
        // Switching starts login again with ACCOUNT_SWITCH set; opening that intent completes the
        // login as the second account, whose id must become both the onboarding uId and
        // userPrefix.
        Intent relogin = AppFlow.nextStarted(profile);
        assertTrue(relogin.getBooleanExtra("ACCOUNT_SWITCH", false));
        Intent onboarding = AppFlow.nextStarted(AppFlow.open(relogin));
        assertEquals(second[1], onboarding.getStringExtra("uId"));
        assertEquals(second[1], AppUtils.userPrefix);
    }

    /** B7: closing the switch dialog before the added account's login reply comes keeps the app up. */
    @Test
    public void switchDialogClosedBeforeTheLoginReplyKeepsTheAppUp() throws Exception {
        SignedInUser.login(context, "hurried");
        String[] second = emailUser("later");
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        clickWhenShown(profile, R.id.btn_switch_account);
        Dialog dialog = dialogWith(R.id.btn_add_account);
        Spinner accounts = dialog.findViewById(R.id.spinner_accounts);
        assertTrue(AppFlow.until(() -> accounts.getAdapter() != null));
        ((EditText) dialog.findViewById(R.id.et_user_id)).setText(second[0]);
        ((EditText) dialog.findViewById(R.id.et_user_password)).setText(PASSWORD);
        // Add and then cancel are clicked inside replyAfter for /loginnew, so the dialog is closed
        // before the add's login reply is handled; the app must stay up and the dialog closed.
        AppFlow.replyAfter("/loginnew", () -> {
            dialog.findViewById(R.id.btn_add_account).performClick();
            dialog.findViewById(R.id.btn_cancel).performClick();
        });
        assertFalse(dialog.isShowing());
    }

    /** B7: adding a mobile account with the number left empty asks for the id. */
    @Test
    public void switchDialogAsksForTheEmptyMobileNumber() throws Exception {
        SignedInUser.login(context, "numberless");
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        clickWhenShown(profile, R.id.btn_switch_account);
        Dialog dialog = dialogWith(R.id.btn_add_account);
        // The mobile option is chosen and the number left empty; the check is local, so the toast
        // is read at once without waiting.
        dialog.findViewById(R.id.rb_mobile).performClick();
        ((EditText) dialog.findViewById(R.id.et_user_password)).setText(PASSWORD);
        dialog.findViewById(R.id.btn_add_account).performClick();
        // The toast joins the id string and the cannot-be-empty string with one space.
        assertEquals(context.getString(R.string.id) + " " + context.getString(R.string.cannot_be_empty),
                ShadowToast.getTextOfLatestToast());
    }

    /** B7: accounts whose names hold a ';', one of them stored by an earlier version, are each listed whole. */
    @Test
    public void accountNamesWithSemicolonsAreListedWhole() throws Exception {
        // Stored as one account's JSON directly under the accounts key, the earlier form, with a
        // ';' in its name.
        SignedInUser earlier = SignedInUser.create("old;timer");
        // commit writes synchronously, so the profile screen reads this entry when it opens.
        context.getSharedPreferences("ACCOUNTS_SWITCH_SHARED_PREF", Context.MODE_PRIVATE).edit()
                .putString("ACCOUNTS_DATA_KEY", new Gson().toJson(earlier.user)).commit();
        SignedInUser me = SignedInUser.login(context, "semi;colon");
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        clickWhenShown(profile, R.id.btn_switch_account);
        Spinner accounts = dialogWith(R.id.btn_add_account).findViewById(R.id.spinner_accounts);
        // Waits for more than one entry, then expects exactly two, each name whole; the stored
        // account comes first and the new login second.
        assertTrue(AppFlow.until(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() > 1));
        assertEquals(2, accounts.getAdapter().getCount());
        assertEquals(earlier.user.getDisplayName(), accounts.getAdapter().getItem(0));
        assertEquals(me.user.getDisplayName(), accounts.getAdapter().getItem(1));
    }

    /** B7 (no reply of the backend carries one): an account's image id names its picture and is kept. */
    @Test
    public void accountImageIdIsKept() {
        com.welderex.model.UsersDTO user = new com.welderex.model.UsersDTO();
        user.setImageId("face7");
        // The getter builds the picture's path from the id, while Gson writes the raw field, so
        // the JSON keeps face7.
        assertEquals("/hootimg/imageview?type=ProfileImg&title=face7", user.getImageId());
        assertTrue(new Gson().toJson(user).contains("\"imageId\":\"face7\""));
    }

    /** B8: logging out restarts the app, which then starts as a new install. */
    @Test
    public void logoutRestartsAsNewInstall() throws Exception {
        SignedInUser.login(context, "leaver");
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        clickWhenShown(profile, R.id.tv_logout);
        // Confirming logout in the OK dialog restarts the app at the splash screen with EXIT set.
        dialogWith(R.id.dialog_ok).findViewById(R.id.dialog_ok).performClick();
        Intent splash = AppFlow.nextStarted(profile);
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("EXIT", false));
        // Logout clears the current user's id.
        assertNull(AppUtils.userPrefix);
        // Opening that splash goes on to language choice, as on a new install.
        Intent next = AppFlow.nextStarted(AppFlow.open(splash));
        assertEquals(LanguageSelectActivity.class.getName(), next.getComponent().getClassName());
    }

    /** B9: change password: a mismatched repeat and a wrong current password are refused, then the new one logs in. */
    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        SignedInUser me = SignedInUser.login(context, "changer");
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        clickWhenShown(profile, R.id.btn_change_password);
        Dialog dialog = dialogWith(R.id.et_repeat_new_password);
        ((EditText) dialog.findViewById(R.id.et_current_password)).setText("wrongpass1");
        ((EditText) dialog.findViewById(R.id.et_new_password)).setText("newsecret1");
        ((EditText) dialog.findViewById(R.id.et_repeat_new_password)).setText("newsecret2");
        // The repeat differs from the new password, so the refusal is local and the toast is read
        // at once.
        dialog.findViewById(R.id.btn_change_password).performClick();
        assertEquals(context.getString(R.string.new_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_repeat_new_password)).setText("newsecret1");
        dialog.findViewById(R.id.btn_change_password).performClick();
        // A wrong current password is refused by the backend asynchronously, and the dialog must
        // stay open for another try.
        assertTrue(AppFlow.until(() -> context.getString(R.string.current_password_wrong).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_current_password)).setText("secret12");
        dialog.findViewById(R.id.btn_change_password).performClick();
        assertTrue(AppFlow.until(() -> !dialog.isShowing()));
        assertEquals(context.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        // The new password must log in and the old one must be refused, both with regMode=2 and
        // the user's email.
        assertTrue(backend("loginnew", "email=" + me.user.getEmail() + "&password=newsecret1&regMode=2").get("success").getAsBoolean());
        assertTrue(!backend("loginnew", "email=" + me.user.getEmail() + "&password=secret12&regMode=2").get("success").getAsBoolean());
    }

    /** B9: closing the dialog before the change's reply comes keeps the app up; the change holds. */
    @Test
    public void passwordDialogClosedBeforeTheReplyKeepsTheAppUp() throws Exception {
        SignedInUser me = SignedInUser.login(context, "impatient");
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        clickWhenShown(profile, R.id.btn_change_password);
        Dialog dialog = dialogWith(R.id.et_repeat_new_password);
        ((EditText) dialog.findViewById(R.id.et_current_password)).setText("secret12");
        ((EditText) dialog.findViewById(R.id.et_new_password)).setText("newsecret1");
        ((EditText) dialog.findViewById(R.id.et_repeat_new_password)).setText("newsecret1");
        // Change and then cancel are clicked inside replyAfter for /changepassword, so the dialog
        // closes before the reply; the backend must still hold the new password.
        AppFlow.replyAfter("/changepassword", () -> {
            dialog.findViewById(R.id.btn_change_password).performClick();
            dialog.findViewById(R.id.btn_cancel).performClick();
        });
        assertTrue(backend("loginnew", "email=" + me.user.getEmail() + "&password=newsecret1&regMode=2").get("success").getAsBoolean());
    }

    /** B10: deactivate wants a reason and the right password, then logs out; the account can't log in again. */
    @Test
    public void deactivatedAccountIsLoggedOutAndRefused() throws Exception {
        SignedInUser me = SignedInUser.login(context, "deactivator");
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        clickWhenShown(profile, R.id.btn_deactivate_account);
        Dialog dialog = dialogWith(R.id.spinner_leaving_reason);
        // Picks the leaving reason at position 2 through its listener, since deactivation wants a
        // reason.
        select(dialog.findViewById(R.id.spinner_leaving_reason), 2);
        ((EditText) dialog.findViewById(R.id.et_current_password)).setText("short");
        // "short" is refused locally as an invalid password, before any request.
        dialog.findViewById(R.id.btn_deactivate_account).performClick();
        assertEquals(context.getString(R.string.current_password_invalid), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.et_current_password)).setText("wrongpass1");
        // A wrong password is refused by the backend; the account must stay active, so the old
        // password still logs in.
        dialog.findViewById(R.id.btn_deactivate_account).performClick();
        assertTrue(AppFlow.until(() -> context.getString(R.string.current_password_wrong).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(backend("loginnew", "email=" + me.user.getEmail() + "&password=secret12&regMode=2").get("success").getAsBoolean());
        ((EditText) dialog.findViewById(R.id.et_current_password)).setText("secret12");
        // With the right password the account is deactivated, the app returns to the splash screen
        // with a toast, and the current user is cleared.
        dialog.findViewById(R.id.btn_deactivate_account).performClick();
        Intent splash = AppFlow.nextStarted(profile);
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertEquals(context.getString(R.string.account_deactivated), ShadowToast.getTextOfLatestToast());
        assertNull(AppUtils.userPrefix);
        // The deactivated account must no longer log in.
        assertTrue(!backend("loginnew", "email=" + me.user.getEmail() + "&password=secret12&regMode=2").get("success").getAsBoolean());
    }

    /** B10: closing the dialog before the deactivation's reply comes keeps the app up. */
    @Test
    public void deactivateDialogClosedBeforeTheReplyKeepsTheAppUp() throws Exception {
        SignedInUser.login(context, "wavering");
        ProfileActivity profile = AppFlow.open(new Intent(context, ProfileActivity.class));
        clickWhenShown(profile, R.id.btn_deactivate_account);
        Dialog dialog = dialogWith(R.id.spinner_leaving_reason);
        select(dialog.findViewById(R.id.spinner_leaving_reason), 2);
        ((EditText) dialog.findViewById(R.id.et_current_password)).setText("secret12");
        AppFlow.replyAfter("/deactivateaccount", () -> {
            dialog.findViewById(R.id.btn_deactivate_account).performClick();
            dialog.findViewById(R.id.btn_cancel).performClick();
        });
        assertFalse(dialog.isShowing());
    }

    /** B11: a new push token is sent to the backend for the logged-in user and kept. */
    @Test
    public void newPushTokenIsRegistered() throws Exception {
        SignedInUser user = SignedInUser.login(context, "pushed");
        // Sets userPrefix from the stored login, so the service has a user to register the token
        // for.
        WelderexHelper.ensureLoggedIn(context);
        String token = "fcm-token-" + (next++);
        // setupService builds the service, and onNewToken is called directly as a token refresh
        // would call it.
        Robolectric.setupService(MyGcmListenerService.class).onNewToken(token);
        // The service keeps the sent token under sentTokenToServer in the default preferences.
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(context)
                .getString("sentTokenToServer", null));
        // The backend write can lag, so the test polls the server's stored JSON until the user's
        // entry holds the token in quotes.
        assertTrue(AppFlow.until(() -> storedPushToken(user.id).contains("\"" + token + "\"")));
    }

    // ---- rules the account jobs rest on

    /** Sign-up refuses a birth date less than 13 years ago. */
    @Test
    public void underThirteenCannotSignUp() throws Exception {
        LoginNew login = openLogin();
        click(login, R.id.btn_sign_up);
        type(login, R.id.edt_number, "98" + String.format("%08d", next++));
        type(login, R.id.edt_password, PASSWORD);
        click(login, R.id.btn_sign_up);
        assertTrue(AppFlow.until(() -> login.findViewById(R.id.signup_step2).isShown()));
        // Ten years before the current year, under the thirteen-year limit.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 10;
        // A refused date leaves the field empty, and an alert shows the too-young message.
        assertEquals("", pickBirthDate(login, year));
        assertEquals(context.getString(R.string.sorry_looks_like_you_are_too_young),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** Onboarding will not finish before at least one hashtag is chosen. */
    @Test
    public void onboardingWantsAHashtag() throws Exception {
        SignedInUser.login(context, "undecided");
        OnboardingActivity onboarding = AppFlow.open(AppFlow.start());
        assertTrue(AppFlow.until(() -> onboarding.findViewById(R.id.btn_skip_intro).isShown()
                && ((ViewPager) onboarding.findViewById(R.id.onboardingcontainer)).getAdapter() != null));
        click(onboarding, R.id.btn_skip_intro);
        assertTrue(AppFlow.until(() -> onboarding.findViewById(R.id.hashtags_recyclerview) != null));
        // Clicking without choosing a hashtag must show the selection notice and start no
        // activity.
        click(onboarding, R.id.lets_get_started);
        assertTrue(onboarding.findViewById(R.id.text_selection_notifier).isShown());
        assertNull(shadowOf(onboarding).getNextStartedActivity());
    }

    /** An address that already has an account cannot sign up again. */
    @Test
    public void takenEmailCannotSignUpAgain() throws Exception {
        String[] user = emailUser("taken");
        LoginNew login = openLogin();
        click(login, R.id.btn_sign_up);
        click(login, R.id.email_tab);
        type(login, R.id.edt_email, user[0]);
        type(login, R.id.edt_password, PASSWORD);
        click(login, R.id.btn_sign_up);
        // The backend's "User already exists" toast must come, and the form must stay on step one.
        assertTrue(AppFlow.until(() -> "User already exists".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(!login.findViewById(R.id.signup_step2).isShown());
    }

    /** A wrong password logs nobody in. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String[] user = emailUser("careless");
        LoginNew login = openLogin();
        click(login, R.id.btn_login);
        click(login, R.id.email_tab);
        type(login, R.id.edt_email, user[0]);
        type(login, R.id.edt_password, "not-the-password");
        click(login, R.id.btn_login);
        // A refused login shows "Verification failed", starts nothing and leaves no current user.
        assertTrue(AppFlow.until(() -> "Verification failed".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(AppUtils.userPrefix);
    }

    /** Logging in to an account whose code was never entered asks for a new mailed code first. */
    @Test
    public void unverifiedAccountLogsInAfterTheMailedCode() throws Exception {
        String email = "late" + (next++) + "@mail.example";
        // Registered without calling verifynew, so the account stays unverified.
        backend("registerusernew", "email=" + email + "&password=" + PASSWORD + "&regMode=1&name=late");
        LoginNew login = openLogin();
        click(login, R.id.btn_login);
        click(login, R.id.email_tab);
        type(login, R.id.edt_email, email);
        type(login, R.id.edt_password, PASSWORD);
        click(login, R.id.btn_login);
        // Login of the unverified account opens the verification form; after the mailed code,
        // onboarding starts.
        assertTrue(AppFlow.until(() -> login.findViewById(R.id.btnVerify).isShown()));
        type(login, R.id.edtVerificationCode, mailedCode(email));
        click(login, R.id.btnVerify);
        assertEquals(OnboardingActivity.class.getName(), AppFlow.nextStarted(login).getComponent().getClassName());
    }

    /** A password reset for an unknown address says so on the address field. */
    @Test
    public void resetForUnknownEmailIsRefused() throws Exception {
        LoginNew login = openLogin();
        click(login, R.id.btn_login);
        click(login, R.id.forget_password_call);
        click(login, R.id.email_tab);
        type(login, R.id.edt_email, "nobody" + (next++) + "@mail.example");
        click(login, R.id.btn_login);
        EditText email = login.findViewById(R.id.edt_email);
        // The refusal comes back asynchronously as an error on the email field.
        assertTrue(AppFlow.until(() -> email.getError() != null));
        assertEquals("Email not found. Try signing up as new user.", email.getError().toString());
    }

    // ---- helpers

    /** The login screen as a new install reaches it: splash, language choice, proceed. */
    private LoginNew openLogin() throws Exception {
        // No current user, so the app starts as a new install and shows language choice.
        AppUtils.userPrefix = null;
        LanguageSelectActivity language = AppFlow.open(AppFlow.start());
        language.findViewById(R.id.btn_proceed).performClick();
        LoginNew login = AppFlow.open(AppFlow.nextStarted(language));
        // Waits until the login button has a click listener; a click before that would do nothing.
        assertTrue(AppFlow.until(() -> login.findViewById(R.id.btn_login).hasOnClickListeners()));
        return login;
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The condition is true at once; the call keeps whatever processing until does before its
        // check, and its result is ignored.
        AppFlow.until(() -> true);
    }

    private static void clickWhenShown(Activity activity, int id) {
        // findViewById gives null until the view is in the layout, so the click waits for it.
        assertTrue(AppFlow.until(() -> activity.findViewById(id) != null));
        activity.findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static Dialog dialogWith(int id) {
        // The latest dialog may be an earlier one, so it is taken only once it holds the wanted
        // view.
        assertTrue(AppFlow.until(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(id) != null));
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a row of a spinner as a user does: the selection, then its listener. */
    private static void select(Spinner spinner, int position) {
        // setSelection alone is not relied on to reach the listener, so the listener is called
        // directly with a null view and the position also as the row id.
        spinner.setSelection(position);
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        listener.onItemSelected(spinner, null, position, position);
    }

    /** Touches the birth date field and sets a date in the picker it opens. */
    private static String pickBirthDate(Activity activity, int year) {
        View field = activity.findViewById(R.id.txt_birth_date);
        long now = SystemClock.uptimeMillis();
        // A touch-down at (1, 1) on the field opens the date picker, which is taken as the latest
        // dialog.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 0 is January, so the date is 15 January of that year.
        picker.updateDate(year, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Returns once the field has text or the picker has closed; a refused date leaves it
        // empty.
        AppFlow.until(() -> ((TextView) field).length() > 0 || !picker.isShowing());
        return ((TextView) field).getText().toString();
    }

    /** The one-time code the backend mailed to the address (its log stands in for the mail). */
    private static String mailedCode(String email) throws Exception {
        // The whole server log is read from a path relative to the working directory.
        List<String> lines = Files.readAllLines(Paths.get("stubs/server/target/server.log"), StandardCharsets.UTF_8);
        String prefix = "ONE-TIME CODE for " + email + ": ";
        String code = null;
        // The last match wins, so if several codes were mailed to the address, the newest is used.
        for (String line : lines) {
            int at = line.indexOf(prefix);
            if (at >= 0) code = line.substring(at + prefix.length()).trim();
        }
        assertNotNull("no code mailed to " + email, code);
        return code;
    }

    /** The code the phone sign-in service sent by SMS to the number (its log stands in for the SMS). */
    private static String smsCode(String number) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAuthProvider")) {
            // The code is the message's last word, after its last space.
            if (item.msg.contains(number)) code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
        }
        assertNotNull("no code sent to " + number, code);
        return code;
    }

    /** A verified email user on the backend, signed up as the app does; {email, id}. */
    private static String[] emailUser(String name) throws Exception {
        String email = name + (next++) + "@mail.example";
        // Registers with regMode=1, then verifies with the mailed code; the reply's msg holds the
        // user as a JSON string, parsed again to get profileId.
        backend("registerusernew", "email=" + email + "&password=" + PASSWORD + "&regMode=1&name=" + name);
        JsonObject reply = backend("verifynew", "email=" + email + "&regMode=1&vKey=" + mailedCode(email));
        JsonObject user = new Gson().fromJson(reply.get("msg").getAsString(), JsonObject.class);
        return new String[] {email, user.get("profileId").getAsString()};
    }

    private static JsonObject backend(String call, String form) throws Exception {
        // Every call is a form POST to the profile API under the given call name.
        HttpURLConnection c = (HttpURLConnection) new URL("https://app.example/api/profileapi/" + call).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Only '@' is percent-encoded, so a@b is sent as a%40b while other characters go
            // unchanged, and client=Android is appended to every form.
            out.write((form.replace("@", URLEncoder.encode("@", "UTF-8")) + "&client=Android").getBytes(StandardCharsets.UTF_8));
        }
        return read(c);
    }

    private static JsonObject get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    private static JsonObject read(HttpURLConnection c) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            // Reads the whole body; transferTo needs Java 9 or later.
            in.transferTo(body);
        }
        // The body is decoded as UTF-8 and parsed as a JSON object.
        return new Gson().fromJson(body.toString("UTF-8"), JsonObject.class);
    }

    /** The push token the backend keeps for the user, as its store holds it. */
    private static String storedPushToken(String userId) {
        try {
            // A user with no entry yields the text "null", and an unreadable or missing store
            // yields "", so polling keeps waiting instead of throwing.
            JsonObject store = new Gson().fromJson(Files.readString(Paths.get("stubs/server/target/data/store.json")), JsonObject.class);
            return String.valueOf(store.getAsJsonObject("pushTokens").get(userId));
        } catch (Exception e) {
            return "";
        }
    }
}
