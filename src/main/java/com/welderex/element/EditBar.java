/*
 * Runs the delete and hide overlay shown while an element is dragged in the creator.
 * setupVideoEditBar or setupImageDeleteBar builds an overlay container, tags it 2 or 1 and
 * prepares a poll task. startDrag binds a HandlerTimer to the dragged view, runs the matching poll
 * task, disables other elements and puts the overlay on top. Each poll hit-tests the drag point
 * against the overlay's buttons, records hits in tags and arms a 3-second timeout that ends the
 * drag. finishDrag reads those tags to remove the element or move it back to stored coordinates,
 * then restores the UI and detaches the overlay.
 */
package com.welderex.element;

import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderex.CreatorActivity;
import com.welderex.creator.CreatorController;
import com.welderex.creator.HandlerTimer;
import com.welderex.element2.ElementView;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.ViewUtils;
import com.live.hootout.R;

import com.google.gson.JsonObject;

public class EditBar {
    /**
     * Set by startDrag. The static hit tests find their buttons through it, so they
     * return false until an overlay has been shown.
     */
    private static ViewGroup sharedContainer = null;
    /**
     * The 3-second timeouts set this to true so that later polls return at once; finishDrag clears
     * it.
     */
    private boolean suppressed = false;
    /**
     * hideActive and deleteReset form a two-state switch for the delete button: entering sets
     * hideActive and clears deleteReset, leaving reverses both, so each transition's tint runs
     * once. Both poll tasks share this pair.
     */
    private boolean hideActive = false;
    private boolean deleteReset = true;
    /**
     * hideReset and hideReady form the same kind of switch for the video bar's hide button.
     */
    private boolean hideReset = false;
    private boolean hideReady = true;
    /**
     * Passed to tint as the dimmed and full levels.
     */
    float dimAlpha = 0.5f;
    float fullAlpha = 1.0f;
    /**
     * Created by setupImageDeleteBar and replaced on every startDrag. finishDrag
     * dereferences it, so one of those must run first.
     */
    private HandlerTimer mDragTimer = null;
    /**
     * The controller this bar works through for the current screen, editors, activity, item
     * removal and selection.
     */
    private CreatorController owner = null;
    /**
     * Built by the setup methods and run repeatedly by startDrag according to the overlay's tag.
     */
    private Runnable videoBarPollTask = null;
    private Runnable imageBarPollTask = null;

    public EditBar(CreatorController parent) {
        owner = parent;
    }

