package com.welderex.videotrimmer.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs {@link BackgroundTask}s on a shared pool of background threads, after their delay (ms).
 * Tasks that share a serial run one after the other, in submission order. Tasks with an id can
 * be cancelled together (cancelAll / cancel); an id or serial of "" means none.
 * The same runner is imported under the packages videotrimmer.background, task, tasks and util.
 */
public class TaskRunner {

    private static final ScheduledExecutorService EXECUTOR =
            Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors());
    private static final List<BackgroundTask> TASKS = new ArrayList<>();

    protected TaskRunner() {
    }

    public static synchronized void execute(BackgroundTask task) {
        Future<?> future = null;
        boolean wasManaged = task.managed.get();
        if (task.serial == null || !hasSerialRunning(task.serial)) {
            task.executionAsked = true;
            future = directExecute(task, task.remainingDelay);
        }
        if ((task.id != null || task.serial != null) && !wasManaged) {
            task.future = future;
            TASKS.add(task);
        }
    }

    /** Same as execute. */
    public static void submit(BackgroundTask task) {
        execute(task);
    }

    private static Future<?> directExecute(final BackgroundTask task, long delay) {
        Runnable runnable = task::runManaged;
        return delay > 0 ? EXECUTOR.schedule(runnable, delay, TimeUnit.MILLISECONDS) : EXECUTOR.submit(runnable);
    }

    /**
     * Cancels the tasks with that id: queued ones are dropped, started ones are interrupted when
     * {@code mayInterruptIfRunning}.
     */
    public static synchronized void cancelAll(String id, boolean mayInterruptIfRunning) {
        for (int i = TASKS.size() - 1; i >= 0; i--) {
            BackgroundTask task = TASKS.get(i);
            if (id.equals(task.id)) {
                if (task.future != null) {
                    task.future.cancel(mayInterruptIfRunning);
                    if (!task.managed.getAndSet(true)) {
                        task.postExecute();
                    }
                } else if (!task.executionAsked) {
                    TASKS.remove(i);
                }
            }
        }
    }

    /** Same as cancelAll(id, mayInterruptIfRunning), the form used before queueing a task anew. */
    public static void execute(String id, boolean mayInterruptIfRunning) {
        cancelAll(id, mayInterruptIfRunning);
    }

    /** Same as cancelAll(id, true). */
    public static void cancel(String id) {
        cancelAll(id, true);
    }

    private static boolean hasSerialRunning(String serial) {
        for (BackgroundTask task : TASKS) {
            if (task.executionAsked && serial.equals(task.serial)) {
                return true;
            }
        }
        return false;
    }

    private static BackgroundTask take(String serial) {
        for (int i = 0; i < TASKS.size(); i++) {
            if (serial.equals(TASKS.get(i).serial)) {
                return TASKS.remove(i);
            }
        }
        return null;
    }

    /**
     * A unit of background work. Its work goes in one method; subclasses name it run(),
     * execute(), runTask(), doInBackground() or saveToPrefs() (each calls the next by default, so
     * whichever one is overridden runs).
     */
    public abstract static class BackgroundTask implements Runnable {

        private String id;
        private long remainingDelay;
        private long targetTimeMillis;
        private String serial;
        private boolean executionAsked;
        private Future<?> future;
        private final AtomicBoolean managed = new AtomicBoolean();

        public BackgroundTask(String id, long delay, String serial) {
            if (!"".equals(id)) {
                this.id = id;
            }
            if (delay > 0) {
                remainingDelay = delay;
                targetTimeMillis = System.currentTimeMillis() + delay;
            }
            if (!"".equals(serial)) {
                this.serial = serial;
            }
        }

        @Override
        public void run() {
            execute();
        }

        public void execute() {
            runTask();
        }

        public void runTask() {
            doInBackground();
        }

        public void doInBackground() {
            saveToPrefs();
        }

        public void saveToPrefs() {
        }

        private void runManaged() {
            if (managed.getAndSet(true)) {
                return;
            }
            try {
                run();
            } finally {
                postExecute();
            }
        }

        private void postExecute() {
            if (id == null && serial == null) {
                return;
            }
            synchronized (TaskRunner.class) {
                TASKS.remove(this);
                if (serial != null) {
                    BackgroundTask next = take(serial);
                    if (next != null) {
                        if (next.remainingDelay != 0) {
                            next.remainingDelay = Math.max(0L, next.targetTimeMillis - System.currentTimeMillis());
                        }
                        TaskRunner.execute(next);
                    }
                }
            }
        }
    }
}
