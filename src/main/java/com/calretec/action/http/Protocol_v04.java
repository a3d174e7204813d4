package com.calretec.action.http;

import java.nio.ByteBuffer;

/**
 * Frame v04 of the device link: 0x04 (0x84 for a device on the local network), the length of what
 * follows up to the checksum (2 bytes), command (2), message id (4), timestamp (8), payload, and a
 * checksum byte: the two's complement of the sum of all bytes before it.
 */
public class Protocol_v04 {

    static final int HEADER = 17;

    private final boolean local;
    private final byte[] frame;

    public Protocol_v04(boolean local, byte[] frame) {
        this.local = local;
        this.frame = frame;
    }

    static byte version(boolean local) {
        return (byte) (local ? 0x84 : 0x04);
    }

    static byte checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i];
        }
        return (byte) -sum;
    }

    static byte[] encode(ProMessage msg, boolean local) {
        ByteBuffer b = ByteBuffer.allocate(HEADER + msg.getPayload().length + 1);
        b.put(version(local)).putShort((short) (HEADER - 3 + msg.getPayload().length)).put(msg.getCommand())
                .putInt(msg.getMsgId()).putLong(msg.getTimestamp()).put(msg.getPayload());
        b.put(checksum(b.array(), b.position()));
        return b.array();
    }

    /** True when the frame has this version, its length and its checksum. */
    boolean verify() {
        return frame != null && frame.length > HEADER && frame[0] == version(local)
                && ((frame[1] & 0xFF) << 8 | frame[2] & 0xFF) == frame.length - 4
                && frame[frame.length - 1] == checksum(frame, frame.length - 1);
    }

    /** The message of a verified frame. */
    public Object toMsg() {
        ByteBuffer b = ByteBuffer.wrap(frame, 3, frame.length - 4);
        byte[] command = new byte[2];
        b.get(command);
        int msgId = b.getInt();
        long timestamp = b.getLong();
        byte[] payload = new byte[frame.length - HEADER - 1];
        b.get(payload);
        return new ProMessage(command, msgId, timestamp, payload);
    }
}
