/*
 * Starts a fresh thread for each session call and reports every failure through one onError, where
 * the SDK's runner has a separate callback for each exception type.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's asynchronous runner: it runs the session's calls on their own
 * threads, so the game never waits for the network, and answers each through its listener.
 */
public class FacebookAsyncRunner
{
	/**
	 * The answer to a call run on its own thread.
	 */
	public interface RequestListener {
		void onComplete(String response);
		void onError(Exception e);
	}

	private final FacebookSession mSession;

	public FacebookAsyncRunner(FacebookSession session) {
		mSession = session;
	}

	private interface Call {
		String run() throws Exception;
	}

	private static void runAsync(final Call call, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				String response;
				try {
					response = call.run();
				} catch (Exception e) {
					listener.onError(e);
					return;
				}
				listener.onComplete(response);
			}
		}).start();
	}

	public void logout(final Context context, RequestListener listener) {
		runAsync(new Call() {
			public String run() throws Exception {
				return mSession.logout(context);
			}
		}, listener);
	}

	public void request(final Bundle parameters, RequestListener listener) {
		runAsync(new Call() {
			public String run() throws Exception {
				return mSession.request(parameters);
			}
		}, listener);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod, RequestListener listener) {
		runAsync(new Call() {
			public String run() throws Exception {
				return mSession.request(graphPath, parameters, httpMethod);
			}
		}, listener);
	}
}
