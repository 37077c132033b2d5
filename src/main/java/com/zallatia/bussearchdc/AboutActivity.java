/*
 * A plain screen whose onCreate only sets the about layout; everything it shows comes from that
 * layout.
 */
package com.zallatia.bussearchdc;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Hosts AboutFragment, which its layout declares.
 */
public class AboutActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
