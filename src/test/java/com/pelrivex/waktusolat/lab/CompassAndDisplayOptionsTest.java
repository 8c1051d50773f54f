/*
 * Drives the main prayer-time screen under Robolectric in three ways. It feeds made-up
 * accelerometer and magnetometer readings to check the compass dial, the degree text and the
 * qiblah arrow. It checks the arrow and the alert when no sensors are registered. It also writes
 * settings-screen preferences and checks that 24-hour time, the anticlockwise dial and the colour
 * theme take effect after a pause and resume. The compass checks read the end angle of each view's
 * last rotation, not the drawn matrix, so they depend on the screen animating its turns.
 */
package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CompassAndDisplayOptionsTest {

	@Rule
	public ServerRule server = new ServerRule();

	private static String text(SolatMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** The angle the view's last rotation ends at, in 0..360. */
	private static float turnedTo(SolatMain main, int id) {
		// mToDegrees is the end angle of a RotateAnimation, so the view must have been animated at
		// least once. The angle can be negative or above 360, hence the double modulo: -90 gives
		// (-90 % 360 + 360) % 360 = 270.
		float to = ReflectionHelpers.getField(main.findViewById(id).getAnimation(), "mToDegrees");
		return (to % 360 + 360) % 360;
	}

	/** The device lies flat with its top edge at the heading, for long enough that the filter settles. */
	private static void face(SensorManager sm, Sensor acc, Sensor mag, double heading) {
		double h = Math.toRadians(heading);
		// Each pass sends one gravity reading along the screen's z axis and one field reading
		// whose horizontal part, 30 units long, is turned by the heading; at heading 90 the field
		// is (-30, 0, -40).
		for (int i = 0; i < 300; i++) {
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.81f }).build());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag,
					new float[] { (float) (-30 * Math.sin(h)), (float) (30 * Math.cos(h)), -40 }).build());
		}
	}

	private static boolean showsText(View v, String s) {
		// The search is depth first, and a match counts only if isShown is true for it. A copy of
		// the text that is hidden by itself or by an ancestor returns false unless another copy is
		// shown.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) {
			return v.isShown();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (showsText(((ViewGroup) v).getChildAt(i), s)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void compassTurnsWithTheSensorsAndMarksTheQiblah() throws Exception {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Both sensors are registered before the screen opens so that it finds a compass; the
		// second test leaves them out.
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(mag);
		SolatMain main = ServerRule.openInKualaLumpur().get();
		ImageView qiblah = (ImageView) main.findViewById(R.id.imgQiblah);
		assertEquals(View.VISIBLE, qiblah.getVisibility());

		// Kuala Lumpur's qiblah bearing is 292.5 degrees from north.
		face(sm, acc, mag, 90);
		// The dial turns opposite to the heading, 360 - 90 = 270, and the arrow sits at the
		// bearing minus the heading, 292.5 - 90 = 202.5.
		assertEquals("90\u00b0", text(main, R.id.txtDegree));
		assertEquals(270, turnedTo(main, R.id.imgCompass), 0.1);
		assertEquals(202.5, turnedTo(main, R.id.imgQiblah), 0.1);
		// Pointing far from the qiblah leaves the arrow out of the focused state.
		assertFalse(Arrays.stream(qiblah.getDrawableState()).anyMatch(s -> s == android.R.attr.state_focused));

		face(sm, acc, mag, 293.5);
		// A heading of 293.5 is shown as 293, and the arrow goes to 292.5 - 293.5 = -1, which
		// normalises to 359.
		assertEquals("293\u00b0", text(main, R.id.txtDegree));
		assertEquals(359, turnedTo(main, R.id.imgQiblah), 0.1);
		// One degree off the bearing, the arrow is drawn in its focused state.
		assertTrue("aligned", Arrays.stream(qiblah.getDrawableState()).anyMatch(s -> s == android.R.attr.state_focused));
	}

	@Test
	public void withoutSensorsTheArrowHidesAndTheAlertShowsOnce() throws Exception {
		String alert = "Compass is not supported in your device. Kiblat disabled.";
		SolatMain main = ServerRule.openInKualaLumpur().get();
		// No sensors were added in this test, so the arrow is hidden and the alert text is on
		// screen.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.imgQiblah).getVisibility());
		assertTrue(showsText(main.getWindow().getDecorView(), alert));

		// A second start of the screen must not bring the alert back; idling the main looper runs
		// anything posted during setup before the check.
		SolatMain again = Robolectric.buildActivity(SolatMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, again.findViewById(R.id.imgQiblah).getVisibility());
		assertFalse(showsText(again.getWindow().getDecorView(), alert));
	}

	@Test
	public void displayOptionsChosenInSettingsApplyOnResume() throws Exception {
		ActivityController<SolatMain> c = ServerRule.openInKualaLumpur();
		SolatMain main = c.get();
		// The default clock is 12-hour, so the midday prayer time starts with 1.
		assertTrue(text(main, R.id.zohor_time).startsWith("1:"));

		// What the settings screen stores when these options are chosen.
		main.getSharedPreferences("MyPrefsFile", 0).edit()
				.putBoolean("preference_use_24jam", true).putString("task24jam", "updateUse24jam")
				.putBoolean("preference_use_anticlock", true).putString("taskAntiClock", "updateUseAntiClock")
				.putString("preference_theme_value", "#C74B46").putString("preference_theme_desc", "Red")
				.putString("taskTheme", "updateTheme").commit();
		// The new settings are read on resume, so pausing and resuming without recreating the
		// screen is enough.
		c.pause().resume();

		assertTrue(text(main, R.id.zohor_time).startsWith("13:"));
		// The anticlockwise option makes the clock background take the colour of the
		// jam_utama_anti drawable.
		assertEquals(((GradientDrawable) main.getDrawable(R.drawable.jam_utama_anti)).getColor(),
				((GradientDrawable) main.findViewById(R.id.clock_layout).getBackground()).getColor());
		// The theme colour string becomes the header background, and the red theme also recolours
		// the city name.
		assertEquals(Color.parseColor("#C74B46"),
				((ColorDrawable) SideMenuAndShareTest.header(main, R.id.headerLayout).getBackground()).getColor());
		assertEquals(main.getColor(R.color.header_background_red_strip),
				((TextView) main.findViewById(R.id.txtCityName)).getCurrentTextColor());
	}
}
