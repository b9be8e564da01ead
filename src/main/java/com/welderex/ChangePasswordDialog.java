/*
 * Shows a modal form for changing the account password. onCreateDialog inflates the layout and
 * routes every button and toggle to onClick, which either dismisses, flips a field between masked
 * and plain text, or calls validateInputs. validateInputs checks the three entries in a fixed
 * order and stops at the first failure, showing a toast and focusing the field at fault; otherwise
 * it sends the current and new password through ProfileApi. The reply handlers act only while the
 * fragment is still attached, and a successful change closes the dialog.
 */
package com.welderex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.welderex.api.ProfileApi;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import app.api.response.ApiResponse;

/**
 * Collects the current password, a new one, and a repeat of the new one. On confirm it checks them
 * locally and reports the first problem as a toast, then sends the change to the backend.
 */
public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener  {

    /**
     * Assigned in onCreateDialog, so these are null until the dialog has been built; every other
     * method relies on that having happened.
     */
    private AppCompatEditText currentPasswordField, newPasswordField, repeatPasswordField;
    private Button changeButton, cancelButton;
    private TextView currentVisibilityToggle, newVisibilityToggle, closeButton;
    /**
     * Both start false, meaning masked; each visibility toggle in onClick flips its flag together
     * with the field's transformation and icon text.
     */
    private Boolean currentPasswordVisible = false, newPasswordVisible = false;

    /**
     * A password passes when it has at least 8 characters: "abcdefg" (7) fails and "abcdefgh"
     * passes. Empty and null both fail through TextUtils.isEmpty before length is read.
     */
    private static final boolean isValidPassword(CharSequence password) {
        return !TextUtils.isEmpty(password) && password.length() >= 8;
    }

    /**
     * Hides the soft keyboard before dismissing, handing the current-password field to the
     * keyboard helper.
     */
    private void dismissDialog() {
        WelderexHelper.hideKeyboard(currentPasswordField);
        getDialog().dismiss();
    }

    /**
     * Creates the fragment with an empty argument bundle; nothing in this class reads it.
     */
    public static ChangePasswordDialog newInstance() {
        ChangePasswordDialog fragment = new ChangePasswordDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void validateInputs() {
        String currentPassword = currentPasswordField.getText().toString(),
                newPassword = newPasswordField.getText().toString(),
                repeatPassword = repeatPasswordField.getText().toString(),
                errorMessage = null;
        EditText focusOn = null;

        // A do-while(false) lets each check break out at the first failure, so only one message is
        // shown and the check order decides which one: an empty current password is reported even
        // if the new entries also mismatch.
        do {
            if (!isValidPassword(currentPassword)) {
                errorMessage = getResources().getString(R.string.invalid_current_password);
                focusOn = currentPasswordField;
                break;
            }
            if (!isValidPassword(newPassword)) {
                errorMessage = getResources().getString(R.string.invalid_new_password);
                focusOn = newPasswordField;
                break;
            }
            // The repeat field reuses the new-password message, but focus goes to the repeat
            // field.
            if (!isValidPassword(repeatPassword)) {
                errorMessage = getResources().getString(R.string.invalid_new_password);
                focusOn = repeatPasswordField;
                break;
            }
            // Reached only when all three entries are at least 8 characters; "password1" against
            // "password2" ends here, with focus on the repeat field.
            if (!newPassword.equals(repeatPassword)) {
                errorMessage = getResources().getString(R.string.new_passwords_do_not_match);
                focusOn = repeatPasswordField;
                break;
            }

        } while (false);

        // focusOn is set together with errorMessage in every branch, so it is non-null here.
        if (errorMessage != null) {
            AppUtils.showLongToast(errorMessage, getActivity());
            focusOn.requestFocus();
            return;
        }

        // The request is sent only when every check passed; the tag passed in is this class's
        // name.
        new ProfileApi(ChangePasswordDialog.class.getName()) {
            @Override
            public void onDataLoaded(Object data) {
                // The dialog may have been closed before the reply came; a detached fragment has no
                // resources or activity.
                if (isAdded()) {
                    // Any unsuccessful reply is reported as a wrong current password, and the
                    // dialog stays open for another try.
                    if (((ApiResponse) data).getSuccess()) {
                        AppUtils.showLongToast(getResources().getString(R.string.password_changed), getActivity());
                        dismissDialog();
                    } else {
                        AppUtils.showLongToast(getResources().getString(R.string.current_password_wrong), getActivity());
                        currentPasswordField.requestFocus();
                    }
                }
            }

            @Override
            public void onError() {
                // A network failure leaves the dialog open with its entries intact.
                if (isAdded()) {
                    AppUtils.showLongToast(getResources().getString(R.string.please_check_network_and_try_again), getActivity());
                }
            }

            // Both loading hooks are empty, so nothing on screen shows that the request is in
            // flight.
            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }
        }.changePassword(currentPassword, newPassword);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog, not a container, hosts the view.
        View view = inflater.inflate(R.layout.fragment_change_password_dialog, null);
        builder.setView(view);
        Dialog dialog = builder.create();

        currentPasswordField = (AppCompatEditText) view.findViewById(R.id.et_current_password);
        newPasswordField = (AppCompatEditText) view.findViewById(R.id.et_new_password);
        repeatPasswordField = (AppCompatEditText) view.findViewById(R.id.et_repeat_new_password);
        changeButton = (Button) view.findViewById(R.id.btn_change_password);
        cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        currentVisibilityToggle = (TextView) view.findViewById(R.id.btn_current_password_visibility);
        newVisibilityToggle = (TextView) view.findViewById(R.id.btn_new_password_visibility);
        closeButton = (TextView) view.findViewById(R.id.btn_close);

        closeButton.setOnClickListener(this);
        currentVisibilityToggle.setOnClickListener(this);
        newVisibilityToggle.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        return dialog;

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Cancel and the close icon share one path.
            case R.id.btn_cancel:
            case R.id.btn_close:
                dismissDialog();
                break;
            case R.id.btn_change_password:
                //readInputs and validate
                validateInputs();
                break;
            // HideReturnsTransformationMethod shows the characters as typed and
            // PasswordTransformationMethod masks them; the icon text is icon_eye while visible and
            // icon_eyes_off while masked. Only the current and new fields have toggles here.
            case R.id.btn_current_password_visibility:
                if (!currentPasswordVisible) {
                    currentVisibilityToggle.setText(getResources().getString(R.string.icon_eye));
                    currentPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    currentPasswordVisible = true;
                } else {
                    currentVisibilityToggle.setText(getResources().getString(R.string.icon_eyes_off));
                    currentPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    currentPasswordVisible = false;
                }
                break;
            case R.id.btn_new_password_visibility:
                if (!newPasswordVisible) {
                    newVisibilityToggle.setText(getResources().getString(R.string.icon_eye));
                    newPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    newPasswordVisible = true;
                } else {
                    newVisibilityToggle.setText(getResources().getString(R.string.icon_eyes_off));
                    newPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    newPasswordVisible = false;
                }
                break;
        }

    }

    /**
     * Defers to the base class; the dialog content comes from onCreateDialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);

    }
}
