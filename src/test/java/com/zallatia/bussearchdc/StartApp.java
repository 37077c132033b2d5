/*
 * Runs as a test only so that it gets the Robolectric host. It waits until the route list has been
 * given a new adapter or a toast appears, then prints what the screen holds, one line per marker.
 */
package com.zallatia.bussearchdc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.widget.ListAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zallatia.bussearchdc.fragment.NearbyMapFragment;
import com.zallatia.bussearchdc.fragment.RouteListFragment;

/**
 * Starts the app in its host (see README): the replacement WMATA server, the launcher activity,
 * and the location fix given as -Dfix=latitude,longitude; then prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The value must be two numbers joined by a comma, for example "38.9240,-77.0225"; without
		// -Dfix the first nearby stops are used.
		String[] fix = System.getProperty("fix", "38.9172,-77.0310").split(",");
		Host.start();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GoogleMap map = ((NearbyMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMap();
		RouteListFragment routeList = (RouteListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_routelist);
		// The first adapter is kept so the wait can tell that setRoutes has run: the list's
		// adapter becomes a different object.
		ListAdapter before = routeList.getListAdapter();

		map.changeMyLocation(Host.fix(Double.parseDouble(fix[0]), Double.parseDouble(fix[1])));
		// A toast also ends the wait, for example after a failed request. If neither happens
		// within 20 seconds, whatever is on screen gets printed.
		Host.idleUntil(() -> routeList.getListAdapter() != before || ShadowToast.getTextOfLatestToast() != null);

		System.out.println(activity.getSupportActionBar().getTitle() + ", location fix " + fix[0] + ", " + fix[1]);
		for (Marker marker : map.getMarkers()) {
			System.out.println("marker " + marker.getOptions().getPosition() + " " + marker.getOptions().getTitle()
					+ ": " + marker.getOptions().getSnippet());
		}
		StringBuilder routes = new StringBuilder("routes:");
		for (int i = 0; i < routeList.getListAdapter().getCount(); i++) {
			// Routes are printed in list order, which is sorted.
			routes.append(' ').append(routeList.getListAdapter().getItem(i));
		}
		System.out.println(routes);
		// The toast is printed only if one was shown.
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
