/*
 * Shows a form for naming a new gang and sends the request to the server. The click handler
 * encodes the typed name and, if the result is not empty, starts ReadCreate, which sends it with
 * the id and auth loaded in onCreateView and keeps the server's message. On failure the user can
 * retry; otherwise the message is toasted and, only when it reads "Gang Created", the keyboard is
 * hidden and GangCheck replaces this screen to route the player by role.
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGang extends Fragment {

    View rootView;
    EditText etName;
    Button create;
    String name;
    String message;
    String auth;
    int id;
    String URL = "https://www.game-server.example/creategang.php";
    /**
     * Reset to true at the start of each request; any caught exception sets it false so
     * onPostExecute shows the retry dialog.
     */
    boolean success = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.creategang, container, false);
        SQLDb2 db = new SQLDb2(getActivity());
        db.open();
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();
        etName = (EditText)rootView.findViewById(R.id.etCreateGangName);
        create = (Button)rootView.findViewById(R.id.bCreateGang);
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] data = null;
                try {
                    data = etName.getText().toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The name is sent as Base64 of its UTF-8 bytes, and the empty check below tests
                // this encoded text, so a name of only spaces, for example one space encoding to
                // IA==, still passes and is sent.
                name = Base64.encodeToString(data, Base64.DEFAULT);
                if (!name.trim().isEmpty()){
                    new ReadCreate().execute();
                } else {
                    Toast.makeText(getActivity(),
                            "Please enter a gang name!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    public class ReadCreate extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            success = true;
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                postParameters.put("name", name);
                JSONObject response = request.object(URL, postParameters, getActivity());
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
            if (!success) {
                AlertDialog.Builder autoAction = new AlertDialog.Builder(getActivity());
                autoAction.setTitle("An error occurred!");
                autoAction.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry sends the same encoded name again, since name only changes when
                        // the create button is pressed.
                        new ReadCreate().execute();
                    }
                });
                autoAction.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                autoAction.create();
                autoAction.show();
            } else {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                // The exact server text decides the switch; any other message is only toasted and
                // the form stays open for another attempt.
                if (message.equals("Gang Created")) {
                    // The keyboard is closed first so it does not stay over the next screen; with
                    // no focused view there is nothing to hide.
                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    // GangCheck queries the gang state again and replaces itself with the menu
                    // matching the new membership.
                    Fragment fragment = new GangCheck();
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.content_frame,
                            fragment).commit();
                }
            }
        }
    }

}
