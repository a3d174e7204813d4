/*
 * Builds outgoing UART frames by protocol version and returns the UartProtocol holding the
 * finished data array.
 */
package com.calretec.action.iot.plugin.protocol;

public class UartProtocolFactory {

	public static UartProtocol create(byte version, byte msgType, byte[] body, byte flag, byte msgId) {
		UartProtocol uartProtocol = null;
		switch (version) {
		case 0x02:
			uartProtocol = new UartProtocol_02().createPackage(msgType, body, msgId, flag);
			break;
		// Any version other than 0x02 leaves the result null, so callers must check it.
		default:
			break;
		}
		return uartProtocol;
	}

	/**
	 * Defaults to version 0x02 with flag and message id both zero.
	 */
	public static UartProtocol create(byte msgType, byte[] body) {
		return create((byte) 0x02, msgType, body, (byte) 00, (byte) 0x00);
	}


}