    /**
     * Ends a drag. itemView is null when a timeout ends it; then the buttons' tags are reset to
     * false and nothing is removed. Otherwise the Boolean tag that the poll task left on the bar's
     * delete or hide button decides the outcome.
     */
    public void finishDrag(View itemView, RelativeLayout vidTimeLineScroll, final ViewGroup sheetContainer, final View sheetContainerRotate, final RelativeLayout rootLayout) {

        // Reverses startDrag's activity changes, turning media playback and speak back on.
        CreatorActivity.cameraController.getActivity().setTemplateButtonHidden(true);
        CreatorActivity.cameraController.getActivity().setMediaPlaying(true);
        CreatorActivity.cameraController.getActivity().setSpeakEnabled(true);

        suppressed = false;
        if (sheetContainerRotate != null) {
            if (sheetContainerRotate.getVisibility() != View.VISIBLE) {
                sheetContainerRotate.setVisibility(View.VISIBLE);
            }
            sheetContainerRotate.bringToFront();
        }

        // Cancels a pending 3-second timeout and its marker message 0 on the handler the poll task
        // registered, so that timeout cannot call finishDrag again after this drag ends.
        if (mDragTimer.getHandler() != null) {
            mDragTimer.getHandler().removeCallbacksAndMessages(null);
        }

        boolean isItemDeleted = false;
        // The setup methods tag the video bar 2 and the image bar 1; any other value skips both
        // branches.
        final int lTag = (int) sheetContainer.getTag();
        if (lTag == 2) {
            TextView deleteBtn = sheetContainer.findViewById(R.id.tv_delete);
            if (deleteBtn != null) {
                if (itemView != null) {
                    // True when the last poll saw the drag point on the delete button; the element
                    // stored in itemView's tag is then removed from the timeline.
                    isItemDeleted = (Boolean) deleteBtn.getTag();
                    if (isItemDeleted && !suppressed) {
                        deleteBtn.setTextColor(Color.parseColor("#ffffff"));
                        final BaseElement element = (BaseElement) itemView.getTag();
                        owner.removeTimelineItem(element);
                    }
                } else {
                    deleteBtn.setTag(false);
                }
            }

            // Delete takes precedence: the hide button is only checked when the element was not
            // deleted.
            if (!isItemDeleted) {
                TextView hideBtn = sheetContainer.findViewById(R.id.tv_hide);
                if (hideBtn != null) {
                    if (itemView != null) {
                        if ((Boolean) hideBtn.getTag() && !suppressed) {
                            hideBtn.setTextColor(Color.parseColor("#ffffff"));
                            final BaseElement element = (BaseElement) itemView.getTag();
                            final JsonObject coord = element.getProperties(null);
                            float x = 0;
                            float y = 0;

                            try {
                                // The string form of each JsonElement is parsed; if a coordinate
                                // is missing or cannot be parsed, the exception is logged and that
                                // coordinate stays 0.
                                x = Float.parseFloat(coord.get("actx_cord") + "");
                                y = Float.parseFloat(coord.get("acty_cord") + "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // A duration of 0 moves the element's view to the stored coordinates
                            // at once; it is reselected 100 ms later.
                            element.getView().animate().x(x).y(y).setDuration(0).start();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    owner.notifyItemSelected(element);
                                }
                            }, 100);
                        }
                    } else
                        hideBtn.setTag(false);
                }
            }
        } else if (lTag == 1) {
            // The image bar's first child is the delete button added in setupImageDeleteBar.
            View deleteBtn = sheetContainer.getChildAt(0);
            if (deleteBtn != null) {
                if (itemView != null) {
                    if ((Boolean) deleteBtn.getTag() && !suppressed) {
                        ((TextView) deleteBtn).setTextColor(Color.parseColor("#ffffff"));
                        final BaseElement element = (BaseElement) itemView.getTag();
                        owner.removeTimelineItem(element);
                    }
                } else {
                    deleteBtn.setTag(false);
                }
            }
        }
        // Stops the repeating poll task, so the button tags are no longer rewritten.
        mDragTimer.stop();

        //Stop listening for drag events
        sheetContainer.setOnDragListener(null);

        // Only a real drag end restores the toolbar, clears the timeline background and re-enables
        // other elements; a tint of 1 enables them.
        if (itemView != null) {
            View view = rootLayout.findViewById(R.id.my_action_toolbar);
            if (view != null) {
                if (view.getVisibility() != View.VISIBLE) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            vidTimeLineScroll.setBackgroundColor(vidTimeLineScroll.getContext().getResources().getColor(R.color.transparent));
            dimOthers(itemView, 1);
        }
        // The overlay is detached on every path, and startDrag adds it again.
        rootLayout.removeView(sheetContainer);
    }

    private void tint(View view, float activeSrc, float activeDest, float inactiveSrc, float inactiveDest) {
    }


    /**
     * Hit test for the image bar's button, the first child of sharedContainer. x is the button's
     * horizontal center minus the touch x, and y is its top minus the touch y, both in screen
     * pixels read from the view's float tags. A hit needs x in [-100, 66] and y in [-100, 0]. For
     * example, a button at left 200 with width 100 (center 250) and a touch at (260, top+40) give
     * x = -10 and y = -40, which is a hit.
     */
    public static boolean isTouchInContainer(View view) {
        if (view != null && sharedContainer != null) {
            View child = sharedContainer.getChildAt(0);
            if (child != null) {
                float dX = (float) view.getTag(R.integer.touch_point_x);
                float dY = (float) view.getTag(R.integer.touch_point_y);
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                int x = (int) (location[0] + (child.getWidth() / 2) - dX);
                int y = (int) (location[1] - dY);

                if (x <= (100 / 1.5) && x >= -100 && y <= 0 && y >= -100)
                    return true;
            }
        }

        return false;
    }

    /**
     * Any value below 1 disables the view; 1 or more enables it.
     */
    private void setViewEnabled(View view, float prop) {
        boolean enabled = true;
        if (prop < 1)
            enabled = false;
        view.setEnabled(enabled);

    }

