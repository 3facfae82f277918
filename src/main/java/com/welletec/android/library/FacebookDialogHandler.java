/*
 * Listener for a Facebook dialog. Both outcomes clear the manager's m_IsDialogShowing, and a
 * completed dialog's bundle is encoded as a query string for FacebookManager.didReceiveResponse.
 */
package com.welletec.android.library;

import android.net.Uri;
import android.os.Bundle;

import unnamed.FacebookSession;

/**
 * Clears the manager's dialog flag when the dialog ends, and hands a completed dialog's values to
 * the engine as a query string.
 */
final class FacebookDialogHandler implements FacebookSession.DialogListener
{
	private final FacebookManager manager;

	FacebookDialogHandler(FacebookManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onComplete(Bundle values) {
		manager.m_IsDialogShowing = false;
		Uri.Builder query = new Uri.Builder();
		for (String key : values.keySet()) {
			// String.valueOf turns each value into text, so a null value is sent as the text null;
			// Uri.Builder escapes keys and values.
			query.appendQueryParameter(key, String.valueOf(values.get(key)));
		}
		// getEncodedQuery gives null when no parameter was added, so an empty bundle is sent as
		// "".
		String response = query.build().getEncodedQuery();
		FacebookManager.didReceiveResponse(response == null ? "" : response);
	}

	@Override
	public final void onCancel() {
		manager.m_IsDialogShowing = false;
	}
}
