/*
 * Runs the Facebook authorize flow on the current activity when a dialog is allowed, and marks
 * FacebookManager busy until the dialog finishes. On success it stores the session's access token
 * and expiry in the activity's private preferences, under the keys LogoutRequestHandler removes,
 * then reports logged in. On cancel, or when there is no dialog allowed, no activity or no
 * session, it reports logged out.
 */
package com.welletec.android.library;

import android.content.SharedPreferences;
import android.os.Bundle;

import unnamed.FacebookSession;

/**
 * Opens the Facebook login on the attached activity. A completed login stores the token and its
 * expiry where FacebookManager.login reads them.
 */
final class LoginTask implements Runnable
{
	private final FacebookManager manager;
	private final boolean allowDialog;

	LoginTask(FacebookManager manager, boolean allowDialog) {
		this.manager = manager;
		this.allowDialog = allowDialog;
	}

	@Override
	public final void run() {
		final FatAppActivity activity = Gateway.getActivity();
		final FacebookSession session = manager.m_Facebook;
		if (!allowDialog || activity == null || session == null) {
			FacebookManager.setLoggedOut();
			return;
		}
		FacebookManager.setBusy(true);
		session.authorize(activity, FacebookManager.LOGIN_REQUEST_CODE, new FacebookSession.DialogListener() {
			public void onComplete(Bundle values) {
				// Mode 0 is Context.MODE_PRIVATE; the preferences belong to this activity.
				SharedPreferences.Editor editor = activity.getPreferences(0).edit();
				editor.putString("FBAccessTokenKey", session.getAccessToken());
				editor.putLong("FBExpirationDateKey", session.getAccessExpires());
				editor.commit();
				// Busy is cleared before the state is reported, on both paths.
				FacebookManager.setBusy(false);
				FacebookManager.setLoggedIn();
			}

			public void onCancel() {
				FacebookManager.setBusy(false);
				FacebookManager.setLoggedOut();
			}
		});
	}
}
