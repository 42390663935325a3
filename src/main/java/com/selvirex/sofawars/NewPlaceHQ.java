/*
 * Lets the player pick a spot on a map for their HQ and posts its coordinates to a server.
 * onCreate reads the id and auth from a local database, starts the MapView and shows an
 * instruction dialog. Once the map is ready, a long press stores the latitude and longitude in
 * fields, shows a loading dialog and starts ReadProfile. That task writes message, geoset and
 * success back into the activity's fields. onPostExecute reads them to offer Retry, show the
 * server message, or open MainActivity when geoset is true.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPlaceHQ extends Activity {
	
	/**
	 * Set from the server reply; true means the HQ was placed and the activity moves on.
	 */
	boolean geoset;
	/**
	 * Written by the long-press handler and read by ReadProfile, so each Retry resends the last
	 * pressed point.
	 */
	Number latitude;
	Number longitude;
	
	String auth;
	int id;
	
	AlertDialog.Builder builder;
	AlertDialog alert;
	Context mContext;
	LayoutInflater inflater;
	View layout;
	String message;
	
	/**
	 * Reset at the start of each request and cleared by any failure in it.
	 */
	boolean success = true;
	
	static final String URL = "https://www.hqgame.example/placehq.php";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.world);
		// Gets the MapView from the XML layout and creates it
		mapView = (MapView) findViewById(R.id.map);
		// MapView needs its lifecycle forwarded by hand, here and in the overrides below.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();
		
		// Auth and id for row 1 are read once here, before any request can be started.
		SQLDb2 db = new SQLDb2(NewPlaceHQ.this);
		db.open();
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
		
		try {
			initilizeMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AlertDialog.Builder autoAction = new AlertDialog.Builder(this);
        autoAction.setTitle("Place your HQ on the Map");
        autoAction.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	@Override
        	public void onClick(DialogInterface dialog, int which) {}
        });
        autoAction.create();
        autoAction.show();
		
	}
	

    // Needed to add reference to the any map features.
    private GoogleMap googleMap;
    private MapView mapView;
    

    /**
     * Function to initialise the map.
     */
    private void initilizeMap() {
    	// Runs from onCreate and again from onResume, so the listeners are set again on each
    	// resume.
    	mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
					@Override
					public void onMapClick(LatLng latLng) {
						// A single tap only shows a hint; placing needs a long press.
						Toast.makeText(NewPlaceHQ.this, "Long press on map to place HQ", Toast.LENGTH_SHORT).show();
					}
				});
                
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
					@Override
					public void onMapLongClick(LatLng latLng) {
						latitude = latLng.latitude;
						longitude = latLng.longitude;
						
						// The loading dialog is kept in alert so onPostExecute can cancel it and
						// Retry can show it again.
						mContext = getApplicationContext();
						inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
						layout = inflater.inflate(R.layout.loading, null);
						
						builder = new AlertDialog.Builder(NewPlaceHQ.this);
						builder.setView(layout);
						alert = builder.create();
						alert.show();
						
						new ReadProfile().execute();
					}
				});
            }
        });

    }
    
    @Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
		initilizeMap();
	}
    
    @Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}
    
    @Override
	protected void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}
    
    @Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
    
    /**
     * Posts the long-pressed coordinates with the stored id and auth, then reads "message" and
     * "geoset" from the reply. Any failure clears success, so onPostExecute offers Retry.
     */
    public class ReadProfile extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... arg0) {
			// Cleared here so a retry after a failure starts from success.
			success = true;
			try {

				Requests request = new Requests();

				Map<String, Object> postParameters = new HashMap<String, Object>();
				// Every value goes as a string; a latitude of 51.5 is sent as "51.5".
				postParameters.put("id", String.valueOf(id));
				postParameters.put("auth", auth);
				postParameters.put("latitude", String.valueOf(latitude));
				postParameters.put("longitude", String.valueOf(longitude));
				// The reply must hold a "message" string and a "geoset" boolean; if either key is
				// missing, a JSONException clears success.
				JSONObject response = request.object(URL, postParameters, NewPlaceHQ.this);
				message = response.getString("message");
				geoset = response.getBoolean("geoset");
			}
			catch (IOException ex) {
				ex.printStackTrace();
				success = false;
			} 
			catch (JSONException e) {
				e.printStackTrace();
				success = false;
			}
			catch (Exception e) {
				// Any other exception also leads to the Retry dialog, but without a printed trace.
				success = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String end) {
			// The loading dialog is dismissed first, whichever branch follows.
			alert.cancel();
			
			if (!success) {
				AlertDialog.Builder autoAction = new AlertDialog.Builder(NewPlaceHQ.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Shows the same loading dialog again and resends the stored id, auth and
						// coordinates.
						alert.show();
						new ReadProfile().execute();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel closes this activity without placing an HQ.
						finish();
					}
				});
				autoAction.create();
				autoAction.show();
			} 
			else {
				alert.cancel();
				
				Toast.makeText(NewPlaceHQ.this, message, Toast.LENGTH_SHORT).show();
				// When geoset is false, the player stays on the map and can long-press another
				// spot.
				if (geoset) {
					Intent intent = new Intent(NewPlaceHQ.this, MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}
	}

}
