package com.hm.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Arrays;

/**
 * The service that Push.start starts: it runs one PushManager with the ids of the start intent,
 * and disconnects it when destroyed.
 */
public class PushService extends Service {

    private PushManager pushManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (pushManager == null) {
            pushManager = new PushManager(this);
            // uid, sn, guid, serviceId, groupIds, deviceId
            pushManager.initValue(Arrays.asList(intent.getStringExtra("uid"), null,
                    intent.getStringExtra("guid"), null, null, intent.getStringExtra("deviceId")));
            pushManager.connect();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (pushManager != null) {
            pushManager.disconnect();
        }
        super.onDestroy();
    }
}
