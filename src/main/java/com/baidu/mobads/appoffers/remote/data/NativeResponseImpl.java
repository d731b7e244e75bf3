/*
 * One native ad built from JSON text. format parses the text, keeps the parsed object for the
 * page, and copies out the fields the SDK acts on. A click logs a monitor event, fills a
 * DownloadInfo from those fields and hands it to NativeDownloadManager, whose listener reports
 * progress, install and failure to the host as bundle messages. An impression only logs a monitor
 * event. Ads sort by points, highest first.
 */
package com.baidu.mobads.appoffers.remote.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.baidu.mobads.appoffers.remote.AppPointRecorder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * one native ad, read from the ad server's JSON with the keys the wall page uses
 */
public class NativeResponseImpl implements NativeResponse, Comparable<NativeResponseImpl> {

	/**
	 * Carries format's inputs: the context used later for logging and downloads, the ad's JSON
	 * text, and the slot id that becomes apid.
	 */
	public static class NativeResponseImplParameter {
		public Context context;
		public String adJson;
		public String slotId;
		public String version;
	}

	private Context context;
	private JSONObject adJson;
	private String apid;
	private String url;
	private String appPackage;
	private String appName;
	private int point;
	private String curl;
	private String adCharge;
	private String clickLogUrl;

	/**
	 * new JSONObject throws JSONException on malformed text. Every field is read with an opt
	 * method, so a missing key gives an empty string, or 0 for po.
	 */
	public static NativeResponseImpl format(NativeResponseImplParameter parameter) throws JSONException {
		NativeResponseImpl impl = new NativeResponseImpl();
		impl.context = parameter.context;
		impl.adJson = new JSONObject(parameter.adJson);
		impl.apid = parameter.slotId;
		impl.url = impl.adJson.optString("url");
		impl.appPackage = impl.adJson.optString("pk");
		impl.point = impl.adJson.optInt("po");
		impl.appName = impl.adJson.optString("name");
		impl.curl = impl.adJson.optString("curl");
		impl.adCharge = impl.adJson.optString("charge");
		impl.clickLogUrl = impl.adJson.optString("clklogurl");
		return impl;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public int getPoint() {
		return point;
	}

	public String getAdCharge() {
		return adCharge;
	}

	public String getApid() {
		return apid;
	}

	public String getClickLogUrl() {
		return clickLogUrl;
	}

	public boolean isAdChargeActive() {
		// A missing charge key also gives false, since optString returns an empty string for it.
		return !TextUtils.isEmpty(adCharge);
	}

	public boolean isDoneInHistory() {
		// True once AppPointRecorder holds a record for this ad's package.
		return AppPointRecorder.hasPoint(context, appPackage);
	}

	@Override
	public JSONObject createAdInfoJson() {
		// Returns the parsed object itself, so a message built from it carries every key the
		// server sent.
		return adJson;
	}

	@Override
	public void handleClick(View view, final Handler.Callback callback) {
		// The click is logged before the download starts; the log is sent on its own thread.
		sendMonitorLog(NativeMonitorLog.STATE_CLICK);
		NativeDownloadManager.DownloadInfo info = new NativeDownloadManager.DownloadInfo();
		info.mDownloadUrl = url;
		info.mCurl = curl;
		info.mAppName = appName;
		info.mAppPackage = appPackage;
		info.mPoint = point;
		// Each download event becomes a message whose bundle holds the method name and at most one
		// extra key. For example, onProgress(40) sends p_progress "40", and onInstalled sends no
		// extra key.
		info.mDownloadListener = new NativeDownloadManager.AppDownloadListener() {
			public void onProgress(int progress) {
				report("onProgress", "p_progress", String.valueOf(progress));
			}

			public void onInstalled() {
				report("onInstalled", null, null);
			}

			public void onFailed(String reason) {
				report("onFailed", "p_reason", reason);
			}

			private void report(String method, String key, String value) {
				// With a null host callback the events are dropped, but the download still runs.
				if (callback == null) {
					return;
				}
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("method", method);
				if (key != null) {
					bundle.putString(key, value);
				}
				message.setData(bundle);
				callback.handleMessage(message);
			}
		};
		NativeDownloadManager.getInstance(context).startDownload(info);
	}

	@Override
	public void recordImpression(View impressionView) {
		sendMonitorLog(NativeMonitorLog.STATE_REQUEST_AVAILABLE);
	}

	private void sendMonitorLog(final String state) {
		// Each log is sent on a new thread, so the caller of handleClick or recordImpression does
		// not wait for it.
		new Thread(new Runnable() {
			public void run() {
				NativeMonitorLog.getInstance(context).sendMonitorLog(NativeResponseImpl.this, state);
			}
		}).start();
	}

	/**
	 * Subtracting this ad's points from the other's orders ads by descending points. For example,
	 * this ad at 10 against one at 25 gives 25 - 10 = 15, which is positive, so the 25-point ad
	 * sorts first.
	 */
	@Override
	public int compareTo(NativeResponseImpl other) {
		// more points first
		return other.point - point;
	}
}
