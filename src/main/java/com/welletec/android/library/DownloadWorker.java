/*
 * Runs performDownload on a worker thread, marks the download complete on success, and always
 * calls onThreadExit.
 */
package com.welletec.android.library;

import android.util.Log;

import java.io.IOException;

/**
 * Runs one download on its own thread and posts its result when the thread ends.
 */
final class DownloadWorker implements Runnable
{
	private final DownloadManager.Download download;

	DownloadWorker(DownloadManager.Download download) {
		this.download = download;
	}

	@Override
	public final void run() {
		try {
			download.performDownload();
			// performDownload returns only once the whole body was read.
			download.complete = true;
		} catch (IOException e) {
			// On failure complete stays false.
			Log.w("FatApps", "Download of " + download.url + " failed: " + e);
		} finally {
			// The finally block reaches onThreadExit after success, after an IOException, or after
			// any other exception.
			download.onThreadExit();
		}
	}
}
