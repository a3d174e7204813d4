/*
 * Lets page script read the JPush registration ID, looked up through the application context of
 * the context given at construction.
 */
package com.calretec.action.iot.dom;

import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.jpush.android.api.JPushInterface;

public class IOTConfigChannelId {
    Context context;

	public IOTConfigChannelId(Context context){
		this.context = context;
	}

	@JavascriptInterface
	public String sendChanelId(){
		String channel_id = JPushInterface.getRegistrationID(context.getApplicationContext());
		return channel_id;
	}
}
