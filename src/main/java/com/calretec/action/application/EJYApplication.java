/*
 * Process-wide state holder and startup routine. It keeps the login user, push registration id,
 * screen size and preferences, plus static Intent_data fields shared between screens. onCreate
 * initialises the SDKs and image loading, then either reuses a saved MQTT topic and connects at
 * once or asks the server for one. The reply goes through topicHandler, which stores the topic and
 * posts message 32 to messageHandler, and that handler makes the same connection.
 * distributionTimer broadcasts a local countdown and a finish event.
 */
package com.calretec.action.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.alibaba.fastjson.JSON;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.calretec.action.common.Constant;
import com.calretec.action.common.HttpService;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.common.Switcher;
import com.calretec.action.common.listviewbaseadapter.BitmapCache;
import com.calretec.action.entity.User;
import com.calretec.action.iot.net.MQTTPubClient;
import com.calretec.action.json.TopicResponseResult;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.CrashHandlerUtil;
import com.calretec.action.util.ImageLoaderManager;
import com.calretec.action.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.vudroid.core.utils.MD5StringUtil;

public class EJYApplication extends BaseApplication {

	public static EJYApplication instance;
	public static boolean debugMode = false;

	public static final boolean DEBUG = debugMode;
	public ImageLoader imageLoader;
	public User user = new User();
	public String accessToken;
	public boolean loggedIn = false;
	public boolean initialized = false;
	public int lastSelected = -1;
	public int retryInterval = 60;
	public int countdownSeconds = 60;
	public String registrationId = "";
	public int screenWidth = 0;
	public int screenHeight = 0;

	public List<Activity> activities = new ArrayList<>();

	private HttpService httpService = null;

	/**
	 * Returns the object stored by onCreate; if called before onCreate, it constructs a separate
	 * instance with new.
	 */
	public static EJYApplication getInstance() {
		if (instance == null) {
			instance = new EJYApplication();
		}
		return instance;
	}

