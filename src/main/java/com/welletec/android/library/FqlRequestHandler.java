/*
 * Forwards every completed request's response string to FacebookManager.didReceiveResponse.
 */
package com.welletec.android.library;

import android.util.Log;

import unnamed.FacebookAsyncRunner;

/**
 * Hands a request's response to the engine.
 */
class FqlRequestHandler implements FacebookAsyncRunner.RequestListener
{
	@Override
	public final void onComplete(String response) {
		FacebookManager.didReceiveResponse(response);
	}

	@Override
	public final void onError(Exception e) {
		// A failed request is only logged; the engine receives no response for it.
		Log.w("Facebook", "Request failed: " + e);
	}
}
