/*
 * Robolectric tests of the gang screens reached from MainActivity's gang entry. These are the gang
 * check and role routing, creating a gang, the member, deputy and leader menus, member details,
 * applications, sent invites and a rival gang's profile. seedGang builds a fixture through the
 * test server's PHP endpoints: the boss leads "Crew", the deputy and member join by invite and the
 * deputy is promoted, while the outsider stays out. Most tests first make a reply fail, with
 * replying("{}") or serverUp(false), and expect the error dialog, then cancel it and check nothing
 * changed. They then restore the server, repeat the action and verify server state through call
 * and callArray. The preferences file named after GcmIntentServicePushy carries GangID and the
 * NewGangChat and NewApplication flags that the menus colour their buttons by.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GangJobsTest extends AppHarness {

    /**
     * Filled by seedGang. They are null in tests that never call it.
     */
    private Player boss, deputy, member, outsider;
    private int gang;

    /**
     * Boss and outsider get headquarters coordinates, which later tests use when placing dealers
     * near them. The deputy has to join before promote.php names them, and the gang id is read
     * last.
     */
    private void seedGang() throws Exception {
        boss = registerWithHQ("Boss", 51.5, -0.12);
        deputy = register("Deputy");
        member = register("Member");
        outsider = registerWithHQ("Outsider", 51.5, -0.1);
        call("creategang.php", as(boss, "name", b64("Crew")));
        join(deputy);
        join(member);
        call("promote.php", as(boss, "playerid", String.valueOf(deputy.id)));
        gang = call("checkgang.php", as(boss)).getInt("gangid");
    }

    private void join(Player p) throws Exception {
        call("sendinvite.php", as(boss, "player", String.valueOf(p.id)));
        // Takes the first pending invite, which relies on this being the player's only one.
        int invite = callArray("checkinvites.php", as(p)).getJSONObject(0).getInt("id");
        call("acceptinvite.php", as(p, "inviteid", String.valueOf(invite)));
    }

    private SharedPreferences flags() {
        // The same preferences file the app writes GangID and the menu flags to.
        return app.getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Asks the server rather than the UI, so it shows whether an action really took effect.
     */
    private boolean inGang(Player p) throws Exception {
        return call("checkgang.php", as(p)).getBoolean("gang");
    }

    /** MainActivity with the gang entry pressed, as the player. */
    private Activity gangEntry(Player p) {
        signIn(p);
        Activity main = launch(MainActivity.class);
        click(main, R.id.bMainGang);
        return main;
    }

    /**
     * Returns only the class named by the next start request; that activity is never created.
     */
    private String opens(Activity main, int button) {
        click(main, button);
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so assertEquals reports which text was
        // expected.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int colour(Activity main, int button) {
        return ((Button) main.findViewById(button)).getCurrentTextColor();
    }

    /** Types into the latest dialog's field and presses its own button. */
    private void typeAndSend(int field, String text, int button) {
        ((EditText) dialog().findViewById(field)).setText(text);
        dialog().findViewById(button).performClick();
        settle();
    }

    private static int row(ListView list, String text) {
        // The index is -1 when no row holds the text, and the assert turns that into a named
        // failure.
        int i = shadowOf(list).findIndexOfItemContainingText(text);
        assertTrue(text + " not listed", i >= 0);
        return i;
    }

    private void longPress(ListView list, String text) {
        int i = row(list, text);
        // Calls the long-click listener directly with the row's view, position and id, as a real
        // long press would pass them.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    private void tapEntry(Activity screen, String name) {
        // Every touchable inside layoutInvites is treated as a TextView, and every one whose text
        // contains the name is clicked.
        for (View v : screen.findViewById(R.id.layoutInvites).getTouchables())
            if (String.valueOf(((TextView) v).getText()).contains(name))
                v.performClick();
    }

    @Test
    public void gangCheckRoutesEachRoleAndStoresGangId() throws Exception {
        seedGang();
        Player[] players = {outsider, member, deputy, boss};
        Class<?>[] menus = {CreateGang.class, GangMenu.class, GangMenuDeputy.class, GangMenuLeader.class};
        // Players and expected menus are paired by index: outsider, member, deputy, leader. The
        // outsider stores GangID 0 and the others store the gang id. The default of -1
        // distinguishes "never stored" from 0.
        for (int i = 0; i < players.length; i++) {
            Activity main = gangEntry(players[i]);
            assertEquals(players[i].name, menus[i], shown(main).getClass());
            assertEquals(i == 0 ? 0 : gang, flags().getInt("GangID", -1));
        }
    }

    @Test
    public void errorDialogRetriesTheGangCheck() throws Exception {
        Player p = register("Loner");
        signIn(p);
        Activity main = launch(MainActivity.class);
        // With the server down, the check shows the error dialog. Restoring it and pressing Retry
        // must route a gangless player to CreateGang.
        serverUp(false);
        click(main, R.id.bMainGang);
        assertErrorShown();
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(main) instanceof CreateGang);
        // An empty JSON object is an unusable reply, so GangCheck stays on screen behind the error
        // dialog.
        replying("{}");
        click(main, R.id.bMainGang);
        assertTrue(shown(main) instanceof GangCheck);
        assertErrorShown();
        serverUp(true);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(main) instanceof CreateGang);
    }

    @Test
    public void createGangRefusesAnEmptyNameThenLeadsTheNewGang() throws Exception {
        Player p = register("Founder");
        Activity main = gangEntry(p);
        // An empty name is refused with a toast and nothing is created on the server.
        click(main, R.id.bCreateGang);
        assertEquals("Please enter a gang name!", toast());
        assertFalse(inGang(p));
        ((EditText) main.findViewById(R.id.etCreateGangName)).setText("Sharks");
        replying("{}");
        click(main, R.id.bCreateGang);
        assertErrorShown();
        // Cancelling the error leaves the player still gangless, so the next create is a clean
        // first attempt.
        press(AlertDialog.BUTTON_NEGATIVE);
        serverUp(true);
        assertFalse(inGang(p));
        click(main, R.id.bCreateGang);
        // Success must go straight to the leader menu, and the server must report the player as
        // leader.
        assertEquals("Gang Created", toast());
        assertTrue(shown(main) instanceof GangMenuLeader);
        assertTrue(call("checkgang.php", as(p)).getBoolean("leader"));
    }

    @Test
    public void memberMenuOpensItsScreensAndLeaves() throws Exception {
        seedGang();
        // With NewGangChat set, the member menu's chat button turns yellow.
        flags().edit().putBoolean("NewGangChat", true).commit();
        Activity main = gangEntry(member);
        assertEquals(Color.YELLOW, colour(main, R.id.bGangMenuChat));
        assertEquals(SDKGangChat.class.getName(), opens(main, R.id.bGangMenuChat));
        assertEquals(GangDetails.class.getName(), opens(main, R.id.bGangMenuMembers));
        assertEquals(Hitlist.class.getName(), opens(main, R.id.bGangMenuHitlist));
        replying("{}");
        click(main, R.id.bGangMenuLeave);
        press(AlertDialog.BUTTON_POSITIVE);
        // A failed leave keeps the member on GangMenu. Only the retried leave removes them and
        // routes to CreateGang.
        assertErrorShown();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(main) instanceof GangMenu);
        serverUp(true);
        click(main, R.id.bGangMenuLeave);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("You left the gang", toast());
        assertFalse(inGang(member));
        assertTrue(shown(main) instanceof CreateGang);
    }

    @Test
    public void deputyMenuSendsAGangMessageAndLeaves() throws Exception {
        seedGang();
        // The deputy menu uses the leader's L-prefixed button ids. NewApplication colours
        // Applications yellow, while Chat stays white because NewGangChat is unset.
        flags().edit().putBoolean("NewApplication", true).commit();
        Activity main = gangEntry(deputy);
        assertEquals(Color.YELLOW, colour(main, R.id.bGangMenuLApplications));
        assertEquals(Color.WHITE, colour(main, R.id.bGangMenuLChat));
        replying("{}");
        click(main, R.id.bGangMenuLMessage);
        typeAndSend(R.id.etMessageReply, "Lost", R.id.bMessageReply);
        assertErrorShown();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(main) instanceof GangMenuDeputy);
        click(main, R.id.bGangMenuLLeave);
        press(AlertDialog.BUTTON_POSITIVE);
        assertErrorShown();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(main) instanceof GangMenuDeputy);
        serverUp(true);
        click(main, R.id.bGangMenuLMessage);
        typeAndSend(R.id.etMessageReply, "Meet at dawn", R.id.bMessageReply);
        assertEquals("Gang message sent", toast());
        // The failed "Lost" message never reached the server, so the gang's message list holds
        // only the successful one.
        assertEquals("[Meet at dawn]", server.gangMessages(gang).toString());
        assertTrue(shown(main) instanceof GangMenuDeputy);
        click(main, R.id.bGangMenuLLeave);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(inGang(deputy));
        assertTrue(shown(main) instanceof CreateGang);
    }

    @Test
    public void leaderMenuMessagesRenamesAndDisbands() throws Exception {
        seedGang();
        // The leader sees the same flag colouring as the deputy, here with chat set and
        // applications unset.
        flags().edit().putBoolean("NewGangChat", true).commit();
        Activity main = gangEntry(boss);
        assertEquals(Color.YELLOW, colour(main, R.id.bGangMenuLChat));
        assertEquals(Color.WHITE, colour(main, R.id.bGangMenuLApplications));
        assertEquals(SDKGangChat.class.getName(), opens(main, R.id.bGangMenuLChat));
        assertEquals(Hitlist.class.getName(), opens(main, R.id.bGangMenuLHitlist));
        // All three leader actions fail in turn: message, rename and disband. Each must leave the
        // leader on GangMenuLeader.
        replying("{}");
        click(main, R.id.bGangMenuLMessage);
        typeAndSend(R.id.etMessageReply, "Lost", R.id.bMessageReply);
        assertErrorShown();
        press(AlertDialog.BUTTON_NEGATIVE);
        click(main, R.id.bGangMenuLChangeName);
        typeAndSend(R.id.etAltName, "Lost", R.id.bAltCreate);
        assertErrorShown();
        press(AlertDialog.BUTTON_NEGATIVE);
        click(main, R.id.bGangMenuLDisband);
        press(AlertDialog.BUTTON_POSITIVE);
        assertErrorShown();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shown(main) instanceof GangMenuLeader);
        serverUp(true);
        click(main, R.id.bGangMenuLMessage);
        typeAndSend(R.id.etMessageReply, "Pay day", R.id.bMessageReply);
        assertEquals("[Pay day]", server.gangMessages(gang).toString());

        click(main, R.id.bGangMenuLChangeName);
        AlertDialog rename = dialog();
        // An empty new name shows the toast and keeps the rename dialog open. A valid name closes
        // it.
        typeAndSend(R.id.etAltName, "", R.id.bAltCreate);
        assertEquals("Please enter a gang name!", toast());
        assertTrue(rename.isShowing());
        typeAndSend(R.id.etAltName, "Wolves", R.id.bAltCreate);
        assertEquals("Success!", toast());
        assertFalse(rename.isShowing());
        JSONObject details = call("gangdetails.php", as(member));
        // gangdetails.php returns the name base64-encoded, so it is decoded before comparing.
        assertEquals("Wolves", new String(Base64.decode(details.getString("name"), Base64.DEFAULT)));
        assertTrue(shown(main) instanceof GangMenuLeader);

        click(main, R.id.bGangMenuLDisband);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Gang disbanded", toast());
        assertFalse(inGang(member));
        assertTrue(shown(main) instanceof CreateGang);
    }

    @Test
    public void gangMenusLeftDuringARequestDropItsReply() throws Exception {
        seedGang();
        Activity main = gangEntry(member);
        click(main, R.id.bGangMenuLeave);
        // The lambdas poll server state, so leaveDuring knows the request has landed before it
        // abandons the screen.
        leaveDuring(main, dialog().getButton(AlertDialog.BUTTON_POSITIVE), () -> !inGang(member));
        main = gangEntry(deputy);
        click(main, R.id.bGangMenuLMessage);
        ((EditText) dialog().findViewById(R.id.etMessageReply)).setText("Gone");
        // This is the first message in this test, so one stored message means it arrived. The
        // leader's later one makes two.
        leaveDuring(main, dialog().findViewById(R.id.bMessageReply), () -> server.gangMessages(gang).size() == 1);
        // After the deputy's message the main activity shows the dashboard, so the gang entry is
        // opened again before Leave.
        click(main, R.id.bMainGang);
        click(main, R.id.bGangMenuLLeave);
        leaveDuring(main, dialog().getButton(AlertDialog.BUTTON_POSITIVE), () -> !inGang(deputy));
        main = gangEntry(boss);
        click(main, R.id.bGangMenuLMessage);
        ((EditText) dialog().findViewById(R.id.etMessageReply)).setText("Gone too");
        leaveDuring(main, dialog().findViewById(R.id.bMessageReply), () -> server.gangMessages(gang).size() == 2);
    }

    /** Presses the button; while its request runs, Back closes the loading dialog and the dashboard is opened. */
    private void leaveDuring(Activity main, View button, Callable<Boolean> sent) throws Exception {
        // runOneTask runs one queued main-thread task so the request starts. The loop then polls
        // the server for up to 500 × 20 ms, 10 seconds, before giving up.
        button.performClick();
        ShadowLooper.shadowMainLooper().runOneTask();
        for (int i = 0; i < 500 && !sent.call(); i++)
            Thread.sleep(20);
        assertTrue("the request never reached the server", sent.call());
        // Cancelling the loading dialog and opening the dashboard must hold. NewDashboard staying
        // shown means the late reply did not reroute the screen.
        dialog().cancel();
        click(main, R.id.bMainDashboard);
        assertTrue(shown(main) instanceof NewDashboard);
    }

    @Test
    public void deputySeesTheMembersAndKicksOne() throws Exception {
        seedGang();
        Activity main = gangEntry(deputy);
        click(main, R.id.bGangMenuLMembers);
        Activity details = next(main);
        String shown = texts(details.getWindow().getDecorView());
        for (String s : new String[] {"Crew", "Level: 1", "Bank: $0", "Boss\u2460", "leader", "Deputy\u2460", "deputy", "Member\u2460", "member"})
            assertTrue(s + " in " + shown, shown.contains(s));
        ListView list = (ListView) details.findViewById(R.id.lvShowGang);
        shadowOf(list).performItemClick(row(list, "Boss"));
        Intent profile = shadowOf(details).getNextStartedActivity();
        assertEquals(NewProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(boss.id, profile.getIntExtra("id", 0));
        // For a deputy, a long press then Yes kicks the member. The reopened details screen must
        // no longer list them.
        longPress(list, "Member");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Member was kicked from the gang", toast());
        assertFalse(inGang(member));
        assertFalse(texts(next(details).getWindow().getDecorView()).contains("Member"));
    }

    @Test
    public void leaderPromotesKicksAndUpgrades() throws Exception {
        seedGang();
        // The outsider places a dealer (type 1) near their headquarters, and the boss attacks it.
        // The test expects this to leave $10,000 in the gang bank.
        call("place.php", as(outsider, "type", "1", "latitude", "51.5", "longitude", "-0.1"));
        int dealer = call("headquarters.php", as(outsider)).getJSONArray("dealers").getJSONObject(0).getInt("id");
        call("attacksingle.php", as(boss, "dealerid", String.valueOf(dealer)));
        Activity main = gangEntry(boss);
        click(main, R.id.bGangMenuLMembers);
        Activity details = next(main);
        assertEquals(GangDetailsLeader.class, details.getClass());
        assertTrue(texts(details.getWindow().getDecorView()).contains("Bank: $10,000"));
        ListView list = (ListView) details.findViewById(R.id.lvShowGang);
        shadowOf(list).performItemClick(row(list, "Member"));
        assertEquals(member.id, shadowOf(details).getNextStartedActivity().getIntExtra("id", 0));

        // On the leader's long-press dialog, the negative button promotes and the positive button
        // kicks.
        longPress(list, "Member");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Member was promoted to deputy", toast());
        details = next(details);
        assertTrue(call("checkgang.php", as(member)).getBoolean("deputy"));
        list = (ListView) details.findViewById(R.id.lvShowGang);
        longPress(list, "Deputy");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Deputy was kicked from the gang", toast());
        assertFalse(inGang(deputy));

        details = next(details);
        click(details, R.id.bGangUpgrade);
        // The upgrade costs $10,000 against a $10,000 bank, so level 2 leaves the bank at $0.
        assertEquals("Upgrading to level 2 will cost $10,000\nBank - $10,000", shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Gang upgraded to level 2", toast());
        String shown = texts(next(details).getWindow().getDecorView());
        assertTrue(shown, shown.contains("Level: 2") && shown.contains("Bank: $0"));
    }

    @Test
    public void memberScreensShowTheErrorDialogForABadReplyAndAnyMemberLevel() throws Exception {
        signIn(register("Boss"));
        // trim keeps any trailing line break from b64 out of the JSON string. Members at levels 0
        // and 20 must both render.
        String members = "{\"hqlevel\":1,\"bank\":0,\"playercash\":0,\"role\":\"deputy\",\"name\":\"" + b64("Crew").trim()
                + "\",\"members\":[{\"playerid\":7,\"playername\":\"Rookie\",\"roles\":\"member\",\"level\":0},"
                + "{\"playerid\":8,\"playername\":\"Veteran\",\"roles\":\"member\",\"level\":20}]}";
        for (Class<?> screen : new Class<?>[] {GangDetails.class, GangDetailsLeader.class}) {
            replying("{}");
            Activity details = launch(screen.asSubclass(Activity.class));
            assertErrorShown();
            replying(members);
            press(AlertDialog.BUTTON_POSITIVE);
            String shown = texts(details.getWindow().getDecorView());
            assertTrue(shown, shown.contains("Crew\n") && shown.contains("Rookie\n") && shown.contains("Veteran\n"));
            // Only GangDetailsLeader has kick, promote and upgrade, so the plain screen stops
            // after the listing.
            if (screen != GangDetailsLeader.class) continue;

            replying("{}");
            ListView list = (ListView) details.findViewById(R.id.lvShowGang);
            // Both long-press choices, kick and promote, must show the error dialog when the reply
            // is empty.
            for (int action : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                longPress(list, "Rookie");
                press(action);
                assertErrorShown();
                press(AlertDialog.BUTTON_NEGATIVE);
            }
            click(details, R.id.bGangUpgrade);
            assertErrorShown();
            press(AlertDialog.BUTTON_NEGATIVE);
            // A valid upgrade quote lets the confirm dialog open. Its confirmation then gets an
            // empty reply and must fail too.
            replying("{\"message\":\"\",\"upgradeable\":true,\"nextcost\":10000,\"bank\":10000,\"nextlevel\":2}");
            click(details, R.id.bGangUpgrade);
            replying("{}");
            press(AlertDialog.BUTTON_POSITIVE);
            assertErrorShown();
        }
    }

    @Test
    public void applicationsAreAcceptedOrDeclined() throws Exception {
        seedGang();
        Player drifter = register("Drifter");
        call("gangapply.php", as(outsider, "gang", String.valueOf(gang)));
        call("gangapply.php", as(drifter, "gang", String.valueOf(gang)));
        flags().edit().putBoolean("NewApplication", true).commit();
        Activity main = gangEntry(boss);
        click(main, R.id.bGangMenuLApplications);
        Activity apps = next(main);
        // Opening the applications screen must clear the NewApplication flag.
        assertFalse(flags().getBoolean("NewApplication", true));
        String shown = texts(apps.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Outsider") && shown.contains("Drifter"));
        tapEntry(apps, "Outsider");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Outsider joined the gang", toast());
        assertTrue(inGang(outsider));
        apps = next(apps);
        tapEntry(apps, "Drifter");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Application declined", toast());
        assertFalse(inGang(drifter));
        // Accepting one application and declining the other must leave none pending.
        assertEquals(0, callArray("checkapplications.php", as(boss)).length());
    }

    @Test
    public void applicationsAndSentInvitesShowTheErrorDialogWhenAReplyLacksAField() throws Exception {
        signIn(register("Boss"));
        for (Class<?> screen : new Class<?>[] {GangApplications.class, GangInvites.class}) {
            // A list entry lacking its fields must raise the error dialog. Retry with a full entry
            // lists it.
            replying("[{}]");
            Activity entries = launch(screen.asSubclass(Activity.class));
            assertErrorShown();
            replying("[{\"id\":7,\"playerid\":8,\"playername\":\"Drifter\"}]");
            press(AlertDialog.BUTTON_POSITIVE);
            assertTrue(texts(entries.getWindow().getDecorView()).contains("Drifter"));
            replying("{}");
            // Applications offer accept and decline, while sent invites offer only delete.
            int[] answers = screen == GangApplications.class
                    ? new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE} : new int[] {AlertDialog.BUTTON_POSITIVE};
            for (int answer : answers) {
                tapEntry(entries, "Drifter");
                press(answer);
                assertErrorShown();
                press(AlertDialog.BUTTON_NEGATIVE);
            }
        }
    }

    @Test
    public void sentInvitesAreListedAndDeleted() throws Exception {
        seedGang();
        call("sendinvite.php", as(boss, "player", String.valueOf(outsider.id)));
        Activity main = gangEntry(boss);
        click(main, R.id.bGangMenuLInvitesSent);
        Activity invites = next(main);
        assertTrue(texts(invites.getWindow().getDecorView()).contains("Outsider"));
        tapEntry(invites, "Outsider");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Invite deleted", toast());
        // Deleting removes the invite on the server, and the reopened screen no longer lists it.
        assertEquals(0, callArray("ganginvites.php", as(boss)).length());
        assertFalse(texts(next(invites).getWindow().getDecorView()).contains("Outsider"));
    }

    @Test
    public void gangProfileFromTheLeaderboardAppliesAndNukes() throws Exception {
        seedGang();
        // The boss places a dealer so the nuke later has one to kill. The fresh profile's
        // countdown starts at zero.
        call("place.php", as(boss, "type", "1", "latitude", "51.5", "longitude", "-0.12"));
        signIn(outsider);
        Activity main = launch(MainActivity.class);
        click(main, R.id.bMainGangLb);
        ListView board = (ListView) main.findViewById(R.id.killsLayout);
        shadowOf(board).performItemClick(row(board, "Crew"));
        Activity profile = next(main);
        String shown = texts(profile.getWindow().getDecorView());
        for (String s : new String[] {"Crew\u2460", "Boss\u2460", "leader", "deputy", "member", "Can be nuked in : 00:00:0"})
            assertTrue(s + " in " + shown, shown.contains(s));

        replying("{}");
        // Apply and nuke each show the error dialog on an empty reply before the real attempts.
        for (int item : new int[] {R.id.apply, R.id.nukegang}) {
            profile.onOptionsItemSelected(new RoboMenuItem(item));
            settle();
            assertErrorShown();
            press(AlertDialog.BUTTON_NEGATIVE);
        }
        serverUp(true);
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.apply));
        settle();
        assertEquals("Application sent to Crew", toast());
        assertEquals("Outsider", callArray("checkapplications.php", as(boss)).getJSONObject(0).getString("playername"));

        profile.onOptionsItemSelected(new RoboMenuItem(R.id.nukegang));
        settle();
        // The nuke confirmation states the $5,000,000 cost against the outsider's cash.
        assertEquals("Nuking this gang will cost $5,000,000\nYou currently have $25,000,000", shadowOf(dialog()).getMessage());
        replying("{}");
        press(AlertDialog.BUTTON_POSITIVE);
        assertErrorShown();
        press(AlertDialog.BUTTON_NEGATIVE);
        serverUp(true);
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.nukegang));
        settle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("You killed 1 dealers and earned $10,000", toast());
        replying("{}");
        // Relaunching the profile with an empty reply must show the error dialog.
        launch(GangProfile.class, profile.getIntent());
        assertErrorShown();
        serverUp(true);
        shown = texts(launch(GangProfile.class, profile.getIntent()).getWindow().getDecorView());
        // After the nuke the countdown restarts near one day. The pattern accepts either "1 day,
        // 00:00:0" or "23:5" depending on how many seconds have passed.
        assertTrue(shown, Pattern.compile("Can be nuked in : (1 day, 00:00:0|23:5)").matcher(shown).find());
    }
}
