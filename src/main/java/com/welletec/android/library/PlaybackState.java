/*
 * Holds what is needed to rebuild a MediaPlayer for one asset: its descriptor, play state, volume,
 * looping and position. The setters store each value and apply it to the live player if there is
 * one. releasePlayer saves the position before freeing the player, and createPlayer restores
 * everything from the stored fields.
 */
package com.welletec.android.library;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

final class PlaybackState {
	PlaybackState(AssetFileDescriptor d) {
		descriptor = d;
		state = EStopped;
		volume = 1.0f;
		looping = false;
		position = 0;
	}

	final void createPlayer() {
		if (descriptor != null) {
			player = MusicPlayer.newMediaPlayer(descriptor);
			player.setVolume(volume, volume);
			player.setLooping(looping);

			// A stopped state starts from the beginning; a paused state seeks to the saved
			// position; a playing state also seeks and then starts.
			if (state != EStopped) {
				player.seekTo(position);

				if (state == EPlaying) {
					player.start();
				}
			}
		}
	}

	public final void setVolume(float newVolume) {
		volume = newVolume;

		if (player != null) {
			player.setVolume(volume, volume);
		}
	}

	public final void setLooping(boolean newLooping) {
		looping = newLooping;

		if (player != null) {
			player.setLooping(looping);
		}
	}

	final void releasePlayer() {
		if (player != null) {
			position = player.getCurrentPosition();
			player.release();
			player = null;
		}
	}

	MediaPlayer player;
	AssetFileDescriptor descriptor;
	int state;
	private float volume;
	private boolean looping;
	int position;

	static final int EStopped = 0;
	static final int EPlaying = 1;
	static final int EPaused = 2;
}
