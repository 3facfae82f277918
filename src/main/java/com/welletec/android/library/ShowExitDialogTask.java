/*
 * Queued by ExitDialog.postShowExitDialog; when run, it shows the exit dialog unless one is
 * already up.
 */
package com.welletec.android.library;

final class ShowExitDialogTask implements Runnable
{
	@Override
	public final void run()
	{
		ExitDialog.showExitDialog();
	}
}
