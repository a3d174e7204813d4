/*
 * Keeps TCP clients keyed by string in two maps: connection and the script-callable send methods
 * use _cMap, while the Topic methods, which carry no script annotation, use clientMap. Each
 * connect builds an IOTTCPClient for the ip and port and replaces any earlier client under the
 * same key. getClient returns one lazily created shared instance.
 */
package com.calretec.action.iot.dom;

import android.webkit.JavascriptInterface;

import com.calretec.action.iot.net.IOTTCPClient;

import java.util.HashMap;
import java.util.Map;

public class IOTTcpMananger {
	private Map<String,IOTTCPClient> _cMap = new HashMap<>();
	private static IOTTcpMananger _iotTcpMananger;
	/**
	 * Holds the client most recently created by connectionTopic.
	 */
	IOTTCPClient tcp;
	private  Map<String, IOTTCPClient> clientMap = new HashMap<>();

	public static IOTTcpMananger getClient() {
		if (_iotTcpMananger == null) {
			_iotTcpMananger = new IOTTcpMananger();
		}
		return _iotTcpMananger;
	}

	@JavascriptInterface
	public void connection(String uuid, String ip, int port) {
		IOTTCPClient tcp=new IOTTCPClient(ip,port);
		_cMap.put(uuid, tcp);
	}

	public void connectionTopic(String msg, String ip, int port) {
		tcp=new IOTTCPClient(ip,port);
		clientMap.put(msg, tcp);
	}

	@JavascriptInterface
	public boolean sendByte(String uuid , String msg) {
		_cMap.get(uuid);
		return false;
	}
	public boolean sendByteTopic(String uuid , String msg) {
		clientMap.get(uuid);
		return false;
	}
	@JavascriptInterface
	public boolean sendString(String uuid , String msg){
		_cMap.get(uuid);
		return true;
	}

	public boolean sendStringTopic(String uuid , String msg) {
		clientMap.get(uuid);
		return true;
	}
}
