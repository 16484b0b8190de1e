// Shim for the old support library's android.support.v4.content.LocalBroadcastManager (the support
// library is not used here): the served paho android service (MqttService, MqttAndroidClient) was
// built against it. Hands the four calls paho makes on to androidx's LocalBroadcastManager.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class LocalBroadcastManager {
    private final androidx.localbroadcastmanager.content.LocalBroadcastManager target;

    private LocalBroadcastManager(Context context) {
        target = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    /** A thin handle; androidx keeps the one per-app instance behind it. */
    public static LocalBroadcastManager getInstance(Context context) {
        return new LocalBroadcastManager(context);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        target.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        target.unregisterReceiver(receiver);
    }

    public boolean sendBroadcast(Intent intent) {
        return target.sendBroadcast(intent);
    }
}
