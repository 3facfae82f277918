/*
 * Keeps at most one exit confirmation dialog in a static field. showExitDialog does nothing while
 * a dialog is held, and the dismiss listener clears the field so a later request builds a new one.
 */
package com.welletec.android.library;

import android.app.AlertDialog;

public final class ExitDialog
{
	protected static AlertDialog exitDialog = null;

	static void showExitDialog() {
		if( exitDialog == null )
		{
			exitDialog = new AlertDialog.Builder( Gateway.getActivity() ).create();
			exitDialog.setTitle( "Exit?" );
			exitDialog.setMessage( "Are you sure you want to exit?" );

			exitDialog.setButton2( "No", new NoopClickListener() );
			exitDialog.setButton( "Yes", new ExitConfirmListener() );
			exitDialog.setOnDismissListener( new ExitDialogDismissListener() );
			exitDialog.show();
		}
	}

	static void postShowExitDialog() {
		Gateway.queueRenderTask( new ShowExitDialogTask() );
	}
}
