/*
 * Runs repeatedly on the manager's task thread for one TrackPlayer, watching for the track's
 * playback head to pass lastHeadPosition, where the sound's last samples end. It then resets the
 * slot, unless the player was stopped before that point, and cancels its own handle so the task
 * runner drops it after this run.
 */
package com.welletec.android.library.audioresource;

final class PlaybackChecker implements Runnable {

    private TrackPlayer player;

    PlaybackChecker(TrackPlayer player) {
        this.player = player;
    }

    @Override
    public final void run() {
        int headPos = player.track.getPlaybackHeadPosition();
        if (headPos - player.lastHeadPosition > 0) {
            boolean write = true;
            synchronized (player) {
                if (player.stopped && player.headAtStop - player.lastHeadPosition < 0) {
                    write = false;
                }
            }
            if (write) {
                synchronized (player.slot) {
                    if (player.slot.state == 2) {
                        player.slot.reset();
                    }
                }
            }
            player.pendingTask.cancel();
        }
    }
}
