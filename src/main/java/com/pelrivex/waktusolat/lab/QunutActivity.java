/*
 * Shows the Doa Qunut text by loading a bundled HTML page into a WebView under a custom themed
 * action bar header. onCreate sets the header font and title, enables JavaScript, applies the
 * header colour saved in preference_theme_value and then loads the asset page. onStart and onStop
 * pair the analytics start and stop calls.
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

public class QunutActivity extends Activity{

	private SharedPreferences settings;
	private WebView browser;
	private Button btnBack;
	
	private TextView textLogo;
	
	Context ctx = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qunut);
		
		ActionBar actionBar = getActionBar();
		actionBar.setCustomView(R.layout.header_doa);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");		
		textLogo = (TextView) findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Doa Qunut");
		
		browser = (WebView) findViewById(R.id.webViewQunut);
		// Enabled before loadUrl so scripts in the asset page run on first load.
		browser.getSettings().setJavaScriptEnabled(true);
		
		ctx = this;
		settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		
		String header = settings.getString("preference_theme_value", "");			
		// An unusable theme value is logged and the header keeps its default colour.
		try {
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDoaLayout, header);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		browser.loadUrl("file:///android_asset/www/doaqunut.htm");
	}
	
	public void onBackClick(View v) {
		finish();		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		try {
			EasyTracker.getInstance().activityStart(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance().activityStop(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
