/*
 * Base click listener for the review dialog's buttons. Each subclass fixes the response number,
 * and a click queues it through queueReviewResponse and dismisses the dialog.
 */
package com.welletec.android.library;

import android.app.Dialog;
import android.view.View;

/**
 * A review dialog button: its answer goes through the input queue to the engine on the render
 * thread, and the dialog closes.
 */
class ReviewAnswerListener implements View.OnClickListener
{
	private final InputQueue inputQueue;
	private final Dialog dialog;
	private final int response;

	ReviewAnswerListener(InputQueue inputQueue, Dialog dialog, int response) {
		this.inputQueue = inputQueue;
		this.dialog = dialog;
		this.response = response;
	}

	@Override
	public final void onClick(View v) {
		// queueReviewResponse skips the active and enabled checks, so the answer is queued even
		// while input is off.
		inputQueue.queueReviewResponse(response);
		dialog.dismiss();
	}
}
