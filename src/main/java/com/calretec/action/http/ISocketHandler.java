package com.calretec.action.http;

/** Events of a {@link SocketClient}, on its own thread. */
public interface ISocketHandler {
    void onConnectionChanged(boolean isSuccess);

    void onDataReceived(byte[] rec);
}
