/*
 * A RoboSpice request for the stops around one location. It puts the latitude, longitude and fixed
 * radius on the jStops URL that Global builds, and parses the answer into Stops.
 */
package com.zallatia.bussearchdc.rest.googlehttpclient;

import android.location.Location;

import com.google.api.client.http.GenericUrl;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;
import com.zallatia.bussearchdc.model.Stops;
import com.zallatia.bussearchdc.util.Global;

/**
 * Loads the stops within RADIUS metres of a location.
 */
public class StopsSpiceRequest extends GoogleHttpClientSpiceRequest<Stops> {
	/**
	 * In metres, so the server answers with stops within about half a kilometre of the fix.
	 */
	private static final int RADIUS = 500;
	private Location location;

	public StopsSpiceRequest(Location location) {
		super(Stops.class);
		// The location is kept as given until the request runs, so it must not be null and should
		// not be changed afterwards.
		this.location = location;
	}

	@Override
	public Stops loadDataFromNetwork() throws Exception {
		GenericUrl url = Global.getUrl("/Bus.svc/json/jStops");
		url.put("Lat", location.getLatitude());
		url.put("Lon", location.getLongitude());
		// Sent on every call; nothing lets a caller choose a different radius.
		url.put("Radius", RADIUS);
		return Global.get(getHttpRequestFactory(), url, getResultType());
	}
}
