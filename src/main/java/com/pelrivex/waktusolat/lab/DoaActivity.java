/*
 * Presents the bundled doa solat page in a WebView below a custom, theme-coloured action bar, and
 * logs the screen's start and stop with EasyTracker.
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

public class DoaActivity extends Activity {

	private WebView browser;
	private Button btnBack;
	private TextView textLogo;

	private SharedPreferences settings;
	Context ctx = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doa);
        
        ActionBar actionBar = getActionBar();
        // Uses the header_doa bar, whose colour target is headerDoaLayout rather than the Dhuha
        // header id.
        actionBar.setCustomView(R.layout.header_doa);      
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        //change header font
        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Nurkholis.ttf" );
        // The header text view is found through the activity because the custom bar view lives in
        // the same window.
        textLogo = (TextView)findViewById(R.id.textLogoHeader);
        textLogo.setTypeface(font);         
        
        browser=(WebView)findViewById(R.id.webViewDoa);      
        // JavaScript is enabled for the page, and no zoom settings are changed, so WebView
        // defaults apply.
        browser.getSettings().setJavaScriptEnabled(true);
        this.ctx = this;    
        
        settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // A missing theme gives an empty string, which is passed on to changeHeaderColor as is.
        String headerColor = settings.getString("preference_theme_value", "");
		try{
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDoaLayout, headerColor);
     	}catch(Exception ex){
     		ex.printStackTrace();
     	}
  
        // load local file
       browser.loadUrl( "file:///android_asset/www/doasolat.htm" );
	}

	/**
	 * Signature suits an android:onClick handler; closing returns to the screen that opened this
	 * one.
	 */
	public void onBackClick (View v) {

		finish();
	}
	
    @Override
  	public void onStart() {
      super.onStart();
      try{
      	// Errors from the tracker are printed and ignored, so the screen still starts.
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
