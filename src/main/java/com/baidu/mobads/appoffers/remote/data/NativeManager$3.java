package com.baidu.mobads.appoffers.remote.data;

import java.util.List;

class NativeManager$3 implements NativeManager.NativeLoadAdListener {
	final NativeManager manager;

	NativeManager$3(NativeManager manager) {
		this.manager = manager;
	}

	public void onNativeLoad(List<? extends NativeResponse> responses) {
		if (this.manager.callback != null) {
			this.manager.mainHandler.post(new NativeManager$3$2(this, responses));
		}

	}

	public void onNativeFail(String reason) {
		if (this.manager.callback != null) {
			this.manager.mainHandler.post(new NativeManager$3$1(this, reason));
		}

	}
}
