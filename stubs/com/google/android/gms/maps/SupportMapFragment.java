/*
 * Stand-in for Google Maps' SupportMapFragment (a renderer and a device service, not rebuilt here):
 * its view is an empty layout, and its GoogleMap records what the app draws.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(getActivity());
	}

	public final GoogleMap getMap() {
		return MapsInitializer.servicesAvailable ? map : null;
	}
}
