/*
 * Final step of adding a device, where the user confirms or edits the name stored on the server.
 * getLayoutId reads the did, uuid, brand, type and success_type extras. On first resume,
 * initComment fills the name box with brand plus type and sends that name at once. The sure button
 * sends the edited text, or the default if the box is empty. Its response goes through the Handler
 * to the UI thread, where resultCode "1" posts a did-to-name map on EventBus and shows a success
 * dialog. The dialog button, the back icon and the back key all finish through returnToPrevious.
 */
package com.calretec.action.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.HttpUtil;
import com.calretec.action.http.HttpHelper;
import com.calretec.action.iot.config.SwiftConfigData;
import com.calretec.action.iot.dom.IOTGetToken;
import com.calretec.action.iot.lib.SecurityUtils;
import com.calretec.action.util.AppPreferences;
import com.calretec.action.util.IntegerUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import net.lemonsoft.lemonhello.LemonHello;
import net.lemonsoft.lemonhello.LemonHelloAction;
import net.lemonsoft.lemonhello.LemonHelloInfo;
import net.lemonsoft.lemonhello.LemonHelloView;
import net.lemonsoft.lemonhello.interfaces.LemonHelloActionDelegate;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AddSuccessActivity extends BaseActivity {
	private ImageView backImageView;
	private Spinner brandSpinner;
	private Spinner typeSpinner;
	private Button sureButton;
	private IOTGetToken tokenProvider;
	private Intent homeIntent;
	private Context context;
	private String successType = "";
	private String did = "";
	private String uuid = "";
	String brand;
	String deviceType;
	private EditText commentEdit = null;
	/**
	 * Default name, brand plus type, set in initComment and used whenever the edit box is left
	 * empty.
	 */
	private String comment = "";

	/**
	 * Created during construction on the main thread, so handleMessage runs there. That lets the
	 * toasts, the dialog and the EventBus post act on the result of a request made on a worker
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			JSONObject jsonObject = (JSONObject) msg.obj;
			if (jsonObject != null) {
				try {
					if (jsonObject.getString("resultCode").equals("1")) {
						Map<String, String> map = new HashMap<>();
						// The posted name matches the one that was sent. If the box is empty and
						// the brand is "A" and the type is "B", the map holds did to "AB".
						map.put(did, commentEdit.getText().length() != 0 ? commentEdit.getText().toString() : comment);
						EventBus.getDefault().post(map);
						if (successType == null || successType.equals("")) {
							showSuccessDialog();
						} else {
							showSuccessDialog();
						}

					} else {
						// On failure the server's remarks text is shown. A missing resultCode or
						// missing remarks falls into the catch and shows the generic retry toast.
						String remarks = (String) jsonObject.get("remarks");
						ToastUtil.showToast(remarks);
					}
				} catch (JSONException e) {
					ToastUtil.showToast("操作失败请重试");
				}
			} else {
				ToastUtil.showToast("操作失败请重试");
			}

		}
	};

	private void initComment() {
		// If either extra was absent, Java string concatenation turns null into the text "null",
		// for example "nullB".
		comment = brand + deviceType;
		commentEdit.setText(comment);
		// Moves the cursor to the end of the prefilled text so typing continues after it.
		commentEdit.setSelection(comment.length());

		// Sent immediately, so the device gets this default name even if the sure button is never
		// pressed. A failure here only shows a toast.
		updateComment(did, tokenProvider.getToken(), comment, new HttpUtil.ResponseResultHandler<JSONObject>() {
			@Override
			public void onResult(boolean success, JSONObject response) {
				String resultCode = "";
				if (response != null) {
					try {
						resultCode = response.getString("resultCode");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (!resultCode.equals("1")) {
						ToastUtil.showToast("初始化设备名称失败");
					}
				}
			}
		});
	}

	/**
	 * Uses the same "to_activity" routing as the result list: 1 to 5 opens a HomeActivity tab, 6
	 * opens DeviceActivity, and any other value just finishes.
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

	private void showSuccessDialog() {
		LemonHello.statusColor = Color.argb(120, 0, 153, 0);
		LemonHello.getSuccessHello("添加成功", "恭喜您，添加设备成功.")
				.addAction(new LemonHelloAction[]{new LemonHelloAction("我知道啦", new LemonHelloActionDelegate() {
			@Override
			public void onClick(LemonHelloView helloView, LemonHelloInfo helloInfo, final LemonHelloAction helloAction) {
				// Hides both the dialog view and the library's default view before leaving, so
				// neither stays on screen after this activity finishes.
				helloView.hide();
				LemonHelloView.defaultHelloView().forceHide();
				returnToPrevious();
			}
		})}).show(this);
	}

	public void saveComment(String s) {
		String nameStr = comment;
		// A null or empty argument falls back to the default name.
		if (s != null && s.length() != 0) {
			nameStr = s;
		}
		updateComment(did, tokenProvider.getToken(), nameStr, new HttpUtil.ResponseResultHandler<JSONObject>() {
			@Override
			public void onResult(boolean success, JSONObject jsonObject) {
				LogUtil.debug("changeRemarkToken", "changeRemarkToken");
				// The callback runs on updateComment's worker thread, so the response is handed to
				// the main-thread Handler as the message object. A null object there means the
				// body was not valid JSON.
				android.os.Message msg = new android.os.Message();
				msg.obj = jsonObject;
				handler.sendMessage(msg);

			}
		});
	}

	/**
	 * Same request as in the result list, except the name goes in a "name" field instead of
	 * "comment". The call and its callback run on a new thread.
	 */
	public void updateComment(String did, String token, String comment, final HttpUtil.ResponseResultHandler<JSONObject> responseResultHandler) {
		new Thread() {
			@Override
			public void run() {
				long l_did = IntegerUtil.bytesToLong(SecurityUtils.hexToBytes(did));
				Map<String, String> updateCommentParams = new HashMap<>();
				updateCommentParams.put("key", "1");
				updateCommentParams.put("token", token);
				updateCommentParams.put("did", l_did + "");
				updateCommentParams.put("name", comment);
				LogUtil.debug("changeRemarkToken", "changeRemarkToken===========did=" + l_did + ", name=" + comment);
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


	@Override
	protected int getLayoutId() {
		homeIntent = new Intent();
		homeIntent.putExtra("DEVICE_URL", "http://web.homelink.example/IOTWeb/device.html");
		homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.setClass(this, com.calretec.action.ui.activity.WebViewDeviceHomePagerActivity.class);
		tokenProvider = IOTGetToken.getInstance();
		// These fields are set here and read later by initComment and the save path, so they must
		// be filled before onFirstResume runs.
		successType = getIntent().getStringExtra("success_type");
		did = getIntent().getStringExtra("did");
		uuid = getIntent().getStringExtra("uuid");

		brand = getIntent().getStringExtra("brand");
		deviceType = getIntent().getStringExtra("type");
		LogUtil.logKeyValue("----------------------brand", brand);
		LogUtil.logKeyValue("----------------------type", deviceType);
		return R.layout.add_succeed;
	}

	@Override
	protected void initViews() {
		commentEdit = (EditText) findViewById(R.id.edt_comment);

		backImageView = (ImageView) findViewById(R.id.img_back);
		backImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToPrevious();
			}
		});
		context = this;
		sureButton = (Button) findViewById(R.id.btn_sure);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				saveComment(commentEdit.getText().toString());
			}
		});

		brandSpinner = (Spinner) findViewById(R.id.swift_spinner1);

		brandSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		typeSpinner = (Spinner) findViewById(R.id.swift_spinner2);
		typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	@Override
	protected void onFirstResume() {


		initComment();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((EJYApplication) getApplication()).activities.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		logRunningTasks("");
		// Stops any device scan still running in SwiftConfigData when this last setup screen is
		// destroyed.
		SwiftConfigData.getInstance().stopScan();
		((EJYApplication) getApplication()).activities.remove(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// returnToPrevious already finishes the activity, but the method still returns false,
		// leaving the key event marked as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			returnToPrevious();
			handled = false;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
