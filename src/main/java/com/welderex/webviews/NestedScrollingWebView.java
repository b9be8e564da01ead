/*
 * A WebView that takes part in nested scrolling as a child: vertical drags are offered to a
 * scrolling parent before and after the WebView scrolls its own content. Every
 * NestedScrollingChild method forwards to one NestedScrollingChildHelper made in the constructor.
 * onTouchEvent works on a copy of each event and keeps lastMotionY and scrollOffset across the
 * events of one gesture, adjusting both whenever the parent moves this view on screen.
 */
package com.welderex.webviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

/**
 * Custom WebView with NestedScrolling.
 */
public class NestedScrollingWebView extends WebView implements NestedScrollingChild {
    private NestedScrollingChildHelper nestedScrollingHelper;

    public NestedScrollingWebView(Context context) {
        this(context, null);
    }

    public NestedScrollingWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedScrollingWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        // Enabled from construction, so the first ACTION_DOWN can already start a nested scroll.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedScrollingHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    /**
     * The Y of the previous event in view coordinates, shifted by any distance the parent moved
     * the view.
     */
    private int lastMotionY;
    /**
     * The total distance the parent has moved this view in the window during the current gesture;
     * it is reset on ACTION_DOWN and added to every event so the WebView sees steady coordinates.
     */
    private int scrollOffset;
    private final int[] scrollOffsetBuffer = new int[2];
    private final int[] scrollConsumed = new int[2];

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        // The copy is offset and recycled here, which leaves the caller's event unchanged.
        MotionEvent trackedEvent = MotionEvent.obtain(ev);
        final int action = MotionEventCompat.getActionMasked(trackedEvent);

        if (action == MotionEvent.ACTION_DOWN) {
            scrollOffset = 0;
        }

        // Read before the offset is applied, so y is the raw position in view coordinates.
        final int y = (int) trackedEvent.getY();
        trackedEvent.offsetLocation(0, scrollOffset);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                result = super.onTouchEvent(trackedEvent);
                lastMotionY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Example: lastMotionY 500 and y 460 give deltaY 40; if the parent consumes 25 in
                // the pre-scroll, 15 remain.
                int deltaY = lastMotionY - y;

                // The parent may consume part of the drag first; the amount it consumed and the
                // shift of this view are written into scrollConsumed and scrollOffsetBuffer.
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffsetBuffer)) {
                    deltaY -= scrollConsumed[1];
                    lastMotionY = y - scrollOffsetBuffer[1];
                    trackedEvent.offsetLocation(0, -scrollOffsetBuffer[1]);
                    scrollOffset += scrollOffsetBuffer[1];
                }

                result = super.onTouchEvent(trackedEvent);

                // The remaining deltaY goes to the parent as unconsumed distance; if the parent
                // then moves the view, the shift is folded into the event, scrollOffset and
                // lastMotionY again.
                if (dispatchNestedScroll(0, scrollOffsetBuffer[1], 0, deltaY, scrollOffsetBuffer)) {
                    trackedEvent.offsetLocation(0, scrollOffsetBuffer[1]);
                    scrollOffset += scrollOffsetBuffer[1];
                    lastMotionY -= scrollOffsetBuffer[1];
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                result = super.onTouchEvent(trackedEvent);
                // Ends the nested scroll on both lift and cancel, so the parent does not keep an
                // open gesture.
                stopNestedScroll();
                break;
            default:
                result = super.onTouchEvent(trackedEvent);
                break;
        }

        trackedEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedScrollingHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll();
    }
}
