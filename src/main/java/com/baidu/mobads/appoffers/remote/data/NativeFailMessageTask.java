/*
 * Runnable that sends a native load failure to the manager's host callback as a message whose
 * bundle holds method onNativeFail and p_reason.
 */
package com.baidu.mobads.appoffers.remote.data;

import android.os.Bundle;
import android.os.Message;

import com.baidu.mobads.appoffers.remote.util.Logger;

class NativeFailMessageTask implements Runnable {
	final CallbackLoadAdListener outer;
	final String reason;

	NativeFailMessageTask(CallbackLoadAdListener outer, String reason) {
		this.outer = outer;
		this.reason = reason;
	}

	public void run() {
		try {
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("method", "onNativeFail");
			bundle.putString("p_reason", this.reason);
			message.setData(bundle);
			// This runs on whichever handler the task was posted to, and any exception from the
			// host callback is only logged.
			this.outer.manager.callback.handleMessage(message);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
}
