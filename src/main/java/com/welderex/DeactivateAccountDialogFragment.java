/*
 * Shows a full-screen dialog where the user picks a reason for leaving and enters their current
 * password to deactivate the account. onCreateDialog inflates the layout, routes the close, cancel
 * and deactivate buttons to onClick, and fills the reason spinner, whose listener keeps
 * selectedReason in step with the chosen entry. The deactivate button runs validateAndDeactivate,
 * which sends the reason and password through ProfileApi. On success it calls logout on the parent
 * fragment cast to ProfileSettingsFragment, so the dialog has to be shown as a child of that
 * fragment.
 */
package com.welderex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import com.welderex.api.ProfileApi;
import com.welderex.ui.ProfileSettingsFragment;
import com.welderex.utils.AppUtils;
import com.welderex.utils.UiHelper;
import com.live.hootout.R;

import app.api.response.ApiResponse;

import java.util.ArrayList;
import java.util.List;

public class DeactivateAccountDialogFragment extends DialogFragment implements
        View.OnClickListener {
    private TextView closeButton;
    private AppCompatSpinner reasonSpinner;
    private AppCompatEditText currentPasswordInput;
    private Button cancelButton;
    private Button deactivateButton;
    /**
     * Text of the spinner entry the listener last reported, or null before any report; it can hold
     * the placeholder text at index 0, so it is never checked alone.
     */
    private String selectedReason = null;
    private List<String> reasons = null;


    /**
     * Accepts any non-empty password of at least 8 characters: "abc12345" passes and "abc1234"
     * fails; the isEmpty check also turns a null value into a failure.
     */
    private static final boolean isPasswordValid(CharSequence password) {
        return !TextUtils.isEmpty(password) && password.length() >= 8;
    }

    /**
     * The keyboard is hidden before dismissing so the soft keyboard does not stay on screen after
     * the dialog has gone.
     */
    private void closeDialog() {
        UiHelper.hideKeyboardAndClearFocus(getActivity());
        getDialog().dismiss();
    }

    /**
     * The checks run in a fixed order: reason, then whether a password was entered, then its
     * length. Only the first failing rule produces a toast; when all checks pass the deactivation
     * is sent, and once the backend takes it the user is logged out.
     */
    private void validateAndDeactivate() {
        String currentPassword = currentPasswordInput.getText().toString();
        String errMsg = null;
        // Position 0 is the "please select an option" prompt added first in populateReasons, so a
        // non-empty selectedReason alone does not prove a real reason was picked.
        if (!TextUtils.isEmpty(selectedReason)
                && reasonSpinner.getSelectedItemPosition() != 0) {
            if (!TextUtils.isEmpty(currentPassword)) {
                if (isPasswordValid(currentPassword)) {
                    // input is valid; no error message to show
                } else {
                    errMsg = getResources().getString(
                            R.string.current_password_invalid);
                }
            } else {
                errMsg = getResources().getString(
                        R.string.enter_current_password);
            }
        } else {
            errMsg = getResources().getString(
                    R.string.please_select_reason_for_leaving);
        }
        // A non-null errMsg means a check failed, and no request is sent.
        if (errMsg != null) {
            AppUtils.showLongToast(errMsg, getActivity());
            return;
        }
        // The request is made through an anonymous ProfileApi whose callbacks handle the reply;
        // showLoading and hideLoading are empty, so no progress indicator appears while it runs.
        new ProfileApi(DeactivateAccountDialogFragment.class.getName()) {
            @Override
            public void onDataLoaded(Object data) {
                // The dialog may have been closed before the reply came; a detached fragment has no
                // resources, activity or parent.
                if (isAdded()) {
                    // An unsuccessful reply is reported to the user as a wrong current password,
                    // and the dialog stays open so they can retry.
                    if (((ApiResponse) data).getSuccess()) {
                        AppUtils.showLongToast(getResources().getString(R.string.account_deactivated), getActivity());
                        ((ProfileSettingsFragment) getParentFragment()).logout();
                        // Dismissal comes after logout, while the fragment is still attached and
                        // getParentFragment can still be read.
                        closeDialog();
                    } else {
                        AppUtils.showLongToast(getResources().getString(R.string.current_password_wrong), getActivity());
                    }
                }
            }

            @Override
            public void onError() {
                if (isAdded()) {
                    // Any transport failure gets the same network message, and the dialog stays
                    // open.
                    AppUtils.showLongToast(getResources().getString(R.string.please_check_network_and_try_again), getActivity());
                }
            }

            @Override
            protected void showLoading() {
            }

            @Override
            protected void hideLoading() {
            }
        }.deactivateAccount(selectedReason, currentPassword);
    }

    /**
     * Fills the spinner with 11 entries, with the prompt at index 0 followed by the reasons, and
     * registers the listener that copies the selected text into selectedReason.
     */
    private void populateReasons() {
        reasons = new ArrayList<String>();
        reasons.add(getResources().getString(R.string.please_select_an_option));
        reasons.add(getResources().getString(R.string.privacy_concern));
        reasons.add(getResources().getString(R.string.too_many_ads));
        reasons.add(getResources().getString(R.string.cant_find_people_to_follow));
        reasons.add(getResources().getString(R.string.created_second_account));
        reasons.add(getResources().getString(R.string.want_to_remove_something));
        reasons.add(getResources().getString(R.string.too_busy_too_distracting));
        reasons.add(getResources().getString(R.string.just_need_a_break));
        reasons.add(getResources().getString(R.string.trouble_getting_started));
        reasons.add(getResources().getString(R.string.concerned_about_my_data));
        reasons.add(getResources().getString(R.string.something_else));

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, reasons);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        reasonSpinner.setAdapter(dataAdapter);

        reasonSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // The entry's display text, not its index, becomes the reason sent to the
                        // server.
                        selectedReason = parent.getItemAtPosition(position).toString();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // With nothing newly selected, the text at the spinner's current position
                        // is read back so selectedReason still matches what is shown.
                        selectedReason = parent.getItemAtPosition(
                                parent.getSelectedItemPosition()).toString();
                    }
                });

    }

    /**
     * Arguments are an empty bundle; the dialog needs no configuration.
     */
    public static DeactivateAccountDialogFragment newInstance() {
        DeactivateAccountDialogFragment frag = new DeactivateAccountDialogFragment();

        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog is built around the inflated layout instead of AlertDialog's own buttons; the
        // view fields must be looked up before populateReasons runs, since it uses reasonSpinner.
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogView = inflater.inflate(
                R.layout.fragment_deactivate_account, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        closeButton = (TextView) dialogView.findViewById(R.id.btn_close);
        reasonSpinner = (AppCompatSpinner) dialogView
                .findViewById(R.id.spinner_leaving_reason);
        currentPasswordInput = (AppCompatEditText) dialogView
                .findViewById(R.id.et_current_password);
        deactivateButton = (Button) dialogView
                .findViewById(R.id.btn_deactivate_account);
        cancelButton = (Button) dialogView.findViewById(R.id.btn_cancel);
        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_loading);

        closeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        deactivateButton.setOnClickListener(this);

        populateReasons();
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // The close and cancel buttons share the same path: hide the keyboard and dismiss.
        switch (v.getId()) {
            case R.id.btn_close:
            case R.id.btn_cancel:
                closeDialog();
                break;
            case R.id.btn_deactivate_account:
                validateAndDeactivate();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A normal dialog style with a full-screen, title-less theme makes the dialog cover the
        // whole screen.
        setStyle(DialogFragment.STYLE_NORMAL,
                android.R.style.Theme_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Defers to the default, so the dialog's content is the view set in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);


    }

}
