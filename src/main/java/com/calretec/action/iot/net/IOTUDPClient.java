/*
 * Sends hex-encoded UDP datagrams for JavaScript through one shared DatagramSocket and listens on
 * the same socket for replies. The static instance is built when the class loads, which creates
 * the socket and starts a send thread that drains a queue of packets and a receive thread that
 * blocks on incoming datagrams. send only builds and queues a packet; the send thread does the
 * network write.
 */
package com.calretec.action.iot.net;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.calretec.action.util.BinaryUtil;
import com.calretec.action.util.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class IOTUDPClient {

    public static IOTUDPClient instance = new IOTUDPClient();

    private final IOTUDPSendThread sendThread;
    private final IOTUDPReceiveThread receiveThread;

    private DatagramSocket socket = null;

    class IOTUDPSendThread extends Thread{

        /**
         * First in, first out: each pass of run removes element 0, so packets leave in the order
         * they were queued.
         */
        private final ArrayList<DatagramPacket> queue = new ArrayList<DatagramPacket>();

        public Boolean enqueue(DatagramPacket packet){
            // same lock as run(), and wake the thread waiting for packets
            synchronized (this) {
                queue.add(packet);
                notify();
            }

            return true;
        }

        @Override
        public void run() {
            // Takes one packet per pass and then sleeps 20 ms while still holding the lock, so at
            // most about 50 packets go out per second and enqueue waits during that pause.
            while (true) {
                synchronized (this) {
                    try {
                        if (queue.size() == 0){
                            // Blocks until a packet is queued; after waking, the loop still sleeps
                            // 20 ms before taking it on the next pass.
                            wait();
                        }
                        else {
                            DatagramPacket packet = queue.get(0);
                            queue.remove(0);
                            // A send failure is logged and the packet is lost, since it was
                            // already removed from the queue.
                            socket.send(packet);
                        }

                        Thread.sleep(20);
                    }
                    catch (InterruptedException e) {
                        LogUtil.error("IOTUDPSendThread", "\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd:" + e.toString());

                    }
                    catch (IOException e) {
                        LogUtil.error("IOTUDPSendThread", "\ufffd\ufffd\ufffd\ufffd\ufffd\u07f3\ufffd\ufffd\ucce3:" + e.toString());
                    }
                }
            }
        }
    }

    class IOTUDPReceiveThread extends Thread{
        @Override
        public void run() {
            while(true){

                // A fresh 256-byte buffer per datagram means packets already handed to the handler
                // are not overwritten; a longer datagram is cut to 256 bytes.
                byte[] data = new byte[256];
                DatagramPacket packet = new DatagramPacket(data, data.length);

                try {

                    socket.receive(packet);

                    Message message = new Message();
                    // Code 1001 carries the whole DatagramPacket, whose length gives how many of
                    // the 256 bytes hold data.
                    message.what = 1001;
                    message.obj = packet;
                    handler.sendMessage(message);

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    // received packets are currently not processed
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message message) {
        }
    };

    public IOTUDPClient (){
        try {

            // An unbound socket gets a free local port, which is also where replies arrive.
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        this.sendThread = new IOTUDPSendThread();
        this.sendThread.start();

        this.receiveThread = new IOTUDPReceiveThread();
        this.receiveThread.start();


    }

    @JavascriptInterface
    public int send(String host,Integer port,String dataStr){
        int in=-1001;
        try {
            // The length is half the hex text, so "0A1B" gives 2 bytes. An unknown host skips
            // queueing and returns -1001; otherwise the result is 1, because enqueue always
            // returns true.
            DatagramPacket packet = new DatagramPacket(BinaryUtil.hexStringToBytes(dataStr),dataStr.length()/2,InetAddress.getByName(host),port);
               Boolean result=sendThread.enqueue(packet);
            if (result){
                in=1;


            }
        } catch (UnknownHostException e) {
        }

            return in;
        }



}
