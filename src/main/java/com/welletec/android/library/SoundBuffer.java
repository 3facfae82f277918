/*
 * Ties a loaded sound's handle in its SoundPlayer to its data; PlayerSlot reads the frame count
 * and rate from that data.
 */
package com.welletec.android.library;

import com.welletec.android.library.audioresource.SoundDataProxy;
import com.welletec.android.library.audioresource.SoundPlayer;

/**
 * A sound loaded into a pool: the pool, its handle there, and the sound's data.
 */
final class SoundBuffer
{
	/**
	 * Not final, so the pool may be replaced while handle and data stay fixed.
	 */
	SoundPlayer pool;
	final int handle;
	final SoundDataProxy data;

	SoundBuffer(SoundPlayer pool, int handle, SoundDataProxy data) {
		this.pool = pool;
		this.handle = handle;
		this.data = data;
	}
}
