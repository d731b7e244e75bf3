/*
 * Runnable that packs a list of native ads into one message for the host callback. The list itself
 * goes in obj, and the bundle holds method onNativeLoad and p_jsonInfo, a JSON object that wraps
 * each ad's info object in one array.
 */
package com.baidu.mobads.appoffers.remote.data;

import android.os.Bundle;
import android.os.Message;

import com.baidu.mobads.appoffers.remote.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeLoadMessageTask implements Runnable {
	final CallbackLoadAdListener outer;
	final List responses;

	NativeLoadMessageTask(CallbackLoadAdListener outer, List responses) {
		this.outer = outer;
		this.responses = responses;
	}

	public void run() {
		try {
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("method", "onNativeLoad");
			message.obj = this.responses;
			JSONObject allJson;
			if (this.responses != null && this.responses.size() != 0) {
				try {
					allJson = new JSONObject();
					JSONArray array = new JSONArray();

					for (int i = 0; i < this.responses.size(); ++i) {
						JSONObject adInfoJson = ((NativeResponse) this.responses.get(i))
								.createAdInfoJson();
						array.put(adInfoJson);
					}

					// The array is stored under the empty key, so two ads give {"":[{...},{...}]}.
					allJson.put("", array);
					bundle.putString("p_jsonInfo", allJson.toString());
				} catch (Exception e) {
					Logger.debug(e);
				}
			} else {
				// A null or empty list sends the empty object {}.
				bundle.putString("p_jsonInfo", "{}");
			}

			message.setData(bundle);
			this.outer.manager.callback.handleMessage(message);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
}
