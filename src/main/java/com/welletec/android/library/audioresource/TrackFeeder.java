/*
 * Plays one acquired track on its own thread. The constructor starts playback and posts a
 * TrackStopWatcher, and run keeps writing the owner's sample buffer while each write accepts the
 * whole buffer. run then polls every 100 ms until the playback head reads 0 or the owner is
 * removed. At that point it returns the slot to state 2, so the slot can be acquired or released
 * again.
 */
package com.welletec.android.library.audioresource;

import android.media.AudioTrack;

final class TrackFeeder implements Runnable {
    TaskHandle handle;
    final TrackSlot slot;
    final int stopPosition;
    final Thread thread;

    public TrackFeeder(TrackSlot slot, int stopPos) {
        this.slot = slot;
        this.stopPosition = stopPos;
        this.thread = new Thread(this);
        // A track already playing is stopped rather than restarted, and no stop watcher is posted.
        if (slot.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            slot.track.stop();
            slot.state.set(6);
            return;
        }
        slot.track.play();
        slot.state.set(5);
        this.handle = slot.owner.audioManager.postTask(new TrackStopWatcher(this));
    }

    private static void sleepBriefly() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public final void run() {
        synchronized (this) {
            // A track that was already playing was put in state 6 by the constructor, so for it no
            // samples are written.
            if (this.slot.state.get() == 5) {
                while (this.slot.track.write(this.slot.owner.sampleBuffer, 0, this.slot.owner.sampleBuffer.length) >= this.slot.owner.sampleBuffer.length) {
                }
            }
            sleepBriefly();
            assert this.slot.state.get() == 6;
            boolean finished = false;
            while (true) {
                if (this.slot.track.getPlaybackHeadPosition() == 0) {
                    finished = true;
                }
                if (finished) {
                    break;
                } else if (this.slot.owner.removed) {
                    this.slot.state.set(2);
                    break;
                } else {
                    sleepBriefly();
                }
            }
            if (finished) {
                this.slot.state.set(2);
            }
        }
    }
}
