/*
 * Keeps one socket connection per "host:port" key and passes each connection's incoming bytes to
 * the message handler registered under the same key. connectClient stores the handler, then does
 * one of two things: it creates a SocketHandler, which connects and holds the payload until the
 * connection succeeds, or it sends the payload on the existing handler. The inner handlers share
 * both tables. A successful connection re-registers itself and a failed one removes itself, so the
 * next connectClient builds a new connection.
 */
package com.calretec.action.http;

import com.iot.common.util.LogUtils;
import com.calretec.action.util.LogUtil;

import java.util.Hashtable;

public class SocketClientManage {

	private String tag = "SocketClientManage";

	private static SocketClientManage instance;

	private Hashtable<String, SocketHandler> socketHandlers = new Hashtable<String, SocketHandler>();
	private Hashtable<String, IMessageHandler> messageHandlers = new Hashtable<String, IMessageHandler>();

	private SocketClientManage() {
	}

	public static SocketClientManage getInstance() {
		if (instance == null) {
			instance = new SocketClientManage();
		}
		return instance;

	}

	private byte[] heartData = null;

	public void closeClient(String key) {
		SocketHandler handler = socketHandlers.get(key);
		if (handler != null) {
			handler.close();
		}
	}

	/**
	 * A repeat call replaces the message handler. Its payload goes out only if that connection is
	 * already up; otherwise sendData drops it.
	 */
	public void connectClient(String key, IMessageHandler handler, byte[] b) {
		LogUtils.verbose(tag, "manageClient="+key);
		messageHandlers.put(key, handler);
		if (!socketHandlers.containsKey(key)) {
			SocketHandler socketHandler = new SocketHandler(key, b);
			socketHandlers.put(key, socketHandler);
		} else {
			socketHandlers.get(key).sendData(b);
		}
	}

	final class SocketHandler implements ISocketHandler {

		private SocketClient client;
		private byte[] data = null;
		private boolean connected = false;
		private String key;

		public SocketHandler(String key, byte[] b) {
			System.out.println("SocketHandler data");
			this.key = key;
			data = b;
			initClient();
		}

		public void close() {
			if (client != null) {
				client.close();
			}
		}

		@Override
		public void onConnectionChanged(boolean isSuccess) {
			LogUtils.verbose(tag, "connect isSuccessg="+isSuccess);

			this.connected = isSuccess;
			if (isSuccess) {
				socketHandlers.put(key, this);
				// The creation payload is sent once, on the first successful connection, then
				// cleared so a reconnect does not resend it.
				if (data != null) {
					this.sendData(data);
				}
				data = null;
			} else {
				if (socketHandlers.containsKey(key)) {
					socketHandlers.remove(key);
				}
			}
		}

		@Override
		public void onDataReceived(byte[] rec) {
			if (messageHandlers.containsKey(key)) {
				messageHandlers.get(key).onMessage(key, rec);
			} else {
				LogUtils.verbose(tag, "key=="+"null:"+key);
			}
		}

		/**
		 * Returns false, logging the key, when the key has no port part or the port is not a
		 * number.
		 */
		protected boolean initClient() {
			boolean ret = true;
			// key has the form "host:port"
			String[] al = key.split(":");
			String ip = al[0];
			try {
				int port = Integer.parseInt(al[1]);
				LogUtil.debug("heartData", "data====" + data);
				client = new SocketClient(ip, port, this);
				client.setBuffer(data);
				LogUtil.debug("mHeartData",
						"mHeartData====" + heartData);
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.error(tag, "init  error=" + key);
				ret = false;
			}
			return ret;
		}

		/**
		 * Returns true only when connected and a client exists; the result does not depend on what
		 * client.send does.
		 */
		public boolean sendData(byte[] b) {
			boolean ret = false;
			if (!this.connected) {
				LogUtil.debug(tag, "isSuccess == false");
			} else {
				if (client == null) {
					LogUtil.debug(tag, "client == null");
				} else {
					client.send(b);
					ret = true;
				}
			}
			return ret;
		}
	}
}
