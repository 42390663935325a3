/*
 * Decides which gang screen the player sees. onCreateView loads id and auth and starts ReadDash,
 * which asks the server for the player's gang membership, leader and deputy flags and gang id. On
 * success the gang id is saved as GangID in the preferences file shared with GangApplications, and
 * this fragment replaces itself in content_frame with the screen for that role; on failure a
 * dialog offers a retry or closes the host activity.
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GangCheck extends Fragment {

    String auth;
    int id;
    String URL = "https://www.game-server.example/checkgang.php";
    /**
     * The role flags keep their last values if a reply fails partway; the error dialog is then
     * shown instead of routing by them.
     */
    boolean gang = false;
    boolean leader = false;
    boolean deputy = false;
    int gangID;
    /**
     * Reset to true when each ReadDash starts and set false by any caught exception; onPostExecute
     * routes only while it stays true.
     */
    boolean success = true;
    SharedPreferences prefs;

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.gangcheck, container, false);
        SQLDb2 db = new SQLDb2(getActivity());
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();
        Context context = getActivity();
        // prefs is set before the task starts, because onPostExecute writes GangID through it.
        prefs = getGcmPreferences(context);
        new ReadDash().execute();
        return rootView;
    }

    private SharedPreferences getGcmPreferences(Context context) {
        // Uses the host activity, so this must only run while the fragment is attached, as it is
        // in onCreateView.
        return getActivity().getSharedPreferences(
                GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    public class ReadDash extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                JSONObject response = request.object(URL, postParameters, getActivity());
                gang = response.getBoolean("gang");
                leader = response.getBoolean("leader");
                deputy = response.getBoolean("deputy");
                // The flags are read in order, so a JSON error here leaves the later fields at
                // their earlier values and counts as a failure.
                gangID = response.getInt("gangid");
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
            if(!success){
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new ReadDash().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel finishes the host activity rather than leaving this fragment in
                        // place.
                        getActivity().finish();
                    }
                });
                autoAction.create();
                autoAction.show();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                // GangID is saved on every successful reply, even when gang is false, so the
                // stored value matches the latest successful answer.
                editor.putInt("GangID", gangID);
                editor.apply();
                // Checks run in order: gang is tested first, so without a gang CreateGang is shown
                // whatever the role flags say. With a gang, neither role gives GangMenu, leader
                // only gives GangMenuLeader and deputy only gives GangMenuDeputy.
                if (!gang){
                    Fragment fragment = new CreateGang();
                    FragmentManager fragmentManager = getFragmentManager();
                    // getFragmentManager returns null once the fragment is detached, for example
                    // if the user left before the reply came; then nothing is replaced.
                    if (fragmentManager != null) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment).commit();
                    }
                } else if (!leader && !deputy){
                    Fragment fragment = new GangMenu();
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment).commit();
                    }
                } else if (leader && !deputy){
                    Fragment fragment = new GangMenuLeader();
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment).commit();
                    }
                } else if (!leader && deputy){
                    Fragment fragment = new GangMenuDeputy();
                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_frame, fragment).commit();
                    }
                }
            }
        }
    }

}
