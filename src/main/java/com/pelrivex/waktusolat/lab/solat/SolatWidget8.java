/*
 * Builds the single-line prayer widget. updateview reads the chosen zone's row for today from the
 * waktusolat table and works out which prayer comes next from the current time. It writes that
 * prayer's name and time into one text view, then adds the Hijri date and the town or weekday
 * name. onReceive passes every broadcast to onUpdate, which takes the views from updateview, makes
 * a tap open SolatMain and pushes the views to the given widget ids. Preferences are read from
 * MyPrefsFile on each update, so a changed setting shows on the next refresh.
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

public class SolatWidget8 extends AppWidgetProvider {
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
                // extras. If the extras are missing or anything below throws, the exception is
                // printed and nothing is pushed.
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

        // Request code 0 and no flags; the tap is attached below to the widget's root view
        // R.id.solatwidget8, so tapping anywhere opens SolatMain.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);

        remoteViews.setOnClickPendingIntent(R.id.solatwidget8, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public static RemoteViews updateview(Context context) {
        settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        use24jam = settings.getBoolean("preference_use_24jam",false);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget8);

        String backColor  = settings.getString("preference_theme_desc","Green");
        CariMasjidConstants.changeWidgetBackgroundColor(remoteViews,R.id.linearLayoutHeader3,backColor);

        // The current time and the stored times are all parsed with the same HH:mm pattern below,
        // so the comparisons are between times of day on one base date, not full timestamps.
        String curtime = (String) DateFormat.format("kk:mm",new Date());
        // The query compares tarikh against this dd-MM-yyyy string. When there is no row for today
        // in the zone, the header time keeps the layout's own text.
        String curday  = (String) DateFormat.format("dd-MM-yyyy",new Date());

        SimpleDateFormat cdf = new SimpleDateFormat("HH:mm");

        SolatDB solatDB = new SolatDB(context);

        SQLiteDatabase db = solatDB.getReadableDatabase();
        Cursor cursorwaktu = null;
        // Any exception from the query or from parsing a stored time is swallowed here. The header
        // time stays as last set, and the Hijri date and town below are still filled in.
        try{

            String selectQuery = "select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,dhuha from waktusolat where tarikh=? and kawasan=?";

            cursorwaktu = db.rawQuery(selectQuery,
                    new String[]{curday, settings.getString("kod_kawasan","sgr03")});

            if (cursorwaktu.getCount() > 0) {
                cursorwaktu.moveToFirst();

                Date curdate = cdf.parse(curtime);

                String sfajr =  cursorwaktu.getString(1);
                String sfajr2 = cursorwaktu.getString(1);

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

                String   sdhuha;
                String   sdhuha2;

                String   ssyuruk =   cursorwaktu.getString(2);
                String   ssyuruk2 =   cursorwaktu.getString(2);

                String country = settings.getString("country", "malaysia");
                // Brunei and Indonesia rows carry their own dhuha column, Brunei's written with a
                // dot, e.g. "07.30" becomes "07:30"; elsewhere dhuha is derived from subuh and syuruk.
                if(country.equals("brunei") || country.equals("indonesia")){
                    sdhuha = cursorwaktu.getString(9).replace(".", ":");
                    sdhuha2 = cursorwaktu.getString(9).replace(".", ":");
                } else {
                    // The derived dhuha time closes the Dhuha window and opens the Zohor window
                    // below.
                    sdhuha = CariMasjidConstants.getDhuhaTime(sfajr, ssyuruk);
                    sdhuha2 = CariMasjidConstants.getDhuhaTime(sfajr, ssyuruk);
                }

                boolean is24hr = PrefsMenu.is24jam(settings);

                // Each test reads a || (b && c), so a time equal to a window's start also matches.
                // Later tests overwrite the text, and since the windows run end to start, the
                // header shows the next prayer. For example, at 05:50 with imsak 05:45 and subuh
                // 05:55 the first window matches and the text becomes "Subuh 05:55". The Subuh,
                // Syuruk and Dhuha labels show the stored time as it is; the later ones go through
                // Convert24to12.
                if(curdate.equals(cdf.parse(simsak)) || curdate.after(cdf.parse(simsak)) && curdate.before(cdf.parse(sfajr)))
                    remoteViews.setTextViewText(R.id.title_widget_time,"Subuh "+ sfajr2);

                if(curdate.equals(cdf.parse(sfajr)) || curdate.after(cdf.parse(sfajr)) && curdate.before(cdf.parse(ssyuruk))) {
                    remoteViews.setTextViewText(R.id.title_widget_time, "Syuruk " + ssyuruk2);
                }

                if(curdate.equals(cdf.parse(ssyuruk)) || curdate.after(cdf.parse(ssyuruk)) && curdate.before(cdf.parse(sdhuha))) {
                    remoteViews.setTextViewText(R.id.title_widget_time, "Dhuha " + sdhuha2);
                }

                if(curdate.equals(cdf.parse(sdhuha)) || curdate.after(cdf.parse(sdhuha))&& curdate.before(cdf.parse(sdhuhr)))
                    remoteViews.setTextViewText(R.id.title_widget_time,"Zohor "+ CariMasjidConstants.Convert24to12(sdhuhr2,is24hr));

                if(curdate.equals(cdf.parse(sdhuhr)) || curdate.after(cdf.parse(sdhuhr)) && curdate.before(cdf.parse(sasre)))
                    remoteViews.setTextViewText(R.id.title_widget_time,"Asar "+ CariMasjidConstants.Convert24to12(sasre2,is24hr));

                if(curdate.equals(cdf.parse(sasre)) || curdate.after(cdf.parse(sasre)) && curdate.before(cdf.parse(smgrib)))
                    remoteViews.setTextViewText(R.id.title_widget_time,"Maghrib "+ CariMasjidConstants.Convert24to12(smgrib2,is24hr));

                if(curdate.equals(cdf.parse(smgrib)) || curdate.after(cdf.parse(smgrib)) && curdate.before(cdf.parse(sisya)))
                    remoteViews.setTextViewText(R.id.title_widget_time,"Isyak "+ CariMasjidConstants.Convert24to12(sisya2,is24hr));

                // This test uses || on both sides so the window wraps past midnight: Imsak is
                // shown from isya to the end of the day and from midnight until imsak.
                if(curdate.equals(cdf.parse(sisya)) || curdate.after(cdf.parse(sisya)) || curdate.before(cdf.parse(simsak)))
                    remoteViews.setTextViewText(R.id.title_widget_time,"Imsak "+ CariMasjidConstants.Convert24to12(simsak2,is24hr));

            }// end if no rows check
        }catch(Exception e)
        {
        }finally{
            if (cursorwaktu != null)
                cursorwaktu.close();
            if (db != null)
                // Closing database connection
            {
                db.close();
            }
        }

        // The offset is parsed outside the try block, so a non-numeric value throws out of
        // updateview; when the call comes from onReceive, that exception is caught and printed
        // there.
        int curhijrioffsetvalue = Integer.parseInt(settings.getString("preference_hijri_offset_value", "0"));
        Calendar c = Calendar.getInstance();
        // after Maghrib, return tomorrow date (+1)
        if (CariMasjidConstants.maghribPassed(context))
            c.add(Calendar.DAY_OF_MONTH,1);
        // offset = difference between Hijri calendar with Gregorian calendar
        String curHijrDate = CariMasjidConstants.getCurrentIslamicDateInTitle(context, c, curhijrioffsetvalue);

        remoteViews.setTextViewText(R.id.txtHijriWidget, curHijrDate.toUpperCase());


        String myTown = "";
        // With automatic location, the detected city_name is preferred and the saved tempat is the
        // fallback. An empty result shows the weekday name instead.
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
