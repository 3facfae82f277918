package com.welletec.android.library.audioresource;

/**
 * request() fires when started and audioResumed both become true. update() fires when either is
 * cleared while the other still holds. Repeated calls with the same value do nothing.
 */
final class ResourceFlags {
    private AudioResource owner;
    private boolean audioResumed;
    private boolean started;

    ResourceFlags(AudioResource resource) {
        this.audioResumed = false;
        this.started = false;
        this.owner = resource;
    }

    /**
     * endBusy here and beginBusy in stop() alternate, keeping the manager's busy calls balanced.
     */
    final synchronized void start() {
        if (!this.started) {
            this.started = true;
            this.owner.audioManager.endBusy();
            if (this.audioResumed) {
                this.owner.listener.request(this.owner);
            }
        }
    }

    final synchronized void stop() {
        if (this.started) {
            this.started = false;
            this.owner.audioManager.beginBusy();
            if (this.audioResumed) {
                this.owner.listener.update();
            }
        }
    }

    final synchronized void resumeAudio() {
        if (!this.audioResumed) {
            this.audioResumed = true;
            if (this.started) {
                this.owner.listener.request(this.owner);
            }
        }
    }

    final synchronized void pauseAudio() {
        if (this.audioResumed) {
            this.audioResumed = false;
            if (this.started) {
                this.owner.listener.update();
            }
        }
    }
}
