/*
 * Builds the full-table prayer widget. updateview reads today's row for the chosen zone and writes
 * the imsak, subuh, syuruk, zohor, asar, maghrib and isyak times into their own rows. The row
 * whose window contains the current time takes the theme colour and the rest are set white. The
 * header gets the Hijri date and the town or weekday name. onReceive routes every broadcast to
 * onUpdate, which adds a tap that opens SolatMain and pushes the views to the given widget ids.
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

public class SolatWidget9 extends AppWidgetProvider {
    /**
     * Reassigned from MyPrefsFile at the start of every updateview call, before any preference is
     * read.
     */
    private static SharedPreferences settings;

    private static boolean use24jam = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent != null) {
                // Every broadcast, whatever its action, is treated as an update for the ids in its
                // extras. A missing extras bundle or any failure below is printed, and nothing is
                // pushed.
                int[] appWidgetIds = intent.getExtras().getIntArray(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS);

                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(context);
                onUpdate(context, appWidgetManager, appWidgetIds);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        RemoteViews remoteViews = updateview(context);
        // Register an onClickListener
        Intent intent = new Intent(context, SolatMain.class);


        // Request code 0 and no flags; the tap is attached below to the root view
        // R.id.solatwidget9.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);

        remoteViews.setOnClickPendingIntent(R.id.solatwidget9, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static RemoteViews updateview(Context context) {
        settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        use24jam = settings.getBoolean("preference_use_24jam",false);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget9);
        CariMasjidConstants.showWidgetRows(context, remoteViews);

        // Used only as the highlight text colour for the current row; this widget does not change
        // its background.
        String backColor  = settings.getString("preference_theme_desc","Green");

        String kod_kawasan = settings.getString("kod_kawasan","sgr03");

        // Both this time and the stored times are parsed with the same HH:mm pattern, so
        // comparisons are between times of day on one base date.
        String curtime = (String) DateFormat.format("kk:mm",new Date());
        String curday  = (String) DateFormat.format("dd-MM-yyyy",new Date());

        SimpleDateFormat cdf = new SimpleDateFormat("HH:mm");

        SolatDB solatDB = new SolatDB(context);

        SQLiteDatabase db = solatDB.getReadableDatabase();
        Cursor cursorwaktu = null;
        // Any exception from the query or from parsing a stored time is swallowed here. Rows
        // already written keep their values, and the header below is still filled.
        try{
            String selectQuery = "select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,dhuha from waktusolat where tarikh=? and kawasan=?";
            cursorwaktu = db.rawQuery(selectQuery, new String[]{curday, kod_kawasan});

            // With no row for this date and zone, the time rows keep their layout text and
            // colours, and only the header is filled.
            if (cursorwaktu.getCount() > 0) {
                cursorwaktu.moveToFirst();

                Date curdate = cdf.parse(curtime);

                String sfajr =  cursorwaktu.getString(1);
                String sfajr2 = cursorwaktu.getString(1);

                String   ssyuruk =   cursorwaktu.getString(2);
                String   ssyuruk2 =   cursorwaktu.getString(2);

                String   sdhuhr =  cursorwaktu.getString(3);
                String   sdhuhr2 = cursorwaktu.getString(3);

                String   sasre =  cursorwaktu.getString(4);
                String   sasre2 = cursorwaktu.getString(4);

                String   smgrib =  cursorwaktu.getString(5);
                String   smgrib2 =  cursorwaktu.getString(5);

                String   sisya =   cursorwaktu.getString(6);
                String   sisya2 =   cursorwaktu.getString(6);

                String   simsak =   cursorwaktu.getString(0);
                String   simsak2 =   cursorwaktu.getString(0);

                // Imsak is written as stored, without 12-hour conversion.
                remoteViews.setTextViewText(R.id.imsak_title_widget_time,simsak2);

                boolean is24hr = PrefsMenu.is24jam(settings);
                // In travel mode the zohor, asar, maghrib and isyak times are shown exactly as
                // stored instead of going through Convert24to12. Subuh, syuruk and imsak are shown
                // as stored in either mode.
                boolean is_travel = PrefsLocation.getTravel(settings);

                // each row is highlighted while the previous prayer time is running
                if(curdate.equals(cdf.parse(simsak)) || curdate.after(cdf.parse(simsak)) && curdate.before(cdf.parse(sfajr))) {
                    // Conditions read a || (b && c), so a time equal to a window's start also
                    // counts. For example, at 05:50 with imsak 05:45 and subuh 05:55, only the
                    // subuh row takes the theme colour and the others are set white.
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.subuh_title_widget, backColor, context);
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.subuh_title_widget_time, backColor, context);
                } else {
                    remoteViews.setTextColor(R.id.subuh_title_widget, context.getResources().getColor(R.color.white));
                    remoteViews.setTextColor(R.id.subuh_title_widget_time, context.getResources().getColor(R.color.white));
                }
                remoteViews.setTextViewText(R.id.subuh_title_widget_time, sfajr2);

                if(curdate.equals(cdf.parse(sfajr)) || curdate.after(cdf.parse(sfajr)) && curdate.before(cdf.parse(ssyuruk))) {
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.syuruk_title_widget, backColor, context);
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.syuruk_title_widget_time, backColor, context);
                } else {
                    remoteViews.setTextColor(R.id.syuruk_title_widget, context.getResources().getColor(R.color.white));
                    remoteViews.setTextColor(R.id.syuruk_title_widget_time, context.getResources().getColor(R.color.white));
                }

                remoteViews.setTextViewText(R.id.syuruk_title_widget_time, ssyuruk2);

                // There is no dhuha row, so the zohor row is highlighted for the whole span from
                // syuruk to zohor.
                if(curdate.equals(cdf.parse(ssyuruk)) || curdate.after(cdf.parse(ssyuruk)) && curdate.before(cdf.parse(sdhuhr))) {
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.zohor_title_widget, backColor, context);
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.zohor_title_widget_time, backColor, context);
                } else {
                    remoteViews.setTextColor(R.id.zohor_title_widget, context.getResources().getColor(R.color.white));
                    remoteViews.setTextColor(R.id.zohor_title_widget_time, context.getResources().getColor(R.color.white));
                }

                if(!is_travel) {
                    sdhuhr2 = CariMasjidConstants.Convert24to12(sdhuhr2,is24hr);
                }
                remoteViews.setTextViewText(R.id.zohor_title_widget_time,sdhuhr2);

                if(curdate.equals(cdf.parse(sdhuhr)) || curdate.after(cdf.parse(sdhuhr)) && curdate.before(cdf.parse(sasre))) {
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.asar_title_widget, backColor, context);
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.asar_title_widget_time, backColor, context);
                } else {
                    remoteViews.setTextColor(R.id.asar_title_widget, context.getResources().getColor(R.color.white));
                    remoteViews.setTextColor(R.id.asar_title_widget_time, context.getResources().getColor(R.color.white));
                }

                if(!is_travel) {
                    sasre2 = CariMasjidConstants.Convert24to12(sasre2, is24hr);
                }
                remoteViews.setTextViewText(R.id.asar_title_widget_time, sasre2);

                if(curdate.equals(cdf.parse(sasre)) || curdate.after(cdf.parse(sasre)) && curdate.before(cdf.parse(smgrib))) {
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.maghrib_title_widget, backColor, context);
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.maghrib_title_widget_time, backColor, context);
                } else {
                    remoteViews.setTextColor(R.id.maghrib_title_widget, context.getResources().getColor(R.color.white));
                    remoteViews.setTextColor(R.id.maghrib_title_widget_time, context.getResources().getColor(R.color.white));
                }

                if(!is_travel) {
                    smgrib2 = CariMasjidConstants.Convert24to12(smgrib2,is24hr);
                }

                remoteViews.setTextViewText(R.id.maghrib_title_widget_time,smgrib2);

                if(curdate.equals(cdf.parse(smgrib)) || curdate.after(cdf.parse(smgrib)) && curdate.before(cdf.parse(sisya))) {
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.isyak_title_widget, backColor, context);
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.isyak_title_widget_time, backColor, context);
                } else {
                    remoteViews.setTextColor(R.id.isyak_title_widget, context.getResources().getColor(R.color.white));
                    remoteViews.setTextColor(R.id.isyak_title_widget_time, context.getResources().getColor(R.color.white));
                }

                if(!is_travel) {
                    sisya2 = CariMasjidConstants.Convert24to12(sisya2, is24hr);
                }

                remoteViews.setTextViewText(R.id.isyak_title_widget_time, sisya2);

                // The imsak test uses || on both sides so it wraps past midnight: the row is
                // highlighted from isya to the end of the day and from midnight until imsak.
                if(curdate.equals(cdf.parse(sisya)) || curdate.after(cdf.parse(sisya)) || curdate.before(cdf.parse(simsak))) {
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.imsak_title_widget, backColor, context);
                    CariMasjidConstants.changeWidgetTextColor(remoteViews, R.id.imsak_title_widget_time, backColor, context);
                } else {
                    remoteViews.setTextColor(R.id.imsak_title_widget, context.getResources().getColor(R.color.white));
                    remoteViews.setTextColor(R.id.imsak_title_widget_time, context.getResources().getColor(R.color.white));
                }

            }// end if no rows check
        }catch(Exception e)
        {
        }finally{
            if (cursorwaktu != null)
                cursorwaktu.close();
            // isOpen is checked so that a connection that is no longer open is not closed again.
            if (db != null  && db.isOpen())
                // Closing database connection
            {
                db.close();
            }
        }

        // The offset is parsed outside the try block, so a non-numeric value throws out of
        // updateview; from onReceive that exception is caught and printed.
        int curhijrioffsetvalue = Integer.parseInt(settings.getString("preference_hijri_offset_value", "0"));
        Calendar c = Calendar.getInstance();
        // after Maghrib, return tomorrow date (+1)
        if (CariMasjidConstants.maghribPassed(context))
            c.add(Calendar.DAY_OF_MONTH,1);
        // offset = difference between Hijri calendar with Gregorian calendar
        String curHijrDate = CariMasjidConstants.getCurrentIslamicDateInTitle(context, c, curhijrioffsetvalue);

        remoteViews.setTextViewText(R.id.txtHijriWidget, curHijrDate.toUpperCase());

        String myTown = "";
        // With automatic location, city_name is preferred and tempat is the fallback. If both are
        // empty, the weekday name is shown instead.
        if(settings.getBoolean("preference_auto_location",false))
            myTown = settings.getString("city_name", settings.getString("tempat", ""));
        else
            myTown = settings.getString("tempat", "");
        if (!myTown.isEmpty())
            remoteViews.setTextViewText(R.id.txtWeekDayWidget, myTown.toUpperCase());
        else
            remoteViews.setTextViewText(R.id.txtWeekDayWidget, CariMasjidConstants.getDayName().toUpperCase());

        return remoteViews;
    }

}
