/*
 * Posts a one-time notification when a prayer reminder falls due, using today's prayer times for
 * the stored area from the waktusolat table. Each start runs checkReminderWakelock. When the next
 * reminder from CariMasjidConstants is five minutes away or less, it holds a seven-minute partial
 * wake lock and starts a one-second poll. That poll waits for second zero, then hands over to a
 * one-minute loop, and each tick calls checkAlarm. A match calls sendNotificationAlarm, which
 * stops both loops, and alarm_<waktu>_triggered preferences allow one notification per reminder
 * minute. Removing the task schedules a repeating broadcast to ServiceReceiver that starts the
 * service again.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;
import com.pelrivex.waktusolat.lab.ReminderInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

public class ReminderService extends Service {
    Context ctx = null;
    public static final String EXTRA_MODE	= "com.pelrivex.waktusolatpop.extra.MODE";
    private static final String TAG = "waktusolat";
    private static boolean IS_RUNNING = false;
    public static boolean isAwake = false;
    /**
     * Static, so a lock taken by one instance of the service can still be seen and released by a
     * later one; acquireAwake and releaseWakeLock are the only code here that assigns it.
     */
    private static PowerManager.WakeLock wakeLockReminder;
    private CountDownTimer cdTimer,cdTimerAlarm;
    /**
     * Set true by either runnable when it runs and false by deactivateHandler;
     * checkReminderWakelock reads it so it does not start a second polling chain.
     */
    private boolean isHandlerRunning = false;
    private int elapsedMinutesAlarm = 0,elapsedHoursAlarm = 0,elapsedDaysAlarm = 0;
    /**
     * Whole days, hours and minutes until the next reminder as split by checkReminderWakelock,
     * which tests all three against its five-minute window.
     */
    private int elapsedMinutesReminder = 0,elapsedHoursReminder = 0,elapsedDaysReminder = 0;
    private String elapsedWaktuAlarm = "";
    private String elapsedWaktuReminder = "";
    /**
     * String resource ids reused as notification ids: NOTIFICATION_ALARM carries reminders, and
     * NOTIFICATION is cancelled before each reminder is posted.
     */
    private int NOTIFICATION = R.string.solatnotification;
    private int NOTIFICATION_ALARM = R.string.remindernotification;
    private SolatDB solatdb;
    private TimerTask notifyTasker = new TimerTask() {
        @Override
        public void run() {
            checkReminderWakelock();
        }
    };

    /**
     * Compares the current hour and minute with today's reminder times and posts at most one
     * reminder per call. For every prayer but dhuha the reminder time is the prayer time minus the
     * minutes stored in reminder_<waktu>_value, while dhuha's value is itself a clock time. The
     * loop stops at the first match. If there is no row for today and the area, nothing happens.
     * Any exception, such as a stored value that is not a number, ends the check in the catch
     * below.
     */
    private void checkAlarm() {
        ctx=this;
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // "HH" gives hours 00-23, as the reminder times below are written, so a minute after
        // midnight reads "00:20" and equals a reminder due then.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        String curtime = sdf.format(new Date());
        SimpleDateFormat cdf = new SimpleDateFormat("HH:mm", Locale.US);
        Cursor cursorwaktu =null;
        String curtime2 = (String) DateFormat.format("dd-MM-yyyy kk:mm:ss", new Date());
        CariMasjidConstants.insertTimeLog(ctx, "checkAlarm : "+curtime2);

        try {
            // Both sides are parsed from HH:mm strings, so equals compares only hour and minute;
            // seconds and the date play no part.
            Date curdate = cdf.parse(curtime);
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            String curday = sdf2.format(new Date());
            solatdb = new SolatDB(getApplicationContext());
            SQLiteDatabase db = solatdb.getReadableDatabase();
            // Column order fixes the indexes read below: 0 imsak through 6 isya, 9 dhuha. The area
            // defaults to sgr03 when none is stored.
            cursorwaktu = db.rawQuery("select imsak,subuh,syuruk,zohor,asar,maghrib," +
                    "isya,tarikh,kawasan,dhuha from waktusolat where tarikh=? and kawasan=?",
                    new String[]{curday, settings.getString("kod_kawasan", "sgr03")});
            if (cursorwaktu.getCount() > 0) {
                cursorwaktu.moveToFirst();
                String strimsak = cursorwaktu.getString(0);
                String strsubuh = cursorwaktu.getString(1);
                String strsyuruk = cursorwaktu.getString(2);
                String strdhuha;
                String country = settings.getString("country", "malaysia");
                if (country.equals("brunei") || country.equals("indonesia")) {
                    // Brunei and Indonesia rows store dhuha, Brunei's with a dot separator, for
                    // example "7.45". Replacing the dot gives "7:45" so the split on ":" below works.
                    strdhuha = cursorwaktu.getString(9).replace(".", ":");
                } else {
                    // For other countries dhuha is derived from subuh and syuruk by
                    // CariMasjidConstants.
                    strdhuha = CariMasjidConstants.getDhuhaTime(strsubuh, strsyuruk);
                }
                String strzohor = cursorwaktu.getString(3);
                String strasar = cursorwaktu.getString(4);
                String strmaghrib = cursorwaktu.getString(5);
                String strisya = cursorwaktu.getString(6);
                // The arrays are parallel: waktus[i] names the prayer whose time is masas[i], and
                // that name builds the preference keys reminder_<waktu>_value,
                // alarm_<waktu>_triggered and the ringtone keys.
                String[] waktus = {"imsak", "subuh", "syuruk", "dhuha", "zohor", "asar", "maghrib", "isya"};
                String[] masas = {strimsak, strsubuh, strsyuruk, strdhuha, strzohor, strasar, strmaghrib, strisya};
                for (int i = 0; i < masas.length; i++) {
                    if (waktus[i].equals("dhuha")) {
                        // dhuha reminder is stored as an absolute time, not an offset
                        String masa = settings.getString("reminder_" + waktus[i] + "_value", "0");

                        // "0", which is also the default when nothing is stored, turns the dhuha
                        // reminder off.
                        if (masa.equals("0")) {
                            continue;
                        }
                        // Expects H:mm or HH:mm. The hour and minute are set on today's date and
                        // reformatted, so a stored "8:30" becomes "08:30" before the comparison.
                        String[] timePieces = masa.split(":");

                        Calendar newAlarmTime = Calendar.getInstance();
                        newAlarmTime.setTimeInMillis(System.currentTimeMillis());
                        newAlarmTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timePieces[0]));
                        newAlarmTime.set(Calendar.MINUTE, Integer.parseInt(timePieces[1]));
                        newAlarmTime.set(Calendar.SECOND, 0);
                        String realTime = masa;
                        String theTime = sdf.format(newAlarmTime.getTime());
                        if (curdate.equals(cdf.parse(theTime))) {
                            // Dhuha passes an offset of 0, since its reminder is at the stored
                            // time itself.
                            sendNotificationAlarm(waktus[i], theTime, realTime, 0);
                            return;
                        } else {
                            // Resetting the flag on every non-matching minute re-arms the
                            // reminder, so sendNotificationAlarm's once-only guard only holds
                            // during the matching minute.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("alarm_" + waktus[i] + "_triggered", false);
                            editor.apply();
                        }
                    } else {
                        int offsetAlarm = Integer.parseInt(settings.getString("reminder_" + waktus[i] + "_value","0"));
                        // Zero (the default) or a negative value means no reminder for this
                        // prayer.
                        if (offsetAlarm<=0) {
                            continue;
                        }
                        String[] timePieces = masas[i].split(":");
                        Calendar newAlarmTime = Calendar.getInstance();
                        newAlarmTime.setTimeInMillis(System.currentTimeMillis());
                        newAlarmTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timePieces[0]));
                        newAlarmTime.set(Calendar.MINUTE, Integer.parseInt(timePieces[1]));
                        newAlarmTime.set(Calendar.SECOND, 0);
                        // Example: zohor at 13:20 with an offset of 10 gives 13:10. Only hour and
                        // minute are compared, so imsak at 00:05 with offset 10 matches at 23:55
                        // on the clock.
                        newAlarmTime.add(Calendar.MINUTE, -offsetAlarm);
                        // realTime is the prayer time shown in the title, and theTime, the
                        // reminder moment, is what gets compared.
                        String realTime = masas[i];
                        String theTime = (String) DateFormat.format("kk:mm",newAlarmTime.getTime());
                        if (curdate.equals(cdf.parse(theTime))) {
                            sendNotificationAlarm(waktus[i], theTime, realTime, offsetAlarm);
                            return;
                        } else {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("alarm_" + waktus[i] + "_triggered", false);
                            editor.apply();
                        }
                    }
                }

            } //end cursorWaktu

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cursor and database are closed on every path, including a failed query, and solatdb
            // is nulled so the next call opens a fresh helper.
            if (cursorwaktu != null) {
                cursorwaktu.close();
            }
            if (solatdb != null) {
                solatdb.close();
                solatdb = null;
            }
        }

    }

    /**
     * Stops both polling loops first, so no callbacks stay queued on this instance before the
     * restart is scheduled.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        isHandlerRunning = false;
        deactivateHandler();
        try {
            // schedule a broadcast to restart the service
            AlarmManager alarmmanager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent switchIntent = new Intent(getApplicationContext(),ServiceReceiver.class);
            switchIntent.setAction("com.pelrivex.waktusolat.lab.startService");

            // Cancelling first replaces the repeating alarm instead of adding another, which needs
            // the same request code and intent to match. It first fires about a second later and
            // then roughly every two minutes, inexact and able to wake the device.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 6130, switchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmmanager.cancel(pendingIntent);
            alarmmanager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, 2 * 60 * 1000, pendingIntent);
            CariMasjidConstants.insertLog(getApplicationContext(), "Attempt restart Reminder Service");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onStartCommand
     * then runs again with a null intent, which this method never reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            checkReminderWakelock();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return START_STICKY;
    }

    /**
     * First polling stage: checks the clock every second and, on second zero, starts the
     * per-minute loop and runs checkAlarm at once. Example: started at 10:04:37, it polls until
     * 10:05:00, then checks run at 10:05, 10:06 and so on.
     */
    private Handler handlerReminderSecond = new Handler();
    private Runnable runnableReminderSecond = new Runnable() {
        public void run() {
            isHandlerRunning = true;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            int second = cal.get(Calendar.SECOND);

            // once aligned to the start of a minute, switch to the per-minute handler
            if (second==0) {
                if (handlerReminder!=null) {
                    if (runnableReminder!=null) {
                        handlerReminder.removeCallbacks(runnableReminder);
                    }
                    handlerReminder = null;
                }
                handlerReminder = new Handler();
                handlerReminder.postDelayed(runnableReminder, 60000);
                checkAlarm();
                // Nulling the handler is what ends this runnable, because the repost below is
                // skipped once it is null.
                if (handlerReminderSecond != null) {
                    if (runnableReminderSecond!=null) {
                        handlerReminderSecond.removeCallbacks(runnableReminderSecond);
                    }
                    handlerReminderSecond = null;
                }
            }

            if (handlerReminderSecond!=null) {
                handlerReminderSecond.postDelayed(this, 1000);
            }

        }
    };
    private Handler handlerReminder = new Handler();
    /**
     * Second polling stage: runs checkAlarm once a minute, close to second zero, until
     * deactivateHandler nulls handlerReminder and the repost stops.
     */
    private Runnable runnableReminder = new Runnable() {
        public void run() {
            isHandlerRunning = true;
            String curtime = (String) DateFormat.format("kk:mm:ss", new Date());
            CariMasjidConstants.insertTimeLog(ctx,"reminder handler at "+curtime);
            checkAlarm();

            if (handlerReminder!=null) {
                handlerReminder.postDelayed(this, 60000);
            }
        }
    };

    /**
     * Clears any running chain first so only one polling chain exists; the first poll comes a
     * second later.
     */
    private void activateHandler() {
        deactivateHandler();
        handlerReminderSecond = new Handler();
        handlerReminderSecond.postDelayed(runnableReminderSecond, 1000);
    }

    /**
     * Removing callbacks drops runs already queued, and nulling the handlers stops a runnable that
     * is mid-run from reposting itself.
     */
    private void deactivateHandler() {
        if (handlerReminder!=null) {
            if (runnableReminder!=null) {
                handlerReminder.removeCallbacks(runnableReminder);
            }
            handlerReminder = null;
        }
        if (handlerReminderSecond!=null) {
            if (runnableReminderSecond!=null) {
                handlerReminderSecond.removeCallbacks(runnableReminderSecond);
            }
            handlerReminderSecond = null;
        }
        isHandlerRunning = false;
    }

    /**
     * Posts the reminder unless alarm_<waktu>_triggered is already set, which happens when
     * checkAlarm meets the same minute again. Either way the polling loops end. When a
     * notification is attempted, the finally block also releases the WakeLockerReminder lock, even
     * on failure.
     */
    @SuppressLint("NewApi")
    private void sendNotificationAlarm(String waktu,String time,String realTime,int offset) {

        this.ctx=this;
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        boolean isTriggered = settings.getBoolean("alarm_" + waktu + "_triggered", false);

        if (isTriggered) {
            deactivateHandler();
            return;
        }

        try {
            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Clears any earlier reminder and the NOTIFICATION id before posting, so only the new
            // alert shows.
            mNM.cancel(NOTIFICATION_ALARM);
            mNM.cancel(NOTIFICATION);

            Notification noti = setBigTextStyleNotificationAlarm(this,waktu,time,realTime,offset);
            noti.defaults=Notification.DEFAULT_LIGHTS;
            String ringtoneTitle = settings.getString(waktu+"_reminder_ringtone_desc","Default");
            String ringtonePath = settings.getString(waktu+"_reminder_ringtone_value","0");
            Ringtone r = RingtoneManager.getRingtone(this, Uri.parse(ringtonePath));
            // The default sound is used when no ringtone resolves from the stored path or the
            // stored title is Default; otherwise the stored URI becomes the sound.
            if (r == null || ringtonePath.isEmpty()) {
                noti.defaults |= Notification.DEFAULT_SOUND;
            } else if (ringtoneTitle.equals("Default")) {
                noti.defaults |= Notification.DEFAULT_SOUND;
            } else {

                try {
                    noti.sound = Uri.parse(ringtonePath);
                } catch (Exception e) {
                    noti.defaults |= Notification.DEFAULT_SOUND;
                }
            }
            noti.defaults |= Notification.DEFAULT_VIBRATE;
            // FLAG_ONLY_ALERT_ONCE keeps sound and vibration from replaying if this id is updated
            // while shown.
            noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

            mNM.notify(NOTIFICATION_ALARM, noti);
            // Marks the reminder done so later ticks in the same minute return early, and clears
            // azan_triggered.
            editor.putBoolean("alarm_" + waktu + "_triggered", true);
            editor.putBoolean("azan_triggered", false);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            deactivateHandler();
            WakeLockerReminder.releaseWakeLock();
        }
        return;
    }

    /**
     * Builds the reminder notification: the title gives the prayer name and its prayer time in
     * 12-hour form, and tapping it opens SolatMain with its parent stack.
     */
    private Notification setBigTextStyleNotificationAlarm(Context context,String waktu, String time, String realTime,int offset)
    {

        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        notiStyle.setSummaryText(getResources().getString(R.string.app_name));
        String wwaktu;
        if (waktu.toLowerCase().equals("isya")) {
            wwaktu = "Isyak";
        } else {
            wwaktu = waktu;
        }
        notiStyle.setBigContentTitle("Reminder : "+toDisplayCase(wwaktu)+" at "+ CariMasjidConstants.Convert24to12(realTime,false));

        CharSequence bigText;
        // Imsak and syuruk get the text without the word prayer, and dhuha gets no minute count
        // since its offset is 0. The rest read, for example, "10 minutes to Zohor prayer."
        if (wwaktu.trim().toLowerCase().equals("imsak") || wwaktu.trim().toLowerCase().equals("syuruk")) {
            bigText = offset+" minutes to "+toDisplayCase(wwaktu);
        } else if (wwaktu.trim().toLowerCase().equals("dhuha")) {
            bigText = "Reminder to perform "+toDisplayCase(wwaktu)+" prayer.";
        } else {
            bigText = offset + " minutes to " + toDisplayCase(wwaktu) + " prayer.";
        }
        notiStyle.bigText(bigText);
        Intent resultIntent = new Intent(context, SolatMain.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SolatMain.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(resultPendingIntent);
        builder.setTicker("Reminder : "+toDisplayCase(wwaktu)+" at "+CariMasjidConstants.Convert24to12(realTime,false));
        builder.setContentTitle("Reminder : "+toDisplayCase(wwaktu)+" at "+CariMasjidConstants.Convert24to12(realTime,false));
        builder.setContentText(getResources().getString(R.string.app_name));
        builder.setStyle(notiStyle);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        // Priority is set only from API 16 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(Notification.PRIORITY_HIGH);

        }
        return builder.build();
    }
    /**
     * Capitalises the first character and each one after a space, apostrophe, hyphen or slash, and
     * lowercases the rest, so "MAGHRIB" becomes "Maghrib" and "isyak" becomes "Isyak".
     */
    public String toDisplayCase(String s) {

        final String ACTIONABLE_DELIMITERS = " '-/"; // these cause the character following to be capitalized

        StringBuilder sb = new StringBuilder();
        boolean capNext = true;

        for (char c : s.toCharArray()) {
            c = (capNext)
                    ? Character.toUpperCase(c)
                    : Character.toLowerCase(c);
            sb.append(c);
            capNext = (ACTIONABLE_DELIMITERS.indexOf(c) >= 0);
        }
        return sb.toString();
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Decides whether to keep the device awake and poll by splitting the distance to the next
     * reminder into whole days, hours and minutes. Example: 4 minutes 50 seconds gives 0, 0, 4 and
     * starts polling, while 1 hour 3 minutes gives hours 1 and stops the loops. Division
     * truncates, so 5 minutes 59 seconds still passes. With no next reminder, or on any exception,
     * the loops are stopped.
     */
    private void checkReminderWakelock() {
        try {
            checkAlarm();
            ReminderInfo nextReminder = CariMasjidConstants.getNextReminderInfo(this);
            if (nextReminder!=null) {
                long start = Calendar.getInstance().getTimeInMillis();

                long diff = nextReminder.getCal().getTimeInMillis() - start;
                // Calculate the time difference


                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;
                long daysInMilli = hoursInMilli * 24;

                long elapsedDays = diff / daysInMilli;
                diff = diff % daysInMilli;

                long elapsedHours = diff / hoursInMilli;
                diff = diff % hoursInMilli;

                long elapsedMinutes = diff / minutesInMilli;
                diff = diff % minutesInMilli;

                elapsedMinutesReminder = (int)elapsedMinutes;
                elapsedHoursReminder = (int)elapsedHours;
                elapsedDaysReminder = (int)elapsedDays;

                if (elapsedDaysReminder==0 && elapsedHoursReminder==0 && elapsedMinutesReminder<=5) {
                    CariMasjidConstants.insertTimeLog(this, "elapsedMinutesReminder <= 5 for "+nextReminder.getWaktu()+":"+nextReminder.getMasa());
                    // The lock expires by itself after seven minutes, longer than the wait of at
                    // most 5 minutes 59 seconds plus the matching minute.
                    acquireAwake(7 * 60000L);
                    checkAlarm();
                    if (!isHandlerRunning) {
                        activateHandler();
                    } else {
                        CariMasjidConstants.insertLog(getApplicationContext(), "Reminder handler is running");
                    }
                } else {
                    checkAlarm();
                    deactivateHandler();
                }
            } else {
                checkAlarm();
                deactivateHandler();
            }

        } catch (Exception e) {
            e.printStackTrace();
            deactivateHandler();
        }

    }

    private void acquireAwake(long period) {

        // A lock that is still held is kept and its timeout is not extended; a released one is
        // dropped and a fresh one is taken.
        if (wakeLockReminder == null || !wakeLockReminder.isHeld()) {
            releaseWakeLock();

            PowerManager pwrMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLockReminder = pwrMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLockReminder");
            // With reference counting off, the single release in releaseWakeLock frees the lock no
            // matter how often acquire ran.
            wakeLockReminder.setReferenceCounted(false);
            wakeLockReminder.acquire(period);
            isAwake = true;
        }
    }
    /**
     * Releases only a held lock, and always clears the reference and isAwake, even when release
     * throws.
     */
    private void releaseWakeLock() {
        if (wakeLockReminder != null) {
            try
            {
                if (wakeLockReminder.isHeld()) {
                    try {
                        wakeLockReminder.release();
                    }
                    catch (RuntimeException re) {
                        re.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                wakeLockReminder = null;
                isAwake = false;
            }
        }
    }

}
