/*
 * Stand-in for LittleFluffyLocationLibrary (not served by any registry): a working replacement
 * written from the app's calls. It takes fixes from the platform LocationManager, keeps the last
 * one, and sends the app the "<package>.littlefluffylocationlibrary.LOCATION_CHANGED" broadcast
 * with the LocationInfo extra that LocationBroadcastReceiver reads.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

public class LocationLibrary {

	private static final String TAG = "LocationLibrary";
	private static final long INTERVAL = 15 * 60 * 1000;
	private static LocationListener listener;

	public static void startAlarmAndListener(Context context) {
		final Context ctx = context.getApplicationContext();
		stopAlarmAndListener(ctx);
		listener = new Listener(ctx);
		request(ctx, listener, false);
	}

	public static void stopAlarmAndListener(Context context) {
		if (listener != null) {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(listener);
			listener = null;
		}
	}

	public static void forceLocationUpdate(Context context) {
		Context ctx = context.getApplicationContext();
		request(ctx, new Listener(ctx), true);
	}

	private static void request(Context ctx, LocationListener l, boolean single) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
			try {
				if (!lm.isProviderEnabled(provider)) {
					continue;
				}
				if (single) {
					lm.requestSingleUpdate(provider, l, Looper.getMainLooper());
				} else {
					lm.requestLocationUpdates(provider, INTERVAL, 0, l, Looper.getMainLooper());
				}
			} catch (SecurityException e) {
				Log.w(TAG, "no location permission for " + provider);
			}
		}
	}

	private static class Listener implements LocationListener {
		private final Context ctx;

		Listener(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public void onLocationChanged(Location location) {
			LocationInfo.store(ctx, location);
			Intent intent = new Intent(ctx.getPackageName() + ".littlefluffylocationlibrary.LOCATION_CHANGED");
			intent.setPackage(ctx.getPackageName());
			intent.putExtra(LocationInfo.class.getName(), new LocationInfo(ctx));
			ctx.sendBroadcast(intent);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}
}
