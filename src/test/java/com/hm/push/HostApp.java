package com.hm.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The tests' host app: its meta-data, and the broadcasts it receives from the library, which are
 * delivered while the main looper runs. The looper's clock runs five times faster than the wall
 * clock here, so the library's 5 s reconnect comes after one second.
 */
public class HostApp {
    public final Application context = RuntimeEnvironment.getApplication();
    public final List<Intent> received = new ArrayList<>();

    public HostApp(String dispatchUrl, String appKey, String appSecret) {
        Bundle metaData = new Bundle();
        metaData.putString("PC_APP_KEY", appKey);
        metaData.putString("PC_APP_SECRET", appSecret);
        metaData.putString("PC_DISPATCH_URL", dispatchUrl);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(context.getPackageName() + ".push.outmsg"));
    }

    /** Sends a broadcast to the library, as the app does. */
    public void send(int msgType, String msg) {
        context.sendBroadcast(new Intent(context.getPackageName() + ".push.inmsg")
                .putExtra("msgType", msgType).putExtra("msg", msg));
    }

    /** Takes the first broadcast of that type received, waiting up to 20 s for it. */
    public Intent await(final int msgType) {
        final Intent[] found = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent intent : received) {
                    if (intent.getIntExtra("msgType", -1) == msgType) {
                        found[0] = intent;
                        received.remove(intent);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out");
    }
}
