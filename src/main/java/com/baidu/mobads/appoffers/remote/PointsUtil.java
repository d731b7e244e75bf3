/*
 * Singleton helper for one named SharedPreferences file, a cached device MAC address, and the
 * token used in point signatures. getMacFromOSOrSP prefers the MAC that DeviceManager reports and
 * persists it Base64-encoded whenever it differs from the cache. If none is reported, it falls
 * back to the cache and then to the stored value. getToken encrypts a fixed seed with a fixed key
 * and IV through CipherUtil, hex-encodes the result and returns null on failure.
 */
package com.baidu.mobads.appoffers.remote;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.mobads.appoffers.remote.util.Base64Codec;
import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

public class PointsUtil {

	private String spName = "89438CB21161B4222CE47F9AD5AC0A2E";
	private String tokenSeed = "SDLKJDFSDK2J3L2J32J4NH2323I23K2";
	private String tokenKey = "2DDC314232335B3287A6576EA9F";

	private String macKey = "1928347923B4222CE47F9AD5AC0A2E";
	private String tokenIv = "bdmobads";
	
	/**
	 * Static, so the cached value is shared by all callers for the life of the process.
	 */
	private static String cachedMac;

	private static volatile PointsUtil instance;

	public String getLocalMacAddress(Context context) {
		return DeviceManager.getLocalMacAddress(context);
	}

	private String readMacFromSP(Context context) {
		String mac = null;
		try {
			String sp_mac = getSP(context).getString(macKey, null);
			// Any decoding or read failure is logged and yields null.
			mac = Base64Codec.decodeString(sp_mac);
		} catch (Exception e) {
			Logger.debug(e);
		}

		return mac;
	}

	protected void saveMacToSP(Context context, String mac) {
		try {
			SharedPreferences.Editor editor = getSPEditor(context);
			editor.putString(macKey, Base64Codec.encode(mac));
			editor.commit();
			cachedMac = mac;
		} catch (Exception e) {
			Logger.debug(e);
		}
	}

	/**
	 * Double-checked locking on a volatile field, so at most one instance is created even with
	 * concurrent first calls.
	 */
	public static PointsUtil getInstance() {
		if (instance == null) {
			synchronized (PointsUtil.class) {
				if (instance == null) {
					instance = new PointsUtil();
				}
			}
		}
		return instance;
	}

	public String getMacFromOSOrSP(Context context) {
		String mac = this.getLocalMacAddress(context);
		// The string "null" is treated the same as a missing address.
		if (CommonUtil.isValid(mac) && !"null".equals(mac)) {
			if (!CommonUtil.matches(mac, cachedMac)) {
				cachedMac = mac;
				this.saveMacToSP(context, mac);
				// mac save to local
			}

		} else {
			// Stored preferences are read only when the cache is empty, so the file is not reread
			// on every call without a reported MAC.
			if (!CommonUtil.isValid(cachedMac)) {
				// read saved mac
				cachedMac = this.readMacFromSP(context);

			}
			return cachedMac;
		}
		return mac;
	}

	public SharedPreferences getSP(Context context) {
		return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor getSPEditor(Context context) {
		return getSP(context).edit();
	}

	/**
	 * Recomputed on each call; PointResponseHandler uses it as the third part of the signature
	 * input.
	 */
	protected String getToken() {
		String token = null;
		try {
			byte[] ivBytes = tokenIv.getBytes();
			byte[] seed = tokenSeed.getBytes();
			byte[] resultBytes = CipherUtil.encrypt(seed, tokenKey, ivBytes);
			token = CipherUtil.toHex(resultBytes);
		} catch (Exception e) {
			Logger.warn(e);
		}
		return token;
	}

}
