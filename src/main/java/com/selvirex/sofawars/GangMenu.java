/*
 * Builds the gang menu. Its buttons open gang chat, gang details and the hitlist, and a confirmed
 * leave posts a leave request through ReadLeave. On success ReadLeave shows the server's message
 * and replaces this fragment in content_frame with GangCheck. Each onResume recolours the chat
 * button from a flag in shared preferences, so unread chat shows as soon as the menu comes back
 * into view. ReadLeave posts the auth token and player id that onCreateView reads.
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GangMenu extends Fragment {
	
	Button chat, members, hitlist, leave;
	View rootView;
	String URLLeave = "https://www.game-api.example/leavegang.php";
	/**
	 * Each ReadLeave run resets this and any caught exception clears it; onPostExecute uses it to
	 * choose between the error dialog and the success path.
	 */
	boolean success = true;
	String auth;
	int id;
	String message;
	AlertDialog alert;
	AlertDialog.Builder builder;
	LayoutInflater loadingInflater;
	View layout;
	Context context, mContext;
	boolean gch;
	int gangid;
	
	@Override
    public void onResume() {
       super.onResume();
       // checkprefs needs chat, which onCreateView assigns; Android runs onCreateView before
       // onResume.
       checkprefs();
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    rootView = inflater.inflate(R.layout.gangmenu, container, false);
	    
	    SQLDb2 db = new SQLDb2(getActivity());
		db.open();
		// Row 1 of the local database supplies the credentials that ReadLeave posts.
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
		
		chat = (Button) rootView.findViewById(R.id.bGangMenuChat);
		members = (Button) rootView.findViewById(R.id.bGangMenuMembers);
		hitlist = (Button) rootView.findViewById(R.id.bGangMenuHitlist);
		leave = (Button) rootView.findViewById(R.id.bGangMenuLeave);
		
		mContext = getActivity();
	    loadingInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layout = loadingInflater.inflate(R.layout.loading,null);
	    builder = new AlertDialog.Builder(getActivity());
	    builder.setView(layout);
	
	    // The loading dialog is only created here; it is shown when a leave is confirmed or
	    // retried and cancelled in onPostExecute.
	    alert = builder.create();
		
		chat.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), SDKGangChat.class);
				startActivity(intent);
			} });
		
		members.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), GangDetails.class);
				startActivity(intent);
			} });
		
		hitlist.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(), Hitlist.class);
				startActivity(intent);
			} });
		
		leave.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View view) {
				AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
            	autoAction.setTitle("Leave Gang?");
            	autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			alert.show();
            			new ReadLeave().execute();
            		}
                });
            	autoAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			
            		}
                });
            	autoAction.create();
            	autoAction.show();
			} });
        
        return rootView;
	}
    
public class ReadLeave extends AsyncTask<String, Integer, String> {
	protected String doInBackground(String...params) {
        success = true;
		try{
	    	Requests request = new Requests();
	    	Map<String, Object> postParameters = new HashMap<String, Object>();
	    	postParameters.put("id", String.valueOf(id));
	    	postParameters.put("auth", auth);
	    	JSONObject jsonobject = request.object(URLLeave, postParameters, getActivity());
	    		
	    	// A response without a message field throws JSONException and is reported as a
	    	// failure.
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
		return null;
	}
    
    protected void onPostExecute(String file_url) {
        // The player left this screen while the request ran, so there is nothing left to update.
        if(getActivity() == null) return;
        alert.cancel();
        if(success==false){

            AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
			autoAction.setTitle("An error occurred!");
			autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					alert.show();
					// Retry builds a new task because an AsyncTask can run only once.
					new ReadLeave().execute();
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
        	Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        	// Replacing the fragment hands the screen to GangCheck, so this menu is no longer
        	// shown after leaving.
        	Fragment fragment = new GangCheck();
    		FragmentManager fm = getFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
 	        fragmentTransaction.replace(R.id.content_frame, fragment);
 	        fragmentTransaction.commit();
        }
	}
}

// Highlights the chat button while there are unread gang chat messages
private void checkprefs(){
	context = getActivity();
	final SharedPreferences prefs = getGcmPreferences(context);
	// Both keys fall back to defaults when absent: GangID to 0 and NewGangChat to false, which
	// leaves the chat button white.
	gangid = prefs.getInt("GangID", 0);
	gch = prefs.getBoolean("NewGangChat", false);
	if(gch == true){
		chat.setTextColor(Color.YELLOW);
	}
	else{
		chat.setTextColor(Color.WHITE);
	}
}

private SharedPreferences getGcmPreferences(Context context) {
    // The preferences file is private to the app and named after the simple class name of
    // GcmIntentServicePushy, so this reads the same file as any code that opens it under that
    // name.
    return getActivity().getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE);
}
    
}
