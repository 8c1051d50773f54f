/*
 * These Robolectric tests cover automatic location. PlaceGeocoder answers with whatever address
 * the test sets, and ShadowLocationManager delivers simulated fixes. Most tests bring SolatMain
 * back through pause and resume with the "task" setting set, send a fix, and then wait through
 * ServerRule until the stored zone code, the state label and the subuh time match. The subuh time
 * is recomputed on the device for this check. Other tests send boot, provider-change and service
 * broadcasts, or call CityAsync.onCityFetched directly. The shared state is the static address and
 * the MyPrefsFile preferences, and fix must set the address before it delivers the location.
 */
package com.pelrivex.waktusolat.lab;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.ServiceReceiver;
import com.pelrivex.waktusolat.lab.solat.SolatDB;
import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutoLocationTest.PlaceGeocoder.class)
public class AutoLocationTest {

	/**
	 * The rule wraps every test. Its static waitFor is what the tests use to wait until a
	 * condition holds.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/** The platform Geocoder, answering the address the test gives it (CityRequest makes its own). */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		/**
		 * This field is static and shared by every Geocoder instance. It must be set before a fix
		 * is simulated, because lookups made for that fix read it.
		 */
		static Address address;

		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as available, so code that checks isPresent goes on to call
			// getFromLocation.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// Returns a one-element list whatever the coordinates and max count are. The element
			// is null if no address has been set yet.
			List<Address> list = new ArrayList<Address>();
			list.add(address);
			return list;
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		// All setup and assertions read and write this one named preferences file.
		return app().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	}

	private static Address address(String locality, String admin, String country) {
		Address a = new Address(Locale.ENGLISH);
		a.setLocality(locality);
		a.setAdminArea(admin);
		a.setCountryName(country);
		return a;
	}

	private static Location location(double lat, double lon) {
		// The fix is stamped with both the current wall-clock time and the elapsed-realtime time.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	private static ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
	}

	/** The device's LocationManager reports a fix where the Geocoder finds the given address. */
	private static void fix(double lat, double lon, String locality, String admin, String country) {
		// The order matters here. The address is set first, so the Geocoder already answers with
		// it when the simulated fix arrives.
		PlaceGeocoder.address = address(locality, admin, country);
		locationManager().simulateLocation(location(lat, lon));
	}

	private static String text(SolatMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The app's settings asked for auto location ("task"), the user comes back to the main screen. */
	private static void returnAndFix(ActivityController<SolatMain> main, double lat, double lon, String locality,
			String admin, String country) {
		// commit writes synchronously, so the task value is in place before the pause and resume
		// that follow.
		prefs().edit().putString("task", "auto_location").commit();
		// Pausing and then resuming SolatMain stands for the user coming back from settings.
		main.pause().resume();
		fix(lat, lon, locality, admin, country);
	}

	private static void assertShown(SolatMain main, String kod, String negeri, float lat, float lon, double tz,
			String provider, int correction) throws Exception {
		// Waits until both the stored zone code and the state label match. Only then is today's
		// expected subuh time worked out.
		ServerRule.waitFor(() -> kod.equals(prefs().getString("kod_kawasan", "")) && negeri.equals(text(main, R.id.negeri)));
		Calendar now = Calendar.getInstance();
		// Calendar months are 0-based, hence the +1. Index 1 of the result is the value compared
		// with the subuh view.
		int[] t = CariMasjidConstants.getPrayerTimes(lat, lon, tz, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
				now.get(Calendar.DAY_OF_MONTH), provider);
		// The correction is added in minutes before formatting. For example, a correction of 3
		// expects a subuh three minutes later than computed.
		ServerRule.waitFor(() -> CariMasjidConstants.formatMinutes(t[1] + correction).equals(text(main, R.id.subuh_time)));
	}

	private static int rows(String tarikh, String kod) {
		// Counts the rows for one date and one zone, then closes both the cursor and the database.
		SQLiteDatabase db = new SolatDB(app()).getReadableDatabase();
		Cursor c = db.rawQuery("select * from waktusolat where tarikh=? and kawasan=?", new String[] { tarikh, kod });
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	private static void storeKualaLumpur() {
		// Starting state: Malaysia, zone sgr03 (Kuala Lumpur), with auto location on.
		prefs().edit().putString("country", "malaysia").putString("kod_kawasan", "sgr03")
				.putString("negeri", "Selangor, KL dan Putrajaya").putString("kawasan", "Kuala Lumpur")
				.putString("tempat", "Kuala Lumpur").putBoolean("preference_auto_location", true).commit();
	}

	@Test
	public void fixInEachCountryStoresAndShowsItsZone() throws Exception {
		storeKualaLumpur();
		// setup takes the activity through create, start and resume before any fix arrives.
		ActivityController<SolatMain> controller = Robolectric.buildActivity(SolatMain.class).setup();
		SolatMain main = controller.get();

		// A fix at Shah Alam must move the stored zone from sgr03 to sgr01.
		returnAndFix(controller, 3.07, 101.52, "Shah Alam", "Selangor", "Malaysia");
		assertShown(main, "sgr01", "Selangor, KL dan Putrajaya", 3.0733f, 101.5185f, 8, "key_JAKIM", 0);
		// Kuala Lumpur's zone shows the same state and, on some days, the same subuh minute.
		ServerRule.waitFor(() -> "Shah Alam".equals(text(main, R.id.txtCityName).trim()));

		// For each country, the expected zone code, state label, reference coordinates and time
		// zone are passed to assertShown.
		returnAndFix(controller, 4.90, 114.92, "Gadong", "Brunei-Muara", "Brunei");
		assertShown(main, "b01", "Brunei-Muara", 4.930028f, 114.949951f, 8, "key_JAKIM", 0);

		// In Indonesia the label puts the province in brackets after the city.
		returnAndFix(controller, -7.80, 110.36, "Yogyakarta", "Special Region of Yogyakarta", "Indonesia");
		assertShown(main, "335", "Yogyakarta (Special Region of Yogyakarta)", -7.7956f, 110.3695f, 7, "key_JAKIM", 0);
		assertEquals("Yogyakarta", text(main, R.id.txtCityName).trim());

		// With a null admin area, the expected state label is the country name.
		returnAndFix(controller, 1.35, 103.82, "Singapore", null, "Singapore");
		assertShown(main, "s01", "Singapore", 1.300052f, 103.849812f, 8, "key_JAKIM", 0);
	}

	@Test
	public void travelFixIsComputedOnTheDeviceWithTheChosenProviderAndCorrection() throws Exception {
		// TimeZone.setDefault is JVM-wide, so the old zone is saved here and put back in the
		// finally block.
		TimeZone zone = TimeZone.getDefault();
		// Tokyo is GMT+9, which matches the expected code gmt9dst0 and the time zone 9 given to
		// assertShown.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			storeKualaLumpur();
			locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			ActivityController<SolatMain> controller = Robolectric.buildActivity(SolatMain.class).setup();
			SolatMain main = controller.get();
			// Ticking the travel box asks for confirmation, and the positive button accepts it.
			main.findViewById(R.id.chk_travel).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Waits for the screen's isUpdating flag to clear before the fix is delivered.
			ServerRule.waitFor(() -> !main.isUpdating);
			fix(35.6895, 139.6917, "Tokyo", "Tokyo", "Japan");
			assertShown(main, "gmt9dst0", "Tokyo", 35.6895f, 139.6917f, 9, "key_JAKIM", 0);

			// Both the selected provider and the provider task are set. The next return is
			// expected to show times computed with ISNA.
			prefs().edit().putString("key_provider_selected", "key_ISNA").putString("task_provider", "key_ISNA").commit();
			returnAndFix(controller, 35.6895, 139.6917, "Tokyo", "Tokyo", "Japan");
			assertShown(main, "gmt9dst0", "Tokyo", 35.6895f, 139.6917f, 9, "key_ISNA", 0);

			// A subuh correction of 3 for ISNA, together with the correction task, makes the
			// expected subuh three minutes later.
			prefs().edit().putString("correction_subuh_key_ISNA_value", "3").putString("task_correction", "update").commit();
			returnAndFix(controller, 35.6895, 139.6917, "Tokyo", "Tokyo", "Japan");
			assertShown(main, "gmt9dst0", "Tokyo", 35.6895f, 139.6917f, 9, "key_ISNA", 3);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void missingFirstOfNextMonthIsDownloaded() throws Exception {
		storeKualaLumpur();
		Calendar next = Calendar.getInstance();
		// The day is set to 1 and then one month is added. On 15 March this gives 1 April,
		// formatted dd-MM-yyyy to match the stored tarikh values.
		next.set(Calendar.DAY_OF_MONTH, 1);
		next.add(Calendar.MONTH, 1);
		String first = new SimpleDateFormat("dd-MM-yyyy").format(next.getTime());
		// An explicit broadcast to ServiceReceiver with the startService action. The test passes
		// once exactly one row exists for that date and sgr03.
		app().sendBroadcast(new Intent(app(), ServiceReceiver.class).setAction("com.pelrivex.waktusolat.lab.startService"));
		ServerRule.waitFor(() -> rows(first, "sgr03") == 1);
	}

	@Test
	public void bootArmsTheMinuteAlarmAndProviderChangeTheListener() throws Exception {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The condition already holds, so only the waiting itself matters here.
		ServerRule.waitFor(() -> true);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The alarm repeats every 60000 ms (one minute), and its saved intent targets
		// ServiceReceiver.
		assertEquals(60000L, alarm.interval);
		assertEquals(new ComponentName(app(), ServiceReceiver.class),
				shadowOf(alarm.operation).getSavedIntent().getComponent());

		app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		ServerRule.waitFor(() -> true);
		// Runs two rounds. Each one moves the main looper 15 minutes on, clears city_name_update,
		// sends a fix and waits for the key to be stored again. This shows the listener answers
		// more than once.
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
			prefs().edit().remove("city_name_update").commit();
			fix(3.07, 101.52, "Shah Alam", "Selangor", "Malaysia");
			ServerRule.waitFor(() -> prefs().contains("city_name_update"));
		}
	}

	@Test
	public void cityAsyncPicksCountryAndTravel() throws Exception {
		// With SolatMain.mThis null, onCityFetched runs with no main screen to update.
		SolatMain.mThis = null;
		Context ctx = app();
		// Index 2 of getGmtDst() is the zone code expected for a world location.
		String world = CariMasjidConstants.getGmtDst()[2];
		// CityAsync is an inner class, so it needs an outer LocationBroadcastReceiver instance.
		LocationBroadcastReceiver.CityAsync city = new LocationBroadcastReceiver().new CityAsync();

		// A null address must leave the country unset.
		city.onCityFetched(null, location(3.07, 101.52), ctx);
		assertFalse(prefs().contains("country"));

		// Travel off: a near neighbour counts as Malaysia, a far country turns travel on.
		city.onCityFetched(address("Hat Yai", "Songkhla", "Thailand"), location(7.0, 100.47), ctx);
		assertEquals("malaysia", prefs().getString("country", ""));
		assertFalse(prefs().getBoolean("preference_travel", false));
		city.onCityFetched(address("Tokyo", "Tokyo", "Japan"), location(35.69, 139.69), ctx);
		assertEquals("japan", prefs().getString("country", ""));
		assertTrue(prefs().getBoolean("preference_travel", false));
		assertEquals(world, prefs().getString("kod_kawasan", ""));

		// Travel on: one of the four turns it off while the provider is automatic, else stays world.
		prefs().edit().putBoolean("key_provider_auto", false).putString("kod_kawasan", "").commit();
		city.onCityFetched(address("Seria", "Belait", "Brunei"), location(4.61, 114.32), ctx);
		assertEquals("brunei", prefs().getString("country", ""));
		assertTrue(prefs().getBoolean("preference_travel", false));
		assertEquals(world, prefs().getString("kod_kawasan", ""));
		// With the provider automatic and MWL selected, a fix in Singapore turns travel off and
		// sets the provider back to JAKIM.
		prefs().edit().putBoolean("key_provider_auto", true).putString("key_provider_selected", "key_MWL").commit();
		city.onCityFetched(address("Singapore", null, "Singapore"), location(1.35, 103.82), ctx);
		assertEquals("singapore", prefs().getString("country", ""));
		assertFalse(prefs().getBoolean("preference_travel", false));
		assertEquals("key_JAKIM", prefs().getString("key_provider_selected", ""));
	}
}
