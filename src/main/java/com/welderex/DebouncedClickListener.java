package com.welderex;

import android.os.SystemClock;
import android.view.View;

/**
 * This class used for making click events to be debounced for the specified period of time
 * before allowing for next click after intervalMillis
 * The intervalMillis duration is by default set to 1 seconds.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {

    /**
     * Because lastClickTime starts at 0, the first click passes once uptime exceeds the interval.
     */
    private long intervalMillis = 0L;
    private long lastClickTime = 0L;

    public DebouncedClickListener() {
        this(1000);
    }

    public DebouncedClickListener(long intervalMillis_) {
        intervalMillis = intervalMillis_;
    }


    public abstract void onThrottledClick(View v);


    @Override
    public void onClick(View view) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot block clicks.
        long current = SystemClock.elapsedRealtime();

        if ((current - lastClickTime) < intervalMillis) {
            return; // Ignore clicks within the interval
        }

        // Only accepted clicks move the window. With 1000 ms and a click accepted at 5000, a click
        // at 5900 is dropped and one at 6000 passes.
        lastClickTime = SystemClock.elapsedRealtime();
        onThrottledClick(view);
    }
}
