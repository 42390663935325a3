/*
 * Exercises the messages screen, invites, player search, player and gang leaderboards and the gang
 * hitlist, both through the app's screens and by checking the server afterwards. Each test first
 * seeds the server with direct calls such as sendmessage.php or creategang.php, then signs in
 * through main() and clicks its way to the screen under test. Failures are forced with replying()
 * or serverUp(false); the test then checks the error dialog and presses Retry or Cancel after
 * restoring the server. Rows are read by building each adapter view and joining its texts, so the
 * expected strings hold every line of a row followed by a newline.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15-18: messages and invites, player search, the leaderboards and the hitlist. */
public class SocialJobsTest extends AppHarness {

    @Test
    public void messagesInboxReplyDeleteAndSent() throws Exception {
        Player alice = register("Alice"), bob = register("Bob"), carol = register("Carol");
        // The em dash and check mark show that text outside ASCII comes through the b64 round trip
        // and into the list unchanged.
        String first = "Meet me at the old docks at midnight \u2014 bring every crate you have \u2713";
        call("sendmessage.php", as(bob, "sendto", String.valueOf(alice.id), "message", b64(first)));
        call("sendmessage.php", as(bob, "sendto", String.valueOf(alice.id), "message", b64("Second thoughts")));
        call("sendmessage.php", as(alice, "sendto", String.valueOf(carol.id), "message", b64("Hi Carol")));
        // The inbox reply lists the later message first, so index 1 holds the first message, the
        // same one shown in row 1 of the list.
        String time = callArray("inbox.php", as(alice)).getJSONObject(1).getString("time");
        Activity main = main(alice);
        click(main, R.id.bMainMessages);
        // shown(main) is the screen hosted inside main at the moment; its view holds the tabs and
        // lists.
        View screen = shown(main).getView();
        ListView inbox = (ListView) screen.findViewById(R.id.chatLayout);
        assertEquals(2, inbox.getAdapter().getCount());
        assertEquals("Bob\n" + first + "\n" + time + "\n", row(inbox, 1));

        // Tapping an inbox row opens a reply dialog titled with the sender's name.
        clickRow(inbox, 1);
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Reply to Bob", shadowOf(reply).getTitle().toString());
        ((EditText) reply.findViewById(R.id.etMessageReply)).setText("On my way");
        reply.findViewById(R.id.bMessageReply).performClick();
        settle();
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        // Bob's inbox now starts with the reply from Alice, so the reply was stored on the server.
        assertEquals("Alice", callArray("inbox.php", as(bob)).getJSONObject(0).getString("namefrom"));

        // Row 0 holds "Second thoughts"; deleting it leaves only the first message.
        longPress(inbox, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, inbox.getAdapter().getCount());
        assertTrue(row(inbox, 0).contains(first));

        // Tab 1 is the sent box, which loads when selected, hence the settle.
        TabHost tabs = (TabHost) screen.findViewById(R.id.tabHost);
        tabs.setCurrentTab(1);
        settle();
        ListView sent = (ListView) screen.findViewById(R.id.chatSentLayout);
        assertEquals(2, sent.getAdapter().getCount());
        // Sent rows start with the recipient's name; the newest one, the reply to Bob, comes
        // first.
        assertTrue(row(sent, 0).startsWith("Bob\nOn my way\n"));
        // Row 1 is "Hi Carol", so after its deletion only the row to Bob remains.
        longPress(sent, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, sent.getAdapter().getCount());
        assertTrue(row(sent, 0).startsWith("Bob\n"));
        shadowOf(main).clickMenuItem(R.id.deleteallsent);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, sent.getAdapter().getCount());
        // The sent box is also empty on the server, so the menu deletion reached it as well as the
        // list.
        assertEquals(0, callArray("sentitems.php", as(alice)).length());

