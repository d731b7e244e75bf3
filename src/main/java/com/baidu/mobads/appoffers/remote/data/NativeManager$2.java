package com.baidu.mobads.appoffers.remote.data;

class NativeManager$2 implements NativeRequest.RequestAdListener {
	final NativeManager manager;

	NativeManager$2(NativeManager manager) {
		this.manager = manager;
	}

	public void onSuccess(String response) {
		this.manager.handleResponse(response);
	}

	public void onFailed(String msg) {
		this.manager.listener.onNativeFail(msg);
	}
}
