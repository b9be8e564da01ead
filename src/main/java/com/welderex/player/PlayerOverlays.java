/*
 * Keeps the overlay elements stored in PageManager in step with video progress. showUpTo and
 * renderOverlays add the elements registered for each progress step into the container, and
 * seekToPosition rebuilds the container from scratch for a new step. currentPosition and
 * previousPosition track how far drawing has gone, with -1 in previousPosition meaning the next
 * showUpTo draws one step only. The other methods walk PageManager's music widgets to seek, pause,
 * release or resync them, reading the owning AndroidPlayer's paused state when one was given.
 */
package com.welderex.player;

import android.view.ViewGroup;

import com.welderex.creator.PageManager;
import com.welderex.creator.WidgetDragListener;
import com.welderex.element.BaseElement;
import com.welderex.element2.DraggableGifView;
import com.welderex.element2.MusicWidget;
import com.welderex.ui.CreatorMediaFragment;
import com.welderex.utils.AppLog;

import com.google.gson.JsonObject;

import java.util.ArrayList;

public class PlayerOverlays {
    /**
     * View group the overlay views are added to; setContainer replaces it.
     */
    private ViewGroup container;

    /**
     * Step set most recently; previousPosition is where the next showUpTo starts drawing.
     */
    private int currentPosition = 0;
    private int previousPosition = 0;

    /**
     * Null with the one-argument constructor; renderOverlays and updateComponentsWithOwner then
     * fall back to defaults instead of the player's state.
     */
    private AndroidPlayer owner;

    public PlayerOverlays(ViewGroup container) {
        this.owner = null;
        this.setContainer(container, false);
    }

    public PlayerOverlays(ViewGroup container, AndroidPlayer player) {
        this.setContainer(container, false);
        this.owner = player;
    }

    /**
     * Only the enableDrag path installs a WidgetDragListener; both constructors pass false.
     */
    public void setContainer(ViewGroup container, boolean enableDrag) {
        this.container = container;
        if (enableDrag) {
            container.setOnDragListener(new WidgetDragListener());
        }
    }

    /**
     * Stores hf and the head time in seconds (headTime 2500 gives 2.5), layers the element by
     * headFrame, registers it with PageManager for that step, and removes its view from the
     * container.
     */
    public void finishOverlay(final BaseElement overlayElement, final int headFrame, final float headTime) {
        if (overlayElement == null) {
            return;
        }

        overlayElement.putProperty("hf", headFrame);
        overlayElement.putProperty("ht", (headTime / 1000));

        overlayElement.setLayer(headFrame);
        PageManager.addPage(headFrame, overlayElement, true);

        container.removeView(overlayElement.getView());
    }

    /**
     * Components get stopPlayer and then releasePlayer, in that order, before the views are
     * dropped.
     */
    public void clearAll() {
        startComponents();
        stopComponents();
        container.removeAllViews();
    }

    /**
     * Sets the pan of every music widget to the given left and right values.
     */
    void applyVolume(float left, float right) {
        if (PageManager.getWidgets().size() > 0) {
            for (int i = 0; i < PageManager.getWidgets().size(); i++) {
                PageManager.getWidgets().get(i).setPan(left, right);
            }
        }
    }

    /**
     * Scans steps from start up to end - 1 and stops at the first one holding a paused element,
     * moving the position there and calling PageManager.mapScale for it; nothing changes if none
     * is found.
     */
    public void stopAtFirstOverlay(int start, int end) {

        for (double frame = start; frame < end; frame++) {
            ArrayList<BaseElement> overlaysToPerform = PageManager.getPages((int) frame, false);
            if (overlaysToPerform != null) {
                for (int i = 0; i < overlaysToPerform.size(); i++) {
                    BaseElement overlay = overlaysToPerform.get(i);
                    if (overlay != null)
                        if (overlay.isPaused()) {
                            setPosition((int) frame);
                            PageManager.mapScale((int) frame, start, false);
                            return;
                        }
                }
            }
        }
    }

