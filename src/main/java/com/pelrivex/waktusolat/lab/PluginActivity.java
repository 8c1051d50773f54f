/*
 * Shows the plugins published by the server and sends a tapped one to its store page. getPlugins
 * runs the fetch in an AsyncTask. doInBackground downloads and parses the list off the main
 * thread. onPostExecute runs on the main thread, hides the spinner, and either fills the list or
 * shows the retry panel, whose button calls retryNetwork to start over.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.plugin.LazyAdapterPlugin;
import com.pelrivex.waktusolat.lab.plugin.PluginItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Lists the app's plugins from the server with their install state; a tap opens the plugin's
 * store page.
 */
public class PluginActivity extends Activity {

	private ListView list;
	private ProgressBar bar;
	private RelativeLayout layout_network;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plugin);

		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_dhuha);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		TextView textLogo = (TextView) findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf"));
		textLogo.setText("Plugins");

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		try {
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDhuhaLayout,
					settings.getString("preference_theme_value", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}

		bar = (ProgressBar) findViewById(R.id.marker_progress_2);
		list = (ListView) findViewById(R.id.listPlugin);
		layout_network = (RelativeLayout) findViewById(R.id.h_linear_layout_network);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PluginItem item = (PluginItem) view.getTag();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + item.getPackageName())));
				} catch (ActivityNotFoundException anf) {
					anf.printStackTrace();
				}
			}
		});

		getPlugins();
	}

	/** Retry handler of the offline panel. */
	public void retryNetwork(View v) {
		getPlugins();
	}

	public void onBackClick(View v) {
		finish();
	}

	/** Fetches the plugin list off the main thread; offline or on failure the retry panel shows. */
	private void getPlugins() {
		// Hidden first, so a retry that then succeeds does not leave the panel showing.
		layout_network.setVisibility(View.GONE);
		// When offline, the spinner never shows and no task runs.
		if (!CariMasjidConstants.isNetworkAvailable(getApplicationContext())) {
			layout_network.setVisibility(View.VISIBLE);
			return;
		}
		bar.setVisibility(View.VISIBLE);
		// Read on the main thread and reused inside the task for both the list URL and each icon
		// URL, so icon paths are taken as relative to the server base.
		final String base = CommunicationUtil.getServerUrl(this);
		new AsyncTask<Void, Void, ArrayList<PluginItem>>() {
			@Override
			protected ArrayList<PluginItem> doInBackground(Void... params) {
				try {
					// Expects {"plugins": [...]} with a name, version, package and icon in each
					// entry. Any failure, even a single bad entry, turns the whole result into
					// null.
					JSONArray plugins = new JSONObject(CommunicationUtil.get(base + "plugins")).getJSONArray("plugins");
					ArrayList<PluginItem> items = new ArrayList<PluginItem>();
					for (int i = 0; i < plugins.length(); i++) {
						JSONObject p = plugins.getJSONObject(i);
						items.add(new PluginItem(p.getString("name"), p.getString("version"),
								p.getString("package"), base + p.getString("icon")));
					}
					return items;
				} catch (Exception e) {
					Log.d("PluginActivity", "plugins failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(ArrayList<PluginItem> items) {
				// A failed try leaves any adapter the list already had in place and only shows the
				// retry panel.
				bar.setVisibility(View.GONE);
				if (items == null) {
					layout_network.setVisibility(View.VISIBLE);
				} else {
					list.setAdapter(new LazyAdapterPlugin(PluginActivity.this, getContentResolver(), items));
				}
			}
		}.execute();
	}
}
