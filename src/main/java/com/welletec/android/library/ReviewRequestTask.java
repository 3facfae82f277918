/*
 * A Runnable that shows the review dialog through RequestReview.presentDialog.
 */
package com.welletec.android.library;

/**
 * Queued by RequestReview.askForReview; shows the review dialog.
 */
final class ReviewRequestTask implements Runnable
{
	@Override
	public final void run() {
		RequestReview.presentDialog();
	}
}
