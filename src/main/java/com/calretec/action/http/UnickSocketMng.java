/*
 * Holds a single private running flag that starts out false.
 */
package com.calretec.action.http;

public class UnickSocketMng {
	
	private boolean running = false;
}
