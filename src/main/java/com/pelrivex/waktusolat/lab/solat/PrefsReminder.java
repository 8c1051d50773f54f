/*
 * A reminder settings screen covering eight prayer times, each with a list of reminder choices and
 * a ringtone picker. onCreate styles the header and list, then loads settings_reminders. It
 * restores each list's summary and selected value, and each ringtone's summary, from entries saved
 * in MyPrefsFile. Two listeners keep MyPrefsFile in step with later changes. The list listener
 * saves the chosen value and its label under "<key>_value" and "<key>_desc". The ringtone listener
 * saves the chosen URI and the ringtone title the same way. The listeners must be attached before
 * the user edits anything, which onCreate does right after loading the XML.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;

public class PrefsReminder extends PreferenceActivity {
	/**
	 * Static, so it is shared by every instance and holds whatever value the list listener last
	 * handled.
	 */
	private static String remVal = "0";
	Context ctx = null;
	private Button btnBack;
	private ListPreference mRemImsakList;
	private ListPreference mRemSubuhList;
	private ListPreference mRemSyurukList;
	private ListPreference mRemDhuhaList;
	private ListPreference mRemZohorList;
	private ListPreference mRemAsarList;
	private ListPreference mRemMaghribList;
	private ListPreference mRemIsyakList;
	private RingtonePreference mRemImsakRingtone;
	private RingtonePreference mRemSubuhRingtone;
	private RingtonePreference mRemSyurukRingtone;
	private RingtonePreference mRemDhuhaRingtone;
	private RingtonePreference mRemZohorRingtone;
	private RingtonePreference mRemAsarRingtone;
	private RingtonePreference mRemMaghribRingtone;
	private RingtonePreference mRemIsyakRingtone;

	public void onBackClick(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_screen);
		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(),"fonts/Nurkholis.ttf");
		TextView btn = (TextView) (actionBar.getCustomView().findViewById(R.id.textLogoHeader));
		btn.setTypeface(myTypeface2);
		btn.setText("Reminders");

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ctx = this;
		
		// Local to onCreate; each listener fetches MyPrefsFile again when it needs it.
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String pref_theme_value = settings.getString("preference_theme_value", "");
		// Styling failures are printed and skipped, so the preference list below still loads.
		try{
			CariMasjidConstants.changeHeaderColor(
				actionBar, settings, R.id.headerScreenLayout, pref_theme_value);
			getListView().setBackgroundColor(Color.rgb(255, 255, 255));
			ListView list = getListView();
			list.setDivider(new ColorDrawable(0xFFCCCCCC));     // set color
			// Density truncates to an int, so 2.75 yields a 2-pixel divider.
			int px = (int) getResources().getDisplayMetrics().density; // pixel size
			list.setDividerHeight(px*1);
		}catch(Exception e){
			e.printStackTrace();
		}
		addPreferencesFromResource(R.xml.settings_reminders);

		mRemImsakList = (ListPreference)this.findPreference(R.string.imsak_reminder);
		mRemImsakList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		// With nothing saved, the summary reads "Disabled" and the value is "0", the same pair the
		// list listener writes when "0" is chosen.
		mRemImsakList.setSummary(settings.getString("reminder_imsak_desc", "Disabled"));
		// Selects the entry saved in MyPrefsFile, so the dialog opens on the same choice the
		// summary describes.
		mRemImsakList.setValue(settings.getString("reminder_imsak_value", "0"));

		mRemSubuhList = (ListPreference)this.findPreference(R.string.subuh_reminder);
		mRemSubuhList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		mRemSubuhList.setSummary(settings.getString("reminder_subuh_desc", "Disabled"));
		mRemSubuhList.setValue(settings.getString("reminder_subuh_value", "0"));

		mRemSyurukList = (ListPreference)this.findPreference(R.string.syuruk_reminder);
		mRemSyurukList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		mRemSyurukList.setSummary(settings.getString("reminder_syuruk_desc", "Disabled"));
		mRemSyurukList.setValue(settings.getString("reminder_syuruk_value", "0"));

		mRemDhuhaList = (ListPreference)this.findPreference(R.string.dhuha_reminder);
		mRemDhuhaList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		mRemDhuhaList.setSummary(settings.getString("reminder_dhuha_desc", "Disabled"));
		mRemDhuhaList.setValue(settings.getString("reminder_dhuha_value", "0"));

		mRemZohorList = (ListPreference)this.findPreference(R.string.zohor_reminder);
		mRemZohorList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		mRemZohorList.setSummary(settings.getString("reminder_zohor_desc", "Disabled"));
		mRemZohorList.setValue(settings.getString("reminder_zohor_value", "0"));

		mRemAsarList = (ListPreference)this.findPreference(R.string.asar_reminder);
		mRemAsarList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		mRemAsarList.setSummary(settings.getString("reminder_asar_desc", "Disabled"));
		mRemAsarList.setValue(settings.getString("reminder_asar_value", "0"));

		mRemMaghribList = (ListPreference)this.findPreference(R.string.maghrib_reminder);
		mRemMaghribList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		mRemMaghribList.setSummary(settings.getString("reminder_maghrib_desc", "Disabled"));
		mRemMaghribList.setValue(settings.getString("reminder_maghrib_value", "0"));

		mRemIsyakList = (ListPreference)this.findPreference(R.string.isya_reminder);
		mRemIsyakList.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		mRemIsyakList.setSummary(settings.getString("reminder_isya_desc", "Disabled"));
		mRemIsyakList.setValue(settings.getString("reminder_isya_value", "0"));

		
		// Only summaries are restored for ringtones, defaulting to "Default"; the picked URI
		// itself is not set here.
		mRemImsakRingtone = (RingtonePreference)this.findPreference(R.string.imsak_reminder_ringtone);
		mRemImsakRingtone.setOnPreferenceChangeListener(mOnRingtonePreferenceChangeListener);
		mRemImsakRingtone.setSummary(settings.getString("imsak_reminder_ringtone_desc", "Default"));

		mRemSubuhRingtone = (RingtonePreference)this.findPreference(R.string.subuh_reminder_ringtone);
		mRemSubuhRingtone.setOnPreferenceChangeListener(mOnRingtonePreferenceChangeListener);
		mRemSubuhRingtone.setSummary(settings.getString("subuh_reminder_ringtone_desc", "Default"));

		mRemSyurukRingtone = (RingtonePreference)this.findPreference(R.string.syuruk_reminder_ringtone);
		mRemSyurukRingtone.setOnPreferenceChangeListener(mOnRingtonePreferenceChangeListener);
		mRemSyurukRingtone.setSummary(settings.getString("syuruk_reminder_ringtone_desc", "Default"));

		mRemDhuhaRingtone = (RingtonePreference)this.findPreference(R.string.dhuha_reminder_ringtone);
		mRemDhuhaRingtone.setOnPreferenceChangeListener(mOnRingtonePreferenceChangeListener);
		mRemDhuhaRingtone.setSummary(settings.getString("dhuha_reminder_ringtone_desc", "Default"));

		mRemZohorRingtone = (RingtonePreference)this.findPreference(R.string.zohor_reminder_ringtone);
		mRemZohorRingtone.setOnPreferenceChangeListener(mOnRingtonePreferenceChangeListener);
		mRemZohorRingtone.setSummary(settings.getString("zohor_reminder_ringtone_desc", "Default"));

		mRemAsarRingtone = (RingtonePreference)this.findPreference(R.string.asar_reminder_ringtone);
		mRemAsarRingtone.setOnPreferenceChangeListener(mOnRingtonePreferenceChangeListener);
		mRemAsarRingtone.setSummary(settings.getString("asar_reminder_ringtone_desc", "Default"));

		mRemMaghribRingtone = (RingtonePreference)this.findPreference(R.string.maghrib_reminder_ringtone);
		mRemMaghribRingtone.setOnPreferenceChangeListener(mOnRingtonePreferenceChangeListener);
		mRemMaghribRingtone.setSummary(settings.getString("maghrib_reminder_ringtone_desc", "Default"));

		mRemIsyakRingtone = (RingtonePreference)this.findPreference(R.string.isya_reminder_ringtone);
		mRemIsyakRingtone.setOnPreferenceChangeListener(mOnRingtonePreferenceChangeListener);
		mRemIsyakRingtone.setSummary(settings.getString("isya_reminder_ringtone_desc", "Default"));
	}

	/**
	 * An empty value skips the summary update and the MyPrefsFile write entirely; the true return
	 * still lets the framework accept it.
	 */
	private Preference.OnPreferenceChangeListener mOnRingtonePreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			RingtonePreference pref = (RingtonePreference)preference;
			String ringToneValue = (String) newValue;
			if(!ringToneValue.isEmpty()){
				Uri defaultRingtoneUri = Uri.parse(ringToneValue);
				Ringtone ringtone = RingtoneManager.getRingtone(PrefsReminder.this, defaultRingtoneUri);
				// The summary shows the title RingtoneManager reports for the parsed URI.
				String ringToneDesc = ringtone.getTitle(PrefsReminder.this);
				// Any title containing "default" in any letter case is shortened to just
				// "Default".
				if(ringToneDesc.toLowerCase().contains("default")) ringToneDesc = "Default";
				pref.setSummary(ringToneDesc);
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();			
				// Saving the title as "<key>_desc" and the URI as "<key>_value" lets onCreate
				// rebuild the summary from "<key>_desc" on the next visit.
				editor.putString(pref.getKey()+"_desc", ringToneDesc);
				editor.putString(pref.getKey()+"_value", ringToneValue);
				editor.apply();
			}
	        
			return true;
			
		}
	};

	/**
	 * Shared by all eight lists; each change updates the list's value and summary and writes both
	 * to MyPrefsFile.
	 */
	private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object objValue) {

			ListPreference pref = (ListPreference)preference;
			// objValue must be one of the list's entry values, because findIndexOfValue returns -1
			// otherwise and the array lookups below would then throw.
			int idx = pref.findIndexOfValue((String)objValue);
			// Reads the value back from the entry array at the found index, so it equals objValue.
			remVal = (String) pref.getEntryValues()[idx];

			pref.setValue(remVal);
			// A value of "0" always shows "Disabled" whatever its label; for example, a value
			// found at index 2 shows the label entries[2].
			pref.setSummary(remVal.equals("0") ? "Disabled" : (String) pref.getEntries()[idx]);

			SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();			
			// Saves the same text the summary shows, so onCreate can put it back on the next
			// visit.
			editor.putString(preference.getKey()+"_desc", remVal.equals("0") ? "Disabled" : (String) pref.getEntries()[idx]);
			editor.putString(preference.getKey()+"_value", remVal);
			editor.apply();
	        
			// Returning true lets the framework also store the new value itself.
			return true;
		}
	};

	/**
	 * Turns a string resource id into the key text before using the activity's lookup by key.
	 */
	private Preference findPreference(int key) {
		return findPreference(getString(key));
	}
	
	

	/**
	 * Loads the same reminder XML but attaches no listeners and restores no summaries.
	 */
	public static class MyPreferenceReminderFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_reminders);
		}
	}
}
