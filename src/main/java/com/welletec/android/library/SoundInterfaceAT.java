/*
 * Plays short sounds through a SoundPlayer pool, using a fixed array of player slots and a table
 * of loaded buffers, both sized from the AudioConfig limits. Callers reserve a slot with
 * obtainUnusedPlayer, load buffers with bufferData, start a sound with play and then control it by
 * slot index. Slot status 0 means free, 1 means reserved and 2 means play has started a stream;
 * stream controls act only at 2 or more.
 */
package com.welletec.android.library;

import android.os.SystemClock;
import android.util.Log;

import com.welletec.android.library.audioresource.AudioConfig;
import com.welletec.android.library.audioresource.ResourceCounts;
import com.welletec.android.library.audioresource.ResourceListener;
import com.welletec.android.library.audioresource.ResourceManager;
import com.welletec.android.library.audioresource.SoundDataProxy;
import com.welletec.android.library.audioresource.SoundPlayer;

public class SoundInterfaceAT extends ResourceListener {

	SoundPlayer mPool;
	boolean mActive;
	
	SoundInterfaceAT(int[] data) {
		mActive = false;
		AudioConfig config = new AudioConfig(data);
		m_Limits = config.combined;
		
		// Allocate players
		final int count = m_Limits.players;
		m_Players = new PlayerSlot[count];
		for (int i = 0; i < count; ++i) {
			m_Players[i] = new PlayerSlot(this);
		}
		
		FatApp.gAudioManager.addListener(this);
		
		m_Buffers = new SoundBuffer[config.combined.sounds];
		m_BufferNames = new String[config.combined.sounds];
		mPool = ResourceManager.createSoundPool(config);
	}

	@Override
	public void onActivityPause() {
	}

	@Override
	public void onActivityResume() {
	}

	@Override
	public synchronized void onAudioPause() {
		final int count = m_Limits.players;
		for (int i = 0; i < count; ++i) {
			// isFinished is called on every started slot, and its result is discarded here.
			if (m_Players[i].status >= 2) {
				m_Players[i].isFinished();
			}
		}

		mActive = false;
	}

	@Override
	public synchronized void onAudioResume() {
		final int count = m_Limits.players;
		for (int i = 0; i < count; ++i) {
			if (m_Players[i].status >= 2) {
				m_Players[i].isFinished();
			}
		}

		mActive = true;
	}

	@Override
	public void onInsertion() {
	}

	@Override
	public void onRelease() {
	}

	@Override
	public void onRemoval() {
		FatApp.gAudioManager.releaseListener(this);
	}

	synchronized int obtainUnusedPlayer() { // Finds unused players
		int player = -1;
		
		int count = m_Limits.players;
		
		for (int i = 0; i < count; ++i) {
			// A started slot whose stream has finished is recycled before the free check, so
			// finished sounds give up their slots here, on demand.
			if (m_Players[i].status != 0 && m_Players[i].isFinished()) {
				m_Players[i].status = 0;
			}
			if (m_Players[i].status == 0) {
				player = i;
				break;
			}
		}
		
		// The chosen slot is marked reserved so that a second call does not hand it out before
		// play runs; when every slot is busy the result is -1.
		if (player >= 0) {
			m_Players[player].status = 1;
		} else {
			myOuterLog("Failed to find unused player");
		}
		
		return player;
	}
	
	int[] getLimits() {
		int[] r = new int[3];
		
		r[0] = m_Limits.players;
		r[1] = m_Limits.sounds;
		r[2] = m_Limits.bufferSize;
		
		return r;		
	}
	
	synchronized void setLooping(int player, boolean s) {
		final PlayerSlot p = m_Players[player];

		// The stored value is used by this slot's next play; a started stream also gets it at
		// once.
		p.looping = s;
		
		if (p.status >= 2) {
			p.owner.mPool.setLooping(p.streamId, s);
		}		
	}
	
	synchronized void setVolume(int player, float level) {
		final PlayerSlot p = m_Players[player];
		
		p.volume = level;
		
		if (p.status >= 2) {
			p.owner.mPool.setVolume(p.streamId, level);
		}
	}
	
	synchronized void setRate(int player, float mul) {
		final PlayerSlot p = m_Players[player];
		
		p.rate = mul;
		
		if (p.status >= 2) {
			p.owner.mPool.setPlaybackRate(p.streamId, mul);
		}		
	}
	