    /**
     * The same test as isTouchInContainer, against the video bar's hide button.
     */
    public static boolean isTouchOnHideButton(View itemView) {
        if (itemView != null && sharedContainer != null) {
            TextView hideButton = sharedContainer.findViewById(R.id.tv_hide);
            if (hideButton != null) {
                float dX = (float) itemView.getTag(R.integer.touch_point_x);
                float dY = (float) itemView.getTag(R.integer.touch_point_y);
                int[] location = new int[2];
                hideButton.getLocationOnScreen(location);
                int x = (int) (location[0] + (hideButton.getWidth() / 2) - dX);
                int y = (int) (location[1] - dY);

                if (x <= (100 / 1.5) && x >= -100 && y <= 0 && y >= -100)
                    return true;
            }
        }

        return false;
    }

    /**
     * As for the hide button, but the right bound is 50, so the accepted x range is [-100, 50].
     */
    public static boolean isTouchOnDeleteButton(View itemView) {
        if (itemView != null && sharedContainer != null) {
            TextView deleteButton = sharedContainer.findViewById(R.id.tv_delete);
            if (deleteButton != null) {
                float dX = (float) itemView.getTag(R.integer.touch_point_x);
                float dY = (float) itemView.getTag(R.integer.touch_point_y);
                int[] location = new int[2];
                deleteButton.getLocationOnScreen(location);
                int x = (int) (location[0] + (deleteButton.getWidth() / 2) - dX);
                int y = (int) (location[1] - dY);

                if (x <= 50 && x >= -100 && y <= 0 && y >= -100)
                    return true;
            }
        }

        return false;
    }

    /**
     * Enables or disables, through setViewEnabled, every shown child of the current screen's
     * element layout that carries an ElementView tag, except exemptView. A null exemptView changes
     * nothing, and so does a screen other than cr_img or cr_vid. startDrag passes 0.2, which
     * disables those children; finishDrag passes 1.
     */
    public void dimOthers(View exemptView, float tint) {

        RelativeLayout container = null;
        if (owner.getCurrentScreen().equals("cr_img"))
            container = owner.getImageEditor().getElementLayout();
        else if (owner.getCurrentScreen().equals("cr_vid"))
            if (owner.getVideoEditor().usesCameraLayout())
                container = owner.getCameraFragment().getElementLayout();
            else
                container = owner.getVideoEditor().getElementLayout();

        if (container != null) {
            int childCount = container.getChildCount();
            if (childCount > 0) {
                for (int i = 0; i < childCount; i++) {
                    View currentView = container.getChildAt(i);
                    if (exemptView != null && exemptView != currentView && currentView.isShown() && currentView.getTag() != null && currentView.getTag() instanceof ElementView) {
                        setViewEnabled(currentView, tint);
                    }
                }
            }
        }
    }

