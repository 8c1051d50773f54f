/*
 * Checks the Tazkirah list screen fed by the local server: today's entries opened from the side
 * menu, a failed fetch, opening an entry, and deleting an old stored one. openFromSideMenu appends
 * rows to the server's tazkirah.tsv and restarts the server. It then follows the side menu's
 * intent and waits until the progress view is gone, which the tests take as the load being
 * finished.
 */
package com.pelrivex.waktusolat.lab;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.SolatDB;
import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TazkirahListTest {

	@Rule
	public ServerRule server = new ServerRule();

	/** Puts two entries dated today on the server, opens Tazkirah from the side menu and waits for the list. */
	private ListView openFromSideMenu() throws Exception {
		String today = LocalDate.now().toString();
		// Each row is id, ISO date, title and text, separated by tabs. The date from LocalDate.now
		// makes both rows today's entries.
		Files.write(server.dataFile("tazkirah.tsv").toPath(), ("8\t" + today + "\tPertama\tTeks pertama.\n9\t" + today
				+ "\tKedua\tTeks kedua.\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		server.restart();
		Intent intent = ServerRule.tapSideMenu(Robolectric.buildActivity(SolatMain.class).setup().get(), "Tazkirah");
		final TazkirahActivity screen = Robolectric.buildActivity(TazkirahActivity.class, intent).setup().get();
		ServerRule.waitFor(() -> screen.findViewById(R.id.marker_progress_2).getVisibility() == View.GONE);
		return (ListView) screen.findViewById(R.id.listPlugin);
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so rows can be inspected
		// without a laid-out list.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void sideMenuListsTodaysTazkirah() throws Exception {
		ListView list = openFromSideMenu();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Pertama", text(row(list, 0), R.id.json_app_name));
		assertEquals("Kedua", text(row(list, 1), R.id.json_app_name));
		// The expected text has two spaces after "Posted on", then a d MMM yyyy date in the
		// default locale.
		assertEquals("Posted on  " + new SimpleDateFormat("d MMM yyyy").format(new Date()),
				text(row(list, 0), R.id.json_version));
	}

	@Test
	public void failedFetchEndsTheProgressAndShowsNoData() throws Exception {
		// Stopping the server before launch makes the fetch fail; the progress must still end and
		// the no-data layout must show.
		server.stop();
		final TazkirahActivity screen = Robolectric.buildActivity(TazkirahActivity.class).setup().get();
		ServerRule.waitFor(() -> screen.findViewById(R.id.marker_progress_2).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.h_linear_layout_data).getVisibility());
	}

	@Test
	public void tapOpensTheFirstWithItsText() throws Exception {
		ListView list = openFromSideMenu();
		list.performItemClick(row(list, 0), 0, 0);
		// Robolectric records activity starts on the application's shadow, and the tap's intent is
		// taken from there.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		TazkirahDetailActivity detail = Robolectric.buildActivity(TazkirahDetailActivity.class, intent).setup().get();
		assertEquals("Pertama", text(detail.getWindow().getDecorView(), R.id.txtTitle));
		// An entry opened from the list shows its text in txtDesc, while a stored entry opened
		// directly uses txtDesc2.
		assertEquals("Teks pertama.", text(detail.getWindow().getDecorView(), R.id.txtDesc));
	}

	@Test
	public void deletingAnOldEntryRemovesItButTodaysStay() throws Exception {
		SQLiteDatabase db = new SolatDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("insert into tazkirah values (5, 'Lama', 'Teks lama.', '2024-01-01')");
		db.close();
		ListView list = openFromSideMenu();
		// The older stored entry comes after the two served for today, at position 2.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Lama", text(row(list, 2), R.id.json_app_name));

		View today = row(list, 0);
		// performClick returns false when no click listener is set, so a row of today has no
		// delete action.
		assertFalse("today's entries have no delete action", today.findViewById(R.id.list_image).performClick());
		// today's row, recycled for the old entry
		list.getAdapter().getView(2, today, list).findViewById(R.id.list_image).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the confirmation posted to the main thread before the count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		db = new SolatDB(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// The row is gone from the database itself, not only from the adapter.
		Cursor c = db.rawQuery("select * from tazkirah where id = 5", null);
		assertEquals(0, c.getCount());
		c.close();
		db.close();
	}
}
