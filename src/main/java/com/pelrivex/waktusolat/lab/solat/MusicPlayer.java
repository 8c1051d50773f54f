/*
 * Plays the azan sound for one prayer time once, choosing the sound from shared preferences keyed
 * by that time's name. play builds the MediaPlayer lazily, asks for audio focus and, when focus is
 * granted, stops other music by broadcast and listens for external music commands. When the sound
 * completes, a CLOSE_AZAN broadcast is sent and stop releases the player, the receiver, audio
 * focus and the wake lock. play, pause, stop and the focus listener share the player and the
 * playing and focus flags, so each checks them before acting.
 */
package com.pelrivex.waktusolat.lab.solat;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.pelrivex.waktusolat.lab.CariMasjidConstants;

import java.io.File;
import java.io.IOException;

public class MusicPlayer {
    
    /**
     * These action strings are static and not final, so the constructor's change on API levels
     * below 16 affects every instance.
     */
    private static String SERVICE_CMD = "com.sec.android.app.music.musicservicecommand";
    private static String PAUSE_SERVICE_CMD =
          "com.sec.android.app.music.musicservicecommand.pause";
    private static String PLAY_SERVICE_CMD =
          "com.sec.android.app.music.musicservicecommand.play";
    private static final String CMD_NAME = "command";
    private static final String CMD_PAUSE = "pause";
    private static final String CMD_PLAY = "play";
    /**
     * Holds the same text as CMD_PAUSE, so forceMusicStop sends a pause command.
     */
    private static final String CMD_STOP = "pause";
    private static final String TAG = "BEST PRACTICES MUSIC PLAYER";
    private Context mContext;
    
    /* Audio playback related fields */
    private boolean mAudioFocusGranted = false;
    /**
     * Set by play and cleared by pause or stop; while true, play does nothing.
     */
    private boolean mAudioIsPlaying = false;
    private MediaPlayer mPlayer;
    /**
     * Prayer time name used inside preference keys, e.g. "subuh" gives the key "azan_subuh_path".
     */
    private String mwaktu = "";
    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener;
    
    /* Receiver which will handle changes in external music state */
    private BroadcastReceiver mIntentReceiver;    
    private boolean mReceiverRegistered = false;
    
    public MusicPlayer(Context context, String waktu) {
        if(Build.VERSION.SDK_INT < 16) {
              SERVICE_CMD = "com.android.music.musicservicecommand";
              PAUSE_SERVICE_CMD =
                     "com.android.music.musicservicecommand.pause";
              PLAY_SERVICE_CMD =
                     "com.android.music.musicservicecommand.play";
        }          
        mContext = context;
        mwaktu = waktu;
        
        /* These are the Audio Focus-related listener callbacks */
        mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {            
            @Override
            public void onAudioFocusChange(int focusChange) {
                // GAIN starts or resumes play at full volume. LOSS and LOSS_TRANSIENT both call
                // stop, which releases the player, so a later gain builds a new one. The ducking
                // case lowers volume to 0.2 only while playing, and the remaining cases only log.
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.i(TAG, "AUDIOFOCUS_GAIN");
                        // play runs first because it creates mPlayer when it is null; setVolume
                        // then acts on that player.
                        play();                        
                        mPlayer.setVolume(1.0f, 1.0f);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.e(TAG, "AUDIOFOCUS_LOSS");
                        stop();
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        if (mAudioIsPlaying) {
                            mPlayer.setVolume(0.2f, 0.2f);
                        }                        
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.e(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                        stop();
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        Log.e(TAG, "AUDIOFOCUS_REQUEST_FAILED");
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                        Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");                        
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        Log.i(TAG, "AUDIOFOCUS_GAIN_TRANSIENT");
                        break;
                    default:
                        break;
                }
            }
        };
    }
    
