package com.welletec.android.library.viewmanager;

import android.util.Log;

/**
 * Handles the display of the cover screen image, built from the view
 * manager's cover spec.
 */
public final class DefaultCoverProvider {
	/**
	 * The provider's own cover, separate from the splash cover held in ViewManager.cover.
	 */
	private CoverView cover;
	private ViewManager manager;
	/**
	 * Constructor. Remembers the view manager the cover is shown in.
	 */
	public DefaultCoverProvider(ViewManager manager) {
		this.manager = manager;
	}
	/**
	 * If the cover screen appears, this function removes it. It can be called
	 * several times - only the first will produce user-visible results.
	 */
	public final void hide() {
		Log.i("FatApps", "DefaultCoverScreenProvider: hide");
		if (this.cover != null) {
			this.cover.hide();
			// Cleared so the next show builds a fresh view, because hide recycled this one's
			// bitmap.
			this.cover = null;
		}
	}
	/**
	 * If the cover screen doesn't appear but should, this function makes it
	 * appear, otherwise it does nothing. It can be called several times - only
	 * the first has any effect.
	 */
	public final void show(String fileName) {
		Log.i("FatApps", "DefaultCoverScreenProvider: show " + fileName + " (ignored)");
		// The passed name is ignored; the manager's cover spec is always used
		if (this.cover == null) {
			// Built from the current coverSpec, so changes to the spec apply from the next show
			// after a hide.
			this.cover = ViewManager.createCover(this.manager.coverSpec);
			this.cover.show();
		}
	}
}
