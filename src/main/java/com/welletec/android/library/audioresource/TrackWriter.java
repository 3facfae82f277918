/*
 * Writes the supplier's silent buffer into one AudioTrack on its own thread until stop is
 * requested or a write comes up short.
 */
package com.welletec.android.library.audioresource;

import android.media.AudioTrack;

final class TrackWriter implements Runnable {

    private Thread thread;
    private AudioTrack track;
    private TrackSupplier supplier;

    private int framesWritten;

    public TrackWriter(TrackSupplier supplier, AudioTrack track) {
        this.supplier = supplier;
        this.track = track;
        thread = new Thread(this);
        // The writer thread starts before play, so samples may already be queued when playback
        // begins.
        thread.start();
        this.track.play();
    }

    private volatile boolean stopRequested;

    public final void stop() {
        stopRequested = true;
        try {
            // Blocks the caller until run returns; if the calling thread is interrupted, it stops
            // waiting early.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void run() {
        boolean eof;
        do {
            // Write the silent buffer into the track.
            int written = track.write(supplier.buffer, 0, supplier.buffer.length);
            framesWritten += written;
            eof = written < supplier.buffer.length;
        } while (!eof && !stopRequested);
        // Only a requested stop hands the track back, with the frame count written, through the
        // supplier's resource.
        if (stopRequested) {
            supplier.resource.startPlayback(track, framesWritten);
            stopRequested = false;
        }
    }
}
