/*
 * Shows a local HTML page inside a WebView under a custom action bar, with the header colour taken
 * from the saved theme preference and analytics calls tied to onStart and onStop.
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

public class NiatSolatActivity extends Activity {
	private Button btnBack;
	private TextView textLogo;
	private SharedPreferences settings;
	private WebView browser;
	Context ctx=null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_niatsolat);
		
		// custom ActionBar
		ActionBar actionBar=getActionBar();
		actionBar.setCustomView(R.layout.header_doa);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		// custom fonts
		Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
		textLogo = (TextView) this.findViewById(R.id.textLogoHeader);
		textLogo.setTypeface(myTypeface2);
		textLogo.setText("Niat Solat");

		// webview
		browser=(WebView) findViewById(R.id.webViewNiatSolat);
		WebSettings webSettings = browser.getSettings();
		// Scripts in the bundled page run only because JavaScript is switched on here.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		// Pinch zoom stays available, but the on-screen zoom buttons are hidden.
		webSettings.setDisplayZoomControls(false);
		
		ctx=this;

		// shared preferences
		settings=this.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String headerColor = settings.getString("preference_theme_value", "");

		// set header color
		try
		{
			// This screen uses the header_doa layout, so the colour is applied to headerDoaLayout
			// rather than to the dhuha header id used on other screens.
			CariMasjidConstants.changeHeaderColor(actionBar,settings,R.id.headerDoaLayout,headerColor);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// show webpage
		browser.loadUrl("file:///android_asset/www/niatsolat.htm");
	}

	public void onBackClick(View v)
	{
		finish();
	}	


	@Override
	public void onStart() {
		super.onStart();
		// Theming and tracking failures are printed rather than thrown, so the page still shows.
		try
		{
			// Analytics tracker
			EasyTracker.getInstance().activityStart(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onStop() {
		super.onStop();
		try
		{
			EasyTracker.getInstance().activityStop(this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
