/*
 * Schedules and triggers refreshes of the home-screen widgets backed by SatelliteWidgetProvider.
 * startUpdating sets a repeating alarm that fires UpdateWidgetService at the interval from
 * AppPreferences, and also starts that service at once. stopUpdating cancels the alarm through an
 * equivalent PendingIntent, and restartUpdating combines the two only while widgets are placed.
 * The account-code variant of updateWidgets first binds the last clicked widget to an account in
 * the widgets table, then requests a refresh.
 */
package org.fendarel.satellite.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import org.fendarel.satellite.db.ContentDescriptor;
import org.fendarel.satellite.widget.SatelliteWidgetProvider;
import org.fendarel.satellite.widget.UpdateWidgetService;

public class WidgetUtils {

	private static final String TAG = WidgetUtils.class.getName();
	/**
	 * The same request code and service intent are used by start and stop, which lets cancel match
	 * the alarm set by startUpdating.
	 */
	private static final int REQUEST_CODE = 1234567;

	public static void startUpdating(Context context) {
		PendingIntent pendingIntent = getPendingIntent(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		long updateDelay = AppPreferences.getInstance().getUpdatingDelay();
		Log.d(TAG, "startUpdating " + updateDelay);
		// RTC_WAKEUP wakes the device. The first alarm fires one second from now, then repeats
		// every updateDelay ms, ten minutes by default.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				Calendar.getInstance().getTime().getTime() + 1000, updateDelay, pendingIntent);
		
		context.startService(new Intent(context, UpdateWidgetService.class));

	}
	
	private static PendingIntent getPendingIntent(Context context) {
		Intent intent = new Intent(context, UpdateWidgetService.class);
		return PendingIntent.getService(context, REQUEST_CODE,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	public static void stopUpdating(Context context) {
		PendingIntent pendingIntent = getPendingIntent(context);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		
		Log.d(TAG, "stopedUpdating");
	}
	
	public static void restartUpdating(Context context) {
		stopUpdating(context);
		// Restarts only while at least one widget is placed, so no alarm is left running once
		// every widget is removed.
		if (getWidgetsIds(context).length > 0) {
			startUpdating(context);
		}
	}

	public static int[] getWidgetsIds(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context,
				SatelliteWidgetProvider.class);

		return appWidgetManager.getAppWidgetIds(thisWidget);
	}
	
	public static void updateWidgets(Context context) {
		Intent service = new Intent(context, UpdateWidgetService.class);
		context.startService(service);
	}

	public static void updateWidgets(Context context, long accountCode) {
		int widgetId = AppPreferences.getInstance().getLastClickedWidgetId(-1);
		
		// Reset to -1 before use, so each click binds at most once; -1 means no widget click is
		// pending.
		AppPreferences.getInstance().saveLastClickedWidgetId(-1);
		
		if (widgetId != -1) {
			ContentValues values = new ContentValues();
			values.put("code", accountCode);
			values.put("userId", Util.getClientId());
			values.put("widgetId", widgetId);
			
			
			// Stores the account code, the current client id and the widget id as one row linking
			// that widget to the account.
			context.getContentResolver().insert(ContentDescriptor.Widgets.CONTENT_URI, values);
		}
		
		updateWidgets(context);
	}

}
