/*
 * Holds one stream's TrackPlayer and the flags that decide whether it may start: resumed follows
 * pause and resume requests, and trackReady records whether tracks can currently be taken from the
 * pool.
 */
package com.welletec.android.library.audioresource;

import android.media.AudioTrack;
import android.util.Log;

public final class PlayerSlot {

    TrackPlayer player;

    volatile boolean resumed;
    volatile boolean trackReady;

    // 0 means the slot is unused, 1 means initialised, 2 means playing.
    volatile int state;

    public PlayerSlot() {
        state = 0;
    }

    /**
     * If the pool has no spare track, the slot is reset to state 0. Otherwise playback starts only
     * when not paused, so a later resume can start it.
     */
    private void startTrack(AudioResource pool) {
        AudioTrack track = pool.acquireTrack();
        if (track == null) {
            Log.i("SPSPlay", "Failed to obtain a track for a player from the pool.");
            // The pool doesn't have any. Reset and cancel.
            reset();
        } else {
            player.track = track;
            if (resumed) {
                player.startPlayback();
            }
        }
    }

    /**
     * Stops playback only when a track is attached, then drops the player; on an unused slot it
     * does nothing.
     */
    final void reset() {
        if (state != 0) {
            if (player.track != null) {
                player.stopPlayback();
            }
            player = null;
            state = 0;
        }
    }

    final void trackAvailable(AudioResource pool) {
        synchronized (this) {
            trackReady = true;
            if (state == 2) {
                // A track has become available for a sound that was played previously. Resume it.
                startTrack(pool);
            }
        }
    }

    public final void play(short[] buffer, AudioResource pool, float volume, int rate, boolean looping) {
        synchronized (this) {
            player.ring = buffer;
            player.setVolume(volume);
            player.setPlaybackRate(rate);
            player.wrapped = looping;
            resumed = true;
            state = 2;
            // Without trackReady the slot stays in state 2 with no track until trackAvailable
            // starts it.
            if (trackReady) {
                startTrack(pool);
            }
        }
    }
}
