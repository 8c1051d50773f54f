/*
 * Builds and pushes a home-screen widget that lists today's prayer times for the stored area code.
 * Any broadcast carrying widget ids goes from onReceive to onUpdate, which takes a RemoteViews
 * from updateview, makes a tap open SolatMain and pushes the view to the given ids. updateview
 * loads preferences into a static field, reads today's row from the waktusolat table of SolatDB,
 * fills each time and colours one row white by comparing the current time of day with the prayer
 * boundaries, then writes the Gregorian and Hijri date and a place name.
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
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SolatWidget4 extends AppWidgetProvider {
	private static boolean use24jam = false;
	/**
	 * Static, so it holds whatever preferences the latest updateview call loaded, shared by every
	 * instance of this provider.
	 */
	private static android.content.SharedPreferences settings;
	@Override
	public void onReceive(Context context, Intent intent){
		if(intent!=null){
			try{
			// With no extras getExtras returns null and the resulting exception is caught and
			// printed, so such broadcasts leave the widget as it was.
			int[] appWidgetIds = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);  
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
			this.onUpdate(context,appWidgetManager,appWidgetIds);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		// A fresh RemoteViews is built on each update, so every field shown is recomputed from the
		// database and preferences.
		RemoteViews updateViews = updateview(context);		
		// Register an onClickListener
		Intent intent = new Intent(context, SolatMain.class);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		// Tapping the view with id solatwidget4 launches SolatMain.
		updateViews.setOnClickPendingIntent(R.id.solatwidget4, pendingIntent);

		// The same views go to every id in the array, so all copies of this widget show identical
		// content.
		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static RemoteViews updateview(Context mcontext){
		// The preference file is reread on each call, so changes made in settings appear at the
		// next update.
		settings = mcontext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		use24jam = settings.getBoolean("preference_use_24jam", false);
		RemoteViews updateViews = new RemoteViews(mcontext.getPackageName(),
                R.layout.widget4);
		CariMasjidConstants.showWidgetRows(mcontext, updateViews);
		String backColor = settings.getString("preference_theme_desc","");
		CariMasjidConstants.changeWidgetBackColor(updateViews, R.id.lytPrayersView, backColor);
        // Both times pass through the same "HH:mm" parser, so curdate and every prayer time land
        // on the same epoch day and compare by time of day alone.
        String curtime = (String) DateFormat.format("kk:mm", new java.util.Date());
		// Must match the stored tarikh text exactly: zero-padded day, month and four-digit year
		// joined by hyphens.
		String curday = (String) DateFormat.format("dd-MM-yyyy", new java.util.Date());
		SimpleDateFormat cdf = new SimpleDateFormat("HH:mm");
		SolatDB mcondb = new SolatDB(mcontext);
		SQLiteDatabase db = mcondb.getReadableDatabase(); 
		Cursor cursorwaktu = null;
		try{
			// Without a stored kod_kawasan the query uses sgr03; only the first matching row is
			// read.
			cursorwaktu = db.rawQuery("select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,dhuha from waktusolat where tarikh=? and kawasan=?",new String[]{curday, settings.getString("kod_kawasan","sgr03")});			

			// With no row for today only the layout defaults and the background colour are shown.
			if(cursorwaktu.getCount()>0){
				cursorwaktu.moveToFirst();
				Date curdate = cdf.parse(curtime);
				String strimsak = cursorwaktu.getString(0);
				String strimsak2 = cursorwaktu.getString(0);
				String strsubuh = cursorwaktu.getString(1);
				String strsubuh2 = cursorwaktu.getString(1);
				String strsyuruk = cursorwaktu.getString(2);
				String strsyuruk2 = cursorwaktu.getString(2);
				String strdhuha,strdhuha2;
				String country = settings.getString("country","malaysia");
				if (country.equals("brunei") || country.equals("indonesia")) {
						// Dots become colons so the "HH:mm" parse in the comparisons below accepts
						// the stored value.
						strdhuha = cursorwaktu.getString(9).replace(".",":");
						strdhuha2 = cursorwaktu.getString(9).replace(".",":");
				}else{
						// Derived from subuh and syuruk by getDhuhaTime rather than read from the
						// dhuha column.
						strdhuha = CariMasjidConstants.getDhuhaTime(strsubuh,strsyuruk);
						strdhuha2 = CariMasjidConstants.getDhuhaTime(strsubuh,strsyuruk);
				}
				String strzohor = cursorwaktu.getString(3);
				String strzohor2 = cursorwaktu.getString(3);
				String strasar = cursorwaktu.getString(4);
				String strasar2 = cursorwaktu.getString(4);
				String strmaghrib = cursorwaktu.getString(5);
				String strmaghrib2 = cursorwaktu.getString(5);
				String strisya = cursorwaktu.getString(6);
				String strisya2 = cursorwaktu.getString(6);
				// Imsak, subuh, syuruk and dhuha text is set as read; zohor, asar, maghrib and
				// isya go through Convert24to12 with the is24jam flag.
				updateViews.setTextViewText(R.id.imsak_title_widget_time, strimsak2);
				boolean is24jam = PrefsMenu.is24jam(settings);

				// The upcoming prayer is shown in white, the others in black
				if(curdate.equals(cdf.parse(strimsak)) || (curdate.after(cdf.parse(strimsak)) && curdate.before(cdf.parse(strsubuh)))){				
					updateViews.setTextColor(R.id.subuh_title_widget,mcontext.getResources().getColor(R.color.white));
					updateViews.setTextColor(R.id.subuh_title_widget_time,mcontext.getResources().getColor(R.color.white));
				}else{
					updateViews.setTextColor(R.id.subuh_title_widget,mcontext.getResources().getColor(R.color.black));
					updateViews.setTextColor(R.id.subuh_title_widget_time,mcontext.getResources().getColor(R.color.black));
				}
				updateViews.setTextViewText(R.id.subuh_title_widget_time, strsubuh2);
				if(curdate.equals(cdf.parse(strsubuh)) || (curdate.after(cdf.parse(strsubuh)) && curdate.before(cdf.parse(strsyuruk)))){
					updateViews.setTextColor(R.id.syuruk_title_widget,mcontext.getResources().getColor(R.color.white));
					updateViews.setTextColor(R.id.syuruk_title_widget_time,mcontext.getResources().getColor(R.color.white));
				}else{
					updateViews.setTextColor(R.id.syuruk_title_widget,mcontext.getResources().getColor(R.color.black));
					updateViews.setTextColor(R.id.syuruk_title_widget_time,mcontext.getResources().getColor(R.color.black));
				}
				updateViews.setTextViewText(R.id.syuruk_title_widget_time, strsyuruk2);
				if(curdate.equals(cdf.parse(strsyuruk)) || (curdate.after(cdf.parse(strsyuruk)) && curdate.before(cdf.parse(strdhuha)))){				
					updateViews.setTextColor(R.id.dhuha_title_widget,mcontext.getResources().getColor(R.color.white));
					updateViews.setTextColor(R.id.dhuha_title_widget_time,mcontext.getResources().getColor(R.color.white));
				}else{
					updateViews.setTextColor(R.id.dhuha_title_widget,mcontext.getResources().getColor(R.color.black));
					updateViews.setTextColor(R.id.dhuha_title_widget_time,mcontext.getResources().getColor(R.color.black));
				}	
				updateViews.setTextViewText(R.id.dhuha_title_widget_time, strdhuha2);
				if(curdate.equals(cdf.parse(strdhuha)) || (curdate.after(cdf.parse(strdhuha)) && curdate.before(cdf.parse(strzohor)))){				
					updateViews.setTextColor(R.id.zohor_title_widget,mcontext.getResources().getColor(R.color.white));
					updateViews.setTextColor(R.id.zohor_title_widget_time,mcontext.getResources().getColor(R.color.white));
				}else{
					updateViews.setTextColor(R.id.zohor_title_widget,mcontext.getResources().getColor(R.color.black));
					updateViews.setTextColor(R.id.zohor_title_widget_time,mcontext.getResources().getColor(R.color.black));
				}						
				updateViews.setTextViewText(R.id.zohor_title_widget_time, CariMasjidConstants.Convert24to12(strzohor2, is24jam));
				if(curdate.equals(cdf.parse(strzohor)) || (curdate.after(cdf.parse(strzohor)) && curdate.before(cdf.parse(strasar)))){				
					updateViews.setTextColor(R.id.asar_title_widget,mcontext.getResources().getColor(R.color.white));
					updateViews.setTextColor(R.id.asar_title_widget_time,mcontext.getResources().getColor(R.color.white));
				}else{
					updateViews.setTextColor(R.id.asar_title_widget,mcontext.getResources().getColor(R.color.black));
					updateViews.setTextColor(R.id.asar_title_widget_time,mcontext.getResources().getColor(R.color.black));
				}						
				updateViews.setTextViewText(R.id.asar_title_widget_time, CariMasjidConstants.Convert24to12(strasar2, is24jam));
				if(curdate.equals(cdf.parse(strasar)) || (curdate.after(cdf.parse(strasar)) && curdate.before(cdf.parse(strmaghrib)))){				
					updateViews.setTextColor(R.id.maghrib_title_widget,mcontext.getResources().getColor(R.color.white));
					updateViews.setTextColor(R.id.maghrib_title_widget_time,mcontext.getResources().getColor(R.color.white));
				}else{
					updateViews.setTextColor(R.id.maghrib_title_widget,mcontext.getResources().getColor(R.color.black));
					updateViews.setTextColor(R.id.maghrib_title_widget_time,mcontext.getResources().getColor(R.color.black));
				}						
				updateViews.setTextViewText(R.id.maghrib_title_widget_time, CariMasjidConstants.Convert24to12(strmaghrib2, is24jam));
				if(curdate.equals(cdf.parse(strmaghrib)) || (curdate.after(cdf.parse(strmaghrib)) && curdate.before(cdf.parse(strisya)))){				
					updateViews.setTextColor(R.id.isya_title_widget,mcontext.getResources().getColor(R.color.white));
					updateViews.setTextColor(R.id.isya_title_widget_time,mcontext.getResources().getColor(R.color.white));
				}else{
					updateViews.setTextColor(R.id.isya_title_widget,mcontext.getResources().getColor(R.color.black));
					updateViews.setTextColor(R.id.isya_title_widget_time,mcontext.getResources().getColor(R.color.black));
				}						
				updateViews.setTextViewText(R.id.isya_title_widget_time, CariMasjidConstants.Convert24to12(strisya2, is24jam));
				// The imsak row covers the span that wraps past midnight: at or after isya,
				// or before imsak.
				if(curdate.equals(cdf.parse(strisya)) ||  curdate.after(cdf.parse(strisya)) || curdate.before(cdf.parse(strimsak))){				
					updateViews.setTextColor(R.id.imsak_title_widget,mcontext.getResources().getColor(R.color.white));
					updateViews.setTextColor(R.id.imsak_title_widget_time,mcontext.getResources().getColor(R.color.white));
				}else{
					updateViews.setTextColor(R.id.imsak_title_widget,mcontext.getResources().getColor(R.color.black));
					updateViews.setTextColor(R.id.imsak_title_widget_time,mcontext.getResources().getColor(R.color.black));
				}				

				// A value that is not an integer throws here, and the catch below then leaves the
				// date line and the place unset.
				int hijri_offset_value = Integer.parseInt(settings.getString("preference_hijri_offset_value","0"));
				Calendar cal = Calendar.getInstance();
				// After maghrib the calendar moves forward one day before the Hijri conversion.
				if(CariMasjidConstants.maghribPassed(mcontext)){
					cal.add(Calendar.DATE,1);
				}
				// The Gregorian part uses curday, not cal, so it stays on today even after
				// maghrib.
				updateViews.setTextViewText(R.id.txtHijriWidget, CariMasjidConstants.getDayName().toUpperCase() + " " + curday  + " | " +CariMasjidConstants.getCurrentIslamicDateInTitle(mcontext,cal, hijri_offset_value).toUpperCase());
				String tempat = "";
				if(settings.getBoolean("preference_auto_location",false)){
					// With auto location on, city_name is preferred and tempat is the fallback.
					tempat = settings.getString("city_name", settings.getString("tempat", ""));
				}else{
					tempat = settings.getString("tempat","");
				}
				if(!tempat.isEmpty()){
					updateViews.setTextViewText(R.id.txtWeekDayWidget, tempat.toUpperCase());
				}else{
					// With no place stored, the day name takes this slot.
					updateViews.setTextViewText(R.id.txtWeekDayWidget, CariMasjidConstants.getDayName().toUpperCase());
				}

			}
		}catch(Exception e){ 
		}finally{
			// Cursor and database are closed on every path, including when the query itself
			// throws.
			if (cursorwaktu != null)
				cursorwaktu.close();
			if (db != null)
				db.close();
		}
		return updateViews;
	}


}
