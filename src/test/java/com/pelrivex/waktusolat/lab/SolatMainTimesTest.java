/*
 * Tests of the main screen's prayer times: fetching and storing today's row, marking the next
 * prayer, recovering from a failed fetch, and the CariMasjidConstants time and date helpers. The
 * first run picks Kuala Lumpur through ServerRule. The test then waits until the screen stops
 * updating and shows an h:mm time. The expected times are computed with getPrayerTimes for the
 * zone's coordinates. One test stops the server to make the fetch fail, then restarts it and
 * retries.
 */
package com.pelrivex.waktusolat.lab;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.SolatDB;
import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SolatMainTimesTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * These are the eight row backgrounds; the next prayer's row is the one that is disabled.
	 */
	private static final int[] ROWS = { R.id.imsakBg, R.id.subuhBg, R.id.syurukBg, R.id.dhuhaBg, R.id.zohorBg,
			R.id.asarBg, R.id.maghribBg, R.id.isyakBg };

	private static String text(SolatMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private static boolean timesShown(SolatMain main) {
		return !main.isUpdating && text(main, R.id.subuh_time).matches("\\d+:\\d\\d");
	}

	private static int rowsToday(String kod) {
		SQLiteDatabase db = new SolatDB(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// The query matches dd-MM-yyyy dates and the zone code, the same keys the app stores rows
		// under.
		Cursor c = db.rawQuery("select * from waktusolat where tarikh=? and kawasan=?",
				new String[] { new SimpleDateFormat("dd-MM-yyyy").format(new Date()), kod });
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	@Test
	public void pickedZoneIsFetchedStoredAndShown() throws Exception {
		final SolatMain main = Robolectric.buildActivity(SolatMain.class).setup().get();
		ServerRule.pickKualaLumpur();
		ServerRule.waitFor(() -> timesShown(main));

		assertEquals(1, rowsToday("sgr03"));
		Calendar now = Calendar.getInstance();
		// Kuala Lumpur's coordinates at UTC+8 with the key_JAKIM method give the expected times:
		// index 1 is subuh, and index 6 is maghrib, shown in 12-hour form.
		int[] t = CariMasjidConstants.getPrayerTimes(3.1390, 101.6869, 8, now.get(Calendar.YEAR),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), "key_JAKIM");
		assertEquals(CariMasjidConstants.formatMinutes(t[1]), text(main, R.id.subuh_time));
		assertEquals(CariMasjidConstants.Convert24to12(CariMasjidConstants.formatMinutes(t[6]), false),
				text(main, R.id.maghrib_time));
		assertEquals("Selangor, KL dan Putrajaya", text(main, R.id.negeri));
		assertEquals("Kuala Lumpur", text(main, R.id.txtCityName).trim());
		assertEquals(CariMasjidConstants.getDayName(), text(main, R.id.txtWeekDay));
		// The date line must end with a Hijri year in the 1400s, after a day number and a month
		// word.
		assertTrue(text(main, R.id.txtDate).matches("\\d+ \\p{Alpha}+ 14\\d\\d"));
		// Counting disabled rows checks that exactly one row is marked.
		int next = 0;
		for (int row : ROWS) {
			next += main.findViewById(row).isEnabled() ? 0 : 1;
		}
		assertEquals("one row marks the next prayer", 1, next);

		// clockReads changes the default time zone, so the original zone is restored in finally to
		// keep later tests on the real time.
		TimeZone zone = TimeZone.getDefault();
		try {
			AzanAlertTest.clockReads(0, 10);
			AzanAlertTest.clearRows();
			// With the clock at 0:10, today's row is reseeded with times just after midnight.
			// Subuh must then be the next prayer and the imsak row is no longer marked.
			AzanAlertTest.row(0, "0:07", "0:17", "7:10", "13:20", "16:40", "19:25", "20:35");
			main.updateview();
			assertFalse("subuh is next at 0:10", main.findViewById(R.id.subuhBg).isEnabled());
			assertTrue(main.findViewById(R.id.imsakBg).isEnabled());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void failedFetchLeavesTheScreenUsableAndRetryWorks() throws Exception {
		// With the server stopped, the first fetch fails: no row is stored and the network bar
		// shows.
		server.stop();
		final SolatMain main = Robolectric.buildActivity(SolatMain.class).setup().get();
		ServerRule.pickKualaLumpur();
		ServerRule.waitFor(() -> !main.isUpdating);

		assertEquals(0, rowsToday("sgr03"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.h_linear_layout_network_main).getVisibility());

		server.restart();
		// The retry is called the way the bar's button would call it, after the server is back.
		main.retryNetwork(null);
		ServerRule.waitFor(() -> timesShown(main));
		assertEquals(View.GONE, main.findViewById(R.id.h_linear_layout_network_main).getVisibility());
	}

	@Test
	public void timeAndDateHelpersOnTheirEdges() throws Exception {
		// 12-hour "1:15" becomes "13:15". The 24-hour flag keeps "13:15" as it is, and "12:30" and
		// "5:40" stay unchanged in 12-hour form. The dhuha expected is "7:29", 24 minutes after
		// the second argument.
		assertEquals("13:15", CariMasjidConstants.Convert12to24("1:15"));
		assertEquals("1:15", CariMasjidConstants.Convert24to12("13:15", false));
		assertEquals("13:15", CariMasjidConstants.Convert24to12("13:15", true));
		assertEquals("12:30", CariMasjidConstants.Convert24to12("12:30", false));
		assertEquals("5:40", CariMasjidConstants.Convert24to12("5:40", false));
		assertEquals("7:29", CariMasjidConstants.getDhuhaTime("5:52", "7:05"));

		Calendar day = Calendar.getInstance();
		// For 9 April 2024, offset 0 gives the last day of Ramadan and offset 1 moves into the
		// next month, 1 Syawal.
		day.set(2024, Calendar.APRIL, 9);
		assertEquals("30 Ramadan 1445", CariMasjidConstants.getCurrentIslamicDateInTitle(null, day, 0));
		assertEquals("1 Syawal 1445", CariMasjidConstants.getCurrentIslamicDateInTitle(null, day, 1));

		// With no row for today, maghrib does not count as passed. A row whose maghrib is '0:00'
		// makes it passed at any time of day.
		assertFalse("no row today", CariMasjidConstants.maghribPassed(RuntimeEnvironment.getApplication()));
		SQLiteDatabase db = new SolatDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("insert into waktusolat(kawasan, tarikh, maghrib) values ('sgr03', ?, '0:00')",
				new Object[] { new SimpleDateFormat("dd-MM-yyyy").format(new Date()) });
		db.close();
		assertTrue(CariMasjidConstants.maghribPassed(RuntimeEnvironment.getApplication()));
	}
}