    /**
     * Draws every step from previousPosition to FrameCount inclusive, e.g. previous 3 and
     * FrameCount 5 draws 3, 4 and 5; nothing is drawn when FrameCount is smaller. After
     * setPosition(-1) only FrameCount is drawn and previousPosition returns to 0.
     */
    public void showUpTo(int FrameCount) {

        if (previousPosition == -1) {
            previousPosition = 0;
            renderOverlays(FrameCount);
        } else {
            for (int frame = previousPosition; frame <= FrameCount; frame++) {
                renderOverlays(frame);
            }
        }
    }

    /**
     * Acts only on elements whose properties hold a true convid flag, setting the shared
     * videoPlayer to full or zero volume. Any exception, including a missing player, is printed
     * and ignored.
     */
    private void applyOverlayVolume(BaseElement overlay, boolean fullVolume) {
        JsonObject properties = null;
        try {
            properties = overlay.getProperties(null);

            if (properties.has("convid") && !properties.get("convid").isJsonNull() && properties.get("convid").getAsBoolean()) {

                if (fullVolume) {
                    CreatorMediaFragment.videoPlayer.setVolume(1, 1);

                } else {
                    CreatorMediaFragment.videoPlayer.setVolume(0, 0);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Animated elements receive the owner's paused state and head step, or not-paused and the step
     * itself without an owner, and silence the video when flagged. A paused element moves the
     * position one step on. Static elements restore video volume when flagged, only while a shared
     * videoPlayer exists.
     */
    private void renderOverlays(final int positionToDraw) {
        // local animated overlays
        ArrayList<BaseElement> overlaysToPerform = PageManager.getPages((Integer) positionToDraw, false);
        if (overlaysToPerform != null) {
            for (int i = 0; i < overlaysToPerform.size(); i++) {
                BaseElement overlay = overlaysToPerform.get(i);
                if (overlay != null) {
                    if (owner != null) {
                        overlay.addToContainerAnimated(container, positionToDraw, owner.isPaused(), owner.getProgressMax());
                        applyOverlayVolume(overlay, false);
                    } else {
                        overlay.addToContainerAnimated(container, positionToDraw, false, positionToDraw);
                    }


                    if (overlay.isPaused()) {
                        setPosition(positionToDraw + 1);
                    }
                }
            }
        }

        // non animated overlays
        overlaysToPerform = PageManager.getPages(positionToDraw, true);

        if (overlaysToPerform != null) {
            for (int i = 0; i < overlaysToPerform.size(); i++) {
                BaseElement overlay = overlaysToPerform.get(i);
                if (overlay != null) {
                    try {
                        overlay.addToContainer(container, positionToDraw);

                        if (CreatorMediaFragment.videoPlayer != null) {
                            applyOverlayVolume(overlay, true);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    public void removeAllViews() {
        container.removeAllViews();
    }

    /**
     * Each pass resets to single-step mode and draws step i, so steps 0 to dragPosition are each
     * drawn once. Widgets then seek to the same point in ms, e.g. step 50 gives 2000 ms.
     */
    public void seekToPosition(final int dragPosition, boolean isPlaying) {
        this.removeAllViews();

        for (int i = 0; i <= dragPosition; i++) {
            this.setPosition(-1);
            this.showUpTo(i);
        }

        setPosition(dragPosition);

        int seekValue = (int) (dragPosition / 0.025);

        setComponentPosition(seekValue);
        setTagProgress(seekValue, isPlaying);
    }

    /**
     * Seeks every music widget to the given milliseconds.
     */
    void setComponentPosition(int mills) {
        if (PageManager.getWidgets().size() > 0) {
            for (int i = 0; i < PageManager.getWidgets().size(); i++) {
                PageManager.getWidgets().get(i).seekTo(mills);
            }
        }
    }

    /**
     * Calls stopPlayer on every music widget.
     */
    void startComponents() {
        if (PageManager.getWidgets().size() > 0) {
            for (int i = 0; i < PageManager.getWidgets().size(); i++) {
                PageManager.getWidgets().get(i).stopPlayer();
            }
        }
    }

    /**
     * For each widget the pending path is applied before onRelease is called.
     */
    void pauseComponents() {
        if (PageManager.getWidgets().size() > 0) {
            for (int i = 0; i < PageManager.getWidgets().size(); i++) {
                MusicWidget widget = PageManager.getWidgets().get(i);
                widget.applyPendingPath();
                widget.onRelease();
            }
        }
    }

    public void refreshAll() {
        pauseComponents();
        updateComponentsWithOwner();
    }

    /**
     * Copies the owner's paused flag to each widget when there is an owner, makes the page
     * listener visible, and syncs each widget to the current step. With no widgets nothing
     * happens, the listener included.
     */
    void updateComponentsWithOwner() {

        if (PageManager.getWidgets().size() > 0) {
            for (int i = 0; i < PageManager.getWidgets().size(); i++) {
                MusicWidget widget = PageManager.getWidgets().get(i);
                if (owner != null) {
                    widget.setPaused(owner.isPaused());
                }

                if (PageManager.getListener() != null) {
                    PageManager.getListener().setVisible(true);
                }
                widget.syncProgress(getCurrentPositionValue());
            }
        }


    }

    /**
     * Calls pausePlayer on every widget; AndroidPlayer.pause uses it to halt widgets together with
     * the video.
     */
    void resumeComponents() {
        if (PageManager.getWidgets().size() > 0) {
            for (int i = 0; i < PageManager.getWidgets().size(); i++) {
                PageManager.getWidgets().get(i).pausePlayer();
            }
        }
    }

    /**
     * Does nothing unless playing is true; then each child whose tag is a DraggableGifView gets
     * rewindFrame(time). Every child's tag must be a BaseElement or null, or the cast throws.
     */
    public void setTagProgress(int time, boolean playing) {


        if (!playing) {
            return;
        }
        int count = container.getChildCount();


        for (int i = 0; i < count; i++) {
            BaseElement tag = (BaseElement) container.getChildAt(i).getTag();

            if (tag != null && tag instanceof DraggableGifView) {
                DraggableGifView gif = ((DraggableGifView) tag);
                if (playing) {
                    gif.rewindFrame(time);
                } else {
                    gif.playAnimation(time);
                }
            }
        }
    }


    /**
     * Releases, unpages and unregisters the widget at index; negative or out-of-range indexes are
     * ignored.
     */
    void releaseComponent(int index) {
        if (index >= 0) {
            if (PageManager.getWidgets().size() > index) {
                MusicWidget widget = PageManager.getWidgets().get(index);
                widget.releasePlayer();
                PageManager.removePage(widget);
                PageManager.removeWidget(widget);
            }

        }
    }

    /**
     * Widgets first apply pending paths and release, then seek to 0 ms, then take the owner's
     * paused state and the current step.
     */
    void resetPosition() {
        pauseComponents();
        setComponentPosition(0);
        updateComponentsWithOwner();
    }

    /**
     * Releases each widget's player but keeps the widgets registered, unlike clearComponents.
     */
    void stopComponents() {
        if (PageManager.getWidgets().size() > 0) {
            for (int i = 0; i < PageManager.getWidgets().size(); i++) {
                PageManager.getWidgets().get(i).releasePlayer();
            }
        }
    }

    /**
     * Releases each widget's player and removes its page, then drops all widgets from PageManager
     * in one call.
     */
    void clearComponents() {
        if (PageManager.getWidgets().size() > 0) {
            for (int i = 0; i < PageManager.getWidgets().size(); i++) {
                MusicWidget widget = PageManager.getWidgets().get(i);
                widget.releasePlayer();
                PageManager.removePage(widget);
            }

            PageManager.removeWidgets();
        }
    }

    public int getCurrentPositionValue() {
        return currentPosition;
    }

    // -1 makes the next showUpTo render only the requested frame.
    public void setPosition(int position) {
        if (position == -1) {
            previousPosition = position;
        } else if (position == 0) {
            // Zero resets both counters, so the next showUpTo starts drawing at step 0.
            currentPosition = 0;
            previousPosition = 0;
        } else {
            // Any other value becomes currentPosition; previousPosition takes the old
            // currentPosition, or position - 1 after a -1 reset, e.g. after -1 a call with 7 gives
            // previous 6 and current 7.
            if (previousPosition == -1) {
                previousPosition = position - 1;
            } else {
                previousPosition = currentPosition;
            }

            currentPosition = position;
        }

        AppLog.verbose("dev_trace", "" + currentPosition);

    }
}
