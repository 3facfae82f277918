/*
 * Context and apiKey serve only in log lines, and no session state is kept.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which no registry serves in this form. It sends nothing
 * anywhere: it logs what it is given under the tag "Flurry", so that a run shows it.
 */
public final class FlurryAgent
{
	private static final String TAG = "Flurry";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end");
	}

	/**
	 * Called by FatApp right after a session starts.
	 */
	public static void a() {
		Log.i(TAG, "a");
	}

	public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
		Log.i(TAG, "event " + eventId + " " + parameters + " timed=" + timed);
	}

	public static void endTimedEvent(String eventId) {
		Log.i(TAG, "end timed event " + eventId);
	}
}
