/*
 * Keeps one shared tracker for the whole app, created on first use through getInstance, that turns
 * each screen start, stop and event into a debug log line under a single tag.
 */
package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The analytics hook the screens call. It records nothing beyond a log line.
 */
public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static EasyTracker instance;

	public static EasyTracker getInstance() {
		// Built on the first call and reused after that, so every caller gets the same object.
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "stop " + activity.getClass().getSimpleName());
	}

	public void sendEvent(Context ctx, String action, String category) {
		Log.d(TAG, category + ": " + action);
	}
}
