/*
 * Connects the creator screen's capture, camera-swap, text and flash buttons to the shared
 * CreatorActivity.cameraController and to the ImagePostController given to the constructor.
 * onViewReady must run before flash clicks are handled: it stores the activity whose resources
 * handleClick reads, binds the buttons, dims the flash button for the front camera and syncs the
 * flash icon. The capture listener acts only when CaptureState.captureValue is below 5.0 and no
 * capture is running. It marks the state captured, switches the screen, hides the banner and
 * status text, starts the capture and returns the controller to edit mode. The externally set
 * locked flag freezes the flash button's enabled state and selects which branch setBusy follows.
 */
package com.welderex.ui;

import android.view.View.OnClickListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.welderex.CreatorActivity;
import com.welderex.creator.ReaderActivity;
import com.welderex.ui.capture.CaptureState;
import com.live.hootout.R;

/**
 * Lint's ValidFragment check is silenced because the only constructor takes an ImagePostController
 * and there is no no-argument constructor.
 */
@SuppressLint("ValidFragment")
public class CaptureControlsFragment extends ReaderActivity {

    /**
     * Set only by the constructor; the capture listener, setBusy, handleActivityResult,
     * onViewReady and handleClick dereference it without a null check.
     */
    private ImagePostController controller = null;

    /**
     * When true, setLoading leaves the flash button as it is and setBusy takes its edit-mode
     * branch.
     */
    private boolean locked = false;
    /**
     * Null until bindButtons runs, so setLoading and showError do nothing before onViewReady.
     */
    private Button flashButton;
    /**
     * Assigned in onViewReady and read by handleClick for the flash tutorial strings, so it must
     * be set before a flash click is handled.
     */
    Activity activity;
    public OnClickListener captureClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps made while a capture is already running, or while captureValue is 5.0 or more,
            // fall through with no effect.
            if (CaptureState.captureValue < 5.0) {
                if (!CreatorActivity.cameraController.getCameraFragment().isCapturing()) {
                    CaptureState.captured = true;
                    CreatorActivity.cameraController.setCurrentScreen("cr_img_captured");
                    CreatorActivity.cameraController.getActivity().hideBanner();
                    CreatorActivity.cameraController.getActivity().hideStatusText();
                    CreatorActivity.cameraController.getCameraFragment()
                            .capture(v, null);

                    // Edit mode is restored and selected items are removed only after the capture
                    // call has been issued.
                    controller.returnToEditMode();
                    CreatorActivity.cameraController.removeSelectedItems();
                }
            }

        }
    };

    public CaptureControlsFragment(ImagePostController controller) {
        this.controller = controller;

    }

    private void bindButtons(View screen) {
        // Capture button

        Button button = CreatorActivity.cameraController.getDoneButton();
        // The done button comes from cameraController, so this binding replaces whatever listener
        // another screen had put on it.
        button.setOnClickListener(null);
        button.setOnClickListener(captureClickListener);

        // Swap camera button
        button = (Button) CreatorActivity.cameraController.getActivity().findViewById(
                R.id.button_ChangeCamera);
        // This object is registered as the listener; handleClick's button_ChangeCamera branch
        // passes the button to switchCamera.
        button.setOnClickListener(this);

        final Button opentext = (Button) CreatorActivity.cameraController.getActivity().findViewById(
                R.id.button_open_text);
        // The open-text button may be missing from the layout, so it is bound only when found, and
        // its clicks go to the activity.
        if (opentext !=null) {
            opentext.setOnClickListener(CreatorActivity.cameraController.getActivity());
        }

        // Flash button
        flashButton = (Button) CreatorActivity.cameraController.getActivity().findViewById(
                R.id.button_flash);
        // Unlike the text and more buttons, the flash button is not null-checked, so the activity
        // layout must contain button_flash.
        flashButton.setOnClickListener(this);

        // More Screen button
        button = (Button) CreatorActivity.cameraController.getActivity().findViewById(
                R.id.button_more);
        if(button!=null){
            button.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
        }

    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        // Returns an empty layout; the controls themselves are looked up in the activity's view
        // hierarchy by bindButtons.
        RelativeLayout layout = new RelativeLayout(getActivity());
        return layout;
    }

    @Override
    public void setLoading(boolean flag) {
        if(flashButton==null){
            return;
        }
        // While locked, the flag is ignored and the flash button keeps its current alpha and
        // listener.
        if (!locked) {
            // true dims the flash button to half alpha and removes its listener so taps do
            // nothing; false restores full alpha and re-registers this object.
            if (flag) {

                flashButton.setAlpha(0.5f);
                flashButton.setOnClickListener(null);


            } else {
                flashButton.setAlpha(1.0f);
                flashButton.setOnClickListener(this);
            }
        }

    }

    @Override
    public void showError(String error) {
        if (flashButton != null) {
            // The error text replaces the flash button's label; before binding there is nowhere to
            // show it.
            flashButton.setText(error);
        }
    }

    @Override
    public void setBusy(boolean busy) {

        // Locked case: if the camera controller is unlocked, a visible overlay is closed when
        // allowed, otherwise the discard confirmation gets the busy flag. If the camera controller
        // is locked, the edit is dismissed. Unlocked case: with an unlocked camera controller and
        // busy true, event options open when event data exists, otherwise the controller asks to
        // confirm the discard.
        if (locked) {
            if (!CreatorActivity.cameraController.isLocked()) {
                if (controller.host.isOverlayShown()) {
                    if (controller.host.canCloseOverlay()) {
                        controller.host.closeOverlay();
                    }
                    // Returns even when the overlay cannot be closed, so a discard is never
                    // confirmed while an overlay is visible.
                    return;
                } else {
                    controller.confirmDiscard(busy);
                }
            } else {
                controller.dismissEdit();
            }

        } else {

            if (!CreatorActivity.cameraController.isLocked()) {
                // With busy false and the camera controller unlocked, nothing happens.
                if(busy){
                    if (CreatorActivity.cameraController.getEventData() != null) {
                        CreatorActivity.cameraController.getActivity().openEventOptions();
                    } else {
                        CreatorActivity.cameraController.confirmDiscard();
                    }
                }
            } else {
                controller.dismissEdit();
            }
        }
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void pauseWork() {

    }

    @Override
    public void resumeWork() {

    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Only stores the flag; the new value takes effect on the next setLoading or setBusy call.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a cancelled result for request code 200 brings the camera back; any other request
        // or result is ignored.
        if (requestCode == 200) {
            if (resultCode == Activity.RESULT_CANCELED) {
                controller.showCamera();
            }
        }
    }

    public void onViewReady(View root, Activity activity) {
        this.activity = activity;

        bindButtons(root);
        // The front camera passes true, so the flash button is dimmed and disabled unless the
        // fragment is locked.
        setLoading(controller.isFrontCamera());

        Resources resources = activity.getResources();
        // Makes the flash icon match the controller's current flash state when the view appears.
        controller.setFlashIcon(resources, controller.isFlashOn());

    }

    @Override
    public void handleClick(View v) {

        // Clicks are routed by view id; the button_capture and button_more branches take no
        // action.
        if (v.getId() == R.id.button_capture) {

        } else if (v.getId() == R.id.button_ChangeCamera) {
            // The cast holds because bindButtons registers this listener only on the Button found
            // by this id.
            Button btn = (Button) v;
            controller.switchCamera(btn);
        } else if (v.getId() == R.id.button_flash) {

            // The flash is toggled before isFlashOn chooses the on or off tutorial
            // text.
            controller.toggleFlash();

            Resources resources = this.activity.getResources();
            if (controller.isFlashOn()) {
                CreatorActivity.cameraController.showSwipeTutorial(
                        resources.getString(R.string.icon_flash),
                        resources.getString(R.string.flash_on), false);
            } else {
                CreatorActivity.cameraController.showSwipeTutorial(resources
                                .getString(R.string.icon_flash_off),
                        resources.getString(R.string.flash_off), false);
            }

        } else if (v.getId() == R.id.button_more) {

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }
    /**
     * Rebinds the done button to the capture listener and switches the background to gallery mode;
     * unlike onViewReady it does not touch the other buttons.
     */
    public void bindCaptureButton() {

        Button button = CreatorActivity.cameraController.getDoneButton();
        button.setOnClickListener(null);
        button.setOnClickListener(captureClickListener);
        CreatorActivity.cameraController.getActivity().applyModeBackground(
                CreatorActivity.MODE_GALLERY);

    }

}
