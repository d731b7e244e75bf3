package com.baidu.mobads.appoffers.remote;

import android.widget.Toast;

class ShowToastTask implements Runnable {
	final JsInterface jsInterface;
	final String message;

	ShowToastTask(JsInterface paramJsInterface, String paramString) {
		this.jsInterface = paramJsInterface;
		this.message = paramString;
	}

	@Override
	public void run() {
		Toast.makeText(jsInterface.getContext(), this.message, 1).show();
	}
}
