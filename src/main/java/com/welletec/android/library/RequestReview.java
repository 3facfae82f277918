/*
 * Asks the user to rate the app in a dialog with three buttons: rate now, remind later and no
 * thanks. askForReview only queues a ReviewRequestTask through Gateway.queueRenderTask, while
 * presentDialog builds and shows the dialog from the current activity.
 */
package com.welletec.android.library;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RequestReview
{
	static final int RESPONSE_RATE_IT_NOW = 1;
	static final int RESPONSE_REMIND_ME_LATER = 0;
	static final int RESPONSE_STOP_BOTHERING_ME = 2;


	static void askForReview()
	{
		Gateway.queueRenderTask(new ReviewRequestTask());
	}

	static void presentDialog()
	{
		// Needs an attached activity, whose input queue is handed to every button listener
		// together with the dialog.
		FatAppActivity activity = Gateway.getActivity();
		InputQueue inputQueue = activity.mInputQueue;
		String productName = FatApp.gProductName;

		Dialog dialog = new Dialog( activity );
		dialog.setTitle( "Rate " + productName );
		LinearLayout root = new LinearLayout( activity );
		root.setOrientation( LinearLayout.VERTICAL );

		TextView text = new TextView( activity );
		text.setText( "If you enjoy using " + productName + ", please take a moment to rate it. Thanks for your support!" );
		// The width is in pixels, which is the unit setWidth takes.
		text.setWidth( 410 );
		text.setPadding( 4, 0, 4, 10 );
		root.addView( text );

		Button button = new Button( activity );
		button.setText( "Rate " + productName );
		button.setOnClickListener( new RateItNowListener( inputQueue, dialog ) );
		root.addView( button );

		button = new Button( activity );
		button.setText( "Remind me later" );
		button.setOnClickListener( new RemindLaterListener( inputQueue, dialog ) );
		root.addView( button );

		button = new Button( activity );
		button.setText( "No, thanks" );
		button.setOnClickListener( new StopBotheringListener( inputQueue, dialog ) );
		root.addView( button );

		dialog.setContentView( root );
		dialog.show();
	}
}
