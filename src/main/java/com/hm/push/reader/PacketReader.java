/*
 * Reads the push socket on a background loop, splits the byte stream into little-endian frames,
 * and hands each message payload to a task that decrypts and dispatches it. ReadLoop appends each
 * socket read to one 102400-byte buffer and calls parsePacket until no whole frame is left;
 * parsePacket tells it through a PacketReadResult whether to wait for more bytes, drop the buffer,
 * or keep the bytes after a frame. PacketTask runs on the connection's executor and also sends an
 * ACK when the message asks for one. start replaces any running loop and stop flags it to end.
 */
package com.hm.push.reader;

import android.text.TextUtils;

import com.hm.push.connect.PushClient;
import com.hm.push.data.PacketReadResult;
import com.hm.push.protocol.Packet;
import com.hm.push.util.AesCipher;
import com.hm.push.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;

import org.json.JSONException;
import org.json.JSONObject;

public class PacketReader {

    /**
     * the client whose socket is read.
     */
    private PushClient client;

    /**
     * ReadLoop instance.
     */
    private ReadLoop readLoop;

    /**
     * constructor.
     */
    public PacketReader(PushClient client) {
        this.client = client;
    }

    /**
     * paser data.
     *
     * @param buffer byte buffer
     */
    private PacketReadResult parsePacket(ByteBuffer buffer) {

        // Frame layout, all little-endian: total frame length at byte 0, command at byte 4, and
        // for message commands a seq at byte 50, payload length at byte 54 and the payload from
        // byte 58. The buffer's position counts the bytes received so far, so fields are read with
        // absolute gets that leave it in place.
        PacketReadResult packetReadResult = new PacketReadResult();
        // 全部改成小端模式.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int readSize = buffer.position();
        int dataSize = buffer.getInt(0);
        // 有异常数据 丢弃数据
        if (dataSize <= 0) {
            Logger.debug("PacketReader", "dataSize : " + dataSize + "  data read exception, abandon this msg.");
            ((Buffer) buffer).clear();
            packetReadResult.setLeftover(false);
            packetReadResult.setSuccess(false);
        }
        // 数据不完整
        else if (readSize < dataSize || readSize == 0) {
            // Too few bytes for the frame: the buffer is returned untouched with success and no
            // leftover, which ends the parse loop so the next read appends to it; e.g. 30 bytes of
            // a 100-byte frame wait for 70 more.
            packetReadResult.setBuffer(buffer);
            packetReadResult.setLeftover(false);
            packetReadResult.setSuccess(true);
        }
        // 数据完整
        else {
            int cmd = buffer.getInt(4);
            Logger.debug("PacketReader", "cmd : " + Integer.toHexString(cmd));
            packetReadResult.setCmd(cmd);
            switch (cmd) {
                case 268435969:
                case 268435971:
                case 268435973:
                case 268435985:
                    // 58 bytes is a header with an empty payload, so anything shorter is dropped
                    // before seq or length is read.
                    if (dataSize < 58) {
                        Logger.debug("PacketReader", "dataSize : " + dataSize + "  packet too short, abandon this msg.");
                        packetReadResult.setSuccess(false);
                        packetReadResult.setLeftover(false);
                        return packetReadResult;
                    }
                    int seq = buffer.getInt(50);
                    int msgLen = buffer.getInt(54);
                    Logger.debug("PacketReader", "readSize : " + readSize + " dataSize : " + dataSize + " msgLen : " + msgLen);
                    // The payload must fit inside this frame: with dataSize 100 it may be 0 to 42
                    // bytes.
                    if (msgLen < 0 || msgLen > dataSize - 58) {
                        Logger.debug("PacketReader", "msgLen : " + msgLen + "  out of packet range, abandon this msg.");
                        packetReadResult.setSuccess(false);
                        packetReadResult.setLeftover(false);
                        return packetReadResult;
                    }

                    // The payload is copied out so the task can run later while this buffer is
                    // reused for the next read.
                    byte[] bs = new byte[msgLen];
                    for (int i = 0; i < msgLen; i++) {
                        bs[i] = buffer.get(58 + i);
                    }
                    client.getPersistentConnect().getExecutor().submit(new PacketTask(cmd, seq, bs));

                    break;
                // 接收到心跳回执
                case 268435489:
                    if (client != null) {
                        try {
                            client.getPersistentConnect().dispatch(cmd, "");
                        } catch (JSONException e) {
                            Logger.error("PacketReader", "receive heart", e);
                        }
                    }
                    break;
                // An unknown command is treated as a failed parse, so the caller clears the whole
                // buffer, including any frames after it.
                default:
                    // 迎接异常处理
                    packetReadResult.setSuccess(false);
                    packetReadResult.setLeftover(false);
                    return packetReadResult;
            }
            // 粘包处理
            if (readSize > dataSize) {
                // Bytes after the frame go into a new buffer left positioned at its end; e.g. 120
                // bytes read with a 100-byte frame copies 20 bytes from offset 100, giving
                // position 20, which the read loop flips before copying them back. A frame ending
                // exactly at readSize leaves the buffer null, and the caller just clears.
                byte[] data = buffer.array();
                packetReadResult.setBuffer(ByteBuffer.allocate(readSize - dataSize)
                        .put(data, dataSize, readSize - dataSize));
            }

            packetReadResult.setLeftover(true);
            packetReadResult.setSuccess(true);
        }
        return packetReadResult;
    }

