package com.welletec.android.library.audioresource;

/**
 * request() fires when started and paused both become true. update() fires when either is cleared
 * while the other still holds. Repeated calls with the same value do nothing.
 */
final class ResourceFlags {
    private AudioResource owner;
    private boolean paused;
    private boolean started;

    private ResourceFlags(AudioResource backend) {
        this.paused = false;
        this.started = false;
        this.owner = backend;
    }

    ResourceFlags(AudioResource audioResource, byte b) {
        this(audioResource);
    }

    /**
     * endBusy here and beginBusy in stop() alternate, keeping the manager's busy calls balanced.
     */
    final synchronized void start() {
        if (!this.started) {
            this.started = true;
            this.owner.audioManager.endBusy();
            if (this.paused) {
                this.owner.listener.request(this.owner);
            }
        }
    }

    final synchronized void stop() {
        if (this.started) {
            this.started = false;
            this.owner.audioManager.beginBusy();
            if (this.paused) {
                this.owner.listener.update();
            }
        }
    }

    final synchronized void pause() {
        if (!this.paused) {
            this.paused = true;
            if (this.started) {
                this.owner.listener.request(this.owner);
            }
        }
    }

    final synchronized void resume() {
        if (this.paused) {
            this.paused = false;
            if (this.started) {
                this.owner.listener.update();
            }
        }
    }
}
