/*
 * Drives the image edit layer of a CreatorMediaFragment. attachEditor wires the edit parent,
 * content layout, overlay edit bar, option tabs and action bar, and needs setController first,
 * because it and most visibility methods read the capture controls' locked flag as the edit-mode
 * switch. Elements bound through the edit bar are positioned and registered with the static
 * PageManager. exportEditedImage writes the photo or gallery screenshot plus the overlay to a WEBP
 * temp file and hands a ThumbnailItem to the host, while confirmDiscard, discardAndExit,
 * cleanupTempFiles and finishEditing tear an edit down.
 */
package com.welderex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.welderex.CreatorActivity;
import com.welderex.TextPosterFragment;
import com.welderex.creator.CreatorController;
import com.welderex.creator.PageManager;
import com.welderex.creator.WidgetDragListener;
import com.welderex.element.BaseElement;
import com.welderex.element.EditBarBase;
import com.welderex.creator.touch.TouchListener;
import com.welderex.custom.GalleryFragment;
import com.welderex.element2.SpeechBubbleView;
import com.welderex.feed.callbacks.ViewCallbacks;
import com.welderex.feed2.ThumbnailItem;
import com.welderex.home_page.MyPostActivity;
import com.welderex.search_tabs.NonSwipableViewPager;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.photoview.PhotoViewAttacher;
import com.welderex.template.StoryFields;
import com.welderex.utils.AppLog;
import com.welderex.utils.AppUtils;
import com.welderex.utils.WelderexHelper;
import com.welderex.videotrimmer.tasks.TaskRunner;
import com.live.hootout.R;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * ViewController to manage image editing and uploading
 */
@SuppressLint("ValidFragment")
public class ImagePostController implements ViewPager.OnPageChangeListener {

