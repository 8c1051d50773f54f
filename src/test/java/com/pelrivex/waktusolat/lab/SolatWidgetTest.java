/*
 * Tests of the nine widget providers against two seeded rows for today: the saved zone jhr02 and a
 * decoy sgr03. clock() moves the wall time by replacing the default time zone, and update() runs
 * UpdateWidgetTask. update() then hands each broadcast it sent to the receiver that broadcast
 * names. Tests read the drawn views by widget id and check which rows carry the next-prayer mark:
 * a disabled background, white text or a theme colour. They also check 12 or 24-hour times, hidden
 * rows, theme drawables and the Hijri date.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.SolatDB;
import com.pelrivex.waktusolat.lab.solat.SolatMain;
import com.pelrivex.waktusolat.lab.solat.SolatWidget;
import com.pelrivex.waktusolat.lab.solat.SolatWidget2;
import com.pelrivex.waktusolat.lab.solat.SolatWidget3;
import com.pelrivex.waktusolat.lab.solat.SolatWidget4;
import com.pelrivex.waktusolat.lab.solat.SolatWidget5;
import com.pelrivex.waktusolat.lab.solat.SolatWidget6;
import com.pelrivex.waktusolat.lab.solat.SolatWidget7;
import com.pelrivex.waktusolat.lab.solat.SolatWidget8;
import com.pelrivex.waktusolat.lab.solat.SolatWidget9;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.Predicate;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The nine home-screen widgets, placed through Robolectric's AppWidgetManager over today's row of
 * the saved zone. The widgets read the wall clock, so clock() sets the time of day through the
 * default time zone.
 */
@RunWith(RobolectricTestRunner.class)
public class SolatWidgetTest {

	/**
	 * The zone is captured at class load and restored after every test, since clock() replaces the
	 * default.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();
	private static final Predicate<View> WHITE = textColour(Color.WHITE);
	/**
	 * ROWS8 includes dhuha and uses the isya id. ROWS7 has no dhuha and uses the isyak id.
	 */
	private static final int[] ROWS8 = { R.id.imsak_title_widget_time, R.id.subuh_title_widget_time,
			R.id.syuruk_title_widget_time, R.id.dhuha_title_widget_time, R.id.zohor_title_widget_time,
			R.id.asar_title_widget_time, R.id.maghrib_title_widget_time, R.id.isya_title_widget_time };
	private static final int[] ROWS7 = { R.id.imsak_title_widget_time, R.id.subuh_title_widget_time,
			R.id.syuruk_title_widget_time, R.id.zohor_title_widget_time, R.id.asar_title_widget_time,
			R.id.maghrib_title_widget_time, R.id.isyak_title_widget_time };

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", 0);
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private long midnight;
	private String today;

	/** Today's row of the saved zone jhr02, and another zone's row that must not show. */
	@Before
	public void seedToday() {
		// The manifest receivers are removed so that only update()'s own delivery reaches the
		// widgets.
		shadowOf(app).clearRegisteredReceivers();
		long now = System.currentTimeMillis();
		// now % 86400000 is the time since UTC midnight, so midnight is the start of the current
		// UTC day.
		midnight = now - now % 86400000L;
		// The clock is set before today is formatted, so the date string is taken in the shifted
		// zone, the same date the widgets read.
		clock("14:00");
		today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
		prefs.edit().putString("kod_kawasan", "jhr02").commit();
		SQLiteDatabase db = new SolatDB(app).getWritableDatabase();
		String sql = "insert into waktusolat(kawasan, tarikh, imsak, subuh, syuruk, zohor, asar, maghrib, isya)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		db.execSQL(sql, new Object[] { "jhr02", today, "5:50", "6:00", "7:09", "13:15", "16:30", "19:20", "20:35" });
		db.execSQL(sql, new Object[] { "sgr03", today, "5:40", "5:50", "7:00", "13:10", "16:20", "19:15", "20:30" });
		db.close();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(ZONE);
	}

