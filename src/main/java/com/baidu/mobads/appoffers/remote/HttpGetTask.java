/*
 * Runnable that runs a GET with the connection's context and passes either the body or the
 * exception's text to one of the two ResultCallback forms.
 */
package com.baidu.mobads.appoffers.remote;

import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

class HttpGetTask implements Runnable {
	final PointConnection connection;
	final PointConnection.ResultCallback callback;
	final String url;

	HttpGetTask(PointConnection connection, PointConnection.ResultCallback callback, String url) {
		this.connection = connection;
		this.callback = callback;
		this.url = url;
	}

	@Override
	public void run() {
		String text;
		try {
			text = CommonUtil.fetchContent(connection.context, url);
		} catch (Exception e) {
			Logger.debug(e);
			callback.onResult(null, e.toString());
			return;
		}
		callback.onResult(text);
	}
}
