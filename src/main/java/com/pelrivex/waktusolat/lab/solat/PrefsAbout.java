/*
 * About screen that fills preference summaries with device and app details: manufacturer and
 * model, OS release, app version, screen size, density bucket and a push registration id. onCreate
 * styles the header and loads about_preference. init then fills the summaries and assigns
 * settings, which onCreate reads afterwards for the theme colour. Two entries open Twitter
 * profiles through a shared click listener that dispatches on each preference's order; each
 * handler tries the installed Twitter app first and otherwise opens the web profile. The
 * registration id is cached in MyPrefsFile after OneSignal first reports it.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;
import com.pelrivex.waktusolat.lab.R;
import com.onesignal.OneSignal;

@SuppressWarnings("deprecation")
public class PrefsAbout extends PreferenceActivity {
    /** Fields **/
	private Preference prefVersion; // Version
	private Preference prefProvider; // Provider
	private Preference prefCopyright; // Copyright
	private Preference prefModel; // Model
	private Preference prefAndroid; // Android
	private Preference prefResolution; // Resolution
	private Preference prefDensity; // Density
	private Preference prefRegister; //ID di daftar
	private Preference prefDeveloper; // Pemaju Aplikasi
	private Preference prefDeveloperTwt; // Pemaju Aplikasi
	private Preference prefAppTwt;
	private Button btnBack;
	
	SharedPreferences settings;

	private Preference.OnPreferenceClickListener mOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Dispatch keys on getOrder, so the order values in about_preference must stay 1 for
			// the app entry and 3 for the developer entry; returning false leaves default click
			// handling in place.
			switch (preference.getOrder()) {
				case 1:
				    onClickAppTwitter();
					break;
	            case 3:
	            	onClickTwitter();
					break;
				default:
					break;
			}
			return false; 
		}};
	private void onClickTwitter() {
		try {
			// getPackageInfo throws NameNotFoundException when the app is absent, which routes to
			// the browser branch.
			getPackageManager().getPackageInfo("com.twitter.android", 0);
		    // Found Twitter on device
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    // An explicit component targets the app's profile screen, with a numeric user id
		    // extra.
		    intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
		    intent.putExtra("user_id", 127398534L);
		    startActivity(intent); 
		} catch (PackageManager.NameNotFoundException e) {
		    // Twitter not on device
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_developer")));
		} catch (Exception e) {
			// Any other failure, such as the component not resolving, also opens the profile in a
			// browser.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_developer")));
		}
	} 
	
	/**
	 * When the package is missing, the inner attempt runs again and opens the web profile URL.
	 */
	private void onClickAppTwitter() {
		try {
			getPackageManager().getPackageInfo("com.twitter.android", 0);
		    // Found Twitter on device
		    Intent intent = new Intent(Intent.ACTION_VIEW);
		    intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
		    intent.putExtra("user_id", 2293778714L);
		    startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
		    // Twitter not on device
			
			try {
				getPackageManager().getPackageInfo("com.twitter.android", 0);
			    // Found Twitter on device
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
			    intent.putExtra("screen_name", 2293778714L);
			    startActivity(intent);
			} catch (PackageManager.NameNotFoundException fe) {
			    // Twitter not on device
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_app")));
			} catch (Exception fe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_app")));
			}
		} catch (ActivityNotFoundException e) {
			try {
				getPackageManager().getPackageInfo("com.twitter.android", 0);
			    // Found Twitter on device
			    Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setClassName("com.twitter.android", "com.twitter.android.ProfileActivity");
			    intent.putExtra("screen_name", 2293778714L);
			    startActivity(intent);
			} catch (PackageManager.NameNotFoundException fe) {
			    // Twitter not on device
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_app")));
			} catch (Exception fe) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_app")));
			}
		} catch (Exception e) {
			// Other errors go straight to the browser with no retry.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/example_app")));
		}
	} 
	private void init() {
		try {
			int Measuredwidth = 0;
			int Measuredheight = 0;
			
			Point size = new Point();
			WindowManager w = getWindowManager();
			
			// API 13 and later report the size through getSize; older releases use the deprecated
			// width and height getters.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
			    w.getDefaultDisplay().getSize(size);
			    
			    Measuredwidth = size.x;
			    Measuredheight = size.y;
			}
			else
			{
				@SuppressWarnings("deprecation")
				Display d = w.getDefaultDisplay(); 
			    Measuredwidth = d.getWidth();
			    Measuredheight = d.getHeight();
			}
			
			settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			prefModel = findPreference(R.string.preference_about_model_key);
			// Manufacturer text goes through CariMasjidConstants.toDisplayCase before the model is
			// appended.
			prefModel.setSummary(CariMasjidConstants.toDisplayCase(Build.MANUFACTURER) + " " + Build.MODEL);
			
			prefAndroid = findPreference(R.string.preference_about_android_key);
			prefAndroid.setSummary(Build.VERSION.RELEASE);
			
			prefVersion = findPreference(R.string.preference_about_version_key);
			// Looking up the app's own package; if this throws, the catch at the end skips every
			// summary set after this point.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// E.g. versionName "3.2" and versionCode 41 give "3.2 RC41".
			prefVersion.setSummary(pInfo.versionName + " RC" + pInfo.versionCode);
			
			prefResolution = findPreference(R.string.preference_about_resolution_key);
			// E.g. a width of 720 and a height of 1280 give "720(w) X 1280(h)".
			prefResolution.setSummary(Measuredwidth + "(w) X " + Measuredheight + "(h)");
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			String result = "DEFAULT";
			// Only five buckets are named; any other dpi, such as 480, keeps "DEFAULT".
			switch (metrics.densityDpi) {
				case DisplayMetrics.DENSITY_HIGH:
					result = "HIGH";
					break;
				case DisplayMetrics.DENSITY_LOW:
					result = "LOW";
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					result = "MEDIUM";
					break;
				case DisplayMetrics.DENSITY_TV:
					result = "TV";
					break;
				case DisplayMetrics.DENSITY_XHIGH:
					result = "XHIGH";
					break;
			}
			
			prefDensity = findPreference(R.string.preference_about_density_key);
			// E.g. "HIGH - 240dpi"; the number is read from the resources' metrics, not from the
			// window metrics above.
			prefDensity.setSummary(result + " - " + Integer.toString(getResources().getDisplayMetrics().densityDpi) + "dpi");
			
			prefRegister = findPreference(R.string.preference_about_register_key);
			// "-" marks that no id has been cached yet.
			final String deviceid = settings.getString("deviceid", "-");
			if( !deviceid.equals("-") ) {
				prefRegister.setSummary(deviceid);
			} else {
				// The id arrives asynchronously; the callback sets the summary and caches the id
				// with apply, so later visits read it straight from settings.
				OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
					
					@Override
					public void idsAvailable(String userId, String registrationId) {
						prefRegister.setSummary(userId);
						settings.edit().putString("deviceid", userId).apply();
					}
				});
			}
			
			prefDeveloper = findPreference(R.string.preference_about_developer_key);
			prefDeveloper.setSummary("Example Developer");
			
			prefDeveloperTwt = findPreference(R.string.preference_about_developer_twitter_key);
			// Both Twitter entries share one listener, which tells them apart by order.
			prefDeveloperTwt.setOnPreferenceClickListener(mOnPreferenceClickListener);
			
			prefAppTwt = findPreference(R.string.preference_about_app_twitter_key);
			prefAppTwt.setOnPreferenceClickListener(mOnPreferenceClickListener);
			
			prefCopyright = findPreference(R.string.preference_about_copyright_key);
			
			prefProvider = findPreference(R.string.preference_about_provider_key);
			prefProvider.setSummary("JAKIM e-Solat");
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Resolves the string resource to the key text before the lookup.
	 */
	private Preference findPreference(int resourceId) {
		return findPreference(getString(resourceId));
	}

	/**
	 * Closes the screen; the View parameter fits the signature of a layout onClick handler.
	 */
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
        btn.setText("About");
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        addPreferencesFromResource(R.xml.about_preference);
        
        // init must come before the next line, which reads the settings field that init assigns.
        init();
        
        String headerColor = settings.getString( "preference_theme_value", "");
        try {
        	// The header colour comes from the stored theme value; an exception here or below is
        	// logged and ends the list styling.
        	CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerScreenLayout, headerColor);
	        getListView().setBackgroundColor(Color.rgb(255, 255, 255));
	        ListView list = getListView();
			list.setDivider(new ColorDrawable(Color.LTGRAY));
	        // Divider is one density unit tall in pixels; e.g. 3 px at density 3.0.
	        list.setDividerHeight((int) getResources().getDisplayMetrics().density);
        } catch( Exception e ) {
        	e.printStackTrace();
        }
    }
}
