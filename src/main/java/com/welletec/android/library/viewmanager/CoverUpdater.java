/*
 * Re-fits the cover image when run from the manager's callbacks, skipping the fit until the view
 * has a nonzero size.
 */
package com.welletec.android.library.viewmanager;

final class CoverUpdater
		implements Runnable
{
	private CoverView cover;
	CoverUpdater(CoverView cover) {
		this.cover = cover;
	}
	@Override
	public final void run() {
		if (this.cover.viewWidth > 0 && this.cover.viewHeight > 0)
			this.cover.updateMatrix();
	}
}
