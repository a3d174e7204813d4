/*
 * Shows one row per device found by the last setup scan and lets the user continue from a row.
 * getLayoutId copies the cached devices from ScanDeviceResult into swiftDevices and records their
 * count, and MyAdapter renders from that copy. A tapped row is routed by its ext1 status and uuid,
 * either to type selection or to AddSuccessActivity. Rows whose status is the success text also
 * send a background request that names the device by its uuid. The OK button and the back key go
 * through returnToPrevious, which picks a destination from the stored "to_activity" preference.
 */
package com.calretec.action.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.http.HttpHelper;
import com.calretec.action.iot.config.ScanDeviceResult;
import com.calretec.action.iot.config.SwiftDevices;
import com.calretec.action.iot.dom.IOTGetToken;
import com.calretec.action.iot.lib.SecurityUtils;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.IntegerUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddResultActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Maps a device did to a user-given name. A non-empty entry replaces the default row title in
	 * getView.
	 */
	private Map<String, String> remarkNames = new HashMap<>();
	private ArrayList<SwiftDevices> swiftDevices = new ArrayList<>();
	/**
	 * Snapshot of the list size taken in getLayoutId. getCount returns this value rather than the
	 * live size, so it must be updated if swiftDevices changes.
	 */
	private int deviceCount;
	private MyAdapter adapter;
	ListView resultListView;
	Button okButton;
	ImageView backImageView;
	private Intent homeIntent;

	/**
	 * Sends a fixed Chinese product name for the two known uuid codes and an empty name for any
	 * other code, using the current IOT token. For example, uuid "CCDNPJ" sends the name "牛排机".
	 */
	private void updateDeviceName(String uuid, String did) {
		String brandCh = "";
		if (uuid.equals("XBMBJA")) {
			brandCh = "面包机BM1333A";
		} else if (uuid.equals("CCDNPJ")) {
			brandCh = "牛排机";
		}
		updateComment(did, IOTGetToken.getInstance().getToken(), brandCh, new HttpUtil.ResponseResultHandler<JSONObject>() {
			@Override
			public void onResult(boolean success, JSONObject response) {
				String resultCode = "";
				if (response != null) {
					try {
						resultCode = response.getString("resultCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// A missing or unreadable resultCode leaves the value empty, which also shows
					// the failure toast. A null response shows nothing.
					if (!resultCode.equals("1")) {
						ToastUtil.showToast("初始化设备名称失败");
					}
				}
			}
		});
	}

	private void initViews3() {
		resultListView = (ListView) findViewById(R.id.lv_result);
		resultListView.setAdapter(adapter);
		okButton = (Button) findViewById(R.id.tv_ok);
		okButton.setOnClickListener(this);
		backImageView = (ImageView) findViewById(R.id.btn_result_back);
		backImageView.setOnClickListener(this);
		// Rows whose status is not the success text are only logged. A successful device with no
		// usable uuid (null, empty or "NULL") goes to SelectDeviceTypeActivity so the user can
		// pick its type. Any other successful device opens AddSuccessActivity with request code
		// 21, and its result is handled in onActivityResult.
		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SwiftDevices device = swiftDevices.get(position);
				String uuid = device.uuid;
				String did = device.did;

				if (!device.ext1.equals("添加成功")) {
					LogUtil.debug("添加设备", "" + device.ext1);
				} else if (uuid == null || uuid.length() == 0 || uuid.equals("NULL")) {
					Intent intent = new Intent(AddResultActivity.this, SelectDeviceTypeActivity.class);
					intent.putExtra("MAC", device.mac);
					intent.putExtra("IP", device.ip);
					intent.putExtra("did", did);
					intent.putExtra("brand", device.brandCh);
					intent.putExtra("type", device.typeCh);
					intent.putExtra("success_type", "success_type");
					startActivity(intent);
				} else {
					Intent intent = new Intent(AddResultActivity.this, AddSuccessActivity.class);
					intent.putExtra("uuid", uuid);
					intent.putExtra("MAC", device.mac);
					intent.putExtra("IP", device.ip);
					intent.putExtra("did", did);
					intent.putExtra("success_type", "success_type");
					startActivityForResult(intent, 21);
				}
			}
		});
	}

	/**
	 * Values 1 to 5 open HomeActivity at that tab and 6 opens DeviceActivity. Any other value,
	 * including the default -1 when the preference is unset, only finishes this screen. For
	 * example, a stored 3 opens tab 3.
	 */
	private void returnToPrevious() {
		AppPreferences prefs = AppPreferences.getInstance();
		int toActivity = prefs.getInt("to_activity", -1);
		if (toActivity > 0 && toActivity <= 5) {
			HomeActivity.startAtTab(this, toActivity);
		} else if (toActivity == 6) {
			DeviceActivity.start(this);
		}
		finish();
	}

	/**
	 * HttpHelper.post returns the response body directly, so the call runs on a new thread. The
	 * callback also runs on that worker thread, not the UI thread. The callback's success flag is
	 * true in both paths, and a body that is not valid JSON arrives as a null response.
	 */
	public void updateComment(String did, String token, String comment, final HttpUtil.ResponseResultHandler<JSONObject> responseResultHandler) {
		new Thread() {
			@Override
			public void run() {
				// The did hex string is decoded to bytes and then to a long, and the server
				// receives that number in decimal.
				long l_did = IntegerUtil.bytesToLong(SecurityUtils.hexToBytes(did));
				Map<String, String> updateCommentParams = new HashMap<>();
				updateCommentParams.put("key", "1");
				updateCommentParams.put("token", token);
				updateCommentParams.put("did", l_did + "");
				updateCommentParams.put("comment", comment);
				LogUtil.debug("changeRemarkToken", "changeRemarkToken===========did=" + l_did + ", comment=" + comment);
				String response = HttpHelper.getInstance().post("https://api.homelink.example/calretec/user/device/comment/update", updateCommentParams);
				JSONObject jsonData;
				try {
					jsonData = new JSONObject(response);
					responseResultHandler.onResult(true, jsonData);
				} catch (JSONException e) {
					responseResultHandler.onResult(true, null);
				}
			}
		}.start();
	}

	/**
	 * Besides naming the layout, this method loads the device list and its count that the adapter
	 * reads.
	 */
	@Override
	protected int getLayoutId() {
		homeIntent = new Intent();
		homeIntent.putExtra("DEVICE_URL", "http://web.homelink.example/IOTWeb/device.html");
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.setClass(this, com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity.class);
		// Clearing first keeps repeated calls from appending the cached devices twice.
		swiftDevices.clear();
		swiftDevices.addAll(ScanDeviceResult.getInstance().cachedDevices);
		deviceCount = swiftDevices.size();
		return R.layout.add_result;
	}

	@Override
	protected void initViews() {
		// The adapter must exist before initViews3 attaches it to the list.
		adapter = new MyAdapter();
		initViews3();
	}

	@Override
	protected void onFirstResume() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked. When the AddSuccessActivity started from a row returns
		// RESULT_OK, this screen passes RESULT_OK on to its own caller and closes.
		switch (resultCode) {
			case Activity.RESULT_OK:
				setResult(Activity.RESULT_OK);
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_ok:
				returnToPrevious();
				break;
			case R.id.btn_result_back:
				finish();
				break;
			default:
				break;
		}
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter() {
			inflater = LayoutInflater.from(AddResultActivity.this);
		}

		@Override
		public int getCount() {
			return deviceCount;
		}

		@Override
		public Object getItem(int position) {
			return swiftDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Standard view-holder reuse: a recycled row keeps its looked-up TextViews in its tag,
			// so findViewById runs only when a row is first inflated.
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item03, null);
				holder = new ViewHolder();
				holder.deviceNameView = (TextView) convertView.findViewById(R.id.txt_devicename);
				holder.deviceMacView = (TextView) convertView.findViewById(R.id.txt_devicemac);
				holder.ownerView = (TextView) convertView.findViewById(R.id.txtuser);
				holder.ownerNameView = (TextView) convertView.findViewById(R.id.txtusername);
				holder.bindView = (TextView) convertView.findViewById(R.id.txtbind);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			SwiftDevices device = swiftDevices.get(position);
			String remarkname = remarkNames.get(device.did);
			// An empty status marks a normal device, titled by its remark name or by brand plus
			// type. A flag of "0" shows the username as owner and makes the bind text
			// non-clickable, and any other flag clears both owner fields.
			if (device.status.equals("")) {
				if (remarkname == null || remarkname.equals("")) {
					holder.deviceNameView.setText(device.brandCh + device.typeCh);
				} else {
					holder.deviceNameView.setText(remarkname);
				}
				if (device.flag.equals("0")) {
					holder.ownerView.setText(device.username);
					holder.bindView.setClickable(false);
				} else {
					holder.ownerView.setText("");
					holder.ownerNameView.setText("");
				}
			} else {
				// A device with a status message uses that message as its title unless a remark
				// name exists.
				if (remarkname == null || remarkname.equals("")) {
					holder.deviceNameView.setText(device.status);
				} else {
					holder.deviceNameView.setText(remarkname);
				}
				holder.ownerView.setText("");
				holder.bindView.setText("");
				holder.ownerNameView.setText("");
			}
			holder.deviceMacView.setText(device.mac);
			// Runs after both branches, so ext1 always ends up as the bind text, replacing the
			// clearing above.
			holder.bindView.setText(device.ext1);
			// Because this call sits in getView, the naming request is sent each time a success
			// row is bound, which includes rebinding after scrolling.
			if (device.ext1.equals("添加成功")) {
				AddResultActivity.this.updateDeviceName(device.uuid, device.did);
			}
			return convertView;
		}

		public class ViewHolder {
			public TextView deviceNameView;
			public TextView deviceMacView;
			public TextView ownerView;
			public TextView ownerNameView;
			public TextView bindView;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((EJYApplication) getApplication()).activities.add(this);
	}

	@Override
	protected void onDestroy() {
		// Empties the copied list before teardown. The scan cache in ScanDeviceResult is left
		// untouched.
		swiftDevices.clear();
		super.onDestroy();
		((EJYApplication) getApplication()).activities.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed through returnToPrevious and reported as handled, so the default
		// back behavior does not also run.
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToPrevious();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
