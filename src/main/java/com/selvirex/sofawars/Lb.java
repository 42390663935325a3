/*
 * Fragment showing a leaderboard with four tabs (kills, money, XP, deaths) whose rows open a
 * player's profile. onCreateView loads the stored auth token and id, builds the tabs and a shared
 * loading dialog. Each tab change sets order and lvLB to that tab's ListView, then starts ReadLB.
 * ReadLB posts id, auth and order, fills parallel arrays from the returned array, binds rows to
 * lvLB, and may scroll back to a saved row. onResume saves the current first visible row and
 * reloads the current tab, and the first flag decides whether that row is restored.
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lb extends Fragment  {
	
	String URL = "https://www.arena.example/leaderboard.php";
	ListView lvLB;
	View rootView;
	String order, auth;
	/**
	 * levelCircled is indexed by level directly, so slot 0 stays null and only slots 1 to 10 are
	 * filled.
	 */
	String [] name = new String [1000], gang = new String [1000], levelCircled = new String[20];
	/**
	 * Parallel arrays with one slot per ranked row; more than 1000 rows throws while filling and
	 * is reported as a failed read.
	 */
	int [] kills = new int [1000], deaths = new int [1000], level = new int [1000],
			playerID = new int [1000];
	/**
	 * aLen is the row count from the last read. top is the first visible row at resume. pos is the
	 * row to scroll back to, starting at 1.
	 */
	int aLen, id, top, pos;
	/**
	 * While first is true, the next load does not restore the scroll position.
	 */
	boolean success = true, first = true;
	AlertDialog.Builder builder;
	AlertDialog alert;
	Context mContext;
	LayoutInflater inflater;
	View layout;

	public Lb() {
		pos = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.leaderboards, container, false);
		lvLB = (ListView) rootView.findViewById(R.id.killsLayout);
		// Kills is the first tab added, so the initial order and list match the tab shown first.
		order = "kills";
		
		SQLDb2 db = new SQLDb2(getActivity());
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();

		TabHost tabHost = (TabHost) rootView.findViewById(R.id.tabHost);
		tabHost.setup();

		TabHost.TabSpec spec1 = tabHost.newTabSpec("Kills");
		spec1.setContent(R.id.Kills);
		spec1.setIndicator("Kills");
		tabHost.addTab(spec1);

		TabHost.TabSpec spec2 = tabHost.newTabSpec("Money");
		spec2.setContent(R.id.Money);
		spec2.setIndicator("Money");
		tabHost.addTab(spec2);

		TabHost.TabSpec spec3 = tabHost.newTabSpec("XP");
		spec3.setContent(R.id.XP);
		spec3.setIndicator("XP");
		tabHost.addTab(spec3);

		TabHost.TabSpec spec4 = tabHost.newTabSpec("Deaths");
		spec4.setContent(R.id.Deaths);
		spec4.setIndicator("Deaths");
		tabHost.addTab(spec4);
		
		mContext = getActivity();
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.loading, null);
		builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		alert = builder.create();
		
		try {
			initialiseLevels();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Each tab resets first, so a newly chosen tab opens at its top rather than at a row saved
		// from another tab. It then points lvLB at its own ListView so ReadLB fills that one.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				first = true;
				if (tabId.equals("Kills")) {
					alert.show();
					order = "kills";
					lvLB = (ListView) rootView.findViewById(R.id.killsLayout);
					new ReadLB().execute();
				} 
				else if (tabId.equals("Money")) {
					alert.show();
					order = "money";
					lvLB = (ListView) rootView.findViewById(R.id.moneyLayout);
					new ReadLB().execute();
				} 
				else if (tabId.equals("XP")) {
					alert.show();
					order = "xp";
					lvLB = (ListView) rootView.findViewById(R.id.xpLayout);
					new ReadLB().execute();
				} 
				else if (tabId.equals("Deaths")) {
					alert.show();
					order = "deaths";
					lvLB = (ListView) rootView.findViewById(R.id.deathsLayout);
					new ReadLB().execute();
				} 
			}
		});
		
		return rootView;
	}
	
	// Circled digits shown after a player's name for levels 1 to 10
	public void initialiseLevels() throws UnsupportedEncodingException {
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
	
	public class ReadLB extends AsyncTask<String, Integer, String> {
	        
    	protected String doInBackground(String... param) {
        	success = true;
        	try {
        		Requests request = new Requests();
        		Map<String, Object> params = new HashMap<String, Object>();
        		params.put("id", String.valueOf(id));
        		params.put("auth", auth);
        		params.put("order", order);
        		// This endpoint returns a bare JSON array, one object per ranked player, in the
        		// server's order.
        		JSONArray jsonArr = request.array(URL, params, getActivity());      		
        		
        		aLen = jsonArr.length();
        		for (int i = 0; i < aLen; i++) {
        			JSONObject jsonobj = jsonArr.getJSONObject(i);
        			playerID[i] = jsonobj.getInt("id");
        			name[i] = jsonobj.getString("character");
        			level[i] = jsonobj.getInt("level");
        			kills[i] = jsonobj.getInt("kills");
        			deaths[i] = jsonobj.getInt("deaths");
        			// Gang names arrive Base64-encoded
        			byte [] data = Base64.decode(jsonobj.getString("gang"), Base64.DEFAULT);
        			gang[i] = new String(data, "UTF-8");
        			// An empty decoded gang name is shown as "unganged".
        			if (gang[i].equals("")) {
        				gang[i] = "unganged";
        			}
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
        	alert.cancel();
        	// If the fragment was detached during the request, there is no activity to build
        	// dialogs or adapters on, so the result is dropped.
        	if (getActivity() == null) return;
        	if (!success) {
        		AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
        		autoAction.setTitle("An error occurred!");
        		autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				alert.show();
        				new ReadLB().execute();
        			}
        		});
        		autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// Cancel here closes the host activity rather than only the dialog.
        				getActivity().finish();
        			}
        		});
        		autoAction.create();
        		autoAction.show();
        	} 
        	else {
        		ArrayList<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
        		for (int i = 0; i < aLen; i++) {
        			HashMap<String,String> item = new HashMap<String,String>();
	        		// Rank is the 1-based position in the server's order: the first element shows
	        		// 1.
	        		item.put("pos", String.valueOf(i + 1));
	        		// For example, level 3 appends levelCircled[3]. Levels outside 1 to 10 append
	        		// nothing, which also keeps the lookup inside the 20-slot array.
	        		item.put("name", name[i]+(level[i] >= 1 && level[i] <= 10 ? levelCircled[level[i]] : "")+" - "+gang[i]);
	        		item.put("kills", "Kills: "+kills[i]);
	        		item.put("deaths", "Deaths: "+deaths[i]);
	        		items.add(item);
        		}
	        	SimpleAdapter adapter = new SimpleAdapter(getActivity(), items, R.layout.lvlb,
	        		new String[] { "pos", "name", "kills", "deaths" },
	        		new int[] { R.id.tvLBListPos, R.id.tvLBListName, R.id.tvLBListKills, R.id.tvLBListDeaths });
	        	lvLB.setAdapter(adapter);
	        	lvLB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				public void onItemClick(AdapterView<?> parent, View view,
    						int position, long rowId) {
    	    			Bundle extras = new Bundle();   	    			
    	    			// SimpleAdapter uses the row position as the item id, so rowId indexes
    	    			// playerID directly.
    	    			extras.putInt("id", playerID[(int) rowId]);
    	    			
    	    			Intent i = new Intent(getActivity(), NewProfile.class);
    	    			i.putExtras(extras);
    		    		startActivity(i);	
    				}
	    		});
	        	// Restore the previous scroll position after a reload
	        	lvLB.post(new Runnable() {
	        		public void run () {
	        			// Posting defers this until after the current UI work, once the new
	        			// adapter is attached; only a load not marked first scrolls to pos.
	        			if (!first) {
	        				lvLB.setSelection(pos);
	        			}
	        		}
	        	});
        	}
		}
    }

	public void onResume() {
		super.onResume();
		// For example, reading 5 sets pos to 5, and the reload scrolls back to row 5. Reading 1
		// sets first, so the rebuilt list stays at the top.
		top = lvLB.getFirstVisiblePosition(); 
		if (top == 1) {
			first = true;
		}
		else {
			first = false;
			pos = top;
		}
		alert.show();
		new ReadLB().execute();
	}

}
