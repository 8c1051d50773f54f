/*
 * Shows the bundled page of the supplication read after the azan in a WebView, under a custom
 * action bar with the Nurkholis font and the saved theme colour. The screen reports its start and
 * stop to EasyTracker.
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

public class DoaAzanActivity extends Activity {
	private WebView browser;
	private Button btnBack;
	private TextView textLogo;
	private SharedPreferences settings;
	
	Context ctx = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doa_azan);
        
        ActionBar actionBar = getActionBar();
        // Shares the header_doa layout with the other doa screens; headerDoaLayout is the view
        // that changeHeaderColor recolours.
        actionBar.setCustomView(R.layout.header_doa);      
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        //change header font
        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Nurkholis.ttf" );
        textLogo = (TextView)findViewById(R.id.textLogoHeader);
        textLogo.setTypeface(font);         
        // Overrides the header layout's text with this screen's own title.
        textLogo.setText("Doa Selepas Azan");
        
        browser=(WebView)findViewById(R.id.webViewDoaAzan);      
        // JavaScript is enabled so the page's scripts can run; zoom keeps WebView defaults.
        browser.getSettings().setJavaScriptEnabled(true);
        this.ctx = this;   
        
        settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // The theme is read from MyPrefsFile, with an empty string when none has been chosen.
        String headerColor = settings.getString("preference_theme_value", "");
		try{
			// A recolouring failure is printed and skipped, so the page still loads.
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDoaLayout, headerColor);
     	}catch(Exception ex){
     		ex.printStackTrace();
     	}
  
        // load local file
       browser.loadUrl( "file:///android_asset/www/doaselepasazan.htm" );
	}

	/**
	 * Single View parameter, as an android:onClick handler needs; it simply finishes the activity.
	 */
	public void onBackClick (View v) {

		finish();
	}
	
    @Override
  	public void onStart() {
      super.onStart();
      try{
      	// The tracker start here is paired with the stop in onStop, and both swallow their errors.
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
