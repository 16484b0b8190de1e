/*
 * Computes a connectivity status string through NetworkUtil on each broadcast, and declares
 * ConnectivityReceiverListener for passing such a string on.
 */
package com.ralrefen.android.Helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static, so one listener is shared by every receiver instance.
     */
    public static ConnectivityReceiverListener connectivityReceiverListener;

    public ConnectivityReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String status = NetworkUtil.getConnectivityStatusString(context);

        status.isEmpty();
    }

    public interface ConnectivityReceiverListener {
        public void onNetworkConnectionChanged(String m);
    }
}
