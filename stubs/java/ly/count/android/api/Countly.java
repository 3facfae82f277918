/*
 * Keeps only a count of activities: only the first onStart and the last onStop log a session, and
 * the context is ignored.
 */
package ly.count.android.api;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Countly analytics SDK, which no registry serves under this name. It sends
 * nothing anywhere: it logs what it is given under the tag "Countly", so that a run shows it.
 */
public class Countly
{
	private static final String TAG = "Countly";
	private static final Countly sInstance = new Countly();

	private String mServerURL;
	private String mAppKey;
	private int mActivityCount;

	public static Countly sharedInstance() {
		return sInstance;
	}

	public void init(Context context, String serverURL, String appKey) {
		mServerURL = serverURL;
		mAppKey = appKey;
		Log.i(TAG, "init " + serverURL + " " + appKey);
	}

	public void onStart() {
		if (mActivityCount++ == 0) {
			Log.i(TAG, "session begin " + mServerURL + " " + mAppKey);
		}
	}

	public void onStop() {
		if (mActivityCount > 0 && --mActivityCount == 0) {
			Log.i(TAG, "session end " + mServerURL + " " + mAppKey);
		}
	}

	public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
		Log.i(TAG, "event " + key + " " + segmentation + " " + count + " " + sum);
	}
}
