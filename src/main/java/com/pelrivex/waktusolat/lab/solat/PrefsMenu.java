/*
 * Runs the solat settings screen as a preference activity. It inflates the settings XML, looks up
 * each preference by its string-resource key in init, and attaches a listener to most of them.
 * Each change listener normalises the new value, updates the on-screen preference and mirrors the
 * value into the private "MyPrefsFile" store, often with a task flag string that other code can
 * read. The static helpers read those same keys back with their defaults. The custom action-bar
 * header is recoloured from the stored theme on creation and again whenever the theme list
 * changes.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;
import com.onesignal.OneSignal;

/**
 * PreferenceActivity's addPreferencesFromResource and findPreference are deprecated framework
 * APIs, and this class uses both.
 */
@SuppressWarnings("deprecation")
public class PrefsMenu extends PreferenceActivity {
	/**
	 * Assigned to this activity in init.
	 */
	Context ctx = null;
	
	private ListPreference mThemeList;
	private ListPreference mHijriList;
	private ListPreference mNotiTypeList;
	private PreferenceScreen mReminderScreen;
	private PreferenceScreen mAudioScreen;
	private PreferenceScreen mLocationScreen,mAboutScreen;
	private CheckBoxPreference mTimeScreen,mAntiCLockScreen,mTazkirah, mAlarmClockNoti,mSyncHijri;
	private Preference mWaktuScreen,mShareScreen;
	
	/**
	 * Static, and shared by the theme, Hijri-offset and notification-type listeners. Each one
	 * overwrites it with the entry value just picked, so it holds the last list choice made in any
	 * instance of this activity.
	 */
	private static String dateVal = "Hijri";
	private SolatDB solatdb;
    static final int pick_kawasan_request = 0;
    private Button btnBack;
    
	/**
	 * This helper and the three below read keys that the listeners here write to "MyPrefsFile", so
	 * callers must pass that store. The defaults are 24-hour false, Hijri sync true, anticlock
	 * false and alarm notification true.
	 */
	public static boolean is24jam(SharedPreferences settings){
			return settings.getBoolean("preference_use_24jam", false); 
	}
	
	public static boolean isSyncHijri(SharedPreferences settings){
		return settings.getBoolean("preference_sync_hijri", true); 
	}
	
	public static boolean isAntiClock(SharedPreferences settings){
		return settings.getBoolean("preference_use_anticlock", false); 
	}
	
	public static boolean isAlarmClockNotification(SharedPreferences settings){
		return settings.getBoolean("preference_noti_alarm", true); 
	}
	
	/**
	 * Resolves a string resource to its key and delegates to the inherited lookup, so the resource
	 * ids stay the single source of preference keys.
	 */
	private Preference findPreference(int id){
		return findPreference(getString(id));
	}
	
