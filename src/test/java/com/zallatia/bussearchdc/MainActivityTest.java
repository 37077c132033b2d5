package com.zallatia.bussearchdc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.ListAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zallatia.bussearchdc.fragment.NearbyMapFragment;
import com.zallatia.bussearchdc.fragment.RouteListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;
	private GoogleMap map;
	private RouteListFragment routeList;

	@Before
	public void setUp() throws Exception {
		Host.start();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		map = ((NearbyMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMap();
		routeList = (RouteListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_routelist);
	}

	private List<String> routes() {
		List<String> routes = new ArrayList<String>();
		ListAdapter adapter = routeList.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			routes.add((String) adapter.getItem(i));
		}
		return routes;
	}

	@Test
	public void locationFixLoadsNearbyStopsAndTheirRoutes() throws Exception {
		map.changeMyLocation(Host.fix(38.9172, -77.0310));
		Host.idleUntil(() -> routeList.getListAdapter().getCount() > 0);

		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getOptions().getTitle() + " / " + marker.getOptions().getSnippet());
		}
		assertEquals(List.of("14TH ST NW + U ST NW (1001001) / 54, 52", "U ST NW + 13TH ST NW (1001002) / 90, 96",
				"14TH ST NW + V ST NW (1001003) / 52, 54"), titles);
		assertEquals(List.of("52", "54", "90", "96"), routes());
	}
}
