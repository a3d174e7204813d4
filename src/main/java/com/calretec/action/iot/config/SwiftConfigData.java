/*
 * Drives Wi-Fi provisioning and device discovery over UDP through the socket passed to setSocket,
 * which must be set before anything is sent. startConfig runs 100 rounds on a new thread. Each
 * round sends one-byte packets whose multicast addresses carry the data: the scan preamble, a
 * ping, the SSID and password lengths, the preamble again, the SSID and password values, a
 * checksum, then a T_call discovery broadcast. The scan thread repeats only the broadcast, every 2
 * s. Both threads end when stopped is set, and the config steps share ssidData and pwdData, filled
 * when the config thread starts.
 */
package com.calretec.action.iot.config;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.calretec.action.application.EJYApplication;
import com.calretec.action.http.IOTMulticastSocket;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

public class SwiftConfigData {

	private static SwiftConfigData instance = null;
	private IOTMulticastSocket socket;

	private Integer counter = 1;

	private WifiManager wifiManager = null;
	private ScanDevicesThread scanThread = null;

	private Thread configThread = null;

	private Handler handler = new Handler();

	private volatile Boolean stopped = false;

	public static SwiftConfigData getInstance() {
		if (instance == null)
			instance = new SwiftConfigData();
		return instance;
	}

	private String ipToString(int addr) {
		return ((addr & 0xFF) + "." + ((addr >>= 8) & 0xFF) + "."
				+ ((addr >>= 8) & 0xFF) + "." + ((addr >>= 8) & 0xFF));
	}

	class ScanDevicesThread extends Thread {
		public volatile Boolean running = true;

		private WifiManager wifiManager;

		public ScanDevicesThread(WifiManager wifiManager) {
			this.wifiManager = wifiManager;
		}

		@Override
		public void run() {

			LogUtil.debug("HttpUtil","扫描设备线程开始....");


			while (running) {
				if (stopped) {
					LogUtil.debug("HttpUtil", "-------------break");
					break;
				}

				LogUtil.debug("HttpUtil", "------------------swift_scandevices(this._wifiManager);");
				scanDevices(wifiManager);

				SystemClock.sleep(2000);
			}


			LogUtil.debug("HttpUtil", "扫描设备线程结束....");
		}
	}

