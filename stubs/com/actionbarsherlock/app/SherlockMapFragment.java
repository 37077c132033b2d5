/*
 * Stand-in for ActionBarSherlock's glue over Google Maps' SupportMapFragment, which its AAR does
 * not hold: a map fragment that hands back its SherlockFragmentActivity.
 */
package com.actionbarsherlock.app;

import com.google.android.gms.maps.SupportMapFragment;

public class SherlockMapFragment extends SupportMapFragment {

	public SherlockFragmentActivity getSherlockActivity() {
		return (SherlockFragmentActivity) getActivity();
	}
}
