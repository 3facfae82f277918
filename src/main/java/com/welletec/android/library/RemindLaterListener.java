/*
 * A review dialog button that answers RESPONSE_REMIND_ME_LATER.
 */
package com.welletec.android.library;

import android.app.Dialog;

final class RemindLaterListener extends ReviewAnswerListener
{
	RemindLaterListener(InputQueue inputQueue, Dialog dialog) {
		super(inputQueue, dialog, RequestReview.RESPONSE_REMIND_ME_LATER);
	}
}
