/*
 * Plays a recited audio track from a raw resource, driven by the bundled dinar page through a
 * JavaScript bridge named "android". The page calls onPlay, onPause and onStop, which share one
 * MediaPlayer with the activity lifecycle through mp, isMediaPaused, isPausedByScreen and
 * songIndex. Leaving the screen pauses playback and returning resumes it, while the back button
 * and onDestroy release the player.
 */
package com.pelrivex.waktusolat.lab;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class DinarActivity extends Activity {

	private WebView browser;
	private Button btnBack;
	private TextView textLogo;	
	private SharedPreferences settings;
	
	/**
	 * Null after stopMusic or onDestroy, so each use checks for null first.
	 */
	private MediaPlayer mp;
	private DinarActivity dinarActivity;
	private boolean isMediaPrepared=false;
	/**
	 * True while audio is paused by pauseMusic or the page's onPause; cleared whenever playback
	 * starts or stops.
	 */
	private boolean isMediaPaused=false;
	/**
	 * Records whether onPause interrupted playing audio, so that onResume restarts only that case.
	 */
	private boolean isPausedByScreen=false;
	/**
	 * doPlay always sets "0". A page request naming "0" while audio plays keeps it going, and any
	 * other name restarts the track.
	 */
	private String songIndex = "";

	Context ctx = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dinar);
        
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.header_doa);      
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        
        //change header font
        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Nurkholis.ttf" );
        textLogo = (TextView)findViewById(R.id.textLogoHeader);
        textLogo.setTypeface(font);         
        textLogo.setText("Ayat Seribu Dinar");
        
        dinarActivity = this;
        // This first player is never started. The first onPlay finds it neither playing nor paused
        // and calls doPlay, which releases it.
        mp = new MediaPlayer();           

        browser=(WebView)findViewById(R.id.webViewDinar);      
        browser.getSettings().setJavaScriptEnabled(true);
        this.ctx = this;     
           
        settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        String headerColor = settings.getString("preference_theme_value", "");
		try{
			CariMasjidConstants.changeHeaderColor(actionBar, settings, R.id.headerDoaLayout, headerColor);
     	}catch(Exception ex){
     		ex.printStackTrace();
     	}
  

        // Exposes the bridge to the page as window.android; only methods annotated with
        // @JavascriptInterface can be called. The calls arrive on a WebView background thread, not
        // the UI thread.
        browser.addJavascriptInterface(new JavaScriptInterface(), "android");
       
        // load local file
       browser.loadUrl( "file:///android_asset/www/dinar.htm" );
	}

	/**
	 * Works when mp is null. After release the player can't be reused, so mp is cleared and the
	 * next play creates a new one.
	 */
	private void stopMusic() {
		if (mp!=null)
			mp.stop();
		
		//actually just release the whole audio object
		if (mp!=null){
			try{
				mp.release();
				mp = null;
				isMediaPaused=false;
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing unless audio is playing and not already flagged as paused.
	 */
	private void pauseMusic(){
		if (mp!=null && mp.isPlaying() && !isMediaPaused){
			mp.pause();
			isMediaPaused=true;
		}
	}
	
	/**
	 * Audio is stopped before finishing, so the track doesn't keep playing after the screen
	 * closes.
	 */
	public void onBackClick (View v) {
		stopMusic();
		finish();
	}
	
    @Override
  	public void onStart() {
      super.onStart();
      try{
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
    
    
    @Override
	public void onResume() {
		super.onResume();
		// Resumes only audio that onPause paused; audio the page paused or stopped stays so.
		if (mp!=null && isPausedByScreen){
			mp.start();
			isMediaPaused = false;
		}
		isPausedByScreen = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must be read before pauseMusic, because pausing makes isPlaying return false.
		isPausedByScreen = mp!=null && mp.isPlaying();
		pauseMusic();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the player's resources when the activity is destroyed; mp is cleared so later
		// calls skip it.
		if (mp!=null){
			mp.release();
			mp=null;
		}
	} 

	private class JavaScriptInterface {
	    
	    @JavascriptInterface
	    public void onPlay(final String fileName) { 	
	    	//play 
	    	if (mp!=null && mp.isPlaying()){
	    		// Only a different name restarts the track; the same name is ignored while
	    		// playing.
	    		if (!fileName.equals(songIndex)) {
	    			//play new file
	    			doPlay(fileName);                               	
	    		}else{
	    			//	do nothing - just keep on playing current song
	    		}
	    	}else if (mp!=null && isMediaPaused){
	    		//resume current song
	    		mp.start();
				// Resuming continues from the paused position instead of reloading the track.
				isMediaPaused = false;	    		
	    	}else{
	    		//play a new file
	    		doPlay(fileName);
	    	}
	    } 
	    
	    @JavascriptInterface
	    private void doPlay(final String fileName){
	    	// Releasing the old player first keeps two tracks from overlapping.
	    	stopMusic();
	    	mp = MediaPlayer.create(dinarActivity, R.raw.seribu_dinar);
    		songIndex = "0";
    		
    		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
    			
    			@Override
    			public void onPrepared(MediaPlayer player) {
    				isMediaPrepared=true;
    			}
    		});
    		mp.start();
	    }
	    	    
	    @JavascriptInterface
	    public void onPause(final String fileName) {
	    	if (mp!=null && mp.isPlaying()){
				mp.pause();
				isMediaPaused = true;
	    	}			    	
	    }
     	    
	    @JavascriptInterface
	    public void onStop(final String fileName){
	    	stopMusic();
	    }	   	    
	}
}
