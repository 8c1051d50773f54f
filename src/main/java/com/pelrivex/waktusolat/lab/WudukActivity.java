/*
 * Shows the wuduk guide: a bundled HTML asset loaded into a WebView with JavaScript enabled. Above
 * it sits a custom action-bar header with the "Wuduk" title in the Nurkholis font, tinted with the
 * saved theme colour. The back button finishes the activity, and onStart and onStop report to the
 * analytics tracker.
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

public class WudukActivity extends Activity {
	
private Button btnBack;
private TextView textLogo; 
	
Context ctx = null;
private SharedPreferences settings;
private WebView browser;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_wuduk);
	ActionBar actionBar = getActionBar();
	actionBar.setCustomView(R.layout.header_doa);
	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	
	Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
	textLogo = (TextView)findViewById(R.id.textLogoHeader);
	textLogo.setTypeface(myTypeface2);
	textLogo.setText("Wuduk");
	
	browser = (WebView) findViewById(R.id.webViewWuduk);
	// try to enable the javascript 
	browser.getSettings().setJavaScriptEnabled(true);
	ctx = this;
	
	// get saved settings
	settings = getSharedPreferences("MyPrefsFile",
			MODE_PRIVATE);

	String headerColor = settings.getString(
			"preference_theme_value",
			"");

	// If the theme lookup fails, the header keeps its default colour and the page still loads.
	try {

		CariMasjidConstants.changeHeaderColor(actionBar, settings,
				R.id.headerDoaLayout, headerColor);

	} catch (Exception e) {
		e.printStackTrace();
	}
	
	browser.loadUrl("file:///android_asset/www/wuduk.htm");
}

public void onBackClick(View v){
	finish();
}

/**
 * This start is paired with activityStop in onStop; tracker errors are logged and do not stop the
 * screen.
 */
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
