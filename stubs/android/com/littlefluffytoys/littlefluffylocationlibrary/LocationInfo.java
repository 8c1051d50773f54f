/*
 * Stand-in for LittleFluffyLocationLibrary's LocationInfo (not served by any registry): a working
 * replacement written from the app's calls. It holds the last fix that LocationLibrary stored.
 */
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocationInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	static final String PREFS = "LocationLibraryPrefs";

	public String lastProvider;
	public float lastLat;
	public float lastLong;
	public long lastLocationUpdateTimestamp;

	public LocationInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		lastProvider = prefs.getString("provider", "");
		lastLat = prefs.getFloat("lat", 0);
		lastLong = prefs.getFloat("lon", 0);
		lastLocationUpdateTimestamp = prefs.getLong("time", 0);
	}

	static void store(Context context, Location location) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("provider", location.getProvider())
				.putFloat("lat", (float) location.getLatitude())
				.putFloat("lon", (float) location.getLongitude())
				.putLong("time", location.getTime())
				.commit();
	}

	public static String formatTimeAndDay(long timestamp, boolean alwaysShowTime) {
		return new SimpleDateFormat(alwaysShowTime ? "EEE d MMM HH:mm" : "EEE d MMM").format(new Date(timestamp));
	}
}
