/*
 * Holds the listeners waiting to be inserted, removed or released, and applies them in one batch
 * when processQueues runs. A listener moves from the pending insert queue into active, then to
 * released after removal, and leaves once released.
 */
package com.welletec.android.library.audioresource;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

final class ResourceQueues {

    private ResourceManager manager;

    ConcurrentLinkedQueue<ResourceListener> pendingInsert;
    ConcurrentLinkedQueue<ResourceListener> pendingRemove;
    ConcurrentLinkedQueue<ResourceListener> pendingRelease;

    ArrayList<ResourceListener> active;
    private ArrayList<ResourceListener> released;

    ResourceQueues(ResourceManager manager) {
        this.manager = manager;

        pendingInsert = new ConcurrentLinkedQueue<>();
        pendingRemove = new ConcurrentLinkedQueue<>();
        pendingRelease = new ConcurrentLinkedQueue<>();
        active = new ArrayList<>(4);
        released = new ArrayList<>(4);
    }

    /**
     * Inserts run before removals, and removals before releases. A listener added and removed in
     * one batch therefore still gets onInsertion before onRemoval.
     */
    public final void processQueues() {
        ResourceListener listener;
        while ((listener = pendingInsert.poll()) != null) {
            listener.onInsertion();
            // A newly inserted listener is brought up to the current activity and audio state,
            // matching the notify calls it missed.
            if (manager.activityResumed) {
                listener.onActivityResume();
            }
            if (manager.audioResumed) {
                listener.onAudioResume();
            }
            active.add(listener);
        }
        while ((listener = pendingRemove.poll()) != null) {
            boolean found = active.remove(listener);
            assert found;
            // A resumed listener gets onAudioPause before removal, so its resume and pause calls
            // stay balanced.
            if (manager.audioResumed) {
                listener.onAudioPause();
            }
            listener.onRemoval();
            released.add(listener);
        }
        while ((listener = pendingRelease.poll()) != null) {
            boolean found = released.remove(listener);
            assert found;
            listener.onRelease();
        }
    }

}
