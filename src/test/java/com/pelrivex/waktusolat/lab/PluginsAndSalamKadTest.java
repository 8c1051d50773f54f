/*
 * Tests the plugin list and the Salam Kad card grid, which both load from the test server and both
 * offer a retry banner. A plugin row compares what the package manager reports as installed, with
 * its version, against the list to show one of three states, and a tap opens the store page. The
 * card tests cover filling the grid and sharing a card through a chooser. They also cover a fetch
 * that ends while the screen is stopped, and failures caused by a stopped server or by no active
 * network.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginsAndSalamKadTest {

	@Rule
	public ServerRule server = new ServerRule();

	/** Taps the side menu item with that title and starts the screen it asks for. */
	private static <T extends Activity> T openFromSideMenu(String title, Class<T> screen) {
		Intent intent = ServerRule.tapSideMenu(Robolectric.buildActivity(SolatMain.class).setup().get(), title);
		// Checking the component first means a wrong menu mapping fails before the screen is
		// built.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static void install(String pkg, String version) {
		// Registers an installed package with only a name and a version name.
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = version;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	@Test
	public void pluginListShowsInstallStateAndOpensTheStore() throws Exception {
		// Yaasin is installed at 0.9 and shows UPDATE, while Kahfi at 1.2 shows INSTALLED, so the
		// state depends on the installed version. Asmaul Husna is not installed.
		install("com.pelrivex.waktusolat.plugins.yaasin", "0.9");
		install("com.pelrivex.waktusolat.plugins.kahfi", "1.2");
		PluginActivity screen = openFromSideMenu("Plugins", PluginActivity.class);
		final ListView list = (ListView) screen.findViewById(R.id.listPlugin);
		ServerRule.waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		String[] names = { "Surah Yaasin", "Surah Al-Kahfi", "Asmaul Husna" };
		String[] states = { "UPDATE", "INSTALLED", "NOT INSTALLED" };
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], text(row, R.id.json_app_name));
			assertEquals(states[i], text(row, R.id.json_status));
		}
		// An installed plugin's version line reads version followed by the installed version name.
		assertEquals("version 1.2", text(list.getAdapter().getView(1, null, list), R.id.json_version));

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent store = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Tapping a plugin opens its store page by package id.
		assertEquals(Uri.parse("market://details?id=com.pelrivex.waktusolat.plugins.kahfi"), store.getData());
	}

	@Test
	public void pluginListOfflineOrFailedShowsRetryAndRetryLoads() throws Exception {
		NetworkInfo online = connectivity().getActiveNetworkInfo();
		// With no active network, the banner is shown during setup, before any fetch.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		PluginActivity screen = Robolectric.buildActivity(PluginActivity.class).setup().get();
		final View banner = screen.findViewById(R.id.h_linear_layout_network);
		assertEquals(View.VISIBLE, banner.getVisibility());

		shadowOf(connectivity()).setActiveNetworkInfo(online);
		server.stop();
		((ViewGroup) banner).getChildAt(1).performClick();
		assertEquals(View.GONE, banner.getVisibility());
		ServerRule.waitFor(() -> banner.getVisibility() == View.VISIBLE);

		server.restart();
		((ViewGroup) banner).getChildAt(1).performClick();
		final ListView list = (ListView) screen.findViewById(R.id.listPlugin);
		ServerRule.waitFor(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.GONE, banner.getVisibility());
	}

	@Test
	public void salamKadGridFillsAndATapSharesTheCard() throws Exception {
		PhotoActivity screen = openFromSideMenu("Salam Kad", PhotoActivity.class);
		final GridView grid = (GridView) screen.findViewById(R.id.grid_view_settings);
		ServerRule.waitFor(() -> grid.getAdapter() != null);
		// The grid holds four cards, and cell 1 is titled Salam Ramadan.
		assertEquals(4, grid.getAdapter().getCount());
		View cell = grid.getAdapter().getView(1, null, grid);
		assertEquals("Salam Ramadan", text(cell, R.id.item_text_kad));
		final ImageView image = (ImageView) cell.findViewById(R.id.item_image_kad);
		// The card image arrives in the background; a bitmap 160 pixels wide marks that it has
		// loaded.
		ServerRule.waitFor(() -> {
			Drawable d = image.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 160;
		});

		// Tapping a card wraps a send intent in a chooser, and its stream must point at a file
		// that already holds data.
		grid.performItemClick(cell, 1, 1);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).length() > 0);
	}

	@Test
	public void salamKadFetchEndingWhileAwayFillsTheGridOnReturn() throws Exception {
		final boolean[] sent = { false };
		// The receiver only records that an UPDATE_PHOTO broadcast went out, which marks that the
		// fetch ended while the screen was stopped.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent[0] = true;
			}
		}, new IntentFilter("UPDATE_PHOTO"));
		// No visible() step, which would run the looper: the answer comes while the screen is away.
		ActivityController<PhotoActivity> screen = Robolectric.buildActivity(PhotoActivity.class).create().start().resume().pause().stop();
		ServerRule.waitFor(() -> sent[0]);
		// On return, the grid must hold the four cards and the progress bar must be hidden, though
		// the fetch ended while the screen was stopped.
		screen.restart().resume();
		assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.marker_progress_2).getVisibility());
		assertEquals(4, ((GridView) screen.get().findViewById(R.id.grid_view_settings)).getAdapter().getCount());
	}

	@Test
	public void salamKadFailedFetchOrOfflineEndsTheWaitAndRetryFillsTheGrid() throws Exception {
		server.stop();
		PhotoActivity screen = Robolectric.buildActivity(PhotoActivity.class).setup().get();
		final View bar = screen.findViewById(R.id.marker_progress_2);
		// A failed fetch must still end the wait by hiding the progress bar.
		ServerRule.waitFor(() -> bar.getVisibility() != View.VISIBLE);
		final GridView grid = (GridView) screen.findViewById(R.id.grid_view_settings);
		// The adapter left by the failed fetch is kept so the later wait can tell when a new one
		// replaces it.
		final ListAdapter failed = grid.getAdapter();

		NetworkInfo online = connectivity().getActiveNetworkInfo();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		View banner = screen.findViewById(R.id.h_linear_layout_network);
		((ViewGroup) banner).getChildAt(1).performClick();
		// Retrying with no active network shows the banner instead of fetching.
		assertEquals(View.VISIBLE, banner.getVisibility());

		shadowOf(connectivity()).setActiveNetworkInfo(online);
		server.restart();
		((ViewGroup) banner).getChildAt(1).performClick();
		// Online with the server back, retry hides the banner, and the grid is refilled once its
		// adapter differs from the failed one.
		assertEquals(View.GONE, banner.getVisibility());
		ServerRule.waitFor(() -> grid.getAdapter() != failed);
		assertEquals(4, grid.getAdapter().getCount());
	}
}
