/*
 * Shows another player's profile: on every resume it posts the viewer's stored id and auth token
 * with the target player's id to the profile endpoint, fills the text views from the JSON reply,
 * and draws the target's HQ and dealers on a Google map. Menu items and taps on dealer info
 * windows start AsyncTask inner classes that post to the other endpoints and show the server's
 * reply. All tasks share the outer fields success, message and status and the single loading
 * dialog alert, so only one request should be in flight at a time. Several successful actions
 * restart this activity with the same player id so the page reloads.
 */
package com.selvirex.sofawars;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewProfile extends Activity {
	
	String URL = "https://www.wargame.example/profile.php";
	String URLSend = "https://www.wargame.example/sendmessage.php";
	String URLInvite = "https://www.wargame.example/sendinvite.php";
	String URLBlock = "https://www.wargame.example/blockmessages.php";
	String URLGrenade = "https://www.wargame.example/grenadedrop.php";
	String URLHitlist = "https://www.wargame.example/addhitlist.php";
	String URLAttack = "https://www.wargame.example/attacksingle.php";
	
	/**
	 * character, gang and caninvite are filled by ReadProfile; message carries both the outgoing
	 * Base64 text for ReadSend and the reply text of most other tasks, so each task overwrites
	 * what the previous one left.
	 */
	String auth, character, gang, status, message;
	Number latitude, longitude;
	Context mContext;
	LayoutInflater inflater;
	View layout;
	AlertDialog.Builder builder;
	AlertDialog alert;
	/**
	 * id is the viewer's own id from the local database, while playerID is the profile being
	 * viewed; dLen and tLen are the counts from the last profile reply and bound every loop over
	 * the arrays below.
	 */
	int id, playerID, gangid, level, kills, deaths, dLen, cash, dealerskilled, maxdealers, tLen;
	EditText etMessage;
	Button bSend;
	TextView tvName, tvGang, tvLevel, tvKills, tvDeaths, tvDealerCount, tvTopKills;
	boolean caninvite;
	
	/**
	 * Parallel arrays: index i of dealerID, dealerHealth, lat, lng and dealerMarker all describe
	 * the same dealer. Capacity is fixed at 200 dealers and 5 top-kill entries; a longer list
	 * throws inside the fill loop, lands in the general catch and is reported as a failed read.
	 */
	int[] dealerID = new int[200];
	int[] dealerHealth = new int[200];
	int[] topkills = new int[5];
	String[] tkNames = new String[5];
	Number[] lat = new Number[200];
	Number[] lng = new Number[200];
	
	private MapView mapView;
    private GoogleMap googleMap;
    private Marker hqMarker;
    private Marker[] dealerMarker = new Marker[200];
    
    /**
     * Each task's doInBackground sets success to true before its request; any exception sets it
     * to false, and onPostExecute picks either the retry dialog or the result on that value.
     */
    boolean success = true;
    /**
     * Dealer id picked by tapping a dealer marker's info window; ReadSingleAttack sends it as
     * dealerid, and Retry reuses the same value.
     */
    int chID;
	
    /**
     * Re-read from the default preferences each time the map is initialised, so a change to the
     * night-mode setting applies on the next resume.
     */
    boolean night = false;
    
    @Override
    public void onResume() {
    	super.onResume();
        initilizeMap();
        alert.show();
        new ReadProfile().execute();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable( new ColorDrawable(Color.parseColor("#000000ff")));
        actionBar.setTitle("Player Profile");
        
		setContentView(R.layout.newprofile);
		Screen.lockOrientation(this);
		SQLDb2 db = new SQLDb2(this);
		db.open();
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
		Bundle extras = getIntent().getExtras();
		playerID = extras.getInt("id");
				
		tvName = (TextView) findViewById(R.id.tvProfName);
		tvGang = (TextView) findViewById(R.id.tvProfGang);
		tvLevel = (TextView) findViewById(R.id.tvProfLevel);
		tvKills = (TextView) findViewById(R.id.tvProfKills);
		tvDeaths = (TextView) findViewById(R.id.tvProfDeaths);
		tvDealerCount = (TextView) findViewById(R.id.tvEnemyDealerCount);
		tvTopKills = (TextView) findViewById(R.id.tvTopKills);
		
		mapView = (MapView) findViewById(R.id.map3);
		// MapView must have lifecycle calls forwarded by the hosting activity; onCreate and
		// onResume are passed on here so the map can render.
		mapView.onCreate(savedInstanceState);
		mapView.onResume();

		// One loading dialog is built from the loading layout and reused by every task: callers
		// show it before execute and each onPostExecute cancels it.
		mContext = getApplicationContext();
		inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.loading, null);
		builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		alert = builder.create();
		
		initilizeMap();
		
	}
    
    /**
     * getMapAsync delivers the map later through the callback, so googleMap stays unset until
     * onMapReady runs; ReadProfile's onPostExecute draws on googleMap and so relies on this
     * callback having run.
     */
    private void initilizeMap() {
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        night = prefs.getBoolean("cbNightMode", false);
        
        mapView.getMapAsync(new OnMapReadyCallback() {
        	
            @Override
            public void onMapReady(GoogleMap map) {
            	googleMap = map;
            	
            	if(night){
    				MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(NewProfile.this, R.raw.mapstyle_night);
    				googleMap.setMapStyle(style);
    			}
        		
        		// Clearing removes the HQ and dealer markers from an earlier draw, so the next
        		// profile read starts from an empty map.
        		googleMap.clear();

            }
            
        });
        
    }
    
    /**
     * Opens the private preferences file named after the simple class name of
     * GcmIntentServicePushy.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.profilemenu, menu);
		return true;
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        case R.id.sendmessage:
        	// Builds the message popup with its own edit field and send button; this local
        	// inflater and layout hide the fields of the same name.
        	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.messagepopup, null);
			etMessage = (EditText) layout.findViewById(R.id.etPopupMessage);
			bSend = (Button) layout.findViewById(R.id.bPopupSend);
			AlertDialog.Builder bAction = new AlertDialog.Builder(this);
			bAction.setView(layout);
			bAction.setTitle("Send message to " + character);
        	bSend.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View v) {
    				alert.show();
    				byte[] data = null; // Base64 encode the message before sending
    				try {
						data = etMessage.getText().toString().getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
    				message = Base64.encodeToString(data, Base64.DEFAULT);
                	new ReadSend().execute();
                }
        	});
			bAction.create();
			bAction.show();
        	break;
        case R.id.sendinvite:
        	// caninvite comes from the last profile reply and stays false until a read succeeds;
        	// only a true value reaches the invite request.
        	if(!caninvite){
        		Toast.makeText(NewProfile.this, "Only gang leaders can perform this function.", Toast.LENGTH_SHORT).show();
        	} else {
        		alert.show();	
        		new ReadInvite().execute();
        	}
        	break;
        case R.id.bautoattack:
        	// Opens AutoAttack with the viewed player's id and the name from the last profile
        	// reply.
        	Bundle params = new Bundle();
            params.putInt("id", playerID);
            params.putString("name", character);
            Intent toAuto = new Intent(NewProfile.this, AutoAttack.class);
        	toAuto.putExtras(params);
            startActivity(toAuto);
        	break;
        case R.id.bdropgrenade:
        	// The grenade request runs only after the confirmation dialog's Yes; No closes the
        	// dialog without any request.
        	AlertDialog.Builder gAction = new AlertDialog.Builder(this);
			gAction.setTitle("Drop Grenade");
			gAction.setMessage("This will cost you $10,000,000. Proceed?");
			gAction.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int which) {
			    	alert.show();
			    	new ReadGrenade().execute();
			    }
			});
			gAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
			    @Override
				public void onClick(DialogInterface dialog, int which) {
			        
			    }
			});
			gAction.create();
			gAction.show();
        	break;
        case R.id.baddhitlist:
        	// Hitlist and block requests start at once, with no confirmation step.
        	alert.show();
        	new ReadHitlist().execute();
        	break;
        case R.id.bblock:
        	alert.show();
        	new ReadBlock().execute();
        	break;
    	}
    	return false;
    }
    
    /**
     * Posts the tapped dealer's id (chID) to the attack endpoint together with the viewer's
     * credentials.
     */
    public class ReadSingleAttack extends AsyncTask<String, Integer, String>
	{
		@Override
	    protected String doInBackground(String... params)
	    {
	    	success = true;
			try {
				Requests request = new Requests();

		    	Map<String, Object> postParameters = new HashMap<String, Object>();
		    	postParameters.put("id", String.valueOf(id));
		    	postParameters.put("auth", auth);
		    	postParameters.put("dealerid", String.valueOf(chID));
		    	
		    	JSONObject json = request.object(URLAttack, postParameters, NewProfile.this);
		    	message = json.getString("message");

			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) 
			{
				success = false;
				e.printStackTrace();
			}

			return null;
	    }
			
		/**
		 * On success it shows the server message, clears the map and runs ReadProfile again so
		 * dealer markers are redrawn with their new health values; the refresh does not show the
		 * loading dialog.
		 */
		protected void onPostExecute(String result)
		{
			alert.cancel();
			if(!success){
    			AlertDialog.Builder bAction = new AlertDialog.Builder(NewProfile.this);
    			bAction.setTitle("An error occurred!");
    			// Retry shows the loading dialog again and re-runs the attack against the same
    			// chID.
    			bAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			    	alert.show();
    			    	new ReadSingleAttack().execute();
    			    }
    			});
    			bAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			         // Do nothing
    			    }
    			});
    			bAction.create();
    			bAction.show();
    		} else {
    			Toast.makeText(NewProfile.this, message, Toast.LENGTH_SHORT).show(); // Display alert to user of attack progress
    			googleMap.clear();
    			new ReadProfile().execute(); // Refresh map
    		}
		}
	}
    
    /**
     * Posts the viewed player's id as playerid to the hitlist endpoint and shows the reply
     * message, or a retry dialog on failure.
     */
    public class ReadHitlist extends AsyncTask<String, Integer, String>
	{
		@Override
	    protected String doInBackground(String... params)
	    {
	    	success = true;
			try {
				Requests request = new Requests();

		    	Map<String, Object> postParameters = new HashMap<String, Object>();
		    	postParameters.put("id", String.valueOf(id));
		    	postParameters.put("auth", auth);
		    	postParameters.put("playerid", String.valueOf(playerID));
		    	
		    	JSONObject json = request.object(URLHitlist, postParameters, NewProfile.this);
		    	message = json.getString("message");

			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) 
			{
				success = false;
			}

			return null;
	    }
			
		protected void onPostExecute(String result)
		{
			alert.cancel();
			if(!success){
    			AlertDialog.Builder bAction = new AlertDialog.Builder(NewProfile.this);
    			bAction.setTitle("An error occurred!");
    			bAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			    	alert.show();
    			    	new ReadHitlist().execute();
    			    }
    			});
    			bAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			         // Do nothing
    			    }
    			});
    			bAction.create();
    			bAction.show();
    		} else {
    			Toast.makeText(NewProfile.this, message, Toast.LENGTH_SHORT).show();
    		}
		}
    	
    }
	
	/**
	 * Posts the viewed player's id to the grenade endpoint; the reply's killed and cash values are
	 * read only for the success toast.
	 */
	public class ReadGrenade extends AsyncTask<String, Integer, String>
	{
		@Override
	    protected String doInBackground(String... params)
	    {
	    	success = true;
			try {
				Requests request = new Requests();

		    	Map<String, Object> postParameters = new HashMap<String, Object>();
		    	postParameters.put("id", String.valueOf(id));
		    	postParameters.put("auth", auth);
		    	postParameters.put("playerid", String.valueOf(playerID));
		    	
		    	JSONObject json = request.object(URLGrenade, postParameters, NewProfile.this);
		    	message = json.getString("message");
		    	dealerskilled = json.getInt("killed");
		    	cash = json.getInt("cash");

			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) 
			{
				success = false;
			}

			return null;
	    }
			
		protected void onPostExecute(String result)
		{
			alert.cancel();
			if(!success){
    			AlertDialog.Builder bAction = new AlertDialog.Builder(NewProfile.this);
    			bAction.setTitle("An error occurred!");
    			bAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			    	alert.show();
    			    	new ReadGrenade().execute();
    			    }
    			});
    			bAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			         // Do nothing
    			    }
    			});
    			bAction.create();
    			bAction.show();
    		} else {
    			// Only a reply message exactly equal to "Success!" counts as a hit. For example,
    			// cash 12345678 formats as "12,345,678". The activity is then restarted for the
    			// same player and this instance finished, so a fresh instance reloads the profile.
    			if(message.equals("Success!")){
    				DecimalFormat df = new DecimalFormat("#,###,###,###");
    		    	Double moneyDouble = (double) cash;
    		    	String fmoney = df.format(moneyDouble);
    				Toast.makeText(NewProfile.this, "You killed " + dealerskilled + " dealers and earned $" + fmoney, Toast.LENGTH_SHORT).show();
    				Bundle params = new Bundle();
    			    params.putInt("id", playerID);
    			    Intent reload = new Intent(NewProfile.this, NewProfile.class);
    			    reload.putExtras(params);
    			    startActivity(reload);
    			    finish();
    			} else {
    				Toast.makeText(NewProfile.this, message, Toast.LENGTH_SHORT).show();
    			}
    		}
		}
    	
    }
	
    /**
     * Posts the viewed player's id under the key block and shows the reply text, which is stored
     * in status rather than message.
     */
    public class ReadBlock extends AsyncTask<String, Integer, String>
	{
		@Override
	    protected String doInBackground(String... params)
	    {
	    	success = true;
			try {
				Requests request = new Requests();

		    	Map<String, Object> postParameters = new HashMap<String, Object>();
		    	postParameters.put("id", String.valueOf(id));
		    	postParameters.put("auth", auth);
		    	postParameters.put("block", String.valueOf(playerID));
		    	
		    	JSONObject json = request.object(URLBlock, postParameters, NewProfile.this);
		    	status = json.getString("message");

			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) 
			{
				success = false;
			}

			return null;
	    }
			
		protected void onPostExecute(String result)
		{
			alert.cancel();
			if(!success){
    			AlertDialog.Builder bAction = new AlertDialog.Builder(NewProfile.this);
    			bAction.setTitle("An error occurred!");
    			bAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			    	alert.show();
    			    	new ReadBlock().execute();
    			    }
    			});
    			bAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			         // Do nothing
    			    }
    			});
    			bAction.create();
    			bAction.show();
    		} else {
    			Toast.makeText(NewProfile.this, status, Toast.LENGTH_SHORT).show();
    		}
		}
    	
    }
    
    /**
     * Posts the viewed player's id under the key player to the invite endpoint; the menu only
     * starts this task when caninvite is true.
     */
    public class ReadInvite extends AsyncTask<String, Integer, String>
	{
		@Override
	    protected String doInBackground(String... params)
	    {
	    	success = true;
			try {
				Requests request = new Requests();

		    	Map<String, Object> postParameters = new HashMap<String, Object>();
		    	postParameters.put("id", String.valueOf(id));
		    	postParameters.put("auth", auth);
		    	postParameters.put("player", String.valueOf(playerID));
		    	
		    	JSONObject json = request.object(URLInvite, postParameters, NewProfile.this);
		    	status = json.getString("message");

			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) 
			{
				success = false;
			}

			return null;
	    }
			
		protected void onPostExecute(String result)
		{
			alert.cancel();
			if(!success){
    			AlertDialog.Builder bAction = new AlertDialog.Builder(NewProfile.this);
    			bAction.setTitle("An error occurred!");
    			bAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			    	alert.show();
    			    	new ReadInvite().execute();
    			    }
    			});
    			bAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			         // Do nothing
    			    }
    			});
    			bAction.create();
    			bAction.show();
    		} else {
    			Toast.makeText(NewProfile.this, status, Toast.LENGTH_SHORT).show();
    		}
		}
    	
    }
    
    /**
     * Sends the Base64 text left in message by the popup, addressed with sendto set to playerID.
     */
    public class ReadSend extends AsyncTask<String, Integer, String>
	{
		@Override
	    protected String doInBackground(String... params)
	    {
	    	success = true;
			try {
				Requests request = new Requests();

		    	Map<String, Object> postParameters = new HashMap<String, Object>();
		    	postParameters.put("id", String.valueOf(id));
		    	postParameters.put("auth", auth);
		    	postParameters.put("sendto", String.valueOf(playerID));
		    	postParameters.put("message", message);
		    	
		    	JSONObject json = request.object(URLSend, postParameters, NewProfile.this);
		    	status = json.getString("message");
		    	
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) 
			{
				success = false;
			}

			return null;
	    }
			
		protected void onPostExecute(String result)
		{
			alert.cancel();
			if(!success){
    			AlertDialog.Builder bAction = new AlertDialog.Builder(NewProfile.this);
    			bAction.setTitle("An error occurred!");
    			bAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			    	alert.show();
    			    	new ReadSend().execute();
    			    }
    			});
    			bAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			         // Do nothing
    			    }
    			});
    			bAction.create();
    			bAction.show();
    		} else {
    			Toast.makeText(NewProfile.this, status, Toast.LENGTH_SHORT).show();
    			// After a successful send, this screen is replaced by a new instance for the same
    			// player, which also closes the popup together with this activity.
    			Intent reload = new Intent(NewProfile.this, NewProfile.class);
    			Bundle profile = new Bundle();
    			profile.putInt("id", playerID);
    			reload.putExtras(profile);
    	    	startActivity(reload);
    	    	finish();
    		}
		}
    	
    }
	
	/**
	 * Fetches the profile and fills the shared fields in the background; all view and map updates
	 * wait for onPostExecute on the UI thread.
	 */
	public class ReadProfile extends AsyncTask<String, Integer, String>
	{
		@Override
	    protected String doInBackground(String... params)
	    {
	    	success = true;

			try {
				Requests request = new Requests();

		    	Map<String, Object> postParameters = new HashMap<String, Object>();
		    	postParameters.put("id", String.valueOf(id));
		    	postParameters.put("auth", auth);
		    	postParameters.put("player", String.valueOf(playerID));
		    	
		    	JSONObject json = request.object(URL, postParameters, NewProfile.this);
		    	
		    	character = json.getString("character");
		    	// The gang name arrives Base64 encoded and is decoded as UTF-8 before display.
		    	byte[] data = Base64.decode(json.getString("gang"), Base64.DEFAULT);
	            gang = new String(data, "UTF-8");
	            gangid = json.getInt("gangid");
	            kills = json.getInt("kills");
	            deaths = json.getInt("deaths");
	            level = json.getInt("level");
	            // Any nonzero caninvite value allows invites; only 0 disables them.
	            int temp = json.getInt("caninvite");
	            if(temp == 0){
	            	caninvite = false;
	            } else {
	            	caninvite = true;
	            }
	            // Coordinates are kept as Number and cast to Double only when building LatLng
	            // values in onPostExecute.
	            latitude = (Number) json.get("latitude");
	            longitude = (Number) json.get("longitude");
	            maxdealers = json.getInt("maxdealers");
	            
	            JSONArray dets = json.getJSONArray("dealers");
		    	dLen = dets.length();
		    	// Entries beyond dLen keep values from earlier reads, but every reader loops only
		    	// up to dLen.
		    	for(int i = 0; i < dLen; i++){
		    		JSONObject detss = dets.getJSONObject(i);
		    		dealerID[i] = detss.getInt("id");
		    		dealerHealth[i] = detss.getInt("health");
		    		lat[i] = (Number) detss.get("latitude");
		    		lng[i] = (Number) detss.get("longitude");
		    	}
		    	
		    	JSONArray tk = json.getJSONArray("topkills");
		    	tLen = tk.length();
		    	for(int i = 0; i < tLen; i++){
		    		JSONObject tken = tk.getJSONObject(i);
		    		topkills[i] = tken.getInt("kills");
		    		tkNames[i] = tken.getString("name");
		    	}
		    	
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) 
			{
				success = false;
			}

			return null;
	    }
		
		@Override
		protected void onPostExecute(String result)
		{
			// Unlike the other tasks, Cancel here finishes the activity, since a failed read
			// leaves nothing to show.
			alert.cancel();
			if(!success){
    			AlertDialog.Builder bAction = new AlertDialog.Builder(NewProfile.this);
    			bAction.setTitle("An error occurred!");
    			bAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			    	alert.show();
    			    	new ReadProfile().execute();
    			    }
    			});
    			bAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			    @Override
					public void onClick(DialogInterface dialog, int which) {
    			         finish();
    			    }
    			});
    			bAction.create();
    			bAction.show();
    		} else {
    			tvName.setText(character);
				// An empty gang name shows "Not In Gang" with no tap action; otherwise tapping the
				// name opens GangProfile with gangid under the key gang.
				if(gang.equals("")){
					tvGang.setText("Not In Gang");
				} else {
					tvGang.setText(gang);
					tvGang.setOnClickListener(new View.OnClickListener() {
			             @Override
						public void onClick(View v) {
			                 Intent intent = new Intent(NewProfile.this,GangProfile.class);
			                 Bundle b = new Bundle();
			                 b.putInt("gang", gangid);
			                 intent.putExtras(b);
			                 startActivity(intent);
			             }
			         });
				}
				tvLevel.setText(String.valueOf(level));
				tvKills.setText(String.valueOf(kills));
				tvDeaths.setText(String.valueOf(deaths));
				// Shows the current and maximum dealer counts, for example 3 of 10 as "3/10
				// Dealers".
				tvDealerCount.setText(dLen + "/" + maxdealers + " Dealers");
				// Builds one line from the top-kill entries, for example names A and B with 7 and
				// 3 kills give "Top Kills - A (7) B (3) "; an empty list replaces it with the
				// no-kills text.
				String tks = "Top Kills - ";
				for(int i = 0; i < tLen; i++){
					tks += tkNames[i] + " (" + topkills[i] + ") ";
				}
				if(tLen == 0){
					tks = "No kills registered yet!";
				}
				tvTopKills.setText(tks);
				// A TextView's marquee scrolling only runs while the view is selected.
				tvTopKills.setSelected(true);
				// Centres the camera on the HQ at zoom 14, tilted 45 degrees and facing north.
				CameraPosition HQ = new CameraPosition.Builder().target(new LatLng((Double) latitude, (Double) longitude)).
						  zoom(14).bearing(0).tilt(45).build();
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(HQ));
                
                hqMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng((Double) latitude, (Double) longitude))
                        .title("HQ").icon(BitmapDescriptorFactory.fromResource(R.drawable.house)));
                
                for(int i = 0; i < dLen; i++){
                	float dcolour;
                	// Dealers below 100 health get orange markers and the rest azure, so 99 is
                	// orange and 100 is azure; each title shows the health, such as "99% Health".
                	if(dealerHealth[i] < 100){
                		dcolour = BitmapDescriptorFactory.HUE_ORANGE;
                	} else {
                		dcolour = BitmapDescriptorFactory.HUE_AZURE;
                	}
                	 dealerMarker[i] = googleMap.addMarker(new MarkerOptions()
                     .position(new LatLng((Double) lat[i], (Double) lng[i]))
                     .title(dealerHealth[i] + "% Health").icon(BitmapDescriptorFactory.defaultMarker(dcolour)));
                }
                
                // A linear search matches the tapped marker to its dealer index; the HQ marker
                // matches none, so tapping its info window starts no attack.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
    			    public void onInfoWindowClick(Marker marker) {
    			        for (int i = 0; i < dLen; i++){
    			        	if(marker.equals(dealerMarker[i])){
    			        		chID = dealerID[i];
    			        		alert.show();
        			        	new ReadSingleAttack().execute();
    			        	}
    			        }
    			    }
    			});
    		}
		}
	}
	
}
