/*
 * Builds and pushes a second home-screen prayer-time widget on its own layout, fed by the same
 * waktusolat lookup. Broadcasts carrying widget ids go from onReceive to onUpdate, which takes
 * views from updateview, makes a tap open SolatMain and pushes them. updateview colours two
 * containers from the theme, fills today's times and lights one row white by comparing the current
 * time of day with each boundary. The weekday, date, Hijri date and place are written after the
 * database block closes, so they are shown even when no row exists or the fill fails.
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

public class SolatWidget5 extends AppWidgetProvider {
	private static boolean use24jam = false;
	/**
	 * Static, so it keeps the preferences from the latest updateview call for every instance of
	 * this provider.
	 */
	private static android.content.SharedPreferences settings;
	@Override
	public void onReceive(Context context, Intent intent){
		if(intent!=null){
			try{
			// A broadcast without extras makes getExtras return null; the resulting exception is
			// caught and printed and nothing is pushed.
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
		
    	// The view is rebuilt on each update, so every field reflects the database and preferences
    	// at this moment.
    	RemoteViews updateViews = updateview(context);		
        // Register an onClickListener
    	Intent intent = new Intent(context, SolatMain.class);

    	PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
    	// Tapping the view with id solatwidget5 starts SolatMain.
    	updateViews.setOnClickPendingIntent(R.id.solatwidget5, pendingIntent);
   
        // Every id in the array receives the same views.
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
	
	public static RemoteViews updateview(Context mcontext){
		settings = mcontext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		use24jam = settings.getBoolean("preference_use_24jam", false);
		RemoteViews updateViews = new RemoteViews(mcontext.getPackageName(),
                R.layout.widget5);
		CariMasjidConstants.showWidgetRows(mcontext, updateViews);
		String backColor = settings.getString("preference_theme_desc", "");
		CariMasjidConstants.changeWidgetBackColor(updateViews, R.id.lytPrayersView, backColor);
		// The top container receives the same theme colour as the prayer list.
		CariMasjidConstants.changeWidgetBackColor(updateViews, R.id.lytPrayersViewTop, backColor);
        // Both strings pass through the "HH:mm" parser so current and prayer times share one epoch
        // day and compare by time of day only.
        String curtime = (String) DateFormat.format("kk:mm", new java.util.Date());
		String curday = (String) DateFormat.format("dd-MM-yyyy", new java.util.Date());
		SimpleDateFormat cdf = new SimpleDateFormat("HH:mm");

		SolatDB mcondb = new SolatDB(mcontext);
		SQLiteDatabase db = mcondb.getReadableDatabase(); 
		Cursor cursorwaktu = null;
		try{		
			// The area code falls back to sgr03; tarikh must equal curday text exactly and only
			// the first row is used.
			cursorwaktu = db.rawQuery("select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,dhuha from waktusolat where tarikh=? and kawasan=?",new String[]{curday, settings.getString("kod_kawasan","sgr03")});			

			// With no row for today the prayer rows keep their layout defaults, while the date and
			// place below are still filled.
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
						// Dots are turned into colons so the "HH:mm" parse can read the stored
						// dhuha value.
						strdhuha = cursorwaktu.getString(9).replace(".",":");
						strdhuha2 = cursorwaktu.getString(9).replace(".",":");
				}else{
						// Dhuha is computed from subuh and syuruk by getDhuhaTime.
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
				// The first four times are shown as stored; from zohor on, Convert24to12 applies
				// the is24jam setting.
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
				// The imsak row covers the interval across midnight: at or after isya, or
				// before imsak.
				if(curdate.equals(cdf.parse(strisya)) ||  curdate.after(cdf.parse(strisya)) || curdate.before(cdf.parse(strimsak))){				
					updateViews.setTextColor(R.id.imsak_title_widget,mcontext.getResources().getColor(R.color.white));
					updateViews.setTextColor(R.id.imsak_title_widget_time,mcontext.getResources().getColor(R.color.white));
				}else{
					updateViews.setTextColor(R.id.imsak_title_widget,mcontext.getResources().getColor(R.color.black));
					updateViews.setTextColor(R.id.imsak_title_widget_time,mcontext.getResources().getColor(R.color.black));
				}				

			}
		}catch(Exception e){ 
		}finally{
			// Runs on every path, closing the cursor and database even if the query throws.
			if (cursorwaktu != null)
				cursorwaktu.close();
			if (db != null)
				db.close();
		}

		// Built from the device clock, so it shows even when the query found nothing.
		String hari_prefix =  CariMasjidConstants.getDayName().toUpperCase() + " " + curday ;
		updateViews.setTextViewText(R.id.tarikhWidget5, hari_prefix);
		// Outside the try: a non-integer offset propagates out of updateview, and when reached
		// through onReceive it is caught and printed there, so no update is pushed.
		int hijri_offset_value = Integer.parseInt(settings.getString("preference_hijri_offset_value","0"));
		Calendar cal = Calendar.getInstance();
		// Once maghribPassed reports true, the Hijri date is taken from tomorrow.
		if(CariMasjidConstants.maghribPassed(mcontext)){
			cal.add(Calendar.DATE,1);
		}
		updateViews.setTextViewText(R.id.txtHijriWidget, CariMasjidConstants.getCurrentIslamicDateInTitle(mcontext,cal, hijri_offset_value).toUpperCase());
		String tempat = "";
		if(settings.getBoolean("preference_auto_location",false)){
			// In auto-location mode only city_name is read; tempat is not consulted.
			tempat = settings.getString("city_name", "");
		}else{
			tempat = settings.getString("tempat","");
		}
		if(!tempat.isEmpty()){
			updateViews.setTextViewText(R.id.txtWeekDayWidget, tempat.toUpperCase());
		}else{
			// An empty place blanks the text instead of keeping the layout default.
			updateViews.setTextViewText(R.id.txtWeekDayWidget, "");
		}

		return updateViews;
	}


}
