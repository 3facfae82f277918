/*
 * Robolectric tests that start FatAppActivity through Host and read back what a launch leaves
 * behind: the engine calls Host.engine has logged, the private preferences, the cover view and the
 * main-thread task queue. The first test checks which engine calls happen once per process and
 * which happen per activity. The second checks that FatApp's preference setters and removals only
 * stage changes until CommitPrefs. Each test destroys its activities before it ends.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.welletec.android.library.viewmanager.CoverView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launchInitialisesOnceAndBindsTheEngine() {
		// The manifest's launcher intent must name FatAppActivity, so the launches below go
		// through the same entry point the device uses.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull("FatAppActivity is the launcher", launch);
		assertEquals(FatAppActivity.class.getName(), launch.getComponent().getClassName());

		// Host.launch logs the engine calls that the asserts below count; these counts accumulate
		// over the whole process, not per activity.
		ActivityController<FatAppActivity> controller = Host.launch();
		FatAppActivity activity = controller.get();
		assertNull("no Auto Haptic notice on an unlisted model", ShadowDialog.getLatestDialog());

		// The id is read straight from the activity's private preferences; the second launch later
		// compares it with FatApp.GetPrefString.
		String id = activity.getPreferences(Activity.MODE_PRIVATE).getString("UniqueUserID", null);
		assertNotNull("the user id is committed", id);
		List<String> bind = Host.engine("bindNativeCode");
		assertEquals(1, bind.size());
		// contains only checks that the id sits between the version fields and the trailing 0, so
		// any change to the order of the bind arguments fails here.
		assertTrue(bind.get(0), bind.get(0).contains(" Sample Game Ver P-????? S-????? 1.0 " + id + " 0 "));
		assertEquals("Sample Game", FatApp.gProductName);
		assertEquals(1, Host.engine("nativeActivityCreate").size());
		assertEquals(List.of("mainThreadPauseResume true false"), Host.engine("mainThreadPauseResume"));
		// One rendered frame drives the first update, which is the point at which the cover must
		// already be a child of the view manager.
		Host.frame(activity);
		assertTrue("the splash cover is attached on the first update", findCover(activity));
		// A one-element array lets the lambda record that it ran, because a captured local must be
		// effectively final.
		final boolean[] ran = {false};
		Gateway.queueMainThreadTask(() -> ran[0] = true);
		controller.pause().stop().destroy();
		// Three seconds of idling would run any delayed task that survived destroy, so ran staying
		// false shows the task was dropped.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse("a delayed task is dropped with its activity", ran[0]);

		// A second activity in the same process keeps the same id and does not bind again.
		ActivityController<FatAppActivity> again = Host.launch();
		// The committed id survives across activities in the process; bind stays at one call while
		// nativeActivityCreate grows to two.
		assertEquals(id, FatApp.GetPrefString("UniqueUserID"));
		assertEquals(1, Host.engine("bindNativeCode").size());
		assertEquals(2, Host.engine("nativeActivityCreate").size());
		again.pause().stop().destroy();
	}

	/**
	 * Checks only the direct children of the view manager, not nested views.
	 */
	private static boolean findCover(FatAppActivity activity) {
		for (int i = 0; i < activity.mViewManager.getChildCount(); ++i) {
			if (activity.mViewManager.getChildAt(i) instanceof CoverView) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void preferencesRoundTripThroughCommit() {
		ActivityController<FatAppActivity> controller = Host.launch();
		// Each setter only stages its value, so ContainsPref still sees no "s" before the commit.
		FatApp.SetPrefBool("b", true);
		FatApp.SetPrefInteger("i", 42);
		FatApp.SetPrefDouble("d", -2.5);
		FatApp.SetPrefString("s", "text");
		assertFalse("staged only until commit", FatApp.ContainsPref("s"));
		FatApp.CommitPrefs();
		assertTrue(FatApp.GetPrefBool("b"));
		assertEquals(42, FatApp.GetPrefInteger("i"));
		assertEquals(-2.5, FatApp.GetPrefDouble("d"), 0);
		assertEquals("text", FatApp.GetPrefString("s"));

		// Removal is staged too, so the key still reads as present until the next commit.
		FatApp.RemovePref("s");
		assertTrue(FatApp.ContainsPref("s"));
		FatApp.CommitPrefs();
		assertFalse(FatApp.ContainsPref("s"));
		// Once the removal is committed, reading the string gives null rather than the old "text".
		assertEquals(null, FatApp.GetPrefString("s"));
		controller.pause().stop().destroy();
	}
}
