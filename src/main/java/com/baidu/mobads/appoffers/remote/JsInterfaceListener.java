package com.baidu.mobads.appoffers.remote;

/**
 * closes the wall when the page has no progress to show any more
 */
abstract class JsInterfaceListener implements JsInterface.JSListener {

	public abstract void close();

	@Override
	public void destroyWebView() {
		close();
	}
}
