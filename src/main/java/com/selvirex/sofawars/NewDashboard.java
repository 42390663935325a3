/*
 * Loads and shows the player's dashboard: name, gang, money, kills, deaths, XP, a level gauge, an
 * energy gauge, a weekly top-deaths ticker and a list of attacks on the player. onCreateView reads
 * the stored id and auth, finds the views, sizes the gauge text from screen width and rotation,
 * fills the XP threshold table and builds a loading dialog. onResume registers for "feed"
 * broadcasts, saves the list's scroll position, shows the dialog and starts ReadDash. ReadDash's
 * onPostExecute fills the views and chains ReadFeed, which fills the list. Both tasks store
 * results in this fragment's fields from the background thread, read them back in onPostExecute
 * and share the success flag.
 */
package com.selvirex.sofawars;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewDashboard extends Fragment{

    /**
     * URLFeed answers with the JSON array read by ReadFeed, URL with the JSON object read by
     * ReadDash; both requests send the stored id and auth.
     */
    String URLFeed = "https://www.game-server.example/feed.php";
    String URL = "https://www.game-server.example/dashboard.php";

    JSONObject response; View rootView;
    LayoutInflater loadingInflater; Context mContext;
    /**
     * ret is set true in onResume so that ReadFeed scrolls the list back to the saved position
     * after it reloads.
     */
    ListView lvFeed; String auth; int id; boolean ret = false;
    /**
     * top and bottom hold the list's visible range as captured in onResume. success is set by
     * whichever task last ran doInBackground and is read in its onPostExecute.
     */
    int top, bottom; boolean success = true;
    /**
     * loaded is false while ReadFeed runs and becomes true only after a successful fill, which
     * gates the broadcast receiver.
     */
    CircularProgressBar cpEnergy, cpProgress; boolean loaded = false;
    TextView tvName, tvGang, tvMoney, tvKills, tvDeaths, tvXP, tvTopKills;
    AlertDialog.Builder builder; AlertDialog alert; View layout; String character;
    /**
     * tLen and fLen are the entry counts of the last responses and bound every later read of the
     * arrays below.
     */
    String gang; int gangid, level, energy, kills, deaths, fLen, tLen; long money, xp;
    int[] topkills = new int[5]; String[] tkNames = new String[5]; int[] cash = new int[250];
    /**
     * Parallel arrays: index i of playerName, playerID, cash, time, feedKills, nuke and grenade
     * together describe feed row i. levels is indexed by level number.
     */
    String[] playerName = new String[250]; int[] playerID = new int[250]; long[] levels = new long[11];
    String[] time = new String[250]; int[] feedKills = new int[250]; boolean[] nuke = new boolean[250], grenade = new boolean[250];

    @Override
    public void onResume() {
        // onCreateView has already run by now, so lvFeed and alert exist when they are used below.
        super.onResume();

        // Registered here and unregistered in onStop, so broadcasts are handled only while the
        // fragment is running.
        this.getActivity().registerReceiver(this.mMessageReceiver, new IntentFilter("feed"));

        // The position is saved before the reload replaces the adapter, which would otherwise put
        // the list back at the top.
        top = lvFeed.getFirstVisiblePosition();
        bottom = lvFeed.getLastVisiblePosition();
        ret = true;

        // ReadDash chains ReadFeed, so each resume refreshes both the stats and the feed.
        alert.show(); new ReadDash().execute();
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            this.getActivity().unregisterReceiver(this.mMessageReceiver);
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives while a feed load is running, or after a failed one, is
            // ignored because loaded is false.
            if (loaded)
                new ReadFeed().execute();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dashboard, container, false);

        // The local database supplies the id and auth from row 1; both are sent with every request
        // below.
        SQLDb2 db = new SQLDb2(inflater.getContext());
        db.open();
        auth = db.getAuth(1) ;
        id = db.getID(1) ;
        db.close();

        tvName = (TextView)rootView.findViewById(R.id.tvDashName);
        tvGang = (TextView)rootView.findViewById(R.id.tvDashGang);
        tvMoney = (TextView)rootView.findViewById(R.id.tvDashMoney);
        tvKills = (TextView)rootView.findViewById(R.id.tvDashKills);
        tvDeaths = (TextView)rootView.findViewById(R.id.tvDashDeaths);
        tvXP = (TextView)rootView.findViewById(R.id.tvDashXP);
        tvTopKills = (TextView)rootView.findViewById(R.id.tvTopKills);

        cpEnergy = (CircularProgressBar) rootView.findViewById(R.id.cpEnergy);
        // The energy gauge runs from 0 to 1500; its value comes from the "health" field of the
        // dashboard response.
        cpEnergy.setMax(1500);
        cpProgress = (CircularProgressBar) rootView.findViewById(R.id.cpProgress);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Worked sizes: a 1080-pixel-wide portrait screen gives titles of 1080/24 = 45 and
        // subtitles of 1080/36 = 30. A 1920-wide landscape screen gives 53 and 43.
        int width = size.x;

        String orientation = getRotation(getActivity());

        // Both portrait rotations share sizes. Both landscape strings fall to the else branch,
        // whose larger divisors offset the wider width.
        if(orientation.equals("portrait")) {
            cpEnergy.setTitleSize(width / 24);
            cpProgress.setTitleSize(width / 24);
            cpEnergy.setSubTitleSize(width / 36);
            cpProgress.setSubTitleSize(width / 36);
        } else if(orientation.equals("reverse portrait")) {
            cpEnergy.setTitleSize(width / 24);
            cpProgress.setTitleSize(width / 24);
            cpEnergy.setSubTitleSize(width / 36);
            cpProgress.setSubTitleSize(width / 36);
        } else {
            cpEnergy.setTitleSize(width / 36);
            cpProgress.setTitleSize(width / 36);
            cpEnergy.setSubTitleSize(width / 44);
            cpProgress.setSubTitleSize(width / 44);
        }

        lvFeed = (ListView) rootView.findViewById(R.id.lvFeed);

        // The threshold table must be filled before ReadDash's onPostExecute indexes it;
        // onCreateView runs before onResume, which keeps that order.
        initialiseLevels();

        loadingInflater = (LayoutInflater)inflater.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This single dialog is shown before each request and cancelled in that task's
        // onPostExecute.
        layout = loadingInflater.inflate(R.layout.loading, null);
        builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        alert = builder.create();

        this.getActivity().setTitle("Dashboard");

        return rootView;
    }

    public String getRotation(Context context){
        final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        String orientation;
        // ROTATION_270, and any other value, falls to the default and maps to "reverse landscape".
        switch(rotation){
            case Surface.ROTATION_0:
                orientation="portrait";break;
            case Surface.ROTATION_90:
                orientation="landscape";break;
            case Surface.ROTATION_180:
                orientation="reverse portrait";break;
            default:
                orientation="reverse landscape";break;
        }
        return orientation;
    }

    public class ReadDash extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            // Reset on each run so that an earlier failure does not carry over into this attempt.
            success = true;
            try {

                Requests req = new Requests();

                Map<String, Object> args = new HashMap<>();
                args.put("id", String.valueOf(id));
                args.put("auth", auth);
                JSONObject response = req.object(URL, args, getActivity());

                character = response.getString("character");
                // The gang name arrives Base64-encoded and is decoded to UTF-8 text.
                byte[] data = Base64.decode(response.getString("gang"), Base64.DEFAULT);
                gang = new String(data, "UTF-8");
                gangid = response.getInt("gangid");
                level = response.getInt("level");
                money = response.getLong("money");
                kills = response.getInt("kills");
                deaths = response.getInt("deaths");
                xp = response.getLong("xp");
                energy = response.getInt("health");

                // Top-death entries fill the first tLen slots of topkills and tkNames, in response
                // order.
                JSONArray tk = response.getJSONArray("topkills"); tLen = tk.length();
                for (int i = 0; i < tLen; i++) {
                    JSONObject tko = tk.getJSONObject(i);
                    topkills[i] = tko.getInt("kills");
                    tkNames[i] = tko.getString("name");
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
            // The dialog is dismissed before the early return so it is not left on screen.
            alert.cancel();
            // The player left this screen while the request ran, so there is nothing left to update.
            if (getActivity() == null) return;

            if(!success){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("An error occurred!");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry swaps in a fresh NewDashboard, which reruns the whole lifecycle
                        // and both loads.
                        Fragment fragment = new NewDashboard();
                        FragmentManager fragmentManager = getFragmentManager();
                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the hosting activity.
                        getActivity().finish();
                    }
                });

                builder.create();
                builder.show();
            } else {

                tvName.setText(character);

                // When the gang is empty, no click listener is set; otherwise tapping the name
                // opens GangProfile with the gang id under "gang".
                if (gang.equals("")) {
                    tvGang.setText("unganged");
                } else {
                    tvGang.setText(gang);
                    tvGang.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent openIntent = new Intent(v.getContext(), GangProfile.class);
                            Bundle b = new Bundle();
                            b.putInt("gang", gangid);
                            openIntent.putExtras(b);
                            startActivity(openIntent);
                        }
                    });
                }

                // Progress is measured within the current level: the bar spans from this level's
                // threshold to the next. For example, at level 3 with 100000 XP, the max is
                // 1048576 - 59049 = 989527 and the progress is 100000 - 59049 = 40951. Level 10 is
                // the table's last, so it has no next threshold and its bar has a maximum of 0.
                long cLevel = (levels[Math.min(level + 1, 10)] - levels[level]); long nLevel = (xp - levels[level]);

                // scale high levels down so the values fit the int progress bar
                if (level > 7) {
                    // Level 8's span is 3486784401 - 1073741824 = 2413042577, more than
                    // Integer.MAX_VALUE, so it becomes 2413042. Level 7's span of 791266575 still
                    // fits and is left unscaled.
                    cLevel = cLevel / 1000; nLevel = nLevel / 1000;
                }

                cpProgress.setMax((int) cLevel);
                cpProgress.setProgress((int) nLevel);

                cpProgress.setTitle(String.valueOf(level));
                cpProgress.setSubTitle("Level");

                cpEnergy.setProgress(energy);
                cpEnergy.setTitle(String.valueOf(energy));
                cpEnergy.setSubTitle("Energy");

                // For example, two entries give "Top Deaths - A (3) B (1) ". When tLen is 0 the
                // loop adds nothing and the text is replaced below.
                String tk = "Top Deaths - ";
                for(int i = 0; i < tLen; i++){
                    tk += tkNames[i] + " (" + topkills[i] + ") ";
                }
                if(tLen == 0){ tk = "No deaths registered this week!"; }
                tvTopKills.setText(tk); tvTopKills.setSelected(true);

                // The pattern groups digits in threes, so 1234567 is shown as "1,234,567".
                DecimalFormat formatter = new DecimalFormat("#,###,###,###");
                Double dMoney = (double) money; String fMoney = formatter.format(dMoney); tvMoney.setText("$" + fMoney);
                tvKills.setText(String.valueOf(kills));
                tvDeaths.setText(String.valueOf(deaths));
                Double dXp = (double) xp; String fXp = formatter.format(dXp); tvXP.setText("XP - " + fXp);

                // The dialog is shown again for the feed request and is cancelled in ReadFeed's
                // onPostExecute.
                alert.show();
                new ReadFeed().execute();
            }

        }
    }

    public class ReadFeed extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            // Clearing loaded here makes the receiver ignore broadcasts until this load succeeds.
            success = true; loaded = false;
            try {

                Requests req = new Requests();

                Map<String, Object> args = new HashMap<>();
                args.put("id", String.valueOf(id));
                args.put("auth", auth);
                JSONArray response = req.array(URLFeed, args, getActivity());

                fLen = response.length();

                for (int i = 0; i < fLen; i++) {
                    JSONObject fo = response.getJSONObject(i);
                    playerName[i] = fo.getString("name");
                    playerID[i] = fo.getInt("id");
                    cash[i] = fo.getInt("cash");
                    time[i] = fo.getString("time");
                    String nNuke = fo.getString("nuke");
                    // The flags arrive as strings, and only the exact text "true" counts as set.
                    nuke[i] = nNuke.equals("true")?true:false;
                    String nGren = fo.getString("grenade");
                    grenade[i] = nGren.equals("true")?true:false;
                    feedKills[i] = fo.getInt("kills");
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

            alert.cancel();
            // The player left this screen while the request ran, so there is nothing left to update.
            if (getActivity() == null) return;

            if(!success){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("An error occurred!");
                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry reruns only the feed request; the stats already shown stay as they
                        // are.
                        success = true;
                        new ReadFeed().execute();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel leaves the list as it was and loaded false.
                    public void onClick(DialogInterface dialog, int id) {}
                });
                builder.create(); builder.show();
            } else {
                String feedMessage;

                ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();


                // When grenade and nuke are both set, grenade wins; when neither is set, the row
                // is a plain dealer kill.
                for (int i = 0; i < fLen; i++) {
                    if(grenade[i]){
                        feedMessage = "Dropped a grenade on you killing " + feedKills[i] + " and taking $" + cash[i];
                    } else if (nuke[i]){
                        feedMessage = "Nuked your gang, you lost " + feedKills[i] + " dealers and $" + cash[i];
                    } else {
                        feedMessage = "Killed your dealer and stole $" + cash[i];
                    }
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("line1", playerName[i]);
                    map.put("line2", feedMessage);
                    map.put("line3", time[i]);
                    menuItems.add(map);
                }
                if(getActivity() != null) {
                    SimpleAdapter sa = new SimpleAdapter(getActivity(),
                            menuItems,
                            R.layout.my_two_lines,
                            new String[]{"line1", "line2", "line3"},
                            new int[]{R.id.line_a, R.id.line_b, R.id.line_c});

                    lvFeed.setAdapter(sa);

                    lvFeed.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            Bundle b = new Bundle();
                            // SimpleAdapter reports each item's id as its position, so the id
                            // indexes playerID for the tapped row.
                            b.putInt("id", playerID[(int) id]);
                            Intent openIntent = new Intent(v.getContext(), NewProfile.class);
                            openIntent.putExtras(b);
                            startActivity(openIntent);
                        }
                    });

                    if (ret) {
                        // Posting defers the scroll until the list has handled the new adapter;
                        // ret stays true, so every later reload restores top as well.
                        lvFeed.post(new Runnable() {
                            @Override
                            public void run() {
                                lvFeed.setSelection(top);
                            }
                        });
                    }
                }
                // Set only on success, so after a failure feed broadcasts stay ignored until a
                // retry succeeds.
                loaded = true;
            }

        }

    }

    // XP required to reach each level
    public void initialiseLevels(){
        // The index is the level number; levels[0] stays 0. From level 9 the thresholds exceed
        // Integer.MAX_VALUE, so long literals are used.
        levels[1] = 1;
        levels[2] = 1024;
        levels[3] = 59049;
        levels[4] = 1048576;
        levels[5] = 9765625;
        levels[6] = 60466176;
        levels[7] = 282475249;
        levels[8] = 1073741824;
        levels[9] = 3486784401L;
        levels[10] = 10000000000L;
    }

}
