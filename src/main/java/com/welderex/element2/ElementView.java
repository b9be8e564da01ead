/*
 * Makes a subclass-supplied Android view into an element that can be dragged, pinch-scaled,
 * rotated, tapped, double-tapped to unrotate and long-pressed for a feature menu, and writes each
 * result into the element's properties through BaseElement's putProperty, commitProperties and
 * applyPropertyMap. setupViews installs one touch listener that feeds every event to a
 * ScaleHandler and a RotationHandler; these set the shared scaling and rotating flags, which the
 * listener reads and resets on ACTION_UP together with moved. setContent runs the other way,
 * turning a JSON description into position, size, rotation and scale and saving the resolved
 * values. Subclasses must assign view before setupViews runs.
 */
package com.welderex.element2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welderex.CreatorActivity;
import com.welderex.custom.CustomEditText;
import com.welderex.custom.RotationGestureDetector;
import com.welderex.creator.CreatorController;
import com.welderex.creator.EntranceAnimation;
import com.welderex.element.BaseElement;
import com.welderex.feed.callbacks.ViewCallbacks;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import app.profile.model.DisplayDto;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply view and the abstract hooks; hostContext, listener and owner are filled by
 * bindContext from both constructors, and owner points back to this element itself.
 */
@SuppressLint("InflateParams")
public abstract class ElementView extends BaseElement {
    /**
     * Schedules menuRunnable 1300 ms after ACTION_DOWN; a second finger, the first move past
     * moveThreshold, cancel and release all clear it, so the menu opens only for a still,
     * single-finger hold. A no-argument Handler binds to the looper of the thread that constructs
     * the element.
     */
    final Handler longPressHandler = new Handler();
    /**
     * Runs the 500 ms reset of tapPending in handleDoubleTap; its pending callback is removed when
     * a second tap arrives in time.
     */
    final Handler tapHandler = new Handler();
    protected View view;
    protected Context hostContext;
    protected BaseElement owner;
    protected ViewCallbacks listener;
    /**
     * Distance between the first two pointers, recorded at ACTION_POINTER_DOWN by pointerDistance.
     */
    float startDistance;
    /**
     * Set once per gesture when a drag first passes moveThreshold; it makes ACTION_UP save the
     * position instead of treating the release as a tap, and ACTION_UP resets it.
     */
    boolean moved = false;
    /**
     * True between a first tap and either a second tap or the 500 ms timeout in handleDoubleTap.
     */
    boolean tapPending = false;
    /**
     * Set on each ACTION_MOVE whose tracked pointer is still present; subclasses can read it.
     */
    protected boolean interacting = false;
    /**
     * Posted through longPressHandler, so the menu opens on that handler's looper thread.
     */
    Runnable menuRunnable = new Runnable() {
        @Override
        public void run() {
            showFeatureMenu();
        }
    };
    /**
     * Handed to BaseElement.hasMovedBeyond with the down point and the current raw point; the
     * constructors set 50000 in editor mode and 5 otherwise.
     */
    private int moveThreshold = 5;
    /**
     * Set by RotationHandler.onRotationBegin; it blocks dragging in ACTION_MOVE and forces a
     * position save on ACTION_UP, which clears it.
     */
    private boolean rotating = false;
    /**
     * Set by ScaleHandler.onScaleBegin; it makes ACTION_UP save the position instead of counting a
     * tap, and is cleared there.
     */
    private boolean scaling = false;
    /**
     * Receives the placeholder dialog result. On success it writes the new JSON string to
     * placeholderMeta; when a non-empty value other than "{}" already exists, the key is first
     * removed from getProperties(null), and if that object is null or lacks the key nothing is
     * written at all. A false result changes nothing.
     */
    private MetadataCallback metaCallback = new MetadataCallback() {
        @Override
        public void onResult(boolean result, JSONObject meta) {
            if (result) {
                String mt = (String) getProperty("placeholderMeta");
                if (!TextUtils.isEmpty(mt) && !mt.equalsIgnoreCase("{}")) {
                    JsonObject prop = getProperties(null);
                    if (prop != null && prop.has("placeholderMeta")) {
                        prop.remove("placeholderMeta");
                    } else {
                        return;
                    }
                }
                putProperty("placeholderMeta", meta.toString());
            }
        }
    };

    /**
     * Builds the element with no initial JSON; bindContext runs here because the touch listener
     * and menu dialogs use hostContext and owner.
     */
    public ElementView(Context ctx, ViewCallbacks listener, boolean editor) {
        super(ctx, editor);
        bindContext(ctx, listener);
        if (editor)
            moveThreshold = 50000;
        else
            moveThreshold = 5;
    }

    /**
     * Same as the first constructor, but json is passed on to the BaseElement constructor.
     */
    public ElementView(Context ctx, ViewCallbacks listener, boolean editor, String json) {
        super(ctx, editor, json);
        bindContext(ctx, listener);
        if (editor)
            moveThreshold = 50000;
        else
            moveThreshold = 5;
    }

    /**
     * On an ImageWidget, toggles isVar3 between "$ImagePath3" and absent; any other stored value
     * counts as unset and is overwritten. Setting it also writes -2, the
     * ViewGroup.LayoutParams.WRAP_CONTENT value, to width and height. On a SpeechBubbleView it
     * toggles isLim between "true" and absent instead; other element types are left unchanged.
     */
    private void toggleVariable3() {
        if (this instanceof ImageWidget) {
            String isVar3 = (String) getProperty("isVar3");
            if (isVar3 == null || !"$ImagePath3".equals(isVar3)) {
                putProperty("isVar3", "$ImagePath3");
                putProperty("width", -2);
                putProperty("height", -2);
            } else {
                // Unsetting removes the key from the object returned by getProperties(null) and
                // commits it; if that object is null or lacks the key, nothing changes.
                JsonObject prop = getProperties(null);
                if (prop != null && prop.has("isVar3")) {
                    prop.remove("isVar3");
                    commitProperties(prop);
                }
            }
        } else if (this instanceof SpeechBubbleView) {
            String isVar3 = (String) getProperty("isLim");
            if (isVar3 == null || !"true".equals(isVar3)) {
                putProperty("isLim", "true");
            } else {
                JsonObject prop = getProperties(null);
                if (prop != null && prop.has("isLim")) {
                    prop.remove("isLim");
                    commitProperties(prop);
                }
            }
        }
    }

