/*
 * Schedules local notifications as AlarmManager broadcasts to LocalNotificationReceiver and
 * records every id in private shared preferences. alarmIntent builds the same PendingIntent for
 * scheduling and for cancelling. cancelAllNotifications can therefore rebuild each recorded id's
 * intent, cancel its alarm, forget the ids and clear the notifications already shown.
 */
package com.welletec.android.library;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Schedules the local notifications that LocalNotificationReceiver shows.
 */
public class NotificationHelper
{
	private static final String PREFS = "NotificationHelper";
	private static final String SCHEDULED_IDS = "scheduledIds";

	/**
	 * PendingIntents match by request code and intent target, not by extras, so the cancel path's
	 * intent without text still matches. FLAG_UPDATE_CURRENT puts the new text into an existing
	 * intent.
	 */
	private static PendingIntent alarmIntent(Context context, int id, String text) {
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		if (text != null) {
			intent.putExtra("bodyText", text);
		}
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * One alarm per id: a new one with the same id replaces the old. The ids are kept so that
	 * cancelAllNotifications finds them in a later process too.
	 */
	public static void scheduleNotification(Context context, int mSecs, String text, int id) {
		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device; mSecs of 60000 fires one minute
		// from now.
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + mSecs, alarmIntent(context, id, text));

		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// The set that getStringSet returns must not be changed in place, so it is copied first.
		Set<String> ids = new HashSet<String>(prefs.getStringSet(SCHEDULED_IDS, new HashSet<String>()));
		ids.add(String.valueOf(id));
		prefs.edit().putStringSet(SCHEDULED_IDS, ids).commit();
	}

	public static void cancelAllNotifications(Context context) {
		AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		for (String id : prefs.getStringSet(SCHEDULED_IDS, new HashSet<String>())) {
			// Ids were stored as decimal strings, so parseInt restores each request code.
			alarms.cancel(alarmIntent(context, Integer.parseInt(id), null));
		}
		prefs.edit().remove(SCHEDULED_IDS).commit();
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
	}
}
