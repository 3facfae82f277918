/*
 * A posted task that stops the feeder's track once its playback head passes stopPosition, sets
 * state 6, and cancels its own handle so it stops running.
 */
package com.welletec.android.library.audioresource;

final class TrackStopWatcher implements Runnable {
    private TrackFeeder feeder;

    TrackStopWatcher(TrackFeeder feeder) {
        this.feeder = feeder;
    }

    @Override
    public final void run() {
        if (this.feeder.slot.track.getPlaybackHeadPosition() - this.feeder.stopPosition > 0) {
            this.feeder.slot.track.stop();
            this.feeder.slot.state.set(6);
            this.feeder.handle.cancel();
            this.feeder.handle = null;
        }
    }
}
