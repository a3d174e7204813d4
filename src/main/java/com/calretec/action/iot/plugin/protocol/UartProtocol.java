package com.calretec.action.iot.plugin.protocol;

/**
 * Base for one UART frame. Subclasses build outgoing frames into data and parse incoming ones,
 * filling the header fields and body.
 */
public abstract class UartProtocol {

	protected byte msgId;

	/**
	 * 消息类型
	 */
	protected byte msgType;

	/**
	 * 标志位
	 */
	protected byte flag = 0;

	/**
	 * Set by isVaild from the frame's length bytes, even when validation later fails.
	 */
	protected int msgLength;

	/**
	 * Every frame starts with this byte, and isVaild rejects any other first byte.
	 */
	protected static byte head = (byte) 0xAA;

	/**
	 * 协议版本
	 */
	protected byte version;

	protected byte[] data;

	protected byte[] body;

	protected abstract boolean isVaild(byte[] data);

	public abstract UartProtocol createPackage(byte msgType, byte[] body);

	public abstract UartProtocol parse(byte[] data);

	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @return the flag
	 */
	public byte getFlag() {
		return flag;
	}

	/**
	 * @return the msgId
	 */
	public byte getMsgId() {
		return msgId;
	}

	/**
	 * @return the head
	 */
	public static byte getHead() {
		return head;
	}

	/**
	 * @return the body
	 */
	public byte[] getBody() {
		return body;
	}

	/**
	 * @return the msgLength
	 */
	public int getMsgLength() {
		return msgLength;
	}

	/**
	 * @return the msgType
	 */
	public byte getMsgType() {
		return msgType;
	}

	/**
	 * @return the version
	 */
	public byte getVersion() {
		return version;
	}

}
