/*
 * Measures screen-off periods with the monotonic elapsed-realtime clock and reports each one, in
 * whole seconds, to the access controller when the screen turns back on.
 */
package com.cylatra.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cylatra.app.Application;

/** Tells the access controller how long the screen was off. */
public class ScreenReceiver extends BroadcastReceiver {

    /**
     * -1 means no screen-off is pending; it is reset after each report, so a screen-on without a
     * prior screen-off is ignored.
     */
    private long screenOffTime = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOffTime = SystemClock.elapsedRealtime();
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && screenOffTime >= 0) {
            // Integer division truncates; for example, 2999 ms away reports 2 seconds.
            int awaySec = (int) ((SystemClock.elapsedRealtime() - screenOffTime) / 1000);
            Application.instance().getAccessController().setUserAwayTimeSec(awaySec);
            screenOffTime = -1;
        }
    }
}
