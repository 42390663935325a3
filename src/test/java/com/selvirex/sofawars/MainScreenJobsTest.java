/*
 * Runs Robolectric tests on the main screen of MainActivity against the harness server. Each test
 * registers players with an HQ and builds game state through direct server calls. It then opens
 * the main screen and checks what the dashboard, attack feed, menu buttons and world map show. A
 * push is simulated by broadcasting the "pushy.me" intent, then building the service it started
 * and calling onHandleIntent by hand. Small helpers read view text, read progress-ring fields by
 * reflection, and fetch the world map by idling the main looper until its callback has run.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MapStyleOptions;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenJobsTest extends AppHarness {

    /**
     * The cast fails at runtime if the id belongs to a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Delivers a push as Pushy does and runs the service it starts. */
    private void push(String message) {
        app.sendBroadcast(new Intent("pushy.me").putExtra("message", message));
        // Idling the main looper lets the registered receiver handle the broadcast, and that
        // receiver is what starts the service recorded below.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records started services, so the service is built from the recorded
        // intent and its work is run synchronously on this thread.
        Robolectric.buildService(GcmIntentServicePushy.class, started).create().get().onHandleIntent(started);
        settle();
    }

    /** Places a level-1 dealer at the player's HQ and returns its id. */
    private int place(Player player) throws Exception {
        call("place.php", as(player, "latitude", "51.5", "longitude", "-0.12", "type", "1", "place", "1"));
        JSONArray dealers = call("headquarters.php", as(player)).getJSONArray("dealers");
        // The last entry is taken as the new dealer, so this relies on headquarters.php listing
        // dealers in placement order.
        return dealers.getJSONObject(dealers.length() - 1).getInt("id");
    }

    /**
     * Renders a fresh row view with no recycled view and joins its texts, giving strings such as
     * "Ace\nNuked your gang...\n<time>\n".
     */
    private static String feedRow(ListView feed, int position) {
        return texts(feed.getAdapter().getView(position, null, feed));
    }

    /**
     * Reads a private field of the ring view by reflection, so a renamed field fails only when the
     * test runs.
     */
    private static Object ring(Activity main, int id, String field) {
        return ReflectionHelpers.getField(main.findViewById(id), field);
    }

    private static MapStyleOptions mapStyle(Activity main) {
        // A one-element array carries the map out of the anonymous callback.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The callback runs only once the main looper is idled, and map[0] would still be null
        // without this step.
        ShadowLooper.idleMainLooper();
        return map[0].getMapStyle();
    }

    @Test
    public void mainScreenOpensEachEntryAndMarksNews() throws Exception {
        MainActivity main = openMain(registerWithHQ("Navi", 51.5, -0.12));
        assertTrue(shown(main) instanceof NewDashboard);
        // entries and screens are parallel arrays: the button at each index must show the fragment
        // class at the same index.
        int[] entries = {R.id.bMainHeadquarters, R.id.bMainWorld, R.id.bMainMessages, R.id.bMainSearch, R.id.bMainGang,
                R.id.bMainLeaderboard, R.id.bMainWeekly, R.id.bMainGangLb, R.id.bMainGangWeekly, R.id.bMainDashboard};
        Class<?>[] screens = {Headquarters.class, NewWorld.class, NewMessages.class, PlayerSearch.class, CreateGang.class,
                Lb.class, WeeklyLeaderboard.class, GangLb.class, GangWeeklyLeaderboard.class, NewDashboard.class};
        for (int i = 0; i < entries.length; i++) {
            click(main, entries[i]);
            assertEquals(screens[i], shown(main).getClass());
        }
        // Password and Settings start separate activities rather than swapping the shown fragment,
        // so they are checked with next().
        click(main, R.id.bMainPassword);
        assertTrue(next(main) instanceof ChangePassword);
        click(main, R.id.bMainSettings);
        assertTrue(next(main) instanceof Settings);

        Button messages = (Button) main.findViewById(R.id.bMainMessages), gang = (Button) main.findViewById(R.id.bMainGang);
        // A message push turns only the Messages button yellow. The later gang-application push
        // turns Gang yellow, and clicking Messages resets only its own colour.
        push("You have a new message from Bob");
        assertEquals(Color.YELLOW, messages.getCurrentTextColor());
        assertEquals(Color.WHITE, gang.getCurrentTextColor());
        push("Application! Bob wants to join your gang");
        assertEquals(Color.YELLOW, gang.getCurrentTextColor());
        click(main, R.id.bMainMessages);
        assertEquals(Color.WHITE, messages.getCurrentTextColor());
        assertEquals(Color.YELLOW, gang.getCurrentTextColor());
    }

    @Test
    public void dashboardShowsThePlayersStatsAndTheAttacksOnThem() throws Exception {
        Player vic = registerWithHQ("Vic", 51.5, -0.12), ace = registerWithHQ("Ace", 51.5, -0.12),
                cal = registerWithHQ("Cal", 51.5, -0.12);
        // Vic's history: one kill on Cal, one loss to Cal, two losses to Ace's grenade and one to
        // Ace's nuke. That gives 1 kill, 4 deaths and the ranking Ace (3), Cal (1).
        call("creategang.php", as(vic, "name", b64("Sofa Kings")));
        int gangId = call("checkgang.php", as(vic)).getInt("gangid");
        call("attacksingle.php", as(vic, "dealerid", String.valueOf(place(cal))));
        call("attacksingle.php", as(cal, "dealerid", String.valueOf(place(vic))));
        place(vic);
        place(vic);
        call("grenadedrop.php", as(ace, "playerid", String.valueOf(vic.id)));
        place(vic);
        call("nukedrop.php", as(ace, "gang", String.valueOf(gangId)));

        MainActivity main = openMain(vic);
        assertEquals("Vic", text(main, R.id.tvDashName));
        assertEquals("Sofa Kings", text(main, R.id.tvDashGang));
        // Vic placed four level-1 dealers at $5,000 each, stole $10,000 and lost $10,000 + $20,000
        // + $10,000. From $25,000,000 that leaves $24,950,000.
        assertEquals("$24,950,000", text(main, R.id.tvDashMoney));
        assertEquals("1", text(main, R.id.tvDashKills));
        assertEquals("4", text(main, R.id.tvDashDeaths));
        assertEquals("XP - 101", text(main, R.id.tvDashXP));
        assertEquals("Top Deaths - Ace (3) Cal (1) ", text(main, R.id.tvTopKills));
        assertEquals(1450, ring(main, R.id.cpEnergy, "progress"));
        assertEquals("1450", ring(main, R.id.cpEnergy, "title"));
        assertEquals("1", ring(main, R.id.cpProgress, "title"));
        assertEquals(1023, ring(main, R.id.cpProgress, "max"));
        assertEquals(100, ring(main, R.id.cpProgress, "progress"));

        ListView feed = (ListView) main.findViewById(R.id.lvFeed);
        // The feed lists newest first: the nuke, then the grenade, then Cal's kill. Each row ends
        // with a "yyyy-mm-dd hh:mm" line.
        assertEquals(3, feed.getAdapter().getCount());
        String time = "\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n";
        assertTrue(feedRow(feed, 0).matches("Ace\nNuked your gang, you lost 1 dealers and \\$10000" + time));
        assertTrue(feedRow(feed, 1).matches("Ace\nDropped a grenade on you killing 2 and taking \\$20000" + time));
        assertTrue(feedRow(feed, 2).matches("Cal\nKilled your dealer and stole \\$10000" + time));

        // Clicking a feed row opens the profile of the player named in it, passed as the "id"
        // extra.
        feed.performItemClick(feed.getAdapter().getView(2, null, feed), 2, feed.getItemIdAtPosition(2));
        Activity profile = next(main);
        assertEquals(cal.id, profile.getIntent().getIntExtra("id", 0));
        assertEquals("Cal", text(profile, R.id.tvProfName));

        // Clicking the gang name opens the gang profile with the gang id as the "gang" extra. That
        // screen shows the name followed by the U+2460 character.
        click(main, R.id.tvDashGang);
        Activity gang = next(main);
        assertEquals(gangId, gang.getIntent().getIntExtra("gang", 0));
        assertEquals("Sofa Kings\u2460", text(gang, R.id.tvGangProfileName));
    }

    @Test
    public void ungangedPlayerWithNoAttacksGetsTheFeedReloadedByAnAttackPush() throws Exception {
        Player solo = registerWithHQ("Solo", 51.5, -0.12), raider = registerWithHQ("Raider", 51.5, -0.12);
        int dealer = place(solo);
        MainActivity main = openMain(solo);
        // A player with no gang sees "unganged", and clicking that label starts nothing.
        assertEquals("unganged", text(main, R.id.tvDashGang));
        click(main, R.id.tvDashGang);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("No deaths registered this week!", text(main, R.id.tvTopKills));
        ListView feed = (ListView) main.findViewById(R.id.lvFeed);
        assertEquals(0, feed.getAdapter().getCount());

        // The kill is made on the server first, so the only thing that can change the shown feed
        // is the push that follows.
        call("attacksingle.php", as(raider, "dealerid", String.valueOf(dealer)));
        push("Attack! Raider killed your dealer");
        assertEquals(1, feed.getAdapter().getCount());
        assertTrue(feedRow(feed, 0).startsWith("Raider\nKilled your dealer and stole $10000\n"));
    }

    @Test
    public void dashboardAndFeedShowTheErrorDialogWhenAReplyLacksAField() throws Exception {
        MainActivity main = openMain(registerWithHQ("Gap", 51.5, -0.12));
        ListView feed = (ListView) main.findViewById(R.id.lvFeed);
        // An array holding one empty object lacks every field a feed row needs. Parsing it must
        // raise the error dialog and leave the feed empty.
        replying("[{}]");
        app.sendBroadcast(new Intent("feed"));
        settle();
        assertErrorShown();
        assertEquals(0, feed.getAdapter().getCount());

        replying("{}");
        click(main, R.id.bMainDashboard);
        assertErrorShown();
        // Normal replies are restored before the positive button is pressed, so the retry it
        // triggers reloads the dashboard with real data.
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Gap", text(main, R.id.tvDashName));
    }

    @Test
    public void topLevelPlayerDashboardShowsLevel10() throws Exception {
        Player top = registerWithHQ("Topper", 51.5, -0.12);
        // The added 10,000,000,000 exceeds int range, hence the long. With the starting 1 it shows
        // as 10,000,000,001, and the level ring's title is 10.
        server.addXp(top.id, 10000000000L);
        MainActivity main = openMain(top);
        assertEquals("XP - 10,000,000,001", text(main, R.id.tvDashXP));
        assertEquals("10", ring(main, R.id.cpProgress, "title"));
    }

    @Test
    public void nightModeSetInSettingsGivesTheWorldMapItsNightStyle() throws Exception {
        MainActivity main = openMain(registerWithHQ("Owl", 51.5, -0.12));
        click(main, R.id.bMainWorld);
        assertNull(mapStyle(main));

        click(main, R.id.bMainSettings);
        PreferenceActivity settings = (PreferenceActivity) next(main);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The night-mode row is found by comparing each list item with the preference object
            // itself. Clicking that row toggles the stored boolean.
            if (list.getAdapter().getItem(i) == settings.findPreference("cbNightMode")) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("cbNightMode", false));

        click(main, R.id.bMainWorld);
        // The "\A" delimiter makes Scanner return the whole raw resource as one token, and the map
        // style must equal it exactly.
        String night = new Scanner(app.getResources().openRawResource(R.raw.mapstyle_night), "UTF-8").useDelimiter("\\A").next();
        assertEquals(night, mapStyle(main).getStyle());
    }
}
