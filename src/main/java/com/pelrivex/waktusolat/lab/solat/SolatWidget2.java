/*
 * Builds a home-screen prayer-time widget from today's row in the local prayer table and applies
 * it to every placed instance. onReceive turns any broadcast into an onUpdate call. onUpdate asks
 * the static updateview for a RemoteViews, adds a tap action that opens SolatMain, and hands the
 * result to AppWidgetManager. updateview reads shared preferences into static fields and queries
 * SolatDB by today's date and area code. It fills the time rows, colours white the row whose
 * period holds the current time, then fills the Hijri header and the place line.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implementation of App Widget functionality.
 */

public class SolatWidget2 extends AppWidgetProvider {
	
	/**
	 * Static, so one value is shared by every instance of this provider. It is overwritten with
	 * the preference_use_24jam setting at the start of each updateview call.
	 */
	private static boolean use24jam = false;
	/**
	 * Reloaded from MyPrefsFile at the start of every updateview call, and every later preference
	 * read in that method goes through it.
	 */
	private static SharedPreferences settings;
	
	/**
	 * Handles every broadcast this provider receives by re-running onUpdate with the widget ids
	 * found in the extras. If the intent has no extras, extras is null and the resulting
	 * exception is caught and only logged.
	 */
	@Override
	public void onReceive(Context context, Intent intent){
		// A null intent skips the refresh entirely.
		if(intent!=null){
			
			try{
				Bundle extras = intent.getExtras();
				// All instances of the provider
				int[] ids = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				// Trigger AppWidgetProvider.onUpdate(...) method
				onUpdate(context, mgr, ids);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Builds one RemoteViews and applies it to every id in appWidgetIds, so all instances show
	 * identical content. Tapping the solatwidget2 view opens SolatMain through a PendingIntent
	 * with request code 0 and no flags.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// There may be multiple widgets active, so update all of them
		RemoteViews updateViews = updateview(context);
		Intent intent = new Intent(context, SolatMain.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,0);
		updateViews.setOnClickPendingIntent(R.id.solatwidget2, pendingIntent);
			
	        // Tell the AppWidgetManager to perform an update on the current app widgets
	        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}



	/**
	 * Returns a populated RemoteViews for the widget2 layout without applying it; callers choose
	 * which widget ids receive it. If no table row matches today, or any time string fails to
	 * parse, the time rows keep what the layout and showWidgetRows gave them. The header and the
	 * place line are still filled in both cases.
	 */
	public static RemoteViews updateview(Context context) {
		
		    settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			use24jam = settings.getBoolean("preference_use_24jam", false);
		    
		    // get widget layout
		    RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget2);
		    CariMasjidConstants.showWidgetRows(context, updateViews);
			// An unset theme preference passes an empty string to changeWidgetBackColor.
			String backColor = settings.getString("preference_theme_desc","");
			CariMasjidConstants.changeWidgetBackColor(updateViews,R.id.lytPrayersView,backColor);
			
		    // get current date
			String curtime, curday;
			// Two-digit hour and minute of now. It is later parsed with cdf, so it lands on the
			// same default day as each prayer time.
			curtime = (String) DateFormat.format("kk:mm", new java.util.Date());

			// for comparing
			curday = (String) DateFormat.format("dd-MM-yyyy", new java.util.Date());
	        // Every Date this parser returns shares the same default date, so before, after and
	        // equals compare only hours and minutes. A string that cannot be parsed throws
	        // ParseException, which abandons the rest of the try block.
	        SimpleDateFormat cdf = new SimpleDateFormat("HH:mm");
		        
	        // Opened before the try so the finally block can close it whatever happens to the
	        // query.
	        SQLiteDatabase db = (new SolatDB(context)).getReadableDatabase();
	        
	        Cursor cursorwaktu = null;
	        // The row is matched on the date in dd-MM-yyyy form, the same form as curday, and on
	        // kod_kawasan, which defaults to sgr03.
	        try {
		        // get waktu solat record according to date
		        cursorwaktu = db.rawQuery("select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,dhuha from " + 
		                            		 "waktusolat where tarikh=? and kawasan=?", new String[]{curday, settings.getString("kod_kawasan", "sgr03")});
		        
		        // get waktu solat
		        if (cursorwaktu.getCount() > 0) {
		          	// Only the first row is read, even if several rows share the date and area.
		          	cursorwaktu.moveToFirst();
		          	
		            Date curdate = cdf.parse(curtime);
		            
		            // Each time is read twice. The plain copy feeds the comparisons and the copy
		            // ending in 2 is the one displayed.
		            String strimsak = cursorwaktu.getString(0);
		            String strimsak2 = cursorwaktu.getString(0);

		            String strsubuh = cursorwaktu.getString(1);
		            String strsubuh2 = cursorwaktu.getString(1);
		            
		            String strsyuruk = cursorwaktu.getString(2);
		            String strsyuruk2 = cursorwaktu.getString(2);
		            

		            
				    // Defaults to malaysia when the preference is unset.
				    String country = settings.getString("country", "malaysia");
					String strdhuha,strdhuha2;
					// For brunei and indonesia the table's dhuha column is used, with dots turned
					// into colons so that 7.15 becomes 7:15 and cdf can parse it. Every other
					// country derives dhuha from the subuh and syuruk times through getDhuhaTime.
					if (country.equals("brunei") || country.equals("indonesia")) { //brunei and indonesia has dhuha time
						strdhuha = cursorwaktu.getString(9).replace(".", ":");
						strdhuha2 = cursorwaktu.getString(9).replace(".", ":");
					}else{
						strdhuha = CariMasjidConstants.getDhuhaTime(strsubuh, strsyuruk);
						strdhuha2 =CariMasjidConstants.getDhuhaTime(strsubuh, strsyuruk);
					}
		            
		            String strzohor = cursorwaktu.getString(3);
		            String strzohor2 = cursorwaktu.getString(3);
		         
		            String strasar = cursorwaktu.getString(4);
		            String strasar2 = cursorwaktu.getString(4);
		            
		            
		            String strmaghrib = cursorwaktu.getString(5);
		            String strmaghrib2 = cursorwaktu.getString(5);

		            
		            String strisya = cursorwaktu.getString(6);
		            String strisya2 = cursorwaktu.getString(6);
		            
		            // display times; the current prayer period is highlighted in white
					updateViews.setTextViewText(R.id.imsak_title_widget_time, strimsak2);
					// Only zohor, asar, maghrib and isya pass through Convert24to12 with this
					// flag; imsak, subuh, syuruk and dhuha are shown as stored.
					boolean is24jam = PrefsMenu.is24jam(settings);
					// Each block highlights the next prayer's row while now lies in the half-open
					// range from the previous time up to, but not including, the next. With imsak
					// 05:40 and subuh 05:50, 05:45 turns subuh white. At exactly 05:50 this test
					// fails and the syuruk test succeeds instead.
					if (curdate.equals(cdf.parse(strimsak)) || (curdate.after(cdf.parse(strimsak)) && curdate.before(cdf.parse(strsubuh))))
					{
						updateViews.setTextColor(R.id.subuh_title_widget, context.getResources().getColor(R.color.white));
						updateViews.setTextColor(R.id.subuh_title_widget_time, context.getResources().getColor(R.color.white));
					}
					else
					{
						updateViews.setTextColor(R.id.subuh_title_widget, context.getResources().getColor(R.color.black));
						updateViews.setTextColor(R.id.subuh_title_widget_time, context.getResources().getColor(R.color.black));
					}
					updateViews.setTextViewText(R.id.subuh_title_widget_time, strsubuh2);
						

					// Syuruk row is white from subuh until just before syuruk.
					if (curdate.equals(cdf.parse(strsubuh)) || (curdate.after(cdf.parse(strsubuh)) && curdate.before(cdf.parse(strsyuruk))))
					{
						updateViews.setTextColor(R.id.syuruk_title_widget, context.getResources().getColor(R.color.white));
						updateViews.setTextColor(R.id.syuruk_title_widget_time, context.getResources().getColor(R.color.white));
					}
					else
					{
						updateViews.setTextColor(R.id.syuruk_title_widget, context.getResources().getColor(R.color.black));
						updateViews.setTextColor(R.id.syuruk_title_widget_time, context.getResources().getColor(R.color.black));
					}
					updateViews.setTextViewText(R.id.syuruk_title_widget_time, strsyuruk2);
					

					// Dhuha row is white from syuruk until just before dhuha, so its range follows
					// whichever dhuha source was chosen above.
					if (curdate.equals(cdf.parse(strsyuruk)) || (curdate.after(cdf.parse(strsyuruk)) && curdate.before(cdf.parse(strdhuha))))
					{
						updateViews.setTextColor(R.id.dhuha_title_widget, context.getResources().getColor(R.color.white));
						updateViews.setTextColor(R.id.dhuha_title_widget_time, context.getResources().getColor(R.color.white));
					}
					else
					{
						updateViews.setTextColor(R.id.dhuha_title_widget, context.getResources().getColor(R.color.black));
						updateViews.setTextColor(R.id.dhuha_title_widget_time, context.getResources().getColor(R.color.black));
					}
					updateViews.setTextViewText(R.id.dhuha_title_widget_time, strdhuha2);	
					
					// Zohor row is white from dhuha until just before zohor.
					if (curdate.equals(cdf.parse(strdhuha)) || (curdate.after(cdf.parse(strdhuha)) && curdate.before(cdf.parse(strzohor))))
					{
						updateViews.setTextColor(R.id.zohor_title_widget, context.getResources().getColor(R.color.white));
						updateViews.setTextColor(R.id.zohor_title_widget_time, context.getResources().getColor(R.color.white));
					}
					else
					{
						updateViews.setTextColor(R.id.zohor_title_widget, context.getResources().getColor(R.color.black));
						updateViews.setTextColor(R.id.zohor_title_widget_time, context.getResources().getColor(R.color.black));
					}
					updateViews.setTextViewText(R.id.zohor_title_widget_time, CariMasjidConstants.Convert24to12(strzohor2, is24jam));
					

					// Asar row is white from zohor until just before asar.
					if (curdate.equals(cdf.parse(strzohor)) || (curdate.after(cdf.parse(strzohor)) && curdate.before(cdf.parse(strasar))))
					{
						updateViews.setTextColor(R.id.asar_title_widget, context.getResources().getColor(R.color.white));
						updateViews.setTextColor(R.id.asar_title_widget_time, context.getResources().getColor(R.color.white));
					}
					else
					{
						updateViews.setTextColor(R.id.asar_title_widget, context.getResources().getColor(R.color.black));
						updateViews.setTextColor(R.id.asar_title_widget_time, context.getResources().getColor(R.color.black));
					}
					updateViews.setTextViewText(R.id.asar_title_widget_time, CariMasjidConstants.Convert24to12(strasar2, is24jam));

					
					// Maghrib row is white from asar until just before maghrib.
					if (curdate.equals(cdf.parse(strasar)) || (curdate.after(cdf.parse(strasar)) && curdate.before(cdf.parse(strmaghrib))))
					{
						updateViews.setTextColor(R.id.maghrib_title_widget, context.getResources().getColor(R.color.white));
						updateViews.setTextColor(R.id.maghrib_title_widget_time, context.getResources().getColor(R.color.white));
					}
					else
					{
						updateViews.setTextColor(R.id.maghrib_title_widget, context.getResources().getColor(R.color.black));
						updateViews.setTextColor(R.id.maghrib_title_widget_time, context.getResources().getColor(R.color.black));
					}
					updateViews.setTextViewText(R.id.maghrib_title_widget_time, CariMasjidConstants.Convert24to12(strmaghrib2, is24jam));
					

					// Isya row is white from maghrib until just before isya; from isya onward the
					// imsak test below takes over.
					if (curdate.equals(cdf.parse(strmaghrib)) || (curdate.after(cdf.parse(strmaghrib)) && curdate.before(cdf.parse(strisya))))
					{
						updateViews.setTextColor(R.id.isya_title_widget, context.getResources().getColor(R.color.white));
						updateViews.setTextColor(R.id.isya_title_widget_time, context.getResources().getColor(R.color.white));
					}
					else
					{
						updateViews.setTextColor(R.id.isya_title_widget, context.getResources().getColor(R.color.black));
						updateViews.setTextColor(R.id.isya_title_widget_time, context.getResources().getColor(R.color.black));
					}
					updateViews.setTextViewText(R.id.isya_title_widget_time, CariMasjidConstants.Convert24to12(strisya2, is24jam));
					
					// This wraps across midnight. Imsak is highlighted from isya until just before
					// imsak, and this is the only test that uses "||" between the two bounds.
					if (curdate.equals(cdf.parse(strisya)) || (curdate.after(cdf.parse(strisya)) || curdate.before(cdf.parse(strimsak))))
					{
						
						updateViews.setTextColor(R.id.imsak_title_widget, context.getResources().getColor(R.color.white));
						updateViews.setTextColor(R.id.imsak_title_widget_time, context.getResources().getColor(R.color.white));
					}
					else
					{
						updateViews.setTextColor(R.id.imsak_title_widget, context.getResources().getColor(R.color.black));
						updateViews.setTextColor(R.id.imsak_title_widget_time, context.getResources().getColor(R.color.black));
					}

				}

	        }
	        catch (Exception e) {
				
			}

	        finally {
	        	// The cursor is still null here only when rawQuery itself threw.
	        	if (cursorwaktu != null) {
	        		cursorwaktu.close();
	        	}
	        	// Releases the connection opened for this single refresh.
	        	if (db!= null) {
	        		db.close();
	        	}

	        }
	        
			// The offset is stored as a string and defaults to 0. It is parsed outside the try, so
			// a non-numeric value throws out of updateview.
			int hijri_offset = Integer.parseInt(settings.getString("preference_hijri_offset_value","0"));
			Calendar calendar = Calendar.getInstance();
			// After maghrib the calendar moves one day ahead before the Hijri date is computed. On
			// an evening the header therefore shows the next Hijri day, while curday still shows
			// today's Gregorian date.
			if(CariMasjidConstants.maghribPassed(context)) {
				calendar.add(Calendar.DATE, 1);
			}
	        // The header is the day name, the Gregorian date, a bar, then the Hijri date, all
	        // upper-cased.
	        updateViews.setTextViewText(R.id.txtHijriWidget, CariMasjidConstants.getDayName().toUpperCase()+" "+curday+" | "+CariMasjidConstants.getCurrentIslamicDateInTitle(context, calendar,hijri_offset).toUpperCase());

			String tempat = "";
			// With auto location on, city_name is preferred and tempat is the fallback when
			// city_name is unset. With it off, only tempat is used.
			if (settings.getBoolean("preference_auto_location", false)) {
				tempat = settings.getString("city_name",settings.getString("tempat", ""));
			} else {
				tempat = settings.getString("tempat", "");
			}

			// An empty place name falls back to the day name, so this view is never left blank by
			// this method.
			if (!tempat.isEmpty()) {
				updateViews.setTextViewText(R.id.txtWeekDayWidget, tempat.toUpperCase());
			} else {
				updateViews.setTextViewText(R.id.txtWeekDayWidget, CariMasjidConstants.getDayName().toUpperCase());
			}
	        

		return updateViews;
	}
}