	/**
	 * Must run after addPreferencesFromResource. Before that, every lookup returns null and the
	 * first setOnPreference...Listener call throws.
	 */
	private void init(){
		ctx = this;
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
		mAudioScreen = (PreferenceScreen)findPreference(R.string.preference_audio);
		mReminderScreen = (PreferenceScreen)findPreference(R.string.preference_reminder);
		mLocationScreen = (PreferenceScreen)findPreference(R.string.preference_location);
		
		mTimeScreen  = (CheckBoxPreference)findPreference(R.string.preference_use_24jam);
		mTimeScreen.setOnPreferenceChangeListener(mOnPreferenceChangeListener);
		
		mHijriList  = (ListPreference)findPreference(R.string.preference_hijri_offset);
		mHijriList.setOnPreferenceChangeListener(mHijriOnPreferenceChangeListener);
		// Summary and value are restored from "MyPrefsFile", which the listener fills, so the list
		// shows the last mirrored choice. On first run this gives "No offset" and "0".
		mHijriList.setSummary(settings.getString("preference_hijri_offset_desc", "No offset"));
		mHijriList.setValue(settings.getString("preference_hijri_offset_value","0"));
		
		
		mSyncHijri  = (CheckBoxPreference)findPreference(R.string.preference_sync_hijri);
		mSyncHijri.setOnPreferenceChangeListener(mOnSyncHijriPreferenceChangeListener);
		// Uses the same default, true, as isSyncHijri. On a fresh install the offset list
		// therefore starts disabled.
		boolean isSyncHijri = settings.getBoolean("preference_sync_hijri", true);
		if(isSyncHijri){
			mHijriList.setEnabled(false);
		}else{
			mHijriList.setEnabled(true);
		}
		
		mAntiCLockScreen  = (CheckBoxPreference)findPreference(R.string.preference_use_anticlock);
		mAntiCLockScreen.setOnPreferenceChangeListener(mOnAntiClockPreferenceChangeListener);
		
		mTazkirah = (CheckBoxPreference)findPreference(R.string.preference_tazkirah);
		mTazkirah.setOnPreferenceChangeListener(mOnTazkirahPreferenceChangeListener);
		
		mAlarmClockNoti = (CheckBoxPreference)findPreference(R.string.preference_noti_alarm);
		mAlarmClockNoti.setOnPreferenceChangeListener(mOnAlarmClockNotiPreferenceChangeListener);
		
		mNotiTypeList  = (ListPreference)findPreference(R.string.preference_noti_type);
		mNotiTypeList.setOnPreferenceChangeListener(mNotiTypeOnPreferenceChangeListener);
		mNotiTypeList.setSummary(settings.getString("preference_noti_type_desc", "Azan PLayer"));
		// The listener stores this value as an int index, and here it is restored as its decimal
		// string. setValue selects the right row only when the entry values are "0", "1" and so
		// on. The default 1 selects the entry whose value is "1".
		mNotiTypeList.setValue(Integer.toString(settings.getInt("preference_noti_type_value", 1)));
		
		  mThemeList = (ListPreference)findPreference(R.string.preference_theme);
		  mThemeList.setOnPreferenceChangeListener(mThemeOnPreferenceChangeListener);
		  mThemeList.setSummary(settings.getString("preference_theme_desc", "Green"));
		  // The theme value is a colour string that changeHeaderColor later hands to
		  // Color.parseColor. The default "#96AA39" is paired with the description "Green".
		  mThemeList.setValue(settings.getString("preference_theme_value","#96AA39"));
		  
		  mShareScreen = findPreference(R.string.preference_share);
		  mShareScreen.setOnPreferenceClickListener(mOnSharePreferenceClickListener);
		
		mWaktuScreen = findPreference(R.string.preference_waktu);
		mWaktuScreen.setOnPreferenceClickListener(mOnWaktuPreferenceClickListener);
		
		mAboutScreen = (PreferenceScreen)findPreference(R.string.preference_about_key);
	}
	 
	
    /**
     * Sets the shared "task" flag, then clears the stored solat data. The Hijri-offset and
     * notification-type listeners write the same "task" key, so whichever of these ran last
     * decides its value. A failure while clearing is printed, not rethrown.
     */
    private Preference.OnPreferenceClickListener mOnWaktuPreferenceClickListener = new Preference.OnPreferenceClickListener() {
  		// On Clicked
  		@Override
  		public boolean onPreferenceClick(
  				Preference preference) {
  			SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
  			SharedPreferences.Editor editor = settings.edit();
  			editor.putString("task", "updateJadualByTask"); 
  			editor.apply();
  			
  			try{
  				 CariMasjidConstants.clearSolatData(getApplicationContext());	
  			}catch(Exception e){
  				e.printStackTrace();
  			}
  			Toast.makeText(getApplicationContext(), "Data cleared!", Toast.LENGTH_SHORT).show();
  			
  			return true;
  		}
  	}; 
    