	/** Local time becomes hh:mm (and 5 s) of the same day. */
	private void clock(String hhmm) {
		String[] p = hhmm.split(":");
		// For "14:00", local is midnight plus 840 min and 5 s, which is 50,405,000 ms. The zone's
		// offset is local minus now, so the local clock reads 14:00:05 on midnight's date. The
		// offset is under one day, so it fits the int. The extra 5 s puts the clock just past a
		// prayer that falls on that minute, so at "20:35" isya counts as passed.
		long local = midnight + (Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1])) * 60000L + 5000;
		TimeZone.setDefault(new SimpleTimeZone((int) (local - System.currentTimeMillis()), "test"));
	}

	/**
	 * The update the app sends from NotificationService and the settings. Each explicit broadcast
	 * goes to the receiver it names, as on a device: Robolectric would hand it to all nine, as
	 * their filters share its action, so seedToday() took the manifest receivers out.
	 */
	private void update() throws Exception {
		// Earlier broadcasts are cleared so that only those sent by this update are delivered.
		// Each must name a component, since its receiver is created from that class.
		shadowOf(app).clearBroadcastIntents();
		CariMasjidConstants.UpdateWidgetTask(app);
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			((BroadcastReceiver) Class.forName(sent.getComponent().getClassName()).newInstance()).onReceive(app, sent);
		}
	}

	/** Places a widget; an update draws it anew, so the helpers below look it up by its id. */
	private int place(Class<? extends AppWidgetProvider> provider, int layout) {
		return widgets.createWidget(provider, layout);
	}

	private String text(int widget, int id) {
		return ((TextView) widgets.getViewFor(widget).findViewById(id)).getText().toString();
	}

	private static Predicate<View> textColour(int colour) {
		return v -> ((TextView) v).getCurrentTextColor() == colour;
	}

	private int background(int widget, int id) {
		// This returns the resource id the background drawable was inflated from, so it can be
		// compared with R.drawable or R.color ids.
		return shadowOf(widgets.getViewFor(widget).findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The rows that show as the next prayer. */
	private List<Integer> marked(int widget, Predicate<View> mark, int... rows) {
		// The rows found keep the order of the rows argument, so tests compare them with asList.
		List<Integer> found = new ArrayList<>();
		for (int id : rows) {
			if (mark.test(widgets.getViewFor(widget).findViewById(id))) {
				found.add(id);
			}
		}
		return found;
	}

	private int[] placeAllNine() {
		// The order is fixed: index 7 is SolatWidget8, which tests treat apart because it shows
		// one next-prayer line.
		return new int[] { place(SolatWidget.class, R.layout.widget), place(SolatWidget2.class, R.layout.widget2),
				place(SolatWidget3.class, R.layout.widget3), place(SolatWidget4.class, R.layout.widget4),
				place(SolatWidget5.class, R.layout.widget5), place(SolatWidget6.class, R.layout.widget6),
				place(SolatWidget7.class, R.layout.widget7), place(SolatWidget8.class, R.layout.widget8),
				place(SolatWidget9.class, R.layout.widget9) };
	}

	@Test
	public void allNineShowTodayFollowTheHourSettingOnUpdateAndOpenTheApp() throws Exception {
		int[] v = placeAllNine();
		// At 14:00, asar 16:30 shows as 4:30 in 12-hour form. After 24-hour mode is turned on and
		// an update runs, it shows 16:30.
		assertAsar(v, "4:30");
		prefs.edit().putBoolean("preference_use_24jam", true).commit();
		update();
		assertAsar(v, "16:30");
		for (int w : v) {
			// Clicking the root of each widget must start SolatMain.
			widgets.getViewFor(w).performClick();
			assertEquals(SolatMain.class.getName(),
					shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** The Widgets settings' choices (PrefWidgets): a row turned off is hidden in each widget that has rows (not 8). */
	@Test
	public void rowsTurnedOffInTheWidgetsSettingsAreHidden() throws Exception {
		prefs.edit().putBoolean("display_subuh_widget_key", false).commit();
		int[] v = placeAllNine();
		for (int i = 0; i < v.length; i++) {
			View root = widgets.getViewFor(v[i]);
			// Index 7, widget 8, is skipped because it has no prayer rows.
			if (i != 7) {
				assertEquals(View.GONE, root.findViewById(R.id.subuhBgWidget).getVisibility());
				assertEquals(View.VISIBLE, root.findViewById(R.id.zohorBgWidget).getVisibility());
			}
		}
		prefs.edit().putBoolean("display_subuh_widget_key", true).commit();
		update();
		// Turning the row back on and updating makes it visible again in the first widget.
		assertEquals(View.VISIBLE, widgets.getViewFor(v[0]).findViewById(R.id.subuhBgWidget).getVisibility());
	}

	/** Asar of jhr02 (sgr03 has 16:20); widget 8 shows it as the next prayer. */
	private void assertAsar(int[] v, String asar) {
		for (int i = 0; i < v.length; i++) {
			// At 14:00 widget 8's single line reads the next prayer with its name, for example
			// "Asar 4:30".
			assertEquals(i == 7 ? "Asar " + asar : asar,
					text(v[i], i == 7 ? R.id.title_widget_time : R.id.asar_title_widget_time));
		}
	}

	@Test
	public void widget1MarksTheNextRowByItsBackground() throws Exception {
		int v = place(SolatWidget.class, R.layout.widget);
		int[] rows = { R.id.imsakBgWidget, R.id.subuhBgWidget, R.id.syurukBgWidget, R.id.dhuhaBgWidget,
				R.id.zohorBgWidget, R.id.asarBgWidget, R.id.maghribBgWidget, R.id.isyakBgWidget };
		assertEquals(asList(R.id.asarBgWidget), marked(v, r -> !r.isEnabled(), rows));
		assertEquals(today, text(v, R.id.tarikh));
		clock("20:35");
		update();
		// At 20:35:05 isya (20:35) has passed, so the mark wraps to tomorrow's imsak.
		assertEquals("at isya the next is imsak", asList(R.id.imsakBgWidget), marked(v, r -> !r.isEnabled(), rows));
	}

	@Test
	public void widgets2And3MarkTheNextRowWhiteOnTheTheme() throws Exception {
		int[] v = { place(SolatWidget2.class, R.layout.widget2), place(SolatWidget3.class, R.layout.widget3) };
		for (int w : v) {
			assertEquals(asList(R.id.asar_title_widget_time), marked(w, WHITE, ROWS8));
			assertEquals(R.drawable.standard_button, background(w, R.id.lytPrayersView));
			assertEquals(CariMasjidConstants.getDayName().toUpperCase(), text(w, R.id.txtWeekDayWidget));
		}
		// The Red theme changes the background drawable, and the saved place Pontian replaces the
		// weekday text in upper case.
		prefs.edit().putString("preference_theme_desc", "Red").putString("tempat", "Pontian").commit();
		clock("20:35");
		update();
		for (int w : v) {
			assertEquals(asList(R.id.imsak_title_widget_time), marked(w, WHITE, ROWS8));
			assertEquals(R.drawable.standard_button_red, background(w, R.id.lytPrayersView));
			assertEquals("PONTIAN", text(w, R.id.txtWeekDayWidget));
		}
	}

	/** Today's Hijri date, moved on by days and by the offset 1 of the settings. */
	private static String hijri(int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, days);
		// An offset of 1 matches the preference_hijri_offset_value that the Hijri test saves.
		return CariMasjidConstants.getCurrentIslamicDateInTitle(null, day, 1).toUpperCase();
	}

	@Test
	public void widgets4And5ShowTheHijriDateOfTheEveningAfterMaghrib() throws Exception {
		// With auto location on, the place shown comes from city_name.
		prefs.edit().putString("preference_hijri_offset_value", "1").putBoolean("preference_auto_location", true)
				.putString("city_name", "Pontian").commit();
		int w4 = place(SolatWidget4.class, R.layout.widget4);
		int w5 = place(SolatWidget5.class, R.layout.widget5);
		String day = CariMasjidConstants.getDayName().toUpperCase() + " " + today;
		assertEquals(day + " | " + hijri(0), text(w4, R.id.txtHijriWidget));
		assertEquals(day, text(w5, R.id.tarikhWidget5));
		assertEquals(hijri(0), text(w5, R.id.txtHijriWidget));
		assertEquals("PONTIAN", text(w5, R.id.txtWeekDayWidget));
		clock("20:35");
		update();
		// After maghrib (19:20) the Hijri date moves on one day, while the Gregorian date stays
		// today's.
		assertEquals(day + " | " + hijri(1), text(w4, R.id.txtHijriWidget));
		assertEquals(hijri(1), text(w5, R.id.txtHijriWidget));
		assertEquals(asList(R.id.imsak_title_widget_time), marked(w4, WHITE, ROWS8));
		assertEquals(asList(R.id.imsak_title_widget_time), marked(w5, WHITE, ROWS8));
		assertEquals(R.drawable.standard_button, background(w5, R.id.lytPrayersViewTop));
	}

	@Test
	public void widget6HasFiveRowsAndWrapsFromIsyaToSubuh() throws Exception {
		int v = place(SolatWidget6.class, R.layout.widget6);
		// Widget 6 shows only five rows, with no imsak, syuruk or dhuha.
		int[] rows = { R.id.subuh_title_widget_time, R.id.zohor_title_widget_time, R.id.asar_title_widget_time,
				R.id.maghrib_title_widget_time, R.id.isya_title_widget_time };
		assertEquals(asList(R.id.asar_title_widget_time), marked(v, WHITE, rows));
		assertEquals(R.drawable.standard_button, background(v, R.id.lytPrayersView));
		// At 05:55:05 imsak (5:50) has passed, and of the five rows subuh (6:00) is next.
		clock("05:55");
		update();
		assertEquals(asList(R.id.subuh_title_widget_time), marked(v, WHITE, rows));
	}

	@Test
	public void widget7ColoursTheNextRowAndTheHeaderInTheTheme() throws Exception {
		int v = place(SolatWidget7.class, R.layout.widget7);
		// By default the next row is drawn in #96AA39 and the other six in white.
		assertEquals(asList(R.id.asar_title_widget_time), marked(v, textColour(Color.parseColor("#96AA39")), ROWS7));
		assertEquals(6, marked(v, WHITE, ROWS7).size());
		assertEquals(R.color.header_background_strip, background(v, R.id.linearLayoutHeader3));
		prefs.edit().putString("preference_theme_desc", "Blue").commit();
		clock("20:35");
		update();
		// The Blue theme draws the next row in #3F9FE0 and swaps the header strip colour.
		assertEquals(asList(R.id.imsak_title_widget_time), marked(v, textColour(Color.parseColor("#3F9FE0")), ROWS7));
		assertEquals(R.color.header_background_blue_strip, background(v, R.id.linearLayoutHeader3));
	}

	@Test
	public void widget8ShowsTheNextPrayerOnly() throws Exception {
		int v = place(SolatWidget8.class, R.layout.widget8);
		// Each pair is a clock time and the line widget 8 must show. At 07:20, after syuruk 7:09,
		// the next is Dhuha 7:32. At 00:30 the next is imsak of the same day. At 05:50:05 imsak
		// has just passed, so subuh is next.
		String[][] next = { { "07:20", "Dhuha 7:32" }, { "20:35", "Imsak 5:50" }, { "00:30", "Imsak 5:50" },
				{ "05:50", "Subuh 6:00" } };
		for (String[] n : next) {
			clock(n[0]);
			update();
			// The clock time is the failure message, so a failing case names itself.
			assertEquals(n[0], n[1], text(v, R.id.title_widget_time));
		}
	}

	@Test
	public void widget9KeepsTheStoredTimesWhenTravelling() throws Exception {
		prefs.edit().putBoolean("preference_travel", true).putString("preference_theme_desc", "Purple").commit();
		int v = place(SolatWidget9.class, R.layout.widget9);
		// While travelling, the stored "16:30" shows unchanged even though 24-hour mode was never
		// turned on, and the Purple theme colours the next row.
		assertEquals("16:30", text(v, R.id.asar_title_widget_time));
		assertEquals(asList(R.id.asar_title_widget_time), marked(v, textColour(Color.parseColor("#8E44AD")), ROWS7));
		clock("20:35");
		update();
		assertEquals(asList(R.id.imsak_title_widget_time), marked(v, textColour(Color.parseColor("#8E44AD")), ROWS7));
	}
}
