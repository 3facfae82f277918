/*
 * Click handler for the Auto Haptic dialog's OK button: it records the "dontshowagain" flag
 * through the given editor, when there is one, and then closes the dialog.
 */
package com.welletec.android.library;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class DontShowAgainListener implements View.OnClickListener
{
	private SharedPreferences.Editor editor;
	private Dialog dialog;

	DontShowAgainListener( SharedPreferences.Editor e, Dialog d )
	{
		super();
		editor = e;
		dialog = d;
	}

	@Override
	public final void onClick( View v )
	{
		if( editor != null )
		{
			editor.putBoolean( "dontshowagain", true );
			editor.commit();
		}
		dialog.dismiss();
	}
}