    /**
     * read回执处理.
     *
     * @param object parsed message json
     */
    private void handleReceipt(JSONObject object) throws JSONException {
        // ACK消息发送
        // An ACK is sent only when the message carries receipt "1". Its timestamp and the packet
        // seq are both epoch seconds.
        if ("1".equals(object.optString("receipt"))) {
            // Fields missing from the message are sent as empty strings, since optString returns
            // an empty string for absent keys.
            JSONObject receipt_message = new JSONObject();
            receipt_message.putOpt("msg_id", object.optString("msg_id"));
            receipt_message.putOpt("account_id", object.optString("account_id"));
            receipt_message.putOpt("is_offline", object.optString("is_offline"));
            receipt_message.putOpt("timestamp", System.currentTimeMillis() / 1000);
            receipt_message.putOpt("sdk_version", "dex_1.1.5");

            Packet packet = new Packet();
            packet.setCmd(268435986);
            packet.setBody(receipt_message.toString());
            packet.setSeq(System.currentTimeMillis() / 1000);
            packet.setFlags(130);

            boolean isSent = client.getPersistentConnect().sendPacket(packet);
            Logger.info("PacketReader", "send-receipt : " + isSent);
        }
    }


    /**
     * package read task.
     */
    private class PacketTask implements Runnable {
        private byte[] payload;
        private int cmd;
        private int seq;

        /**
         * @param cmd     cmd
         * @param seq     seq
         * @param payload byte[]
         */
        private PacketTask(int cmd, int seq, byte[] payload) {
            this.cmd = cmd;
            this.seq = seq;
            this.payload = payload;
        }

        /**
         * The payload and seq both go to AesCipher.decrypt, and the result is decoded as UTF-8 and
         * dispatched. For command 268435985 the JSON is narrowed to msg_data, app_key and
         * send_time first; if it fails to parse, the dispatched text is the empty object {}. An
         * exception before dispatch ends the task with only a log entry.
         */
        @Override
        public void run() {
            try {
                String msg;
                if (268435489 == cmd) {
                    if (client != null) {
                        client.getPersistentConnect().dispatch(cmd, "");
                    }
                } else {
                    // 解密
                    byte[] res = AesCipher.decrypt(seq, payload);

                    // 解析msg data
                    try {
                        msg = new String(res, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Logger.error("PacketReader", "parse error,bs is " + res, e);
                        return;
                    }
                    // 把mo的数据转成统一数据单独处理.
                    if (268435985 == cmd && !TextUtils.isEmpty(msg)) {
                        JSONObject rm = new JSONObject();
                        try {
                            Logger.info("PacketReader", "data : " + msg);
                            JSONObject jsonObject = new JSONObject(msg);
                            rm.putOpt("msg_data", jsonObject.optJSONObject("msg_data"));
                            rm.putOpt("app_key", jsonObject.optString("app_key"));
                            rm.putOpt("send_time", jsonObject.optLong("send_time"));
                            handleReceipt(jsonObject);
                        } catch (JSONException e) {
                            Logger.error("PacketReader", "parsejson error", e);
                        }
                        msg = rm.toString();
                    }
                    // dispatch to user.
                    if (client != null) {
                        client.getPersistentConnect().dispatch(cmd, msg);
                    }
                }
            } catch (Exception e) {
                Logger.error("PacketReader", "parse msg error", e);
            }
        }
    }


    /**
     * read loop.
     */
    private class ReadLoop implements Runnable {

        /**
         * Written by start and stop on other threads, hence volatile; setting it ends the loop at
         * its next check, not during a blocking read.
         */
        private volatile boolean stopped;

