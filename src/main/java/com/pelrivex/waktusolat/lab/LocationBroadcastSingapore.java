/*
 * Resolves a geocoded location in Singapore to one fixed prayer zone and makes sure that zone's
 * timetable is available. getLocation stores a display city name and zeroed index keys in the
 * MyPrefsFile preferences, then checks SolatDB for rows of zone s01. If rows exist, it writes the
 * zone code, names and coordinates as the active location, refreshes the open SolatMain screen or
 * broadcasts to ServiceReceiver, and updates widgets. If no rows exist and isNetworkAvailable
 * reports a connection, it hands the same zone values to CommunicationUtil to fetch the timetable
 * instead.
 */
package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelrivex.waktusolat.lab.solat.ServiceReceiver;
import com.pelrivex.waktusolat.lab.solat.SolatDB;
import com.pelrivex.waktusolat.lab.solat.SolatMain;

import java.text.DecimalFormat;

public class LocationBroadcastSingapore {

	private static final String TAG = "LocationBroadcastReceiver";

	private CityResquestListener listener;

	private boolean running;

	private DecimalFormat dec = new DecimalFormat("####.0000000");

	
	/**
	 * The Location argument is not read; only the Address and Context matter. Any exception is
	 * caught and printed, so preference writes already applied before the failure stay in place.
	 */
	public void getLocation(Address returnedAddress, Location loc,
			Context ctx) {
		try {
			String kod_kawasan = "0";
			
			String cityName = null, subLocalityName = null, countryName = null, postalName = null;

			if (returnedAddress.getLocality() != null)
				cityName = returnedAddress.getLocality().trim();
			if (returnedAddress.getSubLocality() != null)
				subLocalityName = returnedAddress.getSubLocality().trim();
			if (returnedAddress.getCountryName() != null)
				countryName = returnedAddress.getCountryName().trim();
			if (returnedAddress.getPostalCode() != null) postalName = returnedAddress.getPostalCode().trim();

			// Removes the postal code when the geocoder embeds it in the locality, e.g. locality
			// "Singapore 123456" with postal code "123456" becomes "Singapore " (trailing space
			// kept).
			if(cityName!=null && postalName!=null && cityName.contains(postalName))
			{
				cityName = cityName.replaceAll(postalName, "");
			}
			// Without a locality, the first address line is used as the name, falling back to the
			// literal "Singapore".
			if(cityName == null){
				if(returnedAddress.getAddressLine(0) != null && returnedAddress.getAddressLine(0) != null){
					cityName = returnedAddress.getAddressLine(0);
				}else{
					cityName = "Singapore";
				}
			}

			SharedPreferences settings = ctx.getSharedPreferences(
					"MyPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("city_name", cityName);
			// Every location handled here maps to the same zone: code s01 with fixed names, a
			// fixed lat:lng string and all indices zero.
			String negeri_name = "", kawasan_name = "", tempat_name = "", tempat_gps = "";
			int idx_negeri=0, idx_gps=0, idx_kawasan=0, idx_tempat = 0;
			negeri_name = "Singapore";
			kawasan_name = "Singapore";
			tempat_name = "Singapore";
			tempat_gps = "1.300052:103.849812";
			kod_kawasan = "s01";

			// These index keys are applied before the database check, so they change even when the
			// timetable lookup later fails.
			editor.putInt("negeri_idx", idx_negeri);
			editor.putInt("tempat_idx", idx_tempat);
			editor.putInt("tempat_gps_idx", idx_gps);
			editor.putInt("kawasan_idx", idx_kawasan);
			editor.apply();
			boolean dataExist = false;
			if (!negeri_name.isEmpty()) {
				SolatDB solatdb = null;
				try{
					solatdb = new SolatDB(ctx);

					SQLiteDatabase db = solatdb.getReadableDatabase();

					// Only the row count is used; none of the selected columns are read.
					Cursor cursorWaktu = db
							.rawQuery(
									"select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,direction"
											+ " from waktusolat where kawasan='"
											+ kod_kawasan + "'", null);

					if (cursorWaktu.getCount() > 0) {
						dataExist = true;
					} else {
						dataExist = false;
					}
					cursorWaktu.close();
				}catch(Exception e){

					e.printStackTrace();
				}finally{
					if(solatdb!=null)
						solatdb.close();
				}


				// Stored timetable rows exist, so the fixed zone becomes the active location
				// without any network request.
				if (dataExist) {

					SharedPreferences settings_ = ctx.getSharedPreferences(
							"MyPrefsFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit_ = settings_.edit();
					edit_.putString("kod_kawasan", kod_kawasan);
					edit_.putString("kawasan", kawasan_name);
					edit_.putString("negeri", negeri_name);
					edit_.putString("tempat", tempat_name);
					edit_.putString("tempat_gps", tempat_gps);
					edit_.apply();

					// A non-null SolatMain.mThis means the main screen instance is available and
					// is redrawn directly; otherwise the startService action is broadcast to
					// ServiceReceiver.
					if (SolatMain.mThis != null) {
						SolatMain.mThis.updateview();
					} else {
						Intent switchIntent = new Intent(ctx,
								ServiceReceiver.class);
						switchIntent
								.setAction("com.pelrivex.waktusolat.lab.startService");
						ctx.sendBroadcast(switchIntent);
					}
					CariMasjidConstants.UpdateWidgetTask(ctx);
				} else {
					// With no rows and no connection nothing more happens, and the zone keys keep
					// their previous values.
					if (isNetworkAvailable(ctx)) {
						// Passes the same five values the success branch would store, in this
						// fixed order, tagged with the region string "singapore".
						String[] data_waktu_solat = {kod_kawasan, kawasan_name, negeri_name, tempat_name, tempat_gps};
						CommunicationUtil.getJadualSolatBroadcast("singapore",data_waktu_solat, ctx);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when either Wi-Fi or mobile reports CONNECTED. Each getNetworkInfo lookup sits
	 * in its own try, so a null result or failure for one type counts as not connected instead of
	 * aborting the whole check.
	 */
	private boolean isNetworkAvailable(Context ctx)
	{
		boolean mAvailable = false;
		boolean mMobile = false, mWifi = false;
		ConnectivityManager conMan = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMan != null) {
			// mobile
			NetworkInfo.State mobile = null;
			// wifi
			NetworkInfo.State wifi = null;

			try {
				mobile = conMan.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).getState();
			} catch (Exception e) {
			}
			try {

				wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.getState();
			} catch (Exception e) {
			}

			mMobile = mobile != null && NetworkInfo.State.CONNECTED == mobile;
			mWifi = wifi != null && NetworkInfo.State.CONNECTED == wifi;
		}

		if (mWifi) {
			mAvailable = true;
		} else if (mMobile) {
			mAvailable = true;
		} else {
			mAvailable = false;
		}

		return mAvailable;
	}
	
}
