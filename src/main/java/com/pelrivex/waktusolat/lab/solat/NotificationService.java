/*
 * Decides whether the current minute is one of today's stored prayer times for the selected area,
 * and if so posts a notification. It can also open AzanActivity and start MyMediaPlayerService for
 * the azan. Each start of the service runs checkAlarmWakelock. That call looks up the next alarm,
 * and when it is at most 5 minutes away it takes a timed partial wake lock. It then starts a
 * per-second handler that waits for second 0 before handing over to a per-minute handler, and each
 * tick calls runWaktu2. State is shared through the "MyPrefsFile" preferences: azan_triggered
 * stops a second notification within the matching minute and is cleared on the first check whose
 * minute matches no stored time. sendNotification always stops both handlers when it ends, so the
 * per-minute chain lasts only until a notification goes out.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.format.DateFormat;
import android.util.Log;

import com.pelrivex.waktusolat.lab.AzanActivity;
import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.MainActivity;
import com.pelrivex.waktusolat.lab.PrayerInfo;
import com.pelrivex.waktusolat.lab.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

/**
 * A started and bound service, kept alive by START_STICKY and by the restart broadcast scheduled
 * in onTaskRemoved.
 */
public class NotificationService extends Service {

    private static final String TAG = "waktusolat";

    /**
     * Mirrors the wake lock: acquireAwake sets it to true and releaseWakeLock sets it to false. It
     * is public and static, so other classes can read it without a service instance.
     */
    public static boolean isAwake = false;

    /**
     * Static, so it is one lock per process shared by every service instance. It is created only
     * by acquireAwake and cleared to null only by releaseWakeLock.
     */
    private static PowerManager.WakeLock wakeLock;

    private static boolean IS_RUNNING = false;

    public static final String EXTRA_MODE = "com.pelrivex.waktusolat.extra.MODE";

    Context ctx = null;

    private SolatDB solatdb;

    private CountDownTimer cdTimer, cdTimerAlarm;

    /**
     * Becomes true only when one of the two runnables actually fires, not when activateHandler
     * posts the first tick. deactivateHandler sets it back to false. checkAlarmWakelock reads it
     * so it does not restart a chain that is already ticking.
     */
    private boolean isHandlerRunning = false;