    private Preference.OnPreferenceClickListener mOnSharePreferenceClickListener = new Preference.OnPreferenceClickListener() {
  		// On Clicked
  		@Override
  		public boolean onPreferenceClick(
  				Preference preference) {
  			onClickShare();
  			return true;
  		}
  	};
	
	    
  /**
   * Normalises newValue. A Boolean is used as it is; anything else counts as true only if its
   * lower-cased text equals "true", so "TRUE" gives true and "yes" gives false. It then writes the
   * 24-hour flag and a "task24jam" marker.
   */
  private Preference.OnPreferenceChangeListener mOnPreferenceChangeListener = 
  new Preference.OnPreferenceChangeListener() {
  	public boolean onPreferenceChange(Preference preference,	Object newValue) {
  		boolean isChecked = false;
  				if(newValue instanceof Boolean){
  					isChecked = (boolean) newValue;
  					if(isChecked){
  						isChecked = true;
  					}else{
  						isChecked = false;
  					}
  	  	        }else{
  	  	        	if(newValue.toString().toLowerCase().equals("true")){
  	  	        		isChecked= true;
  	  	        	}else{
  	  	        		isChecked= false;
  	  	        	}
  	  	        }
  				 
  				SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
  	  	   		SharedPreferences.Editor editor = settings.edit();
  	  	   		 // Keeps the checkbox in step. Returning true below also lets the framework
  	  	   		 // persist the value in its own preference store.
  	  	   		 mTimeScreen.setChecked(isChecked);
  		    	 editor.putBoolean("preference_use_24jam", isChecked);
  	  	         editor.putString("task24jam","updateUse24jam"); 
  		         editor.apply();
  	  	    
  	  	        return true;
  		}
  };
  
  /**
   * Uses the same value normalisation as the 24-hour listener. Checking the box disables the
   * offset list and unchecking enables it, which matches the state init sets on load.
   */
  private Preference.OnPreferenceChangeListener mOnSyncHijriPreferenceChangeListener = 
		  new Preference.OnPreferenceChangeListener() {
		  	public boolean onPreferenceChange(Preference preference,	Object newValue) {
		  		boolean isChecked = false;
		  				if(newValue instanceof Boolean){
		  					isChecked = (boolean) newValue;
		  					if(isChecked){
		  						isChecked = true;
		  						mHijriList.setEnabled(false); 
		  					}else{
		  						mHijriList.setEnabled(true); 
		  						isChecked = false;
		  					}
		  	  	        }else{
		  	  	        	if(newValue.toString().toLowerCase().equals("true")){
		  	  	        		isChecked= true;
		  	  	        		 mHijriList.setEnabled(false); 
		  	  	        	}else{
		  	  	        		mHijriList.setEnabled(true); 
		  	  	        		isChecked= false;  
		  	  	        	}
		  	  	        }
		  				  mSyncHijri.setChecked(isChecked);
		  	  	   		 SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
		  		  	   	 SharedPreferences.Editor editor = settings.edit();  
		  		    	 editor.putBoolean("preference_sync_hijri", isChecked);
		  		         editor.apply();
		  	  	       
		  	  	        return true;
		  		}
		  };
		 
