/*
 * Shows a screen where the player types a name, sends it with stored credentials to a search
 * endpoint on a background task, and lists each returned character as a tappable line that opens
 * that character's profile. The Enter key and the search button run the same steps: read the box,
 * reject empty text, show the loading dialog, clear old results, then start a ReadSearch.
 * Credentials are read once when the view is built and reused by every search. Results pass from
 * the background thread to the UI thread through the shared names, IDs, aLen and success fields,
 * so onPostExecute relies on doInBackground having filled them first.
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerSearch extends Fragment{

    String URL = "https://www.game.example/playersearch.php";
    EditText searchBox;
    String searchTerm;
    Button bSearch;
    LinearLayout layoutResults;
    /**
     * These three arrays have a fixed capacity of 1000, so a response with more entries throws an
     * index error inside doInBackground, which the general catch turns into success = false.
     */
    TextView[] entries = new TextView[1000];
    String[] names = new String[1000];
    int[] IDs = new int[1000];
    /**
     * Shared between doInBackground and onPostExecute; any exception in doInBackground clears
     * it.
     */
    boolean success = true;
    /**
     * Number of entries in the last response; onPostExecute loops over only this many slots, so
     * stale names left by a longer earlier search are never shown.
     */
    int aLen;
    /**
     * Credentials sent with every search, loaded from SQLDb2 in onCreateView.
     */
    String auth;
    int id;
    View layout;
    /**
     * Loading dialog shown before each search and cancelled in onPostExecute whether the search
     * succeeded or not.
     */
    AlertDialog alert;
    AlertDialog.Builder builder;
    Context mContext;
    LayoutInflater loadingInflater;
    View rootView;


    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.playersearch, container, false);
        searchBox = (EditText) rootView.findViewById(R.id.etSearchText);
        // Single-line text input with an Enter action labelled Search; the key listener below
        // catches the Enter key itself.
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        searchBox.setImeActionLabel("Search",KeyEvent.KEYCODE_ENTER);
        searchBox.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only the key-down half of Enter starts a search, so one press sends one request;
                // the key-up falls through and returns false. Every Enter key-down is consumed,
                // including the empty-text case.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchTerm = searchBox.getText().toString();
                    if(searchTerm.equals("")){
                        Toast.makeText(getActivity(), "Please enter some text!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        alert.show();
                        // Old result views are cleared before the task starts, so a new search
                        // never appends to the previous list.
                        layoutResults.removeAllViews();
                        new ReadSearch().execute();
                    }
                    handled = true;
                }
                return handled;
            }
        });
        bSearch = (Button) rootView.findViewById(R.id.bPlayerSearch);
        layoutResults = (LinearLayout) rootView.findViewById(R.id.layoutSearchResults);
        // Reads the stored auth string and id, each with argument 1, and closes the database
        // straight away; both values then stay fixed for the life of this view.
        SQLDb2 db = new SQLDb2(getActivity());
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();
        mContext = getActivity();
        loadingInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loading layout is inflated with no parent because it becomes the dialog's own
        // content.
        layout = loadingInflater.inflate(R.layout.loading, null);
        builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        alert = builder.create();
        bSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchTerm = searchBox.getText().toString();
                if(searchTerm.equals("")){
                    Toast.makeText(getActivity(), "Please enter some text!", Toast.LENGTH_SHORT).show();
                }
                else {
                    alert.show();
                    layoutResults.removeAllViews();
                    new ReadSearch().execute();
                }
            }
        });
        return rootView;
    }

    public class ReadSearch extends AsyncTask<String, Integer, String> {  // Runs the player search and lists the matches.
        @Override
        protected String doInBackground(String... params) {
            // Reset at the start so a failure from an earlier run does not carry over.
            success = true;
            try{
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<String, Object>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("search", searchTerm);
                // Posts id, auth and the search term; a null response would fail at length() and
                // land in the general catch below.
                JSONArray response = request.array(URL,postParameters,getActivity());
                aLen = response.length();
                for (int i = 0; i < aLen; i++){
                    JSONObject profile = response.getJSONObject(i);
                    // Each element must carry both character and id; a missing key throws
                    // JSONException and the whole search reports an error rather than a partial
                    // list.
                    names[i] = profile.getString("character");
                    IDs[i] = profile.getInt("id");
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (JSONException e) {
                e.printStackTrace();
                success = false;
            } catch (Exception e){
                success = false;
            }
            return null;
        }
        @Override
        protected void onPostExecute(String result) {
            // The loading dialog closes first, in both branches.
            alert.cancel();
            if (!success){
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry repeats the search with the current searchTerm field; the results
                        // layout needs no clearing because the failed run added nothing to it.
                        success = true;
                        new ReadSearch().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                autoAction.create();
                autoAction.show();
            }
            else {
                // An empty array gives aLen 0, so only the toast shows and the loop below adds
                // nothing.
                if(aLen == 0){
                    Toast.makeText(getActivity(), "No Players Found", Toast.LENGTH_SHORT).show();
                }
                for (int i = 0; i < aLen; i++){
                    entries[i] = new TextView(getActivity());
                    entries[i].setText(names[i]);
                    entries[i].setTextAppearance(getActivity(), android.R.style.TextAppearance_Large);
                    // The character id rides on the view's tag so the click handler can read it
                    // back from the clicked view; for example, tag 42 opens NewProfile with the
                    // extra id 42.
                    entries[i].setTag(IDs[i]);
                    layoutResults.addView(entries[i]);
                    entries[i].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int pID = (Integer) v.getTag();
                            Bundle extras = new Bundle();
                            extras.putInt("id", pID);
                            Intent intent = new Intent(getActivity(), NewProfile.class);
                            intent.putExtras(extras);
                            startActivity(intent);
                        }
                    });
                }
            }
        }
    }
}
