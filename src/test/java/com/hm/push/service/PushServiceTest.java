/*
 * Runs the library's start path under Robolectric against a local PushServer. setUp starts the
 * server on free ports and points a HostApp at its dispatch endpoint with the same key and secret.
 * It then sets the ids and calls Push.start, which leaves a started-service intent on the shadow
 * context. Each test either builds PushService from that intent or leaves it unstarted, and then
 * advances the main looper to see what is stopped or received.
 */
package com.hm.push.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.hm.push.HostApp;
import com.hm.push.main.Push;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubs.PushServer;

/**
 * The start as the app does it: Push.start, then the service that Android starts for its intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private PushServer server;
    private HostApp app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick free ports. The key and secret must match those given to
        // HostApp, or the server answers dispatch with code 1001 or 1002 and device login with
        // 1003.
        server = new PushServer(0, 0, "demo-key", "demo-secret");
        app = new HostApp("http://127.0.0.1:" + server.getHttpPort() + "/dispatch", "demo-key", "demo-secret");
        // "uid-9" is the value the first test expects back as deviceLoginResponse.
        Push.initId(Arrays.asList("uid-9", "guid-9", "device-9"));
        Push.start(app.context);
    }

    @After
    public void tearDown() throws Exception {
        // stop closes the HTTP server, the TCP listener and every logged-in socket, so no session
        // carries over into the next test.
        server.stop();
    }

    private ServiceController<PushService> startService() {
        // This is the intent Push.start queued. The service is built from that same intent so that
        // onStartCommand sees what Push.start put in it.
        Intent intent = shadowOf(app.context).getNextStartedService();
        assertEquals("com.moretv.push.dex.service", intent.getAction());
        return Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void startLogsTheDeviceInAndContentsTheWatchdog() {
        ServiceController<PushService> service = startService();
        assertEquals("uid-9", app.await(1).getStringExtra("deviceLoginResponse"));
        // Two seconds of main-looper time run the tasks posted in that window. After a successful
        // login, no stop is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(app.context).getNextStoppedService());
        assertTrue(app.received.isEmpty());
        service.destroy();
    }

    @Test
    public void watchdogStopsAServiceThatDidNotStart() {
        // No service is created here, so after two seconds the intent's service is recorded as
        // stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(app.await(5));
        assertEquals("com.moretv.push.dex.service", shadowOf(app.context).getNextStoppedService().getAction());
    }

    @Test
    public void stopBroadcastStopsThePush() {
        ServiceController<PushService> service = startService();
        app.await(1);
        app.send(2, null);
        // idle() runs the pending main-looper tasks so that the stop is recorded before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app.context).getNextStoppedService());
        service.destroy();
        assertNotNull(app.await(5));
    }

    @Test
    public void managerConnectsAndDisconnectsTwice() {
        PushManager manager = new PushManager(app.context);
        // Two rounds show that the same manager can connect again after disconnecting.
        for (int i = 0; i < 2; i++) {
            manager.connect();
            manager.disconnect();
            assertNotNull(app.await(5));
        }
    }
}