    /**
     * Starts the sequence and configures the Audio stream
     */
    @SuppressLint("NewApi")
	public void play() {
    	
        // With no player yet, a new one is built from preferences; a paused player skips this and
        // is simply started again below.
        if(!mAudioIsPlaying) {
            if(mPlayer == null) {
            	
                // Create a new MediaPlayer instance with the correct initialization parameters
    			SharedPreferences settings = mContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE); 
    			Uri defaultUri = Uri.parse("android.resource://" + mContext.getPackageName()
    					+ "/raw/azanbiasa");    
    			
    			String title = settings.getString("azan_"+mwaktu+"_path_title", "Default");
    			String path = settings.getString("azan_"+mwaktu+"_path", ""); 
    			String azan = settings.getString("preference_azan_" +mwaktu+ "_type_key_value","full_azan" );
    			// The muazzin choice is stored as text; Integer.parseInt throws
    			// NumberFormatException on non-numeric text, and play does not catch it.
    			int muazzin = Integer.parseInt(settings.getString(
    					"preference_azan_"+ mwaktu +"_muazzin_chk_key_value", "0")); 	 			
       			
    			Uri res;
    			// Title "Default" picks a built-in sound. Otherwise the saved path is used only if
    			// it is non-empty and names an existing regular file, else the same built-in
    			// choice applies. For built-in sounds, "full_azan" at subuh uses getMuazzinSubuh,
    			// "full_azan" at any other time uses getMuazzin, and any other type uses
    			// getMuazzinShort. Example: title "My azan" with a path to a deleted file falls
    			// back to the built-in sound.
    			if (title.equals("Default"))
    			{
    				if (azan.equals("full_azan"))
    				{
    					if (mwaktu.equals("subuh")) 
    					{
    						res=CariMasjidConstants.getMuazzinSubuh(muazzin,mContext);
    					}    		
    					else
    					{
    						res=CariMasjidConstants.getMuazzin(muazzin,mContext);
    					}
    				}
    				else
    				{
    					res=CariMasjidConstants.getMuazzinShort(muazzin,mContext);
    				}			
    			}
    			else
    			{
    				if (!path.isEmpty())
    				{
    					File file = new File(path);
    					if (file.exists() && file.isFile()) {
    						res = Uri.parse(path);
    					}
    					else
    					{
    	    				if (azan.equals("full_azan"))
    	    				{
    	    					if (mwaktu.equals("subuh")) 
    	    					{
    	    						res=CariMasjidConstants.getMuazzinSubuh(muazzin,mContext);
    	    					}    		
    	    					else
    	    					{
    	    						res=CariMasjidConstants.getMuazzin(muazzin,mContext);
    	    					}
    	    				}
    	    				else
    	    				{
    	    					res=CariMasjidConstants.getMuazzinShort(muazzin,mContext);
    	    				}
    					}
    				}
    				else
    				{
	    				if (azan.equals("full_azan"))
	    				{
	    					if (mwaktu.equals("subuh")) 
	    					{
	    						res=CariMasjidConstants.getMuazzinSubuh(muazzin,mContext);
	    					}    		
	    					else
	    					{
	    						res=CariMasjidConstants.getMuazzin(muazzin,mContext);
	    					}
	    				}
	    				else
	    				{
	    					res=CariMasjidConstants.getMuazzinShort(muazzin,mContext);
	    				}
    				}
    			}
                
                try {
                    // Stream type, wake mode and looping are set before the synchronous prepare,
                    // so the player is ready to start when this block ends.
                    mPlayer = new MediaPlayer();
                    mPlayer.setDataSource(mContext, res);
                    mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    // A partial wake lock keeps the CPU running while the sound plays; this needs
                    // the WAKE_LOCK permission.
                    mPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
                    mPlayer.setLooping(false);                    
                    mPlayer.prepare();
                } catch (IOException e) {
                    // A sound that cannot be opened or prepared is not played.
                    mPlayer.release();
                    mPlayer = null;
                    return;
                }
            }
            
            // Once we've got the Player, request audio focus and register a BroadcastReceiver
            // for external Intents
            if (!mAudioFocusGranted && requestAudioFocus()) {                
                forceMusicStop();
                setupBroadcastReceiver();
            }
            // handle completion of no-loop audio
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The close broadcast goes out before stop releases the player.
					mContext.sendBroadcast(new Intent("com.pelrivex.waktusolat.lab.CLOSE_AZAN"));
					stop();
				}
            });
            // Actually start playing the Audio
            mPlayer.start();
            // Marked playing even when focus was refused.
            mAudioIsPlaying = true;            
        }
    }
    
    /**
     * Pauses playback - this will only work if this app requested Audio Focus at an earlier point
     */
    public void pause() {
        // Pausing keeps the player, so a later play skips rebuilding and calls start again.
        if (mAudioFocusGranted && mAudioIsPlaying) {
            mPlayer.pause();
            mAudioIsPlaying = false;
        }
    }
    
    /**
     * Stops playback, releases the player, unregisters the BroadcastReceiver and relinquishes
     * Audio Focus.
     */
    public void stop() {
        // The finally block clears the reference even when unregistering throws, so stop never
        // tries to unregister the same receiver twice.
        if (mIntentReceiver != null) {
            try {
                mContext.unregisterReceiver(mIntentReceiver);
      
          } catch (IllegalArgumentException illegalArgument) {			  
                  //catch the exception if receiver is not exists
                  illegalArgument.printStackTrace();
          } catch (Exception e) {
        	  	  e.printStackTrace();
          } finally {
              mIntentReceiver = null;
          }
        }
        // Any player is stopped, released and dropped, whether or not focus was held.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            mAudioIsPlaying = false;
            // Focus is abandoned only when a player existed; this also nulls the focus listener.
            abandonAudioFocus();
        }
        // Called on every stop, whether or not playback had started.
        WakeLocker.releaseWakeLock();
    }

    /**
     * Requests Audio Focus from the OS and returns a flag if the request was successful or not.
     * @return True if Audio Focus was granted.
     */
    private boolean requestAudioFocus() {
        // If focus is already held, no new request is made and the cached true is returned.
        if(!mAudioFocusGranted) {            
            final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int result = am.requestAudioFocus(mOnAudioFocusChangeListener,
                                         AudioManager.STREAM_NOTIFICATION,
                                         AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusGranted = true;
            } else {
                Log.e(TAG, ">>>>>>>>>>>>> FAILED TO GET AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
            }
        }        
        return mAudioFocusGranted;
    }
    
    /**
     * Relinquishes Audio Focus
     */
    private void abandonAudioFocus() {
        final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int result = am.abandonAudioFocus(mOnAudioFocusChangeListener);
        // The flag clears only when the abandon call succeeds, while the listener field is dropped
        // either way.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusGranted = false;
        } else {
            Log.e(TAG, ">>>>>>>>>>>>> FAILED TO ABANDON AUDIO FOCUS <<<<<<<<<<<<<<<<<<<<<<<<");
        }
        mOnAudioFocusChangeListener = null;
    }
    
    /**
     * This creates the BroadcastReceiver which will handle changes to external audio state
     */
    private void setupBroadcastReceiver() {
        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                
                String cmd = intent.getStringExtra(CMD_NAME);
                Log.i(TAG, "mIntentReceiver.onReceive " + action + " / " + cmd);
                
                // An external pause action or pause command calls play, and an external play
                // action or play command calls pause.
                if(PAUSE_SERVICE_CMD.equals(action) ||  
                        (SERVICE_CMD.equals(action) && CMD_PAUSE.equals(cmd))) {
                      play();
                }
                    
                if(PLAY_SERVICE_CMD.equals(action) ||
                        (SERVICE_CMD.equals(action) && CMD_PLAY.equals(cmd))) {
                      pause();
                }
            }
        };

        // mReceiverRegistered is set only here and never reset, so registration happens at most
        // once per instance.
        if(!mReceiverRegistered) {
            final IntentFilter commandFilter = new IntentFilter();
            commandFilter.addAction(SERVICE_CMD);
            commandFilter.addAction(PAUSE_SERVICE_CMD);
            commandFilter.addAction(PLAY_SERVICE_CMD);
            mContext.registerReceiver(mIntentReceiver, commandFilter);
            mReceiverRegistered = true;
        }
    }
    
    /**
     * Forces external media playback to stop before initiating local playback
     */
    private void forceMusicStop() {
        AudioManager am = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        // The stop broadcast is sent only when some other music is active.
        if (am.isMusicActive())
        {
            Intent intentToStop = new Intent(SERVICE_CMD);
            intentToStop.putExtra(CMD_NAME, CMD_STOP);
            mContext.sendBroadcast(intentToStop);
        }
    }
}
