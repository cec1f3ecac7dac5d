/*
 * Turns each connectivity-change broadcast into an internet_state flag, passes it to NetService
 * with startService, and logs the change.
 */
package com.cylatra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cylatra.kernel.StateKeeperManager;
import com.cylatra.service.NetService;
import com.cylatra.util.Debug;

public class InternetConnectionListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
        boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);

        final Intent netIntent = new Intent(context, NetService.class);

        // A failover broadcast means another network is taking over, so it counts as connected
        // even when the no-connectivity extra is set. Otherwise the flag is the inverse of that
        // extra: for example, noConnectivity true gives internet_state false.
        if(isFailover) {
            netIntent.putExtra("internet_state", true);
        } else {
            netIntent.putExtra("internet_state", !noConnectivity);
        }

        context.startService(netIntent);

        Debug.info(StateKeeperManager.class, String.format("Internets changed. Connection:%b, network change:%b, reason:%s", !noConnectivity, isFailover, reason));
    }
}
