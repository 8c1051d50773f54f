/*
 * Shows a bundled HTML page on Solat Tahajjud in a JavaScript-enabled, zoomable WebView. It sits
 * under the shared custom header, which is retitled and recoloured from the saved theme
 * preference, and reports start and stop to EasyTracker.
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

public class TahajudActivity extends Activity
{

	private WebView browser;
	private Button btnBack;
	private TextView textLogo;
	private SharedPreferences settings;
	
	/**
	 * Set to this activity in onCreate.
	 */
	Context ctx = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_tahajjud);
        
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.header_dhuha);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        Typeface myTypeface2 = Typeface.createFromAsset(getAssets(), "fonts/Nurkholis.ttf");
        
        textLogo = (TextView)findViewById(R.id.textLogoHeader);
     	textLogo.setTypeface(myTypeface2);
     	textLogo.setText("Solat Tahajjud");
     	
        browser = (WebView)findViewById(R.id.webViewTahajjud);
    	WebSettings webSettings = browser.getSettings();
    	
    	// The bundled page is allowed to run scripts.
    	webSettings.setJavaScriptEnabled(true);
    	webSettings.setBuiltInZoomControls(true);
    	webSettings.setSupportZoom(true);
    	// Pinch zoom stays available while the on-screen zoom buttons are hidden.
    	webSettings.setDisplayZoomControls(false);
    	
    	ctx = this;
    	settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
    	
    	// Reapply the saved header theme color
        String headerColor = settings.getString("preference_theme_value", "");
        try 
        { 
        	CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDhuhaLayout, headerColor);
		} catch (Exception e) { 
			e.printStackTrace();
		}
       
    
        // setup to load html file
    	browser.loadUrl("file:///android_asset/www/solattahajjud.htm");
        
	}
	
	public void onBackClick(View v)
    {
    	finish();
    }
	
	/**
	 * Paired with onStop so EasyTracker sees each visible period. Failures are only printed.
	 */
	public void onStart() {
	    super.onStart();
	    try {
	        EasyTracker.getInstance().activityStart(this);
	    }
	    catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onStop() {
      super.onStop();
      
      try {
          EasyTracker.getInstance().activityStop(this);
      }
      catch (Exception e) {
			e.printStackTrace();
	  }
     
    }
}