  /**
   * Saves the anticlock flag with a "taskAntiClock" marker so other code can tell the setting
   * changed.
   */
  private Preference.OnPreferenceChangeListener mOnAntiClockPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
	  	public boolean onPreferenceChange(Preference preference,	Object newValue) {
	  		boolean isChecked = false;
	  				if(newValue instanceof Boolean){
	  					isChecked = (boolean) newValue;
	  					if(isChecked){
	  						isChecked = true; 
	  					}else{
	  						 
	  						isChecked = false;
	  					}
	  	  	        }else{
	  	  	        	if(newValue.toString().toLowerCase().equals("true")){
	  	  	        		isChecked= true;
	  	  	        		  
	  	  	        	}else{
	  	  	        		 
	  	  	        		isChecked= false;  
	  	  	        	}
	  	  	        }
	  				 		 mAntiCLockScreen.setChecked(isChecked);
	  	  	   		 SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
	  		  	   	 SharedPreferences.Editor editor = settings.edit();  
	  		    	 editor.putBoolean("preference_use_anticlock", isChecked);
	  		    	 editor.putString("taskAntiClock","updateUseAntiClock"); 
	  		         editor.apply();
	  	  	       
	  	  	        return true;
	  		}
	  }; 
	  
	  /**
	   * After saving locally, this also mirrors the choice to the OneSignal tag "allow".
	   */
	  private Preference.OnPreferenceChangeListener mOnTazkirahPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
	  	public boolean onPreferenceChange(Preference preference,	Object newValue) {
	  		boolean isChecked = false;
	  		// Starts as "0" and becomes "1" only when the new value is true, so a non-Boolean like
	  		// "yes" sends "0".
	  		String isAllowInt = "0";
	  				if(newValue instanceof Boolean){
	  					isChecked = (boolean) newValue;
	  					if(isChecked){
	  						isChecked = true;  
	  						isAllowInt = "1";  
	  					}else{
	  						 
	  						isChecked = false;
	  					}
	  	  	        }else{
	  	  	        	if(newValue.toString().toLowerCase().equals("true")){
	  	  	        		isChecked= true;
	  	  	        		isAllowInt = "1"; 
	  	  	        	}else{
	  	  	        		isChecked= false;  
	  	  	        		}
	  	  	        }
	  				 		 mTazkirah.setChecked(isChecked);
	  	  	   		 SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
	  		  	   	SharedPreferences.Editor editor = settings.edit();  
	  		  	    editor.putBoolean("preference_tazkirah", isChecked);
	  		        editor.apply();
	  		        OneSignal.sendTag("allow", isAllowInt);
	  	  	       
	  	  	        return true;
	  		}
	  };
	  
	  /**
	   * Saves the flag, then sends an explicit broadcast to ServiceReceiver with the startService
	   * action. apply updates the in-memory store at once, so a receiver that reads "MyPrefsFile"
	   * sees the new value. Broadcast failures are printed.
	   */
	  private Preference.OnPreferenceChangeListener mOnAlarmClockNotiPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		  	public boolean onPreferenceChange(Preference preference,	Object newValue) {
		  		boolean isChecked = false;
		  				if(newValue instanceof Boolean){
		  					isChecked = (boolean) newValue;
		  					if(isChecked){
		  						isChecked = true;  
		  					}else{
		  						 
		  						isChecked = false;
		  					}
		  	  	        }else{
		  	  	        	if(newValue.toString().toLowerCase().equals("true")){
		  	  	        		isChecked= true;
		  	  	        	}else{
		  	  	        		isChecked= false; 
		  	  	        	}
		  	  	        }
		  				 		 mAlarmClockNoti.setChecked(isChecked);
		  	  	   		 SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
		  		  	   	SharedPreferences.Editor editor = settings.edit();  
		  		  	    editor.putBoolean("preference_noti_alarm", isChecked);
		  		        editor.apply();
		  		        try{
		  		                Intent switchIntent = new Intent(getApplicationContext(), ServiceReceiver.class);
		  		                switchIntent.setAction("com.pelrivex.waktusolat.lab.startService");
		  		                getApplicationContext().sendBroadcast(switchIntent);
		  					}catch(Exception e){
		  						e.printStackTrace();
		  					}
		  	  	       
		  	  	        return true;
		  		}
		  };
		  
		  /**
		   * Maps the chosen value to its index i, then takes the entry value (a colour string) and
		   * the entry name (used as the summary). It stores them under key + "_desc" and key +
		   * "_value". init reads "preference_theme_desc" and "preference_theme_value", so the key
		   * behind R.string.preference_theme must be "preference_theme".
		   */
		  private Preference.OnPreferenceChangeListener mThemeOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			  	public boolean onPreferenceChange(Preference preference,	Object newValue) {
			  		ListPreference listpreference = (ListPreference) preference;
			  		int i = listpreference.findIndexOfValue((String)newValue);
			        CharSequence entryValues[] = listpreference.getEntryValues();
			        dateVal = (String)entryValues[i];
			        listpreference.setValue(dateVal);
			  		listpreference.setSummary((String) listpreference.getEntries()[i]);
			  		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
		  	   		SharedPreferences.Editor editor = settings.edit();
		  	   		editor.putString(preference.getKey() +"_desc", (String) listpreference.getEntries()[i]);
		  	   		editor.putString(preference.getKey() +"_value", dateVal);
		  	   		editor.putString("taskTheme", "updateTheme"); 
		  	   		editor.apply();
		  	   		// changeHeaderColor reads the theme name back from settings. apply above has
		  	   		// already updated the in-memory copy, so it sees the new name.
		  	   		changeHeaderColor(settings,dateVal );
			  	   		
			        return true;
			  	}
		  }; 
		  
		  /**
		   * Same pattern as the theme listener. It writes the _desc and _value keys that init
		   * restores and sets task to "updateHijri".
		   */
		  private Preference.OnPreferenceChangeListener mHijriOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			  	public boolean onPreferenceChange(Preference preference,	Object newValue) {
			  		ListPreference listpreference = (ListPreference) preference;
			  		int i = listpreference.findIndexOfValue((String)newValue);
			        CharSequence entryValues[] = listpreference.getEntryValues();
			        dateVal = (String)entryValues[i];
			        listpreference.setValue(dateVal);
			  		listpreference.setSummary((String) listpreference.getEntries()[i]);
			  		
			  		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
		  	   		SharedPreferences.Editor editor = settings.edit();
		  	   		editor.putString(preference.getKey() +"_desc", (String) listpreference.getEntries()[i]);
		  	   		editor.putString(preference.getKey() +"_value", dateVal);
		  	   		editor.putString("task", "updateHijri"); 
		  	   		editor.apply();
			  	   		
			        return true;
			  	}
		  };
		  
		  /**
		   * Unlike the other list listeners, this stores the index i as an int rather than the
		   * entry value. For example, picking the third row stores 2, and init later restores it
		   * as "2".
		   */
		  private Preference.OnPreferenceChangeListener mNotiTypeOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
			  	public boolean onPreferenceChange(Preference preference,	Object newValue) {
			  		ListPreference listpreference = (ListPreference) preference;
			  		int i = listpreference.findIndexOfValue((String)newValue);
			        CharSequence entryValues[] = listpreference.getEntryValues();
			        dateVal = (String)entryValues[i];
			        listpreference.setValue(dateVal);
			  		listpreference.setSummary((String) listpreference.getEntries()[i]);
			  		
			  		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE); 
		  	   		SharedPreferences.Editor editor = settings.edit();
		  	   		editor.putString(preference.getKey() +"_desc", (String) listpreference.getEntries()[i]);
		  	   		editor.putInt(preference.getKey() +"_value", i);
		  	   		editor.putString("task", "updateNotiType"); 
		  	   		editor.apply();
			        return true;
			  	}
		  };
		  
	
	
	/**
	 * Builds a plain-text ACTION_SEND intent with a subject and a fixed link text and wraps it in
	 * a chooser. The clear-when-task-reset flag drops the share target from this task when the
	 * task is reset. Any failure, including having no app to handle it, is only printed.
	 */
	protected void onClickShare() {
		try {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			// Add data to the intent, the receiving app will decide
			// what to do with it.
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Waktu Solat Malaysia");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "https://goo.gl/66Tsp9");
			startActivity(Intent.createChooser(shareIntent, "Share via..."));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * The public void (View) signature is the form android:onClick expects. It closes the settings
	 * screen.
	 */
	public void onBackClick(View v) {
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
  
		// The custom view must be in place before changeHeaderColor runs, because that method
		// reaches the header through getCustomView.
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_screen); 
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); ;
		 
		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(),"fonts/Nurkholis.ttf");
		TextView btn = (TextView) findViewById(R.id.textLogoHeader);
		btn.setTypeface(myTypeface2);
		
		// Has to come before init, which looks up the preferences this inflates.
		addPreferencesFromResource(R.xml.settings_solat);
		init();
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// An empty default means no theme has been saved yet. changeHeaderColor then does nothing,
		// and the header keeps its layout colours.
		String headerColor = settings.getString("preference_theme_value", "");
		
		 
		// Failures here, such as an IllegalArgumentException from Color.parseColor on an
		// unparsable colour, are printed so the screen still opens.
		try{
				  changeHeaderColor(settings, headerColor); 
				  getListView().setBackgroundColor(Color.rgb(255,255,255));
				 
				  ListView list = getListView();
				  list.setDivider(new ColorDrawable(0xFFCCCCCC));
				  // The divider height is the display density in pixels, which is one dp. A
				  // density of 2.0 gives 2 px, while 0.75 truncates to 0 px.
				  list.setDividerHeight((int)getResources().getDisplayMetrics().density);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing for an empty colour or a missing custom view. The header background comes from
	 * newColor, but the button and strip are chosen by the theme name stored in settings, so they
	 * depend on two separate keys.
	 */
	private void changeHeaderColor(SharedPreferences settings, String newColor){
		if(!newColor.isEmpty()){
			View v = getActionBar().getCustomView();
			if(v != null){
				
					FrameLayout fl =  (FrameLayout) v.findViewById(R.id.headerScreenLayout);
					if(fl != null){
						fl.setBackgroundColor(Color.parseColor(newColor));
					}
					String headerColorName = settings.getString("preference_theme_desc", "");
				
					  btnBack = (Button) v.findViewById(R.id.buttonInfo);
					 if(btnBack != null){
						 // Matching is exact and case-sensitive. A name outside the nine listed
						 // leaves the button background unchanged.
						 if(!headerColorName.isEmpty()){
							 
							 if(headerColorName.equals("Green")){
				 				btnBack.setBackgroundResource(R.drawable.standard_button);
				 			}else
				 				  if(headerColorName.equals("Red")){
				 					  btnBack.setBackgroundResource(R.drawable.standard_button_red);
									}else
									  if(headerColorName.equals("Orange")){
										  btnBack.setBackgroundResource(R.drawable.standard_button_orange);
											}else
											  if(headerColorName.equals("Blue")){
												  btnBack.setBackgroundResource(R.drawable.standard_button_blue);
													}else
													 if(headerColorName.equals("Violet")){
														  btnBack.setBackgroundResource(R.drawable.standard_button_violet);
															 }else
																 if(headerColorName.equals("Grey")){
																	 btnBack.setBackgroundResource(R.drawable.standard_button_grey);
																		 }else
																			  if(headerColorName.equals("Pink")){
																				  btnBack.setBackgroundResource(R.drawable.standard_button_pink);
																					 }else
																						  if(headerColorName.equals("Yellow")){
																							  btnBack.setBackgroundResource(R.drawable.standard_button_yellow);
																								 }else
																									  if(headerColorName.equals("Purple")){
																										  btnBack.setBackgroundResource(R.drawable.standard_button_purple);
																					 }
							
							 
							 
						 }
					 }
					 
					 

						 // Runs even when the button is missing or the name is empty. An empty
						 // name matches none of the branches, so the strip keeps its background.
						 View img = (ImageView) v.findViewById(R.id.bottom_action_bar_info_divider1); 
						 if(img != null){
				 if(headerColorName.equals("Green")){
						 img.setBackgroundResource(R.color.header_background_strip);
				 }else if(headerColorName.equals("Red")){
							 img.setBackgroundResource(R.color.header_background_red_strip);
				 }else if(headerColorName.equals("Orange")){
					 img.setBackgroundResource(R.color.header_background_orange_strip);
				 }else if(headerColorName.equals("Blue")){
					 img.setBackgroundResource(R.color.header_background_blue_strip);
				 }else if(headerColorName.equals("Violet")){
					 img.setBackgroundResource(R.color.header_background_violet_strip);
				 }else if(headerColorName.equals("Grey")){
					 img.setBackgroundResource(R.color.header_background_grey_strip);
				 }else if(headerColorName.equals("Pink")){
					 img.setBackgroundResource(R.color.header_background_pink_strip);
				 }else if(headerColorName.equals("Yellow")){
					 img.setBackgroundResource(R.color.header_background_yellow_strip);
				 }else if(headerColorName.equals("Purple")){
					 img.setBackgroundResource(R.color.header_background_purple_strip);
				 }
			 } 
				
			}
		}
	}
	
	
	
	 /**
	* Fragment showing the solat settings.
	*/
	public static class MyPreferenceMenuFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			// Inflates the same settings XML but attaches no listeners. Changes made through this
			// fragment are therefore not mirrored into "MyPrefsFile" and set no task flags.
			addPreferencesFromResource(R.xml.settings_solat);
		}
	}
}
