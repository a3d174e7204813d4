/*
 * Static helpers for converting between bytes, unsigned ints and uppercase hexadecimal text, plus
 * a splitter that cuts a byte array into chunks of at most 20 bytes. intToHexString produces the
 * digits, and bytesToHexString pads its output to two digits per byte. formatBytes and
 * hexStringToBytes index the same digit table directly.
 */
package com.calretec.action.util;

import android.text.TextUtils;

public class BinaryUtil {

    private static final byte[] hexBytes = "0123456789ABCDEF".getBytes();
    public static String hexChars = "0123456789ABCDEF";
    /**
     * byte与byte相比，java是以signed来比较的。我们需要的是unsigned的。故用int来表示。
     * 当需要对signed byte进行unsigned计算时，我们在计算之前将 byte转化为unsigned的int。
     */
    public static byte intToByte(int b) {
        // Keeps the low 8 bits. For example, 255 and 511 both give (byte) 0xFF, which reads as -1
        // when signed.
        return (byte) (b & 0xFF);
    }

    /**
     * 十六进制字符串转byte，如 "FF" -> (byte) 0xFF
     */
    public static byte parseHexByte(String hex) {
        // Integer.parseInt throws NumberFormatException on non-hex text. Values above 255 are cut
        // to their low byte.
        return intToByte(Integer.parseInt(hex, 16));
    }

    /**
     * 把byte转化为unsigned的 int，这样做可以避免byte为负值，即byte自动转化为int后仍然保持signed
     */
    public static int unsignedByteToInt(byte b) {
        // For example, (byte) -1 gives 255.
        return (int) (b & 0xFF);
    }

    /**
     * 按每块最多20字节分割数组
     */
    public static byte[][] splitIntoChunks(byte[] data) { // every chunk, up to 20 bytes
        int mineLength = 20;

        // 45 bytes gives remainder 5, so 2 full chunks plus one of 5. 40 bytes gives remainder 0,
        // which becomes 20, so exactly 2 chunks. An empty array gives a count of 0 and an empty
        // outer array.
        int lastChunkLength = data.length % mineLength;
        lastChunkLength = lastChunkLength == 0 ? mineLength : lastChunkLength;
        int defaultChunkNumber = (data.length / mineLength) + (lastChunkLength == mineLength ? 0 : 1);
        byte[][] fullBytes = new byte[defaultChunkNumber][];
        for (int i = 0; i < defaultChunkNumber; i++) {
            byte[] foo;
            if (i == defaultChunkNumber - 1) {
                foo = new byte[lastChunkLength];
                // The last chunk takes whatever remains after the full chunks.
                System.arraycopy(data, i * mineLength, foo, 0, data.length - i * mineLength);
            } else {
                foo = new byte[mineLength];
                System.arraycopy(data, i * mineLength, foo, 0, mineLength);
            }
            fullBytes[i] = foo;
        }
        return fullBytes;
    }

    /**
     * 把10进制 转换成16进制
     */
    public static String intToHexString(int src) {
        String strHex = "";

        // Zero is special-cased to "00". Other values get no leading zero, so 10 gives "A" and 255
        // gives "FF". Digits come from repeated % 16 and / 16 and are prepended, offset by 48 for
        // 0-9 or by 55 for A-F.
        if (src == 0) {
            return "00";
        } else {
            while (src != 0) {
                int tempValue = src % 16;
                if (tempValue <= 9 && tempValue >= 0) {
                    tempValue += 48;
                } else {
                    tempValue = tempValue - 10 + 65;
                }
                strHex = (char) tempValue + strHex;

                src = src / 16;
            }
        }
        return strHex;
    }

    /**
     * bytes转换成String
     */
    public static String bytesToString(byte[] bytes) {
        return new String(bytes);
    }

    /**
     * 十六进制字符转换为数值，非十六进制字符返回 -1
     */
    private static byte checkASCIIAToHexCode(char ascCode) {
        // Looks up uppercase digits only, which is why hexStringToBytes uppercases its input
        // first. A character that is not a digit gives -1.
        return (byte) "0123456789ABCDEF".indexOf(ascCode);
    }

    /**
     * 将十六进制字符串转换为字节数组
     */
    public static byte[] hexStringToBytes(String value) {
        byte[] bytes = null;
        if ((value != null) && (!(value.equals("")))) {
            value = value.toUpperCase();
            // A final odd character is ignored, so "ABC" gives the single byte 0xAB. Null or empty
            // input returns null, not an empty array.
            int size = value.length() / 2;
            char[] arrayOfChar = value.toCharArray();
            bytes = new byte[size];
            for (int i = 0; i < size; ++i) {
                int j = i * 2;
                int k = checkASCIIAToHexCode(arrayOfChar[j]) << 4;
                byte b = (byte) (k | checkASCIIAToHexCode(arrayOfChar[(j + 1)]));
                bytes[i] = b;
            }
        }
        return bytes;
    }

    public static String formatBytes(byte[] bytes) {
        String content = "";
        if (bytes == null) {
            LogUtil.debug("bytes == null");
            return content;
        } else {
            content = "[ ";
            for (int i = 0; i < bytes.length; i++) {
                // Each byte becomes two digits and a space, wrapped in brackets, so {0x0A, 0xFF}
                // gives "[ 0A FF ]". Null input is logged and gives an empty string.
                content += String.valueOf(hexChars.charAt((bytes[i] & 0xf0) >> 4));
                content += String.valueOf(hexChars.charAt(bytes[i] & 0xf));
                content += " ";
            }
            content += "]";
            return content;
        }
    }

    /**
     * 字节数组转十六进制字符串
     */
    public static String bytesToHexString(byte[] value) {
        String[] arrayOfString = new String[value.length];
        for (int i = 0; i < value.length; ++i) {
            int j = value[i] & 0xFF;
            arrayOfString[i] = intToHexString(j);

            // A single digit gets a leading zero (0x05 becomes "05"), and the parts are joined
            // with no separator.
            if (arrayOfString[i].length() < 2) {
                arrayOfString[i] = "0" + arrayOfString[i];
            }
        }
        return TextUtils.join("", arrayOfString);
    }
}
