/*
 * Stand-in for the map navigator library (a directions service: not rebuilt). With no route
 * service reachable, findDirections draws the straight line from start to end on the map.
 */
package com.tyczj.mapnavigator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

public class Navigator {

	private final GoogleMap map;
	private final LatLng start;
	private final LatLng end;

	public Navigator(GoogleMap map, LatLng start, LatLng end) {
		this.map = map;
		this.start = start;
		this.end = end;
	}

	public void findDirections(boolean findAlternatives, boolean avoidTolls) {
		map.addRoute(Arrays.asList(start, end));
	}
}
