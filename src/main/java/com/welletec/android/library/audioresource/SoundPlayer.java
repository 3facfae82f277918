package com.welletec.android.library.audioresource;

import android.content.res.AssetFileDescriptor;

/**
 * Common surface for both pools; ResourceManager.createSoundPool picks one by API level.
 */
public interface SoundPlayer {
    /**
     * Used to load a sound resource for playback.
     *
     * @param fd The resource file descriptor.
     * @param proxy The SoundDataProxy instance to pass to the decoding routine.
     * @return the handle to be used for controlling and unloading the sound.
     */
    int load(AssetFileDescriptor fd, SoundDataProxy proxy);

    /**
     * Used to unload the sound described by the provided handle. Once a sound is unloaded, the
     * same handle number may be returned for a subsequent load, so older handles should be
     * discarded.
     *
     * @param handle The sound handle to unload.
     */
    void unload(int handle);

    /**
     * @return The playback stream ID being used for playback.
     */
    int play(int handle, float volume, float pitch, boolean loop);

    /**
     * The stream-ID methods take the value returned by play, not the handle returned by load.
     */
    void pause(int streamID);

    void resume(int streamID);

    void setLooping(int streamID, boolean loop);

    void setVolume(int streamID, float volume);

    void setPlaybackRate(int streamID, float rate);

    void stop(int streamID);

    /**
     * Detaches the player from the audio manager; call once the pool is no longer used.
     */
    void unregister();
}
