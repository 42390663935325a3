/*
 * Runs an automatic attack loop against one chosen player and shows energy and remaining dealers
 * on two circular progress bars. onCreate loads the stored id and auth, reads the target from the
 * intent extras and the notification preferences, sizes the bar text, then starts ReadEnergy. On
 * success ReadEnergy starts ReadAttack, which starts itself again after each kill or ordinary
 * attackable reply. The loop ends on out-of-energy, on a not-attackable reply, or after the back
 * press sets stop; sendNotification then posts a summary and may start ReadPost. Each task starts
 * the next from its onPostExecute, and all of them share the activity's fields for flags, messages
 * and counters.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoAttack extends Activity{

	
	String message,autoAttackSound,name,auth;
	/**
	 * kills and cash add up over the whole session, while cashStolen holds only the latest
	 * attack's take; maxdealers starts at 100 and is replaced by the server's value after each
	 * attack.
	 */
	int energy,id,playerID,kills,cash,remaining,maxdealers = 100,cashStolen;
	/**
	 * stop is set by the back press and read only when an attack reply arrives; kill, ooe and
	 * attackable hold the flags from the latest attack reply.
	 */
	boolean stop = false,sound,vibrate,light,kill = false,ooe = false,attackable = true,success = true,pKills;
	CircularProgressBar cpEnergy,cpDealers;
	/**
	 * Only ReadEnergy uses this field, so its reply can be parsed later on the UI thread.
	 */
	JSONObject response;
	private NotificationManager mNotificationManager;
	public static final int NOTIFICATION_ID = 1;
	static final String URLAttack = "https://www.game-api.example/auto.php";
	static final String URLPost = "https://www.game-api.example/postkills.php";
	static final String URLEnergy = "https://www.game-api.example/energycheck.php";
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.auto);
		
		Screen.lockOrientation(this);
		
		SQLDb2 db = new SQLDb2(this);
		db.open();
		auth = db.getAuth(1);
		id = db.getID(1);
		db.close();
		
		Bundle extras = getIntent().getExtras();
		name = extras.getString("name");
		playerID = extras.getInt("id");
		
		SharedPreferences getPrefs = PreferenceManager
		        .getDefaultSharedPreferences(getBaseContext());
		sound = getPrefs.getBoolean("cbSound", true);
		vibrate = getPrefs.getBoolean("cbVibrate", true);
		light = getPrefs.getBoolean("cbLight", true);
		pKills = getPrefs.getBoolean("cbPostKills", true);
		autoAttackSound = getPrefs.getString("autoattacktone_pref", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
		
		cpEnergy=(CircularProgressBar)findViewById(R.id.cpEnergy);
        // The energy bar uses a fixed maximum of 1500, while the dealers bar's maximum follows the
        // server.
        cpEnergy.setMax(1500);
        cpDealers=(CircularProgressBar)findViewById(R.id.cpDealers);
        cpDealers.setMax(maxdealers);
        
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Width is in pixels: a 1080-wide portrait screen gets 1080/24 = 45 for titles and 1080/36
        // = 30 for subtitles.
        @SuppressWarnings("deprecation")
		int width = size.x;
        String orientation = getRotation(this);
        if(orientation.equals("portrait"))
        {
        	cpEnergy.setTitleSize(width/24);
        	cpDealers.setTitleSize(width/24);
        	cpEnergy.setSubTitleSize(width/36);
        	cpDealers.setSubTitleSize(width/36);
        }
        else if(orientation.equals("reverse portrait"))
        {
        	cpEnergy.setTitleSize(width/24);
        	cpDealers.setTitleSize(width/24);
        	cpEnergy.setSubTitleSize(width/36);
        	cpDealers.setSubTitleSize(width/36);
        }
        else
        {
        	// Landscape uses larger divisors, so a 1920-wide screen gets 1920/36 = 53 and 1920/44
        	// = 43.
        	cpEnergy.setTitleSize(width/36);
        	cpDealers.setTitleSize(width/36);
        	cpEnergy.setSubTitleSize(width/44);
        	cpDealers.setSubTitleSize(width/44);
        }
        
        // The session tally starts at zero; cash starts at zero as a field default.
        kills = 0;
        // Energy is read once before the first attack, and that task's success starts the loop.
        new ReadEnergy().execute();
    }
    
    /**
     * Maps the display rotation to a label; ROTATION_270 and any other value fall to "reverse
     * landscape", and onCreate gives both landscape labels the same text sizes.
     */
    public String getRotation(Context context){
        final int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        String s;
        switch (rotation) {
        case Surface.ROTATION_0:
            s="portrait";
            break;
        case Surface.ROTATION_90:
            s="landscape";
            break;
        case Surface.ROTATION_180:
            s="reverse portrait";
            break;
        default:
            s="reverse landscape";
         }
		return s;
    }
	
	@Override
	public void onBackPressed() {
		// super finishes the activity, but any request in flight still completes, and the summary
		// notification appears when its reply arrives.
		super.onBackPressed();
		Toast.makeText(this, "Stopped!", Toast.LENGTH_SHORT).show();
		stop = true;
	}
	
	 /**
	  * Each summary uses notification id 11, so a newer summary replaces an older one, and
	  * auto-cancel removes it when tapped.
	  */
	 private void sendNotification(String msg) {
			mNotificationManager = (NotificationManager)this
					.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.sofasmall)
			.setContentTitle("Attack Complete")
			.setStyle(new NotificationCompat.BigTextStyle()
			.bigText(msg))
			.setContentText(msg);
			mBuilder.setAutoCancel(true);
			if(sound)
			{
			// The tone is the user's chosen URI, or by default the system notification sound.
			Uri alerttone = Uri.parse(autoAttackSound);
			mBuilder.setSound(alerttone);
			}
			if(vibrate)
			mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});
			if(light)
				mBuilder.setLights(Color.BLUE, 500, 500);

						
			mNotificationManager.notify(11, mBuilder.build());
						
			// The tally is posted only when at least one kill was made and the post-kills
			// preference is on.
			if(kills>0 && pKills)
			new ReadPost().execute();
			
		}
	 
	 /**
	  * Sends the session's kills and total cash under the target's name; on success it shows the
	  * server's message and closes, and on failure it offers a retry.
	  */
	 public class ReadPost extends AsyncTask<String, Integer, String>
	 {
		@Override
		protected String doInBackground(String... params) 
		{	
			// The flag is reset before each request, so a retry after a failure can succeed.
			success = true;
			try 
			{
				Requests request = new Requests();

		        Map<String, Object> postParameters = new HashMap<String, Object>();

		        postParameters.put("id",String.valueOf(id));
				postParameters.put("auth",auth);	
				postParameters.put("name",name);
				postParameters.put("kills",String.valueOf(kills));
				postParameters.put("cash",String.valueOf(cash));
				
				JSONObject response = request.object(URLPost, postParameters,AutoAttack.this);	
					
				message = response.getString("message");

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
				// Any other exception, such as a null reply, is also treated as a failure.
				success = false;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
				
			if(!success)
			{				
				AlertDialog.Builder autoAction = new AlertDialog.Builder(AutoAttack.this);
				autoAction.setTitle("An error occurred!");	
				autoAction.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new ReadPost().execute();
							}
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
				Toast.makeText(AutoAttack.this, message, Toast.LENGTH_SHORT).show();
				finish();
			}
	    }
	 }
	
	/**
	 * Makes one attack per run and decides from the reply whether to attack again, stop with a
	 * summary, or show the error dialog.
	 */
	public class ReadAttack extends AsyncTask<String, Integer, String>
	{
		@Override
		protected String doInBackground(String... params) 
		{	
			success = true;
			try 
			{
				Requests request = new Requests();
				
	            Map<String, Object> postParameters = new HashMap<String, Object>();

	            postParameters.put("id",String.valueOf(id));
				postParameters.put("auth",auth);
				postParameters.put("playerid",String.valueOf(playerID));
				
				JSONObject response = request.object(URLAttack, postParameters,AutoAttack.this);	
				
				// A missing key throws JSONException, which sends the task to the error dialog.
				energy = response.getInt("energy");
				kill = response.getBoolean("kill");
				ooe = response.getBoolean("ooe");
				message = response.getString("message");
				attackable = response.getBoolean("attackable");
				cashStolen = response.getInt("cash");
				remaining = response.getInt("remaining");
				maxdealers = response.getInt("maxdealers");
				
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
				success = false;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			if(!success)
			{				
				AlertDialog.Builder autoAction = new AlertDialog.Builder(AutoAttack.this);
				autoAction.setTitle("An error occurred!");	
				autoAction.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new ReadAttack().execute();
							}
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
				cpEnergy.setProgress(energy);
				// The maximum is set before the progress, so remaining is measured against the
				// current dealer count.
				cpDealers.setMax(maxdealers);
				cpDealers.setProgress(remaining);
				cpDealers.setTitle(String.valueOf(remaining));
				cpDealers.setSubTitle("Dealers Left");
				// A kill is checked first, so a reply that reports both a kill and ooe keeps
				// looping, and the next reply ends the loop on ooe.
				if(kill)
				{
					kills++;
					cash+=cashStolen;
					// Groups digits in thousands, so a cash total of 1234567 shows as
					// "$1,234,567".
					DecimalFormat formatter = new DecimalFormat("#,###,###,###");
					Double cashDouble = Double.valueOf(cash);
					String fCash = formatter.format(cashDouble);
					cpEnergy.setSubTitle("$"+fCash);
					cpEnergy.setTitle(String.valueOf(kills));
					kill = false;
					if(stop)
					{
						sendNotification("Kills - " + kills + "\nCash Stolen - $" + cash + "\nAttack stopped manually!");
						finish();
					}
					else
					new ReadAttack().execute();
				}
				else if(ooe)
				{
					sendNotification("Kills - " + kills + "\nCash Stolen - $" + cash + "\nYou have no energy left to attack " + name);
					finish();
				}
				else if(!attackable)
				{
					sendNotification("Kills - " + kills + "\nCash Stolen - $" + cash + "\n" + message);
					finish();
				}
				else if(attackable)
				{
					// The target is still attackable but this attack made no kill, so the message
					// is shown and the loop goes on unless stop is set.
					Toast.makeText(AutoAttack.this, message, Toast.LENGTH_SHORT).show();
					if(stop)
					{
						sendNotification("Kills - " + kills + "\nCash Stolen - $" + cash + "\nAttack stopped manually!");
						finish();
					}
					else
					new ReadAttack().execute();
				}
			}
		}
	}
	
	/**
	 * Reads the current energy before the loop starts; a transport failure offers a retry, and
	 * anything else leads into ReadAttack.
	 */
	public class ReadEnergy extends AsyncTask<String, Integer, String>
	 {
		@Override
		protected String doInBackground(String... params) 
		{	
			try 
			{
				// Here an IOException also clears success, as in the other tasks.
				success = true;
				Requests request = new Requests();

		        Map<String, Object> postParameters = new HashMap<String, Object>();

		        postParameters.put("id",String.valueOf(id));
				postParameters.put("auth",auth);

				// The raw reply is kept in the field and parsed in onPostExecute.
				response = request.object(URLEnergy, postParameters,AutoAttack.this);

			}
			catch (IOException e) 
			{
				e.printStackTrace();
				success = false;
			}
			catch (Exception e) 
			{
				success = false;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		
				
			if(!success)
			{				
				AlertDialog.Builder autoAction = new AlertDialog.Builder(AutoAttack.this);
				autoAction.setTitle("An error occurred!");	
				autoAction.setPositiveButton("Retry",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								new ReadEnergy().execute();
							}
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
				// A parse error here is only logged, and the attack loop starts anyway at the line
				// below.
				try {
					energy = response.getInt("energy");
					cpEnergy.setProgress(energy);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				new ReadAttack().execute();
			}
	    }
	 }
}
