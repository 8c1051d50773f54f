/*
 * Tests of the main screen's side-menu grid and share popup, each started from a first run in
 * Kuala Lumpur through ServerRule. The menu test installs a fake plugin package and checks that it
 * joins the grid after the built-in cells. It also checks which screen each cell starts and that
 * the grid hides after a tap or Back. shared() presses the share button, taps a popup row and
 * waits for a chooser. It returns the intent the chooser wraps, which the share test inspects for
 * a text or a PNG image.
 */
package com.pelrivex.waktusolat.lab;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.PrefsMenu;
import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SideMenuAndShareTest {

	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * The header buttons live in the action bar's custom view, not in the activity layout.
	 */
	static View header(SolatMain main, int id) {
		return main.getActionBar().getCustomView().findViewById(id);
	}

	private static String cellTitle(GridView grid, int position) {
		// A fresh cell view is built from the adapter, because the grid has not laid out its
		// children in the test.
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((TextView) cell.findViewById(R.id.item_text)).getText().toString();
	}

	private static Intent shared(SolatMain main, int listRow) throws Exception {
		header(main, R.id.buttonShare).performClick();
		// The popup's content is a ViewGroup whose children are the share rows, in order.
		View list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) list).getChildAt(listRow).performClick();
		// The test polls until a start is recorded, because the chooser may only start after work
		// on another thread.
		ServerRule.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void menuTapsStartTheirScreensAndPluginsJoinTheGrid() throws Exception {
		// The fake package's name starts with the plugin prefix and its label is Kalendar. The
		// test expects it as cell 11, right after the built-in cell 10.
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "com.pelrivex.waktusolat.plugins.kalendar";
		plugin.versionName = "1.0";
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = plugin.packageName;
		plugin.applicationInfo.nonLocalizedLabel = "Kalendar";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
		SolatMain main = ServerRule.openInKualaLumpur().get();
		GridView grid = (GridView) main.findViewById(R.id.grid_view_settings);

		header(main, R.id.buttonInfo).performClick();
		assertTrue(grid.isShown());
		assertEquals("Ayat Seribu Dinar", cellTitle(grid, 10));
		assertEquals("Kalendar", cellTitle(grid, 11));
		// Cell 0 hides the grid and starts WudukActivity, with "waktusolat" as the sourceActivity
		// extra.
		grid.performItemClick(null, 0, 0);
		assertFalse(grid.isShown());
		Intent wuduk = shadowOf(main).getNextStartedActivity();
		assertEquals(WudukActivity.class.getName(), wuduk.getComponent().getClassName());
		assertEquals("waktusolat", wuduk.getStringExtra("sourceActivity"));

		header(main, R.id.buttonInfo).performClick();
		// The last cell, whatever the grid's count, opens PrefsMenu.
		grid.performItemClick(null, grid.getCount() - 1, 0);
		assertEquals(PrefsMenu.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		header(main, R.id.buttonInfo).performClick();
		main.onBackPressed();
		assertFalse("back closes the menu", grid.isShown());
		assertNull("a plain close starts nothing", shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void shareSendsTheCardImageOrTheTextFallbackAndTheAppLink() throws Exception {
		SolatMain main = ServerRule.openInKualaLumpur().get();
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// A plain file sits where the DCIM directory would be. While it exists, row 0 must fall
		// back to sharing plain text with the store link.
		assertTrue(dcim.createNewFile());
		Intent text = shared(main, 0);
		assertEquals("text/plain", text.getType());
		assertEquals("https://play.google.com/store/apps/details?id=com.pelrivex.waktusolat",
				text.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(dcim.delete());
		Intent image = shared(main, 0);
		// The image share shows only the card for row 0, the subuh layout, and hides the others
		// such as zohor.
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutSubuhShare).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutZohorShare).getVisibility());
		assertEquals(Intent.ACTION_SEND, image.getAction());
		assertEquals("image/*", image.getType());
		byte[] png = Files.readAllBytes(new File(((Uri) image.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
		// A PNG file starts with a signature whose bytes 1 to 3 are ASCII "PNG", so this checks
		// that the shared file is an image.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));

		// Row 6 shares the app link as plain text.
		Intent app = shared(main, 6);
		assertEquals("text/plain", app.getType());
		assertEquals("https://goo.gl/66Tsp9", app.getStringExtra(Intent.EXTRA_TEXT));
	}
}
