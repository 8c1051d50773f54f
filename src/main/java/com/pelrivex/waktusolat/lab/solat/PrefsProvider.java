/*
 * A settings screen that lets the user pick one prayer-time source provider from eight checkboxes
 * that behave as a single-choice list. onCreate styles the action bar and list, loads the
 * checkboxes from settings_provider, collects them in chkArray and ticks the one whose key is
 * stored under "key_provider_selected". Tapping any box runs ToggleChecked, so that box alone is
 * checked and all eight states are saved as booleans. The tapped key is then stored as the
 * selection, and a DelayTask closes the screen half a second later. The static helpers let other
 * screens read the stored choice without opening this one.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;

public class PrefsProvider extends PreferenceActivity {
	private static String remVal = "0";
	private SharedPreferences settings;
	Context ctx = null;
	private Button btnBack;
	private CheckBoxPreference providerDIYANET;
	private CheckBoxPreference providerEGAS;
	private CheckBoxPreference providerISNA;
	private CheckBoxPreference providerJakim;
	private CheckBoxPreference providerMWL;
	private CheckBoxPreference providerOAQU;
	private CheckBoxPreference providerUISKH;
	private CheckBoxPreference providerUISKS;
	/**
	 * Filled in onCreate in a fixed order; ToggleChecked walks every slot, so it must run only
	 * after all eight are assigned.
	 */
	private CheckBoxPreference[] chkArray = new CheckBoxPreference[8];

	/**
	 * Checks the box whose key equals val, unchecks the rest, and writes each state under that
	 * box's own key in MyPrefsFile; with val "key_MWL", slot 1 becomes true and the other seven
	 * false, and a val matching no key leaves all eight false.
	 */
	private void ToggleChecked(String val){
		for(int i=0;i<chkArray.length;i++)
		{
			if(chkArray[i].getKey().equals(val)){
				chkArray[i].setChecked(true);
				settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(chkArray[i].getKey(), true);
				editor.apply();
			}else{
				chkArray[i].setChecked(false);
				settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean(chkArray[i].getKey(), false);
				editor.apply();
			}
		}
	}	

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
		btn.setText("Source Provider");

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		ctx = this;
		
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String pref_theme_value = settings.getString("preference_theme_value", "");
		// Theming and list styling are best effort: any exception is only printed and the
		// preferences still load below.
		try{
			CariMasjidConstants.changeHeaderColor(
				actionBar, settings, R.id.headerScreenLayout, pref_theme_value);
			getListView().setBackgroundColor(Color.rgb(255, 255, 255));
			ListView list = getListView();
			list.setDivider(new ColorDrawable(0xFFCCCCCC));     // set color
			// Density is truncated to an int, so 1.5 gives a 1-pixel divider, 3.0 gives 3, and
			// 0.75 gives 0.
			int px = (int) getResources().getDisplayMetrics().density; // pixel size
			list.setDividerHeight(px*1);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Must come before the lookups below, which find preferences by keys defined in this XML.
		addPreferencesFromResource(R.xml.settings_provider);

		providerJakim = (CheckBoxPreference)this.findPreference(R.string.key_JAKIM);
		providerJakim.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		providerMWL = (CheckBoxPreference)this.findPreference(R.string.key_MWL);
		providerMWL.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		providerISNA = (CheckBoxPreference)this.findPreference(R.string.key_ISNA);
		providerISNA.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		providerEGAS = (CheckBoxPreference)this.findPreference(R.string.key_EGAS);
		providerEGAS.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		providerOAQU = (CheckBoxPreference)this.findPreference(R.string.key_OAQU);
		providerOAQU.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		providerUISKS = (CheckBoxPreference)this.findPreference(R.string.key_UISKS);
		providerUISKS.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		providerUISKH = (CheckBoxPreference)this.findPreference(R.string.key_UISKH);
		providerUISKH.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		providerDIYANET = (CheckBoxPreference)this.findPreference(R.string.key_DIYANET);
		providerDIYANET.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		
		chkArray[0] = providerJakim;
		chkArray[1] = providerMWL;
		chkArray[2] = providerISNA;
		chkArray[3] = providerEGAS;
		chkArray[4] = providerOAQU;
		chkArray[5] = providerUISKS;
		chkArray[6] = providerUISKH;
		chkArray[7] = providerDIYANET;
		
		String country = settings.getString("country", "malaysia");
		// Falls back to "key_JAKIM" when nothing has been chosen yet; chkArray is already full at
		// this point, as ToggleChecked requires.
		String key_provider_selected = PrefsProvider.getProviderValue(settings);

		ToggleChecked(key_provider_selected);
	}

	/**
	 * Shared by all eight checkboxes: the tapped key becomes the only checked box and is stored as
	 * both the task provider and the selected provider.
	 */
	private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object objValue) {
			ToggleChecked(preference.getKey());
			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("task_provider", preference.getKey());
			editor.putString("key_provider_selected", preference.getKey());
			editor.apply();
			// The screen closes about 500 ms later, with the new choice already applied.
			DelayTask task = new DelayTask();
			task.execute();
			// Returning false keeps the framework from applying the click on top of what
			// ToggleChecked set, which would uncheck a box that was already checked.
			return false;
		}
	};

	/**
	 * Turns a string resource id into the key text, then uses the activity's own lookup by key.
	 */
	private Preference findPreference(int key) {
		return findPreference(getString(key));
	}
	
	private class DelayTask extends AsyncTask<Void, Void, Void> 
	{

		  protected void onPreExecute() 
		  {
		      
		  }

		protected Void doInBackground(Void... params) {
			 // The sleep runs on a worker thread; if interrupted, the trace is printed and the
			 // method still returns, so the screen still closes.
			 try {Thread.sleep(500);} catch(InterruptedException e) {e.printStackTrace();}
			 return null;
		}
		  
		  @Override
		  protected void onPostExecute(Void result) 
		  {
			 // Runs on the UI thread once the delay ends.
			 PrefsProvider.this.finish();
		  }
 
		@Override
		protected void onProgressUpdate(Void... values) {			
		}
		
	}
	

	/* to get source provider selected */
	public static String getProviderValue(SharedPreferences settings){		
		// Returns "key_JAKIM" until a provider has been picked here.
		return settings.getString("key_provider_selected", "key_JAKIM");	
	}
	
	/* whether the source provider is chosen automatically */
	public static String isProviderAuto(SharedPreferences settings){		
		// The flag is kept as a string, "true" by default, so callers compare text rather than a
		// boolean.
		return settings.getString("key_provider_auto", "true");	
	}

	/**
	 * Loads the reminder XML with no listeners or summaries attached.
	 */
	public static class MyPreferenceReminderFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.settings_reminders);
		}
	}
}
