// Stand-in for the Pushy push SDK: no push service runs here. register returns this install's
// device token, made once and kept in the app's SharedPreferences; a push reaches the app as a
// "pushy.me" broadcast.
package me.pushy.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class Pushy {
    private Pushy() {
    }

    public static void listen(Context context) {
    }

    public static synchronized String register(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("pushy", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[11];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
