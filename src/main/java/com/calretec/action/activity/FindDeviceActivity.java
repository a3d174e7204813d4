/*
 * Shows the devices found during a network configuration and scan window and lets the user add one
 * or all of them. startScan optionally restarts the configuration through the SwiftConfigData
 * singleton, then a one-second timer posts refresh messages to uiHandler, which rebuilds the list
 * from the ScanDeviceResult singleton until the shared remaining time runs out. stopScan, reached
 * from the timer, the finish broadcast, the back button and onDestroy, cancels the timer and the
 * config scan and asks uiHandler to stop the spinner. Tapping an unbound device opens an add
 * screen with its details, and an OK result from a child screen closes this one with OK.
 */
package com.calretec.action.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.iot.common.util.ToastUtils;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.common.Constant;
import com.calretec.action.http.IOTMulticastSocket;
import com.calretec.action.iot.config.ScanDeviceResult;
import com.calretec.action.iot.config.SwiftConfigData;
import com.calretec.action.iot.config.SwiftDevices;
import com.calretec.action.util.DialogUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FindDeviceActivity extends BaseActivity
{
	String keyword = "";
	ListView deviceListView;//the device list
	TextView bindsTextView;//设备绑定
	ImageView refreshButton;//刷新

	private Context context;
	private ImageView loadingImage;
	private Animation loadAnimation;//设置动画，转圈刷新

	private IOTMulticastSocket multicastSocket = null;
	private ImageButton backButton = null;
	private Timer scanTimer;
	/**
	 * Filtered copy of the scan results that the adapter reads; refreshDeviceList rebuilds it on
	 * the main thread.
	 */
	private ArrayList<SwiftDevices> devices = new ArrayList<SwiftDevices>();
	private MyAdapter adapter;

	/**
	 * Registered in onCreate and unregistered in onDestroy. On the finish action it stops
	 * scanning; when nothing was found it offers a retry, which restarts the full configuration,
	 * or closes the screen.
	 */
	private BroadcastReceiver distributionFinishReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null && "DISTRIBUTION_FINISH".equals(intent.getAction()))
			{
				LogUtil.debug("HttpUtil", "扫描时间到了....");
				stopScan();
				if (devices == null || devices.size() <= 0)//没有扫描到设备的时候，提示用户超时
				{
					DialogUtil.showSearchDeviceTimeoutDialog(FindDeviceActivity.this,
							new DialogUtil.DialogConfirmCancelInterface()
							{
								@Override
								public void onConfirmed()
								{
									startScan(true);
								}

								@Override
								public void cancel()
								{
									finish();
								}
							});
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		((EJYApplication) getApplication()).activities.add(FindDeviceActivity.this);

		//register broadcast
		LocalBroadcastManager.getInstance(this).registerReceiver(distributionFinishReceiver,
				Constant.ACTION.INTENT_FILTER);//setup broadcast receiver for stop scanning update UI
	}

	protected void onDestroy()
	{
		super.onDestroy();
		stopScan();//if activity exits, remember to stop scanning, and stop thread
		LocalBroadcastManager.getInstance(this).unregisterReceiver(distributionFinishReceiver);
		((EJYApplication) getApplication()).activities.remove(FindDeviceActivity.this);
	}

	/**
	 * Key code 4 is the back key: the config scan and timer are cancelled and the screen closes
	 * without calling the super handler.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == 4))
		{
			logRunningTasks("");
			SwiftConfigData.getInstance().stopScan(); //stop scanning
			if (scanTimer != null)
			{
				scanTimer.cancel();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every resume restarts the spinner and timer but not the configuration, since it passes
	 * false.
	 */
	protected void onResume()
	{
		//start scanning
		super.onResume();
		startScan(false);
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_find_device;
	}

	@Override
	protected void initViews()
	{
		context = this;
		deviceListView = (ListView) findViewById(R.id.lv_finddevice);
		bindsTextView = (TextView) findViewById(R.id.tv_device_binds);
		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				stopScan();
				finish();
			}
		});
		refreshButton = (ImageView) findViewById(R.id.id_refresh);
		loadingImage = (ImageView) findViewById(R.id.ivLoading);
		loadAnimation = AnimationUtils.loadAnimation(this, R.anim.scan_device_load_animation);

		adapter = new MyAdapter();
		deviceListView.setAdapter(adapter);

		//if I have scaned previous, open the cached device list
		if (ScanDeviceResult.getInstance().devices != null && ScanDeviceResult.getInstance().devices.size() > 0)
		{
			LogUtil.debug("HttpUtil", "--------------------------for debug");
			refreshDeviceList();
		}
	}

	/**
	 * Listeners are attached on the first resume, after initViews has set the views they use.
	 */
	@Override
	protected void onFirstResume()
	{
		refreshDeviceList();
		bindListeners();
	}

	/**
	 * 界面跳转返回的响应方法
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any child screen returning RESULT_OK (-1) ends the scan and passes OK up; other result
		// codes are ignored.
		switch (resultCode)
		{
			case -1:
			{
				stopScan();
				setResult(RESULT_OK);
				finish();
				break;
			}

		}
	}

	/**
	 * start the loading animation and the scan timeout timer; optionally restart the distribution config first
	 *
	 * @param firstGetIn whether to restart the distribution config
	 */
	private void startScan(boolean firstGetIn)
	{
		// Restarting sets the shared countdown to 90000 ms, gives SwiftConfigData the
		// ScanDeviceResult socket and the Wi-Fi manager, and starts configuration only when both
		// the device name and id are non-empty.
		if (firstGetIn)//重新配置变化
		{
			EJYApplication.getInstance().distributionTimer.start();//分配时间
			EJYApplication.getInstance().distributionRemainingMillis = 90000;//开始计时

			multicastSocket = ScanDeviceResult.getInstance();//于设备连接
			SwiftConfigData.getInstance().setSocket(multicastSocket);//设置通信Socket类
			SwiftConfigData.getInstance().setWifiManager(
					(WifiManager) getSystemService(Context.WIFI_SERVICE));//获得wifi的管理

			if (StringUtil.isNotEmpty(EJYApplication.Intent_data.deviceName)
					&& StringUtil.isNotEmpty(EJYApplication.Intent_data.deviceId))//设备的名字和id有效时
			{
				SwiftConfigData.getInstance().startConfig(EJYApplication.Intent_data.deviceName,
						EJYApplication.Intent_data.deviceId);//开始配置
			}
		}
		//start loading image animation
		loadingImage.startAnimation(loadAnimation);//开启动画
		loadingImage.setVisibility(View.VISIBLE);//设置扫描页面图片可视化
		//to check scanning timeout every 1 seconds, if timeout, stop the search
		Timer oldTimer = scanTimer;
		if (oldTimer != null)
			oldTimer.cancel();
		scanTimer = new Timer();
		scanTimer.schedule(new TimerTask()
		{
			// Runs on the timer's own thread, so it only posts to uiHandler instead of touching
			// views. Example: with 90000 ms left each tick posts 4352; once the remaining time is
			// 1000 ms or less, the tick calls stopScan.
			public void run()
			{
				if (EJYApplication.getInstance().distributionRemainingMillis > 1000)
					uiHandler.sendEmptyMessage(4352);//刷新UI页面
				else
					stopScan();//超时停止扫描
			}
		}, 0, 1000);
	}

	private class MyAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;

		public MyAdapter()
		{
			inflater = LayoutInflater.from(FindDeviceActivity.this);
		}

		public SwiftDevices getDevice(int position)
		{
			return devices.get(position);
		}

		public int getCount()
		{
			return devices.size();
		}

		public Object getItem(int position)
		{
			return getDevice(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Rows are recycled through the ViewHolder kept in the view's tag, so each branch rewrites
		 * the texts it uses.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MyAdapter.ViewHolder viewHolder = null;
			if (convertView == null)
			{

				convertView = inflater.inflate(R.layout.item03, null);
				viewHolder = new MyAdapter.ViewHolder();
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.txt_devicename);
				viewHolder.macText = (TextView) convertView.findViewById(R.id.txt_devicemac);
				viewHolder.modelText = (TextView) convertView.findViewById(R.id.txt_devicemodel);
				viewHolder.userText = (TextView) convertView.findViewById(R.id.txtuser);
				viewHolder.usernameText = (TextView) convertView.findViewById(R.id.txtusername);
				viewHolder.bindText = (TextView) convertView.findViewById(R.id.txtbind);
				convertView.setTag(viewHolder);
			}
			else viewHolder = (MyAdapter.ViewHolder) convertView.getTag();

			final SwiftDevices device = devices.get(position);
			String uuid = devices.get(position).uuid;
			String ddid = devices.get(position).did;
			// An empty status shows brand plus type, and flag "0" marks a device already bound to
			// a user; a non-empty status takes the name from Constant.DEVICE_INFO.deviceNames by
			// uuid.
			if (device.status.equals("")) {
				viewHolder.nameText.setText(device.brandCh+device.typeCh);
				if (device.flag.equals("0")) {
					viewHolder.userText.setText(device.username);
					viewHolder.bindText.setText("用户已绑定");
					viewHolder.bindText.setClickable(false);
				} else {
					viewHolder.userText.setText("");
					viewHolder.bindText.setText("添加设备");
					viewHolder.usernameText.setText("");
				}
			}else{
				//设备带有状态时，按uuid显示设备名称
				viewHolder.nameText.setText(Constant.DEVICE_INFO.deviceNames.get(uuid));
				viewHolder.userText.setText("");
				viewHolder.bindText.setText("添加设备");
				viewHolder.usernameText.setText("");
			}

			// A model that is empty or the literal "model" is shown blank.
			if (!TextUtils.isEmpty(device.model) && !"model".equals(device.model))
			{
				viewHolder.modelText.setText(device.model);
			}
			else
			{
				viewHolder.modelText.setText("");
			}
			if (!TextUtils.isEmpty(device.mac))
			{
				viewHolder.macText.setText(device.mac);
			}
			else
			{
				viewHolder.macText.setText("");
			}

			return convertView;
		}

		public class ViewHolder
		{
			public TextView nameText;
			public TextView macText;
			public TextView modelText;
			public TextView userText;
			public TextView usernameText;
			public TextView bindText;
		}
	}

	private void bindListeners()   //绑定监听事件
	{
		/*点击刷新则重新启动扫描*/
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// A refresh is honoured only after the distribution and scan has finished;
				// otherwise the remaining time is just logged.
				if (EJYApplication.Intent_data.DISTRIBUTION_AND_SCAN_DEVICE.finished)
				{
					startScan(true);
				}
				else
				{
					LogUtil.debug("HttpUtil", "EJYApplication.getInstance().distributionRemainingTimeMillis = " +
							EJYApplication.getInstance().distributionRemainingMillis);
				}
			}
		});

		bindsTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				if (scanTimer != null)
				{
					scanTimer.cancel();
				}
				// Launches the batch add screen once, at the first device whose flag is not "0"; j
				// counts devices checked since the last launch, so the toast appears only if
				// nothing was launched. Example with three devices all flagged "0": j reaches 1,
				// 2, 3 and the toast shows at the third; if the first is unbound, the launch
				// resets j to 0 and it never reaches 3. An empty list shows nothing.
				int launched = 0;
				int i = 0;
				int j = 0;
				while (i < devices.size())
				{
					j++;
					if (!devices.get(i).flag.equals("0") && launched == 0)
					{
						launched++;
						startActivityForResult(new Intent(FindDeviceActivity.this,
								BindsAddActivity.class), 18);
						j = 0;
					}
					else
					{
						if (j == devices.size())
							ToastUtils.show(getApplicationContext(), "没有批量添加的设备");
					}
					i++;
				}
			}
		});

		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> adapterView, View view,
									int position, long id)
			{
                /*if device is binded ,alert user not allow to connect and add it*/
				SwiftDevices device = devices.get(position);
				if (device.flag.equals("0"))
				{
					ToastUtils.show(getApplicationContext(), "家电已绑定");
				}
				else
				{
					if (scanTimer != null)
					{
						scanTimer.cancel();
					}
					String uuid = device.uuid;
					String ddid = device.did;
					LogUtil.debug("HttpUtil", "--------------\n" + device.toString());

					Intent localIntent;
					// A missing uuid, including the text "NULL", sends the user to pick a device
					// type; otherwise the add screen receives the uuid.
					if (uuid == null || uuid.length() == 0 || uuid.equals("NULL"))//设备不存在
					{
						localIntent = new Intent(FindDeviceActivity.this, SelectDeviceTypeActivity.class);
					}
					else//设备存在
					{
						localIntent = new Intent(FindDeviceActivity.this, AddDevicedingActivity
								.class);
						localIntent.putExtra("UUID", uuid);
					}
					// MAC, IP, DID and the display fields are passed on either path.
					localIntent.putExtra("MAC", device.mac);
					localIntent.putExtra("IP", device.ip);
					localIntent.putExtra("DID", ddid);

					localIntent.putExtra("image", device.image);//图片
					localIntent.putExtra("brand", device.brandCh);//厂商
					localIntent.putExtra("type", device.typeCh);//电器类型
					LogUtil.logKeyValue("----------------------brand", device.brandCh);
					LogUtil.logKeyValue("----------------------type", device.typeCh);
					startActivityForResult(localIntent, 18);
					finish();
				}
			}
		});
	}

	/**
	 * Only non-null entries with both a uuid and a did are copied, so entries missing either stay
	 * hidden until a later refresh fills them.
	 */
	private void refreshDeviceList()
	{
		devices.clear();//先清空，再重新加载
		adapter.notifyDataSetChanged();
		//reset the device list
		for (SwiftDevices swd : ScanDeviceResult.getInstance().devices)
		{
			if (swd != null && StringUtil.isNotEmpty(swd.uuid) && StringUtil.isNotEmpty(swd.did))
			{
				devices.add(swd);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Takes the timer out of the field before cancelling, so a later call finds null and skips the
	 * cancel. The spinner is stopped through uiHandler because this can run on the timer thread.
	 */
	private void stopScan()
	{
		LogUtil.debug("HttpUtil", "stopSearchingDevice....");

		uiHandler.sendEmptyMessage(4608);
		// stop timer thread task
		Timer timer = scanTimer;
		scanTimer = null;
		if (timer != null)
		{
			timer.cancel();
		}
		//stop the config scan
		SwiftConfigData.getInstance().stopScan();
	}

	/**
	 * Created with the activity on the main thread, so both messages run there: 4352 rebuilds the
	 * list, and 4608 stops and hides the spinner.
	 */
	Handler uiHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				default:
					break;
				case 4352://刷新页面
					refreshDeviceList();
					break;
				case 4608://停止动画
					LogUtil.debug("HttpUtil", "distribution_finish....");
                    /* times up, UI came back with normal */
					loadAnimation.cancel();
					loadingImage.clearAnimation();
					loadingImage.setVisibility(View.GONE);
					break;
			}
		}
	};

}
