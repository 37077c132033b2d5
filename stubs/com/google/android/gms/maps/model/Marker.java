/*
 * Stand-in for Google Maps' Marker: a marker on the stand-in map, drawn from its options.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private final String id;
	private final MarkerOptions options;

	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.options = options;
	}

	public String getId() {
		return id;
	}

	public MarkerOptions getOptions() {
		return options;
	}

	/**
	 * Does nothing here; in Google Maps it hides the marker's shown info window.
	 */
	public void hideInfoWindow() {
	}
}
