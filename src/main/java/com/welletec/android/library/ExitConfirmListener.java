/*
 * Handles the exit dialog's "Yes" button by finishing the activity that Gateway.getActivity
 * returns.
 */
package com.welletec.android.library;

import android.app.Activity;
import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
		Activity activity = Gateway.getActivity();
		activity.finish();
	}
}