    /**
     * Same toggle as toggleVariable3 with key isVar4 and marker "$ImagePath4"; on a
     * SpeechBubbleView it flips the shared isLim flag.
     */
    private void toggleVariable4() {
        if (this instanceof ImageWidget) {
            String isVar4 = (String) getProperty("isVar4");
            if (isVar4 == null || !"$ImagePath4".equals(isVar4)) {
                putProperty("isVar4", "$ImagePath4");
                putProperty("width", -2);
                putProperty("height", -2);
            } else {
                JsonObject prop = getProperties(null);
                if (prop != null && prop.has("isVar4")) {
                    prop.remove("isVar4");
                    commitProperties(prop);
                }
            }
        } else if (this instanceof SpeechBubbleView) {
            String isVar4 = (String) getProperty("isLim");
            if (isVar4 == null || !"true".equals(isVar4)) {
                putProperty("isLim", "true");
            } else {
                JsonObject prop = getProperties(null);
                if (prop != null && prop.has("isLim")) {
                    prop.remove("isLim");
                    commitProperties(prop);
                }
            }
        }
    }

    /**
     * Menu slot 12: same toggle with key isVar and marker "$ImagePath", or the isLim flag on a
     * SpeechBubbleView.
     */
    private void toggleVariable() {
        if (this instanceof ImageWidget) {
            String isVar = (String) getProperty("isVar");
            if (isVar == null || !"$ImagePath".equals(isVar)) {
                putProperty("isVar", "$ImagePath");
                putProperty("width", -2);
                putProperty("height", -2);
            } else {
                JsonObject prop = getProperties(null);
                if (prop != null && prop.has("isVar")) {
                    prop.remove("isVar");
                    commitProperties(prop);
                }
            }
        } else if (this instanceof SpeechBubbleView) {
            String isVar = (String) getProperty("isLim");
            if (isVar == null || !"true".equals(isVar)) {
                putProperty("isLim", "true");
            } else {
                JsonObject prop = getProperties(null);
                if (prop != null && prop.has("isLim")) {
                    prop.remove("isLim");
                    commitProperties(prop);
                }
            }
        }
    }

    /**
     * Menu slot 13: same toggle with key isVar1 and marker "$ImagePath1", or the isLim flag on a
     * SpeechBubbleView.
     */
    private void toggleVariable1() {
        if (this instanceof ImageWidget) {
            String isVar1 = (String) getProperty("isVar1");
            if (isVar1 == null || !"$ImagePath1".equals(isVar1)) {
                putProperty("isVar1", "$ImagePath1");
                putProperty("width", -2);
                putProperty("height", -2);
            } else {
                JsonObject prop = getProperties(null);
                if (prop != null && prop.has("isVar1")) {
                    prop.remove("isVar1");
                    commitProperties(prop);
                }
            }
        } else if (this instanceof SpeechBubbleView) {
            String isVar1 = (String) getProperty("isLim");
            if (isVar1 == null || !"true".equals(isVar1)) {
                putProperty("isLim", "true");
            } else {
                JsonObject prop = getProperties(null);
                if (prop != null && prop.has("isLim")) {
                    prop.remove("isLim");
                    commitProperties(prop);
                }
            }
        }
    }

    /**
     * Menu slot 14: same toggle with key isVar2 and marker "$ImagePath2", or the isLim flag on a
     * SpeechBubbleView.
     */
    private void toggleVariable2() {
        if (this instanceof ImageWidget) {
            String isVar2 = (String) getProperty("isVar2");
            if (isVar2 == null || !"$ImagePath2".equals(isVar2)) {
                putProperty("isVar2", "$ImagePath2");
                putProperty("width", -2);
                putProperty("height", -2);
            } else {
                JsonObject prop = getProperties(null);
                if (prop != null && prop.has("isVar2")) {
                    prop.remove("isVar2");
                    commitProperties(prop);
                }
            }
        } else if (this instanceof SpeechBubbleView) {
            String isVar2 = (String) getProperty("isLim");
            if (isVar2 == null || !"true".equals(isVar2)) {
                putProperty("isLim", "true");
            } else {
                JsonObject prop = getProperties(null);
                if (prop != null && prop.has("isLim")) {
                    prop.remove("isLim");
                    commitProperties(prop);
                }
            }
        }
    }

    /**
     * Reached from menu slot 17, and only for a SpeechBubbleView.
     */
    private void openPlaceholderEditor() {
        showPlaceholderDialog();
    }

