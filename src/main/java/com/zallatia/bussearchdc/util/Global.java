/*
 * Builds and runs every WMATA call. The request classes first call getUrl to get the base address,
 * the path and the api_key parameter, then add their own query values and hand the URL to get. get
 * executes the GET and parses the JSON answer into the model class they name.
 */
package com.zallatia.bussearchdc.util;

import java.io.IOException;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.json.jackson2.JacksonFactory;

/**
 * Where WMATA's web API is and the key it is called with.
 */
public class Global {
	public static final String BASE_URL = "https://api.wmata.com";
	/** Sent as api_key with every call: put the key WMATA gave you here. */
	public static final String API_KEY = "YOUR_WMATA_API_KEY";

	/**
	 * The URL of one call with the API key set. The system property "wmata.url" replaces
	 * BASE_URL, so that a run can point the app at another server.
	 */
	public static GenericUrl getUrl(String path) {
		// The property is read on every call, so setting it before the first request is enough, as
		// Host.start does. For example, the server's URL plus "/Bus.svc/json/jStops".
		GenericUrl url = new GenericUrl(System.getProperty("wmata.url", BASE_URL) + path);
		url.put("api_key", API_KEY);
		return url;
	}

	/** Calls the URL and parses its JSON answer into the type. */
	public static <T> T get(HttpRequestFactory factory, GenericUrl url, Class<T> type) throws IOException {
		// A new JacksonFactory is made for each call. parseAs fills only the @Key fields. An
		// answer with a non-success status makes execute throw an HttpResponseException, which is
		// an IOException.
		return factory.buildGetRequest(url).setParser(new JacksonFactory().createJsonObjectParser()).execute().parseAs(type);
	}

	public static boolean isNumeric(String text) {
		// matches needs the whole text to be digits: "007" is true, while "" and "12a" are false.
		// There is no length limit.
		return text.matches("[0-9]+");
	}
}
