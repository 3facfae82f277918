/*
 * Session state is only the token and expiry fields, which authorizeCallback fills and logout
 * clears; nothing is stored or sent.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Stand-in for the Facebook SDK's session: a sign-in service that is not rebuilt here. It keeps
 * the token and its expiry, opens a login activity for a result and reads the token from that
 * result, shows a plain dialog for dialog(), and answers requests with a response built from what
 * was asked, without any network.
 */
public class FacebookSession
{
	private static final String TAG = "FacebookSession";
	public static final String LOGIN_ACTION = "unnamed.facebook.LOGIN";
	public static final String EXTRA_TOKEN = "access_token";
	public static final String EXTRA_EXPIRES = "expires";

	/**
	 * The answer to authorize and dialog.
	 */
	public interface DialogListener {
		/**
		 * The SDK's listener also has onFacebookError and onError, but this one has only these
		 * two, so every failure reaches onCancel.
		 */
		void onComplete(Bundle values);
		void onCancel();
	}

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private int mAuthorizeRequestCode;
	private DialogListener mAuthorizeListener;

	public FacebookSession(String appId) {
		mAppId = appId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long expires) {
		mAccessExpires = expires;
	}

	/**
	 * A token whose expiry is 0 (never) or still ahead.
	 */
	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/**
	 * Opens the login for a result; authorizeCallback with that request code answers the listener.
	 */
	public void authorize(Activity activity, int requestCode, DialogListener listener) {
		mAuthorizeRequestCode = requestCode;
		mAuthorizeListener = listener;
		activity.startActivityForResult(new Intent(LOGIN_ACTION).putExtra("app_id", mAppId), requestCode);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != mAuthorizeRequestCode || mAuthorizeListener == null) {
			return;
		}
		DialogListener listener = mAuthorizeListener;
		mAuthorizeListener = null;
		String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
		if (resultCode == Activity.RESULT_OK && token != null) {
			mAccessToken = token;
			mAccessExpires = data.getLongExtra(EXTRA_EXPIRES, 0);
			listener.onComplete(data.getExtras());
		} else {
			listener.onCancel();
		}
	}

	/**
	 * There is no service to extend the token with.
	 */
	public boolean extendAccess(Context context) {
		Log.i(TAG, "extendAccess: no service");
		return false;
	}

	public String logout(Context context) throws IOException {
		mAccessToken = null;
		mAccessExpires = 0;
		// Always "true" and no call goes out, unlike the SDK, whose logout asks the service to
		// expire the session and returns its answer.
		return "true";
	}

	public String request(Bundle parameters) throws IOException {
		return request(null, parameters, "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		try {
			JSONObject params = new JSONObject();
			for (String key : parameters.keySet()) {
				params.put(key, parameters.getString(key));
			}
			return new JSONObject().put("path", graphPath == null ? "" : graphPath)
					.put("method", httpMethod).put("params", params).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * A plain dialog named after the action: Done completes it with the parameters, any other
	 * ending cancels it.
	 */
	public void dialog(Context context, String action, final Bundle parameters, final DialogListener listener) {
		final boolean[] done = {false};
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(action);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Done", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				done[0] = true;
				listener.onComplete(parameters);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener)null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (!done[0]) {
					listener.onCancel();
				}
			}
		});
		dialog.show();
	}
}
