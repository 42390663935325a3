/*
 * Drives push messages through the broadcast receiver and the service it starts, then checks the
 * posted notifications, the broadcasts sent, the stored flags and the screens that react to them.
 * Each test signs in a player, opens a screen and calls push(), which sends a broadcast, catches
 * the started GcmIntentServicePushy and runs its onHandleIntent directly. That returns the actions
 * of the broadcasts the handler sent. Notifications are read back from the shadow notification
 * manager by id. Switches are flipped through the real Settings screen with toggle(), so the flags
 * are set the way a user would set them.
 */
package com.selvirex.sofawars;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushJobsTest extends AppHarness {

    @Test
    public void attackPushesNotifyAndReloadTheOpenFeed() throws Exception {
        // Both players get their HQ at the same point, so Bob can reach Alice's dealer placed just
        // beside it.
        Player alice = registerWithHQ("Alice", 51.5, -0.12), bob = registerWithHQ("Bob", 51.5, -0.12);
        call("place.php", as(alice, "type", "1", "latitude", "51.501", "longitude", "-0.12"));
        // Reads the new dealer's id back from Alice's HQ reply; it is her only dealer, so index 0.
        int dealer = call("headquarters.php", as(alice)).getJSONArray("dealers").getJSONObject(0).getInt("id");
        signIn(alice);
        // FirstLoad starts further screens; following two started activities lands on the main
        // screen that holds the feed.
        Activity main = next(next(launch(FirstLoad.class)));
        ListView feed = (ListView) main.findViewById(R.id.lvFeed);
        assertEquals(0, feed.getAdapter().getCount());

        // The attack happens on the server first, so the feed reload triggered by the push has a
        // row to fetch.
        call("attacksingle.php", as(bob, "dealerid", String.valueOf(dealer)));
        assertEquals(List.of("feed", "hq"), push("Bob made an Attack! on you", null));
        // The "feed" broadcast only starts the reload; settle lets it finish before the row count
        // is read.
        settle();
        assertEquals(1, feed.getAdapter().getCount());
        assertTrue(texts(feed.getAdapter().getView(0, null, feed)).startsWith("Bob\nKilled your dealer"));
        assertEquals("Bob made an Attack! on you", text(1));

        // "Grenade Attack!" and "Nuke Attack!" both contain "Attack!", yet they land under ids 6
        // and 7 rather than 1.
        assertEquals(List.of("feed", "hq"), push("Bob's Grenade Attack! killed 5", null));
        assertEquals(List.of("feed", "hq"), push("Bob's Nuke Attack! hit your gang", null));
        assertEquals("Bob's Grenade Attack! killed 5", text(6));
        assertEquals("Bob's Nuke Attack! hit your gang", text(7));
        // Ids 1, 6 and 7 are distinct, so none of the three pushes replaced another.
        assertEquals(3, notifications().getAllNotifications().size());
    }

    @Test
    public void messageInviteAndApplicationPushesMarkTheMenu() throws Exception {
        signIn(register("Alice"));
        MainActivity main = launch(MainActivity.class);
        // A message push sends only the "menu" broadcast, which recolours the open main screen
        // without a feed reload.
        assertEquals(List.of("menu"), push("You have a new message from Bob", null));
        assertTrue(flag("NewMessage"));
        assertEquals(Color.YELLOW, main.bMessages.getCurrentTextColor());
        assertEquals("You have a new message from Bob", text(2));

        // Opening Messages turns the button white again, so the later yellow can only come from
        // the invite.
        click(main, R.id.bMainMessages);
        assertEquals(Color.WHITE, main.bMessages.getCurrentTextColor());
        push("Invite! Bob's gang wants you", null);
        assertTrue(flag("NewInvite"));
        // An invite marks the Messages button as well, not the Gang button.
        assertEquals(Color.YELLOW, main.bMessages.getCurrentTextColor());
        assertEquals("Invite! Bob's gang wants you", text(3));

        assertEquals(Color.WHITE, main.bGang.getCurrentTextColor());
        push("Application! from Carol", null);
        assertTrue(flag("NewApplication"));
        assertEquals(Color.YELLOW, main.bGang.getCurrentTextColor());
        assertEquals("Application! from Carol", text(5));
    }

    @Test
    public void chatPushesSetTheirFlagsAndGangChatNotifiesOnlyWhenShown() throws Exception {
        signIn(register("Alice"));
        MainActivity main = launch(MainActivity.class);
        assertEquals(List.of("menu"), push("FireGangChat!", null));
        assertTrue(flag("NewGangChat"));
        assertEquals(Color.YELLOW, main.bGang.getCurrentTextColor());
        // With cbShowChat at its default the gang chat push sets its flag but posts nothing.
        assertTrue(notifications().getAllNotifications().isEmpty());

        toggle(main, "cbShowChat");
        push("FireGangChat!", null);
        // The text is fixed and does not use the push's own message.
        assertEquals("New messages in gang chat", text(10));

        assertEquals(List.of("menu"), push("FireChat!", null));
        assertTrue(flag("NewChat"));
        // The count is still 1 from the gang chat notice, so FireChat set its flag and posted
        // nothing.
        assertEquals(1, notifications().getAllNotifications().size());
    }

    @Test
    public void levelEnergyAndGangPushesNotifyUnlessSwitchedOff() throws Exception {
        signIn(register("Alice"));
        MainActivity main = launch(MainActivity.class);
        push("Level! You reached level 3", null);
        push("Energy Full!", null);
        // The second argument is the gang text. push() sends it in the "gang message" extra, and
        // the notification shows it as plain text under a fixed title.
        push("GangMessage!", "Meet at the docks");
        push("NukeDrop!", "Carol");
        assertEquals("Level! You reached level 3", text(4));
        assertEquals("Energy Full!", text(100));
        assertEquals("Meet at the docks", text(8));
        assertEquals("Gang Message", shown(8).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your gang dropped a nuke on Carol", text(9));

        // These switches were on by default, as the first round showed, so one click turns each
        // off.
        toggle(main, "cbGangMessage", "cbGangNuke");
        // Clearing first means an empty list proves that the two new pushes posted nothing.
        app.getSystemService(NotificationManager.class).cancelAll();
        push("GangMessage!", "Meet again");
        push("NukeDrop!", "Dave");
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void everyNotificationFollowsTheSoundVibrateAndLightSettings() throws Exception {
        signIn(register("Alice"));
        MainActivity main = launch(MainActivity.class);
        String[] kinds = {"Attack!", "a new message from", "Invite!", "Level!", "Application!", "Grenade Attack!",
                "Nuke Attack!", "GangMessage!", "NukeDrop!", "FireGangChat!", "Energy Full!"};
        // Ids run in the same order as kinds; "Energy Full!" alone uses 100.
        int[] ids = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 100};
        // Gang chat notifies only with cbShowChat on, so it is switched on here so that id 10
        // exists.
        toggle(main, "cbShowChat");
        for (String kind : kinds) push(kind, "x");
        for (int id : ids) {
            Notification n = shown(id);
            assertEquals(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
            assertArrayEquals(new long[]{200, 200, 200, 200, 200}, n.vibrate);
            assertEquals(Color.BLUE, n.ledARGB);
        }

        // One click each turns sound, vibration and light off, so all three fields should then be
        // empty or zero.
        toggle(main, "cbSound", "cbVibrate", "cbLight");
        app.getSystemService(NotificationManager.class).cancelAll();
        for (String kind : kinds) push(kind, "x");
        for (int id : ids) {
            Notification n = shown(id);
            assertNull(n.sound);
            assertNull(n.vibrate);
            assertEquals(0, n.ledARGB);
        }
    }

    @Test
    public void logoutPushDeletesTheLoginSoTheNextStartOpensLogin() throws Exception {
        signIn(register("Alice"));
        push("logout!", null);
        // FirstLoad now forwards to Login instead of the main screen, because the push removed the
        // stored sign-in.
        assertTrue(next(launch(FirstLoad.class)) instanceof Login);
    }

    @Test
    public void checkinPushSchedulesTheCheckInThatReportsToTheServer() throws Exception {
        Player alice = register("Alice");
        signIn(alice);
        push("checkin!", null);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // The alarm is due more than 2 and at most 5 seconds after now, which leaves room for the
        // time the test takes.
        assertTrue(in > 2000 && in <= 5000);
        // Nothing reaches the server until the alarm goes off.
        assertNull(server.lastCheckIn(alice.id));

        // Clears earlier starts so the next started service is the one the alarm started.
        shadowOf(app).clearStartedServices();
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CheckIn.class.getName(), started.getComponent().getClassName());
        // CheckIn is built and started by hand from the captured intent, since Robolectric does
        // not run a started service by itself.
        Robolectric.buildService(CheckIn.class, started).create().startCommand(0, 1);
        settle();
        assertNotNull(server.lastCheckIn(alice.id));
    }

    /** Delivers a push as the push service does and runs the service it starts; returns the broadcasts it sent. */
    private List<String> push(String message, String gangMessage) {
        // The action is the one the push receiver listens for; message picks which kind of push
        // the service handles.
        Intent intent = new Intent("pushy.me").putExtra("message", message);
        // The gang text is added only when given; tests then compare the shown text to the plain
        // string.
        if (gangMessage != null)
            intent.putExtra("gang message", b64(gangMessage));
        // Clears earlier starts so the next started service is the one this broadcast started.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentServicePushy.class.getName(), started.getComponent().getClassName());
        // Counts the broadcasts sent so far, so that only those sent by the handler are returned.
        int sent = shadowOf(app).getBroadcastIntents().size();
        // onHandleIntent runs synchronously on the test thread, so its work is done when it
        // returns.
        Robolectric.buildIntentService(GcmIntentServicePushy.class, started).create().get().onHandleIntent(started);
        ShadowLooper.idleMainLooper();
        List<String> actions = new ArrayList<String>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents().subList(sent, shadowOf(app).getBroadcastIntents().size()))
            actions.add(broadcast.getAction());
        return actions;
    }

    /** Opens Settings from the main screen and clicks each named checkbox, as a user would. */
    private void toggle(Activity main, String... keys) throws Exception {
        click(main, R.id.bMainSettings);
        // Each call opens a fresh Settings screen, so toggling the same key in two calls flips it
        // back.
        PreferenceActivity settings = (PreferenceActivity) next(main);
        ListView list = settings.getListView();
        for (String key : keys) {
            for (int i = 0; i < list.getCount(); i++)
                if (list.getItemAtPosition(i) == settings.findPreference(key))
                    list.performItemClick(null, i, 0);
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private Notification shown(int id) {
        Notification n = notifications().getNotification(id);
        assertNotNull("no notification " + id, n);
        return n;
    }

    private String text(int id) {
        // String.valueOf turns a missing text into "null", so a mismatch fails the assertion
        // instead of throwing.
        return String.valueOf(shown(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private boolean flag(String name) {
        // The flags live in a preferences file named after the service class; a missing key reads
        // as false.
        SharedPreferences prefs = app.getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(), Context.MODE_PRIVATE);
        return prefs.getBoolean(name, false);
    }
}
