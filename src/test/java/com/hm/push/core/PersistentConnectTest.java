package com.hm.push.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.hm.push.HostApp;
import com.hm.push.http.HttpClient;
import com.hm.push.service.PushManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.PushServer;

/**
 * The connection at work, through PushManager and PersistentConnectImpl as the library joins
 * them, against the push server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistentConnectTest {
    private PushServer server;
    private PushManager pushManager;
    private HostApp app;

    @Before
    public void setUp() throws Exception {
        // Ports of 0 are read back later through getHttpPort and getTcpPort, and the restart test
        // uses them to bring a new server up on the same ports.
        server = new PushServer(0, 0, "demo-key", "demo-secret");
    }

    private void start(String appSecret) {
        // The server is built with demo-key and demo-secret, so any other appSecret gets the
        // dispatch request refused.
        app = new HostApp("http://127.0.0.1:" + server.getHttpPort() + "/dispatch", "demo-key", appSecret);
        pushManager = new PushManager(app.context);
        pushManager.initValue(Arrays.asList("uid-1"));
        pushManager.connect();
    }

    @After
    public void tearDown() throws Exception {
        pushManager.disconnect();
        server.stop();
    }

    private static void awaitLog(final String tag, final String msg) {
        HostApp.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                    // Matches by prefix, so a caller only needs to name the start of a log
                    // message.
                    if (item.msg.startsWith(msg)) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void connectLogsTheDeviceIn() throws Exception {
        start("demo-secret");
        assertEquals("uid-1", app.await(1).getStringExtra("deviceLoginResponse"));
    }

    @Test
    public void pushedMessageIsReceiptedAndForwarded() throws Exception {
        start("demo-secret");
        app.await(1);
        // Posting to the server's /push endpoint is expected to deliver this JSON to the device as
        // msg_data, with the app key added.
        HttpClient.post("http://127.0.0.1:" + server.getHttpPort() + "/push", "{\"title\":\"hello\"}");
        JSONObject msg = new JSONObject(app.await(4).getStringExtra("msg"));
        assertEquals("hello", msg.getJSONObject("msg_data").getString("title"));
        assertEquals("demo-key", msg.getString("app_key"));
        awaitLog("PacketReader", "send-receipt : true");
    }

    @Test
    public void userLogsInAndOut() throws Exception {
        start("demo-secret");
        app.await(1);
        // From the app, msgType 0 logs a user in and msgType 1 logs the user out; the logout
        // carries no msg.
        app.send(0, "{\"account_id\":\"a-7\",\"nickname\":\"Ann\",\"phone\":\"555\",\"account_type\":\"1\"}");
        assertEquals("a-7", new JSONObject(app.await(2).getStringExtra("msg")).getString("account_id"));
        assertEquals("Ann", pushManager.getConnection().userInfo.getNickName());
        app.send(1, null);
        HostApp.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pushManager.getConnection().userInfo == null && !pushManager.getConnection().loggedIn;
            }
        });
    }

    @Test
    public void heartbeatIsAnswered() throws Exception {
        start("demo-secret");
        app.await(1);
        // Advancing the looper clock by 60 s fires the heartbeat task that was posted after
        // connecting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        awaitLog("PersistentConnect", "heartbeat reply");
    }

    @Test
    public void reconnectsAfterTheServerRestartsAndLogsTheUserInAgain() throws Exception {
        start("demo-secret");
        app.await(1);
        app.send(0, "{\"account_id\":\"a-7\"}");
        app.await(2);
        int httpPort = server.getHttpPort();
        int tcpPort = server.getTcpPort();
        // Stopping the server breaks the socket, which must show up as msgType 3 before the server
        // comes back on the same ports. The retry must then log the device in and log the user in
        // again with the stored account.
        server.stop();
        app.await(3);
        server = new PushServer(httpPort, tcpPort, "demo-key", "demo-secret");
        app.await(1);
        assertEquals("a-7", new JSONObject(app.await(2).getStringExtra("msg")).getString("account_id"));
    }

    @Test
    public void followsConnectivityChanges() throws Exception {
        start("demo-secret");
        app.await(1);
        ConnectivityManager cm = app.context.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A DISCONNECTED active network and then the saved connected one, each announced with a
        // connectivity broadcast, must end in a fresh device login.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(connected);
        app.context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.await(1);
    }

    @Test
    public void unavailableWhenDispatchIsDown() throws Exception {
        server.stop();
        start("demo-secret");
        // A dispatch that can't be reached shows up as ErrorCode 5 in the unavailable broadcast.
        assertEquals(5, app.await(3).getIntExtra("ErrorCode", 0));
    }

    @Test
    public void unavailableWhenTheDispatchIsRefused() throws Exception {
        start("wrong-secret");
        assertEquals("wrong sign", app.await(3).getStringExtra("msg"));
        assertNull(pushManager.getConnection().userId);
    }
}
