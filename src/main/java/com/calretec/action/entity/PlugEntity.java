/*
 * Plugin records in two forms. DataEntity is the server's plugin description, parsed by Gson.
 * DBEntity is a local record of a plugin download with its progress and state. DBEntity derives a
 * file name from the last path segment of its URL and an unzip folder name from that file name,
 * logging both.
 */
package com.calretec.action.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.calretec.action.json.ResponseResult;
import com.calretec.action.util.FileUtil;
import com.calretec.action.util.LogUtil;

public class PlugEntity extends ResponseResult {
	@SerializedName(value = "data")
	public DataEntity data;

	public static class DataEntity {
		@SerializedName(value = "versionName")
		public String versionName;
		@SerializedName(value = "pluginUrl")
		public String pluginUrl;
		@SerializedName(value = "pluginSize")
		public int pluginSize;
		@SerializedName(value = "unzipDir")
		public String unzipDir;
		@SerializedName(value = "uuid")
		public String uuid;
	}

	public static class DBEntity {

		public String uuid;
		public String version;
		public long size;
		public int downloadedProgress;
		public int state;
		public String url;
		public String imageUrl;

		public String getFileName() {
			String result = "";
			if (!TextUtils.isEmpty(url)) {
				// With no slash, lastIndexOf gives -1 and the whole URL becomes the name. For
				// example, "a/b/plugin.zip" gives "plugin.zip", and a null or empty url gives "".
				int beginIndex = url.lastIndexOf("/");
				int endIndex = url.length();
				result = url.substring(beginIndex + 1, endIndex);
			}

			LogUtil.debug("HttpUtil", "fileName = " + result);
			return result;
		}

		public String getUnzipDirectoryName() {
			String result = "";
			String fileName = getFileName();
			// Only the last extension is stripped: "plugin.v2.zip" gives "plugin.v2". A name
			// without a dot gives an empty string.
			if (!TextUtils.isEmpty(fileName) && fileName.contains(".")) {
				int endIndex = fileName.lastIndexOf(".");
				result = fileName.substring(0, endIndex);
				LogUtil.debug("HttpUtil", "getUnzipDirectoryName = " + result);
			}

			return result;
		}

		public String getVersionText() {
			// A null version is appended as the text "null".
			StringBuilder sb = new StringBuilder("版本");
			sb.append(version).append(", ").append(FileUtil.formatFileSize(size));
			return sb.toString();
		}

		@Override
		public String toString() {
			return "DBEntity{"
					+ "uuid='"
					+ uuid + '\''
					+ ", version='"
					+ version + '\''
					+ ", size="
					+ size
					+ ", downloadedProgress="
					+ downloadedProgress
					+ ", state="
					+ state
					+ ", url='"
					+ url + '\''
					+ ", imageUrl='"
					+ imageUrl + '\''
					+ '}';
		}
	}
}
