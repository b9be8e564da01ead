package com.welderex.creator;

import android.view.DragEvent;
import android.view.View;

import com.welderex.element.BaseElement;
import com.welderex.element2.ElementView;

/**
 * Serves as the drag listener of a drop target: each ACTION_DRAG_LOCATION event records a top-left
 * position that centres the dragged view on the touch point, and ACTION_DROP moves the dragged
 * view there, makes it visible, notifies its ElementView tag and saves the position together with
 * the target's screen location.
 */
public class WidgetDragListener implements View.OnDragListener {




    /**
     * Starting value of 21 is used for the drop if no ACTION_DRAG_LOCATION event arrived before
     * it.
     */
    float dX = 21;
    float dY = 21;




    /**
     * The element saves its own position, scaled from the drop coordinates and the target's screen
     * location.
     */
    private static void dispatchDrop(BaseElement element, float dX, float dY, int[] position) {
        element.savePositionScaled(element, dX, dY, position);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Handle each of the expected events
        View draggedView = (View) event.getLocalState();
        int action = event.getAction();
        switch (action) {

            case DragEvent.ACTION_DRAG_STARTED:
                // Returning true here is what makes the system send this listener the later events
                // of the drag.
                return true;
            case DragEvent.ACTION_DROP:
                if (draggedView != null) {

                    draggedView.setX(dX);
                    draggedView.setY(dY);

                    // The dragged view's tag must be an ElementView or null; any other tag type
                    // makes this cast throw.
                    ElementView elementView = (ElementView) draggedView.getTag();

                    draggedView.setVisibility(View.VISIBLE);
                    if (elementView != null) {
                        elementView.notifyDragEnd();
                    }

                    if (elementView != null) {
                        int[] pos = new int[2];
                        // The target's on-screen position is passed along so the drop offset can
                        // be related to the screen.
                        v.getLocationOnScreen(pos);
                        dispatchDrop(elementView, dX, dY, pos);
                    }
                }

                return false;
            case DragEvent.ACTION_DRAG_ENDED: {
                break;
            }
            case DragEvent.ACTION_DRAG_ENTERED:

                break;

            case DragEvent.ACTION_DRAG_EXITED:

                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                View draggedView2 = (View) event.getLocalState();
                // Centers on the touch point. Width and height are halved with integer division.
                // For a touch at (300, 400) on a 100x50 view: dX = 300 - 50 = 250 and dY =
                // 400 - 25 = 375.
                dX = event.getX() - draggedView2.getWidth()/2;
                dY = event.getY() -draggedView2.getHeight()/2 ;

                break;

        }

        return true;
    }
}
