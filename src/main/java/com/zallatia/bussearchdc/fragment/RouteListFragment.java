package com.zallatia.bussearchdc.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

/**
 * Lists route ids and forwards clicks to the host through OnItemClickedListener.
 */
public class RouteListFragment extends SherlockListFragment {
	private static final String TAG = "RouteListFragment";
	String[] routes;
	ArrayAdapter<String> adapter;
	OnItemClickedListener mCallback;
	private String mode = "NearbyMap";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The retained instance keeps the routes passed to setRoutes across configuration changes.
		setRetainInstance(true);
		if (routes == null && savedInstanceState != null){
			// After the process was killed, the routes come back from the saved state.
			routes = (String[]) savedInstanceState.getSerializable("routes");
		}
		if (routes == null){
			// An empty array, so the adapter in onCreateView never wraps null.
			routes = new String[0];
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
				android.R.layout.simple_list_item_1, routes);
		setListAdapter(adapter);		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Needs the fragment to be attached. It replaces the adapter instead of updating it.
	 */
	public void setRoutes(String[] routes){
		Log.i(TAG, "setRoutes: "+routes.length);
		this.routes = routes;
		adapter = new ArrayAdapter<String>(getSherlockActivity().getBaseContext(),
				android.R.layout.simple_list_item_1, this.routes);
		setListAdapter(adapter);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		//send the event to the host activity
		mCallback.onItemClicked(routes, routes[position] );
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("routes",routes);
	}

	/* The activity that creates an instance of this fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface OnItemClickedListener {
		public void onItemClicked(String[] routeList, String routeId);

	}

	@Override
	public void onAttach(Activity activity) {
		//check that the container activity  has implemented the callback interface 
		try {
			// Casting at attach fails fast, instead of failing on the first click.
			mCallback = (OnItemClickedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemClickedListener");
		}
		super.onAttach(activity);
	}

}
