/*
 * Launches FatAppActivity under Robolectric and drives it by hand. main runs this class through
 * JUnit. launch takes the activity through its lifecycle, makes the GL renderer's calls itself,
 * and idles the main looper so posted UI work runs. It then sends one touch and a back press and
 * tears the activity down. Android's log goes to standard output throughout.
 */
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.welletec.android.library.FatAppActivity;
import com.welletec.android.library.viewmanager.GLView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The launcher: plays the host's part (Android, through Robolectric, and the GL thread, which
 * Robolectric never runs) around FatAppActivity, and prints Android's log, the engine stand-in's
 * lines among it. Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		// Prints each failure's stack trace; the exit code is 0 only when every test passed.
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() {
		ShadowLog.stream = System.out;
		ActivityController<FatAppActivity> controller = Robolectric.buildActivity(FatAppActivity.class)
				.create().start().resume().visible().windowFocusChanged(true);
		FatAppActivity activity = controller.get();

		GLView glView = findGLView(activity.mViewManager);
		// mRenderer is read from the view by reflection.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
		renderer.onSurfaceCreated(null, null);
		// 800 by 480 is the surface size the engine sees.
		renderer.onSurfaceChanged(null, 800, 480);
		// Each frame is followed by idling the main looper, so tasks the frame posted to the UI
		// thread run before the next frame.
		for (int i = 0; i < 3; ++i) {
			renderer.onDrawFrame(null);
			ShadowLooper.idleMainLooper();
		}
		// Past the splash's delay.
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

		long now = SystemClock.uptimeMillis();
		// One ACTION_DOWN at (200, 120); the next onDrawFrame gives the render side a frame in
		// which to handle it.
		MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 120, 0);
		glView.dispatchTouchEvent(touch);
		touch.recycle();
		renderer.onDrawFrame(null);
		activity.onBackPressed();

		// Ends the lifecycle in order.
		controller.pause().stop().destroy();
	}

	private static GLView findGLView(ViewGroup group) {
		// Searches direct children only; returns null when none is a GLView.
		for (int i = 0; i < group.getChildCount(); ++i) {
			View child = group.getChildAt(i);
			if (child instanceof GLView) {
				return (GLView)child;
			}
		}
		return null;
	}
}
