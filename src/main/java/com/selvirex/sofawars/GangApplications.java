/*
 * Lists pending applications to the player's gang and lets the player accept or decline each one.
 * onCreate clears the NewApplication flag in the shared preferences, loads id and auth, shows a
 * loading dialog and starts ReadApplications, which fills parallel arrays from the server reply;
 * its onPostExecute adds one tappable name per application. A tap stores that application's id in
 * appID and asks yes or no, starting ReadAccept or ReadDecline, which send id, auth and appID and,
 * on success, toast the reply and restart the activity so the list loads again. All three tasks
 * share success, message and the one loading dialog.
 */
package com.selvirex.sofawars;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GangApplications extends Activity {

    Context mContext;
    Context context;
    LayoutInflater inflater;
    AlertDialog.Builder builder;
    AlertDialog alert;
    View layout;
    String URL = "https://www.game-server.example/checkapplications.php";
    String URLAccept = "https://www.game-server.example/acceptapplication.php";
    String URLDecline = "https://www.game-server.example/declineapplication.php";
    int id;
    /**
     * Number of entries in the last reply; onPostExecute draws exactly this many rows from the
     * arrays below.
     */
    int aLen;
    /**
     * Index i of applicationID, playerID, playerName and entries all describe the same
     * application, with room for 1000.
     */
    int[] applicationID = new int[1000];
    int[] playerID = new int[1000];
    /**
     * Application chosen by the last tap; ReadAccept and ReadDecline read it when they run, so a
     * retry acts on the same application.
     */
    int appID;
    String[] playerName = new String[1000];
    LinearLayout layoutApplications;
    TextView[] entries = new TextView[1000];
    String auth;
    String message;
    /**
     * Opens the private preferences file named after GcmIntentServicePushy, the same file
     * GangCheck uses for GangID.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }
    /**
     * Set true at the start of every task and false by any caught exception; each onPostExecute
     * reads it to choose between the retry dialog and the normal result.
     */
    boolean success = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000ff")));
        actionBar.setTitle("Applications");
        setContentView(R.layout.invites);
        Screen.lockOrientation(this);
        SQLDb2 db = new SQLDb2(this);
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();
        context = getApplicationContext();
        final SharedPreferences prefs = getGcmPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Opening this screen resets the NewApplication flag to false in that shared file; commit
        // writes it before onCreate continues.
        editor.putBoolean("NewApplication", false);
        editor.commit();
        layoutApplications = (LinearLayout) findViewById(R.id.layoutInvites);
        mContext = getApplicationContext();
        inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        // One loading dialog is built here and reused: it is shown before every task starts and
        // cancelled at the top of each onPostExecute.
        layout = inflater.inflate(R.layout.loading, null);
        builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        alert = builder.create();
        alert.show();
        new ReadApplications().execute();
    }

    public class ReadApplications extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                JSONArray response = request.array(URL, postParameters, GangApplications.this);
                // If the request or any entry fails, the error dialog is shown and no entries are
                // drawn from the partly filled arrays.
                aLen = response.length();
                for (int i = 0; i < aLen; i++) {
                    JSONObject profile = response.getJSONObject(i);
                    applicationID[i] = profile.getInt("id");
                    playerID[i] = profile.getInt("playerid");
                    playerName[i] = profile.getString("playername");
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

        protected void onPostExecute(String result) {
            // The loading dialog is closed before either outcome, so it never covers the error
            // dialog or the list.
            alert.cancel();
            if (!success) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(GangApplications.this);
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry shows the loading dialog again because the new task's
                        // onPostExecute will cancel it.
                        alert.show();
                        new ReadApplications().execute();
                    }
                });
                // Cancel only closes the dialog, leaving the screen without entries.
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                autoAction.create();
                autoAction.show();
            } else {
                // Each load starts from an empty layout, since accept and decline restart the
                // activity rather than running this task again.
                for (int i = 0; i < aLen; i++) {
                    entries[i] = new TextView(GangApplications.this);
                    // Blank lines above and below the name give each row extra height.
                    entries[i].setText("\n" + playerName[i] + "\n");
                    // The tag carries this row's application id, autoboxed to Integer, so the
                    // shared click code knows which application was tapped without needing i.
                    entries[i].setTag(applicationID[i]);
                    entries[i].setTextAppearance(GangApplications.this, android.R.style.TextAppearance_Large);
                    layoutApplications.addView(entries[i]);
                    entries[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Reads the tapped row's tag back and stores it before any choice is
                            // made, so both buttons act on it.
                            appID = (Integer) v.getTag();
                            AlertDialog.Builder autoAction = new AlertDialog.Builder(GangApplications.this);
                            autoAction.setTitle("Accept Application?");
                            // Yes accepts and No declines; dismissing the dialog another way sends
                            // nothing.
                            autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alert.show();
                                    new ReadAccept().execute();
                                }
                            });
                            autoAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alert.show();
                                    new ReadDecline().execute();
                                }
                            });
                            autoAction.create();
                            autoAction.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Sends the chosen appID with id and auth to the accept URL and keeps the reply's message for
     * the toast.
     */
    public class ReadAccept extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("applicationid", String.valueOf(appID));
                JSONObject response = request.object(URLAccept, postParameters, GangApplications.this);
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

        protected void onPostExecute(String result) {
            alert.cancel();
            if (!success) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(GangApplications.this);
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        // Retry sends the same appID again, since it only changes on another tap.
                        new ReadAccept().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                autoAction.create();
                autoAction.show();
            } else {
                Toast.makeText(GangApplications.this, message, Toast.LENGTH_SHORT).show();
                // On success the activity starts a fresh copy of itself and finishes, so onCreate
                // runs again and fetches the current list.
                Intent intent = new Intent(GangApplications.this, GangApplications.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Same request and result handling as ReadAccept, sent to the decline URL instead.
     */
    public class ReadDecline extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("applicationid", String.valueOf(appID));
                JSONObject response = request.object(URLDecline, postParameters, GangApplications.this);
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

        protected void onPostExecute(String result) {
            alert.cancel();
            if (!success) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(GangApplications.this);
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadDecline().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                autoAction.create();
                autoAction.show();
            } else {
                Toast.makeText(GangApplications.this, message, Toast.LENGTH_SHORT).show();
                // As after an accept, restarting the activity reloads the list.
                Intent intent = new Intent(GangApplications.this, GangApplications.class);
                startActivity(intent);
                finish();
            }
        }
    }

}
