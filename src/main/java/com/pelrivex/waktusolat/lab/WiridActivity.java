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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

/**
 * Plays a set of short surahs, selected from the local wirid.htm page through a JavaScript bridge
 * named "android".
 */
public class WiridActivity extends Activity {
private Button btnBack;
private TextView textLogo;

private WiridActivity wiridActivity;
private boolean isMediaPrepared = false;
private boolean isMediaPaused = false;
private boolean isPausedByScreen = false;

Context ctx = null;
private SharedPreferences settings;
private WebView browser;
private String songIndex = "";
private MediaPlayer mp;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_wirid);
	ActionBar actionBar = getActionBar();
	actionBar.setCustomView(R.layout.header_wirid);
	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

	Typeface myTypeface2 = Typeface.createFromAsset(getAssets(),
			"fonts/Nurkholis.ttf");
	textLogo = (TextView) findViewById(R.id.textLogoHeader);
	textLogo.setTypeface(myTypeface2);
	wiridActivity = this; 
	// mp is never null when onPlay first runs. It is a fresh, unprepared player, so isPlaying() is
	// false and playback falls through to doPlay.
	mp = new MediaPlayer();

	browser = (WebView) findViewById(R.id.webViewWirid);
	// try to enable the javascript 
	WebSettings webSettings = browser.getSettings();
	webSettings.setJavaScriptEnabled(true);
	webSettings.setBuiltInZoomControls(true);
	webSettings.setSupportZoom(true);
	webSettings.setDisplayZoomControls(false);
	ctx = this;

	// get saved settings
	settings = getSharedPreferences("MyPrefsFile",
			MODE_PRIVATE);

	String headerColor = settings.getString(
			"preference_theme_value",
			"");

	try {

		CariMasjidConstants.changeHeaderColor(actionBar, settings,
				R.id.headerWiridLayout, headerColor);

	} catch (Exception e) {
		e.printStackTrace();
	}

	// The page calls onPlay, onPause and onStop on the "android" object. These calls arrive on a
	// WebView background thread, not the UI thread.
	browser.addJavascriptInterface(new JavaScriptInterface(), "android");    
	browser.loadUrl("file:///android_asset/www/wirid.htm");
}


/**
 * Implementation of the JavaScript Interface.
 * All the methods are run on a background thread so
 * need to post notifications or results to the UI
 * thread if want to cause changes to the UI itself.
 *
 */
private class JavaScriptInterface {
        
    /**
     * Plays, resumes or switches to the requested track.
     */
	@JavascriptInterface
    public void onPlay(String songId) {
    	
    		if(mp != null && mp.isPlaying()) {
    			// something is playing
    			
    			if(songId.equals(songIndex)) {
    				// nothing to be done .. keep playing the same music
    			} else {
    				// different song request .. stop old and play new
    				doPlay(songId);
    			}
    			
    		} else if(mp != null && (isMediaPaused == true)) {
    			// audio is paused ..
    			
    			if(songId.equals(songIndex)) {
    				// resume current
    				mp.start();
        			isMediaPaused = false;
    			} else {
    				// different song request .. play new
    				doPlay(songId);
    				isMediaPaused = false;
    			}
    			
    		} else {
    			// nothing is playing .. go ahead and play
    			doPlay(songId);
    		}
    }
    
    @JavascriptInterface
    private void doPlay(String songId) {
		// The previous player is stopped and released before a new one replaces it, so only one
		// player is ever held.
		stopMusic();
		
		// Ids "0" to "3" pick specific tracks. Any other value, including unknown ids, plays annas
		// and is stored as "4".
		if (songId.equals("0")) {    // play fatihah
        	mp = MediaPlayer.create(wiridActivity, R.raw.fatihah);
        	songIndex = "0";
        }

        else if (songId.equals("1")) {    // play kursi
        	mp = MediaPlayer.create(wiridActivity, R.raw.kursi);
        	songIndex = "1";
        }

        else if (songId.equals("2")) {    // play ikhlas
        	mp = MediaPlayer.create(wiridActivity, R.raw.ikhlas);
        	songIndex = "2";
        }

        else if (songId.equals("3")) {    // play falaq
        	mp = MediaPlayer.create(wiridActivity, R.raw.falaq);
        	songIndex = "3";
        }

        else {    // play annas
        	mp = MediaPlayer.create(wiridActivity, R.raw.annas);
        	songIndex = "4";
        }
    	
        // MediaPlayer.create returns an already prepared player, so this listener may never fire.
        // start() below does not depend on it.
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isMediaPrepared = true;
            }
        });
        
        // after selecting the proper music start playing
        mp.start();
	}
   
    /**
     * Pauses playback.
     */
    @JavascriptInterface
    public void onPause(String s) {
        if (mp != null && mp.isPlaying()) {
            mp.pause();
            isMediaPaused = true;
        }
    }

    /**
     * Stops playback.
     */
    @JavascriptInterface
    public void onStop(String s) {
        stopMusic();
    }
    
}

/**
 * stopMusic also clears the paused flag, so a later onPlay starts fresh instead of resuming a
 * released player.
 */
private void stopMusic() {
	if (mp != null) {
            mp.stop();
    }
	
    if (mp != null) {
        try {
                mp.release();
                mp = null;
                isMediaPaused = false;
        } catch (Exception e) {
                e.printStackTrace();
        }
    }
}

private void pauseMusic() {
	if (mp != null && mp.isPlaying() && !isMediaPaused) {
            mp.pause();
            isMediaPaused = true;
    }
}
	
public void onBackClick(View v){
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

@Override
public void onResume() {
	super.onResume();
	// Resumes the track that onPause paused when the screen returns to the foreground; a track the
	// user paused stays paused.
	if (mp != null && isPausedByScreen) {
        mp.start();
        isMediaPaused = false;
    }
	isPausedByScreen = false;
}

@Override
public void onPause() {
	super.onPause();
	isPausedByScreen = mp != null && mp.isPlaying();
	pauseMusic();
}

@Override
public void onDestroy() {
	super.onDestroy();
	// Releases the player when the screen is destroyed so the audio resources are freed.
	if (mp != null) {
	        mp.release();
	        mp = null;
	 }
}
	
}