    /**
     * Capture controls whose locked flag is the edit-mode switch read by isControllerActive; it
     * must be set through setController or setTool before attachEditor or any visibility method
     * runs.
     */
    public CaptureControlsFragment controller;
    /**
     * Static, so every instance shares one pager; attachEditor replaces it, refreshLayers hides it
     * and restoreEditUi shows it again.
     */
    public static NonSwipableViewPager viewPager;
    ViewCallbacks touchListener;
    /**
     * Zoom handler on the screenshot image, rebuilt for each gallery-mode screenshot and dropped
     * to null outside gallery mode.
     */
    PhotoViewAttacher photoAttacher;
    RelativeLayout editTransparentParent;
    public RelativeLayout mediaWidget;
    /**
     * Option tab fragments from the shared creator state with the gallery fragment appended;
     * entries at index 0, 1 and 2 get the comment-box, emoji and gallery buttons, later ones get
     * no button.
     */
    ArrayList<Fragment> widgets = null;
    View toolbarWidget;
    /**
     * Restrict bars are looked up lazily from the host root view by their getters, so use the
     * getters rather than these fields.
     */
    RelativeLayout topRestrictBar;
    private RelativeLayout bottomRestrictBar;
    private Button postButton;
    private LinearLayout editLayout;
    private RelativeLayout contentLayout;
    RelativeLayout overlayLayout;
    /**
     * Upload name generated on the first export and reused by later exports until cleanupTempFiles
     * or resetSendButton clears it.
     */
    private String uid = null;
    /**
     * WEBP file under TEMP/<fileName> that exportEditedImage writes and cleanupTempFiles deletes
     * on a background task.
     */
    private File tempImageFile;
    public RelativeLayout okCancelToolbar;
    /**
     * Edit bar built in initOverlay; editorHost and editBar point to the same object.
     */
    public EditBarBase overlayListener;
    /** The edit bar of the image page, for the widget panel and the template list. */
    public EditBarBase editorHost, editBar;
    private boolean flagged;
    CreatorMediaFragment host;

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Before attachEditor there is no content layout and this does nothing; INVISIBLE keeps the
     * layer's space in the layout.
     */
    public void setContentVisible(boolean visible) {
        if (contentLayout == null) return;
        contentLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public View getActionBarHolder() {
        return toolbarWidget;
    }

    public void dismissEdit() {
        // The camera controller is unlocked before refreshLayers re-stacks the content layer and
        // hides the pager and edit layout.
        CreatorActivity.cameraController.setLocked(false);
        refreshLayers();
    }

    public void returnToEditMode() {
        // Locking first puts the controller in edit mode, so the bars and action bar that
        // showCamera turns on show their edit options; setEditMode then adds the restrict bars and
        // the edit-mode broadcast.
        controller.setLocked(true);
        showCamera();
        host.pausePreview(false);
        setEditMode(true);
    }

    public ImagePostController(CreatorMediaFragment host) {
        this.host = host;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    public void clearOverlays() {
        if (contentLayout != null) {
            // Element views and PageManager pages are cleared together so the page list never
            // refers to views that are gone.
            contentLayout.removeAllViews();
        }
        PageManager.reset();
    }

    private void initOverlay(final RelativeLayout layout, final RelativeLayout layout1) {

        // The overlay layout is created and registered with the camera controller only once; later
        // calls reuse it, while the touch listener and edit bar are rebuilt on every call.
        if (overlayLayout == null) {
            overlayLayout = new RelativeLayout(layout.getContext());
            CreatorActivity.cameraController.initOverlayHelperWithLayouts(layout, layout1, overlayLayout);
        }

        layout.getContext().getResources();

        // layout is the transparent edit parent and layout1 the content layer the elements live
        // on.
        touchListener = new ModeChangeListener(this, layout, layout1);

        // Registers the mode listener with the activity so element attach, detach and click events
        // reach this controller.
        CreatorActivity.cameraController.getActivity().onStateChanged(touchListener);

        overlayListener = new EditBarBase() {

            @Override
            public void dismiss() {
            }

            @Override
            public void bindItem(final BaseElement item, final boolean isTouchHold) {

                if (item != null) {
                    // The position is read 20 ms later, after the newly bound view has been laid
                    // out, so its matrix and screen location are meaningful.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            float x1 = item.getView().getX();
                            float y1 = item.getView().getY();
                            // Mapping the origin (0,0) through the view's own transform matrix
                            // gives the offset its translation, scale and rotation put on it.
                            float[] pts = new float[2];
                            Matrix m = item.getView().getMatrix();
                            m.mapPoints(pts);
                            int location[] = new int[2];
                            item.getView().getLocationOnScreen(location);

                            // When the mapped y differs from the on-screen y, it is moved halfway
                            // toward it and the half step is truncated: mapped 10 and screen 115
                            // give a step of 52.5, cut to 52, so y becomes 62; x is saved
                            // unchanged.
                            if (pts[1] != Double.parseDouble("" + location[1])) {
                                double diff = (Double.parseDouble("" + location[1]) - pts[1]) / 2;
                                pts[1] = pts[1] + (float) ((int) diff);
                            }

                            float xy[] = pts;
                            item.savePosition(xy[0], xy[1]);

                            JsonObject jobj = item.getProperties(null);

                            Integer slideNumber;

                            // A missing or JSON-null "sf" property puts the element on slide 0 and
                            // writes sf 0 and st 0.0 back to the element, so later reads of its
                            // properties find both keys.
                            if (jobj.has("sf")) {
                                if (jobj.get("sf").isJsonNull() == false) {
                                    slideNumber = jobj.get("sf").getAsInt();
                                } else {
                                    slideNumber = 0;
                                    item.putProperty("sf", 0);
                                    item.putProperty("st", 0.0f);
                                }
                            } else {
                                slideNumber = 0;
                                item.putProperty("sf", 0);
                                item.putProperty("st", 0.0f);
                            }

                            // Registers the element under its slide so PageManager lookups, such
                            // as setCursorsVisible, find it.
                            PageManager.addPage(slideNumber, item, false);

                            // Speech bubbles are refreshed only while the camera controller
                            // reports active edits, passing on whether the bind came from a touch
                            // hold.
                            if (CreatorActivity.cameraController.hasActiveEdits() && item instanceof SpeechBubbleView) {
                                ((SpeechBubbleView) item).refreshDelayed(isTouchHold);
                            }

                        }
                    }, 20);
                }

                // refreshLayers runs at once, even for a null item, and the container is raised 10
                // ms later so the element layer ends above whatever refreshLayers or the host
                // brought forward.
                refreshLayers();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlayListener.getContainer().bringToFront();
                    }
                }, 10);
            }

        };

        editorHost = editBar = overlayListener;
        // The container is the content layer, which the delayed bringToFront above raises.
        overlayListener.setContainer(layout1);
        overlayListener.setHost(touchListener);
        // setupOptionButtons looks up buttons in editTransparentParent, so attachEditor must
        // assign that field before calling initOverlay.
        setupOptionButtons(overlayListener);

        layout.setOnTouchListener(new TouchListener(layout.getContext()) {
            @Override
            public boolean handleTouch(MotionEvent event) {

                // Every event reaches the host with a flag set for multi-pointer gestures; false
                // is returned while the host is in gallery mode.
                host.handleTouch(event, event.getPointerCount() > 1);

                return !host.isGalleryMode();
            }
        });

    }

    private void showOptionFragment(Fragment fragment) {
        FragmentManager frags = host.getChildFragmentManager();
        FragmentTransaction transaction = frags.beginTransaction();
        // Replaces whatever fragment sits in the option display with the chosen one under the tag
        // "edit_option"; commit applies the change asynchronously.
        transaction.replace(R.id.edit_option_display, fragment, "edit_option");
        transaction.commit();
    }

    private void setupOptionButtons(final EditBarBase listener) {

        widgets = CreatorController.sharedState.createTabs(listener);

        GalleryFragment galleryFragment = new GalleryFragment(0, false);
        galleryFragment.setListener(listener);

        widgets.add(galleryFragment);

        // Closing the options restores the action bar, which in edit mode also hides the option
        // holder again.
        editTransparentParent.findViewById(R.id.close_edit_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setActionBarVisible(true);
            }
        });

        int position = 0;
        // The fragment and title are final per iteration, so each button's listener opens its own
        // tab.
        for (final Fragment fragment : widgets) {

            View button = null;
            final String title;

            if (position == 0) {
                button = editTransparentParent.findViewById(R.id.edit_cloud_image);
                title = editTransparentParent.getResources().getString(R.string.comment_box);

            } else if (position == 1) {
                button = editTransparentParent.findViewById(R.id.edit_emoji_image);
                title = editTransparentParent.getResources().getString(R.string.emoji);

            } else if (position == 2) {
                button = editTransparentParent.findViewById(R.id.edit_gallery_image);
                title = editTransparentParent.getResources().getString(R.string.image_gallery);
            } else {
                title = "Option";
            }

            if (button != null) {

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Opening a tab shows its fragment and title, raises the option holder and
                        // hides the action bar and edit options behind it.
                        showOptionFragment(fragment);
                        TextView textView = editTransparentParent.findViewById(R.id.edit_option_title);
                        textView.setText(title);

                        editTransparentParent.findViewById(R.id.edit_options_holder).setVisibility(View.VISIBLE);
                        editTransparentParent.findViewById(R.id.edit_options_holder).bringToFront();

                        setActionBarVisible(false);

                    }
                });
            }

            position++;
        }

    }

    private void discardAndExit(final boolean resetEdit, boolean showExitConfirm, boolean creatorActivity) {

        // confirmDiscard passes the reaction flag here, so a reaction discard relaunches the
        // editor and finishes the activity without touching events or temp files.
        if (showExitConfirm) {

            CreatorActivity.cameraController.getActivity().launchEditor();
            CreatorActivity.cameraController.getActivity().finish();

        } else if (StoryFields.getTempPath() != null) {

            // With a temp path present the events are set to null, reloaded and cleared before the
            // temp files are cleaned up.
            CreatorActivity.cameraController.setEvents(null);
            CreatorActivity.cameraController.reloadEvents();
            CreatorActivity.cameraController.clearEvents();

            cleanupTempFiles(resetEdit, creatorActivity);

        } else {

            // Otherwise the current event data is set back, reloaded and cleaned up, and when it
            // is not null it is set again and the events cleared after cleanup.
            EventsDataDTO temp = CreatorActivity.cameraController.getEventData();
            CreatorActivity.cameraController.setEvents(temp);
            CreatorActivity.cameraController.reloadEvents();

            cleanupTempFiles(resetEdit, creatorActivity);

            if (temp != null) {
                CreatorActivity.cameraController.setEvents(temp);
                CreatorActivity.cameraController.clearEvents();
            }
        }

    }

    private Bitmap captureEditView(int width, int height) {
        Bitmap bitmap = null;
        try {
            View view = null;
            // The video overlay is captured on the "cr_vid" screen; on any other screen the
            // activity's widget overlay is used.
            if (CreatorActivity.cameraController.getCurrentScreen().equals("cr_vid")) {
                view = host.getVideoOverlayLayout();
            } else {
                view = host.getActivity().findViewById(R.id.rlOverLayCameraAddWidget);
            }


            // The text cursor of an EditText is hidden during the draw so it is not baked into the
            // bitmap.
            if (view instanceof EditText) {
                ((EditText) view).setCursorVisible(false);
            }

            // If either requested side exceeds the view, the bitmap takes the view's size;
            // otherwise it takes the requested size and the layout params are set to it. A
            // 1080x1920 view gives 720x1280 for a 720x1280 request but 1080x1920 for a 1440x1920
            // request.
            if (width > view.getWidth() || height > view.getHeight()) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                view.getLayoutParams().height = 0;
                view.getLayoutParams().height = 1;
                view.getLayoutParams().height = height;
                view.getLayoutParams().width = width;
            }

            Canvas c = new Canvas(bitmap);
            view.draw(c);

            if (view instanceof EditText) {
                ((EditText) view).setCursorVisible(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    private void bindToolbar(View view) {

        TextView backButton;

        postButton = view.findViewById(R.id.btn_img_post);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPostRequested();
            }
        });

        backButton = view.findViewById(R.id.action_back);
        // Back only marks the capture controls busy; the reaction to that lives in the capture
        // controls.
        backButton.setOnClickListener(v -> controller.setBusy(true));

        final TextView rightButton = view.findViewById(R.id.action_right);

        View.OnClickListener mPostButton = v -> {
            // Both the right and the send buttons share this handler; when AppUtils.shouldDelay
            // reports true, a CallbackRunnable for this controller is posted 1 s later instead of
            // exporting now.
            if (AppUtils.shouldDelay(CreatorActivity.cameraController.getActivity())) {
                rightButton.postDelayed(new CallbackRunnable(this), 1000);
            } else {
                exportEditedImage();
            }
        };

        rightButton.setOnClickListener(mPostButton);

        final TextView rightSendButton = view.findViewById(R.id.action_right_send);
        rightSendButton.setText(rightButton.getContext().getResources().getString(R.string.send) + "  " + rightButton.getContext().getResources().getString(R.string.icon_send_nfs));
        rightSendButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        rightSendButton.setOnClickListener(mPostButton);
        rightSendButton.setTextColor(rightButton.getContext().getResources().getColor(R.color.white));

        // Only one of the two buttons is visible: send when the camera controller has changes, the
        // plain right button otherwise.
        if (CreatorActivity.cameraController.isHasChanges()) {
            rightSendButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setVisibility(View.VISIBLE);
            rightSendButton.setVisibility(View.GONE);
        }


    }

    /**
     * Cleans up the temporary files created during the editing process
     */
    private void cleanupTempFiles(final boolean refresh, boolean creatorActivity) {
        // The upload name is cleared so the next export generates a fresh one, and finishEditing
        // always restarts the camera view here before the files are deleted in the background.
        uid = null;
        finishEditing(true, creatorActivity);
        TaskRunner.execute(new TaskRunner.BackgroundTask("DELETETEMPFILES", 0, "DELETETEMPFILES") {
            @Override
            public void doInBackground() {
                // The last frame, the temp image and the whole TEMP/<fileName> folder are dropped
                // off the calling thread.
                host.setLastFrameBitmap(null);

                if (tempImageFile != null)
                    AppUtils.deleteFile(CreatorActivity.cameraController.getActivity(), tempImageFile.getAbsolutePath());

                AppUtils.deleteFolder(CreatorActivity.cameraController.getActivity(), "TEMP/" + CreatorMediaFragment.fileName);
            }
        });

        // Clears the message pending for the text poster.
        TextPosterFragment.setPendingMessage(null);
    }

    private Bitmap captureScreenshot(int width, int height) {
        Bitmap bitmap = null;
        try {
            // Same size rules as captureEditView, but drawing the screenshot image inside the
            // camera preview.
            View view = host.getCameraPreviewView().findViewById(R.id.screenShotImg);

            if (view instanceof EditText) {
                ((EditText) view).setCursorVisible(false);
            }

            if (width > view.getWidth() || height > view.getHeight()) {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                view.getLayoutParams().height = 0;
                view.getLayoutParams().height = 1;
                view.getLayoutParams().height = height;
                view.getLayoutParams().width = width;
            }

            Canvas c = new Canvas(bitmap);
            view.draw(c);

            if (view instanceof EditText) {
                ((EditText) view).setCursorVisible(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bitmap;
    }

    private String getResString(int id) {
        return CreatorActivity.cameraController.getActivity().getResources().getString(id);
    }

    final void setBarsVisible(boolean visible) {
        // Showing is skipped entirely while a template is shown; hiding always applies to the
        // media toolbar, the OK/cancel toolbar and the action bar.
        if (visible) {
            if (!CreatorActivity.cameraController.getActivity().isTemplateShown()) {
                mediaWidget.setVisibility(View.VISIBLE);
                okCancelToolbar.setVisibility(View.VISIBLE);
                setActionBarVisible(true);
            }
        } else {
            okCancelToolbar.setVisibility(View.INVISIBLE);
            mediaWidget.setVisibility(View.INVISIBLE);
            setActionBarVisible(false);
        }
    }

    private void setRestrictBarsVisible(boolean visible) {
        // Restrict bars are only shown while the camera controller is paused; any other state
        // forces them hidden.
        if (!CreatorActivity.cameraController.isPaused()) {
            visible = false;
        }

        if (visible) {
            getTopRestrictBar().setVisibility(View.VISIBLE);
            getBottomRestrictBar().setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so the bars free their space.
            getTopRestrictBar().setVisibility(View.GONE);
            getBottomRestrictBar().setVisibility(View.GONE);
        }
    }

    private RelativeLayout getBottomRestrictBar() {
        if (bottomRestrictBar == null) {
            // Needs host.rootView to be inflated; the lookup result is cached on first use.
            bottomRestrictBar = host.rootView.findViewById(R.id.bottom_restrict_bar);
        }
        return bottomRestrictBar;
    }

    private RelativeLayout getTopRestrictBar() {
        if (topRestrictBar == null) {
            topRestrictBar = host.rootView.findViewById(R.id.top_restrict_bar);
        }
        return topRestrictBar;
    }

    /*
     * this shuts down editing mode
     */
    private void cancelEdit() {

        // Gallery mode is switched off first and setEditMode(false) unlocks the controller, so
        // later visibility calls see the non-edit state.
        host.setGalleryMode(false);

        setEditMode(false);

        // remove widgets from main view.

        setBarsVisible(false);
        host.setEditorBarsVisible(true);
        host.rootView.setBackgroundColor(host.getActivity().getResources().getColor(R.color.transparent));

        // A null screenshot hides the screenshot holder.
        showScreenshot(null);

        //remove instance of editing widget.
        clearOverlays();

        // After the elements and pages are cleared, the camera controller restores its image
        // widget.
        CreatorActivity.cameraController.restoreImageWidget();


    }

    private void onPostRequested() {
        // Posting only rebuilds the edit UI; the export itself runs from the right and send
        // buttons.
        restoreEditUi();
    }

    private void restoreEditUi() {
        // Runs 50 ms later, after pending layout and click handling have finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (CreatorActivity.cameraController.rightContainer != null) {
                    CreatorActivity.cameraController.moveContainerView(null);
                }

                // The camera controller is locked, and the bars are hidden only when the capture
                // controls are in edit mode.
                CreatorActivity.cameraController.setLocked(true);

                if (controller.isLocked()) {
                    setBarsVisible(false);
                }
                host.setEditorBarsVisible(false);

                // The host's editor layout and delete button go away while the edit layout and
                // pager are brought to the front.
                host.showEditorLayout(false, contentLayout);
                host.setDeleteButtonVisible(false);
                if (editLayout != null) {
                    editLayout.bringToFront();
                    editLayout.setVisibility(View.VISIBLE);
                }
                if (viewPager != null) {
                    viewPager.setVisibility(View.VISIBLE);
                    viewPager.bringToFront();
                }
            }
        }, 50);
    }

    public Bitmap captureView(int width, int height) {
        return captureEditView(width, height);
    }

    /**
     * fileName and title become the player info and pti, thumbnail becomes the user value;
     * exportEditedImage passes the upload name as thumbnail, and the event type, description,
     * link, esn and eid are fixed placeholders.
     */
    public ThumbnailItem createPostData(String fileName, String title, String thumbnail) {

        ThumbnailItem mFeed = new ThumbnailItem();

        mFeed.setPlayerInfo(fileName);
        mFeed.setPti(title);
        mFeed.setEventType("");
        mFeed.setUserValue(thumbnail);
        mFeed.setDesc("");
        mFeed.setUserLink("#");
        mFeed.setEsn("9LQTFAWSSR-66203");
        mFeed.setEid(0);

        return mFeed;
    }

    public void showSendButton() {
        TextView rightbutton = null;

        // Nothing happens before attachEditor has bound the toolbar.
        if (toolbarWidget != null) {
            rightbutton = toolbarWidget.findViewById(R.id.action_right);
            TextView rightSendButton = toolbarWidget.findViewById(R.id.action_right_send);
            rightSendButton.setVisibility(View.VISIBLE);
            rightbutton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the result of the edit request
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void handleEditResult(int requestCode, int resultCode, Intent data) {

        // Only request code 200 is handled; other results are ignored.
        if (requestCode == 200) {

            if (resultCode == Activity.RESULT_CANCELED) {

                // A cancelled result restores the fixed tweet id from the "fixedtweet" extra when
                // extras exist, otherwise the host's id is left as it was, and the camera controls
                // come back.
                Bundle b = data != null ? data.getExtras() : null;

                if (b != null) {
                    String fixedTweetId = b.getString("fixedtweet");
                    host.setFixedTweetId(fixedTweetId);
                }

                showCamera();

            } else {
                // Any other result clears the fixed tweet id, restarts the camera view and ends
                // editing.
                host.setFixedTweetId(null);
                host.startCameraView();
                cancelEdit();
            }
        }
    }

    public void updateToolbarVisibility(int bottomMenuResource, boolean keyboardShown) {

        if (okCancelToolbar != null) {

            // The bottom padding is applied only in portrait with the keyboard hidden, and stays
            // in place when the keyboard later appears.
            if (CreatorActivity.cameraController.getActivity().isPortrait() && keyboardShown == false)
                okCancelToolbar.setPadding(0, 0, 0, bottomMenuResource);

            // Visibility is only toggled in edit mode: the keyboard hides the media toolbar,
            // OK/cancel toolbar and action bar, and closing it brings them back.
            if (isControllerActive()) {
                if (keyboardShown) {
                    mediaWidget.setVisibility(View.INVISIBLE);
                    okCancelToolbar.setVisibility(View.INVISIBLE);
                    setActionBarVisible(false);
                } else {
                    mediaWidget.setVisibility(View.VISIBLE);
                    okCancelToolbar.setVisibility(View.VISIBLE);

                    setActionBarVisible(true);
                }
            }
        }


    }

    public void setFlashIcon(Resources res, boolean flashOn) {
        host.setFlashIcon(res, flashOn);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    @Override
    public void onPageScrolled(int i, float offset, int offsetPixels) {
    }

    public void showScreenshot(Bitmap screenShot) {
        RelativeLayout screenShotHolderLayout = host.rootView.findViewById(R.id.screenShotHolderLayout);
        // The holder is always left INVISIBLE here, so a non-null bitmap always passes the check
        // below and is displayed.
        screenShotHolderLayout.setVisibility(View.VISIBLE);
        screenShotHolderLayout.setVisibility(View.INVISIBLE);
        if (screenShot != null) {
            if (screenShotHolderLayout.getVisibility() != View.VISIBLE) {
                screenShotHolderLayout.setVisibility(View.VISIBLE);
                ImageView imageView = host.rootView.findViewById(R.id.screenShotImg);
                imageView.invalidate();
                // In gallery mode the image is stretched and zoomable. A PhotoViewAttacher is
                // created for each screenshot, after the previous one is cleaned up.
                if (host.isGalleryMode()) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setImageBitmap(screenShot);
                    imageView.requestLayout();
                    if (photoAttacher == null) {
                        photoAttacher = new PhotoViewAttacher(imageView);
                    } else {
                        photoAttacher.cleanup();
                        photoAttacher = new PhotoViewAttacher(imageView);
                    }
                } else {
                    // Outside gallery mode the image is center-cropped and not zoomable, so the
                    // attacher and any touch listener are dropped.
                    photoAttacher = null;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(screenShot);
                    imageView.setOnTouchListener(null);
                }
            }

            // The camera view is hidden whenever a screenshot is shown; a null screenshot leaves
            // it untouched.
            host.hideCameraView();

        } else {
            screenShotHolderLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void switchCamera(final Button cameraButton) {

        CreatorActivity.cameraController.getCameraFragment().switchCamera(true);
    }

    public void attachEditor(RelativeLayout parent, RelativeLayout parent1, NonSwipableViewPager pager) {

        viewPager = pager;

        // The controller is unlocked before the overlay is built, so attaching starts outside edit
        // mode.
        controller.setLocked(false);

        // Both layouts must be stored before initOverlay, which binds option buttons from
        // editTransparentParent.
        contentLayout = parent1;
        editTransparentParent = parent;

        initOverlay(parent, parent1);


        mediaWidget = (RelativeLayout) host.rootView.findViewById(R.id.rlMedia_awesome_toolbar);
        okCancelToolbar = (RelativeLayout) host.rootView.findViewById(R.id.rl_ok_cancel_toolbar);
        RelativeLayout topBar = CreatorActivity.cameraController.getActivity().findViewById(R.id.top_bar);
        // Inflating with top_bar as root attaches a new action bar to it, and each call adds
        // another.
        View editActionBar = View.inflate(topBar.getContext(), R.layout.edit_actionbar, topBar);
        toolbarWidget = editActionBar.findViewById(R.id.holder);
        bindToolbar(toolbarWidget);

        // The edit parent accepts element drags and is raised before the restrict bars are sized
        // to the screen.
        parent.setOnDragListener(new WidgetDragListener());

        parent.bringToFront();

        adjustRestrictBarHeights();
    }

    public void setController(CaptureControlsFragment captureControlsFragment) {
        controller = captureControlsFragment;
    }

    /**
     * Asks whether the current picture should be discarded and acts on the chosen answer
     */
    public void confirmDiscard(final boolean resetEdit) {

        // Defaults cover the case with no changes outside gallery mode: lose-picture message,
        // recapture and discard buttons.
        String message = getResString(R.string.this_picture_will_be_lost_want_to_continue);
        String negativeText = getResString(R.string.recapture);
        String neutralText = getResString(R.string.discard);
        boolean galleryMode = host.isGalleryMode();
        boolean hasEvent = false;
        boolean reaction;

        // Gallery mode without changes offers another photo, or a plain discard when event data
        // exists; hasEvent then sends a discard on to the posts screen and drops the neutral
        // button.
        if (galleryMode && !CreatorActivity.cameraController.isHasChanges()) {
            message = getResString(R.string.do_you_want_to_choose_another_photo);
            negativeText = getResString(R.string.go_to_gallery);
            if (CreatorActivity.cameraController.getEventData() != null) {
                message = getResString(R.string.this_picture_will_be_discarded);
                negativeText = getResString(R.string.discard);
                hasEvent = true;
            } else {
                hasEvent = false;
            }
            reaction = false;
        } else if (CreatorActivity.cameraController.isHasChanges() && !CreatorActivity.cameraController.isReactionMode()) {
            message = getResString(R.string.this_picture_will_be_discarded);
            negativeText = getResString(R.string.recapture);
            reaction = false;
        } else if (CreatorActivity.cameraController.isHasChanges() && CreatorActivity.cameraController.isReactionMode()) {
            message = getResString(R.string.this_picture_will_be_discarded);
            negativeText = getResString(R.string.recapture_reaction);
            reaction = true;
        } else {
            reaction = false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(CreatorActivity.cameraController.getActivity(), R.style.MyThemeDialog);
        final boolean exitToPosts = hasEvent;
        final boolean isReaction = reaction;

        builder.setMessage(message).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.cancel();
            }
        }).setPositiveButton(getResString(R.string.keep_editing), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button discards, and when event data existed it also shows
                // progress, opens MyPostActivity and finishes the current activity.
                if (exitToPosts) {
                    CreatorActivity.cameraController.getActivity().showProgress(false, R.string.discarding);
                }
                discardAndExit(resetEdit, isReaction, exitToPosts);
                dialog.cancel();
                if (exitToPosts) {
                    Intent intent = new Intent(CreatorActivity.cameraController.getActivity(), MyPostActivity.class);
                    CreatorActivity.cameraController.getActivity().startActivity(intent);
                    CreatorActivity.cameraController.getActivity().finish();
                }
            }
        });

        // The neutral discard button exists only without event data and always ends on
        // MyPostActivity.
        if (!hasEvent) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    CreatorActivity.cameraController.getActivity().showProgress(false, R.string.discarding);
                    discardAndExit(resetEdit, isReaction, exitToPosts);
                    dialog.cancel();
                    Intent intent = new Intent(CreatorActivity.cameraController.getActivity(), MyPostActivity.class);
                    CreatorActivity.cameraController.getActivity().startActivity(intent);
                    CreatorActivity.cameraController.getActivity().finish();
                }
            });
        }

        AlertDialog dialog = builder.create();
        // show can fail when the activity window is no longer valid; the failure is logged and no
        // dialog appears.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isFrontCamera() {
        return CreatorActivity.cameraController.getCameraFragment().isFrontCamera();
    }

    public boolean isFlashOn() {
        return host.isFlashOn();
    }

    /**
     * @return whether the controller is active
     */
    public boolean isControllerActive() {
        // The locked flag of the capture controls doubles as the edit-mode state; calling this
        // before setController throws.
        return controller.isLocked();
    }


    public boolean isFlagged() {
        return flagged;
    }

    public boolean areOptionsHolderVisible() {
        // Needs attachEditor first, since the holder is looked up in the edit parent.
        return editTransparentParent.findViewById(R.id.edit_options_holder).getVisibility() == View.VISIBLE;
    }

    public void showCamera() {
        // Media playback stops and creator mode is left before the host's editor bars are hidden
        // and this controller's bars shown, which setBarsVisible skips while a template is up.
        CreatorActivity.cameraController.getActivity().setMediaPlaying(false);
        CreatorActivity.cameraController.getActivity().applyCreatorMode(false);
        host.setEditorBarsVisible(false);
        setBarsVisible(true);
        setActionBarVisible(true);
    }

    public void clearEditLayer() {

        // editTransparentParent and contentLayout are both set by attachEditor, so the one check
        // covers both.
        if (editTransparentParent != null) {
            contentLayout.removeAllViews();
            PageManager.reset();
            editTransparentParent.bringToFront();
        }
    }

    /**
     * Hides the send button and shows the regular post button.
     */
    public void resetSendButton() {

        // Clearing the upload name makes the next export generate a new one.
        uid = null;
        TextView rightbutton;

        if (toolbarWidget != null) {
            rightbutton = toolbarWidget.findViewById(R.id.action_right);
            TextView rightSendButton = toolbarWidget.findViewById(R.id.action_right_send);
            rightSendButton.setVisibility(View.GONE);
            rightbutton.setVisibility(View.VISIBLE);
        }

    }

    void toggleFlash() {
        CreatorActivity.cameraController.getCameraFragment().toggleFlash();
    }

    public void adjustRestrictBarHeights() {

        RelativeLayout top = getTopRestrictBar();
        RelativeLayout bottom = getBottomRestrictBar();

        // Index 1 of the screen size is used as height and index 3 as width.
        int dimens[] = CreatorActivity.cameraController.getScreenSize();
        int screenHeight = dimens[1];
        int screenWidth = dimens[3];
        // The bars split the height left over by a 16:9 frame the full screen width: width 1080
        // gives 1080*16/9 = 1920, so a height of 2340 gives bars of (2340-1920)/2 = 210 px each; a
        // screen shorter than 16:9 gives a negative value.
        int barHeight = (screenHeight - screenWidth * 16 / 9) / 2;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) top.getLayoutParams();
        params.height = barHeight;
        top.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) bottom.getLayoutParams();
        params.height = barHeight;
        bottom.setLayoutParams(params);
    }

    /**
     * Leaves edit mode and returns to the camera
     *
     * @param resetEdit Whether to restart the camera view
     */
    public void finishEditing(boolean resetEdit, boolean creatorActivity) {

        // Event presence is read before anything changes the camera controller's state.
        boolean hasEvent = CreatorActivity.cameraController.getEventData() != null;

        CreatorActivity.cameraController.setPreviewReady(false);

        AppUtils.hideKeyboard(host.getView());

        // Gallery mode is captured before cancelEdit switches it off, and only when resetEdit is
        // set.
        boolean galleryMode = resetEdit ? host.isGalleryMode() : false;

        AppLog.verbose("btn_refuse", "onclick");

        controller.setLocked(false);

        // The camera view is restarted before cancelEdit so editing ends over a live camera.
        if (resetEdit)
            host.startCameraView();

        cancelEdit();

        host.onCameraStateChanged(isFrontCamera());

        CreatorActivity.cameraController.finishRecording(false);

        // The gallery is reopened only for a gallery edit without event data when not leaving to
        // the posts screen.
        if (galleryMode && !hasEvent && !creatorActivity) {
            CreatorActivity.cameraController.getActivity().setGalleryOpen(true);
        }

    }

    /**
     * Sends the current edited image or message up for publishing
     */
    public void exportEditedImage() {

        // The temp file is created even when no image is available, in which case the method
        // returns without writing it.
        tempImageFile = AppUtils.createFile(host.getActivity().getApplicationContext(), CreatorMediaFragment.fileName + ".webp", "TEMP/" + CreatorMediaFragment.fileName);

        if (host.getLastFrameBitmap() != null || host.isGalleryMode()) {

            Bitmap bitmap = host.getLastFrameBitmap();

            // In gallery mode the screenshot of the displayed image is compressed to WEBP at
            // quality 80, decoded back from the file and shown, so the base image is what was
            // actually stored; a null capture ends the export.
            if (host.isGalleryMode()) {
                try (FileOutputStream out = new FileOutputStream(tempImageFile)) {
                    Bitmap bm = captureScreenshot(CreatorMediaFragment.cameraWidth, CreatorMediaFragment.cameraHeight);
                    if (bm == null) {
                        return;
                    }
                    boolean compressionSuccess = bm.compress(Bitmap.CompressFormat.WEBP, 80, out);
                    bitmap = BitmapFactory.decodeFile(tempImageFile.getPath());
                    showScreenshot(bitmap);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {

                // From the camera the last frame goes through the same compress, decode and show
                // steps.
                if (host.getLastFrameBitmap() != null) {
                    try (FileOutputStream out = new FileOutputStream(tempImageFile)) {
                        boolean compressionSuccess = host.getLastFrameBitmap().compress(Bitmap.CompressFormat.WEBP, 80, out);
                        bitmap = BitmapFactory.decodeFile(tempImageFile.getPath());
                        showScreenshot(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Bars and text cursors are hidden so they are not drawn into the overlay capture, and
            // restored once the post is handed over.
            setBarsVisible(false);
            setCursorsVisible(false);


            ImageView screenShotImg = host.getCameraPreviewView().findViewById(R.id.screenShotImg);
            screenShotImg.setVisibility(View.GONE);
            screenShotImg.setVisibility(View.VISIBLE);
            Bitmap overlay = captureView(CreatorMediaFragment.cameraWidth, CreatorMediaFragment.cameraHeight);

            // The merged image takes the base image's size and the overlay is drawn unscaled at
            // the origin, so any part beyond the base bounds is cut off.
            Bitmap merged = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(merged);

            Paint paint = new Paint();
            paint.setAlpha(0xFF);

            canvas.drawBitmap(bitmap, new Matrix(), null);
            canvas.drawBitmap(overlay, new Matrix(), paint);

            // The merged image is written at quality 100, then the Compressor library shrinks it;
            // if compressing fails, the uncompressed file is kept.
            tempImageFile = AppUtils.writeBitmapToFile(tempImageFile, merged, Bitmap.CompressFormat.WEBP, 100);
            try {
                id.zelory.compressor.Compressor c = new id.zelory.compressor.Compressor(host.getActivity());
                tempImageFile = c.compressToFile(tempImageFile);

            } catch (Exception e) {
                e.printStackTrace();
            }

            overlay.recycle();

            // A repeated export keeps the same upload name until it is cleared.
            if (uid == null) {
                uid = AppUtils.generateUploadFileName();
            }

            host.applyCameraLayout();

            AppLog.verbose("AlexUID Image start", uid);

            // The file path serves as both file name and title, and the upload name as thumbnail;
            // the event type is then replaced with the host's saved text.
            final ThumbnailItem mPost = createPostData(tempImageFile.getAbsolutePath(), tempImageFile.getAbsolutePath(), uid);
            mPost.setEventType(host.savedText);


            // "i" marks the post as an image, with the camera controller's change flag, temp path,
            // busy flag and the activity's post target passed along.
            host.publishUserPost(mPost, "i", CreatorActivity.cameraController.isHasChanges(), CreatorActivity.cameraController.getTempPath(), CreatorActivity.cameraController.isBusy(),
                    CreatorActivity.cameraController.getActivity().getPostTarget());

            setBarsVisible(true);

            setCursorsVisible(true);

        }
    }

    /**
     * @param screen whether the text cursors of the editable elements are shown
     */
    public void setCursorsVisible(boolean screen) {

        // Only the elements PageManager returns for the arguments 0 and false are visited; a null
        // list changes nothing, and only EditText views have a cursor to toggle.
        Integer count = 0;
        ArrayList<BaseElement> baseElementItem = PageManager.getPages(count, false);
        if (baseElementItem != null) {
            for (int i = 0; baseElementItem.size() > i; i++) {
                BaseElement baseElementItem1 = baseElementItem.get(i);
                if (baseElementItem1.getView() instanceof EditText) {
                    ((EditText) baseElementItem1.getView()).setCursorVisible(screen);
                }
            }
        }
    }

    @Override
    public void onPageSelected(int i) {
    }

    public void setEditMode(boolean active) {
        controller.setLocked(active);
        // The restrict bars follow the mode but still stay hidden unless the camera controller is
        // paused.
        setRestrictBarsVisible(active);
        if (active) {
            // Only entering edit mode is broadcast, as "ISEDITMODE" through the local broadcast
            // manager.
            Intent intent = new Intent("ISEDITMODE");
            CreatorActivity.localBroadcastManager.sendBroadcast(intent);
        }
    }

    public void refreshLayers() {

        // In edit mode the content layer is raised and the bars shown; otherwise the host shows
        // its editor layout with the content layer.
        if (isControllerActive()) {
            contentLayout.bringToFront();
            setBarsVisible(true);
        } else {
            host.showEditorLayout(true, contentLayout);
        }
        host.setDeleteButtonVisible(true);
        // The camera controller is unlocked and the pager and edit layout hidden, undoing what
        // restoreEditUi showed.
        CreatorActivity.cameraController.setLocked(false);
        if (viewPager != null) {
            viewPager.setVisibility(View.INVISIBLE);
        }
        if (editLayout != null) {
            editLayout.setVisibility(View.INVISIBLE);
        }
    }

    public void setOptionsVisible(boolean visible) {

        if (visible) {
            // Needs attachEditor first, because the options are looked up in the edit parent.
            editTransparentParent.findViewById(R.id.edit_options).setVisibility(View.VISIBLE);
            editTransparentParent.findViewById(R.id.edit_options).bringToFront();
        } else {
            editTransparentParent.findViewById(R.id.edit_options).setVisibility(View.INVISIBLE);
        }
    }

    public ViewCallbacks getTouchListener() {
        return touchListener;
    }

    public void setActionBarVisible(boolean visible) {

        if (toolbarWidget != null) {

            // The action bar is shown only when both edit mode and visible hold; any other call
            // hides it, even visible true outside edit mode.
            if (isControllerActive() && visible) {
                setOptionsVisible(true);
                toolbarWidget.setVisibility(View.VISIBLE);

                // Showing the action bar closes any open option panel, and the activity's top bar
                // appears with its template button hidden.
                editTransparentParent.findViewById(R.id.edit_options_holder).setVisibility(View.GONE);
                editTransparentParent.findViewById(R.id.edit_options_holder).bringToFront();

                CreatorActivity.cameraController.getActivity().findViewById(R.id.top_bar).setVisibility(View.VISIBLE);
                CreatorActivity.cameraController.getActivity().setTemplateButtonHidden(true);

            } else {
                setOptionsVisible(false);
                toolbarWidget.setVisibility(View.GONE);

                // Hiding removes the options, toolbar and top bar and gives the template button
                // back.
                CreatorActivity.cameraController.getActivity().findViewById(R.id.top_bar).setVisibility(View.GONE);
                CreatorActivity.cameraController.getActivity().setTemplateButtonHidden(false);
            }
        }
    }

    private boolean attached = false;
    private boolean textEditRollbackEnabled = false;

    public void attach(RelativeLayout parent, RelativeLayout parent1, NonSwipableViewPager pager) {
        // Same as attachEditor, and the attached flag is left unchanged.
        attachEditor(parent, parent1, pager);
    }

    public boolean isAttached() {
        return attached;
    }

    public void setAttached(boolean value) {
        attached = value;
    }

    public void setTool(CaptureControlsFragment tool) {
        setController(tool);
    }

    /** The layer the image's elements are placed on. */
    public RelativeLayout getElementLayout() {
        return getContentLayout();
    }

    public CreatorMediaFragment.SelectionManager getSelectionManager() {
        return host.getSelectionManager();
    }

    /** Closes the element being edited and its option panels. */
    public void closeEditor() {
        if (overlayListener != null) {
            // The edit bar built in initOverlay has an empty dismiss, so only the options are
            // hidden.
            overlayListener.dismiss();
        }
        setOptionsVisible(false);
    }

    /** Shows (true) or hides (false) the edit options of the image page. */
    public void handleAction(int action, boolean value) {
        setOptionsVisible(value);
    }


    public void pause() {
        WelderexHelper.hideKeyboard(host.getView());
    }

    /** Undo is possible while elements were added to the image. */
    public boolean canUndo() {
        // True as soon as the content layer holds any child view.
        return getContentLayout() != null && getContentLayout().getChildCount() > 0;
    }

    public void setTextEditRollbackEnabled(boolean value) {
        textEditRollbackEnabled = value;
    }

    private EventsDTO events;

    /** Size of the image canvas, width then height. */
    public int[] getCanvasSize() {
        RelativeLayout canvas = getContentLayout();
        // Before attachEditor the screen size is returned; a content layer not yet laid out
        // reports 0 by 0.
        if (canvas == null) {
            return CreatorActivity.cameraController.getScreenSize();
        }
        return new int[]{canvas.getWidth(), canvas.getHeight()};
    }

    /** The templates (events) offered on the image page; show opens the options. */
    public void setEvents(EventsDTO events, boolean show) {
        // The events are stored and the edit options shown or hidden in the same call.
        this.events = events;
        setOptionsVisible(show);
    }
}
