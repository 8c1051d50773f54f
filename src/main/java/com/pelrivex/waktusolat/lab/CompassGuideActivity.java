/*
 * Shows a bundled compass guide page in a WebView under a custom action bar. The bar's font and
 * colour follow the app's theme settings, and the screen reports its start and stop to
 * EasyTracker.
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

public class CompassGuideActivity extends Activity {

	private WebView browser;
	private Button btnBack;
	private TextView textLogo;

	private SharedPreferences settings;
	Context ctx = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compass);
        
        ActionBar actionBar = getActionBar();
        // Reuses the header_dhuha bar layout. Its textLogoHeader and headerDhuhaLayout views are
        // looked up below and in changeHeaderColor.
        actionBar.setCustomView(R.layout.header_dhuha);      
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        //change header font
        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Nurkholis.ttf" );
        // findViewById reaches the header views too, because the custom action bar view sits in
        // this activity's window.
        textLogo = (TextView)findViewById(R.id.textLogoHeader);
        textLogo.setTypeface(font);         
        // Text set here replaces whatever the header layout defines.
        textLogo.setText("Compass Guide");
        
        browser=(WebView)findViewById(R.id.webViewCompass);
        
        final WebSettings webViewSettings = browser.getSettings();
        // JavaScript is on for the page's own scripts. Pinch zoom is allowed, while the on-screen
        // zoom buttons stay hidden.
        webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setBuiltInZoomControls(true);
		webViewSettings.setSupportZoom(true);
		webViewSettings.setDisplayZoomControls(false);
        
        this.ctx = this;
        
        settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // An empty theme value is passed when none is saved. A recolouring failure is only
        // printed, so the page still loads.
        String headerColor = settings.getString("preference_theme_value", "");
		try{
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDhuhaLayout, headerColor);
     	}catch(Exception ex){
     		ex.printStackTrace();
     	}
  
        // load local file
       browser.loadUrl( "file:///android_asset/www/compass.htm" );

	}

	/**
	 * Public with a single View parameter, the form an android:onClick handler takes; it closes
	 * this screen.
	 */
	public void onBackClick (View v) {

		finish();
	}
	
    @Override
  	public void onStart() {
      super.onStart();
      try{
      	// activityStart here pairs with activityStop in onStop for each visible session. Tracker
      	// errors are printed and ignored.
      	EasyTracker.getInstance().activityStart(this);
      }catch(Exception ex){
      	ex.printStackTrace();
      }
  	  }

    @Override
  	  public void onStop() {
      super.onStop();
      try{
      	EasyTracker.getInstance().activityStop(this);
      }catch(Exception ex){
      	ex.printStackTrace();
      }
    }
}
