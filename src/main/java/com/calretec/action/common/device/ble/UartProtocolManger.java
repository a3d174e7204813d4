/*
 * Builds and parses the byte frames exchanged with a device over a Bluetooth UART link. Outgoing
 * frames come from buildFrame: a 9-byte header (0xAA, two fixed bytes, a little-endian length, the
 * command, a two-byte value derived from length and command, and a zero), then the payload, then a
 * checksum byte. Incoming frames are read by stripping that 9-byte header and the last byte
 * (extractPayload, isSuccess), or by slicing a fixed-length body. In the fixed-length case each
 * body byte is mapped, in order, to a named JSON field, and JsonUtil turns the result into
 * DeviceOperatorEntity or DeviceBreadEntity.
 */
package com.calretec.action.common.device.ble;

import com.calretec.action.entity.DeviceBreadEntity;
import com.calretec.action.entity.DeviceOperatorEntity;
import com.calretec.action.util.BinaryUtil;
import com.calretec.action.util.JsonUtil;
import com.calretec.action.util.LogUtil;
import com.calretec.action.util.StringUtil;

import java.util.Arrays;

public  class UartProtocolManger {

    /**
     * Holds the frame layout; the outer class may call its private buildFrame because Java allows
     * access to private members of nested classes.
     */
    protected static final class UartProtocol {

        /**
         * Produces a 10-byte frame holding only the header and the checksum.
         */
        public static byte[] buildCommand(final byte cmd) {
            return buildFrame(cmd, new byte[0]);
        }

        /**
         * @param rawData 蓝牙返回的数据包
         * @return 去掉包头和校验位后的数据内容，数据包长度不大于10时为null
         */
        public static byte[] extractPayload(final byte[] rawData) {
            byte[] ret = null;
            // 10 is the 9 header bytes plus 1 checksum byte, so a bare 10-byte frame yields null
            // rather than an empty array. For example, a 13-byte frame yields the 3 bytes at
            // indexes 9 to 11.
            if (rawData != null && rawData.length > 10) {
                ret = new byte[rawData.length - 10];
                System.arraycopy(rawData, 9, ret, 0, ret.length);
            }
            return ret;
        }

        /**
         * 创造发送数据包
         */
        private static byte[] buildFrame(final byte cmd, final byte[] payload) {
            byte[] ret;
            if (payload == null || payload.length == 0) {
                ret = new byte[10];
            } else {
                ret = new byte[payload.length + 10];
                System.arraycopy(payload, 0, ret, 9, payload.length);
            }
            ret[0] = (byte) 0xAA;
            ret[1] = 2; ret[2] = 0;
            // The length field stores the total length minus 1, low byte first: with a 2-byte
            // payload the frame is 12 bytes, so ret[3] is 0x0B and ret[4] is 0.
            ret[3] = (byte) ((ret.length - 1) & 0xFF);
            ret[4] = (byte) (((ret.length - 1) >>> 8) & 0xFF);
            ret[5] = cmd;
            // For command 0x42 with no payload: 9 XOR 0x4242 is 0x424B, so ret[6] is 0x4B and
            // ret[7] is 0x42. cmd is a signed byte, so it is negative for 0x80 and above, but only
            // the low 16 bits are stored.
            int uniqueData = (ret.length - 1) ^ (cmd * 256 + cmd);
            ret[6] = (byte) (uniqueData);
            ret[7] = (byte) ((uniqueData >>> 8) & 0xFF);
            ret[8] = 0;
            // 校验和
            int crc = 0;
            // Bytes 1 through length−2 are summed, skipping 0xAA and the checksum slot. Signed
            // values change the sum but not its low 8 bits. Storing −sum makes bytes 1 through the
            // last sum to 0 mod 256. For the 0x42 query the bytes are 2,0,9,0,0x42,0x4B,0x42,0 =
            // 218, so the checksum is 256−218 = 0x26.
            for (int i = 1; i < ret.length - 1; i++) {
                crc += ret[i];
            }
            ret[ret.length - 1] = (byte) ((~crc + 1) & 0xFF);
            LogUtil.debug("BLE_TAG", "发送的16进制的数据包====\n"+BinaryUtil.formatBytes(ret));
            return ret;
        }
    }

    /****************** 特定命令的构造和数据提取 *******************/


    /**
     * 检查返回的状态是否成功
     * @param value 返回的数据
     * @return 检查结果
     */
    public static boolean isSuccess(byte[] value) {
        LogUtil.info("BLE_TAG", "++++++++++++++data[]" + Arrays.toString(UartProtocol.extractPayload(value)));
        byte[] payload = UartProtocol.extractPayload(value);
        // Frames of 10 bytes or fewer give a null payload and so false; otherwise the first
        // payload byte (frame index 9) must be 0.
        return payload != null && payload[0] == 0;
    }

    /**
     * 构造不带数据的0x42命令包
     */
    public static byte[] buildStatusQuery() {
        // No payload, so the frame is 10 bytes; see the buildFrame traces for its header and
        // checksum values.
        return UartProtocol.buildCommand((byte) 0x42);
    }

    /**
     * 构造发送给设备的WiFi配置数据包
     */
    public static byte[] buildWifiPacket(final String ssid, final String pwd) {
        LogUtil.info("BLE_TAG", "++++++++++++++ssid==" + ssid + "++++++++++++++++++password==******");
        int[] _name = StringUtil.toIntArray(ssid); // ssid 数据类型转换
        int[] _pwd = StringUtil.toIntArray(pwd);

        // The payload is 0x01, 0x00, the SSID count, the password count, then the SSID values and
        // the password values. With n and m values it is 4+n+m bytes, and the frame is 14+n+m.
        byte[] payload = new byte[4 + _name.length + _pwd.length];
        int offset = 0;
        // 两个固定字节、ssid长度、密码长度
        payload[offset++] = (byte) 0x01;
        payload[offset++] = 0x00;
        payload[offset++] = BinaryUtil.intToByte(_name.length); // ssid length
        payload[offset++] = BinaryUtil.intToByte(_pwd.length); // password length
        // ssid
        for (int aName : _name) payload[offset++] = BinaryUtil.intToByte(aName);
        // pwd
        for (int aPwd : _pwd) payload[offset++] = BinaryUtil.intToByte(aPwd);
        return UartProtocol.buildFrame((byte) 0x67, payload);
    }


