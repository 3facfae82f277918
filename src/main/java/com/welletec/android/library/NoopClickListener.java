/*
 * The exit dialog's "No" button: it does nothing, and the dialog closes itself after the click.
 */
package com.welletec.android.library;

import android.content.DialogInterface;

final class NoopClickListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick( DialogInterface dialog, int which )
	{
	}
}
