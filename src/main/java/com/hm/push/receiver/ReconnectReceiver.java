/*
 * Reacts to each broadcast by checking connectivity: with a network it calls connect on the held
 * PersistentConnect, without one it calls disconnect. Both calls are skipped while no connection
 * is held.
 */
package com.hm.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hm.push.core.PersistentConnect;
import com.hm.push.util.Logger;
import com.hm.push.util.NetworkUtil;

public class ReconnectReceiver extends BroadcastReceiver {
    public final String tag = "ReconnectListener";

    private PersistentConnect pushClient;

    /**
     * @param pushClient PersistentConnect
     */
    public ReconnectReceiver(PersistentConnect pushClient) {
        // A null argument leaves the field null, so onReceive only logs until setPushClient
        // supplies one.
        if (null == pushClient) {
            // no imple.
        } else {
            this.pushClient = pushClient;
        }
    }

    /**
     * @param pushClient PersistentConnect
     */
    public void setPushClient(final PersistentConnect pushClient) {
        this.pushClient = pushClient;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.info(tag, "Action : " + intent.getAction());
        if (NetworkUtil.isNetworkConnected(context)) {
            if (pushClient != null) {
                Logger.warn(tag, "ReconnectListener is reconnect");
                pushClient.connect();
            }
        } else if (pushClient != null) {
            pushClient.disconnect();
        }
    }
}
