/*
 * Shows the gang leaderboard in a fragment with four tabs, one per ranking. Selecting a tab stores
 * its sort key in order, points lvLB at that tab's ListView and starts ReadLB. ReadLB posts the
 * key for page 1, parses the gangs into parallel arrays, then builds the list rows and a click
 * handler that opens GangProfile for the chosen gang. onCreateView sets up the views, tabs and
 * loading dialog, and onResume performs the first load with the default order. The arrays, aLen,
 * order, lvLB and success are fields shared by the tab listener and every task run.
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GangLb extends Fragment {

    View rootView;
    ListView lvLB;
    String URL = "https://www.game-api.example/gangleaderboard.php";
    String order;
    String auth;
    int id;
    /**
     * Parallel per-gang arrays: index i is the gang at rank i+1 in the last response, and only
     * indices below aLen are current.
     */
    String[] name = new String[1000];
    int[] kills = new int[1000];
    long[] money = new long[1000];
    long[] xp = new long[1000];
    int[] deaths = new int[1000];
    int[] level = new int[1000];
    int aLen;
    int[] gangID = new int[1000];
    String[] gang = new String[1000];
    /**
     * Indexed directly by gang level; initialiseLevels fills slots 1 to 10.
     */
    String[] levelCircled = new String[20];
    boolean success = true;
    Context mContext;
    LayoutInflater inflater;
    View layout;
    AlertDialog alert;
    AlertDialog.Builder builder;
    
    @Override
    public void onResume() {
       super.onResume();
       // Android runs onCreateView before onResume, so alert and order are already set here; order
       // starts as kills and afterwards keeps the last chosen tab.
       alert.show();
		new ReadLB().execute();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	rootView = inflater.inflate(R.layout.leaderboards, container, false);
    	
    	lvLB = (ListView) rootView.findViewById(R.id.killsLayout);
    	// This must match the first tab and its ListView: the tab listener is attached only after
    	// the tabs are added, so selecting Kills during setup does not trigger a load.
    	order = "kills";
    	
    	SQLDb2 db = new SQLDb2(getActivity());
		db.open();
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
    	
    	TabHost tabHost = (TabHost) rootView.findViewById(R.id.tabHost);
        tabHost.setup();
        // Each tab's tag string is what onTabChanged compares against, so renaming a tag means
        // renaming it there too.
        TabHost.TabSpec spec = tabHost.newTabSpec("Kills");
        spec.setContent(R.id.Kills);
        spec.setIndicator("Kills");
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("Money");
        spec.setContent(R.id.Money);
        spec.setIndicator("Money");
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("XP");
        spec.setContent(R.id.XP);
        spec.setIndicator("XP");
        tabHost.addTab(spec);
        spec = tabHost.newTabSpec("Deaths");
        spec.setContent(R.id.Deaths);
        spec.setIndicator("Deaths");
        tabHost.addTab(spec);
        
        mContext = getActivity();
        LayoutInflater loadingInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = loadingInflater.inflate(R.layout.loading,null);
        builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        alert = builder.create();
        
        try {
			initialiseLevels();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        @Override
            public void onTabChanged(String tabId) {
        	// The four checks are independent and a given tabId matches at most one of them; an
        	// unrecognised tag does nothing and leaves order unchanged.
        	if(tabId.equals("Kills")){
                alert.show();
        		order = "kills";
        		lvLB = (ListView) rootView.findViewById(R.id.killsLayout);
        		new ReadLB().execute();
        	}
        	if(tabId.equals("Money")){
                alert.show();
        		order = "money";
        		lvLB = (ListView) rootView.findViewById(R.id.moneyLayout);
        		new ReadLB().execute();
        	}
        	if(tabId.equals("XP")){
                alert.show();
        		order = "xp";
        		lvLB = (ListView) rootView.findViewById(R.id.xpLayout);
        		new ReadLB().execute();
        	}
        	if(tabId.equals("Deaths")){
                alert.show();
        		order = "deaths";
        		lvLB = (ListView) rootView.findViewById(R.id.deathsLayout);
        		new ReadLB().execute();
        	}
        }});
        
    	return rootView;
    }

