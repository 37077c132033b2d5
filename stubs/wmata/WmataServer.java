/*
 * Stand-in for WMATA's web API, which can't be reached here: an HTTP server on 127.0.0.1 that
 * answers the app's three calls from data.json beside this file. Point the app at it with the
 * system property "wmata.url" set to getUrl().
 */
package wmata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WmataServer implements HttpHandler {
	private static final double EARTH_RADIUS = 6371000;
	private final JSONObject data;
	private final Map<String, JSONObject> stopsById = new LinkedHashMap<String, JSONObject>();
	private final HttpServer server;

	public WmataServer() throws IOException, JSONException {
		InputStream in = WmataServer.class.getResourceAsStream("data.json");
		data = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		in.close();
		JSONArray stops = data.getJSONArray("Stops");
		for (int i = 0; i < stops.length(); i++) {
			stopsById.put(stops.getJSONObject(i).getString("StopID"), stops.getJSONObject(i));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object body;
		try {
			Map<String, String> query = new HashMap<String, String>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				String[] parts = pair.split("=", 2);
				query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
			}
			String path = exchange.getRequestURI().getPath();
			// Reads the key only from the query string; WMATA's API also accepts it as an api_key
			// request header.
			if (query.get("api_key") == null) {
				status = 401;
				body = message("Access denied: no api_key");
			} else if (path.equals("/Bus.svc/json/jStops")) {
				// Lat, Lon and Radius are all required here, a missing one giving 400; WMATA's API
				// returns every stop when all three are omitted.
				body = stops(Double.parseDouble(query.get("Lat")), Double.parseDouble(query.get("Lon")),
						Double.parseDouble(query.get("Radius")));
			} else if (path.equals("/Bus.svc/json/jRouteDetails") && data.getJSONObject("Routes").has(query.get("RouteID"))) {
				body = route(query.get("RouteID"));
			} else if (path.equals("/NextBusService.svc/json/jPredictions") && query.get("StopID") != null) {
				body = predictions(query.get("StopID"));
			} else {
				status = 404;
				body = message("Not found: " + path);
			}
		} catch (Exception e) {
			status = 400;
			body = message("Bad request: " + e);
		}
		byte[] bytes = body.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject message(String text) {
		return new JSONObject(Map.of("Message", text));
	}

	/** The stops within radius metres of the point. */
	private JSONObject stops(double lat, double lon, double radius) throws JSONException {
		JSONArray found = new JSONArray();
		for (JSONObject stop : stopsById.values()) {
			double dLat = Math.toRadians(stop.getDouble("Lat") - lat);
			double dLon = Math.toRadians(stop.getDouble("Lon") - lon);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
					* Math.cos(Math.toRadians(stop.getDouble("Lat"))) * Math.pow(Math.sin(dLon / 2), 2);
			if (2 * EARTH_RADIUS * Math.asin(Math.sqrt(a)) <= radius) {
				found.put(stop);
			}
		}
		return new JSONObject().put("Stops", found);
	}

	/** The route's two directions, each with its stops in order. */
	private JSONObject route(String routeId) throws JSONException {
		JSONObject route = data.getJSONObject("Routes").getJSONObject(routeId);
		JSONObject answer = new JSONObject().put("RouteID", routeId).put("Name", route.getString("Name"));
		for (String name : new String[] {"Direction0", "Direction1"}) {
			JSONObject direction = route.getJSONObject(name);
			JSONArray stops = new JSONArray();
			for (int i = 0; i < direction.getJSONArray("Stops").length(); i++) {
				stops.put(stopsById.get(direction.getJSONArray("Stops").getString(i)));
			}
			answer.put(name, new JSONObject().put("DirectionText", direction.getString("DirectionText")).put("Stops", stops));
		}
		return answer;
	}

	/** The stop's name and next buses; an unknown stop has no name and no buses. */
	private JSONObject predictions(String stopId) throws JSONException {
		JSONObject stop = stopsById.get(stopId);
		JSONArray buses = data.getJSONObject("Predictions").optJSONArray(stopId);
		return new JSONObject().put("StopName", stop == null ? JSONObject.NULL : stop.getString("Name"))
				.put("Predictions", buses == null ? new JSONArray() : buses);
	}
}
