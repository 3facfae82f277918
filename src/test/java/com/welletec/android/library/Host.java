/*
 * Shared helpers for the tests. launch() builds FatAppActivity through create, start, resume,
 * visible and window focus. glView() and renderer() reach the GL view and its renderer, so a test
 * can draw a frame on its own thread. engine() reads the lines logged under the FatAppEngine tag.
 * frame() draws first and then idles the main looper, the order in which the tests expect queued
 * input and posted work to arrive.
 */
package com.welletec.android.library;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.welletec.android.library.viewmanager.GLView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's part for the tests: builds FatAppActivity as the launcher does, plays the GL
 * thread, and reads what reached the engine stand-in from the log.
 */
final class Host {
	static ActivityController<FatAppActivity> launch() {
		return Robolectric.buildActivity(FatAppActivity.class)
				.create().start().resume().visible().windowFocusChanged(true);
	}

	static GLView glView(FatAppActivity activity) {
		ViewGroup group = activity.mViewManager;
		// Returns the first direct GLView child, or null if there is none; renderer() would then
		// fail.
		for (int i = 0; i < group.getChildCount(); ++i) {
			View child = group.getChildAt(i);
			if (child instanceof GLView) {
				return (GLView)child;
			}
		}
		return null;
	}

	static GLSurfaceView.Renderer renderer(FatAppActivity activity) {
		// mRenderer is read by reflection.
		return ReflectionHelpers.getField(glView(activity), "mRenderer");
	}

	/** One frame on the GL thread, then the main thread's share of it. */
	static void frame(FatAppActivity activity) {
		// A null GL10 is passed; the tests rely on the renderer not using it.
		renderer(activity).onDrawFrame(null);
		ShadowLooper.idleMainLooper();
	}

	/** The engine stand-in's lines so far. */
	static List<String> engine() {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FatAppEngine")) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** The engine lines that start with the given call name. */
	static List<String> engine(String call) {
		List<String> lines = new ArrayList<String>();
		for (String line : engine()) {
			// The name must match exactly or be followed by a space, so "downloadFailed" never
			// matches a longer name that merely starts with it.
			if (line.equals(call) || line.startsWith(call + " ")) {
				lines.add(line);
			}
		}
		return lines;
	}
}
