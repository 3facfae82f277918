/*
 * Holds Countly's start back until both a server and an app key are known. setServer starts it
 * once, and activityStart and activityStop keep the session paired with the activity's started
 * state, whichever of setServer and activityStart comes first. All methods share this object's
 * lock.
 */
package com.welletec.android.library;

import android.app.Activity;

import ly.count.android.api.Countly;

/**
 * Starts Countly once the engine gives its server, and runs its session while the activity is
 * started. Without an app key it stays disabled.
 */
final class CountlyWrapper
{
	private final String appKey;
	/**
	 * True once Countly is started; FatApp checks it under this object's lock.
	 */
	boolean enabled = false;
	private boolean started = false;

	CountlyWrapper(String appKey) {
		this.appKey = appKey;
	}

	synchronized void setServer(Activity activity, String serverUrl) {
		if (appKey == null || enabled) {
			return;
		}
		Countly.sharedInstance().init(activity, serverUrl, appKey);
		enabled = true;
		// When the server arrives while the activity is already started, the session begins now,
		// because activityStart has already passed.
		if (started) {
			Countly.sharedInstance().onStart();
		}
	}

	/**
	 * The session follows start and stop; create and destroy need nothing more.
	 */
	synchronized void activityCreate(Activity activity) {
	}

	synchronized void activityStart() {
		started = true;
		if (enabled) {
			Countly.sharedInstance().onStart();
		}
	}

	synchronized void activityStop() {
		// onStop follows only a session that onStart began, which keeps the calls paired.
		if (enabled && started) {
			Countly.sharedInstance().onStop();
		}
		started = false;
	}

	synchronized void activityDestroy() {
	}
}
