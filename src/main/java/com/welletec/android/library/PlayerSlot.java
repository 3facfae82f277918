/*
 * Tracks one SoundInterfaceAT player's stream state and estimates its play position from elapsed
 * uptime; isFinished advances that estimate each time it is called.
 */
package com.welletec.android.library;

import android.os.SystemClock;

/**
 * One of SoundInterfaceAT's players. Status 0 is free, 1 reserved, 2 or more holds a stream.
 * SoundPool cannot say when a stream ends, so the slot tells it by the time it has played.
 */
final class PlayerSlot
{
	final SoundInterfaceAT owner;
	int status = 0;
	boolean playing = false;
	int streamId = 0;
	boolean looping = false;
	float volume = 1.0f;
	float rate = 1.0f;
	SoundBuffer buffer = null;
	/**
	 * Uptime and played time, in milliseconds; played time runs at the slot's rate.
	 */
	long startTime = 0;
	double position = 0;

	PlayerSlot(SoundInterfaceAT owner) {
		this.owner = owner;
	}

	/**
	 * Adds the time since startTime, scaled by rate, to position while the stream played and audio
	 * was active, then reports whether a stream that does not loop has played its whole sound.
	 */
	boolean isFinished() {
		long now = SystemClock.uptimeMillis();
		if (playing && owner.mActive) {
			// Example: a rate of 2.0 and 500 ms since startTime add 1000 ms of played sound.
			position += (now - startTime) * (double)rate;
		}
		// startTime moves on every call, so time spent paused or with audio inactive is never
		// added later.
		startTime = now;
		if (status < 2 || looping || buffer == null || buffer.data.mRate <= 0) {
			return false;
		}
		// The length in ms is frames*1000/rate: 44100 frames at 22050 give 2000 ms. The long cast
		// keeps the product from overflowing int.
		return position >= (long)buffer.data.mNumFrames * 1000 / buffer.data.mRate;
	}
}
