/*
 * Registers the device for push notifications, sends the resulting registration id to the game
 * server, and then moves on to CheckHQ. onCreate reads the stored id and auth and starts
 * RegisterForPushNotificationsAsync. When that registration succeeds, it starts ReadGCM, which
 * posts id, auth and the id together. A successful post opens CheckHQ and finishes this activity,
 * and a failed post offers Retry or Cancel. A registration failure shows the exception text and
 * goes no further.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import me.pushy.sdk.Pushy;

import org.json.JSONException;
import org.json.JSONObject;

public class NewGCMActivity extends Activity {

    JSONObject response; String URL = "https://www.game-server.example/gcmregister.php";
    /**
     * pushyregid is written by the registration task and then read by ReadGCM; starting ReadGCM
     * from that task's onPostExecute keeps this order.
     */
    int id; String auth; boolean success = true; String pushyregid;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gcmload);
        SQLDb2 db = new SQLDb2(this);
        db.open();
        auth = db.getAuth(1) ;
        id = db.getID(1) ;
        db.close();

        new RegisterForPushNotificationsAsync().execute();
    }

    public class ReadGCM extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            // Reset on each attempt so that a retry can succeed after an earlier failure.
            success = true;

            try {

                Requests req = new Requests();

                Map<String, Object> args = new HashMap<>();
                args.put("id", String.valueOf(id));
                args.put("auth", auth);
                args.put("pushy", pushyregid);
                response = req.object(URL, args, NewGCMActivity.this);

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
                AlertDialog.Builder builder = new AlertDialog.Builder(NewGCMActivity.this);
                builder.setTitle("An error occurred!");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry reuses the pushyregid already obtained and does not register
                        // again.
                        new ReadGCM().execute();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
                builder.create();
                builder.show();
            } else {
                Intent loggedIn = new Intent(NewGCMActivity.this, CheckHQ.class);
                startActivity(loggedIn);
                // Finishing removes this screen, so Back from CheckHQ does not return here.
                finish();
            }
        }
    }

    private class RegisterForPushNotificationsAsync extends AsyncTask<Void,Void,Exception> {
        protected Exception doInBackground(Void... params) { try {
                // Pushy.register blocks while it obtains the id, so it runs off the main thread.
                pushyregid = Pushy.register(getApplicationContext());
            }
            catch (Exception exc){ return exc; } return null; }
        /**
         * On failure a toast shows the exception, ReadGCM is never started, and the screen stays
         * on the loading layout.
         */
        protected void onPostExecute(Exception exc) { if (exc != null) { Toast.makeText(getApplicationContext(), exc.toString(), Toast.LENGTH_LONG).show(); return; } new ReadGCM().execute(); }
    }
}
