/*
 * Renders the widget3 layout of the prayer-time widget by the same path as its sibling provider.
 * Any broadcast with widget ids is routed to onUpdate, which builds the views once, attaches a tap
 * that opens SolatMain, and pushes them to all given ids. The static updateview reloads
 * preferences into shared static fields, reads today's row for the chosen area from SolatDB, and
 * shows each time. It then whitens the row of the upcoming prayer and writes the Gregorian and
 * Hijri header plus a place or day-name line.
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
public class SolatWidget3 extends AppWidgetProvider {
    private static final String TAG = "waktusolat";
    /**
     * Shared across instances and rewritten from preference_use_24jam each time updateview runs.
     */
    private static boolean use24jam = false;
    /**
     * Replaced with the MyPrefsFile preferences at the top of updateview; every preference read in
     * that method goes through it.
     */
    private static SharedPreferences settings;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing happens for a null intent. When the extras hold no id array, the lookup throws
        // and the catch only prints the trace.
        if (intent != null) {

            try {
                Bundle extras = intent.getExtras();
                // All instances of the provider
                int[] ids = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                // Trigger AppWidgetProvider.onUpdate(...) method
                onUpdate(context, mgr, ids);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * One RemoteViews is built per call and pushed to all ids, so every widget3 instance shows the
     * same times. The tap target is the solatwidget3 view, and it launches SolatMain with request
     * code 0 and no flags.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        RemoteViews updateViews = updateview(context);
        Intent intent = new Intent(context, SolatMain.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        updateViews.setOnClickPendingIntent(R.id.solatwidget3, pendingIntent);

        // Tell the AppWidgetManager to perform an update on the current app widgets
        appWidgetManager.updateAppWidget(appWidgetIds, updateViews);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    /**
     * Produces the filled RemoteViews without sending it anywhere. When no row exists for today's
     * date and area, or any time fails to parse, the prayer rows stay as the layout and
     * showWidgetRows left them. The header and place line below the try are filled regardless.
     */
    public static RemoteViews updateview(Context context) {

        settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        use24jam = settings.getBoolean("preference_use_24jam", false);

        // get widget layout
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget3);
        CariMasjidConstants.showWidgetRows(context, updateViews);
        // Empty string when no theme has been chosen.
        String backColor = settings.getString("preference_theme_desc","");
        CariMasjidConstants.changeWidgetBackColor(updateViews,R.id.lytPrayersView,backColor);

        // get current date
        String curtime, curday;
        // Hour and minute of the current moment, which cdf turns into a Date comparable with the
        // stored prayer times.
        curtime = (String) DateFormat.format("kk:mm", new Date());

        // for comparing
        curday = (String) DateFormat.format("dd-MM-yyyy", new Date());
        // Parsed values all carry the same default date, so comparisons between them depend only
        // on the time of day. A value that will not parse throws, skipping every remaining row
        // update.
        SimpleDateFormat cdf = new SimpleDateFormat("HH:mm");

        // Obtained outside the try so that finally can always close it.
        SQLiteDatabase db = (new SolatDB(context)).getReadableDatabase();

        Cursor cursorwaktu = null;
        // Rows are matched on date text in dd-MM-yyyy form, identical to curday's format, and on
        // kod_kawasan, falling back to sgr03.
        try {
            // get waktu solat record according to date
            cursorwaktu = db.rawQuery("select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,dhuha from " +
                    "waktusolat where tarikh=? and kawasan=?", new String[]{curday, settings.getString("kod_kawasan", "sgr03")});

            // get waktu solat
            if (cursorwaktu.getCount() > 0) {
                // Only the first matching row is used.
                cursorwaktu.moveToFirst();

                Date curdate = cdf.parse(curtime);

                // Every column is fetched twice. The unsuffixed string is compared and the one
                // ending in 2 is placed on screen.
                String strimsak = cursorwaktu.getString(0);
                String strimsak2 = cursorwaktu.getString(0);

                String strsubuh = cursorwaktu.getString(1);
                String strsubuh2 = cursorwaktu.getString(1);

                String strsyuruk = cursorwaktu.getString(2);
                String strsyuruk2 = cursorwaktu.getString(2);


                // Falls back to malaysia if no country is stored.
                String country = settings.getString("country", "malaysia");
                String strdhuha,strdhuha2;
                // For brunei and indonesia the table supplies dhuha, with dots rewritten to colons
                // so a value like 7.15 parses as 7:15. For other countries dhuha is computed by
                // getDhuhaTime from the subuh and syuruk strings.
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
                // Passed only to the Convert24to12 calls for zohor, asar, maghrib and isya; the
                // earlier four times are displayed unconverted.
                boolean is24jam = PrefsMenu.is24jam(settings);
                // A row turns white when now is at or after the preceding time and strictly before
                // its own. With imsak 05:40 and subuh 05:50, a time of 05:40 or 05:49 whitens
                // subuh. At 05:50 the subuh test fails and the syuruk test below matches.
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


                // Whitens syuruk over the range from subuh up to syuruk.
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


                // Whitens dhuha from syuruk up to the dhuha value picked by country above.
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

                // Whitens zohor from dhuha up to zohor.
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


                // Whitens asar from zohor up to asar.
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


                // Whitens maghrib from asar up to maghrib.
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


                // Whitens isya from maghrib up to isya; at isya and later only the overnight imsak
                // test below can match.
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

                // This is the overnight case, covering isya and after, or before imsak.
                // Because it joins its bounds with "||", it wraps past midnight.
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
            // Null here only if rawQuery threw before returning.
            if (cursorwaktu != null) {
                cursorwaktu.close();
            }
            // Closes the connection opened for this refresh.
            if (db!= null) {
                db.close();
            }

        }

        // The string preference defaults to 0. Because it is parsed after the try, a non-numeric
        // value propagates out of updateview.
        int hijri_offset = Integer.parseInt(settings.getString("preference_hijri_offset_value","0"));
        Calendar calendar = Calendar.getInstance();
        // Once maghrib has passed, the calendar is moved forward by one day before conversion. An
        // evening header then pairs today's Gregorian date with tomorrow's Hijri date.
        if(CariMasjidConstants.maghribPassed(context)) {
            calendar.add(Calendar.DATE, 1);
        }
        // Day name, Gregorian date, a bar and the Hijri date, upper-cased.
        updateViews.setTextViewText(R.id.txtHijriWidget, CariMasjidConstants.getDayName().toUpperCase()+" "+curday+" | "+CariMasjidConstants.getCurrentIslamicDateInTitle(context, calendar,hijri_offset).toUpperCase());
        String tempat = "";
        // Auto location prefers city_name and falls back to tempat when that key is unset; manual
        // location reads tempat only.
        if (settings.getBoolean("preference_auto_location", false)) {
            tempat = settings.getString("city_name",settings.getString("tempat", ""));
        } else {
            tempat = settings.getString("tempat", "");
        }

        // Empty place text is replaced by the day name, so this line always shows something.
        if (!tempat.isEmpty()) {
            updateViews.setTextViewText(R.id.txtWeekDayWidget, tempat.toUpperCase());
        } else {
            updateViews.setTextViewText(R.id.txtWeekDayWidget, CariMasjidConstants.getDayName().toUpperCase());
        }
        return updateViews;
    }
}
