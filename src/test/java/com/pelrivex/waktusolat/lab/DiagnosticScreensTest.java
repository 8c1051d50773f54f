/*
 * Opens the log, report and settings diagnostic screens through their entries on the settings
 * screen and checks what each shows or sends. Log entries are written through CariMasjidConstants
 * and read back both from the screen and from the SolatDB table. Preferences written with the
 * shared prefs() helper must appear in the report and settings dumps.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.widget.EditText;

import com.pelrivex.waktusolat.lab.solat.PrefsMenu;
import com.pelrivex.waktusolat.lab.solat.SolatDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.pelrivex.waktusolat.lab.SettingsScreensTest.open;
import static com.pelrivex.waktusolat.lab.SettingsScreensTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The diagnostic screens, opened from settings. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticScreensTest {

	private static Activity openFromSettings(String key) throws Exception {
		// Builds a fresh settings screen each time and returns the Activity that open gives back
		// for the given preference key.
		return open(Robolectric.buildActivity(PrefsMenu.class).setup().get(), key);
	}

	private static String log(Activity a) {
		return ((EditText) a.findViewById(R.id.editText2)).getText().toString();
	}

	@Test
	public void logScreenListsAndClearsTheLog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CariMasjidConstants.insertTimeLog(app, "next subuh 5:45");
		CariMasjidConstants.insertLog(app, "ERROR", "fetch failed");
		CariMasjidConstants.insertLog(app, "GPS", "3.1:101.6");
		Activity a = openFromSettings("preference_diagnostic_log_screen");
		// The GPS entry is left out of the listing, and the later ERROR entry comes before the
		// earlier TIME entry. Each line is a number, then the type, then the message.
		assertTrue(log(a).matches("\\d+ - ERROR - fetch failed\n\\d+ - TIME - next subuh 5:45\n"));

		a.findViewById(R.id.button2).performClick();
		// Clearing empties both the text box and the waktusolatlog table.
		assertEquals("", log(a));
		SQLiteDatabase db = new SolatDB(app).getReadableDatabase();
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "waktusolatlog"));
		db.close();
	}

	@Test
	public void reportScreenBuildsTheMail() throws Exception {
		prefs().edit().putString("negeri", "Belait").commit();
		Activity a = openFromSettings("preference_diagnostic_report_screen");
		a.findViewById(R.id.button2).performClick();
		// With an empty problem box, the send button only shows a toast and starts nothing.
		assertEquals("Please state your problem.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());

		((EditText) a.findViewById(R.id.editText2)).setText("Azan did not play");
		a.findViewById(R.id.button2).performClick();
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("WSMSE Diagnostic Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body.startsWith("Azan did not play"));
		// The body ends with the report Base64-encoded on its last line. Decoding it with the
		// default flags gives text that holds a preferences section, with each setting as key:
		// value.
		String report = new String(Base64.decode(body.substring(body.lastIndexOf('\n') + 1).trim(), 0), "UTF-8");
		assertTrue(report.contains("===PREFERENCES===\n") && report.contains("negeri: Belait\n"));
	}

	@Test
	public void settingsScreenListsTheStoredSettings() throws Exception {
		prefs().edit().putString("negeri", "Belait").commit();
		// The settings screen writes the same key: value lines into the same text box the log
		// screen uses.
		assertTrue(log(openFromSettings("preference_diagnostic_settings_screen")).contains("negeri: Belait\n"));
	}
}
