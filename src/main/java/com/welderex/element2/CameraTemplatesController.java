/*
 * Runs the camera screen's horizontal template carousel: a snapping RecyclerView that first shows
 * the templates cached on the device, then fetches a fresh list by key, keeps only entries whose
 * major template type is -1, shows them and caches them again. When a scroll comes to rest, the
 * inner scroll listener asks the snap helper which item is centred and passes it to selectTemplate
 * if it differs from selectedPosition. selectTemplate shows the template's name, resets the
 * activity and camera controller, and then turns on hands-free mode, opens a detail screen, or
 * applies the event directly. Touches from the record fragment are forwarded to the list, and
 * consumesTouch reports whether hands-free mode is on.
 */
package com.welderex.element2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.welderex.CreatorActivity;
import com.welderex.api.EventApi;
import com.welderex.model.EventsDTO;
import com.welderex.model.EventsDataDTO;
import com.welderex.template.TemplateDetailActivity;
import com.welderex.ui.CameraRecordFragment;
import com.welderex.utils.AppLog;
import com.welderex.utils.WelderexHelper;
import com.live.hootout.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's selection callback and as the record fragment's touch handler, so the
 * camera screen can send touches here and ask whether they should be consumed.
 */
public class CameraTemplatesController implements
        TemplateAdapter.OnSelectedListener,
        CameraRecordFragment.RecordTouchHandler {

    RecyclerView templatesRecyclerView;
    LinearLayoutManager layoutManager;

    private SpacingDecoration spacingDecoration;
    private TemplateAdapter adapter;
    private TextView templateNameView;

    private SnapHelper snapHelper;

    private HintListener hintListener;

    private Button hideButton;

    private static final String TAG = "a0";
    /**
     * True only while the selected template's tag is Handsfree; consumesTouch returns it, and each
     * selectTemplate call clears it before checking the new template.
     */
    private boolean handsFreeMode = false;

    /**
     * Adapter position most recently passed to selectTemplate. It is shared with
     * TemplateScrollListener, whose constructor resets it to 0, and it is compared on every idle
     * scroll so that settling again on the same item does nothing.
     */
    private int selectedPosition;

    public CameraTemplatesController(final CreatorActivity activity) {
        templatesRecyclerView = activity.findViewById(R.id.camera_templates_recycler_view);

        // One slot is the item size plus a margin on each side, so a 60 px item with an 8 px
        // margin gives 76 px.
        float width = activity.getResources().getDimensionPixelSize(R.dimen.camera_templates_item_width_height) +
                (activity.getResources().getDimensionPixelSize(R.dimen.camera_template_item_margin) * 2f);
        spacingDecoration = new SpacingDecoration((int) width);

        templateNameView = activity.findViewById(R.id.text_current_template_name);
        activity.isCaptureButtonPressed();

        // The adapter's selection callback ignores index -1 and posts the bind work to the list's
        // message queue, so it runs after the current event or layout pass has finished.
        TemplateAdapter.OnSelectedListener listener = (EventsDataDTO dto, int index) -> {
            if (templatesRecyclerView != null && index != -1) {
                templatesRecyclerView.post(new BindItemRunnable(this, index));
            }
        };

        TemplateAdapter.AdapterBuilder builder = new TemplateAdapter.AdapterBuilder();
        // The adapter starts with the list stored by saveCameraSliderTemplates in onDataLoaded
        // below, so the carousel has items before the network answer arrives.
        builder.withItems(WelderexHelper.getCameraSliderTemplates(activity));
        builder.withListener(listener);

        adapter = builder.build();

        new androidx.recyclerview.widget.LinearSmoothScroller(activity) {};

        layoutManager = new LinearLayoutManager(
                activity,
                LinearLayoutManager.HORIZONTAL,
                false);

        // The snap helper settles every fling so that one item sits in the centre;
        // findCenteredPosition depends on this to know which template is selected.
        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(templatesRecyclerView);

        templatesRecyclerView.addItemDecoration(spacingDecoration);

        // The view's starting visibility constant is stored as its tag.
        templatesRecyclerView.setTag(templatesRecyclerView.getVisibility());
        templatesRecyclerView.setLayoutManager(layoutManager);
        templatesRecyclerView.setAdapter(adapter);

        // Each TemplateScrollListener constructor resets selectedPosition to 0, which matches the
        // scroll to position 0 below, so the first idle state on item 0 does not apply it again.
        templatesRecyclerView.addOnScrollListener(new TemplateScrollListener(activity));

        // This runs once, after the first layout, and then removes itself. It pads both ends by
        // half of the screen width minus one slot, so the first and last items can stop in the
        // centre.
        templatesRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float width = activity.getResources().getDimensionPixelSize(R.dimen.camera_templates_item_width_height) +
                        (activity.getResources().getDimensionPixelSize(R.dimen.camera_template_item_margin) * 2f);

                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                // For example, a 1080 px screen and a 76 px slot give (1080 - 76) / 2 = 502 px of
                // padding on each side.
                int padding = (int) ((metrics.widthPixels - width) / 2f);
                templatesRecyclerView.setPadding(padding, 0, padding, 0);
                templatesRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // After a 100 ms delay the list jumps back to the first template, which keeps what is
        // shown in line with selectedPosition 0.
        templatesRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                templatesRecyclerView.scrollToPosition(0);
            }
        }, 100);

        templatesRecyclerView.addOnScrollListener(new TemplateScrollListener(activity));

        // The loading and error callbacks are empty, so if the fetch fails the carousel simply
        // keeps its cached items.
        new EventApi(TAG) {
            @Override
            protected void showLoading() {

            }

            @Override
            protected void hideLoading() {

            }

            @Override
            public void onError() {

            }

            @Override
            public void onDataLoaded(Object data) {
                EventsDTO eventsDTO = (EventsDTO) data;
                if (eventsDTO != null && eventsDTO.getEventsList() != null) {
                    List<EventsDataDTO> temp = new ArrayList<>();
                    for (int i = 0; i < eventsDTO.getEventsList().size(); i++) {
                        EventsDataDTO dto = eventsDTO.getEventsList().get(i);
                        // Only entries whose major template type is -1 are kept; entries with a
                        // null type are dropped.
                        if (dto.getMajorTemplateType() != null && dto.getMajorTemplateType().intValue() == -1)
                            temp.add(dto);
                    }
                    // setTemplates ignores an empty list, so an empty reply leaves the carousel
                    // unchanged, while the cache below is overwritten with that list anyway.
                    setTemplates(temp);
                    WelderexHelper.saveCameraSliderTemplates(activity, temp);
                }
            }
        }.getEventDataByKey("#WelderexTrending");

        // The hint listener is the activity itself, so CreatorActivity must implement
        // HintListener.
        hintListener = activity;
    }

    /**
     * Selects the required template.
     *
     * @param activity Activity used for context.
     * @param index Index of the next template to select.
     */
    private void selectTemplate(CreatorActivity activity, int index) {
        // index must be a valid adapter position, because the item's tags are read straight away.
        EventsDataDTO selectedEvent = adapter.getItem(index);

        String showTagForEvent = selectedEvent.getEventTags();

        // The CAMERA_TEMPLATES_NO_TEMPLATE tag marks the "no template" entry; for that entry
        // showTemplateName receives null and fades the name out.
        boolean noTemplate = showTagForEvent
                .equals("CAMERA_TEMPLATES_NO_TEMPLATE");

        String tag = noTemplate ? null : showTagForEvent;
        showTemplateName(tag);

        // The activity's event is reset first, and finishTemplate is passed true for any real
        // template and false for the no-template entry.
        activity.resetEvent(true);
        activity.finishTemplate(selectedEvent == null || (selectedEvent != null
                && !selectedEvent.getEventTags().equals("CAMERA_TEMPLATES_NO_TEMPLATE")));
        // Before the branches below run, the camera controller is put into the given mode, the
        // back button is shown, the controller is deactivated and hands-free mode is cleared; each
        // branch then sets only what it needs.
        CreatorActivity.cameraController.getModeController().setMode(72619);
        CreatorActivity.cameraController.getActivity().setBackButtonVisible(true);
        CreatorActivity.cameraController.setActive(false);
        handsFreeMode = false;

        if (selectedEvent != null && !selectedEvent.getEventTags().equals("CAMERA_TEMPLATES_NO_TEMPLATE")) {
            // Handsfree templates show the tap-to-record hint and turn on hands-free mode, so
            // consumesTouch then returns true.
            if (selectedEvent.getEventTags().equals("Handsfree")) {
                if (hintListener != null) {
                    hintListener.onHintChanged(activity
                            .getResources()
                            .getString(R.string.tap_to_record));
                }

                handsFreeMode = true;
            } else if (selectedEvent.getMajorTemplateType().intValue() == 2) {
                Intent contentPreviewIntent = new Intent(activity, TemplateDetailActivity.class);
                contentPreviewIntent.putExtra("TEMPLATEVIDURL", selectedEvent.getContentId());
                contentPreviewIntent.putExtra("TEMPLATEIMGURL", selectedEvent.getPath());
                contentPreviewIntent.putExtra("IS_EVENTAPPLIEDMODE", true);
                contentPreviewIntent.putExtra("eventDetailsDTO", selectedEvent);
                contentPreviewIntent.putExtra("IS_REPLYMODE", false);
                contentPreviewIntent.putExtra("CHANNELS", "");
                contentPreviewIntent.putExtra("parentId", 0);
                contentPreviewIntent.putExtra("BACKFROM_ACTIVITY", "SEARCH_ACTIVITY");
                // REORDER_TO_FRONT brings an existing TemplateDetailActivity forward instead of
                // stacking a new copy of it.
                contentPreviewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(contentPreviewIntent);
            } else {
                // Any other real template is applied to the activity directly.
                activity.applyEventData(selectedEvent, true);
            }
        }
    }

    private void showTemplateName(String name) {
        // null fades the label out. Other text is set and faded in; if that text is the
        // no-template marker itself, it is then faded out again at once.
        if(name != null) {
            templateNameView.setText(name);
            fadeInTemplateName();

            if (!name.equals("CAMERA_TEMPLATES_NO_TEMPLATE"))
                return;
        }

        fadeOutTemplateName();
    }

    /**
     * Sets available templates for user.
     */
    private void setTemplates(List<EventsDataDTO> events) {
        if (events != null && !events.isEmpty()) {
            updateAdapter(events);
        }
    }

    /**
     * Updates templates recycler view.
     *
     * @param events List of templates.
     */
    private void updateAdapter(List<EventsDataDTO> events) {
        // notifyDataSetChanged rebinds every visible item, because the whole list may have
        // changed.
        if (adapter != null) {
            // Update dataset.
            adapter.setItems(events);
            // Notify view.
            adapter.notifyDataSetChanged();
        }
    }

    private int findCenteredPosition() {
        // Returns -1 when the snap helper finds no view to snap to, for example when the list is
        // empty or has not been laid out yet.
        View centerView = snapHelper.findSnapView(layoutManager);
        if (centerView == null)
            return -1;

        return layoutManager.getPosition(centerView);
    }

    /**
     * Sends touches from the record area to the list, so a swipe there scrolls the carousel.
     */
    @Override
    public void onTouchEvent(MotionEvent event) {
        // Delegate input to the recycler view.
        templatesRecyclerView.onTouchEvent(event);
    }

    /**
     * Only logs valid indices; the adapter is built with the lambda from the constructor, not with
     * this method.
     */
    @Override
    public void onSelected(EventsDataDTO dto, int index) {
        if(index != -1) {
            AppLog.verbose("SELECTED_INDEX", index + "");
        }
    }

    /**
     * true only while a Handsfree template is selected.
     */
    @Override
    public boolean consumesTouch() {
        return handsFreeMode;
    }

    /**
     * Hides the carousel and the button, then runs the highlight and state hooks.
     */
    public void hideAllViews() {
        this.hideRecyclerView();
        this.clearHighlight();
        this.hideButton();
        this.resetState();
    }

    private void clearHighlight() {
    }

    private void hideButton() {
        if (hideButton != null) {
            hideButton.setVisibility(View.GONE);
        }
    }

    private void hideRecyclerView() {
        if (templatesRecyclerView != null) {
            templatesRecyclerView.setVisibility(View.GONE);
        }
    }

    private void resetState() {

    }

    /**
     * Only the carousel is shown again; the button stays in whatever state it was left in.
     */
    public void showAllViews() {
        showRecyclerView();
    }

    private void showRecyclerView() {
        if (templatesRecyclerView != null) {
            templatesRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void fadeInTemplateName() {
        if (templateNameView != null) {
            templateNameView.setVisibility(View.VISIBLE);
            // Alpha is reset to 0 so that the fade always starts from fully transparent, even if a
            // fade-out was still running.
            templateNameView.setAlpha(0f);
            templateNameView.animate().alpha(1.0f).setDuration(750).setListener(
                    new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);

                            templateNameView.clearAnimation();
                        }
                    }
            ).start();
        }
    }

    /**
     * Visibility becomes GONE only in onAnimationEnd, so the label stays laid out while it fades
     * over 750 ms.
     */
    private void fadeOutTemplateName() {
        if (templateNameView != null) {
            templateNameView.animate()
                    .alpha(0f)
                    .setDuration(750)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            templateNameView.clearAnimation();
                            templateNameView.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }

    /**
     * Smooth-scrolls to the first item; when the scroll comes to rest, the idle handler selects
     * item 0 if it differs from selectedPosition.
     */
    public void scrollToStart() {
        this.templatesRecyclerView.smoothScrollToPosition(0);
    }

    /**
     * Turns "scroll came to rest" into a template selection, and shares selectedPosition with the
     * outer controller.
     */
    private class TemplateScrollListener extends RecyclerView.OnScrollListener {

        /**
         * The activity is held weakly so the listener does not keep it alive; an activity that has
         * been collected stops any further selection.
         */
        private WeakReference<CreatorActivity> activityRef;

        public TemplateScrollListener(CreatorActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            selectedPosition = 0;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            handleScrollState(newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        /**
         * Handles scroll state of the recycler view.
         *
         * @param newState The updated scroll state.
         */
        private void handleScrollState(int newState) {
            // Only SCROLL_STATE_IDLE counts, so a drag or fling in progress never selects anything
            // part-way through.
            if (isIdleState(newState)) {
                CreatorActivity activity = this.activityRef.get();
                if (activity == null) {
                    return;
                }

                int position = findCenteredPosition();

                if (position == -1) {
                    return;
                }

                // For example, a fling from item 0 that comes to rest on item 3 sets
                // selectedPosition to 3 and applies template 3; settling on 3 again does nothing.
                if (position != selectedPosition) {
                    selectedPosition = position;
                    selectTemplate(activity, selectedPosition);
                }
            }
        }

        /**
         * Whether or not new scroll state indicates an idle state.
         *
         * @param newState The updated scroll state.
         * @return True if scroll state is idle.
         */
        private boolean isIdleState(int newState) {
            return newState == RecyclerView.SCROLL_STATE_IDLE;
        }
    }

    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        public SpacingDecoration(float width) {

        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int width = parent.getWidth();
        }
    }

    /**
     * Called each time template hint needs to be changed.
     */
    public interface HintListener {

        /**
         * Notifies the listener of the selected hint text.
         *
         * @param text The hint text to apply.
         */
        void onHintChanged(String text);
    }
}
