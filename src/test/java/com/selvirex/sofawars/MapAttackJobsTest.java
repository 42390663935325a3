/*
 * Runs Robolectric tests on the headquarters, world map, player profile and auto-attack screens,
 * driven against the harness server. Each test sets up players, dealers and kills through direct
 * server calls. It then opens a screen and works it through map click, long-click and info-window
 * listeners, option-menu items and dialog buttons. Server faults are injected with replying(...)
 * or serverUp(false), and the tests check that the error dialog appears. They also check that the
 * positive button retries once the server is back and that the negative button leaves the screen
 * usable. Helpers read joined view texts, marker titles, ring fields by reflection and the
 * auto-attack notification, so expected values are compared as single strings.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

public class MapAttackJobsTest extends AppHarness {

    /**
     * The three HQ views in the order text() joins them, so expected strings read
     * "count|bank|collect|".
     */
    private static final int[] HQ_LABELS = {R.id.tvHQDealerCount, R.id.tvHQShowMoney, R.id.bHQCollect};

    @Test
    public void headquartersPlacesCollectsAndRefreshes() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.51, -0.12);
        // Alice kills all 11 of Bob's dealers at $10,000 each and places one level-1 dealer at
        // $5,000. That takes her $25,000,000 bank to $25,105,000.
        place(bob, 11, 51.51, -0.12);
        kill(alice, dealers(bob));
        place(alice, 1, 51.501, -0.12);
        Activity main = openMain(alice);
        click(main, R.id.bMainHeadquarters);
        GoogleMap map = map(main, R.id.map2);
        assertEquals("1/40 Dealers|Bank - $25,105,000|Collect $0|", text(main, HQ_LABELS));
        assertEquals(2, map.getGroundOverlays().size());
        Spinner levels = (Spinner) main.findViewById(R.id.spinner);
        assertEquals(2, levels.getCount());
        assertEquals("Level 1 - 5k", levels.getItemAtPosition(0));
        assertEquals("Level 2 - 10k", levels.getSelectedItem());

        // A click about 0.2 km from the HQ places a dealer at the selected level 2 for $10,000,
        // leaving $25,095,000.
        map.getOnMapClickListener().onMapClick(new LatLng(51.502, -0.12));
        settle();
        assertEquals("2/40 Dealers|Bank - $25,095,000|Collect $0|", text(main, HQ_LABELS));
        assertEquals(240f, map.getGroundOverlays().get(2).getImage().hue, 0);
        // This point is roughly 110 km north of the HQ, beyond the 5 km limit, so the toast shows
        // and neither the screen nor the server gains a dealer.
        map.getOnMapClickListener().onMapClick(new LatLng(52.5, -0.12));
        settle();
        assertEquals("Dealers must be placed within 5 km of your HQ", ShadowToast.getTextOfLatestToast());
        assertEquals("2/40 Dealers", text(main, R.id.tvHQDealerCount));
        assertEquals(2, dealers(alice).size());

        server.advance(120000);
        // Bob's kill takes $10,000 from Alice's bank. The "hq" broadcast is what refreshes the
        // screen with the new count, bank and collectable amount.
        kill(bob, dealers(alice).subList(0, 1));
        app.sendBroadcast(new Intent("hq"));
        settle();
        assertEquals("1/40 Dealers|Bank - $25,085,000|Collect $400|", text(main, HQ_LABELS));
        assertEquals(2, map.getGroundOverlays().size());
        // Collecting moves the shown $400 into the bank and resets the button to $0.
        click(main, R.id.bHQCollect);
        assertEquals("Collected $400", ShadowToast.getTextOfLatestToast());
        assertEquals("1/40 Dealers|Bank - $25,085,400|Collect $0|", text(main, HQ_LABELS));
    }

    @Test
    public void headquartersRecoversAfterFailedPlacement() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12);
        signIn(alice);
        // The controller is kept so that the loop below can pause and resume the activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = controller.get();
        click(main, R.id.bMainHeadquarters);
        Headquarters hq = (Headquarters) main.getFragmentManager().findFragmentById(R.id.content_frame);
        GoogleMap map = map(main, R.id.map2);
        // The first failure is answered with the positive button, which retries the placement now
        // that the server is back. That yields one dealer and closes the fragment's alert.
        failPlacement(map);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1/20 Dealers", text(main, R.id.tvHQDealerCount));
        assertFalse(hq.alert.isShowing());

        // On each pass the failure is dismissed and the dealer is placed on the server directly.
        // The screen is then refreshed by the "hq" broadcast on the first pass and by pause/resume
        // on the second.
        for (int dealers = 2; dealers <= 3; dealers++) {
            failPlacement(map);
            press(AlertDialog.BUTTON_NEGATIVE);
            place(alice, 1, 51.502, -0.12);
            if (dealers == 2) app.sendBroadcast(new Intent("hq"));
            else controller.pause().resume();
            settle();
            assertEquals(dealers + "/20 Dealers", text(main, R.id.tvHQDealerCount));
        }
    }

    @Test
    public void headquartersShowsTheErrorDialogOnBadReplies() throws Exception {
        Activity main = openMain(registerWithHQ("Alice", 51.5, -0.12));
        // An empty object lacks the fields the HQ reply needs. Opening the screen and refreshing
        // it must each show the error dialog.
        replying("{}");
        click(main, R.id.bMainHeadquarters);
        assertErrorShown();
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        replying("{}");
        app.sendBroadcast(new Intent("hq"));
        settle();
        assertErrorShown();
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0/20 Dealers", text(main, R.id.tvHQDealerCount));

        GoogleMap map = map(main, R.id.map2);
        replying("{}");
        map.getOnMapClickListener().onMapClick(new LatLng(51.501, -0.12));
        settle();
        assertErrorShown();
        press(AlertDialog.BUTTON_NEGATIVE);
        // The reply carries a message field holding escaped quotes. The placement must show that
        // message decoded from JSON as a toast instead of the error dialog.
        replying("{\"message\": \"Dealers must stay \\\"near\\\" your HQ\"}");
        map.getOnMapClickListener().onMapClick(new LatLng(51.501, -0.12));
        settle();
        assertEquals("Dealers must stay \"near\" your HQ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void worldLoadsAreasAttacksAndMovesHQ() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.52, -0.1),
                carol = registerWithHQ("Carol", 48.85, 2.35);
        place(alice, 1, 51.501, -0.12);
        place(bob, 1, 51.521, -0.1);
        place(carol, 2, 48.851, 2.35);
        Activity main = openMain(alice);
        click(main, R.id.bMainWorld);
        GoogleMap map = map(main, R.id.map);
        // Markers list the HQ first, then Alice's own dealer with no title, then nearby rivals by
        // name. Carol near Paris is not loaded yet.
        assertEquals("[HQ, null, Bob]", titles(map));

        // Clicking far away loads that area, adding Carol's two dealers.
        map.getOnMapClickListener().onMapClick(new LatLng(48.85, 2.35));
        settle();
        assertEquals("[HQ, null, Carol, Carol]", titles(map));
        // Clicking a rival's info window attacks that dealer. The marker is removed and the server
        // count drops.
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(2));
        settle();
        assertTrue(ShadowToast.showedToast("You killed Carol's level 1 dealer and stole $10,000"));
        assertEquals("[HQ, null, Carol]", titles(map));
        assertEquals(1, dealers(carol).size());
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(51.6, -0.2));
        // Declining the move dialog leaves the HQ at 51.5 even after the map reloads from another
        // click.
        press(AlertDialog.BUTTON_NEGATIVE);
        map.getOnMapClickListener().onMapClick(new LatLng(48.85, 2.35));
        settle();
        assertEquals(51.5, map.getMarkers().get(0).getPosition().latitude, 1e-9);

        map.getOnMapLongClickListener().onMapLongClick(new LatLng(51.6, -0.2));
        // Accepting moves the HQ on the server and reloads the markers around the new spot, so
        // Bob's area shows again.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowToast.showedToast("HQ moved"));
        assertEquals("[HQ, null, Bob]", titles(map));
        assertEquals(51.6, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(51.6, call("headquarters.php", as(alice)).getDouble("latitude"), 1e-9);
    }

    @Test
    public void worldShowsTheErrorDialogOnBadReplies() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.52, -0.1);
        place(bob, 1, 51.521, -0.1);
        Activity main = openMain(alice);
        // Loading the world, loading an area, attacking and moving the HQ each get an empty-object
        // reply and must each show the error dialog.
        replying("{}");
        click(main, R.id.bMainWorld);
        assertErrorShown();
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        GoogleMap map = map(main, R.id.map);
        replying("{}");
        map.getOnMapClickListener().onMapClick(new LatLng(51.52, -0.1));
        settle();
        assertErrorShown();
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        // After the retry succeeds, only the HQ and Bob's marker are shown.
        assertEquals("[HQ, Bob]", titles(map));

        replying("{}");
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(1));
        settle();
        assertErrorShown();
        assertEquals("[HQ, Bob]", titles(map));
        press(AlertDialog.BUTTON_NEGATIVE);
        map.getOnMapLongClickListener().onMapLongClick(new LatLng(51.6, -0.2));
        press(AlertDialog.BUTTON_POSITIVE);
        assertErrorShown();
        press(AlertDialog.BUTTON_NEGATIVE);
        // Dismissing a failed HQ move must not close the activity. After it, the HQ stays at 51.5
        // and Bob still has his dealer.
        assertFalse(main.isFinishing());
        serverUp(true);
        map.getOnMapClickListener().onMapClick(new LatLng(51.52, -0.1));
        settle();
        assertEquals(51.5, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        assertEquals(1, dealers(bob).size());
    }


    @Test
    public void profileFromFeedShowsPlayerAndAttacksDealer() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.51, -0.12);
        call("creategang.php", as(bob, "name", b64("Wolves")));
        place(alice, 1, 51.501, -0.12);
        place(bob, 2, 51.511, -0.12);
        kill(bob, dealers(alice).subList(0, 1));
        Activity main = openMain(alice);
        ListView feed = (ListView) main.findViewById(R.id.lvFeed);
        // Row 0 is Bob's kill on Alice, so the click opens Bob's profile.
        feed.performItemClick(feed.getAdapter().getView(0, null, feed), 0, feed.getItemIdAtPosition(0));
        Activity profile = next(main);
        // Bob: gang Wolves, level 1, one kill, no deaths, two of 20 dealers, and Alice as his only
        // victim.
        assertEquals("Bob|Wolves|1|1|0|2/20 Dealers|Top Kills - Alice (1) |", text(profile, R.id.tvProfName, R.id.tvProfGang,
                R.id.tvProfLevel, R.id.tvProfKills, R.id.tvProfDeaths, R.id.tvEnemyDealerCount, R.id.tvTopKills));
        profile.findViewById(R.id.tvProfGang).performClick();
        Intent gang = shadowOf(profile).getNextStartedActivity();
        assertEquals(GangProfile.class.getName(), gang.getComponent().getClassName());
        assertEquals(call("checkgang.php", as(bob)).getInt("gangid"), gang.getIntExtra("gang", 0));

        GoogleMap map = map(profile, R.id.map3);
        // The profile map shows the HQ plus one "100% Health" marker per dealer.
        assertEquals("[HQ, 100% Health, 100% Health]", titles(map));
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(1));
        settle();
        assertEquals("You killed Bob's level 1 dealer and stole $10,000", ShadowToast.getTextOfLatestToast());
        // Killing one dealer from the profile updates Bob's deaths and dealer count in place and
        // removes its marker.
        assertEquals("1|1/20 Dealers|", text(profile, R.id.tvProfDeaths, R.id.tvEnemyDealerCount));
        assertEquals("[HQ, 100% Health]", titles(map));
    }

    @Test
    public void profileMenuActsOnTheServer() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), carol = registerWithHQ("Carol", 51.51, -0.12);
        // Alice leads a gang, which the invite item requires.
        call("creategang.php", as(alice, "name", b64("Crew")));
        place(carol, 3, 51.511, -0.12);
        NewProfile profile = profile(alice, carol);
        menu(profile, R.id.baddhitlist, "Carol added to the hitlist");
        assertEquals("Carol", call("hitlist.php", as(alice)).getJSONArray("entries").getJSONObject(0).getString("name"));
        menu(profile, R.id.sendinvite, "Invite sent to Carol");
        assertEquals(1, callArray("checkinvites.php", as(carol)).length());
        menu(profile, R.id.bblock, "Carol blocked");
        // Once blocked, Carol's message to Alice is refused with a message naming Alice.
        assertEquals("Alice has blocked your messages",
                call("sendmessage.php", as(carol, "sendto", alice.id, "message", b64("Hi"))).getString("message"));

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.sendmessage));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) popup.findViewById(R.id.etPopupMessage)).setText("Meet at noon");
        popup.findViewById(R.id.bPopupSend).performClick();
        settle();
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        // A successful send makes the profile restart itself for the same player and finish.
        assertReopened(profile, carol);
        String text = callArray("inbox.php", as(carol)).getJSONObject(0).getString("message");
        // The message is stored in Base64. The MIME decoder is used because it accepts line breaks
        // inside the encoded text.
        assertEquals("Meet at noon", new String(Base64.getMimeDecoder().decode(text), UTF_8));

        // The grenade item opens a confirmation dialog, so no toast is expected until it is
        // accepted. It kills all three dealers at $10,000 each.
        menu(profile, R.id.bdropgrenade, null);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("You killed 3 dealers and earned $30,000", ShadowToast.getTextOfLatestToast());
        assertReopened(profile, carol);
        assertEquals(0, dealers(carol).size());
    }

    @Test
    public void profileRefusesInviteAndGrenade() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.51, -0.12);
        NewProfile profile = profile(alice, bob);
        // Alice has no gang, so the invite is refused.
        menu(profile, R.id.sendinvite, "Only gang leaders can perform this function.");
        menu(profile, R.id.bdropgrenade, null);
        press(AlertDialog.BUTTON_POSITIVE);
        // The grenade on a player with no dealers is refused without reopening the profile, and
        // Alice's money stays at $25,000,000.
        assertEquals("Bob has no dealers", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(profile).getNextStartedActivity());
        assertEquals(25000000, call("dashboard.php", as(alice)).getLong("money"));
    }

    @Test
    public void profileFailedRequestsOfferRetry() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), carol = registerWithHQ("Carol", 51.51, -0.12);
        call("creategang.php", as(alice, "name", b64("Crew")));
        place(carol, 1, 51.511, -0.12);
        replying("{}");
        // The first profile load fails, and the positive button reloads it once the server is
        // back.
        NewProfile profile = profile(alice, carol);
        assertErrorShown();
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Carol", text(profile, R.id.tvProfName));
        GoogleMap map = map(profile, R.id.map3);

        replying("{}");
        // With empty-object replies, every menu action must show the error dialog without
        // finishing or reopening the profile. The grenade needs its confirmation first, and the
        // message needs its popup filled and sent first.
        for (int item : new int[] {R.id.baddhitlist, R.id.sendinvite, R.id.bblock, R.id.bdropgrenade, R.id.sendmessage}) {
            menu(profile, item, null);
            if (item == R.id.bdropgrenade) press(AlertDialog.BUTTON_POSITIVE);
            if (item == R.id.sendmessage) {
                AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
                ((EditText) popup.findViewById(R.id.etPopupMessage)).setText("Meet at noon");
                popup.findViewById(R.id.bPopupSend).performClick();
                settle();
            }
            assertErrorShown();
            assertFalse(profile.isFinishing());
            assertNull(shadowOf(profile).getNextStartedActivity());
            press(AlertDialog.BUTTON_NEGATIVE);
        }
        // A failed attack keeps the dealer's marker. The positive retry then kills the dealer and
        // removes the marker.
        map.getOnInfoWindowClickListener().onInfoWindowClick(map.getMarkers().get(1));
        settle();
        assertErrorShown();
        assertEquals("[HQ, 100% Health]", titles(map));
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("You killed Carol's level 1 dealer and stole $10,000", ShadowToast.getTextOfLatestToast());
        assertEquals("[HQ]", titles(map));
    }

    @Test
    public void autoAttackFromProfileKillsUntilNothingIsLeft() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.51, -0.12);
        place(bob, 3, 51.511, -0.12);
        NewProfile profile = profile(alice, bob);
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.bautoattack));
        AutoAttack auto = (AutoAttack) next(profile);
        // The auto attack runs until Bob has no dealers and then finishes itself.
        assertTrue(auto.isFinishing());
        assertEquals("Kills - 3\nCash Stolen - $30000\nBob has no dealers left", notification());
        // The ring reads progress/max title subTitle. The energy values in these tests fit each
        // kill costing 50 of 1,500 energy.
        assertEquals("1350/1500 3 $30,000", ring(auto.cpEnergy));
        assertEquals("0/20 0 Dealers Left", ring(auto.cpDealers));
        // With the post-kills setting not turned off in this test, one summary post is made and
        // confirmed by a toast.
        assertEquals("[Alice killed 3 of Bob's dealers and stole $30,000]", server.posts().toString());
        assertEquals("Kills posted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoAttackEndsOutOfEnergyAndPostsOnlyWhenAllowed() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.51, -0.12);
        place(bob, 20, 51.511, -0.12);
        // Alice has made 20 + 9 = 29 kills before the launch. One more kill exhausts her energy,
        // leaving 10 of Bob's dealers.
        kill(alice, dealers(bob));
        place(bob, 20, 51.511, -0.12);
        kill(alice, dealers(bob).subList(0, 9));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cbPostKills", false).commit();
        signIn(alice);
        AutoAttack auto = launch(AutoAttack.class, autoAttack(bob));
        assertTrue(auto.isFinishing());
        assertEquals("Kills - 1\nCash Stolen - $10000\nYou have no energy left to attack Bob", notification());
        assertEquals("0/1500 1 $10,000", ring(auto.cpEnergy));
        assertEquals("10/20 10 Dealers Left", ring(auto.cpDealers));
        // The cbPostKills setting is off, so nothing is posted.
        assertTrue(server.posts().isEmpty());
    }

    @Test
    public void autoAttackStopsOnBack() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.51, -0.12);
        place(bob, 10, 51.511, -0.12);
        signIn(alice);
        AutoAttack auto = Robolectric.buildActivity(AutoAttack.class, autoAttack(bob)).setup().get();
        // The expected count is one more than the kills at the moment of the press, so the attack
        // already under way is expected to finish and count.
        int kills = auto.kills + 1;
        auto.onBackPressed();
        settle();
        assertTrue(ShadowToast.showedToast("Stopped!"));
        // Each kill steals $10,000, so appending "0000" to the kill count gives the cash figure.
        assertEquals("Kills - " + kills + "\nCash Stolen - $" + kills + "0000\nAttack stopped manually!", notification());
        assertEquals(10 - kills, dealers(bob).size());
    }

    @Test
    public void autoAttackFailedRequestsOfferRetry() throws Exception {
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.51, -0.12);
        place(bob, 2, 51.511, -0.12);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("cbPostKills", false).commit();
        signIn(alice);
        replying("{}");
        AutoAttack auto = launch(AutoAttack.class, autoAttack(bob));
        assertErrorShown();
        assertFalse(auto.isFinishing());
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(auto.isFinishing());
        assertEquals("Kills - 2\nCash Stolen - $20000\nBob has no dealers left", notification());

        replying("{}");
        // Posting is off, so ReadPost is run by hand to test its own failure and retry.
        auto.new ReadPost().execute();
        settle();
        assertErrorShown();
        assertTrue(server.posts().isEmpty());
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[Alice killed 2 of Bob's dealers and stole $20,000]", server.posts().toString());
        assertEquals("Kills posted", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Signs in as the viewer, then opens the profile of the given player through the "id" extra.
     */
    private NewProfile profile(Player viewer, Player player) {
        signIn(viewer);
        return launch(NewProfile.class, new Intent(app, NewProfile.class).putExtra("id", player.id));
    }

    /**
     * A null toast skips the toast check, for items that open a dialog or popup instead of
     * answering directly.
     */
    private void menu(Activity activity, int item, String toast) {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        settle();
        if (toast != null) assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks that the profile started a new NewProfile for the same player id and finished itself.
     */
    private void assertReopened(Activity profile, Player player) {
        Intent reload = shadowOf(profile).getNextStartedActivity();
        assertEquals(NewProfile.class.getName(), reload.getComponent().getClassName());
        assertEquals(player.id, reload.getIntExtra("id", 0));
        assertTrue(profile.isFinishing());
    }

    private Intent autoAttack(Player player) {
        return new Intent(app, AutoAttack.class).putExtra("id", player.id).putExtra("name", player.name);
    }

    /**
     * Reads the text of the notification posted under id 11, which the auto-attack tests use for
     * their summary.
     */
    private String notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(11).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Joins four private fields of the ring as "progress/max title subTitle".
     */
    private static String ring(CircularProgressBar ring) {
        return ReflectionHelpers.getField(ring, "progress") + "/" + ReflectionHelpers.getField(ring, "max") + " "
                + ReflectionHelpers.getField(ring, "title") + " " + ReflectionHelpers.getField(ring, "subTitle");
    }

    /**
     * Fails one map-click placement while the server is down and restores the server before
     * returning. The error dialog is left open for the caller to answer.
     */
    private void failPlacement(GoogleMap map) {
        serverUp(false);
        map.getOnMapClickListener().onMapClick(new LatLng(51.501, -0.12));
        settle();
        assertErrorShown();
        serverUp(true);
    }

    private static GoogleMap map(Activity activity, int id) {
        // The lambda delivers the map into the array. Idling the main looper runs it, and map[0]
        // is null otherwise.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(id)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private void place(Player player, int count, double lat, double lng) throws Exception {
        // Spaces the dealers 0.0001 degrees of latitude apart, about 11 m, from the given point.
        for (int i = 0; i < count; i++)
            call("place.php", as(player, "latitude", String.valueOf(lat + i * 0.0001), "longitude", String.valueOf(lng), "type", "1"));
    }

    private void kill(Player attacker, List<Integer> dealers) throws Exception {
        // Makes the given player kill each listed dealer through one attacksingle.php call per
        // dealer.
        for (int dealer : dealers) call("attacksingle.php", as(attacker, "dealerid", dealer));
    }

    /**
     * Returns dealer ids in the order headquarters.php lists them. Tests take the first ones with
     * subList.
     */
    private List<Integer> dealers(Player player) throws Exception {
        JSONArray all = call("headquarters.php", as(player)).getJSONArray("dealers");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) ids.add(all.getJSONObject(i).getInt("id"));
        return ids;
    }

    private static String titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        // List formatting gives "[HQ, null, Bob]", with untitled markers printed as null.
        return titles.toString();
    }

    private static String text(Activity activity, int... ids) {
        StringBuilder all = new StringBuilder();
        // The "|" separator is added after each text only when more than one id is passed, so a
        // single id reads back bare.
        for (int id : ids) all.append(((TextView) activity.findViewById(id)).getText()).append(ids.length > 1 ? "|" : "");
        return all.toString();
    }
}
