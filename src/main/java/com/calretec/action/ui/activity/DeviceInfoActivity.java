/*
 * Shows the details of one device, picked by position from a serializable list passed in the
 * launching intent, and lets the user rename it, view versions, open member binding, share it and
 * upgrade its firmware. Each row is set up by initRow and sends its clicks, like the check button,
 * to one listener that dispatches on view id. A firmware upgrade goes checkFirmware, confirm
 * dialog, startFirmwareUpgrade, then checkFirmwareVersion, and it ends when either the MQTT
 * broadcast of type 21007 arrives or the 150-second timeout task runs. Both endings reload
 * latestVersion using the static firmwareSign. The MQTT reply also cancels the pending timeout.
 */
package com.calretec.action.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calretec.action.R;
import com.calretec.action.common.device.DeviceUtil;
import com.calretec.action.common.device.MqttClientHelper;
import com.calretec.action.entity.BoundDeviceEntity;
import com.calretec.action.entity.MqttResponseEntity;
import com.calretec.action.entity.base.BaseResponseEntity;
import com.calretec.action.ui.activity.family.BindDeviceMemberActivity;
import com.calretec.action.ui.base.BaseActivity;
import com.calretec.action.ui.listener.OnNoDoubleClickListener;
import com.calretec.action.ui.listener.OnTextWatcher;
import com.calretec.action.ui.widget.TopBar;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ToastUtil;
import com.calretec.action.util.ViewUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备信息
 */

public class DeviceInfoActivity extends BaseActivity{
	/**
	 * Firmware check button: its text switches between the checking and idle labels, and
	 * showDeviceInfo sets its visibility from relationshipType.
	 */
	private TextView checkButton;
   private int devicePosition;
	public static DeviceInfoActivity instance = null;
	/**
	 * Holds the sign returned by upgradeFirmware. It is static, so it outlives this activity
	 * instance, and both completion paths read it to reload the latest version.
	 */
	private static String firmwareSign;
	/**
	 * When non-empty, this replaces the device's versionInfo in the version dialog. It is only
	 * written by successful signIn responses.
	 */
	private String latestVersion;
	/**
	 * Starts empty and is replaced by the DEVICE_LIST_INFO extra. Every handler indexes it with
	 * devicePosition, so the list must hold an entry at that index.
	 */
	private List<BoundDeviceEntity.DeviceEntity> deviceList = new ArrayList<>();

