package com.hm.push.data;

import java.nio.ByteBuffer;

/**
 * Outcome of one parse pass. The read loop clears its buffer when success is false. When leftover
 * is true it replaces the buffer with these bytes, or clears it if buffer is null.
 */
public class PacketReadResult {

    /**
     * whether the read buffer must be reset to the bytes left after a handled packet.
     */
    private boolean leftover = false;

    /**
     * if parse  success.
     */
    private boolean success = false;

    /**
     * bytes left after the handled packet, or the incomplete read buffer.
     */
    private ByteBuffer buffer;

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLeftover(boolean leftover) {
        this.leftover = leftover;
    }

    /**
     * parse remark.
     */
    private String remark = "";

    /**
     * cmd
     */
    private int cmd = 0;


    public boolean isSuccess() {
        return success;
    }

    public boolean isLeftover() {
        return leftover;
    }
}
