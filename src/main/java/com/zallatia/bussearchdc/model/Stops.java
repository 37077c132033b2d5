/*
 * Holds the parsed answer of the stops call and merges the routes of all its stops into one sorted
 * list for the route list fragment.
 */
package com.zallatia.bussearchdc.model;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import com.google.api.client.util.Key;

/**
 * The stops around a point, as WMATA's jStops call returns them.
 */
public class Stops {
	@Key("Stops")
	private List<Stop> stops;

	public List<Stop> getStops() {
		return stops;
	}

	/**
	 * The sorted route ids that serve any of the stops, each once.
	 */
	public SortedSet<String> getUniqueStops() {
		// A TreeSet sorts the ids as strings and keeps each one once. For example, stops with [54,
		// 52], [90, 96] and [52, 54] give 52, 54, 90, 96. Because the sort is by string, "100"
		// would come before "52".
		SortedSet<String> routes = new TreeSet<String>();
		for (Stop stop : stops) {
			if (stop.getRoutes() != null) {
				routes.addAll(stop.getRoutes());
			}
		}
		return routes;
	}
}