    /**
     * Builds the video overlay in deleteTop from editbar_video, which must contain tv_delete and
     * tv_hide, and prepares videoBarPollTask.
     */
    public void setupVideoEditBar(final RelativeLayout rootLayout, final RelativeLayout vidTimeLineScroll, final LinearLayout deleteTop, final View headView) {
        deleteTop.setGravity(Gravity.BOTTOM);
        deleteTop.setOrientation(LinearLayout.HORIZONTAL);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        deleteTop.setLayoutParams(layoutParams);

        // The bottom padding equals the screen inset in portrait when there is one, and 0
        // otherwise.
        deleteTop.setPadding(0, 0, 0, CreatorMediaFragment.screenInset > 0 && owner.getActivity().isPortrait() ? CreatorMediaFragment.screenInset + 0 : 0);


        View eBar = View.inflate(owner.getActivity(), R.layout.editbar_video, deleteTop);
        // Tapping the bar clears the camera fragment's selection.
        deleteTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                owner.getCameraFragment().getSelectionManager().select(null);
            }
        });

        final TextView deleteText = eBar.findViewById(R.id.tv_delete);
        final TextView hideText = eBar.findViewById(R.id.tv_hide);
        // The Boolean tags start false because finishDrag casts them.
        deleteText.setTag(false);
        hideText.setTag(false);

        // Created on the calling thread's looper, so the timeout runs on that thread.
        final Handler handler = new Handler();

        // Runs when the drag point stays on delete or hide for 3 seconds. It resets both switch
        // pairs, sets suppressed so that polls stop acting, and ends the drag with a null
        // itemView, which removes nothing.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                hideReady = true;
                hideReset = false;
                hideActive = false;
                deleteReset = true;
                suppressed = true;
                deleteText.setTextColor(Color.parseColor("#ffffff"));
                hideText.setTextColor(Color.parseColor("#ffffff"));
                finishDrag(null, vidTimeLineScroll, deleteTop, null, rootLayout);
            }
        };

        videoBarPollTask = new Runnable() {
            // Per-task flags that schedule the timeout once each time the drag point enters a
            // button.
            boolean deleteRun = false;
            boolean hideRun = false;

            public void run() {
                if (suppressed)
                    return;

                // Reads the dragged view from mDragTimer, so startDrag must have bound it.
                if (isTouchOnDeleteButton(mDragTimer.getView())) {

                    if (!hideActive) {
                        tint(deleteText, fullAlpha, dimAlpha, fullAlpha, dimAlpha);
                        hideActive = true;
                        deleteReset = false;
                    }

                    if (!deleteRun) {
                        handler.postDelayed(runnable, 3000);
                        // Message 0 marks a pending timeout, so that hasMessages(0) can tell below
                        // whether one is scheduled; registering the handler lets finishDrag cancel
                        // both.
                        handler.sendEmptyMessage(0);
                        mDragTimer.setHandler(handler);
                        deleteRun = true;
                    }

                    // Both the view's is_deleted tag and the button's tag record the hit;
                    // finishDrag reads the button's tag.
                    mDragTimer.getView().setTag(R.integer.is_deleted, true);
                    deleteText.setTag(true);
                    deleteText.setTextColor(deleteText.getResources().getColor(R.color.red));
                } else {
                    if (!deleteReset) {
                        tint(deleteText, dimAlpha, fullAlpha, dimAlpha, fullAlpha);
                        hideActive = false;
                        deleteReset = true;
                    }

                    deleteRun = false;

                    // Leaving delete cancels the timeout only when the hide button is not holding
                    // one.
                    if (!hideRun && handler.hasMessages(0)) {
                        handler.removeCallbacks(runnable);
                        handler.removeMessages(0);
                    }

                    mDragTimer.getView().setTag(R.integer.is_deleted, false);
                    deleteText.setTag(false);
                    deleteText.setTextColor(Color.parseColor("#ffffff"));
                }

                // Hide is tested independently of delete, so a single poll can mark both buttons.
                if (isTouchOnHideButton(mDragTimer.getView())) {

                    if (!hideReset) {
                        tint(hideText, fullAlpha, dimAlpha, fullAlpha, dimAlpha);
                        hideReset = true;
                        hideReady = false;
                    }

                    if (!hideRun) {
                        handler.postDelayed(runnable, 3000);
                        handler.sendEmptyMessage(0);
                        mDragTimer.setHandler(handler);
                        hideRun = true;
                    }

                    mDragTimer.getView().setTag(R.integer.is_hidden, true);
                    hideText.setTag(true);
                    hideText.setTextColor(hideText.getResources().getColor(R.color.blue_sky));
                } else {
                    if (!hideReady) {
                        tint(hideText, dimAlpha, fullAlpha, dimAlpha, fullAlpha);
                        hideReset = false;
                        hideReady = true;
                    }

                    hideRun = false;

                    // Mirrors the delete case: the timeout is cancelled only when delete is not
                    // holding it.
                    if (!deleteRun && handler.hasMessages(0)) {
                        handler.removeCallbacks(runnable);
                        handler.removeMessages(0);
                    }

                    mDragTimer.getView().setTag(R.integer.is_hidden, false);
                    hideText.setTag(false);
                    hideText.setTextColor(Color.parseColor("#ffffff"));
                }
            }
        };

        // Tag 2 selects the video branches in startDrag and finishDrag.
        deleteTop.setTag(2);
    }

    /**
     * Builds the image overlay: a 100 by 100 px delete button at the top center of deleteTop with
     * a label below it, plus imageBarPollTask. It also creates a HandlerTimer and registers the
     * handler on it.
     */
    public void setupImageDeleteBar(final RelativeLayout rootLayout, final RelativeLayout ivImageViewer, final RelativeLayout deleteTop) {
        mDragTimer = new HandlerTimer();
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        deleteTop.setLayoutParams(layoutParams);
        // The bottom padding is the inset plus 15 in portrait, and 15 otherwise.
        deleteTop.setPadding(0, 0, 0, CreatorMediaFragment.screenInset > 0 && owner.getActivity().isPortrait() ? CreatorMediaFragment.screenInset + 15 : 15);

        RelativeLayout.LayoutParams layoutParamsDeleteButton = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        //Setup delete button
        final TextView deleteButton = (TextView) LayoutInflater.from(owner.getActivity()).inflate(R.layout.delete_button, null);
        deleteButton.setTextColor(Color.parseColor("#ffffff"));
        deleteButton.setText(owner.getActivity().getResources().getString(R.string.icon_thrash));

        // A generated id lets the label be placed below this button.
        deleteButton.setId(ViewUtils.newViewId());
        deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        layoutParamsDeleteButton.setMargins(0, 10, 0, 0);
        layoutParamsDeleteButton.height = 100;
        layoutParamsDeleteButton.width = 100;
        layoutParamsDeleteButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParamsDeleteButton.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        deleteButton.setLayoutParams(layoutParamsDeleteButton);
        deleteButton.setBackground(deleteButton.getResources().getDrawable(R.drawable.rounded_button));

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                owner.getImageEditor().getSelectionManager().select(null);
            }
        });

        final Handler handler = new Handler();

        // The timeout clears the pending item's deleted and hidden tags, suppresses further polls
        // and ends the drag without removing anything.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                BaseElement element = CreatorController.getPendingItem();
                if (element != null) {
                    element.getView().setTag(R.integer.is_deleted, false);
                    element.getView().setTag(R.integer.is_hidden, false);
                }

                suppressed = true;
                hideActive = false;
                deleteReset = true;
                deleteButton.setTextColor(Color.parseColor("#ffffff"));
                finishDrag(null, ivImageViewer, deleteTop, null, rootLayout);
            }
        };

        mDragTimer.setHandler(handler);

        deleteButton.setGravity(Gravity.CENTER);
        deleteButton.setPadding(0, 10, 0, 10);
        deleteButton.setTag(false);

        imageBarPollTask = new Runnable() {
            // Schedules the timeout once each time the drag point enters the button.
            boolean run = false;

            public void run() {
                if (suppressed)
                    return;

                // The first-child test matches the delete button, which is added to deleteTop
                // before the label.
                if (isTouchInContainer(mDragTimer.getView())) {

                    if (!hideActive) {
                        tint(deleteButton, fullAlpha, dimAlpha, fullAlpha, dimAlpha);
                        hideActive = true;
                        deleteReset = false;
                    }

                    if (!run) {
                        run = true;
                        handler.postDelayed(runnable, 3000);
                        handler.sendEmptyMessage(0);
                        mDragTimer.setHandler(handler);
                    }
                    deleteButton.setTag(true);
                    mDragTimer.getView().setTag(R.integer.is_deleted, true);
                    deleteButton.setTextColor(deleteButton.getResources().getColor(R.color.red));
                } else {
                    if (!deleteReset) {
                        tint(deleteButton, dimAlpha, fullAlpha, dimAlpha, fullAlpha);
                        hideActive = false;
                        deleteReset = true;
                    }

                    run = false;
                    // With a single button, leaving it cancels any pending timeout.
                    if (handler.hasMessages(0)) {
                        handler.removeCallbacks(runnable);
                        handler.removeMessages(0);
                    }
                    mDragTimer.getView().setTag(R.integer.is_deleted, false);
                    deleteButton.setTag(false);
                    deleteButton.setTextColor(Color.parseColor("#ffffff"));
                }
            }
        };

        //Setup center text
        TextView textView = new TextView(owner.getActivity());
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        textParams.addRule(RelativeLayout.BELOW, deleteButton.getId());
        textParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textParams.setMargins(0, 10, 0, 0);

        textView.setShadowLayer(3.0f, 0.0f, 0.0f, Color.parseColor("#000000"));
        textView.setLayoutParams(textParams);
        textView.setText(owner.getActivity().getResources().getString(R.string.delete));

        deleteTop.addView(deleteButton);
        deleteTop.addView(textView);

        // Tag 1 selects the image branches in startDrag and finishDrag.
        deleteTop.setTag(1);
    }

    /**
     * Begins dragging itemView over the overlay deleteTop, which must already be set up so that
     * its tag and poll task exist.
     */
    public void startDrag(View itemView, RelativeLayout vidTimeLineScroll, final ViewGroup deleteTop, View headView, RelativeLayout rootLayout) {

        // Closes the template overlay and pauses media and speak while dragging; finishDrag
        // reverses these.
        if (!CreatorActivity.cameraController.getActivity().isTemplateHidden()) {
            CreatorActivity.cameraController.getActivity().toggleTemplateOverlay(false);
        }
        CreatorActivity.cameraController.getActivity().setTemplateButtonHidden(false);
        CreatorActivity.cameraController.getActivity().setMediaPlaying(false);
        CreatorActivity.cameraController.getActivity().setSpeakEnabled(false);

        // A fresh timer for each drag carries the dragged view that the poll tasks and hit tests
        // read.
        mDragTimer = new HandlerTimer();
        mDragTimer.setView(itemView);

        final int lTag = (int) deleteTop.getTag();
        // Polls the drag state repeatedly with the task that matches the overlay's tag.
        if (lTag == 2)
            mDragTimer.startRepeating(videoBarPollTask, 0, 5);
        else if (lTag == 1)
            mDragTimer.startRepeating(imageBarPollTask, 0, 5);

        if (headView != null && headView.getVisibility() == View.VISIBLE) {
            headView.setVisibility(View.GONE);
            rootLayout.setPadding(0, 0, 0, 0);
        }

        // Other elements are disabled only while the controller is not ended.
        if (!CreatorActivity.cameraController.isEnded()) {
            dimOthers(itemView, .2f);
        }

        final View view = rootLayout.findViewById(R.id.my_action_toolbar);
        if (view != null) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
        }

        // Publishing the container makes the static hit tests work; removing and re-adding it
        // makes it the last child of rootLayout, drawn over the rest.
        sharedContainer = deleteTop;
        rootLayout.removeView(deleteTop);
        rootLayout.addView(deleteTop);
        deleteTop.bringToFront();
    }

    /**
     * The element most recently bound or attached for editing.
     */
    private ElementView boundElement;
    private boolean toolsShown = false;
    private String selectedFont;
    private String selectedBackground;
    private String selectedFontColor;

    /** Dims every element but the given one (see dimOthers). */
    public void setOthersAlpha(View exemptView, float alpha) {
        dimOthers(exemptView, alpha);
    }

    /** Whether the text tools of an element are shown. */
    public boolean isActive() {
        return toolsShown;
    }

    /** Shows or hides the text tools; the creator's bars make room for them. */
    public void showEditTools(boolean show, boolean textTools) {
        // Editor visibility is set to the opposite of show, and the media fragment is only told
        // when it exists.
        toolsShown = show;
        owner.getActivity().setEditorVisible(!show);
        if (owner.getMediaFragment() != null) {
            owner.getMediaFragment().setTextToolsVisible(show, textTools);
        }
    }

    /** Binds an element as the one being edited, without selecting it. */
    public void bindElement(ElementView element) {
        boundElement = element;
    }

    /** Selects the element for editing. */
    public void attachElement(ElementView element) {
        boundElement = element;
        owner.notifyItemSelected(element);
    }

    /**
     * Text elements are bound the same way as other elements.
     */
    public void bindTextElement(ElementView element) {
        bindElement(element);
    }

    public void attachTextElement(ElementView element) {
        attachElement(element);
    }

    public void selectFont(ElementView element, String font) {
        selectedFont = font;
    }

    public void selectBackgroundColor(ElementView element, String color) {
        selectedBackground = color;
    }

    public void selectFontColor(ElementView element, String color) {
        selectedFontColor = color;
    }
}
