package com.calretec.action.http;

/** Receives what a device sent over the link opened under key ("host:port"). */
public interface IMessageHandler {
    void onMessage(String key, byte[] content);
}
