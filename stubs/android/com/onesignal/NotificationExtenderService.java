/*
 * Stand-in for the OneSignal push SDK (a push service: not rebuilt). A Service that hands the push
 * it is started with (the JSON string extra "data", the push's additionalData) to
 * onNotificationProcessing on a worker thread, then stops itself.
 */
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {

	public static final String EXTRA_DATA = "data";

	protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final OSNotificationReceivedResult result = new OSNotificationReceivedResult();
		result.payload = new OSNotificationPayload();
		String data = intent == null ? null : intent.getStringExtra(EXTRA_DATA);
		if (data != null) {
			try {
				result.payload.additionalData = new JSONObject(data);
			} catch (JSONException e) {
				Log.w("OneSignal", "push data is not JSON: " + data);
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				onNotificationProcessing(result);
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
