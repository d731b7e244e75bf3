/*
 * Runnable that builds the request parameters for the manager's slot through JsInterface, asks the
 * manager's NativeRequest for adCount ads, and then logs a request monitor event for that slot.
 */
package com.baidu.mobads.appoffers.remote.data;

import com.baidu.mobads.appoffers.remote.JsInterface;

import org.json.JSONObject;

class RequestAdTask implements Runnable {
	final NativeManager manager;
	final  int adCount;

	RequestAdTask(NativeManager manager, int adCount) {
		this.manager = manager;
		this.adCount = adCount;
	}

	public void run() {
		JSONObject paramsJson = JsInterface.createJsonOfRequestAdParameters(this.manager.context, this.manager.slotId);
		this.manager.nativeRequest.requestAd(paramsJson, this.adCount);
		// The log is sent on the same thread right after requestAd returns.
		NativeMonitorLog.getInstance(this.manager.context).sendMonitorLog(this.manager.slotId, NativeMonitorLog.STATE_REQUEST);
	}
}
