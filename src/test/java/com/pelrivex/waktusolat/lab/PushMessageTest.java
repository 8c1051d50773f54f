/*
 * Robolectric tests that hand push payloads to NotificationExtender and check what each flag does.
 * A payload is JSON with an id, a title and a flag. The flags either refetch or clear prayer rows,
 * post a notification, restart the alert services, change GPS mapping rows or store a tazkirah.
 * Each test sends the payload through push(), which returns only once the service has stopped
 * itself. It then reads the database or the shadow notification manager, polling with
 * ServerRule.waitFor where the result comes from a fetch that answers on another thread.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.pelrivex.waktusolat.lab.solat.NotificationService;
import com.pelrivex.waktusolat.lab.solat.ReminderService;
import com.pelrivex.waktusolat.lab.solat.SolatDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	/**
	 * Before each test the rule starts the local server and writes its address to server_url, so
	 * REFRESH, CLEAR and GPSMAPPING fetch from it.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences prefs() {
		return app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Each call opens and closes its own SolatDB connection, so it sees rows the app committed
	 * through other connections. longForQuery reads only the first column of the first row, so sql
	 * must yield one number, such as a count(*).
	 */
	private long count(String sql) {
		SQLiteDatabase db = new SolatDB(app).getReadableDatabase();
		long n = DatabaseUtils.longForQuery(db, sql, null);
		db.close();
		return n;
	}

	private void sql(String sql) {
		SQLiteDatabase db = new SolatDB(app).getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}

	/** Starts the extender with a push's additionalData, as OneSignal does, and waits until it is done. */
	private void push(String data) throws Exception {
		// The payload travels as the "data" extra, the same string a push would carry.
		Intent intent = new Intent(app, NotificationExtender.class).putExtra("data", data);
		// create() followed by startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
		final NotificationExtender service = Robolectric.buildService(NotificationExtender.class, intent).create()
				.startCommand(0, 1).get();
		// Waiting for stopSelf makes the assertions run after the service's work is done; waitFor
		// fails after 200 polls of 25 ms, about 5 s.
		ServerRule.waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	/**
	 * The tarikh column holds dates as dd-MM-yyyy, so 9 April 2024 is '09-04-2024'. A row whose
	 * subuh is the marker '0:01' is not counted, so a count of 1 means a freshly fetched row for
	 * sgr03.
	 */
	private long todayRows() {
		return count("select count(*) from waktusolat where kawasan='sgr03' and tarikh='"
				+ new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + "' and subuh<>'0:01'");
	}

	@Test
	public void clearAndRefreshRefetchTheMonth() throws Exception {
		// With sgr03 saved as the zone, a refresh fetches that zone's month.
		prefs().edit().putString("kod_kawasan", "sgr03").commit();
		// The jhr01 row belongs to another zone and shows whether a refresh or clear keeps other
		// zones' rows.
		sql("insert into waktusolat(kawasan, tarikh, subuh) values ('jhr01', '01-01-2000', '0:01')");
		push("{\"id\":\"1\",\"title\":\"\",\"flag\":\"REFRESH\"}");
		ServerRule.waitFor(() -> todayRows() == 1);
		assertEquals("refresh keeps other rows", 1, count("select count(*) from waktusolat where kawasan='jhr01'"));

		// Marking every row stale stops the wait below from passing on the row REFRESH already
		// stored. It can only pass once CLEAR has fetched today again.
		sql("update waktusolat set subuh='0:01'");
		push("{\"id\":\"1\",\"title\":\"\",\"flag\":\"CLEAR\"}");
		ServerRule.waitFor(() -> todayRows() == 1);
		assertEquals("clear drops other rows", 0, count("select count(*) from waktusolat where kawasan='jhr01'"));
	}

	@Test
	public void messageIsPostedAndPushWithoutFlagIsDropped() throws Exception {
		// A payload without a flag is dropped, and it can be checked at once because push()
		// already waited for the service to stop.
		push("{\"id\":\"1\",\"title\":\"Hello\"}");
		assertEquals(0, notifications().size());

		push("{\"id\":\"1\",\"title\":\"Solat jemaah malam ini\",\"flag\":\"MESSAGE\"}");
		// A MESSAGE is posted under notification id 12345, with the payload title as its text and
		// the app name as its title.
		Notification n = notifications().getNotification(12345);
		assertEquals("Solat jemaah malam ini", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void azanRestartsTheAlertServices() throws Exception {
		push("{\"id\":\"1\",\"title\":\"\",\"flag\":\"AZAN\"}");
		// getNextStartedService pops starts in order, so NotificationService must be started
		// before ReminderService.
		ServerRule.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(ReminderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void gpsMappingStoresThatRow() throws Exception {
		// Id 2 selects the mapping row the server data holds for that id; the test expects one
		// stored row for it.
		push("{\"id\":\"2\",\"title\":\"\",\"flag\":\"GPSMAPPING\"}");
		ServerRule.waitFor(() -> DBUtil.getGpsMapping(app).size() == 1);
		assertEquals("Subang Jaya", DBUtil.getGpsMapping(app).get(0).getLocation());
		assertEquals("Petaling Jaya", DBUtil.getGpsMapping(app).get(0).getMappingLocation());
	}

	@Test
	public void gpsMappingDeleteDropsThatRow() throws Exception {
		// Deleting id 1 of the two seeded rows must leave only the row with location C. No wait is
		// needed because the delete finishes before the service stops.
		sql("insert into gpsmapping(_id, location, maplocation) values (1, 'A', 'B'), (2, 'C', 'D')");
		push("{\"id\":\"1\",\"title\":\"\",\"flag\":\"GPSMAPPINGDELETE\"}");
		assertEquals(1, DBUtil.getGpsMapping(app).size());
		assertEquals("C", DBUtil.getGpsMapping(app).get(0).getLocation());
	}

	@Test
	public void updatePostsTheUpdateNotice() throws Exception {
		push("{\"id\":\"1\",\"title\":\"\",\"flag\":\"UPDATE\"}");
		// The update notice uses id 0, and its content intent opens the store page of the app's
		// package.
		Notification n = notifications().getNotification(0);
		assertEquals("New version is available. Click here to download.", n.tickerText.toString());
		Intent market = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals("market://details?id=com.pelrivex.waktusolat", market.getDataString());
	}

	@Test
	public void tazkirahIsStoredAndShownOnlyWhenAllowed() throws Exception {
		// The tazkirah is stored under its payload id 3, and the notification uses that same id.
		// Tapping the notification opens TazkirahDetailActivity with the id as an extra.
		push("{\"id\":\"3\",\"title\":\"Jaga lidah\",\"flag\":\"TAZKIRAH\"}");
		ServerRule.waitFor(() -> DBUtil.getTazkirahDetail(3, app) != null);
		assertEquals("Jaga lidah", DBUtil.getTazkirahDetail(3, app).getTitle());
		Notification n = notifications().getNotification(3);
		assertEquals("Tazkirah", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TazkirahDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(3, open.getIntExtra("id", 0));

		// With preference_tazkirah off, the tazkirah is still stored but no notification is
		// posted.
		prefs().edit().putBoolean("preference_tazkirah", false).commit();
		push("{\"id\":\"2\",\"title\":\"Senyum itu sedekah\",\"flag\":\"TAZKIRAH\"}");
		ServerRule.waitFor(() -> DBUtil.getTazkirahDetail(2, app) != null);
		assertNull(notifications().getNotification(2));
	}
}
