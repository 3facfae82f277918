/*
 * Forwards every SoundPlayer call and the insertion, audio and removal callbacks to native code in
 * the FatAppOpenSL library. The constructor sizes the native engine from the counts, then
 * registers with the manager, whose queues later deliver onInsertion and the audio pause and
 * resume events.
 */
package com.welletec.android.library.audioresource;

import android.content.res.AssetFileDescriptor;

import com.welletec.android.library.FatApp;

public class SoundPoolSupplement extends ResourceListener implements SoundPlayer {

    static {
        // Runs once when the class is initialised, so the native methods resolve before the
        // constructor calls nativeInitialise.
        System.loadLibrary("FatAppOpenSL");
    }

    SoundPoolSupplement(ResourceCounts counts) {
        // Native setup comes before registration, since the queued onInsertion reaches native
        // code.
        nativeInitialise(counts.players, counts.sounds, counts.bufferSize);
        FatApp.gAudioManager.addListener(this);
    }

    @Override
    public final void unregister() {
        // Only queues the removal; onRemoval arrives when the manager next processes its queues.
        FatApp.gAudioManager.removeListener(this);
    }

    @Override
    public native void onInsertion();
    @Override
    public void onActivityPause() {}
    @Override
    public void onActivityResume() {}
    @Override
    public native void onAudioPause();
    @Override
    public native void onAudioResume();
    @Override
    public native void onRemoval();
    @Override
    public native void onRelease();

    @Override
    public native int load(final AssetFileDescriptor fd, final SoundDataProxy proxy);
    @Override
    public native void unload(int handle);
    @Override
    public native int play(int handle, float volume, float pitch, boolean loop);
    @Override
    public native void pause(int handle);
    @Override
    public native void resume(int handle);
    @Override
    public native void setLooping(int handle, boolean loop);
    @Override
    public native void setVolume(int handle, float volume);
    @Override
    public native void setPlaybackRate(int handle, float rate);
    @Override
    public native void stop(int handle);

    native void nativeInitialise(int players, int sounds, int bufferSize);
}
