/*
 * Plays one asset track through an Android MediaPlayer whose settings are kept in a PlaybackState.
 * This lets the player be released on audio pause and rebuilt on resume with the same position,
 * volume, looping and play state. newPlayer loads mBaseState, and mActiveState is the state that
 * follows the onAudioPause and onAudioResume callbacks. Playback calls act on the live player when
 * one exists; otherwise they only update the stored state for the next rebuild.
 */
package com.welletec.android.library;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.welletec.android.library.audioresource.ResourceListener;

import java.io.IOException;

public class MusicPlayer extends ResourceListener
{
	private PlaybackState mBaseState = null;
	private PlaybackState mActiveState = null;
	/**
	 * True between onAudioResume and onAudioPause; only during that time does the active state
	 * hold a live MediaPlayer.
	 */
	private boolean mResumed = false;
	
	static private final int EStopped = 0; 
	static private final int EPlaying = 1;
	static private final int EPaused = 2;
	
	protected MediaPlayer mPlayer = null;
	private final AssetManager mAssets;
	
	
	public MusicPlayer() {
		mAssets = Gateway.getActivity().getResources().getAssets();
		
		FatApp.gAudioManager.addListener(this);
	}
	
	private void destroyBaseState() {
		if (mBaseState != null) {
			if (mActiveState == mBaseState) {
				clearActiveState();
			}
			
			if (mBaseState.descriptor != null) {
				try {
					mBaseState.descriptor.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			mBaseState = null;
		}
	}
	
	static MediaPlayer newMediaPlayer(AssetFileDescriptor descriptor) {
		MediaPlayer p = new MediaPlayer(); 
		
		// Failures are only printed; the player is returned anyway, in whatever state setup
		// reached.
		try {
			p.setDataSource(descriptor.getFileDescriptor(),
		              descriptor.getStartOffset(),
		              descriptor.getLength());
			
			p.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return p;
	}
	
	protected void chooseActiveState() {
		mActiveState = mBaseState;
		if (mResumed && mActiveState != null) {
			mActiveState.createPlayer();
		}
	}
	
	protected void clearActiveState() {
		if (mActiveState != null) {
			if (mResumed) mActiveState.releasePlayer();
			mActiveState = null;
		}
	}
	
	public synchronized void deletePlayer() {
		destroyBaseState();
	}
	
	public synchronized double getTime()
	{
		double res = 0.0;
		if (mBaseState != null) {
			PlaybackState state = mBaseState;
			
			if (state.player != null) {
				res = state.player.getCurrentPosition() / 1000.0f;
			} else {
				res = state.position / 1000.0f;
			}
		}
		return res;
	}

	public synchronized boolean isPlaying()
	{
		boolean res = false;
		if (mBaseState != null) {
			PlaybackState state = mBaseState;
			// When the live player has stopped while the state still says playing, for example
			// because a non-looping track reached its end, the state is set to stopped.
			if ((state.player != null) && (state.state == EPlaying) && (!state.player.isPlaying())) {
				state.state = EStopped;
			}
			res = (state.state == EPlaying);
		}
		return res;
	}

	public synchronized void newPlayer(String name)
	{
		// If the asset cannot be opened, mBaseState stays null and every playback call does
		// nothing until the next successful newPlayer.
		destroyBaseState();
		
		try {
			AssetFileDescriptor d = mAssets.openFd(name);
			mBaseState = new PlaybackState(d);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// destroyBaseState clears the active state when it held the old track, so the new track
		// normally becomes active and gets a player at once if audio is resumed.
		if (mActiveState == null) chooseActiveState();
	}

	@Override
	public
	void onActivityPause() {
		
	}

	@Override
	public
	void onActivityResume() {
		
	}

	@Override
	public
	synchronized void onAudioPause() {
		mResumed = false;
		if (mActiveState != null) {
			mActiveState.releasePlayer();
		}
	}

	@Override
	public
	synchronized void onAudioResume() {
		if (mActiveState != null) {
			mActiveState.createPlayer();
		}
		mResumed = true;
	}

	@Override
	public
	void onInsertion() {
		
	}

	@Override
	public
	void onRelease() {
		
	}

	@Override
	public
	void onRemoval() {
		destroyBaseState();
		FatApp.gAudioManager.releaseListener(this);
	}

	public synchronized void pause()
	{
		if (mBaseState != null) {
			PlaybackState state = mBaseState;
			if (state.player != null) {
				state.player.pause();
			}
			state.state = EPaused;
		}
	}

	public synchronized void play()
	{
		if (mBaseState != null) {
			PlaybackState state = mBaseState;
			if (state.player != null) {
				state.player.start();
			}
			// Example: play while audio is paused only sets the state; on resume, createPlayer
			// seeks to the saved position and starts.
			state.state = EPlaying;
		}
	}

	public synchronized void release()
	{
		FatApp.gAudioManager.removeListener(this);
	}

	public synchronized void setLoops(boolean loop)
	{
		if (mBaseState != null) {
			mBaseState.setLooping(loop);
		}
	}

	public synchronized void setTime(double time)
	{
		if (mBaseState != null) {
			PlaybackState state = mBaseState;
			// Seconds to milliseconds: 1.5 becomes 1500, and any fraction of a millisecond is
			// dropped.
			int nt = (int)(time*1000);
			if (state.player != null) {
				state.player.seekTo(nt);
			} else {
				state.position = nt;
			}
		}
	}

	public synchronized void setVolume(float level)
	{
		if (mBaseState != null) {
			mBaseState.setVolume(level);
		}
	}

	public synchronized void stop()
	{
		if (mBaseState != null) {
			PlaybackState state = mBaseState;
			boolean mp = (state.player != null);
			// The player is rebuilt rather than seeked; because the state is now stopped with
			// position 0, createPlayer neither seeks nor starts it.
			if (mp) state.releasePlayer();
			state.state = EStopped;
			state.position = 0;
			if (mp) state.createPlayer();
		}
	}
}
