/*
 * Shows the player's headquarters screen: a map with the headquarters and placed dealers drawn as
 * ground overlays, the bank balance, the dealer count and a collect button, all filled from server
 * replies. On resume the loading dialog shows and ReadHQ posts id and auth, stores the reply in
 * the shared fields, then builds the level spinner, camera, overlays and the tap and collect
 * listeners, and sets loaded. A map tap runs ReadPlace with the tapped point and chosen level, and
 * a success adds one overlay and updates the labels locally. Collect runs ReadCollect, which
 * clears the map and reruns ReadHQ, while an "hq" broadcast after loading runs ReadHQ2, which
 * redraws without moving the camera. All tasks share the success flag and the loading dialog.
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Headquarters extends Fragment {
	Context mContext;
	LayoutInflater layoutInflater;
	View layout;
	/**
	 * The loading dialog is built once in onCreateView from the loading layout, shown before
	 * requests and cancelled in the tasks' onPostExecute.
	 */
	AlertDialog.Builder builder;
	AlertDialog alert;
	
	Spinner spinner;
	TextView dealerCount;
	TextView bankMoney;
	Button collect;
	private GoogleMap googleMap;
	private MapView mapView;
	View rootView;
	
	/**
	 * Becomes true only after ReadHQ's first successful onPostExecute; until then "hq" broadcasts
	 * are ignored.
	 */
	boolean loaded;
	/**
	 * Level of the dealer to place: the spinner position plus one, set on each map tap and sent by
	 * ReadPlace.
	 */
	int type;
	/**
	 * Highest unlocked level from the server; sets how many spinner entries ReadHQ builds.
	 */
	int level;
	long money;
	/**
	 * Headquarters position, kept as the Number returned by JSONObject.get and cast to Double when
	 * drawn.
	 */
	Number latitude;
	Number longitude;
	/**
	 * Last tapped map point, boxed from LatLng's doubles; sent by ReadPlace and echoed back to its
	 * onPostExecute.
	 */
	Number dLat;
	Number dLng;
	int accumulated;
	int maxdealers;
	/**
	 * Number of valid entries in the dealer arrays; reset by each read and incremented locally
	 * after a successful placement.
	 */
	int dealerLength;
	String auth;
	int id;
	/**
	 * Parallel per-dealer arrays indexed 0 to dealerLength-1, sized for 200 dealers; entries past
	 * dealerLength keep values from earlier reads.
	 */
	int[] dealerID = new int[200];
	int[] dealerType = new int[200];
	int[] health = new int[200];
	Number[] lat = new Number[200];
	Number[] lng = new Number[200];
	/**
	 * Counts map taps in this fragment instance and is sent as the place parameter; nothing here
	 * resets it.
	 */
	int placed;
	
	String URL = "https://www.game-server.example/headquarters.php";
	String URLCollect = "https://www.game-server.example/collect.php";
	String URLPlace = "https://www.game-server.example/place.php";
	/**
	 * Plain-text reply of the collect request, shown as a toast.
	 */
	String response;
	String message;
	
	/**
	 * Shared by all four tasks: each doInBackground sets it true and may clear it when the request
	 * or parsing throws, and its onPostExecute reads it to choose between the error dialog and
	 * updating the views.
	 */
	boolean success = true;
	boolean night = false;
	/**
	 * Marker hues indexed by dealer level minus one, so level 1 uses colours[0] and level 10
	 * colours[9].
	 */
	float[] colours = new float[10];
	
	@Override
	public void onResume() {
		super.onResume();
		// MapView needs its host to forward lifecycle calls, done here and in onPause, onLowMemory
		// and onDestroy.
		mapView.onResume();
		// The receiver stays registered from here until onStop.
		getActivity().registerReceiver(mMessageReceiver, new IntentFilter("hq"));
		// Shown before the load starts; ReadHQ's onPostExecute cancels it whatever the outcome.
		alert.show();
		new ReadHQ().execute();
	}
	
	@Override
	public void onPause() {
		mapView.onPause();
		super.onPause();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, and that is swallowed here.
			getActivity().unregisterReceiver(mMessageReceiver);
		} catch (IllegalArgumentException ignored) {}
	}
	
	@Override
	public void onDestroy() {   
		// Removes a resumed MapFragment found under map2 before the MapView is told to destroy.
		MapFragment f = (MapFragment)getActivity().getFragmentManager().findFragmentById(R.id.map2);
		if (f != null && f.isResumed()) { 
			getFragmentManager().beginTransaction().remove(f).commit();
		}
		mapView.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.newhq, container, false);
		
		spinner = rootView.findViewById(R.id.spinner);
		dealerCount = rootView.findViewById(R.id.tvHQDealerCount);
		bankMoney = rootView.findViewById(R.id.tvHQShowMoney);
		collect = rootView.findViewById(R.id.bHQCollect);
		mapView = rootView.findViewById(R.id.map2);
		mapView.onCreate(savedInstanceState);
        mapView.onResume();
		// The credentials read here go as id and auth in every request below.
		SQLDb2 db = new SQLDb2(inflater.getContext());
		db.open();
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
		
		loaded = false;
		layoutInflater = (LayoutInflater) inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layout = layoutInflater.inflate(R.layout.loading, null);
		builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		alert = builder.create();
		// Map setup errors are only logged, so the view is still returned.
		try {initilizeMap();} catch (Exception e) {
			e.printStackTrace();
		}
		// Marker hue for each dealer level
		colours[0] = BitmapDescriptorFactory.HUE_AZURE;
		colours[1] = BitmapDescriptorFactory.HUE_BLUE;
		colours[2] = BitmapDescriptorFactory.HUE_CYAN;
		colours[3] = BitmapDescriptorFactory.HUE_GREEN;
		colours[4] = BitmapDescriptorFactory.HUE_MAGENTA;
		colours[5] = BitmapDescriptorFactory.HUE_ORANGE;
		colours[6] = BitmapDescriptorFactory.HUE_RED;
		colours[7] = BitmapDescriptorFactory.HUE_ROSE;
		colours[8] = BitmapDescriptorFactory.HUE_VIOLET;
		colours[9] = BitmapDescriptorFactory.HUE_YELLOW;
		getActivity().setTitle("Headquarters");
		
		return rootView;
	}
	
	private void initilizeMap() {
		// The night-mode preference is read once here, before the async callback uses it.
		night = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("cbNightMode", false);
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap map) {
				// googleMap stays null until this callback runs; the tasks' onPostExecute methods
				// draw on it.
				googleMap = map;
				// Pinch zoom is off and the on-screen zoom buttons on, so zoom changes only
				// through the buttons.
				googleMap.getUiSettings().setZoomGesturesEnabled(false);
				googleMap.getUiSettings().setZoomControlsEnabled(true);
				if (night) {
					MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.mapstyle_night);
					googleMap.setMapStyle(style);
				}
			}
		});
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts before the first full load do nothing; afterwards each one starts a
			// refresh.
			if(loaded) {
				new ReadHQ2().execute();
			}
		}
	};
	
	/**
	 * Refresh used after the first load: the same request and parsing as ReadHQ, but its
	 * onPostExecute clears and redraws the overlays and labels without moving the camera,
	 * rebuilding the spinner or setting listeners.
	 */
	public class ReadHQ2 extends AsyncTask<String, Integer, String> {		
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				
				Map<String, Object> postParameters = new HashMap<>();
				postParameters.put("id", String.valueOf(id));
				postParameters.put("auth", auth);
				JSONObject response = request.object(URL, postParameters, getActivity());
				level = response.getInt("level");
				money = response.getLong("money");
				latitude = (Number) response.get("latitude");
				longitude = (Number) response.get("longitude");
				accumulated = response.getInt("accumulated");
				maxdealers = response.getInt("maxdealers");
				
				JSONArray dealers = response.getJSONArray("dealers");
				// The arrays are refilled from index 0, and dealerLength bounds every later loop
				// over them.
				dealerLength = dealers.length();
				for (int i=0;i<dealerLength;i++) {
					JSONObject profile = dealers.getJSONObject(i);
					dealerID[i] = profile.getInt("id");
					dealerType[i] = profile.getInt("type");
					lat[i] = (Number) profile.get("latitude");
					lng[i] = (Number) profile.get("longitude");
					health[i] = profile.getInt("health");
				}
			} catch (IOException e) {
		        e.printStackTrace();
		        success = false;
		    } catch (JSONException e) {
		        e.printStackTrace();
		        success = false;
		    } catch (Exception e) {
		    	success = false;
			}
			return null;
			
	    }
		
	    protected void onPostExecute(String result) {
	    	// The dialog is dismissed on both outcomes.
	    	alert.cancel();
	    	
			if(!success) {
				AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retry replaces this fragment with a fresh Headquarters in content_frame,
						// which restarts the whole load from onCreateView; Cancel finishes the
						// host activity.
						Fragment fragment = new Headquarters();
						FragmentManager fragmentManager = getFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
				autoAction.create();
				autoAction.show();
			} else {
				success = true;
				dealerCount.setText(dealerLength + "/" + maxdealers + " Dealers");
		    	// The pattern groups digits by three, so 1234567 prints as 1,234,567; the long is
		    	// converted to double before formatting.
		    	DecimalFormat formatter = new DecimalFormat("#,###,###,###");
				Double moneyDouble = (double) money;
				Double accDouble = (double) accumulated;
		    	String fMoney = formatter.format(moneyDouble);
		    	String fAcc = formatter.format(accDouble);
				bankMoney.setText("Bank - $" + fMoney);
				collect.setText("Collect $" + fAcc);
				
				// Clearing removes every overlay before redrawing from the newly read arrays.
				googleMap.clear();
				for(int i=0;i<dealerLength;i++) {
					try {
						LatLng ll = new LatLng((Double) lat[i],(Double) lng[i]);
						GroundOverlayOptions goo = new GroundOverlayOptions();
						// Dealer level picks the hue: level 3 gives colours[2], HUE_CYAN.
						goo.image(BitmapDescriptorFactory.defaultMarker(colours[dealerType[i]-1]));
						// Width is in meters: dealers are 75 m wide, the headquarters 300 m.
						goo.position(ll, 75f);
						// Transparency 0 means fully opaque.
						goo.transparency(0.0f);
						goo.visible(true);
						googleMap.addGroundOverlay(goo);
					} catch (NullPointerException ignored) {}
				}
				LatLng llhq = new LatLng((Double) latitude,(Double) longitude);
				GroundOverlayOptions goohq = new GroundOverlayOptions();
				goohq.image(BitmapDescriptorFactory.fromResource(R.drawable.house));
				goohq.position(llhq, 300f);
				goohq.transparency(0.0f);
				goohq.visible(true);
				googleMap.addGroundOverlay(goohq);
			}
	    }
	}
	
	/**
	 * Starts AsyncTasks on the shared thread pool on API 11 and later, so a task started through
	 * it can run alongside others instead of waiting in the default serial queue; older versions
	 * use plain execute.
	 */
	public static class AsyncTaskTools {
        public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task) {
            // Passes a null params array, so doInBackground receives null.
            execute(task, (P[])null);
        }

        public static <P, T extends AsyncTask<P, ?, ?>> void execute(T task, P... params) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            }
            else
                task.execute(params);
        }
	}
	
	/**
	 * Sends a dealer placement for the last tapped point and selected level. The reply's message
	 * decides the outcome: "Success!" draws the new dealer and updates the count and bank locally,
	 * and any other text is shown as a toast.
	 */
	public class ReadPlace extends AsyncTask<String, Integer, String> {		
		@Override
		protected String doInBackground(String... params) {
			String ret = null;
			success = true;
			try {
				Requests request = new Requests();
				
				Map<String, Object> postParameters = new HashMap<>();
				postParameters.put("id", String.valueOf(id));
				postParameters.put("auth", auth);
				// dLat, dLng, type and placed are read when the background work runs, so a later
				// tap before then changes what is sent.
				postParameters.put("latitude", String.valueOf(dLat));
				postParameters.put("longitude", String.valueOf(dLng));
				postParameters.put("type", String.valueOf(type));
				postParameters.put("place", String.valueOf(placed));
				JSONObject response = request.object(URLPlace, postParameters, getActivity());
				message = response.getString("message");
				
				// The tapped position and level are passed to onPostExecute as a JSON-like string.
				// org.json accepts the unquoted keys. The message is quoted and escaped.
				ret = "{message: " + JSONObject.quote(message) +
						", latitude: " + dLat +
						", longitude: " + dLng + 
						", type: " + type + "}";
			} catch (IOException e) {
		        e.printStackTrace();
		        success = false;
		    } catch (JSONException e) {
		        e.printStackTrace();
		        success = false;
		    } catch (Exception e) {
		    	success = false;
			}
			return ret;
			
	    }
		
	    protected void onPostExecute(String result) {
	    	// On failure the dialog offers a retry that resends with the current tap fields;
	    	// Cancel only closes the error dialog.
	    	if(!success) {
	    		alert.cancel();
	    		
				AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						success = true;
						alert.show();
						new ReadPlace().execute();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
				autoAction.create();
				autoAction.show();
			} else {
				alert.cancel();
				String msg = null;
				// Defaults keep the locals defined if parsing fails.
				Number pLat = 0;
				Number pLng = 0;
				int pType = 0;
				try {
					// Parses the string built in doInBackground back into its fields.
					JSONObject ret = new JSONObject(result);
					msg = ret.getString("message");
					pLat = (Number) ret.get("latitude");
					pLng = (Number) ret.get("longitude");
					pType = ret.getInt("type");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Only the exact text Success! counts as a placement.
				if(msg.equals("Success!")) {
					LatLng ll = new LatLng((Double) pLat,(Double) pLng);
					GroundOverlayOptions goo = new GroundOverlayOptions();
					goo.image(BitmapDescriptorFactory.defaultMarker(colours[pType-1]));
					goo.position(ll, 75f);
					goo.transparency(0.0f);
					goo.visible(true);
					googleMap.addGroundOverlay(goo);
					
					// The count is updated locally instead of rereading from the server.
					dealerLength++;
					dealerCount.setText(dealerLength + "/" + maxdealers + " Dealers");
					// Cost mirrors the spinner labels: above 5,000,000 a level n dealer costs
					// n*5000, so level 2 takes 10,000; at or below it placement is free and money
					// is unchanged.
					if(money > 5000000) {
						money = money - (pType * 5000);
					}
			    	DecimalFormat formatter = new DecimalFormat("#,###,###,###");
					Double moneyDouble = (double) money;
			    	String fMoney = formatter.format(moneyDouble);
					bankMoney.setText("Bank - $" + fMoney);
				} else {
					try {Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();} catch (NullPointerException ignored) {}
				}
			}
	    }
	}
	
	/**
	 * Collects the accumulated money; the server's reply text is kept in response and shown as a
	 * toast.
	 */
	public class ReadCollect extends AsyncTask<String, Integer, String> {		
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				
				Map<String, Object> postParameters = new HashMap<>();
				postParameters.put("id", String.valueOf(id));
				postParameters.put("auth", auth);
				response = request.string(URLCollect, postParameters, getActivity());
			} catch (IOException e) {
		        e.printStackTrace();
		    } catch (Exception e) {
		    	success = false;
			}
			return null;
			
	    }
		
	    protected void onPostExecute(String result) {
	    	alert.cancel();
	    	
			if(!success) {
				AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						success = true;
						alert.show();
						new ReadCollect().execute();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
				autoAction.create();
				autoAction.show();
			} else {
				// After collecting, the map is cleared and ReadHQ reloads every value, recenters
				// the camera and rebuilds the spinner and listeners.
				Toast.makeText(getActivity(), response, Toast.LENGTH_SHORT).show();
				googleMap.clear();
				new ReadHQ().execute();
				
			}
	    }
	}
	
	/**
	 * Full load, started from onResume and after a collect. Its onPostExecute builds the spinner,
	 * moves the camera to the headquarters, draws every overlay, sets the map tap and collect
	 * listeners, then sets loaded.
	 */
	public class ReadHQ extends AsyncTask<String, Integer, String> {		
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				
				Map<String, Object> postParameters = new HashMap<>();
				postParameters.put("id", String.valueOf(id));
				postParameters.put("auth", auth);
				JSONObject response = request.object(URL, postParameters, getActivity());
				
				level = response.getInt("level");
				money = response.getLong("money");
				latitude = (Number) response.get("latitude");
				longitude = (Number) response.get("longitude");
				accumulated = response.getInt("accumulated");
				maxdealers = response.getInt("maxdealers");
				
				JSONArray dealers = response.getJSONArray("dealers");
				dealerLength = dealers.length();
				for (int i=0;i<dealerLength;i++) {
					JSONObject profile = dealers.getJSONObject(i);
					dealerID[i] = profile.getInt("id");
					dealerType[i] = profile.getInt("type");
					lat[i] = (Number) profile.get("latitude");
					lng[i] = (Number) profile.get("longitude");
					health[i] = profile.getInt("health");
				}
			} catch (IOException e) {
		        e.printStackTrace();
		        success = false;
		    } catch (JSONException e) {
		        e.printStackTrace();
		        success = false;
		    } catch (Exception e) {
		    	success = false;
			}
			return null;
			
	    }
		
	    protected void onPostExecute(String result) {
	    	alert.cancel();
	    	
			if(!success) {
				AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Fragment fragment = new Headquarters();
						FragmentManager fragmentManager = getFragmentManager();
						fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
					}
				});
				autoAction.create();
				autoAction.show();
			} else {
				success = true;
				try {
					ArrayAdapter<String> spinnerArrayAdapterItems = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
					// One entry per unlocked level: level 3 with over 5,000,000 gives "Level 1 -
					// 5k", "Level 2 - 10k", "Level 3 - 15k", otherwise each entry reads FREE!.
					for(int i=0;i<level;i++) {
						if(money > 5000000) {
							spinnerArrayAdapterItems.add("Level " + (i+1) + " - " + (i+1)*5 + "k");
						} else {
							spinnerArrayAdapterItems.add("Level " + (i+1) + " - FREE!");
						}
					}
					spinner.setAdapter(spinnerArrayAdapterItems);
					// Selects the highest level by default.
					spinner.setSelection(level-1);
					spinnerArrayAdapterItems.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				} catch (NullPointerException ignored) {}
				dealerCount.setText(dealerLength + "/" + maxdealers + " Dealers");
		    	DecimalFormat formatter = new DecimalFormat("#,###,###,###");
				Double moneyDouble = (double) money;
				Double accDouble = (double) accumulated;
		    	String fMoney = formatter.format(moneyDouble);
		    	String fAcc = formatter.format(accDouble);
				bankMoney.setText("Bank - $" + fMoney);
				collect.setText("Collect $" + fAcc);
				
				// Centers on the headquarters at zoom 13 with no rotation or tilt; ReadHQ2 does
				// not, so refreshes keep the user's view.
				CameraPosition HQ = new CameraPosition.Builder().target(new LatLng((Double) latitude, (Double) longitude)).
						zoom(13).bearing(0).tilt(0).build();
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(HQ));
				
				for(int i=0;i<dealerLength;i++) {
					LatLng ll = new LatLng((Double) lat[i],(Double) lng[i]);
					GroundOverlayOptions goo = new GroundOverlayOptions();
					goo.image(BitmapDescriptorFactory.defaultMarker(colours[dealerType[i]-1]));
					goo.position(ll, 75f);
					goo.transparency(0.0f);
					goo.visible(true);
					googleMap.addGroundOverlay(goo);
				}
				LatLng llhq = new LatLng((Double) latitude,(Double) longitude);
				GroundOverlayOptions goohq = new GroundOverlayOptions();
				goohq.image(BitmapDescriptorFactory.fromResource(R.drawable.house));
				goohq.position(llhq, 300f);
				goohq.transparency(0.0f);
				goohq.visible(true);
				googleMap.addGroundOverlay(goohq);
				
				// Tapping the map places a dealer of the selected level there
				googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
				{
				    @Override
					public void onMapClick(LatLng latLng)
				    {
				    	// The tap stores its point and level in fields that ReadPlace reads.
				    	dLat = latLng.latitude;
				    	dLng = latLng.longitude;
				    	// Spinner position 0 is level 1.
				    	type = spinner.getSelectedItemPosition()+1;
				    	placed++;
				    	// Runs through AsyncTaskTools, so quick successive taps start parallel
				    	// placements; the tap itself shows no loading dialog.
				    	AsyncTaskTools.execute(new ReadPlace());
				    }
				});
				
				// From here on "hq" broadcasts trigger ReadHQ2.
				loaded = true;
				
				collect.setOnClickListener(new View.OnClickListener() {
		    		@Override
					public void onClick(View v) {
		    			// The dialog stays up until ReadCollect's onPostExecute cancels it.
		    			alert.show();
		    			new ReadCollect().execute();
		    		}
				});
			}
	    }
	}
    /**
     * Returns private preferences named after GcmIntentServicePushy's simple class name, opened
     * through the host activity.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getActivity().getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
}
