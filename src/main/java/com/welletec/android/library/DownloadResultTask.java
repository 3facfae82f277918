/*
 * Delivers a download's outcome: it drops downloads from other sessions, claims the download's
 * handle from the manager's map, then reports either the collected slices or a failure.
 */
package com.welletec.android.library;

/**
 * Reports a finished download to the engine, on the queue of the thread that started it.
 */
final class DownloadResultTask implements Runnable
{
	private final DownloadManager.Download download;

	DownloadResultTask(DownloadManager.Download download) {
		this.download = download;
	}

	@Override
	public final void run() {
		// A download from an earlier session, or one that was cancelled, reports nothing.
		if (download.sessionNumber != FatApp.gSessionSerialNumber) {
			return;
		}
		HandleMap downloads = download.manager.mDownloads;
		synchronized (downloads) {
			// Removing the handle under the map's lock means only one caller reports it; a
			// cancelled download is already gone and reports nothing.
			if (downloads.remove(download.handle) == null) {
				return;
			}
		}
		if (download.complete) {
			// Copies the slice lists into index-matched arrays, so sizes[i] belongs to slices[i].
			int count = download.mSlices.size();
			int[] sizes = new int[count];
			byte[][] slices = new byte[count][];
			for (int i = 0; i < count; ++i) {
				sizes[i] = download.mSliceSizes.get(i);
				slices[i] = download.mSlices.get(i);
			}
			DownloadManager.downloadCompleted(download.handle, sizes, slices);
		} else {
			DownloadManager.downloadFailed(download.handle);
		}
	}
}
