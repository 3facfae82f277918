/*
 * Keeps one track of an 8-bit 11025 Hz AudioResource busy by writing silence into it while the
 * manager holds an acquire. request takes a track and starts a TrackWriter on it, and update stops
 * the writer, which hands the track back. unregisterPlayer removes the resource from the manager.
 */
package com.welletec.android.library.audioresource;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.Arrays;

public final class TrackSupplier implements AudioResourceListener {

    /**
     * Device minimum for 11025 Hz mono 8-bit output, but at least 4096 bytes.
     */
    private static int bufferSize = Math.max(4096, AudioTrack.getMinBufferSize(11025, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT));
    private static int halfBufferSize = bufferSize / 2;

    final short[] buffer;
    private TrackWriter writer;
    AudioResource resource;
    private ResourceManager manager;

    public TrackSupplier(ResourceManager manager) {
        TrackFormat stream = new TrackFormat(AudioFormat.ENCODING_PCM_8BIT, 11025, bufferSize);
        // halfBufferSize shorts take the same number of bytes as bufferSize when that is even.
        buffer = new short[halfBufferSize];
        Arrays.fill(buffer, (short)0);
        this.manager = manager;
        this.manager.addListener(new AudioResource(this, 1, stream, buffer));
    }

    public final void unregisterPlayer() {
        if (resource != null) {
            manager.removeListener(resource);
        }
    }

    @Override
    public final void insert(AudioResource resource) {
        this.resource = resource;
    }

    @Override
    public final void update() {
        // Stop writing silence into the track.
        if (writer != null) {
            // stop waits for the writer thread, so the track is back in the resource before update
            // returns.
            writer.stop();
            writer = null;
        }
    }

    @Override
    public final void request(AudioResource resource) {
        // The track comes from the resource saved by insert; a null result leaves no writer
        // running.
        AudioTrack track = this.resource.acquireTrack();
        if (track != null) {
            writer = new TrackWriter(this, track);
        }
    }

    @Override
    public final void evict() {
        resource = null;
    }
}
