/*
 * Static entry points that open links, show dialogs, schedule notifications, end the activity and
 * change input and orientation settings on the current FatAppActivity. Work that builds dialogs or
 * starts activities is wrapped in a Runnable and handed to Gateway.queueRenderTask instead of
 * being done in the caller. The activity is looked up again with Gateway.getActivity when each
 * task runs.
 */
package com.welletec.android.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class NativeGateway
{
	public static Object getMusicPlayer() {
		return new MusicPlayer();
	}

	public static void openMarket(final String url ) {

		Gateway.queueRenderTask(new Runnable() {
			public final void run() {
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
				Activity activity = Gateway.getActivity();
				activity.startActivity(intent);
			}
		});
	}

	public static void openURL(final String url)
	{
		Gateway.queueRenderTask(new Runnable() {
			public final void run() {
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
				Activity activity = Gateway.getActivity();
				// The intent is wrapped in a chooser titled "webPage", so the user picks the app,
				// whereas openMarket starts its intent directly.
				activity.startActivity(Intent.createChooser(intent, "webPage"));
			}
		});
	}

	/**
	 * Shared task issued by setInputEnable. When it runs, it applies the already stored enabled
	 * flag to the input queue, and it does nothing if no activity is attached by then.
	 */
	private static GatewayTask gInputEnableNotification = new GatewayTask() {
		@Override
		public final void Action() {
			FatAppActivity activity = Gateway.getActivity();
			if (activity != null) {
				activity.mInputQueue.applyEnabled();
			}
		}
	};

	public static void ShowComingSoonToast()
	{
		// Despite the method name, this shows an alert dialog with a single neutral Ok button that
		// only closes it.
		Gateway.queueRenderTask(new Runnable() {
			public final void run() {
				AlertDialog alertDialog =  new AlertDialog.Builder(Gateway.getActivity()).create();  
		        alertDialog.setTitle( "Ahem..." );
		        alertDialog.setMessage( "This feature is not yet available, coming soon!" );
		        DialogInterface.OnClickListener l = new  DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int which) {
		                    return;   
		            } }; 
		        alertDialog.setButton( DialogInterface.BUTTON_NEUTRAL ,"Ok", l );        
		        alertDialog.show();
			}
		});
	}

	public static void ShowNotification(final String title, final String notif, final String url)
	{
		Gateway.queueRenderTask(new Runnable() {
			public final void run() {
				AlertDialog alertDialog =  new AlertDialog.Builder(Gateway.getActivity()).create();  
		        alertDialog.setTitle( new String(title) );
		        alertDialog.setMessage( new String(notif) );
		        // A null or empty url gives a dialog with only Ok; otherwise a positive "Go to
		        // app" button, which opens the url with ACTION_VIEW, appears next to Ok.
		        if (url != null && url.length() > 0) {
			        DialogInterface.OnClickListener l = new  DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int which) {
			            	    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
			    				Activity activity = Gateway.getActivity();
			    				activity.startActivity(intent); 
			            } }; 
			        alertDialog.setButton( DialogInterface.BUTTON_POSITIVE ,"Go to app", l );  
			        
			        l = new  DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int which) {
			                    return;   
			            } }; 
			       alertDialog.setButton( DialogInterface.BUTTON_NEUTRAL ,"Ok", l );   
		        } else {
			        DialogInterface.OnClickListener l = new  DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int which) {
			                    return;   
			            } }; 
			        alertDialog.setButton( DialogInterface.BUTTON_NEUTRAL ,"Ok", l );   
		        }
		        alertDialog.show();
			}
		});
	}

	public static void requestToExit(boolean showDialog) {
		// With a dialog, exit is only requested and the user may decline; without one, the
		// activity is finished at once on the caller's thread.
		if (showDialog) {
			ExitDialog.postShowExitDialog();
		} else {
			FatAppActivity activity = Gateway.getActivity();
			activity.finish();
		}
	}

	public static Object getSoundInterfaceClass() {
		return SoundInterfaceAT.class;
	}

	public static Object getReviewDialogClass() {
		return RequestReview.class;
	}

	public static void setDeviceOrientationFilter(int newOrientation) {
		Gateway.getActivity().setDeviceOrientationFilter(newOrientation);
	}

	public static void setInputEnable(boolean enable)
	{
		// The flag is written directly here; applying it is left to gInputEnableNotification.
		Gateway.getActivity().mInputQueue.enabled = enable;
		gInputEnableNotification.issue();
	}

	public static void QueueLocalNotification(int mSecs, String notificationText, int notificationId)
	{
	    // Passes the application context, which outlives the activity, rather than the activity
	    // itself.
	    final Context c = Gateway.getActivity().getApplicationContext(); 

		NotificationHelper.scheduleNotification(c, mSecs, notificationText, notificationId);
	}

	public static void CancelAllLocalNotifications()
	{
	    final Context c = Gateway.getActivity().getApplicationContext();
	    NotificationHelper.cancelAllNotifications(c);
	}
}
