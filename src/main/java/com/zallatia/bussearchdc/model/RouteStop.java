package com.zallatia.bussearchdc.model;

/**
 * A stop on one direction of a route, as WMATA's jRouteDetails call returns it.
 */
public class RouteStop extends Stop {
}
