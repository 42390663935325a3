/*
 * Shows a gang menu screen whose buttons open other gang screens, plus two actions that call the
 * game server: leaving the gang and sending a message to the gang. onCreateView loads the player's
 * id and auth token from the local database and wires the buttons. onResume then recolours the
 * chat and applications labels from shared preferences. Each server action shows a shared loading
 * dialog and runs an AsyncTask. The task posts id and auth, records the outcome in the shared
 * success and message fields, and on success swaps the content frame to GangCheck or offers a
 * retry on failure.
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GangMenuDeputy extends Fragment {
    //values
    View rootView;
    /**
     * Read from row 1 of the local database in onCreateView and sent as the "id" parameter with
     * every server request, together with auth.
     */
    int id;
    String auth;
    Context mContext;
    LayoutInflater loadingInflater;
    /**
     * Loading dialog built once from R.layout.loading and reused: it is shown before each request,
     * including retries, and cancelled in onPostExecute.
     */
    AlertDialog.Builder builder;
    AlertDialog alert;
    View layout;
    Button members;
    Button applications;
    Button sentinvites;
    Button hitlist;
    Button chat;
    Button leave;
    Button bgmessage;
    /**
     * Base64 text of the typed gang message, set by the send button just before ReadSend starts
     * and read from its background thread.
     */
    String gmessage;
    /**
     * The server reply's "message" value, written in the background and shown as a toast after a
     * successful send.
     */
    String message;
    Context context;
    int gangid;
    /**
     * Preference flags read in checkprefs; true paints the matching label yellow.
     */
    Boolean newApplication;
    Boolean gch;
    String URLLeave = "https://www.gameserver.example/leavegang.php";
    String URLGMessage = "https://www.gameserver.example/sendgangmessage.php";
    /**
     * Shared by both tasks: reset to true at the start of doInBackground and set false by any
     * caught exception, then read in onPostExecute to choose between the error dialog and moving
     * on.
     */
    boolean success = true;

    @Override
    public void onResume()
    {
        // The fragment lifecycle calls onResume after onCreateView, so the buttons recoloured by
        // checkprefs already exist, and each return to this screen picks up flags changed
        // meanwhile.
        super.onResume();
        checkprefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.gangmenudeputy, container, false);

        //Get Auth
        SQLDb2 db = new SQLDb2(getActivity());
        // The database is opened only for these two reads and closed straight after.
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();

        //Areas
        chat = (Button) rootView.findViewById(R.id.bGangMenuLChat);
        bgmessage = (Button) rootView.findViewById(R.id.bGangMenuLMessage);
        members = (Button) rootView.findViewById(R.id.bGangMenuLMembers);
        applications = (Button) rootView.findViewById(R.id.bGangMenuLApplications);
        sentinvites = (Button) rootView.findViewById(R.id.bGangMenuLInvitesSent);
        leave = (Button) rootView.findViewById(R.id.bGangMenuLLeave);
        hitlist = (Button) rootView.findViewById(R.id.bGangMenuLHitlist);

        mContext = getActivity();
        // The loading layout is inflated once here with no parent, since it becomes the content of
        // the shared loading dialog.
        loadingInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = loadingInflater.inflate(R.layout.loading,
                null);
        builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        alert = builder.create();

        //Start Action Listeners

        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each menu button only starts another activity; the fragment keeps no result from
                // it.
                Intent a = new Intent(getActivity(), SDKGangChat.class);
                startActivity(a);

            }
        });
        members.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent a = new Intent(getActivity(), GangDetails.class);
                startActivity(a);

            }
        });

        applications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent a = new Intent(getActivity(), GangApplications.class);
                startActivity(a);

            }
        });

        sentinvites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent a = new Intent(getActivity(), GangInvites.class);
                startActivity(a);

            }
        });

        hitlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent a = new Intent(getActivity(), Hitlist.class);
                startActivity(a);

            }
        });

        leave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Leaving goes through a confirmation first; only Yes shows the loading dialog and
                // starts ReadLeave, while No does nothing beyond the dialog's normal dismissal.
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("Leave Gang?");
                autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();

                        new ReadLeave().execute();

                        }
                });
                autoAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                autoAction.create();
                autoAction.show();

            }
        });

        bgmessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The compose dialog uses a custom layout with its own send button rather than
                // dialog buttons, so that button has to close the dialog by hand.
                LayoutInflater inflaterd = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View layout = inflaterd.inflate(R.layout.messagereply,
                        null);

                final EditText etMessage = (EditText) layout.findViewById(R.id.etMessageReply);
                Button bSend = (Button) layout.findViewById(R.id.bMessageReply);

                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setView(layout);
                autoAction.setTitle("Send Gang Message");
                autoAction.create();
                // Builder.show() creates and shows the dialog and returns it, and this reference
                // lets the send button cancel it.
                final AlertDialog ad = autoAction.show();

                bSend.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alert.show();
                        ad.cancel();
                        byte[] data = null;

                        try {
                            // Text is turned into UTF-8 bytes, then Base64, so any characters
                            // travel as plain ASCII; "Hi" becomes bytes 0x48 0x69 and then "SGk=".
                            // Base64.DEFAULT also adds a trailing newline.
                            data = etMessage.getText().toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        //Convert text to base64
                        gmessage = Base64.encodeToString(data, Base64.DEFAULT);

                        alert.show();

                        //Start background task
                        new ReadSend().execute();

                    }
                });


            }
        });

        return rootView;
    }

    /**
     * When a flag key is missing it defaults to false, so the label stays white; GangID defaults
     * to 0.
     */
    private void checkprefs() {
        //Get Gang ID
        context = getActivity();
        final SharedPreferences prefs = getGcmPreferences(context);
        gangid = prefs.getInt("GangID", 0);
        newApplication = prefs.getBoolean("NewApplication", false);
        gch = prefs.getBoolean("NewGangChat", false);

        if(gch) {
            chat.setTextColor(Color.YELLOW);
        } else {
            chat.setTextColor(Color.WHITE);
        }
        if(newApplication) {
            applications.setTextColor(Color.YELLOW);
        } else {
        applications.setTextColor(Color.WHITE);
    }
    }

    private SharedPreferences getGcmPreferences(Context context) {
        // All flags live in one private preferences file named after the simple class name of
        // GcmIntentServicePushy.
        return getActivity().getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    //Async Task Send Gang Message
    public class ReadSend extends AsyncTask<String, Integer, String> {

        /**
         * Runs off the UI thread and returns nothing useful; the outcome is passed to
         * onPostExecute only through the success and message fields.
         */
        @Override
        protected String doInBackground(String... params) {
            //start of doinBackground

            success = true;

            try {
                Requests request = new Requests();

                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                // The Base64 text is sent as-is; the server is expected to decode it.
                postParameters.put("message", gmessage);

                JSONObject json = request.object(URLGMessage, postParameters, getActivity());

                // A reply without a "message" key throws JSONException and counts as failure; any
                // other exception is also a failure, but without a stack trace.
                message = json.getString("message");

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

        /**
         * Runs on the UI thread after doInBackground, and the result argument is always null here.
         */
        protected void onPostExecute(String result) {
            // The player left this screen while the request ran, so there is nothing left to update.
            if (getActivity() == null) return;
            //Cancel alert
            alert.cancel();

            // On failure the user can retry: a new ReadSend is created each time because an
            // AsyncTask instance can execute only once, and gmessage still holds the text from the
            // first attempt.
            if (!success) {
                //Display error dialog
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();

                        new ReadSend().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                autoAction.create();
                autoAction.show();
            } else {
                // On success the server's text is toasted, then this menu is replaced by GangCheck
                // in content_frame.
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                Fragment fragment = new GangCheck();

                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            }

        }
    }

    //Async Task Leave
    public class ReadLeave extends AsyncTask<String, Integer, String> {

        /**
         * Same flow as ReadSend, but only id and auth are posted to the leave endpoint.
         */
        @Override
        protected String doInBackground(String... params) {
            //start of doinBackground

            success = true;

            try {
                Requests request = new Requests();

                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);

                JSONObject json = request.object(URLLeave, postParameters, getActivity());

                // The reply must still contain "message" for the leave to count as a success, even
                // though its text is never shown.
                message = json.getString("message");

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

        /**
         * Mirrors ReadSend's post-step, but success moves straight to GangCheck without a toast.
         */
        protected void onPostExecute(String result) {
            // The player left this screen while the request ran, so there is nothing left to update.
            if (getActivity() == null) return;
            //Cancel alert
            alert.cancel();

            if (!success) {
                //Display error dialog
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();

                        // Retry posts the same id and auth again with a fresh task instance.
                        new ReadLeave().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                autoAction.create();
                autoAction.show();
            } else {

                Fragment fragment = new GangCheck();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            }

        }
    }

}
