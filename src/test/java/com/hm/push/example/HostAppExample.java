package com.hm.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.hm.push.HostApp;
import com.hm.push.main.Push;
import com.hm.push.service.PushService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The host app's part, under Robolectric: starts push, logs a user in, waits for pushed messages,
 * logs out and stops, printing every broadcast the app receives. Not run by a plain mvn test:
 * mvn -B test -Dtest=HostAppExample -Dpush.dispatch=URL [-Dpush.appKey= -Dpush.appSecret=
 * -Dpush.uid= -Dpush.account= -Dpush.wait=seconds]
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {
    private static final String[] MEANINGS = {"", "device logged in", "user logged in", "unavailable",
            "pushed message", "push stopped"};

    private HostApp app;

    @Test
    public void run() throws Exception {
        app = new HostApp(System.getProperty("push.dispatch", "http://127.0.0.1:8700/dispatch"),
                System.getProperty("push.appKey", "demo-key"), System.getProperty("push.appSecret", "demo-secret"));
        Push.initId(Arrays.asList(System.getProperty("push.uid", "uid-1")));
        Push.start(app.context);
        // Android starts the service for the intent that Push.start sent
        Intent intent = shadowOf(app.context).getNextStartedService();
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
        if (!pump(60, 1)) {
            System.out.println("the device did not log in");
        }
        app.send(0, "{\"account_id\":\"" + System.getProperty("push.account", "account-1") + "\",\"nickname\":\"example\"}");
        pump(Integer.parseInt(System.getProperty("push.wait", "30")), 0);
        app.send(1, null);
        app.send(2, null);
        pump(2, 0);
        // Android destroys the service that Push.stop stopped
        if (shadowOf(app.context).getNextStoppedService() != null) {
            service.destroy();
        }
        pump(2, 5);
    }

    /**
     * Runs the main looper for up to seconds, in step with the wall clock, printing each broadcast;
     * true once one of msgType arrives.
     */
    private boolean pump(int seconds, int msgType) throws InterruptedException {
        boolean seen = false;
        for (long end = System.currentTimeMillis() + seconds * 1000L; !seen && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent broadcast : new ArrayList<>(app.received)) {
                int type = broadcast.getIntExtra("msgType", 0);
                System.out.println("broadcast msgType " + type + " (" + MEANINGS[type] + "): msg=" + broadcast.getStringExtra("msg")
                        + " ErrorCode=" + broadcast.getExtras().get("ErrorCode")
                        + " deviceLoginResponse=" + broadcast.getStringExtra("deviceLoginResponse"));
                seen |= type == msgType;
            }
            app.received.clear();
            Thread.sleep(100);
        }
        return seen;
    }
}
