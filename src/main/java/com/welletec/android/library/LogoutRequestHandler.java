/*
 * Clears the stored Facebook token from the activity's preferences and reports logged out; an
 * error takes the same path through onComplete.
 */
package com.welletec.android.library;

import android.content.SharedPreferences;
import android.util.Log;

import unnamed.FacebookAsyncRunner;

/**
 * Ends the login locally, whatever the logout request answered: the stored token is cleared and
 * the engine hears it is logged out.
 */
final class LogoutRequestHandler implements FacebookAsyncRunner.RequestListener
{
	@Override
	public final void onComplete(String response) {
		FatAppActivity activity = Gateway.getActivity();
		// Without an activity the stored token stays, but the engine still hears that it is logged
		// out.
		if (activity != null) {
			SharedPreferences.Editor editor = activity.getPreferences(0).edit();
			editor.remove("FBAccessTokenKey");
			editor.remove("FBExpirationDateKey");
			editor.commit();
		}
		FacebookManager.setLoggedOut();
	}

	@Override
	public final void onError(Exception e) {
		Log.w("Facebook", "Logout request failed: " + e);
		// The null response is never read.
		onComplete(null);
	}
}
