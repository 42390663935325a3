/*
 * Shows the player's inbox, sent messages and gang invites in three tabs. It lets the player reply
 * to, delete or clear messages and accept or decline invites through server requests. onCreateView
 * reads the stored auth token and player id from SQLDb2, builds the tabs and a shared loading
 * dialog, and each tab change or resume starts one of the AsyncTask inner classes. Every task
 * posts id and auth plus at most one action value held in a field, stores the reply in fields and
 * parallel arrays, then on the main thread shows either a Retry/Cancel dialog or the refreshed
 * data. Fields are the only channel between a click handler and the task it starts, so the handler
 * sets invid, messageID, SentmessageID, playerID or message before calling execute().
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request input, parsed reply and view lives in this fragment's fields. Each inner AsyncTask
 * reads and writes those fields directly instead of taking parameters or returning a result, and
 * every doInBackground returns null.
 */
public class NewMessages extends Fragment {

    /**
     * Inbox list. ReadInbox replaces its adapter on each load and attaches the tap-to-reply and
     * long-press-to-delete handlers.
     */
    ListView chatLayout;
    /**
     * Sent list. ReadOutbox replaces its adapter on each load and attaches the long-press delete
     * handler.
     */
    ListView SentchatLayout;
    /**
     * Holds one TextView per invite. ReadInvites only appends, so every caller empties it with
     * removeAllViews() first or rows would repeat.
     */
    LinearLayout layoutInvites;
    /**
     * Reply box of the dialog now open. It is rebound on each inbox tap because a new messagereply
     * layout is inflated for every dialog.
     */
    EditText etMessage;
    /**
     * Shared loading dialog. Callers show it before starting a task, and every task's
     * onPostExecute cancels it whether the request worked or not.
     */
    AlertDialog alert;
    AlertDialog.Builder builder;
    View layout;
    View rootView;
    Button bSend;
    /**
     * invid, messageID, SentmessageID and playerID are set by click handlers and read by the task
     * they start. id is the logged-in player's id from SQLDb2. aLen, SentaLen and InvaLen count
     * how many leading entries of the matching arrays belong to the latest load.
     */
    int invid, playerID, messageID, id, SentmessageID, InvaLen, SentaLen, aLen;
    /**
     * message holds both the outgoing Base64 reply posted by ReadSend and the server text returned
     * to ReadDelete and ReadDeleteAll. Sentmessage, status and Invmessage carry a server message
     * string to a toast.
     */
    String message, Sentmessage, auth, status, Invmessage;
    /**
     * URL, SentURL and InviteURL are read through request.array and yield JSON arrays. Every other
     * endpoint is read through request.object, and its message field is either toasted or stored
     * without being shown.
     */
    String URL = "https://www.server.example/inbox.php";
    String URLSend = "https://www.server.example/sendmessage.php";
    String URLDelete = "https://www.server.example/deletemessageinbox.php";
    String URLDeleteAll = "https://www.server.example/deleteallmessageinbox.php";
    String SentURL = "https://www.server.example/sentitems.php";
    String SentURLDelete = "https://www.server.example/deletemessageoutbox.php";
    String SentURLDeleteAll = "https://www.server.example/deleteallmessageoutbox.php";
    String InviteURL = "https://www.server.example/checkinvites.php";
    String URLAccept = "https://www.server.example/acceptinvite.php";
    String URLDecline = "https://www.server.example/declineinvite.php";
    /**
     * Parallel arrays indexed by list position, with 1000 slots each. A reply with more entries
     * throws ArrayIndexOutOfBoundsException, which reaches the generic catch and sets success to
     * false. Slots past the current count keep values from earlier loads, and the loops and
     * handlers only read indexes below that count.
     */
    int[] idArray = new int[1000];
    int[] messID = new int[1000];
    int[] SentidArray = new int[1000];
    int[] SentmessID = new int[1000];
    String[] SentplayerName = new String[1000];
    String[] Sentmessages = new String[1000];
    String[] Senttime = new String[1000];
    /**
     * Filled by ReadInvites. inviteID[i] is posted back as inviteid, gangName[i] is the decoded
     * row label, and gangID[i] is stored alongside.
     */
    int[] inviteID = new int[1000];
    int[] gangID = new int[1000];
    String[] gangName = new String[1000];
    /**
     * Row views for invites. entries[i] shows gangName[i] and carries inviteID[i] as its tag.
     */
    TextView entries[] = new TextView[1000];
    /**
     * Filled by ReadInbox. Row i shows playerName[i], messages[i] and time[i]; tapping it reads
     * idArray[i] as the reply target, and long-pressing it reads messID[i].
     */
    String[] playerName = new String[1000];
    String[] messages = new String[1000];
    String[] time = new String[1000];
    /**
     * Result flag shared by all tasks. doInBackground resets it to true, and any exception, a reply
     * that lacks a field included, sets it to false, so onPostExecute offers Retry instead of
     * showing whatever the fields already held.
     */
    boolean success = true;
    /**
     * context is only used for the preferences lookup. mContext supplies the inflater service for
     * the loading and reply layouts.
     */
    Context context;
    Context mContext;
    LayoutInflater inflater;

