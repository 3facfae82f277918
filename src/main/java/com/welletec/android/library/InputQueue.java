/*
 * Hands input from Android's threads to the render thread through a lock-free queue. Each handler
 * copies the values it needs into a Runnable, and queue admits it only while setActive has marked
 * the activity started and the engine's enabled flag is set. dispatchPending, called on the render
 * thread each frame, drains the queue in arrival order and calls Gateway's input methods there.
 * queueReviewResponse adds to the same queue but skips those two checks.
 */
package com.welletec.android.library;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.MotionEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Carries input from the threads where Android delivers it to the render thread. The handlers only
 * queue a copy of what they need; dispatchPending hands everything queued, in order, to the
 * engine.
 */
public class InputQueue implements SensorEventListener
{
	/**
	 * Set directly by NativeGateway.setInputEnable; while false, new input is dropped.
	 */
	public volatile boolean enabled = true;
	/**
	 * Frames dispatched since the surface last changed.
	 */
	public int frameIndex = 0;

	/**
	 * Written by setActive and read by handlers on other threads, so it is volatile.
	 */
	private volatile boolean active = false;
	/**
	 * ConcurrentLinkedQueue lets producers add while the render thread polls, without a lock.
	 */
	private final ConcurrentLinkedQueue<Runnable> pending = new ConcurrentLinkedQueue<Runnable>();

	/**
	 * Input is queued only while the activity is started and the engine has input enabled.
	 */
	private boolean queue(Runnable event) {
		if (!active || !enabled) {
			return false;
		}
		pending.add(event);
		return true;
	}

	public void setActive(boolean isActive) {
		active = isActive;
	}

	/**
	 * Runs after the engine changed enabled; turning input off drops what was queued before.
	 */
	public void applyEnabled() {
		if (!enabled) {
			// Events already queued are discarded, so none queued before the engine turned input
			// off reaches it afterwards.
			pending.clear();
		}
	}

	/**
	 * The event's time is in uptime milliseconds, as FatAppActivity passes to the button presses.
	 */
	public boolean handleTouch(MotionEvent event) {
		// The values are read now because Android recycles MotionEvent objects after dispatch, so
		// the render thread must not read the event later.
		final float time = event.getEventTime();
		// getAction keeps the pointer index bits for pointer down and up actions; the engine
		// receives the value whole.
		final int action = event.getAction();
		// The pointer that the action is about; moves and single touches give index 0.
		final int index = event.getActionIndex();
		final float x = event.getX(index);
		final float y = event.getY(index);
		return queue(new Runnable() {
			public void run() {
				Gateway.inputTouchEvent(time, action, x, y);
			}
		});
	}

	public void setRotation(final int orientation) {
		queue(new Runnable() {
			public void run() {
				Gateway.inputDeviceOrientationChange(orientation);
			}
		});
	}

	/**
	 * An answer to the engine's own review request; it is delivered like input, but never dropped.
	 */
	public void queueReviewResponse(final int response) {
		pending.add(new Runnable() {
			public void run() {
				Gateway.inputResponseToAskForReview(response);
			}
		});
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] to values[2] are the three axes; this expects an event with at least three
		// values, as the accelerometer gives.
		final float x = event.values[0];
		final float y = event.values[1];
		final float z = event.values[2];
		queue(new Runnable() {
			public void run() {
				Gateway.inputAccelerometerUpdate(x, y, z);
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Called on the render thread at the start of each frame.
	 */
	public void dispatchPending() {
		for (;;) {
			// Polls until the queue is empty, so events added while dispatching run in the same
			// frame.
			Runnable event = pending.poll();
			if (event == null) break;
			event.run();
		}
		// Counts every dispatch, including frames with nothing queued.
		++frameIndex;
	}
}
