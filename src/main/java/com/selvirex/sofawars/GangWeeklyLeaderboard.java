/*
 * Fragment showing the weekly gang kill leaderboard with a countdown to its reset. onCreateView
 * reads the player's id and auth from SQLDb2 and builds the loading dialog; onResume shows that
 * dialog and starts ReadLB. ReadLB posts id and auth, stores each entry in parallel arrays and the
 * reset time in secs, then onPostExecute binds the rows to lvLB and starts reverseTimer. Tapping a
 * row opens GangProfile with that gang's id as the "gang" extra that screen requires.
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

public class GangWeeklyLeaderboard extends Fragment {
	
	LayoutInflater loadingInflater;
	AlertDialog.Builder builder;
	AlertDialog alert;
	int id;
	String URL = "https://www.gameserver.example/weeklygangkillslb.php", auth;
	/**
	 * Parallel arrays indexed by entry order; only the first aLen of the 100 slots hold current
	 * data.
	 */
	int[] position = new int[100], kills = new int[100], gangID = new int[100];
	String[] name = new String[100];
	ListView lvLB;
	TextView tvCountdown;
	CountDownTimer timer;
	int aLen, secs;
	View rootView, layout;
	Context mContext;
	/**
	 * Cleared when ReadLB's load fails, so that onPostExecute shows the retry dialog instead of the
	 * list.
	 */
	boolean success = true;
	
	@Override
	public void onResume(){
		super.onResume();
		alert.show();
		new ReadLB().execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.gangweeklylb, container, false);
		//Make id and auth	
		SQLDb2 db = new SQLDb2(getActivity());
		db.open();
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
		//Initialise views
		lvLB = (ListView) rootView.findViewById(R.id.lvLB);
		tvCountdown = (TextView) rootView.findViewById(R.id.tvCountdown);

		// onCreateView runs before onResume, so the loading dialog exists by the time onResume
		// shows it.
		mContext = getActivity();
		loadingInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layout = loadingInflater.inflate(R.layout.loading, null);
	    builder = new AlertDialog.Builder(getActivity());
	    builder.setView(layout);
	    alert = builder.create();
	    alert.show();
		return rootView;
    }
	
	/**
	 * Uses the same arithmetic as the gang profile countdown: 3725 seconds shows "Next Reset :
	 * 01:02:05" with no day prefix. The extra second lets the first tick read the full count.
	 */
	public void reverseTimer(int Seconds,final TextView tv){
		// The countdown of an earlier load is stopped before a new one starts.
		if (timer != null) timer.cancel();
		timer = new CountDownTimer(Seconds*1000+1000, 1000){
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
				tv.setText("Next Reset : " + dayStr + String.format("%02d", hours) 
						    + ":" + String.format("%02d", minutes) + ":"
						    + String.format("%02d", seconds));
			}
			public void onFinish(){
				tv.setText("Completed");
			}
		}.start();
	}
	
	public class ReadLB extends AsyncTask<String, Integer, String>{
		
		@Override
		protected String doInBackground(String... params) {
			success = true;
			try {
				Requests request = new Requests();
				Map<String, Object> postParameters = new HashMap<String, Object>();
				postParameters.put("id", String.valueOf(id));
				postParameters.put("auth", auth);
				
				JSONObject response = request.object(URL, postParameters, getActivity());
				secs = response.getInt("seconds");
				JSONArray entries = response.getJSONArray("entries");
				aLen = entries.length();
				for(int l = 0; l < aLen; l ++){
					JSONObject profile = entries.getJSONObject(l);
					position[l] = profile.getInt("pos");
					gangID[l] = profile.getInt("id");
					// Gang names arrive Base64-encoded and are decoded as UTF-8.
					byte[] data = Base64.decode(profile.getString("name"), Base64.DEFAULT);
					name[l] = new String(data, "UTF-8");
					kills[l] = profile.getInt("kills");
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
		
		protected void onPostExecute(String result){
			alert.cancel();
			if (!success){
				if (getActivity() == null) return;
				AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
				autoAction.setTitle("An error occurred!");
				autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						alert.show();
						new ReadLB().execute();
					}
				});
				// Cancel closes the hosting activity, not only the dialog.
				autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						getActivity().finish();
					}
				});
				autoAction.create();
				autoAction.show();
			}else{
			ArrayList<HashMap<String, String>> list =
					new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < aLen; i ++){
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("pos", String.valueOf(position[i]));
				item.put("name", name[i]);
				// The "Kills: " prefix is added here so the row layout can show the text as it is.
				item.put("kills", "Kills: " + kills[i]);
				list.add(item);
			}
			// A NullPointerException while binding the list is swallowed, so the countdown below
			// still starts.
			try {
				SimpleAdapter sa = new SimpleAdapter(getActivity(), list,
						R.layout.lvgwk, new String[] {"pos", "name", "kills"},
						new int[] {R.id.tvPos, R.id.tvName, R.id.tvKills});
				lvLB.setAdapter(sa);
				lvLB.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					public void onItemClick(AdapterView<?> parent, View view, 
							int position, long id){
						Bundle out = new Bundle();
						// SimpleAdapter's id equals the row position, which is also the entry's
						// index in gangID.
						out.putInt("gang", gangID[(int) id]);
						Intent a = new Intent(getActivity(), GangProfile.class);
						a.putExtras(out);
						startActivity(a);
					}
				});
			}catch (NullPointerException e){
				
			}
			reverseTimer(secs, tvCountdown);
			}
		}
	}

}
