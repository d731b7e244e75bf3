/*
 * Forwards native load results to the manager's host callback by posting a message-building task
 * to the manager's mainHandler.
 */
package com.baidu.mobads.appoffers.remote.data;

import java.util.List;

class CallbackLoadAdListener implements NativeManager.NativeLoadAdListener {
	final NativeManager manager;

	CallbackLoadAdListener(NativeManager manager) {
		this.manager = manager;
	}

	public void onNativeLoad(List<? extends NativeResponse> responses) {
		// The callback is checked when the task is posted. If it is null, the result is dropped,
		// and the posted task reads manager.callback again when it runs.
		if (this.manager.callback != null) {
			this.manager.mainHandler.post(new NativeLoadMessageTask(this, responses));
		}

	}

	public void onNativeFail(String reason) {
		if (this.manager.callback != null) {
			this.manager.mainHandler.post(new NativeFailMessageTask(this, reason));
		}

	}
}