    @Override
    public void onResume() {
        // onCreateView has already run by this point, so alert exists. Each resume shows the
        // loading dialog and reloads the inbox, which is the first tab added and so the one
        // current after the view is built.
        super.onResume();
        alert.show();
        new ReadInbox().execute();
    }

    private SharedPreferences getGcmPreferences(Context context) {
        // Opens the private preferences file named after GcmIntentServicePushy's simple class
        // name, where the NewMessage and NewInvite flags are kept.
        return getActivity().getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.newmessages, container, false);
        // Without this call onCreateOptionsMenu is never invoked, and the delete-all menu entries
        // would not appear.
        setHasOptionsMenu(true);
        // Reads the credentials once from row 1 of SQLDb2. Every task posts this auth and id, so
        // both must be set before any task starts.
        SQLDb2 db = new SQLDb2(getActivity());
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();
        // setup() must run before addTab when a TabHost is looked up by id rather than hosted by a
        // TabActivity. The tags Inbox, Sent and Invites are matched by string in the change
        // listener below, so renaming one needs the same change there.
        TabHost host = (TabHost)rootView.findViewById(R.id.tabHost);
        host.setup();
        TabHost.TabSpec spec = host.newTabSpec("Inbox");
        spec.setContent(R.id.Inbox);
        spec.setIndicator("Inbox");
        host.addTab(spec);
        spec = host.newTabSpec("Sent");
        spec.setContent(R.id.Sent);
        spec.setIndicator("Sent");
        host.addTab(spec);
        spec = host.newTabSpec("Invites");
        spec.setContent(R.id.Invites);
        spec.setIndicator("Invites");
        host.addTab(spec);
        context = getActivity();
        // Opening this screen clears both notification flags, which marks new messages and invites
        // as seen. commit() writes the change synchronously before the view is returned.
        final SharedPreferences prefs = getGcmPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("NewMessage", false);
        editor.putBoolean("NewInvite", false);
        editor.commit();
        chatLayout = (ListView) rootView.findViewById(R.id.chatLayout);
        SentchatLayout = (ListView) rootView.findViewById(R.id.chatSentLayout);
        layoutInvites = (LinearLayout) rootView.findViewById(R.id.layoutInvites);
        mContext = this.getActivity();
        // The loading layout becomes the body of the shared alert dialog. It is built once here
        // and reused by every task.
        LayoutInflater loadingInflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = loadingInflater.inflate(R.layout.loading, null);
        builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        alert = builder.create();
        // Each tab change shows the loading dialog and reloads that tab's data. Only the Invites
        // container is cleared first, because the two ListViews get a new adapter rather than
        // appended rows.
        host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if(tabId.equals("Inbox")) {
                    alert.show();
                    new ReadInbox().execute();
                } else if(tabId.equals("Sent")) {
                    alert.show();
                    new ReadOutbox().execute();
                } else if(tabId.equals("Invites")) {
                    alert.show();
                    layoutInvites.removeAllViews();
                    new ReadInvites().execute();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates the messages menu, which supplies the deleteall and deleteallsent items handled
        // below.
        getActivity().getMenuInflater().inflate(R.menu.messages, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items ask for confirmation first: Yes starts the matching delete-all task and No
        // only closes the dialog. The method returns false in every case, including the two
        // handled items.
        switch (item.getItemId()) {
            case R.id.deleteall:
                final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                autoAction.setTitle("Delete All Inbox Messages?");
                autoAction.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        alert.show();
                        new ReadDeleteAll().execute();
                    }
                });
                autoAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog ad = autoAction.create();
                autoAction.show();
                break;
            case R.id.deleteallsent:
                final AlertDialog.Builder autoAction2=new AlertDialog.Builder(getActivity());
                autoAction2.setTitle("Delete All Sent Messages?");
                autoAction2.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        alert.show();
                        new ReadDeleteAllSent().execute();
                    }
                });
                autoAction2.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog ad2 = autoAction2.create();
                autoAction2.show();
                break;
        }
        return false;
    }

    /**
     * Declines the invite whose id the tapped row stored in invid. On success it toasts the server
     * reply and rebuilds the invite list. Retry reruns the decline with the same invid, and Cancel
     * only closes the error dialog.
     */
    public class ReadDecline extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("inviteid", String.valueOf(invid));
                JSONObject json = request.object(URLDecline, postParameters, getActivity());
                Invmessage = json.getString("message");
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            }
            catch (Exception e) {
                // Reached only by exceptions other than IOException and JSONException. For
                // example, a null reply object makes getString throw NullPointerException here.
                success = false;
            }
            return null;
        }
        protected void onPostExecute(String result) {
            // The loading dialog is cancelled before either outcome, so it never stays up after
            // the request ends.
            alert.cancel();
            if (!success) {
                final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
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
                AlertDialog ad = autoAction.create();
                autoAction.show();
            } else {
                Toast.makeText(getActivity(), Invmessage, Toast.LENGTH_SHORT).show();
                // The container is emptied before reloading because ReadInvites appends one view
                // per invite.
                layoutInvites.removeAllViews();
                new ReadInvites().execute();
            }
        }
    }

    /**
     * Uses the same request shape as ReadDecline but posts to URLAccept. On success it toasts the
     * server reply and rebuilds the invite list from a fresh server read.
     */
    public class ReadAccept extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("inviteid", String.valueOf(invid));
                JSONObject json = request.object(URLAccept, postParameters, getActivity());
                Invmessage = json.getString("message");
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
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
            if (!success) {
                final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadAccept().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog ad = autoAction.create();
                autoAction.show();
            } else {
                Toast.makeText(getActivity(), Invmessage, Toast.LENGTH_SHORT).show();
                layoutInvites.removeAllViews();
                new ReadInvites().execute();
            }
        }
    }

    /**
     * Loads the player's pending invites into inviteID, gangID and gangName, then appends one
     * tappable row per invite to layoutInvites.
     */
    public class ReadInvites extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                JSONArray json = request.array(InviteURL, postParameters, getActivity());
                // InvaLen bounds both this loop and the row loop in onPostExecute. An empty array
                // gives 0, so no rows are added.
                InvaLen = json.length();
                for (int i = 0; i < InvaLen; i++) {
                    JSONObject c = json.getJSONObject(i);
                    inviteID[i] = c.getInt("id");
                    gangID[i] = c.getInt("gangid");
                    // gang names arrive Base64-encoded
                    byte[] data = Base64.decode(c.getString("gangname"), Base64.DEFAULT);
                    // Decoding the bytes as UTF-8 keeps non-ASCII gang names intact. A malformed
                    // Base64 string makes decode throw IllegalArgumentException, which sets
                    // success to false.
                    gangName[i] = new String(data, "UTF-8");
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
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
            // On a load failure, Cancel finishes the whole activity. The action tasks differ:
            // their Cancel only closes the dialog.
            if (!success) {
                final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadInvites().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
                AlertDialog ad = autoAction.create();
                autoAction.show();
            } else {
                for(int i = 0; i < InvaLen; i++) {
                    entries[i] = new TextView(getActivity());
                    // Each gang name gets a newline before and after it, which adds vertical space
                    // to the row.
                    entries[i].setText("\n" + gangName[i] + "\n");
                    // The invite id travels on the view's tag, so the click handler reads it from
                    // the clicked view instead of capturing the loop index.
                    entries[i].setTag(inviteID[i]);
                    entries[i].setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
                    layoutInvites.addView(entries[i]);
                    entries[i].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Tapping the second row sets invid to inviteID[1]. Both dialog
                            // buttons start a request, so No declines the invite rather than just
                            // dismissing the dialog.
                            invid = (Integer) v.getTag();
                            final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                            autoAction.setTitle("Accept Invite?");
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
                            AlertDialog ad = autoAction.create();
                            autoAction.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks the server to delete every sent message, then reloads the Sent list. The reply is
     * stored in Sentmessage but never shown.
     */
    public class ReadDeleteAllSent extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                JSONObject json = request.object(SentURLDeleteAll, postParameters, getActivity());
                Sentmessage = json.getString("message");
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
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
            if (!success) {
                final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadDeleteAllSent().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog ad = autoAction.create();
                autoAction.show();
            } else {
                // No toast is shown here; the reloaded Sent list is the only feedback.
                new ReadOutbox().execute();
            }
        }
    }

    /**
     * Deletes the single sent message whose id the long-press handler stored in SentmessageID,
     * toasts the reply and reloads the Sent list.
     */
    public class ReadDeleteSent extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("messageid", String.valueOf(SentmessageID));
                JSONObject json = request.object(SentURLDelete, postParameters, getActivity());
                Sentmessage = json.getString("message");
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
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
            if (!success) {
                final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadDeleteSent().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog ad = autoAction.create();
                autoAction.show();
            } else {
                Toast.makeText(getActivity(), Sentmessage, Toast.LENGTH_SHORT).show();
                new ReadOutbox().execute();
            }
        }
    }

    /**
     * Fetches sent messages into the Sent arrays, then builds one three-line row per message and
     * installs the long-press delete handler.
     */
    public class ReadOutbox extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                JSONArray json = request.array(SentURL, postParameters, getActivity());
                SentaLen = json.length();
                for (int i = 0; i < SentaLen; i++) {
                    JSONObject c = json.getJSONObject(i);
                    SentmessID[i] = c.getInt("id");
                    Senttime[i] = c.getString("time");
                    // Bodies arrive Base64-encoded and are decoded as UTF-8. Recipient name, time
                    // and ids are stored exactly as the server sends them.
                    byte[] data = Base64.decode(c.getString("message"), Base64.DEFAULT);
                    Sentmessages[i] = new String(data, "UTF-8");
                    SentplayerName[i] = c.getString("nameto");
                    SentidArray[i] = c.getInt("idto");
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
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
            if (!success) {
                final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadOutbox().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
                AlertDialog ad = autoAction.create();
                autoAction.show();
            } else {
                // SimpleAdapter binds each map's line1, line2 and line3 to line_a, line_b and
                // line_c of my_two_lines. Each row therefore shows recipient, body and time.
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                for(int i = 0; i < SentaLen; i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put("line1", SentplayerName[i]);
                    temp.put("line2", Sentmessages[i]);
                    temp.put("line3", Senttime[i]);
                    list.add(temp);
                }
                SimpleAdapter sa = new SimpleAdapter(getActivity(), list, R.layout.my_two_lines,
                        new String[] {"line1", "line2", "line3"},
                        new int[] {R.id.line_a, R.id.line_b, R.id.line_c});
                SentchatLayout.setAdapter(sa);
                // Each load installs a new listener that replaces the previous one, so the handler
                // always reads the arrays from the latest load.
                SentchatLayout.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
                        // SimpleAdapter uses a row's position as its id, so id indexes the arrays
                        // directly: long-pressing the third row sets SentmessageID to
                        // SentmessID[2]. This parameter shadows the fragment's id field, and the
                        // player id is left untouched.
                        SentmessageID = SentmessID[(int) id];
                        final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                        autoAction.setTitle("Delete Message?");
                        autoAction.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                                alert.show();
                                new ReadDeleteSent().execute();
                            }
                        });
                        autoAction.setNegativeButton("No",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int which) {
                            }
                        });
                        AlertDialog ad = autoAction.create();
                        autoAction.show();
                        // Returning true consumes the long-press so no ordinary click follows it.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Deletes every inbox message, then reloads the inbox without a toast. The reply goes into
     * message, the same field ReadSend posts as the outgoing reply.
     */
    public class ReadDeleteAll extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                JSONObject json = request.object(URLDeleteAll, postParameters, getActivity());
                message = json.getString("message");
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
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
            if (!success) {
                final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadDeleteAll().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog ad = autoAction.create();
                autoAction.show();
            } else {
                new ReadInbox().execute();
            }
        }
    }

    /**
     * Deletes the inbox message whose id the long-press handler stored in messageID, toasts the
     * reply and reloads the inbox.
     */
    public class ReadDelete extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("messageid", String.valueOf(messageID));
                JSONObject json = request.object(URLDelete, postParameters, getActivity());
                message = json.getString("message");
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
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
            if (!success) {
                final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadDelete().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog ad = autoAction.create();
                autoAction.show();
            } else {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                new ReadInbox().execute();
            }
        }
    }

    /**
     * Sends message, already Base64-encoded by the Send button handler, to the player in playerID.
     * It toasts the server status and then reloads the inbox, not the Sent list.
     */
    public class ReadSend extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("sendto", String.valueOf(playerID));
                // message must be set before execute(). A Retry resends whatever the field holds
                // at the moment Retry is pressed.
                postParameters.put("message", message);
                JSONObject json = request.object(URLSend, postParameters, getActivity());
                status = json.getString("message");
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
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
            if (!success) {
                final AlertDialog.Builder autoAction=new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadSend().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog ad = autoAction.create();
                autoAction.show();
            } else {
                Toast.makeText(getActivity(), status, Toast.LENGTH_SHORT).show();
                new ReadInbox().execute();
            }
        }
    }

    /**
     * Fetches received messages into the inbox arrays, then fills chatLayout and wires
     * tap-to-reply and long-press-to-delete.
     */
    public class ReadInbox extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                JSONArray json = request.array(URL, postParameters, getActivity());
                // aLen limits both this loop and the row loop below. An empty array gives 0 and an
                // empty list.
                aLen = json.length();
                for (int i = 0; i < aLen; i++) {
                    JSONObject c = json.getJSONObject(i);
                    byte[] data = Base64.decode(c.getString("message"), Base64.DEFAULT);
                    messages[i] = new String(data, "UTF-8");
                    playerName[i] = c.getString("namefrom");
                    messID[i] = c.getInt("id");
                    time[i] = c.getString("time");
                    idArray[i] = c.getInt("idfrom");
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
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
            // Cancel finishes the activity, the same as for the other list loads.
            if (!success) {
                final AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert.show();
                        new ReadInbox().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });
                AlertDialog ad = autoAction.create();
                autoAction.show();
            } else {
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                for(int i = 0; i < aLen; i++) {
                    HashMap<String, String> temp = new HashMap<String, String>();
                    temp.put("line1", playerName[i]);
                    temp.put("line2", messages[i]);
                    temp.put("line3", time[i]);
                    list.add(temp);
                }
                // Any NullPointerException while building the adapter or attaching listeners is
                // swallowed, and the list keeps its previous state. This happens, for instance,
                // when the fragment is detached and getActivity() returns null.
                try {
                    SimpleAdapter sa = new SimpleAdapter(getActivity(), list, R.layout.my_two_lines,
                            new String[]{"line1", "line2", "line3"},
                            new int[]{R.id.line_a, R.id.line_b, R.id.line_c});
                    chatLayout.setAdapter(sa);
                    chatLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            LayoutInflater inflater = (LayoutInflater)
                                    mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            // A fresh reply layout is inflated per tap, so etMessage and bSend
                            // always point at the dialog now shown.
                            View layout2 = inflater.inflate(R.layout.messagereply, null);
                            etMessage = (EditText) layout2.findViewById(R.id.etMessageReply);
                            bSend = (Button) layout2.findViewById(R.id.bMessageReply);
                            final AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                            autoAction.setView(layout2);
                            // id equals the row position, so tapping row 0 titles the dialog with
                            // playerName[0] and targets idArray[0].
                            autoAction.setTitle("Reply to " + playerName[(int) id]);
                            // show() both builds and displays the dialog. ad is kept so the Send
                            // handler can close it.
                            final AlertDialog ad = autoAction.show();
                            // ReadSend later posts this value as sendto.
                            playerID = idArray[(int) id];
                            bSend.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View v) {
                                    alert.show();
                                    // The text is converted to UTF-8 bytes before encoding, so
                                    // non-ASCII characters round-trip through the server's Base64
                                    // field.
                                    byte[] data = null;
                                    try {
                                        data = etMessage.getText().toString().getBytes("UTF-8");
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                    // the server expects the message body Base64-encoded
                                    message = Base64.encodeToString(data, Base64.DEFAULT);
                                    // The reply dialog closes before the request starts. If
                                    // sending fails, ReadSend's error dialog offers Retry with the
                                    // same encoded message.
                                    ad.cancel();
                                    new ReadSend().execute();
                                }
                            });
                        }
                    });
                    chatLayout.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, final long id) {
                            // Long-pressing row i stores messID[i], which ReadDelete then posts as
                            // messageid.
                            messageID = messID[(int) id];
                            final AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                            autoAction.setTitle("Delete Message?");
                            autoAction.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alert.show();
                                    new ReadDelete().execute();
                                }
                            });
                            autoAction.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            AlertDialog ad = autoAction.create();
                            autoAction.show();
                            // Returning true consumes the long-press, so the tap-to-reply handler
                            // does not also fire.
                            return true;
                        }
                    });
                } catch (NullPointerException e) {

                }
            }
        }
    }

}
