/*
 * Shows a bundled HTML page on Solat Jenazah in a WebView, under a custom action-bar header. It
 * follows the same steps as the Jamak screen: layout, header with asset font and title, theme
 * color read from the private MyPrefsFile preferences, then the page load. Unlike that screen, it
 * turns on pinch zoom for the page. onStart and onStop report to EasyTracker and only print any
 * exception.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class JenazahActivity extends Activity {

	private WebView browser;
	private TextView textLogo;
    Context ctx = null;
    private SharedPreferences settings;
    private Button btnBack;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_jenazah);
		
        ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_dhuha);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	
		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
		
		textLogo = (TextView) findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Solat Jenazah");
		
		browser = (WebView) findViewById(R.id.webViewJenazah);
		WebSettings webSettings = browser.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		// Built-in zoom with display controls off gives pinch zoom without any on-screen zoom
		// buttons.
		webSettings.setDisplayZoomControls(false);
		
		ctx = this;
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// With no saved theme, the color passed on is the empty string. A failure while recoloring
		// is printed, and the page still loads.
		String headerColor = settings.getString("preference_theme_value", "");
		
		try {
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDhuhaLayout, headerColor);
		} catch (Exception e) {e.printStackTrace();}
		browser.loadUrl("file:///android_asset/www/solatjenazah.htm");		
	}
	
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
