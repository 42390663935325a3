/*
 * Shows a weekly points leaderboard fetched from a server, with a countdown to the next reset.
 * onCreateView reads the stored auth token and player id from SQLDb2, finds the list and countdown
 * views, and builds and shows a loading dialog. onResume shows that dialog again and runs ReadLB,
 * which posts id and auth on a background thread and fills the parallel arrays. Back on the main
 * thread, ReadLB either offers Retry or Cancel, or binds the rows to the list and starts
 * reverseTimer with the server's seconds. The arrays, aLen, secs and success are fields shared
 * between the background step and onPostExecute.
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyLeaderboard extends Fragment {
	ListView lvLB;
	String URL = "https://www.game-server.example/weeklypointslb.php";
	String auth;
	/**
	 * These arrays are parallel, so index i of each holds the same entry. With room for 100
	 * entries, a longer reply throws inside the loop and is reported as a failure.
	 */
	int[] position = new int[100];
	int[] points = new int[100];
	int[] kills = new int[100];
	int[] playerID = new int[100];
	String[] name = new String[100];
	String[] gangName = new String[100];
	TextView tvCountdown;
	CountDownTimer timer;
	int id, secs;
	/**
	 * doInBackground sets this and onPostExecute reads it to choose between the error dialog and
	 * the list.
	 */
	boolean success = true;
	int aLen;
	LayoutInflater loadingInflater;
	AlertDialog alert;
	View layout;
	Context mContext;
	AlertDialog.Builder builder;
	View rootView;
	
	@Override
	public void onResume() {
		super.onResume();
		// This is the loading dialog built in onCreateView. It is shown here and on Retry, and
		// cancelled when the task finishes.
		alert.show();
		new ReadLB().execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.weeklylb, container, false);
		
		SQLDb2 db = new SQLDb2(getActivity());
		db.open();
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
		
		lvLB = (ListView) rootView.findViewById(R.id.lvLB);
		tvCountdown = (TextView) rootView.findViewById(R.id.tvCountdown);

		mContext = getActivity();
		loadingInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = loadingInflater.inflate(R.layout.loading, null);
		builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		alert = builder.create();
		alert.show();

		return rootView;
	}
	
	public void reverseTimer(int Seconds, TextView tv){
		// One extra second is added so the first tick shows the full Seconds value rather than one
		// less, and it ticks every 1000 ms. The countdown of an earlier load is stopped first.
		if (timer != null) timer.cancel();
		timer = new CountDownTimer(Seconds* 1000+1000, 1000) {
 
         public void onTick(long millisUntilFinished) {
        	 
        	 // The remaining time is split down step by step. For example, 90061 seconds gives
        	 // 1501 minutes and 1 second, then 25 hours and 1 minute, then 1 day and 1 hour, shown
        	 // as "Next Reset : 1 day, 01:01:01".
        	 int seconds = (int) (millisUntilFinished / 1000);
        	 int minutes = seconds / 60;
        	 seconds = seconds % 60;
        	 int hours = minutes / 60;
        	 minutes = minutes % 60;
        	 int days = hours / 24;
        	 hours = hours % 24;
        	 
        	 String timeLeft = "";
        	 // Zero days adds no prefix, one day is singular, and two or more are plural.
        	 if(days == 1){
        		 timeLeft = "1 day, ";
        	 }else if(days > 1){
        		 timeLeft = days + " days, ";
        	 }
             tv.setText("Next Reset : " + timeLeft + String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
         }
 
         public void onFinish() {
             tv.setText("Completed");
         }
      }.start();
 	}
	   
	
	public class ReadLB extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// The flag is reset here because retries reuse the same fields through new ReadLB
			// instances.
			success = true;
			try {
	            Requests request = new Requests();
	            Map<String, Object> postParameters = new HashMap<>();
				postParameters.put("id", String.valueOf(id));  
				postParameters.put("auth", auth);
				JSONObject json = request.object(URL, postParameters, getActivity());

		        int i;
		        // A reply without "seconds" or "entries" throws JSONException and counts as a
		        // failure.
		        secs = json.getInt("seconds");
				JSONArray jArray = json.getJSONArray("entries");
				aLen = jArray.length();
		        for(i=0; i < aLen; i++){
	            	JSONObject json_data = jArray.getJSONObject(i);
	                position[i]=json_data.getInt("pos");
	                playerID[i]=json_data.getInt("id");
	                name[i]=json_data.getString("character");
	                // gang names arrive Base64-encoded
	                byte[] data = Base64.decode(json_data.getString("gang"), Base64.DEFAULT);
	                // The decoded bytes are read as UTF-8 text.
	                gangName[i] =  new String(data, "UTF-8");
	                points[i]=json_data.getInt("points");
	                kills[i]=json_data.getInt("kills");
		        }
        	}catch(IOException e){
        		e.printStackTrace();
        		success = false;
        	} catch (JSONException e) {
				e.printStackTrace();
				success = false;
			} catch(Exception e){
				// Any other exception also marks failure, without a trace. This includes going
				// past the 100-slot arrays.
				success = false;
			}
			return null;
		}

		protected void onPostExecute(String result) {
			alert.cancel();
			if(!success){
				// If the fragment is no longer attached there is no activity to host a dialog, so
				// the error is dropped.
				if (getActivity() == null) return;
		    	 AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
		    	 autoAction.setTitle("An error occurred!");
		     	 autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
		            @Override

		           public void onClick(DialogInterface dialog,int which) {
		        	   alert.show();
				       new ReadLB().execute();
		        	}
		         });
		      	 autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
		            @Override
		            public void onClick(DialogInterface dialog,int which) {
		            	// Cancel closes the whole hosting activity, not just this fragment.
		            	getActivity().finish();
		        	}
		         });
		    	 autoAction.create();
		    	 autoAction.show();
			}
			else{
			
			ArrayList<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

			// Only the first aLen entries are read, so leftovers from a longer earlier load never
			// appear.
			for(int i = 0; i < aLen; i++){
				/*Create a HashMap to store column names and their corresponding data*/
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pos", String.valueOf(position[i]));
				map.put("name", (name[i] + " - " + gangName[i]));
				map.put("points", ("Points: " + points[i]));
				map.put("kills",  ("Kills: " + kills[i]));
		        fillMaps.add(map);
			}
			
			try {

				String[] from = {"pos", "name", "points", "kills"};
				int[] to = {R.id.tvPos, R.id.tvName, R.id.tvPoints, R.id.tvKills};

				SimpleAdapter sa = new SimpleAdapter(getActivity(),fillMaps, R.layout.lvwk, from, to);
				
				lvLB.setAdapter(sa);
				lvLB.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						//Move the data to the new activity
						Bundle dataBundle = new Bundle();		
						// SimpleAdapter reports each row's position as its id, so the id indexes
						// straight into playerID for the tapped row.
						dataBundle.putInt("id", playerID[(int) id]);
						Intent intent = new Intent(getActivity(), NewProfile.class);
						intent.putExtras(dataBundle);
						startActivity(intent);
					}
				});

			} catch (NullPointerException e) {
			}
			
			// The countdown restarts on every successful load, and reverseTimer stops any earlier
			// one first.
			reverseTimer(secs, tvCountdown);
			}
		}
	}
}
