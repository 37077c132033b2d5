/*
 * Holds one parsed stop; the @Key names tie each field to the JSON answer, and getRouteCommaList
 * turns the stop's route ids into marker snippet text.
 */
package com.zallatia.bussearchdc.model;

import java.util.List;

import android.text.TextUtils;

import com.google.api.client.util.Key;

/**
 * One bus stop as WMATA's jStops call returns it.
 */
public class Stop {
	@Key("StopID")
	private String stopID;
	@Key("Name")
	private String name;
	@Key("Lat")
	private double lat;
	@Key("Lon")
	private double lon;
	@Key("Routes")
	private List<String> routes;

	public String getStopID() {
		return stopID;
	}

	public String getName() {
		return name;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public List<String> getRoutes() {
		return routes;
	}

	/**
	 * The stop's routes as "70, 79", for a marker's snippet.
	 */
	public String getRouteCommaList() {
		// A stop whose answer has no Routes gives an empty snippet instead of passing null to
		// join.
		return routes == null ? "" : TextUtils.join(", ", routes);
	}
}
