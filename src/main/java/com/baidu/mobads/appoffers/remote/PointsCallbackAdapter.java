/*
 * Adapts points results for a Handler.Callback. Each result becomes a JSON object with one field,
 * which is wrapped by OffersManager.buildMessage and handed to handleMessage on the calling
 * thread.
 */
package com.baidu.mobads.appoffers.remote;

import android.os.Handler;

import com.baidu.mobads.appoffers.remote.util.Logger;

import org.json.JSONObject;

/**
 * hands each points result to the host's callback as a message named after the listener method
 */
class PointsCallbackAdapter implements PointResponseHandler.ResponseHandlerListener {
	final Handler.Callback callback;

	PointsCallbackAdapter(Handler.Callback callback) {
		this.callback = callback;
	}

	public void getPointSuccess(int point) {
		send("getPointSuccess", "point", point);
	}

	public void getPointFailed(String desc) {
		send("getPointFailed", "desc", desc);
	}

	private void send(String method, String name, Object value) {
		try {
			// For example, getPointSuccess(18) sends method getPointSuccess with {"point":18}. Any
			// exception, including one thrown by the host callback, is only logged.
			String json = new JSONObject().put(name, value).toString();
			callback.handleMessage(OffersManager.buildMessage(method, json));
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
}
