package com.pelrivex.waktusolat.lab;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrivex.waktusolat.lab.solat.MyMediaPlayerService;

/**
 * The azan screen NotificationService opens at a fardhu time: the prayer, its time and the place,
 * and a button that stops the azan. The sound itself comes from MyMediaPlayerService or the
 * notification; the screen closes when the player broadcasts CLOSE_AZAN.
 */
public class AzanActivity extends Activity {
	/**
	 * Set by the newest azan screen and cleared in onDestroy, so other code can reach the screen
	 * that is showing. It is null when none is showing.
	 */
	public static AzanActivity mThis;

	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_azan);
		mThis = this;

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// waktu comes from the launching intent. "isya" is shown as "Isyak", and any other value
		// is title-cased.
		String waktu = getIntent().getStringExtra("waktu");
		String curTime = getIntent().getStringExtra("curTime");
		// With automatic location the detected city name is shown, otherwise the place picked in
		// settings. Both default to "".
		String tempat = settings.getBoolean("preference_auto_location", false)
				? settings.getString("city_name", "") : settings.getString("tempat", "");

		((TextView) findViewById(R.id.txtAzanWaktu)).setText(
				CariMasjidConstants.toDisplayCase("isya".equals(waktu) ? "Isyak" : waktu));
		((TextView) findViewById(R.id.txtAzanMasa)).setText(
				CariMasjidConstants.Convert24to12(curTime, settings.getBoolean("preference_use_24jam", false)));
		((TextView) findViewById(R.id.txtAzanTempat)).setText(tempat);
		findViewById(R.id.btnStopAzan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The sound is stopped before the screen closes, because finish alone leaves the
				// service and the notification running.
				doStopAzan();
				finish();
			}
		});

		// Registered here and unregistered in onDestroy. The two must stay paired, or the receiver
		// leaks or unregistering throws.
		registerReceiver(closeReceiver, new IntentFilter("com.pelrivex.waktusolat.lab.CLOSE_AZAN"));
	}

	/** Stops the azan player and takes down the prayer notification, whose sound may be the azan. */
	public void doStopAzan() {
		stopService(new Intent(this, MyMediaPlayerService.class));
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.solatnotification);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closeReceiver);
		// A newer AzanActivity may already have set mThis, so only this instance's own reference
		// is cleared.
		if (mThis == this) {
			mThis = null;
		}
		super.onDestroy();
	}
}
