/*
 * Receives push intents, reads the text of the "message" extra and acts on it by matching
 * substrings. Depending on the text it posts a notification, sets a flag in a private preferences
 * store, and/or broadcasts a refresh hint to the menu, feed or HQ screens. onHandleIntent first
 * decodes an optional Base64 gang text and then reloads every user setting into fields. The send
 * methods read that shared field state rather than taking it as parameters, so they must run after
 * the reload. Each notification type has its own fixed ID, icon, tone setting and tap target, and
 * two other instructions either schedule a check-in alarm or delete the local database.
 */
package com.selvirex.sofawars;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

/**
 * As an IntentService it queues delivered intents and runs onHandleIntent for each in turn on one
 * background thread, stopping itself when the queue is empty, so one intent is handled at a time.
 */
public class GcmIntentServicePushy extends IntentService {

    /**
     * ID for the attack notifications posted by sendNotification. The other types pass their own
     * literals 2 through 10 and 100, so a newer alert of one type replaces the older one while
     * alerts of different types stay side by side in the tray.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Fetched again in each send method before use.
     */
    private NotificationManager mNotificationManager;
    /**
     * Raw text of the "message" extra. Its substrings choose the branch in onHandleIntent, and
     * most notifications show it unchanged.
     */
    String message;
    /**
     * Decoded "gang message" extra, shown by the gang message notification and appended to the
     * gang nuke text; it is assigned only when that extra is present.
     */
    String gmessage;
    /**
     * Private store holding the New* flags that the menu broadcasts announce; opened through
     * getGcmPreferences.
     */
    SharedPreferences prefs;
    Context context;
    /**
     * Delivery toggles copied from the default preferences on each intent. Sound, vibrate and
     * light apply to every notification type, while the gang toggles each gate a single branch.
     */
    boolean sound;
    boolean vibrate;
    boolean light;
    boolean gangchat;
    boolean gangmessage;
    boolean gangnuke;
    /**
     * Tone URIs kept as strings, one per notification type; each is parsed with Uri.parse only
     * when sound is on.
     */
    String notSound;
    String attSound;
    String grenadeSound;
    String nukeSound;
    String inviteSound;
    String levelSound;
    String gangMessageSound;
    String gangChatSound;
    String gangNukeSound;
    String energySound;
    String applicationSound;

    /**
     * The name passed to super labels the worker thread that IntentService creates.
     */
    public GcmIntentServicePushy() {
        super("GcmIntentServicePushy");
    }

    /**
     * Sends an implicit broadcast with action "menu" and a one-word hint in "message".
     * onHandleIntent passes "message", "invite", "application", "gangchat" or "firechat", telling
     * a listening screen which New* flag was just set.
     */
    static void updateMyActivityMenu(Context context, String message) {

        Intent intent = new Intent("menu");
        intent.putExtra("message", message);

        context.sendBroadcast(intent);

    }

    /**
     * Same pattern with action "feed"; each attack branch sends "Feed Updated!" through it.
     */
    static void updateMyActivityFeed(Context context, String message) {

        Intent intent = new Intent("feed");
        intent.putExtra("message", message);

        context.sendBroadcast(intent);

    }

    /**
     * Action "hq"; each attack branch sends it right after the feed broadcast.
     */
    static void updateMyActivityHQ(Context context, String message) {

        Intent intent = new Intent("hq");
        intent.putExtra("message", message);

        context.sendBroadcast(intent);

    }

