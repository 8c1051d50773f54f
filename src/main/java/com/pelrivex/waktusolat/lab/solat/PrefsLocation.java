/*
 * Shows and edits the location settings: whether the location follows the device or is picked by
 * hand, travel mode, and per-provider minute, hour and daylight corrections to the timetable.
 * Every value lives in the private SharedPreferences file "MyPrefsFile", which the change
 * listeners write and the static getters at the end read back. onCreate loads the preference XML
 * and calls init, which wires the listeners and copies stored values into the widgets. onResume
 * then refreshes the provider title and, for providers other than JAKIM, shows the correction
 * category and forces automatic location on. A manual location is picked through a chain of
 * dialogs (country, state, area, place) that store the chosen indices step by step and finish by
 * flagging a timetable refresh and updating the widget.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;

/**
 * Implements both preference listener interfaces, but here it registers itself only as the click
 * listener of the manual-location screen. The check boxes and lists use the anonymous listeners
 * held in the fields below.
 */
@SuppressWarnings("deprecation")
public class PrefsLocation extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private Button btnBack;

	/**
	 * Opens the country dialog chain when clicked. It is disabled whenever automatic location is
	 * on, and its summary reads "state - place".
	 */
	private PreferenceScreen mManualLocationScreen;
	/**
	 * Locked while travel mode is on, and while a provider other than JAKIM is selected.
	 */
	private CheckBoxPreference mAutoLocation;
	private CheckBoxPreference mTravel;
	/**
	 * The lists below are filled by initList from keys that end in the current provider, so each
	 * provider keeps its own set of corrections.
	 */
	private ListPreference mRemImsakList;
	private ListPreference mRemSubuhList;
	private ListPreference mRemSyurukList;
	private ListPreference mRemDhuhaList;
	private ListPreference mRemZohorList;
	private ListPreference mRemAsarList;
	private ListPreference mRemMaghribList;
	private ListPreference mRemIsyakList;
	private ListPreference mDayLightList;
	private ListPreference mHourList;

	/**
	 * The correction category as found when the screen is built. It is kept so that initCategory
	 * can put it back after it was removed from the root for JAKIM.
	 */
	private PreferenceCategory myPrefCat;
	private CheckBoxPreference mAutoProvider;

	/**
	 * Shows the selected provider's title and summary. It is disabled while automatic provider
	 * choice is on.
	 */
	private PreferenceScreen providerScreen;

	/**
	 * Place names and their GPS strings for the chosen area, split on ", " by selectkawasan.
	 * selecttempat indexes both arrays with the same dialog choice, so the two strings must split
	 * into the same number of parts.
	 */
	private String[] tempats;
	private String[] tempats_gps;

	Context ctx = null;

	LocationInfo locationInfo = null;
	/**
	 * Provider used to build the correction keys. init and onResume refresh it from PrefsProvider,
	 * so the starting value only holds until then.
	 */
	String key_provider_selected = "key_JAKIM";

	/**
	 * Looks up a preference by the string resource that holds its key.
	 */
	private Preference findPreference(int id_res) {
		return findPreference(getString(id_res));
	}

	/**
	 * Must run after addPreferencesFromResource, because every lookup here needs the XML hierarchy
	 * to be loaded.
	 */
	private void init() {
		ctx = this;
		// get SharedPreferences object
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// When no country is stored, Malaysia's default state and area fill the summary.
		String country = settings.getString("country", "malaysia");

		mManualLocationScreen = (PreferenceScreen) findPreference(R.string.preference_manual_location);
		mManualLocationScreen.setOnPreferenceClickListener(this);

		settings.getString("negeri",
				CariMasjidConstants.getDefaultNegeri(country));
		settings.getString("kawasan",
				CariMasjidConstants.getDefaultKawasan(country));

		// The summary reads "state - place". Until a place is stored, it falls back to the
		// country's default state and default area.
		String manual_summary = settings.getString("negeri",
				CariMasjidConstants.getDefaultNegeri(country))
				+ " - "
				+ settings.getString("tempat",
						CariMasjidConstants.getDefaultKawasan(country));
		mManualLocationScreen.setSummary(manual_summary);

		providerScreen = (PreferenceScreen) findPreference(R.string.key_source_provider_location);

		mAutoProvider = (CheckBoxPreference) findPreference(R.string.key_provider_auto);
		mAutoProvider
				.setOnPreferenceChangeListener(mOnPreferenceAutoProviderChangeListener);

		// Automatic provider choice defaults to on, so on first start the provider screen is
		// disabled.
		boolean isAutoProvider = settings
				.getBoolean(mAutoProvider.getKey(), true);
		if (isAutoProvider) {
			providerScreen.setEnabled(false);
		} else {
			providerScreen.setEnabled(true);
		}

		// initial check for auto-location
		mAutoLocation = (CheckBoxPreference) findPreference(R.string.preference_follow_me);
		mAutoLocation.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		// Automatic location defaults to off, which leaves the manual picker enabled.
		boolean isAutoLocation = settings
				.getBoolean(mAutoLocation.getKey(), false);
		mAutoLocation.setChecked(isAutoLocation);
		if (isAutoLocation) {
			mManualLocationScreen.setEnabled(false);
		} else {
			mManualLocationScreen.setEnabled(true);
		}
		// for provider
		myPrefCat = (PreferenceCategory) findPreference(R.string.key_correction_category);
		// Read here so that the forced-auto check below and the later correction keys use the same
		// provider.
		key_provider_selected = PrefsProvider.getProviderValue(settings);

		// providers other than JAKIM need auto location
		if (!key_provider_selected.equals(getResources().getString(
				R.string.key_JAKIM))) {
			// Only when automatic location is off does this switch it on, both in storage and in
			// the widget, and start the location library. When it is already on, nothing is
			// restarted.
			if (!isAutoLocation) {
				settings.edit().putBoolean("preference_auto_location", true)
						.apply();
				com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary
						.startAlarmAndListener(getBaseContext());

				mManualLocationScreen.setEnabled(false);
				mAutoLocation.setChecked(true);
			}
			// Locked in both branches, so a non-JAKIM provider cannot be switched back to manual
			// location from this box.
			mAutoLocation.setEnabled(false);
		} else {
			mAutoLocation.setEnabled(true);
		}

		/**
		 * -------------- TRAVEL HERE --------------
		 */
		mTravel = (CheckBoxPreference) findPreference(R.string.preference_travel);
		mTravel.setOnPreferenceChangeListener(mOnTravelPreferenceChangeListener);

		// When travel is on, the automatic-location box is also locked; when travel is off, this
		// enables the box. onResume runs after onCreate and sets the box's enabled state again
		// from the provider.
		boolean isTravel = settings.getBoolean(mTravel.getKey(), false);
		mTravel.setChecked(isTravel);
		if (isTravel) {
			mAutoLocation.setEnabled(false);
		} else {
			mAutoLocation.setEnabled(true);
		}

	}

	/**
	 * Handles the automatic-provider check box. A Boolean true, or a string equal to "true"
	 * ignoring case, turns it on and disables the provider screen; any other value turns it off
	 * and enables the screen. The flag is stored under the preference's own key, and returning
	 * true lets the change go through.
	 */
	private Preference.OnPreferenceChangeListener mOnPreferenceAutoProviderChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			CheckBoxPreference chk = (CheckBoxPreference) preference;
			boolean flag = false;
			if (newValue instanceof Boolean) {
				flag = (Boolean) newValue;
				if (flag) {
					flag = true;
					providerScreen.setEnabled(false);
				} else {
					providerScreen.setEnabled(true);
				}
			} else {
				// Example: "TRUE" counts as on, while "yes" or "1" counts as off.
				String str = newValue.toString().toLowerCase();
				if (str.equals("true")) {
					flag = true;
					providerScreen.setEnabled(false);
				} else {
					providerScreen.setEnabled(true);
				}
			}
			// Set explicitly so that the box matches the stored flag even when the input was a
			// string.
			chk.setChecked(flag);

			SharedPreferences settings = getSharedPreferences(
					"MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(preference.getKey(), flag);
			editor.apply(); // apply async, commit sync

			return true;
		}
	};

	/**
	 * Handles the automatic-location check box. Turning it on disables the manual picker, restarts
	 * the location library's alarm and listener, and warns when GPS or network location is off.
	 * Turning it off enables the picker again and stops the library. The flag is stored in
	 * MyPrefsFile.
	 */
	private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			CheckBoxPreference chk = (CheckBoxPreference) preference;
			boolean flag = false;
			if (newValue instanceof Boolean) {
				flag = (Boolean) newValue;
				if (flag) {
					flag = true;
					mManualLocationScreen.setEnabled(false);

					// stop from running if already started then start
					com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary
							.stopAlarmAndListener(getBaseContext());
					com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary
							.startAlarmAndListener(getBaseContext());
					// The alert comes after the library restart, so tracking is started whether or
					// not the user acts on the prompt.
					showLocationServicesAlert();
				} else {
					mManualLocationScreen.setEnabled(true);
					com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary
							.stopAlarmAndListener(getBaseContext());
				}
			} else {
				// String input takes the same branches; only "true", ignoring case, switches the
				// box on.
				String str = newValue.toString().toLowerCase();
				if (str.equals("true")) {
					flag = true;
					mManualLocationScreen.setEnabled(false);

					// stop from running if already started then start
					com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary
							.stopAlarmAndListener(getBaseContext());
					com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary
							.startAlarmAndListener(getBaseContext());
					showLocationServicesAlert();
				} else {
					mManualLocationScreen.setEnabled(true);
					com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary
							.stopAlarmAndListener(getBaseContext());
				}
			}
			chk.setChecked(flag);

			SharedPreferences settings = getSharedPreferences(
					"MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(preference.getKey(), flag);
			editor.putString("task", "auto_location");
			editor.apply(); // apply async, commit sync

			return true;
		}
	};

	/**
	 * Travel mode forces automatic location on and locks both it and the manual picker. Switching
	 * travel off unlocks the checkbox, unless a provider other than JAKIM keeps it locked, and
	 * leaves it checked.
	 */
	private Preference.OnPreferenceChangeListener mOnTravelPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			CheckBoxPreference chk = (CheckBoxPreference) preference;
			// For input that is neither Boolean true nor the string "true", flag stays false, so
			// travel is stored as off.
			boolean flag = false;
			if (newValue instanceof Boolean) {
				flag = (Boolean) newValue;
				if (flag) {
					flag = true;
					// travel enabled block the following
					mAutoLocation.setChecked(true);

					mAutoLocation.setEnabled(false);
					mManualLocationScreen.setEnabled(false);
				} else {
					// The manual picker is not touched here. It stays disabled when travel turns
					// off, because the automatic-location box remains checked.
					mAutoLocation.setEnabled(key_provider_selected.equals(getResources().getString(
							R.string.key_JAKIM)));
				}
			} else {
				String str = newValue.toString().toLowerCase();
				if (str.equals("true")) {
					flag = true;
					// travel enabled block the following
					mAutoLocation.setChecked(true);

					mAutoLocation.setEnabled(false);
					mManualLocationScreen.setEnabled(false);
				} else {
					mAutoLocation.setEnabled(key_provider_selected.equals(getResources().getString(
							R.string.key_JAKIM)));
				}
			}
			chk.setChecked(flag);

			SharedPreferences settings = getSharedPreferences(
					"MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(preference.getKey(), flag);
			// "taskTravel" is a separate key from "task", so a travel change does not overwrite
			// the task name written by the automatic-location listener.
			editor.putString("taskTravel", "travel");
			editor.apply(); // apply async, commit sync

			return true;
		}
	};

	/**
	 * Shows a dialog when either GPS or network location is off, not only when both are; for
	 * example, GPS on with network off still shows it. OK opens the system location settings, and
	 * if no activity handles that intent the error is only logged.
	 */
	private void showLocationServicesAlert() {

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = lm
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		boolean network_enabled = lm
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!gps_enabled || !network_enabled) {
			// notify user
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Location Services Not Active");
			dialog.setMessage("Please enable Location Services and GPS");
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							Intent myIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							try {
								startActivity(myIntent);
							} catch (ActivityNotFoundException anf) {
								anf.printStackTrace();
							}
						}
					});
			Dialog alertDialog = dialog.create();
			// Touching outside does not close the dialog; the OK button or the back key dismisses
			// it.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	/**
	 * Shows the correction category only for providers other than JAKIM. For JAKIM it removes the
	 * category if present. Otherwise it re-adds the instance saved by init when the lookup finds
	 * none, then fills the lists from that provider's stored values.
	 */
	private void initCategory(SharedPreferences settings) {
		PreferenceScreen root = (PreferenceScreen) findPreference("preferenceScreenLocationKey");
		PreferenceCategory testCat = (PreferenceCategory) findPreference(R.string.key_correction_category);
		// No stored provider counts as JAKIM, as everywhere else the provider is read.
		String value = PrefsProvider.getProviderValue(settings);
		if (value
				.equals(getResources().getString(R.string.key_JAKIM))) {
			// The null checks mean that a removed category is not removed again and a present one
			// is not added twice across repeated onResume calls.
			if (testCat != null) {
				root.removePreference(testCat);
			}
		} else {
			if (testCat == null) {
				// Re-added before initList, so findPreference can reach the lists inside it again.
				root.addPreference(myPrefCat);
			}
			initList(settings);

		}
	}

	/**
	 * Loads each list's summary and value from keys of the form correction_<time>_<provider>_desc
	 * and _value. Defaults are "0 minute" and "0", "Auto" and "0" for daylight, and "0 hour" and
	 * "0" for hour. The change listeners build the same keys from preference.getKey(), so each
	 * list's XML key must equal the literal prefix used here, e.g. correction_subuh, or
	 * correction_isya for Isyak.
	 */
	private void initList(SharedPreferences settings) {
		// Imsak
		mRemImsakList = (ListPreference) findPreference(R.string.imsak_correction);
		mRemImsakList
				.setOnPreferenceChangeListener(mOnPreferenceCorrectionChangeListener);
		mRemImsakList.setSummary(settings.getString("correction_imsak_"
				+ key_provider_selected + "_desc", "0 minute"));
		mRemImsakList.setValue(settings.getString("correction_imsak_"
				+ key_provider_selected + "_value", "0"));

		// Subuh
		mRemSubuhList = (ListPreference) findPreference(R.string.subuh_correction);
		mRemSubuhList
				.setOnPreferenceChangeListener(mOnPreferenceCorrectionChangeListener);
		mRemSubuhList.setSummary(settings.getString("correction_subuh_"
				+ key_provider_selected + "_desc", "0 minute"));
		mRemSubuhList.setValue(settings.getString("correction_subuh_"
				+ key_provider_selected + "_value", "0"));

		// Syuruk
		mRemSyurukList = (ListPreference) findPreference(R.string.syuruk_correction);
		mRemSyurukList
				.setOnPreferenceChangeListener(mOnPreferenceCorrectionChangeListener);
		mRemSyurukList.setSummary(settings.getString("correction_syuruk_"
				+ key_provider_selected + "_desc", "0 minute"));
		mRemSyurukList.setValue(settings.getString("correction_syuruk_"
				+ key_provider_selected + "_value", "0"));

		// Dhuha
		mRemDhuhaList = (ListPreference) findPreference(R.string.dhuha_correction);
		mRemDhuhaList
				.setOnPreferenceChangeListener(mOnPreferenceCorrectionChangeListener);
		mRemDhuhaList.setSummary(settings.getString("correction_dhuha_"
				+ key_provider_selected + "_desc", "0 minute"));
		mRemDhuhaList.setValue(settings.getString("correction_dhuha_"
				+ key_provider_selected + "_value", "0"));

		// Zohor
		mRemZohorList = (ListPreference) findPreference(R.string.zohor_correction);
		mRemZohorList
				.setOnPreferenceChangeListener(mOnPreferenceCorrectionChangeListener);
		mRemZohorList.setSummary(settings.getString("correction_zohor_"
				+ key_provider_selected + "_desc", "0 minute"));
		mRemZohorList.setValue(settings.getString("correction_zohor_"
				+ key_provider_selected + "_value", "0"));

		// Asar
		mRemAsarList = (ListPreference) findPreference(R.string.asar_correction);
		mRemAsarList
				.setOnPreferenceChangeListener(mOnPreferenceCorrectionChangeListener);
		mRemAsarList.setSummary(settings.getString("correction_asar_"
				+ key_provider_selected + "_desc", "0 minute"));
		mRemAsarList.setValue(settings.getString("correction_asar_"
				+ key_provider_selected + "_value", "0"));

		// Maghrib
		mRemMaghribList = (ListPreference) findPreference(R.string.maghrib_correction);
		mRemMaghribList
				.setOnPreferenceChangeListener(mOnPreferenceCorrectionChangeListener);
		mRemMaghribList.setSummary(settings.getString("correction_maghrib_"
				+ key_provider_selected + "_desc", "0 minute"));
		mRemMaghribList.setValue(settings.getString("correction_maghrib_"
				+ key_provider_selected + "_value", "0"));

		// Isyak
		mRemIsyakList = (ListPreference) findPreference(R.string.isya_correction);
		mRemIsyakList
				.setOnPreferenceChangeListener(mOnPreferenceCorrectionChangeListener);
		mRemIsyakList.setSummary(settings.getString("correction_isya_"
				+ key_provider_selected + "_desc", "0 minute"));
		mRemIsyakList.setValue(settings.getString("correction_isya_"
				+ key_provider_selected + "_value", "0"));

		// DayLight
		mDayLightList = (ListPreference) findPreference(R.string.daylight_correction);
		// Daylight and hour get their own listeners because their value "0" has a fixed label.
		mDayLightList
				.setOnPreferenceChangeListener(mOnPreferenceDaylightChangeListener);
		mDayLightList.setSummary(settings.getString("correction_daylight_"
				+ key_provider_selected + "_desc", "Auto"));
		mDayLightList.setValue(settings.getString("correction_daylight_"
				+ key_provider_selected + "_value", "0"));

		// Hour
		mHourList = (ListPreference) findPreference(R.string.hour_correction);
		mHourList.setOnPreferenceChangeListener(mOnPreferenceHourChangeListener);
		mHourList.setSummary(settings.getString("correction_hour_"
				+ key_provider_selected + "_desc", "0 hour"));
		mHourList.setValue(settings.getString("correction_hour_"
				+ key_provider_selected + "_value", "0"));

	}

	/**
	 * Stores the chosen minute correction for the current provider. The list only offers its own
	 * entry values, so the index found for newValue picks the matching label. Example: value "5"
	 * with label "5 minutes" is saved as correction_subuh_<provider>_value = "5" and _desc = "5
	 * minutes", and getCorrectionMinute later parses that value to 5. task_correction is set to
	 * updateCorrection.
	 */
	private Preference.OnPreferenceChangeListener mOnPreferenceCorrectionChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			String remVal;
			ListPreference listpreference = (ListPreference) preference;
			int i = listpreference.findIndexOfValue((String) newValue);
			CharSequence[] allTimes = listpreference.getEntries();
			CharSequence[] allValues = listpreference.getEntryValues();

			// Both arrays are indexed with the same i, so entries and entry values must be defined
			// in matching order.
			remVal = (String) allValues[i];
			listpreference.setValue(remVal);
			listpreference.setSummary((String) allTimes[i]);

			SharedPreferences settings = getSharedPreferences(
					"MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString(preference.getKey() + "_"
					+ key_provider_selected + "_desc",
					(String) allTimes[i]);
			editor.putString(preference.getKey() + "_"
					+ key_provider_selected + "_value", remVal);
			editor.putString("task_correction", "updateCorrection");

			editor.apply(); // apply async, commit sync

			return true;
		}
	};

	/**
	 * Works like the minute listener, except that value "0" is labelled "Auto" whatever its entry
	 * text says, matching initList's default. task_correction becomes updateDaylight.
	 */
	private Preference.OnPreferenceChangeListener mOnPreferenceDaylightChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			String remVal;
			ListPreference listpreference = (ListPreference) preference;
			int i = listpreference.findIndexOfValue((String) newValue);
			CharSequence[] allTimes = listpreference.getEntries();
			CharSequence[] allValues = listpreference.getEntryValues();

			remVal = (String) allValues[i];
			listpreference.setValue(remVal);
			listpreference.setSummary(remVal.equals("0") ? "Auto"
					: (String) allTimes[i]);

			SharedPreferences settings = getSharedPreferences(
					"MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString(preference.getKey() + "_"
					+ key_provider_selected + "_desc",
					remVal.equals("0") ? "Auto" : (String) allTimes[i]);
			editor.putString(preference.getKey() + "_"
					+ key_provider_selected + "_value", remVal);
			editor.putString("task_correction", "updateDaylight");

			editor.apply(); // apply async, commit sync

			return true;
		}
	};

	/**
	 * Same pattern for the hour correction: value "0" is always labelled "0 hour", and
	 * task_correction becomes updateHour.
	 */
	private Preference.OnPreferenceChangeListener mOnPreferenceHourChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			String remVal;
			ListPreference listpreference = (ListPreference) preference;
			int i = listpreference.findIndexOfValue((String) newValue);
			CharSequence[] allTimes = listpreference.getEntries();
			CharSequence[] allValues = listpreference.getEntryValues();

			remVal = (String) allValues[i];
			listpreference.setValue(remVal);
			listpreference.setSummary(remVal.equals("0") ? "0 hour"
					: (String) allTimes[i]);

			SharedPreferences settings = getSharedPreferences(
					"MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			editor.putString(preference.getKey() + "_"
					+ key_provider_selected + "_desc",
					remVal.equals("0") ? "0 hour" : (String) allTimes[i]);
			editor.putString(preference.getKey() + "_"
					+ key_provider_selected + "_value", remVal);
			editor.putString("task_correction", "updateHour");

			editor.apply(); // apply async, commit sync

			return true;
		}
	};

	/**
	 * Sets the provider screen's title and summary from the stored provider string. Empty or JAKIM
	 * shows the JAKIM texts, and each other known key gets its own pair. An unrecognised value
	 * leaves the previous title and summary in place.
	 */
	private void displayTitleSummary(SharedPreferences settings) {
		providerScreen = (PreferenceScreen) findPreference(R.string.key_source_provider_location);

		// Read directly rather than through PrefsProvider.getProviderValue; the empty default is
		// treated as JAKIM below.
		String value = settings.getString("key_provider_selected", "");

		if (value.isEmpty()
				|| value.equals(getResources().getString(
						R.string.key_JAKIM))) {

			providerScreen.setTitle(getResources().getString(
					R.string.title_provider_JAKIM));
			providerScreen.setSummary(getResources().getString(
					R.string.summary_provider_JAKIM));

		} else {

			if (value
					.equals(getResources().getString(R.string.key_MWL))) {
				providerScreen.setTitle(getResources().getString(
						R.string.title_provider_MWL));
				providerScreen.setSummary(getResources().getString(
						R.string.summary_provider_MWL));
			} else if (value.equals(getResources().getString(
					R.string.key_ISNA))) {
				providerScreen.setTitle(getResources().getString(
						R.string.title_provider_ISNA));
				providerScreen.setSummary(getResources().getString(
						R.string.summary_provider_ISNA));
			} else if (value.equals(getResources().getString(
					R.string.key_EGAS))) {
				providerScreen.setTitle(getResources().getString(
						R.string.title_provider_EGAS));
				providerScreen.setSummary(getResources().getString(
						R.string.summary_provider_EGAS));
			} else if (value.equals(getResources().getString(
					R.string.key_OAQU))) {
				providerScreen.setTitle(getResources().getString(
						R.string.title_provider_OAQU));
				providerScreen.setSummary(getResources().getString(
						R.string.summary_provider_OAQU));
			} else if (value.equals(getResources().getString(
					R.string.key_UISKS))) {
				providerScreen.setTitle(getResources().getString(
						R.string.title_provider_UISKS));
				providerScreen.setSummary(getResources().getString(
						R.string.summary_provider_UISKS));
			} else if (value.equals(getResources().getString(
					R.string.key_UISKH))) {
				providerScreen.setTitle(getResources().getString(
						R.string.title_provider_UISKH));
				providerScreen.setSummary(getResources().getString(
						R.string.summary_provider_UISKH));
			} else if (value.equals(getResources().getString(
					R.string.key_DIYANET))) {
				providerScreen.setTitle(getResources().getString(
						R.string.title_provider_DIYANET));
				providerScreen.setSummary(getResources().getString(
						R.string.summary_provider_DIYANET));
			}
		}
	}

	/**
	 * Runs after onCreate and on every return to the screen. It rebuilds the provider title, the
	 * correction category and the forced-auto rule from storage.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		try {
			SharedPreferences settings = getSharedPreferences(
					"MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			displayTitleSummary(settings);

			// This is the stored flag, not the check box's current state.
			boolean flagAuto = settings.getBoolean("preference_auto_location",
					false);
			// Refreshed before the corrections and the check because the correction keys and the
			// forced-auto rule both depend on the current provider.
			key_provider_selected = PrefsProvider.getProviderValue(settings);

			initCategory(settings);

			// Same rule as in init: a provider other than JAKIM switches automatic location on
			// once and locks the box.
			if (!key_provider_selected.equals(getResources().getString(
					R.string.key_JAKIM))) {
				if (!flagAuto) {
					editor.putBoolean("preference_auto_location", true);
					editor.apply();

					com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary
							.startAlarmAndListener(getBaseContext());

					mManualLocationScreen.setEnabled(false);
					mAutoLocation.setChecked(true);
				}
				mAutoLocation.setEnabled(false);
			} else {
				mAutoLocation.setEnabled(true);
			}

		} catch (Exception e) {
			// Any failure is only logged, and the screen keeps whatever state was set up before
			// it.
			e.printStackTrace();
		}

	}

	/**
	 * Entry point of the manual-location chain, reached from onPreferenceClick.
	 */
	protected void onClickManualLocation() {
		openNegaraDialog();
	}

	/**
	 * First step of the chain: lists CariMasjidConstants.negara and passes the tapped index to
	 * selectnegara.
	 */
	private void openNegaraDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_negeri_default).setItems(
				CariMasjidConstants.negara, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						selectnegara(i);
					}
				});
		builder.show();
	}

	/**
	 * Stores the country index as negara_d and opens the state dialog. The switch maps indices 0
	 * to 3 to brunei, indonesia, malaysia and singapore, so the order of
	 * CariMasjidConstants.negara must match. Any other index is stored but opens nothing.
	 */
	private void selectnegara(int i) {
		SharedPreferences settings = getSharedPreferences(
				"MyPrefsFile", PrefsLocation.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("negara_d", i);
		editor.apply(); // apply async, commit sync
		switch (i) {
		case 0:
			openNegeriDialog("brunei");
			break;

		case 1:
			openNegeriDialog("indonesia");
			break;

		case 2:
			openNegeriDialog("malaysia");
			break;

		case 3:
			openNegeriDialog("singapore");
			break;

		default:
			break;
		}
	}

	/**
	 * Lists the country's states, and Back returns to the country dialog. country is final so the
	 * click handlers can pass it on.
	 */
	private void openNegeriDialog(final String country) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_negeri_default)
				.setItems(CariMasjidConstants.getDefaultNegeriArray(country),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {
								selectnegeri(i, country);
							}
						})
				.setNeutralButton("Back", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						openNegaraDialog();
					}
				});
		builder.show();
	}

	/**
	 * Stores the state index as negeri_d, then branches by country. Indonesia and Brunei skip the
	 * area step by taking area 0 and go straight to the place dialog. Singapore takes area 0 and
	 * place 0 with no further dialog. Malaysia, and any other name, opens the area dialog.
	 */
	private void selectnegeri(int i, final String country) {
		SharedPreferences settings = getSharedPreferences(
				"MyPrefsFile", PrefsLocation.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("negeri_d", i);
		if (country.equals("indonesia") || country.equals("brunei")) {
			editor.apply(); // apply async, commit sync
			selectkawasan(0, country);
			// selectkawasan must run first, because it fills tempats, which the place dialog
			// lists.
			openTempatDialog(country);
		} else if (country.equals("singapore")) {
			editor.putString("country", country);
			editor.apply(); // apply async, commit sync
			selectkawasan(0, country);
			// Place 0 indexes the tempats that selectkawasan has just set.
			selecttempat(0, country);
		}
		else {
			editor.apply(); // apply async, commit sync
			openKawasanDialog(country);
		}
	}

	/**
	 * Lists the area names for the state stored in negeri_d. That index is read back right after
	 * selectnegeri's apply; this works because apply updates the in-memory values at once, even
	 * though the disk write happens later.
	 */
	private void openKawasanDialog(final String country) {
		final SharedPreferences settings = getSharedPreferences(
				"MyPrefsFile", PrefsLocation.MODE_PRIVATE);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_kawasan_default)
				.setItems(
						CariMasjidConstants.getDefaultNamaKawasanArray(country)[(int) settings
								.getLong("negeri_d", 0)],
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialoginterface,
									int i) {
								selectkawasan(i, country);
							}
						})
				.setNeutralButton("Back", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						openNegeriDialog(country);
					}
				});
		builder.show();
	}

	/**
	 * Stores the area index and the area's code, name, GPS string and state name, all taken from
	 * CariMasjidConstants arrays at [state][area]. It then splits the name and the GPS string on
	 * ", " into tempats and tempats_gps.
	 */
	private void selectkawasan(int i, String country) {
		SharedPreferences settings = getSharedPreferences(
				"MyPrefsFile", PrefsLocation.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("kawasan_d", i);

		// Read back after the negeri_d write, relying on apply updating memory at once.
		int negeriIdx = (int) settings.getLong("negeri_d", 0);

		String kod_kawasan = CariMasjidConstants.getDefaultKodKawasanArray(country)[negeriIdx][i];
		editor.putString("kod_kawasan", kod_kawasan);
		String kawasan = CariMasjidConstants.getDefaultNamaKawasanArray(country)[negeriIdx][i];
		editor.putString("kawasan", kawasan);

		String kawasan_gps = CariMasjidConstants.getDefaultGpsKawasanArray(country)[negeriIdx][i];
		editor.putString("kawasan_gps", kawasan_gps);

		String negeri = CariMasjidConstants.getDefaultNegeriArray(country)[negeriIdx];
		editor.putString("negeri", negeri);
		editor.apply(); // apply async, commit sync

		// Example: an area named "A, B" gives tempats {"A", "B"}, while an area with a single name
		// gives a one-element array.
		tempats = kawasan.split(", ");
		tempats_gps = kawasan_gps.split(", ");

		// Only Malaysia decides here. More than one place opens the place dialog; exactly one
		// completes the choice, with the area name as the place and place index 0. For other
		// countries, selectnegeri continues the chain after this returns.
		if (country.equals("malaysia")) {
			if (tempats.length > 1) {
				openTempatDialog(country);
			} else {
				settings = getSharedPreferences(
						"MyPrefsFile",
						PrefsLocation.MODE_PRIVATE);
				editor = settings.edit();

				editor.putString("country", country);
				editor.putString("tempat", kawasan);
				editor.putString("tempat_gps", kawasan_gps);

				String manual_summary = negeri
						+ " - " + kawasan;
				mManualLocationScreen.setSummary(manual_summary);

				// Copies the working *_d indices into the *_idx ints that record the completed
				// choice.
				editor.putInt("negeri_idx",
						(int) settings.getLong("negeri_d", 0));
				editor.putInt("kawasan_idx",
						(int) settings.getLong("kawasan_d", 0));
				editor.putInt("tempat_idx", 0);
				editor.putInt("tempat_gps_idx", 0);

				editor.apply(); // apply async, commit sync

				reInit();
			}
		}
	}

	/**
	 * Flags the timetable for an update through reset, updatetime and task=updateJadualByTask,
	 * then asks CariMasjidConstants to update the widget. It is called once a manual location has
	 * been fully chosen.
	 */
	private void reInit() {
		SharedPreferences settings = getSharedPreferences(
				"MyPrefsFile", PrefsLocation.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("reset", true);
		editor.putBoolean("updatetime", true);
		editor.putString("task", "updateJadualByTask");
		editor.apply(); // apply async, commit sync

		CariMasjidConstants.UpdateWidgetTask(getApplicationContext());
	}

	/**
	 * Completes the manual choice. It stores the country and place index i for both the place and
	 * the GPS place, saves the name and GPS string at i, updates the summary, copies the indices
	 * into the *_idx ints and calls reInit.
	 */
	private void selecttempat(int i, String country) {
		SharedPreferences settings = getSharedPreferences(
				"MyPrefsFile", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("country", country);
		editor.putLong("tempat_d", i);
		editor.putLong("tempat_gps_d", i);
		editor.apply(); // apply async, commit sync

		// A second editor on the same file. The earlier apply has already updated memory, so the
		// getLong reads below see tempat_d and tempat_gps_d.
		settings = getSharedPreferences("MyPrefsFile",
				MODE_PRIVATE);
		editor = settings.edit();

		editor.putString("tempat", tempats[i]);
		editor.putString("tempat_gps", tempats_gps[i]);

		// selectkawasan stored the state name earlier in the chain; the country default is only a
		// fallback.
		String negeri = settings.getString("negeri", CariMasjidConstants.getDefaultNegeri(country));
		String manual_summary = negeri + " - "
				+ tempats[i];
		mManualLocationScreen.setSummary(manual_summary);

		// save the indexes
		editor.putInt("negeri_idx", (int) settings.getLong("negeri_d", 0));
		editor.putInt("kawasan_idx", (int) settings.getLong("kawasan_d", 0));
		editor.putInt("tempat_idx", (int) settings.getLong("tempat_d", 0));
		editor.putInt("tempat_gps_idx", (int) settings.getLong("tempat_gps_d", 0));

		editor.apply(); // apply async, commit sync

		reInit();
	}

	/**
	 * Lists tempats from the last selectkawasan call. Back goes to the state dialog for the
	 * countries that skip the area step, and to the area dialog otherwise.
	 */
	private void openTempatDialog(final String country) {
		getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_tempat_default)
				.setItems(tempats, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						selecttempat(i, country);
					}
				})
				.setNeutralButton("Back", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
							int which) {
						
						if (country.equals("indonesia") || country.equals("brunei") || country.equals("singapore")) {
							openNegeriDialog(country);
						}
						else {
							openKawasanDialog(country);
						}
					}
				});
		builder.show();
	}

	/**
	 * Closes the screen. It is public and takes a View, so a layout can bind it as an onClick
	 * handler.
	 */
	public void onBackClick(View v) {
		finish();
	}

	/**
	 * Builds the custom action-bar header, then loads the preference XML before init, which needs
	 * those preferences to exist.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();

		actionBar.setCustomView(R.layout.header_screen);
		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/"
				+ "Nurkholis.ttf");
		TextView btn = (TextView) actionBar.getCustomView().findViewById(
				R.id.textLogoHeader);
		btn.setTypeface(myTypeface2);
		btn.setText("Location");

		// Setting only this flag shows just the custom view, hiding the default title and icon.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.location_preference);

		init();
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// The stored theme colour, which is empty when none was picked; it is passed to
		// changeHeaderColor.
		String headerColor = settings.getString("preference_theme_value", "");

		try {
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerScreenLayout, headerColor);

			getListView().setBackgroundColor(Color.rgb(255, 255, 255));
			ListView list = getListView();
			list.setDivider(new ColorDrawable(0xFFCCCCCC));
			// density is pixels per dp, so the divider is about one dp thick; for example, density
			// 2.0 gives a 2 px divider.
			list.setDividerHeight((int) getResources().getDisplayMetrics().density);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the same preference XML without any of the activity's listeners or dialog handling.
	 */
	public static class MyPreferenceLocationFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.location_preference);
		}
	}

	/**
	 * Returns the stored minute correction for time name waktu under the current provider; for
	 * example, waktu "subuh" reads correction_subuh_<provider>_value. With nothing stored it
	 * returns 0. The stored string is parsed as an int, so it must hold a plain integer such as
	 * "-2".
	 */
	public static int getCorrectionMinute(SharedPreferences settings,
			String waktu) {
		String key_provider_selected = PrefsProvider
				.getProviderValue(settings);
		return Integer.parseInt(settings.getString("correction_" + waktu + "_"
				+ key_provider_selected + "_value", "0"));
	}

	/**
	 * Hour correction for the current provider, or 0 when unset.
	 */
	public static int getCorrectionHour(SharedPreferences settings) {
		String key_provider_selected = PrefsProvider
				.getProviderValue(settings);
		return Integer.parseInt(settings.getString("correction_hour_"
				+ key_provider_selected + "_value", "0"));
	}

	/**
	 * Daylight value for the current provider; 0 is the value labelled "Auto".
	 */
	public static int getCorrectionDaylight(SharedPreferences settings) {
		String key_provider_selected = PrefsProvider
				.getProviderValue(settings);
		return Integer.parseInt(settings.getString("correction_daylight_"
				+ key_provider_selected + "_value", "0"));
	}

	/**
	 * Read with a default of false when the key was never stored.
	 */
	public static boolean getGps(SharedPreferences settings) {
		return settings.getBoolean("preference_use_gps", false);
	}

	public static boolean getTravel(SharedPreferences settings) {
		return settings.getBoolean("preference_travel", false);
	}

	/**
	 * Dispatches on the preference's order. Order 0 opens the manual-location dialogs and returns
	 * true to mark the click handled; any other order returns false.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean res = false;
		switch (preference.getOrder()) {
		case 0:
			onClickManualLocation();
			res = true;
			break;

		}
		return res;

	}

	/**
	 * Returning false tells the framework to reject the new value for any preference routed here.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean res = false;
		preference.getOrder();
		return res;
	}
}
