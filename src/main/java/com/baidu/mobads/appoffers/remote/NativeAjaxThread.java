/*
 * Thread that makes an HTTP request on behalf of a JsInterface and reports the outcome to the page
 * as one of three events. The body is read line by line and joined without separators, then sent
 * with the success event. A socket timeout fires the timeout event with the exception's class
 * name. Any other failure, including a missing content length, fires the error event with the
 * exception message. The reader is closed in finally either way.
 */
package com.baidu.mobads.appoffers.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import com.baidu.mobads.appoffers.remote.util.CommonUtil;
import com.baidu.mobads.appoffers.remote.util.Logger;

class NativeAjaxThread extends Thread{
	final JsInterface jsInterface;
	final String url;
	final int timeout;
	final String successEvent;
	final String timeoutEvent;
	final String errorEvent;

	NativeAjaxThread(JsInterface jsInterface, String url,
			int timeout, String successEvent, String timeoutEvent,
			String errorEvent) {
		this.jsInterface = jsInterface;
		this.url = url;
		this.timeout = timeout;
		this.successEvent = successEvent;
		this.timeoutEvent = timeoutEvent;
		this.errorEvent = errorEvent;
	}

	@Override
	public void run() {
		StringBuilder body = new StringBuilder();
		BufferedReader reader = null;
		try {
			// The timeout is split evenly between the two timeout arguments, for example 10000
			// gives 5000 each; integer division drops an odd remainder.
			HttpURLConnection connection = CommonUtil
					.openConnection(this.jsInterface.getContext(), this.url,
							this.timeout / 2, this.timeout / 2);
			connection.connect();
			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line;
			// readLine strips line terminators, so a multi-line body arrives as one line.
			while ((line = reader.readLine()) != null) 
				body.append(line);
			Logger.debugObjects("nativeAjax", String.format(
					"Header: %d/%d %d %s \t%s",
					new Object[] { Integer.valueOf(body.length()),
							Integer.valueOf(connection
									.getContentLength()), 
								Integer.valueOf(connection.getResponseCode()),
						connection.getResponseMessage(), body}));
			// A response that reports no Content-Length gives -1 and is sent as an error even
			// though its body was read.
			if(  connection.getContentLength() <0) {
				throw new Exception("ContentLength:" + connection.getContentLength() ); 
			} 
			this.jsInterface.fireEvent(this.successEvent, body
					.toString());
		} catch (SocketTimeoutException e) {
			this.jsInterface.fireEvent(this.timeoutEvent,
					e.getClass().getName());
			Logger.debug(e);
		} catch (Exception e) {
			this.jsInterface.fireEvent(this.errorEvent, e
					.getMessage());
			Logger.debug(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					 Logger.debug(e);
				}
			}
		}
	}
}
