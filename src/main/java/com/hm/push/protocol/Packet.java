package com.hm.push.protocol;

import com.hm.push.util.AesCipher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A frame from the client to the server, laid out as PacketReader reads it (little-endian): whole
 * length, cmd, flags, zeros up to 50, seq, payload length, and from 58 the payload, which is
 * AesCipher's Base64 text of the UTF-8 body. An empty body has no payload.
 */
public class Packet {

    private int cmd;
    private int flags;
    private long seq;
    private String body;

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public byte[] toBytes() throws Exception {
        byte[] payload = new byte[0];
        if (body != null && body.length() > 0) {
            payload = AesCipher.encrypt((int) seq, body.getBytes("UTF-8"));
        }
        ByteBuffer buffer = ByteBuffer.allocate(58 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0, 58 + payload.length);
        buffer.putInt(4, cmd);
        buffer.putInt(8, flags);
        buffer.putInt(50, (int) seq);
        buffer.putInt(54, payload.length);
        buffer.position(58);
        buffer.put(payload);
        return buffer.array();
    }
}
