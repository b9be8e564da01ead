package com.welderex.videotrimmer.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs Runnables on the main thread after a delay (ms), grouped by an id so that all pending
 * ones of an id can be cancelled; an id of "" means none. runDelayed, postDelayed and schedule
 * are one method; cancel, cancelAll and cancelTask are one method. Background tasks go through
 * {@link TaskRunner}. The same runner is imported under the packages videotrimmer.task, tasks
 * and util.
 */
public class DelayedTaskRunner {

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<String, Token> TOKENS = new HashMap<>();

    protected DelayedTaskRunner() {
    }

    public static void runDelayed(String id, final Runnable task, long delay) {
        if ("".equals(id)) {
            HANDLER.postDelayed(task, delay);
            return;
        }
        final Token token = nextToken(id);
        HANDLER.postAtTime(() -> {
            try {
                task.run();
            } finally {
                decrementToken(token);
            }
        }, token, SystemClock.uptimeMillis() + delay);
    }

    public static void postDelayed(String id, Runnable task, long delay) {
        runDelayed(id, task, delay);
    }

    public static void schedule(String id, Runnable task, long delay) {
        runDelayed(id, task, delay);
    }

    public static void cancelAll(String id) {
        Token token;
        synchronized (TOKENS) {
            token = TOKENS.remove(id);
        }
        if (token != null) {
            HANDLER.removeCallbacksAndMessages(token);
        }
    }

    public static void cancel(String id) {
        cancelAll(id);
    }

    public static void cancelTask(String id) {
        cancelAll(id);
    }

    /** Cancels the pending main-thread runnables and the background tasks of that id. */
    public static void cancel(String id, boolean mayInterruptIfRunning) {
        cancelAll(id);
        TaskRunner.cancelAll(id, mayInterruptIfRunning);
    }

    /** Runs the task in the background after its delay (see TaskRunner). */
    public static void execute(TaskRunner.BackgroundTask task) {
        TaskRunner.execute(task);
    }

    private static Token nextToken(String id) {
        synchronized (TOKENS) {
            Token token = TOKENS.get(id);
            if (token == null) {
                token = new Token(id);
                TOKENS.put(id, token);
            }
            token.runnablesCount++;
            return token;
        }
    }

    private static void decrementToken(Token token) {
        synchronized (TOKENS) {
            if (--token.runnablesCount == 0) {
                Token current = TOKENS.remove(token.id);
                if (current != null && current != token) {
                    TOKENS.put(token.id, current);
                }
            }
        }
    }

    /** A background task started through this runner (the same as TaskRunner's). */
    public abstract static class BackgroundTask extends TaskRunner.BackgroundTask {
        public BackgroundTask(String id, long delay, String serial) {
            super(id, delay, serial);
        }
    }

    private static final class Token {
        final String id;
        int runnablesCount = 0;

        Token(String id) {
            this.id = id;
        }
    }
}
