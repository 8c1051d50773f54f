/*
 * Tests that reach each settings screen as a user would, starting from PrefsMenu. tap() clicks a
 * preference row, and pick() and ok() answer the dialog it opens. controller() and start() launch
 * whatever activity a tap asked for, and the tests then check the saved prefs. openSettings()
 * first brings the main screen to Kuala Lumpur's times and pauses it. A test can then resume
 * mainCtl to see how a setting redraws the main screen.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.PrefsMenu;
import com.pelrivex.waktusolat.lab.solat.SolatMain;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens, reached from the main screen's menu as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * The server lets openSettings() and the location tests fetch times from a local copy of the
	 * data.
	 */
	@Rule
	public ServerRule server = new ServerRule();

	/**
	 * These are set only by openSettings(); tests that build PrefsMenu directly leave them null.
	 */
	private ActivityController<SolatMain> mainCtl;
	private SolatMain main;

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	}

	/**
	 * The text is trimmed because some time views carry padding spaces, so patterns such as
	 * "\\d+:\\d\\d" must match the trimmed text.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString().trim();
	}

	/**
	 * The null check makes a tap that started nothing fail clearly. The activity class is taken
	 * from the intent's component and built with that intent. setup() then runs it through create,
	 * start and resume.
	 */
	static ActivityController<? extends Activity> controller(Intent i) throws Exception {
		assertNotNull(i);
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i)
				.setup();
	}

	static Activity start(Intent i) throws Exception {
		return controller(i).get();
	}

	/** Taps the row of the preference with this key. */
	static void tap(PreferenceActivity a, String key) {
		// The loop walks the adapter positions and skips items that are not preferences.
		ListView list = a.getListView();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
				// Clicking with the row's own view and id runs the preference's own click
				// handling, the same path a touch takes.
				list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
				// Idling the main looper lets posted work, such as showing a dialog or writing a
				// pref, finish before the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key that is not on this screen's list, for example one on a nested screen, fails here.
		throw new AssertionError("no row " + key);
	}

	/** Taps the row and starts the screen it opens. */
	static Activity open(PreferenceActivity a, String key) throws Exception {
		tap(a, key);
		return start(shadowOf(a).getNextStartedActivity());
	}

	static void pick(int item) {
		// The click goes to the most recently shown AlertDialog, so pick() calls must follow the
		// order in which dialogs open.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the open dialog's OK. */
	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int headerColor(Activity a, int id) {
		// This assumes the header's background is a plain ColorDrawable; any other drawable throws
		// ClassCastException.
		return ((ColorDrawable) a.getActionBar().getCustomView().findViewById(id).getBackground()).getColor();
	}

	/** The main screen showing Kuala Lumpur, then settings opened from its menu. */
	private PrefsMenu openSettings() throws Exception {
		mainCtl = Robolectric.buildActivity(SolatMain.class).setup();
		main = mainCtl.get();
		// These are the same three picks as ServerRule.pickKualaLumpur: state, zone, then city.
		pick(11);
		pick(2);
		pick(0);
		ServerRule.waitFor(() -> !main.isUpdating && text(main, R.id.subuh_time).matches("\\d+:\\d\\d"));
		shadowOf(main).clickMenuItem(R.id.id_menu_properties);
		// The main screen is paused here so that mainCtl.resume() later reruns its resume code
		// with the changed settings.
		mainCtl.pause();
		return (PrefsMenu) start(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void everyScreenOpensFromSettings() throws Exception {
		PrefsMenu menu = Robolectric.buildActivity(PrefsMenu.class).setup().get();
		// The keys and titles are parallel arrays, so entry i of each belongs together. The three
		// diagnostic screens share one header title.
		String[] keys = { "preference_audio", "preference_reminder", "preference_location", "preference_about_key",
				"preference_widgets_screen", "preference_compass_guide_screen", "preference_diagnostic_settings_screen",
				"preference_diagnostic_report_screen", "preference_diagnostic_log_screen" };
		String[] titles = { "Notifications", "Reminders", "Location", "About", "Widgets", "Compass Guide",
				"Diagnostic", "Diagnostic", "Diagnostic" };
		for (int i = 0; i < keys.length; i++) {
			Activity a = open(menu, keys[i]);
			assertEquals(titles[i], ((TextView) a.getActionBar().getCustomView().findViewById(R.id.textLogoHeader))
					.getText().toString());
		}
	}

	@Test
	public void twentyFourHourShowsOnTheMainScreen() throws Exception {
		PrefsMenu menu = openSettings();
		// In 12-hour mode maghrib reads 7:xx. After the 24-hour row is tapped, the resumed screen
		// must show 19:xx.
		assertTrue(text(main, R.id.maghrib_time).matches("7:\\d\\d"));
		tap(menu, "preference_use_24jam");
		mainCtl.resume();
		assertTrue(text(main, R.id.maghrib_time).matches("19:\\d\\d"));
	}

	@Test
	public void themeRecoloursTheHeaders() throws Exception {
		PrefsMenu menu = openSettings();
		// pick(1) chooses the second theme. The test expects ARGB 0xFFC74B46 on the settings
		// header, on a sub-screen opened afterwards, and on the main header after resume.
		tap(menu, "preference_theme");
		pick(1);
		assertEquals(0xFFC74B46, headerColor(menu, R.id.headerScreenLayout));
		assertEquals(0xFFC74B46, headerColor(open(menu, "preference_audio"), R.id.headerScreenLayout));
		mainCtl.resume();
		assertEquals(0xFFC74B46, headerColor(main, R.id.headerLayout));
	}

	@Test
	public void manualLocationRefetchesAndShowsTheZone() throws Exception {
		PrefsMenu menu = openSettings();
		PreferenceActivity loc = (PreferenceActivity) open(menu, "preference_location");
		// Auto location is toggled first, then the manual picker's three lists are answered. The
		// assertions expect the result to be Kuala Belait, state Belait and zone b02.
		tap(loc, "preference_auto_location");
		tap(loc, "preference_manual_location");
		pick(0);
		pick(1);
		pick(0);
		mainCtl.resume();
		ServerRule.waitFor(() -> !main.isUpdating && "Kuala Belait".equals(text(main, R.id.txtCityName)));
		assertEquals("Belait", text(main, R.id.negeri));
		assertEquals("b02", prefs().getString("kod_kawasan", ""));
		Calendar now = Calendar.getInstance();
		// The expected subuh is computed for fixed coordinates at UTC+8 with the key_JAKIM method.
		// Calendar.MONTH is zero-based, hence the +1, and index 1 of the result is compared with
		// subuh_time.
		int[] t = CariMasjidConstants.getPrayerTimes(4.5833, 114.2333, 8, now.get(Calendar.YEAR),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH), "key_JAKIM");
		assertEquals(CariMasjidConstants.formatMinutes(t[1]), text(main, R.id.subuh_time));
	}

	@Test
	public void onePlaceAreaStoresItsPosition() throws Exception {
		// A Kuala Lumpur position is seeded so the test can show that picking a place overwrites
		// it.
		prefs().edit().putString("tempat_gps", "3.1390:101.6869").commit();
		PrefsMenu menu = Robolectric.buildActivity(PrefsMenu.class).setup().get();
		PreferenceActivity loc = (PreferenceActivity) open(menu, "preference_location");
		tap(loc, "preference_manual_location");
		pick(2);
		pick(1);
		pick(2);
		assertEquals("Langkawi", prefs().getString("tempat", ""));
		// The position is stored as "latitude:longitude" with four decimals.
		assertEquals("6.3500:99.8000", prefs().getString("tempat_gps", ""));
	}

	@Test
	public void providerChoiceIsStoredAndClosesTheScreen() throws Exception {
		// The description seeded under the MWL key should become the correction summary once MWL
		// is the chosen provider.
		prefs().edit().putString("correction_subuh_key_MWL_desc", "2 minutes").commit();
		PrefsMenu menu = Robolectric.buildActivity(PrefsMenu.class).setup().get();
		tap(menu, "preference_location");
		// The location screen's controller is kept so that it can be paused and resumed later to
		// reload its titles and summaries.
		ActivityController<? extends Activity> locCtl = controller(shadowOf(menu).getNextStartedActivity());
		PreferenceActivity loc = (PreferenceActivity) locCtl.get();
		tap(loc, "key_provider_auto");
		final PreferenceActivity provider = (PreferenceActivity) open(loc, "key_source_provider_location");
		tap(provider, "key_MWL");
		// The provider checkboxes act as a single choice: checking MWL leaves JAKIM unchecked.
		assertFalse(((CheckBoxPreference) provider.findPreference("key_JAKIM")).isChecked());
		// The provider screen closes itself after a choice, and the test polls because the close
		// may be posted rather than immediate.
		ServerRule.waitFor(provider::isFinishing);
		assertEquals("key_MWL", prefs().getString("key_provider_selected", ""));
		assertEquals("key_MWL", prefs().getString("task_provider", ""));
		locCtl.pause().resume();
		assertEquals(loc.getString(R.string.title_provider_MWL),
				loc.findPreference("key_source_provider_location").getTitle());
		assertEquals("2 minutes", loc.findPreference("correction_subuh").getSummary());
	}

	@Test
	public void reminderChoicesAreSavedForTheReminderService() throws Exception {
		PrefsMenu menu = Robolectric.buildActivity(PrefsMenu.class).setup().get();
		PreferenceActivity rem = (PreferenceActivity) open(menu, "preference_reminder");
		// Every data source gets an empty MediaInfo so that the Robolectric MediaPlayer can
		// prepare any preview the picker plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		tap(rem, "reminder_asar");
		pick(4);
		// The value stored is the picker's own string for the row, not its position: row 4 stores
		// "5" here, and row 2 of dhuha stores "8:00".
		assertEquals("5", prefs().getString("reminder_asar_value", ""));
		tap(rem, "reminder_dhuha");
		pick(2);
		assertEquals("8:00", prefs().getString("reminder_dhuha_value", ""));
		tap(rem, "asar_reminder_ringtone");
		Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
				Settings.System.DEFAULT_NOTIFICATION_URI);
		// This feeds the ringtone picker's result back to the screen as if the user had chosen the
		// default notification sound. The screen must store its URI as a string.
		shadowOf(rem).receiveResult(shadowOf(rem).getNextStartedActivity(), Activity.RESULT_OK, picked);
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI.toString(),
				prefs().getString("asar_reminder_ringtone_value", ""));
	}

	@Test
	public void azanChoicesAreSavedForTheNotificationService() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		PrefsMenu menu = Robolectric.buildActivity(PrefsMenu.class).setup().get();
		PreferenceActivity azan = (PreferenceActivity) open(menu, "preference_audio");
		tap(azan, "subuh_vibrate");
		assertFalse(prefs().getBoolean("subuh_vibrate", true));
		List<ShadowMediaPlayer> previews = new ArrayList<>();
		// Every MediaPlayer created from here on is recorded so that the test can check each
		// preview player's state.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> previews.add(shadow));
		tap(azan, "preference_azan_subuh_muazzin_chk_key");
		pick(0);
		pick(1);
		// Choosing a second muazzin must release the first preview's player, leaving it in state
		// END.
		assertEquals("the first preview's player is let go of", State.END, previews.get(0).getState());
		ok();
		// The muazzin is stored as the picked row's position, here "1".
		assertEquals("1", prefs().getString("preference_azan_subuh_muazzin_chk_key_value", ""));
		// OK with no row tapped keeps the preselected muazzin, not the one tapped for subuh.
		tap(azan, "preference_azan_zohor_muazzin_chk_key");
		ok();
		assertEquals("0", prefs().getString("preference_azan_zohor_muazzin_chk_key_value", ""));
		tap(azan, "preference_azan_subuh_type_key");
		pick(1);
		// The second azan type is stored as "short_azan".
		assertEquals("short_azan", prefs().getString("preference_azan_subuh_type_key_value", ""));
		// OK in the audio picker with no track tapped keeps the default azan.
		tap(azan, "azan_subuh");
		ok();
		assertEquals("Audio : Default", azan.findPreference("azan_subuh").getSummary());
		assertTrue(azan.findPreference("preference_azan_subuh_type_key").isEnabled());
	}

	@Test
	public void aboutShowsTheDeviceAndOpensTheProfile() throws Exception {
		PrefsMenu menu = Robolectric.buildActivity(PrefsMenu.class).setup().get();
		PreferenceActivity about = (PreferenceActivity) open(menu, "preference_about_key");
		// The model summary joins the display-cased manufacturer and the model with a space. The
		// register summary equals the stored deviceid.
		assertEquals(CariMasjidConstants.toDisplayCase(Build.MANUFACTURER) + " " + Build.MODEL,
				about.findPreference("preference_about_model_key").getSummary());
		assertEquals(prefs().getString("deviceid", ""), about.findPreference("preference_about_register_key").getSummary());
		tap(about, "preference_about_developer_twitter_key");
		// The developer row must start a view intent for the profile address.
		assertEquals("https://twitter.com/example_developer", shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void widgetChoiceIsSaved() throws Exception {
		PrefsMenu menu = Robolectric.buildActivity(PrefsMenu.class).setup().get();
		PreferenceActivity widgets = (PreferenceActivity) open(menu, "preference_widgets_screen");
		tap(widgets, "display_subuh_widget_key");
		// One tap turns the subuh widget row off, and the pref then reads false.
		assertFalse(prefs().getBoolean("display_subuh_widget_key", true));
	}
}
