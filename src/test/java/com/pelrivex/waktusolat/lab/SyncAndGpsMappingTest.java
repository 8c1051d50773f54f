/*
 * Checks, under Robolectric against the local server, how SolatMain reacts on launch to what the
 * server publishes: a refetch of the month's times, a changed Hijri offset, a newer-version
 * prompt, and the filling of an empty GPS mapping that then renames a geocoded city. Each test
 * launches a fresh SolatMain and polls with ServerRule.waitFor until the background work has had
 * its effect. It then reads the shared preferences and views.
 */
package com.pelrivex.waktusolat.lab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileWriter;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncAndGpsMappingTest {

	/**
	 * JUnit 4 creates a new instance of the test class, and so of this rule, for each test method.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	private static SharedPreferences prefs() {
		// The preferences file whose keys hold the sync counter, the Hijri offset and the chosen
		// place that these tests assert on.
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	}

	private static String text(SolatMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Sets one line of the server's sync.properties and restarts it. */
	private void serve(String line) throws Exception {
		// Opened in append mode, with a newline written first, so the added line cannot join the
		// file's last line if that line lacks a trailing newline.
		try (FileWriter w = new FileWriter(server.dataFile("sync.properties"), true)) {
			w.write("\n" + line + "\n");
		}
		server.restart();
	}

	@Test
	public void raisedCounterRefetchesTheMonth() throws Exception {
		ServerRule.openInKualaLumpur();
		String subuh = text(SolatMain.mThis, R.id.subuh_time);
		SQLiteDatabase db = new SolatDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Corrupts every stored subuh time. The wait below can only succeed once the launch has
		// fetched the month again and redrawn the original time.
		db.execSQL("update waktusolat set subuh='0:01'");
		db.close();

		final SolatMain main = Robolectric.buildActivity(SolatMain.class).setup().get();
		ServerRule.waitFor(() -> !main.isUpdating && text(main, R.id.subuh_time).equals(subuh));
		// Once the refetch is done, the stored sync counter is 1.
		assertEquals(1, prefs().getInt("solatdatasyncmalaysia", 0));
	}

	/** The server's offset changed, its counter not: the title is redrawn with the new offset at once. */
	@Test
	public void offsetWithSyncOnChangesTheHijriDate() throws Exception {
		ServerRule.openInKualaLumpur();
		// Local offset 1 and counter already 1, so the offset is the only value that differs from
		// what the server will give.
		prefs().edit().putString("preference_hijri_offset_value", "1").putInt("solatdatasyncmalaysia", 1).commit();
		serve("malaysia.offset=-1");

		final SolatMain main = Robolectric.buildActivity(SolatMain.class).setup().get();
		ServerRule.waitFor(() -> "-1".equals(prefs().getString("preference_hijri_offset_value", "")) && !main.isUpdating);
		assertEquals("-1 days", prefs().getString("preference_hijri_offset_desc", ""));
		Calendar day = Calendar.getInstance();
		// The expected title uses the next day once maghrib has passed, fed with that day and
		// offset -1 into getCurrentIslamicDateInTitle.
		if (CariMasjidConstants.maghribPassed(main)) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		assertEquals(CariMasjidConstants.getCurrentIslamicDateInTitle(main, day, -1), text(main, R.id.txtDate));
	}

	@Test
	public void newerVersionPromptsOnlyOnWifi() throws Exception {
		ServerRule.openInKualaLumpur();
		serve("version=1.1");
		// Whatever dialog is latest before launch, possibly null. A prompt shows as a different
		// object, so the checks compare by reference.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();

		Robolectric.buildActivity(SolatMain.class).setup();
		// Waiting for the counter to reach 1 lets the launch's sync finish before the no-prompt
		// check.
		ServerRule.waitFor(() -> prefs().getInt("solatdatasyncmalaysia", 0) == 1);
		assertTrue("no prompt on mobile data", ShadowAlertDialog.getLatestAlertDialog() == picker);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks Wi-Fi as the connected network; the second launch must then raise the update
		// dialog.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Robolectric.buildActivity(SolatMain.class).setup();
		ServerRule.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != picker);
		assertEquals("Waktu Solat Update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void emptyGpsMappingIsFilledAndRenamesTheGeocoderCity() throws Exception {
		final Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(DBUtil.isTableGpsMappingEmpty(ctx));
		Robolectric.buildActivity(SolatMain.class).setup();
		// Waits until the launch has stored three mapping rows from the server, so the geocoder
		// step below has a mapping to use.
		ServerRule.waitFor(() -> DBUtil.getGpsMapping(ctx).size() == 3);

		// A geocoder answer of "Subang Jaya" near Kajang: only the mapping makes it Petaling Jaya.
		Address address = new Address(Locale.ENGLISH);
		address.setLocality("Subang Jaya");
		address.setAdminArea("Selangor");
		address.setCountryName("Malaysia");
		Location loc = new Location("gps");
		loc.setLatitude(2.9927);
		loc.setLongitude(101.7909);
		new LocationBroadcastReceiver().new CityAsync().onCityFetched(address, loc, ctx);
		ServerRule.waitFor(() -> !prefs().getString("tempat", "").isEmpty());
		assertEquals("Petaling Jaya", prefs().getString("tempat", ""));
	}
}
