/*
 * Shows one bus route on a retained map. setRouteId runs a cached route request, and its listener
 * clears the map, drops a marker for each stop of both directions and records each marker's stop
 * in markerMap. It then fits the camera to all the stops. Tapping a marker's info window opens a
 * non-dimming dialog, which starts a predictions request for that stop and lets the user add the
 * stop to, or remove it from, a favorites JSON array kept in default shared preferences. The
 * request manager is started in onStart and stopped in onStop. The info-window listener and the
 * location layer are set up in onResume, and only once the map exists.
 */
package com.zallatia.bussearchdc.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapFragment;
import com.zallatia.bussearchdc.R;
import com.zallatia.bussearchdc.model.BusPredictions;
import com.zallatia.bussearchdc.model.Route;
import com.zallatia.bussearchdc.model.RouteStop;
import com.zallatia.bussearchdc.rest.googlehttpclient.PredictionsSpiceRequest;
import com.zallatia.bussearchdc.rest.googlehttpclient.RouteSpiceRequest;
import com.zallatia.bussearchdc.rest.googlehttpclient.StopsSpiceService;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteDetailFragment extends SherlockMapFragment {
	private static final String TAG = "NearbyMapFragment";
	private GoogleMap mapView;
	/**
	 * One request manager per fragment; since the instance is retained, the same manager lives
	 * across rotations and follows this fragment's start and stop.
	 */
	private SpiceManager spiceManager = new SpiceManager( StopsSpiceService.class );
	private PredictionsSpiceRequest predictionsRequest;
	/**
	 * Keyed by the map's marker id so an info-window click can find the stop behind its marker;
	 * RouteRequestListener adds one entry per marker it places.
	 */
	private Map<String,RouteStop> markerMap = new HashMap<String,RouteStop>();
	private TextView predictionsDialogStopName;
	private TextView predictionsDialogPredictions;

	/**
	 * Stop id of the most recently tapped marker; the favorites checkbox listener reads it, and it
	 * is the predictions cache key.
	 */
	private String lastStopId;
	private boolean predictionsVisible = false;
	private Dialog predictionsDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);
		// Keeps this instance, and so markerMap and the request manager, across configuration
		// changes instead of creating a new fragment.
		setRetainInstance(true);
		try {
			// Needs to call MapsInitializer before doing any CameraUpdateFactory calls
			MapsInitializer.initialize(getSherlockActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}

		return root;
	}

	protected SpiceManager getSpiceManager() {
		return spiceManager;
	}

	public void setRouteId(String routeId) {
		// Without Google Play services there is no map to draw the route on.
		if (getMap() == null) {
			return;
		}
		// The route id is also the cache key, so each route is fetched once and then served from
		// the cache until it expires.
		RouteSpiceRequest routeRequest = new RouteSpiceRequest(routeId);
		// Turned off again by either RouteRequestListener callback.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		// route data is cached for one week
		getSpiceManager().execute(routeRequest, routeId, 604800000L, new  RouteRequestListener());		
	}

	public void onCreate(Bundle savedInstanceState) {
		// Needs the host to have requested the progress feature first, as RouteDetailActivity does
		// before setContentView inflates this fragment.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		Log.i(TAG,"onPause");
		// The location layer is off while paused and turned back on in onResume. mapView is only
		// assigned in onResume, and is null without Google Play services.
		if (mapView != null) {
			mapView.setMyLocationEnabled(false);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i(TAG,"onResume");
		// getMap can return null when the map can't be created; setup then stops here, which is
		// why onPause checks for null.
		mapView = getMap();
		if (mapView == null) {
			super.onResume();
			return;
		}
		// The listener reads markerMap and writes lastStopId, predictionsDialog and the two dialog
		// text views that PredictionsRequestListener fills in later.
		mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener()
		{
			@Override
			public void onInfoWindowClick(Marker marker) {
				marker.hideInfoWindow();
				RouteStop mapItem = markerMap.get(marker.getId());
				// A marker with no stop entry opens no dialog.
				if (mapItem!=null) {
					lastStopId = mapItem.getStopID();
			        predictionsDialog = new Dialog(getSherlockActivity());
			        predictionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        predictionsDialog.setContentView(R.layout.prediction_dialog);
			        predictionsDialogStopName = (TextView) predictionsDialog.findViewById(R.id.stop_name);
			        predictionsDialogPredictions = (TextView) predictionsDialog.findViewById(R.id.predictions);

					CheckBox favorite = (CheckBox) predictionsDialog.findViewById(R.id.favorite_cbx);
					

					// Favorites are a JSON array of objects holding stopNum and stopName; if the
					// stored text doesn't parse, favoritesJson stays null and the box stays
					// unchecked.
					String favoritesList = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity()).getString("favorites", "");
					JSONArray favoritesJson = null;
					try {
						favoritesJson = new JSONArray(favoritesList);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (favoritesJson!=null) {
						for (int i = 0; i < favoritesJson.length(); i++) {
							try {
								JSONObject ob = (JSONObject) favoritesJson.get(i);
								// Compared by string equality; the loop keeps going after a match,
								// so duplicate entries for one stop just check the box again.
								if (lastStopId.equals(ob.get("stopNum"))) {
									favorite.setChecked(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					// Registered after the initial setChecked, so restoring the saved state
					// doesn't fire a write back to preferences.
					favorite.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
							// Reads preferences again on each toggle instead of reusing the array
							// parsed when the dialog opened, so it works from the latest stored
							// list.
							String favoritesList = prefs.getString("favorites", "");
							JSONArray favoritesJson = new JSONArray();
							JSONObject ob = new JSONObject();
							try {
								// If parsing fails, the empty array made above is kept, and the
								// write below then replaces the stored text with only this change.
								favoritesJson = new JSONArray(favoritesList);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// Unchecking keeps every entry whose stopNum differs, so duplicates go
							// too: for stop A, entries [A, B, A] become [B].
							if(!isChecked) {
								List<JSONObject> list = new ArrayList<JSONObject>();
								for (int i = 0; i < favoritesJson.length(); i++) {
									try {
										ob = (JSONObject) favoritesJson.get(i);
										if (!lastStopId.equals(ob.get("stopNum"))) {
											list.add(ob);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								favoritesJson = new JSONArray(list);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("favorites", favoritesJson.toString());
								editor.commit();
								return;
							}
							try {
								// stopName is taken from the dialog's title view, which holds
								// whatever the predictions listener last set, or the layout's
								// initial text before that.
								ob.put("stopNum", lastStopId);
								ob.put("stopName", predictionsDialogStopName.getText());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							favoritesJson.put(ob);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("favorites", favoritesJson.toString());
							editor.commit();
						}
					});
					
					//PREDICTIONS REQUEST = will call onRequest Predictions success with predictions data
					predictionsRequest = new PredictionsSpiceRequest(lastStopId);
					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
					// The 15000 ms cache expiry, keyed by stop id, means reopening the same stop
					// within 15 seconds reuses the earlier predictions.
					getSpiceManager().execute(predictionsRequest, lastStopId, 15000, new PredictionsRequestListener());
			        predictionsDialog.setCancelable(true);
			        predictionsDialog.setCanceledOnTouchOutside(true);
			        predictionsDialog.setOnCancelListener(new OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							// predictionsVisible becomes true after show() and false on cancel or onDestroyView.
							predictionsVisible = false;			
						}
					});
			        predictionsDialog.show();
					predictionsVisible = true;
			        
			        //place the dialog at the top (left in landscape) without dimming the map
					WindowManager.LayoutParams wlp = predictionsDialog.getWindow().getAttributes();
					// Landscape pins the dialog to the left edge with an x offset of 20 pixels;
					// portrait pins it to the top with a y offset of 68 pixels.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						predictionsDialog.getWindow().setGravity(Gravity.LEFT);
						wlp.x = 20;
					} else {
						predictionsDialog.getWindow().setGravity(Gravity.TOP);
						wlp.y = 68; 
					}
			        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			        // Pushes the edited offsets and the cleared dim flag onto the window that
			        // show() has already displayed.
			        predictionsDialog.getWindow().setAttributes(wlp);
				}
			} 

		});
		mapView.setMyLocationEnabled(true);
		super.onResume();
	}

	@Override
	public void onStart() {
		// Has to be started before any execute call from setRouteId or the dialog can run.
		spiceManager.start(getSherlockActivity());
		super.onStart();
	}

	@Override
	public void onStop() {
		spiceManager.shouldStop();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// The dialog belongs to the activity's window, which goes with the view, as on a rotation.
		if (predictionsDialog != null) {
			predictionsDialog.dismiss();
		}
		predictionsVisible = false;
		super.onDestroyView();
	}

	/**
	 * An inner class, so it writes straight into the dialog text views; those exist only after an
	 * info-window click has built the dialog.
	 */
	public final class PredictionsRequestListener implements RequestListener<BusPredictions> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
			Toast.makeText(getSherlockActivity(), "Failed to get WMATA data", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "failure");
		}

		@Override
		public void onRequestSuccess(final BusPredictions predictions) {
			Log.i(TAG,predictions.toString());
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
			String predictionsList = "";

			predictionsDialogStopName.setText(predictions.getStopName());

			// A missing stop name, or the literal text "null", shows "Stop not found"; any
			// predictions that did arrive are still listed below it.
			if (predictions.getStopName()==null || predictions.getStopName().equals("null")) {
				predictionsDialogStopName.setText("Stop not found");
			} else if (predictions.getPredictions().size() == 0) {
				// Used only for a known stop with no predictions; otherwise the text starts empty
				// and each prediction adds one HTML line.
				predictionsList = "WMATA is not currently providing data on this stop";
			} 

			for (int i = 0; i < predictions.getPredictions().size(); i++) {
				// Example: 7 minutes, route X2 and direction "East to Downtown" give "7 mins
				// <b>X2</b> E to Downtown<br />"; only the first occurrence of each compass word
				// is shortened.
				predictionsList += predictions.getPredictions().get(i).getMinutes() + " mins <b>"+ predictions.getPredictions().get(i).getRouteID() + "</b> " +predictions.getPredictions().get(i).getDirectionText().
						replaceFirst("East", "E").
						replaceFirst("West","W").
						replaceFirst("North","N").
						replaceFirst("South","S") +"<br />";
			}
			// fromHtml turns the <b> and <br /> tags into a bold route id and line breaks.
			predictionsDialogPredictions.setText(Html.fromHtml(predictionsList));
		}
	}


	/**
	 * Markers, bounds and the stop count build up across both direction loops.
	 */
	public final class RouteRequestListener implements RequestListener<Route> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
			Toast.makeText(getSherlockActivity(), "Failed to get WMATA data", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "failure");
		}

		@Override
		public void onRequestSuccess(final Route route) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
			RouteStop mapItem;
			LatLngBounds.Builder bounds = new LatLngBounds.Builder();
         int numberOfStops = 0;
         // Removes the markers of any route shown before, so only this route's stops remain on the
         // map.
         mapView.clear();         
			// Each direction has its own try, so an exception while drawing one still lets the
			// other be drawn.
			try {
				if (route.getDirection0() != null && route.getDirection0().getStops()!=null) {
					for (int i = 0; i < route.getDirection0().getStops().size(); i++) {
						numberOfStops++;
						LatLng busStopLoc = new LatLng(route.getDirection0().getStops().get(i).getLat(), route.getDirection0().getStops().get(i).getLon());

						// Title is the stop name with its id in parentheses, e.g. "Main St (100)"
						// for a stop named Main St with id 100.
						Marker marker = mapView.addMarker(
								new MarkerOptions().position(busStopLoc).
								title(route.getDirection0().getStops().get(i).getName()+ " (" + route.getDirection0().getStops().get(i).getStopID() + ")")
								);
						mapItem = route.getDirection0().getStops().get(i);
						markerMap.put(marker.getId(), mapItem);

						bounds.include(busStopLoc);
					}
				}
			} catch (Exception e) {
				Log.i(TAG,"Error on Direction0");
				e.printStackTrace();
			}

			try {
				if (route.getDirection1() != null && route.getDirection1().getStops()!=null) {
					for (int i = 0; i < route.getDirection1().getStops().size(); i++) {
						numberOfStops++;
						LatLng busStopLoc = new LatLng(route.getDirection1().getStops().get(i).getLat(), route.getDirection1().getStops().get(i).getLon());

						// Second-direction markers use the blue default hue, which tells them
						// apart from the first direction's default markers.
						Marker marker = mapView.addMarker(
								new MarkerOptions().position(busStopLoc).
								title(route.getDirection1().getStops().get(i).getName()+ " (" + route.getDirection1().getStops().get(i).getStopID() + ")").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))
								);
						mapItem = route.getDirection1().getStops().get(i);
						markerMap.put(marker.getId(), mapItem);

						bounds.include(busStopLoc);
					}
				}
			} catch (Exception e) {
				Log.i(TAG,"Error on Direction1");
				e.printStackTrace();
			}
			// Both directions missing or empty leaves numberOfStops at zero.
			if (numberOfStops==0) {
				Toast.makeText(getSherlockActivity(), "WMATA does not provide information on this route", Toast.LENGTH_SHORT).show();
			}
				try {
					// With no stops, bounds.build() throws and the catch logs it, leaving the
					// camera where it was; otherwise a 50-pixel padding keeps edge markers off the
					// map border.
					mapView.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
				} catch (Exception e) {
					Log.i(TAG,"Error on moveCamera");
					e.printStackTrace();
				}
		}
	}
}
