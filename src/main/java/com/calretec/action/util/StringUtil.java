/*
 * String helpers for emptiness tests, building and parsing JSON and URL parameters, phone and
 * password checks, display formatting and IPv4 conversion. The empty and blank tests take any
 * number of values and fail as soon as one value fails. Several other helpers pass null through
 * nullToEmpty or these tests, so that null input yields "" or a default value instead of an
 * exception. JSON failures are logged through LogUtil and answered with an unchanged or partial
 * result.
 */
package com.calretec.action.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public class StringUtil {

    /**
     * Eleven digits: a 1, then 3 to 9, then nine more digits.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");
    /** 只含字母和数字，并且两者都有 */
    private static final Pattern LETTER_DIGIT = Pattern.compile("^(?=.*[0-9])(?=.*[A-Za-z])[0-9A-Za-z]+$");

    /**
     * 任一值为 null 或 "" 时返回 true；不传值时也返回 true。
     */
    public static boolean isEmpty(CharSequence... values) {
        // A null array and a call with no arguments both count as empty; a single null String
        // argument arrives as a one-element array and is caught by the loop.
        if (values == null || values.length == 0) {
            return true;
        }
        for (CharSequence value : values) {
            if (value == null || value.length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 所有值都非空时返回 true。
     */
    public static boolean isNotEmpty(CharSequence... values) {
        return !isEmpty(values);
    }

    /**
     * 任一值为 null、"" 或只含空白时返回 true。
     */
    public static boolean isBlank(CharSequence... values) {
        if (values == null || values.length == 0) {
            return true;
        }
        for (CharSequence value : values) {
            // trim drops only characters up to U+0020, so other whitespace characters count as
            // content.
            if (value == null || value.toString().trim().length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 所有值都含有非空白字符时返回 true。
     */
    public static boolean isNotBlank(CharSequence... values) {
        return !isBlank(values);
    }

    /** null 转为 "" */
    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /** Keeps account as the one the next login screen offers. */
    public static void store(String account) {
        SPUtil.put("LAST_LOGON_IN_ACCOUNT", (Object) account);
    }

    /** value 为空时返回 defaultValue */
    public static String defaultIfEmpty(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    /** 依次拼接，null 按 "null" 拼接 */
    public static String concat(CharSequence... parts) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (CharSequence part : parts) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    /** 日志用的 key=[value] */
    public static String formatPair(String key, String value) {
        return key + "=[" + value + "]";
    }

    /** 对象转字符串，数组输出其元素 */
    public static String stringify(Object value) {
        if (value instanceof Object[]) {
            // Only object arrays are expanded; an int[] is not an Object[] and prints as
            // String.valueOf gives it, type and hash code.
            return Arrays.deepToString((Object[]) value);
        }
        return String.valueOf(value);
    }

    public static String space() {
        return " ";
    }

    public static String lineSeparator() {
        return "\n";
    }

    public static String generateId() {
        // Yields 32 hex characters, the UUID without its four hyphens.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 由 key, value, key, value ... 生成 JSON 对象字符串，如 {"rootType":"1"}。
     * 多出的一个 key 被忽略，null 值写为 ""。
     */
    public static String toJsonParams(String... keyValues) {
        JSONObject json = new JSONObject();
        if (keyValues != null) {
            // i + 1 < length stops before an unpaired last key: with ("rootType", "1", "x") only
            // rootType is written.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                try {
                    // A later duplicate key overwrites the earlier key's value.
                    json.put(keyValues[i], nullToEmpty(keyValues[i + 1]));
                } catch (JSONException e) {
                    LogUtil.error("HTTP_TAG", e.getMessage());
                }
            }
        }
        return json.toString();
    }

    /** 生成调用网页 JS 函数的地址：javascript:funName(params) */
    public static String buildJsCall(String funName, String params) {
        return "javascript:" + funName + "(" + nullToEmpty(params) + ")";
    }

    /**
     * 解析 url 中 ? 后面的参数，保持顺序；值按 UTF-8 解码。
     */
    public static LinkedHashMap<String, String> parseUrlParams(String url) {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Without a '?' there is no query, and an empty map comes back.
        if (isEmpty(url) || url.indexOf('?') < 0) {
            return params;
        }
        String query = url.substring(url.indexOf('?') + 1);
        // The fragment is cut off so it does not end up in the last value: "page?id=5#top" gives
        // id=5.
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // A pair without '=' becomes a key with an empty value; keys are taken as they are,
            // without decoding.
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder also turns '+' into a space; "name=a%20b" gives "a b". A malformed
                // escape leaves the raw value in place.
                value = URLDecoder.decode(value, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
            }
            // A repeated key keeps its first position in the map but takes the last value.
            params.put(key, value);
        }
        return params;
    }

    /** 在 json 字符串中写入 key；json 无法解析时原样返回 */
    public static String setJsonValue(String json, String key, String value) {
        try {
            // A blank input starts a new object; any other input must parse as one JSON object, or
            // the catch below returns it unchanged.
            JSONObject object = isBlank(json) ? new JSONObject() : new JSONObject(json);
            object.put(key, value);
            return object.toString();
        } catch (JSONException e) {
            LogUtil.error("HTTP_TAG", e.getMessage());
            return json;
        }
    }

    /** 以 http:// 或 https:// 开头 */
    public static boolean isHttpUrl(String text) {
        if (text == null) {
            return false;
        }
        String lower = text.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** 空地址或非 http(s) 地址（如 about:blank）不能作为页面地址保存 */
    public static boolean isUnusableUrl(String url) {
        return !isHttpUrl(url);
    }

    /** 11 位手机号 */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE_NUMBER.matcher(phone).matches();
    }

    /** 字母加数字的组合（长度由调用方检查） */
    public static boolean isValidPassword(String password) {
        // The lookaheads demand at least one digit and one ASCII letter, and no other character
        // may appear: "abc123" passes, "abcdef" and "abc_123" fail.
        return password != null && LETTER_DIGIT.matcher(password).matches();
    }

    /** 手机号中间四位打码：138****5678 */
    public static String maskPhone(String phone) {
        // Any length other than 11 is returned unchanged, and null as "".
        if (phone == null || phone.length() != 11) {
            return nullToEmpty(phone);
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /** 商城用户名：优先用绑定的手机号，没有时用登录账号 */
    public static String buildShopUserName(String userMobile, String account) {
        // An empty or null userMobile falls back to account, which may itself be null.
        return defaultIfEmpty(userMobile, account);
    }

    /** 带颜色的 html 文本 */
    public static String colorText(String text, String color) {
        return "<font color='" + color + "'>" + nullToEmpty(text) + "</font>";
    }

    /** 字符串的 UTF-8 字节，每个字节取 0..255 */
    public static int[] toIntArray(String text) {
        if (text == null) {
            return new int[0];
        }
        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns Java's signed bytes into 0..255, for example -1 into 255.
            values[i] = bytes[i] & 0xFF;
        }
        return values;
    }

    /** WifiInfo.getIpAddress() 的值（低字节在前）转为 a.b.c.d */
    public static String intToIpAddress(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /** 性别：1 男，2 女，其他 未设置 */
    public static class GenderConvert {
        public static String convert(int sex) {
            switch (sex) {
                case 1:
                    return "男";
                case 2:
                    return "女";
                default:
                    return "未设置";
            }
        }
    }
}
