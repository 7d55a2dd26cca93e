/*
 * Drives PacketReader through a PushClient connected to a local ServerSocket, whose accepted peer
 * writes frames built by PushServer.frame or Packet.toBytes. Frames are handed to the
 * PushManager's connection, so results are checked as msgType 4 broadcasts or as its log lines.
 */
package com.hm.push.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hm.push.HostApp;
import com.hm.push.connect.PushClient;
import com.hm.push.protocol.Packet;
import com.hm.push.service.PushManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.PushServer;

/**
 * Frames written by hand to a PushClient's socket; pushed messages reach the app as msgType 4.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketReaderTest {
    private ServerSocket serverSocket;
    private PushManager pushManager;
    private PushClient client;
    private OutputStream out;
    private HostApp app;

    @Before
    public void setUp() throws Exception {
        serverSocket = new ServerSocket(0);
        // The dispatch URL is empty because no dispatch happens; the client is built directly
        // against the test socket.
        app = new HostApp("", "demo-key", "demo-secret");
        pushManager = new PushManager(app.context);
        client = new PushClient(pushManager.getConnection(), "127.0.0.1", serverSocket.getLocalPort());
        client.connect();
        Socket peer = serverSocket.accept();
        // Turns off Nagle's delay, so each write leaves at once instead of being held back to
        // merge with the next.
        peer.setTcpNoDelay(true);
        out = peer.getOutputStream();
    }

    @After
    public void tearDown() throws Exception {
        client.close();
        serverSocket.close();
        pushManager.disconnect();
    }

    private static byte[] message(int n) throws Exception {
        // Sequence 100000 + n and a body carrying n, so each test can tell its messages apart by
        // n.
        return PushServer.frame(268435985, 100000 + n, "{\"msg_data\":{\"n\":" + n + "}}");
    }

    private void write(byte[]... frames) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            bytes.write(frame);
        }
        // All frames of one call go out in a single write; the 200 ms sleep gives the reader time
        // to take them before the next call.
        out.write(bytes.toByteArray());
        out.flush();
        Thread.sleep(200);
    }

    private int nextMessage() throws Exception {
        return new JSONObject(app.await(4).getStringExtra("msg")).getJSONObject("msg_data").getInt("n");
    }

    @Test
    public void frameSplitOverTwoReads() throws Exception {
        byte[] frame = message(1);
        // 30 bytes is less than the 58-byte header, so the reader has to wait for the rest of the
        // frame.
        write(Arrays.copyOf(frame, 30));
        write(Arrays.copyOfRange(frame, 30, frame.length));
        assertEquals(1, nextMessage());
    }

    @Test
    public void twoFramesInOneRead() throws Exception {
        write(message(1), message(2));
        int first = nextMessage();
        // Arrival order isn't asserted; a sum of 3 shows that both message 1 and message 2 came
        // through.
        assertEquals(3, first + nextMessage());
    }

    @Test
    public void shortFrameAndUnknownCmdAreDropped() throws Exception {
        // The frame's length field says 20, which is below the header size, and it carries the
        // pushed-message cmd.
        byte[] tooShort = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(20).putInt(268435985).array();
        write(tooShort);
        // an unknown cmd drops the whole read, the frame behind it too
        write(PushServer.frame(268435000, 100001, "{}"), message(2));
        write(message(3));
        assertEquals(3, nextMessage());
        // Only message 3 arrived: the short frame and message 2 left no broadcast behind.
        assertTrue(app.received.isEmpty());
    }

    @Test
    public void packetFrameIsReadBack() throws Exception {
        Packet packet = new Packet();
        packet.setCmd(268435489);
        packet.setSeq(System.currentTimeMillis() / 1000);
        packet.setFlags(130);
        // A Packet with no body and the cmd that dispatch logs as a heartbeat reply checks that
        // toBytes writes the layout the reader parses.
        write(packet.toBytes());
        HostApp.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowLog.getLogsForTag("PersistentConnect").isEmpty();
            }
        });
        assertEquals("heartbeat reply", ShadowLog.getLogsForTag("PersistentConnect").get(0).msg);
    }
}
