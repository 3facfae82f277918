/*
 * Owns a fixed pool of AudioTrack slots that share one format and one sample buffer, and moves
 * each slot through integer states held in an AtomicInteger. Activity pause, activity resume and
 * removal each cancel any posted ResourceTicker and post a fresh one. That ticker creates tracks
 * while the activity is resumed and releases idle ones otherwise, and the ResourceFlags in state
 * tells the listener when the pool is ready. Callers take a ready track with acquireTrack and must
 * pass that same track to startPlayback, which hands it to a TrackFeeder thread.
 */
package com.welletec.android.library.audioresource;

import android.media.AudioTrack;

import com.welletec.android.library.FatApp;

public class AudioResource extends ResourceListener {
    TaskHandle tickHandle;
    volatile boolean removed;
    int failCount;
    int waitTicks;
    /**
     * Counts slots holding a created track: the ticker adds one per successful creation, subtracts
     * one per release, and compares the count with slots.length.
     */
    volatile int activeCount;
    final TrackFormat format;
    final short[] sampleBuffer;
    ResourceFlags state;
    AudioResourceListener listener;
    ResourceManager audioManager;
    final TrackSlot[] slots;

    /**
     * beginBusy is called here, and the first ResourceFlags.start call, made by the ticker,
     * balances it with endBusy.
     */
    public AudioResource(AudioResourceListener listener, int maxTracks, TrackFormat format, short[] shortSamples) {
        this.state = new ResourceFlags(this);
        this.listener = listener;
        this.audioManager = FatApp.gAudioManager;
        this.removed = false;
        this.activeCount = 0;
        this.slots = new TrackSlot[maxTracks];
        for (int i = 0; i < maxTracks; i++) {
            this.slots[i] = new TrackSlot(this);
        }
        this.format = format;
        this.sampleBuffer = shortSamples;
        this.audioManager.beginBusy();
    }

    /**
     * Clears the retry counters and the started flag before posting a new ticker, so readiness is
     * reported again only after that ticker finishes.
     */
    private void reset() {
        this.failCount = 0;
        this.waitTicks = 0;
        this.state.stop();
        this.tickHandle = this.audioManager.postTask(new ResourceTicker(this));
    }

    private void cancelTick() {
        if (this.tickHandle != null) {
            this.tickHandle.cancel();
            this.tickHandle = null;
        }
    }

    public final AudioTrack acquireTrack() {
        for (TrackSlot slot : this.slots) {
            // Only a slot in state 2 (track created, not in use) can be taken, and compareAndSet
            // keeps two concurrent callers from taking the same slot.
            if (slot.state.compareAndSet(2, 3)) {
                slot.feeder = null;
                return slot.track;
            }
        }
        return null;
    }

    public final void startPlayback(AudioTrack track, int stopPos) {
        for (TrackSlot slot : this.slots) {
            if (slot.track == track) {
                // A track that was not taken through acquireTrack is not in state 3, so this
                // transition fails and playback is not started when assertions are off.
                boolean validTransition = slot.state.compareAndSet(3, 4);
                assert validTransition;
                if (validTransition) {
                    slot.track.setStereoVolume(0.0f, 0.0f);
                    slot.track.setPlaybackRate(22050);
                    slot.feeder = new TrackFeeder(slot, stopPos);
                    slot.feeder.thread.start();
                }
            }
        }
    }

    @Override
    public void onActivityPause() {
        if (!this.removed) {
            cancelTick();
            reset();
        }
    }

    @Override
    public void onActivityResume() {
        if (!this.removed) {
            cancelTick();
            reset();
        }
    }

    @Override
    public void onAudioPause() {
        this.state.pauseAudio();
    }

    @Override
    public void onAudioResume() {
        this.state.resumeAudio();
    }

    @Override
    public void onInsertion() {
        this.listener.insert(this);
    }

    @Override
    public void onRelease() {
        this.listener.evict();
    }

    /**
     * removed is set before the ticker is posted, so a ticker running with the activity not
     * resumed releases idle tracks and, once activeCount reaches zero, releases this listener from
     * the manager.
     */
    @Override
    public void onRemoval() {
        this.removed = true;
        cancelTick();
        reset();
    }
}
