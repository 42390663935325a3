/*
 * Lists the gang invites the player has sent and lets the player delete one. onCreate reads the
 * stored auth token and player id, shows a loading dialog and starts ReadApplications.
 * ReadApplications fetches the invites in the background and then, on the UI thread, adds one
 * tappable row per invite. Tapping a row stores that invite's id in appID. After the player
 * confirms, ReadDelete posts that id and restarts the activity, which fetches the list again. Both
 * tasks share the success flag, the loading dialog and the invite arrays held as fields.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GangInvites extends Activity {

	/**
	 * Parallel arrays filled by ReadApplications: index i in entries, applicationID, playerID and
	 * playerName all describe the i-th invite in the response, and only indices below aLen hold
	 * current data.
	 */
	TextView[] entries = new TextView[1000];
	String URL = "https://www.game-api.example/ganginvites.php";
	String URLDelete = "https://www.game-api.example/deleteinvite.php";
	int[] applicationID = new int[1000];
	int[] playerID = new int[1000];
	String message;
	/**
	 * Holds the invite id of the row tapped most recently; ReadDelete posts whatever it holds when
	 * it runs, so a row tap must set it first.
	 */
	int appID;
	String[] playerName = new String[1000];
	/**
	 * Number of invites in the last response; it bounds both the parsing loop and the row-building
	 * loop.
	 */
	int aLen;
	/**
	 * Each doInBackground resets this to true and any caught exception sets it to false;
	 * onPostExecute reads it to choose between the error dialog and the normal result.
	 */
	boolean success = true;
	int id;
	String auth;
	Context mContext;
    LayoutInflater inflater;
    View layout;
    AlertDialog alert;
    AlertDialog.Builder builder;
    LinearLayout layoutApplications;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// Window features must be requested before setContentView, which is why this comes first.
	requestWindowFeature(Window.FEATURE_ACTION_BAR);
	ActionBar actionBar = getActionBar();
	actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000ff")));
	actionBar.setTitle("Sent Invites");    
	setContentView(R.layout.invites);
	
	Screen.lockOrientation(this);
	
	SQLDb2 db = new SQLDb2(this);
	db.open();
	// The auth token and player id come from row 1 of the local database and are posted with every
	// request this screen makes, so they must be read before ReadApplications starts.
	auth = db.getAuth(1);
	id = db.getID(1);
	db.close();	
	
	layoutApplications = (LinearLayout) findViewById(R.id.layoutInvites);
	
	mContext = getApplicationContext();
	inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
    layout = inflater.inflate(R.layout.loading,null);
    builder = new AlertDialog.Builder(this);
    builder.setView(layout);
	
    // The loading dialog is created once and reused: it is shown before each task starts and
    // cancelled first thing in onPostExecute.
    alert = builder.create();
    alert.show();
    
	new ReadApplications().execute();
}	
	
public class ReadDelete extends AsyncTask<String, Integer, String> {
    	protected String doInBackground(String...params) {
            success = true;
    		try{
    	    	Requests request = new Requests();
    	    	Map<String, Object> postParameters = new HashMap<String, Object>();
    	    	postParameters.put("id", String.valueOf(id));
    	    	postParameters.put("auth", auth);
    	    	postParameters.put("inviteid", String.valueOf(appID));
    	    	JSONObject jsonobject = request.object(URLDelete, postParameters, GangInvites.this);
    	    		
    	    	message = jsonobject.getString("message");
	    	}catch (IOException e) { 
	    		e.printStackTrace();
	    		success = false;
	    	}catch (JSONException e) {
	    		e.printStackTrace();
	    		success = false;
	    	}catch(Exception e){
    	    	success = false;
    	    }
    		// The return value is not used; the outcome travels through success and message, so
    		// file_url in onPostExecute is always null.
    		return null;
    	}
        
        protected void onPostExecute(String file_url) {
            alert.cancel();
            if(success==false){
                AlertDialog.Builder autoAction = new AlertDialog.Builder(GangInvites.this);
    			autoAction.setTitle("An error occurred!");
    			// Retry builds a new task object because an AsyncTask instance can only be
    			// executed once; appID still holds the same invite, so the same delete is sent
    			// again.
    			autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					alert.show();
    					new ReadDelete().execute();
    				}
    	        });
    			autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					
    				}
    	        });
    			autoAction.create();
    			autoAction.show();
            }
            else{
            	// Restart the screen so the invite list is reloaded
            	Toast.makeText(GangInvites.this, message, Toast.LENGTH_SHORT).show();
            	Intent intent = new Intent(GangInvites.this, GangInvites.class);
            	// finish() follows startActivity, so the fresh copy replaces this one instead of
            	// stacking on top of it after each delete.
            	startActivity(intent);
            	GangInvites.this.finish();
            }
        }
    }

public class ReadApplications extends AsyncTask<String, Integer, String> {
	protected String doInBackground(String...params) {
        success = true;
		try{
	    	Requests request = new Requests();
	    	Map<String, Object> postParameters = new HashMap<String, Object>();
	    	postParameters.put("id", String.valueOf(id));
	    	postParameters.put("auth", auth);
	    	JSONArray jsonarray = request.array(URL, postParameters, GangInvites.this);
	    	
	    	aLen = jsonarray.length();
	    	
	    	// If parsing stops partway with a JSONException, the error dialog is shown instead of
	    	// the partly filled rows.
	    	for (int i = 0; i < aLen; i++){
	    		JSONObject jsonobject = jsonarray.getJSONObject(i);

	    		// The fields id, playerid and playername are required; getInt and getString throw
	    		// JSONException if any of them is missing.
	    		applicationID[i] = jsonobject.getInt("id");
	    		playerID[i] = jsonobject.getInt("playerid");
	    		playerName[i] = jsonobject.getString("playername");	    		
	    	}
    	}catch (IOException e) { 
    		e.printStackTrace();
    		success = false;
    	}catch (JSONException e) {
    		e.printStackTrace();
    		success = false;
    	}catch(Exception e){
	    	success = false;
	    }
		return null;
	}
    
    protected void onPostExecute(String file_url) {
        alert.cancel();
        if(success==false){

            AlertDialog.Builder autoAction = new AlertDialog.Builder(GangInvites.this);
			autoAction.setTitle("An error occurred!");
			autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alert.show();
					new ReadApplications().execute();
				}
	        });
			autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
	        });
			autoAction.create();
			autoAction.show();
        }
        else{
        	for (int i = 0; i < aLen; i++){
				entries[i] = new TextView(GangInvites.this);
				// The blank lines above and below the player name give each row extra height.
				entries[i].setText("\n" + playerName[i] + "\n");
		 		// The invite id travels with the view as its tag, so the click listener needs no
		 		// index: a row built from id 42 sets appID to 42, and a confirmed delete then
		 		// posts inviteid "42".
		 		entries[i].setTag(applicationID[i]);
		 		entries[i].setTextAppearance(GangInvites.this, android.R.style.TextAppearance_Large);
		 		layoutApplications.addView(entries[i]);
		 		
		 		entries[i].setOnClickListener(new View.OnClickListener() {  
				    public void onClick(final View v) {
				    	appID = (Integer) v.getTag();
				    	AlertDialog.Builder autoAction = new AlertDialog.Builder(GangInvites.this);
		            	autoAction.setTitle("Delete Invite?");
		            	autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int which) {
		            			alert.show();
		            			new ReadDelete().execute();
		            		}
		                });
		            	autoAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
		            		public void onClick(DialogInterface dialog, int which) {
		            			
		            		}
		                });
		            	autoAction.create();
		            	autoAction.show();
				    }
				});
		 		
			}
        }
	}
}
}
