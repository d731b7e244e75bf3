/*
 * Connects a native ad request to its NativeManager: a successful response body goes to
 * handleResponse, and a failure message goes to the manager's listener as onNativeFail.
 */
package com.baidu.mobads.appoffers.remote.data;

class AdResponseListener implements NativeRequest.RequestAdListener {
	final NativeManager manager;

	AdResponseListener(NativeManager manager) {
		this.manager = manager;
	}

	public void onSuccess(String response) {
		this.manager.handleResponse(response);
	}

	public void onFailed(String msg) {
		this.manager.listener.onNativeFail(msg);
	}
}
