package com.pelrivex.waktusolat.lab.solat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Receiver that restarts the service and its repeating alarm on device boot
 */
public class BootReceiver extends BroadcastReceiver {

	private SharedPreferences settings;

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Set the alarm here.

		final Calendar calendar = Calendar.getInstance();
		// Seconds and milliseconds are zeroed so the first alarm falls on the current whole
		// minute, already past, and fires at once.
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		/* Broadcast the startService action when the device starts up */

		Intent intentt = new Intent(
				"com.pelrivex.waktusolat.lab.startService");
		/**
		 * Ensure startService broadcast uses FLAG_INCLUDE_STOPPED_PACKAGES i.e. has
		 * non-zero value for setFlags(). FLAG_INCLUDE_STOPPED_PACKAGES value is
		 * 32.
		 */
		intentt.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Tells the service to start right after boot, before the first alarm.
		context.sendBroadcast(intentt);

		{
			final AlarmManager alarmmanager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			final Intent switchIntent = new Intent(context,
					ServiceReceiver.class);
			switchIntent
			.setAction("com.pelrivex.waktusolat.lab.startService");

			// Request code 6130 and the same action must match wherever this alarm is set or
			// cancelled, or cancel will not find it.
			final PendingIntent pendingIntent = PendingIntent
					.getBroadcast(context, 6130, switchIntent, 0);

			// Cancelling first leaves only one repeating alarm registered when boot is received
			// more than once.
			alarmmanager.cancel(pendingIntent);

			// repeat every minute, starting at the current whole minute
			alarmmanager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60000L, pendingIntent);					

		}			

	}
}