    /**
     * The order matters: decode the gang text, open the private store, reload settings into
     * fields, then classify, because the send methods read those fields.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        message = extras.getString("message");
        String enc =  extras.getString("gang message");

        // Only the gang message and gang nuke branches read the decoded text.
        if (enc != null) {

            byte[] data = Base64.decode(enc, Base64.DEFAULT);
            try {
                // UTF-8 is a charset every Java platform must support, so the catch branch and its
                // empty-string fallback are not expected to run.
                gmessage = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                gmessage = "";
            }

        }

        // Application context used to open the private store.
        context = getApplicationContext();
        prefs = getGcmPreferences(context);

        // Settings-screen values live in the app's default preferences file, separate from the
        // private store in prefs. Missing keys fall back as follows: sound, vibrate, light, gang
        // message and gang nuke are on, and gang chat notifications are off.
        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        sound = getPrefs.getBoolean("cbSound", true);
        vibrate = getPrefs.getBoolean("cbVibrate", true);
        light = getPrefs.getBoolean("cbLight", true);
        gangchat = getPrefs.getBoolean("cbShowChat", false);
        gangmessage = getPrefs.getBoolean("cbGangMessage", true);
        gangnuke = getPrefs.getBoolean("cbGangNuke", true);

        // Each tone key defaults to the system default notification sound URI, turned into a
        // string so that a stored choice and the default are handled alike by Uri.parse later.
        notSound = getPrefs.getString("ringtone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        attSound = getPrefs.getString("attacktone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        grenadeSound = getPrefs.getString("grenadetone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        nukeSound = getPrefs.getString("nuketone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        inviteSound = getPrefs.getString("invitetone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        levelSound = getPrefs.getString("leveltone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        gangMessageSound = getPrefs.getString("gangmessagetone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        gangChatSound = getPrefs.getString("gangchattone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        applicationSound = getPrefs.getString("applicationtone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        gangNukeSound = getPrefs.getString("gangnuketone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
        energySound = getPrefs.getString("energytone_pref",
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

        // The first match wins, so the order of tests matters. "Nuke Attack!" and "Grenade
        // Attack!" both contain "Attack!" and must be tested before it. For example, "Grenade
        // Attack! by X" fails the nuke test, matches the grenade test, and gets the grenade icon
        // and tone instead of the generic attack alert.
        String test = message;

        if (test.contains("Nuke Attack!")) {

            // Each attack branch posts its notification, then asks the feed and HQ screens to
            // refresh.
            sendNotificationNuke(message);
            updateMyActivityFeed(this, "Feed Updated!");
            updateMyActivityHQ(this, "HQ Updated!");

        } else if (test.contains("Grenade Attack!")) {

            sendNotificationGrenade(message);
            updateMyActivityFeed(this, "Feed Updated!");
            updateMyActivityHQ(this, "HQ Updated!");

        } else if (test.contains("Attack!")) {

            sendNotification(message);
            updateMyActivityFeed(this, "Feed Updated!");
            updateMyActivityHQ(this, "HQ Updated!");

        } else if (test.contains("a new message from")) {

            // Direct message: the branch notifies, then raises NewMessage with apply, which
            // updates memory at once and writes to disk in the background, then hints the menu.
            sendNotificationMessage(message);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NewMessage", true);
            editor.apply();
            updateMyActivityMenu(this, "message");

        } else if (test.contains("Invite!")) {

            // Same flow as messages, with the NewInvite flag and the "invite" hint.
            sendNotificationInvite(message);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NewInvite", true);
            editor.apply();
            updateMyActivityMenu(this, "invite");

        } else if (test.contains("Level!")) {

            // Level and energy messages only notify; they set no flag and send no broadcast.
            sendNotificationLevel(message);

        } else if (test.contains("Application!")) {

            // Same flow as messages, with the NewApplication flag and the "application" hint.
            sendNotificationApplication(message);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NewApplication", true);
            editor.apply();
            updateMyActivityMenu(this, "application");

        } else if (test.contains("FireGangChat!") && !SDKGangChat.sIsActive) {

            // Reached only while SDKGangChat is not active. If it is active, no later test matches
            // either, because "FireGangChat!" does not contain "FireChat!", so the intent ends
            // with no effect. The flag and menu hint are set regardless of cbShowChat.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NewGangChat", true);
            editor.apply();
            updateMyActivityMenu(this, "gangchat");

            if (gangchat) {

                // Shows fixed text rather than the payload, and tapping it opens SDKGangChat.
                sendNotificationGangChat("New messages in gang chat");

            }

        } else if (test.contains("Energy Full!")) {

            // Energy-full messages only notify.
            sendNotificationEnergy(message);

        } else if (test.contains("FireChat!") && !SDKChat.sIsActive) {

            // One-to-one chat only sets NewChat and hints the menu; no notification is posted, and
            // nothing happens while SDKChat is active.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NewChat", true);
            editor.apply();
            updateMyActivityMenu(this, "firechat");

        } else if (test.contains("GangMessage!") && gangmessage) {

            // Shows the decoded gang text rather than message; muted when cbGangMessage is off.
            sendNotificationGangMessage(gmessage);

        } else if (test.contains("NukeDrop!") && gangnuke) {

            // With a gang text of "Base", the notification reads "Your gang dropped a nuke on
            // Base". It is muted when cbGangNuke is off.
            sendNotificationGangNuke("Your gang dropped a nuke on " + gmessage);

        } else if (test.contains("logout!")) {

           // Deletes the app's private SQLite database named "SQLDb2", with no notification or
           // broadcast.
           deleteDatabase("SQLDb2");

        }
        else if(test.contains("checkin!")){
            // Schedules the check-in alarm instead of notifying.
            checkIn();
        }

    }

    /**
     * Sets a one-shot wake-up alarm that broadcasts to CheckInReceiver. At a wall time of
     * 1,000,000 ms it fires at 1,005,000.
     */
    private void checkIn() {

        int waittime=5000;
        Long time=new GregorianCalendar().getTimeInMillis()+waittime;                                       //get current time and add 5 seconds
        Intent intentAlarm = new Intent(this, CheckInReceiver.class);                                          //create a new intent

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);            //get the alarm manager

