/*
 * Checks TazkirahDetailActivity: an id the server lacks, sharing a stored entry as a picture, and
 * the Telegram link's target. open builds the same intent extras for every case. openStored first
 * inserts entry 5 into the local tazkirah table, so the screen can show it with source "main".
 */
package com.pelrivex.waktusolat.lab;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.SolatDB;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TazkirahDetailTest {

	@Rule
	public ServerRule server = new ServerRule();

	private static TazkirahDetailActivity open(int id, String source) {
		// The flag extra is empty in every case here; only id and source vary.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TazkirahDetailActivity.class)
				.putExtra("id", id).putExtra("source", source).putExtra("flag", "");
		return Robolectric.buildActivity(TazkirahDetailActivity.class, intent).setup().get();
	}

	/** Opens a stored entry, as the list does. */
	private static TazkirahDetailActivity openStored() {
		SQLiteDatabase db = new SolatDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("insert into tazkirah values (5, 'Tajuk', 'Teks tazkirah.', '2024-01-01')");
		db.close();
		return open(5, "main");
	}

	@Test
	public void idMissingFromTheServerLeavesTheScreenUsable() throws Exception {
		// Threads alive before the screen opens. Any thread that is new after open counts as the
		// request.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		TazkirahDetailActivity detail = open(99, "gcm");
		// The screen has no progress view: wait for the request's thread, then run what it posted.
		for (Thread request : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(request)) {
				// Each new thread gets at most five seconds, so an unrelated long-lived thread can
				// only delay the test.
				request.join(5000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(detail.isFinishing());
		assertEquals("", ((TextView) detail.findViewById(R.id.txtTitle)).getText().toString());
		// With nothing loaded, the info button still works: it finishes the screen and starts the
		// list.
		detail.findViewById(R.id.buttonInfo).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(TazkirahActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shareSendsAPictureOfTheText() throws Exception {
		final TazkirahDetailActivity detail = openStored();
		assertEquals("Teks tazkirah.", ((TextView) detail.findViewById(R.id.txtDesc2)).getText().toString());
		detail.OnShareClick(null);
		// The share runs off the main thread, hence the wait for a started activity.
		ServerRule.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
		// The started intent wraps the ACTION_SEND intent under EXTRA_INTENT, as a chooser intent
		// does.
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File png = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(png.length() > 0);
		// sv2 is gone once the picture has been made.
		assertEquals(View.GONE, detail.findViewById(R.id.sv2).getVisibility());
	}

	@Test
	public void telegramLinkOpensTheAppOrTheWeb() throws Exception {
		TazkirahDetailActivity detail = openStored();
		detail.findViewById(R.id.txtTele).performClick();
		// getNextStartedActivity removes the intent it returns, so the second click's intent is
		// read fresh below.
		assertEquals("http://www.telegram.me/DakwahTanpaHenti", shadowOf(detail).getNextStartedActivity().getDataString());

		PackageInfo telegram = new PackageInfo();
		telegram.packageName = "org.telegram.messenger";
		shadowOf(detail.getPackageManager()).installPackage(telegram);
		detail.findViewById(R.id.txtTele).performClick();
		assertEquals("tg://resolve?domain=DakwahTanpaHenti", shadowOf(detail).getNextStartedActivity().getDataString());
	}
}