    /**
     * Binder giving clients direct access to this service.
     **/
    public class MyBinder extends Binder {
        /**
         * Returns the outer service instance, so a client bound in the same process can call its
         * methods directly.
         */
        NotificationService getService() {
            return NotificationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same MyBinder instance, whatever the intent holds.
        return mBinder;
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new MyBinder();

    /**
     * The days, hours and minutes parts of the time left until the next alarm, as last split out
     * by checkAlarmWakelock. Only the combination 0 days, 0 hours and at most 5 minutes activates
     * the handlers.
     */
    private int elapsedMinutesAlarm = 0, elapsedHoursAlarm = 0, elapsedDaysAlarm = 0;

    private int elapsedMinutesReminder = 0, elapsedHoursReminder = 0, elapsedDaysReminder = 0;

    private String elapsedWaktuAlarm = "", elapsedWaktuReminder = "";

    /**
     * String resource ids reused as notification ids. sendNotification cancels both ids before
     * posting, then posts under NOTIFICATION, so each new prayer notification replaces the
     * previous one.
     */
    private int NOTIFICATION = R.string.solatnotification;

    private int NOTIFICATION_ALARM = R.string.remindernotification;

    private TimerTask notifyTasker = new TimerTask() {
        @Override
        public void run() {
            checkAlarmWakelock();

        }
    };


    /**
     * Every start, including the restart via ServiceReceiver, re-runs the whole check. Any
     * exception is printed and swallowed so that the start still returns normally.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            checkAlarmWakelock();
        } catch (Exception e) {
            e.printStackTrace();
		}

        // need to add this to relaunch your service after it's killed.
		return START_STICKY;
	}

    /**
     * Called when the app's task is removed. It stops both handler chains, then asks AlarmManager
     * to send the startService broadcast to ServiceReceiver one second later, which brings the
     * service back through onStartCommand.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        isHandlerRunning = false;
        deactivateHandler(true);
        // do restart here
        try {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent switchIntent = new Intent(getApplicationContext(), ServiceReceiver.class);
            switchIntent.setAction("com.pelrivex.waktusolat.lab.startService");
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once. Its request code is
            // distinct from the one doAlarm uses, so the two pending broadcasts do not replace
            // each other.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1130, switchIntent, PendingIntent.FLAG_ONE_SHOT);
            // ELAPSED_REALTIME counts from boot and does not wake the device. If the device is
            // asleep, the broadcast is delivered when it next wakes.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler handlerSecond = new Handler();

    /**
     * Polls once a second until the wall clock reaches second 0. For example, after activation at
     * 10:15:42 it ticks at :43 through :59. At 10:16:00 it calls runWaktu2 at once, schedules the
     * per-minute runnable for 10:17:00 and stops itself.
     */
    private Runnable runnableSecond = new Runnable() {
        @Override
        public void run() {

            // set flag to indicate that the handler is currently running.
            isHandlerRunning = true;

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // Read from the wall clock on every tick rather than counted, so the handover happens
            // at the real minute boundary even if earlier ticks ran late.
            final int sec = calendar.get(Calendar.SECOND);

            if (sec == 0) {

                // synced to the start of a minute, switch to the per-minute handler
                if (handler != null) {
                    // remove callbacks if any before creating new and i
                    // would set it to null, I NEED ONLY ONE INSTANCE OF A
                    // HANDLER RUNNING
                    if (runnable != null) {
                        handler.removeCallbacks(runnable);
                    }

                    handler = null;
                }

                handler = new Handler();
                // The first per-minute run is a full minute after this boundary, because runWaktu2
                // is called directly just below for the boundary itself.
                handler.postDelayed(runnable, 60000);

                CariMasjidConstants.insertLog(getApplicationContext(), "Azan Handler sync complete");

                // call immediate
                runWaktu2();

                // for quick exit
                if (handlerSecond != null) {
                    // remove callbacks if any before creating new and i
                    // would set it to null, I NEED ONLY ONE INSTANCE OF A
                    // HANDLER RUNNING
                    if (runnableSecond != null) {
                        handlerSecond.removeCallbacks(runnableSecond);
                    }

                    handlerSecond = null;
                }
            }

            // Calendar.SECOND is never negative, so whether the tick reposts depends only on
            // handlerSecond. The second-0 branch above sets it to null, which ends the per-second
            // polling.
            if (sec >= 0 && handlerSecond != null) {
                handlerSecond.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Starts a fresh per-second chain. It calls deactivateHandler first so that at most one
     * per-second and one per-minute chain exist at any time.
     */
    private void activateHandler() {
        deactivateHandler(false);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        // poll every second until the start of the next minute
        handlerSecond = new Handler();
        handlerSecond.postDelayed(runnableSecond, 1000);

        // The "kk" pattern of Android's DateFormat gives hours 1 to 24, so midnight is logged as
        // 24.
        String curtime = (String) DateFormat.format("kk:mm:ss", new Date());
        CariMasjidConstants.insertLog(getApplicationContext(), "Azan Handler activated at " + curtime);

        System.out.println("Azan Handler activated at " + curtime);
    }

    /**
     * Removes pending callbacks and drops both handlers. Each runnable reposts only while its
     * handler field is non-null, so a runnable that is running at this moment does not reschedule
     * itself after this call.
     */
    private void deactivateHandler(boolean showLog) {

        // stop the per-minute handler
        if(handler != null){
            // remove callbacks if any before creating new and i would set it to null, I NEED ONLY ONE INSTANCE OF A HANDLER RUNNING
            if(runnable != null){
                handler.removeCallbacks(runnable);
            }

            handler = null;
        }

        // stop the per-second handler
        if(handlerSecond != null){
            // remove callbacks if any before creating new and i would set it to null, I NEED ONLY ONE INSTANCE OF A HANDLER RUNNING
            if(runnableSecond != null){
                handlerSecond.removeCallbacks(runnableSecond);
            }

            handlerSecond = null;
        }

        // log only when requested
        if(showLog) {
            String curtime = (String) DateFormat.format("kk:mm:ss", new Date());
            CariMasjidConstants.insertLog(getApplicationContext(), "Azan Handler deactivated at " + curtime);
        }

        // Cleared even if no handler existed, so the next checkAlarmWakelock can activate a new
        // chain.
        isHandlerRunning = false;
    }

    /**
     * Created when the service object is constructed, on that thread's looper. Nothing is posted
     * to it until the per-second runnable replaces it at a minute boundary.
     */
    private Handler handler = new Handler();

    /**
     * Runs the time check once a minute. The chain ends as soon as sendNotification's finally
     * calls deactivateHandler and nulls handler.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // set flag to indicate that the handler is currently running.
            isHandlerRunning = true;

            // call immediate
            runWaktu2();

            if (handler != null) {
                // Reposted 60000 ms after each run starts, so each run lands a few milliseconds
                // later than the one before. A run still falls inside the same wall-clock minute
                // for a long time after the second-0 sync.
                handler.postDelayed(this, 60000);
            }
        }
    };

    /**
     * Reads today's row for the saved area code (the second argument is the default used when
     * "kod_kawasan" is unset) and compares the current "HH:mm" with each stored time. The first
     * equal time wins and goes to sendNotification. If nothing matches, azan_triggered is reset
     * and the widget is refreshed. For example, at 13:15 with a zohor value of "13:15", waktu
     * becomes "zohor" and curtime keeps the stored string.
     */
    private void runWaktu2() {

        IS_RUNNING = true;

        ctx = this;

        SharedPreferences settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        String curday, curtime;

        // Both the current time and every stored time go through the same "HH:mm" pattern, so the
        // parsed Dates fall on the same epoch day and equals compares only hour and minute.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        curtime = sdf.format(new Date());
        SimpleDateFormat cdf = new SimpleDateFormat("HH:mm", Locale.US);

        String waktu = null;

        Cursor cursorwaktu = null;

        // A new SolatDB helper is created on every call. The database it opens is closed in the
        // finally block below.
        solatdb = new SolatDB(getApplicationContext());
        SQLiteDatabase db = solatdb.getReadableDatabase();

        try{
            Date curdate = cdf.parse(curtime);
            final SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            curday = sdf2.format(new Date());
            // The date key is today formatted as "dd-MM-yyyy", which must match the tarikh text
            // stored in the table exactly.
            cursorwaktu = db.rawQuery("select imsak,subuh,syuruk,zohor,asar,maghrib,isya,tarikh,kawasan,dhuha from waktusolat where tarikh=? and kawasan=?",
                    new String[]{curday, settings.getString("kod_kawasan", "sgr03")});

            // With no row for today, nothing happens: azan_triggered is not reset and the widget
            // is not refreshed.
            if (cursorwaktu.getCount()> 0) {
                cursorwaktu.moveToFirst();

                String strimsak = cursorwaktu.getString(0);
                String strsubuh = cursorwaktu.getString(1);
                String strsyuruk = cursorwaktu.getString(2);
                String strdhuha = "";

                String country = settings.getString("country", "malaysia");

                // Brunei and Indonesia rows store dhuha, Brunei's with a "." separator, which is
                // changed to ":" so the "HH:mm" parse accepts it. For other countries, dhuha is
                // derived from subuh and syuruk.
                if(country.equals("brunei") || country.equals("indonesia")){
                    strdhuha = cursorwaktu.getString(9).replace(".", ":");
                }else{
                    // compute dhuha
                    strdhuha = CariMasjidConstants.getDhuhaTime(strsubuh, strsyuruk);
                }

                String strzohor = cursorwaktu.getString(3);
                String strasar = cursorwaktu.getString(4);
                String strmaghrib = cursorwaktu.getString(5);
                String strisya = cursorwaktu.getString(6);

                // The order of these checks decides the result when two stored times are equal.
                // For example, if dhuha and another time shared a minute, the branch listed first
                // would be reported.
                if (curdate.equals(cdf.parse(strimsak))) {
                    waktu = "imsak";
                    curtime = strimsak;

                } else if (curdate.equals(cdf.parse(strsubuh))) {
                    waktu = "subuh";
                    curtime = strsubuh;

                } else if (curdate.equals(cdf.parse(strsyuruk))) {
                    waktu = "syuruk";
                    curtime = strsyuruk;

                } else if (curdate.equals(cdf.parse(strdhuha))) {
                    waktu = "dhuha";
                    curtime = strdhuha;

                } else if (curdate.equals(cdf.parse(strzohor))) {
                    waktu = "zohor";
                    curtime = strzohor;

                } else if (curdate.equals(cdf.parse(strasar))) {
                    waktu = "asar";
                    curtime = strasar;

                } else if (curdate.equals(cdf.parse(strmaghrib))) {
                    waktu = "maghrib";
                    curtime = strmaghrib;

                } else if (curdate.equals(cdf.parse(strisya))) {
                    waktu = "isya";
                    curtime = strisya;

                } else {
                    // Clearing the flag on any minute that matches no stored time re-arms
                    // notifications, so the next matching time can fire. The matching minute
                    // itself stays guarded by the flag.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("azan_triggered", false);
                    editor.apply();

                    CariMasjidConstants.UpdateWidgetTask(this.getApplicationContext());
                    return;
                }

                sendNotification(waktu, curtime);
            }

        }catch(Exception e){
            // A stored time that "HH:mm" cannot parse throws here. That aborts the whole check for
            // this call, including the reset of the flag and the widget refresh.
            e.printStackTrace();
        }finally {
            if(cursorwaktu != null){
                cursorwaktu.close();
            }

            if(db != null){
                db.close();
            }
        }
    }

    /**
     * Builds and posts the notification for one matched time, unless azan_triggered shows it
     * already went out. For the times other than imsak, syuruk and dhuha it may also open
     * AzanActivity and start the media service. The finally block always stops both handlers,
     * refreshes the widget and calls WakeLocker.releaseWakeLock, including when building the
     * notification throws.
     */
    @SuppressLint("NewApi")
    private void sendNotification(String waktu, String time) {

        ctx = this;

        int noti_type;

        SharedPreferences settings =  getSharedPreferences(
                "MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // This guard stops a repeat notification when the time is checked again in the same
        // minute, for example by onStartCommand or by the second runWaktu2 call in
        // checkAlarmWakelock. It returns before the try block, so neither the widget refresh nor
        // the WakeLocker release runs on this path.
        boolean isAzanTriggered = settings.getBoolean("azan_triggered", false);
        if (isAzanTriggered) {

            // already triggered for this time, just stop the handler
            deactivateHandler(true);

            // exit here
            return;

        } else {

            if (settings.getString("curwaktu", "tiada") != waktu) {
                editor.putString("curwaktu", waktu);
            }

        }

        try {

            // Clearing both ids first removes any notification still showing from an earlier time
            // before the new one is posted.
            final NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNM.cancel(NOTIFICATION_ALARM);
            mNM.cancel(NOTIFICATION);

            // Type 1 (the default) plays the azan through MyMediaPlayerService further down. Type
            // 0 instead attaches the chosen sound to the notification inside the two builders.
            noti_type = settings.getInt(
                    "preference_noti_type_value", 1);

            // There is one on/off key per time, for example "zohor_key", defaulting to on. When
            // getDayName returns "jumaat", the zohor value can be forced off by
            // preference_silent_friday.
            boolean isAzan = settings.getBoolean(
                    waktu + "_key", true);

            if (CariMasjidConstants.getDayName()
                    .toLowerCase().equals("jumaat")) {

                if (waktu.toLowerCase().equals("zohor")) {
                    // check if silent on friday
                    boolean azanFridayOff =  settings.getBoolean("preference_silent_friday", false);

                    if(azanFridayOff){
                        isAzan = false;
                    }
                }

            }


            Notification noti, notiX = null;

            // These three times get a plain notification. Here isAzan only adds the system default
            // sound, and the check further down skips AzanActivity and the media service for them.
            if (waktu.toLowerCase().equals("imsak") || waktu.toLowerCase().equals("syuruk") || waktu.toLowerCase().equals("dhuha")) {
                notiX = setNormalNotification(this, waktu);

                noti = notiX;
                noti.defaults = Notification.DEFAULT_LIGHTS;

                if (isAzan) {
                    noti.defaults |= Notification.DEFAULT_SOUND;
                }

                boolean isVibrate = settings.getBoolean(waktu
                        + "_vibrate", true);
                if (isVibrate) {
                    noti.defaults |= Notification.DEFAULT_VIBRATE;
                }

            } else {

                // setBigTextStyleNotification returns null when builder.build() throws. In that
                // case the simpler notification from the deprecated constructor is used instead.
                notiX = setBigTextStyleNotification(this, waktu, time);

                if(notiX == null) {
                    notiX = getSimpleNotification(waktu, isAzan, this);
                }

                noti = notiX;
                // Assigning defaults replaces whatever the builder set, and DEFAULT_SOUND is not
                // added. Any sound on this notification therefore comes only from the sound field
                // that the builders fill for noti type 0.
                noti.defaults = Notification.DEFAULT_LIGHTS;

                boolean isVibrate = settings.getBoolean(waktu
                        + "_vibrate", true);
                if (isVibrate) {
                    noti.defaults |= Notification.DEFAULT_VIBRATE;
                }

            }

            // FLAG_ONLY_ALERT_ONCE makes a later update under the same id silent instead of
            // sounding and vibrating again.
            noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

            mNM.notify(NOTIFICATION, noti);

            // Written only after notify succeeds. If building or posting throws, the flag stays
            // false, so the next check in the same minute tries again.
            editor.putBoolean("azan_triggered", true);
            editor.putBoolean("alarm_"+waktu+"_triggered", false);
            editor.apply();

            // The same three times excluded above also get no azan screen and no playback.
            if (!waktu.toLowerCase()
                    .equals("imsak")
                    && !waktu.toLowerCase()
                    .equals("syuruk")
                    && !waktu.toLowerCase()
                    .equals("dhuha")) {

                // There is one key per time, for example "preference_masjid_asar_key", defaulting
                // to on.
                boolean use_masjid_azan = settings.getBoolean(
                        "preference_masjid_" + waktu + "_key", true);

                if(use_masjid_azan) {
                    try {

                        // AzanActivity receives the time name and the stored "HH:mm" string that
                        // matched.
                        Intent azanActivity = new Intent(this,
                                AzanActivity.class);
                        azanActivity.putExtra("waktu", waktu);
                        azanActivity.putExtra("curTime", time);
                        azanActivity.setAction(Intent.ACTION_MAIN);

                        azanActivity.addCategory(Intent.CATEGORY_LAUNCHER);

                        // starting an activity from a service needs a new task
                        azanActivity.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(azanActivity);

                    } catch (final ActivityNotFoundException anf) {
                        anf.printStackTrace();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }

                }

                // Playback through the media service happens only for noti type 1 with isAzan. It
                // is skipped when the ring stream volume is 0, as a silent phone reports.
                if (noti_type == 1 && isAzan) {

                    // check level volume if 0 do not activate azan
                    AudioManager am;
                    am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                    int volume = am.getStreamVolume(AudioManager.STREAM_RING);

                    if (volume > 0 ) {

                        // The same three values are written both to the preferences and to the
                        // intent extras, so MyMediaPlayerService receives them either way.
                        editor = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
                        editor.putBoolean(MyMediaPlayerService.START_PLAY, true);
                        editor.putString(MyMediaPlayerService.START_WAKTU, waktu);
                        editor.putBoolean(MyMediaPlayerService.START_AZAN, isAzan);

                        editor.apply();

                        try {

                            // If the service is already running, this intent reaches its
                            // onStartCommand rather than creating a second instance.
                            Intent serviceIntent = new Intent(getApplicationContext(), MyMediaPlayerService.class);
                            serviceIntent.putExtra(MyMediaPlayerService.START_PLAY, true);
                            serviceIntent.putExtra(MyMediaPlayerService.START_WAKTU, waktu);
                            serviceIntent.putExtra(MyMediaPlayerService.START_AZAN, isAzan);

                            // If the service is already running, any further
                            // Intents started with startService() will result
                            // in the Service's onStartCommand() method being
                            // called
                            startService(serviceIntent);

                        } catch (final ActivityNotFoundException anf) {

                            anf.printStackTrace();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // always finally deactivate handler here
            deactivateHandler(true);

            // finally always refresh widget
            CariMasjidConstants
                    .UpdateWidgetTask(this);

            // Releases the lock held by WakeLocker. That lock is separate from the static wakeLock
            // this class takes in acquireAwake.
            WakeLocker.releaseWakeLock();
        }
    }

    /**
     * The fallback notification, built with the deprecated Notification constructor. It opens
     * SolatMain when tapped, and for noti type 0 with isAzan it carries the chosen azan sound.
     */
    @SuppressWarnings("deprecation")
    private Notification getSimpleNotification(String wwaktu, boolean isAzan, Context ctx) {

        String waktu;

        SharedPreferences settings =  getSharedPreferences(
                "MyPrefsFile", Context.MODE_PRIVATE);

        if (wwaktu.toLowerCase().equals("isya")) {
            waktu = "Isyak";
        } else {
            waktu = wwaktu;
        }

        // With automatic location on, the title uses the saved city name, otherwise the saved
        // "tempat" value. An empty place switches the title to the "Waktu <name>" form.
        boolean flagAuto = settings.getBoolean("preference_auto_location", false);

        String tempat;

        if(flagAuto){
            tempat = settings.getString("city_name", "");
        }else {
            tempat = settings.getString("tempat", "");
        }

        String tickerTitle = "";
        if (!tempat.isEmpty()) {
            tickerTitle = toDisplayCase(waktu) + " di " + tempat;
        } else {
            tickerTitle = "Waktu " + toDisplayCase(waktu);
        }

        Notification notification = new Notification(R.drawable.ic_launcher,
                tickerTitle, System.currentTimeMillis());

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, SolatMain.class), 0);
        notification.contentIntent = contentIntent;

        if (isAzan) {
            final Uri soundUri = Uri.parse("android.resource://"
                    + getPackageName() + "/raw/azanbiasa");

            String azanTitle = settings.getString(
                    "azan_" + waktu + "_path_title", "Default");
            String azanPath = settings.getString(
                    "azan_" + waktu + "_path", "");
            String azanFull = settings.getString("preference_azan_"
                    + waktu + "_type_key_value", "full_azan");

            Uri muazzin_name;

            // A non-numeric saved value makes parseInt throw. That propagates into
            // sendNotification's catch, and no notification is posted.
            int mid = Integer
                    .parseInt(settings.getString(
                            "preference_azan_" + waktu
                                    + "_muazzin_chk_key_value", "0"));

            // Sound selection: the "Default" title uses a bundled muazzin picked by mid, and a
            // custom title uses its saved file path when that file exists. Every other case falls
            // back to the bundled choice: the subuh variant for full azan at subuh, the regular
            // one for other full azan, and the short one otherwise.
            if (azanTitle.equals("Default")) {

                if (azanFull.equals("full_azan")) {

                    // check for subuh or not
                    if (waktu.equals("subuh")) {
                        muazzin_name = CariMasjidConstants
                                .getMuazzinSubuh(mid, this);
                    } else {
                        muazzin_name = CariMasjidConstants
                                .getMuazzin(mid, this);
                    }
                } else {
                    muazzin_name = CariMasjidConstants
                                .getMuazzinShort(mid, this);
                }

            } else {

                if (!azanPath.isEmpty()) {

                    File f = new File(azanPath);

                    if (f.exists() && f.isFile()) {
                        muazzin_name = Uri.parse(azanPath);
                    } else {

                        if (azanFull.equals("full_azan")) {

                            // check for subuh or not
                            if (waktu.equals("subuh")) {
                                muazzin_name = CariMasjidConstants
                                        .getMuazzinSubuh(mid, this);
                            } else {
                                muazzin_name = CariMasjidConstants
                                        .getMuazzin(mid, this);
                            }
                        } else {
                            muazzin_name = CariMasjidConstants
                                    .getMuazzinShort(mid, this);
                        }

                    }

                } else {

                    if (azanFull.equals("full_azan")) {

                        // check for subuh or not
                        if (waktu.equals("subuh")) {
                            muazzin_name = CariMasjidConstants
                                    .getMuazzinSubuh(mid, this);
                        } else {
                            muazzin_name = CariMasjidConstants
                                    .getMuazzin(mid, this);
                        }
                    } else {
                        muazzin_name = CariMasjidConstants
                                    .getMuazzinShort(mid, this);
                    }

                }
            }
            // As in setBigTextStyleNotification, the sound is attached only for noti type 0.
            if (settings.getInt("preference_noti_type_value", 1) == 0) {
                notification.sound = muazzin_name;
            }
        }
        return notification;

    }

    /**
     * Builds the plain high-priority notification used for imsak, syuruk and dhuha. Tapping it
     * opens SolatMain through TaskStackBuilder, so Back follows SolatMain's declared parent stack.
     */
    @SuppressLint("NewApi")
    private Notification setNormalNotification(Context context, String wwaktu) {

        BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher);

        Intent resultIntent = new Intent(context, SolatMain.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SolatMain.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_launcher);

        builder.setContentIntent(resultPendingIntent);

        SharedPreferences settings =  getSharedPreferences(
                "MyPrefsFile", Context.MODE_PRIVATE);

        boolean flagAuto = settings.getBoolean("preference_auto_location", false);

        String tempat, waktu;

        if(flagAuto){
            tempat = settings.getString("city_name", "");
        }else {
            tempat = settings.getString("tempat", "");
        }

        if (wwaktu.toLowerCase().equals("isya")) {
            waktu = "Isyak";
        } else {
            waktu = wwaktu;
        }

        if (!tempat.isEmpty()) {
            builder.setTicker(toDisplayCase(waktu) + " di " + tempat);
            builder.setContentTitle(toDisplayCase(waktu) + " di " + tempat);
        } else {
            builder.setTicker("Waktu " + toDisplayCase(waktu));
            builder.setContentTitle("Waktu " + toDisplayCase(waktu));
        }

        //Set lock screen visibility
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if(Build.VERSION.SDK_INT >= 16){
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        builder.setContentText(getResources().getString(R.string.app_name));

        return builder.build();

    }

    /**
     * Uppercases the first character and every character that follows a space, apostrophe, hyphen
     * or slash, and lowercases all the others. For example, "SUBUH" becomes "Subuh", "abc-def"
     * becomes "Abc-Def", and an empty string comes back empty.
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
            // The test uses the character just appended, so a delimiter itself is never changed,
            // but it makes the next character uppercase.
            capNext = (ACTIONABLE_DELIMITERS.indexOf(c) >= 0);

        }

        return sb.toString();
    }

    /**
     * Builds the expanded notification for the other times, with Share and Masjid action buttons.
     * It attaches a sound only for noti type 0 when isAzan holds. It returns null when build
     * throws, which makes sendNotification fall back to getSimpleNotification.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private Notification setBigTextStyleNotification(Context context, String wwaktu, String time) {

        NotificationCompat.BigTextStyle notiStyle = new NotificationCompat.BigTextStyle();
        notiStyle.setSummaryText(getResources().getString(R.string.app_name));

        String waktu;

        if (wwaktu.toLowerCase().equals("isya")) {
            waktu = "Isyak";
        } else {
            waktu = wwaktu;
        }

        SharedPreferences settings =  getSharedPreferences(
                "MyPrefsFile", Context.MODE_PRIVATE);
        boolean is24jam = settings.getBoolean("preference_use_24jam", false);
        String masa = time.toString();
        try {
            // Formats the time according to the 24-hour preference. If conversion throws, the raw
            // "HH:mm" string is kept.
            masa = CariMasjidConstants.Convert24to12(masa, is24jam);

        } catch (Exception e) {
            masa = time.toString();
        }

        boolean flagAuto = settings.getBoolean("preference_auto_location", false);

        String tempat;

        if(flagAuto){
            tempat = settings.getString("city_name", "");
        }else{
            tempat = settings.getString("tempat", "");
        }

        String bigText;
        String bigTextShare;

        if (!tempat.isEmpty()) {
            notiStyle.setBigContentTitle(toDisplayCase(waktu) + " di " + tempat);

            bigText = "Telah masuk waktu solat fardhu " + toDisplayCase(waktu)
                    + " di " + tempat + " dan kawasan yang sewaktu dengannya.";

            // Only the shared text includes the time in brackets after the name. The text shown in
            // the notification leaves it out.
            bigTextShare = "Telah masuk waktu solat fardhu "
                    + toDisplayCase(waktu) + " [" + masa + "]" + " di "
                    + tempat + " dan kawasan yang sewaktu dengannya. \n#WaktuSolatMsia";

        } else {

            notiStyle.setBigContentTitle("Waktu " + toDisplayCase(waktu));

            bigText = "Telah masuk waktu solat fardhu " + toDisplayCase(waktu)
                    + " dan kawasan yang sewaktu dengannya.";

            bigTextShare = "Telah masuk waktu solat fardhu " + toDisplayCase(waktu)
                    + " [" + masa + "]" +  " dan kawasan yang sewaktu dengannya. \n#WaktuSolatMsia";
        }

        notiStyle.bigText(bigText);

        Intent resultIntent = new Intent(context, SolatMain.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SolatMain.class);
        stackBuilder.addNextIntent(resultIntent);

        Intent itnMasjid = new Intent(context,MainActivity.class);
        itnMasjid.putExtra("sourceActivity", "Notification");
        itnMasjid.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Opens MainActivity with sourceActivity set to "Notification". CLEAR_TOP together with
        // SINGLE_TOP reuses an instance already on top instead of stacking a new one.
        PendingIntent pendingMasjid = PendingIntent.getActivity(context, 0, itnMasjid, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        if (!tempat.isEmpty()) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, toDisplayCase(waktu) + " di " + tempat);
        } else {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Waktu " + toDisplayCase(waktu));
        }

        shareIntent.putExtra(Intent.EXTRA_TEXT, bigTextShare);
        // This PendingIntent and the Masjid one both use request code 0 with FLAG_UPDATE_CURRENT.
        // They stay distinct because their intents differ under Intent.filterEquals: one is a
        // chooser action and the other targets MainActivity.
        PendingIntent share = PendingIntent.getActivity(context, 0, Intent.createChooser(shareIntent, "Share via"), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setWhen(System.currentTimeMillis());

        //Set lock screen visibility
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        //Set priority
        if(Build.VERSION.SDK_INT >= 16){
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        builder.setContentIntent(resultPendingIntent);

        builder.addAction(R.drawable.ic_action_share_white, "Share", share);

        builder.addAction(R.drawable.mosque_img_white,"Masjid",pendingMasjid);

        if (!tempat.isEmpty()) {
            builder.setTicker(toDisplayCase(waktu) + " di " + tempat);
            builder.setContentTitle(toDisplayCase(waktu) + " di " + tempat);
        } else {
            builder.setTicker("Waktu " + toDisplayCase(waktu));
            builder.setContentTitle("Waktu " + toDisplayCase(waktu));
        }

        // isAzan is recomputed here from the raw time name with the same Friday rule as in
        // sendNotification, so both paths reach the same on/off answer.
        boolean isAzan = settings.getBoolean(wwaktu + "_key", true);

        if (CariMasjidConstants.getDayName().toLowerCase().equals("jumaat")) {

            if (waktu.toLowerCase().equals("zohor")) {
                // check if silent on friday
                boolean azanFridayOff =  settings.getBoolean("preference_silent_friday", false);

                if(azanFridayOff){
                    isAzan = false;
                }
            }

        }

        // For type 0 the azan plays as the notification's own sound, chosen by the same rules as
        // in getSimpleNotification. For type 1 no sound is set here, and playback is left to
        // MyMediaPlayerService.
        if (settings.getInt("preference_noti_type_value", 1) == 0) {

            if (isAzan) {

                final Uri default_muazzin_name = Uri.parse("android.resource://" + getPackageName() + "/raw/azanbiasa");

                String azanTitle = settings.getString(
                        "azan_" + wwaktu + "_path_title", "Default");
                String azanPath = settings.getString(
                        "azan_" + wwaktu + "_path", "");
                String azanFull = settings.getString("preference_azan_"
                        + wwaktu + "_type_key_value", "full_azan");

                Uri muazzin_name;

                int mid = Integer
                        .parseInt(settings.getString(
                                "preference_azan_" + wwaktu
                                        + "_muazzin_chk_key_value", "0"));

                if (azanTitle.equals("Default")) {

                    if (azanFull.equals("full_azan")) {

                        // check for subuh or not
                        if (waktu.equals("subuh")) {
                            muazzin_name = CariMasjidConstants
                                    .getMuazzinSubuh(mid, this);
                        } else {
                            muazzin_name = CariMasjidConstants
                                    .getMuazzin(mid, this);
                        }
                    } else {
                        muazzin_name = CariMasjidConstants
                                .getMuazzinShort(mid, this);
                    }

                } else {

                    if (!azanPath.isEmpty()) {

                        File f = new File(azanPath);

                        if (f.exists() && f.isFile()) {
                            muazzin_name = Uri.parse(azanPath);
                        } else {

                            if (azanFull.equals("full_azan")) {

                                // check for subuh or not
                                if (waktu.equals("subuh")) {
                                    muazzin_name = CariMasjidConstants
                                            .getMuazzinSubuh(mid, this);
                                } else {
                                    muazzin_name = CariMasjidConstants
                                            .getMuazzin(mid, this);
                                }
                            } else {
                                muazzin_name = CariMasjidConstants
                                        .getMuazzinShort(mid, this);
                            }

                        }

                    } else {

                        if (azanFull.equals("full_azan")) {

                            // check for subuh or not
                            if (waktu.equals("subuh")) {
                                muazzin_name = CariMasjidConstants
                                        .getMuazzinSubuh(mid, this);
                            } else {
                                muazzin_name = CariMasjidConstants
                                        .getMuazzin(mid, this);
                            }
                        } else {
                            muazzin_name = CariMasjidConstants
                                    .getMuazzinShort(mid, this);
                        }

                    }
                }

                builder.setSound(muazzin_name);
            }
        }

        builder.setContentText(getResources().getString(R.string.app_name));
        builder.setStyle(notiStyle);

        Notification notification = null;

        // Any exception thrown while building the notification is printed and turned into a null
        // return.
        try{
            notification = builder.build();
        }catch(Exception e){
            e.printStackTrace();
        }

        return notification;
    }

    /**
     * Schedules the startService broadcast for the next exact minute boundary with RTC_WAKEUP. For
     * example, at 10:15:42.300 it sets 10:16:00.000. setExact needs API 19, hence the lint
     * suppression.
     */
    @SuppressLint("NewApi")
    private void doAlarm() {


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Zeroing the seconds and milliseconds before adding one minute puts the trigger on a
        // boundary, not exactly 60 seconds from now.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MINUTE, 1);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent switchIntent = new Intent(getApplicationContext(), ServiceReceiver.class);
        switchIntent.setAction("com.pelrivex.waktusolat.lab.startService");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 6131, switchIntent, PendingIntent.FLAG_ONE_SHOT);
        alarmManager.cancel(pendingIntent);

        // The matching PendingIntent is cancelled just above, so only one pending broadcast under
        // this request code exists at a time.
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    /**
     * Does one immediate time check, then uses the next alarm to decide whether the per-second and
     * per-minute handlers are needed. Each branch calls runWaktu2 again. In a minute that already
     * matched, the azan_triggered flag turns that second call into a handler stop.
     */
    private void checkAlarmWakelock() {

        try{

            runWaktu2();

            // get next alarm from the list instead of checking which hour, minute or day check
            PrayerInfo nextAlarm = CariMasjidConstants.getNextAlarmInfo(this);

            if (nextAlarm != null) {

                // A next alarm without a Calendar ends the check here, without touching the
                // handlers.
                if (nextAlarm.getCal() == null) {
                    Log.d("WSM Set Alarms", "nextAlarm Calendar is null");
                    return;
                }

                // Worked example: the next alarm is at 13:15:00 and it is now 13:11:20. totalTime
                // is 220000 ms, giving 0 days, 0 hours and 3 minutes, so the handler is activated.
                // At 12:50:00 the split gives 25 minutes, and the handlers are stopped instead.
                long totalTime = nextAlarm.getCal().getTimeInMillis()
                        - Calendar.getInstance().getTimeInMillis();

                long secondsInMilli = 1000;
                long minutesInMilli = secondsInMilli * 60;
                long hoursInMilli = minutesInMilli * 60;
                long daysInMilli = hoursInMilli * 24;

                // Java integer division truncates toward zero. An alarm time already passed by
                // less than a day gives 0 days, 0 hours and zero or negative minutes, which also
                // pass the at-most-5-minutes test below.
                long elapsedDays = totalTime / daysInMilli;
                totalTime = totalTime % daysInMilli;
                long elapsedHours = totalTime / hoursInMilli;
                totalTime = totalTime % hoursInMilli;

                long elapsedMinutes = totalTime / minutesInMilli;

                totalTime = totalTime % minutesInMilli;

                long elapsedSeconds = totalTime;

                elapsedMinutesAlarm = (int) elapsedMinutes;
                elapsedHoursAlarm = (int) elapsedHours;
                // The seconds remainder is not stored. A wait of 5 minutes 59 seconds still counts
                // as 5 minutes.
                elapsedDaysAlarm = (int) elapsedDays;

                // only activate the handler when the next alarm is within 5 minutes
                if (elapsedDaysAlarm == 0 && elapsedHoursAlarm == 0
                        && elapsedMinutesAlarm <= 5) {

                    // Logs the name and time of the alarm that brought the handlers into play.
                    CariMasjidConstants.insertTimeLog(this,
                            "elapsedMinutesAlarm <= 5 for " + nextAlarm.getWaktu()
                                    + ":" + nextAlarm.getMasa());

                    // keep the CPU awake for 7 minutes
                    acquireAwake(7 * 60 * 1000L);

                    // activate handler
                    runWaktu2();

                    // Starting the chain only when none is ticking means that repeated service
                    // starts inside the 5-minute window do not reset the per-minute timing.
                    if (isHandlerRunning == false) {
                        activateHandler();

                    } else {
                        CariMasjidConstants.insertTimeLog(getApplicationContext(), "Azan handler is running");
                    }

                } else {

                    // deactivate handler
                    runWaktu2();

                    // Outside the window no handler is needed. The service relies on later starts
                    // to run the check again.
                    deactivateHandler(false);

                }

            } else {

                // With no next alarm at all, the service still checks the current minute and stops
                // any running chain.
                runWaktu2();
                deactivateHandler(false);

            }
        }catch(Exception e){
            // Any failure in the check also stops the handlers, so no chain is left running after
            // an error.
            e.printStackTrace();
            deactivateHandler(false);
        }

    }

    /**
     * Takes a timed partial wake lock only when none is held. A lock that is already held keeps
     * its original timeout and is not extended.
     */
    private void acquireAwake(long timeoutInMillis) {

        if (wakeLock == null || wakeLock.isHeld() == false) {

            // make sure any previous instances is released
            releaseWakeLock();

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // A PARTIAL_WAKE_LOCK keeps the CPU running while the screen may stay off, which lets
            // the handlers tick.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");

            // With reference counting off, one release frees the lock however many times it was
            // acquired.
            wakeLock.setReferenceCounted(false);
            // The timed acquire releases itself when the timeout ends, even if releaseWakeLock is
            // never called.
            wakeLock.acquire(timeoutInMillis);
            isAwake = true;
        }
    }

    /**
     * Releases the static lock if it is still held. It swallows the RuntimeException an
     * under-locked release can throw, and always clears the field, so the next acquireAwake builds
     * a new lock.
     */
    private void releaseWakeLock() {

        if (wakeLock != null){

            try{
                if(wakeLock.isHeld()){
                    try {
                        wakeLock.release();
                    } catch (RuntimeException r){
                        // e.g. java.lang.RuntimeException: WakeLock under-locked
                        r.printStackTrace();
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }finally {

                // set to null here
                wakeLock = null;

                // Reset in the finally block, so it is cleared even when release throws.
                isAwake = false;
            }

        }

    }

}
