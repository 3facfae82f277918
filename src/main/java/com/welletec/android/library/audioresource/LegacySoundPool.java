/*
 * Plays decoded sounds through Android AudioTrack objects, one per active stream. load stores
 * decoded samples in the sounds array. play claims the first idle PlayerSlot, attaches a
 * TrackPlayer to it and returns the slot index plus one as the stream id; pause, resume, stop and
 * the setters turn that id back into an index with handle - 1. Tracks come from the AudioResource
 * registered in the constructor: update tells every slot its track is gone, request hands tracks
 * back and evict drops the resource.
 */
package com.welletec.android.library.audioresource;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.welletec.android.library.FatApp;

import java.util.Arrays;

public final class LegacySoundPool implements SoundPlayer, AudioResourceListener {

    /**
     * Upper bound for playback rates in Hz, twice the device's native output rate. A pitch of 2.0
     * (44100 Hz) passes unclamped whenever the native rate is at least 22050.
     */
    private static int maxRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC) * 2;
    /**
     * Track buffer size in bytes handed to TrackFormat: the device minimum for 22050 Hz mono
     * 16-bit output, but never below 16384.
     */
    private static int bufferSize = Math.max(16384, AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));

    private int playerCount;
    private short[] buffer;
    private PlayerSlot[] slots;
    private short[][] sounds;
    private String[] soundNames;
    private AudioResource resource;

    LegacySoundPool(ResourceCounts counts) {
        // Paired with the release in unregister; the manager keeps its TrackSupplier only while
        // acquisitions are outstanding.
        FatApp.gAudioManager.acquire();

        int size = 8192;
        buffer = new short[size];
        Arrays.fill(buffer, (short)0);
        playerCount = counts.players;
        slots = new PlayerSlot[playerCount];
        for (int i = 0; i < playerCount; i++) {
            slots[i] = new PlayerSlot();
        }
        TrackFormat stream = new TrackFormat(AudioFormat.ENCODING_PCM_16BIT, 22050, LegacySoundPool.bufferSize);
        // The resource field is set only by insert, so it stays null until that callback arrives.
        FatApp.gAudioManager.addListener(new AudioResource(this, playerCount, stream, buffer));

        sounds = new short[counts.sounds][];
        soundNames = new String[counts.sounds];
    }

    @Override
    public final void unregister() {
        FatApp.gAudioManager.release();

        for (int i = 0; i < playerCount; i++) {
            if (slots[i] != null) {
                slots[i].reset();
            }
        }

        if (resource != null) {
            FatApp.gAudioManager.removeListener(resource);
        }
        slots = null;
        buffer = null;
        sounds = null;
    }

    @Override
    public final void insert(AudioResource resource) {
        this.resource = resource;
    }

    @Override
    public final void update() {
        // Stop any players that are playing, as tracks are no longer available to them.
        for (int idx = 0; idx < playerCount; idx++) {
            if (slots[idx] != null) {
                PlayerSlot slot = slots[idx];
                synchronized (slot) {
                    slot.trackReady = false;
                    // Only playing slots are stopped: stopPlayback mutes the track and hands it
                    // back to the pool. The cleared trackReady keeps play from taking a new track
                    // until request.
                    if (slot.state == 2) {
                        slot.player.stopPlayback();
                    }
                }
            }
        }
    }

    @Override
    public final void request(AudioResource resource) {
        for (int idx = 0; idx < playerCount; idx++) {
            if (slots[idx] != null) {
                // trackAvailable sets trackReady and restarts any slot still in state 2 on a new
                // track.
                slots[idx].trackAvailable(resource);
            }
        }
    }

    @Override
    public final void evict() {
        resource = null;
    }

    @Override
    public final int load(AssetFileDescriptor file, SoundDataProxy proxy) {
        int result;

        // Takes the first empty index. When every index is full the loop ends at sounds.length,
        // which is returned as the handle.
        for (result = 0; result < sounds.length; result++) {
            if (sounds[result] == null) {
                sounds[result] = proxy.createBuffer(8192, 8192);
                soundNames[result] = proxy.mName;
                break;
            }
        }
        return result;
    }

    @Override
    public final void pause(int handle) {
        // handle is a stream id from play, hence index handle - 1. The flag is recorded even while
        // no track is attached, so the paused state survives a track change.
        PlayerSlot slot = slots[handle - 1];
        synchronized (slot) {
            if (slot.resumed) {
                slot.resumed = false;
                if (slot.trackReady && slot.state == 2) {
                    slot.player.pausePlayback();
                }
            }
        }
    }

    @Override
    public final int play(int handle, float volume, float pitch, boolean loop) {

        int player;
        for (player = 0; player < playerCount; player++) {
            // Slots in state 1 or 2 are skipped; marking the slot 1 reserves it before the sound
            // is looked up.
            if (slots[player].state != 0) {
                continue;
            }
            slots[player].player = new TrackPlayer(slots[player], resource, buffer);
            slots[player].state = 1;
            break;
        }
        if (player == playerCount) {
            Log.i("SPSub","Failed to find unused player");
            player = -1;
        }

        int result = 0;
        if (player >= 0) {
            // load's failure value, sounds.length, has no sound.
            short[] buffer = (handle >= 0 && handle < sounds.length) ? sounds[handle] : null;
            if (buffer != null) {
                // Pitch scales the 22050 Hz base, so 0.5 gives 11025. The result is clamped to
                // 1..maxRate: with a 48000 Hz native rate, a pitch of 5.0 yields 96000.
                int rate = Math.max(1, Math.min(maxRate, (int) (22050.f * pitch)));
                slots[player].play(buffer, resource, volume, rate, loop);
                result = player + 1;
            }
        }
        // A missing sound frees the reserved slot again and the call returns 0.
        if (result == 0 && player >= 0) {
            slots[player].state = 0;
        }
        return result;
    }

    @Override
    public final void resume(int handle) {
        PlayerSlot slot = slots[handle - 1];
        synchronized (slot) {
            if (!slot.resumed) {
                slot.resumed = true;
                if (slot.trackReady && slot.state == 2) {
                    slot.player.startPlayback();
                }
            }
        }
    }

    @Override
    public final void setLooping(int handle, boolean loop) {
        PlayerSlot slot = slots[handle - 1];
        // A state above 0 means a TrackPlayer exists; changes to an unused slot are dropped. The
        // lock keeps the playback checker from freeing the slot between the check and the call.
        synchronized (slot) {
            if (slot.state > 0) {
                slot.player.wrapped = loop;
            }
        }
    }

    @Override
    public final void setPlaybackRate(int handle, float rate) {
        int playbackRate = Math.max(1, Math.min(maxRate, (int)(rate * 22050.f)));
        PlayerSlot slot = slots[handle - 1];
        synchronized (slot) {
            if (slot.state > 0) {
                slot.player.setPlaybackRate(playbackRate);
            }
        }
    }

    @Override
    public final void setVolume(int handle, float volume) {
        PlayerSlot slot = slots[handle - 1];
        synchronized (slot) {
            if (slot.state > 0) {
                slot.player.setVolume(volume);
            }
        }
    }

    @Override
    public final void stop(int handle) {
        PlayerSlot slot = slots[handle - 1];
        synchronized (slot) {
            // Only a playing slot is reset, which stops its track and returns the slot to state 0
            // for reuse.
            if (slot.state == 2) {
                slot.reset();
            }
        }
    }

    @Override
    public final void unload(int handle) {
        if (handle >= 0 && handle < sounds.length) {
            // A TrackPlayer already playing this sound keeps its own reference to the samples.
            if (sounds[handle] != null) {
                sounds[handle] = null;
            }
        }
    }
}
