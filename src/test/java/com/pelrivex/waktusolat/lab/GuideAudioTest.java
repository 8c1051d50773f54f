/*
 * Plays the recitation tracks of the wirid and dinar guide screens by calling the JavaScript
 * bridge of their pages directly. Before each test, every track's resource URI is registered with
 * ShadowMediaPlayer so players can be prepared. Every MediaPlayer created is recorded in order, so
 * the tests can check which resource the newest player holds and what state earlier players were
 * left in.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.media.MediaPlayer;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideAudioTest {

	/**
	 * Holds the shadows of the MediaPlayers created during the test, oldest first; last() reads
	 * the newest.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void tracks() {
		for (int raw : new int[] { R.raw.fatihah, R.raw.kursi, R.raw.ikhlas, R.raw.falaq, R.raw.annas,
				R.raw.seribu_dinar }) {
			// Each registered URI is the package name followed by the resource id. MediaInfo gives
			// every track a 5000 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ RuntimeEnvironment.getApplication().getPackageName() + "/" + raw),
					new ShadowMediaPlayer.MediaInfo(5000, 0));
		}
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
	}

	/** Calls the page's "android" bridge the way the page's buttons do, after checking the page has that button. */
	private static void page(Activity screen, int webViewId, String call, String arg) throws Exception {
		ShadowWebView web = shadowOf((WebView) screen.findViewById(webViewId));
		// The loaded URL is turned into an asset path so the page source can be searched for the
		// exact call text, for example android.onPlay('1').
		try (InputStream in = screen.getAssets().open(web.getLastLoadedUrl().replace("file:///android_asset/", ""))) {
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("android." + call + "('" + arg + "')"));
		}
		Object bridge = web.getJavascriptInterface("android");
		// The bridge class may not be public, so the method is made accessible before the
		// reflective call.
		Method m = bridge.getClass().getMethod(call, String.class);
		m.setAccessible(true);
		m.invoke(bridge, arg);
	}

	private ShadowMediaPlayer last() {
		return players.get(players.size() - 1);
	}

	@Test
	public void wiridPlaysPausesSwitchesAndStops() throws Exception {
		WiridActivity wirid = Robolectric.buildActivity(WiridActivity.class).setup().get();
		page(wirid, R.id.webViewWirid, "onPlay", "1");
		ShadowMediaPlayer kursi = last();
		// Index 1 on the wirid page plays kursi, the second registered track.
		assertEquals(R.raw.kursi, kursi.getSourceResId());
		assertEquals(State.STARTED, kursi.getState());

		page(wirid, R.id.webViewWirid, "onPause", "1");
		assertEquals(State.PAUSED, kursi.getState());
		page(wirid, R.id.webViewWirid, "onPlay", "1");
		// Playing again after a pause reuses the paused player instead of creating a new one.
		assertSame("resumes the paused track", kursi, last());
		assertEquals(State.STARTED, kursi.getState());

		page(wirid, R.id.webViewWirid, "onPlay", "4");
		// Playing another index leaves the current player in END. Index 4 picks annas, the fifth
		// track.
		assertEquals(State.END, kursi.getState());
		assertEquals(R.raw.annas, last().getSourceResId());

		page(wirid, R.id.webViewWirid, "onStop", "4");
		assertEquals(State.END, last().getState());
	}

	@Test
	public void dinarPlaysStopsAndBackStops() throws Exception {
		DinarActivity dinar = Robolectric.buildActivity(DinarActivity.class).setup().get();
		page(dinar, R.id.webViewDinar, "onPlay", "0");
		assertEquals(R.raw.seribu_dinar, last().getSourceResId());
		assertEquals(State.STARTED, last().getState());
		page(dinar, R.id.webViewDinar, "onStop", "0");
		assertEquals(State.END, last().getState());

		page(dinar, R.id.webViewDinar, "onPlay", "0");
		assertEquals(State.STARTED, last().getState());
		// The action-bar back button stops the playing track and closes the screen.
		dinar.getActionBar().getCustomView().findViewById(R.id.buttonInfo).performClick();
		assertEquals(State.END, last().getState());
		assertTrue(dinar.isFinishing());
	}
}
