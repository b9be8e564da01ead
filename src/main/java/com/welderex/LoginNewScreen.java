/*
 * Shows a login screen whose views start in a landing state and are switched in place to a login
 * form, without starting another activity. setupViews, run once from onCreate after the layout is
 * set, looks up the views and attaches click listeners, and every later change comes from those
 * listeners toggling visibility, backgrounds and text. The number and email tabs work as a pair:
 * each shows its own input box, underlines itself, hides the other box, drops the other tab's
 * underline and clears the other field and the password.
 */
package com.welderex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.welderex.custom.MyFeedsReplyActivity;
import com.live.hootout.R;

public class LoginNewScreen extends MyFeedsReplyActivity
{
    // 1. Declare the (complex) UI elements to be manipulated.
    private Button signUpButton;
    private Button logInButton;
    private LinearLayout signUpOrLoginLayout;
    private TextView loginText = null;
    private TextView forgotPasswordText = null;
    private TextView backToFirstPageText = null;
    private TextView doneText = null;
    /**
     * Keeps this instance for use as a Context inside the anonymous listeners, where a bare this
     * would refer to the listener.
     */
    private Activity activity = this;
    private Spinner countryCodeSpinner;
    private RelativeLayout mainLayout;
    private RelativeLayout taglineLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1. Load content view
        setContentView(R.layout.new_login_screen);
        // 2. Set-up views.
        this.setupViews();
    }

    /**
     * Must run after setContentView, since each findViewById here searches the inflated
     * new_login_screen layout; an id missing from it returns null and the later setOnClickListener
     * or setSelection call fails with a NullPointerException.
     */
    private void setupViews() {
        // 1. Set reference to main layout
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        taglineLayout = (RelativeLayout) findViewById(R.id.tv);
        // 2. Set reference to button (Sign Up)
        signUpButton = (Button) findViewById(R.id.btn_sign_up);
        logInButton = (Button) findViewById(R.id.btn_log_in);
        // Set references
        signUpOrLoginLayout = (LinearLayout) findViewById(R.id.sign_up_or_login_layout);
        loginText = (TextView) findViewById(R.id.txt_login);
        forgotPasswordText = (TextView) findViewById(R.id.txt_forget_password);
        backToFirstPageText = (TextView) findViewById(R.id.txt_back_to_first_page);
        doneText = (TextView) findViewById(R.id.txt_done);
        // 3. Interaction rule; onClick
        logInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches from the landing state to the login form: the background turns orange,
                // the tagline and both buttons disappear, and the login views appear. No listener
                // in this class switches back.
                mainLayout.setBackground(ContextCompat.getDrawable(activity,R.color.dusty_orange));
                taglineLayout.setVisibility(View.GONE);
                signUpOrLoginLayout.setVisibility(View.VISIBLE);
                backToFirstPageText.setVisibility(View.VISIBLE);
                logInButton.setVisibility(View.GONE);
                signUpButton.setVisibility(View.GONE);
                loginText.setVisibility(View.VISIBLE);
                forgotPasswordText.setVisibility(View.VISIBLE);
                doneText.setVisibility(View.VISIBLE);
            }
        });
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Country code spinner
        countryCodeSpinner = (Spinner) findViewById(R.id.country_code_spinner);
        countryCodeSpinner.getAdapter();
        // Preselects the entry at position 80 of whatever adapter the layout supplies to the
        // spinner.
        countryCodeSpinner.setSelection(80);
        TextInputLayout numberBoxWrapper = (TextInputLayout) findViewById(R.id.number_box_wrapper);
        TextInputLayout emailBoxWrapper = (TextInputLayout) findViewById(R.id.email_box_wrapper);
        TextView numberTab = (TextView) findViewById(R.id.number_tab);
        TextView emailTab = (TextView) findViewById(R.id.email_tab);
        // The password field is shared by both tabs, so each tab's listener clears it as well as
        // the other mode's field.
        EditText passwordEdit = (EditText)findViewById(R.id.edt_password);
        numberTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberBoxWrapper.setVisibility(View.VISIBLE);
                numberTab.setBackground(ContextCompat.getDrawable(activity,R.drawable.border_bottom_white));
                emailBoxWrapper.setVisibility(View.GONE);
                emailTab.setBackground(null);
                // Emptying the hidden email field and the password means text typed under one mode
                // never stays behind after switching to the other.
                EditText editEmail = (EditText)findViewById(R.id.edt_email);
                editEmail.setText("");
                passwordEdit.setText("");
            }
        });
        emailTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailBoxWrapper.setVisibility(View.VISIBLE);
                emailTab.setBackground(ContextCompat.getDrawable(activity,R.drawable.border_bottom_white));
                numberBoxWrapper.setVisibility(View.GONE);
                numberTab.setBackground(null);
                // Mirror of the number tab: the number field is looked up on each tap and emptied
                // together with the password.
                EditText editNumber = (EditText)findViewById(R.id.edt_number);
                editNumber.setText("");
                passwordEdit.setText("");
            }
        });
    }
}
