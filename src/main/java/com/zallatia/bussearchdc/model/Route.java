/*
 * Holds the parsed route details: Global.get fills the two directions by their JSON keys. Each
 * Direction keeps its RouteStop entries in the order the answer lists them.
 */
package com.zallatia.bussearchdc.model;

import java.util.List;

import com.google.api.client.util.Key;

/**
 * A route's stops in its two directions, as WMATA's jRouteDetails call returns them.
 */
public class Route {
	@Key("Direction0")
	private Direction direction0;
	@Key("Direction1")
	private Direction direction1;

	public Direction getDirection0() {
		return direction0;
	}

	public Direction getDirection1() {
		return direction1;
	}

	public static class Direction {
		@Key("Stops")
		private List<RouteStop> stops;

		public List<RouteStop> getStops() {
			return stops;
		}
	}
}
