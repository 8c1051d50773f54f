/*
 * Plays audio for a prayer-time name in a foreground service. Each start command picks the name
 * from the intent's START_WAKTU extra, or else from the same key in MyPrefsFile, and passes it to
 * play. play stops any running MusicPlayer, starts a new one and posts an ongoing notification
 * whose tap broadcasts to AzanBroadcastReceiverA. onDestroy stops the player and removes the
 * notification.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.pelrivex.waktusolat.lab.AzanBroadcastReceiverA;
import com.pelrivex.waktusolat.lab.R;

public class MyMediaPlayerService extends Service {

	private MusicPlayer mMusicPlayer;
	private static final int NOTIFICATION_ID = 0x2;
	public static String START_PLAY = "com.pelrivex.waktusolat.solat.START_PLAY";
	public static String START_STOP = "com.pelrivex.waktusolat.solat.START_STOP";
	public static String START_WAKTU = "com.pelrivex.waktusolat.solat.START_WAKTU";
	public static String START_AZAN = "com.pelrivex.waktusolat.solat.START_AZAN";
	Context ctx = null;
	private SharedPreferences settings;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Preferences are loaded on the first start command and kept for later ones.
    	if( settings == null ) {
    		 ctx = this;
    		 settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    	}
    	try {
	    	if( intent != null ) {
				// An intent without the extra yields null, and that null is still passed to play.
				String waktu = intent.getStringExtra(START_WAKTU);
				play(waktu);
			} else if( settings != null ) {
				// With no intent, the last value stored under the START_WAKTU string as key is
				// replayed; the empty default means nothing plays.
				String waktu = settings.getString(START_WAKTU, "");
				if( !waktu.isEmpty() )
					play(waktu);
			} else {
				stopForeground(true);
			}
    	} catch( Exception e ) {
    		e.printStackTrace();
    	}
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }
    
    private void play(String waktu) {
    	//START - Creating notification
    	Intent switchIntent = new Intent(this, AzanBroadcastReceiverA.class);
    	// FLAG_ONE_SHOT lets the notification tap fire only once; request code 1001 tells this
    	// PendingIntent apart from others for the same receiver.
    	PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(this,
                1001, switchIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_action_play)
                .setOngoing(true)
                .setContentTitle("Azan Player")
                .setContentText("Tap here to STOP azan")
                .setContentIntent(pendingSwitchIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        
        //END - Creating notification
        try {
	        // Stopping the previous player first makes a repeated start replace the current audio
	        // instead of overlapping it; a failure in stop is only logged.
	        if (mMusicPlayer != null) {
		        mMusicPlayer.stop();
		        mMusicPlayer = null;
	        }
        } catch( Exception e ) {
        	e.printStackTrace();
        }
        		
        if( mMusicPlayer == null) {
            mMusicPlayer = new MusicPlayer(this, waktu);
            mMusicPlayer.play();
        }
        try {
            // Foreground promotion comes after playback starts, so a failure here is logged and
            // leaves audio playing without the notification.
            startForeground(1, mNotifyBuilder.build());
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    // Convert to display case
    private String toDisplayCase(String input) {
    	// Uppercases the first character and any character after a space, apostrophe, hyphen or
    	// slash, and lowercases the rest; e.g. "KUALA lumpur-barat" becomes "Kuala Lumpur-Barat",
    	// and empty input returns "".
    	StringBuilder stringBuilder = new StringBuilder();
    	boolean nextTitleCase = true;
    	for (char c : input.toCharArray()) {
    	    if ( nextTitleCase ) {
    	        c = Character.toUpperCase(c);
    	    } else {
    	    	c = Character.toLowerCase(c);
    	    }
    	    stringBuilder.append(c);
    	    if (" '-/".indexOf(c) >= 0)
    	        nextTitleCase = true;
    	    else
    	        nextTitleCase = false;
    	}
    	return stringBuilder.toString();
    }
    
    @Override
    public void onDestroy() {
    	stop();
        super.onDestroy();
    }

    /**
     * Called from onDestroy: releases the player and removes the foreground notification; with no
     * player it only removes the notification.
     */
    private void stop() {
    	if( mMusicPlayer != null) {
            mMusicPlayer.stop();
            mMusicPlayer = null;
        }
		stopForeground(true);
    }
}
