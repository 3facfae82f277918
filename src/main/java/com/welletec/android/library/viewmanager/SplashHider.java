package com.welletec.android.library.viewmanager;

import android.util.Log;

/**
 * A Runnable that removes the cover screen once it's no longer needed.
 */
final class SplashHider
		implements Runnable
{
	private ViewManager viewManager;
	private int token;
	SplashHider(ViewManager viewManager, int token) {
		this.viewManager = viewManager;
		this.token = token;
	}
	@Override
	public final void run() {
		// A changed token means the cover was claimed after posting, so this stale task does
		// nothing. The null check covers a cover that is already hidden.
		if (this.token == this.viewManager.coverToken &&
		    this.viewManager.cover != null)
		{
			Log.i("ViewManager", "Splash screen hidden");
			this.viewManager.cover.hide();
			this.viewManager.cover = null;
		}
	}
}
