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

public class GcmIntentServicePushy extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    private NotificationManager mNotificationManager1;
    private NotificationManager mNotificationManager2;
    private NotificationManager mNotificationManager3;
    private NotificationManager mNotificationManager4;
    private NotificationManager mNotificationManager5;
    private NotificationManager mNotificationManager6;
    private NotificationManager mNotificationManager7;
    private NotificationManager mNotificationManager8;
    private NotificationManager mNotificationManager9;
    private NotificationManager mNotificationManager10;
    String message;
    String gmessage;
    SharedPreferences prefs;
    Context context;
    boolean sound;
    boolean vibrate;
    boolean light;
    boolean gangchat;
    boolean gangmessage;
    boolean gangnuke;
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

    public GcmIntentServicePushy() {
        super("GcmIntentServicePushy");
    }

    static void updateMyActivityMenu(Context context, String message) {

        Intent intent = new Intent("menu");
        intent.putExtra("message", message);

        context.sendBroadcast(intent);

    }

    static void updateMyActivityFeed(Context context, String message) {

        Intent intent = new Intent("feed");
        intent.putExtra("message", message);

        context.sendBroadcast(intent);

    }

    static void updateMyActivityHQ(Context context, String message) {

        Intent intent = new Intent("hq");
        intent.putExtra("message", message);

        context.sendBroadcast(intent);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();

        message = extras.getString("message");
        String enc =  extras.getString("gang message");

        if (enc != null) {

            byte[] data = Base64.decode(enc, Base64.DEFAULT);
            try {
                gmessage = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                gmessage = "";
            }

        }

        context = getApplicationContext();
        prefs = getGcmPreferences(context);

        SharedPreferences getPrefs = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());

        sound = getPrefs.getBoolean("cbSound", true);
        vibrate = getPrefs.getBoolean("cbVibrate", true);
        light = getPrefs.getBoolean("cbLight", true);
        gangchat = getPrefs.getBoolean("cbShowChat", false);
        gangmessage = getPrefs.getBoolean("cbGangMessage", true);
        gangnuke = getPrefs.getBoolean("cbGangNuke", true);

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

        String test = message;

        if (test.contains("Nuke Attack!")) {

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

            sendNotificationMessage(message);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NewMessage", true);
            editor.apply();
            updateMyActivityMenu(this, "message");

        } else if (test.contains("Invite!")) {

            sendNotificationInvite(message);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NewInvite", true);
            editor.apply();
            updateMyActivityMenu(this, "invite");

        } else if (test.contains("Level!")) {

            sendNotificationLevel(message);

        } else if (test.contains("Application!")) {

            sendNotificationApplication(message);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NewApplication", true);
            editor.apply();
            updateMyActivityMenu(this, "application");

        } else if (test.contains("FireGangChat!") && !SDKGangChat.sIsActive) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NewGangChat", true);
            editor.apply();
            updateMyActivityMenu(this, "gangchat");

            if (gangchat) {

                sendNotificationGangChat("New messages in gang chat");

            }

        } else if (test.contains("Energy Full!")) {

            sendNotificationEnergy(message);

        } else if (test.contains("FireChat!") && !SDKChat.sIsActive) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NewChat", true);
            editor.apply();
            updateMyActivityMenu(this, "firechat");

        } else if (test.contains("GangMessage!") && gangmessage) {

            sendNotificationGangMessage(gmessage);

        } else if (test.contains("NukeDrop!") && gangnuke) {

            sendNotificationGangNuke("Your gang dropped a nuke on " + gmessage);

        } else if (test.contains("logout!")) {

           deleteDatabase("SQLDb2");

        }
        else if(test.contains("checkin!")){
            checkIn();
        }

    }

    private void checkIn() {

        int waittime=5000;
        Long time=new GregorianCalendar().getTimeInMillis()+waittime;                                       //get current time and add 5 seconds
        Intent intentAlarm = new Intent(this, CheckInReceiver.class);                                          //create a new intent

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);            //get the alarm manager

        alarmManager.set(AlarmManager.RTC_WAKEUP, time,PendingIntent.getBroadcast(this, 1, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT));

        }

    private SharedPreferences getGcmPreferences(Context context) {

        return getSharedPreferences(GcmIntentServicePushy.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    private void sendNotification(String msg) {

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

            Uri alerttone = Uri.parse(attSound);
            mBuilder.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder.setLights(Color.BLUE, 500, 500);

        }

        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void sendNotificationMessage(String msg) {

        mNotificationManager1 = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent1 = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder1 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.message)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder1.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(notSound);
            mBuilder1.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder1.setVibrate(new long[]{200, 200, 200, 200, 200});

        }


        if (light) {

            mBuilder1.setLights(Color.BLUE, 500, 500);

        }

        mBuilder1.setContentIntent(contentIntent1);

        mNotificationManager1.notify(2, mBuilder1.build());
    }

    private void sendNotificationInvite(String msg) {

        mNotificationManager2 = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent2 = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder2 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.invitation)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder2.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(inviteSound);
            mBuilder2.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder2.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder2.setLights(Color.BLUE, 500, 500);

        }

        mBuilder2.setContentIntent(contentIntent2);
        mNotificationManager2.notify(3, mBuilder2.build());
    }

    private void sendNotificationLevel(String msg) {

        mNotificationManager3 = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent3 = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder3 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.medal)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder3.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(levelSound);
            mBuilder3.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder3.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder3.setLights(Color.BLUE, 500, 500);

        }

        mBuilder3.setContentIntent(contentIntent3);
        mNotificationManager3.notify(4, mBuilder3.build());
    }

    private void sendNotificationApplication(String msg) {

        mNotificationManager4 = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), GangApplications.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent4 = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder4 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.application)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder4.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(applicationSound);
            mBuilder4.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder4.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder4.setLights(Color.BLUE, 500, 500);

        }

        mBuilder4.setContentIntent(contentIntent4);
        mNotificationManager4.notify(5, mBuilder4.build());
    }

    private void sendNotificationGrenade(String msg) {

        mNotificationManager5 = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent5 = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder5 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.grenade)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder5.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(grenadeSound);
            mBuilder5.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder5.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder5.setLights(Color.BLUE, 500, 500);

        }

        mBuilder5.setContentIntent(contentIntent5);
        mNotificationManager5.notify(6, mBuilder5.build());
    }

    private void sendNotificationNuke(String msg) {

        mNotificationManager6 = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent6 = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder6 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.mushroom)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder6.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(nukeSound);
            mBuilder6.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder6.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder6.setLights(Color.BLUE, 500, 500);

        }

        mBuilder6.setContentIntent(contentIntent6);
        mNotificationManager6.notify(7, mBuilder6.build());
    }

    private void sendNotificationGangMessage(String msg) {

        mNotificationManager7 = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent7 = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder7 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.gangmessage)
                        .setContentTitle("Gang Message")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder7.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(gangMessageSound);
            mBuilder7.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder7.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder7.setLights(Color.BLUE, 500, 500);

        }

        mBuilder7.setContentIntent(contentIntent7);
        mNotificationManager7.notify(8, mBuilder7.build());
    }

    private void sendNotificationGangNuke(String msg) {

        mNotificationManager8 = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent8 = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder8 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.mushroom)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder8.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(gangNukeSound);
            mBuilder8.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder8.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder8.setLights(Color.BLUE, 500, 500);

        }

        mBuilder8.setContentIntent(contentIntent8);
        mNotificationManager8.notify(9, mBuilder8.build());
    }

    private void sendNotificationGangChat(String msg) {

        mNotificationManager9 = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(getApplicationContext(), SDKGangChat.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent contentIntent9 = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder9 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.gangmessage)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder9.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(gangChatSound);
            mBuilder9.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder9.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder9.setLights(Color.BLUE, 500, 500);

        }

        mBuilder9.setContentIntent(contentIntent9);
        mNotificationManager9.notify(10, mBuilder9.build());
    }

    private void sendNotificationEnergy(String msg) {

        mNotificationManager10 = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent10 = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);

        NotificationCompat.Builder mBuilder10 =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.sofasmall)
                        .setContentTitle("G.O Wars")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg);

        mBuilder10.setAutoCancel(true);

        if (sound) {

            Uri alerttone = Uri.parse(energySound);
            mBuilder10.setSound(alerttone);
        }

        if (vibrate) {

            mBuilder10.setVibrate(new long[]{200, 200, 200, 200, 200});

        }

        if (light) {

            mBuilder10.setLights(Color.BLUE, 500, 500);

        }

        mBuilder10.setContentIntent(contentIntent10);
        mNotificationManager10.notify(100, mBuilder10.build());
    }

}
