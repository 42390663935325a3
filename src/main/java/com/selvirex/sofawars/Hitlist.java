/*
 * Shows the signed-in player's hitlist and lets players whose role is not "member" remove entries
 * from it. onCreate reads the stored auth token and player id and builds a loading dialog that is
 * reused. onResume shows that dialog and starts ReadHitlist, which posts id and auth, fills
 * parallel arrays with one slot per entry, and then, on the UI thread, either offers a retry or
 * binds the list. A long-click stores the chosen player's id in playID, and ReadRemove posts it.
 * On success, ReadRemove shows the server's message and relaunches this activity so the list is
 * read again. Both tasks write the shared success and message fields in the background, and their
 * onPostExecute reads them back.
 */
package com.selvirex.sofawars;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hitlist extends Activity {
	
	String URL = "https://www.arena.example/hitlist.php";
	String URLRemove = "https://www.arena.example/removehitlist.php";
	/**
	 * Parallel arrays: index i in gangName, playerName, playerID, playerLevel and playerDealers
	 * all describe the i-th entry. A reply with more than 1000 entries throws while they are
	 * filled, and is reported as a failed read.
	 */
	String [] gangName = new String [1000];
	String auth, role, message;
	int [] playerID = new int [1000], playerLevel = new int [1000], playerDealers = new int [1000];
	/**
	 * dLen is the entry count from the last read and bounds the display loop. playID is the entry
	 * picked for removal, and ReadRemove reads it.
	 */
	int id, dLen, playID;
	/**
	 * Written by the background task and read in onPostExecute; false means the retry dialog is
	 * shown instead of the result.
	 */
	boolean success = true;
	AlertDialog.Builder builder;
	View layout;
	LayoutInflater inflater;
	Context mContext;
	AlertDialog alert;
	ListView lvHit;
	String [] playerName = new String [1000];

	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000ff")));
		actionBar.setTitle("Hitlist");
		setContentView(R.layout.hitlist);
		Screen.lockOrientation(this);
		
		// Both values are looked up with key 1 and sent with every request below.
		SQLDb2 db = new SQLDb2(this);
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();
		
        lvHit = (ListView) findViewById(R.id.lvHitlist);
        
        // One loading dialog is built here and reused: each request shows it before starting, and
        // onPostExecute cancels it.
        mContext = getApplicationContext();
		inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.loading, null);
		builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		alert = builder.create();
	}
	
	public class ReadHitlist extends AsyncTask<String, Integer, String> {
        
    	/**
    	 * Runs off the UI thread and only fills fields; all view work waits for onPostExecute.
    	 */
    	protected String doInBackground(String... param) {
        	// Reset on each run so a retry after a failure can succeed; any exception clears it,
        	// so a failed read shows the error dialog instead of the list.
        	success = true;
        	try {
        		Requests request = new Requests();
        		Map<String, Object> params = new HashMap<String, Object>();
        		params.put("id", String.valueOf(id));
        		params.put("auth", auth);
        		JSONObject jsonobj = request.object(URL, params, Hitlist.this);   
        		 
        		// The server returns an object holding the caller's role and an "entries" array; a
        		// missing key throws JSONException, which is printed and clears success.
        		role = jsonobj.getString("role");
        		
        		JSONArray dFeed = jsonobj.getJSONArray("entries");
        		dLen = dFeed.length();
        	
        		// For example, a three-entry array fills indexes 0 to 2 and sets dLen to 3; slots
        		// past dLen keep data from earlier reads but are never shown.
        		for (int i = 0; i < dLen; i++) {
        			JSONObject person = dFeed.getJSONObject(i);
        			playerID[i] = person.getInt("id");
        			playerName[i] = person.getString("name");
        			// Gang names arrive Base64-encoded
        			byte [] data = Base64.decode(person.getString("gang"), Base64.DEFAULT);
        			gangName[i] = new String(data, "UTF-8");
        			playerLevel[i] = person.getInt("level");
        			playerDealers[i] = person.getInt("noofdealers");
        		}
        		
        	}
    		catch (IOException e) {
    			e.printStackTrace();
    			success = false;
    		} 
    		catch (JSONException e) {
    			e.printStackTrace();
    			success = false;
    		} 
    		catch (Exception e) {
    			success = false;
    		}
    		return null;
		}
        
        protected void onPostExecute(String result) {
        	// Dismisses the loading dialog whether or not the read worked.
        	alert.cancel();
        	if (!success) {
        		AlertDialog.Builder autoAction = new AlertDialog.Builder(Hitlist.this);
        		autoAction.setTitle("An error occurred!");
        		autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				alert.show();
        				// Retry starts a fresh task because an AsyncTask instance can be executed
        				// only once.
        				new ReadHitlist().execute();
        			}
        		});
        		// Cancel only closes the dialog and leaves the list as it was.
        		autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        			}
        		});
        		autoAction.create();
        		autoAction.show();
        	}
        	else {
        		ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
        		// Each row's first line reads "name (level) gang" and its second the dealer count;
        		// keys line1 and line2 map to the two TextViews of lvprofiledealers.
        		for(int i = 0; i < dLen; i++) {
        			HashMap<String,String> item = new HashMap<String,String>();
	        		item.put("line1", playerName[i] + " (" + playerLevel[i] + ") " + gangName[i]);
	        		item.put("line2", "Number of Dealers - " + playerDealers[i]);
	        		items.add(item);
        		}
	        	SimpleAdapter adapter = new SimpleAdapter(Hitlist.this, items, R.layout.lvprofiledealers,
	        		new String[] { "line1", "line2" },
	        		new int[] { R.id.pdtype, R.id.pdhealth });
        		lvHit.setAdapter(adapter);
        		// Only non-members may remove entries from the hitlist
        		if (!role.equals("member")) {
        			lvHit.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
    	    				// SimpleAdapter uses the row position as the item id, so rowId indexes
    	    				// the parallel arrays directly.
    	    				playID = playerID[(int) rowId];
    	    				AlertDialog.Builder autoAction = new AlertDialog.Builder(Hitlist.this);
							autoAction.setTitle("Remove from list?");
							autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									alert.show();
									new ReadRemove().execute();
								}
								});
							autoAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
							}
							});
							autoAction.create();
							autoAction.show();
							// Returning true consumes the long-click, so the plain click handler
							// does not also open the profile.
							return true;
    	    			}
        			});
        		} 
        		// A tap opens NewProfile for that row's player, passing its id under the "id"
        		// extra.
        		lvHit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				public void onItemClick(AdapterView<?> parent, View view,
    						int position, long rowId) {
    	    			Bundle extras = new Bundle();   	    			
    	    			extras.putInt("id", playerID[(int)rowId]);
    	    			
    	    			Intent i = new Intent(Hitlist.this, NewProfile.class);
    	    			i.putExtras(extras);
    		    		startActivity(i);	
    				}
	    		});
        	}
		}
    }
	
	public class ReadRemove extends AsyncTask<String, Integer, String> {
	        
    	/**
    	 * Sends the player chosen by the last long-click as playerid, so playID must be set before
    	 * this runs.
    	 */
    	protected String doInBackground(String... param) {
        	success = true;
        	try {
        		Requests request = new Requests();
        		Map<String, Object> params = new HashMap<String, Object>();
        		params.put("id", String.valueOf(id));
        		params.put("auth", auth);
        		params.put("playerid", String.valueOf(playID));
        		JSONObject jsonobj = request.object(URLRemove, params, Hitlist.this);    
        		
        		// A reply without "message" throws JSONException and is treated as a failure.
        		message = jsonobj.getString("message");
        	}
    		catch (IOException e) {
    			e.printStackTrace();
    			success = false;
    		} 
    		catch (JSONException e) {
    			e.printStackTrace();
    			success = false;
    		} 
    		catch (Exception e) {
    			success = false;
    		}
    		return null;
		}
        
        protected void onPostExecute(String result) {
        	alert.cancel();
        	if (!success) {
        		AlertDialog.Builder autoAction = new AlertDialog.Builder(Hitlist.this);
        		autoAction.setTitle("An error occurred!");
        		autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				alert.show();
        				new ReadRemove().execute();
        			}
        		});
        		autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        			}
        		});
        		autoAction.create();
        		autoAction.show();
        	}
        	else {
        		Toast.makeText(Hitlist.this, message, Toast.LENGTH_SHORT).show();
        		// Restart the activity to show the updated list
        		Intent hi = new Intent(Hitlist.this, Hitlist.class);
        		startActivity(hi);
        		// Finishing the old instance keeps Back from returning to the stale list.
        		finish();
        	}
        }
   }
	
	public void onResume () {
		super.onResume();
		// Runs on first start and on every return to this screen, for example after viewing a
		// profile, so the list is reloaded each time.
		alert.show();
		new ReadHitlist().execute();		
	}

}
