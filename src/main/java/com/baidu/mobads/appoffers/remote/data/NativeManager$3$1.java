package com.baidu.mobads.appoffers.remote.data;

import android.os.Bundle;
import android.os.Message;

import com.baidu.mobads.appoffers.remote.util.Logger;

class NativeManager$3$1 implements Runnable {
	final NativeManager$3 outer;
	final String reason;

	NativeManager$3$1(NativeManager$3 outer, String reason) {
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
			this.outer.manager.callback.handleMessage(message);
		} catch (Exception e) {
			Logger.debug(e);
		}
	}
}