        @Override
        public void run() {
            if (client.getSocket() == null) {
                return;
            }
            // once the client was not ready, the loop only sleeps until it is stopped
            boolean ready = true;
            // Holds bytes across reads so a frame split over several reads is reassembled; its
            // capacity bounds how much can be pending.
            ByteBuffer buffer = ByteBuffer.allocate(102400);
            while (!stopped) {
                // 等待包
                if (!client.isReady()) {
                    ready = false;
                }
                if (!ready) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.error("PacketReader", "error", e);
                    }
                    continue;
                }
                try {
                    while (!stopped) {
                        byte[] bufferBytes = new byte[1024];
                        if (client == null || client.getSocket() == null || client.getSocket().getInputStream() == null) {
                            Logger.info("PacketReader", "current socket is not visiable, return");
                            return;
                        }
                        int readLen = -1;
                        while (!stopped && (readLen = client.getSocket().getInputStream().read(bufferBytes)) > 0) {
                            try {
                                Logger.debug("PacketReader", "readbuffer:" + readLen);
                                //也许中间已经有过一行数据，所以这里是追加
                                buffer.put(bufferBytes, 0, readLen);
                                PacketReadResult packetReadResult;
                                // A read may hold several frames: parse until no whole frame is left.
                                do {
                                    // Example: one read holding a 100-byte frame plus 40 bytes of
                                    // a 60-byte frame runs parsePacket twice, first handling the
                                    // frame and keeping 40 bytes, then finding 40 below 60 so
                                    // those bytes wait for the next read.
                                    packetReadResult = parsePacket(buffer);

                                    if (!packetReadResult.isSuccess()) {
                                        // 解析数据包失败 丢弃此次包进行下一次包解析
                                        ((Buffer) buffer).clear();
                                        // continue jumps to the while condition, which is false
                                        // after a failure, so the loop ends with an empty buffer.
                                        continue;
                                    }
                                    // 有拖包数据 进行处理
                                    if (packetReadResult.isLeftover()) {
                                        if (packetReadResult.getBuffer() != null) {
                                            ((Buffer) buffer).clear();
                                            ((Buffer) packetReadResult.getBuffer()).flip();
                                            buffer.put(packetReadResult.getBuffer());
                                        } else {
                                            ((Buffer) buffer).clear();
                                        }
                                    }
                                } while (packetReadResult.isLeftover() && packetReadResult.getBuffer() != null);
                            } catch (Exception e) {
                                // A parse or buffer error is only logged and the next socket read
                                // still proceeds.
                                Logger.error("PacketReader", "read error", e);
                            }
                        }
                        // readLen stays -1 both at end of stream and when stopped was set before
                        // any read; either way a SocketException follows, and the handler
                        // reconnects only if the loop was not stopped.
                        if (readLen == -1) {
                            String error = client.getHost() + "_" + client.getPort() + " bufferlength is -1,tcp has closed";
                            Logger.info("PacketReader", error);
                            throw new SocketException(error);
                        }
                        ((Buffer) buffer).clear();
                    }
                } catch (CancelledKeyException e) {
                    Logger.error("PacketReader", "CancelledKeyException, cancel it.", e);
                } catch (ClosedSelectorException e) {
                    Logger.error("PacketReader", "ClosedSelectorException, ignore it when listen socket.", e);
                } catch (SocketException e) {
                    Logger.error("PacketReader", "SocketException and reader is release:" + stopped, e);
                    // A reconnect is scheduled after 5000 ms and the outer loop keeps running.
                    if (!stopped) {
                        client.getPersistentConnect().scheduleReconnect(5 * 1000);
                    }
                } catch (Exception e) {
                    Logger.error("PacketReader", "socket read exception .", e);
                    if (!stopped) {
                        client.getPersistentConnect().scheduleReconnect(5 * 1000);
                    }
                }
            }
        }
    }


    /**
     * The previous loop is flagged to stop before a new one is submitted to the connection's
     * executor, so only the newest loop keeps reading once the old one reaches its next check.
     */
    public void start() {
        // readloop 出现异常 回收线程 然后重新启动
        if (readLoop != null) {
            readLoop.stopped = true;
        }
        readLoop = new ReadLoop();
        client.getPersistentConnect().getExecutor().submit(readLoop);
    }

    /**
     * Only the flag is set; a loop blocked in read ends after that read returns.
     */
    public void stop() {
        // 停止当前 readloop
        if (readLoop != null) {
            readLoop.stopped = true;
            readLoop = null;
        }
    }

}
