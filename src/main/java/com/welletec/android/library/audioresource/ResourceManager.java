/*
 * Coordinates audio listeners, a background task thread and an app-wide readiness flag. Listener
 * additions, removals and releases are queued and applied only when processPending runs. The
 * notify methods forward activity and audio pause or resume to listeners that are already active.
 * acquire and release keep a TrackSupplier alive while any user holds it. beginBusy and endBusy
 * count work in progress, so updateReadiness reports audio ready only when that count is zero.
 */
package com.welletec.android.library.audioresource;

import android.os.Build;
import android.util.Log;

import com.welletec.android.library.FatApp;

import java.util.concurrent.atomic.AtomicInteger;

public class ResourceManager {

    /**
     * Number of outstanding acquire calls; the TrackSupplier exists only while this is above zero.
     */
    private int useCount;
    protected boolean activityResumed;
    protected boolean audioResumed;

    private boolean audioReady;

    /**
     * Counts beginBusy calls not yet matched by endBusy; readiness is reported only at zero.
     */
    private AtomicInteger busyCount;

    private final TaskRunner taskRunner;
    private final ResourceQueues queues;
    private TrackSupplier trackSupplier;

    /**
     * Creates a resource manager with its own task queue thread.
     */
    public ResourceManager() {
        taskRunner = new TaskRunner(this);
        queues = new ResourceQueues(this);
        busyCount = new AtomicInteger(0);

        taskRunner.start();
        FatApp.gMainThreadHandler.postAudioReadinessUpdate();
    }

    public static SoundPlayer createSoundPool(AudioConfig config) {
        // API level 9 and above use the native SoundPoolSupplement, and older releases use the
        // AudioTrack-based LegacySoundPool. Both get the summed counts.
        if (Build.VERSION.SDK_INT >= 9) {
            return new SoundPoolSupplement(config.combined);
        } else {
            return new LegacySoundPool(config.combined);
        }
    }

    public final TaskHandle postTask(Runnable task) {
        return taskRunner.post(task);
    }

    public final void processPending() {
        queues.processQueues();
    }

    public final void addListener(ResourceListener input) {
        queues.pendingInsert.add(input);
        FatApp.gMainThreadHandler.postAudioProcessUpdate();
    }

    public final void updateReadiness() {
        // Only a change of readiness is published, so repeated calls with the same count post
        // nothing.
        boolean ready = busyCount.get() == 0;
        if (audioReady != ready) {
            Log.i("ResourceManager","Audio readiness reporting as " + ready);
            FatApp.gAppState.mAudioReady = ready;
            FatApp.gMainThreadHandler.postStateUpdate();
            audioReady = ready;
        }
    }

    public final void removeListener(ResourceListener input) {
        queues.pendingRemove.add(input);
        FatApp.gMainThreadHandler.postAudioProcessUpdate();
    }

    public final void notifyActivityResumed() {
        activityResumed = true;
        for (ResourceListener listener : queues.active) {
            listener.onActivityResume();
        }
    }

    public final void releaseListener(ResourceListener resource) {
        queues.pendingRelease.add(resource);
        FatApp.gMainThreadHandler.postAudioProcessUpdate();
    }

    public final void notifyActivityPaused() {
        activityResumed = false;
        for (ResourceListener listener : queues.active) {
            listener.onActivityPause();
        }
    }

    public final void notifyAudioResumed() {
        audioResumed = true;
        for (ResourceListener listener : queues.active) {
            listener.onAudioResume();
        }
    }

    public final void notifyAudioPaused() {
        audioResumed = false;
        for (ResourceListener listener : queues.active) {
            listener.onAudioPause();
        }
    }

    public final void acquire() {
        // The first acquire creates the supplier, and the matching last release unregisters it.
        if (useCount++ == 0) {
            trackSupplier = new TrackSupplier(this);
        }
    }

    public final void release() {
        if (--useCount == 0) {
            trackSupplier.unregisterPlayer();
            trackSupplier = null;
        }
    }

    public final void beginBusy() {
        // A readiness update is posted only on the transitions from 0 to 1 and from 1 to 0, not on
        // every nested call.
        if (busyCount.getAndIncrement() == 0) {
            FatApp.gMainThreadHandler.postAudioReadinessUpdate();
        }
    }

    public final void endBusy() {
        if (busyCount.decrementAndGet() == 0) {
            FatApp.gMainThreadHandler.postAudioReadinessUpdate();
        }
    }

}
