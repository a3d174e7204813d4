/*
 * Resolves file paths for the app, formats byte counts for display, and extracts a zip archive
 * into a folder. unzip opens the archive with GBK entry names and maps each entry under the target
 * folder. Before writing an entry it calls isWithinDir, and it skips any entry whose canonical
 * path leaves that folder. PATH holds folder paths computed once from the application instance.
 */
package com.calretec.action.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.calretec.action.application.EJYApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class FileUtil {

	/** Folders the app writes its own files to. */
	public static class PATH {
		/** Pictures the app saves to share or upload: QR codes, feedback pictures. */
		public static final String baseDir = EJYApplication.getInstance().getExternalFilesDir(null).getAbsolutePath() + File.separator;
		/** Cache folder of the web views. */
		public static final String CACHE = EJYApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator + "webview";
		/**
		 * Fixed names for indexes 0 to 2. Like the paths above, these are set when PATH is first
		 * touched, which calls EJYApplication.getInstance(), so the application must exist by
		 * then.
		 */
		public static final String[] feedbackImageNames = {"feedback_image_0.png", "feedback_image_1.png", "feedback_image_2.png"};
	}

	/**
	 * The file path behind a file:// or content:// uri, or null when it has none.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		// A file uri already carries the path, so no query is made; the scheme match ignores case.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Any other uri is queried for the DATA column and the first row's value is used. A null
		// cursor or an empty result leaves path null, and the cursor is closed whenever one was
		// returned.
		Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * 把字节数转为对应的字节数（可带单位，自适应）
	 * 
	 * @param size
	 *            字节数
	 * @return 对应的字节数
	 */
	public static String formatFileSize(long size) {
		LogUtil.debug("HttpUtil","------------before formatFileSize " + size);
		String fileSizeString = "";
		// Output always has two decimals and uses the default locale's symbols. The suffix is
		// picked by thresholds 1024, 2^20 and 2^30: 1536 gives 1536/1024 = 1.5, shown as "1.50K",
		// while 1023 stays "1023.00B".
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			fileSizeString = df.format((double) size) + "B";
		} else if (size < 1048576) {
			fileSizeString = df.format((double) size / 1024.0) + "K";
		} else if (size < 1073741824) {
			fileSizeString = df.format((double) size / 1048576.0) + "M";
		} else {
			fileSizeString = df.format((double) size / 1073741824.0) + "G";
		}
		LogUtil.debug("HttpUtil","------------after formatFileSize " + fileSizeString);
		return fileSizeString;
	}


	/**
	 * 解压文件
	 * 
	 * @param path
	 *            压缩文件所在目录，也是解压目录
	 * @param fileName
	 *            压缩文件名
	 * @return 是否解压出文件
	 */
	public static boolean unzip(String path, String fileName) {
		boolean isCreated = false;
		if (TextUtils.isEmpty(path)) {
			return isCreated;
		}
		if (TextUtils.isEmpty(fileName)) {
			return isCreated;
		}
		ZipFile zipFile = null;
		try {
			File file = new File(path);
			// 如果文件夹不存在则创建
			if (!file.exists()) {
				file.mkdirs();
			}
			zipFile = new ZipFile(path + File.separator + fileName, "GBK");// 防止中文目录，乱码
			Enumeration<?> emu = zipFile.getEntries();
			// This is the root every extracted path must stay inside: the canonical parent of path
			// plus "_". With path "/sdcard/out/" the root is "/sdcard/out". Without the trailing
			// slash, "/sdcard/out" becomes "/sdcard/out_", whose parent is "/sdcard".
			String baseDir = new File(path.replaceAll("\\*", "\\/") + "_").getCanonicalFile().getParent();
			while (emu.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) emu.nextElement();
				// Entry names are appended with no separator, so path is expected to end with '/'.
				// For example, "a/b.txt" under "/sdcard/out/" gives "/sdcard/out/a/b.txt".
				String str = path + entry.getName();
				str = str.replaceAll("\\*", "\\/"); // 修正解压文件名出错
				// A name such as "../x" resolves to "/sdcard/x", which is outside "/sdcard/out",
				// so it is skipped without failing the whole unzip.
				if (!isWithinDir(baseDir, str)) {
					LogUtil.debug("HttpUtil", "skip zip entry: " + entry.getName());
					continue;
				}
				// 定义上级目录（目录条目以'/'结尾，此时即为该目录本身）
				File parent = new File(str.substring(0, str.lastIndexOf('/')));
				// 如果上级目录不存在则创建
				if (!parent.exists()) {
					parent.mkdirs();
				}
				file = new File(str);
				// Directory entries end with '/', so the mkdirs above has already created them and
				// nothing is written.
				if (file.isDirectory()) {
					continue;
				}
				System.out.println(str);
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = null;
				try {
					out = new FileOutputStream(str);
					byte[] by = new byte[1024];
					int c;
					// Each pass copies up to 1024 bytes; read returns -1 at the end of the entry,
					// which ends the loop.
					while ((c = in.read(by)) > 0) {
						out.write(by, 0, c);
					}
				} finally {
					// The nested finally closes the entry stream first and still closes the output
					// if that close throws.
					try {
						in.close();
					} finally {
						if (out != null) {
							out.close();
						}
					}
				}
				// This is set after each written file, so the result is true once any regular file
				// is extracted. An archive with only directories or only skipped entries gives
				// false.
				isCreated = true;
			}
		} catch (Exception e) {
			LogUtil.debug("HttpUtil",e.getMessage());
			e.printStackTrace();
			// Any failure reports false, even if files were already written; those files are left
			// on disk.
			isCreated = false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return isCreated;
	}

	/**
	 * Canonical paths resolve '..' and symlinks before comparing. The separator added to the
	 * prefix keeps "/sdcard/outer" from matching the root "/sdcard/out".
	 */
	private static boolean isWithinDir(String baseDir, String target) throws IOException {
		String dest = new File(target).getCanonicalPath();
		String prefix = baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator;
		return dest.equals(baseDir) || dest.startsWith(prefix);
	}
}
