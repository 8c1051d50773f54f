/*
 * Boots the app's main screen against the local server and dumps what it shows. It asserts
 * nothing, so it fails only if something throws. Output goes to standard out and to a PNG under
 * target.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import server.SolatServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: runs the server replacement on the app's
 * default server_url, launches SolatMain, lets its looper run, prints the text of its window and
 * writes the window's picture to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		SolatServer server = new SolatServer(SolatServer.DATA, 8765).start();
		try {
			SolatMain main = Robolectric.buildActivity(SolatMain.class).setup().get();
			// Fifty rounds of a 100 ms real sleep, each followed by a main-looper idle, give
			// background work about five seconds to finish and run whatever it posted back to the
			// main thread.
			for (int i = 0; i < 50; i++) {
				Thread.sleep(100);
				shadowOf(android.os.Looper.getMainLooper()).idle();
			}
			View window = main.getWindow().getDecorView();
			System.out.println("== SolatMain window");
			print(window);
			// A dialog has its own window outside the activity's decor view, so its text is
			// printed separately.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView());
			}
			// The size comes from the laid-out decor view; a zero width or height would make
			// createBitmap throw.
			Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== picture: target/start.png");
		} finally {
			// Runs even when drawing or writing fails, so the server is always stopped.
			server.stop();
		}
	}

	private static void print(View v) {
		// An invisible or gone view is skipped together with its whole subtree, and a TextView
		// with empty text prints nothing.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
