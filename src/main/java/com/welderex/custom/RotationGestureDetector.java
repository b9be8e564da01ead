/*
 * Tracks a two-finger twist on a view and reports a running angle in degrees to a listener.
 * onTouchEvent records the first and second pointer ids, takes both pointers' screen positions
 * when the second finger lands, and on each move measures how far the line between them has
 * turned, added to the rotation held when that finger went down. beginRotation and endRotation
 * bracket the gesture through isRotating and rotationAccepted, so onRotationEnd follows only an
 * onRotationBegin that returned true. Positions come from getPointerLocation, which accounts for
 * the view's own rotation.
 */
package com.welderex.custom;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class RotationGestureDetector {
    private final OnRotationGestureListener listener;
    private int primaryPointerId;
    private int secondaryPointerId;
    /**
     * Total angle exposed through getRotation; it is not reset between gestures and becomes
     * baseRotation at the next second-finger down, so angles add up across gestures.
     */
    private float rotation;
    private PointF secondPointerStart = new PointF();
    private PointF primaryPointerStart = new PointF();
    private float baseRotation;
    private boolean isRotating;
    /**
     * Holds what onRotationBegin returned and decides whether endRotation calls onRotationEnd.
     */
    private boolean rotationAccepted;
    private View view;
    public interface OnRotationGestureListener {
        boolean onRotationBegin(RotationGestureDetector detector);
        void onRotationEnd(RotationGestureDetector detector);
        boolean onRotate(RotationGestureDetector detector);
    }

    public RotationGestureDetector(OnRotationGestureListener listener,View view) {
        this.listener = listener;
        primaryPointerId = -1;
        secondaryPointerId = -1;
        this.view =view;
    }
    /**
     * Takes the direction of each line from c to p with atan2 and returns the negated difference
     * in degrees, folded into -180..180. Example: start line at 0 rad and current line at pi/2
     * give angle1 - angle2 = -90 degrees, so 90 is returned.
     */
    private float angleBetween(PointF p1, PointF c1, PointF p2, PointF c2) {
        float angle1 = (float) Math.atan2(p1.y - c1.y, p1.x - c1.x);
        float angle2 = (float) Math.atan2(p2.y - c2.y, p2.x - c2.x);

        // Java's % keeps the sign, so the value lies in -360..360 and the two checks fold it, for
        // example -350 to 10 and 270 to -90.
        float angle = ((float) Math.toDegrees(angle1 - angle2)) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;
        return -angle;
    }
    /**
     * If the listener declined the start, only isRotating is reset here.
     */
    private void endRotation() {
        if (!isRotating) return;

        if (rotationAccepted) {
            listener.onRotationEnd(this);
            rotationAccepted = false;
        }
        isRotating = false;
    }
    private void beginRotation() {
        isRotating = true;
        rotationAccepted = listener.onRotationBegin(this);
    }
    public float getRotation() {
        return rotation;
    }
    // Maps a pointer to screen coordinates, taking the view's rotation into account
    void getPointerLocation(MotionEvent event,int pointerId,PointF pointer){
        int[] point = new int[]{0, 0};
        view.getLocationOnScreen(point);
        int index = event.findPointerIndex(pointerId);
        float x = event.getX(index), y = event.getY(index);
        float viewRotation = view.getRotation();
        double angle = Math.toDegrees(Math.atan2(y, x)) + viewRotation;
        float radius = PointF.length(x, y);
        float newX = (float) (radius * Math.cos(Math.toRadians(angle)));
        float newY = (float) (radius * Math.sin(Math.toRadians(angle)));
        pointer.set(newX + point[0], newY + point[1]);
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                primaryPointerId = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                secondaryPointerId = event.getPointerId(event.getActionIndex());
                // Snapshot taken so the angle measured during this gesture adds on to the earlier
                // total.
                baseRotation = rotation;
                getPointerLocation(event,primaryPointerId,primaryPointerStart);
                getPointerLocation(event,secondaryPointerId,secondPointerStart);
                break;
            case MotionEvent.ACTION_MOVE:
                // The begin callback fires on the first move that sees two pointers, not at
                // pointer down.
                if (event.getPointerCount() >= 2) {
                    if (!isRotating) {
                        beginRotation();
                    }
                }
                if (primaryPointerId != -1 && secondaryPointerId != -1) {
                    PointF secondPointerNew = new PointF();
                    PointF primaryPointerNew = new PointF();
                    getPointerLocation(event, primaryPointerId, primaryPointerNew);
                    getPointerLocation(event,secondaryPointerId,secondPointerNew);
                    rotation = angleBetween(secondPointerStart, primaryPointerStart, secondPointerNew, primaryPointerNew);
                    // Wraps the total into -360..360 with its sign kept, for example 350 + 20
                    // gives 10.
                    rotation = (baseRotation + rotation) % 360.0f;
                    if (listener != null) {
                        listener.onRotate(this);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Any extra finger lifting clears the secondary id, which stops angle updates; the
                // gesture ends only when the count, which still includes the lifting pointer, is
                // exactly two.
                secondaryPointerId = -1;
                if(event.getPointerCount() != 2) break;
                endRotation();
                break;

            case MotionEvent.ACTION_CANCEL:
                primaryPointerId = -1;
                secondaryPointerId = -1;
                endRotation();
                break;
            case MotionEvent.ACTION_UP:
                primaryPointerId = -1;
                endRotation();
                break;

        }
        // Every event is reported as consumed, including the first ACTION_DOWN, so later events of
        // the gesture keep arriving.
        return true;
    }
}
