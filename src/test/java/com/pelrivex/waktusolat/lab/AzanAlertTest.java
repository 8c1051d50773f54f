/*
 * Drives the prayer alerts end to end. Each test writes the prayer table and settings, then fires
 * the minute alarm set by BootReceiver and runs the NotificationService and ReminderService it
 * starts. Assertions check posted notifications, the players and sources recorded by playAnything,
 * started and stopped services, and the AzanActivity screen. The shared state is the MyPrefsFile
 * settings, the waktusolat table and the JVM default time zone; the zone is set in ringerOnAtNoon
 * and restored after each test.
 */
package com.pelrivex.waktusolat.lab;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.BootReceiver;
import com.pelrivex.waktusolat.lab.solat.MyMediaPlayerService;
import com.pelrivex.waktusolat.lab.solat.NotificationService;
import com.pelrivex.waktusolat.lab.solat.ReminderService;
import com.pelrivex.waktusolat.lab.solat.SolatDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The minute alarm reaches NotificationService and ReminderService at a prayer (or reminder)
 * minute. Robolectric cannot move the clock that Calendar and Date read, so today's row is
 * written with that prayer at the current minute, and the default time zone sets the hour: noon
 * unless a test sets another.
 */
@RunWith(RobolectricTestRunner.class)
public class AzanAlertTest {

