/*
 * Wraps Gson and org.json for parsing text. It can parse text into objects, read one value by key
 * along a path of nested objects, and check whether text is JSON. getString and getJsonString
 * first rewrite the text with normalizeJson, so JSON stored inside string values is read as nested
 * objects.
 */
package com.calretec.action.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class JsonUtil {

	/**
	 * Returns null instead of throwing when Gson reports a syntax error; other runtime exceptions
	 * still propagate.
	 */
	public static <T> T parseObject(String jsonString, Class<T> clazz) {
		Gson gson = new Gson();
		T t = null;
		try {
			t = gson.fromJson(jsonString, clazz);
		} catch (JsonSyntaxException e) {
			LogUtil.error("HttpUtil", jsonString + "\n 不是合法的json格式的数据");
			e.printStackTrace();
		}
		return t;
	}

	/**
	 * @param info
	 *            数据
	 * @param key
	 *            需要取的值的key
	 * @param type
	 *            逐级进入的节点key
	 * @return 返回key所在节点的值
	 */
	public static String getJsonString(String info, String key, String... type) {
		if (StringUtil.isBlank(info)) {
			return null;
		}
		String result = normalizeJson(info);
		String str = "";
		try {
			// Each path key must name a nested object. A missing key or any parse error is logged
			// and leaves the result as "".
			JSONObject jsonObject = new JSONObject(result);
			if (StringUtil.isNotEmpty(type)) {
				for (String arrary : type) {
					jsonObject = jsonObject.getJSONObject(arrary);
				}
			}
			str = jsonObject.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error("HttpUtil", StringUtil.nullToEmpty(result) + "\n" + e.getMessage());
		}
		return str;
	}

	/**
	 * 是否可以转为json对象
	 * 
	 * @param json
	 * @return
	 */
	public static boolean isValidJson(String json) {

		try {
			@SuppressWarnings("deprecation")
			JsonParser parser = new JsonParser();
			parser.parse(json);
		} catch (JsonParseException e) {
			LogUtil.debug("HttpUtil", "bad json: " + json);
			return false;
		}
		return true;
	}

	/**
	 * json 转对象；不是合法 json 时返回 null。
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		return parseObject(json, clazz);
	}

	/**
	 * 取 key 的值（非字符串的值转为字符串）。path 为逐级进入的节点 key，如
	 * getString(json, "versionAfter", "data") 取 data.versionAfter；path 为空或含空串时取顶层。
	 * json 为空时返回 null，取不到时返回 ""。
	 */
	public static String getString(String json, String key, String... path) {
		return getJsonString(json, key, path);
	}

	/**
	 * 是否为 json 对象或数组（isValidJson 也接受单个字符串、数字等）。
	 */
	public static boolean isJson(String json) {
		if (json == null) {
			return false;
		}
		String text = json.trim();
		// Trimming first lets text with leading whitespace pass the prefix check.
		return (text.startsWith("{") || text.startsWith("[")) && isValidJson(text);
	}

	public static String toJson(Object object) {
		return new Gson().toJson(object);
	}

	/**
	 * Drops the quotes around embedded objects and arrays and then unescapes quotes, so
	 * {"data":"{\"a\":1}"} becomes {"data":{"a":1}}.
	 */
	private static String normalizeJson(String jsonStr) {

		return jsonStr.replace("\"[", "[").replace("]\"", "]").replace("\"{", "{").replace("}\"", "}").replace("\\\"", "\"");
	}
}
