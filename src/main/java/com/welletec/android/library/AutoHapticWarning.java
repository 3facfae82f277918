/*
 * Shows a dialog asking the user to turn off the Auto Haptic setting, but only on a fixed list of
 * device models, and only until the user has pressed its OK button once. The OK button's
 * DontShowAgainListener stores the "dontshowagain" preference that this method checks. Closing the
 * dialog any other way leaves that preference unset, so the dialog appears again on the next call.
 */
package com.welletec.android.library;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AutoHapticWarning
{
	/**
	 * The reference is read from FatApp.gPrefs once, when this class is first initialized, so that
	 * field must be set before showAutoHapticWarning is first called.
	 */
	private static final SharedPreferences prefs = FatApp.gPrefs;
	private static final String model = Build.MODEL;

    public static void showAutoHapticWarning( Context c )
    {
        if( model.equals("GT-I9300") ||
        	model.equals("SHV-E210K") ||
        	model.equals("SGH-T999") ||
        	model.equals("SGH-I747") ||
        	model.equals("SCH-R530") ||
        	model.equals("SCH-I535") ||
        	model.equals("SPH-L710") )
        {
        	final SharedPreferences.Editor editor = prefs.edit();
        	boolean dontShowAgain = prefs.getBoolean( "dontshowagain", false );
        	if( !dontShowAgain )
        	{
        		final String productName = FatApp.gProductName;
	    		final Dialog dialog = new Dialog( c );
	    		dialog.setTitle( "Info" );
	    		final LinearLayout root = new LinearLayout( c );
	    		root.setOrientation( LinearLayout.VERTICAL );

	    		final TextView text = new TextView( c );
	    		text.setText( "For performance reasons, please make sure Auto Haptic is turned off for " + productName + ". Settings - Sounds - Auto Haptic." );
	    		text.setWidth( 500 );
	    		text.setPadding( 4, 0, 4, 10 );
	    		root.addView( text );

	    		final Button stopButton = new Button( c );
	    		stopButton.setText( "OK" );
	    		stopButton.setOnClickListener( new DontShowAgainListener( editor, dialog ) );
	    		root.addView( stopButton );

	    		dialog.setContentView( root );
	    		dialog.show();
        	}
        }
    }
}
