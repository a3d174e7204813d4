package com.calretec.action.http;

/** Builds {@link ProMessage}s. */
public class ProMessageFactory {

    /** A message with its time; a timestamp of 0 is taken as now. */
    public static ProMessage createWithTimestamp(byte[] command, int msgId, long timestamp, byte[] payload) {
        return new ProMessage(command, msgId, timestamp == 0 ? System.currentTimeMillis() : timestamp, payload);
    }
}
