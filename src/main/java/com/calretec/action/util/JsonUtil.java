package com.calretec.action.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class JsonUtil {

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
		if (StringUtil.isEmptyOrBlank(info)) {
			return null;
		}
		String result = normalizeJson(info);
		String str = "";
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (StringUtil.isAllBlank(type)) {
				for (String arrary : type) {
					jsonObject = jsonObject.getJSONObject(arrary);
				}
			}
			str = jsonObject.getString(key);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error("HttpUtil", StringUtil.emptyIfBlank(result) + "\n" + e.getMessage());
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

	private static String normalizeJson(String jsonStr) {

		return jsonStr.replace("\"[", "[").replace("]\"", "]").replace("\"{", "{").replace("}\"", "}").replace("\\\"", "\"");
	}
}
