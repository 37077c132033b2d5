/*
 * A RoboSpice request that loadDataFromNetwork runs in the spice service. It builds the
 * predictions URL, which carries the API key from Global, adds the stop id as StopID, and parses
 * the answer into BusPredictions.
 */
package com.zallatia.bussearchdc.rest.googlehttpclient;

import com.google.api.client.http.GenericUrl;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;
import com.zallatia.bussearchdc.model.BusPredictions;
import com.zallatia.bussearchdc.util.Global;

/**
 * Loads the next buses at a stop.
 */
public class PredictionsSpiceRequest extends GoogleHttpClientSpiceRequest<BusPredictions> {
	private String stopId;

	public PredictionsSpiceRequest(String stopId) {
		super(BusPredictions.class);
		this.stopId = stopId;
	}

	@Override
	public BusPredictions loadDataFromNetwork() throws Exception {
		GenericUrl url = Global.getUrl("/NextBusService.svc/json/jPredictions");
		// The id is sent exactly as given; checking that it is numeric is left to the caller.
		url.put("StopID", stopId);
		// getResultType is the BusPredictions class passed to super in the constructor, so the
		// parser knows which model to fill.
		return Global.get(getHttpRequestFactory(), url, getResultType());
	}
}
