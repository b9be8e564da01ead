/*
 * Keeps the user-content bottom sheet fully expanded: as soon as a drag starts it sets the state
 * back to expanded, and when the sheet reaches the hidden state it dismisses the owning
 * UserContentFragment. UserContentFragment installs it when its dialog is shown.
 */
package com.welderex.usercontent;

import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
    final UserContentFragment owner;
    /**
     * The same behavior whose callbacks this receives, so it can reset its state.
     */
    final BottomSheetBehavior behavior;

    SheetStateCallback(UserContentFragment fragment, BottomSheetBehavior sheetBehavior) {
        this.owner = fragment;
        this.behavior = sheetBehavior;
    }

    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
    }

    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            this.owner.dismiss();
        }

        // Dragging snaps the sheet back to expanded
        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
            this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

    }
}