	public void setCountdownSeconds(int countdownSeconds) {
		this.countdownSeconds = countdownSeconds;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public int getCountdownSeconds() {
		return countdownSeconds;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public User getLoginUser() {
		return user;
	}

	/**
	 * The current user's token serves as the id here; the result is null when user is null.
	 */
	public String getLoginUserId()
	{
		return user!=null?user.getToken():null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so the getInstance calls below return this object rather than building a new
		// one.
		instance = this;
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// The app-private "EJY_IOT" file backs the inherited preferences field.
		preferences = getSharedPreferences("EJY_IOT", Context.MODE_PRIVATE);
		httpService = new HttpService(this);
		ShareSDK.initSDK(this);
		CrashHandlerUtil.getInstance().init(this);
		// 初始化Image Loader
		ImageLoaderManager.initImageLoader(getInstance());

		RequestQueue queue = Volley.newRequestQueue(getInstance());

		imageLoader = new ImageLoader(queue, new BitmapCache());

		// 获取topic

		String topic = AppPreferences.getInstance().getString("topic");
		// An empty or missing saved topic triggers a server request; otherwise the saved topic is
		// reused and the connection is made immediately, without going through messageHandler.
		if (TextUtils.isEmpty(topic)) {
			requestTopic();
		} else {
			Intent_data.topic = topic;
			// apiVersion becomes "user-" plus the token, or just "user-" when there is no token.
			Constant.URL.apiVersion = "user-" + (getLoginUserId() == null ? "" : getLoginUserId());
			MQTTPubClient.getInstance().connect("tcp://" + Switcher.hostName("broker.example"), "1883", topic, Constant.URL.apiVersion);
		}

		// 极光推送
		JPushInterface.setDebugMode(DEBUG);
		JPushInterface.init(instance);
		String regId = JPushInterface.getRegistrationID(this);
		// Keeps the empty default when push has not yet issued an id.
		if(!TextUtils.isEmpty(regId)) {
			setRegistrationId(regId);
		}
		LogUtil.debug("JPUSH 极光推送ID：", JPushInterface.getRegistrationID(this));
	}

	/**
	 * These static fields hold global state between screens, not per-instance data.
	 */
	public static class Intent_data {
		public static boolean distributionDone;
		public static String deviceId;
		public static String deviceSn;
		public static String deviceModel, deviceName;
		public static String deviceExtra = "";

		public final static class DISTRIBUTION_AND_SCAN_DEVICE {
			public static boolean finished = false;
		}

		public final static class wx_pay {
			public static String partnerId, nonceStr, prepayId, appId, sign;
			public static boolean paymentDone = false;
		}

		public static String topic;
	}

	/**
	 * The result arrives asynchronously in topicHandler.
	 */
	public void requestTopic() {
		httpService.getTopicToken(topicHandler);
	}

	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 32:
					// 在获取到topic后回调
					String topic = msg.getData().getString("topic");
					Constant.URL.apiVersion = "user-" + (getLoginUserId() == null ? "" : getLoginUserId());
					MQTTPubClient.getInstance().connect("tcp://" + Switcher.hostName("broker.example"), "1883", topic, Constant.URL.apiVersion);
					break;
				default:
					break;
			}
		}
	};

	HttpUtil.ResponseResultHandler<TopicResponseResult> topicHandler = new HttpUtil.ResponseResultHandler<TopicResponseResult>() {
		@Override
		public void onResult(boolean isOk, TopicResponseResult obj) {
			// A null result is only logged; no topic is stored and no connection is made.
			if (obj == null) {
				LogUtil.error("HttpUtil", "获取topic失败!");
			} else {
				if (obj.getResultCode() == 1) {
					// Result code 1 means the server supplied the topic: its data is serialized to
					// JSON and the "id" field is read back.
					String jsonString = JSON.toJSONString(obj.getData());
					try {
						// 如果之前没topic
						String topic = new JSONObject(jsonString).getString("id");
						// 用于本次连接
						Intent_data.topic = topic;
						// 存入perference
						AppPreferences.getInstance().putString2("topic", topic);

						Message msg = new Message();
						msg.what = 32;
						Bundle bundle = new Bundle();
						bundle.putString("topic", topic);
						msg.setData(bundle);
						messageHandler.sendMessage(msg);
					} catch (JSONException e) {
						// If "id" is missing or parsing fails, nothing is stored or posted.
						e.printStackTrace();
					}
				} else {
					// 如果之前没topic
					String uuid1 = MD5StringUtil.a(UUID.randomUUID().toString());
					String str_uuid_res = uuid1.length() > 16 ? uuid1.substring(0, 16) : uuid1;
					String topic = "u/s/" +str_uuid_res;
					AppPreferences.getInstance().putString2("topic", topic);

					Message msg = new Message();
					msg.what = 32;

					Intent_data.topic = topic;

					Bundle bundle = new Bundle();
					bundle.putString("topic", topic);
					msg.setData(bundle);
					messageHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Separate countdown, decremented by 1000 per tick from 90000 and reset to 90000 when the
	 * finish broadcast fires.
	 */
	public int distributionRemainingMillis = 90000;
	/**
	 * A 90-second timer ticking every second; each tick broadcasts DISTRIBUTION_COUNT_DOWN_SECOND.
	 */
	public CountDownTimer distributionTimer = new CountDownTimer(90000L, 1000L) {
		@Override
		public synchronized void onFinish() {
			// The finished flag stops a second DISTRIBUTION_FINISH when onTick has already sent
			// one.
			if (!Intent_data.DISTRIBUTION_AND_SCAN_DEVICE.finished) {
				LocalBroadcastManager.getInstance(EJYApplication.getInstance()).sendBroadcast(new Intent("DISTRIBUTION_FINISH"));
				LogUtil.debug("HttpUtil", "onFinish....distributionRemainingTimeMillis =" + distributionRemainingMillis);
				distributionRemainingMillis = 90000;
				Intent_data.DISTRIBUTION_AND_SCAN_DEVICE.finished = true;
			}
		}

		@Override
		public synchronized void onTick(long millisUntilFinished) {
			distributionRemainingMillis -= 1000;
			LocalBroadcastManager.getInstance(EJYApplication.getInstance()).sendBroadcast(new Intent("DISTRIBUTION_COUNT_DOWN_SECOND"));
			LogUtil.debug("REPEAT_TAG", "onTick...." + distributionRemainingMillis);
			// After 89 ticks the counter reaches 90000 - 89000 = 1000, so the finish broadcast is
			// sent from here and the timer is cancelled.
			if (distributionRemainingMillis <= 1000) {
				LocalBroadcastManager.getInstance(EJYApplication.getInstance()).sendBroadcast(new Intent("DISTRIBUTION_FINISH"));
				LogUtil.debug("HttpUtil", "onFinish....distributionRemainingTimeMillis =" + distributionRemainingMillis);
				distributionRemainingMillis = 90000;
				Intent_data.DISTRIBUTION_AND_SCAN_DEVICE.finished = true;
				cancel();
			}
		}
	};

}
