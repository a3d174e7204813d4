/*
 * Finds devices on the local network and passes Wi-Fi credentials to them over UDP. startScan runs
 * three pooled tasks on one socket bound to port 9887. The first sends the SSID and password as
 * the octets of multicast group addresses, the second broadcasts a request every two seconds, and
 * the third reads replies. Each matching reply is checked over HTTP before it is added to
 * foundDevices. A 90-second timer ends the scan. Each scan gets a new generation number, and a
 * task stops when the number it captured changes.
 */
package com.calretec.action.common.device;

import android.os.CountDownTimer;
import android.os.SystemClock;

import com.calretec.action.App;
import com.calretec.action.common.Switcher;
import com.calretec.action.entity.ScannedDeviceEntity;
import com.calretec.action.entity.ScannedDeviceRequestDetailEntity;
import com.calretec.action.util.BroadcastUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.NetUtil;
import com.calretec.action.util.SPUtil;
import com.calretec.action.util.StringUtil;
import com.calretec.action.util.ThreadPoolUtil;
import com.calretec.action.util.http.HttpService;
import com.calretec.action.util.http.HttpUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DeviceScanHelper {

    /**
     * Used only to make the six-digit token in each broadcast request.
     */
    private static final SecureRandom TOKEN_RANDOM = new SecureRandom();

    /**
     * 剩余的时间
     */
    public long remainingMillis;
    /**
     * 扫描找到的设备
     */
    public List<ScannedDeviceEntity> foundDevices = Collections.synchronizedList(new ArrayList<ScannedDeviceEntity>());

    /**
     * 扫描完成
     */
    public boolean scanFinished = false;

    /**
     * 扫描定时器
     */
    private CountDownTimer scanTimer = new CountDownTimer(90 * 1000, 1 * 1000) {

        // Runs when the 90 seconds are up: it announces STOP_SCAN, then stops every task through
        // stopScan.
        @Override
        public void onFinish() {
            LogUtil.debug("HTTP_TAG", "onFinish....distributionRemainingTimeMillis =" + remainingMillis);
            // Resets to the full 90 seconds so that a screen reading the value after the scan sees
            // a fresh countdown.
            remainingMillis = 90 * 1000;
            scanFinished = true;
            BroadcastUtil.send("STOP_SCAN");
            stopScan();
        }

        // Called about once a second. It stores the time left and sends SCANNING so the screen can
        // refresh.
        @Override
        public void onTick(long millisUntilFinished) {
            remainingMillis = millisUntilFinished;
            LogUtil.debug("REPEAT_TAG", "onTick...." + remainingMillis + "-----------------倒计时  "+ millisUntilFinished/1000);
            BroadcastUtil.send("SCANNING");
        }
    };
    private String ssid;
    private String ssidPassword;
    private int[] ssidCodes;
    private int[] passwordCodes;
    /**
     * Set when the 100 multicast rounds finish or when stopScan runs. The multicast loop checks it
     * once per round and at its start.
     */
    private volatile boolean broadcastDone = false;
    private volatile boolean keepSending = true;
    private volatile boolean keepReceiving = true;
    /**
     * Incremented by every startScan. Each task captures the value when it starts and exits when
     * the value changes, so tasks left from an earlier scan stop and do not run alongside the new
     * ones.
     */
    private volatile int scanGeneration;
    /**
     * One socket sends every packet and receives every reply. It is bound to 9887, the port each
     * broadcast request tells devices to answer on.
     */
    private DatagramSocket socket;

    private DeviceScanHelper() {
        //初始化socket 端口为9887
        try {
            // Made unbound so that SO_REUSEADDR can be set before binding; the option has no
            // defined effect once the socket is bound.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(9887));
        } catch (SocketException e) {
            LogUtil.error("HTTP_TAG", "socket 初始化错误 \n" + e.getMessage());
            e.printStackTrace();
        }
    }

    public static DeviceScanHelper getInstance() {
        // The holder class is set up on first use, so the socket is opened at the first call, not
        // when this class loads.
        return SingletonHolder.instance;
    }

    /**
     * 通过uuid、did获取设备信息
     */
    private void handleDevice(final ScannedDeviceEntity device) {
        LogUtil.debug("HTTP_TAG", "------------------------配网的uuid =" + device.uuid);
        // The device is added only when resultCode is "1" with data and its MAC is not yet listed.
        HttpService.getDeviceInfo(device.uuid, device.did, new HttpUtil.ResponseCallBack.Null() {
            @Override
            public void onSuccess(String response) {
                LogUtil.debug("HTTP_TAG", "获取到的设备信息的 json>>>>>>>>>>>>>>>>>>>>>>>>>>>\n" + response);
                if (HttpService.isFailed(response)) {
                    onFailure2(HttpService.getErrorMessage(response));
                } else {
                    ScannedDeviceRequestDetailEntity scannedDeviceRequestDetailEntity = JsonUtil.fromJson(response, ScannedDeviceRequestDetailEntity.class);
                    if (scannedDeviceRequestDetailEntity != null) {
                        if ("1".equals(scannedDeviceRequestDetailEntity.resultCode) && scannedDeviceRequestDetailEntity.data != null) {
                            LogUtil.debug("HTTP_TAG", "解析的设备信息>>>>>>>>>>>>>>>>>>>>>>>>>>>\n" + scannedDeviceRequestDetailEntity.data);
                            device.dataEntity = scannedDeviceRequestDetailEntity.data;
                            // The MAC is checked again under the list lock because two replies
                            // from one device can both pass receiveData's check before either HTTP
                            // response arrives. The lock makes the check and the add one step.
                            synchronized (foundDevices) {
                                if (isNewDevice(device.mac)) {
                                    //获取设备信息成功添加到列表中去
                                    foundDevices.add(device);
                                    BroadcastUtil.send("FOUND_DEVICE");
                                }
                            }

                        }
                    }
                }
            }
        });
    }

    private void sendPacket(DatagramPacket packet) {
        try {
            if (socket != null) {
                socket.send(packet);
                // A 10 ms pause follows every send to space the packets out. An IOException is
                // only logged, so a round just lacks that packet.
                SystemClock.sleep(10);
            } else {
                LogUtil.error("REPEAT_TAG", "---multiCastSocket == null");

            }
        } catch (IOException e) {
            LogUtil.error("REPEAT_TAG", StringUtil.formatPair("发送数据失败", e.getMessage()));
        }
    }

    /**
     * 是否是新的设备
     */
    private boolean isNewDevice(String mac) {
        // A synchronizedList does not lock iteration for you, so the loop holds the list lock
        // itself. MACs are compared without regard to case.
        synchronized (foundDevices) {
            if (foundDevices.size() != 0) {
                for (ScannedDeviceEntity device : foundDevices) {
                    if (device.mac.equalsIgnoreCase(mac)) {
                        return false;
                    }
                }
                return true;
            } else {
                return true;
            }
        }
    }

    private void sendToAddress(String address) {
        //根据 本地的端口号发送广播的数据
        sendPacket(new DatagramPacket("1".getBytes(), 1, NetUtil.resolveHost(Switcher.groupAddress(address)),
                9888));
    }

    /**
     * 发送长度数据
     */
    private void sendLengthPackets(String ssid, String ssidPassword) {
        sendToAddress("239.119.7." + ssidCodes.length);
        sendToAddress("239.119.8." + passwordCodes.length);
        LogUtil.debug("REPEAT_TAG", "---------------开始发送 ssid 长度 " + ssidCodes.length);
        LogUtil.debug("REPEAT_TAG", "---------------开始发送  password 长度 " + passwordCodes.length);
    }

    /**
     * 发送密码和账号的数据   9 10 11 12
     * 数据包格式为：239.120.A1.A2
     */
    private void sendSsidAndPassword(String ssid, String ssidPassword) {
        // Numbering starts at 9 because 7 and 8 belong to the length packets, and it carries on
        // from the SSID into the password. With 2 SSID codes and 4 password codes, the SSID uses 9
        // and 10 and the password uses 11 to 14.
        int sequence = 9;
        LogUtil.debug("REPEAT_TAG", ssid);

        //发送wifi名字
        LogUtil.debug("REPEAT_TAG", "---------------开始发送 ssid  ");
        for (int code : ssidCodes) {
            sendToAddress("239.120." + sequence++ + "." + code);
        }
        //发送wifi 的密码
        LogUtil.debug("REPEAT_TAG", "---------------开始发送 password ");
        for (int code : passwordCodes) {
            sendToAddress("239.121." + sequence++ + "." + code);
        }
    }

    /**
     * 接收返回的数据
     */
    private void receiveData() {
        // A device reply must split into exactly 12 comma-separated fields. Index 0 must be
        // Response and index 2 must be T_call, and indexes 7 to 10 hold uuid, did, mac and ip.
        int fieldCount = 12;
        int generation = scanGeneration;
        LogUtil.debug("HTTP_TAG", "==============================================================================开始接收广播数据");
        try {
            // receive blocks, so the stop flag and the generation are only checked after a packet
            // arrives.
            while (keepReceiving && generation == scanGeneration) {
                byte[] receiveMessage = new byte[1024];
                DatagramPacket receiveData = new DatagramPacket(receiveMessage, receiveMessage.length);
                socket.receive(receiveData);
                // The whole 1024-byte buffer is decoded, so the zero bytes after the reply end up
                // in the last field. The fields that are read, 7 to 10, are not affected.
                String message = new String(receiveMessage);
                //用逗号分割数据包
                String[] dataSet = message.split(",");
                //不是来自设备的 T_call 回应时跳过该包
                if (dataSet.length != fieldCount || !"Response".equals(dataSet[0]) || !"T_call".equals(dataSet[2])) {
                    // A non-matching packet is skipped and the receiver waits for the next one.
                    continue;
                }
                //根据 数据包里定义的位置，把数据取出来
                String uuid = dataSet[7];
                String did = dataSet[8];
                String mac = dataSet[9];
                String ip = dataSet[10];
                ScannedDeviceEntity device = new ScannedDeviceEntity(uuid, did, mac, ip);
                //通过获取用户的uuid 与did来进行设备信息的获取，主要是获取其他信息
                LogUtil.debug("jdoe", "接收到有设备的广播000");
                if (StringUtil.isNotEmpty(uuid)) {
                    // Only replies carrying the uuid in App.Intent_data, compared without regard
                    // to case, go on to the device lookup.
                    if (uuid.equalsIgnoreCase(App.Intent_data.uuid)) {
                        LogUtil.debug("jdoe", "接收到有设备的广播00");
                        // This early check saves an HTTP lookup for each repeated reply;
                        // handleDevice checks again before adding.
                        if (isNewDevice(mac)) {
                            //获取设备信息
                            handleDevice(device);
                            LogUtil.debug("jdoe", "接收到有设备的广播0");

                        }

                    }
                }
                LogUtil.debug("REPEAT_TAG", ">>>>>>>>>>>>>>>>>>>>>>>>>>>接收到的广播数据\n" + new String(receiveMessage));
            }
        } catch (IOException e) {
            LogUtil.error("HTTP_TAG", "--------------------------------------------------acceptData IOException" + e.getMessage());
            e.printStackTrace();
        }
        LogUtil.debug("HTTP_TAG", "==============================================================================停止接收广播数据");
    }


    /**
     * 发送校验包
     * 地址为 239.122.(ssid长度 + 密码长度 + 9).校验和
     * 校验和 checksum 是将账号密码的字节以及两者的长度和10进行叠加，取低八位
     */
    private void sendChecksumPacket(String ssid, String ssidPassword) {
        // The third octet is 8 plus both code lengths plus 1, one past the last data sequence.
        // With 2 and 4 codes it is 15, after password sequences 11 to 14.
        int sequence = 8;
        byte checksum = 0;
        byte[] ssidBytes = ssid.getBytes();
        for (byte ssidByte : ssidBytes) {

            checksum += ssidByte;

        }
        byte[] passwordBytes = ssidPassword.getBytes();
        for (byte passwordByte : passwordBytes) {

            checksum += passwordByte;

        }

        checksum += (byte) ssidCodes.length;
        checksum += (byte) passwordCodes.length;
        // The sum is kept in a byte, so it wraps modulo 256. For SSID "a" (97) and password "b"
        // (98), given one code each, it is 97+98+1+1+10 = 207. That is stored as the byte -49, and
        // & 0xFF below turns it back into 207.
        checksum = (byte) (10 + checksum);
        //取低八位作为无符号值
        int checksumValue = checksum & 0xFF;
        String address = "239.122." + (sequence + ssidCodes.length + passwordCodes.length + 1) + "." + checksumValue;
        LogUtil.debug("REPEAT_TAG", "+++++++++++++++++++开始发送第5包数据 " + address);
        sendToAddress(address);
    }


    /**
     * 开启100轮组播发送
     */
    private void startMulticastLoop() {
        // Returns at once when stopScan has already run for this scan.
        if (broadcastDone) {
            return;
        }
        int generation = scanGeneration;
        LogUtil.debug("HTTP_TAG", "==============================================================================100 轮组播.....开始");
        ssidCodes = StringUtil.toIntArray(ssid);
        passwordCodes = StringUtil.toIntArray(ssidPassword);
        // Each of the 100 rounds sends sync, end, lengths and sync again, then the SSID, the
        // password and the checksum. Each packet has a 10 ms pause, and each sync packet has a
        // second one.
        for (int i = 0; i < 100; i++) {
            LogUtil.debug("REPEAT_TAG", "组播.....index = " + i);
            // 先发送同步包
            sendSyncPackets();
            //发送终止包
            sendEndPacket();
            //发送长度包
            sendLengthPackets(ssid, ssidPassword);
            sendSyncPackets();
            // The stop check comes halfway through the round, so a stop takes effect before the
            // next batch of credential packets.
            if (broadcastDone || generation != scanGeneration) {
                break;
            }
            //发送wifi
            sendSsidAndPassword(ssid, ssidPassword);

            sendChecksumPacket(ssid, ssidPassword);
        }
        LogUtil.debug("HTTP_TAG", "==============================================================================100 轮组播.....结束");
        // Only the scan that is still current marks the multicast as done, so a newer scan's flag
        // is not overwritten.
        if (generation == scanGeneration) {
            broadcastDone = true;
        }
    }

    /**
     * 广播包的发送
     */
    private void broadcastRequests() {
        // Never set in this method, so both uuid fields of the request carry the text null.
        String uuid = null;
        int generation = scanGeneration;
        LogUtil.debug("HTTP_TAG", "==============================================================================广播包.....开始发送");
        while (keepSending && generation == scanGeneration) {
            // The token is a random number from 100000 to 999999, so it always has six digits.
            String token = "" + (100000 + TOKEN_RANDOM.nextInt(900000));
            String timestamp = Long.toString(System.currentTimeMillis());
            String hostip = NetUtil.getWifiIpAddress();
            int length = hostip.length() + "9887".length() + StringUtil.nullToEmpty(uuid).length() + "0XFF".length();
            String action_T = "T_call";
            String send_flag = "0XFF";
            String port = "9887";
            String requestWifiData = "Request" + ":" + "2.0" + ":" + action_T + ":" + uuid + ":" + token + ":" + timestamp + ":"
                    + length + ":" + hostip + ":" + port + ":" + uuid + ":" + send_flag;
            // since message contains characters, sending a byte array is appropriate
            LogUtil.debug("REPEAT_TAG", "send broadcastPacket \n" + requestWifiData);
            //根据 本地的端口号发送广播的数据
            sendPacket(new DatagramPacket(requestWifiData.getBytes(), requestWifiData.getBytes().length, NetUtil.resolveHost(Switcher.hostName("255.255.255.255")), 9888));

            // A request goes out every two seconds until stopScan runs or a newer scan begins.
            SystemClock.sleep(2000);
        }
        LogUtil.debug("HTTP_TAG", "==============================================================================广播包.....停止发送");
    }


    /**
     * 发送同步包
     * 地址为239.118.A.0，A从1到5
     */
    private void sendSyncPackets() {
        int sequence = 1;
        // char ASCII 码
        int B = 0;
        while (sequence < 6) {
            String address = "239.118." + sequence + "." + B;
            sendToAddress(address);
            sequence++;
            SystemClock.sleep(10);
        }
    }


    /**
     * 发送终止数据包
     * 地址为239.117.6.255
     */
    private void sendEndPacket() {
        int B = 6;
        // Always the one address 239.117.6.255.
        String address = "239.117." + B + "." + 255;
        sendToAddress(address);
    }

    /**
     * 保存wifi
     *
     * @param ssid         wifi Id
     * @param ssidPassword wifi 密码
     */
    public void saveWifi(String ssid, String ssidPassword) {

        // Both values must be non-empty; otherwise nothing is stored, and startScan will not
        // start.
        if (StringUtil.isNotEmpty(ssid, ssidPassword)) {
            this.ssid = ssid;
            this.ssidPassword = ssidPassword;
            HashMap<String, String> wifiMap = SPUtil.getMap("WIFI_MAP", String.class);
            wifiMap = wifiMap == null ? new HashMap<String, String>() : wifiMap;
            // An SSID that is saved again replaces its earlier password in the stored map.
            wifiMap.put(ssid, ssidPassword);
            SPUtil.putMap("WIFI_MAP", wifiMap);
        } else {
            LogUtil.error("HTTP_TAG", StringUtil.concat("ssid 或者 ssidPassword 为空", StringUtil.formatPair("ssid", ssid), " ", StringUtil.formatPair("ssid", ssid)));

        }
    }

    /**
     * 开始扫描
     */
    public void startScan() {
        // The list is cleared before the check, so a call without saved credentials still empties
        // it.
        foundDevices.clear();
        if (StringUtil.isNotEmpty(ssid, ssidPassword)) {
            // Restarting the timer begins a new 90-second countdown even if a scan is already
            // running.
            scanTimer.start();
            remainingMillis = 90 * 1000;
            scanFinished = false;
            broadcastDone = false;
            keepSending = true;
            keepReceiving = true;
            // Incremented before the tasks are queued, so each task's check at start lets through
            // only the latest scan.
            final int generation = ++scanGeneration;
            if (foundDevices.size() > 0) {
                BroadcastUtil.send("FOUND_DEVICE");
            }
            ThreadPoolUtil.execute(new Runnable() {

                @Override
                public void run() {
                    if (generation == scanGeneration) {
                        startMulticastLoop();
                    }
                }
            });
            ThreadPoolUtil.execute(new Runnable() {

                @Override
                public void run() {
                    if (generation == scanGeneration) {
                        broadcastRequests();
                    }
                }
            });
            ThreadPoolUtil.execute(new Runnable() {

                @Override
                public void run() {
                    if (generation == scanGeneration) {
                        receiveData();
                    }
                }
            });
        }


    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        // The flags only ask the tasks to stop, and each one sees them at its next check. The
        // receiver stays blocked until one more packet arrives.
        scanTimer.cancel();
        scanFinished = true;
        keepSending = false;
        keepReceiving = false;
        broadcastDone = true;
    }

    /**
     * The JVM's class initialisation runs once and is thread-safe, so every caller gets the same
     * instance.
     */
    private static class SingletonHolder {
        private static DeviceScanHelper instance = new DeviceScanHelper();
    }
}
