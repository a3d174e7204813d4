/*
 * Opens a TCP connection to a host and port on a background thread started by the two-argument
 * constructor, then reads text from it until the stream ends or a read fails. Events are reported
 * to a Handler as numbered messages, and the volatile connected flag is the state shared between
 * the reader thread and the handler. The no-argument constructor starts nothing.
 */
package com.calretec.action.iot.net;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class IOTTCPClient {

    private String host;

    private int port;

    private Socket socket;
    private BufferedReader reader=null;
    private PrintWriter writer=null;
    private volatile Boolean connected = false;

    private IOTTCPClient.TCPClientThread connectThread = new TCPClientThread();

    // message codes: 512 connected, 1028 connect failed, 513 data received, 1025 read failed
    private Handler handler = new Handler() {
        // Runs on the Looper of the thread that constructs the client, because the Handler is
        // built with no arguments; only code 512 changes state, setting connected again.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 512:
                    connected = true;
                    break;
            }
        }
    };

    public IOTTCPClient() {

    }
    public IOTTCPClient(String host, int port) {

        this.host = host;
        this.port = port;
        connectThread.start();
    }

    class TCPClientThread extends Thread {

        @Override
        public void run() {
            try {
                // Blocks until the connection is made or fails; on failure connected stays false,
                // so the read loop below is skipped.
                socket = new Socket(host, port );
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Autoflush true makes each println push its data out at once.
                writer = new PrintWriter(socket.getOutputStream(),true);
                connected = true;
                Message message = new Message();
                message.what = 512;
                handler.sendMessage(message);
            } catch (UnknownHostException e) {
                Message message = new Message();
                message.what = 1028;
                handler.sendMessage(message);
                e.printStackTrace();
            } catch (IOException e) {
                Message message = new Message();
                message.what = 1028;
                handler.sendMessage(message);
                e.printStackTrace();
            }


            // Each read delivers at most 56 characters as one 513 message, so longer incoming text
            // is split across several messages, e.g. 120 characters may arrive as 56, 56 and 8.
            char[] buffer = new char[56];
            while (connected) {
                try {
                    int count = reader.read(buffer);
                    if (count > 0) {
                        Message message = new Message();
                        message.what = 513;
                        message.obj = new String(buffer, 0, count);
                        handler.sendMessage(message);
                    } else if (count < 0) {
                        break;
                    }
                } catch (Exception e) {
                    Message message = new Message();
                    message.what = 1025;
                    handler.sendMessage(message);
                    break;
                }

            }
            // Cleared on every exit path so the connection is reported as gone before the socket
            // is closed.
            connected = false;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
