package com.pelrivex.waktusolat.lab;

import android.app.Activity;

public class AzanActivity extends Activity {
	public static AzanActivity mThis;

	public void doStopAzan() {
	}
}
