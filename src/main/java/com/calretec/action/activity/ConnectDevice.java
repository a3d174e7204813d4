/*
 * Drives the last step of handing home Wi-Fi credentials to a device while the phone is joined to
 * the device's own access point, whose SSID contains "eg_uAP_". checkApConnection confirms the
 * access point and posts message 1. Message 2 packs the MAC, SSID and password into a payload,
 * wraps it with command 0x90 0x00 and opens a SocketClientManage connection with this activity as
 * the reply handler. onMessage parses the reply: on status 0 it starts a device scan and posts
 * message 7 for the success view, and each failure path ends in message 5. The mStep field is
 * shared by the handler and onMessage, and it keeps stale messages and replies from acting after a
 * failure.
 */
package com.calretec.action.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iot.common.util.LogUtils;
import com.calretec.action.R;
import com.calretec.action.application.EJYApplication;
import com.calretec.action.http.IMessageHandler;
import com.calretec.action.http.IOTMulticastSocket;
import com.calretec.action.http.ProMessage;
import com.calretec.action.http.ProMessageFactory;
import com.calretec.action.http.ProtocolFactory;
import com.calretec.action.http.Protocol_v04;
import com.calretec.action.http.SocketClientManage;
import com.calretec.action.http.UdpManage;
import com.calretec.action.iot.config.ScanDeviceResult;
import com.calretec.action.iot.config.SwiftConfigData;
import com.calretec.action.iot.config.SwiftDevices;
import com.calretec.action.iot.lib.SecurityUtils;
import com.calretec.action.util.IpAddressUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.WifiAdmin;

import java.util.ArrayList;

public class ConnectDevice extends BaseActivity implements IMessageHandler {