	synchronized boolean play(int player, int buffer) {
		// Ids start at 1, so id 1 is m_Buffers[0]. Id 0, out of range, unloaded or a pool that
		// cannot play frees the slot and returns false.
		buffer -= 1;
		boolean r = true;
		
		if ((buffer < 0) || (buffer >= m_Buffers.length) || (m_Buffers[buffer] == null)) {
			m_Players[player].status = 0;
			r = false;
		} else {
			PlayerSlot p = m_Players[player];
			p.buffer = m_Buffers[buffer];
			
			// The slot's stored volume, rate and looping are applied when the stream starts.
			p.streamId = p.buffer.pool.play(p.buffer.handle, p.volume, p.rate, p.looping);
			// Stream id 0 is the pool's failure: the slot is freed as for an unloaded buffer.
			if (p.streamId == 0) {
				p.status = 0;
				return false;
			}
			p.status = 2;
			p.playing = true;
			p.startTime = SystemClock.uptimeMillis();
			p.position = 0;
			
			final int count = m_Limits.players;
			final int sid = m_Players[player].streamId;
			
			// Any other slot still holding the same stream id is freed, so only this slot controls
			// that stream.
			for (int i = 0; i < count; ++i) {
				if (i != player && m_Players[i].status != 0 && m_Players[i].streamId == sid) {
					m_Players[i].status = 0;
				}
			}
		}
		
		return r;
	}
	
	synchronized boolean hasStopped(int player) {
		final PlayerSlot p = m_Players[player];
		
		return (p.status <= 0) || p.isFinished();
	}
	
	synchronized void stop(int player) {
		final PlayerSlot p = m_Players[player];
		
		if (p.status >= 2) {
			p.buffer.pool.stop(p.streamId);
			// The slot is freed at once and may be handed out by the next obtainUnusedPlayer.
			p.status = 0;
		}
	}
	
	synchronized void pause(int player) {
		final PlayerSlot p = m_Players[player];
		
		if (p.status >= 2) {
			p.buffer.pool.pause(p.streamId);
			// Only the playing flag changes; the slot stays started, so resume and stop can still
			// reach the stream.
			p.playing = false;
		}
	}
	
	synchronized void resume(int player) {
		final PlayerSlot p = m_Players[player];
		
		if (p.status >= 2) {
			p.buffer.pool.resume(p.streamId);
			p.playing = true;
		}
	}
	
	void release() {
		FatApp.gAudioManager.removeListener(this);
		
		if (mPool != null) {
			mPool.unregister();
		}
		
		// The buffers are dropped, so no other method may be called after release. The players
		// stay for the audio pause that the listener's removal still delivers.
		m_Buffers = null;
		m_BufferNames = null;
	}
	
	void waitOnBuffer(int buffer) {
		buffer -= 1;
		
		if ((buffer >= 0) && (buffer < m_Buffers.length) && (m_Buffers[buffer] != null)) {
			SoundBuffer b = m_Buffers[buffer];
		}
	}

	void bufferData(int buffer, SoundDataProxy data) {
		buffer -= 1;
		
		// Ids outside 1 to the table size are ignored. Example: id 3 uses m_Buffers[2].
		if ((buffer >= 0) && (buffer < m_Buffers.length)) {
			// Null data unloads the buffer from its pool and clears its entry and name; an id with
			// no buffer is left as it is.
			if (data == null) {
				if (m_Buffers[buffer] != null) {
					if (m_BufferNames[buffer] != null) {
						m_BufferNames[buffer] = null;
					}
					SoundBuffer b = m_Buffers[buffer];
					b.pool.unload(b.handle);
					b.pool = null;
					m_Buffers[buffer] = null;
				}
			} else {
				m_BufferNames[buffer] = data.mName;
				m_Buffers[buffer] = new SoundBuffer(mPool, mPool.load(null, data), data);
			}
		}
	}
	
	// Private

	void myOuterLog(String msg) {
		Log.i("SoAT", msg);
	}
	
	/**
	 * One slot per player, allocated once in the constructor; the indexes are the player numbers
	 * that callers pass.
	 */
	PlayerSlot[] m_Players;
	/**
	 * Indexed by buffer id minus one, with null marking an unloaded id; m_BufferNames runs in
	 * parallel.
	 */
	SoundBuffer[] m_Buffers;
	String[] m_BufferNames;
	ResourceCounts m_Limits;
}
