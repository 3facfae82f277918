/*
 * Streams one sound's samples into an AudioTrack from its own writer thread, using the inherited
 * BufferState as the live read position. Each pass snapshots that state, writes one window of
 * samples, stores the pre-write snapshot in pendingBuffer and advances. When the remaining data
 * fits in one window, it posts a PlaybackChecker to detect the end. stopPlayback mutes the track
 * and records its head position. releaseTrack, run by the caller or by the writer thread as it
 * exits, returns the track to the pool and rewinds to what was actually heard.
 */
package com.welletec.android.library.audioresource;

import android.media.AudioTrack;

import com.welletec.android.library.FatApp;

import java.util.concurrent.atomic.AtomicReference;

public final class TrackPlayer extends BufferState implements Runnable {

    AudioTrack track;
    private volatile float volume;
    /**
     * Holds the snapshot taken before the most recent write. It is swapped with currentBuffer each
     * pass, so the object being filled is never the one stored.
     */
    private volatile AtomicReference<BufferState> pendingBuffer;
    private BufferState currentBuffer;
    private volatile int playbackRate;
    volatile boolean stopped;
    int headAtStop;
    private Thread thread;
    volatile int lastHeadPosition;
    private AudioResource pool;

    PlayerSlot slot;

    TaskHandle pendingTask;

    public TrackPlayer(PlayerSlot slot, AudioResource pool, short[] writeBuffer) {
        volume = 1.0f;
        pendingBuffer = new AtomicReference<BufferState>(new BufferState());
        currentBuffer = new BufferState();
        playbackRate = 22050;
        window = writeBuffer;
        this.pool = pool;
        this.slot = slot;
    }

    private void releaseTrack() {
        // totalWritten must be read here, before copyFrom replaces it.
        pool.startPlayback(track, totalWritten);
        track = null;

        BufferState pending = pendingBuffer.get();
        copyFrom(pending);

        // pending holds the state from before the last write, so data written but not yet heard is
        // given up. Example: a snapshot total of 8192 and a head of 9000 give missed 808,
        // advancing past the 808 frames already played.
        int missed = headAtStop - totalWritten;
        if (missed > 0) {
            advance(missed);
        }

        // The next track starts with its head at zero, so both counters restart.
        totalWritten = 0;
        lastHeadPosition = 0;

        stopped = false;
    }

    public final void setVolume(float volume) {
        this.volume = volume;
        synchronized (this) {
            if (track != null && !stopped) {
                track.setStereoVolume(this.volume, this.volume);
            }
        }
    }

    final void startPlayback() {
        synchronized (this) {
            // Stored volume and rate are applied here because the setters skip the track while it
            // is null.
            track.setStereoVolume(volume, volume);
            track.setPlaybackRate(playbackRate);
            track.play();
            thread = new Thread(this);
        }
        thread.start();
    }

    public final void setPlaybackRate(int rate) {
        playbackRate = rate;
        synchronized (this) {
            if (track != null && !stopped) {
                track.setPlaybackRate(playbackRate);
            }
        }
    }

    final void pausePlayback() {
        synchronized (this) {
            track.pause();
        }
    }

    final void stopPlayback() {
        synchronized (this) {
            if (!stopped) {
                track.setStereoVolume(0.0f, 0.0f);
                track.setPlaybackRate(playbackRate);

                // headAtStop records how many frames were heard, so releaseTrack can resume there.
                // With no writer thread running the track is released now; otherwise the writer
                // releases it on exit.
                headAtStop = track.getPlaybackHeadPosition();
                stopped = true;
                if (thread == null) {
                    releaseTrack();
                }
            }
        }
    }

    @Override
    public final void run() {
        boolean stopWriting;
        do {
            BufferState state = currentBuffer;
            state.copyFrom(this);

            boolean startPlaying = false;
            int playOffset = 0;
            int available = 0;
            // Once ring has been replaced by window, the player writes the silent window from
            // offset 0 and skips end detection.
            if (state.ring != state.window) {
                available = state.availableSpace();

                // We need to use a state with synchronized data in order to make these checks.
                int capacity = state.ring.length;
                int readPos = state.readPos;
                boolean wrapped = state.wrapped;
                int limit = capacity - state.window.length *  2;

                // Set the initial play offset to the first sample to be played. If we've wrapped
                // then it must be modulated so we only play synchronized samples.
                playOffset = readPos + state.window.length;
                if (wrapped) {
                    playOffset = playOffset % limit;
                }

                // True when the last real samples go out in this pass. Example: with window 1000,
                // available 600 and totalWritten 50000, the head passes the sound's end at 50600.
                startPlaying = available <= state.window.length;
                if (startPlaying) {
                    lastHeadPosition = available + state.totalWritten;
                }
            }

            int written = track.write(state.ring, playOffset, state.window.length);
            if (!stopped) {
                // Under any condition where the play thread isn't terminating, it's safe to
                // release the current state. If terminating, we wait for it to be cleared down
                // elsewhere, and then stop completely.
                currentBuffer = pendingBuffer.getAndSet(currentBuffer);

                if (startPlaying) {
                    // A checker posted by an earlier pass is cleared, so only one runs.
                    if (pendingTask != null) {
                        pendingTask.clear();
                    }
                    pendingTask = FatApp.gAudioManager.postTask(new PlaybackChecker(this));
                }
            }

            // A short write ends the loop, as does stopPlayback setting stopped.
            stopWriting = written < state.window.length;

            advance(written);
        } while (!stopWriting && !stopped);

        if (pendingTask != null) {
            pendingTask.clear();
            pendingTask = null;
        }

        // Under the lock, stopPlayback either sees thread still set and leaves the release to this
        // block, or sees null and releases the track itself, so the track is released once.
        synchronized (this) {
            if (stopped) {
                releaseTrack();
            }
            thread = null;
        }
    }
}
