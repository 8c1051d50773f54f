/*
 * Builds and pushes a home-screen widget that lists today's prayer times for the saved area and
 * highlights the row of the next prayer. A refresh broadcast goes through onReceive to onUpdate.
 * onUpdate gets a fresh RemoteViews from updateview, attaches a tap action that opens SolatMain,
 * and applies the views to every widget id. updateview reads the preferences file, looks up
 * today's row in the waktusolat table, sets each time and its text colour, then fills a header
 * with the day name, the Gregorian date and the Hijri date, and a location line.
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
import android.widget.RemoteViews;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SolatWidget6 extends AppWidgetProvider {

    private static SharedPreferences settings;
    private static boolean use24jam=false;

    @Override
    //Receiver
    public void onReceive(Context context, Intent intent) {
        // Every non-null broadcast is treated as a refresh, with the widget ids taken from its
        // extras. An intent with no extras makes getExtras() return null, so the resulting
        // exception is caught and printed and nothing is redrawn.
        if (intent != null){
            try {
                int[] ids = intent.getExtras().getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                onUpdate(context, mgr, ids);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        RemoteViews updateViews = updateview(context);

        //pendingintent
        Intent intent = new Intent(context, SolatMain.class);
        // Request code 0 with an identical Intent means every instance of this widget shares one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        updateViews.setOnClickPendingIntent(R.id.solatwidget6, pendingIntent);

        // The views are rebuilt from scratch on each call, so text and colours always match the
        // minute of this update, and all ids receive the same content.
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }


    /* Prepare Remoteviews with Layout (XML) */
    public static RemoteViews updateview(Context context) {

        // Preferences are reloaded on every call and stored in the static field, which is shared
        // by all instances of this class. Because the method is static, it can be called without a
        // provider instance.
        settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        use24jam = settings.getBoolean("preference_use_24jam", false);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.widget6);
        CariMasjidConstants.showWidgetRows(context, updateViews);
        //Background app widget

        String backColor = settings.getString("preference_theme_desc", "Green");
        CariMasjidConstants.changeWidgetBackColor(updateViews, R.id.lytPrayersView, backColor);

        // Building an update ....
        String curtime = (String) android.text.format.DateFormat.format("kk:mm", new java.util .Date());
        // curday is both the tarikh lookup key and the Gregorian date shown in the header, so
        // stored rows must use exactly the dd-MM-yyyy form.
        String curday = (String) android.text.format.DateFormat.format("dd-MM-yyyy", new java.util .Date());
        // The current time and every stored time are parsed with this one HH:mm pattern, so all
        // the Dates fall on the same epoch day and compare by time of day only.
        SimpleDateFormat cdf = new SimpleDateFormat("HH:mm");
        SQLiteDatabase db = (new SolatDB(context)).getReadableDatabase();
        Cursor cursorwaktu = null;
        try {
            String sql ="select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,dhuha from waktusolat where tarikh=? and kawasan=?";
            // The area comes from kod_kawasan, defaulting to sgr03. With no row for today and this
            // area the block is skipped, and the time fields keep their layout defaults.
            cursorwaktu = db.rawQuery(sql, new String[]{curday, settings.getString("kod_kawasan","sgr03")});
            if (cursorwaktu.getCount()>0) {
                cursorwaktu.moveToFirst();
                Date curdate = cdf.parse(curtime);

                String strsubuh = cursorwaktu.getString(1);
                String strsubuh2 = cursorwaktu.getString(1);
                String strzohor = cursorwaktu.getString(3);
                String strzohor2 = cursorwaktu.getString(3);

                String strasar = cursorwaktu.getString(4);
                String strasar2 = cursorwaktu.getString(4);
                String strmaghrib =cursorwaktu.getString(5);
                String strmaghrib2 =cursorwaktu.getString(5);
                String strisya =cursorwaktu.getString(6);
                String strisya2 =cursorwaktu.getString(6);

                // is24jam decides the format that Convert24to12 returns for the zohor-to-isya
                // rows.
                boolean is24jam=PrefsMenu.is24jam(settings);

                // Subuh is written exactly as stored, while the later rows go through
                // Convert24to12.
                updateViews.setTextViewText(R.id.subuh_title_widget_time, strsubuh2);
                // Each test covers the window from one prayer up to, but not including, the next,
                // and turns the following prayer's row white; otherwise that row is black. For
                // example, at 14:00 with zohor 13:15 and asar 16:30, this subuh test fails, so
                // zohor is black, and the next test passes, so asar is white. The time between
                // syuruk and zohor still counts as the subuh window.
                if ((curdate.equals(cdf.parse(strsubuh))) || ( (curdate.after(cdf.parse(strsubuh))==true) && (curdate.before(cdf.parse(strzohor))==true)))
                {
                    //teks solatsekarang
                    updateViews.setTextColor(R.id.zohor_title_widget,context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.zohor_title_widget_time,context.getResources().getColor(R.color.white));
                }
                else
                {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.zohor_title_widget,context.getResources().getColor(R.color.black));
                    updateViews.setTextColor(R.id.zohor_title_widget_time,context.getResources().getColor(R.color.black));
                }
                updateViews.setTextViewText(R.id.zohor_title_widget_time, CariMasjidConstants.Convert24to12(strzohor2,is24jam));
                if ((curdate.equals(cdf.parse(strzohor))) || ( (curdate.after(cdf.parse(strzohor))==true) && (curdate.before(cdf.parse(strasar))==true)))
                {
                    //teks solatsekarang
                    updateViews.setTextColor(R.id.asar_title_widget,context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.asar_title_widget_time,context.getResources().getColor(R.color.white));
                }
                else
                {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.asar_title_widget,context.getResources().getColor(R.color.black));
                    updateViews.setTextColor(R.id.asar_title_widget_time,context.getResources().getColor(R.color.black));
                }
                updateViews.setTextViewText(R.id.asar_title_widget_time, CariMasjidConstants.Convert24to12(strasar2,is24jam));
                if ((curdate.equals(cdf.parse(strasar))) || ( (curdate.after(cdf.parse(strasar))==true) && (curdate.before(cdf.parse(strmaghrib))==true)))
                {
                    //teks solatsekarang
                    updateViews.setTextColor(R.id.maghrib_title_widget,context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.maghrib_title_widget_time,context.getResources().getColor(R.color.white));
                }
                else
                {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.maghrib_title_widget,context.getResources().getColor(R.color.black));
                    updateViews.setTextColor(R.id.maghrib_title_widget_time,context.getResources().getColor(R.color.black));
                }
                updateViews.setTextViewText(R.id.maghrib_title_widget_time, CariMasjidConstants.Convert24to12(strmaghrib2,is24jam));
                if ((curdate.equals(cdf.parse(strmaghrib))) || ( (curdate.after(cdf.parse(strmaghrib))==true) && (curdate.before(cdf.parse(strisya))==true)))
                {
                    //teks solatsekarang
                    updateViews.setTextColor(R.id.isya_title_widget,context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.isya_title_widget_time,context.getResources().getColor(R.color.white));
                }
                else
                {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.isya_title_widget,context.getResources().getColor(R.color.black));
                    updateViews.setTextColor(R.id.isya_title_widget_time,context.getResources().getColor(R.color.black));
                }
                updateViews.setTextViewText(R.id.isya_title_widget_time, CariMasjidConstants.Convert24to12(strisya2,is24jam));
                // The last window wraps past midnight, so the subuh row is white at or after isya
                // and also before subuh. For example, both 23:00 and 04:00 match when isya is
                // 20:45 and subuh is 05:50.
                if (  ((curdate.equals(cdf.parse(strisya))) || ((curdate.after(cdf.parse(strisya))==true)) || (curdate.before(cdf.parse(strsubuh))==true)  ))
                {
                    //teks solatsekarang
                    updateViews.setTextColor(R.id.subuh_title_widget,context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.subuh_title_widget_time,context.getResources().getColor(R.color.white));
                }
                else
                {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.subuh_title_widget,context.getResources().getColor(R.color.black));
                    updateViews.setTextColor(R.id.subuh_title_widget_time,context.getResources().getColor(R.color.black));
                }
            }
        } catch (Exception e) {
        } finally {
            // A parse or query failure stops the block at that point: rows already set keep their
            // values, later rows keep layout defaults, and the exception is dropped. The cursor
            // and database are closed in every case.
            if (cursorwaktu != null) {
                cursorwaktu.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // This parse sits outside the try, so a non-integer offset preference throws
        // NumberFormatException out of updateview.
        int offset_value = Integer.parseInt(settings.getString("preference_hijri_offset_value", "0"));

        Calendar now = Calendar.getInstance();
        boolean maghribPassed = CariMasjidConstants.maghribPassed(context);
        // Once maghrib has passed, the calendar moves forward one day before the Hijri conversion,
        // so the Hijri date changes at maghrib while curday stays on today's Gregorian date.
        if (maghribPassed) {
            now.add(Calendar.DATE, 1);
        }
        // The header reads, in upper case, the day name, the Gregorian date, a bar, then the Hijri
        // date, with the offset preference passed into the conversion.
        updateViews.setTextViewText(R.id.txtHijriWidget, CariMasjidConstants.getDayName().toUpperCase()
                + " " + curday
                + " | "
                + CariMasjidConstants.getCurrentIslamicDateInTitle(context, now, offset_value).toUpperCase());

        // With auto location on, city_name is used, falling back to tempat when city_name is
        // absent. With it off, only tempat is used.
        String tempat = settings.getBoolean("preference_auto_location", false)
                ? settings.getString("city_name", settings.getString("tempat", ""))
                : settings.getString("tempat", "");
        // An empty place name falls back to the day name, so the line is never blank.
        if (!tempat.isEmpty()) {
            updateViews.setTextViewText(R.id.txtWeekDayWidget, tempat.toUpperCase());
        } else {
            updateViews.setTextViewText(R.id.txtWeekDayWidget, CariMasjidConstants.getDayName().toUpperCase());
        }

        return updateViews;
    }

}