        // Request code 1 with FLAG_UPDATE_CURRENT yields an equal PendingIntent on each call, and
        // set replaces an alarm made with an equal PendingIntent. As a result, several check-ins
        // in a row leave one pending alarm at the latest time. RTC_WAKEUP wakes the device when
        // the alarm is due.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time,PendingIntent.getBroadcast(this, 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT));

        }

    /**
     * Opens a private file named after this class's simple name, "GcmIntentServicePushy"; renaming
     * the class would point at a new, empty file and drop the stored flags.
     */
    private SharedPreferences getGcmPreferences(Context context) {

        return getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Generic attack alert. Each send method builds the same shape: an icon, a title, expandable
     * big text plus one-line content text, and auto-cancel, then optional sound, vibration and
     * light per the toggles. The methods differ only in icon, tone field, tap target and ID.
     */
    private void sendNotification(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Flag 0: a tap starts MainActivity with default launch behaviour.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.sofasmall)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(attSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            // The pattern waits 200 ms, vibrates 200, pauses 200, vibrates 200, then pauses 200,
            // giving two short buzzes.
            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            // Blue LED blinking 500 ms on and 500 ms off, on devices that have one.
            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        // Reusing NOTIFICATION_ID makes a new attack replace an unread one.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Direct message alert, using the general notification tone setting from ringtone_pref.
     */
    private void sendNotificationMessage(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity in the task, clearing any
        // screens above it and delivering the intent through onNewIntent, instead of stacking a
        // new copy.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but swaps in this intent's
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.message)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(notSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }


        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);

        // ID 2, so message alerts sit apart from attacks.
        mNotificationManager.notify(2, mBuilder.build());
    }

    /**
     * Invite alert with the invitation icon, inviteSound and ID 3; it opens MainActivity the same
     * way the message alert does.
     */
    private void sendNotificationInvite(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.invitation)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(inviteSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(3, mBuilder.build());
    }

    /**
     * Level-up alert with the medal icon and levelSound, under ID 4.
     */
    private void sendNotificationLevel(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.medal)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(levelSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(4, mBuilder.build());
    }

    /**
     * Gang application alert, ID 5; tapping it opens GangApplications rather than MainActivity.
     */
    private void sendNotificationApplication(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), GangApplications.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.application)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(applicationSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(5, mBuilder.build());
    }

    /**
     * Grenade alert, ID 6, using grenadeSound.
     */
    private void sendNotificationGrenade(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.grenade)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(grenadeSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(6, mBuilder.build());
    }

    /**
     * Nuke alert, ID 7. It shares the mushroom icon with the gang nuke alert but keeps its own
     * tone and ID, so both can show at once.
     */
    private void sendNotificationNuke(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.mushroom)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(nukeSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(7, mBuilder.build());
    }

    /**
     * The only type with its own title, "Gang Message"; ID 8.
     */
    private void sendNotificationGangMessage(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.gangmessage)
                        .setContentTitle("Gang Message")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(gangMessageSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(8, mBuilder.build());
    }

    /**
     * Gang nuke alert, ID 9, using gangNukeSound; msg is already built by onHandleIntent.
     */
    private void sendNotificationGangNuke(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.mushroom)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(gangNukeSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(9, mBuilder.build());
    }

    /**
     * Gang chat alert, ID 10, opening SDKGangChat. The caller passes fixed text and the ID is
     * reused, so a burst of pings leaves a single notification.
     */
    private void sendNotificationGangChat(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), SDKGangChat.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.gangmessage)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(gangChatSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(10, mBuilder.build());
    }

    /**
     * Energy-full alert reusing the sofasmall icon; its ID of 100 sits apart from 1 to 10.
     */
    private void sendNotificationEnergy(String msg) {

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.sofasmall)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(energySound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(100, mBuilder.build());
    }

}
