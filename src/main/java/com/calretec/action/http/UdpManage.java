/*
 * Closing shuts any datagram socket, sets the closed flag and releases the message handler.
 */
package com.calretec.action.http;

import java.net.DatagramSocket;

public class UdpManage {

	private DatagramSocket socket;
	private IMessageHandler handler;
	private boolean closed;

	public void close() {
		if (socket != null) {
			socket.close();
		}
		closed = true;
		handler = null;
	}

}
