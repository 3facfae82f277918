/*
 * Checks what NativeGateway and RequestReview put on the activity: dialogs, view intents,
 * orientation requests, the review prompt, local notifications and the launch notice. Each test
 * launches through Host and calls a gateway method. It then idles the main looper so the posted UI
 * work runs, and inspects the latest dialog or started activity through Robolectric shadows.
 * alert(), click() and assertView() hold the checks the tests share. buttons() walks a dialog's
 * view tree to find its buttons. The @Before hook sets Build.MODEL before each launch, so the
 * launch notice test sees a listed model.
 */
package com.welletec.android.library;

import static android.content.DialogInterface.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.welletec.android.quarterback13.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

	@Test
	public void noticesAndLinks() {
		ActivityController<FatAppActivity> controller = Host.launch();
		FatAppActivity activity = controller.get();
		NativeGateway.ShowComingSoonToast();
		AlertDialog d = alert("Ahem...", "This feature is not yet available, coming soon!");
		// The coming-soon notice has a single neutral "Ok" button.
		assertEquals("Ok", d.getButton(BUTTON_NEUTRAL).getText().toString());

		NativeGateway.ShowNotification("News", "Hello", "");
		d = alert("News", "Hello");
		// An empty link hides the positive button, leaving only Ok.
		assertEquals(View.GONE, d.getButton(BUTTON_POSITIVE).getVisibility());
		assertEquals("Ok", d.getButton(BUTTON_NEUTRAL).getText().toString());

		// With a link, the positive "Go to app" button opens it as an ACTION_VIEW intent.
		NativeGateway.ShowNotification("T", "M", "http://a.example/");
		d = alert("T", "M");
		click(d, BUTTON_POSITIVE, "Go to app");
		assertView(shadowOf(activity).getNextStartedActivity(), "http://a.example/");

		// openMarket and openURL post their work, so the looper is idled before reading the
		// started activity. A web URL goes through a chooser titled "webPage" that wraps the view
		// intent.
		NativeGateway.openMarket("market://x");
		ShadowLooper.idleMainLooper();
		assertView(shadowOf(activity).getNextStartedActivity(), "market://x");
		NativeGateway.openURL("http://b.example/");
		ShadowLooper.idleMainLooper();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("webPage", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		assertView((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT), "http://b.example/");
		controller.pause().stop().destroy();
	}

	private static AlertDialog alert(String title, String message) {
		// Idles first because gateway calls post the dialog to the main thread. Fails unless the
		// latest dialog is showing with exactly this title and message.
		ShadowLooper.idleMainLooper();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(title, shadowOf(d).getTitle().toString());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	private static void assertView(Intent intent, String url) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	private static void click(AlertDialog d, int which, String text) {
		// Checks the label, clicks, then idles so the posted handlers run; the dialog must be
		// closed afterwards.
		assertEquals(text, d.getButton(which).getText().toString());
		d.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
	}

	@Test
	public void exitDialogShowsOnceAndFinishesOnYes() {
		ActivityController<FatAppActivity> controller = Host.launch();
		FatAppActivity activity = controller.get();
		String q = "Are you sure you want to exit?";
		NativeGateway.requestToExit(true);
		AlertDialog exit = alert("Exit?", q);
		// Counts dialogs shown so far; a second request while the exit dialog is up must not add
		// one.
		int shown = ShadowDialog.getShownDialogs().size();
		NativeGateway.requestToExit(true);
		ShadowLooper.idleMainLooper();
		assertEquals("one at a time", shown, ShadowDialog.getShownDialogs().size());
		click(exit, BUTTON_NEGATIVE, "No");
		// No only closes the dialog; the activity keeps running.
		assertFalse(activity.isFinishing());

		NativeGateway.requestToExit(true);
		click(alert("Exit?", q), BUTTON_POSITIVE, "Yes");
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();

		controller = Host.launch();
		// With false, the activity is finishing at once, with no click needed.
		NativeGateway.requestToExit(false);
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void orientationFilterMapsEachMask() {
		ActivityController<FatAppActivity> controller = Host.launch();
		// SCREEN_ORIENTATION_* per mask 0..5, then below SDK 9: 0 landscape, 1 portrait,
		// 4 sensor, 6/7 sensor landscape/portrait, 10 full sensor.
		int[][] expected = { { 1, 0, 7, 6, 10, 1 }, { 1, 0, 1, 0, 4, 1 } };
		int sdk = Build.VERSION.SDK_INT;
		// The first row is checked at the real SDK, then SDK_INT is set to 8 for the second row.
		// The saved value is restored after the loop so later tests see the real SDK again.
		for (int[] row : expected) {
			for (int mask = 0; mask < row.length; ++mask) {
				NativeGateway.setDeviceOrientationFilter(mask);
				// For example, mask 2 gives 7 on the current SDK but 1 below SDK 9.
				assertEquals("mask " + mask, row[mask], controller.get().getRequestedOrientation());
			}
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 8);
		}
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		controller.pause().stop().destroy();
	}

	@Test
	public void reviewAnswersReachTheEngineOnTheNextFrame() {
		ActivityController<FatAppActivity> controller = Host.launch();
		String[] labels = { "Rate Sample Game", "Remind me later", "No, thanks" };
		// answers[i] is what the engine receives for button i: the first button sends 1, the
		// second 0 and the third 2. labels[0] is also the dialog's title.
		int[] answers = { 1, 0, 2 };
		for (int i = 0; i < 3; ++i) {
			// Taken before each prompt, so each pass checks only the line its own click produced.
			int before = Host.engine("inputResponseToAskForReview").size();
			RequestReview.askForReview();
			ShadowLooper.idleMainLooper();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			assertEquals(labels[0], shadowOf(dialog).getTitle().toString());
			List<Button> buttons = buttons(dialog.getWindow().getDecorView(), new ArrayList<Button>());
			assertEquals(3, buttons.size());
			assertEquals(labels[i], buttons.get(i).getText().toString());
			buttons.get(i).performClick();
			assertFalse(dialog.isShowing());
			// The click alone sends nothing to the engine; only the Host.frame below delivers the
			// answer.
			assertEquals("next frame", before, Host.engine("inputResponseToAskForReview").size());
			Host.frame(controller.get());
			List<String> lines = Host.engine("inputResponseToAskForReview");
			assertEquals(before + 1, lines.size());
			assertEquals("inputResponseToAskForReview " + answers[i], lines.get(before));
		}
		controller.pause().stop().destroy();
	}

	/**
	 * Depth-first in child order, so the indexes follow the layout's order. It fills and returns
	 * the list it was given.
	 */
	private static List<Button> buttons(View view, List<Button> found) {
		if (view instanceof Button) {
			found.add((Button)view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); ++i) {
				buttons(((ViewGroup)view).getChildAt(i), found);
			}
		}
		return found;
	}

	@Test
	public void localNotificationFiresWithItsTextAndCancelAllClears() throws Exception {
		ActivityController<FatAppActivity> controller = Host.launch();
		Context context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reference time for the 5000 ms tolerance on the trigger time.
		long now = System.currentTimeMillis();
		NativeGateway.QueueLocalNotification(60000, "old", 7);
		// Reusing id 7 replaces the earlier alarm, so three calls leave two alarms. The next one
		// due is the 60000 ms alarm carrying "Come back", not "old".
		NativeGateway.QueueLocalNotification(60000, "Come back", 7);
		NativeGateway.QueueLocalNotification(90000, "other", 8);
		assertEquals(2, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(now + 60000, alarm.getTriggerAtMs(), 5000);
		assertEquals("Come back", shadowOf(alarm.operation).getSavedIntent().getStringExtra("bodyText"));

		// Fires the alarm's PendingIntent by hand; idling lets the posted notification appear with
		// the app title, the body text and the custom layout.
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals("Sample Game", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.layout.custom_local_notfn, n.contentView.getLayoutId());

		// No idle follows this call: the pending alarms and the shown notifications are both gone
		// as soon as it returns.
		NativeGateway.CancelAllLocalNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		controller.pause().stop().destroy();
	}

	/** The Auto Haptic notice reads the model once, at the first launch in this JVM: a listed one here. */
	@Before
	public void listedModel() {
		ReflectionHelpers.setStaticField(Build.class, "MODEL", "GT-I9300");
	}

	@Test
	public void autoHapticNoticeShowsAtLaunchOnAListedModelUntilOk() {
		// The launch alone shows the notice; no gateway call is involved.
		ActivityController<FatAppActivity> controller = Host.launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Info", shadowOf(dialog).getTitle().toString());
		Button ok = buttons(dialog.getWindow().getDecorView(), new ArrayList<Button>()).get(0);
		assertEquals("OK", ok.getText().toString());
		ok.performClick();
		assertFalse(dialog.isShowing());
		controller.pause().stop().destroy();
		// Counted after the first activity is destroyed, so any dialog from the second launch
		// would raise the count.
		int shown = ShadowDialog.getShownDialogs().size();
		controller = Host.launch();
		assertEquals("never after OK", shown, ShadowDialog.getShownDialogs().size());
		controller.pause().stop().destroy();
	}
}
