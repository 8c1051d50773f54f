/*
 * Lists the mosques near the user's place and opens MasjidActivity for a tapped one, passing both
 * the start and the end of the route. retryNetwork resolves the place into the gps field, fetches
 * on a background thread and hands the result to showVenues on the main thread. onNewIntent runs
 * the same steps again. The static getGps and getVenues are also called by HalalActivity, so their
 * formats are shared by both screens.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.foursquare.Venue;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The mosques near the saved place, nearest first, from the server; a tap opens the mosque's map.
 */
public class MainActivity extends Activity {

	private ListView list;
	private ProgressBar bar;
	private View layout_network;
	private View layout_data;
	/**
	 * Holds the "lat:lon" string the current list was fetched for. The click handler splits it to
	 * get the route's start, and it is set again before each fetch.
	 */
	private String gps;
	Context ctx = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_dhuha);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
		TextView textLogo = (TextView) findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Masjid");

		ctx = this;
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		try {
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDhuhaLayout,
					settings.getString("preference_theme_value", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}

		bar = (ProgressBar) findViewById(R.id.marker_progress_2);
		list = (ListView) findViewById(R.id.listVenue);
		layout_network = findViewById(R.id.h_linear_layout_network);
		layout_data = findViewById(R.id.h_linear_layout_data);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The row's tag is expected to be LazyAdapter's ViewHolder, carrying that row's
				// venue.
				Venue venue = ((LazyAdapter.ViewHolder) v.getTag()).venue;
				// gps must hold a colon here. For "3.15:101.69", source[0] is "3.15" and source[1]
				// is "101.69".
				String[] source = gps.split(":");
				Intent intent = new Intent(ctx, MasjidActivity.class);
				intent.putExtra("venueid", venue.getId());
				intent.putExtra("venuename", venue.getName());
				intent.putExtra("latitudesource", source[0]);
				intent.putExtra("longitudesource", source[1]);
				intent.putExtra("latitudedest", venue.getLatitude());
				intent.putExtra("longitudedest", venue.getLongitude());
				startActivity(intent);
			}
		});

		retryNetwork(null);
	}

	/** The notification's Masjid action reuses this screen: list again for the place saved now. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this notification intent instead of the one
		// that first started the screen.
		setIntent(intent);
		retryNetwork(null);
	}

	/** Fetches the list off the main thread; the offline panel's button calls it again. */
	public void retryNetwork(View v) {
		bar.setVisibility(View.VISIBLE);
		layout_network.setVisibility(View.GONE);
		layout_data.setVisibility(View.GONE);
		// Read again on every try, so a place saved since the last fetch is the one used.
		gps = getGps(this);
		if (!CariMasjidConstants.isNetworkAvailable(getApplicationContext())) {
			showVenues(null);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<Venue> venues = getVenues(ctx, "masjid", gps);
				runOnUiThread(new Runnable() {
					public void run() {
						showVenues(venues);
					}
				});
			}
		}).start();
	}

	/**
	 * Null means offline or failed, and only the offline panel shows. Otherwise the adapter is
	 * replaced with the new venues.
	 */
	private void showVenues(ArrayList<Venue> venues) {
		bar.setVisibility(View.GONE);
		if (venues == null) {
			layout_network.setVisibility(View.VISIBLE);
			return;
		}
		list.setAdapter(new LazyAdapter(this, getContentResolver(), venues, true));
		layout_data.setVisibility(venues.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** The saved place as "lat:lon", else the first place of the saved zone. */
	static String getGps(Context ctx) {
		// Lookup goes in order: the saved place's coordinates, then the first place of the saved
		// zone code, then CariMasjidConstants.getTempatGps. An empty string at any step moves on
		// to the next one, and country falls back to "malaysia" when none is saved.
		SharedPreferences settings = ctx.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		String country = settings.getString("country", "malaysia");
		String gps = settings.getString("tempat_gps", "");
		if (gps.isEmpty()) {
			gps = CariMasjidConstants.getKawasanGps(country, settings.getString("kod_kawasan", ""));
		}
		if (gps.isEmpty()) {
			gps = CariMasjidConstants.getTempatGps(country, ctx);
		}
		return gps;
	}

	/** The server's venues of a kind (masjid or halal) near gps, nearest first; null when it fails. */
	static ArrayList<Venue> getVenues(Context ctx, String kind, String gps) {
		// kind is appended without encoding, so it has to be URL-safe already, as "masjid" and
		// "halal" are. gps is encoded.
		String url = CommunicationUtil.getServerUrl(ctx) + "venues?kind=" + kind + "&gps=" + Uri.encode(gps);
		try {
			// Expects {"venues": [...]} with an id, name, distance, city, latitude and longitude
			// in each entry, read as strings. A non-200 reply or a missing field in any entry
			// throws, and the whole call then returns null.
			JSONArray list = new JSONObject(CommunicationUtil.get(url)).getJSONArray("venues");
			ArrayList<Venue> venues = new ArrayList<Venue>();
			for (int i = 0; i < list.length(); i++) {
				JSONObject v = list.getJSONObject(i);
				// Venue's fifth argument is always passed as an empty string here.
				venues.add(new Venue(v.getString("id"), v.getString("name"), v.getString("distance"),
						v.getString("city"), "", v.getString("latitude"), v.getString("longitude")));
			}
			return venues;
		} catch (Exception e) {
			Log.d("MainActivity", "venues failed: " + url, e);
			return null;
		}
	}

	public void onBackClick(View v) {
		finish();
	}
}
