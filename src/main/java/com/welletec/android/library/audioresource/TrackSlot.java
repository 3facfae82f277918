package com.welletec.android.library.audioresource;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

final class TrackSlot {
    public AudioTrack track;

    final AudioResource owner;

    public AtomicInteger state;

    public volatile TrackFeeder feeder;
    private TrackSlot(AudioResource backend) {
        this.owner = backend;
        this.state = new AtomicInteger(0);
    }

    TrackSlot(AudioResource audioResource, byte b) {
        this(audioResource);
    }

    public final boolean createTrack() {
        try {
            // 3, 4 and 1 are STREAM_MUSIC, CHANNEL_OUT_MONO and MODE_STREAM. A state other than
            // STATE_INITIALIZED (1) counts as failure.
            this.track = new AudioTrack(3, this.owner.format.sampleRate, 4, this.owner.format.audioFormat, this.owner.format.bufferSize, 1);
            if (this.track != null && this.track.getState() != 1) {
                this.track.release();
                this.track = null;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (this.track != null) {
            this.state.set(2);
            return true;
        }
        // Back to empty so a later tick retries this slot.
        this.state.set(0);
        return false;
    }
}
