/*
 * Lifecycle callbacks driven by ResourceQueues and ResourceManager: insertion, activity and audio
 * pause or resume while active, removal, and release.
 */
package com.welletec.android.library.audioresource;

public abstract class ResourceListener {
    public abstract void onInsertion();
    public abstract void onActivityPause();
    public abstract void onActivityResume();
    public abstract void onAudioPause();
    public abstract void onAudioResume();
    public abstract void onRemoval();
    public abstract void onRelease();
}
