/*
 * Checks that touches, keys, the accelerometer and rotation reach the engine log through the
 * activity's input queue, and that queued input is delivered only on the next Host.frame. Further
 * tests cover render tasks and the launch cover. Tests clear the log after launch so that only
 * their own events count. touch() sends a single-pointer ACTION_DOWN to the GL view and returns
 * whether it was accepted. rotate() sets the qualifiers and the display rotation, then calls
 * onConfigurationChanged.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputTest {

	private static boolean touch(FatAppActivity activity, long time, float x, float y) {
		// Down time and event time are both set to time, with meta state 0.
		MotionEvent e = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
		return Host.glView(activity).dispatchTouchEvent(e);
	}

	private static void rotate(FatAppActivity activity, String qualifiers, int rotation) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
	}

	@Test
	public void touchReachesTheEngineOnTheNextFrameAndButtonsAtOnce() {
		ActivityController<FatAppActivity> controller = Host.launch();
		FatAppActivity activity = controller.get();
		ShadowLog.clear();
		assertTrue(touch(activity, 1234, 12, 34));
		// Accepted but only queued: nothing is logged before the next frame.
		assertEquals(List.of(), Host.engine("inputTouchEvent"));
		Host.frame(activity);
		// The line gives the event time, the action, then x and y: 1234, 0 for ACTION_DOWN, 12.0
		// and 34.0.
		assertEquals(List.of("inputTouchEvent 1234 0 12.0 34.0"), Host.engine("inputTouchEvent"));
		// A second finger comes down at (300,400): the engine gets its position, not the first's.
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		at[0].x = 100; at[0].y = 200; at[1].x = 300; at[1].y = 400;
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		// The action carries pointer index 1 in its index bits: 5 | (1 << 8) = 261. The engine
		// line shows this combined value.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		assertTrue(Host.glView(activity).dispatchTouchEvent(
				MotionEvent.obtain(1300, 1300, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0)));
		Host.frame(activity);
		assertEquals("inputTouchEvent 1300 " + action + " 300.0 400.0", Host.engine("inputTouchEvent").get(1));

		activity.onBackPressed();
		// The options menu returns false, yet the press is logged; back and options are logged at
		// once, with no frame.
		assertFalse(activity.onPrepareOptionsMenu(null));
		assertEquals(1, Host.engine("inputBackButtonPress").size());
		assertEquals(1, Host.engine("inputOptionsButtonPress").size());
		controller.pause().stop().destroy();
	}

	@Test
	public void accelerometerReachesTheEngine() {
		ActivityController<FatAppActivity> controller = Host.launch();
		FatAppActivity activity = controller.get();
		ShadowLog.clear();
		SensorManager sensors = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {1, -2, 9.5f}).build());
		Host.frame(activity);
		assertEquals(List.of("inputAccelerometerUpdate 1.0 -2.0 9.5"), Host.engine("inputAccelerometerUpdate"));
		controller.pause().stop().destroy();
		// Pausing unregisters mInputQueue from the sensor manager.
		assertFalse("unregistered on pause", shadowOf(sensors).hasListener(activity.mInputQueue));
	}

	@Test
	public void rotationReachesTheEngineAsComputedFromTheDisplay() {
		ActivityController<FatAppActivity> controller = Host.launch();
		FatAppActivity activity = controller.get();
		ShadowLog.clear();
		rotate(activity, "+land", Surface.ROTATION_90);
		rotate(activity, "+land", Surface.ROTATION_270);
		rotate(activity, "+port", Surface.ROTATION_180);
		rotate(activity, "+port", Surface.ROTATION_0);
		Host.frame(activity);
		// Rotations 90, 270, 180 and 0 map to 3, 1, 2 and 0. All four are queued and then
		// delivered in order by the single frame.
		assertEquals(List.of("inputDeviceOrientationChange 3", "inputDeviceOrientationChange 1",
				"inputDeviceOrientationChange 2", "inputDeviceOrientationChange 0"),
				Host.engine("inputDeviceOrientationChange"));
		controller.pause().stop().destroy();
	}

	@Test
	public void inputEnableDropsQueuedAndNewTouchesUntilEnabledAgain() {
		ActivityController<FatAppActivity> controller = Host.launch();
		FatAppActivity activity = controller.get();
		ShadowLog.clear();
		assertTrue(touch(activity, 1, 1, 1));
		// Disabling drops the touch already queued and rejects the next one; after re-enabling,
		// only the third touch reaches the engine.
		NativeGateway.setInputEnable(false);
		ShadowLooper.idleMainLooper();
		assertFalse(touch(activity, 2, 2, 2));
		NativeGateway.setInputEnable(true);
		ShadowLooper.idleMainLooper();
		assertTrue(touch(activity, 3, 3, 3));
		Host.frame(activity);
		assertEquals(List.of("inputTouchEvent 3 0 3.0 3.0"), Host.engine("inputTouchEvent"));
		controller.pause().stop().destroy();
	}

	@Test
	public void stoppedActivityQueuesNothing() {
		ActivityController<FatAppActivity> controller = Host.launch();
		FatAppActivity activity = controller.get();
		controller.pause().stop();
		ShadowLog.clear();
		// Once stopped, touches are rejected and the rotation is not queued. The frame still
		// draws, so onRenderDrawFrame appears but no input line does.
		assertFalse(touch(activity, 1, 1, 1));
		rotate(activity, "+land", Surface.ROTATION_90);
		Host.frame(activity);
		assertEquals(1, Host.engine("onRenderDrawFrame").size());
		assertFalse(Host.engine().toString(), Host.engine().toString().contains("input"));
		controller.destroy();
	}

	@Test
	public void frameRunsQueuedRenderTasksOnceAndPreRenderTasksEveryFrame() {
		ActivityController<FatAppActivity> controller = Host.launch();
		final int[] runs = new int[2];
		// The queued task runs once. The pre-render task runs every frame until it removes itself
		// on its second run, so three frames give {1, 2}.
		FatApp.gRenderThreadQueue.add(() -> runs[0]++);
		FatApp.gMainThreadHandler.addPreRenderTask(new Runnable() {
			public void run() {
				if (++runs[1] == 2) {
					FatApp.gMainThreadHandler.removePreRenderTask(this);
				}
			}
		});
		Host.frame(controller.get());
		Host.frame(controller.get());
		Host.frame(controller.get());
		assertArrayEquals("a task may remove itself as it runs", new int[] {1, 2}, runs);
		controller.pause().stop().destroy();
	}

	@Test
	public void firstFrameHidesTheCoverAndResumesAudioOnceReady() {
		ActivityController<FatAppActivity> controller = Host.launch();
		FatAppActivity activity = controller.get();
		assertTrue(activity.mCoverShown);
		// While audio isn't ready, the first frame hides the cover but leaves audio paused.
		// postStateUpdate after mAudioReady is set lets it resume.
		FatApp.gAppState.mAudioReady = false;
		Host.frame(activity);
		assertTrue(activity.mFrameDrawn);
		assertFalse(activity.mCoverShown);
		assertFalse("audio waits until ready", activity.mAudioResumed);
		FatApp.gAppState.mAudioReady = true;
		FatApp.gMainThreadHandler.postStateUpdate();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.mAudioResumed);

		// A pause and resume brings the cover back and pauses audio until the next frame hides it
		// and resumes audio.
		controller.pause().resume();
		assertTrue("the cover stays up after a resume", activity.mCoverShown);
		assertFalse(activity.mAudioResumed);
		Host.frame(activity);
		assertFalse(activity.mCoverShown);
		assertTrue(activity.mAudioResumed);
		controller.pause().stop().destroy();
	}
}
