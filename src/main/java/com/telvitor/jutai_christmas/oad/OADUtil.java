/*
 * Fetches the server's latest firmware release, downloads its two image files into the app's files
 * folder and records the result in default shared preferences. getFirmwareRevisionFromServer posts
 * the checksum, parses the reply with FwRevisionInfo and starts DownloadThread. That thread stores
 * "pathA#pathB" only when both files land, and FwUpgradeDialog reads the string back through
 * getOADFilepath. isUpgrade compares the stored server version with a light's version and also
 * requires the stored paths.
 */
package com.telvitor.jutai_christmas.oad;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvitor.jutai_christmas.util.Ulog;
import com.telvitor.jutai_christmas.util.VolleyUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class OADUtil {
	private static final String TAG = "OADUtil";
	private static final String CHECKSUM = "YOUR_CHECKSUM";
	private static final String URL_BASE = "http://api.oad-server.example/index.php";
	private static final String URL_FIRMWARE_REVISION = URL_BASE + "?g=Api&m=User&a=Bluetoothversion&";

	private OADUtil() {
	}

	public static void getFirmwareRevisionFromServer(final Context context) {
		final Object volleyCancelTag = new Object();
		HashMap<String, String> params = new HashMap<>();
		params.put("checksum", CHECKSUM);
		final VolleyUtil volleyUtil = new VolleyUtil(context);
		volleyUtil.postStringRequest(volleyCancelTag, getServerUrl(context), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Ulog.i(TAG, "onResponse() - " + response);

				// A reply that fails to parse leaves the stored version and paths untouched.
				FwRevisionInfo info = FwRevisionInfo.parseFromJson(response);
				if (info != null) {
					info.checksum = CHECKSUM;
					// The version name is stored before the downloads finish, so isUpgrade also
					// waits on the path preference.
					saveServerFwVersion(context, info.versionName);
					new DownloadThread(context, info).start();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Ulog.e(TAG, "onErrorResponse() - " + error.getMessage());
				volleyUtil.cancel();
			}
		}, params);
	}

	private static class DownloadThread extends Thread {
		Context context;
		FwRevisionInfo info;

		DownloadThread(Context context, FwRevisionInfo info) {
			this.context = context;
			this.info = info;
		}

		@Override
		public void run() {
			// Clears the stored paths first, so isUpgrade returns false and the dialog finds no
			// old pair while new files download; a null value removes the key.
			saveOADFilepath(context, null);
			String workDir = context.getFilesDir().getAbsolutePath();
			// Expects "urlA#urlB"; index 0 becomes image A.
			String[] urlArr = info.downloadUrl.split("#");	// download url A #，download url B
			info.savedPathA = download(workDir, urlArr[0]);
			info.savedPathB = download(workDir, urlArr[1]);
			// save OAD file path
			if (info.savedPathA != null && info.savedPathB != null) {
				// If either download fails, the key stays cleared from the start of run.
				saveOADFilepath(context, info.savedPathA + "#" + info.savedPathB);
			}
		}
	}

	/**
	 * Returns the saved file's path, or null on a non-200 reply, a refused name or any exception.
	 */
	private static String download(String folder, String url) {
		String filePath = null;
		HttpURLConnection connection = null;
		try {
			URL httpUrl = new URL(url);
			connection = (HttpURLConnection) httpUrl.openConnection();  // 获取连接
			connection.connect();
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				String fname = url.substring(url.lastIndexOf('/') + 1);
				String disposition = connection.getHeaderField("Content-Disposition");
				if (disposition != null) {
					int idx = disposition.indexOf("filename=");
					if (idx != -1) {
						// A Content-Disposition header holding filename= overrides the URL's last
						// path segment; everything after those nine characters is used as the
						// name.
						fname = disposition.substring(idx + 9);
					}
				}
				// Drops any directory part, e.g. a/b/img.bin becomes img.bin.
				fname = new File(fname).getName();
				Ulog.i(TAG, "文件名：" + fname);
				byte[] data = readInputStream(connection.getInputStream());  // 获取字节数组
				File imageFolder = new File(folder);
				if (!imageFolder.exists()) {
					imageFolder.mkdirs();
				}
				File target = new File(imageFolder, fname);
				String folderPath = imageFolder.getCanonicalPath();
				// The resolved target must sit inside the work folder; a name such as .. resolves
				// to the folder's parent and is refused.
				if (!target.getCanonicalPath().startsWith(folderPath + File.separator)) {
					Ulog.e(TAG, "download() - invalid file name: " + fname);
					return null;
				}
				filePath = imageFolder.getPath() + "/" + fname;
				File file = new File(filePath);
				FileOutputStream fos = new FileOutputStream(file);  // 获取文件输出流
				try {
					fos.write(data);     // 将字节数组写入文件
				} finally {
					fos.close();
				}
				Ulog.i(TAG, "文件已下载：" + filePath);
			} else {
				Ulog.e(TAG, "download() - rspCode = " + responseCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Also covers a failed write after filePath was set, so that failure returns null
			// rather than the path.
			filePath = null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return filePath;
	}

	/**
	 * Reads to end of stream in 1024-byte chunks and returns the whole body held in memory; it
	 * closes the stream it is given.
	 */
	private static byte[] readInputStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];   // 创建存储空间
		int len;
		while ((len = inputStream.read(buffer)) != -1) {           // 循环取出字节数据
			bos.write(buffer, 0, len);
		}
		bos.close();
		inputStream.close();
		return bos.toByteArray();
	}

	private static void saveServerFwVersion(Context context, String fwVersion) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fw_version_string", fwVersion).apply();
	}

	public static String getServerFwVersion(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("fw_version_string", null);
	}

	private static void saveOADFilepath(Context context, String oadFilepath) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("oad_filepath", oadFilepath).apply();
	}

	public static String getOADFilepath(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("oad_filepath", null);
	}

	/**
	 * The firmware server's version request URL: the setting "fw_server_url", else the default.
	 */
	private static String getServerUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("fw_server_url", URL_FIRMWARE_REVISION);
	}

	/**
	 * True when the server's version is newer than the light's and both images are downloaded.
	 * Versions compare by their numbers in order, e.g. V1.1.2 is newer than V1.1.1.
	 */
	public static boolean isUpgrade(Context context, String version) {
		String serverVersion = getServerFwVersion(context);
		if (serverVersion == null || getOADFilepath(context) == null) {
			return false;
		}
		// Each run of non-digits becomes one space, so "V1.1.2" gives [1, 1, 2], and a string with
		// no digits gives one empty part, which is read as 0.
		String[] server = serverVersion.replaceAll("[^0-9]+", " ").trim().split(" ");
		String[] light = version.replaceAll("[^0-9]+", " ").trim().split(" ");
		for (int i = 0; i < server.length; i++) {
			int s = server[i].isEmpty() ? 0 : Integer.parseInt(server[i]);
			// The loop walks the server parts only: missing light parts count as 0, and extra
			// light parts are ignored, e.g. server 1.1 against light 1.1.5 is equal and not an
			// upgrade.
			int l = i < light.length && !light[i].isEmpty() ? Integer.parseInt(light[i]) : 0;
			if (s != l) {
				return s > l;
			}
		}
		return false;
	}
}
