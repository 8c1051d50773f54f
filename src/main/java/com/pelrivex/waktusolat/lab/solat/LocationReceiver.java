/*
 * Reacts to location-provider change broadcasts by looking only at whether the GPS provider is
 * enabled. When GPS is on, it restarts the location library's alarm and listener and forces an
 * immediate update. When GPS is off, it just stops them.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

/**
 * Restarts or stops the location alarm and listener when the GPS provider is enabled or disabled
 */
public class LocationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// Ignores every other action this receiver may be registered for.
		if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
			Context ctx = context.getApplicationContext();
			
			// check if Location services have been enabled / disabled
			final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			final boolean isLocationServiceEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (isLocationServiceEnabled)
			{	
				// Stopping before starting means a repeated enable broadcast replaces the alarm
				// and listener instead of adding to them.
				LocationLibrary.stopAlarmAndListener(ctx);
				LocationLibrary.startAlarmAndListener(ctx);	
				try {
					// If the forced update fails with an OutOfMemoryError or any Exception, the
					// error is logged and the alarm and listener are restarted again.
					LocationLibrary.forceLocationUpdate(ctx);
				} catch (OutOfMemoryError oom) {
					oom.printStackTrace();
					LocationLibrary.stopAlarmAndListener(ctx);
					LocationLibrary.startAlarmAndListener(ctx);
				} catch (Exception e) {
					e.printStackTrace();					
					LocationLibrary.stopAlarmAndListener(ctx);
					LocationLibrary.startAlarmAndListener(ctx);					
				}
			}
			else
			{
				LocationLibrary.stopAlarmAndListener(ctx);
			}
		}
	}
}
