/*
 * Starts the CheckIn service on any broadcast it receives; that service performs one check-in and
 * then stops.
 */
package com.selvirex.sofawars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CheckInReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, CheckIn.class);
        context.startService(service);
    }

}
