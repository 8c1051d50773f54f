/*
 * Settings screen where the user ticks which prayer times appear in the widget. onCreate styles
 * the action bar with a custom header, loads settings_widgets, then init binds all eight
 * checkboxes to one listener that mirrors each tick into MyPrefsFile under the preference's own
 * key. The header colour and back-button drawable come from the stored theme value and theme name.
 * Static helpers let other classes read per-prayer settings from the same file, with defaults when
 * keys are absent.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.R;

@SuppressWarnings("deprecation")
public class PrefWidgets extends PreferenceActivity {

    /**
     * Held only to attach the change listener; the listener writes their checked state back.
     */
    private CheckBoxPreference mChkImsak, mChkSubuh, mChkSyuruk, mChkDhuha, mChkZohor, mChkAsar, mChkMaghrib, mChkIsyak;
    
    String mTitle;
    String mPath;
    private String[] mp3_array; 
    private AlertDialog mp3Dialog; 
    /**
     * Created in onCreate and released in onDestroy, so its lifetime matches the activity.
     */
    private MediaPlayer mp;
    Context ctx = null;
    Cursor mCursor = null;
    
    private Button btnBack;

    /**
     * Resolves a string resource to its text and looks the preference up by that key; returns null
     * if the XML has no such key.
     */
    private Preference findPreference(int resourceId) {
        return findPreference(getString(resourceId));
    }

    public void onBackClick(View v) {
    	this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        
        actionBar.setCustomView(R.layout.header_screen);//Your Custom View
        Typeface myTypeface2 = Typeface.createFromAsset(getAssets(),"fonts/Nurkholis.ttf");
        TextView btn = (TextView) actionBar.getCustomView().findViewById(R.id.textLogoHeader);
        btn.setTypeface(myTypeface2);
        btn.setText("Widgets");
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // init must run before the settings read below, because it assigns the settings field.
        addPreferencesFromResource(R.xml.settings_widgets);
        init();
        
        mp = new MediaPlayer();
        // An empty theme value leaves the header at its layout default.
        String headerColor = settings.getString( "preference_theme_value", "");
        try {
        	// Color.parseColor throws on a malformed value; the catch logs it, and the list
        	// background and divider lines after it are then skipped.
        	changeHeaderColor(headerColor);
	        getListView().setBackgroundColor(Color.rgb(255, 255, 255));
	        ListView list = getListView();
			list.setDivider(new ColorDrawable(Color.LTGRAY));
	        // Divider height is one density unit in pixels; e.g. density 2.0 gives a 2 px line.
	        list.setDividerHeight((int) getResources().getDisplayMetrics().density);
        } catch( Exception e ) {
        	e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mp.release();
    }
    
    /**
     * Change header action bar color
     */
    private void changeHeaderColor(String newColor) {
    	// Relies on settings already being assigned by init; an empty colour returns without
    	// changing anything.
    	if( !newColor.isEmpty() ) {
			View v = getActionBar().getCustomView();
			if( v != null ) {
				FrameLayout fl = (FrameLayout) v.findViewById(R.id.headerScreenLayout);
				if( fl != null )
					fl.setBackgroundColor(Color.parseColor(newColor));
				
				// The theme name, not the colour value, picks the matching drawables; a name
				// outside the six listed leaves the layout defaults.
				String headerColorName = settings.getString( "preference_theme_desc", "");
		        // set background for header with rounded corner
		        btnBack = (Button) v.findViewById(R.id.buttonInfo);
		        if( btnBack != null && !headerColorName.isEmpty() ) {
			        if( headerColorName.equals("Green") ) {
			        	btnBack.setBackgroundResource(R.drawable.standard_button);
			        } else if( headerColorName.equals("Red") ) {
			        	btnBack.setBackgroundResource(R.drawable.standard_button_red);
			        } else if( headerColorName.equals("Orange") ) {
			        	btnBack.setBackgroundResource(R.drawable.standard_button_orange);
			        } else if( headerColorName.equals("Blue") ) {
			        	btnBack.setBackgroundResource(R.drawable.standard_button_blue);
			        } else if( headerColorName.equals("Violet") ) {
			        	btnBack.setBackgroundResource(R.drawable.standard_button_violet);
			        } else if( headerColorName.equals("Grey") ) {
			        	btnBack.setBackgroundResource(R.drawable.standard_button_grey);
			        }
		        }
		        
		        // The divider strip is tinted with the same name mapping; an empty name matches
		        // none of the branches.
		        ImageView img = (ImageView) v.findViewById(R.id.bottom_action_bar_info_divider1);
				if( img != null ) {
			        if( headerColorName.equals("Green") ) {
			        	img.setBackgroundResource(R.color.header_background_strip);
			        } else if( headerColorName.equals("Red") ) {
			        	img.setBackgroundResource(R.color.header_background_red_strip);
			        } else if( headerColorName.equals("Orange") ) {
			        	img.setBackgroundResource(R.color.header_background_orange_strip);
			        } else if( headerColorName.equals("Blue") ) {
			        	img.setBackgroundResource(R.color.header_background_blue_strip);
			        } else if( headerColorName.equals("Violet") ) {
			        	img.setBackgroundResource(R.color.header_background_violet_strip);
			        } else if( headerColorName.equals("Grey") ) {
			        	img.setBackgroundResource(R.color.header_background_grey_strip);
			        }
				}
			}
    	}
	}
    
    private Preference.OnPreferenceChangeListener mNotiOnPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {
		
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The listener is only attached to CheckBoxPreference entries in init, so the cast
			// holds.
			CheckBoxPreference chk = ((CheckBoxPreference)preference);
			String key = preference.getKey();
			boolean enable = false;
			// For a checkbox, newValue is a Boolean; comparing its text with "true" treats
			// anything else as false.
			if (newValue.toString().equals("true")) enable = true;
			chk.setChecked(enable);
			
			// commit writes synchronously, so the value is stored before the handler returns.
			settings.edit().putBoolean(key, enable).commit();
			
			// Returning true accepts the change, so the framework also updates the preference's
			// own state.
			return true;
		}
	};
    /**
     * Assigned in init, then read by the listener and the header code.
     */
    SharedPreferences settings;

	private void init() {
		ctx = this;
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// Each lookup is cast at once, so a key missing from settings_widgets throws here.
		mChkImsak = ((CheckBoxPreference)findPreference(R.string.display_imsak_widget_key));
		mChkImsak.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
        
		mChkSubuh = ((CheckBoxPreference)findPreference(R.string.display_subuh_widget_key));
		mChkSubuh.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
        
		mChkSyuruk = ((CheckBoxPreference)findPreference(R.string.display_syuruk_widget_key));
		mChkSyuruk.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
        
		mChkDhuha = ((CheckBoxPreference)findPreference(R.string.display_dhuha_widget_key));
		mChkDhuha.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
        
        mChkZohor = ((CheckBoxPreference)findPreference(R.string.display_zohor_widget_key));
        mChkZohor.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
        
        mChkAsar = ((CheckBoxPreference)findPreference(R.string.display_asar_widget_key));
        mChkAsar.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
        
        mChkMaghrib = ((CheckBoxPreference)findPreference(R.string.display_maghrib_widget_key));
        mChkMaghrib.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
        
        mChkIsyak = ((CheckBoxPreference)findPreference(R.string.display_isyak_widget_key));
        mChkIsyak.setOnPreferenceChangeListener(mNotiOnPreferenceChangeListener);
        
	}
    
    /**
     * Key is built from the prayer name; e.g. "subuh" reads "preference_masjid_subuh_key", and the
     * result is true when unset.
     */
    public static boolean getDisplayMasjid(SharedPreferences settings, String waktu) {
		return settings.getBoolean("preference_masjid_" + waktu + "_key", true);
	}
    
    /**
     * E.g. "asar" reads "preference_azan_asar_type_key_value", falling back to "full_azan".
     */
    public static String getAzanType(SharedPreferences settings, String waktu) {
    	return settings.getString("preference_azan_" + waktu + "_type_key_value", "full_azan");
    }
    
    /**
     * Key is the bare name plus "_key", e.g. "zohor_key"; defaults to true.
     */
    public static boolean getAzan(SharedPreferences settings, String waktu) {
    	return settings.getBoolean(waktu + "_key", true);
    }
    
    /**
     * E.g. "isyak_vibrate"; vibration is on unless the stored value is false.
     */
    public static boolean getAzanVibrate(SharedPreferences settings, String waktu) {
    	return settings.getBoolean(waktu + "_vibrate", true);
    }
    
}
