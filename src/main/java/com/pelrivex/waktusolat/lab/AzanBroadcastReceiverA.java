/*
 * Handles a broadcast by silencing an azan in progress. It tells the open AzanActivity, if there
 * is one, to stop, clears the saved "taskazan" entry and stops MyMediaPlayerService. Any exception
 * is swallowed, so the receiver simply returns.
 */
package com.pelrivex.waktusolat.lab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.pelrivex.waktusolat.lab.solat.MyMediaPlayerService;

public class AzanBroadcastReceiverA extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		try{
			// mThis is a static reference to the azan screen; when it is null there is no screen
			// to stop.
			if (AzanActivity.mThis!=null){
				AzanActivity.mThis.doStopAzan();
			}
			
			SharedPreferences settings = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
			Intent serviceIntent = new Intent(context, MyMediaPlayerService.class);
			if (settings!=null){
				serviceIntent.putExtra(MyMediaPlayerService.START_PLAY, settings.getBoolean(MyMediaPlayerService.START_PLAY, true));
				serviceIntent.putExtra(MyMediaPlayerService.START_WAKTU, settings.getString(MyMediaPlayerService.START_WAKTU, ""));
				// The azan flag key is the stored waktu name plus "_key". With waktu X the flag
				// read is "X_key", which is true when absent.
				serviceIntent.putExtra(MyMediaPlayerService.START_AZAN, settings.getBoolean(settings.getString(MyMediaPlayerService.START_WAKTU, "")+"_key", true));
				
				settings.edit().putString("taskazan", "").apply();
			}
			
			
			context.stopService(serviceIntent);
		}catch(Exception ex){
			
		}
	}

	
}
