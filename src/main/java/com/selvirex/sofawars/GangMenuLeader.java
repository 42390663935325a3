/*
 * Runs the gang leader's menu screen. It reads the player's id and auth token from the local
 * database, and it wires buttons that open other gang screens. It also offers three server
 * actions: disbanding the gang, renaming it and sending a gang message. Each action opens a
 * confirm or input dialog, shows the shared loading dialog and starts an AsyncTask. The task posts
 * id, auth and any Base64 text to one endpoint and keeps the reply's "message" field. On the UI
 * thread, onPostExecute either offers a Retry dialog that reruns the same task or toasts the
 * message and swaps the content frame to GangCheck, while onResume recolours the chat and
 * applications buttons from stored preference flags.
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

public class GangMenuLeader extends Fragment {
    /**
     * Player id and auth token, read from row 1 of SQLDb2 in onCreateView; every request below
     * posts both, the id as a decimal string.
     */
    int id;
    String auth;
    View rootView;
    Button bCreate;
    Button bgmessage;
    EditText etName;

    /**
     * One loading dialog, built once around the loading layout; each action shows it before
     * starting its task, and onPostExecute cancels it.
     */
    AlertDialog.Builder builder;
    AlertDialog alert;

    /**
     * Endpoints for the three leader actions; each reply is read as a JSON object whose "message"
     * string becomes the toast text.
     */
    String URLDisband = "https://www.game-server.example/disbandgang.php";
    String URLNameChange = "https://www.game-server.example/changegangname.php";
    String URLGMessage = "https://www.game-server.example/sendgangmessage.php";
    /**
     * Base64 text filled by the rename and message dialogs just before the matching task starts;
     * the task reads the field on its background thread, and a Retry resends the same value.
     */
    String newName, gmessage;
    /**
     * Set by checkprefs from the "GangID" preference, 0 when the key is absent.
     */
    int gangid;
    /**
     * Shared by ReadSend, ReadDisband and ReadChange. Each task sets it to true at the start and
     * any exception in its request sets it to false, so onPostExecute shows the error dialog.
     */
    boolean success = true;
    Button members;
    Button applications;
    Button sentinvites;
    Button disband;
    Button changename;
    Button hitlist;
    Button chat;
    Context mContext;

    View layout;
    LayoutInflater loadingInflater;
    /**
     * Reply text of the last finished request, shown in a toast and, after a rename, compared with
     * "Success!".
     */
    String message;
    /**
     * Boxed flags filled by checkprefs from getBoolean, so they are non-null once checkprefs has
     * run; each defaults to false when its key is absent.
     */
    Boolean newApplication, gch;
    Context context;

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, after onCreateView has bound chat and applications, so the button
        // colours follow the current preference values whenever the screen comes back into view.
        checkprefs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.gangmenuleader, container, false);

        // The database is opened only long enough to copy the credentials into fields, then
        // closed; later requests use the copies.
        SQLDb2 db = new SQLDb2(getActivity());
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();

        chat = (Button) rootView.findViewById(R.id.bGangMenuLChat);
        bgmessage = (Button) rootView.findViewById(R.id.bGangMenuLMessage);
        members = (Button) rootView.findViewById(R.id.bGangMenuLMembers);
        applications = (Button) rootView.findViewById(R.id.bGangMenuLApplications);
        sentinvites = (Button) rootView.findViewById(R.id.bGangMenuLInvitesSent);
        disband = (Button) rootView.findViewById(R.id.bGangMenuLDisband);
        hitlist = (Button) rootView.findViewById(R.id.bGangMenuLHitlist);
        changename = (Button) rootView.findViewById(R.id.bGangMenuLChangeName);

        mContext = getActivity();
        loadingInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view becomes the content of the loading dialog
        // rather than part of this fragment's layout.
        layout = loadingInflater.inflate(R.layout.loading, null);

        builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        alert = builder.create();

        chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SDKGangChat.class);
                startActivity(intent);
            }
        });

        members.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GangDetailsLeader.class);
	               startActivity(intent);
			}
		});

        applications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GangApplications.class);
                startActivity(intent);
            }
        });

        sentinvites.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GangInvites.class);
                startActivity(intent);
            }
        });

        hitlist.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Hitlist.class);
                startActivity(intent);
            }
        });

        disband.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disbanding waits for this Yes/No dialog; only Yes shows the loading dialog and
                // starts ReadDisband, and No just closes the dialog.
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("Disband Gang?");
                autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        alert.show();
                        new ReadDisband().execute();
                    } });
                autoAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel
                    } });
                autoAction.create();
                autoAction.show();
            }
        });

        changename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh changegang layout is inflated on each tap, so etName and bCreate always
                // point at the views of the dialog being shown.
                LayoutInflater factory = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
                View layout = factory.inflate(R.layout.changegang, null);
                etName = (EditText) layout.findViewById(R.id.etAltName);
                bCreate = (Button) layout.findViewById(R.id.bAltCreate);

                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setView(layout);
                autoAction.setTitle("Change Gang Name?");
                autoAction.setMessage("Note: This will cost $10,000,000");
                final AlertDialog ad = autoAction.create();
                // This listener is on the button inside the custom layout, not on a dialog button,
                // so it closes the name dialog itself once a name is sent.
                bCreate.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        byte[] data = null;
                        try {
                            // getBytes throws UnsupportedEncodingException only for an unknown
                            // charset name; with "UTF-8" the catch does not run in practice.
                            data = etName.getText().toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Base64.DEFAULT wraps lines and ends with a newline; for example "Ab"
                        // gives bytes 0x41 0x62, which encode to "QWI=" plus a newline.
                        newName = Base64.encodeToString(data, Base64.DEFAULT);
                        // An empty field encodes to an empty string, so only a truly empty name is
                        // refused here; a name made only of spaces still encodes to non-empty text
                        // and is sent.
                        if (!newName.isEmpty()) {
                            ad.cancel();
                            alert.show();
                            new ReadChange().execute();
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "Please enter a gang name!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                ad.show();
            }
        });

        bgmessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LayoutInflater factoryD = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
                // Same pattern as the rename dialog, but there is no empty check, so an empty
                // message is encoded and sent as an empty string.
                View layoutD = factoryD.inflate(R.layout.messagereply, null);
                final EditText etMessage = (EditText) layoutD.findViewById(R.id.etMessageReply);
                Button bSend = (Button) layoutD.findViewById(R.id.bMessageReply);
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setView(layoutD);
                autoAction.setTitle("Send Gang Message");

                autoAction.create();
                // show() creates and displays a dialog and returns it; that returned instance is
                // the one kept in ad so the Send button can close it.
                final AlertDialog ad = autoAction.show();
                // Send closes the input dialog, shows the loading dialog, encodes the text and
                // then starts ReadSend, which reads gmessage only after this assignment.
                bSend.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        alert.show();
                        ad.cancel();

                        byte[] data = null;
                        try {
                            data = etMessage.getText().toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        gmessage = Base64.encodeToString(data, Base64.DEFAULT);
                        alert.show();
                        new ReadSend().execute();
                    }
                });
            }
        });
        return rootView;
    }

    /**
     * Yellow marks a pending gang chat or application flag and white marks none. The flags are
     * read from preferences and never written here, so a colour changes only after some other code
     * updates those keys.
     */
    private void checkprefs() {
        context = getActivity();
        SharedPreferences prefs = getGcmPreferences(context);
        gangid = prefs.getInt("GangID", 0);
        newApplication = prefs.getBoolean("NewApplication", false);
        gch = prefs.getBoolean("NewGangChat", false);

        if (gch)
        {
            chat.setTextColor(Color.YELLOW);
        }
        else
        {
            chat.setTextColor(Color.WHITE);
        }

        if (newApplication)
        {
            applications.setTextColor(Color.YELLOW);
        }
        else
        {
            applications.setTextColor(Color.WHITE);
        }
    }

    /**
     * Opens the private preferences file named after GcmIntentServicePushy's simple class name, so
     * this fragment reads whatever keys are stored under that name.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return getActivity().getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Sends the encoded gang message; the outcome reaches onPostExecute through the success and
     * message fields, not through the return value.
     */
    public class ReadSend extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... urls) {
            success = true;

            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("message", gmessage);
                // getString throws JSONException when the reply lacks "message", which lands in
                // the catch below and sets success to false.
                JSONObject json = request.object(URLGMessage, postParameters, getActivity());
                message = json.getString("message");
            } catch(IOException e) {
                e.printStackTrace();
                success = false;
            } catch(JSONException e) {

                e.printStackTrace();
                success = false;
            }
            catch (Exception exc)
            {
                success = false;
            }

            // The result is always null; onPostExecute ignores it and reads the fields instead.
            return null;
        }

        protected void onPostExecute(String result) {
            // The player left this screen while the request ran, so there is nothing left to update.
            if (getActivity() == null) return;
            // The loading dialog is closed before either branch, so the Retry dialog or the toast
            // is not hidden behind it.
            alert.cancel();
            if (!success) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        alert.show();
                        // A new task object is needed because an AsyncTask instance can be
                        // executed only once; the retry reuses the stored gmessage.
                        new ReadSend().execute();
                    } });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel
                    } });
                autoAction.create();
                autoAction.show();
            }
            else
            {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                // After a successful send, the leader menu is replaced in content_frame by
                // GangCheck, whatever text the server returned.
                Fragment fragment = new GangCheck();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        }

    }

    /**
     * Same flow as ReadSend, but it posts only id and auth to the disband endpoint.
     */
    public class ReadDisband extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... urls) {
            success = true;

            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                JSONObject json = request.object(URLDisband, postParameters, getActivity());
                message = json.getString("message");
            } catch(IOException e) {
                e.printStackTrace();
                success = false;
            } catch(JSONException e) {

                e.printStackTrace();
                success = false;
            }
            catch (Exception exc)
            {
                success = false;
            }

            return null;
        }

        protected void onPostExecute(String result) {
            // The player left this screen while the request ran, so there is nothing left to update.
            if (getActivity() == null) return;
            alert.cancel();
            if (!success) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        alert.show();
                        // Retrying starts a new instance and reshows the loading dialog that was
                        // cancelled above.
                        new ReadDisband().execute();
                    } });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel
                    } });
                autoAction.create();
                autoAction.show();
            }
            else
            {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                // After the disband request, GangCheck replaces this menu in content_frame,
                // whatever text the server returned.
                Fragment fragment = new GangCheck();
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        }

    }

    /**
     * Posts the encoded new name with id and auth. Unlike the other two tasks, this one decides on
     * navigation from the reply text.
     */
    public class ReadChange extends AsyncTask<String, Integer, String> {
        protected String doInBackground(String... urls) {
            success = true;

            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("newname", newName);
                JSONObject json = request.object(URLNameChange, postParameters, getActivity());
                message = json.getString("message");
            } catch(IOException e) {
                e.printStackTrace();
                success = false;
            } catch(JSONException e) {

                e.printStackTrace();
                success = false;
            }
            catch (Exception exc)
            {
                success = false;
            }

            return null;
        }

        protected void onPostExecute(String result) {
            // The player left this screen while the request ran, so there is nothing left to update.
            if (getActivity() == null) return;
            if (!success) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        alert.show();
                        // Retry resends the same newName, since the field still holds the last
                        // encoded value.
                        new ReadChange().execute();
                    } });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel
                    } });
                autoAction.create();
                autoAction.show();
            }
            else
            {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                alert.cancel();

                // Only the exact reply "Success!" moves to GangCheck; any other text, such as a
                // refusal from the server, is toasted and the leader menu stays open.
                if (message.equals("Success!"))
                {
                    Fragment fragment = new GangCheck();
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                }
            }
        }

    }
}
