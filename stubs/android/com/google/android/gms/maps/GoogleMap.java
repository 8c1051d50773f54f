/*
 * Stand-in for Google Maps (a map renderer: not rebuilt). It draws no tiles: it lists its markers,
 * route and camera box as text in the fragment's view, so a screen shows where the markers are.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private final TextView view;
	private final UiSettings uiSettings = new UiSettings();
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private final List<LatLng> route = new ArrayList<LatLng>();
	private CameraUpdate camera;

	GoogleMap(TextView view) {
		this.view = view;
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMapType(int type) {
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void clear() {
		markers.clear();
		route.clear();
		show();
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
		show();
	}

	public void addRoute(List<LatLng> points) {
		route.addAll(points);
		show();
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	public void animateCamera(CameraUpdate update) {
		camera = update;
		show();
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		animateCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	private void show() {
		StringBuilder text = new StringBuilder();
		for (MarkerOptions m : markers) {
			text.append(m.getTitle()).append(" @ ").append(m.getPosition()).append('\n');
		}
		if (!route.isEmpty()) {
			text.append("route: ").append(route.size()).append(" points\n");
		}
		if (camera != null) {
			text.append("view: ").append(camera.bounds.southwest).append(" - ").append(camera.bounds.northeast);
		}
		view.setText(text);
	}
}
