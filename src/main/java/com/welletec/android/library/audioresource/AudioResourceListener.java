/*
 * A listener implements these four calls to follow an AudioResource from request to eviction.
 */
package com.welletec.android.library.audioresource;

/**
 * request and update are driven by ResourceFlags. insert and evict are driven by
 * AudioResource.onInsertion and onRelease.
 */
public interface AudioResourceListener {
    void evict();

    void insert(AudioResource audioResource);

    void request(AudioResource audioResource);

    void update();
}
