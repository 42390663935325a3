/*
 * Shows one gang's profile and lets the player apply to join it or nuke it. Each server call runs
 * in an AsyncTask subclass that posts the stored id and auth plus the gang number taken from the
 * launching intent. onCreate loads credentials and builds one shared loading dialog; onResume
 * shows that dialog and starts ReadProfile, whose result fills the gang name, the member list and
 * the nuke countdown. Menu items start ReadApply or ReadCheck, and a confirmed ReadCheck chains
 * into ReadNuke. Results travel through the activity's fields and the shared success flag:
 * doInBackground writes them and onPostExecute reads them, instead of using AsyncTask return
 * values.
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
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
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

public class GangProfile extends Activity {
	
	int id;
	/**
	 * Endpoints for the profile, the application, the nuke cost check and the nuke drop; auth is
	 * filled from SQLDb2 in onCreate and sent with every request.
	 */
	String URL = "https://www.gameserver.example/profilegang.php",
			URLApply = "https://www.gameserver.example/gangapply.php",
			URLCheck = "https://www.gameserver.example/nukecheck.php",
			URLNuke = "https://www.gameserver.example/nukedrop.php",
			auth;
	AlertDialog.Builder builder;
	AlertDialog alert;
	LayoutInflater inflater;
	Context mContext;
	View layout;
	/**
	 * gang is the target gang from the intent. ganglevel, aLen and seconds are written by
	 * ReadProfile's background step and read back in its onPostExecute.
	 */
	int gang, ganglevel, aLen, seconds;
	TextView tvGangName, tvNuke;
	String gangName, message;
	/**
	 * Parallel arrays: index i in playerName, role, playerID and level describes the same member,
	 * and only the first aLen entries are current. levelCircled is indexed by level number.
	 */
	String[] playerName = new String[1000], role = new String[1000], 
			levelCircled = new String[20];
	int[] playerID = new int[1000], level = new int[1000];
	ListView lvGP;
	/**
	 * cost and bank come from ReadCheck, message from ReadApply or ReadNuke, and dealerskilled and
	 * cash from ReadNuke.
	 */
	long bank;
	int cost, dealerskilled, cash;
	/**
	 * Set to true at the start of each task's background work and to false when that work throws.
	 * onPostExecute uses it to choose between the error dialog and the result.
	 */
	boolean success = true;
	
	@Override
	public void onResume(){
		super.onResume();
		alert.show();
		new ReadProfile().execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000ff")));
		actionBar.setTitle("Gang Profile");		
		setContentView(R.layout.gangprofile);
		Screen.lockOrientation(this);
		//Make id and auth
		SQLDb2 db = new SQLDb2(this);
		db.open();
		// Row 1 of SQLDb2 holds the player's auth value and id, which every request sends.
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
		// Requires an int "gang" extra, which GangWeeklyLeaderboard supplies; an intent with no
		// extras makes this line throw.
		gang = getIntent().getExtras().getInt("gang");
		//Initialise views
		tvGangName = (TextView) findViewById(R.id.tvGangProfileName);
		tvNuke = (TextView) findViewById(R.id.tvNuke);
		lvGP = (ListView) findViewById(R.id.lvGangProfile);
		//Initiate loading dialog
		mContext = getApplicationContext();
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A single loading dialog is built here and reused by every task: callers show it before
		// execute and each onPostExecute cancels it.
		layout = inflater.inflate(R.layout.loading, null);
		builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		alert = builder.create();
		// onPostExecute of ReadProfile indexes levelCircled, so the levels are filled here, before
		// onResume can start that task.
		try {
			initialiseLevels();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.gangprofilemenu, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Get item selected and deal with it
	    switch (item.getItemId()) {  
	    case R.id.apply:
	    	alert.show();
	    	new ReadApply().execute();		
	        break;
	    case R.id.nukegang:
	    	alert.show();
	    	new ReadCheck().execute();
	    	break;
	    }
	    return false;
	}
	
	/**
	 * Counts down on the main thread, rewriting tv once per second. The extra 1000 ms makes the
	 * first tick, whose remaining time is just under the full length, still floor to Seconds. Each
	 * tick splits the whole seconds left: 90061 gives 1 day plus 3661 s, shown as "1 day,
	 * 01:01:01", and a count under one day drops the day prefix.
	 */
	public void reverseTimer(int Seconds,final TextView tv){
		new CountDownTimer(Seconds*1000+1000, 1000){
			public void onTick(long millisUntilFinished){
				int seconds = (int) (millisUntilFinished / 1000);
				int minutes = seconds / 60;
				seconds = seconds % 60;
				int hours = minutes / 60;
				minutes = minutes % 60;
				int days = hours / 24;
				hours = hours % 24;
				String dayStr = "";
				if (days == 1){
					dayStr = "1 day, ";
				}
				else if (days > 1) {
					dayStr = days + " days, ";
				}
				tv.setText("Can be nuked in : " + dayStr + String.format("%02d", hours) 
						    + ":" + String.format("%02d", minutes) + ":"
						    + String.format("%02d", seconds));
			}
			public void onFinish(){
				tv.setText("Can be nuked now!");
			}
		}.start();
	}
	
	/**
	 * Asks the server what nuking this gang costs and how much money the player has. On success it
	 * shows both figures in a dialog whose Yes button starts ReadNuke, so no nuke is sent without
	 * that confirmation.
	 */
	public class ReadCheck extends AsyncTask<String, Integer, String>{
		
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				Map<String, Object> postParameters = new HashMap<String, Object>();
				postParameters.put("id", String.valueOf(id));
				postParameters.put("auth", auth);
				postParameters.put("gang", String.valueOf(gang));
				JSONObject response = request.object(URLCheck, postParameters, GangProfile.this);
				cost = response.getInt("cost");
				bank = response.getLong("bank");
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
			alert.cancel();
			if (!success){
				AlertDialog.Builder autoAction = new AlertDialog.Builder(GangProfile.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadCheck().execute();
					}
				});
				// Cancel and No only close the dialog and leave the profile on screen.
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						return;
					}
				});
				autoAction.create();
				autoAction.show();
			}else{
				// Groups digits in thousands with no decimal part, so a cost of 1234567 is shown
				// as "1,234,567".
				DecimalFormat formatter = new DecimalFormat("#,###,###,###");
				String fCost = formatter.format((double) cost);
				String fBank = formatter.format((double) bank);
				AlertDialog.Builder autoAction = new AlertDialog.Builder(GangProfile.this);
				autoAction.setTitle("Drop Nuke?");
				autoAction.setMessage("Nuking this gang will cost $" + fCost + "\nYou currently have $" + fBank);
				autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadNuke().execute();
					}
				});
				autoAction.setNegativeButton("No", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						return;
					}
				});
				autoAction.create();
				autoAction.show();
			}
		}
		
	}
	
	/**
	 * Sends the nuke for this gang; the message in the reply decides which toast appears.
	 */
	public class ReadNuke extends AsyncTask<String, Integer, String>{
		
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				Map<String, Object> postParameters = new HashMap<String, Object>();
				postParameters.put("id", String.valueOf(id));
				postParameters.put("auth", auth);
				postParameters.put("gang", String.valueOf(gang));
				JSONObject response = request.object(URLNuke, postParameters, GangProfile.this);
				message = response.getString("message");
				dealerskilled = response.getInt("killed");
				cash = response.getInt("cash");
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
			alert.cancel();
			if (!success){
				AlertDialog.Builder autoAction = new AlertDialog.Builder(GangProfile.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadNuke().execute();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						return;
					}
				});
				autoAction.create();
				autoAction.show();
			}else{
				// Only the exact text "Success!" counts as a hit and shows the dealers killed and
				// the cash earned. Any other message is shown as the server gave it.
				if(message.equals("Success!")){
					DecimalFormat formatter = new DecimalFormat("#,###,###,###");
					String fMoney = formatter.format((double) cash);
					Toast.makeText(GangProfile.this, "You killed " + dealerskilled + " dealers and earned $" + fMoney, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(GangProfile.this, message, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}
	
	/**
	 * Sends an application to join this gang and toasts whatever message the server returns.
	 */
	public class ReadApply extends AsyncTask<String, Integer, String>{
		
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				Map<String, Object> postParameters = new HashMap<String, Object>();
				postParameters.put("id", String.valueOf(id));
				postParameters.put("auth", auth);
				postParameters.put("gang", String.valueOf(gang));
				JSONObject response = request.object(URLApply, postParameters, GangProfile.this);
				message = response.getString("message");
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
			alert.cancel();
			if (!success){
				AlertDialog.Builder autoAction = new AlertDialog.Builder(GangProfile.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadApply().execute();
					}
				});
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						return;
					}
				});
				autoAction.create();
				autoAction.show();
			}else{
				Toast.makeText(GangProfile.this, message, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	/**
	 * Fetches the gang's level, name, nuke countdown and members, then fills the header, the list
	 * and the timer.
	 */
	public class ReadProfile extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {		
				Requests request = new Requests();
				//Fill out post parameters and pass to POST function
				Map<String, Object> postParameters = new HashMap<String, Object>();
				postParameters.put("id", String.valueOf(id));
				postParameters.put("auth", auth);
				postParameters.put("gang", String.valueOf(gang));
				
				JSONObject pro = request.object(URL, postParameters, GangProfile.this);
				ganglevel = pro.getInt("level");
				// The gang name arrives Base64-encoded and is decoded as UTF-8 bytes.
				byte[] data = Base64.decode(pro.getString("gangname"), Base64.DEFAULT);
				gangName = new String(data, "UTF-8");
				// Seconds left until this gang can be nuked; onPostExecute hands it to
				// reverseTimer.
				seconds = pro.getInt("seconds");
				JSONArray members = pro.getJSONArray("members");
				aLen = members.length();
				// Members are stored from index 0 in response order, so list row i later maps back
				// to array index i.
				for (int i = 0; i < aLen; i ++){
					JSONObject member = members.getJSONObject(i);
					playerName[i] = member.getString("playername");
					role[i] = member.getString("role");
					playerID[i] = member.getInt("playerid");
					level[i] = member.getInt("level");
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
			alert.cancel();		
			if (!success){
				AlertDialog.Builder autoAction = new AlertDialog.Builder(GangProfile.this);
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadProfile().execute();
					}
				});
				// Unlike the other tasks, Cancel here closes the screen, because without a profile
				// there is nothing to show.
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						finish();
					}
				});
				autoAction.create();
				autoAction.show();				
			}else{
				//Add all info to a hashmap and iterate through
				tvGangName.setText(gangName + levelCircled[ganglevel]);
				ArrayList<HashMap<String, String>> list =
						new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < aLen; i ++){
					HashMap<String, String> item = new HashMap<String, String>();
					item.put("name", playerName[i] + levelCircled[level[i]]);
					item.put("role", role[i]);
					list.add(item);
				}
				SimpleAdapter sa = new SimpleAdapter(GangProfile.this, list,
						R.layout.lvgangprofile,	new String[] {"name", "role"},
								new int[] {R.id.tvGPName, R.id.tvGPRole});
				lvGP.setAdapter(sa);
				// SimpleAdapter gives each row its position as id, so id indexes playerID directly
				// and opens that member's NewProfile with an "id" extra.
				lvGP.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id){
						Bundle out = new Bundle();
						out.putInt("id", playerID[(int)id]);
						Intent a = new Intent(GangProfile.this, NewProfile.class);
						a.putExtras(out);
						startActivity(a);
					}
				});
				// Started after each successful load, so tvNuke counts down from the freshly
				// fetched seconds.
				reverseTimer(seconds, tvNuke);
			}
		}
	}
	
	/**
	 * Fills levelCircled[1] through [10] with ten consecutive Unicode characters starting at
	 * U+2460; index 0 and indices 11 to 19 stay null.
	 */
	public void initialiseLevels() throws UnsupportedEncodingException{
		levelCircled[1] = "\u2460";levelCircled[2] = "\u2461";levelCircled[3] = "\u2462";
		levelCircled[4] = "\u2463";levelCircled[5] = "\u2464";levelCircled[6] = "\u2465";
		levelCircled[7] = "\u2466";levelCircled[8] = "\u2467";levelCircled[9] = "\u2468";
		levelCircled[10] = "\u2469";
	}

}
