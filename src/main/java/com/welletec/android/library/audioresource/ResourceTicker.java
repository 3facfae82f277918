/*
 * Runs on each posted tick for one AudioResource, creating tracks when the manager reports the
 * activity resumed and releasing idle ones when it does not. waitTicks spaces the work out: after
 * a failed creation, or a release pass that leaves tracks in use, the next 25 ticks are skipped.
 * It cancels its own task handle once all slots hold tracks, after five failed creations without a
 * success between them, or once no track is left. In the first two cases it calls state.start to
 * report readiness.
 */
package com.welletec.android.library.audioresource;

/**
 * Periodic task that creates tracks while the activity is resumed and
 * releases idle ones otherwise.
 */
final class ResourceTicker implements Runnable {
    private AudioResource owner;

    ResourceTicker(AudioResource resource) {
        this.owner = resource;
    }

    @Override
    public final void run() {
        if (this.owner.audioManager.activityResumed) {
            if (this.owner.waitTicks > 0) {
                this.owner.waitTicks--;
            } else {
                for (TrackSlot slot : this.owner.slots) {
                    if (slot.state.get() == 0) {
                        slot.state.set(1);
                        if (slot.createTrack()) {
                            this.owner.failCount = 0;
                            this.owner.activeCount++;
                        } else {
                            // Example: with failCount at 4, a fifth failure stops ticking and
                            // reports ready with fewer than slots.length tracks; otherwise the
                            // next attempt waits 25 ticks.
                            if (++this.owner.failCount >= 5) {
                                if (this.owner.tickHandle != null) {
                                    this.owner.tickHandle.cancel();
                                    this.owner.tickHandle = null;
                                }
                                this.owner.state.start();
                                break;
                            }
                            this.owner.waitTicks = 25;
                        }
                    }
                }
            }
            // Checked on every resumed tick, including ticks spent counting down waitTicks.
            if (this.owner.activeCount == this.owner.slots.length) {
                if (this.owner.tickHandle != null) {
                    this.owner.tickHandle.cancel();
                    this.owner.tickHandle = null;
                }
                this.owner.state.start();
                return;
            }
            return;
        }
        // Any tick with the activity not resumed clears failCount, so a later resume again allows
        // five failures.
        this.owner.failCount = 0;
        if (this.owner.waitTicks > 0) {
            this.owner.waitTicks--;
            return;
        }
        for (TrackSlot slot : this.owner.slots) {
            // Only slots in state 2 are released, so acquired or playing tracks survive; while a
            // slot sits in 7, acquireTrack cannot take it.
            if (slot.state.compareAndSet(2, 7)) {
                slot.feeder = null;
                slot.track.release();
                slot.track = null;
                slot.state.set(0);
                this.owner.activeCount--;
            }
        }
        if (this.owner.activeCount != 0) {
            this.owner.waitTicks = 25;
            return;
        }
        if (this.owner.tickHandle != null) {
            this.owner.tickHandle.cancel();
            this.owner.tickHandle = null;
        }
        // removed becomes true only in onRemoval, and only then is this listener dropped from the
        // manager.
        if (this.owner.removed && this.owner.activeCount == 0) {
            this.owner.audioManager.releaseListener(this.owner);
        }
    }
}
