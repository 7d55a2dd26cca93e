/*
 * Holds one TCP socket to a push server at a fixed host and port, opened by connect() and then
 * read by the PacketReader built in the constructor, which is given this client. Writes go through
 * send(), which reports failure as false instead of throwing; close() stops the reader and then
 * the socket, logging errors rather than throwing them.
 */
package com.hm.push.connect;

import com.hm.push.core.PersistentConnect;
import com.hm.push.protocol.Packet;
import com.hm.push.reader.PacketReader;
import com.hm.push.util.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The socket to the push server. Once connected, a PacketReader reads from it.
 */
public class PushClient {

    private final PersistentConnect persistentConnect;
    private final String host;
    private final int port;
    private final PacketReader reader;
    private Socket socket;

    public PushClient(PersistentConnect persistentConnect, String host, int port) {
        this.persistentConnect = persistentConnect;
        this.host = host;
        this.port = port;
        this.reader = new PacketReader(this);
    }

    public void connect() throws IOException {
        socket = new Socket();
        // Waits at most 15000 ms for the connection, and starts the reader only once it is up.
        socket.connect(new InetSocketAddress(host, port), 15000);
        reader.start();
    }

    /**
     * Synchronized so that packets written from several threads don't interleave their bytes on
     * the stream.
     */
    public synchronized boolean send(Packet packet) {
        try {
            socket.getOutputStream().write(packet.toBytes());
            socket.getOutputStream().flush();
            return true;
        } catch (Exception e) {
            Logger.error("PushClient", "send to " + host + "_" + port, e);
            return false;
        }
    }

    public void close() {
        reader.stop();
        try {
            socket.close();
        } catch (Exception e) {
            Logger.error("PushClient", "close " + host + "_" + port, e);
        }
    }

    public PersistentConnect getPersistentConnect() {
        return persistentConnect;
    }

    public Socket getSocket() {
        return socket;
    }

    public boolean isReady() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
