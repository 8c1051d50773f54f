/*
 * Receives the address a CityRequest looked up, which may be null, together with its location and
 * context.
 */
package com.pelrivex.waktusolat.lab;

import android.content.Context;
import android.location.Address;
import android.location.Location;

public interface CityResquestListener{
	void onCityFetched(Address returnedAddress, Location loc, Context ctx);
	void onError(String message);
}
