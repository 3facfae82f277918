/*
 * Clears ExitDialog's held dialog on any dismissal, so the next exit request can show a dialog
 * again.
 */
package com.welletec.android.library;

import android.content.DialogInterface;

final class ExitDialogDismissListener implements DialogInterface.OnDismissListener
{
	@Override
	public final void onDismiss( DialogInterface dialog )
	{
		ExitDialog.exitDialog = null;
	}
}
