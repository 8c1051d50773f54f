/*
 * Stand-in for Google Maps (a map renderer: not rebuilt). A fragment whose view is the text
 * listing of its GoogleMap stand-in.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;
	private TextView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getMap();
		return mapView;
	}

	public GoogleMap getMap() {
		if (map == null) {
			mapView = new TextView(getActivity());
			mapView.setPadding(16, 16, 16, 16);
			map = new GoogleMap(mapView);
		}
		return map;
	}
}
