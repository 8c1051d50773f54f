/*
 * Shows and stores the prayer-time alert settings: it loads the preference layout, then binds each
 * checkbox or list row to a listener that rewrites the row's summary and copies the new value into
 * the MyPrefsFile shared preferences. Azan audio rows open a dialog of device audio tracks from
 * MediaStore, and muazzin rows open a dialog of bundled muazzin names. Both dialogs preview sound
 * through one shared MediaPlayer field, and their OK buttons persist the pending choice held in
 * fields. init must run after addPreferencesFromResource because it looks up every row by key. The
 * player is stopped on pause and stop and released, with the cursor, on destroy.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;

import java.io.IOException;

public class Prefs extends PreferenceActivity{
	

	private CheckBoxPreference mChkImsak;
	private CheckBoxPreference mChkSyuruk;
	private CheckBoxPreference mChkDhuha;
	private CheckBoxPreference mChkSubuh;
	private CheckBoxPreference mChkZohor;
	private CheckBoxPreference mChkZohorSilent;
	private CheckBoxPreference mChkAsar;
	private CheckBoxPreference mChkMaghrib;
	private CheckBoxPreference mChkIsyak;
	private CheckBoxPreference mChkImsakVibrate;
	private CheckBoxPreference mChkSyurukVibrate;
	private CheckBoxPreference mChkDhuhaVibrate;
	private CheckBoxPreference mChkSubuhVibrate;
	private CheckBoxPreference mChkZohorVibrate;
	private CheckBoxPreference mChkAsarVibrate;
	private CheckBoxPreference mChkMaghribVibrate;
	private CheckBoxPreference mChkIsyakVibrate;
	private CheckBoxPreference mChkSubuhAzan;
	private CheckBoxPreference mChkZohorAzan;
	private CheckBoxPreference mChkAsarAzan;
	private CheckBoxPreference mChkMaghribAzan;
	private CheckBoxPreference mChkIsyakAzan;

	private CheckBoxPreference mChkSubuhMuazzin;
	private CheckBoxPreference mChkZohorMuazzin;
	private CheckBoxPreference mChkAsarMuazzin;
	private CheckBoxPreference mChkMaghribMuazzin;
	private CheckBoxPreference mChkIsyakMuazzin;
	private ListPreference mRemSubuhList;
	private ListPreference mRemZohorList;
	private ListPreference mRemAsarList;
	private ListPreference mRemMaghribList;
	private ListPreference mRemIsyakList;
	private CheckBoxPreference mChkSubuhMasjid;
	private CheckBoxPreference mChkZohorMasjid;
	private CheckBoxPreference mChkAsarMasjid;
	private CheckBoxPreference mChkMaghribMasjid;
	private CheckBoxPreference mChkIsyaMasjid;
	private Button btnBack;
	
	/**
	 * Set to this activity in init; the audio dialog uses it for the content resolver and the
	 * muazzin dialog for the package name in raw resource URIs.
	 */
	Context ctx = null;
	/**
	 * Backs the audio dialog's list; it is kept open while the dialog shows so row taps can read
	 * from it, and it is closed on the next opening or in onDestroy.
	 */
	Cursor mCursor = null;
	/**
	 * mTitle and mPath hold the pending audio choice between a row tap and the OK button.
	 */
	String mTitle;
	String mPath;
	/**
	 * One player serves previews in both dialogs; the muazzin dialog replaces it with a new
	 * instance on each tap.
	 */
	private MediaPlayer mp;
	
	private AlertDialog mp3Dialog;
	private AlertDialog muazzinMp3Dialog;
	private String[] mp3_array;
	/**
	 * The azan row that opened the audio dialog, so OK and Use Default can rewrite that row's
	 * summary.
	 */
	private CheckBoxPreference currentChk;
	private CheckBoxPreference currentMuazzinChk;
	/**
	 * Last azan type picked in any type list; it is overwritten on each change and is not tied to
	 * one prayer.
	 */
	private String remVal = "full_azan";
	private String selectedMuazzinName;
	/**
	 * Index of the muazzin to save on OK; it is seeded with the stored index when the dialog
	 * opens.
	 */
	private int selectedMuaazinValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		android.app.ActionBar actionBar = this.getActionBar();
		actionBar.setCustomView(R.layout.header_screen);
		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(),"fonts/Nurkholis.ttf");
		TextView btn = (TextView) actionBar.getCustomView().findViewById(R.id.textLogoHeader);
		btn.setTypeface(myTypeface2);
		
		btn.setText("Notifications");
		
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		

		// Must come before init, which casts the result of each key lookup into this hierarchy and
		// calls methods on it.
		addPreferencesFromResource(R.xml.settings);
		
		init();
		
		// Created after init, but before any row can be clicked, so both dialogs find a player
		// ready.
		mp = new MediaPlayer();
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// An empty string is passed when no theme has been saved.
		String layColor=settings.getString("preference_theme_value","");
		try {
			// Any exception in header colouring or list styling is only logged, so the screen
			// still opens with whatever styling was applied before the failure.
			CariMasjidConstants.changeHeaderColor(actionBar,settings,R.id.headerScreenLayout, layColor);
			
			this.getListView().setBackgroundColor(Color.rgb(255, 255, 255));
			
			ListView list = this.getListView();
			list.setDivider(new ColorDrawable(Color.LTGRAY));
			// Density times one gives a one-dp divider, e.g. 2 pixels on a screen with density
			// 2.0.
			list.setDividerHeight((int) getResources().getDisplayMetrics().density);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handles all five azan type lists. It maps the new value to its entry value, then stores the
	 * summary under key_desc and the value under key_value, which init reads back on the next
	 * opening. Only "full_azan" gives "Type : Full Azan"; any other value gives "Type : Short
	 * Azan". Returning true also lets the list keep the new value itself.
	 */
	private Preference.OnPreferenceChangeListener mOnAzanTypePreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			ListPreference listpreference = (ListPreference)preference; 
			int i = listpreference.findIndexOfValue((String) newValue);
			
			remVal = (String)listpreference.getEntryValues()[i];
			listpreference.setValue(remVal);
			
			listpreference.setSummary((remVal.equals("full_azan")?"Type : Full Azan":"Type : Short Azan"));
			
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(preference.getKey()+"_desc",(remVal.equals("full_azan")?"Type : Full Azan":"Type : Short Azan"));
			editor.putString(preference.getKey()+"_value",remVal);
			editor.apply();
			
			return true;
		}
	};
	/**
	 * Shared by the Imsak, Syuruk and Dhuha rows. A Boolean is used as is. Any other value counts
	 * as true only if its text, lowercased, is "true", so "TRUE" enables and "yes" disables. The
	 * result is mirrored into MyPrefsFile under the row's own key.
	 */
	private Preference.OnPreferenceChangeListener mNotiOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			CheckBoxPreference chk = (CheckBoxPreference) preference;
			boolean enabled = false;
			if (newValue instanceof Boolean) {
				enabled = ((Boolean) newValue).booleanValue();
				if (enabled) {
					enabled = true;
					chk.setSummary("Sound : ON");
				} else {
					chk.setSummary("Sound : OFF");
				}
			} else {
				boolean val = newValue.toString().toLowerCase().equals("true");
				if (val) {
					enabled = true;
					chk.setSummary("Sound : ON");
				} else {
					chk.setSummary("Sound : OFF");
				}
			}
			chk.setChecked(enabled);
			
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(preference.getKey(), enabled);
			editor.apply();
			
			return true;
		}
	};
	/**
	 * Same parsing and storing as the notification listener; only the summary label differs, and
	 * it is used by the five prayer sound rows.
	 */
	private Preference.OnPreferenceChangeListener mSoundOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			CheckBoxPreference chk = (CheckBoxPreference) preference;
			boolean enabled = false;
			if (newValue instanceof Boolean) {
				enabled = ((Boolean) newValue).booleanValue();
				if (enabled) {
					enabled = true;
					chk.setSummary("Azan : ON");
				} else {
					chk.setSummary("Azan : OFF");
				}
			} else {
				boolean val = newValue.toString().toLowerCase().equals("true");
				if (val) {
					enabled = true;
					chk.setSummary("Azan : ON");
				} else {
					chk.setSummary("Azan : OFF");
				}
			}
			chk.setChecked(enabled);
			
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(preference.getKey(), enabled);
			editor.apply();
			
			return true;
		}
	};
	/**
	 * Same parsing and storing again, with the Vibrate label, for every vibrate row.
	 */
	private Preference.OnPreferenceChangeListener mVibrateOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			CheckBoxPreference chk = (CheckBoxPreference) preference;
			boolean enabled = false;
			if (newValue instanceof Boolean) {
				enabled = ((Boolean) newValue).booleanValue();
				if (enabled) {
					enabled = true;
					chk.setSummary("Vibrate : ON");
				} else {
					chk.setSummary("Vibrate : OFF");
				}
			} else {
				boolean val = newValue.toString().toLowerCase().equals("true");
				if (val) {
					enabled = true;
					chk.setSummary("Vibrate : ON");
				} else {
					chk.setSummary("Vibrate : OFF");
				}
			}
			
			chk.setChecked(enabled);
			
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(preference.getKey(), enabled);
			editor.apply();
			
			return true;
		}
	};
	/**
	 * Records which row was clicked before opening the dialog, because the dialog's buttons read
	 * currentChk rather than receiving the row.
	 */
	private Preference.OnPreferenceClickListener mDialogOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference chk = (CheckBoxPreference) preference;
			currentChk = chk;
			
			// The row's key becomes the prefix of the stored path and title keys, e.g. key_path
			// and key_path_title.
			openMp3Dialog(preference.getKey());
			return true;
		}
	};
	/**
	 * Same as the audio click listener, but for muazzin rows, recorded in currentMuazzinChk.
	 */
	private Preference.OnPreferenceClickListener mMuazzinDialogOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			CheckBoxPreference chk = (CheckBoxPreference) preference;
			currentMuazzinChk = chk;
			
			openMuazzinMp3Dialog(preference.getKey());
			return true;
		}
	};
	/**
	 * Unlike the other checkbox listeners, this one writes a fixed key, preference_silent_friday,
	 * and always updates mChkZohorSilent, whichever preference triggered it.
	 */
	private Preference.OnPreferenceChangeListener mOnPreferenceSilentChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			
			boolean enabled = false;
			if (newValue instanceof Boolean) {
				enabled = ((Boolean) newValue).booleanValue();
				if (enabled) {
					enabled = true;
				}
			} else {
				boolean val = newValue.toString().toLowerCase().equals("true");
				if (val) {
					enabled = true;
				}
			}
			
			mChkZohorSilent.setChecked(enabled);
			
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("preference_silent_friday", enabled);
			editor.apply();
			
			return true;
		}
	};
	/**
	 * Same Boolean parsing as the other checkbox listeners, but the summary is left unchanged.
	 */
	private Preference.OnPreferenceChangeListener mOnPreferenceMasjidChangeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			
			CheckBoxPreference chk = (CheckBoxPreference) preference;
			boolean enabled = false;
			if (newValue instanceof Boolean) {
				enabled = ((Boolean) newValue).booleanValue();
				if (enabled) {
					enabled = true;
				}
			} else {
				boolean val = newValue.toString().toLowerCase().equals("true");
				if (val) {
					enabled = true;
				}
			}
			
			chk.setChecked(enabled);
			
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(preference.getKey(), enabled);
			editor.apply();
			
			return true;
		}
	};
	
	/**
	 * value must be a valid index into the muazzin entries array; e.g. 0 gives "Muazzin : "
	 * followed by the first entry.
	 */
	private String getMuazzinP(int value){
		return "Muazzin : "+ getResources().getStringArray(R.array.array_muazzin_entries)[value]; 
	}
	/**
	 * getString turns the resource id into the key text, so the call below resolves to the
	 * inherited String lookup rather than back to this method.
	 */
	private Preference findPreference(int key) {
		return this.findPreference(getString(key));
	}
	
	/**
	 * Each row is wired the same way: look it up, set its summary from stored state, then attach
	 * its listener. Summaries are set before listeners are attached, so setting up the rows does
	 * not write to MyPrefsFile.
	 */
	private void init() {
		
		ctx = this;

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		
		mChkImsak=(CheckBoxPreference) findPreference(R.string.imsak_key);
		validateNoti(mChkImsak);
		mChkImsak.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
		
		mChkSyuruk=(CheckBoxPreference) findPreference(R.string.syuruk_key);
		validateNoti(mChkSyuruk);
		mChkSyuruk.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
		
		mChkDhuha=(CheckBoxPreference) findPreference(R.string.dhuha_key);
		validateNoti(mChkDhuha);
		mChkDhuha.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
		
		mChkSubuh=(CheckBoxPreference) findPreference(R.string.subuh_key);
		validateSound(mChkSubuh);
		mChkSubuh.setOnPreferenceChangeListener(mSoundOnPreferenceChangeListener);
		
		mChkZohor=(CheckBoxPreference) findPreference(R.string.zohor_key);
		validateSound(mChkZohor);
		mChkZohor.setOnPreferenceChangeListener(mSoundOnPreferenceChangeListener);
		
		mChkZohorSilent=(CheckBoxPreference) findPreference(R.string.preference_silent_friday);
		mChkZohorSilent.setOnPreferenceChangeListener(mOnPreferenceSilentChangeListener);
		
		mChkAsar=(CheckBoxPreference) findPreference(R.string.asar_key);
		validateSound(mChkAsar);
		mChkAsar.setOnPreferenceChangeListener(mSoundOnPreferenceChangeListener);
		
		mChkMaghrib=(CheckBoxPreference) findPreference(R.string.maghrib_key);
		validateSound(mChkMaghrib);
		mChkMaghrib.setOnPreferenceChangeListener(mSoundOnPreferenceChangeListener);
		
		mChkIsyak=(CheckBoxPreference) findPreference(R.string.isya_key);
		validateSound(mChkIsyak);
		mChkIsyak.setOnPreferenceChangeListener(mSoundOnPreferenceChangeListener);
		
		mChkSubuhAzan=(CheckBoxPreference) findPreference(R.string.subuh_azan_key);
		mChkSubuhAzan.setOnPreferenceClickListener(mDialogOnPreferenceClickListener);
		// The summary shows the stored track title, or "Default" when none has been saved.
		mChkSubuhAzan.setSummary("Audio : "+settings.getString("azan_subuh_path_title", "Default"));
		
		mChkZohorAzan=(CheckBoxPreference) findPreference(R.string.zohor_azan_key);
		mChkZohorAzan.setOnPreferenceClickListener(mDialogOnPreferenceClickListener);
		mChkZohorAzan.setSummary("Audio : "+settings.getString("azan_zohor_path_title", "Default"));
		
		mChkAsarAzan=(CheckBoxPreference) findPreference(R.string.asar_azan_key);
		mChkAsarAzan.setOnPreferenceClickListener(mDialogOnPreferenceClickListener);
		mChkAsarAzan.setSummary("Audio : "+settings.getString("azan_asar_path_title", "Default"));
		
		mChkMaghribAzan=(CheckBoxPreference) findPreference(R.string.maghrib_azan_key);
		mChkMaghribAzan.setOnPreferenceClickListener(mDialogOnPreferenceClickListener);
		mChkMaghribAzan.setSummary("Audio : "+settings.getString("azan_maghrib_path_title", "Default"));
		
		mChkIsyakAzan=(CheckBoxPreference) findPreference(R.string.isya_azan_key);
		mChkIsyakAzan.setOnPreferenceClickListener(mDialogOnPreferenceClickListener);
		mChkIsyakAzan.setSummary("Audio : "+settings.getString("azan_isya_path_title", "Default"));
		
		mChkImsakVibrate=(CheckBoxPreference) findPreference(R.string.imsak_vibrate_key);
		validateVibrate(mChkImsakVibrate);
		mChkImsakVibrate.setOnPreferenceChangeListener(mVibrateOnPreferenceChangeListener);
		
		
		
		
		mChkSubuhVibrate=(CheckBoxPreference) findPreference(R.string.subuh_vibrate_key);
		validateVibrate(mChkSubuhVibrate);
		mChkSubuhVibrate.setOnPreferenceChangeListener(mVibrateOnPreferenceChangeListener);
		
		mChkSyurukVibrate=(CheckBoxPreference) findPreference(R.string.syuruk_vibrate_key);
		validateVibrate(mChkSyurukVibrate);
		mChkSyurukVibrate.setOnPreferenceChangeListener(mVibrateOnPreferenceChangeListener);
		
		mChkDhuhaVibrate=(CheckBoxPreference) findPreference(R.string.dhuha_vibrate_key);
		validateVibrate(mChkDhuhaVibrate);
		mChkDhuhaVibrate.setOnPreferenceChangeListener(mVibrateOnPreferenceChangeListener);
		
		mChkZohorVibrate=(CheckBoxPreference) findPreference(R.string.zohor_vibrate_key);
		validateVibrate(mChkZohorVibrate);
		mChkZohorVibrate.setOnPreferenceChangeListener(mVibrateOnPreferenceChangeListener);
		
		
		mChkAsarVibrate=(CheckBoxPreference) findPreference(R.string.asar_vibrate_key);
		validateVibrate(mChkAsarVibrate);
		mChkAsarVibrate.setOnPreferenceChangeListener(mVibrateOnPreferenceChangeListener);

		mChkMaghribVibrate=(CheckBoxPreference) findPreference(R.string.maghrib_vibrate_key);
		validateVibrate(mChkMaghribVibrate);
		mChkMaghribVibrate.setOnPreferenceChangeListener(mVibrateOnPreferenceChangeListener);

		mChkIsyakVibrate=(CheckBoxPreference) findPreference(R.string.isya_vibrate_key);
		validateVibrate(mChkIsyakVibrate);
		mChkIsyakVibrate.setOnPreferenceChangeListener(mVibrateOnPreferenceChangeListener);

		
		
		mChkSubuhMuazzin=(CheckBoxPreference) findPreference(R.string.preference_azan_subuh_muazzin_chk_key);
		mChkSubuhMuazzin.setOnPreferenceClickListener(mMuazzinDialogOnPreferenceClickListener);
		// With no stored description, the summary falls back to the first muazzin, matching the
		// "0" default used when the dialog preselects a row.
		mChkSubuhMuazzin.setSummary(settings.getString("preference_azan_subuh_muazzin_chk_key_desc", getMuazzinP(0)));
		// The waktu argument is the bare prayer name, because validateMuazzinType builds the
		// azan_<waktu>_path_title key itself.
		validateMuazzinType(settings, mChkSubuhMuazzin, "subuh");
		
		mChkZohorMuazzin=(CheckBoxPreference) findPreference(R.string.preference_azan_zohor_muazzin_chk_key);
		mChkZohorMuazzin.setOnPreferenceClickListener(mMuazzinDialogOnPreferenceClickListener);
		mChkZohorMuazzin.setSummary(settings.getString("preference_azan_zohor_muazzin_chk_key_desc", getMuazzinP(0)));
		validateMuazzinType(settings, mChkZohorMuazzin, "zohor");
		
		mChkAsarMuazzin=(CheckBoxPreference) findPreference(R.string.preference_azan_asar_muazzin_chk_key);
		mChkAsarMuazzin.setOnPreferenceClickListener(mMuazzinDialogOnPreferenceClickListener);
		mChkAsarMuazzin.setSummary(settings.getString("preference_azan_asar_muazzin_chk_key_desc", getMuazzinP(0)));
		validateMuazzinType(settings, mChkAsarMuazzin, "asar");
		
		mChkMaghribMuazzin=(CheckBoxPreference) findPreference(R.string.preference_azan_maghrib_muazzin_chk_key);
		mChkMaghribMuazzin.setOnPreferenceClickListener(mMuazzinDialogOnPreferenceClickListener);
		mChkMaghribMuazzin.setSummary(settings.getString("preference_azan_maghrib_muazzin_chk_key_desc", getMuazzinP(0)));
		validateMuazzinType(settings, mChkMaghribMuazzin, "maghrib");
		
		mChkIsyakMuazzin=(CheckBoxPreference) findPreference(R.string.preference_azan_isya_muazzin_chk_key);
		mChkIsyakMuazzin.setOnPreferenceClickListener(mMuazzinDialogOnPreferenceClickListener);
		mChkIsyakMuazzin.setSummary(settings.getString("preference_azan_isya_muazzin_chk_key_desc", getMuazzinP(0)));
		validateMuazzinType(settings, mChkIsyakMuazzin, "isya");

		mRemSubuhList =(ListPreference)findPreference(R.string.preference_azan_subuh_type_key);
		mRemSubuhList.setOnPreferenceChangeListener(mOnAzanTypePreferenceChangeListener);
		mRemSubuhList.setSummary(settings.getString("preference_azan_subuh_type_key_desc", "Type : Full Azan"));
		// Restores the stored type into the list, so the list and its summary agree with
		// MyPrefsFile on each opening.
		mRemSubuhList.setValue(settings.getString("preference_azan_subuh_type_key_value", "full_azan"));
		// A custom azan track disables the type list, since the type only matters for the built-in
		// audio.
		validateAzanType(settings, mRemSubuhList, "subuh");

		mRemZohorList =(ListPreference)findPreference(R.string.preference_azan_zohor_type_key);
		mRemZohorList.setOnPreferenceChangeListener(mOnAzanTypePreferenceChangeListener);
		mRemZohorList.setSummary(settings.getString("preference_azan_zohor_type_key_desc", "Type : Full Azan"));
		mRemZohorList.setValue(settings.getString("preference_azan_zohor_type_key_value", "full_azan"));
		validateAzanType(settings, mRemZohorList, "zohor");

		mRemAsarList =(ListPreference)findPreference(R.string.preference_azan_asar_type_key);
		mRemAsarList.setOnPreferenceChangeListener(mOnAzanTypePreferenceChangeListener);
		mRemAsarList.setSummary(settings.getString("preference_azan_asar_type_key_desc", "Type : Full Azan"));
		mRemAsarList.setValue(settings.getString("preference_azan_asar_type_key_value", "full_azan"));
		validateAzanType(settings, mRemAsarList, "asar");

		mRemMaghribList =(ListPreference)findPreference(R.string.preference_azan_maghrib_type_key);
		mRemMaghribList.setOnPreferenceChangeListener(mOnAzanTypePreferenceChangeListener);
		mRemMaghribList.setSummary(settings.getString("preference_azan_maghrib_type_key_desc", "Type : Full Azan"));
		mRemMaghribList.setValue(settings.getString("preference_azan_maghrib_type_key_value", "full_azan"));
		validateAzanType(settings, mRemMaghribList, "maghrib");

		mRemIsyakList =(ListPreference)findPreference(R.string.preference_azan_isya_type_key);
		mRemIsyakList.setOnPreferenceChangeListener(mOnAzanTypePreferenceChangeListener);
		mRemIsyakList.setSummary(settings.getString("preference_azan_isya_type_key_desc", "Type : Full Azan"));
		mRemIsyakList.setValue(settings.getString("preference_azan_isya_type_key_value", "full_azan"));
		validateAzanType(settings, mRemIsyakList, "isya");
		
		
		// Masjid rows get no summary from stored state, only a listener.
		mChkSubuhMasjid=(CheckBoxPreference) findPreference(R.string.preference_masjid_subuh_key);
		mChkSubuhMasjid.setOnPreferenceChangeListener(mOnPreferenceMasjidChangeListener);
		mChkZohorMasjid=(CheckBoxPreference) findPreference(R.string.preference_masjid_zohor_key);
		mChkZohorMasjid.setOnPreferenceChangeListener(mOnPreferenceMasjidChangeListener);
		mChkAsarMasjid=(CheckBoxPreference) findPreference(R.string.preference_masjid_asar_key);
		mChkAsarMasjid.setOnPreferenceChangeListener(mOnPreferenceMasjidChangeListener);
		mChkMaghribMasjid=(CheckBoxPreference) findPreference(R.string.preference_masjid_maghrib_key);
		mChkMaghribMasjid.setOnPreferenceChangeListener(mOnPreferenceMasjidChangeListener);
		mChkIsyaMasjid=(CheckBoxPreference) findPreference(R.string.preference_masjid_isya_key);
		mChkIsyaMasjid.setOnPreferenceChangeListener(mOnPreferenceMasjidChangeListener);
		
	}
	/**
	 * The row is enabled only when the stored title for azan_<waktu> is absent or "Default". E.g.
	 * waktu "asar" with title "Takbir" stored under azan_asar_path_title disables the row. Enabled
	 * state is set here only during init; the audio dialog's buttons toggle the type list but not
	 * this row.
	 */
	private void validateMuazzinType(SharedPreferences settings,
			CheckBoxPreference lst, String waktu) {
		if (settings.getString("azan_"+waktu+"_path_title", "Default").equals("Default")) {
			lst.setEnabled(true);
		}else{
			lst.setEnabled(false);
		}
		
	}
	/**
	 * Same rule as validateMuazzinType, applied to the azan type list.
	 */
	private void validateAzanType(SharedPreferences settings,
			ListPreference lst,String waktu) {
		
		if (settings.getString("azan_"+waktu+"_path_title", "Default").equals("Default")) {
			lst.setEnabled(true);
		}else{
			lst.setEnabled(false);
		}
		
	}
	/**
	 * These three validate methods only set the label from the row's current checked state;
	 * nothing is written.
	 */
	private void validateNoti(CheckBoxPreference chk) {
		if (chk.isChecked()) {
			chk.setSummary("Sound : ON");
		}else{
			chk.setSummary("Sound : OFF");
		}
	}
	private void validateSound(CheckBoxPreference chk) {
		if (chk.isChecked()) {
			chk.setSummary("Azan : ON");
		}else{
			chk.setSummary("Azan : OFF");
		}
	}
	private void validateVibrate(CheckBoxPreference chk) {
		if (chk.isChecked()) {
			chk.setSummary("Vibrate : ON");
		}else{
			chk.setSummary("Vibrate : OFF");
		}
	}
	/**
	 * Lists every external audio track in a single-choice dialog. A tap previews the track and
	 * records its path and title. OK saves the pending choice under waktu_path and
	 * waktu_path_title, Use Default saves "Default" for both, and Cancel saves nothing. Each
	 * button also stops the preview.
	 */
	private void openMp3Dialog(final String waktu){
		
		
		// The results are sorted by title, so list position i is cursor row i. That is why the
		// click handler can simply move to i. The previous opening's cursor is closed first.
		if (mCursor != null) {
			mCursor.close();
		}
		// A null projection asks for all columns, which includes both DATA and TITLE, read by the
		// tap handler.
		mCursor = ctx.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title");
		// OK with no track tapped keeps this prayer's stored choice.
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		mPath = settings.getString(waktu+"_path", "Default");
		mTitle = settings.getString(waktu+"_path_title", "Default");
		
		// Passing -1 as the checked item shows the list with no row preselected.
		mp3Dialog = new AlertDialog.Builder(this)
        .setTitle("Azan File")
        .setSingleChoiceItems(mCursor, -1, MediaStore.MediaColumns.TITLE, 
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialoginterface, int i) {
            	  mCursor.moveToPosition(i);
            	  // DATA is the file path, which is passed straight to setDataSource below.
            	  mPath = mCursor.getString(mCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            	  mTitle = mCursor.getString(mCursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
            	  
            	  try {
            		  // reset returns the player to its idle state, whether it was stopped,
            		  // playing or fresh, so a new data source can be set on every tap.
            		  mp.reset();
            		  mp.setDataSource(mPath);
            		  // prepare is synchronous, so the tap handler blocks until the file is ready
            		  // to play.
            		  mp.prepare();
            		  mp.start();
            	  } catch (IllegalArgumentException e) {
            		  // A track that fails to play is only logged; mPath and mTitle keep the
            		  // tapped row, so OK still saves it.
            		  e.printStackTrace();
            	  } catch (SecurityException e) {
            		  e.printStackTrace();
            	  } catch (IllegalStateException e) {
            		  e.printStackTrace();
            	  } catch (IOException e) {
            		  e.printStackTrace();
            	  }
            	  
		      }
          } 
        )
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	  stopMusic();
        	  SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
         	  
        	  SharedPreferences.Editor editor = settings.edit();
	          // If OK is pressed before any row is tapped, mPath and mTitle still hold the stored
	          // choice read when the dialog opened.
	          editor.putString(waktu+"_path",mPath);
	          editor.putString(waktu+"_path_title",mTitle);
	          editor.apply();

	          currentChk.setSummary("Audio : "+mTitle);
	          // The type list is enabled only when the saved title is "Default"; e.g. saving
	          // "Takbir" disables it.
	          ToggleAzanType(waktu,mTitle.equals("Default"));
	          
	          dialog.dismiss();
	          // Clearing the field drops the reference to the dismissed dialog; the next click
	          // builds a fresh one.
	          mp3Dialog = null;
          }
          
        })
        .setNeutralButton("Use Default", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	  
        	  stopMusic();
        	  SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        	  
        	  SharedPreferences.Editor editor = settings.edit();
	          editor.putString(waktu+"_path","Default");
	          editor.putString(waktu+"_path_title","Default");
	          editor.apply();
	          
	          currentChk.setSummary("Audio : Default");
	          // Restoring the default audio always enables the type list again.
	          ToggleAzanType(waktu,true);
	          dialog.dismiss();
	          mp3Dialog = null;
        	  
          }
          
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	  // Cancel leaves MyPrefsFile, the pending fields and the row summary untouched.
        	  stopMusic();
              dialog.dismiss();
              mp3Dialog = null;
          }
        })
        .create();
		mp3Dialog.show();
	}
	
	
	/**
	 * Opens a single-choice list of muazzin names with the stored one checked. A tap plays a short
	 * sample, OK stores the index and its description under the clicked row's key, and Cancel
	 * stores nothing. The key argument is used only to read the stored index; OK writes through
	 * currentMuazzinChk.
	 */
	private void openMuazzinMp3Dialog(String key){
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// The stored value is a decimal string; when it is absent it defaults to "0", and text
		// that is not an integer makes parseInt throw.
		int selected = Integer.parseInt(getMuazzinSelected(settings,key));
		selectedMuaazinValue = selected;
		
		muazzinMp3Dialog = new AlertDialog.Builder(this)
        .setTitle("Select muazzin")
        .setSingleChoiceItems(getResources().getStringArray(R.array.array_muazzin_entries), selected, 
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialoginterface, int i) {
            	  
            	  // Name and index are kept in fields for the OK button. If OK is pressed without
            	  // tapping a row, the index stays at the preselected stored choice.
            	  selectedMuazzinName = getResources().getStringArray(R.array.array_muazzin_entries)[i];
            	  selectedMuaazinValue = i;
            	  
            	  // Starts with the first sample, so any index not matched by the switch below
            	  // previews azan_short.
            	  Uri sound = Uri.parse("android.resource://"+ctx.getPackageName()+"/raw/azan_short");
            	  
            	  switch (i) {
				case 0:
					sound = Uri.parse("android.resource://"+ctx.getPackageName()+"/raw/azan_short");
					break;
				// Index 1 is the only one mapped to a different raw sample.
				case 1:
					sound = Uri.parse("android.resource://"+ctx.getPackageName()+"/raw/azan_biasa_najib_short");
					break;

				default:
					break;
				}
            	  
            	  try {
            		  mp.release();
            		  // create returns a new, already prepared player and replaces the field, the
            		  // previous one released above. Later stopMusic calls act on this new instance.
            		  mp = MediaPlayer.create(Prefs.this, sound);
            		  mp.start();
            	  } catch (IllegalArgumentException e) {
            		  e.printStackTrace();
            	  } catch (SecurityException e) {
            		  e.printStackTrace();
            	  } catch (IllegalStateException e) {
            		  e.printStackTrace();
            	  } 
            	  
		      }
          } 
        )
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	  stopMusic();
        	  SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        	  
        	  SharedPreferences.Editor editor = settings.edit();
	          // The _desc and _value keys written here are the ones init and getMuazzinSelected
	          // read back.
	          editor.putString(currentMuazzinChk.getKey()+"_desc",getMuazzinP(selectedMuaazinValue));
	          editor.putString(currentMuazzinChk.getKey()+"_value",Integer.toString(selectedMuaazinValue));
	          editor.apply();

	          currentMuazzinChk.setSummary(getMuazzinP(selectedMuaazinValue));

	          dialog.dismiss();
	          muazzinMp3Dialog = null;
          }
          
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
        	  // Only stops the sample; the stored index and summary stay as they were.
        	  stopMusic();
              dialog.dismiss();
              muazzinMp3Dialog = null;
          }
        })
        .create();
		muazzinMp3Dialog.show();
	}
	
	/**
	 * Returns the stored muazzin index as text, defaulting to "0", the first entry.
	 */
	private String getMuazzinSelected(SharedPreferences settings, String key) {
		return settings.getString(key+"_value", "0");
	}
	/**
	 * waktu is the azan row key; only the five forms azan_subuh, azan_zohor, azan_asar,
	 * azan_maghrib and azan_isya map to a list, and any other key changes nothing. flag true
	 * enables the list.
	 */
	private void ToggleAzanType(final String waktu,boolean flag) {
		if (waktu.equals("azan_subuh")){
	          mRemSubuhList.setEnabled(flag);
		}else if (waktu.equals("azan_zohor")){
			mRemZohorList.setEnabled(flag);
		}else if (waktu.equals("azan_asar")){
			mRemAsarList.setEnabled(flag);
		}else if (waktu.equals("azan_maghrib")){
			mRemMaghribList.setEnabled(flag);
		}else if (waktu.equals("azan_isya")){
			mRemIsyakList.setEnabled(flag);
		}
	}
	/**
	 * Stops without releasing, so the same instance can be reset and reused by the next preview
	 * tap.
	 */
	private void stopMusic() {
		if(mp!=null){
			mp.stop();
		}
		
	}
	/**
	 * Stops any preview when the screen loses focus, e.g. when another activity opens on top.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		stopMusic();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		stopMusic();
	}
	
	/**
	 * Frees the player's native resources and the MediaStore cursor. Neither field is cleared, so
	 * nothing may use them after this.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mp!=null){
			mp.release();
		}
		if (mCursor != null) {
			mCursor.close();
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it simply closes the screen.
	 */
	public void onBackClick(View v) {
        finish();
    }

}
