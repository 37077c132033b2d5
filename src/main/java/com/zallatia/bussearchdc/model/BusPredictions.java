/*
 * Holds the parsed answer of the predictions call. Global.get fills the fields whose @Key names
 * match the JSON names, so each annotation string must equal the API's field name exactly. Each
 * Prediction describes one coming bus.
 */
package com.zallatia.bussearchdc.model;

import java.util.List;

import com.google.api.client.util.Key;

/**
 * The next buses at one stop, as WMATA's jPredictions call returns them.
 */
public class BusPredictions {
	@Key("StopName")
	private String stopName;
	@Key("Predictions")
	private List<Prediction> predictions;

	public String getStopName() {
		return stopName;
	}

	public List<Prediction> getPredictions() {
		return predictions;
	}

	public static class Prediction {
		@Key("RouteID")
		private String routeID;
		@Key("DirectionText")
		private String directionText;
		/**
		 * The wait in whole minutes, shown as "5 mins" in the predictions dialog.
		 */
		@Key("Minutes")
		private int minutes;

		public String getRouteID() {
			return routeID;
		}

		public String getDirectionText() {
			return directionText;
		}

		public int getMinutes() {
			return minutes;
		}
	}
}
