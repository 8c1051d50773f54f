/*
 * Stand-in for Google Maps (a map renderer: not rebuilt).
 */
package com.google.android.gms.maps;

public class UiSettings {
	public void setZoomControlsEnabled(boolean enabled) {
	}
}
