/*
 * Runnable that shows the message as a long toast with the JsInterface's context; Toast needs a
 * thread with a Looper, usually the main thread.
 */
package com.baidu.mobads.appoffers.remote;

import android.widget.Toast;

class ShowToastTask implements Runnable {
	final JsInterface jsInterface;
	final String message;

	ShowToastTask(JsInterface jsInterface, String message) {
		this.jsInterface = jsInterface;
		this.message = message;
	}

	@Override
	public void run() {
		Toast.makeText(jsInterface.getContext(), this.message, Toast.LENGTH_LONG).show();
	}
}
