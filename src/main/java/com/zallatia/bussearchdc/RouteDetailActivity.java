/*
 * Hosts a route list and a route map: on creation it reads an optional route list and an optional
 * route id from the launching intent. It hands the list to the list fragment and the id to the map
 * fragment. Each later list click is forwarded to the map fragment through the same setRouteId
 * call. The action bar title follows the selected route, and the progress spinner requested here
 * is switched on by the map fragment while it loads and switched off on resume.
 */
package com.zallatia.bussearchdc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.zallatia.bussearchdc.fragment.RouteDetailFragment;
import com.zallatia.bussearchdc.fragment.RouteListFragment;
import com.zallatia.bussearchdc.fragment.RouteListFragment.OnItemClickedListener;
import com.google.ads.AdView;

public class RouteDetailActivity extends SherlockFragmentActivity implements OnItemClickedListener {
	AdView adView;

	public String[] routesList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String TAG = "dcmetromap";
		Log.i(TAG, "onCreate");
		// Has to come before setContentView, because window features can't be requested once
		// content is set; it enables the spinner the map fragment toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.route_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("Bus Route");

		Intent intent= this.getIntent();  
		if (intent!=null) {   
			String[] tempRouteList = intent.getStringArrayExtra("routesList");
			String tempRouteId  = intent.getStringExtra("routeId");
			if (tempRouteList!=null) {
				this.routesList = tempRouteList;
				Log.i(TAG, "onCreate: routelist: "+this.routesList.length);
				// Both fragments are declared in the layout, so findFragmentById only finds them
				// after setContentView has run.
				RouteListFragment routeListFragment = (RouteListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_routelist);
				routeListFragment.setRoutes(this.routesList);
			}
			if (tempRouteId!=null) {
				getSupportActionBar().setTitle("Bus Route " + tempRouteId);
				RouteDetailFragment routeDetailFragment = (RouteDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
				routeDetailFragment.setRouteId(tempRouteId);
			}
		}
	}

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) { 
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater(); 
		inflater.inflate(R.menu.route_detail_menu, menu); 
		return(super.onCreateOptionsMenu(menu));
	} 
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		Intent aboutIntent;

		switch (item.getItemId()) { 
		case R.id.about:
			aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
			return(true);
		case R.id.feedback:
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType ("plain/text");

			intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"feedback@example.com"});
			intent.putExtra (Intent.EXTRA_SUBJECT, "Feedback for Bus Search DC");
			startActivity(Intent.createChooser(intent, "Feedback"));
			return true;
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		} 
	}

	@Override
	protected void onResume() {
		// Hides any spinner left showing; the map fragment turns it on again when a request
		// starts.
		setSupportProgressBarIndeterminateVisibility(false);		
		super.onResume();
	}

	@Override
	public void onItemClicked(String[] routeList, String routeId) {
		getSupportActionBar().setTitle("Bus Route " + routeId);
		RouteDetailFragment routeDetailFragment = (RouteDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
		routeDetailFragment.setRouteId(routeId);
	}


}
