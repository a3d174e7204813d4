package com.calretec.action.http;

/** Encodes and checks frames of the device link ({@link Protocol_v04}). */
public class ProtocolFactory {

    public static byte[] encode(ProMessage msg, boolean local) {
        return Protocol_v04.encode(msg, local);
    }

    public static boolean verify(byte[] frame, boolean local) {
        return new Protocol_v04(local, frame).verify();
    }
}