// Circled digits appended to a gang's name to show its level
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

public class ReadLB extends AsyncTask<String, Integer, String> {
	protected String doInBackground(String...params) {
        success = true;
		try{
	    	Requests request = new Requests();
	    	Map<String, Object> postParameters = new HashMap<String, Object>();
	    	postParameters.put("id", String.valueOf(id));
	    	postParameters.put("auth", auth);
	    	postParameters.put("order", order);
	    	// Only the first page is requested; page is posted as an Integer, while the other
	    	// values are strings.
	    	postParameters.put("page", 1);
	    	JSONArray jsonarray = request.array(URL, postParameters, getActivity());
	    	
	    	aLen = jsonarray.length();
	    	
	    	for (int i = 0; i < aLen; i++){
	    		JSONObject jsonobject = jsonarray.getJSONObject(i);

	    		gangID[i] = jsonobject.getInt("id");
	    		// Gang names arrive Base64-encoded; they are decoded to bytes and then read as
	    		// UTF-8 text.
	    		byte[] data = Base64.decode(jsonobject.getString("gangname"), Base64.DEFAULT);
	    		name[i] = new String(data, "UTF-8");
	    		money[i] = jsonobject.getLong("money");
	    		kills[i] = jsonobject.getInt("kills");
	    		deaths[i] = jsonobject.getInt("deaths");
	    		xp[i] = jsonobject.getLong("xp");
	    		level[i] = jsonobject.getInt("level");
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
        	// Once the fragment is detached there is no activity to build the error dialog on, so
        	// the failure is dropped.
        	if (getActivity() == null) return;

            AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
			autoAction.setTitle("An error occurred!");
			autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alert.show();
					new ReadLB().execute();
				}
	        });
			autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Cancel closes the host activity instead of leaving an empty leaderboard.
					getActivity().finish();
				}
	        });
			autoAction.create();
			autoAction.show();
        }
        
        else{
        	// Groups digits in threes with commas, e.g. 1234567 becomes 1,234,567; the long values
        	// pass through Double before formatting.
        	DecimalFormat formatter = new DecimalFormat("#,###,###,###");
    		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    		for (int i = 0; i < aLen; i++){
    			Double moneyDouble = Double.valueOf(money[i]);		
    			Double xpDouble = Double.valueOf(xp[i]);
    			String fMoney = formatter.format(moneyDouble);
    			String fXp = formatter.format(xpDouble);
    			HashMap<String, String> item = new HashMap<String, String>();
	    		// Rank is the position in the response plus one, so the first gang shows as 1.
	    		item.put("pos", String.valueOf(i+1));
	    		// Appends the gang's circled level marker looked up by level, e.g. a level 3 gang
	    		// gets levelCircled[3].
	    		item.put("name", name[i]+levelCircled[level[i]]);
	    		item.put("kills", "Kills: "+kills[i]);
	    		item.put("money", "Money: $"+fMoney);
	    		item.put("deaths", "Deaths: "+deaths[i]);
	    		item.put("xp", "XP: "+fXp);
	    		list.add(item);
	    	}	
    		if(getActivity()!=null){
    		SimpleAdapter sa = new SimpleAdapter(getActivity(), list, R.layout.lvleaderboard, 
    				new String[] {"pos", "name", "kills", "money", "deaths", "xp"},
    				new int[] {R.id.tvLBListPos, R.id.tvLBListName, R.id.tvLBListKills, R.id.tvLBListMoney, R.id.tvLBListDeaths, R.id.tvLBListXP});
    		lvLB.setAdapter(sa);
    		}
    		
    		// SimpleAdapter reports each item's position as its id, so gangID[(int) id] is the
    		// gang shown in the tapped row.
    		lvLB.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        	public void onItemClick(AdapterView<?> parent, View view,
	        			int position, long id) {
	        			Bundle bundle = new Bundle();
	        			bundle.putInt("gang", gangID[(int)id]);
	        			Intent intent = new Intent(getActivity(), GangProfile.class);
	        			intent.putExtras(bundle);
	        			startActivity(intent);
	        	}
        	});
        	
        }
	}
}
}
