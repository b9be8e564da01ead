package com.welderex.creator;

import android.os.Handler;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer whose ticks are posted through a Handler, so the runnable runs on the looper thread that
 * called startRepeating.
 */
public class HandlerTimer extends Timer {
    private TimerTask task;
    private Handler handler;
    private View v = null;
    private Handler h = null;

    private void wrapTask(final Runnable r) {
        task = new TimerTask() {
            @Override
            public void run() {
                h.post(r);
            }
        };
    }

    public View getView() {
        return v;
    }

    public void setHandler(Handler m) {
        handler = m;
    }

    public void setView(View v) {
        this.v = v;
    }

    /**
     * Needs a Looper on the calling thread. A cancelled Timer throws when scheduled again.
     */
    public void startRepeating(final Runnable r, long start, long n) {
        h = new Handler();
        wrapTask(r);
        schedule(task, start, n);
    }

    public Handler getHandler() {
        return handler;
    }

    public void stop() {
        cancel();
    }
}
