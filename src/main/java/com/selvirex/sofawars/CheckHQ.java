/*
 * Runs a startup check before the main screen. It signs out of Firebase, loads the stored id and
 * auth, collects the device maker, model, a serial-style identifier and whether a tun0 interface
 * is up, and deletes the files cached in the LazyList folder. It then posts all of this to the
 * checkhq endpoint. On success it saves the returned email and name in shared preferences and
 * opens MainActivity when geoset is true, otherwise NewPlaceHQ. On failure, Retry restarts this
 * whole activity.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Window;

import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import me.pushy.sdk.Pushy;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckHQ extends Activity 
{

	boolean success = true,geoset = true,vpn = false;
	int id;
	String URL = "https://www.game-api.example/checkhq.php",auth,email,name,deviceMan,deviceMod,uid;
	SharedPreferences prefs;
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gcmload);
		
		// Starts the Pushy push listener for this app.
		Pushy.listen(this);
		
		FirebaseAuth mFirebaseAuth = FirebaseAuth.getInstance();
		// Clears any Firebase session left from earlier before the check runs.
		mFirebaseAuth.signOut();
		
		SQLDb2 db = new SQLDb2(this);
		db.open();
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
		
		context = getApplicationContext();
		
		prefs = getGcmPreferences(context);
		
		try
		{
			deviceMan = Build.MANUFACTURER;
			deviceMod = Build.MODEL;
		}
		catch(Exception e)
		{
			// If the Build fields cannot be read, both values fall back to "Unknown".
			deviceMan = "Unknown";
			deviceMod = "Unknown";
		}
		
		uid = null;
		
		// Read the hardware serial through the hidden SystemProperties API
		try
		{
		Class<?> c = Class.forName("android.os.SystemProperties");
		Method get = c.getMethod("get", String.class);
		// The static get method is called by reflection; a failure leaves uid null, and the lines
		// below handle that.
		uid = (String) (get.invoke(c, "ro.serialno"));
		}
		catch(Exception e)
		{
		
		}
		
		// When the serial cannot be read or is empty, ANDROID_ID is used instead.
		if(uid == null || uid.equals(""))
	    {
	    	uid = Settings.Secure.getString(CheckHQ.this.getContentResolver(), Settings.Secure.ANDROID_ID);
	    }
		
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + "/LazyList/");
		if(mediaStorageDir.isDirectory())
		{
		    String[] children = mediaStorageDir.list();
		    for (int i = 0; i < children.length; i++) 
		    {
		        // Only direct children are removed, and File.delete fails on a folder that is not
		        // empty, so such subfolders stay.
		        new File(mediaStorageDir, children[i]).delete();
		    }
		}
		
		// An active tun0 interface means a VPN is in use
		try 
		{
		     for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) 
		     {
		         // Interfaces that are down or have no addresses are skipped, and only the exact
		         // name tun0 counts.
		         if (!intf.isUp() || intf.getInterfaceAddresses().size() == 0) 
		         {
		             continue;
		         }
		         if ("tun0".equals(intf.getName())) 
		         {
		             vpn = true;
		             break;
		         }
		     }
		 } 
		 catch (SocketException e1) 
		 { 
			 // If the interfaces cannot be listed, vpn stays false.
			 e1.printStackTrace(); 
		 }
		
		new ReadHQ().execute();
	}
	
	/**
	 * The preferences file is named after GcmIntentServicePushy, and ChangePassword reads "Email"
	 * from the same file.
	 */
	private SharedPreferences getGcmPreferences(Context context) 
	{
	    return getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}
	
	public class ReadHQ extends AsyncTask<String, Integer, String>
	 {
		@Override
		protected String doInBackground(String... params) 
		{	
			try 
			{
				Requests request = new Requests();
				
				 Map<String, Object> postParameters = new HashMap<String, Object>();

				 postParameters.put("id",String.valueOf(id));
				 postParameters.put("auth",auth);	
				 postParameters.put("serial",uid);
				 postParameters.put("manufacturer",deviceMan);	
				 postParameters.put("model",deviceMod);
				 postParameters.put("vpn",String.valueOf(vpn));
						
				 JSONObject response = request.object(URL, postParameters,CheckHQ.this);	
					
				 // A missing key throws JSONException and counts as a failure.
				 geoset = response.getBoolean("geoset");
				 email = response.getString("email");
				 name = response.getString("name");

			}
			catch (IOException e) 
			{
				e.printStackTrace();
				success = false;
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				success = false;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				success = false;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if(!success)
			{				
				AlertDialog.Builder autoAction = new AlertDialog.Builder(CheckHQ.this);
				autoAction.setTitle("An error occurred!");	
				autoAction.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// Retry restarts the activity so that every device check runs
								// again, not just the request.
								Intent a = new Intent(CheckHQ.this, CheckHQ.class);
								
	        					// Starting new intent
	        					startActivity(a);
	        					finish();						}
						});
				autoAction.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						});
				autoAction.create();
				autoAction.show();
			}
			
			else
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("Email", email);
				editor.putString("Name", name);
			    // apply writes in the background, and the values are already visible to later
			    // readers in this process.
			    editor.apply(); // Apply all changes in the editor.
			    				
				// The server's geoset flag picks the next screen: MainActivity when true,
				// NewPlaceHQ otherwise.
				if(geoset)
				{
					Intent a = new Intent(CheckHQ.this, MainActivity.class);
					
					// Starting new intent
					startActivity(a);
					finish();
				}
				else
				{
					Intent a = new Intent(CheckHQ.this, NewPlaceHQ.class);
					
					// Starting new intent
					startActivity(a);
					finish();
				}
			}
	    }
	 }
}
