package com.zallatia.bussearchdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.Marker;
import com.zallatia.bussearchdc.fragment.NearbyMapFragment;
import com.zallatia.bussearchdc.fragment.RouteListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private NearbyMapFragment nearbyMap;
	private GoogleMap map;
	private RouteListFragment routeList;

	@Before
	public void setUp() throws Exception {
		// Must come before buildActivity so the spice service is bound when the fragments start
		// their requests.
		Host.start();
		// setup runs the activity through create, start and resume, so the fragments and the map
		// are ready when the test begins.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		nearbyMap = (NearbyMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		map = nearbyMap.getMap();
		routeList = (RouteListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_routelist);
	}

	private List<String> routes() {
		// Reads the items in adapter order, so the asserts check the order as well as the
		// contents.
		List<String> routes = new ArrayList<String>();
		ListAdapter adapter = routeList.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			routes.add((String) adapter.getItem(i));
		}
		return routes;
	}

	private void loadStops() throws Exception {
		// The fix nearest the server's three stops; the wait ends as soon as the route list holds
		// any item.
		map.changeMyLocation(Host.fix(38.9172, -77.0310));
		Host.idleUntil(() -> routeList.getListAdapter().getCount() > 0);
	}

	private Marker marker(String stopId) {
		for (Marker marker : map.getMarkers()) {
			// Matches on the "(id)" ending of the title, so "14TH ST NW + U ST NW (1001001)" is
			// found by "1001001".
			if (marker.getOptions().getTitle().endsWith("(" + stopId + ")")) {
				return marker;
			}
		}
		// Fails with the id so a missing stop is easy to name in the report.
		throw new AssertionError("no marker for " + stopId);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private String favorites() {
		// The favorites preference is JSON text; an unset preference reads as "".
		return PreferenceManager.getDefaultSharedPreferences(activity).getString("favorites", "");
	}

	@Test
	public void locationFixLoadsNearbyStopsAndTheirRoutes() throws Exception {
		loadStops();

		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getOptions().getTitle() + " / " + marker.getOptions().getSnippet());
		}
		// Each snippet keeps its stop's own route order ("54, 52"), while the route list below is
		// sorted and has no duplicates.
		assertEquals(List.of("14TH ST NW + U ST NW (1001001) / 54, 52", "U ST NW + 13TH ST NW (1001002) / 90, 96",
				"14TH ST NW + V ST NW (1001003) / 52, 54"), titles);
		assertEquals(List.of("52", "54", "90", "96"), routes());
	}

	@Test
	public void onlyAMoveOfOver100MetresReloadsStops() throws Exception {
		loadStops();
		// 0.0003 degrees of latitude is about 33 m, under the 100 m threshold, so no reload
		// happens and the camera stays on the first fix.
		map.changeMyLocation(Host.fix(38.9175, -77.0310));
		assertEquals(38.9172, map.getCamera().position.target.latitude, 0);

		// About 0.0068 degrees north and 0.0085 degrees east, roughly 1 km, so the stops are
		// loaded again.
		map.changeMyLocation(Host.fix(38.9240, -77.0225));
		// Waiting for exactly one marker also shows that the three old markers were removed before
		// the new stop was drawn.
		Host.idleUntil(() -> map.getMarkers().size() == 1);
		assertEquals("GEORGIA AVE NW + HOWARD PL NW (1001004)", map.getMarkers().get(0).getOptions().getTitle());
		assertEquals(List.of("70", "79"), routes());
	}

	@Test
	public void infoWindowShowsPredictionsOrWhyThereAreNone() throws Exception {
		loadStops();
		// The tap on the info window opens the predictions dialog for that marker's stop.
		map.clickInfoWindow(marker("1001001"));
		Dialog dialog = Host.predictions();
		assertEquals("14TH ST NW + U ST NW", text(dialog, R.id.stop_name));
		// trim ignores whitespace around the joined prediction lines; each line reads minutes,
		// route and direction.
		assertEquals("5 mins 52 N to Takoma Station\n12 mins 54 N to Takoma Station", text(dialog, R.id.predictions).trim());

		map.clickInfoWindow(marker("1001003"));
		// The server has no predictions for 1001003, so the dialog explains this instead of
		// listing buses.
		assertEquals("WMATA is not currently providing data on this stop", text(Host.predictions(), R.id.predictions));
	}

	@Test
	public void searchByStopNumberOpensPredictionsOrRejectsText() throws Exception {
		// Goes through the real menu item and input dialog, so the typed text reaches
		// searchByStopNumber through the Search button.
		Host.clickMenu(activity, R.id.search);
		AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(input).getView()).setText("1001002");
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("U ST NW + 13TH ST NW", text(Host.predictions(), R.id.stop_name));

		// "999" is numeric but unknown. The dialog says so and disables the favorite box, so an
		// unknown stop cannot be saved.
		nearbyMap.searchByStopNumber("999");
		Dialog unknown = Host.predictions();
		assertEquals("Stop not found", text(unknown, R.id.stop_name));
		assertFalse(unknown.findViewById(R.id.favorite_cbx).isEnabled());

		// Text that is not all digits gives a toast rather than a predictions dialog name.
		nearbyMap.searchByStopNumber("12a");
		assertEquals("Bus stop number must be numeric", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favoriteBoxSavesAndRemovesTheStop() throws Exception {
		nearbyMap.searchByStopNumber("1001001");
		((CheckBox) Host.predictions().findViewById(R.id.favorite_cbx)).setChecked(true);
		assertEquals("[{\"stopNum\":\"1001001\",\"stopName\":\"14TH ST NW + U ST NW\"}]", favorites());

		nearbyMap.searchByStopNumber("1001001");
		CheckBox favorite = (CheckBox) Host.predictions().findViewById(R.id.favorite_cbx);
		// A reopened dialog shows the box checked from the saved favorites. Unchecking it removes
		// the entry and leaves "[]".
		assertTrue(favorite.isChecked());
		favorite.setChecked(false);
		assertEquals("[]", favorites());
	}

	@Test
	public void refreshReloadsPredictionsWhileShownElseStops() throws Exception {
		loadStops();
		map.clear();
		// With no predictions dialog open, refresh reloads the stops.
		Host.clickMenu(activity, R.id.refresh);
		Host.idleUntil(() -> map.getMarkers().size() > 0);
		assertEquals(3, map.getMarkers().size());

		nearbyMap.searchByStopNumber("1001002");
		Dialog dialog = Host.predictions();
		// With a predictions dialog open, refresh reloads its predictions instead. The dialog goes
		// back to "Loading" at once and then gets the name again.
		Host.clickMenu(activity, R.id.refresh);
		assertEquals("Loading", text(dialog, R.id.stop_name));
		assertEquals("U ST NW + 13TH ST NW", text(Host.predictions(), R.id.stop_name));
	}

	@Test
	public void rotationClosesPredictionsSoRefreshReloadsStops() throws Exception {
		loadStops();
		nearbyMap.searchByStopNumber("1001002");
		Dialog dialog = Host.predictions();
		// recreate destroys the activity and with it the dialog, so the refresh below finds no
		// open predictions and loads stops.
		activity = controller.recreate().get();
		assertFalse(dialog.isShowing());
		map.clear();
		Host.clickMenu(activity, R.id.refresh);
		Host.idleUntil(() -> map.getMarkers().size() > 0);
		assertEquals(3, map.getMarkers().size());
	}

	@Test
	public void withoutMapServicesSearchStillWorks() throws Exception {
		// The switch is static, so the finally block restores it for the tests that run
		// afterwards.
		MapsInitializer.servicesAvailable = false;
		try {
			controller = Robolectric.buildActivity(MainActivity.class).setup();
			((NearbyMapFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_map)).searchByStopNumber("1001002");
			assertEquals("U ST NW + 13TH ST NW", text(Host.predictions(), R.id.stop_name));
			// Pausing must also work when there is no map.
			controller.pause();
		} finally {
			MapsInitializer.servicesAvailable = true;
		}
	}

	@Test
	public void favoritesListOpensAndDeletesFavorites() throws Exception {
		// commit writes the preference before the menu reads it.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("favorites",
				"[{\"stopNum\":\"1001002\",\"stopName\":\"U ST NW + 13TH ST NW\"}]").commit();
		Host.clickMenu(activity, R.id.favorites);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.favorites_list);
		// getView builds the first row the way the list would draw it; clicking that row opens
		// predictions for the stop.
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("U ST NW + 13TH ST NW", row.getText().toString());
		list.performItemClick(row, 0, 0);
		assertEquals("U ST NW + 13TH ST NW", text(Host.predictions(), R.id.stop_name));

		Host.clickMenu(activity, R.id.favorites);
		list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.favorites_list);
		// A long click offers deletion. The looper is idled so the posted UI appears, and the
		// delete control is looked up in the activity, not in the dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.favorite_delete).performClick();
		assertEquals("[]", favorites());
	}

	@Test
	public void routeClickOpensRouteDetail() throws Exception {
		loadStops();
		// Position 1 of the sorted 52, 54, 90, 96 is "54", and the intent also carries the whole
		// list.
		routeList.getListView().performItemClick(null, 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(RouteDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("54", intent.getStringExtra("routeId"));
		assertEquals(List.of("52", "54", "90", "96"), List.of(intent.getStringArrayExtra("routesList")));
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		Host.clickMenu(activity, R.id.about);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Builds AboutActivity from the intent the menu started, then reads the name and version
		// its layout shows.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("Bus Search DC, 1.0", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void feedbackSendsMail() throws Exception {
		Host.clickMenu(activity, R.id.feedback);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the mail intent in EXTRA_INTENT, and that inner intent carries the
		// address and subject.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Feedback for Bus Search DC", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
