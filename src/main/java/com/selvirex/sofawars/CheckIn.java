/*
 * Runs a one-shot check-in with the game server. Each start loads the saved id and auth from
 * SQLDb2, then a background ReadCheck task sends them to the check-in URL and keeps the reply
 * text, and the service stops when the task ends.
 */
package com.selvirex.sofawars;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class CheckIn extends Service{

    String URLCheck = "https://www.game-server.example/checkin.php";
    int id;
    String auth;
    String response;
    Context context;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        SQLDb2 db = new SQLDb2(this);
        db.open();
        // Both fields are set here on the main thread before the task starts, so doInBackground
        // reads settled values.
        auth = db.getAuth(1);
        id = db.getID(1);
        db.close();
        new ReadCheck().execute();
    }

    public class ReadCheck extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // Any failure is only printed; doInBackground returns null either way, so
            // onPostExecute still runs and the service still stops.
            try {
                Requests request = new Requests();
                Map<String, Object> postParameters = new HashMap<>();
                postParameters.put("id", String.valueOf(id));
                postParameters.put("auth", auth);
                response = request.string(URLCheck, postParameters, CheckIn.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * The service stops itself once the request has ended.
         */
        protected void onPostExecute(String result) {
            stopSelf();
        }

    }

}
