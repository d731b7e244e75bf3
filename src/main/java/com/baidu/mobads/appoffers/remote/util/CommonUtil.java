/*
 * Static helpers shared across the SDK: MD5 and URL encoding of strings, small string and JSON
 * builders, permission and storage checks, blocking HTTP GETs with 10-second timeouts, and
 * starting the host's proxy activity. md5 and encodeValue log their failures and return an empty
 * string, while the HTTP helpers throw. All requests go through HttpURLConnection, so the JVM
 * proxy properties apply to them.
 */
package com.baidu.mobads.appoffers.remote.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.baidu.mobads.appoffers.remote.OffersManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class CommonUtil {

	/**
	 * lower-case hex MD5 of the text's UTF-8 bytes
	 */
	public static String md5(String text) {
		try {
			// On success the result is 32 hex characters, two for each of the 16 digest bytes.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			Logger.debug(e);
			// A null text also ends here, through the NullPointerException from getBytes.
			return "";
		}
	}

	public static String encodeValue(String value) {
		if (value == null)
			return "";
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			Logger.debug(e);
			return "";
		}
	}

	/**
	 * The separator is appended after every value, so one remains at the end; for example,
	 * appending a then b with & gives a&b&.
	 */
	public static void appendWithSeparator(StringBuilder sb, String value, String separator) {
		sb.append(value).append(separator);
	}

	/**
	 * The separator goes only between parts; for example, join(",", "a", "b") gives a,b, and no
	 * parts give an empty result.
	 */
	public static String join(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(parts[i]);
		}
		return sb.toString();
	}

	public static boolean matches(String a, String b) {
		// Null-safe equality that is false whenever a is null, even if b is also null.
		return a != null && a.equals(b);
	}

	public static boolean isValid(String s) {
		return s != null && s.length() > 0;
	}

	/**
	 * Any result other than PERMISSION_GRANTED gives false.
	 */
	public static boolean isPermissionGranted(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * This only logs when the permission is missing; it neither throws nor asks the user, so
	 * callers carry on either way.
	 */
	public static void checkPermission(Context context, String permission) {
		if (!isPermissionGranted(context, permission)) {
			Logger.error("Permission denied: the host app needs " + permission + " in AndroidManifest.xml");
		}
	}

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getStorageDir(Context context) {
		// Falls back to the app's private files directory when external storage is not mounted,
		// for example when its state is MEDIA_REMOVED.
		return isSdCardAvailable() ? Environment.getExternalStorageDirectory() : context.getFilesDir();
	}

	public static HttpURLConnection openConnection(Context context, String url, int connectTimeout,
			int readTimeout) throws IOException {
		// openConnection does not connect yet. Both timeouts are in milliseconds; the read timeout
		// applies to each read.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return connection;
	}

	/**
	 * the body of a GET; throws when the request fails
	 */
	public static String fetchContent(Context context, String url) throws IOException {
		// For an error status (400 or above), getInputStream throws an IOException, which reaches
		// the caller after the finally block disconnects.
		HttpURLConnection connection = openConnection(context, url, 10000, 10000);
		try {
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int count;
			// Reads in 2 KB chunks until read returns -1, and keeps the whole body in memory.
			while ((count = is.read(buffer)) != -1)
				out.write(buffer, 0, count);
			is.close();
			// The bytes are decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * a GET whose body is dropped
	 */
	public static void sendRequest(Context context, String url) throws IOException {
		fetchContent(context, url);
	}

	/**
	 * starts the host's activity, which runs OffersActivity
	 */
	public static void startActivity(Context context, Intent intent) {
		// The target is OffersActivity in the proxy package, so the host must declare that
		// activity; any component already set on the intent is replaced.
		intent.setClassName(context, OffersManager.getProxyPackName() + ".OffersActivity");
		// A context that is not an activity has no task to join, and Android requires
		// FLAG_ACTIVITY_NEW_TASK when starting from such a context.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static String getProxyClassName() {
		return OffersManager.getProxyPackName() + ".OffersManager";
	}

	/**
	 * Each row becomes a nested array; for example, rows {a,b} and {c} give [["a","b"],["c"]].
	 */
	public static JSONArray toJsonString(List<String[]> rows) {
		JSONArray array = new JSONArray();
		for (String[] row : rows) {
			JSONArray item = new JSONArray();
			for (String value : row)
				item.put(value);
			array.put(item);
		}
		return array;
	}

	public static JSONArray toJsonString(double[] values) throws JSONException {
		// A null input returns null rather than an empty array. JSONArray.put(double) throws for
		// NaN or infinite values.
		if (values == null)
			return null;
		JSONArray array = new JSONArray();
		for (double value : values)
			array.put(value);
		return array;
	}

	/**
	 * a javascript: URL is percent-decoded, so a literal % is written as %25;
	 * FireEventTask escapes the string literal itself
	 */
	public static String escapeForScript(String s) {
		// For example, "50% off" becomes 50%25 off, which URL decoding turns back into 50% off.
		return s.replace("%", "%25");
	}
}
