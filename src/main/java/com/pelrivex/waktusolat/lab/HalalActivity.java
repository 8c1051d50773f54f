/*
 * Shows the halal venues near the saved place. onCreate sets up the themed header and finds the
 * views, then retryNetwork reads the location and fetches the list on a background thread through
 * MainActivity's shared static helpers. showVenues then takes the result on the main thread: null
 * shows the offline panel, and an empty list shows the no-data panel.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.foursquare.Venue;

import java.util.ArrayList;

/**
 * The halal food places near the saved place, nearest first, from the server.
 */
public class HalalActivity extends Activity {

	private ListView list;
	private ProgressBar bar;
	private View layout_network;
	private View layout_data;
	Context ctx = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_halal);

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_dhuha);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
		TextView textLogo = (TextView) findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Halal Food");

		ctx = this;
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// A failure while theming the header is only printed, so the screen still opens with the
		// default header.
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

		retryNetwork(null);
	}

	/** Fetches the list off the main thread; the offline panel's button calls it again. */
	public void retryNetwork(View v) {
		// Each try starts with only the spinner showing, hiding whichever panel a previous try
		// left visible.
		bar.setVisibility(View.VISIBLE);
		layout_network.setVisibility(View.GONE);
		layout_data.setVisibility(View.GONE);
		// Read on the main thread before the worker starts, so the worker only sees a fixed
		// string.
		final String gps = MainActivity.getGps(this);
		// With no network the fetch is skipped and the offline panel shows at once, the same way a
		// failed fetch does.
		if (!CariMasjidConstants.isNetworkAvailable(getApplicationContext())) {
			showVenues(null);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<Venue> venues = MainActivity.getVenues(ctx, "halal", gps);
				runOnUiThread(new Runnable() {
					public void run() {
						showVenues(venues);
					}
				});
			}
		}).start();
	}

	private void showVenues(ArrayList<Venue> venues) {
		bar.setVisibility(View.GONE);
		if (venues == null) {
			layout_network.setVisibility(View.VISIBLE);
			return;
		}
		list.setAdapter(new LazyHalalAdapter(this, getContentResolver(), venues, true));
		layout_data.setVisibility(venues.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void onBackClick(View v) {
		finish();
	}
}