        // Back on the inbox tab, the deleteall menu item clears the inbox instead of the sent box.
        tabs.setCurrentTab(0);
        settle();
        shadowOf(main).clickMenuItem(R.id.deleteall);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, inbox.getAdapter().getCount());
        assertEquals(0, callArray("inbox.php", as(alice)).length());
    }

    @Test
    public void invitesAcceptAndDecline() throws Exception {
        Player alice = register("Alice"), bob = register("Bob"), carol = register("Carol");
        // Gang names are sent through b64, and the skull in "Mob" checks that non-ASCII names come
        // back intact.
        call("creategang.php", as(bob, "name", b64("Crew")));
        call("creategang.php", as(carol, "name", b64("Mob \u2620")));
        call("sendinvite.php", as(bob, "player", String.valueOf(alice.id)));
        call("sendinvite.php", as(carol, "player", String.valueOf(alice.id)));
        Activity main = main(alice);
        click(main, R.id.bMainMessages);
        View screen = shown(main).getView();
        ((TabHost) screen.findViewById(R.id.tabHost)).setCurrentTab(2);
        settle();
        ViewGroup invites = (ViewGroup) screen.findViewById(R.id.layoutInvites);
        // Each invite yields three lines: an empty line, the gang name, and another empty line.
        assertEquals("\nCrew\n\n\nMob \u2620\n\n", texts(invites));

        // Child 1 is Carol's invite; the negative button declines it and removes that view.
        invites.getChildAt(1).performClick();
        assertEquals("Accept Invite?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Invite declined", ShadowToast.getTextOfLatestToast());
        assertEquals("\nCrew\n\n", texts(invites));

        invites.getChildAt(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("You joined Crew", ShadowToast.getTextOfLatestToast());
        assertEquals(0, invites.getChildCount());
        JSONObject gang = call("checkgang.php", as(alice));
        assertTrue(gang.getBoolean("gang"));
        // Alice's gang id matches Bob's, so accepting joined the inviting gang.
        assertEquals(call("checkgang.php", as(bob)).getInt("gangid"), gang.getInt("gangid"));
    }

    @Test
    public void failedInboxLoadOffersRetryAndCancel() throws Exception {
        Player alice = register("Alice");
        Activity main = main(alice);
        // The first load of the inbox fails, so the error dialog shows before any list has
        // content.
        serverUp(false);
        click(main, R.id.bMainMessages);
        assertErrorShown();
        serverUp(true);
        // BUTTON_POSITIVE is Retry; the retried load succeeds, leaves an empty inbox and closes
        // the dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        View screen = shown(main).getView();
        assertEquals(0, ((ListView) screen.findViewById(R.id.chatLayout)).getAdapter().getCount());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        TabHost tabs = (TabHost) screen.findViewById(R.id.tabHost);
        // Tabs 1 and 2 and then 0 again each reload, and each fails on a reply whose object lacks
        // its fields until Retry fetches a good one.
        for (int tab : new int[] {1, 2, 0}) {
            replying("[{}]");
            tabs.setCurrentTab(tab);
            settle();
            assertErrorShown();
            serverUp(true);
            press(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.layoutInvites)).getChildCount());

        serverUp(false);
        tabs.setCurrentTab(1);
        settle();
        // BUTTON_NEGATIVE is Cancel; cancelling a failed load finishes the whole main activity.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void failedMessageActionsOfferRetry() throws Exception {
        Player alice = register("Alice"), bob = register("Bob"), carol = register("Carol");
        // Two messages each way leave a row behind after a single deletion, so the list count
        // shows that exactly one row went.
        for (String text : new String[] {"One", "Two"}) {
            call("sendmessage.php", as(bob, "sendto", String.valueOf(alice.id), "message", b64(text)));
            call("sendmessage.php", as(alice, "sendto", String.valueOf(carol.id), "message", b64(text)));
        }
        call("creategang.php", as(bob, "name", b64("Crew")));
        call("creategang.php", as(carol, "name", b64("Mob")));
        call("sendinvite.php", as(bob, "player", String.valueOf(alice.id)));
        call("sendinvite.php", as(carol, "player", String.valueOf(alice.id)));
        Activity main = main(alice);
        click(main, R.id.bMainMessages);
        View screen = shown(main).getView();
        ListView inbox = (ListView) screen.findViewById(R.id.chatLayout);

        clickRow(inbox, 0);
        AlertDialog reply = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reply.findViewById(R.id.etMessageReply)).setText("Later");
        failThenRetry(() -> reply.findViewById(R.id.bMessageReply).performClick());
        assertEquals("Message sent", ShadowToast.getTextOfLatestToast());
        // Bob has exactly one message, so the failed attempt plus the retry sent the reply only
        // once.
        assertEquals(1, callArray("inbox.php", as(bob)).length());
        longPress(inbox, 0);
        failThenRetry(() -> press(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, inbox.getAdapter().getCount());
        failThenRetry(() -> menuYes(main, R.id.deleteall));
        assertEquals(0, inbox.getAdapter().getCount());

        TabHost tabs = (TabHost) screen.findViewById(R.id.tabHost);
        tabs.setCurrentTab(1);
        settle();
        ListView sent = (ListView) screen.findViewById(R.id.chatSentLayout);
        longPress(sent, 0);
        failThenRetry(() -> press(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Message deleted", ShadowToast.getTextOfLatestToast());
        // Alice sent One, Two and the reply Later, so three rows minus the deleted one leaves 2.
        assertEquals(2, sent.getAdapter().getCount());
        failThenRetry(() -> menuYes(main, R.id.deleteallsent));
        assertEquals(0, sent.getAdapter().getCount());

        tabs.setCurrentTab(2);
        settle();
        ViewGroup invites = (ViewGroup) screen.findViewById(R.id.layoutInvites);
        // Child 1 is Carol's invite and child 0 is Bob's; once the decline is retried, Bob's
        // invite is accepted through a failure as well.
        invites.getChildAt(1).performClick();
        failThenRetry(() -> press(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("Invite declined", ShadowToast.getTextOfLatestToast());
        invites.getChildAt(0).performClick();
        failThenRetry(() -> press(DialogInterface.BUTTON_POSITIVE));
        assertEquals("You joined Crew", ShadowToast.getTextOfLatestToast());
        assertEquals(0, invites.getChildCount());
    }

    /** Does the action while every reply lacks its fields, then Retry in the error dialog against the game server. */
    private void failThenRetry(Runnable action) throws Exception {
        // Every reply stays "{}" until serverUp(true) restores the server, so the action itself is
        // sure to hit the error.
        replying("{}");
        action.run();
        settle();
        assertErrorShown();
        serverUp(true);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private void menuYes(Activity main, int item) {
        // The menu item asks for confirmation first; the positive button confirms it.
        shadowOf(main).clickMenuItem(item);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void searchListsMatchesAndOpensProfile() throws Exception {
        Player alice = register("Alice");
        register("Bob");
        Player bobby = register("Bobby");
        register("Carol");
        Activity main = main(alice);
        // "ob" matches Bob and Bobby but not Alice or Carol; results keep the server's order, so
        // child 1 is Bobby.
        ViewGroup results = search(main, "ob");
        assertEquals("Bob\nBobby\n", texts(results));
        results.getChildAt(1).performClick();
        Activity profile = next(main);
        // The profile screen gets the player's id in the "id" extra and shows that player's name.
        assertEquals(bobby.id, profile.getIntent().getIntExtra("id", 0));
        assertEquals("Bobby", ((TextView) profile.findViewById(R.id.tvProfName)).getText().toString());
    }

    @Test
    public void searchRefusesEmptyTextAndReportsNoMatch() throws Exception {
        Player alice = register("Alice");
        register("Bob");
        Activity main = main(alice);
        ViewGroup results = search(main, "");
        assertEquals("Please enter some text!", ShadowToast.getTextOfLatestToast());
        // An empty query is refused with a toast and no results are added.
        assertEquals(0, results.getChildCount());
        search(main, "bob");
        assertEquals(1, results.getChildCount());
        replying("[{}]");
        // A reply whose object lacks its fields clears the old result and shows the error; Retry
        // then runs the same "bo" search again.
        search(main, "bo");
        assertErrorShown();
        assertEquals(0, results.getChildCount());
        serverUp(true);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bob\n", texts(results));
        search(main, "zed");
        // A search with no match shows a toast and empties the results.
        assertEquals("No Players Found", ShadowToast.getTextOfLatestToast());
        assertEquals(0, results.getChildCount());
    }

    @Test
    public void playerLeaderboardsFollowTheServersOrder() throws Exception {
        Player[] p = seedBoards();
        Activity main = main(p[0]);
        click(main, R.id.bMainLeaderboard);
        View screen = shown(main).getView();
        ListView kills = (ListView) screen.findViewById(R.id.killsLayout);
        // A player row holds rank, name with a level mark, " - " and gang, then kills and deaths.
        assertEquals("1\nAlice\u2461 - Alpha\nKills: 11\nDeaths: 2\n", row(kills, 0));
        assertOrder(kills, "Alice", "Bob", "Carol");
        assertTabOrders(screen, new String[][] {{"Carol", "Alice", "Bob"}, {"Alice", "Carol", "Bob"}, {"Bob", "Carol", "Alice"}});
        // Row 1 of the deaths tab is Carol, and clicking it opens her profile.
        clickRow((ListView) screen.findViewById(R.id.deathsLayout), 1);
        assertEquals(p[2].id, next(main).getIntent().getIntExtra("id", 0));

        click(main, R.id.bMainWeekly);
        screen = shown(main).getView();
        ListView weekly = (ListView) screen.findViewById(R.id.lvLB);
        // Weekly rows show points before kills; Alice has 11 of each.
        assertEquals("1\nAlice - Alpha\nPoints: 11\nKills: 11\n", row(weekly, 0));
        assertOrder(weekly, "Alice", "Carol", "Bob");
        // The countdown must agree with the seconds in the server's own reply, give or take a few
        // seconds.
        assertCountdown(screen, call("weeklypointslb.php", as(p[0])).getLong("seconds"));
        clickRow(weekly, 1);
        assertEquals(p[2].id, next(main).getIntent().getIntExtra("id", 0));
    }

    @Test
    public void gangLeaderboardsFollowTheServersOrder() throws Exception {
        Player[] p = seedBoards();
        Activity main = main(p[0]);
        click(main, R.id.bMainGangLb);
        View screen = shown(main).getView();
        ListView kills = (ListView) screen.findViewById(R.id.killsLayout);
        // Gang rows format money and XP with thousands separators, e.g. 10000 as "$10,000" and
        // 1101 as "1,101".
        assertEquals("1\nAlpha\u2464\nKills: 11\nMoney: $10,000\nDeaths: 2\nXP: 1,101\n", row(kills, 0));
        assertOrder(kills, "Alpha", "Bravo", "Charlie");
        assertTabOrders(screen, new String[][] {{"Charlie", "Bravo", "Alpha"}, {"Alpha", "Charlie", "Bravo"}, {"Bravo", "Charlie", "Alpha"}});
        clickRow((ListView) screen.findViewById(R.id.deathsLayout), 1);
        Activity gang = next(main);
        // Gang rows open the gang profile, passing its id in the "gang" extra rather than "id".
        assertEquals(call("checkgang.php", as(p[2])).getInt("gangid"), gang.getIntent().getIntExtra("gang", 0));
        assertTrue(texts(gang.findViewById(R.id.tvGangProfileName)).startsWith("Charlie"));

        click(main, R.id.bMainGangWeekly);
        screen = shown(main).getView();
        ListView weekly = (ListView) screen.findViewById(R.id.lvLB);
        assertEquals("1\nAlpha\nKills: 11\n", row(weekly, 0));
        assertOrder(weekly, "Alpha", "Bravo", "Charlie");
        assertCountdown(screen, call("weeklygangkillslb.php", as(p[0])).getLong("seconds"));
        clickRow(weekly, 1);
        assertEquals(call("checkgang.php", as(p[1])).getInt("gangid"), next(main).getIntent().getIntExtra("gang", 0));
    }

    @Test
    public void leaderboardsOfferRetryOnAReplyLackingAFieldAndCanBeLeftWhileLoading() throws Exception {
        Activity main = main(register("Alice"));
        int[] boards = {R.id.bMainLeaderboard, R.id.bMainGangLb, R.id.bMainWeekly, R.id.bMainGangWeekly};
        // Player and gang boards expect an array, so "[{}]" fails them, while the weekly boards
        // expect an object, so "{}" fails those.
        String[] replies = {"[{}]", "[{}]", "{}", "{}"};
        for (int i = 0; i < boards.length; i++) {
            replying(replies[i]);
            click(main, boards[i]);
            assertErrorShown();
            serverUp(true);
            press(DialogInterface.BUTTON_POSITIVE);
            assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

            // The board is left for the search before its load ends, with a good reply and with a bad one.
            main.findViewById(boards[i]).performClick();
            click(main, R.id.bMainSearch);
            replying(replies[i]);
            main.findViewById(boards[i]).performClick();
            click(main, R.id.bMainSearch);
            // Search stays shown, so a board whose load ends late does not replace the screen the
            // user moved to.
            assertTrue(shown(main) instanceof PlayerSearch);
            serverUp(true);
        }

        // Levels outside 1 to 10 show the name without a level mark.
        replying("[{\"id\":1,\"character\":\"Zed\",\"level\":20,\"kills\":1,\"deaths\":0,\"gang\":\"\"},"
                + "{\"id\":2,\"character\":\"Yan\",\"level\":0,\"kills\":0,\"deaths\":0,\"gang\":\"\"}]");
        click(main, R.id.bMainLeaderboard);
        ListView kills = (ListView) shown(main).getView().findViewById(R.id.killsLayout);
        // Players without a gang are shown as "unganged".
        assertEquals("1\nZed - unganged\nKills: 1\nDeaths: 0\n", row(kills, 0));
        assertEquals("2\nYan - unganged\nKills: 0\nDeaths: 0\n", row(kills, 1));
    }

    @Test
    public void leaderRemovesFromHitlistAndOpensProfiles() throws Exception {
        // Bob has no HQ, so he has no dealers, while Carol places two near hers.
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = register("Bob"), carol = registerWithHQ("Carol", 51.5, -0.12);
        call("creategang.php", as(alice, "name", b64("Alpha")));
        call("creategang.php", as(bob, "name", b64("Bravo")));
        place(carol, 2, 1);
        call("addhitlist.php", as(alice, "playerid", String.valueOf(bob.id)));
        call("addhitlist.php", as(alice, "playerid", String.valueOf(carol.id)));
        Activity hitlist = hitlist(main(alice), R.id.bGangMenuLHitlist);
        ListView list = (ListView) hitlist.findViewById(R.id.lvHitlist);
        // A hitlist row holds name, the number in brackets and gang, then the dealer count; Carol
        // has no gang, so nothing follows her bracket.
        assertEquals("Bob (1) Bravo\nNumber of Dealers - 0\n", row(list, 0));
        assertEquals("Carol (1) \nNumber of Dealers - 2\n", row(list, 1));

        clickRow(list, 1);
        Activity profile = next(hitlist);
        assertEquals(carol.id, profile.getIntent().getIntExtra("id", 0));

        longPress(list, 0);
        assertEquals("Remove from list?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Bob removed from the hitlist", ShadowToast.getTextOfLatestToast());
        // Removal finishes this hitlist and starts a new one, which loads the shortened list.
        assertTrue(hitlist.isFinishing());
        ListView reloaded = (ListView) next(hitlist).findViewById(R.id.lvHitlist);
        assertEquals(1, reloaded.getAdapter().getCount());
        assertTrue(row(reloaded, 0).startsWith("Carol"));
    }

    @Test
    public void memberSeesHitlistWithoutRemoval() throws Exception {
        Player alice = register("Alice"), bob = register("Bob"), carol = register("Carol");
        call("creategang.php", as(alice, "name", b64("Alpha")));
        call("sendinvite.php", as(alice, "player", String.valueOf(bob.id)));
        // Bob joins Alice's gang by accepting the invite whose id comes from his first pending
        // invite.
        call("acceptinvite.php", as(bob, "inviteid", String.valueOf(callArray("checkinvites.php", as(bob)).getJSONObject(0).getInt("id"))));
        call("addhitlist.php", as(bob, "playerid", String.valueOf(carol.id)));
        Activity hitlist = hitlist(main(bob), R.id.bGangMenuHitlist);
        ListView list = (ListView) hitlist.findViewById(R.id.lvHitlist);
        assertTrue(row(list, 0).startsWith("Carol (1)"));
        // Members open the hitlist through a different menu button, and their list has no
        // long-press listener, so entries cannot be removed.
        assertNull(list.getOnItemLongClickListener());

        replying("{}");
        // A fresh Hitlist launched on a bad reply must keep the member's view after Retry, again
        // with no removal.
        Activity failed = launch(Hitlist.class);
        assertErrorShown();
        serverUp(true);
        press(DialogInterface.BUTTON_POSITIVE);
        ListView retried = (ListView) failed.findViewById(R.id.lvHitlist);
        assertTrue(row(retried, 0).startsWith("Carol (1)"));
        assertNull(retried.getOnItemLongClickListener());
    }

    /** Alice, Bob and Carol lead Alpha, Bravo and Charlie; every board tab orders them differently. */
    private Player[] seedBoards() throws Exception {
        String[] names = {"Alice", "Bob", "Carol"}, gangs = {"Alpha", "Bravo", "Charlie"};
        Player[] p = new Player[3];
        for (int i = 0; i < 3; i++) {
            p[i] = registerWithHQ(names[i], 51.5, -0.12);
            call("creategang.php", as(p[i], "name", b64(gangs[i])));
        }
        // If each destroyed dealer counts once, kills come to 11, 3 and 2 and deaths to 2, 11 and
        // 3 for Alice, Bob and Carol, matching the kills and deaths orders the tests assert.
        attack(p[0], place(p[1], 11, 1));
        attack(p[2], place(p[0], 2, 2));
        attack(p[1], place(p[2], 3, 1));
        // Alice's extra dealers and four gang upgrades come after the attacks, so they raise money
        // and XP without changing kills or deaths.
        place(p[0], 6, 2);
        for (int i = 0; i < 4; i++) call("upgradegang.php", as(p[0]));
        return p;
    }

    private JSONArray place(Player owner, int count, int type) throws Exception {
        for (int i = 0; i < count; i++) {
            call("place.php", as(owner, "type", String.valueOf(type), "latitude", "51.5", "longitude", "-0.12"));
        }
        // Returns all of the owner's dealers, not just the new ones, so attack() hits every dealer
        // the owner holds.
        return call("headquarters.php", as(owner)).getJSONArray("dealers");
    }

    private void attack(Player attacker, JSONArray dealers) throws Exception {
        for (int i = 0; i < dealers.length(); i++) {
            call("attacksingle.php", as(attacker, "dealerid", String.valueOf(dealers.getJSONObject(i).getInt("id"))));
        }
    }

    private Activity main(Player player) {
        signIn(player);
        return launch(MainActivity.class);
    }

    private Activity hitlist(Activity main, int button) throws Exception {
        click(main, R.id.bMainGang);
        shown(main).getView().findViewById(button).performClick();
        return next(main);
    }

    private ViewGroup search(Activity main, String text) {
        // A search that follows on the same screen reuses it, so callers keep a valid results
        // group across searches.
        if (!(shown(main) instanceof PlayerSearch)) click(main, R.id.bMainSearch);
        View screen = shown(main).getView();
        ((EditText) screen.findViewById(R.id.etSearchText)).setText(text);
        screen.findViewById(R.id.bPlayerSearch).performClick();
        settle();
        return (ViewGroup) screen.findViewById(R.id.layoutSearchResults);
    }

    private static String row(ListView list, int position) {
        // Each call builds a new row view (null convertView) and joins its texts.
        return texts(list.getAdapter().getView(position, null, list));
    }

    private static void assertOrder(ListView list, String... names) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(row(list, i).split("\n")[1]);
        assertEquals(rows.toString(), names.length, rows.size());
        // The check is on the prefix, so level marks and gang suffixes after the name do not
        // matter.
        for (int i = 0; i < names.length; i++) assertTrue(rows.toString(), rows.get(i).startsWith(names[i]));
    }

    /** Walks the money, XP and deaths tabs in turn and checks each list's order. */
    private void assertTabOrders(View screen, String[][] orders) {
        TabHost tabs = (TabHost) screen.findViewById(R.id.tabHost);
        int[] lists = {R.id.moneyLayout, R.id.xpLayout, R.id.deathsLayout};
        for (int tab = 1; tab <= 3; tab++) {
            tabs.setCurrentTab(tab);
            settle();
            assertOrder((ListView) screen.findViewById(lists[tab - 1]), orders[tab - 1]);
        }
    }

    private static void assertCountdown(View screen, long seconds) {
        String text = ((TextView) screen.findViewById(R.id.tvCountdown)).getText().toString();
        Matcher m = Pattern.compile("Next Reset : (?:(\\d+) days?, )?(\\d\\d):(\\d\\d):(\\d\\d)").matcher(text);
        assertTrue(text, m.matches());
        // The day part is optional; e.g. "Next Reset : 2 days, 03:04:05" gives 2*86400 + 3*3600 +
        // 4*60 + 5 = 183845 seconds.
        long shown = (m.group(1) == null ? 0 : Long.parseLong(m.group(1))) * 86400
                + Long.parseLong(m.group(2)) * 3600 + Long.parseLong(m.group(3)) * 60 + Long.parseLong(m.group(4));
        // Five seconds of slack covers time that passes between the server call and the screen's
        // render.
        assertTrue(shown + " vs " + seconds, Math.abs(shown - seconds) <= 5);
    }

    private void clickRow(ListView list, int position) {
        // Passes a newly built row view and the adapter's item id, as a real tap would, then lets
        // any load it starts finish.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        settle();
    }

    private void longPress(ListView list, int position) {
        // Calls the list's long-press listener directly with no view, since the tests only need
        // position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        settle();
    }
}
