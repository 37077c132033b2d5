/*
 * Builds the about screen: it inflates the layout and fills the version text with the app name, a
 * comma and the installed package's version name, as read from the package manager.
 */
package com.zallatia.bussearchdc.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zallatia.bussearchdc.R;

/**
 *  fragment that shows the name and version of the app
 *
 */
public class AboutFragment extends SherlockFragment {
	private static final String TAG = "AboutFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View root = inflater.inflate(R.layout.fragment_about, container, false);

		TextView appVersion = (TextView) root.findViewById(R.id.app_version);

		try {
			appVersion.setText(getString(R.string.app_name)+", "+getSherlockActivity().getPackageManager().getPackageInfo(getSherlockActivity().getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// Only reached when the package manager can't find this app's own package name; the
			// text then shows the app name with no version.
			appVersion.setText(R.string.app_name);
			e.printStackTrace();
		}

		return root;
	}
}
