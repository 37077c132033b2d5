/*
 * A RoboSpice request for one route. It adds the route id as RouteID to the jRouteDetails URL that
 * Global builds, and parses both directions into Route.
 */
package com.zallatia.bussearchdc.rest.googlehttpclient;

import com.google.api.client.http.GenericUrl;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;
import com.zallatia.bussearchdc.model.Route;
import com.zallatia.bussearchdc.util.Global;

/**
 * Loads a route's stops in both directions.
 */
public class RouteSpiceRequest extends GoogleHttpClientSpiceRequest<Route> {
	private String routeId;

	public RouteSpiceRequest(String routeId) {
		super(Route.class);
		this.routeId = routeId;
	}

	@Override
	public Route loadDataFromNetwork() throws Exception {
		GenericUrl url = Global.getUrl("/Bus.svc/json/jRouteDetails");
		// The id is sent as given, for example "52". If the server refuses it, execute throws, and
		// RoboSpice reports that failure to the request's listener.
		url.put("RouteID", routeId);
		return Global.get(getHttpRequestFactory(), url, getResultType());
	}
}
