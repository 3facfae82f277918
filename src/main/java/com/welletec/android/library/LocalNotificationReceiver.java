/*
 * Posts a notification when the broadcast arrives. It uses a custom layout with the app icon, the
 * app name as title and the intent's bodyText extra, and tapping it opens the app's launch
 * activity. Any exception is printed and dropped.
 */
package com.welletec.android.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.widget.RemoteViews;

import com.welletec.android.quarterback13.R;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			Resources resources = context.getResources();
			PackageManager packageManager = context.getPackageManager();
			String packageName = context.getPackageName();
			
			// A fixed ID means each new notification replaces the previous one posted here.
			int id = 0;
			int iconId = resources.getIdentifier("icon", "drawable", packageName);
			int titleId = resources.getIdentifier("app_name", "string", packageName);
			
			CharSequence title = resources.getText(titleId);
			CharSequence bodyText = intent.getCharSequenceExtra("bodyText");
			long when = System.currentTimeMillis();
			
			Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
			PendingIntent pIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
			
			RemoteViews contentView = new RemoteViews(packageName, R.layout.custom_local_notfn);
			
			// build up our remote view, this contains the specific image item binding
			contentView.setImageViewResource(R.id.local_notfn_icon, iconId);
			contentView.setTextViewText(R.id.local_notfn_title, title);
			contentView.setTextViewText(R.id.local_notfn_text, bodyText);
			
			Notification notification;
			
	        // Before SDK 11 the old constructor and fields are used. From 11 the builder is used,
	        // finishing with getNotification before 16 and with build from 16 on.
	        if (Build.VERSION.SDK_INT < 11) {
				notification = new Notification(iconId, title, when);
				notification.contentView = contentView;
				notification.contentIntent = pIntent;
	        	// Auto-cancel removes the notification once it is tapped.
	        	notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        } else {
	        	Notification.Builder builder = new Notification.Builder(context)
		        	.setContentTitle(title)
		        	.setContentText(bodyText)
		        	.setSmallIcon(iconId)
		        	.setContent(contentView)
		        	.setContentIntent(pIntent)
		        	.setAutoCancel(true);
	        	if (Build.VERSION.SDK_INT < 16) {
	        		notification = builder.getNotification();
	        	} else {
	        		notification = builder.build();
	        	}
	        }
	        
			notificationManager.notify(id, notification);
			
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

}
