/*
 * Runs a Runnable every periodMs on the thread that called startRepeating: each tick on the
 * timer's own thread posts it to a Handler made there. The stored handler and view are only held
 * for callers.
 */
package com.welderex.creator;

import android.os.Handler;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class HandlerTimer extends Timer {
    private TimerTask task;
    private Handler handler;
    private View view = null;
    private Handler postHandler = null;

    private void wrapTask(final Runnable r) {
        task = new TimerTask() {
            @Override
            public void run() {
                postHandler.post(r);
            }
        };
    }

    public View getView() {
        return view;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setView(View v) {
        this.view = v;
    }

    public void startRepeating(final Runnable r, long delayMs, long periodMs) {
        postHandler = new Handler();
        wrapTask(r);
        schedule(task, delayMs, periodMs);
    }

    public Handler getHandler() {
        return handler;
    }

    public void stop() {
        // A cancelled Timer cannot schedule again; restarting needs a new HandlerTimer.
        cancel();
    }
}
