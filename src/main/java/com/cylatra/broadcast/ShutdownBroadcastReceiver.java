/*
 * Finishes the activity it was constructed with when a broadcast with the shutdown action arrives.
 * The static intent and intentFilter helpers build the broadcast and its filter from the one
 * shared action string, so the sender and the receiver always agree on it.
 */
package com.cylatra.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ShutdownBroadcastReceiver extends BroadcastReceiver {

    private static final String INTENT_ACTION = "com.cylatra.broadcast.SHUTDOWN";

    private Activity activity;

    public ShutdownBroadcastReceiver(Activity activity) {
        this.activity = activity;
    }

    public static IntentFilter intentFilter() {
        return new IntentFilter(INTENT_ACTION);
    }

    public static Intent intent() {
        return new Intent(INTENT_ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered here is ignored.
        if (INTENT_ACTION.equals(intent.getAction())) {
            activity.finish();
        }
    }
}
