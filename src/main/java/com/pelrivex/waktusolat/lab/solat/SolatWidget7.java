/*
 * Builds and pushes a larger prayer-time widget that also shows imsak and syuruk, and highlights
 * the row of the next time in the theme colour. onReceive turns each broadcast into an onUpdate
 * call. onUpdate gets a fresh RemoteViews from updateview, sets a tap action that opens SolatMain
 * and applies it to all widget ids. updateview loads preferences, reads today's row for the saved
 * area from the waktusolat table, sets seven times and their colours, then fills a Hijri date
 * header and a location line. The steps match the six-row widget, but here the highlight follows
 * the theme while other rows are white.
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

public class SolatWidget7 extends AppWidgetProvider {

    private static SharedPreferences settings;
    private static boolean use24jam=false;

    @Override
    //Receiver
    public void onReceive(Context context, Intent intent) {
        // Every non-null broadcast triggers a redraw using the ids in its extras. If the extras
        // are missing, the resulting exception is caught and printed and nothing is updated.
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
        // Request code 0 with the same Intent gives one PendingIntent shared by all instances of
        // this widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        updateViews.setOnClickPendingIntent(R.id.solatwidget7, pendingIntent);

        // The RemoteViews is rebuilt on each call, so every id gets content matching the current
        // minute.
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);

        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }


    /* Prepare Remoteviews with Layout (XML) */
    public static RemoteViews updateview(Context context) {

        // Preferences are reread on each call into the static field shared across instances.
        // updateview is static, so it needs no provider instance.
        settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        use24jam = settings.getBoolean("preference_use_24jam", false);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
                R.layout.widget7);
        CariMasjidConstants.showWidgetRows(context, updateViews);
        //Background app widget
        String backColor = settings.getString("preference_theme_desc", "Green");
        // The theme name both colours the header background here and becomes the highlight text
        // colour passed to changeWidgetTextColor below.
        CariMasjidConstants.changeWidgetBackgroundColor(updateViews, R.id.linearLayoutHeader3, backColor);
        // Building an update ....
        String curtime = (String) android.text.format.DateFormat.format("kk:mm", new java.util .Date());
        // curday must match the stored tarikh text exactly in dd-MM-yyyy form for the query to
        // find a row. The same string is not shown in this widget's header.
        String curday = (String) android.text.format.DateFormat.format("dd-MM-yyyy", new java.util .Date());
        // Both the current time and each stored time go through this HH:mm parser, so each Date
        // sits on the same epoch day and before, after and equals compare minutes of the day.
        SimpleDateFormat cdf = new SimpleDateFormat("HH:mm");
        SQLiteDatabase db = (new SolatDB(context)).getReadableDatabase();
        Cursor cursorwaktu = null;
        try {
            String sql ="select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,dhuha from waktusolat where tarikh=? and kawasan=?";
            // The area code defaults to sgr03. When no row exists for today, the whole block is
            // skipped and the time text stays as the layout defines it.
            cursorwaktu = db.rawQuery(sql, new String[]{curday, settings.getString("kod_kawasan","sgr03")});
            if (cursorwaktu.getCount()>0) {
                cursorwaktu.moveToFirst();
                Date curdate = cdf.parse(curtime);

                // Column order follows the select list: 0 imsak, 1 subuh, 2 syuruk, 3 zohor, 4
                // asar, 5 maghrib, 6 isya. The remaining selected columns are not read.
                String strimsak = cursorwaktu.getString(0);
                String strimsak2 = cursorwaktu.getString(0);
                String strsubuh = cursorwaktu.getString(1);
                String strsubuh2 = cursorwaktu.getString(1);
                String strsyuruk =cursorwaktu.getString(2);
                String strsyuruk2 =cursorwaktu.getString(2);
                String strzohor = cursorwaktu.getString(3);
                String strzohor2 = cursorwaktu.getString(3);

                String strasar = cursorwaktu.getString(4);
                String strasar2 = cursorwaktu.getString(4);
                String strmaghrib =cursorwaktu.getString(5);
                String strmaghrib2 =cursorwaktu.getString(5);
                String strisya =cursorwaktu.getString(6);
                String strisya2 =cursorwaktu.getString(6);

                // Imsak, subuh and syuruk are displayed as stored. Only zohor through isya go
                // through Convert24to12.
                updateViews.setTextViewText(R.id.imsak_title_widget_time, strimsak2);
                boolean is24jam=PrefsMenu.is24jam(settings);

                // Each window runs from one time up to, but not including, the next, and colours
                // the following row with the theme colour; otherwise that row is white. For
                // example, at 06:00 with imsak 05:40 and subuh 05:50, this imsak test fails, so
                // subuh is white. The subuh test passes when syuruk is 07:05, so syuruk takes the
                // theme colour.
                if ((curdate.equals(cdf.parse(strimsak))) || ( (curdate.after(cdf.parse(strimsak))==true) && (curdate.before(cdf.parse(strsubuh))==true)))
                {
                    //teks solatsekarang
                    CariMasjidConstants.changeWidgetTextColor(updateViews, R.id.subuh_title_widget,backColor,context);
                    CariMasjidConstants.changeWidgetTextColor(updateViews,R.id.subuh_title_widget_time,backColor,context);
                }
                else {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.subuh_title_widget, context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.subuh_title_widget_time, context.getResources().getColor(R.color.white));
                }
                updateViews.setTextViewText(R.id.subuh_title_widget_time, strsubuh2);
                if ((curdate.equals(cdf.parse(strsubuh))) || ( (curdate.after(cdf.parse(strsubuh))==true) && (curdate.before(cdf.parse(strsyuruk))==true)))
                {
                    //teks solatsekarang
                    CariMasjidConstants.changeWidgetTextColor(updateViews, R.id.syuruk_title_widget,backColor,context);
                    CariMasjidConstants.changeWidgetTextColor(updateViews,R.id.syuruk_title_widget_time,backColor,context);
                }
                else {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.syuruk_title_widget, context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.syuruk_title_widget_time, context.getResources().getColor(R.color.white));
                }
                updateViews.setTextViewText(R.id.syuruk_title_widget_time, strsyuruk2);
                if ((curdate.equals(cdf.parse(strsyuruk))) || ( (curdate.after(cdf.parse(strsyuruk))==true) && (curdate.before(cdf.parse(strzohor))==true)))
                {
                    //teks solatsekarang
                    CariMasjidConstants.changeWidgetTextColor(updateViews, R.id.zohor_title_widget,backColor,context);
                    CariMasjidConstants.changeWidgetTextColor(updateViews,R.id.zohor_title_widget_time,backColor,context);
                }
                else {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.zohor_title_widget, context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.zohor_title_widget_time, context.getResources().getColor(R.color.white));
                }
                updateViews.setTextViewText(R.id.zohor_title_widget_time, CariMasjidConstants.Convert24to12(strzohor2,is24jam));
                // At 13:15 exactly, equals matches zohor and the asar row is highlighted. The
                // syuruk-to-zohor test fails at that minute, because before excludes its end, so
                // zohor itself turns white.
                if ((curdate.equals(cdf.parse(strzohor))) || ( (curdate.after(cdf.parse(strzohor))==true) && (curdate.before(cdf.parse(strasar))==true)))
                {
                    //teks solatsekarang
                    CariMasjidConstants.changeWidgetTextColor(updateViews, R.id.asar_title_widget,backColor,context);
                    CariMasjidConstants.changeWidgetTextColor(updateViews,R.id.asar_title_widget_time,backColor,context);
                }
                else {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.asar_title_widget, context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.asar_title_widget_time, context.getResources().getColor(R.color.white));
                }
                updateViews.setTextViewText(R.id.asar_title_widget_time, CariMasjidConstants.Convert24to12(strasar2,is24jam));
                if ((curdate.equals(cdf.parse(strasar))) || ( (curdate.after(cdf.parse(strasar))==true) && (curdate.before(cdf.parse(strmaghrib))==true)))
                {
                    //teks solatsekarang
                    CariMasjidConstants.changeWidgetTextColor(updateViews, R.id.maghrib_title_widget,backColor,context);
                    CariMasjidConstants.changeWidgetTextColor(updateViews,R.id.maghrib_title_widget_time,backColor,context);
                }
                else {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.maghrib_title_widget, context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.maghrib_title_widget_time, context.getResources().getColor(R.color.white));
                }
                updateViews.setTextViewText(R.id.maghrib_title_widget_time, CariMasjidConstants.Convert24to12(strmaghrib2,is24jam));
                // The isya row's views use the isyak ids in this layout.
                if ((curdate.equals(cdf.parse(strmaghrib))) || ( (curdate.after(cdf.parse(strmaghrib))==true) && (curdate.before(cdf.parse(strisya))==true)))
                {
                    //teks solatsekarang
                    CariMasjidConstants.changeWidgetTextColor(updateViews, R.id.isyak_title_widget,backColor,context);
                    CariMasjidConstants.changeWidgetTextColor(updateViews,R.id.isyak_title_widget_time,backColor,context);
                }
                else {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.isyak_title_widget, context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.isyak_title_widget_time, context.getResources().getColor(R.color.white));
                }
                updateViews.setTextViewText(R.id.isyak_title_widget_time, CariMasjidConstants.Convert24to12(strisya2,is24jam));
                // This window wraps past midnight. At or after isya, or before imsak, the
                // imsak row is highlighted. For example, both 22:00 and 05:00 match when isya is
                // 20:45 and imsak is 05:40.
                if (  (curdate.equals(cdf.parse(strisya))) ||
                        ((curdate.after(cdf.parse(strisya))==true)) || (curdate.before(cdf.parse(strimsak))==true)  )
                {
                    //teks solatsekarang
                    CariMasjidConstants.changeWidgetTextColor(updateViews, R.id.imsak_title_widget,backColor,context);
                    CariMasjidConstants.changeWidgetTextColor(updateViews,R.id.imsak_title_widget_time,backColor,context);
                }
                else {
                    //teks solatbukan
                    updateViews.setTextColor(R.id.imsak_title_widget, context.getResources().getColor(R.color.white));
                    updateViews.setTextColor(R.id.imsak_title_widget_time, context.getResources().getColor(R.color.white));
                }
            }
        } catch (Exception e) {
        } finally {
            // Any parse or database failure ends the block early without a message. Rows updated
            // before it keep their values, later rows keep layout defaults, and the cursor and
            // database are still closed.
            if (cursorwaktu != null) {
                cursorwaktu.close();
            }
            if (db != null) {
                db.close();
            }
        }

        // The offset is read outside the try, so a non-numeric preference makes updateview throw
        // NumberFormatException.
        int offset_value = Integer.parseInt(settings.getString("preference_hijri_offset_value", "0"));

        Calendar now = Calendar.getInstance();
        boolean maghribPassed = CariMasjidConstants.maghribPassed(context);
        // After maghrib the calendar is moved one day ahead, so the Hijri date shown rolls over at
        // maghrib rather than at midnight.
        if (maghribPassed) {
            now.add(Calendar.DATE, 1);
        }

        // Unlike the six-row widget, this header holds only the upper-cased Hijri date, with no
        // day name or Gregorian date.
        updateViews.setTextViewText(R.id.txtHijriWidget, CariMasjidConstants.getCurrentIslamicDateInTitle(context, now, offset_value).toUpperCase());

        // Auto location prefers city_name and falls back to tempat. Manual mode reads tempat only,
        // and either way the result can be empty.
        String tempat = settings.getBoolean("preference_auto_location", false)
                ? settings.getString("city_name", settings.getString("tempat", ""))
                : settings.getString("tempat", "");
        // When no place name is stored, the day name fills this line instead, so it never shows
        // blank.
        if (!tempat.isEmpty()) {
            updateViews.setTextViewText(R.id.txtWeekDayWidget, tempat.toUpperCase());
        } else {
            updateViews.setTextViewText(R.id.txtWeekDayWidget, CariMasjidConstants.getDayName().toUpperCase());
        }

        return updateViews;
    }

}
