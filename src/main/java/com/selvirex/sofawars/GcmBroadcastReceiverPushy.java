/*
 * Turns every received broadcast into an explicit start of GcmIntentServicePushy, which carries
 * the original intent's action and extras.
 */
package com.selvirex.sofawars;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each received intent to GcmIntentServicePushy,
 * keeping the device awake while the service starts.
 */
public class GcmBroadcastReceiverPushy extends WakefulBroadcastReceiver {
    /**
     * setComponent changes the received intent itself and returns it, so the same object is passed
     * on.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmIntentServicePushy will handle the intent
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentServicePushy.class.getName());

        // Start the service, keeping the device awake while it is launching
        startWakefulService(context, (intent.setComponent(comp)));
    }
}
