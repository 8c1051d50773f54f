package com.pelrivex.waktusolat.lab;

/**
 * The old own-GPS lookup. Location now comes from the location library, so nothing is left running
 * for killGps to stop.
 */
public class MyLocation {
	/**
	 * Does nothing, so it can be called at any time.
	 */
	public void killGps() {
	}
}
