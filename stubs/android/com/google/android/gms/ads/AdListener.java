/*
 * Stand-in for Google Mobile Ads (an ad service: not rebuilt). The callbacks an ad view makes.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
