/*
 * Shows a gang's details to its leader and lets the leader kick, promote or demote members and
 * upgrade the gang, all through POST requests to a game server. onCreate reads the player's auth
 * and id from the local database and builds a loading dialog. Each onResume shows that dialog and
 * runs ReadGang, which fills the member arrays and, when it succeeds, fills the views and attaches
 * the list and button listeners. A long press stores the chosen member in kickid for ReadKick or
 * ReadPromote, and the upgrade button runs ReadCheck, which may confirm and then run ReadUpgrade.
 * All tasks share the success and message fields and reset success at the start of their
 * background work; a failure offers a Retry that runs the same task again.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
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

public class GangDetailsLeader extends Activity{

	Button upgrade;
	ListView lvSG;
	TextView tvGangName, tvGangBank, tvGangLevel;
	String URL = "https://www.game-server.example/gangdetails.php";
	String URLKick = "https://www.game-server.example/kick.php";
	String URLCheck = "https://www.game-server.example/upgradecheck.php";
	String URLUpgrade = "https://www.game-server.example/upgradegang.php";
	String URLPromote = "https://www.game-server.example/promote.php";
	String auth, gangName, message;
	/**
	 * kickid holds the player id of the last long-pressed member and is the target of both
	 * ReadKick and ReadPromote; nextLevel is filled by ReadCheck; memberCount says how many
	 * leading entries of the member arrays are valid.
	 */
	int hqlevel, kickid, nextLevel, memberCount;
	/**
	 * Parallel arrays indexed by a member's position in the server's members array, with room for
	 * 1000 members; a larger list throws out of bounds inside ReadGang and ends in the error
	 * dialog through its generic catch.
	 */
	String [] playerName = new String[1000];
	String [] role = new String[1000];
	int [] playerID = new int[1000];
	int [] level = new int[1000];
	/**
	 * Indexed directly by member level, so only indices 1 to 10 are ever filled and index 0 stays
	 * null.
	 */
	String [] levelCircled = new String[20];
	int id;
	AlertDialog alert;
	Builder builder;
	Context mContext;
	LayoutInflater inflater;
	View layout;
	/**
	 * hqbank is written by both ReadGang and ReadCheck, so the confirmation dialog shows the bank
	 * value from the latest check; nextCost comes only from ReadCheck.
	 */
	long hqbank, playerbank, nextCost;
	boolean upgradeable = false;
	/**
	 * Written on the background thread of whichever task runs and read in that task's
	 * onPostExecute; a task started while another is running would share this flag.
	 */
	boolean success = true;

	@Override
	public void onResume(){
		super.onResume();
		// Runs on every return to the screen, including coming back from a member's profile, so
		// the gang data is always reloaded; alert must already exist, which onCreate guarantees by
		// running first.
		alert.show();
		new ReadGang().execute();
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showgangleader);   	
		Screen.lockOrientation(this);   
		final SQLDb2 db = new SQLDb2(this);
		db.open();
		// Credentials come from row 1 of the local database and are sent with every request as id
		// and auth.
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();   
		tvGangName = (TextView) findViewById(R.id.tvGangName);
		tvGangBank = (TextView) findViewById(R.id.tvGangBank);
		tvGangLevel = (TextView) findViewById(R.id.tvGangLevel);
		upgrade = (Button) findViewById(R.id.bGangUpgrade);
		lvSG = (ListView) findViewById(R.id.lvShowGang);
		mContext = getApplicationContext();
		inflater = (LayoutInflater)mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		// The loading layout is inflated once and reused by one dialog that every task shows
		// before it starts and cancels when it ends.
		layout = inflater.inflate(R.layout.loading, null);
		builder = new AlertDialog.Builder(GangDetailsLeader.this);
		builder.setView(layout);
		alert = builder.create();
		try {
			initialiseLevels();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fills indices 1 to 10 with the circled digits one to ten (U+2460 to U+2469), so a level
	 * number can be used directly as the index.
	 */
	public void initialiseLevels() throws UnsupportedEncodingException{
		levelCircled[1] = "\u2460";
		levelCircled[2] = "\u2461";
		levelCircled[3] = "\u2462";
		levelCircled[4] = "\u2463";
		levelCircled[5] = "\u2464";
		levelCircled[6] = "\u2465";
		levelCircled[7] = "\u2466";
		levelCircled[8] = "\u2467";
		levelCircled[9] = "\u2468";
		levelCircled[10] = "\u2469";
	}

	/**
	 * Sends the leader's id and auth and the stored kickid to the promote endpoint; the server
	 * decides whether this promotes or demotes and reports it in message.
	 */
	public class ReadPromote extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				Map<String,Object> postParameters = new HashMap<String,Object>();
				postParameters.put("id", String.valueOf(id));    	
				postParameters.put("auth", auth);   
				postParameters.put("playerid", String.valueOf(kickid));   

				JSONObject response = request.object(URLPromote, postParameters, GangDetailsLeader.this);
				message = response.getString("message");
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch (Exception e) {
				// Any other exception, such as a runtime error while handling the response, also
				// marks failure, just without a stack trace.
				success = false;
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {  		
			// Hides the loading dialog before either outcome, so the error dialog or the restarted
			// screen is not covered.
			alert.cancel();
			if(success == false){
				Builder autoAction = new AlertDialog.Builder(GangDetailsLeader.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					@Override	
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadPromote().execute();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override	
					public void onClick(DialogInterface dialog, int which){

					}
				});
				autoAction.create();
				autoAction.show();
			} else{
				Toast.makeText(GangDetailsLeader.this, message, Toast.LENGTH_SHORT).show();
				// On success the activity starts a fresh copy of itself and finishes, so the new
				// copy's onResume reloads the member list with the change applied.
				Intent intent = new Intent (GangDetailsLeader.this, GangDetailsLeader.class);
				startActivity(intent);
				finish();
			}
		}		
	}

	/**
	 * Same flow as ReadPromote but against the kick endpoint, again using kickid as playerid.
	 */
	public class ReadKick extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				Map<String,Object> postParameters = new HashMap<String,Object>();
				postParameters.put("id", String.valueOf(id));    	
				postParameters.put("auth", auth);   
				postParameters.put("playerid", String.valueOf(kickid));   

				JSONObject response = request.object(URLKick, postParameters, GangDetailsLeader.this);
				message = response.getString("message");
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
		@Override
		protected void onPostExecute(String result) {  		
			alert.cancel();
			if(success == false){
				Builder autoAction = new AlertDialog.Builder(GangDetailsLeader.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					@Override	
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadKick().execute();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override	
					public void onClick(DialogInterface dialog, int which){

					}
				});
				autoAction.create();
				autoAction.show();
			} else{
				Toast.makeText(GangDetailsLeader.this, message, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent (GangDetailsLeader.this, GangDetailsLeader.class);
				startActivity(intent);
				finish();
			}
		}		
	}

	/**
	 * Needs no member id: the upgrade request carries only the leader's id and auth, and on
	 * success the screen restarts to show the new level and bank.
	 */
	public class ReadUpgrade extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				Map<String,Object> postParameters = new HashMap<String,Object>();
				postParameters.put("id", String.valueOf(id));    	
				postParameters.put("auth", auth);  

				JSONObject response = request.object(URLUpgrade, postParameters, GangDetailsLeader.this);
				message = response.getString("message");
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
		@Override
		protected void onPostExecute(String result) {  		
			alert.cancel();
			if(success == false){
				Builder autoAction = new AlertDialog.Builder(GangDetailsLeader.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					@Override	
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadUpgrade().execute();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override	
					public void onClick(DialogInterface dialog, int which){

					}
				});
				autoAction.create();
				autoAction.show();
			} else{
				Toast.makeText(GangDetailsLeader.this, message, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent (GangDetailsLeader.this, GangDetailsLeader.class);
				startActivity(intent);
				finish();
			}
		}		
	}

	/**
	 * Asks the server whether the gang can be upgraded and what the next level costs, before any
	 * money is spent; only a confirmed Yes leads to ReadUpgrade.
	 */
	public class ReadCheck extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				Map<String,Object> postParameters = new HashMap<String,Object>();
				postParameters.put("id", String.valueOf(id));    	
				postParameters.put("auth", auth);   

				JSONObject response = request.object(URLCheck, postParameters, GangDetailsLeader.this);
				message = response.getString("message");
				// If any of these keys is missing, a JSONException stops here and the error dialog
				// is shown instead of the earlier values of the remaining fields.
				upgradeable = response.getBoolean("upgradeable");
				nextCost = response.getLong("nextcost");
				hqbank = response.getLong("bank");
				nextLevel = response.getInt("nextlevel");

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
		@Override
		protected void onPostExecute(String result) {  		
			// cancel is guarded because Android throws IllegalArgumentException when a dialog's
			// window is no longer attached, which can happen if the screen went away while the
			// check was running.
			try{
				alert.cancel();
			} catch (IllegalArgumentException e){

			}
			if(success == false){
				Builder autoAction = new AlertDialog.Builder(GangDetailsLeader.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					@Override	
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadCheck().execute();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override	
					public void onClick(DialogInterface dialog, int which){

					}
				});
				autoAction.create();
				autoAction.show();
			} else{
				// Convert values to String with thousands separators
				DecimalFormat formatter = new DecimalFormat("#,###,###,###");
				// The pattern groups digits in threes, so a bank of 1234567 formats as "1,234,567"
				// and 0 as "0".
				Double bankDouble = (double) hqbank;
				String fBank = formatter.format(bankDouble);
				Double nextDouble = (double) nextCost;
				String fNext = formatter.format(nextDouble);
				// When the server says the gang cannot be upgraded, its message is only shown as a
				// toast and no upgrade request is made.
				if(upgradeable == false){
					Toast.makeText(GangDetailsLeader.this, message, Toast.LENGTH_SHORT).show();
				} else{
					Builder autoAction = new AlertDialog.Builder(GangDetailsLeader.this);
					autoAction.setTitle("Upgrade Gang?");
					autoAction.setMessage("Upgrading to level " + nextLevel +
							" will cost $"+ fNext
							+"\nBank - $"+ fBank);
					autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
						@Override	
						public void onClick(DialogInterface dialog, int which){
							alert.show();
							new ReadUpgrade().execute();
						}
					});
					autoAction.setNegativeButton("No", new DialogInterface.OnClickListener(){
						@Override	
						public void onClick(DialogInterface dialog, int which){

						}
					});
					autoAction.create();
					autoAction.show();
				}
			}
		}		
	}





	/**
	 * Loads the gang header and member list; unlike the other tasks it attaches the screen's
	 * listeners, so the list and upgrade button respond only after a successful load.
	 */
	public class ReadGang extends AsyncTask<String, Integer, String> 
	{   
		@Override
		protected String doInBackground(String... params) 
		{
			success = true;
			try
			{
				Requests request = new Requests();
				Map<String,Object> postParameters = new HashMap<String,Object>();
				postParameters.put("id", String.valueOf(id));    	
				postParameters.put("auth", auth);   

				JSONObject response = request.object(URL, postParameters, GangDetailsLeader.this);
				hqlevel = response.getInt("hqlevel");
				hqbank = response.getLong("bank");
				playerbank = response.getLong("playercash");
				// The gang name arrives Base64-encoded and is decoded as UTF-8 bytes into
				// gangName.
				byte[] data = Base64.decode(response.getString("name"), Base64.DEFAULT);
				gangName = new String(data, "UTF-8");
				JSONArray members = response.getJSONArray("members");
				// Only this many array slots are rewritten, so slots beyond it keep any older data
				// but are never read.
				memberCount = members.length();

				for(int i = 0; i < memberCount; i++){
					JSONObject profile = members.getJSONObject(i);
					playerID[i] = profile.getInt("playerid");
					playerName[i] = profile.getString("playername");
					role[i] = profile.getString("roles");
					level[i] = profile.getInt("level");
				}		
			} catch (IOException e)
			{
				e.printStackTrace();
				success = false;
			} catch (JSONException e)
			{
				e.printStackTrace();
				success = false;
			} catch (Exception e) {
				success = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{   
			// On failure the loading dialog is not cancelled here; Retry shows it again and starts
			// a new ReadGang.
			if(success == false){
				Builder autoAction = new AlertDialog.Builder(GangDetailsLeader.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					@Override	
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadGang().execute();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					@Override	
					public void onClick(DialogInterface dialog, int which){

					}
				});
				autoAction.create();
				autoAction.show();
			} else{
				tvGangName.setText(gangName);
				tvGangLevel.setText("Level: " + hqlevel);
				DecimalFormat formatter = new DecimalFormat("#,###,###,###");
				Double bankDouble = (double) hqbank;
				String fBank = formatter.format(bankDouble);
				tvGangBank.setText("Bank: $" + fBank);
				alert.cancel();
				// Each row is a map whose keys match the from-array given to the adapter below, so
				// "name" and "role" land in tvGPName and tvGPRole.
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
				for(int i = 0; i < memberCount; i++){
					HashMap<String, String> item =  new HashMap<String, String>();
					// level[i] indexes levelCircled directly, so only levels 1 to 10 have a
					// symbol; any other level shows the name alone.
					item.put("name", playerName[i]+(level[i] >= 1 && level[i] <= 10 ? levelCircled[level[i]] : ""));
					item.put( "role", role[i]);
					list.add( item );
				}
				SimpleAdapter sa = new SimpleAdapter( GangDetailsLeader.this, list, R.layout.lvgangprofile, new String[] { "name", "role" }, new int[] { R.id.tvGPName, R.id.tvGPRole});
				lvSG.setAdapter(sa);
				lvSG.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					// This id parameter shadows the activity's id field; for a SimpleAdapter it
					// equals the row position, so it indexes playerID at the member shown in that
					// row.
					public void onItemClick(AdapterView<?> parent, View view, int position, long id){
						Bundle out = new Bundle();
						out.putInt("id", playerID[(int) id]);
						Intent intent = new Intent (GangDetailsLeader.this, NewProfile.class);
						intent.putExtras(out);
						startActivity(intent);
					}
				});
				lvSG.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
						// The target is stored before the dialog appears, so whichever action the
						// leader picks acts on this member.
						kickid = playerID[(int) id];
						Builder autoAction = new AlertDialog.Builder(GangDetailsLeader.this);
						autoAction.setTitle("Select Action");
						autoAction.setPositiveButton("Kick", new DialogInterface.OnClickListener(){
							@Override	
							public void onClick(DialogInterface dialog, int which){
								alert.show();
								new ReadKick().execute();
							}
						});
						autoAction.setNegativeButton("Promote/Demote", new DialogInterface.OnClickListener(){
							@Override	
							public void onClick(DialogInterface dialog, int which){
								alert.show();
								new ReadPromote().execute();
							}
						});
						autoAction.create();
						autoAction.show();
						// Returning true consumes the long press so a normal click is not also
						// triggered and the profile is not opened.
						return true;
					}
				});
				// Reattached after each successful load; the loading dialog stays up until
				// ReadCheck finishes.
				upgrade.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						alert.show();
						new ReadCheck().execute();
					}

				});
			}
		}  
	}

}