	/**
	 * The column order matches the times arguments of row. In seedToday the index also spaces out
	 * the prayers that are not due.
	 */
	private static final String[] COLS = { "imsak", "subuh", "syuruk", "zohor", "asar", "maghrib", "isya" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	private final TimeZone zone = TimeZone.getDefault();
	/**
	 * Filled by the listeners playAnything installs: every data source opened and every player
	 * created, in order.
	 */
	private final List<DataSource> played = new ArrayList<>();
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private ServiceController<MyMediaPlayerService> playerService;
	private String isya;

	@Before
	public void ringerOnAtNoon() {
		// Sets the ring stream volume to 5 so the ringer is not silent.
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Every test starts with the clock reading 12:00:30.
		clockReads(12, 0);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Stands in for the clock only in the Friday test: the code reads the day from it alone. */
	@Implements(CariMasjidConstants.class)
	public static class ShadowFriday {
		@Implementation
		protected static String getDayName() {
			return "Jumaat";
		}
	}

	static void row(int day, String... times) {
		Calendar cal = Calendar.getInstance();
		// Calendar handles month ends. For example, day 1 from 31 January gives 1 February.
		cal.add(Calendar.DAY_OF_MONTH, day);
		ContentValues row = new ContentValues();
		row.put("kawasan", "sgr03");
		row.put("tarikh", new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime()));
		for (int i = 0; i < COLS.length; i++) {
			row.put(COLS[i], times[i]);
		}
		SQLiteDatabase db = new SolatDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.insert("waktusolat", null, row);
		db.close();
	}

	/**
	 * Today's row with waktu fromNow minutes away and the other prayers hours away; its time. A
	 * late second waits for the next minute, so the services (slow to load at first) still see it.
	 */
	private static String seedToday(String waktu, int fromNow) throws Exception {
		// Sleeps in half-second steps until the second is below 40, which leaves at least 20
		// seconds in the current minute.
		while (Calendar.getInstance().get(Calendar.SECOND) >= 40) {
			Thread.sleep(500);
		}
		Calendar now = Calendar.getInstance();
		// Minutes since midnight. For example, 12:00 gives 720.
		int base = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		String[] times = new String[COLS.length];
		for (int i = 0; i < COLS.length; i++) {
			// The chosen waktu goes at base plus fromNow. Any other column i goes at base plus 100
			// times (i+1). For example, at 720 a non-chosen imsak (index 0) gets 820 and isya
			// (index 6) gets 1420.
			times[i] = CariMasjidConstants.formatMinutes(base + (COLS[i].equals(waktu) ? fromNow : 100 * (i + 1)));
		}
		// Clears every row first, so the services read only this one row.
		clearRows();
		row(0, times);
		return CariMasjidConstants.formatMinutes(base + fromNow);
	}

	static void clearRows() {
		SQLiteDatabase db = new SolatDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.delete("waktusolat", null, null);
		db.close();
	}

	private static void idle() {
		// Runs everything queued on Robolectric's paused main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the minute alarm as BootReceiver does, fires it, and runs the services it starts. */
	private void fireMinuteAlarm() throws Exception {
		// Calls the receiver directly rather than broadcasting the boot intent.
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class))
				.getNextScheduledAlarm();
		assertEquals(60000, alarm.interval);
		// Cleared so that only services started by the alarm are collected below.
		shadowOf(app).clearStartedServices();
		alarm.operation.send();
		idle();
		List<Intent> started = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			started.add(i);
		}
		// Exactly two services are started, NotificationService and then ReminderService; the two
		// builds below rely on that order.
		assertEquals(2, started.size());
		// startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(NotificationService.class, started.get(0)).create().startCommand(0, 1);
		Robolectric.buildService(ReminderService.class, started.get(1)).create().startCommand(0, 1);
	}

	private Notification posted(int id) {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
	}

	private static String title(Notification n) {
		// Fails with an exception if no notification was posted under that id or it has no title.
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private Uri raw(String name) {
		// Builds a raw resource URI by name, to compare with the sounds and sources the code uses.
		return Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + name);
	}

	@Test
	public void azanAndReminderJustAfterMidnightArePosted() throws Exception {
		// Just after midnight. First, at 0:07, imsak is due now. Then, at 0:20, imsak is set for
		// 0:30 with a 10-minute reminder, so the reminder is due now.
		clockReads(0, 7);
		settings.edit().putString("tempat", "Kuala Lumpur").putInt("preference_noti_type_value", 0).commit();
		// formatMinutes writes the hour without a leading zero, as 0:07 shows.
		assertEquals("0:07", seedToday("imsak", 0));
		fireMinuteAlarm();
		assertEquals("Imsak di Kuala Lumpur", title(posted(R.string.solatnotification)));

		clockReads(0, 20);
		settings.edit().putString("reminder_imsak_value", "10").commit();
		assertEquals("0:30", seedToday("imsak", 10));
		fireMinuteAlarm();
		// In 12-hour form the reminder title shows 0:30 as 12:30.
		assertEquals("Reminder : Imsak at 12:30", title(posted(R.string.remindernotification)));
	}

	@Test
	public void prayerNotificationIsPostedWithTheChosenAzanAsItsSound() throws Exception {
		settings.edit().putString("tempat", "Kuala Lumpur").putInt("preference_noti_type_value", 0)
				.putString("preference_azan_asar_muazzin_chk_key_value", "1").commit();
		seedToday("asar", 0);
		fireMinuteAlarm();

		Notification n = posted(R.string.solatnotification);
		assertEquals("Asar di Kuala Lumpur", title(n));
		assertEquals(raw("azan_najib"), n.sound);
		// With notification type 0 the sound comes from the notification itself, and no player
		// service is started.
		assertNull("type 0 plays no player", shadowOf(app).getNextStartedService());
	}

	/**
	 * Lets MediaPlayer open any source (Robolectric's needs one given) and records them and the
	 * players; a player fails on a call its state does not allow.
	 */
	private void playAnything() {
		// Accepts any data source with an empty MediaInfo and records it in played.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			played.add(ds);
			return new ShadowMediaPlayer.MediaInfo();
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// ASSERT makes a call in a state that does not allow it fail the test.
			shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
			players.add(shadow);
		});
	}

	/** Starts the azan at isya with the ringer on: the player service, its notification up. */
	private MyMediaPlayerService startAzan() throws Exception {
		playAnything();
		settings.edit().putString("tempat", "Kuala Lumpur").commit();
		// Keeps isya's time for the AzanActivity assertions.
		isya = seedToday("isya", 0);
		fireMinuteAlarm();
		// After fireMinuteAlarm has drained the earlier services, the next started service must be
		// the player.
		Intent player = shadowOf(app).getNextStartedService();
		assertEquals(MyMediaPlayerService.class.getName(), player.getComponent().getClassName());
		playerService = Robolectric.buildService(MyMediaPlayerService.class, player).create().startCommand(0, 1);
		assertEquals("Azan Player", title(shadowOf(playerService.get()).getLastForegroundNotification()));
		return playerService.get();
	}

	private AzanActivity openAzanScreen() {
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(AzanActivity.class.getName(), screen.getComponent().getClassName());
		return Robolectric.buildActivity(AzanActivity.class, screen).setup().get();
	}

	@Test
	public void azanPlayerStartsAndTheAzanScreenShowsThePrayer() throws Exception {
		startAzan();

		assertEquals("Isyak di Kuala Lumpur", title(posted(R.string.solatnotification)));
		// Exactly one source is opened: the default azanbiasa raw file.
		assertEquals(1, played.size());
		assertEquals(DataSource.toDataSource(app, raw("azanbiasa")), played.get(0));

		AzanActivity screen = openAzanScreen();
		assertEquals("Isyak", ((TextView) screen.findViewById(R.id.txtAzanWaktu)).getText().toString());
		assertEquals(CariMasjidConstants.Convert24to12(isya, false),
				((TextView) screen.findViewById(R.id.txtAzanMasa)).getText().toString());
		assertEquals("Kuala Lumpur", ((TextView) screen.findViewById(R.id.txtAzanTempat)).getText().toString());

		// The azan's end closes the screen and lets go of the player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(screen.isFinishing());
		assertEquals(State.END, players.get(0).getState());
	}

	@Test
	public void aSecondAzanEndsTheFirstAndOneWithoutAudioFocusStillStops() throws Exception {
		startAzan();
		// Makes the next audio focus request fail.
		shadowOf(app.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		// Start id 2 is a second start of the same service. The first player must end, and the new
		// one must still reach STARTED even though focus was refused.
		playerService.startCommand(0, 2);
		assertEquals(State.END, players.get(0).getState());
		assertEquals(State.STARTED, players.get(1).getState());
		// Destroying the service must end the second player too.
		playerService.destroy();
		assertEquals(State.END, players.get(1).getState());
	}

	@Test
	public void anUnreadableAzanFileIsNotStarted() throws Exception {
		// An existing empty file, deleted when the JVM exits.
		File file = File.createTempFile("azan", ".mp3");
		file.deleteOnExit();
		settings.edit().putString("azan_isya_path_title", "My azan").putString("azan_isya_path", file.getPath()).commit();
		// Opening this path throws IOException, so the player created for it must end up in END.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.parse(file.getPath())), new IOException("unreadable"));
		startAzan();
		assertEquals(State.END, players.get(0).getState());
	}

	private void assertAzanStopped() {
		// The player service must have been stopped and the prayer notification removed.
		Intent stop = shadowOf(app).getNextStoppedService();
		assertEquals(MyMediaPlayerService.class.getName(), stop.getComponent().getClassName());
		assertNull(posted(R.string.solatnotification));
	}

	@Test
	public void stopButtonAndThePlayerNotificationActionStopTheAzan() throws Exception {
		startAzan();
		AzanActivity screen = openAzanScreen();
		screen.findViewById(R.id.btnStopAzan).performClick();
		assertAzanStopped();
		assertTrue(screen.isFinishing());
		// After destroy, audio focus must have been given up and the foreground state stopped.
		playerService.destroy();
		AudioManager audio = app.getSystemService(AudioManager.class);
		assertNotNull("the player let go of the audio", shadowOf(audio).getLastAbandonedAudioFocusListener());
		assertTrue(shadowOf(playerService.get()).isForegroundStopped());

		// The next azan, stopped from the player's notification.
		settings.edit().putBoolean("azan_triggered", false).commit();
		MyMediaPlayerService service = startAzan();
		openAzanScreen();
		// The foreground notification's content intent must stop the azan, just as the stop button
		// did.
		shadowOf(service).getLastForegroundNotification().contentIntent.send();
		idle();
		assertAzanStopped();
	}

	@Test
	@Config(shadows = ShadowFriday.class)
	public void zohorIsSilentOnFridayWhenAsked() throws Exception {
		// With silent Friday on and the shadow returning Jumaat, zohor posts a notification but
		// starts no player. With type 0, the notification carries no sound.
		settings.edit().putBoolean("preference_silent_friday", true).commit();
		seedToday("zohor", 0);
		fireMinuteAlarm();
		assertNotNull(posted(R.string.solatnotification));
		assertNull("no azan player", shadowOf(app).getNextStartedService());

		// Reset before the alarm fires again in the same minute.
		settings.edit().putBoolean("azan_triggered", false).putInt("preference_noti_type_value", 0).commit();
		fireMinuteAlarm();
		Notification n = posted(R.string.solatnotification);
		assertNull("no azan sound", n.sound);
		// Besides having no explicit sound, the notification must have the DEFAULT_SOUND bit
		// clear.
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
	}

	@Test
	public void reminderIsPostedTheSetMinutesBeforeAsarWithItsRingtone() throws Exception {
		playAnything();
		Uri bell = Uri.parse("content://media/internal/audio/media/7");
		settings.edit().putString("reminder_asar_value", "10").putString("asar_reminder_ringtone_desc", "Bell")
				.putString("asar_reminder_ringtone_value", bell.toString()).commit();
		// Asar is ten minutes away and the reminder is set to 10 minutes, so the reminder is due
		// now and no prayer notification is posted.
		String asar = seedToday("asar", 10);
		fireMinuteAlarm();

		Notification n = posted(R.string.remindernotification);
		assertEquals("Reminder : Asar at " + CariMasjidConstants.Convert24to12(asar, false), title(n));
		assertEquals("10 minutes to Asar prayer.", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
		assertEquals(bell, n.sound);
		assertNull(posted(R.string.solatnotification));
	}

	/** Puts the device in a zone where the clock now reads hh:mm:30. */
	static void clockReads(int hh, int mm) {
		long day = 86400000L;
		// Offset so that local time reads hh:mm:30: the target milliseconds into the day minus the
		// current UTC milliseconds into the day, modulo one day. For example, at 03:00:00 UTC a
		// target of 12:00:30 gives an offset of 9h00m30s.
		long offset = ((hh * 60 + mm) * 60000L + 30000 - new Date().getTime() % day) % day;
		// Brings the offset into the range (-12h, 12h]. For example, a target of 20:00:30 at 03:00
		// UTC gives 17h00m30s, which becomes -6h59m30s.
		offset += offset > day / 2 ? -day : offset <= -day / 2 ? day : 0;
		// The int cast holds because the offset is at most 12 hours in milliseconds.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}

	private static String when(Calendar cal) {
		return new SimpleDateFormat("dd-MM-yyyy HH:mm").format(cal.getTime());
	}

	private static String at(int day, String hhmm) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, day);
		// The date is followed by a space and then hhmm is added, matching the dd-MM-yyyy HH:mm
		// format of when.
		return new SimpleDateFormat("dd-MM-yyyy ").format(cal.getTime()) + hhmm;
	}

	/** Puts the clock at hh:mm, then writes that day's row (imsak 0:05) and the next day's (0:06). */
	private static void nightAt(int hh, int mm) {
		// The rows are written after the clock is set, so day 0 and day 1 follow the new zone's
		// date.
		clockReads(hh, mm);
		clearRows();
		row(0, "0:05", "0:15", "7:10", "13:20", "16:40", "19:25", "20:35");
		row(1, "0:06", "0:16", "7:10", "13:20", "16:40", "19:25", "20:35");
	}

	@Test
	public void nextAlarmAndNextReminderAcrossMidnight() throws Exception {
		// At 20:00 the next alarm is that day's isya at 20:35. At 23:50 it is the next day's imsak
		// at 00:06, because today's 0:05 has passed.
		nightAt(20, 0);
		assertNull("no reminder set", CariMasjidConstants.getNextReminderInfo(app));
		PrayerInfo alarm = CariMasjidConstants.getNextAlarmInfo(app);
		assertEquals("isya", alarm.getWaktu());
		assertEquals(at(0, "20:35"), when(alarm.getCal()));

		nightAt(23, 50);
		alarm = CariMasjidConstants.getNextAlarmInfo(app);
		assertEquals("imsak", alarm.getWaktu());
		assertEquals(at(1, "00:06"), when(alarm.getCal()));

		// Minutes before imsak wrap within the same day, as ReminderService reads them.
		settings.edit().putString("reminder_imsak_value", "10").putString("reminder_dhuha_value", "9:30")
				.putString("reminder_asar_value", "15").commit();
		ReminderInfo reminder = CariMasjidConstants.getNextReminderInfo(app);
		assertEquals("imsak", reminder.getWaktu());
		assertEquals(at(0, "23:55"), when(reminder.getCal()));
		assertEquals(10, reminder.getOffset());

		// At 23:57 today's 23:55 reminder has passed. Tomorrow's dhuha at 09:30 comes before
		// tomorrow's asar reminder (16:40 minus 15 gives 16:25).
		nightAt(23, 57);
		reminder = CariMasjidConstants.getNextReminderInfo(app);
		assertEquals("dhuha", reminder.getWaktu());
		assertEquals(at(1, "09:30"), when(reminder.getCal()));
	}

	@Test
	public void everyMuazzinNamesItsOwnRawAzan() {
		List<Integer> ids = new ArrayList<>();
		// For each muazzin entry, all three sounds must name existing raw resources, and every id
		// must be distinct across all entries.
		for (int m = 0; m < app.getResources().getStringArray(R.array.array_muazzin_entries).length; m++) {
			for (Uri uri : new Uri[] { CariMasjidConstants.getMuazzin(m, app),
					CariMasjidConstants.getMuazzinSubuh(m, app), CariMasjidConstants.getMuazzinShort(m, app) }) {
				int id = app.getResources().getIdentifier(uri.getLastPathSegment(), "raw", app.getPackageName());
				// getIdentifier returns 0 when no raw resource has that name.
				assertNotEquals(uri.toString(), 0, id);
				assertFalse(uri.toString(), ids.contains(id));
				ids.add(id);
			}
		}
		assertEquals(raw("azan_short"), CariMasjidConstants.getMuazzinShort(0, app));
		assertEquals(raw("azan_biasa_najib_short"), CariMasjidConstants.getMuazzinShort(1, app));
	}
}
