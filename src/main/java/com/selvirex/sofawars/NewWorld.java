/*
 * Shows the player's map for the game: the HQ as a house icon, their own dealers as blue markers
 * and enemy dealers as red markers, all loaded from the server. onCreateView reads the id and auth
 * token from the local database, asks for the map, shows a loading dialog and starts ReadWorld.
 * From then on, user actions chain the background tasks. A long press moves the HQ through
 * ReadMove and then ReadWorld. Tapping an enemy's info window attacks through ReadSingleAttack and
 * then ReadUpdate, and a map tap runs ReadUpdate on that point. The tasks pass data only through
 * the fragment's fields and the shared success flag.
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewWorld extends Fragment {

    /**
     * Endpoint that returns the HQ position plus both dealer lists; only ReadWorld posts to it.
     */
    static final String URL = "https://www.mapgame.example/newworld.php";
    /**
     * URLMove is posted by ReadMove with the new HQ point; URLUpdate is posted by ReadUpdate and
     * returns only the dealer lists, with no HQ position.
     */
    static final String URLMove = "https://www.mapgame.example/movehq.php", URLUpdate = "https://www.mapgame.example/updateworld.php";
    String auth, message, URLAttack = "https://www.mapgame.example/attacksingle.php";
    /**
     * id and auth come from row 1 of the local database and go with every request. chID is the
     * enemy dealer picked for an attack. dLen and eLen count how many leading entries of the
     * dealer arrays belong to the latest response; older entries past those counts stay in the
     * arrays but are never drawn.
     */
    int id, chID, dLen, eLen;
    /**
     * latitude and longitude hold the HQ from the last ReadWorld. dLat and dLng hold the point
     * that ReadMove or ReadUpdate will send. The arrays have fixed capacity, so a response with
     * more entries raises an index exception, which the general catch turns into success = false.
     */
    Number latitude, longitude, dLat, dLng, lat[] = new Number[1000], lng[] = new Number[1000], enemyLat[] = new Number[10000], enemyLng[] = new Number[10000];
    /**
     * enemyMarker is kept index-aligned with enemyDealerID, enemyLat and enemyLng, so a clicked
     * marker can be mapped back to its dealer.
     */
    private Marker hqMarker, dealerMarker[] = new Marker[1000], enemyMarker[] = new Marker[1000];
    /**
     * alert2 is the loading dialog; each task path that finishes a chain cancels it, and each
     * retry or new chain shows it again.
     */
    AlertDialog alert, alert2;
    AlertDialog.Builder builder, builder2;
    LayoutInflater inflater2;
    View layout, layout2, rootView;
    Context mContext;
    private GoogleMap googleMap;
    private MapView mapView;
    int[] dealerID = new int[1000], enemyDealerID = new int[1000];
    String[] enemyName = new String[1000];
    /**
     * Shared outcome flag: each doInBackground sets it to true first and to false on any
     * exception, then its onPostExecute reads it to choose between the error dialog and drawing.
     */
    boolean success = true, night = false;

    @Override
    public void onDestroy() {
        // A MapFragment registered under the same id in the activity is removed only while it is
        // resumed. Then the MapView gets its own destroy call, since a MapView needs the host's
        // lifecycle forwarded to it.
        MapFragment f = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
        if (f != null && f.isResumed()){
            getFragmentManager().beginTransaction().remove(f).commit();
        }
        mapView.onDestroy();
        super.onDestroy();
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

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // When the fragment is recreated, the previously inflated view is detached from its old
        // parent before a new one is inflated.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }
        // If inflation throws, the exception is ignored and rootView keeps whatever it held
        // before.
        try {
            rootView = inflater.inflate(R.layout.world, container, false);
        } catch (InflateException e) {
        }
        mapView = (MapView) rootView.findViewById(R.id.map);
        // The MapView must receive onCreate with the saved state and onResume before it renders;
        // onResume is forwarded again from the fragment's own onResume.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();

        //CODE TO RETRIEVE AUTH AND ID FROM SQL
        SQLDb2 db = new SQLDb2(getActivity());
        // The database is opened only long enough to read the auth token and player id from row 1.
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();
        //CODE TO RETRIEVE AUTH AND ID FROM SQL

        try {
            // Exceptions from map setup are only printed, so the loading dialog and ReadWorld
            // still start.
            initilizeMap();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //LOADING THINGS
        mContext = getActivity();
        inflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The loading dialog is shown before ReadWorld starts; ReadWorld's onPostExecute cancels
        // it on both success and failure.
        layout2 = inflater2.inflate(R.layout.loading, null);
        builder2 = new AlertDialog.Builder(getActivity());
        builder2.setView(layout2);
        alert2 = builder2.create();
        alert2.show();
        //LOADING DONE

        new ReadWorld().execute();

        return rootView;

    }

    /**
     * Runs from onCreateView and again from every onResume. Each call requests the map again,
     * which replaces googleMap, reapplies the night style and re-registers the long-press
     * listener. googleMap stays null until the first callback arrives.
     */
    private void initilizeMap() {

        // Night mode is read from the default preferences under "cbNightMode" and defaults to
        // false, in which case the map keeps its default style.
        night = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("cbNightMode", false);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                if (night) {
                    MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(
                            getActivity(), R.raw.mapstyle_night);
                    googleMap.setMapStyle(style);
                }
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                    @Override
                    public void onMapLongClick(LatLng point) {
                        // The pressed point is stored right away; it is sent only if the player
                        // confirms with Yes. The HQ position stays until the move succeeds.
                        dLat = point.latitude;
                        dLng = point.longitude;
                        AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                        autoAction.setTitle("Move HQ?");
                        autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // All markers are removed before the move request. If ReadMove
                                // fails, the map stays empty until a retry succeeds and ReadWorld
                                // redraws it.
                                googleMap.clear();
                                new ReadMove().execute();
                            }
                        });
                        autoAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });
                        autoAction.create();
                        autoAction.show();
                        // you get latitude , longitude from position
                    }

                });
            }
        });
    }

    private SharedPreferences getGcmPreferences(Context context) {
        // Returns the private preferences file named after the simple class name of
        // GcmIntentServicePushy.
        return getActivity().getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // Requests the map again so that the style and long-press listener match the current
        // night-mode preference after returning to the fragment.
        initilizeMap();

    }


    /**
     * Attacks a single enemy dealer. chID is set by the info-window listener before this task
     * starts, and a retry reuses that same chID.
     */
    public class ReadSingleAttack extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... arg0) {
            success = true;

            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("dealerid", String.valueOf(chID));
                // The response must contain a "message" string; its absence raises JSONException
                // and counts as failure.
                JSONObject obj = request.object(URLAttack, postParameters, getActivity());
                message = obj.getString("message");
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            } catch (Exception e) {
                success = false;

                e.printStackTrace();
            }

            // The result value is unused; onPostExecute works only from the message and success
            // fields.
            return null;
        }

        protected void onPostExecute(String result) {
            // The loading dialog shown by the info-window click is closed first, whatever the
            // outcome.
            alert2.cancel();
            if (!success) {

                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        alert2.show();
                        new ReadSingleAttack().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
                autoAction.create();
                autoAction.show();
            } else {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                // After a successful attack the map is cleared and refilled by ReadUpdate.
                // ReadUpdate posts dLat and dLng, which the click set to the attacked dealer's
                // position.
                googleMap.clear();
                new ReadUpdate().execute();
            }
        }

    }

    /**
     * Posts a point and redraws the dealers around it. The point is either a tapped map location
     * or an attacked enemy's position. The response carries no HQ, so it cannot move the camera or
     * the HQ marker.
     */
    public class ReadUpdate extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... arg0) {

            success = true;

            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("latitude", String.valueOf(dLat));
                postParameters.put("longitude", String.valueOf(dLng));
                JSONObject obj = request.object(URLUpdate, postParameters, getActivity());
                JSONArray dealers = obj.getJSONArray("dealers");
                // Each response overwrites the array entries from index 0 upward. For example, if
                // the previous response had 5 dealers and this one has 3, then dLen becomes 3 and
                // slots 3 and 4 are ignored.
                dLen = dealers.length();
                for (int i = 0; i < dLen; i++) {
                    JSONObject o = dealers.getJSONObject(i);
                    lat[i] = (Number) o.get("latitude");
                    lng[i] = (Number) o.get("longitude");
                    dealerID[i] = o.getInt("id");
                }
                JSONArray enemydealers = obj.getJSONArray("enemydealers");
                eLen = enemydealers.length();
                for (int i = 0; i < eLen; i++) {
                    JSONObject o = enemydealers.getJSONObject(i);
                    enemyName[i] = o.getString("playername");
                    enemyLat[i] = (Number) o.get("latitude");
                    enemyLng[i] = (Number) o.get("longitude");
                    enemyDealerID[i] = o.getInt("id");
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
            // On failure, Retry runs a full ReadWorld rather than repeating this update, and
            // Cancel closes the whole activity.
            if (!success) {
                alert2.cancel();
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        success = true;
                        alert2.show();
                        new ReadWorld().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().finish();
                    }
                });
                autoAction.create();
                autoAction.show();
            } else {
                alert2.cancel();
                // The HQ position is not sent back by the update request, so this reuses latitude
                // and longitude from the last ReadWorld.
                hqMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng((Double) latitude, (Double) longitude)).title("HQ").icon(BitmapDescriptorFactory.fromResource(R.drawable.house)));
                for (int i = 0; i < dLen; i++) {
                    dealerMarker[i] = googleMap.addMarker(new MarkerOptions().position(new LatLng((Double) lat[i], (Double) lng[i])).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                }
                for (int i = 0; i < eLen; i++) {
                    enemyMarker[i] = googleMap.addMarker(new MarkerOptions().position(new LatLng((Double) enemyLat[i], (Double) enemyLng[i])).title(enemyName[i]).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                }
                // Re-registered because the enemyMarker entries were just replaced with new Marker
                // objects, and matching depends on those instances.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Only enemy markers can match, so a click on the HQ's "HQ" info window
                        // finds no index and does nothing. On a match, the enemy's position
                        // becomes dLat/dLng for the ReadUpdate that follows the attack.
                        for (int i = 0; i < eLen; i++) {
                            if (marker.equals(enemyMarker[i])) {
                                chID = enemyDealerID[i];
                                dLat = enemyLat[i];
                                dLng = enemyLng[i];
                                alert2.show();
                                new ReadSingleAttack().execute();
                            }
                        }
                    }
                });
            }
        }

    }

    /**
     * Sends the long-pressed point as the new HQ position. Unlike the other chains, it starts
     * without showing the loading dialog.
     */
    public class ReadMove extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... arg0) {
            success = true;

            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                // dLat and dLng were set by the long-press listener; ReadWorld then reads the
                // server's HQ position into latitude and longitude.
                postParameters.put("latitude", String.valueOf(dLat));
                postParameters.put("longitude", String.valueOf(dLng));
                JSONObject obj = request.object(URLMove, postParameters, getActivity());
                // The server's "message" is required; without it the move counts as failed.
                message = obj.getString("message");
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
            // Failure leaves the map cleared. Retry repeats the move with the same dLat/dLng, and
            // Cancel keeps the empty map.
            if (!success) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        success = true;
                        new ReadMove().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                autoAction.create();
                autoAction.show();
            } else {
                // The loading dialog is shown here because the long-press path did not show it.
                // The following ReadWorld cancels it when it finishes.
                alert2.show();
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                new ReadWorld().execute();
            }
        }

    }

    /**
     * Loads the full world: HQ position plus both dealer lists. It is the only task that sets
     * latitude and longitude, moves the camera and installs the map-click listener, so every other
     * chain relies on it having succeeded once.
     */
    public class ReadWorld extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... arg0) {
            success = true;

            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                JSONObject obj = request.object(URL, postParameters, getActivity());
                // The HQ coordinates are kept as Number here and cast to Double when markers and
                // the camera target are built.
                latitude = (Number) obj.get("latitude");
                longitude = (Number) obj.get("longitude");
                JSONArray dealers = obj.getJSONArray("dealers");
                dLen = dealers.length();
                for (int i = 0; i < dLen; i++) {
                    JSONObject o = dealers.getJSONObject(i);
                    lat[i] = (Number) o.get("latitude");
                    lng[i] = (Number) o.get("longitude");
                    dealerID[i] = o.getInt("id");
                }
                JSONArray enemydealers = obj.getJSONArray("enemydealers");
                eLen = enemydealers.length();
                for (int i = 0; i < eLen; i++) {
                    JSONObject o = enemydealers.getJSONObject(i);
                    enemyName[i] = o.getString("playername");
                    enemyLat[i] = (Number) o.get("latitude");
                    enemyLng[i] = (Number) o.get("longitude");
                    enemyDealerID[i] = o.getInt("id");
                }

            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String result) {
            // On failure, Retry shows the loading dialog and reloads, and Cancel finishes the
            // activity, since there is no map data to fall back to.
            if (!success) {
                alert2.cancel();
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        success = true;
                        alert2.show();
                        new ReadWorld().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getActivity().finish();
                    }
                });
                autoAction.create();
                autoAction.show();
            } else {
                alert2.cancel();

                // Centres the camera on the HQ at zoom 4 with no rotation or tilt. This happens on
                // every successful load, including right after an HQ move.
                CameraPosition HQ = new CameraPosition.Builder().target(new LatLng((Double) latitude, (Double) longitude)).zoom(4).bearing(0).tilt(0).build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(HQ));

                Toast.makeText(getActivity(), "Long press on map to move HQ", Toast.LENGTH_SHORT).show();
                // Dealer markers carry no title, so only the HQ and enemy markers open info
                // windows.
                hqMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng((Double) latitude, (Double) longitude)).title("HQ").icon(BitmapDescriptorFactory.fromResource(R.drawable.house)));
                for (int i = 0; i < dLen; i++) {
                    dealerMarker[i] = googleMap.addMarker(new MarkerOptions().position(new LatLng((Double) lat[i], (Double) lng[i])).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
                }
                for (int i = 0; i < eLen; i++) {
                    enemyMarker[i] = googleMap.addMarker(new MarkerOptions().position(new LatLng((Double) enemyLat[i], (Double) enemyLng[i])).title(enemyName[i]).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                }
                // Info-window clicks on enemy markers start an attack on that dealer, in the same
                // way as the listener set up after ReadUpdate.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        for (int i = 0; i < eLen; i++) {
                            if (marker.equals(enemyMarker[i])) {
                                chID = enemyDealerID[i];
                                dLat = enemyLat[i];
                                dLng = enemyLng[i];
                                alert2.show();
                                new ReadSingleAttack().execute();
                            }
                        }
                    }
                });
                // A single tap stores the tapped point, shows the loading dialog, clears the map
                // and lets ReadUpdate redraw the dealers returned for that point. The HQ stays at
                // the position from the last ReadWorld.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng point) {
                        dLat = point.latitude;
                        dLng = point.longitude;
                        alert2.show();
                        googleMap.clear();
                        new ReadUpdate().execute();
                    }
                });
            }
        }
    }
}
