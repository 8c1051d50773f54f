/*
 * Covers the nearby mosque and halal food lists, opened from the main screen's side menu and shown
 * through LazyAdapter and LazyHalalAdapter rows. The mosque test follows a row into the map screen
 * and its two direction buttons. Other tests check that a reused row drops an old picture, that a
 * stopped server brings up a retry banner which retry clears, and that a zone with no venue near
 * gives an empty list. The saved place and zone are written straight into the app's shared
 * preferences.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.foursquare.Venue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyVenuesTest {

	@Rule
	public ServerRule server = new ServerRule();

	/** Picks Kuala Lumpur on a first start, then taps a side menu item; returns the intent it starts. */
	private static Intent openFromSideMenu(String title) throws Exception {
		return ServerRule.tapSideMenu(ServerRule.openInKualaLumpur().get(), title);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Waits for the list, then returns its rows' names. */
	private static List<String> names(ListView list) throws Exception {
		// The adapter is set only once venues arrive, so the helper waits for it before reading
		// any row.
		ServerRule.waitFor(() -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no view to reuse, and its name is read from json_name.
			names.add(text(list.getAdapter().getView(i, null, list), R.id.json_name));
		}
		return names;
	}

	@Test
	public void mosqueListOpensTheMapAndItsDirections() throws Exception {
		MainActivity masjids = Robolectric.buildActivity(MainActivity.class, openFromSideMenu("Masjid")).setup().get();
		ListView list = (ListView) masjids.findViewById(R.id.listVenue);
		assertEquals(Arrays.asList("Masjid Al-Hidayah", "Masjid An-Nur", "Surau Desa Permai", "Masjid Taman Seri",
				"Masjid Bandar Baru"), names(list));
		View row = list.getAdapter().getView(1, null, list);
		// The second venue's distance is shown in kilometres with one decimal.
		assertEquals("2.1 km", text(row, R.id.json_place));
		assertEquals("Kuala Lumpur", text(row, R.id.json_address));
		// The third row's address view is hidden, not shown empty.
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.json_address).getVisibility());

		// Tapping the row must start the map screen for that venue.
		list.performItemClick(row, 1, 1);
		Intent intent = shadowOf(masjids).getNextStartedActivity();
		assertEquals(MasjidActivity.class.getName(), intent.getComponent().getClassName());
		Activity map = Robolectric.buildActivity(MasjidActivity.class, intent).setup().get();
		assertEquals("Masjid An-Nur", text(map.getWindow().getDecorView(), R.id.buttonTitle));
		// The details text is the second child of the rtrtrg view's parent. It lists the venue's
		// position, the device's position and the number of route points, which is two here.
		String shown = ((TextView) ((ViewGroup) map.findViewById(R.id.rtrtrg).getParent()).getChildAt(1)).getText()
				.toString();
		assertTrue(shown, shown.startsWith("Masjid An-Nur @ 3.129,101.671\nI'm here @ 3.139,101.6869\nroute: 2 points"));

		View google = map.findViewById(R.id.btnDirection);
		google.performClick();
		// The first button links to a driving route from the device's position to the venue.
		assertEquals("http://maps.google.com/maps?saddr=3.139,101.6869&daddr=3.129,101.671&mode=driving",
				shadowOf(map).getNextStartedActivity().getDataString());
		((ViewGroup) google.getParent()).getChildAt(1).performClick();
		// The sibling button opens a navigation link at the venue's coordinates, with zoom 10.
		assertEquals("waze://?ll=3.129,101.671&z=10&navigate=yes", shadowOf(map).getNextStartedActivity().getDataString());
	}

	@Test
	public void halalListShowsHalalPlacesNearestFirst() throws Exception {
		HalalActivity halal = Robolectric.buildActivity(HalalActivity.class, openFromSideMenu("Halal Food")).setup().get();
		assertEquals(Arrays.asList("Restoran Selera Kampung", "Kedai Makan Nasi Lemak Pagi",
				"Restoran Roti Canai Sentosa", "Warung Sate Bukit"), names((ListView) halal.findViewById(R.id.listVenue)));
	}

	@Test
	public void aRecycledRowOfAVenueWithNoPictureShowsThePlaceholder() throws Exception {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Venue> venues = new ArrayList<Venue>(Arrays.asList(
				new Venue("m1", "Masjid A", "1.0", "", server.server.getUrl() + "files/kad_raya.png", "3.1", "101.6"),
				new Venue("m2", "Masjid B", "2.0", "", "", "3.1", "101.6")));
		// Both adapters get the same two venues: the first has a picture served by the test
		// server, and the second has an empty picture URL.
		BaseAdapter[] adapters = { new LazyAdapter(screen, null, venues, true), new LazyHalalAdapter(screen, null, venues, true) };
		int[] placeholders = { R.drawable.mosque_img_data, R.drawable.halal_data };
		for (int i = 0; i < 2; i++) {
			View row = adapters[i].getView(0, null, null);
			final ImageView image = (ImageView) row.findViewById(R.id.list_image);
			// Waits until the first venue's picture is in the row as a bitmap 160 pixels wide.
			ServerRule.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160);
			// Reusing that row for the venue with no picture must replace the loaded bitmap with
			// the adapter's own placeholder, not keep the previous venue's picture.
			adapters[i].getView(1, row, null);
			assertEquals(placeholders[i], shadowOf(image.getDrawable()).getCreatedFromResId());
		}
	}

	private static void save(String key, String value) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	@Test
	public void offlineThenRetryThenAZoneWithNoVenueNear() throws Exception {
		// The saved place is latitude and longitude joined by a colon.
		save("tempat_gps", "3.1390:101.6869");
		server.stop();
		MainActivity masjids = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the server stopped, the banner appears only after the fetch fails, so the test
		// waits for it.
		ServerRule.waitFor(() -> masjids.findViewById(R.id.h_linear_layout_network).getVisibility() == View.VISIBLE);

		server.restart();
		// Retrying after the server is back loads the five mosques and hides the banner.
		masjids.retryNetwork(null);
		assertEquals(5, names((ListView) masjids.findViewById(R.id.listVenue)).size());
		assertEquals(View.GONE, masjids.findViewById(R.id.h_linear_layout_network).getVisibility());

		// No saved place: the saved zone's first place, Labuan, which has no venue within reach.
		save("tempat_gps", "");
		save("kod_kawasan", "wly02");
		HalalActivity halal = Robolectric.buildActivity(HalalActivity.class).setup().get();
		// The data layout appearing marks that the fetch has ended; the list is then empty rather
		// than missing.
		ServerRule.waitFor(() -> halal.findViewById(R.id.h_linear_layout_data).getVisibility() == View.VISIBLE);
		assertEquals(0, ((ListView) halal.findViewById(R.id.listVenue)).getAdapter().getCount());
	}
}
