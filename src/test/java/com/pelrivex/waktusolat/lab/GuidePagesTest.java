/*
 * Checks that each guide screen opens its own bundled HTML page. The first eleven items of the
 * side-menu grid are tapped in turn on the main screen, and the compass guide is reached from its
 * settings entry. For every started intent, the target screen is built with that intent, and its
 * WebView's last loaded URL and the asset file are checked. Its action-bar back button must then
 * finish it.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.pelrivex.waktusolat.lab.solat.PrefsMenu;
import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuidePagesTest {

	@Rule
	public ServerRule server = new ServerRule();

	/** The first eleven side-menu items, in grid order, with their WebView and page. */
	private static final Object[][] MENU = {
			{ WudukActivity.class, R.id.webViewWuduk, "wuduk" },
			{ NiatSolatActivity.class, R.id.webViewNiatSolat, "niatsolat" },
			{ WiridActivity.class, R.id.webViewWirid, "wirid" },
			{ DoaActivity.class, R.id.webViewDoa, "doasolat" },
			{ QunutActivity.class, R.id.webViewQunut, "doaqunut" },
			{ DoaAzanActivity.class, R.id.webViewDoaAzan, "doaselepasazan" },
			{ DhuhaActivity.class, R.id.webViewDhuha, "solatdhuha" },
			{ JamakActivity.class, R.id.webViewJamak, "solatjamak" },
			{ TahajudActivity.class, R.id.webViewTahajjud, "solattahajjud" },
			{ JenazahActivity.class, R.id.webViewJenazah, "solatjenazah" },
			{ DinarActivity.class, R.id.webViewDinar, "dinar" } };

	/** Opens the started screen, checks its page is loaded and exists, then presses its back button. */
	private static void openLoadAndGoBack(Intent started, Class<?> cls, int webViewId, String page)
			throws Exception {
		// A menu position that maps to a different screen fails here, before anything is built.
		assertEquals(cls.getName(), started.getComponent().getClassName());
		Activity screen = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), started).setup()
				.get();
		String url = shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
		assertEquals("file:///android_asset/www/" + page + ".htm", url);
		try (InputStream in = screen.getAssets().open("www/" + page + ".htm")) {
			// Robolectric's WebView does not render the page, so the asset is read directly to
			// confirm it exists and has an h2 heading.
			assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h2>"));
		}
		screen.getActionBar().getCustomView().findViewById(R.id.buttonInfo).performClick();
		assertTrue(cls.getSimpleName() + " closes on back", screen.isFinishing());
	}

	@Test
	public void eachGuideScreenOpensItsPageAndBackCloses() throws Exception {
		SolatMain main = Robolectric.buildActivity(SolatMain.class).setup().get();
		GridView grid = (GridView) main.findViewById(R.id.grid_view_settings);
		for (int i = 0; i < MENU.length; i++) {
			// The menu is opened before each tap, and grid position i must match row i of MENU.
			main.onLeftMenuClick(null);
			grid.performItemClick(null, i, 0);
			// Each tap leaves one started intent. It is taken off the queue here, so the next pass
			// reads its own.
			openLoadAndGoBack(shadowOf(main).getNextStartedActivity(), (Class<?>) MENU[i][0], (Integer) MENU[i][1],
					(String) MENU[i][2]);
		}

		PrefsMenu prefs = Robolectric.buildActivity(PrefsMenu.class).setup().get();
		PreferenceScreen screen = prefs.getPreferenceScreen();
		// Positions in the root adapter cover every item on the screen. The compass guide's
		// position is found by comparing each item with the preference found by its key, not by a
		// fixed index.
		ListAdapter items = screen.getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) == screen.findPreference("preference_compass_guide_screen")) {
				prefs.getListView().performItemClick(null, i, 0);
			}
		}
		openLoadAndGoBack(shadowOf(prefs).getNextStartedActivity(), CompassGuideActivity.class,
				R.id.webViewCompass, "compass");
	}
}
