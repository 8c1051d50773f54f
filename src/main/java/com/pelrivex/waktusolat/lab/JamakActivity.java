/*
 * Shows a bundled HTML page on Solat Jamak inside a WebView, under a custom action-bar header.
 * onCreate inflates the layout and swaps in the header view, giving it an asset font and a title.
 * It then reads the saved theme from the private MyPrefsFile preferences to recolor that header,
 * and loads the page with JavaScript on. onStart and onStop report the screen to EasyTracker, and
 * any exception from it is printed and not rethrown.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class JamakActivity extends Activity {

	private WebView browser;
	private TextView textLogo;
    Context ctx = null;
    private SharedPreferences settings;
    private Button btnBack;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_jamak);
		
        ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_dhuha);
		// With DISPLAY_SHOW_CUSTOM as the only option, the default title and home icon are hidden,
		// so only the custom header shows.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	
		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
		
		textLogo = (TextView) findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Solat Jamak");
		
		browser = (WebView) findViewById(R.id.webViewJamak);
		browser.getSettings().setJavaScriptEnabled(true);
		
		ctx = this;
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String headerColor = settings.getString("preference_theme_value", "");
		
		try {
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDhuhaLayout, headerColor);
		} catch (Exception e) {e.printStackTrace();}
		browser.loadUrl("file:///android_asset/www/solatjamak.htm");		
	}
	
	/**
	 * Has the public void (View) form that a layout's android:onClick handler needs, and just
	 * closes the screen.
	 */
	public void onBackClick(View v) {
		finish();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try{ 
			EasyTracker.getInstance().activityStart(this);
		}catch(Exception e){e.printStackTrace();}
	}
	 
	@Override
	public void onStop() {
		super.onStop();
		try{
			EasyTracker.getInstance().activityStop(this);
		}catch(Exception e){e.printStackTrace();}
	}
}
