/*
 * A review dialog button that answers RESPONSE_STOP_BOTHERING_ME.
 */
package com.welletec.android.library;

import android.app.Dialog;

final class StopBotheringListener extends ReviewAnswerListener
{
	StopBotheringListener(InputQueue inputQueue, Dialog dialog) {
		super(inputQueue, dialog, RequestReview.RESPONSE_STOP_BOTHERING_ME);
	}
}
