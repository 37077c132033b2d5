/*
 * Shows a map of bus stops near the device, opens arrival predictions for a chosen stop and keeps
 * a list of favorite stops. Fixes from the map's my-location layer reach onLocationChanged, which
 * recenters the camera and asks a RoboSpice service for nearby stops whenever the device has moved
 * more than 100 metres. StopsRequestListener draws the markers, remembers which Stop each marker
 * id stands for and passes the sorted route names to the host activity. Tapping a marker's info
 * window, or calling searchByStopNumber, opens a predictions dialog that
 * PredictionsRequestListener fills in. Favorites are stored as a JSON array string under the
 * "favorites" key in default shared preferences, and the checkbox listeners, showFavorites and the
 * action mode all read and rewrite that string.
 */
package com.zallatia.bussearchdc.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockMapFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zallatia.bussearchdc.R;
import com.zallatia.bussearchdc.model.BusPredictions;
import com.zallatia.bussearchdc.model.Stop;
import com.zallatia.bussearchdc.model.Stops;
import com.zallatia.bussearchdc.rest.googlehttpclient.PredictionsSpiceRequest;
import com.zallatia.bussearchdc.rest.googlehttpclient.StopsSpiceRequest;
import com.zallatia.bussearchdc.rest.googlehttpclient.StopsSpiceService;
import com.zallatia.bussearchdc.util.Global;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyMapFragment extends SherlockMapFragment implements LocationListener {
	private static final String TAG = "NearbyMapFragment";

	/**
	 * Bound to StopsSpiceService. It is started in onStart and asked to stop in onStop, and every
	 * stops and predictions request runs through it.
	 */
	private SpiceManager spiceManager = new SpiceManager(StopsSpiceService.class);
	private PredictionsSpiceRequest predictionsRequest;
	private StopsSpiceRequest stopsRequest;
	/**
	 * The fix that last caused a stops request. onLocationChanged measures new fixes against it,
	 * and refresh reuses it.
	 */
	private Location lastLocation;
	/**
	 * Keys are Marker.getId values and values are the Stop drawn at that marker.
	 * StopsRequestListener fills it and the info-window click listener reads it.
	 */
	private Map<String, Stop> markerMap = new HashMap<String, Stop>();
	private GoogleMap mapView;
	private Dialog predictionsDialog;
	private TextView predictionsDialogStopName;
	private TextView predictionsDialogPredictions;
	private CheckBox favorite;
	private Dialog favoritesDialog;
	private ListView favoritesList;
	/**
	 * Id of the stop whose dialog was opened last, or of the favorite that was long-pressed last.
	 * The checkbox listeners and the delete action read it at the moment they run, not at the
	 * moment they were created.
	 */
	private String lastStopId;
	/**
	 * True while a predictions dialog is on screen. refresh reads it to decide what to reload.
	 */
	private boolean predictionsVisible = false;
	
	/**
	 * Shows one row per favorite entry, using the entry's "stopName" value as the row text.
	 */
	public class FavoritesArrayAdapter extends ArrayAdapter {
		private Context context;
		private List<JSONObject> favorites;

		public FavoritesArrayAdapter(Context context, int textViewResourceId, List<JSONObject> favorites) {
			super(context, textViewResourceId, favorites);
			this.context = context;
			this.favorites = favorites;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			FavoritesViewHolder viewHolder;
			// A null view means nothing can be recycled, so a row is inflated and its TextView is
			// cached in a holder attached as the tag. Recycled rows reuse that holder and skip the
			// lookup.
			if (v == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.favorite_item, parent, false);

				viewHolder = new FavoritesViewHolder();
				viewHolder.stopName = (TextView)v.findViewById(R.id.stopName);

				v.setTag(viewHolder);
			} else {
				viewHolder = (FavoritesViewHolder)v.getTag();
			}

			// If an entry has no "stopName", getString throws and the row's text is left as it
			// was.
			JSONObject ob = favorites.get(position);
			String stop = null;
			try {
				stop = ob.getString("stopName");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (stop != null) {
				viewHolder.stopName.setText(stop);
			}
			
			return v;
		}

		class FavoritesViewHolder{
			TextView stopName;
		}
	}

	protected SpiceManager getSpiceManager() {
		return spiceManager;
	}

	/**
	 * Must be implemented by the host activity. It receives the route names found around the
	 * current location after each stops load.
	 */
	public interface OnRoutesLoadedListener {
		public void onRoutesLoaded(String[] routes);
	}

	/**
	 * Assigned in onAttach, so it is set before any stops response can arrive.
	 */
	OnRoutesLoadedListener mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = super.onCreateView(inflater, container, savedInstanceState);
		setRetainInstance(true); // to remember across rotations

		try {
			// Prepares the Maps factory classes, such as CameraUpdateFactory, before
			// onLocationChanged uses them. If Play services are missing, the error is printed and
			// the view is returned anyway.
			MapsInitializer.initialize(this.getSherlockActivity());
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}

		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The spinner stays on until the first stops request succeeds or fails and one of the
		// listeners hides it.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause");
		// My-location tracking is turned off while paused and turned back on in onResume. mapView
		// is assigned in onResume, which always runs before onPause, and is null without Google
		// Play services.
		if (mapView != null) {
			mapView.setMyLocationEnabled(false);
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume");
		
		// getMap returns null while the map is unavailable. In that case no listeners are set and
		// location tracking stays off.
		mapView = getMap();
		if (mapView == null) {
			super.onResume();
			return;
		}
		mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				marker.hideInfoWindow();
				// Looks up the Stop by marker id. A marker missing from the map, such as one added
				// by other code, gets no dialog.
				Stop mapItem = markerMap.get(marker.getId());
				if (mapItem != null) {
					lastStopId = mapItem.getStopID();

					// Each tap builds a new dialog and points the shared TextView and CheckBox
					// fields at it, so the response listener writes into the newest dialog.
					predictionsDialog = new Dialog(getSherlockActivity());
					predictionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					predictionsDialog.setContentView(R.layout.prediction_dialog);
					predictionsDialogStopName = (TextView)predictionsDialog.findViewById(R.id.stop_name);
					predictionsDialogPredictions = (TextView)predictionsDialog.findViewById(R.id.predictions);
					favorite = (CheckBox)predictionsDialog.findViewById(R.id.favorite_cbx);
					
					//get the favorites for this stop and set the favorite checkbox accordingly
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
					// With no saved favorites the default "" cannot be parsed as a JSON array.
					// JSONException is thrown, favoritesJson stays null and the box stays
					// unchecked.
					String favoritesList = prefs.getString("favorites", "");
					JSONArray favoritesJson = null;
					try {
						favoritesJson = new JSONArray(favoritesList);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (favoritesJson != null) {
						for (int i = 0; i < favoritesJson.length(); i++) {
							try {
								JSONObject ob = (JSONObject)favoritesJson.get(i);
								// Entries are written with the stop id as a String, so equals
								// matches them. An entry without "stopNum" makes get throw, and
								// that entry is skipped.
								if(lastStopId.equals(ob.get("stopNum"))){
									favorite.setChecked(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} 
						}
					}
					
					// The listener is attached only after the initial setChecked, so marking an
					// existing favorite does not write preferences again.
					favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
							String favoritesList = prefs.getString("favorites", "");
							JSONArray favoritesJson = new JSONArray();
							JSONObject ob = new JSONObject();
							try {
								// If the stored text does not parse, the empty array created above
								// is used, so unchecking writes "[]" and checking stores a
								// one-entry list.
								favoritesJson = new JSONArray(favoritesList);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// Unchecking rebuilds the array without any entry for lastStopId,
							// which also drops duplicates of that id.
							if (!isChecked) {
								List<JSONObject> list = new ArrayList<JSONObject>();
								for (int i = 0; i < favoritesJson.length(); i++) {
									try {
										ob = (JSONObject)favoritesJson.get(i);
										if(!lastStopId.equals(ob.get("stopNum"))){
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
							} else {
								try {
									// Checking appends a new {stopNum, stopName} entry. The name
									// is copied from the dialog's current text, which the
									// predictions response sets.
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
						}
					});

					predictionsRequest = new PredictionsSpiceRequest(lastStopId);

					getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
					// RoboSpice uses the stop id as the cache key with a 15000 ms expiry, so
					// reopening the same stop within 15 seconds can reuse the cached predictions.
					getSpiceManager().execute(predictionsRequest, lastStopId, 15000, new PredictionsRequestListener());

					predictionsDialog.setCancelable(true);
					predictionsDialog.setCanceledOnTouchOutside(true);
					
					predictionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							predictionsVisible = false;
						}
					});
					
					predictionsDialog.show();
					// A cancel, by the back key or a touch outside, or onDestroyView clears this
					// flag. refresh() uses it to choose between reloading predictions and reloading
					// stops.
					predictionsVisible = true;
					
					// The attributes are read and applied after show(). In landscape the dialog
					// sits 20 pixels from the left edge, and in portrait it sits 68 pixels below
					// the top.
					WindowManager.LayoutParams wlp = predictionsDialog.getWindow().getAttributes();
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						predictionsDialog.getWindow().setGravity(Gravity.LEFT);
						wlp.x = 20;
					} else {
						predictionsDialog.getWindow().setGravity(Gravity.TOP);
						wlp.y = 68;
					}
					
					// Clearing the dim flag keeps the map fully visible behind the dialog.
					wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
					predictionsDialog.getWindow().setAttributes(wlp);
				}
			}
		});

		// Turns on the my-location layer and routes each non-null fix it reports into
		// onLocationChanged.
		mapView.setMyLocationEnabled(true);
		mapView.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
			@Override
			public void onMyLocationChange(Location myLocation) {
				if (myLocation != null) {
					onLocationChanged(myLocation);
				}
			}
		});

		super.onResume();
	}

	/**
	 * Fills the most recently opened predictions dialog through the shared stopName, predictions
	 * and favorite fields.
	 */
	public final class PredictionsRequestListener implements RequestListener<BusPredictions> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
			Toast.makeText(getSherlockActivity(), "Failed to get WMATA data", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "failure");
		}

		@Override
		public void onRequestSuccess(BusPredictions predictions) {
			Log.i(TAG, predictions.toString());
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

			String predictionsList = "";
			// Favorites are enabled again first, then disabled only when the response names no
			// stop.
			favorite.setEnabled(true);
			predictionsDialogStopName.setText(predictions.getStopName());
			// A missing stop can come back as null, as the literal text "null" or as an empty
			// string. All three show "Stop not found" and block saving it as a favorite.
			if(predictions.getStopName() == null || predictions.getStopName().equals("null") || predictions.getStopName().equals("")) {
				predictionsDialogStopName.setText("Stop not found");
				favorite.setEnabled(false);
			} else if(predictions.getPredictions().size() == 0){
				predictionsList = "WMATA is not currently providing data on this stop";
			}
			// Each prediction becomes one HTML line, with only the first compass word in the
			// direction shortened. Example: 5 minutes, route X2, direction "East to Minnesota Ave"
			// gives "5 mins <b>X2</b> E to Minnesota Ave<br />".
			for(int i = 0; i < predictions.getPredictions().size(); i ++){
				predictionsList += predictions.getPredictions().get(i).getMinutes() + " mins <b>" + predictions.getPredictions().get(i).getRouteID() + "</b> " 
						+ predictions.getPredictions().get(i).getDirectionText()
						.replaceFirst("East", "E")
						.replaceFirst("West", "W")
						.replaceFirst("North", "N")
						.replaceFirst("South", "S")
						+ "<br />";
			}
			// Html.fromHtml turns the tags into bold route names and line breaks. A stop with no
			// predictions shows only the message set above.
			predictionsDialogPredictions.setText(Html.fromHtml(predictionsList));
		}
	}

	public final class StopsRequestListener implements RequestListener<Stops> {

		@Override
		public void onRequestFailure(SpiceException spiceException) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
			Toast.makeText(getSherlockActivity(), "Failed to get WMATA data", Toast.LENGTH_SHORT).show();
			Log.i(TAG, "failure");
		}

		@Override
		public void onRequestSuccess(Stops stops) {
			Log.i(TAG, stops.toString());
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

			// Since the index must stay at or below 75, at most 76 markers are added. For example,
			// 100 stops draw indexes 0 to 75 and 30 stops draw all 30.
			for(int i = 0; i < stops.getStops().size() && i <= 75; i ++){
				LatLng busStopLoc = new LatLng(stops.getStops().get(i).getLat(),
						stops.getStops().get(i).getLon());
				// The title is "name (id)" and the snippet is the stop's comma-separated route
				// list. Both appear in the info window that the click listener reacts to.
				Marker marker = mapView.addMarker(new MarkerOptions().position(busStopLoc)
						.title(stops.getStops().get(i).getName() + " (" + stops.getStops().get(i).getStopID() + ")")
						.snippet(stops.getStops().get(i).getRouteCommaList()));
				// Records which Stop each new marker id stands for, so a tap on that marker's info
				// window can find its stop id.
				markerMap.put(marker.getId(), stops.getStops().get(i));
			}
			SortedSet<String> uniqueStops = stops.getUniqueStops();
			// Passes the unique route names as an array, in the set's sorted order.
			mCallback.onRoutesLoaded(uniqueStops.toArray(new String[uniqueStops.size()]));
		}
	}

	public void searchByStopNumber(String stopNum) {
		// Whether the number is numeric is decided by Global.isNumeric. A rejected value only
		// shows a toast and leaves lastStopId unchanged.
		if(stopNum == null || !Global.isNumeric(stopNum)){
			Toast.makeText(getSherlockActivity(), "Bus stop number must be numeric", Toast.LENGTH_SHORT).show();
		} else {
			// From here on the steps match the info-window path in onResume, but the stop id comes
			// from the caller rather than from a marker.
			lastStopId = stopNum;

			predictionsDialog = new Dialog(getSherlockActivity());
			predictionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			predictionsDialog.setContentView(R.layout.prediction_dialog);
			predictionsDialogStopName = (TextView)predictionsDialog.findViewById(R.id.stop_name);
			predictionsDialogPredictions = (TextView)predictionsDialog.findViewById(R.id.predictions);
			favorite = (CheckBox)predictionsDialog.findViewById(R.id.favorite_cbx);

			//get the favorites for this stop and set the favorite checkbox accordingly
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
			String favoritesList = prefs.getString("favorites", "");
			JSONArray favoritesJson = null;
			try {
				favoritesJson = new JSONArray(favoritesList);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (favoritesJson != null) {
				for (int i = 0; i < favoritesJson.length(); i++) {
					try {
						JSONObject ob = (JSONObject)favoritesJson.get(i);
						if(lastStopId.equals(ob.get("stopNum"))){
							favorite.setChecked(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
			}

			favorite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
					String favoritesList = prefs.getString("favorites", "");
					JSONArray favoritesJson = new JSONArray();
					JSONObject ob = new JSONObject();
					try {
						favoritesJson = new JSONArray(favoritesList);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (!isChecked) {
						List<JSONObject> list = new ArrayList<JSONObject>();
						for (int i = 0; i < favoritesJson.length(); i++) {
							try {
								ob = (JSONObject)favoritesJson.get(i);
								if(!lastStopId.equals(ob.get("stopNum"))){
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
					} else {
						try {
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
				}
			});

			predictionsRequest = new PredictionsSpiceRequest(lastStopId);

			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			getSpiceManager().execute(predictionsRequest, lastStopId, 15000, new PredictionsRequestListener());

			predictionsDialog.setCancelable(true);
			predictionsDialog.setCanceledOnTouchOutside(true);

			predictionsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					predictionsVisible = false;
				}
			});

			predictionsDialog.show();
			// Cleared again by a cancel or by onDestroyView.
			predictionsVisible = true;

			WindowManager.LayoutParams wlp = predictionsDialog.getWindow().getAttributes();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				predictionsDialog.getWindow().setGravity(Gravity.LEFT);
				wlp.x = 20;
			} else {
				predictionsDialog.getWindow().setGravity(Gravity.TOP);
				wlp.y = 68;
			}

			wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			predictionsDialog.getWindow().setAttributes(wlp);
		}
	}

	/**
	 * While a dialog is showing, its text is reset to "Loading" and predictions are requested
	 * again for lastStopId. Otherwise stops are reloaded around lastLocation, and before the first
	 * fix nothing happens.
	 */
	public void refresh() {
		if(predictionsVisible) {
			predictionsDialogStopName.setText("Loading");
			predictionsDialogPredictions.setText("");
			predictionsRequest = new PredictionsSpiceRequest(lastStopId);
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			getSpiceManager().execute(predictionsRequest, lastStopId, 15000, new PredictionsRequestListener());
		} else if (lastLocation != null) {
			stopsRequest = new StopsSpiceRequest(lastLocation);
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			// Goes through the same listener as onLocationChanged, so markers are added for the
			// returned stops.
			getSpiceManager().execute(stopsRequest, "json", -1L, new StopsRequestListener());
		}
	}

	/**
	 * Builds a dialog listing the saved favorites. A tap opens that stop's predictions, and a long
	 * press starts the delete action mode.
	 */
	public void showFavorites() {
		favoritesDialog = new Dialog(getSherlockActivity());
		favoritesDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		favoritesDialog.setContentView(R.layout.favorites_dialog);
		favoritesList = (ListView)favoritesDialog.findViewById(R.id.favorites_list);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		String favoritesListJson = prefs.getString("favorites", "");
		JSONArray favoritesJson = new JSONArray();
		try {
			// If the stored text does not parse, such as the "" default, the empty array is kept
			// and the list shows no rows.
			favoritesJson = new JSONArray(favoritesListJson);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		final List<JSONObject> list = new ArrayList<JSONObject>();
		for(int i = 0; i < favoritesJson.length(); i++){
			try {
				// An entry that is not a JSON object, or has no "stopName", throws here. It is
				// skipped or logged without a name.
				JSONObject ob = favoritesJson.getJSONObject(i);
				list.add(ob);
				Log.i(TAG, ob.getString("stopName"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		FavoritesArrayAdapter arrayAdapter = new FavoritesArrayAdapter(getSherlockActivity(), R.layout.favorite_item, list);
		favoritesList.setAdapter(arrayAdapter);
		favoritesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list dialog is closed before searchByStopNumber opens the predictions
				// dialog.
				favoritesDialog.dismiss();
				try {
					lastStopId = list.get(position).getString("stopNum");
					searchByStopNumber(lastStopId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		favoritesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos,
					long id) {
				try {
					// Records which stop the delete action will remove. If "stopNum" is missing,
					// the previous lastStopId is kept.
					lastStopId = list.get(pos).getString("stopNum");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				favoritesDialog.dismiss();
				getSherlockActivity().startActionMode(mActionModeCallback);
				
				view.setSelected(true);
				// Returning true consumes the long press, so the item click does not also open
				// predictions.
				return true;
			}
		});
		favoritesDialog.setCancelable(true);
		favoritesDialog.setCanceledOnTouchOutside(true);
		favoritesDialog.show();

		WindowManager.LayoutParams wlp = favoritesDialog.getWindow().getAttributes();

		// Places the dialog 20 pixels from the right edge.
		favoritesDialog.getWindow().setGravity(Gravity.TOP | Gravity.RIGHT);
		wlp.y = 68;
		wlp.x = 20;

		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		favoritesDialog.getWindow().setAttributes(wlp);
	}
	
	/**
	 * Contextual bar shown after a long press on a favorite. Its only action deletes the stop held
	 * in lastStopId.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

	    // Called when the action mode is created; startActionMode() was called
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        // Inflate a menu resource providing context menu items
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.cab_favorite_item, menu);
	        return true;
	    }

	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	    	// Returning false reports that the menu was left unchanged.
	    	return false;
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        switch (item.getItemId()) {
	            case R.id.favorite_delete:
	            	// Removes every saved entry whose stopNum equals lastStopId and commits the
	            	// shorter array. The list dialog was already dismissed, so the next
	            	// showFavorites reflects the change.
	            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
					String favoritesList = prefs.getString("favorites", "");
					JSONArray favoritesJson = new JSONArray();
					JSONObject ob = new JSONObject();
					try {
						favoritesJson = new JSONArray(favoritesList);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					List<JSONObject> list = new ArrayList<JSONObject>();
					for (int i = 0; i < favoritesJson.length(); i++) {
						try {
							ob = (JSONObject)favoritesJson.get(i);
							if(!lastStopId.equals(ob.get("stopNum"))){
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
	                mode.finish(); // Action picked, so close the CAB
	                return true;
	            default:
	                return false;
	        }
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    }
	};

	@Override
	public void onStart() {
		// Started here so the manager is running before onResume enables location updates, which
		// lead to requests.
		spiceManager.start(getSherlockActivity());
		super.onStart();
	}

	@Override
	public void onStop() {
		// shouldStop lets the manager stop once the fragment is no longer visible. onStart starts
		// it again.
		spiceManager.shouldStop();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// The dialogs belong to the activity's window, which goes with the view, as on a rotation.
		if (predictionsDialog != null) {
			predictionsDialog.dismiss();
		}
		if (favoritesDialog != null) {
			favoritesDialog.dismiss();
		}
		// Reset so that refresh after the view is recreated reloads stops rather than writing into
		// a dismissed dialog.
		predictionsVisible = false;
		super.onDestroyView();
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.i(TAG, "onLocationChanged");
		// The first fix always loads stops. Later fixes load stops only when they are more than
		// 100 metres, measured by distanceTo, from lastLocation. Example: a fix 60 m away is
		// ignored, and one 150 m away reloads.
		if(lastLocation == null || lastLocation.distanceTo(location) > 100f) {
			// Removes the old markers before the new stops are drawn.
			mapView.clear();
			LatLng myLoc = new LatLng(location.getLatitude(), location.getLongitude());

			// Centers on the fix at zoom 17 with a 30 degree tilt.
			CameraPosition cameraPosition = 
					new CameraPosition.Builder()
					.target(myLoc)
					.zoom(17)
					.tilt(30) 
					.build();        

			mapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

			stopsRequest = new StopsSpiceRequest(location);
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
			getSpiceManager().execute(stopsRequest, "json", -1L, new StopsRequestListener());

			// lastLocation moves only when stops reload, so small steps add up. Fixes at 60 m and
			// then 120 m along a line trigger a reload at the second one.
			lastLocation = location;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onAttach(Activity activity) {
		try {
			// The cast fails at attach time if the activity does not implement
			// OnRoutesLoadedListener. It is rethrown with a message naming the activity.
			mCallback = (OnRoutesLoadedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnRoutesLoadedListener");
		}
		super.onAttach(activity);
	}
}
