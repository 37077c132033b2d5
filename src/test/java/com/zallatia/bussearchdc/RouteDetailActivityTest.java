/*
 * Drives RouteDetailActivity under Robolectric against the replacement server, opening it with the
 * same extras MainActivity sends. A route can end in stops, a no-data message or a failure, so
 * open waits for either markers or a toast. The tests check the title, the route list, marker
 * titles and colours, the fitted camera bounds, predictions from a stop, the no-map case and the
 * menu.
 */
package com.zallatia.bussearchdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.zallatia.bussearchdc.fragment.RouteDetailFragment;
import com.zallatia.bussearchdc.fragment.RouteListFragment;

@RunWith(RobolectricTestRunner.class)
public class RouteDetailActivityTest {
	private RouteDetailActivity activity;
	private GoogleMap map;

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/** The intent with which the launcher opens the route. */
	private Intent intent(String routeId) {
		// The list 52, 70, X9 lets tests switch routes and reach a route without stops; the keys
		// match MainActivity.onItemClicked.
		return new Intent(RuntimeEnvironment.getApplication(), RouteDetailActivity.class)
				.putExtra("routesList", new String[] {"52", "70", "X9"}).putExtra("routeId", routeId);
	}

	/** Opens the route and waits for its stops or a toast. */
	private void open(String routeId) throws Exception {
		activity = Robolectric.buildActivity(RouteDetailActivity.class, intent(routeId)).setup().get();
		map = ((RouteDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMap();
		// A latest toast is null until some toast has been shown, so a message or failure ends the
		// wait as well as markers do.
		Host.idleUntil(() -> map.getMarkers().size() > 0 || ShadowToast.getTextOfLatestToast() != null);
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getOptions().getTitle());
		}
		return titles;
	}

	@Test
	public void routeMapShowsBothDirectionsFitted() throws Exception {
		open("52");
		assertEquals("Bus Route 52", activity.getSupportActionBar().getTitle());
		RouteListFragment routeList = (RouteListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_routelist);
		// The list shows the three routes from the intent's routesList.
		assertEquals(3, routeList.getListAdapter().getCount());

		// Two markers per direction, four in all: direction 0 lists 1001001 and 1001003, and
		// direction 1 lists them the other way round.
		assertEquals(List.of("14TH ST NW + U ST NW (1001001)", "14TH ST NW + V ST NW (1001003)",
				"14TH ST NW + V ST NW (1001003)", "14TH ST NW + U ST NW (1001001)"), titles());
		// Direction 0 markers keep the default icon, while direction 1 markers are tinted blue.
		assertNull(map.getMarkers().get(1).getOptions().getIcon());
		assertEquals(BitmapDescriptorFactory.HUE_BLUE, map.getMarkers().get(2).getOptions().getIcon().getHue(), 0);
		// The camera fits one box around every stop, from 38.9169, -77.0321 to 38.9181, -77.0320.
		LatLngBounds bounds = map.getCamera().bounds;
		assertEquals(38.9169, bounds.southwest.latitude, 0);
		assertEquals(-77.0321, bounds.southwest.longitude, 0);
		assertEquals(38.9181, bounds.northeast.latitude, 0);
		assertEquals(-77.0320, bounds.northeast.longitude, 0);
	}

	@Test
	public void anotherRouteRetitlesAndRedraws() throws Exception {
		open("52");
		RouteListFragment routeList = (RouteListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_routelist);
		// Position 1 is "70". The title changes at once, while the markers follow when the request
		// answers.
		routeList.getListView().performItemClick(null, 1, 0);
		assertEquals("Bus Route 70", activity.getSupportActionBar().getTitle());
		Host.idleUntil(() -> titles().contains("7TH ST NW + K ST NW (1001005)"));
		// Four titles means route 52's markers were cleared before route 70's were drawn.
		assertEquals(4, titles().size());
	}

	@Test
	public void routeStopInfoWindowOpensPredictions() throws Exception {
		open("52");
		// Marker 0 is stop 1001001, so the dialog shows that stop's name.
		map.clickInfoWindow(map.getMarkers().get(0));
		assertEquals("14TH ST NW + U ST NW", ((TextView) Host.predictions().findViewById(R.id.stop_name)).getText().toString());
	}

	@Test
	public void routeWithoutStopsSaysSo() throws Exception {
		// The server answers X9 with no stops, which produces the no-information toast rather than
		// empty markers.
		open("X9");
		assertEquals("WMATA does not provide information on this route", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedRequestShowsFailure() throws Exception {
		// The server refuses "NOPE", so the request fails and the failure toast appears.
		open("NOPE");
		assertEquals("Failed to get WMATA data", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutMapServicesTheScreenStillRuns() throws Exception {
		// The switch is static, so the finally block restores it for later tests.
		MapsInitializer.servicesAvailable = false;
		try {
			ActivityController<RouteDetailActivity> controller = Robolectric.buildActivity(RouteDetailActivity.class, intent("52")).setup();
			assertEquals("Bus Route 52", controller.get().getSupportActionBar().getTitle());
			controller.pause();
		} finally {
			MapsInitializer.servicesAvailable = true;
		}
	}

	@Test
	public void menuOffersAboutAndUpFinishes() throws Exception {
		open("52");
		Host.clickMenu(activity, R.id.about);
		assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The home item finishes this screen instead of starting a new one.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
