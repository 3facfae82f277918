/*
 * Wraps a Runnable that TaskRunner runs on each pass until its task is null. cancel lets the
 * current or next run finish and then clears the task, while clear stops it at once; the lock
 * keeps either from landing mid-run.
 */
package com.welletec.android.library.audioresource;

public final class TaskHandle {

    volatile Runnable task;

    private volatile boolean cancelled;

    public TaskHandle(Runnable task) {
        this.task = task;
    }

    public final void cancel() {
        cancelled = true;
    }

    public synchronized void clear() {
        task = null;
    }

    protected synchronized void runTask() {
        if (task != null) {
            task.run();
            if (cancelled) {
                task = null;
            }
        }
    }
}
