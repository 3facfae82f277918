/*
 * Runs queued Runnables on a Handler only while the activity that was attached when they were
 * posted is still attached. A generation counter, raised by each successful attach and each
 * detach, is stamped into arg1 of every message and checked again on delivery.
 */
package com.welletec.android.library;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class ActivityMessenger extends Handler
{
	private FatAppActivity activity = null;
	private int generation = 0;

	public final synchronized FatAppActivity getActivity() {
		return this.activity;
	}

	/**
	 * A second attach while one is held is refused and leaves the generation unchanged, so the
	 * first activity's messages still run.
	 */
	public final synchronized void attachActivity(FatAppActivity newActivity) {
		if (activity == null) {
			this.activity = newActivity;
			generation++;
		} else {
			Log.e("Fatapps", "Attempt to create a second concurrent Activity.");
		}
	}

	public final synchronized void postMessage(Runnable task) {
		// With no activity attached the task is dropped silently, not queued.
		if (this.activity != null) {
			this.sendMessage(obtainMessage(0 /* what */, generation, 0, task));
		}
	}

	public final synchronized void detachActivity() {
		activity = null;
		// Messages still queued for the detached activity are dropped too.
		generation++;
	}

	public final synchronized void postMessageDelayed(Runnable task) {
		if (this.activity != null) {
			this.sendMessageDelayed(obtainMessage(0 /* what */, generation, 0, task), 3000);
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		// Example: an attach makes the generation 1 and a post carries arg1 1; a detach makes it
		// 2, so that message is dropped here with a warning.
		if (msg.arg1 == generation) {
			Runnable r = (Runnable) msg.obj;
			r.run();
		} else {
			Log.w("Fatapps", "Activity recipient of message has been destroyed.");
		}
	}
}
