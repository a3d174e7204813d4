package com.calretec.action.http;

import java.util.Arrays;

/** A message of the device link protocol: a 2-byte command, a message id, a timestamp and a payload. */
public class ProMessage {

    private final byte[] command;
    private final int msgId;
    private final long timestamp;
    private final byte[] payload;

    public ProMessage(byte[] command, int msgId, long timestamp, byte[] payload) {
        this.command = command;
        this.msgId = msgId;
        this.timestamp = timestamp;
        this.payload = payload == null ? new byte[0] : payload;
    }

    public byte[] getCommand() {
        return command;
    }

    public int getMsgId() {
        return msgId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getPayload() {
        return payload;
    }

    /** What the message carries, as text (for logs). */
    public String getContent() {
        return String.format("cmd %02X %02X id %d time %d payload %s", command[0], command[1], msgId, timestamp, Arrays.toString(payload));
    }
}
