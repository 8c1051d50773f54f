/*
 * Turns a geocoded Address into a place name and stores it as the current prayer location, then
 * asks CariMasjidConstants to build the timetable for the exact coordinates. getLocation picks a
 * city name through a fallback chain and writes it to the MyPrefsFile preferences. When that name
 * is non-blank, it also stores the state, place, lat:lng and a zone code taken from
 * CariMasjidConstants.getGmtDst(), then calls JadualSolatWorld. Nothing is stored when the Address
 * has no country name.
 */
package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DecimalFormat;

public class LocationBroadcastWorld {

	private static final String TAG = "LocationBroadcastMalaysia";

	private CityResquestListener listener;

	private boolean running;

	private DecimalFormat dec = new DecimalFormat("####.0000000");

	/**
	 * loc supplies both the stored coordinates and the timetable position. Any exception is caught
	 * and printed, leaving earlier preference writes applied.
	 */
	public void getLocation(Address returnedAddress, Location loc,Context ctx) {
		try {
			String cityName = null, subLocalityName = null, countryName = null, postalName = null, stateName = null, addressline=null, subAdminName=null;

			if(returnedAddress.getAddressLine(0) != null)
				addressline = returnedAddress.getAddressLine(0).trim();
			
			if (returnedAddress.getLocality() != null)
				cityName = returnedAddress.getLocality().trim();

			if (returnedAddress.getSubLocality() != null)
				subLocalityName = returnedAddress.getSubLocality().trim();

			if(returnedAddress.getAdminArea() != null)
				stateName = returnedAddress.getAdminArea().trim();
			
			
			if(returnedAddress.getSubAdminArea() != null)
				subAdminName = returnedAddress.getSubAdminArea().trim();
			
			
			if (returnedAddress.getCountryName() != null)
				countryName = returnedAddress.getCountryName().trim();

			if (returnedAddress.getPostalCode() != null) postalName = returnedAddress.getPostalCode().trim();
			
			// The country name only gates the work; its value is not stored.
			if(countryName!=null)
			{
				if(cityName!=null && postalName!=null && cityName.contains(postalName))
				{
					cityName = cityName.replaceAll(postalName, "");
				}
				// Fallback order is sub-locality, then sub-admin area, then the first address
				// line, then the admin area. cityName stays null only when the admin area is null
				// too.
				if(cityName == null){
					if(subLocalityName != null){
						cityName = subLocalityName;
					}else if(subAdminName != null){
						cityName = subAdminName;
					}
					else if(addressline != null){
						cityName = addressline;
					}else{
						cityName = stateName;
					}
				}

				SharedPreferences settings = ctx.getSharedPreferences(
						"MyPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("city_name", cityName);
				editor.apply();
				
				// Only index 2 of the returned array is used, as the zone code.
				String[] gmtdst = CariMasjidConstants.getGmtDst();
				
				// The coordinates are joined with a colon, e.g. latitude 3.139 and longitude
				// 101.6869 give "3.139:101.6869".
				String negeri_name = stateName, kawasan_name = cityName, tempat_name = cityName, tempat_gps = loc.getLatitude()+":"+loc.getLongitude(), kod_kawasan = gmtdst[2];


				// A blank name skips storing the location and building the timetable, although
				// city_name was already written. For example, a locality "50450" with postal code
				// "50450" is stripped to "", which is not null, so the fallback chain is skipped
				// and this check fails.
				if(cityName!=null && cityName.trim().length()>0)
				{
					SharedPreferences settings_ = ctx.getSharedPreferences(
							"MyPrefsFile", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit_ = settings_.edit();
					edit_.putString("kawasan", kawasan_name);
					edit_.putString("negeri", negeri_name);
					edit_.putString("tempat", tempat_name);
					edit_.putString("tempat_gps", tempat_gps);
					edit_.putString("kod_kawasan", kod_kawasan);
					edit_.apply();
					
					CariMasjidConstants.JadualSolatWorld(ctx, loc, kod_kawasan);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