	/**
	 * Rows registered in initRow and the check button arrive here by view id. Rows with no case
	 * (model, state, MAC, ID, UUID) fall to default and do nothing.
	 */
	private OnNoDoubleClickListener buttonClickListener = new OnNoDoubleClickListener() {
		@Override
		public void onSingleClick(View v) {
			switch (v.getId()) {
				case R.id.butCheck://点击检测按钮
					checkFirmware();
					break;
				case R.id.brandName://点击修改设备名称
					showRenameDialog();
					break;
				case R.id.deviceVersion://点击查看版本信息
					showVersionDialog();
					break;
				case R.id.bindUser:
					// relationshipType is turned into a String by concatenating it with an empty
					// string before being sent as an extra.
					openActivityWithExtras(BindDeviceMemberActivity.class,
							"DEVICE_DID",deviceList.get(devicePosition).did,
							"RELATION_SHIP_TYPE",deviceList.get(devicePosition).relationshipType+"");
					break;
				case R.id.shareDevice:
					DeviceUtil.shareDevice(currentActivity,deviceList.get(devicePosition).did);
					break;
				default:break;
			}
		}
	};
	//检查固件成功后，启动升级固件，并启动超时handler,计数器延时150秒
	Handler handler = new Handler();
	/**
	 * Runs only if nothing removed it within 150 seconds of being posted. It reloads the version
	 * with the stored sign, hides the loading view, then queries the "mcu" plugin config again and
	 * picks the toast from whether that response reports success.
	 */
	Runnable upgradeTimeoutTask =new Runnable() {
		@Override
		public void run() {
			LogUtil.info("HTTP_TAG","======超时返回更新结果======");
			loadLatestVersion(firmwareSign);
			hideLoading();
			HttpService.getPluginConfig(deviceList.get(devicePosition).did, "mcu", new HttpUtil.ResponseCallBack() {
				@Override
				public void onSuccess(String res) {

					BaseResponseEntity entity = JsonUtil.fromJson(res, BaseResponseEntity.class);
					if(entity != null && entity.isSuccess()){
						ToastUtil.showToast("更新失败");
					}else{
						ToastUtil.showToast("已更新成功");
					}
				}
				@Override
				public void onFailure2(String message) {
					ToastUtil.showToast("更新失败");
				}
			});
		}
	};
	//加载最新的版本号
	private void loadLatestVersion(String sign) {
		// On success, latestVersion takes the versionAfter value read from the response. Failures
		// are ignored, so latestVersion keeps its previous value.
		HttpService.signIn(sign, new HttpUtil.ResponseCallBack() {
			@Override
			public void onSuccess(String res) {
				BaseResponseEntity entity = JsonUtil.fromJson(res, BaseResponseEntity.class);
				if (entity != null && entity.isSuccess()) {
					latestVersion = JsonUtil.getString(res, "versionAfter", "data");
					LogUtil.info("HTTP_TAG","获取到的最新的版本号为versionAfter====="+latestVersion);
				}
			}

			@Override
			public void onFailure2(String message) {
			}
		});
	}
	// 监听Mqtt消息过来的时候的广播
	private BroadcastReceiver mqttReceiver2 = new BroadcastReceiver() {
		// On MQTT_MESSAGE_ARRIVED, the message is taken from the MqttClientHelper singleton's
		// lastResponse, not from the intent. Only message type 21007 is acted on, and every other
		// type is just logged.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("MQTT_MESSAGE_ARRIVED".equals(action)) {// 数据返回
					MqttResponseEntity mqttResponse = MqttClientHelper.getInstance().lastResponse;
					LogUtil.debug("HTTP_TAG", "---------------"+mqttResponse.ejcloudMessageMessageType);
					if (mqttResponse.ejcloudMessageType == 21007) {
						LogUtil.info("HTTP_TAG","======MQQT返回更新结果======");
						loadLatestVersion(firmwareSign);
						ToastUtil.showToast("已更新成功");
						DeviceInfoActivity.this.hideLoading();
						//更新成功后结束计时的Handler
						handler.removeCallbacks(upgradeTimeoutTask);
					}
				}
			}
		}
	};
	/**
	 * Finds the row layout by id, then its tv_state child. This is how the displayed device name
	 * is both read and written.
	 */
	private TextView getStateView(Context context, int id) {
		RelativeLayout layout = ViewUtil.findView(context, id);
		return ViewUtil.findView(layout, R.id.tv_state);
	}
	/**
	 * A rightId of 0 hides the right icon. For example, deviceModel passes 0 so it shows no icon,
	 * while brandName passes icon_edit.
	 */
	private void initRow(Context context, int id, int titleId, int rightId) {
		RelativeLayout layout = ViewUtil.findView(context, id);
		((TextView) ViewUtil.findView(layout, R.id.tv)).setText(titleId);
		if (rightId == 0) {
			ViewUtil.findView(layout, R.id.ivRight).setVisibility(View.GONE);
		} else {
			((ImageView) ViewUtil.findView(layout, R.id.ivRight)).setImageResource(rightId);
		}
		layout.setOnClickListener(buttonClickListener);
	}
	private void setRowText(Context context, int id, String text) {
		RelativeLayout layout = ViewUtil.findView(context, id);
		((TextView) ViewUtil.findView(layout, R.id.tv_state)).setText(text);
	}
	private void refresh() {
	}
	/**
	 * If the new name equals the one on screen, the success toast is shown and no request is sent.
	 * Otherwise a non-empty did is required, and the screen text changes only after the server
	 * reports success. A failed response or a null entity goes to onFailure2, the null case with
	 * an empty message.
	 */
	private void updateDeviceName(final String newBrand) {
		if(newBrand.equals(getStateView(currentActivity, R.id.brandName).getText().toString())){
			ToastUtil.showToast("修改设备名称成功");
		}else{
			if (!StringUtil.isEmpty(deviceList.get(devicePosition).did)) {
				showDefaultLoading();
				HttpService.renameDevice(deviceList.get(devicePosition).did, newBrand, new HttpUtil.ResponseCallBack() {
					@Override
					public void onSuccess(String res) {
						if (HttpService.isFailed(res)) {
							onFailure2(HttpService.getErrorMessage(res));
						} else {
							BaseResponseEntity entity = JsonUtil.fromJson(res, BaseResponseEntity.class);
							if (entity != null && entity.isSuccess()) {
								DeviceInfoActivity.this.hideLoading();
								ToastUtil.showToast("修改设备名称成功");
								getStateView(currentActivity, R.id.brandName).setText(newBrand);
							} else {
								onFailure2(entity == null ? "" : entity.remarks);
							}
						}
					}
					@Override
					public void onFailure2(String message) {
						DeviceInfoActivity.this.hideLoading();
						ToastUtil.showToast("修改设备名称失败 " + message);
					}
				});
			} else {
				ToastUtil.showToast("修改设备名称失败.设备id为空");
			}
		}
	}
	/**
	 * The name row falls back to brand followed by type when StringUtil.defaultIfEmpty treats name
	 * as empty. A relationshipType other than 1 or 2 leaves the button's visibility unchanged.
	 */
	private void showDeviceInfo(int position) {
		setRowText(currentActivity, R.id.brandName, StringUtil.defaultIfEmpty(deviceList.get(position).name,
				deviceList.get(position).brand+deviceList.get(position).type));
		setRowText(currentActivity, R.id.deviceModel, deviceList.get(position).modelOut);
		setRowText(currentActivity, R.id.deviceState, deviceList.get(position).deviceState);
		setRowText(currentActivity, R.id.MAC, deviceList.get(position).mac);
		setRowText(currentActivity, R.id.ID, deviceList.get(position).did);
		setRowText(currentActivity, R.id.UUID, deviceList.get(position).uuid);
		ViewUtil.loadImage(deviceList.get(position).image, R.mipmap.ic_no_device, false,
				R.mipmap.image_loading_bg, R.mipmap.ic_no_device, ViewUtil.findView(currentActivity, R.id.image));

		if (deviceList.get(devicePosition).relationshipType==1){
			checkButton.setVisibility(View.VISIBLE);
		}else if(deviceList.get(devicePosition).relationshipType==2){
			checkButton.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Same request as loadLatestVersion, but here a failure also ends the upgrade: toast, hide
	 * loading, cancel the timeout. Success leaves the loading view up, waiting for the MQTT reply
	 * or the timeout.
	 */
	private void checkFirmwareVersion(String sign) {
		HttpService.signIn(sign, new HttpUtil.ResponseCallBack() {
			@Override
			public void onSuccess(String res) {
				BaseResponseEntity entity = JsonUtil.fromJson(res, BaseResponseEntity.class);
				if (entity != null && entity.isSuccess()) {
					latestVersion = JsonUtil.getString(res, "versionAfter", "data");
					LogUtil.info("HTTP_TAG","获取到的最新的版本号为versionAfter====="+latestVersion);
				} else {
					ToastUtil.showToast("更新失败");
					DeviceInfoActivity.this.hideLoading();
					handler.removeCallbacks(upgradeTimeoutTask);
				}
			}
			@Override
			public void onFailure2(String message) {
				ToastUtil.showToast("更新失败");
				DeviceInfoActivity.this.hideLoading();
				handler.removeCallbacks(upgradeTimeoutTask);
			}
		});
	}
	/**
	 * The dialog is shown before its window content is replaced, so the custom dialog_edit_text
	 * layout takes the place of the default alert content.
	 */
	private void showRenameDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_edit_text);
		window.setBackgroundDrawableResource(R.color.transparent);
		// Clearing these flags lets the EditText in the custom layout take focus and receive the
		// soft keyboard.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		window.setBackgroundDrawableResource(R.color.transparent);
		ViewUtil.setText(window, R.id.tvTitle, "设备名称");
		final EditText etContent = ViewUtil.findView(window, R.id.etContent);
		ViewUtil.setText(etContent, getStateView(currentActivity, R.id.brandName).getText().toString());
		etContent.setHint("设置设备名称");
		// Limits the name to 32 characters as it is typed.
		etContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
		ViewUtil.findView(window, R.id.tvCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		final TextView tvOK = ViewUtil.findView(window, R.id.tvOK);
		tvOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is sent even when unchanged, and updateDeviceName handles that case
				// without a request.
				updateDeviceName(ViewUtil.getText(etContent));
				dialog.dismiss();
			}
		});
		// The watcher is added after the initial text is set, so the OK button's state only
		// follows the content from the first edit on. An empty field disables OK and greys its
		// text.
		etContent.addTextChangedListener(new OnTextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				boolean isContentNotEmpty = StringUtil.isNotEmpty(ViewUtil.getText(etContent));
				tvOK.setFocusable(isContentNotEmpty);
				tvOK.setEnabled(isContentNotEmpty);
				tvOK.setTextColor(isContentNotEmpty ? 0xFF3CADFF : 0xFFCCCCCC);
			}
		});
	}

	/**
	 * The appliance line prefers latestVersion from a finished upgrade and falls back to the
	 * device's versionInfo when it is empty.
	 */
	private void showVersionDialog() {
		DialogUtil.showInfoDialog(currentActivity, "WIFI版本:" + deviceList.get(devicePosition).wifiversionPackage,
				"家电版本:"+(TextUtils.isEmpty(latestVersion) ? deviceList.get(devicePosition).versionInfo:latestVersion));
	}

   /**
    * When dState is 7, no request is sent: the loading view and the 150-second timeout start at
    * once, so only the MQTT reply or the timeout ends them. Otherwise the "mcu" plugin config is
    * queried, and a success response offers the upgrade in a confirm dialog.
    */
   private void checkFirmware(){
	   checkButton.setText("正在检测...");
	   if(deviceList.get(devicePosition).dState==7){
		   showLoading("正在更新...");
		   checkButton.setText("检查固件更新");
		   //超时提示
		   handler.postDelayed(upgradeTimeoutTask, 150000);
	   }
		else {
		   HttpService.getPluginConfig(deviceList.get(devicePosition).did, "mcu", new HttpUtil.ResponseCallBack() {
			   @Override
			   public void onSuccess(String res) {
				   checkButton.setText("检查固件更新");
				   BaseResponseEntity entity = JsonUtil.fromJson(res, BaseResponseEntity.class);
				   if (entity != null && entity.isSuccess()) {
					   DialogUtil.showConfirmDialog(currentActivity, "发现新固件", "检测到固件有新版本，是否立即升级？",
							   "取消", "立即升级",
							   new DialogUtil.ConfirmCancelInterface() {
								   @Override
								   public void onConfirm() {
									   startFirmwareUpgrade();
								   }

								   @Override
								   public void onCancel() {

								   }
							   });
				   } else {
					   // A non-success response shows its remarks field as the toast.
					   ToastUtil.showToast(JsonUtil.getString(res, "remarks"));
				   }
			   }
			   @Override
			   public void onFailure2(String message) {
				   checkButton.setText("检查固件更新");
			   }
		   });
	   }
	}
	/**
	 * The timeout is posted before the request, so its 150000 ms (150 seconds) also covers the
	 * request itself. Every failure path below removes it again.
	 */
	private void startFirmwareUpgrade(){
		//启动150秒的无响应超时更新失败提示
		handler.postDelayed(upgradeTimeoutTask, 150000);
		showLoading("正在更新...");
		HttpService.upgradeFirmware(deviceList.get(devicePosition).uuid,deviceList.get(devicePosition).did,
				"mcu",new HttpUtil.ResponseCallBack() {
					@Override
					public void onSuccess(String res) {
						BaseResponseEntity entity = JsonUtil.fromJson(res, BaseResponseEntity.class);
						if(entity != null && entity.isSuccess()){
							// The sign is stored for the later completion paths and also passed on
							// to check the version now.
							firmwareSign = JsonUtil.getString(res, "sign");
							checkFirmwareVersion(JsonUtil.getString(res, "sign"));
						}else{
							ToastUtil.showToast(JsonUtil.getString(res, "remarks"));
							DeviceInfoActivity.this.hideLoading();
							handler.removeCallbacks(upgradeTimeoutTask);
						}
					}
					@Override
					public void onFailure2(String message) {
						ToastUtil.showToast("更新失败");
						DeviceInfoActivity.this.hideLoading();
						handler.removeCallbacks(upgradeTimeoutTask);
					}
				});
	}
	@Override
	protected int getLayoutId() {
		return R.layout.activity_device_info;
	}
	/**
	 * Reads the device list and position from the extras, with the position defaulting to 0. All
	 * rows are set up and checkButton is found before showDeviceInfo runs, because showDeviceInfo
	 * writes into those rows and sets the button's visibility.
	 */
	@Override
	protected void initContent(Bundle savedInstanceState) {
		// A static reference to the latest created instance; it is cleared when that instance is destroyed.
		instance = this;
		TopBar topBar = ViewUtil.findView(currentActivity, R.id.topBar);
		topBar.setTitle("设备信息");
		if(getIntent()!= null && getIntent().getExtras()!= null){
			deviceList = (List<BoundDeviceEntity.DeviceEntity>)getIntent().getSerializableExtra("DEVICE_LIST_INFO");
			devicePosition = getIntent().getIntExtra("DEVICE_LIST_INFO_POSITION",0);
		}
		LogUtil.info("HTTP_TAG","接收到的传值为============"+deviceList.get(0).brand);
		initRow(currentActivity, R.id.brandName, R.string.brandName, R.mipmap.icon_edit);/*编辑的图标*/
		initRow(currentActivity, R.id.deviceModel, R.string.deviceModel, 0);
		initRow(currentActivity, R.id.deviceState, R.string.deviceState, 0);
		initRow(currentActivity, R.id.MAC, R.string.MAC, 0);
		initRow(currentActivity, R.id.ID, R.string.ID, 0);
		initRow(currentActivity, R.id.UUID, R.string.UUID, 0);
		initRow(currentActivity, R.id.deviceVersion, R.string.deviceVersion, R.mipmap.icon_more1);/*更多的图标*/
		initRow(currentActivity, R.id.bindUser, R.string.bindUser, R.mipmap.icon_more1);/*更多的图标*/
		initRow(currentActivity, R.id.shareDevice, R.string.shareDevice, R.mipmap.icon_more1);/*更多的图标*/
		checkButton = (TextView)ViewUtil.findView(currentActivity, R.id.butCheck);
		checkButton.setOnClickListener(buttonClickListener);
		showDeviceInfo(devicePosition);
	}
	/**
	 * Unregisters the receiver and cancels any pending timeout so it cannot run after destruction.
	 * The static instance is cleared only if it still refers to this object, so a newer instance
	 * keeps its reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		BroadcastUtil.unregisterReceiver(mqttReceiver2);
		handler.removeCallbacks(upgradeTimeoutTask);
		if (instance == this) {
			instance = null;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		refresh();
	}
	/**
	 * Registers the MQTT receiver each time the screen starts. It is unregistered in onDestroy.
	 */
	@Override
	public void onStart() {
		super.onStart();
		BroadcastUtil.registerReceiver(mqttReceiver2);
	}
}
