/*
 * Runs posted tasks on one background thread, calling every live TaskHandle once per pass and
 * pausing about 20 ms between passes while any remain. post adds handles to a concurrent queue,
 * and the thread moves them into its own list. Handles whose task has become null are dropped and
 * no longer counted. With nothing pending, the thread waits until post interrupts it.
 */
package com.welletec.android.library.audioresource;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

final class TaskRunner implements Runnable {

    private ResourceManager manager;
    private Thread thread;
    private ArrayList<TaskHandle> tasks;
    private ConcurrentLinkedQueue<TaskHandle> incoming;
    /**
     * Handles posted but not yet dropped; post wakes the thread only when this goes from 0 to 1.
     */
    private AtomicInteger pendingCount;

    TaskRunner(ResourceManager manager) {
        this.manager = manager;
        pendingCount = new AtomicInteger(0);
        tasks = new ArrayList<>(8);
        incoming = new ConcurrentLinkedQueue<>();
    }

    public final TaskHandle post(Runnable task) {
        TaskHandle handle = new TaskHandle(task);
        incoming.add(handle);
        if (pendingCount.getAndIncrement() == 0) {
            if (thread != null) {
                // The interrupt is what ends the wait in run. A post made before the thread exists
                // needs no interrupt, since the thread's first pass reads the queue.
                thread.interrupt();
            }
        }
        return handle;
    }

    public final void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    public final void run() {
        // The monitor is held for the whole loop so that wait() is legal.
        synchronized (this) {

            do {

                // Runs backwards so that removing index i leaves the unvisited indices unchanged.
                for (int i = tasks.size() - 1; i >= 0; i--) {
                    TaskHandle handle = tasks.get(i);
                    if (handle.task == null) {
                        pendingCount.getAndDecrement();
                        tasks.remove(i);
                    }
                }

                // Scrape all pending tasks from incoming queue.
                TaskHandle task;
                while ((task = incoming.poll()) != null) {
                    tasks.add(task);
                }

                for (TaskHandle checkedTask : tasks) {
                    checkedTask.runTask();
                }

                // The operations in the loop could dirty the interrupt state. Cleanse it!
                Thread.interrupted();

                // Clearing the interrupt just before this is harmless. A post racing with the pass
                // has already raised pendingCount above zero, so the thread takes the short sleep
                // rather than the wait.
                try {
                    if (pendingCount.get() == 0) {
                        // Go to sleep until there are more tasks.
                        wait();
                    } else {
                        // Short sleep to allow any processing time.
                        Thread.sleep(20);
                    }
                } catch (InterruptedException wakeUp) {}

            } while (true);

        }
    }

}