    /**
     * Builds the long-press menu, whose length depends on state: 8 entries when playback is not
     * paused, 18 when paused on an ImageWidget or SpeechBubbleView, and 12 for other paused
     * elements. The clicked position is the array index, so the switch below must stay aligned
     * with these slots.
     */
    private void showFeatureMenu() {
        // No menu is shown when playback is not paused and getImageEditor().isControllerActive() returns true.
        if (!CreatorActivity.cameraController.isPaused() && CreatorActivity.cameraController.getImageEditor().isControllerActive())
            return;
        boolean paused = CreatorActivity.cameraController.isPaused();
        String[] items = null;

        if (!paused) {
            items = new String[8];
        } else {
            if (this instanceof ImageWidget || this instanceof SpeechBubbleView)
                items = new String[18];
            else
                items = new String[12];

        }
        // self lets the click listener test the element type.
        final ElementView self = this;
        // Slot 0 is the black-and-white toggle on an ImageWidget, labelled from isBandW; other
        // types get a blank label in that slot.
        if(self instanceof ImageWidget){
            items[0] = "Black and White";
            String val = (String) getProperty("isBandW");
            if (val != null && val.equalsIgnoreCase("true")) {
                items[0] = "Remove Black and White";
            }
        }else{
            items[0] = " ";
        }
        items[1] = "Fade in animation";
        items[2] = "Scale in animation";
        items[3] = "Slide in animation from left";
        items[4] = "Slide in animation from right";
        items[5] = "Slide in animation from top";
        items[6] = "Slide in animation from bottom";
        items[7] = "Remove animation";
        // Slots 8 to 11 exist only when paused. isInst and isPause are cast to Boolean, so they
        // must be stored as booleans, as the toggle methods do; each label shows its Remove form
        // when the flag is already true.
        if (paused) {
            items[8] = "Save as instruction";
            Boolean isInstruction = (Boolean) getProperty("isInst");
            if (isInstruction != null && isInstruction)
                items[8] = "Remove as instruction";
            items[9] = "Save as Pause";
            Boolean isPause = (Boolean) getProperty("isPause");
            if (isPause != null && isPause)
                items[9] = "Remove as pause";
            items[10] = "Save as pause and instruction";
            Boolean isPause2 = (Boolean) getProperty("isPause");
            Boolean isInstruction2 = (Boolean) getProperty("isInst");
            // Slot 10 reads Remove only when both flags are true, matching the rule in
            // toggleInstructionAndPause.
            if (isPause2 != null && isInstruction2 != null && isPause2 && isInstruction2)
                items[10] = "Remove as pause and instruction";
            items[11] = "Add at first frame";
            // For an ImageWidget, slots 12 to 16 toggle isVar through isVar4, and slot 17 is a "-"
            // label that the click switch ignores.
            if(self instanceof ImageWidget) {
                items[12] = "Save as variable";
                String isVar = (String) getProperty("isVar");
                if (isVar != null && "$ImagePath".equals(isVar))
                    items[12] = "Remove as variable";
                items[13] = "Save as variable1";
                String isVar1 = (String) getProperty("isVar1");
                if (isVar1 != null && "$ImagePath1".equals(isVar1))
                    items[13] = "Remove as variable1";
                items[14] = "Save as variable2";
                String isVar2 = (String) getProperty("isVar2");
                if (isVar2 != null && "$ImagePath2".equals(isVar2))
                    items[14] = "Remove as variable2";
                items[15] = "Save as variable3";
                String isVar3 = (String) getProperty("isVar3");
                if (isVar3 != null && "$ImagePath3".equals(isVar3))
                    items[15] = "Remove as variable3";
                items[16] = "Save as variable4";
                String isVar4 = (String) getProperty("isVar4");
                if (isVar4 != null && "$ImagePath4".equals(isVar4))
                    items[16] = "Remove as variable4";
                items[17] = "-";
            }else if(self instanceof SpeechBubbleView){
                items[12] = "Limit width bound to text";
                String isVar = (String) getProperty("isLim");
                if (isVar != null && "true".equals(isVar))
                    items[12] = "Remove limit width bound to text";

                items[13] = "Limit width bound to text";
                String isVar1 = (String) getProperty("isLim");
                if (isVar1  != null && "true".equals(isVar1 ))
                    items[13] = "Remove limit width bound to text";

                items[14] = "Limit width bound to text";
                String isVar2 = (String) getProperty("isLim");
                if (isVar2  != null && "true".equals(isVar2))
                    items[14] = "Remove limit width bound to text";

                items[15] = "Limit width bound to text";
                String isVar3 = (String) getProperty("isLim");
                if (isVar3  != null && "true".equals(isVar3))
                    items[15] = "Remove limit width bound to text";

                items[16] = "Limit width bound to text";
                String isVar4 = (String) getProperty("isLim");
                if (isVar4  != null && "true".equals(isVar4))
                    items[16] = "Remove limit width bound to text";
                items[17] = "Set placeholder metadata";
            }
        }
        // i is the index of the clicked slot; in the unpaused 8-item list only cases 0 to 7 can
        // occur.
        final AlertDialog dialog = new AlertDialog.Builder(hostContext).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case 0:
                        // Turns black and white off through applyFilter(0, false) when isBandW is
                        // "true" in any letter case, and on otherwise.
                        String val = (String) getProperty("isBandW");
                        if (val != null && val.equalsIgnoreCase("true"))
                            applyFilter(0, false);
                        else
                            applyFilter(0, true);
                        break;
                    // Cases 1 to 6 store an EntranceAnimation name under extra_anim, replacing any
                    // earlier one.
                    case 1:
                        applyAnimation(EntranceAnimation.FADE_IN);
                        break;
                    case 2:
                        applyAnimation(EntranceAnimation.SCALE_IN);
                        break;
                    case 3:
                        applyAnimation(EntranceAnimation.SLIDE_IN);
                        break;
                    case 4:
                        applyAnimation(EntranceAnimation.SLIDE_IN_FROM_RIGHT);
                        break;
                    case 5:
                        applyAnimation(EntranceAnimation.SLIDE_IN_FROM_TOP);
                        break;
                    case 6:
                        applyAnimation(EntranceAnimation.SLIDE_IN_FROM_BOTTOM);
                        break;
                    case 7:
                        removeAnimation();
                        break;
                    case 8:
                        toggleInstruction();
                        break;
                    case 9:
                        togglePause();
                        break;
                    case 10:
                        toggleInstructionAndPause();
                        break;
                    // Writes 0.0 to both st and sf.
                    case 11:
                        putProperty("st", 0.0);
                        putProperty("sf", 0.0);
                        break;
                    case 12:
                        toggleVariable();
                        break;
                    case 13:
                        toggleVariable1();
                        break;
                    case 14:
                        toggleVariable2();
                        break;
                    case 15:
                        toggleVariable3();
                        break;
                    case 16:
                        toggleVariable4();
                        break;
                    // Only a SpeechBubbleView reacts to slot 17.
                    case 17:
                        if (self instanceof SpeechBubbleView)
                            openPlaceholderEditor();
                        break;
                }
            }
        }).create();
        dialog.setTitle("Select a feature");
        // Cancel closes the menu without applying anything.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Shows three inputs for hintText, maxLength and maxLines, prefilled from getPlaceholderMeta,
     * and passes them to metaCallback only when all three are non-empty. Cancel reports false,
     * which leaves the property as it was.
     */
    private void showPlaceholderDialog() {
        final EditText hintText = new EditText(hostContext);
        hintText.setHint("Set message");
        hintText.setInputType(InputType.TYPE_CLASS_TEXT);
        final EditText inputMax = new EditText(hostContext);
        inputMax.setHint("Input max num of characters");
        inputMax.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText inputLines = new EditText(hostContext);
        inputLines.setHint("Input max lines");
        inputLines.setInputType(InputType.TYPE_CLASS_NUMBER);
        JSONObject meta = getPlaceholderMeta();
        // getString throws when a key is missing, so fields after the first missing key stay
        // empty; the exception is only printed.
        if (meta != null) {
            try {
                hintText.setText(meta.getString("hintText"));
                inputMax.setText(meta.getString("maxLength"));
                inputLines.setText(meta.getString("maxLines"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        LinearLayout layout = new LinearLayout(hostContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(hintText);
        layout.addView(inputMax);
        layout.addView(inputLines);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(hostContext);
        alertDialogBuilder.setTitle("Save Placeholder Metadata");
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setCancelable(true);
        // The empty listener makes the builder create the positive button; its working handler is
        // attached after show.
        alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                metaCallback.onResult(false, null);
                dialog.dismiss();
            }
        });
        final AlertDialog dlg = alertDialogBuilder.create();
        dlg.show();
        // getButton returns the button only after show. Replacing its click listener keeps the
        // dialog open when validation fails, because AlertDialog auto-dismisses only through a
        // listener set on the builder.
        Button positiveButton = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (TextUtils.isEmpty(hintText.getText().toString()) || TextUtils.isEmpty(inputMax.getText().toString()) || TextUtils.isEmpty(inputLines.getText().toString())) {
                    AppUtils.showLongToast("All fields must be filled", hostContext);
                } else {
                    // All three values are stored as the typed strings, e.g. maxLength "40", and
                    // the dialog is dismissed only after metaCallback has run.
                    JSONObject meta = new JSONObject();
                    try {
                        meta.put("hintText", hintText.getText().toString());
                        meta.put("maxLength", inputMax.getText().toString());
                        meta.put("maxLines", inputLines.getText().toString());
                        metaCallback.onResult(true, meta);
                        dlg.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Returns the parsed placeholderMeta, or null when it is absent, empty, "{}" in any letter
     * case, or not valid JSON.
     */
    private JSONObject getPlaceholderMeta() {
        String mt = (String) getProperty("placeholderMeta");
        if (!TextUtils.isEmpty(mt) && !mt.equalsIgnoreCase("{}")) {
            try {
                return new JSONObject(mt);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Deletes extra_anim through getProperties and commitProperties; the cast needs the stored
     * value to be a String, which applyAnimation writes.
     */
    private void removeAnimation() {
        if ((String) getProperty("extra_anim") != null) {
            JsonObject prop = getProperties(null);
            if (prop != null && prop.has("extra_anim")) {
                prop.remove("extra_anim");
                commitProperties(prop);
            }
        }
    }

    /**
     * A missing flag counts as false, so the first call stores true and later calls flip it.
     */
    private void toggleInstruction() {
        Boolean isInstruction = (Boolean) getProperty("isInst");
        putProperty("isInst", isInstruction == null || !isInstruction);
    }

    /**
     * Same rule as toggleInstruction, applied to isPause.
     */
    private void togglePause() {
        Boolean isPause = (Boolean) getProperty("isPause");
        putProperty("isPause", isPause == null || !isPause);
    }

    /**
     * Turns both flags off only when both are true; any other mix, including a missing flag, sets
     * both to true. Example: isInst true and isPause false give true, true; a second call then
     * gives false, false.
     */
    private void toggleInstructionAndPause() {
        Boolean isInstruction = (Boolean) getProperty("isInst");
        Boolean isPause = (Boolean) getProperty("isPause");
        boolean enable;
        if (isInstruction != null && isPause != null && isInstruction && isPause) {
            enable = false;
        } else {
            enable = true;
        }
        putProperty("isInst", enable);
        putProperty("isPause", enable);
    }

    /**
     * Left empty; no setup happens here.
     */
    @Override
    public void initialize() {

    }

    /**
     * owner is set to this so the inner handlers and CreatorController.setPendingItem receive the
     * element itself.
     */
    private void bindContext(Context ctx, ViewCallbacks listener) {
        this.hostContext = ctx;
        this.listener = listener;
        this.owner = this;
    }

    /**
     * Called on ACTION_DOWN after the pending item and cursor are set and before the long-press
     * timer is armed; its return value is ignored.
     */
    protected abstract boolean onPressStart();

    /**
     * Called on every ACTION_MOVE, whether or not the tracked pointer is still down; its return
     * value is ignored.
     */
    protected abstract boolean onDragMove();

    /**
     * Called first on every event the listener handles, before the scale and rotation detectors
     * see it.
     */
    protected abstract boolean onTouchBegin();

    /**
     * Called last on ACTION_UP, after the gesture flags are reset; ACTION_CANCEL does not call it.
     */
    protected abstract boolean onTouchEnd();

    /**
     * Stores the enum constant's name, e.g. "FADE_IN", under extra_anim.
     */
    private void applyAnimation(EntranceAnimation animation) {
        putProperty("extra_anim", animation.name());
    }

    /**
     * Installs gestures only when item is null and the element is not in edit mode; otherwise the
     * view gets no touch listener. view must be non-null here, and the is_deleted and is_hidden
     * tags are seeded because ACTION_UP unboxes them as Boolean, which would throw on null.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void setupViews(final Context context) {
        if (item == null && !editMode) {
            final ScaleHandler scaleHandler = new ScaleHandler(view);
            final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(view.getContext(), scaleHandler);
            final RotationHandler rotationHandler = new RotationHandler(view);
            view.setTag(R.integer.is_deleted, false);
            view.setTag(R.integer.is_hidden, false);
            // offsetX and offsetY hold the finger's offset from the view's corner, pointerId the
            // first finger, and downX and downY the raw down point used for the move threshold.
            view.setOnTouchListener(new View.OnTouchListener() {
                float offsetX, offsetY, targetX, targetY;
                private int pointerId = -1;
                float downX = 0, downY = 0;

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(final View view, final MotionEvent event) {
                    boolean isVid = CreatorActivity.cameraController.getCurrentScreen().equals("cr_vid");
                    // On the cr_vid screen, when getVideoEditor().isRecordingOrPlaying() is true the event is left
                    // unconsumed and none of the gesture handling below runs.
                    if (isVid && CreatorActivity.cameraController.getVideoEditor().isRecordingOrPlaying()) {
                        return false;
                    }
                    int action = event.getAction();
                    onTouchBegin();
                    // Both detectors see every event before the switch, so the scaling and
                    // rotating flags are already current when MOVE and UP read them.
                    if (scaleGestureDetector != null)
                        scaleGestureDetector.onTouchEvent(event);

                    if (rotationHandler != null)
                        rotationHandler.feedTouch(event);
                    switch (action & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            // Stops any running animate() movement so the drag starts from where
                            // the view is now.
                            view.animate().cancel();

                            downX = event.getRawX();
                            downY = event.getRawY();
                            view.setTag(R.integer.touch_point_x, downX);
                            view.setTag(R.integer.touch_point_y, downY);
                            // Offset of the view's corner from the raw touch: a view at x 100
                            // touched at raw x 150 gives offsetX -50, and a later move to raw 200
                            // places it at 150, so the finger stays on the same point of the view.
                            offsetX = ElementView.this.view.getX() - event.getRawX();
                            offsetY = ElementView.this.view.getY() - event.getRawY();
                            if (scaleGestureDetector != null) {
                                scaleGestureDetector.isInProgress();
                            }
                            // Marks this element as CreatorController's pending item on each
                            // press.
                            CreatorController.setPendingItem(owner);
                            pointerId = event.getPointerId(0);
                            if (view instanceof CustomEditText) { // Edittext positioning hack
                                // Places the cursor at the touched character: the touch is turned
                                // into a line and character offset; when x lies past the widest
                                // extent of the first line the cursor goes at that offset, else
                                // one character before it. Offset 0 leaves the selection alone.
                                Layout layout = ((EditText) view).getLayout();
                                float x = event.getX() + view.getScrollX();
                                int line = layout.getLineForVertical((int) (event.getY() + view.getScrollY()));
                                int position = layout.getOffsetForHorizontal(line, x);
                                if (position > 0) {
                                    if (x > layout.getLineMax(0)) {
                                        ((EditText) view).setSelection(position);
                                    } else {
                                        ((EditText) view).setSelection(position - 1);
                                    }
                                }
                            }
                            onPressStart();
                            AppLog.verbose("CREATOR_MODE", CreatorActivity.cameraController.getCurrentScreen());
                            // The long-press menu is armed only when AppUtils.isNetworkRequested
                            // is true and the screen is cr_vid or cr_img, ignoring letter case.
                            if (AppUtils.isNetworkRequested) {
                                if (CreatorActivity.cameraController.getCurrentScreen().equalsIgnoreCase("cr_vid") || CreatorActivity.cameraController.getCurrentScreen().equalsIgnoreCase("cr_img")) {
                                    longPressHandler.postDelayed(menuRunnable, 1300);
                                }
                            }
                            return true;
                        // A second finger begins a pinch or rotation: the long-press timer and the
                        // view's own long press are cancelled and the two-finger distance is
                        // stored.
                        case MotionEvent.ACTION_POINTER_DOWN: {
                            longPressHandler.removeCallbacksAndMessages(null);
                            view.cancelPendingInputEvents();
                            view.cancelLongPress();
                            view.clearFocus();
                            startDistance = pointerDistance(event);
                            return true;
                        }

                        case MotionEvent.ACTION_MOVE:
                            // re-calculate coordinates
                            if (event.findPointerIndex(pointerId) != -1) {
                                AppLog.verbose("Pointer_indx", "Pointer index is "+pointerId);
                                // Reads as detector null OR (no scale in progress AND not
                                // rotating); the view follows the finger only while neither
                                // gesture is active.
                                boolean canMove = scaleGestureDetector == null || !scaleGestureDetector.isInProgress() && !rotating;
                                if (canMove) {
                                    targetX = event.getRawX() + offsetX;
                                    targetY = event.getRawY() + offsetY;
                                    view.setTag(R.integer.touch_point_x, event.getRawX());
                                    view.setTag(R.integer.touch_point_y, event.getRawY());
                                    view.clearAnimation();
                                    // A zero-duration animate() moves the view at once and
                                    // replaces any earlier property animation.
                                    view.animate().x(targetX).y(targetY).setDuration(0).start();
                                    // The first move past moveThreshold from the down point starts
                                    // a drag once per gesture: focus and keyboard are dropped, the
                                    // long-press timer is cancelled and the listener is told
                                    // through notifyDragStart.
                                    if (BaseElement.hasMovedBeyond(downX, downY, event.getRawX(), event.getRawY(), moveThreshold)) {
                                        if (!moved) {
                                            view.clearFocus();
                                            longPressHandler.removeCallbacksAndMessages(null);
                                            notifyDragStart();
                                            WelderexHelper.hideKeyboard(view);
                                            view.cancelLongPress();
                                            moved = true;
                                        }
                                    }
                                }
                                interacting = true;
                            }
                            onDragMove();
                            return true;
                        // Cancel drops the long-press timer and pointer tracking but keeps moved,
                        // scaling and rotating, and skips onTouchEnd.
                        case MotionEvent.ACTION_CANCEL:
                            longPressHandler.removeCallbacksAndMessages(null);
                            pointerId = -1;
                            return true;
                        // Any finger lifting clears pointerId, so ACTION_MOVE stops moving the
                        // view for the rest of the gesture.
                        case MotionEvent.ACTION_POINTER_UP:
                            pointerId = -1;
                            return true;
                        // Release either saves a changed position or treats the gesture as a tap,
                        // then resets the per-gesture state.
                        case MotionEvent.ACTION_UP:
                            if (view instanceof EditText)
                                view.setLongClickable(true);
                            if (moved)
                                notifyDragEnd();
                            if (moved || rotating || scaling) {
                                // Elements flagged as deleted or hidden during the gesture are not
                                // saved.
                                if ((Boolean) view.getTag(R.integer.is_deleted) || (Boolean) view.getTag(R.integer.is_hidden)) {
                                    //Don't save as we are deleting or hiding this
                                } else {
                                    // The view's untagged tag must hold its BaseElement. mapPoints
                                    // on (0, 0) gives where the view's origin lands under its
                                    // current matrix, with scale and rotation applied.
                                    BaseElement element = (BaseElement) view.getTag();
                                    float[] vals = new float[2];
                                    view.getMatrix().mapPoints(vals);

                                    int[] location = new int[2];
                                    view.getLocationOnScreen(location);
                                    // After a plain drag the final corner is the raw point plus
                                    // the down offset; after a scale or rotation only the scaled
                                    // position is saved here, because the handlers saved
                                    // coordinates when their gestures ended.
                                    if (!rotating && !scaling) {
                                        float x = event.getRawX() + offsetX;
                                        float y = event.getRawY() + offsetY;
                                        saveActualCoordinates(element, x, y);
                                    }
                                    element.savePositionScaled(element, vals[0], vals[1], location);
                                }
                            } else {
                                // A release with no move, scale or rotation counts as a tap: it
                                // feeds double-tap detection, then onElementTouch, then
                                // listener.onStop.
                                handleDoubleTap(rotationHandler);
                                onElementTouch(event);
                                if (listener != null)
                                    listener.onStop();
                            }
                            // Reset so the next gesture starts with no delete or hide flag and no
                            // gesture flags.
                            view.setTag(R.integer.is_deleted, false);
                            view.setTag(R.integer.is_hidden, false);
                            moved = false;
                            scaling = false;
                            rotating = false;
                            longPressHandler.removeCallbacksAndMessages(null);
                            onTouchEnd();
                            return true;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Detects two taps within half a second; on the second tap the element's rotation is
     * animated back to zero.
     *
     * @param rotationHandler - The rotation gesture handler of this element.
     * @see RotationHandler
     */
    private void handleDoubleTap(RotationHandler rotationHandler) {
        // A first tap sets tapPending and schedules its reset 500 ms later; a tap before that
        // reset unrotates the view, cancels the reset and clears the flag, so a third tap starts a
        // new pair.
        if (tapPending && rotationHandler != null) {
            rotationHandler.animateBack();
        }
        if (!tapPending) {
            tapPending = true;
            tapHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tapPending = false;
                }
            }, 500);
        } else {
            tapHandler.removeCallbacksAndMessages(null);
            tapPending = false;
        }
    }

    /**
     * Determines the distance between two pointers.
     *
     * @param event The motion event to compute distances from.
     * @return - The distance between the first two pointers.
     */
    private float pointerDistance(MotionEvent event) {
        // Needs at least two pointers, which ACTION_POINTER_DOWN guarantees; points (0, 0) and (3,
        // 4) give 5.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Called on ACTION_UP for taps only, after double-tap handling and before listener.onStop.
     */
    public abstract void onElementTouch(MotionEvent event);

    @Override
    public void addToContainer(ViewGroup container, int layerId) {
        // Takes the view out of container and records layerId with setLayer; it does not add the
        // view back.
        container.removeView(view);
        setLayer(layerId);
    }

    @Override
    public void addToContainerAnimated(ViewGroup container, int layerId, boolean isAnimate, int duration) {
        // Detaches the view from whatever parent holds it, since addView throws for a view that
        // already has a parent, then appends it to container so it draws above the existing
        // children, and reports layerId through onLayerChanged. When paused it first calls
        // toggleVideoSeek(true). Any exception is printed, which can leave the view detached.
        try{
            if(isPaused()){
                CreatorActivity.cameraController.toggleVideoSeek(true);
            }
            if(getView().getParent()!=null){
                ((ViewGroup)getView().getParent()).removeView(getView());
            }
            container.removeView(getView());
            container.addView(getView());
            onLayerChanged(layerId);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Hook for subclasses after the view is re-added; empty here.
     */
    public void onLayerChanged(int layer) {
    }

    public void setListener(ViewCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void applyProperties(JsonObject data) {
        // Only bg-color is applied, read as an int color; a missing key or a JSON null leaves the
        // background unchanged, and any other failure is printed.
        try {
            if (data != null) {
                if (data.has("bg-color")) {
                    if (!data.get("bg-color").isJsonNull())
                        view.setBackgroundColor(data.get("bg-color").getAsInt());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public abstract void applyFilter(int filter, boolean applyFilter);

    /**
     * Stores the given width and height as the element's dimension properties.
     *
     * @param inWidth  The width of the current element.
     * @param inHeight The height of the current element.
     * @return The width and height as strings in this format: [elemWidth, elemHeight]
     */
    protected String[] measure(int inWidth, int inHeight) {
        String[] finalDim = new String[2];
        double w, h;
        w = inWidth;
        h = inHeight;
        String videoDims = CreatorMediaFragment.originalVideoDim;
        String[] videoDimsSplit = videoDims.split("x");
        String dims = CreatorMediaFragment.originalDim;
        String[] dimsSplit = dims.split("x");
        if (!CreatorActivity.cameraController.isPaused() && videoDimsSplit.length != 0
                && "cr_vid".equals(CreatorActivity.cameraController.getCurrentScreen())
                && CreatorActivity.cameraController.hasActiveEdits()) {
            if (!CreatorActivity.cameraController.getActivity().isPortrait()) {
                String temp = videoDimsSplit[0];
                videoDimsSplit[0] = videoDimsSplit[1];
                videoDimsSplit[1] = temp;
                temp = dimsSplit[0];
                dimsSplit[0] = dimsSplit[1];
                dimsSplit[1] = temp;
            }
            if (!"".equals(videoDimsSplit[0]) && !"".equals(videoDimsSplit[1]) && !"".equals("" + inWidth)
                    && !"".equals("" + inHeight) && videoDimsSplit[0].equals(videoDimsSplit[1])
                    && !videoDimsSplit[0].equals(dimsSplit[0])) {
                CreatorActivity.cameraController.getCameraFragment().isGalleryMode();
            }
        }
        // Both values pass through double, so a width of 320 is stored and returned as "320.0";
        // they come directly from inWidth and inHeight.
        HashMap<String, String> props = new HashMap<>();
        AppLog.verbose("Sam elemnt dim", "ELM_HEIGHT= " + h + " , ELM_WIDTH= " + w);
        props.put("elem_height", "" + h);
        props.put("elem_width", "" + w);
        finalDim[0] = "" + w;
        finalDim[1] = "" + h;
        applyPropertyMap(props);
        return finalDim;
    }

    public void setVisible(boolean visible) {
        // INVISIBLE keeps the view's layout space, unlike GONE.
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Applies the element content to the view's position, size, rotation and scale.
     *
     * @param content - The data representing the element content in key-value format.
     */
    @Override
    public void setContent(String content) {
        // Whether the activity has loaded decides below if y is shifted up by half the rotation
        // offset.
        boolean activityLoaded = CreatorActivity.cameraController.getActivity().isLoaded();
        // Redraws the view half a second later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.invalidate();
            }
        }, 500);
        float xPos = 0;
        float yPos = 0;

        // item must be non-null; the raw content string is also passed to setAssPromoVar on its
        // display.
        DisplayDto display = item.getDisplay();
        // Values are either absolute or a percentage of the canvas dimensions
        JsonObject data = WelderexHelper.parseJsonObject(content);
        display.setAssPromoVar(content);
        // A numeric x_cord is used as pixels and truncated by getAsInt, so 12.7 becomes 12; a
        // string may be a percentage, resolved against cameraWidth by
        // WelderexHelper.percentOfString, and is then parsed as a float.
        if (data.has("x_cord") && !data.get("x_cord").isJsonNull()) {
            String val;
            JsonPrimitive nodeType = data.get("x_cord").getAsJsonPrimitive();
            if (nodeType.isNumber()) {
                xPos = (float) data.get("x_cord").getAsInt();
                view.setX(xPos);
            } else if (nodeType.isString()) {
                val = WelderexHelper.jsonElementToString(data.get("x_cord"));
                if (val.contains("%")) {
                    val = WelderexHelper.percentOfString(val, CreatorMediaFragment.cameraWidth);
                }
                xPos = Float.parseFloat(val);
                view.setX(xPos);
            }
            if (data.has("ADD_PADDING") && !data.get("ADD_PADDING").isJsonNull()) {
                if (activityLoaded)
                    xPos += 0;
                else
                    xPos += 0;
            }
        } else {
            // Without x_cord, x is cameraWidth / 2 - (cameraWidth - 70) / 2 in integer math, e.g.
            // 540 - 505 = 35 for a width of 1080.
            int centerX = CreatorMediaFragment.cameraWidth / 2;
            centerX = centerX - (CreatorMediaFragment.cameraWidth - 70) / 2;
            xPos = centerX;
            view.setX(centerX);
            if (data.has("ADD_PADDING") && !data.get("ADD_PADDING").isJsonNull()) {
                if (activityLoaded)
                    xPos += 0;
                else
                    xPos += 0;
            }
        }

        // y_cord follows the same rules as x_cord, but a percentage is taken of cameraHeight plus
        // the activity's rotation offset.
        if (data.has("y_cord") && !data.get("y_cord").isJsonNull()) {
            String val;
            JsonPrimitive nodeType = data.get("y_cord").getAsJsonPrimitive();
            if (nodeType.isNumber()) {
                yPos = (float) data.get("y_cord").getAsInt();
            } else if (nodeType.isString()) {
                val = WelderexHelper.jsonElementToString(data.get("y_cord"));
                if (val.contains("%")) {
                    val = WelderexHelper.percentOfString(val, (CreatorMediaFragment.cameraHeight + CreatorActivity.cameraController.getActivity().getRotationOffset()));
                }
                yPos = Float.parseFloat(val);
            }
            if (data.has("ADD_PADDING") && !data.get("ADD_PADDING").isJsonNull()) {
                if (activityLoaded)
                    yPos += 0;
                else
                    yPos += 0;
            }
            // Once the activity has loaded, half the rotation offset is subtracted, so an offset
            // of 100 moves y up by 50.
            if (activityLoaded)
                yPos -= CreatorActivity.cameraController.getActivity().getRotationOffset() / 2.0F;
        } else {
            // Without y_cord the view's top is placed at half the camera height.
            int centerY = CreatorMediaFragment.cameraHeight / 2;
            if (data.has("ADD_PADDING") && !data.get("ADD_PADDING").isJsonNull()) {
                if (activityLoaded)
                    yPos += 0;
                else
                    yPos += 0;
            }
            yPos = centerY;
        }
        view.setY(yPos);
        String val;
        // ViewGroup.LayoutParams.WRAP_CONTENT is used when width or height is absent.
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // A percentage width is resolved against cameraWidth and cut at the decimal point, so
        // "540.5" becomes 540; a plain width must be an integer string or parseInt throws.
        // Negative plain widths other than MATCH_PARENT (-1) become WRAP_CONTENT (-2).
        if (data.has("width") && !data.get("width").isJsonNull()) {
            val = WelderexHelper.jsonElementToString(data.get("width"));
            if (val.contains("%")) {
                val = WelderexHelper.percentOfString(val, CreatorMediaFragment.cameraWidth);
                if (val.contains("."))
                    val = val.split("\\.")[0];
                width = Integer.parseInt(val);
            } else {
                width = Integer.parseInt(val);
                if (width < 0) {
                    if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
                        width = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            }
        }
        if (data.has("height") && !data.get("height").isJsonNull()) {
            val = WelderexHelper.jsonElementToString(data.get("height"));
            // A percentage height is resolved against the camera height; a plain height is taken
            // as pixels, as for width.
            if (val.contains("%")) {
                val = WelderexHelper.percentOfString(val, (CreatorMediaFragment.cameraHeight + CreatorActivity.cameraController.getActivity().getRotationOffset()));
                if (val.contains("."))
                    val = val.split("\\.")[0];
                height = Integer.parseInt(val);
            } else {
                height = Integer.parseInt(val);
                // Any height below MATCH_PARENT, such as -5, becomes WRAP_CONTENT; -1 and -2 keep
                // their meaning.
                if (height < ViewGroup.LayoutParams.MATCH_PARENT)
                    height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        boolean reAdjust = false;
        // elem_rotate and elem_scalesize are applied as absolute values, and either one triggers
        // the pivot correction below.
        if (data.has("elem_rotate") && !data.get("elem_rotate").isJsonNull()) {
            reAdjust = true;
            float angle = (float) data.get("elem_rotate").getAsDouble();
            view.setRotation(angle);
        }
        if (data.has("elem_scalesize") && !data.get("elem_scalesize").isJsonNull()) {
            reAdjust = true;
            float scale = (float) data.get("elem_scalesize").getAsDouble();
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
        if (reAdjust) {
            // With pivot (0, 0) the rotation and scale act around the top-left corner. After 100
            // ms, once the view is measured, the pivot moves to the center and the view is shifted
            // by how far its on-screen location moved, so it stays where it appeared. Example: if
            // the pivot change moves it 20 px right, errorX is -20 and x becomes xPos - 20.
            view.setPivotX(0);
            view.setPivotY(0);
            final float fxPos = xPos;
            final float fyPos = yPos;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int[] initialPos = new int[2];
                    view.getLocationOnScreen(initialPos);

                    float pivotX = view.getMeasuredWidth() / 2, pivotY = view.getMeasuredHeight() / 2;
                    view.setPivotX(pivotX);
                    view.setPivotY(pivotY);

                    int[] finalPos = new int[2];
                    view.getLocationOnScreen(finalPos);

                    int errorX = initialPos[0] - finalPos[0], errorY = initialPos[1] - finalPos[1];

                    view.setX(fxPos + errorX);
                    view.setY(fyPos + errorY);
                }
            }, 100);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        view.setLayoutParams(params);
        // The resolved position and size are written back as strings, e.g. x_cord "35.0" and width
        // "-2", so later reads get pixels rather than percentages.
        HashMap<String, String> props = new HashMap<>();
        props.put("x_cord", "" + xPos);
        props.put("y_cord", "" + yPos);
        props.put("width", "" + width);
        props.put("height", "" + height);
        applyPropertyMap(props);
    }

    /**
     * Passes the view to listener.onViewAttached when a drag begins; the result is always false
     * and the touch listener discards it.
     */
    protected boolean notifyDragStart() {
        if (listener != null)
            listener.onViewAttached(view);
        return false;
    }

    /**
     * Passes the view to listener.onViewDetached on release after a drag; always returns false.
     */
    public boolean notifyDragEnd() {
        if (listener != null) {
            listener.onViewDetached(view);
        }
        return false;
    }

    /**
     * Result of the placeholder dialog: done is false with null meta on cancel.
     */
    private interface MetadataCallback {
        void onResult(boolean done, JSONObject meta);
    }

    /**
     * Pinch handler that multiplies the view's scale by each incremental factor from
     * ScaleGestureDetector and saves the result when the pinch ends.
     */
    private class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        View view;
        /**
         * Last per-event factor, reset to 1.0 at the start of each pinch.
         */
        float scaleFactor = .5f;
        /**
         * Total scale after the latest onScale, saved as elem_scalesize.
         */
        float scaleSize = 0;

        public ScaleHandler(View v) {
            this.view = v;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Factors are relative to the previous event, so scale 1.2 with factor 1.1 becomes
            // 1.32. Both axes are computed from the X scale, keeping the scale uniform.
            scaleFactor = detector.getScaleFactor();
            float newScaleX = view.getScaleX() * scaleFactor;
            float newScaleY = view.getScaleX() * scaleFactor;
            view.setScaleX(newScaleX);
            view.setScaleY(newScaleY);
            scaleSize = newScaleX;
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Sets the outer scaling flag so ACTION_UP saves the position instead of counting a
            // tap.
            scaling = true;
            scaleFactor = 1.0f;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Saves the view's corner, its transformed origin and screen location, then elem_scale
            // (the last per-event factor), elem_scalesize (the total scale that setContent reads
            // back) and x_cord and y_cord as numbers.
            float[] vals = new float[2];
            view.getMatrix().mapPoints(vals);
            float[] vals2 = new float[2];
            vals2[0] = view.getX();
            vals2[1] = view.getY();
            float x = vals2[0];
            float y = vals2[1];
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            saveActualCoordinates(owner, x, y);
            savePositionScaled(owner, vals[0], vals[1], location);
            putProperty("elem_scale", scaleFactor);
            putProperty("elem_scalesize", scaleSize);
            putProperty("x_cord", x);
            putProperty("y_cord", y);
        }
    }

    /**
     * Wraps a RotationGestureDetector bound to the view; the view's rotation follows the
     * detector's angle and is saved when the gesture ends or after a double-tap unrotate.
     */
    private class RotationHandler implements RotationGestureDetector.OnRotationGestureListener {
        View view;
        /**
         * self is handed to each new RotationGestureDetector, including the one built inside the
         * animation listener, where this would refer to the listener.
         */
        RotationHandler self = this;
        /**
         * Latest angle in degrees, saved as elem_rotate.
         */
        float rotation;
        private RotationGestureDetector rotationDetector;

        public RotationHandler(View v) {
            this.view = v;
            rotationDetector = new RotationGestureDetector(self, v);
        }

        /**
         * Saves corner, transformed origin, screen location and elem_rotate, the same record
         * ScaleHandler writes for scale.
         */
        private void syncPosition() {
            float[] vals = new float[2];
            view.getMatrix().mapPoints(vals);
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            saveActualCoordinates(owner, view.getX(), view.getY());
            savePositionScaled(owner, vals[0], vals[1], location);
            putProperty("elem_rotate", rotation);
        }

        public void animateBack() {
            // The RotateAnimation turns from 0 to minus the current rotation over 300 ms, so
            // together with the view's rotation property it ends level; at its end the property
            // itself is set to 0, the detector is replaced by a fresh one, and the zero angle is
            // saved.
            float pivotX = view.getX() + (float) (view.getWidth() / 2);
            float pivotY = view.getY() + (float) (view.getHeight() / 2);
            final Animation rotateBack = new RotateAnimation(0, -1F * view.getRotation(), Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
            rotateBack.setFillEnabled(true);
            rotateBack.setRepeatCount(0);
            rotateBack.setDuration(300);
            rotateBack.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setRotation(0);
                    rotation = 0;
                    rotationDetector = new RotationGestureDetector(self, view);
                    syncPosition();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(rotateBack);
        }

        /**
         * An IllegalArgumentException from the detector is dropped so one bad event does not stop
         * the touch listener.
         */
        public void feedTouch(MotionEvent event) {
            try {
                rotationDetector.onTouchEvent(event);
            } catch (IllegalArgumentException ex) {
            }
        }

        @Override
        public boolean onRotationBegin(RotationGestureDetector detector) {
            // Sets the outer rotating flag, which stops dragging in ACTION_MOVE and makes
            // ACTION_UP save the position.
            rotating = true;
            return true;
        }

        @Override
        public void onRotationEnd(RotationGestureDetector detector) {
            // Saves position and angle once the two-finger rotation ends.
            syncPosition();
        }

        @Override
        public boolean onRotate(RotationGestureDetector detector) {
            // The detector's angle replaces the view's rotation rather than adding to it.
            float angle = detector.getRotation();
            view.setRotation(angle);
            rotation = angle;
            return false;
        }
    }
}