    /**
     * 从返回的数据包中解析Mac地址，只有长度为17的数据包才取第10-15个字节，
     * 否则为全0
     *
     * @param targetMac 返回的数据包
     * @return 16进制的mac地址
     */
    public static String parseMac(byte[] targetMac) {
        byte[] mac = new byte[6];
        // Only 17-byte frames are read, taking indexes 10 to 15, which skips the first payload
        // byte at index 9; any other length converts six zero bytes.
        if (targetMac.length == 17) {
            System.arraycopy(targetMac, 10, mac, 0, mac.length);
        }
        return BinaryUtil.bytesToHexString(mac);
    }





    public static DeviceOperatorEntity parseOperator(byte[] targetMac) {
        // Parses operatorToJson output; on a bad frame that output is the empty string.
        String json = operatorToJson(targetMac);
        return JsonUtil.fromJson(json,DeviceOperatorEntity.class);
    }


    public static DeviceBreadEntity parseBread(byte[] targetMac) {
        String json = breadToJson(targetMac);
        return JsonUtil.fromJson(json,DeviceBreadEntity.class);
    }

    /**
     * 吐司机数据包解析成json字符串
     * @param targetMac 数据包数组
     * @return json字符串
     */
    public static String breadToJson(byte[] targetMac) {
        // The body runs from index 9 up to, but not including, the last 5 bytes, so its length is
        // length−14. With 21 keys, only 35-byte frames pass (35−9−5 = 21); the 14-byte minimum
        // keeps copyOfRange from getting a reversed range.
        if (targetMac == null || targetMac.length < 14) {
            LogUtil.info("------------------数据包错误  " + (targetMac == null ? "数据为空" : BinaryUtil.formatBytes(targetMac)));
            return "";
        }

        byte[] targetArray = Arrays.copyOfRange(targetMac, 9, targetMac.length - 5);
        // Key order is byte order. Each byte is written as its unsigned decimal value in quotes (0
        // to 255), to match the String fields of DeviceBreadEntity.
        String[] key = {"alert","allTimeHour","allTimeMinute","applicationHour","applicationMinute","remainHour","remianMinute","temperatureType","currentTemprature","status","stirType","fruit","stepId","stepName","menuType","weightSign","over","colorSign","menuIdH","menuIdL","keepwarmSign"};
        if (key.length != targetArray.length) {
            LogUtil.info("------------------数据包错误  " + BinaryUtil.formatBytes(targetMac));
            LogUtil.info("------------------长度为key.length== " + key.length + "body.length==" + targetArray.length);
            return "";
        }

        StringBuilder str2JSON = new StringBuilder();
        str2JSON.append("{");
        for (int i = 0; i < key.length; i++) {

            str2JSON.append("\"").append(key[i]).append("\"").append(":").append("\"").append(BinaryUtil.unsignedByteToInt
                    (targetArray[i])).append("\"").append(",");

        }
        // Drops the trailing comma; this is safe because the key array is never empty.
        String sub = str2JSON.substring(0, str2JSON.length() - 1) + "}";

        return sub;
    }

    /**
     * 数据包解析成json字符串
     * @param targetMac 数据包数组
     * @return json字符串
     */
    public static String operatorToJson(byte[] targetMac) {
        if (targetMac == null || targetMac.length < 10) {
            LogUtil.info("------------------数据包错误  " + (targetMac == null ? "数据为空" : BinaryUtil.formatBytes(targetMac)));
            return "";
        }

        // Here the body excludes only the last byte, so its length is length−10. There are 37
        // keys, so only 47-byte frames pass; a 10-byte frame gives an empty body and fails the
        // check.
        byte[] targetArray = Arrays.copyOfRange(targetMac, 9, targetMac.length - 1);
        String[] key = {"version22","alert","status","childLock","over","losePower","menuType","situationId","menuIdH","menuIdL","haveStartMinuteH","haveStartMinute","haveStartSecond","upSwitch","upTemperature","downSwitch","downTemperature","stepCount","stepId","warmupTimeMinute","warmupTimeSecond","upTemperature","upTimeSetMinute","upTimeSetSecond","upTimeMinuteH","upTimeMinuteL","upTimeSecond","downTemperature","downTimeSetMinute","downTimeSetSecond","downTimeMinuteH","downTimeMinuteL","downTimeSecond","upRemainTimeMinute","upRemainTimeSecond","downRemainTimeMinute","downRemainTimeSecond"};
        if (key.length != targetArray.length) {
            LogUtil.info("------------------数据包错误  " + BinaryUtil.formatBytes(targetMac));
            LogUtil.info("------------------长度为key.length== " + key.length + "body.length==" + targetArray.length);
            return "";
        }

        StringBuilder str2JSON = new StringBuilder();
        str2JSON.append("{");
        for (int i = 0; i < key.length; i++) {

            str2JSON.append("\"").append(key[i]).append("\"").append(":").append("\"").append(BinaryUtil.unsignedByteToInt
                    (targetArray[i])).append("\"").append(",");

        }
        String sub = str2JSON.substring(0, str2JSON.length() - 1) + "}";

        return sub;
    }
}
