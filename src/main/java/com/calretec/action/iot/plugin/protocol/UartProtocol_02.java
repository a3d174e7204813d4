/*
 * Builds and checks version-0x02 UART frames laid out as header byte, version, flag, two-byte
 * length, message type, two-byte type check, message id, body and a final check byte.
 * createPackage fills the data array and returns this. parse runs isVaild on a received array,
 * then copies the fields and body into this same object, or returns null when the frame fails.
 */
package com.calretec.action.iot.plugin.protocol;

import com.iot.common.util.LogUtils;

import java.io.Serializable;
import java.util.Arrays;

public class UartProtocol_02 extends UartProtocol implements Serializable {

	private static final long serialVersionUID = 8689944998916834096L;

	public UartProtocol_02() {
		version = 0x02;
	}

	@Override
	public UartProtocol createPackage(byte msgType, byte[] body) {
		// A null or empty body gives a 10-byte frame; otherwise the body starts at offset 9,
		// before the check byte.
		if (body == null || body.length == 0) {
			this.data = new byte[10];
		} else {
			this.data = new byte[body.length + 10];
			System.arraycopy(body, 0, data, 9, body.length);
		}

		data[0] = getHead();
		data[1] = version;
		data[2] = flag;
		// The length field is the frame length minus one, low byte first, so a 10-byte frame
		// stores 9 and 0.
		data[3] = (byte) ((data.length - 1) & 0xff);
		data[4] = (byte) ((data.length - 1) >> 8);

		data[5] = (byte) msgType;
		// With length field 9 and type 1, 9 XOR 257 is 264, stored as 0x08 then 0x01.
		int checksum = ((data.length - 1) ^ (256 * msgType + msgType));
		data[6] = (byte) (checksum & 0xff);
		data[7] = (byte) ((checksum >> 8) & 0xff);

		data[8] = msgId;
		int sum = 0;

		for (int i = 1; i < data.length - 1; i++) {
			sum += data[i];
		}

		// The check byte is the negated sum of bytes 1 to n-2, so bytes 1 to n-1 add up to 0
		// modulo 256.
		data[data.length - 1] = (byte) ((~sum + 1) & 0xff);
		return this;
	}

	/**
	 * Sets the fields first because the two-argument overload reads msgId and flag from them.
	 */
	public UartProtocol createPackage(byte msgType, byte[] body, byte msgId, byte flag) {
		this.msgId = msgId;
		this.flag = flag;
		this.msgType = msgType;
		return createPackage(msgType, body);
	}

	@Override
	public boolean isVaild(byte[] data) {

		if (data == null || data.length < 10) {
			return false;
		}
		if (data[0] != getHead()) {
			return false;
		}

		// Also stores the decoded length in msgLength as a side effect.
		msgLength = ((data[4] & 0xff) * 256 + (data[3] & 0xff));
		if (data.length != msgLength + 1) {
			LogUtils.verbose(UartProtocol_02.class.getSimpleName(), "length error");
			return false;
		}

		byte checkCode = 0;
		for (int i = 1; i < data.length - 1; i++) {
			checkCode = (byte) (checkCode + data[i]);
		}
		checkCode = (byte) ((~checkCode + 1) & 0xff);

		if (checkCode != data[data.length - 1]) {
			LogUtils.verbose(UartProtocol_02.class.getSimpleName(),
					"check code error" + checkCode + ":" + data[data.length - 1]);
			return false;
		}

		// type check values are computed but not compared
		int check = ((data.length - 1) ^ (256 * msgType + msgType));
		check = (data[6] & 0xff) * 256 + (data[7] & 0xff);

		return true;

	}

	@Override
	public UartProtocol parse(byte[] data) {
		if (!isVaild(data)) {
			return null;
		}

		msgId = data[8];
		flag = data[2];

		msgType = (byte) data[5];

		// The body leaves out the nine header bytes and the final check byte.
		body = Arrays.copyOfRange(data, 9, data.length - 1);
		return this;
	}

}
