/*
 * Starts both the notification and reminder services whenever a broadcast reaches it, for example
 * the repeating restart alarm ReminderService schedules, and then makes sure the coming month's
 * timetable is stored. A failure in that check is printed and does not undo the services already
 * started.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.CommunicationUtil;

import java.util.Calendar;

public class ServiceReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent arg1) {
        Context ctx = context.getApplicationContext();
        Intent intent = new Intent(ctx, NotificationService.class);
        ctx.startService(intent);
        Intent intent2 = new Intent(ctx, ReminderService.class);
        ctx.startService(intent2);
        try {
            checkNextMonth(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // downloads next month's timetable if it is not stored yet
    private void checkNextMonth(Context context) {
        SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        String kaw = settings.getString("kod_kawasan", "");
        String country = settings.getString("country", "malaysia");
        boolean travel = PrefsLocation.getTravel(settings);
        // The check is skipped when no area is stored or when travel mode, as read by
        // PrefsLocation, is on.
        if (kaw.isEmpty() || travel) {
            return;
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        // Moving to day 1 before adding a month gives the first date of next month, the key
        // checked below. For example, 15 March becomes 1 April, formatted dd-MM-yyyy like the
        // stored tarikh.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH,1);
        Cursor cursorwaktu =null;
        try {
            SolatDB solatdb = new SolatDB(context);
            SQLiteDatabase db = solatdb.getReadableDatabase();
            String curday = (String) DateFormat.format("dd-MM-yyyy", c.getTime());
            String strselect = "select * from waktusolat where tarikh=? and " +
                    "kawasan=?";
            cursorwaktu = db.rawQuery(strselect, new String[]{curday, kaw});
            // A download starts only when that row is missing and a network is available;
            // otherwise nothing is fetched until a later broadcast.
            if (cursorwaktu.getCount()==0) {
                if (CariMasjidConstants.isNetworkAvailable(context)) {
                    CommunicationUtil.getJadualSolatOffset(country, kaw, 1, context);
                }
            }
            cursorwaktu.close();
            if (db!=null) {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
