/*
 * Collects devices that answer the T_call discovery. onDataReceived parses each comma-separated
 * response, merges it by MAC into devices, drops entries unseen for over 10 s and starts a
 * background lookup. The lookup calls requestDeviceInfo, a blocking HTTP GET. On resultCode "1" it
 * fills in brand, type, model, flag and image, then adds the device to devices and removes
 * duplicates. Listeners hear through the default EventBus: an empty string after each response and
 * each removal, and the device itself after a lookup or when its uuid is "NULL".
 */
package com.calretec.action.iot.config;

import com.androidquery.AQuery;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.http.HttpHelper;
import com.calretec.action.http.IOTMulticastSocket;
import com.calretec.action.iot.dom.IOTGetToken;
import com.calretec.action.util.ListUtil;
import com.calretec.action.util.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ScanDeviceResult extends IOTMulticastSocket {

	public ArrayList<SwiftDevices> devices = new ArrayList<SwiftDevices>();
	public ArrayList<SwiftDevices> cachedDevices = new ArrayList<SwiftDevices>();

	private static ScanDeviceResult instance;

	private AQuery query = new AQuery(EJYApplication.getInstance().getBaseContext());

	public static ScanDeviceResult getInstance() {
		if (instance == null) {
			instance = new ScanDeviceResult();
		}
		return instance;

	}

	/**
	 * Only one lookup per device runs at a time, because the synchronized test moves updateFlag
	 * from "-1" to "0". Success sets "-1" again. A null result or an exception does so only while
	 * flag is still "-1".
	 */
	private void queryDeviceInfo(final SwiftDevices device) {
		Thread t = new Thread() {
			@Override
			public void run() {
				synchronized (device) {
					if (Integer.parseInt(device.updateFlag) >= 0) return;
					device.updateFlag = "0";
				}
				String mac = device.mac;
				// A "NULL" uuid skips the lookup; the device is posted but not added to devices.
				if (device.uuid.equals("NULL") || device.uuid == null) {
					EventBus.getDefault().post(device);
				} else {
					try {
						IOTGetToken getToken = IOTGetToken.getInstance();
						HttpPost post = new HttpPost("https://apis.vendor.example/calretec/user/device/uuid/");
						List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
						urlParameters.add(new BasicNameValuePair("key", "1"));
						urlParameters.add(new BasicNameValuePair("token", getToken.getToken()));
						urlParameters.add(new BasicNameValuePair("uuid", device.uuid));
						if (!device.did.equals("NULL"))
							urlParameters.add(new BasicNameValuePair("did", device.did));
						requestDeviceInfo(EJYApplication.getInstance().getLoginUserId(), device.uuid, device.did,
								new HttpUtil.ResponseResultHandler<JSONObject>() {
									@Override
									public synchronized void onResult(boolean isSuccess, JSONObject jsonObject) {
										// requestDeviceInfo signals failure by passing a null
										// object, with isSuccess still true.
										if (jsonObject == null) {
											if (device.flag.equals("-1")) {
												device.updateFlag = "-1";
											}
											return;
										}
										try {
											// Any resultCode other than "1" leaves updateFlag at
											// "0", so later lookups of this device return at once.
											if (jsonObject != null && jsonObject.getString("resultCode").equals("1")) {
												JSONObject jb = jsonObject.getJSONObject("data");
												if (jb != null) {
													device.status = "";
													device.updateFlag = "-1";
													device.brandCh = jb.getString("brand_ch");
													device.typeCh = jb.getString("type_ch");
													device.model = jb.getString("model");
													device.flag = jb.getString("flag");
													jb.getString("image");
													device.image = jb.getString("image");
													if (device.flag.equals("0")) {
														device.username = jb.getString("username");
													}
													// lookups of devices answering together run at once: add and de-duplicate under one lock, or entries get lost
													synchronized (ScanDeviceResult.this) {
														devices.add(device);
														ListUtil.distinct(devices);
													}
													EventBus.getDefault().post(device);
												}
											}
										} catch (Exception e) {
											LogUtil.error("HttpUtil",
													"获取UUID信息失败 " + e.toString());
											LogUtil.error("HttpUtil", "json " + jsonObject.toString());
											if (device.flag.equals("-1")) {
												device.updateFlag = "-1";
											}
										}
									}
								});
					} catch (Exception e) {
						LogUtil.error("HttpUtil", "获取UUID信息失败 " + e.toString());
						if (device.flag.equals("-1")) {
							device.updateFlag = "-1";
						}
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Matches case-sensitively. The scan returns null at the first entry whose mac is null, and
	 * the argument must not be null.
	 */
	public SwiftDevices findByMac(String mac) {
		for (int i = 0; i < devices.size(); i++) {
			SwiftDevices p = devices.get(i);
			String _mac = p.mac;
			if (_mac == null)
				return null;
			if (mac.equals(_mac))
				return p;
		}
		return null;
	}

	/**
	 * Runs on the calling thread, which in queryDeviceInfo is the lookup thread. The user id goes
	 * in the token parameter, and did is added only when it is non-null and not "NULL" in any
	 * letter case. The handler gets isSuccess true either way: with the parsed JSON, or with null
	 * when the request or parsing throws.
	 */
	public void requestDeviceInfo(String userId, String uuid, String did,
								  HttpUtil.ResponseResultHandler<JSONObject> handler) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("key", "1");
		params.put("token", userId);
		params.put("uuid", uuid);
		if (did != null && !did.equalsIgnoreCase("NULL")) {
			params.put("did", did);
		}
		try {
			String responseText = HttpHelper.getInstance().get("https://apis.vendor.example/calretec/user/device/uuid/", params);
			handler.onResult(true, new JSONObject(responseText));
		} catch (Exception e) {
			LogUtil.error("HttpUtil", "获取UUID信息失败 " + e.toString());
			handler.onResult(true, null);
		}
	}

	/**
	 * Holds the instance lock, which is the same lock lookup threads take when adding to devices.
	 */
	@Override
	synchronized public void onDataReceived(byte[] rec) {

		Map<String, Object> response = new HashMap<String, Object>();
		if (!response.equals("") || response.size() != 0) {
			String responseText = new String(rec);
			String[] responseResult = responseText.split(",");
			LogUtil.debug("REPEAT_TAG",
					"IOTreceive------------------------------" + responseText);

			if (responseResult.length >= 11) {
				String responseHeader = responseResult[0];
				String versionNum = responseResult[1];
				String commandText = responseResult[2];
				String uns_skch = responseResult[3];
				String did_number = responseResult[4];
				String camera = responseResult[5];
				String tcp_port = responseResult[6];
				boolean isAdd = false;
				if (commandText.equals("T_call")
						&& responseHeader.equals("Response")) {

					String uuid = responseResult[7];

					String did = responseResult[8];

					String mac = responseResult[9];

					String ip = responseResult[10];

					SwiftDevices ref = new SwiftDevices();
					ref.uuid = uuid;
					ref.mac = mac;
					ref.did = did;
					ref.ip = ip;
					ref.updateTime = new Date();
					try {
						// a known device with the same MAC replaces the new one; stale entries are dropped
						for (Iterator<SwiftDevices> iter = devices.iterator(); iter
								.hasNext();) {
							SwiftDevices _d = iter.next();
							if (_d == null) {
								_d = ref;
							} else if (_d.mac != null && _d.mac.length() > 0
									&& _d.mac.equalsIgnoreCase(mac)) {

								_d.uuid = uuid;
								_d.mac = mac;
								_d.did = did;
								_d.ip = ip;
								_d.updateTime = ref.updateTime;

								if (ref.image != null) {
									_d.image = ref.image;
								}

								isAdd = true;
							} else {
								if (_d.updateTime != null) {
									Date now = new Date();
									long timespan = now.getTime()
											- _d.updateTime.getTime();
									// Entries older than 10 000 ms are removed through
									// iter.remove, which keeps the iteration valid.
									if (timespan > 10000) {

										iter.remove();
										EventBus.getDefault().post("");

									}
								}

								_d = ref;
							}
							// Non-matching entries set _d back to ref, so after a MAC match ref
							// stays the stored device. With no match, ref is the new device, which
							// reaches devices only after a successful lookup.
							ref = _d;
						}

						// Each response asks for a lookup, which returns at once if one is already
						// running for this device.
						queryDeviceInfo(ref);
						EventBus.getDefault().post("");

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
