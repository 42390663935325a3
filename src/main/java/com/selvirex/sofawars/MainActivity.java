/*
 * Hosts the game's sections as fragments swapped into one frame by the button row, and opens the
 * password and settings screens as separate activities. The Messages and Gang buttons take their
 * colour from flags in a preferences file named after the push service. Those flags are read again
 * on resume, on each "menu" broadcast and after each navigation.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Main screen: a row of buttons above the fragment frame. Messages and Gang turn yellow while the
 * push service's flags mark something new for them.
 */
public class MainActivity extends Activity {

    Button bMessages, bGang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bMessages = (Button) findViewById(R.id.bMainMessages);
        bGang = (Button) findViewById(R.id.bMainGang);
        // Only a first creation shows the dashboard; after recreation the fragment manager
        // restores whatever fragment the frame held.
        if (savedInstanceState == null)
            show(new NewDashboard());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed and paired with the unregister in onPause. The check here
        // picks up flags that changed while the screen was away.
        registerReceiver(menuReceiver, new IntentFilter("menu"));
        checkprefs();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(menuReceiver);
    }

    private BroadcastReceiver menuReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkprefs();
        }
    };

    /**
     * Called from the buttons' android:onClick in activity_main.
     */
    public void navigate(View view) {
        switch (view.getId()) {
            case R.id.bMainDashboard: show(new NewDashboard()); break;
            case R.id.bMainHeadquarters: show(new Headquarters()); break;
            case R.id.bMainWorld: show(new NewWorld()); break;
            case R.id.bMainMessages: show(new NewMessages()); break;
            case R.id.bMainSearch: show(new PlayerSearch()); break;
            case R.id.bMainGang: show(new GangCheck()); break;
            case R.id.bMainLeaderboard: show(new Lb()); break;
            case R.id.bMainWeekly: show(new WeeklyLeaderboard()); break;
            case R.id.bMainGangLb: show(new GangLb()); break;
            case R.id.bMainGangWeekly: show(new GangWeeklyLeaderboard()); break;
            // These two start activities and leave the frame's fragment as it was. An id not
            // listed changes nothing but still reaches the colour check below.
            case R.id.bMainPassword: startActivity(new Intent(this, ChangePassword.class)); break;
            case R.id.bMainSettings: startActivity(new Intent(this, Settings.class)); break;
        }
        // NewMessages clears its flags in onCreateView, so the new fragment is built first and
        // the buttons are coloured afterwards.
        getFragmentManager().executePendingTransactions();
        checkprefs();
    }

    private void show(Fragment fragment) {
        // replace removes the frame's current fragment, so each press leaves a single section
        // showing.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    private void checkprefs() {
        SharedPreferences prefs = getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE);
        // Either flag lights the button; mark sets it back to white only when both flags are
        // false.
        mark(bMessages, prefs.getBoolean("NewMessage", false) || prefs.getBoolean("NewInvite", false));
        mark(bGang, prefs.getBoolean("NewApplication", false) || prefs.getBoolean("NewGangChat", false));
    }

    private void mark(Button button, boolean highlight) {
        button.setTextColor(highlight ? Color.YELLOW : Color.WHITE);
    }

}
