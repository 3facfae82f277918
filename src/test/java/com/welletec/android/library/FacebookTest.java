/*
 * Tests FacebookManager's login, token storage, requests and dialogs, reading the effects from the
 * setLogged, setBusy and didReceiveResponse engine lines. launch() can store a token and its
 * expiry in the activity's preferences before init() calls initialise and idles. lines() polls
 * because responses may be logged from other threads. The manager is a single shared instance, so
 * tearDown releases it after every test, before destroying the activity.
 */
package com.welletec.android.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import unnamed.FacebookSession;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/**
	 * One hour in milliseconds, used to set an expiry either side of now.
	 */
	private static final long HOUR = 3600000;
	private final FacebookManager facebook = FacebookManager.getInstance();
	private ActivityController<FatAppActivity> controller;
	private FatAppActivity activity;

	/** Launches with a stored token expiring at expires (none when 0). */
	private void launch(long expires) {
		controller = Host.launch();
		activity = controller.get();
		if (expires != 0) {
			// These keys are the ones the login test later finds rewritten and the logout test
			// finds removed.
			activity.getPreferences(0).edit().putString("FBAccessTokenKey", "stored")
					.putLong("FBExpirationDateKey", expires).commit();
		}
		ShadowLog.clear();
	}

	private void init() {
		facebook.initialise("app");
		ShadowLooper.idleMainLooper();
	}

	/** The engine's Facebook lines, once at least count have arrived (or after 5 s). */
	private static List<String> lines(int count) throws InterruptedException {
		List<String> lines = new ArrayList<String>();
		// Up to 500 polls of 10 ms each; after that it returns whatever matched, even if fewer
		// lines than count.
		for (int i = 0; i < 500; ++i) {
			lines.clear();
			for (String line : Host.engine()) {
				// Keeps only these prefixes, so setLoggedIn, setLoggedOut and both setBusy values
				// all count.
				if (line.matches("(setLogged|setBusy|didReceiveResponse).*")) {
					lines.add(line);
				}
			}
			if (lines.size() >= count) {
				break;
			}
			Thread.sleep(10);
		}
		return lines;
	}

	private static JSONObject response(String line) throws Exception {
		// Strips the call name and parses the rest as a JSON object.
		return new JSONObject(line.substring("didReceiveResponse ".length()));
	}

	@After
	public void tearDown() {
		facebook.release();
		controller.pause().stop().destroy();
	}

	@Test
	public void storedValidTokenLogsInWithoutUi() throws Exception {
		launch(System.currentTimeMillis() + HOUR);
		init();
		assertEquals(List.of("setLoggedIn"), lines(1));
		// A valid stored token logs in without starting the login activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void completedLoginStoresTheTokenAndLogoutClearsIt() throws Exception {
		launch(0);
		init();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FacebookSession.LOGIN_ACTION, login.intent.getAction());
		// With no stored token, initialise starts the login activity for a result and reports
		// busy.
		assertEquals(List.of("setBusy true"), lines(1));
		long expires = System.currentTimeMillis() + HOUR;
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent()
				.putExtra(FacebookSession.EXTRA_TOKEN, "tok").putExtra(FacebookSession.EXTRA_EXPIRES, expires));
		ShadowLooper.idleMainLooper();
		// An OK result ends busy and logs in, and the token and expiry from the result replace
		// those in the preferences.
		assertEquals(List.of("setBusy true", "setBusy false", "setLoggedIn"), lines(3));
		SharedPreferences prefs = activity.getPreferences(0);
		assertEquals("tok", prefs.getString("FBAccessTokenKey", null));
		assertEquals(expires, prefs.getLong("FBExpirationDateKey", 0));

		facebook.logout();
		// Logout adds a fourth line and removes both preference keys.
		assertEquals("setLoggedOut", lines(4).get(3));
		assertFalse(prefs.contains("FBAccessTokenKey"));
		assertFalse(prefs.contains("FBExpirationDateKey"));
	}

	@Test
	public void expiredTokenIsNotReusedAndCancelLogsOut() throws Exception {
		launch(System.currentTimeMillis() - HOUR);
		Intent token = new Intent().putExtra(FacebookSession.EXTRA_TOKEN, "tok");
		// Before initialise a result is ignored.
		shadowOf(activity).callOnActivityResult(FacebookManager.LOGIN_REQUEST_CODE, Activity.RESULT_OK, token);
		// A count of 0 is met on the first pass, so this checks at once that nothing was logged.
		assertEquals(List.of(), lines(0));

		init();
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull("an expired token opens the login", login);
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, token);
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("setBusy true", "setBusy false", "setLoggedOut"), lines(3));
		// The cancel leaves the expired stored token in the preferences untouched.
		assertEquals("stored", activity.getPreferences(0).getString("FBAccessTokenKey", null));

		// After the cancel, login(false) starts no login activity and adds no engine line.
		facebook.login(false);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(3, lines(3).size());
	}

	@Test
	public void fqlAndActionPostReachTheEngine() throws Exception {
		launch(System.currentTimeMillis() + HOUR);
		init();
		facebook.sendFQLRequest("SELECT uid FROM user");
		// The second line follows setLoggedIn. The query goes out with an empty path and method
		// fql.query among its params.
		JSONObject fql = response(lines(2).get(1));
		assertEquals("", fql.getString("path"));
		assertEquals("SELECT uid FROM user", fql.getJSONObject("params").getString("query"));
		assertEquals("fql.query", fql.getJSONObject("params").getString("method"));

		// The params are read as key/value pairs. ("level", "3") is kept, the pair with the empty
		// key "" is dropped, and the unpaired "odd" is ignored, which leaves {"level":"3"}.
		facebook.sendActionPOSTRequest("me", "game:beat", new String[] {"level", "3", "", "x", "odd"});
		JSONObject post = response(lines(3).get(2));
		assertEquals("me/game:beat", post.getString("path"));
		assertEquals("POST", post.getString("method"));
		assertEquals("{\"level\":\"3\"}", post.getJSONObject("params").toString());
	}

	@Test
	public void dialogShowsUntilDoneOrDismissed() throws Exception {
		launch(System.currentTimeMillis() + HOUR);
		init();
		facebook.generateDialog("feed", new String[] {"name", "x"});
		assertTrue(facebook.isDialogShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(facebook.isDialogShowing());
		// The positive click ends the dialog and sends its result "name=x" as a response.
		assertEquals("didReceiveResponse name=x", lines(2).get(1));

		facebook.generateDialog("apprequests", new String[0]);
		assertTrue(facebook.isDialogShowing());
		// Dismissing without a result sends no response, so the count stays 2.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowLooper.idleMainLooper();
		assertFalse(facebook.isDialogShowing());
		assertEquals(2, lines(2).size());
	}
}
