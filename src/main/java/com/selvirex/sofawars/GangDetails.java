/*
 * Shows the player's gang. Each time the screen resumes it posts the stored player id and auth
 * token to a gang-details endpoint in the background, then fills the name, level and bank headers
 * and a member list whose rows open a profile. onCreate reads the id and token from row 1 of the
 * local database and builds the loading dialog that onResume shows before each request. Member
 * data is kept in parallel fixed arrays indexed by position in the reply, and memberCount bounds
 * the list that is built from them. When the reply's role is deputy, a long press asks for
 * confirmation and then posts a kick request; on success the screen is relaunched to reload the
 * list.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GangDetails extends Activity {
	
	TextView tvGangName;
	TextView tvGangBank;
	TextView tvGangLevel;
	ListView lvSG;
	String URL = "https://www.geowars.co.uk/gangdetails.php";
	String URLKick = "https://www.geowars.co.uk/deputykick.php";
	/**
	 * Set by a long press and read by ReadKick when it runs, so a Retry after a failed kick sends
	 * the same member again.
	 */
	int kickid;
	/**
	 * Parallel arrays where slot i holds the i-th entry of the reply's members array; each load
	 * overwrites slots 0 to memberCount-1 only.
	 */
	String[] playerName = new String[1000];
	String[] role = new String[1000];
	int[] playerID = new int[1000];
	int[] level = new int[1000];
	/**
	 * Index 0 is never filled, so only levels 1 to 10 map to a symbol; any other level shows the
	 * name alone.
	 */
	String[] levelCircled = new String[20];
	
	Context mContext;
	LayoutInflater inflater;
	View layout;
	AlertDialog.Builder builder;
	AlertDialog alert;
	
	boolean success = true;
	
	int id;
	String auth;
	String message;
	
	long playerbank;
	
	int hqlevel;
	long hqbank;
	String playerRole;
	String gangName;
	
	/**
	 * Number of members in the last successful reply; it bounds the loop that builds the list
	 * rows.
	 */
	int memberCount;
	
	/**
	 * Android calls onCreate before this, so alert already exists here; this also runs on return
	 * from a profile, so the gang is fetched again every time the screen comes back.
	 */
	public void onResume(){
		super.onResume();
		alert.show();
		new ReadGang().execute();
	}
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showgang);
		
		Screen.lockOrientation(this);
		
        // The id and token are read once here and sent with every request this screen makes.
        SQLDb2 db = new SQLDb2(this);
		    db.open();
	        	auth = db.getAuth(1);
	        	id = db.getID(1);
	        	db.close();
		
		tvGangName = (TextView) findViewById(R.id.tvGangName);
		tvGangBank = (TextView) findViewById(R.id.tvGangBank);
		tvGangLevel = (TextView) findViewById(R.id.tvGangLevel);
		lvSG = (ListView) findViewById(R.id.lvShowGang); 
		
		mContext = getApplicationContext();
		inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate (R.layout.loading, null);    
		builder = new AlertDialog.Builder(this);    
		builder.setView(layout);  
		// The same loading dialog is shown before each request and cancelled when the task
		// finishes successfully.
		alert = builder.create();
		
		try {
			initialiseLevels();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
	}
	
	// Circled digits 1 to 10, built from their UTF-8 bytes
	public void initialiseLevels() throws UnsupportedEncodingException{
        String em;
        
		em = new String(new byte[] {(byte)0xE2, (byte)0x91, (byte)0xA0}, "UTF8");
		
		levelCircled[1] = em;
		
		em = new String(new byte[] {(byte)0xE2, (byte)0x91, (byte)0xA1}, "UTF8");
		
		levelCircled[2] = em;
		
		em = new String(new byte[] {(byte)0xE2, (byte)0x91, (byte)0xA2}, "UTF8");
		
		levelCircled[3] = em;
		
		em = new String(new byte[] {(byte)0xE2, (byte)0x91, (byte)0xA3}, "UTF8");
		
		levelCircled[4] = em;
		
		em = new String(new byte[] {(byte)0xE2, (byte)0x91, (byte)0xA4}, "UTF8");
		
		levelCircled[5] = em;
		
		em = new String(new byte[] {(byte)0xE2, (byte)0x91, (byte)0xA5}, "UTF8");
		
		levelCircled[6] = em;
		
		em = new String(new byte[] {(byte)0xE2, (byte)0x91, (byte)0xA6}, "UTF8");
		
		levelCircled[7] = em;
		
		em = new String(new byte[] {(byte)0xE2, (byte)0x91, (byte)0xA7}, "UTF8");
		
		levelCircled[8] = em;
		
		em = new String(new byte[] {(byte)0xE2, (byte)0x91, (byte)0xA8}, "UTF8");
		
		levelCircled[9] = em;
		
		em = new String(new byte[] {(byte)0xE2, (byte)0x91, (byte)0xA9}, "UTF8");
		
		levelCircled[10] = em;	
	}

	/**
	 * Posts id, auth and kickid to the kick endpoint and keeps the server's message to show as a
	 * toast.
	 */
	public class ReadKick extends AsyncTask <String, Integer, String>{

		@Override
		protected String doInBackground(String... params) {
			// success is shared with ReadGang; both tasks reset it on start and set it false when
			// the request or its reply fails.
			success = true;
			
			try {
			    
				Requests request = new Requests();
		    	Map<String, Object> postParameters = new HashMap<String, Object>();
		    	postParameters.put("id", String.valueOf(id));
		    	postParameters.put("auth", auth);
		    	postParameters.put("playerid", String.valueOf(kickid));
		    	
		    	JSONObject jo = request.object(URLKick, postParameters, GangDetails.this);
				
				// A reply without a message key throws JSONException, which is counted as a
				// failure.
				message = jo.getString("message");
							
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e){
				// Any other exception is also treated as a failure, so the user gets the Retry
				// dialog instead of a crash.
				success = false;
			}
			return null;
		}
		
		protected void onPostExecute(String result){
			// Dismissed first so the loading dialog does not stay over the error dialog or the
			// relaunched screen.
			alert.cancel();
			
			if (!success){
				AlertDialog.Builder autoAction =new AlertDialog.Builder(GangDetails.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						alert.show();
					    // A new task instance is needed because an AsyncTask can only be executed
					    // once.
					    new ReadKick().execute();
					}});
				autoAction.setNegativeButton("Cancel", new OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					    return;
					}});
				autoAction.create();
				autoAction.show();
			} else {
				
				Toast.makeText(GangDetails.this, message, Toast.LENGTH_SHORT).show();
				
				// Starting a fresh GangDetails and finishing this one reloads the member list from
				// the server.
				Intent intent = new Intent(GangDetails.this, GangDetails.class);
				startActivity(intent);
				finish();
				
			}			
			
		}
		
	}
	
	/**
	 * Fetches the gang's header values and member list into the activity's fields, then builds the
	 * list on the UI thread.
	 */
	public class ReadGang extends AsyncTask <String, Integer, String>{
		
		@Override
		protected String doInBackground(String... params) {
			
			success = true;
			
			try {
			    
				Requests request = new Requests();
		    	Map<String, Object> postParameters = new HashMap<String, Object>();
		    	postParameters.put("id", String.valueOf(id));
		    	postParameters.put("auth", auth);
		    	
		    	JSONObject jo = request.object(URL, postParameters, GangDetails.this);
				
				hqlevel = jo.getInt("hqlevel");
				hqbank = jo.getLong("bank");
				playerbank = jo.getLong("playercash");
				playerRole = jo.getString("role");
				// The gang name arrives Base64-encoded; the decoded bytes are read as UTF-8.
				byte[] data = Base64.decode(jo.getString("name"), Base64.DEFAULT);
				gangName = new String(data, "UTF-8");
				
				JSONArray members = jo.getJSONArray("members");
				
				memberCount = members.length();
				
				// Each member fills slot i of all four arrays, so the arrays stay aligned by
				// position.
				for (int i=0; i < memberCount;i++){
					JSONObject profile = members.getJSONObject(i);
					playerID[i] = profile.getInt("playerid");
					playerName[i] = profile.getString("playername");
					role[i] = profile.getString("roles");
					level[i] = profile.getInt("level");
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e){
				success = false;
			}
			return null;
			
		}	
		
		protected void onPostExecute(String result){
			
			// On failure the header and list are left as they were, and Retry runs a fresh task.
			if (!success){
				AlertDialog.Builder autoAction =new AlertDialog.Builder(GangDetails.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						alert.show();
					    new ReadGang().execute();
					}});
				autoAction.setNegativeButton("Cancel", new OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					    return;
					}});
				autoAction.create();
				autoAction.show();
			} else {
				
				tvGangName.setText(gangName);
				tvGangLevel.setText("Level: " + hqlevel);
				// Groups digits in threes, so a bank of 1234567 shows as "Bank: $1,234,567".
				DecimalFormat formatter = new DecimalFormat("#,###,###,###");
				Double bankDouble = (double) hqbank;
				String fBank = formatter.format(bankDouble);
				tvGangBank.setText("Bank: $" + fBank);
				
				alert.cancel();
				
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				
				for (int i = 0; i < memberCount;i++){
					HashMap<String, String> item = new HashMap<String, String>();
					
				    // levelCircled is looked up by raw level, so only levels 1 to 10 get a symbol.
				    item.put( "name", playerName[i] + (level[i] >= 1 && level[i] <= 10 ? levelCircled[level[i]] : ""));
				    item.put( "role", role[i]);
				    list.add( item );
			    
				}
				
				// The name and role keys of each row map to the two text views of the row layout.
				SimpleAdapter adapter = new SimpleAdapter(GangDetails.this, list,
						R.layout.lvgangprofile, new String[] { "name", "role"}, 
						new int[] {R.id.tvGPName, R.id.tvGPRole});
				
				lvSG.setAdapter(adapter);
				
				lvSG.setOnItemClickListener(new OnItemClickListener() {

					@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								
						Bundle b = new Bundle(); 
						// SimpleAdapter reports a row's position as its id, so this indexes
						// playerID in list order.
						b.putInt("id", playerID[(int) id]);
						Intent in = new Intent(GangDetails.this, NewProfile.class);
						in.putExtras(b);
						startActivity(in);
					}                        
			    });
				
				// The kick action is attached only when the reply's role is exactly "deputy";
				// every other role can only tap rows.
				if ("deputy".equals(playerRole)){
				lvSG.setOnItemLongClickListener(new OnItemLongClickListener(){
					
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						// Stored before the confirmation so the Yes handler and any later Retry
						// know which member to kick.
						kickid = playerID[(int) id];
						
						AlertDialog.Builder autoAction =new AlertDialog.Builder(GangDetails.this);
						autoAction.setTitle("Kick Member?");
						autoAction.setPositiveButton("Yes", new OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
								alert.show();
							    new ReadKick().execute();
							}});
						autoAction.setNegativeButton("No", new OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
							    return;
							}});
						autoAction.create();
						autoAction.show();
						
						// Returning true consumes the long press so the ordinary click does not
						// also open the profile.
						return true;
					}                        
					                        
				});
				}
				
			}		
			
		}
		
	}

}
