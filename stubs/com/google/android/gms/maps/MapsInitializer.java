/*
 * Stand-in for Google Maps' MapsInitializer (a renderer and a device service, not rebuilt here):
 * the stand-in map needs no setting up. Clearing servicesAvailable plays a device without Google
 * Play services, where initialize throws and SupportMapFragment.getMap() is null.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
	public static boolean servicesAvailable = true;

	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
		if (!servicesAvailable) {
			throw new GooglePlayServicesNotAvailableException();
		}
	}
}
