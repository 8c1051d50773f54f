/*
 * Stand-in for Google Maps (a map renderer: not rebuilt). A marker icon, kept as its resource id.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
