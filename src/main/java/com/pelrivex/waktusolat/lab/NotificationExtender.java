/*
 * Handles incoming OneSignal push payloads by reading the id, title and flag keys from their
 * additional data and dispatching on the flag. Depending on the flag it refreshes or clears the
 * stored prayer timetable, syncs or deletes a GPS mapping, triggers ServiceReceiver, or posts one
 * of the app's own notifications. The notification helpers work in builder and sender pairs.
 * setNormalNotification and setMessageNotification build a Notification whose tap starts a
 * back-stacked PendingIntent. sendNotification and sendMessageNotification add default lights,
 * vibration and sound and post it under a numeric id. sendMarketNotification stands alone and
 * links to the store listing.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Spannable;
import android.text.SpannableString;

import com.pelrivex.waktusolat.lab.solat.ServiceReceiver;
import com.pelrivex.waktusolat.lab.solat.SolatMain;
import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

import org.json.JSONObject;

public class NotificationExtender extends NotificationExtenderService {
	
	/**
	 * Reloaded from the MyPrefsFile preferences on each processed payload, then read for the
	 * country, zone code and tazkirah preference.
	 */
	private SharedPreferences settings;
	
	
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        // Read properties from result.
    	
        JSONObject data = receivedResult.payload.additionalData;
        // A payload without additional data skips every action but still returns true below.
        if (data != null) {
	    	// getString throws when a key is absent, so a payload lacking id, title or flag drops
	    	// into the empty catch at the end and no action runs; an unrecognised flag value
	    	// matches no branch and likewise does nothing.
	    	try {
	    		String id = data.getString("id");
	    		String title = data.getString("title");
	    		String flag = "";
	    		
	    		if (data.getString("flag") != null) {
	    			flag = data.getString("flag");	
	    		}
	    		
	    		settings = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
	    		
	    		Context ctx = getApplicationContext();
	    		
	    		// CLEAR wipes the stored prayer data first and then refetches it, while REFRESH
	    		// below only refetches.
	    		if (flag.equals("CLEAR")) {		
	                CariMasjidConstants.clearSolatData(ctx);			
	                // refresh jadual
	        		String country = settings.getString("country", "malaysia");
	        		// Without a saved zone code there is nothing to request, so after CLEAR the
	        		// data stays empty until a later refresh; the country falls back to malaysia.
	        		String kod = settings.getString("kod_kawasan", "");
	        		
	        		// get jadual solat
	        		if (!kod.equals("")) {
	        			CommunicationUtil.getJadualSolat(country, kod, ctx);
	                }
	        		
	    		} else if (flag.equals("REFRESH")) {			
	        		// refresh jadual
	        		String country = settings.getString("country", "malaysia");
	        		String kod = settings.getString("kod_kawasan", "");
	        		
	        		if (!kod.equals("")) {
	        			CommunicationUtil.getJadualSolat(country, kod, ctx);
	                }
	    		} else if (flag.equals("MESSAGE")) {
	    			// The fixed id means each new message replaces the previous message
	    			// notification rather than stacking beside it.
	    			sendMessageNotification("12345", title, flag);	
	    		} else if (flag.equals("GPSMAPPING")) {
	    			CommunicationUtil.getGpsMapping(id, ctx);	
	    		} else if (flag.equals("GPSMAPPINGDELETE")) {
	    			DBUtil.deleteGpsMapping(id, ctx);
	    		} else if (flag.equals("UPDATE")) {
	    			// The text goes in as the title argument and appears as the ticker; the
	    			// content title is the app name.
	    			sendMarketNotification("12345", "New version is available. Click here to download.", flag);	
	    		} else if (flag.equals("AZAN")) {
	    			// Explicit broadcast addressed only to ServiceReceiver in this app.
	    			Intent switchIntent = new Intent(ctx, ServiceReceiver.class);
	    			ctx.sendBroadcast(switchIntent); 
	    		} else if (flag.equals("TAZKIRAH")) {	    		
		    		// get latest tazkirah in background
					try {
						CommunicationUtil.getTazkirah(id, ctx);
					} catch (Exception e) {
					}
		    		
					// check if allow to show notification or not
					boolean allow = settings.getBoolean("preference_tazkirah", true);
					// The preference defaults to true, so tazkirah notifications show until the
					// user turns them off.
					if (allow) {
						// show tazkirah notification
						sendNotification(id, title, flag);
					}
					
	    		} 
	    		
	    	} catch (Exception e) {
	    	}  
        }
        
        // return true to stop notification from showing.
        return true;
    }
    
    /**
     * Builds an auto-cancelling notification whose tap opens the app's store listing through
     * ACTION_VIEW; it is posted under id 0, so a later update notice replaces an earlier one.
     */
    private void sendMarketNotification(String msg, String title, String flag){
    	NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
		builder.setAutoCancel(true);
		int id = Integer.parseInt(msg);
		
		// market
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.pelrivex.waktusolat"));
		
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setTicker(title);
		builder.setContentTitle(getResources().getString(R.string.app_name));
		builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));
		Notification notification = builder.build();
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, notification);	
    }
	
    /**
     * The payload id becomes the notification id, e.g. id "42" is posted as notification 42; a
     * non-numeric id throws NumberFormatException, which the caller's catch swallows.
     */
    private void sendNotification(String msg, String title, String flag){
		
		int id = Integer.parseInt(msg);
		Notification noti = setNormalNotification(getApplicationContext(), id, title, flag);
				
		// Assigning first drops any defaults set on the builder, then the OR steps add vibration
		// and sound so all three alerts apply.
		noti.defaults = Notification.DEFAULT_LIGHTS;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first removes any notification already posted under the same id, so a
		// repeated id is posted anew instead of updated in place.
		notificationManager.cancel(id);
		notificationManager.notify(id, noti);			
		
	}
	
	
	private Notification setNormalNotification(Context context, int id, String title, String flag) {
		
		String NOTIFICATION_TITLE = "Tazkirah";
		
		BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		
		// start activity
		Intent resultIntent = new Intent(context, TazkirahDetailActivity.class);
		
		resultIntent.putExtra("id", id);    
		resultIntent.putExtra("source", "gcm");
		resultIntent.putExtra("flag", flag);

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		
		// The finished stack is the manifest parents of SolatMain, then SolatMain itself, then the
		// detail screen on top, so Back from the detail returns to the main screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		
		// Adds the back stack
		stackBuilder.addParentStack(SolatMain.class);
		stackBuilder.addNextIntent(new Intent(context, SolatMain.class));
		
		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent =  stackBuilder.getPendingIntent(id, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		NotificationCompat.Builder builder2 = new NotificationCompat.Builder(context);
		builder2.setSmallIcon(R.drawable.ic_launcher);
		
		// The PendingIntent uses the id as its request code, giving one PendingIntent per id;
		// FLAG_UPDATE_CURRENT refreshes its extras when the same id arrives again, and
		// FLAG_ONE_SHOT lets it fire only once.
		builder2.setContentIntent(resultPendingIntent);
		
		String summary = title;
		Spannable sb = new SpannableString(summary);
		
		builder2.setTicker(summary);
		builder2.setContentTitle(NOTIFICATION_TITLE);
		
		// grouping notification
		builder2.setGroup("wsm");
		// Tazkirah and message notifications share the wsm group key, and neither is marked as the
		// group summary.
		builder2.setGroupSummary(false);
		// BigTextStyle lets the whole title text show when expanded, while the collapsed view
		// shows the same text as content.
		builder2.setStyle(new NotificationCompat.BigTextStyle()
	    .bigText(sb));
		
		builder2.setContentText(sb);
		builder2.setAutoCancel(true);
		
		return builder2.build();
	}
	
	 private void sendMessageNotification(String msg, String title, String flag){
		int id = Integer.parseInt(msg);
		Notification noti = setMessageNotification(getApplicationContext(), id, title, flag);
				
		noti.defaults = Notification.DEFAULT_LIGHTS;
		noti.defaults |= Notification.DEFAULT_VIBRATE;
		noti.defaults |= Notification.DEFAULT_SOUND;
		noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
		notificationManager.notify(id, noti);			
		
	}
		
	/**
	 * Built the same way as setNormalNotification, but the tap opens SolatMain itself above only
	 * its manifest parents, and the content title is the app name instead of Tazkirah.
	 */
	private Notification setMessageNotification(Context context, int id, String title, String flag) {
		
		BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		
		// start activity
		Intent resultIntent = new Intent(context, SolatMain.class);
		
		resultIntent.putExtra("id", id);    
		resultIntent.putExtra("source", "gcm");
		resultIntent.putExtra("flag", flag);

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		
		// Adds the back stack
		stackBuilder.addParentStack(SolatMain.class);
		
		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent =  stackBuilder.getPendingIntent(id, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		
		NotificationCompat.Builder builder2 = new NotificationCompat.Builder(context);
		builder2.setSmallIcon(R.drawable.ic_launcher);
		
		builder2.setContentIntent(resultPendingIntent);
		
		String summary = title;
		Spannable sb = new SpannableString(summary);
		
		builder2.setTicker(summary);
		builder2.setContentTitle(getResources().getString(R.string.app_name));
		
		// grouping notification
		builder2.setGroup("wsm");
		builder2.setGroupSummary(false);
		builder2.setStyle(new NotificationCompat.BigTextStyle()
	    .bigText(sb));
		
		builder2.setContentText(sb);
		builder2.setAutoCancel(true);
		
		return builder2.build();
	}
}
