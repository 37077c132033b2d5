/*
 * Runs the launcher screen and connects its two fragments to each other and to the menu. The map
 * fragment reports the routes it found through onRoutesLoaded, which hands them to the route list.
 * A click in that list comes back through onItemClicked and starts the route detail screen with
 * the whole route list and the chosen id. Search, refresh and favorites call into the map
 * fragment, while about and feedback start other activities. Both fragments are found by id in the
 * layout, so they exist only after setContentView in onCreate.
 */
package com.zallatia.bussearchdc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.zallatia.bussearchdc.fragment.NearbyMapFragment;
import com.zallatia.bussearchdc.fragment.NearbyMapFragment.OnRoutesLoadedListener;
import com.zallatia.bussearchdc.fragment.RouteListFragment;
import com.zallatia.bussearchdc.fragment.RouteListFragment.OnItemClickedListener;

/**
 * The launcher: the map of the stops near the user beside the routes that serve them. A click on a
 * route opens RouteDetailActivity.
 */
public class MainActivity extends SherlockFragmentActivity implements OnRoutesLoadedListener, OnItemClickedListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; it enables the spinner that the map switches on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);
	}

	/**
	 * Looked up on every call rather than kept in a field, so it always returns the fragment that
	 * the current fragment manager holds.
	 */
	private NearbyMapFragment getMapFragment() {
		return (NearbyMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search:
			// Final so that the dialog's listener can read whatever was typed at the moment Search
			// is pressed.
			final EditText stopNumber = new EditText(this);
			new AlertDialog.Builder(this).setTitle("Bus stop number").setView(stopNumber)
					.setPositiveButton("Search", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The text is passed on unchecked; searchByStopNumber turns non-digit
							// input such as "12a" into a toast.
							getMapFragment().searchByStopNumber(stopNumber.getText().toString());
						}
					}).show();
			// Returning true marks the item as handled, so super does not see it.
			return true;
		case R.id.refresh:
			getMapFragment().refresh();
			return true;
		case R.id.favorites:
			getMapFragment().showFavorites();
			return true;
		case R.id.about:
			startActivity(new Intent(this, AboutActivity.class));
			return true;
		case R.id.feedback:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@example.com"});
			intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Bus Search DC");
			// The chooser lets the person pick a mail app each time instead of using a saved
			// default.
			startActivity(Intent.createChooser(intent, "Feedback"));
			return true;
		default:
			// Ids that are not handled here, such as the home button, go to the default handling.
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onRoutesLoaded(String[] routes) {
		((RouteListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_routelist)).setRoutes(routes);
	}

	@Override
	public void onItemClicked(String[] routeList, String routeId) {
		Intent intent = new Intent(this, RouteDetailActivity.class);
		// The extra keys "routesList" and "routeId" must match the ones RouteDetailActivity reads;
		// the tests build their intent with the same two keys.
		intent.putExtra("routesList", routeList);
		intent.putExtra("routeId", routeId);
		startActivity(intent);
	}
}