	/**
	 * Each packet is followed by a 10 ms pause.
	 */
	private void sendPacket(DatagramPacket packet) {
		if (packet == null) {
			LogUtil.debug("HttpUtil", "---packet == null");
		} else {
			try {

				LogUtil.debug("REPEAT_TAG", "---packet getAddress  " + packet.getAddress() + " -------add " + Arrays.toString(packet.getData()));
				socket.send(packet);
				Thread.sleep(10);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Uses the lengths of ssidData and pwdData, not of the arguments, as the last octet; a 6-value
	 * SSID goes to 239.119.7.6.
	 */
	private void sendSsidLengthPackets(String ssid, String pwd) {

		int ssidLen = ssidData.length;
		int pwdLen = pwdData.length;

		Log.d("packet.getData", "---------------开始发送 ssid 长度 " + ssidLen);
		Log.d("packet.getData", "---------------开始发送  password 长度 " + pwdLen);

		String ssidLenAddress = "239.119.7." + ssidLen;
		String pwdLenAddress = "239.119.8." + pwdLen;

		try {

			DatagramPacket packet = new DatagramPacket("1".getBytes(), 1,
					InetAddress.getByName(ssidLenAddress), 9888);
			sendPacket(packet);

			DatagramPacket packet2 = new DatagramPacket("1".getBytes(), 1,
					InetAddress.getByName(pwdLenAddress), 9888);
			sendPacket(packet2);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}

	private void scanDevices(WifiManager manager) {

		WifiInfo info = manager.getConnectionInfo();


		LogUtil.debug("REPEAT_TAG","Tcall-ipAddress==" + info.getIpAddress() + ";;;;ssid===" + info.getSSID());
		String timestamp = Long.toString(System.currentTimeMillis());
		String reversion_num = "2.0";

		String commandText = "T_call";

		// temp lies in [1, 10), so the value runs from 100000 to 999999; 3.14159 gives 314159.
		double temp = Math.random() * 9 + 1;
		String mmm = temp + "";
		int aa = (int) (Double.parseDouble(mmm) * 100000);
		String ss = "" + aa;

		String ipaddress = ipToString(info.getIpAddress());
		int ip_length = ipaddress.length();

		String port = "9887";
		int port_length = port.length();
		// user_name stays null, so its length is 0 and both user-name fields read "null".
		String user_name = null;
		int user_name_length = 0;
		if (user_name != null && user_name.length() != 0) {
			user_name_length = user_name.length();
		}
		String pwShow = "0XFF";
		// length field: ip, port, user name and flag
		int responseLeng = pwShow.length() + ip_length + port_length + user_name_length;
		String scanDevicesString = "Request:" + reversion_num + ":"
				+ commandText + ":" + user_name + ":" + ss + ":" + timestamp + ":" + responseLeng
				+ ":" + ipaddress + ":" + port + ":" + user_name + ":"
				+ pwShow;

		LogUtil.debug("HttpUtil","scanDevicesString \n" + scanDevicesString);

		try {
			DatagramPacket packets = new DatagramPacket((scanDevicesString
					.getBytes()), scanDevicesString.getBytes().length,
					InetAddress.getByName("255.255.255.255"), 9888);
			sendPacket(packets);

		} catch (UnknownHostException e) {
			LogUtil.debug("HttpUtil","send UnknownHostException \n" + e.getMessage());
			e.printStackTrace();
		}

	}

	private int[] ssidData;
	private int[] pwdData;

	/**
	 * A running index starting at 9 fills the third octet and each value fills the fourth.
	 * Password packets continue the SSID's index, so 3 SSID values and 2 password values use
	 * indexes 9 to 11 and 12 to 13.
	 */
	private void sendSsidAndPwdPackets(String ssid, String pwd) {
		try {
			Log.d("packet.getData", ssid);
			Log.d("packet.getData", "---------------开始发送 ssid  ");
			int ssidLen = 9;
			for (int d : ssidData) {
				String address = "239.120." + ssidLen + "." + d;

				DatagramPacket packet = new DatagramPacket("1".getBytes(), 1,
						InetAddress.getByName(address), 9888);

				sendPacket(packet);
				Log.d("packet.getData", address);
				ssidLen++;
			}

			Log.d("packet.getData", "---------------开始发送 pwd数据");

			for (int pd : pwdData) {
				String address = "239.121." + ssidLen + "." + pd;

				DatagramPacket packet = new DatagramPacket("1".getBytes(), 1,
						InetAddress.getByName(address), 9888);
				sendPacket(packet);
				Log.d("packet.getData", address);
				ssidLen++;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

	}

	private void sendScanPackets() {
		for (int i = 1; i < 6; i++) {
			String address = "239.118." + i + ".0";

			try {
				DatagramPacket packet = new DatagramPacket("1".getBytes(), 1,
						InetAddress.getByName(address), 9888);
				sendPacket(packet);
				counter++;
				Thread.sleep(10);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Sums the default-charset bytes of both strings in a byte, which wraps, then adds both array
	 * lengths and 10 and keeps the low 8 bits. A sum of -56 with lengths 3 and 2 gives -41 & 255 =
	 * 215. The third octet, the array lengths plus 9, is the index after the last password packet:
	 * 14 in that example.
	 */
	private void sendChecksumPacket(String ssid, String pwd) {

		int ssidLen = ssid.length();
		int pwdlen = pwd.length();

		byte[] ssidBytes = ssid.getBytes();
		byte[] pwdBytes = pwd.getBytes();

		byte ssidSum = 0;
		for (int i = 0; i < ssidBytes.length; i++) {
			ssidSum += ssidBytes[i];
		}

		for (int i = 0; i < pwdBytes.length; i++) {
			ssidSum += pwdBytes[i];
		}

		int checksum_Len = ssidData.length + 8 + pwdData.length;
		int ChecksumCounter = checksum_Len + 1;

		int Checksum = ssidSum + ssidData.length + pwdData.length + 10;
		Checksum = Checksum & 255;

		String checksumAddress = "239.122." + ChecksumCounter + "." + Checksum;

		Log.d("packet.getData",
				"+++++++++++++++++++开始发送第5包数据 " + checksumAddress);

		try {
			DatagramPacket packet = new DatagramPacket("1".getBytes(), 1,
					InetAddress.getByName(checksumAddress), 9888);

			sendPacket(packet);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	private void sendBroadcastPing() {
		// 239.117.6.255:9888

		try {
			DatagramPacket packet = new DatagramPacket("1".getBytes(), 1,
					InetAddress.getByName("239.117.6.255"), 9888);

			sendPacket(packet);

		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null socket is rejected and any earlier socket is kept.
	 */
	public Boolean setSocket(IOTMulticastSocket socket) {
		if (socket == null) {
			LogUtil.debug("HttpUtil", "----------------初始化UDP通信对象失败 socket == null");
			return false;
		} else {

			LogUtil.debug("HttpUtil","----------------初始化UDP通信对象成功");

			this.socket = socket;
			return true;
		}

	}

	/**
	 * The old thread ends when it sees running false. SystemClock.sleep ignores interrupts, so
	 * that can take up to one 2 s pause. The new thread exits at once while stopped is true, and
	 * only startConfig clears it.
	 */
	public void startScanThread(WifiManager wifiManager) {
		if (scanThread != null) {
			scanThread.running = false;
			scanThread.interrupt();
			scanThread = null;
		}

		scanThread = new ScanDevicesThread(wifiManager);

		scanThread.start();

	}

	/**
	 * Each call starts another thread without ending an earlier one. The config loop's scanDevices
	 * uses the field from setWifiManager, which must be set first.
	 */
	public void startConfig(final String ssid, final String pwd) {

		LogUtil.debug("HttpUtil","启动配网扫描线程....");

		stopped = false;

		configThread = new Thread() {
			@Override
			public void run() {



				if (!stopped) {

					LogUtil.debug("HttpUtil", "100 轮配网.....开始");

					EJYApplication.Intent_data.DISTRIBUTION_AND_SCAN_DEVICE.finished = false;


					// Filled before the rounds, because the length, value and checksum steps all
					// read these arrays.
					ssidData = StringUtil.toIntArray(ssid);
					pwdData = StringUtil.toIntArray(pwd);

					for (int i = 0; i < 100; i++) {

						if (i == 0 || i == 99){
							LogUtil.debug("HttpUtil","配网....." + "index = " + i);
						}

						counter = 1;
						sendScanPackets();

						sendBroadcastPing();

						sendSsidLengthPackets(ssid, pwd);

						sendScanPackets();

						// Tested once per round, after the preambles, so a stop during the value
						// packets takes effect after the next round's preambles.
						if (stopped)
							break;

						sendSsidAndPwdPackets(ssid, pwd);

						sendChecksumPacket(ssid, pwd);

						scanDevices(wifiManager);

					}

					LogUtil.debug("HttpUtil", "100 轮配网.....结束");

				}
			}
		};

		configThread.start();

	}

	public void stopConfig() {
		stopped = true;
	}

	public void setWifiManager(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	/**
	 * Does nothing if no scan thread was started; otherwise setting stopped also ends a running
	 * config loop.
	 */
	public void stopScan() {
		if (scanThread != null) {
			scanThread.running = false;
			stopped = true;
		}
	}

}