    /**
     * ssid and pwd are the home network credentials from the launching intent. apSsid and
     * deviceMac come from the access point name in checkApConnection, and deviceMac stays null
     * until a matching access point is seen.
     */
    private String apSsid, deviceMac, ssid, pwd;
    private WifiAdmin wifiAdmin;
    private WifiInfo wifiInfo;
    private ImageView wifiLogoImage;
    private ImageView backImage, helpImage;
    private Button nextButton, cancelButton, retryButton;
    private TextView connectingText;
    private LinearLayout successLayout, failLayout;
    private AnimationDrawable loadingAnimation;
    private SocketClientManage mClient;
    /**
     * Built in message 2 as the phone's Wi-Fi IPv4 address plus port 4321, and used as the key for
     * connectClient.
     */
    private String deviceKey = "";
    private UdpManage udpManager;
    /**
     * Starts as CONFIG_OVER, which message 2 and onMessage treat as "do nothing". Message 1 moves
     * it into the AP steps and message 5 sets it back, so a reply that arrives after a failure is
     * dropped.
     */
    private ConfigStep mStep = ConfigStep.CONFIG_OVER;
    private IOTMulticastSocket multicastSocket;
    /**
     * Replaced by the scan result list when message 7 shows success.
     */
    private ArrayList<SwiftDevices> mDevices = new ArrayList<>();

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Back and cancel both call stopConfig on the SwiftConfigData singleton before
            // leaving, so configuration work held by that singleton is stopped first.
            switch (view.getId()) {

                case R.id.image_back:
                    SwiftConfigData.getInstance().stopConfig();
                    finish();
                    break;
                case R.id.image_help:
                    Intent intent = new Intent(ConnectDevice.this,com.calretec.action.ui.activity.UserGuideActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_next:
                    WifiAdmin mWifiAdmin = new WifiAdmin(ConnectDevice.this);
                    mWifiAdmin.getSSID();
                    Intent intentDevice = new Intent(ConnectDevice.this,SearchDeviceActivity.class);
                    // deviceMac is null here unless checkApConnection matched a device access
                    // point.
                    intentDevice.putExtra("deviceMac",deviceMac);
                    startActivity(intentDevice);
                    break;
                case R.id.btn_cancal:
                    SwiftConfigData.getInstance().stopConfig();
                    intent = new Intent(ConnectDevice.this,ConfirmWifi.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if ConfirmWifi is already in the task, the
                    // activities above it are finished, this one included, and that instance is
                    // brought to the front.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case R.id.btn_retry:
                    // Retry puts the screen back in its connecting state. startLoadingAnimation
                    // swaps the failure icon back to the animation before the access point is
                    // checked again.
                    successLayout.setVisibility(View.INVISIBLE);
                    failLayout.setVisibility(View.INVISIBLE);
                    connectingText.setVisibility(View.VISIBLE);
                    startLoadingAnimation();
                    checkApConnection();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 检测连接的AP是否属于指定热点
     */
    private void checkApConnection() {
        // The device MAC is the text after the 7-character prefix: for an SSID
        // "eg_uAP_A1B2C3D4E5F6", deviceMac becomes "A1B2C3D4E5F6". Only the length of the literal
        // below is used, so its letter case does not change the result.
        String ssid = wifiAdmin.getSSID();
        if (ssid.contains("eg_uAP_")) {
            apSsid = ssid;
            deviceMac = ssid.substring("eg_uAp_".length(), ssid.length());
            LogUtil.debug("AddDeviceingOtherWay+mDeviceMac", "mDeviceMac===" + deviceMac);
            handler.sendEmptyMessage(1);
        } else {
            // When the phone is not on a device access point, the failure view appears after 3
            // seconds.
            handler.sendEmptyMessageDelayed(5, 3 * 1000);
        }
    }

    /**
     * Runs on the thread that built the activity, so it may touch views. Message codes: 1 means
     * access point confirmed, 2 sends the configuration, 5 is failure and 7 is success.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    if (udpManager != null) {
                        udpManager.close();
                    }
                    // wifiInfo is read once in initViews, so this checks the connection as it was
                    // when the screen opened, also on retry.
                    LogUtil.error("ConnectDevice", "wifiInfo.getSSID()===" + (wifiInfo != null ? wifiInfo.getSSID() : null));
                    // A failure is queued for 45 seconds as an overall timeout. onMessage removes
                    // it when the device replies to the send.
                    if (wifiInfo != null && wifiInfo.getSSID() != null) {
                        mStep = ConfigStep.CONFIG_AP_CONNECT_DWAN;
                        handler.sendEmptyMessage(2);
                        handler.sendEmptyMessageDelayed(5, 45 * 1000);
                    } else {
                        handler.sendEmptyMessage(5);// 获取热点ssid失败直接失败
                    }
                    break;
                case 2:
                    // Skips the send when a failure has already set CONFIG_OVER.
                    if (mStep != ConfigStep.CONFIG_OVER) {

                        LogUtils.verbose("ConnectDevice", "CONNECT_DEV_STATIC");
                        mStep = ConfigStep.CONFIG_AP_SEND_CDATA;
                        // The address is the phone's own IPv4 address as reported by WifiInfo,
                        // formatted by IpAddressUtil.
                        deviceKey = IpAddressUtil.intToIp(wifiInfo.getIpAddress()) + ":" + "4321";
                        // Both strings are encoded with the platform default charset, and a
                        // missing "ssid" or "pwd" extra throws here.
                        byte[] data = ssid.getBytes();
                        byte[] PasswordISOlatin = pwd.getBytes();
                        byte[] SSIDISOlatin = data;
                        byte[] lastMatch = SecurityUtils.hexToBytes(deviceMac);


                        // Payload layout is flag byte 0, MAC bytes, SSID length byte, SSID,
                        // password length byte, password; the trailing +2 covers the two length
                        // bytes. With a 6-byte MAC, SSID "home" and password "12345678", the array
                        // is 1+4+8+6+2 = 21 bytes: flag at 0, MAC at 1-6, length 4 at 7, SSID at
                        // 8-11, length 8 at 12 and password at 13-20.
                        byte[] data1 = new byte[1 + SSIDISOlatin.length + PasswordISOlatin.length + lastMatch.length + 2];
                        int p = 0;
                        data1[p] = (byte) 0; // 标志

                        p += 1;
                        System.arraycopy(lastMatch, 0, data1, p, lastMatch.length); // 目标设备mac
                        p += lastMatch.length;

                        // The byte cast keeps only the low 8 bits of each length, so one length
                        // byte holds values up to 255.
                        data1[p] = (byte) SSIDISOlatin.length;
                        p += 1;
                        System.arraycopy(SSIDISOlatin, 0, data1, p, SSIDISOlatin.length);

                        p += SSIDISOlatin.length;
                        data1[p] = (byte) PasswordISOlatin.length;
                        p += 1;
                        System.arraycopy(PasswordISOlatin, 0, data1, p, PasswordISOlatin.length);
                        LogUtils.verbose("ConnectDevice", "mClient send");
                        LogUtil.error("发送的数据包1", "data1=====" + data1.toString());
                        LogUtil.error("发送的数据包2", "data2=====" + ProMessageFactory.createWithTimestamp(new byte[]{(byte) 0x90, 0}, 0, 0L, data1).getContent().toString());
                        // The payload is wrapped with command bytes 0x90 0x00, a zero argument and
                        // a zero timestamp. onMessage matches the reply by its command 0x90 0x80.
                        byte[] datas = ProtocolFactory.encode(ProMessageFactory.createWithTimestamp(new byte[]{(byte) 0x90, 0}, 0, 0L, data1), false);
                        LogUtil.error("发送的数据包fengbao2", "data=====" + datas.toString());
                        mClient = SocketClientManage.getInstance();
                        LogUtil.error("AddDeviceingOtherWay", "key==" + deviceKey);
                        // Passing this activity as the handler routes the device's replies to
                        // onMessage.
                        mClient.connectClient(deviceKey, ConnectDevice.this, datas);
                    }
                    break;
                case 5:
                    // Setting CONFIG_OVER first makes any pending message 2 and any later reply do
                    // nothing.
                    mStep = ConfigStep.CONFIG_OVER;
                    if (udpManager != null) {
                        udpManager.close();
                    }
                    // loadingAnimation is set by this point, because handler messages run only
                    // after onFirstResume has called initListeners, and retry restarts it before
                    // checking again.
                    loadingAnimation.stop();
                    wifiLogoImage.setImageResource(R.drawable.icon_connect_false);
                    connectingText.setVisibility(View.INVISIBLE);
                    successLayout.setVisibility(View.INVISIBLE);
                    failLayout.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    LogUtil.error("ConnectDevice", "配置成功");
                    loadingAnimation.stop();
                    connectingText.setVisibility(View.INVISIBLE);
                    failLayout.setVisibility(View.INVISIBLE);
                    successLayout.setVisibility(View.VISIBLE);
                    // Takes the singleton's list itself, which initViews cleared when the screen
                    // opened.
                    mDevices = ScanDeviceResult.getInstance().devices;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Also starts the loading animation, so it must run after initViews has found wifiLogoImage.
     */
    private void initListeners() {
        backImage.setOnClickListener(clickListener);
        helpImage.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        retryButton.setOnClickListener(clickListener);
        startLoadingAnimation();
    }

    /**
     * 等待设备连接WIFI的加载动画
     */
    private void startLoadingAnimation(){
        // The drawable must be an animation list, because getDrawable is cast to
        // AnimationDrawable. Setting it again also replaces the failure icon on retry.
        wifiLogoImage.setImageResource(R.drawable.connect_device_animation);
        loadingAnimation = (AnimationDrawable) wifiLogoImage.getDrawable();
        loadingAnimation.start();
    }

    /**
     * 等待设备连接WIFI过程中回调
     */
    @Override
    public void onMessage(String ip, byte[] content) {
        // Packets that fail ProtocolFactory.verify are dropped without changing any state.
        LogUtil.error("returnDeviceDATA", "returnDeviceDATA=====+" + content.toString());
        if (!ProtocolFactory.verify(content, false)) {
            LogUtils.verbose("ConnectDevice", "isValid_v14:" + false);
            return;
        }
        if (mStep != ConfigStep.CONFIG_OVER) {
            // The command is read as two bytes: the first picks the branch and the second must be
            // 0x80.
            ProMessage msg = (ProMessage) new Protocol_v04(false, content).toMsg();
            byte[] header = msg.getCommand();
            if (((header[0] & 0xFF) == 0xE1) && ((header[1] & 0xFF) == (0x80))) {
                LogUtils.verbose("ConnectDevice", "config udp receive");
                // Acts only in CONFIG_CHECK_RESULT: a first payload byte of 0 moves to
                // CONFIG_BIND_DEVICE, and anything else shows failure.
                if (mStep == ConfigStep.CONFIG_CHECK_RESULT) {
                    byte[] status = msg.getPayload();
                    LogUtil.error("deviceingData", "deviceingData===" + msg.getContent().toString());
                    if (status[0] == 0) {
                        LogUtils.verbose("ConnectDevice", "快速方式配置成功 ");
                        udpManager.close();
                        mStep = ConfigStep.CONFIG_BIND_DEVICE;


                    } else {
                        handler.sendEmptyMessage(5);
                    }
                }
            } else if (((header[0] & 0xFF) == 0x90) && ((header[1] & 0xFF) == (0x80))) {
                LogUtils.verbose("ConnectDevice", "config ap receive");
                // Only a reply in CONFIG_AP_SEND_CDATA is handled. A success moves mStep on, so
                // repeated replies are ignored.
                if (mStep == ConfigStep.CONFIG_AP_SEND_CDATA) {
                    byte[] status = msg.getPayload();
                    if (status[0] == 0) {
                        mStep = ConfigStep.CONFIG_AP_CONNECT_WAN;
                        Message message = handler.obtainMessage();
                        message.what = 7;
                        message.obj = "AP连接家庭网络热点";
                        // The success view is posted 10 seconds later, and removeMessages(5)
                        // cancels the 45-second timeout so the two cannot both show.
                        handler.sendMessageDelayed(message, 10 * 1000);
                        handler.removeMessages(5);
                        new Thread(new deviceScanRunnable()).start();
                        LogUtil.error("ConnectDevice", "AP方式发送配置数据成功 ");
                    } else {
                        // The pending timeout is removed before failure is posted, so message 5
                        // runs once.
                        handler.removeMessages(5);
                        handler.sendEmptyMessage(5);
                    }
                    // The connection to the replying address is closed in both outcomes.
                    if (mClient != null) {
                        mClient.closeClient(ip);
                    }

                }
            }
        }

    }

    /**
     * 发送设备配置完成后扫描设备触发程序
     */
    private class deviceScanRunnable implements Runnable {


        @Override
        public void run() {
            // initViews gave SwiftConfigData the ScanDeviceResult singleton as its socket. Message
            // 7 reads that object's device list 10 seconds after this thread is started.
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            SwiftConfigData.getInstance().setWifiManager(wifiManager);
            SwiftConfigData.getInstance().startScanThread(wifiManager);
        }
    }


    /**
     * Configuration steps. The AP path goes from CONFIG_OVER to CONFIG_AP_CONNECT_DWAN (message
     * 1), then CONFIG_AP_SEND_CDATA (message 2), then CONFIG_AP_CONNECT_WAN (successful reply).
     * Message 5 returns to CONFIG_OVER from any step.
     */
    enum ConfigStep {
        CONFIG_OVER,
        CONFIG_EZ_SEND_CDATA,
        CONFIG_CHECK_RESULT,
        CONFIG_AP_CONNECT_DWAN,
        CONFIG_AP_SEND_CDATA,
        CONFIG_AP_CONNECT_WAN,
        CONFIG_BIND_DEVICE,
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_connect_device;
    }

    @Override
    protected void initViews() {
        wifiAdmin = new WifiAdmin(this);
        // wifiInfo is captured once here and reused by messages 1 and 2 for the SSID check and the
        // phone's IP address.
        wifiInfo = wifiAdmin.getWifiInfo();
        ssid = getIntent().getStringExtra("ssid");
        pwd = getIntent().getStringExtra("pwd");
        multicastSocket = ScanDeviceResult.getInstance();
        // Clearing the shared device list drops results from an earlier run before this one
        // starts.
        ScanDeviceResult.getInstance().devices.clear();
        SwiftConfigData.getInstance().setSocket(multicastSocket);
        wifiLogoImage = (ImageView) findViewById(R.id.connectdevice_image_wifilogo);
        backImage = (ImageView) findViewById(R.id.image_back);
        helpImage = (ImageView) findViewById(R.id.image_help);
        nextButton = (Button) findViewById(R.id.btn_next);
        cancelButton = (Button) findViewById(R.id.btn_cancal);
        retryButton = (Button) findViewById(R.id.btn_retry);
        connectingText = (TextView) findViewById(R.id.text_connecting);
        successLayout = (LinearLayout) findViewById(R.id.connect_success);
        failLayout = (LinearLayout) findViewById(R.id.connect_false);
    }

    @Override
    protected void onFirstResume() {
        // checkApConnection only posts handler messages, which run after this method returns, so
        // the animation started by initListeners exists before any message stops it.
        checkApConnection();
        initListeners();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature is requested before super.onCreate, because window features must be
        // set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        EJYApplication application = (EJYApplication) getApplication();
        // The application's activity list holds this screen until onDestroy removes it.
        application.activities.add(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        EJYApplication application = (EJYApplication) getApplication();
        application.activities.remove(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key stops the configuration and finishes, the same as the back image.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SwiftConfigData.getInstance().stopConfig();
            finish();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


}
