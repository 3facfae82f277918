/*
 * Holds one pool entry: its AudioTrack, the owning resource whose format it uses, and the feeder
 * playing it. Its AtomicInteger state is shared by acquireTrack, the ticker, the feeder and the
 * stop watcher.
 */
package com.welletec.android.library.audioresource;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

final class TrackSlot {
    public AudioTrack track;

    final AudioResource owner;

    public AtomicInteger state;

    public volatile TrackFeeder feeder;
    TrackSlot(AudioResource resource) {
        this.owner = resource;
        this.state = new AtomicInteger(0);
    }

    public final boolean createTrack() {
        try {
            // A state other than STATE_INITIALIZED counts as failure.
            this.track = new AudioTrack(AudioManager.STREAM_MUSIC, this.owner.format.sampleRate, AudioFormat.CHANNEL_OUT_MONO, this.owner.format.audioFormat, this.owner.format.bufferSize, AudioTrack.MODE_STREAM);
            if (this.track != null && this.track.getState() != AudioTrack.STATE_INITIALIZED) {
                this.track.release();
                this.track = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // A constructor exception and an uninitialised track both leave track null, so the slot
        // goes back to state 0 and a later tick retries it.
        if (this.track != null) {
            this.state.set(2);
            return true;
        }
        this.state.set(0);
        return false;
    }
}
