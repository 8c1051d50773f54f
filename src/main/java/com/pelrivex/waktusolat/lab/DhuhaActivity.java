/*
 * Displays the bundled Dhuha prayer page in a JavaScript-enabled WebView, styled with the theme
 * colour from MyPrefsFile and the Nurkholis header font. The screen's visible time is bracketed
 * with EasyTracker calls.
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

public class DhuhaActivity extends Activity {

	private WebView browser;
	private Button btnBack;
	private TextView textLogo;
	private SharedPreferences settings;
	Context ctx = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhuha);
        
        ActionBar actionBar = getActionBar();
        // With DISPLAY_SHOW_CUSTOM as the only option, the bar shows just the custom header view.
        actionBar.setCustomView(R.layout.header_dhuha);      
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        //change header font
        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Nurkholis.ttf" );
        textLogo = (TextView)findViewById(R.id.textLogoHeader);
        // No setText is called, so the header keeps the text from its layout.
        textLogo.setTypeface(font);         
        
        browser=(WebView)findViewById(R.id.webViewDhuha);      
        browser.getSettings().setJavaScriptEnabled(true);
        this.ctx = this;     
        
        settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // preference_theme_value holds the chosen theme; when none is saved, an empty string is
        // passed on.
        String headerColor = settings.getString("preference_theme_value", "");
		try{
			// Recolouring errors are printed and skipped, so the page still loads.
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDhuhaLayout, headerColor);
     	}catch(Exception ex){
     		ex.printStackTrace();
     	}
  
        // load local file
       browser.loadUrl( "file:///android_asset/www/solatdhuha.htm" );

	}

	/**
	 * Its signature fits an android:onClick handler; finish returns to the previous screen.
	 */
	public void onBackClick (View v) {

		finish();
	}
	
    @Override
  	public void onStart() {
      super.onStart();
      try{
      	// Tracker calls are wrapped, so an analytics failure can't stop the screen from starting.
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
