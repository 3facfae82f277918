/*
 * A review dialog button that answers RESPONSE_RATE_IT_NOW.
 */
package com.welletec.android.library;

import android.app.Dialog;

final class RateItNowListener extends ReviewAnswerListener
{
	RateItNowListener(InputQueue inputQueue, Dialog dialog) {
		super(inputQueue, dialog, RequestReview.RESPONSE_RATE_IT_NOW);
	}
}
