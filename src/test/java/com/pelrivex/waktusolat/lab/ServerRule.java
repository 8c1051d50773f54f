package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import server.SolatServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the server replacement on a free port, from a copy of stubs/server/data that a test may
 * change first (dataFile, restart), and points the app's server_url setting at it; and the steps
 * the tests share on the main screen.
 */
public class ServerRule extends ExternalResource {

	public File data;
	public SolatServer server;

	@Override
	protected void before() throws Throwable {
		// Every test gets its own copy, so a test that edits a file through dataFile never changes
		// the stubs.
		data = Files.createTempDirectory("data").toFile();
		for (File f : SolatServer.DATA.listFiles()) {
			Files.copy(f.toPath(), new File(data, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		restart();
	}

	@Override
	protected void after() {
		if (server != null) {
			server.stop();
		}
	}

	/** (Re)starts the server so that it reads its data files again. */
	public void restart() throws Exception {
		// The running server is stopped first. Port 0 lets the system choose a free port, and
		// getUrl then gives the URL that was really bound.
		after();
		server = new SolatServer(data, 0).start();
		setUrl(server.getUrl());
	}

	/** Stops the server and points the app at a port where nothing answers. */
	public void stop() {
		after();
		server = null;
		// Requests to this port fail, so the app takes its paths for a failed fetch.
		setUrl("http://127.0.0.1:9/");
	}

	public File dataFile(String name) {
		return new File(data, name);
	}

	private static void setUrl(String url) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("server_url", url).commit();
	}

	/** Runs the main looper until the condition holds, as requests answer on other threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// There are 200 rounds with 25 ms sleeps, so the wait gives up after roughly 5 s plus the
		// time spent idling.
		for (int i = 0; i < 200; i++) {
			// Running posted main-thread work before each check lets callbacks from finished
			// requests update the state being checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("condition not met in time");
	}

	/** In the first-run picker: Selangor, KL dan Putrajaya, the zone of Kuala Lumpur, Kuala Lumpur. */
	public static void pickKualaLumpur() {
		// The dialog is looked up again for each click, because each choice opens the next list:
		// state, then zone, then place.
		for (int item : new int[] { 11, 2, 0 }) {
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		}
	}

	/** A first start of the main screen where the user picks Kuala Lumpur and its times show. */
	public static ActivityController<SolatMain> openInKualaLumpur() throws Exception {
		final ActivityController<SolatMain> c = Robolectric.buildActivity(SolatMain.class).setup();
		pickKualaLumpur();
		// isUpdating can be false before any times are drawn. A zohor text such as 1:15 shows that
		// the fetched times are on screen.
		waitFor(() -> !c.get().isUpdating
				&& ((TextView) c.get().findViewById(R.id.zohor_time)).getText().toString().matches("\\d+:\\d\\d"));
		return c;
	}

	/** Opens the side menu, taps the item with that title, and returns the intent it starts. */
	public static Intent tapSideMenu(SolatMain main, String title) {
		main.onLeftMenuClick(null);
		GridView grid = (GridView) main.findViewById(R.id.grid_view_settings);
		int i = 0;
		// The first item with this exact title is the one tapped.
		while (!((Item) grid.getItemAtPosition(i)).getTitle().equals(title)) {
			i++;
		}
		grid.performItemClick(null, i, i);
		return shadowOf(main).getNextStartedActivity();
	}
}
