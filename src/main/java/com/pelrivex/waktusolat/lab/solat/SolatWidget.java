/*
 * Fills the home-screen prayer-time widget from today's waktusolat row for the kawasan stored in
 * the "MyPrefsFile" preferences. A tap on the widget opens SolatMain. onReceive forwards any
 * intent's "appWidgetIds" extra to onUpdate, which builds views with the static updateview and
 * pushes them to those widget ids. updateview prints each time and disables the background of the
 * next time's row, using the current clock time compared as hours and minutes only. doClockWise
 * and doAntiClockWise flip clockPosition between 0 and 180, each acting only from the opposite
 * state.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RemoteViews;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SolatWidget extends AppWidgetProvider {
	
	private static final String TAG = "waktusolat";
	private static SharedPreferences settings; 
	private static boolean use24jam = false;
	private float clockPosition = 0;

	@Override
	public void onReceive(Context context, Intent intent) {

		// An intent without extras or the id array throws inside the try; the exception is only
		// printed, and no update happens.
		if (intent != null) {
			try {
				int[] values = intent.getExtras().getIntArray(
						"appWidgetIds");
				AppWidgetManager mgr = AppWidgetManager.getInstance(context);
				this.onUpdate(context, mgr, values);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		RemoteViews updateViews = updateview(context);
		
		Intent intent = new Intent(context, SolatMain.class);
		// Tapping the widget root launches SolatMain.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		updateViews.setOnClickPendingIntent(R.id.solatwidget, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetIds, updateViews);
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);

	}
	
	/**
	 * Static so that the views can be built with only a Context. It reads the preferences afresh
	 * on every call and opens and closes its own database helper.
	 */
	static public RemoteViews updateview(Context context) {
		
		settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		use24jam = settings.getBoolean("preference_use_24jam", false);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		CariMasjidConstants.showWidgetRows(context, updateViews);
		
		// The current time is formatted to hours and minutes, then parsed with the same pattern as
		// the stored times. Both values therefore fall on the same default day and compare by time
		// of day only.
		String curtime = (String) DateFormat.format("kk:mm", new Date()); 
		String curday = (String) DateFormat.format("dd-MM-yyyy", new Date()); 
		SimpleDateFormat cdf = new SimpleDateFormat("HH:mm");

		SolatDB solatDB = new SolatDB(context);
		SQLiteDatabase db = solatDB.getReadableDatabase();

		Cursor cursorwaktu = null;
		try {

			String query = "select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,dhuha from waktusolat where tarikh=? and kawasan=?";
			
			// Matches on today's date string and the saved kawasan code, using a default code when
			// none is saved. With no matching row, the views carry only the row setup from
			// showWidgetRows.
			cursorwaktu = db.rawQuery(query, new String[] { curday,
					settings.getString("kod_kawasan", "sgr03") });
			if (cursorwaktu.getCount() > 0) {

				cursorwaktu.moveToFirst();
				Date curdate = cdf.parse(curtime);
				String strimsak = cursorwaktu.getString(0);
				String strimsak2 = cursorwaktu.getString(0);
				String strsubuh = cursorwaktu.getString(1);
				String strsubuh2 = cursorwaktu.getString(1);
				String strsyuruk = cursorwaktu.getString(2);
				String strsyuruk2 = cursorwaktu.getString(2);
				String strdhuha, strdhuha2;
				String country  = settings.getString("country", "malaysia");
				// For these countries dhuha comes from the stored column with '.' turned into ':',
				// so "7.45" becomes "7:45" and parses as HH:mm. Otherwise dhuha is derived from
				// subuh and syuruk by getDhuhaTime.
				if (country.equals("brunei") || country.equals("indonesia")) {
					strdhuha = cursorwaktu.getString(9).replace(".", ":");
					strdhuha2 = cursorwaktu.getString(9).replace(".", ":");
				} else {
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

				updateViews.setTextViewText(R.id.imsak_title_widget_time,
						strimsak2);
				
				boolean is24jam = PrefsMenu.is24jam(settings);
				// The pattern repeats for each pair of times. While now lies from one time up to,
				// but not including, the next, the next time's background is disabled. Example: at
				// 05:50, with subuh 05:45 and syuruk 07:05, syurukBgWidget is disabled.
				if (curdate.equals(cdf.parse(strimsak))
						|| (curdate.after(cdf.parse(strimsak)) && curdate
								.before(cdf.parse(strsubuh)))) {
					updateViews.setBoolean(R.id.subuhBgWidget, "setEnabled",
							false);
				} else {
					updateViews.setBoolean(R.id.subuhBgWidget, "setEnabled",
							true);

				}
				updateViews.setTextViewText(R.id.subuh_title_widget_time,
						strsubuh2);
				if (curdate.equals(cdf.parse(strsubuh))
						|| (curdate.after(cdf.parse(strsubuh)) && curdate
								.before(cdf.parse(strsyuruk)))) {
					updateViews.setBoolean(R.id.syurukBgWidget, "setEnabled",
							false);
				} else {
					updateViews.setBoolean(R.id.syurukBgWidget, "setEnabled",
							true);

				}
				updateViews.setTextViewText(R.id.syuruk_title_widget_time,
						strsyuruk2);
				if (curdate.equals(cdf.parse(strsyuruk))
						|| (curdate.after(cdf.parse(strsyuruk)) && curdate
								.before(cdf.parse(strdhuha)))) {
					updateViews.setBoolean(R.id.dhuhaBgWidget, "setEnabled",
							false);
				} else {
					updateViews.setBoolean(R.id.dhuhaBgWidget, "setEnabled",
							true);

				}
				updateViews.setTextViewText(R.id.dhuha_title_widget_time,
						strdhuha2);
				if (curdate.equals(cdf.parse(strdhuha))
						|| (curdate.after(cdf.parse(strdhuha)) && curdate
								.before(cdf.parse(strzohor)))) {
					updateViews.setBoolean(R.id.zohorBgWidget, "setEnabled",
							false);
				} else {
					updateViews.setBoolean(R.id.zohorBgWidget, "setEnabled",
							true);

				}
				// Only zohor, asar, maghrib and isya pass through Convert24to12 with the 24-hour
				// preference. Imsak, subuh, syuruk and dhuha are shown as stored.
				updateViews.setTextViewText(R.id.zohor_title_widget_time,
						CariMasjidConstants.Convert24to12(strzohor2, is24jam));
				if (curdate.equals(cdf.parse(strzohor))
						|| (curdate.after(cdf.parse(strzohor)) && curdate
								.before(cdf.parse(strasar)))) {
					updateViews.setBoolean(R.id.asarBgWidget, "setEnabled",
							false);
				} else {
					updateViews.setBoolean(R.id.asarBgWidget, "setEnabled",
							true);

				}
				updateViews.setTextViewText(R.id.asar_title_widget_time,
						CariMasjidConstants.Convert24to12(strasar2, is24jam));
				if (curdate.equals(cdf.parse(strasar))
						|| (curdate.after(cdf.parse(strasar)) && curdate
								.before(cdf.parse(strmaghrib)))) {
					updateViews.setBoolean(R.id.maghribBgWidget, "setEnabled",
							false);
				} else {
					updateViews.setBoolean(R.id.maghribBgWidget, "setEnabled",
							true);

				}
				updateViews.setTextViewText(R.id.maghrib_title_widget_time,
						CariMasjidConstants.Convert24to12(strmaghrib2,
								is24jam));
				if (curdate.equals(cdf.parse(strmaghrib))
						|| (curdate.after(cdf.parse(strmaghrib)) && curdate
								.before(cdf.parse(strisya)))) {
					updateViews.setBoolean(R.id.isyakBgWidget, "setEnabled",
							false);
				} else {
					updateViews.setBoolean(R.id.isyakBgWidget, "setEnabled",
							true);

				}
				updateViews.setTextViewText(R.id.isya_title_widget_time,
						CariMasjidConstants.Convert24to12(strisya2, is24jam));
				updateViews.setTextViewText(R.id.tarikh, curday);
				updateViews.setTextViewText(R.id.txtWeekDayWidget,CariMasjidConstants.getDayName().toUpperCase());
				
				// Imsak's window wraps midnight: from isya onward, or before imsak, its background
				// is disabled.
				if (curdate.equals(cdf.parse(strisya)) || 
						curdate.after(cdf.parse(strisya)) || 
						curdate.before(cdf.parse(strimsak))) {
					updateViews.setBoolean(R.id.imsakBgWidget, "setEnabled",
							false);
				} else {
					updateViews.setBoolean(R.id.imsakBgWidget, "setEnabled",
							true);
				}
				
			}
		} catch (Exception e) {

		} finally {
			// Cursor and database are closed on every path. If a parse or read throws, the empty
			// catch leaves the views filled up to that point, and they are still returned.
			if (cursorwaktu != null)
				cursorwaktu.close();
			if (db != null)
				db.close();
		}
		return updateViews;
	}

	
	/**
	 * Animates the rotationY property of this object from 180 back to 0, only when clockPosition
	 * records 180, then records 0.
	 */
	public void doClockWise() {
		

		if (clockPosition == 180) {
			ObjectAnimator animation = ObjectAnimator.ofFloat(
					this, "rotationY", 180f, 0f);
			animation
					.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.start();
			clockPosition = 0;
		}
	}

	/**
	 * Mirror of doClockWise: acts only from position 0, animates rotationY from 0 to 180, then
	 * records 180.
	 */
	public void doAntiClockWise() {

		if (clockPosition == 0) {
			ObjectAnimator animation = ObjectAnimator.ofFloat(
					this, "rotationY", 0f, 180f);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.start();
			clockPosition = 180;

		}
	}
	
}
