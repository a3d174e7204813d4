package com.calretec.action.http;

import com.calretec.action.common.Switcher;
import com.calretec.action.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A TCP link to a device (the device address goes through {@link Switcher#hostName(String)}):
 * connects on its own thread, reports the connection and each block read to the handler, and
 * sends the buffer set by {@link #setBuffer(byte[])} every 30 s as a keep-alive while connected.
 */
public class SocketClient {

    private final String host;
    private final int port;
    private final ISocketHandler handler;
    private final Socket socket = new Socket();
    private volatile byte[] heartData;
    private final CountDownLatch buffered = new CountDownLatch(1);

    public SocketClient(String host, int port, ISocketHandler handler) {
        this.host = host;
        this.port = port;
        this.handler = handler;
        Thread thread = new Thread("SocketClient " + host + ":" + port) {
            @Override
            public void run() {
                // The caller keeps this client, then sets its buffer: the connection is reported
                // only after that (or after 1 s), so a send on connecting finds the client kept.
                try {
                    buffered.await(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
                connectAndRead();
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private void connectAndRead() {
        try {
            socket.connect(new InetSocketAddress(Switcher.hostName(host), port), 10 * 1000);
            socket.setSoTimeout(30 * 1000);
        } catch (IOException e) {
            LogUtil.error("SocketClient", host + ":" + port + " " + e.getMessage());
            handler.onConnectionChanged(false);
            return;
        }
        handler.onConnectionChanged(true);
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            while (!socket.isClosed()) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (java.net.SocketTimeoutException e) {
                    if (heartData != null) {
                        send(heartData);
                    }
                    continue;
                }
                if (n < 0) {
                    break;
                }
                byte[] rec = new byte[n];
                System.arraycopy(buffer, 0, rec, 0, n);
                handler.onDataReceived(rec);
            }
        } catch (IOException e) {
            LogUtil.error("SocketClient", host + ":" + port + " " + e.getMessage());
        }
        close();
        handler.onConnectionChanged(false);
    }

    /** The keep-alive data; null sends none. */
    public void setBuffer(byte[] data) {
        heartData = data;
        buffered.countDown();
    }

    public synchronized void send(byte[] data) {
        try {
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            LogUtil.error("SocketClient", host + ":" + port + " " + e.getMessage());
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed already
        }
    }
}
