package com.welletec.android.library.audioresource;

/**
 * request and update are driven by ResourceFlags. insert and evict are driven by
 * AudioResource.onInsertion and onRelease.
 */
public abstract interface ResourceListener2 {
    public abstract void evict();

    public abstract void insert(AudioResource audioResource);

    public abstract void request(AudioResource audioResource);

    public abstract void update();
}
